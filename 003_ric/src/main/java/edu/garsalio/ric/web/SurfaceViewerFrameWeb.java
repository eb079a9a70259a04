/*
 * Builds and runs a Swing window that hosts a 3D surface render component, with File, View,
 * Surface, Shapes and Window menus whose items are built around SurfaceRenderAction objects on
 * that render. The constructor puts the render into the content pane and builds the menus. It then
 * packs once to measure the frame's extra size, sizes the frame from one width, and shows the
 * window. Menus are refreshed from render state whenever one opens: updateMenu sets check marks
 * and enabled states, and updateShapesMenu rebuilds the Shapes menu from the render's shape map,
 * markers and marker lines. Key presses on the frame drive slice stepping, zoom shortcuts and
 * Shift-based cursor changes on the render, and clear() tears the frame down and drops its
 * references.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.Constants;
import edu.garsalio.ric.mango.DisplayInfo;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.MangoViewerFrame;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ToolBoxAssociated;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.Marker;
import edu.garsalio.ric.visualization.MarkerLine;
import edu.garsalio.ric.visualization.SurfaceInfo;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceRenderAction;
import edu.garsalio.ric.visualization.SurfaceShape;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;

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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The frame is its own key listener and also the MangoViewerFrame view of the render, so getRender
 * and getMangoViewer both return the same render object.
 */
public class SurfaceViewerFrameWeb extends SurfaceViewerFrame implements
		ToolBoxAssociated, KeyListener, MangoViewerFrame {

	/**
	 * The render shown in the content pane; every menu action and key command targets it, and
	 * clear() sets it to null.
	 */
	private SurfaceRender render;
	/**
	 * Info window stored by setInfo; when present, closing this frame hides and disposes it.
	 */
	private SurfaceInfo surfaceInfo;
	private JMenuBar menuBar;
	private JMenu fileMenu;
	private JMenu viewMenu;
	private JMenu surfaceMenu;
	private JMenu shapesMenu;
	private JMenu windowMenu;
	/**
	 * Shape map taken from the render at construction, keyed by name with SurfaceShape values that
	 * updateShapesMenu casts to; clear() empties the map object held here.
	 */
	private TreeMap<?, ?> addedShapes;
	/**
	 * Built lazily by updateInfoPanel on its first call; the three info labels below stay null
	 * until then, which updateInfo checks before touching them.
	 */
	private JPanel infoPanel;
	private JLabel panInfoLabel;
	private JLabel zoomInfoLabel;
	private JLabel rotationInfoLabel;
	private JMenuItem getInfo;
	private JMenuItem killItem;
	private JMenuItem mainSliceItem;
	private JMenuItem allSliceItem;
	private JMenuItem cutSliceItem;
	private JMenuItem viewShapes;
	private JMenuItem viewSurface;
	private JMenuItem orientationItem;
	private JMenuItem crosshairsItem;
	private JMenuItem viewTextures;
	private JMenuItem viewInfo;
	private JMenuItem rebuildItem;
	private JMenuItem axialSliceItem;
	private JMenuItem coronalSliceItem;
	private JMenuItem sagittalSliceItem;
	private JMenuItem allCutPlanesItem;
	private JMenuItem rememberAngleItem;
	private JMenuItem gotoAngleItem;
	private JMenuItem lightingItem;
	private JMenuItem colorItem;
	private JMenuItem surfaceOverlayItem;
	private JMenuItem surfaceBackgroundItem;
	private JMenuItem surfaceResetItem;
	private JMenuItem surfaceMeasureMenu;
	private JMenuItem surfaceMeasureVolume;
	private JMenuItem surfaceMeasureSurface;
	private JMenuItem surfaceMeasureVolumeCut;
	private JMenuItem surfaceMeasureSurfaceCut;
	private JMenuItem appearanceMenu;
	private JMenuItem sliceSurfaceItem;
	private JMenuItem surfaceMeasureSurfaceAll;
	private JMenuItem overlayItem;
	private JMenuItem roiItem;
	private JMenuItem addPointsAndLinesItem;
	private JMenuItem windowMax;
	private JMenuItem windowMin;
	private JMenuItem windowIncrement;
	private JMenuItem windowDecrement;
	/**
	 * True between a Shift press and release seen by this frame's key listener; read through
	 * isShiftDown.
	 */
	private boolean shiftDown;

	/**
	 * Full frame height recorded right after the packing call to doNewSize, used as the height
	 * offset for later resizing and for the maximum width in checkSize.
	 */
	private int heightDecorationSize;
	/**
	 * Sum of the left and right frame insets after packing, added to the requested width whenever
	 * the frame is resized.
	 */
	private int widthDecorationSize;

	public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 12);
	public static final Font MENU_FONT_ITALIC = new Font("SansSerif",
			Font.ITALIC, 12);
	public static final int INNER_PAD = 4;
	/**
	 * Fraction of the current frame width added or removed per zoom step, so 500 pixels becomes a
	 * request of 550 or 450 before clamping.
	 */
	public static final double INCREMENT_FACTOR = 0.10;
	/**
	 * Lower bound applied by checkSize when the requested width is below it.
	 */
	public static final int MINIMUM_WIDTH = 150;
	/**
	 * Foreground colour of the numeric value labels in the info panel.
	 */
	public static final Color INFO_COLOR = new Color(0xFCFDAE);
	public static final String TITLE_PREFIX = "Surface";
	/**
	 * Shared formatter for every number shown by updateInfo.
	 */
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(
			2, true);
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new surface viewer frame.
	 */
	public SurfaceViewerFrameWeb(SurfaceRender aRender, Point loc,
			Dimension dim, String name) {
		// render must be set before makeMenu, because each menu action is built on it and the menu
		// contents depend on usesDummyViewer.
		render = aRender;
		addedShapes = render.getAddedShapesMap();

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory
				.createEmptyBorder(INNER_PAD, INNER_PAD, INNER_PAD, INNER_PAD));
		contentPanel.setBackground(Constants.BACKGROUND_COLOR);
		contentPanel.add(aRender, BorderLayout.CENTER);
		setContentPane(contentPanel);
		// makeMenu creates the items that updateMenu then sets from render state; calling
		// updateMenu first would dereference null items.
		makeMenu();
		updateMenu();
		// Keeps the menu bar's preferred width but fixes its height at 22 pixels.
		menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width,
				22));
		setJMenuBar(menuBar);
		// The frame receives key events directly; the menu bar registers the same listener at the
		// end of makeMenu.
		addKeyListener(this);
		// Size changes go only through the sizing methods below, which set both frame dimensions
		// from a single width.
		setResizable(false);
		updateWindowTitle(name);
		setIconImage(Constants.APP_ICON.getImage());

		// With a dummy viewer the frame is disposed on close; otherwise it is only hidden, so the
		// same frame object can be shown again.
		if (aRender.usesDummyViewer()) {
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		} else {
			setDefaultCloseOperation(HIDE_ON_CLOSE);
		}

		// Runs on a close request: it drops the info window if one is set, and only for a dummy
		// viewer also closes the render, matching the dispose-on-close case above.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if (surfaceInfo != null) {
					surfaceInfo.setVisible(false);
					surfaceInfo.dispose();
				}

				if (render.usesDummyViewer()) {
					render.close();
				}
			}
		});

		setBackground(Constants.BACKGROUND_COLOR);
		setLocation(loc);
		// Packing first records the two decoration sizes that changeSize needs; changeSize then
		// clamps the requested width to the current display and applies it.
		doNewSize(dim.width, true);
		changeSize(dim.width);
		setVisible(true);
		// Runs after setVisible, so the possible message dialog opens over a frame that is already
		// shown.
		checkVersionCompatibility();

	}

	public boolean isShiftDown() {
		return shiftDown;
	}

	/**
	 * Maps keys to render and viewer commands; keys without a case pass through the switch with no
	 * effect.
	 */
	public void keyPressed(KeyEvent ke) {

		int keyCode = ke.getKeyCode();

		switch (keyCode) {

		// Backspace and Delete both ask the render to delete.
		case KeyEvent.VK_BACK_SPACE:

			render.doDelete();
			break;

		case KeyEvent.VK_DELETE:

			render.doDelete();
			break;

		// Arrow keys step the viewer's slice along axis index 2 (left, right) and 1 (up, down);
		// Page Up and quote step axis 0 down, Page Down and slash step it up.
		case KeyEvent.VK_LEFT:
			render.getViewer().decrementSlice(2);
			break;
		case KeyEvent.VK_UP:
			render.getViewer().decrementSlice(1);
			break;
		case KeyEvent.VK_SLASH:
			render.getViewer().incrementSlice(0);
			break;
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_QUOTE:
			render.getViewer().decrementSlice(0);
			break;
		case KeyEvent.VK_RIGHT:
			render.getViewer().incrementSlice(2);
			break;
		case KeyEvent.VK_DOWN:
			render.getViewer().incrementSlice(1);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			render.getViewer().incrementSlice(0);
			break;
		case KeyEvent.VK_SPACE:
			render.getViewer().toggleSliceViews(false);
			break;
		// O and C both follow the viewer move with updateSurface, so the render is refreshed in
		// the same key press.
		case KeyEvent.VK_O:
			render.getViewer().moveToOrigin();
			render.getViewer().updateSurface();
			break;
		case KeyEvent.VK_C:
			render.getViewer().moveToCenter();
			render.getViewer().updateSurface();
			break;
		case KeyEvent.VK_EQUALS:
			// Because && binds tighter than ||, this reads as Meta on a Mac, or Control on Windows
			// or Unix; the zoom, minimize and info cases share this test, and Save As also
			// requires Shift.
			if (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new SurfaceRenderAction("Zoom In", render)
						.actionPerformed("Zoom In");
			}
			break;
		case KeyEvent.VK_MINUS:
			if (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new SurfaceRenderAction("Zoom Out", render)
						.actionPerformed("Zoom Out");
			}
			break;
		case KeyEvent.VK_M:
			if (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new SurfaceRenderAction("Minimize", render)
						.actionPerformed("Minimize");
			}
			break;
		case KeyEvent.VK_I:
			if (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new SurfaceRenderAction("Get Info", render)
						.actionPerformed("Get Info");
			}
			break;
		case KeyEvent.VK_S:
			if (ke.isShiftDown()
					&& (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown()
							&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				new SurfaceRenderAction("Save As...", render)
						.actionPerformed("Save As...");
			}
			break;
		// Escape calls the viewer's selectCoordinate with no argument.
		case KeyEvent.VK_ESCAPE:
			render.getViewer().selectCoordinate();
			break;
		// A Shift press records the state and switches the render cursor; keyReleased later
		// restores an empty or hand cursor.
		case KeyEvent.VK_SHIFT:
			shiftDown = true;

			render.setCursor(ScreenSlice.CUSTOM_CURSOR_WHITE);

			break;

		}

	}

	public void keyReleased(KeyEvent ke) {

		int keyCode = ke.getKeyCode();

		switch (keyCode) {

		// On Shift release the cut-plane points are hidden and the cursor is chosen by state:
		// empty while a marker is grabbed, otherwise a closed hand if the render reports it is
		// pressed and an open hand if not.
		case KeyEvent.VK_SHIFT:
			shiftDown = false;
			render.setAllCutPlanePointsVisible(false);

			if (render.hasGrabbedMarker()) {

				render.setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);

			} else {

				if (render.isPressed()) {
					render.setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_CLOSED);
				} else {
					render.setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN);
				}

			}

			break;
		}

	}

	/**
	 * Required by KeyListener; typed characters are not used.
	 */
	public void keyTyped(KeyEvent ke) {

	}

	/**
	 * Hides and disposes the frame, empties the shape map and nulls the component references;
	 * methods such as updateMenu then dereference render and menu items without checks, so the
	 * frame should not be used after this call.
	 */
	public void clear() {
		setVisible(false);
		getContentPane().removeAll();
		dispose();
		render = null;
		surfaceInfo = null;

		menuBar = null;
		windowMenu = null;
		shapesMenu = null;
		surfaceMenu = null;
		viewMenu = null;
		fileMenu = null;

		// The null check lets a second call skip the map; clearing affects the map object that was
		// obtained from the render.
		if (addedShapes != null) {
			addedShapes.clear();
			addedShapes = null;
		}

		infoPanel = null;
		rotationInfoLabel = null;
		zoomInfoLabel = null;
		panInfoLabel = null;
		allCutPlanesItem = null;
		windowDecrement = null;
		windowIncrement = null;
		windowMin = null;
		windowMax = null;
		addPointsAndLinesItem = null;
		roiItem = null;
		overlayItem = null;
		surfaceMeasureSurfaceAll = null;
		sliceSurfaceItem = null;
		appearanceMenu = null;
		surfaceMeasureSurfaceCut = null;
		surfaceMeasureVolumeCut = null;
		surfaceMeasureSurface = null;
		surfaceMeasureVolume = null;
		surfaceMeasureMenu = null;
		surfaceResetItem = null;
		surfaceBackgroundItem = null;
		surfaceOverlayItem = null;
		colorItem = null;
		lightingItem = null;
		gotoAngleItem = null;
		rememberAngleItem = null;
		sagittalSliceItem = null;
		coronalSliceItem = null;
		axialSliceItem = null;
		rebuildItem = null;
		viewInfo = null;
		viewTextures = null;
		crosshairsItem = null;
		orientationItem = null;
		viewSurface = null;
		viewShapes = null;
		cutSliceItem = null;
		allSliceItem = null;
		mainSliceItem = null;
		killItem = null;
		getInfo = null;
	}

	/**
	 * Stores the info window that the close handler disposes; null means none.
	 */
	public void setInfo(SurfaceInfo info) {
		surfaceInfo = info;
	}

	public SurfaceInfo getInfo() {
		return surfaceInfo;
	}

	/**
	 * Builds every fixed menu item and the menu bar. Items tied to the slice viewer (crosshairs,
	 * slice and cut planes, slice textures, rebuild, cut-away measures) are created in all cases
	 * but added only when the render does not use a dummy viewer, so updateMenu can still set
	 * them.
	 */
	private void makeMenu() {
		getInfo = new JMenuItem(
				new SurfaceRenderAction("Get Info", render));
		// The platform menu shortcut mask gives Command on a Mac and Control elsewhere, in line
		// with the modifier test in keyPressed.
		getInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
		getInfo.setFont(MENU_FONT);

		killItem = new JMenuItem(new SurfaceRenderAction(
				"Abort Processing", render));
		killItem.setFont(MENU_FONT);

		fileMenu = new JMenuSpecial("File", this);
		fileMenu.setFont(MENU_FONT);

		// JToolBar separators 8 pixels high act as vertical spacers between groups in each menu.
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		fileMenu.add(getInfo);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		fileMenu.add(killItem);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		// Check-box items are created unchecked; updateMenu sets them from render state each time
		// a JMenuSpecial opens.
		mainSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Main Slice Plane", render));
		mainSliceItem.setFont(MENU_FONT);

		allSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"All Slice Planes", render));
		allSliceItem.setFont(MENU_FONT);

		cutSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Cut Planes", render));
		cutSliceItem.setFont(MENU_FONT);

		viewSurface = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Surface", render));
		viewSurface.setFont(MENU_FONT);
		// Surface, slice and shape items start checked, and the constructor's updateMenu call then
		// replaces these values with render state.
		viewSurface.setSelected(true);

		viewTextures = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Slices", render));
		viewTextures.setFont(MENU_FONT);
		viewTextures.setSelected(true);

		orientationItem = new JCheckBoxMenuItem(
				new SurfaceRenderAction("Orientation", render));
		orientationItem.setFont(MENU_FONT);

		crosshairsItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Crosshairs", render));
		crosshairsItem.setFont(MENU_FONT);

		viewInfo = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Position", render));
		viewInfo.setFont(MENU_FONT);

		viewShapes = new JCheckBoxMenuItem(
				new SurfaceRenderAction("Shapes", render));
		viewShapes.setFont(MENU_FONT);
		viewShapes.setSelected(true);

		viewMenu = new JMenuSpecial("View", this);
		viewMenu.setFont(MENU_FONT);

		viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
		viewMenu.add(orientationItem);
		viewMenu.add(viewInfo);
		viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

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

		rebuildItem = new JMenuItem(new SurfaceRenderAction(
				"Rebuild Surface...", render));
		rebuildItem.setFont(MENU_FONT);

		allCutPlanesItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"All Cut Planes", render));
		allCutPlanesItem.setFont(MENU_FONT);

		axialSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Axial Cut Plane", render));
		axialSliceItem.setFont(MENU_FONT);

		coronalSliceItem = new JCheckBoxMenuItem(new SurfaceRenderAction(
				"Coronal Cut Plane", render));
		coronalSliceItem.setFont(MENU_FONT);

		sagittalSliceItem = new JCheckBoxMenuItem(
				new SurfaceRenderAction("Sagittal Cut Plane", render));
		sagittalSliceItem.setFont(MENU_FONT);

		rememberAngleItem = new JMenuItem(new SurfaceRenderAction(
				"Save Position", render));
		rememberAngleItem.setFont(MENU_FONT);

		gotoAngleItem = new JMenuItem(new SurfaceRenderAction(
				"Go To Saved Position", render));
		gotoAngleItem.setFont(MENU_FONT);

		lightingItem = new JMenuItem(new SurfaceRenderAction(
				"Lighting...", render));
		lightingItem.setFont(MENU_FONT);

		colorItem = new JMenuItem(new SurfaceRenderAction("Color...", render));
		colorItem.setFont(MENU_FONT);

		surfaceBackgroundItem = new JMenuItem(new SurfaceRenderAction(
				"Background...", render));
		surfaceBackgroundItem.setFont(MENU_FONT);

		surfaceOverlayItem = new JMenuItem(new SurfaceRenderAction(
				"Overlay...", render));
		surfaceOverlayItem.setFont(MENU_FONT);

		appearanceMenu = new JMenu("Appearance");
		appearanceMenu.setFont(MENU_FONT);
		appearanceMenu.add(surfaceOverlayItem);
		appearanceMenu.add(colorItem);
		appearanceMenu.add(lightingItem);
		appearanceMenu.add(surfaceBackgroundItem);

		surfaceMeasureVolume = new JMenuItem(new SurfaceRenderAction(
				"Volume", render));
		// The visible text stays Volume, but the action command is replaced with a longer string,
		// so this item's command differs from the per-shape Volume items built in
		// updateShapesMenu.
		surfaceMeasureVolume.setText("Volume");
		surfaceMeasureVolume.setActionCommand("Measure Surface Volume");
		surfaceMeasureVolume.setFont(MENU_FONT);

		surfaceMeasureSurface = new JMenuItem(new SurfaceRenderAction(
				"Surface Area", render));
		surfaceMeasureSurface.setText("Surface Area");
		surfaceMeasureSurface.setActionCommand("Measure Surface Area");
		surfaceMeasureSurface.setFont(MENU_FONT);

		surfaceMeasureVolumeCut = new JMenuItem(
				new SurfaceRenderAction("Volume (Cut-away)", render));
		surfaceMeasureVolumeCut.setText("Volume (Cut-away)");
		surfaceMeasureVolumeCut
				.setActionCommand("Measure Surface Volume (Cut-away)");
		surfaceMeasureVolumeCut.setFont(MENU_FONT);

		surfaceMeasureSurfaceCut = new JMenuItem(new SurfaceRenderAction(
				"Surface Area (Cut-away)", render));
		surfaceMeasureSurfaceCut.setText("Surface Area (Cut-away)");
		surfaceMeasureSurfaceCut
				.setActionCommand("Measure Surface Area (Cut-away)");
		surfaceMeasureSurfaceCut.setFont(MENU_FONT);

		surfaceMeasureSurfaceAll = new JMenuItem(new SurfaceRenderAction(
				"All", render));
		surfaceMeasureSurfaceAll.setText("All");
		surfaceMeasureSurfaceAll.setActionCommand("Measure Surface All");
		surfaceMeasureSurfaceAll.setFont(MENU_FONT);

		surfaceMeasureMenu = new JMenu("Measure");
		surfaceMeasureMenu.setFont(MENU_FONT);

		// Cut-away measures are listed only with a real viewer, each placed after the
		// whole-surface measure it pairs with.
		surfaceMeasureMenu.add(surfaceMeasureSurfaceAll);
		surfaceMeasureMenu.add(surfaceMeasureSurface);
		if (!render.usesDummyViewer()) {
			surfaceMeasureMenu.add(surfaceMeasureSurfaceCut);
		}
		surfaceMeasureMenu.add(surfaceMeasureVolume);
		if (!render.usesDummyViewer()) {
			surfaceMeasureMenu.add(surfaceMeasureVolumeCut);
		}

		sliceSurfaceItem = new JMenuItem(new SurfaceRenderAction(
				"Add Shape By Cut Plane", render));
		sliceSurfaceItem.setFont(MENU_FONT);

		surfaceResetItem = new JMenuItem(new SurfaceRenderAction(
				"Reset Position", render));
		surfaceResetItem.setFont(MENU_FONT);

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

		overlayItem = new JMenuItem(new SurfaceRenderAction(
				"Add Overlay as Shape...", render));
		overlayItem.setFont(MENU_FONT);

		roiItem = new JMenuItem(new SurfaceRenderAction(
				"Add ROI as Shape...", render));
		roiItem.setFont(MENU_FONT);

		addPointsAndLinesItem = new JCheckBoxMenuItem(
				new SurfaceRenderAction("Sync Points and Lines",
						render));
		addPointsAndLinesItem.setFont(MENU_FONT);

		shapesMenu = new JMenuSpecial("Shapes", this);
		shapesMenu.setFont(MENU_FONT);
		// The Shapes menu is rebuilt each time it opens, in addition to the updateMenu call that
		// JMenuSpecial makes, so it always lists the current shapes, markers and lines.
		shapesMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent me) {
			}

			public void menuDeselected(MenuEvent me) {
			}

			public void menuSelected(MenuEvent me) {
				updateShapesMenu();
			}
		});
		// First build gives the menu content before it is ever opened; the overlay, ROI and sync
		// items used inside it are created above, so this call must stay after them.
		updateShapesMenu();

		windowMax = new JMenuItem(new SurfaceRenderAction(
				"Maximize", render));
		windowMax.setFont(MENU_FONT);

		windowMin = new JMenuItem(new SurfaceRenderAction(
				"Minimize", render));
		windowMin.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMin.setFont(MENU_FONT);

		windowIncrement = new JMenuItem(new SurfaceRenderAction(
				"Zoom In", render));
		// Zoom In is bound to the plus key with the menu shortcut mask, while keyPressed handles
		// the equals key for the same action.
		windowIncrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowIncrement.setFont(MENU_FONT);

		windowDecrement = new JMenuItem(new SurfaceRenderAction(
				"Zoom Out", render));
		windowDecrement.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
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

		menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(viewMenu);
		menuBar.add(surfaceMenu);
		menuBar.add(shapesMenu);
		menuBar.add(windowMenu);

		// The menu bar gets the same key listener, so the keys handled in keyPressed also work
		// while it has focus.
		menuBar.addKeyListener(this);

	}

	/**
	 * Update menu items
	 */
	public void updateMenu() {

		// All Cut Planes is checked only when all three axis cut planes are in use; with one off
		// it stays unchecked while the axis items show the other two.
		allCutPlanesItem.setSelected(render.isUsingAxialCutPlane()
				&& render.isUsingCoronalCutPlane()
				&& render.isUsingSagittalCutPlane());
		allSliceItem.setSelected(render.isShowingAllPlanes());
		mainSliceItem.setSelected(render.isShowingMainPlane());
		cutSliceItem.setSelected(render.isShowingCutPlanes());
		axialSliceItem.setSelected(render.isUsingAxialCutPlane());
		coronalSliceItem.setSelected(render.isUsingCoronalCutPlane());
		sagittalSliceItem.setSelected(render.isUsingSagittalCutPlane());
		viewSurface.setSelected(render.isShowingSurface());
		viewShapes.setSelected(render.isShowingShapes());
		viewTextures.setSelected(render.isShowingTextures());
		crosshairsItem.setSelected(render.isShowingCrosshairs());
		orientationItem.setSelected(render.isOrientationVisible());
		// Overlay and ROI shape items are enabled only when the viewer has the matching manager
		// and it holds at least one overlay or an ROI; the null test comes first so the second
		// call is never made on a missing manager.
		overlayItem.setEnabled(render.getViewer().getOverlayManager() != null
				&& render.getViewer().getOverlayManager().getNumInStack() > 0);
		roiItem.setEnabled(render.getViewer().getROIManager() != null
				&& render.getViewer().getROIManager().hasROI());

	}

	/**
	 * Change the size of the window.
	 * 
	 * @param currentWidth
	 *            the new value -- also used for determining default height
	 */
	public void changeSize(int currentWidth) {
		// Example: a request of 2000 on a display whose limit is 883 sets the width to 883, and a
		// request of 100 becomes MINIMUM_WIDTH.
		doNewSize(checkSize(currentWidth), false);
	}

	/**
	 * Packs and calculates the size of the window.
	 * 
	 * @param doPack
	 *            whether the window should be packed (if true, there is no
	 *            percentage change applied)
	 */
	private void doNewSize(int currentWidth, boolean doPack) {

		// Pack path: Swing sizes the frame from preferred sizes, and the recorded sizes become the
		// offsets that the other path adds.
		if (doPack) {

			pack();

			heightDecorationSize = getSize().height;
			widthDecorationSize = getInsets().left + getInsets().right;

		} else {

			// Both dimensions come from one width: with widthDecorationSize 8,
			// heightDecorationSize 60 and INNER_PAD 4, a width of 400 gives a frame 408 wide and
			// 400 + 60 - 8 = 452 high.
			setSize(new Dimension(currentWidth + widthDecorationSize,
					currentWidth + heightDecorationSize - 2 * INNER_PAD));

		}

	}

	/**
	 * Clamps a requested width to the display that currently holds this frame.
	 */
	private int checkSize(int currentWidth) {

		int displayIndex = DisplayInfo.findCurrentDisplayIndex(this);
		Dimension displaySize = DisplayInfo.findSizeOfDisplay(displayIndex);
		Insets displayInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);
		// Usable height excludes the top and bottom insets reported for that display.
		int displayHeight = (displaySize.height - (displayInsets.top + displayInsets.bottom));
		// Largest width whose frame still fits: doNewSize makes the height width +
		// heightDecorationSize - 2 * INNER_PAD, so setting that equal to displayHeight gives this
		// bound; e.g. displayHeight 935 and heightDecorationSize 60 give 935 - 60 + 8 = 883.
		int maxWidth = Math.round(displayHeight - heightDecorationSize
				+ 2 * INNER_PAD);

		// The upper bound is tested first, so on a display small enough that maxWidth is under
		// MINIMUM_WIDTH the result is maxWidth.
		if (currentWidth > maxWidth)
			currentWidth = maxWidth;
		else if (currentWidth < MINIMUM_WIDTH) 
			currentWidth = MINIMUM_WIDTH;

		return currentWidth;
	}

	/**
	 * Zoom in.
	 */
	public void incrementSize() {
		// Grows from the current frame width, which already includes widthDecorationSize: a
		// 500-pixel frame requests round(550.0) = 550, which checkSize clamps and doNewSize then
		// widens again by the insets.
		doNewSize(
				checkSize((int) Math.round(getSize().width
						+ INCREMENT_FACTOR * getSize().width)), false);
	}

	/**
	 * Zoom out.
	 */
	public void decrementSize() {
		// A 500-pixel frame requests round(450.0) = 450, raised to MINIMUM_WIDTH if the result
		// falls below it.
		doNewSize(checkSize((int) Math.round(getSize().width
				- INCREMENT_FACTOR * getSize().width)), false);
	}

	/**
	 * Maximize the window.
	 */
	public void maximize() {
		// checkSize turns Integer.MAX_VALUE into maxWidth, the largest width that fits; the frame
		// then moves up to the display's top inset, keeping its x position, so the taller frame
		// starts at the top of the usable area.
		doNewSize(checkSize(Integer.MAX_VALUE), false);
		setLocation(new Point(getLocation().x, DisplayInfo
				.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(this)).top));
	}

	/**
	 * Clears and rebuilds the whole Shapes menu: the overlay and ROI entries, one submenu per
	 * named shape, per marker and per marker line, then Hide All, Remove All and Measure All when
	 * any of those exist.
	 */
	public void updateShapesMenu() {

		shapesMenu.removeAll();
		// The sync check box reflects the render's current syncing state on each rebuild.
		addPointsAndLinesItem.setSelected(render.isSyncingShapes());

		shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		if (!render.usesDummyViewer()) {

			shapesMenu.add(overlayItem);
			shapesMenu.add(roiItem);

		}

		shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		Set<?> keySet = addedShapes.keySet();
		Iterator<?> it = keySet.iterator();
		// This local boolean shadows the addedShapes field, which is reached as this.addedShapes
		// below; it turns true once any shape, marker or line is listed and gates the footer
		// items.
		boolean addedShapes = false;
		// Starts true and is ANDed with each entry's hidden state, so one visible entry flips it;
		// e.g. two hidden markers and one visible line give false and the footer reads Hide All.
		boolean allHidden = true;

		while (it.hasNext()) {

			addedShapes = true;
			// Keys are cast to String and values to SurfaceShape, so the render's map must hold
			// those types or the casts throw ClassCastException.
			String name = (String) (it.next());
			SurfaceShape shape = (SurfaceShape) (this.addedShapes
					.get(name));
			JMenu nameMenu = new JMenuSpecial(name, this);
			nameMenu.setFont(MENU_FONT);
			JMenuItem lighting = new JMenuItem(new SurfaceRenderAction(
					"Shapes Lighting: " + name, render));
			lighting.setText("Lighting...");
			// Each per-shape command is a fixed prefix followed by the shape name, such as 'Shapes
			// Color: ' + name, so one string names both the operation and the shape while the
			// visible text stays short.
			lighting.setActionCommand("Shapes Lighting: " + name);
			lighting.setFont(MENU_FONT);

			JMenuItem color = new JMenuItem(new SurfaceRenderAction(
					"Shapes Color: " + name, render));
			color.setText("Color...");
			color.setActionCommand("Shapes Color: " + name);
			color.setFont(MENU_FONT);

			JMenuItem overlay = new JMenuItem(new SurfaceRenderAction(
					"Shapes Overlay: " + name, render));
			overlay.setText("Overlay...");
			overlay.setActionCommand("Shapes Overlay: " + name);
			overlay.setFont(MENU_FONT);

			JMenu appearanceShapeMenu = new JMenu("Appearance");
			appearanceShapeMenu.setFont(MENU_FONT);
			appearanceShapeMenu.add(overlay);
			appearanceShapeMenu.add(color);
			appearanceShapeMenu.add(lighting);

			JMenuItem hide = new JMenuItem();
			hide.setAction(new SurfaceRenderAction("Shapes Hide: "
					+ name, render));
			// The label shows what the item will do: Hide for a visible shape, Show for a hidden
			// one.
			hide.setText(shape.isVisible() ? "Hide" : "Show");
			hide.setActionCommand("Shapes Hide: " + name);
			hide.setFont(MENU_FONT);

			JMenuItem measure = new JMenuItem(new SurfaceRenderAction(
					"Measure: " + name, render));
			measure.setText("Measure");
			measure.setActionCommand("Measure: " + name);
			measure.setFont(MENU_FONT);

			allHidden &= !shape.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction(
					"Shapes Remove: " + name, render));
			remove.setText("Remove");
			remove.setActionCommand("Shapes Remove: " + name);
			remove.setFont(MENU_FONT);

			JMenuItem measureShapeVolume = new JMenuItem(
					new SurfaceRenderAction("Volume",
							render));
			measureShapeVolume.setText("Volume");
			measureShapeVolume.setActionCommand("Measure Shape Volume: "
					+ name);
			measureShapeVolume.setFont(MENU_FONT);

			JMenuItem measureShapeSurface = new JMenuItem(
					new SurfaceRenderAction("Surface Area",
							render));
			measureShapeSurface.setText("Surface Area");
			measureShapeSurface
					.setActionCommand("Measure Shape Surface Area: " + name);
			measureShapeSurface.setFont(MENU_FONT);

			JMenuItem measureShapeAll = new JMenuItem(
					new SurfaceRenderAction("All",
							render));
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
			shapesMenu.add(nameMenu);

		}

		Collection<Marker> markers = render.getMarkers();
		Iterator<Marker> itMarkers = markers.iterator();

		while (itMarkers.hasNext()) {

			addedShapes = true;
			Marker marker = itMarkers.next();
			// A marker is identified by its toString text, which becomes the submenu title and the
			// suffix of each of its commands.
			String coorStr = marker.toString();
			JMenu nameMenu = new JMenuSpecial(coorStr, this);

			// Italic marks a marker that has no sync object while syncing is on.
			if (render.isSyncingShapes() && marker.getSyncObject() == null) {
				nameMenu.setFont(MENU_FONT_ITALIC);
			} else {
				nameMenu.setFont(MENU_FONT);
			}

			JMenuItem gotoItem = new JMenuItem(new SurfaceRenderAction(
					"Goto: " + coorStr, render));
			gotoItem.setText("Go To");
			gotoItem.setActionCommand("Goto: " + coorStr);
			gotoItem.setFont(MENU_FONT);
			JMenu lineMenu = new JMenuSpecial("Line To", this);
			lineMenu.setFont(MENU_FONT);

			// Line To lists every other marker; the test compares text, so any marker whose
			// toString equals this one's is skipped as well.
			Iterator<Marker> itMarkersLine = markers.iterator();

			while (itMarkersLine.hasNext()) {

				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();

				if (!markerStr.equals(coorStr)) {

					JMenuItem lineItem = new JMenuItem(
							new SurfaceRenderAction(markerStr, render));
					lineItem
							.setActionCommand("Line: " + coorStr + "|"
									+ markerStr);
					lineItem.setFont(MENU_FONT);
					lineMenu.add(lineItem);

				}

			}

			JMenu lineSurfaceMenu = new JMenuSpecial("Surface To", this);
			lineSurfaceMenu.setFont(MENU_FONT);
			itMarkersLine = markers.iterator();

			boolean surfacePointsAdded = false;

			while (itMarkersLine.hasNext()) {

				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();

				// Surface To lists only other markers taken from the surface, and the flag records
				// whether any were found.
				if (markerLine.isFromSurface() && !markerStr.equals(coorStr)) {

					JMenuItem lineItem = new JMenuItem(
							new SurfaceRenderAction(markerStr, render));
					lineItem.setActionCommand("Line Surface: " + coorStr + "|"
							+ markerStr);
					lineItem.setFont(MENU_FONT);
					surfacePointsAdded = true;
					lineSurfaceMenu.add(lineItem);

				}

			}

			JMenuItem lineSelect = new JMenuItem(new SurfaceRenderAction(
					"Current Coordinate" + coorStr, render));
			lineSelect.setText("Current Coordinate");
			// Here the marker text follows the prefix directly, with no separator.
			lineSelect.setActionCommand("Line To Current Coordinate"
					+ coorStr);
			lineSelect.setFont(MENU_FONT);
			lineMenu.add(lineSelect);

			JMenuItem hide = new JMenuItem();
			hide.setAction(new SurfaceRenderAction(
					"Markers Hide: " + coorStr, render));
			hide.setText(marker.isVisible() ? "Hide" : "Show");
			hide.setActionCommand("Markers Hide: " + coorStr);
			hide.setFont(MENU_FONT);
			allHidden &= !marker.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction(
					"Markers Remove: " + coorStr, render));
			remove.setText("Remove");
			remove.setActionCommand("Markers Remove: " + coorStr);
			remove.setFont(MENU_FONT);

			JCheckBoxMenuItem syncToViewer = new JCheckBoxMenuItem(
					new SurfaceRenderAction(
							"Markers Sync: " + coorStr, render));
			syncToViewer.setText("Sync With Slice Viewer");
			syncToViewer.setActionCommand("Markers Sync: " + coorStr);
			syncToViewer.setFont(MENU_FONT);
			syncToViewer.setSelected(true);

			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);

			// Surface To is shown only when this marker and at least one other marker both come
			// from the surface.
			if (marker.isFromSurface() && surfacePointsAdded) {
				nameMenu.add(lineSurfaceMenu);
			}

			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);

			shapesMenu.add(nameMenu);

		}

		// Marker lines get Go To Next, Line To, Measure, Hide and Remove entries built the same
		// way, with commands prefixed by Line.
		Collection<MarkerLine> markerLines = render.getMarkerLines();
		Iterator<MarkerLine> itMarkerLines = markerLines.iterator();

		while (itMarkerLines.hasNext()) {

			addedShapes = true;
			MarkerLine markerLine = itMarkerLines.next();
			String coorStr = markerLine.toString();
			JMenu nameMenu = new JMenuSpecial(coorStr, this);

			if (render.isSyncingShapes() && markerLine.getSyncObject() == null) {
				nameMenu.setFont(MENU_FONT_ITALIC);
			} else {
				nameMenu.setFont(MENU_FONT);
			}
			JMenuItem gotoItem = new JMenuItem(new SurfaceRenderAction(
					"Goto Next: " + coorStr, render));
			gotoItem.setText("Go To Next");
			gotoItem.setActionCommand("Goto Next: " + coorStr);
			gotoItem.setFont(MENU_FONT);

			JMenu lineMenu = new JMenuSpecial("Line To", this);
			lineMenu.setFont(MENU_FONT);
			// Line To for a line lists markers, comparing each marker's text against the line's
			// own text.
			Iterator<Marker> itMarkersLine = markers.iterator();
			while (itMarkersLine.hasNext()) {

				Marker markerLine2 = itMarkersLine.next();
				String markerStr = markerLine2.toString();

				if (!markerStr.equals(coorStr)) {

					JMenuItem lineItem = new JMenuItem(
							new SurfaceRenderAction(markerStr, render));
					lineItem.setActionCommand("Line To Line: " + coorStr + "|"
							+ markerStr);
					lineItem.setFont(MENU_FONT);
					lineMenu.add(lineItem);

				}

			}

			JMenuItem lineSelect = new JMenuItem(new SurfaceRenderAction(
					"Current Coordinate" + coorStr, render));
			lineSelect.setText("Current Coordinate");
			lineSelect.setActionCommand("Line Line To Current Coordinate"
					+ coorStr);
			lineSelect.setFont(MENU_FONT);
			lineMenu.add(lineSelect);

			JMenuItem measure = new JMenuItem(new SurfaceRenderAction(
					"Line Measure: " + coorStr, render));
			measure.setText("Measure");
			measure.setActionCommand("Line Measure: " + coorStr);
			measure.setFont(MENU_FONT);

			JMenuItem hide = new JMenuItem(new SurfaceRenderAction(
					"Line Hide: " + coorStr, render));
			hide.setText(markerLine.isVisible() ? "Hide" : "Show");
			hide.setActionCommand("Line Hide: " + coorStr);
			hide.setFont(MENU_FONT);
			allHidden &= !markerLine.isVisible();

			JMenuItem remove = new JMenuItem(new SurfaceRenderAction(
					"Line Remove: " + coorStr, render));
			remove.setText("Remove");
			remove.setActionCommand("Line Remove: " + coorStr);
			remove.setFont(MENU_FONT);

			JCheckBoxMenuItem syncToViewer = new JCheckBoxMenuItem(
					new SurfaceRenderAction(
							"Markers Sync: " + coorStr, render));
			syncToViewer.setText("Synced with Slice Viewer");
			syncToViewer.setActionCommand("Markers Sync: " + coorStr);
			syncToViewer.setFont(MENU_FONT);
			syncToViewer.setSelected(true);

			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(measure);
			nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);

			shapesMenu.add(nameMenu);

		}

		// Footer actions cover the whole set and appear only when at least one shape, marker or
		// line was listed; allHidden picks the Show All or Hide All label, while the command stays
		// Hide All either way.
		if (addedShapes) {

			JMenuItem hideAll = new JMenuItem();
			hideAll.setAction(new SurfaceRenderAction("Hide All",
					render));
			hideAll.setText(allHidden ? "Show All" : "Hide All");
			hideAll.setActionCommand("Hide All");
			hideAll.setFont(MENU_FONT);

			JMenuItem removeAll = new JMenuItem();
			removeAll.setAction(new SurfaceRenderAction("Remove All",
					render));
			removeAll.setFont(MENU_FONT);
			JMenuItem measureAll = new JMenuItem();
			measureAll.setAction(new SurfaceRenderAction("Measure All",
					render));
			measureAll.setFont(MENU_FONT);

			shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
			shapesMenu.add(hideAll);
			shapesMenu.add(removeAll);
			shapesMenu.add(measureAll);
			shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

		}

	}

	/**
	 * Does nothing until updateInfoPanel has built the labels. The translation label shows shiftX,
	 * shiftY and zoom together, and the rotation label shows rotX, rotY and rotZ, each through the
	 * shared formatter.
	 */
	public void updateInfo(double shiftX, double shiftY, double zoom,
			double rotX, double rotY, double rotZ) {

		if (panInfoLabel != null) {
			panInfoLabel.setText(formatter.format(shiftX) + " "
					+ formatter.format(shiftY) + " " + formatter.format(zoom));
			rotationInfoLabel.setText(formatter.format(rotX) + " "
					+ formatter.format(rotY) + " " + formatter.format(rotZ));
			// Preferred sizes are reset to the maximum sizes fixed when the labels were built, so
			// new text does not change their width in the BoxLayout.
			panInfoLabel.setPreferredSize(panInfoLabel.getMaximumSize());
			zoomInfoLabel.setPreferredSize(zoomInfoLabel.getMaximumSize());
			rotationInfoLabel.setPreferredSize(rotationInfoLabel
					.getMaximumSize());
		}

	}

	public void updateInfoPanelBackground() {

		// Recolours every component of the info panel with the render's current background; a
		// no-op before the panel exists.
		if (infoPanel != null) {
			Utilities.colorBackgroundOfAllComponents(infoPanel, render
					.getBackgroundColor().get());
		}

	}

	public void updateInfoPanel(boolean show) {

		// Builds the panel once; later calls only refresh its background before showing or hiding
		// it.
		if (infoPanel == null) {

			Color bgColor = render.getBackgroundColor().get();
			infoPanel = new JPanel();
			infoPanel.setBackground(bgColor);
			// The panel's preferred width follows the frame width at build time; its height is
			// fixed at 20 pixels.
			infoPanel.setPreferredSize(new Dimension(getSize().width, 20));

			JLabel panLabel = new JLabel("Translation:");
			panLabel.setBackground(bgColor);
			panLabel.setForeground(Color.WHITE);
			panLabel.setFont(SurfaceRender.LABEL_FONT);

			// Placeholder text sets the label's preferred size, which is then frozen as both
			// minimum and maximum so the numbers can change without shifting the layout.
			panInfoLabel = new JLabel("-00.00 -00.00 -00.00");
			panInfoLabel.setBackground(bgColor);
			panInfoLabel.setForeground(INFO_COLOR);
			panInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			panInfoLabel.setMinimumSize(new Dimension(panInfoLabel
					.getPreferredSize()));
			panInfoLabel.setMaximumSize(new Dimension(panInfoLabel
					.getPreferredSize()));

			JPanel panPanel = new JPanel();
			panPanel.setLayout(new BoxLayout(panPanel, BoxLayout.X_AXIS));
			panPanel.add(panLabel);
			panPanel.add(Box.createHorizontalStrut(INNER_PAD / 2));
			panPanel.add(panInfoLabel);
			// Each label group is pinned to its preferred size so BoxLayout does not stretch it.
			panPanel
					.setMinimumSize(new Dimension(panPanel.getPreferredSize()));
			panPanel
					.setMaximumSize(new Dimension(panPanel.getPreferredSize()));
			panPanel.setBackground(bgColor);

			JLabel zoomLabel = new JLabel("Zoom:");
			zoomLabel.setBackground(bgColor);
			zoomLabel.setForeground(Color.WHITE);
			zoomLabel.setFont(SurfaceRender.LABEL_FONT);

			zoomInfoLabel = new JLabel("-00.00");
			zoomInfoLabel.setBackground(bgColor);
			zoomInfoLabel.setForeground(INFO_COLOR);
			zoomInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			zoomInfoLabel.setMinimumSize(new Dimension(zoomInfoLabel
					.getPreferredSize()));
			zoomInfoLabel.setMaximumSize(new Dimension(zoomInfoLabel
					.getPreferredSize()));

			JPanel zoomPanel = new JPanel();
			zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.X_AXIS));
			zoomPanel.add(zoomLabel);
			zoomPanel.add(Box.createHorizontalStrut(INNER_PAD / 2));
			zoomPanel.add(zoomInfoLabel);
			zoomPanel
					.setMinimumSize(new Dimension(zoomPanel.getPreferredSize()));
			zoomPanel
					.setMaximumSize(new Dimension(zoomPanel.getPreferredSize()));
			zoomPanel.setBackground(bgColor);

			JLabel rotateLabel = new JLabel("Rotation:");
			rotateLabel.setBackground(bgColor);
			rotateLabel.setForeground(Color.WHITE);
			rotateLabel.setFont(SurfaceRender.LABEL_FONT);
			rotationInfoLabel = new JLabel("-00.00 -00.00 -00.00");
			rotationInfoLabel.setBackground(bgColor);
			rotationInfoLabel.setForeground(INFO_COLOR);
			rotationInfoLabel.setFont(SurfaceRender.LABEL_FONT);
			rotationInfoLabel.setMinimumSize(new Dimension(rotationInfoLabel
					.getPreferredSize()));
			rotationInfoLabel.setMaximumSize(new Dimension(rotationInfoLabel
					.getPreferredSize()));

			JPanel rotPanel = new JPanel();
			rotPanel.setLayout(new BoxLayout(rotPanel, BoxLayout.X_AXIS));
			rotPanel.add(rotateLabel);
			rotPanel.add(Box.createHorizontalStrut(INNER_PAD / 2));
			rotPanel.add(rotationInfoLabel);
			rotPanel.setMinimumSize(new Dimension(rotPanel.getPreferredSize()));
			rotPanel.setMaximumSize(new Dimension(rotPanel.getPreferredSize()));
			rotPanel.setBackground(bgColor);

			// Horizontal glue before, between and after the translation and rotation groups shares
			// the spare width among the three gaps.
			infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
			infoPanel.add(Box.createHorizontalGlue());
			infoPanel.add(panPanel);
			infoPanel.add(Box.createHorizontalGlue());
			infoPanel.add(rotPanel);
			infoPanel.add(Box.createHorizontalGlue());

		} else {
			updateInfoPanelBackground();
		}

		// The panel goes to the north of the content pane above the render; validate and repaint
		// apply the change without resizing the frame.
		if (show) {
			getContentPane().add(infoPanel, BorderLayout.NORTH);
		} else {
			getContentPane().remove(infoPanel);
		}

		validate();
		repaint();

	}

	/**
	 * Obtains the menu item defined by the specified label.
	 * 
	 * @param label
	 *            the menu item's label text
	 * @return the menu item
	 */
	public JMenuItem getMenuItem(String label) {

		// Labels match the action names given in makeMenu; any other label, including Get Info,
		// the Window items and the measure items, returns null, and a null label throws
		// NullPointerException.
		if (label.equals("Abort Processing")) {
			return killItem;
		} else if (label.equals("Orientation")) {
			return orientationItem;
		} else if (label.equals("Crosshairs")) {
			return crosshairsItem;
		} else if (label.equals("All Slice Planes")) {
			return allSliceItem;
		} else if (label.equals("Main Slice Plane")) {
			return mainSliceItem;
		} else if (label.equals("Cut Planes")) {
			return cutSliceItem;
		} else if (label.equals("Shapes")) {
			return viewShapes;
		} else if (label.equals("Surface")) {
			return viewSurface;
		} else if (label.equals("Slices")) {
			return viewTextures;
		} else if (label.equals("Rebuild Surface...")) {
			return rebuildItem;
		} else if (label.equals("Lighting...")) {
			return lightingItem;
		} else if (label.equals("Color...")) {
			return colorItem;
		} else if (label.equals("Overlay...")) {
			return surfaceOverlayItem;
		} else if (label.equals("Background...")) {
			return surfaceBackgroundItem;
		} else if (label.equals("Axial Cut Plane")) {
			return axialSliceItem;
		} else if (label.equals("Coronal Cut Plane")) {
			return coronalSliceItem;
		} else if (label.equals("Sagittal Cut Plane")) {
			return sagittalSliceItem;
		} else if (label.equals("Go To Saved Position")) {
			return gotoAngleItem;
		} else if (label.equals("Save Position")) {
			return rememberAngleItem;
		} else if (label.equals("Reset Position")) {
			return surfaceResetItem;
		} else if (label.equals("Add Overlay as Shape...")) {
			return overlayItem;
		} else if (label.equals("Add ROI as Shape...")) {
			return roiItem;
		} else if (label.equals("Position")) {
			return viewInfo;
		} else if (label.equals("Sync Points and Lines")) {
			return addPointsAndLinesItem;
		}

		return null;

	}

	/**
	 * JMenu used for the top-level menus and the shape submenus: it refreshes the fixed items
	 * through updateMenu when opened and hands keyboard focus back to the render when closed.
	 */
	class JMenuSpecial extends JMenu {

		public JMenuSpecial(String title, JFrame frame) {

			super(title);

			// A heavyweight popup can be drawn above heavyweight components in the frame, which
			// lightweight popups can end up hidden behind.
			getPopupMenu().setLightWeightPopupEnabled(false);
			addMenuListener(new MenuListener() {
				public void menuCanceled(MenuEvent me) {
					// The null check lets menu events that arrive after clear() pass without
					// touching a discarded render.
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
					updateMenu();
				}
			});

		}

		private static final long serialVersionUID = 1L;
	}

	public void updateFocusState() {
	}

	public void updateWindowTitle(String title) {

		// A null title gives just the prefix; otherwise a name such as scan gives 'Surface: scan'.
		if (title == null) {
			setTitle(TITLE_PREFIX);
		} else {
			setTitle(TITLE_PREFIX + ": " + title);
		}

	}

	public JFrame getWindow() {
		return this;
	}

	/**
	 * The description is whatever title updateWindowTitle last set.
	 */
	public String getDescription() {
		return getTitle();
	}

	public SurfaceRender getRender() {
		return render;
	}

	/**
	 * The render itself serves as the MangoViewer for this frame.
	 */
	public MangoViewer getMangoViewer() {
		return render;
	}

	public void addPluginMenuItem(String name) {
		// not implemented
	}

	public void checkVersionCompatibility() {

		// indexOf matches 1.3 anywhere in the version string; the notice is skipped while the
		// executive's cookie reads true.
		if (PlatformSpecificSafe.JAVA3D_VERSION.indexOf("1.3") != -1
				&& !"true"
						.equals(render.getViewer().getMangoExecutive()
								.getCookie("mangoJava3DChecked"))) {

			String message = "Java3D version 1.3 is installed.  Note, you may get better\n"
					+ "performance if you upgrade to version 1.5.  Click the Help\n"
					+ "menu and select Troubleshooting, for more information.";

			JOptionPane.showMessageDialog(this, message);

			// Stores the flag that the test above reads, so later surface frames using the same
			// executive skip the dialog.
			render.getViewer().getMangoExecutive().setCookie("mangoJava3DChecked",
					"true", "30");

		}

	}

}
