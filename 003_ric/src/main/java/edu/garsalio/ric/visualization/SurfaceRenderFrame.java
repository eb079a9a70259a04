/*
 * Shows one SurfaceRender in a fixed-size Swing window and gives it a menu bar and keyboard
 * shortcuts. Every menu item is a SurfaceRenderAction bound to the render, told apart by its name
 * or action command string. Key presses either act on the render's viewer directly or look up a
 * menu item by name through getMenuItem and click it. Each time a JMenuSpecial menu opens,
 * updateMenu copies the render's state into the check boxes, and the Shapes menu is rebuilt from
 * the render's shapes, markers and lines. In dummy-viewer mode the slice-related items are left
 * out, and closing the window disposes it instead of hiding it.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.MangoViewerFrame;
import edu.garsalio.ric.mango.OrthogonalViewer;
import edu.garsalio.ric.mango.PlatformSpecific;
import edu.garsalio.ric.mango.PluginManager;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ToolBox;
import edu.garsalio.ric.mango.ToolBoxAssociated;
import edu.garsalio.ric.mango.ToolBoxState;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The frame that holds a surface render, along with its menus and keyboard shortcuts.
 */
public class SurfaceRenderFrame extends SurfaceViewerFrame implements ToolBoxAssociated, KeyListener, MangoViewerFrame {
	//fields that represent each part of the render
	private SurfaceRender render;
	/**
	 * Info window for the surface, set from outside through setInfo; may be null, and is hidden
	 * and disposed both on window closing and in clear().
	 */
	private SurfaceInfo surfaceInfo;

	//the menu bar
	private JMenuBar menuBar;
	//the menus on the menu bar
	private JMenu fileMenu, viewMenu, surfaceMenu, shapesMenu, windowMenu, pluginsMenu, saveData;

	/**
	 * Shape map taken once from the render in the constructor; updateShapesMenu casts its keys to
	 * String and its values to SurfaceShape, so any other key or value type would fail with a
	 * ClassCastException there.
	 */
	private TreeMap<?, ?> addedShapes;

	//info
	private JPanel infoPanel;
	/**
	 * Value labels of the info panel; they stay null until updateInfoPanel builds the panel, which
	 * is why updateInfo checks panInfoLabel before using them.
	 */
	private JLabel panInfoLabel, zoomInfoLabel, rotationInfoLabel;

	//stores the current plugins
	private JMenuItem[] currentPlugins;

	//the items on the menus
	private JMenuItem getInfo, //get info
 loadDataMango, //load surface
 saveAsDataMango, //save surface menu

 killItem; //file menu

	/**
	 * View and surface items; most are JCheckBoxMenuItem instances whose selected state is
	 * rewritten from the render by updateMenu, and getMenuItem maps their action names back to
	 * these fields.
	 */
	private JMenuItem mainSliceItem, allSliceItem, cutSliceItem, //show/hide the slices in the viewer

 viewShapes, viewSurface, orientationItem, //view menu
 crosshairsItem, viewTextures, viewInfo, rebuildItem,
	//view menu

 axialSliceItem, coronalSliceItem, sagittalSliceItem,
	//show/hide slices in the surface
	allCutPlanesItem, //show/hide slices in the surface
	stickyItem, //stick the surface to the viewer or not
 rememberAngleItem, gotoAngleItem, //remember and go to the same angle
 lightingItem, colorItem, surfaceOverlayItem,
	//appearance menu
	surfaceBackgroundItem, surfaceResetItem, //background color
	surfaceMeasureVolume, surfaceMeasureSurface, surfaceMeasureVolumeCut, surfaceMeasureSurfaceCut; //measure the surface

	/**
	 * Declared as JMenuItem but holds a JMenu; it is only added to other menus, never clicked or
	 * looked up by name.
	 */
	private JMenuItem surfaceMeasureMenu; //measure the surface

	/**
	 * Also a JMenu held as JMenuItem; a plain JMenu, so opening it does not run updateMenu or
	 * return focus the way JMenuSpecial does.
	 */
	private JMenuItem appearanceMenu; //appearance menu

	private JMenuItem sliceSurfaceItem, surfaceMeasureSurfaceAll; //add shape by cut plane

	/**
	 * The overlay, ROI and logical items are enabled by updateMenu only when the viewer has the
	 * matching manager and that manager has content.
	 */
	private JMenuItem overlayItem, roiItem, logicalItem, fileShapeItem, addPointsAndLinesItem, //shapes menu
	getMorePlugins; //get plugins

	/**
	 * Window sizing items; their actions end in incrementSize, decrementSize, maximize or a
	 * minimize, all of which go through checkSize limits except minimize.
	 */
	private JMenuItem windowMax, windowMin, //size of window
	windowIncrement, windowDecrement; //increment/decremet size of window

	/**
	 * Set true on a shift key press and false on its release; read by others through isShiftDown.
	 */
	private boolean shiftDown; //whether the shift key is down

	/**
	 * Measured once when doNewSize runs with packing in the constructor: the height is the whole
	 * packed frame height and the width is the left plus right insets. Every later resize and
	 * checkSize depend on these values, so they must be measured before changeSize is first
	 * called.
	 */
	private int heightDecorationSize, widthDecorationSize;

	//colors and fonts
	public final static Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 11);
	/**
	 * Italic font marks plugin extras and, in the Shapes menu, markers and lines that are synced
	 * but have no sync object.
	 */
	public final static Font MENU_FONT_ITALIC = new Font("SansSerif", Font.ITALIC, 11);
	/**
	 * Subtracted twice in doNewSize and added twice in checkSize, matching the 4-pixel empty
	 * border set on the content panel on each side.
	 */
	public final static int INNER_PAD = 4;
	/**
	 * Step used by incrementSize and decrementSize: a width of 500 becomes round(500 * 1.1) = 550
	 * or round(500 * 0.9) = 450 before clamping.
	 */
	public final static double INCREMENT_FACTOR = .10;
	/**
	 * Lower bound applied in checkSize, but only when the width does not already exceed the
	 * display-based maximum.
	 */
	public static final int MINIMUM_WIDTH = 150;
	/**
	 * Text color of the value labels in the info panel; the caption labels use white.
	 */
	public static final Color INFO_COLOR = new Color(0xFCFDAE);
	/**
	 * Window titles are this prefix alone, or the prefix, a colon and the given name.
	 */
	public static final String TITLE_PREFIX = "Surface";
	/**
	 * Shared by all frames to turn the translation, zoom and rotation values into label text in
	 * updateInfo.
	 */
	public final static DisplayNumberFormatter formatter = new DisplayNumberFormatter(2, true); //formats the numbers for display on screen

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param aRender the actual render
	 * @param loc the location of the window
	 * @param dim the dimensions of the window
	 * @param name the name of the window
	 */
	public SurfaceRenderFrame(SurfaceRender aRender, Point loc, Dimension dim, String name) {
		// The render must be stored first: makeMenu builds every action around it and reads
		// usesDummyViewer to decide which items to add.
		render = aRender;
		addedShapes = render.getAddedShapesMap();

		// The render fills the center of a panel with a 4-pixel empty border; updateInfoPanel
		// later puts the info panel in the NORTH slot of this same pane.
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		contentPanel.setBackground(Constants.BACKGROUND_COLOR);
		contentPanel.add(aRender, BorderLayout.CENTER);
		setContentPane(contentPanel);
		// makeMenu must run before updateMenu, since updateMenu dereferences the items makeMenu
		// creates, including ones never added to any menu in dummy mode.
		makeMenu();
		updateMenu();
		// Fixes the menu bar height at 22 pixels while keeping its preferred width, so the packed
		// height measured in doNewSize includes a known menu height.
		menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 22));
		setJMenuBar(menuBar);

		// The frame listens to its own keys; makeMenu also registers this listener on the menu bar
		// so shortcuts work while it has focus.
		addKeyListener(this);

		// The user cannot drag-resize; the size changes only through changeSize, incrementSize,
		// decrementSize and maximize, which keep the width and height tied together.
		setResizable(false);
		updateWindowTitle(name);

		// A dummy-viewer render owns this window alone, so closing disposes it; otherwise the
		// window is only hidden and can be shown again.
		if (aRender.usesDummyViewer()) {
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		else {
			setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		}

		// Keeps the shared tool box in step with this window's activation, iconify and close
		// events.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// The info window is disposed on close in both modes; with HIDE_ON_CLOSE the frame
				// itself survives but its info window does not.
				if (surfaceInfo != null) {
					surfaceInfo.setVisible(false);
					surfaceInfo.dispose();
				}

				// Only a dummy-viewer render is closed with the window, matching the
				// DISPOSE_ON_CLOSE choice above.
				if (render.usesDummyViewer()) {
					render.close();
				}
			}

			@Override
			public void windowActivated(WindowEvent we) {
				// The render is null after clear(), and activation events can still arrive, so the
				// guard avoids a NullPointerException.
				if (render != null) {
					if (render.usesDummyViewer()) {
						//set the current viewer: a dummy-viewer render is no orthogonal viewer
						OrthogonalViewer.setCurrentOrthogonalViewer(null);

						//set the tool box state
						ToolBoxState tbs = null;
						// Each dummy-viewer render keeps its own tool box state; the first
						// activation creates one, stores it on the render and hands it to the tool
						// box, and later activations reuse the stored object.
						Object obj = render.getToolBoxState();
						if (obj == null) {
							tbs = new ToolBoxState(true);
							render.setToolBoxState(tbs);
						}
						else {
							tbs = (ToolBoxState) obj;
						}

						((ToolBox) render.getViewer().getMangoExecutive().getToolBox()).setCurrentState(tbs);
					}

					// Runs for both render kinds so the tool box reflects the newly active window.
					Mango.getInstance().getToolBox().updateFocusState();
					Mango.getInstance().getToolBox().updateEnabledItems();
				}
			}

			@Override
			public void windowDeactivated(WindowEvent we) {
				// On losing activation the tool box text fields are refreshed and its popups
				// closed.
				Mango.getInstance().getToolBox().updateTextFields();
				Mango.getInstance().getToolBox().closePopups();
			}

			@Override
			public void windowIconified(WindowEvent we) {
				// Iconifying changes which window has focus, so the tool box refreshes its focus
				// and enabled states.
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}

			@Override
			public void windowDeiconified(WindowEvent we) {
				// Restoring this window also restores the tool box to normal state and brings it
				// to the front before refreshing it.
				Mango.getInstance().getToolBox().setState(JFrame.NORMAL);
				Mango.getInstance().getToolBox().toFront();
				Mango.getInstance().getToolBox().updateFocusState();
				Mango.getInstance().getToolBox().updateEnabledItems();
			}
		});

		// Sizing order matters: doNewSize with packing ignores the width and only measures
		// decorations, then changeSize clamps dim.width and applies it using those measurements.
		setBackground(Constants.BACKGROUND_COLOR);
		setLocation(loc);
		doNewSize(dim.width, true);
		changeSize(dim.width);
		setVisible(true);
	}

	/**
	 * True between a shift press and its release in this frame's key listener.
	 */
	public boolean isShiftDown() {
		return shiftDown;
	}

	/**
	 * Handles all the keyboard shortcuts that are used to adjust the surface window.
	 */
	public void keyPressed(KeyEvent ke) {
		// Handles shortcuts without consulting menu accelerators; several cases build a fresh
		// SurfaceRenderAction and call it directly, so they run the same action code as the
		// matching menu item.
		int keyCode = ke.getKeyCode();
		JMenuItem item;

		switch (keyCode) {
		// Shift only changes the cursor here; the release handler restores a cursor chosen by the
		// render's grab and press state.
		case KeyEvent.VK_SHIFT: //shift key
			shiftDown = true;
			render.setCursor(ScreenSlice.CUSTOM_CURSOR_WHITE);
			break;
		// The platform shortcut test used by several cases: Meta on macOS, Control on Windows and
		// Unix; a press without the right modifier does nothing.
		case KeyEvent.VK_P: //p key
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				Mango.getInstance().getToolBox().takePicture();
			}
			break;
		case KeyEvent.VK_F2: //F2 key
			// F2 through F24 map to function key action slots 0 through 22, so F5 reads slot 3.
			// The slot holds a menu item name resolved by getMenuItem; an unknown name gives null
			// and the key is ignored.
			item = getMenuItem(Mango.getFunctionKeyAction(0));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F3: //F3 key
			item = getMenuItem(Mango.getFunctionKeyAction(1));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F4: //F4 key
			item = getMenuItem(Mango.getFunctionKeyAction(2));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F5: //F5 key
			item = getMenuItem(Mango.getFunctionKeyAction(3));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F6: //F6 key
			item = getMenuItem(Mango.getFunctionKeyAction(4));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F7: //F7 key
			item = getMenuItem(Mango.getFunctionKeyAction(5));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F8: //F8 key
			item = getMenuItem(Mango.getFunctionKeyAction(6));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F9: //F9 key
			item = getMenuItem(Mango.getFunctionKeyAction(7));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F10: //F10 key
			item = getMenuItem(Mango.getFunctionKeyAction(8));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F11: //F11 key
			item = getMenuItem(Mango.getFunctionKeyAction(9));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F12: //F12 key
			item = getMenuItem(Mango.getFunctionKeyAction(10));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F13: //F13 key
			item = getMenuItem(Mango.getFunctionKeyAction(11));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F14: //F14 key
			item = getMenuItem(Mango.getFunctionKeyAction(12));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F15: //F15 key
			item = getMenuItem(Mango.getFunctionKeyAction(13));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F16: //F16 key
			item = getMenuItem(Mango.getFunctionKeyAction(14));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F17: //F17 key
			item = getMenuItem(Mango.getFunctionKeyAction(15));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F18: //F18 key
			item = getMenuItem(Mango.getFunctionKeyAction(16));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F19: //F19 key
			item = getMenuItem(Mango.getFunctionKeyAction(17));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F20: //F20 key
			item = getMenuItem(Mango.getFunctionKeyAction(18));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F21: //F21 key
			item = getMenuItem(Mango.getFunctionKeyAction(19));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F22: //F22 key
			item = getMenuItem(Mango.getFunctionKeyAction(20));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F23: //F23 key
			item = getMenuItem(Mango.getFunctionKeyAction(21));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_F24: //F24 key
			item = getMenuItem(Mango.getFunctionKeyAction(22));
			if (item != null) {
				item.doClick();
			}
			break;
		case KeyEvent.VK_O: //O key
			// Any modifier at all opens the image dialog, with the Alt state passed along; a bare
			// O moves the viewer to its origin and refreshes the surface.
			if (ke.getModifiers() != 0) {
				Mango.getInstance().doOpenImageDialog(ke.isAltDown());
			}
			else {
				render.getViewer().moveToOrigin();
				render.getViewer().updateSurface();
			}
			break;
		case KeyEvent.VK_C: //C key --> center both slices and surface
			// Plain C with no modifier check, so Control+C and similar also recenter.
			render.getViewer().moveToCenter();
			render.getViewer().updateSurface();
			break;
		// Minus with the platform modifier zooms out, the same as the Zoom Out menu item's
		// accelerator.
		case KeyEvent.VK_MINUS: //zoom out
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				new SurfaceRenderAction("Zoom Out", render).actionPerformed("Zoom Out");
			}
			break;
		// Zoom in listens for the equals key, while the menu accelerator is set on VK_PLUS, so
		// each route catches a different key.
		case KeyEvent.VK_EQUALS: //zoom in
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				new SurfaceRenderAction("Zoom In", render).actionPerformed("Zoom In");
			}
			break;
		// Delete and backspace both go to the render's delete handler.
		case KeyEvent.VK_DELETE: //delete
			render.doDelete();
			break;
		case KeyEvent.VK_BACK_SPACE: //backspace
			render.doDelete();
			break;
		// Left and right step the viewer along slice axis 2, up and down along axis 1, and quote,
		// slash, page up and page down along axis 0; decrement and increment keep that pairing in
		// each group.
		case KeyEvent.VK_LEFT: //move left or go to previous point in screen line
			render.getViewer().decrementSlice(2);
			break;
		case KeyEvent.VK_QUOTE: //change slices
			render.getViewer().decrementSlice(0);
			break;
		case KeyEvent.VK_RIGHT: //move right or go to next point in screen line
			render.getViewer().incrementSlice(2);
			break;
		case KeyEvent.VK_SLASH: //change slices
			render.getViewer().incrementSlice(0);
			break;
		case KeyEvent.VK_UP: //move forward
			render.getViewer().decrementSlice(1);
			break;
		case KeyEvent.VK_DOWN: //move backwards
			render.getViewer().incrementSlice(1);
			break;
		case KeyEvent.VK_PAGE_UP: //page up - change slices
			render.getViewer().decrementSlice(0);
			break;
		case KeyEvent.VK_PAGE_DOWN: //page down - change slices
			render.getViewer().incrementSlice(0);
			break;
		case KeyEvent.VK_M: //minimize
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				new SurfaceRenderAction("Minimize", render).actionPerformed("Minimize");
			}
			break;
		// Save As needs Shift as well as the platform modifier, matching its accelerator; without
		// Shift the key does nothing here.
		case KeyEvent.VK_S: //save as
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				if (ke.isShiftDown()) {
					new SurfaceRenderAction("Save As...", render).actionPerformed("Save As...");
				}
			}
			break;
		// B with no modifier check: an iconified browser is restored, otherwise its visibility is
		// toggled, and in both cases the tool box's browser item is refreshed.
		case KeyEvent.VK_B: //image browser
			if (Mango.getInstance().getImageBrowser().getState() == JFrame.ICONIFIED) {
				Mango.getInstance().getImageBrowser().setState(JFrame.NORMAL);
			}
			else {
				Mango.getInstance().getImageBrowser().setVisible(!Mango.getInstance().getImageBrowser().isVisible());
			}
			Mango.getInstance().getToolBox().updateImageBrowserItem();
			break;
		// Get Info needs the platform modifier, matching the menu accelerator.
		case KeyEvent.VK_I: //info
			if ((ke.isMetaDown() && PlatformSpecific.isMac) || (ke.isControlDown() && (PlatformSpecific.isWindows || PlatformSpecific.isUnix))) {
				new SurfaceRenderAction("Get Info", render).actionPerformed("Get Info");
			}
			break;
		// Space and escape act on the viewer with no modifier check.
		case KeyEvent.VK_SPACE: //space
			render.getViewer().toggleSliceViews(false);
			break;
		case KeyEvent.VK_ESCAPE: //escape
			render.getViewer().selectCoordinate();
			break;
		}
	}

	/**
	 * Handles the keyboard shortuts when the key is released. Used for the shift key.
	 */
	public void keyReleased(KeyEvent ke) {
		// Only shift is handled on release; other keys are ignored.
		int keyCode = ke.getKeyCode();

		switch (keyCode) {
		case KeyEvent.VK_SHIFT: //shift
			shiftDown = false;
			// Cut-plane points are hidden on release, and the cursor then follows the render:
			// empty while a marker is grabbed, closed hand while pressed, open hand otherwise.
			render.setAllCutPlanePointsVisible(false);

			if (render.hasGrabbedMarker()) {
				render.setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY); //ScreenSlice cursor
			}
			else if (render.isPressed()) {
				render.setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED); //MangoViewer cursor
			}
			else {
				render.setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN); //MangoViewer cursor
			}
			break;
		}
	}

	/**
	 * Not used
	 */
	public void keyTyped(KeyEvent ke) {}

	/**
	 * Clears out the frame and releases the render.
	 */
	@Override
	public void clear() {
		// Tears the frame down for good: after render is set to null, window events and menu
		// listeners skip their render work through their null checks.
		if (surfaceInfo != null) {
			surfaceInfo.setVisible(false);
			surfaceInfo.dispose();
		}

		setVisible(false);
		// Removing the content first drops the render from the component tree before the frame is
		// disposed.
		getContentPane().removeAll();
		dispose();
		render = null;
	}

	/**
	 * Sets the surface's info frame.
	 *
	 * @param si the surface's info to be set
	 */
	public void setInfo(SurfaceInfo si) {
		// Replaces any earlier info window without disposing it.
		surfaceInfo = si;
	}

	/**
	 * Gets the surface's info frame.
	 *
	 * @return the surface's info
	 */
	public SurfaceInfo getInfo() {
		return surfaceInfo;
	}

	/**
	 * Updates the formats in the export menu, based on the loaded formats.
	 */
	public void updateExportMenu() {
		// Rebuilt on every call from the loaded surface formats, and updateMenu calls this, so
		// each opening of a JMenuSpecial menu refreshes the Export submenu.
		saveData.removeAll();

		TreeMap<?, ?> allFormats = SurfaceReader.loadedFormats;
		JMenuItem formatItem;

		if (allFormats.size() > 0) {
			Collection<?> values = allFormats.values();
			Iterator<?> it = values.iterator();
			SurfaceFormat aFormat;
			String name;
			while (it.hasNext()) {
				// Values of the loaded format map are cast to SurfaceFormat; the item's action
				// name is "As " plus the plugin name plus "...", which is how the action tells
				// formats apart.
				aFormat = (SurfaceFormat) it.next();
				name = PluginManager.getPluginName(aFormat);

				formatItem = new JMenuItem(new SurfaceRenderAction("As " + name + "...", render));
				formatItem.setFont(MENU_FONT);
				saveData.add(formatItem);
			}
		}
		else {
			// With no formats the submenu still gets one disabled item, so it never appears empty.
			formatItem = new JMenuItem("No formats loaded");
			formatItem.setFont(MENU_FONT);
			formatItem.setEnabled(false);
			saveData.add(formatItem);
		}
	}

	/**
	 * Initializes the menus and sub-menus that are in the menu bar.
	 */
	private void makeMenu() {
		//file
		loadDataMango = new JMenuItem(new SurfaceRenderAction("Reload Surface...", render));
		// Items are created first and placed into menus afterwards; an item left out of a menu in
		// dummy mode is still created, because updateMenu and getMenuItem use every field.
		loadDataMango.setFont(MENU_FONT);

		saveAsDataMango = new JMenuItem(new SurfaceRenderAction("Save As...", render));
		saveAsDataMango.setFont(MENU_FONT);
		// The platform menu key plus Shift and S, the same combination keyPressed checks for Save
		// As.
		saveAsDataMango.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));

		// The Export menu must exist before updateExportMenu fills it.
		saveData = new JMenuSpecial("Export", this);
		saveData.setFont(MENU_FONT);
		updateExportMenu();

		getInfo = new JMenuItem(new SurfaceRenderAction("Get Info", render));
		getInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		getInfo.setFont(MENU_FONT);

		killItem = new JMenuItem(new SurfaceRenderAction("Abort Processing", render));
		killItem.setFont(MENU_FONT);

		fileMenu = new JMenuSpecial("File", this);
		fileMenu.setFont(MENU_FONT);
		// Thin JToolBar separators 8 pixels high are used as spacers at the top and bottom and
		// between groups of every menu.
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		fileMenu.add(loadDataMango);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		fileMenu.add(getInfo);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		// Abort Processing is only offered when the render has a real viewer.
		if (!render.usesDummyViewer()) {
			fileMenu.add(killItem);
			fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}
		fileMenu.add(saveAsDataMango);
		fileMenu.add(saveData);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		//view
		mainSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Main Slice Plane", render));
		mainSliceItem.setFont(MENU_FONT);
		allSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("All Slice Planes", render));
		allSliceItem.setFont(MENU_FONT);
		cutSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Cut Planes", render));
		cutSliceItem.setFont(MENU_FONT);
		viewSurface = new JCheckBoxMenuItem(new SurfaceRenderAction("Surface", render));
		viewSurface.setFont(MENU_FONT);
		viewSurface.setSelected(true);
		viewTextures = new JCheckBoxMenuItem(new SurfaceRenderAction("Slices", render));
		viewTextures.setFont(MENU_FONT);
		viewTextures.setSelected(true);
		orientationItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Orientation", render));
		orientationItem.setFont(MENU_FONT);
		crosshairsItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Crosshairs", render));
		crosshairsItem.setFont(MENU_FONT);
		viewInfo = new JCheckBoxMenuItem(new SurfaceRenderAction("Position", render));
		viewInfo.setFont(MENU_FONT);
		viewShapes = new JCheckBoxMenuItem(new SurfaceRenderAction("Shapes", render));
		viewShapes.setFont(MENU_FONT);
		viewShapes.setSelected(true);

		viewMenu = new JMenuSpecial("View", this);
		viewMenu.setFont(MENU_FONT);
		viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		viewMenu.add(orientationItem);
		viewMenu.add(viewInfo);
		viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		// Crosshairs and slice-plane items need a real viewer and are left out in dummy mode, as
		// is the Slices item below.
		if (!render.usesDummyViewer()) {
			viewMenu.add(crosshairsItem);
			viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			viewMenu.add(allSliceItem);
			viewMenu.add(mainSliceItem);
			viewMenu.add(cutSliceItem);
			viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}
		viewMenu.add(viewShapes);
		viewMenu.add(viewSurface);
		if (!render.usesDummyViewer()) {
			viewMenu.add(viewTextures);
		}
		viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		//surface
		rebuildItem = new JMenuItem(new SurfaceRenderAction("Rebuild Surface...", render));
		rebuildItem.setFont(MENU_FONT);
		allCutPlanesItem = new JCheckBoxMenuItem(new SurfaceRenderAction("All Cut Planes", render));
		allCutPlanesItem.setFont(MENU_FONT);
		axialSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Axial Cut Plane", render));
		axialSliceItem.setFont(MENU_FONT);
		coronalSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Coronal Cut Plane", render));
		coronalSliceItem.setFont(MENU_FONT);
		sagittalSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Sagittal Cut Plane", render));
		sagittalSliceItem.setFont(MENU_FONT);
		rememberAngleItem = new JMenuItem(new SurfaceRenderAction("Save Position", render));
		rememberAngleItem.setFont(MENU_FONT);
		gotoAngleItem = new JMenuItem(new SurfaceRenderAction("Go To Saved Position", render));
		gotoAngleItem.setFont(MENU_FONT);
		lightingItem = new JMenuItem(new SurfaceRenderAction("Lighting...", render));
		lightingItem.setFont(MENU_FONT);
		colorItem = new JMenuItem(new SurfaceRenderAction("Color...", render));
		colorItem.setFont(MENU_FONT);
		surfaceBackgroundItem = new JMenuItem(new SurfaceRenderAction("Background...", render));
		surfaceBackgroundItem.setFont(MENU_FONT);
		surfaceOverlayItem = new JMenuItem(new SurfaceRenderAction("Overlay...", render));
		surfaceOverlayItem.setFont(MENU_FONT);

		appearanceMenu = new JMenu("Appearance");
		appearanceMenu.setFont(MENU_FONT);
		appearanceMenu.add(surfaceOverlayItem);
		appearanceMenu.add(colorItem);
		appearanceMenu.add(lightingItem);
		appearanceMenu.add(surfaceBackgroundItem);

		// Label and action name stay short while the action command carries the full measure name;
		// the shape measure items in updateShapesMenu reuse the labels Volume, Surface Area and
		// All with different commands, so the command is what tells them apart.
		surfaceMeasureVolume = new JMenuItem(new SurfaceRenderAction("Volume", render));
		surfaceMeasureVolume.setText("Volume");
		surfaceMeasureVolume.setActionCommand("Measure Surface Volume");
		surfaceMeasureVolume.setFont(MENU_FONT);
		surfaceMeasureSurface = new JMenuItem(new SurfaceRenderAction("Surface Area", render));
		surfaceMeasureSurface.setText("Surface Area");
		surfaceMeasureSurface.setActionCommand("Measure Surface Area");
		surfaceMeasureSurface.setFont(MENU_FONT);
		surfaceMeasureVolumeCut = new JMenuItem(new SurfaceRenderAction("Volume (Cut-away)", render));
		surfaceMeasureVolumeCut.setText("Volume (Cut-away)");
		surfaceMeasureVolumeCut.setActionCommand("Measure Surface Volume (Cut-away)");
		surfaceMeasureVolumeCut.setFont(MENU_FONT);
		surfaceMeasureSurfaceCut = new JMenuItem(new SurfaceRenderAction("Surface Area (Cut-away)", render));
		surfaceMeasureSurfaceCut.setText("Surface Area (Cut-away)");
		surfaceMeasureSurfaceCut.setActionCommand("Measure Surface Area (Cut-away)");
		surfaceMeasureSurfaceCut.setFont(MENU_FONT);
		surfaceMeasureSurfaceAll = new JMenuItem(new SurfaceRenderAction("All", render));
		surfaceMeasureSurfaceAll.setText("All");
		surfaceMeasureSurfaceAll.setActionCommand("Measure Surface All");
		surfaceMeasureSurfaceAll.setFont(MENU_FONT);

		surfaceMeasureMenu = new JMenu("Measure");
		surfaceMeasureMenu.setFont(MENU_FONT);
		surfaceMeasureMenu.add(surfaceMeasureSurfaceAll);
		surfaceMeasureMenu.add(surfaceMeasureSurface);
		// The cut-away measures depend on cut planes, which exist only with a real viewer.
		if (!render.usesDummyViewer()) {
			surfaceMeasureMenu.add(surfaceMeasureSurfaceCut);
		}
		surfaceMeasureMenu.add(surfaceMeasureVolume);
		if (!render.usesDummyViewer()) {
			surfaceMeasureMenu.add(surfaceMeasureVolumeCut);
		}
		sliceSurfaceItem = new JMenuItem(new SurfaceRenderAction("Add Shape By Cut Plane", render));
		sliceSurfaceItem.setFont(MENU_FONT);
		surfaceResetItem = new JMenuItem(new SurfaceRenderAction("Reset Position", render));
		surfaceResetItem.setFont(MENU_FONT);

		// In dummy mode the surface menu drops Rebuild and all four cut-plane items.
		surfaceMenu = new JMenuSpecial("Surface", this);
		surfaceMenu.setFont(MENU_FONT);
		if (!render.usesDummyViewer()) {
			surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			surfaceMenu.add(rebuildItem);
		}
		surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		surfaceMenu.add(appearanceMenu);
		surfaceMenu.add(surfaceMeasureMenu);
		surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		if (!render.usesDummyViewer()) {
			surfaceMenu.add(allCutPlanesItem);
			surfaceMenu.add(axialSliceItem);
			surfaceMenu.add(coronalSliceItem);
			surfaceMenu.add(sagittalSliceItem);
			surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}
		surfaceMenu.add(rememberAngleItem);
		surfaceMenu.add(gotoAngleItem);
		surfaceMenu.add(surfaceResetItem);
		surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		//shapes
		overlayItem = new JMenuItem(new SurfaceRenderAction("Add Overlay as Shape...", render));
		overlayItem.setFont(MENU_FONT);
		roiItem = new JMenuItem(new SurfaceRenderAction("Add ROI as Shape...", render));
		roiItem.setFont(MENU_FONT);
		logicalItem = new JMenuItem(new SurfaceRenderAction("Add Logical as Shape...", render));
		logicalItem.setFont(MENU_FONT);
		fileShapeItem = new JMenuItem(new SurfaceRenderAction("Load Shape from File...", render));
		fileShapeItem.setFont(MENU_FONT);
		addPointsAndLinesItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Sync Points and Lines", render));
		addPointsAndLinesItem.setFont(MENU_FONT);

		shapesMenu = new JMenuSpecial("Shapes", this);
		shapesMenu.setFont(MENU_FONT);
		// The shapes menu is rebuilt each time it opens, so items added to or removed from the
		// render since the last opening appear.
		shapesMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent me) {}
			public void menuDeselected(MenuEvent me) {}
			public void menuSelected(MenuEvent me) {
				updateShapesMenu();
			}
		});
		// Built once here so the menu is filled before it is first opened; this relies on
		// addPointsAndLinesItem being created above.
		updateShapesMenu();

		//plugins
		pluginsMenu = new JMenuSpecial("Plugins", this);
		pluginsMenu.setFont(MENU_FONT);
		// Fills the plugins menu and takes the first snapshot of its items into currentPlugins.
		makePluginsMenu();

		//window
		stickyItem = new JCheckBoxMenuItem(new SurfaceRenderAction("Stick to Slice Viewer", render));
		stickyItem.setFont(MENU_FONT);

		windowMax = new JMenuItem(new SurfaceRenderAction("Maximize", render));
		windowMax.setFont(MENU_FONT);

		windowMin = new JMenuItem(new SurfaceRenderAction("Minimize", render));
		// Minimize, Zoom In and Zoom Out accelerators use the platform menu key; keyPressed
		// repeats these checks for the same keys.
		windowMin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMin.setFont(MENU_FONT);

		windowIncrement = new JMenuItem(new SurfaceRenderAction("Zoom In", render));
		windowIncrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowIncrement.setFont(MENU_FONT);

		windowDecrement = new JMenuItem(new SurfaceRenderAction("Zoom Out", render));
		windowDecrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowDecrement.setFont(MENU_FONT);

		windowMenu = new JMenuSpecial("Window", this);
		windowMenu.setFont(MENU_FONT);
		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowMenu.add(windowMax);
		windowMenu.add(windowMin);
		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		windowMenu.add(windowIncrement);
		windowMenu.add(windowDecrement);
		windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		// Sticking to the slice viewer needs a real viewer, so dummy mode leaves it out.
		if (!render.usesDummyViewer()) {
			windowMenu.add(stickyItem);
			windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}

		//the menu bar
		menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		menuBar.add(surfaceMenu);
		menuBar.add(shapesMenu);
		menuBar.add(pluginsMenu);
		menuBar.add(windowMenu);

		// Shortcuts also reach keyPressed while the menu bar holds focus.
		menuBar.addKeyListener(this);
	}

	/**
	 * Updates the menu items to reflect the current state of the render.
	 */
	@Override
	public void updateMenu() {
		// Copies render state into every check box, including items absent from the menus in dummy
		// mode, so every field used here must be non-null.
		allSliceItem.setSelected(render.isShowingAllPlanes());
		mainSliceItem.setSelected(render.isShowingMainPlane());
		cutSliceItem.setSelected(render.isShowingCutPlanes());
		// All Cut Planes shows as selected only when all three of axial, coronal and sagittal are
		// in use.
		allCutPlanesItem.setSelected(render.isUsingAxialCutPlane() && render.isUsingCoronalCutPlane() && render.isUsingSagittalCutPlane());
		axialSliceItem.setSelected(render.isUsingAxialCutPlane());
		coronalSliceItem.setSelected(render.isUsingCoronalCutPlane());
		sagittalSliceItem.setSelected(render.isUsingSagittalCutPlane());
		viewSurface.setSelected(render.isShowingSurface());
		viewShapes.setSelected(render.isShowingShapes());
		viewTextures.setSelected(render.isShowingTextures());
		crosshairsItem.setSelected(render.isShowingCrosshairs());
		orientationItem.setSelected(render.isOrientationVisible());
		stickyItem.setSelected(render.isSticky());

		// Overlay is enabled only with a non-null manager that has at least one overlay in its
		// stack; ROI and logical follow the same null-then-content test.
		overlayItem.setEnabled(render.getViewer().getOverlayManager() != null && render.getViewer().getOverlayManager().getNumInStack() > 0);
		roiItem.setEnabled(render.getViewer().getROIManager() != null && render.getViewer().getROIManager().hasROI());
		logicalItem.setEnabled(render.getViewer().getLogicalManager() != null && render.getViewer().getLogicalManager().hasLogicals());

		// Export is refreshed here too, so every call to updateMenu rebuilds that submenu.
		updateExportMenu();
	}

	/**
	 * Resizes the window to the given width, kept within the limits of the display.
	 *
	 * @param currentWidth the size of the window
	 */
	public void changeSize(int currentWidth) {
		// Clamps through checkSize, then resizes without packing.
		doNewSize(checkSize(currentWidth), false);
	}

	/**
	 * With doPack the width argument is ignored; the frame is packed and its decorations are
	 * measured. Without it the frame is sized from those stored measurements.
	 */
	private void doNewSize(int currentWidth, boolean doPack) {
		if (doPack) {
			// The packed height includes the title bar, menu bar, border and the render's
			// preferred height at this moment.
			pack();

			heightDecorationSize = getSize().height;
			widthDecorationSize = getInsets().left + getInsets().right;
		}
		else {
			// Width is the content width plus side insets; height is the same width plus the
			// measured height, minus twice INNER_PAD. With width 500, side insets 10 and measured
			// height 60, the frame becomes 510 by 552.
			setSize(new Dimension(currentWidth + widthDecorationSize, currentWidth + heightDecorationSize - INNER_PAD * 2));
		}
	}

	/**
	 * Limits a requested width to fit the current display; the upper limit is tested first, so if
	 * the display allows less than MINIMUM_WIDTH the smaller display limit wins.
	 */
	private int checkSize(int currentWidth) {
		int displayIndex = DisplayInfo.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayInfo.findSizeOfDisplay(displayIndex);
		Insets displayInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);

		// Usable height is the display height minus its top and bottom insets.
		int displayHeight = displaySize.height - (displayInsets.top + displayInsets.bottom);
		// Chosen so the frame height from doNewSize equals the usable height: with 1040 usable and
		// 60 measured, maxWidth is 988 and the frame height is 988 + 60 - 8 = 1040.
		int maxWidth = Math.round(displayHeight - heightDecorationSize + INNER_PAD * 2);

		if (currentWidth > maxWidth) {
			currentWidth = maxWidth;
		}
		else if (currentWidth < MINIMUM_WIDTH) {
			currentWidth = MINIMUM_WIDTH;
		}
		return currentWidth;
	}

	/**
	 * Increases the size of the window.
	 */
	@Override
	public void incrementSize() {
		// getSize().width is the whole frame width, insets included, so a 500-wide content with 10
		// of side insets gives round(510 * 1.1) = 561 as the new content width before clamping.
		doNewSize(checkSize((int) Math.round(getSize().width + getSize().width * INCREMENT_FACTOR)), false);
	}

	/**
	 * Decreases the size of the window.
	 */
	@Override
	public void decrementSize() {
		// With the same frame, round(510 * 0.9) = 459 is the new content width, raised to 150 by
		// checkSize if smaller.
		doNewSize(checkSize((int) Math.round(getSize().width - getSize().width * INCREMENT_FACTOR)), false);
	}

	/**
	 * Maximizes the window.
	 */
	@Override
	public void maximize() {
		// Integer.MAX_VALUE is never stored; checkSize replaces it with the display's maximum
		// width, and the frame then moves to the top inset of its display while keeping its x
		// position.
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x, DisplayInfo.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(this)).top));
	}

	/**
	 * Makes and appends the plugin menu.
	 */
	protected void makePluginsMenu() {
		// The Get More Plugins item is made in italics so it stands apart from the plugin names.
		getMorePlugins = new JMenuItem(new SurfaceRenderAction("Get More Plugins...", render));
		getMorePlugins.setFont(MENU_FONT_ITALIC);

		//add in current plugins if they exist
		if (Mango.getSurfacePluginMap().size() > 0) {
			pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

			// Map keys are cast to String plugin names; each item shows the bare name while its
			// command is "Plugin| " plus the name.
			Set<?> names = Mango.getSurfacePluginMap().keySet();
			Iterator<?> it = names.iterator();
			String name;
			JMenuItem tempItem;

			while (it.hasNext()) {
				name = (String) it.next();
				tempItem = new JMenuItem(new SurfaceRenderAction("Plugin| " + name, render));
				tempItem.setText(name);
				tempItem.setActionCommand("Plugin| " + name);
				tempItem.setFont(MENU_FONT);
				pluginsMenu.add(tempItem);
			}
		}

		pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		pluginsMenu.add(getMorePlugins);
		pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		// A snapshot of every menu slot; JMenu.getItem returns null for the separators, so the
		// array holds nulls that getMenuItem skips.
		currentPlugins = new JMenuItem[pluginsMenu.getItemCount()];
		for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
			currentPlugins[ctr] = pluginsMenu.getItem(ctr);
		}
	}

	/**
	 * Adds a new plugin menu item to the menu bar.
	 *
	 * @param string the plugin's name
	 */
	public void addPluginMenuItem(String string) {
		// Unlike makePluginsMenu, the action name is the bare string while the command still gets
		// the "Plugin| " prefix.
		JMenuItem tempItem = new JMenuItem(new SurfaceRenderAction(string, render));
		tempItem.setText(string);
		tempItem.setActionCommand("Plugin| " + string);
		tempItem.setFont(MENU_FONT);
		// Index 1 is just after the leading separator, so new plugins go to the top of the list.
		pluginsMenu.add(tempItem, 1);

		// With exactly one plugin in the map, the menu had no plugin separator yet; one is put
		// after the new item, turning separator, Get More, separator into separator, plugin,
		// separator, Get More, separator.
		if (Mango.getSurfacePluginMap().size() == 1) {
			pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)), 2);
		}

		// The snapshot is rebuilt so getMenuItem finds the new plugin by its text.
		currentPlugins = new JMenuItem[pluginsMenu.getItemCount()];
		for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
			currentPlugins[ctr] = pluginsMenu.getItem(ctr);
		}
	}

	/**
	 * Returns the current plugin menu items on the menu bar.
	 *
	 * @return the current plugin menu items
	 */
	public JMenuItem[] getCurrentPluginMenuItems() {
		// Returns the array itself, including null entries for separators.
		return currentPlugins;
	}

	/**
	 * Rebuilds the shapes menu with the regions, points and lines added to the surface.
	 */
	public void updateShapesMenu() {
		// Rebuilds the whole menu on each call, in three groups in order: added shapes, markers,
		// then marker lines, followed by the all-items entries if any exist.
		shapesMenu.removeAll();
		addPointsAndLinesItem.setSelected(render.isSyncingShapes());

		shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		shapesMenu.add(fileShapeItem);
		// Overlay, logical and ROI imports need a real viewer, so dummy mode offers only loading
		// from a file.
		if (!render.usesDummyViewer()) {
			shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			shapesMenu.add(overlayItem);
			shapesMenu.add(logicalItem);
			shapesMenu.add(roiItem);
		}
		shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		//for each added shape, add to the sub menu
		TreeMap<?, ?> map = addedShapes;
		// Shape names come out in the map's key order, since it is a TreeMap. From here on the
		// local flag named addedShapes hides the field, which is read only through map.
		Set<?> keySet = map.keySet();
		Iterator<?> it = keySet.iterator();

		//if shapes are added
		boolean addedShapes = false;

		//used with hiding/showing all shapes at the same time
		boolean allHidden = true;

		//region menus
		while (it.hasNext()) {
			//found first shape
			addedShapes = true;

			//new sub menu
			String name = (String) it.next();
			// The map value is assumed to be non-null, since its visibility is read below.
			SurfaceShape shape = (SurfaceShape) map.get(name);
			// A JMenuSpecial submenu, so opening it also runs updateMenu and closing it returns
			// focus to the render.
			JMenu nameMenu = new JMenuSpecial(name, this);
			nameMenu.setFont(MENU_FONT);

			// Each command embeds the shape name after a fixed prefix, so the action can find the
			// shape by name; names containing the prefix text are not escaped.
			JMenuItem lighting = new JMenuItem(new SurfaceRenderAction("Shapes Lighting: " + name, render));
			lighting.setText("Lighting...");
			lighting.setActionCommand("Shapes Lighting: " + name);
			lighting.setFont(MENU_FONT);

			JMenuItem color = new JMenuItem(new SurfaceRenderAction("Shapes Color: " + name, render));
			color.setText("Color...");
			color.setActionCommand("Shapes Color: " + name);
			color.setFont(MENU_FONT);

			JMenuItem overlay = new JMenuItem(new SurfaceRenderAction("Shapes Overlay: " + name, render));
			overlay.setText("Overlay...");
			overlay.setActionCommand("Shapes Overlay: " + name);
			overlay.setFont(MENU_FONT);

			JMenu appearanceShapeMenu = new JMenu("Appearance");
			appearanceShapeMenu.setFont(MENU_FONT);
			appearanceShapeMenu.add(overlay);
			appearanceShapeMenu.add(color);
			appearanceShapeMenu.add(lighting);

			// The label reads Hide or Show from the current visibility, but the command is the
			// same either way, so the action must toggle.
			JMenuItem hide = new JMenuItem();
			hide.setAction(new SurfaceRenderAction("Shapes Hide: " + name, render));
			hide.setText((shape.isVisible()) ? "Hide" : "Show");
			hide.setActionCommand("Shapes Hide: " + name);
			hide.setFont(MENU_FONT);

			JMenuItem measure = new JMenuItem(new SurfaceRenderAction("Measure: " + name, render));
			measure.setText("Measure");
			measure.setActionCommand("Measure: " + name);
			measure.setFont(MENU_FONT);

			// allHidden stays true only while every shape, marker and line seen so far is hidden;
			// two shapes with one visible make it false, so the final item reads Hide All.
			allHidden &= !shape.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction("Shapes Remove: " + name, render));
			remove.setText("Remove");
			remove.setActionCommand("Shapes Remove: " + name);
			remove.setFont(MENU_FONT);

			//create new measure menu
			JMenuItem measureShapeVolume = new JMenuItem(new SurfaceRenderAction("Volume", render));
			measureShapeVolume.setText("Volume");
			measureShapeVolume.setActionCommand("Measure Shape Volume: " + name);
			measureShapeVolume.setFont(MENU_FONT);
			JMenuItem measureShapeSurface = new JMenuItem(new SurfaceRenderAction("Surface Area", render));
			measureShapeSurface.setText("Surface Area");
			measureShapeSurface.setActionCommand("Measure Shape Surface Area: " + name);
			measureShapeSurface.setFont(MENU_FONT);
			JMenuItem measureShapeAll = new JMenuItem(new SurfaceRenderAction("All", render));
			measureShapeAll.setText("All");
			measureShapeAll.setActionCommand("Measure Shape All: " + name);
			measureShapeAll.setFont(MENU_FONT);
			JMenu measureShapeMenu = new JMenu("Measure");
			measureShapeMenu.setFont(MENU_FONT);
			measureShapeMenu.add(measureShapeAll);
			measureShapeMenu.add(measureShapeSurface);
			measureShapeMenu.add(measureShapeVolume);

			nameMenu.add(appearanceShapeMenu);
			nameMenu.add(measureShapeMenu);
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);

			//add the name menu to the shape menu
			shapesMenu.add(nameMenu);
		}

		//markers
		Collection<Marker> markers = render.getMarkers();
		// Markers are named by their toString text, which also serves as their key inside every
		// command string.
		Iterator<Marker> itMarkers = markers.iterator();
		while (itMarkers.hasNext()) {
			addedShapes = true;

			Marker marker = itMarkers.next();
			String coorStr = marker.toString();
			JMenu nameMenu = new JMenuSpecial(coorStr, this);
			// In sync mode, a marker with no sync object shows in italics.
			if (render.isSyncingShapes() && marker.getSyncObject() == null) {
				nameMenu.setFont(MENU_FONT_ITALIC);
			}
			else {
				nameMenu.setFont(MENU_FONT);
			}

			JMenuItem gotoItem = new JMenuItem(new SurfaceRenderAction("Goto: " + coorStr, render));
			gotoItem.setText("Go To");
			gotoItem.setActionCommand("Goto: " + coorStr);
			gotoItem.setFont(MENU_FONT);

			JMenu lineMenu = new JMenuSpecial("Line To", this);
			lineMenu.setFont(MENU_FONT);

			// Lists every other marker by string; two markers with equal strings would leave each
			// other out and share commands.
			Iterator<Marker> itMarkersLine = markers.iterator();
			while (itMarkersLine.hasNext()) {
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();

				if (!markerStr.equals(coorStr)) {
					JMenuItem lineItem = new JMenuItem(new SurfaceRenderAction(markerStr, render));
					// The command joins the two marker strings with a bar, as in "Line: A|B".
					lineItem.setActionCommand("Line: " + coorStr + "|" + markerStr);
					lineItem.setFont(MENU_FONT);
					lineMenu.add(lineItem);
				}
			}

			JMenu lineSurfaceMenu = new JMenuSpecial("Surface To", this);
			lineSurfaceMenu.setFont(MENU_FONT);

			itMarkersLine = markers.iterator();
			// Records whether any other marker came from the surface, so an empty Surface To
			// submenu is never shown.
			boolean surfacePointsAdded = false;

			while (itMarkersLine.hasNext()) {
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();

				if (markerLine.isFromSurface() && !markerStr.equals(coorStr)) {
					JMenuItem lineItem = new JMenuItem(new SurfaceRenderAction(markerStr, render));
					lineItem.setActionCommand("Line Surface: " + coorStr + "|" + markerStr);
					lineItem.setFont(MENU_FONT);
					surfacePointsAdded = true;
					lineSurfaceMenu.add(lineItem);
				}
			}

			// The action name and the command append the marker string straight after the fixed
			// text with no separator.
			JMenuItem lineSelect = new JMenuItem(new SurfaceRenderAction("Current Coordinate" + coorStr, render));
			lineSelect.setText("Current Coordinate");
			lineSelect.setActionCommand("Line To Current Coordinate" + coorStr);
			lineSelect.setFont(MENU_FONT);
			lineMenu.add(lineSelect);

			JMenuItem hide = new JMenuItem();
			hide.setAction(new SurfaceRenderAction("Markers Hide: " + coorStr, render));
			hide.setText((marker.isVisible()) ? "Hide" : "Show");
			hide.setActionCommand("Markers Hide: " + coorStr);
			hide.setFont(MENU_FONT);

			allHidden &= !marker.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction("Markers Remove: " + coorStr, render));
			remove.setText("Remove");
			remove.setActionCommand("Markers Remove: " + coorStr);
			remove.setFont(MENU_FONT);

			JCheckBoxMenuItem syncToViewer = new JCheckBoxMenuItem(new SurfaceRenderAction("Markers Sync: " + coorStr, render));
			syncToViewer.setText("Sync With Slice Viewer");
			syncToViewer.setActionCommand("Markers Sync: " + coorStr);
			syncToViewer.setFont(MENU_FONT);
			syncToViewer.setSelected(true);

			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);
			// Surface To is offered only for surface markers that have at least one other surface
			// marker to connect to.
			if (marker.isFromSurface() && surfacePointsAdded) {
				nameMenu.add(lineSurfaceMenu);
			}
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);

			//add the name menu to the shape menu
			shapesMenu.add(nameMenu);
		}

		//marker lines
		Collection<MarkerLine> markerLines = render.getMarkerLines();
		// Marker lines are also named by toString, which keys their commands.
		Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
		while (itMarkerLines.hasNext()) {
			addedShapes = true;

			MarkerLine ml = itMarkerLines.next();
			String coorStr = ml.toString();
			JMenu nameMenu = new JMenuSpecial(coorStr, this);
			// Same italic rule as markers: syncing is on but this line has no sync object.
			if (render.isSyncingShapes() && ml.getSyncObject() == null) {
				nameMenu.setFont(MENU_FONT_ITALIC);
			}
			else {
				nameMenu.setFont(MENU_FONT);
			}

			// Go To Next is sent with the line's string so the action can step along that line.
			JMenuItem gotoItem = new JMenuItem(new SurfaceRenderAction("Goto Next: " + coorStr, render));
			gotoItem.setText("Go To Next");
			gotoItem.setActionCommand("Goto Next: " + coorStr);
			gotoItem.setFont(MENU_FONT);

			//line to menu item
			JMenu lineMenu = new JMenuSpecial("Line To", this);
			lineMenu.setFont(MENU_FONT);

			//make new menu items
			Iterator<Marker> itMarkersLine = markers.iterator();
			while (itMarkersLine.hasNext()) {
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();

				if (!markerStr.equals(coorStr)) {
					JMenuItem lineItem = new JMenuItem(new SurfaceRenderAction(markerStr, render));
					lineItem.setActionCommand("Line To Line: " + coorStr + "|" + markerStr);
					lineItem.setFont(MENU_FONT);
					lineMenu.add(lineItem);
				}
			}
			JMenuItem lineSelect = new JMenuItem(new SurfaceRenderAction("Current Coordinate" + coorStr, render));
			lineSelect.setText("Current Coordinate");
			// The current-coordinate command for lines uses its own prefix, so the action can tell
			// it from the marker version.
			lineSelect.setActionCommand("Line Line To Current Coordinate" + coorStr);
			lineSelect.setFont(MENU_FONT);
			lineMenu.add(lineSelect);

			// Only lines get a direct Measure item; markers have none.
			JMenuItem measure = new JMenuItem(new SurfaceRenderAction("Line Measure: " + coorStr, render));
			measure.setText("Measure");
			measure.setActionCommand("Line Measure: " + coorStr);
			measure.setFont(MENU_FONT);

			JMenuItem hide = new JMenuItem();
			hide.setAction(new SurfaceRenderAction("Line Hide: " + coorStr, render));
			hide.setText((ml.isVisible()) ? "Hide" : "Show");
			hide.setActionCommand("Line Hide: " + coorStr);
			hide.setFont(MENU_FONT);

			// Lines take part in the same all-hidden test as shapes and markers.
			allHidden &= !ml.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction("Line Remove: " + coorStr, render));
			remove.setText("Remove");
			remove.setActionCommand("Line Remove: " + coorStr);
			remove.setFont(MENU_FONT);

			JCheckBoxMenuItem syncToViewer = new JCheckBoxMenuItem(new SurfaceRenderAction("Markers Sync: " + coorStr, render));
			syncToViewer.setText("Synced with Slice Viewer");
			syncToViewer.setActionCommand("Markers Sync: " + coorStr);
			syncToViewer.setFont(MENU_FONT);
			syncToViewer.setSelected(true);

			//add in sub-menus
			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(measure);
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);

			//add the name menu to the shape menu
			shapesMenu.add(nameMenu);
		}

		// True when any of the three groups had at least one entry; with none, the Hide All,
		// Remove All and Measure All block is left out.
		if (addedShapes) {
			JMenuItem hideAll = new JMenuItem();
			hideAll.setAction(new SurfaceRenderAction("Hide All", render));
			// The label flips to Show All only when every item is hidden; the command stays Hide
			// All.
			hideAll.setText((allHidden) ? "Show All" : "Hide All");
			hideAll.setActionCommand("Hide All");
			hideAll.setFont(MENU_FONT);

			// Remove All and Measure All take their text from the action name.
			JMenuItem removeAll = new JMenuItem();
			removeAll.setAction(new SurfaceRenderAction("Remove All", render));
			removeAll.setFont(MENU_FONT);

			JMenuItem measureAll = new JMenuItem();
			measureAll.setAction(new SurfaceRenderAction("Measure All", render));
			measureAll.setFont(MENU_FONT);

			shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			shapesMenu.add(hideAll);
			shapesMenu.add(removeAll);
			shapesMenu.add(measureAll);
			shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		}
	}

	/**
	 * Updates the position labels of the info panel.
	 *
	 * @param shiftX the translation in x
	 * @param shiftY the translation in y
	 * @param zoom the zoom value
	 * @param rotX the rotation in x
	 * @param rotY the rotation in y
	 * @param rotZ the rotation in z
	 */
	public void updateInfo(double shiftX, double shiftY, double zoom, double rotX, double rotY, double rotZ) {
		// Does nothing until updateInfoPanel has built the labels; the translation label shows x,
		// y and zoom together.
		if (panInfoLabel != null) {
			panInfoLabel.setText(formatter.format(shiftX) + " " + formatter.format(shiftY) + " " + formatter.format(zoom));
			rotationInfoLabel.setText(formatter.format(rotX) + " " + formatter.format(rotY) + " " + formatter.format(rotZ));

			// Preferred sizes are pinned to the maximum sizes fixed from the placeholder text, so
			// changing values do not resize the labels.
			panInfoLabel.setPreferredSize(panInfoLabel.getMaximumSize());
			zoomInfoLabel.setPreferredSize(zoomInfoLabel.getMaximumSize());
			rotationInfoLabel.setPreferredSize(rotationInfoLabel.getMaximumSize());
		}
	}

	/**
	 * Updates the info panel's background color.
	 */
	@Override
	public void updateInfoPanelBackground() {
		// Recolors every component in the panel to the render's current background color; a no-op
		// before the panel exists.
		if (infoPanel != null) {
			Utilities.colorBackgroundOfAllComponents(infoPanel, render.getBackgroundColor().get());
		}
	}

	/**
	 * Updates the information panel in the window.
	 *
	 * @param show whether to show or hide the panel
	 */
	@Override
	public void updateInfoPanel(boolean show) {
		JLabel panLabel, zoomLabel, rotateLabel;
		JPanel panPanel, zoomPanel, rotPanel;
		Color bgColor;

		// The panel is built only on the first call; later calls reuse it and only refresh its
		// colors.
		if (infoPanel == null) {
			bgColor = render.getBackgroundColor().get();

			infoPanel = new JPanel();
			infoPanel.setBackground(bgColor);
			// The panel's preferred width is the frame width at build time, 20 pixels high.
			infoPanel.setPreferredSize(new Dimension(this.getSize().width, 20));

			panLabel = new JLabel("Translation:");
			panLabel.setBackground(bgColor);
			panLabel.setForeground(Color.WHITE);
			panLabel.setFont(SurfaceRender.LABEL_FONT);

			// The placeholder text sets the label's width: minimum and maximum are fixed to its
			// preferred size, so longer values do not widen the label.
			panInfoLabel = new JLabel("-00.00 -00.00 -00.00");
			panInfoLabel.setBackground(bgColor);
			panInfoLabel.setForeground(INFO_COLOR);
			panInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			panInfoLabel.setMinimumSize(new Dimension(panInfoLabel.getPreferredSize()));
			panInfoLabel.setMaximumSize(new Dimension(panInfoLabel.getPreferredSize()));

			panPanel = new JPanel();
			panPanel.setLayout(new BoxLayout(panPanel, BoxLayout.X_AXIS));
			panPanel.add(panLabel);
			panPanel.add(Box.createHorizontalStrut(2));
			panPanel.add(panInfoLabel);
			panPanel.setMinimumSize(new Dimension(panPanel.getPreferredSize()));
			panPanel.setMaximumSize(new Dimension(panPanel.getPreferredSize()));
			panPanel.setBackground(bgColor);

			zoomLabel = new JLabel("Zoom:");
			zoomLabel.setBackground(bgColor);
			zoomLabel.setForeground(Color.WHITE);
			zoomLabel.setFont(SurfaceRender.LABEL_FONT);

			zoomInfoLabel = new JLabel("-00.00");
			zoomInfoLabel.setBackground(bgColor);
			zoomInfoLabel.setForeground(INFO_COLOR);
			zoomInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			zoomInfoLabel.setMinimumSize(new Dimension(zoomInfoLabel.getPreferredSize()));
			zoomInfoLabel.setMaximumSize(new Dimension(zoomInfoLabel.getPreferredSize()));

			zoomPanel = new JPanel();
			zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.X_AXIS));
			zoomPanel.add(zoomLabel);
			zoomPanel.add(Box.createHorizontalStrut(2));
			zoomPanel.add(zoomInfoLabel);
			zoomPanel.setMinimumSize(new Dimension(zoomPanel.getPreferredSize()));
			zoomPanel.setMaximumSize(new Dimension(zoomPanel.getPreferredSize()));
			zoomPanel.setBackground(bgColor);

			rotateLabel = new JLabel("Rotation:");
			rotateLabel.setBackground(bgColor);
			rotateLabel.setForeground(Color.WHITE);
			rotateLabel.setFont(SurfaceRender.LABEL_FONT);

			rotationInfoLabel = new JLabel("-00.00 -00.00 -00.00");
			rotationInfoLabel.setBackground(bgColor);
			rotationInfoLabel.setForeground(INFO_COLOR);
			rotationInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			rotationInfoLabel.setMinimumSize(new Dimension(rotationInfoLabel.getPreferredSize()));
			rotationInfoLabel.setMaximumSize(new Dimension(rotationInfoLabel.getPreferredSize()));

			rotPanel = new JPanel();
			rotPanel.setLayout(new BoxLayout(rotPanel, BoxLayout.X_AXIS));
			rotPanel.add(rotateLabel);
			rotPanel.add(Box.createHorizontalStrut(2));
			rotPanel.add(rotationInfoLabel);
			rotPanel.setMinimumSize(new Dimension(rotPanel.getPreferredSize()));
			rotPanel.setMaximumSize(new Dimension(rotPanel.getPreferredSize()));
			rotPanel.setBackground(bgColor);

			//the layout of the info panel
			infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
			// Glue before, between and after the translation and rotation groups spaces them
			// evenly across the panel.
			infoPanel.add(Box.createHorizontalGlue());
			infoPanel.add(panPanel);
			infoPanel.add(Box.createHorizontalGlue());
			infoPanel.add(rotPanel);
			infoPanel.add(Box.createHorizontalGlue());
		}
		else {
			updateInfoPanelBackground();
		}

		// Showing places the panel above the render; hiding removes it. The frame size is not
		// changed here, so the render's area changes instead.
		if (show) {
			getContentPane().add(infoPanel, BorderLayout.NORTH);
		}
		else {
			getContentPane().remove(infoPanel);
		}

		// Revalidates and repaints so the added or removed panel takes effect at once.
		validate();
		repaint();
	}

	/**
	 * Returns the JMenuItem that has the matching String.
	 *
	 * @param string the name of the item
	 * @return the item that matches the name
	 */
	public JMenuItem getMenuItem(String string) {
		// Exact, case-sensitive match of action names to fields; the string must not be null,
		// since equals is called on it.
		if (string.equals("Reload Surface...")) {
			return loadDataMango;
		}
		else if (string.equals("Abort Processing")) {
			return killItem;
		}
		else if (string.equals("Orientation")) {
			return orientationItem;
		}
		else if (string.equals("Crosshairs")) {
			return crosshairsItem;
		}
		else if (string.equals("All Slice Planes")) {
			return allSliceItem;
		}
		else if (string.equals("Main Slice Plane")) {
			return mainSliceItem;
		}
		else if (string.equals("Cut Planes")) {
			return cutSliceItem;
		}
		else if (string.equals("Shapes")) {
			return viewShapes;
		}
		else if (string.equals("Surface")) {
			return viewSurface;
		}
		else if (string.equals("Slices")) {
			return viewTextures;
		}
		else if (string.equals("Rebuild Surface...")) {
			return rebuildItem;
		}
		else if (string.equals("Lighting...")) {
			return lightingItem;
		}
		else if (string.equals("Color...")) {
			return colorItem;
		}
		else if (string.equals("Overlay...")) {
			return surfaceOverlayItem;
		}
		else if (string.equals("Background...")) {
			return surfaceBackgroundItem;
		}
		else if (string.equals("Axial Cut Plane")) {
			return axialSliceItem;
		}
		else if (string.equals("Coronal Cut Plane")) {
			return coronalSliceItem;
		}
		else if (string.equals("Sagittal Cut Plane")) {
			return sagittalSliceItem;
		}
		else if (string.equals("All Cut Planes")) {
			return allCutPlanesItem;
		}
		else if (string.equals("Go To Saved Position")) {
			return gotoAngleItem;
		}
		else if (string.equals("Save Position")) {
			return rememberAngleItem;
		}
		else if (string.equals("Reset Position")) {
			return surfaceResetItem;
		}
		else if (string.equals("Load Shape from File...")) {
			return fileShapeItem;
		}
		else if (string.equals("Add Overlay as Shape...")) {
			return overlayItem;
		}
		else if (string.equals("Add ROI as Shape...")) {
			return roiItem;
		}
		else if (string.equals("Add Logical as Shape...")) {
			return logicalItem;
		}
		else if (string.equals("Position")) {
			return viewInfo;
		}
		else if (string.equals("Sync Points and Lines")) {
			return addPointsAndLinesItem;
		}
		else {
			// Falls back to the plugin snapshot, matching on the item text, which for plugins is
			// the bare name and not the "Plugin| " command; null entries from separators are
			// skipped.
			if (currentPlugins != null && currentPlugins.length > 0) {
				for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
					if (currentPlugins[ctr] != null && string.equals(currentPlugins[ctr].getText())) {
						return currentPlugins[ctr];
					}
				}
			}
			// No match gives null; keyPressed checks for null before clicking.
			return null;
		}
	}

	/*****************************
	 * Special JMenus and JMenus *
	 *****************************/

	/**
	 * A menu with a heavyweight popup that gives focus back to the surface render when it closes.
	 */
	class JMenuSpecial extends JMenu {
		private static final long serialVersionUID = 1L;

		public JMenuSpecial(String string, JFrame aFrame) {
			super(string);
			// Lightweight popups are disabled, so each popup opens in its own native window
			// instead of being painted inside the frame.
			getPopupMenu().setLightWeightPopupEnabled(false);

			//give key events to the surface render
			addMenuListener(new MenuListener() {
				// Cancelling or closing the menu returns focus to the render; the null check
				// covers menus still open after clear().
				public void menuCanceled(MenuEvent me) {
					if (render != null) {
						render.requestFocus();
					}
				}
				public void menuDeselected(MenuEvent me) {
					if (render != null) {
						render.requestFocus();
					}
				}
				public void menuSelected(MenuEvent me) {
					// Opening any JMenuSpecial menu re-syncs every check box and the Export
					// submenu through updateMenu.
					updateMenu();
				}
			});
		}

	}

	/***************************
	 * ToolBoxAssociated stuff *
	 ***************************/

	@Override
	public void updateFocusState() {}

	/***************************
	 * MangoViewerFrame Stuff  *
	 ***************************/

	@Override
	public void updateWindowTitle(String str) {
		// A null name gives the bare prefix as title; otherwise the title is the prefix, a colon
		// and the name.
		if (str == null) {
			this.setTitle(TITLE_PREFIX);
		}
		else {
			this.setTitle(TITLE_PREFIX + ": " + str);
		}
	}

	/**
	 * The window is this frame itself.
	 */
	public JFrame getWindow() {
		return this;
	}

	/**
	 * The description is the current title, so it follows updateWindowTitle.
	 */
	public String getDescription() {
		return getTitle();
	}

	/**
	 * Null after clear().
	 */
	public SurfaceRender getRender() {
		return render;
	}

	/**
	 * The same render object, returned as the viewer type; also null after clear().
	 */
	public MangoViewer getMangoViewer() {
		return render;
	}
}
