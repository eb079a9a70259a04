package edu.garsalio.ric.mango;

import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.FireFoxFix;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * 
 * Utility class. Manages interactions between Mango and the preferences file
 * 
 */
public final class MangoPreferences {
    
    private MangoPreferences() {
        // prevent instantiation
    }
    
    //preferences file header
    public static final String MANGO_PREFERENCES = "Mango Preferences File";
    
    //option names 
    public static final String             BROWSER_FOLDER                  = "BrowserFolder";
    /**
     * These strings are the keys in the preferences file. Renaming one means values saved under
     * the old name are no longer found and fall back to defaults. RECENT_FILE, BROWSER_FOLDER and
     * CALCULATOR_HISTORY are prefixes followed by an index, for example "RecentFile0".
     */
    public static final String             CALCULATOR_HISTORY              = "CalculatorHistory";
    public static final String             CAPTURE_DESKTOP                 = "ScreenCaptureDesktop";
    public static final String             CHECK_UPDATE                    = "CheckForUpdate";
    public static final String             CHECK_UPDATE_LAST               = "LastCheckForUpdate";
    public static final String             DICOM_NATIVE_SUPPORT            = "DicomNativeSupport";
    public static final String             DISPLAY_TYPE                    = "Display";
    public static final String             DISPLAY_TYPE_NEUROLOGICAL       = "Neurological";
    public static final String             DISPLAY_TYPE_RADIOLOGICAL       = "Radiological";
    /**
     * F_KEY_PRE + key number + F_KEY_POST forms keys such as "Function2Action".
     */
    public static final String             F_KEY_POST                      = "Action";
    public static final String             F_KEY_PRE                       = "Function";
    public static final String             IMAGE_INDEX_ORIGIN              = "ImageIndexOrigin";
    public static final String             LISTEN_FOR_FILES                = "ListenForFiles";
    public static final String             MAIN_SLICE_DIRECTION            = "MainSliceDirection";
    public static final String             MANGO_VERSION                   = "MangoVersion";
    public static final String             NEAREST_NEIGHBOR                = "NearestNeighbor";
    public static final String             NEAREST_NEIGHBOR_OPTION_HYBRID  = "Hybrid";
    public static final String             NEAREST_NEIGHBOR_OPTION_SMOOTH  = "Smooth";
    public static final String             NEAREST_NEIGHBOR_OPTION_VOXEL   = "Voxel";
    public static final String             OPEN_GL_BETTER_GRAPHICS         = "OpenGLBetterGraphics";
    public static final String             OPEN_GL_SHADERS                 = "OpenGLShaders";
    public static final String             OVERLAY_COLOR_TABLE1            = "OverlayColorTable1";
    public static final String             OVERLAY_COLOR_TABLE2            = "OverlayColorTable2";
    public static final String             OVERLAY_COLOR_TABLE3            = "OverlayColorTable3";
    public static final String             PORT_NUMBER                     = "PortNumber";
    public static final String             QUICK_KEY_FIRST                 = "QuickKeyFirst";
    public static final String             QUICK_KEY_SECOND                = "QuickKeySecond";
    public static final String             RECENT_FILE                     = "RecentFile";
    public static final String             RETINA_DISPLAY_MODE             = "RetinaDisplay";
    public static final String             SCROLLWHEEL_DIRECTION_FLIP      = "ScrollwheelDirectionFlip";
    public static final String             SCROLLWHEEL_SLICES              = "ScrollwheelSlices";
    public static final String             TOOLBOX_COORDINATE_SLICE        = "ToolboxCoordinateCurrentSlice";
    public static final String             TOOLBOX_LOCATION                = "ToolBoxLocation";
    public static final String             VIEW_LABELS                     = "ViewLabels";
    public static final String             VIEW_DICOM_OVERLAY              = "ViewDicomOverlay";
    public static final String             VIEW_LOWER_CROSSHAIRS           = "ViewLowerCrosshairs";
    public static final String             VIEW_MAIN_CROSSHAIRS            = "ViewMainCrosshairs";
    public static final String             VIEW_MODE                       = "ViewMode";
    public static final String             VIEW_ORIENTATION                = "ViewOrientation";
    public static final String             VIEW_OVERLAY_CURRENT            = "ViewOverlayCurrent";
    public static final String             VIEW_ROI_EDGE                   = "ViewROIEdge";
    public static final String             VIEW_ROI_MASK                   = "ViewROIMask";
    public static final String             VIEW_ROI_STATS                  = "ViewROIStats";
    public static final String             VIEW_SURFACE_ALL_PLANES         = "ViewSurfaceAllPlanes";
    public static final String             VIEW_SURFACE_CROSSHAIRS         = "ViewSurfaceCrosshairs";
    public static final String             VIEW_SURFACE_MAIN_PLANE         = "ViewSurfaceMainPlane";
    public static final String             VIEW_SURFACE_ORIENTATION        = "ViewSurfaceOrientation";
    public static final String             WARNINGS_DISABLED               = "WarningsDisabled";
    public static final String             JRE7_OSX_WARNING                = "JRE7OSXWarning";
    public static final String             RGB_WARNING                     = "RGBWarning";
    public static final String             RGB_MODE_ENABLE                 = "RGBModeEnable";
    
    /**
     * These caps bound the indexed keys. Folders and calculator history are capped on both save
     * and read, while recent files are capped only on read.
     */
    public static final int                MAX_BROWSER_FOLDERS             = 5;
    public static final int                MAX_CALC_HISTORY                = 10;
    public static final int                MAX_RECENT_FILES                = 10;
    /**
     * Index i is key F(i + 2), running from F2 to F24 (23 keys). This is the same offset used to
     * build the FunctionNAction property keys.
     */
    public static final List<Integer>      FUNCTION_KEY_CODES              = CollectionUtilities.immutable(KeyEvent.VK_F2,
                                                                                                           KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5,
                                                                                                           KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8,
                                                                                                           KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11,
                                                                                                           KeyEvent.VK_F12, KeyEvent.VK_F13, KeyEvent.VK_F14,
                                                                                                           KeyEvent.VK_F15, KeyEvent.VK_F16, KeyEvent.VK_F17,
                                                                                                           KeyEvent.VK_F18, KeyEvent.VK_F19, KeyEvent.VK_F20,
                                                                                                           KeyEvent.VK_F21, KeyEvent.VK_F22, KeyEvent.VK_F23, KeyEvent.VK_F24);
    
    /**
     * Loads settings from the platform preferences file into the Mango instance and the static
     * display flags. An absent boolean key reads as false, because Boolean.valueOf(null) is false
     * and only "true", in any case, gives true. An absent or unparseable numeric key falls back to
     * the local default, and the parse error is logged at info level.
     */
    protected static boolean readPreferences() {
        FileInputStream input = null;
        boolean prefFileFound = false;
        boolean loadedBrowserFolder = false;
        
        try {
        	File prefFile = Platform.getPreferencesFile();
            
            if (prefFile.exists() == true) {
            	prefFileFound = true;
            	
            	// The stream is kept in input before load so the finally block can close it even
            	// when load throws.
            	input = new FileInputStream(prefFile);
                Properties props = new Properties();
                props.load(input);
                
                String version = props.getProperty(MANGO_VERSION);
                // A missing version key counts as a version change, the same as an absent file in
                // the else branch.
                if (version == null || version.equals(Mango.getVersionString()) == false) {
                    Mango.getInstance().setNewVersion(true);
                    FireFoxFix.fixIt();
                }
                
                // reading in recent files
                boolean setRecentDir = false;
                // Keys run from RecentFile0 to RecentFile9. Gaps are allowed, because each index
                // is looked up on its own.
                for (int ctr = 0; ctr < MAX_RECENT_FILES; ctr++) {
                    String str = props.getProperty(RECENT_FILE + ctr);
                    if (str != null) {
                        // A malformed entry throws URISyntaxException, which ends the whole read
                        // here. Every setting after this point keeps its current value, though the
                        // default browser folder below is still added.
                        URI uri = new URI(str);
                        Mango.getInstance().addToRecentFilesList(uri);
                        
                        //set the last accessed directory for loading images
                        if (!setRecentDir && FileUtilities.uriIsFile(uri)) {
                                File file = new File(uri);
                                Mango.getInstance().setLastAccessedDirectory(file.getParent());
                                setRecentDir = true;
                        }
                    }
                }
                
                // reading in folders
                for (int ctr = 0; ctr < MAX_BROWSER_FOLDERS; ctr++) {
                    String str = props.getProperty(BROWSER_FOLDER + ctr);
                    if (str != null) {
                        File file = new File(str);
                        // The OR keeps true once any folder was accepted. Every stored folder is
                        // still offered, because |= does not short-circuit.
                        loadedBrowserFolder |= Mango.getInstance().getImageBrowser().addFolder(file);
                    }
                }
                
                // reading in calculator history
                for (int ctr = 0; ctr < MAX_CALC_HISTORY; ctr++) {
                    String str = props.getProperty(CALCULATOR_HISTORY + ctr);
                    if (str != null) {
                        Mango.getInstance().getCalculatorHistory().add(str);
                    }
                }
                
                // reading in display mode properties
                Mango.setVoxelDisplayMode(Boolean.valueOf(props.getProperty(NEAREST_NEIGHBOR)));
                Mango.setRetinaDisplayMode(Boolean.valueOf(props.getProperty(RETINA_DISPLAY_MODE)));
                
                // reading in prefs for updating
                Mango.getInstance().setAutoCheck(Boolean.valueOf(props.getProperty(CHECK_UPDATE)));
                // Stays 0 when the key is absent, since Long.parseLong(null) throws
                // NumberFormatException, or when the value is not a number.
                long lastCheck = 0;
                try {
                    lastCheck = Long.parseLong(props.getProperty(CHECK_UPDATE_LAST));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setLastCheckForUpdate(lastCheck);
                
                //read in network properties
                Mango.getInstance().setListenForFiles(Boolean.valueOf(props.getProperty(LISTEN_FOR_FILES)));
                
                // Used when PORT_NUMBER is absent or not an integer.
                int portNum = 63086; //default value
                try {
                    portNum = Integer.parseInt(props.getProperty(PORT_NUMBER));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setPort(portNum);
                
                //read in Image Index Origin Settings
                int imageIndexOrigin = 0; //index origin defaults to 0
                try {
                    imageIndexOrigin = Integer.parseInt(props.getProperty(IMAGE_INDEX_ORIGIN));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setImageIndexOrigin(imageIndexOrigin);
                
                // read in property for capturing to desktop
                Mango.getInstance().setCaptureToDesktop(Boolean.valueOf(props.getProperty(CAPTURE_DESKTOP)));
                
                // reading in property for roi stats display
                Mango.getInstance().setViewROIStats(Boolean.valueOf(props.getProperty(VIEW_ROI_STATS)));
                
                // reading in property for displaying voxel labels
                Mango.getInstance().setViewLabels(Boolean.valueOf(props.getProperty(VIEW_LABELS)));
                
                // reading in property for displaying embedded dicom overlays
                Mango.getInstance().setViewDicomOverlay(Boolean.valueOf(props.getProperty(VIEW_DICOM_OVERLAY)));
                
                // reading in property for viewing crosshairs in the main image
                Mango.getInstance().setViewMainCrosshairs(Boolean.valueOf(props.getProperty(VIEW_MAIN_CROSSHAIRS)));
                
                // reading in property for viewing crosshairs in images in lower panel
                Mango.getInstance().setViewLowerCrosshairs(Boolean.valueOf(props.getProperty(VIEW_LOWER_CROSSHAIRS)));
                
                // reading in property for ROI edge
                Mango.getInstance().setViewROIEdge(Boolean.valueOf(props.getProperty(VIEW_ROI_EDGE)));
                
                // reading in property for ROI mask
                Mango.getInstance().setViewROIMask(Boolean.valueOf(props.getProperty(VIEW_ROI_MASK)));
                
                // reading in property for scrollwheel
                Mango.getInstance().setScrollwheelSlices(Boolean.valueOf(props.getProperty(SCROLLWHEEL_SLICES)));
                
                // reading in property for scrollwheel direction
                Mango.getInstance().setScrollwheelDirectionFlip(Boolean.valueOf(props.getProperty(SCROLLWHEEL_DIRECTION_FLIP)));
                
                // reading in property for viewing the overlay of the current image
                Mango.getInstance().setViewOverlayCurrent(Boolean.valueOf(props.getProperty(VIEW_OVERLAY_CURRENT)));
                
                // reading in property for viewing slice orientation
                Mango.getInstance().setViewOrientation(Boolean.valueOf(props.getProperty(VIEW_ORIENTATION)));
                
                // reading in property for view mode
                Mango.getInstance().setViewMode(0);
                
                //reading in property for RGB mode
                Mango.setAllowRGBMode(Boolean.valueOf(props.getProperty(RGB_MODE_ENABLE)));
                
                // The mode was reset to 0 above, so a missing or unparseable VIEW_MODE leaves 0
                // rather than the earlier mode. The stored value is applied only after the RGB
                // mode flag has been read.
                try {
                    Mango.getInstance().setViewMode(Integer.parseInt(props.getProperty(VIEW_MODE)));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                
                // reading in setting for viewing all planes
                Mango.setViewStateAllPlanesStatic(Boolean.valueOf(props.getProperty(VIEW_SURFACE_ALL_PLANES)));
                
                // reading in property for showing 3dview orientation
                Mango.setViewStateOrientationSurfaceStatic(Boolean.valueOf(props.getProperty(VIEW_SURFACE_ORIENTATION)));
                
                // reading in setting for showing main plane
                Mango.setViewStateMainPlaneStatic(Boolean.valueOf(props.getProperty(VIEW_SURFACE_MAIN_PLANE)));
                
                // reading in setting for showing plane intersection lines
                Mango.setViewStateCrosshairsStatic(Boolean.valueOf(props.getProperty(VIEW_SURFACE_CROSSHAIRS)));
                
                // reading in variable for using enhanced opengl rendering algorithms
                SurfaceViewer.setUseShaders(Boolean.valueOf(props.getProperty(OPEN_GL_SHADERS)));
                
                // reading if we've asked the user about using 'Better OpenGL Graphics'
                SurfaceViewer.setAlreadyWarnedAboutUsingBetterGraphics(Boolean.valueOf(props.getProperty(OPEN_GL_BETTER_GRAPHICS)));
                
                //read in whether user should be warned about using Mac OS with JRE 7
                Mango.setJre7MacWarning(Boolean.valueOf(props.getProperty(JRE7_OSX_WARNING)));
                
                //read in whether user should be warned about using RGB mode
                Mango.setRgbWarning(Boolean.valueOf(props.getProperty(RGB_WARNING)));
                
                // reading in property for main slice direction
                int sliceDir = 0; //default value
                // Stays 0 when MAIN_SLICE_DIRECTION is absent or not an integer.
                try {
                    sliceDir = Integer.parseInt(props.getProperty(MAIN_SLICE_DIRECTION));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setMainSliceDirection(sliceDir);
                
                // reading in property for toolbox location
                String toolBoxLoc = props.getProperty(TOOLBOX_LOCATION);
                // Stored as "x y", for example "120 45". A missing entry gives an empty tokenizer,
                // so nextToken throws NoSuchElementException and the default point is used. Each
                // coordinate falls back on its own, so "120" alone gives x 120 and the default y.
                StringTokenizer tokenizer = new StringTokenizer(toolBoxLoc == null ? "" : toolBoxLoc);
                Point defaultLoc = DisplayUtils.getDefaultLocation();
                int xLoc = (int) defaultLoc.getX();
                try {
                    xLoc = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                int yLoc = (int) defaultLoc.getY();
                try {
                    yLoc = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setToolBoxLocation(new Point(xLoc, yLoc));
                
                //read in function key actions
                String[] fActions = Mango.getInstance().getAllFunctionKeyActions();
                for (int ctr = 0; ctr < fActions.length; ctr++) {
                    // Index ctr maps to function key F(ctr + 2): ctr 0 reads "Function2Action" and
                    // ctr 10 reads "Function12Action". A slot with no entry keeps the action
                    // already in the array.
                    String str = props.getProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST);
                    if (str != null) {
                        fActions[ctr] = str;
                    }
                }
                
                // read in quick key overrides for Function Keys
                int quickKeyFirst = 0; //default value
                // Stays 0 when QUICK_KEY_FIRST is absent or not an integer. QUICK_KEY_SECOND below
                // follows the same rule.
                try {
                    quickKeyFirst = Integer.parseInt(props.getProperty(QUICK_KEY_FIRST));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setQuickKeyFirst(quickKeyFirst);
                
                int quickKeySecond = 0; //default value
                try {
                    quickKeySecond = Integer.parseInt(props.getProperty(QUICK_KEY_SECOND));
                } catch (Exception ex) {
                    AppLogger.info(ex);
                }
                Mango.getInstance().setQuickKeySecond(quickKeySecond);
                
                // reading in mode of radiological vs neurological view
                if (DISPLAY_TYPE_RADIOLOGICAL.equals(props.getProperty(DISPLAY_TYPE))) {
                    Mango.getInstance().setRadiologicalMode(true);
                }
                
                //reading in names of currently active overlay color tables
                Mango.getInstance().setOverlayColorTable1(props.getProperty(OVERLAY_COLOR_TABLE1));
                Mango.getInstance().setOverlayColorTable2(props.getProperty(OVERLAY_COLOR_TABLE2));
                Mango.getInstance().setOverlayColorTable3(props.getProperty(OVERLAY_COLOR_TABLE3));
                
                //reading in toolbox property for coordinates on current slice
                Mango.getInstance().setToolboxCoordinateCurrentSlice(Boolean.valueOf(props.getProperty(TOOLBOX_COORDINATE_SLICE)));
            } else {
                // An absent file is handled like a version change: the new-version flag is set and
                // fixIt runs.
                Mango.getInstance().setNewVersion(true);
                FireFoxFix.fixIt();
            }
        } catch (FileNotFoundException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        } catch (URISyntaxException ex) {
            AppLogger.error(ex);
        } catch (Exception ex) {
            AppLogger.error(ex);
        } finally {
            // This runs on every path. A failure to close is logged as a warning and does not
            // change the return value.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ex) {
                AppLogger.warn(ex);
            }
        }
        
        // If we didn't load any browser folder preferences, then create the default one
        if (!loadedBrowserFolder) {
            Mango.getInstance().getImageBrowser().addFolder();
        }
        
        // True means the file existed, not that it was read in full. An exception during reading
        // is only logged.
        return prefFileFound;
    }
    
    /**
     * Saves application preferences.
     */
    protected static void savePreferences() {
        FileOutputStream output = null;
        try {
        	// A fresh Properties is built each time, so any key not set below is dropped when the
        	// file is rewritten.
        	Properties props = new Properties();
        	
        	//save version
        	props.setProperty(MANGO_VERSION, Mango.getVersionString());
        	
        	//save recently opened files
        	LinkedList<URI> recentFiles = Mango.getInstance().getRecentFiles();
        	// The list is walked from its tail, so its last element is stored as RecentFile0 and
        	// is the first one readPreferences adds back. Every entry is written, but only
        	// RecentFile0 to RecentFile9 are read.
        	ListIterator<URI> it = recentFiles.listIterator(recentFiles.size());
        	int filesIndex = 0;
        	while (it.hasPrevious()) {
        		URI uri = it.previous();
        		props.setProperty(RECENT_FILE + filesIndex, uri.toString());
        		++filesIndex;
        	}
        	
        	//save current browser folders
        	File[] folders = Mango.getInstance().getImageBrowser().getAllFolders();
        	for (int ctr = 0; ctr < folders.length; ctr++) {
        		// Only the first MAX_BROWSER_FOLDERS folders are stored, matching the read loop.
        		// Extra folders are dropped.
        		if (ctr < MAX_BROWSER_FOLDERS) {
        			props.setProperty(BROWSER_FOLDER + ctr, folders[ctr].toString());
        		}
        	}
        	
        	//save calculator history
        	LinkedList<String> calcHistory = Mango.getInstance().getCalculatorHistory();
        	// History is stored from the head of the list, at most MAX_CALC_HISTORY entries. A
        	// null entry leaves a gap in the indices, which the read loop tolerates.
        	int calcHistoryMax = Math.min(calcHistory.size(), MAX_CALC_HISTORY);
        	for (int ctr = 0; ctr < calcHistoryMax; ctr++) {
        		String str = calcHistory.get(ctr);
        		if (str != null) {
        			props.setProperty(CALCULATOR_HISTORY + ctr, str);
        		}
        	}
        	
        	//save assigned function key actions
            String[] fActions = Mango.getInstance().getAllFunctionKeyActions();
            for (int ctr = 0; ctr < fActions.length; ctr++) {
                if (fActions[ctr].equals("(Not Assigned)") == false) {
                    // Same key layout as readPreferences. "(Not Assigned)" slots are not written,
                    // so the next read leaves those slots as they are.
                    props.setProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST, fActions[ctr]);
                }
            }
            
            //save nearest-neighbor state
            props.setProperty(NEAREST_NEIGHBOR, String.valueOf(Mango.isVoxelDisplay()));
            
            //save RGB mode state
            props.setProperty(RGB_MODE_ENABLE, String.valueOf(Mango.isAllowRGBMode()));
            
            //save retina display state
            props.setProperty(RETINA_DISPLAY_MODE, String.valueOf(Mango.isRetinaDisplayMode()));
            
            //save screen capture state
            props.setProperty(CAPTURE_DESKTOP, String.valueOf(Mango.getInstance().isCaptureToDesktop()));
        	
        	// save prefs for updating
        	props.setProperty(CHECK_UPDATE, Mango.getInstance().isAutoCheck() ? "true" : "false");
        	props.setProperty(CHECK_UPDATE_LAST, String.valueOf(Mango.getInstance().getLastCheckForUpdate()));
        	
        	// save state of 'listen for files' setting
        	props.setProperty(LISTEN_FOR_FILES, Mango.getInstance().isListenForFiles() ? "true" : "false");
        	
            // save state of 'port' number
            props.setProperty(PORT_NUMBER, String.valueOf(Mango.getInstance().getPort()));
            
            //save user quick key overrides
            props.setProperty(QUICK_KEY_FIRST, String.valueOf(Mango.getInstance().getQuickKeyFirst()));
            props.setProperty(QUICK_KEY_SECOND, String.valueOf(Mango.getInstance().getQuickKeySecond()));
            
        	// save property for viewing ROI stats
        	props.setProperty(VIEW_ROI_STATS, String.valueOf(Mango.getInstance().isViewROIStats()));
            
        	// save property for displaying voxel labels
            props.setProperty(VIEW_LABELS, String.valueOf(Mango.getInstance().isViewLabels()));
            
            // save state of embedded dicom overlay checkbox
            props.setProperty(VIEW_DICOM_OVERLAY, String.valueOf(Mango.getInstance().isViewDicomOverlay()));
        	
        	// save state of main crosshair viewing
        	props.setProperty(VIEW_MAIN_CROSSHAIRS, String.valueOf(Mango.getInstance().isViewMainCrosshairs()));
        	
            // save state of lower crosshair viewing
            props.setProperty(VIEW_LOWER_CROSSHAIRS, String.valueOf(Mango.getInstance().isViewLowerCrosshairs()));
            
            // save state of ROI edge
            props.setProperty(VIEW_ROI_EDGE, String.valueOf(Mango.getInstance().isViewROIEdge()));
            
            // save state of ROI mask
            props.setProperty(VIEW_ROI_MASK, String.valueOf(Mango.getInstance().isViewROIMask()));
            
            // save state of scrollwheel
            props.setProperty(SCROLLWHEEL_SLICES, String.valueOf(Mango.getInstance().isScrollwheelSlices()));
            
            // save state of scrollwheel direction
            props.setProperty(SCROLLWHEEL_DIRECTION_FLIP, String.valueOf(Mango.getInstance().isScrollwheelDirectionFlip()));
            
            // save state of viewing the overlay of the current image
            props.setProperty(VIEW_OVERLAY_CURRENT, String.valueOf(Mango.getInstance().isViewOverlayCurrent()));
            
            // save property for main slice direction
            props.setProperty(MAIN_SLICE_DIRECTION, String.valueOf(Mango.getInstance().getMainSliceDirection()));
            
            // save state of display mode of slice orientation
            props.setProperty(VIEW_ORIENTATION, String.valueOf(Mango.getInstance().isViewOrientation()));
            
            // save state of view mode
            props.setProperty(VIEW_MODE, String.valueOf(Mango.getInstance().getViewMode()));
            
            // save property for toolbox location
            props.setProperty(TOOLBOX_LOCATION, Mango.getInstance().getToolBox().getLocation().x + " " + Mango.getInstance().getToolBox().getLocation().y);
            
            //save property for radiological vs neurological state
            props.setProperty(DISPLAY_TYPE, Mango.getInstance().isRadiologicalMode() ? DISPLAY_TYPE_RADIOLOGICAL : DISPLAY_TYPE_NEUROLOGICAL);
            
            // save property for viewing all planes in the surface viewer
            props.setProperty(VIEW_SURFACE_ALL_PLANES, String.valueOf(Mango.getInstance().isViewStateAllPlanes()));
            
            // save property for viewing 3d orientation in surface viewer
            props.setProperty(VIEW_SURFACE_ORIENTATION, String.valueOf(Mango.getInstance().isViewStateOrientationSurface()));
            
            // save property for showing main slice in the surface viewer
            props.setProperty(VIEW_SURFACE_MAIN_PLANE, String.valueOf(Mango.getInstance().isViewStateMainPlane()));
            
            // save property for showing slice intersections in the surface viewer
            props.setProperty(VIEW_SURFACE_CROSSHAIRS, String.valueOf(Mango.getInstance().isViewStateCrosshairs()));
            
            // save property for using OpenGL shaders
            props.setProperty(OPEN_GL_SHADERS, String.valueOf(SurfaceViewer.isUseShaders()));
            
            // save variable for whether or not we've asked the user about using enhanced OpenGL graphics
            props.setProperty(OPEN_GL_BETTER_GRAPHICS, String.valueOf(SurfaceViewer.isAlreadyWarnedAboutUsingBetterGraphics()));
            
        	// save property for Image Index Origin Setting
        	props.setProperty(IMAGE_INDEX_ORIGIN, String.valueOf(Mango.getInstance().getImageIndexOrigin()));
            
            // save warning state
            props.setProperty(JRE7_OSX_WARNING, String.valueOf(Mango.isJre7MacWarning()));
            
            // save warning state
            props.setProperty(RGB_WARNING, String.valueOf(Mango.isRgbWarning()));
            
            // save the name of currently active overlay color tables
            props.setProperty(OVERLAY_COLOR_TABLE1, Mango.getInstance().getOverlayColorTable1());
            props.setProperty(OVERLAY_COLOR_TABLE2, Mango.getInstance().getOverlayColorTable2());
            props.setProperty(OVERLAY_COLOR_TABLE3, Mango.getInstance().getOverlayColorTable3());
            
            //save toolbox property for coordinates on current slice
            props.setProperty(TOOLBOX_COORDINATE_SLICE, String.valueOf(Mango.getInstance().isToolboxCoordinateCurrentSlice()));
            
            // write out the preferences file
            File prefFile = Platform.getPreferencesFile();
        	File prefFileDir = prefFile.getParentFile();
        	// A failed mkdirs is only logged. The FileOutputStream below then throws
        	// FileNotFoundException, which is logged, and nothing is written.
        	if (prefFileDir.exists() == false) {
        		boolean success = prefFileDir.mkdirs();
        		if (success == false) {
        			AppLogger.warn("Could not create directory " + prefFileDir);
        		}
        	}
            // The stream is kept in output before store so the finally block can close it even
            // when store throws.
            output = new FileOutputStream(prefFile);
            // store writes the header and a timestamp as comment lines, which load skips on the
            // next read.
            props.store(output, MANGO_PREFERENCES);
        } catch (FileNotFoundException ex) {
        	AppLogger.error(ex);
        } catch (IOException ex) {
        	AppLogger.error(ex);
        } finally {
        	try {
        		if (output != null) {
        			output.close();
        		}
        	} catch (Exception ex) {
        		AppLogger.warn(ex);
        	}
        }
    }
    
}
