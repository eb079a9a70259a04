/*
 * Builds and keeps in sync the menu bar of a surface viewer window, with File, View, Surface,
 * Shapes, Plugins and Window menus. Each item wraps a SurfaceViewerMenuAction bound to the
 * renderer, and the item's action command tells that action what to do. The instance listens to
 * every top-level menu. Opening any of them re-reads renderer and preference state, re-checks the
 * toggles, and rebuilds the Shapes and Export contents. Closing a menu hands focus back to the
 * canvas. create() must run before any other public method, because it assigns the menu fields
 * those methods use. It also fills two lookup maps, by reflection over the fields, which later
 * drive function-key accelerators.
 */
package edu.garsalio.ric.mango.viewersurface.menus;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoPreferences;
import edu.garsalio.ric.mango.components.menus.MangoCheckBoxMenuItem;
import edu.garsalio.ric.mango.components.menus.MangoMenu;
import edu.garsalio.ric.mango.components.menus.MangoMenuItem;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.viewersurface.SurfacePreferences;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Marker;
import edu.garsalio.ric.mango.viewersurface.core.MarkerLine;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar.Separator;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.vecmath.Point3d;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one SurfaceViewer. Items that later code must read or change are kept in
 * fields. Items that only fire an action stay local to the method that builds their menu.
 */
public class SurfaceViewerMenu implements MenuListener{

	/**
	 * Snapshot of the Plugins menu's entries, rebuilt whenever that menu changes. JMenu.getItem
	 * returns null for a component that is not a menu item, so the slots holding separators are
	 * null.
	 */
	private JMenuItem[] currentPlugins;

	/**
	 * Kept as fields so updateExportMenu and updateImportMenu can clear and refill them after the
	 * File menu is built.
	 */
	private MangoMenu fileExportMenu;
	private MangoMenu fileImportMenu;
	/**
	 * View toggles kept as fields so updateViewMenu can set their check state from the preferences
	 * each time a menu opens. Being JMenuItem-typed fields also puts them in the lookup maps.
	 */
	private JCheckBoxMenuItem viewMenuOrientation;
	private JCheckBoxMenuItem viewMenuCrosshairs;
	private JCheckBoxMenuItem viewMenuAllSlicePlanes;
	private JCheckBoxMenuItem viewMenuMainSlicePlane;
	private JCheckBoxMenuItem viewMenuShapes;
	private JCheckBoxMenuItem viewMenuSurface;
	private JCheckBoxMenuItem viewMenuSlices;
	private JCheckBoxMenuItem viewMenuROIs;
	private JCheckBoxMenuItem viewMenuRuler;
	private JCheckBoxMenuItem viewMenuAngle;
	private JCheckBoxMenuItem surfaceMenuAnimate;
	/**
	 * Kept so updateSurfaceMenu can turn it off while an oblique cut plane is active.
	 */
	private JMenuItem surfaceMenuMeasure;
	private JCheckBoxMenuItem surfaceMenuAllCutPlanes;
	/**
	 * The cut-plane submenus are held so updateSurfaceMenu can italicise the ones whose plane is
	 * in use. Their Sup/Inf, Ant/Pos and Left/Right children are checked from the plane's signed
	 * preference value.
	 */
	private MangoMenu surfaceMenuAxialCutPlaneMenu;
	private JCheckBoxMenuItem surfaceMenuAxialCutPlaneMenuSup;
	private JCheckBoxMenuItem surfaceMenuAxialCutPlaneMenuInf;
	private MangoMenu surfaceMenuCoronalCutPlaneMenu;
	private JCheckBoxMenuItem surfaceMenuCoronalCutPlaneMenuAnt;
	private JCheckBoxMenuItem surfaceMenuCoronalCutPlaneMenuPos;
	private MangoMenu surfaceMenuSagittalCutPlaneMenu;
	private JCheckBoxMenuItem surfaceMenuSagittalCutPlaneMenuLeft;
	private JCheckBoxMenuItem surfaceMenuSagittalCutPlaneMenuRight;
	private JCheckBoxMenuItem surfaceMenuObliqueCutPlane;
	private MangoMenu shapesMenu;
	/**
	 * Reassigned on each rebuild of the Shapes menu. They stay null until the renderer has at
	 * least one added shape, marker or marker line.
	 */
	private JMenuItem shapesMenuHideAll;
	private JMenuItem shapesMenuRemoveAll;
	private JMenuItem shapesMenuMeasureAll;
	
	private MangoMenu pluginsMenu;

	private JCheckBoxMenuItem windowMenuSticky;

	/**
	 * Source of all state the menus show, and the target every SurfaceViewerMenuAction is built
	 * with.
	 */
	private final SurfaceViewer renderer;
	/**
	 * Set to 11 in the constructor and passed to every menu and item, so all entries share one
	 * size.
	 */
	private final int fontSize;

	/**
	 * Each instance keeps its own maps. A later call to
	 * createMenuItemMap replaces entries that have the same key. The TreeMap keeps keys sorted,
	 * and a duplicate key keeps only the last item put.
	 */
	final Map<String, JMenuItem> MENU_ACTION_MAP = new TreeMap<String, JMenuItem>();
	/**
	 * Keyed by each item's visible text, while MENU_ACTION_MAP is keyed by getName. getMenuItem
	 * checks this map only after the other one.
	 */
	final Map<String, JMenuItem> MENU_NAME_MAP = new TreeMap<String, JMenuItem>();

	/**
	 * Only stores the renderer. No Swing objects exist until create() runs.
	 */
	public SurfaceViewerMenu(SurfaceViewer renderer) {
		this.renderer = renderer;
		this.fontSize = 11;
	}

	/**
	 * Adds one plugin entry to an existing Plugins menu, so create() must have run first, or
	 * pluginsMenu is still null. The visible text is replaced with the bare plugin name.
	 */
	public void addPluginMenuItem(String pluginName){
		JMenuItem tempItem = new MangoMenuItem(new SurfaceViewerMenuAction(pluginName,renderer),"Plugin - "+pluginName+" (Surface)" , fontSize, false);

		tempItem.setText(pluginName);

		// The command carries the "Plugin| " prefix, the same as the entries built in
		// makePluginsMenu, so both paths give the action the same command form.
		tempItem.setActionCommand("Plugin| "+pluginName);

		// Index 1 lies just after the leading separator, so a new plugin is listed above "Get More
		// Plugins...". The entries from makePluginsMenu sit below it.
		pluginsMenu.add(tempItem, 1);

		// When the plugin map holds exactly one entry, a separator goes in at index 2, between
		// that plugin and "Get More Plugins...". With two or more entries no further separator is
		// added.
		if((Mango.getSurfacePluginMap().size()) == 1){
			pluginsMenu.add(new Separator(new Dimension(0,8)),2);
		}

		// The snapshot is rebuilt from scratch so its length always matches the menu's current
		// item count.
		currentPlugins = new MangoMenuItem[pluginsMenu.getItemCount()];

		for( int ctr = 0 ; ctr<currentPlugins.length ; ctr++){

			currentPlugins[ctr] = pluginsMenu.getItem(ctr);

		}
	}
	/**
	 * Creates the menubar
	 * @return The menubar
	 */
	public JMenuBar create() {
		// The border takes the look-and-feel's menu item background, so its line matches the menus
		// rather than standing out.
		JMenuBar menuBar = new JMenuBar();
		menuBar.setBorder(BorderFactory.createLineBorder((Color) UIManager.get("MenuItem.background")));

		// Menus are added left to right in this order. Each make method assigns the fields that
		// the update and map steps below then read.
		menuBar.add(makeFileMenu(renderer));
		menuBar.add(makeViewMenu(renderer));
		menuBar.add(makeSurfaceMenu(renderer));
		menuBar.add(makeShapesMenu());
		menuBar.add(makePluginsMenu(renderer));
		menuBar.add(makeWindowMenu(renderer));
		
		// set current selections
		updateMenu(renderer);
		// Must come after updateMenu. The maps record only the field values present now, so
		// shape-menu fields that are still null are skipped. Items that updateShapesMenu creates
		// later are new objects that these maps do not hold.
		createMenuItemMap();

		return menuBar;
	}

	/**
	 * Cancelling a menu needs neither a refresh nor a focus change.
	 */
	@Override
	public void menuCanceled(MenuEvent me) {

	}

	/**
	 * When a menu closes, the frame is asked for focus first and then the canvas inside it, so
	 * keyboard input goes back to the 3D view rather than staying on the menu bar.
	 */
	@Override
	public void menuDeselected(MenuEvent me) {
		renderer.getFrame().requestFocus();
		renderer.getCanvas().requestFocusInWindow();
	}

	/**
	 * Every top-level menu registers this listener, so opening any one of them refreshes all the
	 * synced menus, not just the one opened.
	 */
	@Override
	public void menuSelected(MenuEvent me) {
		updateMenu(renderer);
	}

	/**
	 * Save As, Export and Import are built in all cases but attached only when Mango is not
	 * running as an applet. Surface Info and the separators are always present.
	 */
	private MangoMenu makeFileMenu(SurfaceViewer renderer) {
		MangoMenu fileMenu = new MangoMenu("File", fontSize, false);

		MangoMenuItem fileSaveAs = new MangoMenuItem(new SurfaceViewerMenuAction("Save As...", renderer), "Save As (Surface)", fontSize, true);

		fileExportMenu = new MangoMenu("Export", fontSize, true);
		// The first fill of the Export submenu. updateMenu repeats it each time a menu opens, so
		// formats loaded later appear without rebuilding the File menu.
		updateExportMenu();

		fileImportMenu = new MangoMenu("Import", fontSize, true);
		updateImportMenu();

		fileMenu.add(new Separator(new Dimension(0, 8)));

		MangoMenuItem fileMenuInfo = new MangoMenuItem(new SurfaceViewerMenuAction("Surface Info", renderer), "Surface Info (Surface)", fontSize, false);
		fileMenu.add(fileMenuInfo);

		// In applet mode the menu holds only a separator, Surface Info and a closing separator.
		if(!renderer.getViewer().getMango().isApplet()){
			fileMenu.add(new Separator(new Dimension(0, 8)));
			fileMenu.add(fileSaveAs);
			fileMenu.add(fileExportMenu);
			fileMenu.add(fileImportMenu);
		}

		fileMenu.add(new Separator(new Dimension(0, 8)));
		
		fileMenu.addMenuListener(this);

		return fileMenu;
	}
	/**
	 * Layout is a separator, "Get More Plugins...", then, when plugins exist, a separator and one
	 * entry per key of the surface plugin map, and a closing separator. Entries follow the
	 * iteration order of that map's key set.
	 */
	private MangoMenu makePluginsMenu(SurfaceViewer renderer) {
		pluginsMenu = new MangoMenu("Plugins", fontSize, true);

		MangoMenuItem pluginMenuGetMore = new MangoMenuItem( new SurfaceViewerMenuAction("Get More Plugins...", renderer), null ,  true, fontSize, false);

		pluginsMenu.add(new Separator(new Dimension(0, 8)));
		pluginsMenu.add(pluginMenuGetMore);
		// With an empty plugin map this block is skipped. The menu then holds only the two
		// separators around "Get More Plugins...".
		if(Mango.getSurfacePluginMap().size() > 0){
			pluginsMenu.add(new Separator(new Dimension(0, 8)));
			Set<?> names = Mango.getSurfacePluginMap().keySet();
			Iterator<?> it = names.iterator();
			while(it.hasNext()){
				String name = (String) it.next();
				// Here the action's own name also carries the "Plugin| " prefix. setText then
				// shows just the plugin name.
				JMenuItem tempItem = new MangoMenuItem(new SurfaceViewerMenuAction("Plugin| "+name,renderer),"Plugin - "+name+" (Surface)" , fontSize, false);
				tempItem.setText(name);
				tempItem.setActionCommand("Plugin| "+name);
				pluginsMenu.add(tempItem);
			}
		}

		pluginsMenu.add(new Separator(new Dimension(0, 8)));
		// With two plugins A and B the menu reads separator, Get More, separator, A, B, separator.
		// That makes an array of length 6 with null at indexes 0, 2 and 5.
		currentPlugins = new MangoMenuItem[pluginsMenu.getItemCount()];

		for( int ctr = 0 ; ctr<currentPlugins.length ; ctr++){

			currentPlugins[ctr] = pluginsMenu.getItem(ctr);

		}
		pluginsMenu.addMenuListener(this);

		return pluginsMenu;
	}

	/**
	 * Starts empty. updateShapesMenu fills it, first from create() and then on every menu opening.
	 */
	private MangoMenu makeShapesMenu() {
		shapesMenu = new MangoMenu("Shapes", fontSize, false);
		
		shapesMenu.addMenuListener(this);

		return shapesMenu;
	}
	/**
	 * Appearance dialogs, a View submenu of preset camera positions, Measure, the cut-plane
	 * toggles, Animate, and snapshot and video export. Only the check items and Measure are kept
	 * in fields, because updateSurfaceMenu changes only those.
	 */
	private MangoMenu makeSurfaceMenu(SurfaceViewer renderer) {
		MangoMenu surfaceMenu = new MangoMenu("Surface", fontSize, false);

		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		MangoMenuItem surfaceMenuAppearanceMenuBackground = new MangoMenuItem(new SurfaceViewerMenuAction("Background...", renderer), "Background (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuAppearanceMenuBackground);

		MangoMenuItem surfaceMenuAppearanceMenuColor = new MangoMenuItem(new SurfaceViewerMenuAction("Material...", renderer), "Material (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuAppearanceMenuColor);

		MangoMenuItem surfaceMenuAppearanceMenuLighting = new MangoMenuItem(new SurfaceViewerMenuAction("Lighting...", renderer), "Lighting (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuAppearanceMenuLighting);

		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		MangoMenu surfaceMenuPositionMenu = new MangoMenu("View", fontSize, false);
		surfaceMenu.add(surfaceMenuPositionMenu);

		MangoMenuItem surfaceMenuPositionMenuReset = new MangoMenuItem(new SurfaceViewerMenuAction("Default", renderer), "Position Default (Surface)", fontSize, false);
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuReset);
		surfaceMenuPositionMenu.add(new Separator(new Dimension(0, 8)));
		MangoMenuItem surfaceMenuPositionMenuSuperior = new MangoMenuItem(new SurfaceViewerMenuAction("View Superior", renderer), "Position Superior (Surface)", fontSize, false);
		// The label drops the "View " prefix, but the command keeps "View Superior". That keeps it
		// distinct from the Axial cut-plane item, whose action is named plain "Superior". The
		// other five directions follow the same pattern.
		surfaceMenuPositionMenuSuperior.setText("Superior");
		surfaceMenuPositionMenuSuperior.setActionCommand("View Superior");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuSuperior);
		MangoMenuItem surfaceMenuPositionMenuInferior = new MangoMenuItem(new SurfaceViewerMenuAction( "View Inferior", renderer), "Position Inferior (Surface)", fontSize, false);
		surfaceMenuPositionMenuInferior.setText("Inferior");
		surfaceMenuPositionMenuInferior.setActionCommand("View Inferior");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuInferior);
		MangoMenuItem surfaceMenuPositionMenuAnterior = new MangoMenuItem(new SurfaceViewerMenuAction("View Anterior", renderer), "Position Anterior (Surface)", fontSize, false);
		surfaceMenuPositionMenuAnterior.setText("Anterior");
		surfaceMenuPositionMenuAnterior.setActionCommand("View Anterior");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuAnterior);
		MangoMenuItem surfaceMenuPositionMenuPosterior = new MangoMenuItem(new SurfaceViewerMenuAction("View Posterior", renderer), "Position Posterior (Surface)", fontSize, false);
		surfaceMenuPositionMenuPosterior.setText("Posterior");
		surfaceMenuPositionMenuPosterior.setActionCommand("View Posterior");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuPosterior);
		MangoMenuItem surfaceMenuPositionMenuLeft = new MangoMenuItem(new SurfaceViewerMenuAction("View Left", renderer), "Position Left (Surface)", fontSize, false);
		surfaceMenuPositionMenuLeft.setText("Left");
		surfaceMenuPositionMenuLeft.setActionCommand("View Left");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuLeft);
		MangoMenuItem surfaceMenuPositionMenuRight = new MangoMenuItem(new SurfaceViewerMenuAction("View Right", renderer), "Position Right (Surface)", fontSize, false);
		surfaceMenuPositionMenuRight.setText("Right");
		surfaceMenuPositionMenuRight.setActionCommand("View Right");
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuRight);

		surfaceMenuPositionMenu.add(new Separator(new Dimension(0, 8)));
		MangoMenuItem surfaceMenuPositionMenuSave = new MangoMenuItem(new SurfaceViewerMenuAction("Save", renderer), "Position Save (Surface)", fontSize, false);
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuSave);
		MangoMenuItem surfaceMenuPositionMenuGoto = new MangoMenuItem(new SurfaceViewerMenuAction("Go To Saved", renderer), "Position Goto (Surface)", fontSize, false);
		surfaceMenuPositionMenu.add(surfaceMenuPositionMenuGoto);

		// Shown as "Measure" but commanded as "Surface Measure". That separates it from the
		// per-shape "Measure" items, whose commands end with a hash code.
		surfaceMenuMeasure = new MangoMenuItem(new SurfaceViewerMenuAction("Surface Measure", renderer), "Measure Surface (Surface)", fontSize, false);
		surfaceMenuMeasure.setText("Measure");
		surfaceMenuMeasure.setActionCommand("Surface Measure");
		surfaceMenu.add(surfaceMenuMeasure);

		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		// A single toggle. updateSurfaceMenu checks it only when the axial, coronal and sagittal
		// planes are all in use.
		surfaceMenuAllCutPlanes = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("All Cut Planes", renderer), "Toggle All Cut Planes (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuAllCutPlanes);

		surfaceMenuAxialCutPlaneMenu = new MangoMenu("Axial Cut Plane", fontSize, false);
		surfaceMenu.add(surfaceMenuAxialCutPlaneMenu);

		// Each cut-plane submenu has two opposite-side check items. updateSurfaceMenu checks at
		// most one of the pair, from the sign of the plane's preference value.
		surfaceMenuAxialCutPlaneMenuSup = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Superior", renderer), "View Axial Superior Cut Plane (Surface)", fontSize, false);
		surfaceMenuAxialCutPlaneMenu.add(surfaceMenuAxialCutPlaneMenuSup);
		surfaceMenuAxialCutPlaneMenuInf = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Inferior", renderer), "View Axial Inferior Cut Plane (Surface)", fontSize, false);
		surfaceMenuAxialCutPlaneMenu.add(surfaceMenuAxialCutPlaneMenuInf);
		surfaceMenuCoronalCutPlaneMenu = new MangoMenu("Coronal Cut Plane", fontSize, false);
		surfaceMenu.add(surfaceMenuCoronalCutPlaneMenu);
		surfaceMenuCoronalCutPlaneMenuAnt = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Anterior", renderer), "View Coronal Anterior Cut Plane (Surface)", fontSize, false);
		surfaceMenuCoronalCutPlaneMenu.add(surfaceMenuCoronalCutPlaneMenuAnt);
		surfaceMenuCoronalCutPlaneMenuPos = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Posterior", renderer), "View Coronal Posterior Cut Plane (Surface)", fontSize, false);
		surfaceMenuCoronalCutPlaneMenu.add(surfaceMenuCoronalCutPlaneMenuPos);
		surfaceMenuSagittalCutPlaneMenu = new MangoMenu("Sagittal Cut Plane", fontSize, false);
		surfaceMenu.add(surfaceMenuSagittalCutPlaneMenu);
		surfaceMenuSagittalCutPlaneMenuLeft = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Left", renderer), "View Sagittal Left Cut Plane (Surface)", fontSize, false);
		surfaceMenuSagittalCutPlaneMenu.add(surfaceMenuSagittalCutPlaneMenuLeft);
		surfaceMenuSagittalCutPlaneMenuRight = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Right", renderer), "View Sagittal Right Cut Plane (Surface)", fontSize, false);
		surfaceMenuSagittalCutPlaneMenu.add(surfaceMenuSagittalCutPlaneMenuRight);

		surfaceMenuObliqueCutPlane = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Oblique Cut Plane", renderer), "Toggle Oblique Cut Plane (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuObliqueCutPlane);
		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		surfaceMenuAnimate = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Animate", renderer), "Animate (Surface)", fontSize, false);
		surfaceMenu.add(surfaceMenuAnimate);
		
		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		// Built with a null second argument, like the other items that have no "(Surface)" label.
		MangoMenuItem surfaceMenuSnapshot = new MangoMenuItem( new SurfaceViewerMenuAction("Create Snapshot...", renderer), null, fontSize, true);
		surfaceMenu.add(surfaceMenuSnapshot);

		MangoMenuItem surfaceMenuCine = new MangoMenuItem(new SurfaceViewerMenuAction("Create Video...", renderer), "Create Video (Surface)", fontSize, true);
		surfaceMenu.add(surfaceMenuCine);

		surfaceMenu.add(new Separator(new Dimension(0, 8)));

		surfaceMenu.addMenuListener(this);

		return surfaceMenu;
	}
	/**
	 * Toggles for overlays and scene parts. All but Position are fields, so updateViewMenu can
	 * sync them.
	 */
	private MangoMenu makeViewMenu(SurfaceViewer renderer) {
		MangoMenu viewMenu = new MangoMenu("View", fontSize, false);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenuOrientation = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Orientation", renderer), "Toggle Orientation (Surface)", fontSize, false);
		viewMenu.add(viewMenuOrientation);
		// A local variable, not a field. updateViewMenu never sets its check state, and
		// createMenuItemMap never sees it, so it cannot get a function-key accelerator.
		MangoCheckBoxMenuItem viewMenuPosition = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Position", renderer), "Toggle Position (Surface)", fontSize, false);
		viewMenu.add(viewMenuPosition);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenuRuler = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Ruler", renderer), "Toggle Ruler (Surface)", fontSize, false);
		viewMenu.add(viewMenuRuler);
		viewMenuAngle = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Angle", renderer), "Toggle Angle (Surface)", fontSize, false);
		viewMenu.add(viewMenuAngle);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenuCrosshairs = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Crosshairs", renderer), "Toggle Crosshairs (Surface)", fontSize, false);
		viewMenu.add(viewMenuCrosshairs);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenuAllSlicePlanes = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("All Slice Planes", renderer), "View All Slice Planes (Surface)", fontSize, false);
		viewMenu.add(viewMenuAllSlicePlanes);

		viewMenuMainSlicePlane = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Main Slice Plane", renderer), "View Main Slice Plane (Surface)", fontSize, false);
		viewMenu.add(viewMenuMainSlicePlane);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenuSurface = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Surface", renderer), "Toggle Surface (Surface)", fontSize, false);
		viewMenu.add(viewMenuSurface);

		viewMenuShapes = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Shapes", renderer), "Toggle Shapes (Surface)", fontSize, false);
		viewMenu.add(viewMenuShapes);

		viewMenuSlices = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Slices", renderer), "Toggle Slices (Surface)", fontSize, false);
		viewMenu.add(viewMenuSlices);
		
		viewMenuROIs = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("ROIs", renderer), "Toggle ROIs (Surface)", fontSize, false);
		viewMenu.add(viewMenuROIs);

		viewMenu.add(new Separator(new Dimension(0, 8)));

		viewMenu.addMenuListener(this);

		return viewMenu;
	}
	/**
	 * Holds Maximize, Minimize, Zoom In, Zoom Out and the sticky toggle. Only the sticky toggle is
	 * a field, synced in updateWindowMenu.
	 */
	private MangoMenu makeWindowMenu(SurfaceViewer renderer) {
		MangoMenu windowMenu = new MangoMenu("Window", fontSize, true);

		windowMenu.add(new Separator(new Dimension(0, 8)));

		MangoMenuItem windowMenuMaximize = new MangoMenuItem( new SurfaceViewerMenuAction("Maximize", renderer), "Maximize Window (Surface)", fontSize, false);
		windowMenu.add(windowMenuMaximize);

		MangoMenuItem windowMenuMinimize = new MangoMenuItem( new SurfaceViewerMenuAction("Minimize", renderer), null, fontSize, false);
		// Uses the platform's menu shortcut modifier with M (and below with = and -). These items
		// are locals, so clearAllAccelerators never reaches them and these shortcuts persist when
		// accelerators are reassigned.
		windowMenuMinimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuMinimize);

		windowMenu.add(new Separator(new Dimension(0, 8)));

		MangoMenuItem windowMenuZoomIn = new MangoMenuItem( new SurfaceViewerMenuAction("Zoom In", renderer), null, fontSize, false);
		windowMenuZoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuZoomIn);
		MangoMenuItem windowMenuZoomOut = new MangoMenuItem( new SurfaceViewerMenuAction("Zoom Out", renderer), null, fontSize, false);
		windowMenuZoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		windowMenu.add(windowMenuZoomOut);

		windowMenu.add(new Separator(new Dimension(0, 8)));

		// Its check state mirrors the frame's sticky flag through updateWindowMenu, not the stored
		// click state.
		windowMenuSticky = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction( "Stick to Slice Viewer", renderer), "Sticky Window (Surface)", fontSize, true);
		windowMenu.add(windowMenuSticky);

		windowMenu.add(new Separator(new Dimension(0, 8)));

		windowMenu.addMenuListener(this);

		return windowMenu;
	}

	/**
	 * Clears and refills the Export submenu from the formats SurfaceReader has loaded now.
	 */
	private void updateExportMenu() {
		fileExportMenu.removeAll();
		Map<String, SurfaceFormat> allFormats = SurfaceReader.getLoadedFormats();
		// With one or no loaded format, only the disabled placeholder is shown, whichever format
		// that is. With two or more, each format except the one named "Mango Surface" gets an
		// entry.
		if(allFormats.size()>1){
			Collection<?> values = allFormats.values();
			Iterator<?> it = values.iterator();
			while(it.hasNext()){
				SurfaceFormat aFormat = (SurfaceFormat) it.next();
				String name = PluginManagerDialog.getPluginName(aFormat);
				// The format named "Mango Surface" is left out of export.
				if(!name.equals("Mango Surface")){
					JMenuItem formatItem = new MangoMenuItem(new SurfaceViewerMenuAction("As "+name+"...",renderer), "Export As "+name+" (Surface)", fontSize, false);
					// The command joins "Export As" and the name with no space. For a format named
					// X this gives the command "Export AsX" and the label "As X...".
					formatItem.setActionCommand("Export As"+name);
					formatItem.setText("As "+name+"...");
					fileExportMenu.add(formatItem);
				}
			}
		} else {
			// The placeholder has no action and is disabled, so the submenu is never empty and
			// selecting it does nothing.
			JMenuItem formatItem = new MangoMenuItem("No formats loaded", null, fontSize, false);
			formatItem.setEnabled(false);
			fileExportMenu.add(formatItem);
		}
	}
	/**
	 * Two fixed GIFTI colour-import entries. updateMenu does not call this, so the Import submenu
	 * is built only once.
	 */
	private void updateImportMenu() {
		fileImportMenu.removeAll();
		JMenuItem formatItem = new MangoMenuItem(new SurfaceViewerMenuAction("Colors As GIFTI Labels...",renderer), "Import Colors As GIFTI Labels... (Surface)", fontSize, false);
		// The commands follow the "Export As"+name pattern with no space after "As". Labels are
		// set separately from the action names.
		formatItem.setActionCommand("Import AsGIFTI Labels");
		formatItem.setText("Colors As GIFTI (Labels)...");
		fileImportMenu.add(formatItem);
		formatItem = new MangoMenuItem(new SurfaceViewerMenuAction("Colors As GIFTI RGBA...",renderer), "Import Colors As GIFTI RGBA... (Surface)", fontSize, false);
		formatItem.setActionCommand("Import AsGIFTI RGBA");
		formatItem.setText("Colors as GIFTI (RGBA)...");
		fileImportMenu.add(formatItem);
	}

	/**
	 * Runs from create() and on each menu opening. Order does not matter here, since each step
	 * touches different menus. Export is rebuilt but Import and Plugins are not.
	 */
	private void updateMenu(SurfaceViewer renderer) {
		updateViewMenu(renderer);
		updateSurfaceMenu(renderer);
		updateShapesMenu(renderer);
		updateWindowMenu(renderer);
		updateExportMenu();
	}

	/**
	 * Rebuilds the Shapes menu from scratch. It holds the add and load commands first, then one
	 * submenu per added surface, per marker and per marker line, then bulk commands when any of
	 * those exist.
	 */
	private void updateShapesMenu(SurfaceViewer renderer) {
		// Removing everything first keeps repeated openings from stacking duplicate entries.
		shapesMenu.removeAll();
		shapesMenu.add(new Separator(new Dimension(0, 8)));
		boolean hasOverlays = renderer.getViewer().hasOverlays();
		boolean hasROI = renderer.getViewer().getROIManager().hasROI();
		// The logical manager can be null, so it is checked before being asked for logicals. Each
		// Add command is enabled only when its source exists.
		boolean hasLogical = renderer.getViewer().getLogicalManager()!=null && renderer.getViewer().getLogicalManager().hasLogicals();
		MangoMenuItem shapesMenuLoad = new MangoMenuItem(new SurfaceViewerMenuAction("Load from File...", renderer), "Load Shape From File (Surface)", fontSize, true);
		shapesMenu.add(shapesMenuLoad);
		MangoMenuItem shapesMenuAddOverlay = new MangoMenuItem(new SurfaceViewerMenuAction("Add Overlay...", renderer), "Add Overlay (Surface)", fontSize, false);
		shapesMenuAddOverlay.setEnabled(hasOverlays);
		shapesMenu.add(shapesMenuAddOverlay);
		MangoMenuItem shapesMenuAddLogical = new MangoMenuItem(new SurfaceViewerMenuAction("Add Logical...", renderer), "Add Logical (Surface)", fontSize, false);
		shapesMenuAddLogical.setEnabled(hasLogical);
		shapesMenu.add(shapesMenuAddLogical);
		MangoMenuItem shapesMenuAddROI = new MangoMenuItem(new SurfaceViewerMenuAction("Add ROI...", renderer), "Add ROI (Surface)", fontSize, false);
		shapesMenuAddROI.setEnabled(hasROI);
		shapesMenu.add(shapesMenuAddROI);

		Vector<CompositeSurface> shapes = renderer.getShapes(); 
		Iterator<CompositeSurface> it = shapes.iterator();

		shapesMenu.add(new Separator(new Dimension(0, 8)));

		boolean addedShapes = false;
		boolean measureableAddedShapes = false;
		while(it.hasNext()){
			CompositeSurface shape = it.next();
			// The base surface is skipped. It appears under View > Surface, not as a removable
			// shape.
			if(!shape.isBaseSurface()){
				addedShapes = true;
				measureableAddedShapes = true;
				String name = shape.getName();
				MangoMenu nameMenu = new MangoMenu(name, fontSize, false);
				
				// Each shape's commands end with its hashCode, so the action can find which shape
				// was chosen. Two shapes with the same name still get distinct commands.
				JMenuItem color = new MangoMenuItem(new SurfaceViewerMenuAction("Material Shape"+shape.hashCode(), renderer), null, fontSize, false);
				color.setText("Material...");
				color.setActionCommand("Material Shape" + shape.hashCode());

				JMenuItem areaItem = new MangoMenuItem(new SurfaceViewerMenuAction("Measure"+shape.hashCode(), renderer), null, fontSize, false);
				areaItem.setText("Measure");
				areaItem.setActionCommand("Measure" + shape.hashCode());

				JCheckBoxMenuItem useTransform = new MangoCheckBoxMenuItem(new SurfaceViewerMenuAction("Transform"+shape.hashCode(), renderer), null, fontSize, false);
				useTransform.setText("Transform");
				useTransform.setActionCommand("Transform" + shape.hashCode());
				useTransform.setSelected(shape.isUseTransform());

				JMenuItem hide = new MangoMenuItem("", null, fontSize, false);
				// setAction resets the button's text from the action, so the Hide/Show label must
				// be set after it, not before. The label follows the shape's current visibility.
				hide.setAction(new SurfaceViewerMenuAction("Hide Shape"+shape.hashCode(), renderer));
				hide.setText(shape.isVisible()  ? "Hide" : "Show");
				hide.setActionCommand("Hide Shape" + shape.hashCode());

				JMenuItem remove = new MangoMenuItem(new SurfaceViewerMenuAction("Remove Shape"+shape.hashCode(), renderer), null, fontSize, false);
				remove.setText("Remove");
				remove.setActionCommand("Remove Shape" + shape.hashCode());


				nameMenu.add(color);
				nameMenu.add(new Separator(new Dimension(0, 8)));
				nameMenu.add(useTransform);
				nameMenu.add(areaItem);
				nameMenu.add(new Separator(new Dimension(0, 8)));
				nameMenu.add(hide);
				nameMenu.add(remove);


				shapesMenu.add(nameMenu);
			}
		}
		
		// Markers are identified by their toString text. That text is the submenu title and the
		// suffix of every marker command.
		Collection<Marker> markers = renderer.getMarkers();
		Iterator<Marker> itMarkers = markers.iterator();
		while(itMarkers.hasNext()){
			addedShapes = true;
			Marker marker = itMarkers.next();
			String coorStr = marker.toString();
			MangoMenu nameMenu = new MangoMenu(coorStr, fontSize, false);
			// Italics mark a marker that has no sync object.
			nameMenu.setItalic(marker.getSyncObject()==null);
			
			JMenuItem gotoItem = new MangoMenuItem(new SurfaceViewerMenuAction("Marker Goto"+coorStr, renderer), null, fontSize, false);
			gotoItem.setText("Go To");
			gotoItem.setActionCommand("Marker Goto" + coorStr);
			
			MangoMenu lineMenu = new MangoMenu("Line To", fontSize, false);
			Iterator<Marker> itMarkersLine = markers.iterator();
			while(itMarkersLine.hasNext()){
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();
				// A marker is not offered as a line target to itself. Markers with the same string
				// are treated as the same.
				if(!markerStr.equals(coorStr)){
					JMenuItem lineItem = new MangoMenuItem(new SurfaceViewerMenuAction(markerStr, renderer), null, fontSize, false);
					lineItem.setActionCommand("Marker Line To" + coorStr+"|"+markerStr);
					// A target stays listed but is disabled when the renderer already has a line
					// between the two points. The command holds both strings separated by "|", as
					// in "Marker Line To" + "A|B".
					lineItem.setEnabled(!renderer.hasLine(marker.getPoint(),markerLine.getPoint()));
					lineMenu.add(lineItem);
				}
			}
			
			MangoMenu lineSurfaceMenu = new MangoMenu("Surface To", fontSize, false);
			itMarkersLine = markers.iterator();
			boolean surfacePointsAdded = false;
			while(itMarkersLine.hasNext()){
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();
				// Only surface-derived markers other than this one are listed as targets for a
				// surface path.
				if(markerLine.isFromSurface() && !markerStr.equals(coorStr)){
					JMenuItem lineItem = new MangoMenuItem(new SurfaceViewerMenuAction(markerStr, renderer), null, fontSize, false);
					lineItem.setActionCommand("Marker Surface To" + coorStr+"|"+markerStr);
					lineItem.setEnabled(!renderer.hasSurfaceLine(marker.getPoint(),markerLine.getPoint()));
					surfacePointsAdded = true;
					lineSurfaceMenu.add(lineItem);
				}
			}
			
			// Added last, so "Line To" always has at least this entry, even when only one marker
			// exists.
			JMenuItem lineSelect = new MangoMenuItem(new SurfaceViewerMenuAction("Marker Line To Current"+coorStr, renderer), null, fontSize, false);
			lineSelect.setText("Current Coordinate");
			lineSelect.setActionCommand("Marker Line To Current" + coorStr);
			lineMenu.add(lineSelect);

			JMenuItem hide = new MangoMenuItem("", null, fontSize, false);
			
			hide.setAction(new SurfaceViewerMenuAction("Marker Hide"+coorStr, renderer));
			hide.setText(marker.isVisible() ? "Hide" : "Show");
			hide.setActionCommand("Marker Hide" + coorStr);

			JMenuItem remove = new MangoMenuItem(new SurfaceViewerMenuAction("Marker Remove"+coorStr, renderer), null, fontSize, false);
			remove.setText("Remove");
			remove.setActionCommand("Marker Remove" + coorStr);


			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);
			// "Surface To" is attached only when this marker comes from the surface and at least
			// one other surface marker was listed. Otherwise the empty submenu is dropped.
			if(marker.isFromSurface() && surfacePointsAdded){
				nameMenu.add(lineSurfaceMenu);
			}
			nameMenu.add(new Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);


			shapesMenu.add(nameMenu);
		}
		
		// Marker lines reuse the marker list as line targets. They also set
		// measureableAddedShapes, so they enable Measure All.
		Collection<MarkerLine> markerLines = renderer.getMarkerLines();
		Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
		while(itMarkerLines.hasNext()){
			addedShapes = true;
			measureableAddedShapes = true;
			MarkerLine ml = itMarkerLines.next();
			
			Point3d endPoint = ml.getEndPoint();
			String coorStr = ml.toString();
			MangoMenu nameMenu = new MangoMenu(coorStr, fontSize, false);
			nameMenu.setItalic(ml.getSyncObject()==null);
			
			JMenuItem gotoItem = new MangoMenuItem(new SurfaceViewerMenuAction("MarkerLine Goto Next"+coorStr, renderer), null, fontSize, false);
			gotoItem.setText("Go To Next");
			gotoItem.setActionCommand("MarkerLine Goto Next" + coorStr);
			
			MangoMenu lineMenu = new MangoMenu("Line To", fontSize, false);
			Iterator<Marker> itMarkersLine = markers.iterator();
			while(itMarkersLine.hasNext()){
				Marker markerLine = itMarkersLine.next();
				String markerStr = markerLine.toString();
				// Here targets are skipped by exact Point3d equality with the line's end point,
				// not by string as in the marker loop.
				if(!endPoint.equals(markerLine.getPoint())){
					JMenuItem lineItem = new MangoMenuItem(new SurfaceViewerMenuAction(markerStr, renderer), null, fontSize, false);
					lineItem.setActionCommand("MarkerLine Line To" + coorStr+"|"+markerStr);
					lineItem.setEnabled(!renderer.hasLine(ml.getEndPoint(),markerLine.getPoint()));
					lineMenu.add(lineItem);
				}
			}
			
			JMenuItem lineSelect = new MangoMenuItem(new SurfaceViewerMenuAction("MarkerLine Line To Current"+coorStr, renderer), null, fontSize, false);
			lineSelect.setText("Current Coordinate");
			lineSelect.setActionCommand("MarkerLine Line To Current" + coorStr);
			lineMenu.add(lineSelect);
			
			JMenuItem measure = new MangoMenuItem(new SurfaceViewerMenuAction("MarkerLine Measure"+coorStr, renderer), null, fontSize, false);
			measure.setText("Measure");
			measure.setActionCommand("MarkerLine Measure" + coorStr);

			JMenuItem hide = new MangoMenuItem("", null, fontSize, false);
			
			hide.setAction(new SurfaceViewerMenuAction("MarkerLine Hide"+coorStr, renderer));
			hide.setText(ml.isVisible() ? "Hide" : "Show");
			hide.setActionCommand("MarkerLine Hide" + coorStr);

			JMenuItem remove = new MangoMenuItem(new SurfaceViewerMenuAction("MarkerLine Remove"+coorStr, renderer), null, fontSize, false);
			remove.setText("Remove");
			remove.setActionCommand("MarkerLine Remove" + coorStr);


			nameMenu.add(gotoItem);
			nameMenu.add(lineMenu);
			nameMenu.add(new Separator(new Dimension(0, 8)));
			nameMenu.add(measure);
			nameMenu.add(new Separator(new Dimension(0, 8)));
			nameMenu.add(hide);
			nameMenu.add(remove);


			shapesMenu.add(nameMenu);
		}
		

		// Bulk commands appear only when at least one non-base shape, marker or line exists. Hide
		// All reads "Show All" when the renderer reports no visible shapes.
		if(addedShapes){
			boolean hasVisibleShapes = renderer.hasVisibleShapes();
			shapesMenu.add(new Separator(new Dimension(0, 8)));
			shapesMenuHideAll = new MangoMenuItem(new SurfaceViewerMenuAction("Hide All", renderer), "Hide All Shapes (Surface)", fontSize, false);
			shapesMenuHideAll.setText(hasVisibleShapes ? "Hide All" : "Show All");
			shapesMenuHideAll.setActionCommand("Hide All");
			shapesMenu.add(shapesMenuHideAll);
			
			shapesMenuRemoveAll = new MangoMenuItem(new SurfaceViewerMenuAction("Remove All", renderer), "Remove All Shapes (Surface)", fontSize, false);
			shapesMenu.add(shapesMenuRemoveAll);
			
			// Markers alone do not enable Measure All. For example, two markers and nothing else
			// give Hide All and Remove All but no Measure All.
			if(measureableAddedShapes){
				shapesMenuMeasureAll = new MangoMenuItem(new SurfaceViewerMenuAction("Measure All", renderer),"Measure All Shapes (Surface)", fontSize, false);
				shapesMenu.add(shapesMenuMeasureAll);
			}
			
			shapesMenu.add(new Separator(new Dimension(0, 8)));
		}
		
		
	}
	/**
	 * Mirrors the surface preferences into the Surface menu's check items. It runs after create()
	 * has assigned these fields.
	 */
	private void updateSurfaceMenu(SurfaceViewer renderer) {
		SurfacePreferences viewPrefs = renderer.getPreferences();

		// Each plane value is signed. For axial, -1 checks Superior and 1 checks Inferior. For
		// coronal, 1 checks Anterior and -1 Posterior. For sagittal, -1 checks Left and 1 Right.
		// Any other value, such as 0, leaves both of the pair unchecked.
		surfaceMenuAxialCutPlaneMenuSup.setSelected(viewPrefs.getAxialCutPlane()==-1);
		surfaceMenuAxialCutPlaneMenuInf.setSelected(viewPrefs.getAxialCutPlane()==1);
		surfaceMenuAxialCutPlaneMenu.setItalic(viewPrefs.isUsingAxialCutPlane());
		surfaceMenuCoronalCutPlaneMenuAnt.setSelected(viewPrefs.getCoronalCutPlane()==1);
		surfaceMenuCoronalCutPlaneMenuPos.setSelected(viewPrefs.getCoronalCutPlane()==-1);
		surfaceMenuCoronalCutPlaneMenu.setItalic(viewPrefs.isUsingCoronalCutPlane());
		surfaceMenuSagittalCutPlaneMenuLeft.setSelected(viewPrefs.getSagittalCutPlane()==-1);
		surfaceMenuSagittalCutPlaneMenuRight.setSelected(viewPrefs.getSagittalCutPlane()==1);
		surfaceMenuSagittalCutPlaneMenu.setItalic(viewPrefs.isUsingSagittalCutPlane());

		// Checked only when all three orthogonal planes are in use. Two of three leaves it
		// unchecked.
		surfaceMenuAllCutPlanes.setSelected(viewPrefs.isUsingAxialCutPlane() && viewPrefs.isUsingCoronalCutPlane() && viewPrefs.isUsingSagittalCutPlane());
		surfaceMenuObliqueCutPlane.setSelected(viewPrefs.isUsingObliqueCutPlane());
		surfaceMenuAnimate.setSelected(renderer.isAnimating());
		
		// Measure is disabled while the renderer reports an oblique cut plane.
		surfaceMenuMeasure.setEnabled(!renderer.isObliqueCutPlane());
	}
	/**
	 * Mirrors view preferences and base-surface visibility into the View menu's check items.
	 */
	private void updateViewMenu(SurfaceViewer renderer) {
		SurfacePreferences viewPrefs = renderer.getPreferences();
		viewMenuCrosshairs.setSelected(viewPrefs.isShowCrosshairs());

		// showActivePlanes 0 clears both plane items, 1 checks only Main, and 2 checks only All.
		// Any other value leaves both as they were.
		if(viewPrefs.getShowActivePlanes() == 0){
			viewMenuAllSlicePlanes.setSelected(false);
			viewMenuMainSlicePlane.setSelected(false);
		} else if(viewPrefs.getShowActivePlanes() == 2){
			viewMenuAllSlicePlanes.setSelected(true);
			viewMenuMainSlicePlane.setSelected(false);
		} else if(viewPrefs.getShowActivePlanes() == 1){
			viewMenuAllSlicePlanes.setSelected(false);
			viewMenuMainSlicePlane.setSelected(true);
		}
		
		viewMenuOrientation.setSelected(viewPrefs.isShowOrientation());

		viewMenuShapes.setSelected(viewPrefs.isShowShapes());
		// Checked only when a base surface exists and is not hidden. With no base surface it is
		// unchecked.
		viewMenuSurface.setSelected(renderer.getBaseSurface() != null && !renderer.getBaseSurface().isHidden());
		viewMenuSlices.setSelected(viewPrefs.isShowSlices());
		viewMenuROIs.setSelected(viewPrefs.isShowDynamicROI());

		viewMenuRuler.setSelected(viewPrefs.isShowRuler());
		viewMenuAngle.setSelected(viewPrefs.isShowAngle());
	}
	private void updateWindowMenu(SurfaceViewer renderer) {

		// A null frame leaves the item unchecked rather than failing.
		windowMenuSticky.setSelected(renderer.getFrame() != null && renderer.getFrame().isSticky());

	}

	/**
	 * Create map of menu items and names
	 */
	private void createMenuItemMap()
	{
		//get all fields
		Field[] allFields = this.getClass().getDeclaredFields();

		//for edach field
		for (Field field : allFields)
		{
			//if its of type JMenuItem, then add to map
			if (JMenuItem.class.isAssignableFrom(field.getType()) && !JMenu.class.isAssignableFrom(field.getType()))
			{
				// createMenuItemMap scans only the fields declared in this class. Local items such
				// as Save As or Zoom In, and fields that are still null, never reach the maps.
				JMenuItem item = null;
				
				try
				{
					// Only fields whose declared type is JMenuItem or a subclass that is not a
					// menu pass the check above. Fields declared as MangoMenu or an array are
					// never recorded. field.get works without setAccessible because the fields
					// belong to this class.
					item = (JMenuItem)field.get(this);
				}
				catch (IllegalArgumentException ex)
				{
					// On a reflection failure the field is logged and skipped, and the scan goes
					// on with the remaining fields.
					AppLogger.error(ex);
				}
				catch (IllegalAccessException ex)
				{
					AppLogger.error(ex);
				}

				if (item != null)
				{
					// The component name keys MENU_ACTION_MAP. Blank or null names are not stored,
					// so such an item can be found only by its text.
					String name = item.getName();
					
					if (StringUtils.isNotBlank(name))
					{
						MENU_ACTION_MAP.put(name, item);
					}
					
					// Text keys MENU_NAME_MAP. Two fields with the same text leave only the one
					// scanned last.
					String text = item.getText();
					
					if (StringUtils.isNotBlank(text))
					{
						MENU_NAME_MAP.put(text, item);
					}
				}
			}
		}
    }

	/**
	 * Clear all accelerators keys
	 */
	private void clearAllAccelerators()
	{
		// Only items keyed by name are cleared. Items reachable only by text, and the Window
		// menu's local items, keep their accelerators.
		Collection<JMenuItem> items = MENU_ACTION_MAP.values();
		
		for (JMenuItem item : items)
		{
			item.setAccelerator(null);
		}
	}
	
	/**
	 * Change/set all the accelerators based on user preferences
	 */
	public void updateAllAccelerators(String[] actions)
	{
		//first clear all accelerators
		clearAllAccelerators();
		
		//set selected accelerators
		for (int ctr = 0; ctr < actions.length; ctr++)
		{
			// The position in the array picks the key. actions[0] gets the first code in
			// FUNCTION_KEY_CODES, actions[1] the second, and so on, with no modifier.
			String actionLabel = actions[ctr];
			// A name with no matching item is skipped but still uses up its index. So {"X",
			// unknown, "Y"} gives Y the third code, not the second.
			JMenuItem item = MENU_ACTION_MAP.get(actionLabel);
			
			//set accelerator for selected function
			if (item != null)
			{
				// Clearing first means an item dropped from the list loses its old key. An item
				// named twice keeps the key from its later position.
				item.setAccelerator(KeyStroke.getKeyStroke(MangoPreferences.FUNCTION_KEY_CODES.get(ctr), 0));
			}
		}
	}
	
	/**
	 * Get the menu item for the specified action
	 * @param action the action name or the menu text
	 * @return the menu item, or null if none matches
	 */
	public JMenuItem getMenuItem(String action)
	{
		// The name map is tried first and the text map is the fallback. A string that is one
		// item's name and another's text returns the item it names.
		JMenuItem item = MENU_ACTION_MAP.get(action);
		
		if (item == null)
		{
			// Null when neither map has the string, for example for items built only as locals.
			item = MENU_NAME_MAP.get(action);
		}
		
		return item;
	}

}
