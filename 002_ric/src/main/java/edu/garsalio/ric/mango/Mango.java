/*
 * Acts as the application's central coordinator. A single instance is created by
 * createMangoInstance and reached through getInstance; it owns the toolbox, console, image
 * browser, results tool, script manager and the two syncers. Static collections hold every open
 * SliceViewer, the registered plugins, the recent files and the queue of pending loads. main
 * prepares the temp, plugin and atlas folders on the calling thread, then on the Swing thread
 * builds the instance, runs initialize and queues any command-line items. Queued items pass
 * through addToLoadSet into loadNext, which opens one LoadItem at a time as a viewer, overlay, ROI
 * or surface, while plugin archives are loaded by reflection and sorted by interface.
 */
package edu.garsalio.ric.mango;

import com.apple.eawt.Application;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.components.MangoColorButton;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.components.focusableoptionpane.MangoFocusableOptionPane;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.core.LaunchListener;
import edu.garsalio.ric.mango.core.LoadItem;
import edu.garsalio.ric.mango.core.StringComparator;
import edu.garsalio.ric.mango.core.Version;
import edu.garsalio.ric.mango.dialogs.console.Console;
import edu.garsalio.ric.mango.dialogs.faq.GettingStarted;
import edu.garsalio.ric.mango.dialogs.imagebrowser.ImageBrowser;
import edu.garsalio.ric.mango.dialogs.modal.AddImageDialog;
import edu.garsalio.ric.mango.dialogs.modal.CheckUpdateDialog;
import edu.garsalio.ric.mango.dialogs.modal.LicenseDialog;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.modal.headereditor.HeaderEditor;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.dialogs.script.ScriptUtils;
import edu.garsalio.ric.mango.dialogs.stats.ResultsTool;
import edu.garsalio.ric.mango.exceptions.WrongVersionException;
import edu.garsalio.ric.mango.menus.AboutDialog;
import edu.garsalio.ric.mango.menus.AppleMenus;
import edu.garsalio.ric.mango.platform.DisplayUtils;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFSL;
import edu.garsalio.ric.mango.plugin.atlases.atlasfsl.AtlasFormatException;
import edu.garsalio.ric.mango.plugin.imageloaders.talairachloader.TalairachLoader;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.SliceViewerSyncer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.core.ViewerAssociated;
import edu.garsalio.ric.mango.viewerslice.core.ViewerListener;
import edu.garsalio.ric.mango.viewerslice.menus.ViewerMenuAction;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewerSyncer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.window.SurfaceFrame;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.lines.clipboard.LOIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.points.clipboard.POIClipboard;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.DesktopUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.visualization.surface.SurfacePlugin;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.AnalysisPoint;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.operations.calculation.CalcSeriesOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterManager;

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
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements KeyEventDispatcher so initialize can register it to see every key event first. It
 * implements MangoContext, whose public methods findRecordableMethod searches and which usePlugin
 * hands to plugins. It also implements Recordable, so its own calls can be recorded through the
 * script manager.
 */
public class Mango implements KeyEventDispatcher, MangoContext, Recordable {
	private Console console;
	private ImageBrowser imageBrowser;
	private KeyboardFocusManager kfm;
	private MangoServer server;
	private Point toolBoxLocation;
	private ScriptManager scriptTool;
	/**
	 * Viewer last passed to setCurrentViewer; null until one is set and again after removeViewer
	 * drops the last viewer. dispatchKeyEvent forwards keystrokes to it, and getNextViewerSize
	 * copies its size.
	 */
	private SliceViewer currentViewer;
	private SliceViewerSyncer viewerSyncer;
	private ResultsTool resultsManager;
	/**
	 * Set by addToRecentFilesList for file URIs and by setLastAccessedDirectory;
	 * getLoadFileDirectory fills it lazily from the platform when still null.
	 */
	private String lastAccessedDirectory;
	private String overlayColorTable1;
	private String overlayColorTable2;
	private String overlayColorTable3;
	private SurfaceViewerSyncer surfaceSyncer;
	/**
	 * Progress bar shown between startIndeterminateProgressBar and endIndeterminateProgressBar;
	 * only touched inside runnables posted to the Swing thread.
	 */
	private ProgressBar pbIndeterminate;

	private boolean applet;
	private boolean autoCheck;
	private boolean captureToDesktop;
	/**
	 * Set by exitProgram and exit, and cleared again by closeNextViewer when a viewer refuses to
	 * close.
	 */
	private boolean isExiting;
	/**
	 * Guards loadNext so that only one queued LoadItem is opened at a time; loadNextViewer clears
	 * it before asking for the next item.
	 */
	private boolean isLoading;
	private boolean isNewVersion;
	private boolean isRadiologicalMode;
	private boolean listenForFiles;
	private boolean rotateCenter;
	private boolean scrollwheelDirectionFlip;
	private boolean scrollwheelSlices;
	private boolean toolboxCoordinateCurrentSlice;
	private boolean useSmartROITools;
	private boolean useSmartToolsToggle;
	private boolean viewLabels;
	private boolean viewDicomOverlay;
	private boolean viewLowerCrosshairs;
	private boolean viewMainCrosshairs;
	private boolean viewOrientation;
	private boolean viewOverlayCurrent;
	private boolean viewROIEdge;
	private boolean viewROIMask;
	private boolean viewROIStats;
	private boolean viewStateAllPlanes;
	private boolean viewStateCrosshairs;
	private boolean viewStateMainPlane;
	private boolean viewStateOrientation;
	private boolean showGettingStarted;
	private double magicWandRange;
	private double roiToolSizeMultiplier;
	private double smartToolsRangeMax;
	private double smartToolsRangeMin;
	private int imageIndexOrigin;
	private int mainSliceDirection;
	/**
	 * Read and write positions in the MOST_RECENT_TOOLS ring, each kept in the range 0 to
	 * NUM_RECENT_TOOLS - 1 by modulo.
	 */
	private int mostRecentToolsGetIndex;
	private int mostRecentToolsSetIndex;
	private int portNumber;
	private int quickKeyFirst;
	private int quickKeySecond;
	private int roiToolSize;
	private int toolSliceAbove;
	private int toolSliceBelow;
	private int viewMode;
	/**
	 * Time in milliseconds of the last accepted modified '=' or '-' key press; dispatchKeyEvent
	 * swallows a second one that arrives within 250 ms.
	 */
	private long equalsBugTimestamp;
	/**
	 * Milliseconds since the epoch of the last update check; at 0, initialize finds more than a
	 * week has passed and checks at once.
	 */
	private long lastCheckForUpdate;

	private FilterManager filterManager = new FilterManager();
	/**
	 * Kept per instance; exit replaces it with an empty map.
	 */
	private Map<String, Boolean> movedMenuMap = new HashMap<>();

	/**
	 * Newest entry first, capped at MAX_RECENT_FILES by addToCalculatorList; static, so it is
	 * shared by every instance until clearInstance replaces it.
	 */
	private static LinkedList<String> calculatorHistory = new LinkedList<String>();
	/**
	 * Newest URI first, capped at MAX_RECENT_FILES by addToRecentFilesList.
	 */
	private static LinkedList<URI> recentFiles = new LinkedList<URI>();
	/**
	 * The single instance returned by getInstance; null before createMangoInstance and after
	 * clearInstance.
	 */
	private static Mango it;
	/**
	 * Pending loads. A TreeSet orders items by its comparator and treats two items that compare
	 * equal as duplicates, so adding an equal item leaves the set unchanged. The set is wrapped so
	 * that separate calls are synchronized.
	 */
	private static SortedSet<LoadItem> loadSet = Collections.synchronizedSortedSet(new TreeSet<LoadItem>(
			new StringComparator()));
	/**
	 * Maps a format name to its extensions, several separated by spaces; rebuilt from scratch by
	 * prepareKnownFileAssociations.
	 */
	private static TreeMap<String, String> fileAssociationsKnown = new TreeMap<String, String>();
	/**
	 * Maps a plugin's display name to its class name; TreeMap keeps the names sorted, which fixes
	 * the order returned by getPluginNames and getPluginClasses.
	 */
	private static TreeMap<String, String> plugins = new TreeMap<String, String>();
	private static TreeMap<String, String> pluginsSurface = new TreeMap<String, String>();
	private static Vector<LaunchListener> launchListeners = new Vector<LaunchListener>();
	/**
	 * Every open slice viewer in the order it was added; most fan-out methods below iterate it,
	 * and getNextViewer and closeNextViewer rely on its order.
	 */
	private static Vector<SliceViewer> allViewers = new Vector<SliceViewer>();
	/**
	 * Held weakly so that this reference alone does not keep the applet reachable; getMangoApplet
	 * returns null once it has been collected.
	 */
	private static WeakReference<JApplet> mangoApplet;

	private static boolean retinaDisplayMode;
	private static boolean voxelDisplayMode;
	private static boolean allowRGBMode;
	private static boolean jre7MacWarning;

	private static final LOIClipboard CLIPBOARD_LOI = new LOIClipboard();
	private static final POIClipboard CLIPBOARD_POI = new POIClipboard();
	private static final ROIClipboard CLIPBOARD = new ROIClipboard();
	/**
	 * Parallel to FILE_ASSOCIATION_NAMES by index. Each entry is a space-separated list of
	 * extensions, and the NIFTI entry differs by platform.
	 */
	private static final String[] FILE_ASSOCIATION_EXT = { "nii " + (Platform.MAC ? "gz" : "nii.gz"), "hdr", "des",
			"dcm img dic" };
	private static final String[] FILE_ASSOCIATION_NAMES = { "NIFTI", "Analyze", "NEMA", "DICOM" };
	/**
	 * One action name per function-key slot, 24 in all; initialize fills every slot with
	 * NOT_ASSIGNED_STRING.
	 */
	private static final String[] F_ACTIONS = new String[24];
	private static final int NUM_RECENT_TOOLS = 4;
	/**
	 * Ring of recently used tool codes, with -1 marking an empty slot. The array is static, while
	 * the indices that walk it are instance fields.
	 */
	private static final int[] MOST_RECENT_TOOLS = new int[NUM_RECENT_TOOLS];

	protected Toolbox toolBox;

	public static final Font FONT_HEADING = new Font(Font.SANS_SERIF, Font.BOLD, 14);
	/**
	 * Archive names that removeDeprecatedIncludedPlugins deletes from the plugin folder at
	 * startup.
	 */
	public static final List<String> DEPRECATED_INCLUDED_PLUGINS = CollectionUtilities.immutable("AtlasTD.jar",
			"TIFF.jar", "AFNI.jar", "MicroPET.jar", "TalairachLoader.jar", "GenerateLayout.jar", "CineTool.jar");
	/**
	 * Resource paths under PLUGIN_LIBRARY that prepIncludedAtlasFiles copies into the atlas
	 * folder, keeping any subfolder such as "Talairach/".
	 */
	public static final List<String> INCLUDED_ATLAS_FILES = CollectionUtilities.immutable("MNI.xml", "Talairach.xml",
			"Talairach-Daemon.xml", "Talairach/Talairach-labels-1mm.nii.gz", "Talairach/Talairach-daemon-1mm.nii.gz");

	public static final String BUILD_DATE_KEY = "mangobuilddate";
	public static final String BUILD_NUMBER_KEY = "mangobuildnumber";
	public static final String BUILD_PROPERTIES_PATH = "build.properties";
	public static final String BUILD_VERSION_KEY = "mangobuildversion";
	public static final String CUSTOM_PROTOCOL = "mango";
	public static final String EXT_JAR = ".jar";
	public static final String EXT_ZIP = ".zip";
	public static final String NOT_ASSIGNED_STRING = "(Not Assigned)";
	/**
	 * Resource prefix; prepIncludedAtlasFiles also reads the bundled atlas files from under it.
	 */
	public static final String PLUGIN_LIBRARY = "lib/plugins/";
	/**
	 * A plugin archive that carries this prefix is swapped in for its unprefixed name at the next
	 * start, by addAllPlugins.
	 */
	public static final String PREFIX_REPLACE = "replace_";
	public static final String SAMPLE_IMAGE_NAME = "sample_image.nii.gz";
	public static final String SAMPLE_IMAGE_PATH = "data";
	public static final String VERSION_ID = "currentversion40";

	public static final String[] INCLUDED_PLUGINS = new String[] {};

	/**
	 * Defaults that initialize applies before preferences are read.
	 */
	public static final boolean AUTO_CHECK = true;
	public static final boolean CAPTURE_TO_DESKTOP = false;
	public static final boolean RGB_MODE = false;
	public static final boolean DISPLAY_RADIOLOGICAL = false;
	public static final boolean LISTEN_FOR_FILES = true;
	public static final boolean SCROLLWHEEL_DIRECTION_FLIP = false;
	public static final boolean SCROLLWHEEL_SLICES = false;
	public static final boolean VIEW_ALL_PLANES = true;
	public static final boolean VIEW_CROSSHAIRS = true;
	public static final boolean VIEW_LABELS = true;
	public static final boolean VIEW_LOWER_CROSSHAIRS = true;
	public static final boolean VIEW_MAIN_CROSSHAIRS = true;
	public static final boolean VIEW_MAIN_PLANE = false;
	public static final boolean VIEW_ORIENTATION = false;
	public static final boolean VIEW_ORIENTATION_SURFACE = false;
	public static final boolean VIEW_OVERLAY_CURRENT_ONLY = false;
	public static final boolean VIEW_ROI_EDGE = true;
	public static final boolean VIEW_ROI_MASK = false;
	public static final boolean VIEW_ROI_STATS = false;
	public static final boolean VOXEL_DISPLAY_MODE = false;
	public static final boolean WARNINGS_DISABLE = false;

	public static final int BUFFER_SIZE = 2048;
	public static final int MAIN_SLICE_DIRECTION = 0;
	public static final int MAX_RECENT_FILES = 10;
	public static final int PORT_DEFAULT = 63086;
	public static final int QUICK_KEY_FIRST = 0;
	public static final int QUICK_KEY_SECOND = 0;
	/**
	 * Passed to every reachability check in checkForUpdate.
	 */
	public static final int TIMEOUT = 8000;
	/**
	 * Values of viewMode; getDefaultViewerSize picks the window shape from them.
	 */
	public static final int VIEW_MODE_ORTHO_TALL = 0;
	public static final int VIEW_MODE_ORTHO_WIDE = 1;
	public static final int VIEW_MODE_SLICE = 2;

	/**
	 * Computed in int arithmetic as 86,400,000, which fits in an int, then widened; ONE_WEEK_MS is
	 * computed in long as 604,800,000.
	 */
	public static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;
	public static final long ONE_WEEK_MS = 7 * ONE_DAY_MS;

	public ImageVolume makeNewVolume() {
		return new Volume();
	}

	/**
	 * Validates the folder by building an AtlasFSL before anything moves, so a folder that fails
	 * to parse stays where it was. A valid folder is moved into the atlas directory and parsed
	 * again from its new location before it reaches the toolbox.
	 */
	public static void addAtlas(File file) {
		if (file.isDirectory() && file.toString().endsWith(".atlas")) {
			try {
				new AtlasFSL(file);
				String name = file.getName();
				File atlasDir = Platform.getAtlasDir();

				if (!atlasDir.exists()) {
					FileUtilities.mkdirs(atlasDir);
				}

				File destinationFile = new File(Platform.getAtlasDir(), name);
				// A move, not a copy: after this the atlas exists only at destinationFile, which
				// is why the atlas is rebuilt from there.
				FileUtilities.renameTo(file, destinationFile);
				Atlas atlas = new AtlasFSL(destinationFile);
				getInstance().toolBox.addAtlas(atlas);
			} catch (AtlasFormatException ex) {
				AppLogger.error(ex);
				showErrorDialogStatic("There was a problem loading this atlas!\n\n" + ex.getMessage(), "Atlas Error");
			}
		} else {
			AppLogger.error("File is not an atlas.");
			showErrorDialogStatic(
					"There was a problem loading this atlas!\nClick the 'Learn more about atlases' link for more information...",
					"Atlas Error");
		}
	}

	/**
	 * Listeners run in notifyLaunchListeners once the load queue is found empty.
	 */
	public static void addLaunchListener(LaunchListener listener) {
		launchListeners.add(listener);
	}

	/**
	 * Loads one plugin archive and reports whether it loaded. With doMoveFile the archive is first
	 * moved into the platform's plugin folder. If a file of that name is already there, the new
	 * one is stored with PREFIX_REPLACE, and the user is told to restart so that addAllPlugins can
	 * swap it in. On any failure a moved archive is moved back and its entry removed from plugins.
	 * An archive loaded in place is instead marked with a ".move" file so that the next start sets
	 * it aside.
	 */
	public static boolean addPlugin(File aFile, boolean doMoveFile) {
		// Captured before any move so the catch blocks can return the archive to where it came
		// from.
		File originalLocation = new File(aFile.getParent(), aFile.getName());
		File movedFile = null;
		File pluginFile = null;

		boolean loadFailed = false;

		try {
			if (!aFile.exists()) {
				throw new FileNotFoundException();
			}

			File pluginDir = Platform.getPluginDir();

			// The three platform branches differ only in the folder path under the home directory.
			if (Platform.MAC) {
				if (doMoveFile) {
					if (!pluginDir.exists()) {
						FileUtilities.mkdirs(pluginDir);
					}

					movedFile = new File(Platform.getHomeDirectory() + "/Library/Application Support/Mango/Plugins",
							aFile.getName());

					// Example: if "Foo.jar" is already installed, the new copy becomes
					// "replace_Foo.jar"; loadPlugin strips the prefix again to find the class.
					if (movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(Platform.getHomeDirectory() + "/Library/Application Support/Mango/Plugins",
								PREFIX_REPLACE + aFile.getName());
					}

					FileUtilities.renameTo(aFile, movedFile);
					pluginFile = movedFile;
				} else {
					pluginFile = aFile;
				}

				loadPlugin(pluginFile);
			} else if (Platform.WINDOWS) {
				if (doMoveFile) {
					if (!pluginDir.exists()) {
						FileUtilities.mkdirs(pluginDir);
					}

					movedFile = new File(Platform.getHomeDirectory() + "\\Application Data\\Mango\\Plugins",
							aFile.getName());

					if (movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(Platform.getHomeDirectory() + "\\Application Data\\Mango\\Plugins",
								PREFIX_REPLACE + aFile.getName());
					}

					FileUtilities.renameTo(aFile, movedFile);
					pluginFile = movedFile;
				} else {
					pluginFile = aFile;
				}
				loadPlugin(pluginFile);
			} else if (Platform.UNIX) {
				if (doMoveFile) {
					if (!pluginDir.exists()) {
						FileUtilities.mkdirs(pluginDir);
					}

					movedFile = new File(Platform.getHomeDirectory() + "/Mango/Plugins", aFile.getName());

					if (movedFile.exists()) {
						it.showWarningDialog("Please restart Mango to use the updated plugin.  ", "Plugin Updated");
						movedFile = new File(Platform.getHomeDirectory() + "/Mango/Plugins",
								PREFIX_REPLACE + aFile.getName());
					}

					FileUtilities.renameTo(aFile, movedFile);
					pluginFile = movedFile;
				} else {
					pluginFile = aFile;
				}
				loadPlugin(pluginFile);
			}
		} catch (FileNotFoundException ex) {
			AppLogger.error(ex);
			loadFailed = true;
		} catch (IllegalAccessException ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		} catch (Error err) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(err);
			loadFailed = true;
		} catch (IOException ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		} catch (ClassNotFoundException ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		} catch (InstantiationException ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		} catch (WrongVersionException ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		} catch (Exception ex) {
			if (doMoveFile) {
				FileUtilities.renameTo(movedFile, originalLocation);
				plugins.remove(movedFile.toString());
			}

			AppLogger.error(ex);
			loadFailed = true;
		}

		// Only for archives loaded in place, which is how addAllPlugins loads the contents of the
		// plugin folder; the marker makes the next addAllPlugins move the archive into the
		// unsupported-plugin folder.
		if (loadFailed && !doMoveFile) {
			File moveFile = new File(pluginFile.getParent(), pluginFile.getName() + ".move");
			FileUtilities.createNewFile(moveFile);
		}

		// Rebuilt even on failure, since registration may have added a header format before the
		// error.
		prepareKnownFileAssociations();
		return !loadFailed;
	}

	public static void calculateScreenSliceTransforms() {
		for (SliceViewer current : allViewers) {
			current.calculateScreenSliceTransforms();
		}
	}

	/**
	 * Must run before initialize, because initialize and the static plugin and atlas helpers it
	 * calls reach the toolbox through getInstance.
	 */
	public static Mango createMangoInstance() {
		it = new Mango();
		return it;
	}

	/**
	 * Looks the display name up first among image plugins and then among surface plugins, and
	 * builds a fresh instance by reflection on every call. Reflection failures are logged and give
	 * null, as does an unknown name.
	 */
	public static Object findPlugin(String pluginName) {
		try {
			Set<String> pluginNames = plugins.keySet();

			for (String aPluginName : pluginNames) {
				if (pluginName.equals(aPluginName)) {
					Class<?> aClass = Class.forName(plugins.get(pluginName));
					return aClass.newInstance();
				}
			}

			pluginNames = pluginsSurface.keySet();

			for (String aPluginName : pluginNames) {
				if (pluginName.equals(aPluginName)) {
					Class<?> aClass = Class.forName(pluginsSurface.get(pluginName));
					return aClass.newInstance();
				}
			}

			return null;
		} catch (ClassNotFoundException ex) {
			AppLogger.warn(ex);
		} catch (InstantiationException ex) {
			AppLogger.warn(ex);
		} catch (IllegalAccessException ex) {
			AppLogger.warn(ex);
		}

		return null;
	}

	/**
	 * Returns the first viewer whose loaded URI equals the argument, or null; refresh items in
	 * loadNext use it to find the viewer to reload.
	 */
	public static SliceViewer findViewerByFile(URI uri) {
		for (SliceViewer current : allViewers) {
			if (current.getLoadedURI().equals(uri)) {
				return current;
			}
		}

		return null;
	}

	/**
	 * Compares only the last path segment of each base volume's URI, so "brain.nii.gz" matches the
	 * file of that name in any folder; the first match wins.
	 */
	public static SliceViewer findViewerByName(String name) {
		for (SliceViewer current : allViewers) {
			if (name.equals(FilenameUtils.getName(current.getBaseScreenVolume().getURI().toString()))) {
				return current;
			}
		}

		return null;
	}

	public static void forceImageUpdate() {
		for (SliceViewer current : allViewers) {
			current.forceImageUpdate();
		}
	}

	public static SliceViewer[] getAllSliceViewers() {
		return allViewers.toArray(new SliceViewer[allViewers.size()]);
	}

	/**
	 * Lists the other viewers in order, with the given one appended last when includeSelf is set.
	 * Example: with viewers A, B, C and viewer B, includeSelf gives A, C, B, and without it A, C.
	 * The result is null when the count is zero.
	 */
	public static SliceViewer[] getAllSliceViewers(SliceViewer viewer, boolean includeSelf) {
		int count = 0;

		for (SliceViewer current : allViewers) {
			if (viewer != current) {
				count++;
			}
		}

		if (includeSelf) {
			count++;
		}

		SliceViewer[] compatible = null;

		if (count > 0) {
			compatible = new SliceViewer[count];
			int ctr = 0;

			for (SliceViewer current : allViewers) {
				if (viewer != current) {
					compatible[ctr] = current;
					ctr++;
				}
			}

			if (includeSelf) {
				compatible[ctr] = viewer;
			}
		}

		return compatible;
	}

	/**
	 * Reads the build number from the build.properties resource beside this class. It returns ""
	 * when the resource cannot be read and null when the key is absent.
	 */
	public static String getBuildNumberString() {
		String buildNum = "";
		Properties props = new Properties();
		InputStream is = null;

		try {
			is = Mango.class.getResourceAsStream(BUILD_PROPERTIES_PATH);
			props.load(is);
			buildNum = (String) props.get(BUILD_NUMBER_KEY);
		} catch (IOException ex) {
			AppLogger.warn(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		return buildNum;
	}

	public static LOIClipboard getClipboardLoi() {
		return CLIPBOARD_LOI;
	}

	public static POIClipboard getClipboardPoi() {
		return CLIPBOARD_POI;
	}

	public static ROIClipboard getClipboardRoi() {
		return CLIPBOARD;
	}

	/**
	 * Returns a copy, so callers cannot change the shared table; getAllFunctionKeyActions returns
	 * the live array instead.
	 */
	public static String[] getFActions() {
		return Arrays.copyOf(F_ACTIONS, F_ACTIONS.length);
	}

	/**
	 * Valid indexes are 0 to 23; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getFunctionKeyAction(int index) {
		return F_ACTIONS[index];
	}

	public static Mango getInstance() {
		return it;
	}

	public static JApplet getMangoApplet() {
		if (mangoApplet != null) {
			return mangoApplet.get();
		}

		return null;
	}

	/**
	 * Class names come out in the sorted order of their display names, matching getPluginNames
	 * index for index; an empty registry gives an empty array.
	 */
	public static String[] getPluginClasses() {
		int numPlugins = plugins.size();

		if (numPlugins > 0) {
			String[] allPlugins = new String[numPlugins];
			Collection<String> pluginClasses = plugins.values();
			Object[] pluginClasseesArray = pluginClasses.toArray();

			for (int ctr = 0; ctr < numPlugins; ctr++) {
				allPlugins[ctr] = (String) pluginClasseesArray[ctr];
			}

			return allPlugins;
		}

		return new String[0];
	}

	/**
	 * Unlike getPluginClasses, an empty registry gives null here.
	 */
	public static String[] getPluginNames() {
		int numPlugins = plugins.size();

		if (numPlugins > 0) {
			String[] allPlugins = new String[numPlugins];
			Set<String> pluginNames = plugins.keySet();
			Object[] pluginNamesArray = pluginNames.toArray();

			for (int ctr = 0; ctr < numPlugins; ctr++) {
				allPlugins[ctr] = (String) pluginNamesArray[ctr];
			}

			return allPlugins;
		}

		return null;
	}

	/**
	 * Strips each extension, so "align.txt" becomes "align"; null when no script files are found.
	 */
	public static String[] getScriptNames() {
		File[] files = ScriptManager.findScriptFiles();
		String[] names = null;

		if (CollectionUtilities.isNotEmpty(files)) {
			names = new String[files.length];

			for (int ctr = 0; ctr < files.length; ctr++) {
				names[ctr] = FileUtilities.removeExtension(files[ctr].getName());
			}
		}

		return names;
	}

	/**
	 * Returns the live map, so callers see and can alter later registrations.
	 */
	public static TreeMap<String, String> getSurfacePluginMap() {
		return pluginsSurface;
	}

	public static String[] getSurfacePluginNames() {
		int numPlugins = pluginsSurface.size();

		if (numPlugins > 0) {
			String[] allPlugins = new String[numPlugins];
			Set<String> pluginNames = pluginsSurface.keySet();
			Object[] pluginNamesArray = pluginNames.toArray();

			for (int ctr = 0; ctr < numPlugins; ctr++) {
				allPlugins[ctr] = (String) pluginNamesArray[ctr];
			}

			return allPlugins;
		}

		return null;
	}

	/**
	 * Reads the version from build.properties and removes single quotes, so "'abc'" becomes "abc";
	 * returns "" when the resource cannot be read.
	 */
	public static String getVersionString() {
		String buildNum = "";
		Properties props = new Properties();
		InputStream is = null;

		try {
			is = Mango.class.getResourceAsStream(BUILD_PROPERTIES_PATH);
			props.load(is);
			buildNum = ((String) props.get(BUILD_VERSION_KEY)).replaceAll("'", "");
		} catch (IOException ex) {
			AppLogger.warn(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		return buildNum;
	}

	public static boolean hasOrthogonalViewer() {
		return allViewers.size() > 0;
	}

	/**
	 * Starts with the given viewer and, if it finds no group overlay, tries each open viewer until
	 * one does. The screen range and lookup-table bounds of the last non-null overlay in that
	 * viewer are then pushed to every viewer, which drops its overlay data and redraws.
	 */
	public static void initializeGroupOverlay(SliceViewer aViewerVal) {
		SliceViewer aViewer = aViewerVal;
		boolean found = aViewer.initializeGroupOverlay();

		if (!found) {
			for (SliceViewer current : allViewers) {
				aViewer = current;
				found = aViewer.initializeGroupOverlay();

				if (found) {
					break;
				}
			}
		}

		if (found) {
			ScreenVolume[] overlays = aViewer.getOverlayManager().getAllOverlays();
			double min = 0;
			double max = 0;
			int minLUT = 0;
			int maxLUT = 0;

			// Each non-null overlay overwrites the previous values, so the last one wins; with no
			// non-null overlay all four stay 0.
			for (ScreenVolume overlay : overlays) {
				if (overlay != null) {
					min = overlay.getScreenMin();
					max = overlay.getScreenMax();
					minLUT = overlay.getMinLUT();
					maxLUT = overlay.getMaxLUT();
				}
			}

			for (SliceViewer current : allViewers) {
				current.setOverlayGroupScreenMin(min);
				current.setOverlayGroupScreenMax(max);
				current.updateOverlayGroupLUT(maxLUT, minLUT);
				current.clearOverlayData();
				current.updateScreenSlices();
				current.repaint();
			}
		}
	}

	public static boolean isRetinaDisplayMode() {
		return retinaDisplayMode;
	}

	/**
	 * Builds a throwaway instance through findPlugin just to test its interfaces.
	 */
	public static boolean isScriptablePlugin(String className) {
		Object obj = findPlugin(className);

		if (obj instanceof MangoPlugin && obj instanceof ScriptablePlugin) {
			return true;
		} else if (obj instanceof SurfacePlugin && obj instanceof ScriptablePlugin) {
			return true;
		}

		return false;
	}

	public static boolean isVoxelDisplay() {
		return voxelDisplayMode;
	}

	/**
	 * Opens a jar or zip archive, finds the plugin class, adds the archive to the class path and
	 * instantiates the class. With isAdding it also checks the minimum version and registers the
	 * plugin through loadPluginClass; without it, nothing is registered. The archive is closed in
	 * every case.
	 */
	public static Object loadPlugin(File aFile, boolean isAdding) throws IOException, ClassNotFoundException,
			InstantiationException, IllegalAccessException, WrongVersionException {
		String fileName = aFile.getName();
		String className = null;
		MangoPluginType plugin = null;
		JarFile jFile = null;

		try {
			if (fileName.endsWith(EXT_JAR) || fileName.endsWith(EXT_ZIP)) {
				String pluginName;
				String baseName = null;

				if (fileName.endsWith(EXT_JAR)) {
					baseName = fileName.substring(0, fileName.indexOf(EXT_JAR));
				} else {
					baseName = fileName.substring(0, fileName.indexOf(EXT_ZIP));
				}

				// Example: "replace_Foo.jar" gives baseName "Foo", so the class looked for is
				// "Foo.class".
				if (baseName.startsWith(PREFIX_REPLACE)) {
					baseName = baseName.substring(PREFIX_REPLACE.length());
				}

				pluginName = baseName + ".class";
				jFile = new JarFile(aFile);

				Manifest manifest = jFile.getManifest();
				// A MangoPlugin-Class entry in the manifest takes priority; only when it is
				// missing are the entries searched for a file named after the archive.
				className = (manifest != null) ? manifest.getMainAttributes().getValue("MangoPlugin-Class") : null;

				if (className == null) {
					for (Enumeration<?> jarEntries = jFile.entries(); jarEntries.hasMoreElements();) {
						ZipEntry entry = (ZipEntry) jarEntries.nextElement();

						if (!entry.isDirectory()) {
							String originalName = entry.getName();
							// Turns the entry's folder into a package prefix: "org/x/Foo.class"
							// gives "org.x.", and joined with the base name "org.x.Foo". An entry
							// at the archive root gives an empty prefix. If several entries match,
							// the first one listed is used.
							String pathName = originalName.substring(0, originalName.lastIndexOf('/') + 1);
							pathName = pathName.replace('/', '.');
							pathName = pathName.trim();

							String name = originalName.substring(originalName.lastIndexOf('/') + 1);
							name = name.replace('/', '.');

							if (name.equals(pluginName)) {
								className = pathName + baseName;
								break;
							}
						}
					}
				}

				// Must come before Class.forName, or the class inside the archive could not be
				// resolved.
				JVMUtilities.addFileToClassPath(aFile);

				Class<?> aClass = Class.forName(className);
				plugin = (MangoPluginType) aClass.newInstance();

				if (isAdding) {
					try {
						String minVersionSupported = plugin.getMinimumVersionSupported();

						// A blank minimum version skips the check. When the running version is
						// lower than the minimum, the load fails with WrongVersionException, which
						// addPlugin treats as a failure and rolls back.
						if (StringUtils.isNotBlank(minVersionSupported)) {
							Version minVersion = new Version(minVersionSupported);
							Version currentVersion = new Version(getVersionString());

							if (currentVersion.isLessThan(minVersion)) {
								throw new WrongVersionException("This plugin requires Mango version " + minVersion + "!");
							}
						}
					} catch (AbstractMethodError err) {
						AppLogger.info("This plugin is missing required methods and should be updated. ("
								+ err.getMessage() + ")");
					} catch (NoSuchMethodError err) {
						AppLogger.info("This plugin is missing required methods and should be updated. ("
								+ err.getMessage() + ")");
					}

					// A plugin that matches none of the known interfaces, or that loadPluginClass
					// rejects, ends in IllegalArgumentException.
					boolean success = loadPluginClass(className, plugin);

					if (!success) {
						throw new IllegalArgumentException("Class file not found! " + className);
					}
				}
			} else {
				throw new IllegalArgumentException("File type is not recognized!");
			}
		} finally {
			try {
				if (jFile != null) {
					jFile.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}

		return plugin;
	}

	/**
	 * Startup entry point. It sets up logging and the look and feel, rebuilds the temp folder, and
	 * prepares plugin and atlas files before any instance exists; the instance itself is built on
	 * the Swing thread.
	 */
	public static void main(String[] args) {
		AppLogger.createFileLogger(Platform.getLogDir());

		if (Platform.MAC) {
			Application application = Application.getApplication();

			if (application != null) {
				application.setDockIconImage(application.getDockIconImage());
			}
		}

		// Uncaught exceptions on any thread are logged instead of reaching the default handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				AppLogger.error(e);
			}
		});

		try {
			// Unix uses the cross-platform Metal look and feel; other platforms use the system
			// one. A failure is only logged and the default stays.
			if (Platform.UNIX) {
				UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
			} else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		} catch (ClassNotFoundException ex) {
			AppLogger.error(ex);
		} catch (InstantiationException ex) {
			AppLogger.error(ex);
		} catch (IllegalAccessException ex) {
			AppLogger.error(ex);
		} catch (UnsupportedLookAndFeelException ex) {
			AppLogger.error(ex);
		}

		final String[] argsCopy = args;
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		Toolkit.getDefaultToolkit().setDynamicLayout(true);

		// The temp folder is emptied, removed and created anew, so each run starts with no
		// leftover files; unpackStandardImage relies on this to copy the sample image once per
		// run.
		clearTempDir();

		if (Platform.getTempDir().exists()) {
			FileUtilities.delete(Platform.getTempDir());
		}

		FileUtilities.mkdirs(Platform.getTempDir());

		// Deprecated archives go first so they are gone before anything is loaded, and the atlas
		// files are copied before initialize loads atlases from that folder.
		removeDeprecatedIncludedPlugins();
		prepPlugins();
		loadIncludedPlugins();
		prepIncludedAtlasFiles();

		File libDir = Platform.getLibDir();

		if (!libDir.exists()) {
			FileUtilities.mkdirs(libDir);
		}

		try {
			JVMUtilities.addLibraryDir(Platform.getLibDir().toString());
		} catch (IOException ex) {
			AppLogger.error(ex);
		}

		// Everything that touches Swing, from building the instance onwards, is posted to the
		// event thread.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			@Override
			public void run() {
				createMangoInstance();
				it.initialize(false);

				if (!Platform.getTempDir().exists()) {
					it.showErrorDialog("A necessary temp directory could not be made!\n(" + Platform.getTempDir()
							+ ")", "Error");
				}

				// Arguments are joined with a trailing space each, so {"x", "y"} becomes "x y ",
				// and parsed by MangoServer.makeLoadSet into load items.
				if (argsCopy.length > 0) {
					StringBuffer sb = new StringBuffer();

					for (String element : argsCopy) {
						sb.append(element);
						sb.append(' ');
					}

					String commands = sb.toString();

					if (commands.length() > 0) {
						TreeSet<LoadItem> treeSet = new TreeSet<LoadItem>(new StringComparator());
						MangoServer.makeLoadSet(treeSet, commands);

						if (treeSet.size() > 0) {
							it.addToLoadSet(treeSet);
						}
					}
				}
			}
		});
	}

	/**
	 * Called by loadNext when the load queue is empty.
	 */
	public static void notifyLaunchListeners() {
		for (Iterator<LaunchListener> it = launchListeners.iterator(); it.hasNext();) {
			LaunchListener listener = it.next();
			listener.finishedLaunching();
		}
	}

	public static void setMangoApplet(JApplet applet) {
		mangoApplet = new WeakReference<JApplet>(applet);
	}

	public static void setOverlayGroupScreenMax(double max) {
		for (SliceViewer current : allViewers) {
			current.setOverlayGroupScreenMax(max);
		}
	}

	public static void setOverlayGroupScreenMin(double min) {
		for (SliceViewer current : allViewers) {
			current.setOverlayGroupScreenMin(min);
		}
	}

	public static void setRetinaDisplayMode(boolean retinaDisplayMode) {
		Mango.retinaDisplayMode = retinaDisplayMode;
	}

	/**
	 * Switching voxel display also switches the global nearest-neighbour setting of Transform to
	 * the same value.
	 */
	public static void setVoxelDisplayMode(boolean voxelDisplayMode) {
		Mango.voxelDisplayMode = voxelDisplayMode;
		setNearestNeighborState();
	}

	/**
	 * Posts the dialog to the Swing thread, so it may be called from any thread. The parent is the
	 * active viewer window or the toolbox, which requires an instance to exist.
	 */
	public static void showErrorDialogStatic(final String message, final String title) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Frame frame = Mango.getInstance().getDialogParentFrame();

				if (frame == null) {
					frame = Mango.getInstance().getToolBox();
				}

				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, message + " ", title,
						JOptionPane.ERROR_MESSAGE, null, JOptionPane.DEFAULT_OPTION);

				jopf.show(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	/**
	 * Copies the bundled sample image into the temp folder in BUFFER_SIZE chunks, only if it is
	 * not already there, and returns its path. On a read or write error the error is logged and
	 * the path is still returned.
	 */
	public static File unpackStandardImage() {
		File tempDir = Platform.getTempDir();
		File standardFile = new File(tempDir, SAMPLE_IMAGE_NAME);

		if (!standardFile.exists()) {
			BufferedInputStream fileRead = null;
			BufferedOutputStream fileWrite = null;

			try {
				fileRead = new BufferedInputStream(Mango.class.getResourceAsStream(SAMPLE_IMAGE_PATH + '/'
						+ SAMPLE_IMAGE_NAME));
				fileWrite = new BufferedOutputStream(new FileOutputStream(standardFile));

				byte[] buffer = new byte[BUFFER_SIZE];

				for (int bytesRead = fileRead.read(buffer); bytesRead != -1; bytesRead = fileRead.read(buffer)) {
					fileWrite.write(buffer, 0, bytesRead);
				}
			} catch (IOException ex) {
				AppLogger.error(ex);
			} finally {
				try {
					if (fileRead != null) {
						fileRead.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}

				try {
					if (fileWrite != null) {
						fileWrite.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}

		return standardFile;
	}

	public static void updateAllSurfaces() {
		for (SliceViewer current : allViewers) {
			current.updateSurface();
		}
	}

	public static void updateAllViewerFrames() {
		for (SliceViewer current : allViewers) {
			current.updateWindowTitle();
		}
	}

	public static void updateAllViewers() {
		for (SliceViewer current : allViewers) {
			current.updateViewer();
		}
	}

	/**
	 * Sets every viewer back to zoom factor 1.0.
	 */
	public static void resetZoom() {
		for (SliceViewer current : allViewers) {
			current.setZoomFactor(1.0, true);
		}
	}

	/**
	 * Arguments are in max, min order, as each viewer expects.
	 */
	public static void updateOverlayGroupLUT(int max, int min) {
		for (SliceViewer current : allViewers) {
			current.updateOverlayGroupLUT(max, min);
		}
	}

	public static void updateScreenTransforms() {
		for (SliceViewer current : allViewers) {
			current.updateScreenSliceTransforms();
		}
	}

	/**
	 * With updateScreenSlices each viewer's surface textures are refreshed before its surface is
	 * updated.
	 */
	public static void updateSurfaces(boolean updateScreenSlices) {
		for (SliceViewer current : allViewers) {
			if (updateScreenSlices) {
				current.updateSurfaceTextures(true);
			}

			current.updateSurface();
		}
	}

	/**
	 * Runs a plugin by display name on the given viewer and returns the instance, or null if the
	 * name is unknown. A plugin that is not scriptable is recorded as a bare "runPlugin" followed
	 * by a pause, so a replayed script waits for the user at that step.
	 */
	public static Object usePlugin(SliceViewer viewer, String className) {
		Object obj = findPlugin(className);
		
		if (!(obj instanceof ScriptablePlugin)) {
			viewer.recordAction(
					"runPlugin",
					new String[] { ScriptUtils.convertString(className),
							ScriptUtils.convertArray(new String[] {}) });
			viewer.recordAction("pauseScriptForUserInput");
		}

		if (obj instanceof MangoPlugin) {
			MangoPlugin mp = (MangoPlugin) obj;

			// Plugins lacking the newer doOperation overload fail with a linkage error, and are
			// then called again with the viewer's own data object.
			try {
				mp.doOperation(getInstance(), viewer);
			} catch (AbstractMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage()
						+ ")");
				mp.doOperation(viewer.getMangoData(), viewer);
			} catch (NoSuchMethodError err) {
				AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage()
						+ ")");
				mp.doOperation(viewer.getMangoData(), viewer);
			}
		} else if (obj instanceof SurfacePlugin) {
			SurfacePlugin sp = (SurfacePlugin) obj;
			sp.doOperation(viewer.getSurfaceRender());
		} else if (obj instanceof Atlas) {
			Atlas atlas = (Atlas) obj;
			getInstance().toolBox.setAtlas(atlas);
		}

		return obj;
	}

	/**
	 * Swaps the custom scheme name for "http" and keeps the rest from "://" onwards; any other
	 * string is returned unchanged.
	 */
	protected static String convertFromCustomURL(String url) {
		if (isCustomURL(url)) {
			return "http" + url.substring(CUSTOM_PROTOCOL.length());
		}

		return url;
	}

	protected static boolean isCustomURL(String url) {
		return url.startsWith(CUSTOM_PROTOCOL + "://");
	}

	protected static void setViewStateAllPlanesStatic(boolean bool) {
		getInstance().setViewStateAllPlanes(bool);
	}

	protected static void setViewStateCrosshairsStatic(boolean bool) {
		getInstance().setViewStateCrosshairs(bool);
	}

	protected static void setViewStateMainPlaneStatic(boolean bool) {
		getInstance().setViewStateMainPlane(bool);
	}

	protected static void setViewStateOrientationSurfaceStatic(boolean bool) {
		getInstance().setViewStateOrientationSurface(bool);
	}

	/**
	 * Runs in two passes over the plugin folder. The first pass applies pending changes: a
	 * PREFIX_REPLACE archive replaces its unprefixed namesake, a ".delete" marker removes both
	 * itself and its archive, and a ".move" marker moves the archive into the unsupported-plugin
	 * folder. The second pass lists the folder again and loads each remaining jar or zip in place.
	 */
	private static void addAllPlugins() {
		File pluginDir = Platform.getPluginDir();

		File[] pluginFiles = pluginDir.listFiles();

		if (pluginFiles != null) {
			for (File file : pluginFiles) {
				if (file.getName().toString().startsWith(PREFIX_REPLACE)) {
					String filename = file.getName().toString();
					File fileToReplace = new File(file.getParent(), filename.substring(PREFIX_REPLACE.length()));

					FileUtilities.delete(fileToReplace);
					FileUtilities.renameTo(file, fileToReplace);
				} else {
					File deleteFile = new File(file.getParent(), file.getName() + ".delete");
					File moveFile = new File(file.getParent(), file.getName() + ".move");

					if (deleteFile.exists()) {
						FileUtilities.delete(deleteFile);
						FileUtilities.delete(file);
					} else if (moveFile.exists()) {
						FileUtilities.delete(moveFile);

						File unsupportedPluginDir = Platform.getUnsupportedPluginDir();

						if (!unsupportedPluginDir.exists()) {
							FileUtilities.mkdirs(unsupportedPluginDir);
						}

						FileUtilities.renameTo(file, new File(unsupportedPluginDir, file.getName()));
					}
				}
			}
		}

		// Listed again so the second pass sees the renames and deletions made by the first; marker
		// files end in neither extension, so they are skipped.
		pluginFiles = pluginDir.listFiles();

		if (pluginFiles != null) {
			for (File file : pluginFiles) {
				if (file.toString().endsWith(EXT_JAR) || file.toString().endsWith(EXT_ZIP)) {
					addPlugin(file, false);
				}
			}
		}
	}

	/**
	 * Empties the temp folder through FileUtilities.deleteFolder; callers then remove or recreate
	 * the folder itself.
	 */
	private static void clearTempDir() {
		FileUtilities.deleteFolder(Platform.getTempDir().toString());
	}

	private static int getNumOrthogonalViewers() {
		return allViewers.size();
	}

	/**
	 * Loads each ".atlas" folder found in the user's atlas directory; a folder that fails to parse
	 * is logged and skipped.
	 */
	private static void loadAtlases() {
		File atlasDir = Platform.getAtlasDir();
		File[] atlasFiles = atlasDir.listFiles();

		if (atlasFiles != null) {
			for (File file : atlasFiles) {
				if (file.isDirectory() && file.toString().endsWith(".atlas")) {
					try {
						AtlasFSL atlas = new AtlasFSL(file);
						getInstance().toolBox.addAtlas(atlas);
					} catch (AtlasFormatException ex) {
						AppLogger.error(ex);
					}
				}
			}
		}
	}

	/**
	 * Loads atlases from the folder named by Platform.getFslPath; a format error stops this source
	 * and is logged.
	 */
	private static void loadAtlasesFromFSLFolder() {
		try {
			File atlasDir = new File(Platform.getFslPath());
			Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(atlasDir);

			for (int ctr = 0; ctr < atlases.size(); ctr++) {
				getInstance().toolBox.addAtlas(atlases.get(ctr));
			}
		} catch (AtlasFormatException ex) {
			AppLogger.error(ex);
		}
	}

	private static void loadIncludedAtlases() {
		try {
			Vector<Atlas> atlases = AtlasFSL.loadAtlasDirectory(Platform.getAtlasDir());

			for (int ctr = 0; ctr < atlases.size(); ctr++) {
				getInstance().toolBox.addAtlas(atlases.get(ctr));
			}
		} catch (AtlasFormatException ex) {
			AppLogger.error(ex);
		}
	}

	private static void loadIncludedPlugins() {
		for (String pluginClass : INCLUDED_PLUGINS) {
			try {
				Class<?> aClass = Class.forName(pluginClass);

				Object plugin = aClass.newInstance();
				loadPluginClass(pluginClass, plugin);
			} catch (ClassNotFoundException ex) {
				AppLogger.error(ex);
			} catch (InstantiationException ex) {
				AppLogger.error(ex);
			} catch (IllegalAccessException ex) {
				AppLogger.error(ex);
			}
		}
	}

	private static Object loadPlugin(File aFile) throws IOException, ClassNotFoundException, InstantiationException,
			IllegalAccessException, WrongVersionException {
		return loadPlugin(aFile, true);
	}

	/**
	 * Registers a plugin under the first interface it matches, in the order written, so an object
	 * that is both a header format and an atlas is registered only as a header format. Returns
	 * false for an unsupported version, for an Error during registration, or when no interface
	 * matches.
	 */
	private static boolean loadPluginClass(String className, Object plugin) {
		boolean success = false;

		try {
			if (plugin instanceof MangoPluginType) {
				// SurfaceFormatException is used here only to jump to the handler below, which
				// logs it and returns false.
				if (!PluginManagerDialog.supportsCurrentMangoVersion(plugin)) {
					throw new SurfaceFormatException("Plugin not supported by this version of Mango!");
				}
			}

			// Assumes every WritableHeader plugin also implements ReadableHeader, since the cast
			// below requires it; such a plugin is added to both lists.
			if (plugin instanceof WritableHeader) {
				WritableHeader wh = (WritableHeader) plugin;
				Volume.addWritableHeader(wh);

				ReadableHeader rh = (ReadableHeader) plugin;
				Volume.addReadableHeader(rh);

				success = true;
			} else if (plugin instanceof ReadableHeader) {
				ReadableHeader rf = (ReadableHeader) plugin;
				Volume.addReadableHeader(rf);
				success = true;
			} else if (plugin instanceof Atlas) {
				Atlas at = (Atlas) plugin;
				getInstance().toolBox.addAtlas(at);
				success = true;
			} else if (plugin instanceof ImageLoader) {
				ImageLoader il = (ImageLoader) plugin;
				getInstance().toolBox.addLoader(il);
				success = true;
			} else if (plugin instanceof SurfaceFormat) {
				SurfaceFormat il = (SurfaceFormat) plugin;
				SurfaceReader.addFormat(il);
				success = true;
			} else if (plugin instanceof SurfacePlugin) {
				SurfacePlugin sp = (SurfacePlugin) plugin;
				String userName = sp.getPluginName();
				// Checks class names, not display names. A class already registered is not added
				// again and gets no second menu item, yet still counts as success.
				boolean sameName = pluginsSurface.containsValue(className);

				if (!sameName) {
					pluginsSurface.put(userName, className);

					for (SliceViewer current : allViewers) {
						current.getSurfaceRender().getFrame().addPluginMenuItem(userName);
					}
				}

				success = true;
			} else if (plugin instanceof MangoPlugin) {
				MangoPlugin mp = (MangoPlugin) plugin;
				String userName = mp.getPluginName();
				boolean sameName = plugins.containsValue(className);

				if (!sameName) {
					plugins.put(userName, className);

					// Viewers that are already open get the new menu item at once; viewers opened
					// later are outside this loop.
					for (SliceViewer current : allViewers) {
						current.getViewerFrame().getViewerMenu().addPluginMenuItem(userName);
					}
				}

				success = true;
			}
		} catch (SurfaceFormatException ex) {
			AppLogger.warn(ex);
		} catch (Error err) {
			AppLogger.warn(err);
		}

		return success;
	}

	public static TreeMap<String, String> getKnownFileAssociations() {
		return fileAssociationsKnown;
	}

	/**
	 * Rebuilds the format-to-extension map: first the built-in pairs, then each readable format,
	 * then each writable format that has a name. A writable format with the same name as a
	 * readable one overwrites its extension.
	 */
	private static void prepareKnownFileAssociations() {
		fileAssociationsKnown.clear();

		for (int ctr = 0; ctr < FILE_ASSOCIATION_EXT.length; ctr++) {
			fileAssociationsKnown.put(FILE_ASSOCIATION_NAMES[ctr], FILE_ASSOCIATION_EXT[ctr]);
		}

		Vector<ReadableHeader> loadedReadableFormats = Header.LOADED_READABLE_FORMATS;
		Enumeration<?> en = loadedReadableFormats.elements();

		while (en.hasMoreElements()) {
			ReadableHeader rh = (ReadableHeader) en.nextElement();
			String name = PluginManagerDialog.getPluginName(rh);

			if (name != null) {
				String ext = rh.getPreferredFileExtension();

				// Expects a non-empty extension from every readable format; a leading dot is
				// dropped, so ".abc" is stored as "abc".
				if (ext.charAt(0) == '.') {
					ext = ext.substring(1);
				}

				fileAssociationsKnown.put(name, ext);
			}
		}

		Vector<WritableHeader> loadedWritableFormats = Header.LOADED_WRITABLE_FORMATS;
		en = loadedWritableFormats.elements();

		while (en.hasMoreElements()) {
			WritableHeader wh = (WritableHeader) en.nextElement();
			String name = PluginManagerDialog.getPluginName(wh);

			if (name != null) {
				String ext = wh.getPreferredFileExtension();

				// Writable formats may return null for the extension; those are skipped.
				if (ext != null) {
					if (ext.charAt(0) == '.') {
						ext = ext.substring(1);
					}

					fileAssociationsKnown.put(name, ext);
				}
			}
		}
	}

	/**
	 * Copies every bundled atlas file into the atlas folder on each start, overwriting the copies
	 * already there. An I/O error on one file is logged and the loop moves on to the next.
	 */
	private static void prepIncludedAtlasFiles() {
		File atlasDir = Platform.getAtlasDir();

		if (!atlasDir.exists()) {
			FileUtilities.mkdirs(atlasDir);
		}

		for (String element : INCLUDED_ATLAS_FILES) {
			BufferedInputStream fileRead = null;
			BufferedOutputStream fileWrite = null;

			try {
				File atlasFile = new File(atlasDir, element);

				// Needed for entries with a subfolder, such as those under "Talairach/".
				if (!atlasFile.getParentFile().exists()) {
					FileUtilities.mkdirs(atlasFile.getParentFile());
				}

				fileRead = new BufferedInputStream(Mango.class.getResourceAsStream(PLUGIN_LIBRARY + element));
				fileWrite = new BufferedOutputStream(new FileOutputStream(atlasFile));

				byte[] buffer = new byte[BUFFER_SIZE];

				for (int bytesRead = fileRead.read(buffer); bytesRead != -1; bytesRead = fileRead.read(buffer)) {
					fileWrite.write(buffer, 0, bytesRead);
				}
			} catch (IOException ex) {
				AppLogger.error(ex);
			} finally {
				try {
					if (fileRead != null) {
						fileRead.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}

				try {
					if (fileWrite != null) {
						fileWrite.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}

	private static void prepPlugins() {
		File pluginDir = Platform.getPluginDir();

		if (!pluginDir.exists()) {
			FileUtilities.mkdirs(pluginDir);
		}
	}

	/**
	 * Removes archives now built into the application; for the one whose feature moved into a
	 * menu, the user is told where to find it.
	 */
	private static void removeDeprecatedIncludedPlugins() {
		for (String element : DEPRECATED_INCLUDED_PLUGINS) {
			File pluginFile = new File(Platform.getPluginDir(), element);

			if (pluginFile.exists()) {
				if (element.equals("CineTool.jar")) {
					showWarningDialogStatic("This plugin (" + element
							+ ") has been merged with the application.\nSee \"Create Video\" in the Image menu.",
							"Moved Menu Item");
				}

				// When the file cannot be deleted now, for example because it is in use, it is
				// scheduled for deletion at JVM exit instead.
				if (!pluginFile.delete()) {
					pluginFile.deleteOnExit();
				}
			}
		}
	}

	private static void setNearestNeighborState() {
		Transform.setGlobalNearestNeighborState(voxelDisplayMode);
	}

	/**
	 * Unlike showErrorDialogStatic, this works before an instance exists, with a null parent
	 * frame.
	 */
	private static void showInfoDialogStatic(final String message, final String title) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Frame frame = null;

				if (Mango.getInstance() != null) {
					frame = Mango.getInstance().getDialogParentFrame();
				}

				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, message + " ", title,
						JOptionPane.INFORMATION_MESSAGE, null, JOptionPane.DEFAULT_OPTION);

				jopf.show(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	private static void showWarningDialogStatic(final String message, final String title) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				Frame frame = null;

				if (Mango.getInstance() != null) {
					frame = Mango.getInstance().getDialogParentFrame();
				}

				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, message + " ", title,
						JOptionPane.WARNING_MESSAGE, null, JOptionPane.DEFAULT_OPTION);

				jopf.show(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	/**
	 * A filter the manager already had adds no menu items; otherwise each open viewer gains one.
	 */
	public void addFilter(AbstractFilter filter) {
		boolean addedNew = filterManager.addFilter(filter);

		if (addedNew) {
			for (SliceViewer current : allViewers) {
				current.getViewerFrame().getViewerMenu().addFilterMenuItem(filter.getName());
			}
		}
	}

	/**
	 * Moves an existing entry to the front instead of duplicating it. Since one entry is added per
	 * call, the list is at most one over the cap; with 11 entries the loop removes the one at
	 * index 10, leaving 10.
	 */
	public void addToCalculatorList(String op) {
		if (!calculatorHistory.contains(op)) {
			calculatorHistory.addFirst(op);
		} else {
			calculatorHistory.remove(op);
			calculatorHistory.addFirst(op);
		}

		if (calculatorHistory.size() > MAX_RECENT_FILES) {
			for (int ctr = MAX_RECENT_FILES; ctr < calculatorHistory.size(); ctr++) {
				calculatorHistory.remove(ctr);
			}
		}
	}

	/**
	 * A null or empty set still triggers loadNextViewer, which clears isLoading and asks for the
	 * next item.
	 */
	public void addToLoadSet(TreeSet<LoadItem> aLoadSet) {
		if (aLoadSet != null) {
			if (aLoadSet.size() > 0) {
				loadSet.addAll(aLoadSet);
			}
		}

		loadNextViewer();
	}

	/**
	 * Moves a repeated URI to the front and trims to MAX_RECENT_FILES as addToCalculatorList does;
	 * file URIs also update the directory that later file dialogs start in.
	 */
	public void addToRecentFilesList(URI file) {
		if (FileUtilities.uriIsFile(file)) {
			lastAccessedDirectory = new File(file).getParent();
		}

		if (!recentFiles.contains(file)) {
			recentFiles.addFirst(file);
		} else {
			recentFiles.remove(file);
			recentFiles.addFirst(file);
		}

		if (recentFiles.size() > MAX_RECENT_FILES) {
			for (int ctr = MAX_RECENT_FILES; ctr < recentFiles.size(); ctr++) {
				recentFiles.remove(ctr);
			}
		}
	}

	/**
	 * Opens a DICOM series in a new viewer on the viewer's own loading path; the listener is
	 * attached before loading starts, so it can see the load.
	 */
	public SliceViewer addViewer(DICOM[] dicoms, File file, ViewerListener vl) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());

		addViewerToList(tempViewer);
		tempViewer.addListener(vl);

		tempViewer.loadImage(file.toURI(), null, dicoms, null, null, null, null, null);
		return tempViewer;
	}

	public SliceViewer addViewer(File file) {
		return addViewer(file, false);
	}

	/**
	 * Files in the temp folder stay out of the recent list. With sameThread the image loads before
	 * this returns; otherwise loadImage is used.
	 */
	public SliceViewer addViewer(File file, boolean sameThread) {
		if (!file.getParentFile().equals(getTemporaryDirectory())) {
			addToRecentFilesList(file.toURI());
		}

		SliceViewer tempViewer = null;

		// An applet has a single viewer, and it is reused instead of creating another.
		if (isApplet()) {
			tempViewer = allViewers.firstElement();
		} else {
			tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
			addViewerToList(tempViewer);
		}

		if (sameThread) {
			tempViewer.doLoadImage(file.toURI(), null, null, null, null, null, null, null, true);
		} else {
			tempViewer.loadImage(file.toURI(), null, null, null, null, null, null, null);
		}

		// Recorded with forceNeedsUserInput set, so a replayed script treats this step as needing
		// the user.
		recordAction("makeNewVolumeManager", new String[] { ScriptUtils.convertString(file.toString()) }, true);

		return tempViewer;
	}

	public SliceViewer addViewer(URI[] dicoms, ViewerListener listener) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		addViewerToList(tempViewer);

		if (listener != null) {
			tempViewer.addListener(listener);
		}

		// Expects at least one URI; the first one names the viewer's image and the whole array is
		// passed as the series.
		tempViewer.loadImage(dicoms[0], null, null, dicoms, null, null, null, null);
		return tempViewer;
	}

	public SliceViewer addViewer(Header header, File file) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());

		addViewerToList(tempViewer);

		tempViewer.loadImage(file.toURI(), header, null, null, null, null, null, null);
		return tempViewer;
	}

	public SliceViewer addViewer(Header header, File file, Volume copyVol, ImageBounds copyBounds) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		addViewerToList(tempViewer);

		tempViewer.loadImage(file.toURI(), header, null, null, null, null, copyVol, copyBounds);
		return tempViewer;
	}

	/**
	 * Builds an in-memory image in a new temp viewer, backed by a temp file whose name starts with
	 * name. File.createTempFile needs a prefix of at least three characters and throws
	 * IllegalArgumentException otherwise. An I/O failure leaves the URI null after logging. A null
	 * imageType falls back to the type chosen in AddImageDialog.
	 */
	public VolumeManager makeNewVolumeManager(ImageDimensions id, VoxelDimensions vd, ImageType imageType,
			ByteBuffer[] bufs, boolean readOnly, String name) {
		ImageType it = imageType;

		if (it == null) {
			it = AddImageDialog.getImageType();
		}

		URI loadingURI = null;

		try {
			loadingURI = File.createTempFile(name, null, Platform.getTempDir()).toURI();
		} catch (IOException ex) {
			AppLogger.error(ex);
		}

		Header header = new Header(it, id, vd, null);
		header.setOrientation("XYZ+--");
		header.setOrientationCertainty(2);
		header.setImageFile(loadingURI);

		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		tempViewer.setAsTemp();

		addViewerToList(tempViewer);
		tempViewer.doLoadImage(loadingURI, header, null, null, bufs, null, null, null, true);
		// Applied after loading, so the read-only flag does not get in the way of filling the new
		// volume from bufs.
		tempViewer.getVolume().setReadOnly(readOnly);

		return tempViewer;
	}

	/**
	 * Picks an unused file name in the load directory: "seg.img", then "seg_2.img", "seg_3.img"
	 * and so on, until no file of that name exists.
	 */
	public SliceViewer addViewer(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] bufs,
			String orientation, String name) {
		ImageType it = AddImageDialog.getImageType();
		File selectedFile = new File(getLoadFileDirectory(), name + ".img");

		int ctr = 2;

		while (selectedFile.exists()) {
			selectedFile = new File(getLoadFileDirectory(), name + "_" + ctr + ".img");
			ctr++;
		}

		Header header = new Header(it, id, vd, ir);
		header.setOrientation(orientation);
		header.setOrientationCertainty(2);
		header.setImageFile(selectedFile);

		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		tempViewer.setAsTemp();

		addViewerToList(tempViewer);
		tempViewer.doLoadImage(selectedFile.toURI(), header, null, null, bufs, null, null, null, true);

		return tempViewer;
	}

	public SliceViewer addViewer(ImageDimensions id, VoxelDimensions vd, String orientation, String name) {
		return addViewer(id, vd, null, null, orientation, name);
	}

	/**
	 * The new header gets intercept 0 and slope 1, sized by slices times timepoints, e.g. 30
	 * slices by 4 timepoints gives 120. A series statistic has a timepoint for each complete group;
	 * otherwise, unless the expression uses all series points, the result has a single timepoint.
	 */
	public SliceViewer addViewer(ImageCalcExpression operation, boolean newThread) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		tempViewer.setAsTemp();

		addViewerToList(tempViewer);
		ImageRange ir = new ImageRange(0, 0, 0, 0);
		ImageDimensions id = operation.getOriginatingManager().getBaseVolume().getImageDimensions();
		ir.setGlobalDataScaleIntercept(id.getSlices() * id.getTimepoints(), 0f);
		ir.setGlobalDataScaleSlope(id.getSlices() * id.getTimepoints(), 1f);

		Header header = ((Volume) operation.getOriginatingManager().getBaseVolume()).getHeaderCopyAndReplace(
				ImageType.getWorkBufferImageType(), ir);
		// The output file is derived from the originating image's location with a "-new" suffix
		// and ".img" extension through findUniqueFilename.
		header.setImageFile(FileUtilities.findUniqueFilename(new File(operation.getOriginatingManager().getLoadedURI()),
				"-new", ".img"));

		if (operation.getType() == ImageCalcExpression.OP_TYPE_SERIES_CAL) {
			header.getImageDimensions().setTimepoints(CalcSeriesOp.countGroups(operation, id.getTimepoints()));
		} else if (!operation.isAllSeriesPoints()) {
			header.getImageDimensions().setTimepoints(1);
		}

		// newThread uses the viewer's asynchronous loadImage; otherwise doLoadImage runs before
		// this method returns.
		if (newThread) {
			tempViewer.loadImage(header.getImageFile(), header, null, null, null, operation, null, null);
		} else {
			tempViewer.doLoadImage(header.getImageFile(), header, null, null, null, operation, null, null, true);
		}

		return tempViewer;
	}

	public SliceViewer addViewer(URI uri, boolean newThread) {
		addToRecentFilesList(uri);

		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		addViewerToList(tempViewer);

		if (newThread) {
			tempViewer.loadImage(uri, null, null, null, null, null, null, null);
		} else {
			tempViewer.doLoadImage(uri, null, null, null, null, null, null, null, true);
		}

		// The URI is recorded as a URL string, matching makeNewVolumeManagerURL, which a replayed
		// script calls.
		try {
			recordAction("makeNewVolumeManagerURL", new String[] { uri.toURL().toString() }, true);
		} catch (MalformedURLException ex) {
			AppLogger.error(ex);
		}

		return tempViewer;
	}

	/**
	 * Loads synchronously. A string that is a valid URL but not a valid URI is logged and gives
	 * null.
	 */
	public VolumeManager makeNewVolumeManagerURL(String url) throws InvalidHeaderException, IOException {
		VolumeManager manager = null;

		try {
			manager = addViewer(new URL(url).toURI(), false);
		} catch (URISyntaxException ex) {
			AppLogger.error(ex);
		}

		return manager;
	}

	/**
	 * Registers the viewer with the syncer before adding it to allViewers; viewerSyncer exists
	 * only once initialize has created it, so viewers cannot be added earlier.
	 */
	public boolean addViewerToList(SliceViewer tempViewer) {
		viewerSyncer.addViewer(tempViewer);
		return allViewers.add(tempViewer);
	}

	/**
	 * Cascades every viewer from the default location, resizing each to the default width: the
	 * first at the default point, the second 20 pixels right and down, the third 40, and so on.
	 */
	public void arrangeViewersToStack() {
		Point nextPoint = getDefaultViewerLocation();
		Dimension dims = getDefaultViewerSize();
		Iterator<SliceViewer> it = allViewers.iterator();

		while (it.hasNext()) {
			SliceViewer mv = it.next();
			ViewerFrame frame = mv.getViewerFrame();

			frame.changeSize(dims.width);
			frame.setLocation(nextPoint.x, nextPoint.y);
			frame.toFront();

			nextPoint.x += 20;
			nextPoint.y += 20;
		}
	}

	public void checkForUpdate() {
		checkForUpdate(true);
	}

	public void clearActivePolylines() {
		for (SliceViewer current : allViewers) {
			if (current.isUpdatingPolyline()) {
				current.clearPolyLine();
			}
		}
	}

	public void clearIsExiting() {
		isExiting = false;
	}

	/**
	 * Closes from the newest viewer back to the oldest and stops at the first one whose close is
	 * cancelled; returns false in that case.
	 */
	public boolean closeAllViewers() {
		boolean closedWithoutCancel = true;
		SliceViewer[] allViewersArray = allViewers.toArray(new SliceViewer[allViewers.size()]);

		if ((allViewersArray != null) && (allViewersArray.length > 0)) {
			for (int ctr = allViewersArray.length - 1; (ctr >= 0) && (closedWithoutCancel); ctr--) {
				closedWithoutCancel = allViewersArray[ctr].close();
			}
		}

		return closedWithoutCancel;
	}

	/**
	 * Closes one viewer per call, the newest; when none are open it exits. A cancelled close
	 * clears isExiting.
	 */
	public void closeNextViewer() {
		if (getNumOrthogonalViewers() > 0) {
			SliceViewer mv = allViewers.lastElement();
			boolean isCancelled = !mv.close();

			if (isCancelled) {
				clearIsExiting();
			}
		} else {
			doExit();
		}
	}

	public synchronized void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate) {
		resultsManager.updateTables();

		for (SliceViewer current : allViewers) {
			current.coordinateTypeSelectionChanged(forceSurfaceUpdate);
		}
	}

	/**
	 * No lower bound is applied here; increaseROIToolSize likewise has no upper bound.
	 */
	public void decreaseROIToolSize() {
		roiToolSize--;
	}

	/**
	 * Global shortcuts are handled first. Otherwise, with a current viewer, the event goes to that
	 * viewer's active surface window, else its active projection window, else the viewer itself,
	 * and is reported as consumed. With no current viewer the event goes to the normal focus
	 * target.
	 */
	public boolean dispatchKeyEvent(KeyEvent ke) {
		Object source = ke.getSource();

		if (dispatchGlobalKeyEvent(ke)) {
			return true;
		}

		// Does not handle the key event if a text field or table has focus.
		if (((source instanceof JTextComponent) && ((JTextComponent) source).isEnabled()) || (source instanceof JTable)) {
			return false;
		}

		if (currentViewer != null) {
			// For a modified '=' or '-' key, a press typed as '+' is swallowed, as is any such
			// press within 250 ms of the last accepted one; only accepted presses reset the
			// timestamp.
			if ((ke.getModifiers() != 0)
					&& ((ke.getKeyCode() == KeyEvent.VK_EQUALS) || (ke.getKeyCode() == KeyEvent.VK_MINUS))) {
				boolean consume = false;

				if (ke.getKeyChar() == '+') {
					consume = true;
				}

				long current = new Date().getTime();

				if ((current - equalsBugTimestamp) < 250) {
					consume = true;
				}

				if (consume) {
					return true;
				} else {
					equalsBugTimestamp = current;
				}
			}

			SurfaceViewer renderer = currentViewer.getSurfaceRenderer();

			if (renderer != null) {
				SurfaceFrame frame = renderer.getFrame();

				if ((frame != null) && frame.isActive()) {
					kfm.redispatchEvent(frame.getRootPane(), ke);
					return true;
				}
			}

			ProjectionFrame projection = currentViewer.getProjection();

			if ((projection != null) && projection.isActive()) {
				kfm.redispatchEvent(projection.getRootPane(), ke);
				return true;
			}

			kfm.redispatchEvent(currentViewer, ke);
			return true;
		}

		return false;
	}

	/**
	 * Writes a PNG of the capturable object. With doUserSelectedDir the user picks the file and
	 * cancelling aborts. Otherwise names run "scan.png", "scan2.png", "scan3.png" with no
	 * separator. Write errors are logged.
	 */
	public void doCapture(boolean doUserSelectedDir, Capturable cap) {
		String name = cap.getCaptureName();
		String captureLoc = getCaptureLocation(cap);
		File captureFile = null;

		if (doUserSelectedDir) {
			captureFile = ViewerMenuAction.makeSaveFileChooser(captureLoc, name + ".png");

			if (captureFile == null) {
				return;
			}
		} else {
			captureFile = new File(captureLoc, name + ".png");

			int ctr = 2;

			while (captureFile.exists()) {
				captureFile = new File(captureLoc, name + ctr + ".png");
				ctr++;
			}
		}

		try {
			ImageIO.write(cap.captureImage(), "png", captureFile);
		} catch (IOException ex) {
			AppLogger.warn(ex);
		}
	}

	public void doOpenImageDialog(boolean openImageBrowser) {
		if (openImageBrowser) {
			new ViewerMenuAction(this).openImageBrowser();
		} else {
			new ViewerMenuAction(this).openFile();
		}
	}

	/**
	 * Starts shutdown by closing the newest viewer; see closeNextViewer.
	 */
	public synchronized void exitProgram() {
		isExiting = true;
		closeNextViewer();
	}

	/**
	 * Expects at least one open viewer, since firstElement throws NoSuchElementException on an
	 * empty vector; findGlobalMin has the same requirement.
	 */
	public double findGlobalMax() {
		double max = allViewers.firstElement().getVolume().getImageMax();

		for (SliceViewer current : allViewers) {
			if (current.getVolume().getImageMax() > max) {
				max = current.getVolume().getImageMax();
			}
		}

		return max;
	}

	public double findGlobalMin() {
		double min = allViewers.firstElement().getVolume().getImageMin();

		for (SliceViewer current : allViewers) {
			if (current.getVolume().getImageMin() < min) {
				min = current.getVolume().getImageMin();
			}
		}

		return min;
	}

	/**
	 * Returns the first public MangoContext method with this name and argument count.
	 * Class.getMethods returns methods in no particular order, so if two overloads share a name
	 * and count, which one comes back is not fixed.
	 */
	public Method findRecordableMethod(String name, int numArgs) {
		try {
			for (Method method : MangoContext.class.getMethods()) {
				if (method.getName().equals(name) && (numArgs == method.getParameterTypes().length)) {
					return method;
				}
			}

			return null;
		} catch (SecurityException ex) {
			AppLogger.error(ex);
			return null;
		}
	}

	/**
	 * Returns the first viewer frame, or window tied to a viewer, that is both active and not
	 * iconified, checking each viewer's frame before its associated windows; null if none
	 * qualifies.
	 */
	public Frame getActiveViewerWindow() {
		for (Iterator<SliceViewer> it = allViewers.iterator(); it.hasNext();) {
			SliceViewer mv = it.next();
			Frame frame = mv.getFrame();

			if (frame != null) {
				if (frame.isActive() && ((frame.getState() & Frame.ICONIFIED) == 0)) {
					return frame;
				}
			}

			ViewerAssociated[] associatedWins = mv.getAllAssociatedWindows();
			if (associatedWins != null) {
				for (ViewerAssociated associatedWin : associatedWins) {
					Frame win = associatedWin.getWindow();

					if (win.isActive() && ((win.getState() & Frame.ICONIFIED) == 0)) {
						return win;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the live array; setFunctionKeyActions and initialize write into the same one.
	 */
	public String[] getAllFunctionKeyActions() {
		return F_ACTIONS;
	}

	/**
	 * The toolbox bounds come first, followed by one rectangle per viewer in allViewers order.
	 */
	public Rectangle[] getAllViewerAndToolboxArea() {
		Vector<Rectangle> rects = new Vector<Rectangle>();
		rects.add(toolBox.getBounds());

		for (Iterator<SliceViewer> it = allViewers.iterator(); it.hasNext();) {
			rects.add((it.next()).getViewerContainer().getBounds());
		}

		return rects.toArray(new Rectangle[rects.size()]);
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<SliceViewer> getAllViewers() {
		return allViewers;
	}

	/**
	 * Lists every viewer starting from the given one and wrapping around. Example: with A, B, C, D
	 * and C given, the result is C, D, A, B; a manager not in the list starts from A.
	 */
	public List<VolumeManager> getAllVolumeManagersFrom(VolumeManager viewer) {
		List<VolumeManager> list = new ArrayList<VolumeManager>();
		int index = allViewers.indexOf(viewer);
		int num = allViewers.size();

		if (index == -1) {
			index = 0;
		}

		for (int ctr = index; ctr < num; ctr++) {
			list.add(allViewers.get(ctr));
		}

		for (int ctr = 0; ctr < index; ctr++) {
			list.add(allViewers.get(ctr));
		}

		return list;
	}

	public List<VolumeManager> getAllVolumeManagers() {
		List<VolumeManager> list = new ArrayList<VolumeManager>();

		list.addAll(allViewers);
		return list;
	}

	public List<VolumeManager> getOtherVolumeManagers(VolumeManager manager) {
		List<VolumeManager> list = new ArrayList<VolumeManager>();

		list.addAll(allViewers);
		list.remove(manager);
		return list;
	}

	public VolumeManager getCurrentVolumeManager() {
		return getCurrentSliceViewer();
	}

	/**
	 * Brings the manager's frame to the front on the Swing thread and waits for that to finish. It
	 * expects a SliceViewer, since it casts to one.
	 */
	public void setCurrentVolumeManager(final VolumeManager manager) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				((SliceViewer) manager).getFrame().toFront();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * -1 when no viewer is current or the current one is no longer listed.
	 */
	public int getCurrentVolumeManagerIndex() {
		return allViewers.indexOf(getCurrentViewer());
	}

	/**
	 * Throws on an index outside allViewers, inside the posted runnable.
	 */
	public void setCurrentVolumeManagerIndex(final int index) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				allViewers.get(index).getFrame().toFront();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Formats the build timestamp, stored as milliseconds, as day, full month name and year. A
	 * value that is not a number is logged and treated as 0 ms, the epoch; "" is returned when the
	 * resource cannot be read.
	 */
	public String getBuildDate() {
		String buildNumStr = "";
		Properties props = new Properties();
		InputStream is = null;

		try {
			is = Mango.class.getResourceAsStream(BUILD_PROPERTIES_PATH);
			props.load(is);
			String buildNum = (String) props.get(BUILD_DATE_KEY);
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMMM yyyy");
			long num = 0;

			try {
				num = Long.parseLong(buildNum);
			} catch (NumberFormatException nfe) {
				AppLogger.warn(nfe);
			}

			Date buildDate = new Date(num);
			buildNumStr = sdf.format(buildDate);
		} catch (IOException ex) {
			AppLogger.warn(ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					AppLogger.error(ex);
				}
			}
		}

		return buildNumStr;
	}

	public String getBuildNumber() {
		return getBuildNumberString();
	}

	public LinkedList<String> getCalculatorHistory() {
		return calculatorHistory;
	}

	/**
	 * Chooses where captures go. The preferred folder (desktop when captureToDesktop, otherwise
	 * the image folder) is used if writable, then the desktop, then the image folder, else "".
	 * Example: captureToDesktop false and a read-only image folder give the desktop.
	 */
	public String getCapturableLocation(File imageDir) {
		File desktop = Platform.getDesktopDir();
		boolean imageDirIsWritable = (imageDir.exists()) && (FileUtilities.writeTest(imageDir));
		boolean desktopDirIsWritable = (desktop.exists()) && (FileUtilities.writeTest(desktop));

		if (captureToDesktop && desktopDirIsWritable) {
			return desktop.toString();
		} else if (!captureToDesktop && imageDirIsWritable) {
			return imageDir.toString();
		} else if (desktopDirIsWritable) {
			return desktop.toString();
		} else if (imageDirIsWritable) {
			return imageDir.toString();
		} else {
			return "";
		}
	}

	/**
	 * Fills the result with volManager first, then every other open viewer in order. max must be
	 * large enough to hold all of them, and any slots beyond the filled ones stay null.
	 */
	public VolumeManager[] getCompatibleOpenVolumeManagers(int max, VolumeManager volManager) {
		int ctr = 0;
		VolumeManager[] allVolManagers = new VolumeManager[max];

		allVolManagers[ctr++] = volManager;

		for (SliceViewer current : allViewers) {
			if (current != volManager) {
				allVolManagers[ctr++] = current;
			}
		}

		return allVolManagers;
	}

	public Console getConsole() {
		return console;
	}

	public SliceViewer getCurrentSliceViewer() {
		return currentViewer;
	}

	public SliceViewer getCurrentViewer() {
		return currentViewer;
	}

	/**
	 * Uses the toolbox's idea of the current viewer, which may differ from the currentViewer
	 * field.
	 */
	public JFrame getCurrentViewerFrame() {
		if (it.getToolBox().getCurrentViewer() != null) {
			return it.getToolBox().getCurrentViewer().getFrame();
		}

		return null;
	}

	public Point getDefaultViewerLocation() {
		return DisplayUtils.getNextWindowLocation(toolBox, getDefaultViewerSize(), null);
	}

	/**
	 * Takes three quarters of the usable height of the toolbox's display and a width of that
	 * divided by 1.5. Example: height 1080 with 40 pixels of insets gives 780 and 520, so tall is
	 * 520x780, wide is 780x520 and slice is 520x520.
	 */
	public Dimension getDefaultViewerSize() {
		int displayIndex = DisplayUtils.findCurrentDisplayIndex(toolBox);
		Rectangle currentScreen = DisplayUtils.findBoundsOfDisplay(displayIndex);
		Insets currentInsets = DisplayUtils.findInsetsOfDisplay(displayIndex);

		int verticalInsets = currentInsets.top + currentInsets.bottom;
		int viewerHeight = (int) Math.round((currentScreen.height - verticalInsets) * 0.75);
		int viewerWidth = (int) Math.round(viewerHeight / 1.5);

		if (viewMode == VIEW_MODE_ORTHO_WIDE) {
			return new Dimension(viewerHeight, viewerWidth);
		} else if (viewMode == VIEW_MODE_SLICE) {
			return new Dimension(viewerWidth, viewerWidth);
		}

		return new Dimension(viewerWidth, viewerHeight);
	}

	/**
	 * Falls back to the toolbox when no viewer window is active.
	 */
	public Frame getDialogParentFrame() {
		Frame frame = getActiveViewerWindow();

		if (frame == null) {
			frame = toolBox;
		}

		return frame;
	}

	public ROIClipboard getEditClipboard() {
		return CLIPBOARD;
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public synchronized ImageBrowser getImageBrowser() {
		return imageBrowser;
	}

	public int getImageIndexOrigin() {
		return imageIndexOrigin;
	}

	public synchronized long getLastCheckForUpdate() {
		return lastCheckForUpdate;
	}

	/**
	 * On Mac and Windows the first default is the desktop. On Unix it is the working directory
	 * when that exists, else the home directory.
	 */
	public String getLoadFileDirectory() {
		if (lastAccessedDirectory == null) {
			if (Platform.MAC || Platform.WINDOWS) {
				lastAccessedDirectory = Platform.getDesktopDir().toString();
			} else if (Platform.UNIX) {
				File lastAccessedDir = new File(System.getProperty("user.dir", ""));

				if (lastAccessedDir.exists()) {
					lastAccessedDirectory = lastAccessedDir.toString();
				} else {
					lastAccessedDirectory = new File(Platform.getHomeDirectory()).toString();
				}
			}
		}

		return lastAccessedDirectory;
	}

	public Point getLocationOnScreen() {
		return toolBox.getLocationOnScreen();
	}

	public double getMagicWandRange() {
		return magicWandRange;
	}

	public int getMainSliceDirection() {
		return mainSliceDirection;
	}

	public Map<String, Boolean> getMovedMenuMap() {
		return movedMenuMap;
	}

	/**
	 * Returns the next used slot of the recent-tool ring, starting at the read index and skipping
	 * -1 entries, then moves the read index one past it. Example: ring 0, 5, -1, -1 with read
	 * index 1 returns 5 and moves the index to 2. An all-empty ring gives tool 0.
	 */
	public int getNextRecentTool() {
		int toolIndex = 0;

		for (int ctr = 0; ctr < NUM_RECENT_TOOLS; ctr++) {
			toolIndex = (this.mostRecentToolsGetIndex + ctr) % NUM_RECENT_TOOLS;

			if (MOST_RECENT_TOOLS[toolIndex] != -1) {
				break;
			}
		}

		int tool = MOST_RECENT_TOOLS[toolIndex];

		if (tool == -1) {
			tool = 0;
		}

		this.mostRecentToolsGetIndex = toolIndex;
		this.mostRecentToolsGetIndex++;
		this.mostRecentToolsGetIndex %= NUM_RECENT_TOOLS;

		return tool;
	}

	/**
	 * Places the first viewer relative to the toolbox. Later viewers are placed relative to the
	 * newest viewer's frame while keeping clear of the toolbox bounds. The side flags depend on
	 * whether the toolbox centre lies left of its screen's centre.
	 */
	public Point getNextViewerLocation() {
		int displayIndex = DisplayUtils.findCurrentDisplayIndex(toolBox);
		Rectangle currentScreen = DisplayUtils.findBoundsOfDisplay(displayIndex);
		Point currentLoc = toolBox.getLocation();
		Dimension currentSize = toolBox.getSize();
		int currentCenterX = currentLoc.x + (currentSize.width / 2);
		boolean currentIsLeft = currentCenterX < (currentScreen.x + (currentScreen.width / 2));

		if (getNumOrthogonalViewers() == 0) {
			return DisplayUtils.getNextWindowLocation(toolBox, getDefaultViewerSize(), null, false, false, true);
		}

		SliceViewer lastViewer = allViewers.lastElement();
		ViewerFrame lastViewerFrame = lastViewer.getViewerFrame();
		Component comp = lastViewerFrame;

		if (comp == null) {
			comp = toolBox;
		}

		return DisplayUtils.getNextWindowLocation(comp, getNextViewerSize(), new Rectangle[] { toolBox.getBounds() },
				currentIsLeft, !currentIsLeft, false);
	}

	/**
	 * New viewers copy the current viewer's size, or use the default size when none is current.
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

	public int getNumViewers() {
		return allViewers.size();
	}

	/**
	 * Counts viewers whose canBeSaved reports true.
	 */
	public int getNumViewersChanged() {
		int num = 0;

		for (SliceViewer current : allViewers) {
			if (current.canBeSaved()) {
				num++;
			}
		}

		return num;
	}

	/**
	 * A blank or null setting falls back to a fixed table name; the other two getters do the same.
	 */
	public String getOverlayColorTable1() {
		if (StringUtils.isBlank(overlayColorTable1)) {
			return "Red Overlay";
		}

		return this.overlayColorTable1;
	}

	public String getOverlayColorTable2() {
		if (StringUtils.isBlank(overlayColorTable2)) {
			return "Green Overlay";
		}

		return overlayColorTable2;
	}

	public String getOverlayColorTable3() {
		if (StringUtils.isBlank(overlayColorTable3)) {
			return "Blue Overlay";
		}

		return overlayColorTable3;
	}

	public Color getPanelInsideColor() {
		return MangoStyle.COLOR_PANEL_INSIDE;
	}

	public Color getPanelOutsideColor() {
		return MangoStyle.COLOR_PANEL_OUTSIDE;
	}

	public int getPort() {
		return portNumber;
	}

	public synchronized int getQuickKeyFirst() {
		return quickKeyFirst;
	}

	public synchronized int getQuickKeySecond() {
		return quickKeySecond;
	}

	public LinkedList<URI> getRecentFiles() {
		return recentFiles;
	}

	public synchronized ResultsTool getResultsManager() {
		return resultsManager;
	}

	public int getROIToolSize() {
		return roiToolSize;
	}

	public double getRoiToolSizeMultiplier() {
		return roiToolSizeMultiplier;
	}

	public String getScriptObjectName() {
		return "m_Mango_mango";
	}

	public SliceViewer getSliceViewer() {
		return getCurrentSliceViewer();
	}

	public double getSmartToolsRangeMax() {
		return smartToolsRangeMax;
	}

	public double getSmartToolsRangeMin() {
		return smartToolsRangeMin;
	}

	public File getTemporaryDirectory() {
		return Platform.getTempDir();
	}

	public Toolbox getToolBox() {
		return toolBox;
	}

	public int getToolSliceRangeAbove() {
		return toolSliceAbove;
	}

	public int getToolSliceRangeBelow() {
		return toolSliceBelow;
	}

	public String getVersion() {
		return getVersionString();
	}

	public String getVersionDescriptor() {
		return "";
	}

	public SliceViewerSyncer getViewerSyncer() {
		return viewerSyncer;
	}

	public SurfaceViewerSyncer getSurfaceSyncer() {
		return surfaceSyncer;
	}

	public int getViewMode() {
		return viewMode;
	}

	public synchronized boolean isViewStateAllPlanes() {
		return viewStateAllPlanes;
	}

	public synchronized boolean isViewStateCrosshairs() {
		return viewStateCrosshairs;
	}

	public synchronized boolean isViewStateMainPlane() {
		return viewStateMainPlane;
	}

	public synchronized boolean isViewStateOrientationSurface() {
		return viewStateOrientation;
	}

	public void increaseROIToolSize() {
		roiToolSize++;
	}

	/**
	 * Builds the running state in a fixed order. The toolbox exists before plugins and atlases are
	 * registered, since both add to it. Function keys get defaults before preferences are read, so
	 * anything set while reading is kept. The syncers are created after the toolbox, and viewers
	 * can only be added once they exist. In applet mode most desktop features are skipped.
	 */
	public void initialize(boolean applet) {
		this.applet = applet;

		if (!applet) {
			// Tab handling. A touched min or max field in the toolbox commits its values and
			// passes to the other field. On a viewer, the first Tab brings an inactive frame
			// forward, and later ones move to the next viewer, wrapping to the first.
			kfm = new DefaultKeyboardFocusManager() {
				@Override
				public void focusNextComponent(Component com) {
					if (toolBox.isTextFieldMinTouched()) {
						toolBox.updateTextFieldValues();
						toolBox.textFieldMaxTouched();
					} else if (toolBox.isTextFieldMaxTouched()) {
						toolBox.updateTextFieldValues();
						toolBox.textFieldMinTouched();
					} else if (com instanceof ViewerFrame) {
						ViewerFrame frame = (ViewerFrame) com;

						if (!frame.isActive()) {
							frame.toFront();
						} else {
							SliceViewer viewer = frame.getOrthogonalViewer();
							SliceViewer nextViewer = getNextViewer(viewer);

							nextViewer.getViewerFrame().toFront();
						}
					} else if (com instanceof SliceViewer) {
						SliceViewer viewer = (SliceViewer) com;
						ViewerFrame frame = viewer.getViewerFrame();

						if (!frame.isActive()) {
							frame.toFront();
						} else {
							SliceViewer nextViewer = getNextViewer(viewer);
							nextViewer.getViewerFrame().toFront();
						}
					} else {
						super.focusNextComponent(com);
					}
				}
			};

			// Installing this manager and registering as its dispatcher is what routes every key
			// event through dispatchKeyEvent.
			KeyboardFocusManager.setCurrentKeyboardFocusManager(kfm);
			kfm.addKeyEventDispatcher(this);
		}

		// The console becomes the log's output before the settings below are applied.
		if (!applet) {
			console = Console.createConsole();
			AppLogger.setConsole(console);
		}

		setVoxelDisplayMode(VOXEL_DISPLAY_MODE);
		setViewMainCrosshairs(VIEW_MAIN_CROSSHAIRS);
		setViewLowerCrosshairs(VIEW_LOWER_CROSSHAIRS);
		setViewROIStats(VIEW_ROI_STATS);
		setViewLabels(VIEW_LABELS);
		setViewROIEdge(VIEW_ROI_EDGE);
		setViewROIMask(VIEW_ROI_MASK);
		setScrollwheelSlices(SCROLLWHEEL_SLICES);
		setViewOverlayCurrent(VIEW_OVERLAY_CURRENT_ONLY);

		// Set directly instead of through setViewMode; the result is the same, since that setter
		// only stores the value.
		viewMode = VIEW_MODE_ORTHO_TALL;
		setViewOrientation(VIEW_ORIENTATION);
		setMainSliceDirection(MAIN_SLICE_DIRECTION);
		autoCheck = AUTO_CHECK;
		listenForFiles = LISTEN_FOR_FILES;
		portNumber = PORT_DEFAULT;

		viewStateCrosshairs = VIEW_CROSSHAIRS;
		viewStateAllPlanes = VIEW_ALL_PLANES;
		viewStateOrientation = VIEW_ORIENTATION_SURFACE;
		viewStateMainPlane = VIEW_MAIN_PLANE;

		// Replaced later by setToolBoxLocation if preferences supply a valid position.
		toolBoxLocation = DisplayUtils.getDefaultLocation();

		if (!applet) {
			filterManager.loadUserFilters();
		}

		toolBox = new Toolbox(this, applet);

		if (!applet) {
			addAllPlugins();
		}

		if (!applet) {
			imageBrowser = new ImageBrowser(this);
		}

		for (int ctr = 0; ctr < F_ACTIONS.length; ctr++) {
			F_ACTIONS[ctr] = NOT_ASSIGNED_STRING;
		}

		if (!applet) {
			// When no preferences are found, this is taken as a first run: the license must be
			// accepted or the JVM exits, and the getting-started guide is shown later.
			boolean preferencesFound = MangoPreferences.readPreferences();

			if (!preferencesFound) {
				int result = JOptionPane.showOptionDialog(null, LicenseDialog.getDialog(), "License Agreement",
						JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[] { "Accept",
								"Exit" }, null);

				if (result != JOptionPane.YES_OPTION) {
					JVMUtilities.forceExit();
				}

				showGettingStarted = true;
			}
		}

		resultsManager = new ResultsTool(this);

		if (!applet) {
			toolBox.createUI();
			toolBox.setLocation(toolBoxLocation);
			toolBox.setVisible(true);
			// Pushes the function-key table, now holding any loaded preferences, onto the
			// toolbox's accelerators.
			updateAllFunctionHotKeys();
		}

		viewerSyncer = new SliceViewerSyncer();
		surfaceSyncer = new SurfaceViewerSyncer();

		if (!applet) {
			if (Platform.MAC) {
				new AppleMenus(this);
			}
		}

		roiToolSize = 3;
		setRoiToolSizeMultiplier(1);

		// The ring starts as 0, -1, -1, -1, with reads from slot 0 and the first write going to
		// slot 1.
		MOST_RECENT_TOOLS[0] = 0;

		for (int ctr = 1; ctr < NUM_RECENT_TOOLS; ctr++) {
			MOST_RECENT_TOOLS[ctr] = -1;
		}

		mostRecentToolsGetIndex = 0;
		mostRecentToolsSetIndex = 1;

		// Atlases are added from three sources in turn; the file associations are rebuilt
		// afterwards, since loading plugins changed the known formats.
		if (!applet) {
			loadAtlasesFromFSLFolder();
			loadIncludedAtlases();
			loadAtlases();
			prepareKnownFileAssociations();
		}

		// listenForFiles and portNumber may have been changed by the preferences read above.
		if (!applet && listenForFiles) {
			server = new MangoServer(this);
			server.start();
		}

		// Checks only when the last check is more than ONE_WEEK_MS old; a last-check value of 0
		// always qualifies.
		if (!applet && autoCheck) {
			long now = new Date().getTime();

			if ((now - lastCheckForUpdate) > ONE_WEEK_MS) {
				checkForUpdate(false);
			}
		}

		if (!applet) {
			toolBox.addLoader(new TalairachLoader());
		}

		if (console != null) {
			console.printPlatformInfo();
		}

		// A daemon timer fires once after 1000 ms, cancels itself and posts the guide to the Swing
		// thread, so the guide appears after the toolbox is shown.
		if (showGettingStarted) {
			final Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
						@Override
						public void run() {
							GettingStarted.showInFrame(Mango.getInstance());
						}
					});
				}
			};

			timer.schedule(task, 1000);
		}
	}

	public boolean isApplet() {
		return applet;
	}

	public boolean isAutoCheck() {
		return autoCheck;
	}

	public boolean isCaptureToDesktop() {
		return captureToDesktop;
	}

	/**
	 * In an applet every viewer counts as current and active.
	 */
	public boolean isCurrentActiveViewer(SliceViewer viewer) {
		if (applet) {
			return true;
		}

		boolean isCurrent = isCurrentViewer(viewer);
		return isCurrent && viewer.getViewerFrame().isActive();
	}

	public boolean isCurrentViewer(SliceViewer aViewer) {
		return currentViewer == aViewer;
	}

	public boolean isExiting() {
		return isExiting;
	}

	public boolean isListenForFiles() {
		return listenForFiles;
	}

	public boolean isMac() {
		return Platform.MAC;
	}

	public boolean isNewVersion() {
		return isNewVersion;
	}

	public boolean isPlayingScript() {
		return (scriptTool != null) && scriptTool.isPlaying();
	}

	public boolean isPlugin2() {
		return false;
	}

	public boolean isRadiologicalMode() {
		return isRadiologicalMode;
	}

	public boolean isRecordingScript() {
		return (scriptTool != null) && scriptTool.isRecording();
	}

	public boolean isRotateCenter() {
		return rotateCenter;
	}

	public boolean isScrollwheelDirectionFlip() {
		return scrollwheelDirectionFlip;
	}

	public boolean isScrollwheelSlices() {
		return scrollwheelSlices;
	}

	public boolean isShowingConsole() {
		return (console != null) && console.isVisible();
	}

	public boolean isToolboxCoordinateCurrentSlice() {
		return toolboxCoordinateCurrentSlice;
	}

	public boolean isUnix() {
		return Platform.UNIX;
	}

	public boolean isUsingSmartTools() {
		return useSmartROITools;
	}

	public boolean isUsingSmartToolsToggle() {
		return useSmartToolsToggle;
	}

	public boolean isViewLabels() {
		return viewLabels;
	}

	public boolean isViewDicomOverlay() {
		return viewDicomOverlay;
	}

	public boolean isViewLowerCrosshairs() {
		return viewLowerCrosshairs;
	}

	public boolean isViewMainCrosshairs() {
		return viewMainCrosshairs;
	}

	public boolean isViewOrientation() {
		return viewOrientation;
	}

	public boolean isViewOverlayCurrent() {
		return viewOverlayCurrent;
	}

	public boolean isViewROIEdge() {
		return viewROIEdge;
	}

	public boolean isViewROIMask() {
		return viewROIMask;
	}

	public boolean isViewROIStats() {
		return viewROIStats;
	}

	public boolean isWindows() {
		return Platform.WINDOWS;
	}

	/**
	 * Clears isLoading first, so the next posted loadNext run will take an item even if the last
	 * one never finished.
	 */
	public synchronized void loadNextViewer() {
		isLoading = false;
		loadNext();
	}

	public VolumeManager makeNewVolumeManager(String openLocation) throws InvalidHeaderException, IOException {
		return addViewer(new File(openLocation), true);
	}

	/**
	 * Wraps an existing volume in a temp viewer without loading anything from disk; the argument
	 * must be a Volume.
	 */
	public VolumeManager makeNewVolumeManager(ImageVolume volume) {
		SliceViewer tempViewer = new SliceViewer(this, getNextViewerLocation(), getNextViewerSize());
		tempViewer.setAsTemp();

		addViewerToList(tempViewer);
		tempViewer.setVolume((Volume) volume);
		return tempViewer;
	}

	public ProgressMeter makeProgressMeter() {
		return new ProgressBar(this.toolBox, "");
	}

	public File makeSaveFileChooser(String dir, String filename) {
		return ViewerMenuAction.makeSaveFileChooser(dir, filename);
	}

	public void notifyBaseImageOverlayListeners() {
		for (SliceViewer current : allViewers) {
			current.getScreenVolume().notifyListenersOfChange(false);
		}
	}

	public void notifyOverlayImageOverlayListeners() {
		for (SliceViewer current : allViewers) {
			current.notifyOverlayListenersOfChange();
		}
	}

	/**
	 * Wraps the URI in brackets before handing it to MangoServer.makeLoadSet, then queues whatever
	 * that produces.
	 */
	public void openCustomURL(URI uri) {
		String uriStr = "[" + uri.toString() + "]";

		if (AppLogger.isDebugEnabled()) {
			AppLogger.debug(uriStr);
		}

		TreeSet<LoadItem> treeSet = new TreeSet<LoadItem>(new StringComparator());
		MangoServer.makeLoadSet(treeSet, uriStr);

		if (treeSet.size() > 0) {
			addToLoadSet(treeSet);
		}
	}

	public void openURL(String url) {
		DesktopUtilities.openURL(url);
	}

	/**
	 * Reads a Java-serialized object from a file named after the setting in the settings folder,
	 * creating that folder if needed. Returns null when the file is missing or cannot be read.
	 */
	public Object readSetting(String name) {
		File settingsDir = Platform.getSettingsDir();

		if (!settingsDir.exists()) {
			FileUtilities.mkdirs(settingsDir);
		}

		File saveFile = new File(settingsDir, name);
		Object obj = null;

		if (saveFile.exists()) {
			ObjectInputStream input = null;

			try {
				input = new ObjectInputStream(new FileInputStream(saveFile));
				obj = input.readObject();
			} catch (IOException ex) {
				AppLogger.warn(ex);
			} catch (ClassNotFoundException ex) {
				AppLogger.warn(ex);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (IOException ex) {
					AppLogger.warn(ex);
				}
			}
		}

		return obj;
	}

	public void recordAction(String name) {
		recordAction(name, null);
	}

	public void recordAction(String name, String[] argValues) {
		recordAction(name, argValues, false, this);
	}

	public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
		recordAction(name, argValues, forceNeedsUserInput, this);
	}

	/**
	 * A no-op unless the script tool exists and is recording.
	 */
	public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput, Recordable recordable) {
		if (isRecordingScript()) {
			scriptTool.recordAction(name, recordable, argValues, forceNeedsUserInput);
		}
	}

	/**
	 * Marks the viewer dead and, outside applets, detaches it from both syncers and the list.
	 * Removing the last viewer also clears the current viewer and toolbox state and hides the
	 * results window.
	 */
	public synchronized void removeViewer(SliceViewer viewer) {
		viewer.setAsDead();

		if (!applet) {
			viewerSyncer.removeViewer(viewer);
			surfaceSyncer.removeViewer(viewer.getSurfaceRender());
			allViewers.remove(viewer);

			if (!hasOrthogonalViewer()) {
				toolBox.clearCurrentState();
				currentViewer = null;
				resultsManager.setVisible(false);

				if (imageBrowser.isVisible()) {
					imageBrowser.toFront();
				}

				LookupTableManager.clearLastAlpha();
			}

			toolBox.updateEnabledItems();
			toolBox.updateFocusState();
		}

		JVMUtilities.clearGarbage();
	}

	public void repaintAllViewers() {
		for (SliceViewer current : allViewers) {
			current.repaint();
		}
	}

	/**
	 * Turns off negative display and resets each base lookup table to the full 0 to 255 span.
	 */
	public void resetBaseImageLUT() {
		for (SliceViewer current : allViewers) {
			current.getBaseScreenVolume().setNegativeState(false);
			current.getBaseScreenVolume().getLookupTableManager().updateLUT(255, 0, true);
		}
	}

	public void runScript(String scriptName) {
		ScriptManager.runScriptSilently(scriptName, this, null);
	}

	public void setAutoCheck(boolean bool) {
		autoCheck = bool;
	}

	public void setCaptureToDesktop(boolean bool) {
		captureToDesktop = bool;
	}

	/**
	 * Records a switch only when the viewer actually changes; a changed viewer must be non-null,
	 * since its script name is read.
	 */
	public void setCurrentViewer(SliceViewer viewer) {
		if (currentViewer != viewer) {
			recordAction("setCurrentVolumeManager", new String[] { viewer.getScriptObjectName() });
		}

		currentViewer = viewer;
	}

	/**
	 * Copies element by element, so actions must hold at least 24 entries; extra entries are
	 * ignored.
	 */
	public void setFunctionKeyActions(String[] actions) {
		for (int ctr = 0; ctr < F_ACTIONS.length; ctr++) {
			F_ACTIONS[ctr] = actions[ctr];
		}
	}

	public void setImageIndexOrigin(int imageIndexOrigin) {
		this.imageIndexOrigin = imageIndexOrigin;
	}

	public synchronized void setLastAccessedDirectory(String dir) {
		lastAccessedDirectory = dir;
	}

	public synchronized void setLastCheckForUpdate(long val) {
		lastCheckForUpdate = val;
	}

	public synchronized void setListenForFiles(boolean bool) {
		listenForFiles = bool;
	}

	public void setMagicWandRange(double val) {
		magicWandRange = val;
	}

	public void setMainSliceDirection(int mainSliceDirection) {
		this.mainSliceDirection = mainSliceDirection;
	}

	public void setMovedMenuMapItem(String name, boolean value) {
		movedMenuMap.put(name, value);
	}

	public void setNewVersion(boolean isNewVersion) {
		this.isNewVersion = isNewVersion;
	}

	public void setOverlayColorTable1(String overlayColorTable1) {
		this.overlayColorTable1 = overlayColorTable1;
	}

	public void setOverlayColorTable2(String overlayColorTable2) {
		this.overlayColorTable2 = overlayColorTable2;
	}

	public void setOverlayColorTable3(String overlayColorTable3) {
		this.overlayColorTable3 = overlayColorTable3;
	}

	public synchronized void setQuickKeyFirst(int val) {
		quickKeyFirst = val;
	}

	public synchronized void setQuickKeySecond(int val) {
		quickKeySecond = val;
	}

	public void setRadiologicalMode(boolean bool) {
		isRadiologicalMode = bool;
	}

	/**
	 * Adds a tool only if it is not already in the ring, writing at the write index. The read
	 * index is then set two slots past the slot just written, wrapping. Example: from the start
	 * state, tool 5 goes into slot 1, the write index becomes 2 and the read index 3.
	 */
	public void setRecentTool(int aTool) {
		boolean found = false;

		for (int ctr = 0; ctr < NUM_RECENT_TOOLS; ctr++) {
			if (MOST_RECENT_TOOLS[ctr] == aTool) {
				found = true;
			}
		}

		if (!found) {
			MOST_RECENT_TOOLS[this.mostRecentToolsSetIndex] = aTool;

			this.mostRecentToolsSetIndex++;
			this.mostRecentToolsSetIndex %= NUM_RECENT_TOOLS;

			this.mostRecentToolsGetIndex = (this.mostRecentToolsSetIndex + 1) % NUM_RECENT_TOOLS;
		}
	}

	public void setRoiToolSizeMultiplier(double roiToolSizeMultiplier) {
		this.roiToolSizeMultiplier = roiToolSizeMultiplier;
	}

	public void setRotateCenterState(boolean bool) {
		rotateCenter = bool;
	}

	public void setScrollwheelDirectionFlip(boolean scrollwheelDirectionFlip) {
		this.scrollwheelDirectionFlip = scrollwheelDirectionFlip;

		for (SliceViewer current : allViewers) {
			current.setScrollwheelDirectionFlip(scrollwheelDirectionFlip);
		}
	}

	public void setScrollwheelSlices(boolean scrollwheelSlices) {
		this.scrollwheelSlices = scrollwheelSlices;

		for (SliceViewer current : allViewers) {
			current.setScrollwheelslices(scrollwheelSlices);
		}
	}

	/**
	 * Always stops any running server first, then starts a new one on the given port only when
	 * listening is enabled.
	 */
	public synchronized void setServer(boolean bool, int value) {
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

	/**
	 * Showing expects the console to exist, which it does only outside applet mode; hiding accepts
	 * a missing console.
	 */
	public void setShowConsole(boolean bool) {
		if (bool) {
			console.setLocation(DisplayUtils.getCenterDialogLocation(toolBox, console.getSize()));
			console.setVisible(true);
		} else {
			if (console != null) {
				console.setVisible(false);
			}
		}
	}

	public void setSmartToolsRangeMax(double val) {
		smartToolsRangeMax = val;
	}

	public void setSmartToolsRangeMin(double val) {
		smartToolsRangeMin = val;
	}

	/**
	 * A nonzero type also syncs the current viewer's position and series at once.
	 */
	public void setSyncState(int type) {
		viewerSyncer.setType(type);

		if ((type != 0) && (currentViewer != null)) {
			currentViewer.updateSync();
			currentViewer.updateSyncSeries();
		}
	}

	public void setSyncZoomState(boolean sync) {
		viewerSyncer.setZoom(sync);

		if (currentViewer != null) {
			currentViewer.updateSyncZoom();
		}
	}

	/**
	 * Turning sync on also pushes the current viewer's surface to the others straight away.
	 */
	public void setSurfaceSyncState(boolean synced) {
		surfaceSyncer.setSynced(synced);

		if (synced && (currentViewer != null) && (currentViewer.getSurfaceRender() != null)) {
			surfaceSyncer.sync(currentViewer.getSurfaceRender());
		}
	}

	public void setToolboxCoordinateCurrentSlice(boolean toolboxCoordinateCurrentSlice) {
		this.toolboxCoordinateCurrentSlice = toolboxCoordinateCurrentSlice;
	}

	public void setToolSliceRange(int aboveNum, int belowNum) {
		toolSliceAbove = aboveNum;
		toolSliceBelow = belowNum;
	}

	public void setUseSmartROITools(boolean bool) {
		useSmartROITools = bool;
	}

	public void setUsingSmartToolsToggle(boolean bool) {
		useSmartToolsToggle = bool;
	}

	public void setViewLabels(boolean viewLabels) {
		this.viewLabels = viewLabels;
	}

	public void setViewDicomOverlay(boolean viewDicomOverlay) {
		this.viewDicomOverlay = viewDicomOverlay;
	}

	public void setViewLowerCrosshairs(boolean viewLowerCrosshairs) {
		this.viewLowerCrosshairs = viewLowerCrosshairs;
	}

	public void setViewMainCrosshairs(boolean viewMainCrosshairs) {
		this.viewMainCrosshairs = viewMainCrosshairs;
	}

	public void setViewMode(int val) {
		viewMode = val;
	}

	public void setViewOrientation(boolean viewOrientation) {
		this.viewOrientation = viewOrientation;
	}

	public void setViewOverlayCurrent(boolean viewOverlayCurrent) {
		this.viewOverlayCurrent = viewOverlayCurrent;
	}

	public void setViewROIEdge(boolean viewROIEdge) {
		this.viewROIEdge = viewROIEdge;
	}

	public void setViewROIMask(boolean viewROIMask) {
		this.viewROIMask = viewROIMask;
	}

	public void setViewROIStats(boolean viewROIStats) {
		this.viewROIStats = viewROIStats;
	}

	public synchronized void setViewStateAllPlanes(boolean bool) {
		viewStateAllPlanes = bool;
	}

	public synchronized void setViewStateCrosshairs(boolean bool) {
		viewStateCrosshairs = bool;
	}

	public synchronized void setViewStateMainPlane(boolean bool) {
		viewStateMainPlane = bool;
	}

	public synchronized void setViewStateOrientationSurface(boolean bool) {
		viewStateOrientation = bool;
	}

	/**
	 * The dialog is registered with the toolbox, so the toolbox can dispose of it together with
	 * its other windows.
	 */
	public void showAbout() {
		AboutDialog aboutBox = new AboutDialog(this);

		aboutBox.setLocation(DisplayUtils.getCenterDialogLocation(toolBox, aboutBox.getSize()));
		toolBox.associateWindow(aboutBox);
		aboutBox.setVisible(true);
	}

	public void showErrorDialog(String message, String title) {
		showErrorDialogStatic(message, title);
	}

	public void showInfoDialog(String message, String title) {
		showInfoDialogStatic(message, title);
	}

	/**
	 * The message suggests a 64-bit install when the system reports 64-bit.
	 */
	public void showOutOfMemoryMessage() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				String message = null;

				if (Platform.isSystem64Bit()) {
					message = "Try installing a 64-bit version of Mango.";
				} else {
					message = "Out of memory.";
				}

				Frame frame = Mango.getInstance().getDialogParentFrame();
				MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, message, "Out of Memory Error",
						JOptionPane.WARNING_MESSAGE, null, JOptionPane.DEFAULT_OPTION);

				jopf.show(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	public void showScriptTool(boolean startRecording, boolean withDialogs) {
		showScriptTool(startRecording, withDialogs, null);
	}

	/**
	 * The script tool is created once; the viewer passed on that first call is the one given to
	 * its constructor.
	 */
	public void showScriptTool(boolean startRecording, boolean withDialogs, SliceViewer viewer) {
		if (scriptTool == null) {
			scriptTool = new ScriptManager(this, viewer);
		}

		scriptTool.showTool(startRecording, withDialogs, viewer);
	}

	public void showWarningDialog(String message, String title) {
		showWarningDialogStatic(message, title);
	}

	/**
	 * Overwrites the setting file with a Java-serialized copy of obj; write errors are logged, not
	 * thrown.
	 */
	public void storeSetting(String name, Object obj) {
		File settingsDir = Platform.getSettingsDir();

		if (!settingsDir.exists()) {
			FileUtilities.mkdirs(settingsDir);
		}

		File saveFile = new File(settingsDir, name);
		ObjectOutputStream output = null;

		try {
			output = new ObjectOutputStream(new FileOutputStream(saveFile));
			output.writeObject(obj);
		} catch (IOException ex) {
			AppLogger.warn(ex);
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}
	}

	/**
	 * Pushes the shared function-key table to every viewer, then to the toolbox.
	 */
	public void updateAllFunctionHotKeys() {
		for (Iterator<SliceViewer> viewersIt = allViewers.iterator(); viewersIt.hasNext();) {
			SliceViewer viewer = viewersIt.next();
			viewer.updateAllAccelerators(F_ACTIONS);
		}

		toolBox.updateAllAccelerators(F_ACTIONS);
	}

	public synchronized void updateImageBrowser(final File fileThatChanged) {
		if (imageBrowser != null) {
			imageBrowser.updateImageFolder(fileThatChanged, false);
		}
	}

	/**
	 * Arguments are in max, min order and are applied to each viewer's main screen volume.
	 */
	public void updateLUT(int maxLUTnew, int minLUTnew) {
		for (SliceViewer current : allViewers) {
			current.getScreenVolume().getLookupTableManager().updateLUT(maxLUTnew, minLUTnew);
		}
	}

	public void updateMenus() {
		for (SliceViewer current : allViewers) {
			current.updateFrameMenu();
		}
	}

	/**
	 * Each viewer also goes back to zoom 1.0 after switching mode.
	 */
	public void updateRadiologicalMode() {
		for (SliceViewer current : allViewers) {
			current.updateRadiologicalMode();
			current.setZoomFactor(1.0, true);
		}
	}

	public void updateScreenRatios() {
		for (SliceViewer current : allViewers) {
			current.updateScreenRatio();
		}
	}

	public void updateScreenSlices() {
		for (SliceViewer current : allViewers) {
			current.updateScreenSlices();
		}
	}

	public void updateScripts() {
		for (SliceViewer current : allViewers) {
			current.getViewerFrame().getViewerMenu().updateScriptsMenu();
		}
	}

	public void updateSurfaces() {
		updateSurfaces(false);
	}

	/**
	 * Updates the toolbox's coordinate type and mouse label, then either refreshes the coordinate
	 * display or marks the mouse label as out of bounds.
	 */
	public void updateToolboxCoordinateCurrentSlice() {
		getInstance().toolBox.updateCoordinateType(toolboxCoordinateCurrentSlice);
		getInstance().toolBox.updateMouseLabelInfo();

		if (toolboxCoordinateCurrentSlice) {
			getInstance().toolBox.updateCoordinateDisplay();
		} else {
			getInstance().toolBox.updateMouseLabelOutOfBounds();
		}
	}

	public void updateViewers() {
		updateAllViewers();
	}

	protected void setPort(int val) {
		portNumber = val;
	}

	/**
	 * An invalid stored location falls back to the default one.
	 */
	protected void setToolBoxLocation(Point locVal) {
		Point loc;

		if (DisplayUtils.isValidLocation(locVal)) {
			loc = locVal;
		} else {
			loc = DisplayUtils.getDefaultLocation();
		}

		toolBoxLocation = loc;
	}

	/**
	 * Runs the network checks on a background thread and shows any dialog on the Swing thread.
	 * confirmIfCurrent marks a check asked for by the user: only then is "everything is current"
	 * or a connection failure reported, and only otherwise does the don't-ask-again box change
	 * autoCheck.
	 */
	private void checkForUpdate(final boolean confirmIfCurrent) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Stamped before any network call, so a failed or unreachable check still
					// counts as this week's check.
					setLastCheckForUpdate(new Date().getTime());

					String baseURL = "http://mango.example/";

					// If the site cannot be reached within TIMEOUT, the check ends with no
					// message, even when the user asked for it.
					if (!URLUtilities.urlExists(baseURL, TIMEOUT)) {
						return;
					}

					String downloadFile = "http://mango.example//downloads/currentversion40";
					// The application counts as current when the download path named after this
					// version exists.
					final boolean isCurrentMango = URLUtilities.urlExists(downloadFile, TIMEOUT);
					final boolean isPluginsCurrent = !PluginManagerDialog.hasNewVersionsAvailable();

					Runnable runner = new Runnable() {
						@Override
						public void run() {
							if (isCurrentMango && isPluginsCurrent) {
								if (confirmIfCurrent) {
									Frame frame = Mango.getInstance().getDialogParentFrame();
									MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame,
											"Everything is current!", "Check for Updates", JOptionPane.PLAIN_MESSAGE,
											null, JOptionPane.DEFAULT_OPTION);

									jopf.show(true);

									if (Mango.getInstance().toolBox.getCurrentViewer() != null) {
										Mango.getInstance().toolBox.getCurrentViewer().toFront();
									}

									Mango.getInstance().toolBox.toFront();
									Mango.getInstance().toolBox.updateFocusState();
								}
							} else {
								CheckUpdateDialog dialog = new CheckUpdateDialog(!confirmIfCurrent, !isCurrentMango,
										!isPluginsCurrent);
								Frame frame = Mango.getInstance().getDialogParentFrame();
								MangoFocusableOptionPane jopf = new MangoFocusableOptionPane(frame, dialog,
										"Check for Updates", JOptionPane.PLAIN_MESSAGE, null);
								final JOptionPane jop = jopf.getJOptionPane();

								// Custom buttons set the option pane's value themselves, so show
								// returns YES_OPTION or NO_OPTION as for standard buttons.
								JButton buttonYes = new JButton("Yes");
								buttonYes.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										jop.setValue(JOptionPane.YES_OPTION);
										jop.setVisible(false);
									}
								});

								JButton buttonNo = new JButton("No");
								buttonNo.addActionListener(new ActionListener() {
									public void actionPerformed(ActionEvent ae) {
										jop.setValue(JOptionPane.NO_OPTION);
										jop.setVisible(false);
									}
								});

								Object[] options = { buttonYes, buttonNo };
								jopf.setOptions(options);
								jopf.setInitialValue(buttonYes);
								int result = jopf.show(true);

								// Yes opens the download page when the application is out of date;
								// otherwise only plugins are outdated and the plugin manager
								// opens.
								if (result == JOptionPane.YES_OPTION) {
									if (!confirmIfCurrent) {
										autoCheck = !dialog.isDontAskAgain();
									}

									if (!isCurrentMango) {
										DesktopUtilities.openURL("http://mango.example//mango.html");
									} else {
										new ViewerMenuAction(Mango.getInstance()).openPluginManager();
									}
								} else if (result == JOptionPane.NO_OPTION) {
									if (!confirmIfCurrent) {
										autoCheck = !dialog.isDontAskAgain();
									}
								}
							}
						}
					};

					SwingWidgetUtilities.invokeLaterSafely(runner);
				} catch (IOException ex) {
					AppLogger.warn(ex);

					Runnable runner = new Runnable() {
						@Override
						public void run() {
							if (confirmIfCurrent) {
								showWarningDialog("Could not make connection.  Try again later.", "Check for Updates");
							}
						}
					};

					SwingWidgetUtilities.invokeLaterSafely(runner);
				}
			}
		}, "Mango.checkForUpdate() Thread");

		workThread.start();
	}

	private synchronized void cleanUp() {
		cleanUp(false);
	}

	/**
	 * Stops the server and disposes the console, image browser, toolbox and results window, each
	 * only if present. It then sets allViewers to null, so static helpers that iterate it fail
	 * until clearInstance installs a fresh vector. force also calls forceDispose on the toolbox.
	 */
	private synchronized void cleanUp(boolean force) {
		if (server != null) {
			server.stopServer();
			server = null;
		}

		if (console != null) {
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

			if (force) {
				toolBox.forceDispose();
			}

			toolBox = null;
		}

		if (resultsManager != null) {
			resultsManager.setVisible(false);
			resultsManager.dispose();
			resultsManager = null;
		}

		allViewers = null;
		viewerSyncer = null;
		surfaceSyncer = null;

		JVMUtilities.clearGarbage();
		clearTempDir();

		// Anything that cannot be deleted now is left for deletion at JVM exit.
		if (Platform.getTempDir().exists()) {
			if (!FileUtilities.delete(Platform.getTempDir())) {
				Platform.getTempDir().deleteOnExit();
			}
		}
	}

	/**
	 * Handles shortcuts that work in any window, on key press only. Meta+O opens a file and Alt+O
	 * the image browser. W with Meta on Mac, or Ctrl elsewhere, closes the active window. A
	 * function key the toolbox has bound clicks that toolbox action.
	 */
	private boolean dispatchGlobalKeyEvent(KeyEvent ke) {
		int keyCode = ke.getKeyCode();
		int keyModifiers = ke.getModifiersEx();

		if (ke.getID() == KeyEvent.KEY_PRESSED) {
			// Checks help menu.
			if (keyCode == KeyEvent.VK_F1) {
				DesktopUtilities.openURL("http://mango.example//userguide.html");
				return true;
			} else if ((keyCode == KeyEvent.VK_O) && (keyModifiers == KeyEvent.META_DOWN_MASK)) {
				getInstance().doOpenImageDialog(false); // Checks file menu.
				return true;
			} else if ((keyCode == KeyEvent.VK_O) && (keyModifiers == KeyEvent.ALT_DOWN_MASK)) {
				getInstance().doOpenImageDialog(true); // Checks file menu.
				return true;
			} else if ((keyCode == KeyEvent.VK_W)
					&& (((Platform.MAC && (keyModifiers == KeyEvent.META_DOWN_MASK)) || (!Platform.MAC && (keyModifiers == KeyEvent.CTRL_DOWN_MASK))))) {
				// A close request is sent as a window-closing event, so the window's own close
				// handling runs.
				Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();

				if (window.isActive()) {
					window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
					return true;
				}
			}

			if (toolBox.usesFunctionKey(ke.getKeyCode())) {
				toolBox.clickFunctionKey(ke.getKeyCode());
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Tears everything down without ending the JVM: viewers are force-disposed, the instance is
	 * cleaned up, and clearInstance then resets every static collection. This order lets
	 * createMangoInstance start over afterwards.
	 */
	public void exit() {
		isExiting = true;

		List<VolumeManager> allManagers = getAllVolumeManagers();

		for (VolumeManager manager : allManagers) {
			((SliceViewer) manager).forceDispose();
		}

		CLIPBOARD.cleanUp();
		cleanUp(true);

		filterManager = new FilterManager();
		movedMenuMap = new HashMap<String, Boolean>();
		clearInstance();
		JVMUtilities.clearGarbage();
	}

	/**
	 * Besides dropping the instance, gives every static collection a fresh empty value, which also
	 * undoes the null that cleanUp leaves in allViewers.
	 */
	public static void clearInstance() {
		it = null;
		calculatorHistory = new LinkedList<String>();
		recentFiles = new LinkedList<URI>();
		loadSet = Collections.synchronizedSortedSet(new TreeSet<LoadItem>(new StringComparator()));
		fileAssociationsKnown = new TreeMap<String, String>();
		plugins = new TreeMap<String, String>();
		pluginsSurface = new TreeMap<String, String>();
		launchListeners = new Vector<LaunchListener>();
		allViewers = new Vector<SliceViewer>();
	}

	/**
	 * Unlike exit, saves preferences and ends the JVM with status 0.
	 */
	private void doExit() {
		MangoPreferences.savePreferences();
		CLIPBOARD.cleanUp();
		cleanUp();
		System.exit(0);
	}

	private String getCaptureLocation(Capturable cap) {
		File imageDir = new File(cap.getCaptureDir().toString());
		return getCapturableLocation(imageDir);
	}

	/**
	 * Returns the viewer after aViewer in the list, wrapping to the first; an unknown viewer also
	 * gives the first.
	 */
	private SliceViewer getNextViewer(SliceViewer aViewer) {
		for (Iterator<SliceViewer> it = allViewers.iterator(); it.hasNext();) {
			SliceViewer mv = it.next();

			if (mv == aViewer) {
				if (it.hasNext()) {
					return it.next();
				}
			}
		}

		return allViewers.firstElement();
	}

	/**
	 * Posts one step of queue processing to the Swing thread. If a load is under way or the queue
	 * is empty it does nothing more, except that an empty queue notifies the launch listeners.
	 * Otherwise it removes the first item, sets isLoading and opens it. Branches that only reach
	 * loadNextViewer move straight on to the next item.
	 */
	private synchronized void loadNext() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				// Checked on the Swing thread, so two posted runs cannot both take an item.
				if (isLoading) {
					return;
				}

				if (loadSet.size() > 0) {
					isLoading = true;
					LoadItem loadItem = loadSet.first();
					loadSet.remove(loadItem);

					if (loadItem.isSurface()) {
						loadItem.getBaseImage().readSurface(loadItem.getFile());
					} else {
						// Series items carrying a URI list are opened only in applet mode.
						if (loadItem.getUris() != null) {
							if (applet) {
								List<URI> uris = loadItem.getUris();
								loadItem.getBaseImage().loadImage(uris.get(0), null, null,
										uris.toArray(new URI[uris.size()]), null, null, null, null);
							}
						} else {
							if (loadItem.getURI() != null) {
								URI uri = loadItem.getURI();
								boolean isRefresh = loadItem.isRefresh();
								boolean isOverlay = loadItem.isOverlay();

								if (applet) {
									if (isOverlay) {
										loadItem.getBaseImage().loadOverlay(
												uri,
												loadItem.getBaseImage().getOverlayManager().getNextLUTType(),
												loadItem.isParametric());
									} else {
										loadItem.getBaseImage().loadImage(uri, null, null, null, null, null, null, null);
									}
								} else {
									// A refresh reloads the viewer already showing the URI; when
									// there is none the item is skipped.
									if (isRefresh) {
										SliceViewer aViewer = findViewerByFile(uri);

										if (aViewer != null) {
											aViewer.reloadImage();
										} else {
											loadNextViewer();
										}
									} else if (isOverlay) {
										if (loadItem.getBaseImage() == null
												|| loadItem.getBaseImage().getOverlayManager() == null) {
											addViewer(uri, true);
										} else {
											loadItem.getBaseImage().loadOverlay(uri,
													loadItem.getBaseImage().getOverlayManager().getNextLUTType(), false);
										}
									} else {
										addViewer(uri, true);
									}
								}
							} else {
								File file = loadItem.getFile();
								boolean isRefresh = loadItem.isRefresh();
								boolean isOverlay = loadItem.isOverlay();
								boolean isROI = loadItem.isRoi();

								if (isRefresh) {
									SliceViewer aViewer = findViewerByFile(file.toURI());

									if (aViewer != null) {
										aViewer.reloadImage();
									} else {
										loadNextViewer();
									}
								} else if (isOverlay) {
									if ((loadItem.getBaseImage() == null)
											|| (loadItem.getBaseImage().getOverlayManager() == null)) {
										loadNextViewer();
									} else {
										loadItem.getBaseImage().loadOverlay(
												file.toURI(),
												loadItem.getBaseImage().getOverlayManager().getNextLUTType(), false);
									}
								} else if (isROI) {
									if (loadItem.getBaseImage() != null) {
										loadItem.getBaseImage().loadROI(file.toURI(), false);
									} else {
										loadNextViewer();
									}
								} else if (file.isDirectory()) {
									new ViewerMenuAction(it).makeDICOMChooser(file);
								} else {
									addViewer(file);
								}
							}
						}
					}
				} else {
					isLoading = false;
					notifyLaunchListeners();
				}
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	/**
	 * Switches the toolbox coordinate display between code 4 when world is true and code 0
	 * otherwise, waiting for the Swing thread to finish.
	 */
	public void setWorldMode(final boolean world) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (world) {
					toolBox.updateCoordinate(4);
				} else {
					toolBox.updateCoordinate(0);
				}
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setAtlas(final String name) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				toolBox.setAtlasByName(name);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setMultisliceMode(final boolean multislice) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				toolBox.setVOIMode(multislice);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setTool(final int code) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				toolBox.setROIEditMode(code);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Applies all four range settings and refreshes the toolbox in a single Swing-thread step, so
	 * the toolbox never sees a half-updated range.
	 */
	public void setToolRange(final boolean useRange, final double min, final double max,
			final boolean onlyWhenShiftKeyPressed) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setSmartToolsRangeMin(min);
				setSmartToolsRangeMax(max);
				setUseSmartROITools(useRange);
				setUsingSmartToolsToggle(onlyWhenShiftKeyPressed);
				toolBox.updateAfterToolRangeChange();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public void setToolRelativeRange(final double range) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				setMagicWandRange(range);
				toolBox.updateAfterToolRelativeRangeChnage();
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	/**
	 * Captures the current viewer into an auto-numbered file, without a file dialog, and waits for
	 * it to finish.
	 */
	public void capture() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				doCapture(false, currentViewer);
			}
		};

		SwingWidgetUtilities.invokeAndWaitSafely(runnable);
	}

	public File getLibDir() {
		return Platform.getLibDir();
	}

	public JButton createColorPickerButton(VolumeManager manager, MangoColorSelectedListener listener,
			boolean showUsedOnly) {
		return new MangoColorButton((SliceViewer) manager, listener, showUsedOnly);
	}

	public boolean isMultisliceMode() {
		return toolBox.isVOIMode();
	}

	public boolean isWorldMode() {
		return toolBox.isWorldMode();
	}

	public int getTool() {
		return toolBox.getROIEditMode();
	}

	public List<Analysis> getAllAnalyses() {
		return resultsManager.getAllAnalyses();
	}

	public Atlas getCurrentAtlas() {
		return toolBox.getCurrentAtlas();
	}

	public static boolean isJre7MacWarning() {
		return jre7MacWarning;
	}

	public static void setJre7MacWarning(boolean jre7MacWarning) {
		Mango.jre7MacWarning = jre7MacWarning;
	}

	public static boolean isAllowRGBMode() {
		return allowRGBMode;
	}

	public static void setAllowRGBMode(boolean allowRGBMode) {
		Mango.allowRGBMode = allowRGBMode;
		Volume.setDisableRGB(!allowRGBMode);
	}

	public static boolean isRgbWarning() {
		return true;
	}

	public static void setRgbWarning(boolean rgbWarning) {

	}

	/**
	 * Shows a progress bar, reads the files on a worker thread, and builds the editor on the Swing
	 * thread. A read failure shows an error and ends the progress bar. showErrorDialog posts to
	 * the Swing thread, so calling it from the worker is allowed.
	 */
	public void openHeaderEditor(File file, SliceViewer originatingViewer) {
		startIndeterminateProgressBar();

		final HeaderEditor editor = new HeaderEditor(file, originatingViewer);
		Thread workThread = new Thread() {
			@Override
			public void run() {
				try {
					final ReadableHeader readable = editor.readFiles();

					SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
						@Override
						public void run() {
							try {
								endIndeterminateProgressBar();
								editor.createUI(readable);
							} catch (InvalidHeaderException ex) {
								showErrorDialog(ex.getMessage(), "Header Editor Error");
							}
						}
					});

				} catch (InvalidHeaderException ex) {
					showErrorDialog(ex.getMessage(), "Header Editor Error");
					endIndeterminateProgressBar();
				}
			}
		};

		workThread.start();
	}

	/**
	 * Any previous bar is first set to 100, its maximum, before a fresh bar replaces it.
	 */
	public void startIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}

				pbIndeterminate = new ProgressBar(toolBox, "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	public void endIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (pbIndeterminate != null) {
					pbIndeterminate.setValue(100);
				}
			}
		};

		SwingWidgetUtilities.invokeLaterSafely(runner);
	}

	public List<AnalysisPoint> getAllAnalysisPoints() {
		return resultsManager.getAllAnalysisPoints();
	}
}
