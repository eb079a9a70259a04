/*
 * Builds and shows a frame of Summary and Header tabs for the viewer's image, nesting one such
 * pair per volume when the viewer also has an ROI volume or overlays. updateInfo rebuilds every
 * tab from scratch; it runs from createAndShow and again from each setVisible call, so reopening
 * the window reflects the viewer's current volumes. Resizing pushes the window size less
 * INNER_PANEL_SIZE_DIFF to every text area so wrapping follows the width. Closing hides the frame,
 * and the frame registers itself with the viewer through associateWindow.
 */
package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**Dialog that displays information about the currently-active image volume
 * 
 * 
 */


public class ImageInfoDialog extends JFrame implements ViewerAssociated,ComponentListener {
	
	private final MangoExecutive mango;
	private final MangoSliceViewer viewer;
	private JTabbedPane allTabs;
	private JTabbedPane singleTab;
	/**
	 * Also used by HeaderPanel as its vertical scroll unit.
	 */
	public static final int SCROLL_INCREMENT=20;
	
	private static final String DESCRIPTION="Image Info";
	
	public static final Dimension START_SIZE = new Dimension(450,510);
	/**
	 * Margin taken off the window size for text areas: 450x510 gives 400x460.
	 */
	public static final int INNER_PANEL_SIZE_DIFF=50;
	
	private static final long serialVersionUID=1L;
	
	
	
	public ImageInfoDialog(MangoSliceViewer viewer,ScreenVolume screenVol) {
		
		mango=viewer.getMangoExecutive();
		this.viewer=viewer;
		
		createAndShow(screenVol);
		
	}
	
	
	public void createAndShow(ScreenVolume screenVol) {
		
		setTitle("Info: "+viewer.getImageTitle());
		
		updateInfo(screenVol);
		
		setIconImage(Constants.APP_ICON.getImage());
		
		addComponentListener(this);
		
		//Set size
		getContentPane().setPreferredSize(START_SIZE);
		
		setBackground(Constants.BACKGROUND_COLOR);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setResizable(true);
		// setVisible is overridden, so this rebuilds the tabs a second time, using
		// viewer.getScreenVolume() rather than screenVol.
		setVisible(true);
		
		viewer.associateWindow(this);
		
	}
	
	
	/**Updates the information, to be called if the volume has changed before
	 * being shown again
	 */
	private void updateInfo(ScreenVolume screenVol) {
		
		boolean hasOverlays=viewer.hasOverlays();
		boolean hasROI=viewer.getROIManager().getLoadedROIVolume()!=null;
		
		Component overlayToSelect=null;
		
		
		// Both are cleared so componentResized only sees the layout built by this call.
		singleTab=null;
		allTabs=null;
		
		//Single tab
		if(!hasOverlays && !hasROI) {
			
			singleTab=new JTabbedPane();
			
			final SummaryPanel summaryPanel=new SummaryPanel(viewer,screenVol.getURI(),screenVol.volume);
			final HeaderPanel headerPanel=new HeaderPanel(viewer,screenVol.volume);
			
			singleTab.addTab("Summary",summaryPanel);
			singleTab.addTab("Header",headerPanel);
			
			// The first selection change in this pane, to either tab, scrolls the header to the
			// top and resets its search; hasBeenViewed keeps this to once.
			singleTab.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent ce) {
					
					if(!headerPanel.hasBeenViewed()) {
						
						headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
						headerPanel.resetLastFound();
						headerPanel.setHasBeenViewed(true);
						
					}
					
				}
				
			});
			
		//Multiple tabs
		}else {
			
			allTabs=new JTabbedPane();

			final JTabbedPane tabbedPaneMain=new JTabbedPane();
			// In this layout the Image tab always shows the base volume; screenVol only picks
			// which overlay tab is selected.
			final SummaryPanel summaryPanelMain=new SummaryPanel(viewer,viewer.getBaseScreenVol().getURI(),viewer.getBaseScreenVol().volume);
			final HeaderPanel headerPanelMain=new HeaderPanel(viewer,viewer.getBaseScreenVol().volume);
			
			tabbedPaneMain.addTab("Summary",summaryPanelMain);
			tabbedPaneMain.addTab("Header",headerPanelMain);
			
			tabbedPaneMain.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent ce) {
					
					if(!headerPanelMain.hasBeenViewed()) {
						
						headerPanelMain.getScrollPane().getVerticalScrollBar().setValue(0);
						headerPanelMain.resetLastFound();
						headerPanelMain.setHasBeenViewed(true);
						
					}
					
				}
				
			});
			
			allTabs.addTab("Image",tabbedPaneMain);
			
			if(hasROI){
				
				JTabbedPane tabbedPane=new JTabbedPane();
				
				final SummaryPanel summaryPanel=new SummaryPanel(viewer,viewer.getROIManager().getLoadedROIVolume().getImageFile(),viewer.getROIManager().getLoadedROIVolume());
				final HeaderPanel headerPanel=new HeaderPanel(viewer,viewer.getROIManager().getLoadedROIVolume());
				
				tabbedPane.addTab("Summary",summaryPanel);
				tabbedPane.addTab("Header",headerPanel);
				
				tabbedPane.addChangeListener(new ChangeListener() {
					
					public void stateChanged(ChangeEvent ce) {
						
						if(!headerPanel.hasBeenViewed()) {
							
							headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
							headerPanel.resetLastFound();
							headerPanel.setHasBeenViewed(true);
							
						}
						
					}
					
				});
				
				allTabs.addTab("ROI",tabbedPane);
				
			}
			
			if(hasOverlays) {
				
				ScreenVolume[] allOverlays=viewer.getOverlayManager().getAllOverlays();
				
				// Checks overlay slots 0 to 7 and skips empty ones; each filled slot adds its own
				// "Overlay" tab.
				for(int ctr=0;ctr<8;ctr++) {
					
					if(allOverlays[ctr]!=null) {
						
						JTabbedPane tabbedPane=new JTabbedPane();
						
						final SummaryPanel summaryPanel=new SummaryPanel(viewer,allOverlays[ctr].getURI(),allOverlays[ctr].volume);
						final HeaderPanel headerPanel=new HeaderPanel(viewer,allOverlays[ctr].volume);
						
						tabbedPane.addTab("Summary",summaryPanel);
						tabbedPane.addTab("Header",headerPanel);
						
						tabbedPane.addChangeListener(new ChangeListener() {
							
							public void stateChanged(ChangeEvent ce) {
								
								if(!headerPanel.hasBeenViewed()) {
									
									headerPanel.getScrollPane().getVerticalScrollBar().setValue(0);
									headerPanel.resetLastFound();
									headerPanel.setHasBeenViewed(true);
									
								}
								
							}
							
						});
						
						// Compared by reference, so only the very ScreenVolume passed in selects
						// its tab.
						if(screenVol==allOverlays[ctr])
							overlayToSelect=tabbedPane;
						
						allTabs.addTab("Overlay",tabbedPane);
						
					}
					
				}
				
			}
			
		}
		
		// If screenVol is not an overlay, no tab is chosen here and the Image tab, added first,
		// stays selected.
		if(allTabs!=null && overlayToSelect!=null)
			allTabs.setSelectedComponent(overlayToSelect);
		
		
		
		// Drops the previous build before adding the new tabs.
		getContentPane().removeAll();
		
		if(allTabs!=null)
			getContentPane().add(allTabs,BorderLayout.CENTER);
		else
			getContentPane().add(singleTab,BorderLayout.CENTER);
		
		// Runs on every rebuild, so each reopening returns the window to the start size.
		setSize(START_SIZE);
		
		Frame frame=viewer.getFrame();
		
		// Centered on the viewer's frame when it has one, else on the applet; otherwise the
		// location is left as is.
		if(frame!=null)
			setLocation(DisplayInfo.getCenterDialogLocationRelative(frame,getSize()));
		else if(mango.isApplet())
			setLocation(DisplayInfo.getCenterDialogLocation((Component)mango,getSize()));
		
	}
	
	
	/**
	 * The rebuild also runs when hiding, since bool is not checked.
	 */
	public void setVisible(boolean bool) {
		
		updateInfo(viewer.getScreenVolume());
		
		super.setVisible(bool);
		
		requestFocus();
		toFront();
		
	}
	
	
	public JFrame getWindow() {
		
		return(this);
		
	}
	
	
	public MangoSliceViewer getViewer() {
		
		return(viewer);
		
	}
	
	
	public String getDescription() {
		
		return DESCRIPTION;
		
	}
	


	public void componentHidden(ComponentEvent ce) {
		
	}


	public void componentMoved(ComponentEvent ce) {
		
	}


	/**
	 * Relies on each pane holding SummaryPanel at index 0 and HeaderPanel at index 1, as
	 * updateInfo builds them; any other order breaks these casts.
	 */
	public void componentResized(ComponentEvent ce) {
		
		if(allTabs!=null) {
			
			int tabCount=allTabs.getTabCount();
			
			for(int ctr=0;ctr<tabCount;ctr++) {
				
				JTabbedPane tp=(JTabbedPane)allTabs.getComponentAt(ctr);
				
				SummaryPanel sp=(SummaryPanel)tp.getComponentAt(0);
				sp.getTextArea().setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
				
				HeaderPanel hp=(HeaderPanel)tp.getComponentAt(1);
				hp.getTextArea().setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
				
			}
			
			
		}else if(singleTab!=null){
			
			SummaryPanel sp=(SummaryPanel)singleTab.getComponentAt(0);
			sp.getTextArea().setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
			
			HeaderPanel hp=(HeaderPanel)singleTab.getComponentAt(1);
			hp.getTextArea().setSize(getSize().width-ImageInfoDialog.INNER_PANEL_SIZE_DIFF,getSize().height-ImageInfoDialog.INNER_PANEL_SIZE_DIFF);
			
		}
		
		repaint();
		
	}


	public void componentShown(ComponentEvent ce) {
		
	}
	
	
}
