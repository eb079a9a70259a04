package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;

import java.awt.Color;
import java.nio.ByteBuffer;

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

	public boolean hasUndo;
	public boolean hasRedo;
	public boolean isDirty;
	public boolean isUndoSpecialOrder;
	public boolean editingDisabled;
	public boolean noAllowClear;

	// bit masks for a set of boolean variables specifying the roi manager state
	private byte usedROIs;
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

	private ROIManagerROI[] rois;

	private ROIManagerUser user;
	private ProgressBarListener pbListener;

	// clipboard for previous, next, and current ROI data
	private ROIClipboard undoClipboard, redoClipboard, editClipboard;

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
}
