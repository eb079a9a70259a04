/*
 * Builds the Swing menu bar for the surface viewer and keeps its check marks, fonts and changing
 * contents in step with the renderer's state. create() runs one builder per top-level menu. Each
 * builder stores its items in fields and registers this object as the menu's listener. create()
 * then calls updateMenu once, so the first display already shows the current state. Whenever any
 * of the six top-level menus opens, menuSelected runs updateMenu again: the view, surface and
 * window menus only have their selection and fonts refreshed, while the shapes and export menus
 * are cleared and rebuilt. Every item is bound to a SurfaceAction on the same renderer and
 * identified by a string, and getMenuItem finds built items again by their visible text.
 */
package edu.garsalio.ric.visualization.surface;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.PluginManager;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceReader;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Marker;
import edu.garsalio.ric.visualization.surface.primitives.MarkerLine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.vecmath.Point3d;

/**
 * SurfaceFrameMenu.java
 * 
 * <p>Description: Manage the menu bar for the Surface Viewer 
 * 
 */
public class SurfaceFrameMenu implements MenuListener {
    
    /**
     * Reference to the SurfaceRenderer
     */
	private final SurfaceRenderer renderer;

	/**
	 * The menu bar
	 */
	private JMenuBar menuBar;

	/**
	 * Currently added plugin items, searched by getMenuItem
	 */
	private JMenuItem [] currentPlugins;
	
	/**
	 * The file menu
	 */
	private JMenu fileMenu;
	
	/**
	 * File Menu Items
	 */
	private JMenuItem fileMenuInfo;
    
    /**
     * Save As menu item
     */
    private JMenuItem fileSaveAs;
    
    /**
     * Export menu
     */
    private JMenu fileExportMenu;
	
	/**
	 * The view menu
	 */
	private JMenu viewMenu;	
	
	/**
	 * View menu items
     */
    private JCheckBoxMenuItem viewMenuOrientation;	
	/**
	 * Created only when the renderer is not suppressing text rendering; otherwise this field stays
	 * null, as does viewMenuOrientation above it.
	 */
	private JCheckBoxMenuItem viewMenuPosition;
    private JCheckBoxMenuItem viewMenuCrosshairs;
    private JCheckBoxMenuItem viewMenuAllSlicePlanes;
    /**
     * Together with viewMenuAllSlicePlanes this mirrors the renderer's active-planes preference;
     * updateViewMenu holds the mapping from its numeric values to the two check marks.
     */
    private JCheckBoxMenuItem viewMenuMainSlicePlane;
    private JCheckBoxMenuItem viewMenuShapes;
    /**
     * Checked by updateViewMenu only when a base surface exists and is not hidden; a missing base
     * surface leaves it unchecked.
     */
    private JCheckBoxMenuItem viewMenuSurface;
    private JCheckBoxMenuItem viewMenuSlices;
	
	/**
	 * The surface menu
	 */
	private JMenu surfaceMenu;
	
	/**
	 * Surface menu items
	 */
	private JMenuItem surfaceMenuAppearanceMenuColor;
	/**
	 * Plain action items; no update method changes their state after construction.
	 */
	private JMenuItem surfaceMenuAppearanceMenuLighting;
	private JMenuItem surfaceMenuAppearanceMenuBackground;
	
    /**
     * Submenu titled "View" nested inside the Surface menu, separate from the top-level View menu
     * held in viewMenu.
     */
    private JMenu surfaceMenuPositionMenu;
    private JMenuItem surfaceMenuPositionMenuReset;
    /**
     * The six direction items show a short label such as "Superior" but keep the full string, such
     * as "View Superior", as their action command.
     */
    private JMenuItem surfaceMenuPositionMenuSuperior;
    private JMenuItem surfaceMenuPositionMenuInferior;
    private JMenuItem surfaceMenuPositionMenuAnterior; 
    private JMenuItem surfaceMenuPositionMenuPosterior;
    private JMenuItem surfaceMenuPositionMenuLeft;
    private JMenuItem surfaceMenuPositionMenuRight;
    private JMenuItem surfaceMenuPositionMenuSave;
    private JMenuItem surfaceMenuPositionMenuGoto;
    
    private JMenu surfaceMenuMeasureMenu;
    /**
     * Surface-wide measure items; the shapes menu builds its own Measure submenu for each listed
     * shape.
     */
    private JMenuItem surfaceMenuMeasureMenuArea;
    private JMenuItem surfaceMenuMeasureMenuVolume;
    
	/**
	 * updateSurfaceMenu checks this only when the axial, coronal and sagittal cut planes are all
	 * in use at once.
	 */
	private JCheckBoxMenuItem surfaceMenuAllCutPlanes;
	/**
	 * Each axis submenu holds two checkboxes: updateSurfaceMenu checks the first for a plane value
	 * of -1 and the second for 1, and sets the submenu title in italics while that axis's cut
	 * plane is in use.
	 */
	private JMenu surfaceMenuAxialCutPlaneMenu;
	private JCheckBoxMenuItem surfaceMenuAxialCutPlaneMenuSup;
	private JCheckBoxMenuItem surfaceMenuAxialCutPlaneMenuInf;
	
	private JMenu surfaceMenuCoronalCutPlaneMenu;
    private JCheckBoxMenuItem surfaceMenuCoronalCutPlaneMenuAnt;
    private JCheckBoxMenuItem surfaceMenuCoronalCutPlaneMenuPos;
	
    private JMenu surfaceMenuSagittalCutPlaneMenu;
    private JCheckBoxMenuItem surfaceMenuSagittalCutPlaneMenuLeft;
    private JCheckBoxMenuItem surfaceMenuSagittalCutPlaneMenuRight;
	
	/**
	 * Checked from the preference that reports whether the oblique cut plane is in use.
	 */
	private JCheckBoxMenuItem surfaceMenuObliqueCutPlane;
	
	// Animate
	private JCheckBoxMenuItem surfaceMenuAnimate;
    
    // Shapes
    private JMenu shapesMenu;
    /**
     * The shapes menu items are recreated on every rebuild. These fields hold the items from the
     * last rebuild that created them. Hide All, Remove All and Measure All keep their older
     * objects when a later rebuild leaves them out.
     */
    private JMenuItem shapesMenuLoad;
	private JMenuItem shapesMenuAddOverlay;
	private JMenuItem shapesMenuAddROI;
	private JMenuItem shapesMenuAddLogical;
	private JMenuItem shapesMenuHideAll;
	private JMenuItem shapesMenuRemoveAll;
	private JMenuItem shapesMenuMeasureAll;
	
	// Plugins
	private JMenu pluginsMenu;
	/**
	 * Created only outside applet mode, together with the rest of the plugins menu.
	 */
	private JMenuItem pluginMenuGetMore;
	
	// Window menu
	private JMenu windowMenu;
	
	// Window menu items
    private JMenuItem windowMenuMaximize;
    private JMenuItem windowMenuMinimize;
    private JMenuItem windowMenuZoomIn;
    private JMenuItem windowMenuZoomOut;
    /**
     * Exists only outside applet mode; updateWindowMenu tests isApplet before touching it.
     */
    private JCheckBoxMenuItem windowMenuSticky;
    
    
    /**
     * Constructor
     * 
     * @param renderer
     */
    public SurfaceFrameMenu(SurfaceRenderer renderer){
        // Single source of every state shown in the menus; it is also handed to each SurfaceAction
        // built here.
        this.renderer = renderer;
    }    
    
    /**
     * Create the menu bar
     * 
     * @return The JMenuBar containing the menus
     */
    public JMenuBar create(){
    	// Create the menu bar
		menuBar = new JMenuBar();
		
        // File Menu
		menuBar.add(makeFileMenu(renderer));
		
		// View Menu
		menuBar.add(makeViewMenu(renderer));
		
		// Surface Menu
		menuBar.add(makeSurfaceMenu(renderer));
		
		// Shapes Menu
		menuBar.add(makeShapesMenu(renderer));
		
		// Plugin menu
		if (!renderer.isApplet()) {
			// In applet mode the plugins menu is never built, so pluginsMenu and currentPlugins
			// stay null.
			menuBar.add(makePluginsMenu(renderer));
		}
		
		// Window Menu
		menuBar.add(makeWindowMenu(renderer));

		// Must run after every builder above, since the update methods dereference the item fields
		// those builders assign. This call also fills the shapes menu, which makeShapesMenu leaves
		// empty.
		updateMenu(renderer);
		
		// Caller owns the returned bar; this object keeps references to its menus so later updates
		// can change them in place.
		return menuBar;
    }
    
    /**
     * Create the file menu
     * 
     * @param renderer
     * @return JMenu the file menu
     */
    private JMenu makeFileMenu(SurfaceRenderer renderer) {
        
        // Every menu here uses 8-pixel-high JToolBar separators as vertical spacing between groups
        // of items.
        fileMenu = new JMenu("File");
        fileMenu.setFont(MENU_FONT);
        
        // Space
        fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Surface Info
        fileMenuInfo = new JMenuItem(new SurfaceAction("Surface Info", renderer));
        fileMenuInfo.setFont(MENU_FONT);
        fileMenuInfo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));        
        fileMenu.add(fileMenuInfo);
        
        // Space
        if (!renderer.isApplet()) {
            // Save As and Export exist only outside applet mode. In an applet fileExportMenu stays
            // null, which is why updateExportMenu checks isApplet first.
            fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
            
            // Save As
            fileSaveAs = new JMenuItem(new SurfaceAction("Save As...", renderer));
            fileSaveAs.setFont(MENU_FONT);
            fileMenu.add(fileSaveAs);
            
            // Export Menu
            fileExportMenu = new JMenu("Export");
            fileExportMenu.setFont(MENU_FONT);
            // Fills the submenu right away so it has contents before the File menu is first
            // opened.
            updateExportMenu();
            fileMenu.add(fileExportMenu);

        }
        
        fileMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Registering the listener means opening File refreshes the whole bar, including
        // rebuilding the Export submenu and the shapes menu.
        fileMenu.addMenuListener(this);
        
        return fileMenu;
    }

    /**
     * Create the view menu
     * 
     * @param renderer
     * @return
     */
    private JMenu makeViewMenu(SurfaceRenderer renderer) {
        
        viewMenu = new JMenu("View");
        viewMenu.setFont(MENU_FONT);
        
        // Orientation and Position are only offered when the renderer is not suppressing text
        // rendering; updateViewMenu checks for null accordingly.
        if (!renderer.isSuppressingTextRendering()) {
            // Space
            viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
            
            // Show Orientation
            viewMenuOrientation = new JCheckBoxMenuItem(new SurfaceAction("Orientation", renderer));
            viewMenuOrientation.setFont(MENU_FONT);
            viewMenu.add(viewMenuOrientation);
            
            // Position
            viewMenuPosition = new JCheckBoxMenuItem(new SurfaceAction("Position", renderer));
            viewMenuPosition.setFont(MENU_FONT);
            viewMenu.add(viewMenuPosition);
        }
        
        // Space
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Crosshairs
        viewMenuCrosshairs = new JCheckBoxMenuItem(new SurfaceAction("Crosshairs", renderer));
        viewMenuCrosshairs.setFont(MENU_FONT);
        viewMenu.add(viewMenuCrosshairs);
        
        // Space
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // All Slice Planes
        viewMenuAllSlicePlanes = new JCheckBoxMenuItem(new SurfaceAction("All Slice Planes", renderer));
        viewMenuAllSlicePlanes.setFont(MENU_FONT);
        viewMenu.add(viewMenuAllSlicePlanes);
        
        // Main Slice Planes
        viewMenuMainSlicePlane = new JCheckBoxMenuItem(new SurfaceAction("Main Slice Plane", renderer));
        viewMenuMainSlicePlane.setFont(MENU_FONT);
        viewMenu.add(viewMenuMainSlicePlane);
        
        // Space
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Shapes
        viewMenuShapes = new JCheckBoxMenuItem(new SurfaceAction("Shapes", renderer));
        viewMenuShapes.setFont(MENU_FONT);
        viewMenu.add(viewMenuShapes);
        
        // Surface
        viewMenuSurface = new JCheckBoxMenuItem(new SurfaceAction("Surface", renderer));
        viewMenuSurface.setFont(MENU_FONT);
        viewMenu.add(viewMenuSurface);
        
        // Slices
        viewMenuSlices = new JCheckBoxMenuItem(new SurfaceAction("Slices", renderer));
        viewMenuSlices.setFont(MENU_FONT);
        viewMenu.add(viewMenuSlices);
        
        // Space
        viewMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Opening View triggers updateMenu, so its check marks reflect the preferences at the
        // moment it is shown.
        viewMenu.addMenuListener(this);
        
        return viewMenu;
    }
    
    /**
     * Create the surface menu
     * 
     * @param renderer
     * @return
     */
    private JMenu makeSurfaceMenu(SurfaceRenderer renderer) {
        surfaceMenu = new JMenu("Surface");
        surfaceMenu.setFont(MENU_FONT);
        
        surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Background
        surfaceMenuAppearanceMenuBackground = new JMenuItem(new SurfaceAction("Background...", renderer));
        surfaceMenuAppearanceMenuBackground.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuAppearanceMenuBackground);
        
        // Material
        surfaceMenuAppearanceMenuColor = new JMenuItem(new SurfaceAction("Material...", renderer));
        surfaceMenuAppearanceMenuColor.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuAppearanceMenuColor);
        
        // Lighting
        surfaceMenuAppearanceMenuLighting = new JMenuItem(new SurfaceAction("Lighting...", renderer));
        surfaceMenuAppearanceMenuLighting.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuAppearanceMenuLighting);
        
        surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // View
        surfaceMenuPositionMenu = new JMenu("View");
        // Builds the nested "View" submenu that holds the default, six direction and save or
        // restore view items.
        surfaceMenuPositionMenu.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuPositionMenu);
        
        // Reset surface position to default
        surfaceMenuPositionMenuReset = new JMenuItem(new SurfaceAction("Default", renderer));
        surfaceMenuPositionMenuReset.setFont(MENU_FONT);
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuReset);
        
        surfaceMenuPositionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // View Superior
        surfaceMenuPositionMenuSuperior = new JMenuItem(new SurfaceAction("View Superior", renderer));
        surfaceMenuPositionMenuSuperior.setFont(MENU_FONT);
        // The label is shortened after construction while the action command below keeps the
        // longer key, so the text a user sees differs from the command string.
        surfaceMenuPositionMenuSuperior.setText("Superior");
        surfaceMenuPositionMenuSuperior.setActionCommand("View Superior");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuSuperior);
        
        // View Inferior
        surfaceMenuPositionMenuInferior = new JMenuItem(new SurfaceAction("View Inferior", renderer));
        surfaceMenuPositionMenuInferior.setFont(MENU_FONT);
        surfaceMenuPositionMenuInferior.setText("Inferior");
        surfaceMenuPositionMenuInferior.setActionCommand("View Inferior");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuInferior);
        
        // View Anterior
        surfaceMenuPositionMenuAnterior = new JMenuItem(new SurfaceAction("View Anterior", renderer));
        surfaceMenuPositionMenuAnterior.setFont(MENU_FONT);
        surfaceMenuPositionMenuAnterior.setText("Anterior");
        surfaceMenuPositionMenuAnterior.setActionCommand("View Anterior");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuAnterior);
        
        // View Posterior
        surfaceMenuPositionMenuPosterior = new JMenuItem(new SurfaceAction("View Posterior", renderer));
        surfaceMenuPositionMenuPosterior.setFont(MENU_FONT);
        surfaceMenuPositionMenuPosterior.setText("Posterior");
        surfaceMenuPositionMenuPosterior.setActionCommand("View Posterior");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuPosterior);
        
        // View Left
        surfaceMenuPositionMenuLeft = new JMenuItem(new SurfaceAction("View Left", renderer));
        surfaceMenuPositionMenuLeft.setFont(MENU_FONT);
        surfaceMenuPositionMenuLeft.setText("Left");
        surfaceMenuPositionMenuLeft.setActionCommand("View Left");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuLeft);
        
        // View Right
        surfaceMenuPositionMenuRight = new JMenuItem(new SurfaceAction("View Right", renderer));
        surfaceMenuPositionMenuRight.setFont(MENU_FONT);
        surfaceMenuPositionMenuRight.setText("Right");
        surfaceMenuPositionMenuRight.setActionCommand("View Right");
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuRight);
        
        surfaceMenuPositionMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Save View
        surfaceMenuPositionMenuSave = new JMenuItem(new SurfaceAction("Save", renderer));
        surfaceMenuPositionMenuSave.setFont(MENU_FONT);
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuSave);
        
        // Goto View
        surfaceMenuPositionMenuGoto = new JMenuItem(new SurfaceAction("Go To Saved", renderer));
        surfaceMenuPositionMenuGoto.setFont(MENU_FONT);
        surfaceMenuPositionMenu.add(surfaceMenuPositionMenuGoto);
        
        surfaceMenuMeasureMenu = new JMenu("Measure");
        surfaceMenuMeasureMenu.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuMeasureMenu);
        
        // Measure items take their labels from the action strings given here; nothing later
        // changes them.
        surfaceMenuMeasureMenuArea = new JMenuItem(new SurfaceAction("Surface Area", renderer));
        surfaceMenuMeasureMenuArea.setFont(MENU_FONT);
        surfaceMenuMeasureMenu.add(surfaceMenuMeasureMenuArea);
        
        surfaceMenuMeasureMenuVolume = new JMenuItem(new SurfaceAction("Volume", renderer));
        surfaceMenuMeasureMenuVolume.setFont(MENU_FONT);
        surfaceMenuMeasureMenu.add(surfaceMenuMeasureMenuVolume);
        
        // Space
        surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // All Cutplanes
        surfaceMenuAllCutPlanes = new JCheckBoxMenuItem(new SurfaceAction("All Cut Planes", renderer));
        // Its check mark is derived in updateSurfaceMenu from the three per-axis flags, not stored
        // separately.
        surfaceMenuAllCutPlanes.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuAllCutPlanes);
        
        // Axial Cutplane
        surfaceMenuAxialCutPlaneMenu = new JMenu("Axial Cut Plane");
        surfaceMenuAxialCutPlaneMenu.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuAxialCutPlaneMenu);
        
        // Superior Cutplane
        surfaceMenuAxialCutPlaneMenuSup = new JCheckBoxMenuItem(new SurfaceAction("Superior", renderer));
        // Axial checkbox pair: updateSurfaceMenu checks this one for axial plane value -1 and the
        // next one for 1.
        surfaceMenuAxialCutPlaneMenuSup.setFont(MENU_FONT);
        surfaceMenuAxialCutPlaneMenu.add(surfaceMenuAxialCutPlaneMenuSup);
        
        // Inferior Cutplane
        surfaceMenuAxialCutPlaneMenuInf = new JCheckBoxMenuItem(new SurfaceAction("Inferior", renderer));
        surfaceMenuAxialCutPlaneMenuInf.setFont(MENU_FONT);
        surfaceMenuAxialCutPlaneMenu.add(surfaceMenuAxialCutPlaneMenuInf);
        
        // Coronal Cutplane
        surfaceMenuCoronalCutPlaneMenu = new JMenu("Coronal Cut Plane");
        surfaceMenuCoronalCutPlaneMenu.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuCoronalCutPlaneMenu);
        
        // Anterior Cutplane
        surfaceMenuCoronalCutPlaneMenuAnt = new JCheckBoxMenuItem(new SurfaceAction("Anterior", renderer));
        surfaceMenuCoronalCutPlaneMenuAnt.setFont(MENU_FONT);
        surfaceMenuCoronalCutPlaneMenu.add(surfaceMenuCoronalCutPlaneMenuAnt);
        
        // Posterior Cutplane
        surfaceMenuCoronalCutPlaneMenuPos = new JCheckBoxMenuItem(new SurfaceAction("Posterior", renderer));
        surfaceMenuCoronalCutPlaneMenuPos.setFont(MENU_FONT);
        surfaceMenuCoronalCutPlaneMenu.add(surfaceMenuCoronalCutPlaneMenuPos);
        
        // Sagittal Cutplane
        surfaceMenuSagittalCutPlaneMenu = new JMenu("Sagittal Cut Plane");
        surfaceMenuSagittalCutPlaneMenu.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuSagittalCutPlaneMenu);
        
        // Left Cutplane
        surfaceMenuSagittalCutPlaneMenuLeft = new JCheckBoxMenuItem(new SurfaceAction("Left", renderer));
        surfaceMenuSagittalCutPlaneMenuLeft.setFont(MENU_FONT);
        surfaceMenuSagittalCutPlaneMenu.add(surfaceMenuSagittalCutPlaneMenuLeft);
        
        // Right Cutplane
        surfaceMenuSagittalCutPlaneMenuRight = new JCheckBoxMenuItem(new SurfaceAction("Right", renderer));
        surfaceMenuSagittalCutPlaneMenuRight.setFont(MENU_FONT);
        surfaceMenuSagittalCutPlaneMenu.add(surfaceMenuSagittalCutPlaneMenuRight);
        
        // Oblique Cutplane
        surfaceMenuObliqueCutPlane = new JCheckBoxMenuItem(new SurfaceAction("Oblique Cut Plane", renderer));
        surfaceMenuObliqueCutPlane.setFont(MENU_FONT);
        surfaceMenu.add(surfaceMenuObliqueCutPlane);
        
        // Space
        surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Animate
        surfaceMenuAnimate = new JCheckBoxMenuItem(new SurfaceAction("Animate", renderer));
        surfaceMenuAnimate.setFont(MENU_FONT);        
        surfaceMenu.add(surfaceMenuAnimate);
        
        surfaceMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Opening the Surface menu reruns updateMenu, refreshing cut plane checks, italic submenu
        // titles and the Animate state.
        surfaceMenu.addMenuListener(this);
        
        return surfaceMenu;
    }
    
    /**
     * Create the shapes menu
     * 
     * @param renderer
     * @return
     */
    private JMenu makeShapesMenu(SurfaceRenderer renderer) {
        // Left empty on purpose; updateShapesMenu fills it, first from create() and then each time
        // any top-level menu opens.
        shapesMenu = new JMenu("Shapes");
        shapesMenu.setFont(MENU_FONT);
        shapesMenu.addMenuListener(this);
        return shapesMenu;
    }

    /**
     * Build the plugins menu
     * 
     * @param renderer
     */
    private JMenu makePluginsMenu(SurfaceRenderer renderer) {

        // Create the menu item
        pluginsMenu = new JMenu("Plugins");
        pluginsMenu.setFont(MENU_FONT);

        // Get More Plugins
        pluginMenuGetMore = new JMenuItem(new SurfaceAction("Get More Plugins...", renderer));
        // The italic font sets this fixed entry apart from the plugin entries listed after it.
        pluginMenuGetMore.setFont(MENU_FONT_ITALIC);
        pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        pluginsMenu.add(pluginMenuGetMore);

        // Add plugins if there are any
        if (Mango.getSurfacePluginMap().size() > 0) {
            pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

            // One item per map key, in the key set's iteration order. Keys are cast to String. The
            // visible text is the bare name, and the command adds a "Plugin| " prefix, so a key
            // "Foo" gives text "Foo" and command "Plugin| Foo".
            Set<?> names = Mango.getSurfacePluginMap().keySet();
            Iterator<?> it = names.iterator();
            while (it.hasNext()) {

            	// Get the plugin names
                String name = (String)it.next();
            	
                // Mango plugins
                JMenuItem tempItem = new JMenuItem(new SurfaceAction("Plugin| " + name, renderer));
                tempItem.setText(name);
                tempItem.setActionCommand("Plugin| " + name);
                tempItem.setFont(MENU_FONT);
                pluginsMenu.add(tempItem);
            }

        }
        
        pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

    	// Now we need to keep a reference to the current menu items
        currentPlugins = new JMenuItem[pluginsMenu.getItemCount()];
    	for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
    		currentPlugins[ctr] = pluginsMenu.getItem(ctr);
    	}
        
    	pluginsMenu.addMenuListener(this);
    	
        return pluginsMenu;
    }    

    /**
     * Create the window menu
     * 
     * @param renderer
     * @return
     */
    private JMenu makeWindowMenu(SurfaceRenderer renderer) {
        windowMenu = new JMenu("Window");
        windowMenu.setFont(MENU_FONT);
        
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Maximize
        windowMenuMaximize = new JMenuItem(new SurfaceAction("Maximize", renderer));
        windowMenuMaximize.setFont(MENU_FONT);
        windowMenu.add(windowMenuMaximize);
        
        // Minimize
        windowMenuMinimize = new JMenuItem(new SurfaceAction("Minimize", renderer));
        windowMenuMinimize.setFont(MENU_FONT);
        windowMenuMinimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuMinimize);
        
        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        // Zoom In
        windowMenuZoomIn = new JMenuItem(new SurfaceAction("Zoom In", renderer));
        windowMenuZoomIn.setFont(MENU_FONT);
        // Zoom In and Zoom Out pair the plus and minus keys with the same platform shortcut
        // modifier used for Minimize.
        windowMenuZoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuZoomIn);
        
        // Zoom Out
        windowMenuZoomOut = new JMenuItem(new SurfaceAction("Zoom Out", renderer));
        windowMenuZoomOut.setFont(MENU_FONT);
        windowMenuZoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        windowMenu.add(windowMenuZoomOut);
        
        // The sticky item exists only outside applet mode, which updateWindowMenu checks before
        // reading windowMenuSticky.
        if (!renderer.isApplet()) {
            windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

            // Sticky
            windowMenuSticky = new JCheckBoxMenuItem(new SurfaceAction("Stick to Slice Viewer", renderer));
            windowMenuSticky.setFont(MENU_FONT);
            windowMenu.add(windowMenuSticky);
        }

        windowMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        
        windowMenu.addMenuListener(this);
        
        return windowMenu;
    }    
    
    /**
     * Updates the entire menu bar
     */
    public void updateMenu(SurfaceRenderer renderer){
        // Each helper reads the renderer on its own, so their order does not matter. The shapes
        // and export helpers discard and rebuild their menus, which makes every call relatively
        // costly.
        updateViewMenu(renderer);
        updateSurfaceMenu(renderer);
        updateShapesMenu(renderer);
        updateWindowMenu(renderer);
        updateExportMenu();
    }    
    
    /**
     * Update the view menu
     */
    private void updateViewMenu(SurfaceRenderer renderer) {
        
        // Update Crosshairs
        SurfacePreferences viewPrefs = renderer.getPreferences();
        // Preferences are read fresh on every update instead of being cached, so changes made
        // elsewhere appear the next time a menu opens.
        viewMenuCrosshairs.setSelected(viewPrefs.isShowCrosshairs());
        
        // Update Slices
        if (viewPrefs.getShowActivePlanes() == 0){
            viewMenuAllSlicePlanes.setSelected(false);
            viewMenuMainSlicePlane.setSelected(false);
        } else if (viewPrefs.getShowActivePlanes() == 2){
            viewMenuAllSlicePlanes.setSelected(true);
            viewMenuMainSlicePlane.setSelected(false);
        } else if (viewPrefs.getShowActivePlanes() == 1){
            viewMenuAllSlicePlanes.setSelected(false);
            viewMenuMainSlicePlane.setSelected(true);
        }
        
        // Update Orientation (only present when text rendering isn't suppressed)
        if (viewMenuOrientation != null) {
            viewMenuOrientation.setSelected(viewPrefs.isShowOrientation());
        }
        
        // Shapes
        viewMenuShapes.setSelected(viewPrefs.isShowShapes());
        
        // Surface
        viewMenuSurface.setSelected(renderer.getBaseSurface() != null && !renderer.getBaseSurface().isHidden());
        
        // Slices
        viewMenuSlices.setSelected(viewPrefs.isShowSlices());
        
    }
    
    /**
     * Update Surface Menu
     * 
     */
    private void updateSurfaceMenu(SurfaceRenderer renderer) {
        
        // Update the axial, coronal and sagittal cut plane items
        SurfacePreferences viewPrefs = renderer.getPreferences();
        // Axial value -1 checks Superior and 1 checks Inferior; any other value, such as 0, clears
        // both. The coronal and sagittal pairs below follow the same rule.
        surfaceMenuAxialCutPlaneMenuSup.setSelected(viewPrefs.getAxialCutPlane() == -1);
        surfaceMenuAxialCutPlaneMenuInf.setSelected(viewPrefs.getAxialCutPlane() == 1);
        // The italic submenu title shows that this axis's cut plane is in use even while the
        // submenu is closed.
        if (viewPrefs.isUsingAxialCutPlane()) {
    		surfaceMenuAxialCutPlaneMenu.setFont(MENU_FONT_ITALIC);
        } else {
    		surfaceMenuAxialCutPlaneMenu.setFont(MENU_FONT);
        }
        surfaceMenuCoronalCutPlaneMenuAnt.setSelected(viewPrefs.getCoronalCutPlane() == -1);
        surfaceMenuCoronalCutPlaneMenuPos.setSelected(viewPrefs.getCoronalCutPlane() == 1);
        if (viewPrefs.isUsingCoronalCutPlane()) {
        	surfaceMenuCoronalCutPlaneMenu.setFont(MENU_FONT_ITALIC);
        } else {
        	surfaceMenuCoronalCutPlaneMenu.setFont(MENU_FONT);
        }
        surfaceMenuSagittalCutPlaneMenuLeft.setSelected(viewPrefs.getSagittalCutPlane() == -1);
        surfaceMenuSagittalCutPlaneMenuRight.setSelected(viewPrefs.getSagittalCutPlane() == 1);
        if (viewPrefs.isUsingSagittalCutPlane()) {
        	surfaceMenuSagittalCutPlaneMenu.setFont(MENU_FONT_ITALIC);
        } else {
        	surfaceMenuSagittalCutPlaneMenu.setFont(MENU_FONT);
        }
        
        // Check if animating
        surfaceMenuAnimate.setSelected(renderer.isAnimating());
        
        // Check if All Cut Planes are being used
        surfaceMenuAllCutPlanes.setSelected(viewPrefs.isUsingAxialCutPlane() 
        									&& viewPrefs.isUsingCoronalCutPlane() 
        									&& viewPrefs.isUsingSagittalCutPlane());
        
        // Oblique Cut Plane
        surfaceMenuObliqueCutPlane.setSelected(viewPrefs.isUsingObliqueCutPlane());
    }
    
    /**
     * Rebuilds the shapes menu from nothing. It adds the fixed Load and Add items, with each Add
     * item enabled only when the viewer has overlays, logicals or ROIs. It then adds one submenu
     * for each non-base shape, each marker and each marker line. It ends with Hide/Show All,
     * Remove All and, when warranted, Measure All. Because this runs whenever a menu opens, these
     * submenus list the renderer's collections as they stand at that moment.
     */
    private void updateShapesMenu(SurfaceRenderer renderer) {
    	// Clearing first is required because this runs on every menu opening; without it each
    	// opening would append another full copy of the items.
    	shapesMenu.removeAll();
    	shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

    	// Check for overlays, ROIs and logicals
        boolean hasOverlays = renderer.getViewer().hasOverlays();
        boolean hasROI = renderer.getViewer().getROIManager().hasROI();
        // A null logical manager counts as having no logicals, which leaves Add Logical disabled
        // instead of failing.
        boolean hasLogical = renderer.getViewer().getLogicalManager() != null && renderer.getViewer().getLogicalManager().hasLogicals();
        
        // Load from File
        shapesMenuLoad = new JMenuItem(new SurfaceAction("Load from File...", renderer));
        shapesMenuLoad.setFont(MENU_FONT);
        shapesMenu.add(shapesMenuLoad);

        // Add Overlay
        shapesMenuAddOverlay = new JMenuItem(new SurfaceAction("Add Overlay...", renderer));
        shapesMenuAddOverlay.setFont(MENU_FONT);
        shapesMenuAddOverlay.setEnabled(hasOverlays);
        shapesMenu.add(shapesMenuAddOverlay);

        // Add Logical
        shapesMenuAddLogical = new JMenuItem(new SurfaceAction("Add Logical...", renderer));
        shapesMenuAddLogical.setFont(MENU_FONT);
        shapesMenuAddLogical.setEnabled(hasLogical);
        shapesMenu.add(shapesMenuAddLogical);

        // Add ROI
        shapesMenuAddROI = new JMenuItem(new SurfaceAction("Add ROI...", renderer));
        shapesMenuAddROI.setFont(MENU_FONT);
        shapesMenuAddROI.setEnabled(hasROI);
        shapesMenu.add(shapesMenuAddROI);

        // Create a menu item for each current shape
        Vector<CompositeSurface> shapes = renderer.getShapes();
        Iterator<CompositeSurface> it = shapes.iterator();
        shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));

        // Check if there were previous shapes so that the Hide All and
        // Remove All options can be displayed.
        boolean addedShapes = false;
        boolean measureableAddedShapes = false;

        // The base surface is not listed here
        while (it.hasNext()) {
            CompositeSurface shape = it.next();
            // The base surface is skipped so it never gets a per-shape submenu.
            if (!shape.isBaseSurface()) {
                addedShapes = true;
                measureableAddedShapes = true;

                String name = shape.getName();
                
                // The submenu
                JMenu nameMenu = new JMenu(name);

                nameMenu.setFont(MENU_FONT);
                
                // Material Menu item
                JMenuItem color = new JMenuItem(new SurfaceAction(
                                "Material Shape" + shape.hashCode(),
                                renderer));
                color.setText("Material...");
                color.setActionCommand("Material Shape" + shape.hashCode());
                color.setFont(MENU_FONT);
                
                // Measure Menu
                JMenu measureMenu = new JMenu("Measure");
                measureMenu.setFont(MENU_FONT);	
                // This submenu is added here and again further down. A second add to the same
                // parent moves the component, so it ends up after the Transform checkbox.
                nameMenu.add(measureMenu);
                
                // Measure Area
                JMenuItem areaItem = new JMenuItem(new SurfaceAction("Measure Area Shape" + shape.hashCode(), renderer));
                areaItem.setFont(MENU_FONT);
                areaItem.setText("Surface Area");
                areaItem.setActionCommand("Measure Area Shape" + shape.hashCode());
                measureMenu.add(areaItem);
                
                // Measure Volume
                JMenuItem volumeItem = new JMenuItem(new SurfaceAction("Measure Volume Shape" + shape.hashCode(), renderer));
                volumeItem.setFont(MENU_FONT);
                volumeItem.setText("Volume");
                volumeItem.setActionCommand("Measure Volume Shape" + shape.hashCode());
                measureMenu.add(volumeItem);
                
                // Transform
                JCheckBoxMenuItem useTransform = new JCheckBoxMenuItem(new SurfaceAction("Transform" + shape.hashCode(), renderer));
                useTransform.setText("Transform");
                useTransform.setActionCommand("Transform" + shape.hashCode());
                // The Transform check mark is read from the shape on each rebuild.
                useTransform.setSelected(shape.isUseTransform());
                useTransform.setFont(MENU_FONT);
                
                // Hide
                JMenuItem hide = new JMenuItem();
                hide.setAction(new SurfaceAction("Hide Shape" + shape.hashCode(), renderer));
                // The label flips between Hide and Show with the shape's visibility, while the
                // command stays "Hide Shape" plus the hashCode in both cases.
                hide.setText(shape.isVisible() ? "Hide" : "Show");
                hide.setActionCommand("Hide Shape" + shape.hashCode());
                hide.setFont(MENU_FONT);
                
                // Remove
                JMenuItem remove = new JMenuItem(new SurfaceAction("Remove Shape" + shape.hashCode(), renderer));
                remove.setText("Remove");
                remove.setActionCommand("Remove Shape" + shape.hashCode());
                remove.setFont(MENU_FONT);

                // Add the items to the sub-menu
                nameMenu.add(color);
                nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
                nameMenu.add(useTransform);
                nameMenu.add(measureMenu);
                nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
                nameMenu.add(hide);
                nameMenu.add(remove);

                // Add the sub-menu to the main menu
                shapesMenu.add(nameMenu);
            }
        }
        
        // Next do the Markers
        Collection<Marker> markers = renderer.getMarkers();
        Iterator<Marker> itMarkers = markers.iterator();
        while (itMarkers.hasNext()) {
            addedShapes = true;
        	Marker marker = itMarkers.next();
        	// A marker is identified by its toString value, which serves both as the submenu title
        	// and as the suffix of every command built for it.
        	String coorStr = marker.toString();
            JMenu nameMenu = new JMenu(coorStr);
            
            // Markers that have a sync object get the plain font, and markers without one are
            // shown in italics; marker lines below use the same rule.
            if (marker.getSyncObject() != null) {
            	nameMenu.setFont(MENU_FONT);
            } else {
            	nameMenu.setFont(MENU_FONT_ITALIC);
            }

        	// First add a Go To menu item
        	JMenuItem gotoItem = new JMenuItem(new SurfaceAction("Marker Goto" + coorStr, renderer));
        	gotoItem.setText("Go To");
        	gotoItem.setActionCommand("Marker Goto" + coorStr);
        	gotoItem.setFont(MENU_FONT);
        	
        	// Add the line to menu item
        	JMenu lineMenu = new JMenu("Line To");
        	lineMenu.setFont(MENU_FONT);
        	// Lists every other marker, skipping any whose string equals this one. An entry is
        	// enabled only when renderer.hasLine finds no existing line between the two points, so
        	// duplicate lines cannot be chosen.
        	Iterator<Marker> itMarkersLine = markers.iterator();
        	while (itMarkersLine.hasNext()) {
        		Marker markerLine = itMarkersLine.next();
        		String markerStr = markerLine.toString();
        		if (!markerStr.equals(coorStr)) {
	        		JMenuItem lineItem = new JMenuItem(new SurfaceAction(markerStr, renderer));
	        		// The command joins both marker strings with a bar, for example "Marker Line
	        		// ToA|B" for source A and target B.
	        		lineItem.setActionCommand("Marker Line To" + coorStr + "|" + markerStr);
	        		lineItem.setFont(MENU_FONT);
	    			lineItem.setEnabled(!renderer.hasLine(marker.getPoint(), markerLine.getPoint()));
	        		lineMenu.add(lineItem);
        		}
        	}

        	// Optionally add algorithmic line to:
        	JMenu lineSurfaceMenu = new JMenu("Surface To");
        	lineSurfaceMenu.setFont(MENU_FONT);
        	itMarkersLine = markers.iterator();
        	// Records whether any surface-derived target was listed, since an empty Surface To
        	// submenu is not shown.
        	boolean surfacePointsAdded = false;
        	while (itMarkersLine.hasNext()) {
        		Marker markerLine = itMarkersLine.next();
        		String markerStr = markerLine.toString();
        		// Only markers that come from the surface and differ from this one are offered as
        		// surface-path targets; the enabled check uses hasSurfaceLine instead of hasLine.
        		if (markerLine.isFromSurface() && !markerStr.equals(coorStr)) {
	        		JMenuItem lineItem = new JMenuItem(new SurfaceAction(markerStr, renderer));
	        		lineItem.setActionCommand("Marker Surface To" + coorStr + "|" + markerStr);
	        		lineItem.setFont(MENU_FONT);
	    			lineItem.setEnabled(!renderer.hasSurfaceLine(marker.getPoint(), markerLine.getPoint()));
	    			surfacePointsAdded = true;
	        		lineSurfaceMenu.add(lineItem);
        		}
        	}
        	
        	
        	// Also add a "current position"
        	// Line to current
        	JMenuItem lineSelect = new JMenuItem(new SurfaceAction("Marker Line To Current" + coorStr, renderer));
        	lineSelect.setText("Current Coordinate");
        	lineSelect.setActionCommand("Marker Line To Current" + coorStr);
        	lineSelect.setFont(MENU_FONT);
        	lineMenu.add(lineSelect);
        	
        	// Hide
        	JMenuItem hide = new JMenuItem();
        	hide.setAction(new SurfaceAction("Marker Hide" + coorStr, renderer));
        	hide.setText(marker.isVisible() ? "Hide" : "Show");
        	hide.setActionCommand("Marker Hide" + coorStr);
        	hide.setFont(MENU_FONT);
        	
        	// Remove
        	JMenuItem remove = new JMenuItem(new SurfaceAction("Marker Remove" + coorStr, renderer));
        	remove.setText("Remove");
        	remove.setActionCommand("Marker Remove" + coorStr);
        	remove.setFont(MENU_FONT);
        	
        	// Add the items
        	nameMenu.add(gotoItem);
        	nameMenu.add(lineMenu);
        	// Surface To is attached only when this marker itself comes from the surface and at
        	// least one other surface marker was listed. Otherwise the submenu built above is
        	// dropped.
        	if (marker.isFromSurface() && surfacePointsAdded) {
        		nameMenu.add(lineSurfaceMenu);
        	}
        	nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        	nameMenu.add(hide);
        	nameMenu.add(remove);
        	
            // Add the sub-menu to the main menu
            shapesMenu.add(nameMenu);            
        }
        
        // Marker Lines
        Collection<MarkerLine> markerLines = renderer.getMarkerLines();
        Iterator<MarkerLine> itMarkerLines = markerLines.iterator();
        while (itMarkerLines.hasNext()) {
            addedShapes = true;
            measureableAddedShapes = true;
        	MarkerLine ml = itMarkerLines.next();
        	// The line's end point is what new lines start from, both for the target filter and
        	// the hasLine check below.
        	Point3d endPoint = ml.getEndPoint();
        	String coorStr = ml.toString();
            JMenu nameMenu = new JMenu(coorStr);

            if (ml.getSyncObject() != null) {
            	nameMenu.setFont(MENU_FONT);
            } else {
            	nameMenu.setFont(MENU_FONT_ITALIC);
            }
            
        	// First add a Go To Next menu item
        	JMenuItem gotoItem = new JMenuItem(new SurfaceAction("MarkerLine Goto Next" + coorStr, renderer));
        	gotoItem.setText("Go To Next");
        	gotoItem.setActionCommand("MarkerLine Goto Next" + coorStr);
        	gotoItem.setFont(MENU_FONT);
        	
        	// Add the line to menu item
        	JMenu lineMenu = new JMenu("Line To");
        	lineMenu.setFont(MENU_FONT);
        	Iterator<Marker> itMarkersLine = markers.iterator();
        	while (itMarkersLine.hasNext()) {
        		Marker markerLine = itMarkersLine.next();
        		String markerStr = markerLine.toString();
        		// Targets are filtered by point equality with the end point, unlike the marker
        		// loop above, which compares strings.
        		if (!endPoint.equals(markerLine.getPoint())) {
	        		JMenuItem lineItem = new JMenuItem(new SurfaceAction(markerStr, renderer));
	        		lineItem.setActionCommand("MarkerLine Line To" + coorStr + "|" + markerStr);
	        		lineItem.setFont(MENU_FONT);
	    			lineItem.setEnabled(!renderer.hasLine(ml.getEndPoint(), markerLine.getPoint()));
	        		lineMenu.add(lineItem);
        		}
        	}
        	
        	
        	// Also add a "current position"
        	// Line to current
        	JMenuItem lineSelect = new JMenuItem(new SurfaceAction("MarkerLine Line To Current" + coorStr, renderer));
        	lineSelect.setText("Current Coordinate");
        	lineSelect.setActionCommand("MarkerLine Line To Current" + coorStr);
        	lineSelect.setFont(MENU_FONT);
        	lineMenu.add(lineSelect);
        	
            // Measure
            JMenuItem measure = new JMenuItem(new SurfaceAction("MarkerLine Measure" + coorStr, renderer));
            measure.setText("Measure");
            measure.setActionCommand("MarkerLine Measure" + coorStr);
            measure.setFont(MENU_FONT);
        	
        	// Hide
        	JMenuItem hide = new JMenuItem();
        	hide.setAction(new SurfaceAction("MarkerLine Hide" + coorStr, renderer));
        	hide.setText(ml.isVisible() ? "Hide" : "Show");
        	hide.setActionCommand("MarkerLine Hide" + coorStr);
        	hide.setFont(MENU_FONT);
        	
        	// Remove
        	JMenuItem remove = new JMenuItem(new SurfaceAction("MarkerLine Remove" + coorStr, renderer));
        	remove.setText("Remove");
        	remove.setActionCommand("MarkerLine Remove" + coorStr);
        	remove.setFont(MENU_FONT);
        	
        	// Add the items
        	nameMenu.add(gotoItem);
        	nameMenu.add(lineMenu);
        	nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
            nameMenu.add(measure);
            nameMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        	nameMenu.add(hide);
        	nameMenu.add(remove);
        	
            // Add the sub-menu to the main menu
            shapesMenu.add(nameMenu);            
        }
        
        // Bulk actions appear only when at least one entry was listed, so with no shapes, markers
        // or lines the menu ends after the Add items and a separator.
        if (addedShapes) {
	        boolean hasVisibleShapes = renderer.hasVisibleShapes();
	        shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
	        
	        // Add a Hide / Remove All option
	        shapesMenuHideAll = new JMenuItem(new SurfaceAction("Hide All", renderer));
	        shapesMenuHideAll.setFont(MENU_FONT);
	        // The label follows renderer.hasVisibleShapes, but the command is always "Hide All"
	        // whether the label reads Hide All or Show All.
	        shapesMenuHideAll.setText(hasVisibleShapes ? "Hide All" : "Show All");
	        shapesMenuHideAll.setActionCommand("Hide All");
	        shapesMenu.add(shapesMenuHideAll);

	        shapesMenuRemoveAll = new JMenuItem(new SurfaceAction("Remove All", renderer));
	        shapesMenuRemoveAll.setFont(MENU_FONT);
	        shapesMenu.add(shapesMenuRemoveAll);

	        if (measureableAddedShapes) {
		        shapesMenuMeasureAll = new JMenuItem(new SurfaceAction("Measure All", renderer));
		        shapesMenuMeasureAll.setFont(MENU_FONT);
		        shapesMenu.add(shapesMenuMeasureAll);
	        }
	        shapesMenu.add(new JToolBar.Separator(new Dimension(0, 8)));
        }

    }  
    
    
    /**
     * Update the window menu
     */
    private void updateWindowMenu(SurfaceRenderer renderer) {
        
        // In applet mode windowMenuSticky was never created, so the check must come first. A null
        // frame counts as not sticky.
        if (!renderer.isApplet()) {
            // Update Sticky menu item
            windowMenuSticky.setSelected(renderer.getFrame() != null && renderer.getFrame().isSticky());
        }
        
    }
    
    /**
     * Required by MenuListener; a cancelled menu needs no refresh.
     */
    public void menuCanceled(MenuEvent me) {
        // Do nothing
    }

    /**
     * Runs whenever any of the six menus closes. It moves focus back to the frame and then asks
     * for it within that window on the canvas, so keyboard input reaches the 3D view again after
     * menu use.
     */
    public void menuDeselected(MenuEvent me) {
        
        renderer.getFrame().requestFocus();
        renderer.getCanvas().requestFocusInWindow();
    }

    /**
     * Refreshes the whole bar when any top-level menu opens, so opening File also rebuilds the
     * shapes and export menus.
     */
    public void menuSelected(MenuEvent me) {
        
        updateMenu(renderer);
    }

	/**
	 * Inserts an entry for a newly available plugin at index 1, just below the leading separator
	 * and above Get More Plugins..., and then takes a fresh currentPlugins snapshot. It relies on
	 * the plugins menu having been built, which create() does only outside applet mode.
	 */
	public void addPluginMenuItem(String text) {
        JMenuItem tempItem = new JMenuItem(new SurfaceAction(text, renderer));
        tempItem.setText(text);
        tempItem.setActionCommand("Plugin| " + text);
        tempItem.setFont(MENU_FONT);
        pluginsMenu.add(tempItem, 1);
        // The plugin map is checked as it stands at this call. On the first plugin the menu goes
        // from separator, Get More, separator to separator, new item, separator, Get More,
        // separator; later plugins are only inserted at index 1.
        if (Mango.getSurfacePluginMap().size() == 1) {
        	pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 8)), 2);        	
        }
        
    	// Now we need to keep a reference to the current menu items
        currentPlugins = new JMenuItem[pluginsMenu.getItemCount()];
    	for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
    		currentPlugins[ctr] = pluginsMenu.getItem(ctr);
    	}

	}
	
	/**
	 * Depth-first search of one menu in component order, returning the first item whose visible
	 * text equals the given text, or null. JMenu is tested before JMenuItem because JMenu extends
	 * JMenuItem, so submenu titles are never matched themselves and are searched into instead.
	 * Separators match neither test and are skipped.
	 */
	private JMenuItem findMenuItem(JMenu menu, String text) {
		Component [] comps = menu.getMenuComponents();
		if (comps != null) {
			for (int ctr = 0; ctr < comps.length; ctr++) {
				if (comps[ctr] instanceof JMenu) {
					JMenu jm = (JMenu)comps[ctr];
					JMenuItem jmi = findMenuItem(jm, text);
					if (jmi != null) {
						return jmi;
					}
				} else if (comps[ctr] instanceof JMenuItem) {
					JMenuItem jmi = (JMenuItem)comps[ctr];
					// Matching is exact and case-sensitive on the visible text, not on the action
					// command. Since the first match wins, "Remove" finds the Remove item of the
					// first listed shape, and "Superior" finds the direction item in the nested
					// View submenu before reaching the cut plane submenus.
					if (jmi.getText().equals(text)) {
						return jmi;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Goes through the menu system and finds the menu item with the desired text 
	 * (or null if the menu item isn't loaded).
	 *  
	 * @param text the text you are searching for
	 * @return the JMenuItem or null if not found
	 */
	public JMenuItem getMenuItem(String text) {
		// Menus are searched in the order File, View, Surface, Shapes, and then the plugin
		// snapshot; the Window menu is not searched.
		JMenuItem mi = findMenuItem(fileMenu, text);
		if (mi != null) return mi;
		
		mi = findMenuItem(viewMenu, text);
		if (mi != null) return mi;
		
        mi = findMenuItem(surfaceMenu, text);
        if (mi != null) return mi;
        
        mi = findMenuItem(shapesMenu, text);
        if (mi != null) return mi;
		
        // Now check the plugins
        if ((currentPlugins != null) && (currentPlugins.length > 0)) {
        	for (int ctr = 0; ctr < currentPlugins.length; ctr++) {
        		// Null slots are the separator positions recorded in the snapshot.
        		if (currentPlugins[ctr] != null && text.equals(currentPlugins[ctr].getText())) {
        			return currentPlugins[ctr];
        		}
        	}
        }
        
		return null;
	}    
    
    /**
     * Update the Export Menu
     */
    public void updateExportMenu() {
        
        // fileExportMenu exists only outside applet mode, so the whole rebuild is skipped in an
        // applet.
        if (!renderer.isApplet()) {
            
            fileExportMenu.removeAll();
            
            // Get all of the loaded formats
            Map<String, SurfaceFormat> allFormats = SurfaceReader.getLoadedFormats();
            
            // Formats are listed only when more than one is loaded. With exactly one or none, a
            // single disabled "No formats loaded" entry is shown instead.
            if (allFormats.size() > 1) {

                Collection<?> values = allFormats.values();
                Iterator<?> it = values.iterator();
                while (it.hasNext()) {
                    SurfaceFormat aFormat = (SurfaceFormat)it.next();
                    String name = PluginManager.getPluginName(aFormat);
                    
                    // The format whose plugin name is "Mango Surface Format" is never offered for
                    // export. For two loaded formats, one of them that one, the menu holds a
                    // single entry.
                    if (!name.equals("Mango Surface Format")) {
                        JMenuItem formatItem = new JMenuItem(new SurfaceAction("As " + name + "...", renderer));
                        formatItem.setFont(MENU_FONT);
                        // The command has no space between prefix and name, while the label wraps
                        // the name, so a format named X gets command "Export AsX" and text "As
                        // X...".
                        formatItem.setActionCommand("Export As" + name);
                        formatItem.setText("As " + name + "...");
                        fileExportMenu.add(formatItem);
                    }
                }
            
            } else {
                // The placeholder has no action and is disabled, so choosing it does nothing.
                JMenuItem formatItem = new JMenuItem("No formats loaded");
                formatItem.setFont(MENU_FONT);
                formatItem.setEnabled(false);
                fileExportMenu.add(formatItem);
            }
        }        
    }
    
    /**
     * The default Menu Font
     */
    public static final Font MENU_FONT = new Font("SansSerif", Font.PLAIN, 11);
    
    /**
     * Italic version of MENU_FONT
     */
    public static final Font MENU_FONT_ITALIC = new Font("SansSerif", Font.ITALIC, 11);
}
