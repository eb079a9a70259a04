package edu.garsalio.ric.roi.mask.manager;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import java.awt.geom.AffineTransform;
import java.util.Map;

/**
 * Holds every ROI as one bit per color in a shared mask buffer, and serves as the color and label
 * manager for it. Most operations come as a full-volume and a single-slice variant. The make...
 * and open... methods usually start a worker thread and return at once, while run... methods work
 * in the calling thread.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {

	private LabelListener labelListener;

	private Mask[] rois;
	private AbstractROIBuffer roiBuffer;
	private ROIListener listener;
	private final ROIUser user;
	/**
	 * Cleared together whenever the undo and redo clipboards are reset or a mask operation
	 * completes.
	 */
	private boolean hasRedo, hasUndo;

	/**
	 * The selected slice for each direction, compared by isSelectedSlice using 0 for axial, 1 for
	 * coronal and 2 for sagittal.
	 */
	private int axialSelectedSlice, coronalSelectedSlice, currentROI;
	private int sagittalSelectedSlice;
	private final Map<Integer, Solid> solidShapeMap;
	private final LabelList labels;
	private final ROIClipboard editClipboard;
	private final ROIClipboard redoClipboard;
	private final ROIClipboard undoClipboard;
	/**
	 * Fixed for the manager's lifetime. xDim and yDim define the flat voxel index used by the
	 * replace methods.
	 */
	private final int xDim, yDim, zDim;
	/**
	 * Indexed by ROI color and shared by every instance.
	 */
	private static final long[] MASKS = AbstractROIBuffer.getMasks();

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
			// MASKS[currentROI].
			int copyIndex = BitUtilities.findHighestOneBitIndex(copyMask);
			int pastIndex = BitUtilities.findHighestOneBitIndex(MASKS[currentROI]);
			labels.setLabel(pastIndex, copiedLabels[copyIndex]);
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
}
