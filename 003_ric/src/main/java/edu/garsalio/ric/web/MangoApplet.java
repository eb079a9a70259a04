/*
 * Hosts the image viewer as a Swing applet whose whole setup comes from applet parameters. init
 * reads flags, collections and plugin class names, then builds the toolbox, results manager,
 * viewer and menu, lays them out, fills the lookup-table map and starts the base image load.
 * Overlay loading is a chain: each call of doNextLoad advances loadIndex and loads at most one
 * numbered overlay, and when none is left it calls readParameters, which applies view settings and
 * then loads the ROI or finishes loading. Relative paths are resolved against the code base. Many
 * executive methods return fixed values, null, or do nothing.
 */
package edu.garsalio.ric.web;

import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.Atlas;
import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.ImageLoader;
import edu.garsalio.ric.mango.LUT;
import edu.garsalio.ric.mango.LookupTableKnot;
import edu.garsalio.ric.mango.LookupTableManager;
import edu.garsalio.ric.mango.MangoExecutive;
import edu.garsalio.ric.mango.MangoSliceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.PlatformSpecificSafe;
import edu.garsalio.ric.mango.ResultsManager;
import edu.garsalio.ric.roi.ROIClipboard;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URI;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

/**
 * Registered in init as a global key event dispatcher and removed again in destroy;
 * dispatchKeyEvent never consumes anything.
 */
public class MangoApplet extends JApplet implements MangoExecutive, KeyEventDispatcher, JOptionPaneUser {

	private static final long serialVersionUID = 1L;
	private MangoAppletViewer viewer;
	private MangoAppletToolBox toolBox;
	private ViewerMenu menu;
	private ResultsManager statistics;
	/**
	 * Maps a lookup-table name to its knots and expression. It is null until init calls
	 * initializeLUTsMap and again after destroy. Being a TreeMap, it keeps getAllLUTNames in
	 * sorted order.
	 */
	private TreeMap<String, LUT> allLUTs;
	/**
	 * Maps a plugin's display name to the class name used to create it. A second plugin with the
	 * same display name replaces the first.
	 */
	private TreeMap<String, String> plugins = new TreeMap<String, String>();
	private String collectionImages, collectionOverlays, collectionROIs;
	private int toolSliceAbove, toolSliceBelow;
	/**
	 * Starts at 0 and is pre-incremented in doNextLoad, so the first overlay parameter read is
	 * Overlay1.
	 */
	private int loadIndex;
	private double smartToolsRangeMin, smartToolsRangeMax, magicWandRange;
	private boolean useSmartToolsToggle, useSmartROITools, canUseLoader, canUseAtlas, canLoadSurface, showConsole, isKioskMode, isRadiologicalMode, autoBuildSurface;
	public static final String PARAM_IMAGE = "Image";
	public static final String PARAM_OVERLAY = "Overlay";
	public static final String PARAM_OVERLAY_PARAMETRIC = "Parametric";
	public static final String PARAM_ROI = "ROI";
	public static final String PARAM_COORDINATE = "Coordinate";
	public static final String PARAM_WORLD = "WorldSpace";
	public static final String PARAM_VIEW_ORIENTATION = "ViewOrientation";
	public static final String PARAM_VIEW_CROSSHAIRS_MAIN = "ViewMainCrosshairs";
	public static final String PARAM_VIEW_CROSSHAIRS_LOWER = "ViewLowerCrosshairs";
	public static final String PARAM_VIEW_ROI_EDGE = "ViewROIEdge";
	public static final String PARAM_VIEW_ROI_MASK = "ViewROIMask";
	public static final String PARAM_VIEW_ROI_STATS = "ViewROIStats";
	public static final String PARAM_VIEW_CURRENT_OVERLAY = "ViewCurrentOverlay";
	public static final String PARAM_RADIOLOGICAL_ORIENTATION = "RadiologicalOrientation";
	public static final String PARAM_FIXED_TIMESERIES = "FixedTimeseriesRange";
	public static final String PARAM_ATLAS_OPTIONS = "AtlasOptions";
	public static final String PARAM_SURFACE = "AllowBuildSurface";
	public static final String PARAM_LUT = "LUT";
	public static final String PARAM_ADDON_LUT = "LUT";
	public static final String PARAM_MIN = "Min";
	public static final String PARAM_MAX = "Max";
	public static final String PARAM_ALPHA = "Alpha";
	public static final String PARAM_COLLECTION_IMAGE = "CollectionImages";
	public static final String PARAM_COLLECTION_OVERLAY = "CollectionOverlays";
	public static final String PARAM_COLLECTION_ROI = "CollectionROIs";
	public static final String PARAM_BUILD_SURFACE = "AutoBuildSurface";
	public static final String PARAM_PLUGIN_ATLAS_CLASS = "Atlas";
	public static final String PARAM_PLUGIN_LOADER_CLASS = "ImageLoader";
	public static final String PARAM_PLUGIN_READABLEHEADER_CLASS = "ReadableHeader";
	public static final String PARAM_PLUGIN_MANGOPLUGIN_CLASS = "MangoPlugin";
	/**
	 * Upper bound for every numbered parameter series: ReadableHeader1..8, MangoPlugin1..8,
	 * LUT1..8 and Overlay1..8.
	 */
	public static final int PLUGIN_MAX = 8;
	public static final String PARAM_KIOSK_MODE = "KioskMode";
	/**
	 * The four view-state getters return these constants, and the matching setters ignore their
	 * argument, so these values are fixed.
	 */
	public static final boolean VIEW_CROSSHAIRS = true;
	public static final boolean VIEW_ALL_PLANES = false;
	public static final boolean VIEW_CUT_PLANES = false;
	public static final boolean VIEW_MAIN_PLANE = false;
	public static final double INCREMENT_AMOUNT = 0.1;
	public static final Color PANEL_COLOR_INSIDE = Color.LIGHT_GRAY;
	public static final Color PANEL_COLOR_OUTSIDE = new Color(225, 225, 225);
	public final static String VERSION_NUM_MAJOR = "2.6";
	public final static String VERSION_NUM = VERSION_NUM_MAJOR;
 	public final static String VERSION_DESCRIPTOR = "Web";
 	
	@Override
	public void init(){
		
		//set the look and feel to the system look and feel.
		try{
            // Set before any Swing component is created so that every component built below picks
            // up this look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        //error initializing look and feel
        catch (Exception ex){
        	System.err.println("Problem setting system LAF!");
        }
		
        //read applet parameters and load plugins
        testCanUseLoader();
        testCanUseAtlas();
        testCanLoadSurface();
        testKioskMode();
        loadImageCollection();
        loadOverlayCollection();
        loadROICollection();
        loadPlugins();
        
		toolBox = new MangoAppletToolBox(this);
		statistics = new ResultsManager(this);
		
		if(canLoadSurface){
			viewer = new MangoAppletSurfaceViewer();
		}
		else{
			viewer = new MangoAppletViewer();
		}
		
		//initialize the viewer
		viewer.initialize(this);
		
		menu = new ViewerMenu(this);
		
		setBackground(MangoAppletViewer.BACKGROUND_COLOR);
		
		getRootPane().setDoubleBuffered(true);
		getRootPane().setOpaque(true);
		
		// Adds the menu bar's preferred height so the viewer area keeps its height. The same
		// height is used in kiosk mode, which installs no menu bar.
		setSize(new Dimension(750, 560+menu.getMenuBar().getPreferredSize().height));
		
		// Kiosk mode shows only the coordinate and atlas panels above the viewer, with no bottom
		// panel and no menu bar.
		if(isKioskMode()){
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
			topPanel.add(Box.createHorizontalStrut(4));
			topPanel.add(toolBox.createCoordinatePanel());
			topPanel.add(toolBox.getAtlasPanel());
			topPanel.setBackground(MangoAppletViewer.BACKGROUND_COLOR);
			
			getContentPane().add(topPanel, BorderLayout.NORTH);
			getContentPane().add(viewer, BorderLayout.CENTER);
		}
		else{
			getContentPane().add(toolBox, BorderLayout.NORTH);
			getContentPane().add(viewer, BorderLayout.CENTER);
			getContentPane().add(toolBox.getBottomPanel(), BorderLayout.SOUTH);
			
			//set the menu bar
			setJMenuBar(menu.getMenuBar());
		}
		
		//register the applet as a key event dispatcher
	    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	    addKeyListener(viewer);
	    
	    validate();
		viewer.requestFocusInWindow();
		viewer.setVisible(true);
		
		repaint();
		
		//build the LUT map
		initializeLUTsMap();
		
		// loadLookupTables adds its tables into allLUTs, so it must follow initializeLUTsMap. Both
		// run before the base image load that comes last.
		loadLookupTables();
		
		loadBaseImage();
	}
	
	@Override
	public void start(){
		// viewer is null before init completes and after destroy has cleared it.
		if(viewer != null){
			viewer.requestFocus();
			viewer.requestFocusInWindow();
			viewer.requestFocus();
		}
	}
	
	public void loadBaseImage(){

        // Read before the image load so the orientation is set before the image is displayed. An
        // absent or blank parameter leaves the current mode unchanged. Any value other than "true"
        // (case-insensitive) sets neurological mode.
        String radOrient = this.getParameter(PARAM_RADIOLOGICAL_ORIENTATION);
        if(radOrient != null && radOrient.trim().length() > 0){
			if(radOrient.trim().toLowerCase().equals("true")){
				setRadiologicalMode(true);
			}
			else{
				setRadiologicalMode(false);
			}
		}
        
		String imageParam = this.getParameter(PARAM_IMAGE);
		if(imageParam != null && imageParam.trim().length() > 0){

			String imageURI = null;
			try{
				String url = imageParam.trim();
				String codeBase = getCodeBase().toString();
				// Adds a trailing slash so the code base and the relative path join correctly.
				if(!codeBase.endsWith("/")){
					codeBase = codeBase+"/";
				}
				
				// Uses indexOf rather than a prefix test, so any value that contains the code base
				// text anywhere is used unchanged. Every other value, including an absolute
				// address on another host, is appended to the code base.
				if(url.indexOf(codeBase) == -1){
					imageURI = codeBase+url;
				}
				else{
					imageURI = url;
				}
				
				URI uri = new URI(imageURI);
				
				// Per-image parameter names are built by suffixing, giving ImageLUT, ImageMin and
				// ImageMax.
				String lutName = readLookupTableName(PARAM_IMAGE);
				double min = readMin(PARAM_IMAGE);
				double max = readMax(PARAM_IMAGE);
				// The range counts as explicit if either bound is non-zero. Absent or unparseable
				// bounds read as 0, so a requested range of 0 to 0 is treated the same as no
				// range.
				boolean isExplicitRange = min != 0 || max != 0;
				
				viewer.loadImage(uri, lutName, true, isExplicitRange, min, max, true);
			}
			catch(Exception ex){
				// Runs asynchronously on the event thread, so this method returns before the user
				// sees the dialog.
				showErrorDialog("Problem loading image!\n"+imageURI, "Image Load Error");
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Each call advances loadIndex and loads at most one overlay. A missing or blank parameter, or
	 * an index past PLUGIN_MAX, ends the chain through readParameters. For example, with Overlay1
	 * and Overlay2 set, calls 1 and 2 load them and call 3 finds Overlay3 null and reads
	 * parameters. A gap stops the chain, so Overlay3 is never read if Overlay2 is missing.
	 */
	public void doNextLoad(){

		loadIndex++;
		//load the next numbered overlay, then read the remaining parameters
		if(loadIndex <= PLUGIN_MAX){
			String param = PARAM_OVERLAY+loadIndex;
			String imageParam = this.getParameter(param);
			
			//fall back to the unnumbered overlay parameter
			if(loadIndex == 1 && imageParam == null){
				param = PARAM_OVERLAY;
				imageParam = this.getParameter(param);
			}

			if(imageParam != null && imageParam.trim().length() > 0){
				if(imageParam.trim().length() > 0){

					String imageURI = null;
					try{
						String codeBase = getCodeBase().toString();
						if(!codeBase.endsWith("/")){
							codeBase = codeBase+"/";
						}
						
						imageParam = imageParam.trim();
						if(imageParam.indexOf(codeBase) == -1){
							imageURI = codeBase+imageParam;
						}
						else{
							imageURI = imageParam;
						}
						
						String lutName = readLookupTableName(param);
						if(lutName == null){
							// Without an explicit LUT, the overlay manager supplies the next type
							// in its rotation.
							lutName = viewer.getOverlayManager().getNextLUTType();
						}
						boolean isParametric = isOverlayParametric(param);
						double min = readMin(param);
						double max = readMax(param);
						boolean isExplicitRange = min != 0 || max != 0;
						// Defaults to 1 when the Alpha parameter is absent or unparseable; no
						// clamping is applied.
						double alpha = readAlpha(param);
						viewer.loadOverlay(new URI(imageURI), lutName, isParametric, isExplicitRange, min, max, alpha, true, true);
					}
					catch(Exception ex){
						showErrorDialog("Problem loading image!\n"+imageURI, "Image Load Error");
						ex.printStackTrace();
					}
				}
			}
			else{
				readParameters();
			}
		}
		else{
			readParameters();
		}
	}
	
	public boolean hasImageCollection(){
		return collectionImages != null;
	}
	
	public String getImageCollection(){
		return collectionImages;
	}
	
	public void loadImageCollection(){
		// Only a non-blank value is stored, and it is stored untrimmed. hasImageCollection turns
		// true only once this stores something. The overlay and ROI collections below follow the
		// same rule.
		String collection = this.getParameter(PARAM_COLLECTION_IMAGE);
		if(collection != null && collection.trim().length() > 0){
			collectionImages = collection;
		}
	}
	
	public boolean hasOverlayCollection(){
		return collectionOverlays != null;
	}
	
	public String getOverlayCollection(){
		return collectionOverlays;
	}
	
	public void loadOverlayCollection(){
		String collection = this.getParameter(PARAM_COLLECTION_OVERLAY);
		if(collection != null && collection.trim().length() > 0){
			collectionOverlays = collection;
		}
	}
	
	public boolean hasROICollection(){
		return collectionROIs != null;
	}
	
	public String getROICollection(){
		return collectionROIs;
	}
	
	public void loadROICollection(){
		String collection = this.getParameter(PARAM_COLLECTION_ROI);
		if(collection != null && collection.trim().length() > 0){
			collectionROIs = collection;
		}
	}
	
	public String readLookupTableName(String image){
		// Returns the raw parameter, untrimmed, or null when it is absent. doNextLoad relies on
		// that null to choose its fallback LUT.
		return this.getParameter(image+PARAM_LUT);
	}
	
	public double readMin(String image){
		// A missing or unparseable value silently yields 0, which feeds the explicit-range test in
		// the callers.
		double min = 0;
		String param = this.getParameter(image+PARAM_MIN);
		if(param != null){
			try{
				min = Double.parseDouble(param.trim());
			}
			catch(Exception ex){}
		}
		return min;
	}
	
	public double readMax(String image){
		double max = 0;
		String param = this.getParameter(image+PARAM_MAX);
		if(param != null){
			try{
				max = Double.parseDouble(param.trim());
			}
			catch(Exception ex){}
		}
		return max;
	}
	
	public double readAlpha(String image){
		double alpha = 1;
		String param = this.getParameter(image+PARAM_ALPHA);
		if(param != null){
			try{
				alpha = Double.parseDouble(param.trim());
			}
			catch(Exception ex){}
		}
		return alpha;
	}
	
	public boolean isOverlayParametric(String image){

		// Whitespace and case are ignored. Any value other than "true" gives false, as does an
		// absent one.
		String isParametric = this.getParameter(image+PARAM_OVERLAY_PARAMETRIC);
		
		if(isParametric != null && isParametric.trim().length() > 0){
			return isParametric.trim().toLowerCase().equals("true");
		}
		else{
			return false;
		}
	}

	public void loadLookupTables(){
		for(int ctr=1; ctr<= PLUGIN_MAX; ctr++){
			String lutPath = this.getParameter(PARAM_ADDON_LUT+ctr);
			if(ctr == 1 && lutPath == null){
				lutPath = this.getParameter(PARAM_ADDON_LUT);
			}
			if(lutPath != null && lutPath.trim().length() > 0){

				try{
					URI uri = null;
					String lutURI = null;
				
			        String url = lutPath.trim();
			        String path = null;
			        
					path = getCodeBase().toString();

					if(!path.endsWith("/")){
						path = path+"/";
					}

					// Unlike image paths, the value is always appended to the code base, with no
					// check for a code base already present.
					path = path+url;

					lutURI = path;
					uri = new URI(lutURI);

	
					LookupTableManager lut = LookupTableManager.readLUT(uri);
					if(lut != null){
						// addLUT keys by name, so a loaded table named like a built-in one
						// replaces it in the map.
						addLUT(lut);
					}
				}
				catch(Exception ex){
					System.err.println("readLookupTables(): "+ex.getMessage());
					ex.printStackTrace();
				}
			}
			else break;
		}
	}
	
	public void testKioskMode(){
		String isKiosk = this.getParameter(PARAM_KIOSK_MODE);
		if(isKiosk != null && isKiosk.trim().length() > 0){
			// Compared untrimmed and case-sensitively, so " true" or "TRUE" leave kiosk mode off,
			// unlike the other boolean parameters.
			isKioskMode = isKiosk.equals("true");
		}
		else{
			isKioskMode = false;
		}
	}
	
	public boolean isKioskMode(){
		return isKioskMode;
	}
	
	/**
	 * Ends the load chain. Each view parameter is applied only when present and non-blank;
	 * otherwise the viewer keeps its own default. The order matters: settings are applied first,
	 * then either the ROI load or the finishing steps run.
	 */
	public void readParameters(){
	
		String space = this.getParameter(PARAM_WORLD);
		if(space != null && space.trim().length() > 0){
			if(space.trim().toLowerCase().equals("true")){
				// Passes 4 for "true" and 0 for any other value.
				toolBox.updateCoordinate(4);
			}
			else{
				toolBox.updateCoordinate(0);
			}
		}
		
		String fixedRange = this.getParameter(PARAM_FIXED_TIMESERIES);
		if(fixedRange != null && fixedRange.trim().length() > 0){
			if(fixedRange.trim().toLowerCase().equals("true")){
				toolBox.setUsingFixedTimeseriesRange(true);
			}
			else{
				toolBox.setUsingFixedTimeseriesRange(false);
			}
		}
		
		String coordinate = this.getParameter(PARAM_COORDINATE);
		if(coordinate != null && coordinate.trim().length() > 0){
			// The value "origin" (case-insensitive) jumps to the origin; anything else is parsed
			// as comma-separated x,y,z.
			if(coordinate.trim().toLowerCase().equals("origin")){
				viewer.moveToOrigin();
			}
			else{
				Coordinate coor = null;
				try{
					// For example, "10, -5.5, 20" becomes Coordinate(10, -5.5, 20). Fewer than
					// three tokens, or a non-number, throws and is only logged, leaving the
					// position unchanged. Tokens past the third are ignored.
					StringTokenizer tokenizer = new StringTokenizer(coordinate, ",");
	
					double xDbl = Double.parseDouble(tokenizer.nextToken().trim());
					double yDbl = Double.parseDouble(tokenizer.nextToken().trim());
					double zDbl = Double.parseDouble(tokenizer.nextToken().trim());
					
					coor = new Coordinate(xDbl, yDbl, zDbl);
				}catch(Exception ex){
					System.err.println("readParameters(): "+ex.getMessage());
				}
	
				if(coor != null){
					viewer.setCurrentCoordinate(coor);
				}
			}
		}
		
		String orientation = this.getParameter(PARAM_VIEW_ORIENTATION);
		if(orientation != null && orientation.trim().length() > 0){
			if(orientation.trim().toLowerCase().equals("true")){
				viewer.setShowOrientation(true);
			}
			else{
				viewer.setShowOrientation(false);
			}
		}
		
		String crosshairsMain = this.getParameter(PARAM_VIEW_CROSSHAIRS_MAIN);
		if(crosshairsMain != null && crosshairsMain.trim().length() > 0){
			if(crosshairsMain.trim().toLowerCase().equals("true")){
				viewer.setShowMainCrosshairs(true);
			}
			else{
				viewer.setShowMainCrosshairs(false);
			}
		}
		
		String crosshairsLower = this.getParameter(PARAM_VIEW_CROSSHAIRS_LOWER);
		if(crosshairsLower != null && crosshairsLower.trim().length() > 0){
			if(crosshairsLower.trim().toLowerCase().equals("true")){
				viewer.setShowLowerCrosshairs(true);
			}
			else{
				viewer.setShowLowerCrosshairs(false);
			}
		}
		
		String roiEdge = this.getParameter(PARAM_VIEW_ROI_EDGE);
		if(roiEdge != null && roiEdge.trim().length() > 0){
			if(roiEdge.trim().toLowerCase().equals("true")){
				viewer.setShowROIEdge(true);
			}
			else{
				viewer.setShowROIEdge(false);
			}
		}
		
		String roiMask = this.getParameter(PARAM_VIEW_ROI_MASK);
		if(roiMask != null && roiMask.trim().length() > 0){
			if(roiMask.trim().toLowerCase().equals("true")){
				viewer.setShowROIMask(true);
			}
			else{
				viewer.setShowROIMask(false);
			}
		}
		
		String roiStats = this.getParameter(PARAM_VIEW_ROI_STATS);
		if(roiStats != null && roiStats.trim().length() > 0){
			if(roiStats.trim().toLowerCase().equals("true")){
				viewer.setShowROIStats(true);
			}
			else{
				viewer.setShowROIStats(false);
			}
		}
		
		String currentOverlay = this.getParameter(PARAM_VIEW_CURRENT_OVERLAY);
		if(currentOverlay != null && currentOverlay.trim().length() > 0){
			if(currentOverlay.trim().toLowerCase().equals("true")){
				// "true" calls setShowOverlay(true, false); any other value calls
				// setShowOverlay(false, true).
				viewer.setShowOverlay(true, false);
			}
			else{
				viewer.setShowOverlay(false, true);
			}
		}
		
		String buildSurfaceStr = this.getParameter(PARAM_BUILD_SURFACE);
		if(buildSurfaceStr != null && buildSurfaceStr.trim().length() > 0){
			// Can only switch auto-build on. A value of "false" leaves the flag as it was.
			if(buildSurfaceStr.trim().toLowerCase().equals("true")){
				autoBuildSurface = true;
			}
		}
		
		String atlasOptions = this.getParameter(PARAM_ATLAS_OPTIONS);
		if(atlasOptions != null && atlasOptions.trim().length() > 0){
			// Only the presence of a non-blank value matters here; the value itself is not passed
			// on.
			toolBox.getAtlas();
		}
		
		String roiParam = this.getParameter(PARAM_ROI);
		if(roiParam != null){
			
			if(roiParam.trim().length() > 0){

				String imageURI = null;
				try{
					String codeBase = getCodeBase().toString();
					if(!codeBase.endsWith("/")){
						codeBase = codeBase+"/";
					}
					roiParam = roiParam.trim();
					if(roiParam.indexOf(codeBase) == -1){
						imageURI = codeBase+roiParam;
					}
					else{
						imageURI = roiParam;
					}
	
					// Resolved against the code base exactly like image paths. A failure shows an
					// error dialog.
					viewer.loadROI(new URI(imageURI));
				}
				catch(Exception ex){
					showErrorDialog("Problem loading ROI!\n"+imageURI, "ROI Load Error");
				}
			}
		}
		else{
			// Runs when no ROI parameter is given.
			viewer.finishedLoading();
			viewer.updateViewer();
			viewer.updateFrameMenu();
			if(autoBuildSurface){
				// Cleared before building, so this path builds the surface only once even if the
				// flag was set by parameter.
				autoBuildSurface = false;
				viewer.buildSurface();
			}
		}
	}
	
	private void testCanUseLoader(){
		String loaderStr = this.getParameter(PARAM_PLUGIN_LOADER_CLASS);
		
		if(loaderStr != null && loaderStr.trim().length() > 0){
			try{
				// Only checks that the class can be loaded by its untrimmed name; no instance is
				// created. Catching Throwable means linkage errors also leave the flag false.
				Class.forName(loaderStr);
				canUseLoader = true;
			}
			catch(Throwable ex){
				canUseLoader = false;
				ex.printStackTrace();
			}
		}
		else{
			canUseLoader = false;
		}
	}
	
	protected ImageLoader getLoadedLoader(){

		// Creates a new instance on every call. Returns null when the parameter is absent or when
		// loading, instantiating or casting fails.
		ImageLoader loader = null;
		String loaderStr = this.getParameter(PARAM_PLUGIN_LOADER_CLASS);
		
		if(loaderStr != null && loaderStr.trim().length() > 0){
			try{
				loader = (ImageLoader)Class.forName(loaderStr).newInstance();
			}
			catch(Throwable ex){
				System.err.println("getLoadedLoader(): "+ex.getMessage());
			}
		}
		
		return loader;
	}
	
	protected Atlas getLoadedAtlas(){

		Atlas atlas = null;
		String atlasStr = this.getParameter(PARAM_PLUGIN_ATLAS_CLASS);
		
		if(atlasStr != null && atlasStr.trim().length() > 0){
			atlasStr = atlasStr.trim();
			try{
				// A name ending in .xml is read as an atlas description file relative to the code
				// base; any other name is treated as a class to instantiate. A new atlas is built
				// on each call, and failures return null.
				if(atlasStr.endsWith(".xml")){
					String path = "";
					path = getCodeBase().toString();
					if(!path.endsWith("/")){
						path = path+"/";
					}
					path = path+atlasStr;
					URI uri = new URI(path);
					atlas = new AtlasFSL(uri);
				}
				else{
					atlas = (Atlas)Class.forName(atlasStr).newInstance();
				}
			}
			catch(Throwable ex){
				System.err.println("getLoadedAtlas(): "+ex.getMessage());
			}
		}
		
		return atlas;
	}
	
	private void testCanUseAtlas(){
		String atlasStr = this.getParameter(PARAM_PLUGIN_ATLAS_CLASS);

		if(atlasStr != null && atlasStr.trim().length() > 0){
			atlasStr = atlasStr.trim();
			try{
				// Makes the same choice as getLoadedAtlas. For .xml it checks that the file or
				// remote resource exists: File.exists for file URIs, otherwise Utilities.urlExists
				// with an argument of 2000.
				if(atlasStr.endsWith(".xml")){
					String path = "";
					path = getCodeBase().toString();
					if(!path.endsWith("/")){
						path = path+"/";
					}
					path = path+atlasStr;
					URI uri = new URI(path);
					
					if(Utilities.URIisFile(uri)){
						canUseAtlas = new File(uri).exists();
					}
					else{
						canUseAtlas = Utilities.urlExists(uri.toURL().toString(), 2000);
					}
				}
				else{
					Class.forName(atlasStr);
					canUseAtlas = true;
				}
			}
			catch(Throwable ex){
				ex.printStackTrace();
				canUseAtlas = false;
			}
		}
		else{
			canUseAtlas = false;
		}
	}
	
	private void loadPlugins(){
		String rhStr;
		String mpStr;
		
		// Reads two numbered series, ReadableHeader and then MangoPlugin, each stopping at its
		// first missing or blank entry. Both go through loadPlugin, which sorts by the instance's
		// real type, not by which series named it.
		for(int ctr=1; ctr<= PLUGIN_MAX; ctr++){
			rhStr = this.getParameter(PARAM_PLUGIN_READABLEHEADER_CLASS+ctr);
			
			if(rhStr == null && ctr == 1){
				rhStr = this.getParameter(PARAM_PLUGIN_READABLEHEADER_CLASS);
			}
			if(rhStr == null || rhStr.trim().length() <= 0){
				break;
			}

			try{
				loadPlugin(rhStr);
			}
			catch(Exception ex){
				showErrorDialog("Cannot load plugin! ("+rhStr+")", "Error");
			}
			catch(Error er){
				showErrorDialog("Cannot load plugin! ("+rhStr+")", "Error");
			}
		}
		
		for(int ctr=1; ctr<= PLUGIN_MAX; ctr++){
			mpStr = this.getParameter(PARAM_PLUGIN_MANGOPLUGIN_CLASS+ctr);
			
			if(mpStr == null && ctr == 1){
				mpStr = this.getParameter(PARAM_PLUGIN_MANGOPLUGIN_CLASS);
			}
			
			if(mpStr == null || mpStr.trim().length() <= 0){
				break;
			}

			try{
				loadPlugin(mpStr);
			}
			catch(Exception ex){
				showErrorDialog("Cannot load plugin! ("+mpStr+")", "Error");
			}
			catch(Error er){
				showErrorDialog("Cannot load plugin! ("+mpStr+")", "Error");
			}
		}
	}
	
	private void testCanLoadSurface(){
		String allowSurface = this.getParameter(PARAM_SURFACE);
		// Must be exactly "true" after trimming; case counts.
		canLoadSurface = allowSurface != null && allowSurface.trim().equals("true");
	}
	
	public boolean canUseLoader(){
		return canUseLoader;
	}
	
	public boolean canUseAtlas(){
		return canUseAtlas;
	}
	
	public boolean canLoadSurface(){
		return canLoadSurface;
	}
	public boolean isLoadingImage(){
		
		// Reads the parameter on each call rather than keeping state, so the answer does not
		// change after the image loads.
		String imageParam = this.getParameter(PARAM_IMAGE);
		return imageParam != null && imageParam.trim().length() > 0;
	}
	
	public ViewerMenu getMenu(){
		return menu;
	}
	
	public ResultsManager getResultsManager(){
		return statistics;
	}
	
	public MangoAppletToolBox getToolBox(){
		return toolBox;
	}
	
	public MangoAppletViewer getViewer(){
		return viewer;
	}
	
	public MangoSliceViewer getSliceViewer(){
		return viewer;
	}
	
	public boolean hasLUTManager(String typeName){
		// Requires initializeLUTsMap to have run, because allLUTs is null before that.
		return allLUTs.get(typeName) != null;
	}
	
	public LookupTableManager createLUTManager(String typeName, boolean value){
		if(!hasLUTManager(typeName)){
			return null;
		}
		
		// Built-in names are rebuilt from their index in typeNames. Any other stored name is
		// rebuilt from the knots and expression kept in allLUTs. A name missing from the map gives
		// null.
		for(int ctr=0; ctr<LookupTableManager.typeNames.length; ctr++){
	    	if(typeName.equals(LookupTableManager.typeNames[ctr])){
	    		return LookupTableManager.createLookupTableManager(ctr, value);
	    	}
	    }
		
	    LookupTableKnot[] someKnots = getLUTKnots(typeName);
	    if(someKnots != null){
	    	LookupTableManager ltm = new LookupTableManager(typeName, value, someKnots);
	    	String expression = getLUTExpression(typeName);
	    	ltm.setExpression(expression);
	    	return ltm;
	    }
	    else{
	    	return null;
	    }
	}
	
	public void updateViewers(){
		viewer.updateViewer();
	}
	
	public LinkedList<String> getCalculatorHistory(){
		return null;
	}
	
	public Color getPanelOutsideColor(){
		return PANEL_COLOR_OUTSIDE;
	}
	
	public Color getPanelInsideColor(){
		return PANEL_COLOR_INSIDE;
	}
	
	/**
	 * Returns null; the applet opens no separate viewer frame. Most of the executive methods below
	 * likewise return null or false, or do nothing.
	 */
	public JFrame getCurrentViewerFrame(){
		return null;
	}
	
	public String getFontType(){
		return Font.SANS_SERIF;
	}
	
	public Rectangle getScreenBounds(Window win){
		return null;
	}
	
	public File makeSaveFileChooser(String dir, String filename){
		return null;
	}
	
	public File makeOpenFileChooser(String[] extensions, String dir, String description){
		return null;
	}
	
	public String getLastAccessedDirectory(){
		return null;
	}
	
	public boolean isMac(){
		return false;
	}
	
	public boolean isWindows(){
		return false;
	}
	
	public boolean isUnix(){
		return false;
	}
	
	public boolean isApplet(){
		return true;
	}
	
	public boolean isNearestNeighbor(){
		return false;
	}
	
	public double getSmartToolsRangeMin(){
		return smartToolsRangeMin;
	}
	
	public double getSmartToolsRangeMax(){
		return smartToolsRangeMax;
	}
	
	public void setSmartToolsRangeMin(double val){
		smartToolsRangeMin = val;
	}
	
	public void setSmartToolsRangeMax(double val){
		smartToolsRangeMax = val;
	}
	
	public void setMagicWandRange(double val){
		magicWandRange = val;
	}
	
	public double getMagicWandRange(){
		return magicWandRange;
	}
	
	public ROIClipboard getEditClipboard(){
		return null;
	}
	
	public void updateSurfaces(){}
	
	public void setToolSliceRange(int aboveNum, int belowNum){
		toolSliceAbove = aboveNum;
		toolSliceBelow = belowNum;
	}
	
	public int getToolSliceRangeAbove(){
		return toolSliceAbove;
	}
	
	public int getToolSliceRangeBelow(){
		return toolSliceBelow;
	}
	
	public boolean isUsingSmartTools(){
		return useSmartROITools;
	}
	
	public void setUseSmartROITools(boolean value){
		useSmartROITools = value;
	}
	
	public boolean isUsingSmartToolsToggle(){
		return useSmartToolsToggle;
	}
	
	public void setUsingSmartToolsToggle(boolean value){
		useSmartToolsToggle = value;
	}
	
	public boolean isActiveViewer(MangoSliceViewer aViewer){
		return true;
	}
	
	public void clearActivePolylines(){
		viewer.clearPolyLine();
	}
	
	public String getVersion(){
		return VERSION_NUM;
	}
	
	public void setShowingConsole(boolean value){
		showConsole = value;
	}
	
	public boolean isShowingConsole(){
		return showConsole;
	}
	
	/**
	 * Logs the message at once, then queues the dialog on the event thread with invokeLater. It
	 * may therefore be called from any thread, and it returns before the dialog appears. A
	 * trailing space is added to the text.
	 */
	public void showErrorDialog(final String message, final String title){

		final MangoApplet applet = this;
		System.err.println(message);
		
		Runnable runner = new Runnable(){
			public void run(){
			        
				try{
					JOptionPaneFocusable jopf = new JOptionPaneFocusable(applet, message+" ", title, JOptionPane.ERROR_MESSAGE, null, -1);
			        jopf.show(true);
				}
				catch(Exception ex){
					System.err.println("MangoApplet.showErrorDialog(): "+ex.getMessage());
				}
			}
		};
	
		SwingUtilities.invokeLater(runner);
	}
	
	public void showWarningDialog(final String message, final String title){

		final MangoApplet applet = this;
		System.err.println(message);
		
		Runnable runner = new Runnable(){
			public void run(){
			        
				try{
					JOptionPaneFocusable jopf = new JOptionPaneFocusable(applet, message+" ", title, JOptionPane.WARNING_MESSAGE, null, -1);
			        jopf.show(true);
				}
				catch(Exception ex){
					System.err.println("MangoApplet.showErrorDialog(): "+ex.getMessage());
				}
			}
		};
	
		SwingUtilities.invokeLater(runner);
	}
	
	public void showOutOfMemoryMessage(){
		String message = "Out of memory!";
		
		//add text for Mac users
		if(PlatformSpecificSafe.isMac){
			message = "\nOut of memory! To increase the Mac OS X Java applet memory limit, open \n"+
							"/Applications/Utilities/Java Preferences and find the Java Applet Plugin \n"+
							"section.  Then for each Java version, click Options.\n\n"+
							"In this text box enter \"-Xmx500M -XX:MaxDirectMemorySize=500M\" (without\n"+
							"quotes).  This increases the max memory limit to 500 Mb, which should be\n"+
							"sufficient for most images.\n\n"+
							"Then quit and restart the browser application and load the web page again.\n"+
							"You will only have to change this setting once and you can restore the\n"+
							"default setting at any time.";
		}
		
		showErrorDialog(message, "Out of Memory Error");
	}
	
	@Override
	public void stop(){
		
	}
	
	@Override
	public void destroy(){
		// The dispatcher is removed before clear so no key events reach a half-cleared applet.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
		clear();
	}
	
	/**
	 * Each component is cleared and then set to null. The null checks let this run more than once.
	 * After it runs, getters such as getViewer return null.
	 */
	private void clear(){
		
		if(viewer != null){
			viewer.clear();
			viewer = null;
		}
		
		if(toolBox != null){
			toolBox.clear();
			toolBox = null;
		}
		
		if(menu != null){
			menu.clear();
			menu = null;
		}
		
		if(statistics != null){
			statistics.clear();
			statistics = null;
		}
		
		if(allLUTs != null){
			allLUTs.clear();
			allLUTs = null;
		}
		
		if(plugins != null){
			plugins.clear();
			plugins = null;
		}

		//clean up memory
		System.gc();
		System.gc();
		System.runFinalization();
	}
	
	/**
	 * Prefers the viewer and falls back to the toolbox when no viewer exists.
	 */
	public void updateFocusState(){
		if(viewer != null){
			viewer.requestFocus();
		}
		else if(toolBox != null){
			toolBox.requestFocus();
		}
	}
	
	public String[] getAllLUTNames(){
		// Keys come out in TreeMap order, so the names are sorted.
		Object[] obs = allLUTs.keySet().toArray();
		String[] strings = new String[obs.length];
		for(int ctr=0; ctr<obs.length; ctr++){
			strings[ctr] = (String)obs[ctr];
		}
		return strings;
	}
	
	public LookupTableKnot[] getLUTKnots(String lutName){
		// The name must be present in allLUTs; an unknown name has no entry to read from.
		// hasLUTManager can check this first.
		return allLUTs.get(lutName).getKnots();
	}
	
	public String getLUTExpression(String lutName){
		return allLUTs.get(lutName).getExpression();
	}
	
	private void initializeLUTsMap(){
	    // Replaces any earlier map, so calling this again would drop tables added through addLUT.
	    // It adds one entry per built-in type index, each created with a false flag.
	    allLUTs = new TreeMap<String, LUT>();
	    
	    int numHardCodedLUTs = LookupTableManager.typeNames.length;
	    for(int ctr=0; ctr<numHardCodedLUTs; ctr++){
	    	LookupTableManager temp = LookupTableManager.createLookupTableManager(ctr, false);
	    	LUT tempLUT = new LUT(temp.getKnots(), temp.getName(), temp.getExpression());
	    	allLUTs.put(temp.getName(), tempLUT);
	    }
	}
	
	public void addLUT(LookupTableManager lut){
    	// Keyed by the table's name, so a later table with the same name replaces the earlier one,
    	// built-ins included.
    	LUT tempLUT = new LUT(lut.getKnots(), lut.getName(), lut.getExpression());
    	allLUTs.put(lut.getName(), tempLUT);
	}
	
	public boolean getViewStateAllPlanes(){
		return VIEW_ALL_PLANES;
	}

	 public boolean getViewStateCutPlanes(){
	    return VIEW_CUT_PLANES;
	}

	public boolean getViewStateMainPlane(){
		return VIEW_MAIN_PLANE;
	}

	public boolean getViewStateCrosshairs() {
		return VIEW_CROSSHAIRS;
	}
	
	public boolean dispatchKeyEvent(KeyEvent ke){
		// Returning false lets the focus manager go on dispatching the event normally.
		return false;
	}
	
	public ViewerMenu getViewerMenu(){
		return menu;
	}
	
	public String[] getPluginNames(){
		// Returns null rather than an empty array when no web plugins were registered. Otherwise
		// the names come back in sorted order.
		int numPlugins = plugins.size();
		if(numPlugins > 0){
			String[] allPlugins = new String[numPlugins];

			Set<String> pluginNames = plugins.keySet();
			Object[] pluginNamesArray = pluginNames.toArray();
			for(int ctr=0; ctr<numPlugins; ctr++){
				allPlugins[ctr] = (String)pluginNamesArray[ctr];
			}
			
			return allPlugins;
		}
		
		return null;
	}

	/**
	 * Creates an instance through the no-argument constructor. A ReadableHeader is registered with
	 * Volume, which applies to every later load. A MangoPluginWeb is recorded by its display name
	 * and the instance is discarded. Any other type is silently ignored. Failures propagate to the
	 * caller.
	 */
	public void loadPlugin(String pluginStr) throws Exception, Error{
        Class<?> aClass = Class.forName(pluginStr);
		Object obj = aClass.newInstance();
		if(obj instanceof ReadableHeader){
			ReadableHeader rf = (ReadableHeader)obj;
			Volume.addReadableHeader(rf);
		}
		else if(obj instanceof MangoPluginWeb){
			MangoPluginWeb mp = (MangoPluginWeb)obj;
			String userName = mp.getPluginName();
			plugins.put(userName, pluginStr);
		}
    }
	
	private Object findPlugin(String pluginName){
		try{
			Set<String> pluginNames = plugins.keySet();
			Iterator<String> it = pluginNames.iterator();
			String aPluginName;
			// This scan matches keys exactly. On a match it builds a fresh instance, so no plugin
			// state carries over between runs. Any failure returns null.
			while(it.hasNext()){
				aPluginName = it.next();
				if(pluginName.equals(aPluginName)){
					Class<?> aClass = Class.forName(plugins.get(pluginName));
					Object obj = aClass.newInstance();
					
					return obj;
				}
			}
			return null;
		}catch(Exception ex){
			System.err.println("findPlugin(): "+ex.getMessage());
			return null;
		}
	}

	public void usePlugin(MangoAppletViewer viewer, String className){
		try{
			// The value passed must be a display name as stored by loadPlugin, because findPlugin
			// matches map keys. A null or non-plugin result does nothing.
			Object obj = findPlugin(className);

			if(obj instanceof MangoPluginWeb){
				MangoPluginWeb mp = (MangoPluginWeb) obj;
				mp.doOperation(viewer.getMangoData(), viewer);
			}
		}catch(Exception ex){
			System.err.println("usePlugin(): " + ex.getMessage());
			ex.printStackTrace(System.err);
			showErrorDialog("Problem using plugin!", "Run Plugin Error");
		}
	}
	
	public void doAction(String menuItemStr){
		// An enabled menu item is clicked and handling stops there. A missing or disabled item
		// falls through to the toolbox, which tries the same name.
		if(menu != null){
			JMenuItem mi = menu.getMenuItem(menuItemStr);
			if(mi != null && mi.isEnabled()){
				mi.doClick();
				return;
			}
		}
		
		if(toolBox != null){
			toolBox.clickMenuItem(menuItemStr);
		}
	}

	public void updateFocus(){
		if(viewer != null){
			viewer.requestFocus();
		}
		else{
			this.requestFocus();
		}
	}

	public void toFront(){}

	public boolean isRadiologicalMode(){
		return isRadiologicalMode;
	}

	/**
	 * Sets the orientation to be either radiological (TRUE) or neurological (FALSE) based on the boolean passed.
	 */
	public void setRadiologicalMode(boolean value){
		isRadiologicalMode = value;
	}

	public boolean isCurrentViewer(MangoViewer mv){
		return true;
	}

	public boolean isCurrentActiveViewer(MangoViewer mv){
		return true;
	}

	public String getCaptureLocation(MangoViewer viewer){
		return null;
	}

	public String getVersionDescriptor(){
		return VERSION_DESCRIPTOR;
	}

	public void openURL(String url){
		toolBox.openURL(url);
	}

	public void doCapture(boolean isShiftDown, Capturable cap){}

	public Rectangle[] getAllViewerAndToolboxArea(){
		return null;
	}

	public boolean addMangoViewerToList(MangoViewer mv){
		return false;
	}

	public Point getNextViewerLocation(){
		return null;
	}

	public Dimension getNextViewerSize(){
		return null;
	}

	public void addToRecentFilesList(URI file){}

	public void updateAllFunctionHotKeys(){}

	public String[] getAllFunctionKeyActions(){
		return null;
	}

	public void closeNextViewer(){}

	public boolean isExiting(){
		return false;
	}

	public void removeViewer(MangoViewer mv){}

	public void setViewStateAllPlanes(boolean value){}

	public void setViewStateCrosshairs(boolean value){}

	public void setViewStateCutPlanes(boolean value){}

	public void setViewStateMainPlane(boolean value){}

	public void setUsingDirectX(boolean value){}

	public boolean surfaceRenderLibrariesLoaded(){
		return false;
	}

	public void prepLibraries(){}

	public void setCookie(String cname, String val, String days){

		try{
			// The page window is looked up through reflection on JSObject.getWindow. If this
			// applet has none, the other applets on the page are tried. The page's JavaScript
			// setCookie function is then called with name, value and days. If no window is found,
			// the call throws and is only logged.
			JSObject win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);

			String[] args = {cname, val, days};

			if(win == null){
				Enumeration<Applet> en = this.getAppletContext().getApplets();
				while(en.hasMoreElements()){
					win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, en.nextElement());
					if(win != null){
						break;
					}
				}
			}

			win.call("setCookie", args);
		}
		catch(Throwable ex){
			System.err.println("setCookie(): "+ex.getMessage());
		}
	}

	public String getCookie(String cname){

		// Returns "" when the page window or the JavaScript getCookie call fails. Otherwise it
		// returns the string form of the script's result.
		String val = "";
		try{
			JSObject win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, this);

			String[] args = {cname};
			if(win == null){
				Enumeration<Applet> en = this.getAppletContext().getApplets();
				while(en.hasMoreElements()){
					win = (JSObject)JSObject.class.getMethod("getWindow", Applet.class).invoke(null, en.nextElement());
					if(win != null){
						break;
					}
				}
			}

			val = win.call("getCookie", args).toString();
		}
		catch(Throwable ex){
			System.err.println("setCookie(): "+ex.getMessage());
		}

		return val;
	}

	public File getTemporaryDirectory(){
		return null;
	}

	public String getLoadFileDirectory(){
		return null;
	}
	
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate){
		// The results table is refreshed before the viewer reacts to the new coordinate type.
		statistics.updateTable();
        viewer.coordinateTypeSelectionChanged(forceSurfaceUpdate);
	}
	
	public Object readSetting(String name){
		return null;
	}
	
	public void storeSetting(String name, Object obj){}
	
	public boolean isAutoBuildSurface(){
		return autoBuildSurface;
	}
	
	public void setAutoBuildSurface(boolean value){
		autoBuildSurface = value;
	}
}
