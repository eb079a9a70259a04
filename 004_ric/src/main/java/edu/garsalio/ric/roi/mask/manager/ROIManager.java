package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ConvexHull3D;
import edu.garsalio.ric.roi.EquivalentSet;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIByteBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIIntBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROILongBuffer;
import edu.garsalio.ric.roi.mask.buffers.ROIShortBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageData;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the per-voxel ROI bit masks, the undo and redo clipboards, and per-color shape overlays
 * for the axial, coronal and sagittal views.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
	/**The kernel size used for morphological operations*/
	private int kernelSize;
	
    /**
     * Cluster results keyed by ROI index. This class writes them only through setClusterData.
     */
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
	
	/**
	 * A map of Solid objects which define ellipses or rectangles for
	 * each ROI label
	 */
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
	
	
	@Override
	public void addShape2D(Coordinate startPoint, int sliceDirection, int sizeX, int sizeY, int sizeZ, double originalSize, boolean isSquare, boolean isCircle) {
		// This is read before willUseROI(currentROI) runs, so it reflects whether this ROI's bit
		// was in the used mask before this call. Only in that case is a Solid recorded below.
		boolean addShape = ((roiBuffer.getUsed() & MASKS[currentROI]) == 0L);
		willUseROI(currentROI);
		

		if (isSquare) {
			// The bounds are asymmetric so that even sizes still cover exactly size voxels. For
			// sizeX=5, min=-round(2.5)=-3 and max=5-3-1=1, giving five diffs from -3 to 1. Because
			// diff is start minus counter, that covers columns start-1 to start+3. For sizeX=4 the
			// range is -2 to 1.
			int sizeXfMin = -(int)Math.round(sizeX/2.0);
			int sizeYfMin = -(int)Math.round(sizeY/2.0);
			int sizeZfMin = -(int)Math.round(sizeZ/2.0);
			
			int sizeXfMax = sizeX + sizeXfMin - 1;
			int sizeYfMax = sizeY + sizeYfMin - 1;
			int sizeZfMax = sizeZ + sizeZfMin - 1;
			
			if (sliceDirection == 0) {
				willChangeROI(new ImageBounds(0, xDim-2, 0, yDim-2, startPoint.zInt, startPoint.zInt), false, sliceDirection);

				// The loops stop at xDim-2 and yDim-2, the same inclusive extent given to
				// willChangeROI above.
				for (int ctrY=0; ctrY<yDim-1; ctrY++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						// This is a row-major voxel index. With xDim=yDim=256, voxel (1,2,3) gives
						// 1+256*(2+256*3)=197121.
						int offset = ctrX+(xDim*(ctrY+(yDim*startPoint.zInt)));
						long maskData = roiBuffer.getCurrent(offset);
						// One value is saved for every voxel in the bounds, changed or not, in the
						// same z-y-x order as the region passed to willChangeROI. This keeps the
						// saved values aligned with that region.
						undoClipboard.put(maskData);

						double diffX = startPoint.xInt - ctrX;
						double diffY = startPoint.yInt - ctrY;
						double diffZ = 0;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 1) {
				willChangeROI(new ImageBounds(0, xDim-2, startPoint.yInt, startPoint.yInt, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(startPoint.yInt+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						double diffX = startPoint.xInt - ctrX;
						double diffY = 0;
						double diffZ = startPoint.zInt - ctrZ;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 2) {
				willChangeROI(new ImageBounds(startPoint.xInt, startPoint.xInt, 0, yDim-2, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrY=0; ctrY<yDim-1; ctrY++) {
						int offset = startPoint.xInt+(xDim*(ctrY+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						double diffX = 0;
						double diffY = startPoint.yInt - ctrY;
						double diffZ = startPoint.zInt - ctrZ;

						if (diffX >= sizeXfMin & diffX <= sizeXfMax & diffY >= sizeYfMin & diffY <= sizeYfMax & diffZ >= sizeZfMin & diffZ <= sizeZfMax) {
							maskData |= MASKS[currentROI];
						}
						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		}
		else if (isCircle) {
			Coordinate startCoor = new Coordinate();
			Coordinate currentCoor = new Coordinate();
			
			Volume volume = (Volume)user.getBaseVolume();
			double xSize = volume.getXSize();
			double ySize = volume.getYSize();
			double zSize = volume.getZSize();

			// The circle test works in physical units. Voxel indices are scaled by the voxel size,
			// so voxel x=10 with xSize=0.5 sits at 5.0. The radius (originalSize) is compared in
			// those same units.
			startCoor.setValues(startPoint.xInt*xSize, startPoint.yInt*ySize, startPoint.zInt*zSize);

			double radius = originalSize;
			
			if (sliceDirection == 0) {
				willChangeROI(new ImageBounds(0, xDim-2, 0, yDim-2, startPoint.zInt, startPoint.zInt), false, sliceDirection);

				for (int ctrY=0; ctrY<yDim-1; ctrY++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(ctrY+(yDim*startPoint.zInt)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						currentCoor.setValues(ctrX*xSize, ctrY*ySize, startPoint.zInt*zSize);

						// The comparison is inclusive, so voxels exactly at the radius are added.
						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 1) {
				willChangeROI(new ImageBounds(0, xDim-2, startPoint.yInt, startPoint.yInt, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrX=0; ctrX<xDim-1; ctrX++) {
						int offset = ctrX+(xDim*(startPoint.yInt+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);
						
						currentCoor.setValues(ctrX*xSize, startPoint.yInt*ySize, ctrZ*zSize);

						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
			else if (sliceDirection == 2) {
				willChangeROI(new ImageBounds(startPoint.xInt, startPoint.xInt, 0, yDim-2, 0, zDim-2), false, sliceDirection);

				for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
					for (int ctrY=0; ctrY<yDim-1; ctrY++) {
						int offset = startPoint.xInt+(xDim*(ctrY+(yDim*ctrZ)));
						long maskData = roiBuffer.getCurrent(offset);
						undoClipboard.put(maskData);

						currentCoor.setValues(startPoint.xInt*xSize, ctrY*ySize, ctrZ*zSize);

						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		}
		
		finishedChangingROI("added", MASKS[currentROI], -1);
		
		if (addShape) {
			// Shape code 1 marks a square and 0 a circle.
			Solid solid = new Solid(originalSize, (isSquare) ? 1 : 0);
			solidShapeMap.put(currentROI, solid);
		}
	}
	
	@Override
	public void clear() {
		for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
			axialROIShape[ctr].clear();
			coronalROIShape[ctr].clear();
			sagittalROIShape[ctr].clear();
			axialROIShapeSurface[ctr].clear();
			coronalROIShapeSurface[ctr].clear();
			sagittalROIShapeSurface[ctr].clear();
			
			axialROIShapeData[ctr] = coronalROIShapeData[ctr] = sagittalROIShapeData[ctr] = null;
			axialROIShapeDataSurface[ctr] = coronalROIShapeDataSurface[ctr] = sagittalROIShapeDataSurface[ctr] = null;
		}
		
		// After this the listener and shape arrays are null, so any later call that reaches them
		// throws NullPointerException.
		listener = null;
		sagittalROIShape = coronalROIShape = axialROIShape = sagittalROIShapeSurface = coronalROIShapeSurface = axialROIShapeSurface = null;
		yzBuffer = xzBuffer = xyBuffer = null;
	}
	
	@Override
	public void clear(long mask, boolean skipResetClipboards, boolean sameThread) {
		// These inclusive bounds span the whole volume, one voxel further on each axis than the
		// drawing loops reach.
		clearRegion(new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1), mask, skipResetClipboards, sameThread);
	}
	
	@Override
	public void clear(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, long mask, boolean skipResetClipboards, boolean sameThread) {
		clearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), mask, skipResetClipboards, sameThread);
	}
	
	
	@Override
	public void clearSelected(boolean skipResetClipboards) {
		clearRegion(new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1), roiBuffer.getSelected(), skipResetClipboards, false);
	}
	
	@Override
	public void clearSelected(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean skipResetClipboards, boolean sameThread) {
		// With sameThread the region is cleared directly on the calling thread instead of going
		// through clearRegion.
		if (sameThread) {
			doClearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), roiBuffer.getSelected(), skipResetClipboards);
		}
		else {
			clearRegion(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), roiBuffer.getSelected(), skipResetClipboards, false);
		}
		
	}
	
	@Override
	public void clearUsedROIs() {
		setUsedROIs(0, false);
	}
	
	@Override
	public void close2D(final int sliceNum, final int sliceDirection, final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runClose2D(sliceNum, sliceDirection, kernel, mask);
			}
		}, "ROIManager.close2D() Thread");
		workThread.start();
	}
	
	public void runClose2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		// Closing is dilation followed by erosion with the same kernel. Swapping the order would
		// give an opening instead.
		doDilate2D(sliceNum, sliceDirection, kernel, true, mask);
		doErode2D(sliceNum, sliceDirection, kernel, false, mask);
	}
	
	@Override
	public void close3D(final int kernel, final long mask) {
		// Unlike dilate3D, which builds this buffer on its worker thread, close3D builds it on the
		// caller's thread before the worker starts.
		makeROIFileBuffer3D();
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runClose3D(kernel, mask);
			}
		}, "ROIManager.close3D() Thread");
		workThread.start();
	}
	
	public void runClose3D(int kernel, long mask) {
		doDilate3D(kernel, true, mask);
		doErode3D(kernel, false, mask);
	}
	
	
	@Override
	public void copy(boolean sameThread) {
		// The listener must implement ROIClipboardUser, or this cast throws ClassCastException.
		editClipboard.setCurrentUser((ROIClipboardUser)listener);
		editClipboard.setCopyMask(roiBuffer.getSelected(), roiBuffer.getMaximumColors());
		
		if (user.isMultiSliceMode()) {
			if (sameThread) {
				// A 4D copy records the series length; otherwise the clipboard holds a single
				// volume.
				if (isUsing4dROI()) {
					editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), roiBuffer.getSeriesLength(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
					doCopySeries();
				}
				else {
					editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
					doCopy();
				}
			}
			else {
				Thread workThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (isUsing4dROI()) {
							editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), roiBuffer.getSeriesLength(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
							doCopySeries();
						}
						else {
							editClipboard.setDimensions(getXDim(), getYDim(), getZDim(), 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize(), user.getOrigin());
							doCopy();
						}
					}
				}, "ROIManager.copy() Thread");
				workThread.start();
			}
		}
		else {
			roiBuffer.rewind();
			editClipboard.initializePutting();
			// Editing stays disabled from initializePutting until finishPutting, while the
			// clipboard is filled.
			editingDisabled = true;

			editClipboard.setCopyType(0);
			int sliceDirection = user.getSliceDirection();
			int zMin = 0;
			int zMax;
			int yMin = 0;
			int yMax;
			int xMin = 0;
			int xMax;
			xMax = xDim-1;
			yMax = yDim-1;
			zMax = zDim-1;

			// restrict the copied region to the selected slice of the current view
			if (sliceDirection == 0) {
				zMin = zMax = axialSelectedSlice;
				editClipboard.setDimensions(getXDim(), getYDim(), user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize());
			}
			else if (sliceDirection == 1) {
				yMin = yMax = coronalSelectedSlice;
				editClipboard.setDimensions(getXDim(), getZDim(), user.getBaseVolume().getXSize(), user.getBaseVolume().getZSize());
			}
			else if (sliceDirection == 2) {
				xMin = xMax = sagittalSelectedSlice;
				editClipboard.setDimensions(getYDim(), getZDim(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			}

			for (int ctrZ=zMin; ctrZ<=zMax; ctrZ++) {
				for (int ctrY=yMin; ctrY<=yMax; ctrY++) {
					for (int ctrX=xMin; ctrX<=xMax; ctrX++) {
						editClipboard.put(roiBuffer.getCurrent(ctrX+(xDim*(ctrY+(yDim*ctrZ)))));
					}
				}
			}

			editClipboard.finishPutting();
			editingDisabled = false;
		}
		
		editClipboard.setLabels(labels.getLabelModelCopy());
	}
	
	@Override
	public void deselectAll() {
		deselectAll(true);
	}
	
	@Override
	public void dilate2D(final int sliceNum, final int sliceDirection, final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runDilate2D(sliceNum, sliceDirection, kernel, mask);
			}
		}, "ROIManager.dilate2D() Thread");
		workThread.start();
	}
	
	public void runDilate2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		doDilate2D(sliceNum, sliceDirection, kernel, true, mask);
	}
	
	@Override
	public void dilate3D(final int kernel, final long mask) {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runDilate3D(kernel, mask);
			}
		}, "ROIManager.dilate3D() Thread");
		workThread.start();
	}
	
	public void runDilate3D(int kernel, long mask) {
		makeROIFileBuffer3D();
		doDilate3D(kernel, true, mask);
	}
	
	@Override
	public void doClusterROI(ClusterRejectionData data, int[] clusterDataMap, Map<Integer, ClusterStat> clusterMap, long colorMask, long clearMask, int increaseColors) {
		ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Making ROI");
		// Colors are only grown when more are requested than the buffer currently holds.
		boolean doIncreaseColors = increaseColors > roiBuffer.getMaximumColors();
		
		pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ(), doIncreaseColors);
		
		if (doIncreaseColors) {
			pb.setIndeterminateMode(true);
			increaseColors(increaseColors);
			pb.setIndeterminateMode(false);
		}
		
		if (colorMask != 0) {
			for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
				// Bit ctr of colorMask selects ROI ctr, so 0b101 marks ROIs 0 and 2. The limit is
				// read after increaseColors, so any newly added colors are included.
				if (((colorMask>>>ctr)&0x1) == 1) {
					willUseROI(ctr);
				}
			}
		}
		else {
			willUseROI(currentROI);
		}
		
		willChangeROI(bounds, false, 0);

		for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
			pb.setValue(ctrZ);
			
			for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
				for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
					int offsetROI = ctrX+(xDim*(ctrY+(yDim*ctrZ)));
					long oldMaskData = roiBuffer.getCurrent(offsetROI);
					undoClipboard.put(oldMaskData);

					int label = data.buffer.get(offsetROI);
					// Every label value in data.buffer must index into clusterDataMap. A cluster
					// id absent from clusterMap yields null, and that voxel only loses its
					// clearMask bits.
					int clusterId = clusterDataMap[label];
					ClusterStat cluster = clusterMap.get(clusterId);

					// The clearMask bits are dropped from every voxel in the bounds before any
					// cluster color is added. For example, old=0b0110 with clearMask=0b0010 gives
					// 0b0100, and a cluster with roiColor 0 then yields 0b0101.
					long roiData = (oldMaskData&~clearMask);

					if (cluster != null) {
						int roiIndex = currentROI;
						// A roiColor of -1 means the cluster goes to the current ROI.
						if (cluster.roiColor != -1) {
							roiIndex = cluster.roiColor;
						}
						roiData |= MASKS[roiIndex];
					}

					roiBuffer.putCurrent(offsetROI, roiData);
				}
			}
		}
		
		updateUsedROIs(clearMask);
		// With no explicit colorMask, only the current ROI is reported as changed.
		finishedChangingROI("created", (colorMask != 0) ? colorMask : MASKS[currentROI], -1);
		
		pb.setValue(pb.getMax());
	}
	
	@Override
	public void doFilterClusterROI(ClusterRejectionData crd, int roiColor) {
		ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		willChangeROI(bounds, false, 0);
		
		ProgressMeter pb = user.makeProgressMeter();
		
		pb.setDescription("Filtering ROI");
		pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ());

		for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
			pb.setValue(ctrZ);
			
			for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
				for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
					int offsetROI = ctrX+(xDim*(ctrY+(yDim*ctrZ)));
					long oldMaskData = roiBuffer.getCurrent(offsetROI);
					undoClipboard.put(oldMaskData);

					int value = crd.buffer.get(offsetROI);
					// Only voxels whose value is not in crd.contains lose the roiColor bit; the
					// rest are not written. Undo still saves every voxel in the bounds.
					if (!crd.contains[value]) {
						roiBuffer.putCurrent(offsetROI, oldMaskData&~MASKS[roiColor]);
					}
				}
			}
		}

		finishedChangingROI("filtered", MASKS[roiColor], -1);
		pb.setValue(pb.getMax());
	}

	////////////publically available routines

    /**
     * Refreshes ROIs in a specified range using an specified lesion for a mask.
     *
     * @param bounds
     *            the bounds to operate within.
     * @param thresholdMin
     *            the minimum to threshold
     * @param thresholdMax
     *            the maximum to threshold
     * @param useBounds
     *            flag specifying if mask should be used
     * @param boundMask
     *            the bound a mask
     * @param color
     *            the color to refresh
     */
    public void doMakeBoundRangeROI(ImageBounds bounds, double thresholdMin, double thresholdMax, boolean useBounds,
                                    long boundMask, int color)
    {
        VolumeData volData = new VolumeData(user);

        willUseROI(color);
        // Announced before the first write so the change covers the voxels written below.
        willChangeROI(bounds, false, 0);
        ProgressMeter pb = null;
        boolean showProgress = needsProgressMeter();
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            // The meter runs from minZ to maxZ because the loop reports ctrZ as its value.
            pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ());
        }
        // color must be a valid index into MASKS; the inverse clears only this ROI's bit and keeps
        // the other ROIs.
        long roiMask = MASKS[color];
        long roiMaskInverse = ~roiMask;


        for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            if (showProgress)
                pb.setValue(ctrZ);
            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                    // Linear index in x-fastest order. For example, with xDim = yDim = 256, voxel
                    // (3, 2, 1) maps to 3 + 256 * (2 + 256 * 1) = 66051.
                    int offsetROI = ctrX + xDim * (ctrY + yDim * ctrZ);
                    long oldMaskData = roiBuffer.getCurrent(offsetROI);
                    // The old value is recorded for every visited voxel, in z-y-x order, before
                    // the write, so the clipboard holds the state prior to the change.
                    undoClipboard.put(oldMaskData);

                    double current = volData.getValue(ctrX, ctrY, ctrZ);

                    // When useBounds is set, a voxel qualifies only if it already carries at least
                    // one bit of boundMask.
                    if ((current <= thresholdMax) && (current >= thresholdMin) && (!useBounds || (oldMaskData & boundMask) != 0)) {
                        roiBuffer.putCurrent(offsetROI, oldMaskData | roiMask);
                    }
                    else {    // clear ROI if not within threshold range
                        // Clearing the bit outside the range means the result replaces this ROI
                        // inside the bounds instead of adding to it.
                        roiBuffer.putCurrent(offsetROI, oldMaskData & roiMaskInverse);
                    }

                }
            }
        }
        // Called only after all writes are done.
        finishedChangingROI("created", MASKS[color], -1);
        if (showProgress)
            pb.setValue(pb.getMax());
    }


	/**
	 * Creates a convex hull region of interest, either around the voxels within the threshold or around an existing ROI.
	 *
	 * @param bounds the bounds of the image
	 * @param thresholdMinPercentMaxVal the minimum threshold; a percentage of the maximum when isDynamicThreshold is true
	 * @param thresholdMaxPercentMaxVal the maximum threshold; a percentage of the maximum when isDynamicThreshold is true
	 * @param thresholdValues if true the maximum threshold is applied as well
	 * @param excludeZero whether to exclude zeros
	 * @param isSliceOnly whether the hull is built slice by slice
	 * @param isSeries if true consider all the timepoints
	 * @param isDynamicThreshold whether to compute threshold dynamically on every timepoint
	 */
	public void doMakeConvexHullROI(final ImageBounds bounds, double thresholdMinPercentMaxVal, double thresholdMaxPercentMaxVal,
		final boolean thresholdValues, final boolean excludeZero, final boolean isSliceOnly, final boolean within,
		final long roiToTraceMask, final int withinOutputColor, final boolean isSeries, boolean isDynamicThreshold)
	{
		final VolumeData volData = new VolumeData(user);

		double min = thresholdMinPercentMaxVal;
		double max = thresholdMaxPercentMaxVal;

		if (within)
			willUseROI(withinOutputColor);
		else
			willUseROI(currentROI);

		willChangeROI(bounds, isSeries, 0);

		// These keep the percentages, because min and max are overwritten on every time point when
		// the threshold is dynamic.
		final double thresholdMinPercentMax = min;
		final double thresholdMaxPercentMax = max;

		// In series mode the meter tracks time points, and the per-slice meter is turned off so
		// that only one meter is shown.
		final boolean showProgressSeries = isSeries;
		final boolean showProgress = !showProgressSeries && needsProgressMeter();

		ProgressMeter pb = null;

		if (showProgress) {
			pb = user.makeProgressMeter();
			pb.setDescription("Making ROI");
			// This meter spans 0 to zDim, while the z loop reports values from the given bounds.
			pb.start(0, 0, zDim);
		}
		else if (showProgressSeries) {
			pb = user.makeProgressMeter();
			pb.setDescription("Making ROI");
			pb.start(0, 0, bounds.getMaxT());
		}

		for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
			if (showProgressSeries)
				pb.setValue(ctrT);

			// With a 3D ROI every time point writes to t = 0. The hull code only ORs bits in, so
			// in series mode the results of all time points accumulate in that one frame.
			int roiT = isUsing4dROI() ? ctrT : 0;

			if (isDynamicThreshold) {
				volData.findVolumeRange(ctrT);

				// Percentages become absolute values per time point. For example, a maximum of 500
				// with 20 and 80 percent gives min 100 and max 400. Without the dynamic flag, min
				// and max stay as passed.
				min = volData.getMax() * (thresholdMinPercentMax / 100d);
				max = volData.getMax() * (thresholdMaxPercentMax / 100d);
			}

			if (showProgress)
				pb.setIndeterminateMode(true);

			//do the actual work, create the convex hull
			ConvexHull3D ch = new ConvexHull3D(this, user);

			if (within) //if the within state, then just use the previous ROIs
				ch.makeConvexHullROI(isSliceOnly, isSeries, ctrT, roiToTraceMask);
			else //we can roll through some or all of the volume
				ch.makeConvexHull(min, max, thresholdValues, excludeZero, isSliceOnly, ctrT, roiBuffer.getSelected());

			ImageBounds chBounds = ch.getBounds();

			if (showProgress)
				pb.setIndeterminateMode(false);

			//now iterate through the bounds and pixels of the volume and add in the section of the ROI we need
			for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
				if (showProgress)
					pb.setValue(ctrZ);

				for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
					for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
						int offsetROI = ctrX + xDim * (ctrY + yDim * ctrZ);
						long oldMaskData = roiBuffer.get(offsetROI, roiT);
						undoClipboard.put(oldMaskData);

						// Voxels of the traced ROI always get the output bit, and hull voxels get
						// it too. Existing bits are never removed.
						if (within) {
							if ((oldMaskData & roiToTraceMask) != 0)
								roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[withinOutputColor]);

							else if (chBounds.inBounds(ctrX, ctrY, ctrZ) && ch.intersects(ctrX, ctrY, ctrZ))
								roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[withinOutputColor]);
						}

						else {
							double value = volData.getValue(ctrX, ctrY, ctrZ, ctrT);

							// Voxels in range are always added. Others are added only inside the
							// hull, and the cheap box test runs before intersects. Nothing is ever
							// cleared.
							if (
								(value >= min)
								&& (!thresholdValues || (value <= max))
								&& (!excludeZero || (value != 0))
							) {
								roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[currentROI]);
							}
							else if (chBounds.inBounds(ctrX, ctrY, ctrZ) && ch.intersects(ctrX, ctrY, ctrZ)) {
								roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[currentROI]);
							}
						}
					}
				}
			}
		}

		finishedChangingROI("created", within ? roiToTraceMask : MASKS[currentROI], -1);

		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
	}


    /**
     * Refreshes ROIs in a specified range and specified mask.
     *
     * @param bounds
     *            the bounds to work in
     * @param thresholdMinVal
     *            the minimum val to threshold
     * @param thresholdMaxVal
     *            the max val to threshold
     * @param excludeZero
     *            wether to disregard zeros
     * @param isSeries
     *            flag specifying if mask is series
     */
    public boolean doMakeRangeROI(ImageBounds bounds, double thresholdMinVal, double thresholdMaxVal, boolean excludeZero,
                                  boolean isSeries, boolean isDynamicThreshold)
    {
        return doMakeRangeROI(bounds, thresholdMinVal, thresholdMaxVal, excludeZero, false, isSeries, isDynamicThreshold);
    }


	/**
	 * Creates a "shrink wrapped" ROI from a given lesion.
	 *
	 * @param percentMin the minimum threshold
	 * @param percentMax the maximum threshold
	 * @param within whether we're confined to an inner ROI
	 * @param directionValue the slice direction (axial, coronal, sagittal)
	 */
	public boolean doMakeShrinkWrap(double percentMin, double percentMax, boolean excludeZero, boolean within, long roiToTraceMask,
	int withinOutputbuffer, int directionValue, boolean isSeries, boolean isDynamicThreshold)
	{
		// Same extent as getImageBounds.
		ImageBounds bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);

        if (within)
            willUseROI(withinOutputbuffer);
        else
            willUseROI(currentROI);
        willChangeROI(bounds, isSeries, directionValue);
		// 0 selects axial and 1 coronal; any other value falls through to sagittal.
		if (directionValue == 0)
            return doMakeShrinkWrapAxial(percentMin, percentMax, bounds, false, within, roiToTraceMask, withinOutputbuffer, excludeZero, isSeries, isDynamicThreshold);
		else if (directionValue == 1)
            return doMakeShrinkWrapCoronal(percentMin, percentMax, bounds, false, within, roiToTraceMask, withinOutputbuffer, excludeZero, isSeries, isDynamicThreshold);
		else
            return doMakeShrinkWrapSagittal(percentMin, percentMax,bounds, false, within, roiToTraceMask, withinOutputbuffer, excludeZero, isSeries, isDynamicThreshold);
	}


    /**
     * Refresh ROIs in a specified range using an specified lesion ROI.
     *
     * @param bounds
     *            bounds bounds to stay within
     * @param threshold
     *            the threshold
     * @param excludeZero
     *            flag specifying to ignore zeros
     * @param isSeries
     *            flag specifying if mask is series (4d)
     */
    public boolean doMakeThresholdROI(ImageBounds bounds, double threshold, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        return doMakeThresholdROI(bounds, threshold, excludeZero, false, isSeries, isDynamicThreshold);

    }

	/**
	 * Creates a "shrink wrapped" ROI from a given lesion.
	 *
	 * @param percentMin
	 *            the minimum threshold.
	 * @param percentMax
	 *            the maximum threshold.
	 * @param excludeZero
	 *            whether to exclude zeros.
     */
    public boolean doShrinkWrap3d(double percentMin, double percentMax, Volume vol, boolean within, long roiToTraceMask,
                                  int withinOutputColor, boolean excludeZero, boolean showProgress,
                                  boolean isSeries, boolean isDynamicThreshold)
	{
        // One-element array used as an out parameter that the component search fills in. In series
        // mode every time point shares it, and the value is returned at the end.
        boolean[] foundData = new boolean[1];
        ImageBounds bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);

        if (within)
            willUseROI(withinOutputColor);
        else
            willUseROI(currentROI);
        willChangeROI(bounds, isSeries, 0);
        boolean showProgressSeries = isSeries;
        // The per-slice meter is suppressed in series mode, and the search below gets null instead
        // of the meter.
        showProgress &= !showProgressSeries;


        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Finding Region");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Finding Region");
            pb.start(0, 0, bounds.getMaxT());
        }


		for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
			if (showProgressSeries) {
				pb.setDescription("Shrink Wrapping");
				pb.setValue(ctrT);
			}

            int roiT = isUsing4dROI() ? ctrT : 0;


			ImageBounds boundsROI = null;

            if (within) {
                // With within set, the search is limited to the bounds of the traced ROI at this
                // time point.
                boundsROI = roiBuffer.getROIBounds(roiToTraceMask, roiT);
			}
			else {
				boundsROI = new ImageBounds(bounds);
			}

			//make sure we have our time boundary
			boundsROI.setRangeT(ctrT, ctrT);

			boolean contains[] = null;
            contains = findSetOfConnectedLabelsShrinkWrap3D(percentMin, percentMax, boundsROI, showProgressSeries ? null : pb,
				excludeZero, foundData, isDynamicThreshold, within, roiToTraceMask);

			if (showProgress)
				pb.setDescription("Shrink Wrapping");
			//now split
			IntBuffer storageBuffer = workBuffer.asIntBuffer();
			int[] slice = getResetSliceBuffer(0);

			storageBuffer.rewind();

			for (int ctrZ = 0; ctrZ <= bounds.getMaxZ(); ctrZ++) {
				int offsetROIZ = xDim * yDim * ctrZ;

				if (showProgress)
					pb.setValue(ctrZ);
				storageBuffer.get(slice);

				for (int ctrY = 0; ctrY <= bounds.getMaxY(); ctrY++) {
					int offsetROIY = xDim * ctrY;

					for (int ctrX = 0; ctrX <= bounds.getMaxX(); ctrX++) {
						// offsetROI indexes within the current slice of labels, while
						// offsetROIByteArray adds the z offset to index the whole ROI volume.
						int offsetROI = ctrX + offsetROIY;
                        int offsetROIByteArray = offsetROI + offsetROIZ;

                        long oldMaskData = roiBuffer.get(offsetROIByteArray, roiT);

                        undoClipboard.put(oldMaskData);

                        if (within) {
							// contains[label] is true for components that lie in the wrapped-out
							// region, and those voxels lose the output bit. Every other voxel
							// gains it, so every voxel in the volume is either set or cleared.
							if (!contains[slice[offsetROI]])
								roiBuffer.put(offsetROIByteArray, roiT, oldMaskData | MASKS[withinOutputColor]);
							else
								roiBuffer.put(offsetROIByteArray, roiT, oldMaskData & ~MASKS[withinOutputColor]);
						}
						else {
							if (!contains[slice[offsetROI]])
								roiBuffer.put(offsetROIByteArray, roiT, oldMaskData | MASKS[currentROI]);
							else
								roiBuffer.put(offsetROIByteArray, roiT, oldMaskData & ~MASKS[currentROI]);
						}
					}
				}
			}
		}
		finishedChangingROI("shrink wrapped", within ? roiToTraceMask : MASKS[currentROI], -1);
		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
        return foundData[0];
	}


    public void erode2D(final int sliceNum, final int sliceDirection, final int kernel, final long mask)
    {
        // Runs on a new thread and returns at once. Nothing shown here serializes two erosions
        // started together.
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runErode2D(sliceNum, sliceDirection, kernel, mask);
            }
        }, "ROIManager.erode2D() Thread");

        workThread.start();
    }


    public void runErode2D(int sliceNum, int sliceDirection, int kernel, long mask) {
        doErode2D(sliceNum, sliceDirection, kernel, true, mask);
    }


    public void erode3D(final int kernel, final long mask) {
        // Runs on a new thread and returns at once, without waiting for the erosion.
        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                runErode3D(kernel, mask);
            }
        }, "ROIManager.erode3D() Thread");

        workThread.start();
    }

    /**
     * Erodes the ROI data into the FileBuffer by a specified kernel size.
     *
     * @param kernel
     *            the kernel size
     */
    public void runErode3D(int kernel, long mask) {
        // The file buffer is built before the erosion that uses it.
        makeROIFileBuffer3D();
        doErode3D(kernel, true, mask);
    }


    /**
     * Finds disjoint regions of a specified ROI.
     *
     * @param storageBuffer where to put the data
     * @param equivSetManager the set manager to keep track of what belongs to what
     */
    public int findComponentMapROI(int indexToUse, IntBuffer storageBuffer, EquivalentSetManager equivSetManager) {
        ROIData volData = new ROIData(this, MASKS[indexToUse]);
        // A threshold of 1 on data for only this ROI's bit, with no negative search.
        return findComponentMap(1, false, storageBuffer, equivSetManager, volData);
    }


	/**
	 * Finds disjoint regions in a volume.
	 *
	 * @param min the minimum value to use for ROI generation
	 * @param isNegative whether to search negative values
	 */
    public int findComponentMapVolume(double min, boolean isNegative, Volume vol, IntBuffer storageBuffer,
                                      EquivalentSetManager equivSetManager)
	{
        VolumeData volData = new VolumeData(user, vol);
        return findComponentMap(min, isNegative, storageBuffer, equivSetManager, volData);
	}


	public long findMaxBitValue() {
        return roiBuffer.findMaxBitValue();
    }

	/**
	 * Searches for the first set of masks in this ROI.
	 *
	 * @param startLoc the 3d or 4d coordinate to start the search from
	 * @return the location found
	 */
    public Coordinate4D findROI(int roiNum, Coordinate startLoc, int direction, boolean useRedCoord) {
        // roiNum is a bit index from 0 to 63.
        long mask = 1L << roiNum;
        boolean isSeries = isUsing4dROI();

        int maxT = isSeries ? roiBuffer.getSeriesLength() - 1 : 0;

        int startT = 0, startZ = 0, startY = 0, startX = 0;
        if (startLoc != null) {
            if (isSeries && (startLoc instanceof Coordinate4D)) {
                Coordinate4D coord = (Coordinate4D) startLoc;

                // The search starts just past the given point unless useRedCoord is set, in which
                // case the point itself is checked first. In 4D only the time point moves, and the
                // spatial start stays at 0.
                startT = coord.seriesPoint + (useRedCoord ? 0 : 1);
            } else {
                if (direction == 0) {
                    startZ = startLoc.zInt + (useRedCoord ? 0 : 1);

                } else if (direction == 1) {
                    startY = startLoc.yInt + (useRedCoord ? 0 : 1);
                } else if (direction == 2) {
                    startX = startLoc.xInt + (useRedCoord ? 0 : 1);
                }
                // else must be from top down
            }
        }

        // The start offsets apply on every pass of the outer loops, not only on the first one.
        for (int ctrT = startT; ctrT <= maxT; ctrT++) {
            for (int ctrZ = startZ; ctrZ < zDim; ctrZ++) {
                int offsetZ = xDim * yDim * ctrZ;

                for (int ctrY = startY; ctrY < yDim; ctrY++) {
                    int offsetY = xDim * ctrY;

                    for (int ctrX = startX; ctrX < xDim; ctrX++) {
                        long maskVal = roiBuffer.get(ctrX + offsetY + offsetZ, ctrT);
                        if ((maskVal & mask) != 0) {
                            return new Coordinate4D(ctrX, ctrY, ctrZ, ctrT);
                        }

                    }
                }
            }
        }

        boolean startingFromTop = startLoc == null;

        // This wraps around once: the retry starts from the top with a null start, so the
        // recursion ends there.
        if (!startingFromTop) {
            // If we got to here, then we didn't find it below our start point, but we didn't start from the top. Try from top.
            return findROI(roiNum, null, -1, useRedCoord);
        }

        //  This only returns null if we already checked the full range.
        return null;
    }


    public ROI getROI(int color) {
        return rois[color];
    }


    public List<ROI> getSelectedMasks() {
        List<ROI> someROIs = new ArrayList<>();
        long selectedROIs = roiBuffer.getSelected();
        // Only bits below getMaximumColors are considered.
        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr ++) {
            if ((selectedROIs & (1L << ctr)) != 0) { //selected
                someROIs.add(rois[ctr]);
            }
        }
        return someROIs;
    }


    public List<ROI> getUsedMasks() {
        List<ROI> someROIs = new ArrayList<>();
        long usedROIs = roiBuffer.getUsed();
        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr ++) {
            if ((usedROIs & (1L << ctr)) != 0) { //used
                someROIs.add(rois[ctr]);
            }
        }
        return someROIs;

    }


    public AbstractROIBuffer getBuffer() {
        return roiBuffer;
    }


    public ROIClipboard getClipboard() {
        return undoClipboard;
    }


	/**
	 * Synchronized because cluster data may be read from worker threads such as the erosion
	 * threads.
	 */
	public synchronized ClusterRejectionData getClusterData(int index) {
		return clusterData.get(index);
	}


    public int getCurrentROI() {
        return currentROI;
    }

    /**
     * Gets the highest bit that's being used by the ROI system.
     *
     * @return the highest used index, or 0 if none is used
     */
    public int getHighestUsedIndex() {
        // A result of 0 is returned both when no ROI is used and when only bit 0 is used.
        int highest = 0;
        long usedROIs = roiBuffer.getUsed();
        // All 64 bits are scanned, not only getMaximumColors.
        for (int ctr = 0; ctr < 64; ctr ++) {
            if ((usedROIs & (1L << ctr)) != 0) { //used
                highest = ctr;
            }
        }
        return highest;
    }


	/**
	 * Return this ROI bounds.
	 *
	 * @return the bounds.
	 */
    public ImageBounds getImageBounds() {
        return new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);
    }


    public int getIndexForLabel(String label) {
        int length = labels.getLength();
        for (int ctr = 0; ctr < length; ctr++) {
            // The stored label is compared, or the default name when the stored one is blank. The
            // result is -1 when no label matches.
            if (getLabel(ctr, ROIDefaultLabels.getDefaultLabelBitPlaneOrder(ctr, length)).equals(label)) {
                return ctr;
            }
        }
        return -1;
    }


    public int getKernelSize() {
        return kernelSize;
    }


    @Override
    public String getLabel(int index, String defaultStr) {
        String label = labels.getLabel(index);
        // Blank labels, including whitespace-only ones, fall back to the default.
        if (StringUtils.isBlank(label)) {
            return defaultStr;
        }
        return label;
    }


	/**
	 * Gets the label buffer.
	 *
	 * @return the label buffer
	 */
	public ByteBuffer getLabelBuffer() {
		return workBuffer;
	}


    public byte[] getLabelData() {
        return labels.getData();
    }


    public LabelList getLabels() {
        return labels;
    }


    public Volume getLoadedROIVolume() {
        return loadedROIVolume;
    }


	/**
	 * Gets the mask value at a location of the current ROI buffer.
	 *
	 * @param xLoc x coordinate
	 * @param yLoc y coordinate
	 * @param zLoc z coordinate
	 * @return mask value
	 */
    public long getMaskValue(int xLoc, int yLoc, int zLoc) {
        return roiBuffer.getCurrent(xLoc + xDim * (yLoc + yDim * zLoc));
    }


    public long getMaskValue(int xLoc, int yLoc, int zLoc, int tLoc) {
        return roiBuffer.get(xLoc + xDim * (yLoc + yDim * zLoc), tLoc);
    }


    @Override
    public int getMaximumColors() {
        return roiBuffer.getMaximumColors();
    }


    public int getNumSelected() {
        int count = 0;
        long selectedROIs = roiBuffer.getSelected();
        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr ++) {
            if ((selectedROIs & (1L << ctr)) != 0) { //selected
                count++;
            }
        }
        return count;
    }


    public int getNumUsed() {
        int count = 0;
        long usedROIs = roiBuffer.getUsed();
        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr ++) {
            if ((usedROIs & (1L << ctr)) != 0) { //used
                count++;
            }
        }
        return count;
    }


    public ImageBounds getROIBounds(long mask) {
        return roiBuffer.getROIBoundsCurrent(mask);
    }


    public Color getROIColor(int index) {
        return ROIColor.getColor(index);
    }


    @Override
    public AbstractROIBuffer getROIDataBuffer() {
        return roiBuffer;
    }


    public String getROILabel(int index) {
        return getLabel(index,
            ROIDefaultLabels.getDefaultLabelDisplayOrder(index, roiBuffer.getMaximumColors()));
    }


    /** Returns the first byte buffer of the ROI buffer. */
    @Deprecated
    public ByteBuffer getROIMaskBuffer() {
        return roiBuffer.getByteBuffers()[0];
    }


    /**
     * Returns the current data value for a given x,y,z coordinate location, or 0 if there is no buffer.
     */
    @Deprecated
    public byte getROIMaskValue(int xLoc, int yLoc, int zLoc) {
        byte retval = 0;

        if (roiBuffer.hasBuffer())
            retval = (byte) roiBuffer.getCurrent(xLoc + xDim * (yLoc + yDim * zLoc));

        return retval;
    }


    @Deprecated
    public byte getROIMaskValue(int xLoc, int yLoc, int zLoc, int tLoc) {
        byte retval = 0;

        // A 3D ROI ignores tLoc and reads the single frame.
        if (isUsing4dROI())
            retval = (byte) roiBuffer.get(xLoc + xDim * (yLoc + yDim * zLoc), tLoc);
        else
            retval = getROIMaskValue(xLoc, yLoc, zLoc);

        return retval;
    }


    /**
     * Gets the indices of the selected masks as a vector.
     *
     * @param currentLast Whether current mask should be at the end
     * @param currentFirst Whether the current mask should be at the beginning
     */
    public Vector<Integer> getSelectedIndices(boolean currentLast, boolean currentFirst) {
        Vector<Integer> indices = new Vector<Integer>();
        long selectedROIs = roiBuffer.getSelected();


        boolean currentUsed = false;
        // Indices come out in ascending bit order. The current ROI is moved to the end or the
        // front when requested, and currentLast wins if both flags are set. It is added only if it
        // is selected.
        for (int ctr = 0; ctr < 64; ctr++) {
            if ((selectedROIs & (1L << ctr)) != 0) { //selected
                if (ctr == currentROI) {
                    if (currentLast || currentFirst)
                        currentUsed = true;
                    else
                        indices.add(ctr);
                }
                else
                    indices.add(ctr);
            }
        }

        if (currentUsed) {
            if (currentLast)
                indices.add(currentROI);
            else
                indices.add(0, currentROI);
        }

        return indices;
    }


    public long getSelectedMask() {
        return roiBuffer.getSelected();
    }


    public long getAvailableMask() {
        // Falls back to the used ROIs when nothing is selected.
        if (getSelectedMask() != 0)
            return getSelectedMask();
        else
            return getUsedMask();
    }
	
	/**
	 * Returns the selected ROIs that have at least one voxel in the box. All bounds are inclusive
	 * and must lie inside the volume.
	 */
	public long getSelectedMaskInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		long selectedMaskInRange = 0;
		
		long selectedROIs = roiBuffer.getSelected();
		
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			int offsetZ = xDim * yDim * ctrZ;
			for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
				int offsetY = xDim * ctrY;
				for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
					selectedMaskInRange |= roiBuffer.getCurrent(ctrX + offsetY + offsetZ) & selectedROIs;
					
					// Scanning stops once every selected ROI has been seen. With nothing selected,
					// this returns 0 after the first voxel.
					if(selectedMaskInRange == selectedROIs) {
						return selectedROIs;
					}
				}
			}
		}
		
		return selectedMaskInRange;
	}
	
	@Deprecated
	public byte getSelectedROIs() {
		// The byte cast keeps only the first eight ROIs; selections above that are dropped.
		return (byte)roiBuffer.getSelected();
	}
	
	public int getSelectedSlice(int sliceDirection) {
		// Any direction other than 0 or 1 is treated as sagittal.
		if (sliceDirection == 0) {
			return axialSelectedSlice;
		} else if (sliceDirection == 1) {
			return coronalSelectedSlice;
		} else {
			return sagittalSelectedSlice;
		}
	}
	
	public ROIShape[] getShape(int sliceNum, int sliceDirection, AffineTransform transform) {
		return getShape(sliceNum, sliceDirection, transform, -1, false);
	}
	
	// Bit 16 of each shape data byte marks a voxel inside the ROI; rows are filled one ahead of path tracing.
	public ROIShape[] getShape(int sliceNum, int sliceDirection, AffineTransform transform, int roiNum, boolean surface) {
		ROIShape[] returnShape = null;
		
		boolean hasClusterData = hasClusterData();

		long used = roiBuffer.getUsed();
		
		if (sliceDirection == 0) {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = axialROIShapeSurface;
				data = axialROIShapeDataSurface;
			}else {
				shape = axialROIShape;
				data = axialROIShapeData;
			}
			
			// roiNum -1 prepares every color slot up to the buffer maximum. Any other value is
			// used directly as an array index, so it must be below the shape array length.
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			final int bufferOffsetSlice = sliceNum * xDim * yDim;
			
			for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
				int sliceOffsetY = xDim * ctrY;
				int bufferOffsetY = xDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = ctrX + bufferOffsetY + bufferOffsetSlice;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							// used is read once at the start. ROIs missing from it are skipped and
							// their data is left untouched.
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									// Clearing everything but bit 0 before re-testing stops a
									// voxel that has left the ROI from keeping its inside mark
									// from an earlier call.
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										// With cluster data for this ROI, the voxel is marked
										// unless a contains table exists, hiding is off, and the
										// table entry for the value read from the cluster buffer
										// at this voxel is false. That value must be a valid index
										// into contains.
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= MASK;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= MASK;
												}
											}
										}else {
											data[ctr][offset] |= MASK;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = ctrX + bufferOffsetY + bufferOffsetSlice;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + xDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + xDim] |= MASK;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + xDim] |= MASK;
											}
										}
									}else {
										data[ctr][offset + xDim] |= MASK;
									}
								}

								// Row ctrY is traced only after row ctrY + 1 was refreshed in this
								// same pass. The last row is filled but never passed to the path
								// builder, and a slice one row high is neither cleared nor traced.
								if ((data[ctr][offset] & MASK) == MASK) {
									makeAxialPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		} else if (sliceDirection == 1) {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = coronalROIShapeSurface;
				data = coronalROIShapeDataSurface;
			}else {
				shape = coronalROIShape;
				data = coronalROIShapeData;
			}
			
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			// Coronal slices fix y at sliceNum, so a data row of width xDim maps to consecutive x,
			// and the next row down is the next z, xDim * yDim further in the buffer.
			int bufferOffsetSlice = sliceNum * xDim;
			
			for (int ctrY = 0; ctrY < zDim - 1; ctrY++) {
				int sliceOffsetY = xDim * ctrY;
				int bufferOffsetY = xDim * yDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = ctrX + bufferOffsetSlice + bufferOffsetY;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= MASK;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= MASK;
												}
											}
										}else {
											data[ctr][offset] |= MASK;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = ctrX + bufferOffsetSlice + bufferOffsetY;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + xDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim * yDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + xDim] |= MASK;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim * yDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + xDim] |= MASK;
											}
										}
									}else {
										data[ctr][offset + xDim] |= MASK;
									}
								}

								if ((data[ctr][offset] & MASK) == MASK) {
									makeCoronalPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		} else {
			ROIShape[] shape = null;
			byte[][] data = null;
			
			if(surface) {
				shape = sagittalROIShapeSurface;
				data = sagittalROIShapeDataSurface;
			}else {
				shape = sagittalROIShape;
				data = sagittalROIShapeData;
			}
			
			if(roiNum != -1)
				shape[roiNum].shapeWillChange();
			else
				for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++)
					shape[ctr].shapeWillChange();
			
			// Sagittal slices fix x at sliceNum. Each row walks y with a buffer stride of xDim,
			// and each next row is the next z, xDim * yDim further on, while the 2D data rows are
			// yDim wide. With xDim 4 and yDim 3, voxel (y 2, z 1) on slice x = 1 is buffer offset
			// 1 + 8 + 12 = 21 and data offset 2 + 3 = 5.
			final int bufferOffsetSlice = sliceNum;
			
			for (int ctrY = 0; ctrY < zDim - 1; ctrY++) {
				final int sliceOffsetY = yDim * ctrY;
				final int bufferOffsetY = xDim * yDim * ctrY;

				if (ctrY == 0) {
					for (int ctrX = 0; ctrX < yDim; ctrX++) {
						final int offset = ctrX + sliceOffsetY;
						final int bufferOffset = bufferOffsetSlice + ctrX * xDim + bufferOffsetY;

						for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
							if ((used & (1L << ctr)) != 0) {
								if(roiNum == -1 || ctr == roiNum) {
									data[ctr][offset] &= 1;

									if ((roiBuffer.getCurrent(bufferOffset) & MASKS[ctr]) == MASKS[ctr]) {
										ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
										
										if(crd != null) {
											if(crd.hiding || crd.contains == null) {
												data[ctr][offset] |= MASK;
											}else {
												int value = crd.buffer.get(bufferOffset);
												
												if(crd.contains[value]) {
													data[ctr][offset] |= MASK;
												}
											}
										}else {
											data[ctr][offset] |= MASK;
										}
									}
								}
							}
						}
					}
				}

				for (int ctrX = 0; ctrX < yDim; ctrX++) {
					final int offset = ctrX + sliceOffsetY;
					final int bufferOffset = bufferOffsetSlice + ctrX * xDim + bufferOffsetY;

					for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {									
						if ((used & (1L << ctr)) != 0) {
							if(roiNum == -1 || ctr == roiNum) {
								data[ctr][offset + yDim] &= 1;

								if ((roiBuffer.getCurrent(bufferOffset + xDim * yDim) & MASKS[ctr]) == MASKS[ctr]) {
									ClusterRejectionData crd = hasClusterData ? getClusterData(ctr) : null;
									
									if(crd != null) {
										if(crd.hiding || crd.contains == null) {
											data[ctr][offset + yDim] |= MASK;
										}else {
											int value = crd.buffer.get(bufferOffset + xDim * yDim);
											
											if(crd.contains[value]) {
												data[ctr][offset + yDim] |= MASK;
											}
										}
									}else {
										data[ctr][offset + yDim] |= MASK;
									}
								}

								if ((data[ctr][offset] & MASK) == MASK) {
									makeSagittalPath(ctrX, ctrY, ctr, surface);
								}
							}
						}
					}
				}
			}
			
			returnShape = shape;
		}
		
		// The transform goes only to used shapes in the requested set. This check reads the used
		// mask again rather than the snapshot taken above.
		for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
			if ((roiBuffer.getUsed() & (1L << ctr)) != 0) {
				if(roiNum == -1 || ctr == roiNum) {
					returnShape[ctr].setScreenTransform(transform);
				}
			}
		}
		
		return returnShape;
	}
	
	public int getSize() {
		return xDim * yDim * zDim;
	}

	public Vector<Integer> getUsedIndices() {
		return getUsedIndices(false, false);
	}
	
	public Vector<Integer> getUsedIndicesCurrentFirst() {
		return getUsedIndices(false, true);
	}
	
	public Vector<Integer> getUsedIndicesCurrentLast() {
		return getUsedIndices(true, false);
	}
	
	public long getUsedMask() {
		return roiBuffer.getUsed();
	}
	
	@Deprecated
	public byte getUsedROIs() {
		// As with getSelectedROIs, only the first eight ROIs survive the byte cast.
		return (byte)roiBuffer.getUsed();
	}
	
	public ROIListener getListener() {
		return listener;
	}
	
	public ROIUser getUser() {
		return user;
	}

	public int getXDim() {
		return xDim;
	}
	
	public int getYDim() {
		return yDim;
	}
	
	public int getZDim() {
		return zDim;
	}

	public boolean hasClusterData() {
		// True once any cluster entry exists, whichever ROI it belongs to.
		return clusterData.size() > 0;
	}

	public boolean hasLabels() {
		return labels.hasData();
	}
	
	public boolean hasRedo() {
		return hasRedo;
	}
	
	public boolean hasROI() {
		return roiBuffer.getUsed() != 0;
	}

	public boolean hasROI(int num) {
		return (roiBuffer.getUsed() & MASKS[num]) != 0;
	}

	public boolean hasSelected() {
		return roiBuffer.getSelected() != 0;
	}

	public boolean hasSelectedInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		// Without an allocated buffer no ROI can be inside the box, so false is returned without
		// scanning.
		if(roiBuffer.hasBuffer()) {
			final long selectedROIs = roiBuffer.getSelected();

			for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
				int offsetZ = xDim * yDim * ctrZ;
				for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
					int offsetY = xDim * ctrY;
					for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
						if ((roiBuffer.getCurrent(ctrX + offsetY + offsetZ) & selectedROIs) != 0) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public boolean hasUndo() {
		return hasUndo;
	}

	public void importROI(final Volume importVolume, final boolean forceWorld, final boolean isMangoROI) {
		// Import runs on its own thread, so this returns before the import finishes.
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				doImportROI(importVolume, forceWorld, isMangoROI);
			}
		}, "ROIManager.importROI() Thread");
		
		workThread.start();
	}

	public void increaseColors() {
		AbstractROIBuffer temp = null;
		
		// Each call widens the buffer one step, byte to short to int to long. When data exists,
		// the wider buffer is built from the current one; otherwise a fresh one of the same
		// dimensions is made. Once the buffer is long, temp stays null, the buffer is kept, and
		// the listener is still told the current maximum.
		if(roiBuffer instanceof ROIByteBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROIShortBuffer((ROIByteBuffer)roiBuffer);
			}else {
				temp = new ROIShortBuffer(xDim, yDim, zDim);
			}
			
			// colorsWillChange runs before roiBuffer is replaced, so during it getMaximumColors
			// still reports the old count.
			colorsWillChange(16);
		}else if(roiBuffer instanceof ROIShortBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROIIntBuffer((ROIShortBuffer)roiBuffer);
			}else {
				temp = new ROIIntBuffer(xDim, yDim, zDim);
			}
			
			colorsWillChange(32);
		}else if(roiBuffer instanceof ROIIntBuffer) {
			if(roiBuffer.hasBuffer()) {
				temp = new ROILongBuffer((ROIIntBuffer)roiBuffer);
			}else {
				temp = new ROILongBuffer(xDim, yDim, zDim);
			}
			
			colorsWillChange(64);
		}
		
		if(temp != null)
			roiBuffer = temp;
		
		// The listener is told after the swap, so it receives the new maximum.
		if(listener != null)
			listener.willAddMoreROIColors(roiBuffer.getMaximumColors());
	}
	
	public void initCurrentROI() {
		initROI(currentROI);
	}
	
	public void initMask(long mask) {
		// Nothing happens if every bit in mask is already used. Otherwise each set bit below the
		// color maximum goes through willUseROI, and higher bits are ignored.
		if ((roiBuffer.getUsed() & mask) != mask) {
			for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
				if (((mask >>> ctr) & 1) == 1) {
					willUseROI(ctr);
				}
			}
		}
	}
	
	public void initROI(int ctrVal) {
		// The ROI buffer is created on first use, so callers need not allocate it before
		// initialising an ROI.
		if(!roiBuffer.hasBuffer())
			makeROIBuffer();
		
		int ctr = ctrVal;
		
		// Indices wrap by the current color count; with 16 colors, 18 initialises slot 2.
		ctr %= roiBuffer.getMaximumColors();
		
		roiBuffer.addUsed(MASKS[ctr]);
		roiBuffer.addInited(MASKS[ctr]);
		
		// Only the axial array is tested because all three plane arrays for a slot are created
		// together. Their sizes match the rows getShape walks: xDim by yDim, xDim by zDim, and
		// yDim by zDim.
		if (axialROIShapeData[ctr] == null) {
			axialROIShapeData[ctr] = new byte[xDim * yDim];
			coronalROIShapeData[ctr] = new byte[xDim * zDim];
			sagittalROIShapeData[ctr] = new byte[yDim * zDim];

			axialROIShape[ctr].setData(xDim, yDim, axialROIShapeData[ctr]);
			coronalROIShape[ctr].setData(xDim, zDim, coronalROIShapeData[ctr]);
			sagittalROIShape[ctr].setData(yDim, zDim, sagittalROIShapeData[ctr]);
		}
		
		if (axialROIShapeDataSurface[ctr] == null) {
			axialROIShapeDataSurface[ctr] = new byte[xDim * yDim];
			coronalROIShapeDataSurface[ctr] = new byte[xDim * zDim];
			sagittalROIShapeDataSurface[ctr] = new byte[yDim * zDim];

			axialROIShapeSurface[ctr].setData(xDim, yDim, axialROIShapeDataSurface[ctr]);
			coronalROIShapeSurface[ctr].setData(xDim, zDim, coronalROIShapeDataSurface[ctr]);
			sagittalROIShapeSurface[ctr].setData(yDim, zDim, sagittalROIShapeDataSurface[ctr]);
		}
	}
	
	@Deprecated
	public void initROIMask(byte roiVal) {
		if ((roiBuffer.getUsed() & roiVal) != roiVal) {
			for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
				if (((roiVal >>> ctr) & 1) == 1) {
					willUseROI(ctr);
				}
			}
		}
	}

	public boolean isDirty() {
		return isDirty;
	}
	
	public boolean isEditingDisabled() {
		return editingDisabled;
	}

	public boolean isHighlighted(int roiNum) {
		// Java uses only the low six bits of a long shift count, so roiNum 64 tests the same bit
		// as roiNum 0.
		long mask = 1L << roiNum;

		return (roiBuffer.getHighlighted() & mask) != 0;
	}

	public boolean isInside(int xLoc, int yLoc, int zLoc) {
		// Voxels are stored x fastest, then y, then z; with xDim 4 and yDim 3, (1, 2, 1) is 1 + 8
		// + 12 = 21. Coordinates are not range-checked here.
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return roiBuffer.getCurrent(offset) != 0;
	}

	public boolean isInside(int xLoc, int yLoc, int zLoc, int roiNum) {
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return (roiBuffer.getCurrent(offset) & (1L << roiNum)) != 0;
	}

	public boolean isInsideSelected(int xLoc, int yLoc, int zLoc) {
		final int offset = xLoc + (yLoc * xDim) + (zLoc * xDim * yDim);

		return (roiBuffer.getCurrent(offset) & roiBuffer.getSelected()) != 0;
	}

	public boolean isInsideSelectedROIs(int offset) {
		return (roiBuffer.getCurrent(offset) & roiBuffer.getSelected()) != 0;
	}
	
	public boolean isMultiSelected() {
		int count = 0;
		
		long selectedROIs = roiBuffer.getSelected();
		
		// Only bits below the current color maximum are counted.
		for(int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
			if(((selectedROIs >> ctr) & 1) == 1) {
				count++;
			}
		}
		
		return count > 1;
	}

	public boolean isSelected(int color) {
		return (roiBuffer.getSelected() & MASKS[color]) != 0;
	}

	public boolean isSelected(int roiNum, int sliceNum, int sliceDirection) {
		boolean sliceMatch = false;
		
		// Unlike getSelectedSlice, a direction outside 0 to 2 yields false here.
		if((roiBuffer.getSelected() & MASKS[roiNum]) != 0) {
			if (sliceDirection == 0) {
				sliceMatch = sliceNum == axialSelectedSlice;
			} else if (sliceDirection == 1) {
				sliceMatch = sliceNum == coronalSelectedSlice;
			} else if (sliceDirection == 2) {
				sliceMatch = sliceNum == sagittalSelectedSlice;
			}
		}else {
			return false;
		}

		return sliceMatch;
	}

	/**
	 * Matches a slice number with the slice direction specified to the current
	 * slice selected for that direction.
	 * 
	 * @param sliceNum The slice number in question
	 * @param sliceDirection The direction of the slice to check
	 *        (0 = axial, 1 = coronal, 2 = sagittal).
	 * @return If the slice number matches the number set as selected in the
	 *         relative slice direction.
	 */
	public boolean isSelectedSlice(int sliceNum, int sliceDirection) {
		boolean sliceMatch = false;
		// Directions other than 0, 1 and 2 never match.
		if (sliceDirection == 0) {
				sliceMatch = (sliceNum == axialSelectedSlice);
		} else if (sliceDirection == 1) {
				sliceMatch = (sliceNum == coronalSelectedSlice);
		} else if (sliceDirection == 2) {
				sliceMatch = (sliceNum == sagittalSelectedSlice);
		}
		return sliceMatch;
	}

	/**
	 * Is the given ROI drawn on.
	 * @param color The ROI in question.
	 * @return If the ROI is drawn in.
	 */
	@Override
	public boolean isUsed(int color) {
		// A color counts as used when its MASKS bit is set in the buffer's used mask. The color
		// must be a valid index into MASKS.
		return (roiBuffer.getUsed() & MASKS[color]) != 0;
	}

	/**
	 * Is the given ROI a solid image.
	 * @param color The ROI in question.
	 * @return If the ROI is solid.
	 */
	public boolean isSolidShape(int color) {
		return solidShapeMap.containsKey(color);
	}

	/**
	 * Does the current ROI structure contain multiple frames.
	 * @return If there is multiple frames in the ROI buffer.
	 */
	public boolean isUsing4dROI() {
		// A single-frame buffer counts as 3D.
		return roiBuffer.getSeriesLength() > 1;
	}

	/**
	 * Return the solid shape for a selected ROI.
	 * @param color ROI selected to view the solid shape settings
	 * @return Solid shape object with the settings of the shape.
	 */
	public Solid getSolid(int color) {
		// Returns null for a color with no solid shape, the case where isSolidShape is false.
		return solidShapeMap.get(color);
	}

	/**
	 * Signals the label listener that a label changed and marks the ROI dirty.
	 */
	@Override
	public void labelChanged() {
		if (labelListener != null) {
			labelListener.labelChanged();
		}
		// The ROI is marked dirty even when no label listener is registered.
		setDirty(true);
	}
	
	/**
	 * Loads a pre-existing ROI.
	 * @param importVolume The ROI.
	 * @param metadata The metadata of the ROI.
	 */
	public void loadROI(final Volume importVolume, final String metadata) {
		// Returns as soon as the worker starts, so callers cannot wait here for the load to
		// finish. The third argument from this entry point is always false.
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				doLoadROI(importVolume, metadata, false);
			}
		}, "ROIManager.loadROI() Thread");
		workThread.start();
	}

	/**
	 * Make ROI based on the correct bounds wanted and a threshold.
	 * @param thresholdMin Minimum threshold for ROI.
	 * @param thresholdMax Maximum threshold for ROI.
	 * @param useBounds True if only want to include when given mask matches what's
	 * given
	 * @param boundMask The mask for the given bounds if using bounds.
	 * @param color Where to put the result of ROI to.
	 */
	public void makeBoundRangeROI(final double thresholdMin,
			final double thresholdMax, final boolean useBounds,
			final long boundMask, final int color) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				// Full-volume bounds in this class always run from 0 to the dimension minus 2 on
				// each axis. The slice variants start from the same limits, so a change here must
				// be made everywhere bounds are built.
				doMakeBoundRangeROI(new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2), 
						thresholdMin, thresholdMax, useBounds, boundMask, color);
			}
		}, "ROIManager.makeBoundRangeROI() Thread");
		workThread.start();
	}

	/**
	 * Make ROI based on the correct bounds wanted and a threshold, restricted
	 * to the given slice.
	 * @param sliceNum Slice to complete range ROI.
	 * @param sliceDirection Direction of the slice (axial, coronal, sagittal).
	 * @param thresholdMin Minimum threshold for ROI.
	 * @param thresholdMax Maximum threshold for ROI.
	 * @param useBounds True if only want to include when given mask matches what's
	 * given.
	 * @param boundsMask The mask for compliance if using ROI.
	 * @param color Where to put result of ROI.
	 */
	public void makeBoundRangeROI(final int sliceNum, final int sliceDirection,
			final double thresholdMin, final double thresholdMax, 
			final boolean useBounds, final long boundsMask, final int color) {
		int zMin = 0, yMin = 0, xMin = 0,
				xMax = xDim - 2, yMax = yDim - 2, zMax = zDim - 2;
		// Direction 0 pins z, 1 pins y and 2 pins x to sliceNum. Any other direction keeps the
		// full-volume bounds, so the operation covers the whole volume.
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}
		// Runs in the calling thread, unlike the full-volume overload, which starts a worker.
		doMakeBoundRangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), 
				thresholdMin, thresholdMax, useBounds, boundsMask, color);
	}
    
	/**
	 * Make a single-volume mask buffer of the given size, unless a
	 * single-volume buffer is already set.
	 * @param volSize The size of the volume.
	 * @param sliceSize The size (dimensions of x,y) of the slices.
	 */
	public void makeBuffer(int volSize, int sliceSize) {
		// The buffer is rebuilt when none exists or the current one holds a series. An existing
		// single-volume buffer is kept as is, and its size is not compared with volSize or
		// sliceSize.
		if (!roiBuffer.hasBuffer() || roiBuffer.getSeriesLength() != 1) {
			roiBuffer.makeBuffer(volSize, sliceSize);
		}
	}

	/**
	 * Make a series mask buffer of the given size, unless a series buffer is
	 * already set.
	 * @param timepoints The number of frames.
	 * @param volSize The size of the volume.
	 * @param sliceSize The size (dimensions of x,y) of the slices.
	 */
	public void makeBufferSeries(int timepoints, int volSize, int sliceSize) {
		// Mirror of makeBuffer: the buffer is rebuilt when none exists or the current one is
		// single-volume. An existing series buffer is kept whatever its frame count or size.
		if (!roiBuffer.hasBuffer() || roiBuffer.getSeriesLength() == 1) {
			roiBuffer.makeBufferSeries(timepoints, volSize, sliceSize);
		}
	}

	/**
	 * Create ROI shape based on outside edges of given bounds.
	 * @param thresholdLower Minimum threshold to have in ROI.
	 * @param thresholdUpper Max threshold to have in ROI.
	 * @param excludeZero True if want to exclude any locations that are zero.
	 * @param within True if want to compare with given mask.
	 * @param withinMask The mask to use is compliance wanted.
	 * @param withinOutput The output color to show compliance
	 * @param doRange True if doing a range ROI. False if doing a threshold ROI
	 * @param isSeries if the ROI is a 4D
	 * @param isDynamicThreshold if the ROI is dynamic
	 */
	public void makeConvexHullROI(final double thresholdLower,
			final double thresholdUpper, final boolean excludeZero,
			final boolean within, final long withinMask, final int withinOutput, 
			final boolean doRange, final boolean isSeries, 
			final boolean isDynamicThreshold) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				runConvexHull(thresholdLower, thresholdUpper, excludeZero, within, 
						withinMask, withinOutput, doRange, isSeries, isDynamicThreshold);
			}
		}, "ROIManager.makeConvexHullROI() Thread");
		workThread.start();
	}

	/**
	 * Calls the methods necessary to create the ROI shape based on the outside
	 * edges of the given bounds.
	 * @param thresholdLower Minimum threshold to have in ROI.
	 * @param thresholdUpper Max threshold to have in ROI.
	 * @param excludeZero True if want to exclude any locations that are zero.
	 * @param within True if want to compare with given mask.
	 * @param withinMask The mask to use is compliance wanted.
	 * @param withinOutput The output color to show compliance
	 * @param doRange True if doing a range ROI. False if doing a threshold ROI.
	 * @param isSeries if the ROI is a 4D
	 * @param isDynamicThreshold if the ROI is dynamic
	 */
	public void runConvexHull(double thresholdLower, 
			double thresholdUpper, boolean excludeZero,
			boolean within, long withinMask, int withinOutput, 
			boolean doRange, boolean isSeries, boolean isDynamicThreshold) {
		final ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		// The full-volume call passes false in the argument after excludeZero, and the slice
		// variant passes true there. Otherwise the two calls are identical.
		doMakeConvexHullROI(bounds, thresholdLower,
				thresholdUpper, doRange, excludeZero, false, within, withinMask, 
				withinOutput, isSeries, isDynamicThreshold);
	}

	/**
	 * Create ROI shape based on outside edges of given bounds
	 * @param sliceNum The slice to perform operation.
	 * @param sliceDirection The direction of the slice to go in.
	 * @param thresholdLower Minimum threshold to have in ROI. 
	 * @param thresholdUpper Max threshold to have in ROI.
	 * @param excludeZero True if want to exclude any locations that are zero
	 * @param within True if want to compare with given mask.
	 * @param withinMask The mask to use is compliance wanted.
	 * @param withinOutput The output color to show compliance
	 * @param doRange True if doing a range ROI. False if doing a threshold ROI
	 * @param isSeries if the ROI is a 4D
	 * @param isDynamicThreshold if the ROI is dynamic
	 */
	public void runConvexHullROI(final int sliceNum, final int sliceDirection,
			double thresholdLower, double thresholdUpper, boolean excludeZero,
			boolean within, long withinMask, int withinOutput, 
			final boolean doRange, final boolean isSeries, 
			final boolean isDynamicThreshold) {
		int zMin = 0, yMin = 0, xMin = 0, xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		//restrict the bounds if a direction was supplied
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}
		final ImageBounds bounds = new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);

		doMakeConvexHullROI(bounds, thresholdLower,
				thresholdUpper, doRange, excludeZero, true, within, withinMask, 
				withinOutput, isSeries, isDynamicThreshold);
	}

	/**
	 * Create an ROI based on the logical determined in the non-modal logical dialog.
	 * @param logical The logical for ROI creation.
	 */
	public void makeLogicalROI(final Logical logical) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {

				doMakeLogicalROI(logical,
						new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2));
			}
		}, "ROIManager.makeLogicalROI() Thread");
		workThread.start();
	}

	/**
	 * Create an ROI based on the logical determined on the non-modal logical 
	 * dialog and the current slice of the volume.
	 * @param logical The logical for ROI creation.
	 * @param sliceNum Slice of the volume.
	 * @param sliceDirection direction of the slice of the ROI.
	 */
	public void makeLogicalROI(final Logical logical, final int sliceNum,
			final int sliceDirection) {
		int zMin = 0, yMin = 0, xMin = 0, xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}

		doMakeLogicalROI(logical,
				new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
	}

	/**
	 * Make an ROI of the entire volume from the values between threshold min
	 * and max, in a new thread.  Warns if no data was found.
	 *
	 * @param thresholdMin Min threshold the range will accept.
	 * @param thresholdMax Max threshold the range will accept.
	 * @param excludeROI If the area to be removed from the ROI buffer.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
     * values or get the current values.
	 */
	public void makeRangeROI(final double thresholdMin,
			final double thresholdMax, final boolean excludeROI, 
			final boolean isSeries, final boolean isDynamicThreshold) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				// The warning is raised from the worker thread and only when nothing matched. With
				// no listener an empty result passes silently.
				boolean foundData = runRangeROI(thresholdMin,
						thresholdMax, excludeROI, isSeries, isDynamicThreshold);
				if (!foundData) {
					if (listener != null)
					listener.showWarningDialog(
							"No data was found in that range!", "ROI Operation Warning");
				}
			}
		}, "ROIManager.makeRangeROI() Thread");
		workThread.start();
	}

	/**
	 * Make a range ROI over the entire volume from the values between
	 * threshold min and max.
	 *
	 * @param thresholdMin Min threshold the range will accept.
	 * @param thresholdMax Max threshold the range will accept.
	 * @param excludeROI If the area to be removed from the ROI buffer.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 * @return If any data was found in the range.
	 */
	public boolean runRangeROI(final double thresholdMin,
			final double thresholdMax, boolean excludeROI, 
			final boolean isSeries, final boolean isDynamicThreshold) {
		
		final ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
		return doMakeRangeROI(bounds, thresholdMin, thresholdMax, 
				excludeROI, isSeries, isDynamicThreshold);
	}

	/**
	 * Make an ROI of one slice of the volume from the values between threshold
	 * min and max.  Warns if no data was found.
	 *
	 * @param sliceNum Slice of ROI to be drawn.
	 * @param sliceDirection Direction of slice for ROI.
	 * @param thresholdMin Min threshold the range will accept.
	 * @param thresholdMax Max threshold the range will accept.
	 * @param excludeROI If the area to be removed from the ROI buffer.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 */
	public void makeRangeROI(final int sliceNum, final int sliceDirection,
			final double thresholdMin, final double thresholdMax, 
			final boolean excludeROI, final boolean isSeries, 
			final boolean isDynamicThreshold) {
		// Runs in the calling thread, unlike the full-volume makeRangeROI.
		boolean foundData = runRangeROI(sliceNum, 
				sliceDirection, thresholdMin, 
				thresholdMax, excludeROI, isSeries, isDynamicThreshold);
		if (!foundData) {
			if (listener != null)
			listener.showWarningDialog(
					"No data was found in that range!", "ROI Operation Warning");
		}
	}

	/**
	 * Same as {@link #runRangeROI(double, double, boolean, boolean, boolean)}
	 * but given a slice number and direction.
	 *
	 * @param sliceNum Slice of ROI to be drawn.
	 * @param sliceDirection Direction of slice for ROI.
	 * @param thresholdMin Min threshold the range will accept.
	 * @param thresholdMax Max threshold the range will accept.
	 * @param excludeROI If the area to be removed from the ROI buffer.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 * @return If any data was found in the range.
	 */
	public boolean runRangeROI(int sliceNum, int sliceDirection,
			double thresholdMin, double thresholdMax, boolean excludeROI, 
			boolean isSeries, boolean isDynamicThreshold) {
		final ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);

		//restrict the bounds to the given slice number
		if (sliceDirection == 0) {
			bounds.setRangeZ(sliceNum, sliceNum);
		} else if (sliceDirection == 1) {
			bounds.setRangeY(sliceNum, sliceNum);
		} else if (sliceDirection == 2) {
			bounds.setRangeX(sliceNum, sliceNum);
		}
		return doMakeRangeROI(bounds, thresholdMin, thresholdMax, 
				excludeROI, isSeries, isDynamicThreshold);
	}

	/**
	 * Make an ROI of the entire volume based on the given threshold, in a new
	 * thread.  Warns if no data was found.
	 *
	 * @param threshold The threshold value to look for.
	 * @param excludeZero Exclude any values that are zero.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 */
	public void makeThresholdROI(final double threshold, final boolean excludeZero, 
			final boolean isSeries, final boolean isDynamicThreshold) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				boolean foundData = runThresholdROI(threshold,
						excludeZero, isSeries, isDynamicThreshold);
				if (!foundData) {
					if (listener != null)
					listener.showWarningDialog(
							"No data was found in that range!", "ROI Operation Warning");
				}
			}
		}, "ROIManager.makeThresholdROI() Thread");
		workThread.start();
	}

	/**
	 * Make an ROI of the entire volume based on the given threshold.
	 *
	 * @param threshold The threshold value to look for.
	 * @param excludeZero Exclude any values that are zero.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 * @return If any data was found.
	 */
	public boolean runThresholdROI(double threshold, boolean excludeZero, 
			boolean isSeries, boolean isDynamicThreshold) {
		final ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
		return doMakeThresholdROI(bounds, threshold, 
				excludeZero, isSeries, isDynamicThreshold);
	}

	/**
	 * Make an ROI of one slice of the volume based on the given threshold.
	 * Warns if no data was found.
	 *
	 * @param sliceNum Slice number for ROI to be drawn
	 * @param sliceDirection The direction of the slice
	 * @param threshold The threshold value to look for.
	 * @param excludeZero Exclude any values that are zero.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 */
	public void makeThresholdROI(final int sliceNum, final int sliceDirection,
			final double threshold, final boolean excludeZero,
			final boolean isSeries, final boolean isDynamicThreshold) {
		// Runs in the calling thread, unlike the full-volume makeThresholdROI.
		boolean foundData = runThresholdROI(sliceNum, 
				sliceDirection, threshold, excludeZero, isSeries, isDynamicThreshold);
		if (!foundData) {
			if (listener != null)
			listener.showWarningDialog(
					"No data was found in that range!", "ROI Operation Warning");
		}
	}

	/**
	 * Make an ROI of one slice of the volume based on the given threshold.
	 *
	 * @param sliceNum Slice number for ROI to be drawn
	 * @param sliceDirection The direction of the slice
	 * @param threshold The threshold value to look for.
	 * @param excludeZero Exclude any values that are zero.
	 * @param isSeries If the area should include all frames.
	 * @param isDynamicThreshold If the area should include the current threshold
	 * values or get the current values.
	 * @return If any data was found.
	 */
	public boolean runThresholdROI(int sliceNum, int sliceDirection, double threshold,
			boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
 		final ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
		//restrict the bounds to the given slice number
		if (sliceDirection == 0) {
			bounds.setRangeZ(sliceNum, sliceNum);
		} else if (sliceDirection == 1) {
			bounds.setRangeY(sliceNum, sliceNum);
		} else if (sliceDirection == 2) {
			bounds.setRangeX(sliceNum, sliceNum);
		}
		return doMakeThresholdROI(bounds, threshold, excludeZero, isSeries, isDynamicThreshold);
	}

	/**
	 * Morphological opening (erode, then dilate) on the 2D plane of the
	 * given slice, in a new thread.
	 * @param sliceNum The slice number to perform operation.
	 * @param sliceDirection The direction of the slice to go in.
	 * @param kernel Size of kernel to use.
	 * @param mask The mask to complete operation.
	 */
	public void open2D(final int sliceNum, final int sliceDirection, 
			final int kernel, final long mask) {
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				runOpen2D(sliceNum, sliceDirection, kernel, mask);
			}
		}, "ROIManager.open2D() Thread");
		workThread.start();
	}

	/**
	 * Morphological opening (erode, then dilate) on the 2D plane of the
	 * given slice.
	 * @param sliceNum The slice number to perform operation.
	 * @param sliceDirection The direction of the slice to go in.
	 * @param kernel Size of kernel to use.
	 * @param mask The mask to complete operation.
	 */
	public void runOpen2D(final int sliceNum, final int sliceDirection, 
			final int kernel, final long mask) {
		// Order matters: eroding first and then dilating gives an opening, and swapping the steps
		// would give a closing. Only the erode step passes true in the fourth argument.
		doErode2D(sliceNum, sliceDirection, kernel, true, mask);
		doDilate2D(sliceNum, sliceDirection, kernel, false, mask);
	}

	/**
	 * Morphological opening (erode, then dilate) in 3D, in a new thread.
	 * @param kernel Size of kernel to use.
	 * @param mask The mask to complete operation.
	 */
	public void open3D(final int kernel, final long mask) {
		// The 3D file buffer is prepared on the calling thread before the worker starts, so it
		// already exists when the erosion begins.
		makeROIFileBuffer3D();
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				runOpen3D(kernel, mask);
			}
		}, "ROIManager.open3D() Thread");
		workThread.start();
	}

	/**
	 * Morphological opening (erode, then dilate) in 3D.
	 * @param kernel Size of kernel to use.
	 * @param mask The mask to complete operation.
	 */
	public void runOpen3D(final int kernel, final long mask) {
		// Keeps the same erode-then-dilate order and true/false pairing as runOpen2D.
		doErode3D(kernel, true, mask);
		doDilate3D(kernel, false, mask);
	}

	/**
	 * Do an operation of ROIs on the entire image.  If the same thread, this
	 * will run in this thread, otherwise this will be started in a new thread.
	 * @param op ROI operation to perform
	 * @param sameThread The operation should occur in the same thread.
	 */
	public void operationROI(ROIOperationTreeNode op, boolean sameThread) {

		if (sameThread) {
			doOperationROI(op,
					new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2));
		}
		else {
			// The threaded path goes through the ImageBounds overload. Only the sameThread path
			// calls doOperationROI directly.
			operationROI(op, 
					new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2));
		}
	}


	/**
	 * Do an operation of ROIs on a single slice.  If the same thread, this
	 * will run in this thread, otherwise this will be started in a new thread.
	 * @param op ROI operation to perform
	 * @param sliceNum The slice number to perform operation
	 * @param sliceDirection The direction of the slice to go in.
	 * @param sameThread The operation should occur in the same thread.
	 */
	public void operationROI(ROIOperationTreeNode op, int sliceNum, 
			int sliceDirection, boolean sameThread) {
		int zMin = 0, yMin = 0, xMin = 0, xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}
		
		// The slice bounds built above are passed unchanged to either path.
		if (sameThread)
			doOperationROI(op, new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
		else {
			operationROI(op, new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
		}
	}

	/**
	 * Paste the content of the clipboard into the ROI region.
	 * @param sameThread If the operation should be performed on the same thread.
	 */
	public void paste(boolean sameThread) {
		long copyMask = editClipboard.getCopyMask();
		boolean isCopyMultiSelected = editClipboard.isMultiSelectionCopied();
		String[] copiedLabels = editClipboard.getLabels();
		// Labels are read once and then cleared from the clipboard, so a later paste of the same
		// copy finds none. The multi-selection branch skips restoring labels in that case.
		editClipboard.setLabels(null);
		if (isCopyMultiSelected) {
			for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
				// Bit ctr of the copy mask selects label ctr, so a copy mask of binary 101
				// restores labels 0 and 2. Bits at or above getMaximumColors() are ignored.
				if (((copyMask >> ctr) & 1) == 1 && copiedLabels != null) {
					labels.setLabel(ctr, copiedLabels[ctr]);
				}
			}
		} else {
			// A single copied ROI is re-labelled onto the current ROI. The label at the copy
			// mask's highest set bit goes to the index of the highest set bit of
			// MASKS[currentROI]. A copy without labels (a magic wand copy, or a paste after the
			// first) leaves the labels alone.
			int copyIndex = BitUtilities.findHighestOneBitIndex(copyMask);
			int pastIndex = BitUtilities.findHighestOneBitIndex(MASKS[currentROI]);
			if (copiedLabels != null) {
				labels.setLabel(pastIndex, copiedLabels[copyIndex]);
			}
		}

		// Labels are set before any voxels are pasted. Exactly one of slice, volume or series copy
		// is pasted, tested in that order, and a slice copy goes through pasteSlice whatever
		// sameThread is.
		if (editClipboard.isSliceCopy()) {
			pasteSlice();
		}
		else if (editClipboard.isVolumeCopy()) {
			if (sameThread) {
				doPasteVolume();
			} else {
				pasteVolume();
			}
		}
		else if (editClipboard.isSeriesCopy()) {
			// A series is pasted only when the clipboard's voxel grid matches xDim, yDim and zDim
			// and its sizes match the base volume's X, Y and Z sizes. Otherwise a warning is
			// shown, or nothing happens if there is no listener.
			if (!editClipboard.isSameDim(xDim, yDim, zDim) 
					|| !(editClipboard.isSameSize(user.getBaseVolume().getXSize(), 
					user.getBaseVolume().getYSize(), 
					user.getBaseVolume().getZSize()))) {
				if (listener != null) {
					listener.showWarningDialog("A series can only be pasted "
							+ "onto a image of the same dimensions.", "Paste Error");
				}
			}
			else {
				if (sameThread) {
					doPasteSeries();
				} else {
					pasteSeries();
				}
			}
		}
	}

	/**
	 * Propagate an ROI copy to nearby slices, in a new thread.
	 * @param sliceDirection The normal to the slice plane.
	 * @param sliceNumber The number of the slice to copy from.
	 * @param startingPosition The index of the first slice the ROI should be 
	 * copied into.
	 * @param endingPosition The index of the last slice the ROI should be 
	 * copied into. 
	 * @param roiMask The ROI to target
	 * @param outputColorIndex The index to output the values to
	 */
	public void propagate(final int sliceDirection, final int sliceNumber,
			final int startingPosition, final int endingPosition, 
			final long roiMask, final int outputColorIndex) {

		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				runPropagate(sliceDirection, sliceNumber, 
						startingPosition, endingPosition, roiMask, outputColorIndex);
			}
		}, "ROIManager.propagate() Thread");
		workThread.start();
	}

	/**
	 * Propagate an ROI copy to nearby slices.
	 * @param sliceDirection The normal to the slice plane.
	 * @param sliceNumber The number of the slice to copy from.
	 * @param startingPosition The index of the first slice the ROI should be 
	 * copied into.
	 * @param endingPosition The index of the last slice the ROI should be 
	 * copied into. 
	 * @param roiMask The ROI to target
	 * @param outputColorIndex The index to output the values to
	 */
	public void runPropagate(int sliceDirection, int sliceNumber,
			int startingPosition, int endingPosition, 
			long roiMask, int outputColorIndex) {
		doPropagate(sliceDirection, sliceNumber,
				startingPosition, endingPosition, roiMask, outputColorIndex);
	}

	/**
	 * Propagates the shape of the adjusting ROI with the given transforms,
	 * resetting first.
	 *
	 * @param sliceDirection The normal to the slice plane.
	 * @param shapeTrans The shape transform.
	 * @param screenTrans The screen transform.
	 * @param adjustingROI The ROI being adjusted.
	 */
	public void propagateSetShape(final int sliceDirection,
			final AffineTransform shapeTrans, final AffineTransform screenTrans, 
			final int adjustingROI) {
		// This overload always asks for a reset.
		propagateSetShape(
				sliceDirection, shapeTrans, screenTrans, adjustingROI, true);
	}

	/**
	 * Propagates the shape of the adjusting ROI with the given transforms in
	 * a new thread.  Does nothing if editing is disabled.
	 *
	 * @param sliceDirection The normal to the slice plane.
	 * @param shapeTrans The shape transform.
	 * @param screenTrans The screen transform.
	 * @param adjustingROI The ROI being adjusted.
	 * @param reset Whether to reset.
	 */
	public void propagateSetShape(
			final int sliceDirection, final AffineTransform shapeTrans, 
			final AffineTransform screenTrans, 
			final int adjustingROI, final boolean reset) {
		// The check is made on the calling thread, so no worker is started while editing is
		// disabled.
		if (isEditingDisabled()) {
			return;
		}
		final Thread workThread = new Thread(new Runnable() {
			public void run() {
				doPropagateSetShape(sliceDirection, 
						shapeTrans, screenTrans, adjustingROI, reset);
			}
		}, "ROIManager.propagateSetShape() Thread");
		workThread.start();
	}

	/**
	 * Reflect the ROI about a specified axis.
	 * @param sliceDirection Direction of the current slice to reflect.
	 * @param axis A location where the reflection occurs.
	 * @param isVertical The reflection occurs in a vertical direction.
	 */
	public void reflect(int sliceDirection, int axis, boolean isVertical) {
		// Goes through the ImageBounds overload of reflect. runReflection and runReflectSlice
		// instead call doReflection directly in the calling thread.
		reflect(new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2),
				sliceDirection, axis, isVertical);
	}

	/**
	 * Reflect the ROI about a specified axis, in the calling thread.
	 * @param sliceDirection The direction of the slice to go in.
	 * @param axis A location where the reflection occurs.
	 * @param vertical The reflection occurs in a vertical direction.
	 */
	public void runReflection(int sliceDirection, int axis, boolean vertical) {
		doReflection(
				new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2),
				sliceDirection, axis, vertical);
	}

	/**
	 * Reflect the ROI of one slice about a specified axis.
	 * @param sliceNum The slice to perform operation.
	 * @param sliceDirection The direction of the slice to go in.
	 * @param axis A location where the reflection occurs.
	 * @param isVertical The reflection occurs in a vertical direction.
	 */
	public void reflect(int sliceNum, int sliceDirection, 
			int axis, boolean isVertical) {
		int zMin = 0, yMin = 0, xMin = 0, xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}
		reflect(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), 
				sliceDirection, axis, isVertical);
	}

	/**
	 * Reflect the ROI of one slice about a specified axis, in the calling thread.
	 * @param sliceNum The slice to perform operation.
	 * @param sliceDirection Direction of the current slice to reflect.
	 * @param axis A location where the reflection occurs.
	 * @param isVertical The reflection occurs in a vertical direction.
	 */
	public void runReflectSlice(int sliceNum, int sliceDirection,
			int axis, boolean isVertical) {
		int zMin = 0, yMin = 0, xMin = 0, xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		if (sliceDirection == 0) {
			zMax = sliceNum;
			zMin = sliceNum;
		} else if (sliceDirection == 1) {
			yMax = sliceNum;
			yMin = sliceNum;
		} else if (sliceDirection == 2) {
			xMax = sliceNum;
			xMin = sliceNum;
		}
		doReflection(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax),
				sliceDirection, axis, isVertical);
	}

	/**
	 * Forcibly replace the mask value at the given location with the mask value 
	 * given.
	 * @param xLoc The x (column) index to set.
	 * @param yLoc The y (row) index to set.
	 * @param zLoc The z (slice) index to set.
	 * @param tLoc The series location to set.
	 * @param mask The value to set the location to.
	 */
	public void replaceMaskValue(int xLoc, int yLoc, int zLoc, int tLoc, long mask) {
		// The flat index is x + xDim * (y + yDim * z), so x varies fastest. With xDim 10 and yDim
		// 20, voxel (3, 4, 5) lands at 3 + 10 * (4 + 20 * 5) = 1043. The whole mask word at that
		// voxel and frame is replaced, not combined with the bits already there, and no range
		// check is made here.
		roiBuffer.put(xLoc + xDim * (yLoc + yDim * zLoc), tLoc,  mask);
	}

	/**
	 * Forcibly replace the mask value at the given location with the mask value 
	 * given.
	 * @param xLoc The x (column) index to set.
	 * @param yLoc The y (row) index to set.
	 * @param zLoc The z (slice) index to set.
	 * @param mask The value to set the location to.
	 */
	public void replaceMaskValue(int xLoc, int yLoc, int zLoc, long mask) {
		// Uses the same flat index as the frame-specific overload, written into the buffer's
		// current frame.
		roiBuffer.putCurrent(xLoc + xDim * (yLoc + yDim * zLoc), mask);
	}

	/**
	 * Forcibly replace the mask value at the given location with the mask value
	 * given.
	 * @param xLoc The x (column) index to set.
	 * @param yLoc The y (row) index to set.
	 * @param zLoc The z (slice) index to set.
	 * @param roiVal The value to set the location to.
	 */
	@Deprecated
	public void replaceROIMaskValue(int xLoc, int yLoc, 
			int zLoc, byte roiVal) {
		long inited = roiBuffer.getInited();
		// Bits of roiVal not yet marked in the inited mask are initialised before the write.
		if ((inited & roiVal) != roiVal) {
			/* The byte may not be initialized. */
			initROIMask(roiVal);
		}
		// The write is skipped if there is still no buffer after that initialisation.
		if (roiBuffer.hasBuffer()) {
			// roiVal & 0xFF widens the signed byte to 0..255 before it is stored, so (byte) 0x80,
			// which is -128, is written as 128.
			roiBuffer.putCurrent(xLoc + xDim * (yLoc + yDim * zLoc), 
					roiVal & 0XFF);
		}
	}

	/**
	 * Forcibly replace the mask value at the given location with the mask value
	 * given.
	 * @param xLoc The x (column) index to set.
	 * @param yLoc The y (row) index to set.
	 * @param zLoc The z (slice) index to set.
	 * @param tLoc The series location to set.
	 * @param roiVal The value to set the location to.
	 */
	@Deprecated
	public void replaceROIMaskValue(int xLoc, int yLoc, 
			int zLoc, int tLoc, byte roiVal) {
		long inited = roiBuffer.getInited();
		if ((inited & roiVal) != roiVal) {
			/* The byte may not be initialized. */
			initROIMask(roiVal);
		}
		// With a single-frame buffer tLoc is ignored. The value goes to the current frame through
		// the 3D overload, which repeats the init check.
		if (isUsing4dROI()) {
			roiBuffer.put(xLoc + (xDim * (yLoc + yDim * zLoc)), tLoc,  
					roiVal & 0XFF);
		} else {
			replaceROIMaskValue(xLoc, yLoc, zLoc, roiVal);
		}
	}

	/**
	 * Reset the redo and undo clipboards to be empty.
	 */
	public void resetClipboards() {
		// Only undo and redo are reset; the edit clipboard keeps its copy.
		hasRedo = false;
		hasUndo = false;
		undoClipboard.reset();
		redoClipboard.reset();
	}

	/**
	 * Signals listeners that there was a change to an ROI mask.
	 */
	public void roiMaskOperationCompleted() {
		roiMaskOperationCompleted(null);
	}

	/**
	 * Signals listeners that there was a change to an ROI mask, with the given
	 * log message.
	 * @param message log message
	 */
	public void roiMaskOperationCompleted(final String message) {
		// The body runs later on the Swing event thread, so worker threads started in this class
		// can call this method. The flag changes and listener calls below happen after this method
		// has already returned.
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.resetAllClipboardsUndo();
				}
				// Undo and redo are dropped after every completed mask operation, in step with the
				// listener's clipboard reset above.
				hasUndo = false;
				hasRedo = false;
				//rebuild the used mask
				roiBuffer.setUsed(roiBuffer.isEmptyOf(roiBuffer.getUsed()));
				// The manager stays dirty only while some ROI bit is in use, so an operation that
				// empties every ROI leaves it clean.
				setDirty(roiBuffer.getUsed() != 0);
				//notify the listener that the ROIs changed
				if (listener != null) {
					// currentROI must be a valid index into rois at the time the event runs, not
					// just when the operation started.
					listener.roiHasChanged(rois[currentROI],
							message, roiBuffer.getUsed(), -1);
				}
			}
		});
	}

	/**
	 * Selects all of the ROI buffer and notifies the listener of the
	 * selection change.
	 */
	public void selectAll() {
		roiBuffer.selectAll();
		
		// The listener is notified synchronously on the calling thread.
		if (listener != null) {
			listener.roiSelectionHasChanged();
		}
	}

    /************************************************************************************
     * Set a box of voxels as the selected ROIs.
     * 
     * @param xMin the minimum x location (inclusive)
     * @param xMax the maximum x location (inclusive)
     * @param yMin the minimum y location (inclusive)
     * @param yMax the maximum y location (inclusive)
     * @param zMin the minimum z location (inclusive)
     * @param zMax the maximum z location (inclusive)
     ***********************************************************************************/
    public void selectAllInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
        // selectSome drops the bits of ROIs not in use, so only used ROIs in the box end up
        // selected.
        selectSome(getMaskInRange(xMin, xMax, yMin, yMax, zMin, zMax));

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Copy all voxels of a cluster (connected voxels at the same slice level) to the clipboard. The voxels define a 2D
     * slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     ***********************************************************************************/
    // copy a cluster in 2D
    public void selectedComponenCopy2D(Point startPoint, int sliceDirection, int sliceNum) {
        // The 2D action flags are positional: remove, dilate, erode, copy, a fifth flag that every
        // call here leaves false, then isSmart. -1, -1 are passed for min and max where no
        // intensity range is used.
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, false, false, true, false, false, -1, -1);
    }

    /************************************************************************************
     * Use a brush to dilate a cluster of voxels.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be dilated
     * @param max the maximum value of the cluster that will be dilated
     ***********************************************************************************/
    public void selectedComponenDilate2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, true, false, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Use a brush to erode a cluster of voxels.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be eroded
     * @param max the maximum value of the cluster that will be eroded
     ***********************************************************************************/
    public void selectedComponenErode2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, false, false, true, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Copy all voxels of a cluster to the clipboard. The voxels can be located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     ***********************************************************************************/
    // Copy a cluster in 3D
    public void selectedComponentCopy3D(Coordinate coor) {
        // Every 3D entry point calls makeROIFileBuffer3D before the action. The 2D entry points do
        // not.
        makeROIFileBuffer3D();
        // The 3D action flags are positional: value selection, remove, dilate, erode, copy, then
        // isSmart. Each entry point sets at most one of the first five.
        selectedComponentAction3D(coor, false, false, false, false, true, false, -1, -1);

    }

    /************************************************************************************
     * Use a brush to dilate a 3D cluster of voxels.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be dilated
     * @param max the maximum value of the cluster that will be dilated
     ***********************************************************************************/
    public void selectedComponentDilate3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();
        selectedComponentAction3D(coor, false, false, true, false, false, isSmart, min, max);
    }

    /************************************************************************************
     * Use a brush to erode a 3D cluster of voxels.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum value of the clusters that will be eroded
     * @param max the maximum value of the cluster that will be eroded
     ***********************************************************************************/
    public void selectedComponentErode3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, false, false, false, true, false, isSmart, min, max);
    }

    /************************************************************************************
     * Remove a cluster of connected voxels from the ROI volume. Voxels defining a 2D slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param removeThis if true, then remove selected ROI otherwise keep selected ROI
     ***********************************************************************************/
    public void selectedComponentRemove2D(Point startPoint, int sliceDirection, int sliceNum, boolean removeThis) {
        selectedComponentAction2D(startPoint, sliceDirection, sliceNum, removeThis, false, false, false, false, false, -1, -1);
    }

    /************************************************************************************
     * Remove a connected cluster of all the voxels that have same color (ROI index) from the ROI volume. This can be
     * voxels located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param removeThis if true, then remove selected ROI otherwise keep selected ROI
     ***********************************************************************************/
    public void selectedComponentRemove3D(Coordinate coor, boolean removeThis) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, false, removeThis, false, false, false, false, -1, -1);
    }

    /************************************************************************************
     * Select of a cluster of voxels based on their values. Voxels defining a 2D slice.
     * 
     * @param startPoint window coordinate point at which we click
     * @param sliceDirection acquisition direction for the current slice
     * @param sliceNum actual slice number we forcibly change
     * @param isSmart not used
     * @param min the minimum voxel value we will select
     * @param max the maximum voxel value we will select
     ***********************************************************************************/
    public void selectedComponentValues2D(Point startPoint, int sliceDirection, int sliceNum, boolean isSmart, double min, double max) {
        // Direction 0 is axial, 1 is coronal, and any other value is sagittal. isSmart is ignored
        // here.
        if (sliceDirection == 0) {
            selectedComponentAction2DValueAxial(startPoint, sliceDirection, sliceNum, min, max);
        }else if (sliceDirection == 1){
            selectedComponentAction2DValueCoronal(startPoint, sliceDirection, sliceNum, min, max);       
        }else {
            selectedComponentAction2DValueSagittal(startPoint, sliceDirection, sliceNum, min, max);
        }
    }

    /************************************************************************************
     * Select a connected cluster of voxels located in different 2D slices.
     * 
     * @param coor Coordinate of the point we click in the current slice
     * @param isSmart is the smart brush option on?
     * @param min the minimum voxel value we will select
     * @param max the maximum voxel value we will select
     ***********************************************************************************/
    public void selectedComponentValues3D(Coordinate coor, boolean isSmart, double min, double max) {
        makeROIFileBuffer3D();

        selectedComponentAction3D(coor, true, false, false, false, false, isSmart, min, max);

    }

    /************************************************************************************
     * Move the current ROI to the next used ROI color, wrapping around to the start.
     ***********************************************************************************/
    public void selectNextUsedROIColor() {
        // used is a bit set over ROI indices held in a long. Only indices 0..63 can be told apart,
        // since Java uses just the low six bits of a long shift distance.
        long usedROIs = roiBuffer.getUsed();
        int colorNew = -1;
        for (int ctr = currentROI + 1; ctr < roiBuffer.getMaximumColors(); ctr++) {

            if ((usedROIs & (1L << ctr)) != 0) {
                colorNew = ctr;
                break;
            }
        }

        // Wrap around and search the indices below the current ROI. Neither loop ever picks
        // currentROI itself.
        if (colorNew == -1) {
            for (int ctr = 0; ctr < currentROI; ctr++) {

                if ((usedROIs & (1L << ctr)) != 0) {
                    colorNew = ctr;
                    break;
                }
            }
        }

        if (colorNew != -1) {
            currentROI = colorNew;
        }else {
            // When no other used ROI exists, step to the next index and wrap at getMaximumColors.
            // Example with 8 colors: current 3 with used {1, 5} gives 5, with used {1} gives 1,
            // and with nothing used gives 4. Current 7 with nothing used gives 0.
            currentROI++;
            currentROI %= roiBuffer.getMaximumColors();
        }
    }

    /************************************************************************************
     * Select all voxels corresponding to a mask.
     * 
     * @param mask the mask with all the voxels to be selected.
     ***********************************************************************************/
    public void selectSome(long mask) {
        long selectedROIs = mask;

        // Indices not in use are dropped, so selecting an unused ROI selects nothing. A mask of 0
        // clears the selection.
        selectedROIs &= roiBuffer.getUsed();

        roiBuffer.setSelected(selectedROIs);

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }

    }

    /************************************************************************************
     * Add an additional selected ROI.
     * 
     * @param color the index of the ROI to be additionally selected.
     ***********************************************************************************/
    public void select(int color) {
        // Unlike selectSome, this keeps the existing selection and ORs in the bit without checking
        // it against the used ROIs.
        roiBuffer.setSelected(roiBuffer.getSelected() | (1L << color));

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Store as Saved the current ROI state.
     ***********************************************************************************/
    public void setAsSaved() {
        // File has been saved. Declare it up-to-date.
        setDirty(false);
    }

    /************************************************************************************
     * Set the current working 3D volume within a multi-volume series.
     * 
     * @param index number of the current series file.
     ***********************************************************************************/
    public void setBufferSeriesIndex(int index) {
        // Outside 4D mode the index is ignored.
        if (isUsing4dROI()) {
            roiBuffer.setSeriesIndex(index);
        }
    }

    /***************************************
     * Store the calculated cluster data with appropriate index
     * 
     * @param crd all cluster data
     * @param index index of the ROI we did the pick
     **************************************/
    public synchronized void setClusterData(ClusterRejectionData crd, int index) {
        // null removes the entry for this index. A second put with the same index replaces the
        // earlier data. Writes go through this synchronized method because HashMap itself is not
        // thread-safe.
        if (crd == null) {
            clusterData.remove(index);
        }else {
            clusterData.put(index, crd);
        }

    }

    /************************************************************************************
     * Change the current ROI
     ***********************************************************************************/
    public void setCurrentROI(int num) {
        this.currentROI = num;
    }

    /************************************************************************************
     * See if there are some ROI changes that should be saved.
     * 
     * @param dirty if true, there will be a need to save the changes.
     ***********************************************************************************/
    public void setDirty(boolean dirty) {
        this.isDirty = dirty;
    }

    /************************************************************************************
     * Make selected cluster of voxels as highlighted
     * 
     * @param bool true if selected, false if not
     * @param roiNum the ROI index to be highlighted
     ***********************************************************************************/
    public void setHighlighted(boolean bool, int roiNum) {
        // roiNum is a bit position in a long, so it must be 0..63.
        long mask = 1L << roiNum;

        if (bool) {
            roiBuffer.addHighlighted(mask);
        }else {
            roiBuffer.removeHighlighted(mask);
        }
    }

    /************************************************************************************
     * Modify the value for kernel size.
     * 
     * @param val the kernel size.
     ***********************************************************************************/
    public void setKernelSize(int val) {
        kernelSize = val;
    }

    /************************************************************************************
     * Set a label.
     * 
     * @param index the index we are updating
     * @param label the label to give to the index
     */
    public void setLabel(int index, String label) {
        setLabel(index, label, true);
    }

    /************************************************************************************
     * Set a label.
     * 
     * @param index the index we are updating
     * @param label the label to give to the index
     * @param notify if true, the label change is announced
     */
    public void setLabel(int index, String label, boolean notify) {
        labels.setLabel(index, label);
        // With notify false the label is stored but labelChanged is not called. Callers making
        // several updates can then notify once at the end.
        if (notify) {
            labelChanged();
        }
    }

    /************************************************************************************
     * Set the working buffer for the labels.
     * 
     * @param buffer the buffer that will be used in working mode.
     ***********************************************************************************/
    public void setLabelBuffer(ByteBuffer buffer) {
        workBuffer = buffer;
    }

    /************************************************************************************
     * Update all labels at the same time
     * 
     * @param data the data holding all the labels
     */
    public void setLabelData(byte[] data) {
        // This always announces the change, unlike setLabel with notify false.
        labels.setData(data);
        labelChanged();
    }

    /************************************************************************************
     * Set the listener.
     * 
     * @param listener the listener which will be used.
     ***********************************************************************************/
    public void setLabelListener(LabelListener listener) {
        this.labelListener = listener;
    }

    /************************************************************************************
     * Set the loaded ROI Volume .
     * 
     * @param vol the volume to be set.
     ***********************************************************************************/
    public void setLoadedROIVolume(Volume vol) {
        loadedROIVolume = vol;
    }

    /************************************************************************************
     * Set the currently selected slice for different acquisition directions.
     * 
     * @param sliceNum the currently selected slice
     * @param sliceDirection the direction of the currently selected slice
     ***********************************************************************************/
    public void setSelectedSlice(int sliceNum, int sliceDirection) {
        // Only 0, 1 and 2 update a stored slice. Any other value stores nothing, but the listener
        // is still notified.
        if (sliceDirection == 0) {
            this.axialSelectedSlice = sliceNum;
        } else if (sliceDirection == 1) {
            this.coronalSelectedSlice = sliceNum;
        }else if (sliceDirection == 2) {
            this.sagittalSelectedSlice = sliceNum;
        }

        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /************************************************************************************
     * Set a variable dimension brush.
     * 
     * @param sliceNum the slice we click
     * @param sliceDirection the direction of the slice
     * @param isSmart is the smart brush toggle on?
     * @param min the min intensity of the voxel if we use the smart brush
     * @param max the max intensity of the voxel if we use the smart brush
     * @param paint if paint is true, we paint, if paint is false we remove
     ***********************************************************************************/
    public void setShape(int sliceNum, int sliceDirection, boolean isSmart, double min, double max, boolean paint) {
        // With 0 slices above and 0 below, the brush covers sliceNum only.
        setShape(sliceNum, sliceDirection, isSmart, min, max, paint, 0, 0, false);
    }

    /************************************************************************************
     * Set a variable dimension brush.
     * 
     * @param sliceNum the slice we click
     * @param sliceDirection the direction of the slice
     * @param isSmart is the smart brush toggle on?
     * @param min the min intensity of the voxel if we use the smart brush
     * @param max the max intensity of the voxel if we use the smart brush
     * @param paint if paint is true, we paint, if paint is false we remove
     * @param toolRangeAboveVal number of slices below sliceNum to include, -1 for all
     * @param toolRangeBelowVal number of slices above sliceNum to include, -1 for all
     * @param isEllipse not used
     ***********************************************************************************/
    public void setShape(int sliceNum, int sliceDirection, boolean isSmart, double min, double max, boolean paint, int toolRangeAboveVal, int toolRangeBelowVal,
            boolean isEllipse) {
        int ctrY;
        int ctrX;
        long oldMaskData;
        int offsetY;
        int offset;
        int offsetZ;
        double current;
        int ctrS;
        VolumeData volData = new VolumeData(user);
        // willUseROI runs before any write. All writes below use MASKS[currentROI] as this ROI's
        // bit.
        willUseROI(currentROI);
        ImageBounds bounds;

        int toolRangeAbove = toolRangeAboveVal;
        int toolRangeBelow = toolRangeBelowVal;

        if (sliceDirection == 0) {
            // -1 means no limit. Substituting the full dimension lets the clamp below produce the
            // whole extent.
            if (toolRangeAbove == -1) {
                toolRangeAbove = zDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = zDim;
            }

            // toolRangeAbove reaches toward lower slice indices and toolRangeBelow toward higher
            // ones. The range is clamped to 0..zDim - 2. With zDim 40, sliceNum 10, above 2 and
            // below 3, the slices are 8..13. With -1 on both sides they are 0..38.
            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(zDim - 2, sliceNum + toolRangeBelow);

            // The bounds cover the whole plane across sliceMin..sliceMax, matching the loops
            // below. They are registered with willChangeROI before the first voxel is read.
            bounds = new ImageBounds(0, xDim - 1, 0, yDim - 1, sliceMin, sliceMax);
            willChangeROI(bounds, false, sliceDirection);

            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                offsetZ = xDim * yDim * ctrS;
                for (ctrY = 0; ctrY < yDim; ctrY++) {
                    offsetY = xDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        // Voxels are stored x-fastest: offset = x + xDim * y + xDim * yDim * z.
                        // With xDim 4 and yDim 3, voxel (1, 2, 5) is at 1 + 8 + 60 = 69.
                        offset = ctrX + offsetY + offsetZ;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        // The old mask of every visited voxel goes to the undo clipboard before
                        // any write, whether it changes or not. The clipboard therefore holds one
                        // entry per voxel of the bounds, in loop order. Keep this put
                        // unconditional and ahead of the write if the loops change.
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrX, ctrY, ctrS);

                            if (paint) {
                                // The brush footprint is a per-ROI 2D array indexed x + xDim * y.
                                // A pixel is in the brush when the bit with value 8 is set. The
                                // same footprint is applied on every slice from sliceMin to
                                // sliceMax.
                                if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    // Smart paint only touches voxels that do not yet carry this
                                    // ROI and whose intensity is in the inclusive range [min,
                                    // max]. Painted voxels and out-of-range intensities keep their
                                    // masks.
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    // Smart erase is the mirror of smart paint. The bit is cleared
                                    // only where it is set and the intensity is within [min, max].
                                    // The AND with the inverted mask keeps the bits of every other
                                    // ROI.
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            // Without the smart range, intensity is never read. Every footprint
                            // pixel is set or cleared regardless of its value.
                            if ((axialROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }else if (sliceDirection == 1) {
            if (toolRangeAbove == -1) {
                toolRangeAbove = yDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = yDim;
            }

            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(yDim - 2, sliceNum + toolRangeBelow);

            bounds = new ImageBounds(0, xDim - 1, sliceMin, sliceMax, 0, zDim - 1);
            willChangeROI(bounds, false, sliceDirection);

            // Coronal: the fixed slice is y. ctrY walks z and ctrX walks x, so the footprint is
            // indexed x + xDim * z. The voxel offset is x + xDim * slice + xDim * yDim * z.
            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                offsetZ = xDim * ctrS;
                for (ctrY = 0; ctrY < zDim; ctrY++) {
                    offsetY = xDim * yDim * ctrY;
                    for (ctrX = 0; ctrX < xDim; ctrX++) {
                        offset = ctrX + offsetZ + offsetY;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrX, ctrS, ctrY);

                            if (paint) {
                                if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            if ((coronalROIShapeData[currentROI][ctrX + xDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }else {
            if (toolRangeAbove == -1) {
                toolRangeAbove = xDim;
            }

            if (toolRangeBelow == -1) {
                toolRangeBelow = xDim;
            }

            int sliceMin = Math.max(0, sliceNum - toolRangeAbove);
            int sliceMax = Math.min(xDim - 2, sliceNum + toolRangeBelow);

            bounds = new ImageBounds(sliceMin, sliceMax, 0, yDim - 1, 0, zDim - 1);
            willChangeROI(bounds, false, sliceDirection);

            // Sagittal: the fixed slice is x. ctrY walks z and ctrX walks y, so the footprint is
            // indexed y + yDim * z. Intensity is read at (slice, y, z).
            for (ctrS = sliceMin; ctrS <= sliceMax; ctrS++) {
                for (ctrY = 0; ctrY < zDim; ctrY++) {
                    offsetY = xDim * yDim * ctrY;
                    for (ctrX = 0; ctrX < yDim; ctrX++) {
                        offset = ctrS + xDim * ctrX + offsetY;
                        oldMaskData = roiBuffer.getCurrent(offset);
                        undoClipboard.put(oldMaskData);

                        if (isSmart) {
                            current = volData.getValue(ctrS, ctrX, ctrY);

                            if (paint) {
                                if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) == 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                    }
                                }
                            }else {// remove
                                if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                    if (((oldMaskData & MASKS[currentROI]) != 0) && (current >= min && current <= max)) {
                                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                    }
                                }
                            }
                        }else { // normal, no smart range
                            if ((sagittalROIShapeData[currentROI][ctrX + yDim * ctrY] & 8) == 8) {
                                if (paint) {
                                    roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
                                }else {
                                    roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[currentROI]));
                                }
                            }
                        }
                    }
                }
            }

        }

        // finishedChangingROI pairs with the willChangeROI call above. Both it and updateUsedROIs
        // run once, after every slice has been written.
        finishedChangingROI("shape edited", MASKS[currentROI], sliceNum);
        updateUsedROIs(roiBuffer.getUsed());
    }

    /************************************************************************************
     * Define a new shape.
     * 
     * @param sliceNum the slice number
     * @param sliceDirection the direction of the slice
     * @param shape the shape which is painted
     * @param adjustingROI the ROI index we will paint
     ***********************************************************************************/

    public void setShape(int sliceNum, int sliceDirection, ROIShape shape, int adjustingROI) {
        setShape(sliceNum, sliceDirection, shape, adjustingROI, true);
    }

    // paint via the shape tool
    public void setShape(int sliceNum, int sliceDirection, ROIShape shape, int adjustingROI, boolean reset) {
        int ctrY;
        int ctrX;
        long oldMaskData;
        int offsetY;
        int offset;

        // The ROI is marked used before painting, so it counts as used even when the shape covers
        // no voxel.
        roiBuffer.addUsed(MASKS[adjustingROI]);

        ImageBounds bounds;

        int sliceOffset;
        if (sliceDirection == 0) {
            // Only x 0..xDim - 2 and y 0..yDim - 2 are visited, matching these bounds. The last
            // row and column of the slice are never read or written here.
            bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum);
            // With reset true (the default from the four-argument overload), the last
            // willChangeROI argument is false.
            willChangeROI(bounds, false, sliceDirection, false, !reset);

            sliceOffset = xDim * yDim * sliceNum;
            for (ctrY = 0; ctrY < yDim - 1; ctrY++) {
                offsetY = xDim * ctrY;
                for (ctrX = 0; ctrX < xDim - 1; ctrX++) {
                    offset = ctrX + offsetY + sliceOffset;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    // Inside the shape the ROI bit is set and outside it the bit is cleared.
                    // Within the slice, this ROI ends up exactly matching the shape, while bits of
                    // other ROIs are left as they were.
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
        }else if (sliceDirection == 1) {
            bounds = new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2);
            willChangeROI(bounds, false, sliceDirection, false, !reset);

            sliceOffset = xDim * sliceNum;
            for (ctrY = 0; ctrY < zDim - 1; ctrY++) {
                offsetY = xDim * yDim * ctrY;
                for (ctrX = 0; ctrX < xDim - 1; ctrX++) {
                    offset = ctrX + sliceOffset + offsetY;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    // The shape is tested in in-plane coordinates: (x, z) here for coronal, and
                    // (y, z) below for sagittal.
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
        }else {
            bounds = new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2);
            willChangeROI(bounds, false, sliceDirection, false, !reset);
            for (ctrY = 0; ctrY < zDim - 1; ctrY++) {
                offsetY = xDim * yDim * ctrY;
                for (ctrX = 0; ctrX < yDim - 1; ctrX++) {
                    offset = sliceNum + xDim * ctrX + offsetY;
                    oldMaskData = roiBuffer.getCurrent(offset);
                    undoClipboard.put(oldMaskData);
                    if (shape.transformedShapeContains(ctrX, ctrY)) {
                        roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
                    }else {
                        roiBuffer.putCurrent(offset, oldMaskData & (~MASKS[adjustingROI]));
                    }
                }
            }
            
        }
        finishedChangingROI("shape edited", MASKS[adjustingROI], sliceNum);
        updateUsedROIs(roiBuffer.getSelected());

    }


	/**
	 * Sets the shape or brush at a slice, given a shape, direction, and parameters
	 *
	 * @param sliceNum Slice
	 * @param sliceDirection Slice direction
	 * @param shape Shape (or brush) to add
	 * @param resetClipboards Whether to reset the clipboards
	 * @param isSmart Whether to label only voxels whose values lie within [min, max]
	 * @param min Minimum value (used when isSmart)
	 * @param max Maximum value (used when isSmart)
	 */
	public void setShape(int sliceNum, int sliceDirection, Shape shape, boolean resetClipboards, boolean isSmart,
			double min, double max) {
		VolumeData volData = null;
		if (isSmart) {
			volData = new VolumeData(user);
		}

		Rectangle bounds = shape.getBounds();
		// The label's bit is marked as used before any voxel is written, even if the shape covers
		// no voxel inside the volume.
		roiBuffer.addUsed(MASKS[currentROI]);

		// Direction 0 draws in the x-y plane at z = sliceNum. Direction 1 maps shape x to volume x
		// and shape y to z, at y = sliceNum. Any other value maps shape x to y and shape y to z,
		// at x = sliceNum.
		if (sliceDirection == 0) {
			int xMin = Math.max(0, bounds.x);
			// The upper limits are exclusive loop ends, so the last visited column is xDim - 2 at
			// most. ImageBounds takes inclusive limits, hence xMax - 1.
			int xMax = Math.min(xDim - 1, bounds.x + bounds.width);
			int yMin = Math.max(0, bounds.y);
			int yMax = Math.min(yDim - 1, bounds.y + bounds.height);

			willChangeROI(new ImageBounds(xMin, xMax - 1, yMin, yMax - 1, sliceNum, sliceNum), false, sliceDirection,
					false, !resetClipboards);

			// Voxels are stored x-fastest: offset = x + xDim * y + xDim * yDim * z. With xDim =
			// yDim = 10, voxel (3, 2) on slice 1 is 3 + 20 + 100 = 123.
			int sliceOffset = xDim * yDim * sliceNum;

			for (int ctrY = yMin; ctrY < yMax; ++ctrY) {
				int offsetY = xDim * ctrY;

				for (int ctrX = xMin; ctrX < xMax; ++ctrX) {
					int offset = ctrX + offsetY + sliceOffset;
					long oldMaskData = roiBuffer.getCurrent(offset);

					// The old value of every voxel in the clipped rectangle is stored before it
					// can be overwritten, whether it lies inside the shape or not.
					undoClipboard.put(oldMaskData);

					// The test is made at the voxel centre, so a voxel is labeled only when the
					// shape covers its middle, not just a corner.
					if (shape.contains(ctrX + 0.5, ctrY + 0.5)) {
						if (isSmart) {
							double current = volData.getValue(ctrX, ctrY, sliceNum);

							// In smart mode a voxel inside the shape but outside [min, max] loses
							// the current label, so the brush can erase as well as paint.
							if (current >= min && current <= max) {
								roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
							} else {
								roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[currentROI]);
							}
						} else {
							roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
						}
					}
				}
			}
		} else if (sliceDirection == 1) {
			int xMin = Math.max(0, bounds.x);
			int xMax = Math.min(xDim - 1, bounds.x + bounds.width);
			int yMin = Math.max(0, bounds.y);
			int yMax = Math.min(zDim - 1, bounds.y + bounds.height);

			willChangeROI(new ImageBounds(xMin, xMax - 1, sliceNum, sliceNum, yMin, yMax - 1), false, sliceDirection,
					false, !resetClipboards);

			int sliceOffset = xDim * sliceNum;

			for (int ctrY = yMin; ctrY < yMax; ++ctrY) {
				int offsetY = xDim * yDim * ctrY;

				for (int ctrX = xMin; ctrX < xMax; ++ctrX) {
					// With xDim = yDim = 10, shape point (3, 2) on coronal slice 4 gives 3 + 40 +
					// 200 = 243.
					int offset = ctrX + sliceOffset + offsetY;
					long oldMaskData = roiBuffer.getCurrent(offset);

					undoClipboard.put(oldMaskData);

					if (shape.contains(ctrX + 0.5, ctrY + 0.5)) {
						if (isSmart) {
							double current = volData.getValue(ctrX, sliceNum, ctrY);

							if (current >= min && current <= max) {
								roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
							} else {
								roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[currentROI]);
							}
						} else {
							roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
						}
					}
				}
			}
		} else {
			int xMin = Math.max(0, bounds.x);
			int xMax = Math.min(yDim - 1, bounds.x + bounds.width);
			int yMin = Math.max(0, bounds.y);
			int yMax = Math.min(zDim - 1, bounds.y + bounds.height);

			willChangeROI(new ImageBounds(sliceNum, sliceNum, xMin, xMax - 1, yMin, yMax - 1), false, sliceDirection,
					false, !resetClipboards);

			for (int ctrY = yMin; ctrY < yMax; ++ctrY) {
				int offsetY = xDim * yDim * ctrY;

				for (int ctrX = xMin; ctrX < xMax; ++ctrX) {
					// With xDim = yDim = 10, shape point (3, 2) on sagittal slice 4 gives 4 + 30 +
					// 200 = 234.
					int offset = sliceNum + xDim * ctrX + offsetY;
					long oldMaskData = roiBuffer.getCurrent(offset);

					undoClipboard.put(oldMaskData);

					if (shape.contains(ctrX + 0.5, ctrY + 0.5)) {
						if (isSmart) {
							double current = volData.getValue(sliceNum, ctrX, ctrY);

							if (current >= min && current <= max) {
								roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
							} else {
								roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[currentROI]);
							}
						} else {
							roiBuffer.putCurrent(offset, oldMaskData | MASKS[currentROI]);
						}
					}
				}
			}
		}

		finishedChangingROI("shape added", MASKS[currentROI], sliceNum);
		// The used set is published after the writes and includes the bit added above.
		updateUsedROIs(roiBuffer.getUsed());
	}

	/**
	 * Turns on or off 4-dimensional label maps
	 *
	 * @param useSeries Whether to use a 4D label map
	 */
	public void setUseROISeries(boolean useSeries) {
		updateROIBufferSeries(useSeries);
	}

	/**
	 * Create a slice-wise shrink-wrapped ROI (2D shrink wrap)
	 *
	 * @param sliceNum Slice to act upon
	 * @param sliceDirection Slice direction
	 * @param thresholdMin Minimum threshold
	 * @param thresholdMax Maximum thresold
	 * @param within Limit shrink wrap to an ROI
	 * @param withinMask ROI to limit the shrink wrap to
	 * @param withinOutput Output ROI of the shrink wrap
	 * @param excludeZero Don't label values of zero
	 * @param isSeries Whether the ROI map is 4D
	 * @param isDynamicThreshold Whether the threshold is based on a volume of different intensities (needed when three- or four-dimensional)
	 * @param sync if the method should tie up the calling thread until the calculation is complete or if it should start a new thread
	 * @return Whether a shrink wrap was created for the given slice
	 */
	public boolean shrinkWrap2D(final int sliceNum, final int sliceDirection, final double thresholdMin,
			final double thresholdMax, final boolean within, final long withinMask, final int withinOutput,
			final boolean excludeZero, final boolean isSeries, final boolean isDynamicThreshold, final boolean sync) {
		// The whole volume is the default, with inclusive upper limits one short of each
		// dimension's last index.
		final ImageBounds bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);
		boolean foundData = false;

		// A sliceNum of -1 means every slice along the direction. Otherwise the slice axis is
		// narrowed to that one slice.
		if (sliceNum != -1) {
			if (sliceDirection == 0) {
				bounds.setRangeZ(sliceNum, sliceNum);
			} else if (sliceDirection == 1) {
				bounds.setRangeY(sliceNum, sliceNum);
			} else if (sliceDirection == 2) {
				bounds.setRangeX(sliceNum, sliceNum);
			}
		} else if (within) {
			// With within on all slices, only the slice axis is narrowed, to the extent of the
			// selected labels. The other two axes keep their full range.
			ImageBounds ibROI = roiBuffer.getROIBoundsCurrent(roiBuffer.getSelected());

			if (sliceDirection == 0) {
				bounds.setRangeZ(ibROI.getMinZ(), ibROI.getMaxZ());
			} else if (sliceDirection == 1) {
				bounds.setRangeY(ibROI.getMinY(), ibROI.getMaxY());
			} else if (sliceDirection == 2) {
				bounds.setRangeX(ibROI.getMinX(), ibROI.getMaxX());
			}
		}

		// The result goes to withinOutput when limited to an ROI, and to the current label
		// otherwise.
		if (within) {
			willUseROI(withinOutput);
		} else {
			willUseROI(currentROI);
		}

		// Only the all-slices case can leave the calling thread. A single slice is always
		// processed synchronously.
		if (sliceNum == -1) {
			if (sync) {
				willChangeROI(bounds, isSeries, sliceDirection);

				if (sliceDirection == 0)
				// Axial
				{
					// The fourth argument is true on the all-slices paths and false on the
					// single-slice path below.
					foundData = doMakeShrinkWrapAxial(thresholdMin, thresholdMax, bounds, true, within, withinMask,
							withinOutput, excludeZero, isSeries, isDynamicThreshold);
				} else if (sliceDirection == 1)
				// Coronal
				{
					foundData = doMakeShrinkWrapCoronal(thresholdMin, thresholdMax, bounds, true, within, withinMask,
							withinOutput, excludeZero, isSeries, isDynamicThreshold);
				} else if (sliceDirection == 2)
				// Sagittal
				{
					foundData = doMakeShrinkWrapSagittal(thresholdMin, thresholdMax, bounds, true, within, withinMask,
							withinOutput, excludeZero, isSeries, isDynamicThreshold);
				}

				if (!foundData && !within && listener != null) {
					listener.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
				}

				finishedChangingROI("imported", within ? withinMask : MASKS[currentROI], -1);
			} else {
				// When not sync, this method returns false at once, before the thread has found
				// anything. The outcome shows only through the warning and finishedChangingROI.
				Thread workThread = new Thread(new Runnable() {
					@Override
					public void run() {
						willChangeROI(bounds, isSeries, sliceDirection);
						// This variable is local to the thread, so the outer foundData is never
						// updated from here.
						boolean foundData = false;

						if (sliceDirection == 0)
						// Axial
						{
							foundData = doMakeShrinkWrapAxial(thresholdMin, thresholdMax, bounds, true, within, withinMask,
									withinOutput, excludeZero, isSeries, isDynamicThreshold);
						} else if (sliceDirection == 1)
						// Coronal
						{
							foundData = doMakeShrinkWrapCoronal(thresholdMin, thresholdMax, bounds, true, within, withinMask,
									withinOutput, excludeZero, isSeries, isDynamicThreshold);
						} else if (sliceDirection == 2)
						// Sagittal
						{
							foundData = doMakeShrinkWrapSagittal(thresholdMin, thresholdMax, bounds, true, within, withinMask,
									withinOutput, excludeZero, isSeries, isDynamicThreshold);
						}

						if (!foundData && !within && listener != null) {
							listener.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
						}

						finishedChangingROI("imported", within ? withinMask : MASKS[currentROI], -1);
					}
				}, "ROIManager.shrinkWrap2D() Thread");
				workThread.start();
			}
		} else {
			foundData = false;
			willChangeROI(bounds, isSeries, sliceDirection);

			if (sliceDirection == 0)
			// Axial
			{
				foundData = doMakeShrinkWrapAxial(thresholdMin, thresholdMax, bounds, false, within, withinMask,
						withinOutput, excludeZero, isSeries, isDynamicThreshold);
			} else if (sliceDirection == 1)
			// Coronal
			{
				foundData = doMakeShrinkWrapCoronal(thresholdMin, thresholdMax, bounds, false, within, withinMask,
						withinOutput, excludeZero, isSeries, isDynamicThreshold);
			} else if (sliceDirection == 2)
			// Sagittal
			{
				foundData = doMakeShrinkWrapSagittal(thresholdMin, thresholdMax, bounds, false, within, withinMask,
						withinOutput, excludeZero, isSeries, isDynamicThreshold);
			}

			// Here the warning is shown whether or not within is set.
			if (!foundData && listener != null) {
				listener.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
			}

			finishedChangingROI("imported", within ? withinMask : MASKS[currentROI], -1);
		}

		return foundData;
	}

	/**
	 * Create a volumetric shrink-wrapped ROI (3D shrink wrap). This is done in a
	 * separate thread.
	 *
	 * @param thresholdMin Minimum threshold
	 * @param thresholdMax Maximum thresold
	 * @param volume Volume data from which to get values
	 * @param within Limit shrink wrap to an ROI
	 * @param withinMask ROI to limit the shrink wrap to
	 * @param withinOutput Output ROI of the shrink wrap
	 * @param excludeZero Don't label values of zero
	 * @param isSeries Whether the ROI map is 4D
	 * @param isDynamicThreshold Whether the threshold is based on a volume of different intensities (needed when three- or four-dimensional)
	 */
	public void shrinkWrap3D(final double thresholdMin, final double thresholdMax, final Volume volume,
			final boolean within, final long withinMask, final int withinOutput, final boolean excludeZero,
			final boolean isSeries, final boolean isDynamicThreshold) {
		// The buffer is created on the calling thread before the work thread starts. The second
		// call inside runShrinkWrap3D then finds it and allocates nothing.
		makeROIFileBuffer3D();
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runShrinkWrap3D(thresholdMin, thresholdMax, volume, within, withinMask, withinOutput, excludeZero,
						isSeries, isDynamicThreshold);
			}
		}, "ROIManager.shrinkWrap3D() Thread");
		// This returns before the shrink wrap finishes, and no result is passed back.
		workThread.start();
	}

	/**
	 * Creates the 3D label buffer if none exists yet.
	 *
	 * @return Whether a new label buffer was created
	 */
	private boolean makeROIFileBuffer3D() {
		ByteBuffer roiBuffer3D = null;

		// A buffer is allocated only when none is set, so an existing one is kept. The return is
		// false both when a buffer already existed and when allocation failed.
		if (getLabelBuffer() == null) {
			roiBuffer3D = ROIManager.createROIFileBuffer3D(xDim, yDim, zDim);
			setLabelBuffer(roiBuffer3D);
		}

		return roiBuffer3D != null;
	}

	/**
	 * Allocates a 3D label buffer of four bytes per voxel.
	 *
	 * @param xDim X dimension
	 * @param yDim Y dimension
	 * @param zDim Z dimension
	 * @return Label buffer, or null if out of memory
	 */
	public static ByteBuffer createROIFileBuffer3D(int xDim, int yDim, int zDim) {
		ByteBuffer buffer = null;

		try {
			// Four bytes per voxel: 256 x 256 x 128 gives 33,554,432 bytes. The product is an int,
			// so xDim * yDim * zDim * 4 has to stay below 2^31.
			buffer = Image.makeBuffer(xDim * yDim * zDim * 4);
		} catch (OutOfMemoryError err) {
			AppLogger.error(err);
		}

		return buffer;
	}

	/**
	 * Runs the volumetric shrink wrap
	 *
	 * @param thresholdMin Minimum threshold
	 * @param thresholdMax Maximum thresold
	 * @param volume Volume data from which to get values
	 * @param within Limit shrink wrap to an ROI
	 * @param withinMask ROI to limit the shrink wrap to
	 * @param withinOutput Output ROI of the shrink wrap
	 * @param excludeZero Don't label values of zero
	 * @param isSeries Whether the ROI map is 4D
	 * @param isDynamicThreshold Whether the threshold is based on a volume of different intensities (needed when three- or four-dimensional)
	 * @return Whether something was labeled
	 */
	public boolean runShrinkWrap3D(double thresholdMin, double thresholdMax, Volume volume, boolean within,
			long withinMask, int withinOutput, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
		makeROIFileBuffer3D();

		boolean foundData = doShrinkWrap3d(thresholdMin, thresholdMax, volume, within, withinMask, withinOutput,
				excludeZero, true, isSeries, isDynamicThreshold);

		// The warning is shown only when the wrap is not limited to an ROI.
		if (!foundData && !within && listener != null) {
			listener.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
		}

		return foundData;
	}

	/**
	 * Toggles the label's selected state
	 *
	 * @param num Label's index
	 * @return Whether the label is selected now
	 */
	public boolean toggleSelectedState(int num) {
		boolean newState;

		if (isSelected(num)) {
			newState = false;
		} else {
			newState = true;
		}

		setSelectedState(num, newState);
		return newState;
	}

	/**
	 * Creates the three-dimensional label map based on volume size
	 *
	 * @return Whether the buffer was created
	 */
	public boolean makeROIBuffer() {
		boolean valid = true;

		try {
			Volume volume = (Volume)user.getBaseVolume();
			// Each dimension gets one extra voxel. A 256 x 256 x 100 volume gives a slice of 257 *
			// 257 = 66,049 and a volume of 66,049 * 101 = 6,670,949 entries.
			int sliceSize = (volume.getXDim() + 1) * (volume.getYDim() + 1);
			int volSize = sliceSize * (volume.getZDim() + 1);

			makeBuffer(volSize, sliceSize);
		} catch (OutOfMemoryError err) {
			AppLogger.error(err);
			valid = false;
		}

		return valid;
	}

	/**
	 * Creates the four-dimensional label map based on volume size and number of 4D volumes
	 *
	 * @return Whether the buffer was created
	 */
	public boolean makeROISeriesBuffer() {
		boolean valid = true;

		try {
			Volume currentVolume = (Volume)user.getCurrentVolume();
			Volume volume = (Volume)user.getBaseVolume();
			// The timepoint count comes from the current volume, while the spatial size comes from
			// the base volume.
			int currentTimepoint = currentVolume.getCurrentTimepoint();
			int timepoints = currentVolume.getNumTimepoints();
			int sliceSize = (volume.getXDim() + 1) * (volume.getYDim() + 1);
			int volSize = sliceSize * (volume.getZDim() + 1);

			makeBufferSeries(timepoints, volSize, sliceSize);
			// The series index is set only after the buffer exists, and it is set to the timepoint
			// now shown.
			setBufferSeriesIndex(currentTimepoint);
		} catch (OutOfMemoryError err) {
			AppLogger.error(err);
			valid = false;
		}

		return valid;
	}

	/**
	 * Updates the label map buffer to be a 3D or 4D buffer
	 *
	 * @param isSeries Whether to be using a 4D buffer
	 */
	public void updateROIBufferSeries(boolean isSeries) {
		// Used labels are cleared only when switching between 3D and 4D. Rebuilding the same kind
		// keeps them.
		if (isSeries ^ isUsing4dROI()) {
			clearUsedROIs();
		}

		Volume currentVolume = (Volume)user.getCurrentVolume();

		// A series request on a volume with a single timepoint falls back to the 3D map.
		if (isSeries && (currentVolume.getNumTimepoints() > 1)) {
			// 4D ROI
			makeROISeriesBuffer();
		} else {
			// 3D ROI
			makeROIBuffer();
		}

		JVMUtilities.clearGarbage();

		if (listener != null) {
			// The notice is sent after the new buffer is built, and only if a listener is set.
			listener.roiSeriesStatusChanged();
		}
	}

	/**
	 * Toggles selected state for a slice and label
	 *
	 * @param roiNum Label's index
	 * @param sliceNum Slice's index
	 * @param sliceDirection Slice direction
	 */
	public void toggleSelectedState(int roiNum, int sliceNum, int sliceDirection) {
		boolean sliceMatch = false;

		// Each direction remembers one selected slice. On that slice the label is flipped. On any
		// other slice, or for a direction other than 0 to 2, the selection is cleared, moved to
		// sliceNum, and the label is selected.
		if (sliceDirection == 0) {
			if (axialSelectedSlice == sliceNum) {
				toggleSelectedState(roiNum);
				sliceMatch = true;
			}
		} else if (sliceDirection == 1) {
			if (coronalSelectedSlice == sliceNum) {
				toggleSelectedState(roiNum);
				sliceMatch = true;
			}
		} else if (sliceDirection == 2) {
			if (sagittalSelectedSlice == sliceNum) {
				toggleSelectedState(roiNum);
				sliceMatch = true;
			}
		}

		if (!sliceMatch) {
			deselectAll();
			setSelectedSlice(sliceNum, sliceDirection);
			setSelectedState(roiNum, true);
		}
	}

	/**
	 * Sets selected state for a slice and label
	 *
	 * @param roiNum Label's index
	 * @param sliceNum Slice's index
	 * @param sliceDirection Slice direction
	 * @param select Whether the label is to be selected
	 */
	public void setSelectedState(int roiNum, int sliceNum, int sliceDirection, boolean select) {
		boolean sliceMatch = false;

		// The slice rule matches toggleSelectedState. On a new slice, all labels are deselected
		// first, so only roiNum ends up in the requested state.
		if (sliceDirection == 0) {
			if (axialSelectedSlice == sliceNum) {
				setSelectedState(roiNum, select);
				sliceMatch = true;
			}
		} else if (sliceDirection == 1) {
			if (coronalSelectedSlice == sliceNum) {
				setSelectedState(roiNum, select);
				sliceMatch = true;
			}
		} else if (sliceDirection == 2) {
			if (sagittalSelectedSlice == sliceNum) {
				setSelectedState(roiNum, select);
				sliceMatch = true;
			}
		}

		if (!sliceMatch) {
			deselectAll();
			setSelectedSlice(sliceNum, sliceDirection);
			setSelectedState(roiNum, select);
		}
	}

	/**
	 * Undoes the last ROI change
	 *
	 * @param sameThread Whether to undo on the same thread or to start a new thread
	 */
	public void undoROI(boolean sameThread) {
		// On the threaded path this returns before the undo is done.
		if (sameThread) {
			doUndoROI();
		} else {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doUndoROI();
				}
			}, "ROIManager.undoROI() Thread");
			workThread.start();
		}
	}

	/**
	 * Clears labels from a region
	 *
	 * @param bounds Region to be cleared
	 * @param mask Label(s) to be cleared
	 * @param skipResetClipboards Whether to not notify other clipboards
	 * @param sameThread Whether to clear on the same thread or to start a new thread
	 */
	private void clearRegion(final ImageBounds bounds, final long mask, final boolean skipResetClipboards,
			boolean sameThread) {
		// On the threaded path this returns before the region is cleared.
		if (sameThread) {
			doClearRegion(bounds, mask, skipResetClipboards);
		} else {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					doClearRegion(bounds, mask, skipResetClipboards);
				}
			}, "ROIManager.clearRegion() Thread");
			workThread.start();
		}
	}

	/**
	 * Clear labels on all slices, using the selected mask
	 *
	 * @param skipResetClipboards Whether to not notify other clipboards
	 */
	public void doClearSelected(boolean skipResetClipboards) {
		// This covers every slice, with inclusive limits up to dim - 1. Only labels in the
		// selected mask are cleared.
		doClearRegion(new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1), roiBuffer.getSelected(),
				skipResetClipboards);
	}

	/**
	 * Notify listeners that colors will change as the number of colors change and ROI listener is notified
	 * of the new number
	 *
	 * @param numColorsNew The number of colors that will result
	 */
	private void colorsWillChange(final int numColorsNew) {
		SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
			@Override
			public void run() {
				doColorsWillChange(numColorsNew);
			}
		});
	}

	/**
	 * Deselects all labels and notifies listeners, optionally
	 *
	 * @param notify Whether to notify listeners
	 */
	private void deselectAll(boolean notify) {
		roiBuffer.clearSelected();

		if (notify) {
			if (listener != null) {
				listener.roiSelectionHasChanged();
			}
		}
	}

	/**
	 * Adds a cube or sphere to the label map
	 *
	 * @param startPoint Center location
	 * @param sizeX Size along the x dimension
	 * @param sizeY Size along the Y dimension
	 * @param sizeZ Size along the Z dimension
	 * @param originalSize Radius of the sphere
	 * @param isCube If the brush is to be a cube
	 * @param isSphere If the brush is to be a sphere
	 */
	private void doAddShape(Coordinate startPoint, int sizeX, int sizeY, int sizeZ, double originalSize, boolean isCube,
			boolean isSphere) {
		// This is checked before anything in this call changes, so it is true only when the label
		// had no used bit beforehand. Only then is a Solid recorded.
		boolean addShape = (roiBuffer.getUsed() & MASKS[currentROI]) == 0;

		willUseROI(currentROI);

		ProgressMeter pb = user.makeProgressMeter();

		pb.setDescription("Adding");

		if (isCube) {
			// Half-extents example: sizeX = 5 gives min -round(2.5) = -3 and max 5 - 3 - 1 = 1,
			// five offsets in all. sizeX = 4 gives -2 to 1. Since diff = start - ctr, the cube
			// reaches further toward higher indices.
			int sizeXfMin = -(int) Math.round((double) sizeX / 2.0);
			int sizeYfMin = -(int) Math.round((double) sizeY / 2.0);
			int sizeZfMin = -(int) Math.round((double) sizeZ / 2.0);
			int sizeXfMax = sizeX + sizeXfMin - 1;
			int sizeYfMax = sizeY + sizeYfMin - 1;
			int sizeZfMax = sizeZ + sizeZfMin - 1;
			// The slice range is padded by one slice each way and clamped to 0..zDim - 2.
			int startSlice = Math.max(0, (startPoint.zInt - sizeZfMax - 1));
			int endSlice = Math.min(zDim - 2, (startPoint.zInt - sizeZfMin + 1));

			willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, startSlice, endSlice), false, 0);

			pb.start(0, 0, endSlice - startSlice - 1);

			for (int ctrZ = startSlice; ctrZ <= endSlice; ++ctrZ) {
				pb.setValue(ctrZ - startSlice);

				// Every voxel of each slice in range is read, stored on the undo clipboard and
				// written back, changed or not. This matches the full x-y extent given to
				// willChangeROI.
				for (int ctrY = 0; ctrY < yDim - 1; ++ctrY) {
					for (int ctrX = 0; ctrX < xDim - 1; ++ctrX) {
						// The layout is the same x-fastest layout as in setShape.
						int offset = ctrX + xDim * (ctrY + yDim * ctrZ);
						long maskData = roiBuffer.getCurrent(offset);

						undoClipboard.put(maskData);

						double diffX = startPoint.xInt - ctrX;
						double diffY = startPoint.yInt - ctrY;
						double diffZ = startPoint.zInt - ctrZ;

						if ((diffX >= sizeXfMin) && (diffX <= sizeXfMax) && (diffY >= sizeYfMin)
								&& (diffY <= sizeYfMax) && (diffZ >= sizeZfMin) && (diffZ <= sizeZfMax)) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		} else if (isSphere) {
			Coordinate startCoor = new Coordinate();
			Coordinate currentCoor = new Coordinate();

			// Distances are measured in physical units, so voxel indices are
			// scaled by the voxel size along each axis.
			Volume volume = (Volume)user.getBaseVolume();
			double xSize = volume.getXSize();
			double ySize = volume.getYSize();
			double zSize = volume.getZSize();

			startCoor.setValues(startPoint.xInt * xSize, startPoint.yInt * ySize, startPoint.zInt * zSize);

			int sizeZf = sizeZ;

			// The slice range treats sizeZ as a voxel count, while the radius below is tested in
			// physical units.
			int startSlice = Math.max(0, startPoint.zInt - sizeZf - 1);
			int endSlice = Math.min(zDim - 2, startPoint.zInt + sizeZf + 1);

			double radius = originalSize;

			willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, startSlice, endSlice), false, 0);

			pb.start(0, 0, endSlice - startSlice - 1);

			for (int ctrZ = startSlice; ctrZ <= endSlice; ++ctrZ) {
				pb.setValue(ctrZ - startSlice);

				for (int ctrY = 0; ctrY < yDim - 1; ++ctrY) {
					for (int ctrX = 0; ctrX < xDim - 1; ++ctrX) {
						int offset = ctrX + xDim * (ctrY + yDim * ctrZ);
						long maskData = roiBuffer.getCurrent(offset);

						undoClipboard.put(maskData);

						currentCoor.setValues(ctrX * xSize, ctrY * ySize, ctrZ * zSize);

						// Example: with voxel size 2 x 2 x 3 and centre (10, 10, 5), voxel (12,
						// 10, 5) is at distance 4 and lies inside a radius of 4.
						if (startCoor.distance(currentCoor) <= radius) {
							maskData |= MASKS[currentROI];
						}

						roiBuffer.putCurrent(offset, maskData);
					}
				}
			}
		}

		// The meter is set to its end however many slices ran.
		pb.setValue(pb.getMax());

		// If neither isCube nor isSphere is set, no voxel changes. The label is still marked for
		// use, may still get a Solid, and finishedChangingROI still fires.
		if (addShape) {
			Solid solid = new Solid(originalSize, isCube ? 3 : 2);
			// This replaces any Solid already stored for the label.
			solidShapeMap.put(currentROI, solid);
		}

		finishedChangingROI("added", MASKS[currentROI], -1);
	}

	//region doClearRegion
	private void doClearRegion(ImageBounds bounds, long mask, boolean skipResetClipboard) {
		// Clearing always goes through the undo path. The last flag only controls whether the
		// clipboards are reset first.
		willChangeROI(bounds, isUsing4dROI(), 0, false, skipResetClipboard);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		boolean showProgress=(!showProgressSeries && needsProgressMeter());
		if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Clearing");
			pb.start(0, 0, bounds.getMaxT());
		}
		else if (showProgress) {
			pb=user.makeProgressMeter();
			pb.setDescription("Clearing");
			pb.start(bounds.getMinZ(), bounds.getMinZ(), bounds.getMaxZ());
		}

		// The label state is saved before any voxel changes so undo can restore the names of
		// cleared colors.
		undoClipboard.setLabels(labels.getLabelModelCopy());
		for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
			if (showProgressSeries)
				pb.setValue(ctrT);

			// Without a 4D ROI every timepoint maps to volume 0, so the same voxels are revisited.
			int roiT=(isUsing4dROI()? ctrT: 0);

			for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				int offsetZ=xDim*yDim*ctrZ;

				if (showProgress)
					pb.setValue(ctrZ);

				for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					int offsetY=xDim*ctrY;

					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						// Linear index x + xDim*y + xDim*yDim*z. In a 256x256 volume, voxel
						// (1,2,3) gives 1+512+196608 = 197121.
						int offset=ctrX+offsetY+offsetZ;
						long oldMaskData=roiBuffer.get(offset, roiT);
	
						undoClipboard.put(oldMaskData);
	
						// Only the bits in mask are cleared, and other colors at the voxel are
						// kept.
						roiBuffer.put(offset, roiT, oldMaskData & ~mask);
					}
				}
			}
		}

		// Every cleared color loses its label, so it no longer appears named.
		for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
			if ((mask & (1L << ctr))!=0)
				setLabel(ctr, null);
		}

		//Refresh which colors are in use after clearing.
		updateUsedROIs(mask);
		
		deselectAll(true);
		
		finishedChangingROI("cleared", mask, -1);

		// pb exists only when one of these flags is set.
		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
	}
	//endregion

	//region doColorsWillChange (private)
	private void doColorsWillChange(int numColorsNew) {
		int numColorsOld=roiBuffer.getMaximumColors(); 

		//Resize each clipboard's helper for the new number of color layers.
		undoClipboard.makeHelper(numColorsNew);
		redoClipboard.makeHelper(numColorsNew);
		if (editClipboard != null)
			editClipboard.makeHelper(numColorsNew);

		// Stored clipboard data uses the old color layout, so it is discarded after the helpers
		// are resized.
		resetClipboards();

		// numColorsNew must be at least the current count, because every old mask is copied into
		// the new array.
		Mask[] roisNew=new Mask[numColorsNew];
		for (int ctr=0; ctr<numColorsOld; ctr++)
			roisNew[ctr]=rois[ctr];

		// The shape arrays must already hold numColorsNew entries. Only new indices get fresh
		// shapes, and existing shapes and masks are kept.
		for (int ctr=numColorsOld; ctr<numColorsNew; ctr++) {
			axialROIShape[ctr]=new ROIShape(ctr);
			coronalROIShape[ctr]=new ROIShape(ctr);
			sagittalROIShape[ctr]=new ROIShape(ctr);
			axialROIShapeSurface[ctr]=new ROIShape(ctr);
			coronalROIShapeSurface[ctr]=new ROIShape(ctr);
			sagittalROIShapeSurface[ctr]=new ROIShape(ctr);
			
			roisNew[ctr]=new Mask(this, ctr);
		}
		
		labels.increaseSize(numColorsNew);
		
		rois=roisNew;
	}
	//endregion

	//region doCopy
	private void doCopy() {
		editClipboard.initializePutting();

		roiBuffer.rewind();
		
		// Editing is blocked while the buffer is streamed, so the copy matches one consistent
		// state.
		editingDisabled=true;
		editClipboard.setCopyType(1);

		ProgressMeter pb=user.makeProgressMeter();
		pb.setDescription("Copying");
		pb.start(0, 0, zDim);

		// Relies on the rewind above, because each call returns the following slice. zDim calls
		// cover one volume.
		for (int ctrBuf=0; ctrBuf<zDim; ctrBuf++) {
			byte[] slice=roiBuffer.getNextSliceCurrent();
			editClipboard.put(slice, slice.length);
			
			pb.setValue(ctrBuf);
		}

		pb.setValue(pb.getMax());
		
		editClipboard.finishPutting();
		editingDisabled=false;
		
		//Notify the listener that copying has finished.
		if (listener!=null)
			listener.roiHasChanged(rois[currentROI], "copied", 0, -2);
	}
	//endregion

	//region doCopySeries
	private void doCopySeries() {
		int numTimepoints=roiBuffer.getSeriesLength();
		editClipboard.initializePutting();

		roiBuffer.rewind();

		editingDisabled=true;
		editClipboard.setCopyType(2);

		ProgressMeter pb=user.makeProgressMeter();
		pb.setDescription("Copying");
		pb.start(0, 0, numTimepoints);

		// The buffer is rewound once, and each timepoint then reads its own zDim slices in order.
		// Progress is reported per timepoint.
		for (int ctr=0; ctr<numTimepoints; ctr++) {
			for (int ctrBuf=0; ctrBuf<zDim; ctrBuf++) {
				byte[] slice=roiBuffer.getNextSlice(ctr);
				editClipboard.put(slice, slice.length);
			}

			pb.setValue(ctr);
		}
		pb.setValue(pb.getMax());

		editClipboard.finishPutting();
		editingDisabled=false;

		//Notify the listener that copying has finished.
		if (listener!=null)
			listener.roiHasChanged(rois[currentROI], "copied", 0, -2);
	}
	//endregion

	//region doDilate2D
	private void doDilate2D(int sliceNum, int sliceDirection, int kernel, boolean doClipboard, long mask) {
		// Ranges stop at dim-2. The last index along each axis is never read as a source and never
		// set by dilation, because the neighbour checks also use these maxima.
		ImageBounds bounds=new ImageBounds(0,xDim-2,0,yDim-2,0,zDim-2);
		if (sliceDirection==0)
			bounds.setRangeZ(sliceNum, sliceNum);
		else if (sliceDirection==1)
			bounds.setRangeY(sliceNum, sliceNum);
		else if (sliceDirection==2)
			bounds.setRangeX(sliceNum, sliceNum);

		willChangeROI(bounds, isUsing4dROI(), sliceDirection, !doClipboard);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, bounds.getMaxT());
		}

		// Kernel 3 gives a radius of 1, and kernel 5 gives 2. An even kernel acts like the next
		// odd one, so 4 behaves like 5.
		int kernelHalf=(kernel/2);

		if (sliceDirection==0) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		// Gets a fresh zeroed buffer for each timepoint so results never carry over. Marks
	    		// go here, not into the ROI buffer, so pixels set in this pass cannot seed further
	    		// growth within the same scan.
	    		int[] slice=getResetSliceBuffer(sliceDirection);

	    		for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*ctrY+xDim*yDim*sliceNum;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						// Old values are pushed in scan order, one per visited voxel, only when
						// this call owns the undo step.
						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
									for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
										// Uses a diamond (Manhattan distance) rather than a
										// square. A radius of 2 reaches 13 pixels in the plane,
										// and a 3D radius of 1 reaches 7 voxels.
										if(Math.abs(ctrSliceY)+Math.abs(ctrSliceX)<=kernelHalf) {
											if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
												if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
													int i=(ctrX+ctrSliceX)+(ctrY+ctrSliceY)*xDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// The merge only ORs bits in. Dilation never removes a voxel, and colors outside
				// mask are left as they were.
				for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrY*xDim+ctrX] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=ctrX+xDim*ctrY+xDim*yDim*sliceNum;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		else if (sliceDirection==1) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		int[] slice=getResetSliceBuffer(sliceDirection);

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*sliceNum+xDim*yDim*ctrZ;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
										if(Math.abs(ctrSliceZ)+Math.abs(ctrSliceX)<=kernelHalf) {
											if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
												if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
													// The X-Z plane is stored with row stride xDim.
													int i=(ctrX+ctrSliceX)+(ctrZ+ctrSliceZ)*xDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrZ*xDim+ctrX] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=ctrX+xDim*sliceNum+xDim*yDim*ctrZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		else if (sliceDirection==2) {
	    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
	    		if (showProgressSeries)
	    			pb.setValue(ctrT);

	    		int roiT=(isUsing4dROI()? ctrT: 0);
	    		int[] slice=getResetSliceBuffer(sliceDirection);

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
						int offsetROI=sliceNum+xDim*ctrY+xDim*yDim*ctrZ;

						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if (((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
										if(Math.abs(ctrSliceZ)+Math.abs(ctrSliceY)<=kernelHalf) {
											if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
												if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
													// The Y-Z plane is stored with row stride yDim
													// rather than xDim.
													int i=(ctrY+ctrSliceY)+(ctrZ+ctrSliceZ)*yDim;
													slice[i]|=MASKS[ctr];
												}
											}
										}
									}
								}
							}
						}
					}
				}

				for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
					for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
						long newMask=0;

						for(int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
							if(((mask & MASKS[ctrR])!=0)&&(slice[ctrZ*yDim+ctrY] & MASKS[ctrR])!=0)
								newMask|=MASKS[ctrR];
						}

						int offsetROI=sliceNum+xDim*ctrY+xDim*yDim*ctrZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | newMask);
					}
				}
			}
		}

		finishedChangingROI("dilated", !doClipboard, mask, -1);

		if (showProgressSeries)
			pb.setValue(pb.getMax());
	}
	//endregion

	//region doDilate3D
    private void doDilate3D(int kernel, boolean doClipboard, long mask) {
		ImageBounds bounds=new ImageBounds(0,xDim-2,0,yDim-2,0,zDim-2);

		willChangeROI(bounds, isUsing4dROI(), 0, !doClipboard);

		//Allocate a scratch buffer that collects the dilated result.
		roiBuffer.makeCopyBuffer(xDim*yDim*zDim);

		ProgressMeter pb=null;
		boolean showProgressSeries=isUsing4dROI();
		boolean showProgress=(!showProgressSeries && needsProgressMeter());
		if (showProgress) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, zDim);
		}
		else if (showProgressSeries) {
			pb=user.makeProgressMeter();
			pb.setDescription("Dilating");
			pb.start(0, 0, bounds.getMaxT());
		}

		int kernelHalf=(kernel/2);

    	for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
    		if (showProgressSeries)
    			pb.setValue(ctrT);

    		int roiT=(isUsing4dROI()? ctrT: 0);
    		// Clears the scratch buffer per timepoint so one volume's dilation never bleeds into
    		// the next.
    		roiBuffer.clearCopyBuffer();

			for(int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				if (showProgress)
					pb.setValue(ctrZ);

				for(int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					for(int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+xDim*(ctrY+yDim*ctrZ);
						long oldMaskData=roiBuffer.get(offsetROI, roiT);

						if (doClipboard)
							undoClipboard.put(oldMaskData);

						//Calculate the new value of each color layer affected.
						for(int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
							if(((mask & MASKS[ctr])!=0) && (oldMaskData & MASKS[ctr])!=0) {
								for(int ctrSliceZ=-1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
									int kOffsetZ=(ctrZ+ctrSliceZ)*xDim*yDim;
									for(int ctrSliceY=-1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
										int kOffsetY=(ctrY+ctrSliceY)*xDim;
										for(int ctrSliceX=-1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
											// May point outside the volume at the edges. It is
											// used only after the range checks below.
											int kOffset=(ctrX+ctrSliceX)+kOffsetY+kOffsetZ;
											if(Math.abs(ctrSliceY)+Math.abs(ctrSliceX)+Math.abs(ctrSliceZ)<=kernelHalf) {
												if(ctrX+ctrSliceX>=0 && ctrX+ctrSliceX<=bounds.getMaxX()) {
													if(ctrY+ctrSliceY>=0 && ctrY+ctrSliceY<=bounds.getMaxY()) {
														if(ctrZ+ctrSliceZ>=0 && ctrZ+ctrSliceZ<=bounds.getMaxZ()) {
															roiBuffer.putCopy(kOffset, roiBuffer.getCopy(kOffset) | MASKS[ctr]);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			//Merge the dilated scratch buffer into the ROI buffer.
			for(int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
				int offsetZ=xDim*yDim*ctrZ;
				for(int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
					int offsetY=xDim*ctrY;
					for(int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
						int offsetROI=ctrX+offsetY+offsetZ;
						long oldMaskData=roiBuffer.get(offsetROI, roiT);
						roiBuffer.put(offsetROI, roiT, oldMaskData | roiBuffer.getCopy(offsetROI));
					}
				}
			}
		}
		finishedChangingROI("dilated", !doClipboard, mask, -1);

		if (showProgress || showProgressSeries)
			pb.setValue(pb.getMax());
    }
	//endregion

    
    /**
     * Erodes the colors whose bits are set in mask within one slice, using a diamond kernel of
     * Manhattan radius kernel/2 in the slice plane. It runs in two passes so that voxels cleared
     * early do not change the neighbor tests for later voxels.
     */
    private void doErode2D(int sliceNum, int sliceDirection, int kernel, boolean doClipboard, long mask) {
        // Each axis spans 0 to dim-2, so xDim 256 gives 0..254. The axis normal to the slice is
        // then pinned to sliceNum.
        ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
        if (sliceDirection == 0) {
            bounds.setRangeZ(sliceNum, sliceNum);
        } else if (sliceDirection == 1) {
            bounds.setRangeY(sliceNum, sliceNum);
        } else if (sliceDirection == 2) {
            bounds.setRangeX(sliceNum, sliceNum);
        }
        // Announced before the first write; the last argument is the inverse of doClipboard, as in
        // finishedChangingROI.
        willChangeROI(bounds, isUsing4dROI(), sliceDirection, !doClipboard);

        boolean showProgressSeries = isUsing4dROI();
        ProgressMeter pb = null;
        // The meter exists only for 4D ROIs, and pb stays null otherwise. Every later use of pb
        // checks the same flag.
        if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, bounds.getMaxT());
        }

        // Kernel 3 gives kernelHalf 1, a plus-shaped neighborhood of 5 voxels. Kernel 5 gives 2, a
        // diamond of 13 voxels. Kernel 1 tests only the voxel itself.
        int kernelHalf = kernel / 2;
        if (sliceDirection == 0) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                // A 3D ROI keeps a single time point, so every frame reads and writes t = 0.
                int roiT = isUsing4dROI() ? ctrT : 0;
                // Marks for this frame: bit i set means color i is removed from that voxel. The
                // buffer is reset per frame so marks do not carry over.
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        // For xDim 4, yDim 3, x 1, y 2 and slice 5: 1 + 4*(2 + 3*5) = 69.
                        int offsetROI = ctrX + xDim*(ctrY + yDim*sliceNum);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        // Old values go to the undo clipboard in scan order, once per voxel, only
                        // during the marking pass.
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            // Only colors that are both selected by mask and present in this voxel
                            // are tested.
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                    for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                        if ((Math.abs(ctrSliceY) + Math.abs(ctrSliceX)) <= kernelHalf) {
                                            // A neighbor on the edge of the bounds always marks
                                            // the voxel, so the region also erodes from the
                                            // borders. Otherwise, an in-bounds neighbor that lacks
                                            // this color marks it, and neighbors outside the
                                            // bounds are ignored. Reads come from roiBuffer, which
                                            // this pass never writes.
                                            if (ctrX+ctrSliceX==0
                                             || ctrX+ctrSliceX==bounds.getMaxX()
                                             || ctrY+ctrSliceY==0
                                             || ctrY+ctrSliceY==bounds.getMaxY())
                                            {
                                                slice[ctrX + ctrY*xDim] |= MASKS[ctr];
                                            } else if (ctrX+ctrSliceX>=0
                                                    && ctrX+ctrSliceX<=bounds.getMaxX()
                                                    && ctrY+ctrSliceY>=0
                                                    && ctrY+ctrSliceY<=bounds.getMaxY()
                                                    && (roiBuffer.get(ctrX+ctrSliceX + xDim*(ctrY+ctrSliceY) + xDim*yDim*sliceNum, roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrX + ctrY*xDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Second pass: applies the marks collected above to roiBuffer.
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        // Starts with every bit set and clears the selected colors that were
                        // marked. ANDing then leaves every other color unchanged. For example,
                        // mask 0b011 with marks 0b001 gives newMask ...11110.
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrY * xDim + ctrX] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = ctrX + xDim*(ctrY + yDim*sliceNum);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        } else if (sliceDirection == 1) {
            // Same steps with the slice normal to Y; the plane is indexed x + z*xDim.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                int roiT = isUsing4dROI() ? ctrT : 0;
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim*(sliceNum + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                        if ((Math.abs(ctrSliceZ) + Math.abs(ctrSliceX)) <= kernelHalf) {
                                            if (ctrX+ctrSliceX==0
                                             || ctrX+ctrSliceX==bounds.getMaxX()
                                             || ctrZ+ctrSliceZ==0
                                             || ctrZ+ctrSliceZ==bounds.getMaxZ())
                                            {
                                                slice[ctrX + ctrZ*xDim] |= MASKS[ctr];
                                            } else if (ctrX+ctrSliceX>=0
                                                    && ctrX+ctrSliceX<=bounds.getMaxX()
                                                    && ctrZ+ctrSliceZ>=0
                                                    && ctrZ+ctrSliceZ<=bounds.getMaxZ()
                                                    && (roiBuffer.get(ctrX+ctrSliceX + xDim*sliceNum + xDim*yDim*(ctrZ+ctrSliceZ), roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrX + ctrZ*xDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrZ * xDim + ctrX] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = ctrX + xDim*(sliceNum + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        } else if (sliceDirection == 2) {
            // Same steps with the slice normal to X; the plane is indexed y + z*yDim, so the row
            // stride is yDim.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                int roiT = isUsing4dROI() ? ctrT : 0;
                int[] slice = getResetSliceBuffer(sliceDirection);

                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                        int offsetROI = sliceNum + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                        if ((Math.abs(ctrSliceZ) + Math.abs(ctrSliceY)) <= kernelHalf) {
                                            if (ctrY+ctrSliceY==0
                                             || ctrY+ctrSliceY==bounds.getMaxY()
                                             || ctrZ+ctrSliceZ==0
                                             || ctrZ+ctrSliceZ==bounds.getMaxZ())
                                            {
                                                slice[ctrY + ctrZ*yDim] |= MASKS[ctr];
                                            } else if (ctrY+ctrSliceY>=0
                                                    && ctrY+ctrSliceY<=bounds.getMaxY()
                                                    && ctrZ+ctrSliceZ>=0
                                                    && ctrZ+ctrSliceZ<=bounds.getMaxZ()
                                                    && (roiBuffer.get(sliceNum + xDim*(ctrY+ctrSliceY) + xDim*yDim*(ctrZ+ctrSliceZ), roiT) & MASKS[ctr]) == 0) {
                                                slice[ctrY + ctrZ*yDim] |= MASKS[ctr];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                    for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                        long newMask = -1;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (slice[ctrZ * yDim + ctrY] & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }

                        int offsetROI = sliceNum + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        }
        updateUsedROIs(roiBuffer.getSelected());
        finishedChangingROI("eroded", !doClipboard, mask, -1);
        // Drives the meter to its end once all frames are written.
        if (showProgressSeries) pb.setValue(pb.getMax());
    }
    
    /**
     * Same erosion with the diamond extending through x, y and z. Marks go into the buffer's copy
     * array instead of a slice array.
     */
    private void doErode3D(int kernel, boolean doClipboard, long mask) {
        ImageBounds bounds = new ImageBounds(0, xDim-2, 0, yDim-2, 0, zDim-2);
        willChangeROI(bounds, isUsing4dROI(), 0, !doClipboard);

        // The copy array holds one long per voxel of a single volume (xDim*yDim*zDim entries) and
        // is reused for every frame.
        roiBuffer.makeCopyBuffer(xDim * yDim * zDim);
        
        boolean showProgressSeries = isUsing4dROI();
        // Progress is reported per slice only for non-4D ROIs that need a meter. 4D ROIs report
        // per frame, never both.
        boolean showProgress = !showProgressSeries && needsProgressMeter();
        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Eroding");
            pb.start(0, 0, bounds.getMaxT());
        }

        int kernelHalf = kernel / 2;
        for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) pb.setValue(ctrT);
            int roiT = isUsing4dROI() ? ctrT : 0;
            // Cleared per frame so that marks from an earlier frame are not applied again.
            roiBuffer.clearCopyBuffer();

            for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                if (showProgress) pb.setValue(ctrZ);
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim*(ctrY + yDim*ctrZ);
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        if (doClipboard) undoClipboard.put(oldMaskData);
                        for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                            if ((mask & MASKS[ctr])!=0 && (oldMaskData & MASKS[ctr])!=0) {
                                // once the voxel is marked for erosion, the rest of the kernel is skipped
                                kernelLoop:
                                for (int ctrSliceZ = -1*kernelHalf; ctrSliceZ<=kernelHalf; ctrSliceZ++) {
                                    // This may be negative or past the volume for edge voxels. It
                                    // is only used in the in-range branch below.
                                    int kOffsetZ = (ctrZ + ctrSliceZ) * xDim*yDim;
                                    for (int ctrSliceY = -1*kernelHalf; ctrSliceY<=kernelHalf; ctrSliceY++) {
                                        int kOffsetY = (ctrY + ctrSliceY) * xDim;
                                        for (int ctrSliceX = -1*kernelHalf; ctrSliceX<=kernelHalf; ctrSliceX++) {
                                            if (Math.abs(ctrSliceX) + Math.abs(ctrSliceY) + Math.abs(ctrSliceZ) <= kernelHalf) {
                                                if (ctrX + ctrSliceX == 0 || ctrX + ctrSliceX == bounds.getMaxX()
                                                        || ctrY + ctrSliceY == 0 || ctrY + ctrSliceY == bounds.getMaxY()
                                                        || ctrZ + ctrSliceZ == 0 || ctrZ + ctrSliceZ == bounds.getMaxZ()) {
                                                    
                                                    // A border neighbor marks the voxel, as in the 2D
                                                    // case. Further kernel cells cannot add anything for
                                                    // this color.
                                                    roiBuffer.putCopy(offsetROI, roiBuffer.getCopy(offsetROI) | MASKS[ctr]);
                                                    break kernelLoop;

                                                } else if (ctrX+ctrSliceX >= 0
                                                        && ctrX+ctrSliceX <= bounds.getMaxX()
                                                        && ctrY+ctrSliceY >= 0
                                                        && ctrY+ctrSliceY <= bounds.getMaxY()
                                                        && ctrZ+ctrSliceZ >= 0
                                                        && ctrZ+ctrSliceZ <= bounds.getMaxZ()) {
                                                    
                                                    int kOffset = ctrX+ctrSliceX + kOffsetY + kOffsetZ;
                                                    // Tests the unwritten roiBuffer, so the result does
                                                    // not depend on scan order.
                                                    if ((roiBuffer.get(kOffset, roiT) & MASKS[ctr]) == 0) {
                                                        roiBuffer.putCopy(offsetROI, roiBuffer.getCopy(offsetROI) | MASKS[ctr]);
                                                        break kernelLoop;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int ctrZ=bounds.getMinZ(); ctrZ<=bounds.getMaxZ(); ctrZ++) {
                int offsetZ = ctrZ * xDim*yDim;
                for (int ctrY=bounds.getMinY(); ctrY<=bounds.getMaxY(); ctrY++) {
                    int offsetY = ctrY * xDim;
                    for (int ctrX=bounds.getMinX(); ctrX<=bounds.getMaxX(); ctrX++) {
                        long newMask = -1;
                        int offsetROI = ctrX + offsetY + offsetZ;
                        for (int ctrR=0; ctrR<roiBuffer.getMaximumColors(); ctrR++) {
                            if ((mask & MASKS[ctrR])!=0 && (roiBuffer.getCopy(offsetROI) & MASKS[ctrR])!=0) {
                                newMask &= ~MASKS[ctrR];
                            }
                        }
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        roiBuffer.put(offsetROI, roiT, oldMaskData & newMask);
                    }
                }
            }
        }
        updateUsedROIs(mask);
        finishedChangingROI("eroded", !doClipboard, mask, -1);
        // pb is non-null exactly when one of the two flags is set.
        if (showProgress || showProgressSeries) pb.setValue(pb.getMax());
    }

    /**
     * Adds the imported ROI to the existing mask. Bits of the loaded colors are rewritten only
     * where the import is nonzero, so existing data in those colors survives where the import is
     * empty.
     */
    public void doImportROI(Volume importVolume, boolean forceWorld, boolean isMangoROI) {
        VolumeData volData = new VolumeData(user, importVolume);
        volData.setWorldMode(volData.isWorldMode() || forceWorld);
        volData.setMMMode(true);

        ImageType imageType = importVolume.getImageType();
        long typeMask = imageType.createBitMask();

        Coordinate foundCoor = null;
        long loadingMask = 0;

        boolean hadUsed = roiBuffer.getUsed() != 0;

        int numTimepointsImport  = importVolume.getNumTimepoints();
        int numTimepointsCurrent = user.getCurrentVolume().getSeriesLength();

        // Only timepoints present in both volumes are read.
        int numTimepoints = Math.min(numTimepointsImport, numTimepointsCurrent);
        boolean isSeries = numTimepoints > 1;

        // The buffer is switched between 3D and 4D only when its current mode differs from the
        // import.
        if (isSeries ^ isUsing4dROI()) {
            updateROIBufferSeries(isSeries);
        }

        // Bounds stop one short of the last index on every axis, so the final column, row and
        // slice are never read or written.
        ImageBounds bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);
        willChangeROI(bounds, isSeries, 0);
        // The time range is set after willChangeROI and before setUndoBounds, so the undo bounds
        // cover every imported timepoint.
        bounds.setRangeT(0, numTimepoints - 1);
        setUndoBounds(bounds, 0);

        boolean showProgressSeries = isSeries;
        boolean showProgress = !showProgressSeries && needsProgressMeter();

        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Importing");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Importing");
            pb.start(0, 0, numTimepoints);
        }

        double loadingMin = Double.MAX_VALUE;
        double loadingMax = (-1) * Double.MAX_VALUE;

        //determine how many colors found
        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }
            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        if (bounds.inBounds(ctrX, ctrY, ctrZ)) {
                            if (isMangoROI) {
                                // Mango ROIs store color bits directly in the voxel value, so
                                // OR-ing them collects every color used.
                                loadingMask |= volData.getNativeIntegerValue(ctrX, ctrY, ctrZ, ctrT) & typeMask;
                            } else { //non-Mango ROI
                                double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
                                int currentInt = (int) Math.round(current);

                                if (current < loadingMin) {
                                    loadingMin = current;
                                }
                                if (current > loadingMax) {
                                    loadingMax = current;
                                }

                                if (currentInt >= 1 && currentInt <= 64) {
                                    loadingMask |= MASKS[currentInt-1];
                                }
                            }
                        }
                    }
                }
            }
        }

        int foundColors = Long.bitCount(loadingMask);
        // A single found color is redrawn in the current ROI, whatever its stored bit. For
        // example, a file holding only value 4 loads into MASKS[currentROI], while value 5 (bits 0
        // and 2) keeps both of its colors.
        boolean isSingleColor = (foundColors == 1);

        if (isSingleColor) {
            loadingMask = MASKS[currentROI]; //replace loadingMask with current ROI value
        } else if (!isMangoROI) {
            loadingMask = MASKS[currentROI]; //non-Mango ROIs only use currentROI
        }

        // The buffer must be able to hold the highest bit in loadingMask before any of those bits
        // are written.
        increaseColors(BitUtilities.findNeededPrecision(loadingMask));

        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
            if (((loadingMask >> ctr) & 1) == 1) {
                willUseROI(ctr);
            }
        }

        //now, do actual loading
        long loadingMaskInverse = ~loadingMask;
        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            // A 3D ROI buffer receives every timepoint into slot 0.
            int roiT = isUsing4dROI() ? ctrT : 0;

            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim * (ctrY + yDim * ctrZ);

                        long oldMaskData = roiBuffer.get(offsetROI, roiT);

                        long currentByte = 0;
                        if (isMangoROI) {
                            currentByte = volData.getNativeIntegerValue(ctrX, ctrY, ctrZ, ctrT) & typeMask;

                            if (isSingleColor && currentByte != 0) {
                                currentByte = loadingMask;
                            }
                        } else { //non-Mango ROI
                            double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
                            if (current != 0) {
                                currentByte = loadingMask;
                            }
                        }

                        // One undo entry is recorded per voxel in scan order, including voxels
                        // left unchanged.
                        undoClipboard.put(oldMaskData);
                        oldMaskData &= loadingMaskInverse; //clear previous value
                        if (currentByte != 0) {
                            // Reports the first nonzero voxel in scan order.
                            if (foundCoor == null) {
                                foundCoor = new Coordinate4D(ctrX, ctrY, ctrZ, ctrT);
                            }

                            roiBuffer.put(offsetROI, roiT, oldMaskData | currentByte);
                        }
                    }
                }
            }
        }

        finishedChangingROI("imported", loadingMask, -1);

        if (listener != null) {
            listener.importROICompleted(importVolume, foundCoor);
        }

        // Filling a previously empty ROI does not count as an unsaved change.
        if (!hadUsed) {
            setDirty(false);
        }

        loadedROIVolume = importVolume;

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax()); //complete progress meter
        }
    }

    /**
     * Replaces the loaded colors throughout the volume. Unlike import, voxels where the file is
     * zero get those bits cleared. Returns whether the file held a single color, which is then
     * drawn as the current ROI.
     */
    public boolean doLoadROI(Volume importVolume, String metadata, boolean sameThread) {
        makeROIBuffer();

        Coordinate4D foundCoor = null;
        long loadingMask = 0;

        boolean hadUsed = roiBuffer.getUsed() != 0;

        int numTimepoints = importVolume.getNumTimepoints();
        boolean isSeries = (numTimepoints > 1);

        ImageType imageType = importVolume.getImageType();
        long typeMask = imageType.createBitMask();

        if (isSeries ^ isUsing4dROI()) {
            updateROIBufferSeries(isSeries);
        }

        ImageBounds bounds = new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);
        willChangeROI(bounds, isSeries, 0);
        // Timepoints are capped by the base volume's series length.
        bounds.setRangeT(0, Math.min(numTimepoints, user.getBaseVolume().getSeriesLength()) - 1);

        if (!hadUsed) {
            setDirty(false);
        }

        boolean showProgressSeries = isSeries;
        boolean showProgress = !showProgressSeries && needsProgressMeter();

        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Scanning");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Scanning");
            pb.start(0, 0, numTimepoints);
        }

        //first pass - determine all colors and where the ROI data is concentrated
        int[] xCount = new int[xDim];
        int[] yCount = new int[yDim];
        int[] zCount = new int[zDim];

        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }
            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        //needs to be in here else will get samples outside of importVol's bounds!
                        if (bounds.inBounds(ctrX, ctrY, ctrZ)) {
                            long mask = importVolume.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT) & typeMask;
                            loadingMask |= mask;

                            if (mask != 0) {
                                xCount[ctrX]++;
                                yCount[ctrY]++;
                                zCount[ctrZ]++;

                                if (foundCoor == null) {
                                    foundCoor = new Coordinate4D(ctrX, ctrY, ctrZ, ctrT);
                                }
                            }
                        }
                    }
                }
            }
        }

        //don't know where in T it is, so this is really closest guess
        if (foundCoor != null && foundCoor.seriesPoint == 0) {
            int xLoc = CollectionUtilities.findIndexOfMax(xCount);
            int yLoc = CollectionUtilities.findIndexOfMax(yCount);
            int zLoc = CollectionUtilities.findIndexOfMax(zCount);

            foundCoor = new Coordinate4D(xLoc, yLoc, zLoc, 0);
        }

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax()); //complete progress meter
        }

        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Loading");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Loading");
            pb.start(0, 0, numTimepoints);
        }

        int foundColors = Long.bitCount(loadingMask);

        boolean isSingleColor = (foundColors == 1);

        if (isSingleColor) {
            loadingMask = MASKS[currentROI]; //replace loadingMask with current ROI value
        }

        increaseColors(BitUtilities.findNeededPrecision(loadingMask));

        for (int ctr = 0; ctr < roiBuffer.getMaximumColors(); ctr++) {
            if (((loadingMask >> ctr) & 1) == 1) {
                willUseROI(ctr);
            }
        }

        //now, do actual loading
        long loadingMaskInverse = ~loadingMask;
        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;
            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ + zDim);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim * (ctrY + yDim * ctrZ);

                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        undoClipboard.put(oldMaskData);
                        // All loadingMask bits are dropped first, so a zero voxel in the file
                        // leaves none of the loaded colors behind.
                        long newMaskData = oldMaskData & loadingMaskInverse; //keep all other masks

                        long current = 0;
                        if (bounds.inBounds(ctrX, ctrY, ctrZ)) {
                            current = importVolume.getNativeIntegerValueAtIndex(ctrX, ctrY, ctrZ, ctrT) & typeMask;
                        }

                        if (isSingleColor) {
                            if (current != 0) {
                                roiBuffer.put(offsetROI, roiT, loadingMask | newMaskData);
                            } else {
                                roiBuffer.put(offsetROI, roiT, newMaskData);
                            }
                        } else {
                            // With several colors, the raw file bits are stored unchanged.
                            roiBuffer.put(offsetROI, roiT, current | newMaskData);
                        }
                    }
                }
            }
        }

        finishedChangingROI("loaded", loadingMask, -1);

        if (listener != null) {
            listener.loadROICompleted(importVolume, foundCoor, metadata, !hadUsed, isSingleColor, sameThread);
        }

        loadedROIVolume = importVolume;

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax()); //complete progress meter
        }

        return isSingleColor;
    }

    /**
     * Sets the current ROI bit on voxels whose value lies within [min, max], both ends inclusive.
     * Voxels outside the range are never cleared. Returns true if any voxel matched.
     */
    private boolean doMakeRangeROI(ImageBounds bounds, double thresholdMinVal, double thresholdMaxVal, boolean excludeZero,
                           boolean noProgressMeter, boolean isSeries, boolean isDynamicThreshold) {
        final VolumeData volData = new VolumeData(user);

        willUseROI(currentROI);
        willChangeROI(bounds, isSeries, 0);

        double thresholdMin = thresholdMinVal;
        double thresholdMax = thresholdMaxVal;
        double thresholdMinPercentMax = thresholdMin;
        double thresholdMaxPercentMax = thresholdMax;

        /*
            showing  !showing
            series   !series
            --------------
            0         0
            1         0

            if showing
                if series
                    only want to show in series
                else
                    want to show for both series or non-series
            else
                never want to show
         */

        boolean showProgressSeries = isSeries && !noProgressMeter;
        boolean showProgress = !showProgressSeries && needsProgressMeter() && !noProgressMeter;
        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, bounds.getMaxT());
        }

        boolean foundData = false;
        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;

            // With a dynamic threshold, min and max are percentages of each timepoint's own
            // maximum. For example, 20 and 80 with a maximum of 500 give a range of 100..400.
            if (isDynamicThreshold) {
                volData.findVolumeRange(ctrT);

                thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100.0);
                thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100.0);
            }

            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim * (ctrY + yDim * ctrZ);

                        long oldMaskData = roiBuffer.get(offsetROI, roiT);
                        undoClipboard.put(oldMaskData);
                        double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);

                        if (current <= thresholdMax && current >= thresholdMin && (!excludeZero || current != 0)) {
                            roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[currentROI]);
                            foundData = true;
                        }
                    }
                }
            }
        }

        finishedChangingROI("created", MASKS[currentROI], -1);

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax()); //complete progress meter
        }

        return foundData;
    }

    /**
     * Axial shrink wrap works one z slice at a time. Below-threshold voxels are labeled by
     * 4-connectivity (left and upper neighbors) in a single pass, and equivalent labels are
     * merged. Components linked to label 1 (the data edge) are outside; every other voxel gets the
     * output bit, so enclosed holes are filled. Over the whole slice the bit is both set and
     * cleared.
     */
    private boolean doMakeShrinkWrapAxial(double thresholdMinVal, double thresholdMaxVal, ImageBounds bounds,
                               boolean showProgressVal, boolean within, long withinMask, int withinOutput,
                               boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        final VolumeData volData = new VolumeData(user);

        double thresholdMin = thresholdMinVal;
        double thresholdMax = thresholdMaxVal;
        double thresholdMinPercentMax = thresholdMin;
        double thresholdMaxPercentMax = thresholdMax;
        boolean showProgress = showProgressVal;
        boolean showProgressSeries = isSeries;
        showProgress &= !showProgressSeries;
        ProgressMeter pb = null;
        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, bounds.getMaxT());
        }

        boolean foundData = false;
        int[] slice = getResetSliceBuffer(0);
        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;

            if (isDynamicThreshold) {
                volData.findVolumeRange(ctrT);

                thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100.0);
                thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100.0);
            }

            // With within, the data edge is the bounding box of withinMask at this timepoint, and
            // voxels outside that mask count as outside.
            int xDimDataMin, xDimDataMax, yDimDataMax, yDimDataMin;
            if (within) {
                ImageBounds ib = roiBuffer.getROIBounds(withinMask, roiT);
                xDimDataMin = ib.getMinX();
                yDimDataMin = ib.getMinY();
                xDimDataMax = ib.getMaxX();
                yDimDataMax = ib.getMaxY();
            } else {
                xDimDataMin = 0;
                xDimDataMax = xDim;
                yDimDataMin = 0;
                yDimDataMax = yDim;
            }

            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                // Labels start fresh for every slice. Label 1 is reserved for the edge, so new
                // components start at 2.
                int componentCtr = 1;
                EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
                equivSetManager.addStartVal(1); //label 1 is the data edge

                int offsetROIZ = xDim * yDim * ctrZ;

                if (showProgress) {
                    pb.setValue(ctrZ);
                }
                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    int offsetROIY = xDim * ctrY;
                    int offsetROIYMinusY = xDim * (ctrY - 1);
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + offsetROIY;
                        int offsetROIMinusX = (ctrX - 1) + offsetROIY;
                        int offsetROIMinusY = ctrX + offsetROIYMinusY;

                        // The slice buffer is shared across slices, so each entry is reset before
                        // it is labeled.
                        slice[offsetROI] = 0;
                        double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);

                        boolean outside = current < thresholdMin || current > thresholdMax || (excludeZero && current == 0);
                        if (within) {
                            outside |= (getMaskValue(ctrX, ctrY, ctrZ, ctrT) & withinMask) == 0;
                        }

                        if (outside) { //outside
                            // This branch catches ctrX or ctrY at or below the minimum, so the
                            // later neighbor reads at ctrX-1 and ctrY-1 never happen on the first
                            // column or row.
                            if (ctrX <= xDimDataMin || ctrY <= yDimDataMin || ctrX > xDimDataMax || ctrY > yDimDataMax) {
                                //on or beyond data edge
                                slice[offsetROI] = 1;
                            } else if (ctrX == xDimDataMax) {
                                //right edge of data
                                slice[offsetROI] = 1;
                                // Right and bottom data edges are forced to label 1. Their
                                // neighbor's component is linked to it, making that component
                                // count as outside as well.
                                if (slice[offsetROIMinusX] != slice[offsetROI] && slice[offsetROIMinusX] != 0) {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROI]);
                                }
                            } else if (ctrY == yDimDataMax) {
                                //bottom edge of data
                                slice[offsetROI] = 1;
                                if (slice[offsetROIMinusY] != slice[offsetROI] && slice[offsetROIMinusY] != 0) {
                                    equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROI]);
                                }
                            } else if (slice[offsetROIMinusX] != 0 && slice[offsetROIMinusY] != 0) {
                                //both existing components
                                slice[offsetROI] = slice[offsetROIMinusX];
                                // Two differing labels meeting here belong to one component and
                                // must be recorded as equivalent.
                                if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                                    equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                                }
                            } else if (slice[offsetROIMinusX] != 0) {
                                slice[offsetROI] = slice[offsetROIMinusX];
                            } else if (slice[offsetROIMinusY] != 0) {
                                slice[offsetROI] = slice[offsetROIMinusY];
                            } else {
                                // This starts a new component. The equivalence manager is told
                                // first, so its set map has an entry for the new label.
                                equivSetManager.incrementSetMap();
                                componentCtr++;

                                slice[offsetROI] = componentCtr;
                            }
                        } else {
                            foundData = true;
                        }
                    }
                }

                // Sized componentCtr+1 so that every label from 0 to componentCtr can be indexed.
                boolean[] contains = new boolean[componentCtr + 1];
                findConnectedLabels(contains, equivSetManager, 1); //mark all with 1 since the edge of the volume counts as 1

                for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
                    int offsetROIY = xDim * ctrY;
                    for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                        int offsetROI = ctrX + offsetROIY;
                        int offsetROIByteArray = offsetROI + offsetROIZ;

                        long oldMaskData = roiBuffer.get(offsetROIByteArray, roiT);
                        undoClipboard.put(oldMaskData);

                        // With within, the result goes to withinOutput instead of the current ROI.
                        if (within) {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(offsetROIByteArray, roiT, oldMaskData | MASKS[withinOutput]);
                            } else {
                                roiBuffer.put(offsetROIByteArray, roiT, oldMaskData & ~MASKS[withinOutput]);
                            }
                        } else {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(offsetROIByteArray, roiT, oldMaskData | MASKS[currentROI]);
                            } else {
                                roiBuffer.put(offsetROIByteArray, roiT, oldMaskData & ~MASKS[currentROI]);
                            }
                        }
                    }
                }
            }
        }

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax()); //complete progress meter
        }

        return foundData;
    }

    /**
     * Shrink-wraps each coronal (XZ) plane. Voxels outside the range are given connected-component
     * labels, with label 1 reserved for the border. Any component joined to label 1 counts as
     * outside and is cleared. Everything else, including holes enclosed by in-range voxels, is
     * set. Returns true if any visited voxel was in range.
     */
    private boolean doMakeShrinkWrapCoronal(double thresholdMinVal, double thresholdMaxVal, ImageBounds bounds, boolean showProgressVal, boolean within, long withinMask, int withinOutput, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        VolumeData volData = new VolumeData(user);

        double thresholdMin = thresholdMinVal;
        double thresholdMax = thresholdMaxVal;
        // The original arguments are kept because thresholdMin and thresholdMax are overwritten
        // for each time point when the threshold is dynamic.
        double thresholdMinPercentMax = thresholdMin;
        double thresholdMaxPercentMax = thresholdMax;

        boolean showProgress = showProgressVal;
        boolean showProgressSeries = isSeries;

        // In a series only the per-time-point meter runs; the per-plane meter is turned off.
        showProgress &= !showProgressSeries;

        ProgressMeter pb = null;

        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, bounds.getMaxT());
        }

        boolean foundData = false;

        int[] slice = getResetSliceBuffer(1);

        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            // Without a 4D ROI, every time point reads and writes ROI time 0.
            int roiT = isUsing4dROI() ? ctrT : 0;

            if (isDynamicThreshold) {
                volData.findVolumeRange(ctrT);
                // A dynamic threshold treats the arguments as percentages of this time point's
                // maximum. With a maximum of 2000, inputs 10 and 90 become 200 and 1800.
                thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100.0);
                thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100.0);
            }

            // limits of the region whose border seeds the outside label
            int xDimDataMin;
            int zDimDataMin;
            int xDimDataMax;
            int zDimDataMax;

            // If we only want to apply the Threshold within the bounds of the
            // within mask, get its bounds
            if (within) {
                ImageBounds ib = roiBuffer.getROIBounds(withinMask, roiT);
                xDimDataMin = ib.getMinX();
                zDimDataMin = ib.getMinZ();
                xDimDataMax = ib.getMaxX();
                zDimDataMax = ib.getMaxZ();
            } else {
                // Without within, the border limits are the full image extent.
                xDimDataMin = 0;
                xDimDataMax = xDim;
                zDimDataMin = 0;
                zDimDataMax = zDim;
            }

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                // Labels and equivalences restart for every plane, so components never link across
                // planes.
                int componentCtr = 1;

                EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
                // Label 1 is registered up front because border voxels use it before any
                // incrementSetMap call.
                equivSetManager.addStartVal(componentCtr);

                int offsetROIY = ctrY * xDim;

                if (showProgress) {
                    pb.setValue(ctrY);
                }

                for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                    int offsetROIZ = ctrZ * xDim;
                    int offsetROIZMinusZ = (ctrZ - 1) * xDim;

                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + offsetROIZ;
                        int offsetROIMinusX = (ctrX - 1) + offsetROIZ;
                        int offsetROIMinusZ = ctrX + offsetROIZMinusZ;

                        // The slice buffer is reused across planes, so each visited cell is zeroed
                        // before it can be read as a neighbour.
                        slice[offsetROI] = 0;

                        // outside is true if this voxel is outside the
                        // threshold range or, when "within" is set, outside
                        // the within mask
                        double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
                        boolean outside = current < thresholdMin || current > thresholdMax || (excludeZero && current == 0.0);

                        if (within) {
                            outside |= ((getMaskValue(ctrX, ctrY, ctrZ, ctrT) & withinMask) == 0);
                        }

                        if (outside) {
                            // whether we are directly touching the border
                            if (!(ctrX > xDimDataMin && ctrZ > zDimDataMin && ctrX <= xDimDataMax
                                    && ctrZ <= zDimDataMax)) {
                                slice[offsetROI] = 1;
                            } else {
                                // whether we are at the far x border
                                if (ctrX == xDimDataMax) {
                                    slice[offsetROI] = 1;

                                    if (slice[offsetROIMinusX] != slice[offsetROI]
                                            && slice[offsetROIMinusX] != 0) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusX],
                                                slice[offsetROI]);
                                    }
                                } // whether we are at the far z border
                                else if (ctrZ == zDimDataMax) {
                                    slice[offsetROI] = 1;

                                    if (slice[offsetROIMinusZ] != slice[offsetROI]
                                            && slice[offsetROIMinusZ] != 0) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusZ],
                                                slice[offsetROI]);
                                    }
                                } // both previous neighbours are labelled
                                else if (slice[offsetROIMinusX] != 0
                                        && slice[offsetROIMinusZ] != 0) {
                                    // When two different labels meet, the x label wins and the
                                    // pair is recorded, so both resolve to one component.
                                    slice[offsetROI] = slice[offsetROIMinusX];

                                    if (slice[offsetROIMinusX] != slice[offsetROIMinusZ]) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusX],
                                                slice[offsetROIMinusZ]);
                                    }
                                } // check previous x voxel
                                else if (slice[offsetROIMinusX] != 0) {
                                    slice[offsetROI] = slice[offsetROIMinusX];
                                } // check previous z voxel
                                else if (slice[offsetROIMinusZ] != 0) {
                                    slice[offsetROI] = slice[offsetROIMinusZ];
                                } // otherwise add new label
                                else {
                                    // incrementSetMap is called once for each new label, keeping
                                    // the manager's set count in step with componentCtr.
                                    equivSetManager.incrementSetMap();
                                    componentCtr++;
                                    slice[offsetROI] = componentCtr;
                                }
                            }
                        } else {
                            foundData = true;
                        }
                    }
                }

                boolean[] contains;

                // Sized componentCtr + 1 so each label from 0 to componentCtr indexes it directly.
                contains = new boolean[componentCtr + 1];

                // mark every label connected to the border label
                findConnectedLabels(contains, equivSetManager, 1);

                for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
                    int offsetROIZ = xDim * ctrZ;
                    int offsetROIByteArrayZ = xDim * yDim * ctrZ;

                    for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                        int offsetROI = ctrX + offsetROIZ;
                        // Index into the full volume is x + xDim * y + xDim * yDim * z. For xDim =
                        // yDim = 256 and x = 3, y = 2, z = 1 it is 3 + 512 + 65536 = 66051.
                        int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
                        long oldMaskData = roiBuffer.get(offsetROIByteArray, roiT);

                        // One undo entry is stored per visited voxel, in visit order, before that
                        // voxel is overwritten.
                        undoClipboard.put(oldMaskData);

                        // With within set, the result goes to the withinOutput bit; otherwise it
                        // goes to the current ROI's bit.
                        if (within) {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData | MASKS[withinOutput]);
                            } else {
                                // Voxels joined to the border lose the output bit, so an earlier
                                // setting there is removed.
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData & (~MASKS[withinOutput]));
                            }
                        } else {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData
                                                | MASKS[currentROI]);
                            } else {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData & (~MASKS[currentROI]));
                            }
                        }
                    }
                }
            }
        }

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax());
        }

        return foundData;
    }

    /**
     * Same shrink-wrap as the coronal version, but applied to each sagittal (YZ) plane. The slice
     * is indexed y + z * yDim.
     */
    private boolean doMakeShrinkWrapSagittal(double thresholdMinVal, double thresholdMaxVal, ImageBounds bounds, boolean showProgressVal, boolean within, long withinMask, int withinOutput, boolean excludeZero, boolean isSeries, boolean isDynamicThreshold) {
        VolumeData volData = new VolumeData(user);

        boolean showProgress = showProgressVal;
        double thresholdMin = thresholdMinVal;
        double thresholdMax = thresholdMaxVal;
        double thresholdMinPercentMax = thresholdMin;
        double thresholdMaxPercentMax = thresholdMax;
        boolean showProgressSeries = isSeries;

        showProgress &= !showProgressSeries;

        ProgressMeter pb = null;

        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, bounds.getMaxT());
        }

        boolean foundData = false;

        int[] slice = getResetSliceBuffer(2);

        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;

            if (isDynamicThreshold) {
                volData.findVolumeRange(ctrT);
                thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100.0);
                thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100.0);
            }

            // limits of the region whose border seeds the outside label
            int yDimDataMin;
            int zDimDataMin;
            int yDimDataMax;
            int zDimDataMax;

            // If we only want to apply the Threshold within the bounds of the
            // within mask, get its bounds
            if (within) {
                ImageBounds ib = roiBuffer.getROIBounds(withinMask, roiT);
                yDimDataMin = ib.getMinY();
                zDimDataMin = ib.getMinZ();
                yDimDataMax = ib.getMaxY();
                zDimDataMax = ib.getMaxZ();
            } else {
                yDimDataMin = 0;
                yDimDataMax = yDim;
                zDimDataMin = 0;
                zDimDataMax = zDim;
            }

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                int componentCtr = 1;

                EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
                equivSetManager.addStartVal(componentCtr);

                if (showProgress) {
                    pb.setValue(ctrX);
                }

                for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                    int offsetROIZ = yDim * ctrZ;
                    int offsetROIZMinusZ = yDim * (ctrZ - 1);

                    for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                        int offsetROI = ctrY + offsetROIZ;
                        int offsetROIMinusY = ctrY - 1 + offsetROIZ;
                        int offsetROIMinusZ = ctrY + offsetROIZMinusZ;

                        slice[offsetROI] = 0;

                        // outside is true if this voxel is outside the
                        // threshold range or, when "within" is set, outside
                        // the within mask
                        double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
                        boolean outside = current < thresholdMin || current > thresholdMax || (excludeZero && current == 0.0);
                        if (within) {
                            outside |= ((getMaskValue(ctrX, ctrY, ctrZ, ctrT) & withinMask) == 0);
                        }

                        if (outside) {
                            // whether we are directly touching the border
                            if (!(ctrY > yDimDataMin && ctrZ > zDimDataMin && ctrY <= yDimDataMax
                                    && ctrZ <= zDimDataMax)) {
                                slice[offsetROI] = 1;
                            } else {
                                // whether we are at the far y border
                                if (ctrY == yDimDataMax) {
                                    slice[offsetROI] = 1;

                                    if (slice[offsetROIMinusY] != slice[offsetROI]
                                            && slice[offsetROIMinusY] != 0) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusY],
                                                slice[offsetROI]);
                                    }
                                } // whether we are at the far z border
                                else if (ctrZ == zDimDataMax) {
                                    slice[offsetROI] = 1;

                                    if (slice[offsetROIMinusZ] != slice[offsetROI]
                                            && slice[offsetROIMinusZ] != 0) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusZ],
                                                slice[offsetROI]);
                                    }
                                } // both previous neighbours are labelled
                                else if (slice[offsetROIMinusY] != 0
                                        && slice[offsetROIMinusZ] != 0) {
                                    slice[offsetROI] = slice[offsetROIMinusY];

                                    if (slice[offsetROIMinusY] != slice[offsetROIMinusZ]) {
                                        equivSetManager.addPair(
                                                slice[offsetROIMinusY],
                                                slice[offsetROIMinusZ]);
                                    }
                                } // check previous y voxel
                                else if (slice[offsetROIMinusY] != 0) {
                                    slice[offsetROI] = slice[offsetROIMinusY];
                                } // check previous z voxel
                                else if (slice[offsetROIMinusZ] != 0) {
                                    slice[offsetROI] = slice[offsetROIMinusZ];
                                } // otherwise add new label
                                else {
                                    equivSetManager.incrementSetMap();
                                    componentCtr++;
                                    slice[offsetROI] = componentCtr;
                                }
                            }
                        } else {
                            foundData = true;
                        }
                    }
                }

                boolean[] contains;

                contains = new boolean[componentCtr + 1];

                // mark every label connected to the border label
                findConnectedLabels(contains, equivSetManager, 1);

                for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
                    int offsetROIZ = yDim * ctrZ;
                    int offsetROIByteArrayZ = xDim * yDim * ctrZ;

                    for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
                        int offsetROI = ctrY + offsetROIZ;
                        // Maps the plane cell back into the volume. For xDim = yDim = 256 and x =
                        // 5, y = 2, z = 1: 5 + 512 + 65536 = 66053.
                        int offsetROIByteArray = ctrX + xDim * ctrY + offsetROIByteArrayZ;
                        long oldMaskData = roiBuffer.get(offsetROIByteArray, roiT);

                        undoClipboard.put(oldMaskData);

                        if (within) {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData | MASKS[withinOutput]);
                            } else {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData & (~MASKS[withinOutput]));
                            }
                        } else {
                            if (!contains[slice[offsetROI]]) {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData
                                                | MASKS[currentROI]);
                            } else {
                                roiBuffer.put(
                                        offsetROIByteArray,
                                        roiT,
                                        oldMaskData & (~MASKS[currentROI]));
                            }
                        }
                    }
                }
            }
        }

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax());
        }

        return foundData;
    }

    /**
     * Sets the current ROI bit wherever the overlays above their display minimum are exactly those
     * in the logical. That test is done by comparing the summed hashCodes of the matching overlays
     * with logical.hashCode().
     */
    public void doMakeLogicalROI(Logical logical, ImageBounds bounds) {
        willUseROI(currentROI);
        // willChangeROI comes before any undo entry is stored, and finishedChangingROI after the
        // last write, so the two calls bracket the change.
        willChangeROI(bounds, false, 0);

        List<ImageVolume> allOverlays = user.getOverlays();

        int logicalHash = logical.hashCode();

        boolean showProgress = needsProgressMeter();
        ProgressMeter progress = null;

        if (showProgress) {
            progress = user.makeProgressMeter();
            progress.setDescription("Making ROI");
            progress.start(0, 0, zDim);
        }

        VolumeData[] volsData = new VolumeData[allOverlays.size()];

        for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
            volsData[ctr] = new VolumeData(user, (Volume) allOverlays.get(ctr));
        }

        for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            if (progress != null) {
                progress.setValue(ctrZ);
            }

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                    int overlaysHash = 0;

                    int offsetROI = ctrX + xDim * (ctrY + yDim * (ctrZ));

                    long oldMaskData = roiBuffer.get(offsetROI, 0);

                    // The old value is stored for every voxel in bounds, even ones left unchanged.
                    undoClipboard.put(oldMaskData);

                    for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
                        Volume volume = (Volume) allOverlays.get(ctr);
                        double value = volsData[ctr].getValue(ctrX, ctrY, ctrZ);

                        double overlayScreenMin = user.getVolumeDisplayRangeMin(volume);
                        boolean isNegative = user.isVolumeDisplayNegative(volume);
                        // For an overlay shown as negative the test flips, so the value must lie
                        // below the display minimum instead of above it.
                        boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
                        boolean logicalContains = logical.contains(volume);

                        // An overlay that is above threshold but not in the logical, or in the
                        // logical but not above threshold, rules the voxel out at once.
                        if (aboveThreshold ^ logicalContains) {
                            overlaysHash = 0;

                            break;
                        } else if (aboveThreshold && logicalContains) {
                            overlaysHash += volume.hashCode();
                        }
                    }

                    // The bits are only set here, never cleared, and always at time 0. If no
                    // overlay is both above threshold and in the logical, the sum stays 0, which
                    // matches only a logicalHash of 0.
                    if (logicalHash == overlaysHash) {
                        roiBuffer.put(offsetROI, 0, oldMaskData | MASKS[currentROI]);
                    }
                }
            }
        }

        finishedChangingROI("created", MASKS[currentROI], -1);

        if (showProgress) {
            progress.setValue(progress.getMax());
        }
    }

    /**
     * Sets the current ROI bit for every voxel at or above the threshold. The comparison is
     * inclusive. Zero is skipped when excludeZero is set. Bits are only added, never cleared.
     * Returns true if any voxel was set.
     */
    private boolean doMakeThresholdROI(ImageBounds bounds, double threhsoldVal, boolean excludeZero, boolean noProgressMeter, boolean isSeries, boolean isDynamicThreshold) {
        double threshold = threhsoldVal;

        VolumeData volData = new VolumeData(user);

        willUseROI(currentROI);
        willChangeROI(bounds, isSeries, 0);

        double thresholdMinPercentMax = threshold;

        boolean showProgressSeries = isSeries && !noProgressMeter;
        // noProgressMeter suppresses both meters; a series uses only the per-time-point meter.
        boolean showProgress = !showProgressSeries && needsProgressMeter() && !noProgressMeter;

        ProgressMeter pb = null;

        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Making ROI");
            pb.start(0, 0, bounds.getMaxT());
        }

        boolean foundData = false;

        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;

            if (isDynamicThreshold) {
                volData.findVolumeRange(ctrT);
                // A dynamic threshold is a percentage of this time point's maximum. For example,
                // 25 with a maximum of 800 gives 200.
                threshold = volData.getMax() * (thresholdMinPercentMax / 100.0);
            }

            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                if (showProgress) {
                    pb.setValue(ctrZ);
                }

                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offsetROI = ctrX + xDim * (ctrY + yDim * (ctrZ));
                        long oldMaskData = roiBuffer.get(offsetROI, roiT);

                        undoClipboard.put(oldMaskData);

                        double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);

                        if (current >= threshold && !(excludeZero && current == 0)) {
                            roiBuffer.put(offsetROI, roiT, oldMaskData | MASKS[currentROI]);

                            foundData = true;
                        }
                    }
                }
            }
        }

        finishedChangingROI("created", MASKS[currentROI], -1);

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax());
        }

        return foundData;
    }

    /**
     * Replaces the current ROI bit in every voxel in bounds with the result of op on the voxel's
     * old mask. All other bits are kept.
     */
    private void doOperationROI(ROIOperationTreeNode op, ImageBounds bounds) {
        willUseROI(currentROI);
        willChangeROI(bounds, isUsing4dROI(), 0);

        // A 4D ROI always uses the per-time-point meter.
        boolean showProgressSeries = isUsing4dROI();
        boolean showProgress = !showProgressSeries && needsProgressMeter();

        ProgressMeter pb = null;

        if (showProgress) {
            pb = user.makeProgressMeter();
            pb.setDescription("Calculating");
            pb.start(0, 0, zDim);
        } else if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Calculating");
            pb.start(0, 0, bounds.getMaxT());
        }

        for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
            if (showProgressSeries) {
                pb.setValue(ctrT);
            }

            int roiT = isUsing4dROI() ? ctrT : 0;

            for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
                int offsetZ = xDim * yDim * ctrZ;

                if (showProgress) {
                    pb.setValue(ctrZ);
                }

                for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
                    int offsetY = xDim * ctrY;

                    for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
                        int offset = ctrX + offsetY + offsetZ;

                        long oldMaskData = roiBuffer.get(offset, roiT);

                        long operationData = op.getResult(oldMaskData) ? MASKS[currentROI] : 0;

                        undoClipboard.put(oldMaskData);

                        // Written unconditionally so each voxel gets exactly one undo entry.
                        // Clearing the bit first lets a false result remove it.
                        roiBuffer.put(offset, roiT, (oldMaskData & (~MASKS[currentROI])) | operationData);
                    }
                }
            }
        }

        finishedChangingROI("calculated", MASKS[currentROI], -1);

        if (showProgress || showProgressSeries) {
            pb.setValue(pb.getMax());
        }
    }    
    
    /**
     * Pastes every copied timepoint into the whole volume. Undo receives one old value per voxel,
     * written before the voxel is overwritten.
     */
    private void doPasteSeries() {    
        editClipboard.initializeGetting();
        if (!isUsing4dROI()) updateROIBufferSeries(true);
        
        // Check copied mask information against the current ROI buffer information
        final long copyMask = editClipboard.getCopyMask();   // Which regions were selected
        final boolean isCopyMultiSelected = 
                    editClipboard.isMultiSelectionCopied();  // Was multi mask selection used
        
        // This ROI will be set to currently selected ROI
        final long currentColorPasteMask = MASKS[currentROI];
        
        // Increase the number of colors being stored in the ROI buffer 
        // if a higher number of colors were stored on the clipboard
        increaseColors(editClipboard.getCopyMaskMaxColors());
        
        // Prepare ROI buffer to accept the paste
        // If 4D ROI is being used, tell the ROI buffer that all regions will be pasted in and relevant
        //    undo buffers and changed buffers will be initialized
        // If 4D ROI is not being used, just do the same thing as "willChangeROI" but for each region since
        //    every region has to be handled in some way
        if (isCopyMultiSelected) {
            // Bit ctr of copyMask marks color ctr as copied. This runs after increaseColors so
            // getMaximumColors covers every bit that can be set on the clipboard.
            for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask>>ctr)&1L)==1L) {
                    willUseROI(ctr);
                }
            }
        } else {
            // Clear undo buffers since this is a new ROI
            willUseROI(currentROI);
        }
        
        // Paste in each volume in series
        ImageBounds bounds = new ImageBounds(0,xDim-1,0,yDim-1,0,zDim-1);
        willChangeROI(bounds,true,0);
        
        int copiedTimepoints=editClipboard.getT();
        int currentTimepoints = isUsing4dROI() ? roiBuffer.getSeriesLength() : 1;
        
        // Only the shorter series is pasted. For example, 10 copied timepoints into a buffer that
        // is not 4D pastes only the first volume.
        int timepoints = Math.min(copiedTimepoints,currentTimepoints);
        
        // Undo bounds cover only the timepoints that are actually pasted.
        bounds.setRangeT(0,timepoints-1);
        setUndoBounds(bounds,0);
        
        ProgressMeter pb = user.makeProgressMeter();
        pb.setDescription("Pasting");
        pb.start(0,0,timepoints);
        
        long pastedMask = 0;
        
        for (int ctrT=0; ctrT<timepoints; ctrT++) {
            pb.setValue(ctrT);
            
            for (int ctrZ=0; ctrZ<zDim; ctrZ++) {
                for (int ctrY=0; ctrY<yDim; ctrY++) {                    
                    for (int ctrX=0; ctrX<xDim; ctrX++) {
                        // For example, with xDim=yDim=256, voxel (1,2,3) is at 1+512+196608 =
                        // 197121.
                        int offsetBuffer = ctrX+xDim*ctrY;
                        int offset = offsetBuffer+xDim*yDim*ctrZ;
                        
                        // Get buffers
                        final long oldMaskData = roiBuffer.get(offset,ctrT);
                        // The clipboard is read strictly in sequence, one value per voxel in t, z,
                        // y, x order. The loop nesting must match the order the data was copied
                        // in.
                        final long pasteMask = editClipboard.get();
                        
                        // Get maskData details
                        final long pasteMaskData;
                        
                        // Multi-selection keeps each copied color's own bit. A single selection
                        // turns any selected bit into the current ROI's bit. For example, copyMask
                        // 0b0110 with pasteMask 0b0100 gives 0b0100, or MASKS[currentROI].
                        if (isCopyMultiSelected) {
                            // Multi-selection was used
                            pasteMaskData = (pasteMask&copyMask);
                        } else {
                            // Mask is not identical
                            pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                currentColorPasteMask : 0;
                        }
                        
                        // Collects every color actually written, which is passed to
                        // finishedChangingROI.
                        pastedMask|=pasteMaskData;
                        
                        // Store previous value into undo buffer
                        undoClipboard.put(oldMaskData);

                        // Store old maskData OR with the portion of the pasted mask
                        // that belongs to this particular ROI mask
                        roiBuffer.put(offset, ctrT, oldMaskData | pasteMaskData);
                    }
                }
            }
        }
        
        pb.setValue(pb.getMax());
        
        editClipboard.finishGetting();
        
        finishedChangingROI("pasted", pastedMask, -1);

        // The paste ends with nothing selected.
        deselectAll();
    }
    
    /**
     * Pastes one 3D volume, resampling from the clipboard's voxel sizes to the base volume's. The
     * clipboard is read one slice of pastedX*pastedY values at a time into pasteBuffer.
     */
    private void doPasteVolume() {
        editClipboard.initializeGetting();
        
        // Get copy information
        final int pastedX = editClipboard.getX();
        final int pastedY = editClipboard.getY();
        final int pastedZ = editClipboard.getZ();
        final double pastedXSize = editClipboard.getXSize();
        final double pastedYSize = editClipboard.getYSize();
        final double pastedZSize = editClipboard.getZSize();
        
        // This image's information
        // X and Y may be the same, but base volume should do error-checking
        final double thisXSize = user.getBaseVolume().getXSize();
        final double thisYSize = user.getBaseVolume().getYSize();
        final double thisZSize = user.getBaseVolume().getZSize();
        
        // Calulate resize ratios
        // A value over 1 == up-sampling
        // A value less than 1 == down-sampling
        final double xRatio = thisXSize/pastedXSize;
        // Clipboard indices are round(ctr*ratio). For example, a ratio of 2 reads every second
        // clipboard voxel, and 0.5 reads each one twice.
        final double yRatio = thisYSize/pastedYSize;
        final double zRatio = thisZSize/pastedZSize;
        
        // Should the pasting occur with regards to equivalent position and size in the 
        // world or equivalent position and size in voxels?
        final boolean isWorldMode = user.isWorldMode();
        
        final Coordinate originPasted = editClipboard.getOrigin();
        final Coordinate origin = user.getOrigin();

        // Check copied mask information against the current ROI buffer information
        final long copyMask = editClipboard.getCopyMask();   // Which regions were selected
        final boolean isCopyMultiSelected = 
                editClipboard.isMultiSelectionCopied();  // Was multi mask selection used
        
        // This ROI will be set to currently selected ROI
        final long currentColorPasteMask = MASKS[currentROI];
        
        // Increase the number of colors being stored in the ROI buffer 
        // if a higher number of colors were stored on the clipboard
        increaseColors(editClipboard.getCopyMaskMaxColors());
        
        // Prepare ROI buffer to accept the paste
        // If 4D ROI is being used, tell the ROI buffer that all regions will be pasted in and relevant
        //    undo buffers and changed buffers will be initialized
        // If 4D ROI is not being used, just do the same thing as "willChangeROI" but for each region since
        //    every region has to be handled in some way
        if (isCopyMultiSelected) {
            for (int ctr=0; ctr<roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask>>ctr)&1L)==1L) {
                    willUseROI(ctr);
                }
            }
        } else {
            // Clear undo buffers since this is a new ROI
            willUseROI(currentROI);
        }
        
        // Place paste buffer
        final byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX*pastedY);

        // Keeps track of where the paste will occur
        int pasteIndexX, pasteIndexY;
        int offset;
        
        // Paste value at that coordinate
        // Also include multi-mask selection updating
        long pastedMask = 0;        
        long oldMaskData, pasteMask, pasteMaskData;
        int localxDim, localyDim, localzDim;
        
        localxDim = xDim-1;
        localyDim = yDim-1;
        localzDim = zDim-1;
        
        // Always need to update undo bounds
        ImageBounds bounds = new ImageBounds(0,localxDim-1,
                                           0,localyDim-1,
                                           0,localzDim-1);
        
        // Must be called before any putCurrent so the change is set up for undo.
        willChangeROI(bounds,isUsing4dROI(),0);
        
        ProgressMeter pb = user.makeProgressMeter();
        pb.setDescription("Pasting");

        // Paste ROI into buffer
        // Use either world mode paste or volume mode paste
        if (isWorldMode) {
            // PASTE FROM PASTED CONTEXT
            // Calculate paste offset in z
            if (zRatio<1) {
                // Down-sampling
                
                // Calulate absolute difference between paste start z and current start z
                // Divide by current z mm size to get a voxel value
                // Make it negative because we are looping positive instead of negative
                final int pasteZOffset = (int)(Math.round(
                    originPasted.zDbl*pastedZSize-
                    origin.zDbl*thisZSize)/-thisZSize);
                
                // The offset is in clipboard voxels. For example, a pasted origin of 10 at 1 mm
                // against an origin of 4 at 2 mm gives (10-8)/1 = 2, so target voxel 0 reads
                // clipboard voxel 2 when xRatio is 2.
                final double pasteYOffset = (
                    originPasted.yDbl*pastedYSize-
                    origin.yDbl*thisYSize)/pastedYSize;
                
                final double pasteXOffset = (
                    originPasted.xDbl*pastedXSize-
                    origin.xDbl*thisXSize)/pastedXSize;
                
                // The loop may start at a negative z (for example, an 8 mm origin difference at 2
                // mm slices gives -4). MIN_VALUE rather than -1 makes sure the first iteration
                // still reads a slice when its rounded index is negative. Only the millimetre
                // difference is rounded; the quotient is truncated toward zero by the int cast.
                int pasteIndexZCurrent,pasteIndexZ = Integer.MIN_VALUE;
                
                pb.start(0,0,zDim);
                
                // Down sample z
                for (int ctrZ=pasteZOffset; ctrZ<localzDim; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = (int)(Math.round(ctrZ*zRatio));
                    
                    // A clipboard slice is read only when the rounded index moves forward, and it
                    // is reused for the target slices in between. For example, zRatio 0.5 gives
                    // indices 0,1,1,2 for ctrZ 0..3, so slices are read at ctrZ 0, 1 and 3.
                    if (pasteIndexZCurrent>pasteIndexZ) {
                        editClipboard.get(pasteBuffer);
                    }
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    pb.setValue(Math.max(0,ctrZ));
                    
                    // Negative z iterations still read clipboard slices but write nothing, so the
                    // clipboard stream lines up with target slice 0.
                    if (ctrZ>=0) {
                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*(ctrY+yDim*ctrZ);

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                undoClipboard.put(oldMaskData);
                                
                                // Calculate indices
                                pasteIndexY = 
                                    (int)Math.round(ctrY*yRatio+pasteYOffset);
                                pasteIndexX = 
                                    (int)Math.round(ctrX*xRatio+pasteXOffset);
                                
                                // Target voxels that map outside the clipboard slice get no paste
                                // bits and keep only their old value.
                                if (pasteIndexX<pastedX && 
                                    pasteIndexX>=0 &&
                                    pasteIndexY<pastedY &&
                                    pasteIndexY>=0) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0L;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            } else {
                // Up sampling
                
                // Subtract a perfect inverse from calculated
                // z paste distance
                
                final double pasteZOffset = (
                        originPasted.zDbl*pastedZSize-
                        origin.zDbl*thisZSize)/thisZSize;
                
                final double pasteYOffset = (
                        originPasted.yDbl*pastedYSize-
                        origin.yDbl*thisYSize)/pastedYSize;
                
                final double pasteXOffset = (
                        originPasted.xDbl*pastedXSize-
                        origin.xDbl*thisXSize)/pastedXSize;
                
                int pasteIndexZ = Integer.MIN_VALUE;
                int pasteIndexZCurrent;
                boolean storeUndo;
                
                // Progress counts clipboard slices when up-sampling and target slices when
                // down-sampling.
                pb.start(0,0,pastedZ);
                
                for (int ctrZ=0; ctrZ<pastedZ; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = 
                        (int)(Math.round(
                                ctrZ*(1/zRatio)-
                                pasteZOffset));
                    
                    // Update undo state 
                    // (base off z paste index since we are still paste 
                    //     down an undo buffer created from the paste volume)
                    storeUndo = pasteIndexZCurrent>pasteIndexZ;
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    // Here a slice is read on every iteration, including ones that write nothing,
                    // so each read matches clipboard slice ctrZ.
                    editClipboard.get(pasteBuffer);

                    pb.setValue(Math.max(0,ctrZ));
                    
                    if (pasteIndexZ<zDim-1 && 
                        pasteIndexZ>=0 &&
                        ctrZ>=0) {
                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*ctrY+xDim*yDim*pasteIndexZ;

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                if (storeUndo) {
                                    // Undo is kept only on the first clipboard slice that lands on
                                    // a target slice, so the undo clipboard gets one original
                                    // value per voxel. For example, zRatio 2 maps clipboard slices
                                    // 0,1,2,3 to target slices 0,1,1,2, and clipboard slice 2 adds
                                    // its bits to slice 1 without storing undo again.
                                    undoClipboard.put(oldMaskData);
                                }
                                
                                // Calculate indices
                                pasteIndexY = 
                                    (int)Math.round(ctrY*yRatio+pasteYOffset);
                                pasteIndexX = 
                                    (int)Math.round(ctrX*xRatio+pasteXOffset);
                                
                                if (pasteIndexX<pastedX && 
                                    pasteIndexX>=0 &&
                                    pasteIndexY<pastedY &&
                                    pasteIndexY>=0) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            }
        } else {
            // Voxel mode paste: voxel positions are kept, only resampled by the size ratios
            
            // Calculate paste offset in z
            if (zRatio<1) {                
                // Cache paste index
                int pasteIndexZCurrent,pasteIndexZ = -1;
                
                // Voxel mode keeps voxel positions, so there is no origin offset. -1 is enough as
                // the start because ctrZ begins at 0, which gives index 0.
                pb.start(0,0,zDim);
                
                // Down sample z
                for (int ctrZ=0; ctrZ<localzDim; ctrZ++) {
                    pasteIndexZCurrent = (int)(Math.round(ctrZ*zRatio));
                    
                    if (pasteIndexZCurrent>pasteIndexZ) {
                        editClipboard.get(pasteBuffer);
                    }
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;
                    
                    pb.setValue(ctrZ);
                    
                    for (int ctrY=0; ctrY<localyDim; ctrY++) {
                        for (int ctrX=0; ctrX<localxDim; ctrX++) {
                            // Create offset
                            offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                            
                            // Get current data
                            oldMaskData = roiBuffer.getCurrent(offset);
                            
                            // Store undo
                            undoClipboard.put(oldMaskData);
                            
                            // Calculate indices
                            pasteIndexY = (int)Math.round(ctrY*yRatio);
                            pasteIndexX = (int)Math.round(ctrX*xRatio);
                            
                            // With no origin offset, indices are never negative here, so only the
                            // upper limits are checked.
                            if (pasteIndexX<pastedX && 
                                pasteIndexY<pastedY) {
                                // Get paste information
                                pasteMask = editClipboard.getPasteValue(
                                                pasteIndexY*pastedX+pasteIndexX);
                                
                                // Get paste details
                                if (isCopyMultiSelected) {
                                    pasteMaskData = pasteMask&copyMask;
                                } else {
                                    // Current ROI color mask is applied
                                    pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                        currentColorPasteMask : 0L;
                                }
                            } else {
                                pasteMaskData = 0;
                            }
                            
                            // Incorporate mask into pastedMask
                            pastedMask|=pasteMaskData;
                            
                            // Now put back into ROI buffer
                            roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                        }
                    }
                }
            } else {
                // Up sampling
                
                int pasteIndexZ = -1;
                int pasteIndexZCurrent;
                boolean storeUndo;
                
                pb.start(0,0,pastedZ);
                
                for (int ctrZ=0; ctrZ<pastedZ; ctrZ++) {
                    // Cache paste index
                    pasteIndexZCurrent = 
                        (int)(Math.round(ctrZ*(1/zRatio)));
                    
                    // Update undo state 
                    // (base off z paste index since we are still paste 
                    //     down an undo buffer created from the paste volume)
                    storeUndo = pasteIndexZCurrent>pasteIndexZ;
                    
                    // Update loop info
                    pasteIndexZ = pasteIndexZCurrent;

                    // pasteIndexZ never decreases, so once it reaches zDim-1 every later clipboard
                    // slice is skipped and left unread before finishGetting.
                    if (pasteIndexZ<zDim-1) {
                        editClipboard.get(pasteBuffer);

                        pb.setValue(ctrZ);

                        for (int ctrY=0; ctrY<localyDim; ctrY++) {
                            for (int ctrX=0; ctrX<localxDim; ctrX++) {
                                // Create offsets
                                offset = ctrX+xDim*ctrY+xDim*yDim*pasteIndexZ;

                                // Get current data
                                oldMaskData = roiBuffer.getCurrent(offset);

                                // Store undo
                                if (storeUndo) {
                                    undoClipboard.put(oldMaskData);
                                }
                                
                                // Calculate indices
                                pasteIndexY = (int)Math.round(ctrY*yRatio);
                                pasteIndexX = (int)Math.round(ctrX*xRatio);
                                
                                if (pasteIndexX<pastedX && 
                                    pasteIndexY<pastedY) {
                                    // Get paste information
                                    pasteMask = editClipboard.getPasteValue(
                                                    pasteIndexY*pastedX+pasteIndexX);
                                    
                                    // Get paste details
                                    if (isCopyMultiSelected) {
                                        pasteMaskData = pasteMask&copyMask;
                                    } else {
                                        // Current ROI color mask is applied
                                        pasteMaskData = (pasteMask&copyMask)!=0L ? 
                                                            currentColorPasteMask : 0L;
                                    }
                                } else {
                                    pasteMaskData = 0;
                                }
                                
                                // Incorporate mask into pastedMask
                                pastedMask|=pasteMaskData;
                                
                                // Now put back into ROI buffer
                                roiBuffer.putCurrent(offset,oldMaskData|pasteMaskData);
                            }
                        }
                    }
                }
            }
        }
        
        pb.setValue(pb.getMax());
        
        editClipboard.finishGetting();
        
        finishedChangingROI("pasted", pastedMask, -1);

        deselectAll();
    }
    
    /**
     * Copies the selected regions of slice sliceNum onto slices startSlice..endSlice (inclusive)
     * along sliceDirection: 0 = z, 1 = y, 2 = x.
     */
    private void doPropagate(int sliceDirection, int sliceNum, int startSlice, int endSlice, long roiMask, int outputColor) {
        ImageBounds bounds = new ImageBounds(0,xDim-2,
                                           0,yDim-2,
                                           0,zDim-2);
        
        // Update bounds (0 = axial, 1 = coronal, 2 = sagittal)
        if (sliceDirection==0) {
            bounds.setRangeZ(startSlice, endSlice);
        } else if (sliceDirection==1) {
            bounds.setRangeY(startSlice, endSlice);
        } else if (sliceDirection==2) {
            bounds.setRangeX(startSlice, endSlice);
        }
        
        // -1 means the current ROI.
        final int outputColorIndex = outputColor==-1 ? currentROI : outputColor;
        final long selectedMask = roiMask;
        
        // If the ROI color you are propagating to is used,
        // the paste color will be appended to value
        // Otherwise, use roiMask
        final boolean isCurrentUsed = isUsed(outputColorIndex);
        
        // If the target color is already used, any selected bit at the source sets only the target
        // bit. Otherwise the selected bits are copied as they are. For example, selectedMask
        // 0b0011 and a source voxel of 0b0010 add 1L<<outputColorIndex in the first case and
        // 0b0010 in the second.
        if (!isCurrentUsed) willUseROI(outputColorIndex);
        
        // Update
        willChangeROI(bounds, isUsing4dROI(),sliceDirection);

        boolean showProgressSeries = isUsing4dROI();
        boolean showProgress = !showProgressSeries;
        
        ProgressMeter pb = null;
        
        if (showProgressSeries) {
            pb = user.makeProgressMeter();
            pb.setDescription("Propagating");
            pb.start(0,0,bounds.getMaxT());
        } else {
            pb = user.makeProgressMeter();
            pb.setDescription("Propagating");
            pb.start(0,0,endSlice-startSlice-1);
        }
        
        if (sliceDirection==0) {
            // Undo gets one value per visited voxel in loop order: t, the sliced axis, then the
            // other two axes.
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrZ=startSlice; ctrZ<=endSlice; ctrZ++) {
                    if (showProgress) pb.setValue(ctrZ-startSlice);

                    for (int ctrY=0; ctrY<yDim-1; ctrY++) {                        
                        for (int ctrX=0; ctrX<xDim-1; ctrX++) {
                            // The offset formula is the same in every direction; only the loop
                            // nesting changes.
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            // The source slice is read at the same timepoint being written.
                            long maskDataSlice = getMaskValue(ctrX,ctrY,sliceNum,ctrT);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            // Because writes only add bits, a source slice inside
                            // startSlice..endSlice keeps every bit that later slices read from it.
                            if (isCurrentUsed) {
                                // Does the region at this pixel match the selected region?
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append paste color to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // Append paste mask to data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        } else if (sliceDirection==1) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrY=startSlice; ctrY<=endSlice; ctrY++) {
                    if (showProgress) pb.setValue(ctrY-startSlice);

                    for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
                        for (int ctrX=0; ctrX<xDim-1; ctrX++) {                        
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            long maskDataSlice = getMaskValue(ctrX,sliceNum,ctrZ);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            if (isCurrentUsed) {
                                // Does the region at this pixel match the selected region?
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append paste color to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // Append paste mask to data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        } else if (sliceDirection==2) {
            for (int ctrT=bounds.getMinT(); ctrT<=bounds.getMaxT(); ctrT++) {
                if (showProgressSeries) pb.setValue(ctrT);
                
                for (int ctrX=startSlice; ctrX<=endSlice; ctrX++) {
                    if (showProgress) pb.setValue(ctrX-startSlice);

                    for (int ctrZ=0; ctrZ<zDim-1; ctrZ++) {
                        for (int ctrY=0; ctrY<yDim-1; ctrY++) {                        
                            final int offset = ctrX+xDim*(ctrY+yDim*ctrZ);
                                                        
                            // Get mask data
                            long maskData = getMaskValue(ctrX,ctrY,ctrZ,ctrT);
                            long maskDataSlice = getMaskValue(sliceNum,ctrY,ctrZ);
                            
                            // Store previous value into undo buffer
                            undoClipboard.put(maskData);
                            
                            if (isCurrentUsed) {
                                // The mask being iterated through is identical to the current mask
                                // so just set the mask data accordingly
                                if ((maskDataSlice&selectedMask)!=0) {
                                    // Append pasted color mask to data
                                    maskData|=(1L<<outputColorIndex);
                                }
                            } else {
                                // The region(s) being pasted are different from the target mask
                                // so append the mask that has only the selected regions to the data
                                maskData|=maskDataSlice&selectedMask;
                            }

                            roiBuffer.putCurrent(offset, maskData);
                        }
                    }
                }
            }
        }
        
        finishedChangingROI("propagated",
                isCurrentUsed? roiBuffer.getSelected() : MASKS[currentROI], -1);
        pb.setValue(pb.getMax());
    }

  /**
   * Moves the adjusting ROI by shapeTrans on every slice along sliceDirection, within the bounds
   * of the selected ROIs. Voxels inside the moved shape get the ROI's bit and all other visited
   * voxels lose it; other ROI bits are kept.
   */
  private void doPropagateSetShape(final int sliceDirection,
                                   final AffineTransform shapeTrans,
                                   final AffineTransform screenTrans,
                                   final int adjustingROI,
                                   final boolean reset) {
    // Returns before any progress meter is created or any undo data is stored.
    final ImageBounds bounds = roiBuffer.getROIBoundsCurrent(roiBuffer.getSelected());

    // no bounds for the selected ROIs
    if (bounds == null)
      return;

    int zMin = bounds.getMinZ();
    int zMax = bounds.getMaxZ();
    int yMin = bounds.getMinY();
    int yMax = bounds.getMaxY();
    int xMin = bounds.getMinX();
    int xMax = bounds.getMaxX();

    final ProgressMeter pb = user.makeProgressMeter();
    pb.setDescription("Updating");
    if (sliceDirection == 0) {
      pb.start(zMin, zMin, zMax);
    } else if (sliceDirection == 1) {
      pb.start(yMin, yMin, yMax);
    } else {
      pb.start(xMin, xMin, xMax);
    }

    ROIShape shape = null;
    if (sliceDirection == 0) {
      // x,y ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
      // The edit area is the union of the old and moved bounds, so voxels the shape leaves get
      // cleared and voxels it enters get set. Example: x 10..19 moved by +5 gives bounds x=15,
      // width=10; the union is x=10, width=15, so xMax becomes 25 unless the clamp lowers it.
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      // Clamped to 0..dim-2 so the loops stay inside the volume.
      xMin = Math.max(0, unionBounds.x);
      xMax = Math.min(xDim - 2, unionBounds.x + unionBounds.width);
      yMin = Math.max(0, unionBounds.y);
      yMax = Math.min(yDim - 2, unionBounds.y + unionBounds.height);

      // This must come before the loop and must cover the widened range, because every voxel
      // visited below is stored for undo.
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);

      for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
        pb.setValue(ctrZ);
        // Voxel index is x + xDim*y + xDim*yDim*z.
        final int sliceOffset = xDim * yDim * ctrZ;

        // A shape is rebuilt from each slice's mask, so every slice keeps its own outline and only
        // the transform is shared.
        shape = getShape(ctrZ, sliceDirection, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
          final int offsetY = xDim * ctrY;
          for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
            // the index to access
            final int offset = ctrX + offsetY + sliceOffset;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            // One value is stored per visited voxel, in loop order with x varying fastest.
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrX, ctrY))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    } else if (sliceDirection == 1) {
      // x,z ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(xMin, zMin, xMax - xMin + 1, zMax - zMin + 1);
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      xMin = Math.max(0, unionBounds.x);
      xMax = Math.min(xDim - 2, unionBounds.x + unionBounds.width);
      zMin = Math.max(0, unionBounds.y);
      zMax = Math.min(zDim - 2, unionBounds.y + unionBounds.height);

      // update for changed ranges
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);
      for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
        pb.setValue(ctrY);

        final int sliceOffset = xDim * ctrY;

        shape = getShape(ctrY, sliceDirection, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;

          for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
            final int offset = ctrX + sliceOffset + offsetZ;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrX, ctrZ))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    } else {
      // y,z ranges could shift, we need to make sure we can edit the new area
      Rectangle sliceBounds = new Rectangle(yMin, zMin, yMax - yMin + 1, zMax - zMin + 1);
      Rectangle transformedSliceBounds = shapeTrans.createTransformedShape(
              sliceBounds).getBounds();
      Rectangle unionBounds = sliceBounds.union(transformedSliceBounds).getBounds();

      yMin = Math.max(0, unionBounds.x);
      yMax = Math.min(yDim - 2, unionBounds.x + unionBounds.width);
      zMin = Math.max(0, unionBounds.y);
      zMax = Math.min(zDim - 2, unionBounds.y + unionBounds.height);

      // update for changed ranges
      willChangeROI(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax), false, sliceDirection, false, !reset);
      for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
        pb.setValue(ctrX);

        shape = getShape(ctrX, 2, screenTrans, adjustingROI, false)[adjustingROI];
        shape.setShapeTransform(shapeTrans);

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;

          for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
            final int offset = ctrX + xDim * ctrY + offsetZ;

            // first store for undo-ability
            final long oldMaskData = roiBuffer.getCurrent(offset);
            undoClipboard.put(oldMaskData);

            if (shape.transformedShapeContains(ctrY, ctrZ))
              roiBuffer.putCurrent(offset, oldMaskData | MASKS[adjustingROI]);
            else
              roiBuffer.putCurrent(offset, oldMaskData & ~MASKS[adjustingROI]);
          }
        }
      }
    }

    // Only the last slice's shape is reset to identity; the others are dropped when the loop moves
    // on.
    shape.setShapeTransform(new AffineTransform());

    finishedChangingROI("shape edit propagated",
            MASKS[adjustingROI], -1);
    // Used flags are refreshed because a move can empty or fill slices.
    updateUsedROIs(roiBuffer.getSelected());
  }

  /**
   * Mirrors the selected ROIs within each slice about the axis, keeping the original and adding
   * the copy. With isVertical the flip is across a column of the first in-plane axis; otherwise it
   * is across a row of the second.
   */
  private void doReflection(final ImageBounds bounds, final int sliceDirection, final int axis, final boolean isVertical) {
    // Read before willUseROI, so the choice between the selected bits and the current ROI bit uses
    // the state from before this call.
    final boolean isCurrentUsed = isUsed(currentROI);

    if (!isCurrentUsed)
      willUseROI(currentROI);

    willChangeROI(bounds, isUsing4dROI(), sliceDirection, false, true);

    // If this is a 4D volume we should use a progress meter for the series
    // otherwise only use one if needed
    final boolean showProgressSeries = isUsing4dROI();
    // A 4D edit tracks progress per time point; a 3D one tracks per slice, and only when
    // needsProgressMeter() asks for it.
    final boolean showProgress = !showProgressSeries && needsProgressMeter();

    ProgressMeter pb = null;
    if (showProgressSeries) {
      pb = user.makeProgressMeter();
      pb.setDescription("Reflecting");
      pb.start(0, 0, bounds.getMaxT());
    } else if (showProgress) {
      pb = user.makeProgressMeter();
      pb.setDescription("Reflecting");
      if (sliceDirection == 0)
        pb.start(0, 0, zDim);
      else if (sliceDirection == 1)
        pb.start(0, 0, yDim);
      else
        pb.start(0, 0, xDim);
    }

    // allocate buffer for one 2d image
    final long[] slice = makeLongSliceBuffer(sliceDirection);

    final long selectedROIs = roiBuffer.getSelected();

    // slice direction 0 (z-plane): reflect within each xy slice about the axis
    if (sliceDirection == 0) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        // Without a 4D ROI every pass over t reads and writes frame 0.
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
          final int offsetZ = xDim * yDim * ctrZ;
          if (showProgress) pb.setValue(ctrZ);

          for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
            final int offsetY = ctrY * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);

              if (isVertical) {
                // Mirror position is 2*axis - ctrX. Example: axis 10 and ctrX 13 give 7. Targets
                // outside 0..xDim-2 are dropped.
                final int flip = axis - ctrX + axis;
                final int offsetReflectionX = (flip >= 0 && flip < xDim - 1) ? flip : -1;

                // The first pass only fills the slice buffer and reads the unmodified mask.
                // Writing straight into roiBuffer would let later voxels read values that were
                // already reflected.
                if (offsetReflectionX != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetY + offsetReflectionX] = oldMaskData & selectedROIs;
                else if (offsetReflectionX != -1)
                  slice[offsetY + offsetReflectionX] = 0;
              } else {
                // Same mirror rule on rows; the result is scaled by xDim to become a row offset in
                // the buffer.
                final int flip = axis - ctrY + axis;
                final int offsetReflectionY = (flip >= 0 && flip < yDim - 1) ? flip * xDim : -1;

                if (offsetReflectionY != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionY + offsetX] = oldMaskData & selectedROIs;
                else if (offsetReflectionY != -1)
                  slice[offsetReflectionY + offsetX] = 0;
              }
            }
          }

          for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
            final int offsetY = ctrY * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;
              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrX
              if (slice[offsetY + offsetX] != 0) {
                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[offsetY + offsetX]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }
    // slice direction 1 (y-plane): reflect within each xz slice about the axis
    else if (sliceDirection == 1) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
          final int offsetY = xDim * ctrY;
          if (showProgress) pb.setValue(ctrY);

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);


              if (isVertical) {
                final int flip = axis - ctrX + axis;
                final int offsetReflectionX = (flip >= 0 && flip < xDim - 1) ? flip : -1;

                if (offsetReflectionX != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[ctrZ*xDim+offsetReflectionX] = oldMaskData & selectedROIs;
                else if (offsetReflectionX != -1)
                  slice[ctrZ*xDim+offsetReflectionX] = 0;
              } else {
                final int flip = axis - ctrZ + axis;
                // In an xz slice a z row starts at z*xDim.
                final int offsetReflectionZ = (flip >= 0 && flip < zDim - 1) ? flip * xDim : -1;

                if (offsetReflectionZ != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionZ+offsetX] = oldMaskData & selectedROIs;
                else if (offsetReflectionZ != -1)
                  slice[offsetReflectionZ+offsetX] = 0;
              }
            }
          }

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
              final int offsetX = ctrX;
              final int offset = offsetZ + offsetY + offsetX;

              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrZ
              if (slice[ctrZ*xDim+offsetX] != 0) {
                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[ctrZ*xDim+offsetX]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }
    // slice direction 2 (x-plane): reflect within each yz slice about the axis
    else if (sliceDirection == 2) {
      for (int ctrT = bounds.getMinT(); ctrT <= bounds.getMaxT(); ctrT++) {
        if (showProgressSeries) pb.setValue(ctrT);
        final int roiT = isUsing4dROI() ? ctrT : 0;

        for (int ctrX = bounds.getMinX(); ctrX <= bounds.getMaxX(); ctrX++) {
          final int offsetX = ctrX;
          if (showProgress) pb.setValue(ctrX);

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
              final int offsetY = ctrY * xDim;
              final int offset = offsetZ + offsetY + offsetX;

              // first store for undo-ability
              final long oldMaskData = roiBuffer.get(offset, roiT);
              undoClipboard.put(oldMaskData);


              if (isVertical) {
                final int flip = axis - ctrY + axis;
                final int offsetReflectionY = (flip >= 0 && flip < yDim - 1) ? flip : -1;

                if (offsetReflectionY != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[ctrZ * yDim + offsetReflectionY] = oldMaskData & selectedROIs;
                else if (offsetReflectionY != -1)
                  slice[ctrZ * yDim + offsetReflectionY] = 0;
              } else {
                final int flip = axis - ctrZ + axis;
                // In a yz slice a z row starts at z*yDim, with y as the column.
                final int offsetReflectionZ = (flip >= 0 && flip < zDim - 1) ? flip * yDim : -1;

                if (offsetReflectionZ != -1 && (oldMaskData & selectedROIs) != 0)
                  slice[offsetReflectionZ + ctrY] = oldMaskData & selectedROIs;
                else if (offsetReflectionZ != -1)
                  slice[offsetReflectionZ + ctrY] = 0;
              }
            }
          }

          for (int ctrZ = bounds.getMinZ(); ctrZ <= bounds.getMaxZ(); ctrZ++) {
            final int offsetZ = ctrZ * yDim * xDim;

            for (int ctrY = bounds.getMinY(); ctrY <= bounds.getMaxY(); ctrY++) {
              final int offsetY = ctrY * xDim;
              final int offset = offsetZ + offsetY + offsetX;
              final long oldMaskData = roiBuffer.get(offset, roiT);

              // Just copy over the ROIs for the current slice and ctrZ
              if (slice[ctrZ * yDim + ctrY] != 0) {

                if (isCurrentUsed)
                  roiBuffer.put(offset, roiT, oldMaskData | slice[ctrZ * yDim + ctrY]);
                else
                  roiBuffer.put(offset, roiT, oldMaskData | MASKS[currentROI]);
              }
            }
          }
        }
      }
    }

    // The reported mask matches what was written: the selected bits, or the current ROI bit when
    // that ROI had been unused.
    finishedChangingROI("reflected", isCurrentUsed ? roiBuffer.getSelected() : MASKS[currentROI], -1);

    // Sets the meter to its maximum so it shows as complete.
    if (showProgress || showProgressSeries)
      pb.setValue(pb.getMax());
  }

	/**
	 * Changes one connected component of the label volume in the current ROI: dilates, erodes,
	 * copies, adds, removes, or keeps only it. Tests read the label snapshot in workBuffer, not
	 * the mask being written, so dilate and erode move the edge by one voxel per call.
	 */
	private void doSelectedComponentAction3D(Coordinate coordinate, boolean isInValueRange, boolean removeThis, boolean dilate, boolean erode, boolean copy, boolean isSmart, double min, double max)
	{
		VolumeData volData = new VolumeData(user);
		if (isInValueRange) willUseROI(currentROI);
		
		IntBuffer storageBuffer = workBuffer.asIntBuffer();
		
		int[] sliceMinusOne = axialBuffer, slice = xyBuffer, slicePlusOne = axialBuffer2;
		
		// These bounds match the non-copy loop limits (index 0 to dim-2), so the undo clipboard
		// gets exactly one word per voxel visited, with x varying fastest.
		if (!copy) willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, 0, zDim - 2), false, 0);
		
		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Finding Region");

		boolean[] contains = null;
		
		// contains is indexed by the label stored at a voxel, not by voxel position, so one lookup
		// tells whether a voxel belongs to the found region.
		if (isInValueRange) contains = findSetOfConnectedValues3D(coordinate, isSmart, min, max, pb);
		else contains = findSetOfConnectedLabels3D(coordinate, pb);
		
		int xLimit, yLimit, zLimit;
		
		if (copy)
		{
			editClipboard.setCurrentUser((ROIClipboardUser)user);
			editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
			editClipboard.setDimensions(xDim, yDim, zDim, 1, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			editClipboard.initializePutting();
			roiBuffer.rewind();
			editClipboard.setCopyType(1);
			
			xLimit = xDim;
			yLimit = yDim;
			zLimit = zDim;
		}
		else
		{
			xLimit = xDim - 1;
			yLimit = yDim - 1;
			zLimit = zDim - 1;
		}
		
		// Three z slices of labels are kept at once, so the loop can test the neighbours above and
		// below without rereading the buffer.
		storageBuffer.rewind();
		storageBuffer.get(slice);		

		if (dilate) pb.setDescription("Dilating");
		else if (erode) pb.setDescription("Eroding");
		else if (copy) pb.setDescription("Copying");
		else if (isInValueRange) pb.setDescription("Adding");
		else if (removeThis) pb.setDescription("Removing");				
		else pb.setDescription("Preserving");

		for (int ctrZ = 0, offsetROIZ; ctrZ < zLimit; ctrZ++)
		{			
			pb.setValue(ctrZ);
			
			offsetROIZ = xDim * yDim * ctrZ;
			
			// The last slice has no slice above it. The z+1 tests below are guarded by ctrZ < zDim
			// - 1, so the stale buffer is never read there.
			if (ctrZ < zDim - 1) storageBuffer.get(slicePlusOne);

			for (int ctrY = 0, offsetROI, offsetROIByteArray, offsetROIY; ctrY < yLimit; ctrY++)
			{
				offsetROIY = xDim * ctrY;
				
				for (int ctrX = 0; ctrX < xLimit; ctrX++)
				{										
					offsetROI = ctrX + offsetROIY;
					offsetROIByteArray = offsetROI + offsetROIZ;					
					long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
					
					// The whole old mask word is saved, including other ROIs' bits, so undo
					// restores every ROI and not only the current one.
					if (!copy) undoClipboard.put(oldMaskData);
					if (dilate)
					{
						// Smart dilation also requires the voxel's intensity to lie in [min, max],
						// with both ends included.
						if (isSmart)
						{
							double current = volData.getValue(ctrX, ctrY, ctrZ);
				
							// Only voxels outside the region can grow into it. A voxel joins when
							// any of its six face neighbours is in the region.
							if (!contains[slice[offsetROI]])
							{
								if (ctrX > 0 && contains[slice[offsetROI - 1]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrX < xDim - 1 && contains[slice[offsetROI + 1]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrY > 0 && contains[slice[offsetROI - xDim]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrY < yDim - 1 && contains[slice[offsetROI + xDim]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ > 0 && contains[sliceMinusOne[offsetROI]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && contains[slicePlusOne[offsetROI]]
									&& current >= min && current <= max)
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							}
						}
						else
						{
							if (!contains[slice[offsetROI]])
							{
								if (ctrX > 0 && contains[slice[offsetROI - 1]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);					
								else if (ctrX < xDim - 1 && contains[slice[offsetROI + 1]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);	
								else if (ctrY > 0 && contains[slice[offsetROI - xDim]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);	
								else if (ctrY < yDim - 1 && contains[slice[offsetROI + xDim]])
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ > 0 && contains[sliceMinusOne[offsetROI]])							
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && contains[slicePlusOne[offsetROI]])												
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							}
						}
					}
					else if (erode)
					{
						if (isSmart)
						{
							double current = volData.getValue(ctrX, ctrY, ctrZ);
							
							if (contains[slice[offsetROI]])
							{
								// Smart erosion clears a region voxel only if its intensity is
								// outside the open range: min or max themselves count as outside.
								if ((ctrX == 0 || ctrY == 0 || ctrZ == 0) && (current <= min || current >= max))									
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrX > 0 && !contains[slice[offsetROI - 1]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrX < xDim - 1 && !contains[slice[offsetROI + 1]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrY > 0 && !contains[slice[offsetROI - xDim]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrY < yDim - 1 && !contains[slice[offsetROI + xDim]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrZ > 0 && !contains[sliceMinusOne[offsetROI]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
								else if (ctrZ < zDim - 1 && !contains[slicePlusOne[offsetROI]]
									&& (current <= min || current >= max))
									roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							}
						}
						else if (contains[slice[offsetROI]])
						{
							// Voxels on the low x, y or z faces are always eroded, because they
							// have no neighbour on that side.
							if (ctrX == 0 || ctrY == 0 || ctrZ == 0)
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);							
							else if (ctrX > 0 && !contains[slice[offsetROI - 1]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);					
							else if (ctrX < xDim - 1 && !contains[slice[offsetROI + 1]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
							else if (ctrY > 0 && !contains[slice[offsetROI - xDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
							else if (ctrY < yDim - 1 && !contains[slice[offsetROI + xDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							else if (ctrZ > 0 && !contains[sliceMinusOne[offsetROI]])							
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							else if (ctrZ < zDim - 1 && !contains[slicePlusOne[offsetROI]])											
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						}
					}
					else if (copy)
					{
						// Voxels outside the region still write 0 so that the clipboard keeps one
						// entry per voxel, in position.
						if (contains[slice[offsetROI]]) editClipboard.put(oldMaskData);
						else editClipboard.put(0L);						
					}
					else if (isInValueRange)
					{
						if (contains[slice[offsetROI]]) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						else roiBuffer.putCurrent(offsetROIByteArray, oldMaskData);						
					}
					else if (!removeThis && (!contains[slice[offsetROI]])) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);						
					else if (removeThis && (contains[slice[offsetROI]])) roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);	
				}				
			}

			// rotate the three slice buffers for the next z step
			int[] temp = sliceMinusOne;
			// The old lower slice buffer is reused as the target of the next read.
			sliceMinusOne = slice;
			slice = slicePlusOne;
			slicePlusOne = temp;
		}
		
		if (copy) editClipboard.finishPutting();
		else
		{
			if (dilate) finishedChangingROI("dilated", MASKS[currentROI], -1);
			else if (erode) finishedChangingROI("eroded", MASKS[currentROI], -1);
			else if (isInValueRange) finishedChangingROI("added", MASKS[currentROI], -1);
			else if (removeThis) finishedChangingROI("removed", MASKS[currentROI], -1);
			else finishedChangingROI("preserved", MASKS[currentROI], -1);
			
			updateUsedROIs(roiBuffer.getSelected());		
		}
		pb.setValue(pb.getMax());
	}	

	/**
	 * Swaps the current mask with the saved one, so calling it again redoes the change. The saved
	 * words are read back in the same loop order that undoDirection says they were stored in.
	 */
	private void doUndoROI()
	{
		setDirty(true);
		
		editingDisabled = true;

		// A series undo covers more than one time point, and each time point gets its own pass.
		boolean isSeriesUndo = undoBounds.getMinT() != undoBounds.getMaxT();
		
		boolean showProgressSeries = isSeriesUndo;
		boolean showProgress = !showProgressSeries && needsProgressMeter();
		ProgressMeter pb = null;
				
		if (showProgress)
		{			
			pb = user.makeProgressMeter();
			pb.setDescription("Undoing");
			if (undoDirection == 0) pb.start(0, 0, zDim);
			else if (undoDirection == 1) pb.start(0, 0, yDim);
			else pb.start(0, 0, xDim);
		}
		else if (showProgressSeries)
		{			
			pb = user.makeProgressMeter();
			pb.setDescription("Undoing");
			pb.start(0, 0, undoBounds.getMaxT());
		}

		updateROIBufferSeries(isSeriesUndo || isUsing4dROI());

		long currentByte, found = 0;

		ROIClipboard puttingClipboard, gettingClipboard;
		
		// The current contents are written into the other clipboard while restoring, which turns
		// this undo into a redo.
		if (hasUndo)
		{
			puttingClipboard = redoClipboard;
			gettingClipboard = undoClipboard;
		}
		else
		{
			puttingClipboard = undoClipboard;
			gettingClipboard = redoClipboard;
		}
		
		gettingClipboard.initializeGetting();
		puttingClipboard.initializePutting();
		
		hasRedo = hasUndo;
		hasUndo = !hasUndo;
		
		int tLoc;
		if (undoDirection == 0)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				// Outside a series, a 4D ROI uses maxT; minT and maxT are equal here. A 3D ROI
				// always uses time point 0.
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				for (int ctrZ = undoBounds.getMinZ(), offset; ctrZ <= undoBounds.getMaxZ(); ctrZ++)
				{
					if (showProgress) pb.setValue(ctrZ);
					for (int ctrY = undoBounds.getMinY(); ctrY <= undoBounds.getMaxY(); ctrY++)
					{							
						for (int ctrX = undoBounds.getMinX(); ctrX <= undoBounds.getMaxX(); ctrX++)
						{
							// Linear index with x fastest. For example, xDim=4, yDim=3 and (1,2,1)
							// gives 1 + 4*(2 + 3*1) = 21.
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));
							currentByte = gettingClipboard.get();
							// found gathers every ROI bit present in the restored words. It is
							// used below to mark those ROIs as in use.
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}
		}
		else if (undoDirection == 1)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				// Order y, z, x must match how this clipboard was filled for direction 1.
				for (int ctrY = undoBounds.getMinY(), offset; ctrY <= undoBounds.getMaxY(); ctrY++)
				{
					if (showProgress) pb.setValue(ctrY);
					for (int ctrZ = undoBounds.getMinZ(); ctrZ <= undoBounds.getMaxZ(); ctrZ++)
					{
						for (int ctrX = undoBounds.getMinX(); ctrX <= undoBounds.getMaxX(); ctrX++)
						{
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));							
							currentByte = gettingClipboard.get();
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}
		}
		else if (undoDirection == 2)
		{
			for (int ctrT = undoBounds.getMinT(); ctrT <= undoBounds.getMaxT(); ctrT++)
			{
				if (showProgressSeries) pb.setValue(ctrT);
				
				if (isSeriesUndo) tLoc = ctrT;
				else if (isUsing4dROI()) tLoc = undoBounds.getMaxT();
				else tLoc = 0;
				
				// Order x, z, y must match how this clipboard was filled for direction 2.
				for (int ctrX = undoBounds.getMinX(), offset; ctrX <= undoBounds.getMaxX(); ctrX++)
				{
					if (showProgress) pb.setValue(ctrX);
					for (int ctrZ = undoBounds.getMinZ(); ctrZ <= undoBounds.getMaxZ(); ctrZ++)
					{
						for (int ctrY = undoBounds.getMinY(); ctrY <= undoBounds.getMaxY(); ctrY++)
						{
							offset = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
							
							puttingClipboard.put(roiBuffer.get(offset, tLoc));														
							currentByte = gettingClipboard.get();
							found |= currentByte;
							roiBuffer.put(offset, tLoc, currentByte);
						}
					}
				}
			}			
		}
		
		gettingClipboard.finishGetting();
		puttingClipboard.finishPutting();

		String[] labels = gettingClipboard.getLabels();

		if (labels != null)
		{
			// The current labels go to the other clipboard before being overwritten, so a redo
			// restores them.
			puttingClipboard.setLabels(this.labels.getLabelModelCopy());

			for (int ctr = 0; ctr < labels.length; ctr++)
			{
				this.labels.setLabel(ctr, labels[ctr]);				
			}

			gettingClipboard.setLabels(null);			
		}
		
		finishedChangingROI("undone", true, found, -1);
		
		deselectAll(true);
		
		// There is one ROI per bit of the 64-bit mask word.
		for (int ctr = 0; ctr < 64; ctr++)
		{
			if ((found & (1L << ctr)) != 0)
				willUseROI(ctr);
		}
		
		updateUsedROIs(getUsedMask() | found);

		if (showProgress || showProgressSeries) pb.setValue(pb.getMax());
	}

	/**
	 * First pass of a slice-by-slice connected-component labelling. It writes provisional labels
	 * for each z slice to storageBuffer and records in equivSetManager which labels touch. It
	 * returns the number of provisional labels. Label 0 always means background.
	 */
	private int findComponentMap(double min, boolean isNegative, IntBuffer storageBuffer,
			EquivalentSetManager equivSetManager, ImageData volData) {
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		// Clearing both arrays matters because they are reused across calls. Entries the scan
		// never visits stay 0, so they count as background in every stored slice.
		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		ProgressMeter pb = user.makeProgressMeter();
		pb.setDescription("Finding Clusters");
		pb.start(0, 0, zDim);

		// Connectivity is 6-neighbour. Only the already-scanned neighbours at -X, -Y and -Z (held
		// in sliceUpper) are consulted.
		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;

				// This offset is negative when ctrY is 0, as is offsetROIMinusX when ctrX is 0.
				// Each is read only after its ctrX != 0 or ctrY != 0 test, and short-circuit
				// evaluation skips the read.
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;

					int offsetROIMinusX = ctrX - 1 + offsetROIY;

					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ);

					// A voxel is foreground when it passes the threshold on the side chosen by
					// isNegative. It must also be nonzero, so zero voxels are background even when
					// min is at or below 0.
					if ((((isNegative) && (current <= min)) || ((!isNegative) && (current >= min)))
							&& (current != 0)) {

						// The branches go from most to fewest labelled neighbours. The voxel takes
						// the -X label first, then -Y, then -Z. Every pair of differing neighbour
						// labels is recorded so the regions can be merged later.
						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI])
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);
						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
							equivSetManager.count(slice[offsetROI]);
						} else {
							// No labelled neighbour, so a new label is started. The self-pair
							// registers it even if it never joins another label.
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.count(slice[offsetROI]);
							equivSetManager.addPair(componentCtr, componentCtr);
						}

					} else
						slice[offsetROI] = 0;
				}

			}

			// Relative put, so the slice for ctrZ lands at offset ctrZ * slice.length. The seed
			// lookups below assume slice.length equals xDim * yDim.
			storageBuffer.put(slice, 0, slice.length);

			// After the swap, sliceUpper holds the labels of the slice just stored. The old upper
			// array becomes the next slice to overwrite.
			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}

		// Forces the meter to completion, because the loop stops setting values before zDim.
		pb.setValue(pb.getMax());
		return componentCtr;
	}

	/**
	 * Labels the voxels that carry the current ROI's bit, then collects the provisional labels in
	 * the component at coor. The result is indexed by label, with index 0 for background.
	 */
	private boolean[] findSetOfConnectedLabels3D(Coordinate coor, ProgressMeter pb) {
		// The view starts at workBuffer's current position with its own position at 0. The puts
		// below therefore always start at the view's beginning.
		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		EquivalentSetManager equivSetManager = new EquivalentSetManager(true);
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		pb.start(0, 0, zDim);

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			int offsetROIZ = xDim * yDim * ctrZ;

			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;
					int offsetROIMinusX = ctrX - 1 + offsetROIY;
					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					if ((roiBuffer.getCurrent(offsetROI + offsetROIZ) & MASKS[currentROI]) != 0) {
						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI])
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
						} else {
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
						}
					} else
						slice[offsetROI] = 0;
				}
			}

			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}

		// Absolute get, unaffected by the position the puts advanced. Example: with xDim 4 and
		// yDim 3, voxel (1, 2, 1) is at 1 + 8 + 12 = 21.
		int seed = storageBuffer.get(coor.xInt + (coor.yInt * xDim) + (coor.zInt * xDim * yDim));
		// Labels run from 1 to componentCtr, so the array needs componentCtr + 1 slots.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, seed);
		return contains;
	}

	/**
	 * Labels the voxels outside the value window, plus those outside withinMask when within is
	 * set. Label 1 is reserved for the region touching the edges of bounds. The returned array
	 * marks the labels found joined to label 1. foundData[0] is set if any voxel lies inside the
	 * window.
	 */
	private boolean[] findSetOfConnectedLabelsShrinkWrap3D(double thresholdMinVal,
			double thresholdMaxVal, ImageBounds bounds, ProgressMeter pb, boolean excludeZero,
			boolean[] foundData, boolean isDynamicThreshold, boolean within, long withinMask) {

		VolumeData volData = new VolumeData(user);

		double thresholdMin = thresholdMinVal;
		double thresholdMax = thresholdMaxVal;

		double thresholdMinPercentMax = thresholdMin;
		double thresholdMaxPercentMax = thresholdMax;

		// With a dynamic threshold, the two limits are percentages of the volume maximum at minT.
		// Example: a maximum of 2000 with limits 10 and 90 gives 200 and 1800.
		if (isDynamicThreshold) {
			volData.findVolumeRange(bounds.getMinT());

			thresholdMin = volData.getMax() * (thresholdMinPercentMax / 100);
			thresholdMax = volData.getMax() * (thresholdMaxPercentMax / 100);
		}

		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(1);

		// This starts at 1 because label 1 is the border, so new labels begin at 2.
		int componentCtr = 1;

		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();

		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();

		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();

		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;
		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		if (pb != null) {
			pb.start(0, 0, zDim);
		}

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			if (pb != null) {
				pb.setValue(ctrZ);
			}

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;
					int offsetROIMinusX = ctrX - 1 + offsetROIY;
					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ, bounds.getMinT());
					boolean outside = current < thresholdMin || current > thresholdMax
							|| (excludeZero && (current == 0));

					// The voxel counts as outside unless its mask value shares at least one bit
					// with withinMask.
					if (within) {
						long currentROI = getMaskValue(ctrX, ctrY, ctrZ, bounds.getMinT());
						outside |= (currentROI & withinMask) == 0L;
					}

					if (outside) {
						// Outside voxels on the min faces of bounds, or beyond the box, get the
						// border label directly with no pair. Neighbours scanned after them
						// inherit label 1 through the normal rules.
						if ((ctrX > xMin) && (ctrY > yMin) && (ctrZ > zMin) && (ctrX <= xMax)
								&& (ctrY <= yMax) && (ctrZ <= zMax)) {
							// Voxels on a max face are forced to label 1. They link only the one
							// neighbour named in their branch, and only when that neighbour is
							// labelled.
							if (ctrX == xMax) {
								slice[offsetROI] = 1;

								if ((slice[offsetROIMinusX] != slice[offsetROI])
										&& (slice[offsetROIMinusX] != 0)) {
									equivSetManager.addPair(slice[offsetROIMinusX],
											slice[offsetROI]);
								}
							} else if (ctrY == yMax) {
								slice[offsetROI] = 1;
								if ((slice[offsetROIMinusY] != slice[offsetROI])
										&& (slice[offsetROIMinusY] != 0)) {
									equivSetManager.addPair(slice[offsetROIMinusY],
											slice[offsetROI]);
								}

							} else if (ctrZ == zMax) {
								slice[offsetROI] = 1;
								if ((sliceUpper[offsetROI] != slice[offsetROI])
										&& (sliceUpper[offsetROI] != 0)) {
									equivSetManager.addPair(sliceUpper[offsetROI],
											slice[offsetROI]);
								}

							} else {
								if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
										&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
										&& (sliceUpper[offsetROI] != 0)) {

									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												slice[offsetROIMinusY]);
									}

									if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												sliceUpper[offsetROI]);
									}

									if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusY],
												sliceUpper[offsetROI]);
									}
								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
										&& (ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												slice[offsetROIMinusY]);
									}

								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
										&& (ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];

									if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusX],
												sliceUpper[offsetROI]);
									}

								} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)
										&& (ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusY];
									if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
										equivSetManager.addPair(slice[offsetROIMinusY],
												sliceUpper[offsetROI]);
									}
								} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusX];
								} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
									slice[offsetROI] = slice[offsetROIMinusY];
								} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
									slice[offsetROI] = sliceUpper[offsetROI];
								} else {
									equivSetManager.incrementSetMap();
									componentCtr++;

									slice[offsetROI] = componentCtr;
								}
							}
						} else
							slice[offsetROI] = 1;
					} else {
						// Voxels inside the window are background for this labelling.
						slice[offsetROI] = 0;
						foundData[0] = true;
					}

				}
			}
			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}
		// Components not joined to label 1 are outside voxels enclosed by in-window voxels.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, 1);
		return contains;
	}

	/**
	 * Labels the voxels matching the seed's value and collects the provisional labels in the
	 * seed's component. With isSmart the match is the inclusive range [min, max]. Otherwise it is
	 * exact equality with the value at coor.
	 */
	private boolean[] findSetOfConnectedValues3D(Coordinate coor, boolean isSmart, double min,
			double max, ProgressMeter pb) {
		VolumeData volData = new VolumeData(user);

		IntBuffer storageBuffer = workBuffer.asIntBuffer();

		// The seed value is read once before the scan, so every voxel is compared against the same
		// number.
		double coorValue = volData.getValue(coor.xInt, coor.yInt, coor.zInt);

		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);

		int componentCtr = 0;

		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		pb.start(0, 0, zDim);

		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;

					int offsetROIMinusX = ctrX - 1 + offsetROIY;

					int offsetROIMinusY = ctrX + offsetROIYMinusY;

					double current = volData.getValue(ctrX, ctrY, ctrZ);

					if ((!isSmart && (current == coorValue))
							|| (isSmart && (current >= min) && (current <= max))) {

						if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {
								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
								&& (slice[offsetROIMinusY] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);
							if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
								equivSetManager.addPair(slice[offsetROIMinusX],
										slice[offsetROIMinusY]);
							}
						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusX] != sliceUpper[offsetROI]) {

								equivSetManager.addPair(slice[offsetROIMinusX],
										sliceUpper[offsetROI]);
							}

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0)
								&& (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

							if (slice[offsetROIMinusY] != sliceUpper[offsetROI]) {

								equivSetManager.addPair(slice[offsetROIMinusY],
										sliceUpper[offsetROI]);
							}

						} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
							slice[offsetROI] = slice[offsetROIMinusX];
							equivSetManager.count(slice[offsetROI]);

						} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {

							slice[offsetROI] = slice[offsetROIMinusY];
							equivSetManager.count(slice[offsetROI]);

						} else if ((ctrZ != 0) && (sliceUpper[offsetROI] != 0)) {
							slice[offsetROI] = sliceUpper[offsetROI];
							equivSetManager.count(slice[offsetROI]);
						} else {
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.count(slice[offsetROI]);
							equivSetManager.addPair(componentCtr, componentCtr);
						}
					} else
						slice[offsetROI] = 0;
				}

			}

			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;

		}

		// If coor does not satisfy the match, its stored label is 0, the background.
		int seed = storageBuffer.get(coor.xInt + (coor.yInt * xDim) + (coor.zInt * xDim * yDim));
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager, seed);
		return contains;
	}

    private void finishedChangingROI(String message, long changedMask,
            int changedSlice) {
        this.finishedChangingROI(message, false, changedMask, changedSlice);
    }

    private void finishedChangingROI(String message, boolean skipClipboard,
            long changedMask, int changedSlice) {

        // Editing is re-enabled before the listener runs, so a listener may start a new edit.
        this.editingDisabled = false;

        // A mask with bit 63 set is negative as a long, so it takes the else branch and reports
        // the current ROI, not the highest changed one.
        if (changedMask > 0L) {
            if (this.listener != null) {
                // When several ROIs changed, the listener is handed only the ROI of the highest
                // set bit, with the full mask alongside.
                this.listener.roiHasChanged(
                        this.rois[BitUtilities.findHighestOneBitIndex(changedMask)], message,
                        changedMask, changedSlice);
            }
        } else {
            if (this.listener != null) {
                this.listener.roiHasChanged(this.rois[this.currentROI], message,
                        changedMask, changedSlice);
            }
        }

        // When skipClipboard is true the undo clipboard is left open, and the caller must finish
        // it.
        if (!skipClipboard) {
            this.undoClipboard.finishPutting();
        }
    }

    private long getMaskInRange(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {

        long maskInRange = 0L, usedROIs = this.roiBuffer.getUsed();

        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
            int offsetZ = this.xDim * this.yDim * ctrZ;
            for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
                int offsetY = this.xDim * ctrY;
                for (int ctrX = xMin; ctrX <= xMax; ctrX++) {

                    maskInRange |= this.roiBuffer.getCurrent(ctrX + offsetY
                            + offsetZ);

                    // The OR can only gain bits, so once it equals the used set no later voxel can
                    // add a used ROI and the scan stops early. An empty range (min > max) returns
                    // 0.
                    if (maskInRange == usedROIs) {
                        return usedROIs;
                    }
                }
            }
        }
        return maskInRange;
    }

    /**
     * Direction 0 is the XY slice, 1 is XZ and 2 is YZ; any other value returns null. The shared
     * buffer is zeroed and handed back, so a second call for the same direction wipes the first
     * caller's data.
     */
    private int[] getResetSliceBuffer(int direction) {
        int[] slice = null;

        if (direction == 0) {
            slice = this.xyBuffer;
        } else if (direction == 1) {
            slice = this.xzBuffer;
        } else if (direction == 2) {
            slice = this.yzBuffer;
        }

        if (slice != null) {
            for (int ctr = 0; ctr < slice.length; ctr++) {
                slice[ctr] = 0;
            }
        }

        return slice;
    }

    /**
     * Lists used ROI indices in ascending bit order. The current ROI is moved to the end or the
     * front; currentLast wins if both flags are set, and an unused current ROI is left out.
     */
    private Vector<Integer> getUsedIndices(boolean currentLast,
            boolean currentFirst) {

        Vector<Integer> indices = new Vector<Integer>();
        long usedROIs = this.roiBuffer.getUsed();
        boolean currentUsed = false;

        for (int ctr = 0; ctr < 64; ctr++) {
            if ((usedROIs & 1L << ctr) != 0L) {

                if (ctr == this.currentROI) {
                    if (currentLast || currentFirst) {
                        currentUsed = true;
                        continue;
                    }
                }

                indices.add(ctr);
            }
        }

        if (currentUsed) {
            if (currentLast) {
                indices.add(this.currentROI);
            } else if (currentFirst) {
                indices.insertElementAt(this.currentROI, 0);
            }
        }

        return indices;
    }

    /**
     * Only grows the buffer; a request at or below the current maximum does nothing, and the
     * listener is not told.
     */
    private void increaseColors(int numColors) {

        if (numColors > this.roiBuffer.getMaximumColors()) {

            if (numColors == 16) {
                this.increaseColors();
            } else if (numColors == 32) {

                if (this.roiBuffer.getMaximumColors() == 8) {

                    ROIIntBuffer intBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        // The cast assumes an 8-color buffer is always a ROIByteBuffer, and
                        // likewise 16 colors a ROIShortBuffer; any other pairing throws
                        // ClassCastException.
                        intBuffer = new ROIIntBuffer((ROIByteBuffer)this.roiBuffer);
                    } else {
                        intBuffer = new ROIIntBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    // Listeners are warned before the field is swapped, while the old buffer is
                    // still in place.
                    this.colorsWillChange(32);
                    this.roiBuffer = intBuffer;
                } else if (this.roiBuffer.getMaximumColors() == 16) {
                    this.increaseColors();
                }
            } else if (numColors == 64) {

                if (this.roiBuffer.getMaximumColors() == 8) {

                    ROILongBuffer longBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        longBuffer = new ROILongBuffer((ROIByteBuffer)this.roiBuffer);
                    } else {
                        longBuffer = new ROILongBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    this.colorsWillChange(64);
                    this.roiBuffer = longBuffer;
                } else if (this.roiBuffer.getMaximumColors() == 16) {

                    ROILongBuffer longBuffer;

                    if (this.roiBuffer.hasBuffer()) {
                        longBuffer = new ROILongBuffer((ROIShortBuffer)this.roiBuffer);
                    } else {
                        longBuffer = new ROILongBuffer(this.xDim, this.yDim, this.zDim);
                    }

                    this.colorsWillChange(64);
                    this.roiBuffer = longBuffer;
                } else {
                    this.increaseColors();
                }
            }

            // Runs after any growth, with the requested count rather than the count actually
            // reached.
            if (this.listener != null) {
                this.listener.willAddMoreROIColors(numColors);
            }
        }
    }

    /**
     * MASK (0x10) marks a voxel as inside the shape. DOWN (0x80) records an edge on a voxel's
     * low-x side and RIGHT (0x40) on its low-y side, so an edge toward +x or +y is stored on that
     * neighbor instead.
     */
    private void makeAxialPath(int xLoc, int yLoc, int roiID, boolean surface) {

        int
                offset = xLoc + this.xDim * yLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.xDim,
                offsetPlusY = offset + this.xDim;

        byte[][] data = null;

        if (surface) {
            data = this.axialROIShapeDataSurface;
        } else {
            data = this.axialROIShapeData;
        }

        if (xLoc == 0) {
            data[roiID][offset] |= DOWN;
        }

        if (yLoc == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (xLoc > 0 && (data[roiID][offsetMinusX] & MASK) == 0) {
            data[roiID][offset] |= DOWN;
        }

        // The high-x side of this voxel is the low-x side of its neighbor, so the flag goes on
        // offsetPlusX.
        if (xLoc < (this.xDim - 1) && (data[roiID][offsetPlusX] & MASK) == 0) {
            data[roiID][offsetPlusX] |= DOWN;
        }

        if (yLoc > 0 && (data[roiID][offsetMinusY] & MASK) == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (yLoc < (this.yDim - 1) && (data[roiID][offsetPlusY] & MASK) == 0) {
            data[roiID][offsetPlusY] |= RIGHT;
        }
    }

    /**
     * Same edge scheme as the axial path, with z as the row and xDim as the row stride.
     */
    private void makeCoronalPath(int xLoc, int zLoc, int roiID, boolean surface) {

        int
                offset = xLoc + this.xDim * zLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.xDim,
                offsetPlusY = offset + this.xDim;

        byte[][] data = null;

        if (surface) {
            data = this.coronalROIShapeDataSurface;
        } else {
            data = this.coronalROIShapeData;
        }

        if (xLoc == 0) {
            data[roiID][offset] |= DOWN;
        }

        if (zLoc == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (xLoc > 0 && (data[roiID][offsetMinusX] & MASK) == 0) {
            data[roiID][offset] |= DOWN;
        }

        if (xLoc < (this.xDim - 1) && (data[roiID][offsetPlusX] & MASK) == 0) {
            data[roiID][offsetPlusX] |= DOWN;
        }

        if (zLoc > 0 && (data[roiID][offsetMinusY] & MASK) == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (zLoc < (this.zDim - 1) && (data[roiID][offsetPlusY] & MASK) == 0) {
            data[roiID][offsetPlusY] |= RIGHT;
        }
    }

    /**
     * Allocates a new long array each call, sized like the int slice buffer for that direction; an
     * unknown direction returns null.
     */
    private long[] makeLongSliceBuffer(int direction) {

        long[] slice = null;

        if (direction == 0) {
            slice = new long[this.xyBuffer.length];
        } else if (direction == 1) {
            slice = new long[this.xzBuffer.length];
        } else if (direction == 2) {
            slice = new long[this.yzBuffer.length];
        }

        return slice;
    }

    /**
     * Same edge scheme, with y as the column, z as the row and yDim as the row stride.
     */
    private void makeSagittalPath(int yLoc, int zLoc, int roiID, boolean surface) {

        int
                offset = yLoc + this.yDim * zLoc,
                offsetMinusX = offset - 1,
                offsetPlusX = offset + 1,
                offsetMinusY = offset - this.yDim,
                offsetPlusY = offset + this.yDim;

        byte[][] data = null;

        if (surface) {
            data = this.sagittalROIShapeDataSurface;
        } else {
            data = this.sagittalROIShapeData;
        }

        if (yLoc == 0) {
            data[roiID][offset] |= DOWN;
        }

        if (zLoc == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (yLoc > 0 && (data[roiID][offsetMinusX] & MASK) == 0) {
            data[roiID][offset] |= DOWN;
        }

        if (yLoc < (this.yDim - 1) && (data[roiID][offsetPlusX] & MASK) == 0) {
            data[roiID][offsetPlusX] |= DOWN;
        }

        if (zLoc > 0 && (data[roiID][offsetMinusY] & MASK) == 0) {
            data[roiID][offset] |= RIGHT;
        }

        if (zLoc < (this.zDim - 1) && (data[roiID][offsetPlusY] & MASK) == 0) {
            data[roiID][offsetPlusY] |= RIGHT;
        }
    }

    /**
     * A progress meter is shown only when the pending undo spans more than one slice.
     */
    private boolean needsProgressMeter() {
        return this.undoBounds != null && !this.undoBounds.isSingleSlice();
    }

    /**
     * Runs on a new thread and returns at once; callers cannot assume the operation has finished.
     */
    private void operationROI(final ROIOperationTreeNode op, final ImageBounds bounds) {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doOperationROI(op, bounds);
            }
        }, "ROIManager.operationROI() Thread");

        workThread.start();
    }

    private void pasteSeries() {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doPasteSeries();
            }
        }, "ROIManager.pasteSeries() Thread");

        workThread.start();
    }

    private void pasteSlice() {

        this.editClipboard.initializeGetting();

        int pastedX = this.editClipboard.getX();
        int pastedY = this.editClipboard.getY();
        double pastedXSize = this.editClipboard.getXSize();
        double pastedYSize = this.editClipboard.getYSize();
        int sliceDirection = this.user.getSliceDirection();
        int xMin = 0, yMin = 0, zMin = 0;
        int xMax = this.xDim - 1, yMax = this.yDim - 1, zMax = this.zDim - 1;
        long copyMask = this.editClipboard.getCopyMask();
        boolean isCopyMultiSelected = this.editClipboard.isMultiSelectionCopied();
        // Read before any resize; MASKS is static, so the bit for the current ROI does not depend
        // on the buffer width.
        long currentColorPasteMask = MASKS[this.currentROI];

        //increase max color if needed//////////////////////////
        this.increaseColors(this.editClipboard.getCopyMaskMaxColors());

        // mark the pasted colors as used
        if (isCopyMultiSelected) {
            for (int ctr = 0; ctr < this.roiBuffer.getMaximumColors(); ctr++) {
                if (((copyMask >> ctr) & 1L) == 1L) {
                    this.willUseROI(ctr);
                }
            }
        } else {
            this.willUseROI(this.currentROI);
        }

        long pastedMask = 0L;

        if (sliceDirection == 0) {

            zMin = zMax = this.user.getSliceNumber();

            double thisXSize = this.user.getBaseVolume().getXSize();
            double thisYSize = this.user.getBaseVolume().getYSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            // These bounds stop at xDim-2 and yDim-2, matching the loop extent, so the undo region
            // and the values put below agree in size.
            this.willChangeROI(new ImageBounds(0, this.xDim - 2, 0, this.yDim - 2, zMin, zMax), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrY = yMin; ctrY < this.yDim - 1; ctrY++) {
                for (int ctrX = xMin; ctrX < this.xDim - 1; ctrX++) {

                    int offset = ctrX + this.xDim * ctrY + this.xDim * this.yDim * zMin;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);
                    long pasteMask;

                    // Every visited voxel's old value goes to undo in loop order, whether or not
                    // anything is pasted there, so a restore must walk the same order.
                    this.undoClipboard.put(oldMaskData);

                    // Nearest-lower resampling: sizes of 1.0 here and 2.0 in the pasted slice give
                    // a ratio of 0.5, so ctrX 5 reads pasted column 2.
                    int pasteIndexY = (int) (ctrY * yRatio);
                    int pasteIndexX = (int) (ctrX * xRatio);

                    // Target voxels that map beyond the pasted slice receive nothing.
                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        // With several ROIs copied, only those copied colors carry over. With one,
                        // any copied color is repainted as the current ROI.
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }

                    pastedMask |= pasteMask;
                    // Pasting ORs into the old value, so it adds to existing ROIs and never clears
                    // a voxel.
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        } // coronal
        else if (sliceDirection == 1) {

            yMin = yMax = this.user.getSliceNumber();

            double thisXSize = this.user.getBaseVolume().getXSize();
            double thisYSize = this.user.getBaseVolume().getZSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            this.willChangeROI(new ImageBounds(0, this.xDim - 2, yMin, yMax, 0, this.zDim - 2), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrZ = zMin; ctrZ < this.zDim - 1; ctrZ++) {
                for (int ctrX = xMin; ctrX < this.xDim - 1; ctrX++) {

                    int offset = ctrX + this.xDim * yMin + this.xDim * this.yDim * ctrZ;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);

                    long pasteMask;

                    this.undoClipboard.put(oldMaskData);

                    int pasteIndexY = (int) (ctrZ * yRatio);
                    int pasteIndexX = (int) (ctrX * xRatio);

                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }

                    pastedMask |= pasteMask;
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        } // sagittal
        else if (sliceDirection == 2) {

            xMin = xMax = this.user.getSliceNumber();

            // In a sagittal slice the pasted x axis is the volume's y and the pasted y axis is its
            // z.
            double thisXSize = this.user.getBaseVolume().getYSize();
            double thisYSize = this.user.getBaseVolume().getZSize();

            double xRatio = thisXSize / pastedXSize;
            double yRatio = thisYSize / pastedYSize;

            this.willChangeROI(new ImageBounds(xMin, xMax, 0, this.yDim - 2, 0, this.zDim - 2), this.isUsing4dROI(), sliceDirection);

            byte[] pasteBuffer = editClipboard.makePasteBuffer(pastedX * pastedY);
            editClipboard.get(pasteBuffer);

            for (int ctrZ = zMin; ctrZ < this.zDim - 1; ctrZ++) {
                for (int ctrY = yMin; ctrY < this.yDim - 1; ctrY++) {

                    int offset = xMin + this.xDim * ctrY + this.xDim * this.yDim * ctrZ;
                    long oldMaskData = this.roiBuffer.getCurrent(offset);
                    long pasteMask;

                    this.undoClipboard.put(oldMaskData);

                    int pasteIndexY = (int) (ctrZ * yRatio);
                    int pasteIndexX = (int) (ctrY * xRatio);

                    if (pasteIndexX < pastedX && pasteIndexY < pastedY) {
                        pasteMask = editClipboard.getPasteValue(pasteIndexY * pastedX + pasteIndexX);
                        if (isCopyMultiSelected) {
                            pasteMask &= copyMask;
                        } else {
                            if ((pasteMask & copyMask) != 0L) {
                                pasteMask = currentColorPasteMask;
                            } else {
                                pasteMask = 0L;
                            }
                        }
                    } else {
                        pasteMask = 0L;
                    }
                    
                    pastedMask |= pasteMask;
                    this.roiBuffer.putCurrent(offset, oldMaskData | pasteMask);
                }
            }
        }

        this.editClipboard.finishGetting();
        // Slice -1 is passed because the change is not reported against a single slice index.
        this.finishedChangingROI("pasted", pastedMask, -1);
        // The selection is cleared only after listeners have seen the pasted change.
        this.deselectAll();
    }

    private void pasteVolume() {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doPasteVolume();
            }
        }, "ROIManager.pasteVolume() Thread");

        workThread.start();
    }

    private void reflect(final ImageBounds bounds, final int direction,
            final int axis, final boolean isVertical) {

        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ROIManager.this.doReflection(bounds, direction, axis, isVertical);
            }
        }, "ROIManager.reflect() Thread");

        workThread.start();
    }

    private ImageBounds selectedComponentAction2D(Point startPoint,
            int sliceDirection, int sliceNum, boolean removeThis,
            boolean dilate, boolean erode, boolean copy, boolean isRange,
            boolean isSmart, double min, double max) {

        // Any direction other than 0 or 1 is handled as sagittal.
        if (sliceDirection == 0) {
            return this.selectedComponentAction2DAxial(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        } else if (sliceDirection == 1) {
            return this.selectedComponentAction2DCoronal(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        } else {
            return this.selectedComponentAction2DSagittal(startPoint, sliceDirection, sliceNum, removeThis,
                    dilate, erode, copy, isRange, isSmart, min, max);
        }
    }

    // Labels the connected components of the current ROI in an axial slice, then dilates, erodes,
    // copies, removes, preserves or measures the bounds of the component under the start point.
    private ImageBounds selectedComponentAction2DAxial(Point startPoint, int sliceDirection,
            int sliceNum, boolean removeThis, boolean dilate, boolean erode, boolean copy,
            boolean isRange, boolean isSmart, double min, double max) {
        // Voxel index is x + xDim*y + xDim*yDim*slice. For xDim=4, yDim=3, slice 2, point (1,1)
        // that is 1+4+24=29. A start point outside the current ROI returns null before anything is
        // recorded for undo.
        if ((roiBuffer.getCurrent(startPoint.x + xDim * startPoint.y + xDim * yDim * sliceNum)
                & MASKS[currentROI]) == 0) {
            return null;
        }

        boolean unite = false;

        // Copy and range only read the mask, so no undo snapshot is opened for them.
        if (!copy && (!isRange)) {
            willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum), unite,
                    sliceDirection);
        }

        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);

        int componentCtr = 0;
        int[] slice = xyBuffer;

        //INITIALIZE SLICE DATA
        for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //SAVES PROCESSING POWER IN THE INNER LOOP
        int offsetROIZ = xDim * yDim * sliceNum;

        // Both loops stop before the last column and row. Those voxels keep label 0 from the
        // zeroing above, so they count as outside every component.
        for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
            int offsetROIY = xDim * ctrY;
            int offsetROIYMinusY = xDim * (ctrY - 1);

            for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                int offsetROI = ctrX + offsetROIY;
                int offsetROIMinusX = (ctrX - 1) + offsetROIY;
                int offsetROIMinusY = ctrX + offsetROIYMinusY;

                slice[offsetROI] = 0;

                if ((roiBuffer.getCurrent(ctrX + xDim * ctrY + xDim * yDim * sliceNum)
                        & MASKS[currentROI]) != 0) {

                    // Four-connected labelling looks only at the left and upper neighbours, which
                    // are already labelled. When both are labelled, the left label wins and a
                    // differing upper label is recorded as equivalent.
                    if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0)
                            && (slice[offsetROIMinusY] != 0)) {

                        slice[offsetROI] = slice[offsetROIMinusX];

                        if (slice[offsetROIMinusX] != slice[offsetROIMinusY]) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusY])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusY])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
                        }
                    } else {
                        // A voxel with no labelled left or upper neighbour starts a new label. The
                        // label is paired with itself so it forms a set even if nothing merges
                        // into it.
                        equivSetManager.incrementSetMap();

                        componentCtr++;

                        slice[offsetROI] = componentCtr;
                        equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
                    }
                }
            }
        }

        // The label buffer is indexed without the slice offset. The component holding this label,
        // with its equivalents, is the one acted on.
        int seed = slice[startPoint.x + xDim * startPoint.y];

        // Indexed directly by label, so slots 1..componentCtr are the components and slot 0 is the
        // unlabelled background.
        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        // The clipboard is prepared before the pass so the puts arrive in the same row-major order
        // as the slice.
        if (copy) {
            editClipboard.setCurrentUser((ROIClipboardUser) user);
            editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
            editClipboard.setDimensions(xDim, yDim, user.getBaseVolume().getXSize(),
                    user.getBaseVolume().getYSize());
            editClipboard.initializePutting();
            roiBuffer.rewind();

            editClipboard.setCopyType(0);
        }

        // Copy walks the full slice so the clipboard gets one value per voxel, matching
        // setDimensions. Edits stop one short, matching the undo region. For xDim=4, yDim=3 that
        // is 12 puts versus 6.
        int xLimit = (copy) ? xDim : xDim - 1;
        int yLimit = (copy) ? yDim : yDim - 1;

        // Minima start above any reachable coordinate and maxima at 0, so the first component
        // voxel sets both.
        int rangeXmin = xDim;
        int rangeXmax = 0;
        int rangeYmin = yDim;
        int rangeYmax = 0;

        VolumeData volData = new VolumeData(user);
        ImageBounds ib = null;

        for (int ctrY = 0; ctrY < yLimit; ctrY++) {
            int offsetROIY = xDim * ctrY;

            for (int ctrX = 0; ctrX < xLimit; ctrX++) {
                int offsetROI = ctrX + offsetROIY;
                int offsetROIByteArray = offsetROI + offsetROIZ;
                long oldMaskData = this.roiBuffer.getCurrent(offsetROIByteArray);

                if ((!copy) && (!isRange)) {
                    // The undo record is taken before this voxel can change, in row-major order
                    // over the same (xDim-1) by (yDim-1) region announced to willChangeROI. The
                    // edit loop limits and those bounds must stay in step.
                    undoClipboard.put(oldMaskData);
                }

                // Exactly one action is applied per call. The checks run in this order, so dilate
                // takes precedence over erode, and both over copy, range and keep/remove.
                if (dilate && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, ctrY, sliceNum);

                    // Neighbours are tested by their labels from the labelling pass, not by the
                    // mask being rewritten. A voxel added earlier in this pass therefore does not
                    // let its own neighbours grow, so each call adds at most a one-voxel ring.
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]]) && (current >= min)
                                && (current <= max)) {
                            // OR sets only the current ROI's bits and leaves the other ROIs
                            // sharing this mask word untouched.
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY > 0) && (contains[slice[offsetROI - xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (contains[slice[offsetROI + xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (dilate) {
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY > 0) && (contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (erode && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, ctrY, sliceNum);

                    if (contains[slice[offsetROI]]) {
                        // A component voxel in the first column or row is treated as lying on the
                        // border. In smart mode it is removed only when its intensity is at or
                        // beyond min or max. A value exactly equal to min or max can therefore be
                        // both added by smart dilation and removed here.
                        if (((ctrX == 0) || (ctrY == 0))
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY > 0) && (!contains[slice[offsetROI - xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (!contains[slice[offsetROI + xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (erode) {
                    if (contains[slice[offsetROI]]) {
                        if ((ctrX == 0) || (ctrY == 0)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY > 0) && (!contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrY < yDim - 1) && (!contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (copy) {
                    // Component voxels carry their whole mask word; every other voxel is stored as
                    // 0, so the copied slice keeps its shape.
                    if (contains[slice[offsetROI]]) {
                        editClipboard.put(oldMaskData);
                    } else {
                        editClipboard.put(0L);
                    }
                } else if (isRange) {
                    if (contains[slice[offsetROI]]) {
                        if (ctrX < rangeXmin) {
                            rangeXmin = ctrX;
                        }
                        if (ctrX > rangeXmax) {
                            rangeXmax = ctrX;
                        }
                        if (ctrY < rangeYmin) {
                            rangeYmin = ctrY;
                        }
                        if (ctrY > rangeYmax) {
                            rangeYmax = ctrY;
                        }
                    }
                } else if (!removeThis && !contains[slice[offsetROI]]) {
                    // AND with the inverted mask clears just the current ROI's bits.
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                } else if (removeThis && contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                }
            }
        }

        // The history label follows the same precedence as the loop; copy only closes the
        // clipboard and leaves the ROI unchanged.
        if (copy) {
            editClipboard.finishPutting();
        } else {
            if (dilate) {
                finishedChangingROI("dilated", MASKS[currentROI], -1);
            } else if (erode) {
                finishedChangingROI("eroded", MASKS[currentROI], -1);
            } else if (removeThis) {
                finishedChangingROI("removed", MASKS[currentROI], -1);
            } else {
                finishedChangingROI("preserved", MASKS[currentROI], -1);
            }

            updateUsedROIs(roiBuffer.getSelected());
        }

        if (isRange) {
            ib = new ImageBounds(rangeXmin, rangeXmax, rangeYmin, rangeYmax, sliceNum, sliceNum);
        }

        // Null unless isRange was requested.
        return ib;
    }

    // Same as the axial variant, but on a coronal slice (x by z at a fixed y).
    private ImageBounds selectedComponentAction2DCoronal(Point startPoint, int sliceDirection,
            int sliceNum, boolean removeThis, boolean dilate, boolean erode, boolean copy,
            boolean isRange, boolean isSmart, double min, double max) {
        // Here startPoint.y is the z coordinate. For xDim=4, yDim=3, slice y=2, point (1,1):
        // 1+8+12=21.
        if ((roiBuffer.getCurrent(startPoint.x + xDim * sliceNum + xDim * yDim * startPoint.y)
                & MASKS[currentROI]) == 0) {
            return null;
        }

        boolean unite = false;

        if (!copy && (!isRange)) {
            willChangeROI(new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2), unite,
                    sliceDirection);
        }

        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);

        int componentCtr = 0;
        // Label buffer rows run along z: index x + xDim*z.
        int[] slice = xzBuffer;

        //INITIALIZE SLICE DATA
        for (int ctr = 0; ctr < xzBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //SAVES PROCESSING POWER IN THE INNER LOOP
        int offsetROIY = sliceNum * xDim;

        // As in the axial case, the last z row and last x column are left unlabelled.
        for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
            int offsetROIZ = ctrZ * xDim;
            int offsetROIZMinusZ = (ctrZ - 1) * xDim;

            for (int ctrX = 0; ctrX < xDim - 1; ctrX++) {
                int offsetROI = ctrX + offsetROIZ;
                int offsetROIMinusX = (ctrX - 1) + offsetROIZ;
                int offsetROIMinusZ = ctrX + offsetROIZMinusZ;

                slice[offsetROI] = 0;

                // Reads the voxel at (ctrX, sliceNum, ctrZ) of the volume while labelling position
                // ctrX + xDim*ctrZ in the slice.
                if ((roiBuffer.getCurrent(ctrX + xDim * sliceNum + xDim * yDim * ctrZ)
                        & MASKS[currentROI]) != 0) {
                    if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0)
                            && (slice[offsetROIMinusZ] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if (slice[offsetROIMinusX] != slice[offsetROIMinusZ]) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusX];

                        if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
                        slice[offsetROI] = slice[offsetROIMinusZ];

                        if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)
                                && (slice[offsetROIMinusX] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
                        }
                    } else {
                        equivSetManager.incrementSetMap();

                        componentCtr++;

                        slice[offsetROI] = componentCtr;
                        equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
                    }
                }
            }
        }

        // Uses the x + xDim*z slice index. For the point (1,1) with xDim=4 that is 5.
        int seed = slice[startPoint.x + xDim * startPoint.y];

        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        if (copy) {
            editClipboard.setCurrentUser((ROIClipboardUser) user);
            editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
            // Clipboard rows are z rows here, sized from the base volume's z extent.
            editClipboard.setDimensions(xDim, zDim, user.getBaseVolume().getXSize(),
                    user.getBaseVolume().getZSize());
            editClipboard.initializePutting();
            roiBuffer.rewind();

            editClipboard.setCopyType(0);
        }

        // Full slice for copy, one short in x and z for edits, matching the region passed to
        // willChangeROI.
        int xLimit = (copy) ? xDim : xDim - 1;
        int zLimit = (copy) ? zDim : zDim - 1;

        int rangeXmin = xDim;
        int rangeXmax = 0;
        int rangeZmin = zDim;
        int rangeZmax = 0;

        VolumeData volData = new VolumeData(user);
        ImageBounds ib = null;

        for (int ctrZ = 0; ctrZ < zLimit; ctrZ++) {
            int offsetROIZ = xDim * ctrZ;
            int offsetROIByteArrayZ = xDim * yDim * ctrZ;

            for (int ctrX = 0; ctrX < xLimit; ctrX++) {
                int offsetROI = ctrX + offsetROIZ;
                // Volume index combines column, the fixed y offset and the z plane. For x=1, y=2,
                // z=1 with xDim=4, yDim=3 that is 1+8+12=21.
                int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
                long oldMaskData = this.roiBuffer.getCurrent(offsetROIByteArray);

                if ((!copy) && (!isRange)) {
                    undoClipboard.put(oldMaskData);
                }

                if (dilate && isSmart) {
                    double current;
                    // Intensity is sampled at the same volume voxel being edited, with the fixed
                    // slice as y.
                    current = volData.getValue(ctrX, sliceNum, ctrZ);

                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]]) && (current >= min)
                                && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (contains[slice[offsetROI - xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (contains[slice[offsetROI + xDim]])
                                && (current >= min) && (current <= max)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (dilate) {
                    if (!contains[slice[offsetROI]]) {
                        if ((ctrX > 0) && (contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData | MASKS[currentROI]);
                        }
                    }
                } else if (erode && isSmart) {
                    double current;
                    current = volData.getValue(ctrX, sliceNum, ctrZ);

                    if (contains[slice[offsetROI]]) {
                        if (((ctrX == 0) || (ctrZ == 0))
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (!contains[slice[offsetROI - xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (!contains[slice[offsetROI + xDim]])
                                && ((current <= min) || (current >= max))) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (erode) {
                    if (contains[slice[offsetROI]]) {
                        if ((ctrX == 0) || (ctrZ == 0)) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        } else if ((ctrX > 0) && (!contains[slice[offsetROI - 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrX < xDim - 1) && (!contains[slice[offsetROI + 1]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ > 0) && (!contains[slice[offsetROI - xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);

                        } else if ((ctrZ < zDim - 1) && (!contains[slice[offsetROI + xDim]])) {
                            roiBuffer.putCurrent(offsetROIByteArray,
                                    oldMaskData & ~MASKS[currentROI]);
                        }
                    }
                } else if (copy) {
                    if (contains[slice[offsetROI]]) {
                        editClipboard.put(oldMaskData);
                    } else {
                        editClipboard.put(0L);
                    }
                } else if (isRange) {
                    if (contains[slice[offsetROI]]) {
                        if (ctrX < rangeXmin) {
                            rangeXmin = ctrX;
                        }
                        if (ctrX > rangeXmax) {
                            rangeXmax = ctrX;
                        }
                        if (ctrZ < rangeZmin) {
                            rangeZmin = ctrZ;
                        }
                        if (ctrZ > rangeZmax) {
                            rangeZmax = ctrZ;
                        }
                    }
                } else if (!removeThis && !contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                } else if (removeThis && contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
                }
            }
        }

        if (copy) {
            editClipboard.finishPutting();
        } else {
            if (dilate) {
                finishedChangingROI("dilated", MASKS[currentROI], -1);
            } else if (erode) {
                finishedChangingROI("eroded", MASKS[currentROI], -1);
            } else if (removeThis) {
                finishedChangingROI("removed", MASKS[currentROI], -1);
            } else {
                finishedChangingROI("preserved", MASKS[currentROI], -1);
            }

            updateUsedROIs(roiBuffer.getSelected());
        }

        if (isRange) {
            // Bounds span y only at the fixed slice; x and z come from the scan.
            ib = new ImageBounds(rangeXmin, rangeXmax, sliceNum, sliceNum, rangeZmin, rangeZmax);
        }

        return ib;
    }
	
	/**
	 * Method that implements the common part of two dimensional smart components routine for sagittal slices
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param removeThis ROI of the current component should be removed
	 * @param dilate Method should dilate current ROI
	 * @param erode Method should erode current ROI
	 * @param copy Method should copy current ROI
	 * @param isRange Method should only return the range of modified points
	 * @param isSmart If method should expand/erode based on values 
	 * @param min Minimum raw value allowed in an expansion
	 * @param max Maximum raw value allowed in an expansion
	 * @return bounds of the component when isRange is set, otherwise null
	 */
	private ImageBounds 
		selectedComponentAction2DSagittal(Point startPoint, int sliceDirection, int sliceNum, boolean removeThis, 
				boolean dilate, boolean erode, boolean copy, boolean isRange, boolean isSmart, double min, double max) {
		ImageBounds ib = null;
		// Voxel index is x + xDim*y + xDim*yDim*z, with sliceNum as x. For example, xDim=4,
		// yDim=3, sliceNum=1, y=2, z=1 gives 1 + 8 + 12 = 21. If the start voxel is not in the
		// current ROI, nothing changes and null is returned.
		if ((roiBuffer.getCurrent(sliceNum + xDim * startPoint.x + xDim * yDim * startPoint.y) & MASKS[currentROI]) == 0)
			return ib;
		// Copy and range queries leave the buffer untouched, so no undo state is opened for them.
		if (!copy && !isRange)
			willChangeROI(new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = yzBuffer;
		// The last row and column are never labelled by the loop below, so they must be zeroed
		// here. Later neighbour reads at offsetROI + 1 and offsetROI + yDim land on them.
		for (int ctr=0;ctr<yzBuffer.length;ctr++)
			slice[ctr] = 0;
		for (int ctrZ=0;ctrZ<zDim-1;ctrZ++) {
			int offsetROIZ = yDim * ctrZ;
			int offsetROIZMinusZ = yDim * (ctrZ - 1);
			for (int ctrY=0;ctrY<yDim-1;ctrY++) {
				int offsetROI = ctrY + offsetROIZ;
				int offsetROIMinusY = ctrY - 1 + offsetROIZ;
				int offsetROIMinusZ = ctrY + offsetROIZMinusZ;
				slice[offsetROI] = 0;
				// Only voxels in the current ROI are labelled, so components follow the mask, not
				// image values.
				if ((roiBuffer.getCurrent(sliceNum + xDim * ctrY + xDim * yDim * ctrZ) & MASKS[currentROI]) == 0) continue;
				// Two-pass 4-connected labelling. The ctrY/ctrZ != 0 tests must come before the
				// array reads, because at ctrY == 0 or ctrZ == 0 the minus offsets are negative.
				if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					// When the left and lower neighbours carry different labels, the pair is
					// recorded so both labels end up in one component.
					if (slice[offsetROIMinusY] != slice[offsetROIMinusZ])
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					if (ctrZ != 0 && (slice[offsetROIMinusZ] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusZ];
					if ((ctrY != 0) && (slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
					equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
				}
			}
		}
		// startPoint.x is the Y index and startPoint.y is the Z index within the sagittal slice.
		int seed = slice[startPoint.x + yDim * startPoint.y];
		// Labels run from 1 to componentCtr, with 0 as background, so the array needs componentCtr
		// + 1 entries.
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains, equivSetManager,seed);
		int rangeYmin;
		int rangeYmax;
		int rangeZmin;
		int rangeZmax;
		if (copy) {
			editClipboard.setCurrentUser((ROIClipboardUser) user);
			editClipboard.setCopyMask(MASKS[currentROI], roiBuffer.getMaximumColors());
			editClipboard.setDimensions(yDim, zDim, user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
			editClipboard.initializePutting();
			roiBuffer.rewind();
			editClipboard.setCopyType(0);
		}
		
		// A copy covers the full yDim by zDim plane so the clipboard count matches setDimensions.
		// The extra row and column carry label 0.
		int yLimit = copy?yDim:yDim-1;
		int zLimit = copy?zDim:zDim-1;
		rangeYmin = yDim; rangeYmax = 0;
		rangeZmin = zDim; rangeZmax = 0;
		VolumeData volData = new VolumeData(user);
		// One pass reads only the labels from the first scan, never the mask it is writing, so a
		// dilate or erode moves the edge by one voxel per call.
		for (int ctrZ=0; ctrZ<zLimit; ctrZ++) {
			int offsetROIZ = yDim * ctrZ;
			int offsetROIByteArrayZ = xDim * yDim * ctrZ;
			for (int ctrY=0; ctrY<yLimit; ctrY++) {
				int offsetROI = ctrY + offsetROIZ;
				int offsetROIByteArray = sliceNum + xDim * ctrY + offsetROIByteArrayZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				// Saves every voxel in z-outer, y-inner order. That gives (yDim-1)*(zDim-1)
				// values, which matches the bounds passed to willChangeROI.
				if (!copy && !isRange)
					undoClipboard.put(oldMaskData);
				if (dilate) {
					if (isSmart) {
						double current = volData.getValue(sliceNum, ctrY, ctrZ);
						// A voxel outside the component is added when a 4-neighbour is in the
						// component and its value lies within [min, max] inclusive.
						if (!contains[slice[offsetROI]]) {
							if (ctrY > 0 && contains[slice[offsetROI - 1]] && current >= min && current <= max) {
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							} else if (ctrY < yDim - 1 && contains[slice[offsetROI + 1]] && current >= min && current <= max) {
					    	  	roiBuffer.putCurrent(offsetROIByteArray,oldMaskData | MASKS[currentROI]);
							} else if (ctrZ > 0 && contains[slice[offsetROI - yDim]] && current >= min && current <= max) {	
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							} else if (ctrZ < zDim - 1 && contains[slice[offsetROI + yDim]] && current >= min && current <= max) {	 
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						    }
						}					
					}else{
						// Grows by exactly one 4-connected layer around the component.
						if (!contains[slice[offsetROI]]) {
							if (ctrY > 0 && contains[slice[offsetROI - 1]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							else if (ctrY < yDim - 1 && contains[slice[offsetROI + 1]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray,oldMaskData | MASKS[currentROI]);
							else if (ctrZ > 0 && contains[slice[offsetROI - yDim]])
					    	  	roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
							else if (ctrZ < zDim - 1 && contains[slice[offsetROI + yDim]])
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
						}
					}
				} else if (erode) {
					if (isSmart) {
						double current = volData.getValue(sliceNum, ctrY, ctrZ);
						if (contains[slice[offsetROI]]) {
							// A component voxel is cleared when it sits on the first row or
							// column, or touches a non-component neighbour, and its value is <=
							// min or >= max. Values equal to min or max count as outside here.
							if ((ctrY == 0 || ctrZ == 0) && ((current <= min) || (current >= max))) {
							   //must be interior to remain
							  roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrY > 0 && !contains[slice[offsetROI - 1]] && ((current <= min) || (current >= max))) {
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrY < yDim - 1 && !contains[slice[offsetROI + 1]] && ((current <= min) || (current >= max))) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrZ > 0 && !contains[slice[offsetROI - yDim]] && ((current <= min) || (current >= max))) {
								roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							} else if (ctrZ < zDim - 1 && !contains[slice[offsetROI + yDim]] && ((current <= min) || (current >= max))) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
							}					
						}
					}else if (contains[slice[offsetROI]]) {
						// Without value limits, every component voxel on the first row or column,
						// or next to a non-component voxel, is cleared.
						if ((ctrY == 0 || ctrZ == 0)) { 
							//must be interior to remain
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrY > 0 && !contains[slice[offsetROI - 1]]) {
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrY < yDim - 1 && !contains[slice[offsetROI + 1]]) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrZ > 0 && !contains[slice[offsetROI - yDim]]) {
							roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						} else if (ctrZ < zDim - 1 && !contains[slice[offsetROI + yDim]]) {
						       roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
						}					
					}
					
				  } else if (copy) {
					// Voxels outside the component are copied as 0, so the clipboard holds only
					// the selected component.
					if (contains[slice[offsetROI]]) {
						editClipboard.put(oldMaskData);
					} else {
						editClipboard.put((long) 0);
					}
				  } else if (isRange) {
					 if (contains[slice[offsetROI]]) {
						 if (ctrY < rangeYmin) rangeYmin = ctrY;
						 if (ctrY > rangeYmax) rangeYmax = ctrY;
						 if (ctrZ < rangeZmin) rangeZmin = ctrZ;
						 if (ctrZ > rangeZmax) rangeZmax = ctrZ;
					 }
				   } else if ((removeThis == false) && (!contains[slice[offsetROI]])) {
					   // Keeps only the selected component by clearing the current ROI bit
					   // everywhere else. Other ROI bits in the voxel are kept.
					   roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
				   } else if (removeThis && contains[slice[offsetROI]]) {
					 roiBuffer.putCurrent(offsetROIByteArray, oldMaskData & ~MASKS[currentROI]);
				   } 
			}
		}
		if (copy) {
		   editClipboard.finishPutting();
		} else {
		   if (dilate) {
			   finishedChangingROI("dilated", MASKS[currentROI], -1);
		   } else if (erode) {
			   finishedChangingROI("eroded", MASKS[currentROI], -1);
		   } else if (removeThis) {
			   finishedChangingROI("removed", MASKS[currentROI], -1);
		   } else {
			   finishedChangingROI("preserved", MASKS[currentROI], -1);
		   }
		   // Refreshes which ROIs are in use after the buffer has changed.
		   updateUsedROIs(roiBuffer.getSelected());
		}
		// Range bounds start inverted at (dim, 0) and shrink to the component's extent in slice
		// coordinates.
		if (isRange)
			ib = new ImageBounds(sliceNum, sliceNum, rangeYmin, rangeYmax, rangeZmin, rangeZmax);
		return ib;
	}
	


	/**
	 * Method that implements the common part of two dimensional smart components routine for axial slices with value constraints
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param min Minimum value allowed in selection
	 * @param max Maximum value allowed in selection
	 * 
	 */
	private void selectedComponentAction2DValueAxial(Point startPoint, int sliceDirection, int sliceNum, double min, double max) {
		VolumeData volData = new VolumeData(user);
		double current = volData.getValue(startPoint.x, startPoint.y,sliceNum);
		// In the value variants, components follow image values in [min, max], not the existing
		// mask. A start voxel outside the range does nothing.
		if (current < min || current > max) {
			return;
		}		
		willUseROI(currentROI);
		// Bounds cover indices 0 to xDim-2 and 0 to yDim-2, the region the labelling scans.
		willChangeROI(new ImageBounds(0, xDim - 2, 0, yDim - 2, sliceNum, sliceNum), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = xyBuffer;
		for (int ctr=0;ctr<xyBuffer.length;ctr++)
			slice[ctr] = 0;
		int offsetROIZ = xDim * yDim * sliceNum;
		for (int ctrY=0;ctrY<yDim-1;ctrY++) {
			int offsetROIY = xDim * ctrY;
			int offsetROIYMinusY = xDim * (ctrY - 1);
			for (int ctrX=0;ctrX<xDim-1;ctrX++) {
				int offsetROI = ctrX + offsetROIY;
				int offsetROIMinusX = ctrX - 1 + offsetROIY;
				int offsetROIMinusY = ctrX + offsetROIYMinusY;
				slice[offsetROI] = 0;
				current = volData.getValue(ctrX, ctrY, sliceNum);
				// Out-of-range voxels keep label 0 and split components.
				if (!(current >= min && current <= max))
					continue;
				if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (slice[offsetROIMinusX] != slice[offsetROIMinusY])
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (ctrY != 0 && (slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusY]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else if ((ctrY != 0) && (slice[offsetROIMinusY] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusY];
					if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusY]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
					equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
				}
			}
		}
		// startPoint maps to (x, y) in the axial slice. The slice layout is x + xDim*y.
		int seed = slice[startPoint.x + xDim * startPoint.y];
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains,equivSetManager,seed);
		int xLimit = xDim-1;
		int yLimit = yDim-1;
		/* Rescanning to set ROI data */
		for (int ctrY=0; ctrY<yLimit; ctrY++) {
			int offsetROIY = xDim * ctrY;
			for (int ctrX=0;ctrX<xLimit;ctrX++) {
				int offsetROI = ctrX + offsetROIY;
				int offsetROIByteArray = offsetROI + offsetROIZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				// Grow only sets the current ROI bit. Voxels outside the component are written
				// back with their old value, so no existing ROI data is cleared.
				if (contains[slice[offsetROI]]) 
					roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
				else{	      	  
					roiBuffer.putCurrent(offsetROIByteArray,oldMaskData);
				}
			}
		}
		finishedChangingROI("grew", MASKS[currentROI], -1);
		updateUsedROIs(roiBuffer.getSelected());
	}


	/**
	 * Method that implements the common part of two dimensional smart components routine for coronal slices with value constraints
	 * @param startPoint Start point of a smart component operation
	 * @param sliceNum Slice in the opposite dimension of current slice
	 * @param min Minimum value allowed in selection
	 * @param max Maximum value allowed in selection
	 */
	private void selectedComponentAction2DValueCoronal(Point startPoint, int sliceDirection, int sliceNum, double min, double max) {
		VolumeData volData = new VolumeData(user);
		// For coronal slices, startPoint.y is the Z index and sliceNum is the Y index.
		double  current = volData.getValue(startPoint.x, sliceNum, startPoint.y);
		if (current < min || current > max) {
			return;
		}		
		willUseROI(currentROI);
		willChangeROI(new ImageBounds(0, xDim - 2, sliceNum, sliceNum, 0, zDim - 2), false, sliceDirection);
		EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
		equivSetManager.addStartVal(0);
		int componentCtr = 0;
		int[] slice = xzBuffer;
		for (int ctr=0;ctr<xzBuffer.length;ctr++)
			slice[ctr] = 0;
		int offsetROIY = sliceNum*xDim;
		for (int ctrZ=0;ctrZ<zDim-1;ctrZ++) {
			int offsetROIZ = ctrZ*xDim;
			int offsetROIZMinusZ = (ctrZ-1)*xDim;
			for (int ctrX=0;ctrX<xDim-1;ctrX++) {
				int offsetROI = ctrX + offsetROIZ;
				int offsetROIMinusX = ctrX - 1 + offsetROIZ;
				int offsetROIMinusZ = ctrX + offsetROIZMinusZ;
				slice[offsetROI] = 0;
				current = volData.getValue(ctrX, sliceNum, ctrZ);
				if (!(current >= min && current <= max))
					continue;
				if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (slice[offsetROIMinusX] != slice[offsetROIMinusZ])
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else if ((ctrX != 0) && (slice[offsetROIMinusX] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusX];
					if (ctrZ != 0 && (slice[offsetROIMinusZ] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else if ((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) {
					slice[offsetROI] = slice[offsetROIMinusZ];
					if ((ctrX != 0) && (slice[offsetROIMinusX] != 0) && (slice[offsetROIMinusX] != slice[offsetROIMinusZ]))
						equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusZ]);
				} else {
					equivSetManager.incrementSetMap();
					componentCtr++;
					slice[offsetROI] = componentCtr;
					equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
				} 
			}
		}
		// The coronal slice buffer is laid out as x + xDim*z, so startPoint.y indexes Z here.
		int seed = slice[startPoint.x + xDim * startPoint.y];
		boolean[] contains = new boolean[componentCtr + 1];
		findConnectedLabels(contains,equivSetManager,seed);
		int xLimit = xDim-1;
		int zLimit = zDim-1;
		/* Rescanning to set ROI data */
		for (int ctrZ=0; ctrZ<zLimit; ctrZ++) {
			int offsetROIZ = xDim * ctrZ;
			int offsetROIByteArrayZ = xDim * yDim * ctrZ;
			for (int ctrX=0;ctrX<xLimit;ctrX++) {
				int offsetROI = ctrX + offsetROIZ;
				// Maps the slice position back to the volume index: x + xDim*sliceNum +
				// xDim*yDim*z.
				int offsetROIByteArray = ctrX + offsetROIY + offsetROIByteArrayZ;
				long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);
				if (contains[slice[offsetROI]]) 
					roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
				else{	      	  
					roiBuffer.putCurrent(offsetROIByteArray,oldMaskData);
				}
			}
		}
		finishedChangingROI("grew", MASKS[currentROI], -1);
		updateUsedROIs(roiBuffer.getSelected());
	}

    /**
     * Grows the current ROI over the in-range component of one sagittal slice that contains the
     * seed.
     */
    private void selectedComponentAction2DValueSagittal(Point startPoint,
            int sliceDirection, int sliceNum, double min, double max) {
        VolumeData volData = new VolumeData(user);
        double current = volData.getValue(sliceNum, startPoint.x, startPoint.y);

        if (current < min || current > max) {
            return;//Don't bother if the seed point is not in range
        }
        //Wait until here to announce that we are affecting an ROI
        willUseROI(currentROI);
        willChangeROI(new ImageBounds(sliceNum, sliceNum, 0, yDim - 2, 0, zDim - 2),
                false, sliceDirection);
        EquivalentSetManager equivSetManager = new EquivalentSetManager(false);
        equivSetManager.addStartVal(0);
        int componentCtr = 0;

        // slice aliases the shared yzBuffer, which is cleared before reuse.
        int[] slice = yzBuffer;
        for (int ctr = 0; ctr < yzBuffer.length; ctr++) {
            slice[ctr] = 0;
        }

        //Label the connected in-range components of the sagittal slice
        for (int ctrZ = 0; ctrZ < zDim - 1; ctrZ++) {
            int offsetROIZ = yDim * ctrZ;
            // Negative when ctrZ is 0, but it is read only behind a ctrZ != 0 check, just as
            // offsetROIMinusY is read only behind ctrY != 0.
            int offsetROIZMinusZ = yDim * (ctrZ - 1);
            for (int ctrY = 0; ctrY < yDim - 1; ctrY++) {
                int offsetROI = ctrY + offsetROIZ;

                int offsetROIMinusY = ctrY - 1 + offsetROIZ;
                int offsetROIMinusZ = ctrY + offsetROIZMinusZ;
                // Out-of-range voxels keep label 0, the background.
                slice[offsetROI] = 0;
                current = volData.getValue(sliceNum, ctrY, ctrZ);

                if (current >= min && current <= max) {
                    if (ctrY != 0 && slice[offsetROIMinusY] != 0 && ctrZ != 0 && slice[offsetROIMinusZ] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if (slice[offsetROIMinusY] != slice[offsetROIMinusZ]) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else if (ctrY != 0 && slice[offsetROIMinusY] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusY];

                        if (((ctrZ != 0) && (slice[offsetROIMinusZ] != 0)) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else if (ctrZ != 0 && slice[offsetROIMinusZ] != 0) {
                        slice[offsetROI] = slice[offsetROIMinusZ];

                        if ((ctrY != 0 && slice[offsetROIMinusY] != 0) && (slice[offsetROIMinusY] != slice[offsetROIMinusZ])) {
                            equivSetManager.addPair(slice[offsetROIMinusY], slice[offsetROIMinusZ]);
                        }

                    } else {
                        // Keeps the equivalence sets in step with the new label number, and pairs
                        // the label with itself so it forms a set even if nothing merges into it.
                        equivSetManager.incrementSetMap();

                        componentCtr++;
                        slice[offsetROI] = componentCtr;
                        equivSetManager.addPair(slice[offsetROI], slice[offsetROI]);
                    }
                }
            }
        }

        // In this view startPoint.x is the y coordinate and startPoint.y the z coordinate,
        // matching the getValue call at the top.
        int seed = slice[startPoint.x + yDim * startPoint.y];

        // One entry per label 0..componentCtr, so every value in slice indexes it.
        boolean[] contains = new boolean[componentCtr + 1];

        findConnectedLabels(contains, equivSetManager, seed);

        int yLimit = yDim - 1;
        int zLimit = zDim - 1;

        for (int ctrZ = 0; ctrZ < zLimit; ctrZ++) {
            int offsetROIZ = yDim * ctrZ;
            int offsetROIByteArrayZ = (xDim * yDim) * ctrZ;
            for (int ctrY = 0; ctrY < yLimit; ctrY++) {
                int offsetROI = ctrY + offsetROIZ;
                // The mask buffer is x-fastest, x + xDim*y + xDim*yDim*z, with x fixed at the
                // sagittal slice.
                int offsetROIByteArray = sliceNum + xDim * ctrY + offsetROIByteArrayZ;
                long oldMaskData = roiBuffer.getCurrent(offsetROIByteArray);

                if (contains[slice[offsetROI]]) {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData | MASKS[currentROI]);
                } else {
                    roiBuffer.putCurrent(offsetROIByteArray, oldMaskData);
                }
            }
        }
        finishedChangingROI("grew", MASKS[currentROI], -1);

        // Clears the used and selected flags of any selected ROI left empty.
        updateUsedROIs(roiBuffer.getSelected());
    }

    private void selectedComponentAction3D(final Coordinate coordinate, final boolean isInValueRange,
            final boolean removeThis, final boolean dilate, final boolean erode,
            final boolean copy, final boolean isSmart, final double min, final double max) {

        VolumeData volData = new VolumeData(user);
        // With isInValueRange set but not isSmart, no seed check is made.
        if (isInValueRange) {
            if (isSmart) {
                double value = volData.getValue(coordinate.xInt, coordinate.yInt, coordinate.zInt);

                if (value < min || value > max) {
                    return;//Don't bother if the seed point is not in range
                }
            }
        } else {
            long value = roiBuffer.getCurrent(coordinate.xInt + xDim * coordinate.yInt + xDim * yDim * coordinate.zInt);
            if ((value & MASKS[currentROI]) == 0) {
                return;//Don't bother if the seed point is not in the current ROI
            }
        }

        // The work runs off the calling thread, so this method returns before the ROI changes; the
        // seed checks above run first so no thread starts for an unusable seed.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doSelectedComponentAction3D(coordinate, isInValueRange, removeThis,
                        dilate, erode, copy, isSmart, min, max);
            }
        }, "ROIManager.doSelectedComponentAction3D() Thread");

        workThread.start();

    }

    public void setSelectedState(int num, boolean bool) {
        if (bool) {
            roiBuffer.addSelected(MASKS[num]);
        } else {
            roiBuffer.removeSelected(MASKS[num]);
        }

        // The listener is notified even if the bit was already in that state.
        if (listener != null) {
            listener.roiSelectionHasChanged();
        }
    }

    /**
     * Keeps its own ImageBounds instance rather than the caller's.
     */
    private void setUndoBounds(ImageBounds bounds, int direction) {
        undoBounds = new ImageBounds(bounds);
        undoDirection = direction;
    }

    private void setUsedROIs(long usedMask, boolean update) {
        long oldUsedMask = roiBuffer.getUsed();
        long usedROIs = oldUsedMask;
        long selectedROIs = roiBuffer.getSelected();

        // The used mask is replaced outright, and the selection is then limited to ROIs still in
        // use.
        usedROIs = usedMask;
        selectedROIs &= usedMask;

        roiBuffer.setUsed(usedROIs);
        roiBuffer.setSelected(selectedROIs);

        if (oldUsedMask != usedROIs) {
            this.setDirty(true);
        }

        // Calls updateROIBufferSeries(false) only when asked to and no ROI remains in use.
        if (update) {
            if (usedROIs == 0) {
                updateROIBufferSeries(false);
            }
        }
    }

    private void updateUsedROIs(long testMask) {
        final long stillUsedMask = roiBuffer.isEmptyOf(testMask);
        // Only bits in testMask can be cleared, and none are added. For example, testMask 0b0110
        // with stillUsedMask 0b0010 gives nowEmptyMask 0b0100, which is dropped from both used and
        // selected.
        final long nowEmptyMask = testMask & ~stillUsedMask;

        final long usedFilterMask = ~nowEmptyMask;
        final long oldUsedMask = roiBuffer.getUsed();
        long usedROIs = oldUsedMask;
        long selectedROIs = roiBuffer.getSelected();

        usedROIs &= usedFilterMask;//Clear erased masks
        selectedROIs &= usedFilterMask;//Clear erased masks

        roiBuffer.setUsed(usedROIs);
        roiBuffer.setSelected(selectedROIs);

        if (oldUsedMask != usedROIs) {
            this.setDirty(true);
        }

        if (usedROIs == 0) {
            updateROIBufferSeries(false);
        }
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection) {
        willChangeROI(bounds, isSeries, sliceDirection, false, false);
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection, boolean skipClipboard) {
        willChangeROI(bounds, isSeries, sliceDirection, skipClipboard, false);
    }

    private void willChangeROI(ImageBounds bounds, boolean isSeries,
            int sliceDirection, boolean skipClipboard, boolean skipReset) {
        roiBuffer.rewind();

        if (!user.isShowingROI()) {
            user.setShowROI(true);
        }

        // This mutates the caller's bounds so T covers the whole series or just the current point.
        // It must come before setUndoBounds so the undo region has the same time range.
        if (isSeries) {
            bounds.setRangeT(0, user.getCurrentVolume().getSeriesLength() - 1);
        } else {
            bounds.setRangeT(user.getCurrentVolume().getCurrentSeriesPoint(), user.getCurrentVolume().getCurrentSeriesPoint());
        }

        if (!skipClipboard) {
            if (skipReset == false) {
                if (listener != null) {
                    listener.resetAllClipboardsUndo();
                }
            }
            setUndoBounds(bounds, sliceDirection);
            undoClipboard.initializePutting();
        }

        // A new change makes undo available and discards any redo.
        hasUndo = true;
        hasRedo = false;

        setDirty(true);

        editingDisabled = true;
        // The cached solid for the current ROI no longer matches its mask.
        solidShapeMap.remove(Integer.valueOf(currentROI));

    }

    /**
     * Creates the buffer lazily and calls initROI only when an ROI index goes from unused to used.
     */
    private void willUseROI(int roiIndex) {
        if (!roiBuffer.hasBuffer()) {
            makeROIBuffer();
        }

        long usedROIs = roiBuffer.getUsed();

        if ((usedROIs & MASKS[roiIndex]) == 0) {
            roiBuffer.addUsed(MASKS[roiIndex]);
            initROI(roiIndex);
        }
    }

    //+==============================================================================================
    //+== LabelManager Implementation ==========================================================================
    //+==============================================================================================
    @Override
    public String[] getLabelModel() {
        return labels.getLabelModel();
    }

    public void doSaveROI(File file, int selectedSaveIndex) {
        ProgressMeter progress = user.makeProgressMeter();
        progress.setIndeterminateMode(true);
        progress.start(0, 0, 100);

        Volume volume = (Volume) (user.getBaseVolume());
        boolean isLittleEndian = volume.getImageType().isLittleEndian();
        // -1 sets every bit so all ROIs are saved; otherwise only one bit is set, e.g. index 3
        // gives 0b1000.
        long saveMask = selectedSaveIndex!=-1 ? 1L << (selectedSaveIndex) : -1L;
        
        byte[] extData = null;        
        int extSize = 0;

        try {
            extData = Metadata.writeMetadata((MetadataUser) user, selectedSaveIndex).getBytes("utf-8");
            extSize = extData.length;
            // The 8 and 20 bytes cover the seven ints written before the metadata: the total size
            // and six zeros.
            extSize += 8;
            extSize += 20;
            // Pads to the next multiple of 16, and a size that is already aligned still gains a
            // full 16 bytes. For example, 100 metadata bytes give 128, which becomes 144, while 90
            // bytes give 118, which becomes 128.
            int diffIntegral = 16 - extSize%16;  //pad extension data out to a 16 byte multiple
           
            extSize += diffIntegral;
        } catch (ParserConfigurationException e) {
            AppLogger.error(e);
        } catch (TransformerException e) {
            AppLogger.error(e);
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(e);
        }

        byte[] extensionData = null;
        
        // If metadata writing failed, extSize stays 0 and the volume gets a null extension.
        if(extSize>0){
            extensionData = new byte[extSize];
            ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
            extensionBuf.order(isLittleEndian?ByteOrder.LITTLE_ENDIAN:ByteOrder.BIG_ENDIAN);

            //total size, then six zero integers, then the metadata
            extensionBuf.putInt(extSize);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            extensionBuf.putInt(0);
            // Bytes after the metadata stay zero as padding, since a new byte array starts zeroed.
            extensionBuf.put(extData);              
        }
        
        // These locals shadow the fields of the same names and are read from the base volume.
        int xDim = volume.getXDim();
        int yDim = volume.getYDim();
        int zDim = volume.getZDim();
        double xSize = volume.getXSize();
        double ySize = volume.getYSize();
        double zSize = volume.getZSize();

        long maxBitValue = 0;
        maxBitValue = findMaxBitValue();
        // The mask bits are unsigned, so a value with bit 63 set is taken as 2^63 or more.
        double maxValue = (maxBitValue < 0) ? maxBitValue + Math.pow(2, 64) : maxBitValue;
        boolean success = false;

        try {
            ImageDimensions id = new ImageDimensions(xDim + 1, yDim + 1, zDim + 1, getBuffer().getSeriesLength());
            VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0.0);
            vd.setSpatialUnit(volume.getVoxelDimensions().getSpatialUnit());
            vd.setTemporalUnit(volume.getVoxelDimensions().getTemporalUnit());
            ImageType it = new ImageType(getBuffer().getMaximumColors() / 8,
                    3, getBuffer().getMaximumColors(), isLittleEndian);
            Header header = new Header(it, id, vd);
            header.setImageFile(file);
            header.setOrientation("XYZ+--");
            header.getImageRange().setDisplayMax(maxValue);
            header.getImageRange().setDisplayMin(0.0);
            header.getImageRange().setImageMax(maxValue);
            header.getImageRange().setImageMin(0.0);
            it.setCompressionType(1);

            // In world mode the base volume's NIFTI orientation is not copied.
            if (!user.isWorldMode()) {
                header.copyNIFTIOrientation(volume.getNIFTIObject());
            }

            Volume vol = null;
            if (getBuffer().getByteBuffers() != null) {
                vol = new Volume(header, true, getBuffer().getByteBuffers());
            } else {
                vol = new Volume(header, true, null);
            }
            
            vol.setExtension(extensionData);
            vol.setAsNativeIntegerBuffer();
            vol.setOrigin(volume.getOrigin());
            vol.setNativeDataTypeSaveMask(saveMask);

            ImageBounds ib = new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1);

            // Only 4D ROIs get a T range spanning the whole series.
            if (isUsing4dROI()) {
                ib.setRangeT(0, getBuffer().getSeriesLength() - 1);
            }

            vol.setImageDescription("Mango ROI");
            // The saved type is sized from the used-ROI mask, so it can be narrower than the
            // in-memory type built above.
            int precisionNeeded = BitUtilities.findNeededPrecision(getBuffer().getUsed());
            ImageType itSaved = new ImageType(precisionNeeded / 8, 3,
                    precisionNeeded, isLittleEndian);
            itSaved.setCompressionType(1);

            vol.writeFilesAs(file, itSaved, 0,
                    volume.getOrientationString(), volume.getOrigin(), true, "NIFTI",
                    false, false, null, false, -1, true, false,
                    false, false, 0.0, false, false,
                    false, ib, xSize, ySize, zSize, 0.0, true);

            // Restores the all-ROIs mask after writing.
            vol.setNativeDataTypeSaveMask(-1L);
            success = true;
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            user.showErrorMessage("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
            return;
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            user.showErrorMessage("Problem writing file! \n" + ex.getMessage(), "ROI Export Error");
            return;
        } finally {
            progress.setIndeterminateMode(false);
            progress.setValue(progress.getMax());

            if (listener != null) {
                listener.roiSaved(success, file);
            }
        }
    }
}
