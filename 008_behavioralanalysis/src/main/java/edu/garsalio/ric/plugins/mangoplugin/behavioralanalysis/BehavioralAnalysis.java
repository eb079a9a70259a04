/*
 * Measures how strongly a region of interest drawn in the viewer overlaps a multi-category
 * behavioral atlas and shows the result as a graph, a list and coloured slice overlays. A session
 * starts in one of the doOperation entry points, which run initialize to read base-image geometry
 * and the ROI, then loadImage to fetch an atlas volume either from a static cache or by unpacking
 * a bundled resource. Each data volume then flows through setCurrentImage, runCalculation,
 * doCalculation, countData and convertData into currentData, which the graph, the list, export and
 * scripted callers read. The three slice listeners and setListItemSelected redraw the per-plane
 * overlay images from the same atlas fields, so setCurrentImage must run before any calculation or
 * drawing.
 */
package edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.components.MangoSquareButton;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.plugins.mangoplugin.behavioralanalysis.utilities.DesEncrypter;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Acts as the button and combo-box listener, the colour-picker callback, the data source for
 * AnalysisGraph and AnalysisList, and the plugin entry point for both the viewer menu and scripts.
 */
public class BehavioralAnalysis implements ActionListener, AnalysisManager, MangoColorSelectedListener, //
		MangoPlugin, ScriptablePlugin {
	// GUI components
	private AnalysisGraph graph;
	/**
	 * Shows currentData as rows; it is rebuilt whenever a calculation finishes or the data type
	 * changes.
	 */
	private AnalysisList list;
	private JButton exportButton;
	private JButton roiButton;
	private JButton updateButton;
	private JComboBox<String> dataGroupSelectionBox;
	private JComboBox<String> dataTypeSelectionBox;
	private JFrame frame;
	private JTabbedPane tabbedPane;
	/**
	 * Viewer context and volume manager passed in by doOperation; every geometry, ROI and overlay
	 * call goes through viewer.
	 */
	private MangoContext mango;
	private ProgressMeter progressMeter;
	private VolumeManager viewer;
	/**
	 * True when a script runs without a window; all Swing components are then left null and every
	 * UI update is skipped.
	 */
	private boolean headless;
	/**
	 * When true, runCalculation and loadImage work on the calling thread instead of starting
	 * worker threads; only the scripted entry point sets it.
	 */
	private boolean sync;
	/**
	 * Raw voxel counts per subcategory, summed over ROI voxels by countData and zeroed by
	 * clearCounts before every calculation.
	 */
	private double[] counts;
	/**
	 * Values of the selected data type per subcategory; this array is what the graph and list
	 * display and what the scripted entry point returns.
	 */
	private double[] currentData;
	private String initialGroup = DATA_GROUPS[0];

	// Slice display objects
	private boolean selectedListItemAboveThreshold;
	private BufferedImage axialPluginImage;
	private BufferedImage coronalPluginImage;
	private BufferedImage sagittalPluginImage;
	/**
	 * Index into SUB_CATEGORIES of the item chosen in the profile, or -1 when nothing is chosen,
	 * in which case the overlays are cleared.
	 */
	private int selectedListItem = -1;
	private SliceListener axialListener;
	private SliceListener coronalListener;
	private SliceListener sagittalListener;

	// Behavioral data objects
	private double binThresh;
	/**
	 * Set by countData to ROI voxel count divided by WHOLE_BRAIN_VOLUME and used as the expected
	 * proportion in the standardized and Z-score conversions.
	 */
	private double pe;
	/**
	 * Base-image voxel sizes, dimensions and origin come from initialize and convert world
	 * positions into base indices in insideROI; the Data fields come from setCurrentImage and
	 * describe the atlas volume.
	 */
	private double xSizeBase;
	private double xSizeData;
	private double ySizeBase;
	private double ySizeData;
	private double zSizeBase;
	private double zSizeData;
	private int roiVoxels;
	private int selectedDataType;
	private int xDimBase;
	private int xDimData;
	private int yDimBase;
	private int yDimData;
	private int zDimBase;
	private int zDimData;
	/**
	 * Per-category denominators, pointing at SUMS_NORMALS or SUMS_ALL to match whichever atlas is
	 * current.
	 */
	private int[] sums;
	private Coordinate originBase;
	private Coordinate originData;
	private ImageVolume roiVol;
	/**
	 * Bit mask with a single bit set for the chosen ROI colour (1L << colour), tested against ROI
	 * mask values and the ROI used mask.
	 */
	private long roiColorMask;
	private ROIData roi;
	/**
	 * Static so that a loaded atlas is reused by later plugin sessions; behavioralData points at
	 * whichever of the two cached volumes is current.
	 */
	private static ImageVolume behavioralData;
	private static ImageVolume behavioralDataAll;
	private static ImageVolume behavioralDataNormals;

	// Miscellaneous constants
	public static final Color[] COLORS = new Color[] { new Color(255, 128, 128), new Color(128, 255, 128), //
			new Color(99, 153, 222), new Color(255, 166, 80), new Color(128, 255, 255) };
	public static final Dimension START_SIZE = new Dimension(425, 300);
	public static final Icon ICON_EXPORT = new ImageIcon(BehavioralAnalysis.class.getResource("icon_export.png"));
	public static final String ACTION_DATA_GROUP = "ACTION_DATA_GROUP";
	public static final String ACTION_DATA_TYPE = "ACTION_DATA_TYPE";
	public static final String ACTION_EXPORT = "ACTION_EXPORT";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	/**
	 * Only characters 3 to 27 of this string are used, as the key handed to DesEncrypter in
	 * doLoadImage.
	 */
	public static final String DAT = "34edS006tADcAEPaktt3nnOyKtBNuRMg";
	public static final String FILE_SUFFIX = "_profile.csv";
	public static final String IMAGE_FILENAME_ALL = "dat2e";
	public static final String IMAGE_FILENAME_NORMALS = "dat2n";
	public static final String MIN_MANGO_SUPPORTED = "3.7";
	/**
	 * Upper-cased OS name, empty when the property is missing; it drives the MAC flag that picks
	 * the save dialog.
	 */
	public static final String OS = System.getProperty("os.name", "").toUpperCase();
	public static final String OUTPUT_FILENAME1 = "out";
	public static final String OUTPUT_FILENAME2 = "out2";
	public static final String PLUGIN_NAME = "Behavioral Analysis";
	public static final String URL = "http://plugin-site.example/plugin_behavioralanalysis.html";
	public static final String VERSION = "4.0";
	public static final String VERSION_RESOURCE_ID = "http://plugin-site.example/downloads/currentversion-behana40";
	public static final String WEBSITE = "http://plugin-site.example";
	public static final String[] DATA_GROUPS = new String[] { "Normals", "All" };
	public static final String[] MAJOR_CATEGORIES = new String[] { //
			"Action", "Cognition", "Emotion", "Interoception", "Perception" };
	/**
	 * The array index is also the fourth-dimension index of the atlas volume and the index into
	 * counts, currentData and the SUMS tables; the trailing numbers mark each major category's
	 * range.
	 */
	public static final String[] SUB_CATEGORIES = new String[] { //
			"Execution", "Execution.Speech", "Imagination", "Inhibition", "Motor Learning", "Observation", "Preparation", // 0-6
			"Attention", "Language", "Language.Orthography", "Language.Phonology", "Language.Semantics", "Language.Speech", "Language.Syntax", // 7-13
			"Memory", "Memory.Explicit", "Memory.Implicit", "Memory.Working", "Music", "Reasoning", "Social Cognition", "Somatic", "Spatial", "Temporal", // 14-23
			"Intensity", "Negative", "Anger", "Anxiety", "Disgust", "Embarrassment", "Fear", "Guilt", "Punishment/Loss", "Sadness", // 24-33
			"Positive", "Happiness", "Humor", "Reward/Gain", "Valence", // 34-38
			"Baroregulation", "Gastrointestinal/Genitourinary", "Heartbeat Detection", "Hunger", "Osmoregulation", // 39-43
			"Respiration Regulation", "Sexuality", "Sleep", "Thermoregulation", "Thirst", "Vestibular", // 44-49
			"Audition", "Gustation", "Olfaction", "Somesthesis", "Somesthesis.Pain", "Vision", "Vision.Color", "Vision.Motion", "Vision.Shape" }; // 50-58

	// Computed constants
	public static final boolean MAC = OS.indexOf("MAC") != -1;
	public static final int BUFFER_SIZE = 4096;
	public static final int NUM_CATS = SUB_CATEGORIES.length;
	public static final int WHOLE_BRAIN_VOLUME = 243649;
	/**
	 * First subcategory index of each major category, in MAJOR_CATEGORIES order; findMajorCategory
	 * searches this table.
	 */
	public static final int[] SUB_CATEGORY_MIN_INDICES = new int[] { 0, 7, 24, 39, 50 };
	/**
	 * Denominators for the All group and, below, the Normals group, one entry per subcategory in
	 * SUB_CATEGORIES order.
	 */
	public static final int[] SUMS_ALL = new int[] { 13261, 4684, 1881, 5824, 1183, 1886, 1003, 27044, 1373, 3127, //
			2986, 11555, 9767, 1525, 891, 8747, 177, 14651, 3062, 13397, //
			4629, 624, 2225, 611, 472, 6466, 2137, 1469, 1658, 272, //
			4084, 274, 682, 2644, 2838, 3033, 202, 8903, 1671, 127, //
			378, 146, 734, 178, 548, 3649, 308, 735, 201, 241, //
			7381, 1625, 1202, 3637, 6796, 8744, 2439, 3211, 5424 };
	public static final int[] SUMS_NORMALS = new int[] { 10238, 2842, 1497, 3636, 609, 1548, 826, 18264, 722, 1987, //
			2215, 9038, 7019, 1414, 722, 6361, 164, 9115, 3015, 9659, //
			3790, 483, 1735, 485, 203, 3505, 817, 805, 1123, 238, //
			1722, 179, 221, 1221, 1900, 1524, 140, 6346, 1011, 108, //
			356, 69, 229, 178, 530, 2606, 267, 595, 201, 202, //
			5064, 1124, 890, 2829, 4394, 5968, 1394, 2850, 3486 };

	/**
	 * Routes the four action commands; a command matching none of them is ignored.
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals(ACTION_UPDATE)) {
			// Recalculates using the current data type, picking up any ROI edits made since the
			// last run.
			runCalculation(selectedDataType);
		} else if (command.equals(ACTION_DATA_TYPE)) {
			doDataTypeSelected(dataTypeSelectionBox.getSelectedIndex());
		} else if (command.equals(ACTION_EXPORT)) {
			File selectedFile = null;
			// The export file name is built from the loaded image's name plus FILE_SUFFIX, and the
			// dialog opens in that image's folder; a cancelled dialog yields null, which doExport
			// ignores.
			File loadedFile = new File(viewer.getLoadedURI());
			String name = StringUtilities.makeNiceImageName(loadedFile.getName());
			name += FILE_SUFFIX;
			selectedFile = makeSaveFileChooser(frame, loadedFile.getParent(), name);
			doExport(selectedFile);
		} else if (command.equals(ACTION_DATA_GROUP)) {
			doGroupTypeSelected(dataGroupSelectionBox.getSelectedItem().toString());
		}
	}

	/**
	 * Callback executed if the axial slice has changed.
	 */
	public void axialChanged(int slicePosition) {
		if (selectedListItem != -1) { // If an item in the profile is selected...
			drawAxialPluginOverlay(selectedListItem);
		} else {
			clearAxialPluginOverlay();
		}
	}

	/**
	 * Callback executed if the color is selected. The color must be used by a non-empty ROI before a calculation is
	 * performed.
	 */
	public void colorSelected(int roiColor) {
		// Only the new colour is kept; a later calculation tests just this bit.
		roiColorMask = 1L << roiColor;
		// originData is set only by setCurrentImage, so this skips calculating while no atlas has
		// been loaded yet.
		if (originData != null) {
			updateEnabledState(true);
			runCalculation(selectedDataType);
		}
	}

	/**
	 * Callback executed if the coronal slice has changed.
	 */
	public void coronalChanged(int slicePosition) {
		if (selectedListItem != -1) { // If an item in the profile is selected...
			drawCoronalPluginOverlay(selectedListItem);
		} else {
			clearCoronalPluginOverlay();
		}
	}

	/**
	 * Callback executed when the user opens the plugin.
	 */
	public void doOperation(MangoContext mango, VolumeManager viewer) {
		// Listeners are registered for planes 0, 1 and 2 (axial, coronal, sagittal) and are
		// removed again in the window's windowClosed handler.
		this.mango = mango;
		this.viewer = viewer;

		axialListener = new SliceListener() {
			public void sliceChanged(int slicePosition, int sliceDirection, boolean main) {
				axialChanged(slicePosition);
			}
		};

		coronalListener = new SliceListener() {
			public void sliceChanged(int slicePosition, int sliceDirection, boolean main) {
				coronalChanged(slicePosition);
			}
		};

		sagittalListener = new SliceListener() {
			public void sliceChanged(int slicePosition, int sliceDirection, boolean main) {
				sagittalChanged(slicePosition);
			}
		};

		viewer.addSliceListener(axialListener, 0);
		viewer.addSliceListener(coronalListener, 1);
		viewer.addSliceListener(sagittalListener, 2);

		// Overlay images must exist before any slice callback draws, and initialize must run
		// before createUI because the combo boxes read selectedDataType and the base geometry.
		makePluginOverlaySlices();
		initialize();
		createUI();
		// The GUI path always starts on the Normals group and loads off the event thread, because
		// sync is false here.
		loadImage(IMAGE_FILENAME_NORMALS, false);
	}

	/**
	 * Callback executed when a script invokes the plugin.
	 */
	public Object doOperation(MangoContext mango, VolumeManager viewer, boolean headless, String... args) {
		// Expects args in the order that doCalculation records: group name, data type index,
		// colour mask; anything but the first group name selects the All group.
		this.mango = mango;
		this.viewer = viewer;
		this.headless = headless;
		// Forcing sync makes loadImage and the calculation finish before this method returns, so
		// currentData is already filled in.
		this.sync = true;

		initialize();

		if (args[0].equals(DATA_GROUPS[0])) {
			initialGroup = DATA_GROUPS[0];
		} else {
			initialGroup = DATA_GROUPS[1];
		}

		// Parsed after initialize so the scripted values replace its defaults; a non-numeric
		// argument throws NumberFormatException.
		selectedDataType = Integer.parseInt(args[1]);
		roiColorMask = Long.parseLong(args[2]);

		if (!this.headless) {
			makePluginOverlaySlices();
			createUI();
		}

		if (initialGroup.equals(DATA_GROUPS[0])) {
			loadImage(IMAGE_FILENAME_NORMALS, true);
		} else {
			loadImage(IMAGE_FILENAME_ALL, true);
		}

		return currentData;
	}

	@Deprecated
	public void doOperation(MangoData data, ViewerController con) {
	}

	public int findMajorCategory(int index) {
		// Returns the first range whose next start exceeds index; for example, 10 fails 10 < 7,
		// then passes 10 < 24 and yields 1 (Cognition), while 55 passes no test and falls through
		// to 4 (Perception).
		for (int ctr = 0; ctr < SUB_CATEGORY_MIN_INDICES.length - 1; ctr++) {
			if (index < SUB_CATEGORY_MIN_INDICES[ctr + 1]) {
				return ctr;
			}
		}
		return SUB_CATEGORY_MIN_INDICES.length - 1;
	}

	/**
	 * Returns {major category name, subcategory name}; doExport writes them in the reverse order.
	 */
	public String[] getCategoryNames(int index) {
		String[] names = new String[2];
		names[0] = MAJOR_CATEGORIES[findMajorCategory(index)];
		names[1] = SUB_CATEGORIES[index];
		return names;
	}

	public Color getColor(int index) {
		return COLORS[index];
	}

	public int getListItemSelected() {
		return selectedListItem;
	}

	public String getMajorCategory(int index) {
		return MAJOR_CATEGORIES[index];
	}

	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}

	public int getNumCategories() {
		return NUM_CATS;
	}

	public int getNumMajorCategories() {
		return MAJOR_CATEGORIES.length;
	}

	public String getPluginName() {
		return PLUGIN_NAME;
	}

	/**
	 * Returns null after logging if URL cannot be parsed.
	 */
	public URL getPluginURL() {
		try {
			return new URL(URL);
		} catch (MalformedURLException ex) {
			AppLogger.warn(ex);
		}
		return null;
	}

	public Dimension getStartSize() {
		return START_SIZE;
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Reports a newer version only when the website is reachable but the resource for this version
	 * is missing; any exception is logged and reported as false.
	 */
	public boolean hasNewerVersion() {
		try {
			if (!URLUtilities.urlExists(WEBSITE)) {
				return false;
			}
			return !URLUtilities.urlExists(VERSION_RESOURCE_ID);
		} catch (Exception ex) {
			AppLogger.warn(ex);
		}
		return false;
	}

	public boolean isSelectedDataTypeZscore() {
		// Data type 3 is the Z-score choice of convertData.
		return selectedDataType == 3;
	}

	/**
	 * Callback executed if the sagittal slice has changed.
	 */
	public void sagittalChanged(int slicePosition) {
		if (selectedListItem != -1) { // If an item in the profile is selected...
			drawSagittalPluginOverlay(selectedListItem);
		} else {
			clearSagittalPluginOverlay();
		}
	}

	/**
	 * Sets the state of the item in the profile.
	 * 
	 * @param index
	 *            - the index in the profile
	 * @param aboveThreshold
	 *            - True if the selected item is above threshold; false otherwise
	 */
	public void setListItemSelected(int index, boolean aboveThreshold) {
		selectedListItem = index;
		selectedListItemAboveThreshold = aboveThreshold;

		// Redraws all three planes at the viewer's current position so the overlays follow the new
		// selection without a slice change.
		Coordinate current = viewer.getCurrentPosition();
		axialChanged(current.zInt);
		coronalChanged(current.yInt);
		sagittalChanged(current.xInt);

		viewer.updateViewer();
	}

	private void clearAxialPluginOverlay() {
		int xDim = axialPluginImage.getWidth();
		int yDim = axialPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				// Writing zero makes every pixel fully transparent, removing whatever the previous
				// draw painted.
				axialPluginImage.setRGB(ctrX, ctrY, 0x00000000);
				axialPluginImage.setRGB(ctrX, ctrY, 0x00000000);
			}
		}
	}

	private void clearCoronalPluginOverlay() {
		int xDim = coronalPluginImage.getWidth();
		int yDim = coronalPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				coronalPluginImage.setRGB(ctrX, ctrY, 0x00000000);
				coronalPluginImage.setRGB(ctrX, ctrY, 0x00000000);
			}
		}
	}

	private void clearCounts() {
		for (int ctrT = 0; ctrT < NUM_CATS; ctrT++) {
			counts[ctrT] = 0.0;
		}
	}

	private void clearSagittalPluginOverlay() {
		int xDim = sagittalPluginImage.getWidth();
		int yDim = sagittalPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				sagittalPluginImage.setRGB(ctrX, ctrY, 0x00000000);
				sagittalPluginImage.setRGB(ctrX, ctrY, 0x00000000);
			}
		}
	}

	/**
	 * Converts an axial slice index from the behavioral data to an axial slice index in the base image.
	 */
	private int convertAxialDataSliceToImageSlice(int slice) {
		// Data slice index to world z: offset from the data origin times the voxel size, negated
		// so higher indices move downward; for example, slice 40 with origin 36 and size 2 gives
		// -8, which the viewer then maps to a base index.
		double worldSlice = (slice - originData.zInt) * -zSizeData;
		Coordinate start = new Coordinate(0, 0, worldSlice);
		viewer.convertWorldToIndexCoordinate(start);
		return start.zInt;
	}

	/**
	 * Converts a coronal slice index from the behavioral data to a coronal slice index in the base image.
	 */
	private int convertCoronalDataSliceToImageSlice(int slice) {
		double worldSlice = (slice - originData.yInt) * -ySizeData;
		Coordinate start = new Coordinate(0, worldSlice, 0);
		viewer.convertWorldToIndexCoordinate(start);
		return start.yInt;
	}

	/**
	 * Converts the current data to the appropriate conversion type.
	 */
	private void convertData(int index) {
		// Data types: 0 raw counts, 1 fractional, 2 standardized, 3 Z-score; any other index
		// leaves currentData unchanged.
		if (index == 0) {
			for (int ctr = 0; ctr < NUM_CATS; ctr++) {
				currentData[ctr] = counts[ctr];
			}
		} else if (index == 1) {
			for (int ctr = 0; ctr < NUM_CATS; ctr++) {
				currentData[ctr] = convertToFractional(ctr);
			}
		} else if (index == 2) {
			for (int ctr = 0; ctr < NUM_CATS; ctr++) {
				currentData[ctr] = convertToStandardized(ctr);
			}
		} else if (index == 3) {
			for (int ctr = 0; ctr < NUM_CATS; ctr++) {
				currentData[ctr] = convertToZscore(ctr);
			}
		}
	}

	/**
	 * Converts a sagittal slice index from the behavioral data to a sagittal slice index in the base image.
	 */
	private int convertSagittalDataSliceToImageSlice(int slice) {
		// Unlike the axial and coronal cases, x is not negated, because x world positions grow
		// with the index.
		double worldSlice = (slice - originData.xInt) * xSizeData;
		Coordinate start = new Coordinate(worldSlice, 0, 0);
		viewer.convertWorldToIndexCoordinate(start);
		return start.xInt;
	}

	private double convertToFractional(int index) {
		// Share of the category's total that falls inside the ROI; for example, 50 counts over a
		// sum of 1000 gives 0.05.
		return counts[index] / (double) sums[index];
	}

	private double convertToStandardized(int index) {
		// Relative excess over the expected proportion pe; with 0.05 observed and pe 0.01 the
		// result is (0.05 - 0.01) / 0.01 = 4.0.
		return (counts[index] / (double) sums[index] - pe) / pe;
	}

	/**
	 * Two-proportion Z-score; with po 0.05, pe 0.01 and sum 1000: num 0.04, temp 0.0475 + 0.0099 =
	 * 0.0574, den sqrt(0.0000574) ≈ 0.00758, result ≈ 5.28.
	 */
	private double convertToZscore(int index) {
		double po = counts[index] / (double) sums[index];
		double num = (po - pe);
		double temp = po * (1.0 - po) + pe * (1.0 - pe);
		double den = Math.pow((temp / (double) sums[index]), 0.5);
		return num / den;
	}

	private void countData() {
		ProgressMeter progress = null;
		if (viewer != null) {
			progress = viewer.makeProgressMeter();
			progress.setDescription("Calculating");
			// The meter advances one step per atlas z-slice, from 0 to zDimData.
			progress.start(0, 0, zDimData, true);
		}

		// World position of atlas voxel (0,0,0); inside the loops x grows by xSizeData while y and
		// z shrink, matching the sign rules of the convert...DataSliceToImageSlice methods.
		double xLocStart = (0 - originData.xInt) * xSizeData;
		double yLocStart = (originData.yInt - 0) * ySizeData;
		double zLocStart = (originData.zInt - 0) * zSizeData;
		double zLoc = zLocStart;
		roiVoxels = 0;

		for (int ctrZ = 0; ctrZ < zDimData; ctrZ++) {
			double yLoc = yLocStart;
			if (progress != null) {
				progress.setValue(ctrZ);
			}
			for (int ctrY = 0; ctrY < yDimData; ctrY++) {
				double xLoc = xLocStart;
				for (int ctrX = 0; ctrX < xDimData; ctrX++) {
					// Each atlas voxel is tested at its world centre against the base-image ROI,
					// so the two volumes may differ in size and resolution.
					if (insideROI(xLoc, yLoc, zLoc)) {
						roiVoxels++;
						for (int ctrT = 0; ctrT < NUM_CATS; ctrT++) {
							// Adds the atlas value for every subcategory at this voxel; the
							// volume's fourth index is the subcategory.
							counts[ctrT] += (int) behavioralData.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT);
						}
					}
					xLoc += xSizeData;
				}
				yLoc -= ySizeData;
			}
			zLoc -= zSizeData;
		}
		// pe depends on the ROI voxel count just gathered, so it must be computed after the loop
		// and before convertData runs.
		pe = (double) roiVoxels / (double) WHOLE_BRAIN_VOLUME;
		if (progress != null) {
			progress.setValue(progress.getMax());
		}
	}

	private void createUI() {
		// The list tab is shown first; both views read currentData through this object's
		// AnalysisManager methods.
		graph = new AnalysisGraph(this, 3);
		list = new AnalysisList(this);

		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Graph", graph);
		tabbedPane.addTab("List", list);
		tabbedPane.setSelectedIndex(1);

		roiButton = mango.createColorPickerButton(viewer, this, true);

		// DATA_TYPES comes from AnalysisManager; the box starts on the type set by initialize or
		// by the script arguments.
		dataTypeSelectionBox = new JComboBox<String>(DATA_TYPES);
		dataTypeSelectionBox.setSelectedIndex(selectedDataType);
		dataTypeSelectionBox.setActionCommand(ACTION_DATA_TYPE);
		dataTypeSelectionBox.addActionListener(this);
		dataTypeSelectionBox.setMaximumSize(dataTypeSelectionBox.getPreferredSize());

		dataGroupSelectionBox = new JComboBox<String>(DATA_GROUPS);
		dataGroupSelectionBox.setSelectedItem(initialGroup);
		dataGroupSelectionBox.setActionCommand(ACTION_DATA_GROUP);
		dataGroupSelectionBox.addActionListener(this);
		dataGroupSelectionBox.setMaximumSize(dataGroupSelectionBox.getPreferredSize());

		exportButton = new MangoSquareButton(ICON_EXPORT);
		exportButton.addActionListener(this);
		exportButton.setActionCommand(ACTION_EXPORT);

		JPanel exportButtonPanel = new JPanel();
		exportButtonPanel.setLayout(new BoxLayout(exportButtonPanel, BoxLayout.X_AXIS));
		exportButtonPanel.add(exportButton);
		exportButtonPanel.setBackground(Color.WHITE);

		updateButton = new JButton("Update");
		updateButton.addActionListener(this);
		updateButton.setActionCommand(ACTION_UPDATE);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(roiButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(dataTypeSelectionBox);
		buttonPanel.add(dataGroupSelectionBox);
		buttonPanel.add(updateButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(exportButtonPanel);
		buttonPanel.add(Box.createHorizontalGlue());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(tabbedPane);
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(8));

		frame = new JFrame();
		frame.addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent e) {
			}

			// Undoes the listener and overlay registrations made in doOperation once the frame is
			// disposed.
			public void windowClosed(WindowEvent e) {
				viewer.removePluginOverlay(axialPluginImage, 0);
				viewer.removePluginOverlay(coronalPluginImage, 1);
				viewer.removePluginOverlay(sagittalPluginImage, 2);
				viewer.removeSliceListener(axialListener, 0);
				viewer.removeSliceListener(coronalListener, 1);
				viewer.removeSliceListener(sagittalListener, 2);
			}

			public void windowClosing(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowOpened(WindowEvent e) {
			}
		});
		frame.setContentPane(mainPanel);
		frame.pack();
		frame.setResizable(false);
		frame.setTitle(PLUGIN_NAME + " v" + VERSION);
		viewer.associatePluginWindow(PLUGIN_NAME, frame);
		frame.setLocation(viewer.findGoodPluginWindowLocation(frame.getSize()));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Controls stay disabled until an atlas is loaded and volumeDataLoaded or loadImage
		// enables them.
		updateEnabledState(false);
		frame.setVisible(true);

		// Puts the viewers into world coordinates, the space in which the overlays are placed.
		mango.setWorldMode(true);
		mango.updateViewers();
	}

	/**
	 * Synchronized so that worker threads started by quick repeated requests cannot interleave
	 * their writes to counts and currentData.
	 */
	private synchronized void doCalculation(int selectedIndex) {
		clearCounts();
		long used = roi.getUsedMask();
		// If no ROI voxel uses the chosen colour, counting is skipped and counts stay at zero.
		if ((used & roiColorMask) != 0) {
			countData();
		}
		if (!headless) {
			// Records the group, data type and colour mask as quoted strings, in the argument
			// order that the scripted doOperation parses.
			viewer.recordPluginAction(PLUGIN_NAME, //
					new String[] { "\"" + dataGroupSelectionBox.getSelectedItem().toString() + "\"", //
							"\"" + selectedIndex + "\"", "\"" + roiColorMask + "\"" });
		}
		convertData(selectedIndex);
	}

	private void doDataTypeSelected(int val) {
		selectedDataType = val;
		// Changing the type only re-converts the existing counts; no recount is done, and the
		// overlay selection is cleared.
		convertData(selectedDataType);
		graph.updateGraph(currentData, selectedDataType);
		list.updateList(currentData, selectedDataType);
		setListItemSelected(-1, false);
		list.showInfoLabel(selectedDataType == 3);
	}

	private void doExport(File selectedFile) {
		if (selectedFile != null) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				// Writes a title line, a blank line and a header, then one row per subcategory
				// holding all four measures, whichever type is currently shown.
				writer.println(PLUGIN_NAME + " Plugin v" + VERSION);
				writer.println();
				writer.println("Category,Domain,Raw Counts,Fractional,Standardized,Z-score");
				for (int ctr = 0; ctr < NUM_CATS; ctr++) {
					String[] names = getCategoryNames(ctr);
					writer.println(names[1] + "," + names[0] + "," + (int) counts[ctr] + "," //
							+ convertToFractional(ctr) + "," + convertToStandardized(ctr) + "," + convertToZscore(ctr));
				}
			} catch (Exception ex) {
				AppLogger.error(ex);
			} finally {
				try {
					writer.close();
				} catch (Exception ex) {
					AppLogger.warn(ex);
				}
			}
		}
	}

	private void doGroupTypeSelected(String group) {
		if (group.equals(DATA_GROUPS[0])) {
			// The group switch reuses a cached atlas when there is one; otherwise it loads in the
			// background unless sync is set.
			loadImage(IMAGE_FILENAME_NORMALS, sync);
		} else {
			loadImage(IMAGE_FILENAME_ALL, sync);
		}
		setListItemSelected(-1, false);
	}

	private ImageVolume doLoadImage(String name) {
		BufferedInputStream fileRead = null;
		BufferedOutputStream fileWrite = null;
		ImageVolume vol = null;
		try {
			// The bundled resource is first copied to a temp file in BUFFER_SIZE chunks, then
			// decrypted into a second temp file that the viewer reads as a volume; both files are
			// deleted on JVM exit.
			File dataFile = File.createTempFile(OUTPUT_FILENAME1, null);
			dataFile.deleteOnExit();
			fileRead = new BufferedInputStream(BehavioralAnalysis.class.getResourceAsStream(name));
			fileWrite = new BufferedOutputStream(new FileOutputStream(dataFile));
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = fileRead.read(buffer);
			while (bytesRead != -1) {
				fileWrite.write(buffer, 0, bytesRead);
				bytesRead = fileRead.read(buffer);
			}
			try {
				fileRead.close();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}
			try {
				fileWrite.close();
			} catch (Exception ex) {
				AppLogger.warn(ex);
			}
			// The decryption key is a fixed substring of DAT, characters 3 to 27.
			DesEncrypter des = new DesEncrypter(DAT.substring(3, 28));
			File fileIn = dataFile;
			File fileOut = File.createTempFile(OUTPUT_FILENAME2, null);
			FileOutputStream out = null;
			FileInputStream in = null;
			try {
				out = new FileOutputStream(fileOut);
				in = new FileInputStream(fileIn);
				des.decrypt(in, out);
			} catch (Throwable ex) {
				AppLogger.error(ex);
			} finally {
				try {
					in.close();
				} catch (Exception ex) {
					AppLogger.warn(ex);
				}
				try {
					out.close();
				} catch (Exception ex) {
					AppLogger.warn(ex);
				}
			}
			dataFile = fileOut;
			dataFile.deleteOnExit();
			vol = viewer.makeNewVolume();
			// Read-only, and read in the calling thread, so the volume is complete when readFiles
			// returns and setCurrentImage can read its geometry.
			vol.setReadOnly(true);
			vol.setForceLoadInThead(true);
			vol.readFiles(dataFile.toURI());
		} catch (Exception ex) {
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
		return vol;
	}

	/**
	 * Draws the selected item in the axial plane.
	 * 
	 * @param point
	 *            the index of the selected item
	 */
	private void drawAxialPluginOverlay(int point) {
		// Paints, in the current axial base slice, every atlas voxel with a positive value for
		// subcategory point, taking all atlas z-slices within one base slice of the current one.
		int slice = viewer.getCurrentPosition().zInt;
		clearAxialPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int xDim = id.getX();
			int yDim = id.getY();
			double xLocStart = (0 - originData.xInt) * xSizeData;
			double yLocStart = (originData.yInt - 0) * ySizeData;
			List<Integer> dataSlices = findAxialSlices(slice);
			// Grey is used when the item is below threshold; otherwise the major category's colour
			// is used, and the OR with 0xff000000 keeps it fully opaque.
			int color = selectedListItemAboveThreshold ? getColor(findMajorCategory(selectedListItem)).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				double yLoc = yLocStart;
				for (int ctrY = 0; ctrY < yDimData; ctrY++) {
					double xLoc = xLocStart;
					for (int ctrX = 0; ctrX < xDimData; ctrX++) {
						Coordinate coor = new Coordinate(xLoc, yLoc, 0.0);
						viewer.convertWorldToIndexCoordinate(coor);
						// Base coordinates outside the overlay image are skipped so setRGB never
						// leaves the image.
						if (coor.xInt >= 0 && coor.xInt < xDim && coor.yInt >= 0 && coor.yInt < yDim && //
								behavioralData.getNativeIntegerValueAtIndex(ctrX, ctrY, dataSlice, point) > 0L) {
							axialPluginImage.setRGB(coor.xInt, coor.yInt, 0xff000000 | color);
						}
						xLoc += xSizeData;
					}
					yLoc -= ySizeData;
				}
			}
		}
	}

	/**
	 * Draws the selected item in the coronal plane.
	 * 
	 * @param point
	 *            the index of the selected item
	 */
	private void drawCoronalPluginOverlay(int point) {
		int slice = viewer.getCurrentPosition().yInt;
		clearCoronalPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int xDim = id.getX();
			int zDim = id.getZ();
			double xLocStart = (0 - originData.xInt) * xSizeData;
			double zLocStart = (originData.zInt - 0) * zSizeData;
			List<Integer> dataSlices = findCoronalSlices(slice);
			// Same scheme as the axial overlay, with the atlas coronal index fixed and the image
			// laid out as x by z.
			int color = selectedListItemAboveThreshold ? getColor(findMajorCategory(selectedListItem)).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				double zLoc = zLocStart;
				for (int ctrZ = 0; ctrZ < zDimData; ctrZ++) {
					double xLoc = xLocStart;
					for (int ctrX = 0; ctrX < xDimData; ctrX++) {
						Coordinate coor = new Coordinate(xLoc, 0.0, zLoc);
						viewer.convertWorldToIndexCoordinate(coor);
						if (coor.xInt >= 0 && coor.xInt < xDim && coor.zInt >= 0 && coor.zInt < zDim && //
								behavioralData.getNativeIntegerValueAtIndex(ctrX, dataSlice, ctrZ, point) > 0L) {
							coronalPluginImage.setRGB(coor.xInt, coor.zInt, 0xff000000 | color);
						}
						xLoc += xSizeData;
					}
					zLoc -= zSizeData;
				}
			}
		}
	}

	/**
	 * Draws the selected item in the sagittal plane.
	 * 
	 * @param point
	 *            the index of the selected item
	 */
	private void drawSagittalPluginOverlay(int point) {
		int slice = viewer.getCurrentPosition().xInt;
		clearSagittalPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int zDim = id.getZ();
			int yDim = id.getY();
			double yLocStart = (originData.yInt - 0) * ySizeData;
			double zLocStart = (originData.zInt - 0) * zSizeData;
			List<Integer> dataSlices = findSagittalSlices(slice);
			int color = selectedListItemAboveThreshold ? getColor(findMajorCategory(selectedListItem)).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				double zLoc = zLocStart;
				for (int ctrZ = 0; ctrZ < zDimData; ctrZ++) {
					double yLoc = yLocStart;
					for (int ctrY = 0; ctrY < yDimData; ctrY++) {
						Coordinate coor = new Coordinate(0.0, yLoc, zLoc);
						viewer.convertWorldToIndexCoordinate(coor);
						if (coor.yInt >= 0 && coor.yInt < yDim && coor.zInt >= 0 && coor.zInt < zDim && //
								behavioralData.getNativeIntegerValueAtIndex(dataSlice, ctrY, ctrZ, point) > 0L) {
							// The sagittal overlay uses base y as the image column and base z as
							// the image row.
							sagittalPluginImage.setRGB(coor.yInt, coor.zInt, 0xff000000 | color);
						}
						yLoc -= ySizeData;
					}
					zLoc -= zSizeData;
				}
			}
		}
	}

	/**
	 * Collects every atlas slice that maps within one base slice of imageSlice; a coarser atlas
	 * grid or an empty match both work, and an empty list draws nothing.
	 */
	private List<Integer> findAxialSlices(int imageSlice) {
		List<Integer> list = new ArrayList<Integer>();
		for (int ctr = 0; ctr < zDimData; ctr++) {
			int slice = convertAxialDataSliceToImageSlice(ctr);
			if (Math.abs(imageSlice - slice) <= 1) {
				list.add(ctr);
			}
		}
		return list;
	}

	private List<Integer> findCoronalSlices(int imageSlice) {
		List<Integer> list = new ArrayList<Integer>();
		for (int ctr = 0; ctr < yDimData; ctr++) {
			int slice = convertCoronalDataSliceToImageSlice(ctr);
			if (Math.abs(imageSlice - slice) <= 1) {
				list.add(ctr);
			}
		}
		return list;
	}

	private List<Integer> findSagittalSlices(int imageSlice) {
		List<Integer> list = new ArrayList<Integer>();
		for (int ctr = 0; ctr < xDimData; ctr++) {
			int slice = convertSagittalDataSliceToImageSlice(ctr);
			if (Math.abs(imageSlice - slice) <= 1) {
				list.add(ctr);
			}
		}
		return list;
	}

	private void initialize() {
		// Allocates result arrays and sets the defaults of Z-score type and the viewer's current
		// ROI colour; the scripted path overrides both afterwards.
		counts = new double[NUM_CATS];
		currentData = new double[NUM_CATS];
		selectedDataType = 3;
		roi = viewer.getRoiData();
		int roiColor = viewer.getRoiColor();
		roiColorMask = 1L << roiColor;
		originBase = viewer.getBaseVolume().getOrigin();
		ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
		xDimBase = id.getX();
		yDimBase = id.getY();
		zDimBase = id.getZ();
		VoxelDimensions vd = viewer.getBaseVolume().getVoxelDimensions();
		xSizeBase = vd.getXSize();
		ySizeBase = vd.getYSize();
		zSizeBase = vd.getZSize();
	}

	private boolean insideROI(double xLoc, double yLoc, double zLoc) {
		// World to base index: divide by voxel size and add the origin, negating y and z to match
		// countData's stepping; indices are rounded to the nearest voxel.
		int xIndex = (int) Math.round(xLoc / xSizeBase + originBase.xInt);
		int yIndex = (int) Math.round(yLoc / -ySizeBase + originBase.yInt);
		int zIndex = (int) Math.round(zLoc / -zSizeBase + originBase.zInt);
		if (roi != null) {
			if (xIndex >= 0 && yIndex >= 0 && zIndex >= 0 && //
					xIndex < xDimBase && yIndex < yDimBase && zIndex < zDimBase) {
				// A voxel counts when its ROI mask has the chosen colour bit; positions outside
				// the base image always count as outside.
				return (roi.getMaskValue(xIndex, yIndex, zIndex) & roiColorMask) != 0;
			} else {
				return false;
			}
		} else {
			if (xIndex >= 0 && yIndex >= 0 && zIndex >= 0 && //
					xIndex < xDimBase && yIndex < yDimBase && zIndex < zDimBase) {
				// With no ROI data, membership is a voxel value above binThresh in roiVol.
				return roiVol.getVoxelValueAtIndex(xIndex, yIndex, zIndex) > binThresh;
			} else {
				return false;
			}
		}
	}

	/**
	 * Three paths: a cached volume is made current and recalculated at once; with sameThread it is
	 * loaded and calculated inline; otherwise a worker thread loads it, and volumeDataLoaded
	 * starts the calculation.
	 */
	private void loadImage(String name, boolean sameThread) {
		if (name.equals(IMAGE_FILENAME_ALL)) {
			if (behavioralDataAll != null) {
				setCurrentImage(behavioralDataAll);
				// sums must be swapped together with the volume so the conversions divide by the
				// group's own totals.
				sums = SUMS_ALL;
				updateEnabledState(true);
				runCalculation(selectedDataType);
			} else if (sameThread) {
				startLoadingProgressBar();
				behavioralDataAll = doLoadImage(IMAGE_FILENAME_ALL);
				setCurrentImage(behavioralDataAll);
				sums = SUMS_ALL;
				volumeDataLoaded(sameThread);
			} else {
				Thread workThread = new Thread(new Runnable() {
					public void run() {
						startLoadingProgressBar();
						behavioralDataAll = doLoadImage(IMAGE_FILENAME_ALL);
						setCurrentImage(behavioralDataAll);
						sums = SUMS_ALL;
						volumeDataLoaded(sameThread);
					}
				}, "BehavioralAnalysis.loadImage() Thread");
				workThread.start();
			}
		} else if (name.equals(IMAGE_FILENAME_NORMALS)) {
			if (behavioralDataNormals != null) {
				setCurrentImage(behavioralDataNormals);
				sums = SUMS_NORMALS;
				updateEnabledState(true);
				runCalculation(selectedDataType);
			} else if (sameThread) {
				startLoadingProgressBar();
				behavioralDataNormals = doLoadImage(IMAGE_FILENAME_NORMALS);
				setCurrentImage(behavioralDataNormals);
				sums = SUMS_NORMALS;
				volumeDataLoaded(sameThread);
			} else {
				Thread workThread = new Thread(new Runnable() {
					public void run() {
						startLoadingProgressBar();
						behavioralDataNormals = doLoadImage(IMAGE_FILENAME_NORMALS);
						setCurrentImage(behavioralDataNormals);
						sums = SUMS_NORMALS;
						volumeDataLoaded(sameThread);
					}
				}, "BehavioralAnalysis.loadImage() Thread");
				workThread.start();
			}
		}
	}

	private void makePluginOverlaySlices() {
		// One overlay image per plane, 0 axial, 1 coronal, 2 sagittal, matching the slice listener
		// indices.
		axialPluginImage = viewer.makePluginOverlay(0);
		coronalPluginImage = viewer.makePluginOverlay(1);
		sagittalPluginImage = viewer.makePluginOverlay(2);
	}

	private File makeSaveFileChooser(Object aFrame, String startDirectory, String filename) {
		// On macOS a native FileDialog is used, and the extension of the suggested name is added
		// back when the user types a name without a dot.
		if (MAC) {
			FileDialog fileDialog = null;

			String ext = null;
			if (filename.indexOf(".") != -1) {
				ext = filename.substring(filename.lastIndexOf("."));
			}

			// Only a Frame or Dialog owner can parent the dialog; any other owner returns null.
			if (aFrame instanceof Frame) {
				fileDialog = new FileDialog((Frame) aFrame, "Save File", FileDialog.SAVE);
			} else if (aFrame instanceof Dialog) {
				fileDialog = new FileDialog((Dialog) aFrame, "Save File", FileDialog.SAVE);
			}

			if (fileDialog != null) {
				fileDialog.setDirectory(startDirectory);
				fileDialog.setFile(filename);
				fileDialog.setVisible(true);
				String selectedFileString = fileDialog.getFile();
				String selectedDirString = fileDialog.getDirectory();

				File selectedFile = null;
				if (selectedFileString != null && selectedFileString.length() > 0) {
					if ((ext != null) && (selectedFileString.indexOf(".") == -1)) {
						selectedFileString += ext;
					}

					selectedFile = new File(selectedDirString, selectedFileString);
				}

				return selectedFile;
			}

			return null;
		} else { // assume Windows/Linux
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(new File(startDirectory));
			fileChooser.setSelectedFile(new File(startDirectory, filename));
			// Returns null unless the user approves the save.
			int value = fileChooser.showSaveDialog(null);
			File selectedFile = null;
			if (value == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
			return selectedFile;
		}
	}

	private void runCalculation(final int selectedIndex) {
		// In sync mode the calculation runs on the caller's thread and only the view update is
		// posted to the event thread, so results are ready when this returns.
		if (sync) {
			doCalculation(selectedIndex);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!headless) {
						graph.updateGraph(currentData, selectedDataType);
						list.updateList(currentData, selectedDataType);
					}
				}
			});
		} else {
			// Otherwise the counting runs on a new thread and the graph and list refresh on the
			// event thread when it ends.
			Thread workThread = new Thread(new Runnable() {
				public void run() {
					doCalculation(selectedIndex);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							graph.updateGraph(currentData, selectedDataType);
							list.updateList(currentData, selectedDataType);
						}
					});
				}
			}, "BehavioralAnalysis.doCalculation() Thread");
			workThread.start();
		}
	}

	private void setCurrentImage(ImageVolume vol) {
		// Copies the atlas geometry into fields used by counting, slice conversion and drawing; a
		// null volume throws here.
		behavioralData = vol;
		xDimData = behavioralData.getXDim();
		yDimData = behavioralData.getYDim();
		zDimData = behavioralData.getZDim();
		xSizeData = behavioralData.getXSize();
		ySizeData = behavioralData.getYSize();
		zSizeData = behavioralData.getZSize();
		originData = behavioralData.getOrigin();
	}

	private void startLoadingProgressBar() {
		if (viewer != null) {
			progressMeter = viewer.makeProgressMeter();
			// Indeterminate mode because the load length is unknown; stopLoadingProgressBar later
			// sets the meter to its maximum.
			progressMeter.start(0, 0, 100);
			progressMeter.setIndeterminateMode(true);
		}
	}

	private void stopLoadingProgressBar() {
		if (progressMeter != null) {
			progressMeter.setValue(progressMeter.getMax());
			updateEnabledState(true);
		}
	}

	private void updateEnabledState(boolean bool) {
		// Headless runs never create these components, so the check avoids touching null fields.
		if (!headless) {
			updateButton.setEnabled(bool);
			dataTypeSelectionBox.setEnabled(bool);
			dataGroupSelectionBox.setEnabled(bool);
			exportButton.setEnabled(bool);
		}
	}

	private void volumeDataLoaded(boolean sameThread) {
		// Reached only after a fresh load; the cached path in loadImage does the enabling and
		// calculation itself.
		stopLoadingProgressBar();
		updateEnabledState(true);
		runCalculation(selectedDataType);
	}
}
