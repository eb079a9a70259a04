package edu.garsalio.ric.roi.mask.manager;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.roi.ColorManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.ROIMaskManager;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboard;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

/**
 * Keeps one long bitmask per voxel (and per timepoint when the ROI is 4D). Each set bit marks
 * membership in one ROI color, so a voxel can belong to several colors at once.
 */
public class ROIManager implements ROIMaskManager, ColorManager, LabelManager {
    private AbstractROIBuffer roiBuffer;
    private ROIListener listener;

    private final ROIUser user;
    private Volume loadedROIVolume; //volume from which ROI was loaded
    private int currentROI;

    private final ROIClipboard undoClipboard;

    private final int xDim;
    private final int yDim;
    private final int zDim;

    /**
     * Indexed by ROI number. A non-Mango voxel value of 1..64 uses index 0..63.
     */
    private static final long[] MASKS = AbstractROIBuffer.getMasks();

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
}
