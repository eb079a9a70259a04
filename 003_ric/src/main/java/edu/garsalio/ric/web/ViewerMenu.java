/*
 * Builds the applet's Swing menu bar and keeps its items in step with the viewer. The constructor
 * creates the File, Edit, View, Analysis, ROI, Image, Plugins and Help menus, with most items
 * wrapping a ViewerMenuAction made from the item's label, the applet and the viewer. Most menus
 * are inserted at fixed bar positions, so they must be built in constructor order. Opening any
 * JMenuSpecial calls update(), which reads viewer state (image loaded, working state, selections,
 * timepoint count) and sets each item's enabled, visible or checked flag. getMenuItem and
 * getFilter find items and built-in filters by name, and clear() drops every reference.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.mango.Filters;
import edu.garsalio.ric.roi.ROIManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The filter objects sobel3V, sobel3H, laplace4, gauss5_11, sliceAverage3 and cubeAverage3 are
 * used unqualified in initializeFiltersMenu, so they come in through the Filters interface. As a
 * MenuListener, menuSelected refreshes all menus.
 */
public class ViewerMenu implements MenuListener, Filters
{
	
	/**
	 * Set once in the constructor and passed to every ViewerMenuAction; nulled by clear(), after
	 * which the update methods would throw.
	 */
	private MangoApplet mango;
	/**
	 * Taken from the applet before any menu is built, because every action receives it. It may be
	 * null: update() then treats the menus as having no image loaded.
	 */
	private MangoAppletViewer viewer;
	
	protected JMenuBar mainMenuBar;
	
	/**
	 * With no comparator, the TreeSet keeps filters in their natural ordering, and that order
	 * becomes the order of the Filter submenu. Two filters that compare equal are stored once, so
	 * the set can end up with fewer than six entries.
	 */
	private TreeSet<Filter> filters = new TreeSet<Filter>();
	
	// Objects
	// Menus
	protected JMenu editFlip, viewMenu, analysisMenu, imageOpMenu, roiOpMenu, imageStats, roiStats, filter, fileMenu,
	editMenu, helpMenu, pluginsMenu;
	
	// Items
		// File
	protected JMenuItem fileAddTransform, fileAddOverlay, fileRemoveOverlay, fileRemoveTransform, fileParametric, fileRevert,
	loadImage, loadROI;
		// Edit
	protected JMenuItem editFlipLR, editFlipAP, editFlipSI, editOrigin, editMaxMin, editCopy, editPaste, 
	editSelectAll, editDeselectAll, editCut, editPixel, editNotes, editTimeseriesRange;
		// View
	protected JMenuItem viewResults, viewLowerCrosshairs, viewMainCrosshairs, viewROIMask,
	viewROIEdge, viewOverlaysCurrent, viewOverlaysAll, viewOrientation, viewROILinesMeasure, viewROILinesAngles,
	viewROIStats, viewMulti, viewOrtho, viewDataOrder;
		// Analysis
	protected JMenuItem analysisVolStats, analysisROIVolStats, analysisSliceStats, 
	analysisROISliceStats, analysisAllSliceStats, analysisAllROISliceStats, roiCounts, logicalManager,
	analysisHistrogram, analysisCrosssection, analysisTimeseries, analysisTimeStats, 
	analysisROITimeStats, analysisAllVolsStats, analysisAllROIVolsStats, windowMenuMinimize;
	
        // Utility Menu.
	
	protected JMenuItem utilityInfo;
	
		// ROI
	protected JMenuItem addROI, clearROI, undoROI, redoROI, propogateROI, shrinkWrapROI,
	convexHullROI, mathROI, arithmetic, reflectVertical, reflectHorizontal, transformTools,
	closeROI, openROI, dilateROI, erodeROI, shapesROI;
		// Options
	protected JMenuItem smartToolsOption;
		// Help Menu
	protected JMenuItem instructionsHelp;
		// Image Menu
	protected JMenuItem rankFilter, viewSurface;
		// Keyboard Shortcuts Menu
	protected JMenuItem windowMax, windowMin, windowIncrement, windowDecrement;
	
		// Plugins
	protected JMenuItem[] oldItemFunctionsKeys, currentPlugins, currentFilters;
	protected JMenuItem getMorePlugins;
		// Help
	protected JMenuItem helpUserGuide, helpVersion, helpLicense, helpDesktop,
	helpForum, troubleShooting, navReference;
	
	// FONT_SIZE: Size for most menu items, checkboxes, etc.
	public static final int FONT_SIZE = 12;
	
	/** Constructor.
	 * Calls the functions to generate and activate the menu system.
	 * @param	applet	Applet that owns the viewer.
	 */
	public ViewerMenu(MangoApplet applet)
	{
		// Create JMenuBar to hold menus.
		mainMenuBar = new JMenuBar();
		
		// Set height to design value.
		mainMenuBar.setPreferredSize( new Dimension( mainMenuBar.getPreferredSize().width, 20 ) );
		// The height is pinned at 20 pixels for both preferred and maximum size, while the width
		// stays free: the preferred width is whatever the bar reports, and the maximum width is
		// unbounded.
		mainMenuBar.setMaximumSize( new Dimension( Integer.MAX_VALUE, 20 ) );
		// Set etched border.
		mainMenuBar.setBorder( BorderFactory.createEtchedBorder() );
		// Create and add menus.
		mango = applet;
		// Must come before the makeAndAdd calls, since each action is created with the viewer
		// reference as it stands at that moment.
		viewer = mango.getViewer();
		
		// The order matters. Each menu is inserted at an explicit index (File 0, Edit 1, View 2,
		// Analysis 3, ROI 4, Image 5, Plugins 6), and Container.add throws
		// IllegalArgumentException if the index is greater than the current component count. Edit
		// at index 1, for example, needs File already present. Help is appended last, after
		// horizontal glue.
		makeAndAddFileMenu();
		makeAndAddEditMenu();
		makeAndAddViewMenu();
		makeAndAddAnalysisMenu();
		makeAndAddROIMenu();
		makeAndAddImageMenu();
		makeAndAddPluginsMenu();
		makeAndAddHelpMenu();
		
		// Enable items as needed.
		update();
	}
	
	/** Clean up method.
	 * Clears references for all items.
	 */
	public void clear()
	{
        
		// Nulls the applet, viewer, bar and item references so they can be collected. Afterwards
		// update() would throw NullPointerException: with viewer null it still calls
		// updateFileMenu, which dereferences mango. The instance should not be used again.
		mango = null;
		viewer = null;
		mainMenuBar = null;
		// The null check lets clear() run a second time without failing on the already-discarded
		// set.
		if(filters != null)
		{
			filters.clear();
			filters = null;
		}
		pluginsMenu = null;
		helpMenu = null;
		editMenu = null;
		fileMenu = null;
		filter = null;
		roiStats = null;
		imageStats = null;
		roiOpMenu = null;
		imageOpMenu = null;
		analysisMenu = null;
		viewMenu = null;
		editFlip = null;
		troubleShooting = null;
		helpForum = null;
		helpDesktop = null;
		helpLicense = null;
		helpVersion = null;
		helpUserGuide = null;
		getMorePlugins = null;
		windowDecrement = null;
		windowIncrement = null;
		windowMin = null;
		windowMax = null;
		viewSurface = null;
		rankFilter = null;
		instructionsHelp = null;
		smartToolsOption = null;
		shapesROI = null;
		erodeROI = null;
		dilateROI = null;
		openROI = null;
		closeROI = null;
		transformTools = null;
		reflectHorizontal = null;
		reflectVertical = null;
		arithmetic = null;
		mathROI = null;
		convexHullROI = null;
		shrinkWrapROI = null;
		propogateROI = null;
		redoROI = null;
		undoROI = null;
		clearROI = null;
		addROI = null;
		utilityInfo = null;
		windowMenuMinimize = null;
		analysisAllROIVolsStats = null;
		analysisAllVolsStats = null;
		analysisROITimeStats = null;
		analysisTimeStats = null;
		analysisTimeseries = null;
		analysisCrosssection = null;
		analysisHistrogram = null;
		analysisAllROISliceStats = null;
		analysisAllSliceStats = null;
		analysisROISliceStats = null;
		analysisSliceStats = null;
		analysisROIVolStats = null;
		analysisVolStats = null;
		viewDataOrder = null;
		viewOrtho = null;
		viewMulti = null;
		viewROIStats = null;
		viewROILinesAngles = null;
		viewROILinesMeasure = null;
		viewOrientation = null;
		viewOverlaysAll = null;
		viewOverlaysCurrent = null;
		viewROIEdge = null;
		viewROIMask = null;
		viewMainCrosshairs = null;
		viewLowerCrosshairs = null;
		viewResults = null;
		editTimeseriesRange = null;
		editNotes = null;
		editPixel = null;
		editCut = null;
		editDeselectAll = null;
		editSelectAll = null;
		editPaste = null;
		editCopy = null;
		editMaxMin = null;
		editOrigin = null;
		editFlipSI = null;
		editFlipAP = null;
		editFlipLR = null;
		loadROI = null;
		loadImage = null;
		fileRevert = null;
		fileParametric = null;
		fileRemoveTransform = null;
		fileRemoveOverlay = null;
		fileAddOverlay = null;
		fileAddTransform = null;
		oldItemFunctionsKeys = null;
		currentPlugins = null;
		currentFilters = null;
	}
	
	/* MenuListener methods. */
	/** Occurs when the menu is "canceled"
	 * by the exit of the menu without the mouse's selection.
	 */
	public void menuCanceled( MenuEvent event ) { }
	/** Occurs when the menu has been deselected.
	 */
	public void menuDeselected( MenuEvent event ) { }
	/** @param 	event	Standard MenuEvent.
	 * Occurs when the menu has been selected.
	 */
	public void menuSelected( MenuEvent event )
	{
		// Recomputes every menu's item states so they match the viewer at the moment a menu is
		// opened.
		update();
	}

		
		/**
		 * Inner (non-static) class, so each item holds a reference to this ViewerMenu and can read
		 * FONT_SIZE. Every constructor applies the same look: plain SansSerif at FONT_SIZE with a
		 * 4-pixel right padding.
		 */
		class JMenuItemSpecial extends JMenuItem{
                
                private static final long serialVersionUID = 1L;
				
				/**
				 * The action supplies the item's text, enabled state and handler. The font and
				 * border are set afterwards, so they are not taken from the action.
				 */
				public JMenuItemSpecial( AbstractAction action ) {
					super( action );
					
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
				
				/**
				 * Builds an item from a label alone, with no action attached. setAction can add
				 * one later.
				 */
				public JMenuItemSpecial( String name ) {
					super( name );
					
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
				
				/**
				 * Same as the action constructor, but isItalics picks Font.ITALIC instead of
				 * Font.PLAIN.
				 */
				public JMenuItemSpecial( AbstractAction action, boolean isItalics ){
					super( action );
					
					setFont( new Font(	"SansSerif", 
										isItalics ? Font.ITALIC : Font.PLAIN, 
										FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
		}
		
		/**
		 * Check-box counterpart of JMenuItemSpecial, with the same font and padding. Its checked
		 * state is set from viewer state in updateViewMenu.
		 */
		class JCheckBoxMenuItemSpecial extends JCheckBoxMenuItem{
                
                private static final long serialVersionUID = 1L;
				public JCheckBoxMenuItemSpecial( AbstractAction action ) {
					super( action );
					
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
				
				/**
				 * Lets an item exist before its action. The View menu relies on this: paired items
				 * must both exist before either action is built.
				 */
				public JCheckBoxMenuItemSpecial( String name )
				{
					super( name );
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
		}
		
		/**
		 * Radio-button counterpart with the same font and 4-pixel padding.
		 */
		class JRadioButtonMenuItemSpecial extends JRadioButtonMenuItem{
                
                private static final long serialVersionUID = 1L;
				public JRadioButtonMenuItemSpecial( AbstractAction action )	{
					super( action );
					
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
				
				public JRadioButtonMenuItemSpecial( String name ) {
					super( name );
					
					setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
					setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
				}
		}
		
		/**
		 * Menu class used for top-level menus and submenus (Flip Orientation, Image Statistics,
		 * ROI Statistics, Filter). Its padding is 6 pixels rather than 4. Each instance registers
		 * its own listener, so opening any of these menus, including a submenu, reruns the full
		 * update().
		 */
		class JMenuSpecial extends JMenu {
                
            private static final long serialVersionUID = 1L;  
			public JMenuSpecial( String name ) {
				super( name );
				
				setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
				setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 6 ) );
				addMenuListener(
						new MenuListener() {
							
							public void menuCanceled( MenuEvent event ) { }
							
							public void menuDeselected( MenuEvent event ) { }
							
							// updateMenu() forwards to update(), which reevaluates every menu, not
							// just the one being opened.
							public void menuSelected( MenuEvent event ) {
								updateMenu();
							}
						}
				);
				addMouseListener(
						new MouseAdapter() {
							
							@Override
							public void mouseEntered( MouseEvent event ) {
								
							}
							
							@Override
							public void mouseExited( MouseEvent event ) {
								
							}

						}
				);
			}
		}
	// Make Menu Components
	public void makeAndAddHelpMenu()
	{
		// Each help item gets only a label plus the applet and viewer, so the label string is the
		// only thing that tells one ViewerMenuAction from another.
		helpMenu = new JMenuSpecial("Help");
			
		helpUserGuide = new JMenuItemSpecial(
			new ViewerMenuAction(
					"User Guide",
					mango, viewer
			)
		);
		
		navReference = new JMenuItemSpecial(
				new ViewerMenuAction(
						"Keyboard Reference",
						mango, viewer
				)
			);
		
		helpVersion = new JMenuItemSpecial(
			new ViewerMenuAction(
					"About Mango",
					mango, viewer
			)
		);
		helpLicense = new JMenuItemSpecial(
			new ViewerMenuAction(
					"License Agreement",
					mango, viewer
			)
		);
		helpDesktop = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Get Desktop Version",
					mango, viewer
			)
		);
		helpForum = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Visit Forum",
					mango, viewer
			)
		);		
		
		troubleShooting = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Troubleshooting",
					mango, viewer
			)
		);
		
		// A 10-pixel-high JToolBar.Separator is used as vertical spacing and grouping throughout;
		// the menus open and close with one.
		helpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		helpMenu.add( helpVersion );
		helpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		helpMenu.add( helpUserGuide );
		helpMenu.add( navReference );
		helpMenu.add( troubleShooting );
		helpMenu.add( helpForum );
		helpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		helpMenu.add( helpDesktop );
		helpMenu.add( helpLicense );
		helpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		
		// The glue takes up the free width of the bar's horizontal layout, which pushes Help to
		// the right edge. Help is appended rather than inserted at an index, so it stays after any
		// menu placed earlier.
		mainMenuBar.add( Box.createHorizontalGlue() );
		mainMenuBar.add( helpMenu );
	}
	
	public void makeAndAddViewMenu()
	{
		// The View menu is made only of check-box items. Their checked and enabled states are not
		// set here; they are set by updateViewMenu on every update.
		viewMenu = new JMenuSpecial( "View" );
		
		// Both ROI items are created with plain labels before either action exists, because each
		// action receives its own item and then its partner.
		viewROIEdge = new JCheckBoxMenuItemSpecial("ROI Edge");
		viewROIMask = new JCheckBoxMenuItemSpecial("ROI Mask");
		// setAction replaces the label-only configuration with the action's properties. The extra
		// item arguments after the viewer give the action access to its own check box and, for
		// pairs, the other check box.
		viewROIEdge.setAction(	
                    new ViewerMenuAction(
                            "ROI Edge",
                            mango, viewer, viewROIEdge, viewROIMask
		) );
		
                viewROIMask.setAction(
			new ViewerMenuAction(
					"ROI Mask",
					mango, viewer, viewROIMask, viewROIEdge
		) );
		
		// Overlay items follow the same pairing as the ROI items: each action gets its own item
		// first, then the other overlay item.
		viewOverlaysCurrent = new JCheckBoxMenuItemSpecial("Current Overlay");
		viewOverlaysAll = new JCheckBoxMenuItemSpecial("All Overlays");	
		
		viewOverlaysCurrent.setAction(
			new ViewerMenuAction(
					"Current Overlay",
					mango, viewer, viewOverlaysCurrent, viewOverlaysAll
		) );
		viewOverlaysAll.setAction(
			new ViewerMenuAction(
					"All Overlays",
					mango, viewer, viewOverlaysAll, viewOverlaysCurrent
		) );
		
		// Single-item toggles pass only their own check box to the action.
		viewLowerCrosshairs = new JCheckBoxMenuItemSpecial("Lower Crosshairs");
		viewLowerCrosshairs.setAction(
				new ViewerMenuAction(
						"Lower Crosshairs",
						mango, viewer, viewLowerCrosshairs
				)
			);
		
                viewMainCrosshairs = new JCheckBoxMenuItemSpecial("Main Crosshairs");
		viewMainCrosshairs.setAction(
				new ViewerMenuAction(
						"Main Crosshairs",
						mango, viewer, viewMainCrosshairs
				)
			);        
                
        viewOrientation = new JCheckBoxMenuItemSpecial("Orientation");
        viewOrientation.setAction(
            new ViewerMenuAction(
                "Orientation",
                mango, viewer, viewOrientation
            )
        );
		
		viewDataOrder = new JCheckBoxMenuItemSpecial("Data Order");
		viewDataOrder.setAction(
			new ViewerMenuAction(
					"Data Order",
					mango, viewer, viewDataOrder
				)
		);
		
		viewROIStats = new JCheckBoxMenuItemSpecial("ROI Slice Stats");
		viewROIStats.setAction(
			new ViewerMenuAction(
					"ROI Slice Stats",
					mango, viewer, viewROIStats
		) );
		viewROILinesMeasure = new JCheckBoxMenuItemSpecial("Ruler");
		viewROILinesMeasure.setAction(
			new ViewerMenuAction(
					"Ruler",
					mango, viewer, viewROILinesMeasure
		));
		viewROILinesAngles = new JCheckBoxMenuItemSpecial("Angle");
		viewROILinesAngles.setAction( 
			new ViewerMenuAction(
					"Angle",
					mango, viewer, viewROILinesAngles
		) );
		viewOrtho = new JCheckBoxMenuItemSpecial("Orthogonal Slices");
		viewOrtho.setAction(
			new ViewerMenuAction(
					"Orthogonal Slices",
					mango, viewer, viewOrtho
		) );	
		
		// Groups, separated by spacers: orientation; ruler and angle; crosshairs; ROI display and
		// stats; overlays. Several created items are not added to this menu but are still updated
		// and can be looked up through getMenuItem.
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		viewMenu.add( viewOrientation );
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		
                viewMenu.add( viewROILinesMeasure );
		viewMenu.add( viewROILinesAngles );
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		
                viewMenu.add( viewMainCrosshairs );
		viewMenu.add( viewLowerCrosshairs );
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
                
		viewMenu.add(viewROIEdge);
		viewMenu.add(viewROIMask);
		viewMenu.add( viewROIStats );
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		viewMenu.add( viewOverlaysCurrent );
		viewMenu.add( viewOverlaysAll );
		viewMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		
		// Index 2 puts View after File (0) and Edit (1), which must already be in the bar.
		mainMenuBar.add( viewMenu, 2 );
	}
	
	/**
	 * Rebuilds the Plugins menu from the applet's plugin names and returns true only if at least
	 * one name was found. For names {"A","B"} the menu becomes separator, A, B, separator,
	 * currentPlugins has length 2, and the result is true. With a null or empty list the menu is
	 * not cleared, currentPlugins is left as it was, and only a trailing separator is appended.
	 */
	public boolean initializePluginsMenu() {
		String[] allPlugins = mango.getPluginNames();
		boolean hasPlugins = false;
		
		if( allPlugins != null && allPlugins.length > 0 ) {
			int ctr = 0;
			
			// Clearing first means a repeat call replaces the plugin entries instead of adding
			// them again.
			pluginsMenu.removeAll();
			pluginsMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
			
			int num = allPlugins != null ? allPlugins.length : 0;
			currentPlugins = new JMenuItem[num];
			int index = 0;
			JMenuItemSpecial tempItem = null;
			
			
			if( allPlugins != null ) {
				for( ctr = 0; ctr < allPlugins.length; ctr++ ) {
					hasPlugins = true;
					tempItem = new JMenuItemSpecial(
							new ViewerMenuAction(
								allPlugins[ctr], 
								mango,
								viewer
							)
					);
					// The displayed text is set to the bare plugin name because getMenuItem
					// matches plugins by getText().
					tempItem.setText(allPlugins[ctr]);
					// The action command carries a "Plugin|" prefix, while the visible text stays
					// unprefixed.
					tempItem.setActionCommand("Plugin|" + allPlugins[ctr]);
					pluginsMenu.add(tempItem);	
					// index and ctr always advance together, so the array is filled in menu order
					// with no gaps.
					currentPlugins[index++] = tempItem;
				}
			}
		}
		pluginsMenu.add(new JToolBar.Separator(new Dimension(0,10)));
		return hasPlugins;
	}
	
	public void makeAndAddPluginsMenu()
	{
		// The menu is always created, because updatePluginsMenu iterates it on every update. It
		// only appears in the bar when plugins exist, at index 6 after Image.
		pluginsMenu = new JMenuSpecial("Plugins");
		
		boolean hasPlugins = initializePluginsMenu();
		
		if( hasPlugins )
		{
			mainMenuBar.add( pluginsMenu, 6 );
		}
	}
	
	public void makeAndAddFileMenu()
	{
		// Load items come first, then Image Info, then Reload and the removal items. Their
		// visibility and enabled states are decided later by updateFileMenu.
		fileMenu = new JMenuSpecial("File");
		fileAddOverlay = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Load Overlay...",
					mango, viewer
		));
		// getMenuShortcutKeyMask gives the platform's menu modifier (Ctrl on most systems, Command
		// on macOS). Shift plus that modifier plus O loads an overlay; the modifier plus O alone
		// loads an image.
		fileAddOverlay.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK )
		);
		loadImage = new JMenuItemSpecial(
				new ViewerMenuAction(
						"Load Image...",
						mango, viewer
			));
		loadImage.setAccelerator(
				KeyStroke.getKeyStroke( KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
			);
		fileParametric = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Load Parametric Overlay...",
					mango, viewer
		));
		loadROI = new JMenuItemSpecial(
				new ViewerMenuAction(
						"Load ROI...",
						mango, viewer
			));
	        utilityInfo = new JMenuItemSpecial(
				new ViewerMenuAction(
						"Image Info",
						mango, viewer
			)
	        );
		utilityInfo.setAccelerator(KeyStroke.getKeyStroke( KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		fileRevert = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Reload",
					mango, viewer
		));
		fileRemoveOverlay = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Remove All Overlays",
					mango, viewer
		));
		fileRemoveTransform = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Remove All Transforms",
					mango, viewer
		));
		// The leading spacer is added only when some load source exists (loader or an image,
		// overlay or ROI collection). That matches the condition under which updateFileMenu can
		// make loadImage visible.
		if(mango.canUseLoader() || 
				mango.hasImageCollection() || 
				mango.hasOverlayCollection() || 
				mango.hasROICollection())
		{
			fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
		}
		fileMenu.add(loadImage);
		fileMenu.add(fileAddOverlay);
		fileMenu.add(fileParametric);
		fileMenu.add(loadROI);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
		fileMenu.add(utilityInfo);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
		fileMenu.add(fileRevert);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
		fileMenu.add(fileRemoveOverlay);
		fileMenu.add(fileRemoveTransform);
		fileMenu.add(new JToolBar.Separator(new Dimension(0, 10)));
		// Index 0 makes File the leftmost menu; it must be inserted before the other index-based
		// menus.
		mainMenuBar.add(fileMenu, 0);
	}
	
	public void makeAndAddEditMenu()
	{
		// Shortcuts: the menu modifier plus A selects all, with Shift it deselects all, Z undoes
		// and Shift+Z redoes, and the Delete key with no modifier deletes.
		editMenu = new JMenuSpecial("Edit");
		
		editSelectAll = new JMenuItemSpecial(	
			new ViewerMenuAction(
					"Select All",
					mango, viewer
		));
		
		editSelectAll.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
		);
		
		editDeselectAll = new JMenuItemSpecial(	
			new ViewerMenuAction(
					"Deselect All",
					mango, viewer
		));
		
		editDeselectAll.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK )
		);
		clearROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Delete",
					mango, viewer
		));
		
		// A modifier value of 0 makes the plain Delete key trigger the item.
		clearROI.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 )
		);
		
		undoROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Undo",
					mango, viewer
		));
		
		undoROI.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() )
		);
		
		redoROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Redo",
					mango, viewer
		));
		
		redoROI.setAccelerator(
			KeyStroke.getKeyStroke( KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK )
		);
		
		// Flip Orientation is a submenu. Its three items are enabled by both updateEditMenu and
		// updateImageMenu.
		editFlip = new JMenuSpecial( "Flip Orientation" );
		editFlip.setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
		editFlipLR = new JMenuItemSpecial(
			new ViewerMenuAction("Left-Right", mango, viewer
		));
		
		editFlipAP = new JMenuItemSpecial(
			new ViewerMenuAction("Anterior-Posterior", mango, viewer
		));
		
		editFlipSI = new JMenuItemSpecial(
			new ViewerMenuAction("Superior-Inferior", mango, viewer
		));
		
		editFlip.add( editFlipLR );
		editFlip.add( editFlipAP );		
		editFlip.add( editFlipSI );
		
		editOrigin = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Origin...",
					mango, viewer
		));
		
		editMaxMin = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Update to Image Range",
					mango, viewer
		));
		
		editTimeseriesRange = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Update to Time-series Range",
					mango, viewer
		));
		
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		editMenu.add( undoROI );
		editMenu.add( redoROI );
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		editMenu.add( clearROI );
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		editMenu.add( editSelectAll );
		editMenu.add( editDeselectAll );
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		editMenu.add( editFlip );
		editMenu.add( editOrigin );
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		editMenu.add( editMaxMin );
		editMenu.add( editTimeseriesRange );
		editMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		// Index 1 places Edit directly after File.
		mainMenuBar.add( editMenu, 1 );
	}
	
	/**
	 * Each statistics item is built with its full name, then setText shortens the visible label
	 * while setActionCommand keeps the full name. The image and ROI versions therefore look the
	 * same in their two submenus but send different commands. For example, analysisTimeStats shows
	 * "Time-series" but sends "Time-series Stats", and analysisROITimeStats shows "Time-series"
	 * but sends "Time-series ROI Stats".
	 */
	public void makeAndAddAnalysisMenu()
	{
		// Time-series statistics for an image.
		analysisTimeStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Time-series Stats",
					mango, viewer
		));
		analysisTimeStats.setText("Time-series");
		analysisTimeStats.setActionCommand("Time-series Stats");
		// Time-series statistics for an ROI.
		analysisROITimeStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Time-series ROI Stats",
					mango, viewer
		) );
		analysisROITimeStats.setText("Time-series");
		analysisROITimeStats.setActionCommand("Time-series ROI Stats");
		// All Volumes statistics for an image.
		analysisAllVolsStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"All Volumes Stats",
					mango, viewer
		));
		analysisAllVolsStats.setText("All Volumes");
		analysisAllVolsStats.setActionCommand("All Volumes Stats");
		// All Volumes statistics for an ROI.
		analysisAllROIVolsStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"All Volumes ROI Stats",
					mango, viewer
		));
		analysisAllROIVolsStats.setText("All Volumes");
		analysisAllROIVolsStats.setActionCommand("All Volumes ROI Stats");
		// Volume statistics for an image.
		analysisVolStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Volume Stats",
					mango, viewer
		) );
		// No setText here: updateAnalysisMenu later relabels this item "Volume" or "Current
		// Volume", while the command stays "Volume Stats".
		analysisVolStats.setActionCommand("Volume Stats");
		// Volume statistics for an ROI.
		analysisROIVolStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Volume ROI Stats",
					mango, viewer
		));
		analysisROIVolStats.setActionCommand("Volume ROI Stats");
		// Current slice statistics for an image.		
		analysisSliceStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Current Slice Stats",
					mango, viewer
		));
		analysisSliceStats.setText("Current Slice");
		analysisSliceStats.setActionCommand("Current Slice Stats");
		// Current slice statistics for an ROI.
		analysisROISliceStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Current Slice ROI Stats",
					mango, viewer
		));
		analysisROISliceStats.setText("Current Slice");
		analysisROISliceStats.setActionCommand("Current Slice ROI Stats");
		// All slice statistics for an image.
		analysisAllSliceStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"All Slices Stats",
					mango, viewer
		));
		analysisAllSliceStats.setText("All Slices");
		analysisAllSliceStats.setActionCommand("All Slices Stats");
		// All slice statistics for an ROI.
		analysisAllROISliceStats = new JMenuItemSpecial(
			new ViewerMenuAction(
					"All Slices ROI Stats",
					mango, viewer
		));
		analysisAllROISliceStats.setText("All Slices");
		analysisAllROISliceStats.setActionCommand("All Slices ROI Stats");
		// ROI Counts
		roiCounts = new JMenuItemSpecial(
			new ViewerMenuAction(
					"ROI Counts",
					mango, viewer
		));
		// Logical manager
		logicalManager = new JMenuItemSpecial(
			new ViewerMenuAction(	
					"Logical Overlays",
					mango, viewer
		));
		
		// The two ROI items start disabled until the first update decides from the ROI selection
		// whether they can run.
		analysisROIVolStats.setEnabled( false );
		analysisROISliceStats.setEnabled( false );
		
		analysisMenu = new JMenuSpecial( "Analysis" );
							
		// The submenus get the same SansSerif font that JMenuSpecial already applies.
		imageStats = new JMenuSpecial( "Image Statistics" );
		imageStats.setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
		roiStats = new JMenuSpecial( "ROI Statistics" );
		roiStats.setFont( new Font( "SansSerif", Font.PLAIN, FONT_SIZE ) );
		
		analysisHistrogram = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Histogram",
					mango, viewer
		));
		analysisCrosssection = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Cross-section",
					mango, viewer
		));
		analysisTimeseries = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Time-series",
					mango, viewer
		));
		
		analysisMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		analysisMenu.add( imageStats );
		analysisMenu.add( roiStats );
		analysisMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		analysisMenu.add( roiCounts );
		analysisMenu.add( logicalManager );
		analysisMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		analysisMenu.add( analysisHistrogram );
		analysisMenu.add( analysisCrosssection );
		analysisMenu.add( analysisTimeseries );
		analysisMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		// Items are added to their submenus after the submenus are added to the Analysis menu.
		// Swing reads menu contents when the menu opens, so this order has no effect.
		imageStats.add( analysisTimeStats );
		imageStats.add( analysisAllVolsStats );
		imageStats.add( analysisVolStats );
		imageStats.add( analysisAllSliceStats );
		imageStats.add( analysisSliceStats );
		roiStats.add( analysisROITimeStats );
		roiStats.add( analysisAllROIVolsStats );
		roiStats.add( analysisROIVolStats );
		roiStats.add( analysisAllROISliceStats );
		roiStats.add( analysisROISliceStats );
		
		// Index 3 places Analysis after View.
		mainMenuBar.add( analysisMenu, 3 );
	}
	
	/** Returns mainMenuBar.
	 * @return	mainMenuBar	JMenuBar containing all program menus.
	 */
	public JMenuBar getMenuBar()
	{
		// Returns null after clear().
		return mainMenuBar;
	}

	/**
	 * rankFilter must be created before initializeFiltersMenu runs, because that method places
	 * rankFilter at the top of the Filter submenu rather than directly in the Image menu.
	 */
	public void makeAndAddImageMenu()
	{
		arithmetic = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Image Calculator...",
					mango, viewer
		));
		rankFilter = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Rank Filter...",
					mango, viewer
		));
		transformTools = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Transform...",
					mango, viewer
		));
		
		// Menus
		imageOpMenu = new JMenuSpecial("Image");
		// Must exist before initializeFiltersMenu, which clears and fills this submenu.
		filter = new JMenuSpecial("Filter");
		
		initializeFiltersMenu();
		
		// Created with only a label. When a viewer exists, its action is replaced by the viewer's
		// surface-render action. With no viewer it has no action until setViewSurfaceAction is
		// called.
		viewSurface = new JMenuItemSpecial("Build Surface...");
		
		if( viewer != null ){
			viewSurface.setAction(
				viewer.getSurfaceRenderAction()
			);
		}
		
		imageOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		imageOpMenu.add( arithmetic );
		imageOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		imageOpMenu.add( transformTools );
		imageOpMenu.add( filter );
		imageOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );		
		// The surface item is only placed in the menu when the applet can load surfaces, but it
		// always exists, so updateImageMenu can set its state safely.
		if( mango.canLoadSurface() ) {
			imageOpMenu.add( viewSurface );
			imageOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		}
		
		// Index 5 follows ROI at 4, so makeAndAddROIMenu has to run first.
		mainMenuBar.add( imageOpMenu, 5 );
	}
	
	/**
	 * viewSurface is created in makeAndAddImageMenu, so this must be called after that method.
	 * setAction also takes the text and enabled state from the new action.
	 */
	public void setViewSurfaceAction( AbstractAction action ) {
		viewSurface.setAction( action );
	}
	
	/**
	 * The field names differ from the labels: addROI is "Threshold to ROI..." and shapesROI is
	 * "Add ROI...". getMenuItem maps by label, so use the label strings when looking items up.
	 */
	public void makeAndAddROIMenu()
	{
		addROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Threshold to ROI...",
					mango, viewer
		));
		shapesROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Add ROI...",
					mango, viewer
		));
		propogateROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Propagate...",
					mango, viewer
		));
		shrinkWrapROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Shrink Wrap...",
					mango, viewer
		));
		convexHullROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Convex Hull",
					mango, viewer
		));
		closeROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Close...",
					mango, viewer
		));
		openROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Open...",
					mango, viewer
		));
		dilateROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"Dilate...",
					mango, viewer
		));
		erodeROI = new JMenuItemSpecial(	
			new ViewerMenuAction(
					"Erode...",
					mango, viewer
		));		
		mathROI = new JMenuItemSpecial(
			new ViewerMenuAction(
					"ROI Logic Calculator...",
					mango, viewer
		));
		reflectVertical = new JMenuItemSpecial(
			new ViewerMenuAction("Reflect About Vertical", mango, viewer
		));
		
		reflectHorizontal = new JMenuItemSpecial(
			new ViewerMenuAction("Reflect About Horizontal", mango, viewer
		));
		
	        smartToolsOption = new JMenuItemSpecial(
                        new ViewerMenuAction("Use Explicit Range", mango, viewer
	        ));
		
		// Menus
		roiOpMenu = new JMenuSpecial("ROI");
		// Groups: logic calculator; add and threshold; dilate, erode, close, open; shrink wrap,
		// convex hull, propagate; the two reflections.
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		roiOpMenu.add( mathROI );
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		roiOpMenu.add( shapesROI );
		roiOpMenu.add( addROI );
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		roiOpMenu.add( dilateROI );
		roiOpMenu.add( erodeROI );
		roiOpMenu.add( closeROI );
		roiOpMenu.add( openROI );
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		roiOpMenu.add( shrinkWrapROI );
		roiOpMenu.add( convexHullROI );
		roiOpMenu.add( propogateROI );
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
		roiOpMenu.add( reflectVertical );
		roiOpMenu.add( reflectHorizontal );
		roiOpMenu.add( new JToolBar.Separator(new Dimension( 0, 10 ) ) );
	
		// Index 4 places ROI after Analysis and before Image.
		mainMenuBar.add( roiOpMenu, 4 );
	}

	/**
	 * Visibility is computed whether or not an image is loaded. loadImage shows whenever a loader
	 * or an image collection exists. The overlay, parametric and ROI loaders also require a loaded
	 * image, and parametric needs the loader itself.
	 */
	public void updateFileMenu( boolean enable ) {
            
		final boolean canUseLoader = mango.canUseLoader();
		final boolean isLoaded = viewer != null && viewer.isImageLoaded();
		
		loadImage.setVisible( canUseLoader || mango.hasImageCollection() );
		fileAddOverlay.setVisible( ( canUseLoader || mango.hasOverlayCollection() ) && isLoaded );
		fileParametric.setVisible( canUseLoader && isLoaded );
		loadROI.setVisible( ( canUseLoader || mango.hasROICollection() ) && isLoaded );
		
		if ( enable ) {
		
			// viewer is dereferenced only in this branch; update() passes true only when the
			// viewer is non-null and has an image.
			final boolean inWorkingState = viewer.isInWorkingState();
			// Overlays are capped at 8. With 7 loaded both overlay loaders stay enabled; with 8
			// both are disabled.
			final boolean canAddOverlay = viewer.getNumOverlays() < 8;
			
			loadImage.setEnabled(!inWorkingState);
			fileAddOverlay.setEnabled( !inWorkingState && canAddOverlay );
			fileParametric.setEnabled( !inWorkingState && canAddOverlay );
                        utilityInfo.setEnabled(!inWorkingState);
			fileRevert.setEnabled(!inWorkingState);
			fileRemoveOverlay.setEnabled(!inWorkingState);
			fileRemoveTransform.setEnabled(!inWorkingState);
		}else{
			fileAddOverlay.setEnabled(false);
			fileParametric.setEnabled(false);
                        utilityInfo.setEnabled(false);
			fileRevert.setEnabled(false);
			fileRemoveOverlay.setEnabled(false);
			fileRemoveTransform.setEnabled(false);
		}
	}
	
	/**
	 * Every item is blocked while the viewer is in its working state. Undo, redo and delete also
	 * need something to act on.
	 */
	public void updateEditMenu( boolean enable )
	{
		if(enable)
		{
			final boolean inWorkingState = viewer.isInWorkingState();
			
			final boolean hasUndo = viewer.hasUndo();
			final boolean hasRedo = viewer.hasRedo();
			final boolean hasActivePolyline = viewer.hasActivePolyLine();
			// More than one timepoint counts as a time series; a single volume gives 1, which is
			// not greater than 1.
			final boolean isTimeseries = viewer.getVolume().getNumTimepoints() > 1;
			final boolean hasSelected = viewer.hasSelected();
			
			undoROI.setEnabled(enable && hasUndo && !inWorkingState);
			redoROI.setEnabled(enable && hasRedo && !inWorkingState);
			// Delete is enabled when there is a selection or an active polyline. For example, no
			// selection but an open polyline still enables it.
			clearROI.setEnabled(enable && (hasSelected || hasActivePolyline) && !inWorkingState );
			editSelectAll.setEnabled(enable && !inWorkingState);
			editDeselectAll.setEnabled(enable && !inWorkingState);
			editFlipLR.setEnabled(enable && !inWorkingState);
			editFlipAP.setEnabled(enable && !inWorkingState);
			editFlipSI.setEnabled(enable && !inWorkingState);
			editOrigin.setEnabled(enable && !inWorkingState);
			editMaxMin.setEnabled(enable && !inWorkingState);
			// The time-series range item is shown only for multi-timepoint images. The disabled
			// branch leaves its visibility unchanged.
			editTimeseriesRange.setVisible(isTimeseries);
			editTimeseriesRange.setEnabled(enable && !inWorkingState);
		}else{
			undoROI.setEnabled(false);
			redoROI.setEnabled(false);
			clearROI.setEnabled(false);
			editSelectAll.setEnabled(false);
			editDeselectAll.setEnabled(false);
			editFlipLR.setEnabled(false);
			editFlipAP.setEnabled(false);
			editFlipSI.setEnabled(false);
			editOrigin.setEnabled(false);
			editMaxMin.setEnabled(false);
			editTimeseriesRange.setEnabled(false);
		}
	}
	
	/**
	 * Also sets the three flip items that updateEditMenu sets. Both compute the same value, and
	 * update() runs this one second.
	 */
	public void updateImageMenu( boolean enable )
	{
		if(enable)
		{
			final boolean inWorkingState = viewer.isInWorkingState();
			final boolean canLoadSurface = mango.canLoadSurface();
			
			editFlipLR.setEnabled(enable && !inWorkingState);
			editFlipAP.setEnabled(enable && !inWorkingState);
			editFlipSI.setEnabled(enable && !inWorkingState);
			arithmetic.setEnabled(enable && !inWorkingState);
			// Disabling the Filter submenu blocks rankFilter and every filter item inside it at
			// once.
			filter.setEnabled(enable && !inWorkingState);
			rankFilter.setEnabled( enable && !inWorkingState );
			transformTools.setEnabled(enable && !inWorkingState);
			// The surface item also needs the applet's canLoadSurface, the same test that decides
			// whether it is in the menu.
			viewSurface.setEnabled(enable && !inWorkingState && canLoadSurface);
		}else{
			editFlipLR.setEnabled(false);
			editFlipAP.setEnabled(false);
			editFlipSI.setEnabled(false);
			arithmetic.setEnabled(false);
			filter.setEnabled(false);
			rankFilter.setEnabled( false );
			transformTools.setEnabled(false);
			viewSurface.setEnabled(false);
		}
	}
	
	/**
	 * Morphology, propagate, shrink wrap and convex hull need an ROI to exist and be selected.
	 * Reflect needs any selection. The logic calculator needs any ROI. Threshold and Add ROI only
	 * need the viewer not to be working.
	 */
	public void updateROIMenu( boolean enable )
	{
		if( enable )
		{
			final ROIManager manager = viewer.getROIManager();
			final boolean hasManager = manager != null;
			final boolean hasROI = hasManager && manager.hasROI();
			final boolean hasSelected = viewer.hasSelected();
			// Short-circuits on a missing ROI manager, so the viewer's ROI-selection query is
			// asked only when a manager exists.
			final boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
			final boolean inWorkingState = viewer.isInWorkingState();
						
			propogateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			shrinkWrapROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			convexHullROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			reflectVertical.setEnabled(hasSelected && !inWorkingState);
			reflectHorizontal.setEnabled(hasSelected && !inWorkingState);
			mathROI.setEnabled(hasROI && !inWorkingState);
			closeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			openROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			dilateROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			erodeROI.setEnabled(hasROI && hasSelectedROI && !inWorkingState);
			addROI.setEnabled(!inWorkingState);
			shapesROI.setEnabled(!inWorkingState);
		}else{
			propogateROI.setEnabled(false);
			shrinkWrapROI.setEnabled(false);
			convexHullROI.setEnabled(false);
			reflectVertical.setEnabled(false);
			reflectHorizontal.setEnabled(false);
			mathROI.setEnabled(false);
			closeROI.setEnabled(false);
			openROI.setEnabled(false);
			dilateROI.setEnabled(false);
			erodeROI.setEnabled(false);
			addROI.setEnabled(false);
			shapesROI.setEnabled(false);
		}
	}
	
	/**
	 * Adds the six built-in filters to the sorted set and marks each as non-editable, which
	 * changes the shared filter objects themselves. It then builds one menu item per filter in set
	 * order, under rankFilter and a spacer. Each item's visible text is the filter's name, and its
	 * action command is "Filter|" plus that name. A repeat call adds no duplicates to the set and
	 * rebuilds the submenu from scratch.
	 */
	public void initializeFiltersMenu()
	{		
		filters.add(sobel3V);
		filters.add(sobel3H);
		filters.add(laplace4);
		filters.add(gauss5_11);
		filters.add(sliceAverage3);
		filters.add(cubeAverage3);
		
		sobel3V.setAsNonEditable();
		sobel3H.setAsNonEditable();
		laplace4.setAsNonEditable();
		gauss5_11.setAsNonEditable();
		sliceAverage3.setAsNonEditable();
		cubeAverage3.setAsNonEditable();
		
		// The array is sized from the set, so if two filters compared equal there would be five
		// names, not six.
		String[] filterArray = new String[filters.size()];
		
		
		Iterator<Filter> it = filters.iterator();
		int index = 0;
		
		while(it.hasNext())
		{
			// Copies the names in TreeSet order, so the menu order and currentFilters indices
			// follow the filters' natural ordering.
			filterArray[index++] = it.next().getName();
		}
		
		String[] allFilters = filterArray;
		currentFilters = new JMenuItem[allFilters.length];
		
		if(allFilters != null && allFilters.length > 0)
		{
			filter.removeAll();
			filter.add(new JToolBar.Separator(new Dimension(0,10)));
			filter.add(rankFilter);
			filter.add(new JToolBar.Separator(new Dimension(0,10)));
			
			for(int ctr = 0; ctr < allFilters.length; ctr++)
			{
				JMenuItemSpecial tempItem = new JMenuItemSpecial(
						new ViewerMenuAction(
								allFilters[ctr],
								mango,
								viewer
						)
				);
				
				tempItem.setText(allFilters[ctr]);
				// Mirrors the plugin scheme: the command gets a "Filter|" prefix, while the text
				// stays the bare name that getMenuItem matches.
				tempItem.setActionCommand("Filter|" + allFilters[ctr]);
				currentFilters[ctr] = tempItem;
				filter.add(tempItem);
			}
			filter.add(new JToolBar.Separator(new Dimension(0,10)));
		}
		
	}
	
	/**
	 * Linear search of the set by exact name. A match returns a clone, so the stored instance is
	 * never handed out. If clone throws, null is returned, which looks the same as "not found". A
	 * null name matches nothing, because equals(null) is false.
	 */
	public Filter getFilter(String name)
	{
		Iterator<Filter> it = filters.iterator();
		while(it.hasNext())
		{
			Filter currentFilter = it.next();
			
			if(currentFilter.getName().equals(name))
			{
				Filter aFilter = null;
				try
				{
					aFilter = (Filter)currentFilter.clone();
				}catch(Exception ex)
				{
				
				}
				return aFilter;
			}
		}
		return null;
	}
	
	/**
	 * Check marks mirror the viewer's flags, and every toggle is disabled while the viewer is
	 * working. With no image loaded, every check is cleared and every item disabled.
	 */
	public void updateViewMenu( boolean enable )
	{
		if( enable )
		{
			final boolean showLowerCrosshairs = viewer.isShowingLowerCrosshairs();
			final boolean showMainCrosshairs = viewer.isShowingMainCrosshairs();
			final boolean showAllOverlay = viewer.isShowingAllOverlay();
			final boolean showCurrentOverlay = viewer.isShowingCurrentOverlay();
			final boolean showOrientation = viewer.isShowingOrientation();
			final boolean showStats = viewer.isShowingROIStats();
			// Fixed at true, so Orthogonal Slices is checked whenever the viewer is not in its
			// working state.
			final boolean isOrthoSliceMode = true;
			final boolean isInWorkingState = viewer.isInWorkingState();
			
			viewLowerCrosshairs.setSelected( showLowerCrosshairs );
			viewMainCrosshairs.setSelected( showMainCrosshairs );
			// ROI Edge and ROI Mask are checked only when that display is on and ROIs are not
			// hidden, so hiding ROIs clears both checks without changing the underlying flags.
			viewROIEdge.setSelected( viewer.isShowingROIEdge() && !viewer.isViewerHideROI() );
			viewROIMask.setSelected( viewer.isShowingROIMask() && !viewer.isViewerHideROI() );
			viewROILinesMeasure.setSelected( viewer.isShowingRuler() );
			viewROILinesAngles.setSelected( viewer.isShowingAngle() );			
			viewOrientation.setSelected( showOrientation );			
			viewOverlaysCurrent.setSelected( showCurrentOverlay );
			viewOverlaysAll.setSelected( showAllOverlay );
			viewROIStats.setSelected( showStats && !isInWorkingState );
			viewOrtho.setSelected( isOrthoSliceMode && !isInWorkingState );
			
			viewLowerCrosshairs.setEnabled( !isInWorkingState );
			viewMainCrosshairs.setEnabled( !isInWorkingState );
			viewROIMask.setEnabled( !isInWorkingState );
			viewROIEdge.setEnabled( !isInWorkingState );
			viewOverlaysCurrent.setEnabled( !isInWorkingState );
			viewOverlaysAll.setEnabled( !isInWorkingState );
			viewOrientation.setEnabled( !isInWorkingState );
			viewDataOrder.setEnabled( !isInWorkingState );
			viewROILinesMeasure.setEnabled( !isInWorkingState );
			viewROILinesAngles.setEnabled( !isInWorkingState );
			viewROIStats.setEnabled( !isInWorkingState );
			viewOrtho.setEnabled( !isInWorkingState );
		}else{	
			viewLowerCrosshairs.setSelected( false );
			viewMainCrosshairs.setSelected( false );
			viewROIEdge.setSelected( false );
			viewROIMask.setSelected( false );
			viewROILinesMeasure.setSelected( false );
			viewROILinesAngles.setSelected( false );
			viewOrientation.setSelected( false );
			viewOverlaysCurrent.setSelected( false );
			viewOverlaysAll.setSelected( false );
			viewROIStats.setSelected( false );
			viewOrtho.setSelected( false );
						
			viewLowerCrosshairs.setEnabled( false );
			viewMainCrosshairs.setEnabled( false );
			viewROIMask.setEnabled( false );
			viewROIEdge.setEnabled( false );
			viewOverlaysCurrent.setEnabled( false );
			viewOverlaysAll.setEnabled( false );
			viewOrientation.setEnabled( false );
			viewDataOrder.setEnabled( false );
			viewROILinesMeasure.setEnabled( false );
			viewROILinesAngles.setEnabled( false );
			viewROIStats.setEnabled( false );
			viewOrtho.setEnabled( false );
		}
	}
	
	/**
	 * Applies one enabled flag to every entry. JMenu.getItem returns null for components that are
	 * not JMenuItems, such as the separators, so the null check skips them.
	 */
	public void updatePluginsMenu( boolean enable )
	{
		final int itemCount = pluginsMenu.getItemCount();
		JMenuItem item = null;
		
		for(int ctr = 0; ctr < itemCount; ctr++)
		{
			item = pluginsMenu.getItem(ctr);
			if(item != null)
			{
				item.setEnabled( enable );
			}
		}
	}
		
	/**
	 * Image statistics need only a non-working viewer. ROI statistics need a selected ROI (with an
	 * ROI present), a selected line or a selected point, plus ROIs shown and no working state. For
	 * example, no ROI but a selected line with ROIs shown still enables them. Time-series items
	 * are visible only when there is more than one timepoint.
	 */
	public void updateAnalysisMenu( boolean enable )
	{
		if( enable )
		{
			final ROIManager manager = viewer.getROIManager();
			final boolean hasManager = manager != null;
			final boolean hasROI = hasManager && manager.hasROI();
			final boolean hasSelectedROI = hasManager && viewer.hasSelectedROIs();
			final boolean hasSelectedLOI = viewer.hasSelectedLOIs();
			final boolean hasSelectedPOI = viewer.hasSelectedPOIs();
			final boolean showROIs = viewer.isShowingROI();
                        final int numTimepoints = viewer.getVolume().getNumTimepoints();
			final boolean inWorkingState = viewer.isInWorkingState();
                        
			final boolean isTimeseries = numTimepoints > 1;
                        
                        // Only the label changes; the action command set at construction stays
                        // "Volume Stats" or "Volume ROI Stats".
                        analysisVolStats.setText(isTimeseries ? "Current Volume" : "Volume" );
                        analysisROIVolStats.setText(isTimeseries ? "Current Volume" : "Volume" );
			
			analysisTimeStats.setEnabled( !inWorkingState );			
			analysisAllVolsStats.setEnabled( !inWorkingState );			
			analysisVolStats.setEnabled( !inWorkingState );			
			analysisAllSliceStats.setEnabled( !inWorkingState );			
			analysisSliceStats.setEnabled( !inWorkingState );
                        
			analysisTimeStats.setVisible( isTimeseries );			
			analysisAllVolsStats.setVisible( isTimeseries );		
			analysisROITimeStats.setEnabled( ( ( hasROI && hasSelectedROI ) || hasSelectedLOI || hasSelectedPOI ) && showROIs && !inWorkingState );	
			analysisAllROIVolsStats.setEnabled( ( ( hasROI && hasSelectedROI ) || hasSelectedLOI || hasSelectedPOI ) && showROIs && !inWorkingState );
			analysisROIVolStats.setEnabled( ( ( hasROI && hasSelectedROI ) || hasSelectedLOI || hasSelectedPOI ) && showROIs && !inWorkingState );			
			analysisROISliceStats.setEnabled( ( ( hasROI && hasSelectedROI ) || hasSelectedLOI || hasSelectedPOI ) && showROIs && !inWorkingState );			
			analysisAllROISliceStats.setEnabled( ( ( hasROI && hasSelectedROI ) || hasSelectedLOI || hasSelectedPOI ) && showROIs && !inWorkingState );	
                        
                        analysisROITimeStats.setVisible(isTimeseries);
                        analysisAllROIVolsStats.setVisible(isTimeseries);
                        
			analysisHistrogram.setEnabled( !inWorkingState );
			roiCounts.setEnabled( !inWorkingState );
			logicalManager.setEnabled( !inWorkingState );
			analysisCrosssection.setEnabled( !inWorkingState );
			analysisTimeseries.setEnabled( isTimeseries && !inWorkingState );
			// Hidden for single-volume images. The disabled branch below changes no visibility or
			// labels, so they keep their last values.
			analysisTimeseries.setVisible( isTimeseries );
		}else{
			analysisTimeStats.setEnabled( false );
			analysisAllVolsStats.setEnabled( false );
			analysisVolStats.setEnabled( false );
			analysisAllSliceStats.setEnabled( false );
			analysisSliceStats.setEnabled( false );
			analysisROITimeStats.setEnabled( false );
			analysisAllROIVolsStats.setEnabled( false );
			analysisROIVolStats.setEnabled( false );
			analysisROISliceStats.setEnabled( false );
			analysisAllROISliceStats.setEnabled( false );
			analysisHistrogram.setEnabled( false );
			analysisCrosssection.setEnabled( false );
			analysisTimeseries.setEnabled( false );
			roiCounts.setEnabled( false );
			logicalManager.setEnabled( false );
		}
	}
	
	/** Manages the enabled items of the Help Menu.
	 * This is a dummy method; all items in this menu
	 * are always enabled.
	 * @param	enable	States whether the help menu should be enabled or disabled.
	 */
	public void updateHelpMenu( boolean enable )
	{
	
	}
	
	/** Calls all update methods for individual menus.
	 */
	public void updateMenu()
	{
		// Delegates to update(), so the JMenuSpecial listeners refresh every menu.
		update();
	}
	
	/** Calls update method for Edit menu.
	 */
	public void updateEditMenu()
	{
		// Applies the same image-loaded rule as update() but refreshes only the Edit menu.
		final boolean enable = viewer != null && viewer.isImageLoaded();
		updateEditMenu(enable);
	}
	
	/** Calls all update methods for individual menus.
	 * Checks whether an image file is loaded and enables or disables each set of menu items as needed.
	 */
	public void update()
	{
		// One enable flag drives every menu: the viewer must exist and have an image. Image runs
		// after Edit, so its flip-item settings are the ones that remain. Help is passed true
		// regardless.
		final boolean enable = viewer != null && viewer.isImageLoaded();
		updateFileMenu( enable );
		updateEditMenu( enable );
		updateViewMenu( enable );
		updateAnalysisMenu( enable );		
		updateImageMenu( enable );
		updateROIMenu( enable );
		updatePluginsMenu( enable );
		updateHelpMenu( true );
	}
	
	/** Returns the menu item registered under the given name, or null if there is none.
	 */
	public JMenuItem getMenuItem( String name ) {
		
		// Fixed names are checked first, so a plugin or filter named like a built-in label returns
		// the built-in item. Some keys differ from the visible text: "Flip Left-Right" returns the
		// item labelled "Left-Right", and "ROI Line Length" returns the "Ruler" item.
		// "Time-series" returns analysisTimeseries, not the statistics items whose visible text is
		// also "Time-series". A null name throws NullPointerException.
		JMenuItem item = null;
		
		if( name.equals(  "Add Transform..." ) ) {
			item = fileAddTransform;
		}else if( name.equals( "Remove All Overlays" ) ) {
			item = fileRemoveOverlay;
		}else if( name.equals( "Remove All Transforms" ) ) {
			item = fileRemoveTransform;
		}else if( name.equals( "Reload" ) ) {
			item = fileRevert;
		}else if( name.equals( "Flip Left-Right" ) ) {
			item = editFlipLR;
		}else if( name.equals( "Flip Anterior-Posterior" ) ) {
			item = editFlipAP;
		}else if( name.equals( "Flip Superior-Inferior" ) ) {
			item = editFlipSI;
		}else if( name.equals( "Origin..." ) ) {
			item = editOrigin;
		}else if( name.equals( "Voxel..." ) ) {
			item = editPixel;
		}else if( name.equals( "Notes..." ) ) {
			item = editNotes;
		}else if( name.equals( "Update to Image Range" ) ) {
			item = editMaxMin;
		}else if( name.equals( "Update to Time-series Range" ) ) {
			item = editTimeseriesRange;
		}else if( name.equals( "Orientation" ) ) {
			item = viewOrientation;
		}else if( name.equals( "Data Order" ) ) {
			item = viewDataOrder;
		}else if( name.equals( "Main Crosshairs" ) ) {
			item = viewMainCrosshairs;
		}else if( name.equals( "Lower Crosshairs" ) ) {
			item = viewLowerCrosshairs;
		}
		else if( name.equals( "ROI Edge" ) )
		{
			item = viewROIEdge;
		}
		else if( name.equals( "ROI Slice Stats" ) )
		{
			item = viewROIStats;
		}
		else if( name.equals( "ROI Mask" ) )
		{
			item = viewROIMask;
		}
		else if( name.equals( "ROI Line Length" ) )
		{
			item = viewROILinesMeasure;
		}
		else if( name.equals( "ROI Line Angle" ) )
		{
			item = viewROILinesAngles;
		}
		else if( name.equals( "Lightbox Slices" ) )
		{
			item = viewMulti;
		}
		else if( name.equals( "Orthogonal Slices" ) )
		{
			item = viewOrtho;
		}
		else if( name.equals( "Volume Stats" ) )
		{
			item = analysisVolStats;
		}
		else if( name.equals( "Volume ROI Stats" ) )
		{
			item = analysisROIVolStats;
		}
		else if( name.equals( "Current Slice Stats" ) )
		{
			item = analysisSliceStats;
		}
		else if( name.equals( "Current Slice ROI Stats" ) )
		{
			item = analysisROISliceStats;
		}
		else if( name.equals( "All Slices Stats" ) )
		{
			item = analysisAllSliceStats;
		}
		else if( name.equals( "All Slices ROI Stats" ) )
		{
			item = analysisAllROISliceStats;
		}
		else if( name.equals( "Histogram" ) )
		{
			item = analysisHistrogram;
		}
		else if( name.equals( "Cross-section" ) )
		{
			item = analysisCrosssection;
		}
		else if( name.equals( "Time-series" ) )
		{
			item = analysisTimeseries;
		}
		else if( name.equals( "Image Calculator..." ) )
		{
			item = arithmetic;
		}
		else if( name.equals( "Rank Filter..." ) )
		{
			item = rankFilter;
		}
		else if( name.equals( "ROI Logic Calculator..." ) )
		{
			item = mathROI;
		}
		else if( name.equals( "Transform..." ) || name.equals( "Transform Tools..." ) )
		{
			item = transformTools;
		}
		else if( name.equals( "Threshold to ROI..." ) )
		{
			item = addROI;
		}
		else if( name.equals( "Reflect About Vertical" ) )
		{
			item = reflectVertical;
		}
		else if( name.equals( "Reflect About Horizontal" ) )
		{
			item = reflectHorizontal;
		}
		else if( name.equals( "Shrink Wrap..." ) )
		{
			item = shrinkWrapROI;
		}
		else if( name.equals( "Propagate..." ) )
		{
			item = propogateROI;
		}
		else if( name.equals( "Open..." ) )
		{
			item = openROI;
		}
		else if( name.equals( "Close..." ) )
		{
			item = closeROI;
		}
		else if( name.equals( "Dilate..." ) )
		{
			item = dilateROI;
		}
		else if( name.equals( "Erode..." ) )
		{
			item = erodeROI;
		}
		else if( name.equals( "All Overlays" ) )
		{
			item = viewOverlaysAll;
		}
		else if( name.equals( "Current Overlay" ) )
		{
			item = viewOverlaysCurrent;
		}
		else if( name.equals( "Orthogonal Slices" ) )
		{
			item = viewOrtho;
		}
		else if( name.equals( "Build Surface..." ) )
		{
			item = viewSurface;
		}
		else if( name.equals( "Use Explicit Range" ) )
		{
			item = smartToolsOption;
		}
		else if( name.equals( "Add ROI..." ) )
		{
			item = shapesROI;
		}
		else
		{
			// When no fixed name matches, plugins are searched by visible text before filters, so
			// a plugin and a filter with the same name resolve to the plugin.
			if(currentPlugins != null && currentPlugins.length > 0){
				for(int ctr = 0; ctr < currentPlugins.length; ctr++)
				{
					if(currentPlugins[ctr] != null && name.equals(currentPlugins[ctr].getText()))
					{
						item = currentPlugins[ctr];
						return item;
					}
				}
			}
			if(currentFilters != null && currentFilters.length > 0)
			{
				for(int ctr = 0; ctr < currentFilters.length; ctr++)
				{
					
					if(currentFilters[ctr] != null && name.equals(currentFilters[ctr].getText()))
					{
						
						item = currentFilters[ctr];
						return item;
					}
				}
			}
		}
		
		// Still null when neither the fixed names, the plugins nor the filters matched.
		return item;
	}
}
