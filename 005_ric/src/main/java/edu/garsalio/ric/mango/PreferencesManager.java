/*
 * Saves the application's settings to a per-user java.util.Properties file and restores them at
 * startup. savePreferences reads state from the Mango singleton, its image browser and toolbox,
 * and the DCMTK flag, writes each value under a fixed key, and stores the file. readPreferences
 * reverses this and pushes the parsed values back into the same objects. Both methods find the
 * file through getPreferencesFile, so the keys and indexed key patterns (such as RecentFile0,
 * RecentFile1) must stay the same in both. Missing or unparsable numbers fall back to defaults,
 * and an exception that escapes the read passes control to MangoPreferences.readPreferences.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.utilities.FireFoxFix;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.dicom.DCMTK;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class PreferencesManager {
	public final static String MANGO_VERSION = "MangoVersion";
	public final static String RECENT_FILE = "RecentFile";
	public final static String BROWSER_FOLDER = "BrowserFolder";
	public final static String CALCULATOR_HISTORY = "CalculatorHistory";
	public final static String NEAREST_NEIGHBOR = "NearestNeighbor";
	public final static String CAPTURE_DESKTOP = "ScreenCaptureDesktop";
	public final static String CHECK_UPDATE = "CheckForUpdate";
	public final static String CHECK_UPDATE_LAST = "LastCheckForUpdate";
	public final static String LISTEN_FOR_FILES = "ListenForFiles";
	public final static String PORT_NUMBER = "PortNumber";
	public final static String QUICK_KEY_FIRST = "QuickKeyFirst";
	public final static String QUICK_KEY_SECOND = "QuickKeySecond";
	/**
	 * F_KEY_PRE, a number and F_KEY_POST together form one key, for example "F" + 2 + "Action"
	 * gives "F2Action".
	 */
	public final static String F_KEY_PRE = "F";
	public final static String F_KEY_POST = "Action";
	public final static String VIEW_ROI_STATS = "ViewROIStats";
	public final static String VIEW_MAIN_CROSSHAIRS = "ViewMainCrosshairs";
	public final static String VIEW_LOWER_CROSSHAIRS = "ViewLowerCrosshairs";
	public final static String VIEW_ROI_EDGE = "ViewROIEdge";
	public final static String VIEW_ROI_MASK = "ViewROIMask";
	public final static String VIEW_ROI_GUIDE = "ViewROIGuide";
	public final static String VIEW_ROI_LENGTH = "ViewROILineLength";
	public final static String VIEW_ROI_ANGLE = "ViewROILineAngle";
	public final static String VIEW_OVERLAY_CURRENT = "ViewOverlayCurrent";
	public final static String VIEW_ORIENTATION = "ViewOrientation";
	public final static String VIEW_MODE = "ViewMode";
	public final static String MAIN_SLICE_DIRECTION = "MainSliceDirection";
	public final static String TOOLBOX_LOCATION = "ToolBoxLocation";
	public final static String VIEW_SURFACE_ALL_PLANES = "ViewSurfaceAllPlanes";
	public final static String VIEW_SURFACE_ORIENTATION = "ViewSurfaceOrientation";
	public final static String VIEW_SURFACE_MAIN_PLANE = "ViewSurfaceMainPlane";
	public final static String VIEW_SURFACE_CROSSHAIRS = "ViewSurfaceCrosshairs";
	public final static String DISPLAY_TYPE = "Display";
	public final static String DISPLAY_TYPE_RADIOLOGICAL = "Radiological";
	public final static String DISPLAY_TYPE_NEUROLOGICAL = "Neurological";
	public final static String DICOM_NATIVE_SUPPORT = "DicomNativeSupport";
	public final static String USE_DIRECTX = "DirectX";
	public final static String SCROLLWHEEL_SLICES = "ScrollwheelSlices";
	public final static String WARNINGS_DISABLED = "WarningsDisabled";
	
	/**
	 * These limits bound the indexed keys that readPreferences looks for (RecentFile0 to
	 * RecentFile9, BrowserFolder0 to BrowserFolder4). On save, only browser folders and calculator
	 * history are capped; every recent file is written.
	 */
	public final static int MAX_RECENT_FILES = 10;
	public final static int MAX_CALC_HISTORY = 10;
	public final static int MAX_BROWSER_FOLDERS = 5;

	/**
	 * Properties.store writes this text as the comment line at the top of the file.
	 */
	public final static String MANGO_PREFERENCES = "Mango Preferences File";	
	
	/*
	 * Determines the File for preferences
	 */
	public static File getPreferencesFile() {
		// Stays null when none of the three platform flags is set. Both callers then throw a
		// NullPointerException inside their try blocks and go to their catch handlers.
		File prefFile = null;
		String homeDir = System.getProperty("user.home","");
		if (PlatformSpecificSafe.isMac) {
			prefFile = new File(homeDir+"/Library/Preferences/","Mango Preferences");
		} else if (PlatformSpecificSafe.isWindows) {
			prefFile = new File(homeDir+"\\Application Data\\Mango","Mango Preferences");
		} else if (PlatformSpecificSafe.isUnix) {
			prefFile = new File(homeDir+"/Mango","Mango Preferences");
		}
		return prefFile;
	}

	/**
	 * Save the Preferences File. 
	 */
	public static void savePreferences() {
		FileOutputStream output = null;
		try {
			Properties props = new Properties();
			
			ListIterator<URI> uriIter;
			int filesIndex = 0;
			//Add Mango version
			props.setProperty(MANGO_VERSION,"3.0.2");
			//Add recent files
			LinkedList<URI> recentFiles = Mango.getInstance().getRecentFiles();
			// Iterates from the tail, so the last list element is written as RecentFile0. For
			// example, the list [a, b, c] gives RecentFile0=c, RecentFile1=b and RecentFile2=a.
			uriIter = recentFiles.listIterator(recentFiles.size());
			while (uriIter.hasPrevious()) {
				URI uri = uriIter.previous();
				props.setProperty(RECENT_FILE + filesIndex, uri.toString());
				filesIndex++;
			}
			//Add browser folders
			File [] folders = Mango.getInstance().getImageBrowser().getAllFolders();
			// The loop visits every folder, but only indexes 0 to 4 are written, so any extra
			// folders are dropped.
			for (int ctr = 0; ctr < folders.length; ctr++)
				if (ctr < MAX_BROWSER_FOLDERS)
					props.setProperty(BROWSER_FOLDER + ctr, folders[ctr].toString());
			//Add calculator history
			LinkedList<String> calcHistory = Mango.getInstance().getCalculatorHistory();
			// A null entry is skipped and leaves a gap in the indexes. The reader tests each index
			// on its own, so the gap does no harm.
			int calcHistoryMax = Math.min(calcHistory.size(),MAX_CALC_HISTORY);
			for (int ctr = 0; ctr < calcHistoryMax; ctr++) {
				String str = calcHistory.get(ctr);
				if (str != null)
					props.setProperty(CALCULATOR_HISTORY + ctr,str);
			}
			//Add keyboard shortcuts (function keys start at F2)
			String [] fActions = Mango.getInstance().getAllFunctionKeyActions();
			// Array index 0 maps to key F2Action. Slots marked "(Not Assigned)" are left out, so
			// on reading that slot keeps the value getAllFunctionKeyActions returned.
			for (int ctr = 0; ctr < fActions.length; ctr++)
				if (!fActions[ctr].equals("(Not Assigned)"))
					props.setProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST,fActions[ctr]);
			//Add whether nearest neighbor interpolation is enabled
			props.setProperty(NEAREST_NEIGHBOR,Mango.isVoxelDisplay() + "");
			props.setProperty(CAPTURE_DESKTOP,Mango.getInstance().isCaptureToDesktop() + "");
			//Add values for startup version check
			props.setProperty(CHECK_UPDATE,(Mango.getInstance().isAutoCheck()?"true":"false"));
			props.setProperty(CHECK_UPDATE_LAST,"" + Mango.getInstance().getLastCheckForUpdate());
			//Add values for incoming file monitoring
			props.setProperty(LISTEN_FOR_FILES,(Mango.getInstance().isListenForFiles()?"true":"false"));
			props.setProperty(PORT_NUMBER,"" + Mango.getInstance().getPort());
			//Add values for quick keys
			props.setProperty(QUICK_KEY_FIRST,""+Mango.getInstance().getQuickKeyFirst());
			props.setProperty(QUICK_KEY_SECOND,""+Mango.getInstance().getQuickKeySecond());
			//Add values for visibility of ROI stats and buttons
			props.setProperty(VIEW_ROI_STATS,""+Mango.getInstance().isViewROIStats());
			props.setProperty(VIEW_MAIN_CROSSHAIRS,""+Mango.getInstance().isViewMainCrosshairs());
			props.setProperty(VIEW_LOWER_CROSSHAIRS,""+Mango.getInstance().isViewLowerCrosshairs());
			props.setProperty(VIEW_ROI_EDGE,""+Mango.getInstance().isViewROIEdge());
			props.setProperty(VIEW_ROI_MASK,""+Mango.getInstance().isViewROIMask());
			props.setProperty(SCROLLWHEEL_SLICES,""+Mango.getInstance().isScrollwheelSlices());
			props.setProperty(VIEW_OVERLAY_CURRENT,""+Mango.getInstance().isViewOverlayCurrent());
			props.setProperty(MAIN_SLICE_DIRECTION,""+Mango.getInstance().getMainSliceDirection());
			props.setProperty(VIEW_ORIENTATION,""+Mango.getInstance().isViewOrientation());
			props.setProperty(VIEW_MODE,""+Mango.getInstance().getViewMode());
			// The location is stored as "x y" with one space between; readPreferences splits it
			// with a StringTokenizer.
			props.setProperty(TOOLBOX_LOCATION,Mango.getInstance().getToolBox().getLocation().x + " " + Mango.getInstance().getToolBox().getLocation().y);
			props.setProperty(DISPLAY_TYPE, Mango.getInstance().isRadiologicalMode() ? DISPLAY_TYPE_RADIOLOGICAL : DISPLAY_TYPE_NEUROLOGICAL);
			//Add values for visualization in 3D
			props.setProperty(VIEW_SURFACE_ALL_PLANES,(Mango.getInstance().isViewStateAllPlanes()) + "");
			props.setProperty(VIEW_SURFACE_ORIENTATION,(Mango.getInstance().isViewStateOrientationSurface()) + "");
			props.setProperty(VIEW_SURFACE_MAIN_PLANE,(Mango.getInstance().isViewStateMainPlane()) + "");
			props.setProperty(VIEW_SURFACE_CROSSHAIRS,(Mango.getInstance().isViewStateCrosshairs()) + "");
			//Add value for using native DICOM support
			props.setProperty(DICOM_NATIVE_SUPPORT,""+(!DCMTK.forceNonNativeRead));
			// Boolean.TRUE.equals turns a null or non-Boolean setting into false, so the stored
			// value is always "true" or "false".
			props.setProperty(WARNINGS_DISABLED,""+Boolean.TRUE.equals(Mango.getInstance().readSetting(WARNINGS_DISABLED)));
			//Save properties list to disk
			File prefFile = getPreferencesFile();
			// The parent directory is created if absent. The result of mkdirs is not checked, so a
			// failure shows up as an exception from FileOutputStream.
			File prefFileDir = prefFile.getParentFile();
			if (!prefFileDir.exists())
				prefFileDir.mkdirs();
			output = new FileOutputStream(prefFile);
			props.store(output, MANGO_PREFERENCES);			
		} catch (Exception ex) {
			// Any failure is only printed; callers get no sign that the save did not happen.
			System.err.println("Error saving preferences! " + ex.getMessage());
		} finally {
			// output is still null if the failure came before the stream opened; the
			// NullPointerException from close is swallowed.
			try {output.close();} catch (Exception ex2) { }
		}
	}

	/**
	 * Obtain the Preferences File.
	 * 
	 * @return  TRUE if a preferences file was found, otherwise FALSE.  
	 */
	public static boolean readPreferences() {
		FileInputStream input = null;
		boolean prefFileFound = false;
		// Combines the results of every addFolder call with OR, and decides whether a default
		// browser folder is added at the end.
		boolean loadedBrowserFolder = false;
		try {
			File prefFile = getPreferencesFile();
			//Check if file exists.  If so, read from it.
			if (prefFile.exists()) {
				prefFileFound = true;
				input = new FileInputStream(prefFile);
				Properties props = new Properties();
				props.load(input);
				//Detect Mango version when preferences were saved
				String version = props.getProperty(MANGO_VERSION);
				// A missing or different version string is handled like a first run: the
				// new-version flag is set and FireFoxFix.fixIt runs, just as when no file exists.
				if ((version == null) || !version.equals("3.0.2")) {
					Mango.getInstance().setNewVersion(true);
					FireFoxFix.fixIt();
				}
				//Obtain recent files
				String str;
				URI uri;
				boolean setRecentDir = false;
				for (int ctr = 0; ctr < MAX_RECENT_FILES; ctr++) {
					str = props.getProperty(RECENT_FILE + ctr);
					if (str != null) {
						// A malformed URI throws here and aborts the whole read. The settings
						// applied so far stay set, and the catch falls back to MangoPreferences.
						uri = new URI(str);
						Mango.getInstance().addToRecentFilesList(uri);
						//Set directory
						if (!setRecentDir && Utilities.URIisFile(uri)) {
							File file = new File(uri);
							Mango.getInstance().setLastAccessedDirectory(file.getParent());
							setRecentDir = true;
						}
					}
				}
				//Obtain browser folders
				for (int ctr = 0; ctr < MAX_BROWSER_FOLDERS; ctr++) {
					str = props.getProperty(BROWSER_FOLDER + ctr);
					if (str != null)
						loadedBrowserFolder |= Mango.getInstance().getImageBrowser().addFolder(new File(str));
				}
				//Obtain calculator history
				for (int ctr = 0; ctr < MAX_CALC_HISTORY; ctr++) {
					str = props.getProperty(CALCULATOR_HISTORY + ctr);
					if (str != null)
						Mango.getInstance().getCalculatorHistory().add(str);
				}
				//Obtain nearest neighbor interpolation state
				Mango.setVoxelDisplayMode(new Boolean(props.getProperty(NEAREST_NEIGHBOR)).booleanValue());
				//Obtain values for startup version check
				Mango.getInstance().setAutoCheck(new Boolean(props.getProperty(CHECK_UPDATE)).booleanValue());
				long lastCheck = 0;
				try {
					// parseLong throws on a missing (null) value, which leaves lastCheck at 0.
					lastCheck = Long.parseLong(props.getProperty(CHECK_UPDATE_LAST));
				} catch (Exception ex) { }
				Mango.getInstance().setLastCheckForUpdate(lastCheck);
				//Obtain values for incoming file monitoring state
				Mango.getInstance().setListenForFiles(new Boolean(props.getProperty(LISTEN_FOR_FILES)).booleanValue());
				// 63086 is used when the key is missing or is not an integer.
				int portNum = 63086;
				try {
					portNum = Integer.parseInt(props.getProperty(PORT_NUMBER));
				} catch (Exception ex2) { }
				Mango.getInstance().setPort(portNum);
				Mango.getInstance().setCaptureToDesktop(new Boolean(props.getProperty(CAPTURE_DESKTOP)).booleanValue());
				Mango.getInstance().setViewROIStats(new Boolean(props.getProperty(VIEW_ROI_STATS)).booleanValue());
				Mango.getInstance().setViewMainCrosshairs(new Boolean(props.getProperty(VIEW_MAIN_CROSSHAIRS)).booleanValue());
				Mango.getInstance().setViewLowerCrosshairs(new Boolean(props.getProperty(VIEW_LOWER_CROSSHAIRS)).booleanValue());
				Mango.getInstance().setViewROIEdge(new Boolean(props.getProperty(VIEW_ROI_EDGE)).booleanValue());
				Mango.getInstance().setViewROIMask(new Boolean(props.getProperty(VIEW_ROI_MASK)).booleanValue());
				Mango.getInstance().setScrollwheelSlices(new Boolean(props.getProperty(SCROLLWHEEL_SLICES)).booleanValue());
				Mango.getInstance().setViewOverlayCurrent(new Boolean(props.getProperty(VIEW_OVERLAY_CURRENT)).booleanValue());
				Mango.getInstance().setViewOrientation(new Boolean(props.getProperty(VIEW_ORIENTATION)).booleanValue());
				// Setting 0 first means an unparsable value leaves the mode at 0 rather than at
				// whatever it was before.
				Mango.getInstance().setViewMode(0);
				try {
					Mango.getInstance().setViewMode(Integer.parseInt(props.getProperty(VIEW_MODE)));
				} catch (Exception ex2) { }
				// Non-native reading is forced when the key is missing, when its value is not
				// "true", or on a Mac whose version string contains "10.4" or where isLeopard is
				// set.
				DCMTK.forceNonNativeRead = (props.getProperty(DICOM_NATIVE_SUPPORT) == null) || (!new Boolean(props.getProperty(DICOM_NATIVE_SUPPORT)).booleanValue()) || (PlatformSpecific.isMac && (PlatformSpecific.VERSION.indexOf("10.4") != -1 || PlatformSpecific.isLeopard));
				Mango.setViewStateAllPlanesStatic(new Boolean(props.getProperty(VIEW_SURFACE_ALL_PLANES)).booleanValue());
				Mango.setViewStateOrientationSurfaceStatic(new Boolean(props.getProperty(VIEW_SURFACE_ORIENTATION)).booleanValue());
				Mango.setViewStateMainPlaneStatic(new Boolean(props.getProperty(VIEW_SURFACE_MAIN_PLANE)).booleanValue());
				Mango.setViewStateCrosshairsStatic(new Boolean(props.getProperty(VIEW_SURFACE_CROSSHAIRS)).booleanValue());
				Mango.getInstance().storeSetting(WARNINGS_DISABLED, new Boolean(props.getProperty(WARNINGS_DISABLED)).booleanValue());
				int sliceDir = 0;
				try {
					sliceDir = Integer.parseInt(props.getProperty(MAIN_SLICE_DIRECTION));
				} catch (Exception ex2) { }
				Mango.getInstance().setMainSliceDirection(sliceDir);
				String toolBoxLoc = props.getProperty(TOOLBOX_LOCATION);				
				// A missing value becomes an empty tokenizer, so nextToken throws and both
				// coordinates keep their defaults. For example, "120 45" gives (120, 45), while
				// "120" gives x=120 and the default y.
				StringTokenizer tokenizer = new StringTokenizer(toolBoxLoc == null ? "" : toolBoxLoc);				
				Point defaultLoc = DisplayInfo.getDefaultLocation();
				int xLoc = defaultLoc.x;
				try {
					xLoc = Integer.parseInt(tokenizer.nextToken());
				} catch (Exception ex2) { }
				int yLoc = defaultLoc.y;
				try {
					yLoc = Integer.parseInt(tokenizer.nextToken());
				} catch (Exception ex2) { }
				Mango.getInstance().setToolBoxLocation(new Point(xLoc,yLoc));
				//Obtain custom keyboard shortcuts (function keys start at F2)
				String [] fActions = Mango.getInstance().getAllFunctionKeyActions();
				// Values are written straight into the array returned by getAllFunctionKeyActions;
				// keys missing from the file leave that slot unchanged.
				for (int ctr = 0; ctr < fActions.length; ctr++) {
					str = props.getProperty(F_KEY_PRE + (ctr + 2) + F_KEY_POST);
					if (str != null)
						fActions[ctr] = str;
				}
				//Obtain values for quick keys
				int quickKeyFirst = 0;
				try {
					quickKeyFirst = Integer.parseInt(props.getProperty(QUICK_KEY_FIRST));
				} catch (Exception ex2) { }
				Mango.getInstance().setQuickKeyFirst(quickKeyFirst);
				int quickKeySecond = 0;
				try {
					quickKeySecond = Integer.parseInt(props.getProperty(QUICK_KEY_SECOND));
				} catch (Exception ex2) { }
				Mango.getInstance().setQuickKeySecond(quickKeySecond);
				String disp_type = props.getProperty(DISPLAY_TYPE);
				// Only an exact "Radiological" sets the mode; any other value or a missing key
				// leaves the current mode as it is, rather than setting neurological.
				if(DISPLAY_TYPE_RADIOLOGICAL.equals(disp_type))
				{
					Mango.getInstance().setRadiologicalMode(true);
				}
			} else {
				// No file at all is treated as a first run. loadedBrowserFolder stays false, so a
				// default folder is added below.
				Mango.getInstance().setNewVersion(true);
				FireFoxFix.fixIt();
			}
		} catch (Exception ex) {
			// Settings applied before the failure stay in effect, and the fallback reader then
			// runs on top of them.
			System.err.println("Error reading preferences! " + ex.getMessage());
			ex.printStackTrace();
			//Failed to read preferences -- fall back to the program's reader
			return MangoPreferences.readPreferences();
		} finally {
			// input is null when the file was missing or the failure came before it opened; the
			// resulting exception is swallowed.
			try {input.close();} catch (Exception ex2) { }
		}		
		if (!loadedBrowserFolder) {
			//Add new browser folder
			Mango.getInstance().getImageBrowser().addFolder();
		}
		// True whenever the file existed, even if some of its values were missing or invalid and
		// fell back to defaults.
		return prefFileFound;
	}	
	
}
