package edu.garsalio.ric.mango;
import edu.garsalio.ric.utilities.FrameHeaderPanelUser;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.multiThumbSlider.MThumbSliderUser;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * Main tool frame: owns the menu bar, the ROI, selection and overlay buttons, and the toolbox
 * state shared by all viewers.
 */
public class ToolBox extends JFrame implements MangoToolBox, ActionListener, ProgressBarListener, FrameHeaderPanelUser, PopupMenuListener, KeyListener, MenuListener, MThumbSliderUser, JSliderSpecialUser {

	private final Mango mango;

	/* Menu items*/
	private JMenuBar menu;
	private JMenu openMenu, helpMenu, optionsMenu, windowsMenu, quitMenu;
	private JMenuItem fileOpen, fileOpenRaw, fileAddNew, userGuide, about, preferences, addLUT, windowMenuMinimizeAll, viewResults, allToFront, pluginAdd, showConsole, checkForUpdate, videoDems, licenseAgreement, addFilter, arrangeStack, arrangeFit, fileOpenFolder, groupOverlayWindow, filePreviewFolder, addScript, quit, closeAllViewers, installUtilities, fileAssociations, fileOpenBrowser, fileOpenURL, forumItem, syncToIpad, navReference, fixedTimeseries, fileSample;
	private JCheckBoxMenuItem globalItem, linkedItem, editItem, paintItem, eraseItem, rectangleItem, ellipseItem, rectangleDrawItem, ellipseDrawItem, drawItem, lineItem, pointItem, addItem, preserveItem, removeItem, dilateItem, copyItem;
	private JMenuPopup roiSubMenuPaint, roiSubMenuTrace, roiSubMenuMagic;

	/* Buttons */
	private JButton roiButton, roiEditButton, overlayButton;

	protected OrthogonalViewer currentViewer;
	
	//Keep the current state of the toolbox even when no viewers are visible
	private ToolBoxState currentState;

	private JPopupMenu popupROIEdit;

	/* Other Viewers (plugins or external windows that need to be synced with toolbox) */
	private final Vector<ToolBoxAssociated> associatedWindows = new Vector<ToolBoxAssociated>();

	/* Overlays */
	private ImageIcon baseImageIcon;
	private ImageIcon[] overlayImageIcons;
	
	/* State variables */
	private int roiEditMode, roiPaintMode, roiTraceMode, roiMagicMode, roiColor, coordinateType;
	protected boolean relative, global, syncMode, overlayGroup;
	/**
	 * VOI mode and the fixed time-series range start on; the other flags start false.
	 */
	protected boolean voiMode = true, fixedRange = true;

	/** Overlay icons */
	public static final ImageIcon ICON_OVERLAY_HIDDEN = new ImageIcon(ToolBox.class.getResource("images/icon_overlay_hidden.gif"));
	
	/**
	 * Builds the menus and the menu bar. updateWindowMenu at the end reads showConsole,
	 * viewResults, filePreviewFolder and the arrange items, so all of them must be created before
	 * that call.
	 */
	public void makeMenu() {
		
		/* Define open menu */
		openMenu = new JMenu("Open");
		openMenu.addMenuListener(this);
		openMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpen = new JMenuItem(new ViewerMenuAction("Open Image...", mango));
		// The platform menu shortcut key gives Cmd+O on macOS and Ctrl+O elsewhere.
		fileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		fileOpen.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenURL = new JMenuItem(new ViewerMenuAction("Open Online Image...", mango));
		fileOpenURL.setFont(new Font("SansSerif", Font.PLAIN, 11));

		fileSample = new JMenuItem(new ViewerMenuAction("Open Sample Image", mango));
		fileSample.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenBrowser = new JMenuItem(new ViewerMenuAction("Open Image Browser", mango));
		// Alt+O, so it does not clash with the Open Image shortcut.
		fileOpenBrowser.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.ALT_MASK));
		fileOpenBrowser.setFont(new Font("SansSerif", Font.PLAIN, 11));
		// The item shows "Open Image Browser" but sends "Force Open Image Browser" as its action
		// command.
		fileOpenBrowser.setActionCommand("Force Open Image Browser");
		
		fileOpenFolder = new JMenuItem(new ViewerMenuAction("Open DICOM Folder...", mango));
		fileOpenFolder.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileOpenRaw = new JMenuItem(new ViewerMenuAction("Open Raw Image...", mango));
		fileOpenRaw.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		fileAddNew = new JMenuItem (new ViewerMenuAction ("Add New Image...", mango));
		fileAddNew.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		updateOpenMenu();

		/* Define Options Menu */
		optionsMenu = new JMenu("Options");
		optionsMenu.addMenuListener(this);
		optionsMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		pluginAdd = new JMenuItem(new ViewerMenuAction("Plugin Manager...", mango));
		pluginAdd.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		addFilter = new JMenuItem (new ViewerMenuAction ("Add/Edit Filter...", mango));
		addFilter.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		showConsole = new JMenuItem (new ViewerMenuAction ("Show Console", mango));
		showConsole.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		installUtilities = new JMenuItem (new ViewerMenuAction ("Install Utilities...", mango));
		installUtilities.setFont(new Font("SansSerif", Font.PLAIN, 11));
		installUtilities.setEnabled(true);
		
		fileAssociations = new JMenuItem (new ViewerMenuAction ("Associate File Types...", mango));
		fileAssociations.setFont(new Font("SansSerif", Font.PLAIN, 11));
		fileAssociations.setEnabled(true);

		globalItem = new JCheckBoxMenuItem ("Use Global Range");
		globalItem.setActionCommand("global");
		globalItem.addActionListener(this);
		globalItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		globalItem.setSelected(false);

		linkedItem = new JCheckBoxMenuItem ("Link Navigation");
		linkedItem.setActionCommand("linked");
		linkedItem.addActionListener(this);
		linkedItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		linkedItem.setSelected(false);
		
		groupOverlayWindow = new JCheckBoxMenuItem ("Use Group Overlay Range");
		groupOverlayWindow.setActionCommand("group");
		groupOverlayWindow.addActionListener(this);
		groupOverlayWindow.setFont(new Font("SansSerif", Font.PLAIN, 11));
		groupOverlayWindow.setSelected(false);
		
		fixedTimeseries = new JCheckBoxMenuItem ("Use Fixed Time-series Range");
		fixedTimeseries.setActionCommand("fixedtimeseries");
		fixedTimeseries.addActionListener(this);
		fixedTimeseries.setFont(new Font("SansSerif", Font.PLAIN, 11));
		// Unlike the other check items, this one takes its initial state from fixedRange, which
		// starts true.
		fixedTimeseries.setSelected(fixedRange);
		
		preferences = new JMenuItem (new ViewerMenuAction ("Preferences...", mango));
		preferences.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		addLUT = new JMenuItem (new ViewerMenuAction ("Add/Edit Color Table...", mango));
		addLUT.setFont(new Font("SansSerif", Font.PLAIN, 11));

		addScript = new JMenuItem (new ViewerMenuAction ("Add/Edit Script", mango));
		addScript.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		syncToIpad = new JMenuItem (new ViewerMenuAction ("Sync to iPad...", mango));
		syncToIpad.setFont(new Font("SansSerif", Font.PLAIN, 11));

		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(globalItem);
		optionsMenu.add(groupOverlayWindow);
		optionsMenu.add(fixedTimeseries);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(linkedItem);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		optionsMenu.add(addLUT);
		optionsMenu.add(addFilter);
		optionsMenu.add(pluginAdd);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Install Utilities is offered on every platform except Windows.
		if (!PlatformSpecificSafe.isWindows) optionsMenu.add(installUtilities);
		optionsMenu.add(preferences);
		optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Sync to iPad and its separator appear only on macOS.
		if (PlatformSpecificSafe.isMac) {
			optionsMenu.add(syncToIpad);
			optionsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		}

		/* Define Windows Menu */
		windowsMenu = new JMenu ("Window");
		windowsMenu.addMenuListener(this);
		windowsMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		// Rebuilds the window list each time the menu opens, so it always matches the windows open
		// at that moment.
		windowsMenu.addMenuListener(new MenuListener() {			
			@Override public void menuCanceled(MenuEvent me) {}
			@Override public void menuDeselected(MenuEvent me) {}	
			@Override public void menuSelected(MenuEvent me) {
				updateWindowMenu();
			}
		});
		
		windowMenuMinimizeAll = new JMenuItem (new ViewerMenuAction("Minimize All", mango));
		windowMenuMinimizeAll.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		filePreviewFolder = new JMenuItem (new ViewerMenuAction("Show Image Browser", mango));
		filePreviewFolder.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		allToFront = new JMenuItem (new ViewerMenuAction("Bring All to Front", mango));
		allToFront.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		arrangeStack = new JMenuItem (new ViewerMenuAction("Stack Viewers", mango));
		arrangeStack.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		arrangeFit = new JMenuItem (new ViewerMenuAction("Arrange to Fit", mango));
		arrangeFit.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
		viewResults = new JMenuItem ("Hide Statistics");
		// The item is passed to its own action. updateWindowMenu later replaces the label the
		// action sets here with Show or Hide.
		viewResults.setAction(new ViewerMenuAction("Hide Statistics", mango, null, viewResults));
		viewResults.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		// Builds the first window list here, so the menu is not empty before it is first opened.
		updateWindowMenu();

		/* Define Quit and Help Menus */
		quitMenu = new JMenu("Quit");
		quitMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		quit = new JMenuItem (new ViewerMenuAction("Quit", mango));
		quit.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		closeAllViewers = new JMenuItem (new ViewerMenuAction("Close All", mango));
		closeAllViewers.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		quitMenu.add(closeAllViewers);
		quitMenu.add(quit);
		
		helpMenu = new JMenu( "Help");
		helpMenu.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		forumItem = new JMenuItem (new ViewerMenuAction("Visit Forum", mango));
		forumItem.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		userGuide = new JMenuItem (new ViewerMenuAction("User Guide", mango));
		userGuide.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		about = new JMenuItem (new ViewerMenuAction("About Mango", mango));
		about.setFont(new Font("SansSerif", Font.PLAIN, 11));
		
		checkForUpdate = new JMenuItem (new ViewerMenuAction("Check for Updates", mango));
		checkForUpdate.setFont(new Font("SansSerif", Font.PLAIN, 11));
		checkForUpdate.setEnabled(true);	

		videoDems = new JMenuItem (new ViewerMenuAction("Video Tutorials", mango));
		videoDems.setFont(new Font("SansSerif", Font.PLAIN, 11));
		videoDems.setEnabled(true);	

		licenseAgreement = new JMenuItem (new ViewerMenuAction("License Agreement", mango));
		licenseAgreement.setFont(new Font("SansSerif", Font.PLAIN, 11));
		licenseAgreement.setEnabled(true);	
		
		navReference = new JMenuItem (new ViewerMenuAction("Mouse & Keyboard Reference", mango));
		navReference.setFont(new Font("SansSerif", Font.PLAIN, 11));
		navReference.setEnabled(true);	
		
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(about);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(userGuide);
		helpMenu.add(videoDems);
		helpMenu.add(navReference);
		helpMenu.add(forumItem);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		helpMenu.add(checkForUpdate);
		helpMenu.add(licenseAgreement);
		helpMenu.add(new JToolBar.Separator(new Dimension(0,8)));

		openMenu.setForeground(java.awt.Color.BLACK);
		helpMenu.setForeground(java.awt.Color.BLACK);
		optionsMenu.setForeground(java.awt.Color.BLACK);
		windowsMenu.setForeground(java.awt.Color.BLACK);
		quitMenu.setForeground(java.awt.Color.BLACK);

		menu = new JMenuBar();
		// The glue between the five menus spreads them evenly across the bar instead of packing
		// them to the left.
		menu.setLayout(new BoxLayout(menu, BoxLayout.X_AXIS));
		menu.setPreferredSize(new Dimension(250, 15));
		menu.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		menu.add(openMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(optionsMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(helpMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(windowsMenu);
		menu.add(Box.createHorizontalGlue());
		menu.add(quitMenu);
	}
	
	/** Updates the window menu to add/remove windows */
	public void updateWindowMenu () {
		
		// The slice-viewer list starts from the start viewer; no start viewer means no viewer
		// entries.
		OrthogonalViewer current = mango.getStartViewer();
		
		boolean
			resultsInitialized = Mango.resultsManager.isInitialized(),
			resultsShowing = Mango.resultsManager.isVisible(),
			hasSliceViewers = current != null,
			hasToolboxAssociatedWindows = associatedWindows.size() > 0;
		
		viewResults.setEnabled( resultsInitialized );
		// Reads "Show" if statistics are hidden or not yet set up. The item is disabled until they
		// are set up.
		viewResults.setText( (!resultsShowing || !resultsInitialized) ? "Show Statistics" : "Hide Statistics");
		showConsole.setText(mango.isShowingConsole() ? "Hide Console" : "Show Console");
		
		// Clears the menu and rebuilds it from scratch, because the set of windows changes between
		// openings.
		windowsMenu.removeAll();
		
		//Add menus
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(windowMenuMinimizeAll);
		windowsMenu.add(allToFront);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(arrangeStack);
		
		// Adds a separator only when at least one window entry will follow.
		if (hasSliceViewers || hasToolboxAssociatedWindows) {
			windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		}
		
		if (hasSliceViewers) {
			//Get all slice viewer windows
			JCheckBoxMenuItem
				item;
			// Follows getLinkedViewer from the start viewer. It stops at null or at the first
			// viewer that is not ready, so viewers after that one are not listed.
			while (current != null && current.isReady()) {
				item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, current, current.getFrame()));
				item.setText(current.getImageTitle());
				item.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
				windowsMenu.add(item);
				// The check mark marks the window that currently has focus.
				item.setSelected(current.getFrame().isActive());
				
				//Get any other windows associated with this slice viewer
				ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
				
				if (otherWindows != null) {
					for (int ctr=0; ctr < otherWindows.length; ctr++) {
						item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, current, otherWindows[ctr].getWindow()));
						// The two-space indent shows these windows under the viewer they belong
						// to.
						item.setText("  "+otherWindows[ctr].getDescription());
						item.setFont(new Font("SansSerif", Font.PLAIN, 11));
						
						windowsMenu.add(item);
						item.setSelected(otherWindows[ctr].getWindow().isActive());
					}
				}
				
				//Move on to the next slice viewer
				current = current.getLinkedViewer();
			}
		}
		
		//Get all of the associated windows with the toolbox
		if (hasToolboxAssociatedWindows) {
			Iterator<ToolBoxAssociated> associatedIt = associatedWindows.iterator();
			JCheckBoxMenuItem
				item;
			ToolBoxAssociated
				win;
			while (associatedIt.hasNext()) {
				win = associatedIt.next();
				// Toolbox windows get no viewer in their action, unlike the slice-viewer entries
				// above.
				item = new JCheckBoxMenuItem (new ViewerMenuAction("Window", mango, win.getWindow()));
				item.setText(win.getDescription());
				item.setFont(new Font("SansSerif", Font.PLAIN, 11));
				
				windowsMenu.add(item);
				item.setSelected(win.getWindow().isActive());
			}
		}
		
		//Add remaining menu items
		updateImageBrowserItem();
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		windowsMenu.add(filePreviewFolder);
		windowsMenu.add(viewResults);
		windowsMenu.add(showConsole);
		windowsMenu.add(new JToolBar.Separator(new Dimension(0,8)));
		// Needed after removeAll and the re-adds, so the menu lays out its new contents.
		windowsMenu.validate();
	}

	/** Returns whether the current FrameHeaderPanel is relative coordinates */
	public boolean isRelative() { return relative; }

	/** Returns whether the frames are synchronized */
	public boolean isSynced() { return syncMode; }

	/** Returns whether the current FrameHeaderPanel is global intensity mode  */
	public boolean isGlobal() { return global; }

	/** Returns whether the current FrameHeaderPanel is overlay group intensity mode */
	public boolean isOverlayGroup() { return overlayGroup; }

	/** Returns whether VOI mode is on */
	public boolean isVOIMode() { return voiMode; }

	/** Returns whether the mouse selections are in world coordinates or not. */
	public boolean isWorldMode() { return (coordinateType & 4) != 0; }

	/** Returns whether the mouse selections are in MM space coordinates or not. */
	public boolean isMMMode() { return (coordinateType & 2) != 0; }

	/** Returns the current mouse selection coordinate type flags. */
	public int getCoordinateType() { return coordinateType; }

	/** Returns the current edit mode of region of interest. */
	public int getROIEditMode() { return roiEditMode; }

	/** Sets the current selection mode, showing its icon on the ROI edit button. */
	public void setSelectionMode(int mode) { 

		// Modes 1 to 4 show the matching navigation icon. Any other value, 0 included, restores
		// the ROI edit icon by passing the unchanged mode to setROIEditMode. That only refreshes
		// icons and hides the popup, because the mode did not change.
		if (mode == 4) { 
			roiEditButton.setIcon(ICON_NAV_CONTROLS[4]);
		} else if (mode == 1) {
			roiEditButton.setIcon(ICON_NAV_CONTROLS[1]);
		} else if (mode == 2) {
			roiEditButton.setIcon(ICON_NAV_CONTROLS[2]);
		} else if (mode == 3) { 
			roiEditButton.setIcon(ICON_NAV_CONTROLS[3]);
		} else { // Return to the current ROI edit mode
			setROIEditMode(getROIEditMode());
		}
	}


	/* Sets the current edit mode of region of interest.  Values between 0 and 17 are valid inputs */
	public void setROIEditMode(int val) {
		
		// Modes fall into groups: 0 is no ROI tool, 1 to 6 paint, 7 to 11 trace and 12 to 17
		// magic. A value outside 0 to 17 leaves every mode unchanged but still resets the button
		// icon and hides the popup.
		int oldMode = roiEditMode;
		
		if (val == 0) { roiEditMode = val; }
		else if (val >= 1 && val <= 6) {
			// Each group keeps its last mode, so its submenu icon shows the last tool used in that
			// group.
			roiPaintMode = val;
			roiEditMode = val;

			// Paint modes combine a shape and an action: 1 to 3 are ellipse and 4 to 6 rectangle,
			// and within each shape the order is edit, erase, paint. For example, 5 is rectangle
			// erase.
			ellipseItem.setSelected(val >= 1 && val <= 3);
			rectangleItem.setSelected(val >= 4 && val <= 6);
			editItem.setSelected(val == 1 || val == 4);
			eraseItem.setSelected(val == 2 || val == 5);
			paintItem.setSelected(val == 3 || val == 6);
			roiSubMenuPaint.setIcon(ICON_EDIT_ROI[roiPaintMode]);
		} else if (val >= 7 && val <= 11) {
			roiTraceMode = val;
			roiEditMode = val;

			rectangleDrawItem.setSelected(val == 7);
			ellipseDrawItem.setSelected(val == 8);
			drawItem.setSelected(val == 9);
			lineItem.setSelected(val == 10);
			pointItem.setSelected(val == 11);
			roiSubMenuTrace.setIcon(ICON_EDIT_ROI[roiTraceMode]);
		} else if (val >= 12 && val <= 17) {
			roiMagicMode = val;
			roiEditMode = val;

			addItem.setSelected(val == 12);
			preserveItem.setSelected(val == 13);
			removeItem.setSelected(val == 14);
			dilateItem.setSelected(val == 15);
			copyItem.setSelected(val == 17);
			roiSubMenuMagic.setIcon(ICON_EDIT_ROI[roiMagicMode]);
		}
		// ICON_EDIT_ROI is indexed by mode, so it needs an entry for every mode from 0 to 17.
		roiEditButton.setIcon(ICON_EDIT_ROI[roiEditMode]);
		
		//If mode updated (recent tool, clear the active polylines)
		if (oldMode != roiEditMode) {
			mango.clearActivePolylines();
			mango.setRecentTool(roiEditMode);
		}
		
		// Runs for every call, so choosing any tool closes the edit popup.
		popupROIEdit.setVisible(false);
	}

	/** Returns the current ROI color. */
	public int getROIColor() { return roiColor; }

	/** Sets the current ROI color. */
	public void setROIColor(int val) { 
		// val must be a valid index into ICON_ROIS. roiColor is stored before the icon lookup, and
		// mango is updated after it.
		roiColor = val;
		roiButton.setIcon(ICON_ROIS[roiColor]);
		mango.setCurrentROI(roiColor);
	}

	/**
	 * Overlay 0 means the base image. Any n of 1 or more means overlay n-1, so overlay 2 reads
	 * getOverlay(1) and overlayImageIcons[1].
	 */
	public void updateOverlayButton() {

		if (currentState.overlay==0) { overlayButton.setIcon(baseImageIcon); }
		else {
			// Needs currentViewer to be set whenever a nonzero overlay is selected.
			ScreenVolume tempVol = currentViewer.getOverlayManager().getOverlay(currentState.overlay-1);
			// A null volume is not treated as hidden and shows the overlay's own icon.
			if (tempVol != null && tempVol.isHidden()) {
				overlayButton.setIcon(ICON_OVERLAY_HIDDEN);
			} else {
				overlayButton.setIcon(overlayImageIcons[currentState.overlay-1]);
			}
		}
	}

}
