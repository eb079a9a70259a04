package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import java.awt.Rectangle;
import java.awt.Shape;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Manages a mask buffer, the clipboard, and other tasks for labeling regions of interest
 */
public class ROIManager  implements ROIMaskManager, ColorManager, LabelManager {
	/**
	 * ROI mask
	 */
	private AbstractROIBuffer roiBuffer;
	/**
	 * Manages undoing the current label
	 */
	private final ROIClipboard undoClipboard;

	/**
	 * X dimension of the volume being labeled
	 */
	private final int xDim;
	/**
	 * Y dimension of the volume being labeled
	 */
	private final int yDim;
	/**
	 * Z dimension of the volume being labeled
	 */
	private final int zDim;

	/**
	 * Supplies the volumes and progress meters
	 */
	private final ROIUser user;
	/**
	 * A map of Solid objects which define ellipses or rectangles for
	 * each ROI label
	 */
	private final Map<Integer, Solid> solidShapeMap;

	/**
	 * Bit masks, one per label
	 */
	private static final long[] MASKS = AbstractROIBuffer.getMasks();
	/**
	 * The current ROI index
	 */
	private int currentROI;

	/**
	 * Selected slice for the axial view
	 */
	private int axialSelectedSlice;
	/**
	 * Selected slice for the coronal view
	 */
	private int coronalSelectedSlice;
	/**
	 * Selected slice for the sagittal view
	 */
	private int sagittalSelectedSlice;

	/**
	 * Interface for updating and showing feedback
	 */
	private ROIListener listener;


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
			int startSlice = Math.max(0, (int) (startPoint.zInt + sizeZfMin - 1));
			int endSlice = Math.min(zDim - 2, (int) (startPoint.zInt + sizeZfMax + 1));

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
}
