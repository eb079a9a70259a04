/*
 * Counts how much of the viewer's current ROI overlaps each paradigm category of a bundled
 * four-dimensional volume, and turns those counts into raw, fractional, standardized or z-score
 * values for a graph, a list and a CSV export. Each group's volume comes from an encrypted class
 * resource, which is decrypted to a temporary file and then cached in static fields, so switching
 * between the Normals and All groups can reuse it. countData walks every data voxel in world
 * coordinates and maps each one to a base-volume index to test the ROI mask; convertData then
 * derives currentData from counts, sums and pe. The interactive entry point loads on worker
 * threads, while the scripted doOperation sets sync so that loading and calculation finish before
 * it returns the result array. Selecting a list item redraws three slice overlays that show where
 * that category is nonzero near the current slice.
 */
package edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis;

import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.MangoContext;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoPlugin;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoColorSelectedListener;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis.components.MangoSquareButton;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.utilities.URLUtilities;
import edu.garsalio.ric.plugins.mangoplugin.paradigmanalysis.utilities.DesEncrypter;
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
 * Acts as the plugin entry point, as the listener for its own buttons and combo boxes, as the
 * color-picker listener, and as the AnalysisManager that AnalysisGraph and AnalysisList call back
 * for names, colors and the current selection. Most state belongs to each instance, but the
 * category volumes are static, so every instance in the JVM shares them.
 */
public class ParadigmAnalysis implements ActionListener, AnalysisManager, MangoColorSelectedListener, MangoPlugin, ScriptablePlugin {
	
	private AnalysisGraph graph;
	
	private AnalysisList list;
	
	/**
	 * Overlay images that the viewer supplies for the axial, coronal and sagittal views; the draw
	 * and clear methods write pixels into them, and the viewer shows them after updateViewer.
	 */
	private BufferedImage axialPluginImage;
	
	private BufferedImage coronalPluginImage;
	
	private BufferedImage sagittalPluginImage;
	
	/**
	 * Chooses the overlay color: the ROI color when true, a fixed light grey otherwise.
	 */
	private boolean selectedListItemAboveThreshold;
	
	/**
	 * Used by insideROI only when roi is null, as the threshold for roiVol's voxel value.
	 */
	private double binThresh;
	
	/**
	 * Fraction of WHOLE_BRAIN_VOLUME covered by the ROI voxels found in the last countData; the
	 * standardized and z-score values measure against this rate.
	 */
	private double pe;
	
	/**
	 * Sizes with the Base suffix come from the viewer's base volume and map world positions to ROI
	 * mask indices; sizes with the Data suffix come from the category volume and set the world
	 * step while walking it.
	 */
	private double xSizeBase;
	
	private double xSizeData;
	
	private double ySizeBase;
	
	private double ySizeData;
	
	private double zSizeBase;
	
	private double zSizeData;
	
	/**
	 * Per-category sums of category-volume values over ROI voxels, indexed in parallel with sums
	 * and currentData; clearCounts zeroes it before each calculation.
	 */
	private double[] counts;
	
	/**
	 * Values shown in the graph and list, derived from counts by convertData for the selected data
	 * type; the scripted doOperation returns this same array.
	 */
	private double[] currentData;
	
	/**
	 * Category count reported to the graph and list; it matches the array length for the active
	 * group.
	 */
	private int numCategories;
	
	/**
	 * Number of data voxels that fell inside the ROI during the last countData; it is the
	 * numerator of pe.
	 */
	private int roiVoxels;
	
	/**
	 * Category whose overlay is drawn, or -1 for none, which makes the slice handlers clear the
	 * overlays instead.
	 */
	private int selectedListItem = -1;
	
	private int xDimBase;
	
	private int xDimData;
	
	private int yDimBase;
	
	private int yDimData;
	
	private int zDimBase;
	
	private int zDimData;
	
	/**
	 * Per-category totals for the active group, used as the denominator of every derived value.
	 */
	private int[] sums;
	
	/**
	 * Bit mask of the ROI colors to count; the interactive paths set a single bit with 1L <<
	 * color, while the scripted doOperation uses the mask exactly as given.
	 */
	private long roiColorMask;
	
	/**
	 * 0 is raw counts, 1 fractional, 2 standardized and 3 z-score, following convertData;
	 * initialize sets it to 3.
	 */
	private int selectedDataType;
	
	/**
	 * When true, no Swing components exist, so UI updates are skipped and the arrays are sized
	 * from the script arguments.
	 */
	private boolean headless;
	
	/**
	 * When true, loads and calculations run on the caller's thread; only the scripted doOperation
	 * sets it.
	 */
	private boolean sync;
	
	/**
	 * Group that the combo box shows when createUI builds it.
	 */
	private String initialGroup = ParadigmAnalysis.DATA_GROUPS[0];
	
	private JButton exportButton;
	
	private JButton roiButton;
	
	private JButton updateButton;
	
	private JComboBox<String> dataTypeSelectionBox;
	
	private JComboBox<String> dataGroupSelectionBox;
	
	private JFrame frame;
	
	private JTabbedPane tabbedPane;
	
	private MangoContext mango;
	
	private ImageVolume roiVol;
	
	private ProgressMeter progressMeter;
	
	private ROIData roi;
	
	private SliceListener axialListener;
	
	private SliceListener coronalListener;
	
	private SliceListener sagittalListener;
	
	/**
	 * Origins in voxel index units: originBase maps world positions to ROI mask indices, and
	 * originData maps category-volume indices to world positions.
	 */
	private Coordinate originBase;
	
	private Coordinate originData;
	
	private VolumeManager viewer;
	
	/**
	 * Category volume in current use; it is static, like the two cached volumes it points to, so
	 * all instances share the last one set.
	 */
	private static ImageVolume behavioralData;
	
	/**
	 * Per-group cache; once this is non-null, loadImage reuses it instead of loading the resource
	 * again.
	 */
	private static ImageVolume behavioralDataParadigmAll;
	
	private static ImageVolume behavioralDataParadigmNormals;
	
	/**
	 * Holds only index 0, so getColor accepts only 0.
	 */
	public static final Color[] COLORS = { Color.LIGHT_GRAY };
	
	public static final Dimension START_SIZE = new Dimension(600, 300);
	
	public static final Icon ICON_EXPORT = new ImageIcon(ParadigmAnalysis.class.getResource("icon_export.png"));
	
	/**
	 * Action commands that createUI assigns to the controls and that actionPerformed dispatches
	 * on.
	 */
	public static final String ACTION_DATA_GROUP = "ACTION_DATA_GROUP";
	
	public static final String ACTION_DATA_TYPE = "ACTION_DATA_TYPE";
	
	public static final String ACTION_EXPORT = "ACTION_EXPORT";
	
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	
	/**
	 * doLoadImage keys the decrypter with a fixed substring of this value.
	 */
	public static final String DAT = "34edS006tADcAEPaktt3nnOyKtBNuRMg";
	
	/**
	 * Appended to the loaded image's base name to form the default export file name.
	 */
	public static final String FILE_SUFFIX = "_profile.csv";
	
	/**
	 * Resource names, resolved relative to this class, of the encrypted volumes for the All and
	 * Normals groups.
	 */
	public static final String IMAGE_FILENAME_ALL = "datpe";
	
	public static final String IMAGE_FILENAME_NORMALS = "datpn";
	
	public static final String MIN_MANGO_SUPPORTED = "3.7";
	
	/**
	 * Upper-cased so that the MAC test ignores case; empty when the property is absent.
	 */
	public static final String OS = System.getProperty("os.name", "").toUpperCase();
	
	/**
	 * Prefixes of the two temporary files made while loading: one for the copied encrypted bytes
	 * and one for the decrypted result.
	 */
	public static final String OUTPUT_FILENAME1 = "out";
	
	public static final String OUTPUT_FILENAME2 = "out2";
	
	public static final String PLUGIN_NAME = "Paradigm Analysis";
	
	public static final String URL = "http://viewer.example/plugin_behanapara.html";
	
	public static final String VERSION = "2.0";
	
	/**
	 * If WEBSITE answers but this resource does not, hasNewerVersion reports a newer version.
	 */
	public static final String VERSION_RESOURCE_ID = "http://viewer.example/downloads/currentversion-paradigm20";
	
	public static final String WEBSITE = "http://viewer.example";
	
	/**
	 * The order matches INDEX_NORMALS and INDEX_ALL, which isNormals compares against the combo
	 * box index.
	 */
	public static final String[] DATA_GROUPS = { "Normals", "All" };
	
	/**
	 * Indexed by the result of findMajorCategory, so it needs one entry for each entry of
	 * SUB_CATEGORY_MIN_INDICES.
	 */
	public static final String[] MAJOR_CATEGORIES = {
		""
	};
	
	/**
	 * Selects the native FileDialog instead of JFileChooser in makeSaveFileChooser.
	 */
	public static final boolean MAC = OS.indexOf("MAC") != -1;
	
	/**
	 * Chunk size in bytes used to copy the resource to a temporary file.
	 */
	public static final int BUFFER_SIZE = 4096;
	
	public static final int INDEX_ALL = 1;
	
	public static final int INDEX_NORMALS = 0;
	
	/**
	 * Denominator of pe in countData.
	 */
	public static final int WHOLE_BRAIN_VOLUME = 243649;
	
	/**
	 * First sub-category index of each major category, in ascending order; with a single entry,
	 * every index maps to major category 0.
	 */
	public static final int[] SUB_CATEGORY_MIN_INDICES = {
		0
	};
	
	/**
	 * Category names for the All group, indexed by the category (fourth) index of its volume and
	 * in parallel with SUMS_ALL; their order and length must match, or names and totals pair up
	 * wrongly.
	 */
	public static final String[] SUB_CATEGORIES_ALL = {
		"Acupuncture",
		"Affective Pictures",
		"Affective Words",
		"Anti-Saccades",
		"Braille Reading",
		"Chewing/Swallowing",
		"Classical Conditioning",
		"Competition/Cooperation",
		"Controlled Breathing",
		"Counting/Calculation",
		"Cued Explicit Recognition/Recall",
		"Deception",
		"Delay Discounting",
		"Delayed Match to Sample",
		"Divided Auditory Attention",
		"Drawing",
		"Driving",
		"Drug Challenge",
		"Emotion Induction",
		"Emotional Body Language Perception",
		"Encoding",
		"Episodic Recall",
		"Estimation",
		"Face Monitor/Discrimination",
		"Figurative Language",
		"Film Viewing",
		"Finger Tapping/Button Press",
		"Fixation",
		"Flanker",
		"Flashing Checkerboard",
		"Flexion/Extension",
		"Fluency Induction",
		"Free List Word Recall",
		"Gambling",
		"Go/No-Go",
		"Grasping",
		"Hand-Eye Coordination",
		"Hunger/Satiety",
		"Hypercapnia/Air Hunger",
		"Imagined Movement",
		"Imagined Objects/Scenes",
		"Induced Panic",
		"Isometric Force",
		"Lexical Decision",
		"Lip Pursing/Tongue Movement",
		"Lower-body Negative Pressure (LBNP)",
		"Magnitude Comparison (Distance)",
		"Magnitude Comparison (Luminance)",
		"Magnitude Comparison (Non-symbolic/Numerical)",
		"Magnitude Comparison (Physical Size)",
		"Magnitude Comparison (Symbolic/Numerical)",
		"Meditation",
		"Mental Rotation",
		"Micturition",
		"Motor Learning",
		"Multi-Tasking",
		"Music Comprehension",
		"Music Production",
		"Naming (Covert)",
		"Naming (Overt)",
		"Object Manipulation/Discrimination",
		"Oddball Discrimination",
		"Olfactory Monitor/Discrimination",
		"Orthographic Discrimination",
		"Pain Monitor/Discrimination",
		"Paired Associate Recall",
		"Passive Listening",
		"Passive Viewing",
		"Phonological Discrimination",
		"Pitch Monitor/Discrimination",
		"Pointing",
		"Pursuit Rotor/Manual Tracking",
		"Reading (Covert)",
		"Reading (Overt)",
		"Reasoning/Problem Solving",
		"Recitation/Repetition (Covert)",
		"Recitation/Repetition (Overt)",
		"Reward",
		"Saccades",
		"Self-Reflection",
		"Semantic Monitor/Discrimination",
		"Sequence Recall/Learning",	
		"Sexual Arousal/Gratification",
		"Sleep",
		"Stroop-Color",
		"Stroop-Counting",
		"Stroop-Emotional",
		"Stroop-Other",
		"Stroop-Spatial",
		"Syntactic Discrimination",
		"Tactile Monitor/Discrimination",
		"Task Switching",
		"Taste",
		"Theory of Mind",
		"Thirst Induction",
		"Tone Monitor/Discrimination",
		"Tower of London",
		"Transcranial Magnetic Stimulation",
		"Trauma Recall",
		"Urine Witholding",
		"Vestibular Stimulation",
		"Vibrotactile Monitor/Discrimination",
		"Video Games",
		"Visual Motion",
		"Visual Object Identification",
		"Visual Pursuit/Tracking",
		"Visuospatial Attention",
		"Wisconsin Card Sorting Test",
		"Word Generation (Covert)",
		"Word Generation (Overt)",
		"Word Imageability",
		"Word Stem Completion (Covert)",
		"Word Stem Completion (Overt)",
		"Writing",
		"n-back"
	};
	
	/**
	 * Category names for the Normals group, in parallel with SUMS_NORMALS and with the category
	 * index of the Normals volume.
	 */
	public static final String[] SUB_CATEGORIES_NORMALS = {
		"Acupuncture",
		"Affective Pictures",
		"Affective Words",
		"Anti-Saccades",
		"Chewing/Swallowing",
		"Classical Conditioning",
		"Competition/Cooperation",
		"Controlled Breathing",
		"Counting/Calculation",
		"Cued Explicit Recognition/Recall",
		"Deception",
		"Delay Discounting",
		"Delayed Match to Sample",
		"Divided Auditory Attention",
		"Drawing",
		"Driving",
		"Emotion Induction",
		"Emotional Body Language Perception",
		"Encoding",
		"Episodic Recall",
		"Estimation",
		"Face Monitor/Discrimination",
		"Figurative Language",
		"Film Viewing",
		"Finger Tapping/Button Press",
		"Fixation",
		"Flanker",
		"Flashing Checkerboard",
		"Flexion/Extension",
		"Free List Word Recall",
		"Gambling",
		"Go/No-Go",
		"Grasping",
		"Hunger/Satiety",
		"Hypercapnia/Air Hunger",
		"Imagined Movement",
		"Imagined Objects/Scenes",
		"Isometric Force",
		"Lexical Decision",
		"Magnitude Comparison (Physical Size)",
		"Magnitude Comparison (Symbolic/Numerical)",
		"Meditation",
		"Mental Rotation",
		"Micturition",
		"Motor Learning",
		"Multi-Tasking",
		"Music Comprehension",
		"Music Production",
		"Naming (Covert)",
		"Naming (Overt)",
		"Object Manipulation/Discrimination",
		"Oddball Discrimination",
		"Olfactory Monitor/Discrimination",
		"Orthographic Discrimination",
		"Pain Monitor/Discrimination",
		"Paired Associate Recall",
		"Passive Listening",
		"Passive Viewing",
		"Phonological Discrimination",
		"Pitch Monitor/Discrimination",
		"Pointing",
		"Pursuit Rotor/Manual Tracking",
		"Reading (Covert)",
		"Reading (Overt)",
		"Reasoning/Problem Solving",
		"Recitation/Repetition (Covert)",
		"Recitation/Repetition (Overt)",
		"Reward",
		"Saccades",
		"Self-Reflection",
		"Semantic Monitor/Discrimination",
		"Sequence Recall/Learning",	
		"Sexual Arousal/Gratification",
		"Sleep",
		"Stroop-Color",
		"Stroop-Counting",
		"Stroop-Emotional",
		"Stroop-Other",
		"Syntactic Discrimination",
		"Tactile Monitor/Discrimination",
		"Task Switching",
		"Taste",
		"Theory of Mind",
		"Thirst Induction",
		"Tone Monitor/Discrimination",
		"Tower of London",
		"Transcranial Magnetic Stimulation",
		"Trauma Recall",
		"Urine Witholding",
		"Vibrotactile Monitor/Discrimination",
		"Video Games",
		"Visual Object Identification",
		"Visual Pursuit/Tracking",
		"Visuospatial Attention",
		"Wisconsin Card Sorting Test",
		"Word Generation (Covert)",
		"Word Generation (Overt)",
		"Word Imageability",
		"Word Stem Completion (Overt)",
		"Writing",
		"n-back"
	}; 
	
	/**
	 * These lengths size counts and currentData and set numCategories for each group.
	 */
	public static final int NUM_CATS_ALL = SUB_CATEGORIES_ALL.length;
	
	public static final int NUM_CATS_NORMALS = SUB_CATEGORIES_NORMALS.length;
	
	/**
	 * Per-category totals for the All group, in SUB_CATEGORIES_ALL order; each one divides that
	 * category's count in the fractional, standardized and z-score formulas, so a zero entry would
	 * give non-finite values.
	 */
	public static final int[] SUMS_ALL = {
		738,		//Acupuncture
		8173,		//Affective Pictures
		1774,		//Affective Words
		391,		//Anti-Saccades
		213,		//Braille Reading
		886, 		//Chewing/Swallowing
		824,		//Classical Conditioning
		382,		//Competition/Cooperation
		124,		//Controlled Breathing
		4622,		//Counting/Calculation
		5382,		//Cued Explicit Recognition/Recall
		1546,		//Deception
		734,		//Delay Discounting
		4563,		//Delayed Match to Sample
		358,		//Divided Auditory Attention
		505,		//Drawing
		218,		//Driving
		87, 		//Drug Challenge
		8767,		//Emotion Induction
		681,		//Emotional Body Language Perception
		4152,		//Encoding
		1716,		//Episodic Recall
		691,		//Estimation
		12733,		//Face Monitor/Discrimination
		266,		//Figurative Language
		5436,		//Film Viewing
		46738,		//Finger Tapping/Button Press
		405,		//Fixation
		846,		//Flanker
		191,		//Flashing Checkerboard
		3170,		//Flexion/Extension
		100, 		//Fluency Induction
		230,		//Free List Word Recall
		1971,		//Gambling
		6415,		//Go/No Go
		821,		//Grasping
		258,		//Hand-Eye Coordination
		933,		//Hunger/Satiety
		457,		//Hypercapnia/Air Hunger
		1677,		//Imagined Movement
		1913,		//Imagined Objects/Scenes
		154, 		//Induced Panic
		520,		//Isometric Force
		835,		//Lexical Decision
		89, 		//Lip Pursing/Tongue Movement
		82, 		//Lower-body Negative Pressure (LBNP)
		266,		//Magnitude Comparison (Distance)
		103,		//Magnitude Comparison (Luminance)
		200,		//Magnitude Comparison (Non-Symbolic/Numerical)
		969,		//Magnitude Comparison (Physical Size)
		723,		//Magnitude Comparison (Symbolic/Numerical)
		572,		//Meditation
		1613,		//Mental Rotation
		244,		//Micturition
		260,		//Motor Learning
		221,		//Multi-Tasking
		2813,		//Music Comprehension
		1179,		//Music Production
		838,		//Naming (Covert)
		2002,		//Naming (Overt)
		692,		//Object Manipulation/Discrimination
		2269,		//Oddball Discrimination
		1345,		//Olfactory Monitor/Discrimination
		2570,		//Orthographic Discrimination
		7776,		//Pain Monitor/Discrimination
		1598,		//Paired Associate Recall
		4064,		//Passive Listening
		10471,		//Passive Viewing
		2689,		//Phonological Discrimination
		2033,		//Pitch Monitor/Discrimination
		320, 		//Pointing
		300, 		//Pursuit Rotor/Manual Tracking
		3103,		//Reading (Covert)
		3838,		//Reading (Overt)
		5165,		//Reasoning/Problem Solving
		471,		//Recitation/Repetition (Covert)
		1332,		//Recitation/Repetition (Overt)
		10707,		//Reward
		1714,		//Saccades
		346,		//Self-Reflection
		7576,		//Semantic Monitor/Discrimination
		1536,		//Sequence Recall/Learning	
		3173,		//Sexual Arousal/Gratification
		298,		//Sleep
		2405,		//Stroop-Color
		374,		//Stroop-Counting
		487,		//Stroop-Emotional
		986,		//Stroop-Other
		134,		//Stroop-Spatial
		504,		//Syntactic Discrimination
		1840,		//Tactile Monitor/Discrimination
		4256,		//Task Switching
		773,		//Taste
		3483,		//Theory of Mind
		178,		//Thirst Induction
		3479,		//Tone Monitor/Discrimination
		314,		//Tower of London
		301,		//Transcranial Magnetic Stimulation
		387, 		//Trauma Recall
		69, 		//Urine Witholding
		995,		//Vestibular Stimulation
		363,		//Vibrotactile Monitor/Discrimination
		535,		//Video Games
		749,		//Visual Motion
		4703,		//Visual Object Identification
		1390,		//Visual Pursuit/Tracking
		5825,		//Visuospatial Attention
		1240,		//Wisconsin Card Sorting Test
		2288,		//Word Generation (Covert)
		2345,		//Word Generation (Overt)
		74, 		//Word Imageability
		97, 		//Word Stem Completion (Covert)
		215,		//Word Stem Completion (Overt)
		259,		//Writing
		7727		//n-back
	};
	
	/**
	 * Per-category totals for the Normals group, in SUB_CATEGORIES_NORMALS order and used the same
	 * way as SUMS_ALL.
	 */
	public static final int[] SUMS_NORMALS = {
		611,		//Acupuncture
		2686,		//Affective Pictures
		717,		//Affective Words
		367,		//Anti-Saccades
		740,		//Chewing/Swallowing
		619,		//Classical Conditioning
		339,		//Competition/Cooperation
		124,		//Controlled Breathing
		2409,		//Counting/Calculation
		3840,		//Cued Explicit Recognition/Recall
		1523,		//Deception
		596,		//Delay Discounting
		3069,		//Delayed Match to Sample
		271,		//Divided Auditory Attention
		432,		//Drawing
		218,		//Driving
		3735,		//Emotion Induction
		282,		//Emotional Body Language Perception
		2435,		//Encoding
		1273,		//Episodic Recall
		187,		//Estimation
		5358,		//Face Monitor/Discrimination
		233,		//Figurative Language
		3431,		//Film Viewing
		18133,		//Finger Tapping/Button Press
		365,		//Fixation
		547,		//Flanker
		154,		//Flashing Checkerboard
		2178,		//Flexion/Extension
		140, 		//Free List Word Recall
		1137,		//Gambling
		3780,		//Go/No Go
		405,		//Grasping
		192,		//Hunger/Satiety
		373, 		//Hypercapnia/Air Hunger
		1176,		//Imagined Movement
		1142,		//Imagined Objects/Scenes
		514,		//Isometric Force
		289,		//Lexical Decision
		90,			//Magnitude Comparison (Physical Size)
		270,		//Magnitude Comparison (Symbolic/Numerical)
		506,		//Meditation
		1038,		//Mental Rotation
		222,		//Micturition
		166,		//Motor Learning
		204,		//Multi-Tasking
		2531,		//Music Comprehension
		1062,		//Music Production
		672,		//Naming (Covert)
		1092,		//Naming (Overt)
		268,		//Object Manipulation/Discrimination
		659,		//Oddball Discrimination
		852,		//Olfactory Monitor/Discrimination
		1020,		//Orthographic Discrimination
		4726,		//Pain Monitor/Discrimination
		1211,		//Paired Associate Recall
		2305,		//Passive Listening
		4855,		//Passive Viewing
		1601,		//Phonological Discrimination
		1194,		//Pitch Monitor/Discrimination
		318,		//Pointing
		266,		//Pursuit Rotor/Manual Tracking
		2175,		//Reading (Covert)
		2152,		//Reading (Overt)
		2539,		//Reasoning/Problem Solving
		262,		//Recitation/Repetition (Covert)
		994,		//Recitation/Repetition (Overt)
		6156,		//Reward
		1434,		//Saccades
		181,		//Self-Reflection
		5569,		//Semantic Monitor/Discrimination
		916,		//Sequence Recall/Learning
		1953,		//Sexual Arousal/Gratification
		62,			//Sleep
		1316,		//Stroop-Color
		108,		//Stroop-Counting
		140,		//Stroop-Emotional
		204,		//Stroop-Other
		408,		//Syntactic Discrimination
		1307,		//Tactile Monitor/Discrimination
		1556,		//Task Switching
		670,		//Taste
		1756,		//Theory of Mind
		178,		//Thirst Induction
		1819,		//Tone Monitor/Discrimination
		129,		//Tower of London
		301,		//Transcranial Magnetic Stimulation
		75,			//Trauma Recall
		69,			//Urine Witholding
		213,		//Vibrotactile Monitor/Discrimination
		353,		//Video Games
		1771,		//Visual Object Identification
		1100,		//Visual Pursuit/Tracking
		4190,		//Visuospatial Attention
		616,		//Wisconsin Card Sorting Test
		1421,		//Word Generation (Covert)
		1221,		//Word Generation (Overt)
		74,			//Word Imageability
		130,		//Word Stem Completion (Overt)
		160,		//Writing
		3448		//n-back
	};
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Dispatches on the action command that createUI set on each control.
		String command = ae.getActionCommand();
		if (command.equals(ACTION_UPDATE)) {
			runCalculation(selectedDataType);
		} else if (command.equals(ACTION_DATA_TYPE)) {
			doDataTypeSelected(dataTypeSelectionBox.getSelectedIndex());
		} else if (command.equals(ACTION_EXPORT)) {
			File selectedFile = null;
			// The default export name is the loaded image's name, as made by makeNiceImageName,
			// plus FILE_SUFFIX, placed in that image's folder; a cancelled dialog returns null,
			// and doExport then does nothing.
			File loadedFile = new File(viewer.getLoadedURI());
			String name = StringUtilities.makeNiceImageName(loadedFile.getName());
			name = name + FILE_SUFFIX;
			selectedFile = makeSaveFileChooser(frame, loadedFile.getParent(), name);
			doExport(selectedFile);
		} else if (command.equals(ACTION_DATA_GROUP)) {
			String group = dataGroupSelectionBox.getSelectedItem().toString();
			// Controls stay disabled until the selected group's volume is active again.
			updateEnabledState(false);
			// loadImage re-enables the controls and recalculates once the group's volume is in
			// place, either at once from the cache or after a load.
			if (group.equals(DATA_GROUPS[INDEX_NORMALS])) {
				loadImage(IMAGE_FILENAME_NORMALS, sync);
			} else {
				loadImage(IMAGE_FILENAME_ALL, sync);
			}
			// Clears the selected category, because list indices belong to the previous group, and
			// redraws the overlays empty.
			setListItemSelected(-1, false);
		}
	}
	
	/**
	 * Runs the analysis from a script. args[0] names the group, args[1] the data type index and
	 * args[2] the ROI color mask, in the order that doCalculation records them. Example: the
	 * arguments "All", "3", "4" select the All group, z-scores and ROI color 2, since 4 is 1 << 2.
	 */
	public Object doOperation(MangoContext mango, VolumeManager viewer, boolean headless, String... args) {
		this.mango = mango;
		this.viewer = viewer;
		this.headless = headless;
		// Keeps the load and the calculation on this thread, so the array returned below is
		// already filled.
		sync = true;
		// initialize resets selectedDataType and roiColorMask, so the arguments are parsed after
		// it to override those defaults.
		initialize();
		if (args[0].equals(DATA_GROUPS[INDEX_NORMALS])) {
			initialGroup = DATA_GROUPS[INDEX_NORMALS];
		} else {
			initialGroup = DATA_GROUPS[INDEX_ALL];
		}
		selectedDataType = Integer.parseInt(args[1]);
		roiColorMask = Long.parseLong(args[2]);
		// With a UI, doCalculation sizes the arrays from the combo box; when headless there is no
		// combo box, so the arrays are sized here from args[0] and doCalculation leaves them
		// alone.
		if (!this.headless) {
			createUI();
			makePluginOverlaySlices();
		} else {
			if (args[0].equals(DATA_GROUPS[INDEX_NORMALS])) {
				sums = SUMS_NORMALS;
				counts = new double[NUM_CATS_NORMALS];
				currentData = new double[NUM_CATS_NORMALS];
			} else {
				sums = SUMS_ALL;
				counts = new double[NUM_CATS_ALL];
				currentData = new double[NUM_CATS_ALL];
			}
			if (args[0].equals(DATA_GROUPS[INDEX_NORMALS])) {
				numCategories = NUM_CATS_NORMALS;
			} else {
				numCategories = NUM_CATS_ALL;
			}
		}
		// This passes true in both modes, so the returned array holds the finished result.
		if (initialGroup.equals(DATA_GROUPS[INDEX_NORMALS])) {
			loadImage(IMAGE_FILENAME_NORMALS, true);
		} else {
			loadImage(IMAGE_FILENAME_ALL, true);
		}
		return currentData;
	}
	
	/**
	 * Re-derives currentData from the existing counts for the new type without walking the ROI
	 * again, then refreshes the graph and list.
	 */
	private void doDataTypeSelected(int val) {
		selectedDataType = val;
		convertData(selectedDataType);
		graph.updateGraph(currentData, selectedDataType);
		list.updateList(currentData, selectedDataType, false);
	}
	
	/**
	 * slicePosition is not used, because the draw method reads the viewer's current position
	 * itself.
	 */
	public void axialChanged(int slicePosition) {
		if (selectedListItem != -1) {
			drawAxialPluginOverlay(selectedListItem);
		} else {
			clearAxialPluginOverlay();
		}
	}
	
	/**
	 * Replaces any earlier mask with a single bit, so only voxels of this color are counted; for
	 * example, color 3 gives mask 8.
	 */
	public void colorSelected(int roiColor) {
		roiColorMask = 1L << roiColor;
		// Controls are enabled once the group's volume is active; until then the load runs the
		// calculation with this color.
		if (updateButton.isEnabled()) {
			updateEnabledState(true);
			runCalculation(selectedDataType);
		}
	}
	
	/**
	 * Coronal counterpart of axialChanged.
	 */
	public void coronalChanged(int slicePosition) {
		if (selectedListItem != -1) {
			drawCoronalPluginOverlay(selectedListItem);
		} else {
			clearCoronalPluginOverlay();
		}
	}
	
	/**
	 * Interactive entry point: registers one slice listener per view, creates the overlays, reads
	 * base-volume geometry, builds the window, then loads the Normals volume on a worker thread.
	 */
	public void doOperation(MangoContext mango, VolumeManager viewer) {
		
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
		
		// 0 = axial, 1 = coronal, 2 = sagittal
		viewer.addSliceListener(axialListener, 0);
		viewer.addSliceListener(coronalListener, 1);
		viewer.addSliceListener(sagittalListener, 2);
		
		makePluginOverlaySlices();
		initialize();
		createUI();
		// false loads on a worker thread; the controls stay disabled until volumeDataLoaded
		// enables them.
		loadImage(IMAGE_FILENAME_NORMALS, false);
	}
	
	@Deprecated
	public void doOperation(MangoData data, ViewerController controller) {}
	
	@Override
	public int findMajorCategory(int index) {
		for (int ctr = 0; ctr < SUB_CATEGORY_MIN_INDICES.length - 1; ctr++) {
			if (index < SUB_CATEGORY_MIN_INDICES[ctr + 1]) {
				return ctr;
			}
		}
		return SUB_CATEGORY_MIN_INDICES.length - 1;
	}
	
	@Override
	public String[] getCategoryNames(int index) {
		String[] names = new String[2];
		names[0] = MAJOR_CATEGORIES[findMajorCategory(index)];
		if (isNormals()) {
			names[1] = SUB_CATEGORIES_NORMALS[index];
		} else {
			names[1] = SUB_CATEGORIES_ALL[index];
		}
		return names;
	}
	
	@Override
	public Color getColor(int index) {
		return COLORS[index];
	}
	
	@Override
	public String getMajorCategory(int index) {
		return MAJOR_CATEGORIES[index];
	}
	
	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}
	
	@Override
	public int getNumCategories() {
		return numCategories;
	}
	
	@Override
	public int getNumMajorCategories() {
		return MAJOR_CATEGORIES.length;
	}
	
	public String getPluginName() {
		return PLUGIN_NAME;
	}
	
	@Override
	public boolean isSelectedDataTypeZscore() {
		return selectedDataType == 3;
	}
	
	public URL getPluginURL() {
		// If URL cannot be parsed, the exception is logged and null is returned.
		try {
			return new URL(URL);
		} catch (MalformedURLException ex) {
			AppLogger.warn(ex);
		}
		return null;
	}
	
	@Override
	public Dimension getStartSize() {
		return START_SIZE;
	}
	
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * Reports a newer version only when WEBSITE answers but VERSION_RESOURCE_ID does not; an
	 * unreachable site or any exception gives false.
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
	
	public void sagittalChanged(int slicePosition) {
		if (selectedListItem != -1) {
			drawSagittalPluginOverlay(selectedListItem);
		} else {
			clearSagittalPluginOverlay();
		}
	}
	
	@Override
	public void setListItemSelected(int index, boolean aboveThreshold) {
		selectedListItem = index;
		selectedListItemAboveThreshold = aboveThreshold;
		Coordinate current = viewer.getCurrentPosition();
		axialChanged(current.zInt);
		coronalChanged(current.yInt);
		sagittalChanged(current.xInt);
		viewer.updateViewer();
	}
	
	private void clearAxialPluginOverlay() {
		// Sets every pixel to 0, which wipes the markers of the previous draw before a new one.
		int xDim = axialPluginImage.getWidth();
		int yDim = axialPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				//clear existing markers
				axialPluginImage.setRGB(ctrX, ctrY, 0);
				axialPluginImage.setRGB(ctrX, ctrY, 0);
			}
		}
	}
	
	private void clearCoronalPluginOverlay() {
		// Same clearing as clearAxialPluginOverlay, applied to the coronal image.
		int xDim = coronalPluginImage.getWidth();
		int yDim = coronalPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				//clear existing markers
				coronalPluginImage.setRGB(ctrX, ctrY, 0);
				coronalPluginImage.setRGB(ctrX, ctrY, 0);
			}
		}
	}
	
	private void clearCounts() {
		// Zeroes counts in place; this matters when the arrays are reused, as in headless runs,
		// where doCalculation does not reallocate them.
		for (int ctrT = 0; ctrT < counts.length; ctrT++) {
			counts[ctrT] = 0;
		}
	}
	
	private void clearSagittalPluginOverlay() {
		// Same clearing as clearAxialPluginOverlay, applied to the sagittal image.
		int xDim = sagittalPluginImage.getWidth();
		int yDim = sagittalPluginImage.getHeight();
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				//clear existing markers
				sagittalPluginImage.setRGB(ctrX, ctrY, 0);
				sagittalPluginImage.setRGB(ctrX, ctrY, 0);
			}
		}
	}
	
	/**
	 * Maps a data-volume z index to the base image's z index through world space, using the same z
	 * direction as countData. Example: with origin z 36, slice 40 and 2 mm voxels, world z is (40
	 * - 36) * -2 = -8, and convertWorldToIndexCoordinate turns that into the image slice.
	 */
	private int convertAxialDataSliceToImageSlice(int slice) {
		//z (slice, plugin) -> z (world) -> z (slice, image)
		double worldSlice = (slice - originData.zInt) * -zSizeData;
		Coordinate start = new Coordinate(0.0D, 0.0D, worldSlice);
		viewer.convertWorldToIndexCoordinate(start);
		return start.zInt;
	}
	
	/**
	 * Same mapping for y, which also runs opposite to its index.
	 */
	private int convertCoronalDataSliceToImageSlice(int slice) {
		//y (slice, plugin) -> y (world) -> y (slice, image)
		double worldSlice = (slice - originData.yInt) * -ySizeData;
		Coordinate start = new Coordinate(0.0D, worldSlice, 0.0D);
		viewer.convertWorldToIndexCoordinate(start);
		return start.yInt;
	}
	
	/**
	 * Fills currentData for the data type: 0 copies raw counts, 1 gives the fraction, 2 the
	 * standardized value and 3 the z-score; any other index leaves currentData unchanged. It loops
	 * over currentData.length, so counts and sums must be at least that long.
	 */
	private void convertData(int index) {
		if (index == 0) {
			for (int ctr = 0; ctr < currentData.length; ctr++) {
				currentData[ctr] = counts[ctr];
			}
		} else if (index == 1) {
			for (int ctr = 0; ctr < currentData.length; ctr++) {
				currentData[ctr] = convertToFractional(ctr);
			}
		} else if (index == 2) {
			for (int ctr = 0; ctr < currentData.length; ctr++) {
				currentData[ctr] = convertToStandardized(ctr);
			}
		} else if (index == 3) {
			for (int ctr = 0; ctr < currentData.length; ctr++) {
				currentData[ctr] = convertToZscore(ctr);
			}
		}
	}
	
	/**
	 * x has a positive sign, so world x grows with the index, unlike y and z.
	 */
	private int convertSagittalDataSliceToImageSlice(int slice) {
		//x (slice, plugin) -> x (world) -> x (slice, image)
		double worldSlice = (slice - originData.xInt) * xSizeData;
		Coordinate start = new Coordinate(worldSlice, 0.0D, 0.0D);
		viewer.convertWorldToIndexCoordinate(start);
		return start.xInt;
	}
	
	/**
	 * Share of the category's total found in the ROI; for example, a count of 50 with sums 1000
	 * gives 0.05.
	 */
	private double convertToFractional(int index) {
		return counts[index] / sums[index];
	}
	
	/**
	 * Excess over the expected rate pe, relative to pe; a fraction of 0.05 with pe 0.01 gives
	 * (0.05 - 0.01) / 0.01 = 4.
	 */
	private double convertToStandardized(int index) {
		return (counts[index] / sums[index] - pe) / pe;
	}
	
	/**
	 * Two-proportion z-score of the observed fraction po against pe, using the variance po(1 - po)
	 * + pe(1 - pe) divided by the category total. Example: po 0.05, pe 0.01 and sums 1000 give
	 * temp 0.0574, den about 0.00758 and a z of about 5.28.
	 */
	private double convertToZscore(int index) {
		double po = counts[index] / sums[index];
		double num = po - pe;
		double temp = po * (1 - po) + pe * (1 - pe);
		double den = Math.pow(temp / sums[index], 0.5D);
		return num / den;
	}
	
	/**
	 * Walks every voxel of the category volume, moving world x up and world y and z down with each
	 * index step, and tests each position with insideROI. For each voxel inside, it adds that
	 * voxel's value in every category to counts, then sets pe from the number of voxels found.
	 * Progress is reported per z slice when a viewer exists.
	 */
	private void countData() {
		ProgressMeter progress = null;
		if (viewer != null) {
			progress = viewer.makeProgressMeter();
			progress.setDescription("Calculating");
			progress.start(0, 0, zDimData, true);
		}
		//world coordinates
		double xLocStart = (0 - originData.xInt) * xSizeData;
		double yLocStart = (originData.yInt - 0) * ySizeData;
		double zLocStart = (originData.zInt - 0) * zSizeData;
		double xLoc, yLoc, zLoc = zLocStart;
		int ctrX, ctrY;
		roiVoxels = 0;
		for (int ctrZ = 0; ctrZ < zDimData; ctrZ++, zLoc -= zSizeData) {
			if (progress != null) {
				progress.setValue(ctrZ);
			}
			for (yLoc = yLocStart, ctrY = 0; ctrY < yDimData; ctrY++, yLoc -= ySizeData) {
				for (xLoc = xLocStart, ctrX = 0; ctrX < xDimData; ctrX++, xLoc += xSizeData) {
					if (insideROI(xLoc, yLoc, zLoc)) {
						roiVoxels++;
						for (int ctrT = 0; ctrT < counts.length; ctrT++) {
							// The value is cast to int before it is added.
							counts[ctrT] += (int)behavioralData.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT);
						}
					}
				}
			}
		}
		// Example: 24365 ROI voxels give pe of about 0.1.
		pe = roiVoxels / (double)WHOLE_BRAIN_VOLUME;
		if (progress != null) {
			// Completes the meter, since the loop's last reported value was zDimData - 1.
			progress.setValue(progress.getMax());
		}
	}
	
	/**
	 * Builds the window with graph and list tabs, the ROI color picker, the data type and group
	 * boxes, and the Update and export buttons. Controls start disabled and are enabled once a
	 * volume is active. Closing the window detaches the overlays and slice listeners from the
	 * viewer.
	 */
	private void createUI() {
		
		graph = new AnalysisGraph(this, 3);
		graph.setPrintNumBins(true);
		
		list = new AnalysisList(this);
		
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Graph", graph);
		tabbedPane.addTab("List", list);
		// Index 1 is the List tab, so the list shows first.
		tabbedPane.setSelectedIndex(1);
		
		roiButton = mango.createColorPickerButton(viewer, this, true);
		
		dataTypeSelectionBox = new JComboBox<>(DATA_TYPES);
		// This is set before the listener is attached, so the initial choice fires no
		// ACTION_DATA_TYPE.
		dataTypeSelectionBox.setSelectedIndex(selectedDataType);
		dataTypeSelectionBox.setActionCommand(ACTION_DATA_TYPE);
		dataTypeSelectionBox.addActionListener(this);
		dataTypeSelectionBox.setMaximumSize(dataTypeSelectionBox.getPreferredSize());
		
		dataGroupSelectionBox = new JComboBox<>(DATA_GROUPS);
		// Likewise set before the listener is attached, so this selection does not start a group
		// load.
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
		
		//construct panel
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
			public void windowActivated(WindowEvent event) {}
			// DISPOSE_ON_CLOSE makes closing reach windowClosed, which removes everything that the
			// interactive doOperation attached to the viewer.
			public void windowClosed(WindowEvent event) {
				viewer.removePluginOverlay(axialPluginImage, 0);
				viewer.removePluginOverlay(coronalPluginImage, 1);
				viewer.removePluginOverlay(sagittalPluginImage, 2);
				viewer.removeSliceListener(axialListener, 0);
				viewer.removeSliceListener(coronalListener, 1);
				viewer.removeSliceListener(sagittalListener, 2);
			}
			public void windowClosing(WindowEvent event) {}
			public void windowDeactivated(WindowEvent event) {}
			public void windowDeiconified(WindowEvent event) {}
			public void windowIconified(WindowEvent event) {}
			public void windowOpened(WindowEvent event) {}
		});
		frame.setContentPane(mainPanel);
		frame.pack();
		frame.setResizable(false);
		frame.setTitle("Paradigm Analysis v" + VERSION);
		viewer.associatePluginWindow(PLUGIN_NAME, frame);
		frame.setLocation(viewer.findGoodPluginWindowLocation(frame.getSize()));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		updateEnabledState(false);
		frame.setVisible(true);
		mango.setWorldMode(true);
		mango.updateViewers();
	}
	
	/**
	 * With sync set, the calculation runs on the caller's thread and only the graph and list
	 * refresh is queued to the event thread, and that refresh is skipped when headless. Otherwise
	 * a new thread calculates and then queues the refresh. doCalculation is synchronized, so
	 * overlapping requests run one after another.
	 */
	private void runCalculation(final int selectedIndex) {
		if (sync) {
			doCalculation(selectedIndex);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!ParadigmAnalysis.this.headless) {
						graph.updateGraph(currentData, selectedDataType);
						list.updateList(currentData, selectedDataType, false);
					}
				}
			});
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
			}, "BehavioralAnalysis.doCalculation() Thread");
			workThread.start();
		}
	}
	
	/**
	 * Recomputes currentData from scratch. In UI mode it first allocates fresh arrays for the
	 * selected group, then zeroes counts, counts only if the chosen ROI color is in use, records
	 * the call for script replay and converts to the requested type. When counting is skipped,
	 * counts stay zero and pe keeps its previous value.
	 */
	private synchronized void doCalculation(int selectedIndex) {
		if (!headless) {
			if (isNormals()) {
				sums = SUMS_NORMALS;
				counts = new double[NUM_CATS_NORMALS];
				currentData = new double[NUM_CATS_NORMALS];
			} else {
				sums = SUMS_ALL;
				counts = new double[NUM_CATS_ALL];
				currentData = new double[NUM_CATS_ALL];
			}
			if (isNormals()) {
				numCategories = NUM_CATS_NORMALS;
			} else {
				numCategories = NUM_CATS_ALL;
			}
		}
		clearCounts();
		long used = roi.getUsedMask();
		// The walk over the whole volume runs only when the ROI's used mask shares a bit with
		// roiColorMask.
		if ((used & roiColorMask) != 0) {
			countData();
		}
		if (!headless) {
			// Records the group, data type and color mask, each quoted, in the order that the
			// scripted doOperation reads them from args.
			viewer.recordPluginAction(PLUGIN_NAME, new String[] {
				"\"" + dataGroupSelectionBox.getSelectedItem().toString() + "\"",
				"\"" + selectedIndex + "\"",
				"\"" + roiColorMask + "\""
			});
		}
		convertData(selectedIndex);
	}
	
	/**
	 * Writes a CSV with a title line, a blank line, a header and one row per category: the
	 * sub-category name, the major category, the count cast to int, and then the fractional,
	 * standardized and z-score values recomputed from counts whatever type is selected. Write
	 * errors are logged.
	 */
	private void doExport(File selectedFile) {
		if (selectedFile != null) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile)));
				writer.println(PLUGIN_NAME + " Plugin v" + VERSION);
				writer.println();
				writer.println("Category,Domain,Raw Counts,Fractional,Standardized,Z-score");
				for (int ctr = 0; ctr < counts.length; ctr++) {
					String[] names = getCategoryNames(ctr);
					writer.println(names[1] + "," + names[0] + "," + ((int)counts[ctr]) + "," + convertToFractional(ctr) + "," + convertToStandardized(ctr) + "," + convertToZscore(ctr));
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
	
	/**
	 * Turns a class resource into a viewer volume. It copies the resource bytes to a temporary
	 * file, decrypts that file into a second temporary file and reads the second one as a
	 * read-only volume. Both temporary files are marked for deletion when the JVM exits. Failures
	 * are logged, and the method returns the volume as far as it was made, which may be null.
	 */
	private ImageVolume doLoadImage(String name) {
		BufferedInputStream fileRead = null;
		BufferedOutputStream fileWrite = null;
		ImageVolume vol = null;
		try {
			//copy over behavioral data
			File dataFile = File.createTempFile(OUTPUT_FILENAME1, null);
			dataFile.deleteOnExit();
			// Create streams
			fileRead = new BufferedInputStream(ParadigmAnalysis.class.getResourceAsStream(name));
			fileWrite = new BufferedOutputStream(new FileOutputStream(dataFile));
			// Read bytes from file and write to buffer
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = fileRead.read(buffer);
			while (bytesRead != -1) {
				fileWrite.write(buffer, 0, bytesRead);
				bytesRead = fileRead.read(buffer);
			}
			// Closing here flushes the buffered copy to disk before decryption reads the file; the
			// outer finally closes the streams again.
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
			//create decrypter
			DesEncrypter des = new DesEncrypter(DAT.substring(3, 28));
			File fileIn = dataFile;
			File fileOut = File.createTempFile(OUTPUT_FILENAME2, null);
			FileOutputStream out = null;
			FileInputStream in = null;
			try {
				out = new FileOutputStream(fileOut);
				in = new FileInputStream(fileIn);
				// A decryption error is logged, and loading goes on with whatever was written to
				// fileOut.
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
			// The decrypted file replaces the copied one as the file the volume reads.
			dataFile = fileOut;
			dataFile.deleteOnExit();
			vol = viewer.makeNewVolume();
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
	 * Clears the axial overlay, then, for each data slice within one image slice of the viewer's
	 * current z, marks every pixel whose data voxel has a positive value for category point. Each
	 * data voxel's world x and y are mapped to base-image indices, so the data and image grids may
	 * differ in resolution; pixels outside the base image are skipped.
	 */
	private void drawAxialPluginOverlay(int point) {
		int slice = viewer.getCurrentPosition().zInt;
		clearAxialPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int xDim = id.getX();
			int yDim = id.getY();
			double xLoc, yLoc;
			int ctrX, ctrY;
			double xLocStart = (0 - originData.xInt) * xSizeData;
			double yLocStart = (originData.yInt - 0) * ySizeData;
			List<Integer> dataSlices = findAxialSlices(slice);
			// Uses the ROI color for categories above the list threshold and light grey otherwise;
			// the OR with 0xff000000 below sets full alpha.
			int color = selectedListItemAboveThreshold ? viewer.getRoiData().getROIColor(viewer.getRoiColor()).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				// Each row restarts x at xLocStart, and y moves down by one data voxel per row,
				// matching countData.
				for (xLoc = xLocStart, yLoc = yLocStart, ctrY = 0; ctrY < yDimData; ctrY++, yLoc -= ySizeData) {
					for (xLoc = xLocStart, ctrX = 0; ctrX < xDimData; ctrX++, xLoc += xSizeData) {
						Coordinate coor = new Coordinate(xLoc, yLoc, 0.0);
						viewer.convertWorldToIndexCoordinate(coor);
						if (coor.xInt >= 0 && coor.xInt < xDim && coor.yInt >= 0 && coor.yInt < yDim) {
							if (behavioralData.getNativeIntegerValueAtIndex(ctrX, ctrY, dataSlice, point) > 0) {
								axialPluginImage.setRGB(coor.xInt, coor.yInt, 0xff000000 | color);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Coronal version of drawAxialPluginOverlay: the current y selects the data slices, and world
	 * x and z choose the pixel.
	 */
	private void drawCoronalPluginOverlay(int point) {
		int slice = viewer.getCurrentPosition().yInt;
		clearCoronalPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int xDim = id.getX();
			int zDim = id.getZ();
			double xLoc, zLoc;
			int ctrX, ctrZ;
			double xLocStart = (0 - originData.xInt) * xSizeData;
			double zLocStart = (originData.zInt - 0) * zSizeData;
			List<Integer> dataSlices = findCoronalSlices(slice);
			int color = selectedListItemAboveThreshold ? viewer.getRoiData().getROIColor(viewer.getRoiColor()).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				for (zLoc = zLocStart, ctrZ = 0; ctrZ < zDimData; ctrZ++, zLoc -= zSizeData) {
					for (xLoc = xLocStart, ctrX = 0; ctrX < xDimData; ctrX++, xLoc += xSizeData) {
						Coordinate coor = new Coordinate(xLoc, 0.0, zLoc);
						viewer.convertWorldToIndexCoordinate(coor);
						if (coor.xInt >= 0 && coor.xInt < xDim && coor.zInt >= 0 && coor.zInt < zDim) {
							if (behavioralData.getNativeIntegerValueAtIndex(ctrX, dataSlice, ctrZ, point) > 0) {
								coronalPluginImage.setRGB(coor.xInt, coor.zInt, 0xff000000 | color);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sagittal version of drawAxialPluginOverlay: the current x selects the data slices, and world
	 * y and z choose the pixel.
	 */
	private void drawSagittalPluginOverlay(int point) {
		int slice = viewer.getCurrentPosition().xInt;
		clearSagittalPluginOverlay();
		if (behavioralData != null) {
			ImageDimensions id = viewer.getBaseVolume().getImageDimensions();
			int zDim = id.getZ();
			int yDim = id.getY();
			double yLoc, zLoc;
			int ctrY, ctrZ;
			double yLocStart = (originData.yInt - 0) * ySizeData;
			double zLocStart = (originData.zInt - 0) * zSizeData;
			List<Integer> dataSlices = findSagittalSlices(slice);
			int color = selectedListItemAboveThreshold ? viewer.getRoiData().getROIColor(viewer.getRoiColor()).getRGB() : 0xffaaaaaa;
			for (int dataSlice : dataSlices) {
				for (zLoc = zLocStart, ctrZ = 0; ctrZ < zDimData; ctrZ++, zLoc -= zSizeData) {
					for (yLoc = yLocStart, ctrY = 0; ctrY < yDimData; ctrY++, yLoc -= ySizeData) {
						Coordinate coor = new Coordinate(0.0, yLoc, zLoc);
						viewer.convertWorldToIndexCoordinate(coor);
						if (coor.yInt >= 0 && coor.yInt < yDim && coor.zInt >= 0 && coor.zInt < zDim) {
							if (behavioralData.getNativeIntegerValueAtIndex(dataSlice, ctrY, ctrZ, point) > 0) {
								sagittalPluginImage.setRGB(coor.yInt, coor.zInt, 0xff000000 | color);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns every data z index whose mapped image slice is within one of imageSlice, so a
	 * coarser data grid still shows on the image slices between its planes. Example: if data
	 * slices 10 and 11 map to image slices 20 and 22, image slice 21 gets both and slice 23 gets
	 * only 11.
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
	
	/**
	 * Same search along y for the coronal view.
	 */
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
	
	/**
	 * Same search along x for the sagittal view.
	 */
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
	
	/**
	 * Resets state to defaults: a one-bit mask for the viewer's current ROI color, the z-score
	 * type and Normals-sized arrays. It also caches the base volume's origin, dimensions and voxel
	 * sizes for insideROI. It runs before any Swing fields exist and does not touch them.
	 */
	private void initialize() {
		roi = viewer.getRoiData();
		int roiColor = viewer.getRoiColor();
		roiColorMask = 1L << roiColor;
		selectedDataType = 3;
		sums = SUMS_NORMALS;
		counts = new double[NUM_CATS_NORMALS];
		currentData = new double[NUM_CATS_NORMALS];
		numCategories = NUM_CATS_NORMALS;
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
	 * Maps a world position to the nearest base-volume index, the inverse of the mapping used in
	 * the data walk, and reports whether that voxel is in the ROI; a position outside the base
	 * volume is never in it. Example: world x -90 with 2 mm base voxels and origin x 45 gives
	 * index round(-45 + 45) = 0.
	 */
	private boolean insideROI(double xLoc, double yLoc, double zLoc) {
		int xIndex = (int)Math.round(xLoc / xSizeBase + originBase.xInt);
		int yIndex = (int)Math.round(yLoc / -ySizeBase + originBase.yInt);
		int zIndex = (int)Math.round(zLoc / -zSizeBase + originBase.zInt);
		if (roi != null) {
			if (xIndex < 0 || yIndex < 0 || zIndex < 0 || xIndex >= xDimBase || yIndex >= yDimBase || zIndex >= zDimBase) {
				return false;
			}
			// True when the voxel's mask value shares any bit with roiColorMask.
			return (roi.getMaskValue(xIndex, yIndex, zIndex) & roiColorMask) != 0;
		} else {
			if (xIndex < 0 || yIndex < 0 || zIndex < 0 || xIndex >= xDimBase || yIndex >= yDimBase || zIndex >= zDimBase) {
				return false;
			}
			return roiVol.getVoxelValueAtIndex(xIndex, yIndex, zIndex) > binThresh;
		}
	}
	
	/**
	 * Reads the combo box, so it works only after createUI has run.
	 */
	private boolean isNormals() {
		return dataGroupSelectionBox.getSelectedIndex() == INDEX_NORMALS;
	}
	
	/**
	 * Makes the named group's volume current and starts a calculation. A cached volume is used at
	 * once. Otherwise the volume is loaded on this thread when sameThread is set, or on a new
	 * thread when it is not, then cached in the static field, and volumeDataLoaded enables the
	 * controls and calculates. Names other than the two resource names do nothing.
	 */
	private void loadImage(String name, boolean sameThread) {
		if (name.equals(IMAGE_FILENAME_ALL)) {
			if (behavioralDataParadigmAll != null) {
				setCurrentImage(behavioralDataParadigmAll);
				sums = SUMS_ALL;
				updateEnabledState(true);
				runCalculation(selectedDataType);
			} else {
				if (sameThread) {
					startLoadingProgressBar();
					behavioralDataParadigmAll = doLoadImage(IMAGE_FILENAME_ALL);
					setCurrentImage(behavioralDataParadigmAll);
					sums = SUMS_ALL;
					volumeDataLoaded();
				} else {
					Thread workThread = new Thread(new Runnable() {
						public void run() {
							startLoadingProgressBar();
							behavioralDataParadigmAll = doLoadImage(IMAGE_FILENAME_ALL);
							setCurrentImage(behavioralDataParadigmAll);
							sums = SUMS_ALL;
							volumeDataLoaded();
						}
					}, "BehavioralAnalysis.loadImage() Thread");
					workThread.start();
				}
			}
		} else if (name.equals(IMAGE_FILENAME_NORMALS)) {
			if (behavioralDataParadigmNormals != null) {
				setCurrentImage(behavioralDataParadigmNormals);
				sums = SUMS_NORMALS;
				updateEnabledState(true);
				runCalculation(selectedDataType);
			} else {
				if (sameThread) {
					startLoadingProgressBar();
					behavioralDataParadigmNormals = doLoadImage(IMAGE_FILENAME_NORMALS);
					setCurrentImage(behavioralDataParadigmNormals);
					sums = SUMS_NORMALS;
					volumeDataLoaded();
				} else {
					Thread workThread = new Thread(new Runnable() {
						public void run() {
							startLoadingProgressBar();
							behavioralDataParadigmNormals = doLoadImage(IMAGE_FILENAME_NORMALS);
							setCurrentImage(behavioralDataParadigmNormals);
							sums = SUMS_NORMALS;
							volumeDataLoaded();
						}
					}, "BehavioralAnalysis.loadImage() Thread");
					workThread.start();
				}
			}
		}
	}
	
	@Override
	public int getListItemSelected() {
		return selectedListItem;
	}
	
	/**
	 * Asks the viewer for one overlay image per view, in the listeners' 0, 1, 2 order; this must
	 * happen before any slice change or selection draws into them.
	 */
	private void makePluginOverlaySlices() {
		// 0 = axial, 1 = coronal, 2 = sagittal
		axialPluginImage = viewer.makePluginOverlay(0);
		coronalPluginImage = viewer.makePluginOverlay(1);
		sagittalPluginImage = viewer.makePluginOverlay(2);
	}
	
	/**
	 * Asks for a save location, starting in startDirectory with filename filled in, and returns
	 * the chosen file or null on cancel. When MAC is set it uses the native FileDialog, which
	 * needs a Frame or Dialog owner; for any other owner it returns null.
	 */
	private File makeSaveFileChooser(Object aFrame, String startDirectory, String filename) {
		if (ParadigmAnalysis.MAC) {
			FileDialog fileDialog = null;
			String ext = null;
			if (filename.indexOf(".") != -1) {
				ext = filename.substring(filename.lastIndexOf("."));
			}
			if (aFrame instanceof Frame) {
				fileDialog = new FileDialog((Frame)aFrame, "Save File", FileDialog.SAVE);
			} else if (aFrame instanceof Dialog) {
				fileDialog = new FileDialog((Dialog)aFrame, "Save File", FileDialog.SAVE);
			}
			if (fileDialog != null) {
				fileDialog.setDirectory(startDirectory);
				fileDialog.setFile(filename);
				fileDialog.setVisible(true);
				String selectedFileString = fileDialog.getFile();
				String selectedDirString = fileDialog.getDirectory();
				File selectedFile = null;
				if (selectedFileString != null && selectedFileString.length() > 0) {
					// If the typed name has no dot, the default name's extension is appended; for
					// example, the default brain_profile.csv with the typed name result gives
					// result.csv.
					if (ext != null && selectedFileString.indexOf(".") == -1) {
						selectedFileString = selectedFileString + ext;
					}
					selectedFile = new File(selectedDirString, selectedFileString);
				}
				return selectedFile;
			}
		} else {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setCurrentDirectory(new File(startDirectory));
			fileChooser.setSelectedFile(new File(startDirectory, filename));
			int value = fileChooser.showSaveDialog(null);
			File selectedFile = null;
			// Only an approved dialog yields a file; cancel or error leaves null.
			if (value == JFileChooser.APPROVE_OPTION) {
				selectedFile = fileChooser.getSelectedFile();
			}
			return selectedFile;
		}
		return null;
	}
	
	/**
	 * Points the shared behavioralData at vol and copies its dimensions, voxel sizes and origin
	 * into the Data fields that countData and the draw methods read.
	 */
	private void setCurrentImage(ImageVolume vol) {
		behavioralData = vol;
		xDimData = behavioralData.getXDim();
		yDimData = behavioralData.getYDim();
		zDimData = behavioralData.getZDim();
		xSizeData = behavioralData.getXSize();
		ySizeData = behavioralData.getYSize();
		zSizeData = behavioralData.getZSize();
		originData = behavioralData.getOrigin();
	}
	
	/**
	 * Starts an indeterminate meter while the volume loads; stopLoadingProgressBar later sets it
	 * to its maximum.
	 */
	private void startLoadingProgressBar() {
		if (viewer != null) {
			progressMeter = viewer.makeProgressMeter();
			progressMeter.start(0, 0, 100);
			progressMeter.setIndeterminateMode(true);
		}
	}
	
	/**
	 * Enables the controls only when a meter was started, that is, when a viewer existed;
	 * volumeDataLoaded enables them again in any case.
	 */
	private void stopLoadingProgressBar() {
		if (progressMeter != null) {
			progressMeter.setValue(progressMeter.getMax());
			updateEnabledState(true);
		}
	}
	
	private void updateEnabledState(boolean bool) {
		// When headless there are no controls, so this does nothing.
		if (!headless) {
			updateButton.setEnabled(bool);
			dataTypeSelectionBox.setEnabled(bool);
			dataGroupSelectionBox.setEnabled(bool);
			exportButton.setEnabled(bool);
		}
	}
	
	/**
	 * Runs after a fresh load: it finishes the progress meter, enables the controls and starts a
	 * calculation with the current data type.
	 */
	private void volumeDataLoaded() {
		stopLoadingProgressBar();
		updateEnabledState(true);
		runCalculation(selectedDataType);
	}
	
}
