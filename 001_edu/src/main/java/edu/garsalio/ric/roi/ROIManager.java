package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.ImageDimensions;
import com.github.quickhull3d.QuickHull3D;
import com.github.quickhull3d.Point3d;
import Jama.Matrix;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.roi.mask.ROIMaskBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.Map;
import java.util.Iterator;
import edu.garsalio.ric.mango.ClusterRejectionData;
import edu.garsalio.ric.mango.Cluster;
import edu.garsalio.ric.volume.ImageStats;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Holds up to eight ROIs over an xDim*yDim*zDim volume. Each voxel in the mask buffer is a byte
 * whose bit i is set where ROI i covers it. The used and selected states are bytes with the same
 * bit layout.
 */
public class ROIManager implements ROIMaskManager {

	/**
	 * Thrown inside scans when the user is closing, so the loops stop early. Callers catch it and
	 * print the message.
	 */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() {
		}

		public KillException(KillException e) {
			super(e);
		}

		@Override
		public String getMessage() {
			return "Process killed! " + super.getMessage();
		}
	}

	/*
	 * True if an undo is possible
	 */
	public boolean hasUndo;
	/*
	 * True if a redo is possible
	 */
	public boolean hasRedo;
	/*
	 * True if the ROI mask has been changed.
	 */
	public boolean isDirty;
	public boolean isUndoSpecialOrder;
    /**
     * Set while a paste, load or import writes the mask, and cleared when it ends, whether it
     * finished, aborted or failed.
     */
	public boolean editingDisabled;
	public boolean noAllowClear;

	// bit masks for a set of boolean variables specifying the roi manager state
	private byte usedROIs;
    /**
     * Bitmask of the selected ROIs, built from the bits in storedMask. More than one bit set means
     * several ROIs are selected.
     */
	private byte selectedROIs;
	private byte highlightedROIs;

	// x, y, z resolution
	private int xDim, yDim, zDim;
	// selected ROI and slice
	private int currentROI, axialSelectedSlice, coronalSelectedSlice, sagittalSelectedSlice;
	// coordinates for previous/next ROI clipboard
	private int undoXMin, undoXMax, undoYMin, undoYMax, undoZMin, undoZMax, undoDirection;
	// kernel size in dilate/erode magic wand procedures
	private int kernelSize;

	private byte[] boundsBuffer;

	private byte[][] axialROIShapeData;
	private byte[][] coronalROIShapeData;
	private byte[][] sagittalROIShapeData;

	private int[] xyBuffer, xzBuffer, yzBuffer;
	private int[] axialBuffer, axialBuffer2;
	private int[] undoSpecialOrder;

	// bit flags in the 8 roi buffers are set to 1 where the roi exists
	private ByteBuffer maskBuffer;
	// label values
	private ByteBuffer labelBuffer;

	private ROIShape[] axialROIShape;
	private ROIShape[] coronalROIShape;
	private ROIShape[] sagittalROIShape;

	/**
	 * Indexed by ROI number, like storedMask.
	 */
	private ROIManagerROI[] rois;

	/*
	 * The object that uses this manager.
	 */
	private ROIManagerUser user;
	/*
	 * The listener that progress bars of this manager report to.
	 */
	private ProgressBarListener pbListener;

	// clipboard for previous, next, and current ROI data
	private ROIClipboard undoClipboard, redoClipboard, editClipboard;
	private Volume loadedROIVolume;

	/**
	 * Chunk size and scratch array for copy(); the array is reused on every copy.
	 */
	private int bufSize = 2048;
	private byte[] buffer = new byte[bufSize];
	public static final byte recent = (byte) 8;
	public static final byte mask = (byte) 16;
	public static final byte marker = (byte) 32;
	public static final byte right = (byte) 64;
	public static final byte down = (byte) 128;
	public static final byte undo = 1;
	/**
	 * Bit for ROI index i, the layout of usedROIs, selectedROIs and every mask-buffer voxel; ROI 3
	 * is 8.
	 */
	public static final byte[] storedMask = { 1, 2, 4, 8, 16, 32, 64, (byte) 128 };
	public static final byte undoMask = (byte) 0x80;
	/**
	 * Indexed by ROI number and parallel with roiNames; both hold ROI_MAXIMUM_NUM entries.
	 */
	public static final Color[] roiColors = {
			new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255),
			new Color(255, 0, 255), new Color(0, 255, 255), new Color(255, 255, 0),
			new Color(255, 127, 0), new Color(0xad, 0xc6, 0xde) };
	public static final String[] roiNames = { "Red", "Green", "Blue", "Magenta",
			"Cyan", "Yellow", "Orange", "Slate" };

	/**
	 * Tool types are bit flags, so a combined tool is tested by its parts; ROI_TOOL_FILL_RECTANGLE
	 * is 32|4|1 = 37.
	 */
	public static final int ROI_TOOL_NULL = 0;
	public static final int ROI_RECTANGLE = 1;
	public static final int ROI_ELLIPSE = 1 << 1;
	public static final int ROI_DRAW = 1 << 2;
	public static final int ROI_EDIT = 1 << 3;
	public static final int ROI_ERASE = 1 << 4;
	public static final int ROI_FILL = 1 << 5;
	public static final int ROI_SHAPE = 1 << 6;
	public static final int ROI_POLYLINE = 1 << 7;
	public static final int ROI_TOOL_EDIT_RECTANGLE = ROI_EDIT | ROI_RECTANGLE;
	public static final int ROI_TOOL_ERASE_RECTANGLE = ROI_ERASE | ROI_RECTANGLE;
	public static final int ROI_TOOL_FILL_RECTANGLE = ROI_FILL | ROI_DRAW | ROI_RECTANGLE;
	public static final int ROI_TOOL_EDIT_ELLIPSE = ROI_EDIT | ROI_ELLIPSE;
	public static final int ROI_TOOL_ERASE_ELLIPSE = ROI_ERASE | ROI_ELLIPSE;
	public static final int ROI_TOOL_FILL_ELLIPSE = ROI_FILL | ROI_DRAW | ROI_ELLIPSE;
	public static final int ROI_TOOL_SHAPE_RECTANGLE = ROI_SHAPE | ROI_DRAW | ROI_RECTANGLE;
	public static final int ROI_TOOL_SHAPE_ELLIPSE = ROI_SHAPE | ROI_DRAW | ROI_ELLIPSE;
	public static final int ROI_TOOL_SHAPE_POLYLINE = ROI_POLYLINE | ROI_DRAW;

	/**
	 * Includes the ROI_POLYLINE bit, so a test for that bit also matches this tool.
	 */
	public static final int ROI_TOOL_LOI = (1 << 8) | ROI_POLYLINE;
	public static final int ROI_TOOL_POI = 1 << 9;
	public static final int ROI_MAGIC_WAND = 1 << 10;
	public static final int ROI_MAGIC_WAND_DELETE = 1 << 11;
	public static final int ROI_MAGIC_WAND_PRESERVE = 1 << 12;
	public static final int ROI_MAGIC_WAND_ERODE = 1 << 13;
	public static final int ROI_MAGIC_WAND_DILATE = 1 << 14;
	public static final int ROI_MAGIC_WAND_COPY = 1 << 15;
	public static final int ROI_TOOL_MAGIC_WAND = ROI_MAGIC_WAND;
	public static final int ROI_TOOL_MAGIC_WAND_PRESERVE = ROI_MAGIC_WAND_PRESERVE | ROI_MAGIC_WAND;
	public static final int ROI_TOOL_MAGIC_WAND_DELETE = ROI_MAGIC_WAND_DELETE | ROI_MAGIC_WAND;
	public static final int ROI_TOOL_MAGIC_WAND_ERODE = ROI_MAGIC_WAND_ERODE | ROI_MAGIC_WAND;
	public static final int ROI_TOOL_MAGIC_WAND_DILATE = ROI_MAGIC_WAND_DILATE | ROI_MAGIC_WAND;
	public static final int ROI_TOOL_MAGIC_WAND_COPY = ROI_MAGIC_WAND_COPY | ROI_MAGIC_WAND;

	public static final int ROI_TYPES[] = {
			ROI_TOOL_NULL,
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
			ROI_TOOL_MAGIC_WAND_COPY
	};

	/**
	 * Eight because one byte per voxel holds one bit per ROI.
	 */
	public static final int ROI_MAXIMUM_NUM = 8;
	public static final String EXTENSION = "roi";
	public static final int DEFAULT_KERNEL_SIZE = 3;

	public static final int SLICE_DIRECTION_AXIAL = 0;
	public static final int SLICE_DIRECTION_CORONAL = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	public static final int SLICE_DIRECTION_TEMPORAL = 3;
	public static final int NIFTI_ECODE = 0;

	public static final String ROI_FILE_EXTENSION = ".roi";
	public static final String MANGO_ROI_DESCRIPTION = "Mango ROI";

	/**
	 * The max arguments are highest indices, not sizes: xMax 255 gives xDim 256. Per-ROI plane
	 * data stays unallocated until initROI.
	 */
	public ROIManager(ROIManagerUser user, ROIClipboard editClipboard, int xMax, int yMax, int zMax) {
		// get user
		this.user = user;

		// create ROIShape data buffers (1 for each plane, times # of ROIs)
		axialROIShapeData = new byte[ROIManager.ROI_MAXIMUM_NUM][];
		coronalROIShapeData = new byte[ROIManager.ROI_MAXIMUM_NUM][];
		sagittalROIShapeData = new byte[ROIManager.ROI_MAXIMUM_NUM][];

		// create ROIShape arrays (1 for each plane, times # of ROIs)
		axialROIShape = new ROIShape[ROIManager.ROI_MAXIMUM_NUM];
		coronalROIShape = new ROIShape[ROIManager.ROI_MAXIMUM_NUM];
		sagittalROIShape = new ROIShape[ROIManager.ROI_MAXIMUM_NUM];
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {

			// fill the arrays with ROIShape objects
			axialROIShape[i] = new ROIShape(i);
			coronalROIShape[i] = new ROIShape(i);
			sagittalROIShape[i] = new ROIShape(i);
		}

		// maximum index becomes dimension size
		xDim = xMax + 1;
		yDim = yMax + 1;
		zDim = zMax + 1;

		// create buffers for slice data
		xyBuffer = new int[xDim * yDim];
		xzBuffer = new int[xDim * zDim];
		yzBuffer = new int[yDim * zDim];
		axialBuffer = new int[xDim * yDim];
		axialBuffer2 = new int[xDim * yDim];

		boundsBuffer = new byte[xDim * yDim];

		// create previous and next clipboards, and edit clipboard
		undoClipboard = new ROIClipboard();
		redoClipboard = new ROIClipboard();
		this.editClipboard = editClipboard;

		// create ROI array
		// using the ROIManagerROI class, unlike the ROIShape class above
		rois = new ROIManagerROI[ROIManager.ROI_MAXIMUM_NUM];
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			rois[i] = new ROIManagerROI(this, i);
		}

		// set kernel size to default value
		kernelSize = ROIManager.DEFAULT_KERNEL_SIZE;
	}

	public ROIManagerUser getUser() {
		return user;
	}

	public void resetROIs() {
		// tell ROI Manager ROIs to inform listeners that their region dimensions have changed
		// (and should be refreshed if they decide to listen and respond).
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			rois[i].roiBoundsHaveChanged();
		}
	}

	/**
	 * Returns null, not an empty array, when nothing is selected. Otherwise the ROIs come in index
	 * order.
	 */
	public ROI[] getAllSelectedROIs() {
		ROIManagerROI[] out = null;
		byte oldVec = getSelectedROIs();
		int numSelected = getNumSelected();

		if (numSelected > 0) {
			out = new ROIManagerROI[numSelected];

			int outi = 0;
			for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {

				if ((oldVec & ROIManager.storedMask[i]) != 0) {
					out[outi++] = rois[i];
				}
			}
		}

		return out;
	}

	/**
	 * Returns null when no ROI is in use.
	 */
	public ROI[] getAllUsedROIs() {
		ROIManagerROI[] out = null;
		byte oldVec = getUsedROIs();
		int numUsed = getNumUsed();

		if (numUsed > 0) {

			out = new ROIManagerROI[numUsed];

			int outi = 0;
			for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
				if ((oldVec & ROIManager.storedMask[i]) != 0) {
					out[outi++] = rois[i];
				}
			}
		}

		return out;
	}

	/**
	 * Does nothing when noAllowClear is set. Afterwards the user, buffers and shape arrays are
	 * null, so methods that reach them can't be used on this manager again.
	 */
	public void clear() {

		if (noAllowClear) {
			return;
		}

		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			axialROIShape[i].clear();
			coronalROIShape[i].clear();
			sagittalROIShape[i].clear();
			sagittalROIShapeData[i] = null;
			coronalROIShapeData[i] = null;
			axialROIShapeData[i] = null;

		}

		user = null;
		pbListener = null;
		maskBuffer = null;
		sagittalROIShape = null;
		coronalROIShape = null;
		axialROIShape = null;
		yzBuffer = null;
		xzBuffer = null;
		xyBuffer = null;
	}

	public void setProgressBarListener(ProgressBarListener pbListener) {
		this.pbListener = pbListener;
	}

	// Initialize the current (present) ROI
	public void initCurrentROI() {
		initROI(currentROI);
	}

	// Initialize the ROI
	public void initROI(int i) {
		i = (i % ROIManager.ROI_MAXIMUM_NUM);
		usedROIs |= ROIManager.storedMask[i];

		if (axialROIShapeData[i] == null) {
			axialROIShapeData[i] = new byte[xDim * yDim];
			coronalROIShapeData[i] = new byte[xDim * zDim];
			sagittalROIShapeData[i] = new byte[yDim * zDim];
			axialROIShape[i].setData(xDim, yDim, axialROIShapeData[i]);
			coronalROIShape[i].setData(xDim, zDim, coronalROIShapeData[i]);
			sagittalROIShape[i].setData(yDim, zDim, sagittalROIShapeData[i]);
		}
	}

	public ByteBuffer getROIMaskBuffer() {
		return getBuffer();
	}

	public ByteBuffer getBuffer() {
		return maskBuffer;
	}

	public void setCurrentROI(int currentROI) {
		this.currentROI = currentROI;
	}

	public int getNumSelected() {
		int num = 0;
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			if ((selectedROIs & ROIManager.storedMask[i]) != 0) {
				num++;
			}
		}

		return num;
	}

	public int getNumUsed() {
		int num = 0;
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			if ((usedROIs & ROIManager.storedMask[i]) != 0) {
				num++;
			}
		}

		return num;
	}

	// returns bits that mark whether or not the roi has pixels
	public byte getUsedROIs() {
		return usedROIs;
	}

	public byte getSelectedROIs() {
		return selectedROIs;
	}

	public int getCurrentROI() {
		return currentROI;
	}

	public int getSize() {
		return xDim * yDim * zDim;
	}

	/**
	 * Returns the volume the ROI was last loaded or imported from, or null if none was.
	 */
	public Volume getLoadedROIVolume() {
		return loadedROIVolume;
	}

	/**
	 * Returns the first voxel, in slice, row and column order, that belongs to the ROI of the given
	 * color (0 to 7), or null when that ROI is empty.
	 */
	public Coordinate findROI(int color) {
		for (int z = 0; z < zDim - 1; z++) {
			for (int y = 0; y < yDim - 1; y++) {
				for (int x = 0; x < xDim - 1; x++) {
					if ((getROIMaskValue(x, y, z) & storedMask[color]) != 0) {
						return new Coordinate(x, y, z);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Labels the 6-connected regions of the voxels of vol at or above min (at or below it when
	 * isNegative), zeros excluded. The labels of each slice are put into storageBuffer in turn, and
	 * labels that touch are recorded as equivalent in equivSetManager.
	 *
	 * @return the number of labels used
	 */
	public int findComponentMap(double min, boolean isNegative, Volume vol, IntBuffer storageBuffer,
			EquivalentSetManager equivSetManager) {
		equivSetManager.addStartVal(0);

		int componentCtr = 0;
		int[] sliceUpper = xyBuffer;
		int[] slice = axialBuffer;

		for (int ctr = 0; ctr < xyBuffer.length; ctr++) {
			slice[ctr] = 0;
			sliceUpper[ctr] = 0;
		}

		ProgressBar pb = new ProgressBar(pbListener, "Finding Clusters");
		pb.init(0, 0, zDim);

		// Only the already-scanned neighbours at -X, -Y and -Z (held in sliceUpper) are consulted.
		for (int ctrZ = 0; ctrZ < (zDim - 1); ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY < (yDim - 1); ctrY++) {
				int offsetROIY = xDim * ctrY;
				int offsetROIYMinusY = xDim * (ctrY - 1);

				for (int ctrX = 0; ctrX < (xDim - 1); ctrX++) {
					int offsetROI = ctrX + offsetROIY;
					int offsetROIMinusX = ctrX - 1 + offsetROIY;
					int offsetROIMinusY = ctrX + offsetROIYMinusY;
					double current = vol.getVoxelValueAtIndex(ctrX, ctrY, ctrZ);

					if ((((isNegative) && (current <= min)) || ((!isNegative) && (current >= min))) && (current != 0)) {
						boolean hasX = (ctrX != 0) && (slice[offsetROIMinusX] != 0);
						boolean hasY = (ctrY != 0) && (slice[offsetROIMinusY] != 0);
						boolean hasZ = (ctrZ != 0) && (sliceUpper[offsetROI] != 0);

						// The voxel takes the -X label first, then -Y, then -Z, and every pair of
						// differing neighbour labels is recorded so the regions can be merged.
						if (hasX || hasY || hasZ) {
							slice[offsetROI] = hasX ? slice[offsetROIMinusX] : (hasY ? slice[offsetROIMinusY] : sliceUpper[offsetROI]);
							equivSetManager.count(slice[offsetROI]);

							if (hasX && hasY && (slice[offsetROIMinusX] != slice[offsetROIMinusY]))
								equivSetManager.addPair(slice[offsetROIMinusX], slice[offsetROIMinusY]);
							if (hasX && hasZ && (slice[offsetROIMinusX] != sliceUpper[offsetROI]))
								equivSetManager.addPair(slice[offsetROIMinusX], sliceUpper[offsetROI]);
							if (hasY && hasZ && (slice[offsetROIMinusY] != sliceUpper[offsetROI]))
								equivSetManager.addPair(slice[offsetROIMinusY], sliceUpper[offsetROI]);
						} else {
							// No labelled neighbour, so a new label is started.
							equivSetManager.incrementSetMap();
							componentCtr++;
							slice[offsetROI] = componentCtr;
							equivSetManager.count(slice[offsetROI]);
							equivSetManager.addPair(componentCtr, componentCtr);
						}
					} else {
						slice[offsetROI] = 0;
					}
				}
			}

			storageBuffer.put(slice, 0, slice.length);

			int[] temp = sliceUpper;
			sliceUpper = slice;
			slice = temp;
		}

		pb.setValue(pb.getMax());
		return componentCtr;
	}

	/**
	 * Maps every label of a non-empty equivalent set to that set's hash code, which serves as the
	 * cluster ID. Labels of empty sets are left unchanged.
	 */
	public static void mapAllClusters(int[] map, EquivalentSetManager equivSetManager) {
		Iterator<EquivalentSet> it = equivSetManager.getAllSets().iterator();
		while (it.hasNext()) {
			EquivalentSet set = it.next();

			if (equivSetManager.getCountsInSet(set) > 0) {
				Vector<Integer> labels = set.getLabels();
				for (int ctr = 0; ctr < labels.size(); ctr++) {
					map[labels.get(ctr).intValue()] = set.hashCode();
				}
			}
		}
	}

	/**
	 * Adds each voxel whose label maps to a cluster of clusterMap to that cluster's ROI color, or to
	 * the current ROI when the cluster's color is -1. colorMask holds the colors the clusters use; 0
	 * means only the current ROI.
	 */
	public void doClusterROI(ClusterRejectionData data, int[] clusterDataMap, Map<Integer, Cluster> clusterMap, byte colorMask) {
		if (maskBuffer == null) {
			user.makeROIFileBuffer();
			if (maskBuffer == null) // file access error
				return;
		}

		usedROIs |= (colorMask != 0) ? colorMask : storedMask[currentROI];

		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;
		setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
		undoClipboard.initializePutting();

		ProgressBar pb = new ProgressBar(pbListener, "Making ROI");
		pb.init(0, 0, zDim - 2);

		for (int ctrZ = 0; ctrZ <= zDim - 2; ctrZ++) {
			pb.setValue(ctrZ);

			for (int ctrY = 0; ctrY <= yDim - 2; ctrY++) {
				for (int ctrX = 0; ctrX <= xDim - 2; ctrX++) {
					int offsetROI = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
					byte oldMaskData = maskBuffer.get(offsetROI);
					undoClipboard.put(oldMaskData);

					Cluster cluster = clusterMap.get(clusterDataMap[data.buffer.get(offsetROI)]);

					if (cluster != null) {
						int roiIndex = (cluster.roiColor != -1) ? cluster.roiColor : currentROI;
						maskBuffer.put(offsetROI, (byte) (oldMaskData | storedMask[roiIndex]));
					}
				}
			}
		}

		pb.setValue(pb.getMax());
		user.roiHasChanged(rois[currentROI], "created");
	}

	/*
	 * The mask manager interface of the plugins. This manager holds one 3D mask of up to eight ROIs,
	 * one bit each, so series points share it and masks above eight bits are cut to their low byte.
	 */

	public void replaceROIMaskValue(int x, int y, int z, int t, byte value) {
		replaceROIMaskValue(x, y, z, value);
	}

	public void addROIMaskValue(int x, int y, int z, int t, byte adjustByte) {
		addROIMaskValue(x, y, z, adjustByte);
	}

	public byte getROIMaskValue(int x, int y, int z, int t) {
		return getROIMaskValue(x, y, z);
	}

	/**
	 * Marks every ROI whose bit is set in value as used, initializing the ones not used yet.
	 */
	public void initROIMask(byte value) {
		for (int ctr = 0; ctr < ROIManager.ROI_MAXIMUM_NUM; ctr++) {
			if (((value & storedMask[ctr]) != 0) && ((usedROIs & storedMask[ctr]) == 0)) {
				initROI(ctr);
			}
		}
	}

	public Color getROIColor(int index) {
		return ROIColor.getColor(index);
	}

	public String getROILabel(int index) {
		return rois[index].getLabel();
	}

	/**
	 * The mask buffer seen through the plugins' buffer interface: one series point of eight colors.
	 */
	public ROIMaskBuffer getROIDataBuffer() {
		return new ROIMaskBuffer() {
			public long get(int offset, int index) {
				return getCurrent(offset);
			}

			public long getCurrent(int offset) {
				return (maskBuffer == null) ? 0 : (maskBuffer.get(offset) & 0xFF);
			}

			public int getMaximumColors() {
				return ROIManager.ROI_MAXIMUM_NUM;
			}

			public int getSeriesLength() {
				return 1;
			}
		};
	}

	public void initMask(long mask) {
		initROIMask((byte) mask);
	}

	public long getMaskValue(int x, int y, int z) {
		return getROIMaskValue(x, y, z) & 0xFF;
	}

	public long getMaskValue(int x, int y, int z, int t) {
		return getMaskValue(x, y, z);
	}

	public void addMaskValue(int x, int y, int z, long mask) {
		addROIMaskValue(x, y, z, (byte) mask);
	}

	public void addMaskValue(int x, int y, int z, int t, long mask) {
		addMaskValue(x, y, z, mask);
	}

	public void replaceMaskValue(int x, int y, int z, long mask) {
		replaceROIMaskValue(x, y, z, (byte) mask);
	}

	public void replaceMaskValue(int x, int y, int z, int t, long mask) {
		replaceMaskValue(x, y, z, mask);
	}

	public long getAvailableMask() {
		return 0xFF;
	}

	public long getSelectedMask() {
		return selectedROIs & 0xFF;
	}

	public long getUsedMask() {
		return usedROIs & 0xFF;
	}

	public List<ROI> getSelectedMasks() {
		List<ROI> masks = new ArrayList<ROI>();
		for (int ctr = 0; ctr < ROIManager.ROI_MAXIMUM_NUM; ctr++) {
			if ((selectedROIs & storedMask[ctr]) != 0) {
				masks.add(rois[ctr]);
			}
		}
		return masks;
	}

	public List<ROI> getUsedMasks() {
		List<ROI> masks = new ArrayList<ROI>();
		for (int ctr = 0; ctr < ROIManager.ROI_MAXIMUM_NUM; ctr++) {
			if ((usedROIs & storedMask[ctr]) != 0) {
				masks.add(rois[ctr]);
			}
		}
		return masks;
	}

	/**
	 * A series of ROIs cannot be held here, so a request for one is refused with a warning.
	 */
	public void setUseROISeries(boolean useSeries) {
		if (useSeries) {
			AppLogger.warn("This viewer keeps one ROI mask for all series points.");
		}
	}

	/**
	 * Clears the ROIs in mask over the whole volume. The clearing runs on its own thread, as all
	 * clears here do.
	 */
	public void clear(long mask, boolean skipResetClipboards, boolean sameThread) {
		clear(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, mask, skipResetClipboards, sameThread);
	}

	public void clear(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, long mask, boolean skipResetClipboards, boolean sameThread) {
		selectedROIs = (byte) mask;
		clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
	}

	public void clearSelected(boolean skipResetClipboards) {
		clearROI();
	}

	public void clearSelected(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean skipResetClipboards, boolean sameThread) {
		clearROI(xMin, xMax, yMin, yMax, zMin, zMax);
	}

	public void clearUsedROIs() {
		usedROIs = 0;
		selectedROIs = 0;
	}

	/**
	 * The morphology operations work on the selected ROIs, so the ROIs in mask become the selection.
	 */
	public void close2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		selectedROIs = (byte) mask;
		close2D(sliceNum, sliceDirection, kernel);
	}

	public void close3D(int kernel, long mask) {
		selectedROIs = (byte) mask;
		close3D(kernel);
	}

	public void copy(boolean sameThread) {
		copy();
	}

	public void dilate3D(int kernel, long mask) {
		selectedROIs = (byte) mask;
		dilate3D(kernel);
	}

	public void dilate2D(int sliceNum, int sliceDirection, int kernel, long mask) {
		selectedROIs = (byte) mask;
		dilate2D(sliceNum, sliceDirection, kernel, true);
	}

	public boolean isUsed(int index) {
		return hasROI(index);
	}

	public int getMaximumColors() {
		return ROIManager.ROI_MAXIMUM_NUM;
	}

	/**
	 * No labels are stored with this manager's ROIs, so every ROI has the default label.
	 */
	public String getLabel(int index, String defaultStr) {
		return defaultStr;
	}

	public String[] getLabelModel() {
		return new String[ROIManager.ROI_MAXIMUM_NUM];
	}

	public void labelChanged() {
		isDirty = true;
	}

	/**
	 * The plugins' form of doClusterROI: voxels of clearMask's ROIs are cleared first, then every
	 * voxel whose label maps to a cluster is added to the cluster's color (the current ROI when
	 * -1). Only eight colors exist here, so increaseColors cannot add any.
	 */
	public void doClusterROI(edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData data, int[] clusterDataMap,
			Map<Integer, ClusterStat> clusterMap, long colorMask, long clearMask, int increaseColors) {
		if (maskBuffer == null) {
			user.makeROIFileBuffer();
			if (maskBuffer == null) // file access error
				return;
		}

		usedROIs |= (colorMask != 0) ? (byte) colorMask : storedMask[currentROI];

		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;
		setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
		undoClipboard.initializePutting();

		for (int ctrZ = 0; ctrZ <= zDim - 2; ctrZ++) {
			for (int ctrY = 0; ctrY <= yDim - 2; ctrY++) {
				for (int ctrX = 0; ctrX <= xDim - 2; ctrX++) {
					int offsetROI = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
					byte oldMaskData = maskBuffer.get(offsetROI);
					undoClipboard.put(oldMaskData);

					byte roiData = (byte) (oldMaskData & ~clearMask);
					ClusterStat cluster = clusterMap.get(clusterDataMap[data.buffer.get(offsetROI)]);
					if (cluster != null) {
						roiData |= storedMask[(cluster.roiColor != -1) ? cluster.roiColor : currentROI];
					}
					maskBuffer.put(offsetROI, roiData);
				}
			}
		}

		user.roiHasChanged(rois[currentROI], "created");
	}

	/**
	 * Removes the roiColor bit from every voxel whose label is not kept in crd.contains.
	 */
	public void doFilterClusterROI(edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData crd, int roiColor) {
		if (maskBuffer == null)
			return;

		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;
		setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
		undoClipboard.initializePutting();

		for (int ctrZ = 0; ctrZ <= zDim - 2; ctrZ++) {
			for (int ctrY = 0; ctrY <= yDim - 2; ctrY++) {
				for (int ctrX = 0; ctrX <= xDim - 2; ctrX++) {
					int offsetROI = ctrX + (xDim * (ctrY + (yDim * ctrZ)));
					byte oldMaskData = maskBuffer.get(offsetROI);
					undoClipboard.put(oldMaskData);

					if (!crd.contains[crd.buffer.get(offsetROI)]) {
						maskBuffer.put(offsetROI, (byte) (oldMaskData & ~storedMask[roiColor]));
					}
				}
			}
		}

		user.roiHasChanged(rois[roiColor], "filtered");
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

	/**
	 * Any direction other than axial or coronal, temporal included, gives the sagittal size.
	 */
	public int getSliceSize(int direction) {
		if (direction == ROIManager.SLICE_DIRECTION_AXIAL) {
			return xDim * yDim;
		} else if (direction == ROIManager.SLICE_DIRECTION_CORONAL) {
			return xDim * zDim;
		}
		return yDim * zDim;
	}

	public void setBuffer(ByteBuffer maskBuffer) {
		this.maskBuffer = maskBuffer;
	}

	public void setLabelBuffer(ByteBuffer labelBuffer) {
		this.labelBuffer = labelBuffer;
	}

	public boolean hasROI() {
		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			if (hasROI(i)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasROI(int i) {
		return ((usedROIs & ROIManager.storedMask[i]) != 0);
	}

	public boolean isEditingDisabled() {
		return editingDisabled;
	}

	public void setSelectedState(int roi, boolean select) {
		if (select) {
			selectedROIs |= ROIManager.storedMask[roi];
		} else {
			selectedROIs &= ~ROIManager.storedMask[roi];
		}
		user.roiSelectionHasChanged();
	}

	public void deselectAll() {
		deselectAll(true);
	}

	public void deselectAll(boolean notify) {
		selectedROIs = 0;
		if (notify) {
			user.roiSelectionHasChanged();
		}
	}

	public void selectAll() {
		selectedROIs = usedROIs;
		user.roiSelectionHasChanged();
	}

	public void selectAllInRange(int startx, int endx, int starty, int endy, int startz, int endz) {
		selectSome(getMaskInRange(startx, endx, starty, endy, startz, endz));
		user.roiSelectionHasChanged();
	}

	/**
	 * Masked with usedROIs so ROIs without pixels can't be selected.
	 */
	public void selectSome(byte vec) {
		selectedROIs = vec;
		selectedROIs &= usedROIs;
		user.roiSelectionHasChanged();
	}

	public int getSelectedSlice(int direct) {
		if (direct == ROIManager.SLICE_DIRECTION_AXIAL) {
			return axialSelectedSlice;
		} else if (direct == ROIManager.SLICE_DIRECTION_CORONAL) {
			return coronalSelectedSlice;
		} else {
			return sagittalSelectedSlice;
		}
	}

	public void setSelectedSlice(int selectedSlice, int direct) {
		if (direct == ROIManager.SLICE_DIRECTION_AXIAL) {
			axialSelectedSlice = selectedSlice;
		} else if (direct == ROIManager.SLICE_DIRECTION_CORONAL) {
			coronalSelectedSlice = selectedSlice;
		} else if (direct == ROIManager.SLICE_DIRECTION_SAGITTAL) {
			sagittalSelectedSlice = selectedSlice;
		}
		user.roiSelectionHasChanged();
	}

	/**
	 * True only when the ROI is selected and the slice matches that direction's selected slice.
	 * Unknown directions give false.
	 */
	public boolean isSelected(int roinum, int sliceNum, int direct) {
		boolean result = false;

		if ((selectedROIs & ROIManager.storedMask[roinum]) != 0) {
			if (direct == ROIManager.SLICE_DIRECTION_AXIAL) {
				result = (sliceNum == axialSelectedSlice);
			} else if (direct == ROIManager.SLICE_DIRECTION_CORONAL) {
				result = (sliceNum == coronalSelectedSlice);
			} else if (direct == ROIManager.SLICE_DIRECTION_SAGITTAL) {
				result = (sliceNum == sagittalSelectedSlice);
			}

			return result;
		} else {
			return false;
		}
	}

	public boolean isSelectedSlice(int sliceNum, int direction) {
		boolean result = false;
		if (direction == ROIManager.SLICE_DIRECTION_AXIAL) {
			result = (sliceNum == axialSelectedSlice);
		} else if (direction == ROIManager.SLICE_DIRECTION_CORONAL) {
			result = (sliceNum == coronalSelectedSlice);
		} else if (direction == ROIManager.SLICE_DIRECTION_SAGITTAL) {
			result = (sliceNum == sagittalSelectedSlice);
		}
		return result;
	}

	public boolean isMultiSelected() {
		int count = 0;

		for (int i = 0; i < ROIManager.ROI_MAXIMUM_NUM; i++) {
			// The shift sign-extends the byte, but only bits 0 to 7 are read, so ROI 7 still
			// counts.
			if (((selectedROIs >> i) & 0x1) == 1) {
				count++;
			}
		}

		return (count > 1);
	}

	public boolean isSelected(int which) {
		return ((selectedROIs & ROIManager.storedMask[which]) != 0);
	}

	public boolean hasSelected() {
		return selectedROIs != 0;
	}

	/**
	 * Ranges are inclusive, and the voxel index is x + y*xDim + z*xDim*yDim. Returns the OR of the
	 * mask bytes and stops early once it equals usedROIs. On close or any exception, such as an
	 * index past the buffer, the message is printed and the bits found so far are returned.
	 */
	public byte getMaskInRange(int startx, int endx, int starty, int endy, int startz, int endz) {
		byte result = 0;

		try {
			for (int i = startz; i <= endz; i++) {
				int z = i * (xDim * yDim);
				for (int j = starty; j <= endy; j++) {
					int y = j * xDim;
					for (int k = startx; k <= endx; k++) {
						if (user.isClosing()) {
							throw new KillException();
						}
						result |= maskBuffer.get(z + y + k);
						if (result == usedROIs) {
							return usedROIs;
						}
					}
				}
			}
		} catch (KillException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return result;
	}

	/**
	 * Like getMaskInRange, but only bits of selected ROIs count. With nothing selected it returns
	 * 0 after the first voxel.
	 */
	public byte getSelectedMaskInRange(int startx, int endx, int starty, int endy, int startz, int endz) {
		byte result = 0;

		try {
			for (int i = startz; i <= endz; i++) {
				int z = i * (xDim * yDim);
				for (int j = starty; j <= endy; j++) {
					int y = j * xDim;
					for (int k = startx; k <= endx; k++) {

						if (user.isClosing()) {
							throw new KillException();
						}

						result |= maskBuffer.get(z + y + k) & selectedROIs;
						if (result == selectedROIs) {
							return selectedROIs;
						}
					}
				}
			}
		} catch (KillException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return result;
	}

	/**
	 * False when no mask buffer is set, on close, or on any exception.
	 */
	public boolean hasSelectedInRange(int startx, int endx, int starty, int endy, int startz, int endz) {
		try {
			if (maskBuffer == null) {
				return false;
			}

			for (int i = startz; i <= endz; i++) {
				int z = i * (xDim * yDim);

				for (int j = starty; j <= endy; j++) {
					int y = j * xDim;

					for (int k = startx; k <= endx; k++) {

						if (user.isClosing()) {
							throw new KillException();
						}

						if ((maskBuffer.get(z + y + k) & selectedROIs) != 0) {
							return true;
						}
					}
				}
			}
		} catch (KillException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return false;
	}

	public boolean hasCurrentInRange(int startx, int endx, int starty, int endy, int startz, int endz) {
		try {
			if (maskBuffer == null) {
				return false;
			}

			for (int i = startz; i <= endz; i++) {
				int z = i * (xDim * yDim);

				for (int j = starty; j <= endy; j++) {
					int y = j * xDim;

					for (int k = startx; k <= endx; k++) {

						if (user.isClosing()) {
							throw new KillException();
						}

						// currentROI is used here without wrapping, so it must be 0 to 7.
						if ((maskBuffer.get(z + y + k) & ROIManager.storedMask[currentROI]) != 0) {
							return true;
						}
					}
				}
			}
		} catch (KillException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return false;
	}

	public boolean toggleSelectedState(int which) {
		boolean state = (isSelected(which)) ? false : true;
		setSelectedState(which, state);
		return state;
	}

	/**
	 * Toggles only when the slice is the one already selected in that direction. Otherwise the
	 * selection is replaced by this ROI alone on the new slice.
	 */
	public void toggleSelectedState(int which, int chosenSlice, int chosenDirection) {
		boolean handled = false;

		if (chosenDirection == ROIManager.SLICE_DIRECTION_AXIAL) {
			if (axialSelectedSlice == chosenSlice) {
				toggleSelectedState(which);
				handled = true;
			}
		} else if (chosenDirection == ROIManager.SLICE_DIRECTION_CORONAL) {
			if (coronalSelectedSlice == chosenSlice) {
				toggleSelectedState(which);
				handled = true;
			}
		} else if (chosenDirection == ROIManager.SLICE_DIRECTION_SAGITTAL) {
			if (sagittalSelectedSlice == chosenSlice) {
				toggleSelectedState(which);
				handled = true;
			}
		}

		if (!handled) {
			deselectAll();
			setSelectedSlice(chosenSlice, chosenDirection);
			setSelectedState(which, true);
		}
	}

	public int getKernelSize() {
		return kernelSize;
	}

	public void setKernelSize(int kernelSize) {
		this.kernelSize = kernelSize;
	}

	public boolean hasUndo() {
		return hasUndo;
	}

	public boolean hasRedo() {
		return hasRedo;
	}

	public void resetClipboards() {
		hasRedo = hasUndo = false;
		undoClipboard.reset();
		redoClipboard.reset();
	}

	/**
	 * Any failure, including closing, counts as outside.
	 */
	public boolean isInsideSelectedROIs(int location) {
		try {
			if (user.isClosing()) {
				throw new KillException();
			}

			return (maskBuffer.get(location) & selectedROIs) != 0;
		} catch (KillException e) {
			System.err.println(e.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return false;
	}

	/**
	 * In VOI mode the whole volume is copied on a background thread. Otherwise only the selected
	 * slice of the main direction is copied, on the calling thread. editingDisabled stays set
	 * while copying.
	 */
	public void copy() {
		editClipboard.initializePutting();
		// Rewinds the position to 0, because the bulk gets below advance it.
		maskBuffer.clear();

		clearBuffer();

		if (user.isVOIMode()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					editingDisabled = true;
					editClipboard.setSliceCopyState(false);

					// Copies whole chunks plus a tail: 1,000,000 voxels give 488 chunks of 2048
					// and a remainder of 576.
					int last = getSize() / bufSize;
					int remainder = getSize() % bufSize;

					ProgressBar pb = new ProgressBar(pbListener, "Copying ROI");

					try {
						pb.init(0, 0, last);

						for (int i = 0; i < last; i++) {

							if (user.isClosing()) {
								throw new KillException();
							}

							maskBuffer.get(buffer, 0, bufSize);
							editClipboard.put(buffer, bufSize);
							pb.setValue(i);
						}

						maskBuffer.get(buffer, 0, remainder);
						editClipboard.put(buffer, remainder);
						pb.setValue(pb.getMax());

						editClipboard.finishPutting();
						editingDisabled = false;

					} catch (KillException e) {
						// A failed or interrupted copy empties the clipboard instead of keeping a
						// partial one. Editing is re-enabled either way.
						editClipboard.reset();
						pb.setValue(pb.getMax());
						editingDisabled = false;
					} catch (Exception e) {
						editClipboard.reset();
						pb.setValue(pb.getMax());
						editingDisabled = false;
					}

					// Runs on the background thread, even after a failed copy.
					user.roiHasChanged(rois[currentROI], "copied");
				}
			}).start();
		} else {
			editClipboard.setSliceCopyState(true);
			editingDisabled = true;

			int dir = user.getMainSliceDirection();
			int startSlice = 0, endSlice = 0;
			int startRow = 0, endRow = 0;
			int startCol = 0, endCol = 0;
			endCol = xDim - 1;
			endRow = yDim - 1;
			endSlice = zDim - 1;

			// The main direction pins one axis to its selected slice. The loops then run x
			// fastest, so a coronal copy puts xDim*zDim voxels.
			if (dir == ROIManager.SLICE_DIRECTION_AXIAL) {
				endSlice = axialSelectedSlice;
				startSlice = axialSelectedSlice;
			} else if (dir == ROIManager.SLICE_DIRECTION_CORONAL) {
				endRow = coronalSelectedSlice;
				startRow = coronalSelectedSlice;
			} else if (dir == ROIManager.SLICE_DIRECTION_SAGITTAL) {
				endCol = sagittalSelectedSlice;
				startCol = sagittalSelectedSlice;
			}

			for (int p = startSlice; p <= endSlice; p++) {
				for (int m = startRow; m <= endRow; m++) {
					for (int l = startCol; l <= endCol; l++) {
						editClipboard.put(maskBuffer.get(l + xDim * m + xDim * yDim * p));
					}
				}
			}

			editClipboard.finishPutting();
			editingDisabled = false;
		}
	}

	/**
	 * Returns the undo clipboard, not the edit clipboard.
	 */
	public ROIClipboard getClipboard() {
		return undoClipboard;
	}

    
    /**
     * Pastes the edit clipboard into the mask by ORing its bits. A volume copy is resampled to the
     * base voxel size on a background thread; a slice copy is written into the current main slice
     * on the calling thread.
     */
    public void paste() {
        editClipboard.initializeGetting();
        // ByteBuffer.clear() only resets position and limit; the mask contents stay, and every
        // access below uses absolute indices.
        maskBuffer.clear();
        user.resetAllClipboardsUndo();
        isDirty = true;
        // A paste is always undoable and discards any redo.
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();
        if (!editClipboard.isSliceCopy()) {
            new Thread(new Runnable() {
                public void run() {
                    editingDisabled = true;
                    int x = editClipboard.getX();
                    int y = editClipboard.getY();
                    int z = editClipboard.getZ();
                    double xSize = editClipboard.getXSize();
                    double ySize = editClipboard.getYSize();
                    double zSize = editClipboard.getZSize();
                    double baseXSize = user.getBaseVolume().getXSize();
                    double baseYSize = user.getBaseVolume().getYSize();
                    double baseZSize = user.getBaseVolume().getZSize();
                    double xRatio = baseXSize / xSize;
                    double yRatio = baseYSize / ySize;
                    double zRatio = baseZSize / zSize;
                    double zZoomRatio;
                    double zLocation = 0;
                    double tmpZLocation = 0;
                    double yLocation = 0;
                    double xLocation = 0;
                    byte[] passBuffer = new byte[x * y];
                    byte value;
                    int xIndex;
                    int yIndex;
                    int zIndex;
                    Coordinate coord, worldOrigin;
                    boolean worldMode = user.isWorldMode();
                    coord = editClipboard.getOrigin();
                    worldOrigin = user.getWorldOrigin();
                    // Inclusive undo ranges matching the loops, which stop one short of each
                    // dimension; the last row, column and slice are never written.
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
                    ProgressBar pb = new ProgressBar(pbListener, "Pasting ROI");
                    try {
                        if (worldMode) {
                            if (zRatio < 1) {
                                zZoomRatio = zRatio;
                                tmpZLocation = coord.zDbl * zSize
                                        - worldOrigin.zDbl * baseZSize;
                                zLocation = Math.round(tmpZLocation) / -baseZSize;
                                yLocation = coord.yDbl * ySize
                                        - worldOrigin.yDbl * baseYSize;
                                yLocation /= ySize;
                                xLocation = coord.xDbl * xSize
                                        - worldOrigin.xDbl * baseXSize;
                                xLocation /= xSize;
                                tmpZLocation = Integer.MIN_VALUE;
                                pb.init(0, 0, zDim);
                                // The start slice is the clipboard's world offset, rounded and
                                // converted to base slices, with its sign flipped. It can be
                                // negative; those leading iterations still read clipboard slices
                                // to keep the stream aligned, but write nothing.
                                for (zIndex = (int) zLocation; zIndex < zDim - 1;
                                        zIndex++) {
                                    // A new clipboard slice is read only when the rounded
                                    // clipboard position advances, so one coarse clipboard slice
                                    // is reused for several base slices. With zZoomRatio 0.5,
                                    // reads happen at zIndex 0, 1, 3 and 5, since Math.round(0.5)
                                    // is 1.
                                    if ((int)
                                            Math.round(zIndex * zZoomRatio)
                                                    > tmpZLocation)
                                        editClipboard.get(passBuffer);
                                    tmpZLocation = Math.round(
                                            zIndex * zZoomRatio);
                                    pb.setValue(Math.max(0, zIndex));
                                    // If we are above the data, do nothing
                                    if (zIndex < 0) continue;
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            // Checked per voxel so a paste stops promptly when the
                                            // user side reports closing; the KillException skips
                                            // the finish calls below.
                                            if (user.isClosing())
                                                throw new KillException();

                                            // The mask is stored x-fastest: index = x + xDim*y +
                                            // xDim*yDim*z. With xDim 10 and yDim 10, voxel (2, 3,
                                            // 1) is at 132.
                                            int index = xIndex +
                                                xDim * yIndex +
                                                (xDim * yDim) * zIndex;
                                            byte b = maskBuffer.get(
                                                    index);
                                            undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round(
                                                    (yLocation +
                                                    yIndex * yRatio));
                                            // xL is the clipboard column sampled for base column
                                            // xIndex: the origin offset plus xIndex scaled by the
                                            // base-to-clipboard voxel size ratio. With base 1 mm,
                                            // clipboard 2 mm and xLocation 3, xIndex 4 maps to
                                            // column 5.
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            // Origin offsets can be negative, so both ends are
                                            // checked. Voxels outside the clipboard get 0 and keep
                                            // their existing bits.
                                            if (xL < x &&
                                                    xL >= 0 && yL < y &&
                                                    yL >= 0) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            // OR merges the pasted bits into the existing byte, so
                                            // a paste adds to ROIs and never clears a voxel.
                                            maskBuffer.put(index, (
                                                     byte)(b | value));
                                        }
                                    }
                                }
                            } else {
                                // Here clipboard slices are at least as fine as base slices, so
                                // the loop runs over clipboard slices and maps each one to a base
                                // slice. Several may land on the same base slice, and all of them
                                // are ORed into it.
                                zZoomRatio = 1 / zRatio;
                                zLocation = (coord.zDbl * zSize -
                                        worldOrigin.zDbl * baseZSize) /
                                        baseZSize;
                                yLocation = (coord.yDbl * ySize -
                                        worldOrigin.yDbl * baseYSize) /
                                        ySize;
                                xLocation = (coord.xDbl * xSize -
                                        worldOrigin.xDbl * baseXSize) /
                                        xSize;
                                int zLocAtMain = Integer.MIN_VALUE;
                                pb.init(0, 0, z);
                                boolean load = false;
                                for (zIndex = 0; zIndex < z; zIndex++) {
                                    // load is true only for the first clipboard slice that maps to
                                    // a given base slice, so the undo stream holds each base slice
                                    // once. With zZoomRatio 0.5 and zLocation 0, clipboard slices
                                    // 0 to 3 map to base slices 0, 1, 1 and 2, and load is true at
                                    // 0, 1 and 3.
                                    load = (int)
                                            Math.round(
                                                zIndex * zZoomRatio
                                                - zLocation)
                                                    > zLocAtMain;
                                    zLocAtMain = (int) Math.round(
                                            zIndex * zZoomRatio -
                                            zLocation);
                                    // Read before the range checks below, so skipped slices are
                                    // still consumed and the next read stays in step with zIndex.
                                    editClipboard.get(passBuffer);
                                    pb.setValue(Math.max(0, zIndex));
                                    if (zLocAtMain >= zDim - 1)
                                        continue;
                                    // If we are above the data, do nothing
                                    if (zLocAtMain < 0)
                                        continue;
                                    if (zIndex < 0)
                                        continue;
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();

                                            int index = xIndex + xDim *
                                                yIndex +
                                                (xDim * yDim) *
                                                zLocAtMain;
                                            byte b = maskBuffer.get(
                                                    index);
                                            if (load)
                                                undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round(
                                                    (yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            
                                            if (xL < x &&
                                                    xL >= 0 && yL < y &&
                                                    yL >= 0) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }

                            }
                        } else {
                            // Not in world mode: clipboard is aligned to the index origin
                            if (zRatio < 1) {
                                zZoomRatio = zRatio;
                                tmpZLocation = -1;
                                pb.init(0, 0, zDim);
                                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                                    if ((int)
                                            Math.round(zIndex * zZoomRatio)
                                                > tmpZLocation) {
                                        editClipboard.get(passBuffer);
                                    }
                                    tmpZLocation = (int)
                                        Math.round(zIndex * zZoomRatio);
                                    pb.setValue(zIndex);
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();

                                            int index = xIndex + xDim *
                                                yIndex +
                                                (xDim * yDim) * zIndex;
                                            byte b = maskBuffer.get(
                                                    index);
                                            undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round((yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round(
                                                    (xLocation +
                                                    xIndex * xRatio));
                                            // Non-world paste keeps xLocation and yLocation at 0,
                                            // so with positive voxel sizes xL and yL cannot be
                                            // negative, and only the upper bounds are checked.
                                            if (xL < x && yL < y) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }
                            } else {
                                zZoomRatio = 1 / zRatio;
                                tmpZLocation = -1;
                                pb.init(0, 0, z);
                                boolean load = false;
                                for (zIndex = 0; zIndex < z; zIndex++) {
                                    load = (int)
                                            Math.round(zIndex * zZoomRatio)
                                                > tmpZLocation;
                                    tmpZLocation = Math.round(
                                            zIndex * zZoomRatio);
                                    // Once a clipboard slice maps past the last writable base
                                    // slice, it is skipped without being read.
                                    if (tmpZLocation >= zDim - 1)
                                        continue;
                                    editClipboard.get(passBuffer);
                                    pb.setValue(zIndex);
                                    
                                    for (yIndex = 0; yIndex < yDim - 1;
                                            yIndex++) {
                                        for (xIndex = 0; xIndex < xDim - 1;
                                                xIndex++) {
                                            if (user.isClosing())
                                                throw new KillException();
                                            int index = xIndex + xDim * 
                                                yIndex + (xDim * yDim) *
                                                (int)tmpZLocation;
                                            byte b = maskBuffer.get(
                                                    index);
                                            if (load)
                                                undoClipboard.put(b);
                                            int yL = (int)
                                                Math.round((yLocation +
                                                    yIndex * yRatio));
                                            int xL = (int)
                                                Math.round((xLocation +
                                                    xIndex * xRatio));
                                            if (xL < x && yL < y) {
                                                value = passBuffer[yL *
                                                        x + xL];
                                            } else {
                                                value = 0;
                                            }
                                            maskBuffer.put(index, (
                                                    byte)(b | value));
                                        }
                                    }
                                }
                            }
                        }
                        // Only a completed paste finishes both clipboards and clears the
                        // selection.
                        pb.setValue(pb.getMax());
                        editClipboard.finishGetting();
                        undoClipboard.finishPutting();
                        editingDisabled = false;
                        selectedROIs = 0;
                    } catch (KillException ke) {
                        // On abort the undo clipboard is left unfinished, and the mask keeps
                        // whatever was already pasted.
                        editClipboard.reset();
                        pb.setValue(pb.getMax());
                        editingDisabled = false;
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        editClipboard.reset();
                        pb.setValue(pb.getMax());
                        editingDisabled = false;
                    }
                    // Runs after success, abort or error, so listeners always see the paste end.
                    user.roiHasChanged(rois[currentROI], "pasted");
                    user.roiSelectionHasChanged();
                }
            }).start();
        } else {
            // A slice paste runs on the calling thread and touches only the plane at the main
            // slice number.
            editingDisabled = true;
            int x = editClipboard.getX();
            int y = editClipboard.getY();
            double xSize = editClipboard.getXSize();
            double ySize = editClipboard.getYSize();
            double xRatio = 1;
            double yRatio = 1;
            byte value;
            int slice;
            int direction = user.getMainSliceDirection();
            int xIndex = 0;
            int yIndex = 0;
            int zIndex = 0;
            int index = 0;
            
            int xTemp = xDim - 1;
            int yTemp = yDim - 1;
            int zTemp = zDim - 1;
            
            // Slice lies in the X-Y plane
            if (direction == 0) {
                slice = user.getMainSliceNumber();
                // Account for different ratios between X and Y
                
                double baseXSize =
                    user.getBaseVolume().getXSize();
                double baseYSize =
                    user.getBaseVolume().getYSize();
                xRatio = baseXSize / xSize;
                yRatio = baseYSize / ySize;
                // Inclusive bounds xDim-2 and yDim-2 match the loops, which stop before the last
                // row and column.
                setUndoDimensions(0, xTemp - 1, 0, yTemp - 1, slice, slice, direction);
                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (yIndex = 0; yIndex < yDim - 1; yIndex++) {
                    for (xIndex = 0; xIndex < xDim - 1; xIndex++) {
                        index = xIndex + xDim *
                            yIndex + (xDim * yDim) * slice;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        // Truncation rather than rounding, and no origin offset: the clipboard
                        // slice is laid from index 0 of the plane.
                        int yL = (int)(yIndex * yRatio);
                        int xL = (int)(xIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            } else if (direction == 1) {
                // This plane fixes Y at the main slice number and spans X and Z.
                slice = user.getMainSliceNumber();
                // Account for different ratios between X and Z
                
                double baseXSize =
                    user.getBaseVolume().getXSize();
                double baseZSize =
                    user.getBaseVolume().getZSize();
                xRatio = baseXSize / xSize;
                // In this plane the clipboard's rows run along base Z, so the row ratio uses the Z
                // voxel size.
                yRatio = baseZSize / ySize;
                setUndoDimensions(0, xTemp - 1, slice, slice, 0, zTemp - 1, direction);

                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                    for (xIndex = 0; xIndex < xDim - 1; xIndex++) {
                        index = xIndex + xDim * slice + (xDim * yDim) * zIndex;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        int yL = (int)(zIndex * yRatio);
                        int xL = (int)(xIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            } else if (direction == 2) {
                // This plane fixes X at the main slice number and spans Y and Z.
                slice = user.getMainSliceNumber();
                // Account for different ratios between Y and Z
                
                double baseYSize =
                    user.getBaseVolume().getYSize();
                double baseZSize =
                    user.getBaseVolume().getZSize();
                // Here clipboard columns run along base Y and rows along base Z.
                xRatio = baseYSize / xSize;
                yRatio = baseZSize / ySize;
                setUndoDimensions(slice, slice, 0, yTemp - 1, 0, zTemp - 1, direction);

                byte[] passBuffer = new byte[x * y];
                editClipboard.get(passBuffer);
                for (zIndex = 0; zIndex < zDim - 1; zIndex++) {
                    for (yIndex = 0; yIndex < yDim - 1; yIndex++) {
                        index = slice + xDim * yIndex + (xDim * yDim) * zIndex;
                        byte b = maskBuffer.get(index);
                        undoClipboard.put(b);
                        int yL = (int)(zIndex * yRatio);
                        int xL = (int)(yIndex * xRatio);
                        if (xL < x && yL < y) {
                            value = passBuffer[yL * x + xL];
                        } else {
                            value = 0;
                        }
                        maskBuffer.put(index, (byte)(b | value));
                    }
                }
            }
            // A direction other than 0, 1 or 2 pastes nothing but still finishes both clipboards.
            editClipboard.finishGetting();
            undoClipboard.finishPutting();
            editingDisabled = false;
            selectedROIs = 0;
            
            user.roiHasChanged(rois[currentROI], "pasted");
            user.roiSelectionHasChanged();
        }
        
    }

    /**
     * Loads ROI mask data from the given volume in a background thread.
     * @see Volume
     * @param importVolume the volume to load from
     */
    public void loadROI(Volume importVolume) {
        loadedROIVolume = importVolume;
        user.resetAllClipboardsUndo();
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();
        new Thread(new Runnable() {
            public void run() {
                editingDisabled = true;
                byte value;
                int yIndex = 0;
                int xIndex = 0;
                int zIndex = 0;
                int index = 0;
                byte roiList = 0;
                // The undo range covers the whole volume, because every voxel is captured below,
                // including the border voxels that are never written.
                setUndoDimensions(xIndex, xDim - 1, yIndex, yDim - 1, zIndex,
                        zDim - 1, 0);
                ProgressBar pb = new ProgressBar(pbListener, "Loading ROI");
                try {
                    pb.init(0, 0, zDim);
                    for (zIndex = 0; zIndex < zDim; zIndex++) {
                        pb.setValue(zIndex);
                        // Checked once per slice.
                        if (user.isClosing())
                            throw new KillException();
                        for (yIndex = 0; yIndex < yDim; yIndex++) {
                            for (xIndex = 0; xIndex < xDim; xIndex++) {
                                index = xIndex + xDim * yIndex + (xDim * yDim) *
                                        zIndex;
                                byte b = maskBuffer.get(index);
                                undoClipboard.put(b);
                                // Only interior voxels are loaded; the last row, column and slice
                                // keep their current bytes.
                                if (xIndex < xDim - 1 && yIndex < yDim - 1 &&
                                        zIndex < zDim - 1) {
                                    // The voxel value is taken as a raw bitfield of all eight ROIs
                                    // and replaces the byte rather than being ORed into it; & 0xff
                                    // keeps the low eight bits.
                                    value = (byte)((int)importVolume.
                                            getVoxelValueAtIndex(
                                            xIndex, yIndex, zIndex) & 0xff);
                                    // Collects every ROI bit seen, so each ROI present in the
                                    // volume is initialised once below.
                                    roiList |= value;
                                    maskBuffer.put(index, value);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < 8; i++) {
                        // roiList is sign-extended when shifted, but the & 1 test still reads bit
                        // i, including bit 7.
                        if ((roiList >> i & 1) == 1) {
                            initROI(i);
                        }
                    }
                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    
                    user.importROICompleted(importVolume, null);
                    user.roiHasChanged(rois[currentROI], "imported");
                    pb.setValue(pb.getMax());
                } catch (KillException ke) {
                    System.err.println(ke.getMessage());
                    pb.setValue(pb.getMax());
                    editingDisabled = false;
                } catch (Exception e) {
                    // On error the mask may be partly loaded; completion is still reported, with a
                    // null change description.
                    user.showErrorDialog("Problem loading ROI file!",
                            "ROI Load Failed");
                    System.err.println(e.getMessage());
                    editingDisabled = false;
                    user.importROICompleted(importVolume, null);
                    user.roiHasChanged(rois[currentROI], null);
                    pb.setValue(pb.getMax());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Create an "ROI" from the image volume. Note, if the image holds ROI mask
     * values (integers 0-8), it will use that information, if not, it will use the
     * current ROI.
     * @param importVolume the volume to import from
     * @param forceWorld true to sample the volume in world coordinates even when not in world mode
     */
    public void importROI(Volume importVolume, boolean forceWorld) {
        loadedROIVolume = importVolume;
        user.resetAllClipboardsUndo();
        isDirty = true;
        hasUndo = true;
        hasRedo = false;
        undoClipboard.initializePutting();

        new Thread(new Runnable() {
            public void run() {
                editingDisabled = true;
                byte value;
                int yIndex = 0;
                int xIndex = 0;
                int zIndex = 0;
                int index = 0;
                byte roiList = 0;
                boolean threshold = false;
                double tempVoxelDbl = 0;
                // Set up for importing
                boolean useWorld = (user.isWorldMode() || forceWorld);
                Coordinate coord = new Coordinate();
                VoxelDimensions source;
                source = user.getBaseVolume().getVoxelDimensions();
                double xSize = source.getXSize();
                double ySize = source.getYSize();
                double zSize = source.getZSize();

                setUndoDimensions(xIndex, xDim - 1, yIndex, yDim - 1, zIndex,
                        zDim - 1, 0);
                ProgressBar pb = new ProgressBar(pbListener, "Importing ROI");
                try {
                    pb.init(0, 0, zDim);
                    // findMaxMinFast scans the whole volume, so the bar stays indeterminate until
                    // labels are detected.
                    pb.setIndeterminateMode(true);
                    ImageStats.getImageStats(importVolume).doFindMaxMinFast(null);
                    double maxValue = importVolume.getImageMax();
                    double minValue = importVolume.getImageMin();

                    // Label detection needs an integer minimum and maximum within 0 to 8, with the
                    // minimum below the maximum. A volume holding only 0 and 3 counts as labels. A
                    // volume spanning 0 to 255, one spanning 0.5 to 1, or a constant volume does
                    // not.
                    if (minValue < maxValue &&
                            minValue == (Math.floor(minValue)) &&
                            minValue >= 0 &&
                            maxValue == (Math.floor(maxValue)) &&
                            maxValue <= 8) {
                        // Integer values 1-8 map directly to ROI numbers; 0 means none.
                        threshold = true;
                    }
                    pb.setIndeterminateMode(false);
                    pb.setDescription("Importing ROI");
                    for (zIndex = 0; zIndex < zDim; zIndex++) {
                        pb.setValue(zIndex);
                        for (yIndex = 0; yIndex < yDim; yIndex++) {
                            // Checked once per row.
                            if (user.isClosing())
                                throw new KillException();
                            for (xIndex = 0; xIndex < xDim; xIndex++) {
                                index = xIndex + xDim *
                                    yIndex + (xDim * yDim) * zIndex;
                                byte b = maskBuffer.get(index);
                                // Every voxel's old byte is captured before sampling, matching the
                                // full-volume undo range set above.
                                undoClipboard.put(b);

                                if (useWorld) {
                                    coord.setValues(xIndex, yIndex, zIndex);
                                    user.convertIndexToWorldCoordinate(
                                            coord);
                                    tempVoxelDbl =
                                        importVolume.getVoxelValueAtCoordinate(
                                        coord.xDbl, coord.yDbl, coord.zDbl, false);
                                } else {
                                    // Outside world mode, the base index is converted to
                                    // millimetres with the base voxel size and the import volume
                                    // is sampled there.
                                    tempVoxelDbl =
                                        importVolume.getVoxelValueAtMM(
                                        xIndex * xSize,
                                        yIndex * ySize,
                                        zIndex * zSize, false, 0);
                                }
                                if (xIndex < xDim - 1 && yIndex < yDim - 1 &&
                                        zIndex < zDim - 1) {
                                    if (threshold) {
                                        // Label values are rounded; 1 maps to storedMask[0] and 8
                                        // to storedMask[7]. A voxel of 0, or one outside 1 to 8,
                                        // adds nothing.
                                        int tmp = (int) Math.round(tempVoxelDbl);
                                        if (tmp >= 1 && tmp <= 8) {
                                            value = storedMask[tmp - 1];
                                            roiList |= value;
                                            maskBuffer.put(index,
                                                    (byte)(b | value));
                                        }
                                    } else {
                                        // Without labels, any nonzero voxel marks the current ROI.
                                        // Import ORs into the existing byte, whereas loadROI
                                        // replaces it.
                                        if (tempVoxelDbl != 0) {
                                            maskBuffer.put(index, (byte)(b |
                                                    storedMask[currentROI]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!threshold) {
                        roiList = 1;
                    }

                    for (int i = 0; i < 8; i++) {
                        if ((roiList >> i & 1) == 1) {
                            initROI(i);
                        }
                    }
                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    
                    user.importROICompleted(importVolume, null);
                    user.roiHasChanged(rois[currentROI], "imported");
                    pb.setValue(pb.getMax());
                } catch (KillException ke) {
                    System.err.println(ke.getMessage());
                    pb.setValue(pb.getMax());
                    editingDisabled = false;
                } catch (Exception e) {
                    user.showErrorDialog("Problem importing image file!",
                            "ROI Load Failed");
                    System.err.println(e.getMessage());
                    editingDisabled = false;
                    user.importROICompleted(importVolume, null);
                    user.roiHasChanged(rois[currentROI], null);
                    pb.setValue(pb.getMax());
                }
            }
        }).start();

    }


    public void setDirty(boolean arg) {
        isDirty = arg;
    }

    
    /**
     * Fills the shape by default.
     */
    public void setShape(int roiNumber, int vDim, Shape shape) {
        setShape(roiNumber, vDim, shape, true);
    }
    
    public void setShape(int roiNumber, int vDim, Shape shape, boolean fill) {
        setShape(roiNumber, vDim, shape, fill, false, 0, 0);
    }

  /**
   * Writes a shape into the current ROI's mask on one slice, optionally
   * limited to voxels whose value lies within the threshold range.
   */
  public void setShape(int index, int sliceDirection, Shape shape1, boolean makeUndoable, boolean isRealShape, double minThresh, double maxThresh) {
    // Modes are read once, so a change made during the edit does not affect it.
    boolean nVTMode = user.isCurrentIndexTransformMode();
    boolean wVTMode = user.isCurrentWorldTransformMode();
    boolean worldMode = user.isWorldMode();
    Coordinate crd = new Coordinate();
    Volume v = user.getBaseVolume();
    VoxelDimensions vd = v.getVoxelDimensions();
    Volume curRealVol = user.getCurrentVolume();
    double xsize = vd.getXSize(), ysize = vd.getYSize(), zsize = vd.getZSize();

    Rectangle r = shape1.getBounds();
    // The ROI is marked used before the edit. It is unmarked again below if the result is empty.
    isDirty = true;
    usedROIs |= storedMask[currentROI];
    // Drops undo in all clipboards, so only this edit can be undone.
    if (makeUndoable) {
      user.resetAllClipboardsUndo();
    }
    hasUndo = true;
    hasRedo = false;
    // Blocks other edits, such as propogateSetShape, while the buffer is being written.
    editingDisabled = true;
    try {
      undoClipboard.initializePutting();
      if (sliceDirection == 0) {
        // The loops stop before x2 and y2, so the undo range ends at x2 - 1 and y2 - 1 to match.
        // For example, r.x = -3, width 10 and xDim 256 give x1 = 0, x2 = 7, so columns 0 to 6 are
        // visited.
        int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 1, r.x + r.width), y1 = Math.max(0, r.y), y2 = Math.min(yDim - 1, r.y + r.height);
        setUndoDimensions(x1, x2 - 1, y1, y2 - 1, index, index, sliceDirection);
        // Voxel (x, y, z) sits at x + xDim*y + xDim*yDim*z in the buffer. For example, with xDim =
        // yDim = 256, voxel (3, 2, 1) is at 3 + 512 + 65536 = 66051.
        int z = xDim * yDim * index;

        for (int i, y = y1; y < y2; y++) {
          i = xDim * y;
          for (int newVal, x = x1; x < x2; x++) {
            // Checked on every voxel so closing the program stops a long edit at once.
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = x + i + z;
            byte cur = maskBuffer.get(newVal);
            // The old byte is stored before any change, in loop order. That order must match the
            // range given to setUndoDimensions, or undo restores the wrong voxels.
            undoClipboard.put(cur);
            if (isRealShape) {
              double voxelValue ;
			if (worldMode) {
                crd.setValues(x, y, index);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }
              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, y * ysize, index * zsize, true, 0);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, y * ysize, index * zsize, false, 0);
				  }
			  }	
              // The test uses the voxel centre, so a voxel counts only if its middle lies in the
              // shape.
              if (shape1.contains(x + .5, y + .5)) {
                // Inside the shape, in-range voxels gain the ROI bit and out-of-range voxels lose
                // it. Voxels outside the shape are never touched.
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(x + .5, y + .5)) {
              maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
            }
          }
        }
      } else if (sliceDirection == 1) {

        // In this direction the shape's x is voxel x and the shape's y is voxel z. The slice index
        // is the y coordinate.
        int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 1, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 1, r.y + r.height);
        setUndoDimensions(x1, x2 - 1, index, index, z1, z2 - 1, sliceDirection);
        int newVal, b = xDim * index;
        byte a;

        for (int i, z = z1; z < z2; z++) {
          i = xDim * yDim * z;
          for (int x = x1; x < x2; x++) {
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = x + b + i;
            a = maskBuffer.get(newVal);
            undoClipboard.put(a);
            if (isRealShape) {
              double voxelValue ;
			if (worldMode) {
                crd.setValues(x, index, z);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {

                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }

              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, index * ysize, z * zsize, true, 0);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(x * xsize, index * ysize, z * zsize, false, 0);
				  }
			  }	
              if (shape1.contains(x + .5, z + .5)) {
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (a & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(x + .5, z + .5)) {
              maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
            }
          }
        }
      }

      else {
        // In this direction the shape's x is voxel y and the shape's y is voxel z. The slice index
        // is the x coordinate.
        int y1 = Math.max(0, r.x), y2 = Math.min(yDim - 1, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 1, r.y + r.height);
        setUndoDimensions(index, index, y1, y2 - 1, z1, z2 - 1, sliceDirection);
        int newVal, a = xDim * yDim;

        for (int b, z = z1; z < z2; z++) {
          b = a * z;
          for (int y = y1; y < y2; y++) {
            if (user.isClosing()) {
              throw new KillException();
            }
            newVal = index + xDim * y + b;
            byte cur = maskBuffer.get(newVal);
            undoClipboard.put(cur);
            if (isRealShape) {

              double voxelValue;
			if (worldMode) {
                crd.setValues(index, y, z);
                user.convertIndexToWorldCoordinate(crd);
                if (wVTMode) {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, true);
                } else {
                  voxelValue = curRealVol.getVoxelValueAtCoordinate(crd.xDbl, crd.yDbl, crd.zDbl, false);
                }
              } else {
				  if (nVTMode) {
					  voxelValue = curRealVol.getVoxelValueAtMM(index * xsize, y * ysize, z * zsize, true, 0);
				  } else {
					  voxelValue = curRealVol.getVoxelValueAtMM(index * xsize, y * ysize, z * zsize, false, 0);
				  }
			  }	
              if (shape1.contains(y + .5, z + .5)) {
                if (voxelValue >= minThresh && voxelValue <= maxThresh) {
                  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
				} else {
                  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
				}
              }
            } else if (shape1.contains(y + .5, z + .5)) {
              maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
            }
          }
        }
      }
      undoClipboard.finishPutting();

      // An edit can leave the ROI with no voxels. Its used bit is then dropped, and selection is
      // cut back so it stays a subset of usedROIs.
      if (isEmptyOf(currentROI)) { //It is going from used to cleared
        isDirty = true;
        usedROIs &= ~storedMask[currentROI];
        // Keeps selected ROIs a subset of used ROIs.
        selectedROIs &= usedROIs;
      }
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], "real shape made");
    } catch (KillException e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (AppLogger.isDebugEnabled()) {
        e.printStackTrace(System.err);
      }
      editingDisabled = false;
    } catch (Exception e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (AppLogger.isDebugEnabled()) {
        e.printStackTrace(System.err);
      }
      user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], null);
    }
  }

  /*****************************************
   * Replaces the given ROI on one slice with the transformed shape,
   * resetting the undo clipboards.
   *****************************************/
  public void setShape(int index, int sliceDirection, ROIShape shape, int value) {
    setShape(index, sliceDirection, shape, value, true);
  }

  /**
   * The parameter currentROI shadows the field. The bit edits use the parameter, while the final
   * notice passes the field's ROI.
   */
  public void setShape(int index, int sliceDirection, ROIShape shape, int currentROI, boolean makeRedoable) {
	  isDirty = true;
	  usedROIs |= storedMask[currentROI];
	  if (makeRedoable) {
		  user.resetAllClipboardsUndo();
	  }
	  hasUndo = true;
	  hasRedo = false;
	  editingDisabled = true;
	  try {
		  undoClipboard.initializePutting();
		  if (sliceDirection == 0) {
			  // The whole slice is visited except the last row and column. The inclusive undo
			  // range of 0 to xDim - 2 matches the loop bound of xDim - 1.
			  setUndoDimensions(0, xDim - 2, 0, yDim - 2, index, index, sliceDirection);
			  int z = xDim * yDim * index, i, newVal;
			  byte cur;
			  for (int y = 0; y < yDim - 1; y++) {
				  i = xDim * y;
				  for (int x = 0; x < xDim - 1; x++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = x + i + z;
					  cur = maskBuffer.get(newVal);
					  undoClipboard.put(cur);
					  // Every visited voxel is either set or cleared, so the ROI on this slice is
					  // replaced, not added to.
					  if (shape.transformedShapeContains(x, y)) {
						  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
					  }
				  }
			  }
		  } else if (sliceDirection == 1) {
			  setUndoDimensions(0, xDim - 2, index, index, 0, zDim - 2, sliceDirection);
			  byte a;
			  int newVal;
			  int b = xDim * index;
			  for (int i, z = 0; z < zDim - 1; z++) {
				  i = xDim * yDim * z;
				  for (int x = 0; x < xDim - 1; x++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = x + b + i;
					  a = maskBuffer.get(newVal);
					  undoClipboard.put(a);
					  if (shape.transformedShapeContains(x, z)) {
						  maskBuffer.put(newVal, (byte) (a | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (a & ~storedMask[currentROI]));
					  }
				  }
			  }
		  }
		  else {
			  setUndoDimensions(index, index, 0, yDim - 2, 0, zDim - 2, sliceDirection);
			  int newVal;
			  for (int b, z = 0; z < zDim - 1; z++) {
				  b = xDim * yDim * z;
				  for (int y = 0; y < yDim - 1; y++) {
					  if (user.isClosing()) {
						  throw new KillException();
					  }
					  newVal = index + xDim * y + b;
					  byte cur = maskBuffer.get(newVal);
					  undoClipboard.put(cur);
					  if (shape.transformedShapeContains(y, z)) {
						  maskBuffer.put(newVal, (byte) (cur | storedMask[currentROI]));
					  } else {
						  maskBuffer.put(newVal, (byte) (cur & ~storedMask[currentROI]));
					  }
				  }
			  }
		  }
		  undoClipboard.finishPutting();

		  if (isEmptyOf(currentROI)) { // It is going from used to cleared
			  isDirty = true;
			  usedROIs &= ~storedMask[currentROI];
			  selectedROIs &= usedROIs;
		  }
		  editingDisabled = false;
		  user.roiHasChanged(rois[this.currentROI], "shape adjusted");
	  } catch (KillException e) {
		  System.err.println("Error accessing work files!");
		  System.err.println("Exception: " + e.getMessage());
		  if (AppLogger.isDebugEnabled()) {
			  e.printStackTrace(System.err);
		  }
		  editingDisabled = false;
	  } catch (Exception e) {
		  System.err.println("Error accessing work files!");
		  System.err.println("Exception: " + e.getMessage());
		  if (AppLogger.isDebugEnabled()) {
			  e.printStackTrace(System.err);
		  }
		  user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		  editingDisabled = false;
		  user.roiHasChanged(rois[this.currentROI], null);
	  }
}

  /**
   * Applies a shape transform to the given ROI on every slice within the
   * bounds of the selected ROIs, on a background thread.
   */
  public void propogateSetShape(int sliceDirection, final AffineTransform oldToNew
                                , final AffineTransform nT, final int adjustingROI) {
    propogateSetShape(sliceDirection, oldToNew, nT, adjustingROI, true);
  }


  /**
   * Does nothing if another edit holds editingDisabled. Otherwise the work runs on a new thread,
   * and this method returns before it ends.
   */
  public void propogateSetShape(int sliceDirection, final AffineTransform oldToNew
                                , final AffineTransform nT, final int adjustingROI, final boolean makeRedoable) {
    if (editingDisabled) {
      return;
    }
    editingDisabled = true;
    (new Thread(new Runnable() {
        public void run() {
          int minY;
          int maxY;
          int minZ;
          int maxZ;
          int minX;
          int maxX;
          ProgressBar pb = new ProgressBar(pbListener, "Updating ROI");
          isDirty = true;
          usedROIs |= storedMask[adjustingROI];
          if (makeRedoable) {
            user.resetAllClipboardsUndo();
          }
          hasUndo = true;
          hasRedo = false;

          ROIShape rshape = null;

          // The region comes from the selected ROIs, not only adjustingROI. Without bounds nothing
          // is written.
          ImageBounds iB = getROIBounds(selectedROIs);
          if (iB == null) {
            return;
          }
          minZ = iB.getMinZ();
          maxZ = iB.getMaxZ();
          minY = iB.getMinY();
          maxY = iB.getMaxY();
          minX = iB.getMinX();
          maxX = iB.getMaxX();
          try {
            undoClipboard.initializePutting();

            editingDisabled = true;
            if (sliceDirection == 0) {
              int z1 = minZ;
              int z2 = maxZ;
              pb.init(minZ, z1, z2);
              // Bounds are inclusive, hence the + 1. For example, minX 10 and maxX 19 give width
              // 10.
              Rectangle r = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
              // The box is joined with its transformed image. Voxels the shape leaves are then
              // cleared and voxels it moves onto are set.
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              // Clamped to dim - 2 with inclusive loops, so the last row and column are never
              // visited, as in the other setShape.
              int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 2, r.x + r.width), y3 = Math.max(0, r.y), y4 = Math.min(yDim - 2, r.y + r.height);
              setUndoDimensions(x1, x2, y3, y4, z1, z2, sliceDirection);

              for (int z = z1; z <= z2; z++) {
                int i = xDim * yDim * z;
                pb.setValue(z);
                // Each slice's shape is read from the mask just before that slice is rewritten,
                // then moved by oldToNew. Every slice moves its own outline.
                rshape = getShape(z, 0, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int j = y3; j <= y4; j++) {
                  int i1 = xDim * j;
                  for (int k = x1; k <= x2; k++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = k + i1 + i;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);
                    if (rshape.transformedShapeContains(k, j)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            }else if (sliceDirection == 1) {
              int y1 = minY;
              int y2 = maxY;
              pb.init(minY, y1, y2);
              Rectangle r = new Rectangle(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              int x1 = Math.max(0, r.x), x2 = Math.min(xDim - 2, r.x + r.width), y3 = Math.max(0, r.y), y4 = Math.min(zDim - 2, r.y + r.height);
              // The undo range is always given in x, y, z order. Here y1 to y2 is the slice range
              // and y3 to y4 is the z range.
              setUndoDimensions(x1, x2, y1, y2, y3, y4, sliceDirection);

              for (int y = y1; y <= y2; y++) {
                int i = xDim * y;
                pb.setValue(y);
                rshape = getShape(y, 1, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int k, z = y3; z <= y4; z++) {
                  k = xDim * yDim * z;
                  for (int x = x1; x <= x2; x++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = x + i + k;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);
                    if (rshape.transformedShapeContains(x, z)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            } else {

              int x1 = minX;
              int x2 = maxX;
              pb.init(minX, x1, x2);
              Rectangle r = new Rectangle(minY, minZ, maxY - minY + 1, maxZ - minZ + 1);
              r = r.union(oldToNew.createTransformedShape(r).getBounds()).getBounds();

              int y1 = Math.max(0, r.x), y2 = Math.min(yDim - 2, r.x + r.width), z1 = Math.max(0, r.y), z2 = Math.min(zDim - 2, r.y + r.height);
              // Here the slice range x1 to x2 goes first, with y and z clamped from the joined
              // box.
              setUndoDimensions(x1, x2, y1, y2, z1, z2, sliceDirection);

              for (int x = x1; x <= x2; x++) {
                pb.setValue(x);
                rshape = getShape(x, 2, nT, adjustingROI)[adjustingROI];
                rshape.setShapeTransform(oldToNew);

                for (int k, z = z1; z <= z2; z++) {
                  k = xDim * yDim * z;

                  for (int j = y1; j <= y2; j++) {
                    if (user.isClosing()) {
                      throw new KillException();
                    }
                    int newVal = x + xDim * j + k;
                    byte cur = maskBuffer.get(newVal);
                    undoClipboard.put(cur);

                    if (rshape.transformedShapeContains(j, z)) {
                      maskBuffer.put(newVal, (byte) (cur | storedMask[adjustingROI]));
                    } else {
                      maskBuffer.put(newVal, (byte) (cur & ~storedMask[adjustingROI]));
                    }
                  }
                }
              }
            }
            // editingDisabled is released before the used bits are tidied and the listeners are
            // told.
            undoClipboard.finishPutting();
            editingDisabled = false;

            if (isEmptyOf(adjustingROI)) { //It is going from used to cleared
              isDirty = true;
              usedROIs &= ~storedMask[adjustingROI];
              selectedROIs &= usedROIs;
            }
            // Resets the shape's transform so later drawing of this shape is not moved again.
            rshape.setShapeTransform(new AffineTransform());
            user.updateSelectedBoundsAndHandles();

            // The notice names the field's current ROI, which need not be adjustingROI.
            user.roiHasChanged(rois[currentROI], "shape adjusted");
          } catch (KillException e) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if (AppLogger.isDebugEnabled()) {
              e.printStackTrace(System.err);
            }
            pb.setValue(pb.getMax());
            editingDisabled = false;
          } catch (Exception e2) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e2.getMessage());
            if (AppLogger.isDebugEnabled()) {
              e2.printStackTrace(System.err);
            }
            editingDisabled = false;
            pb.setValue(pb.getMax());
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
            rshape.setShapeTransform(new AffineTransform());
            user.updateSelectedBoundsAndHandles();
            user.roiHasChanged(rois[currentROI], null);
          }

        }
      })).start();
  }

  /*****************************************
   * Sets the shape with the remaining arguments left at their defaults.
   *****************************************/
  public void setShape(int index, int sliceDirection, boolean isRealShape, double minThresh, double maxThresh, boolean fillinside) {
    setShape(index, sliceDirection, isRealShape, minThresh, maxThresh, fillinside, 0, 0, false);
  }

  
  /**
   * Sets (mask true) or clears (mask false) the current ROI's bit across a slab of slices wherever
   * the drawn 2D shape has bit 0x08. With setWithOtherMask, a voxel changes only if the current
   * volume's value there lies in [min, max] inclusive.
   */
  public void setShape(int slice, int axis, boolean setWithOtherMask, double min, double max, boolean mask, int outsideSlices, int insideSlices, boolean allowRecursive) {
    boolean indexTransform = user.isCurrentIndexTransformMode();
    boolean worldTransform = user.isCurrentWorldTransformMode();
    boolean worldMode = user.isWorldMode();
    Coordinate coord = new Coordinate();
    VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
    Volume otherVolume = user.getCurrentVolume();
    double xSize = voxDims.getXSize();
    double ySize = voxDims.getYSize();
    double zSize = voxDims.getZSize();
    
    isDirty = true;
    usedROIs |= storedMask[currentROI];
    
    user.resetAllClipboardsUndo();
    
    hasUndo = true;
    hasRedo = false;
    editingDisabled = true;
    
    try {
      undoClipboard.initializePutting();
      
      if (axis == 0) {
        // -1 means no limit on that side; the slab is then clamped to the volume by the min/max
        // below.
        if (outsideSlices == -1) outsideSlices = zDim;
        if (insideSlices == -1) insideSlices = zDim;
        
        int minZ = Math.max(0, slice - outsideSlices);
        int maxZ = Math.min(zDim - 2, slice + insideSlices);
          
        setUndoDimensions(0, xDim - 1, 0, yDim - 1, minZ, maxZ, axis);
          
        for (int z = minZ; z <= maxZ; z++) {
          // Linear offset is x + xDim*y + xDim*yDim*z; for 256x256 slices, voxel (3, 2, 1) is 3 +
          // 512 + 65536 = 66051.
          int zC = xDim * yDim * z;
          
          for (int y = 0; y < yDim; y++) {
            int yC = xDim * y;
            
            for (int x = 0; x < xDim; x++) {
              // Checked per voxel so a closing application stops the edit promptly; the catch
              // below then re-enables editing without a dialog.
              if (user.isClosing()) throw new KillException();
              
              int offset = x + yC + zC;
              byte currentData = maskBuffer.get(offset);
              // Each voxel's prior byte is stored before any change, in this loop nesting order,
              // for every voxel in the undo region, whether or not it is changed.
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                // In world mode the index is mapped through the user's world coordinates;
                // otherwise the lookup uses millimetres from voxel size times index.
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                  }
                }
                
                if (mask) {
                  // Only voxels not already in the ROI are written, so existing bits stay
                  // untouched.
                  if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((axialROIShapeData[currentROI][x + xDim * y] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      else if (axis == 1) {
        if (outsideSlices == -1) outsideSlices = yDim;
        if (insideSlices == -1) insideSlices = yDim;
          
        int minY = Math.max(0, slice - outsideSlices);
        int maxY = Math.min(yDim - 2, slice + insideSlices);
        
        setUndoDimensions(0, xDim - 1, minY, maxY, 0, zDim - 1, axis);
        
        for (int y = minY; y <= maxY; y++) {
          int yC = xDim * y;
          
          for (int z = 0; z < zDim; z++) {
            int zC = xDim * yDim * z;
            
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int offset = x + yC + zC;
              byte currentData = maskBuffer.get(offset);
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                  }
                }
                
                if (mask) {
                  if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((coronalROIShapeData[currentROI][x + xDim * z] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      else {
        if (outsideSlices == -1) outsideSlices = xDim;
        if (insideSlices == -1) insideSlices = xDim;
          
        int minX = Math.max(0, slice - outsideSlices);
        int maxX = Math.min(xDim - 2, slice + insideSlices);
        
        setUndoDimensions(minX, maxX, 0, yDim - 1, 0, zDim - 1, axis);
        
        for (int x = minX; x <= maxX; x++) {
          for (int z = 0; z < zDim; z++) {
            int zC = xDim * yDim * z;
            
            for (int y = 0; y < yDim; y++) {
              if (user.isClosing()) throw new KillException();
              
              int offset = x + xDim * y + zC;
              byte currentData = maskBuffer.get(offset);
              undoClipboard.put(currentData);
              double value;
              
              if (setWithOtherMask) {
                if (worldMode) {
                  coord.setValues(x, y, z);
                  user.convertIndexToWorldCoordinate(coord);
                  
                  if (worldTransform) {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, true);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtCoordinate(coord.xDbl, coord.yDbl, coord.zDbl, false);
                  }
                }
                else {
                  if (indexTransform) {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                  }
                  else {
                    value = otherVolume.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                  }
                }
                
                if (mask) {
                  if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) == 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  }
                }
                else {
                  if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08 && (currentData & storedMask[currentROI]) != 0x00 && value >= min && value <= max) {
                    maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                  }
                }
              }
              else {
                if ((sagittalROIShapeData[currentROI][y + yDim * z] & 0x08) == 0x08) {
                  if (mask) maskBuffer.put(offset, (byte)(currentData | storedMask[currentROI]));
                  else maskBuffer.put(offset, (byte)(currentData & ~storedMask[currentROI]));
                }
              }
            }
          }
        }
      }
      
      editingDisabled = false;
      user.roiHasChanged(rois[currentROI], "edited");
      undoClipboard.finishPutting();
      
      // An edit that removed every voxel frees the ROI slot and drops it from the selection, as
      // selection may only contain used ROIs.
      if (isEmptyOf(currentROI)) {
        isDirty = true;
        usedROIs &= ~storedMask[currentROI];
        selectedROIs &= usedROIs;
      }
    }
    catch (KillException e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
      editingDisabled = false;
    }
    catch (Exception e) {
      System.err.println("Error accessing work files!");
      System.err.println("Exception: " + e.getMessage());
      if (AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
      user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
      editingDisabled = false;
    }
  }
  
  public ROIShape[] getShape(int index, int axis, AffineTransform screenAT) {
    return getShape(index, axis, screenAT, -1);
  }
  
  /**
   * Rebuilds the outline data of one slice for every used ROI, or only for roiFilter when it is
   * not -1. Returns the shared shape array for that axis, or null if an exception occurs before it
   * is assigned.
   */
  public ROIShape[] getShape(int index, int axis, AffineTransform screenAT, int roiFilter) {
    ROIShape[] shape = null;

    try {
      int xC;
      int yC;
      
      if (axis == 0) {
        if (roiFilter != -1) axialROIShape[roiFilter].shapeWillChange();
        else {
          for (int a = 0; a < 8; a++) {
            axialROIShape[a].shapeWillChange();
          }
        }
        
        // Axial slice index selects a whole xDim*yDim plane of the mask.
        int c3 = index * xDim * yDim;
        
        for (int y = 0; y < yDim - 1; y++) {
          yC = xDim * y;
          xC = xDim * y;
          
          if (y == 0) {
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = x + yC;
              int c2 = x + xC + c3;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  // Only bit 0x01 survives, so the 0x10 inside flag and the 0x40/0x80 edge bits
                  // from the previous trace are cleared before being rebuilt.
                  axialROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    axialROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          // Rows are filled one ahead of tracing: the path code reads the 0x10 bit of the row
          // below, so row y+1 must be current before row y is traced.
          for (int x = 0; x < xDim; x++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = x + yC;
            int c2 = x + xC + c3;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                // Row y+1 is reset and refilled at this x before row y is traced at the same x,
                // because tracing writes 0x40 into (x, y+1) and a later reset would wipe it.
                axialROIShapeData[a][c1 + xDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim) & storedMask[a]) == storedMask[a]) {
                  axialROIShapeData[a][c1 + xDim] |= (byte)0x10;
                }
                
                if ((axialROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeAxialPath(x, y, a);
                }
              }
            }
          }
        }
        
        shape = axialROIShape;
      }
      else if (axis == 1) {
        if (roiFilter != -1) coronalROIShape[roiFilter].shapeWillChange();
        else {
          for (int a = 0; a < 8; a++) {
            coronalROIShape[a].shapeWillChange();
          }
        }
        
        int zC;
        // A coronal slice is a fixed y, so its start is index*xDim and the next row in z lies
        // xDim*yDim further on in the mask.
        int c3 = index * xDim;
        
        for (int z = 0; z < zDim - 1; z++) {
          // Coronal shape data is indexed x + xDim*z.
          yC = xDim * z;
          zC = xDim * yDim * z;
          
          if (z == 0) {
            for (int x = 0; x < xDim; x++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = x + yC;
              int c2 = x + c3 + zC;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  coronalROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    coronalROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          for (int x = 0; x < xDim; x++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = x + yC;
            int c2 = x + c3 + zC;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                coronalROIShapeData[a][c1 + xDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim * yDim) & storedMask[a]) == storedMask[a]) {
                  coronalROIShapeData[a][c1 + xDim] |= (byte)0x10;
                }
                
                if ((coronalROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeCoronalPath(x, z, a);
                }
              }
            }
          }
        }
        
        shape = coronalROIShape;
      }
      else {
        if (roiFilter != -1) {
          sagittalROIShape[roiFilter].shapeWillChange();
        }
        else {
          for (int a = 0; a < 8; a++) {
            sagittalROIShape[a].shapeWillChange();
          }
        }
        
        int zC;
        // A sagittal slice is a fixed x; its 2D data is indexed y + yDim*z and rows step by xDim
        // in the mask.
        int c3 = index;
        
        for (int z = 0; z < zDim - 1; z++) {
          yC = yDim * z;
          zC = xDim * yDim * z;
          
          if (z == 0) {
            for (int y = 0; y< yDim; y++) {
              if (user.isClosing()) throw new KillException();
              
              int c1 = y + yC;
              int c2 = c3 + y * xDim + zC;
              
              for (int a = 0; a < 8; a++) {
                if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                  sagittalROIShapeData[a][c1] &= (byte)0x01;
                  
                  if ((maskBuffer.get(c2) & storedMask[a]) == storedMask[a]) {
                    sagittalROIShapeData[a][c1] |= (byte)0x10;
                  }
                }
              }
            }
          }
          
          for (int y = 0; y < yDim; y++) {
            if (user.isClosing()) throw new KillException();
            
            int c1 = y + yC;
            int c2 = c3 + y * xDim + zC;
            
            for (int a = 0; a < 8; a++) {
              if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
                sagittalROIShapeData[a][c1 + yDim] &= (byte)0x01;
                
                if ((maskBuffer.get(c2 + xDim * yDim) & storedMask[a]) == storedMask[a]) {
                  sagittalROIShapeData[a][c1 + yDim] |= (byte)0x10;
                }
                
                if ((sagittalROIShapeData[a][c1] & 0x10) == 0x10) {
                  makeSagittalPath(y, z, a);
                }
              }
            }
          }
        }
        
        shape = sagittalROIShape;
      }
      
      // Only ROIs whose outlines were rebuilt here get the new screen transform.
      for (int a = 0; a < 8; a++) {
        if ((usedROIs & (1 << a)) != 0x00 && (roiFilter == -1 || a == roiFilter)) {
          shape[a].setScreenTransform(screenAT);
        }
      }
    }
    catch (KillException e) {
      System.err.println("ROIManager." + "getShape(): " + e.getMessage());
    }
    catch (Exception e) {
      System.err.println("ROIManager." + "getShape(): " + e.getMessage());
      e.printStackTrace();
    }
    
    return shape;
  }
  
  // Marks mask boundary edges: 0x80 on a voxel's left side, 0x40 on its top side.
  private void makeAxialPath(int x, int y, int a) {
    int c1 = x + xDim * y;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - xDim;
    int c5 = c1 + xDim;
    
    if (x == 0) {
      axialROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (y == 0) {
      axialROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (x > 0) {
      if ((axialROIShapeData[a][c2] & 0x10) == 0x00) {
        axialROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    // The right neighbour is outside the mask, so the shared edge is marked as that neighbour's
    // left edge.
    if ((x < xDim - 1)) {
      if ((axialROIShapeData[a][c3] & 0x10) == 0x00) {
        axialROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (y > 0) {
      if ((axialROIShapeData[a][c4] & 0x10) == 0x00) {
        axialROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    // The voxel below is outside the mask, so the shared edge is marked as that voxel's top edge;
    // bottom and right volume borders get no edge here.
    if ((y < yDim - 1)) {
      if ((axialROIShapeData[a][c5] & 0x10) == 0x00) {
        axialROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }
  
  /**
   * Same edge marking as the axial case, on coronal data indexed x + xDim*z.
   */
  private void makeCoronalPath(int x, int z, int a) {
    int c1 = x + xDim * z;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - xDim;
    int c5 = c1 + xDim;
    
    if (x == 0) {
      coronalROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (z == 0) {
      coronalROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (x > 0) {
      if ((coronalROIShapeData[a][c2] & 0x10) == 0x00) {
        coronalROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    if ((x < xDim - 1)) {
      if ((coronalROIShapeData[a][c3] & 0x10) == 0x00) {
        coronalROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (z > 0) {
      if ((coronalROIShapeData[a][c4] & 0x10) == 0x00) {
        coronalROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    if ((z < zDim - 1)) {
      if ((coronalROIShapeData[a][c5] & 0x10) == 0x00) {
        coronalROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }
  
  /**
   * Same edge marking as the axial case, on sagittal data indexed y + yDim*z.
   */
  private void makeSagittalPath(int y, int z, int a) {
    int c1 = y + yDim * z;
    int c2 = c1 - 1;
    int c3 = c1 + 1;
    int c4 = c1 - yDim;
    int c5 = c1 + yDim;
    
    if (y == 0) {
      sagittalROIShapeData[a][c1] |= (byte)0x80;
    }
    
    if (z == 0) {
      sagittalROIShapeData[a][c1] |= (byte)0x40;
    }
    
    if (y > 0) {
      if ((sagittalROIShapeData[a][c2] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c1] |= (byte)0x80;
      }
    }
    
    if ((y < yDim - 1)) {
      if ((sagittalROIShapeData[a][c3] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c3] |= (byte)0x80;
      }
    }
    
    if (z > 0) {
      if ((sagittalROIShapeData[a][c4] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c1] |= (byte)0x40;
      }
    }
    
    if ((z < zDim - 1)) {
      if ((sagittalROIShapeData[a][c5] & 0x10) == 0x00) {
        sagittalROIShapeData[a][c5] |= (byte)0x40;
      }
    }
  }



  public void clearROI() {
    isDirty = true;
    hasUndo = true;
    hasRedo = false;
    
    // Bounds cover every selected ROI, and the undo region is set to them before anything is
    // cleared.
    ImageBounds bounds = getROIBounds(selectedROIs);
    
    int minZ = bounds.getMinZ();
    int maxZ = bounds.getMaxZ();
    int minY = bounds.getMinY();
    int maxY = bounds.getMaxY();
    int minX = bounds.getMinX();
    int maxX = bounds.getMaxX();
    
    setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
    clearRegion(minX, maxX, minY, maxY, minZ, maxZ);
  }

  public void clearROI(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
    isDirty = true;
    hasUndo = true;
    hasRedo = false;
    // The undo region must be set before clearRegion changes the mask.
    setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
    clearRegion(minX, maxX, minY, maxY, minZ, maxZ);
  }
	
	/**
	 * Runs on its own thread and returns at once. editingDisabled stays true until the clear ends
	 * or fails.
	 */
	public void clearRegion(final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int index, x, y, z, yOffset, zOffset;
				boolean showProgress;
				byte value;
				ProgressBar bar = null;
				
				try {
					// Whether progress is shown depends on the undo bounds, not on the region
					// passed in.
					showProgress = ((undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax));
				
					editingDisabled = true;
				
					if(showProgress) {
						bar = new ProgressBar(pbListener, "Clearing ROI");
						bar.init(zMin, zMin, zMax);
					}
				
					undoClipboard.initializePutting();
				
					for(z = zMin; z <= zMax; z++) {
						zOffset = xDim * yDim * z;
					
						if(showProgress)
							bar.setValue(z);
					
						for(y = yMin; y <= yMax; y++) {
							yOffset = xDim * y;
						
							for(x = xMin; x <= xMax; x++) {
								// Check if the user has closed the program,
								// and if so, throw an exception to clean up
								// and reset variables
								if(user.isClosing())
									throw new KillException();
								
								// Linear voxel index. With xDim = yDim = 256 and (x, y, z) = (3,
								// 2, 10): 3 + 512 + 655360 = 655875.
								index = x + yOffset + zOffset;
								value = maskBuffer.get(index);
								// Original values are stored in z-y-x order, which undoROI replays
								// with undoDirection 0.
								undoClipboard.put(value);
								// Only the selected ROI bits are cleared and other ROIs in the
								// voxel stay. Value 0x05 with selection 0x01 becomes 0x04.
								value = (byte)(value & (~selectedROIs));
							
								maskBuffer.put(index, value);
							}
						}
					}
				
					if(showProgress)
						bar.setValue(bar.getMax());
				
					undoClipboard.finishPutting();
				
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
				
					editingDisabled = false;
				
					user.roiHasChanged(rois[currentROI], "cleared");
					user.roiSelectionHasChanged();
				} catch(KillException e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					
					if(AppLogger.isDebugEnabled())
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
				
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					
					if(AppLogger.isDebugEnabled())
						e.printStackTrace(System.err);
				
					editingDisabled = false;
				
					if(bar != null)
						bar.setValue(bar.getMax());
				
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		}).start();
	}
	
	public void clearBuffer() {
		for(int i = 0; i < bufSize; i++)
			buffer[i] = 0;
	}
	
	public void clearStorageBuffer() {
		int[] temp = xyBuffer;
		int repeat;
		
		for(int i = 0; i < temp.length; i++)
			temp[i] = 0;
		
		IntBuffer bb = labelBuffer.asIntBuffer();
		
		// Only whole copies of xyBuffer are written. With a capacity of 10 ints and a length of 4,
		// 2 copies zero 8 ints.
		repeat = bb.capacity() / temp.length;
		
		for(int i = 0; i < repeat; i++)
			bb.put(temp, 0, temp.length);
	}
	
	/**
	 * Returns a bitmask in which each set bit marks an ROI that is present
	 * somewhere in the mask.
	 */
	public byte findAllUsedROIs() {
		int chunks = (xDim * yDim * zDim) / bufSize;
		int leftover = (xDim * yDim * zDim) % bufSize;
		byte used = 0;
		
		try {
			// clear() only resets position and limit so the relative reads start at voxel 0; it
			// does not erase data.
			maskBuffer.clear();
			clearBuffer();
			
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, bufSize);
				
				for(int k = 0; k < bufSize; k++)
					used |= buffer[k];
			}

			if(user.isClosing())
				throw new KillException();
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++)
				used |= buffer[k];
		} catch(KillException e) {
			// On failure the bits found so far are returned.
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		return used;
	}
	
	/**
	 * Returns the bounds of all voxels that have any of the given mask bits set,
	 * or null if the scan fails.
	 */
	public ImageBounds getROIBounds(byte mask) {
		try {
			maskBuffer.clear();
			
			int minX = xDim-1, maxX = 0;
			int minY = yDim-1, maxY = 0;
			int minZ = zDim-1, maxZ = 0;
			
			for(int i = 0; i < boundsBuffer.length; i++)
				boundsBuffer[i] = 0;
			
			for(int z = 0; z < zDim; z++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				// Each relative read takes one slice, so boundsBuffer must hold exactly xDim *
				// yDim bytes.
				maskBuffer.get(boundsBuffer);
				
				for(int y = 0; y < yDim; y++) {
					for(int x = 0; x < xDim; x++) {
						if((boundsBuffer[x + (xDim * y)] & mask) != 0) {
							if(minY > y) minY = y;
							if(maxY < y) maxY = y;
							if(minX > x) minX = x;
							if(maxX < x) maxX = x;
							if(minZ > z) minZ = z;
							if(maxZ < z) maxZ = z;
						}
					}
				}
			}
			
			// If no voxel matches, each min stays above its max; for xDim 256 that is minX 255 and
			// maxX 0.
			return new ImageBounds(minX, maxX, minY, maxY, minZ, maxZ);
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Returns those bits of the given mask that are set somewhere in the
	 * mask buffer.
	 */
	public byte isEmptyOf(byte mask) {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		byte result = 0;
		
		try {
			maskBuffer.clear();
			clearBuffer();
		
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					result |= buffer[k];
					
					// Stops as soon as every requested bit has been seen. With a mask of 0x05,
					// voxels 0x01 and 0x04 end the scan early.
					if((result & mask) == mask)
						return mask;
				}
			}
		
			if(user.isClosing())
				throw new Exception();
			
			maskBuffer.get(buffer, 0, leftover);
		
			for(int k = 0; k < leftover; k++) {
				result |= buffer[k];
				
				if((result & mask) == mask)
					return mask;
			}
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		// After a failure only the bits seen so far are reported.
		return (byte)(result & mask);
	}
	
	public boolean isEmpty() {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		
		try {
			maskBuffer.clear();
			clearBuffer();
			
			// There is no closing check here, and any failure reports the mask as empty.
			for(int chunk = 0; chunk < chunks; chunk++) {
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					if(buffer[k] != 0)
						return false;
				}
			}
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++) {
				if(buffer[k] != 0)
					return false;
			}
			
			return true;
		} catch(Exception e) {
			System.err.println("ROIManager.isEmpty(): " + e.getMessage());
			return true;
		}
	}
	
	/**
	 * Checks to see if a mask is empty, ignoring other
	 * possible ROIs in the same mask; if all the mask bits
	 * for the desired ROI are off, returns true, otherwise
	 * returns false
	 */
	public boolean isEmptyOf(int roiIndex) {
		int chunks = (xDim * yDim * zDim) / buffer.length;
		int leftover = (xDim * yDim * zDim) % buffer.length;
		
		try {
			maskBuffer.clear();
			clearBuffer();
			
			for(int chunk = 0; chunk < chunks; chunk++) {
				// Check if the user has closed the program,
				// and if so, throw an exception to clean up
				// and reset variables
				if(user.isClosing())
					throw new KillException();
				
				maskBuffer.get(buffer, 0, buffer.length);
			
				for(int k = 0; k < buffer.length; k++) {
					if((buffer[k] & storedMask[roiIndex]) != 0)
						return false;
				}
			}

			if(user.isClosing())
				throw new Exception();
			
			maskBuffer.get(buffer, 0, leftover);
			
			for(int k = 0; k < leftover; k++) {
				if((buffer[k] & storedMask[roiIndex]) != 0)
					return false;
			}
			
			return true;
		} catch(KillException e) {
			System.err.println(e.getMessage());
		} catch(Exception e) {
			System.err.println(e.getMessage());
		}
		
		// A stopped or failed scan also reports the ROI as empty.
		return true;
	}
	
	/**
	 * Sets the ROI as "saved" (not dirty)
	 */
	public void setAsSaved() {
		isDirty = false;
	}
	
	/**
	 * Gets if the ROI has changed (is dirty)
	 */
	public boolean isDirty() {
		return isDirty;
	}
	
	public void setUndoDimensions(int undoXMin, int undoXMax, int undoYMin, int undoYMax, int undoZMin, int undoZMax, int undoDirection) {
		this.undoXMin = undoXMin;
		this.undoXMax = undoXMax;
		this.undoYMin = undoYMin;
		this.undoYMax = undoYMax;
		this.undoZMin = undoZMin;
		this.undoZMax = undoZMax;
		this.undoDirection = undoDirection;
		// Any special order set before this call is dropped, so it has to be set afterwards.
		isUndoSpecialOrder = false;
	}
	
	/**
	 * Runs on its own thread and returns at once. Each pass writes the current voxels into one
	 * clipboard while reading the stored ones from the other, so calling it again swaps back.
	 * hasUndo picks which clipboard is read.
	 */
	public void undoROI() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isDirty = true;
				boolean showProgress = ((undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax));
				ProgressBar bar = null;
				ROIClipboard in, out;
				
				editingDisabled = true;
				
				if(showProgress)
					bar = new ProgressBar(pbListener, "Reverting ROI");
				
				// The flags are swapped before the copy starts, so they stay swapped even if the
				// copy fails or is stopped.
				if(hasUndo) {
					in = redoClipboard;
					out = undoClipboard;
					hasUndo = false;
					hasRedo = true;
				} else {
					in = undoClipboard;
					out = redoClipboard;
					hasUndo = true;
					hasRedo = false;
				}
				
				try {
					out.initializeGetting();
					in.initializePutting();
					
					// A direction other than 0, 1 or 2 copies nothing, but the clipboards are
					// still finished and the flags swapped.
					if(undoDirection == 0) {
						if(showProgress)
							bar.init(undoZMin, undoZMin, undoZMax);
						
						for(int z = undoZMin; z <= undoZMax; z++) {
							if(showProgress)
								bar.setValue(z);
							
							for(int y = undoYMin; y <= undoYMax; y++) {
								for(int x = undoXMin; x <= undoXMax; x++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									// With a special order only the outer axis is remapped: the
									// loop value indexes undoSpecialOrder, which must hold entries
									// from undoZMin up to undoZMax.
									if(isUndoSpecialOrder)
										index = x + (xDim * y) + (xDim * yDim * undoSpecialOrder[z]);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									// Values must come out of the clipboard in the same order they
									// were put, so undoDirection and the loop order must match how
									// the clipboard was filled.
									in.put(maskBuffer.get(index));
									byte value = out.get();
									maskBuffer.put(index, value);
								}
							}
						}
						
						if(showProgress)
							bar.setValue(bar.getMax());
					} else if(undoDirection == 1) {
						if(showProgress)
							bar.init(undoYMin, undoYMin, undoYMax);
						
						for(int y = undoYMin; y <= undoYMax; y++) {
							if(showProgress)
								bar.setValue(y);
							
							for(int z = undoZMin; z <= undoZMax; z++) {
								for(int x = undoXMin; x <= undoXMax; x++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									if(isUndoSpecialOrder)
										index = x + (xDim * undoSpecialOrder[y]) + (xDim * yDim * z);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									in.put(maskBuffer.get(index));
									byte value = out.get();
									maskBuffer.put(index, value);
								}
							}
						}
						
						if(showProgress)
							bar.setValue(bar.getMax());
					} else if(undoDirection == 2) {
						if(showProgress)
							bar.init(undoXMin, undoXMin, undoXMax);
					
						for(int x = undoXMin; x <= undoXMax; x++) {
							if(showProgress)
								bar.setValue(x);
							
							for(int z = undoZMin; z <= undoZMax; z++) {
								for(int y = undoYMin; y <= undoYMax; y++) {
									// Check if the user has closed the program,
									// and if so, throw an exception to clean up
									// and reset variables
									if(user.isClosing())
										throw new KillException();
									
									int index;
									
									if(isUndoSpecialOrder)
										index = undoSpecialOrder[x] + (xDim * y) + (xDim * yDim * z);
									else
										index = x + (xDim * y) + (xDim * yDim * z);
									
									in.put(maskBuffer.get(index));
									byte value = out.get();
									maskBuffer.put(index, value);
								}
							}
						}
					
						if(showProgress)
							bar.setValue(bar.getMax());
					}
					
					out.finishGetting();
					in.finishPutting();
				
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
					
					editingDisabled = false;
					
					user.roiHasChanged(rois[currentROI], "reverted");
					user.roiSelectionHasChanged();
				} catch(KillException e) {
					System.err.println("Exception while undoing ROI!");
					System.err.println(e.toString());
					
					if(AppLogger.isDebugEnabled())
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
					
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Exception while undoing ROI!");
					System.err.println(e.toString());
					
					if(AppLogger.isDebugEnabled())
						e.printStackTrace(System.err);
					
					if(bar != null)
						bar.setValue(bar.getMax());
					
					// On a general failure usedROIs is recomputed and listeners are told with a
					// null action.
					usedROIs = findAllUsedROIs();
					selectedROIs = 0;
					
					editingDisabled = false;
					
					user.roiHasChanged(rois[currentROI], null);
					user.roiSelectionHasChanged();
				}
			}
		}).start();
	}
	
	/**
	 * Reflects the object across the respective "wall" through the whole volume.
	 * @param sliceDirection int The respective view in which the reflection is occurring
	 * @param n int The axis across which the object is reflected
	 * @param isVertical boolean Whether the reflection is vertical
	 */
	public void reflect(int sliceDirection, int n, boolean isVertical) {
		doReflection(0, xDim-2, 0, yDim-2, 0, zDim-2, sliceDirection, n, isVertical);
	}
	
	/**
	 * Reflects the object across the respective "wall", limited to a specific slice index.
	 * @param sliceNum int The slice index to which the reflection is limited
	 * @param sliceDirection int The respective view in which the reflection is occurring
	 * @param n int The axis across which the object is reflected
	 * @param isVertical boolean Whether the reflection is vertical
	 */
	public void reflect(int sliceNum, int sliceDirection, int n, boolean isVertical) {
		int xMin = 0, yMin = 0, zMin = 0;
		int xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
		
		// Direction 0 fixes z, 1 fixes y and 2 fixes x. Any other value leaves the whole range.
		if(sliceDirection == 0) {
			zMin = zMax = sliceNum;
		} else if(sliceDirection == 1) {
			yMin = yMax = sliceNum;
		} else if(sliceDirection == 2) {
			xMin = xMax = sliceNum;
		}
		
		doReflection(xMin, xMax, yMin, yMax, zMin, zMax, sliceDirection, n, isVertical);
	}

    /**
     * Mirrors the voxels of the selected ROIs inside the box across an axis line and ORs the
     * mirror image into the current ROI. The work runs on a new thread, so this returns before the
     * mask changes; editingDisabled stays true while it runs.
     */
    public void doReflection(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax,
                             int sliceDirection, int axis, final boolean isVertical) {
        // sliceDirection: 0 = xy plane, 1 = xz plane, 2 = yz plane

        final int thisSliceDirection = sliceDirection;
        // The parameters are copied into finals so the anonymous Runnable can read them.
        final int thisAxis = axis;
        final int thisXMin = xMin, thisXMax = xMax;
        final int thisYMin = yMin, thisYMax = yMax;
        final int thisZMin = zMin, thisZMax = zMax;

        (new Thread(new Runnable() {
            public void run() {
                // The progress bar is shown only when the current undo bounds span more than one
                // voxel on every axis. Its range is 0..zDim for every slice direction.
                boolean showProgress = (undoXMin != undoXMax) && (undoYMin != undoYMax) && (undoZMin != undoZMax);
                ProgressBar bar = null;
                if (showProgress) {
                    bar = new ProgressBar(pbListener, "Reflecting ROI");
                    bar.init(0, 0, zDim);
                }

                // makeROIFileBuffer is expected to set maskBuffer. If it is still null, there is
                // nothing to edit, so this returns.
                if (maskBuffer == null) {
                    user.makeROIFileBuffer();
                    if (maskBuffer == null) return; //couldn't make buffers
                }

                //Initialize operation if necessary
                if ((usedROIs & storedMask[currentROI]) == 0) {
                    // The first edit to an ROI marks it used and initializes it, so later edits
                    // skip initCurrentROI.
                    usedROIs |= storedMask[currentROI];
                    initCurrentROI();
                }

                int[] buffer = null;
                if (thisSliceDirection == 0) buffer = xyBuffer;
                else if (thisSliceDirection == 1) buffer = xzBuffer;
                else if (thisSliceDirection == 2) buffer = yzBuffer;

                // The buffer is cleared once only. Each slice rewrites every cell its mirror range
                // reaches, and the second pass only reads cells inside that range.
                for (int i = 0; i < buffer.length; i++)
                  buffer[i] = 0;
                // A new edit makes the mask unsaved and undoable, and discards any redo.
                isDirty = hasUndo = true;
                hasRedo = false;
                editingDisabled = true;

                if (!user.isShowingROI()) user.setShowROIEdge(true);

                try {
                    if (thisSliceDirection == 0) {
                        //Set dimensions of stored part of reflection
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 0);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int z, zOffset, y, yOffset, x;
                        int xMirror, yMirror, dataPoint;
                        byte byteToMove;
                        // Two passes per slice: the mirror image is first built in the 2D buffer,
                        // then merged. Writing straight into the mask would let voxels that were
                        // just reflected be read again as source voxels later in the same slice.
                        for (z = thisZMin; z <= thisZMax; z++) {
                            zOffset = xDim * yDim * z;
                            if (showProgress) bar.setValue(z);
                            for (y = thisYMin; y <= thisYMax; y++) {
                                yOffset = y * xDim;
                                for (x = thisXMin; x <= thisXMax; x++) {

                                    // Checked on every voxel so closing stops a long reflection at
                                    // once. The mask may then be left partly written.
                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    // Undo bytes are put in loop order: z, then y, then x for the
                                    // xy plane, y, z, x for xz, and x, z, y for yz.
                                    // setUndoDimensions is given the slice direction so the bytes
                                    // can be laid back in that order.
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        // The mirror is x' = 2*axis - x. For example, axis 10 and
                                        // x 7 give 13.
                                        xMirror = -x + thisAxis;
                                        xMirror += thisAxis;

                                        // -1 means "outside the volume, skip". The last column
                                        // (xDim - 1) is excluded, matching the dim - 2 bounds used
                                        // for undo elsewhere.
                                        if ((xMirror < 0) || (xMirror >= xDim - 1))
                                            xMirror = -1;

                                        if ((xMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[yOffset + xMirror] = 1;
                                        else if (xMirror != -1)
                                            buffer[yOffset + xMirror] = 0;
                                    }
                                    else {
                                        yMirror = -y + thisAxis;
                                        yMirror += thisAxis;

                                        // For an in-range row, the row number is turned into a
                                        // buffer offset. The xy buffer rows are xDim long, for
                                        // example row 3 becomes 3*xDim.
                                        if ((yMirror < 0) || (yMirror >= yDim - 1))
                                            yMirror = -1;
                                        else yMirror *= xDim;

                                        if ((yMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[yMirror + x] = 1;
                                        else if (yMirror != -1)
                                            buffer[yMirror + x] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (y = thisYMin; y <= thisYMax; y++) {
                                yOffset = y * xDim;

                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[yOffset + x] == 1) {
                                        // Merging only sets the current ROI's bit and never clears
                                        // bits, so reflection can only add to the ROI.
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }
                    else if (thisSliceDirection == 1) {
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 1);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int y, yOffset, z, zOffset, x;
                        int xMirror, zMirror, dataPoint;
                        byte byteToMove;
                        for (y = thisYMin; y <= thisYMax; y++) {
                            yOffset = xDim * y;
                            if (showProgress) bar.setValue(y);
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;
                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        xMirror = -x + thisAxis;
                                        xMirror += thisAxis;

                                        if ((xMirror < 0) || (xMirror >= xDim - 1))
                                            xMirror = -1;

                                        if ((xMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[z * xDim + xMirror] = 1;
                                        else if (xMirror != -1)
                                            buffer[z * xDim + xMirror] = 0;
                                    }
                                    else {
                                        // The xz buffer is indexed z*xDim + x, so the mirrored z
                                        // is scaled by xDim.
                                        zMirror = -z + thisAxis;
                                        zMirror += thisAxis;

                                        if ((zMirror < 0) || (zMirror >= zDim - 1))
                                            zMirror = -1;
                                        else zMirror *= xDim;

                                        if ((zMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[zMirror + x] = 1;
                                        else if (zMirror != -1)
                                            buffer[zMirror + x] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;

                                for (x = thisXMin; x <= thisXMax; x++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    // yOffset is still the outer loop's row, which is the row this
                                    // xz slice lies in.
                                    dataPoint = zOffset + yOffset + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[z * xDim + x] == 1) {
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }
                    else if (thisSliceDirection == 2) {
                        setUndoDimensions(thisXMin, thisXMax, thisYMin, thisYMax, thisZMin, thisZMax, 2);

                        //Save old selected rois part
                        undoClipboard.initializePutting();

                        int x, y, yMirror, z, zOffset, zMirror, dataPoint;
                        byte byteToMove;
                        for (x = thisXMin; x <= thisXMax; x++) {
                            if (showProgress) bar.setValue(x);
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;
                                for (y = thisYMin; y <= thisYMax; y++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    //Save data before reflecting
                                    dataPoint = zOffset + y * xDim + x;
                                    byteToMove = maskBuffer.get(dataPoint);
                                    undoClipboard.put(byteToMove);

                                    //1st buffer reflected part of image
                                    if (isVertical) {
                                        yMirror = -y + thisAxis;
                                        yMirror += thisAxis;

                                        if ((yMirror < 0) || (yMirror >= yDim - 1))
                                            yMirror = -1;

                                        if ((yMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[z * yDim + yMirror] = 1;
                                        else if (yMirror != -1)
                                            buffer[z * yDim + yMirror] = 0;
                                    }
                                    else {
                                        // The yz buffer is indexed z*yDim + y, so the mirrored z
                                        // is scaled by yDim.
                                        zMirror = -z + thisAxis;
                                        zMirror += thisAxis;

                                        if ((zMirror < 0) || (zMirror >= zDim - 1))
                                            zMirror = -1;
                                        else zMirror *= yDim;

                                        if ((zMirror != -1) && ((byteToMove & selectedROIs) != 0))
                                            buffer[zMirror + y] = 1;
                                        else if (zMirror != -1)
                                            buffer[zMirror + y] = 0;
                                    }
                                }
                            }

                            //2nd add reflected part onto image
                            for (z = thisZMin; z <= thisZMax; z++) {
                                zOffset = z * yDim * xDim;

                                for (y = thisYMin; y <= thisYMax; y++) {

                                    if (user.isClosing()) throw new KillException(); //Terminate reflection

                                    // x is the outer loop's column, which is the yz slice being
                                    // merged.
                                    dataPoint = zOffset + y * xDim + x;
                                    byteToMove = maskBuffer.get(dataPoint);

                                    if (buffer[z * yDim + y] == 1) {
                                        maskBuffer.put(dataPoint, (byte) (byteToMove | storedMask[currentROI]));
                                    }
                                }
                            }
                        }
                    }

                    if (showProgress) bar.setValue(bar.getMax());

                    undoClipboard.finishPutting();
                    editingDisabled = false;
                    user.roiHasChanged(rois[currentROI], "reflected");
                }
                catch (KillException e) {
                    // When killed, no error dialog is shown and roiHasChanged is not called.
                    // finishPutting is also skipped, but editing is re-enabled.
                    System.err.println("Error accessing work files!");
                    System.err.println("Exception: " + e.getMessage());
                    if (AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
                    if (bar != null) bar.setValue(bar.getMax());
                    editingDisabled = false;
                }
                catch (Exception e) {
                    // On any other failure, the user is told and listeners are sent roiHasChanged
                    // with a null action.
                    System.err.println("Error accessing work files!");
                    System.err.println("Exception: " + e.getMessage());
                    if (AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
                    if (bar != null) bar.setValue(bar.getMax());
                    user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
                    editingDisabled = false;
                    user.roiHasChanged(rois[currentROI], null);
                }
            }
        })).start();
    }

    /**
     * Adds a box or sphere to the current ROI, limited to one plane through the coordinate. This
     * runs on the caller's thread, unlike doReflection. If neither isBox nor isSphere is set, only
     * the undo state changes.
     */
    public void addShape2D(Coordinate coordinate, int visible, int boxLength, int boxWidth, int boxThickness,
            double sphereRadius, boolean isBox, boolean isSphere) {
        if (maskBuffer == null) {
            user.makeROIFileBuffer();
            if (maskBuffer == null) return; //couldn't make buffer
        }

        //Initialize operation if necessary
        if ((usedROIs & storedMask[currentROI]) == 0) {
            usedROIs |= storedMask[currentROI];
            initCurrentROI();
        }

        // Other clipboards' undo state is dropped before this edit becomes the one to undo.
        user.resetAllClipboardsUndo();
        isDirty = true;
        hasUndo = true;
        hasRedo = false;

        try {
            undoClipboard.initializePutting();

            int xMin, xMax, yMin, yMax, zMin, zMax;
            editingDisabled = true;

            if (isBox) {

                // The box covers exactly boxLength offsets. Length 5: round(2.5) = 3, so xMin = -3
                // and xMax = 1, giving 5 values. Length 4: xMin = -2 and xMax = 1.
                xMin = -(int) Math.round(boxLength / 2.0);
                yMin = -(int) Math.round(boxWidth / 2.0);
                zMin = -(int) Math.round(boxThickness / 2.0);
                xMax = boxLength + xMin - 1;
                yMax = boxWidth + yMin - 1;
                zMax = boxThickness + zMin - 1;

                int dataPoint = 0;
                byte byteToMove;
                double dx, dy, dz;

                // visible picks the plane: 0 is xy at zInt, 1 is xz at yInt, 2 is yz at xInt.
                if (visible == 0) {
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, coordinate.zInt, coordinate.zInt, visible);

                    // Every voxel of the plane, except the last row and column, is saved and
                    // written back, so the undo copy covers the whole plane and not just the
                    // shape.
                    for (int y = 0; y < yDim - 1; y++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * y + xDim * yDim * coordinate.zInt;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = coordinate.xInt - x;
                            dy = coordinate.yInt - y;
                            dz = 0;
                            // dx is coordinate - x, so a positive offset lies before the centre.
                            // The fixed axis has offset 0, so the box only shows when that axis's
                            // range includes 0; a thickness of 0 draws nothing.
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 1) {
                    setUndoDimensions(0, xDim - 2, coordinate.yInt, coordinate.yInt, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * coordinate.yInt + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = coordinate.xInt - x;
                            dy = 0;
                            dz = coordinate.zInt - z;
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 2) {
                    setUndoDimensions(coordinate.xInt, coordinate.xInt, 0, yDim - 2, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int y = 0; y < yDim - 1; y++) {
                            dataPoint = coordinate.xInt + xDim * y + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            dx = 0;
                            dy = coordinate.yInt - y;
                            dz = coordinate.zInt - z;
                            if (dx >= xMin && dx <= xMax && dy >= yMin && dy <= yMax && dz >= zMin && dz <= zMax) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
            }
            else if (isSphere) {
                Coordinate thisCoordinate = new Coordinate();
                Coordinate pixelCoordinate = new Coordinate();
                Volume volume = user.getBaseVolume();
                double xPixelDim = volume.getXSize();
                double yPixelDim = volume.getYSize();
                double zPixelDim = volume.getZSize();
                // The centre and pixels are scaled by voxel size, so sphereRadius is in physical
                // units rather than voxels.
                thisCoordinate.setValues(coordinate.xInt * xPixelDim, coordinate.yInt * yPixelDim, coordinate.zInt * zPixelDim);
                double radius = sphereRadius;

                int dataPoint = 0;
                byte byteToMove;
                if (visible == 0) {
                    setUndoDimensions(0, xDim - 2, 0, yDim - 2, coordinate.zInt, coordinate.zInt, visible);

                    for (int y = 0; y < yDim - 1; y++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * y + xDim * yDim * coordinate.zInt;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(x * xPixelDim, y * yPixelDim, coordinate.zInt * zPixelDim);
                            // Membership is tested at voxel corners in physical space, and a
                            // distance equal to the radius counts as inside.
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 1) {
                    setUndoDimensions(0, xDim - 2, coordinate.yInt, coordinate.yInt, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int x = 0; x < xDim - 1; x++) {
                            dataPoint = x + xDim * coordinate.yInt + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(x * xPixelDim, coordinate.yInt * yPixelDim, z * zPixelDim);
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
                else if (visible == 2) {
                    setUndoDimensions(coordinate.xInt, coordinate.xInt, 0, yDim - 2, 0, zDim - 2, visible);

                    for (int z = 0; z < zDim - 1; z++) {
                        for (int y = 0; y < yDim - 1; y++) {
                            dataPoint = coordinate.xInt + xDim * y + xDim * yDim * z;
                            //Save data before adding the shape
                            byteToMove = maskBuffer.get(dataPoint);
                            undoClipboard.put(byteToMove);

                            pixelCoordinate.setValues(coordinate.xInt * xPixelDim, y * yPixelDim, z * zPixelDim);
                            if (thisCoordinate.distance(pixelCoordinate) <= radius) {
                                byteToMove = (byte) (byteToMove | storedMask[currentROI]);
                            }
                            maskBuffer.put(dataPoint, byteToMove);
                        }
                    }
                }
            }

            // Listeners are told only on success; on failure, finishPutting is skipped as well.
            undoClipboard.finishPutting();
            editingDisabled = false;
            user.roiHasChanged(rois[currentROI], "added");
        }
        catch (Exception e) {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if (AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
            editingDisabled = false;
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
        }
    }

	/**
	 * Adds a cube or sphere shape to the ROI Mask.
	 * @param _startPoint the center point of the shape, in base volume voxels.
	 * @param _sliceDirection the slice direction recorded for undo.
	 * @param _xRadius the shape width in base volume voxels.
	 * @param _yRadius the shape height in base volume voxels.
	 * @param _zRadius the shape depth in base volume voxels.
	 * @param _radius radius in mm of the sphere.
	 * @param _isCube true if we will add a cube shape.
	 * @param _isSphere true if we will add a sphere shape.
	 */
	public void addShape(Coordinate _startPoint, int _sliceDirection, final int _xRadius, final int _yRadius, final int _zRadius,
			double _radius, final boolean _isCube, final boolean _isSphere) {

		// The buffer is created on demand through the user; if it is still null afterwards, the
		// shape is dropped without notice.
		if(maskBuffer == null) {
			user.makeROIFileBuffer();
			if(maskBuffer == null) { return; }
		}

		// The first edit of an ROI marks its bit in usedROIs and initializes it before any voxel
		// changes.
		if((usedROIs & storedMask[currentROI]) == 0) {
			//The current ROI must be added to the used ROI list
			usedROIs |= storedMask[currentROI];
			initCurrentROI();
		}

		// Undo reset and flags are set on the caller's thread before the worker starts, so hasUndo
		// is already true even if the worker later aborts.
		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;

		// Copied into a final local so the anonymous Runnable can read it.
		final double radius = _radius;

		//The add shape operation runs on its own thread.
		(new Thread(new Runnable() {
			public void run() {
				//Set this for the duration of this runnable -- after which the progress bar will be closed
				ProgressBar pb = new ProgressBar(pbListener, "Adding ROI");

				try {
					int oneDVoxelIndex;
					byte oneDVoxelByte;
					int v, w, y, z;
					undoClipboard.initializePutting();
					// editingDisabled stays true until the worker finishes or fails; both catch
					// blocks clear it.
					editingDisabled = true;

					if(_isCube) {
						int zDist, yDist, xDist;
						int minZ, minY, minX, maxZ, maxY, maxX;
						int startZ, endZ;
						//Determine the offsets of the shape from the start point
						minZ = -1 * (int)Math.round((double)_zRadius / 2.0);
						// Offsets give a box exactly radius voxels wide: for radius 5, round(2.5)
						// = 3, so min = -3 and max = 1.
						minY = -1 * (int)Math.round((double)_yRadius / 2.0);
						minX = -1 * (int)Math.round((double)_xRadius / 2.0);
						maxZ = minZ + _zRadius - 1;
						maxY = minY + _yRadius - 1;
						maxX = minX + _xRadius - 1;
						//Determine the affected slices
						startZ = Math.max(0, _startPoint.zInt + minX);
						endZ = Math.min(zDim - 2, _startPoint.zInt + maxZ);
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, startZ, endZ, _sliceDirection);
						//Initialize variables
						pb.init(0, 0, (endZ - startZ - 1));
						for(z = startZ; z <= endZ; z++) {
							pb.setValue(z - startZ);
							// Distances are start minus voxel, so with offsets -3..1 the box
							// covers start-1 through start+3.
							zDist = _startPoint.zInt - z;//distance in z voxels from the start point
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								yDist = _startPoint.yInt - y;//distance in y voxels from the start point
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									xDist = _startPoint.xInt - w;//distance in x voxels from the start point
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									// Every voxel of the affected slices is copied to the undo
									// clipboard and written back, changed or not, in loop order.
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									/*
									 * Create the shape by adding ROI values to voxels.
									 */
									if(xDist >= minX && xDist <= maxX && yDist >= minY && yDist <= maxY && zDist >= minZ && zDist <= maxZ) {
										// OR adds only the current ROI bit; bits of other ROIs in
										// the same voxel are kept.
										oneDVoxelByte |= storedMask[currentROI];
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(_isSphere) {
						Coordinate oneDCoord = new Coordinate();
						Coordinate startPointCoord = new Coordinate();
						Volume baseVolume = user.getBaseVolume();
						double thickX = baseVolume.getXSize();
						double thickY = baseVolume.getYSize();
						double thickZ = baseVolume.getZSize();
						// The start point is scaled by the voxel sizes so that distances are
						// compared in mm against the mm radius.
						startPointCoord.setValues(_startPoint.xInt * thickX, _startPoint.yInt * thickY, _startPoint.zInt * thickZ);
						//The radius is in millimeters, so the coordinates are scaled by the voxel sizes.
						int shapeRad, minZ, maxZ;
						//Determine the affected slices
						shapeRad = Math.round(_zRadius);
						minZ = Math.max(0, _startPoint.zInt - shapeRad);
						maxZ = Math.min(zDim - 2, _startPoint.zInt + shapeRad);
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, minZ, maxZ, _sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxZ - minZ - 1));
						for(z = minZ; z <= maxZ; z++) {
							pb.setValue(z - minZ);
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								//The x direction distances
								for(v = 0; v < xDim - 1; v++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									oneDVoxelIndex = v + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//Determine the scaled coordinates of the voxel.
									oneDCoord.setValues(v * thickX, y * thickY, z * thickZ);
									//If the coordinate is inside the sphere, add the ROI value
									if(startPointCoord.distance(oneDCoord) <= radius) {
										// Voxels exactly at the radius are included.
										oneDVoxelByte |= storedMask[currentROI];
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					}

					//All done
					pb.setValue(pb.getMax());
					undoClipboard.finishPutting();
					editingDisabled = false;
					// Listeners are told only after a full pass. On abort or error the mask may be
					// partly edited and no change is reported.
					user.roiHasChanged(rois[currentROI], "added");
				} catch(KillException k) {
					// An abort while closing prints the same message as a failure but shows no
					// dialog.
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if(AppLogger.isDebugEnabled()) {
						k.printStackTrace(System.err);
					}
					pb.setValue(pb.getMax());
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if(AppLogger.isDebugEnabled()) {
						e.printStackTrace(System.err);
					}
					editingDisabled = false;
					pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		})).start();
	}

	/**
	 * Propagates the selected ROI shapes of a slice through a range of slices.
	 * @param _sliceDirection the direction to propagate.
	 * @param minIndex the starting index, or the minimum axial, coronal, or sagittal number to propagate to.
	 * @param maxIndex the ending index, or the maximum axial, coronal, or sagittal number to propagate to.
	 */
	public void propogate(int _sliceDirection, final int minIndex, final int maxIndex) {

		boolean multiSelect = isMultiSelected();
		//The highest selected ROI.
		int j = 0;
		if(!multiSelect) {
			for(int i = 0; i < 8; i++) {
				if((selectedROIs >> i) != 0) { j = i; }
			}
		}
		// In single-select mode selectedNumF picks which ROI's shape data is read, but the bit
		// written is always currentROI.
		final int selectedNumF = j;

		if(maskBuffer == null) {
			user.makeROIFileBuffer();
			if(maskBuffer == null) { return; }
		}

		// With several ROIs selected, no ROI is added to usedROIs here.
		if(!multiSelect && (usedROIs & storedMask[currentROI]) == 0) {
			//The current ROI must be added to the used ROI list
			usedROIs |= storedMask[currentROI];
			initCurrentROI();
		}

		user.resetAllClipboardsUndo();
		isDirty = true;
		hasUndo = true;
		hasRedo = false;

		final int sliceDirection = _sliceDirection;//0 = Axial, 1 = Coronal, 2 = Sagittal

		//The propagation operation runs on its own thread.
		(new Thread(new Runnable() {
			public void run() {
				//Set this for the duration of this runnable -- after which the progress bar will be closed
				ProgressBar pb = new ProgressBar(pbListener, "Propagating ROI");

				try {
					int v, w, x, y, z;
					int oneDVoxelIndex;
					byte oneDVoxelByte;
					undoClipboard.initializePutting();
					editingDisabled = true;

					if(sliceDirection == 0) {//0 == Axial
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, minIndex, maxIndex, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through z (axials)
						for(z = minIndex; z <= maxIndex; z++) {
							pb.setValue(z - minIndex);
							//The y direction distances
							for(y = 0; y < yDim - 1; y++) {
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									// Shape data holds one slice indexed by in-plane position, so
									// the same pattern is ORed into every slice from minIndex to
									// maxIndex.
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										// Bit 0x10 of a shape byte marks an inside pixel. (s &
										// 0x10) >>> 4 gives 0 or 1, which is shifted to bit v;
										// e.g. s = 0x13 with v = 2 sets 0x04.
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												//The 0x10 bit of the shape data is moved to the bit of the ROI.
												oneDVoxelByte |= ((axialROIShapeData[v][w + xDim * y] & 0x10 & 0xff) >>> 0x4) << v;
											}
										}
									} else {
										//The 0x10 bit of the shape data is moved to the bit of the current ROI.
										oneDVoxelByte |= ((axialROIShapeData[selectedNumF][w + xDim * y] & 0x10 & 0xff) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(sliceDirection == 1) {//1 == Coronal
						//Set the undo/redo dimensions
						setUndoDimensions(0, xDim - 2, minIndex, maxIndex, 0, zDim - 2, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through y (coronals)
						for(y = minIndex; y <= maxIndex; y++) {
							pb.setValue(y - minIndex);
							//The z direction distances
							for(z = 0; z < zDim - 1; z++) {
								//The x direction distances
								for(w = 0; w < xDim - 1; w++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									oneDVoxelIndex = w + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												// Coronal shape data is an x-by-z plane with rows of
												// length xDim.
												oneDVoxelByte |= ((coronalROIShapeData[v][w + xDim * z] & 0x10) >>> 0x4) << v;
											}
										}
									} else {
										oneDVoxelByte |= ((coronalROIShapeData[selectedNumF][w + xDim * z] & 0x10) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					} else if(sliceDirection == 2) {//2 == Sagittal
						//Set the undo/redo dimensions
						setUndoDimensions(minIndex, maxIndex, 0, yDim - 2, 0, zDim - 2, sliceDirection);
						//Initialize variables
						pb.init(0, 0, (maxIndex - minIndex - 1));
						//Loop through x (sagittals)
						for(x = minIndex; x <= maxIndex; x++) {
							pb.setValue(x - minIndex);
							//The z direction distances
							for(z = 0; z < zDim - 1; z++) {
								//The y direction distances
								for(y = 0; y < yDim - 1; y++) {
									//Abort if closing.
									if(user.isClosing()) {
										throw new KillException();
									}
									// Sagittal fixes x at the loop slice; its shape data is a
									// y-by-z plane with rows of length yDim.
									oneDVoxelIndex = x + xDim * y + xDim * yDim * z;
									oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
									//Keep copy of undo ROI Mask Voxel
									undoClipboard.put(oneDVoxelByte);
									//If multiple ROIs are selected, then use only those,
									//else use only the current ROI.
									if(multiSelect) {
										for(v = 0; v < 8; v++) {
											if(isSelected(v)) {
												oneDVoxelByte |= ((sagittalROIShapeData[v][y + yDim * z] & 0x10) >>> 0x4) << v;
											}
										}
									} else {
										oneDVoxelByte |= ((sagittalROIShapeData[selectedNumF][y + yDim * z] & 0x10) >>> 0x4) << currentROI;
									}
									maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
								}
							}
						}
					}

					//All done
					pb.setValue(pb.getMax());
					undoClipboard.finishPutting();
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "propagated");
				} catch(KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if(AppLogger.isDebugEnabled()) {
						k.printStackTrace(System.err);
					}
					pb.setValue(pb.getMax());
					editingDisabled = false;
				} catch(Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if(AppLogger.isDebugEnabled()) {
						e.printStackTrace(System.err);
					}
					editingDisabled = false;
					pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				}
			}
		})).start();
	}

	/**
	 * Make threshold ROI for a single slice only.
	 * @param sliceIndex The slice index within the sliceDirection.
	 * @param sliceDirection The direction to make the ROI.
	 *  (0 = Axial, 1 = Coronal, 2 = Sagittal)
	 * @param threshold the threshold value
	 * @param exclude0 true if zero value should be excluded from the ROI defined by the threshold
	 */
	public void makeThresholdROI(int sliceIndex, int sliceDirection, double threshold, boolean exclude0) {
		// One axis collapses to sliceIndex while the others span 0 to dim-2. A direction outside
		// 0-2 leaves the whole volume.
		int minX, maxX, minY, maxY, minZ, maxZ;
		minX = minY = minZ = 0;
		maxX = xDim - 2;
		maxY = yDim - 2;
		maxZ = zDim - 2;
		//Depending on the direction the values change
		if(sliceDirection == 0) {
			maxZ = sliceIndex;
			minZ = sliceIndex;
		} else if(sliceDirection == 1) {
			maxY = sliceIndex;
			minY = sliceIndex;
		} else if(sliceDirection == 2) {
			maxX = sliceIndex;
			minX = sliceIndex;
		}
		//Then call doMakeThreshold
		if(!doMakeThresholdROI(minX, maxX, minY, maxY, minZ, maxZ, threshold, exclude0) && user != null) {
			// A warning is given only when nothing was found and a user exists.
			System.err.println("No data was found in that range!");
			user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
		}
	}

	/**
	 * Make threshold ROI over the whole volume.
	 * @param threshold threshold value
	 * @param exclude0 true if zero value should be excluded from the ROI defined by the threshold
	 */
	public void makeThresholdROI(final double threshold, final boolean exclude0) {
		//The threshold operation runs on its own thread.
		(new Thread(new Runnable() {
			// Runs on a new thread, unlike the single-slice version, which runs on the caller's
			// thread.
			public void run() {
				//Then call doMakeThreshold
				if(!doMakeThresholdROI(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, threshold, exclude0) && user != null) {
					System.err.println("No data was found in that range!");
					user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
				}
			}
		})).start();
	}

	/**
	 * Two dimensional open operation: an erosion followed by a dilation.
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection the slice direction (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 */
	public void open2D(int sliceIndex, int sliceDirection, int kernelSize) {
		// Only the first step is asked to record undo; the second is passed false.
		erode2D(sliceIndex, sliceDirection, kernelSize, true);
		// With false, dilate2D neither resets clipboards nor records prior bytes.
		dilate2D(sliceIndex, sliceDirection, kernelSize, false);
	}

	/**
	 * Two dimensional close operation: a dilation followed by an erosion.
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection the slice direction (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 */
	public void close2D(int sliceIndex, int sliceDirection, int kernelSize) {
		dilate2D(sliceIndex, sliceDirection, kernelSize, true);
		erode2D(sliceIndex, sliceDirection, kernelSize, false);
	}

	/**
	 * Two dimensional dilate operations
	 * 
	 * @param sliceIndex the slice to operate on.
	 * @param sliceDirection direction of the slice (0,1,2 => axial, coronal, sagittal)
	 * @param kernelSize the kernel size
	 * @param hasUndo true if this operation should be recorded for undo
	 */
	public void dilate2D(int sliceIndex, int sliceDirection, int kernelSize, boolean hasUndo) {
		try {
			int[] oneDROIShapeData;
			int w, h;
			int i, j;
			// Integer division: a kernel of 5 gives radius 2, and an even size of 4 also gives 2.
			int kOffset = kernelSize / 2;
			int minX, maxX, minY, maxY, minZ, maxZ;
			minX = minY = minZ = 0;
			maxX = xDim - 2;
			maxY = yDim - 2;
			maxZ = zDim - 2;
			//Depending on the direction the values change
			if(sliceDirection == 0) {
				maxZ = sliceIndex;
				minZ = sliceIndex;
			} else if(sliceDirection == 1) {
				maxY = sliceIndex;
				minY = sliceIndex;
			} else if(sliceDirection == 2) {
				maxX = sliceIndex;
				minX = sliceIndex;
			}

			//Initialize a few things
			byte oneDVoxelByte, newOneDVoxelByte;
			int oneDVoxelIndex;
			if(hasUndo) {
				user.resetAllClipboardsUndo();
				// The undo direction is always recorded as 0, whatever sliceDirection is.
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				undoClipboard.initializePutting();
			}
			isDirty = true;
			// The field is set even when the parameter of the same name is false.
			this.hasUndo = true;
			this.hasRedo = false;
			editingDisabled = true;

			// ROI edges are turned on so the dilation is visible.
			if(!user.isShowingROI()) {
				user.setShowROIEdge(true);
			}

			//Select the work buffer of the view direction.
			oneDROIShapeData = null;
			// A direction other than 0-2 leaves this null, so the clearing loop throws and the
			// error dialog is shown.
			if(sliceDirection == 0) {
				oneDROIShapeData = xyBuffer;
			} else if(sliceDirection == 1) {
				oneDROIShapeData = xzBuffer;
			} else if(sliceDirection == 2) {
				oneDROIShapeData = yzBuffer;
			}
			for(h = 0; h < oneDROIShapeData.length; h++) {
				oneDROIShapeData[h] = 0x0;
			}

			oneDVoxelIndex = 0;
			//Perform the dilation with a diamond-shaped kernel within the slice.
			if(sliceDirection == 0) {//Axial view - xy
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				// The first pass only reads the mask and stamps kernels into the work buffer, and
				// the second pass ORs the result back. Voxels set by this call therefore never
				// seed more growth in the same call.
				for(j = minY; j <= maxY; j++) {
					for(i = minX; i <= maxX; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}

						oneDVoxelIndex = i + xDim * j + xDim * yDim * sliceIndex;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										// Diamond kernel |x|+|y| <= kOffset: radius 1 covers 5
										// pixels, radius 2 covers 13.
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											// Neighbours are clipped to the slice; the work buffer
											// rows are xDim long.
											if(i + x >= 0 && i + x <= maxX && j + y >= 0 && j + y <= maxY) {
												oneDROIShapeData[i + x + (j + y) * xDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minY; j <= maxY; j++) {
					for(i = minX; i <= maxX; i++) {
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							// Only selected ROIs grow, and OR below only adds bits, never clears
							// them.
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * xDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						//Add the dilated bits to the ROI Mask
						oneDVoxelIndex = i + xDim * j + xDim * yDim * sliceIndex;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			} else if(sliceDirection == 1) {//Coronal view - xz
				//xz is used
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minX; i <= maxX; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}
						oneDVoxelIndex = i + xDim * sliceIndex + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											// Here the second in-plane axis is z, clipped to maxZ.
											if(i + x >= 0 && i + x <= maxX && j + y >= 0 && j + y <= maxZ) {
												oneDROIShapeData[i + x + (j + y) * xDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minX; i <= maxX; i++) {
						//Add the dilated bits to the ROI Mask
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * xDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						oneDVoxelIndex = i + xDim * sliceIndex + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			} else {//Sagittal view - yz
				//yz is used
				for(h = 0; h < oneDROIShapeData.length; h++) {
					oneDROIShapeData[h] = 0x0;
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minY; i <= maxY; i++) {
						//Abort if closing.
						if(user.isClosing()) {
							throw new KillException();
						}

						// Sagittal slices fix x at sliceIndex; i runs over y and j over z.
						oneDVoxelIndex = sliceIndex + xDim * i + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						if(hasUndo) {
							undoClipboard.put(oneDVoxelByte);
						}
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDVoxelByte & storedMask[w]) != 0) {
								//Diamond-shaped kernel of radius kOffset
								for(int y = -1 * kOffset; y <= kOffset; y++) {
									for(int x = -1 * kOffset; x <= kOffset; x++) {
										if((Math.abs(x) + Math.abs(y)) <= kOffset) {
											if(i + x >= 0 && i + x <= maxY && j + y >= 0 && j + y <= maxZ) {
												// The yz work buffer uses rows of length yDim.
												oneDROIShapeData[i + x + (j + y) * yDim] |= storedMask[w];
											}
										}
									}
								}
							}
						}
					}
				}
				for(j = minZ; j <= maxZ; j++) {
					for(i = minY; i <= maxY; i++) {
						//Add the dilated bits to the ROI Mask
						newOneDVoxelByte = 0x0;
						for(w = 0; w < 8; w++) {
							if((selectedROIs & storedMask[w]) != 0 && (oneDROIShapeData[j * yDim + i] & storedMask[w]) != 0) {
								newOneDVoxelByte |= storedMask[w];
							}
						}
						oneDVoxelIndex = sliceIndex + xDim * i + xDim * yDim * j;
						oneDVoxelByte = maskBuffer.get(oneDVoxelIndex);
						oneDVoxelByte |= newOneDVoxelByte;
						maskBuffer.put(oneDVoxelIndex, oneDVoxelByte);
					}
				}
			}
			if(hasUndo) {
				undoClipboard.finishPutting();
			}
			editingDisabled = false;
			// The change is reported for currentROI even when several ROIs were dilated.
			user.roiHasChanged(rois[currentROI], "dilated 2D");
		} catch(KillException k) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + k.getMessage());
			if(AppLogger.isDebugEnabled()) {
				k.printStackTrace(System.err);
			}
			// An abort while closing shows no dialog.
			editingDisabled = false;
		} catch(Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if(AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
	}

	/**
	 * Perform a 3D Open, which is a 3D erosion followed by a 3D dilation
	 * @param kernel the kernel size of the structuring element
	 * @see doErode3D
	 * @see doDilate3D
	 */
	public void open3D(final int kernel) {
		(new Thread(new Runnable() {
			// Erosion and dilation run in sequence on one new thread, so the dilation sees the
			// eroded mask; only the erosion records undo.
			public void run() {
				doErode3D(kernel, true);
				doDilate3D(kernel, false);
			}
		})).start();
	}
	
	//in-place close operation: dilate, then erode
	public void close3D(final int kernel)
	{
		// Both steps run in order on one thread. Only the dilation records undo, so one undo
		// restores the mask from before the close.
		new Thread(new Runnable(){public void run(){
			doDilate3D(kernel,true);
			doErode3D(kernel,false);
		}}).start();
	}
	
	//in-place dilate operation
	public void dilate3D(final int kernel)
	{
		// Returns at once; the work runs on a new thread, with editingDisabled true while it runs.
		new Thread(new Runnable(){public void run(){
			doDilate3D(kernel, true);
		}}).start();
	}
	
	//in-place dilate operation
	public void doDilate3D(int kernel, boolean makeUndo)
	{
		ProgressBar pb       = null;
		
		try
		{
			int        i, j, ji, x, y, z, index, bit;
			byte       maskByte;
			// Radius of the city-block diamond. Kernel 3 gives radius 1, which is the voxel plus
			// its 6 face neighbours. Kernel 5 gives radius 2, which is 25 voxels. Kernels 4 and 5
			// behave alike, and kernel 1 changes nothing.
			int kernRadius = kernel/2;
			
			// Every axis is scanned from 0 to dim-2 inclusive, so the last index on each axis is
			// never read or written here.
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			
			// Growth is collected in labelBuffer while seeds are read from maskBuffer. Voxels
			// added in this pass therefore do not seed further growth within the same pass.
			ByteBuffer buff = labelBuffer;

			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				// Undo bytes are recorded in z, then y, then x order over these same bounds, one
				// byte per voxel, before anything is changed.
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
			
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			pb = new ProgressBar(pbListener, "Dilating");
			pb.init(0, 0, zDim);
			pb.setForceStart();
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			clearStorageBuffer();
			
			for(z=zMin;z<=zMax;z++)
			{
				
				pb.setValue(z);
				
				for(y=yMin;y<=yMax;y++)
				{
					
					for(x=xMin;x<=xMax;x++)
					{
	
						// Checked for every voxel, so closing stops the work within one voxel's
						// neighbourhood.
						if(user.isClosing())
							throw(new KillException());
						
						// X varies fastest. For example, with xDim = yDim = 256, voxel (1,2,3) is
						// at 1 + 512 + 196608 = 197121.
						index = x + xDim*y + xDim * yDim * z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						//Do we have any selected voxels here?
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0)//a selected bit
							{
								if((maskByte & storedMask[bit]) != 0)//we have a selected ROI voxel here
								{
									//go through the neighborhood, add this bit to each voxel
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										int zoffset = (z+i) * xDim * yDim;
									
										for(j=-1*kernRadius;j<=kernRadius;j++)
										{
											int yoffset = (y+j) * xDim;
										
											for(ji=-1*kernRadius;ji<=kernRadius;ji++)
											{
												//diamond-shaped kernel (city-block distance)
												if(Math.abs(j)+Math.abs(ji)+Math.abs(i) > kernRadius) continue;
										
												// Neighbours outside the scanned range are skipped,
												// so growth stops at dim-2 on each axis.
												if(x+ji >= 0 && x+ji <= xMax && y+j >= 0 && y+j <= yMax && z+i >= 0 && z+i <= zMax)
												{
													int buffIndex = (x+ji) + yoffset + zoffset;
													byte buffVoxel = buff.get(buffIndex);
													buff.put(buffIndex, (byte)(buffVoxel | storedMask[bit]));
													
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
			//merge the dilated voxels into the mask
			
			for(z=zMin;z<=zMax;z++)
			{
				
				int zoffset = xDim * yDim * z;
				
				for(y=yMin;y<=yMax;y++)
				{
					
					int yoffset = xDim * y;
					
					for(x=xMin;x<=xMax;x++)
					{
	
						index = x + yoffset + zoffset;
						maskByte = maskBuffer.get(index);
						
						// OR keeps every existing bit, including those of unselected ROIs.
						maskBuffer.put(index, (byte)(maskByte | buff.get(index)));
	
						
					}
				}
			}
	
			if (makeUndo) undoClipboard.finishPutting();
			
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"dilated 3D");
					
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
			
			editingDisabled = false;
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
		finally
		{
			// This also runs after success, so roiHasChanged is called a second time, with null.
			user.roiHasChanged(rois[currentROI],null);
			
			pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}
		
		editingDisabled = false;	
		
	}
		
	//in-place erode operation
	public void erode3D(final int kernel)
	{
		new Thread(new Runnable(){public void run(){
			doErode3D(kernel,true);
		}}).start();
	}
 	
	//in-place erode operation
	public void doErode3D(int kernel,boolean makeUndo)
	{

		ProgressBar pb       = null;
		
		try
		{
			int        i, j, ji, x, y, z, index, bit;
			byte       maskByte;
			int kernRadius = kernel/2;
			
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			
			// Voxels to remove are marked in labelBuffer while neighbours are read from
			// maskBuffer. The mask is not changed until the second pass, so removals do not
			// cascade within one pass.
			ByteBuffer buff = labelBuffer;

			
			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
		
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			pb = new ProgressBar(pbListener, "Eroding");
			pb.init(0, 0, zDim);
			pb.setForceStart();
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			clearStorageBuffer();
			
			for(z=zMin;z<=zMax;z++)
			{
				
				pb.setValue(z);
				
				for(y=yMin;y<=yMax;y++)
				{
					
					for(x=xMin;x<=xMax;x++)
					{
	
						if(user.isClosing())
							throw(new KillException());
						
						index = x + xDim*y + xDim * yDim * z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						//Do we have any selected voxels here?
						bitLoop:
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0)//a selected bit
							{
								if((maskByte & storedMask[bit]) != 0)//we have a selected ROI voxel here
								{
									//go through the neighborhood, look for a voxel outside this ROI
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										int zoffset = (z+i) * xDim * yDim;
									
										for(j=-1*kernRadius;j<=kernRadius;j++)
										{
											int yoffset = (y+j) * xDim;
										
											for(ji=-1*kernRadius;ji<=kernRadius;ji++)
											{
												//diamond-shaped kernel (city-block distance)
												if(Math.abs(j)+Math.abs(ji)+Math.abs(i) > kernRadius) continue;
										
												// A neighbour outside the scanned range never counts
												// as outside the ROI. Voxels on the range border are
												// therefore not eroded from that side.
												if(x+ji >= 0 && x+ji <= xMax && y+j >= 0 && y+j <= yMax && z+i >= 0 && z+i <= zMax)
												{
													int buffIndex = (x+ji) + yoffset + zoffset;
													byte maskVal = maskBuffer.get(buffIndex);
													
													if ((maskVal & storedMask[bit]) == 0)
													{
														buff.put(index, (byte)(buff.get(buffIndex) | storedMask[bit]));
														//stop at the first neighbor outside this ROI; the remaining bits are not checked
														break bitLoop;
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
			//remove the eroded voxels from the selected ROIs
			
			for(z=zMin;z<=zMax;z++)
			{
				
				int zoffset = z * xDim * yDim;
				
				for(y=yMin;y<=yMax;y++)
				{
					
					int yoffset = y * xDim;
					
					for(x=xMin;x<=xMax;x++)
					{
	
						// Starts with all bits kept and clears only the bits that are both
						// selected and marked. For example, if ROI bits 0 and 2 are selected and
						// only bit 2 is marked, the mask is 0xFB.
						byte mask = (byte)0xFF;
						index = x + yoffset + zoffset;
						for(j=0; j<8; j++)
							if((selectedROIs & storedMask[j]) != 0 && (buff.get(index) & storedMask[j]) != 0)
								mask &= ~storedMask[j];
						
						maskByte = maskBuffer.get(index);
		
						maskBuffer.put(index, (byte)(maskByte & mask));
	
						
					}
				}
			}
	
			if (makeUndo) undoClipboard.finishPutting();
			
			// If the returned byte differs from selectedROIs, the bits it lacks are cleared from
			// usedROIs, and the selection is trimmed to the used set.
			maskByte = isEmptyOf(selectedROIs);
			if(maskByte != selectedROIs)
			{
				isDirty = true;
				usedROIs &= maskByte;
				selectedROIs &= usedROIs;
			}
	
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"eroded 3D");
			
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		}
		finally
		{
			user.roiHasChanged(rois[currentROI],null);
			
			pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}
		
		editingDisabled = false;		
		
	}

	
	//Erode the selected ROI(s) within one slice
	//axis: 0 = z fixed (xy plane), 1 = y fixed (xz plane), 2 = x fixed (yz plane)
	public void erode2D(int sliceIndex, int axis, int kernel, boolean makeUndo)
	{
		try
		{
			int        i, j, x, y, z, index, bit;
			byte       maskByte, mask;
			int kernRadius = kernel/2;
			
			int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
			
			// The chosen axis is pinned to sliceIndex; the other two keep the 0..dim-2 range.
			if (axis == 0) { zMin = sliceIndex; zMax = sliceIndex; }
			else if (axis == 1) { yMin = sliceIndex; yMax = sliceIndex; }
			else if (axis == 2) { xMin = sliceIndex; xMax = sliceIndex; }
			
			if (makeUndo)
			{
				user.resetAllClipboardsUndo();
				setUndoDimensions(xMin,xMax,yMin,yMax,zMin,zMax,0);
				undoClipboard.initializePutting();
			}
			
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
		
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			// An axis outside 0..2 leaves buff null. The resulting exception is caught below and
			// reported as a failed operation.
			int[] buff = null;
			if (axis == 0) buff = xyBuffer;
			else if (axis == 1) buff = xzBuffer;
			else if (axis == 2) buff = yzBuffer;
			
			for (i=0; i < buff.length; i++)
				buff[i] = 0;
			
			if (axis == 0)
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(y=yMin;y<=yMax;y++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						// Undo bytes follow the scan order of this branch: y then x here, z then x
						// for axis 1, and z then y for axis 2.
						index = x + xDim*y + xDim*yDim*sliceIndex;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										// 2D diamond in the slice plane. Kernel 3 gives the 4 edge
										// neighbours.
										if(Math.abs(j)+Math.abs(i) <= kernRadius && x+i >= 0 && x+i <= xMax && y+j >= 0 && y+j <= yMax
												&& (maskBuffer.get((x+i) + xDim*(y+j) + xDim*yDim*sliceIndex) & storedMask[bit]) == 0)
										{
											// OR-ing storedMask[7] (-128) into an int sets all
											// high bits. Testing with & against the same
											// sign-extended value still isolates that bit.
											buff[x + y*xDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(y=yMin;y<=yMax;y++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[y*xDim + x] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = x + xDim*y + xDim*yDim*sliceIndex;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			else if (axis == 1)
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(z=zMin;z<=zMax;z++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						index = x + xDim*sliceIndex + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										if(Math.abs(j)+Math.abs(i) <= kernRadius && x+i >= 0 && x+i <= xMax && z+j >= 0 && z+j <= zMax
												&& (maskBuffer.get((x+i) + xDim*sliceIndex + xDim*yDim*(z+j)) & storedMask[bit]) == 0)
										{
											buff[x + z*xDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(z=zMin;z<=zMax;z++)
				{
					for(x=xMin;x<=xMax;x++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[z*xDim + x] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = x + xDim*sliceIndex + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			else
			{
				for (i=0; i < buff.length; i++)
					buff[i] = 0;
				
				//mark ROI voxels that have a neighbor outside their ROI
				for(z=zMin;z<=zMax;z++)
				{
					for(y=yMin;y<=yMax;y++)
					{
						if(user.isClosing())
							throw(new KillException());
						
						index = sliceIndex + xDim*y + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						
						if (makeUndo) undoClipboard.put(maskByte);
						
						for(bit=0; bit<8; bit++)
						{
							if((selectedROIs & storedMask[bit]) != 0 && (maskByte & storedMask[bit]) != 0)
							{
								for(j=-1*kernRadius;j<=kernRadius;j++)
								{
									for(i=-1*kernRadius;i<=kernRadius;i++)
									{
										if(Math.abs(j)+Math.abs(i) <= kernRadius && y+i >= 0 && y+i <= yMax && z+j >= 0 && z+j <= zMax
												&& (maskBuffer.get(sliceIndex + xDim*(y+i) + xDim*yDim*(z+j)) & storedMask[bit]) == 0)
										{
											// The yz buffer is laid out with y fastest, using
											// stride yDim rather than xDim.
											buff[y + z*yDim] |= storedMask[bit];
										}
									}
								}
							}
						}
					}
				}
				
				//remove the marked voxels from the selected ROIs
				for(z=zMin;z<=zMax;z++)
				{
					for(y=yMin;y<=yMax;y++)
					{
						mask = (byte)0xFF;
						for(bit=0; bit<8; bit++)
							if((selectedROIs & storedMask[bit]) != 0 && (buff[z*yDim + y] & storedMask[bit]) != 0)
								mask &= ~storedMask[bit];
						
						index = sliceIndex + xDim*y + xDim*yDim*z;
						maskByte = maskBuffer.get(index);
						maskBuffer.put(index, (byte)(maskByte & mask));
					}
				}
			}
			
			if (makeUndo) undoClipboard.finishPutting();
			
			editingDisabled = false;
			
			user.roiHasChanged(rois[currentROI],"eroded 2D");
			
			// Same trimming of usedROIs and selectedROIs as after the 3D erosion, done here after
			// the change has been reported.
			byte compliment = isEmptyOf(selectedROIs);
    		
    		if(compliment != selectedROIs)
    		{
    			isDirty = true;
    			usedROIs &= compliment;
    			selectedROIs &= usedROIs;
    		}
			
		}
		catch(KillException e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
			
			editingDisabled = false;
		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			if(AppLogger.isDebugEnabled())
				e.printStackTrace(System.err);
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
			editingDisabled = false;
		}
		
	}
	
	
	/** Builds a convex hull ROI restricted to one slice (axis 0 = z fixed,
	 * 1 = y fixed, 2 = x fixed), without a progress bar.
	 */
	public void makeConvexHullROI(int sliceIndex, int axis, double thresholdLower, double thresholdUpper,
			boolean excludeZero, boolean within, boolean doRange)
	{
		int xMin = 0, yMin = 0, zMin = 0, xMax = xDim - 2 , yMax = yDim - 2, zMax = zDim - 2;
		
		if (axis == 0) { zMin = sliceIndex; zMax = sliceIndex; }
		else if (axis == 1) { yMin = sliceIndex; yMax = sliceIndex; }
		else if (axis == 2) { xMin = sliceIndex; xMax = sliceIndex; }

		// The delegate takes doRange before excludeZero and within last, which is a different
		// order from this method's parameters. quiet is true, so no progress bar is made and the
		// work runs on the caller's thread.
		doMakeConvexHullROI( xMin, xMax, yMin, yMax, zMin, zMax, thresholdLower, thresholdUpper, 
			doRange, excludeZero, true, within);
		
	}

	/** Builds a convex hull ROI over the whole volume in a background thread.
	 */
	public void makeConvexHullROI(final double thresholdLower, final double thresholdUpper,
		final boolean excludeZero, final boolean within, final boolean doRange)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// quiet is false, so a progress bar is shown.
				doMakeConvexHullROI( 0, xDim - 2 , 0, yDim - 2, 0, zDim - 2, thresholdLower, thresholdUpper, 
					doRange, excludeZero, false, within);
			}
		}).start();

	}
	
	/** Builds a convex hull ROI in the current ROI, either from the selected ROI mask
	 * (within) or from the thresholded image values.
	 */
	public void doMakeConvexHullROI(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, double thresholdLower, double thresholdUpper, 
		boolean doRange, boolean excludeZero, boolean quiet, boolean within)
	{
		if (!user.isShowingROIEdge() && !user.isShowingROIMask())
		{
			user.setShowROIEdge(true);
		}

		if (user.isViewerHideROI())
		{
			user.setViewerHideROI(false);
		}
		
		ProgressBar pb = null;
		
		try
		{
			// If the buffer still cannot be made, the method returns without a message. The
			// finally block still clears editingDisabled.
			if(maskBuffer == null)
			{
				user.makeROIFileBuffer();
				
				if(maskBuffer == null)
					return;
			}
			
			// The first use of the current ROI's bit marks it used and initialises that ROI.
			if((usedROIs & storedMask[currentROI]) == 0)//new ROI
			{
				usedROIs |= storedMask[currentROI];
				
				initCurrentROI();
			}
			
			//disable undoing
			user.resetAllClipboardsUndo();
		
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			editingDisabled = true;
			
			//turn on the ROI edge automatically if we're not showing the ROI
			if (!user.isShowingROI())
				user.setShowROIEdge(true);
			
			// The progress bar exists only when not quiet, which is why the finally block checks
			// it for null.
			if(!quiet)
			{
				pb = new ProgressBar(pbListener, "Making ROI");
				pb.init(0, 0, 1);
				pb.setIndeterminateMode(true);
			}
			
			ConvexHull3D hull = new ConvexHull3D(this);
			
			if (within)
				hull.makeConvexHullROI(quiet);
			else
				hull.makeConvexHull(thresholdLower, thresholdUpper, doRange, excludeZero, quiet);
			
			user.roiHasChanged(rois[currentROI],"created");
			

		}
		catch(Exception e)
		{
			System.err.println("Error accessing work files!");
			System.err.println("Exception: "+e.getMessage());
			
			user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
		}
		finally
		{
			
			//if we created the pb, set it to the max
			if(pb != null)
				pb.setValue(pb.getMax());
			
			editingDisabled = false;
		}

	}
	
	
	public boolean doMakeThresholdROI(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, 
		double thresholdStartValue, boolean makeNewROI)
	{
		// Delegates with the final flag set to false.
		return doMakeThresholdROI(xMin, xMax, yMin, yMax, zMin, zMax, thresholdStartValue, makeNewROI, false);
	}

	// -------------------------------------------------------------------------
	public boolean doMakeThresholdROI(int xMin, int xMax, int yMin, int yMax,
			int zMin, int zMax, double threshold, boolean excludeZeros,
			boolean suppressProgress) {

		boolean foundSomething = false;

		Coordinate tempCoord;
		double xVoxDim, yVoxDim, zVoxDim, value = 0.0;
		int xStart, xFinal, yStart, yFinal, zStart, zFinal;
		Volume currentVolume;
		VoxelDimensions vd;
		ProgressBar pb = null;
		boolean showProgress;
		boolean currentIndexTransformMode, currentWorldTransformMode, worldMode;

		// Makes current values available in these 3 booleans
		currentIndexTransformMode = user.isCurrentIndexTransformMode();
		currentWorldTransformMode = user.isCurrentWorldTransformMode();
		worldMode = user.isWorldMode();

		tempCoord = new Coordinate();
		// ... get voxel dimensions from the base volume
		vd = user.getBaseVolume().getVoxelDimensions();
		xVoxDim = vd.getXSize();
		yVoxDim = vd.getYSize();
		zVoxDim = vd.getZSize();

		// Turn on ROI display to match behaviour of other processes
		if (user.isShowingROIEdge() || user.isShowingROIMask()) {
		} else {
			user.setShowROIEdge(true);
		}
		if (user.isViewerHideROI()) {
			user.setViewerHideROI(false);
		}

		try {
			if (maskBuffer == null) {
				user.makeROIFileBuffer();
				// makeROIFileBuffer is expected to assign maskBuffer. If it is still null, the
				// call gives up before any state has changed.
				if (maskBuffer == null) // file access error
					return false;
			}

			// If current color not used, initialize it and note that it now is
			if ((usedROIs & storedMask[currentROI]) != 0) {
			} else {
				usedROIs |= storedMask[currentROI];
				initCurrentROI();
			}

			// Prepare for making a new undo copy from beginning
			user.resetAllClipboardsUndo();
			// A new edit always allows undo and discards any redo.
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			xStart = xMin;
			yStart = yMin;
			zStart = zMin;
			xFinal = xMax;
			yFinal = yMax;
			zFinal = zMax;
			setUndoDimensions(xStart, xFinal, yStart, yFinal, zStart, zFinal, 0);
			undoClipboard.initializePutting();
			// This is set only after every early return above, so the catch blocks and the success
			// path are the only places that must clear it again.
			editingDisabled = true;
			if (!user.isShowingROI()) {
				user.setShowROIEdge(true);
			}

			// Create the progress bar (if 0 volume, progress
			// bar will not be shown)
			currentVolume = user.getCurrentVolume();
			// This is false when the undo box is one voxel thick on any axis, as in a single-plane
			// call, so plane operations run without a progress bar.
			showProgress = undoXMin != (undoXMax)
					&& undoYMin != (undoYMax)
					&& undoZMin != (undoZMax);
			if (showProgress && suppressProgress == false) {
				pb = new ProgressBar(pbListener, "Making ROI");
				// The range is sized from the full volume, not from the box. With dimensions 11 x
				// 11 x 11 the maximum is 10*10*10 - 1 = 999, and slice 5 reports 500.
				pb.init(0, 0, ((xDim - 1) * (yDim - 1) * (zDim - 1) - 1));
			}

			// Run through all of the indices of the bounding box and
			// update the selected color's bit.
			int xIdx, yIdx, zIdx;
			for (zIdx = zStart; zIdx <= zFinal; zIdx++) {
				if (showProgress && suppressProgress == false) {
					pb.setValue(((xDim - 1) * (yDim - 1) * zIdx));
				}
				for (yIdx = yStart; yIdx <= yFinal; yIdx++) {
					for (xIdx = xStart; xIdx <= xFinal; xIdx++) {
						// Checked on every voxel, so a closing user stops the scan quickly. The
						// undo copy is then left unfinished.
						if (user.isClosing())
							throw new KillException();

						// One byte per voxel, stored x fastest, then y, then z. For example, with
						// xDim 10 and yDim 8, voxel (3, 2, 1) is at 3 + 10*2 + 80*1 = 103.
						final int maskIndex = xIdx + xDim * yIdx + xDim * yDim
								* zIdx;
						final byte maskValue = maskBuffer.get(maskIndex);
						// The old byte goes into the undo copy before any write, so the clipboard
						// holds the pre-operation mask. It is filled in z, y, x order over exactly
						// the box given to setUndoDimensions.
						undoClipboard.put(maskValue);

						// Get the voxel values using localized/nonlocalized manner
						if (worldMode) {
							tempCoord.setValues(xIdx, yIdx, zIdx);
							user.convertIndexToWorldCoordinate(tempCoord);
							if (currentWorldTransformMode) {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, true);
							} else {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, false);
							}
						} else {
							if (currentIndexTransformMode) {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, 0);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, 0);
							}
						}
						// Exclude zeros if directed to do so
						if (value >= threshold && (excludeZeros == false || value != 0)) {
							// The bit is ORed in, so other colors' bits are kept. This method only
							// adds the current color and never clears it.
							maskBuffer.put(maskIndex, (byte) (maskValue | storedMask[currentROI]));
							foundSomething = true;
						}
					}
				}
			}

			// Finalize the undo copy
			undoClipboard.finishPutting();
			editingDisabled = false;
			user.roiHasChanged(rois[currentROI], "created");

			if (showProgress && suppressProgress == false) {
				pb.setValue(pb.getMax());
			}

		} catch (KillException e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			user.showErrorDialog("Problem accessing work files!",
					"Image Operation Failed");
			editingDisabled = false;
		}

		return foundSomething;
	}

	// -------------------------------------------------------------------------
	public void makeRangeROI(int plane, int orientation, double min, double max,
			boolean excludeZerosInROI) {

		int xStart, xFinal, yStart, yFinal, zStart, zFinal; /* undo box */

		xStart = 0;
		yStart = 0;
		zStart = 0;
		// Whole-volume calls cover indices 0 through dim - 2 inclusive on every axis.
		xFinal = xDim - 2;
		yFinal = yDim - 2;
		zFinal = zDim - 2;

		// Orientation 0 limits z to the plane, 1 limits y, and 2 limits x. Any other value keeps
		// the whole volume.
		if (orientation == 0) {
			zStart = plane;
			zFinal = plane;
		} else if (orientation == 1) {
			yStart = plane;
			yFinal = plane;
		} else if (orientation == 2) {
			xStart = plane;
			xFinal = plane;
		}

		// This runs on the caller's thread. The overload without a plane starts a new thread
		// instead.
		if (doMakeRangeROI(xStart, xFinal, yStart, yFinal, zStart, zFinal, min,
				max, excludeZerosInROI) == false) {
			if (user != null) {
				System.err.println("No data was found in that range!");
				user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
			}
		}
	}

	// -------------------------------------------------------------------------
	public void makeRangeROI(double min, double max, boolean excludeZerosInROI) {
		// xDim, yDim and zDim are read when the thread runs, not when it is started.
		new Thread(new Runnable() {
			public void run() {
				if (doMakeRangeROI(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, min,
						max, excludeZerosInROI) == false) {
					if (user != null) {
						System.err.println("No data was found in that range!");
						user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
					}
				}
			}
		}).start();
	}

	// -------------------------------------------------------------------------
	public boolean doMakeRangeROI(int xMin, int xMax, int yMin, int yMax,
			int zMin, int zMax, double min, double max, boolean excludeZerosInROI) {
		return doMakeRangeROI(xMin, xMax, yMin, yMax, zMin, zMax, min, max, excludeZerosInROI, false);
	}

	public boolean doMakeRangeROI(int xMin, int xMax, int yMin, int yMax,
			int zMin, int zMax, double min, double max, boolean excludeZerosInROI, boolean suppressProgress) {

		boolean foundSomething = false;
		Coordinate tempCoord;
		double xVoxDim, yVoxDim, zVoxDim, value = 0.0;
		int xStart, xFinal, yStart, yFinal, zStart, zFinal;
		Volume currentVolume;
		VoxelDimensions vd;
		ProgressBar pb = null;
		boolean showProgress;
		boolean currentIndexTransformMode, currentWorldTransformMode, worldMode;

		// Makes current values available in these 3 booleans
		currentIndexTransformMode = user.isCurrentIndexTransformMode();
		currentWorldTransformMode = user.isCurrentWorldTransformMode();
		worldMode = user.isWorldMode();

		tempCoord = new Coordinate();
		// ... get voxel dimensions from the base volume
		vd = user.getBaseVolume().getVoxelDimensions();
		xVoxDim = vd.getXSize();
		yVoxDim = vd.getYSize();
		zVoxDim = vd.getZSize();

		// Turn on ROI display to match behaviour of other processes
		if (user.isShowingROIEdge() || user.isShowingROIMask()) {
		} else {
			user.setShowROIEdge(true);
		}
		if (user.isViewerHideROI()) {
			user.setViewerHideROI(false);
		}

		try {
			if (maskBuffer == null) {
				user.makeROIFileBuffer();
				if (maskBuffer == null) // file access error
				{
					return false;
				}
			}

			// If current color not used, initialize it and note that it now is
			if ((usedROIs & storedMask[currentROI]) != 0) {
			} else {
				usedROIs |= storedMask[currentROI];
				initCurrentROI();
			}

			// Prepare for making a new undo copy from beginning
			user.resetAllClipboardsUndo();
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			xStart = xMin;
			yStart = yMin;
			zStart = zMin;
			xFinal = xMax;
			yFinal = yMax;
			zFinal = zMax;
			setUndoDimensions(xStart, xFinal, yStart, yFinal, zStart, zFinal, 0);
			undoClipboard.initializePutting();
			editingDisabled = true;
			if (!user.isShowingROI()) {
				user.setShowROIEdge(true);
			}

			// Create the progress bar (if 0 volume, progress
			// bar will not be shown)
			currentVolume = user.getCurrentVolume();
			showProgress = undoXMin != (undoXMax)
					&& undoYMin != (undoYMax)
					&& undoZMin != (undoZMax);
			if (showProgress && suppressProgress == false) {
				pb = new ProgressBar(pbListener, "Making ROI");
				pb.init(0, 0, ((xDim - 1) * (yDim - 1) * (zDim - 1) - 1));
			}

			// Run through all of the indices of the bounding box and
			// update the selected color's bit.
			int xIdx, yIdx, zIdx;
			for (zIdx = zStart; zIdx <= zFinal; zIdx++) {
				if (showProgress && suppressProgress == false) {
					pb.setValue(((xDim - 1) * (yDim - 1) * zIdx));
				}
				for (yIdx = yStart; yIdx <= yFinal; yIdx++) {
					for (xIdx = xStart; xIdx <= xFinal; xIdx++) {
						if (user.isClosing())
							throw new KillException();

						// Same layout as the threshold loop: x + xDim*y + xDim*yDim*z.
						final int maskIndex = xIdx + xDim * yIdx + xDim * yDim
								* zIdx;
						final byte maskValue = maskBuffer.get(maskIndex);
						undoClipboard.put(maskValue);

						// Get the voxel values using localized/nonlocalized manner
						if (worldMode) {
							tempCoord.setValues(xIdx, yIdx, zIdx);
							user.convertIndexToWorldCoordinate(tempCoord);
							if (currentWorldTransformMode) {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, true);
							} else {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, false);
							}
						} else  {
							if (currentIndexTransformMode) {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, 0);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, 0);
							}
						}

						// Exclude zeros if directed to do so
						if (value <= max && value >= min && (excludeZerosInROI == false || value != 0)) {
							// Both bounds are inclusive. When excludeZerosInROI is set, a zero
							// voxel is skipped even if 0 lies inside [min, max].
							maskBuffer.put(maskIndex, (byte) (maskValue | storedMask[currentROI]));
							foundSomething = true;
						}
					}
				}
			}

			// Finalize the undo copy
			undoClipboard.finishPutting();
			editingDisabled = false;
			user.roiHasChanged(rois[currentROI], "created");

			if (showProgress && suppressProgress == false) {
				pb.setValue(pb.getMax());
			}

		} catch (KillException e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			user.showErrorDialog("Problem accessing work files!",
					"Image Operation Failed");
			editingDisabled = false;
		}

		return foundSomething;
	}

	// -------------------------------------------------------------------------
	public void makeRangeMultipleROI(int slice, int orientation,
			double[] rangeMin, double[] rangeMax, int[] colorIndices,
			int constraint) {

		int xStart, xFinal, yStart, yFinal, zStart, zFinal;

		xStart = 0;
		yStart = 0;
		zStart = 0;
		xFinal = xDim - 2;
		yFinal = yDim - 2;
		zFinal = zDim - 2;

		if (orientation == 0) {
			zStart = slice;
			zFinal = slice;
		} else if (orientation == 1) {
			yStart = slice;
			yFinal = slice;
		} else if (orientation == 2) {
			xStart = slice;
			xFinal = slice;
		}

		doMakeRangeMultipleROI(xStart, xFinal, yStart, yFinal, zStart, zFinal,
				rangeMin, rangeMax, colorIndices, constraint);
	}

	// -------------------------------------------------------------------------
	public void makeRangeMultipleROI(double[] rangeMin, double[] rangeMax,
			final int[] colorIndices, final int constraint) {
		// This runs on a new thread, and this method returns before the mask is changed.
		new Thread(new Runnable() {
			public void run() {
				doMakeRangeMultipleROI(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, rangeMin,
						rangeMax, colorIndices, constraint);
			}
		}).start();
	}

	// -------------------------------------------------------------------------
	public void doMakeRangeMultipleROI(int xMin, int xMax, int yMin, int yMax,
			int zMin, int zMax, double[] rangeMin, double[] rangeMax,
			int[] colorIndices, int constraint) {
		// assumes rangeMin and rangeMax have the same length

		Coordinate tempCoord;
		double xVoxDim, yVoxDim, zVoxDim, value = 0.0;
		int xStart, xFinal, yStart, yFinal, zStart, zFinal;
		Volume currentVolume;
		VoxelDimensions vd;
		ProgressBar pb = null;
		boolean showProgress;
		// A constraint of -1 means no constraint. (byte)(1 << -1) is 0, so the test below
		// short-circuits on constraint == -1 and never relies on this value. Any constraint of 8
		// or more also casts to 0.
		byte constraintValue = (byte) (1 << constraint);
		boolean currentIndexTransformMode, currentWorldTransformMode, worldMode;

		// Makes current values available in these 3 booleans
		currentIndexTransformMode = user.isCurrentIndexTransformMode();
		currentWorldTransformMode = user.isCurrentWorldTransformMode();
		worldMode = user.isWorldMode();

		tempCoord = new Coordinate();
		// ... get voxel dimensions from the base volume
		vd = user.getBaseVolume().getVoxelDimensions();
		xVoxDim = vd.getXSize();
		yVoxDim = vd.getYSize();
		zVoxDim = vd.getZSize();

		try {
			if (maskBuffer == null) {
				user.makeROIFileBuffer();
				if (maskBuffer == null)
					return;
			}

			// If a color is not used, initialize it and note that it now
			// is
			for (int count = 0; count < colorIndices.length; count++) {
				// Every entry must be 0 to 7, or storedMask throws. The same goes for currentROI
				// everywhere in this class.
				if ((usedROIs & storedMask[colorIndices[count]]) != 0) {
				} else {
					usedROIs |= storedMask[colorIndices[count]];
					initROI(colorIndices[count]);
				}
			}

			// Prepare for making a new undo copy from beginning
			user.resetAllClipboardsUndo();
			isDirty = true;
			hasUndo = true;
			hasRedo = false;
			xStart = xMin;
			yStart = yMin;
			zStart = zMin;
			xFinal = xMax;
			yFinal = yMax;
			zFinal = zMax;
			setUndoDimensions(xStart, xFinal, yStart, yFinal, zStart, zFinal, 0);
			undoClipboard.initializePutting();
			editingDisabled = true;
			if (!user.isShowingROI()) {
				user.setShowROIEdge(true);
			}

			// Create the progress bar (if 0 volume, progress
			// bar will not be shown)
			currentVolume = user.getCurrentVolume();
			showProgress = undoXMin != (undoXMax)
					&& undoYMin != (undoYMax)
					&& undoZMin != (undoZMax);
			// This method has no suppressProgress switch.
			if (showProgress) {
				pb = new ProgressBar(pbListener, "Making ROI");
				pb.init(0, 0, ((xDim - 1) * (yDim - 1) * (zDim - 1) - 1));
			}

			// Run through all of the indices of the bounding box and
			// update the selected colors' bits.
			int xIdx, yIdx, zIdx;
			for (zIdx = zStart; zIdx <= zFinal; zIdx++) {
				if (showProgress) {
					pb.setValue(((xDim - 1) * (yDim - 1) * zIdx));
				}
				for (yIdx = yStart; yIdx <= yFinal; yIdx++) {
					for (xIdx = xStart; xIdx <= xFinal; xIdx++) {
						if (user.isClosing())
							throw new KillException();

						// Same layout as the other loops: x + xDim*y + xDim*yDim*z.
						final int maskIndex = xIdx + xDim * yIdx + xDim * yDim * zIdx;
						final byte maskValue = maskBuffer.get(maskIndex);
						undoClipboard.put(maskValue);

						// Get the voxel values using localized/nonlocalized manner
						if (worldMode) {
							tempCoord.setValues(xIdx, yIdx, zIdx);
							user.convertIndexToWorldCoordinate(tempCoord);
							if (currentWorldTransformMode) {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, true);
							} else {
								value = currentVolume.getVoxelValueAtCoordinate(tempCoord.xDbl, tempCoord.yDbl, tempCoord.zDbl, false);
							}
						} else {
							if (currentIndexTransformMode) {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, 0);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, 0);
							}
						}

						for (int count = 0; count < colorIndices.length; count++)
						{
							// rangeMin and rangeMax are indexed by the position in colorIndices,
							// so both must be at least as long as colorIndices.
							if (value <= rangeMax[count]
									&& value >= rangeMin[count]
											&& (constraint == -1 || (maskValue & constraintValue) != 0)) {
								maskBuffer.put(maskIndex, (byte) (maskValue | storedMask[colorIndices[count]]));
							} else {
								// A voxel outside the range loses the constraint color's bit, but
								// only when this entry's color is the constraint color. Bits of
								// other colors are left alone.
								if (constraintValue == storedMask[colorIndices[count]]) {
									maskBuffer.put(maskIndex, (byte) (maskValue & ~(constraintValue)));
								}
							}
						}
					}
				}
			}

			// Finalize the undo copy
			undoClipboard.finishPutting();
			editingDisabled = false;
			// Listeners are told about currentROI even when other colors were changed.
			user.roiHasChanged(rois[currentROI], "created");
			if (user.getFrame() != null) {
				user.getFrame().toFront();
			}

			if (showProgress) {
				pb.setValue(pb.getMax());
			}

		} catch (KillException e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (AppLogger.isDebugEnabled()) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			user.showErrorDialog("Problem accessing work files!",
					"Image Operation Failed");
			editingDisabled = false;
		}
	}

	// -------------------------------------------------------------------------
	/*
	 * Invert the entire ROI
	 */
	public void invertROI() {
		// This inverts the full box used by the other whole-volume calls.
		doInvertROI(0, xDim - 2, 0, yDim - 2, 0, zDim - 2);
	}

	// -------------------------------------------------------------------------
	/*
	 * Invert the specified plane
	 */
	public void invertROI(int plane, int orientation) {
		int xStart, xFinal, yStart, yFinal, zStart, zFinal; /* undo box */
		xStart = 0;
		yStart = 0;
		zStart = 0;
		xFinal = xDim - 2;
		yFinal = yDim - 2;
		zFinal = zDim - 2;
		if (orientation == 0) {
			zStart = plane;
			zFinal = plane;
		} else if (orientation == 1) {
			yStart = plane;
			yFinal = plane;
		} else if (orientation == 2) {
			xStart = plane;
			xFinal = plane;
		}
		doInvertROI(xStart, xFinal, yStart, yFinal, zStart, zFinal);
	}

	// -------------------------------------------------------------------------
	/*
	 * Do inversion in this box
	 */
	public void doInvertROI(final int xStart, final int xFinal,
			final int yStart, final int yFinal, final int zStart,
			final int zFinal) {

		// The inversion runs on its own thread, so callers return before the mask changes.
		new Thread(new Runnable() {
			public void run() {
				int xIdx, yIdx, zIdx;
				// This reads the undo box fields before setUndoDimensions runs for this call.
				boolean showProgress = undoXMin != (undoXMax)
						&& undoYMin != (undoYMax)
						&& undoZMin != (undoZMax);
				boolean multi;
				ProgressBar pb = null;
				if (showProgress) {
					pb = new ProgressBar(pbListener, "Inverting ROI");
					// Here progress is counted in slices, from 0 to zDim.
					pb.init(0, 0, zDim);
				}
				multi = isMultiSelected();
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					if (maskBuffer == null) // file access error
						return;
				}
				// If current color not used, initialize it and note that
				// it now is used
				if (multi) {
				} else if ((usedROIs & storedMask[currentROI]) != 0) {
				} else {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				user.resetAllClipboardsUndo();
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				setUndoDimensions(xStart, xFinal, yStart, yFinal, zStart,
						zFinal, 0);
				editingDisabled = true;
				if (!user.isShowingROI()) {
					user.setShowROIEdge(true);
				}
				try {
					undoClipboard.initializePutting();
					for (zIdx = zStart; zIdx <= zFinal; zIdx++) {
						int z = xDim * yDim * zIdx;
						if (showProgress) {
							pb.setValue(zIdx);
						}
						for (yIdx = yStart; yIdx <= yFinal; yIdx++) {
							int y = xDim * yIdx;
							for (xIdx = xStart; xIdx <= xFinal; xIdx++) {
								if (user.isClosing())
									throw new KillException();
								// y and z hold the row and slice offsets, computed once per row
								// and per slice, so this equals x + xDim*y + xDim*yDim*z.
								final int maskIndex = xIdx + y + z;
								final byte maskValue = maskBuffer.get(maskIndex);
								undoClipboard.put(maskValue);
								// With a single color selected and current, or with several colors
								// selected, the selected bits are flipped. For example,
								// selectedROIs 0x05 on a voxel holding 0x04 gives 0x01. Otherwise
								// the current color is only added to voxels that carry none of the
								// selected colors, and it is never removed.
								if (!multi && storedMask[currentROI] != selectedROIs) {
									// Turn on current color where no selected color is set
									if ((maskValue & selectedROIs) == 0) {
										maskBuffer.put(maskIndex, (byte) (maskValue | storedMask[currentROI]));
									}
								} else {
									// Flip the selected colors
									maskBuffer.put(maskIndex, (byte) (maskValue ^ selectedROIs));
								}
							}
						}
					}
					if (showProgress) {
						pb.setValue(pb.getMax());
					}
					undoClipboard.finishPutting();
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "inverted");
				} catch (KillException e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if (AppLogger.isDebugEnabled()) {
						e.printStackTrace(System.err);
					}
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
					editingDisabled = false;
				} catch (Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if (AppLogger.isDebugEnabled()) {
						e.printStackTrace(System.err);
					}
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
					user.showErrorDialog("Problem accessing work files!",
							"Image Operation Failed");
					editingDisabled = false;
					// On failure, listeners get a null action string.
					user.roiHasChanged(rois[currentROI], null);
				}
			}
		}).start();
	}
	
	// code 0 limits the range to slice z, 1 to slice y, 2 to slice x
	public void unionROI(final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doUnionROI(tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void unionROI() {
		int minY, maxY, minZ, maxZ;
		ImageBounds bounds;
		
		bounds = getROIBounds(selectedROIs);
		
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		
		doUnionROI(bounds.getMinX(), bounds.getMaxX(), minY, maxY, minZ, maxZ);
	}
	
	/**
	 * Runs on a new thread and returns at once. Each voxel in the range gets the current ROI bit
	 * if it holds any selected ROI bit, and all its other bits are kept. Afterwards the selection
	 * becomes the current ROI alone.
	 */
	public void doUnionROI(final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				int newVal, mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				// The current ROI is marked used and initialised before its first bit is written.
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Making ROI Union");
					pb.init(0, 0, zDim);
				}
				
				// Clipboards are reset before hasUndo is set, so only this operation can be
				// undone.
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				// Undo dimensions are set before any voxel changes, and undoClipboard then
				// receives old bytes in z, y, x order over exactly this box.
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								// Checked for every voxel. On KillException, voxels already
								// written keep their new values, finishPutting is never called and
								// roiHasChanged is not sent.
								if (user.isClosing()) throw new KillException();
								
								newVal = maskBuffer.get(mask+x);
								// Example: with selectedROIs 0b0101, a voxel of 0b0100 gains the
								// current bit. With selectedROIs 0, no voxel matches, so the
								// current ROI is cleared across the range.
								newVal = (((newVal & selectedROIs) != 0) ? storedMask[currentROI] : 0x00);
								
								// The old byte must be saved before the put below overwrites it.
								undoClipboard.put(maskBuffer.get(mask+x));
								// Only the current ROI's bit is cleared and then set again, so
								// other ROIs in the byte are untouched.
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | newVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "made union");
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (AppLogger.isDebugEnabled()) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}	
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	public void intersectionROI(final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
			
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
			
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doIntersectionROI(tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void intersectionROI() {
		int minY, maxY, minZ, maxZ;
		ImageBounds bounds;
		
		bounds = getROIBounds(selectedROIs);
		
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		
		doIntersectionROI(bounds.getMinX(), bounds.getMaxX(), minY, maxY, minZ, maxZ);
	}
	
	/**
	 * Same flow as doUnionROI, but a voxel needs every selected bit rather than any one of them.
	 */
	public void doIntersectionROI(final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				int newVal, mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Making ROI Intersection");
					pb.init(0, 0, zDim);
				}
				
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								if (user.isClosing()) throw new KillException();
								
								newVal = maskBuffer.get(mask+x);
								// Example: with selectedROIs 0b0101, 0b0100 fails and 0b0111
								// passes. With selectedROIs 0, every voxel passes and the current
								// ROI fills the whole range.
								newVal = (((newVal & selectedROIs) == selectedROIs) ? storedMask[currentROI] : 0x00);
								
								undoClipboard.put(maskBuffer.get(mask+x));
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | newVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "made intersection");
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (AppLogger.isDebugEnabled()) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	public void operationROI(ROIOperationTreeNode node, final int sliceNum, final int code) {
		int tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ;
		
		tempMinX = 0;
		tempMaxX = xDim-2;
		tempMinY = 0;
		tempMaxY = yDim-2;
		tempMinZ = 0;
		tempMaxZ = zDim-2;
		
		if (code == 0) {
			tempMinZ = sliceNum;
			tempMaxZ = sliceNum;
			
		} else if (code == 1) {
			tempMinY = sliceNum;
			tempMaxY = sliceNum;
			
		} else if (code == 2) {
			tempMinX = sliceNum;
			tempMaxX = sliceNum;
		}
		
		doOperationROI(node, tempMinX, tempMaxX, tempMinY, tempMaxY, tempMinZ, tempMaxZ);
	}
	
	public void operationROI(ROIOperationTreeNode node) {
		doOperationROI(node, 0, xDim-2, 0, yDim-2, 0, zDim-2);
	}
	
	/**
	 * Same flow as doUnionROI. The tree node decides each voxel from its whole mask byte.
	 */
	public void doOperationROI(final ROIOperationTreeNode op, 
								final int minX, final int maxX, final int minY, final int maxY, final int minZ, final int maxZ) {
		Runnable doIt = new Runnable() {
			public void run() {
				byte bitVal;
				int mask, pos;
				ProgressBar pb = null;
				boolean haveProgressBar = false;
				
				if (maskBuffer == null) {
					user.makeROIFileBuffer();
					
					if (maskBuffer == null) return;
				}
				
				if ((usedROIs & storedMask[currentROI]) == 0x00) {
					usedROIs |= storedMask[currentROI];
					initCurrentROI();
				}
				
				if (undoXMin != undoXMax && undoYMin != undoYMax && undoZMin != undoZMax) {
					haveProgressBar = true;
					pb = new ProgressBar(pbListener, "Calculating Expression");
					pb.init(0, 0, zDim);
				}
				
				user.resetAllClipboardsUndo();
				
				isDirty = true;
				hasUndo = true;
				hasRedo = false;
				
				setUndoDimensions(minX, maxX, minY, maxY, minZ, maxZ, 0);
				editingDisabled = true;
				
				if (! user.isShowingROI()) user.setShowROIEdge(true);
				
				try {
					undoClipboard.initializePutting();
					
					for (int z=minZ; z<=maxZ; z++) {
						pos = z*xDim*yDim;
						if (haveProgressBar) pb.setValue(z);
						
						for (int y=minY; y<=maxY; y++) {
							mask = pos + y*xDim;
							
							for (int x=minX; x<=maxX; x++) {
								if (user.isClosing()) throw new KillException();
								
								bitVal = (op.getResult(maskBuffer.get(mask+x))) ? storedMask[currentROI] : 0x00;
								
								undoClipboard.put(maskBuffer.get(mask+x));
								maskBuffer.put(mask+x, (byte)((maskBuffer.get(mask+x) & (~storedMask[currentROI])) | bitVal));
							}
						}
					}
					
					if (haveProgressBar) pb.setValue(pb.getMax());
					
					undoClipboard.finishPutting();
					selectedROIs = storedMask[currentROI];
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], "operation: " + op.getOriginalOperation());
					
				} catch (KillException k) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + k.getMessage());
					if (AppLogger.isDebugEnabled()) k.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					editingDisabled = false;
					
				} catch (Exception ex) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (AppLogger.isDebugEnabled()) ex.printStackTrace(System.err);
					if (pb != null) pb.setValue(pb.getMax());
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
					editingDisabled = false;
					user.roiHasChanged(rois[currentROI], null);
				}	
			}
		};
		
		(new Thread(doIt)).start();
	}
	
	/**
	 * Overwrites all eight ROI bits of the voxel. If newValue holds any unused bit, every ROI bit
	 * in newValue is initialised, including ones already in use.
	 */
	public void replaceROIMaskValue(int x, int y, int z, byte newValue) {
		int pos, mask;
		
		if (maskBuffer == null && user != null) user.makeROIFileBuffer();
		
		if ((usedROIs & newValue) != newValue) {
			usedROIs |= newValue;
			
			for (int i=0; i<8; i++) {
				// The byte is sign-extended, but only i below 8 is tested, so -128 still yields
				// bit 7: 0xFFFFFF80 >>> 7 ends in 1.
				if (((newValue >>> i) & 1) == 1) initROI(i);
			}
		}
		
		// usedROIs is updated even when no buffer could be made. Only the write is skipped.
		if (maskBuffer != null) {
			pos = z * (xDim * yDim);
			mask = pos + y*xDim + x;
			maskBuffer.put(mask, newValue);
		}
	}
	
	/**
	 * Like replaceROIMaskValue, but ORs the bits in, so existing ROIs at the voxel are kept.
	 */
	public void addROIMaskValue(int x, int y, int z, byte newValue) {
		int pos, mask;
		
		if (maskBuffer == null && user != null) user.makeROIFileBuffer();
		
		if ((usedROIs & newValue) != newValue) {
			usedROIs |= newValue;
			
			for (int i=0; i<8; i++) {
				if (((newValue >>> i) & 1) == 1) initROI(i);
			}
		}
		
		pos = z * (xDim * yDim);
		mask = pos + y*xDim + x;
		if (maskBuffer != null) maskBuffer.put(mask, (byte) (maskBuffer.get(mask) | newValue));
	}
	
	public byte getROIMaskValue(int x, int y, int z) {
		// With no buffer, every voxel reads as outside all ROIs.
		if (maskBuffer == null) return 0x00;
		
		return maskBuffer.get(z*(xDim * yDim) + y*xDim + x);
	}
	
	public boolean isInside(int x, int y, int z, int index) {
		if (maskBuffer == null) return false;
		
		// For index 7, the stored byte -128 widens to 0xFFFFFF80, which still shares bit 0x80 with
		// 1 << 7.
		return ((maskBuffer.get(z*(xDim * yDim) + y*xDim + x) & (1 << index)) != 0);
	}
	
	public void roiMaskOperationCompleted() {
		roiMaskOperationCompleted(null);
	}
	
	/**
	 * Ends an outside mask edit. Undo and redo are dropped, and isDirty stays true only while some
	 * ROI remains in use.
	 */
	public void roiMaskOperationCompleted(String origOperation) {
		if (user != null) {
			user.resetAllClipboardsUndo();
			hasUndo = false;
			hasRedo = false;
			usedROIs = isEmptyOf(usedROIs);
			isDirty = (usedROIs != 0x00);
			user.roiHasChanged(rois[currentROI], origOperation);
		}
	}
	
	/**
	 * An unset bounds object is filled in place with the ROI's own bounding box, and this happens
	 * even when the time point is out of range.
	 */
	public Analysis getStats(int index, ImageBounds bounds, int timePt) {
		double mean, minVal, maxVal, sum, sd;
		double x2Sum, voxelVal;
		int voxelCount, numTimepoints, minX, maxX, minY, maxY, minZ, maxZ, zOffset, yOffset;
		boolean showFirst, indexTrans, worldTrans, worldMode;
		byte bitVal;
		Coordinate setCoord;
		Volume vol;
		VoxelDimensions voxDim;
		
		mean = 0.0;
		sum = 0.0;
		maxVal = 0.0;
		minVal = 0.0;
		x2Sum = 0.0;
		showFirst = false;
		voxelCount = 0;
		indexTrans = user.isCurrentIndexTransformMode();
		worldTrans = user.isCurrentWorldTransformMode();
		worldMode = user.isWorldMode();
		setCoord = new Coordinate();
		vol = user.getCurrentVolume();
		numTimepoints = vol.getNumTimepoints();
		
		bitVal = (byte) (1 << index);
		
		if (! bounds.valuesHaveBeenSet()) {
			ImageBounds roiBounds = getROIBounds(bitVal);
			bounds.setValues(roiBounds.getMinX(), roiBounds.getMaxX(), roiBounds.getMinY(), roiBounds.getMaxY(), roiBounds.getMinZ(), roiBounds.getMaxZ());
		}
		
		minX = bounds.getMinX();
		maxX = bounds.getMaxX();
		minY = bounds.getMinY();
		maxY = bounds.getMaxY();
		minZ = bounds.getMinZ();
		maxZ = bounds.getMaxZ();
		
		voxDim = user.getBaseVolume().getVoxelDimensions();
		double xSize, ySize, zSize;
		xSize = voxDim.getXSize();
		ySize = voxDim.getYSize();
		zSize = voxDim.getZSize();
		
		// A time point past the last one yields all-zero stats.
		if (timePt > numTimepoints-1) {
			return new AnalysisImpl(0, 0, 0, 0, 0, 0);	
		}
		
		for (int z=minZ; z<=maxZ; z++) {
			zOffset = z * yDim * xDim;
			
			for (int y=minY; y<=maxY; y++) {
				yOffset = y * xDim;
				
				for (int x=minX; x<=maxX; x++) {
					if ((maskBuffer.get(zOffset + yOffset + x) & bitVal) != 0x00) {
						voxelCount++;
						
						// In world mode the voxel index is converted to a world coordinate.
						// Otherwise the index is scaled by the base volume's voxel size to
						// millimetres.
						if (worldMode) {
							setCoord.setValues(x, y, z);
							user.convertIndexToWorldCoordinate(setCoord);
							
							if (worldTrans) {
								voxelVal = vol.getVoxelValueAtCoordinate(setCoord.xDbl, setCoord.yDbl, setCoord.zDbl, timePt, true);
								
							} else {
								voxelVal = vol.getVoxelValueAtCoordinate(setCoord.xDbl, setCoord.yDbl, setCoord.zDbl, timePt, false);
							}
							
						} else {
							if (indexTrans) {
								voxelVal = vol.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timePt, true, true);
								
							} else {
								voxelVal = vol.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timePt, false, true);
							}
						}
						
						// The first voxel inside the ROI seeds both min and max.
						if (! showFirst) {
							showFirst = true;
							maxVal = voxelVal;
							minVal = voxelVal;
							
						} else if (voxelVal < minVal) {
							minVal = voxelVal;
							
						} else if (voxelVal > maxVal) {
							maxVal = voxelVal;
						}
						
						sum += voxelVal;
						x2Sum += (voxelVal*voxelVal);
					}
				}
			}
		}
		
		// Sample standard deviation: sqrt((n*sumSq - sum^2) / (n*(n-1))). Example: values 2 and 4
		// give (2*20 - 36) / 2 = 2, so sd is about 1.414. With zero or one voxel this is 0/0,
		// which is NaN.
		sd = Math.sqrt((voxelCount * x2Sum - Math.pow(sum, 2.0)) / (voxelCount * (voxelCount-1.0)));
		
		// Mean stays 0 when the ROI has no voxel in range.
		if (voxelCount != 0) mean = sum / voxelCount; 
		
		return new AnalysisImpl(mean, minVal, maxVal, sum, sd, voxelCount);
	}
	
	public void setHighlighted(boolean highlighted, int index) {		
		// For index 7 the cast gives -128, and ~bitVal still clears only that bit.
		byte bitVal = (byte) (1 << index);
		
		if (highlighted) {
			highlightedROIs |= bitVal;
			
		} else {
			highlightedROIs &= ~bitVal;
		}
	}
	
	public boolean isHighlighted(int index) {
		return ((highlightedROIs & ((byte) (1 << index))) != 0x00);
	}
	
	public void doSelectedComponentValues3D(Coordinate start, boolean useComparator, double min, double max) {
		doSelectedComponentAction3D(start, true, false, false, false, false, useComparator, min, max);
	}
	
	public void doSelectedComponentRemove3D(Coordinate start, boolean all) {
		doSelectedComponentAction3D(start, false, all, false, false, false, false, -1, -1);
	}

	public void doSelectedComponentDilate3D(Coordinate position, boolean isSmart, double bottom, double top) {
		doSelectedComponentAction3D(position, false, false, true, false, false, isSmart, bottom, top);
	}

	public void doSelectedComponentErode3D(Coordinate position, boolean isSmart, double bottom, double top) {
		doSelectedComponentAction3D(position, false, false, false, true, false, isSmart, bottom, top);
	}

	public void doSelectedComponentCopy3D(Coordinate position) {
		// Passing -1 for the bounds has no effect because smart mode is off.
		doSelectedComponentAction3D(position, false, false, false, false, true, false, -1, -1);
	}

	public void doSelectedComponentAction3D(Coordinate position, boolean perform, boolean remove, boolean dilate,
			boolean erode, boolean copy, boolean isSmart, double bottom, double top) {
		// Dilate, erode and copy act only when the clicked voxel already carries the current ROI
		// bit. The index is x + xDim*y + xDim*yDim*z, so with 256 by 256 slices, (1, 2, 3) maps to
		// 1 + 512 + 196608 = 197121.
		if (!perform && ((maskBuffer.get(position.xInt + xDim * position.yInt + xDim * yDim * position.zInt) & storedMask[currentROI]) == 0))
			return;

		if (perform) {
			boolean oldTransform = user.isCurrentIndexTransformMode();
			boolean newTransform = user.isCurrentWorldTransformMode();
			boolean worldMode = user.isWorldMode();
			Coordinate world = new Coordinate();
			VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
			Volume treatmentVolume = user.getCurrentVolume();
			double voxXSize = voxDims.getXSize();
			double voxYSize = voxDims.getYSize();
			double voxZSize = voxDims.getZSize();
			double value = 0;

			if (worldMode) {
				world.setValues(position.xInt, position.yInt, position.zInt);
				user.convertIndexToWorldCoordinate(world);
				if (newTransform)
					value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl, world.yDbl, world.zDbl, true);
				else
					value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl, world.yDbl, world.zDbl, false);
			} else {
				if (oldTransform)
					value = treatmentVolume.getVoxelValueAtMM((double) position.xInt * voxXSize,
							(double) position.yInt * voxYSize, (double) position.zInt * voxZSize, true, 0);
				else
					value = treatmentVolume.getVoxelValueAtMM((double) position.xInt * voxXSize,
							(double) position.yInt * voxYSize, (double) position.zInt * voxZSize, false, 0);
			}

			// In smart add, a seed value outside [bottom, top], bounds included, aborts before any
			// work starts.
			if (isSmart && (value < bottom || value > top))
				return;
		}

		// Final copies are needed because the anonymous Runnable captures them.
		final boolean inValueRange = perform;
		final boolean inMask = remove;
		final boolean inCopy = copy;
		final boolean inDilate = dilate;
		final boolean inErode = erode;
		final boolean inSmart = isSmart;
		final double inLower = bottom;
		final double inUpper = top;
		final Coordinate inCoord = position;

		// The work runs on a new thread; editingDisabled stays true until the finally block clears
		// it.
		Runnable doSomething = new Runnable() {
			public void run() {
				boolean inRegion[];
				ProgressBar progBar = null;
				editingDisabled = true;
				try {
					if (inValueRange) {
						if (maskBuffer == null) {
							user.makeROIFileBuffer();
							if (maskBuffer == null)
								return;
						}
						// The first edit to an unused ROI marks it used and initializes it before
						// any bits are written.
						if ((usedROIs & storedMask[currentROI]) == 0) {
							usedROIs |= storedMask[currentROI];
							initCurrentROI();
						}
					}

					// Labels are read one slice at a time as ints in z, y, x order, so xyBuffer
					// and both axial buffers must each hold xDim*yDim entries; slice 0 is read
					// here and slice z+1 inside the loop.
					IntBuffer labelBufAsInt = labelBuffer.asIntBuffer();
					int[] axialBuf = axialBuffer2, xyBuf = xyBuffer, prevAxialBuf = axialBuffer, temp3DInt;
					int y_x_z;

					if (!inCopy) {
						user.resetAllClipboardsUndo();
						isDirty = true;
						hasUndo = true;
						hasRedo = false;
						// Edits visit x, y and z only up to dim - 2, so the undo clipboard
						// receives exactly (xDim-1)*(yDim-1)*(zDim-1) bytes; these bounds must
						// stay in step with the loop limits below.
						setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
						undoClipboard.initializePutting();
					}

					if (!user.isShowingROI())
						user.setShowROIEdge(true);
					progBar = new ProgressBar(pbListener, "Finding Region");

					if (inValueRange) {
						inRegion = findSetOfConnectedValues3D(inCoord, inSmart, inLower, inUpper, progBar);
					} else {
						inRegion = findSetOfConnectedLabels3D(inCoord, progBar);
					}

					if (inCopy) {
						user.setClipboardUser();
						editClipboard.setCopyMask(storedMask[currentROI]);
						editClipboard
								.setDimensions(xDim, yDim, zDim, user.getBaseVolume().getXSize(),
										user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
						editClipboard.initializePutting();
						// Resets only position and limit, not contents; all accesses below use
						// absolute indices.
						maskBuffer.clear();
						clearBuffer();
						editClipboard.setSliceCopyState(false);
					}

					boolean oldTransform = user.isCurrentIndexTransformMode();
					boolean newTransform = user.isCurrentWorldTransformMode();
					boolean worldMode = user.isWorldMode();
					Coordinate world = new Coordinate();
					VoxelDimensions voxDims = user.getBaseVolume().getVoxelDimensions();
					Volume treatmentVolume = user.getCurrentVolume();
					double voxXSize = voxDims.getXSize();
					double voxYSize = voxDims.getYSize();
					double voxZSize = voxDims.getZSize();
					double value = 0;

					// Copy visits every voxel while edits skip the last column, row and slice;
					// with xDim = 4, copy covers x 0..3 and edits cover x 0..2.
					int xUpper = (inCopy) ? xDim : xDim - 1;
					int yUpper = (inCopy) ? yDim : yDim - 1;
					int zUpper = (inCopy) ? zDim : zDim - 1;
					labelBufAsInt.rewind();
					labelBufAsInt.get(xyBuf);
					if (inDilate)
						progBar.setDescription("Dilating Region");
					else if (inErode)
						progBar.setDescription("Eroding Region");
					else if (inCopy)
						progBar.setDescription("Copying Region");
					else if (inValueRange)
						progBar.setDescription("Adding Region");
					else if (inMask)
						progBar.setDescription("Removing Region");
					else
						progBar.setDescription("Preserving Region");

					for (int z = 0; z < zUpper; z++) {
						if (progBar != null)
							progBar.setValue(z);
						int y_x_zTmp3 = xDim * yDim * z;
						// On the last slice there is no next slice to read, so axialBuf keeps
						// stale labels; every use of it below is guarded by z < zDim - 1.
						if (z < zDim - 1) {
							labelBufAsInt.get(axialBuf);
						}
						for (int y = 0; y < yUpper; y++) {
							int y_x_zTmp2 = xDim * y;
							for (int x = 0; x < xUpper; x++) {
								// Checked per voxel so closing stops the job; KillException skips
								// the error dialog.
								if (user.isClosing())
									throw new KillException();
								y_x_z = x + y_x_zTmp2;
								y_x_z += y_x_zTmp3;
								// The mask byte is read before this voxel is changed, and dilate
								// and erode test inRegion on labels fixed before the loop, so
								// edits in this pass never feed later voxels: each call grows or
								// shrinks the region by only one voxel.
								byte mask = maskBuffer.get(y_x_z);
								if (!inCopy)
									undoClipboard.put(mask);

								if (inDilate) {
									if (inSmart) {
										if (worldMode) {
											world.setValues(x, y, z);
											user.convertIndexToWorldCoordinate(world);
											if (newTransform)
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, true);
											else
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, false);
										} else {
											if (oldTransform)
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, true, 0);
											else
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, false, 0);
										}
										// A voxel outside the region gains the ROI bit if any of
										// its six face neighbours is inside; in smart mode its
										// value must also lie in [inLower, inUpper], bounds
										// included.
										if (!inRegion[xyBuf[y_x_zTmp2 + x]]) {
											if (x > 0 && inRegion[xyBuf[y_x_zTmp2 + x - 1]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (x < xDim - 1 && inRegion[xyBuf[y_x_zTmp2 + x + 1]]
													&& value >= inLower && value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y > 0 && inRegion[xyBuf[y_x_zTmp2 - xDim + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y < yDim - 1 && inRegion[xyBuf[y_x_zTmp2 + xDim + x]]
													&& value >= inLower && value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z > 0 && inRegion[prevAxialBuf[y_x_zTmp2 + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z < zDim - 1 && inRegion[axialBuf[y_x_zTmp2 + x]] && value >= inLower
													&& value <= inUpper) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											}
										}
									} else {
										if (!inRegion[xyBuf[y_x_zTmp2 + x]]) {
											if (x > 0 && inRegion[xyBuf[y_x_zTmp2 + x - 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (x < xDim - 1 && inRegion[xyBuf[y_x_zTmp2 + x + 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y > 0 && inRegion[xyBuf[y_x_zTmp2 - xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (y < yDim - 1 && inRegion[xyBuf[y_x_zTmp2 + xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z > 0 && inRegion[prevAxialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											} else if (z < zDim - 1 && inRegion[axialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
											}
										}
									}
								} else if (inErode) {
									if (inSmart) {
										if (worldMode) {
											world.setValues(x, y, z);
											user.convertIndexToWorldCoordinate(world);
											if (newTransform)
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, true);
											else
												value = treatmentVolume.getVoxelValueAtCoordinate(world.xDbl,
														world.yDbl, world.zDbl, false);
										} else {
											if (oldTransform)
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, true, 0);
											else
												value = treatmentVolume.getVoxelValueAtMM((double) x * voxXSize,
														(double) y * voxYSize, (double) z * voxZSize, false, 0);
										}
										if (inRegion[xyBuf[y_x_zTmp2 + x]]) {
											// A value equal to inLower or inUpper counts as
											// outside here, so a voxel sitting on a bound is
											// eroded.
											if ((x == 0 || y == 0 || z == 0) && (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x > 0 && !inRegion[xyBuf[y_x_zTmp2 + x - 1]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x < xDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + x + 1]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y > 0 && !inRegion[xyBuf[y_x_zTmp2 - xDim + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y < yDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + xDim + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z > 0 && !inRegion[prevAxialBuf[y_x_zTmp2 + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z < zDim - 1 && !inRegion[axialBuf[y_x_zTmp2 + x]]
													&& (value <= inLower || value >= inUpper)) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											}
										}
									} else {
										if (inRegion[xyBuf[y_x_zTmp2 + x]]) {
											// In plain erode, any region voxel on the x, y or z
											// zero face is always removed.
											if (x == 0 || y == 0 || z == 0) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x > 0 && !inRegion[xyBuf[y_x_zTmp2 + x - 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (x < xDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + x + 1]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y > 0 && !inRegion[xyBuf[y_x_zTmp2 - xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (y < yDim - 1 && !inRegion[xyBuf[y_x_zTmp2 + xDim + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z > 0 && !inRegion[prevAxialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											} else if (z < zDim - 1 && !inRegion[axialBuf[y_x_zTmp2 + x]]) {
												maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
											}
										}
									}
								} else if (inCopy) {
									if (inRegion[xyBuf[y_x_zTmp2 + x]])
										editClipboard.put(mask);
									else
										editClipboard.put((byte) 0);
								} else if (inValueRange) {
									// Voxels outside the region are written back unchanged, so
									// other ROIs' bits survive.
									if (inRegion[xyBuf[y_x_zTmp2 + x]])
										maskBuffer.put(y_x_z, (byte) (mask | storedMask[currentROI]));
									else
										maskBuffer.put(y_x_z, mask);
								} else if (!inMask && !inRegion[xyBuf[y_x_zTmp2 + x]]) {
									maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
								} else if (inMask && inRegion[xyBuf[y_x_zTmp2 + x]]) {
									maskBuffer.put(y_x_z, (byte) (mask & ~storedMask[currentROI]));
								}
							}
						}
						// shift slice labels: previous <- current <- next
						temp3DInt = prevAxialBuf;
						// Rotates the three slice arrays so the current slice becomes previous and
						// the next becomes current, reusing storage instead of allocating per
						// slice.
						prevAxialBuf = xyBuf;
						xyBuf = axialBuf;
						axialBuf = temp3DInt;
					}

					if (inCopy) {
						editClipboard.finishPutting();
					} else {
						// An ROI left with no voxels is dropped from the used set, and the
						// selected set is narrowed to match.
						if (isEmptyOf(currentROI)) {
							isDirty = true;
							usedROIs &= ~storedMask[currentROI];
							selectedROIs &= usedROIs;
						}
						undoClipboard.finishPutting();
						String label = null;
						if (inDilate)
							label = "dilated component 3D";
						else if (inErode)
							label = "eroded component 3D";
						else if (inValueRange)
							label = "added region 3D";
						else if (inMask)
							label = "removed component 3D";
						else
							label = "preserved component 3D";
						user.roiHasChanged(rois[currentROI], label);
					}
					progBar.setValue(progBar.getMax());
				} catch (KillException kE) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + kE.getMessage());
					if (AppLogger.isDebugEnabled())
						kE.printStackTrace(System.err);
				} catch (Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if (AppLogger.isDebugEnabled())
						e.printStackTrace(System.err);
					user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
				} finally {
					// This runs on every exit, including the early return when no mask buffer
					// could be made, so listeners always see a change with a null label.
					user.roiHasChanged(rois[currentROI], null);
					if (progBar != null)
						progBar.setValue(progBar.getMax());
					editingDisabled = false;
				}
			}
		};

		(new Thread(doSomething)).start();
	}
    
    ////////////////////////////////////////
    // PUBLIC METHODS                     //    
    ////////////////////////////////////////    

    ////////////////////////////////////////////////////////////////////////
    /**
     * This method finds the set of labels connected to the ROI voxel at the
     * given coordinate. In this case a connectivity of 6 is used.
     * @param coordinate    the coordinate to be used
     * @param progBar       the progress bar the show progress
     */
    public boolean[] findSetOfConnectedLabels3D(Coordinate coordinate, 
            ProgressBar progBar) throws KillException {
        //Initializes all variables:
        IntBuffer n = labelBuffer.asIntBuffer(); //n is a 3D array of labels
        // Dummy head with labels (0,0). Real pairs are appended after it, and label 0 means
        // background.
        EquivalentPair masterList = new EquivalentPair(0, 0);
        EquivalentPair current = masterList;
        int count = 0, previousOffset1, previousLine1, previousLine2;
        int cxy, cward, cnorth;
        int[] swap;
        // previous holds labels of slice k-1 and next receives slice k. Both must be zeroed so
        // slice 0 sees no neighbors.
        int[] previous = xyBuffer;
        int[] next = axialBuffer;
        //Initializes the label arrays to zero:
        for (int i=0; i<xyBuffer.length; i++) {
            previous[i] = 0;
            next[i] = 0;
        }
        //The external loop now loops through the slice numbers:
        progBar.init(0, 0, zDim);
        // First pass of a two-pass labeling. Each voxel looks only at its west, north and
        // previous-slice neighbors, which were already visited.
        for (int k=0;k<zDim-1;k++) {
            previousOffset1 = xDim * yDim * k;
            progBar.setValue(k);
            //This loops through rows:
            for (int j=0;j<yDim-1;j++) {    
                previousLine2 = xDim * j; 
                // Negative when j is 0. Every read through cnorth is guarded by j!=0 first.
                previousLine1 = xDim * (j-1);
                //This loops through columns:
                for (int i=0;i<xDim-1;i++) {
                    if (user.isClosing()) throw new KillException();
                            
                    // Adjust index for connectivity
                    cxy = i + previousLine2;
                    // Is -1 plus the row offset when i is 0. Reads are guarded by i!=0, and the
                    // order of those tests matters.
                    cward = i - 1 + previousLine2;
                    cnorth = i + previousLine1;
                            
                    // Absolute get, so the buffer position is unaffected.
                    if ((maskBuffer.get(cxy + previousOffset1) & 
                            storedMask[currentROI]) != 0) { 
                        // If all three preceding neighbors are labeled
                        if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0 && 
                                k!=0 && previous[cxy]!=0) {   
                            // Labels are taken from the west neighbor first, then north, then the
                            // previous slice. Any differing neighbor label is recorded as an
                            // equivalence. For example, west=2 and north=5 gives this voxel 2 and
                            // adds the pair (2,5).
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], previous[cxy])); 
                            } 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cnorth], previous[cxy])); 
                            }
                        } else if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0)  {//If there are two positive neighbors in i and j directions:
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                    new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                        } else if (i!=0 && next[cward]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in i and k directions:
                            next[cxy] = next[cward];    
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cward], previous[cxy]));
                            }
                        } else if (j!=0 && next[cnorth]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in j and k directions:
                            next[cxy] = next[cnorth]; 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cnorth], previous[cxy]));
                            }   
                        //Else we need to determine if there is only one positive neighbor:
                        } else if (i!=0 && next[cward]!=0) {   
                            next[cxy] = next[cward]; 
                        } else if (j!=0 && next[cnorth]!=0) {
                            next[cxy] = next[cnorth];
                        } else if (k!=0 && previous[cxy]!=0) {
                            next[cxy] = previous[cxy];
                        } else {
                            // No labeled neighbor, so a new label starts. Labels run from 1 to
                            // count.
                            count++;
                            next[cxy] = count;
                        }
                    } else {
                        next[cxy] = 0;
                    }
                }
            }
            // Relative put. Each slice is appended at the view's current position, so slice k
            // lands at offset k*next.length.
            n.put(next, 0, next.length);
            // The finished slice becomes previous. The old previous array is reused and
            // overwritten as the next slice is scanned.
            swap = previous;
            previous = next;
            next = swap;
        }
        // Absolute get of the seed voxel's provisional label. For example, with xDim=4, yDim=3 and
        // coordinate (1,2,1), the index is 1+8+12=21.
        int seed = n.get(coordinate.xInt + xDim * 
                coordinate.yInt + xDim * yDim * coordinate.zInt);
        // Sized count+1 so labels 1..count index it directly. Slot 0 is background.
        boolean[] binary = new boolean[count+1];
        // Second pass: marks every label reachable from the seed through the recorded pairs.
        findConnectedLabels(binary, masterList, seed);   
        return binary;
    }
    
    ////////////////////////////////////////////////////////////////////////
    /**
     * This method finds the set of labels connected to the voxel at the
     * given coordinate, where voxels match either the seed value or the
     * given range. In this case a connectivity of 6 is used.
     * @param coordinate    the coordinate to be used
     * @param useRange      whether to match the range instead of the seed value
     * @param min           the lower bound of the range
     * @param max           the upper bound of the range
     * @param progBar       the progress bar the show progress
     */
    public boolean[] findSetOfConnectedValues3D(Coordinate coordinate, 
            boolean useRange, double min, double max, ProgressBar progBar) 
            throws KillException {
        //Initializes all variables:
        IntBuffer n = labelBuffer.asIntBuffer(); //n is a 3D array of labels
        double seedVal;
        // The transform mode flags are read once, so the whole scan uses the same lookup path.
        boolean currentIndex = user.isCurrentIndexTransformMode();
        boolean currentWorld = user.isCurrentWorldTransformMode();
        boolean world = user.isWorldMode();
        Coordinate worldCoord = new Coordinate();
        // Voxel sizes come from the base volume, but values are read from the current volume.
        VoxelDimensions dim = user.getBaseVolume().getVoxelDimensions();
        double xdim = dim.getXSize();
        double ydim = dim.getYSize();
        double zdim = dim.getZSize();
        Volume vol = user.getCurrentVolume();
        // The seed value is read by the same path each voxel uses below. This lets the exact ==
        // comparison match the seed voxel itself.
        if (world) {
            worldCoord.setValues(
                    coordinate.xInt, coordinate.yInt, coordinate.zInt);
            user.convertIndexToWorldCoordinate(worldCoord);
            if (currentWorld) {
                seedVal = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                        worldCoord.yDbl, worldCoord.zDbl, true);
            } else {
                seedVal = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                        worldCoord.yDbl, worldCoord.zDbl, false);
            }
        } else {
            if (currentIndex) {
                // Converts the index to millimeters by scaling with the voxel size. For example,
                // index 10 at 0.5 mm gives 5.0.
                seedVal = vol.getVoxelValueAtMM(coordinate.xInt*xdim, 
                    coordinate.yInt*ydim, coordinate.zInt*zdim, 
                    true, 0);
            } else {
                seedVal = vol.getVoxelValueAtMM(coordinate.xInt*xdim, 
                    coordinate.yInt*ydim, coordinate.zInt*zdim, 
                    false, 0);
            }
        }
        // From here the labeling follows findSetOfConnectedLabels3D. Only the membership test
        // differs.
        EquivalentPair masterList = new EquivalentPair(0, 0);
        EquivalentPair current = masterList;
        double val;
        int count = 0, previousLine1, previousLine2;
        int cxy, cward, cnorth;
        int[] swap;
        int[] previous = xyBuffer;
        int[] next = axialBuffer;
        //Initializes the label arrays to zero:
        for (int i=0; i<xyBuffer.length; i++) {
            previous[i] = 0;
            next[i] = 0;
        }
        //The external loop now loops through the slice numbers:
        progBar.init(0, 0, zDim);
        for (int k=0;k<zDim-1;k++) {
            progBar.setValue(k);
            //This loops through rows:
            for (int j=0;j<yDim-1;j++) {    
                previousLine2 = xDim * j; 
                previousLine1 = xDim * (j-1);
                //This loops through columns:
                for (int i=0;i<xDim-1;i++) {
                    if (user.isClosing()) throw new KillException();
                            
                    // Adjust index for connectivity
                    cxy = i + previousLine2;
                    cward = i - 1 + previousLine2;
                    cnorth = i + previousLine1;
                            
                    if (user.isClosing()) throw new KillException();
                    // worldCoord is reused for every voxel rather than allocated per voxel.
                    if (world) {
                        worldCoord.setValues(i, j, k);
                        user.convertIndexToWorldCoordinate(worldCoord);
                        if (currentWorld) {
                            val = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                                    worldCoord.yDbl, worldCoord.zDbl, true);
                        } else {
                            val = vol.getVoxelValueAtCoordinate(worldCoord.xDbl, 
                                    worldCoord.yDbl, worldCoord.zDbl, false);
                        }
                    } else {
                        if (currentIndex) {
                            val = vol.getVoxelValueAtMM(i*xdim, j*ydim, k*zdim,
                                    true, 0);
                        } else {
                            val = vol.getVoxelValueAtMM(i*xdim, j*ydim, k*zdim,
                                    false, 0);
                        }
                    }
                    // Without a range, a voxel joins only on exact equality with the seed value.
                    // With a range, both bounds are inclusive.
                    if ((!useRange && val == seedVal) || 
                            (useRange && val >= min && val <= max)) {
                        // If all three preceding neighbors are labeled
                        if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0 && 
                                k!=0 && previous[cxy]!=0) {   
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cward], previous[cxy])); 
                            } 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext( 
                                     new EquivalentPair(next[cnorth], previous[cxy])); 
                            }
                        } else if (i!=0 && next[cward]!=0 && j!=0 && next[cnorth]!=0)  {//If there are two positive neighbors in i and j directions:
                            next[cxy] = next[cward];
                            if (next[cward] != next[cnorth]) { 
                                current = current.setNext( 
                                    new EquivalentPair(next[cward], next[cnorth])); 
                            } 
                        } else if (i!=0 && next[cward]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in i and k directions:
                            next[cxy] = next[cward];    
                            if (next[cward] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cward], previous[cxy]));
                            }
                        } else if (j!=0 && next[cnorth]!=0 && k!=0 && previous[cxy]!=0)  {//If there are two positive neighbors in j and k directions:
                            next[cxy] = next[cnorth]; 
                            if (next[cnorth] != previous[cxy]) { 
                                current = current.setNext 
                                    (new EquivalentPair(next[cnorth], previous[cxy]));
                            }   
                        //Else we need to determine if there is only one positive neighbor:
                        } else if (i!=0 && next[cward]!=0) {   
                            next[cxy] = next[cward]; 
                        } else if (j!=0 && next[cnorth]!=0) {
                            next[cxy] = next[cnorth];
                        } else if (k!=0 && previous[cxy]!=0) {
                            next[cxy] = previous[cxy];
                        } else {
                            count++;
                            next[cxy] = count;
                        }
                    } else {
                        next[cxy] = 0;
                    }
                }
            }
            // Relative put. Slices are appended in order at offset k times the slice length.
            n.put(next, 0, next.length);
            swap = previous;
            previous = next;
            next = swap;
        }
        // Uses the same index layout as the mask: x + xDim*y + xDim*yDim*z.
        int seed = n.get(coordinate.xInt + xDim * 
                coordinate.yInt + xDim * yDim * coordinate.zInt);
        // Labels 1..count index directly, and slot 0 is background.
        boolean[] binary = new boolean[count+1];
        findConnectedLabels(binary, masterList, seed);   
        return binary;
    }
    
    ///////////////////////////////////////
    // EDIT SELECTIONS METHODS
    ///////////////////////////////////////
    public void doSelectedComponentValues2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {     
        doSelectedComponentAction2DValue(point, width, height, 
                currentSlice, min, max);
    }
    
    public void doSelectedComponentRemove2D(Point point, int width, int height,
            boolean currentSlice) {     
        doSelectedComponentAction2D(point, width, height, 
                currentSlice, false, false, false, false, false, -1, -1);
     }

    public void doSelectedComponenDilate2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {
        doSelectedComponentAction2D(point, width, height, 
            false, true, false, false, false, currentSlice, min, max);
    }
     
    public void doSelectedComponenErode2D(Point point, int width, int height,
            boolean currentSlice, double min, double max) {
        doSelectedComponentAction2D(point, width, height, 
                false, false, true, false, false, currentSlice, min, max);
    }

    public void doSelectedComponenCopy2D(Point point, int width, int height) {
        doSelectedComponentAction2D(point,  width, height,
            false, false, false, true, false, false, -1, -1);
    }

    /**
     * Returns the bounds computed by the shared action method. The other wrappers discard its
     * result.
     */
    public ImageBounds doSelectedComponenRange2D(Point point,  int width, int height) {
        return doSelectedComponentAction2D(point,  width, height,
            false, false, false, false, true, false, -1, -1);   
    }

   /**
    * A data structure to quickly represent equivalent pairs
    * for performing region labeling on 2D slices
    * 
    * @see ROIManager#doSelectedComponentAction2D
    * 
    */
   class EquivalentPair {
      /**
       * The next equivalent pair in the linked list
       */
      private EquivalentPair nextPair;
      /**
       * The first label in this equivalent pair
       */
      public int first;
      /**
       * The second label in this equivalent pair 
       */
      public int second;
            
      /**
       * Constructor method.
       * 
       * @param first The first label in this equivalent pair
       * @param second The second label in this equivalent pair
       */
      public EquivalentPair(int first, int second) {
         this.first = first;
         this.second = second;
      }
      
      /**
       * Access method
       * 
       * @return The next equivalent pair in the linked list
       */
      public EquivalentPair getNext() {
         return this.nextPair;
      }
      
      /**
       * Changes the next equivalent pair in the linked list
       * 
       * @param nextPair The new next equivalent pair
       * @return The new next equivalent pair
       */
      public EquivalentPair setNext(EquivalentPair nextPair) {
         this.nextPair = nextPair;
         return this.nextPair;
      }
   }

   /**
    * Finds the 4-connected component of the current ROI that contains point on one slice, then
    * dilates it, erodes it, removes it, keeps only it, copies it to the edit clipboard (store) or
    * measures it (reportBounds). point is given in slice coordinates, and nothing happens unless
    * the clicked voxel already carries the current ROI bit. The flags are tested in that order, so
    * dilate wins over erode and store over reportBounds.
    */
   public ImageBounds doSelectedComponentAction2D(Point point,
            int dimension, int plane, boolean remove, boolean dilate, boolean erode, boolean store, boolean reportBounds, boolean byColor, double minColor, double maxColor) {
         double color = 0;
         ImageBounds imageBounds = null;
         
         int xMin = 0, yMin = 0, zMin = 0;
         // Undo extents stop one short of the last index because the editing loops only visit
         // columns 0..dim-2 and rows 0..dim-2.
         int xMax = xDim-2, yMax = yDim-2, zMax = zDim-2;
         
         int boundsXMin, boundsYMin, boundsZMin;
         int boundsXMax, boundsYMax, boundsZMax;

         // dimension 0: xy slice at z = plane, 1: xz slice at y = plane, 2: yz slice at x = plane
         if (dimension == 0) { 
            // The sliced axis collapses to the single plane so the undo record covers only one
            // slice.
            zMin = plane;
            zMax = plane;
         } else if (dimension == 1) {
            yMin = plane;
            yMax = plane;
         } else if (dimension == 2) {
            xMin = plane;
            xMax = plane;
         }      
         
         // These modes only choose how a voxel's colour is looked up; they matter only when
         // byColor is set.
         boolean indexMode = user.isCurrentIndexTransformMode();
         boolean worldVoxelMode = user.isCurrentWorldTransformMode();
         boolean userMode = user.isWorldMode();
         Coordinate coordinate = new Coordinate();
         VoxelDimensions voxelDimensions = user.getBaseVolume().getVoxelDimensions();
         Volume colorVolume = user.getCurrentVolume();
         double xSize = voxelDimensions.getXSize();
         double ySize = voxelDimensions.getYSize();
         double zSize = voxelDimensions.getZSize();         
         
                  
         // Only real edits record undo. Marking hasUndo and clearing hasRedo means a new edit
         // drops any redo state, and the undo bytes must be put in the same order as the loop
         // below visits voxels.
         if (!store && !reportBounds) {            
            user.resetAllClipboardsUndo();
            undoClipboard.initializePutting();
            isDirty = true;
            hasUndo = true;
            hasRedo = false;
             
            setUndoDimensions(xMin, xMax, yMin, yMax, zMin, zMax, dimension);
         }
         
         // Held true until the finally block so no other edit runs while the mask is half
         // rewritten.
         editingDisabled = true;
         
         try
         {
            if (dimension == 0) {
               
               // For an xy slice at z = plane, e.g. xDim = yDim = 256, point (10, 20), plane 5
               // gives 10 + 5120 + 327680 = 332810.
               if ((maskBuffer.get(point.x + xDim * point.y + xDim * yDim * plane) & storedMask[currentROI]) != 0) {
               
               int counter = 0;

               // Dummy head of the equivalence list; real pairs start at pairHead.getNext().
               EquivalentPair pairHead = new EquivalentPair(0, 0);
               EquivalentPair currentPair = pairHead;

               int[] buffer = xyBuffer;

               // The buffer is reused between calls, so stale labels must be zeroed; label 0 means
               // not in the ROI.
               for (int snake=0; snake<buffer.length; snake++)
                  buffer[snake] = 0;

               int baseSliceNumber = xDim * yDim * plane;

               // First labelling pass over columns 0..xDim-2 and rows 0..yDim-2. The last column
               // and row keep label 0 from the clearing loop.
               for (int curY=0; curY<yDim-1; curY++) {

                  int rowOffset = xDim * curY;
                  int prevRowOffset = xDim * (curY - 1);

                  for (int curX=0; curX<xDim-1; curX++) {

                     // Checked per voxel so that closing the application interrupts large slices
                     // promptly.
                     if (user.isClosing()) {
                        throw new KillException();
                     } 

                     int bufferOffset = curX + rowOffset;
                     int prevX = bufferOffset - 1;
                     int prevY = curX + prevRowOffset;

                     buffer[bufferOffset] = 0;

                     // Only voxels carrying the current ROI bit get a label; other ROI bits in the
                     // byte are ignored.
                     if ((maskBuffer.get(curX + xDim * curY + xDim * yDim * plane) & storedMask[currentROI]) != 0) {

                        // Neighbours are the left and upper cells only, so connectivity is 4-way.
                        // The curX and curY tests come first so that short-circuiting never reads
                        // index -1 or a negative row. When both neighbours are labelled, the left
                        // label wins and a differing upper label is recorded as equivalent.
                        if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curX != 0 && buffer[prevX] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevY];
                           if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else {
                           // A voxel with no labelled neighbour starts a new label, so labels run
                           // from 1 to counter.
                           counter++;
                           buffer[bufferOffset] = counter;
                        }
                     } 
                  }
               }  
               
               // Label of the clicked voxel in the slice buffer (x + xDim*y).
               int labelValue = buffer[point.x + xDim * point.y];
               // Sized counter + 1 so labels 1..counter index it directly; entry 0 is the
               // background label.
               boolean[] labelCrossReference = new boolean[counter + 1];

               // After this call a true entry marks every label that belongs to the same component
               // as labelValue. Every later test asks this table, never the mask.
               findConnectedLabels(labelCrossReference, pairHead, labelValue);
               
                  
               // For a copy, the clipboard is sized to the full xDim by yDim slice, so the put
               // loop below must produce exactly xDim*yDim bytes.
               if (store) {
                  user.setClipboardUser();
                  editClipboard.setCopyMask(storedMask[currentROI]);
                  editClipboard.setDimensions(xDim, yDim, user.getBaseVolume().getXSize(), user.getBaseVolume().getYSize());
                  editClipboard.initializePutting();
                  // ByteBuffer.clear only resets position and limit; the mask bytes themselves are
                  // untouched, and the absolute get and put calls here do not depend on the
                  // position.
                  maskBuffer.clear();
                  clearBuffer();
                  editClipboard.setSliceCopyState(true);
               }
               
               // A copy walks the whole slice to fill the clipboard, while edits stay inside the
               // labelled area that matches the undo extents.
               int xLimit = (store) ? xDim : xDim - 1;
               int yLimit = (store) ? yDim : yDim - 1;
               
               // Bounds start inverted so the first matching voxel sets both ends. If no voxel
               // matches, min stays above max.
               boundsXMin = xDim;  
               boundsXMax = 0;  
               boundsYMin = yDim;
               boundsYMax = 0;

               for (int curY=0; curY<yLimit; curY++) {

                  int rowOffset = xDim * curY;

                  for (int curX=0; curX<xLimit; curX++) {

                     if (user.isClosing()) {
                        throw new KillException();
                     } 
                     
                     int bufferOffset = curX + rowOffset;
                     int onesNumber = bufferOffset + baseSliceNumber;

                     byte maskValue = maskBuffer.get(onesNumber);
                     
                     // One undo byte per visited voxel, taken before any change: (xDim-1)*(yDim-1)
                     // bytes for an xy edit.
                     if (!store && !reportBounds) undoClipboard.put(maskValue);

                     // Dilation adds the ROI bit to a voxel outside the component when any of its
                     // four neighbours is inside. It reads the labels, not the mask, so newly set
                     // voxels do not spread further and each call grows the component by one
                     // voxel.
                     if (dilate) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,curY,plane);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              // Index to millimetres by voxel size, e.g. curX = 10 with xSize =
                              // 0.5 gives 5.0. The sizes come from the base volume, but the value
                              // is read from the current volume.
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,true,0);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,false,0);
                           // With byColor, a voxel is added only if its value lies in [minColor,
                           // maxColor], both ends inclusive.
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                 // The int result of OR is cast back to byte, which keeps the
                                 // other ROI bits of the voxel.
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < yDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        } else {
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < yDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (erode) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,curY,plane);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl,true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl,false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,true,0);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,curY*ySize,plane*zSize,false,0);
                           // Erosion clears the bit of a component voxel lying on row 0 or column
                           // 0, or with any of its four neighbours outside the component. As with
                           // dilation, labels stay fixed, so one layer is removed per call.
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              // With byColor, only voxels whose value is at or beyond either limit
                              // are removed. A value exactly equal to minColor or maxColor is
                              // therefore inside for dilation but outside for erosion.
                              if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < yDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]] && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }   
                           }
                        } else {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX == 0 || curY == 0) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]]) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < yDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (store) {
                        
                        // The whole byte is copied, including other ROI bits; setCopyMask was
                        // given the current ROI bit. Voxels outside the component are stored as 0
                        // so the clipboard stays aligned with the slice.
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           editClipboard.put(maskValue);
                        } else {                           
                           editClipboard.put((byte) 0);
                        }                        
                     } else if (reportBounds) {
                        // Measuring leaves the mask unchanged.
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           if (curX < boundsXMin) boundsXMin = curX;
                           if (curX > boundsXMax) boundsXMax = curX;
                           if (curY < boundsYMin) boundsYMin = curY;
                           if (curY > boundsYMax) boundsYMax = curY;
                        }
                     } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     else if (remove && labelCrossReference[buffer[bufferOffset]]) {
                        // remove clears the component itself. The branch above does the reverse
                        // when remove is false, clearing every labelled or unlabelled voxel
                        // outside the component so that only the component remains.
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     }
                  }
               } 
               
               if (store) {               
                  editClipboard.finishPutting();
               }    
               
               String details = null;
               if (dilate) {
                  details = "dilated component 2D";
               } else if (erode) {
                  details = "eroded component 2D";
               } else if (remove) {
                  details = "removed component 2D"; 
               } else {
                  details = "preserved component 2D"; 
               }
         
               if (reportBounds) {
                  // The sliced axis reports the plane as both its minimum and maximum.
                  imageBounds = new ImageBounds(boundsXMin, boundsXMax, boundsYMin, boundsYMax, plane, plane);
               }
            
               // The details text follows the same flag order as the loop: dilate, then erode,
               // then remove, then keep.
               user.roiHasChanged(rois[currentROI], details);
               }
            
            } else if (dimension == 1) {
               
               // For an xz slice at y = plane, point.x is x and point.y is z, so the voxel is at x
               // + xDim*plane + xDim*yDim*z.
               if ((maskBuffer.get(point.x + xDim * plane + xDim * yDim * point.y) & storedMask[currentROI]) != 0) {
               
               int counter = 0;

               EquivalentPair pairHead = new EquivalentPair(0, 0);
               EquivalentPair currentPair = pairHead;

               int[] buffer = xzBuffer;

               for (int snake=0; snake<buffer.length; snake++)
                  buffer[snake] = 0;

               // Offset of row y = plane inside each z slab; yShift below adds the slab.
               int shiftedSlice = plane * xDim;

               // Rows of this slice are z, so the label buffer is xDim wide and zDim tall, indexed
               // x + xDim*z.
               for (int curY=0; curY<zDim-1; curY++) {

                  int rowOffset = xDim * curY;
                  int prevRowOffset = xDim * (curY - 1);

                  for (int curX=0; curX<xDim-1; curX++) {

                     if (user.isClosing()) {
                        throw new KillException();
                     } 

                     int bufferOffset = curX + rowOffset;
                     int prevX = bufferOffset - 1;
                     int prevY = curX + prevRowOffset;

                     buffer[bufferOffset] = 0;

                     // Same labelling rules as the xy case, reading the mask along x and z at the
                     // fixed y.
                     if ((maskBuffer.get(curX + xDim * plane + xDim * yDim * curY) & storedMask[currentROI]) != 0) {

                        if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curX != 0 && buffer[prevX] != 0) {
                           buffer[bufferOffset] = buffer[prevX];
                           if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else if (curY != 0 && buffer[prevY] != 0) {
                           buffer[bufferOffset] = buffer[prevY];
                           if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                              currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                        } else {
                           counter++;
                           buffer[bufferOffset] = counter;
                        }
                     } 
                  }
               }  
               
               // The buffer index uses the slice layout (x + xDim*z), not the volume layout.
               int labelValue = buffer[point.x + xDim * point.y];
               boolean[] labelCrossReference = new boolean[counter + 1];

               
               findConnectedLabels(labelCrossReference, pairHead, labelValue);               

               if (store) {               
                  user.setClipboardUser();
                  editClipboard.setCopyMask(storedMask[currentROI]);
                  editClipboard.setDimensions(xDim, zDim, user.getBaseVolume().getXSize(), user.getBaseVolume().getZSize());
                  editClipboard.initializePutting();
                  maskBuffer.clear();
                  clearBuffer();
                  editClipboard.setSliceCopyState(true);
               }
                  
               int xLimit = (store) ? xDim : xDim - 1;
               int yLimit = (store) ? zDim : zDim - 1;
               
               boundsXMin = xDim;  
               boundsXMax = 0;  
               boundsZMin = zDim;
               boundsZMax = 0;

               for (int curY=0; curY<yLimit; curY++) {

                  int rowOffset = xDim * curY;
                  // Each z step jumps a whole xy slab, e.g. xDim = yDim = 256 gives 65536 bytes
                  // per z.
                  int yShift = xDim * yDim * curY;

                  for (int curX=0; curX<xLimit; curX++) {

                     int bufferOffset = curX + rowOffset;
                     // Example: x = 3, plane 7, z = 2 with xDim = yDim = 256 gives 3 + 1792 +
                     // 131072 = 132867.
                     int onesNumber = curX + shiftedSlice + yShift;
                     
                     if (user.isClosing()) {
                        throw new KillException();
                     }
                     
                     byte maskValue = maskBuffer.get(onesNumber);
                     
                     if (!store) undoClipboard.put(maskValue);
                     
                     if (dilate) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,plane,curY);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,true,0);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,false,0);
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]] && color >= minColor && color <= maxColor) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        } else {
                           if (!labelCrossReference[buffer[bufferOffset]]) { 
                              if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curX < xDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (erode) {
                        if (byColor) {
                           if (userMode){
                              coordinate.setValues(curX,plane,curY);
                              user.convertIndexToWorldCoordinate(coordinate);
                              if (worldVoxelMode) {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                              } else {
                                 color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                              }
                           } else if (indexMode) {
                              color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,true,0);
                           }
                           else color = colorVolume.getVoxelValueAtMM(curX*xSize,plane*ySize,curY*zSize,false,0);
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]] && (color <= minColor || color >= maxColor)) {               
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]] && (color <= minColor || color >= maxColor)) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }   
                           }
                        } else {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX == 0 || curY == 0) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curX < xDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + xDim]]) {
                                 maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                              }
                           }
                        }
                     } else if (store) {
                        
                        if (labelCrossReference[buffer[bufferOffset]]) {                           
                           editClipboard.put(maskValue);
                        } else {                           
                           editClipboard.put((byte) 0);
                        }
                     } else if (reportBounds) {
                        if (labelCrossReference[buffer[bufferOffset]]) {  
                           if (curX < boundsXMin) boundsXMin = curX;
                           if (curX > boundsXMax) boundsXMax = curX;
                           if (curY < boundsZMin) boundsZMin = curY;
                           if (curY > boundsZMax) boundsZMax = curY;
                        }
                     } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     else if (remove && labelCrossReference[buffer[bufferOffset]])
                        maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                  }
               } 
               
               if (store) {            
                  editClipboard.finishPutting();
               }                 
               
               String details = null;
               if (dilate) {
                  details = "dilated component 2D";
               } else if (erode) {
                  details = "eroded component 2D";
               } else if (remove) {
                  details = "removed component 2D"; 
               } else {
                  details = "preserved component 2D"; 
               }
         
               if (reportBounds) {
                  imageBounds = new ImageBounds(boundsXMin, boundsXMax, plane, plane, boundsZMin, boundsZMax);                  
               }
            
               user.roiHasChanged(rois[currentROI], details);
               }
            
            } else {
               if (dimension == 2) {
                  // For a yz slice at x = plane, point.x is y and point.y is z, and consecutive y
                  // voxels are xDim bytes apart in the mask.
                  if ((maskBuffer.get(plane + xDim * point.x + xDim * yDim * point.y) & storedMask[currentROI]) != 0) {
                  
                  int counter = 0;
      
                  EquivalentPair pairHead = new EquivalentPair(0, 0);
                  EquivalentPair currentPair = pairHead;
      
                  int[] buffer = yzBuffer;
      
                  for (int snake=0; snake<buffer.length; snake++)
                     buffer[snake] = 0;
      
                  for (int curY=0; curY<zDim-1; curY++) {
      
                     // Rows of this slice are z with yDim cells each, so the label buffer is
                     // indexed y + yDim*z and the vertical neighbours are yDim apart.
                     int rowOffset = yDim * curY;
                     int prevRowOffset = yDim * (curY - 1);
      
                     for (int curX=0; curX<yDim-1; curX++) {
        
                        if (user.isClosing()) {
                           throw new KillException();
                        } 

                        int bufferOffset = curX + rowOffset;
                        int prevX = bufferOffset - 1;
                        int prevY = curX + prevRowOffset;
      
                        buffer[bufferOffset] = 0;
      
                        if ((maskBuffer.get(plane + xDim * curX + xDim * yDim * curY) & storedMask[currentROI]) != 0) {
      
                           if (curX != 0 && buffer[prevX] != 0 && curY != 0 && buffer[prevY] != 0) {
                              buffer[bufferOffset] = buffer[prevX];
                              if (buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else if (curX != 0 && buffer[prevX] != 0) {
                              buffer[bufferOffset] = buffer[prevX];
                              if (curY != 0 && buffer[prevY] != 0 && buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else if (curY != 0 && buffer[prevY] != 0) {
                              buffer[bufferOffset] = buffer[prevY];
                              if (curX != 0 && buffer[prevX] != 0 && buffer[prevX] != buffer[prevY])
                                 currentPair = currentPair.setNext(new EquivalentPair(buffer[prevX], buffer[prevY]));
                           } else {
                              counter++;
                              buffer[bufferOffset] = counter;
                           }
                        } 
                     }
                  }          
                  
                  // Like the labels, the clicked point uses yDim as its row stride here.
                  int labelValue = buffer[point.x + yDim * point.y];
                  boolean[] labelCrossReference = new boolean[counter + 1];                  
                  
                  findConnectedLabels(labelCrossReference, pairHead, labelValue);

                  if (store) {               
                     user.setClipboardUser();
                     editClipboard.setCopyMask(storedMask[currentROI]);
                     editClipboard.setDimensions(yDim, zDim, user.getBaseVolume().getYSize(), user.getBaseVolume().getZSize());
                     editClipboard.initializePutting();
                     maskBuffer.clear();
                     clearBuffer();
                     editClipboard.setSliceCopyState(true);
                  }
                  
                  int xLimit = (store) ? yDim : yDim - 1;
                  int yLimit = (store) ? zDim : zDim - 1;
                  
                  boundsYMin = yDim;  
                  boundsYMax = 0;  
                  boundsZMin = zDim;
                  boundsZMax = 0;

                  for (int curY=0; curY<yLimit; curY++) {
      
                     int rowOffset = yDim * curY;
                     int bufferOffset2 = xDim * yDim * curY;
      
                     for (int curX=0; curX<xLimit; curX++) {
                     
                        if (user.isClosing()) {
                           throw new KillException();
                        } 
                        
                        int bufferOffset = curX + rowOffset;
                        // Mask index for (plane, y, z): plane + xDim*y + xDim*yDim*z.
                        int onesNumber = plane + xDim * curX + bufferOffset2;
                        
                        byte maskValue = maskBuffer.get(onesNumber);
                        
                        if (!store) undoClipboard.put(maskValue);
                        
                        if (dilate) {
                           if (byColor) {
                              if (userMode){
                                 coordinate.setValues(plane,curX,curY);
                                 user.convertIndexToWorldCoordinate(coordinate);
                                 if (worldVoxelMode) {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                                 } else {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                                 }
                              } else if (indexMode) {
                                 color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,true,0);
                              }
                              else color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,false,0);
                              if (!labelCrossReference[buffer[bufferOffset]]) { 
                                 if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && labelCrossReference[buffer[bufferOffset + 1]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - yDim]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + yDim]] && color >= minColor && color <= maxColor) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 }
                              }
                           } else {
                              if (!labelCrossReference[buffer[bufferOffset]]) { 
                                 if (curX > 0 && labelCrossReference[buffer[bufferOffset - 1]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && labelCrossReference[buffer[bufferOffset + 1]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY > 0 && labelCrossReference[buffer[bufferOffset - yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && labelCrossReference[buffer[bufferOffset + yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue | storedMask[currentROI]));
                                 }
                              }
                           }
                        } else if (erode) {
                           if (byColor) {
                              if (userMode){
                                 coordinate.setValues(plane,curX,curY);
                                 user.convertIndexToWorldCoordinate(coordinate);
                                 if (worldVoxelMode) {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, true);
                                 } else {
                                    color = colorVolume.getVoxelValueAtCoordinate(coordinate.xDbl,coordinate.yDbl,coordinate.zDbl, false);
                                 }
                              } else if (indexMode) {
                                 color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,true,0);
                              }
                              else color = colorVolume.getVoxelValueAtMM(plane*xSize,curX*ySize,curY*zSize,false,0);
                              if (labelCrossReference[buffer[bufferOffset]]) {
                                 if ((curX == 0 || curY == 0) && (color <= minColor || color >= maxColor)) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]] && (color <= minColor || color >= maxColor)) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]] && (color <= minColor || color >= maxColor)) {                       
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - yDim]] && (color <= minColor || color >= maxColor)) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + yDim]] && (color <= minColor || color >= maxColor)) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 }   
                              }
                           } else {
                              if (labelCrossReference[buffer[bufferOffset]]) {
                                 if (curX == 0 || curY == 0) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX > 0 && !labelCrossReference[buffer[bufferOffset - 1]]) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curX < yDim - 1 && !labelCrossReference[buffer[bufferOffset + 1]]) {                       
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY > 0 && !labelCrossReference[buffer[bufferOffset - yDim]]) {               
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 } else if (curY < zDim - 1 && !labelCrossReference[buffer[bufferOffset + yDim]]) {
                                    maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                                 }
                              }
                           }
                        } else if (store) {
                           
                           if (labelCrossReference[buffer[bufferOffset]]) {                           
                              editClipboard.put(maskValue);
                           } else {                           
                              editClipboard.put((byte) 0);
                           }
                        } else if (reportBounds) {
                           if (labelCrossReference[buffer[bufferOffset]]) {
                              if (curX < boundsYMin) boundsYMin = curX;
                              if (curX > boundsYMax) boundsYMax = curX;
                              if (curY < boundsZMin) boundsZMin = curY;
                              if (curY > boundsZMax) boundsZMax = curY;
                           }
                        } else if (!remove && !labelCrossReference[buffer[bufferOffset]])
                           maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                        else if (remove && labelCrossReference[buffer[bufferOffset]])
                           maskBuffer.put(onesNumber, (byte) (maskValue & ~storedMask[currentROI]));
                     }
                  }        
                  
                  if (store) {               
                     editClipboard.finishPutting();
                  }       
                  
                  String details = null;
                  if (dilate) {
                     details = "dilated component 2D";
                  } else if (erode) {
                     details = "eroded component 2D";
                  } else if (remove) {
                     details = "removed component 2D"; 
                  } else {
                     details = "preserved component 2D"; 
                  }
            
                  if (reportBounds) {
                     imageBounds = new ImageBounds(plane, plane, boundsYMin, boundsYMax, boundsZMin, boundsZMax);
                  }
               
                  user.roiHasChanged(rois[currentROI], details);            
                  }
               }
            }
      
            // After an edit that leaves the ROI with no voxels, its bit is dropped from usedROIs
            // and from the selection. A copy does not change the mask, so it skips this check.
            if (!store && isEmptyOf(currentROI)) {
               isDirty = true;
               usedROIs &= ~storedMask[currentROI]; 
               selectedROIs &= usedROIs;
            }
      
            // Closes the undo record opened above; a copy never opened one.
            if (!store) undoClipboard.finishPutting();         
         }
         
         catch (KillException e)
         {
            // Closing the application is not treated as a failure, so no error dialog is shown.
            // Mask bytes written before the interruption stay changed.
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(AppLogger.isDebugEnabled()) e.printStackTrace(System.err);
         }
            
         catch (Exception e)
         {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(AppLogger.isDebugEnabled()) e.printStackTrace(System.err); 
            
            // Any other failure also reaches the user as a dialog, after the console report.
            user.showErrorDialog("Problem accessing work files!", "Image Operation Failed");
         }
         
         finally
         {
            // Runs on every exit path so listeners see the ROI's final state, even after a partial
            // pass.
            user.roiHasChanged(rois[currentROI], null);
            editingDisabled = false;
         }         
         editingDisabled = false;

         return imageBounds;
      }

    /**
     * Adds to the current ROI the 4-connected region on one slice that contains the clicked point
     * and whose values lie within [min, max], both bounds inclusive. Orientation 0 is axial, 1
     * coronal and 2 sagittal.
     */
    public void doSelectedComponentAction2DValue(Point current, int orientation,
            int sliceNumber, boolean worldModeFlag, double min, double max)
    {
        // The mask buffer is created on demand. If it is still null after the request, the action
        // ends with nothing changed.
        if(maskBuffer == null)
        {
            user.makeROIFileBuffer();
            if(maskBuffer == null)
            {
                return;
            }
        }

        // The first write to an ROI sets its bit in usedROIs and initialises it; later calls only
        // add to it.
        if((usedROIs & storedMask[currentROI]) == 0)
        {
            usedROIs |= storedMask[currentROI];
            initCurrentROI();
        }

        boolean indexMode = user.isCurrentIndexTransformMode();
        boolean worldIndexMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate coord = new Coordinate();
        // Voxel sizes come from the base volume, while values are read from the current volume.
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        Volume vol = user.getCurrentVolume();

        double dimX = dims.getXSize();
        double dimY = dims.getYSize();
        double dimZ = dims.getZSize();

        //number of component labels
        int compLabel;
        //iterator for the pairs of connected-component labels
        EquivalentPair pIt;
        //start of the linked list
        EquivalentPair pItStart;
        //labels keep track of what has and has not been selected
        boolean selectedComps[];
        //index of a voxel in the image
        int indexInner;
        //index of a mask voxel in the image.
        int indexOuter;
        //offset of the current slice in the mask
        int maxPixOnSlice;
        //the strides for the image rows and columns
        int yStride;
        int zStride;
        //indices of the previous x and y neighbors of the current voxel
        int xsn;
        int ysn;
        //value at a mask voxel in the image.
        byte maskForVoxelValue;

        //value at a voxel in the image
        double value;

        //dimensions of the current 2D view
        int xDim2D, yDim2D, zDim2D;

        // Set before the try so that the finally block clears it on success, on a kill and on any
        // other exception.
        editingDisabled = true;
        try
        {
            //axial
            if(orientation == 0)
            {
                // In world mode the index is converted to a world coordinate before the lookup.
                // Otherwise the index is scaled by the voxel size to millimetres: x index 10 with
                // a 0.9 mm voxel reads at 9 mm.
                if(worldMode)
                {
                    coord.setValues(current.x, current.y, sliceNumber);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, current.y * dimY, sliceNumber * dimZ,
                            true, 0);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, current.y * dimY, sliceNumber * dimZ,
                            false, 0);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    // Labelling runs only when the clicked voxel itself is within the range;
                    // otherwise the slice is left as it was.
                    compLabel = 0;
                    // The list starts with a placeholder pair (0, 0). pItStart keeps the head
                    // while pIt moves to each appended pair, so appending never walks the list.
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < xyBuffer.length; i++)
                    {
                        xyBuffer[i] = 0;
                    }

                    // The mask runs x fastest, then y, then z, so an axial slice starts at xDim *
                    // yDim * sliceNumber. For 256 x 256 at slice 10 that is 655360.
                    maxPixOnSlice = xDim * yDim;
                    maxPixOnSlice *= sliceNumber;
                    for(int i = 0; i < yDim - 1; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim - 1; j++)
                        {
                            // Checked once per voxel so that a closing user stops the scan
                            // mid-slice.
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - xDim;

                            xyBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(j, i, sliceNumber);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, i * dimY, sliceNumber * dimZ,
                                        true, 0);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, i * dimY, sliceNumber * dimZ,
                                        false, 0);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            // The j != 0 and i != 0 tests come before each buffer read. On the
                            // first column xsn points at the end of the previous row, and on the
                            // first row ysn is negative. Short-circuit evaluation keeps those
                            // entries from being read.
                            if(((j != 0) && (xyBuffer[xsn] != 0)) && ((i != 0) && (xyBuffer[ysn] != 0)))
                            {
                                // Taking the left label and recording a pair when the upper label
                                // differs lets the second pass join runs that meet later. For
                                // example, the two arms of a U shape get separate labels that meet
                                // on its bottom row.
                                xyBuffer[indexInner] = xyBuffer[xsn];
                                if(xyBuffer[xsn] != xyBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (xyBuffer[xsn] != 0))
                            {
                                xyBuffer[indexInner] = xyBuffer[xsn];
                                if(((i != 0) && (xyBuffer[ysn] != 0))
                                        && (xyBuffer[xsn] != xyBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (xyBuffer[ysn] != 0))
                            {
                                xyBuffer[indexInner] = xyBuffer[ysn];
                                if(((j != 0) && (xyBuffer[xsn] != 0))
                                        && (xyBuffer[xsn] != xyBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xyBuffer[xsn],
                                            xyBuffer[ysn]));
                                }
                            }
                            else
                            {
                                // A voxel in range with no labelled left or upper neighbour opens
                                // a new component. Labels run from 1 to compLabel, and 0 stays on
                                // voxels outside the range.
                                compLabel++;
                                xyBuffer[indexInner] = compLabel;
                            }
                        }        // x
                    }        // y

                    //get the label of the starting pixel
                    indexInner = current.x + (xDim * current.y);
                    // The clicked point is indexed with the label buffer's own row width, which is
                    // xDim here.
                    int startLabel = xyBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    // selectedComps has compLabel + 1 entries so every value in the label buffer,
                    // 0 included, indexes it directly.
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = xDim - 1;
                    yDim2D = yDim - 1;

                    for(int i = 0; i < yDim2D; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            indexOuter = indexInner + maxPixOnSlice;
                            maskForVoxelValue = maskBuffer.get(indexOuter);

                            if(selectedComps[xyBuffer[indexInner]])
                            {
                                // The OR sets only the current ROI's bit, so bits of other ROIs at
                                // the same voxel are kept.
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }

                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }

            //coronal
            else if(orientation == 1)
            {
                if(worldMode)
                {
                    // Coronal view: horizontal is x, vertical is z, and the slice fixes y.
                    coord.setValues(current.x, sliceNumber, current.y);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, sliceNumber * dimY, current.y * dimZ,
                            true, 0);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            current.x * dimX, sliceNumber * dimY, current.y * dimZ,
                            false, 0);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    compLabel = 0;
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < xzBuffer.length; i++)
                    {
                        xzBuffer[i] = 0;
                    }

                    // Row offset for y = sliceNumber; the z stride is added per row when writing
                    // the mask.
                    maxPixOnSlice = xDim * sliceNumber;
                    for(int i = 0; i < zDim - 1; i++)
                    {
                        yStride = xDim * i;
                        for(int j = 0; j < xDim - 1; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - xDim;

                            xzBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(j, sliceNumber, i);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, sliceNumber * dimY, i * dimZ,
                                        true, 0);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        j * dimX, sliceNumber * dimY, i * dimZ,
                                        false, 0);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            if(((j != 0) && (xzBuffer[xsn] != 0)) && ((i != 0) && (xzBuffer[ysn] != 0)))
                            {
                                xzBuffer[indexInner] = xzBuffer[xsn];
                                if(xzBuffer[xsn] != xzBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (xzBuffer[xsn] != 0))
                            {
                                xzBuffer[indexInner] = xzBuffer[xsn];
                                if(((i != 0) && (xzBuffer[ysn] != 0))
                                        && (xzBuffer[xsn] != xzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (xzBuffer[ysn] != 0))
                            {
                                xzBuffer[indexInner] = xzBuffer[ysn];
                                if(((j != 0) && (xzBuffer[xsn] != 0))
                                        && (xzBuffer[xsn] != xzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(xzBuffer[xsn],
                                            xzBuffer[ysn]));
                                }
                            }
                            else
                            {
                                compLabel++;
                                xzBuffer[indexInner] = compLabel;
                            }
                        }        // x
                    }        // z

                    //get the label of the starting pixel
                    indexInner = current.x + (xDim * current.y);
                    int startLabel = xzBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = xDim - 1;
                    zDim2D = zDim - 1;
                    for(int i = 0; i < zDim2D; i++)
                    {
                        yStride = xDim * i;
                        zStride = xDim * yDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            indexInner = j + yStride;
                            // Coronal mask offset: the slice is the y index (stride xDim) and view
                            // row i is z (stride xDim * yDim). With xDim = yDim = 256, slice 40, j
                            // = 3 and i = 2 this gives 3 + 10240 + 131072 = 141315.
                            indexOuter = j + maxPixOnSlice + zStride;
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            maskForVoxelValue = maskBuffer.get(indexOuter);
                            if(selectedComps[xzBuffer[indexInner]])
                            {
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }
                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }
            // sagittal
            else if(orientation == 2)
            {
                if(worldMode)
                {
                    // Sagittal view: horizontal is y, vertical is z, and the slice fixes x.
                    coord.setValues(sliceNumber, current.x, current.y);
                    user.convertIndexToWorldCoordinate(coord);
                    if(worldIndexMode)
                    {
                        value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                coord.yDbl, coord.zDbl, true);
                    }
                    else
                    {
                        value = vol.getVoxelValueAtCoordinate(
                                coord.xDbl, coord.yDbl, coord.zDbl, false);
                    }
                }
                else if(indexMode)
                {
                    value = vol.getVoxelValueAtMM(
                            sliceNumber * dimX, current.x * dimY, current.y * dimZ,
                            true, 0);
                }
                else
                {
                    value = vol.getVoxelValueAtMM(
                            sliceNumber * dimX, current.x * dimY, current.y * dimZ,
                            false, 0);
                }

                //only proceed if the value is within the specified range
                if((value >= min) && (value <= max))
                {
                    compLabel = 0;
                    pIt = new EquivalentPair(0, 0);
                    pItStart = pIt;

                    //compute the current label for each voxel. This set
                    //of labels needs to be connected in the next pass.

                    //clear all the image labels
                    for(int i = 0; i < yzBuffer.length; i++)
                    {
                        yzBuffer[i] = 0;
                    }

                    for(int i = 0; i < zDim - 1; i++)
                    {
                        // Sagittal view rows run along y, so the row stride and the upper
                        // neighbour use yDim.
                        yStride = yDim * i;
                        for(int j = 0; j < yDim - 1; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            xsn = j - 1 + yStride;
                            ysn = j + yStride - yDim;

                            yzBuffer[indexInner] = 0;
                            if(worldMode)
                            {
                                coord.setValues(sliceNumber, j, i);
                                user.convertIndexToWorldCoordinate(coord);
                                if(worldIndexMode)
                                {
                                    value = vol.getVoxelValueAtCoordinate(coord.xDbl,
                                            coord.yDbl, coord.zDbl, true);
                                }
                                else
                                {
                                    value = vol.getVoxelValueAtCoordinate(
                                            coord.xDbl, coord.yDbl, coord.zDbl, false);
                                }
                            }
                            else if(indexMode)
                            {
                                value = vol.getVoxelValueAtMM(
                                        sliceNumber * dimX, j * dimY, i * dimZ,
                                        true, 0);
                            }
                            else
                            {
                                value = vol.getVoxelValueAtMM(
                                        sliceNumber * dimX, j * dimY, i * dimZ,
                                        false, 0);
                            }

                            //ignore value if not within specified range
                            if(!((value >= min) && (value <= max)))
                            {
                                continue;
                            }

                            if(((j != 0) && (yzBuffer[xsn] != 0)) && ((i != 0) && (yzBuffer[ysn] != 0)))
                            {
                                yzBuffer[indexInner] = yzBuffer[xsn];
                                if(yzBuffer[xsn] != yzBuffer[ysn])
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else if((j != 0) && (yzBuffer[xsn] != 0))
                            {
                                yzBuffer[indexInner] = yzBuffer[xsn];
                                if(((i != 0) && (yzBuffer[ysn] != 0))
                                        && (yzBuffer[xsn] != yzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else if((i != 0) && (yzBuffer[ysn] != 0))
                            {
                                yzBuffer[indexInner] = yzBuffer[ysn];
                                if(((j != 0) && (yzBuffer[xsn] != 0))
                                        && (yzBuffer[xsn] != yzBuffer[ysn]))
                                {
                                    pIt = pIt.setNext(new EquivalentPair(yzBuffer[xsn],
                                            yzBuffer[ysn]));
                                }
                            }
                            else
                            {
                                compLabel++;
                                yzBuffer[indexInner] = compLabel;
                            }
                        }        // y
                    }        // z

                    //get the label of the starting pixel
                    indexInner = current.x + (yDim * current.y);
                    // Sagittal label rows are yDim wide, so the clicked point is indexed with
                    // yDim.
                    int startLabel = yzBuffer[indexInner];

                    //set up the array of positive labels
                    selectedComps = new boolean[compLabel + 1];
                    findConnectedLabels(selectedComps, pItStart, startLabel);

                    //iterate through the 2d slice
                    xDim2D = yDim - 1;
                    zDim2D = zDim - 1;
                    for(int i = 0; i < zDim2D; i++)
                    {
                        yStride = yDim * i;
                        zStride = xDim * yDim * i;
                        for(int j = 0; j < xDim2D; j++)
                        {
                            if(user.isClosing())
                            {
                                throw new KillException();
                            }

                            indexInner = j + yStride;
                            // Sagittal mask offset: the slice is the x index, view column j is y
                            // (stride xDim) and view row i is z (stride xDim * yDim). With xDim =
                            // yDim = 256, slice 40, j = 3 and i = 2 this gives 40 + 768 + 131072 =
                            // 131880.
                            indexOuter = sliceNumber + (j * xDim) + zStride;
                            maskForVoxelValue = maskBuffer.get(indexOuter);

                            if(selectedComps[yzBuffer[indexInner]])
                            {
                                maskBuffer.put(indexOuter,
                                        (byte) (maskForVoxelValue | storedMask[currentROI]));
                            }
                            else
                            {
                                maskBuffer.put(indexOuter, maskForVoxelValue);
                            }
                        }
                    }

                    user.roiHasChanged(rois[currentROI], "added component 2D");
                }
            }

            // If the action left the ROI with no voxels, its used bit is cleared. selectedROIs is
            // then masked with usedROIs so no unused ROI stays selected.
            if(isEmptyOf(currentROI))
            {
                isDirty = true;
                usedROIs &= ~storedMask[currentROI];
                selectedROIs &= usedROIs;
            }
        }
        catch(KillException e)
        {
            // A kill is reported on stderr only; any other exception also shows an error dialog.
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(AppLogger.isDebugEnabled())
            {
                e.printStackTrace(System.err);
            }
        }
        catch(Exception e)
        {
            System.err.println("Error accessing work files!");
            System.err.println("Exception: " + e.getMessage());
            if(AppLogger.isDebugEnabled())
            {
                e.printStackTrace(System.err);
            }
            user.showErrorDialog("Problem accessing work files!",
                    "Image Operation Failed");
        }
        finally
        {
            // Runs on every path, including when the clicked value was out of range and nothing
            // was written.
            user.roiHasChanged(rois[currentROI], null);
            editingDisabled = false;
        }
        editingDisabled = false;
    }

    /**
     * Starts the 3D shrink-wrap on its own thread and returns at once.
     */
    public void shrinkWrap3D(final double thresholdMin, final double thresholdMax,
            final Volume volume, final boolean within, final boolean excludeZero)
    {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!doShrinkWrap3d(thresholdMin, thresholdMax, volume,
                        within, excludeZero, true))
                {
                    // A warning is shown only when nothing was found, within is false and a user
                    // is set.
                    if(!within && (user != null))
                    {
                        System.err.println("No data was found in that range!");
                        user.showWarningDialog("No data was found in that range!",
                                "ROI Operation Warning");
                    }
                }
            }
        })).start();
    }
    
    /**
     * Shrink wraps in 3D over the whole volume, or over the bounding box of the selected ROIs when
     * insideROI is set, then rewrites the mask from the resolved labels. Returns whether any voxel
     * fell within the threshold range; false also when no mask buffer can be made or the run stops
     * early.
     */
    public boolean doShrinkWrap3d(double thresholdMin, double thresholdMax,  Volume volume, boolean insideROI,
                                  boolean excludeZero, boolean showProgressBar)
    {
    	ProgressBar progressBar = null;
    	editingDisabled = true;
    	
    	// One-element array used as an out parameter by the labelling pass; it starts false and is
    	// only ever set true.
    	boolean[] foundInRange = new boolean[1];
    	
    	if (!user.isShowingROIEdge() && !user.isShowingROIMask())
    	{
    		user.setShowROIEdge(true);
    	}
    	
        if (user.isViewerHideROI())
        {
            user.setViewerHideROI(false);
        }
        
        try
        {
	        int startX, endX, startY, endY, startZ, endZ;
	        int i, j, q;
	        
	        IntBuffer labels = null;
	        int[] labels_backslice = null;
	        
	        // labelBuffer is used before the mask check, so it must exist even while maskBuffer is
	        // still null.
	        labels = labelBuffer.asIntBuffer();
	        labels_backslice = xyBuffer;
	        
	        if (maskBuffer == null)
	        {
	            user.makeROIFileBuffer();
	            // If maskBuffer is still null after the attempt the method gives up. This return
	            // still passes through finally, which reports the change and re-enables editing.
	            if (maskBuffer == null)
	            {
	                // no mask buffer could be made, so just exit
	                return false;
	            }
	        }
	
	        // Each ROI owns one bit of usedROIs; the first time a ROI is written it is marked used
	        // and initialised.
	        if ((usedROIs & storedMask[currentROI]) == 0)
	        {
	            // Roi is being used for the first time
	            usedROIs |= storedMask[currentROI];
	            initCurrentROI();
	        }
	        
	        // The box is that of all selected ROIs, not only the current one.
	        if (insideROI)
	        {
	            ImageBounds roiBounds = getROIBounds(selectedROIs);
	            startX = roiBounds.getMinX();
	            startY = roiBounds.getMinY();
	            startZ = roiBounds.getMinZ();
	            endX = roiBounds.getMaxX();
	            endY = roiBounds.getMaxY();
	            endZ = roiBounds.getMaxZ();
	        }
	        else
	        {
	            startX = 0;
	            startY = 0;
	            startZ = 0;
	            // End indices are inclusive and one short of the last index, matching loops that
	            // stop before xDim - 1, yDim - 1 and zDim - 1.
	            endX = xDim - 2;
	            endY = yDim - 2;
	            endZ = zDim - 2;
	        }
	        
	        user.resetAllClipboardsUndo();
	        isDirty = true;
	        hasUndo = true;
	        hasRedo = false;
	        
	        //now set undo dimensions to dimensions of whole volume
	
	        setUndoDimensions(0, xDim - 2, 0, yDim - 2, 0, zDim - 2, 0);
	        // The undo region covers every voxel the loop below visits: (xDim - 1) * (yDim - 1) *
	        // (zDim - 1) bytes, e.g. 729 for a 10 x 10 x 10 volume, put in z, y, x order.
	        undoClipboard.initializePutting();
	        // Make sure visible
	        if (! user.isShowingROI ())
	        {
	            user.setShowROIEdge(true);
	        }
	        
	        if (showProgressBar)
	        {
	            // Without a bar, null is passed on and the labelling skips its updates.
	            progressBar = new ProgressBar(pbListener, "Finding Region");
	        }
	
	        boolean isMulti = isMultiSelected();

            boolean goodLabels[] = findSetOfConnectedLabelsShrinkWrap3D(thresholdMin, thresholdMax, volume, startX, endX,
            		                                                    startY, endY, startZ, endZ, progressBar,
            		                                                    excludeZero, foundInRange);
	
	        // rewind the stored labels
	        labels.rewind();
	        
	        if (showProgressBar)
	        {
	        	progressBar.setDescription("Shrink Wrapping");
	        }
	        
	        for (q=0; q<(zDim - 1); q++)
	        {
	            if (progressBar != null)
	            {
	            	progressBar.setValue(q);
	            }
	            // The mask index is i + j * xDim + q * xDim * yDim; with xDim = yDim = 256, voxel
	            // (3, 2, 1) is at 3 + 512 + 65536 = 66051. Each q reads the next slice of labels
	            // in the order they were written, indexed by i + j * xDim only.
	            int qPlusI = q * yDim * xDim;
	            
	            // read the labels of this slice
	            labels.get(labels_backslice);
	            
	            for (j=0; j<yDim - 1; j++)
	            {
	                int jInd = j * xDim;
	
	                for (i=0; i<xDim - 1; i++)
	                {
	                    if (user.isClosing())
	                    {
	                        throw new KillException();
	                    }
	                
	                    int maskIndex = i + jInd + qPlusI;
	                    byte isSelectedBits = maskBuffer.get(maskIndex);
	                            
	                    // The old byte is saved before any change, one per visited voxel, so undo
	                    // can restore the whole region.
	                    undoClipboard.put(isSelectedBits);
	                    
	                    // Outside an ROI every visited voxel is rewritten: a false label adds it
	                    // to the current ROI, a true one removes it. Bits of other ROIs are kept.
	                    if (!insideROI)
	                    {
	                        if ((goodLabels[labels_backslice[i + jInd]] == false))
	                        {
	                            maskBuffer.put(maskIndex, (byte) (isSelectedBits | storedMask[currentROI]));
	                        }
	                        else
	                        {
	                            maskBuffer.put(maskIndex, (byte) (isSelectedBits & (~storedMask[currentROI]) ));
	                        }
	                        
	                    }
	                    else
	                    {
	                        // With several ROIs selected, or only the current one, voxels in a
	                        // selected ROI whose label is true lose every selected bit.
	                        if (isMulti || selectedROIs == storedMask[currentROI])
	                        {
	                            if ((maskBuffer.get(i + jInd + (qPlusI)) & selectedROIs) != 0)
	                            {
	                                if (goodLabels[labels_backslice[i + jInd]] == true)
	                                {
	                                    maskBuffer.put(maskIndex, (byte) (isSelectedBits & ~(selectedROIs)));
	                                }
	                            }
	                        }
	                        else
	                        {
	                            // Otherwise voxels lying in a selected ROI whose label is false
	                            // are added to the current ROI.
	                            if ((maskBuffer.get(i + jInd +(qPlusI)) & selectedROIs) != 0)
	                            {
	                                if (goodLabels[labels_backslice[i + jInd]] == false)
	                                {
	                                    maskBuffer.put(maskIndex, (byte) (isSelectedBits | storedMask[currentROI]));
	                                }
	                            }
	                            
	                        } // end multi ROI selection region
	                    } // end selected ROI region
	                } /* end for i */
	            } /*end for j */
	        } /*end for q */
	            
	        undoClipboard.finishPutting();
	        user.roiHasChanged (rois[currentROI], "shrink wrapped 3D");
	        
	        if (showProgressBar)
	        {
	        	progressBar.setValue(progressBar.getMax());
	        }
        }
        catch(KillException e){
        	// A kill comes from the user closing; it is logged but no error dialog is shown.
        	System.err.println("Error accessing work files!");
    		System.err.println("Exception: " + e.getMessage());
    		if (AppLogger.isDebugEnabled())
    		{
    			e.printStackTrace(System.err);
    		}
        }
        catch (Exception e)
        {
        	System.err.println("Error accessing work files!");
    		System.err.println("Exception: " + e.getMessage());
    		if (AppLogger.isDebugEnabled())
    		{
    			e.printStackTrace(System.err);
    		}
            user.showErrorDialog ("Problem accessing work files!",
                    "Image Operation Failed");
        }
        finally
        {
            // Runs on success, failure, kill and the early return alike, so editing is always
            // re-enabled.
            user.roiHasChanged(rois[currentROI], null);
            if (progressBar != null)
            {
            	progressBar.setValue(progressBar.getMax());
            }
            
            editingDisabled = false;
        }
        editingDisabled = false;
        
	    return foundInRange[0];
    }

    /*
     * Labels the connected parts of the volume slice by slice. Voxels within the threshold
     * range get label 0 and voxels outside the bounds get label 1. Every other voxel takes the
     * label of its left, upper or previous-slice neighbour, recording an equivalent pair where
     * these differ, or gets a new label. Each labelled slice is written to the label buffer and
     * the equivalences are finally resolved by findConnectedLabels, starting from label 1.
     */
    public boolean[] findSetOfConnectedLabelsShrinkWrap3D(double thresholdMin, double thresholdMax, Volume baseVolume,
                                                          int startX, int endX, int startY, int endY, int startZ,
                                                          int endZ, ProgressBar progressBar, boolean excludeZero,
                                                          boolean[] foundInRange)
    throws KillException
    {
        // The view starts at labelBuffer's current position, and writing begins there.
        IntBuffer labels = labelBuffer.asIntBuffer();
        boolean currentIndexTransformMode = user.isCurrentIndexTransformMode();
        boolean currentWorldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
       
        Coordinate worldCoord =  new Coordinate();
        
        VoxelDimensions vd = user.getBaseVolume().getVoxelDimensions();
        double voxX = vd.getXSize();
        double voxY = vd.getYSize();
        double voxZ = vd.getZSize();

        // The (0, 0) head is a placeholder; real pairs are chained after it through
        // currentEquivPairs, which always points at the tail.
        EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
        EquivalentPair currentEquivPairs = equivalentPairs;
        // Labels 0 (in range) and 1 (outside the bounds or on the border) are reserved, so the
        // first new label handed out is 2.
        int counter = 1;

        // current_backslice is the slice being labelled, next_backslice holds the previous slice
        int[] current_backslice = axialBuffer;
        int[] next_backslice = xyBuffer;

        // Zero both slices at start
        int numBytes = xyBuffer.length;
        // Both slices are zeroed using xyBuffer's length, so axialBuffer must be at least that
        // long. The last column and last row are never visited below, so they keep this zero in
        // every slice written out.
        for (int i=0; i < numBytes; i++)
        {
        	next_backslice[i] = 0;
        	current_backslice[i] = 0;
        }
        
        if (progressBar != null)
        {
        	// The bar runs from 0 to zDim; doShrinkWrap3d reuses this range for its second pass.
        	progressBar.init(0, 0, zDim);
        }
        // Only zDim - 1 slices, yDim - 1 rows and xDim - 1 columns are labelled; the last slice,
        // row and column of the volume are skipped.
        for (int z = 0; z<(zDim - 1); z++)
        {
            if (progressBar != null)
            {
            	progressBar.setValue(z);
            }

            for (int j=0; j < yDim - 1; j++)
            {
                // offsets of this row and of the row above within a slice
                int origin = xDim * j;
                // For j == 0 this offset is negative; the adjacency branches check j != 0 before
                // reading the row above. Example: xDim = 10, j = 3 gives origin 30 and row above
                // 20, so voxel i = 4 is at 34, its upper neighbour at 24 and its previous-slice
                // neighbour at 34 in next_backslice.
                int prev_prevFile = xDim * (j - 1);
                
                for (int i = 0; i < xDim - 1; i++)
                {
                    if (user.isClosing())
                    {
                        throw new KillException();
                    }
                   
                    double val;
                    
                    // In world mode each index is converted to a world coordinate and sampled
                    // there; otherwise the index is scaled by the voxel size, e.g. i = 4 with 0.5
                    // mm voxels samples x = 2.0 mm.
                    if (worldMode)
                    {
                        worldCoord.setValues(i, j, z);
                        user.convertIndexToWorldCoordinate(worldCoord);
                    	if (currentWorldTransformMode)
                    	{
                    		val = baseVolume.getVoxelValueAtCoordinate(worldCoord.xDbl,
                    				                                   worldCoord.yDbl,
                    				                                   worldCoord.zDbl,
                    				                                   true);
                    	}
                    	else
                    	{
                    		val = baseVolume.getVoxelValueAtCoordinate(worldCoord.xDbl,
                                                                       worldCoord.yDbl,
                                                                       worldCoord.zDbl,
                                                                       false);
                    	}
                    }
                    else
                    {
                    	if (currentIndexTransformMode)
                    	{
                            val = baseVolume.getVoxelValueAtMM (i * voxX, j * voxY, z * voxZ,
                                                                true, 0);
                    	}
                    	else
                    	{
                            val = baseVolume.getVoxelValueAtMM (i * voxX, j * voxY, z * voxZ,
                                    							false, 0);
                    	}
                    }
                    
                    // voxels within the threshold range are not labelled
                    if (!(val < thresholdMin) && !(val > thresholdMax) && (!excludeZero || val != 0))
                    {
                        // A NaN value fails both comparisons and so counts as in range; with
                        // excludeZero set, exact zeros count as out of range. In-range voxels get
                        // label 0, which never joins a neighbour, so they act as walls between
                        // regions.
                        current_backslice[i + origin] = 0; 
                        foundInRange[0] = true;
                        continue;
                    }
                    else
                    {
                        // outside the bounds
                        if ((i<=startX) || (i > endX) || (j<=startY) || (j > endY) || (z <= startZ) || (z > endZ))
                        {
                             // Start coordinates are tested with <=, so the start column, row and
                             // slice themselves are treated as outside the bounds and given label
                             // 1.
                             current_backslice[i + origin] = 1;
                        }
                        else
                        {
                            // give this part a number, matching as appropriate
                            
                            // right border
                            if (i==endX)
                            {
                                 // The end column, row and slice are forced to label 1 as well,
                                 // and the pair with the already labelled neighbour ties the
                                 // region touching them to the outside. Only one neighbour is
                                 // checked per border, taken in the order right, bottom, last
                                 // slice.
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((current_backslice[i - 1 + origin] != current_backslice[i + origin]) &&
                                    (current_backslice[i - 1 + origin] != 0))
                                {
                                    // The pair is appended whenever the two labels differ; the
                                    // list is not searched, so the same pair can appear many
                                    // times. setNext returns the new node, which becomes the tail.
                                    currentEquivPairs = currentEquivPairs.setNext(
                                        new EquivalentPair(current_backslice[i + origin - 1],
                                                                     current_backslice[i + origin]));
                                }
                            }
                            // bottom border
                            else if (j==endY)
                            {
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((current_backslice[i + prev_prevFile] != current_backslice[i + origin]) &&
                                    (current_backslice[i + prev_prevFile]   != 0))
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                        new EquivalentPair(current_backslice[i + prev_prevFile],
                                                                     current_backslice[i + origin]));
                                }
                            }
                            // last slice
                            else if (z==endZ)
                            {
                                 current_backslice[i + origin] = 1;
                                // have we seen this before? if not, add it
                                if ((next_backslice[i + origin] != current_backslice[i + origin]) &&
                                    (next_backslice[i + origin] != 0))
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		next_backslice[i + origin],
                                            current_backslice[i + origin]));
                                }
                            }

                            // is this pixel adjacent to left, above and previous slice?
                            else if ( (i!=0) && (current_backslice[i - 1 + origin]!=0) &&
                                 (j!=0) && (current_backslice[i + prev_prevFile]!=0) &&
                                 (z!=0) && (next_backslice[i + origin] != 0))
                            {
                                // With all three neighbours labelled the voxel takes the left
                                // label, and up to three pairs tie the neighbours together.
                                current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // found equivalent pairs
                                if (current_backslice[i - 1 + origin] != current_backslice[i + prev_prevFile])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i - 1 + origin],
                                                                                   current_backslice[i + prev_prevFile]));
                                }
                                if (current_backslice[i - 1 + origin] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i - 1 + origin],
                                                                                   next_backslice[i + origin]));
                                }
                                if (current_backslice[i + prev_prevFile] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(
                                                                new EquivalentPair(current_backslice[i + prev_prevFile],
                                                                                   next_backslice[i + origin]));
                                }
                            }
                            
                            // is this pixel adjacent to left and above?
                            else if ((i!=0) && (current_backslice[i - 1 + origin]!=0) &&
                                     (j!=0) && (current_backslice[i + prev_prevFile]!=0))
                            {
                                current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i - 1 + origin] != current_backslice[i + prev_prevFile])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i - 1 + origin],
                                            current_backslice[i + prev_prevFile]));
                                }
                            }
                            // is this pixel adjacent to left and previous slice?
                            else if ((i!=0) && current_backslice[i - 1 + origin]!=0 &&
                                     (z!=0) && next_backslice[i + origin]!=0)
                            {
                            	current_backslice[i + origin] = current_backslice[i - 1 + origin];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i - 1 + origin] != next_backslice[i + origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i - 1+origin],
                                            next_backslice[i+origin]));
                                }
                            }
                            // is this pixel adjacent to above and previous slice?
                            else if ((j!=0) && current_backslice[i + prev_prevFile]!=0 &&
                                     (z!=0) && next_backslice[i + origin]!=0)
                            {
                            	current_backslice[i + origin] = current_backslice[i + prev_prevFile];
                                // already part of a region. don't count as new part. add equiv pair.
                                if (current_backslice[i+prev_prevFile] != next_backslice[i+origin])
                                {
                                    currentEquivPairs = currentEquivPairs.setNext(new EquivalentPair(
                                    		current_backslice[i+prev_prevFile],
                                            next_backslice[i+origin]));
                                }
                            }
                            
                            // pixel is only adjacent to left, tally it
                            else if ((i!=0) &&	current_backslice[i - 1 + origin] != 0)
                            {
                            	current_backslice[i + origin] = current_backslice[i - 1 + origin];
                            }
                            
                            // pixel is only adjacent to above
                            else if ((j!=0) &&	current_backslice[i + prev_prevFile] != 0)
                            {
                            	current_backslice[i + origin] = current_backslice[i + prev_prevFile];
                            }
                            
                            // pixel is only adjacent to previous slice
                            else if ((z!=0) &&	next_backslice[i + origin] != 0)
                            {
                            	current_backslice[i + origin] = next_backslice[i + origin];
                            }
                            
                            // no previous connected pixels found, get a new label
                            else
                            {
                                // No labelled neighbour, so a new region starts.
                                counter++;
                                current_backslice[i + origin] = counter;
                            }
                        }
                    } /* end matching */
                } /* end for i */
            } /* end for j */
        
            // Each slice is appended at the view's position, so labelBuffer must hold zDim - 1
            // slices of axialBuffer.length ints or put throws BufferOverflowException.
            // doShrinkWrap3d reads slices of xyBuffer.length, so both lengths must match for
            // slices to line up.
            labels.put(current_backslice,0,current_backslice.length);
	    
            //swap the slice pointers
            int[] swap = current_backslice; 
            // After the swap next_backslice holds the slice just labelled; the other array is
            // reused without clearing because every visited cell is overwritten.
            current_backslice = next_backslice; 
            next_backslice = swap; 
        }
        // One entry per label 0..counter; no stored label exceeds counter, so indexing by any
        // label read back is in range.
        boolean[] assignVals = new boolean[counter+1];
        
        // Labels are resolved starting from label 1, the label of voxels outside the bounds and on
        // the border.
        findConnectedLabels(assignVals, equivalentPairs, 1);
        return assignVals;
    }
    
    /* Shrink wraps a single slice (index != -1) or, in a background thread,
     * the whole range in the given direction.
     */
    public void shrinkWrap2D(int index, int direction, double min, double max,
                             boolean insideROI, boolean excludeZero)
    {
    	if (!user.isShowingROIEdge() && !user.isShowingROIMask())
    	{
    		user.setShowROIEdge(true);
    	}
    	
        if (user.isViewerHideROI())
        {
            user.setViewerHideROI(false);
        }
        
        int startX = 0;
        int endX = xDim - 2;
        int startY = 0;
        int endY = yDim - 2;
        int startZ = 0;
        int endZ = zDim - 2;
        
        // Direction 0 fixes z, 1 fixes y and 2 fixes x to the given index. Any other value leaves
        // the full range and no pass runs, so foundInRange stays false and the warning is shown.
        if (index != -1)
        {
            if (direction == 0) // axial
            {
                endZ = index;
                startZ = index;
            }
            else if (direction == 1) // coronal
            {
                endY = index;
                startY = index;
            }
            else if (direction == 2) // sagittal
            {
                endX = index;
                startX = index;
            }
        }
        else if (insideROI)
        {
            // Only the axis of the direction is narrowed to the ROI bounds; the other two keep the
            // full volume range.
            ImageBounds roiBounds = getROIBounds(selectedROIs);
            if (direction == 0)
            {
                startZ = roiBounds.getMinZ();
                endZ = roiBounds.getMaxZ();
            }
            else if (direction == 1)
            {
                startY = roiBounds.getMinY();
                endY = roiBounds.getMaxY();
            }
            else if (direction == 2)
            {
                startX = roiBounds.getMinX();
                endX = roiBounds.getMaxX();
            }
        }
	    
        if (maskBuffer == null)
	    {
            user.makeROIFileBuffer();
            if (maskBuffer == null)
            {
                return;
            }
        }
	    
        // Unlike the 3D pass, nothing is marked used while several ROIs are selected.
        if (!isMultiSelected() && (usedROIs & storedMask[currentROI]) == 0)
        {
        	usedROIs |= storedMask[currentROI]; // Roi is being used for the first time 
        	initCurrentROI();
	    }
	    
        user.resetAllClipboardsUndo();
	    
        isDirty = true;
        hasUndo = true;
	    hasRedo = false;
	    
	    // Make sure visible
	    if (!user.isShowingROI())
	    {
	        user.setShowROIEdge(true);
	    }
	    
	    // This samples the current volume, whereas doMakeShrinkWrap uses the base volume.
	    Volume baseVolume = user.getCurrentVolume();
	    EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
	    EquivalentPair currentEquivPairs = equivalentPairs;
	    // A single slice runs on the calling thread; index -1 runs the whole range on a new
	    // thread, and this method returns before it finishes.
	    if (index != -1)
	    {
	    	// Set here only for the single-slice path; the background path sets it once its thread
	    	// starts.
	    	editingDisabled = true;
	    	try
	    	{
	    		// fill the undo
	    		setUndoDimensions(startX, endX, startY, endY, startZ, endZ, direction);
	    		undoClipboard.initializePutting();
	
	    		boolean foundInRange = false;
	    		if (direction == 0)
	    		{
	    			foundInRange = doMakeShrinkWrapAxial(min, max, baseVolume, equivalentPairs,
	                                                        currentEquivPairs, startX, endX, startY, endY,
	                                                        startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		else if (direction == 1)
	    		{
					foundInRange = doMakeShrinkWrapCoronal(min, max, baseVolume, equivalentPairs,
                                                        	  currentEquivPairs, startX, endX, startY, endY,
                                                        	  startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		else if (direction == 2)
	    		{
					foundInRange = doMakeShrinkWrapSagittal(min, max, baseVolume, equivalentPairs,
                                                        	   currentEquivPairs, startX, endX, startY, endY,
                                                        	   startZ, endZ, false, insideROI, excludeZero);
	    		}
	    		
	    		// On this path the warning is shown even with insideROI; the background path shows
	    		// it only outside ROIs.
	    		if (foundInRange == false && user != null)
	    		{
	    	    	System.err.println("No data was found in that range!");
	    	        user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
	    		}
	    		
	    		undoClipboard.finishPutting();
	
	    		user.roiHasChanged(rois[currentROI], "shrink wrapped 2D");
	    	}
	    	catch (KillException e)
	    	{
	    		System.err.println("Error accessing work files!");
	    		System.err.println("Exception: " + e.getMessage());
	    		if (AppLogger.isDebugEnabled())
	    		{
	    			e.printStackTrace(System.err);
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		System.err.println("Error accessing work files!");
	    		System.err.println("Exception: " + e.getMessage());
	    		if (AppLogger.isDebugEnabled())
	    		{
	    			e.printStackTrace(System.err);
	    		}
	    		user.showErrorDialog ("Problem accessing work files!", "Image Operation Failed");
	    	}
	    	finally
	    	{
	    		user.roiHasChanged(rois[currentROI], null);
	    		editingDisabled = false;
	    	}
	    	
	    	editingDisabled = false;
	    }
	    else
	    {
	    	// Final copies let the anonymous Runnable capture these values.
	    	final double minF = min;
	    	final double maxF = max;
	    	final boolean insideROIF = insideROI;
	    	final boolean excludeZeroF = excludeZero;
	    	final int startXF = startX;
	    	final int endXF = endX;
	    	final int startYF = startY;
	    	final int endYF = endY;
	    	final int startZF = startZ;
	    	final int endZF = endZ;
	    	final int directionF = direction;
	    	final EquivalentPair equivalentPairsFinal = equivalentPairs;
	    	final EquivalentPair currentEquivPairsFinal = currentEquivPairs;
	    	// The passes get true as their boolean argument only on this background path.
	    	new Thread(new Runnable() {
	    		public void run()
	    		{
	    			editingDisabled = true;
	    	    	try
	    	    	{
	    	    		// fill the undo
	    	    		setUndoDimensions(startXF, endXF, startYF, endYF, startZF, endZF, directionF);
	    	    		undoClipboard.initializePutting();
	    	
	    	    		boolean foundInRange = false;
	    	    		if (directionF == 0)
	    	    		{
	    	    			foundInRange = doMakeShrinkWrapAxial(minF, maxF, baseVolume, equivalentPairsFinal,
	    	                                                        currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	    	                                                        startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		else if (directionF == 1)
	    	    		{
	    					foundInRange = doMakeShrinkWrapCoronal(minF, maxF, baseVolume, equivalentPairsFinal,
	                                                        	      currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	                                                        	      startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		else if (directionF == 2)
	    	    		{
	    					foundInRange = doMakeShrinkWrapSagittal(minF, maxF, baseVolume, equivalentPairsFinal,
	                                                        	       currentEquivPairsFinal, startXF, endXF, startYF, endYF,
	                                                        	       startZF, endZF, true, insideROIF, excludeZeroF);
	    	    		}
	    	    		
	    	    		if (foundInRange == false && !insideROIF && user != null)
	    	    		{
	    	    	    	System.err.println("No data was found in that range!");
	    	    	        user.showWarningDialog("No data was found in that range!", "ROI Operation Warning");
	    	    		}
	    	    		
	    	    		undoClipboard.finishPutting();
	    	
	    	    		user.roiHasChanged(rois[currentROI], "shrink wrapped 2D");
	    	    	}
	    	    	catch (KillException e)
	    	    	{
	    	    		System.err.println("Error accessing work files!");
	    	    		System.err.println("Exception: " + e.getMessage());
	    	    		if (AppLogger.isDebugEnabled())
	    	    		{
	    	    			e.printStackTrace(System.err);
	    	    		}
	    	    	}
	    	    	catch (Exception e)
	    	    	{
	    	    		System.err.println("Error accessing work files!");
	    	    		System.err.println("Exception: " + e.getMessage());
	    	    		if (AppLogger.isDebugEnabled())
	    	    		{
	    	    			e.printStackTrace(System.err);
	    	    		}
	    	    		user.showErrorDialog ("Problem accessing work files!", "Image Operation Failed");
	    	    	}
	    	    	finally
	    	    	{
	    	    		user.roiHasChanged(rois[currentROI], null);
	    	    		editingDisabled = false;
	    	    	}
	    	    	
	    	    	editingDisabled = false;
	    		}
	    	}).start();
	    }
    }
    
    /**
     * Shrink wraps the whole volume in one direction on the calling thread. Kills and errors
     * propagate to the caller, any direction other than 0 or 1 is treated as sagittal, and the
     * bounds always span the full volume; insideROI is only passed on.
     */
    public void doMakeShrinkWrap(double thresholdMin, double thresholdMax, boolean excludeZero,
                                 boolean insideROI, int direction)
    throws KillException, Exception
    {
        int startX = 0;
        int endX = xDim - 2;
        int startY = 0;
        int endY = yDim - 2;
        int startZ = 0;
        int endZ = zDim - 2;
        
        if (maskBuffer == null)
        {
            user.makeROIFileBuffer();
            if (maskBuffer == null)
            {
                // no mask buffer could be made, so just exit
                return;
            }
        }

        if (!isMultiSelected() && (usedROIs & storedMask[currentROI]) == 0)
        {
        	usedROIs |= storedMask[currentROI]; // Roi is being used for the first time 
        	initCurrentROI();
        }
    
        user.resetAllClipboardsUndo();
            
        isDirty = true;
        hasUndo = true;
        hasRedo = false;
   
        EquivalentPair equivalentPairs = new EquivalentPair(0, 0);
        EquivalentPair currentEquivPairs = equivalentPairs;
        // Samples the base volume, unlike shrinkWrap2D, which uses the current volume.
        Volume baseVolume = user.getBaseVolume();
            
        setUndoDimensions(startX, endX, startY, endY, startZ, endZ, direction);
            
        undoClipboard.initializePutting();

        if (direction == 0) // axial
        {
            doMakeShrinkWrapAxial(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                  currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                  false, insideROI, excludeZero);
        }
        else if (direction == 1) // coronal
        {
			doMakeShrinkWrapCoronal(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                    currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                    false, insideROI, excludeZero);
        }
        else // sagittal
        {
			doMakeShrinkWrapSagittal(thresholdMin, thresholdMax, baseVolume, equivalentPairs,
                                     currentEquivPairs, startX, endX, startY, endY, startZ, endZ,
                                     false, insideROI, excludeZero);
        }
    }    
    
    /**
     * Shrink wraps slice by slice along z, labelling each slice in one raster pass. Voxels inside
     * [targetVal, targetVal2] keep label 0. Out-of-range voxels take a label spread from the left
     * and upper neighbours, and label 1 is the region joined to the search bounds. Out-of-range
     * labels that never join label 1 are enclosed holes. Returns true if any slice holds an
     * in-range voxel; zeros count only when ignoreZeros is false. eq1 is not read.
     */
    private boolean doMakeShrinkWrapAxial(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

    	byte value;
    	ProgressBar bar = null;
    	int sliceOffset, voxOffset, prevOffset;
        int label, label2, index;        
		int currentLabel;
		boolean allFull = false;
        boolean[] equiv;
        EquivalentPair equivCurrent;
    	boolean ref;
    	double voxelValue;
    	boolean isMulti;
             
        int roiXMin;
        int roiYMin;
        int roiXMax;
        int roiYMax;
             
        // With restrictSearchToROI the labelling bounds are the box around the selected ROIs.
        // Otherwise they span the slice, and each maximum is the dimension itself.
        if(restrictSearchToROI){
        	ImageBounds roiBounds = getROIBounds(selectedROIs);
         	roiXMin = roiBounds.getMinX();
         	roiYMin = roiBounds.getMinY();
         	roiXMax = roiBounds.getMaxX();
            roiYMax = roiBounds.getMaxY();
        	}
        else{
            roiXMin = 0;
            roiXMax = xDim;
            roiYMin = 0;
            roiYMax = yDim;
            }
    
    	// Sampling modes are read once per call, so a change while the wrap runs takes effect only
    	// on the next call.
    	boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();
        
        //For each slice in the XY plane crossing the z axis:
                int[] buffer = xyBuffer;
                // Cleared once, not per slice. Each slice overwrites only the positions inside the
                // min/max range.
                for(int i = 0; i < xyBuffer.length; i++)
                    buffer[i] = 0;
                
                try{

                    if(showProgress){
                        bar = new ProgressBar(pbListener, "Shrink Wrapping");
                        bar.init(minSliceAxis, minSliceAxis, maxSliceAxis);
                        }

                    for(int z = minSliceAxis; z <= maxSliceAxis; z++){

                        // Label 1 is reserved for the border region, so new labels start at 2.
                        currentLabel = 1;
                        equivCurrent = equivs;
                        // equivs is a reused list head, and cutting it here drops the previous
                        // slice's pairs. findConnectedLabels also reads the head's own first and
                        // second, so they must be valid indices for every slice's equiv array.
                        equivCurrent.setNext(null);

                        voxOffset = xDim * yDim * z;

                        if(showProgress){
                            bar.setValue(z);
                            }

                        // Label the regions outside the value range; label 1 is connected to the border
                        for(int y = minSliceY; y <= maxSliceY; y++){
                            sliceOffset = xDim * y;
                            prevOffset = xDim * (y - 1);
                            for(int x = minSliceX; x <= maxSliceX; x++){
                                // Checked per voxel so that closing stops the wrap promptly; the
                                // catch below closes out the progress bar.
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + sliceOffset; //The current x,y
                                label2 = x - 1 + sliceOffset; //The previous x,y
                                // label2 and index are read only when x > roiXMin and y > roiYMin.
                                // This keeps them on the left neighbour and the row above, never
                                // before the buffer start when the minima are 0.
                                index = x + prevOffset; //The same x in the previous row
                                buffer[label] = 0;

                                if(worldMode){
                                    c.setValues(x,y,z);	   
                                    user.convertIndexToWorldCoordinate(c);
                                    if(worldTransformMode)
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                    else
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                    }
                                else{
                                    if(indexTransformMode)
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                                    else
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                                    }
                                // True for values outside the inclusive range. With a range of
                                // 10..20, a value of 20 gives false and 20.5 gives true.
                                ref = voxelValue < targetVal || voxelValue > targetVal2;
                                
                                //Exclude zeros if ignoreZeros
                                if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                    // In-range voxel, so its entry stays 0. Pairs recorded here
                                    // never contain 0, so it is never joined to label 1.
                                    allFull = true;
                                    } 
                                else if(x > roiXMin && y > roiYMin && x <= roiXMax && y <= roiYMax){
                                    // Voxels on the maximum edge are forced to label 1, and a
                                    // different nonzero label to their left is recorded as joined
                                    // to it.
                                    if(x == roiXMax){
                                        buffer[label] = 1;
                                        if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                        }
                                    else if(y == roiYMax){
                                        buffer[label] = 1;
                                        if(buffer[index] != buffer[label] && buffer[index] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                        }
                                    else if(buffer[label2] != 0 && buffer[index] != 0){
                                        // Both neighbours are labelled, so take the left one and
                                        // record the two labels as one region if they differ. A
                                        // left of 3 and an above of 5 give the pair (3,5).
                                        buffer[label] = buffer[label2];
                                        if(buffer[label2] != buffer[index])
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                        }
                                    else if(buffer[label2] != 0){
                                        buffer[label] = buffer[label2];
                                        }
                                    else if(buffer[index] != 0){
                                        buffer[label] = buffer[index];
                                        }
                                    else{
                                        // Neither neighbour carries a label, so this voxel starts
                                        // a new region.
                                        currentLabel++;
                                        buffer[label] = currentLabel;
                                        }
                                   } 
                                else{
                                    // Out-of-range voxels on or before the minimum edges, or past
                                    // the maxima, belong to the border region.
                                    buffer[label] = 1;
                                    }
                                }
                            }

                        // Labels run 1..currentLabel, so currentLabel + 1 entries cover every
                        // index, with entry 0 for in-range voxels.
                        equiv = new boolean[currentLabel + 1];
                        // Marks every label joined to label 1 through the recorded pairs; labels
                        // left unmarked are holes.
                        findConnectedLabels(equiv, equivs, 1);
                        isMulti = isMultiSelected();
                    	    	 
                      // Writes the labels into the mask for rows 0..yDim-2 and columns 0..xDim-2
                      // of this slice.
                      for(int y = 0; y < yDim - 1; y++){
                          sliceOffset = xDim * y;
                          for(int x = 0; x < xDim - 1; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + sliceOffset;
                                int indexA = label + voxOffset;
                                value = maskBuffer.get(indexA);
                                // The old byte is stored before any write and for every visited
                                // voxel, changed or not, so the clipboard follows this loop's
                                // order.
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                	// Unrestricted, every voxel not joined to the border is added
                                	// to the current ROI, whether in range or enclosed. With
                                	// currentROI 2, a value of 0x01 becomes 0x05.
                                	if(!equiv[buffer[label]])
                                        maskBuffer.put(indexA, (byte)(value | storedMask[currentROI])); //Add the voxel to the current ROI
                                	} 
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
                                		maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                } 
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
                                	// Otherwise several ROIs are selected, or the selection is the
                                	// current ROI. Border-joined voxels then leave every selected
                                	// ROI, shrinking it. A value of 0x05 with a selection of 0x04
                                	// becomes 0x01.
                                	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	} 
                              }
                          }
                      }
                      if(showProgress)
                            bar.setValue(bar.getMax()); 

                    // Reached only after every slice in the range has been written to the mask.
                    return allFull;

                    } catch (KillException e) {
                        // The bar is driven to its maximum before rethrowing so it does not stay
                        // open after an abort or failure.
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        // Rewrapping adds a second "Process killed! " prefix to the message; see
                        // KillException.
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                        }

        	}

    /**
     * Same shrink wrap as the axial version, but slicing along y. Labels are laid out x + z*xDim
     * in xzBuffer, the bounds use x and z, and progress runs over minSliceY..maxSliceY.
     */
    private boolean doMakeShrinkWrapCoronal(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

    	byte value;
    	ProgressBar bar = null;
    	int sliceOffset, voxOffset, prevOffset;
        int label, label2, index; 
		int currentLabel;
		boolean allFull = false;
        boolean[] equiv;
        EquivalentPair equivCurrent;
    	boolean ref;
    	double voxelValue;
    	boolean isMulti;
             
        int roiXMin;
        int roiAxisMin;
        int roiXMax;
        int roiAxisMax;
             
        if(restrictSearchToROI){
        	ImageBounds roiBounds = getROIBounds(selectedROIs);
         	roiXMin = roiBounds.getMinX();
         	roiAxisMin = roiBounds.getMinZ();
         	roiXMax = roiBounds.getMaxX();
         	roiAxisMax = roiBounds.getMaxZ();
        	}
        else{
            roiXMin = 0;
            roiXMax = xDim;
            roiAxisMin = 0;
            roiAxisMax = zDim;
            }
        
        boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();
        
        //For each slice in the XZ plane crossing the y axis:
                int[] buffer = xzBuffer;
                for(int i = 0; i < xzBuffer.length; i++)
                    buffer[i] = 0;
                
                try{

                    if(showProgress){
                        bar = new ProgressBar(pbListener, "Shrink Wrapping");
                        bar.init(minSliceY, minSliceY, maxSliceY);
                        }

                    for(int y = minSliceY; y <= maxSliceY; y++){

                        currentLabel = 1;
                        equivCurrent = equivs;
                        equivCurrent.setNext(null);

                        sliceOffset = y * xDim;

                        if(showProgress){
                            bar.setValue(y);
                            }

                        // Label the regions outside the value range; label 1 is connected to the border
                        for(int z = minSliceAxis; z <= maxSliceAxis; z++){
                            // voxOffset here is the row offset inside the xz buffer, not a volume
                            // offset.
                            voxOffset = z * xDim;
                            prevOffset = (z - 1) * xDim;
                            for(int x = minSliceX; x <= maxSliceX; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + voxOffset; //The current x,z
                                label2 = x - 1 + voxOffset; //The previous x,z
                                index = x + prevOffset; //The same x in the previous row
                                buffer[label] = 0;
                                
                                if(worldMode){
                                    c.setValues(x,y,z);	   
                                    user.convertIndexToWorldCoordinate(c);
                                    if(worldTransformMode)
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                    else
                                        voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                    }
                                else{
                                    if(indexTransformMode)
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                                    else
                                        voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                                    }
                                ref = voxelValue < targetVal || voxelValue > targetVal2;

                                //Exclude zeros if ignoreZeros
                                if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                    allFull = true;
                                    } 
                                else if(x > roiXMin && z > roiAxisMin && x <= roiXMax && z <= roiAxisMax){
                                    // The x and z maxima take the roles that x and y have in the
                                    // axial version.
                                    if(x == roiXMax){
                                        buffer[label] = 1;
                                        if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                        }
                                    else if(z == roiAxisMax){
                                        buffer[label] = 1;
                                        if(buffer[index] != buffer[label] && buffer[index] != 0)
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                        }
                                    else if(buffer[label2] != 0 && buffer[index] != 0){
                                        buffer[label] = buffer[label2];
                                        if(buffer[label2] != buffer[index])
                                            equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                        }
                                    else if(buffer[label2] != 0){
                                        buffer[label] = buffer[label2];
                                        }
                                    else if(buffer[index] != 0){
                                        buffer[label] = buffer[index];
                                        }
                                    else{
                                        currentLabel++;
                                        buffer[label] = currentLabel;
                                        }
                                   } 
                                else{
                                    buffer[label] = 1;
                                    }
                                }
                            }

                        equiv = new boolean[currentLabel + 1];
                        findConnectedLabels(equiv, equivs, 1);
                        isMulti = isMultiSelected();

                        for(int z = 0; z < zDim - 1; z++){
                            voxOffset = xDim * z;
                            int volOffset = xDim * yDim * z;
                            for(int x = 0; x < xDim - 1; x++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = x + voxOffset;
                                // Maps buffer position (x,z) back to volume index x + y*xDim +
                                // z*xDim*yDim for the current y.
                                int indexA = x + sliceOffset + volOffset;
                                value = maskBuffer.get(indexA);
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                	if(!equiv[buffer[label]])
                                        maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
                                	}
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
                                    	maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                }
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
    	                        	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	}
                                 }
                             }

                          }

                      if(showProgress)
                            bar.setValue(bar.getMax());
                    
                    return allFull;

                    } catch (KillException e) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                        }

        	}
        
        /**
         * Same shrink wrap slicing along x. Labels are laid out y + z*yDim in yzBuffer, the bounds
         * use y and z, and progress runs over minSliceX..maxSliceX.
         */
        private boolean doMakeShrinkWrapSagittal(double targetVal, double targetVal2, Volume m, EquivalentPair equivs, EquivalentPair eq1, int minSliceX, int maxSliceX, int minSliceY, int maxSliceY, int minSliceAxis, int maxSliceAxis, boolean showProgress, boolean restrictSearchToROI, boolean ignoreZeros) throws KillException, Exception{

        	byte value;
        	ProgressBar bar = null;
        	int sliceOffset, prevOffset;
            int label, label2, index; 
            
    		int currentLabel;
    		boolean allFull = false;
            boolean[] equiv;
            EquivalentPair equivCurrent;
        	boolean ref;
        	double voxelValue;
        	boolean isMulti;
                 
            int roiYMin;
            int roiAxisMin;
            int roiYMax;
            int roiAxisMax;
                 
            if(restrictSearchToROI){
            	ImageBounds roiBounds = getROIBounds(selectedROIs);
             	roiYMin = roiBounds.getMinY();
             	roiAxisMin = roiBounds.getMinZ();
             	roiYMax = roiBounds.getMaxY();
             	roiAxisMax = roiBounds.getMaxZ();
            	}
            else{
                roiYMin = 0;
                roiYMax = yDim;
                roiAxisMin = 0;
                roiAxisMax = zDim;
                }
                	    	
    	boolean indexTransformMode = user.isCurrentIndexTransformMode();
        boolean worldTransformMode = user.isCurrentWorldTransformMode();
        boolean worldMode = user.isWorldMode();
        Coordinate c = new Coordinate();
        VoxelDimensions dims = user.getBaseVolume().getVoxelDimensions();
        double xSize = dims.getXSize();
        double ySize = dims.getYSize();
        double zSize = dims.getZSize();

            //For each slice in the YZ plane crossing the x axis:
                    int[] buffer = yzBuffer;
                    for(int i = 0; i < yzBuffer.length; i++)
                        buffer[i] = 0;

                    try{

                        if(showProgress){
                            bar = new ProgressBar(pbListener, "Shrink Wrapping");
                            bar.init(minSliceX, minSliceX, maxSliceX);    	
                            }

                        for(int x = minSliceX; x <= maxSliceX; x++){

                            currentLabel = 1;
                            equivCurrent = equivs;
                            equivCurrent.setNext(null);

                            if(showProgress){
                                bar.setValue(x);
                                }

                            // Label the regions outside the value range; label 1 is connected to the border
                            for(int z = minSliceAxis; z <= maxSliceAxis; z++){
                                // sliceOffset is the row offset inside the yz buffer; the volume
                                // index is built separately below.
                                sliceOffset = yDim * z;
                                prevOffset = yDim * (z - 1);
                                for(int y = minSliceY; y <= maxSliceY; y++){
                                    if(user.isClosing())
                                        throw new KillException();
                                    label = y + sliceOffset; //The current y,z
                                    label2 = y - 1 + sliceOffset; //The previous y,z
                                    index = y + prevOffset; //The same y in the previous row
                                    buffer[label] = 0;                                
                                    
                                    if(worldMode){
                                        c.setValues(x,y,z);	   
                                        user.convertIndexToWorldCoordinate(c);
                                        if(worldTransformMode)
                                            voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, true);
                                        else
                                            voxelValue = m.getVoxelValueAtCoordinate(c.xDbl, c.yDbl, c.zDbl, false);
                                        }
                                    else{
                                        if(indexTransformMode)
                                            voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, true, 0);
                                        else
                                            voxelValue = m.getVoxelValueAtMM(x * xSize, y * ySize, z * zSize, false, 0);
                                        }
                                    ref = voxelValue < targetVal || voxelValue > targetVal2;
                                    
                                    //Exclude zeros if ignoreZeros
                                    if(!ref && (!ignoreZeros || voxelValue != 0.0)){
                                        allFull = true;
                                        } 
                                    else if(y > roiYMin && z > roiAxisMin && y <= roiYMax && z <= roiAxisMax){
                                        if(y == roiYMax){
                                            buffer[label] = 1;
                                            if(buffer[label2] != buffer[label] && buffer[label2] != 0)
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[label]));
                                            }
                                        else if(z == roiAxisMax){
                                            buffer[label] = 1;
                                            if(buffer[index] != buffer[label] && buffer[index] != 0)
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[index], buffer[label]));
                                            }
                                        else if(buffer[label2] != 0 && buffer[index] != 0){
                                            buffer[label] = buffer[label2];
                                            if(buffer[label2] != buffer[index])
                                                equivCurrent = equivCurrent.setNext(new EquivalentPair(buffer[label2], buffer[index]));
                                            }
                                        else if(buffer[label2] != 0){
                                            buffer[label] = buffer[label2];
                                            }
                                        else if(buffer[index] != 0){
                                            buffer[label] = buffer[index];
                                            }
                                        else{
                                            currentLabel++;
                                            buffer[label] = currentLabel;
                                            }
                                       } 
                                    else{
                                        buffer[label] = 1;
                                        }
                                    }
                                }

                            equiv = new boolean[currentLabel + 1];
                            findConnectedLabels(equiv, equivs, 1);
                            isMulti = isMultiSelected();
                                      
                      for(int z = 0; z < zDim - 1; z++){
                          sliceOffset = yDim * z;
                          int volOffset = xDim * yDim * z;
                          for(int y = 0; y < yDim - 1; y++){
                                if(user.isClosing())
                                    throw new KillException();
                                label = y + sliceOffset;
                                // Maps buffer position (y,z) back to the volume index at the
                                // current x.
                                int indexA = x + xDim * y + volOffset;
                                value = maskBuffer.get(indexA);
                                undoClipboard.put(value);
                                if(!restrictSearchToROI){
                                    	if(!equiv[buffer[label]])
                                            maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
                                    	}
                                else if(!isMulti && selectedROIs != storedMask[currentROI]){
                                	if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && !equiv[buffer[label]])
	                                	maskBuffer.put(indexA, (byte)(value | storedMask[currentROI]));
	                                }
                                else if((maskBuffer.get(x + xDim * y + xDim * yDim * z) & selectedROIs) != 0 && equiv[buffer[label]]){
    	                        	maskBuffer.put(indexA, (byte)(value & ~selectedROIs));
                                	}
                             }
                          }

                      }

                  if(showProgress)
                        bar.setValue(bar.getMax());
                     return allFull;

                    } catch (KillException e) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new KillException(e);
                    } catch (Exception e2) {
                        if(bar != null)
                            bar.setValue(bar.getMax());
                        throw new Exception(e2);
                    }

            }
    
    /**
     * Marks in equiv every label reachable from startLabel through the pairs listed from equivs,
     * including the head itself. Full passes repeat until one changes nothing, because a pair may
     * be seen before its partner is marked. For the pairs (4,3),(3,1), the first pass marks 3, the
     * second marks 4 and the third ends the loop. Every label in the list must be a valid index of
     * equiv.
     */
    private void findConnectedLabels(boolean[] equiv, EquivalentPair equivs, int startLabel){
    	
        boolean changed = true;
        EquivalentPair equivCurrent;
    	
    	// Set the start label as connected
        equiv[startLabel] = true;

        while(changed){
            changed = false;
            equivCurrent = equivs;
            while(equivCurrent != null){
                // A pair spreads the marking only when one side is already marked; if neither is,
                // a later pass may pick it up.
                if(equiv[equivCurrent.first] || equiv[equivCurrent.second]) {
                	if(!equiv[equivCurrent.first]){
                		equiv[equivCurrent.first] = true;
                		changed = true;
                		}
                	else if(!equiv[equivCurrent.second]){
                		equiv[equivCurrent.second] = true;
                		changed = true;
                		}
                   }
                equivCurrent = equivCurrent.getNext();
            }
        }
    }

    /**
    *  Returns the largest unsigned byte value found in the mask buffer.
    *  @return the max value found in the mask buffer, or 0 if there is no mask buffer
    */
    public int findMaxBitValue(){
    	int max = 0;
    	if(maskBuffer != null){
    		// Scans from 0 to the limit, whatever the buffer's position.
    		int l = maskBuffer.limit();
    		for(int i=0; i< l; i++){
    			// Masking with 0xff reads the byte as unsigned. Otherwise a voxel in ROI 7 would
    			// read negative: 0x81 would give -127 instead of 129.
    			int v = maskBuffer.get(i) & 0xff;
    			if(v > max){
    				max = v;
    			}
    		}

    	}

    	return max;
    }

	/**
	*  Returns true if user has set flag to disable the clearing of ROIs
	*/
	public boolean isNoAllowClear() {
		return noAllowClear;
	}

	/**
    *  Set flag to disable clearing of ROIs by users
    */
	public void setNoAllowClear(boolean noAllowClear) {
		this.noAllowClear = noAllowClear;
	}

	/*
	 * The convex hull this manager fills its ROIs with; a top-level class of the same name now
	 * works on the program's ROI manager.
	 */
	/**
	 * Collects edge voxels that either pass a value range (image mode) or lie in the selected ROIs
	 * (ROI mode). It builds their convex hull and adds every voxel inside the hull to the current ROI.
	 */
	static class ConvexHull3D {
	
		private ROIManagerUser user;
		private Volume volume;
		private Volume currentVolume;
		private ROIManager roi;
	
		private Vector4d[] planes;
	
		private Coordinate tempCoor = new Coordinate();
	
		private double min;
		private double max;
		private double xSize;
		private double ySize;
		private double zSize;
	
		boolean doRange;
		boolean excludeZero;
		boolean isSliceOnly;
		boolean doROIMode;
		boolean isWorldMode;
		boolean isWorldTransformMode;
		boolean isIndexTransformMode;
	
		private int currentColor;
		private int xDim;
		private int yDim;
		private int zDim;
		private int xMin;
		private int xMax;
		private int yMin;
		private int yMax;
	    private int zMin;
		private int zMax;
	
		private int sliceDir;
		private int sliceNum;
	
		private byte inputMask;
		private byte outputMask;
	
		public ConvexHull3D(ROIManager roi) {
			this.roi = roi;
			this.user = this.roi.getUser();
			volume = user.getBaseVolume();
			currentVolume = user.getCurrentVolume();
		}
	
		public void makeConvexHullROI(boolean isSliceOnly) {
			doROIMode = true;
			makeConvexHull(0, 0, false, false, isSliceOnly);
		}
	
		public void makeConvexHull(double min, double max, boolean doRange, boolean excludeZero, boolean isSliceOnly) {
			this.isSliceOnly = isSliceOnly;
			sliceDir = user.getMainSliceDirection();
			sliceNum = user.getMainSliceNumber();
			try {
				isWorldMode = user.isWorldMode();
				isWorldTransformMode = user.isCurrentWorldTransformMode();
				isIndexTransformMode = user.isCurrentIndexTransformMode();
			
				ImageDimensions id = volume.getImageDimensions();
				xDim = id.getX();
				yDim = id.getY();
				zDim = id.getZ();
				VoxelDimensions vd = volume.getVoxelDimensions();
				xSize = vd.getXSize();
				ySize = vd.getYSize();
				zSize = vd.getZSize();
				currentColor = roi.getCurrentROI();
				inputMask = roi.getSelectedROIs();
				// currentColor must be 0 to 7 to fit a byte. For example, color 3 gives bit 0x08.
				outputMask = (byte)(1 << currentColor);
			
				this.min = min;
				this.max = max;
				this.doRange = doRange;
				this.excludeZero = excludeZero;
			
				int startX = 0;
				int endX = xDim-1;
				int startY = 0;
				int endY = yDim-1;
				int startZ = 0;
				int endZ = zDim-1;
			
				// Slice direction: 0 = z, 1 = y, otherwise x.
				if (this.isSliceOnly) {
					// Scans one neighbour on each side of the slice, clamped to the volume, so the
					// hull points are not all coplanar.
					if (sliceDir == 0) {
						startZ = Math.max(sliceNum-1, 0);
						endZ = Math.min(sliceNum+1, zDim-1);
					} else if (sliceDir == 1) {
						startY = Math.max(sliceNum-1, 0);
						endY = Math.min(sliceNum+1, yDim-1);
					} else {
						startX = Math.max(sliceNum-1, 0);
						endX = Math.min(sliceNum+1, xDim-1);
					}
				}
			
				Vector<Point3d> points = findPoints(startX, endX, startY, endY, startZ, endZ);
			
				// If completely flat in z, y, or x directions, then only do this one slice plus neighbors.
				boolean doVolume = true;
				if (!this.isSliceOnly) {
					if (zMin == zMax) {
						doVolume = false;
						sliceDir = 0;
						sliceNum = zMin;
						// These bounds are not clamped and may fall one outside the volume. Because
						// isSliceOnly is set before the rescan, reads collapse onto sliceNum, so those
						// rows still give edge points and the hull keeps its thickness.
						startZ = sliceNum - 1;
						endZ = sliceNum + 1;
					} else if (yMin == yMax) {
						doVolume = false;
						sliceDir = 1;
						sliceNum = yMin;
						startY = sliceNum - 1;
						endY = sliceNum + 1;
					} else if (xMin == xMax) {
						doVolume = false;
						sliceDir = 2;
						sliceNum = xMin;
						startX = sliceNum - 1;
						endX = sliceNum + 1;
					}
				}
			
				if (!doVolume) {
					// Must be set before findPoints runs again so that getValue and getROIValue
					// collapse onto sliceNum.
					this.isSliceOnly = true;
					points = findPoints(startX, endX, startY, endY, startZ, endZ);
				}
			
				if (this.isSliceOnly) {
					// The hull spans three slices, but filling is restricted to the one slice.
					if (sliceDir == 0) { zMin = zMax = sliceNum; }
					else if (sliceDir == 1) { yMin = yMax = sliceNum; }
					else { xMin = xMax = sliceNum; }
				}
			
				Point3d[] p = new Point3d[points.size()];
				points.toArray(p);
			
				QuickHull3D qh = new QuickHull3D();
				// Fewer than four points, or degenerate input, makes build throw. The outer catch
				// reports that.
				qh.build(p);
			
				Point3d[] vertices = qh.getVertices();
				int[][] faceIndices = qh.getFaces();
				planes = new Vector4d[faceIndices.length];
			
				// One matrix is reused for every face; createPlane overwrites all nine entries.
				Matrix m = new Matrix(new double[3][3]);
			
				for (int i=0; i<faceIndices.length; i++) {
					// Each face is planar, so its first three vertices define the plane. Faces come
					// counter-clockwise seen from outside, so positive values mean outside, as
					// intersects expects.
					planes[i] = createPlane(vertices[faceIndices[i][0]], vertices[faceIndices[i][1]], vertices[faceIndices[i][2]], m);
				}
			
				Point3d test = new Point3d();
			
				// Undo covers the bounding box of the edge points.
				roi.setUndoDimensions(xMin, xMax, yMin, yMax, zMin, zMax, 0);
				ROIClipboard clipboard = roi.getClipboard();
				if (clipboard != null)
					clipboard.initializePutting();
			
				for (int z = zMin; z <= zMax; z++) {
					for (int y = yMin; y <= yMax; y++) {
						for (int x = xMin; x <= xMax; x++) {
						
							// Records each voxel's mask before it is modified, in z, y, x order.
							if (clipboard != null)
								clipboard.put(roi.getROIMaskValue(x, y, z));
						
							// Voxels that already pass the range or selection are added without a hull
							// test.
							if (!doROIMode) {
								double v = getValue(x, y, z);
								if ((v >= this.min) && (!this.doRange || v <= this.max) && (!this.excludeZero || v != 0.0)) {
									roi.addROIMaskValue(x, y, z, outputMask);
									continue;
								}
							} else {
								if ((roi.getROIMaskValue(x, y, z) & inputMask) != 0) {
									roi.addROIMaskValue(x, y, z, outputMask);
									continue;
								}
							}
						
							test.x = x;
							test.y = y;
							test.z = z;
						
							if (intersects(test)) {
								roi.addROIMaskValue(x, y, z, outputMask);
							}
						}
					}
				}
			
				if (clipboard != null)
					clipboard.finishPutting();
			} catch (Exception e) {
				System.err.println("ConvexHull3D: " + e.getMessage());
				if (user != null)
					user.showErrorDialog("Could not make convex hull!", "ROI Error");
			}
		}
	
		/**
		 * Also sets xMin..zMax to the bounding box of the points found. If no point is found, those
		 * bounds keep earlier values.
		 */
		private Vector<Point3d> findPoints(int startX, int endX, int startY, int endY, int startZ, int endZ) {
			Vector<Point3d> points = new Vector<Point3d>();
		
			boolean first = true;
		
			for (int z = startZ; z <= endZ; z++) {
				for (int y = startY; y <= endY; y++) {
					for (int x = startX; x <= endX; x++) {
					
						if (testForEdge(x, y, z)) {
							points.add(new Point3d(x, y, z));
						
							// Keep track of min and max x, y, and z.
							if (first) {
								xMax = xMin = x;
								yMax = yMin = y;
								zMax = zMin = z;
								first = false;
							} else {
								if (xMin > x) {
									xMin = x;
								} else if (xMax < x) {
									xMax = x;
								}
							
								if (yMin > y) {
									yMin = y;
								} else if (yMax < y) {
									yMax = y;
								}
							
								if (zMin > z) {
									zMin = z;
								} else if (zMax < z) {
									zMax = z;
								}
							}
						
						}
					}
				}
			}
		
			return points;
		}
	
		/**
		 * In slice-only mode the coordinate along the slice direction is replaced by sliceNum. Index
		 * mode reads at index times voxel size in mm.
		 */
		private double getValue(int x, int y, int z) {
			double v = 0.0;
		
			if (isSliceOnly) {
				if (sliceDir == 0) {
					z = sliceNum;
				} else if (sliceDir == 1) {
					y = sliceNum;
				} else {
					x = sliceNum;
				}
			}
		
			if (isWorldMode) {
				tempCoor.setValues(x, y, z);
				user.convertIndexToWorldCoordinate(tempCoor);
				if (isWorldTransformMode) {
					v = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, true);
				} else {
					v = currentVolume.getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, false);
				}
			} else {
				if (isIndexTransformMode) {
					v = currentVolume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, true, 0);
				} else {
					v = currentVolume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, false, 0);
				}
			}
		
			return v;
		}
	
		public boolean testForEdge(int x, int y, int z) {
			if (!doROIMode) {
				return testForEdgeImage(x, y, z);
			} else {
				return testForEdgeROI(x, y, z);
			}
		}
	
		public boolean testForEdgeImage(int x, int y, int z) {
			double v = getValue(x, y, z);
		
			// An edge voxel passes the test and has at least one of its 26 neighbours outside the
			// volume or failing the test. Interior voxels add nothing to a hull.
			if (v >= this.min && (!this.doRange || v <= this.max) && (!this.excludeZero || v != 0.0)) {
				for (int i=-1; i<=1; i++) {
					for (int j=-1; j<=1; j++) {
						for (int k=-1; k<=1; k++) {
							if (x+i < 0 || x+i >= xDim || y+j < 0 || y+j >= yDim
									|| z+k < 0 || z+k >= zDim) {
								return true;
							} else {
								double vNeighbor = getValue(x+i, y+j, z+k);
								if (vNeighbor < this.min || (this.doRange && vNeighbor > this.max) || (this.excludeZero && vNeighbor == 0.0))
									return true;
							}
						}
					}
				}
			}
		
			return false;
		}
	
		private byte getROIValue(int x, int y, int z) {
			if (isSliceOnly) {
				if (sliceDir == 0) {
					z = sliceNum;
				} else if (sliceDir == 1) {
					y = sliceNum;
				} else {
					x = sliceNum;
				}
			}
		
			return roi.getROIMaskValue(x, y, z);
		}
	
		public boolean testForEdgeROI(int x, int y, int z) {
			// Same edge rule as testForEdgeImage, using membership in the selected ROIs.
			if ((getROIValue(x, y, z) & inputMask) != 0) {
				for (int i=-1; i<=1; i++) {
					for (int j=-1; j<=1; j++) {
						for (int k=-1; k<=1; k++) {
							if (x+i < 0 || x+i >= xDim || y+j < 0 || y+j >= yDim
									|| z+k < 0 || z+k >= zDim) {
								return true;
							} else {
								if ((getROIValue(x+i, y+j, z+k) & inputMask) == 0)
									return true;
							}
						}
					}
				}
			}
		
			return false;
		}
	
		/** Computes the plane coefficients (A, B, C, D) through three points using determinants. */
		public Vector4d createPlane(Point3d a, Point3d b, Point3d c, Matrix m) {
			double[][] mA = m.getArray();
		
			double A, B, C, D;

			mA[0][0] = 1.0;
			mA[0][1] = a.y;
			mA[0][2] = a.z;
			mA[1][0] = 1.0;
			mA[1][1] = b.y;
			mA[1][2] = b.z;
			mA[2][0] = 1.0;
			mA[2][1] = c.y;
			mA[2][2] = c.z;
		
			A = m.det();
		
			mA[0][0] = a.x;
			mA[0][1] = 1.0;
			mA[0][2] = a.z;
			mA[1][0] = b.x;
			mA[1][1] = 1.0;
			mA[1][2] = b.z;
			mA[2][0] = c.x;
			mA[2][1] = 1.0;
			mA[2][2] = c.z;
		
			B = m.det();
		
			mA[0][0] = a.x;
			mA[0][1] = a.y;
			mA[0][2] = 1.0;
			mA[1][0] = b.x;
			mA[1][1] = b.y;
			mA[1][2] = 1.0;
			mA[2][0] = c.x;
			mA[2][1] = c.y;
			mA[2][2] = 1.0;
		
			C = m.det();
		
			mA[0][0] = a.x;
			mA[0][1] = a.y;
			mA[0][2] = a.z;
			mA[1][0] = b.x;
			mA[1][1] = b.y;
			mA[1][2] = b.z;
			mA[2][0] = c.x;
			mA[2][1] = c.y;
			mA[2][2] = c.z;
		
			D = -1.0 * m.det();
		
			return new Vector4d(A, B, C, D);
		}
	
		public boolean intersects(Point3d b) {
			for (int i=0; i<planes.length; i++) {
				double dot = b.x * planes[i].x + b.y * planes[i].y + b.z * planes[i].z + planes[i].w;
				// Coefficients are not normalized, so the tolerance scales with the face's size. It
				// keeps voxels lying on a face counted as inside.
				if (dot > EPSILON) {
					return false;
				}
			}
			return true;
		}
	
		class Vector4d {
			public double x;
			public double y;
			public double z;
			public double w;
		
			public Vector4d(double x, double y, double z, double w) {
				this.x = x;
				this.y = y;
				this.z = z;
				this.w = w;
			}
		}
	
		public final static double EPSILON = 0.000001d;
	
	}
}
