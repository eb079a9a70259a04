/*
 * Persists the application's settings as a Java Properties file at a per-platform location and
 * restores them at startup. savePreferences gathers values from the application singleton, static
 * view flags on the main class, the image browser and the DICOM header flag, and writes each under
 * a fixed key. readPreferences loads the same keys and pushes them back through setters, using
 * defaults for missing or unparsable numbers. List-valued settings are flattened into numbered
 * keys, such as RecentFile0, RecentFile1. An error while reading hands control to
 * readPreferencesOld on the application instance.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.FireFoxFix;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Header;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Saves and reads the user's preferences.
 */
public class PreferencesManager {
	//Keys for saved preferences
	public static final String MANGO_VERSION = "MangoVersion";

	/**
	 * List keys get an index appended, so the third browser folder is stored as BrowserFolder2.
	 */
	public static final String RECENT_FILE = "RecentFile";
	public static final String BROWSER_FOLDER = "BrowserFolder";
	public static final String CALCULATOR_HISTORY = "CalculatorHistory";
	public static final String NEAREST_NEIGHBOR = "NearestNeighbor";
	public static final String CAPTURE_DESKTOP = "ScreenCaptureDesktop";
	public static final String CHECK_UPDATE = "CheckForUpdate";
	public static final String CHECK_UPDATE_LAST = "LastCheckForUpdate";
	public static final String LISTEN_FOR_FILES = "ListenForFiles";
	public static final String PORT_NUMBER = "PortNumber";
	public static final String QUICK_KEY_FIRST = "QuickKeyFirst";
	public static final String QUICK_KEY_SECOND = "QuickKeySecond";
	/**
	 * F_KEY_PRE and F_KEY_POST wrap a function key number, so key 2 becomes the property name
	 * F2Action.
	 */
	public static final String F_KEY_PRE = "F";
	public static final String F_KEY_POST = "Action";
	public static final String VIEW_ROI_STATS = "ViewROIStats";
	public static final String VIEW_MAIN_CROSSHAIRS = "ViewMainCrosshairs";
	public static final String VIEW_LOWER_CROSSHAIRS = "ViewLowerCrosshairs";
	public static final String VIEW_ROI_EDGE = "ViewROIEdge";
	public static final String VIEW_ROI_MASK = "ViewROIMask";
	public static final String VIEW_ROI_GUIDE = "ViewROIGuide";
	public static final String VIEW_ROI_LENGTH = "ViewROILineLength";
	public static final String VIEW_ROI_ANGLE = "ViewROILineAngle";
	public static final String VIEW_OVERLAY_CURRENT = "ViewOverlayCurrent";
	public static final String VIEW_ORIENTATION = "ViewOrientation";

	public static final String MAIN_SLICE_DIRECTION = "MainSliceDirection";
	public static final String TOOLBOX_LOCATION = "ToolBoxLocation";

	public static final String VIEW_SURFACE_ALL_PLANES = "ViewSurfaceAllPlanes";
	public static final String VIEW_SURFACE_CUT_PLANES = "ViewSurfaceCutPlanes";
	public static final String VIEW_SURFACE_MAIN_PLANE = "ViewSurfaceMainPlane";
	public static final String VIEW_SURFACE_CROSSHAIRS = "ViewSurfaceCrosshairs";
	
	public static final String DISPLAY_TYPE = "Display";
	public static final String DISPLAY_TYPE_RADIOLOGICAL = "Radiological";
	public static final String DISPLAY_TYPE_NEUROLOGICAL = "Neurological";
	
	public static final String DICOM_NATIVE_SUPPORT = "DicomNativeSupport";
	public static final String USE_DIRECTX = "DirectX";
	
	/**
	 * Caps how many RecentFile entries readPreferences reads back; savePreferences writes every
	 * entry the recent list holds.
	 */
	public static final int MAX_RECENT_FILES = 10;

	// Identifies how many items are stored in the calculator's history display.
	public static final int MAX_CALC_HISTORY = 10;

	// Identifies how many folders are stored in the browser's drop down menu.
	public static final int MAX_BROWSER_FOLDERS = 5;

	/**
	 * Comments to save at the beginning of the preferences file.
	 *
	 */
	public static final String MANGO_PREFERENCES = "Mango Preferences File";

	/**
	 * Gets the platform-specific location of the preferences file.
	 *
	 * @return the preferences file, or null on an unknown platform
	 */
	public static File getPreferencesFile() {

		// Stays null when none of the three platform flags is set.
		File prefFile = null;

		//Get user's home directory
		String homeDir = System.getProperty("user.home", "");

		if (PlatformSpecific.isMac) {//Mac
			prefFile = new File(homeDir + "/Library/Preferences/", "Mango Preferences");
		} else if (PlatformSpecific.isWindows) {//Windows
			prefFile = new File(homeDir + "\\Application Data\\Mango", "Mango Preferences");
		} else if (PlatformSpecific.isUnix) {//*nix
			prefFile = new File(homeDir + "/Mango", "Mango Preferences");
		}

		return prefFile;
	}


	/**
	 * Saves the user's preferences to a properties file.
	 */
	public static void savePreferences() {
		FileOutputStream output = null;

		try {
			Properties props = new Properties();

			// readPreferences compares this stamp; a missing or different value marks the run as a
			// new version.
			props.setProperty(MANGO_VERSION, "2.6");

			LinkedList<URI> recentFiles = Mango.getInstance().getRecentFiles();
			// Starting the iterator at the list size makes previous() walk from tail to head, so
			// for a list [a, b, c], c is written as RecentFile0 and a as RecentFile2.
			ListIterator<URI> it = recentFiles.listIterator(recentFiles.size());

			int filesIndex = 0;

			//Recent files are written in reverse order.
			while (it.hasPrevious()) {
				URI uri = it.previous();

				props.setProperty(RECENT_FILE + filesIndex, uri.toString());

				++filesIndex;
			}

			File[] folders = Mango.getImageBrowser().getAllFolders();

			//Output only the first MAX_BROWSER_FOLDERS folders.
			for (int ctr = 0; ctr < folders.length; ++ctr) {
				// Folders past the fifth are skipped, although the loop still visits every
				// element.
				if (ctr < MAX_BROWSER_FOLDERS) {
					props.setProperty(BROWSER_FOLDER + ctr, folders[ctr].toString());
				}
			}

			LinkedList<String> calcHistory = Mango.getInstance().getCalculatorHistory();

			//Only save up to MAX_CALC_HISTORY calculations.
			int calcHistoryMax = Math.min(calcHistory.size(), MAX_CALC_HISTORY);

			for (int ctr = 0; ctr < calcHistoryMax; ++ctr) {
				String calcItem = calcHistory.get(ctr);

				// A null entry leaves a gap in the numbering; the read loop checks each index
				// separately, so gaps are tolerated.
				if (calcItem != null) {
					props.setProperty(CALCULATOR_HISTORY + ctr, calcItem);
				}
			}

			String[] fActions = Mango.getInstance().getAllFunctionKeyActions();

			// Array index 0 maps to F2, index 1 to F3, and so on.
			for (int ctr = 0; ctr < fActions.length; ctr++) {
				//Don't save unassigned entries
				if (!fActions[ctr].equals("(Not Assigned)")) {
					//Function keys start at F2
					props.setProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST, fActions[ctr]);
				}
			}

			props.setProperty(NEAREST_NEIGHBOR,
							  "" + Mango.getInstance().isNearestNeighbor());

			props.setProperty(CAPTURE_DESKTOP,
							  "" + Mango.getInstance().isCaptureToDesktop());

			props.setProperty(CHECK_UPDATE,
							  Mango.getInstance().isAutoCheck() ? "true" : "false");				

			props.setProperty(CHECK_UPDATE_LAST,
					"" + Mango.getInstance().getLastCheckForUpdate());

			props.setProperty(LISTEN_FOR_FILES,
					Mango.getInstance().isListenForFiles() ? "true" : "false");

			props.setProperty(PORT_NUMBER, "" + Mango.getPort());

			//Save quick key actions.
			props.setProperty(QUICK_KEY_FIRST, "" + Mango.getInstance().getQuickKeyFirst());

			props.setProperty(QUICK_KEY_SECOND, "" + Mango.getInstance().getQuickKeySecond());

			props.setProperty(VIEW_ROI_STATS, "" + Mango.viewROIStats);

			props.setProperty(VIEW_MAIN_CROSSHAIRS, "" + Mango.viewMainCrosshairs);

			props.setProperty(VIEW_LOWER_CROSSHAIRS, "" + Mango.viewLowerCrosshairs);

			props.setProperty(VIEW_ROI_EDGE, "" + Mango.viewROIEdge);

			props.setProperty(VIEW_ROI_MASK, "" + Mango.viewROIMask);

			props.setProperty(VIEW_OVERLAY_CURRENT, "" + Mango.viewOverlayCurrent);

			props.setProperty(MAIN_SLICE_DIRECTION, "" + Mango.mainSliceDirection);
			
			props.setProperty(VIEW_ORIENTATION, "" + Mango.viewOrientation);

			// Stored as x and y separated by a space, which readPreferences splits with a
			// StringTokenizer.
			props.setProperty(TOOLBOX_LOCATION, "" + Mango.toolBox.getLocation().x + " " + Mango.toolBox.getLocation().y);
			
			props.setProperty(USE_DIRECTX, "" + Mango.isUsingDirectX());

			props.setProperty(DISPLAY_TYPE, Mango.getInstance().isRadiologicalMode() ? DISPLAY_TYPE_RADIOLOGICAL : DISPLAY_TYPE_NEUROLOGICAL);

			props.setProperty(VIEW_SURFACE_ALL_PLANES, "" + Mango.getInstance().getViewStateAllPlanes());

			props.setProperty(VIEW_SURFACE_CUT_PLANES, "" + Mango.getInstance().getViewStateCutPlanes());

			props.setProperty(VIEW_SURFACE_MAIN_PLANE, "" + Mango.getInstance().getViewStateMainPlane());

			props.setProperty(VIEW_SURFACE_CROSSHAIRS, "" + Mango.getInstance().getViewStateCrosshairs());
			
			// Stored inverted: a forced non-native read is saved as "false".
			props.setProperty(DICOM_NATIVE_SUPPORT, "" + !Header.forceNonNativeRead);

			File prefFile = getPreferencesFile();

			// The parent folders are created first because FileOutputStream cannot create missing
			// directories.
			File prefFileDir = prefFile.getParentFile();

			if (!prefFileDir.exists()) {
				prefFileDir.mkdirs();
			}

			output = new FileOutputStream(prefFile);

			props.store(output, MANGO_PREFERENCES);
		} catch (Exception ex) {
			// Failures are only printed, so the preferences on disk stay as they were before this
			// call.
			System.err.println("Error saving preferences! " + ex.getMessage());
		} finally {
			try {
				// Closing sits in its own try, so any exception from it is ignored, including when
				// no stream was ever opened.
				output.close();
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Reads options from a properties file
	 *
	 * Returns true if the preferences file was found and was read, false otherwise.
	 */
	public static boolean readPreferences() {
		FileInputStream input = null;
		// Returned to the caller; it is true only when the file existed and reading did not throw.
		boolean prefFileFound = false;
		// Becomes true once any stored folder is accepted by the image browser.
		boolean loadedBrowserFolder = false;

		try {
			File prefFile = getPreferencesFile();

			if(prefFile.exists()){
				prefFileFound = true;

				input = new FileInputStream(prefFile);

				Properties props = new Properties();
				props.load(input);

				String version = props.getProperty(MANGO_VERSION);

				// A missing or different version runs the same two steps as the no-file branch
				// below.
				if(version == null || !version.equals("2.6")) {
					Mango.getInstance().setNewVersion(true);
					FireFoxFix.fixIt();
					
				}

				// Only the first recent entry that is a file URI sets the last accessed directory.
				// Other URIs are listed but not used for it.
				boolean setRecentDir = false;

				for (int ctr = 0; ctr < MAX_RECENT_FILES; ++ctr) {
					String recentPath = props.getProperty(RECENT_FILE + ctr);

					if (recentPath != null) {
						// A malformed stored URI throws here, which aborts the rest of the read
						// and switches to the fallback reader.
						URI uri = new URI(recentPath);

						Mango.getInstance().addToRecentFilesList(uri);

						if (!setRecentDir && Utilities.URIisFile(uri)) {
							File file = new File(uri);

							Mango.getInstance().setLastAccessedDirectory(file.getParent());

							setRecentDir = true;
						}
					}
				}

				for (int ctr = 0; ctr < MAX_BROWSER_FOLDERS; ++ctr) {
					String folderPath = props.getProperty(BROWSER_FOLDER + ctr);

					if (folderPath != null) {
						// The OR keeps the flag true once any addFolder call has returned true.
						loadedBrowserFolder |= Mango.getImageBrowser().addFolder(new File(folderPath), false);
					}
				}

				for (int ctr = 0; ctr < MAX_CALC_HISTORY; ++ctr) {
					String calcItem = props.getProperty(CALCULATOR_HISTORY + ctr);

					if (calcItem != null) {
						// Entries are appended to the live history list in index order.
						Mango.getInstance().getCalculatorHistory().add(calcItem);
					}
				}

				// new Boolean(null) is false and only "true", in any letter case, gives true, so
				// every missing boolean key below reads as false.
				Mango.getInstance().setNearestNeighborState(new Boolean(props.getProperty(NEAREST_NEIGHBOR)));

				Mango.getInstance().setAutoCheck(new Boolean(props.getProperty(CHECK_UPDATE)));

				// Long.parseLong(null) throws, so a missing key leaves 0.
				long lastCheck = 0;

				try {
					lastCheck = Long.parseLong(props.getProperty(CHECK_UPDATE_LAST));
				} catch (Exception ex) {}

				Mango.getInstance().setLastCheckForUpdate(lastCheck);
				
				Mango.getInstance().setListenForFiles(new Boolean(props.getProperty(LISTEN_FOR_FILES)));

				// Kept when the stored port is missing or not an integer.
				int portNum = 63086;

				try {
					portNum = Integer.parseInt(props.getProperty(PORT_NUMBER));
				} catch (Exception ex) {}

				Mango.setPort(portNum);

				Mango.getInstance().setCaptureToDesktop(new Boolean(props.getProperty(CAPTURE_DESKTOP)));

				Mango.viewROIStats = new Boolean(props.getProperty(VIEW_ROI_STATS)).booleanValue();

				Mango.viewMainCrosshairs = new Boolean(props.getProperty(VIEW_MAIN_CROSSHAIRS)).booleanValue();

				Mango.viewLowerCrosshairs = new Boolean(props.getProperty(VIEW_LOWER_CROSSHAIRS)).booleanValue();

				Mango.viewROIEdge = new Boolean(props.getProperty(VIEW_ROI_EDGE)).booleanValue();

				Mango.viewROIMask = new Boolean(props.getProperty(VIEW_ROI_MASK)).booleanValue();

				Mango.viewOverlayCurrent = new Boolean(props.getProperty(VIEW_OVERLAY_CURRENT)).booleanValue();

				Mango.viewOrientation = new Boolean(props.getProperty(VIEW_ORIENTATION)).booleanValue();
				
				// A missing key means native reading stays on; a stored "false" turns forced
				// non-native reading on.
				Header.forceNonNativeRead = props.getProperty(DICOM_NATIVE_SUPPORT) == null ? false : !(new Boolean(props.getProperty(DICOM_NATIVE_SUPPORT))).booleanValue();

				Mango.setViewStateAllPlanesStatic(new Boolean(props.getProperty(VIEW_SURFACE_ALL_PLANES)).booleanValue());

				Mango.setViewStateCutPlanesStatic(new Boolean(props.getProperty(VIEW_SURFACE_CUT_PLANES)).booleanValue());

				Mango.setViewStateMainPlaneStatic(new Boolean(props.getProperty(VIEW_SURFACE_MAIN_PLANE)).booleanValue());

				Mango.setViewStateCrosshairsStatic(new Boolean(props.getProperty(VIEW_SURFACE_CROSSHAIRS)).booleanValue());

				Mango.setUsingDirectXStatic(new Boolean(props.getProperty(USE_DIRECTX)));
				
				// The system property is set only when the Java runtime is not 64-bit.
				if(Mango.isUsingDirectX()){
					if(!PlatformSpecific.isJava64Bit){
						System.setProperty("j3d.rend", "d3d");
					}
				}
				
				// Slice direction falls back to 0 when the key is missing or not a number.
				int sliceDir = 0;
				try {
					sliceDir = Integer.parseInt(props.getProperty(MAIN_SLICE_DIRECTION));
				} catch (Exception ex) {

				}

				Mango.mainSliceDirection = sliceDir;

				String toolBoxLoc = props.getProperty(TOOLBOX_LOCATION);
				// A null value becomes an empty string, so nextToken throws and the default is
				// kept. "120 45" gives x 120 and y 45; "120" alone gives x 120 and the default y.
				StringTokenizer tokenizer = new StringTokenizer(toolBoxLoc == null ? "" : toolBoxLoc);
				Point defaultLoc = DisplayInfo.getDefaultLocation();
				int xLoc = defaultLoc.x;

				try {//Get the last used X location
					xLoc = Integer.parseInt(tokenizer.nextToken());
				} catch (Exception ex) {

				}

				int yLoc = defaultLoc.y;

				try {//Get the last used Y location
					yLoc = Integer.parseInt(tokenizer.nextToken());
				} catch (Exception ex) {

				}

				Mango.setToolBoxLocation(new Point(xLoc, yLoc));

				String[] fActions = Mango.getInstance().getAllFunctionKeyActions();

				// Writes into the array that getAllFunctionKeyActions returned; F2Action fills
				// index 0, and keys that are absent leave their entry unchanged.
				for (int ctr = 0; ctr < fActions.length; ctr++) {

					String fAction = props.getProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST);

					if (fAction != null) {
						fActions[ctr] = fAction;
					}
				}

				// Quick keys default to 0 when missing or unparsable.
				int quickKeyFirst = 0;

				try {
					quickKeyFirst = Integer.parseInt(props.getProperty(QUICK_KEY_FIRST));
				} catch (Exception ex) {}

				Mango.getInstance().setQuickKeyFirst(quickKeyFirst);

				int quickKeySecond = 0;

				try {
					quickKeySecond = Integer.parseInt(props.getProperty(QUICK_KEY_SECOND));
				} catch (Exception ex) {}

				Mango.getInstance().setQuickKeySecond(quickKeySecond);
				
				// Only switches radiological mode on; a neurological or missing value leaves the
				// current mode as it is.
				if(DISPLAY_TYPE_RADIOLOGICAL.equals(props.getProperty(DISPLAY_TYPE))) {
					Mango.getInstance().setRadiologicalMode(true);
				}
			}else{//No preferences file found
				// With no file, the method still returns false but marks a new version and still
				// adds a browser folder below.
				Mango.getInstance().setNewVersion(true);
				FireFoxFix.fixIt();
			}
		} catch (Exception ex) {
			//There was an error reading or processing the preferences file
			System.err.println("Error reading preferences! " + ex.getMessage());
			// The fallback's result is returned instead, the finally block still runs, and the
			// browser folder step after the try is skipped.
			ex.printStackTrace();

			//Fall back to the old preferences file.
			return Mango.getInstance().readPreferencesOld();
		} finally {
			try {
				input.close();
			} catch (Exception ex) {}
		}

		//Make sure the browser has a folder when none could be loaded
		if (!loadedBrowserFolder) {
			// Also runs when no preferences file exists, since no folder was loaded on that path.
			Mango.getImageBrowser().addFolder(null, false);
		}

		return prefFileFound;
	}
}
