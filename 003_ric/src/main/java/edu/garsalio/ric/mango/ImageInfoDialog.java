package edu.garsalio.ric.mango;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements the main Information Dialog for the main viewer window.
 * This class allows for users to see information regarding their loaded images,
 * overlays and ROI. Each loaded volume gets a summary tab with an overview of
 * the data that was loaded and a header tab with the header information of the
 * file.
 */
public class ImageInfoDialog extends JFrame implements KeyListener,
		ViewerAssociated {
	private MangoExecutive mango = null;
	private MangoSliceViewer viewer = null;

	private JTabbedPane allTabs; // Tab panel containing all information on the
									// viewer (image, roi, overlay(s))
	private JTabbedPane singleTab;

	public static final int SCROLL_INCREMENT = 20;

	private static final String DESCRIPTION = "Image Info";

	public static final Dimension START_SIZE = new Dimension(450, 510);

	/**
	 * This value is subtracted from both dimensions, so the starting 450 x 510 size gives text
	 * areas of 400 x 460.
	 */
	public static final int INNER_PANEL_SIZE_DIFF = 50;

	private static final long serialVersionUID = 1L;

	/**
	 * Basic Constructor
	 */
	public ImageInfoDialog(MangoSliceViewer viewer, ScreenVolume screenVol) {
		mango = viewer.getMangoExecutive();
		this.viewer = viewer;
		createAndShow(screenVol);
	}

	/**
	 * Creates and displays GUI (image, roi, and overlays)
	 */
	public void createAndShow(ScreenVolume screenVol) {
		boolean hasOverlays = viewer.hasOverlays();
		boolean hasROI = (viewer.getROIManager().getLoadedROIVolume() != null);

		Component overlayToSelect = null;
		// Creates new information tab panels for the image, roi and overlays
		if (hasOverlays || hasROI) {
			allTabs = new JTabbedPane();

			JTabbedPane tabbedPaneMain = new JTabbedPane();
			final SummaryPanel summaryPanelMain = new SummaryPanel(viewer,
					viewer.getBaseScreenVol().getURI(), viewer
							.getBaseScreenVol().volume);
			// The Image tab always shows the base volume, whichever volume was passed in.
			final HeaderPanel headerPanelMain = new HeaderPanel(viewer,
					viewer.getBaseScreenVol().volume);
			tabbedPaneMain.addTab("Summary", summaryPanelMain);
			tabbedPaneMain.addTab("Header", headerPanelMain);
			tabbedPaneMain.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					// This runs on any tab change in this pane. The first change scrolls the
					// header to the top and restarts Find from offset 0; later changes do nothing.
					if (!headerPanelMain.hasBeenViewed()) {
						headerPanelMain.getScrollPane().getVerticalScrollBar()
								.setValue(0);
						headerPanelMain.resetLastFound();
						headerPanelMain.setHasBeenViewed(true);
					}
				}
			});

			allTabs.addTab("Image", tabbedPaneMain);

			if (hasROI) {
				JTabbedPane tabbedPane = new JTabbedPane();
				final SummaryPanel summaryPanel = new SummaryPanel(viewer, viewer.getROIManager().getLoadedROIVolume()
						.getImageFile(), viewer.getROIManager().getLoadedROIVolume());
				final HeaderPanel headerPanel = new HeaderPanel(viewer,
						viewer.getROIManager().getLoadedROIVolume());
				tabbedPane.addTab("Summary", summaryPanel);
				tabbedPane.addTab("Header", headerPanel);
				tabbedPane.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent ce) {
						if (!headerPanel.hasBeenViewed()) {
							headerPanel.getScrollPane()
									.getVerticalScrollBar().setValue(0);
							headerPanel.resetLastFound();
							headerPanel.setHasBeenViewed(true);
						}
					}
				});

				allTabs.addTab("ROI", tabbedPane);
			}

			if (hasOverlays) {
				ScreenVolume[] allOverlays = viewer.getOverlayManager()
						.getAllOverlays();
				// The loop bound is fixed at 8, so getAllOverlays must return at least 8 slots.
				// Null slots get no tab.
				for (int ctr = 0; ctr < 8; ctr++) {
					if (allOverlays[ctr] != null) {
						JTabbedPane tabbedPane = new JTabbedPane();
						final SummaryPanel summaryPanel = new SummaryPanel(
								viewer, allOverlays[ctr].getURI(),
								allOverlays[ctr].volume);
						final HeaderPanel headerPanel = new HeaderPanel(viewer,
								allOverlays[ctr].volume);
						tabbedPane.addTab("Summary", summaryPanel);
						tabbedPane.addTab("Header", headerPanel);
						tabbedPane.addChangeListener(new ChangeListener() {
							public void stateChanged(ChangeEvent ce) {
								if (!headerPanel.hasBeenViewed()) {
									headerPanel.getScrollPane()
											.getVerticalScrollBar().setValue(0);
									headerPanel.resetLastFound();
									headerPanel.setHasBeenViewed(true);
								}
							}
						});

						// This is a reference comparison. The tab for the exact overlay passed in
						// is selected after the loop.
						if (screenVol == allOverlays[ctr]) {
							overlayToSelect = tabbedPane;
						}

						allTabs.addTab("Overlay", tabbedPane);
					}
				}
			}
		} else {
			// Adds both panels for an easy to view Image Information dialog
			// panel.
			singleTab = new JTabbedPane();
			final SummaryPanel summaryPanel = new SummaryPanel(viewer,
					screenVol.getURI(), screenVol.volume);
			final HeaderPanel headerPanel = new HeaderPanel(viewer,
					screenVol.volume);

			singleTab.addTab("Summary", summaryPanel);
			singleTab.addTab("Header", headerPanel);
			singleTab.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					if (!headerPanel.hasBeenViewed()) {
						headerPanel.getScrollPane().getVerticalScrollBar()
								.setValue(0);
						headerPanel.resetLastFound();
						headerPanel.setHasBeenViewed(true);
					}
				}
			});
		}

		// Sets the tab panel with the overlay selected which belongs to the
		// overlay that was clicked to show this dialog
		if ((allTabs != null) && (overlayToSelect != null)) {
			allTabs.setSelectedComponent(overlayToSelect);
		}

		// Sets up frame to display information

		setSize(START_SIZE);
		setTitle("Info: " + viewer.getImageTitle());
		// With no frame and no applet, no location is set and the window keeps its default
		// position.
		Frame frame = viewer.getFrame();
		if (frame != null) {
			// If launched from desktop
			setLocation(DisplayInfo.getCenterDialogLocationRelative(frame,
					getSize()));
		} else {
			// If launched from applet (mango fills applet)
			if (mango.isApplet()) {
				setLocation(DisplayInfo.getCenterDialogLocation(
						(Component) mango, getSize()));
			}
		}

		// Every iconify, restore, activation and deactivation refreshes the toolbox focus state.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				close();
			}

			public void windowIconified(WindowEvent we) {
				mango.getToolBox().updateFocusState();
			}

			public void windowDeiconified(WindowEvent we) {
				mango.getToolBox().updateFocusState();
			}

			public void windowActivated(WindowEvent we) {
				mango.getToolBox().updateFocusState();
			}

			public void windowDeactivated(WindowEvent we) {
				mango.getToolBox().updateFocusState();
			}
		});
		setIconImage(Constants.APP_ICON.getImage());
		if (allTabs != null) {
			getContentPane().add(allTabs, BorderLayout.CENTER);
		} else {
			getContentPane().add(singleTab, BorderLayout.CENTER);
		}
		addComponentListener(new ComponentAdapter() {
			/*
			 * This adjusts the width or height of the inner panels on the image
			 * information dialog as the user changes the size of the image
			 * information dialog
			 */
			public void componentResized(ComponentEvent ce) {
				if (allTabs != null) {
					int tabCount = allTabs.getTabCount();
					for (int ctr = 0; ctr < tabCount; ctr++) {
						// These casts depend on the layout built above: every outer tab is a
						// JTabbedPane with the SummaryPanel at index 0 and the HeaderPanel at 1.
						// Changing the addTab order breaks them.
						JTabbedPane tp = (JTabbedPane) allTabs.getComponentAt(ctr);
						SummaryPanel sp = (SummaryPanel) tp.getComponentAt(0);
						// We remove the scroll size to ensure we can see the
						// scroll bar
						sp.getTextArea().setSize(
								getSize().width - INNER_PANEL_SIZE_DIFF,
								getSize().height - INNER_PANEL_SIZE_DIFF);

						HeaderPanel hp = (HeaderPanel) tp.getComponentAt(1);
						// We remove the scroll size to ensure we can see the
						// scroll bar
						hp.getTextArea().setSize(
								getSize().width - INNER_PANEL_SIZE_DIFF,
								getSize().height - INNER_PANEL_SIZE_DIFF);
					}
				} else if (singleTab != null) {
					SummaryPanel sp = (SummaryPanel) singleTab.getComponentAt(0);
					// We remove the scroll size to ensure we can see the
					// scroll bar
					sp.getTextArea().setSize(
							getSize().width - INNER_PANEL_SIZE_DIFF,
							getSize().height - INNER_PANEL_SIZE_DIFF);

					HeaderPanel hp = (HeaderPanel) singleTab.getComponentAt(1);
					// We remove the scroll size to ensure we can see the
					// scroll bar
					hp.getTextArea().setSize(
							getSize().width - INNER_PANEL_SIZE_DIFF,
							getSize().height - INNER_PANEL_SIZE_DIFF);
				}
				// repaints to ensure change are visible.
				repaint();
			}
		});
		getContentPane().setPreferredSize(START_SIZE);
		setBackground(Constants.BACKGROUND_COLOR);
		addKeyListener(this);
		pack();
		setVisible(true);
		setResizable(true);
		requestFocus();
		toFront();
		viewer.associateWindow(this);
	}

	/**
	 * Invoked when a key has been pressed.
	 */
	public void keyPressed(KeyEvent ke) {
		int keyCode = ke.getKeyCode();

		switch (keyCode) {
		/* META-M */
		case KeyEvent.VK_M:
			// META is the Command key on macOS. ESC closes the window without any modifier.
			if ((ke.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0)
				setState(Frame.ICONIFIED);
			break;
		/* META-W */
		case KeyEvent.VK_W:
			if ((ke.getModifiersEx() & KeyEvent.META_DOWN_MASK) != 0)
				close();
			break;
		/* ESC */
		case KeyEvent.VK_ESCAPE:
			close();
			break;
		}
	}

	/**
	 * Invoked when a key has been typed. This event occurs when a key press is
	 * followed by a key release.
	 */
	public void keyTyped(KeyEvent ke) {
	}

	/**
	 * Invoked when a key has been released.
	 */
	public void keyReleased(KeyEvent ke) {
	}

	/**
	 * Closes window
	 */
	private void close() {
		dispose();
	}

	public JFrame getWindow() {
		return this;
	}

	public MangoSliceViewer getViewer() {
		return viewer;
	}

	public String getDescription() {
		return DESCRIPTION;
	}
}
