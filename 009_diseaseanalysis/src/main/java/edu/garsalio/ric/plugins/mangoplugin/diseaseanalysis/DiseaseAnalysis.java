package edu.garsalio.ric.plugins.mangoplugin.diseaseanalysis;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.MangoStyle;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Plugin that counts, for each disease category, the voxels of a four-dimensional data volume (one
 * binary frame per category) that fall inside the selected ROI color. It turns those counts into
 * raw, fractional, standardized or z-score values, shows them as a graph and a list, and paints the
 * voxels of a selected category over the axial, coronal and sagittal slices.
 * <p>
 * Colours of the disease categories, chosen by the first letter of their ICD code: F (mental and
 * behavioural disorders), G (diseases of the nervous system), and COLORS[0] for any other code.
 * The graph draws the code in its colour over the grey plot and the list fills the code's cell
 * with it under black text, so all three are light.
 */
public class DiseaseAnalysis implements ActionListener, AnalysisManager, MangoColorSelectedListener, //
		MangoPlugin, ScriptablePlugin {

	public static final Color COLOR_F = new Color(255, 128, 128);
	public static final Color COLOR_G = new Color(128, 255, 255);
	public static final Color[] COLORS = { Color.LIGHT_GRAY };

	// GUI components
	private AnalysisGraph graph;
	private AnalysisList list;
	private JButton exportButton;
	private JButton updateButton;
	private JComboBox<String> dataTypeSelectionBox;
	private JFrame frame;
	private MangoContext mango;
	private VolumeManager viewer;
	private boolean headless;
	private boolean sync;
	private double[] counts;
	private double[] currentData;

	// Slice display objects
	private boolean selectedListItemAboveThreshold;
	private BufferedImage axialPluginImage;
	private BufferedImage coronalPluginImage;
	private BufferedImage sagittalPluginImage;
	private int selectedListItem = -1;
	private SliceListener sliceListener;

	// Disease data objects
	private double pe;
	private double xSizeBase;
	private double xSizeData;
	private double ySizeBase;
	private double ySizeData;
	private double zSizeBase;
	private double zSizeData;
	private int coveredVoxels;
	private int roiVoxels;
	private int selectedDataType;
	private int xDimBase;
	private int xDimData;
	private int yDimBase;
	private int yDimData;
	private int zDimBase;
	private int zDimData;
	private int[] sums;
	private Coordinate originBase;
	private Coordinate originData;
	private long roiColorMask;
	private ROIData roi;
	private static ImageVolume diseaseData;

	// Miscellaneous constants
	/**
	 * Colour of each entry of MAJOR_CATEGORIES, in the same order.
	 */
	public static final Color[] MAJOR_COLORS = new Color[] { COLOR_F, COLOR_G, COLORS[0] };
	public static final Dimension START_SIZE = new Dimension(425, 300);
	public static final String ACTION_DATA_TYPE = "ACTION_DATA_TYPE";
	public static final String ACTION_EXPORT = "ACTION_EXPORT";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	/**
	 * The bundled data volume, beside this class: one frame per entry of ICD_CODES, in the same
	 * order.
	 */
	public static final String DATA_FILENAME = "diseasemap.nii.gz";
	public static final String FILE_SUFFIX = "_profile.csv";
	public static final String MIN_MANGO_SUPPORTED = "3.7";
	public static final String PLUGIN_NAME = "Disease Analysis";
	public static final String VERSION = "1.0";
	public static final String[] MAJOR_CATEGORIES = new String[] { //
			"Mental and behavioural disorders", "Diseases of the nervous system", "Other" };
	public static final String[] ICD_CODES = new String[] { //
			"F20", "F31", "F32", "F42", "F43.1", "F90", // 0-5
			"G20", "G30", "G35", "G40", "G43", // 6-10
			"C71", "I63", "S06" }; // 11-13
	public static final String[] SUB_CATEGORIES = new String[] { //
			"Schizophrenia", "Bipolar affective disorder", "Depressive episode", "Obsessive-compulsive disorder", //
			"Post-traumatic stress disorder", "Hyperkinetic disorders", // 0-5
			"Parkinson disease", "Alzheimer disease", "Multiple sclerosis", "Epilepsy", "Migraine", // 6-10
			"Malignant neoplasm of brain", "Cerebral infarction", "Intracranial injury" }; // 11-13

	// Computed constants
	public static final int NUM_CATS = ICD_CODES.length;
	/**
	 * Start index in ICD_CODES of each entry of MAJOR_CATEGORIES. They must be ascending for
	 * findMajorCategory to work.
	 */
	public static final int[] SUB_CATEGORY_MIN_INDICES = new int[] { 0, 6, 11 };

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals(ACTION_UPDATE)) {
			runCalculation(selectedDataType);
		} else if (command.equals(ACTION_DATA_TYPE)) {
			doDataTypeSelected(dataTypeSelectionBox.getSelectedIndex());
		} else if (command.equals(ACTION_EXPORT)) {
			// The default file is the image name plus "_profile.csv" in the loaded image's
			// directory. Cancelling gives null, and doExport then writes nothing.
			File loadedFile = new File(viewer.getLoadedURI());
			String name = StringUtilities.makeNiceImageName(loadedFile.getName()) + FILE_SUFFIX;
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(loadedFile.getParentFile());
			fileChooser.setSelectedFile(new File(loadedFile.getParentFile(), name));
			File selectedFile = null;
			if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
			doExport(selectedFile);
		}
	}

	/**
	 * Callback executed if the color is selected. The color must be used by a non-empty ROI before a calculation is
	 * performed.
	 */
	public void colorSelected(int roiColor) {
		roiColorMask = 1L << roiColor;
		// Controls are enabled once the data volume is loaded; until then the load runs the
		// calculation with this color.
		if (updateButton.isEnabled()) {
			updateEnabledState(true);
			runCalculation(selectedDataType);
		}
	}

	/**
	 * Callback executed when the user opens the plugin.
	 */
	public void doOperation(MangoContext mango, VolumeManager viewer) {
		this.mango = mango;
		this.viewer = viewer;

		initialize();
		createUI();
		// The data volume is read on a background thread; the calculation follows it.
		loadImage(false);
	}

	/**
	 * Callback executed when a script invokes the plugin: args[0] is the data type (0 raw, 1
	 * fractional, 2 standardized, 3 z-score) and args[1] the ROI color mask. Returns the values of
	 * that type, one for each entry of ICD_CODES.
	 */
	public Object doOperation(MangoContext mango, VolumeManager viewer, boolean headless, String... args) {
		this.mango = mango;
		this.viewer = viewer;
		this.headless = headless;
		this.sync = true;

		// initialize sets the default data type and the viewer's ROI color. The script arguments
		// below must come after it so they override those defaults.
		initialize();

		selectedDataType = Integer.parseInt(args[0]);
		roiColorMask = Long.parseLong(args[1]);

		if (!this.headless) {
			createUI();
		}

		loadImage(true);

		return currentData;
	}

	@Deprecated
	public void doOperation(MangoData data, ViewerController con) {
	}

	/**
	 * Maps a category index to its major category. Example: 8 is below 11 but not below 6, so it
	 * returns 1 (Diseases of the nervous system).
	 */
	public int findMajorCategory(int index) {
		for (int ctr = 0; ctr < SUB_CATEGORY_MIN_INDICES.length - 1; ctr++) {
			if (index < SUB_CATEGORY_MIN_INDICES[ctr + 1]) {
				return ctr;
			}
		}
		return SUB_CATEGORY_MIN_INDICES.length - 1;
	}

	/**
	 * Returns the category's ICD code and its name.
	 */
	public String[] getCategoryNames(int index) {
		String[] names = new String[2];
		names[0] = ICD_CODES[index];
		names[1] = SUB_CATEGORIES[index];
		return names;
	}

	public Color getColor(int index) {
		return MAJOR_COLORS[index];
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
	 * No web page: null, so the plugin manager shows no support link.
	 */
	public URL getPluginURL() {
		return null;
	}

	public Dimension getStartSize() {
		return START_SIZE;
	}

	public String getVersion() {
		return VERSION;
	}

	/**
	 * Always false; no newer version is looked for.
	 */
	public boolean hasNewerVersion() {
		return false;
	}

	public boolean isSelectedDataTypeZscore() {
		return selectedDataType == TYPE_ZSCORE;
	}

	/**
	 * Sets the state of the item in the profile and redraws the slice overlays.
	 * 
	 * @param index
	 *            - the index in the profile, or -1 for none
	 * @param aboveThreshold
	 *            - True if the selected item is above threshold; false otherwise
	 */
	public void setListItemSelected(int index, boolean aboveThreshold) {
		selectedListItem = index;
		selectedListItemAboveThreshold = aboveThreshold;
		drawPluginOverlays();
		viewer.updateViewer();
	}

	private void clearCounts() {
		for (int ctrT = 0; ctrT < NUM_CATS; ctrT++) {
			counts[ctrT] = 0.0;
		}
	}

	private void clearPluginOverlay(BufferedImage image) {
		for (int ctrY = 0; ctrY < image.getHeight(); ctrY++) {
			for (int ctrX = 0; ctrX < image.getWidth(); ctrX++) {
				image.setRGB(ctrX, ctrY, 0x00000000);
			}
		}
	}

	/**
	 * Converts the current counts to the given type: 0 raw, 1 fractional, 2 standardized, 3
	 * z-score. Any other index leaves currentData unchanged.
	 */
	private void convertData(int index) {
		for (int ctr = 0; ctr < NUM_CATS; ctr++) {
			if (index == TYPE_RAW_DATA) {
				currentData[ctr] = counts[ctr];
			} else if (index == TYPE_FRAC_OBS) {
				currentData[ctr] = convertToFractional(ctr);
			} else if (index == TYPE_STAN_FRAC_OBS) {
				currentData[ctr] = convertToStandardized(ctr);
			} else if (index == TYPE_ZSCORE) {
				currentData[ctr] = convertToZscore(ctr);
			}
		}
	}

	private double convertToFractional(int index) {
		return counts[index] / (double) sums[index];
	}

	/**
	 * Relative excess over the ROI's share of the data. Example: count 50, sum 1000, pe 0.01 gives
	 * (0.05 - 0.01) / 0.01 = 4.0. A pe of 0 yields NaN or Infinity.
	 */
	private double convertToStandardized(int index) {
		return (counts[index] / (double) sums[index] - pe) / pe;
	}

	/**
	 * Two-proportion z-score. Example: count 50, sum 1000, pe 0.01 gives po 0.05, num 0.04, temp
	 * 0.0475 + 0.0099 = 0.0574, den sqrt(0.0000574) = 0.00758, z = 5.28.
	 */
	private double convertToZscore(int index) {
		double po = counts[index] / (double) sums[index];
		double num = (po - pe);
		double temp = po * (1.0 - po) + pe * (1.0 - pe);
		double den = Math.pow((temp / (double) sums[index]), 0.5);
		return num / den;
	}

	/**
	 * Counts, for each category, the data voxels inside the ROI that its frame holds. pe is the
	 * ROI's share of the data voxels that any category holds (coveredVoxels), and the standardized
	 * and z-score forms measure against it.
	 */
	private void countData() {
		// Data voxel indices map to world positions: x = (index - origin) * size, while y and z
		// use (origin - index) * size. insideROI and isInCategory invert the same mapping.
		double xLocStart = (0 - originData.xInt) * xSizeData;
		double yLocStart = (originData.yInt - 0) * ySizeData;
		double zLocStart = (originData.zInt - 0) * zSizeData;
		double zLoc = zLocStart;
		roiVoxels = 0;

		for (int ctrZ = 0; ctrZ < zDimData; ctrZ++) {
			double yLoc = yLocStart;
			for (int ctrY = 0; ctrY < yDimData; ctrY++) {
				double xLoc = xLocStart;
				for (int ctrX = 0; ctrX < xDimData; ctrX++) {
					if (insideROI(xLoc, yLoc, zLoc)) {
						boolean covered = false;
						for (int ctrT = 0; ctrT < NUM_CATS; ctrT++) {
							int value = (int) diseaseData.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT);
							counts[ctrT] += value;
							covered |= (value != 0);
						}
						if (covered) {
							roiVoxels++;
						}
					}
					xLoc += xSizeData;
				}
				yLoc -= ySizeData;
			}
			zLoc -= zSizeData;
		}
		pe = (double) roiVoxels / (double) coveredVoxels;
	}

	private void createUI() {
		// The slice listener and overlays are registered with plane numbers 0, 1 and 2 for axial,
		// coronal and sagittal. windowClosed removes them with the same numbers.
		sliceListener = new SliceListener() {
			public void sliceChanged(int direction, int sliceNumber, boolean forceClose) {
				drawPluginOverlays();
			}
		};
		viewer.addSliceListener(sliceListener, 0);
		viewer.addSliceListener(sliceListener, 1);
		viewer.addSliceListener(sliceListener, 2);
		axialPluginImage = viewer.makePluginOverlay(0);
		coronalPluginImage = viewer.makePluginOverlay(1);
		sagittalPluginImage = viewer.makePluginOverlay(2);

		graph = new AnalysisGraph(this, selectedDataType);
		list = new AnalysisList(this);

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Graph", graph);
		tabbedPane.addTab("List", list);
		// Tab 1 is the List tab.
		tabbedPane.setSelectedIndex(1);

		JButton roiButton = mango.createColorPickerButton(viewer, this, true);

		dataTypeSelectionBox = new JComboBox<String>(DATA_TYPES);
		dataTypeSelectionBox.setSelectedIndex(selectedDataType);
		dataTypeSelectionBox.setActionCommand(ACTION_DATA_TYPE);
		dataTypeSelectionBox.addActionListener(this);
		dataTypeSelectionBox.setMaximumSize(dataTypeSelectionBox.getPreferredSize());

		exportButton = new JButton(MangoStyle.ICON_EXPORT);
		exportButton.addActionListener(this);
		exportButton.setActionCommand(ACTION_EXPORT);

		updateButton = new JButton("Update");
		updateButton.addActionListener(this);
		updateButton.setActionCommand(ACTION_UPDATE);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(roiButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(dataTypeSelectionBox);
		buttonPanel.add(updateButton);
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(exportButton);
		buttonPanel.add(Box.createHorizontalGlue());

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(tabbedPane);
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(8));

		frame = new JFrame();
		frame.addWindowListener(new WindowAdapter() {
			// Removes what createUI registered, so the viewer stops calling into this closed
			// plugin.
			public void windowClosed(WindowEvent e) {
				viewer.removePluginOverlay(axialPluginImage, 0);
				viewer.removePluginOverlay(coronalPluginImage, 1);
				viewer.removePluginOverlay(sagittalPluginImage, 2);
				viewer.removeSliceListener(sliceListener, 0);
				viewer.removeSliceListener(sliceListener, 1);
				viewer.removeSliceListener(sliceListener, 2);
			}
		});
		frame.setContentPane(mainPanel);
		frame.pack();
		frame.setResizable(false);
		frame.setTitle(PLUGIN_NAME + " v" + VERSION);
		viewer.associatePluginWindow(PLUGIN_NAME, frame);
		frame.setLocation(viewer.findGoodPluginWindowLocation(frame.getSize()));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Controls stay disabled until the data volume is loaded.
		updateEnabledState(false);
		frame.setVisible(true);

		mango.setWorldMode(true);
		mango.updateViewers();
	}

	/**
	 * Counts are zeroed first, so when the selected color is absent from the ROI's used mask, or
	 * the data volume is not loaded yet, every count stays 0.
	 */
	private synchronized void doCalculation(int selectedIndex) {
		clearCounts();
		long used = roi.getUsedMask();
		if ((diseaseData != null) && ((used & roiColorMask) != 0)) {
			countData();
		}
		if (!headless) {
			// The recorded arguments are data type and color mask, the order the scripted
			// doOperation reads them.
			viewer.recordPluginAction(PLUGIN_NAME, //
					new String[] { "\"" + selectedIndex + "\"", "\"" + roiColorMask + "\"" });
		}
		convertData(selectedIndex);
	}

	/**
	 * Reconverts the existing counts without recounting and clears the selected item.
	 */
	private void doDataTypeSelected(int val) {
		selectedDataType = val;
		convertData(selectedDataType);
		graph.updateGraph(currentData, selectedDataType);
		list.updateList(currentData, selectedDataType, false);
		setListItemSelected(-1, false);
	}

	/**
	 * Writes all four measures for every category, whatever type is selected. Raw counts are
	 * written as integers.
	 */
	private void doExport(File selectedFile) {
		if (selectedFile != null) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				writer.println(PLUGIN_NAME + " Plugin v" + VERSION);
				writer.println();
				writer.println("ICD Code,Category,Raw Counts,Fractional,Standardized,Z-score");
				for (int ctr = 0; ctr < NUM_CATS; ctr++) {
					String[] names = getCategoryNames(ctr);
					writer.println(names[0] + "," + names[1] + "," + (int) counts[ctr] + "," //
							+ convertToFractional(ctr) + "," + convertToStandardized(ctr) + "," + convertToZscore(ctr));
				}
			} catch (Exception ex) {
				AppLogger.error(ex);
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
		}
	}

	/**
	 * The bundled data is a plain placeholder map, not published findings: an unencrypted NIfTI
	 * volume on an 8 mm grid in MNI space, where each category's frame marks the brain voxels
	 * nearest to one made-up centre. It is copied to a temp file, deleted when the JVM exits, and
	 * read from there. Any failure is logged and null is returned.
	 */
	private ImageVolume doLoadImage() {
		ImageVolume vol = null;
		try (InputStream in = DiseaseAnalysis.class.getResourceAsStream(DATA_FILENAME)) {
			File dataFile = File.createTempFile("diseasemap", ".nii.gz");
			dataFile.deleteOnExit();
			FileUtils.copyInputStreamToFile(in, dataFile);
			vol = viewer.makeNewVolume();
			vol.setReadOnly(true);
			vol.setForceLoadInThead(true);
			vol.readFiles(dataFile.toURI());
		} catch (Exception ex) {
			AppLogger.error(ex);
		}
		return vol;
	}

	/**
	 * Paints the selected category on the current axial, coronal and sagittal slices, or clears
	 * them when nothing is selected. Categories below threshold are drawn in gray, others in
	 * their major category's color.
	 */
	private void drawPluginOverlays() {
		clearPluginOverlay(axialPluginImage);
		clearPluginOverlay(coronalPluginImage);
		clearPluginOverlay(sagittalPluginImage);
		if ((selectedListItem != -1) && (diseaseData != null)) {
			Coordinate current = viewer.getCurrentPosition();
			int color = 0xff000000 | (selectedListItemAboveThreshold
					? getColor(findMajorCategory(selectedListItem)).getRGB() : 0xffaaaaaa);
			for (int ctrY = 0; ctrY < yDimBase; ctrY++) {
				for (int ctrX = 0; ctrX < xDimBase; ctrX++) {
					if (isInCategory(ctrX, ctrY, current.zInt, selectedListItem)) {
						axialPluginImage.setRGB(ctrX, ctrY, color);
					}
				}
			}
			for (int ctrZ = 0; ctrZ < zDimBase; ctrZ++) {
				for (int ctrX = 0; ctrX < xDimBase; ctrX++) {
					if (isInCategory(ctrX, current.yInt, ctrZ, selectedListItem)) {
						coronalPluginImage.setRGB(ctrX, ctrZ, color);
					}
				}
				// The sagittal overlay's width runs along y and its height along z.
				for (int ctrY = 0; ctrY < yDimBase; ctrY++) {
					if (isInCategory(current.xInt, ctrY, ctrZ, selectedListItem)) {
						sagittalPluginImage.setRGB(ctrY, ctrZ, color);
					}
				}
			}
		}
	}

	/**
	 * Base-image geometry is read once here. Later changes to the base volume are not seen until
	 * the plugin is reopened.
	 */
	private void initialize() {
		counts = new double[NUM_CATS];
		currentData = new double[NUM_CATS];
		selectedDataType = TYPE_ZSCORE;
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

	/**
	 * Rounds a world position to the nearest base-image voxel. Positions outside the base image
	 * count as outside the ROI.
	 */
	private boolean insideROI(double xLoc, double yLoc, double zLoc) {
		int xIndex = (int) Math.round(xLoc / xSizeBase + originBase.xInt);
		int yIndex = (int) Math.round(yLoc / -ySizeBase + originBase.yInt);
		int zIndex = (int) Math.round(zLoc / -zSizeBase + originBase.zInt);
		if (xIndex >= 0 && yIndex >= 0 && zIndex >= 0 && //
				xIndex < xDimBase && yIndex < yDimBase && zIndex < zDimBase) {
			// A voxel belongs to the ROI when its mask has the bit of the selected color set.
			return (roi.getMaskValue(xIndex, yIndex, zIndex) & roiColorMask) != 0;
		}
		return false;
	}

	/**
	 * True when the data voxel nearest to the world position of a base-image voxel lies in the
	 * category's frame. Positions outside the data volume lie in no category.
	 */
	private boolean isInCategory(int xIndex, int yIndex, int zIndex, int category) {
		double xLoc = (xIndex - originBase.xInt) * xSizeBase;
		double yLoc = (originBase.yInt - yIndex) * ySizeBase;
		double zLoc = (originBase.zInt - zIndex) * zSizeBase;
		int ctrX = (int) Math.round(xLoc / xSizeData + originData.xInt);
		int ctrY = (int) Math.round(yLoc / -ySizeData + originData.yInt);
		int ctrZ = (int) Math.round(zLoc / -zSizeData + originData.zInt);
		if (ctrX >= 0 && ctrY >= 0 && ctrZ >= 0 && //
				ctrX < xDimData && ctrY < yDimData && ctrZ < zDimData) {
			return diseaseData.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, category) > 0L;
		}
		return false;
	}

	/**
	 * The data volume is kept in a static field, so it is read at most once per JVM. It must be set
	 * before the calculation that reads it.
	 */
	private void loadImage(boolean sameThread) {
		if (diseaseData != null) {
			setCurrentImage(diseaseData);
			updateEnabledState(true);
			runCalculation(selectedDataType);
		} else if (sameThread) {
			diseaseData = doLoadImage();
			setCurrentImage(diseaseData);
			volumeDataLoaded();
		} else {
			Thread workThread = new Thread(new Runnable() {
				public void run() {
					diseaseData = doLoadImage();
					setCurrentImage(diseaseData);
					volumeDataLoaded();
				}
			}, "DiseaseAnalysis.loadImage() Thread");
			workThread.start();
		}
	}

	/**
	 * Calculation runs on the caller's thread when sync is set and on a new thread otherwise.
	 * Graph and list updates are always posted to the Swing event thread.
	 */
	private void runCalculation(final int selectedIndex) {
		if (sync) {
			doCalculation(selectedIndex);
			if (!headless) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						graph.updateGraph(currentData, selectedDataType);
						list.updateList(currentData, selectedDataType, false);
					}
				});
			}
		} else {
			Thread workThread = new Thread(new Runnable() {
				public void run() {
					doCalculation(selectedIndex);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							graph.updateGraph(currentData, selectedDataType);
							list.updateList(currentData, selectedDataType, false);
						}
					});
				}
			}, "DiseaseAnalysis.doCalculation() Thread");
			workThread.start();
		}
	}

	/**
	 * Reads the data volume's geometry, and from its frames each category's voxel count (sums)
	 * and the number of voxels any category holds (coveredVoxels).
	 */
	private void setCurrentImage(ImageVolume vol) {
		xDimData = vol.getXDim();
		yDimData = vol.getYDim();
		zDimData = vol.getZDim();
		xSizeData = vol.getXSize();
		ySizeData = vol.getYSize();
		zSizeData = vol.getZSize();
		originData = vol.getOrigin();
		sums = new int[NUM_CATS];
		coveredVoxels = 0;
		for (int ctrZ = 0; ctrZ < zDimData; ctrZ++) {
			for (int ctrY = 0; ctrY < yDimData; ctrY++) {
				for (int ctrX = 0; ctrX < xDimData; ctrX++) {
					boolean covered = false;
					for (int ctrT = 0; ctrT < NUM_CATS; ctrT++) {
						int value = (int) vol.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT);
						sums[ctrT] += value;
						covered |= (value != 0);
					}
					if (covered) {
						coveredVoxels++;
					}
				}
			}
		}
	}

	/**
	 * In headless mode no controls exist, so this does nothing.
	 */
	private void updateEnabledState(boolean bool) {
		if (!headless) {
			updateButton.setEnabled(bool);
			dataTypeSelectionBox.setEnabled(bool);
			exportButton.setEnabled(bool);
		}
	}

	private void volumeDataLoaded() {
		updateEnabledState(true);
		runCalculation(selectedDataType);
	}
}
