/*
 * Shows one image volume as axial, coronal and sagittal ScreenSlices, with one slice as the main
 * view and two as lower views, and ties that display to the toolbox, overlays, the ROI, line and
 * point managers, the shared clipboards and an optional 3D surface renderer. Each loadImage
 * variant builds a Volume and a base ScreenVolume, then either initializes the viewer at once or
 * runs a range scan first; the volumeRangeChanged callback then initializes the viewer, and
 * doVolumeLoaded either builds the frame or discards a viewer whose load failed. Volume, save,
 * revert, ROI-write and surface callbacks defer their work to the Swing event thread with
 * SwingUtilities.invokeLater before touching viewer state. Static fields hold the three clipboards
 * shared by every instance, the list of open viewers with their syncer, and a bit mask of recent
 * ROI colors that the D key cycles through. Many editing methods run the base viewer's operation
 * and then refresh the frame's menu when a frame exists.
 */
package edu.garsalio.ric.mango;
import edu.garsalio.ric.volume.VolumeOperations;
import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIClipboardUser;
import edu.garsalio.ric.roi.ROIClipboard;
import edu.garsalio.ric.roi.LOIClipboard;
import edu.garsalio.ric.roi.POIClipboard;
import edu.garsalio.ric.visualization.projection.ProjectionFrame;
import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.building.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.surface.io.SurfaceIOListener;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.ClusterFilter;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.image.LookupTable;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.volume.ImageVolume;
import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import javax.swing.SwingUtilities;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageType;
import java.awt.geom.GeneralPath;
import java.nio.ByteOrder;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.volume.operations.range.Range;
import java.io.BufferedOutputStream;
import java.net.URI;
import javax.swing.OverlayLayout;
import edu.garsalio.ric.utilities.ProgressBar;
import java.io.FileNotFoundException;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.VolumeIOException;
import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import javax.swing.KeyStroke;
import Jama.Matrix;
import java.awt.geom.AffineTransform;

/**
 * Viewer for the three orthogonal views that forwards each edit to the base viewer, then refreshes
 * the owning frame's menus so enabled items match the new state.
 *
 * Image viewer that lays out axial, coronal and sagittal ScreenSlices, one as the main image and
 * two as lower images, and reacts to volume, ROI, line, point and surface events.
 *
 * Viewer showing axial, coronal and sagittal views of one volume. Callbacks from loading, saving
 * and clipboard work are routed here and mostly deferred to the Swing event thread.
 *
 * Orthogonal viewer that loads a volume from a URI, header and file, DICOM set or in-memory
 * buffers, then builds the screen volume and viewer around it.
 */
@SuppressWarnings("serial")
public class OrthogonalViewer extends BasicViewer implements ImageStatsUser, KeyListener, VolumeListener, ROIClipboardUser, ViewerController, LOIShapeUser, POIUser, Capturable, MangoSurfaceViewer, SurfaceIOListener
{
	private static final long serialVersionUID = 1L;

	// Clipboards
	protected static final ROIClipboard clipboard = new ROIClipboard(true);
	/**
	 * Static, so lines copied in one viewer can be pasted into any other; doPaste and canPaste
	 * read this clipboard together with the ROI and point clipboards.
	 */
	protected static final LOIClipboard clipboardLOI = new LOIClipboard();
	protected static final POIClipboard clipboardPOI = new POIClipboard();

	// The old viewers keep their own list and syncer: the program's Mango holds only its slice viewers.
	private static final Vector<OrthogonalViewer> allOrthogonalViewers = new Vector<OrthogonalViewer>();
	/**
	 * Shared syncer that addToFrame assigns to each viewer's viewerSyncer; removeOrthogonalViewer
	 * takes a viewer out of it when the viewer closes or its load fails.
	 */
	private static final ViewerSyncer orthogonalViewerSyncer = new ViewerSyncer();
	/**
	 * Set by setAsCurrentViewer through setCurrentOrthogonalViewer, and reset to null by
	 * removeOrthogonalViewer when the viewer it names is removed.
	 */
	private static OrthogonalViewer currentOrthogonalViewer;

	// Recent ROI colors (bit n set means color n is in the arrow-key cycle) and the warnings preference.
	private static byte recentColors = (byte) ( 3 );
	/**
	 * Single-bit mask of the first color passed to setRecentColor; the second call uses it to
	 * decide which default bits of recentColors to drop.
	 */
	private static byte recentColorsSet;
	/**
	 * Last color recorded by setRecentColor or returned by getNextRecentColor; getNextRecentColor
	 * overwrites it with its argument before scanning.
	 */
	private static int recentColorsIndex;
	/**
	 * Number of setRecentColor calls so far; only the first two calls can clear bits of
	 * recentColors, and every later call only adds bits.
	 */
	private static int recentColorsNumSet;
	/**
	 * While false, addToFrame shows the orientation warning for images whose orientation certainty
	 * is 0, and the warning's Close button closes the viewer.
	 */
	private static boolean warningsDisabled;

	/**
	 * May be null; every menu refresh checks it first, so the viewer works with no frame attached.
	 */
	//The container that all viewer related windows are inside of
	// frame
	private ViewerFrame frame;
	/**
	 * Stored and returned only through setLinkedViewer and getLinkedViewer; cleanUp and its
	 * failure path both reset it to null.
	 */
	private OrthogonalViewer linkedViewer;
	//The primary class used for loading images
	// references
	private Mango mango;
	//The box that holds the tools in the viewing window
	private ToolBox toolBox;
	/**
	 * When the projection window is active, captureImage takes the picture from its view instead
	 * of the slices or the surface.
	 */
	private ProjectionFrame projection;
	//The primary class for viewing 3D rendering
	private SurfaceRenderer surfaceRender;

	/**
	 * Created near the end of initializeViewer; getAllAssociatedWindows returns null while it is
	 * unset, and cleanUp closes every associated window and resets it to null.
	 */
	protected ViewerWindowManager windowManager;

	/**
	 * Listeners told by notifyAllListenersOfClosing when the viewer closes or its load fails;
	 * clear() empties the list and sets the field to null.
	 */
	private Vector <ViewerListener> listeners = new Vector<ViewerListener>();
	/**
	 * External processes registered through addRunningNativeProcess; cleanUp destroys each process
	 * still in this list.
	 */
	private final Vector<Process> nativeProcesses = new Vector<Process>();

	/**
	 * Null until addToFrame assigns the shared orthogonal syncer; clear() removes this viewer from
	 * it and resets the field to null.
	 */
	protected ViewerSyncer viewerSyncer;

	// toolbox state
	private ToolBoxState toolBoxState;

	/**
	 * Start location and size come from the constructor and are reset to null by clear().
	 */
	protected Point startLocation;
	protected Dimension startSize;

	/**
	 * Target file for ROI saves: makeROIGZIPFile names it beside the loaded image unless the image
	 * is temporary, and writeROI or setROIFile can replace it. roiCanBeSaved(false) needs it to be
	 * non-null.
	 */
	private File roiFileGZIP;

	/**
	 * Operation passed to the loadImage variant that builds a new image from it; doVolumeLoaded
	 * runs it once loading ends, and volumeOperationCompleted resets it to null. While it is set
	 * and not a time operation, initializeROIManager keeps the operation's ROI manager instead of
	 * making a new one.
	 */
	private Operation startOperation;
	// save options to apply once the volume's range has been updated
	// for saving file after updating range
	private FileSaveAsChooser saveAsAfterRangeUpdate;

	/**
	 * updateOriginDiff resets these three offsets to 0 on every origin update; getOriginDiffX,
	 * getOriginDiffY and getOriginDiffZ return them.
	 */
	private int xDiffOrigin;
	private int yDiffOrigin;
	private int zDiffOrigin;

	// boolean used to signal viewer should add itself to the ViewerFrame
	private final boolean addToFrame;
	/**
	 * Result returned by saveImage and saveImageAs; each resets it to false before trying, so a
	 * failed save returns false.
	 */
	private boolean imageSaved;
	/**
	 * Set by close() when the user chooses to save first; volumeSaved and roiSaved then call
	 * cleanUp once no volume or ROI write is still pending.
	 */
	private boolean closeOnSave;
	// used to indicate that ROI needs to clear data after copy to clipboard
	private boolean clearROIAfterCopy;
	// used to indicate that volume or ROI is going to be saved
	private boolean volumeWillBeSaved;
	/**
	 * Set from roiCanBeSaved before a save; after a successful volume save volumeSaved writes the
	 * ROI while it is true, and roiSaved resets it to false.
	 */
	private boolean roiManagerWillBeSaved;
	/**
	 * Flag only: setAsDead sets it and isDead reads it.
	 */
	private boolean isDead;
	/**
	 * The view-mode flags are set together by initializeViewOptions and the setTo...Mode methods;
	 * each of those methods turns one mode on and the others off.
	 */
	private boolean singleSliceMode;
	private boolean multiSliceMode;
	private boolean orthoSliceMode;
	// used to determine if image exists in temporary file
	private boolean isTempImage;

	/**
	 * Copied from revertToSaved's argument on the worker thread; volumeRevertedToSaved asks Mango
	 * for the next viewer while it is set and then resets it.
	 */
	private boolean loadNextAfterRevert;
	/**
	 * Latch that lets volumeDataLoaded set the screen range only on its first call after the image
	 * is loaded.
	 */
	private boolean checkRangeForBackgroundLoad;
	/**
	 * Set together with that latch; reinitializeScreenValues does not mark the header dirty while
	 * it is true, then resets it, so the automatic range found during a background load is not
	 * treated as an edit.
	 */
	private boolean backgroundLoadRangeCheck;
	/**
	 * Latch so the extra updateScreenSlices, made once the loaded volumes reach the current
	 * timepoint, runs only once.
	 */
	private boolean updatedPostLoadTimeseries;
	/**
	 * Wide layout: calculateScreenSliceTransforms puts the main slice on the left and stacks the
	 * two lower slices on its right.
	 */
	private boolean orthoWide;
	/**
	 * Set while a lone Alt, Meta or Shift press holds a temporary selection mode; keyReleased
	 * resets it on every key release.
	 */
	private boolean specialNavFunctionPrimed;
	// used when reloading an image after a save
	protected boolean volumeWillBeReloaded;
	/**
	 * True while a revert runs: canUpdateMenu returns false, and reinitializeScreenValues does not
	 * mark the header dirty for the range it resets before clearing it.
	 */
	protected boolean revertingToSaved;

	protected static final int GAP = 2;

	/** Maximum length of the image name */
	public static int MAXIMUM_WINDOW_TITLE_NAME_LENGTH = 25;

	/**
	 * Shows the Load Transform dialog and, when the user confirms (selection 0), converts the
	 * entered matrix and loads it into the volume, then refreshes the transform display through
	 * addTransformPost. A null matrix from the dialog leads to an error dialog and nothing is
	 * loaded.
	 */
	@Override
	public void addTransform()
	{
		AddTransformPanel dialog = new AddTransformPanel(this);
		JOptionPaneFocusable jopf = new JOptionPaneFocusable(transformManualPanel, dialog, "Load Transform", -1, null);
		int selection  = jopf.show();
		
		if(selection == 0)
		{
			double[][] transform = dialog.getTransform();
			
			if(transform!=null)
			{
				if(dialog.isCoordinate())
				{
					// rotation codes: 0 = none, 1 = about origin, 2 = about current position
					int rotationCode = 0;
					Coordinate rotationCoord = null;
					
					if(dialog.isOriginAsCenter())
					{
						rotationCode = 1;
						rotationCoord=volume.getOrigin();
					}
					else if(dialog.isCurrentAsCenter())
					{
						rotationCode = 2;
						// Slice numbers give x from the sagittal view, y from the coronal view and
						// z from the axial view, so the rotation center is the voxel under the
						// crosshair.
						rotationCoord = new Coordinate(this.getSagittalSliceNumber(),this.getCoronalSliceNumber(),this.getAxialSliceNumber());
						
					}
		
					// Conversion happens after the center is chosen because it takes
					// rotationCoord; the same center and rotation code are then stored with the
					// loaded matrix.
					transform = getVolume().convertFromCoordinateTransform(transform,dialog.isOriginAsCenter(),dialog.isCurrentAsCenter(), rotationCoord);
					getVolume().loadTransform(new Matrix(transform), rotationCode, rotationCoord);
				}
				else if(dialog.isImage())
				{
					// Image transforms are converted to index form and loaded with rotation code 0
					// and no center.
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadTransform(new Matrix(transform), 0, null);
				}
				else if(dialog.isFSL())
				{
					// FSL matrices are converted to index space and loaded as an image transform;
					// the program's Volume takes no reference orientation or position.
					transform = getVolume().convertToIndexTransform(transform);
					getVolume().loadTransform(new Matrix(transform), 0, null);
				}
					
				// Reached only when a matrix was loaded; the null-matrix case goes to the error
				// branch instead.
				addTransformPost();
			}
			else
			{
				this.showErrorDialog("Problem reading that transform!", "Transform Load Failed");
			}
		}
		
	}

	/**
	 * Refreshes the UI after a transform load: the toolbox transform popup is rebuilt, the base
	 * screen volume's transform index is set to 1, transform mode and the manual panel are
	 * recomputed, the panel's slider text is reset, and finally the toolbox state is updated.
	 */
	public void addTransformPost()
	{
		Mango.getInstance().getToolBox().updateTransformPopupMenu();
		getScreenVolume().setIndex(1);
		updateTransformMode();
		this.updateTransformManualPanel();
		// The manual transform panel may not exist yet, so its reset is guarded.
		if(this.transformManualPanel!=null) this.transformManualPanel.resetSliderTextFields();
		Mango.getInstance().getToolBox().updateCurrentState();
	}

	/**
	 * Writes the given text to a .mat file the user picks; the suggested name is the loaded file's
	 * name cut at its first dot plus .mat, and the chooser opens in getSaveDirectory. For example
	 * brain.nii.gz suggests brain.mat. Cancelling the chooser writes nothing.
	 */
	@Override
	public void saveFile(String text)
	{
		File oldFile = this.getLoadedFile();

		String fileName = oldFile.getName();
		File selectedFile = null;
		File startFile = null;
		// Cutting at the first dot removes every extension part, so both .nii and .gz go from
		// brain.nii.gz.
		if(fileName.indexOf(".") !=  -1)
		{
			startFile = new File(oldFile.getParent(),fileName.substring(0,fileName.indexOf("."))+ ".mat");
		}
		else
		{
			startFile = new File(oldFile.getParent(),fileName + ".mat");
		}

		selectedFile = mango.makeSaveFileChooser(getSaveDirectory(), startFile.getName());

		if(selectedFile!=null)
		{

			PrintWriter writer = null;
			// Any failure while opening or writing the file is reported with a dialog and not
			// rethrown.
			try
			{
				writer=new  PrintWriter( new BufferedWriter( new FileWriter(selectedFile)) );
				writer.println(text);
			}
			catch(Exception ex)
			{
				this.showErrorDialog("Problem writing file!", "File Write Error");
			}
			finally
			{
				// If the FileWriter constructor failed, writer is still null here; the empty catch
				// absorbs that as well as any error from close.
				try
				{
					writer.close();
				}
				catch(Exception ex)
				{

				}
			}
		}
	}

	public int getROIColor()
	{
		return toolBox.getROIColor();
	}


	/**
	 * Marks the image as temporary: makeROIGZIPFile then creates no ROI file, volumeCanBeSaved
	 * returns false, and a successful save in volumeSaved clears the mark again.
	 */
	public void setAsTemp()
	{
		this.isTempImage = true;
	}

	public ProgressMeter makeProgressMeter()
	{
		return makeProgressMeter("");
	}

	/**
	 * Returns a new empty Volume through the ImageVolume interface.
	 */
	public ImageVolume makeNewVolume()
	{
		return new Volume();
	}


	//logger elements
	public void logToConsole(String text)
	{
		System.err.println(text);
	}

	/**
	 * In wide mode lays out a square main slice and two half-size slices stacked to its right;
	 * otherwise the base layout is used. width is the preferred height minus 6, so 506 gives 500:
	 * main at (4,2) sized 500, lower right at (506,2) and lower left at (506,253), each 249
	 * square.
	 */
	@Override
	public void calculateScreenSliceTransforms()
	{
		//since this viewer does a wide view, we change the way the transforms are calculated and applied here
		if(this.orthoWide)
		{

			int width = this.getPreferredSize().height - 6;
			AffineTransform transform = new AffineTransform();
			// The same AffineTransform is reused for each slice, so its scale and translation are
			// read out right after each call, before the next call overwrites them; the last
			// argument is true only for the lower slices.
			getTransformParameters(mainImage,transform,width,false);
			double scaleMainX = transform.getScaleX();
			double scaleMainY = transform.getScaleY();
			double transMainX = transform.getTranslateX();
			double transMainY = transform.getTranslateY();

			getTransformParameters(lowerImageLeft,transform, width,true);
			double scaleLowerLeftX = transform.getScaleX();
			double scaleLowerLeftY = transform.getScaleY();
			double transLowerLeftX = transform.getTranslateX();
			double transLowerLeftY = transform.getTranslateY();

			getTransformParameters(lowerImageRight,transform,width,true);
			double scaleLowerRightX = transform.getScaleX();
			double scaleLowerRightY = transform.getScaleY();
			double transLowerRightX = transform.getTranslateX();
			double transLowerRightY = transform.getTranslateY();

			// Only scale and translation are applied; the shear terms are always 0.
			mainImage.setTransform(scaleMainX,0,0,scaleMainY,transMainX,transMainY);
			lowerImageLeft.setTransform(scaleLowerLeftX,0,0,scaleLowerLeftY,transLowerLeftX,transLowerLeftY);
			lowerImageRight.setTransform(scaleLowerRightX,0,0,scaleLowerRightY,transLowerRightX,transLowerRightY);


			// The main slice sits 4 pixels from the left and 2 from the top; the lower slices
			// start 2 pixels past its right edge and each is one pixel under half its size.
			mainImage.setBoundingBox(4,2,width,width);
			lowerImageLeft.setBoundingBox(width + 6, ((width)/2)+3,(width)/2-1,(width)/2-1);
			lowerImageRight.setBoundingBox(width + 6, 2,(width)/2-1,(width)/2-1);
		}
		else
		{
			super.calculateScreenSliceTransforms();
		}



	}

	//getter setter
	public boolean isOrthoWide() {
		return orthoWide;
	}

	public void setOrthoWide(boolean orthoWide) {
		this.orthoWide = orthoWide;
	}
	public ProjectionFrame getProjection() {
		return projection;
	}

	public void setProjection(ProjectionFrame projection) {
		this.projection = projection;
	}

	/**
	 * Nudges the base volume's screen range by 1% of its image range per call, choosing contrast
	 * or brightness by whichever change has the larger magnitude; only the sign of each change
	 * matters. With an image range 0..1000 the step is 10: a positive contrast change turns a
	 * screen range of 100..900 into 110..890, a positive brightness change into 110..910.
	 */
	public void windowLevelChanged(int contrastChange, int brightnessChange)
	{
		double range = toolBoxState.baseVol.getImageMax() - toolBoxState.baseVol.getImageMin();
		double step = range*.01;



		double minFinal, maxFinal;

		// Ties go to brightness, because the contrast branch needs a strictly larger magnitude.
		if(Math.abs(contrastChange)>Math.abs(brightnessChange))
		{
			minFinal = toolBoxState.baseVol.getScreenMin() + (step * Math.signum(contrastChange));
			maxFinal = toolBoxState.baseVol.getScreenMax() + (-1.0 * step * Math.signum(contrastChange));
			// Contrast that would make the window empty or inverted is refused by keeping the old
			// range; e.g. 495..505 with step 10 would give 505..495.
			if(maxFinal<=minFinal)
			{
				minFinal = toolBoxState.baseVol.getScreenMin();
				maxFinal = toolBoxState.baseVol.getScreenMax();
			}
		}
		else
		{
			// Brightness shifts both ends by the same step, so the window width does not change
			// and needs no check.
			minFinal = toolBoxState.baseVol.getScreenMin() + (step * Math.signum(brightnessChange));
			maxFinal = toolBoxState.baseVol.getScreenMax() + (step * Math.signum(brightnessChange));
		}

		toolBoxState.baseVol.setScreenMin(minFinal);
		toolBoxState.baseVol.setScreenMax(maxFinal);

		// The toolbox text fields are refreshed before the slices are redrawn with the new range.
		toolBox.updateTextFields();
		updateScreenSlices();
	}

	public boolean isSpecialNavFunctionPrimed() {
		return specialNavFunctionPrimed;
	}

	public void setSpecialNavFunctionPrimed(boolean specialNavFunctionPrimed) {
		this.specialNavFunctionPrimed = specialNavFunctionPrimed;
	}


	/* ----------------- Surface View Stuff --------------------*/
	@Override
	public void updateSurfaceTextures(boolean updateScreenSlices)
	{
		//see if oblique cutting plane is visible (0 = axial, 1 = coronal, 2 = sagittal)
		int obliqueDirection = -1;
		// The oblique plane is honored only when the renderer exists, is initialized, is visible
		// and its frame is visible; otherwise obliqueDirection stays -1.
		if(this.surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				obliqueDirection = surfaceRender.getObliqueCutPlaneDirection();
			}
		}
		// A visible oblique plane forces a slice update, since the slice in its direction must be
		// rendered through the plane's transform for the texture.
		updateScreenSlices |= (obliqueDirection!=-1);
		if(updateScreenSlices)
		{
			// Each direction is rendered either through the oblique transform or normally with the
			// texture flag true, so all three texture images are current before they are handed to
			// the renderer.
			if(obliqueDirection == 0)
			{
				axialImage.updateScreenSlice(axialImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				axialImage.updateScreenSlice(true);
			}

			if(obliqueDirection == 1)
			{
				coronalImage.updateScreenSlice(coronalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				coronalImage.updateScreenSlice(true);
			}

			if(obliqueDirection == 2)
			{
				sagittalImage.updateScreenSlice(sagittalImage.getCurrentSlice(), surfaceRender.getObliqueCutPlaneTransform(),true);
			}
			else
			{
				sagittalImage.updateScreenSlice(true);
			}
		}

		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				// Textures are passed in axial, coronal, sagittal order.
				surfaceRender.updateTextures(axialImage.getTextureImage(), coronalImage.getTextureImage(), sagittalImage.getTextureImage());
			}
		}

		// After the renderer has taken the textures, only the slice that went through the oblique
		// transform is updated again, this time with the flag false.
		if(updateScreenSlices)
		{
			if(obliqueDirection == 0)
			{
				axialImage.updateScreenSlice(false);
			}

			if(obliqueDirection == 1)
			{
				coronalImage.updateScreenSlice(false);
			}

			if(obliqueDirection == 2)
			{
				sagittalImage.updateScreenSlice(false);
			}
		}
	}

	/**
	 * Direction 0, 1 and 2 select the axial, coronal and sagittal texture; any other value returns
	 * null.
	 */
	public BufferedImage getSurfaceTextureImage(int direction)
	{
		BufferedImage image = null;

		if(direction==0)
		{
			image = axialImage.getTextureImage();
		}
		else if(direction==1)
		{
			image = coronalImage.getTextureImage();
		}
		else if(direction==2)
		{
			image = sagittalImage.getTextureImage();
		}

		return image;
	}

	public void setSurfaceTextureImage(BufferedImage axialTexture, BufferedImage coronalTexture, BufferedImage sagittalTexture)
	{
		axialImage.setTextureImage(axialTexture);
		coronalImage.setTextureImage(coronalTexture);
		sagittalImage.setTextureImage(sagittalTexture);
	}

	/**
	 * Non-forced form: does nothing unless the renderer exists, is initialized and is shown.
	 */
	public void updateActivePlanes(boolean updateSurface)
	{
		updateActivePlanes(false,updateSurface);
	}

	/**
	 * force skips both the null check and the visibility check, so a forced call needs
	 * surfaceRender to be built already.
	 */
	public void updateActivePlanes(boolean force, boolean updateSurface)
	{
		if(force || surfaceRender!=null)
		{
		  if(force || surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
		  {
		   // Plane positions are passed as sagittal, coronal and axial slice numbers, that is x, y
		   // and z, followed by the main direction.
		   surfaceRender.updateActivePlanes(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice(),axialImage.getCurrentSlice(),getMainSliceDirection(), updateSurface);
		  }
		}
	}

	/**
	 * Before the renderer is initialized, the threshold falls back to the base screen volume's
	 * dynamic screen minimum.
	 */
	@Override
	public double getSurfaceThreshold()
	{
		if(surfaceRender!=null && surfaceRender.isInitialized())
		{
			return surfaceRender.getThreshold();
		}
		else
		{
			return this.getScreenVolume().getDynamicScreenMin();
		}
	}

	@Override
	public void reorderSurfaceOverlays()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.reorderSurfaceOverlays();
			}
		}
	}

	/**
	 * Forwards to the renderer only when it is initialized and its window is shown, the same guard
	 * the other surface forwards here use.
	 */
	@Override
	public void updateSurfaceColorAtTimepoint()
	{

		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.updateSurfaceColorAtTimepoint();
			}
		}
	}

	/**
	 * Full surface refresh: active planes, transform, shape visibility, model clips and textures
	 * are pushed in that order before the renderer redraws; the helpers each repeat the visibility
	 * check.
	 */
	@Override
	public void updateSurface()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				updateActivePlanes(false);
				updateSurfaceTransform(false);
				updateSurfaceShapeVisibility();
				surfaceRender.updateModelClips();
				updateSurfaceTextures(false);
				surfaceRender.updateSurface();
			}
		}
	}

	/**
	 * Asks the renderer to recolor through overlayChanged with a null overlay and false.
	 */
	@Override
	public void updateSurfaceColors()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.overlayChanged(null, false);
			}
		}
	}

	/**
	 * The min and max colors are set before the recolor so the redraw uses them.
	 */
	@Override
	public void updateSurfaceColor(Color colMin, Color colMax)
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				surfaceRender.setColor(colMin, colMax);
				surfaceRender.overlayChanged(null, false);
			}
		}
	}

	/**
	 * In index transform mode the renderer gets the inverse of the current transform's matrix; in
	 * any other mode it gets null.
	 */
	public void updateSurfaceTransform(boolean forceUpdate)
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				if(this.isIndexTransformMode())
				{
					surfaceRender.updateTransform(getCurrentTransform().getMatrixCopyInverse(), forceUpdate);
				}
				else
				{
					surfaceRender.updateTransform((double[][]) null, forceUpdate);
				}
			}
		}
	}

	/**
	 * Base handling runs first on the calling thread; the surface transform is then forced to
	 * update on the event thread, and only when the change is to this viewer's base volume.
	 */
	@Override
	public void volumeTransformChanged(Volume aVolume)
	{
		super.volumeTransformChanged(aVolume);

		if(aVolume==volume)
		{
			Runnable runner = new Runnable()
			{
				public void run()
				{
					updateSurfaceTransform(true);
				}
			};
			SwingUtilities.invokeLater(runner);
		}
	}

	/**
	 * Shape visibility is refreshed through an active-planes update without asking the renderer to
	 * rebuild the surface.
	 */
	@Override
	public void updateSurfaceShapeVisibility()
	{
		if(surfaceRender!=null)
		{
			if(surfaceRender.isInitialized() && surfaceRender.isVisible() && surfaceRender.isFrameVisible())
			{
				updateActivePlanes(false);
			}
		}
	}

	public SurfaceRenderer getSurfaceRender()
	{
		return surfaceRender;
	}

	/* ----------- VolumeListener ---------------- */


	public void transformLoaded()
	{
		// Switches transform display on when a transform arrives and it is not already on;
		// otherwise nothing changes.
		if(!isUsingTransform())useTransform(true);
	}

	/**
	 * Toolbox overlay buttons count the base image as 0, so the manager's 0-based overlay index is
	 * shifted by one.
	 */
	public void setCurrentOverlay(Volume vol)
	{
		int index = this.overlayManager.getIndex(vol);
		this.toolBox.doOverlayButtonChosen(index+1);
	}

	/**
	 * After base handling, surface colors are refreshed on the event thread, but only once an
	 * image is loaded and only for a forced update or a change from a volume other than the base.
	 */
	@Override
	public void volumeChanged(Volume aVolume, boolean forceUpdate)
	{
		super.volumeChanged(aVolume, forceUpdate);

		final Volume finalVolume = aVolume;
		final boolean finalRepaint = forceUpdate;

		Runnable runner = new Runnable()
		{
			public void run()
			{
				if(isImageLoaded() && (finalRepaint || finalVolume!=volume))
				{
					updateSurfaceColorAtTimepoint();
				}
			}
		};
		SwingUtilities.invokeLater(runner);

	}

	/**
	 * Called by the surface reader with its result; building the surface or showing the error
	 * dialog happens on the event thread.
	 */
	public void surfaceFileRead(final boolean success, final Surface[] surfaces, final Vector<Shape> shapes, final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if(success)
				{
					buildSurface(surfaces, shapes);
				}
				else
				{
					showErrorDialog(message, "Surface Import Error");
				}
			}
		});
	}

	/**
	 * A finished surface write needs no action in this viewer.
	 */
	public void surfaceFileWritten(boolean success, String message)
	{

	}

	// Translates the shapes of the main slice within its plane
	protected void translate(int xTrans, int yTrans) {
		// Nothing moves while the main slice cannot translate, a progress bar is showing, or an
		// operation or surface build is running.
		if (mainImage.canTranslate() && !toolBox.isProgressBarShowing() && !isInWorkingState()) {

			// Clipboard undo state is reset before any shape moves, as makePOI also does before
			// adding a point.
			resetAllClipboardsUndo();
			
			// Points, lines and the ROI mask of the current ROI color all move by the same offset
			// so they stay aligned.
			poiManager.translate(getMainSliceNumber(), getMainSliceDirection(), xTrans, yTrans, roiManager.getCurrentROI());
			
			// Lines are kept per direction, so only the line manager of the main slice's direction
			// is moved; 0 is axial, 1 coronal, 2 sagittal.
			int sd = getMainSliceDirection();
			if(sd == 0)
				loiManagerAxial.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			else if(sd == 1)
				loiManagerCoronal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			else if(sd == 2)
				loiManagerSagittal.translate(getMainSliceNumber(), xTrans, yTrans, roiManager.getCurrentROI());
			
			boolean didOperation = mainImage.incrementShape(xTrans, yTrans, roiManager.getCurrentROI());

			// When incrementShape reports no operation, the viewer is redrawn here so the moved
			// points and lines still show.
			if (!didOperation) {
				updateViewer();
			}
			
		}
	}

	/**
	 * Recomputes a screen volume's range. In global mode the base image's range is handled by the
	 * toolbox's global range; any other volume, and any volume in local mode, gets a fast max/min
	 * scan and its range set to the found image min and max.
	 */
	@Override
	public void updateRange(ScreenImage si) {
		ScreenVolume sv = (ScreenVolume)si;
		if (toolBox.isGlobal()) {
			if (sv.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				ImageStats.getImageStats(sv.getVolume()).doFindMaxMinFast(null);
				sv.getVolume().updateMaxMin(sv, new Range(ImageStats.getImageStats(sv.getVolume()).getImageMin(), ImageStats.getImageStats(sv.getVolume()).getImageMax()));
			}
		} else {
			ImageStats.getImageStats(sv.getVolume()).doFindMaxMinFast(null);
			sv.getVolume().updateMaxMin(sv, new Range(ImageStats.getImageStats(sv.getVolume()).getImageMin(), ImageStats.getImageStats(sv.getVolume()).getImageMax()));
		}
	}
	
	/**
	 * Same split as updateRange, applied to the toolbox's current screen volume, but using the
	 * screen-volume form of the scan instead of the direct one.
	 */
	@Override
	public void updateImageRange() {
		if (toolBox.isGlobal()) {
			if (getToolBoxState().screenVol.isBaseImage()) {
				toolBox.updateGlobalRange();
			} else {
				ImageStats.getImageStats(getToolBoxState().screenVol.getVolume()).findMaxMinFast(getToolBoxState().screenVol, false);
			}
		} else {
			ImageStats.getImageStats(getToolBoxState().screenVol.getVolume()).findMaxMinFast(getToolBoxState().screenVol, false);
		}
	}
	
	public void updateMainImageCursor() {
		if(mainImage != null)
			mainImage.updateCursor();
	}

	/**
	 * Centers on voxel (xDim/2, yDim/2, zDim/2) with integer division, so 181x217x181 gives
	 * (90,108,90); synced viewers follow to the same place.
	 */
	@Override
	public void moveToCenter() {
		setCurrentCoordinate(new Coordinate(volume.getXDim() / 2, volume.getYDim() / 2, volume.getZDim() / 2), true, -1);

		if (isSynced()) {
			viewerSyncer.sync(this, this.getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}
	
	/**
	 * Jumps to the base screen volume's origin voxel and syncs other viewers just like
	 * moveToCenter.
	 */
	@Override
	public void moveToOrigin() {
		setCurrentCoordinate(screenVol.originImage, true, -1);
		
		if(isSynced()){
			viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
		}
		
		toolBox.updateMouseLabelOutOfBounds();
	}

	public void keyTyped(KeyEvent ke) {
		
	}

	/**
	 * Central keyboard handler. While a toolbox min or max field is being edited, keys go to that
	 * field and nothing else runs; otherwise R shrinks the ROI tool and the switch maps keys to
	 * view, ROI, clipboard and navigation actions. Plain-letter shortcuts require no Cmd on Mac
	 * and no Ctrl on Windows or Unix, so those letters with that modifier are left to menu
	 * accelerators.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		int keyCode = ke.getKeyCode();
		char keyChar = ke.getKeyChar();

		// typed keys go to the min/max text field while it is being edited
		if (toolBox.textFieldMinTouched) {
			if (keyCode == KeyEvent.VK_ENTER) {
				toolBox.updateTextFieldValues();
			} else if (keyCode == KeyEvent.VK_DELETE
					|| keyCode == KeyEvent.VK_BACK_SPACE) {
				toolBox.deleteTextFieldMinText();
			} else if (keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMinCursor(true);
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMinCursor(false);
			} else if (Character.isLetterOrDigit(keyChar) || keyChar == '.'
								|| keyChar == '-') {
				toolBox.addTextFieldMinText("" + ke.getKeyChar());
			}

			// Returning here keeps an edit key from also triggering a shortcut below.
			return;
		} else if (toolBox.textFieldMaxTouched) {
			if (keyCode == KeyEvent.VK_ENTER) {
				toolBox.updateTextFieldValues();
			} else if (keyCode == KeyEvent.VK_DELETE
						|| keyCode == KeyEvent.VK_BACK_SPACE) {
				toolBox.deleteTextFieldMaxText();
			} else if (keyCode == KeyEvent.VK_LEFT) {
				toolBox.moveTextFieldMaxCursor(true);
			} else if (keyCode == KeyEvent.VK_RIGHT) {
				toolBox.moveTextFieldMaxCursor(false);
			} else if (Character.isLetterOrDigit(keyChar) || keyChar == '.'
								|| keyChar == '-') {
				toolBox.addTextFieldMaxText("" + ke.getKeyChar());
			}

			return;
		}

		// holding R shrinks the ROI tools
		if (keyCode == KeyEvent.VK_R) {
			// Holding R sets the tool multiplier to a quarter; keyReleased restores 1. With tool
			// size 8, getROIToolSize gives (int)(8 * 0.25 + 0.5) = 2.
			Mango.getInstance().setRoiToolSizeMultiplier(0.25);
			mainImage.updateStructureElement();
			// A fill that is in progress is redone so it matches the new tool size.
			if (mainImage.isPressed()) {
				mainImage.doROIFill();
			}

			mainImage.repaint();
		}

		switch (keyCode) {
		case KeyEvent.VK_A:
			// A toggles the main crosshairs and the menu is refreshed to match.
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				setShowMainCrosshairs(!isShowingMainCrosshairs());
				frame.updateMenu();
			}
			
			break;
		case KeyEvent.VK_S:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// S hides or shows the ROI display and redraws.
				setViewerHideROI(!isViewerHideROI());
				updateViewer();
				frame.updateMenu();
			}

			break;
			// P = Take picture
		case KeyEvent.VK_P:
			// P needs Cmd on Mac or Ctrl on Windows and Unix, the reverse of the plain-letter
			// test.
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				toolBox.takePicture();
			}
			
			break;
			
			// F1 = Open User Guide
		case KeyEvent.VK_F1:
			new ViewerMenuAction(mango).openUserGuide();
			
			break;
			
		// throw the control panel to the front
		case KeyEvent.VK_T:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				toolBox.toFront();
			}

			break;

		case KeyEvent.VK_F:
			// F is ignored during a drag or press, so the tool cannot change in the middle of a
			// stroke.
			if (mainImage.isDragging() || mainImage.isPressed()) {
				break;
			}

			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// Shift+F steps to the next recent tool; plain F toggles between the two quick-key
				// tools and records the choice as recent. If the current tool is neither quick-key
				// tool, the first one is chosen.
				if (ke.isShiftDown()) {
					toolBox.setROIEditMode(mango.getNextRecentTool());
				} else {
					// set ROI edit mode to the next of quickKey options
					if (toolBox.getROIEditMode() == mango.getQuickKeyFirst()) {
						toolBox.setROIEditMode(mango.getQuickKeySecond());
						mango.setRecentTool(mango.getQuickKeySecond());
					} else {
						toolBox.setROIEditMode(mango.getQuickKeyFirst());
						mango.setRecentTool(mango.getQuickKeyFirst());
					}
				}

				// Unfinished polylines are dropped because they belong to the previous tool.
				mango.clearActivePolylines();
				mainImage.updateStructureElement();
				mainImage.updateCursor();
				paintAllSlices();
			}

			break;

		// ROI SIZE SHORTCUTS
		case KeyEvent.VK_MINUS:
			// The minus key shrinks the ROI tool only in ROI tool mode and without Ctrl or Cmd.
			if (!ke.isControlDown() && !ke.isMetaDown() && isROIToolMode()) {
				decrementROIToolSize();
			}

			break;

		case KeyEvent.VK_EQUALS:
			// Cmd or Ctrl with = zooms in and skips the tool-size change.
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				new ViewerMenuAction(mango, this).actionPerformed("Zoom In");
				break;
			}

			if (!ke.isControlDown() && !ke.isMetaDown() && isROIToolMode()) {
				incrementROIToolSize();
			}

			break;

		// fill inside (with shift) or outside the selected ROI/VOI
		case KeyEvent.VK_0:
			// Cmd or Ctrl+0 fills outside the selection and adding Shift fills inside; in VOI mode
			// it needs any selected ROI, in slice mode a selected ROI in the current slice.
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				if (ke.isShiftDown()) {
					if (isVOIMode() && hasSelectedROIs()) {
						doFillInsideVOI();
					} else if (!isVOIMode() && hasSelectedROIInCurrentSlice()) {
						doFillInsideROI();
					}
				} else if (isVOIMode() && hasSelectedROIs()) {
					doFillOutsideVOI();
				} else if (!isVOIMode() && hasSelectedROIInCurrentSlice()) {
					doFillOutsideROI();
				}
			}

			break;

		case KeyEvent.VK_Q:
			// Ctrl+Q quits only on Windows and Unix; this case does nothing on Mac.
			if (ke.isControlDown()
					&& (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
				new ViewerMenuAction(mango, this).actionPerformed("Quit");
			}

			break;

		// copy results to the clipboard, or move to the center
		case KeyEvent.VK_C:
			// Cmd or Ctrl+C copies from the results manager only when it is active and nothing is
			// selected; plain C moves to the center and refreshes the surface when an image is
			// loaded.
			if ((ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// used for clipboards
				if (getMangoExecutive().getResultsManager().isActive() && !hasSelected()) {
					getMangoExecutive().getResultsManager().copy();
				}
			} else if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				if (volume != null) {
					moveToCenter();
					updateSurface();
				}
			}

			break;

		// V and G step the main slice forward and back in the main slice's own direction.
		case KeyEvent.VK_V:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				incrementSlice(getMainSliceDirection());
			}

			break;

		case KeyEvent.VK_G:
			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				decrementSlice(getMainSliceDirection());
			}

			break;
		
		// Navigation short cuts
		case KeyEvent.VK_SPACE:
			// Space rotates which slice is the main view; holding Shift passes true as ccw.
			toggleSliceViews((ke.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK);
			break;
		// Left and right step the sagittal slice (direction 2) and up and down step the coronal
		// slice (1); with Shift they move the current shapes by one voxel instead.
		case KeyEvent.VK_LEFT:
			if (ke.isShiftDown()) {
				translate(-1, 0);
			} else {
				decrementSlice(2);
			}
			
			break;
		case KeyEvent.VK_RIGHT:
			if (ke.isShiftDown()) {
				translate(1, 0);
			} else {
				incrementSlice(2);
			}
			
			break;
		case KeyEvent.VK_UP:
			if (ke.isShiftDown()) {
				translate(0, -1);
			} else {
				decrementSlice(1);
			}
			
			break;
		case KeyEvent.VK_DOWN:
			if (ke.isShiftDown()) {
				translate(0, 1);
			} else {
				incrementSlice(1);
			}
			
			break;
		// Period and comma step through time, which incrementSlice and decrementSlice treat as
		// type 3.
		case KeyEvent.VK_PERIOD:
			incrementSlice(3);
			break;
		case KeyEvent.VK_COMMA:
			decrementSlice(3);
			break;
		// Quote or Page Up steps the axial slice back, slash or Page Down steps it forward.
		case KeyEvent.VK_QUOTE:
		case KeyEvent.VK_PAGE_UP:
			decrementSlice(0);
			break;
		case KeyEvent.VK_SLASH:
		case KeyEvent.VK_PAGE_DOWN:
			incrementSlice(0);
			break;
			
		case KeyEvent.VK_BACK_SPACE:
			// delete from the results clipboard when it is active
			if (getMangoExecutive().getResultsManager().isActive() && !hasSelected()) {
				getMangoExecutive().getResultsManager().delete();
			} else if (volume != null) {
				// When the results manager is not the target, Backspace runs the viewer's Delete
				// menu action; the Delete key itself acts only on the results manager.
				new ViewerMenuAction(mango, this).actionPerformed("Delete");
			}

			break;
		case KeyEvent.VK_DELETE:
			if (getMangoExecutive().getResultsManager().isActive() && !hasSelected()) {
				getMangoExecutive().getResultsManager().delete();
			}

			break;
		case KeyEvent.VK_ENTER:
			// make line of interest
			if (volume != null) {
				if (mainImage != null) {
					mainImage.makeLOI();
				}
			}
			break;
			
		case KeyEvent.VK_ALT:
			// A lone Alt with no other modifier bit primes selection mode 2 outside ROI mode; the
			// mask test rejects combinations such as Alt+Shift.
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.ALT_MASK) == 0) {
				toolBox.setSelectionMode(2);
				setSpecialNavFunctionPrimed(true);
			}
			break;
		case KeyEvent.VK_META:
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.META_MASK) == 0) {
				// Meta alone primes selection mode 3 while zoomed and mode 1 otherwise.
				if (isZooming()) {
					toolBox.setSelectionMode(3);
				} else {
					toolBox.setSelectionMode(1);
				}
				setSpecialNavFunctionPrimed(true);
			}
			break;
		case KeyEvent.VK_SHIFT:
			// Shift alone primes selection mode 4; keyReleased returns to mode 0.
			if (!isROIMode() && (ke.getModifiers() & ~KeyEvent.SHIFT_MASK) == 0) {
				toolBox.setSelectionMode(4);
				setSpecialNavFunctionPrimed(true);
			}
			break;
		
		// cycle the ROI color through the recent colors
		case KeyEvent.VK_D:
			// D is ignored during a drag or press, like F.
			if (mainImage.isDragging() || mainImage.isPressed()) {
				break;
			}

			if ((!ke.isMetaDown() && PlatformSpecificSafe.isMac)
					|| (!ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix))) {
				// set ROI color to the next of recent options
				toolBox.setROIColor(getNextRecentColor(roiManager
						.getCurrentROI()));
			}
			break;

		// escape selects the current coordinate
		case KeyEvent.VK_ESCAPE:
			selectCoordinate();
			break;

		case KeyEvent.VK_O:
			if(volume == null)
				break;
			
			// O with no modifiers jumps to the origin; with Shift nothing happens.
			if(ke.getModifiers() == 0){
				moveToOrigin();
				updateSurface();
			} else if (!ke.isShiftDown()) {
				// Cmd on Mac, or Ctrl on Windows and Unix, opens the file dialog; otherwise Alt opens
				// the image browser.
				if (ke.isMetaDown() && PlatformSpecificSafe.isMac || ke.isControlDown() && (PlatformSpecificSafe.isWindows || PlatformSpecificSafe.isUnix)) {
					Mango.getInstance().doOpenImageDialog(false);
				} else if (ke.isAltDown()) {
					Mango.getInstance().doOpenImageDialog(true);
				}
			}
			
			break;
		}
	}
	
	/**
	 * Undoes the temporary states from keyPressed: releasing R restores the tool multiplier to 1
	 * and redoes an active fill, and releasing Shift, Meta or Alt returns to selection mode 0.
	 * Every release clears the primed flag.
	 */
	public void keyReleased(KeyEvent ke) {
		int keyCode = ke.getKeyCode();

		if (keyCode == KeyEvent.VK_R) {
			Mango.getInstance().setRoiToolSizeMultiplier(1);
			mainImage.updateStructureElement();
			if (mainImage.isPressed()) {
				mainImage.doROIFill();
			}
			
			mainImage.repaint();
		} else if (keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_ALT) {
			toolBox.setSelectionMode(0);
		}
		
		setSpecialNavFunctionPrimed(false);
	}

	/**
	 * Stores save-as options to apply once volumeRangeChanged fires for the base volume; that
	 * callback saves with them and resets the field.
	 */
	protected void setSaveAsAfterRangeUpdate(FileSaveAsChooser fsac) {
		saveAsAfterRangeUpdate = fsac;
	}

	/**
	 * Returns the screen volume the toolbox is editing, which is an overlay's when an overlay is
	 * selected.
	 */
	@Override
	public ScreenVolume getCurrentScreenVol() {
		return toolBoxState.screenVol;
	}

	public ImageDimensions getImageDimensions() {
		return volume.getImageDimensions();
	}

	public VoxelDimensions getVoxelDimensions() {
		return volume.getVoxelDimensions();
	}
	
	//////////////////////////////////////

	public void toFront() {
		frame.toFront();
	}

	public MangoViewerFrame getMangoViewerFrame() {
		return frame;
	}

	/**
	 * First removes the accelerator from every named action, then gives each function-key action
	 * the key at the same position in Constants.fKeyCodes. Names starting with "Surface - "
	 * address the surface window's menu and are skipped when no renderer exists.
	 */
	public void updateAllFunctionHotKeys(String[] allActionNames) {
		for (int ctr = 0; ctr < allActionNames.length; ctr++) {
			String text = allActionNames[ctr];

			if (text.startsWith("Surface - ")) {
				if (surfaceRender != null) {
					// "Surface - " is 10 characters long, so substring(10) leaves the bare menu
					// item name.
					text = text.substring(10);

					JMenuItem item = surfaceRender.getFrame().getMenuItem(text);
					if (item != null) {
						item.setAccelerator(null);
					}
				}
			} else {
				JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(text);
				if (item != null) {
					item.setAccelerator(null);
				}
			}
		}

		String[] fActions = Mango.getInstance().getAllFunctionKeyActions();
		for (int ctr = 0; ctr < fActions.length; ctr++) {
			String text = fActions[ctr];

			if (text.startsWith("Surface - ")) {
				if (surfaceRender != null) {
					text = text.substring(10);

					JMenuItem item = surfaceRender.getFrame().getMenuItem(text);
					if (item != null) {
						// Accelerators are bare function keys with no modifiers; action ctr pairs
						// with fKeyCodes entry ctr.
						item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
					}
				}
			} else {

				JMenuItem item = getViewerFrame().getViewerMenu().getMenuItem(text);
				if (item != null) {
					item.setAccelerator(KeyStroke.getKeyStroke(Constants.fKeyCodes[ctr], 0));
				}
			}
		}
	}

	/**
	 * Pictures go to the folder that holds the loaded image.
	 */
	public File getCaptureDir() {
		return getLoadedFile().getParentFile();
	}

	/**
	 * The name is cut at its first dot, so brain.nii.gz gives brain.
	 */
	public String getCaptureName() {
		String name = getLoadedFile().getName();
		
		if(name.indexOf(".") != -1) {
			name = name.substring(0, name.indexOf("."));
		}
		
		return name;
	}

	/**
	 * Picks the picture source: an active projection window first, then an active surface window,
	 * else the main slice image.
	 */
	public java.awt.image.BufferedImage captureImage() {
		BufferedImage img = null;

		if (projection != null
				&& projection != null
				&& projection.isActive()) {
			img = projection.getProjectionView().captureImage();
		} else if(surfaceRender != null
				&& surfaceRender.getFrame() != null
				&& surfaceRender.getFrame().isActive()) {
			img = surfaceRender.captureImage();
		} else {
			img = getMainImage();
		}

		return img;
	}

	public Point findGoodPluginWindowLocation(Dimension nextSize) {
		return DisplayInfo.getNextWindowLocation(frame, nextSize, null);
	}

	public Point findCenterRelativeToScreen(Dimension size) {
		return DisplayInfo.getCenterDialogLocation(frame, size);
	}

	public Point findCenterRelativeToViewer(Dimension size) {
		return DisplayInfo.getCenterDialogLocationRelative(frame, size);
	}

	/**
	 * Display size, bounds and insets refer to whichever display currently holds this viewer's
	 * frame.
	 */
	public Dimension findCurrentDisplaySize() {
		return DisplayInfo
				.findSizeOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}

	public Rectangle findCurrentDisplayBounds() {
		return DisplayInfo
				.findBoundsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}

	public Insets findCurrentDisplayInsets() {
		return DisplayInfo
				.findInsetsOfDisplay(DisplayInfo.findCurrentDisplayIndex(frame));
	}
	
	/**
	 * The title shows the zoom percentage, so it is rebuilt after each zoom change.
	 */
	@Override
	public void setZoomFactor(double val, int sliceDirection) {
		super.setZoomFactor(val, sliceDirection);
		updateWindowTitle();
	}

	public void setLoadedFile(File file) {
	}
	
	public void setImageDimensions(int[] dims) {
	}
	
	public void setOrigin(Coordinate coor) {
	}
	
	public void setVoxelDimensions(float[] dims) {
	}
	
	
	/**
	 * For each slice the labels are repositioned before the final transform is rebuilt.
	 */
	public void updateRadiologicalMode(){
		axialImage.updateLabelPositions();
		axialImage.updateFinalTransform();
		
		coronalImage.updateLabelPositions();
		coronalImage.updateFinalTransform();
		
		sagittalImage.updateLabelPositions();
		sagittalImage.updateFinalTransform();
	}
	
	@Override
	@Deprecated
	public void startIndeterminateProgressBar() {
		super.startIndeterminateProgressBar();
	}
	
	@Override
	@Deprecated
	public void endIndeterminateProgressBar() {
		super.endIndeterminateProgressBar();
	}
	
	/**
	 * Called as volume data arrives, including during background loading, and does its work on the
	 * event thread. The first call after loading sets the screen range, from a valid stored
	 * display range or by a range scan; a later call where volIndex has reached the current
	 * timepoint redraws the slices one extra time.
	 */
	public void volumeDataLoaded(int volIndex) {
		OrthogonalViewer viewer = this;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (isImageLoaded()) {
					// update the window title
					if (frame != null) {
						updateWindowTitle();
					}
					
					// Both flags are set before the range work: the latch prevents a second pass,
					// and backgroundLoadRangeCheck stops reinitializeScreenValues from marking the
					// header dirty for this automatic range.
					if (!checkRangeForBackgroundLoad) {
						checkRangeForBackgroundLoad = true;
						backgroundLoadRangeCheck = true;

						// if the range is set, then use it
						if (volume.getDisplayMax() > volume.getDisplayMin()) {
							screenVol.setScreenMin(volume.getDisplayMin());
							screenVol.setScreenMax(volume.getDisplayMax());
							screenVol.updateScreenRatio();

							toolBox.updateCurrentState();
						} else {
							viewer.updateImageRange();
						}
					} else if (volume.getCurrentTimepoint() <= volIndex) {
						if (!updatedPostLoadTimeseries) {
							updatedPostLoadTimeseries = true;
							
							// update the screen slices once more after the timeseries has loaded
							updateScreenSlices();
						}
					}
				}
			}
		});
	}
	/**
	 * Loads an image from a URI on a new worker thread. The volume reads its files, gets this
	 * viewer as stats user and the toolbox as progress listener, and is wrapped in a grayscale
	 * base ScreenVolume; with a valid stored image range the viewer initializes at once, otherwise
	 * a range scan runs first and volumeRangeChanged initializes the viewer when called before the
	 * image is loaded. Every failure ends the progress bar, shows a dialog and calls
	 * volumeLoaded(false), which discards the viewer.
	 */
	@Override
	public void loadImage(final URI file, final boolean isPublic){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file);
					// The ROI file name comes from the loaded URI, so the URI must be set first.
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					// The listener is registered before readFiles so the volume can report
					// back while reading; the other setters follow the read.
					volume.addListener(viewer);
					volume.readFiles(file);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setPublic(isPublic);
					setOrientationCertainty(volume.getOrientationCertainty());
					// The base image uses the Grayscale table; overlays are built with false in
					// the fourth position instead.
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					// A range whose max is not above its min, such as 0..0, means the header held
					// no usable range, so the scan runs instead of initialization.
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(InvalidHeaderException ex){
					//exceptions that should be trapped and dealt with
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem loading image file!\n"+ex.getMessage(),"Image Load Failed");
					volumeLoaded(false);
				}catch(VolumeIOException ex){
					//usually permissions or some other system issue prevents file
					//from being loaded
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					showErrorDialog("Problem loading image file!\nCheck permissions!","Image Load Failed");
					volumeLoaded(false);
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					// Messages that mention memory or storage are treated as low-memory failures
					// and get Mango's out-of-memory message instead of the generic dialog.
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	/**
	 * Same flow from an already parsed header: the volume is built from it and reads its data with
	 * doReadFiles. Here the listener is added after reading, not before, and the public flag is
	 * left unchanged.
	 */
	public void loadImage(final Header header, final File file){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume(header,false,null);
					// No buffers are passed to the constructor, so the data comes from the files
					// the header names.
					volume.doReadFiles();
					volume.addListener(viewer);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	/**
	 * Synchronous form for data already in memory: the volume is built from the header and the
	 * given buffers, marked temporary, and initialized on the calling thread with no range check.
	 * initializeViewer(true) makes volumeLoaded run doVolumeLoaded directly on this thread.
	 */
	public void loadImageSameThread(Header header, File file,ByteBuffer[] buffers){
		final OrthogonalViewer viewer=this;
		try{
			//start indeterminate progress bar while file is being read
			startIndeterminateProgressBar();
			//loading from URI
			setLoadedURI(file.toURI());
			makeROIGZIPFile();
			
			isTempImage=true;
			//reading in files
			volume=new Volume(header,false,buffers);
			volume.addListener(viewer);
			ImageStats.getImageStats(volume).setUser(viewer);
			volume.setProgressBarListener(toolBox);
			setOrientationCertainty(volume.getOrientationCertainty());
			screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
			//find longest dimension of image
			setLongestDim();
			// Initializes at once whatever the stored range, unlike the threaded loaders.
			initializeViewer(true);
		}catch(Exception ex){
			System.err.println("Problem loading image!");
			System.err.println("loadImage(): "+ex.getMessage());
			endIndeterminateProgressBar();
			//Exceptions should be trapped and dealt with
			if(ex.getMessage()==null){
				showErrorDialog("Problem loading image file!","Image Load Failed");
			}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
					 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
				//this error string was likely thrown when an out of memory
				//error was imminent
				mango.showOutOfMemoryMessage();
			}else{
				showErrorDialog("Problem loading image file!","Image Load Failed");
			}
			volumeLoaded(false);
		}catch(OutOfMemoryError memErr){
			//reset progress bar and report out of memory
			System.err.println("loadImage(): Out of memory!");
			endIndeterminateProgressBar();
			mango.showOutOfMemoryMessage();
			volumeLoaded(false);
		}
	}
	/**
	 * Creates a new temporary image, filled from the bounded region of copyVol when both copy
	 * arguments are given and the copy returns a buffer, otherwise from newly made buffers.
	 */
	public void loadImage(final Header header, final File file, final Volume copyVol, final ImageBounds copyBounds){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					
					ByteBuffer[] buffers=null;
					if(copyVol!=null&&copyBounds!=null){
						ByteBuffer buffer=copyVol.copyImage(file, copyBounds);
						
						if(buffer!=null){
							buffers=new ByteBuffer[]{buffer};
						}
					}
					
					//Make sure we always have enough space for the image.
					if(buffers==null){
						// Buffers hold 4 bytes per voxel of one volume, so a 256x256x128 volume
						// needs 33,554,432 bytes, with the header's timepoint count passed
						// alongside.
						buffers=Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4,header.getImageDimensions().getTimepoints());
					}
					
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					isTempImage=true;
					//reading in files
					volume=new Volume(header,false,buffers);
					volume.addListener(viewer);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	/**
	 * Builds a temporary image whose contents come from running an operation once loading ends:
	 * the operation is stored in startOperation, its ROI manager becomes this viewer's, and
	 * doVolumeLoaded later runs it.
	 */
	public void loadImage(final Header header, final File file, final Operation operation){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					
					startOperation=operation;
					
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					isTempImage=true;
					
					// Assigned before initializeViewer so initializeROIManager keeps this manager
					// for operations that are not time operations.
					roiManager=operation.getROIManager();
					//reading in files
					ByteBuffer[] buffers=Image.makeBuffers(header.getImageDimensions().getNumVoxelsVolume()*4,header.getImageDimensions().getTimepoints());//Make sure we always have enough space for the image.
					volume=new Volume(header,false,buffers);
					volume.addListener(viewer);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	/**
	 * Builds the volume from DICOM objects that are already parsed; file only supplies the loaded
	 * URI and the ROI file name.
	 */
	public void loadImage(final DICOM[] dicoms, final File file){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(file.toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					volume.readDICOM(dicoms);
					volume.addListener(viewer);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	/**
	 * Reads a DICOM series from files; the first file's URI stands for the whole image, so the
	 * array must have at least one entry.
	 */
	public void loadImage(final File[] dicoms){
		final OrthogonalViewer viewer=this;
		Thread workThread=new Thread(new Runnable(){
			public void run(){
				try{
					//start indeterminate progress bar while file is being read
					startIndeterminateProgressBar();
					//loading from URI
					setLoadedURI(dicoms[0].toURI());
					makeROIGZIPFile();
					
					//reading in files
					volume=new Volume();
					URI[] dicomURIs = new URI[dicoms.length];
					// The volume reads by URI, so each File is converted, keeping the array order.
					for (int ctr = 0; ctr < dicoms.length; ctr++) dicomURIs[ctr] = dicoms[ctr].toURI();
					volume.readDICOMFiles(dicomURIs);
					volume.addListener(viewer);
					ImageStats.getImageStats(volume).setUser(viewer);
					volume.setProgressBarListener(toolBox);
					setOrientationCertainty(volume.getOrientationCertainty());
					screenVol=new ScreenVolume(volume,getLoadedURI(),"Grayscale",true, getMangoExecutive());
					//find longest dimension of image
					setLongestDim();
					if(volume.getImageMax()>volume.getImageMin()){
						initializeViewer();
					}else{
						//min and max are not known yet, so find them first
						ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
					}
				}catch(Exception ex){
					System.err.println("Problem loading image!");
					System.err.println("loadImage(): "+ex.getMessage());
					ex.printStackTrace();
					endIndeterminateProgressBar();
					//Exceptions should be trapped and dealt with
					if(ex.getMessage()==null){
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 ||
							 ex.getMessage().toLowerCase().indexOf("storage")!=-1){
						//this error string was likely thrown when an out of memory
						//error was imminent
						mango.showOutOfMemoryMessage();
					}else{
						showErrorDialog("Problem loading image file!","Image Load Failed");
					}
					volumeLoaded(false);
				}catch(OutOfMemoryError memErr){
					//reset progress bar and report out of memory
					System.err.println("loadImage(): Out of memory!");
					endIndeterminateProgressBar();
					mango.showOutOfMemoryMessage();
					volumeLoaded(false);
				}
			}
		});
		workThread.start();
	}
	public void setViewerLocation(Point aPoint){
		frame.setLocation(aPoint.x, aPoint.y);
	}
	@Override
	public Point getViewerLocation() {
		return frame.getLocation();
	}
	@Override
	public Dimension getViewerSize() {
		// The size reported is this panel's preferred size, not the frame's.
		return getPreferredSize();
	}
	public void setViewerSize(int val){
		frame.changeSize(val);
	}
	/**
	 * Maps a LUT position back to an image value: value = LUT / screenRatio + screenMin. With
	 * screenMin 100, a ratio of 255/800 and minLUT 51, the result is 51 * 800 / 255 + 100 = 260.
	 */
	public double getToolboxMin(){
		return screenVol.getMinLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
	}
	/**
	 * Same mapping for the maximum LUT position.
	 */
	public double getToolboxMax(){
		return screenVol.getMaxLUT()/screenVol.getScreenRatio()+screenVol.getScreenMin();
	}
 
  /**
   * Saves in place when the volume can be written, otherwise writes only the ROI when it can be
   * saved. The current screen range is stored as the volume's display range before writing.
   * Completion arrives later through volumeSaved and roiSaved; failures here report through
   * volumeSaved with success false.
   */
  public boolean saveImage(){
    try{
      imageSaved=false;
      // && binds tighter than ||, so this reads (dirty and writable and overwritable) or (only the
      // header changed and the file is writable).
      volumeWillBeSaved=volume.isDirty()&&
          volume.isWritable(getLoadedFile())&&
          !volume.cannotBeOverwritten() ||
          volume.hasDirtyHeader()&&!volume.hasDirtyImage()&&
          volume.isWritable(getLoadedFile());
      roiManagerWillBeSaved=roiCanBeSaved(false);
      volume.setDisplayValues(screenVol.getScreenMax(),
                                          screenVol.getScreenMin());
      // When the volume is written, the ROI waits: volumeSaved writes it after a successful save
      // while roiManagerWillBeSaved is true.
      if(volumeWillBeSaved) volume.writeFiles(getLoadedFile(), false);
      else if(roiManagerWillBeSaved) writeROI(null);
      imageSaved=volumeWillBeSaved||roiManagerWillBeSaved;
    }catch(VolumeIOException ex){
      System.err.println("Problem saving image!");
      System.err.println("saveImage(): "+ex.getMessage());
      showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
      volumeSaved(false, false, null, null, false);
    }catch(Exception ex){
      System.err.println("Problem saving image!");
      System.err.println("saveImage(): "+ex.getMessage());
      showErrorDialog("Problem saving image file!", "Image Save Failed");
      volumeSaved(false, false, null, null, false);
    }
    if(frame!=null) frame.updateMenu();
    // imageSaved reports whether a write of the volume or ROI was started above.
    return imageSaved;
  }

  /**
   * Rereads the saved file on a worker thread with navigation disabled; while revertingToSaved is
   * set, canUpdateMenu reports false. volumeRevertedToSaved finishes on the event thread and, when
   * loadNext is true, asks Mango for the next viewer.
   */
  public void revertToSaved(final boolean loadNext){
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        loadNextAfterRevert=loadNext;
        try{
          setNavigationDisabled(true);
          revertingToSaved=true;
          startIndeterminateProgressBar();
          if(frame!=null) frame.updateMenu(true);
          // The saved file is read again and the viewer told of the revert.
          volume.preload();
          volume.readFiles(getLoadedURI());
          volumeRevertedToSaved(true);
        }catch(Exception ex){
          System.err.println("Problem reverting to saved!");
          System.err.println("revertToSaved(): "+ex.getMessage());
          endIndeterminateProgressBar();
          showErrorDialog("Problem reverting to saved!", "Image Load Failed");
          volumeRevertedToSaved(false);
        }
        if(frame!=null) frame.updateMenu(true);
      }
    });
    workThread.start();
  }

  /**
   * Edits the image description in a 4x40 wrapping text area, prefilled with the current
   * description trimmed of outer whitespace; OK stores the text, redraws and refreshes the menu,
   * and errors are only logged.
   */
  public void editNotes(){
    String currentNotes="";
    String temp=volume.getImageDescription(getSliceNumberInSliceDirection());
    if(temp!=null) currentNotes+=temp;
    currentNotes=currentNotes.trim();
    JTextArea text=new JTextArea(4, 40);
    text.setText(currentNotes);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    JScrollPane scroller = new JScrollPane(text);
    JPanel textPanel=new JPanel(new BorderLayout());
    textPanel.add(scroller, BorderLayout.CENTER);
    JOptionPaneFocusable jopf=new JOptionPaneFocusable(getViewerFrame(), textPanel, "Edit Notes", -1);
    int selection=jopf.show();
    if(selection==JOptionPane.OK_OPTION){
      try{
        volume.setImageDescription(text.getText());
        updateViewer();
        frame.updateMenu();
      }catch(Exception ex){
        System.err.println("editNotes(): "+ex.getMessage());
      }
    }
  }

  /**
   * Asks for a new value for the voxel under the crosshair at the current timepoint, prefilled
   * with its raw stored value. An answer that is not a number throws in parseDouble and is only
   * logged; a valid one is written, the image marked dirty and listeners told.
   */
  public void editPixel(){
    Coordinate currentCoor=getCurrentCoordinate(screenVol, null, null, false, true);
    int tVal=volume.getCurrentTimepoint();
    double currentVal=volume.getRawVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal);
    double newVal=currentVal;
    String answer=(String)JOptionPane.showInputDialog(this, "Value of voxel = ", "Edit Voxel", JOptionPane.PLAIN_MESSAGE, null, null, currentVal+"");
    if(answer!=null){
      try{
        newVal=Double.parseDouble(answer);
        volume.putVoxelValueAtIndex(currentCoor.xInt, currentCoor.yInt, currentCoor.zInt, tVal, newVal);
        volume.setImageAsDirty();
        volume.notifyListenersVolumeChange(false);
        updateViewer();
        frame.updateMenu();
      }catch(Exception ex){
        System.err.println("editPixel(): "+ex.getMessage());
      }
    }
  }

  @Override
  public void editOrigin(){
    super.editOrigin();
    if(frame!=null) frame.updateMenu();
  }

  /**
   * Rereads the image from its file into the existing Volume on the calling thread, then points
   * the screen volume at the URI. The filter buffer is dropped so the next filter builds new
   * buffers from the new data. Failures report through volumeReloaded(false).
   */
  @Override
  public void reloadImage(final URI file, final ProgressBar pb){
    try{
      if(pb!=null) pb.setIndeterminateMode(true);
      setLoadedURI(file);
      filterBuffer = null; //force filter reset when reloading
      volume.preload();
      volume.readFiles(getLoadedURI());
      ImageStats.getImageStats(volume).setUser(this);
      volume.setProgressBarListener(toolBox);
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      volumeWillBeReloaded=false;
      screenVol.setURI(file);
    }catch(Exception ex){
      System.err.println("Problem loading image!");
      System.err.println("reloadImage(): "+ex.getMessage());
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      if(ex.getMessage()==null)
        showErrorDialog("Problem loading image file!", "Image Load Failed");
      else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 && ex.getMessage().toLowerCase().indexOf("storage")==-1)
          showErrorDialog("Problem loading image file!", "Image Load Failed");
        else mango.showOutOfMemoryMessage();
      volumeReloaded(false);
    }catch(OutOfMemoryError memErr){
      System.err.println("reloadImage(): Out of memory!");
      if(pb!=null){
        pb.setIndeterminateMode(false);
        pb.setValue(pb.getMax());
      }
      mango.showOutOfMemoryMessage();
      volumeReloaded(false);
    }
  }

  /**
   * Index 0 selects the base image and n selects overlay n-1 in the manager; the toolbox button is
   * updated before the state's screen volume is switched.
   */
  protected void setCurrentOverlay(int index){
    toolBoxState.overlay=index;
    toolBox.updateOverlayButton();
    if(toolBoxState.overlay>0) toolBoxState.screenVol=overlayManager.getOverlay(toolBoxState.overlay-1);
    else toolBoxState.screenVol=screenVol;
  }

  public int getMMmodeTransformIndex(){
    return toolBoxState.screenVol.getMMmodeTransformIndex();
  }

  /**
   * Loads an overlay on the calling thread: reads the header, lets the user narrow a multi-volume
   * series that supports it, reads the data and adds it with the manager's next LUT. An overlay
   * whose image or voxel dimensions differ from the base is put in MM mode.
   */
  public void loadOverlay(final URI file){
    try{
      String lutName=overlayManager.getNextLUTType();
      Volume overlayVolume=new Volume();
      overlayVolume.addListener(this);
      overlayVolume.readHeader(file);
      int numTimepoints=overlayVolume.getNumTimepoints();
      // The timepoint choice is made before doReadFiles, because it changes which volumes of the
      // series the volume reads.
      if(numTimepoints>1 && 
        overlayVolume.supportsTimeseriesSelection())
        showTimeseriesSelectionDialog(getFrame(), overlayVolume, numTimepoints);
      
      overlayVolume.doReadFiles();
      ImageStats.getImageStats(overlayVolume).setUser(this);
      ScreenVolume overlay=new ScreenVolume(overlayVolume, file, lutName, false, getMangoExecutive());
      if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
          !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
          overlay.setMMmode(true);
      overlayVolume.setProgressBarListener(toolBox);
      initializeOverlay(overlay);
    }catch(VolumeIOException ex){
      showErrorDialog("Overlay image file could not be found!\n\nPath: "+
                                Utilities.getParent(file)+"  \nFile: "+
                                Utilities.getName(file)+"  ", "Overlay Load Failed");
    }catch(Exception ex){
      System.err.println("Problem loading image!");
      System.err.println("loadOverlay(): "+ex.getMessage());
      ex.printStackTrace();
      if(ex.getMessage()==null)
        showErrorDialog("Problem loading image file!", "Image Load Failed");
      else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 &&
                ex.getMessage().toLowerCase().indexOf("storage")==-1)
          showErrorDialog("Problem loading image file!", "Image Load Failed");
        else mango.showOutOfMemoryMessage();
    }catch(OutOfMemoryError memErr){
      System.err.println("loadOverlay(): Out of memory!");
      mango.showOutOfMemoryMessage();
    }
  }

  /**
   * Worker-thread overlay load with navigation disabled; after reading, it hands the volume to the
   * full loadOverlay with no viewer to close, the current world mode and no transform index (-1),
   * then re-enables navigation on every path.
   */
  public void loadOverlay(final URI file, final String lutName, final boolean isParametric, final boolean isPublic){
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        try{
          setNavigationDisabled(true);
          startIndeterminateProgressBar();
          Volume overlayVolume=new Volume();
          overlayVolume.addListener(OrthogonalViewer.this);
          overlayVolume.readHeader(file);
          int numTimepoints=overlayVolume.getNumTimepoints();
          if(numTimepoints>1 && 
            overlayVolume.supportsTimeseriesSelection())
            showTimeseriesSelectionDialog(getFrame(), overlayVolume, numTimepoints);
          
          overlayVolume.doReadFiles();
          ImageStats.getImageStats(overlayVolume).setUser(OrthogonalViewer.this);
          loadOverlay(overlayVolume, file, lutName, null, isWorldMode(), -1, isParametric);
          endIndeterminateProgressBar();
          setNavigationDisabled(false);
        }catch(Exception ex){
          System.err.println("Problem loading image!");
          System.err.println("loadOverlay(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          if(ex.getMessage()==null)
            showErrorDialog("Problem loading image file!", "Image Load Failed");
          else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 &&
                ex.getMessage().toLowerCase().indexOf("storage")==-1)
                    showErrorDialog("Problem loading image file!", "Image Load Failed");
                  else mango.showOutOfMemoryMessage();
          setNavigationDisabled(false);
        }catch(OutOfMemoryError memErr){
          System.err.println("loadOverlay(): Out of memory!");
          endIndeterminateProgressBar();
          mango.showOutOfMemoryMessage();
          setNavigationDisabled(false);
        }
        if(frame!=null) frame.updateMenu();
      }
    });
    workThread.start();
  }

  /**
   * Wraps a loaded volume as one overlay, or as two for parametric data: a Blue-to-Green overlay
   * in the negative state and a Red-to-Yellow one of the same volume. A transformIndex of -1
   * leaves the transform alone; otherwise it is set on each overlay.
   */
  public void loadOverlay(Volume overlayVolume, URI file, String lutName,
          OrthogonalViewer aViewer, boolean overlayIsWorldMode,
          int transformIndex, boolean isParametric){
    overlayVolume.addListener(this);
    overlayVolume.setProgressBarListener(toolBox);
    if(isParametric) lutName="Blue-to-Green";
    ScreenVolume overlay=new ScreenVolume(overlayVolume, file, lutName, false, getMangoExecutive());
    if(isParametric){
      overlay.setNegativeState(true);
      overlay.setParametricState(true);
    }
    if(overlayIsWorldMode){
      if(transformIndex!=-1){
        overlay.setIndex(transformIndex);
      }
    }else{//index view
      if(transformIndex!=-1){
        overlay.setIndex(transformIndex);
        // In index view the MM transform index is one below the screen index, so transformIndex 2
        // gives MM index 1.
        overlay.setMMmodeTransformIndex(transformIndex-1);
      }
    }
    if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
          !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
          overlay.setMMmode(true);
    // Only the first overlay carries the viewer to close, so initializeOverlay closes it once.
    overlay.setViewerToClose(aViewer);
    double gMin=overlayVolume.getImageMin();
    double gMax=overlayVolume.getImageMax();
    double dMin=overlayVolume.getDisplayMin();
    double dMax=overlayVolume.getDisplayMax();
    // Autocontrast case: no stored range, a range equal to the full image range, or a range
    // spanning zero makes the stats rescan before the overlay is added; both branches then add it
    // the same way.
    if(dMax<=dMin || (dMin==gMin && dMax==gMax) || (dMin<0.0 && dMax>0.0)){
      ImageStats.getImageStats(overlayVolume).doFindMaxMinFast(null);
      initializeOverlay(overlay);
    }else initializeOverlay(overlay);
    ScreenVolume[] addedVols=new ScreenVolume[2];
    addedVols[0]=overlay;
    if(isParametric){
      lutName="Red-to-Yellow";
      overlay=new ScreenVolume(overlayVolume, file, lutName, false, getMangoExecutive());
      overlay.setParametricState(true);
      if(overlayIsWorldMode){
        if(transformIndex!=-1){
          overlay.setIndex(transformIndex);
        }
      }else{//index view
        if(transformIndex!=-1){
          overlay.setIndex(transformIndex);
          overlay.setMMmodeTransformIndex(transformIndex-1);
        }
      }
      if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions()) ||
            !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
            overlay.setMMmode(true);
      initializeOverlay(overlay);
      addedVols[1]=overlay;
    }
  }
  
  /**
   * Lets the user load one timepoint or a range of a multi-volume image, then copies the
   * force-index and force-world display flags either way.
   */
  private void showTimeseriesSelectionDialog(JFrame viewerFrame, Volume vol, int numTimepoints){
    TimepointSelectionPanel dialog=new TimepointSelectionPanel(numTimepoints);
    JOptionPane.showOptionDialog(viewerFrame, dialog, "Multiple Volumes Found",
      JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
      new String[]{"OK"}, "OK");
    if(dialog.isSingleSelection()){
      int timepointToLoad=dialog.getSingleTimepoint();
      vol.setTimeseriesToSingleVolume(timepointToLoad, numTimepoints);
    }else if(dialog.isMultipleSelection()){
        int minTimepoint=dialog.getTimepointMin();
        int maxTimepoint=dialog.getTimepointMax();
        int rangeTimepoints=maxTimepoint-minTimepoint+1;
        // A range is applied only when narrower than the series: with 20 timepoints, 5..9 gives 5
        // and is applied, while 0..19 gives 20 and everything is loaded.
        if(rangeTimepoints<numTimepoints){
          vol.setTimeseriesToMultipleVolumes(minTimepoint, maxTimepoint, numTimepoints);
        }
      }
    vol.setForceDisplayIndex(dialog.isForceDisplayIndex());
    vol.setForceDisplayWorld(dialog.isForceDisplayWorld());
  }
  
  /**
   * Main file loader on a worker thread: the header is read first and its returned URI becomes the
   * loaded URI, a multi-volume series may be narrowed before the data is read, and
   * background-loading volumes initialize at once since volumeDataLoaded sets their range later.
   */
  public void loadImage(final File file){
    final OrthogonalViewer viewer=this;
    Thread workThread=new Thread(new Runnable(){
      public void run(){
        try{
          startIndeterminateProgressBar();
          setLoadedURI(file.toURI());
          makeROIGZIPFile();
          volume=new Volume();
          volume.addListener(viewer);
          URI readFile=volume.readHeader(getLoadedURI());
          setLoadedURI(readFile);
          // The timepoint dialog gets no parent frame because this viewer has no frame until
          // addToFrame runs after loading.
          int numTimepoints=volume.getNumTimepoints();
          if(numTimepoints>1 && 
            volume.supportsTimeseriesSelection())
            showTimeseriesSelectionDialog(null, volume, numTimepoints);
          volume.doReadFiles();
          ImageStats.getImageStats(volume).setUser(viewer);
          volume.setProgressBarListener(toolBox);
          setOrientationCertainty(volume.getOrientationCertainty());
          screenVol=new ScreenVolume(volume, getLoadedURI(), "Grayscale", true, getMangoExecutive());
          setLongestDim();
          // A background-loading volume skips the range check; any other volume needs max above
          // min to initialize now.
          if(volume.isBackgroundLoading() ||
                  volume.getImageMax()>volume.getImageMin()) initializeViewer();
          else{
            ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
          }
        }catch(InvalidHeaderException ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          endIndeterminateProgressBar();
          showErrorDialog("Problem loading image file!\n"+ex.getMessage(), "Image Load Failed");
          volumeLoaded(false);
        }catch(VolumeIOException ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          showErrorDialog("Problem loading image file!\nCheck permissions!", "Image Load Failed");
          volumeLoaded(false);
        }catch(Exception ex){
          System.err.println("Problem loading image!");
          System.err.println("loadImage(): "+ex.getMessage());
          ex.printStackTrace();
          endIndeterminateProgressBar();
          if(ex.getMessage()==null)
            showErrorDialog("Problem loading image file!", "Image Load Failed");
          else if(ex.getMessage().toLowerCase().indexOf("memory")==-1 && ex.getMessage().toLowerCase().indexOf("storage")==-1)
                    showErrorDialog("Problem loading image file!", "Image Load Failed");
                  else mango.showOutOfMemoryMessage();
          volumeLoaded(false);
        }catch(OutOfMemoryError memErr){
          System.err.println("loadImage(): Out of memory!");
          endIndeterminateProgressBar();
          mango.showOutOfMemoryMessage();
          volumeLoaded(false);
        }
      }
    });
    workThread.start();
  }

    /**
     * Indicate Volume has been saved. Reload if requested.
     * @param success true if saved correctly
     * @param doReload true to reload image
     * @param pb ProgressBar for save
     * @param overlayToClear being fitted to another image or null if none
     * @param isCopy Image was copied and not loaded
     */
    public void volumeSaved(Volume previousVolume, boolean success, boolean doReload, edu.garsalio.ric.mango.components.progressbar.ProgressBar progressBar, Volume overlayToClear, boolean isCopy, boolean sameThread) {
        // The program's volume reports with its own progress bar: it is finished here, and the
        // viewer's own handler runs without one.
        if (progressBar != null) {
            progressBar.setIndeterminateMode(false);
            progressBar.setValue(progressBar.getMax());
        }
        // The five-argument handler is called with no progress bar, so it does not touch the
        // program's bar again after it was finished here.
        volumeSaved(success, doReload, null, overlayToClear, isCopy);
    }

    /**
     * Event-thread completion of a volume save. It resets the transform and overlay selection to
     * the base, then on success clears the temporary mark and either closes, reloads or just
     * refreshes, and afterwards writes a pending ROI. On failure it reports the problem, cancels
     * any exit in progress and skips the reload.
     */
    public void volumeSaved(final boolean success, final boolean doReload, final ProgressBar pb, final Volume overlayToClear, final boolean isCopy) {
        Runnable runner = new Runnable() {

            public void run() {
                if (isCopy && pb != null) {
                    pb.setIndeterminateMode(false);
                    pb.setValue(pb.getMax());
                }
                boolean reload = doReload;
                // A copy never reloads, since the viewer still shows the image it copied from.
                if (isCopy) {
                    reload = false;
                }
                volumeWillBeSaved = false;
                volumeWillBeReloaded = reload;
                setCurrentTransform(0);
                setCurrentOverlay(0);

                if (success) {
                    updateWindowTitle();
                    isTempImage = false;

                    // volumeWillBeSaved was reset just above, so closing here waits only on a
                    // pending ROI write, and a copy never closes the viewer.
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved && !isCopy) {
                        if (pb != null) {
                            pb.setIndeterminateMode(false);
                            pb.setValue(pb.getMax());
                        }

                        cleanUp();
                        return;
                    } 
                    else {
                        if (frame != null) {
                            frame.updateMenu();
                        }

                        if (reload) {
                            // Images whose loaded header type is None are not added to the recent
                            // files list.
                            if (!"None".equals(volume.getHeaderCopy().getLoadedHeaderType())) {
                                mango.addToRecentFilesList(getLoadedFile().toURI());
                            }

                            if (overlayToClear != null) {
                                removeOverlay(overlayManager.getOverlay(overlayToClear));
                            }

                            // The reload runs on the event thread here and reports failures
                            // through volumeReloaded.
                            reloadImage(getLoadedURI(), pb);
                        } 
                        else {
                            if (pb != null) {
                                pb.setIndeterminateMode(false);
                                pb.setValue(pb.getMax());
                            }

                            Mango.getInstance().updateImageBrowser(getLoadedFile());
                        }

                        // The ROI is written after the volume so roiSaved can close the viewer
                        // once both are done.
                        if (roiManagerWillBeSaved) {
                            writeROI(null);
                        }
                    }
                } 
                else {
                    showErrorDialog("There was a problem saving the image!", "Error");
                    Mango.getInstance().clearIsExiting();

                    if (pb != null) {
                        pb.setIndeterminateMode(false);
                        pb.setValue(pb.getMax());
                    }

                    // ignore reload if a problem occurred
                    volumeWillBeReloaded = false;

                }

                setNavigationDisabled(false);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate Volume has reloaded. Trigger next load if needed.
     * @param success true if the reload worked
     */
    public void volumeReloaded(final boolean success) {
        // On success the viewer is rebuilt for the reloaded data and the screen range taken from
        // the stored display range when valid, else from the image range; in every case the
        // progress bar ends, the image browser updates and Mango moves to the next viewer.
        Runnable runner = new Runnable() {

            public void run() {
                if (success) {
                    reinitializeViewer();

                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        screenVol.setScreenMin(volume.getDisplayMin());
                        screenVol.setScreenMax(volume.getDisplayMax());
                    } 
                    else {
                        screenVol.setScreenMin(volume.getImageMin());
                        screenVol.setScreenMax(volume.getImageMax());
                    }

                    updateTransformMode();
                    updateOrigin();
                    toolBox.updateCurrentState();
                    updateViewer();
                }

                endIndeterminateProgressBar();
                volumeWillBeReloaded = false;
                Mango.getInstance().updateImageBrowser(getLoadedFile());
                mango.loadNextViewer();
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate the frame is created, set all needed prefs.
     */
    public void frameCreated() {
        // doLoadNext is always true, so Mango always moves on to the next pending viewer.
        boolean doLoadNext = true;
        if (!isActive()) {
            setAsCurrentViewer();
        }

        toolBox.setEnabledItems(true, true);
        // In global mode the toolbox's global range starts from this image's screen range.
        if (toolBox.isGlobal()) {
            toolBox.updateGlobalState(screenVol.getScreenMin(), screenVol.getScreenMax());
        }
        frame.updateMenu();
        if (doLoadNext) {
            mango.loadNextViewer();
        }
    }

    /**
     * Adapter for callers with a sameThread flag; the handler it calls always defers to the event
     * thread.
     */
    public void volumeRangeChanged(Volume aVolume, Object source, boolean sameThread) {
        volumeRangeChanged(aVolume, source);
    }

    /**
     * Adapter that reports success with no data-scale flag and no message.
     */
    public void volumeOperationCompleted(boolean success, Volume oldVolume) {
        volumeOperationCompleted(success, false, null);
    }

    /**
     * Title and menu are refreshed only once an image is loaded.
     */
    public void volumeChanged() {
        if (isImageLoaded()) {
            updateWindowTitle();
            updateFrameMenu();
        }
    }

    public void volumeTransformLoaded() {
        updateTransformMode();
        toolBox.updateTransformPopupMenu();
        updateScreenSlices();
    }

    /**
     * Indicate volume's range updated.
     * @param aVolume The volume that had its range updated
     * @param source Object that triggered the change
     */
    public void volumeRangeChanged(final Volume aVolume, final Object source) {
        // Event-thread handler for a finished range change. For the base volume it runs a pending
        // save-as, else resets the screen values of a loaded image, else finishes the first load
        // with initializeViewer. For any other volume it resets its loaded overlay or adds the
        // source as a new overlay.
        Runnable runner = new Runnable() {

            public void run() {
                if (aVolume == volume) {
                    // A pending save-as comes first; it waited for this range update.
                    if (saveAsAfterRangeUpdate != null) {
                        // range should now be set, we can save image
                        saveImageAs(saveAsAfterRangeUpdate.getSaveAsFile(),
                                saveAsAfterRangeUpdate.getSelectedTransform(),
                                saveAsAfterRangeUpdate.getSelectedOverlay(),
                                saveAsAfterRangeUpdate.getOrientation(),
                                saveAsAfterRangeUpdate.getSelectedFileImageType(),
                                saveAsAfterRangeUpdate.getSelectedFileHeaderType(),
                                saveAsAfterRangeUpdate.getOtherFormatName(),
                                saveAsAfterRangeUpdate.isApplyDataScales(),
                                saveAsAfterRangeUpdate.isNearestNeighbor(),
                                saveAsAfterRangeUpdate.isTrilinear(),
                                saveAsAfterRangeUpdate.isSinc(),
                                saveAsAfterRangeUpdate.isThreshold(),
                                saveAsAfterRangeUpdate.isMix(),
                                saveAsAfterRangeUpdate.isCompress(),
                                saveAsAfterRangeUpdate.isUsingFitPrecision(),
                                saveAsAfterRangeUpdate.isMaintainZero(),
                                saveAsAfterRangeUpdate.getSelectedImageBounds(),
                                saveAsAfterRangeUpdate.getSelectedSizeX(),
                                saveAsAfterRangeUpdate.getSelectedSizeY(),
                                saveAsAfterRangeUpdate.getSelectedSizeZ(),
                                saveAsAfterRangeUpdate.getSelectedSizeT());

                        saveAsAfterRangeUpdate = null;
                    } 
                    else if (isImageLoaded()) {
                        reinitializeScreenValues();
                        updateSurface();
                    } else {
                        initializeViewer();
                    }
                } 
                else {
                    // source is cast to a ScreenVolume and added as a new overlay when the volume
                    // is not already a loaded overlay.
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);

                    if ((aScreenVol != null) && aScreenVol.isLoaded()) {
                        reinitializeOverlay(aScreenVol);
                    }
                    else {
                        initializeOverlay(sourceScreenVol);
                    }
                }

                if (frame != null) {
                    frame.updateMenu();
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Indicate volume's load complete.
     * @param success true if the load was successful, false otherwise
     */
    public void volumeLoaded(boolean success) {
        // Defaults to deferring the completion to the event thread.
        volumeLoaded(success, false);
    }

    /**
     * Indicate volume's load complete.
     * @param success true if the load was successful, false otherwise
     * @param sameThread true to run same thread
     */
    public void volumeLoaded(final boolean success, boolean sameThread) {
        // sameThread lets the synchronous loader finish without going through the event queue.
        if (sameThread) {
            doVolumeLoaded(success);
        }
        else {
            Runnable runner = new Runnable() {

                public void run() {
                    doVolumeLoaded(success);
                }
            };
            SwingUtilities.invokeLater(runner);
        }
    }

    /**
     * Complete the volume loading process.
     * @param success true if loaded correctly
     */
    public void doVolumeLoaded(boolean success) {
        // On success the image's dimensions are recorded for the next new-image dialog, the frame
        // is built if requested, the load is logged and any start operation runs. On failure
        // listeners are told, the viewer is cleared and removed from the shared list, and Mango
        // moves to the next viewer.
        setImageLoaded(success);
        if (isImageLoaded()) {
            AddImageDialog.setLastViewerParams(volume.getImageDimensions(), volume.getVoxelDimensions(), volume.getImageType(), volume.getOrientationString());
            if (addToFrame) {
                addToFrame();
            }

            Mango.getInstance().getConsole().println("Image [" + this.getImageTitle() + "] " + "loaded");
            if (startOperation != null) {
                // With a start operation the progress bar ends here rather than in
                // initializeViewer.
                endIndeterminateProgressBar();
                if (startOperation.isTimeOperation()) {
                    doOperationTimeStats();
                }
                else {
                    doOperationImage(startOperation.getOperation(), startOperation.isCurrentSliceOnly(), startOperation.isROI(), startOperation.isROIInside(),
                                     startOperation.useDataScale(), startOperation.isROISliceOnly(), startOperation.isAllTimepoints(),
                                     startOperation.getSliceDirection(), startOperation.getVolume());
                }
            }
        }
        else {
            notifyAllListenersOfClosing();
            clear();
            removeOrthogonalViewer(this);
            mango.loadNextViewer();
            // After a failed load this viewer is removed and its mango is nulled. Any later call
            // that uses mango will throw.
            mango = null;
        }
    }

    /**
     * Should image be nearest neighbor or linear interpolation?
     * @return true if nearest neighbor interpolation
     */
    public boolean isUsingNearestNeighborInterpolation() {
        return getMangoExecutive().isNearestNeighbor();
    }

    /**
     * Copy process has ended. Fix up if successful.
     * @param success true if copied correctly
     * @param message explanation for any errors
     */
    public void copyCompleted(boolean success, String message) {
        // Finishes a copy; for a cut, clears the copied ROI data afterwards: everything in VOI
        // mode, otherwise only the selected slice in the main direction.
        if (success) {
            // clear ROI if requested
            if (clearROIAfterCopy) {
                if (toolBox.isVOIMode()) {
                    roiManager.clearROI();
                } 
                else {
                    int sliceDirection = mainImage.getSliceDirection();
                    int zMin = 0;
                    int yMin = 0;
                    int xMin = 0;
                    int xMax = volume.getXDim();
                    int yMax = volume.getYDim();
                    int zMax = volume.getZDim();

                    // slice directions: 0 = axial, 1 = coronal, 2 = sagittal
                    if (sliceDirection == 0) {
                        // A slice clear sets min and max of its axis to the selected slice, so
                        // axial slice 40 clears z from 40 to 40 over all x and y.
                        zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                    } 
                    else if (sliceDirection == 1) {
                        yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                    } 
                    else if (sliceDirection == 2) {
                        xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                    }

                    roiManager.clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
                }

                clearROIAfterCopy = false;
            }
        } 
        else {
            showErrorDialog(message, "ROI Clipboard Error");
        }

        mango.updateMenus();
    }

    /**
     * Paste process has ended. Fix up if successful.
     * @param success true if successful
     * @param message explanation of any errors, none if successful
     */
    public void pasteCompleted(boolean success, String message) {
        // In slice mode the selected slice is set to the current main slice before the ROI is
        // marked dirty and redrawn; an error is shown after the redraw.
        if (!toolBox.isVOIMode()) {
            roiManager.setSelectedSlice(getMainSliceNumber(), getMainSliceDirection());
        }

        roiManager.setDirty(true);
        updateROISlices();
        paintAllSlices();
        if (!success) {
            showErrorDialog(message, "ROI Clipboard Error");
        }
        mango.updateMenus();
    }

    /**
     * Cut ROI data from image. Copies and clears data.
     */
    public void cutROI() {
        // The clear itself happens later in copyCompleted, after the copy reports success.
        if (hasSelectedROIs()) {
            clearROIAfterCopy = true;
            copyROI();
        }
    }

    /**
     * Cut POI data from image. Copies and clears data.
     */
    public void cutPOI() {
        // Points are cleared right after copying, unlike ROIs, whose clear waits for
        // copyCompleted.
        if (hasSelectedPOIs()) {
            copyPOI();
            doClearPOI();
        }
        repaint();
    }

    /**
     * Cut LOI data from image. Copies and clears data.
     */
    public void cutLOI() {
        if (hasSelectedLOIs()) {
            copyLOI();
            doClearLOI();
        }
        repaint();
    }

    /**
     * Reset the contents of all clipboards.
     */
    public void resetAllClipboardsContents() {
        clipboard.reset();
        clipboardLOI.reset();
        clipboardPOI.reset();
    }

    /**
     * Set the clipboard user.
     */
    public void setClipboardUser() {
        clipboard.setCurrentUser(this);
    }

    /**
     * Copy the selected ROIs to the clipboard.
     */
    public void copyROI() {
        // Copies the selected ROIs along with the sizes needed to paste them: full 3D sizes and
        // the origin in VOI mode, else the two in-plane axes of the main direction, x,y for axial,
        // x,z for coronal and y,z for sagittal.
        clipboard.setCurrentUser(this);
        clipboard.setCopyMask(roiManager.getSelectedROIs());

        int sliceDirection = getMainSliceDirection();
        if (toolBox.isVOIMode()) {
            clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), roiManager.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(),getOrigin());
        } 
        else if (sliceDirection == 0) {
            clipboard.setDimensions(roiManager.getXDim(), roiManager.getYDim(), volume.getXSize(), volume.getYSize());
        } 
        else if (sliceDirection == 1) {
            clipboard.setDimensions(roiManager.getXDim(), roiManager.getZDim(), volume.getXSize(), volume.getZSize());
        } 
        else {
            clipboard.setDimensions(roiManager.getYDim(), roiManager.getZDim(), volume.getYSize(), volume.getZSize());
        }

        // The copy mask and dimensions are set on the clipboard before the manager copies.
        roiManager.copy();
    }

    public void copyLOI() {
        clipboardLOI.copy(loiManagerAxial, loiManagerCoronal, loiManagerSagittal, isVOIMode());
    }

    public void copyPOI() {
        // The flag is true outside VOI mode, and the main direction and slice number are passed
        // with it.
        clipboardPOI.copy(poiManager, volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), !isVOIMode(), getMainSliceDirection(), getMainSliceNumber());
    }

    public int getMainSliceX() {
        return mainImage.getXdim();
    }

    public int getMainSliceY() {
        return mainImage.getYdim();
    }

    /**
     * Each of the 8 ROI colors set in pasteMask gets an ROI made first if it has none, so mask
     * 0b00000101 makes colors 0 and 2. Nothing is pasted when no ROI buffer can be made.
     */
    public void pasteROI(byte pasteMask) {
        clipboard.setCurrentUser(this);
        if (roiBuffer == null) {
            makeROIFileBuffer();
        }

        if (roiBuffer != null) {
            roiManager.deselectAll();

            for (int ctr = 0; ctr < 8; ctr++) {
                if (((pasteMask & (1 << ctr)) != 0) && !roiManager.hasROI(ctr)) {
                    roiManager.initROI(ctr);
                }
            }

            roiManager.paste();
        }
    }

    /**
     * Existing points are deselected before the clipboard points are added.
     */
    public void pastePOI() {
        poiManager.deselectAll();
        clipboardPOI.paste(poiManager);
        paintAllSlices();
    }

    /**
     * Lines are deselected after pasting, the reverse of the order used for points.
     */
    public void pasteLOI() {
        clipboardLOI.paste(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
        deselectAllLOIs();
        paintAllSlices();
    }

    public boolean isUpdatingPolyline() {
        return mainImage.isUpdatingPolyline();
    }

    /**
     * Set preview display state for each ImageView.
     * @param bool true to show preview
     */
    public void setShowPreview(boolean bool) {
        axialImage.setShowPreview(bool);
        coronalImage.setShowPreview(bool);
        sagittalImage.setShowPreview(bool);
    }

    /**
     * Set preview position within image for each ImageView.
     * @param startX preview starting x position
     * @param sizeX preview x size
     * @param startY preview starting y position
     * @param sizeY preview y size
     * @param startZ preview starting z position
     * @param sizeZ preview z size
     * @param sliceSizeX ImageView slice size in x direction
     * @param sliceSizeY ImageView slice size in y direction
     * @param sliceSizeZ ImageView slice size in z direction
     */
    public void setPreviewPosition(int startX, int sizeX, int startY, int sizeY, int startZ, int sizeZ, double sliceSizeX, double sliceSizeY, double sliceSizeZ) {
        // convert from volume dimensions to screen image dimensions
        double xSize = volume.getXSize();
        double ySize = volume.getYSize();
        double zSize = volume.getZSize();

        // Voxel starts and sizes are scaled by slice size over voxel size and rounded: startX 10
        // with slice size 2 and voxel size 1 gives 20, and sizeX 5 gives an end of 30.
        int xStart = (int) Math.round(startX * sliceSizeX / xSize);
        int yStart = (int) Math.round(startY * sliceSizeY / ySize);
        int zStart = (int) Math.round(startZ * sliceSizeZ / zSize);
        int xEnd = xStart + (int) Math.round(sizeX * sliceSizeX / xSize);
        int yEnd = yStart + (int) Math.round(sizeY * sliceSizeY / ySize);
        int zEnd = zStart + (int) Math.round(sizeZ * sliceSizeZ / zSize);

        // Each view gets its two in-plane ranges: axial x and y, coronal x and z, sagittal y and
        // z.
        axialImage.setPreviewPosition(xStart, xEnd, yStart, yEnd, sliceSizeX);
        coronalImage.setPreviewPosition(xStart, xEnd, zStart, zEnd, sliceSizeZ);
        sagittalImage.setPreviewPosition(yStart, yEnd, zStart, zEnd, sliceSizeY);
    }

    /**
     * Save the image with a new file name.
     * @param file the name to save under
     * @param transformIndex the transform matrix to use if requested
     * @param overlayIndex the overlay index
     * @param itNew the ImageType to use when saving the file
     * @param headerType the file header type
     * @param otherFormatName non-native Mango format name
     * @param applyDataScales scale image data before saving
     * @param nearestNeighbor use nearest neighbor interpolation
     * @param trilinear use tri-linear interpolation
     * @param sync use sinc interpolation
     * @param ib the image bounds to save
     * @return the volume was actually saved
     */
    public boolean saveImageAs(File file, int transformIndex, int overlayIndex, String orientation, ImageType itNew, int headerType, String otherFormatName, boolean applyDataScales, boolean nearestNeighbor, boolean trilinear, boolean sync, boolean threshold, boolean mix, boolean compress, boolean fitPrecision, boolean maintainZero, ImageBounds ib, double resliceX, double resliceY, double resliceZ, double resliceT) {
        // Navigation is disabled here and re-enabled by volumeSaved.
        try {
            imageSaved = false;
            setNavigationDisabled(true);
            volumeWillBeSaved = true;
            roiManagerWillBeSaved = roiCanBeSaved(false);
            // Any bound other than the full 0..dim-1 range counts as a crop, e.g. maxX 127 on a
            // 256-wide image; the ROI is then not saved.
            boolean dimsChanged = ((ib.getMinX() != 0) || (ib.getMinY() != 0) || (ib.getMinZ() != 0) || (ib.getMaxX() != volume.getXDim()-1) || (ib.getMaxY() != volume.getYDim()-1) || (ib.getMaxZ() != volume.getZDim() - 1));
            if (dimsChanged) {
                // image dimensions not maintained, roi not saved
                roiManagerWillBeSaved = false;
                // A crop also clears the slice textures and the surface, and the renderer is
                // dropped.
                if (surfaceRender != null) {
                    axialImage.clearTextureData();
                    coronalImage.clearTextureData();
                    sagittalImage.clearTextureData();
                    surfaceRender.clear();
                    surfaceRender = null;
                }
            }

            // Saving to the loaded file counts as an overwrite.
            boolean overwrite = file.equals(getLoadedFile());
            boolean mmMode = false;
            Volume overlay = null;
            int overlayTransform = -1;

            // overlayIndex is 1-based with 0 meaning no overlay; only MM-mode overlays pass their
            // transform index.
            if (overlayIndex > 0) {
                ScreenVolume overlayScreenVol = overlayManager.getOverlay(overlayIndex - 1);
                mmMode = overlayScreenVol.isMMmode();
                if (mmMode) {
                    overlayTransform = overlayScreenVol.getMMmodeTransformIndex();
                }
                overlay = overlayScreenVol.getVolume();
            }

            double overlayThreshold = 0.0;
            if (overlay != null) {
                // The magnitude of the overlay's screen minimum is passed as the overlay
                // threshold.
                overlayThreshold = Math.abs(overlayManager.getOverlay(overlay).getScreenMin());
            }

            // The loaded URI switches to the new file before writing, so later saves, titles and
            // reloads use it.
            setLoadedURI(file.toURI());
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
            // Compression type 1 when compressing, otherwise 0.
            itNew.setCompressionType((compress) ? 1 : 0);

            // The old overlays carry no cluster data, so every voxel of the overlay passes.
            final Volume overlayVolume = overlay;
            ClusterFilter overlayFilter = null;
            if (overlay != null) {
                overlayFilter = new ClusterFilter() {
                    public boolean passesClusterFilter(int row, int col, int slice, int threshold, int cluster) {
                        return true;
                    }

                    public Volume getVolume() {
                        return overlayVolume;
                    }
                };
            }

            // The write is started here; imageSaved means it started, and volumeSaved reports when
            // it ends.
            volume.writeFilesAs(file, itNew, transformIndex, orientation, screenVol.originImage, overwrite, otherFormatName, applyDataScales, isWorldMode(), overlayFilter, mmMode, overlayTransform, nearestNeighbor, trilinear, sync, threshold, overlayThreshold, mix, fitPrecision, maintainZero, ib, resliceX, resliceY, resliceZ, resliceT, false);
            imageSaved = true;
        } 
        catch (VolumeIOException ex) {
            System.err.println("Problem saving image!");
            System.err.println("saveImageAs(): " + ex.getMessage());
            showErrorDialog("Problem saving image file!\nCheck write permissions!", "Image Save Failed");
            volumeSaved(false, false, null, null, false);
        } 
        catch (Exception ex) {
            System.err.println("Problem saving image!");
            System.err.println("saveImageAs(): " + ex.getMessage());
            ex.printStackTrace();
            showErrorDialog("Problem saving image file!\n" + ex.getMessage(), "Image Save Failed");
            volumeSaved(false, false, null, null, false);
        }

        if (frame != null) {
            frame.updateMenu();
        }

        return imageSaved;
    }    
    
    /**
     * A surface that syncs shapes also drops the matching line.
     */
    public void shapeDeleted(LOIShape aShape) {
        super.shapeDeleted(aShape);
        
        if (surfaceRender != null) {
            if (surfaceRender.isSyncingShapes()) { //remove if there is one
                surfaceRender.deleteROILine(aShape);
            }
        }
    }
    
    
    
    /**
     * Direction 0 gives the axial manager, 1 the coronal one, and any other value the sagittal
     * one.
     */
    public LOIManager getMainImageLOIManager() {
        if (mainImage.getSliceDirection() == 0) {
            return loiManagerAxial;
        } else if (mainImage.getSliceDirection() == 1) {
            return loiManagerCoronal;
        } else {
            return loiManagerSagittal;
        }
    }
    
    public boolean hasDirtyLOIManager() {
        return loiManagerAxial.isDirty() || loiManagerCoronal.isDirty() || loiManagerSagittal.isDirty();
    }
    
    public String getImageTitle() {
        return getImageTitle(screenVol);
    }
    
    /**
     * Uses the volume's title unless it is null or blank, in which case a cleaned form of the file
     * name is used; returns null when the screen volume has no volume.
     */
    public String getImageTitle(ScreenVolume sv) {
        String name = null;
        
        if (sv.getVolume() != null) {
            if (sv.getVolume().getTitle() != null) {
                name = sv.getVolume().getTitle();
                
                // If the name isn't set, fall back to the filename
                if ((name == null) || (name.trim().length() == 0)) {
                    name = StringUtilities.makeNiceImageName(getLoadedFile(sv.getURI()).getName());
                }
            } else {
                name = StringUtilities.makeNiceImageName(getLoadedFile(sv.getURI()).getName());
            }
        }
        
        return name;
    }

    /**
     * Titles longer than 25 characters are cut to 25 and get "...", so a 30-character name shows
     * as 28 characters.
     */
    public String getNiceImageTitle() {
        String name = getImageTitle(toolBoxState.screenVol);
        
        if (name.length() > MAXIMUM_WINDOW_TITLE_NAME_LENGTH) name = name.substring(0, MAXIMUM_WINDOW_TITLE_NAME_LENGTH) + "...";
        
        return name;
    }
    
    /**
     * Builds the title as prefix, name, name suffix, suffix, time and zoom: [name] when the image
     * can be saved, (name) when only ROI changes can, with the macOS document-modified flag set to
     * match. For a series the time part is either a real time offset with its unit or a 1-based "n
     * of total".
     */
    public void updateWindowTitle() {
        if (!this.isClosing()) {
            String timeStr = "";
            String nameSuffix = "";
            String name;
            String prefix = "";
            String suffix = "";
            
            Volume currentVol = getCurrentVolume();
            
            if (volumeCanBeSaved()) {
                prefix = "[";
                suffix = "]";
                
                // Make Apple dot appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else if (roiCanBeSaved(true)) {
                prefix = "(";
                suffix = ")";
                
                // Make Apple dot appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.TRUE);
            } else {
                // Make Apple dot not appear in close button
                frame.getRootPane().putClientProperty("Window.documentModified", Boolean.FALSE);
            }
            
            name = getNiceImageTitle();
            
            if (name != null) {
                if (currentVol != null) {
                    if (frame != null) {
                        if (currentVol.getNumTimepoints() > 1) {
                            // World mode shows real time unless the volume forces index display;
                            // forced world display always shows it.
                            if (toolBox.isWorldMode() && !currentVol.isForceDisplayIndex() || currentVol.isForceDisplayWorld()) {
                                timeStr = formatter.format(currentVol.getRealTimeOffset(currentVol.getCurrentTimepoint()))+" "+currentVol.getTimeUnitString();
                                
                                timeStr = " ("+timeStr+")";
                            } else if (currentVol.isLoadedSeriesAsSubset()) {
                                int totalLoaded;
                                
                                // For a loaded subset with fewer volumes than timepoints, the
                                // total is loaded plus offset: offset 10 with 5 loaded gives (11
                                // of 15) at the first timepoint.
                                if (currentVol.getNumTimepoints() == currentVol.getNumLoadedVolumes()) {
                                    totalLoaded = currentVol.getSeriesOffsetOriginalRange();
                                } else {
                                    totalLoaded = currentVol.getNumLoadedVolumes()+currentVol.getSeriesOffset();
                                }
                                
                                timeStr = " ("+(currentVol.getSeriesOffset()+1+currentVol.getCurrentTimepoint())+" of "+totalLoaded+")";
                            } else {
                                // Otherwise a 1-based position against the smaller of timepoints
                                // and loaded volumes, e.g. (3 of 12).
                                timeStr = " ("+(currentVol.getCurrentTimepoint()+1)+" of "+Math.min(currentVol.getNumTimepoints(), currentVol.getNumLoadedVolumes())+")";
                            }
                        } else if (currentVol.isLoadedSeriesAsSinglePoint()) {
                            // A single volume taken from a series gets its 1-based series position
                            // appended, so offset 3 adds -4.
                            nameSuffix = "-"+(currentVol.getSeriesOffset()+1);
                        }
                    }
                }
            }
            
            String title = prefix+name+nameSuffix+suffix+timeStr;

            if (isZooming()) {
                title+=" "+getZoomString()+"%";
            }
            
            frame.setTitle(title);
        }
    }
    
    /**
     * Same test as saveImage, and also false for temporary images or when there is no volume.
     */
    public boolean volumeCanBeSaved() {
        if ((volume != null) && !isTempImage && ((volume.isDirty() && volume.isWritable(this.getLoadedFile()) && !volume.cannotBeOverwritten()) || ((volume.hasDirtyHeader() && !volume.hasDirtyImage()) && volume.isWritable(this.getLoadedFile())))) {
            return true;
        } else {
            return false;
        }
    }
    
    public boolean canBeSaved() {
        if ((volume != null) && (volumeCanBeSaved() || roiCanBeSaved(false))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * ROIs, lines or points must be dirty; outside save-as there must also be an ROI file to write
     * to.
     */
    public boolean roiCanBeSaved(boolean saveAs) {
        if ((roiManager != null) && (saveAs || (roiFileGZIP != null)) && (roiManager.isDirty() || (hasDirtyLOIManager()) || (poiManager.isDirty()))) {
            return true;
        } else {
            return false;
        }
    }
    
    public javax.swing.JFrame getFrame() {
        return frame;
    }
    
    public ViewerFrame getViewerFrame() {
        return frame;
    }

    /**
     * Makes the frame, joins the shared syncer and syncs at once when sync is on, takes keyboard
     * focus and refreshes the hotkeys. An undetermined orientation (certainty 0) shows a warning
     * whose Close button closes the viewer.
     */
    public void addToFrame() {
        this.addKeyListener(this);
        frame = new ViewerFrame(mango, this);
        frame.initialize();
        
        viewerSyncer = orthogonalViewerSyncer;
        
        // If synced by default then attempt to sync now that all the components are initialized
        if (isSynced()) viewerSyncer.sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
        
        requestFocusInWindow();  //This frame can regain keyboard events.
        
        mango.updateAllFunctionHotKeys();
        if (!warningsDisabled) {
            int certainty = getOrientationCertainty();
            if (certainty == 0) {
                JOptionPaneFocusable jopf = new JOptionPaneFocusable(frame, "<html>Orientation cannot be determined, proceed with caution.<br><br><small><font color=\"gray\">Warnings can be disabled in Preferences.</font></small></html>", "Warning: Orientation", JOptionPane.WARNING_MESSAGE, null, JOptionPane.OK_CANCEL_OPTION, new String[] {"Continue", "Close"}, "Close");
                jopf.show();
                String returnValue = String.valueOf(jopf.getJOptionPane().getValue());
                // getValue holds the chosen button's text; dismissing the dialog yields something
                // other than "Close" and keeps the viewer open.
                if (returnValue.equals("Close")) this.close();
            }
        }
    }

    /**
     * Each show setter here also stores the choice as Mango's setting, which initializeViewOptions
     * reads for later viewers.
     */
    public void setShowOrientation(boolean bool) {
        super.setShowOrientation(bool);
        Mango.getInstance().setViewOrientation(bool);
    }
    
    public void setShowROIStats(boolean bool) {
        super.setShowROIStats(bool);
        Mango.getInstance().setViewROIStats(bool);
    }
    
    public void setShowLowerCrosshairs(boolean bool) {
        super.setShowLowerCrosshairs(bool);
        Mango.getInstance().setViewLowerCrosshairs(bool);
    }
    
    public void setShowMainCrosshairs(boolean bool) {
        super.setShowMainCrosshairs(bool);
        Mango.getInstance().setViewMainCrosshairs(bool);
    }
    
    /**
     * toolBoxState.overlay is 1-based with 0 for the base, so this returns -1 when the base is
     * selected.
     */
    public int getCurrentOverlayIndex() {
        return toolBoxState.overlay-1;
    }
    
    public int getCurrentOverlayCode() {
        return toolBoxState.overlay;
    }
    
    public boolean isOverlayMode() {
        return toolBoxState.overlay > 0;
    }
    
    /**
     * Applies Mango's saved view choices: the main direction picks the three-slice arrangement,
     * and view mode 0, 1 and 2 turn on ortho, wide and single mode; multi-slice always starts off.
     */
    public void initializeViewOptions() {
        if (Mango.getInstance().getMainSliceDirection() == 0) {
            mainImage = axialImage;
            lowerImageLeft = coronalImage;
            lowerImageRight = sagittalImage;
        } else if (Mango.getInstance().getMainSliceDirection() == 1) {
            mainImage = coronalImage;
            lowerImageLeft = sagittalImage;
            lowerImageRight = axialImage;
        } else {
            mainImage = sagittalImage;
            lowerImageLeft = axialImage;
            lowerImageRight = coronalImage;
        }
        
        setShowROIMask(Mango.getInstance().isViewROIMask());
        setShowROIEdge(Mango.getInstance().isViewROIEdge());
        setShowROIStats(Mango.getInstance().isViewROIStats());
        setScrollwheelslices(Mango.getInstance().isScrollwheelSlices());
        
        singleSliceMode = (Mango.getInstance().getViewMode() == 2);
        orthoSliceMode = (Mango.getInstance().getViewMode() == 0);
        orthoWide = (Mango.getInstance().getViewMode() == 1);
        multiSliceMode = false;
        
        setShowMainCrosshairs(Mango.getInstance().isViewMainCrosshairs());
        setShowLowerCrosshairs(Mango.getInstance().isViewLowerCrosshairs());
        setShowOrientation(Mango.getInstance().isViewOrientation());

        setShowCurrentOverlay(Mango.getInstance().isViewOverlayCurrent());
        setShowAllOverlay(!Mango.getInstance().isViewOverlayCurrent());
    }
    
    protected void initializeViewer() {
        initializeViewer(false);
    }
    
    /**
     * Builds the viewer once the volume and base screen volume exist: toolbox state, overlay
     * manager, the three slices and view options, per-slice data, crosshairs and display flags,
     * analysis helpers and shape managers, then layout and transforms, and finally reports the
     * load. sameThread decides whether doVolumeLoaded runs at once or on the event thread.
     */
    private void initializeViewer(boolean sameThread) {
        try {
            toolBoxState = new ToolBoxState();
            initializeToolBoxState();
            
            overlayManager = new OverlayManager(this);
            
            axialImage =  new ScreenSlice(this);
            coronalImage =  new ScreenSlice(this);
            sagittalImage =  new ScreenSlice(this);
            
            initializeViewOptions();
            
            // Automatically choose single slice mode if volume has one slice
            if (volume.getImageDimensions().getSlices() == 1) {
                singleSliceMode = true;
                multiSliceMode = false;
                orthoSliceMode = false;
                
                String orientation = volume.getOrientationString();
                
                // The third letter of the orientation string picks the main view: X makes sagittal
                // the main slice, Y coronal and Z axial.
                if (orientation.charAt(2)=='X') {
                    mainImage = sagittalImage;
                    lowerImageLeft = axialImage;
                    lowerImageRight = coronalImage;
                } else if (orientation.charAt(2)=='Y') {
                    mainImage = coronalImage;
                    lowerImageLeft = sagittalImage;
                    lowerImageRight = axialImage;
                } else if (orientation.charAt(2)=='Z') {
                    mainImage = axialImage;
                    lowerImageLeft = coronalImage;
                    lowerImageRight = sagittalImage;
                }
            }
            
            mainImage.setMainImageState(true, false, false);
            lowerImageLeft.setMainImageState(false, true, false);
            lowerImageRight.setMainImageState(false, false, true);
            
            // Each slice gets its in-plane dimensions, the longest dimension, its through-plane
            // dimension, the matching voxel sizes, and its direction code last.
            axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(),
                                volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
            coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(),
                                volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
            sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(),
                                volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
            
            // Crosshairs in each view sit at the other two views' slices; the axial view uses the
            // sagittal slice as x and the coronal slice as y.
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
            
            mainImage.setShowCrosshairs(isShowingMainCrosshairs());
            lowerImageLeft.setShowCrosshairs(isShowingLowerCrosshairs());
            lowerImageRight.setShowCrosshairs(isShowingLowerCrosshairs());
            
            axialImage.setOrientationCertainty(getOrientationCertainty());
            coronalImage.setOrientationCertainty(getOrientationCertainty());
            sagittalImage.setOrientationCertainty(getOrientationCertainty());
            
            axialImage.setShowLineLength(isShowingRuler());
            coronalImage.setShowLineLength(isShowingRuler());
            sagittalImage.setShowLineLength(isShowingRuler());
            
            axialImage.setShowLineAngle(isShowingAngle());
            coronalImage.setShowLineAngle(isShowingAngle());
            sagittalImage.setShowLineAngle(isShowingAngle());
            
            axialImage.setShowOrientation(isShowingOrientation());
            coronalImage.setShowOrientation(isShowingOrientation());
            sagittalImage.setShowOrientation(isShowingOrientation());
            
            updateShowOverlay();
            
            histogram = new Histogram(this);
            crosssection = new Crosssection(this);
            timeseries = new Timeseries(this);
            // ROI, line and point managers are created after the analysis helpers, for the
            // volume's dimensions.
            initializeROIManager();
            initializeLOIManagers();
            initializePOIManager();
            
            setVisible(true);
            
            setDoubleBuffered(true);
            setOpaque(true);
            setBackground(Constants.BACKGROUND_COLOR);
            
            // OverlayLayout stacks the three slices in the one panel; each is then placed by the
            // bounding box calculateScreenSliceTransforms gives it.
            setLayout(new OverlayLayout(this));
            
            this.add(lowerImageLeft);
            this.add(lowerImageRight);
            this.add(mainImage);
            
            this.validate();
            
            // Performed after the slices have been added and laid out
            calculateScreenSliceTransforms();
            
            super.initializeViewer();
            
            updateTransformMode();
            updatelutManager();
            
            windowManager = new ViewerWindowManager(mango, this);
            
            volumeLoaded(true, sameThread);
            
            // Ends the progress bar only once everything else is done
            if (startOperation == null) {
                endIndeterminateProgressBar();
            }
        } catch (Exception ex) {
            System.err.println("Problem initializing image!");
            System.err.println("initializeViewer(): "+ex.getMessage());
            ex.printStackTrace();
            
            endIndeterminateProgressBar();
            
            showErrorDialog("Problem initializing image!", "Image Load Failed");
            volumeLoaded(false);
        }
    }

    public void closeAssociatedWindow(String aDescription) {
        windowManager.closeAssociatedWindow(aDescription);
    }

    /**
     * Plugin frames are tracked by the window manager and registered with KeyEventManager.
     */
    public void associatePluginWindow(String aDescription, JFrame aFrame) {
        ViewerAssociatedWindow vaw = new ViewerAssociatedWindow(this, aFrame, aDescription);
        windowManager.associate(vaw);
        KeyEventManager.addSource(aFrame);
    }

    public void associateWindow(ViewerAssociated aWindow) {
        windowManager.associate(aWindow);
    }
    
    /**
     * Returns null before initializeViewer or after cleanUp.
     */
    public ViewerAssociated[] getAllAssociatedWindows() {
        if (windowManager != null) {
            return windowManager.getAllViewerAssociatedWindows();
        }
        
        return null;
    }
    
    /**
     * Menus are left unchanged while a revert runs.
     */
    public boolean canUpdateMenu() {
        boolean canUpdate = !revertingToSaved;
        
        return canUpdate;
    }

    /**
     * Only file URIs replace the ROI file; any other URI leaves it unchanged.
     */
    public void setROIFile(URI uri) {
        if (Utilities.URIisFile(uri)) roiFileGZIP = new File(uri);
    }
    
    public void setPublic(boolean isPublic) {
        super.setPublic(isPublic);
    }
    
    /**
     * Event-thread completion of an ROI write: closes the stream, and on success marks ROIs, lines
     * and points clean, refreshes title and menu, and closes the viewer when requested and the
     * volume write is done. A failure cancels the close and any exit in progress.
     */
    public void roiSaved(final boolean success, final BufferedOutputStream output) {
        Runnable runner = new Runnable() {
            public void run()
            {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex) {}
                }
                
                roiManagerWillBeSaved = false;
                
                if (success) {
                    roiManager.setAsSaved();
                    loiManagerAxial.setDirtyState(false);
                    loiManagerCoronal.setDirtyState(false);
                    loiManagerSagittal.setDirtyState(false);
                    poiManager.setDirtyState(false);
                    
                    updateWindowTitle();
                    updateFrameMenu();
                    
                    if (closeOnSave && !volumeWillBeSaved && !roiManagerWillBeSaved) { // don't close until all is done
                        cleanUp();
                    }
                } else {
                    setClosing(false);
                    Mango.getInstance().clearIsExiting();
                }
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }
    
    
    
    /**
     * Event-thread end of a revert. On success the stats user, origin and screen range are
     * restored and the slices redrawn; if the range is still empty a scan runs and
     * revertingToSaved stays set, so reinitializeScreenValues does not mark the header dirty when
     * it clears the flag.
     */
    public void volumeRevertedToSaved(boolean success) {
        final OrthogonalViewer viewer = this;
        final boolean success2 = success;
        
        Runnable runner =  new Runnable() {
            public void run() {
                if (success2) {
                    ImageStats.getImageStats(volume).setUser(viewer);
                    volume.setProgressBarListener(toolBox);
                    
                    if (frame !=  null) frame.updateMenu();

                    screenVol.originImage = volume.getOrigin();
                    updateOriginDiff();
                    
                    if (volume.getDisplayMax() > volume.getDisplayMin()) {
                        screenVol.setScreenMin(volume.getDisplayMin());
                        screenVol.setScreenMax(volume.getDisplayMax());
                    } else {
                        screenVol.setScreenMin(volume.getImageMin());
                        screenVol.setScreenMax(volume.getImageMax());
                    }

                    screenVol.updateScreenRatio();

                    updateScreenSlices();
                    toolBox.updateCurrentState();

                    if (screenVol.getScreenMax() <= screenVol.getScreenMin()) {
                        ImageStats.getImageStats(volume).findMaxMinFast(screenVol, false);
                    } else {
                        revertingToSaved = false;
                    }
                } else {
                    revertingToSaved = false;
                }

                endIndeterminateProgressBar();
                updateWindowTitle();
                
                setNavigationDisabled(false);
                
                if (loadNextAfterRevert) {
                    mango.loadNextViewer();
                    loadNextAfterRevert=false;
                }
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }
    
    /**
     * Event-thread end of an image operation. For a start operation the range is refreshed,
     * through the toolbox when the base image holds a global range, then startOperation is cleared
     * and the ROI manager rebuilt; other operations just rescan the current screen volume.
     */
    public void volumeOperationCompleted(boolean success, boolean dataScalesWereApplied, final String message) {
        final boolean success2 = success;
                
        Runnable runner =  new Runnable() {
            public void run() {
                if (success2) {
                    if (startOperation != null) {
                        if (toolBox.isGlobal()) {
                            if (getToolBoxState().screenVol.isBaseImage()) { // in GLOBAL mode, the BASE is responsible for the range
                                toolBox.updateGlobalRange();
                                
                                updateViewer();
                            } else {
                                ImageStats.getImageStats(getToolBoxState().screenVol.getVolume()).findMaxMinFast(getToolBoxState().screenVol, false);
                            }
                        } else {
                            ImageStats.getImageStats(getToolBoxState().screenVol.getVolume()).findMaxMinFast(getToolBoxState().screenVol, false);
                        }

                        startOperation = null;

                        // startOperation is null by now, so a new ROI manager replaces the one
                        // taken from the operation.
                        initializeROIManager();
                    } else {
                        ImageStats.getImageStats(getToolBoxState().screenVol.getVolume()).findMaxMinFast(getToolBoxState().screenVol, false);
                    }
                } else {
                    showErrorDialog("Problem accessing work files!", "Image Operation Failed");
                }

                frame.updateMenu();
            }
        };
        
        SwingUtilities.invokeLater(runner);
    }

	/**
	 * flipType 0 flips left-right, 1 anterior-posterior and any other value superior-inferior; the
	 * origin is then read again from the flipped volume.
	 */
	public void flipAlongAxis(int flipType) {
		if(volume != null) {
			if(flipType == 0)
				volume.flipLR();
			else if(flipType == 1)
				volume.flipAP();
			else
				volume.flipSI();
		}
		
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
		
		if(frame != null)
			frame.updateMenu();
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	/**
	 * Overlay form: the given volume is flipped and the base origin is left alone.
	 */
	public void flipAlongAxis(Volume aVolume, int flipType) {
		if(aVolume != null) {
			if(flipType == 0)
				aVolume.flipLR();
			else if(flipType == 1)
				aVolume.flipAP();
			else
				aVolume.flipSI();
		}
		
		if(frame != null)
			frame.updateMenu();
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	public ToolBoxState getToolBoxState() {
		return toolBoxState;
	}
	
	public Object getToolBoxStateObj() {
		return toolBoxState;
	}
	
	public SurfaceRenderer getSurfaceRenderer() {
		return surfaceRender;
	}
	
	/**
	 * Points both the base and current screen volume at the base image. A missing display range,
	 * with max not above min, is replaced by one computed from the image maximum before it becomes
	 * the screen range.
	 */
	public void initializeToolBoxState() {
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
		toolBoxState.baseVol = screenVol;
		toolBoxState.screenVol = screenVol;
		if(volume.getDisplayMax() <= volume.getDisplayMin())
		{
			double[] range = Volume.findDisplayRange(volume.getImageMax());
			volume.setDisplayValues(range[1], range[0]);
		}
		screenVol.setScreenMin(volume.getDisplayMin());
		screenVol.setScreenMax(volume.getDisplayMax());
		toolBoxState.viewer = this;
	}
	
	/**
	 * Global mode keeps one ratio in the toolbox, 255 over the global window width, so 0..510
	 * gives 0.5.
	 */
	public void updateScreenRatio() {
		if(toolBox.isGlobal())
			toolBox.setGlobalScreenRatio(255.0 / (toolBox.getScreenMax() - toolBox.getScreenMin()));
		else
			screenVol.updateScreenRatio();
	}
	
	public double getScreenRatio() {
		if(toolBox.isGlobal())
			return toolBox.getGlobalScreenRatio();
		return screenVol.getScreenRatio();
	}
	
	public void updateScreenRatio(boolean local) {
		updateScreenRatio();
	}
	
	public double getScreenSliceMax() {
		if(toolBox.isGlobal())
			return toolBox.getScreenMax();
		return screenVol.getScreenMax();
	}
	
	public double getScreenSliceMin() {
		if(toolBox.isGlobal())
			return toolBox.getScreenMin();
		return screenVol.getScreenMin();
	}
	
	/**
	 * Unless the range is fixed for the series, each new base timepoint rescans and takes its full
	 * image range as the screen range; other volumes return at once.
	 */
	public void volumeTimepointChanged(Volume volume) {
		if(toolBox.isUsingFixedTimeseriesRange() || screenVol.getVolume() != volume)
			return;
		
		ImageStats.getImageStats(volume).doFindMaxMinFast(null);
		volume.updateMaxMin(null);

        screenVol.setScreenMin(volume.getImageMin());
        screenVol.setScreenMax(volume.getImageMax());
		
		screenVol.updateScreenRatio();
		toolBox.updateCurrentState();
	}
	
	/**
	 * Resets the base display to the full image range with a fresh LUT. Once the viewer is
	 * initialized the range is stored in the volume and the header marked dirty, unless it came
	 * from a revert or the first background-load range; both flags are then reset.
	 */
	public void reinitializeScreenValues() {
		updateOrigin();
		screenVol.lutManager.initLUT();
		screenVol.setScreenMin(volume.getImageMin());
		screenVol.setScreenMax(volume.getImageMax());
		
		screenVol.updateScreenRatio();
		toolBox.updateCurrentState();
		
		if(isViewerInitialized()) {
			volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
			if(!revertingToSaved && !backgroundLoadRangeCheck)
				volume.setHeaderAsDirty();
		}
		revertingToSaved = false;
		backgroundLoadRangeCheck = false;
		
		updateScreenSlices();
		paintAllSlices();
	}
	
	/**
	 * A surface build also counts as a working state.
	 */
	public boolean isInWorkingState() {
		return super.isInWorkingState() || (surfaceRender != null && surfaceRender.isBuilding());
	}
	
	public boolean isReady() {
		return isViewerInitialized() && isImageLoaded();
	}
	
	public boolean loiManagersHaveBeenUsed() {
		return loiManagerAxial.isUsed() || loiManagerCoronal.isUsed() || loiManagerSagittal.isUsed();
	}
	
	public boolean loiManagersHaveShapes() {
		return loiManagerAxial.hasShapes() || loiManagerCoronal.hasShapes() || loiManagerSagittal.hasShapes();
	}
	
	public boolean canWriteROIFile() {
		return (roiBuffer != null || loiManagersHaveBeenUsed() || poiManager.isUsed());
	}
	
	/**
	 * Empty means no ROI buffer or an empty ROI manager, no line shapes and no points; writeROI
	 * then deletes the file instead of writing.
	 */
	public boolean isROIEmpty() {
		return ((roiBuffer == null || roiManager.isEmpty()) && !loiManagersHaveShapes() && !poiManager.hasPoints());
	}
	
	/**
	 * Frees the import volume's image and moves to the first coordinate found, skipping a
	 * coordinate whose values are all zero.
	 */
	public void importROICompleted(Volume importVolume, Coordinate firstCoordFound) {
		if(importVolume != null)
			importVolume.clearImage();
		if(firstCoordFound != null && !firstCoordFound.isAllZeros())
			setCurrentCoordinate(firstCoordFound, true, 0);
		
		importVolume = null;
		System.gc();
	}
	
	/**
	 * Writes ROIs, lines and points as one compressed NIfTI file on a worker thread: the ROI
	 * buffer becomes 8-bit image data and the line and point data go in a header extension. A null
	 * argument uses the remembered ROI file, making one if needed; an empty set deletes the file
	 * and reports success.
	 */
	public void writeROI(File selectedFile) {
		if(selectedFile == null) {
			selectedFile = roiFileGZIP;
			if(selectedFile == null) {
				makeROIGZIPFile();
				selectedFile = roiFileGZIP;
			}
		}else
			roiFileGZIP = selectedFile;
			
		String ext = ".nii.gz";
		String filename = selectedFile.getName();
		// Names without .nii.gz get it appended whole, so rois.txt becomes rois.txt.nii.gz.
		if(!filename.endsWith(ext)) {
			selectedFile = new File(roiFileGZIP.getParent(), roiFileGZIP.getName() + "." + "nii" + ".gz");
			roiFileGZIP = selectedFile;
		}
		
		if(isROIEmpty()) {
			if(roiFileGZIP.exists())
				roiFileGZIP.delete();
			roiSaved(true, null);
			return;
		}
		
		final File file = selectedFile;
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				if(!canWriteROIFile())
					return;
				startIndeterminateProgressBar();
				setNavigationDisabled(true);
				// The extension uses the image's byte order.
				boolean isLittleEndian = volume.getImageType().isLittleEndian();
				byte[] poiBytes = poiManager.getData();
				byte[] axialBytes = loiManagerAxial.getData();
				byte[] coronalBytes = loiManagerCoronal.getData();
				byte[] sagittalBytes = loiManagerSagittal.getData();
				int extSize = 0;
				byte[] extensionData = null;
				if(poiBytes != null || axialBytes != null || coronalBytes != null || sagittalBytes != null) {
					// extension layout: size and code, then each block prefixed by its length, padded to 16 bytes
					if(poiBytes != null)
						extSize += poiBytes.length;
					extSize += 4;
					if(axialBytes != null)
						extSize += axialBytes.length;
					extSize += 4;
					if(coronalBytes != null)
						extSize += coronalBytes.length;
					extSize += 4;
					if(sagittalBytes != null)
						extSize += sagittalBytes.length;
					extSize += 4;
					extSize += 8;
					// The total is padded to a multiple of 16, and a total already on a multiple
					// still gains 16. With 100 point bytes and no lines: 100 + 16 + 8 = 124,
					// padded by 4 to 128.
					int diffIntegral = 16-extSize%16;
					extSize += diffIntegral;

					extensionData = new byte[extSize];
					ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
					extensionBuf.order((isLittleEndian) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);

					// The extension starts with its total size, then a code of 0.
					extensionBuf.putInt(extSize);
					extensionBuf.putInt(0);
					
					// Each block is its length and then its bytes, with length 0 when absent, in
					// point, axial, coronal, sagittal order.
					if(poiBytes != null) {
						extensionBuf.putInt(poiBytes.length);
						extensionBuf.put(poiBytes);
					}else
						extensionBuf.putInt(0);
					
					if(axialBytes != null) {
						extensionBuf.putInt(axialBytes.length);
						extensionBuf.put(axialBytes);
					}else
						extensionBuf.putInt(0);
					
					if(coronalBytes != null) {
						extensionBuf.putInt(coronalBytes.length);
						extensionBuf.put(coronalBytes);
					}else
						extensionBuf.putInt(0);
					
					if(sagittalBytes != null) {
						extensionBuf.putInt(sagittalBytes.length);
						extensionBuf.put(sagittalBytes);
					}else
						extensionBuf.putInt(0);
				}

				int xDim = volume.getXDim();
				int yDim = volume.getYDim();
				int zDim = volume.getZDim();
				double xSize = volume.getXSize();
				double ySize = volume.getYSize();
				double zSize = volume.getZSize();

				Header header;
				int maxBitValue = 0;
				boolean roiWritten = false;
				// The highest ROI bit value becomes both the image and display maximum of the
				// mask.
				if(roiManager != null)
					maxBitValue = roiManager.findMaxBitValue();
				try {
					ImageDimensions id = new ImageDimensions(xDim + 1, yDim + 1, zDim + 1, 1);
					VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
					vd.setSpatialUnit(getBaseVolume().getVoxelDimensions().getSpatialUnit());
					vd.setTemporalUnit(getBaseVolume().getVoxelDimensions().getTemporalUnit());
					ImageType it = new ImageType(1, 3, 8, isLittleEndian);
					header = new Header(it, id, vd);
					header.setImageFile(file);
					header.setOrientation("XYZ+--");
					header.getImageRange().setDisplayMax(maxBitValue);
					header.getImageRange().setDisplayMin(0.0);
					header.getImageRange().setImageMax(maxBitValue);
					header.getImageRange().setImageMin(0.0);
					// Compression type 1 turns compression on for the ROI file.
					header.getImageType().setCompressionType(1);
					// In index mode the image's NIfTI orientation is copied into the mask header.
					if(!isWorldMode())
						header.copyNIFTIOrientation(volume.getHeaderCopy().getNIFTIObject());
					Volume vol = null;
					
					if(roiBuffer != null) {
						vol = new Volume(header, true, new ByteBuffer[]{roiBuffer});
					}else {
						vol = new Volume(header, true, null);
					}

					vol.setExtension(extensionData);
					vol.setOrigin(volume.getOrigin());

					ImageBounds ib = new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1);

					vol.setImageDescription("Mango ROI");
					vol.writeFilesAs(file,
						it,
						0,
						volume.getOrientationString(),
						volume.getOrigin(),
						true,
						"NIFTI",
						false,
						false,
						null,
						false,
						-1,
						true,
						false,
						false,
						false,
						0.0,
						false,
						false,
						false,
						ib,
						xSize,
						ySize,
						zSize,
						0.0,
						true
					);
					
					endIndeterminateProgressBar();
					setNavigationDisabled(false);
					
					roiWritten = true;
					roiSaved(true, null);
				}catch(Exception ex) {
					endIndeterminateProgressBar();
					setNavigationDisabled(false);
					
					roiSaved(false, null);
					Mango.getInstance().showErrorDialog("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
					ex.printStackTrace();
				}finally {
					// Dirty flags are cleared only after a successful write, on whichever path
					// leaves the try.
					if(roiWritten && roiManager != null)
						roiManager.setAsSaved();
					if(roiWritten && poiManager != null)
						poiManager.setDirtyState(false);
					if(roiWritten && loiManagerAxial != null)
						loiManagerAxial.setDirtyState(false);
					if(roiWritten && loiManagerCoronal != null)
						loiManagerCoronal.setDirtyState(false);
					if(roiWritten && loiManagerSagittal != null)
						loiManagerSagittal.setDirtyState(false);
				}
			}
		});

		workThread.start();
	}
	
	/**
	 * With ROI data present, the current ROI color is recorded in the recent colors cycled by the
	 * D key.
	 */
	public void initializeCurrentROI() {
		super.initializeCurrentROI();
		if(roiBuffer != null) {
			setRecentColor(roiManager.getCurrentROI());
			if(frame != null)
				frame.updateMenu();
		}
	}
	
	/**
	 * Lines go to the manager of their own slice direction: 0 axial, 1 coronal, any other
	 * sagittal.
	 */
	public void removeLOI(LOIShape shape) {
		int sliceDirection = shape.getSliceDirection();
		if(sliceDirection == 0)
			loiManagerAxial.removeLOI(shape);
		else if(sliceDirection == 1)
			loiManagerCoronal.removeLOI(shape);
		else
			loiManagerSagittal.removeLOI(shape);
	}
	
	public void removePermanentLOI(LOIShape shape) {
		int sliceDirection = shape.getSliceDirection();
		if(sliceDirection == 0)
			loiManagerAxialP.removeLOI(shape);
		else if(sliceDirection == 1)
			loiManagerCoronalP.removeLOI(shape);
		else
			loiManagerSagittalP.removeLOI(shape);
	}
	
	public void removePOI(POI poi) {
		poiManager.removePOI(poi);
	}
	
	public void removeSpecialPOI(POI poi) {
		poiManagerSpecial.removePOI(poi);
	}
	
	/**
	 * Skipped for start operations that are not time operations, since the operation supplied its
	 * ROI manager.
	 */
	protected void initializeROIManager() {
		if(startOperation == null || startOperation.isTimeOperation()) {
			roiManager = new ROIManager(
				this,
				clipboard,
				volume.getXDim(),
				volume.getYDim(),
				volume.getZDim()
			);
			roiManager.setProgressBarListener(toolBox);
			// The new manager starts on the toolbox's current ROI color.
			roiManager.setCurrentROI(toolBox.getROIColor());
		}
	}
	
	public void pointChanged(POI point) {
		
	}
	
	public void pointDeleted(POI point) {
		super.pointDeleted(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.deleteROIPoint(point);
	}
	
	/**
	 * A surface that syncs shapes gets a marker for the point and then redraws.
	 */
	public void pointAdded(POI point) {
		super.pointAdded(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			surfaceRender.addMarker(point);
			updateSurface();
		}
	}
	
	/**
	 * super.pointAdded is called instead of this class's pointAdded, so the surface that made the
	 * point is not given a second marker.
	 */
	public POI addPointFromSurface(Coordinate coor, int color) {
		POI poi = new POI(coor.xInt, coor.yInt, coor.zInt, color);
		poiManager.addPOI(poi, true, false);
		super.pointAdded(poi);
		return poi;
	}
	
	public void removePointFromSurface(POI poi) {
		poiManager.removePOI(poi, true, false);
		super.pointDeleted(poi);
	}
	
	/**
	 * Builds a two-point line in the plane of dir: axial uses x,y at the start z, coronal x,z at
	 * the start y, sagittal y,z at the start x. The base shapeAdded is used so the surface gets no
	 * duplicate line.
	 */
	public LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int dir) {
		GeneralPath path = new GeneralPath();
		LOIShape loi = null;
		if(dir == 0) {
			path.moveTo(start.xInt, start.yInt);
			path.lineTo(end.xInt, end.yInt);
			loi = new LOIShape(path.getPathIterator(null), start.zInt, color, null);
			loiManagerAxial.addLOI(loi);
		}else if(dir == 1) {
			path.moveTo(start.xInt, start.zInt);
			path.lineTo(end.xInt, end.zInt);
			loi = new LOIShape(path.getPathIterator(null), start.yInt, color, null);
			loiManagerCoronal.addLOI(loi);
		}else {
			path.moveTo(start.yInt, start.zInt);
			path.lineTo(end.yInt, end.zInt);
			loi = new LOIShape(path.getPathIterator(null), start.xInt, color, null);
			loiManagerSagittal.addLOI(loi);
		}
		if(loi != null) {
			loi.setUser(this);
			super.shapeAdded(loi);
		}
		return loi;
	}
	
	public void removeLineFromSurface(LOIShape loi) {
		if(loi == null)
			return;
		if(loi.getSliceDirection() == 0)
			loiManagerAxial.removeLOI(loi, false);
		else if(loi.getSliceDirection() == 1)
			loiManagerCoronal.removeLOI(loi, false);
		else
			loiManagerSagittal.removeLOI(loi, false);
		super.shapeDeleted(loi);
	}
	
	public void pointChangingStopped(POI point) {
		super.pointChangingStopped(point);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROIPoint(point);
	}
	
	public void updateAllPoints() {
		super.updateAllPoints();
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateAllROIPoints(poiManager.getAllPOIs());
	}
	
	/**
	 * Flattens the per-slice line arrays of all three directions into one list for the renderer;
	 * slices without lines are null and skipped.
	 */
	public void updateAllLines() {
		super.updateAllLines();
		if(surfaceRender != null && surfaceRender.isSyncingShapes()) {
			LOIShape[][] axialShapes = loiManagerAxial.getAll();
			LOIShape[][] coronalShapes = loiManagerCoronal.getAll();
			LOIShape[][] sagittalShapes = loiManagerSagittal.getAll();
			Vector<LOIShape> allShapes = new Vector<LOIShape>();
			for(int ctr=0; ctr < axialShapes.length; ctr++) {
				if(axialShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < axialShapes[ctr].length; ctrInner++) {
					allShapes.add(axialShapes[ctr][ctrInner]);
				}
			}
			for(int ctr=0; ctr < coronalShapes.length; ctr++) {
				if(coronalShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < coronalShapes[ctr].length; ctrInner++) {
					allShapes.add(coronalShapes[ctr][ctrInner]);
				}
			}
			for(int ctr=0; ctr < sagittalShapes.length; ctr++) {
				if(sagittalShapes[ctr] == null)
					continue;
				for(int ctrInner=0; ctrInner < sagittalShapes[ctr].length; ctrInner++) {
					allShapes.add(sagittalShapes[ctr][ctrInner]);
				}
			}
			surfaceRender.updateAllROILines(allShapes.toArray(new LOIShape[allShapes.size()]));
		}
	}
	
	public void shapeChanged(LOIShape aShape) {
		super.shapeChanged(aShape);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.updateROILine(aShape);
	}
	
	public void shapeAdded(LOIShape aShape) {
		super.shapeAdded(aShape);
		if(surfaceRender != null && surfaceRender.isSyncingShapes())
			surfaceRender.addMarkerLine(aShape);
	}
	
	//save and read overlay files
	
	/**
	 * Saves the overlay File specified to the location given
	 * 
	 * @param overlayFile the overlay File to save.
	 */
	public void saveOverlayFile(File overlayFile)
	{
		// Writes the number of non-null overlays, then the first count entries of the array, one
		// line each from toString.
		ScreenVolume[] allOverlays = overlayManager.getAllOverlays();
		
		//attempt to create an overlay file and write the overlays in the manager to it
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new BufferedWriter(new FileWriter(overlayFile)));
			
			//find out how many overlays there are
			int count = 0;
			for(int ctr = 0; ctr < allOverlays.length; ctr++)
				if(allOverlays[ctr] != null) count++;
			writer.println("NumberOfOverlays=" + count);
			
			//write each screen volume to the file
			for(int ctr = 0; ctr < count; ctr++)
				writer.println(allOverlays[ctr].toString());
			
		//detect problems
		}catch(Exception ex)
		{
			System.err.println("Problem saving overlay file!");
			System.err.println("saveOverlayFile(): " + ex.getMessage());
			
			showErrorDialog("Problem saving overlay file!", "Overlay Save Failed");
		}finally
		{
			//cleanup the writer
			try{writer.close();}catch(Exception ex){}
		}
	}
	
	/**
	 * Adds the ScreenVolume as an overlay, setting the toolbox's current state to match
	 * 
	 * @param overlay the ScreenVolume to add as an overlay
	 */
	//manage overlay and base volume ScreenVolumes
	public void initializeOverlay(ScreenVolume overlay)
	{
		initializeOverlay(overlay, false, 0.0, 0.0);
	}
	
	/**
	 * Adds the ScreenVolume as an overlay, setting the toolbox's current state to match
	 * 
	 * @param overlay the ScreenVolume to add as an overlay
	 * @param explicit determines whether the minScreen and maxScreen values should be used
	 * @param minScreen the minScreen value the overlay should have if explicit is true
	 * @param maxScreen the maxScreen value the overlay should have if explicit is true
	 */
	public void initializeOverlay(ScreenVolume overlay, boolean explicit, double minScreen, double maxScreen)
	{
		//baseVol should be left alone
		
		//find screenMin/Max
		if(toolBox.isOverlayGroup())
		{
			//reset all global viewers as well
			if(toolBox.isGlobal())
			{
				//find an existing overlay with the same sign in any viewer
				OrthogonalViewer[] viewers = getAllOrthogonalViewers();
				// In global group mode the first overlay of the same sign in any viewer supplies
				// the range; the XOR is false when both overlays are negative or both are not.
				boolean found = false;
				
				for(int ctr = 0; ctr < viewers.length && !found; ctr++)
				{
					OrthogonalViewer aViewer = viewers[ctr];
					OverlayManager aManager = aViewer.overlayManager;
					
					if(aManager.getNumInStack() > 0)
					{
						ScreenVolume[] overlays = aManager.getAllOverlays();
						for(int ctrIn = 0; ctrIn < overlays.length && !found; ctrIn++)
							if(overlays[ctrIn] != null && !(overlays[ctrIn].isNegative() ^ overlay.isNegative()))
							{
								minScreen = overlays[ctrIn].getScreenMin();
								maxScreen = overlays[ctrIn].getScreenMax();
								
								found = true;
								break;
							}
					}//end found overlay with same signedness
				}//end loop over all viewers
				
				//either reuse the representative screenMin/Max
				//or endure inconsistent groups
				if(!found)
				{
					// No match in any viewer: the overlay's display range is set from its image
					// range and used.
					overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative());
					
					//group didn't exist - use min/max for this overlay
					minScreen = overlay.getVolume().getDisplayMin();
					maxScreen = overlay.getVolume().getDisplayMax();
				}
			}else
			{
				// Local group: only this viewer's overlays are searched; with none, the overlay's
				// own display range is used.
				int numOverlays = overlayManager.getNumInStack();
				
				if(numOverlays > 0)
				{
					//find an existing overlay with the same sign
					ScreenVolume[] overlays = overlayManager.getAllOverlays();
					boolean found = false;
					
					for(int ctrIn = 0; ctrIn < overlays.length && !found; ctrIn++)
						if(overlays[ctrIn] != null && !(overlays[ctrIn].isNegative() ^ overlay.isNegative()))
						{
							minScreen = overlays[ctrIn].getScreenMin();
							maxScreen = overlays[ctrIn].getScreenMax();
							
							found = true;
							break;
						}
				}else
				{
					overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative());
					
					//group didn't exist - use min/max for this overlay
					minScreen = overlay.getVolume().getDisplayMin();
					maxScreen = overlay.getVolume().getDisplayMax();
				}
			}//end if global
		}else if(!explicit)
		{
			// Without a group or explicit range, autocontrast runs when the stored range is
			// missing, equals the full image range, or spans zero; display -2..5 spans zero and is
			// recomputed.
			double gMin = overlay.getVolume().getImageMin();
			double gMax = overlay.getVolume().getImageMax();
			double dMin = overlay.getVolume().getDisplayMin();
			double dMax = overlay.getVolume().getDisplayMax();

			//going to do good-ol autocontrast
			if(dMax <= dMin || (dMin == gMin && dMax == gMax) || (dMin < 0 && dMax > 0))
				overlay.getVolume().updateDisplayRangeBasedOnImageRange(overlay.isNegative());
			
			minScreen = overlay.getVolume().getDisplayMin();
			maxScreen = overlay.getVolume().getDisplayMax();
		}
		
		//ensure all the right information is flushed
		resetOverlayTimeseries();
		
		//manage overlay's existence
		overlayManager.addOverlay(overlay);
		// The new overlay becomes the current one; toolBoxState.overlay is 1-based, so the stack
		// size is also its code.
		this.toolBoxState.overlay = overlayManager.getNumInStack();
		this.toolBoxState.screenVol = overlayManager.getOverlay(this.toolBoxState.overlay - 1);
		updateOverlays();
		
		//manage the overlay's ranges and LUTs
		overlay.setScreenMin(minScreen);
		overlay.setScreenMax(maxScreen);
		
		overlay.updateScreenRatio();
		
		toolBox.updateCurrentState();
		
		//set any existing overlays to hidden
		//do this here since overlay is set
		if(isShowingCurrentOverlay())
		{
			overlayManager.hideAll();
			int currentOverlay = getCurrentOverlayCode();
			// In show-current mode only the current overlay stays visible.
			if(currentOverlay > 0) overlayManager.getOverlay(currentOverlay - 1).setHiddenState(false);
		}
		
		//update some remaining things on the display
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		clearOverlayData();
		updateScreenSlices();
		
        //close the viewer that was specified (this prevents extraneous viewers)
        Object obj = overlay.getViewerToClose();
        OrthogonalViewer closingViewer = null;
        
        if(obj != null)
        	closingViewer = (OrthogonalViewer) obj;
        
        if(closingViewer != null)
        {
        	closingViewer.close();
        	overlay.setViewerToClose(null);
        }
        
        updateSurface();
        
        //finish remaining stuff from overlay load
        mango.loadNextViewer();
	}
	
	/**
	 * Reinitializes the specified ScreenVolume
	 * 
	 * @param overlay the overlay to reset.
	 */
	public void reinitializeOverlay(ScreenVolume overlay)
	{
		//reset the screenMin/Max
		overlay.setScreenMin(overlay.getVolume().getImageMin());
		overlay.setScreenMax(overlay.getVolume().getImageMax());
		
		//reset the group's parameters if necessary
		if(toolBox.isOverlayGroup())
		{
			// In a group the whole group takes this overlay's image range, and in global mode it
			// spreads to every viewer.
			setOverlayGroupScreenMin(overlay.getVolume().getImageMin());
			setOverlayGroupScreenMax(overlay.getVolume().getImageMax());
			
			if(toolBox.isGlobal())
				initializeGroupOverlay(this);
		}
		
		overlay.updateScreenRatio();
		toolBox.updateCurrentState();
		clearOverlayData();
		updateScreenSlices();
	}
	
	/**
	 * Gives an interesting animation when called
	 */
	public void moveMe()
	{
		// Each loop offsets from the position at its own start, so the frame ends 16 + 325 + 47 =
		// 388 pixels left of where it began; the last loop's offsets 25, 37, 43, 46, 47 grow by
		// shrinking amounts.
		Point loc = frame.getLocation();
		for(int ctr = 1; ctr < 25; ctr *= 2)
			frame.setLocation(loc.x - ctr, loc.y);
		
		Point loc2 = frame.getLocation();
		for(int ctr = 0; ctr < 350; ctr += 25)
			frame.setLocation(loc2.x - ctr, loc2.y);
		
		Point loc3 = frame.getLocation();
		int ctr2 = 0;
		for(int ctr = 25; ctr > 0; ctr /= 2)
		{
			frame.setLocation(loc3.x - (ctr + ctr2), loc3.y);
			ctr2 += ctr;
		}
	}
	
	/**
	 * Displays an error dialog containing the specified error message and title.
	 * 
	 * @param message the error message to display
	 * @param title the title to use in the dialog box
	 */
	public void showErrorDialog(String message, String title)
	{
		mango.showErrorDialog(message, title);
	}
	
	/**
	 * Displays a warning dialog containing the specified warning message and
	 * title.
	 * 
	 * @param message the warning message to display
	 * @param title the title to use in the dialog box
	 */
	public void showWarningDialog(String message, String title)
	{
		mango.showWarningDialog(message, title);
	}
	
	//ops on parts of volume data
	
	/**
	 * Performs the clear selection operation on the backend
	 */
	public void doClearArea()
	{
		//set the 6 indices to initial values - expand the clear area accordingly
		int sliceDirection = mainImage.getSliceDirection();
		
		int xMin = 0;
		int yMin = 0;
		int zMin = 0;
		// The whole main slice is cleared: axial slice 30 of a 256x256x100 volume gives x 0..255,
		// y 0..255 and z 30..30.
		int xMax = volume.getXDim() - 1;
		int yMax = volume.getYDim() - 1;
		int zMax = volume.getZDim() - 1;
		
		//0 = axial, 1 = coronal, 2 = sagittal
		if(sliceDirection == 0)
			zMin = zMax = mainImage.getCurrentSlice();
		else if(sliceDirection == 1)
			yMin = yMax = mainImage.getCurrentSlice();
		else if(sliceDirection == 2)
			xMin = xMax = mainImage.getCurrentSlice();
		
		//attempt to perform the clear operation (with specified region)
		try
		{
			new VolumeOperations(volume, this).clearArea(xMin, xMax, yMin, yMax, zMin, zMax);
			
			//update the menu
			if(frame != null)
				frame.updateMenu();
		//print any exceptions
		}catch(Exception ex)
		{
			System.err.println("Error switching to work file!");
			System.err.println("doClearArea(): " + ex.getMessage());
			
			showErrorDialog("Problem accessing work file!", "Image Operation Failed");
		}
		
		updateScreenSlices();
	}
	
	/**
	 * max comes first here, the same order lutManager.updateLUT takes.
	 */
	public void updateOverlayGroupLUT(int max, int min)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].lutManager.updateLUT(max, min);
		
	}
	
	/**
	 * Sets every overlay of this viewer to one range and LUT window, taken from the current screen
	 * volume when it is an overlay, else from the first non-null overlay. Returns whether a source
	 * was found; overlay data is cleared and redrawn either way.
	 */
	public boolean initializeGroupOverlay()
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		ScreenVolume current = toolBoxState.screenVol;
		
		double min = Double.MAX_VALUE;
		double max = Double.MIN_VALUE;
		int minLUT = 0;
		int maxLUT = 0;
		boolean found = false;
		
		//pick up the numbers from the current ScreenVolume first
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null && overlays[ctr]== current)
			{
				min = overlays[ctr].getScreenMin();
				max = overlays[ctr].getScreenMax();
				minLUT = overlays[ctr].lutManager.getMinLUT();
				maxLUT = overlays[ctr].lutManager.getMaxLUT();
				found = true;
			}
		
		//if there isn't one, pick the first non-null overlay
		if(!found)
		{
			for(int ctr = 0; ctr < overlays.length; ctr++)
				if(overlays[ctr] != null)
				{
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].lutManager.getMinLUT();
					maxLUT = overlays[ctr].lutManager.getMaxLUT();
					found = true;
					break;
				}
		}
		
		//set the overlay group's initial values
		if(found)
		{
			setOverlayGroupScreenMin(min);
			setOverlayGroupScreenMax(max);
			updateOverlayGroupLUT(maxLUT, minLUT);
		}
		
		clearOverlayData();
		updateViewer();
		
		//return whether the group was found
		return found;
	}
	
	public void notifyOverlayListenersOfChange()
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].notifyListenersOfChange(false);
	}
	
	public void setOverlayGroupScreenMin(double val)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].setScreenMin(val);
	}
	
	public void setOverlayGroupScreenMax(double val)
	{
		ScreenVolume[] overlays = overlayManager.getAllOverlays();
		for(int ctr = 0; ctr < overlays.length; ctr++)
			if(overlays[ctr] != null)
				overlays[ctr].setScreenMax(val);
	}
	
	//ops on volumes
	
	public int findScreenSliceWithMouse()
	{
		// Returns 0, 1 or 2 for the slice under the mouse, or -1 when the mouse is outside the
		// viewer or over no slice.
		if(this.getContainsMouse())
		{
			//0 = axial, 1 = coronal, 2 = sagittal
			if(axialImage.containsMouse())
				return 0;
			else if(coronalImage.containsMouse())
				return 1;
			else if(sagittalImage.containsMouse())
				return 2;
			else
				return -1;
		}
		
		return -1;
	}
	
	public Point getCursorPosition()
	{
		Point point = null;
		
		//if there is something displayed, determine which slice has the mouse pointer (and from that get the cursor position)
		if(mainImage != null && mainImage.containsMouse())
			point = mainImage.getCurrentCursorPosition();

		return point;
	}
	
	/**
	 * SwingUtilities converts the Point in place, so the caller's Point now holds screen
	 * coordinates.
	 */
	public Point getPositionRelativeToMainSlice(Point point)
	{
		//convert the point to a screen-coordinate (allowing it to be converted to a slice coordinate)
		SwingUtilities.convertPointToScreen(point, mainImage);
		
		return point;
	}
		
	public Volume getVolume()
	{
		return volume;
	}
	
	/**
	 * The volume being edited, which is an overlay's when one is selected.
	 */
	public Volume getCurrentVolume()
	{
		return toolBoxState.screenVol.getVolume();
	}
	
	public Volume getBaseVolume()
	{
		return toolBoxState.baseVol.getVolume();
	}
	
	public boolean hasVolume()
	{
		return volume != null;
	}
	
	/**
	 * ToggleViewer Methods to update global mainSliceDirection
	 */
	public void toggleSliceViews(boolean ccw)
	{
		super.toggleSliceViews(ccw);
		
		// The new main direction is stored in Mango for later viewers.
		Mango.getInstance().setMainSliceDirection(mainImage.getSliceDirection());
	}
	
	public void updateCrosshairPositions()
	{
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true);
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true);
	}
	
	public Atlas getAtlas(String atlasName)
	{
		return toolBox.getAtlas(atlasName);
	}
	
	/**
	 * The cast means only orthogonal viewers may be passed.
	 */
	public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType)
	{
	    viewerSyncer.sync((OrthogonalViewer)viewer, coor, labelType);
	}
	
	public void setCurrentTimepoint(int val, ImageVolume firstVol)
	{
		super.setCurrentTimepoint(val, firstVol);
		
		if(frame != null)
			updateWindowTitle();
	}
	
	/**
	 * Type 3 moves one timepoint forward, in the base series when the base is current, else in the
	 * top overlay series, and refreshes every time-dependent view; other types step a spatial
	 * slice and sync other viewers. Returns whether a step happened, false at the last timepoint.
	 */
	public boolean incrementSlice(int sliceType)
	{
		boolean didIncrement = false;
        
        boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVol();

        ScreenVolume refTimeseries = null;
        
        //slice type 3 is the timeseries dimension
        if(sliceType == 3)
        {
		  // Timepoint steps are refused while navigation is disabled, as during saves, reverts and
		  // overlay loads.
		  if(this.isNavigationDisabled())
			return false;
			
		  //if there is a base image timeseries and its the current timeseries
		  if(baseImageIsCurrent && hasBaseImageTimeseries)
		  {
			didIncrement = getCurrentScreenVol().getVolume().getCurrentTimepoint() < getCurrentScreenVol().getVolume().getNumTimepoints() - 1;
                
			if(didIncrement)
			{
				getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() + 1);
				refTimeseries = getScreenVolume();
			}
          
		  }else if(hasOverlayTimeseries)
		  {
		  	refTimeseries = findTopOverlayTimeseries();
			
			if(refTimeseries != null)
			{
				didIncrement = refTimeseries.getVolume().getCurrentTimepoint() < refTimeseries.getVolume().getNumTimepoints() - 1;
				
				if(didIncrement)
				{
					refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() + 1);
					// Other overlay series are brought in line with the stepped one.
					reconcileOverlayTimeseries(refTimeseries);
				}
			}
		  }

		  //update the mouse crosshair values and the text at the lower-left hand coner of the slices
		  if(didIncrement)
		  {
			//update the cursor label (to show the right lables when things change)
			toolBox.setMouseLabelInfoIncrement(3, 0);
				
			if(frame != null)
				updateWindowTitle();
			  
			if(crosssection.getParentFrame() != null)
				crosssection.updateCrosssection();
			  
			if(timeseries.getParentFrame() != null)
				timeseries.updateTimeseries();
				  
			if(clusterAnalysis != null)
				clusterAnalysis.overlayTimepointChanged();
			
			updateScreenSlices();
			
			updateSurface();
			updateSurfaceColorAtTimepoint();
		  }
		  
		}
		else 
		{
		    // The base class is told whether an overlay is current so it steps the right volume.
		    boolean isOverlay = !this.getCurrentScreenVol().isBaseImage();
		    didIncrement = super.incrementSlice(sliceType,isOverlay);
		    //perform appropriate sync operation - the update panel routines are called by super class
		    if(isSynced())
		    	viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
		}
		
		return didIncrement;
		
	}
	
	/**
	 * Mirror of incrementSlice going back one step, false at timepoint 0; spatial steps here call
	 * the base method without the overlay flag.
	 */
	public boolean decrementSlice(int sliceType)
	{
		boolean didIncrement = false;
        
        boolean hasBaseImageTimeseries = getScreenVolume().getVolume().getNumTimepoints() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = getScreenVolume() == getCurrentScreenVol();
        
        ScreenVolume refTimeseries = null;
        
        //slice type 3 is the timeseries dimension
        if(sliceType == 3)
        {
          if(this.isNavigationDisabled()) return false;
          
          //if there is a base image timeseries and its the current timeseries
          if(baseImageIsCurrent && hasBaseImageTimeseries)
          {    
              didIncrement = getCurrentScreenVol().getVolume().getCurrentTimepoint() > 0;
              
              if(didIncrement)
              { 
                  getScreenVolume().getVolume().setCurrentTimepoint(getScreenVolume().getVolume().getCurrentTimepoint() - 1);
                  refTimeseries = getScreenVolume();
              }
          }else if(hasOverlayTimeseries)
          {
              
              refTimeseries = findTopOverlayTimeseries();
              
              didIncrement = refTimeseries.getVolume().getCurrentTimepoint() > 0;
              
              if(didIncrement)
              {
                  refTimeseries.getVolume().setCurrentTimepoint(refTimeseries.getVolume().getCurrentTimepoint() - 1);
                  reconcileOverlayTimeseries(refTimeseries);
              } 
          }
            
          //update the mouse crosshair values and the text at the lower-left hand coner of the slices
          if(didIncrement)
          {
              //update the cursor label (to show the right lables when things change)
              toolBox.setMouseLabelInfoIncrement(3, 0);
			  
              if(frame != null)
                  updateWindowTitle();
              
              if(crosssection.getParentFrame() != null)
                  crosssection.updateCrosssection();
              
              if(timeseries.getParentFrame() != null)
                  timeseries.updateTimeseries();
			  
              if(clusterAnalysis != null)
                  clusterAnalysis.overlayTimepointChanged();
			  
              updateScreenSlices();
              
              updateSurface();
              updateSurfaceColorAtTimepoint();
          }
          
      }
      else
      {    
          didIncrement = super.decrementSlice(sliceType);
          //perform appropriate sync operation - the update panel routines are called by super class
          if(isSynced())
              viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
      }
	
      return didIncrement;
      
	}

    @Override
    public void updateCrosshairSelection(ScreenSlice aImage) {
        super.updateCrosshairSelection(aImage);
        if(isSynced())
            viewerSyncer.sync(this, this.getCurrentCoordinate(), this.toolBox.getCoordinateType());
    }

    /**
     * Adds a selected point of the current ROI color at the coordinate, resetting clipboard undo
     * first.
     */
    public POI makePOI(Coordinate coor)
    {
            POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, toolBox.getROIColor());
            addedPOI.setSelectedState(true);
            
            //ensure ROI layer state is set correctly
            resetAllClipboardsUndo();    

            poiManager.addPOI(addedPOI);

            updateFrameMenu();

    	    repaint(); 
            
            return addedPOI;        
    }
    
    /**
     * The slice of the main direction makes the point; it is marked selected and special
     * afterwards.
     */
    public POI makeSpecialPOI(Color specialColor)
    {
            POI addedPOI = null;
            
            //0 = axial, 1 = coronal, 2 = sagittal
            int sliceDirection = mainImage.getSliceDirection();
            if(sliceDirection == 0)
               addedPOI = axialImage.makeSpecialPOI(specialColor);
            else if(sliceDirection == 1)
                addedPOI = coronalImage.makeSpecialPOI(specialColor);
            else if(sliceDirection == 2)
                addedPOI = sagittalImage.makeSpecialPOI(specialColor);

            addedPOI.setSelectedState(true);
            
            addedPOI.setSpecialColor(specialColor);
            addedPOI.setSpecialState(true);
          
            return addedPOI;     
    }
    
    /**
     * Special points get color -1 and go into their own manager.
     */
    public POI makeSpecialPOI(Coordinate coor, Color specialColor)
    {
            POI addedPOI = new POI(coor.xInt, coor.yInt, coor.zInt, -1);
            
            addedPOI.setSpecialColor(specialColor);
            addedPOI.setSelectedState(true);
            addedPOI.setSpecialState(true);
            
            poiManagerSpecial.addPOI(addedPOI);

            updateFrameMenu();

    	    repaint(); 
            
            return addedPOI;        
    }
    
    public ViewerController[] getAllViewerControllers(boolean includeSelf)
    {
        ViewerController[] controllers = null;
        
        OrthogonalViewer[] viewers = getAllOrthogonalViewers(this, includeSelf);
        
        if(viewers != null)
        {
            controllers = new ViewerController[viewers.length];
            
            for(int ctr = 0; ctr < controllers.length; ctr++)
                controllers[ctr] = viewers[ctr];
        }
        
        return controllers;
    }
    
    public void updateOriginDiff()
    {
        xDiffOrigin = 0;
        yDiffOrigin = 0;
        zDiffOrigin = 0;
    }
    
    public int getOriginDiffX()
    {
        return xDiffOrigin;
    }
    
    public int getOriginDiffY()
    {
        return yDiffOrigin;
    }
    
    public int getOriginDiffZ()
    {
        return zDiffOrigin;
    }

	/**
	 * Stops at size 0; the structure element and any active fill are redone at the new size.
	 */
	@Override
	public void decrementROIToolSize() {
		if (Mango.getInstance().getROIToolSize()>0) {
			Mango.getInstance().decreaseROIToolSize();
			mainImage.updateStructureElement();
			if (mainImage.isPressed()) mainImage.doROIFill();
			mainImage.repaint();
		}
	}
	/**
	 * Rounds size times the temporary multiplier: 10 * 0.25 + 0.5 = 3.0 gives 3.
	 */
	@Override
	public int getROIToolSize() {
		return (int)(Mango.getInstance().getROIToolSize()*Mango.getInstance().getRoiToolSizeMultiplier()+0.5);
	}
	/**
	 * The editing overrides in this block run the base operation and then refresh the frame's menu
	 * when a frame exists.
	 */
	@Override
	public void doReflection(int sliceNum, boolean isVertical) {
		super.doReflection(sliceNum, isVertical);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doReflection(boolean isVertical) {
		super.doReflection(isVertical);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doInvertROI(int sliceNum, int sliceDirection) {
		roiManager.invertROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doInvertROI() {
		roiManager.invertROI();
		if (frame!=null)
			frame.updateMenu();
	}
	public void doUnionROI(int sliceNum, int sliceDirection) {
		roiManager.unionROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	public void doUnionROI() {
		roiManager.unionROI();
		if (frame!=null)
			frame.updateMenu();
	}
	public void doIntersectionROI(int sliceNum, int sliceDirection) {
		roiManager.intersectionROI(sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOperationROI(ROIOperationTreeNode op, int color) {
		super.doOperationROI(op, color);
		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection) {
		super.doOperationROI(op, color, sliceNum, sliceDirection);
		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * With no direction given, -1 makes the main slice's direction be used.
	 */
	@Override
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints) {
		doOperationImage(op, isCurrentSliceOnly, isROI, isROIInside, useDataScale, isROISliceOnly, isAllTimepoints, -1, null);
	}
	/**
	 * Runs an image operation over the whole volume, or over the current main slice when asked or
	 * when using an ROI outside VOI mode; the ROI manager is passed only for ROI operations.
	 */
	@Override
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume) {
        try {
            if(sliceDirection==-1) sliceDirection = mainImage.getSliceDirection();
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;

            // restrict the operation to the current slice of the given direction
            if (isCurrentSliceOnly||(isROI&&!isVOIMode())) {
                if(sliceDirection==0) {
                    zMin = zMax = mainImage.getCurrentSlice();
                } else if(sliceDirection==1) {
                    yMin = yMax = mainImage.getCurrentSlice();
                } else if(sliceDirection==2) {
                    xMin = xMax = mainImage.getCurrentSlice();
                }
            }
            new VolumeOperations(volume, this).doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, isROI ? roiManager : null, isROIInside, isROISliceOnly, useDataScale, isAllTimepoints, sliceDirection, fromVolume);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
     * Runs the stored time-statistics operation; returns at once while another operation runs or
     * when none is stored.
     */
    public void doOperationTimeStats() {
        try {
        	if (volume.isOperationInProgress())
        		return;

    		if (startOperation==null)
    			return;

        	new VolumeOperations(volume, this).doOperationTimeStats(startOperation.getVolume(), startOperation.getStartTimepoint(), startOperation.getEndTimepoint(), startOperation.getGroupBy(), startOperation.isSum(), startOperation.isMean(), startOperation.isMax(), startOperation.isMin(), startOperation.isStdev());

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationTimeStats(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
     * Filter buffers are made on first use and initialized once; reloadImage drops them so new
     * data gets new buffers.
     */
    @Override
	public void doOperationFilterImage(Filter filter) {
        try {
        	if (volume.isOperationInProgress())
        		return;

        	if (filterBuffer==null)
        		makeFilterBuffers();

        	if (filterBuffer.isInitialized()==false)
        		filterBuffer.initialize();

            new VolumeOperations(volume, this).doOperationFilter(filter, filterBuffer);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

	@Override
	public void doOperationRankFilterImage(FilterRank filter) {
        try {
        	if (volume.isOperationInProgress())
        		return;

        	if (filterBuffer==null)
        		makeFilterBuffers();

        	if (filterBuffer.isInitialized()==false)
        		filterBuffer.initialize();

            new VolumeOperations(volume, this).doOperationRankFilter(filter, filterBuffer);

            if (frame!=null)
            	frame.updateMenu();
        } catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

	public void doIntersectionROI() {
		roiManager.intersectionROI();

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doUndoROI() {
		super.doUndoROI();

		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * Converts a size in world units to voxels on each axis by dividing by voxel size and
	 * rounding, so 10 with 2-unit voxels gives 5; sizes of 0 or less do nothing. VOI mode adds a
	 * 3D shape, otherwise a 2D one in the main slice.
	 */
	@Override
	public void doAddShapeROI(double size, boolean isCube, boolean isSphere) {
		if (size<=0)
			return;

		int sizeX=(int)Math.round(size/volume.getXSize());
		int sizeY=(int)Math.round(size/volume.getYSize());
		int sizeZ=(int)Math.round(size/volume.getZSize());
		if (isVOIMode())
			roiManager.addShape(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);
		else
			roiManager.addShape2D(getCurrentCoordinate(screenVol, null, null, false, true), mainImage.getSliceDirection(), sizeX, sizeY, sizeZ, size, isCube, isSphere);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doPropogateROI(int startSlice, int endSlice) {
		super.doPropogateROI(startSlice, endSlice);

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doClearROI() {
		super.doClearROI();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClear() {
		super.doClear();

		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * Clipboards are emptied first so a copy holds only what is selected now.
	 */
	public void doCopy() {
		resetAllClipboardsContents();
		if (hasSelectedPOIs())
			copyPOI();
		if (hasSelectedLOIs())
			copyLOI();
		if (hasSelectedROIs())
			copyROI();

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}
	/**
	 * Clipboards are emptied first, as in doCopy, before each selected kind is cut.
	 */
	public void doCut() {
		resetAllClipboardsContents();
		if (hasSelectedPOIs())
			cutPOI();
		if (hasSelectedLOIs())
			cutLOI();
		if (hasSelectedROIs())
			cutROI();

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}

	/**
	 * Counts the colors in the combined copy mask of the pasteable clipboards. More than one color
	 * pastes each item in its copied color; one color or none pastes everything in the current ROI
	 * color. Copying red and green ROIs gives 2 colors, so both keep their colors.
	 */
	public void doPaste() {
		boolean canPastePOI = clipboardPOI.canPaste();
		boolean canPasteLOI = clipboardLOI.canPaste();
		boolean canPasteROI = clipboard.canPaste();

		byte copyMask=0;
		if (clipboardPOI.hasContents()&&canPastePOI)
			copyMask=clipboardPOI.getCopyMask();
		if (clipboardLOI.hasContents()&&canPasteLOI)
			copyMask|=clipboardLOI.getCopyMask();
		if (clipboard.hasContents()&&canPasteROI)
			copyMask|=clipboard.getCopyMask();

		int colorsUsed=0;
		for (int ctr=0; ctr<8; ctr++)
			if (((copyMask>>>ctr)&1)==1)
				colorsUsed++;

		int pasteColor=roiManager.getCurrentROI();
		// Current color c becomes the single-bit mask 1 << c, so color 3 gives 8.
		byte pasteMask=(byte)(1<<pasteColor);

		if (colorsUsed>1) {
			if (clipboardPOI.hasContents()&&canPastePOI)
				clipboardPOI.setPasteColorAsCopyColor();
			if (clipboardLOI.hasContents()&&canPasteLOI)
				clipboardLOI.setPasteColorAsCopyColor();
			if (clipboard.hasContents()&&canPasteROI)
				clipboard.setPasteMaskAsCopyMask();
			pasteMask=copyMask;
		} else {
			if (clipboardPOI.hasContents()&&canPastePOI)
				clipboardPOI.setPasteColor(pasteColor);
			if (clipboardLOI.hasContents()&&canPasteLOI)
				clipboardLOI.setPasteColor(pasteColor);
			if (clipboard.hasContents()&&canPasteROI)
				clipboard.setPasteMask(pasteMask);
		}

		if (clipboardPOI.hasContents()&&canPastePOI)
			pastePOI();
		if (clipboardLOI.hasContents()&&canPasteLOI)
			pasteLOI();
		if (clipboard.hasContents()&&canPasteROI)
			pasteROI(pasteMask);

		if (frame!=null)
			frame.updateMenu();
		repaint();
	}
	public boolean canPaste() {
		boolean canPastePOI = clipboardPOI.canPaste();
		boolean canPasteLOI = clipboardLOI.canPaste();
		boolean canPasteROI = clipboard.canPaste();

		return canPasteLOI||canPastePOI||canPasteROI;
	}

	@Override
	public void doSelectAll() {
		super.doSelectAll();

		if (frame!=null)
			frame.updateMenu();
	}

	@Override
	public void doDeselectAll() {
		super.doDeselectAll();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doUndo() {
		super.doUndo();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRedo() {
		super.doRedo();

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero) {
		super.doShrinkWrap2D(sliceDirection, threshMin, threshMax, within, excluceZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero) {
		super.doShrinkWrap2DAllSlices(sliceDirection, threshMin, threshMax, within, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero) {
		super.doShrinkWrap3D(threshMin, threshMax, within, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis) {
		super.doSelectedComponentRemove2D(aPoint, removeThis);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentDilate2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentErode2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentErode2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentCopy2D(Point aPoint) {
		super.doSelectedComponentCopy2D(aPoint);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentValues2D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentValues3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis) {
		super.doSelectedComponentRemove3D(aPoint, removeThis);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentDilate3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max) {
		super.doSelectedComponentErode3D(aPoint, isSmart, min, max);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doSelectedComponentCopy3D(Point aPoint) {
		super.doSelectedComponentCopy3D(aPoint);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero) {
		super.doRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero) {
		super.doRangeROI(threshMin, threshMax, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		super.doRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound) {
		super.doRangeMultipleROI(threshMin, threshMax, colors, colorBound);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero) {
		super.doThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel) {
		super.doDilate2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doDilate3D(int kernel) {
		super.doDilate3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doErode2D(int sliceNum, int sliceDirection, int kernel) {
		super.doErode2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doErode3D(int kernel) {
		super.doErode3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel) {
		super.doOpen2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClose2D(int sliceNum, int sliceDirection, int kernel) {
		super.doClose2D(sliceNum, sliceDirection, kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doOpen3D(int kernel) {
		super.doOpen3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doClose3D(int kernel) {
		super.doClose3D(kernel);

		if (frame!=null)
			frame.updateMenu();
	}
	@Override
	public void doThresholdROI(double thresh, boolean excludeZero) {
		super.doThresholdROI(thresh, excludeZero);

		if (frame!=null)
			frame.updateMenu();
	}
	/**
	 * Returns the selected ROI bits present in the main slice, over the full extent of its two
	 * in-plane axes.
	 */
	public byte getSelectedROIMaskInCurrentSlice() {
		int sliceStatsDirection=mainImage.getSliceDirection();
		int sliceStatsCurrentSlice=mainImage.getCurrentSlice();

		// direction 0 fixes z, 1 fixes y, any other fixes x
		byte maskROI;
		if (sliceStatsDirection==0) {
			maskROI=roiManager.getSelectedMaskInRange(0, volume.getXDim()-1, 0, volume.getYDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
		} else if (sliceStatsDirection==1) {
			maskROI=roiManager.getSelectedMaskInRange(0, volume.getXDim()-1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim()-1);
		} else {
			maskROI=roiManager.getSelectedMaskInRange(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim()-1, 0, volume.getZDim()-1);
		}

		return maskROI;
	}

	@Override
	public void setHistogramOverlayState(boolean bool) {
		axialImage.setHistogramState(bool);
		coronalImage.setHistogramState(bool);
		sagittalImage.setHistogramState(bool);
	}

	@Override
	public void updateFrameMenu() {
		if(frame!=null) frame.updateMenu();
	}

	@Override
	public void updateFrameEditMenu() {
		if(frame!=null) frame.updateEditMenu();
	}

	/**
	 * Adds the viewer to the shared list at once, before any image loads; a failed load removes it
	 * again in doVolumeLoaded. bool decides whether it builds its own frame after loading, and
	 * ortho mode holds until initializeViewOptions applies Mango's choice.
	 */
	public OrthogonalViewer(MangoExecutive parent, Point aStartLocation, Dimension aStartSize, boolean bool)
	{
		// The executive's toolbox must already be initialised before any viewer is constructed.
		super(parent, parent.getToolBox());
		mango = Mango.getInstance();
		toolBox = (ToolBox) parent.getToolBox();
		allOrthogonalViewers.add(this);
		startLocation = aStartLocation;
		startSize = aStartSize;
		addToFrame = bool;

		orthoSliceMode = true;
		singleSliceMode = false;
		multiSliceMode = false;
	}

	/** Returns true if the given volume is this viewer's own volume. */
	public boolean isOverlay(Volume aVol)
	{
		return aVol == getVolume();
	}

	public void doSticky()
	{
		frame.doAllStickies();

	}

	/** Unique to OrthogonalViewer */
	public boolean isSingleSliceMode()
	{
		return singleSliceMode;
	}

	/** Unique to OrthogonalViewer */
	public boolean isMultiSliceMode()
	{
		return multiSliceMode;
	}

	public boolean isOrthoSliceMode()
	{
		return orthoSliceMode;
	}

	/**
	 * The renderer is made on first use and reused after that.
	 */
	public void buildSurface(SurfaceBuildParameters params)
	{
		if (surfaceRender == null)
		{
			surfaceRender = new SurfaceRenderer(this);
		}

		surfaceRender.buildSurface(params);
	}

	/**
	 * Default build: the threshold window is the current screen range, and the feature error is a
	 * fifth of the mean voxel size, so voxels of 1, 1 and 2 give 0.267.
	 */
	public void buildSurface()
	{
		SurfaceBuildParameters params = new SurfaceBuildParameters(volume);
		params.thresholdMin = (float) screenVol.getScreenMin();
		params.thresholdMax = (float) screenVol.getScreenMax();
		params.featureError = (float) ((volume.getXSize() + volume.getYSize() + volume.getZSize()) / 3. * 0.2);

		buildSurface(params);
	}

	/**
	 * Loaded surfaces go into a new renderer, or into the existing one after its window is shown
	 * again; hotkeys are refreshed so the surface menu gets its function keys.
	 */
	public void buildSurface(Surface[] surfaces, Vector<Shape> shapes)
	{
		if (surfaceRender == null)
		{
			try
			{
				surfaceRender = new SurfaceRenderer(this);
				surfaceRender.setSurfaceFromFile(surfaces, shapes);
			}
			catch (Exception ex)
			{
				System.err.println(ex.getMessage());
				ex.printStackTrace();
			}
		}
		else
		{
			surfaceRender.getFrame().setVisible(true);
			surfaceRender.setSurfaceFromFile(surfaces, shapes);
		}

		mango.updateAllFunctionHotKeys();
	}

	/**
	 * Update the view to single slice view. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToSingleSliceMode()
	{

		// The size is read before orthoWide is cleared: wide mode uses the frame height minus
		// decoration, otherwise the width is used.
		int size = 0;
		if (orthoWide)
			size = frame.getHeight() - ViewerFrame.heightDecorationSize;
		else
			size = frame.getWidth();

		singleSliceMode = true;
		multiSliceMode = false;
		orthoSliceMode = false;
		orthoWide = false;
		Mango.getInstance().setViewMode(2);
		frame.changeSize(size);

		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to multi slice view. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToMultiSliceMode()
	{
		// Hides the main crosshairs through the base setter, so Mango's saved crosshair setting
		// and view mode stay unchanged.
		singleSliceMode = false;
		multiSliceMode = true;
		orthoSliceMode = false;
		orthoWide = false;
		super.setShowMainCrosshairs(false);
		mainImage.setShowCrosshairs(false);

		frame.changeSize(frame.getWidth());
		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to ortho slice mode. Can be done at any time. Depending on
	 * the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToOrthoSliceMode()
	{
		int size = 0;
		if (orthoWide)
			size = frame.getHeight() - ViewerFrame.heightDecorationSize;
		else
			size = frame.getWidth();

		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = true;
		orthoWide = false;
		Mango.getInstance().setViewMode(0);
		frame.changeSize(size);

		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Update the view to wide orthogonal mode. Can be done at any time. Depending
	 * on the current state of the viewer, this method may or may not result in the
	 * view actually changing.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void setToOrthoWideMode()
	{
		// The frame is resized from its current width and the wide layout is then computed.
		singleSliceMode = false;
		multiSliceMode = false;
		orthoSliceMode = false;
		orthoWide = true;
		Mango.getInstance().setViewMode(1);

		frame.changeSize(frame.getWidth());
		calculateScreenSliceTransforms();
		updateViewer();
	}

	/**
	 * Causes the main screen slice to be updated.
	 * <p>
	 * Unique to OrthogonalViewer
	 */
	public void updateMainScreenSlice()
	{
		mainImage.updateScreenSlice();
	}

	/**
	 * Public access to all viewers to update
	 */
	public void updateAllViewers()
	{
		Mango.updateAllViewers();
	}

	public void addListener(ViewerListener aListener)
	{
		listeners.add(aListener);
	}

	public void removeListener(ViewerListener aListener)
	{
		listeners.remove(aListener);
	}

	public void addRunningNativeProcess(Process proc)
	{
		nativeProcesses.add(proc);
	}

	public void removeRunningNativeProcess(Process proc)
	{
		nativeProcesses.remove(proc);
	}

	/**
	 * Each listener is told in turn; the list must still exist, so callers do this before clear().
	 */
	public void notifyAllListenersOfClosing()
	{
		Enumeration<ViewerListener> en = listeners.elements();
		ViewerListener vl;
		while (en.hasMoreElements())
		{
			vl = en.nextElement();
			vl.viewerClosing(this);
		}
	}


	/**
	 * Skipped once the viewer has been cleared.
	 */
	public void pluginOperationCompleted()
	{
		if (!isCleared())
		{
			updateViewer();
			frame.updateMenu();
		}
	}

	public void setLinkedViewer(OrthogonalViewer aViewer)
	{
		linkedViewer = aViewer;
	}

	public OrthogonalViewer getLinkedViewer()
	{
		return linkedViewer;
	}

	public boolean isWorldMode()
	{
		return toolBox.isWorldMode();
	}

	public boolean isCoordinateMode()
	{
		// Coordinate type 2 counts as coordinate mode.
		return (toolBox.getCoordinateType() == 2);
	}

	public boolean isCurrentScreenVolumeIndexTransformMode()
	{
		return toolBoxState.screenVol.isIndexTransformMode();
	}

	public boolean isCurrentScreenVolumeWorldTransformMode()
	{
		return toolBoxState.screenVol.isWorldTransformMode();
	}

	public boolean isCurrentScreenVolumeMMmode()
	{
		return toolBoxState.screenVol.isMMmode();
	}

	public void coordinateTypeSelectionChanged(boolean forceSurfacUpdate)
	{
		super.coordinateTypeSelectionChanged(forceSurfacUpdate);

		if (surfaceRender != null)
		{
			updateSurface();
			updateSurfaceTransform(forceSurfacUpdate);
		}
	}

	public boolean isVOIMode()
	{
		return toolBox.isVOIMode();
	}

	public Coordinate getWorldOrigin()
	{
		return volume.getOrigin();
	}

	//=================================================================
	//================== Interface method definitions =================
	//=================================================================


	public void updateOrigin()
	{
		screenVol.originImage = volume.getOrigin();
		updateOriginDiff();
	}


	public void removeAllOverlays()
	{
		super.removeAllOverlays();
		if (frame != null)
			frame.updateMenu();
	}

	public void removeOverlay(int overlayIndex)
	{
		super.removeOverlay(overlayIndex);
	}

	public void removeOverlay(ScreenVolume aOverlay)
	{
		super.removeOverlay(aOverlay);
		if (frame != null)
			frame.updateMenu();
	}

	/**
	 * 0 selects the base image; n selects overlay n-1.
	 */
	public void updateOverlayState(int overlayIndex)
	{
		if (overlayIndex == 0)
		{
			toolBoxState.overlay = 0;
			toolBoxState.screenVol = screenVol;
		}
		else
		{
			toolBoxState.overlay = overlayIndex;
			toolBoxState.screenVol = overlayManager.getOverlay(overlayIndex - 1);
		}
	
	}

	public void removeCurrentOverlay()
	{
		removeOverlay(toolBoxState.screenVol);
	}

	/**
	 * Rendering mode (if in ROI rendering state)
	 */
	public void setShowROIEdge(boolean bool)
	{
		super.setShowROIEdge(bool);
		Mango.getInstance().setViewROIEdge(bool);
	}

	/**
	 * Rendering mode (if in ROI rendering state)
	 */
	public void setShowROIMask(boolean bool)
	{
		super.setShowROIMask(bool);
		Mango.getInstance().setViewROIMask(bool);
	}

	public void setScrollwheelslices(boolean bool)
	{
		super.setScrollwheelslices(bool);
	}

	/**
	 * Sets the interpolation flag through a static method on Transform, so it holds for every
	 * transform, then redraws; each loop runs once.
	 */
	public void setNearestNeighborInterpolationState(boolean bool)
	{
		int countIndex = 1;

		for (int ctr = 0; ctr < countIndex; ctr++)
		{
			volume.getIndexTransform(ctr);
			Transform.setGlobalNearestNeighborState(bool);
		}

		int worldIndex = 1;

		for (int ctr = 0; ctr < worldIndex; ctr++)
		{
			volume.getWorldTransform(ctr);
			Transform.setGlobalNearestNeighborState(bool);
		}

		updateScreenSlices();
	}


	/**
	 * Overlay rendering mode
	 */
	public void setShowOverlay(boolean boolCurrent, boolean boolAll)
	{
		super.setShowOverlay(boolCurrent, boolAll);
		Mango.getInstance().setViewOverlayCurrent(boolCurrent);
	}

	/**
	 * Clicks the named viewer menu item as if the user chose it; unknown names are only logged.
	 */
	public void doClickMenuItem(String name)
	{
		JMenuItem mi = getViewerFrame().getViewerMenu().getMenuItem(name);
		if (mi != null)
		{
			mi.doClick();
		}
		else
		{
			System.err.println("Could not find that menu item!");
		}
	}

	/** Return the {@link LookupTable} for the image at the given index
	 * (0 is the base image, higher indices are overlays).
	 * A value of null may be returned under some circumstances.
	 */
	public LookupTable getLookupTable(int index)
	{
		LookupTable aLUT = null;
		if (index == 0)
		{
			aLUT = screenVol.lutManager.getLookupTable();
		}
		else
		{
			ScreenVolume anOverlay = overlayManager.getOverlay(index - 1);
			if (anOverlay != null)
			{
				aLUT = anOverlay.lutManager.getLookupTable();
			}
		}
		return aLUT;
	}

	//=================================================================
	//======================= Temporary files =========================
	//=================================================================

	/** Return a File object of the temporary directory */
	public File getTempDir()
	{
		// Appends the platform's folder to the user's home, e.g. ~/Documents/MangoTempData on a
		// Mac.
		return new File(System.getProperty("user.home", ".") + getTempDir(PlatformSpecificSafe.isMac, PlatformSpecificSafe.isWindows, PlatformSpecificSafe.isUnix));
	}

	public File getLibDir()
	{
		return Mango.getInstance().getLibDir();
	}

	public String getTempDir(boolean isMac, boolean isWindows, boolean isUnix)
	{
		if (isMac)
		{
			return "/Documents/MangoTempData";
		}
		else if (isWindows)
		{
			return "\\MangoTempData";
		}
		else if (isUnix)
		{
			return "/Mango/MangoTempData";
		}
		else
		{
			return null;
		}
	}

	public File getROIGZIPFile()
	{
		return roiFileGZIP;
	}

	public boolean isTempImage()
	{
		return isTempImage;
	}

	/**
	 * Temporary images keep their current ROI file; others get a new name such as brain_roi.nii.gz
	 * beside the image.
	 */
	public void makeROIGZIPFile()
	{
		if (!isTempImage)
		{
			roiFileGZIP = makeFile("_roi", ".nii.gz");
		}
	}

	/** Make this viewer the current viewer in Mango. Note: current viewer might already be set to this viewer */
	public void setAsCurrentViewer()
	{
		// Does nothing after cleanUp, which sets toolBox and mango to null.
		if (toolBox != null && mango != null)
		{
			toolBox.setCurrentState(getToolBoxState());
			setCurrentOrthogonalViewer(this);
			toolBox.updateFocusState();
			repaint();
		}
	}

	/** Sticks the suffix and extension to the source file name.
	 * Returns null if the image was not loaded from a file on disk.
	 */
	protected File makeFile(String suffix, String ext)
	{
		File returnFile = null;
		if (getLoadedFile() != null)
		{
			returnFile = makeFile(getLoadedFile().getName(), suffix, ext);
		}

		return returnFile;
	}

	/**
	 * The name is the file name cut at its first dot plus suffix and extension; taken names get a
	 * counter from 2, e.g. brain_roi.nii.gz, then brain_roi2.nii.gz. Falls back to the desktop
	 * when the image's folder is not writable, and returns null with no loaded file.
	 */
	protected File makeFile(String fileName, String suffix, String ext)
	{
		File returnFile = null;
		if (getLoadedFile() != null)
		{
			// in case original image came from a different directory
			String fileDir = getLoadedFile().getParent();
			File directory = getLoadedFile().getParentFile();

			boolean canCreate = FileUtilities.writeTest(directory);

			if (!canCreate)
			{ // roi cannot be created in the parent directory; so save it to the
				// desktop
				fileDir = Platform.getDesktopDir().toString();
			}

			if (fileName.indexOf(".") != -1) // if got file extension then strip
			{
				returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf(".")) + suffix + ext);
			}
			else
			{ // doesn't have extension
				returnFile = new File(fileDir, fileName + suffix + ext);
			}

			int ctr = 2;

			while (returnFile.exists())
			{
				if (fileName.indexOf(".") != -1) // if got file extension then strip
				{
					returnFile = new File(fileDir, fileName.substring(0, fileName.indexOf(".")) + suffix + ctr + ext);
				}
				else
				{ // doesn't have extension
					returnFile = new File(fileDir, fileName + suffix + ctr + ext);
				}

				ctr++;
			}
		}

		return returnFile;
	}

	public boolean isDead()
	{
		return isDead;
	}

	public void setAsDead()
	{
		isDead = true;
	}

	/**
	 * Asks to save when anything can be saved. Yes starts a save and closes later in volumeSaved
	 * or roiSaved; No closes now; Cancel resets the closing state and returns false. Listeners
	 * hear of the close before the question, and a call while already closing just returns true.
	 */
	public boolean close()
	{
		if (!isClosing())
		{
			setClosing(true);

			notifyAllListenersOfClosing();

			int option = JOptionPane.YES_OPTION;

			if (canBeSaved())
			{
				option = JOptionPane.showConfirmDialog(frame, "Save changes before closing?   ", getImageTitle(), JOptionPane.YES_NO_CANCEL_OPTION);

				// JOptionPane returns 0 for Yes, 1 for No, 2 for Cancel and -1 when the dialog is
				// closed, which the else branch treats like Cancel.
				if (option == 0)
				{
					closeOnSave = true;
					saveImage();
				}
				else if (option == 1)
				{
					cleanUp();
				}
				else
				{
					setClosing(false);
					return false;
				}
			}
			else
			{
				cleanUp();
			}
		}
		return true;
	}

	/**
	 * Tears the viewer down in order: stops native processes and the progress bar, applies an
	 * edited range field, hands results to the results manager, closes associated windows,
	 * detaches and clears the base and overlay volumes, stops background work, clears the viewer
	 * and surface, and drops references. While Mango is exiting, it closes the next viewer.
	 */
	private void cleanUp()
	{
		try
		{
			if (frame != null)
				frame.setTitle("Closing...");

			Mango.getInstance().getConsole().println("Image [" + getImageTitle() + "] " + "closed");

			if (nativeProcesses.size() > 0)
			{
				Enumeration<Process> en = nativeProcesses.elements();

				while (en.hasMoreElements())
				{
					(en.nextElement()).destroy();
				}
			}

			if (pbIndeterminate != null)
			{
				pbIndeterminate.setIndeterminateMode(false);
				pbIndeterminate.setValue(100);
				pbIndeterminate = null;
			}

			// A pending edit of the toolbox range fields is applied when this viewer owns the
			// toolbox's current state and its window is not minimized.
			if ((toolBox.textFieldMinTouched || toolBox.textFieldMaxTouched) && toolBoxState == toolBox.getCurrentState())
			{
				if ((frame.getState() & JFrame.ICONIFIED) == 0)
				{ // skip if window is minimized
					toolBox.updateTextFields();
				}
			}

			getMangoExecutive().getResultsManager().replaceViewerWithString(this);

			if (windowManager != null)
			{
				windowManager.closeAllAssociatedWindows();
				windowManager = null;
			}

			ScreenVolume[] allOverlays;

			screenVol.clear();
			volume.removeListener(this);

			if (overlayManager != null)
			{
				allOverlays = overlayManager.getAllOverlays();

				for (int ctr = 0; ctr < allOverlays.length; ctr++)
				{
					if (allOverlays[ctr] != null)
					{
						allOverlays[ctr].getVolume().removeListener(this);
						allOverlays[ctr].clear();
					}
				}
			}

			// Operations on the volume are told it is being killed, then background loading stops.
			VolumeOperations.setAsBeingKilled(volume);
			volume.stopBackgroundLoading();

			clear();

			if (surfaceRender != null)
			{
				surfaceRender.clear();
				surfaceRender = null;
			}

			removeOrthogonalViewer(this);
			linkedViewer = null;

			roiBuffer3D = null;
			roiBuffer = null;

			roiFileGZIP = null;
			setLoadedURI(null);

			toolBox = null;

			// mango is read before it is set to null below; while exiting, viewers close one after
			// another.
			if (mango.isExiting())
				mango.closeNextViewer();

			mango = null;

			System.gc();
			System.gc();

		}
		catch (Exception ex)
		{
			System.err.println("Error on closing!");
			System.err.println(ex.getMessage());
			ex.printStackTrace();
			try
			{
				// The fallback still takes the viewer out of the shared list so it is not synced
				// or found again.
				clear();
				removeOrthogonalViewer(this);
				linkedViewer = null;
			}
			catch (Exception ex2)
			{
				System.err.println("Error on closing!");
				System.err.println(ex2.getMessage());
			}
		}
	}

	//--------------------------------------------------------
	//--------------- Create new image method(s) -------------
	//--------------------------------------------------------

	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, String orientation, String name)
	{
		return mango.addViewer(id, vd, orientation, name);
	}

	public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] bufs, String orientation, String name)
	{
		return mango.addViewer(id, vd, ir, bufs, orientation, name);
	}

	//--------------------------------------------------------
	//--------- Get info about other open images methods -----
	//--------------------------------------------------------

	public MangoImage[] getOtherMangoImages()
	{
		// Returns null when this is the only open viewer.
		OrthogonalViewer[] allViewers = getAllOrthogonalViewers(this, false);
		MangoImage[] otherMangos = null;

		if (allViewers != null && allViewers.length > 0)
		{
			otherMangos = new MangoImage[allViewers.length];

			for (int ctr = 0; ctr < allViewers.length; ctr++)
			{
				otherMangos[ctr] = allViewers[ctr].getBaseMangoImage();
			}
		}

		return otherMangos;
	}

	public MangoROI[] getOtherMangoROIs()
	{
		OrthogonalViewer[] allViewers = getAllOrthogonalViewers(this, false);
		MangoROI[] otherMangoROIs = null;

		if (allViewers != null && allViewers.length > 0)
		{
			otherMangoROIs = new MangoROI[allViewers.length];

			for (int ctr = 0; ctr < allViewers.length; ctr++)
			{
				otherMangoROIs[ctr] = allViewers[ctr].getMangoROI();
			}
		}

		return otherMangoROIs;
	}

	/**
	 * Clears the base state, then leaves the syncer and drops toolbox state, listeners, surface
	 * and frame; errors are logged and not thrown.
	 */
	public void clear()
	{
		try
		{
			super.clear();

			if (viewerSyncer != null)
			{
				viewerSyncer.removeViewer(this);
				viewerSyncer = null;
			}

			startLocation = null;
			startSize = null;
			toolBoxState = null;

			listeners.removeAllElements();
			listeners = null;

			if (surfaceRender != null)
			{
				surfaceRender.clear();
				surfaceRender = null;
			}

			if (frame != null)
			{
				frame.clear();
				frame = null;
			}
		}
		catch (Exception ex)
		{
			System.err.println("OrthogonalViewer.clear(): " + ex.getMessage());
		}
	}
	
	//LUT
	public void updatelutManager()
	{
		// Reapplies the current LUT min and max with both forced, then repaints.
		screenVol.lutManager.updateLUT(screenVol.lutManager.getMaxLUT(), screenVol.lutManager.getMinLUT(), true);
		paintAllSlices();
	}
	
	public void updateMinLUT(int minLUTnew)
	{
		screenVol.lutManager.updateMinLUT(minLUTnew);
		paintAllSlices();
	}

	public void updateMaxLUT(int maxLUTnew)
	{
		screenVol.lutManager.updateMaxLUT(maxLUTnew);
		paintAllSlices();
	}

	public void updateLUT(int maxLUTnew, int minLUTnew)
	{
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, false);
		paintAllSlices();
	}

	public void updateLUT(int maxLUTnew, int minLUTnew, boolean forceDoBoth)
	{
		screenVol.lutManager.updateLUT(maxLUTnew, minLUTnew, forceDoBoth);
		paintAllSlices();
	}

	public void updateROISlices(boolean preUpdateOnly)
	{
		super.updateROISlices(preUpdateOnly);
		if (!preUpdateOnly && frame != null)
			frame.updateMenu();
	}

	public void deselectAllROIs()
	{
		super.deselectAllROIs();
		if (frame != null)
			frame.updateMenu();
	}

	public void selectAllROIs()
	{
		super.selectAllROIs();
		if (frame != null)
			frame.updateMenu();
	}

	/** Increments the shared ROI tool size (Mango.roiToolSize, a static variable) and refreshes the main image. */
	public void incrementROIToolSize()
	{
		Mango.getInstance().increaseROIToolSize();
		mainImage.updateStructureElement();
		if (mainImage.isPressed())
		{
			mainImage.doROIFill();
		}
		mainImage.repaint();
	}

	/**
	 * Gets all the open orthogonal viewers.
	 * @return array of all OrthogonalViewer instances; null if no viewers exist
	 */
	public static OrthogonalViewer[] getAllOrthogonalViewers()
	{
		// Copies under the list's lock so the array stays stable while viewers open or close.
		OrthogonalViewer[] allViewers = null;
		synchronized (allOrthogonalViewers)
		{
			if (allOrthogonalViewers.size() > 0)
				allViewers = allOrthogonalViewers.toArray(new OrthogonalViewer[allOrthogonalViewers.size()]);
		}
		return allViewers;
	}

	/**
	 * Gets all orthogonal viewers other than the given one, optionally including
	 * the given viewer as the last entry.
	 * @return array of compatible OrthogonalViewer instances; null if no compatible viewers
	 */
	public static OrthogonalViewer[] getAllOrthogonalViewers(OrthogonalViewer viewer, boolean includeSelf)
	{
		// With includeSelf the given viewer is appended last, which the static
		// initializeGroupOverlay relies on; passing null keeps every open viewer.
		Vector<OrthogonalViewer> compatible = new Vector<OrthogonalViewer>();
		synchronized (allOrthogonalViewers)
		{
			for (OrthogonalViewer current : allOrthogonalViewers)
			{
				if (viewer != current)
					compatible.add(current);
			}
		}
		if (includeSelf)
			compatible.add(viewer);

		return compatible.size() > 0 ? compatible.toArray(new OrthogonalViewer[compatible.size()]) : null;
	}

	/**
	 * Returns the last open viewer whose image was loaded from the given URI, or null.
	 */
	public static OrthogonalViewer findViewerByFile(URI uri)
	{
		OrthogonalViewer aViewer = null;
		synchronized (allOrthogonalViewers)
		{
			for (OrthogonalViewer current : allOrthogonalViewers)
			{
				if (uri.equals(current.getLoadedURI())) aViewer = current;
			}
		}
		return aViewer;
	}

	/** Makes the given viewer the current orthogonal viewer. */
	public static void setCurrentOrthogonalViewer(OrthogonalViewer viewer)
	{
		currentOrthogonalViewer = viewer;
	}

	/** Takes the viewer out of the list of open orthogonal viewers and out of their syncer. */
	private static void removeOrthogonalViewer(OrthogonalViewer viewer)
	{
		allOrthogonalViewers.remove(viewer);
		orthogonalViewerSyncer.removeViewer(viewer);
		if (currentOrthogonalViewer == viewer)
			currentOrthogonalViewer = null;
	}

	/**
	 * Tries the given viewer first, then each open viewer, and stops at the first that reports a
	 * group overlay. The screen range and LUT range of its last non-null overlay are pushed to
	 * every viewer, whose overlay data is then cleared and redrawn.
	 */
	public static void initializeGroupOverlay(OrthogonalViewer aViewer)
	{
		OrthogonalViewer[] allViewers = getAllOrthogonalViewers(aViewer, true);
		boolean found = false;
		for (int ctr = allViewers.length - 1; ctr >= 0 && !found; ctr--)
		{
			// The given viewer stands last, so it is tried first.
			aViewer = allViewers[ctr];
			found = aViewer.initializeGroupOverlay();
		}
		if (found)
		{
			ScreenVolume[] overlays = aViewer.getOverlayManager().getAllOverlays();
			double min=0.0, max=0.0;
			int minLUT=0, maxLUT=0;
			// The last non-null overlay wins, since the loop keeps overwriting the values.
			for (int ctr=0; ctr<overlays.length; ctr++)
			{
				if (overlays[ctr] != null)
				{
					min = overlays[ctr].getScreenMin();
					max = overlays[ctr].getScreenMax();
					minLUT = overlays[ctr].getMinLUT();
					maxLUT = overlays[ctr].getMaxLUT();
				}
			}
			// Excluding null means every open viewer is updated.
			for (OrthogonalViewer current : getAllOrthogonalViewers(null, false))
			{
				current.setOverlayGroupScreenMin(min);
				current.setOverlayGroupScreenMax(max);
				current.updateOverlayGroupLUT(maxLUT, minLUT);
				current.clearOverlayData();
				current.updateScreenSlices();
				current.repaint();
			}
		}
	}

	/**
	 * Records a color as recently used.
	 *
	 * @param aColor 0 for green, 1 for red
	 */
	private static void setRecentColor(int aColor)
	{
		// First call: colors 0 and 1 keep both default bits, and any other color drops red (bit
		// 1). Second call: if the color is not yet in the mask, bits are dropped according to the
		// first color. From the third call on, bits are only added.
		if (recentColorsNumSet == 0) {
			if (aColor != 0 && aColor != 1) {
				recentColors &= ~2;
			}
			recentColorsSet = (byte) ( 1 << aColor ); // remember original set
		} else if (recentColorsNumSet == 1) {
			if ( (recentColors & (1 << aColor)) == 0 ) {
				// green and red disagree
				if (recentColorsSet == 1) {
					recentColors &= ~2;
				} else if (recentColorsSet == 2) {
					recentColors &= ~1;
				} else if (recentColorsSet > 2) {
					recentColors &= ~3;
				}
			}
		}
		// The shift happens before the mask because << binds tighter than &. Starting from 3
		// (colors 0 and 1), recording color 4 first clears bit 1 and sets bit 4, giving 17.
		recentColors |= (byte) ( 1 << aColor & 0xff ); // mark set
		recentColorsIndex = aColor;
		recentColorsNumSet ++;
	}

	// Return the next recent color - for use with arrow keys
	private static int getNextRecentColor(int currentColor)
	{
		// Scans the 8 colors after currentColor, wrapping, and returns the first in recentColors;
		// if no other bit is set it comes back to currentColor. With mask 17, color 0 gives 4 and
		// color 4 wraps to 0.
		recentColorsIndex = currentColor;
		for (int ctr=0; ctr<8; ctr++) {
			if ( (1<<((ctr+recentColorsIndex+1)%8) & recentColors) != 0) {
				recentColorsIndex = (recentColorsIndex + ctr + 1) % 8;
				break;
			}
		}
		return recentColorsIndex;
	}

}//end class OrthogonalViewer
