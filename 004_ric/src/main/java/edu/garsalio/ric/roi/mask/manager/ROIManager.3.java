package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.ConvexHull3D;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIDefaultLabels;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelList;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {

    private ByteBuffer workBuffer;

    private Mask[] rois;
    private AbstractROIBuffer roiBuffer;
    private final ROIUser user;

    private Volume loadedROIVolume;

    private int currentROI = 0;

    private int kernelSize;

    private final HashMap<Integer,ClusterRejectionData> clusterData = new HashMap<>(64);

    /** The region of interest labels. */
    private final LabelList labels;

	private final ROIClipboard undoClipboard;

    private final int xDim;
	private final int yDim;
	private final int zDim;

    private final static long[] MASKS = AbstractROIBuffer.getMasks();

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
}
