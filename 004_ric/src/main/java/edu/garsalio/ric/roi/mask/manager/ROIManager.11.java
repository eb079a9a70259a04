package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import java.util.List;

public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
    private AbstractROIBuffer roiBuffer;
    private final ROIUser user;
    private int currentROI;
    private final ROIClipboard undoClipboard;
    private final int xDim;
    private final int yDim;
    private final int zDim;

    /**
     * One shared table fetched once. Each entry is the long mask that is OR-ed into, or cleared
     * from, a voxel's data for that ROI index.
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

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
}
