/*
 * Acts as the application's central controller for an image viewer: main prepares folders, bundled
 * resources and native libraries, then creates the single instance on the Swing event thread and
 * runs initialize. Open viewers are tracked in two places that must stay in step: a singly linked
 * chain of OrthogonalViewer objects starting at startSliceViewer, and the allViewers Vector of
 * every MangoViewer in creation order. Most "update" methods broadcast a change by walking that
 * chain. Plugins, atlases and lookup tables are loaded from per-platform folders under the user's
 * home directory. Images requested together are queued in loadSet and opened one at a time on the
 * event thread. Exiting closes viewers last-to-first before saving preferences and deleting
 * temporary data.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.atlasfsl.AtlasFSL;
import edu.garsalio.ric.atlasfsl.AtlasFormatException;
import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.roi.LOIClipboard;
import edu.garsalio.ric.roi.POIClipboard;
import edu.garsalio.ric.roi.ROIClipboard;
import edu.garsalio.ric.utilities.BrowserLauncher;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.visualization.SurfaceFormat;
import edu.garsalio.ric.visualization.SurfacePlugin;
import edu.garsalio.ric.visualization.SurfaceReader;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Holds nearly all state in static fields, while the one instance (it) created in main implements
 * MangoExecutive for viewers and other windows. It is also installed as a KeyEventDispatcher so
 * key presses can be routed to the current viewer.
 */
public class Mango implements MangoExecutive, KeyEventDispatcher {

	// Major application frames
	public static final boolean DEBUG = false;
	public static final boolean USE_CONSOLE = true;
	/**
	 * Head of the singly linked chain of slice viewers, followed through getLinkedViewer(). It is
	 * null when no slice viewer is open. addOrthogonalViewerToList appends at the tail and
	 * removeViewer unlinks, so nothing else should reassign it.
	 */
	private static OrthogonalViewer startSliceViewer;
	private static MangoViewer currentViewer;
	/**
	 * Holds every MangoViewer, slice viewer or not, in the order added; getNextViewer and
	 * closeNextViewer depend on that order. cleanUp sets it to null, so no viewer method may run
	 * after exit cleanup.
	 */
	private static Vector<MangoViewer> allViewers = new Vector<MangoViewer>(); // maintained by Mango
	private static ViewerSyncer viewerSyncer;
	/**
	 * Set by exitProgram and cleared when a viewer refuses to close, so other code can tell an
	 * exit sequence from an ordinary close.
	 */
	private static boolean isExiting;
	/**
	 * Busy flag for the load queue: loadNext sets it when it starts an item and returns early
	 * while it is true, and only loadNextViewer (or finding the queue empty) clears it.
	 */
	private static boolean isLoading;
	protected static ToolBox toolBox;
	protected static ResultsManager resultsManager;
	protected static ImageBrowser imageBrowser;
	protected static Console console;
	protected static MangoServer server;
	/**
	 * The single instance, assigned in main before initialize runs; getInstance returns null until
	 * then, and showErrorDialogStatic checks for that case.
	 */
	private static Mango it;

	// Clipboards
	protected static final ROIClipboard clipboard = new ROIClipboard(true);
	protected static final LOIClipboard clipboardLOI = new LOIClipboard();
	protected static final POIClipboard clipboardPOI = new POIClipboard();

	// Recent files
	private static LinkedList<URI> recentFiles = new LinkedList<URI>();
	/**
	 * Set by addToRecentFilesList, readPreferencesOld and setLastAccessedDirectory; while null,
	 * getLoadFileDirectory picks a platform default and stores it here.
	 */
	private static String lastAccessedDirectory; // unless explicitly set, this is a property of getLoadFileDirectory()


	// Streams
	private ConsoleOutputStream consoleOut;
	/**
	 * The custom focus manager built in initialize; dispatchKeyEvent reuses it to redispatch
	 * events to the current viewer or toolbox.
	 */
	private KeyboardFocusManager kfm;
	
	// Static and constant variables
	public static final String VERSION_NUM = "2.6";
	public static final String VERSION_ID = "currentversion25";
	/**
	 * Passed as the timeout argument to every reachability check in checkForUpdate.
	 */
	public static final int TIMEOUT = 8000;

	/**
	 * Starting port for MangoServer; initialize resets portNumber to this before preferences can
	 * replace it.
	 */
	public static final int PORT_DEFAULT = 63086;
	public static final String CUSTOM_PROTOCOL = "mango";
	public static final String PLUGIN_LIBRARY = "lib/plugins/";
	/**
	 * Bundled plugin jars that prepPluginLibraries copies from resources under PLUGIN_LIBRARY into
	 * the user plugin folder on every start, replacing any existing copy.
	 */
	public static final String[] INCLUDED_PLUGINS = {"GenerateLayout.jar"};
	/**
	 * Bundled atlas files copied into the user atlas folder at each start; an entry containing a
	 * slash, such as the Talairach label volume, has its subfolder created first.
	 */
	public static final String[] INCLUDED_ATLAS_FILES = {"MNI.xml", "Talairach.xml", "Talairach/Talairach-labels-1mm.nii.gz"};
	/**
	 * Plugin jars that removeDeprecatedIncludedPlugins deletes from the user plugin folder before
	 * the bundled ones are copied.
	 */
	public static final String[] DEPRECATED_INCLUDED_PLUGINS = {"AtlasTD.jar"};
	/**
	 * Chunk size in bytes used by the resource-copy loops in prepPluginLibraries and
	 * prepIncludedAtlasFiles.
	 */
	public static final int BUFFER_SIZE = 2048; //For transferring data

	// default colors:
	public static final Color BACKGROUND_COLOR_DARKER = new Color(100,100,100);
	public static final Color BACKGROUND_COLOR_SELECTED = new Color(255,82,0);
	
	public static final Point START_LOCATION = new Point(275,50);
	public static final Dimension START_SIZE_FRAME = new Dimension(500,768);

	// Fonts
	public static final String FONT_TYPE = "SansSerif";
	public static final Font FONT_VERY_SMALL = new Font(FONT_TYPE,Font.PLAIN,9);
	public static final Font FONT_HEADING = new Font(FONT_TYPE,Font.BOLD,14);
	/**
	 * Time of the last update check in epoch milliseconds; written at the start of each check and
	 * compared with seven days' worth of milliseconds in initialize.
	 */
	private static long lastCheckForUpdate;


    // Instance variables
	// from preferences
	private boolean nearestNeighbor;
	private boolean captureToDesktop;
	private boolean rotateCenter;
	private boolean autoCheck;
	private boolean listenForFiles;
	private boolean useSmartROITools;
	private boolean useSmartToolsToggle;
	private boolean isRadiologicalMode;
	private boolean isNewVersion;
	/**
	 * The static view flags below are set to their defaults in initialize and can then be
	 * overwritten while preferences are read.
	 */
	protected static boolean viewMainCrosshairs;
	protected static boolean viewLowerCrosshairs;
	protected static boolean viewROIEdge;
	protected static boolean viewROIMask;
	protected static boolean viewOverlayCurrent;
	protected static boolean viewROIStats;
	protected static boolean viewSingleSliceMode;
	protected static boolean viewOrientation;

	protected static boolean isUsingDirectX;

	private static int quickKeyFirst;
	private static int quickKeySecond;

	/**
	 * Port used by MangoServer; only setServer restarts the server, so changing it through setPort
	 * alone does not move a running server.
	 */
	private static int portNumber;
	protected static int mainSliceDirection;
	protected static int roiToolSize;
	protected static double roiToolSizeMultiplier;
	protected static String lastAtlasName;
	/**
	 * Starts as DisplayInfo's default location, may be replaced while preferences are read, and is
	 * applied when the toolbox is created; setToolBoxLocation rejects invalid points.
	 */
	private static Point toolBoxLocation;

	// Lookup tables
	private static Vector<LUT> allLUTs;
	// Plugin maps: key = plugin name, value = class name
	private static TreeMap<String, String> plugins = new TreeMap<String, String>();
	/**
	 * Same layout as the plugins map (user-visible name to class name), but for surface plugins;
	 * TreeMap keeps getSurfacePluginNames sorted.
	 */
	private static TreeMap<String, String> pluginsSurface = new TreeMap<String, String>();
	/**
	 * Format name mapped to its space-separated file extensions; rebuilt from scratch by
	 * prepareKnownFileAssociations.
	 */
	private static TreeMap<String, String> fileAssociationsKnown = new TreeMap<String, String>();
	/**
	 * Calculator expressions, most recent first, as maintained by addToCalculatorList.
	 */
	private static LinkedList<String> calculatorHistory = new LinkedList<String>();
	protected static FilterManager filterManager = new FilterManager();

	// The load queue:
	private static SortedSet<LoadItem> loadSet =
			Collections.synchronizedSortedSet(new TreeSet<LoadItem>(new HeaderComparator()));

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
	 */
	public static final long ONE_DAY_MS = 86400000L;
	/**
	 * Seven days: 7 × 86,400,000 = 604,800,000 ms.
	 */
	public static final long ONE_WEEK_MS = 604800000L;
	
	/**
	 * Twenty-four function-key action names; readPreferencesOld maps slot n to the key "F(n+2)",
	 * so slot 0 is F2 and slot 23 is F25.
	 */
	public static String[] fActions = new String[24];
	public static final String NOT_ASSIGNED_STRING = "(Not Assigned)";
	/**
	 * Parallel to FILE_ASSOCIATION_EXT: entry i of one names the format whose extensions are entry
	 * i of the other.
	 */
	private static final String[] FILE_ASSOCIATION_NAMES = {"NIFTI", "Analyze", "NEMA", "DICOM"};
	/**
	 * On the Mac the NIFTI entry lists "gz" as its second extension, elsewhere "nii.gz".
	 */
	private static final String[] FILE_ASSOCIATION_EXT = {"nii "+(PlatformSpecific.isMac?"gz":"nii.gz"), "hdr", "des", "dcm img dic"};
	
	private static final int NUM_RECENT_TOOLS = 4;
	/**
	 * Ring buffer of recently used tool ids; -1 marks an empty slot, as initialize sets up.
	 */
	private static int[] mostRecentTools = new int[NUM_RECENT_TOOLS];
	/**
	 * Next slot setRecentTool writes into, always kept in the range 0 to NUM_RECENT_TOOLS-1.
	 */
	private int mostRecentToolsSetIndex;
	/**
	 * Slot where getNextRecentTool starts its search.
	 */
	private int mostRecentToolsGetIndex;
	private int recentColorsIndex;
	private int recentColorsNumSet;

	// Tool variables
	private int toolSliceAbove;
	private int toolSliceBelow;
	private double magicWandRange;
	private double smartToolsRangeMin;
	private double smartToolsRangeMax;
	/**
	 * Bit mask of recent colors: bit n set means color n is among the colors cycled by
	 * getNextRecentColor, so only colors 0–7 can be represented.
	 */
	private static byte recentColors;
	/**
	 * The single bit of the first color recorded by setRecentColor, used when the second color is
	 * recorded.
	 */
	private static byte recentColorsSet;
	// View menu state variables
	private static boolean viewStateCrosshairs;
	/**
	 * Surface view-menu flags, given defaults in initialize and possibly replaced from
	 * preferences.
	 */
	private static boolean viewStateAllPlanes;
	private static boolean viewStateCutPlanes;
	private static boolean viewStateMainPlane;

	// Default values of instance variables
	public static final boolean NEARESTNEIGHBOR = false;
	public static final boolean CAPTURE_TO_DESKTOP = false;
	public static final boolean ROTATE_CENTER = false;
	public static final int QUICK_KEY_FIRST = 0;
	public static final int QUICK_KEY_SECOND = 0;
	public static final boolean VIEW_ORIENTATION = false;
	public static final boolean VIEW_ROI_STATS = false;
	public static final boolean VIEW_MAIN_CROSSHAIRS = false;
	public static final boolean VIEW_LOWER_CROSSHAIRS = true;
	public static final boolean VIEW_ROI_EDGE = true;
	public static final boolean VIEW_ROI_MASK = false;
	public static final boolean VIEW_ROI_GUIDE = false;
	public static final boolean VIEW_ROI_LENGTH = false;
	public static final boolean VIEW_ROI_ANGLE = false;
	public static final boolean VIEW_OVERLAY_CURRENT_ONLY = false;
	public static final boolean VIEW_SINGLE_SLICE_MODE = false;
	public static final boolean AUTO_CHECK = true;
	public static final boolean LISTEN_FOR_FILES = false;
	public static final int MAIN_SLICE_DIRECTION = 0;
	public static final boolean VIEW_CROSSHAIRS = true;
	public static final boolean VIEW_ALL_PLANES = false;
	public static final boolean VIEW_CUT_PLANES = false;
	public static final boolean VIEW_MAIN_PLANE = false;
	public static final boolean DISPLAY_RADIOLOGICAL = false;
	public static final boolean PLATFORM_64 = true;
	public static final boolean PLATFORM_OGL = true;

    // Initializes everything
	public void initialize() {
		
		// Replaces Tab-style focus traversal: an edited min or max field in the toolbox commits
		// its value and hands focus to the other field, and on a viewer or viewer frame it cycles
		// through viewer windows instead of moving between components.
		kfm = new DefaultKeyboardFocusManager(){
			@Override
			public void focusNextComponent(Component com) {
				// The min field was touched, so its value is committed and the max field is
				// selected next; the branch below does the reverse.
				if (toolBox.textFieldMinTouched) {
					toolBox.updateTextFieldValues();
					toolBox.textFieldMaxTouched();
					
				} else if (toolBox.textFieldMaxTouched) {
					toolBox.updateTextFieldValues();
					toolBox.textFieldMinTouched();
					
				} else if (com instanceof MangoViewerFrame) {
					MangoViewerFrame frame = (MangoViewerFrame)com;
					// An inactive frame only comes to the front; cycling to the next viewer
					// happens only when the frame already has focus.
					if (!frame.isActive()) {
						// frame is not active: just bring it to front
						frame.toFront();
					} else {
						MangoViewer viewer = frame.getMangoViewer();
						// getNextViewer wraps from the last viewer back to the first, so repeated
						// Tab presses loop through all viewers.
						MangoViewer nextViewer = getNextViewer(viewer);
						nextViewer.getMangoViewerFrame().toFront();
					}
					
				} else if (com instanceof MangoViewer) {
					MangoViewer viewer = (MangoViewer)com;
					MangoViewerFrame frame = viewer.getMangoViewerFrame();
					if (!frame.isActive()) {
						// frame is not active: just bring it to front
						frame.toFront();
					} else {
						// otherwise cycle to the next viewer
						MangoViewer nextViewer = getNextViewer(viewer);
						nextViewer.getMangoViewerFrame().toFront();
					}
					
				} else {
					super.focusNextComponent(com);
				}
			}
		};

		// Installing this manager globally makes every focus traversal in the application go
		// through the override above.
		KeyboardFocusManager.setCurrentKeyboardFocusManager(kfm);

		// add KeyEventDispatcher last so it can override FocusManager if need be
		kfm.addKeyEventDispatcher(this);

		// Register the console to redirect System.err to this frame
		console = new Console(this);
		// The console stream is created before System.err is redirected, so from then on every
		// error printed anywhere in the program appears in the console window.
		consoleOut = new ConsoleOutputStream(console);


		// Remove any old log file
		File log = new File(System.getProperty("user.home", "."), "imagetool_log.txt");
		// Any log file left in the home folder by an earlier run is deleted at each start.
		if (log.exists()) log.delete();

 		// Send all errors and exceptions to consoleOut
		System.setErr(new PrintStream(consoleOut));

		// Initialize the crosshairs and ROI boolean states
		viewMainCrosshairs = VIEW_MAIN_CROSSHAIRS;
		viewLowerCrosshairs = VIEW_LOWER_CROSSHAIRS;
		viewROIStats = VIEW_ROI_STATS;
		viewROIEdge = VIEW_ROI_EDGE;
		viewROIMask = VIEW_ROI_MASK;
		viewOverlayCurrent = VIEW_OVERLAY_CURRENT_ONLY;
		viewSingleSliceMode = VIEW_SINGLE_SLICE_MODE;
		viewOrientation = VIEW_ORIENTATION;
		mainSliceDirection = MAIN_SLICE_DIRECTION;
		autoCheck = AUTO_CHECK;
		listenForFiles = LISTEN_FOR_FILES;
		// These defaults must be set before preferences are read below, which may overwrite any of
		// them.
		portNumber = PORT_DEFAULT;
		viewStateCrosshairs = VIEW_CROSSHAIRS;
		viewStateAllPlanes = VIEW_ALL_PLANES;
		viewStateCutPlanes = VIEW_CUT_PLANES;
		viewStateMainPlane = VIEW_MAIN_PLANE;

		// Initialize the list of built-in lookup tables
		initializeLUTsMap();

		// Read the default location of the ToolBox frame, save it in a static location
		toolBoxLocation = DisplayInfo.getDefaultLocation();

		try {
			filterManager.loadUserFilters();
		} catch (Exception ex) {
			showErrorDialog("Problem loading filters!", "Startup Error");
		}

		// The image browser must exist before preferences are read, because readPreferencesOld
		// adds saved folders to it and falls back to a default folder.
		imageBrowser = new ImageBrowser(this);

		// Every function-key slot is reset to "(Not Assigned)" first, so a slot the preferences do
		// not mention shows as unassigned.
		for (int ctr=0; ctr<fActions.length; ctr++) fActions[ctr] = NOT_ASSIGNED_STRING;
		boolean preferencesFound = PreferencesManager.readPreferences();
		// No preferences means a first run: the license dialog appears, and any result other than
		// Accept, including closing the dialog, ends the program.
		if (!preferencesFound) {
			int result = JOptionPane.showOptionDialog(null, new LicensePanel(true), "License Agreement",
					JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[] {"Accept", "Exit"}, null);
			if (result != JOptionPane.YES_OPTION) {
				System.exit(0);
			}
		}

		try {
			// User lookup tables are appended after the built-in ones created by
			// initializeLUTsMap, so built-in names are found first in searches by name.
			addAllLUTs();
		} catch (Exception ex) {
			showErrorDialog("Problem loading color tables!", "Startup Error");
		}

		resultsManager = new ResultsManager(this);
		// The toolbox must exist before plugins and atlases load, because loadPlugin and the atlas
		// loaders call toolBox.addAtlas and toolBox.addLoader.
		toolBox = new ToolBox(this);
		toolBox.makeComponents();
		toolBox.setLocation(toolBoxLocation);
		toolBox.setVisible(true);
		// The syncer must exist before any viewer is added, since addOrthogonalViewerToList
		// registers each new viewer with it.
		viewerSyncer = new ViewerSyncer();

		if (PlatformSpecific.isMac) {
			// Both Exception and Error are caught so that a failure in the platform-specific menu
			// code cannot stop startup.
			try {
				new AppleMenus(this);
			} catch (Exception ex) {
				System.err.println("Mango.initialize: problem with Mac-specific code!");
			} catch (Error err) {
				System.err.println("Mango.initialize: problem with Mac-specific code!");
			}
		}

		roiToolSize = 3;
		roiToolSizeMultiplier = 1.0;

		// Set default recent tools; -1 marks an empty slot
		mostRecentTools[0] = 0;
		for (int ctr=1; ctr<NUM_RECENT_TOOLS; ctr++) {
			mostRecentTools[ctr] = -1;
		}
		// Reading starts at slot 0, which holds tool 0; the first new tool will be written into
		// slot 1.
		mostRecentToolsGetIndex = 0;
		mostRecentToolsSetIndex = 1;

		// recent colors: 3=both; 2=red; 1=green
		recentColorsIndex = 0;
		// Both bit 0 and bit 1 start set.
		recentColors = (byte) ( 3 );
		
		try {
			// Plugins are loaded after the toolbox and syncer exist, since registering a plugin
			// can call the toolbox and add menu items to open viewers.
			addAllPlugins();
		} catch (Exception ex) {
			showErrorDialog("Problem loading plugins!", "Startup Error");
		}
		
		
		// Atlases are added in a fixed order: those in the FSL folder, then those in the user
		// atlas folder loaded as a directory, then each ".atlas" subfolder of the user atlas
		// folder.
		loadAtlasesFromFSLFolder();
		loadIncludedAtlases();
		loadAtlases();

		// Built after plugins load so that formats added by plugins appear in the association
		// list.
		prepareKnownFileAssociations();

		// The file-listening server starts only when enabled, which only preferences can do at
		// this point.
		if (listenForFiles) {
			server = new MangoServer(this);
			server.start();
		}

		if (autoCheck) {
			long now = new Date().getTime();
			// Example: a last check eight days ago gives 8 × 86,400,000 = 691,200,000 ms, more
			// than 604,800,000, so a silent check runs; a stored value of 0 (never checked) always
			// triggers one.
			if (now - lastCheckForUpdate > 7 * Mango.ONE_DAY_MS) {
				checkForUpdate(false);
			}
		}
	}

	public long getLastCheckForUpdate() {
		return lastCheckForUpdate;
	}

	public void setLastCheckForUpdate(long val) {
		lastCheckForUpdate = val;
	}

	/**
	 * Requires initialize to have created the image browser.
	 */
	public static void updateImageBrowser(File updateFolder) {
		imageBrowser.updateCurrentFolder(updateFolder);
	}
	
	/**
	 * Gets all the slice viewers.
	 * @return array of all OrthogonalViewer instances; null if no viewers exist
	 */
	public static OrthogonalViewer[] getAllSliceViewers() {
		// The chain is walked twice, once to size the array and once to fill it, so the result
		// lists viewers in chain order.
		int count = 0;
		OrthogonalViewer current = startSliceViewer;
		while (current != null) {
			count++;
			current = current.getLinkedViewer();
		}

		OrthogonalViewer[] allViewers = null;
		if (count > 0) {
			allViewers = new OrthogonalViewer[count];
			int ctr = 0;
			current = startSliceViewer;
			while (current != null) {
				allViewers[ctr] = current;
				ctr++;
				current = current.getLinkedViewer();
			}
		}
		return allViewers;
	}

	/**
	 * Gets all slice viewers other than the given one, optionally including
	 * the given viewer as the last entry.
	 * @return array of compatible OrthogonalViewer instances; null if no compatible viewers
	 */
	public static OrthogonalViewer[] getAllSliceViewers(OrthogonalViewer viewer, boolean includeSelf) {
		// Example: with chain A→B→C, viewer B and includeSelf true, the count is 2 + 1 and the
		// result is [A, C, B]; with includeSelf false it is [A, C]. A viewer that is not in the
		// chain leaves every chain member counted.
		int count = 0;
		OrthogonalViewer current = startSliceViewer;
		while (current != null) {
			if (viewer != current) {
				count++;
			}
			current = current.getLinkedViewer();
		}
		if (includeSelf) {
			count++;
		}

		OrthogonalViewer[] compatible = null;
		if (count > 0) {
			compatible = new OrthogonalViewer[count];
			int ctr = 0;
			current = startSliceViewer;
			while (current != null) {
				if (viewer != current) {
					compatible[ctr] = current;
					ctr++;
				}
				current = current.getLinkedViewer();
			}
			if (includeSelf) {
				compatible[ctr] = viewer;
			}
		}

		return compatible;
	}

	/**
	 * Returns the head of the chain, not the current viewer.
	 */
	public OrthogonalViewer getStartViewer() {
		return startSliceViewer;
	}
	
	public static void setCurrentViewer(MangoViewer aViewer) {
		currentViewer = aViewer;
	}
	public static MangoViewer getCurrentViewer() {
		return currentViewer;
	}
	
	/**
	 * Compares identity, not equality.
	 */
	public boolean isCurrentViewer(MangoViewer viewer) {
		return currentViewer == viewer;
	}
	
	/**
	 * Returns the OrthogonalViewer if currentViewer is of type OrthogonalViewer,
	 * otherwise null.
	 */
	public static OrthogonalViewer getCurrentSliceViewer() {
		// The instanceof test also covers currentViewer being null.
		if(currentViewer instanceof OrthogonalViewer) {
			return (OrthogonalViewer) currentViewer;
		} else {
			return null;
		}
	}

	/**
	 * A viewer counts only if it is the current viewer and its frame also has window focus.
	 */
	public boolean isCurrentActiveViewer(MangoViewer viewer) {
		boolean isCurrent = isCurrentViewer(viewer);
		return isCurrent && viewer.getMangoViewerFrame().isActive();
	}
	
	// Returns the viewer after the given one in the list, wrapping to the first
	public MangoViewer getNextViewer(MangoViewer viewer) {
		// Returns the element after the given one in allViewers; when the given viewer is last or
		// not in the list, the first viewer is returned instead. With an empty list,
		// Vector.firstElement throws, so at least one viewer must be open.
		Iterator<MangoViewer> it = allViewers.iterator();
		while (it.hasNext()) {
			MangoViewer mv = it.next();
			if (mv == viewer && it.hasNext()) {
				return it.next();
			}
		}

		return allViewers.firstElement();
	}


	/**
	 * Each viewer in list order is checked: first its own frame, then its associated windows. The
	 * first active, non-iconified window wins, and null means no viewer-related window has focus,
	 * for example when the toolbox does.
	 */
	public Frame getActiveViewerWindow() {
		Iterator<MangoViewer> it = allViewers.iterator();
		while (it.hasNext()) {
			MangoViewer mv = it.next();
			Frame frame = mv.getFrame();
			// getState returns a bit set; masking with ICONIFIED tests only the minimized bit.
			if (frame != null && frame.isActive() && (frame.getState() & Frame.ICONIFIED) == 0) {
				return frame;
			} else {
				ViewerAssociated[] associatedWins = mv.getAllAssociatedWindows();
				if (associatedWins != null) {
					for (int ctr=0; ctr<associatedWins.length; ctr++) {
						Frame win = associatedWins[ctr].getWindow();
						if (win.isActive() && (win.getState() & Frame.ICONIFIED) == 0) {
							return win;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only slice viewers are checked, and a viewer whose frame is null is skipped entirely,
	 * including its associated windows.
	 */
	public boolean hasActiveSliceViewer() {
		OrthogonalViewer current = getStartViewer();
		while (current != null) {
			JFrame frame = current.getFrame();
			if (frame != null) {
				if (frame.isActive()) {
					return true;
				} else {
					ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
					if (otherWindows != null) {
						for (int ctr=0; ctr<otherWindows.length; ctr++) {
							if (otherWindows[ctr].getWindow().isActive()) {
								return true;
							}
						}
					}
				}
			}
			current = current.getLinkedViewer();
		}
		return false;
	}


	/**
	 * Dialogs attach to the focused viewer window when there is one and fall back to the toolbox
	 * otherwise.
	 */
	public Frame getDialogParentFrame() {
		Frame frame = getActiveViewerWindow();
		if (frame == null) frame = toolBox;
		return frame;
	}

	/**
	 * A tool already in the buffer changes nothing. Otherwise it is written at the set index,
	 * which then advances. Example: from [0,-1,-1,-1] with set index 1, setRecentTool(5) gives
	 * [0,5,-1,-1], set index 2 and get index 3.
	 */
	public void setRecentTool(int aTool) {
		boolean found = false;
		for (int ctr=0; ctr<NUM_RECENT_TOOLS; ctr++) {
			if (mostRecentTools[ctr] == aTool) found = true;
		}
		if (!found) {
			mostRecentTools[mostRecentToolsSetIndex] = aTool;
			mostRecentToolsSetIndex ++;
			mostRecentToolsSetIndex %= NUM_RECENT_TOOLS;
			
			// The read position is placed just past the newest write, which is the oldest slot, so
			// reading walks from oldest to newest.
			mostRecentToolsGetIndex = mostRecentToolsSetIndex + 1;
			mostRecentToolsGetIndex %= NUM_RECENT_TOOLS;
		}
	}

	/**
	 * Records a color as recently used.
	 * 
	 * @param aColor 0 for green, 1 for red
	 */
	public void setRecentColor(int aColor) {
		// The first color recorded clears bit 1 unless it is color 0 or 1. Example: recording 4
		// first turns 3 into 1, then the mark below adds bit 4, giving 17, and recentColorsSet
		// becomes 16.
		if (recentColorsNumSet == 0) {
			if (aColor == 0 || aColor == 1) {
				// remember nothing
			} else {
				recentColors &= ~2;
			}
			recentColorsSet = (byte) ( 1 << aColor ); // remember original set
		} else if (recentColorsNumSet == 1) {
			// On the second color, a color not already in the mask drops bits depending on the
			// first color. Continuing the example, recording 5 finds bit 5 clear and
			// recentColorsSet 16 > 2, so bits 0 and 1 go (17 → 16), and the mark adds bit 5,
			// giving 48. From the third call on, bits are only added.
			if ( (recentColors & (1 << aColor)) == 0 ) {
				// green and red disagree
				if (recentColorsSet == 1) {
					recentColors &= ~2;
				} else if (recentColorsSet == 2) {
					recentColors &= ~1;
				} else if (recentColorsSet > 2) {
					recentColors &= ~3;
				}
			} else {
				// green and red agree; remember both
			}
		}
		// Shift binds tighter than the mask, so this is (1 << aColor) & 0xff, which adds no bit
		// for a color of 8 or more.
		recentColors |= (byte) ( 1 << aColor & 0xff ); // mark set
		recentColorsIndex = aColor;
		recentColorsNumSet ++;
	}

	// Return the next recent color - for use with arrow keys
	public int getNextRecentColor(int currentColor) {
		// Scans the eight bits in a circle starting just after currentColor and returns the first
		// set one. Example: mask 3 and current 1 checks bits 2–7 (all clear) and then bit 0,
		// returning 0. If no bit is set, currentColor is returned unchanged.
		recentColorsIndex = currentColor;
		for (int ctr=0; ctr<8; ctr++) {
			if ( (1<<((ctr+recentColorsIndex+1)%8) & recentColors) != 0) {
				recentColorsIndex = (recentColorsIndex + ctr + 1) % 8;
				break;
			}
		}
		return recentColorsIndex;
	}

	// Return the next recent tool slot - for use with tab key
	public int getNextRecentTool() {
		// Searches from the get index for the first filled slot and returns its tool, or tool 0 if
		// all slots are empty, then moves the get index past that slot. Example: [0,5,-1,-1] with
		// get index 3 returns 0 (slot 0), then 5 (slot 1), then 0 again after skipping slots 2 and
		// 3.
		int toolIndex = 0;
		for (int ctr=0; ctr<NUM_RECENT_TOOLS; ctr++) {
			toolIndex = (mostRecentToolsGetIndex + ctr) % NUM_RECENT_TOOLS;
			if (mostRecentTools[toolIndex] != -1) break;
		}
		int tool = mostRecentTools[toolIndex];
		if (tool == -1) tool = 0;
		mostRecentToolsGetIndex = toolIndex;
		
		mostRecentToolsGetIndex ++;
		mostRecentToolsGetIndex %= NUM_RECENT_TOOLS;
		
		return tool;
	}

	// Initialize the list of all the default luts
	private static void initializeLUTsMap() {
		// Rebuilds the list from scratch with one entry per built-in type, in typeNames order, so
		// user tables added earlier are discarded if this runs again.
		allLUTs = new Vector<LUT>();
		int numHardCodedLUTs = LookupTableManager.typeNames.length;
		for (int ctr=0; ctr<numHardCodedLUTs; ctr++) {
			LookupTableManager temp = LookupTableManager.createLookupTableManager(ctr, false);
			LUT tempLUT = new LUT(temp.getKnots(), temp.getName(), temp.getExpression());
			allLUTs.add(tempLUT);
		}
	}

	/**
	 * The toolbox serves as the progress listener, so this is null before initialize and after
	 * cleanUp.
	 */
	public static ProgressBarListener getProgressBarListener() {
		return toolBox;
	}

	/**
	 * Deletes the given temporary file
	 */
	public void deleteTempFile(File aFile) {
		// Garbage collection and finalization are requested before deleting, giving unreferenced
		// objects that still hold the file a chance to release it; deleteOnExit is also registered
		// in case the immediate delete does not succeed.
		System.gc();
		System.runFinalization();
		if (aFile.exists()) {
			aFile.delete();
			aFile.deleteOnExit();
		}
	}

	public String getVersion() {
		return VERSION_NUM;
	}
	/*
	 * Returns the temporary directory for Mango operations
	 */
	public static File getTempDir() {
		// Returns null when none of the three platform flags is set, and clearTempDir, cleanUp and
		// main all dereference the result, so one flag must be set.
		if (PlatformSpecific.isMac) return new File(System.getProperty("user.home", ""), "/Documents/MangoTempData");
		if (PlatformSpecific.isWindows) return new File(System.getProperty("user.home", ""), "\\MangoTempData");
		if (PlatformSpecific.isUnix) return new File(System.getProperty("user.home", ""), "/Mango/MangoTempData");
		return null;
	}

	/*
	 * Clears the temporary directory used by Mango
	 */
	public static void clearTempDir() {
		// Removes the temporary folder's contents; main and cleanUp delete the now-empty folder
		// afterwards.
		Utilities.deleteFolder(getTempDir().toString());
	}

	/*
	 * Removes temporary items when exiting program
	 */
	public static void cleanUp() {
		// Remove listener
		if (server != null) {
			// The server is stopped first, so no new load requests arrive while the windows are
			// being torn down.
			server.stopServer();
			server = null;
		}

		// Each window is hidden, disposed and its field nulled; every later use of console,
		// imageBrowser, toolBox or resultsManager would then fail, so cleanUp belongs only at the
		// end of doExit.
		if (console != null) {
			console.close();
			console.setVisible(false);
			console.dispose();
			console = null;
		}
		if (imageBrowser != null) {
			imageBrowser.setVisible(false);
			imageBrowser.dispose();
			imageBrowser = null;
		}
		if (toolBox != null) {
			toolBox.setVisible(false);
			toolBox.disposeAssociatedWindows();
			toolBox.dispose();
			toolBox = null;
		}
		if (resultsManager != null) {
			resultsManager.setVisible(false);
			resultsManager.dispose();
			resultsManager = null;
		}

		// After this, getNumMangoViewers and every other method using allViewers throws, which is
		// acceptable only because doExit calls System.exit next.
		allViewers = null;
		startSliceViewer = null;
		viewerSyncer = null;

		System.gc();
		System.gc();

		// Clear temp dir
		clearTempDir();
		// The folder can only be deleted once clearTempDir has emptied it; deleteOnExit covers the
		// case where something still holds it open.
		getTempDir().delete();
		getTempDir().deleteOnExit();
	}


	/**
	 * Loads and registers the plugin (isAdding is true).
	 */
	protected static Object loadPlugin(File aFile) throws Exception, Error {
		return loadPlugin(aFile, true);
	}
	
	// Throws if the plugin cannot be loaded
	protected static Object loadPlugin(File aFile, boolean isAdding) throws Exception, Error {
		// Only ".jar" and ".zip" names are accepted. The base name drops the extension and an
		// eight-character "replace_" prefix, so "replace_Foo.jar" and "Foo.jar" both look for a
		// class named Foo.
		String fileName = aFile.getName();
		String userName = null;
		String className = null;
		Object ob = null;
		if (!fileName.endsWith(".jar") && !fileName.endsWith(".zip")) throw new Exception("File type is not recognized!");

		String baseName = null;
		if (fileName.endsWith(".jar")) {
			baseName = fileName.substring(0, fileName.indexOf(".jar"));
		} else {
			baseName = fileName.substring(0, fileName.indexOf(".zip"));
		}
		if (baseName.startsWith("replace_"))
			baseName = baseName.substring(8);
		// Without a manifest attribute, the entry whose file name equals this is taken as the
		// plugin class.
		String pluginName = baseName + ".class";

		boolean found = false;
		JarFile jFile = new JarFile(aFile);
		Manifest manifest = jFile.getManifest();
		// A "MangoPlugin-Class" attribute in the manifest names the class directly and skips the
		// scan of entries.
		className = manifest.getMainAttributes().getValue("MangoPlugin-Class");
		if (className == null) {
			for(Enumeration<?> jarEntries=jFile.entries(); jarEntries.hasMoreElements() && !found; ) {
				ZipEntry entry = (ZipEntry)jarEntries.nextElement();
				if (entry.isDirectory() == false) {
					String originalName = entry.getName();
					// The entry's folder path becomes the package prefix. Example: entry
					// "com/x/Foo.class" gives pathName "com.x." and className "com.x.Foo".
					String pathName = originalName.substring(0, originalName.lastIndexOf("/")+1);
					pathName = pathName.replace('/', '.');
					pathName = pathName.trim();
					String name = originalName.substring(originalName.lastIndexOf("/")+1);
					name = name.replace('/', '.');
					if (name.equals(pluginName)) {
						className = pathName + baseName;
						found = true;
					}
				}
			}
		}

		// The archive is closed before the class is loaded; only its name and manifest were
		// needed.
		jFile.close();

		// The archive has to be on the class path before Class.forName can find the named class.
		Utilities.addFileToClassPath(aFile);

		Class<?> aClass = null;
		try {
			// Load failures are only printed here; found is then recomputed from aClass, so any
			// failure becomes the "Class file not found!" exception.
			aClass = Class.forName(className);
		} catch (Exception ex) {
			System.err.println("Mango.loadPlugin(): " + ex.getMessage());
		} catch (Error err) {
			System.err.println("Mango.loadPlugin(): " + err.getMessage());
		}
		found = aClass != null;
		if (!found) throw new Exception("Class file not found!");
		// Instantiation uses the no-argument constructor, so every plugin class needs one.
		ob = aClass.newInstance();

		if (isAdding) {
			// Only plugins implementing MangoPluginType go through the version check; any other
			// plugin type is accepted without it.
			if( (ob instanceof MangoPluginType) && !PluginManager.supportsCurrentMangoVersion(ob)) {
				throw new Exception("Plugin not supported by this version of Mango!");
			}
			// otherwise ok to store plugin
			if ( ob instanceof SurfaceFormat ) {
				// Types are tested in a fixed order and only the first match is registered, so an
				// object that is both a SurfaceFormat and a MangoPlugin is registered only as a
				// surface format.
				SurfaceFormat sf = (SurfaceFormat) ob;
				SurfaceReader.addFormat(sf);
				userName = null;
			} else if ( ob instanceof WritableHeader ) {
				WritableHeader wh = (WritableHeader) ob;
				Volume.addWritableHeader(wh);
				// A WritableHeader is also registered as a ReadableHeader, so such a plugin must
				// implement both interfaces or this cast throws.
				ReadableHeader rh = (ReadableHeader) ob;
				Volume.addReadableHeader(rh);
				userName = null;
			} else if ( ob instanceof ReadableHeader ) {
				ReadableHeader rf = (ReadableHeader) ob;
				Volume.addReadableHeader(rf);
				userName = null;
			} else if ( ob instanceof Atlas ) {
				Atlas at = (Atlas) ob;
				toolBox.addAtlas(at);
				userName = null;
			} else if ( ob instanceof ImageLoader ) {
				ImageLoader il = (ImageLoader) ob;
				toolBox.addLoader(il);
				userName = null;
			} else if ( ob instanceof SurfacePlugin ) {
				SurfacePlugin sp = (SurfacePlugin)ob;
				userName = sp.getPluginName();
				// Duplicates are detected by class name, not by user-visible name, so loading the
				// same class twice adds no second menu item.
				boolean sameName = pluginsSurface.containsValue(className);
				if (!sameName) {
					pluginsSurface.put(userName, className);
					// Only viewers open now get the new menu item here.
					OrthogonalViewer current=startSliceViewer;
					while (current != null) {
						current.getSurfaceRender().getSurfaceViewerFrame().addPluginMenuItem(userName);
						current = current.getLinkedViewer();
					}
				}
			} else if ( ob instanceof MangoPlugin ) {
				MangoPlugin mp = (MangoPlugin)ob;
				userName = mp.getPluginName();
				boolean sameName = plugins.containsValue(className);
				if (!sameName) {
					plugins.put(userName, className);
					OrthogonalViewer current=startSliceViewer;
					while (current != null) {
						current.getViewerFrame().getViewerMenu().addPluginMenuItem(userName);
						current = current.getLinkedViewer();
					}
				}
			}
		}
		if (!found) throw new Exception("Class file not found!");
		return ob;
	}

	/**
	 * Key order of the TreeMap makes the result sorted alphabetically; null, not an empty array,
	 * means no plugins.
	 */
	public static String[] getPluginNames() {
		int numPlugins = plugins.size();
		if (numPlugins > 0) {
			String[] allPlugins = new String[numPlugins];
			Set<String> pluginNames = plugins.keySet();
			Object[] pluginNamesArray = pluginNames.toArray();
			for (int ctr=0; ctr<numPlugins; ctr++) {
				allPlugins[ctr] = (String)pluginNamesArray[ctr];
			}
			return allPlugins;
		} else {
			return null;
		}
	}

	/**
	 * Same as getPluginNames but for surface plugins.
	 */
	public static String[] getSurfacePluginNames() {
		int numPlugins = pluginsSurface.size();
		if (numPlugins > 0) {
			String[] allPlugins = new String[numPlugins];
			Set<String> pluginNames = pluginsSurface.keySet();
			Object[] pluginNamesArray = pluginNames.toArray();
			for (int ctr=0; ctr<numPlugins; ctr++) {
				allPlugins[ctr] = (String)pluginNamesArray[ctr];
			}
			return allPlugins;
		} else {
			return null;
		}
	}

	public static void prepareKnownFileAssociations() {
		// The map is cleared first, so this can be called after each plugin load without leaving
		// stale entries.
		fileAssociationsKnown.clear();
		int ctr = 0;
		try {
			for (; ctr<FILE_ASSOCIATION_EXT.length; ctr++)
				fileAssociationsKnown.put(FILE_ASSOCIATION_NAMES[ctr], FILE_ASSOCIATION_EXT[ctr]);
			// Format plugins are added after the four built-in entries; writable formats come
			// last, so a writable format whose name matches an earlier entry replaces its
			// extension (TreeMap.put).
			Vector<ReadableHeader> loadedReadableFormats = Header.loadedReadableFormats;
			Enumeration<?> en = loadedReadableFormats.elements();
			while (en.hasMoreElements()) {
				ReadableHeader rh = (ReadableHeader) en.nextElement();
				String name = PluginManager.getPluginName(rh);
				String ext = rh.getPreferredFileExtension();
				// A leading dot is dropped, so ".nii" is stored as "nii", matching the built-in
				// entries.
				if (ext.startsWith(".")) ext = ext.substring(1);
				fileAssociationsKnown.put(name, ext);
			}
			Vector<WritableHeader> loadedWritableFormats = Header.loadedWritableFormats;
			en = loadedWritableFormats.elements();
			while (en.hasMoreElements()) {
				WritableHeader wh = (WritableHeader) en.nextElement();
				String name = PluginManager.getPluginName(wh);
				String ext = wh.getPreferredFileExtension();
				if (ext.startsWith(".")) ext = ext.substring(1);
				fileAssociationsKnown.put(name, ext);
			}
		} catch (Exception ex) {
			// A failure is logged only; entries added before it stay in the map.
			System.err.println("prepareKnownFileAssociations(): " + ex.getMessage());
		} catch (Error err) {
			System.err.println("prepareKnownFileAssociations(): " + err.getMessage());
		}
	}
	/**
	 * Returns the live map, not a copy.
	 */
	public static TreeMap<String, String> getKnownFileAssociations() {
		return fileAssociationsKnown;
	}

	/**
	 * The argument is matched against user-visible names, first in the general plugin map and then
	 * in the surface plugin map. Each match creates a new instance, so no plugin state is kept
	 * between uses. Null means not found or not instantiable.
	 */
	private static Object findPlugin(String pluginName) {
		try {
			Set<String> pluginNames = plugins.keySet();
			Iterator<String> it = pluginNames.iterator();
			while (it.hasNext()) {
				String aPluginName = it.next();
				if (pluginName.equals(aPluginName)) {
					Class<?> aClass = Class.forName(plugins.get(pluginName));
					return aClass.newInstance();
				}
			}
			pluginNames = pluginsSurface.keySet();
			it = pluginNames.iterator();
			while (it.hasNext()) {
				String aPluginName = it.next();
				if (pluginName.equals(aPluginName)) {
					Class<?> aClass = Class.forName(pluginsSurface.get(pluginName));
					return aClass.newInstance();
				}
			}
			return null;
		} catch (Exception ex) {
			System.err.println("findPlugin(): " + ex.getMessage());
			return null;
		}
	}

	/**
	 * objV must be an OrthogonalViewer; any other object makes the cast throw, which is logged and
	 * reported in an error dialog like any plugin failure.
	 */
	public static void usePlugin(Object objV, String className) {
		try {
			OrthogonalViewer viewer = (OrthogonalViewer)objV;
			// The second argument is looked up as a key of the name maps, so it must be the name
			// the plugin reported, not a Java class name.
			Object obj = findPlugin(className);
			if (obj instanceof MangoPlugin) {
				MangoPlugin mp = (MangoPlugin) obj;
				mp.doOperation(viewer.getMangoData(), viewer);
			} else if (obj instanceof SurfacePlugin) {
				SurfacePlugin sp = (SurfacePlugin) obj;
				sp.doOperation(viewer.getSurfaceRender());
			} else if (obj instanceof Atlas) {
				Atlas atlas = (Atlas) obj;
				toolBox.setAtlas(atlas);
			}
		} catch (Exception ex) {
			System.err.println("usePlugin(): " + ex.getMessage());
			ex.printStackTrace(System.err);
			it.showErrorDialog("Problem using plugin!", "Run Plugin Error");
		}
	}

	public static TreeMap<String, String> getSurfacePluginMap() {
		return pluginsSurface;
	}

	/**
	 * The Windows path is built by concatenation and the Mac and Unix paths end in
	 * ".../Mango/Atlases"; null when no platform flag is set.
	 */
	public static File getAtlasDir() {
		File file=null;
		if (PlatformSpecific.isMac) file = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Atlases", "");
		else if (PlatformSpecific.isWindows) file = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango\\Atlases", "");
		else if (PlatformSpecific.isUnix) file = new File(System.getProperty("user.home", "") + "/Mango/Atlases", "");
		return file;
	}
	
	public static File getPluginDir() {
		File file=null;
		if (PlatformSpecific.isMac) file = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Plugins", "");
		else if (PlatformSpecific.isWindows) file = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango\\Plugins", "");
		else if (PlatformSpecific.isUnix) file = new File(System.getProperty("user.home", "") + "/Mango/Plugins", "");
		return file;
	}

	/**
	 * Null on a platform none of the three flags cover.
	 */
	public static File getDesktopDir() {
		File desktop = null;
		if (PlatformSpecific.isMac) {
			desktop = new File(System.getProperty("user.home", "")+"/Desktop");
		} else if (PlatformSpecific.isWindows) {
			desktop = new File(System.getProperty("user.home", "") + "\\Desktop");
		} else if (PlatformSpecific.isUnix) {
			desktop = new File(System.getProperty("user.home", "")+"/Desktop");
		}
		return desktop;
	}

	public static File getLibDir() {
		File libDir = null;
		if (PlatformSpecific.isMac) {
			libDir = new File(System.getProperty("user.home", ""), "/Library/Application Support/Mango/Library");
		} else if (PlatformSpecific.isWindows) {
			libDir = new File(System.getProperty("user.home", ""), "\\Application Data\\Mango\\Library");
		} else if (PlatformSpecific.isUnix) {
			libDir = new File(System.getProperty("user.home", ""), "/Mango/Library");
		}
		return libDir;
	}

	/**
	 * Chosen once and then reused: the desktop on Mac and Windows; on Unix the working folder if
	 * it exists, otherwise the home folder. It stays null when no platform flag is set.
	 */
	public String getLoadFileDirectory() {
		if (lastAccessedDirectory == null) {
			if (PlatformSpecific.isMac || PlatformSpecific.isWindows) {
				lastAccessedDirectory = getDesktopDir().toString();
			} else if (PlatformSpecific.isUnix) {
				File lastAccessedDir = new File(System.getProperty("user.dir", ""));
				if (lastAccessedDir.exists()) lastAccessedDirectory = lastAccessedDir.toString();
				else lastAccessedDirectory = new File(System.getProperty("user.home", "")).toString();
			}
		}
		return lastAccessedDirectory;
	}

	public void setLastAccessedDirectory(String dir) {
		lastAccessedDirectory = dir;
	}

	/**
	 * Only a folder whose path ends in ".atlas" is accepted. It is parsed in place first, so a
	 * malformed atlas is rejected before being moved. It is then renamed into the user atlas
	 * folder, parsed again at its new location and added to the toolbox.
	 */
	public static void addAtlas(File file) {
		if(file.isDirectory() && file.toString().endsWith(".atlas")) {
			try {
				AtlasFSL atlas = new AtlasFSL(file);
				String name = file.getName();
				File atlasDir = Mango.getAtlasDir();
				if(!atlasDir.exists()) atlasDir.mkdirs();
				File destinationFile = new File(Mango.getAtlasDir(), name);
				// Moving into the atlas folder means loadAtlases finds it again on the next start.
				file.renameTo(destinationFile);
				atlas = new AtlasFSL(destinationFile);
				Mango.toolBox.addAtlas(atlas);
			} catch(AtlasFormatException ex) {
				ex.printStackTrace();
				Mango.getInstance().showErrorDialog("There was a problem loading this atlas!\n\n" + ex.getMessage(), "Atlas Error");
			}
		} else {
			Mango.getInstance().showErrorDialog("An atlas must be in a folder with .atlas extension!","Atlas Error");
		}
	}
	
	/**
	 * Every ".atlas" subfolder is tried separately; a format error is logged and the loop goes on,
	 * so one bad atlas does not block the rest.
	 */
	private static void loadAtlases() {
		File atlasDir = Mango.getAtlasDir();
		File[] atlasFiles = atlasDir.listFiles();
		if(atlasFiles!=null) {
			for(File file:atlasFiles) {
				if(file.isDirectory() && file.toString().endsWith(".atlas")) {
					try {
						AtlasFSL atlas = new AtlasFSL(file);
						toolBox.addAtlas(atlas);
					} catch(AtlasFormatException ex) {
						System.err.println("There was a problem loading this atlas! " + file);
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Loads the atlas files copied into the user atlas folder by prepIncludedAtlasFiles.
	 */
	private static void loadIncludedAtlases() {
		try {
			Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(getAtlasDir());
			for(int ctr=0; ctr<atlases.size(); ctr++) {
				toolBox.addAtlas(atlases.get(ctr));
			}
		} catch(AtlasFormatException ex) {
			System.err.println("There was a problem loading atlases in this folder! " + PlatformSpecific.FSL_PATH);
			ex.printStackTrace();
		}
	}

	/**
	 * Reads atlases from the FSL installation path reported by PlatformSpecific; a format error is
	 * logged and startup continues.
	 */
	private static void loadAtlasesFromFSLFolder() {
		try {
			File atlasDir = new File(PlatformSpecific.FSL_PATH);
			Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(atlasDir);
			for(int ctr=0; ctr<atlases.size(); ctr++) {
				toolBox.addAtlas(atlases.get(ctr));
			}
		} catch(AtlasFormatException ex) {
			System.err.println("There was a problem loading atlases in this folder! " + PlatformSpecific.FSL_PATH);
			ex.printStackTrace();
		}
	}

	/**
	 * Two passes over the plugin folder. The first applies pending operations: "replace_X"
	 * replaces X, and a marker "X.delete" removes both X and the marker. The second lists the
	 * folder again and loads every jar or zip in place.
	 */
	public static void addAllPlugins() {
		File pluginDir = getPluginDir();
		File[] pluginFiles = pluginDir.listFiles();
		if(pluginFiles!=null) {
			for(File file:pluginFiles) {
				if(file.getName().toString().startsWith("replace_")) {
					String filename = file.getName().toString();
					// Example: "replace_Foo.jar" deletes "Foo.jar" and then takes its name;
					// addPlugin creates such files when a plugin with the same name is already
					// installed.
					File fileToReplace = new File(file.getParent(),filename.substring(8));
					fileToReplace.delete();
					file.renameTo(fileToReplace);
				} else {
					// A marker named by appending ".delete" to a plugin's file name requests
					// removal of that plugin at this start.
					File deleteFile = new File(file.getParent(),file.getName()+".delete");
					if(deleteFile.exists()) {
						deleteFile.delete();
						file.delete();
					}
				}
			}
		}
		// The folder is listed again so renamed and deleted files are seen as they now are.
		pluginFiles = pluginDir.listFiles();
		if(pluginFiles!=null) {
			for(File file:pluginFiles) {
				if(file.toString().endsWith(".jar") || file.toString().endsWith(".zip")) {
					// doMoveFile is false because these files already sit in the plugin folder.
					addPlugin(file, false);
				}
			}
		}
	}

	public static void printToConsole(String string) {
		// console is null after cleanUp.
		console.print(string);
	}

	public static void addFilter(Filter filter) {
		// Menu items are added to open viewers only when the filter manager reports the filter as
		// new.
		boolean addedNew = filterManager.addFilter(filter);
		if (addedNew) {
			OrthogonalViewer current=startSliceViewer;
			while (current != null) {
				current.getViewerFrame().getViewerMenu().addFilterMenuItem(filter.getName());
				current = current.getLinkedViewer();
			}
		}
	}
	/**
	 * With doMoveFile, the file is moved into the platform's plugin folder; if one with that name
	 * is already there, the new file is stored as "replace_<name>" and the user is asked to
	 * restart, and addAllPlugins completes the swap at the next start. Without doMoveFile it is
	 * loaded where it is. File associations are rebuilt at the end whether loading succeeded or
	 * not.
	 */
	public static void addPlugin(File aFile, boolean doMoveFile) {
		File originalLocation = new File(aFile.getParent(),aFile.getName());
		File movedFile=null;
		File pluginFile=null;
		try {
			// A missing file takes the FileNotFoundException branch, which only prints a message
			// and moves nothing.
			if (!aFile.exists()) throw new FileNotFoundException();
			if (PlatformSpecific.isMac) {
				if(doMoveFile) {
					File pluginDir = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Plugins", "");
					if (!pluginDir.exists()) {
						pluginDir.mkdirs();
					}
					movedFile = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Plugins", aFile.getName());
					if(movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Plugins", "replace_"+aFile.getName());
					}
					aFile.renameTo(movedFile);
					pluginFile=movedFile;
				} else {
					pluginFile=aFile;
				}
				// Loads and registers at once, so new menu items appear in open viewers without a
				// restart.
				loadPlugin(pluginFile);
			} else if (PlatformSpecific.isWindows) {
				if(doMoveFile) {
					File pluginDir = new File(System.getProperty("user.home", "")+"\\Application Data\\Mango\\Plugins", "");
					if (!pluginDir.exists()) {
						pluginDir.mkdirs();
					}
					movedFile = new File(System.getProperty("user.home", "")+"\\Application Data\\Mango\\Plugins", aFile.getName());
					if(movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(System.getProperty("user.home", "")+"\\Application Data\\Mango\\Plugins", "replace_"+aFile.getName());
					}
					aFile.renameTo(movedFile);
					pluginFile=movedFile;
				} else {
					pluginFile=aFile;
				}
				loadPlugin(pluginFile);
			} else if (PlatformSpecific.isUnix) {
				if(doMoveFile) {
					File pluginDir = new File(System.getProperty("user.home", "")+"/Mango/Plugins", "");
					if (!pluginDir.exists()) {
						pluginDir.mkdirs();
					}
					movedFile = new File(System.getProperty("user.home", "")+"/Mango/Plugins", aFile.getName());
					if(movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(System.getProperty("user.home", "")+"/Mango/Plugins", "replace_"+aFile.getName());
					}
					aFile.renameTo(movedFile);
					pluginFile=movedFile;
				} else {
					pluginFile=aFile;
				}
				loadPlugin(pluginFile);
			}
		} catch (FileNotFoundException ex) {
			System.err.println("Can't find plugin!" + " (" + aFile.getName() + ")");
		} catch (Exception ex) {
			// When the file was moved, it is renamed back to where it came from, so a rejected
			// plugin is not left in the plugin folder to be loaded again at the next start.
			if(doMoveFile) {
				movedFile.renameTo(originalLocation);
				plugins.remove(movedFile.toString());
			}
			System.err.println("Not a valid plugin!" + " (" + aFile.getName() + ")");
		} catch (Error er) {
			if(doMoveFile) {
				movedFile.renameTo(originalLocation);
				plugins.remove(movedFile.toString());
			}
			System.err.println("Not a valid plugin!" + " (" + aFile.getName() + ")");
		}
		prepareKnownFileAssociations();
	}

	// Adds a LUT to the list
	public static void addLUT(LookupTableManager lut) {
		// Used for tables read from the LUT folder, so nothing is written back (writeFile false).
		addLUT(lut.getName(), lut.getKnots(), lut.getExpression(), false);
	}
	/**
	 * Note the swapped parameter order; this form saves the table as a ".lut" file in the LUT
	 * folder.
	 */
	public static void addLUT(String lutName, String expression, LookupTableKnot[] someKnots) {
		addLUT(lutName, someKnots, expression, true);
	}
	/**
	 * The table is always appended, even when its name already exists; lookups by name stop at the
	 * first match, so a later table with a duplicate name is never returned.
	 */
	public static void addLUT(String lutName, LookupTableKnot[] someKnots, String expression, boolean writeFile) {
		LUT tempLUT = new LUT(someKnots, lutName, expression);
		tempLUT.setKnots(someKnots);
		tempLUT.setExpression(expression);
		if (writeFile) {
			File lutDir = getLUTDir();
			if (!lutDir.exists()) {
				lutDir.mkdirs();
			}
			File file = new File(lutDir, lutName + ".lut");
			LookupTableManager.writeLUT(lutName, tempLUT, file);
		}
		allLUTs.add(tempLUT);
	}

	/**
	 * Names come in list order: built-in tables first, then user tables.
	 */
	public String[] getAllLUTNames() {
		String[] strings = new String[allLUTs.size()];
		for (int ctr=0; ctr<allLUTs.size(); ctr++) {
			strings[ctr] = allLUTs.get(ctr).getName();
		}
		return strings;
	}

	/**
	 * Linear search returning the first match's knots, or null for an unknown name.
	 */
	public static LookupTableKnot[] getLUTKnots(String lutName) {
		LUT foundLUT = null;
		for (int ctr=0; ctr<allLUTs.size(); ctr++) {
			LUT currentLUT = (LUT)allLUTs.get(ctr);
			if (currentLUT.getName().equals(lutName)) {
				foundLUT = currentLUT;
				break;
			}
		}
		if (foundLUT != null) {
			return foundLUT.getKnots();
		} else return null;
	}

	/**
	 * Same search as getLUTKnots but returns the expression.
	 */
	public static String getLUTExpression(String lutName) {
		LUT foundLUT = null;
		for (int ctr=0; ctr<allLUTs.size(); ctr++) {
			LUT currentLUT = (LUT)allLUTs.get(ctr);
			if (currentLUT.getName().equals(lutName)) {
				foundLUT = currentLUT;
				break;
			}
		}
		if (foundLUT != null) {
			return foundLUT.getExpression();
		} else return null;
	}

	/**
	 * Each knot is cloned so callers can edit the copy without changing the stored table. The name
	 * must exist: for an unknown name getLUTKnots returns null and reading its length throws.
	 */
	public static LookupTableKnot[] getLUTKnotsCopy(String lutName) {
		LookupTableKnot[] knots = getLUTKnots(lutName);
        LookupTableKnot[] knotsCopy = new LookupTableKnot[knots.length];
        for (int ctr=0; ctr<knots.length; ctr++) {
        	knotsCopy[ctr] = (LookupTableKnot)knots[ctr].clone();
        }
        return knotsCopy;
	}

	/**
	 * Builds the list offered for each function key: index 0 is "(Not Assigned)", followed by the
	 * action names in the TreeSet's sorted order. The list is then pushed to every viewer.
	 */
	public void updateAllFunctionHotKeys() {
		int totalCtr = 0;
		TreeSet<String> treeSet = PreferencesPanel.aggregateAllMethodNames();
		String[] allActionNames = new String[treeSet.size()+1];
		allActionNames[0] = NOT_ASSIGNED_STRING;
		for (Iterator<String> it=treeSet.iterator(); it.hasNext(); ) {
			String aName = it.next();
			allActionNames[++totalCtr] = aName;
		}
		
		Iterator<MangoViewer> viewersIt = allViewers.iterator();
		while (viewersIt.hasNext()) {
			MangoViewer mv = viewersIt.next();
			mv.updateAllFunctionHotKeys(allActionNames);
		}
	}


	public void updateSurfaces() {
		updateSurfaces(false);
	}
	/**
	 * With updateScreenSlices true, each viewer first refreshes its surface textures and then the
	 * surface itself.
	 */
	public static void updateSurfaces(boolean updateScreenSlices) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (updateScreenSlices) current.updateSurfaceTextures(true);
			current.updateSurface();
			current = current.getLinkedViewer();
		}
	}
	public ROIClipboard getEditClipboard() {
		return clipboard;
	}
	/**
	 * Matches the viewer's toString, not its file name.
	 */
	public static boolean hasViewerByName(String name) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current.toString().equals(name)) return true;
			current = current.getLinkedViewer();
		}
		return false;
	}
	/**
	 * True if any other slice viewer already uses the given ROI file; the viewer passed in is
	 * skipped.
	 */
	public boolean isUsedROIGZIPFile(OrthogonalViewer aViewer, File aFile) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current != aViewer &&
					current.getROIGZIPFile().equals(aFile))
				return true;
			current = current.getLinkedViewer();
		}
		return false;
	}
	/**
	 * Compares only the simple file name, not the full path, and returns the first match.
	 */
	public OrthogonalViewer getViewer(String name) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current.getLoadedFile().getName().equals(name)) return current;
			current = current.getLinkedViewer();
		}
		return null;
	}
	/**
	 * Clears the polyline of every slice viewer that is currently updating one.
	 */
	public void clearActivePolylines() {
		// Only viewers that report an active polyline are cleared.
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current.isUpdatingPolyline()) current.clearPolyLine();
			current = current.getLinkedViewer();
		}
	}
	/**
	 * The array always has length max; missing slots stay null. Example: max 5 with two viewers
	 * gives [v1, v2, null, null, null].
	 */
	public Volume[] getOpenVolumes(int max) {
		int ctr = 0;
		Volume[] volumes = new Volume[max];
		OrthogonalViewer current=startSliceViewer;
		while (current != null && ctr < max) {
			volumes[ctr++] = current.getVolume();
			current = current.getLinkedViewer();
		}
		return volumes;
	}
	/**
	 * The given viewer's volume goes first, then the others in chain order with that same volume
	 * skipped. Example: chain A, B, C, viewer B and max 3 give [B, A, C]. max must be at least 1
	 * for the first store.
	 */
	public Volume[] getCompatibleOpenVolumes(int max, OrthogonalViewer viewer) {
		int ctr = 0;
		Volume volume = viewer.getVolume();
		Volume[] volumes = new Volume[max];
		volumes[ctr++] = volume;
		OrthogonalViewer current=startSliceViewer;
		while (current != null && ctr < max) {
			Volume currentVol = current.getVolume();
			if (currentVol != volume) {
				volumes[ctr++] = currentVol;
			}
			current = current.getLinkedViewer();
		}
		return volumes;
	}

	/**
	 * Gets all non-iconified viewer windows, their associated windows and the
	 * windows associated with the toolbox.
	 */
	public Vector<JFrame> getAllApplicationWindows() {
		// Collects non-iconified viewer frames, their non-iconified associated windows, then the
		// toolbox's non-iconified associated windows; the toolbox itself is not included.
		Vector<JFrame> allWindows = new Vector<JFrame>();
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if ((current.getFrame().getState() & Frame.ICONIFIED) == 0) {
				allWindows.add(current.getFrame());
			}
			ViewerAssociated[] otherWindows = current.getAllAssociatedWindows();
			if (otherWindows != null) {
				for (int ctr=0; ctr<otherWindows.length; ctr++) {
					if ((otherWindows[ctr].getWindow().getState() & Frame.ICONIFIED) == 0) {
						allWindows.add(otherWindows[ctr].getWindow());
					}
				}
			}
			current = current.getLinkedViewer();
		}
		for (Iterator<ToolBoxAssociated> it=toolBox.getAssociatedWindows().iterator(); it.hasNext(); ) {
			JFrame window = it.next().getWindow();
			if ((window.getState() & Frame.ICONIFIED) == 0) allWindows.add(window);
		}
		return allWindows;
	}
	

	/**
	 * Note the argument order: maximum first, then minimum.
	 */
	public void updateLUT(int maxLUTnew, int minLUTnew) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.getScreenVolume().lutManager.updateLUT(maxLUTnew, minLUTnew);
			current = current.getLinkedViewer();
		}
	}


	public void updateRadiologicalMode() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateRadiologicalMode();
			current = current.getLinkedViewer();
		}
	}
	public void updateScreenRatios(boolean local) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateScreenRatio(local);
			current = current.getLinkedViewer();
		}
	}
	public void setCurrentROI(int color) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.setCurrentROI(color);
			current = current.getLinkedViewer();
		}
	}
	
	public void updateViewers() {
		updateAllViewers();
	}
	public static void updateAllViewers() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateViewer();
			current = current.getLinkedViewer();
		}
	}
	public static void updateAllViewerFrames() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateWindowTitle();
			current = current.getLinkedViewer();
		}
	}
	public static void updateAllSurfaces() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateSurface();
			current = current.getLinkedViewer();
		}
	}
	public static void setOverlayGroupScreenMin(double min) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.setOverlayGroupScreenMin(min);
			current = current.getLinkedViewer();
		}
	}
	public static void setOverlayGroupScreenMax(double max) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.setOverlayGroupScreenMax(max);
			current = current.getLinkedViewer();
		}
	}
	public static void updateOverlayGroupLUT(int max, int min) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateOverlayGroupLUT(max, min);
			current = current.getLinkedViewer();
		}
	}
	
	public static void initializeGroupOverlay(OrthogonalViewer aViewer) {
		// The given viewer is tried first. If it reports no group overlay, each viewer in the
		// chain is tried until one does, and that viewer supplies the settings.
		boolean found = aViewer.initializeGroupOverlay();
		if (!found) {
			OrthogonalViewer current=startSliceViewer;
			while (current != null) {
				aViewer = current;
				found = aViewer.initializeGroupOverlay();
				if (found) break;
				current = current.getLinkedViewer();
			}
		}
		if (found) {
			ScreenVolume[] overlays = aViewer.getOverlayManager().getAllOverlays();
			double min=0.0, max=0.0;
			int minLUT=0, maxLUT=0;
			// The loop keeps overwriting, so the settings come from the last non-null overlay
			// slot; with no overlays at all the values stay 0.
			for (int ctr=0; ctr<overlays.length; ctr++) {
				if (overlays[ctr] != null) {
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].getMinLUT();
					maxLUT = overlays[ctr].getMaxLUT();
				}
			}
			// The same min, max and LUT bounds go to every viewer, and cached overlay data is
			// cleared so the screen slices are recomputed with them.
			OrthogonalViewer current = startSliceViewer;
			while (current != null) {
				current.setOverlayGroupScreenMin(min);
				current.setOverlayGroupScreenMax(max);
				current.updateOverlayGroupLUT(maxLUT, minLUT);
				current.clearOverlayData();
				current.updateScreenSlices();
				current.repaint();
				current = current.getLinkedViewer();
			}
		}
	}
	
	
	public static OrthogonalViewer findViewerByFile(URI uri) {
		OrthogonalViewer aViewer = null;
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			// No break, so the last viewer in the chain with that URI wins; null if none matches.
			if (current.getLoadedURI().equals(uri)) aViewer = current;
			current = current.getLinkedViewer();
		}
		return aViewer;
	}
	public void repaintAllViewers() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.paintAllSlices();
			current = current.getLinkedViewer();
		}
	}
	public void updateMenus() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateFrameMenu();
			current = current.getLinkedViewer();
		}
	}
	public void updateScreenSlices() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateScreenSlices();
			current = current.getLinkedViewer();
		}
	}
	public static void updateScreenTransforms() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateScreenSliceTransforms();
			current = current.getLinkedViewer();
		}
	}
	public void updateTransformManualPanel() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.updateTransformManualPanel();
			current = current.getLinkedViewer();
		}
	}
	public void notifyBaseImageOverlayListeners() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.getScreenVolume().notifyListenersOfChange();
			current = current.getLinkedViewer();
		}
	}
	public void notifyOverlayImageOverlayListeners() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.notifyOverlayListenersOfChange();
			current = current.getLinkedViewer();
		}
	}
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate) {
		resultsManager.updateTable();
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.coordinateTypeSelectionChanged(forceSurfaceUpdate);
			current = current.getLinkedViewer();
		}
	}
	/**
	 * Synchronized on the instance; false as soon as any viewer has navigation disabled.
	 */
	public synchronized boolean canUpdateFileView() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current.isNavigationDisabled()) return false;
			current = current.getLinkedViewer();
		}
		return true;
	}

	public int getQuickKeyFirst() {
		return quickKeyFirst;
	}
	public void setQuickKeyFirst(int val) {
		quickKeyFirst = val;
	}
	public int getQuickKeySecond() {
		return quickKeySecond;
	}
	public void setQuickKeySecond(int val) {
		quickKeySecond = val;
	}

	/**
	 * The index must be 0–23.
	 */
	public static String getFunctionKeyAction(int index) {
		return fActions[index];
	}
	/**
	 * Returns the live array, not a copy.
	 */
	public String[] getAllFunctionKeyActions() {
		return fActions;
	}
	public void setFunctionKeyAction(String string, int index) {
		fActions[index] = string;
	}
	/**
	 * Copies exactly 24 entries, so actions must have at least that many.
	 */
	public void setFunctionKeyActions(String[] actions) {
		for (int ctr=0; ctr<fActions.length; ctr++) {
			fActions[ctr] = actions[ctr];
		}
	}
	public boolean isListenForFiles() {
		return listenForFiles;
	}
	public void setListenForFiles(boolean bool) {
		listenForFiles = bool;
	}

	public static int getPort() {
		return portNumber;
	}
	public static void setPort(int val) {
		portNumber = val;
	}

	public boolean isNearestNeighbor() {
		return nearestNeighbor;
	}

	/**
	 * Also pushes the new setting to Transform straight away.
	 */
	public void setNearestNeighborState(boolean bool) {
		nearestNeighbor = bool;
		setNearestNeighborState();
	}
	
	/**
	 * Any running server is stopped first and a new one started only when listening is on, so a
	 * new port takes effect immediately.
	 */
	public void setServer(boolean bool, int value) {
		portNumber = value;
		listenForFiles = bool;
		if (server != null) {
			server.stopServer();
			server = null;
		}
		if (listenForFiles) {
			server = new MangoServer(this);
			server.start();
		}
	}

	public void setAutoCheck(boolean bool) {
		autoCheck = bool;
	}
	public boolean isAutoCheck() {
		return autoCheck;
	}
	public void setRotateCenterState(boolean bool) {
		rotateCenter = bool;
	}
	public boolean isRotateCenter() {
		return rotateCenter;
	}
	/**
	 * Hands the stored preference to Transform; the no-argument form reapplies the current value.
	 */
	public void setNearestNeighborState() {
		Transform.setNearestNeighborState(nearestNeighbor);
	}
	public void setCaptureToDesktop(boolean bool) {
		captureToDesktop = bool;
	}
	public boolean isCaptureToDesktop() {
		return captureToDesktop;
	}
	/**
	 * Tries the preferred folder (desktop or image folder, by the capture setting), then the other
	 * one, then returns "". Example: desktop preferred but not writable, image folder writable,
	 * gives the image folder.
	 */
	public String getCaptureLocation(Capturable cap) {
		File imageDir = new File(cap.getCaptureDir().toString());
		File desktop = getDesktopDir();
		boolean imageDirIsWritable = imageDir.exists() && writeTest(imageDir);
		boolean desktopDirIsWritable = desktop.exists() && writeTest(desktop);
		if (captureToDesktop && desktopDirIsWritable) return desktop.toString();
		if (!captureToDesktop && imageDirIsWritable) return imageDir.toString();
		if (desktopDirIsWritable) return desktop.toString();
		if (imageDirIsWritable) return imageDir.toString();
		return "";
	}
	/*
	 * Returns true if the directory is writable; when canWrite() reports false,
	 * falls back to trying to create a test file.
	 */
	public static boolean writeTest(File dir) {
		// When canWrite() says yes, no test file is written.
		if (dir.canWrite()) return true;
		// The random part makes the test file name unlikely to clash: the text of Math.random
		// minus its leading "0", e.g. 0.123 becomes ".123".
		File testFile = new File(dir, Constants.MANGO_TEST_FILE + (""+Math.random()).substring(1));
		boolean canCreate = false;
		try {
			canCreate = testFile.createNewFile();
		} catch (Exception ex) {
		}
		// Any exception from createNewFile leaves canCreate false; the test file is removed now,
		// or at exit if the delete fails.
		if (!testFile.delete()) {
			testFile.deleteOnExit();
		}
		return canCreate;
	}
	
	/**
	 * Updates the current lookup tables for all open viewers.
	 */
	public void updateLUT() {
		// Rebuilds the base image lookup table in each slice viewer with its existing range.
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.screenVol.lutManager.updateLUT();
			current = current.getLinkedViewer();
		}
	}
	
	/**
	 * Every base image goes back to the positive table with range 0–255.
	 */
	public void resetBaseImageLUT() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.screenVol.setNegativeState(false);
			current.screenVol.lutManager.updateLUT(255, 0, true);
			current = current.getLinkedViewer();
		}
	}
	
	public void setUseSmartROITools(boolean bool) {
		useSmartROITools = bool;
	}
	public boolean isUsingSmartTools() {
		return useSmartROITools;
	}
	public void setUsingSmartToolsToggle(boolean bool) {
		useSmartToolsToggle = bool;
	}
	public boolean isUsingSmartToolsToggle() {
		return useSmartToolsToggle;
	}
	public void setSmartToolsRangeMin(double val) {
		smartToolsRangeMin = val;
	}
	public double getSmartToolsRangeMin() {
		return smartToolsRangeMin;
	}
	public void setSmartToolsRangeMax(double val) {
		smartToolsRangeMax = val;
	}
	public double getSmartToolsRangeMax() {
		return smartToolsRangeMax;
	}
	public void setMagicWandRange(double val) {
		magicWandRange = val;
	}
	public double getMagicWandRange() {
		return magicWandRange;
	}
	public void setToolSliceRange(int aboveNum, int belowNum) {
		toolSliceAbove = aboveNum;
		toolSliceBelow = belowNum;
	}
	public int getToolSliceRangeAbove() {
		return toolSliceAbove;
	}
	public int getToolSliceRangeBelow() {
		return toolSliceBelow;
	}
	/**
	 * Each screen volume's transform index is set before updateTransformMode so the viewer
	 * refreshes with the new mode.
	 */
	public void setToolboxStateTransform(int num) {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.getScreenVolume().indexTransform = num;
			current.updateTransformMode();
			current = current.getLinkedViewer();
		}
	}
	
	/**
	 * Starts from the head viewer without a null check, so at least one slice viewer must be open;
	 * findGlobalMax has the same rule.
	 */
	public double findGlobalMin() {
		double min = startSliceViewer.getVolume().getImageMin();
		OrthogonalViewer current = startSliceViewer.getLinkedViewer();
		while (current != null) {
			if (current.getVolume().getImageMin() < min)
				min = current.getVolume().getImageMin();
			current = current.getLinkedViewer();
		}
		return min;
	}
	public double findGlobalMax() {
		double max = startSliceViewer.getVolume().getImageMax();
		OrthogonalViewer current = startSliceViewer.getLinkedViewer();
		while (current != null) {
			if (current.getVolume().getImageMax() > max)
				max = current.getVolume().getImageMax();
			current = current.getLinkedViewer();
		}
		return max;	
	}
	
	public void setSyncState(boolean bool) {
		OrthogonalViewer current = startSliceViewer;
		while (current != null) {
			current.setSynced(bool);
			current = current.getLinkedViewer();
		}
		// After the flag changes, the other viewers are synced at once to the current slice
		// viewer's coordinate.
		if (currentViewer != null && currentViewer instanceof OrthogonalViewer) {
			OrthogonalViewer viewer = (OrthogonalViewer)currentViewer;
			viewerSyncer.sync(viewer, viewer.getCurrentCoordinate(), toolBox.getCoordinateType());
		}
	}
	
	/**
	 * Showing centres the console over the toolbox and expects the console to exist; hiding checks
	 * for null.
	 */
	public void setShowConsole(boolean bool) {
		if (bool) {
			console.setLocation(DisplayInfo.getCenterDialogLocation(toolBox, console.getSize()));
			console.setVisible(true);
		} else if (console != null) {
			console.setVisible(false);
		}
	}
	public boolean isShowingConsole() {
		return console != null && console.isVisible();
	}
	
	
	public ViewerSyncer getViewerSyncer() {
		return viewerSyncer;
	}
	
	/**
	 * The first viewer is placed relative to the toolbox at the default size. Later ones are
	 * placed relative to the last viewer in allViewers, keeping clear of the toolbox's bounds,
	 * with direction flags taken from which half of the screen the toolbox centre lies in.
	 */
	public Point getNextViewerLocation() {
		int displayIndex = DisplayInfo.findCurrentDisplayIndex(toolBox);
		Rectangle currentScreen = DisplayInfo.findBoundsOfDisplay(displayIndex);
		Point currentLoc = toolBox.getLocation();
		Dimension currentSize = toolBox.getSize();
		int currentCenterX = currentLoc.x + currentSize.width/2;
		// Example: a screen at x 0 and 1920 wide, and a toolbox at x 100 and 300 wide, give a
		// centre of 250 < 960, so currentIsLeft is true.
		boolean currentIsLeft = currentCenterX < currentScreen.x + currentScreen.width/2;
		
		if (getNumMangoViewers() == 0) {
			return DisplayInfo.getNextWindowLocation(
					toolBox, getDefaultViewerSize(), null,
					false, false, true
			);
		} else {
			MangoViewer lastViewer = allViewers.lastElement();
			MangoViewerFrame lastViewerFrame = lastViewer.getMangoViewerFrame();
			return DisplayInfo.getNextWindowLocation(
				(Window)lastViewerFrame, getNextViewerSize(),
				new Rectangle[]{toolBox.getBounds()},
				currentIsLeft, !currentIsLeft, false
			);
		}
	}
	
	public Rectangle[] getAllViewerAndToolboxArea() {
		Vector<Rectangle> rects = new Vector<Rectangle>();
		rects.add(toolBox.getBounds());
		Iterator<MangoViewer> it = allViewers.iterator();
		while (it.hasNext()) {
			rects.add(it.next().getFrame().getBounds());
		}
		return (Rectangle[])rects.toArray(new Rectangle[rects.size()]);
	}
	
	/**
	 * Cascades all viewers from the default position at the default width, each 20 pixels right
	 * and down from the previous one, and brings each to the front in list order.
	 */
	public void arrangeViewersToStack() {
		Point nextPoint = getDefaultViewerLocation();
		Dimension dims = getDefaultViewerSize();
		Iterator<MangoViewer> it = allViewers.iterator();
		while (it.hasNext()) {
			MangoViewer mv = it.next();
			MangoViewerFrame frame = mv.getMangoViewerFrame();
			frame.changeSize(dims.width);
			frame.setLocation(nextPoint.x, nextPoint.y);
			frame.toFront();
			nextPoint.x += 20;
			nextPoint.y += 20;
		}
	}
	
	
	/**
	 * New viewers copy the current viewer's size, or the default when there is none.
	 */
	public Dimension getNextViewerSize() {
		Dimension dim = null;
		if (currentViewer == null) {
			dim = getDefaultViewerSize();
		} else {
			dim = currentViewer.getViewerSize();
		}
		return dim;
	}
	public Point getDefaultViewerLocation() {
		return DisplayInfo.getNextWindowLocation(toolBox, getDefaultViewerSize(), null);
	}
	public Dimension getDefaultViewerSize() {
		int displayIndex = DisplayInfo.findCurrentDisplayIndex(toolBox);
		Rectangle currentScreen = DisplayInfo.findBoundsOfDisplay(displayIndex);
		Insets currentInsets = DisplayInfo.findInsetsOfDisplay(displayIndex);
		int verticalInsets = currentInsets.top + currentInsets.bottom;
		
		// three quarters of the usable screen height, with a 2:3 aspect ratio
		int viewerHeight = (int)Math.round( (currentScreen.height-verticalInsets) * 0.75);
		// Example: a 1200-pixel-high screen with 25 and 40 pixels of insets gives round(1135 ×
		// 0.75) = 851 high and round(851 / 1.5) = 567 wide.
		int viewerWidth = (int)Math.round(viewerHeight/1.5);
		
		return new Dimension(viewerWidth, viewerHeight);
	}
	

	/**
	 * Returns the number of slice viewers that can be saved
	 */
	public int getNumViewersChanged() {
		// Counts the slice viewers that report they can be saved.
		int num = 0;
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			if (current.canBeSaved()) num++;
			current = current.getLinkedViewer();
		}
		return num;
	}
	
	/**
	 * Counts only the OrthogonalViewer entries in allViewers.
	 */
	public int getNumSliceViewers() {
		Iterator<MangoViewer> it = allViewers.iterator();
		int count = 0;
		while (it.hasNext()) {
			MangoViewer mv = it.next();
			if (mv instanceof OrthogonalViewer) count++;
		}
		return count;
	}
	
	
	public void removeViewer(MangoViewer mv) {
		// The viewer is marked dead before it is unlinked.
		mv.setAsDead();
		if (mv instanceof OrthogonalViewer) {
			OrthogonalViewer viewer = (OrthogonalViewer)mv;
			OrthogonalViewer previous = null;
			OrthogonalViewer current = null;
			boolean found = false;
			// Walks the chain with a trailing pointer: removing the head moves startSliceViewer,
			// otherwise the previous viewer is linked past the removed one.
			for (current=startSliceViewer; current != null && !found; ) {
				if (current == viewer) {
					if (previous == null) {
						startSliceViewer = viewer.getLinkedViewer();  // maybe null
					} else {
						previous.setLinkedViewer(current.getLinkedViewer());
					}
					found = true;
				}
				previous = current;
				current = current.getLinkedViewer();
			}
			// The removed viewer's own link is cleared so it keeps no reference into the chain.
			viewer.setLinkedViewer(null);
			viewerSyncer.removeViewer(viewer);
		}
		removeMangoViewerFromList(mv);
		// After the last viewer closes, the toolbox state and currentViewer are cleared, the
		// results window is hidden and the image browser, if open, comes to the front.
		if (!hasMangoViewer()) {
			toolBox.clearCurrentState();
			currentViewer = null;
			resultsManager.setVisible(false);
			
			if (imageBrowser.isVisible()) {
				imageBrowser.toFront();
			}
		}
		
		toolBox.updateEnabledItems();
		toolBox.updateFocusState();

		mv = null;
		System.gc();
		System.gc();
	}
		
	
	/**
	 * Saves the images of all slice viewers
	 */
	public void saveAll() {
		OrthogonalViewer current=startSliceViewer;
		while (current != null) {
			current.saveImage();
			current = current.getLinkedViewer();
		}
	}
	
	
	public boolean closeAllViewers() {
		boolean closedWithoutCancel = true;
		// Copied to an array first so the loop is unaffected if closing a viewer changes
		// allViewers.
		MangoViewer[] allViewersArray = (MangoViewer[])allViewers.toArray(new MangoViewer[allViewers.size()]);
		if (allViewersArray != null && allViewersArray.length > 0) {
			// Closes from newest to oldest and stops at the first viewer whose close returns false
			// (cancelled); true only if every close went through.
			for (int ctr=allViewersArray.length-1; ctr>=0 && closedWithoutCancel; ctr--) {
				closedWithoutCancel = allViewersArray[ctr].close();
			}
		}
		return closedWithoutCancel;
	}
	
	// Closes the last viewer in the list, or exits if none are left
	public void closeNextViewer() {
		// Each call closes at most one viewer, the newest. A cancelled close ends the exit
		// sequence, and with no viewers left the program exits.
		if (getNumMangoViewers() > 0) {
			MangoViewer mv = allViewers.lastElement();
			boolean isCancelled = !mv.close();
			if (isCancelled) {
				clearIsExiting();
			}
		} else {
			doExit();
		}
	}


	/**
	 * Marks the exit as in progress before closing the first viewer.
	 */
	public void exitProgram() {
		isExiting = true;
		closeNextViewer();
	}

	/**
	 * Order matters: preferences are saved while the windows still exist, then the clipboard and
	 * windows are cleaned up and the temporary folder removed before the JVM stops.
	 */
	private static void doExit() {
		PreferencesManager.savePreferences();
		clipboard.cleanUp();
		cleanUp();
		System.exit(0);
	}

	public boolean isExiting() {
		return isExiting;
	}
	public static void clearIsExiting() {
		isExiting = false;
	}
	/**
	 * Shows the about box
	 */
	public void showAbout() {
		// Associating the about box with the toolbox includes it in the toolbox's window list, as
		// used by getAllApplicationWindows.
		AboutBox aboutBox = new AboutBox(this);
		aboutBox.setLocation(DisplayInfo.getCenterDialogLocation(toolBox, aboutBox.getSize()));
		toolBox.associateWindow(aboutBox);
		aboutBox.setVisible(true);
	}

	/**
	 * Get the recent files list
	 */
	public LinkedList<URI> getRecentFiles() {
		return recentFiles;
	}
	
	public LinkedList<String> getCalculatorHistory() {
		return calculatorHistory;
	}
 
	/**
	 * Loads all the lookup table files from the user's LUT folder
	 */
	public static void addAllLUTs() {
		// Each ".lut" file in the LUT folder is read and added without being written back; a
		// missing folder gives a null listing, which is skipped.
		File lutDir = getLUTDir();
		File[] lutFiles = lutDir.listFiles();
		if(lutFiles != null) {
			for(File file:lutFiles) {
				if(file.toString().endsWith(".lut")) {
				    addLUT(LookupTableManager.readLUT(file.toURI()));
				}
			}
		}
	}
	
	/**
	 * Same per-platform layout as the other folders, ending in ".../Mango/Settings".
	 */
	public static File getSettingsDir() {
		File lutDir = null;
		if (PlatformSpecific.isMac) lutDir = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/Settings", "");
		else if (PlatformSpecific.isWindows) lutDir = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango\\Settings", "");
		else if (PlatformSpecific.isUnix) lutDir = new File(System.getProperty("user.home", "") + "/Mango/Settings", "");
		return lutDir;
	}
			
	public static File getLUTDir() {
		File lutDir = null;
		if (PlatformSpecific.isMac) lutDir = new File(System.getProperty("user.home", "")+"/Library/Application Support/Mango/LUTs", "");
		else if (PlatformSpecific.isWindows) lutDir = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango\\LUTs", "");
		else if (PlatformSpecific.isUnix) lutDir = new File(System.getProperty("user.home", "") + "/Mango/LUTs", "");
		return lutDir;
	}
	
	/**
	 * Read the old-format preferences file for viewer startup info
	 */
	public boolean readPreferencesOld() {
		// The old preferences file is line based. Marker lines bound the lists of recent files,
		// browser folders and calculator history, and each other setting is a line containing "###
		// Key" with its value on the same line. The result tells whether the file was found, not
		// whether it parsed.
		File recentFileLog = null;
		if (PlatformSpecific.isMac) recentFileLog = new File(System.getProperty("user.home", "")+"/Library/Preferences", "Mango Preferences");
		else if (PlatformSpecific.isWindows) recentFileLog = new File(System.getProperty("user.home", "") + "\\Application Data\\Mango", "Mango Preferences");
		else if (PlatformSpecific.isUnix)  recentFileLog = new File(System.getProperty("user.home", "")+"/Mango", "Mango Preferences");
		boolean loadedBrowserFolder = false;
		boolean foundFile = false;
		BufferedReader reader = null;
		if (recentFileLog != null) {
			try {
				if (recentFileLog.exists()) {
					foundFile = true;
					reader = new BufferedReader(new FileReader(recentFileLog));
					boolean recentDirectorySet = false;
					String line = reader.readLine();
					while(line != null) {
						// A list runs until its end marker; if the end marker is missing, readLine
						// returns null, the equals call throws, and the outer catch reports the
						// file as unreadable.
						if(line.equals("### Start of recent files")) {
							line = reader.readLine();
							while(!line.equals("### End of recent files")) {
								try {
									URI currentFile = new URI(line);
									recentFiles.add(currentFile);
									// Only the first file URI, and only on Mac and Windows, sets
									// the starting folder for file dialogs.
									if(!recentDirectorySet && (PlatformSpecific.isMac || PlatformSpecific.isWindows) && Utilities.URIisFile(currentFile)) {
										lastAccessedDirectory = new File(currentFile).getParent();
										recentDirectorySet = true;
									}
								} catch(Exception ex) {
									System.err.println("readPreferences(): " + ex.getMessage());
								}
								line = reader.readLine();
							}
						}
						if(line.equals("### Start of browser folders")) {
							line = reader.readLine();
							while(!line.equals("### End of browser folders")) {
								File currentFile = new File(line);
								// loadedBrowserFolder becomes true if any folder is accepted,
								// which decides whether a default folder is added at the end.
								loadedBrowserFolder |= imageBrowser.addFolder(currentFile, false);
								line = reader.readLine();
							}
						}
						if(line.equals("### Start of calculator history")) {
							line = reader.readLine();
							while(!line.equals("### End of calculator history")) {
								calculatorHistory.add(line);
								line = reader.readLine();
							}
						}
						// Every check below is a substring test on the same line, so a setting
						// line can sit anywhere in the file, and a line matching several keys sets
						// each of them.
						if(line.indexOf("### Interpolation") != -1) {
							nearestNeighbor = line.indexOf("Nearest-Neighbor") != -1;
						}
						if(line.indexOf("### CheckForUpdate") != -1) {
							autoCheck = line.indexOf("true") != -1;
						}
						if(line.indexOf("### LastCheckForUpdate") != -1) {
							try {
								// The value is everything after "=", e.g. "###
								// LastCheckForUpdate=1234" gives 1234; a bad number is logged and
								// the old value kept.
								lastCheckForUpdate = Long.parseLong(line.substring(line.indexOf("=")+1)); 
							} catch(Exception ex) {
								System.err.println("readPreferences(): " + ex.getMessage());
							}
						}
						if(line.indexOf("### ListenForFiles") != -1) {
							listenForFiles = line.indexOf("true") != -1;
						}
						if(line.indexOf("### PortNumber") != -1) {
							try {
								String portString = line.substring(line.indexOf("=")+1).trim();
								portNumber = Integer.parseInt(portString);
							} catch(Exception ex) {
								System.err.println("readPreferences(): " + ex.getMessage());								
							}
						}
						if(line.indexOf("### ScreenCapture") != -1) {
							captureToDesktop = line.indexOf("Desktop") != -1;
						}
						if(line.indexOf("### ViewROIStats") != -1) {
							viewROIStats = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewMainCrosshairs") != -1) {
							viewMainCrosshairs = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewLowerCrosshairs") != -1) {
							viewLowerCrosshairs = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewROIEdge") != -1) {
							viewROIEdge = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewROIMask") != -1) {
							viewROIMask = line.indexOf("true") != -1;
						}
												
						if(line.indexOf("### ViewOverlayCurrent") != -1) {
							viewOverlayCurrent = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewOverlayCurrent") != -1) {
							viewOverlayCurrent = line.indexOf("true") != -1;
						}

						if(line.indexOf("### ViewSurfaceAllPlanes") != -1) {
							viewStateAllPlanes = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewSurfaceCutPlanes") != -1) {
							viewStateCutPlanes = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewSurfaceMainPlane") != -1) {
							viewStateMainPlane = line.indexOf("true") != -1;
						}
						if(line.indexOf("### ViewSurfaceCrosshair") != -1) {
							viewStateCrosshairs = line.indexOf("true") != -1;
						}

						
						if(line.indexOf("### ViewOrientation") != -1) {
							viewOrientation = line.indexOf("true") != -1;
						}
						// "coronal" gives 1, "sagittal" gives 2 and any other text gives 0.
						if(line.indexOf("### MainSliceDirection") != -1) {
							if(line.indexOf("coronal") != -1) {
								mainSliceDirection = 1;
							} else if(line.indexOf("sagittal") != -1) {
								mainSliceDirection = 2;
							} else {
								mainSliceDirection = 0;
							}
						}			
						// Expects "(x,y)": "### ToolboxLocation (120,45)" gives x 120 and y 45. A
						// number that does not parse throws to the outer catch, and
						// setToolBoxLocation replaces an invalid point with the default.
						if(line.indexOf("### ToolboxLocation") != -1) {
							int xPointStart = line.indexOf("(") + 1;
							int xPointEnd = line.indexOf(",");
							int yPointStart = line.indexOf(",") + 1;
							int yPointEnd = line.indexOf(")");
							String xString = line.substring(xPointStart, xPointEnd);
							String yString = line.substring(yPointStart, yPointEnd);
							int xPoint = Integer.parseInt(xString);
							int yPoint = Integer.parseInt(yString);
							setToolBoxLocation(new Point(xPoint, yPoint));
						}
						for (int ctr=0; ctr<fActions.length; ctr++) {
							if(line.indexOf("### F" + (ctr+2) + "Action") != -1) {
								// The value is the text between the first and last double quote: a
								// line "### F5Action" followed by a quoted "Zoom In" stores Zoom
								// In in slot 3.
								fActions[ctr] = line.substring(line.indexOf("\"") + 1,	line.lastIndexOf("\""));
							}
						}
						if (line.indexOf("### QuickKeyFirst") != -1) {
							try {
								quickKeyFirst = Integer.parseInt(line.substring(line.indexOf("=")+1).trim());
							} catch (Exception ex) {
								// A value that does not parse falls back to the default of 0.
								quickKeyFirst = QUICK_KEY_FIRST;
							}
						}
						if (line.indexOf("### QuickKeySecond") != -1) {
							try {
								quickKeySecond = Integer.parseInt(line.substring(line.indexOf("=")+1).trim());
							} catch (Exception ex) {
								quickKeySecond = QUICK_KEY_SECOND;
							}
						}
						line = reader.readLine();
					}
				}
			} catch (Exception ex) {
				System.err.println("Could not load preferences!");
				System.err.println("readPreferences(): " + ex.getMessage());
				it.showErrorDialog("Problem reading preferences file!", "Load Preferences Failed");
			} finally {
				try {
					// When the file does not exist, reader is still null; the resulting exception
					// is swallowed here.
					reader.close();
				} catch (Exception ex) {}
			}
		}
		// If no saved folder was accepted, the browser gets its default folder (null argument).
		if(!loadedBrowserFolder) imageBrowser.addFolder(null, false);
		return foundFile;
	}

	/**
	 * Add this operation to the calculator history
	 */
	public void addToCalculatorList(String op) {
		// An existing entry moves to the front instead of being added again, so each expression
		// appears once, most recent first.
		if(!calculatorHistory.contains(op)) {
			calculatorHistory.addFirst(op);
		} else {
			calculatorHistory.remove(op);
			calculatorHistory.addFirst(op);
		}
		
		if(calculatorHistory.size() > 10) {
			for(int ctr=10; ctr<calculatorHistory.size(); ctr++) {
				calculatorHistory.remove(ctr);
			}
		}
	}
	
	/**
	 * Add this image to the recent files list
	 */
	public void addToRecentFilesList(URI file) {
		// update last accessed directory
		if (Utilities.URIisFile(file)) {
			// Only local files change the starting folder; remote URIs are recorded but leave it
			// as it is.
			lastAccessedDirectory = new File(file).getParent();
		}

		// An existing entry moves to the front rather than being duplicated.
		if (!recentFiles.contains(file)) {
			recentFiles.addFirst(file);
		} else {
			recentFiles.remove(file);
			recentFiles.addFirst(file);
		}

		if (recentFiles.size() > 10) {
			for (int ctr=10; ctr<recentFiles.size(); ctr++) {
				recentFiles.remove(ctr);
			}
		}
	}
	
	
	
	
	/*
	 * Creates a new, empty image in a new viewer
	 */
	public OrthogonalViewer addViewer(
			ImageDimensions id, VoxelDimensions vd,
			String orientation, String name
	) {
		// An empty image: no range and no buffers.
		return addViewer(id, vd, null, null, orientation, name);
	}
	
	/*
	 * Creates a new image from the given buffers in a new viewer
	 */
	public OrthogonalViewer addViewer(
			ImageDimensions id, VoxelDimensions vd,
			ImageRange ir, ByteBuffer[] bufs,
			String orientation, String name
	) {
		// This local ImageType shadows the static field it, so inside this method it is not the
		// Mango instance.
		ImageType it = AddImageDialog.getImageType();
		File selectedFile = new File(getLoadFileDirectory(), name + ".img");
		int ctr=2;
		// Picks a file name not yet used: "name.img", then "name_2.img", "name_3.img" and so on.
		// Example: if "blank.img" and "blank_2.img" exist, "blank_3.img" is used.
		while(selectedFile.exists()) {
			selectedFile = new File(getLoadFileDirectory(), name + "_" + ctr + ".img");
			ctr++;
		}
		Header header = new Header(it, id, vd, ir);
		header.setOrientation(orientation);
		header.setImageFile(selectedFile);
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		// Marked temporary before it joins the viewer lists.
		tempViewer.setAsTemp();
		
		// The viewer is linked into the chain, the syncer and allViewers before any image data is
		// loaded; every addViewer form follows this order.
		addOrthogonalViewerToList(tempViewer);
		
		// Loads on the calling thread from the given buffers, which may be null for an empty
		// image.
		tempViewer.loadImageSameThread(header, selectedFile, bufs);
		return tempViewer;
	}



	
	/*
	 * Add a new viewer by URI, optionally not adding the file to recentFiles
	 */
	public OrthogonalViewer addViewer(URI file, boolean isPublic) {
		// isPublic decides both whether the URI is added to the recent list and what loadImage is
		// told.
		if(isPublic) addToRecentFilesList(file);
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);
		tempViewer.loadImage(file, isPublic);
		
		return tempViewer;
	}
	
	/*
	 * Add a new viewer for the given file and add it to recentFiles
	 */
	public OrthogonalViewer addViewer(File file) {
		
		// Always recorded in the recent files list, which also updates the starting folder.
		addToRecentFilesList(file.toURI());

		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);

		tempViewer.loadImage(file);
		
		return tempViewer;
	}


	/*
	 * Load the image described by the header into a new viewer
	 */
	public OrthogonalViewer addViewer(Header header, File file) {
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);
		
		tempViewer.loadImage(header, file);

		return tempViewer;
	}



	/*
	 * Place the given volume data into a new viewer with the given header
	 */
	public OrthogonalViewer addViewer(
			Header header, File file, Volume copyVol, ImageBounds copyBounds
	) {
		// Not marked temporary.
		return addViewer(header, file, copyVol, copyBounds, false);
	}

	/*
	 * Place the given volume data into a new viewer with the given header
	 */
	public OrthogonalViewer addViewer(
			Header header, File file, Volume copyVol, ImageBounds copyBounds,
			boolean isTemp
	) {		
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);
		
		// The temporary flag is set after registration but before loading starts.
		if (isTemp) tempViewer.setAsTemp();
		tempViewer.loadImage(header, file, copyVol, copyBounds);
		
		return tempViewer;
	}



	public OrthogonalViewer addViewer(Header header, File file, Operation operation) {
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		// A viewer holding an operation's result is always temporary.
		tempViewer.setAsTemp();

		addOrthogonalViewerToList(tempViewer);

		tempViewer.loadImage(header, file, operation);

		return tempViewer;
	}

	public OrthogonalViewer addViewer(DICOM[] dicoms, File file, ViewerListener vl) {
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);
		
		// The listener is attached before loading starts.
		tempViewer.addListener(vl);
		tempViewer.loadImage(dicoms, file);
		
		return tempViewer;
	}

	public OrthogonalViewer addViewer(File[] dicoms) {
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);

		tempViewer.loadImage(dicoms);
		
		return tempViewer;
	}

	public OrthogonalViewer addViewer(File[] dicoms, ViewerListener listener) {
		OrthogonalViewer tempViewer = new OrthogonalViewer(
				this, getNextViewerLocation(), getNextViewerSize(), true
		);
		
		addOrthogonalViewerToList(tempViewer);
		
		tempViewer.addListener(listener);
		tempViewer.loadImage(dicoms);
		
		return tempViewer;
	}
	
	/**
	 * Does nothing before main has created the instance.
	 */
	public static void showErrorDialogStatic(String message, String title) {
		if(it!=null) it.showErrorDialog(message, title);
	}
	
	public void showErrorDialog(String message, String title) {
		// On the event thread the dialog is shown at once; from any other thread it is posted to
		// the event thread, so callers on background threads do not block on it.
		if (SwingUtilities.isEventDispatchThread()) {
			Frame frame = getInstance().getDialogParentFrame();
			// getDialogParentFrame already falls back to the toolbox, so this only matters if the
			// toolbox is null.
			if (frame == null) frame = getInstance().getToolBox();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, message + " ", title, JOptionPane.YES_NO_OPTION, null, JOptionPane.CLOSED_OPTION);
			jopf.show(true);
		} else {
			Runnable runner = new Runnable() {
				public void run() {
					Frame frame = getInstance().getDialogParentFrame();
					if (frame == null) frame = getInstance().getToolBox();
					JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, message + " ", title, JOptionPane.YES_NO_OPTION, null, JOptionPane.CLOSED_OPTION);
					jopf.show(true);
				}
			};
			SwingUtilities.invokeLater(runner);
		}	
	}
	
	/**
	 * Same threading as showErrorDialog, with OK and Cancel options and no second fallback.
	 */
	public void showWarningDialog(String message, String title) {
		if (SwingUtilities.isEventDispatchThread()) {
			Frame frame = getInstance().getDialogParentFrame();
			JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, message + " ", title, JOptionPane.OK_CANCEL_OPTION, null, JOptionPane.CLOSED_OPTION);
			jopf.show(true);
		} else {
			Runnable runner = new Runnable() {
				public void run() {
					Frame frame = getInstance().getDialogParentFrame();
					JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, message + " ", title, JOptionPane.OK_CANCEL_OPTION, null, JOptionPane.CLOSED_OPTION);
					jopf.show(true);
				}
			};
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Always posted to the event thread, so it can be called from a loader thread. The message
	 * depends on the platform flags: a hint about the Performance tab when the flag isJava64Bit is
	 * set, advice about installing 64-bit Java when only the system is 64-bit and not a Mac,
	 * otherwise a plain message.
	 */
	public void showOutOfMemoryMessage() {
		Runnable runner = new Runnable() {
			public void run() {
				String title = "Out of Memory Error";
				String message = null;
				if (PlatformSpecific.isJava64Bit) {
					message = "To use more memory, open Preferences from the toolbox, \n"
						+ "select the Performance tab, and select 64-bit mode. ";
				} else if (PlatformSpecific.isSystem64Bit && !PlatformSpecific.isMac) {
					message = "This computer appears to be capable of running \n"
						+ "64-bit Java, but it is not installed or it is not \n"
						+ "the default JRE.  To install the 64-bit version, \n"
						+ "visit: http://java.sun.com/javase/downloads \n\n"
						+ "Select JRE and a 64-bit platform (e.g., x64) \n\n"
						+ "Once a 64-bit version of Java has been installed, open \n"
						+ "Preferences from the toolbox, select the Performance \n"
						+ "tab, and select 64-bit mode.";
				} else {
					message = "Out of memory!";
				}
				Frame frame = getInstance().getDialogParentFrame();
				JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, message + " ", title, JOptionPane.OK_CANCEL_OPTION, null, JOptionPane.CLOSED_OPTION);
				jopf.show(true);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	/**
	 * Redirects key events from known sources to the current viewer, or the
	 * toolbox if there is none.
	 */
	public boolean dispatchKeyEvent(KeyEvent ke) {
		Object obj = ke.getSource();
		
		String sourceString = obj.toString();
		
		// An event is taken over when its source is registered with KeyEventManager, or when the
		// source's text names the shared Swing owner frame or a JRootPane; any other source
		// returns false so normal dispatch continues.
		if (!KeyEventManager.hasSource(obj) && sourceString != null &&
				sourceString.indexOf("javax.swing.SwingUtilities") == -1 &&
				sourceString.indexOf("javax.swing.JRootPane") == -1) {
			// not a known source -- do nothing
			return false;
		} else {
			if (currentViewer != null) {
				// Redispatched to the current viewer, which is cast to Component and so must be
				// one, or to the toolbox when no viewer is current; returning true then stops
				// further dispatch.
				kfm.redispatchEvent((Component)currentViewer, ke);
			} else {
				kfm.redispatchEvent(toolBox, ke);
			}
		}
		// event consumed
		return true;
	}
	
	public ToolBox getToolBox() {
		return toolBox;
	}
	public static ImageBrowser getImageBrowser() {
		return imageBrowser;
	}
	
	/**
	 * Clears the busy flag and schedules the next queued item. It must be called once for each
	 * item that finishes or is skipped, otherwise the queue stops.
	 */
	public void loadNextViewer() {
		isLoading = false;
		loadNext();
	}
	/**
	 * The work runs later on the event thread and starts at most one item at a time: the first
	 * item in HeaderComparator order is removed and handled. Items holding DICOM header data, URI
	 * items and file items are handled separately, and an empty queue clears the busy flag.
	 */
	private void loadNext() {
		Runnable runner = new Runnable() {
			public void run() {
				// Another item is still loading, so this call does nothing and waits for
				// loadNextViewer.
				if (isLoading) {
					return;
				}
				if (loadSet.size() > 0) {
					isLoading = true;
					LoadItem loadItem = loadSet.first();
					loadSet.remove(loadItem);
					Header header = loadItem.getHeader();
					// For DICOM data, an overlay goes onto the base image when there is one;
					// otherwise the file opens in a new viewer.
					if (header != null && header.getDCM() != null) {
						File file = loadItem.getFile();
						boolean isOverlay = loadItem.isOverlay();
						if (isOverlay && loadItem.getBaseImage() != null) {
							loadItem.getBaseImage().loadOverlay(file.toURI());
						} else {
							addViewer(file);
						}
					} else if (loadItem.getURI() != null) {
						URI uri = loadItem.getURI();
						boolean isRefresh = loadItem.isRefresh();
						boolean isOverlay = loadItem.isOverlay();
						// A refresh with no open viewer for the URI, or an overlay with no base
						// image or overlay manager, calls loadNextViewer directly so the queue is
						// not left waiting on a load that never starts.
						if (isRefresh) {
							OrthogonalViewer aViewer = findViewerByFile(uri);
							if (aViewer != null) aViewer.reloadImage();
							else Mango.this.loadNextViewer();
						} else if (isOverlay) {
							if (loadItem.getBaseImage() != null && loadItem.getBaseImage().getOverlayManager() != null) {
								loadItem.getBaseImage().loadOverlay(uri, loadItem.getBaseImage().getOverlayManager().getNextLUTType(), false, false);
							} else Mango.this.loadNextViewer();
						} else {
							addViewer(uri, true);
						}
					} else {
						File file = loadItem.getFile();
						boolean isRefresh = loadItem.isRefresh();
						boolean isOverlay = loadItem.isOverlay();
						if (isRefresh) {
							OrthogonalViewer aViewer = findViewerByFile(file.toURI());
							if (aViewer != null) aViewer.reloadImage();
							else Mango.this.loadNextViewer();
						} else if (isOverlay) {
							if (loadItem.getBaseImage() != null && loadItem.getBaseImage().getOverlayManager() != null) {
								loadItem.getBaseImage().loadOverlay(file.toURI(), loadItem.getBaseImage().getOverlayManager().getNextLUTType(), false, false);
							} else Mango.this.loadNextViewer();
						} else {
							// A folder opens the DICOM chooser rather than a viewer; here it is
							// the static Mango field, since no local variable shadows it.
							if(file.isDirectory()) {
								new ViewerMenuAction(it).makeDICOMChooser(file);
							} else {
								addViewer(file);
							}
						}
					}
				} else {
					isLoading = false;
				}
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	
	/*
	 * Adds the given LoadItems to the load queue and starts loading
	 */
	public void addToLoadSet(TreeSet<LoadItem> aLoadSet) {
		// A null or empty set adds nothing, but loadNext still runs, which does nothing if the
		// queue is busy or empty.
		if (aLoadSet != null && aLoadSet.size() > 0) loadSet.addAll(aLoadSet);
		loadNext();
	}
	
	

	public void checkForUpdate() {
		checkForUpdate(true);
	}
	
	/**
	 * Runs on a new thread so network checks do not block the interface, and hands every dialog to
	 * the event thread. confirmIfCurrent is true for a check the user asked for: it reports
	 * "Everything is current!" and connection failures. The automatic check stays silent in those
	 * cases and offers a don't-ask-again choice.
	 */
	public void checkForUpdate(boolean confirmIfCurrent) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					// The time is recorded before any network access, so a check that fails still
					// counts toward the seven-day interval.
					lastCheckForUpdate = new Date().getTime();
					String downloadFile = "http://downloads.example/mango//downloads/currentversion25";
					
					// If the base site cannot be reached, the method returns without any dialog,
					// even for a check the user asked for.
					if (!Utilities.urlExists("http://downloads.example/mango/", TIMEOUT)) return;

					// The program counts as current when the versioned marker address exists.
					final boolean isCurrentMango = Utilities.urlExists(downloadFile, TIMEOUT);
					final boolean isPluginsCurrent = !PluginManager.hasNewVersionsAvailable();
				
					Runnable runner = new Runnable() {
						public void run() {
							if (isCurrentMango && isPluginsCurrent) {
								if (confirmIfCurrent) {
									Frame frame = getInstance().getDialogParentFrame();
									JOptionPaneFocusable jopf =
										new JOptionPaneFocusable(frame, "Everything is current!", "Check for Updates", JOptionPane.DEFAULT_OPTION, null, JOptionPane.CLOSED_OPTION);
									jopf.show(true);

									// return focus to the current viewer and the toolbox
									if (toolBox.currentViewer != null) toolBox.currentViewer.toFront();
									toolBox.toFront();
									toolBox.updateFocusState();
								}
							} else {
								// The panel is told whether this is the automatic check and which
								// parts are out of date.
								CheckUpdatePanel dialog = new CheckUpdatePanel(!confirmIfCurrent, !isCurrentMango, !isPluginsCurrent);
								Frame frame = getInstance().getDialogParentFrame();
								final JOptionPaneFocusable jopf =
									new JOptionPaneFocusable(frame, dialog, "Check for Updates", JOptionPane.DEFAULT_OPTION, null);
								final JOptionPane jop = (JOptionPane)jopf.getJOptionPane();
								// Custom Yes and No buttons set the option pane's value
								// themselves, so show returns YES_OPTION or NO_OPTION.
								JButton buttonYes = new JButton("Yes");
								buttonYes.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										jop.setValue(new Integer(JOptionPane.YES_OPTION));
										jop.setVisible(false);
									}
								});
								JButton buttonNo = new JButton("No");
								buttonNo.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										jop.setValue(new Integer(JOptionPane.NO_OPTION));
										jop.setVisible(false);
									}
								});
								Object[] options = {buttonYes, buttonNo};
								jopf.setOptions(options);
								jopf.setInitialValue(buttonYes);

								int result = jopf.show(true);
								if (result == JOptionPane.YES_OPTION) {
									// Only the automatic check updates autoCheck from the panel's
									// checkbox; in that mode both Yes and No update it, and
									// closing the dialog does not.
									if (!confirmIfCurrent) autoCheck = !dialog.isDontAskAgain();
									// An outdated program opens the download page in a browser; if
									// only plugins are outdated, the plugin manager opens instead.
									if (!isCurrentMango) BrowserLauncher.openURL("http://downloads.example/mango//download.html");
									else new ViewerMenuAction(Mango.getInstance()).openPluginManager();
								} else if (result == JOptionPane.NO_OPTION) {
									if (!confirmIfCurrent) autoCheck = !dialog.isDontAskAgain();
								}
							}
						}
					};
					SwingUtilities.invokeLater(runner);
				} catch (Exception ex) {
					Runnable runner = new Runnable() {
						public void run() {
							// Connection errors are reported only for a check the user asked for.
							if (confirmIfCurrent) {
								showWarningDialog("Could not make connection.  Try again later.", "Check for Updates");
							}
						}
					};
					SwingUtilities.invokeLater(runner);
				}
			}
		});
		workThread.start();
	}


	public static void setToolBoxLocation(Point loc) {
		// A point DisplayInfo rejects, for example one off every screen, becomes the default
		// location.
		if (!DisplayInfo.isValidLocation(loc)) loc = DisplayInfo.getDefaultLocation();
		toolBoxLocation = loc;
	}
	
	public boolean getViewStateAllPlanes() { return viewStateAllPlanes; }
	public boolean getViewStateCutPlanes() { return viewStateCutPlanes; }
	public boolean getViewStateMainPlane() { return viewStateMainPlane; }
	public boolean getViewStateCrosshairs(){ return viewStateCrosshairs; }
	
	/**
	 * The static setters require the instance from main to exist.
	 */
	public static void setViewStateAllPlanesStatic(boolean bool) {
		getInstance().setViewStateAllPlanes(bool);
	}
	public static void setViewStateCutPlanesStatic(boolean bool) {
		getInstance().setViewStateCutPlanes(bool);
	}	
	public static void setViewStateMainPlaneStatic(boolean bool) {
		getInstance().setViewStateMainPlane(bool);
	}	
	public static void setViewStateCrosshairsStatic(boolean bool) {
		getInstance().setViewStateCrosshairs(bool);
	}	
	public void setViewStateAllPlanes(boolean bool) {
		viewStateAllPlanes = bool;
	}
	public void setViewStateCutPlanes(boolean bool) {
		viewStateCutPlanes = bool;
	}
	public void setViewStateMainPlane(boolean bool) {
		viewStateMainPlane = bool;
	}
	public void setViewStateCrosshairs(boolean bool) {
		viewStateCrosshairs = bool;
	}
	
	private static void removeDeprecatedIncludedPlugins() {
		for(int ctr=0; ctr<DEPRECATED_INCLUDED_PLUGINS.length; ctr++) {
			File pluginFile = new File(getPluginDir(), DEPRECATED_INCLUDED_PLUGINS[ctr]);
			if(pluginFile.exists()) {
				// If a deprecated plugin cannot be deleted now, it is scheduled for deletion at
				// JVM exit.
				if(!pluginFile.delete()) pluginFile.deleteOnExit();
			}
		}
	}
	
	/**
	 * Copies each bundled plugin from the application's resources into the user plugin folder in
	 * BUFFER_SIZE chunks. The first failure aborts the rest of the list and is only logged.
	 */
	public static void prepPluginLibraries() {
		try {
			File pluginDir = Mango.getPluginDir();	
			if(!pluginDir.exists()) pluginDir.mkdirs();
			
			for(int ctr=0; ctr<INCLUDED_PLUGINS.length; ctr++) {
				BufferedInputStream fileRead = null;
				BufferedOutputStream fileWrite = null;
				Exception exception = null;
				try {
					File standardFile = new File(getPluginDir(), INCLUDED_PLUGINS[ctr]);
					// The old copy is deleted first, so the bundled version always replaces
					// whatever is installed.
					if(standardFile.exists()) standardFile.delete();
					fileRead = new BufferedInputStream(Mango.class.getResourceAsStream(Mango.PLUGIN_LIBRARY+INCLUDED_PLUGINS[ctr]));
					fileWrite = new BufferedOutputStream(new FileOutputStream(standardFile));
				
					byte[] buffer = new byte[BUFFER_SIZE];
					
					int bytesRead = fileRead.read(buffer);
					while(bytesRead!=-1) {
						fileWrite.write(buffer, 0, bytesRead);
						bytesRead = fileRead.read(buffer);
					}
				} catch(Exception ex) {
					exception = ex;
					ex.printStackTrace();
				} finally {
					try { fileRead.close(); } catch(Exception ex) {}
					try { fileWrite.close(); } catch(Exception ex) {}
				}
				// The streams are closed in the finally block before this rethrow, which ends the
				// loop and reaches the outer catch.
				if(exception!=null) throw new Exception(exception);
			}
		} catch(Exception ex) {
			System.err.println("Problem loading plugins!  " + ex.getMessage());
		}
	}
	
	/**
	 * Like prepPluginLibraries, but for atlas files, which are also read from the PLUGIN_LIBRARY
	 * resource path. Existing files are overwritten by FileOutputStream rather than deleted first.
	 */
	public static void prepIncludedAtlasFiles() {
		try {
			File atlasDir = Mango.getAtlasDir();
			if(!atlasDir.exists()) atlasDir.mkdirs();
			
			for(int ctr=0; ctr<INCLUDED_ATLAS_FILES.length; ctr++) {
				BufferedInputStream fileRead = null;
				BufferedOutputStream fileWrite = null;
				Exception exception = null;
				try {
					File atlasFile = new File(atlasDir, INCLUDED_ATLAS_FILES[ctr]);
					// Creates subfolders for entries with a path, such as the "Talairach" folder.
					if(!atlasFile.getParentFile().exists()) {
						atlasFile.getParentFile().mkdirs();
					}
					fileRead = new BufferedInputStream(Mango.class.getResourceAsStream(Mango.PLUGIN_LIBRARY+INCLUDED_ATLAS_FILES[ctr]));
					fileWrite = new BufferedOutputStream(new FileOutputStream(atlasFile));
				
					byte[] buffer = new byte[BUFFER_SIZE];
					
					int bytesRead = fileRead.read(buffer);
					while(bytesRead!=-1) {
						fileWrite.write(buffer, 0, bytesRead);
						bytesRead = fileRead.read(buffer);
					}
				} catch(Exception ex) {
					exception = ex;
					ex.printStackTrace();
				} finally {
					try { fileRead.close(); } catch(Exception ex) {}
					try { fileWrite.close(); } catch(Exception ex) {}
				}
				if(exception!=null) throw new Exception(exception);
			}
		} catch(Exception ex) {
			System.err.println("Problem storing atlas file!  " + ex.getMessage());
		}
	}
	
	public LookupTableManager createLUTManager(String typeName, boolean isNegative) {
		return createLookupTableManager(typeName, isNegative);
	}
	
	/**
	 * Built-in type names are checked first, so a user table named like a built-in one is never
	 * used here; after that the user list is searched, and null means the name is unknown.
	 */
	public static LookupTableManager createLookupTableManager(String typeName, boolean isNegative) {
		for(int ctr=0; ctr<LookupTableManager.typeNames.length; ctr++) {
			if(typeName.equals(LookupTableManager.typeNames[ctr])) {
				return LookupTableManager.createLookupTableManager(ctr, isNegative);
			}
		}
		
		LookupTableKnot[] someKnots = getLUTKnots(typeName);
		if(someKnots!=null) {
			return new LookupTableManager(typeName, isNegative, someKnots);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the viewer from the toolbox's current state, not from the currentViewer field, and
	 * returns null when either is missing.
	 */
	public JFrame getCurrentViewerFrame() {
		if (it.getToolBox().getCurrentState() == null ||
			it.getToolBox().getCurrentState().viewer == null) {
			return null;
		}
		return it.getToolBox().getCurrentState().viewer.getFrame();
	}
	
	public String getFontType() {
		return FONT_TYPE;
	}
	
	public static Mango getInstance() {
		return it;
	}
		
	public static void main(String[] args) {
		
		try {
			// A failure setting the look and feel is only logged; startup continues with the
			// default look.
			if (PlatformSpecific.isMac) {
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
			} else if (PlatformSpecific.isUnix) {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			} else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Problem setting system LAF!");
		}

	    // Copy of the arguments for use inside the Runnable below.
	    final String[] argsF = args;
	    
	    // for filechooser dialogs only
		UIManager.put( "FileChooser.readOnly", Boolean.TRUE);
		
		
		if (PlatformSpecific.isMac) {
			UIManager.put("OptionPane.border", BorderFactory.createEmptyBorder(8,8,8,8));
		}

		// Enables dynamic layout, so windows re-lay out while they are being resized.
		Toolkit.getDefaultToolkit().setDynamicLayout(true);
		
		// Create a new temporary directory, deleting it first if it exists
		clearTempDir();
		// The temporary folder is emptied, deleted and recreated so nothing from an earlier run
		// remains.
		getTempDir().delete();
		getTempDir().mkdirs();
		
		// Deprecated plugins are removed and bundled ones copied before initialize, so
		// addAllPlugins later finds the current set.
		removeDeprecatedIncludedPlugins();
		prepPluginLibraries();
		
		prepIncludedAtlasFiles();
		
		// Create library folder if it does not exist
		File libDir = Mango.getLibDir();
		// The library folder must exist before it is added to the native library path below.
		if(!libDir.exists()) libDir.mkdirs();

		// The surface-rendering library folder is cleared, extensions loaded and libraries
		// prepared in this order before their folders are added to the library path.
		SurfaceExtensionsLoader.clearJava3dDirectory();
		SurfaceExtensionsLoader.loadExtensions();
		SurfaceExtensionsLoader.prepLibraries();
		
		try {
			// A failure adding either folder is logged; startup continues without it.
			Utilities.addLibraryDir(Mango.getLibDir().toString());
			Utilities.addLibraryDir(SurfaceExtensionsLoader.getJava3dLibDirectory());
		} catch (Exception ex) {
			System.err.println("Error loading library path: " + ex.getMessage());
		}
	
		// Start the GUI on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Set on the event thread before the instance is created.
				Volume.isGUILaunched = true;

				// Assigned before initialize because initialize calls showErrorDialog, which
				// reaches the instance through getInstance.
				it = new Mango();
				try {
					it.initialize();

				} catch (Exception ex) {
					System.err.println("Mango.initialize(): " + ex.getMessage());
					ex.printStackTrace();
					// The dialog shows the exception message and its first stack frame.
					it.showErrorDialog("Problem initializing! \n" +
							"Error: " + ex.getMessage() + "\n" +
							ex.getStackTrace()[0],
							"Startup Error");
				}

				if (!getTempDir().exists()) {
					it.showErrorDialog("A necessary temp directory could not be made!\n" +
							"(" + getTempDir() + ")",
							"Error");
				}
				
				try {
					// Arguments are joined with spaces, e.g. a.nii and b.nii become "a.nii b.nii
					// ", and parsed by MangoServer.makeLoadSet into load items that go through the
					// same queue as other load requests.
					if (argsF.length > 0) {
						String commands = "";
						for (int ctr=0; ctr<argsF.length; ctr++) {
							commands += argsF[ctr] + " ";
						}
						if (commands.length() > 0) {
							TreeSet<LoadItem> treeSet =
									new TreeSet<LoadItem>(new HeaderComparator());
							MangoServer.makeLoadSet(treeSet, commands);
							if (treeSet.size() > 0) {
								it.addToLoadSet(treeSet);
							}
						}
					}
				} catch (Exception ex) {
					System.err.println("Problem with arguments: " + ex.getMessage());
				}
			}
		});
			
	}
	
	public boolean isApplet() {
		return false;
	}
	
	public boolean isMac() {
		return PlatformSpecific.isMac;
	}
	
	public boolean isWindows() {
		return PlatformSpecific.isWindows;
	}
	
	public boolean isUnix() {
		return PlatformSpecific.isUnix;
	}
	
	public static boolean isUsingDirectX() {
		return isUsingDirectX;
	}
	public static void setUsingDirectXStatic(boolean bool) {
		getInstance().setUsingDirectX(bool);
	}
	public void setUsingDirectX(boolean bool) {
		isUsingDirectX = bool;
	}
	
	public ResultsManager getResultsManager() {
		return resultsManager;
	}
	
	public File makeSaveFileChooser(String dir, String filename) {
		return ViewerMenuAction.makeSaveFileChooser(dir, filename);
	}
	
	public File makeOpenFileChooser(String[] extensions, String dir, String description) {
		return ViewerMenuAction.makeOpenFileChooser(extensions, dir, description);
	}
	
	public Rectangle getScreenBounds(Window win) {
		return DisplayInfo.findBoundsOfDisplay(DisplayInfo.findCurrentDisplayIndex(win));
	}
	
	public Color getPanelInsideColor() {
		return Constants.INSIDE_PANEL_COLOR;
	}
	
	public Color getPanelOutsideColor() {
		return Constants.OUTSIDE_PANEL_COLOR;
	}
	
	public boolean isRadiologicalMode() {
		return isRadiologicalMode;
	}
	
	public void setRadiologicalMode(boolean bool) {
		isRadiologicalMode = bool;
	}
	
	/**
	 * Add a given MangoViewer to the list of all viewers.
	 * 
	 * @param mv - the MangoViewer
	 *
	 * @see #removeMangoViewerFromList
	 */
	public boolean addMangoViewerToList(MangoViewer mv) {
		// Vector.add always returns true.
		return allViewers.add(mv);
	}
	
	/**
	 * Remove a given MangoViewer from the list of all viewers.
	 * 
	 * @param mv - the MangoViewer
	 * 
	 * @see #addMangoViewerToList
	 */
	private boolean removeMangoViewerFromList(MangoViewer mv) {
		return allViewers.remove(mv);
	}
	
	/**
	 * Adds an OrthogonalViewer to the end of the linked list of slice viewers,
	 * to the ViewerSyncer and to the list of all viewers.
	 * 
	 * @param tempViewer
	 */
	private void addOrthogonalViewerToList(OrthogonalViewer tempViewer) {
		
		// Walks to the tail so the new viewer comes last in the chain, which matches its position
		// at the end of allViewers.
		if (startSliceViewer == null) {
			startSliceViewer = tempViewer;
		} else {
			OrthogonalViewer current = startSliceViewer;
			while (current.getLinkedViewer() != null) {
				current = current.getLinkedViewer();
			}
			current.setLinkedViewer(tempViewer);
		}
		
		viewerSyncer.addViewer(tempViewer);
		// The new viewer takes the toolbox's current sync setting.
		tempViewer.setSynced(toolBox.isSynced());
		
		addMangoViewerToList(tempViewer);
	}
	
	/**
	 * Get the number of mango viewers
	 * 
	 * @return the number of viewers
	 */
	public static int getNumMangoViewers() {
		// Throws after cleanUp, which sets allViewers to null.
		return allViewers.size();
	}
	public static boolean hasMangoViewer() {
		return allViewers.size() > 0;
	}
	
	
	/**
	 * The capture is saved as PNG either in a folder the user picks or automatically in the
	 * capture location, with a number added to avoid clashes. A cancelled chooser saves nothing,
	 * and write errors are only logged.
	 */
	public void doCapture(boolean doUserSelectedDir, Capturable cap) {
		String name = cap.getCaptureName();
		String captureLoc = getCaptureLocation(cap);
		
		File captureFile = null;
		if (doUserSelectedDir) {
			captureFile = ViewerMenuAction.makeSaveFileChooser(captureLoc, name+".png");
			if (captureFile == null) return;
			captureLoc = captureFile.getParent();
		} else {
			captureFile = new File(captureLoc, name+".png");
			// Automatic names go "name.png", then "name2.png", "name3.png" and so on, with no
			// separator.
			int ctr = 2;
			while(captureFile.exists()) {
				captureFile = new File(captureLoc, name+ctr+".png");
				ctr++;
			}
		}
		
		try {
			ImageIO.write(cap.captureImage(), "png", captureFile); 
		} catch(Exception ex) {
			System.err.println("Mango.doCapture(): " + ex.getMessage());
		}
	}
	
	
	public void doOpenImageDialog(boolean isAltDown, boolean isMetaDown, boolean isControlDown) {
		// && binds tighter than ||, so this reads (Command on a Mac) or (Control on Windows or
		// Unix), which opens the file chooser; otherwise Alt opens the image browser.
		if (isMetaDown && PlatformSpecific.isMac || isControlDown &&
				(PlatformSpecific.isWindows || PlatformSpecific.isUnix) ) {
			new ViewerMenuAction(this).openFile();
		} else if (isAltDown) {
			new ViewerMenuAction(this).openImageBrowser();
		}
	}
	
	/**
	 * Reports the toolbox's position, since this object has no window of its own.
	 */
	public Point getLocationOnScreen() {
		return toolBox.getLocationOnScreen();
	}
	
	
	public String getVersionDescriptor() {
		return "";
	}
	
	
	public void openURL(String url) {
		BrowserLauncher.openURL(url);
	}
	
	public MangoSliceViewer getSliceViewer() {
		return getCurrentSliceViewer();
	}
	
	public boolean surfaceRenderLibrariesLoaded() {
		return SurfaceExtensionsLoader.surfaceRenderLibrariesLoaded();
	}
	
	public void prepLibraries() {
		SurfaceExtensionsLoader.prepLibraries();
	}
	
	/**
	 * Always null, and setCookie stores nothing.
	 */
	public String getCookie(String cname) {
		return null; //this app is not browser based
	}
	
	public void setCookie(String cname, String val, String daysToExpire) {
	}
	
	public File getTemporaryDirectory() {
		return getTempDir();
	}
	
	public static boolean isCustomURL(String url) {
		return url.startsWith(CUSTOM_PROTOCOL + "://");
	}
	/**
	 * Only the scheme word changes: "mango" is replaced by "http", and the "://" and everything
	 * after it are kept; other strings come back unchanged.
	 */
	public static String convertFromCustomURL(String url) {
		if (isCustomURL(url)) {
			return "http" + url.substring(CUSTOM_PROTOCOL.length());
		} else {
			return url;
		}
	}
	
	/**
	 * Custom URLs are rewritten to http and opened in a new viewer and added to recent files; any
	 * failure is logged only.
	 */
	public void openCustomURL(URI uri) {
		String uriStr = null;
		try {
			uriStr = uri.toString();
			if (isCustomURL(uriStr)) {
				uriStr = convertFromCustomURL(uriStr);
			}
			addViewer(new URI(uriStr), true);
		} catch (Exception ex) {
			System.err.println("Problem loading custom URL (" + uri + ")!" +
					ex.getMessage());
		}
	}
	
	/**
	 * Saves obj with Java serialization to a file with the given name in the settings folder,
	 * creating the folder if needed. obj must be Serializable, otherwise the failure is logged. If
	 * the stream never opened, the null close in finally throws and that exception is swallowed.
	 */
	public void storeSetting(String name, Object obj) {
		File settingsDir = getSettingsDir();
		if (!settingsDir.exists()) settingsDir.mkdirs();
		File saveFile = new File(settingsDir, name);
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(saveFile));
			output.writeObject(obj);
		} catch (Exception ex) {
			System.err.println("Mango.storeSetting(): " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			try {
				output.close();
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Returns the deserialized object, or null when the file is missing or cannot be read; the
	 * settings folder is created even when only reading.
	 */
	public Object readSetting(String name) {
		File settingsDir = getSettingsDir();
		if (!settingsDir.exists()) settingsDir.mkdirs();
		File saveFile = new File(settingsDir, name);
		Object obj = null;
		if (saveFile.exists()) {
			ObjectInputStream input = null;
			try {
				input = new ObjectInputStream(new FileInputStream(saveFile));
				obj = input.readObject();
			} catch (Exception ex) {
				System.err.println("Mango.readSetting(): " + ex.getMessage());
			} finally {
				try {
					input.close();
				} catch (Exception ex) {}
			}
		}
		return obj;
	}
	
	
	public void setNewVersion(boolean isNewVersion) {
		this.isNewVersion = isNewVersion;
	}
	
	public boolean isNewVersion() {
		return isNewVersion;
	}
	
	
}
