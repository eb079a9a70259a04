package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSet;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIByteBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the per-voxel ROI bit masks, the undo and redo clipboards, and per-color shape overlays
 * for the axial, coronal and sagittal views.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
	/**The kernel size used for morphological operations*/
	private int kernelSize;
	
	private final HashMap<Integer,ClusterRejectionData> clusterData
		= new HashMap<>(64);

	/**The user pointed to by this ROIManager*/
	private final ROIUser user;

	/**The label list to be used by this ROIManager*/
	private final LabelList labels;

	/**The label listener associated with the labels*/
	private LabelListener labelListener;

	/**The ROI clipboard to be used for cut, copy, and paste operations*/
	private final ROIClipboard editClipboard;

	/**The ROI clipboard to be used for redo operations*/
	private final ROIClipboard redoClipboard;

	/**The ROI clipboard to be used for undo operations*/
	private final ROIClipboard undoClipboard;
	
	private ByteBuffer workBuffer;
	
	private ImageBounds undoBounds;

	/**An array of translucent ROI shapes for drawing edit overlays*/
	private ROIShape[] axialROIShape;
	
	/**An array of translucent ROI shapes for drawing edit overlays*/
	private ROIShape[] coronalROIShape;
	
	/**An array of translucent ROI shapes for drawing edit overlays*/
	private ROIShape[] sagittalROIShape;
	
	/**An array of translucent ROI shapes for drawing edge overlays*/
	private ROIShape[] axialROIShapeSurface;

	/**An array of translucent ROI shapes for drawing edge overlays*/
	private ROIShape[] coronalROIShapeSurface;
	
	/**An array of translucent ROI shapes for drawing edge overlays*/
	private ROIShape[] sagittalROIShapeSurface;

	/**The translucent ROI data used for the edit overlay*/
	private final byte[][] axialROIShapeData;
	
	/**
	 * The translucent ROI data used for the edit overlay.
	 */
	private final byte[][] coronalROIShapeData;

	/**The translucent ROI data used for the edit overlay*/
	private final byte[][] sagittalROIShapeData;

	/**
	 * The translucent ROI data used for the edge overlay, one slot per color index.
	 */
	private final byte[][] axialROIShapeDataSurface;

	private final byte[][] coronalROIShapeDataSurface;
	
	private final byte[][] sagittalROIShapeDataSurface;

	/**The pointer to the associated listener*/
	private ROIListener listener;

	/**Flag that indicates that the ROI mask has been edited but not saved to disk*/
	private boolean isDirty;
	
	/**
	 * Holds one bit-mask value per voxel, indexed by x + xDim * (y + yDim * z) using the stored
	 * dimensions.
	 */
	private AbstractROIBuffer roiBuffer;

	/**Flag that indicates that any and all editing functions are locked*/
	private boolean editingDisabled;

	/**Flag that indicates that a redo operation is available*/
	private boolean hasRedo;

	/**Flag that indicates that an undo operation is available*/
	private boolean hasUndo;

	/**The index of the current ROI*/
	private int currentROI;

	/**The currently selected 2D X slice*/
	private int sagittalSelectedSlice;

	/**The currently selected 2D Y slice*/
	private int coronalSelectedSlice;

	/**The currently selected 2D Z slice*/
	private int axialSelectedSlice;
	
	private int undoDirection;

	/**Buffers for working with the ROI mask*/
	private final int[] axialBuffer2;
	/**
	 * Sized xDim * yDim from the stored dimensions.
	 */
	private int[] xyBuffer;
	/**
	 * One larger than the constructor arguments.
	 */
	private final int xDim, yDim, zDim;
	private final int[] axialBuffer;
	
	private Volume loadedROIVolume;
	
	/**
	 * Sized xDim * zDim from the stored dimensions.
	 */
	private int[] xzBuffer;
	/**
	 * Sized yDim * zDim from the stored dimensions.
	 */
	private int[] yzBuffer;
	
	
	/**The value which identifies a NIfTI*/
	public static final int NIFTI_ECODE = 0;

	/**A value indicating that no slices are being displayed at all*/
	public static final int NO_SLICES = -2;

	/**A string describing a MANGO ROI file*/
	public static final String MANGO_ROI_DESCRIPTION = "Mango ROI";

	/** The default kernel size for morphological operations.*/
	public static final int DEFAULT_KERNEL_SIZE = 3;
	
	/**Message indicating that labels were added*/
	public static final String MESSAGE_ADDED = "added";

	/**Message indicating that shape edit overlay was added to ROI mask*/
	public static final String MESSAGE_SHAPE_ADDED = "shape added";

	/**Message indicating that a shape was edited*/
	public static final String MESSAGE_SHAPE_EDITED = "shape edited";

	/**Message indicating that labels were calculated*/
	public static final String MESSAGE_CALCULATED = "calculated";

	/**Message indicating that ROI mask was cleared*/
	public static final String MESSAGE_CLEARED = "cleared";

	/**Message indicating that labels were copied*/
	public static final String MESSAGE_COPIED = "copied";

	/**Message indicating that ROI mask was created*/
	public static final String MESSAGE_CREATED = "created";

	/**Message indicating that ROI mask was dilated*/
	public static final String MESSAGE_DILATED = "dilated";

	/**Message indicating that ROI mask was eroded*/
	public static final String MESSAGE_ERODED = "eroded";

	/**Message indicating that ROI mask was filtered*/
	public static final String MESSAGE_FILTERED = "filtered";

	/**Message indicating that ROI mask was imported*/
	public static final String MESSAGE_IMPORTED = "imported";

	/**Message indicating that ROI mask was loaded*/
	public static final String MESSAGE_LOADED = "loaded";

	/**Message indicating that labels were pasted*/
	public static final String MESSAGE_PASTED = "pasted";

	/**Message indicating that labels were removed*/
	public static final String MESSAGE_REMOVED = "removed";

	/**Message indicating that labels were propagated*/
	public static final String MESSAGE_PROPAGATED = "propagated";

	/**Message indicating that the ROI was preserved*/
	public static final String MESSAGE_PRESERVED = "preserved";

	/**Message indicating that the selected slice ROI shape has been propagated*/
	public static final String MESSAGE_SHAPE_EDIT_PROPAGATED = "shape edit propagated";

	/**Message indicating that the last ROI operation brought the mask back to a previous state*/
	public static final String MESSAGE_UNDONE = "undone";
	
	/** Message indicating that the last ROI operation grew the ROI.*/
	public static final String MESSAGE_GREW = "grew";

	/**Message indicating that the last ROI operation reflected the current hemisphere*/
	public static final String MESSAGE_REFLECTED = "reflected";

	/**Message indicating that the last ROI operation shrink-wrapped the ROI mask*/
	public static final String MESSAGE_SHRINK_WRAPPED = "shrink wrapped";

	/**Value indicating that all slices of a particular dimension are selected*/
	public static final int ALL_SLICES = -1;

	/** Bit flags used in the ROI buffer.*/
	public static final byte DOWN = -128;
	/**
	 * Each flag occupies its own bit (DOWN is 0x80 as a byte), so they can be combined with OR and
	 * tested with AND on one buffer value.
	 */
	public static final byte MASK = 16;
	public static final byte RECENT = 8;
	public static final byte RIGHT = 64;
	public static final byte UNDO = 1;

	/**Tool for adding edits to the ROI image using a rectangle or rectangular prism drawn with the mouse*/
	public static final int ROI_TOOL_EDIT_RECTANGLE = 9;

	/**Tool for adding edits to the ROI image using an ellipse or ellipsoid drawn with the mouse*/
	public static final int ROI_TOOL_EDIT_ELLIPSE = 10;

	/**Tool for adding edits to the ROI image using a line drawn with the mouse*/
	public static final int ROI_TOOL_SHAPE_POLYLINE = 132;

	/**Tool for drawing a line of interest*/
	public static final int ROI_TOOL_LOI = 384;

	/**Tool for placing a point of interest*/
	public static final int ROI_TOOL_POI = 512;
	
	/** Description of finding a region.*/
	public static final String PROGRESS_DESCRIPTION_FIND = "Finding Region";

	/** Description of finding clusters.*/
	public static final String PROGRESS_DESCRIPTION_FIND_CLUSTERS = "Finding Clusters";

	/**Tool for adding rectangular prisms in shape mode*/
	public static final int ROI_TOOL_SHAPE_RECTANGLE = 69;

	/**Tool for adding ellipses or ellipsoids in shape mode*/
	public static final int ROI_TOOL_SHAPE_ELLIPSE = 70;

	/**Tool for erasing cubes from part of the ROI in a rectangular region*/
	public static final int ROI_TOOL_ERASE_RECTANGLE = 17;

	/**Tool for erasing cubes from part of the ROI*/
	public static final int ROI_TOOL_ERASE_ELLIPSE = 18;

	/**Tool for filling the ROI with cubes in a rectangular region*/
	public static final int ROI_TOOL_FILL_RECTANGLE = 37;

	/**Tool for filling the ROI with cubes*/
	public static final int ROI_TOOL_FILL_ELLIPSE = 38;

	/**Tool for adding a shape using the mouse*/
	public static final int ROI_SHAPE = 64;

	/**Flag for rectangular shapes*/
	public static final int ROI_RECTANGLE = 1;

	/**Flag for elliptical shapes*/
	public static final int ROI_ELLIPSE = 2;

	/**Tool for adding a line drawn using the mouse*/
	public static final int ROI_POLYLINE = 128;

	/**Tool for adding edits to the ROI image using all of the cubes found by clicking the mouse*/
	public static final int ROI_TOOL_MAGIC_WAND = 1024;

	/**Tool for preserving contiguous cubes selected in the ROI image*/
	public static final int ROI_TOOL_MAGIC_WAND_PRESERVE = 5120;

	/**Tool for removing contiguous cubes from the ROI image*/
	public static final int ROI_TOOL_MAGIC_WAND_DELETE = 3072;

	/**Tool for dilating existing contiguous cubes in the ROI image*/
	public static final int ROI_TOOL_MAGIC_WAND_DILATE = 17408;

	/**Tool for eroding existing contiguous cubes in the ROI image*/
	public static final int ROI_TOOL_MAGIC_WAND_ERODE = 9216;
	
	/**Tool for copying contiguous cubes within the ROI image.*/
	public static final int ROI_TOOL_MAGIC_WAND_COPY = 33792;

	/**Mode for adding edits to the ROI image using the action drawn with the mouse*/
	public static final int ROI_DRAW = 0x4;

	/**Mode for editing the ROI using the specified left/right magic wand operation*/
	public static final int ROI_EDIT = 0x8;

	/**Mode for erasing cubes from part of the ROI*/
	public static final int ROI_ERASE = 0x10;

	/**Mode for filling the ROI*/
	public static final int ROI_FILL = 0x20;

	/**Tool for adding edits to the ROI image using all of the cubes found by clicking the mouse*/
	public static final int ROI_MAGIC_WAND = 0x400;
	
	/**
	 * Tool constants are ORs of these mode bits. For example, ROI_TOOL_MAGIC_WAND_PRESERVE is
	 * 0x400 | 0x1000 = 5120, ROI_TOOL_MAGIC_WAND_COPY is 0x400 | 0x8000 = 33792, and
	 * ROI_TOOL_SHAPE_RECTANGLE is ROI_SHAPE | ROI_DRAW | ROI_RECTANGLE = 64 + 4 + 1 = 69. Changing
	 * a bit value changes every tool built from it.
	 */
	public static final int ROI_MAGIC_WAND_PRESERVE = 0x1000;

	/**Tool for copying contiguous cubes within the ROI image.*/
	public static final int ROI_MAGIC_WAND_COPY = 0x8000;

	/**Tool for removing contiguous cubes from the ROI image*/
	public static final int ROI_MAGIC_WAND_DELETE = 0x800;

	/**Tool for dilating existing contiguous cubes in the ROI image*/
	public static final int ROI_MAGIC_WAND_DILATE = 0x4000;

	/**Tool for eroding existing contiguous cubes in the ROI image*/
	public static final int ROI_MAGIC_WAND_ERODE = 0x2000;

	/**An empty tool that does not allow editing of the ROI image using the mouse*/
	public static final int ROI_TOOL_NULL = 0;

	/**A list of ROI tool types*/
	public static final List<Integer> ROI_TYPES = CollectionUtilities.immutable(new Integer[]{ROI_TOOL_NULL,
			ROI_TOOL_EDIT_ELLIPSE,
			ROI_TOOL_ERASE_ELLIPSE,
			ROI_TOOL_FILL_ELLIPSE,
			ROI_TOOL_EDIT_RECTANGLE,
			ROI_TOOL_ERASE_RECTANGLE,
			ROI_TOOL_FILL_RECTANGLE,
			ROI_TOOL_SHAPE_RECTANGLE,
			ROI_TOOL_SHAPE_ELLIPSE,
			ROI_TOOL_SHAPE_POLYLINE,
			ROI_TOOL_LOI,
			ROI_TOOL_POI,
			ROI_TOOL_MAGIC_WAND,
			ROI_TOOL_MAGIC_WAND_PRESERVE,
			ROI_TOOL_MAGIC_WAND_DELETE,
			ROI_TOOL_MAGIC_WAND_ERODE,
			ROI_TOOL_MAGIC_WAND_ERODE,
			ROI_TOOL_MAGIC_WAND_COPY});

	/** Bit masks provided by the ROI buffer.*/
	private static final long[] MASKS = AbstractROIBuffer.getMasks();

	/** Action string for adding shapes to the ROI mask. */
	public static final String PROGRESS_DESCRIPTION_ADD = "Adding";

	/** Action string for calculations. */
	public static final String PROGRESS_DESCRIPTION_CALCULATE = "Calculating";

	/** Action string for clearing the ROI mask. */
	public static final String PROGRESS_DESCRIPTION_CLEAR = "Clearing";

	/** Action string for copying ROIs to the clipboard. */
	public static final String PROGRESS_DESCRIPTION_COPY = "Copying";

	/** Action string for dilating ROIs. */
	public static final String PROGRESS_DESCRIPTION_DILATE = "Dilating";

	/** Action string for eroding ROIs. */
	public static final String PROGRESS_DESCRIPTION_ERODE = "Eroding";

	/** Action string for filtering the ROI mask. */
	public static final String PROGRESS_DESCRIPTION_FILTER = "Filtering ROI";

	/** Action string for importing an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_IMPORT = "Importing";

	/** Action string for loading an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_LOAD = "Loading";

	/** Action string for paste after cut operation.*/
	public static final String PROGRESS_DESCRIPTION_PASTE = "Pasting";

	/** Action string for exclusive ROI operations.*/
	public static final String PROGRESS_DESCRIPTION_PRESERVE = "Preserving";

	/** Action string for propagating an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_PROPAGATE = "Propagating";

	/** Action string for reflecting an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_REFLECT = "Reflecting";

	/** Action string for removing from an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_REMOVE = "Removing";

	/** Action string for scanning. */
	public static final String PROGRESS_DESCRIPTION_SCAN = "Scanning";

	/** Action string for shrink wrapping an ROI mask. */
	public static final String PROGRESS_DESCRIPTION_SHRINKWRAP = "Shrink Wrapping";

	/** Action string for undoing editing operations.*/
	public static final String PROGRESS_DESCRIPTION_UNDO = "Undoing";

	/** Action string to use for general updates. */
	public static final String PROGRESS_DESCRIPTION_UPDATE = "Updating";

	/** Action string to use for make ROI updates. */
	public static final String PROGRESS_DESCRIPTION_MAKE = "Making ROI";

	/** Warning for operations that rely on the presence of data.*/
	public static final String WARNING_MESSAGE_NO_DATA = "No data was found in that range!";

	/** Generic warning title for operations that rely on the presence of data.*/
	public static final String WARNING_TITLE = "ROI Operation Warning";

	/** Extension of ROI files saved to disk.*/
	public static final String ROI_FILE_EXTENSION = ".roi";
	
	/**
	 * One Mask per color index, all created in the constructor.
	 */
	private Mask[] rois;
	
	private final Map<Integer,Solid> solidShapeMap;
	
	/**
	 * Marks currentLabel and every label in its seed set. When the manager has no seed set for it,
	 * nothing is marked, not even currentLabel. The array must be long enough for every label
	 * index the set holds.
	 */
	public static void findConnectedLabels(boolean[] labels, EquivalentSetManager eManager,
			int currentLabel){
		final EquivalentSet eSet = eManager.getSeedSet(currentLabel);

		if(eSet != null){
			labels[currentLabel] = true;
			
			final Vector<Integer> labels2 = eSet.getLabels();
			
			final int numItems = labels2.size();
			
			for(int ctr = 0; ctr < numItems; ctr++){
				labels[labels2.get(ctr).intValue()] = true;
			}
		}
	}
	
	/**
	 * Marks the labels of every set holding at least elementsRequired elements and returns how
	 * many sets were kept. Empty sets are never kept, even with a threshold of 0.
	 */
	public static int rejectSmallClusters(boolean[] labels, EquivalentSetManager eManager,
			double elementsRequired){
		final Iterator<EquivalentSet> clusterIt = eManager.getAllSets().iterator();
		
		int retValue = 0;

		while(clusterIt.hasNext()){
			final EquivalentSet eSet = clusterIt.next();
			final int c = eManager.getCountsInSet(eSet);

			if(c >= elementsRequired && c > 0){
				retValue++;
				
				final Vector<Integer> labels2 = eSet.getLabels();
				final int numItems = labels2.size();

				for(int ctr = 0; ctr < numItems; ctr++){
					labels[labels2.get(ctr).intValue()] = true;
				}
			}
		}
		
		return retValue;
	}

	/**
	 * Because this overload takes an int, an int argument selects it, while a double argument
	 * selects the threshold overload above.
	 */
	public static double rejectSmallClusters(boolean[] labels, EquivalentSetManager eManager,
			int clusters){
		final Iterator<EquivalentSet> clusterIt
			= eManager.getAllSetsOrdered().iterator();
		
		int ctr = 0;
		
		double retValue = 0;

		while(clusterIt.hasNext() && ctr < clusters){
			final EquivalentSet eSet = clusterIt.next();
			
			retValue = eManager.getCountsInSet(eSet);
			
			if(retValue > 0){
				ctr++;
				
				final Vector<Integer> labels2 = eSet.getLabels();
				final int numItems = labels2.size();

				for(int ctr2 = 0; ctr2 < numItems; ctr2++){
					labels[labels2.get(ctr2).intValue()] = true;
				}
			}
		}
		
		// This is the count of the last set examined. When the limit is reached, that is the last
		// kept set. When the sets run out first, it may be 0 from a trailing empty set.
		return retValue;
	}
	
	public ROIManager(ROIListener listener, ROIUser user, ROIClipboard editClipboard,
			int xDim, int yDim, int zDim){
		this.listener = listener;
		this.user = user;
		// Each dimension is stored one larger than passed in, and every buffer and offset uses
		// these stored sizes. For example, a constructor argument of 10 for X gives xDim 11, so
		// the offset of (x, y, z) is x + 11 * (y + yDim * z).
		this.xDim = xDim + 1;
		this.yDim = yDim + 1;
		this.zDim = zDim + 1;

		xyBuffer = new int[this.xDim*this.yDim];
		xzBuffer = new int[this.xDim*this.zDim];
		yzBuffer = new int[this.yDim*this.zDim];
		axialBuffer = new int[this.xDim*this.yDim];
		axialBuffer2 = new int[this.xDim*this.yDim];
		undoClipboard = new ROIClipboard();
		redoClipboard = new ROIClipboard();
		this.editClipboard = editClipboard;

		// Built with the stored dimensions, so its offsets match the offset formula used by the
		// mask methods.
		roiBuffer = new ROIByteBuffer(this.xDim, this.yDim, this.zDim);
		
		axialROIShapeData = new byte[64][];
		coronalROIShapeData = new byte[64][];
		sagittalROIShapeData = new byte[64][];
		
		axialROIShapeDataSurface = new byte[64][];
		coronalROIShapeDataSurface = new byte[64][];
		sagittalROIShapeDataSurface = new byte[64][];
		
		axialROIShape = new ROIShape[64];
		coronalROIShape = new ROIShape[64];
		sagittalROIShape = new ROIShape[64];
		axialROIShapeSurface = new ROIShape[64];
		coronalROIShapeSurface = new ROIShape[64];
		sagittalROIShapeSurface = new ROIShape[64];
		
		// The overlay arrays hold 64 entries, so this loop relies on getMaximumColors() being at
		// most 64. A larger value would overrun them.
		for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++){
			axialROIShape[ctr] = new ROIShape(ctr);
			coronalROIShape[ctr] = new ROIShape(ctr);
			sagittalROIShape[ctr] = new ROIShape(ctr);
			axialROIShapeSurface[ctr] = new ROIShape(ctr);
			coronalROIShapeSurface[ctr] = new ROIShape(ctr);
			sagittalROIShapeSurface[ctr] = new ROIShape(ctr);
		}

		// The color index doubles as the array index and as the Mask's own index.
		rois = new Mask[roiBuffer.getMaximumColors()];
		
		for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++){
			rois[ctr] = new Mask(this, ctr);			
		}

		// Sized to the same color count as the masks and overlays.
		labels = new LabelList(roiBuffer.getMaximumColors(), false);

		kernelSize = DEFAULT_KERNEL_SIZE;
		solidShapeMap = new HashMap<>();
	}

	/**
	 * ORs mask into the value at the current time point and stores the result at time point tLoc.
	 * Existing bits are never cleared.
	 */
	public void addMaskValue(int xLoc, int yLoc, int zLoc, int tLoc, long mask) {
		final int offset = xLoc + (xDim * (yLoc + (yDim * zLoc)));
		
		roiBuffer.put(offset, tLoc, roiBuffer.getCurrent(offset) | mask);
	}

	/**
	 * Bits are only ever added here. Existing bits stay set.
	 */
	public void addMaskValue(int xLoc, int yLoc, int zLoc, long mask) {
		final int offset = xLoc + (xDim * (yLoc + (yDim * zLoc)));
		
		roiBuffer.putCurrent(offset, roiBuffer.getCurrent(offset) | mask);
	}
	
	/**
	 * Adds a roiVal mask to the ROI buffer.
	 * 
	 * @param xLoc x coordinate
	 * @param yLoc y coordinate
	 * @param zLoc z coordinate
	 * @param roiVal ROI value to append to mask.
	 * 
	 * @deprecated Use {@link #addMaskValue(int, int, int, long) } instead.
	 * */
	@Deprecated
	public void addROIMaskValue(int xLoc, int yLoc, int zLoc, byte roiVal){
		final int offsetROI = xLoc + (xDim * (yLoc + (yDim * zLoc)));
		final long inited = roiBuffer.getInited();

		// Initializes the mask when any bit of roiVal is not yet marked as initialized in the
		// buffer.
		if((inited & roiVal) != roiVal){
			initROIMask(roiVal);
		}

		// When the buffer has no storage, the value is not written.
		if(roiBuffer.hasBuffer()){
			final long oldMaskData = roiBuffer.getCurrent(offsetROI);

			// Masking with 0xFF stops a negative byte from being sign-extended when widened to
			// long. For example, DOWN (-128) then ORs in 0x80 rather than setting every high bit.
			roiBuffer.putCurrent(offsetROI, oldMaskData | (roiVal & 0xFF));
		}
	}
	
	@Deprecated
	public void addROIMaskValue(int xLoc, int yLoc, int zLoc, int tLoc, byte roiVal){
		final int offsetROI = xLoc + (xDim * (yLoc + (yDim * zLoc)));
		final long inited = roiBuffer.getInited();

		if((inited & roiVal) != roiVal){
			initROIMask(roiVal);
		}

		final long oldMaskData = roiBuffer.getCurrent(offsetROI);
		
		// The old value is read from the current time point but written at tLoc, so bits already
		// set at the current time point are carried into tLoc.
		if(isUsing4dROI()){
			roiBuffer.put(xLoc + (xDim * (yLoc + (yDim * zLoc))), tLoc, oldMaskData | (roiVal & 0xFF));
		}
		else{
			// Without 4D ROI support, tLoc is ignored and the value goes to the current time
			// point.
			addROIMaskValue(xLoc, yLoc, zLoc, roiVal);
		}
	}
	
	/**
	 * Adds a rectangular prism or ellipsoid to the ROI image on a separate thread.
	 * @param startPoint the starting point within the ROI image.
	 * @param sizeX the X size of the shape
	 * @param sizeY the Y size of the shape
	 * @param sizeZ the Z size of the shape
	 * @param originalSize the original size of the shape
	 * @param isCube flag if the shape is a cube
	 * @param isSphere flag if the shape is a sphere
	 */
	public void addShape(final Coordinate startPoint, final int sizeX, final int sizeY, final int sizeZ, 
			final double originalSize, final boolean isCube, final boolean isSphere){
		// Each call starts a new thread and returns before the shape is added. A caller that needs
		// the shape in place afterward should use runAddShape.
		final Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				doAddShape(startPoint, sizeX, sizeY, sizeZ, originalSize, isCube, isSphere);
			}
		}, "ROIManager.addShape() Thread");
		
		workThread.start();
	}
	
	/**
	 * Adds the shape on the calling thread and returns only after doAddShape finishes.
	 */
	public void runAddShape(final Coordinate startPoint, final int sizeX, final int sizeY, 
			final int sizeZ, final double originalSize, final boolean isCube, final boolean isSphere){
		doAddShape(startPoint, sizeX, sizeY, sizeZ, originalSize, isCube, isSphere);
	}
}
