/*
 * Aligns a group of 3-D regions of interest to one another and to a common space, then writes the
 * aligned data and statistics. A Swing frame collects a folder, a file-name filter and options.
 * Pressing Start runs doProcessData on a worker thread, which calls a fixed chain of steps: read
 * ROI files and image headers, add up spatial moments for each subject, eigen-decompose each
 * covariance matrix, order and sign-match the eigenvectors, exclude subjects whose axes stray from
 * the group median, average the rest, build one 4x4 transform per subject, and finally resample
 * and write images, ROIs, an incidence map, an average, .mat matrices and a spreadsheet. The steps
 * share state only through instance fields, so they must run in that order, because each fills
 * arrays the next one reads. Every step is skipped once abortFlag is set, either by bail after an
 * error or by the Stop button, and cleanUp always runs last to close the log and reset the
 * controls through the event thread.
 */
package edu.garsalio.ric.issn;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.FileChooserOpen;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import jxl.Workbook;
import jxl.write.Formula;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Serves as its own listener for every button, check box and radio button, dispatching on action
 * commands, and as the listener its ProgressBar asks for colour and size. Most fields are working
 * arrays that readFiles and calculateParameters allocate for each run and index by subject, so one
 * instance handles one run at a time.
 */
public class ISSN extends JFrame implements ActionListener, ProgressBarListener{

	private static final long serialVersionUID = 1L;
	
	// components
	private JTextField folderText;

	/**
	 * Its text selects ROI files by substring in updateFiles and is cut out of each ROI name to
	 * form the subject's base name in readFiles. It is also built into the log, map and results
	 * file names, and it is disabled while a run is active.
	 */
	private JTextField roiFilterText;
	
	/**
	 * Parsed as a double in compareToNormalizedVector; text that does not parse is replaced with
	 * DEFAULT_THRESHOLD. The raw text is also copied into the Dot Products spreadsheet heading.
	 */
	private JTextField thresholdText;
	
	/**
	 * startButton switches between starting and stopping a run, and deleteButton removes generated
	 * files. Both are enabled only while updateFiles finds at least one ROI file.
	 */
	private JButton startButton, helpButton, deleteButton;
	
	private JLabel roiFilterNumLabel, scaleLabel, rotationLabel;
	
	/**
	 * Output and transform options. readArgs copies their state into the matching flags once at
	 * the start of each run, so changes made during a run do not affect it.
	 */
	private JCheckBox imageOutBox, roiOutBox, resultsOutBox, mapOutBox,
			translateBox, rotateBox, scaleBox, averageOutBox, alignXYZBox;

	/**
	 * Two independent pairs. scaleButton and scaleXYZButton choose principal or XYZ axes;
	 * shapeStandardButton and shapePreserveButton choose per-axis or uniform scaling.
	 * updateOptions enables them only while scaling is selected.
	 */
	private JRadioButton scaleXYZButton, scaleButton, shapePreserveButton, shapeStandardButton;
	
	/**
	 * Kept so toggleHelp can scroll the help text back to the top each time the window is shown.
	 */
	private JScrollPane helpScroller;
	
	// progress bar
	private ProgressBar progressBar;
	
	// files
	private File[] 
			imageFiles, matFiles, roiFiles, transformedFiles, 
			transformedROIImageFiles, transformedROIHeaderFiles, transformedROIFiles;
	
	/**
	 * Outputs for the whole run, named by createOutputFiles from the working folder. averageFile
	 * contains no filter text, so every filter shares one average image name.
	 */
	private File mapFile, workingFolder, outputFile, logFile, averageFile;
	
	// output
	private PrintWriter writerLog;
	
	// shut down hook, registered once per session
	private Thread shutdownHook;
	
	// transform output
	private Matrix[] finalTransforms;
	
	/**
	 * Homogeneous translations by minus and plus the group centroid mean, rebuilt by
	 * createCenterTransforms; together they make subject rotations turn about that mean.
	 */
	private Matrix centerMat, centerMatInverse;
	
	// flags
	private boolean 
			writeFlag, mapFlag, writeROIFlag, resultsFlag, storedROIHeader,
			translateFlag, rotateFlag, scaleFlag, startFlag,
			deleteMode, roiWarningConfirm, averageFlag, scaleXYZFlag,
			// these are for each subject (size = numSubjects)
			subjectsToExclude[], scalePreserveFlag, alignXYZFlag;
	
	// written on the event thread and read by the worker thread
	private volatile boolean abortFlag;
	
	/**
	 * Image type of the last header read in readFiles. It is reused as the data type of
	 * transformed images and of the map and average headers, and writeTransformedImages changes
	 * its compression setting.
	 */
	private ImageType itOut;
	
	/**
	 * File prefix for each subject, from which readFiles derives every per-subject input and
	 * output name.
	 */
	private String[] baseNames;
	
	// byte buffer for fast i/o
	private byte[] buffer = new byte[BUFFER_SIZE], roiHeader = new byte[ROI_HEADER_SIZE];
	
	// eigenvectors (3 x 3) for each subject
	private double[][][] eigenvectors, eigenvectorsFixed;
	
	/**
	 * Results for each run, indexed [subject][axis] or [eigenvector][component]. normalized holds
	 * the unit median eigenvectors and optimized the unit mean eigenvectors. centroids and
	 * covariances are in mm, and covariances also carries the three skews in slots 6 to 8. volumes
	 * are in cubic mm, vectorComparisons holds signed dot products with the medians, and postSkew
	 * holds the skews measured after transformation. The largestSize fields are the voxel sizes
	 * that go with largestDim.
	 */
	private double normalized[][], optimized[][], centroids[][], 
				eigenvalues[][], volumes[], covariances[][], centroidMean1, 
				centroidMean2, centroidMean3, largestSizeX, largestSizeY, largestSizeZ,
				vectorComparisons[][], postSkew[][];
	
	/**
	 * numSubjects is the ROI file count. numSubjectsIncluded, counted in
	 * compareToNormalizedVector, divides every group mean, so when it is zero those means become
	 * NaN or infinite. largestDimX/Y/Z define the output grid, taken from whichever image is
	 * physically widest on each axis.
	 */
	private int numSubjects, numSubjectsIncluded, largestDimX, largestDimY, largestDimZ;
	
	// help window
	private Window helpWindow;

	// constants
	public static final String
			BUILD_PATH = "build",
			BUILD_KEY = "date",
			BUILD_REPLACEMENT_STRING = "BUILD_DATE";
	
	/**
	 * Size of the shared byte array used to stream ROI data in readROIFile and writeROIFile.
	 */
	public static final int BUFFER_SIZE = 4096;
	
	public static final int DEFAULT_ROI_COLOR = 0;

	/**
	 * Mask of every bit except the lowest. A voxel byte with any of these bits set triggers the
	 * one-time colour warning in calculateParametersAsROI, while only the lowest bit decides
	 * whether the voxel belongs to the ROI.
	 */
	public static final byte NON_DEFAULT_ROI_COLORS = (byte) 0xFE;

	/**
	 * Name parts joined into outputs. For example, base name subj01 gives subj01.mat,
	 * subj01_trans.nii.gz, subj01_trans.hdr, subj01_trans.img and subj01_trans.roi.gz in
	 * readFiles.
	 */
	public static final String 
			FILE_OUTPUT_NAME = "results",
			FILE_LOG_NAME = "log",
			FILE_MAP_NAME = "map",
			FILE_AVERAGE_NAME = "average-image",
			ROI_EXT = ".roi",
			ROI_AS_IMAGE = "_roi",
			GZ_EXT = ".gz",
			FILE_OUTPUT_EXT = ".xls", 
			FILE_TRANSFORM_EXT = ".mat",
			// transformed image
			FILE_IMAGE_OUTPUT_SUFFIX = "_trans",
			FILE_IMAGE_OUTPUT_EXT = ".nii",
			// transformed roi
			FILE_ROI_HEADER_OUTPUT_EXT = ".hdr",
			FILE_ROI_IMAGE_OUTPUT_EXT = ".img";
	
	// common image filename extensions
	public static final String[] COMMON_IMAGE_EXT = { ".des", ".nii", ".hdr", ".hdr.gz", ".nii.gz", "" };
	
	// arguments
	public static final String 
			ARG_DELETE = "-d", ARG_TRANSFORM = "-t", ARG_HELP = "-h",  ARG_MAP = "-m",  
			ARG_TRANSLATE = "-trans", ARG_ROTATE = "-rot", ARG_SCALE = "-scale", 
			ARG_WORLD = "-world";

	public static final double EPSILON = 1.e-9; // precision check for nearly orthogonal vectors
	
	/**
	 * Used when the threshold text does not parse as a number. It is compared with the absolute
	 * dot product of each eigenvector and its group median.
	 */
	public static final double DEFAULT_THRESHOLD = 0.75;
	
	/**
	 * Orientation string passed unchanged when writing transformed ROIs, the incidence map and the
	 * average image.
	 */
	public static final String DEFAULT_ORIENTATION = "XYZ+--";
	
	/**
	 * Origin passed together with DEFAULT_ORIENTATION when writing those same outputs.
	 */
	public static final Coordinate DEFAULT_ORIGIN = new Coordinate( 0.0, 0.0, 0.0 );
	
	/**
	 * Axis names indexed 0 to 2, used in spreadsheet column headings and in the fixVectorSense log
	 * lines.
	 */
	public static final String[] COMPONENT_LABELS = { "x", "y", "z" };
	
	// spreadsheet column names
	public static final String[] cols = { 
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
		"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	
	/**
	 * ROI_HEADER_SIZE is the number of leading bytes kept in roiHeader and skipped in later raw
	 * ROI files. NUM_COVARIANCES counts the six distinct covariance terms plus the three skews
	 * stored for each subject.
	 */
	public static final int 
			ROI_HEADER_SIZE = 16,
			NUM_EIGENVECTORS = 3,
			NUM_COMPONENTS = 3,
			NUM_COVARIANCES = 9; 
	
	/**
	 * Template copied by new Matrix4d(IDENTITY) before a translation or scale is set, so the
	 * shared constant itself is not modified.
	 */
	public static final Matrix4d IDENTITY = new Matrix4d(
			new double[] {
					1, 0, 0, 0,
					0, 1, 0, 0,
					0, 0, 1, 0,
					0, 0, 0, 1 });
	
	/**
	 * Starting value of the transform product in createTransforms. Jama's times returns a new
	 * Matrix, so chaining from it leaves the constant unchanged.
	 */
	public static final Matrix IDENTITY_MAT = new Matrix( new double[][] {
			{ 1, 0, 0, 0 },
			{ 0, 1, 0, 0 },
			{ 0, 0, 1, 0 },
			{ 0, 0, 0, 1 } } );
	
	/**
	 * PANEL_COLOR_INSIDE colours the content panel; PANEL_COLOR_OUTSIDE colours the frame border
	 * and the progress bar background.
	 */
	public static final Color 
			PANEL_COLOR_INSIDE = Color.LIGHT_GRAY,
			PANEL_COLOR_OUTSIDE = new Color( 225, 225, 225 );
	
	/**
	 * Captured once when the class loads and used only to position the frame in createGUI.
	 */
	public static final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	public static final String FOLDER_MESSAGE = "Select folder that contains data...";
	
	public static final String
			DEFAULT_IMAGE_FILTER = "roi",
			ROI_LABEL = "ROI label:";
	
	/**
	 * Size reported to the progress bar through getProgressBarDimensions.
	 */
	public static final Dimension PROGRESS_BAR_DIM = new Dimension( 150, 20 );
	
	public static final String TITLE = "ISSN";
	
	public static final int POPUP_OFFSET_X = 5, POPUP_OFFSET_Y = 30;
	
	// format date
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd-HHmmss" );
	
	/**
	 * Prefix of every error dialog shown by bail.
	 */
	public static final String ERROR_MESSAGE = "Oops, something went wrong!";
	
	/**
	 * Button captions. STOP_TEXT replaces START_TEXT while a run is active, and resetGUI puts
	 * START_TEXT back.
	 */
	public static final String
			START_TEXT = "Start",
			STOPPING_TEXT = "Stopping...",
			STOP_TEXT = "Stop",
			HELP_TEXT = "Help",
			DELETE_TEXT = "Delete",
			DELETE_CONFIRM_MESSAGE = "All files created by this program will\nbe deleted. Are you sure?";
	
	/**
	 * Horizontal pixel gap between the frame's right edge and the help window, applied when the
	 * window is created and on every move of the frame.
	 */
	public static final int HELP_GAP = 8;
	
	/**
	 * Background colour of the help text pane.
	 */
	public static final Color HELP_COLOR = new Color( 249, 247, 134 );
	
	public static final Dimension HELP_WINDOW_SIZE = new Dimension( 400, 300 );
	
	// find OS type
	public final static boolean isMac = System.getProperty("os.name","").toUpperCase().indexOf("MAC OS")!=-1,
		isWindows = (System.getProperty("os.name","").toUpperCase().indexOf("WINDOWS")!=-1),
		isUnix =	(System.getProperty("os.name","").toUpperCase().indexOf("LINUX")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("SUNOS")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("SOLARIS")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("AIX")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("UNIX")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("FreeBSD")!=-1||
					System.getProperty("os.name","").toUpperCase().indexOf("IRIX")!=-1);
	
	/**
	 * Starts the pipeline on a new thread so the event thread stays responsive. Progress updates
	 * from that thread go back through the invokeLater helpers below.
	 */
	public void processData() {
		
		new Thread() {

			public void run() {

				doProcessData();
			}
		}.start();
	}
	
	// process data (algorithm)
	public void doProcessData() {
		
		// Options are captured first because later steps, starting with readFiles, branch on
		// writeFlag and the other flags.
		if ( !abortFlag ) readArgs();
		
		// Order matters here. createOutputFiles builds the File objects that deleteOldFiles
		// checks, and the log writer is opened only after the old log is deleted, so the new log
		// is not removed.
		if ( !abortFlag ) {

			createOutputFiles();
			deleteOldFiles();
			createOutputWriters();
		}
		
		// The hook is registered once per session. It flushes and closes the log if the JVM exits
		// while a run is in progress.
		if ( !abortFlag ) addShutDownHook();
		
		// read image files
		if ( !abortFlag ) readFiles();
		
		// calculate transform parameters
		if ( !abortFlag ) calculateParameters();
		
		// Puts the largest eigenvector in slot 2, the middle in slot 1 and the smallest in slot 0,
		// the layout every later step indexes.
		if ( !abortFlag ) reorderParameters();
		
		// create normalized vectors
		if ( !abortFlag ) {
			
			// The median vectors must exist before compareToNormalizedVector measures each subject
			// against them and fills subjectsToExclude.
			createNormalizedMedianVectors();
			compareToNormalizedVector();
		}
		
		// Needs vectorComparisons and subjectsToExclude from the comparison step, and writes
		// eigenvectorsFixed, which calculateOptimizedVectors averages.
		if ( !abortFlag ) fixVectorSense();
		
		if ( !abortFlag ) calculateOptimizedVectors();
		
		// create transforms
		if ( !abortFlag ) createTransforms();
		
		// do transform on image data
		if ( !abortFlag ) writeTransformedImages();
		
		if ( !abortFlag ) {
			
			// Runs after writeTransformedImages because the Covariance sheet reads postSkew, which
			// is filled while ROIs are resampled. It also runs after createTransforms, which
			// replaces eigenvectors with the sign-fixed set.
			writeParameters();
			updateFiles();
		}
		
		// Runs even after an abort, so the log is always closed and the controls reset.
		cleanUp();
	}
	
	public void startProgressBar() {

		SwingUtilities.invokeLater( new Runnable() {

			public void run() {
				
				progressBar.setIndeterminateMode( false );
				// The bar runs from 0 to numSubjects + 2. writeTransformedImages sets it to 1
				// after setup and to i + 2 after each included subject.
				progressBar.start( 0, 0, numSubjects + 2 );
			}
		});
	}
	
	public void updateProgressBarValue( final int val ) {
		
		SwingUtilities.invokeLater( new Runnable() {

			public void run() {
				
				progressBar.setValue( val );
			}
		});
	}
	
	/**
	 * Posted to the event thread. Clearing abortFlag and startFlag there re-arms Start and lets
	 * deleteFiles run again.
	 */
	public void resetGUI() {
		
		SwingUtilities.invokeLater( new Runnable() {

			public void run() {

				progressBar.setIndeterminateMode( false );
				progressBar.setValue( 0 );
				
				startButton.setText( START_TEXT );
				startButton.setEnabled( true );
				deleteButton.setEnabled( true );
				roiFilterText.setEnabled( true );
				
				abortFlag = false;
				startFlag = false;
				roiWarningConfirm = false;
			}
		});
	}
	
	public void bail( String message ) {
		
		// The flag is set before logging or showing the dialog so every later step in
		// doProcessData is skipped. writeLog skips the log when writerLog does not exist yet.
		abortFlag = true;
		
		writeLog( message );
		writeLog( "Stopped!" );
		
		// The dialog is modal, so the calling thread, usually the worker, waits here until the
		// user dismisses it.
		JOptionPane.showMessageDialog(
				this, ERROR_MESSAGE + "\n" + message, "Error", JOptionPane.WARNING_MESSAGE );
	}
	
	/**
	 * Logs the message through bail, then prints the stack trace to the console and, when the log
	 * is open, to the log as well.
	 */
	public void bail( Exception e ) {

		bail( e.getMessage() );
		e.printStackTrace();
		if ( null != writerLog ) e.printStackTrace( writerLog );
	}
	
	/**
	 * Same handling for Errors, which the pipeline steps catch separately from Exceptions.
	 */
	public void bail( Error e ) {

		bail( e.getMessage() );
		e.printStackTrace();
		if ( null != writerLog ) e.printStackTrace( writerLog );
	}
	
	/**
	 * Indeterminate mode covers stretches with no per-subject progress: from readArgs until
	 * startProgressBar, and while the map and average are written.
	 */
	public void updateProgressBarMode( final boolean indeterminate ) {

		SwingUtilities.invokeLater( new Runnable() {

			public void run() {
				
				progressBar.setIndeterminateMode( indeterminate );
			}
		});
	}
	
	public static void main( String[] args ) {
		
		// If the system look and feel cannot be set, the failure is ignored and Swing's default is
		// kept.
		try{ UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() ); } catch(Exception e) {}
		
		// Header reads only the formats that Volume has registered.
		Volume.loadFormats();
		
		( new ISSN() ).createGUI();
	}

	// create output file
	public void createOutputFiles() {

		try {

			// FILE_OUTPUT_EXT.replace(FILE_OUTPUT_EXT, ".txt") always evaluates to .txt. With
			// filter roi the names are log-roi.txt, map-roi.nii.gz, average-image.nii.gz and
			// results-roi.xls.
			logFile = new File( workingFolder.toString(), FILE_LOG_NAME + "-" + roiFilterText.getText() + FILE_OUTPUT_EXT.replace( FILE_OUTPUT_EXT, ".txt" ) );
			mapFile = new File( workingFolder.toString(), FILE_MAP_NAME + "-" + roiFilterText.getText() + FILE_IMAGE_OUTPUT_EXT + GZ_EXT );
			averageFile = new File( workingFolder.toString(), FILE_AVERAGE_NAME + FILE_IMAGE_OUTPUT_EXT + GZ_EXT );
			outputFile = new File( workingFolder.toString(), FILE_OUTPUT_NAME + "-" + roiFilterText.getText() + FILE_OUTPUT_EXT );
			
		} catch( Exception e ) {
			
			bail( e );
		}
    }
	
	// create thread output writers
	public void createOutputWriters() {

		try {
			
			// FileWriter truncates any existing log. Output is buffered, so text reaches the disk
			// only on flush or close, which closeOutputWriters performs from cleanUp or from the
			// shutdown hook.
			writerLog = new PrintWriter( new BufferedWriter( new FileWriter( logFile ) ) );
			
		} catch( Exception e ) {
			
			bail( e );
		}
	}
	
	// write and close thread output writers
	public void closeOutputWriters() {
		
		// writerLog keeps its reference after closing. Later writeLog calls go to a closed
		// PrintWriter, which records the error internally instead of throwing.
		if ( null != writerLog) {
			
			try {
				
				writerLog.flush();
				writerLog.close();
				
			} catch (Exception e) {}
		}
	}
	
	// write log file
	public void writeLog( String message ) {

		if ( null != writerLog ) writerLog.println(message);
	}
	
	// add shut down hook
	public void addShutDownHook() {
	    
		// Runtime.addShutdownHook rejects a thread that is already registered, so the hook is
		// created only on the first run and then reused. It closes whatever writer writerLog
		// refers to when the JVM exits.
		if ( null != shutdownHook ) return;
		
		Runtime.getRuntime().addShutdownHook( shutdownHook = new Thread() {

			// this occurs if the program is closed by user / system while running
		    public void run() {
		        
		    	closeOutputWriters();
		    }
		});
	}
	
	public void readArgs() {
		
		// Switches the bar to indeterminate while files are read and parameters calculated;
		// startProgressBar later switches it back.
		updateProgressBarMode( true );
		
		writeFlag = imageOutBox.isSelected();
		
		writeROIFlag = roiOutBox.isSelected();
		
		mapFlag = mapOutBox.isSelected();
		
		averageFlag = averageOutBox.isSelected();

		resultsFlag = resultsOutBox.isSelected();
		
		translateFlag = translateBox.isSelected();
		
		rotateFlag = rotateBox.isSelected();
		
		scaleFlag = scaleBox.isSelected();
		
		// Together these choose among three scale modes in createTransforms, where shape
		// preserving takes precedence over XYZ scaling when both are set.
		scaleXYZFlag = scaleXYZButton.isSelected();
		
		scalePreserveFlag = shapePreserveButton.isSelected();
		
		alignXYZFlag = alignXYZBox.isSelected();
	}
	
	public void cleanUp() {

		// The success log line and the Done dialog appear only when no step aborted. The log is
		// closed in either case before resetGUI re-enables the controls.
		if ( !abortFlag ) {
			
			writeLog( "Done!" );
			
			JOptionPane.showMessageDialog( this, "Done!", "", JOptionPane.PLAIN_MESSAGE );
		}
		
		closeOutputWriters();
		
		resetGUI();
	}
	
	public void deleteOldFiles() {

		boolean canDelete = true;

		// File.delete returns false when a file cannot be removed. Missing files count as success,
		// and &= keeps any failure.
		canDelete &= mapFile.exists() ? mapFile.delete() : true;
		canDelete &= averageFile.exists() ? averageFile.delete() : true;
		canDelete &= logFile.exists() ? logFile.delete() : true;
		canDelete &= outputFile.exists() ? outputFile.delete() : true;

		if ( !canDelete ) {
			
			bail( "Output file are in use!  Cannot replace." );
		}
	}
	
	// read input files
	public void readFiles() {
		
		if ( !deleteMode ) {
			
			writeLog( "Reading image headers..." );
		}
		
		try {
			
			// numSubjects is fixed here from the list updateFiles built, and every per-subject
			// array below is sized from it.
			numSubjects = roiFiles.length;
						
			// instantiate arrays
			matFiles = new File[numSubjects];
			imageFiles = new File[numSubjects];
			transformedROIHeaderFiles = new File[numSubjects];
			transformedROIImageFiles = new File[numSubjects];
			transformedROIFiles = new File[numSubjects];
			transformedFiles = new File[numSubjects];
			baseNames = new String[numSubjects];
			finalTransforms = new Matrix[numSubjects];
			
			// initialize values
			largestSizeZ = largestSizeY = largestSizeX = 0;
			largestDimZ = largestDimY = largestDimX = 0;
			
			// loop through files
			for ( int i = 0; i < numSubjects; i++ ) {

				// create file names
				String name = roiFiles[i].getName();
					
				// The base name is everything before the first occurrence of the filter, minus one
				// trailing underscore or dot. For example, subj01_roi.roi.gz with filter roi gives
				// subj01_, then subj01.
				String base = name.substring( 0, name.indexOf( roiFilterText.getText() ) );
						
				if ( base.endsWith( "_" ) ) base = base.substring( 0, base.lastIndexOf( "_" ) );
				else if ( base.endsWith( "." ) ) base = base.substring( 0, base.lastIndexOf( "." ) );
					
				baseNames[i] = base;
					
				// mat file
				matFiles[i] = new File( workingFolder.toString(), baseNames[i] + FILE_TRANSFORM_EXT );

				// transformed file
				transformedFiles[i] = new File( workingFolder.toString(),
											baseNames[i] + FILE_IMAGE_OUTPUT_SUFFIX + FILE_IMAGE_OUTPUT_EXT + GZ_EXT );
					
				// transformed roi header file
				transformedROIHeaderFiles[i] = new File( workingFolder.toString(),
											baseNames[i] + FILE_IMAGE_OUTPUT_SUFFIX + FILE_ROI_HEADER_OUTPUT_EXT );
					
				// transformed roi image file
				transformedROIImageFiles[i] = new File( workingFolder.toString(),
											baseNames[i] + FILE_IMAGE_OUTPUT_SUFFIX + FILE_ROI_IMAGE_OUTPUT_EXT );
					
				// transformed roi file
				transformedROIFiles[i] = new File( workingFolder.toString(),
										baseNames[i] + FILE_IMAGE_OUTPUT_SUFFIX + ROI_EXT + GZ_EXT );

				// search for matching image files (with common extensions)
				// and throw warning otherwise
				if ( writeFlag || roiFiles[i].getName().endsWith( ROI_EXT + GZ_EXT ) ) {

					// Extensions are tried in COMMON_IMAGE_EXT order and the first existing file
					// wins. The last entry is empty, so a file named exactly like the base name is
					// the final fallback.
					for ( int j = 0; j < COMMON_IMAGE_EXT.length; j++ ) {

						File f = new File( workingFolder.toString(), baseNames[i] + COMMON_IMAGE_EXT[j] );

						if ( f.exists() ) {

							imageFiles[i] = f;
							break;
						}
					}

				} else imageFiles[i] = new File( roiFiles[i].toString() );

				// imageFiles[i] stays null only when the search ran and found nothing. An
				// image-type ROI with writeFlag off uses the ROI file itself as its image. Delete
				// mode tolerates a missing image because it needs only the names.
				if ( null == imageFiles[i] && !deleteMode ) {

					bail( "Cannot find matching image file for ROI " + roiFiles[i].getName() + "!" );
					return;
				}

				// Image-type ROIs are written as a single NIfTI file, so their header-file slot is
				// repointed to base_roi_trans.nii.gz. Only raw .roi.gz ROIs keep the .hdr name.
				if ( !roiFiles[i].getName().endsWith( ROI_EXT + GZ_EXT ) ) {

					transformedROIHeaderFiles[i] = new File( workingFolder.toString(),
							baseNames[i] + ROI_AS_IMAGE + FILE_IMAGE_OUTPUT_SUFFIX + FILE_IMAGE_OUTPUT_EXT + GZ_EXT );
				}

				// Headers are read only for real runs; delete mode needs just the file names built
				// above.
				if ( !deleteMode ) {
					
					Header header = new Header();
					header.readFile( imageFiles[i] );
					Orientation orientation = new Orientation(
							header.getOrientationString(), header.getImageDimensions(),
								header.getVoxelDimensions(), header.getOrigin() );
					
					// Physical extent in mm on each axis. For example, 256 voxels of 1.0 mm give
					// 256, and 200 voxels of 1.5 mm give 300.
					double
							xSize = header.getImageDimensions().getX() * header.getVoxelDimensions().getXSize(),
							ySize = header.getImageDimensions().getY() * header.getVoxelDimensions().getYSize(),
							zSize = header.getImageDimensions().getZ() * header.getVoxelDimensions().getZSize();

					// Overwritten for every subject, so the last image's type is the one used for
					// outputs.
					itOut = header.getImageType();

					// Each axis is chosen separately by largest extent, so the output grid can
					// combine dimensions from different images. In the example above, the second
					// image supplies x dimension 200 and voxel size 1.5.
					if ( xSize > largestDimX * largestSizeX ) {

						largestDimX = header.getImageDimensions().getX();
						largestSizeX = header.getVoxelDimensions().getXSize();
					}

					if ( ySize > largestDimY * largestSizeY ) {

						largestDimY = header.getImageDimensions().getY();
						largestSizeY = header.getVoxelDimensions().getYSize();
					}

					if ( zSize > largestDimZ * largestSizeZ ) {

						largestDimZ = header.getImageDimensions().getZ();
						largestSizeZ = header.getVoxelDimensions().getZSize();
					}
				}
			}
			
		} catch (Exception e) {
			
			bail( e );
		
		} catch (Error e) {
			
			bail( e );
		}
	}
	
	public void deleteFiles() {

        // Runs on the event thread. readFiles in deleteMode rebuilds the output names without
        // reading headers; delete results are ignored.
        // Nothing is deleted while a run is active or still stopping.
        if ( startFlag || abortFlag ) return;
        
        // OK_OPTION has the same value as YES_OPTION, so this is true when the user answers Yes.
        if (JOptionPane.showConfirmDialog(this, DELETE_CONFIRM_MESSAGE, "",
                JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {

        	// deleteMode makes readFiles skip reading headers and skip the missing-image error. It
        	// is cleared right afterwards so the next run reads headers again.
        	deleteMode = true;

			// find all output files and delete them
			readFiles();

			deleteMode = false;

			// Removes the per-subject outputs derived from base names. The File.delete results are
			// ignored, so files that do not exist cause no error.
			for (int i = 0; i < numSubjects; i++) {

				matFiles[i].delete();
				transformedFiles[i].delete();
				transformedROIImageFiles[i].delete();
				transformedROIHeaderFiles[i].delete();
				transformedROIFiles[i].delete();
			}

			// A sweep of the whole folder by prefix and extension, so results, map and log files
			// created under other filter texts are removed too, as is any average image.
			File[] files = new File (workingFolder.toString()).listFiles();
			
			for (int i = 0; i < files.length; i++) {

				if (files[i].getName().startsWith(FILE_OUTPUT_NAME)
						&& files[i].getName().endsWith(FILE_OUTPUT_EXT)) files[i].delete();
				else if (files[i].getName().startsWith(FILE_MAP_NAME)
						&& files[i].getName().endsWith(FILE_IMAGE_OUTPUT_EXT + GZ_EXT)) files[i].delete();
				else if (files[i].getName().startsWith(FILE_AVERAGE_NAME)
						&& files[i].getName().endsWith(FILE_IMAGE_OUTPUT_EXT + GZ_EXT)) files[i].delete();
				else if (files[i].getName().startsWith(FILE_LOG_NAME)
						&& files[i].getName().endsWith(FILE_OUTPUT_EXT.replace(FILE_OUTPUT_EXT, ".txt"))) files[i].delete();
			}

			// Refreshes the displayed file count after deletion.
			updateFiles();
        }
    }

	// read binary ROI file
	public ByteBuffer readROIFile ( File file, File headerFile ) {
	
		BufferedInputStream in = null;
		ByteBuffer buffer = null;
		writeLog( "Calculating parameters for " + file.getName() + "..." );
		
		try {
			
			in = new BufferedInputStream(new GZIPInputStream( new FileInputStream( file ) ));
			
			Header header = new Header();
			
			// read header file
			header.readFile( headerFile );
			
			ImageDimensions imageDimensions = header.getImageDimensions();
			
			// Raw ROI data has one more sample than the header's image dimensions on each axis, so
			// the buffer holds (cols+1)(rows+1)(slices+1) bytes. calculateParametersAsROI indexes
			// it with the same sizes. Input longer than that makes put throw
			// BufferOverflowException, which reaches bail.
			buffer = ByteBuffer.allocate( ( imageDimensions.getCols() + 1 ) *
									( imageDimensions.getRows() + 1 ) *
									( imageDimensions.getSlices() + 1 ) );
			
			// The first raw ROI read supplies the header bytes that writeROIFile later places in
			// front of every transformed raw ROI. Later files only skip those bytes.
			if ( !storedROIHeader ) {
				
				// read out ROI header bytes
				for ( int i = 0; i < ROI_HEADER_SIZE; i++ ) roiHeader[i] = (byte) in.read();
				
				// change flag
				storedROIHeader = true;
				
			} else {
				
				// skip header bytes
				long 
						headerSize = 16L,
						skip = in.skip( headerSize );

				// InputStream.skip may skip fewer bytes than requested, so it is repeated until
				// all 16 have been passed.
				while( skip < headerSize ) {

					skip += in.skip( headerSize - skip );
				}
			}
			
			// read first chunk
			int len = in.read( this.buffer, 0, BUFFER_SIZE );
			
			// read output ROI data
            while ( len != -1 ) {
            	
            	// The local ByteBuffer shadows the field. this.buffer is the BUFFER_SIZE transfer
            	// array, and each chunk is appended at the ByteBuffer's current position.
            	buffer.put( this.buffer, 0, len );
                len = in.read( this.buffer );
            }
            
		} catch ( Exception e ) {
			
			bail( e );
			
		} catch ( Error e ) {
			
			bail( e );
		}
		
		// close stream
		finally {
			
			try {

				// If opening the file failed, in is still null and the resulting exception is
				// swallowed here; bail has already reported the original failure.
				in.close();
				
			} catch ( Exception e ) {}
		}
		
		// After an error this may be null or partly filled; by then bail has set abortFlag.
		return buffer;
	}
	
	// write binary ROI file
	public void writeROIFile( File imageFile, File file ) throws IOException {
		
		// Raw ROI format, as readROIFile reads it: a gzip stream of the stored ROI header bytes,
		// then the voxel bytes of the uncompressed image file, which is removed afterwards.
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		
		try {
			
			in = new BufferedInputStream( new FileInputStream( imageFile ) );
			out = new BufferedOutputStream( new GZIPOutputStream( new FileOutputStream( file ) ) );
			// roiHeader holds the bytes kept from the first raw ROI read in calculateParameters,
			// which precedes every call here.
			out.write( roiHeader );
			
			int len = in.read( this.buffer, 0, BUFFER_SIZE );
			
			while ( len != -1 ) {
				
				out.write( this.buffer, 0, len );
				len = in.read( this.buffer );
			}
			
		} finally {
			
			if ( null != in ) in.close();
			if ( null != out ) out.close();
		}
		
		// Reached only when copying succeeded, since an IOException leaves the method once the
		// finally block has run.
		imageFile.delete();
	}
	
	// read single binary ROI image file
	public Volume readROIImage( File file ) {
	
		writeLog( "Calculating parameters for " + file.getName() + "..." );
		Volume volume = null;
		
		try {
			
			// Loads the whole ROI image. On failure bail reports it and null is returned.
			volume = new Volume( file );
			
		} catch (Exception e) {
			
			bail(e);
		
		} catch (Error e) {
			
			bail(e);
		}
		
		return volume;
	}
	
	// calculate parameters from reading files/slices
	public void calculateParameters() {

		try {
			
			// All per-subject result arrays are allocated fresh for each run, which also clears
			// subjectsToExclude from any earlier run.
			eigenvectors = new double[numSubjects][NUM_COMPONENTS][NUM_COMPONENTS];
			eigenvalues = new double[numSubjects][NUM_COMPONENTS];
			covariances = new double[numSubjects][NUM_COVARIANCES];
			optimized = new double[NUM_COMPONENTS][NUM_COMPONENTS];
			normalized = new double[NUM_COMPONENTS][NUM_COMPONENTS];
			subjectsToExclude = new boolean[numSubjects];
			vectorComparisons = new double[numSubjects][NUM_COMPONENTS];
			postSkew = new double[numSubjects][NUM_COMPONENTS];
			centroids = new double[numSubjects][NUM_COMPONENTS];
			volumes = new double[numSubjects];

			centroidMean3 = centroidMean2 = centroidMean1 = 0;

			// calculate eigenvectors, eigenvalues, and covariances
			for (int i = 0; i < numSubjects; i++) {

				// Checked for each subject, so Stop takes effect between files and not only
				// between pipeline steps.
				if ( abortFlag ) return;

				// Raw .roi.gz files are decoded using the matched image's header for their
				// dimensions; other ROIs are loaded as ordinary images.
				if (roiFiles[i].toString().endsWith(ROI_EXT + GZ_EXT)) 
						calculateParametersAsROI( readROIFile( roiFiles[i], imageFiles[i] ), i );
				else calculateParametersAsImage( readROIImage( roiFiles[i] ), i );
			}
			
		} catch (Exception e) {
			
			bail(e);
		
		} catch (Error e) {
			
			bail(e);
		}
	}
	
	// calculate parameters with ROI file
	public void calculateParametersAsROI ( ByteBuffer buffer, int idx ) {

		// The matched image's header supplies the dimensions and voxel sizes of the raw ROI grid.
		Header header = new Header();
		Orientation orientation;
		
		try {
			
			header.readFile( imageFiles[idx] );
			orientation = new Orientation( header.getOrientationString(),
											header.getImageDimensions(),
											header.getVoxelDimensions(), header.getOrigin() );
			
		} catch (Exception e) {
			
			bail(e);
			return;
		
		} catch (Error e) {
			
			bail(e);
			return;
		}
		
		// The grid walked below is one larger than the image on each axis, matching the buffer
		// size readROIFile allocated.
		ImageDimensions imageDimensions = header.getImageDimensions();
		VoxelDimensions voxelDimensions = header.getVoxelDimensions();

		// get image dimensions and zooms in mm
		int
				maxX = imageDimensions.getX() + 1,
				maxY = imageDimensions.getY() + 1,
				maxZ = imageDimensions.getZ() + 1;
		
		// Voxel sizes turn indices into millimetre coordinates measured from voxel 0; the header
		// origin plays no part.
		double
				xSize = voxelDimensions.getXSize(),
				ySize = voxelDimensions.getYSize(),
				zSize = voxelDimensions.getZSize();

		// get ROI pixel values and calculate eigenvalues, eigenvectors, and covariances
		int byteCount = 0;
		double x, y, z, sumX, sumY, sumZ, sumXX, sumYY, sumZZ, sumXY, sumYZ, sumXZ, sumXXX, sumYYY, sumZZZ;

		sumXXX = sumYYY = sumZZZ = sumYZ = sumXZ = sumXY = sumZZ = sumYY = sumXX = sumZ = sumY = sumX = 0.0;
		int index, offset = 0;
		byte b;
	
		// The buffer layout is x fastest, then y, then z: index = k*maxX*maxY + j*maxX + i. For
		// maxX = 3 and maxY = 2, voxel (1,1,1) is at 6 + 3 + 1 = 10.
		for ( int k = 0; k < maxZ; k++ ) {

			offset = k * maxX * maxY;
					
			for ( int j = 0; j < maxY; j++ ) {
				
				index = j * maxX + offset;
					
				for (int i = 0; i < maxX; i++, index++ ) {
					
					// The absolute get ignores the position that put left at the end of the
					// buffer, so no flip is needed.
					b = buffer.get( index );
					
					// warn user once about non-default ROI colors
					if ( !roiWarningConfirm && ( b & NON_DEFAULT_ROI_COLORS ) != 0 ) {
						
						// Asked at most once per run, since roiWarningConfirm stays true until
						// resetGUI; answering anything but Yes aborts the run.
						if ( JOptionPane.showConfirmDialog(
								this, "Non-default ROI color was found in " +
								roiFiles[idx].getName() + ". Only\nred ROIs are currently supported. Continue?",
								"ROI Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
									!= JOptionPane.YES_OPTION ) {

							bail( "Non-default ROI found!" );
							return;
						}
						
						roiWarningConfirm = true;
					}
				
					// use only first bit of byte -> pick out red ROI only
					if ( ( b & 1 ) != 0 ) {

						// Only the lowest bit marks a voxel as inside the ROI. The sums collect
						// first, second and third raw moments and the cross products, all in mm.
						x = i * xSize;
						y = j * ySize;
						z = k * zSize;

						sumX += x;
						sumY += y;
						sumZ += z;
						sumXX += x * x;
						sumYY += y * y;
						sumZZ += z * z;
						sumXY += x * y;
						sumYZ += y * z;
						sumXZ += x * z;
						sumXXX += x * x * x;
						sumYYY += y * y * y;
						sumZZZ += z * z * z;
						byteCount++;
					}
				}
			}
		}
		
		// byteCount is the number of ROI voxels. An empty ROI aborts the run instead of dividing
		// by zero in finishCalculation. Volume is this count times xSize*ySize*zSize.
		if ( byteCount > 0 )
				storeCalculation( idx, ( 1.0 * xSize * ySize * zSize ),
						finishCalculation( byteCount, sumX, sumY, sumZ,
										sumXX, sumYY, sumZZ, sumXY, sumXZ, sumYZ,
										sumXXX, sumYYY, sumZZZ ) );
		
		else bail( "No ROI found in " + roiFiles[idx].getName() + "!" );
	}
	
	// find moments and skews
	public double[] finishCalculation( int byteCount, double sumX, double sumY, double sumZ,
			double sumXX, double sumYY, double sumZZ, double sumXY, double sumXZ, double sumYZ,
			double sumXXX, double sumYYY, double sumZZZ ) {
		
		// Variances use the population form E[x^2] - mean^2, and the third central moment expands
		// as E[x^3] - 3*mean*E[x^2] + 2*mean^3. For x = 0, 1, 2: mean 1, E[x^2] = 5/3, variance
		// 2/3, E[x^3] = 3, m3 = 3 - 5 + 2 = 0, so skew is 0. An axis where every point has the
		// same coordinate makes numerator and denominator zero or nearly so.
		double
			meanX = sumX / byteCount,
			meanY = sumY / byteCount,
			meanZ = sumZ / byteCount,
			varianceX = ( sumXX / byteCount ) - meanX * meanX,
			varianceY = ( sumYY / byteCount ) - meanY * meanY,
			varianceZ = ( sumZZ / byteCount ) - meanZ * meanZ,
			// calculate skew of image data
			m3x = ( sumXXX / byteCount ) - 3 * meanX * ( sumXX / byteCount ) + 2 * meanX * meanX * meanX,
			m3y = ( sumYYY / byteCount ) - 3 * meanY * ( sumYY / byteCount ) + 2 * meanY * meanY * meanY,
			m3z = ( sumZZZ / byteCount ) - 3 * meanZ * ( sumZZ / byteCount ) + 2 * meanZ * meanZ * meanZ, 
			skewX = m3x / ( Math.pow( varianceX, 3.0 / 2.0 ) ),
			skewY = m3y / ( Math.pow( varianceY, 3.0 / 2.0 ) ),
			skewZ = m3z / ( Math.pow( varianceZ, 3.0 / 2.0 ) );
		
		// Slots are: 0 count, 1-3 means, 4-6 raw sums of squares, 7-9 cross sums in XY, XZ, YZ
		// order, 10-12 skews. storeCalculation and postCalculateSkew read them by position. Raw
		// sums are returned, not variances, so covariances can be formed from them.
		return new double[]{
				byteCount, meanX, meanY, meanZ, sumXX, sumYY, sumZZ,
				sumXY, sumXZ, sumYZ, skewX, skewY, skewZ };
	}
	
	public void storeCalculation( int idx, double voxelVolumeMM, double args[] ) {

		// Covariances use the same population form as the variances, cov(x,y) = E[xy] -
		// mean_x*mean_y. The matrix is symmetric by construction, with XY, XZ and YZ copied into
		// the lower triangle.
		double
				byteCount = args[0],
				meanX = args[1],
				meanY = args[2],
				meanZ = args[3],
				sumXX = args[4],
				sumYY = args[5],
				sumZZ = args[6],
				sumXY = args[7],
				sumXZ = args[8],
				sumYZ = args[9],
				skewX = args[10],
				skewY = args[11],
				skewZ = args[12],
				covXX = sumXX / byteCount - meanX * meanX,
				covXY = sumXY / byteCount - meanX * meanY,
				covXZ = sumXZ / byteCount - meanX * meanZ,
				covYX = covXY,
				covYY = sumYY / byteCount - meanY * meanY,
				covYZ = sumYZ / byteCount - meanY * meanZ,
				covZX = covXZ,
				covZY = covYZ,
				covZZ = sumZZ / byteCount - meanZ * meanZ;
		
		// covariance matrix
		double[][] covMat = {
				{ covXX, covXY, covXZ },
				{ covYX, covYY, covYZ },
				{ covZX, covZY, covZZ } };

		// find eigenvectors and eigenvalues
		Matrix mat = new Matrix(covMat);
		
		// For this symmetric matrix Jama returns real eigenvalues on the diagonal of D and the
		// matching eigenvectors as the columns of V.
		EigenvalueDecomposition eigen = new EigenvalueDecomposition(mat);
		
		Matrix d = eigen.getD();
		Matrix v = eigen.getV();
		
		double[][] dArr = d.getArray();
		double[][] vArr = v.getArray();
		
		// store eigenvectors (columns of V), eigenvalues, and covariance matrix
		eigenvectors[idx][0][0] = vArr[0][0];
		// Column n of V becomes row n of eigenvectors[idx], so eigenvectors[idx][n] pairs with
		// eigenvalues[idx][n].
		eigenvectors[idx][0][1] = vArr[1][0];
		eigenvectors[idx][0][2] = vArr[2][0];
		eigenvectors[idx][1][0] = vArr[0][1];
		eigenvectors[idx][1][1] = vArr[1][1];
		eigenvectors[idx][1][2] = vArr[2][1];
		eigenvectors[idx][2][0] = vArr[0][2];
		eigenvectors[idx][2][1] = vArr[1][2];
		eigenvectors[idx][2][2] = vArr[2][2];

		eigenvalues[idx][0] = dArr[0][0];
		eigenvalues[idx][1] = dArr[1][1];
		eigenvalues[idx][2] = dArr[2][2];
		
		// createTransforms later takes square roots of slots 0, 3 and 5 as per-axis standard
		// deviations for XYZ scaling.
		covariances[idx][0] = covXX;
		covariances[idx][1] = covXY;
		covariances[idx][2] = covXZ;
		covariances[idx][3] = covYY;
		covariances[idx][4] = covYZ;
		covariances[idx][5] = covZZ;
		covariances[idx][6] = skewX;
		covariances[idx][7] = skewY;
		covariances[idx][8] = skewZ;
		centroids[idx][0] = meanX;
		centroids[idx][1] = meanY;
		centroids[idx][2] = meanZ;
		
		// For example, 1000 ROI voxels of 1 x 1 x 2 mm give 2000 cubic mm.
		volumes[idx] = byteCount * voxelVolumeMM;
	}

	// create normalized median vectors from eigenvectors (uses 'numSubjects')
	public void createNormalizedMedianVectors() {
		
		// sort eigenvectors and choose median values
		for ( int i = 0; i < NUM_EIGENVECTORS; i++ ) {

			// Each component of each eigenvector gets its own median across all subjects, excluded
			// or not, because exclusion is decided afterwards from these medians.
			for ( int j = 0; j < NUM_COMPONENTS; j++ ) {

				double[] vals = new double[numSubjects];

				for ( int k = 0; k < numSubjects; k++ ) {

					vals[k] = eigenvectors[k][i][j];
				}

				// sort values
				Arrays.sort( vals );

				// set median value
				normalized[i][j] = vals[numSubjects / 2];
			}

			// normalize resulting vector
			Vector3d n = new Vector3d();
			// The median is vals[numSubjects / 2], the upper middle value for even counts: from 4
			// sorted values it takes the third. The component medians do not form a unit vector in
			// general, so the vector is normalized here.
			n.x = normalized[i][0];
			n.y = normalized[i][1];
			n.z = normalized[i][2];
			n.normalize();

			normalized[i][0] = n.x;
			normalized[i][1] = n.y;
			normalized[i][2] = n.z;
		}
	}

	// compare vectors to resulting medians from 'createNormalizedMedianVectors()'
	// flag subjects for exclusion
	public void compareToNormalizedVector() {

		double 
				threshold = DEFAULT_THRESHOLD,
				dot;
		
		try {
			
			// Text that fails to parse leaves threshold at DEFAULT_THRESHOLD and writes that value
			// back into the field.
			threshold = Double.parseDouble( thresholdText.getText() );
			
		} catch ( Exception e ) { thresholdText.setText( String.valueOf( DEFAULT_THRESHOLD ) ); }

		writeLog( "Orientation comparison threshold = " + threshold );
		
		for ( int i = 0; i < numSubjects; i++ ) {

			for ( int j = 0; j < NUM_EIGENVECTORS; j++ ) {

				Vector3d n = new Vector3d();
				n.x = normalized[j][0];
				n.y = normalized[j][1];
				n.z = normalized[j][2];

				Vector3d v = new Vector3d();
				v.x = eigenvectors[i][j][0];
				v.y = eigenvectors[i][j][1];
				v.z = eigenvectors[i][j][2];

				// Both vectors are unit length, so the dot product is the cosine of the angle
				// between them.
				dot = n.dot( v );
				vectorComparisons[i][j] = dot;
				
				// The absolute value ignores sign, since an eigenvector and its negation describe
				// the same axis. With threshold 0.75, a dot of -0.9 keeps the subject, while 0.6
				// on any one of the three axes excludes it. The signed value stays in
				// vectorComparisons for fixVectorSense.
				if ( Math.abs( dot ) < threshold ) subjectsToExclude[i] = true;
			}
		}
		
		// get number of subjects included
		numSubjectsIncluded = 0;
		
		for ( int i = 0; i < numSubjects; i++ ) {
			
			if ( !subjectsToExclude[i] ) numSubjectsIncluded++;
		}
	}
	
	// calculate parameters with image file
	public void calculateParametersAsImage( Volume volume, int idx ) {

		Header header = new Header();
		Orientation orientation;
		
		try {
			
			// imageFiles[idx] is either the matched image or, for image ROIs with writeFlag off,
			// the ROI file itself. Its header supplies the voxel sizes.
			header.readFile(imageFiles[idx]);
			orientation = new Orientation( header.getOrientationString(),
											header.getImageDimensions(),
											header.getVoxelDimensions(), header.getOrigin() );
			
		} catch (Exception e) {
			
			bail(e);
			return;
		
		} catch (Error e) {
			
			bail(e);
			return;
		}
		
		// Here the grid is exactly the image size, unlike the raw ROI path, which adds one on each
		// axis.
		ImageDimensions imageDimensions = header.getImageDimensions();
		VoxelDimensions voxelDimensions = header.getVoxelDimensions();

		// get image dimensions and zooms in mm
		int
				maxX = imageDimensions.getX(),
				maxY = imageDimensions.getY(),
				maxZ = imageDimensions.getZ();
		
		double
				xSize = voxelDimensions.getXSize(),
				ySize = voxelDimensions.getYSize(),
				zSize = voxelDimensions.getZSize();

		// get ROI pixel values and calculate eigenvalues, eigenvectors, and covariances
		int byteCount = 0;
		double x, y, z, sumX, sumY, sumZ, sumXX, sumYY, sumZZ, sumXY, sumYZ, sumXZ, sumXXX, sumYYY, sumZZZ;

		sumXXX = sumYYY = sumZZZ = sumYZ = sumXZ = sumXY = sumZZ = sumYY = sumXX = sumZ = sumY = sumX = 0.0;
		
		// Any non-zero voxel counts as inside the ROI, whatever its value. The sums match
		// calculateParametersAsROI, so both paths feed finishCalculation the same way.
		for ( int k = 0; k < maxZ; k++ )
					
			for ( int j = 0; j < maxY; j++ )
				
				for ( int i = 0; i < maxX; i++ )
					
					if ( volume.getVoxelValueAtIndex( i, j, k ) != 0 ) {

						x = i * xSize;
						y = j * ySize;
						z = k * zSize;

						sumX += x;
						sumY += y;
						sumZ += z;
						sumXX += x * x;
						sumYY += y * y;
						sumZZ += z * z;
						sumXY += x * y;
						sumYZ += y * z;
						sumXZ += x * z;
						sumXXX += x * x * x;
						sumYYY += y * y * y;
						sumZZZ += z * z * z;
						byteCount++;
					}
		
		if ( byteCount > 0 )
				storeCalculation( idx, ( 1.0 * xSize * ySize * zSize ),
						finishCalculation( byteCount, sumX, sumY, sumZ,
										sumXX, sumYY, sumZZ, sumXY, sumXZ, sumYZ,
										sumXXX, sumYYY, sumZZZ ) );
		
		else bail( "No ROI found in " + roiFiles[idx].getName() + "!" );
	}
	
	// reorder parameters by summed eigenvalue (smallest first, largest last)
	public void reorderParameters() {
		
		writeLog( "Processing parameters..." );
		
		double f1, f2, f3;
		
		f1 = f2 = f3 = 0;
		
		// Eigenvalues are summed per slot over all subjects, so one ordering is chosen for the
		// whole group and applied the same way to every subject.
		for ( int i = 0; i < numSubjects; i++ ) {
			
			f1 += eigenvalues[i][0];
			f2 += eigenvalues[i][1];
			f3 += eigenvalues[i][2];
		}

		int
				a = 0,
				b = 0,
				c = 0;
		
		// a gets the slot with the largest total, b the middle and c the smallest. For totals 5,
		// 20, 9 this gives a = 1, b = 2, c = 0.
		if ( f1 > f2 && f1 > f3 ) {
		
			a = 0;
			
			if ( f2 > f3 ) {
				
				b = 1;
				c = 2;
				
			} else {
				
				b = 2;
				c = 1;
			}
			
		} else if ( f2 > f1 && f2 > f3 ) {
			
			a = 1;
			
			if ( f1 > f3 ) {
				
				b = 0;
				c = 2;
				
			} else {
				
				b = 2;
				c = 0;
			}
			
		} else {
			
			a = 2;
			
			if ( f1 > f2 ) {
				
				b = 0;
				c = 1;
				
			} else {
				
				b = 1;
				c = 0;
			}
		}
		
		writeLog( "Eigenvector order (smallest to largest): " + c + " " + b + " " + a);

		double newEigenvectors[][][] = new double[numSubjects][NUM_EIGENVECTORS][NUM_COMPONENTS],
				newEigenvalues[][] = new double[numSubjects][NUM_EIGENVECTORS];
		
		for ( int i = 0; i < numSubjects; i++ ) {
			
			// After this copy, slot 2 holds the largest eigenvector, slot 1 the middle and slot 0
			// the smallest, the layout that fixVectorSense, createTransforms and the spreadsheet
			// assume.
			newEigenvectors[i][2][0] = eigenvectors[i][a][0];
			newEigenvectors[i][2][1] = eigenvectors[i][a][1];
			newEigenvectors[i][2][2] = eigenvectors[i][a][2];
			newEigenvectors[i][1][0] = eigenvectors[i][b][0];
			newEigenvectors[i][1][1] = eigenvectors[i][b][1];
			newEigenvectors[i][1][2] = eigenvectors[i][b][2];
			newEigenvectors[i][0][0] = eigenvectors[i][c][0];
			newEigenvectors[i][0][1] = eigenvectors[i][c][1];
			newEigenvectors[i][0][2] = eigenvectors[i][c][2];
			newEigenvalues[i][2] = eigenvalues[i][a];
			newEigenvalues[i][1] = eigenvalues[i][b];
			newEigenvalues[i][0] = eigenvalues[i][c];
		}
	
		eigenvectors = newEigenvectors;
		eigenvalues = newEigenvalues;
	}
	
	// check orthogonality
	public void checkOrthogonality( int idx ) {
		
		// Tests one subject's sign-fixed vectors pairwise. Flipping one vector of an orthogonal
		// set changes only the sign of its dot products with the others.
		Vector3d
				a = new Vector3d( eigenvectorsFixed[idx][0][0], eigenvectorsFixed[idx][0][1], eigenvectorsFixed[idx][0][2] ),
				b = new Vector3d( eigenvectorsFixed[idx][1][0], eigenvectorsFixed[idx][1][1], eigenvectorsFixed[idx][1][2] ),
				c = new Vector3d( eigenvectorsFixed[idx][2][0], eigenvectorsFixed[idx][2][1], eigenvectorsFixed[idx][2][2] );
		
		double
				dot1 = a.dot( b ),
				dot2 = a.dot( c ),
				dot3 = b.dot( c );
		
		// Each pair is tested on its own, and each failure calls bail, which sets abortFlag and
		// shows its own dialog.
		if ( dot1 > EPSILON ) bail( "Orthogonality check failed (file: " + imageFiles[idx] +")" );
		if ( dot2 > EPSILON ) bail( "Orthogonality check failed (file: " + imageFiles[idx] +")" );
		if ( dot3 > EPSILON ) bail( "Orthogonality check failed (file: " + imageFiles[idx] +")" );
	}
	
	// find largest magnitude component of eigenvector
	public int findLargestComponent( int eigenIdx ) {
		
		double
			x = 0,
			y = 0,
			z = 0;
		
		// Magnitudes are summed over included subjects, so the chosen axis reflects the group and
		// not a single subject.
		for ( int i = 0; i < numSubjects; i++ ) {
			
			if ( !subjectsToExclude[i] ) {
				
				x += Math.abs( eigenvectorsFixed[i][eigenIdx][0] );
				y += Math.abs( eigenvectorsFixed[i][eigenIdx][1] );
				z += Math.abs( eigenvectorsFixed[i][eigenIdx][2] );				
			}
		}
		
		// Ties favour x, then y; for sums 3.1, 3.1, 0.5 the result is 0.
		if ( x >= y && x >= z ) return 0; // X
		else if ( y >= x && y >= z ) return 1; // Y
		else return 2; // Z
	}
	
	// find largest magnitude component of axis vector
	public int findLargestComponent(
			double[] array, boolean excludeX, boolean excludeY, boolean excludeZ ) {
		
		// Compares magnitudes. When the largest magnitude is on an excluded axis the result is -1,
		// not the runner-up, unless values tie. Example: {0.2, 0.9, 0.3} with excludeY gives -1.
		double ax = Math.abs( array[0] ), ay = Math.abs( array[1] ), az = Math.abs( array[2] );
		if ( !excludeX && ( ax >= ay && ax >= az ) ) return 0; // X
		else if ( !excludeY && ( ay >= ax && ay >= az ) ) return 1; // Y
		else if ( !excludeZ && ( az >= ax && az >= ay ) ) return 2; // Z
		else return -1;
	}
	
	// calculate order to align principal axes to xyz-axes
	// from largest optimized eigenvector component to smallest.
	// returns array of indices: 
	// { smallest-component-index, middle-component-index, largest-component-index }
	public int[] calculatePrincipalAxesAlignOrder() {
		
		// Returned in slot order smallest, middle, largest. createTransforms reads aligns[2] and
		// aligns[1] as target axes.
		int[] aligns = new int[3];
		
		// The largest optimized eigenvector picks its dominant axis first, with no axis excluded.
		aligns[2] = findLargestComponent( optimized[2], false, false, false );
		
		// The middle eigenvector may not take the same axis, so the flags exclude whichever axis
		// aligns[2] took.
		aligns[1] = findLargestComponent(
			optimized[1],
			aligns[2] == 0,
			aligns[2] == 1,
			aligns[2] == 2 );
		
		// A -1 from either call, including when NaN components fail every comparison, switches to
		// the fixed default below.
		if ( aligns[2] != -1 && aligns[1] != -1 ) {
			
			// Two different indices from 0 to 2 sum to 1, 2 or 3, which identifies the remaining
			// axis: 0+1 gives 2, 0+2 gives 1, 1+2 gives 0. With the largest on z and the middle on
			// x, the smallest goes to y.
			switch ( aligns[2] + aligns[1] ) {
				
				case 1: { aligns[0] = 2; break; }
				case 2: { aligns[0] = 1; break; }
				default: { aligns[0] = 0; break; }
			}
			
		} else {
			
			writeLog( "Warning: problem calculating principal axes alignment with XYZ axes!  Using default orientation..." );
			
			// The default maps the largest eigenvector to x, the middle to y and the smallest to
			// z.
			aligns[2] = 0;
			aligns[1] = 1;
			aligns[0] = 2;
		}
		
		return aligns;
	}
	
	// forces individual eigenvectors to have similar sense (for each component)
	public void fixVectorSense() {

		// A working copy, so the unflipped signs stay in eigenvectors until createTransforms
		// replaces that array with this one.
		eigenvectorsFixed = new double[numSubjects][NUM_EIGENVECTORS][NUM_COMPONENTS];

		// copy values
		for ( int i = 0; i < numSubjects; i++ )
			for (int j = 0; j < NUM_EIGENVECTORS; j++)
				for ( int k = 0; k < NUM_COMPONENTS; k++ )
					
					eigenvectorsFixed[i][j][k] = eigenvectors[i][j][k];

		// Handles the largest eigenvector first, then the middle, then the smallest, each with the
		// same rule.
		int 
			index = findLargestComponent( 2 ),
			sumTrue = 0;
		
		// Counts included subjects whose component on the group's dominant axis is positive.
		for ( int i = 0; i < numSubjects; i++ )
			
			if ( !subjectsToExclude[i] && eigenvectorsFixed[i][2][index] > 0 ) 
					sumTrue++;
		
		// Mixed signs trigger a fix; all positive or all negative counts as consistent. For 5
		// included subjects with 3 positive, sumTrue is 3, neither 5 nor 0, so vectors are
		// flipped.
		if ( sumTrue != numSubjectsIncluded && sumTrue != 0 ) {
			
			writeLog("Largest eigenvector: all signs do not match in largest component (" + COMPONENT_LABELS[index] + ").  Fixing...");
			
			for ( int i = 0; i < numSubjects; i++ ) {
				
				// Which vectors flip is decided by the sign of the dot product with the median
				// vector, not by the dominant-axis component counted above. Excluded subjects are
				// never flipped but are still checked.
				if ( !subjectsToExclude[i] && vectorComparisons[i][2] < 0 ) {
				
					eigenvectorsFixed[i][2][0] *= -1;
					eigenvectorsFixed[i][2][1] *= -1;
					eigenvectorsFixed[i][2][2] *= -1;
				}
				
				// Runs for every subject in this branch, included or not.
				checkOrthogonality( i );
			}
			
		} else writeLog("Largest eigenvector: all signs match in largest component (" + COMPONENT_LABELS[index] + ").");

		index = findLargestComponent( 1 );
		sumTrue = 0;
		
		for ( int i = 0; i < numSubjects; i++ )
			
			if ( !subjectsToExclude[i] && eigenvectorsFixed[i][1][index] > 0 ) 
					sumTrue++;
		
		if ( sumTrue != numSubjectsIncluded && sumTrue != 0 ) {
			
			writeLog("Middle eigenvector: all signs do not match in largest component (" + COMPONENT_LABELS[index] + ").  Fixing...");
			
			for ( int i = 0; i < numSubjects; i++ ) {
				
				if ( !subjectsToExclude[i] && vectorComparisons[i][1] < 0 ) {
				
					eigenvectorsFixed[i][1][0] *= -1;
					eigenvectorsFixed[i][1][1] *= -1;
					eigenvectorsFixed[i][1][2] *= -1;
				}
				
				checkOrthogonality( i );
			}
			
		} else writeLog("Middle eigenvector: all signs match in largest component (" + COMPONENT_LABELS[index] + ").");
		
		index = findLargestComponent( 0 );
		sumTrue = 0;
		
		for ( int i = 0; i < numSubjects; i++ )
			
			if ( !subjectsToExclude[i] && eigenvectorsFixed[i][0][index] > 0 ) 
					sumTrue++;
		
		if ( sumTrue != numSubjectsIncluded && sumTrue != 0 ) {
			
			writeLog("Smallest eigenvector: all signs do not match in largest component (" + COMPONENT_LABELS[index] + ").  Fixing...");
			
			for ( int i = 0; i < numSubjects; i++ ) {
				
				if ( !subjectsToExclude[i] && vectorComparisons[i][0] < 0 ) {
				
					eigenvectorsFixed[i][0][0] *= -1;
					eigenvectorsFixed[i][0][1] *= -1;
					eigenvectorsFixed[i][0][2] *= -1;
				}
				
				checkOrthogonality( i );
			}
			
		} else writeLog("Smallest eigenvector: all signs match in largest component (" + COMPONENT_LABELS[index] + ").");
	}
	
	// calculate optimized eigenvectors as mean eigenvectors
	public void calculateOptimizedVectors() {

		// optimized is indexed [eigenvector][component], like eigenvectorsFixed; both dimensions
		// are 3.
		optimized = new double[NUM_COMPONENTS][NUM_EIGENVECTORS];
		// intermediate matrix before normalization
		double tempOpt[][] = new double[NUM_COMPONENTS][NUM_EIGENVECTORS];
		
		// calculate mean of eigenvectors
		for ( int i = 0; i < numSubjects; i++ ) {
			
			if ( !subjectsToExclude[i] )
				
				for ( int j = 0; j < NUM_COMPONENTS; j++ )
					
					for ( int k = 0; k < NUM_EIGENVECTORS; k++ )
						
						tempOpt[j][k] += eigenvectorsFixed[i][j][k];
		}
		
		// Dividing by numSubjectsIncluded gives the mean; with no included subjects the means are
		// NaN.
		for ( int i = 0; i < NUM_COMPONENTS; i++ )
			
			for ( int j = 0; j < NUM_EIGENVECTORS; j++ )
				
				tempOpt[i][j] = tempOpt[i][j] / numSubjectsIncluded;
		
		// normalize
		for ( int i = 0; i < NUM_COMPONENTS; i++ ) {
			
			// Each mean vector is rescaled to unit length on its own. For a mean of (0.6, 0.6, 0)
			// the length is about 0.849 and the result about (0.707, 0.707, 0).
			double hypnt = Math.sqrt( 
					tempOpt[i][0] * tempOpt[i][0] +
					tempOpt[i][1] * tempOpt[i][1] +
					tempOpt[i][2] * tempOpt[i][2] );
			
			optimized[i][0] = tempOpt[i][0] / hypnt;
			optimized[i][1] = tempOpt[i][1] / hypnt;
			optimized[i][2] = tempOpt[i][2] / hypnt;
		}
	}
	
	public void writeParameters() {

		// Nothing is written, and no results file is created, unless the Results Spreadsheet box
		// was ticked.
		if ( !resultsFlag ) return;
		
		WritableWorkbook workbook = null;
		InputStream in = null;
		FileOutputStream out = null;
		
		try {
		
			// jxl's createWorkbook targets outputFile. The sheets are filled in memory and written
			// once, at workbook.write.
			workbook = Workbook.createWorkbook( outputFile );
			WritableSheet
					sheet = workbook.createSheet( "Results", 0 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			writeLog( "Writing results spreadsheet (" + outputFile.getName() + ")..." );
			
			// data row indices used in formulas are 1-based
			int
					rowIdx = 0,
					firstDataRowIdx = 3,
					lastDataRowIdx;
			
			// write headings
			sheet.addCell( new Label( 0, rowIdx, "Filename" ) );
			// Results sheet layout: column 0 file name, 1 volume, 2-4 centroid, 5-7 eigenvalues,
			// 8-16 the three eigenvectors, 17-19 dot products. Row 0 holds group headings and row
			// 1 component labels. Data starts at 0-based row 2, which is spreadsheet row 3, hence
			// firstDataRowIdx 3.
			sheet.addCell( new Label( 1, rowIdx, "Volume" ) );
			sheet.addCell( new Label( 2, rowIdx, "Centroid" ) );
			sheet.addCell( new Label( 3, rowIdx, "" ) );
			sheet.addCell( new Label( 4, rowIdx, "" ) );
			sheet.addCell( new Label( 5, rowIdx, "Eigenvalues" ) );
			sheet.addCell( new Label( 6, rowIdx, "" ) );
			sheet.addCell( new Label( 7, rowIdx, "" ) );
			sheet.addCell( new Label( 8, rowIdx, "Eigenvectors (V1)" ) );
			sheet.addCell( new Label( 9, rowIdx, "" ) );
			sheet.addCell( new Label( 10, rowIdx, "" ) );
			sheet.addCell( new Label( 11, rowIdx, "Eigenvectors (V2)" ) );
			sheet.addCell( new Label( 12, rowIdx, "" ) );
			sheet.addCell( new Label( 13, rowIdx, "" ) );
			sheet.addCell( new Label( 14, rowIdx, "Eigenvectors (V3)" ) );
			sheet.addCell( new Label( 15, rowIdx, "" ) );
			sheet.addCell( new Label( 16, rowIdx, "" ) );
			sheet.addCell( new Label( 17, rowIdx, "" ) );
			sheet.addCell( new Label( 18, rowIdx, "Dot Products (" + thresholdText.getText() + ")" ) );
			sheet.addCell( new Label( 19, rowIdx, "" ) );
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "" ) );
			sheet.addCell( new Label( 1, rowIdx, "mm^3" ) );
			sheet.addCell( new Label( 2, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 3, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 4, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 5, rowIdx, "V1" ) );
			sheet.addCell( new Label( 6, rowIdx, "V2" ) );
			sheet.addCell( new Label( 7, rowIdx, "V3" ) );
			sheet.addCell( new Label( 8, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 9, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 10, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 11, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 12, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 13, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 14, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 15, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 16, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 17, rowIdx, "V1" ) );
			sheet.addCell( new Label( 18, rowIdx, "V2" ) );
			sheet.addCell( new Label( 19, rowIdx, "V3" ) );
			rowIdx++;
			
			// write data
			for ( int i = 0; i < numSubjects; i++ ) {
				
				if ( !subjectsToExclude[i] ) {

					// Only included subjects get data rows here; excluded ones appear on the
					// Excluded sheet. The eigenvector columns show sign-fixed vectors, because
					// createTransforms has already replaced eigenvectors with eigenvectorsFixed.
					sheet.addCell( new Label( 0, rowIdx, imageFiles[i].getName() ) );
					sheet.addCell( new jxl.write.Number( 1, rowIdx, volumes[i] ) );
					sheet.addCell( new jxl.write.Number( 2, rowIdx, centroids[i][0] ) );
					sheet.addCell( new jxl.write.Number( 3, rowIdx, centroids[i][1] ) );
					sheet.addCell( new jxl.write.Number( 4, rowIdx, centroids[i][2] ) );
					sheet.addCell( new jxl.write.Number( 5, rowIdx, eigenvalues[i][0] ) );
					sheet.addCell( new jxl.write.Number( 6, rowIdx, eigenvalues[i][1] ) );
					sheet.addCell( new jxl.write.Number( 7, rowIdx, eigenvalues[i][2] ) );
					sheet.addCell( new jxl.write.Number( 8, rowIdx, eigenvectors[i][0][0] ) );
					sheet.addCell( new jxl.write.Number( 9, rowIdx, eigenvectors[i][0][1] ) );
					sheet.addCell( new jxl.write.Number( 10, rowIdx, eigenvectors[i][0][2] ) );
					sheet.addCell( new jxl.write.Number( 11, rowIdx, eigenvectors[i][1][0] ) );
					sheet.addCell( new jxl.write.Number( 12, rowIdx, eigenvectors[i][1][1] ) );
					sheet.addCell( new jxl.write.Number( 13, rowIdx, eigenvectors[i][1][2] ) );
					sheet.addCell( new jxl.write.Number( 14, rowIdx, eigenvectors[i][2][0] ) );
					sheet.addCell( new jxl.write.Number( 15, rowIdx, eigenvectors[i][2][1] ) );
					sheet.addCell( new jxl.write.Number( 16, rowIdx, eigenvectors[i][2][2] ) );
					sheet.addCell( new jxl.write.Number( 17, rowIdx, vectorComparisons[i][0] ) );
					sheet.addCell( new jxl.write.Number( 18, rowIdx, vectorComparisons[i][1] ) );
					sheet.addCell( new jxl.write.Number( 19, rowIdx, vectorComparisons[i][2] ) );
					rowIdx++;
				}
			}
			
			// rowIdx is now the 0-based index just past the last data row, which equals that row's
			// 1-based number. With two subjects the data sits in spreadsheet rows 3 and 4, and
			// lastDataRowIdx is 4.
			lastDataRowIdx = rowIdx;
			
			// Leaves one blank row between the data and the summary rows.
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Mean" ) );
			
			// cols maps a column index to its letter, so i = 1 gives B and, for the two-subject
			// example, AVERAGE(B3:B4).
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"AVERAGE(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "SD" ) );
			
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"STDEV(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			// SD / Mean
			sheet.addCell( new Label( 0, rowIdx, "CV" ) );
			
			// In 1-based terms, rowIdx points at the row above, SD, and rowIdx - 1 at the Mean
			// row, so each cell is SD divided by Mean.
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + rowIdx + "/" + cols[i] + ( rowIdx - 1 ) ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Max" ) );
			
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MAX(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Min" ) );
			
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MIN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			// Max - Min
			sheet.addCell( new Label( 0, rowIdx, "Range" ) );
			
			// In 1-based terms, rowIdx - 1 is the Max row and rowIdx the Min row just above,
			// giving Max minus Min.
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + ( rowIdx - 1 ) + "-" + cols[i] + rowIdx ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Median" ) );
			
			for ( int i = 1; i <= 19; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MEDIAN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;

			///////////////////////////////////////////////////////////////////////////////
			
			// create another sheet that displays fixed eigenvector sense
			sheet = workbook.createSheet( "Sense Corrected", 1 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			rowIdx = 0;
			
			// maxColIdx = 1 + 9 - 1 = 9, covering the nine eigenvector columns B through J.
			int 
					componentStartIndex = 1,
					maxColIdx = componentStartIndex + NUM_COMPONENTS * NUM_COMPONENTS - 1;
			
			// Data again starts at spreadsheet row 3 on this sheet.
			firstDataRowIdx = rowIdx + 3;
			
			// write headings
			sheet.addCell( new Label( 0, rowIdx, "Filename" ) );
			sheet.addCell( new Label( 1, rowIdx, "Eigenvectors (V1)" ) );
			sheet.addCell( new Label( 2, rowIdx, "" ) );
			sheet.addCell( new Label( 3, rowIdx, "" ) );
			sheet.addCell( new Label( 4, rowIdx, "Eigenvectors (V2)" ) );
			sheet.addCell( new Label( 5, rowIdx, "" ) );
			sheet.addCell( new Label( 6, rowIdx, "" ) );
			sheet.addCell( new Label( 7, rowIdx, "Eigenvectors (V3)" ) );
			sheet.addCell( new Label( 8, rowIdx, "" ) );
			sheet.addCell( new Label( 9, rowIdx, "" ) );
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "" ) );
			sheet.addCell( new Label( 1, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 2, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 3, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 4, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 5, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 6, rowIdx, COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 7, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 8, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 9, rowIdx, COMPONENT_LABELS[2] ) );
			rowIdx++;
			
			for ( int i = 0; i < numSubjects; i++ ) {
				
				if ( !subjectsToExclude[i] ) {

					sheet.addCell( new Label( 0, rowIdx, imageFiles[i].getName() ) );
					sheet.addCell( new jxl.write.Number( 1, rowIdx, eigenvectorsFixed[i][0][0] ) );
					sheet.addCell( new jxl.write.Number( 2, rowIdx, eigenvectorsFixed[i][0][1] ) );
					sheet.addCell( new jxl.write.Number( 3, rowIdx, eigenvectorsFixed[i][0][2] ) );
					sheet.addCell( new jxl.write.Number( 4, rowIdx, eigenvectorsFixed[i][1][0] ) );
					sheet.addCell( new jxl.write.Number( 5, rowIdx, eigenvectorsFixed[i][1][1] ) );
					sheet.addCell( new jxl.write.Number( 6, rowIdx, eigenvectorsFixed[i][1][2] ) );
					sheet.addCell( new jxl.write.Number( 7, rowIdx, eigenvectorsFixed[i][2][0] ) );
					sheet.addCell( new jxl.write.Number( 8, rowIdx, eigenvectorsFixed[i][2][1] ) );
					sheet.addCell( new jxl.write.Number( 9, rowIdx, eigenvectorsFixed[i][2][2] ) );
					rowIdx++;
				}
			}
			
			lastDataRowIdx = rowIdx;
			
			rowIdx++;
			
			// write summary functions
			sheet.addCell( new Label( 0, rowIdx, "Sum" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"SUM(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Mean" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"AVERAGE(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "SD" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"STDEV(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "CV" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + rowIdx + "/" + cols[i] + ( rowIdx - 1 ) ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Max" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MAX(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Min" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MIN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Range" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + ( rowIdx - 1 ) + "-" + cols[i] + rowIdx ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Median" ) );
			
			for ( int i = 1; i <= maxColIdx; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MEDIAN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Optimized" ) );
			
			// i runs from 0 to 8, and optimized[i / 3][i % 3] walks the three optimized vectors
			// component by component under the V1, V2 and V3 columns; i = 4 puts optimized[1][1]
			// in column 5.
			for ( int i = 0; i < maxColIdx; i++ )
				
				sheet.addCell( new jxl.write.Number( i + 1, rowIdx, optimized[i / NUM_COMPONENTS][i % NUM_COMPONENTS] ) );
			
			rowIdx++;
			
			/////////////////////////////////////////////////////////////////////////////
			
			// sheet for covariance matrix
			sheet = workbook.createSheet( "Covariance", 2 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			rowIdx = 0;
			
			// Covariance sheet layout: columns 1-6 hold XX, XY, XZ, YY, YZ, ZZ, columns 7-9
			// eigenvalues and columns 10-12 skewness, with data from spreadsheet row 3.
			firstDataRowIdx = rowIdx + 3;
			
			// write output
			sheet.addCell( new Label( 0, rowIdx, "Filename" ) );
			sheet.addCell( new Label( 1, rowIdx, "Covariance" ) );
			sheet.addCell( new Label( 2, rowIdx, "" ) );
			sheet.addCell( new Label( 3, rowIdx, "" ) );
			sheet.addCell( new Label( 4, rowIdx, "" ) );
			sheet.addCell( new Label( 5, rowIdx, "" ) );
			sheet.addCell( new Label( 6, rowIdx, "" ) );
			sheet.addCell( new Label( 7, rowIdx, "Eigenvalues" ) );
			sheet.addCell( new Label( 8, rowIdx, "" ) );
			sheet.addCell( new Label( 9, rowIdx, "" ) );
			sheet.addCell( new Label( 10, rowIdx, "Skewness" ) );
			sheet.addCell( new Label( 11, rowIdx, "" ) );
			sheet.addCell( new Label( 12, rowIdx, "" ) );
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "" ) );
			sheet.addCell( new Label( 1, rowIdx, COMPONENT_LABELS[0] + COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 2, rowIdx, COMPONENT_LABELS[0] + COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 3, rowIdx, COMPONENT_LABELS[0] + COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 4, rowIdx, COMPONENT_LABELS[1] + COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 5, rowIdx, COMPONENT_LABELS[1] + COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 6, rowIdx, COMPONENT_LABELS[2] + COMPONENT_LABELS[2] ) );
			sheet.addCell( new Label( 7, rowIdx, "V1" ) );
			sheet.addCell( new Label( 8, rowIdx, "V2" ) );
			sheet.addCell( new Label( 9, rowIdx, "V3" ) );
			sheet.addCell( new Label( 10, rowIdx, COMPONENT_LABELS[0] ) );
			sheet.addCell( new Label( 11, rowIdx, COMPONENT_LABELS[1] ) );
			sheet.addCell( new Label( 12, rowIdx, COMPONENT_LABELS[2] ) );
			rowIdx++;
			
			for ( int i = 0; i < numSubjects; i++ ) {
				
				if ( !subjectsToExclude[i] ) {

					sheet.addCell( new Label( 0, rowIdx, imageFiles[i].getName() ) );
					sheet.addCell( new jxl.write.Number( 1, rowIdx, covariances[i][0] ) );
					sheet.addCell( new jxl.write.Number( 2, rowIdx, covariances[i][1] ) );
					sheet.addCell( new jxl.write.Number( 3, rowIdx, covariances[i][2] ) );
					sheet.addCell( new jxl.write.Number( 4, rowIdx, covariances[i][3] ) );
					sheet.addCell( new jxl.write.Number( 5, rowIdx, covariances[i][4] ) );
					sheet.addCell( new jxl.write.Number( 6, rowIdx, covariances[i][5] ) );
					sheet.addCell( new jxl.write.Number( 7, rowIdx, eigenvalues[i][0] ) );
					sheet.addCell( new jxl.write.Number( 8, rowIdx, eigenvalues[i][1] ) );
					sheet.addCell( new jxl.write.Number( 9, rowIdx, eigenvalues[i][2] ) );
					// With alignment on, the skew columns hold postSkew measured on the
					// transformed ROI; otherwise they hold the skews of the original ROI.
					if (alignXYZFlag) {
						sheet.addCell( new jxl.write.Number( 10, rowIdx, postSkew[i][0] ) );
						sheet.addCell( new jxl.write.Number( 11, rowIdx, postSkew[i][1] ) );
						sheet.addCell( new jxl.write.Number( 12, rowIdx, postSkew[i][2] ) );
					} else {
						sheet.addCell( new jxl.write.Number( 10, rowIdx, covariances[i][6] ) );
						sheet.addCell( new jxl.write.Number( 11, rowIdx, covariances[i][7] ) );
						sheet.addCell( new jxl.write.Number( 12, rowIdx, covariances[i][8] ) );
					}
					rowIdx++;
				}
			}
			
			lastDataRowIdx = rowIdx;
			
			rowIdx++;
			
			// write summary functions
			sheet.addCell( new Label( 0, rowIdx, "Sum" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"SUM(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Mean" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"AVERAGE(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "SD" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"STDEV(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "CV" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + rowIdx + "/" + cols[i] + ( rowIdx - 1 ) ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Max" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MAX(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Min" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MIN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx + ")" ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Range" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						cols[i] + ( rowIdx - 1 ) + "-" + cols[i] + rowIdx ) );
			
			rowIdx++;
			
			sheet.addCell( new Label( 0, rowIdx, "Median" ) );
			
			for ( int i = 1; i <= 12; i++ )
				
				sheet.addCell( new Formula( i, rowIdx,
						"MEDIAN(" + cols[i] + firstDataRowIdx + ":" +
								cols[i] + lastDataRowIdx +")" ) );
			
			rowIdx++;
			
			/////////////////////////////////////////////////////////////////////////////
			
			// sheet for excluded subjects
			sheet = workbook.createSheet("Excluded", 3);
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			rowIdx = 0;
			
			firstDataRowIdx = rowIdx + 3;
			
			// Excluded sheet: a single message when no subject was excluded, otherwise the same
			// columns and summary rows as the Results sheet, for the excluded subjects only.
			if ( numSubjects == numSubjectsIncluded ) {
				
				sheet.addCell( new Label( 0, rowIdx, "No outliers found." ) );
				
			} else if ( numSubjects > numSubjectsIncluded ) {
				
				// write output
				sheet.addCell( new Label( 0, rowIdx, "Filename" ) );
				sheet.addCell( new Label( 1, rowIdx, "Volume" ) );
				sheet.addCell( new Label( 2, rowIdx, "Centroid" ) );
				sheet.addCell( new Label( 3, rowIdx, "" ) );
				sheet.addCell( new Label( 4, rowIdx, "" ) );
				sheet.addCell( new Label( 5, rowIdx, "Eigenvalues" ) );
				sheet.addCell( new Label( 6, rowIdx, "" ) );
				sheet.addCell( new Label( 7, rowIdx, "" ) );
				sheet.addCell( new Label( 8, rowIdx, "Eigenvectors (V1)" ) );
				sheet.addCell( new Label( 9, rowIdx, "" ) );
				sheet.addCell( new Label( 10, rowIdx, "" ) );
				sheet.addCell( new Label( 11, rowIdx, "Eigenvectors (V2)" ) );
				sheet.addCell( new Label( 12, rowIdx, "" ) );
				sheet.addCell( new Label( 13, rowIdx, "" ) );
				sheet.addCell( new Label( 14, rowIdx, "Eigenvectors (V3)" ) );
				sheet.addCell( new Label( 15, rowIdx, "" ) );
				sheet.addCell( new Label( 16, rowIdx, "" ) );
				sheet.addCell( new Label( 17, rowIdx, "" ) );
				sheet.addCell( new Label( 18, rowIdx, "Dot Products (" + thresholdText.getText() + ")" ) );
				sheet.addCell( new Label( 19, rowIdx, "" ) );
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "" ) );
				sheet.addCell( new Label( 1, rowIdx, "mm^3" ) );
				sheet.addCell( new Label( 2, rowIdx, COMPONENT_LABELS[0] ) );
				sheet.addCell( new Label( 3, rowIdx, COMPONENT_LABELS[1] ) );
				sheet.addCell( new Label( 4, rowIdx, COMPONENT_LABELS[2] ) );
				sheet.addCell( new Label( 5, rowIdx, "V1" ) );
				sheet.addCell( new Label( 6, rowIdx, "V2" ) );
				sheet.addCell( new Label( 7, rowIdx, "V3" ) );
				sheet.addCell( new Label( 8, rowIdx, COMPONENT_LABELS[0] ) );
				sheet.addCell( new Label( 9, rowIdx, COMPONENT_LABELS[1] ) );
				sheet.addCell( new Label( 10, rowIdx, COMPONENT_LABELS[2] ) );
				sheet.addCell( new Label( 11, rowIdx, COMPONENT_LABELS[0] ) );
				sheet.addCell( new Label( 12, rowIdx, COMPONENT_LABELS[1] ) );
				sheet.addCell( new Label( 13, rowIdx, COMPONENT_LABELS[2] ) );
				sheet.addCell( new Label( 14, rowIdx, COMPONENT_LABELS[0] ) );
				sheet.addCell( new Label( 15, rowIdx, COMPONENT_LABELS[1] ) );
				sheet.addCell( new Label( 16, rowIdx, COMPONENT_LABELS[2] ) );
				sheet.addCell( new Label( 17, rowIdx, "V1" ) );
				sheet.addCell( new Label( 18, rowIdx, "V2" ) );
				sheet.addCell( new Label( 19, rowIdx, "V3" ) );
				rowIdx++;
				
				for ( int i = 0; i < numSubjects; i++ ) {
					
					if (subjectsToExclude[i]) {

						sheet.addCell( new Label( 0, rowIdx, imageFiles[i].getName() ) );
						sheet.addCell( new jxl.write.Number( 1, rowIdx, volumes[i] ) );
						sheet.addCell( new jxl.write.Number( 2, rowIdx, centroids[i][0] ) );
						sheet.addCell( new jxl.write.Number( 3, rowIdx, centroids[i][1] ) );
						sheet.addCell( new jxl.write.Number( 4, rowIdx, centroids[i][2] ) );
						sheet.addCell( new jxl.write.Number( 5, rowIdx, eigenvalues[i][0] ) );
						sheet.addCell( new jxl.write.Number( 6, rowIdx, eigenvalues[i][1] ) );
						sheet.addCell( new jxl.write.Number( 7, rowIdx, eigenvalues[i][2] ) );
						sheet.addCell( new jxl.write.Number( 8, rowIdx, eigenvectors[i][0][0] ) );
						sheet.addCell( new jxl.write.Number( 9, rowIdx, eigenvectors[i][0][1] ) );
						sheet.addCell( new jxl.write.Number( 10, rowIdx, eigenvectors[i][0][2] ) );
						sheet.addCell( new jxl.write.Number( 11, rowIdx, eigenvectors[i][1][0] ) );
						sheet.addCell( new jxl.write.Number( 12, rowIdx, eigenvectors[i][1][1] ) );
						sheet.addCell( new jxl.write.Number( 13, rowIdx, eigenvectors[i][1][2] ) );
						sheet.addCell( new jxl.write.Number( 14, rowIdx, eigenvectors[i][2][0] ) );
						sheet.addCell( new jxl.write.Number( 15, rowIdx, eigenvectors[i][2][1] ) );
						sheet.addCell( new jxl.write.Number( 16, rowIdx, eigenvectors[i][2][2] ) );
						sheet.addCell( new jxl.write.Number( 17, rowIdx, vectorComparisons[i][0] ) );
						sheet.addCell( new jxl.write.Number( 18, rowIdx, vectorComparisons[i][1] ) );
						sheet.addCell( new jxl.write.Number( 19, rowIdx, vectorComparisons[i][2] ) );
						rowIdx++;
					}
				}
				
				lastDataRowIdx = rowIdx;
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "Mean" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							"AVERAGE(" + cols[i] + firstDataRowIdx + ":" +
									cols[i] + lastDataRowIdx +")" ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "SD" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							"STDEV(" + cols[i] + firstDataRowIdx + ":" +
									cols[i] + lastDataRowIdx + ")" ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "CV" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							cols[i] + rowIdx + "/" + cols[i] + ( rowIdx - 1 ) ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "Max" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							"MAX(" + cols[i] + firstDataRowIdx + ":" +
									cols[i] + lastDataRowIdx +")" ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "Min" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							"MIN(" + cols[i] + firstDataRowIdx + ":" +
									cols[i] + lastDataRowIdx + ")" ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "Range" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							cols[i] + ( rowIdx - 1 ) + "-" + cols[i] + rowIdx ) );
				
				rowIdx++;
				
				sheet.addCell( new Label( 0, rowIdx, "Median" ) );
				
				for ( int i = 1; i <= 19; i++ )
					
					sheet.addCell( new Formula( i, rowIdx,
							"MEDIAN(" + cols[i] + firstDataRowIdx + ":" +
									cols[i] + lastDataRowIdx +")" ) );
				
				rowIdx++;
			}
			
			//////////////////////////////////////////////////////////////////////////
			
			// set recalc properties back
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			// The formula settings are applied again to the Excluded sheet and to sheets 1 to 3
			// just before writing.
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			sheet = workbook.getSheet( 1 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			sheet = workbook.getSheet( 2 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			sheet = workbook.getSheet( 3 );
			
			sheet.getSettings().setAutomaticFormulaCalculation( true );
			sheet.getSettings().setRecalculateFormulasBeforeSave( true );
			
			// close workbook
			workbook.write();
			// write emits the sheets and close ends the file before POI reads it back.
			workbook.close();
			
			// re-save the spreadsheet through POI
			in = new FileInputStream( outputFile );
			// POI reads the whole file into memory, and the input is closed before the same path
			// is reopened for writing, since FileOutputStream truncates the file when it opens.
			HSSFWorkbook hssfWorkbook = new HSSFWorkbook( in );
			in.close();
			out = new FileOutputStream( outputFile );
			hssfWorkbook.write( out );
			out.close();
			
		} catch ( Exception e ) {
			
			bail( e );
		
		} catch ( Error e ) {
			
			bail( e );
		
		} finally {

			try {
				
				// Each close has its own try, so a null reference or a second close of an already
				// closed workbook or stream is swallowed without stopping the others.
				workbook.close();
				
			} catch ( Exception e ) {}
			
			try {
				
				in.close();
				
			} catch ( Exception e ) {}
			
			try {
				
				out.close();
				
			} catch ( Exception e ) {}
		}
	}
	
	public double[] getAxisVector( int component ) {
		
		// Unit vector along axis 0, 1 or 2; any other value, including the -1 sentinel, returns
		// null.
		if      ( component == 0 ) return new double[]{ 1, 0, 0 };
		else if ( component == 1 ) return new double[]{ 0, 1, 0 };
		else if ( component == 2 ) return new double[]{ 0, 0, 1 };
		else                       return null;
	}
	
	// calculate final transforms from translation, rotation, and scaling
	public void createTransforms() {
		
		writeLog("Creating transforms...");
		// From here on, eigenvectors refers to the sign-fixed array, so both the transforms and
		// the later spreadsheet use the corrected signs.
		eigenvectors = eigenvectorsFixed;
		
		// reset values to prevent over-writing
		centroidMean1 = centroidMean2 = centroidMean3 = 0;
		
		// scaling calculations
		double 
				vol = 0,
				sumX = 0,
				sumY = 0,
				sumZ = 0,
				meanX, meanY, meanZ,
				meanVol;
		
		// calculate centroid mean
		for (int i = 0; i < numSubjects; i++) {
			
			// Group centroid mean over included subjects, in mm.
			if ( !subjectsToExclude[i] ) {

				centroidMean1 += centroids[i][0];
				centroidMean2 += centroids[i][1];
				centroidMean3 += centroids[i][2];
			}
		}

		centroidMean1 /= numSubjectsIncluded;
		centroidMean2 /= numSubjectsIncluded;
		centroidMean3 /= numSubjectsIncluded;

		// Targets for standardizing scale. With XYZ scaling these are the mean per-axis standard
		// deviations, the square roots of slots 0, 3 and 5; otherwise the mean square-rooted
		// eigenvalue per principal slot, smallest first.
		if ( scaleXYZFlag )
			
			for ( int i = 0; i < numSubjects; i++ ) {

				if ( !subjectsToExclude[i] ) {

					sumX += Math.sqrt( covariances[i][0] );
					sumY += Math.sqrt( covariances[i][3] );
					sumZ += Math.sqrt( covariances[i][5] );
				}
			}
		
		else for (int i = 0; i < numSubjects; i++) {
			
			if ( !subjectsToExclude[i] ) {

				sumX += Math.sqrt( eigenvalues[i][0] );
				sumY += Math.sqrt( eigenvalues[i][1] );
				sumZ += Math.sqrt( eigenvalues[i][2] );
			}
		}
		
		// For example, standard deviations 8, 10 and 12 in one slot give a target of 10.
		meanX = sumX / numSubjectsIncluded;
		meanY = sumY / numSubjectsIncluded;
		meanZ = sumZ / numSubjectsIncluded;

		for (int i = 0; i < numSubjects; i++)
			
			if ( !subjectsToExclude[i] ) vol += volumes[i];
		
		// Mean ROI volume, the target of shape-preserving scaling.
		meanVol = vol / numSubjectsIncluded;
		
		// matX and matY stay null unless alignment is on, and they are read only when alignXYZFlag
		// is set.
		Matrix matX = null, matY = null;
		
		if ( alignXYZFlag ) {

			// Rotates the group's optimized axes onto coordinate axes: first the largest
			// eigenvector onto axis aligns[2], then, about that aligned vector, the middle one
			// onto axis aligns[1].
			int[] alignOrder = calculatePrincipalAxesAlignOrder();

			// Homogeneous column vector with w = 1. The rotation matrices have no translation, so
			// only the first three rows of each product are used.
			Matrix optimizedZ = new Matrix(new double[]{ optimized[2][0], optimized[2][1], optimized[2][2], 1 }, 4);
			
			// target axis for the largest eigenvector
			double optimizedZZ[] = getAxisVector( alignOrder[2] );

			// Each determinant, expanded along its last row, gives one component of the cross
			// product optimized[2] x target: a1*b2 - a2*b1, then a2*b0 - a0*b2, then a0*b1 -
			// a1*b0. For a = (1,0,0) and target (0,0,1) the axis is (0,-1,0).
			double
					sign0 = new Matrix(new double[][]{
							{ 1, optimized[2][1], optimized[2][2] },
							{ 1, optimizedZZ[1], optimizedZZ[2] },
							{ 1, 0, 0 } }).det(),
					sign1 = new Matrix(new double[][]{
							{ optimized[2][0], 1, optimized[2][2] },
							{ optimizedZZ[0], 1, optimizedZZ[2] },
							{ 0, 1, 0 } }).det(),
					sign2 = new Matrix(new double[][]{
							{ optimized[2][0], optimized[2][1], 1 },
							{ optimizedZZ[0], optimizedZZ[1], 1 },
							{ 0, 0, 1 } }).det();

			Vector3d
					v1 = new Vector3d( optimized[2][0], optimized[2][1], optimized[2][2] ),
					v2 = new Vector3d( optimizedZZ[0], optimizedZZ[1], optimizedZZ[2] ),
					cVec = new Vector3d();
			// The same cross product, recomputed to get its length for the angle.
			cVec.cross( v1, v2 );

			// atan2 of |a x b| and a.b gives the unsigned angle in 0 to pi; the example above
			// gives pi/2.
			double angle = Math.atan2( cVec.length(), v1.dot( v2 ) );
			
			AxisAngle4d x = new AxisAngle4d( new Vector3d( sign0, sign1, sign2 ), angle );
			Matrix4d matrix1 = new Matrix4d();
			matrix1.set( x );
			
			matX = convert( matrix1 );
			// Both the positive and the negative rotation about the axis are applied to the
			// vector, and the one that lands closer to the target, measured by the same atan2
			// angle, is kept. The result therefore does not depend on the handedness of the
			// axis-angle convention.
			Matrix matA = matX.times( optimizedZ );
			Matrix matAInv = new Matrix(new double[]{ matA.get(0, 0), matA.get(1, 0), matA.get(2, 0)}, 3);
			
			AxisAngle4d xInv = new AxisAngle4d( new Vector3d( sign0, sign1, sign2 ), -angle );
			Matrix4d matrix1Inv = new Matrix4d();
			matrix1Inv.set( xInv );
			
			Matrix matB =  convert( matrix1Inv).times(optimizedZ);
			Matrix matBInv = new Matrix(new double[]{ matB.get(0, 0), matB.get(1, 0), matB.get(2, 0)}, 3);
			
			Vector3d
			vA = new Vector3d( matAInv.get(0, 0), matAInv.get(1, 0), matAInv.get(2, 0) ),
			vC = new Vector3d( optimizedZZ[0], optimizedZZ[1], optimizedZZ[2] );  
			Vector3d cVecA = new Vector3d();
			cVecA.cross( vA, vC ); 
			double 
			dotA = vA.dot( vC ), 
			angleB = Math.atan2( cVecA.length(), dotA );
			
			Vector3d
				vD = new Vector3d( matBInv.get(0, 0), matBInv.get(1, 0), matBInv.get(2, 0) ),
				vE = new Vector3d( optimizedZZ[0], optimizedZZ[1], optimizedZZ[2] );  
				Vector3d cVecB = new Vector3d();
			cVecB.cross( vD, vE ); 
			double 
				dotB = vD.dot( vE ), 
				angleC = Math.atan2( cVecB.length(), dotB );
			
			// pick the rotation direction that brings the vector closest to the target
			if ( angleB < angleC ) matX = convert( matrix1 );
			else matX = convert( matrix1Inv );
			
			// rotated largest eigenvector, used as axis for the second rotation
			Matrix matZAlign = matX.times( optimizedZ );
			
			// target axis for the middle eigenvector
			double optimizedZZZ[] = getAxisVector( alignOrder[1] );

			// rotate middle eigenvector
			Matrix matC = matX.times( new Matrix(new double[]{ optimized[1][0], optimized[1][1], optimized[1][2], 1 }, 4));
			// Middle eigenvector after the first alignment rotation, reduced to three components.
			Matrix matCSwap = new Matrix(new double[]{ matC.get(0, 0), matC.get(1, 0), matC.get(2, 0)}, 3);

			Vector3d
			vF = new Vector3d( matCSwap.get(0, 0), matCSwap.get(1, 0), matCSwap.get(2, 0) ),
			vG = new Vector3d( optimizedZZZ[0], optimizedZZZ[1], optimizedZZZ[2] );  
			Vector3d cVecC = new Vector3d();
			cVecC.cross( vF, vG ); 
			double 
			dotC = vF.dot( vG ), 
			angleF = Math.atan2( cVecC.length(), dotC );

			// Rotating about the already aligned largest vector leaves that vector in place while
			// turning the middle one toward axis aligns[1].
			AxisAngle4d w = new AxisAngle4d( new Vector3d( matZAlign.get(0, 0), matZAlign.get(1, 0), matZAlign.get(2, 0) ), angleF );
			Matrix4d matrix11 = new Matrix4d();
			matrix11.set( w );
			
			Matrix matF = convert( matrix11 ).times(matC);
			Matrix matFSwap = new Matrix(new double[]{ matF.get(0, 0), matF.get(1, 0), matF.get(2, 0)}, 3);
			
			AxisAngle4d wInv = new AxisAngle4d( new Vector3d( matZAlign.get(0, 0), matZAlign.get(1, 0), matZAlign.get(2, 0) ), -angleF );
			Matrix4d matrix11Inv = new Matrix4d();
			matrix11Inv.set( wInv);
				
			Matrix matG = convert(matrix11Inv).times(matC);
			Matrix matGSwap = new Matrix(new double[]{ matG.get(0, 0), matG.get(1, 0), matG.get(2, 0)}, 3);

			Vector3d
				vI = new Vector3d( matFSwap.get(0, 0), matFSwap.get(1, 0), matFSwap.get(2, 0) ),
				vJ = new Vector3d( optimizedZZZ[0], optimizedZZZ[1], optimizedZZZ[2] );
			Vector3d cVecD = new Vector3d();
			cVecD.cross( vI, vJ );
			double 
				dotD = vI.dot( vJ ), 
				angleH = Math.atan2( cVecD.length(), dotD );
			
			Vector3d
				vK = new Vector3d( matGSwap.get(0, 0), matGSwap.get(1, 0), matGSwap.get(2, 0) ),
				vL = new Vector3d( optimizedZZZ[0], optimizedZZZ[1], optimizedZZZ[2] );
			Vector3d cVecE = new Vector3d();
			cVecE.cross( vK, vL );
			double 
				dotE = vK.dot( vL ), 
				angleI = Math.atan2( cVecE.length(), dotE );

			// Again the rotation sign that lands closer to the target is kept.
			if ( angleH < angleI ) matY = convert( matrix11 );
			else matY = convert( matrix11Inv );
		}

		try {
			
			// Excluded subjects get no transform; finalTransforms[i] stays null for them, and
			// writeTransformedImages skips them.
			for ( int i = 0; i < numSubjects; i++ ) {
				
				// Two pairs of rotations are built per subject. matZFinal and matYFinal carry the
				// subject's largest and middle eigenvectors onto the optimized ones, while matRotX
				// and matRotY carry them onto z and y for principal-axis scaling.
				if ( !subjectsToExclude[i] ) {
					
					// rotate largest eigenvector onto the optimized largest eigenvector
					double
							dx0 = new Matrix(new double[][]{
								{ 1, eigenvectors[i][2][1], eigenvectors[i][2][2] },
								{ 1, optimized[2][1], optimized[2][2] },
								{ 1, 0, 0 }
							}).det(),
							dy0 = new Matrix(new double[][]{
								{ eigenvectors[i][2][0], 1, eigenvectors[i][2][2] },
								{ optimized[2][0], 1, optimized[2][2] },
								{ 0, 1, 0}
							}).det(),
							dz0 = new Matrix(new double[][]{
								{ eigenvectors[i][2][0], eigenvectors[i][2][1], 1 },
								{ optimized[2][0], optimized[2][1], 1 },
								{ 0, 0, 1}
							}).det();

					// The determinants above are again the components of the cross product of the
					// subject's largest eigenvector with the optimized one, used as the rotation
					// axis.
					Vector3d
							v1 = new Vector3d( eigenvectors[i][2][0], eigenvectors[i][2][1], eigenvectors[i][2][2] ),
							v2 = new Vector3d( optimized[2][0], optimized[2][1], optimized[2][2] ),
							cVec = new Vector3d();
					cVec.cross(v1, v2);

					double angle1 = Math.atan2( cVec.length(), v1.dot( v2 ) );
					
					AxisAngle4d a1 = new AxisAngle4d( new Vector3d( dx0, dy0, dz0 ), angle1 );
					Matrix4d matrix2 = new Matrix4d();
					matrix2.set( a1 );
					
					AxisAngle4d a1Inv = new AxisAngle4d( new Vector3d( dx0, dy0, dz0 ), -angle1 );
					Matrix4d matrix2Inv = new Matrix4d();
					matrix2Inv.set(a1Inv);
					
					// Subject's largest eigenvector in homogeneous form; both candidate rotations
					// are applied to it.
					Matrix matZ = new Matrix(new double[]{ eigenvectors[i][2][0], eigenvectors[i][2][1], eigenvectors[i][2][2], 1 }, 4);
					
					Matrix matZA = convert(matrix2).times(matZ);
					Matrix matZASwap = new Matrix(new double[]{ matZA.get(0, 0), matZA.get(1, 0), matZA.get(2, 0)}, 3);
					
					Matrix matZB = convert(matrix2Inv).times(matZ);
					Matrix matZBSwap = new Matrix(new double[]{ matZB.get(0, 0), matZB.get(1, 0), matZB.get(2, 0)}, 3);

					Vector3d
					v3 = new Vector3d( matZASwap.get(0, 0), matZASwap.get(1, 0), matZASwap.get(2, 0) ),
					v4 = new Vector3d( optimized[2][0], optimized[2][1], optimized[2][2] );
					Vector3d cVecA = new Vector3d();
					cVecA.cross( v3, v4 );

					double 
						dot1 = v3.dot( v4 ), 
						angle2 = Math.atan2( cVecA.length(), dot1 );
					
					Vector3d
						v5 = new Vector3d( matZBSwap.get(0, 0), matZBSwap.get(1, 0), matZBSwap.get(2, 0) ),
						v6 = new Vector3d( optimized[2][0], optimized[2][1], optimized[2][2] );
					Vector3d cVecB = new Vector3d();
					cVecB.cross( v5, v6 );
					
					double 
						dot2 = v5.dot( v6 ), 
						angle3 = Math.atan2( cVecB.length(), dot2 );
					
					Matrix matZFinal = null;
					
					// Keeps the candidate whose result is closer to the optimized largest
					// eigenvector.
					if ( angle2 < angle3 ) matZFinal = convert( matrix2 );
					else matZFinal = convert( matrix2Inv );
					
					// rotated largest eigenvector, used as axis for the middle eigenvector rotation
					Matrix matZVec = matZFinal.times( matZ );
					
					// rotate middle eigenvector onto the optimized middle eigenvector
					Matrix matV = new Matrix(new double[]{ eigenvectors[i][1][0], eigenvectors[i][1][1], eigenvectors[i][1][2], 1 }, 4);
					// The middle eigenvector is first carried along by matZFinal, then rotated
					// about the rotated largest eigenvector so that the largest stays in place.
					Matrix vec = matZFinal.times( matV );
					Matrix matYVec = new Matrix(new double[]{ vec.get(0, 0), vec.get(1, 0), vec.get(2, 0)}, 3);
					
					Vector3d
							v7 = new Vector3d( matYVec.get(0, 0), matYVec.get(1, 0), matYVec.get(2, 0) ),
							v8 = new Vector3d( optimized[1][0], optimized[1][1], optimized[1][2] ),
							cVecC = new Vector3d();
					cVecC.cross( v7, v8 );
					
					double
							dot3 = v7.dot( v8 ),
							angle4 = Math.atan2( cVecC.length(), dot3 );
					
					// The axis is matZVec, the subject's largest eigenvector after matZFinal.
					AxisAngle4d a4 = new AxisAngle4d( new Vector3d( matZVec.get(0, 0), matZVec.get(1, 0), matZVec.get(2, 0) ), angle4 );
					Matrix4d matrix3 = new Matrix4d();
					matrix3.set( a4 );
					
					AxisAngle4d a4Inv = new AxisAngle4d( new Vector3d( matZVec.get(0, 0), matZVec.get(1, 0), matZVec.get(2, 0) ), -angle4 );
					Matrix4d matrix3Inv = new Matrix4d();
					matrix3Inv.set( a4Inv );
					
					Matrix matYA = convert( matrix3 ).times( vec );
					Matrix matYASwap = new Matrix(new double[]{ matYA.get(0, 0), matYA.get(1, 0), matYA.get(2, 0)}, 3);
					
					Matrix matYB = convert( matrix3Inv ).times( vec );
					Matrix matYBSwap = new Matrix(new double[]{ matYB.get(0, 0), matYB.get(1, 0), matYB.get(2, 0)}, 3);

					Vector3d
							v9 = new Vector3d( matYASwap.get(0, 0), matYASwap.get(1, 0), matYASwap.get(2, 0) ),
							v10 = new Vector3d( optimized[1][0], optimized[1][1], optimized[1][2] );
					Vector3d cVecD = new Vector3d();
					cVecD.cross( v9, v10 );
					
					double
							dot4 = v9.dot( v10 ),
							angle5 = Math.atan2( cVecD.length(), dot4 );
					
					Vector3d
							v11 = new Vector3d( matYBSwap.get(0, 0), matYBSwap.get(1, 0), matYBSwap.get(2, 0) ),
							v12 = new Vector3d( optimized[1][0], optimized[1][1], optimized[1][2] );
					Vector3d cVecE = new Vector3d();
					cVecE.cross( v11, v12 );
					
					double
							dot5 = v11.dot( v12 ), 
							angle6 = Math.atan2( cVecE.length(), dot5 );
					
					Matrix matYFinal = null;
					
					if ( angle5 < angle6 ) matYFinal = convert( matrix3 );
					else matYFinal = convert( matrix3Inv );
					
					// compensate for scaling axis by rotating largest eigenvector onto z-axis
					double
							sxdx0 = new Matrix(new double[][]{
								{ 1, eigenvectors[i][2][1], eigenvectors[i][2][2] },
								{ 1, 0, 1 },
								{ 1, 0, 0 }
							}).det(),
							sxdy0 = new Matrix(new double[][]{
								{ eigenvectors[i][2][0], 1, eigenvectors[i][2][2] },
								{ 0, 1, 1 },
								{ 0, 1, 0}
							}).det(),
							sxdz0 = new Matrix(new double[][]{
								{ eigenvectors[i][2][0], eigenvectors[i][2][1], 1 },
								{ 0, 0, 1 },
								{ 0, 0, 1}
							}).det();

					// Here the determinants give the cross product of the largest eigenvector with
					// (0,0,1); for a = (a0,a1,a2) they yield (a1, -a0, 0).
					Vector3d
							sxv1 = new Vector3d( eigenvectors[i][2][0], eigenvectors[i][2][1], eigenvectors[i][2][2] ),
							sxv2 = new Vector3d( 0, 0, 1 ),
							sxcVec = new Vector3d();
					sxcVec.cross(sxv1, sxv2);

					double sxangle1 = Math.atan2( sxcVec.length(), sxv1.dot( sxv2 ) );
					
					AxisAngle4d sxa1 = new AxisAngle4d( new Vector3d( sxdx0, sxdy0, sxdz0 ), sxangle1 );
					Matrix4d sxmatrix2 = new Matrix4d();
					sxmatrix2.set( sxa1 );
					
					AxisAngle4d sxa1Inv = new AxisAngle4d( new Vector3d( sxdx0, sxdy0, sxdz0 ), -sxangle1 );
					Matrix4d sxmatrix2Inv = new Matrix4d();
					sxmatrix2Inv.set(sxa1Inv);
					
					Matrix sxVec = new Matrix( new double[]{
						eigenvectors[i][2][0], eigenvectors[i][2][1], eigenvectors[i][2][2], 1 }, 4 );
					
					Matrix sxMatZA = convert(sxmatrix2).times(sxVec);
					Matrix sxMatZASwap = new Matrix( new double[]{
						sxMatZA.get(0, 0), sxMatZA.get(1, 0), sxMatZA.get(2, 0)}, 3 );
					
					Matrix sxMatZB = convert(sxmatrix2Inv).times(sxVec);
					Matrix sxMatZBSwap = new Matrix( new double[]{
						sxMatZB.get(0, 0), sxMatZB.get(1, 0), sxMatZB.get(2, 0)}, 3 );

					Vector3d
					sxv3 = new Vector3d( sxMatZASwap.get(0, 0), sxMatZASwap.get(1, 0), sxMatZASwap.get(2, 0) ),
					sxv4 = new Vector3d( 0, 0, 1 );
					Vector3d sxcVecA = new Vector3d();
					sxcVecA.cross( sxv3, sxv4 );

					double 
						sxdot1 = sxv3.dot( sxv4 ), 
						sxangle2 = Math.atan2( sxcVecA.length(), sxdot1 );
					
					Vector3d
						sxv5 = new Vector3d( sxMatZBSwap.get(0, 0), sxMatZBSwap.get(1, 0), sxMatZBSwap.get(2, 0) ),
						sxv6 = new Vector3d( 0, 0, 1 );
					Vector3d sxcVecB = new Vector3d();
					sxcVecB.cross( sxv5, sxv6 );
					
					double 
						sxdot2 = sxv5.dot( sxv6 ), 
						sxangle3 = Math.atan2( sxcVecB.length(), sxdot2 );
					
					Matrix matRotX = null;
					
					// matRotX carries the subject's largest eigenvector onto z.
					if ( sxangle2 < sxangle3 ) matRotX = convert( sxmatrix2 );
					else matRotX = convert( sxmatrix2Inv );
					
					// rotate middle eigenvector onto y-axis about the rotated largest eigenvector
					Matrix sxMatRotXVec = matRotX.times( sxVec );
					// After matRotX, the middle eigenvector is rotated about the new z-aligned
					// vector onto y. matRotY * matRotX therefore maps the largest axis to z and
					// the middle to y, leaving the smallest along the x line.
					Matrix syVec = matRotX.times( matV );
					Matrix syVecSwap = new Matrix(new double[]{ syVec.get(0, 0), syVec.get(1, 0), syVec.get(2, 0)}, 3);
					
					Vector3d
							syv1 = new Vector3d( syVecSwap.get(0, 0), syVecSwap.get(1, 0), syVecSwap.get(2, 0) ),
							syv2 = new Vector3d( 0, 1, 0 ),
							sycVec = new Vector3d();
					sycVec.cross( syv1, syv2 );
					
					double syangle1 = Math.atan2( sycVec.length(), syv1.dot( syv2 ) );
					
					AxisAngle4d sya1 = new AxisAngle4d( new Vector3d( sxMatRotXVec.get(0, 0),
							sxMatRotXVec.get(1, 0), sxMatRotXVec.get(2, 0) ), syangle1 );
					Matrix4d symatrix = new Matrix4d();
					symatrix.set( sya1 );
					
					Matrix syMatA = convert( symatrix ).times( syVec );
					Matrix syMatASwap = new Matrix(new double[]{ syMatA.get(0, 0), syMatA.get(1, 0), syMatA.get(2, 0)}, 3);
					
					AxisAngle4d sya1Inv = new AxisAngle4d( new Vector3d( sxMatRotXVec.get(0, 0),
							sxMatRotXVec.get(1, 0), sxMatRotXVec.get(2, 0) ), -syangle1 );
					Matrix4d symatrixInv = new Matrix4d();
					symatrixInv.set( sya1Inv );
					
					Matrix syMatB = convert( symatrixInv ).times( syVec );
					Matrix syMatBSwap = new Matrix(new double[]{ syMatB.get(0, 0), syMatB.get(1, 0), syMatB.get(2, 0)}, 3);
					
					Vector3d
							syv3 = new Vector3d( syMatASwap.get(0, 0), syMatASwap.get(1, 0), syMatASwap.get(2, 0) ),
							syv4 = new Vector3d( 0, 1, 0 ),
							sycVecA = new Vector3d();
					sycVecA.cross( syv3, syv4 );
					
					double syangle2 = Math.atan2( sycVecA.length(), syv3.dot( syv4 ) );
					
					Vector3d
							syv5 = new Vector3d( syMatBSwap.get(0, 0), syMatBSwap.get(1, 0), syMatBSwap.get(2, 0) ),
							syv6 = new Vector3d( 0, 1, 0 ),
							sycVecB = new Vector3d();
					sycVecB.cross( syv5, syv6 );
					
					double syangle3 = Math.atan2( sycVecB.length(), syv5.dot( syv6 ) );
					
					Matrix matRotY = null;
					
					if ( syangle2 < syangle3 ) matRotY = convert( symatrix );
					else matRotY = convert( symatrixInv );

					// create transforms
					double[] centroid0 = {
							-( centroids[i][0] - centroidMean1 ),
							-( centroids[i][1] - centroidMean2 ),
							-( centroids[i][2] - centroidMean3 ) },
							
							centroid1 = {
									-( centroidMean1 - ( largestDimX * largestSizeX ) / 2.0 ),
									-( centroidMean2 - ( largestDimY * largestSizeY ) / 2.0 ),
									-( centroidMean3 - ( largestDimZ * largestSizeZ ) / 2.0 ) };
					
					Matrix4d matT = new Matrix4d(IDENTITY);
					// matT moves the subject's centroid onto the group mean by translating by
					// minus (centroid - mean); for example, centroid x 110 and mean 100 give -10.
					matT.setTranslation(new Vector3d(centroid0[0], centroid0[1], centroid0[2]));
					
					Matrix4d matTInv = new Matrix4d(IDENTITY);
					// Moves the subject's centroid (the group mean once translated) to the origin.
					// Scaling is wrapped between this matrix and its inverse, so it acts about that point.
					if ( translateFlag ) matTInv.setTranslation(new Vector3d(-centroidMean1, -centroidMean2, -centroidMean3));
					else matTInv.setTranslation(new Vector3d(-centroids[i][0], -centroids[i][1], -centroids[i][2]));

					// translation to center image
					Matrix4d centerTransform = new Matrix4d(IDENTITY);
					// centroid1 moves the group mean to the centre of the output grid. For
					// example, a mean x of 100 mm with 256 voxels of 1 mm gives +28, landing at
					// 128. It is used only with alignment.
					centerTransform.setTranslation(
							new Vector3d( centroid1[0], centroid1[1], centroid1[2] ) );
					
					Matrix4d scaleTransform = new Matrix4d(IDENTITY);
					
					if ( scalePreserveFlag ) {
						
						// The uniform factor is the cube root of the volume ratio: mean 2000 and
						// subject 1000 cubic mm give cbrt(2), about 1.26 on every axis.
						double scaleFactor = Math.cbrt( meanVol / volumes[i] );
						scaleTransform.m22 = scaleFactor;
						scaleTransform.m11 = scaleFactor;
						scaleTransform.m00 = scaleFactor;
						
					} else if ( scaleXYZFlag ) {
						
						// The factor for each axis is the group mean standard deviation divided by
						// the subject's; 10 over 8 gives 1.25.
						scaleTransform.m00 = meanX / Math.sqrt( covariances[i][0] );
						scaleTransform.m11 = meanY / Math.sqrt( covariances[i][3] );
						scaleTransform.m22 = meanZ / Math.sqrt( covariances[i][5] );
						
					} else {
						
						// Principal-axis factors go into x, y, z in slot order, so x scales the
						// smallest axis, matching matRotY * matRotX, which puts the smallest
						// eigenvector on x.
						scaleTransform.m00 = meanX / Math.sqrt( eigenvalues[i][0] );
						scaleTransform.m11 = meanY / Math.sqrt( eigenvalues[i][1] );
						scaleTransform.m22 = meanZ / Math.sqrt( eigenvalues[i][2] );
					}

					// Depends only on the group centroid means, so each call rebuilds the same
					// pair.
					createCenterTransforms(); // creates 'centerMat' and 'centerMatInverse' objects
					
					// collect necessary matrices
					Matrix
							// factors
							matYMain = matYFinal,
							matZMain = matZFinal,
							matXAlign = matX,
							matYAlign = matY,
									
							// transforms
							matTMain = convert( matT ),
							matSMain = convert( scaleTransform ),
							matTInvMain = convert( matTInv ),
							matCenter = convert( centerTransform ),
									
							// final matrix to construct
							finalTransform = IDENTITY_MAT;

					// Products compose right to left on column vectors. matT acts first, then
					// scaling, then centerMat, the subject rotations, the alignment rotations,
					// centerMatInverse and finally matCenter.
					if ( alignXYZFlag ) 
						
						finalTransform = finalTransform.times( matCenter );

					if ( rotateFlag ) {
						
						// centerMat and centerMatInverse wrap the rotations, so the rotations turn
						// about the group centroid mean.
						finalTransform = finalTransform
															.times( centerMatInverse );
						
						if ( alignXYZFlag ) finalTransform = finalTransform
						 										.times( matYAlign )
						 										.times( matXAlign );
						
						finalTransform = finalTransform
															.times( matYMain )
															.times( matZMain )
															.times( centerMat );
					}
					
					if ( scaleFlag ) {
						
						// matTInvMain moves the scaling centre to the origin and its inverse moves
						// it back, so scaling leaves that point where it was.
						if ( scalePreserveFlag )
							
							finalTransform = finalTransform
																.times( matTInvMain.inverse() )
																.times( matSMain )
																.times( matTInvMain );
						
						else if ( scaleXYZFlag )
							
							finalTransform = finalTransform
															.times( matTInvMain.inverse() )
															.times( matSMain )
															.times( matTInvMain );
						
						// scale along principal axes rotated onto the xyz-axes
						else finalTransform = finalTransform
															.times( matTInvMain.inverse() )
															.times( matRotX.inverse() )
															.times( matRotY.inverse() )
															.times( matSMain )
															.times( matRotY )
															.times( matRotX )
															.times( matTInvMain );
					}
					
					// Being rightmost in the product, this translation acts on points first.
					if ( translateFlag )
						
						finalTransform = finalTransform.times( matTMain );
					
					// store transform
					finalTransforms[i] = finalTransform;
					
					// output transform matrix
					PrintWriter writer = null;
					
					try {
						
						// One text file per subject; Jama's print writes the 4 x 4 matrix with
						// column width 4 and 4 decimal places.
						writer = new PrintWriter( matFiles[i] );
						finalTransforms[i].print( writer, 4, 4 );
						
					} catch ( Exception e ) {
						
						// A write failure aborts the run and leaves the remaining subjects without
						// transforms.
						bail( e );
						return;
					
					} finally {
						
						try {
							
							writer.close();
							
						} catch ( Exception e ) {}
					}
				}
			}
			
		} catch ( Exception e ) {
			
			bail( e );
			
		} catch ( Error e ) {
			
			bail( e );
		}
	}
	
	public void createCenterTransforms() {
		
		double tx = centroidMean1, ty = centroidMean2, tz = centroidMean3;
		double[][] centroid = new double[4][4], centroidInv = new double[4][4];
		
		double row0[] = centroid[0], row1[] = centroid[1], row2[] = centroid[2], row3[] = centroid[3];
		
		// centroid translates by minus the mean, moving the group centroid to the origin.
		row0[0] = 1; row0[1] = 0; row0[2] = 0; row0[3] = -1.0 * tx; 
		row1[0] = 0; row1[1] = 1; row1[2] = 0; row1[3] = -1.0 * ty;
		row2[0] = 0; row2[1] = 0; row2[2] = 1; row2[3] = -1.0 * tz;
		row3[0] = 0; row3[1] = 0; row3[2] = 0; row3[3] = 1;
		
		row0 = centroidInv[0]; row1 = centroidInv[1]; row2 = centroidInv[2]; row3 = centroidInv[3];
		
		// centroidInv translates by plus the mean, undoing centroid.
		row0[0] = 1; row0[1] = 0; row0[2] = 0; row0[3] = tx; 
		row1[0] = 0; row1[1] = 1; row1[2] = 0; row1[3] = ty;
		row2[0] = 0; row2[1] = 0; row2[2] = 1; row2[3] = tz;
		row3[0] = 0; row3[1] = 0; row3[2] = 0; row3[3] = 1;
		
		centerMat = new Matrix( centroid );
		centerMatInverse = new Matrix( centroidInv );
	}
	
	// output transformed images
	public void writeTransformedImages() {

		// Leaves indeterminate mode and sets the bar's range for the per-subject loop below.
		startProgressBar();
				
		try {
	
			Volume
					mapVolume = null,
					averageVolume = null,
					volumeData;
			// The output grid uses the largest dimensions and voxel sizes found in readFiles and
			// is shared by every output.
			ImageDimensions
					imageDimensions = new ImageDimensions( largestDimX, largestDimY, largestDimZ, 1 );
			VoxelDimensions
					voxelDimensions = new VoxelDimensions( largestSizeX, largestSizeY, largestSizeZ, 0.0 );
			// imageType is used to write the map. imageTypeROI describes raw ROI data both when
			// reading it and when writing transformed raw ROIs.
			ImageType
					imageType = new ImageType( 2, 2, 16, ByteOrder.nativeOrder() ==
									ByteOrder.LITTLE_ENDIAN ),
					imageTypeROI = new ImageType( 1, 3, 8, true );
			// bounds cover indices 0 to largestDim - 1. boundsROI adds one on each axis, matching
			// the raw ROI grid, which is one larger than its image.
			ImageBounds
					bounds = new ImageBounds( 0, largestDimX - 1, 0, largestDimY - 1, 0, largestDimZ - 1 ),
					boundsROI = new ImageBounds( 0, largestDimX, 0, largestDimY, 0, largestDimZ );
			ImageRange
					imageRange = new ImageRange( 0.0, 1.0, 0.0, 1.0 ),
					imageRangeAverage = new ImageRange( 0.0, 0.0, 0.0, 0.0 );
			
			// create map file
			if ( mapFlag ) {
				
				writeLog( "Creating incidence map..." );
				// The map is built in memory on the output grid, and addToMap adds each subject's
				// coverage into it.
				Header header = new Header( itOut, imageDimensions, voxelDimensions, imageRange );
				header.setImageFile( mapFile );
				mapVolume = new Volume( header, true, null );
				// The map is written gzipped, in imageType.
				imageType.setCompressionType( 1 );
			}
			
			if ( averageFlag ) {
				
				writeLog( "Creating average..." );
				Header header = new Header( itOut, imageDimensions, voxelDimensions, imageRangeAverage );
				header.setImageFile( averageFile );
				averageVolume = new Volume( header, true, null );
				// The average is written gzipped, in itOut.
				itOut.setCompressionType( 1 );
			}
			
			// Value 1 marks setup as done; each included subject then sets i + 2.
			updateProgressBarValue( 1 );
			
			// create and store each transformed image
			for ( int i = 0; i < numSubjects; i++ ) {
				
				// A Stop during the loop returns before the map and average are written;
				// doProcessData still calls cleanUp.
				if ( abortFlag ) return;
				
				if ( !subjectsToExclude[i] ) {

					// create and output transformed image
					volumeData = new Volume( imageFiles[i] );
					// The mm-based transform from createTransforms is passed through the volume's
					// convertToIndexTransform and loaded as transform 0, which
					// setCurrentIndexTransform then selects.
					volumeData.loadTransform( new Matrix( volumeData.convertToIndexTransform( finalTransforms[i].getArrayCopy() ) ), 0, null );
					itOut.setCompressionType( 1 );
					volumeData.setDisplayValues( 0.0, 0.0 );
					volumeData.setCurrentIndexTransform( 0 );
					
					if ( averageFlag ) {
						
						// add transformed volume data to average
						writeLog( "Adding image to average (" + baseNames[i] + ")..." );
						// Each volume adds its samples divided by numSubjectsIncluded, so after
						// all included subjects the average holds their mean.
						addToAverage( averageVolume, volumeData, numSubjectsIncluded );
					}
					
					if ( writeFlag ) {
						
						writeLog( "Writing transformed image (" + transformedFiles[i].getName() + ")..." );
						// Written on the largest grid with the largest voxel sizes, in itOut,
						// keeping the volume's own orientation and origin.
						volumeData.writeFilesAs( transformedFiles[i],
									itOut, 1, volumeData.getOrientationString(), volumeData.getOrigin(), true,
										"NIFTI", false, false, null, false, -1,
										false, true, false, false, 0.0, false, false, false, bounds,
										largestSizeX, largestSizeY, largestSizeZ, 0.0, true );
					}

					Volume volumeROI = null;
					ImageType imageTypeROIImage = null;
					
					// Raw ROIs are read through a header built from the matched image, with
					// dimensions one larger on each axis and an image offset of 16 bytes to pass
					// the leading bytes.
					if ( roiFiles[i].toString().endsWith( ROI_EXT + GZ_EXT ) ) {
						
						Header header = new Header();
						header.readFile( imageFiles[i] );
						Orientation orientation = new Orientation(
								header.getOrientationString(), header.getImageDimensions(),
									header.getVoxelDimensions(), header.getOrigin() );
						
						ImageDimensions imageDimensionsROI = header.getImageDimensions();
						VoxelDimensions voxelDimensionsROI = header.getVoxelDimensions();
						
						// dimensions
						imageDimensionsROI = new ImageDimensions( imageDimensionsROI.getX() + 1,
							imageDimensionsROI.getY() + 1, imageDimensionsROI.getZ() + 1, 1 );
						imageDimensionsROI.setImageOffset( 16 );
						
						// zooms
						voxelDimensionsROI = new VoxelDimensions(
								voxelDimensionsROI.getXSize(), voxelDimensionsROI.getYSize(),
									voxelDimensionsROI.getZSize(), 0.0 );
	
						// image
						Header header2 = new Header( imageTypeROI, imageDimensionsROI, voxelDimensionsROI );
						new Orientation( header2.getOrientationString(), header2.getImageDimensions(),
								header2.getVoxelDimensions(), header2.getOrigin() );
						// The header points at the raw ROI only while doReadFiles loads it, then
						// is repointed at the transformed image name so later writes use that
						// name.
						header2.setImageFile( roiFiles[i] );
						volumeROI = new Volume( header2, true, null );
						volumeROI.doReadFiles();
						header2.setImageFile( transformedROIImageFiles[i] );
						volumeROI.loadTransform( new Matrix( volumeROI.convertToIndexTransform( finalTransforms[i].getArrayCopy() ) ), 0, null );
						volumeROI.setCurrentIndexTransform( 0 );
						
					} else { // standard image -> ROI
						
						// Image-type ROIs load directly and receive the same transform.
						volumeROI = new Volume( roiFiles[i] );
						volumeROI.loadTransform( new Matrix( volumeROI.convertToIndexTransform( finalTransforms[i].getArrayCopy() ) ), 0, null );
						volumeROI.setCurrentIndexTransform( 0 );
						
						// written gzipped, in the ROI image's own type
						imageTypeROIImage = volumeROI.getImageType();
						imageTypeROIImage.setCompressionType( 1 );
					}
					
					// calculate skew of transformed data
					if ( alignXYZFlag ) {

						writeLog( "Calculating post-alignment skew (" + baseNames[i] + ")..." );
						// Measured on the transformed ROI, so it reflects skew after alignment;
						// the Covariance sheet shows these values instead of the original skews.
						postSkew[i] = postCalculateSkew( volumeROI );
					}
					
					if ( mapFlag ) {
						
						// add transformed volume data to map
						writeLog("Adding ROI to incidence map (" + baseNames[i] + ")...");
						addToMap(mapVolume, volumeROI);
					}

					if ( writeROIFlag ) {

						if ( roiFiles[i].toString().endsWith( ROI_EXT + GZ_EXT ) ) {
							
							// write header/image pair, then keep only the image gzipped as ROI file
							writeLog( "Writing transformed ROI (" + transformedROIFiles[i].getName() + ")..." );
							// Written as an uncompressed Analyze header/image pair.
							volumeROI.writeFilesAs( transformedROIHeaderFiles[i],
								imageTypeROI, 1, DEFAULT_ORIENTATION, DEFAULT_ORIGIN,
									true, "Analyze",
											false, false, null, false, -1, true, false, false, false,
												0.0, false, false, false, boundsROI, largestSizeX,
													largestSizeY, largestSizeZ, 0.0, true );
							// The header is dropped and the image is gzipped to the .roi.gz name
							// behind the stored roiHeader bytes, giving the same layout as the
							// input ROI.
							transformedROIHeaderFiles[i].delete();
							writeROIFile( transformedROIImageFiles[i], transformedROIFiles[i] );
							
						} else {
							
							writeLog("Writing transformed ROI (" + transformedROIHeaderFiles[i].getName() + ")...");
							// Image-type ROIs are written as single NIfTI files, in their own
							// type, under the _roi_trans name set in readFiles.
							volumeROI.writeFilesAs( transformedROIHeaderFiles[i],
								imageTypeROIImage, 1, DEFAULT_ORIENTATION, DEFAULT_ORIGIN,
									true, "NIFTI",
										false, false, null, false, -1, true, false, false, false,
											0.0, false, false, false, bounds, largestSizeX,
												largestSizeY, largestSizeZ, 0.0, true );
						}
					}

					// Both volumes are cleared and dropped before the next subject, and garbage
					// collection is requested, so only one subject's volumes are held at a time.
					volumeData.clear( false );
					volumeData = null;
					volumeROI.clear( false );
					volumeROI = null;
					System.gc();
					System.gc();
					
					updateProgressBarValue( i + 2 );
				}
			}
			
			// Indeterminate while the map and average, which have no per-subject steps, are
			// written.
			updateProgressBarMode( true );

			if ( mapFlag ) {
				
				writeLog( "Writing incidence map (" + mapFile.getName() + ")..." );
				// The origin in voxels is the group centroid mean divided by voxel size and
				// rounded: 128.4 mm at 1 mm gives 128.
				Coordinate origin = new Coordinate( Math.round( centroidMean1 / largestSizeX ),
						Math.round( centroidMean2 / largestSizeY ),
						Math.round( centroidMean3 / largestSizeZ ) );
				// The data scale slope is 1/numSubjectsIncluded, so stored counts read as
				// fractions: a voxel covered by 3 of 4 subjects reads as 0.75.
				imageRange.setGlobalDataScaleSlope( imageDimensions.getSlices(), (float) ( 1.0 / (double) numSubjectsIncluded ) );
				imageRange.setGlobalDataScaleIntercept( imageDimensions.getSlices(), 0.0F);
				// The origin is moved to the group centroid only when translation has placed every
				// subject's centroid there.
				if ( translateFlag ) mapVolume.setOrigin( origin );
				mapVolume.writeFilesAs( mapFile,
							imageType, 0, DEFAULT_ORIENTATION, DEFAULT_ORIGIN, true,
								"NIFTI", false, false,
									null, false, -1, true, false, false, false, 0.0, false, false, 
										false, bounds, largestSizeX, largestSizeY, largestSizeZ,
											0.0, true );
			}
			
			if ( averageFlag ) {
				
				writeLog( "Writing average image (" + averageFile.getName() + ")..." );
				Coordinate origin = new Coordinate( Math.round( centroidMean1 / largestSizeX ),
						Math.round( centroidMean2 / largestSizeY ),
						Math.round( centroidMean3 / largestSizeZ ) );
				if ( translateFlag ) averageVolume.setOrigin( origin );
				averageVolume.writeFilesAs( averageFile,
							itOut, 0, DEFAULT_ORIENTATION, DEFAULT_ORIGIN, true,
								"NIFTI", false, false,
									null, false, -1, true, false, false, false, 0.0, false, 
										false, false, bounds, largestSizeX, largestSizeY, largestSizeZ,
											0.0, true );
			}
			
			updateProgressBarMode( false );
			updateProgressBarValue( 0 );
			
		} catch (Exception e) {
			
			bail(e);
		
		} catch (Error e) {
			
			bail(e);
		}
	}
	
	// add transformed roi onto incidence map
	public void addToMap( Volume map, Volume roi ) {

		// Sizes come from the map, so the ROI is sampled on the common output grid whatever its
		// own dimensions.
		ImageDimensions imageDimensions = map.getImageDimensions();
		int maxX = imageDimensions.getX(), maxY = imageDimensions.getY(), maxZ = imageDimensions.getZ();
		
		VoxelDimensions voxelDimensions = map.getVoxelDimensions();
		double
				xSize = voxelDimensions.getXSize(),
				ySize = voxelDimensions.getYSize(),
				zSize = voxelDimensions.getZSize(),
				roiVal;
		
		// The ROI is sampled by nearest neighbour.
		roi.setTemporaryForceNearestNeighbor( true );
		
		// Visits every map voxel and samples the ROI at that voxel's mm position.
		for ( int k = 0; k < maxZ; k++ )
			
			for ( int j = 0; j < maxY; j++ )
				
				for ( int i = 0; i < maxX; i++ ) {
						
					roiVal = roi.getVoxelValueAtMM( i * xSize, j * ySize, k * zSize,
							0, true, true );
					
					// Any non-zero sample counts as one subject, so each map voxel ends up holding
					// how many included ROIs cover it.
					if ( roiVal != 0 ) roiVal = 1;
					
					map.putVoxelValueAtIndex( i, j, k,
							roiVal + map.getRawVoxelValueAtIndex( i, j, k ) );
				}
		
		roi.setTemporaryForceNearestNeighbor( false );
	}
	
	public double[] postCalculateSkew( Volume roi ) {
		
		// Uses the ROI volume's own dimensions and voxel sizes, not the output grid.
		ImageDimensions imageDimensions = roi.getImageDimensions();
		int maxX = imageDimensions.getX(), maxY = imageDimensions.getY(), maxZ = imageDimensions.getZ();
		
		VoxelDimensions voxelDimensions = roi.getVoxelDimensions();
		double
				xSize = voxelDimensions.getXSize(),
				ySize = voxelDimensions.getYSize(),
				zSize = voxelDimensions.getZSize(),
				byteCount = 0,
				sumX = 0,
				sumY = 0,
				sumZ = 0,
				sumXX = 0,
				sumYY = 0,
				sumZZ = 0,
				sumXY = 0,
				sumYZ = 0,
				sumXZ = 0,
				sumXXX = 0,
				sumYYY = 0,
				sumZZZ = 0, 
				x,
				y,
				z;
		
		for ( int k = 0; k < maxZ; k++ )
			
			for ( int j = 0; j < maxY; j++ )
				
				for ( int i = 0; i < maxX; i++ ) {
						
					// Coordinates are index times voxel size, as in the original moment sums, so
					// the skews before and after alignment are computed the same way.
					if ( roi.getVoxelValueAtIndex( i, j, k, 0, true, false ) >= 0.5 ) {
						
						x = i * xSize;
						y = j * ySize;
						z = k * zSize;

						sumX += x;
						sumY += y;
						sumZ += z;
						sumXX += x * x;
						sumYY += y * y;
						sumZZ += z * z;
						sumXY += x * y;
						sumYZ += y * z;
						sumXZ += x * z;
						sumXXX += x * x * x;
						sumYYY += y * y * y;
						sumZZZ += z * z * z;
						byteCount++;
					}
				}
		
		// Only skew slots 10 to 12 are kept. When no voxel reaches 0.5 the count is zero and the
		// skews come out NaN.
		double[] skews = finishCalculation(
				(int) byteCount, sumX, sumY, sumZ,
					sumXX, sumYY, sumZZ, sumXY, sumXZ, sumYZ,
						sumXXX, sumYYY, sumZZZ );
		double
				skewX = skews[10],
				skewY = skews[11],
				skewZ = skews[12];

		return new double[]{ skewX, skewY, skewZ };
	}
	
	public void addToAverage( Volume average, Volume addition, int n ) {

		ImageDimensions imageDimensions = average.getImageDimensions();
		int
				maxX = imageDimensions.getX(),
				maxY = imageDimensions.getY(),
				maxZ = imageDimensions.getZ();
		
		VoxelDimensions voxelDimensions = average.getVoxelDimensions();
		double
				xSize = voxelDimensions.getXSize(),
				ySize = voxelDimensions.getYSize(),
				zSize = voxelDimensions.getZSize();
		
		// n is numSubjectsIncluded, so values 8, 4, 0 and 4 over four subjects add 2 + 1 + 0 + 1 =
		// 4, their mean.
		for ( int k = 0; k < maxZ; k++ )
			
			for ( int j = 0; j < maxY; j++ )
				
				for ( int i = 0; i < maxX; i++ )

					average.putVoxelValueAtIndex( i, j, k,
							addition.getVoxelValueAtMM(
									i * xSize, j * ySize, k * zSize, 0,
										true, true ) / n
											+ average.getRawVoxelValueAtIndex( i, j, k ) );
	}
	
	// convert Matrix4d to Matrix
	public static Matrix convert( Matrix4d input ) {

		// Copies element by element from vecmath's m<row><col> fields into Jama's (row, col)
		// entries, so row and column order is preserved.
		Matrix newMatrix = new Matrix(4, 4);

		newMatrix.set(0, 0, input.m00);
		newMatrix.set(0, 1, input.m01);
		newMatrix.set(0, 2, input.m02);
		newMatrix.set(0, 3, input.m03);
		newMatrix.set(1, 0, input.m10);
		newMatrix.set(1, 1, input.m11);
		newMatrix.set(1, 2, input.m12);
		newMatrix.set(1, 3, input.m13);
		newMatrix.set(2, 0, input.m20);
		newMatrix.set(2, 1, input.m21);
		newMatrix.set(2, 2, input.m22);
		newMatrix.set(2, 3, input.m23);
		newMatrix.set(3, 0, input.m30);
		newMatrix.set(3, 1, input.m31);
		newMatrix.set(3, 2, input.m32);
		newMatrix.set(3, 3, input.m33);

		return newMatrix;
	}
	
	public void actionPerformed( ActionEvent e ) {
		
		String str = e.getActionCommand();
		
		// The commands are the strings set on each control in createGUI.
		if ( str.equals( "folder" ) ) {
			
			// The file list is refreshed only when a folder was chosen.
			if ( openFolder() ) updateFiles();
			
		} else if ( str.equals( "update files" )  ) updateFiles();
		else if ( str.equals( "start" ) ) {

			// Start and Stop share one button. The first press starts a run; the second sets
			// abortFlag, which the worker checks between steps and for each subject.
			startFlag = !startFlag;
			abortFlag = startFlag ? false : true;
			
			if ( startFlag ) {
				
				startButton.setText( STOP_TEXT );
				roiFilterText.setEnabled( false );
				processData();
				
			} else {

				// Stopping does not end the thread. The buttons stay disabled until cleanUp calls
				// resetGUI, once the worker reaches an abort check.
				updateProgressBarMode( true );
				startButton.setEnabled( false );
				deleteButton.setEnabled( false );
			}

		} else if ( str.equals( "delete" ) ) deleteFiles();
		else if ( str.equals( "help" ) ) toggleHelp();
		else if ( str.equals( "Scale" ) ) updateOptions();
		else if ( str.equals( "ScaleXYZ" ) ) updateOptions();
		else if ( str.equals( "Principal" ) ) updateOptions();
		else if ( str.equals( "Preserve" ) ) updateOptions();
		else if ( str.equals( "Standard" ) ) updateOptions();
		else if ( str.equals( "Rotation" ) ) updateOptions();
	}
	
	private void updateOptions() {
		
		boolean
				rotation = rotateBox.isSelected(),
				scale = scaleBox.isSelected(),
				scaleXYZ = scaleXYZButton.isSelected(),
				shapePreserving = shapePreserveButton.isSelected();
		
		// Rotation is allowed unless XYZ-axis scaling with shape standardizing is chosen: scale
		// on, XYZ on and preserving off disables and unticks it.
		rotateBox.setEnabled( !scale || !scaleXYZ || shapePreserving );
		
		rotation &= rotateBox.isEnabled();
		
		rotateBox.setSelected( rotation );		
		// Alignment needs rotation, so it is disabled and unticked whenever rotation is off.
		alignXYZBox.setEnabled( rotation );
		alignXYZBox.setSelected( alignXYZBox.isSelected() && alignXYZBox.isEnabled() );
		
		// The axis choice matters only for per-axis scaling, so it is greyed out under shape
		// preserving and when scaling is off.
		scaleXYZButton.setEnabled( scale && !shapePreserving );
		scaleButton.setEnabled( scale && !shapePreserving );
		shapePreserveButton.setEnabled( scale );
		shapeStandardButton.setEnabled( scale );
	}
	
	// open folder
	protected boolean openFolder() {

		File folder = null, initialFolder = null;

		// Starts from the current folder, or from the user's home directory the first time.
		if ( null != workingFolder) initialFolder = workingFolder;
		else initialFolder = new File( System.getProperty( "user.home", "." ));

		// show folder chooser
		if ( isMac )
				folder = FileChooserOpen.makeMacintoshOpenFolderChooser(
						this, initialFolder.toString() );
		else if ( isWindows || isUnix )
				folder = FileChooserOpen.makeWindowsOpenFolderChooser(
						this, initialFolder.toString() );

		// A cancelled chooser, or a platform that matches none of the OS flags, leaves folder null
		// and changes nothing.
		if ( null != folder ) {

			workingFolder = folder;
			folderText.setText( workingFolder.toString() );
			folderText.setForeground( Color.BLACK );
			return true;
		}

		return false;
	}
	
	public void updateFiles() {
		
		if ( null != workingFolder ) {
	
			// get files inside selected folder
			File[] files = workingFolder.listFiles();
			String filter = roiFilterText.getText();
			
			// If the listing fails, roiFiles keeps its previous contents.
			if ( null != files ) {
				
				// filter name of files inside working folder
				Vector vector = new Vector();
				String filename;
				
				for ( int i = 0; i < files.length; i++ ) {
					
					filename = files[i].getName();
					
					// Substring match on the filter, skipping this program's log, results, map and
					// transformed output files. An empty filter matches every file.
					if ( filename.indexOf( filter ) != -1 && !filename.startsWith( FILE_LOG_NAME )
							&& filename.indexOf( FILE_IMAGE_OUTPUT_SUFFIX + "." ) == -1
							&& !filename.startsWith( FILE_OUTPUT_NAME )
							&& !filename.startsWith( FILE_MAP_NAME ) ) vector.add( files[i] );
				}
				
				// copy output vector to roi files array
				roiFiles = new File[vector.size()];
				vector.toArray( roiFiles );
			}
			
		} else {
			
			folderText.setText( FOLDER_MESSAGE );
			folderText.setForeground( Color.GRAY );
		}
		
		// Start and Delete are enabled only while at least one file matches.
		if ( null == roiFiles || roiFiles.length <= 0 ) {
			
			roiFilterNumLabel.setText( "0 files found..." );
			startButton.setEnabled( false );
			deleteButton.setEnabled( false );
			
		} else {

			roiFilterNumLabel.setText( roiFiles.length + " files found..." );
			startButton.setEnabled( true );
			deleteButton.setEnabled( true );
		}
	}

	// set up GUI
	public void createGUI() {
		
		// initialize components
		folderText = new JTextField();
		folderText.setText( FOLDER_MESSAGE );
		folderText.setForeground( Color.GRAY );
		folderText.setFocusable( false );
		folderText.setMaximumSize( new Dimension( Integer.MAX_VALUE, folderText.getPreferredSize().height ) );
		folderText.setMinimumSize( new Dimension( 0, folderText.getPreferredSize().height ) );
		
		final JButton folderSelectButton = new JButton( "Select..." );
		folderSelectButton.setActionCommand( "folder" );
		folderSelectButton.addActionListener( this );
		
		final JPanel folderPanel = new JPanel();
		folderPanel.setLayout( new BoxLayout( folderPanel, BoxLayout.X_AXIS ) );
		folderPanel.add( Box.createHorizontalStrut( 4 ) );
		folderPanel.add( folderText );
		folderPanel.add( Box.createHorizontalStrut( 8 ) );
		folderPanel.add( folderSelectButton );
		folderPanel.add( Box.createHorizontalStrut( 4 ) );
		
		// roi file filter
		final JLabel roiFilterLabel = new JLabel( ROI_LABEL );
		roiFilterText = new JTextField( 10 );
		roiFilterText.setText( DEFAULT_IMAGE_FILTER );
		roiFilterText.setMaximumSize( roiFilterText.getPreferredSize() );
		roiFilterText.setActionCommand( "update files" );
		roiFilterText.addActionListener( this );
		
		// Every key release filters the folder again, so the count beside the filter stays current
		// while typing.
		roiFilterText.addKeyListener( new KeyAdapter() {
			
			public void keyReleased( KeyEvent e ) {

				updateFiles();
			}
		});
		
		roiFilterNumLabel = new JLabel( "0 files found..." );
		
		final JPanel roiFilterPanel = new JPanel();
		roiFilterPanel.setLayout( new BoxLayout( roiFilterPanel, BoxLayout.X_AXIS ) );
		roiFilterPanel.add( Box.createHorizontalStrut( 4 ) );
		roiFilterPanel.add( roiFilterLabel );
		roiFilterPanel.add( Box.createHorizontalStrut( 2 ) );
		roiFilterPanel.add( roiFilterText );
		roiFilterPanel.add( Box.createHorizontalStrut( 10 ) );
		roiFilterPanel.add( roiFilterNumLabel );
		roiFilterPanel.add( Box.createHorizontalStrut( 4 ) );
		
		// transform options
		final JLabel parametersLabel = new JLabel( "Parameters:" );
		// Translation, rotation and scale all start selected; readArgs copies each into its flag.
		translateBox = new JCheckBox( "Translation" ); translateBox.setSelected( true );
		rotateBox = new JCheckBox( "Rotation" ); rotateBox.setSelected( true );
		rotateBox.addActionListener( this ); rotateBox.setActionCommand( "Rotation" );
		scaleBox = new JCheckBox( "Scale" ); scaleBox.setSelected( true );
		scaleBox.addActionListener( this ); scaleBox.setActionCommand( "Scale" );
		
		final JPanel parametersPanel = new JPanel();
		parametersPanel.setLayout( new BoxLayout( parametersPanel, BoxLayout.X_AXIS ) );
		parametersPanel.add( Box.createHorizontalGlue() );
		parametersPanel.add( parametersLabel );
		parametersPanel.add( Box.createHorizontalStrut( 4 ) );
		parametersPanel.add( translateBox );
		parametersPanel.add( Box.createHorizontalStrut( 2 ) );
		parametersPanel.add( rotateBox );
		parametersPanel.add( Box.createHorizontalStrut( 2 ) );
		parametersPanel.add( scaleBox );
		parametersPanel.add( Box.createHorizontalGlue() );
		
		// rotation options
		rotationLabel = new JLabel( "Rotation:" );
		alignXYZBox = new JCheckBox( "Align principal axes with XYZ axes" );
		
		final JPanel rotationPanel = new JPanel();
		rotationPanel.setLayout( new BoxLayout( rotationPanel, BoxLayout.X_AXIS ) );
		rotationPanel.add( Box.createHorizontalGlue() );
		rotationPanel.add( rotationLabel );
		rotationPanel.add( Box.createHorizontalStrut( 4 ) );
		rotationPanel.add( alignXYZBox );
		rotationPanel.add( Box.createHorizontalGlue() );
		
		// scale options
		scaleLabel = new JLabel( "Scale:" );
		scaleButton = new JRadioButton( "Along principal axes" );
		scaleButton.addActionListener( this );
		scaleButton.setActionCommand( "Principal" );
		scaleXYZButton = new JRadioButton( "Along XYZ axes" );
		scaleXYZButton.addActionListener( this );
		scaleXYZButton.setActionCommand( "ScaleXYZ" );
		
		final ButtonGroup
				scaleRadioButtons = new ButtonGroup();
		scaleRadioButtons.add( scaleButton );
		scaleRadioButtons.add( scaleXYZButton );
		scaleButton.setSelected( true );
		
		shapePreserveButton = new JRadioButton( "Shape preserving" );
		shapePreserveButton.addActionListener( this );
		shapePreserveButton.setActionCommand( "Preserve" );
		shapeStandardButton = new JRadioButton( "Shape standardizing" );
		shapeStandardButton.addActionListener( this );
		shapeStandardButton.setActionCommand( "Standard" );
		
		final ButtonGroup
				shapeRadioButtons = new ButtonGroup();
		shapeRadioButtons.add( shapePreserveButton );
		shapeRadioButtons.add( shapeStandardButton );
		shapeStandardButton.setSelected( true );
		
		final JPanel scaleOptionsPanel = new JPanel();
		scaleOptionsPanel.setLayout( new BoxLayout( scaleOptionsPanel, BoxLayout.X_AXIS ) );
		scaleOptionsPanel.add( Box.createHorizontalGlue() );
		scaleOptionsPanel.add( scaleButton );
		scaleOptionsPanel.add( Box.createHorizontalStrut( 4 ) );
		scaleOptionsPanel.add( scaleXYZButton );
		scaleOptionsPanel.add( Box.createHorizontalGlue() );
		
		final JPanel shapeOptionsPanel = new JPanel();
		shapeOptionsPanel.setLayout( new BoxLayout( shapeOptionsPanel, BoxLayout.X_AXIS ) );
		shapeOptionsPanel.add( Box.createHorizontalGlue() );
		shapeOptionsPanel.add( shapeStandardButton );
		shapeOptionsPanel.add( Box.createHorizontalStrut( 4 ) );
		shapeOptionsPanel.add( shapePreserveButton );
		shapeOptionsPanel.add( Box.createHorizontalGlue() );
		
		final JPanel scaleRadioPanel = new JPanel();
		scaleRadioPanel.setLayout( new BoxLayout( scaleRadioPanel, BoxLayout.Y_AXIS ) );
		scaleRadioPanel.add( Box.createVerticalGlue() );
		scaleRadioPanel.add( scaleOptionsPanel );
		scaleRadioPanel.add( shapeOptionsPanel );
		scaleRadioPanel.add( Box.createVerticalGlue() );
		
		final JPanel scaleLabelPanel = new JPanel();
		scaleLabelPanel.setLayout( new BoxLayout( scaleLabelPanel, BoxLayout.Y_AXIS ) );
		scaleLabelPanel.add( Box.createVerticalGlue() );
		scaleLabelPanel.add( scaleLabel );
		scaleLabelPanel.add( Box.createVerticalGlue() );
		
		final JPanel scalePanel = new JPanel();
		scalePanel.setLayout( new BoxLayout( scalePanel, BoxLayout.X_AXIS ) );
		scalePanel.add( Box.createHorizontalGlue() );
		scalePanel.add( scaleLabelPanel );
		scalePanel.add( scaleRadioPanel );
		scalePanel.add( Box.createHorizontalGlue() );
		
		thresholdText = new JTextField( 6 );
		thresholdText.setText( String.valueOf( DEFAULT_THRESHOLD ) );
		thresholdText.setMaximumSize( thresholdText.getPreferredSize() );
		final JLabel thresholdLabel = new JLabel( "Orientation comparison threshold:" );
		
		final JPanel thresholdPanel = new JPanel();
		thresholdPanel.setLayout( new BoxLayout( thresholdPanel, BoxLayout.X_AXIS ) );
		thresholdPanel.add( thresholdLabel );
		thresholdPanel.add( Box.createHorizontalStrut( 2 ) );
		thresholdPanel.add( thresholdText );
		
		final JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.Y_AXIS ) );
		optionsPanel.add( roiFilterPanel );
		optionsPanel.add( parametersPanel );
		optionsPanel.add( rotationPanel );
		optionsPanel.add( scalePanel );
		optionsPanel.add( thresholdPanel );
		optionsPanel.setBorder( BorderFactory.createTitledBorder( 
				BorderFactory.createEtchedBorder(), "Options" ) );
		
		final JPanel optionsRowPanel = new JPanel();
		optionsRowPanel.setLayout( new BoxLayout( optionsRowPanel, BoxLayout.X_AXIS ) );
		optionsRowPanel.add( Box.createHorizontalStrut( 4 ) );
		optionsRowPanel.add( optionsPanel );
		optionsRowPanel.add( Box.createHorizontalStrut( 4 ) );
		
		// output options
		imageOutBox = new JCheckBox( "Transformed Images" );
		imageOutBox.setSelected( false );
		roiOutBox = new JCheckBox( "Transformed ROIs" );
		roiOutBox.setSelected( true );
		mapOutBox = new JCheckBox( "Incidence Map" );
		mapOutBox.setSelected( true );
		averageOutBox = new JCheckBox( "Average Image" );
		averageOutBox.setSelected( false );
		resultsOutBox = new JCheckBox( "Results Spreadsheet" );
		resultsOutBox.setSelected( true );
		
		final JPanel outputPanel = new JPanel();
		outputPanel.setLayout( new GridLayout( 3, 2 ) );
		
		outputPanel.add( imageOutBox );
		outputPanel.add( averageOutBox );
		outputPanel.add( roiOutBox );
		outputPanel.add( mapOutBox );
		outputPanel.add( resultsOutBox );
		
		outputPanel.setBorder( BorderFactory.createTitledBorder( 
				BorderFactory.createEtchedBorder(), "Output" ) );
		
		final JPanel outputRowPanel = new JPanel();
		outputRowPanel.setLayout( new BoxLayout( outputRowPanel, BoxLayout.X_AXIS ) );
		outputRowPanel.add( Box.createHorizontalStrut( 4 ) );
		outputRowPanel.add( outputPanel );
		outputRowPanel.add( Box.createHorizontalStrut( 4 ) );

		// begin processing button
		startButton = new JButton( START_TEXT );
		startButton.setActionCommand( "start" );
		startButton.addActionListener( this );
		startButton.setEnabled( false );
		startButton.setMinimumSize( new Dimension(
				startButton.getPreferredSize().width,
				startButton.getPreferredSize().height ) );
		startButton.setMaximumSize( new Dimension(
				startButton.getPreferredSize().width,
				startButton.getPreferredSize().height ) );
		
		// help button
		helpButton = new JButton( HELP_TEXT );
		helpButton.setActionCommand( "help" );
		helpButton.addActionListener( this );

		// delete button
		deleteButton = new JButton( DELETE_TEXT );
		deleteButton.setActionCommand( "delete" );
		deleteButton.addActionListener( this );
		deleteButton.setEnabled( false );
		
		// progress bar
		final JPanel progressBarPanel = new JPanel();
		progressBarPanel.setLayout( new BoxLayout( progressBarPanel, BoxLayout.X_AXIS ) );
		progressBarPanel.setMinimumSize( new Dimension( 0, 30 ) );
		progressBarPanel.setMaximumSize( new Dimension( Integer.MAX_VALUE, 30 ) );
		// The progress bar receives this frame as its listener, which answers its colour and size
		// queries.
		progressBar = new ProgressBar( this, "" );
		progressBar.setStringPainted( false );
		progressBarPanel.add( progressBar );
		
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		buttonPanel.add( Box.createHorizontalStrut( 4 ) );
		buttonPanel.add( progressBarPanel );
		buttonPanel.add( Box.createHorizontalStrut( 4 ) );
		buttonPanel.add( startButton );
		buttonPanel.add( deleteButton );
		buttonPanel.add( helpButton );
		buttonPanel.add( Box.createHorizontalStrut( 4 ) );
		
		// assemble content panel
		final JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );
		panel.setBorder( BorderFactory.createLoweredBevelBorder() );
		panel.add( Box.createVerticalStrut( 10 ) );
		panel.add( folderPanel );
		panel.add( Box.createVerticalStrut( 6 ) );
		panel.add( optionsRowPanel );
		panel.add( Box.createVerticalStrut( 6 ) );
		panel.add( outputRowPanel );
		panel.add( Box.createVerticalStrut( 6 ) );
		panel.add( buttonPanel );
		panel.add( Box.createVerticalStrut( 6 ) );
		Utilities.colorBackgroundOfAllComponents( panel, PANEL_COLOR_INSIDE, true );
		
		// create outer panel which wraps all other panels
		final JPanel outerPanel = new JPanel( new BorderLayout() );
		outerPanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
		
		// add content panel to outer panel
		outerPanel.add( panel, BorderLayout.CENTER );
		outerPanel.setBackground( PANEL_COLOR_OUTSIDE );
		
		// updateOptions sets the initial enabled states, and updateFiles shows the folder prompt
		// and a zero count with Start disabled, since no folder is chosen yet.
		updateOptions();
		updateFiles();
		
		// set up window
		setTitle( TITLE );
		getContentPane().add( outerPanel, BorderLayout.CENTER );
		setBackground( PANEL_COLOR_OUTSIDE );
		pack();
		setResizable( false );
		// Closing disposes the frame; if the JVM then exits during a run, the shutdown hook closes
		// the log.
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

		// Places the frame at a quarter of the spare screen width and a third of the spare height.
		setLocation( new java.awt.Point(
				( screenSize.width - getSize().width ) / 4,
				( screenSize.height - getSize().height ) / 3 ) );
		
		setVisible( true );
		repaint();
	}
	
	// toggle help dialog
	public void toggleHelp() {
		
		// The help window is built once, on the first toggle, and reused after that.
		if ( null == helpWindow ) {
			
			helpWindow = new Window( this );
			// Not focusable, so showing it leaves keyboard focus on the frame.
			helpWindow.setFocusableWindowState( false );
			
			// read in help file
			BufferedReader inputStream = null;
			String line, text = "";
			
			try {
				
				// issn_help.txt is loaded from this class's package. Its lines are joined without
				// separators because the pane renders the text as HTML, where line breaks come
				// from markup. The build-date placeholder is filled in through loadDate.
				inputStream = new BufferedReader(
						new InputStreamReader( ISSN.class.getResourceAsStream( "issn_help.txt" ) ) );
				line = inputStream.readLine();
				
				while ( line != null ) {
					
					// replace generic substring with actual build date
					if ( line.indexOf( BUILD_REPLACEMENT_STRING ) != -1 )
						line = line.replaceAll( BUILD_REPLACEMENT_STRING, loadDate() );
					
					text += line;
					line = inputStream.readLine();
				}
				
			} catch ( Exception e ) {
				
				// A read failure is printed, and the pane shows whatever text was read before it.
				System.err.println( "toggleHelp(): " + e.getMessage() );
			
			} finally {
				
				try {
					
					inputStream.close();
					
				} catch ( Exception e ) {}
			}
			
			JTextPane pane = new JTextPane();
			pane.setContentType( "text/html" );
			pane.setEditable( false );
			pane.setBackground( HELP_COLOR );
			pane.setText( text );
			pane.setCaretPosition( 0 );
			
			helpScroller = new JScrollPane( pane );
			helpScroller.setPreferredSize( new Dimension( 500, 500 ) );
			JPanel panel = new JPanel();
			panel.add( helpScroller );
			
			helpWindow.add( panel, BorderLayout.CENTER );
			
			// set help location
			int x = ( this.getLocation().x + this.getSize().width ) + HELP_GAP,
					y = this.getLocation().y;
			
			helpWindow.setLocation( x, y );
			
			helpWindow.pack();
			
			// keep the help window beside the main window when it moves
			addComponentListener( new ComponentAdapter() {
				
				public void componentMoved( ComponentEvent e ) {
					
					// set help location
					int x = ( getLocation().x + getSize().width ) + HELP_GAP,
							y = getLocation().y;
						
					helpWindow.setLocation( x, y );
				}
			});
		}
		
		if ( helpWindow.isVisible() )
			helpWindow.setVisible( false );
		else {
			
			helpWindow.setVisible( true );
			// Scrolls back to the top each time the window is shown.
			helpScroller.getViewport().setViewPosition( new Point( 0, 0 ) );
		}
	}
	
	// methods that are called by the ProgressBarListener interface
	public void progressBarStarted( ProgressBar bar ) {}
	public void progressBarFinished( ProgressBar bar ) {}
	public void progressBarStarted( edu.garsalio.ric.mango.components.progressbar.ProgressBar bar ) {}
	public void progressBarFinished( edu.garsalio.ric.mango.components.progressbar.ProgressBar bar ) {}
	
	public Color getProgressBarBackgroundColor() {
		
		return PANEL_COLOR_OUTSIDE;
	}
	
	// get progress bar dimensions (called by progress bar)
	public Dimension getProgressBarDimensions() {
		
		return PROGRESS_BAR_DIM;
	}
	
	private String loadDate() {

		String return_value = "";
	
		Properties props = new Properties();
	
		try {
		
			// Reads the build properties resource and returns its date entry; an IOException
			// leaves the result empty.
			InputStream in = ISSN.class.getResourceAsStream( BUILD_PATH );
			props.load(in);
			return_value = (String)props.get( BUILD_KEY );
		
		} catch (IOException e) {
		
			e.printStackTrace();
		
		}
		
		return return_value;
	}
}
