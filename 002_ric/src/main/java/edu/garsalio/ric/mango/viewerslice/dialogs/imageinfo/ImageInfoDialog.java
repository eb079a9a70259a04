/*
 * A resizable frame with Summary and Header tabs for the viewer's image. When an ROI or overlays
 * are loaded, it instead holds one outer tab per volume, each containing its own Summary/Header
 * pair. updateInfo rebuilds the whole content pane from the viewer's state. It runs during
 * construction and again on every setVisible call, so the tabs reflect volumes loaded since the
 * dialog was last shown. componentResized finds panels by position, Summary at index 0 and Header
 * at 1, and sizes their text areas to the frame less 50 pixels. Each pair's change listener resets
 * its header panel's scroll and search position on its first tab switch.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.imageinfo;

import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class ImageInfoDialog extends JFrame implements ViewerAssociated, ComponentListener 
{       
	/**
	 * After updateInfo, exactly one of these two is non-null, depending on whether an ROI or
	 * overlays are loaded.
	 */
	private JTabbedPane allTabs;
	private JTabbedPane singleTab;
	
	private final SliceViewer viewer;

	private static final String DESCRIPTION = "Image Info";
	private static final long serialVersionUID = 1L;
	/**
	 * Serves as the content pane's preferred size, the frame size on each rebuild, and the base
	 * for HeaderPanel's text-area size.
	 */
	public static final Dimension START_SIZE = new Dimension(450, 510);
	public static final int SCROLL_INCREMENT = 20;
	public static final String TEXT_SUMMARY = "Summary";
	public static final String TEXT_HEADER = "Header";
	

	public ImageInfoDialog(SliceViewer viewer, ScreenVolume screenVol)
	{
		this.viewer = viewer;

		createUI(screenVol);
	}


	/**
	 * @param event {@link ComponentEvent}
	 * @see ComponentListener#componentHidden(ComponentEvent)
	 */
	@Override
	public void componentHidden(ComponentEvent event) {}
		
	
	/**
	 * @param event {@link ComponentEvent}
	 * @see ComponentListener#componentMoved(ComponentEvent)
	 */
	@Override
	public void componentMoved(ComponentEvent event) {}


	@Override
	public void componentResized(ComponentEvent ce)
	{
		if (allTabs != null)
		{
			int tabCount = allTabs.getTabCount();

			for (int ctr = 0; ctr < tabCount; ctr++)
			{
				// The casts rely on updateInfo's layout, where every outer tab is a JTabbedPane
				// holding a SummaryPanel then a HeaderPanel. A 450 by 510 frame gives 400 by 460
				// text areas.
				JTabbedPane tp = (JTabbedPane) allTabs.getComponentAt(ctr);
				SummaryPanel sp = (SummaryPanel) tp.getComponentAt(0);

				sp.getTextArea().setSize(this.getSize().width - 50, this.getSize().height - 50);
				
				HeaderPanel hp = (HeaderPanel) tp.getComponentAt(1);

				hp.getTextArea().setSize(this.getSize().width - 50, this.getSize().height - 50);
			}
		}
		else if (singleTab != null)
		{
			SummaryPanel sp = (SummaryPanel) singleTab.getComponentAt(0);
			
			sp.getTextArea().setSize(this.getSize().width - 50, this.getSize().height - 50);
			
			HeaderPanel hp = (HeaderPanel) singleTab.getComponentAt(1);
			
			hp.getTextArea().setSize(this.getSize().width - 50, this.getSize().height - 50);
		}

		repaint();
	}


	/**
	 * @param event {@link ComponentEvent}
	 * @see ComponentListener#componentShown(ComponentEvent)
	 */
	@Override
	public void componentShown(ComponentEvent event) {}


	@Override
	public String getDescription()
	{
		return DESCRIPTION;
	}
	
	
	/** 
	 * @return {@link SliceViewer}
	 */
	@Override
	public SliceViewer getViewer()
	{
		return viewer;
	}
	

	@Override
	public JFrame getWindow()
	{
		return this;
	}
	

	@Override
	public void setVisible(boolean visible)
	{
		// Rebuilds the tabs on hide as well as show. Each rebuild resets the frame to START_SIZE
		// and recentres it. The viewer's current screen volume decides which overlay tab is
		// selected.
		updateInfo(viewer.getScreenVolume());
		
		super.setVisible(visible);
	    
	    this.requestFocus();
	    this.toFront();
	}
	

	private void createUI(ScreenVolume screenVol)
	{
		setTitle("Info: " + viewer.getImageTitle());
		// The setVisible(true) call below goes through the override above, which rebuilds the tabs
		// again from viewer.getScreenVolume().
		updateInfo(screenVol);
		setIconImage(MangoStyle.ICON_APP.getImage());
		this.addComponentListener(this);
		this.getContentPane().setPreferredSize(START_SIZE);
		this.setBackground(MangoStyle.COLOR_BACKGROUND);
		// Closing only hides the frame; showing it again triggers a rebuild.
		this.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setResizable(true);
		setVisible(true);
		viewer.associateWindow(this);
	}


	private void updateInfo(ScreenVolume screenVol)
	{
		JTabbedPane tabbedPaneMain;
		boolean hasOverlays = viewer.hasOverlays();
		boolean hasROI = viewer.getROIManager().getLoadedROIVolume() != null;
		Component overlayToSelect = null;

		// Both are cleared so that only the branch taken below leaves its pane set, which
		// componentResized depends on.
		singleTab = null;
		allTabs = null;

		// With neither an ROI nor overlays, a single pair is built for screenVol itself.
		if (hasOverlays == false && hasROI == false)
		{
			singleTab = new JTabbedPane();

			SummaryPanel summaryPanel = new SummaryPanel(viewer, screenVol.getURI(), screenVol.getVolume());
			final HeaderPanel headerPanel = new HeaderPanel(viewer, screenVol.getVolume());

			singleTab.addTab(TEXT_SUMMARY, summaryPanel);
			singleTab.addTab(TEXT_HEADER, headerPanel);

			singleTab.addChangeListener(new ChangeListener()
			{
				 public void stateChanged(ChangeEvent ce)
				 {
					 if (headerPanel.hasBeenViewed() == false)
					 {
						 headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
						 headerPanel.resetLastFound();
						 headerPanel.setHasBeenViewed(true);
					 }
				 }
			});	

			
		}
		else //overlays or ROI loaded
		{
			allTabs = new JTabbedPane();

			tabbedPaneMain = new JTabbedPane();

			// In the multi-volume layout, the Image tab shows the base screen volume; screenVol
			// only decides which overlay tab to select.
			SummaryPanel summaryPanelMain = new SummaryPanel(viewer, viewer.getBaseScreenVolume().getURI(), viewer.getBaseScreenVolume().getVolume());
			final HeaderPanel headerPanelMain = new HeaderPanel(viewer, viewer.getBaseScreenVolume().getVolume());

			tabbedPaneMain.addTab(TEXT_SUMMARY, summaryPanelMain);
			tabbedPaneMain.addTab(TEXT_HEADER, headerPanelMain);

			tabbedPaneMain.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent ce)
				{
					if (headerPanelMain.hasBeenViewed() == false)
					{
						headerPanelMain.getScrollPane().getVerticalScrollBar().setValue(0);
						headerPanelMain.resetLastFound();
						headerPanelMain.setHasBeenViewed(true);
					}
				}
			});

			allTabs.addTab("Image", tabbedPaneMain);

			// Tab order is Image, then ROI if loaded, then each overlay.
			if (hasROI)
			{
				JTabbedPane tabbedPane = new JTabbedPane();

				SummaryPanel summaryPanel = new SummaryPanel(viewer, viewer.getROIManager().getLoadedROIVolume().getImageFile(), viewer.getROIManager().getLoadedROIVolume());
				final HeaderPanel headerPanel = new HeaderPanel(viewer, viewer.getROIManager().getLoadedROIVolume());

				tabbedPane.addTab(TEXT_SUMMARY, summaryPanel);
				tabbedPane.addTab(TEXT_HEADER, headerPanel);

				tabbedPane.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent ce)
					{
						if (headerPanel.hasBeenViewed() == false)
						{
							headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
							headerPanel.resetLastFound();
							headerPanel.setHasBeenViewed(true);
						}
					}
				});

				allTabs.addTab("ROI", tabbedPane);
			}

			if (hasOverlays)
			{
				ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();

				// Reads the first eight slots of the overlay array and skips null ones, so the
				// array must hold at least eight entries.
				for (int ctr = 0; ctr < 8; ctr++)
				{
					if (allOverlays[ctr] != null)
					{
						JTabbedPane tabbedPane = new JTabbedPane();

						SummaryPanel summaryPanel = new SummaryPanel(viewer, allOverlays[ctr].getURI(), allOverlays[ctr].getVolume());
						final HeaderPanel headerPanel = new HeaderPanel(viewer, allOverlays[ctr].getVolume());

						tabbedPane.addTab(TEXT_SUMMARY, summaryPanel);
						tabbedPane.addTab(TEXT_HEADER, headerPanel);

						tabbedPane.addChangeListener(new ChangeListener()
						{
							public void stateChanged(ChangeEvent ce)
							{
								if (headerPanel.hasBeenViewed() == false)
								{
									headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
									headerPanel.resetLastFound();
									headerPanel.setHasBeenViewed(true);
								}
							}
						});

						// Compared by identity. When screenVol is not an overlay, nothing is
						// selected and the Image tab stays selected.
						if (screenVol == allOverlays[ctr])
							overlayToSelect = tabbedPane;

						allTabs.addTab("Overlay", tabbedPane);
					}
				}
			}
		}

		if (allTabs != null && overlayToSelect != null)
			allTabs.setSelectedComponent(overlayToSelect);

		// Clears the panels from any previous build before adding the new pane.
		getContentPane().removeAll();
		if (allTabs != null)
			getContentPane().add(allTabs, BorderLayout.CENTER);
		else
			getContentPane().add(singleTab, BorderLayout.CENTER);

		setSize(START_SIZE);
		// Centres the frame on the viewer's container using the size just set.
		this.setLocation(DisplayUtils.getCenterDialogLocationRelative(viewer.getViewerContainer(), getSize()));
	}
}
