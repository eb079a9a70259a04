package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;
import java.nio.ByteBuffer;

/*
 * Contains functionality for manipulating ROIs
 * Calls on user to pass off some functionality/data
 */
public class ROIManager implements ROIMaskManager {

	/* Current ROI number */
	private int currentROI;
	public boolean hasUndo, hasRedo, isDirty, editingDisabled;

	/* Bit-wise description of which ROIs are in use */
	private byte usedROIs, selectedROIs;

	private int xDim, yDim, zDim; /* Dataset Dimensions */
	private int undoXMin, undoXMax, undoYMin, undoYMax, undoZMin, undoZMax;

	/* Mask Buffer */
	private ByteBuffer maskBuffer;

	/**
	 * Indexed by ROI number, like storedMask.
	 */
	private ROIManagerROI[] rois;
	private ROIManagerUser user;

	/* Bit masks for each ROI color */
	public static final byte[] storedMask = {(byte) 0x0001, (byte) 0x0002,
		(byte) 0x0004, (byte) 0x0008, (byte) 0x0010, (byte) 0x0020,
		(byte) 0x0040, (byte) 0x0080};

	/* Show progress bars while doing an operation */
	private ProgressBarListener pbListener;

	/* Storage for data in undo box */
	private ROIClipboard undoClipboard;

	/* Thrown when the user is closing during an operation */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() {
			super();
		}

		public KillException(KillException k) {
			// The given exception becomes the cause, and its toString becomes the message.
			super(k);
		}

		/* Mark the message as coming from a killed process */
		public String getMessage() {
			return "Process killed! " + super.getMessage();
		}
	}

	// -------------------------------------------------------------------------
	public boolean doMakeThresholdROI(int xMin, int xMax, int yMin, int yMax,
			int zMin, int zMax, double threshold, boolean excludeZeros,
			boolean suppressProgress) {

		boolean foundSomething = false;

		Coordinate tempCoord;
		double xVoxDim, yVoxDim, zVoxDim, value = 0.0;
		int xStart, xFinal, yStart, yFinal, zStart, zFinal;
		int i = 0; /* undo count */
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
			for (zIdx = zStart; zIdx <= zFinal; zIdx++, i++) {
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
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, true);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, true);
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
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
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
		int i = 0; /* undo count */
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
			for (zIdx = zStart; zIdx <= zFinal; zIdx++, i++) {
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
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, true);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, true);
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
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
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
		int i = 0; /* undo count */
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
			for (zIdx = zStart; zIdx <= zFinal; zIdx++, i++) {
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
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, true, true);
							} else {
								value = currentVolume.getVoxelValueAtMM(xIdx * xVoxDim, yIdx * yVoxDim, zIdx * zVoxDim, false, true);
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
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace(System.err);
			}
			if (pb != null) {
				pb.setValue(pb.getMax());
			}
			editingDisabled = false;
		} catch (Exception e) {
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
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
					if (Volume.PRINT_STACK_TRACES) {
						e.printStackTrace(System.err);
					}
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
					editingDisabled = false;
				} catch (Exception e) {
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + e.getMessage());
					if (Volume.PRINT_STACK_TRACES) {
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
}
