/*
 * Computes statistics for, and searches for, the voxels where a chosen combination of overlays is
 * on and every other overlay is off. A voxel belongs to the combination when every overlay's
 * on/off state agrees with the logical's membership. An overlay is on when its value passes its
 * display minimum. The summed hash codes of the overlays that are on and in the logical must then
 * equal the logical's hash code. analyze and analyzeAll pick a box from the manager's slice state,
 * run doAnalyze and hand each AnalysisImpl to the listener. findNext scans slices from the one
 * after the current position and moves the viewer to the first match. doAnalyze keeps its running
 * totals in instance fields that makeAnalysis reads back, which is why it is synchronized.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Holds the viewer's manager and listener plus one set of accumulators shared by every analysis
 * run on this instance.
 */
public class LogicalOperations {

    /**
     * Results of the latest doAnalyze run; makeAnalysis copies them into the AnalysisImpl, so they
     * only describe a logical right after doAnalyze has filled them.
     */
    private double current, min, max, sum, sumSquared, mean, stdev, centroid;
    /**
     * Centre-of-mass accumulators: coordinate sums weighted by the absolute voxel value, with
     * comSum as the total weight they are divided by.
     */
    private double weightedSumX, weightedSumY, weightedSumZ, comSum;
    /**
     * Number of member voxels counted in the latest analysis; it is the n of the mean and standard
     * deviation.
     */
    private int size;
    private final LogicalOpListener listener;
    private final VolumeManager manager;
    /**
     * Base-volume dimensions captured at construction; doFindNext uses them as its scan bounds and
     * wrap modulus, so a later change of base volume is not seen here.
     */
    private final int xDim, yDim, zDim;

    /**
     * The viewer must already have a base volume, because its dimensions are read immediately.
     */
    public LogicalOperations(VolumeManager viewer, LogicalOpListener listener) {
        manager = viewer;
        this.listener = listener;
        xDim = viewer.getBaseVolume().getXDim();
        yDim = viewer.getBaseVolume().getYDim();
        zDim = viewer.getBaseVolume().getZDim();
    }

    /************************************************************************************************************************************************************************************************************************************
     * Analyze does a statistical analysis on the specified logical combination over the current direction and either a
     * volume of interest (if multiple slices are selected) or a single slice only.
     *
     * @param logical the logical combination to analyze
     */
    public void analyze(Logical logical) {

        // Multi-slice mode analyses the whole volume; otherwise only the current slice along the
        // current direction is analysed.
        boolean isVOIMode = manager.isMultiSliceMode();
        int sliceStatsDirection = manager.getSliceDirection();
        int sliceStatsCurrentSlice = manager.getSliceNumber();
        final Volume volume = (Volume) manager.getBaseVolume();

        // The whole-volume pass runs on a new thread, so analyze returns before the result exists
        // and the listener is called from that worker thread.
        if (isVOIMode) {
            Thread workThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    AnalysisImpl stat = doAnalyze(logical, 0, volume.getXDim() - 1, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1);
                    if (listener != null) {
                        listener.logicalCalculationFinished(stat);
                    }
                }
            }, "LogicalOperations.analyze() Thread");
            workThread.start();
        } else {
            AnalysisImpl stat = null;
            // Direction 0 fixes z, 1 fixes y and 2 fixes x at the current slice number; e.g.
            // direction 1 with slice 40 analyses every x and z at y = 40. Any other direction
            // leaves stat null and the listener receives null.
            if (sliceStatsDirection == 0) {
                stat = doAnalyze(logical, 0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
            } else if (sliceStatsDirection == 1) {
                stat = doAnalyze(logical, 0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1);
            } else if (sliceStatsDirection == 2) {
                stat = doAnalyze(logical, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1);
            }
            // Slice results are delivered synchronously on the calling thread.
            if (listener != null) {
                listener.logicalCalculationFinished(stat);
            }
        }
    }

    /**
     * Applies the same box choice as analyze to each logical in turn; the listener gets one call
     * per logical, in the vector's order.
     */
    public void analyzeAll(final Vector<Logical> logicals) {

        boolean isVOIMode = manager.isMultiSliceMode();
        int sliceStatsDirection = manager.getSliceDirection();
        int sliceStatsCurrentSlice = manager.getSliceNumber();
        final Volume volume = (Volume) manager.getBaseVolume();
        AnalysisImpl stat = null;

        if (isVOIMode) {
            // All logicals share one worker thread and run one after another; since doAnalyze is
            // synchronized, they also wait for any other analysis on this instance.
            Thread workThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    for (Logical logical : logicals) {
                        AnalysisImpl stat = doAnalyze(logical, 0, volume.getXDim() - 1, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1);
                        if (listener != null) {
                            listener.logicalCalculationFinished(stat);
                        }
                    }
                }
            }, "LogicalOperations.analyzeAll() Thread");
            workThread.start();
        } else {
            for (Logical logical : logicals) {
                // Reset per logical so an unmatched direction reports null rather than the
                // previous logical's result.
                stat = null;
                if (sliceStatsDirection == 0) {
                    stat = doAnalyze(logical, 0, volume.getXDim() - 1, 0, volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice);
                } else if (sliceStatsDirection == 1) {
                    stat = doAnalyze(logical, 0, volume.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1);
                } else if (sliceStatsDirection == 2) {
                    stat = doAnalyze(logical, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0, volume.getZDim() - 1);
                }
                if (listener != null) {
                    listener.logicalCalculationFinished(stat);
                }
            }
        }
    }

    /**
     * Runs the search on its own thread; the user sees the outcome only through doFindNext's
     * event-thread callback.
     */
    public void findNext(final Logical logical) {

        Thread workThread = new Thread(new Runnable() {

            @Override
            public void run() {
                doFindNext(logical);
            }
        }, "LogicalOperations.findNext() Thread");
        workThread.start();
    }

    /**
     * *********************************************************************************************************************************************************************************
     * Get the list of overlays with duplicates removed.
     */
    private List<ImageVolume> getOverlays() {
        // Duplicates are removed through a HashSet; the list the manager returned is cleared and
        // refilled in place, so its order becomes the set's iteration order.
        List<ImageVolume> allOverlays = manager.getOverlays();
        Set<ImageVolume> overlaySet = new HashSet<>(allOverlays);
        allOverlays.clear();
        allOverlays.addAll(overlaySet);

        return allOverlays;
    }

    /**
     * Scans the inclusive box of x, y and z ranges, accumulates statistics over member voxels and
     * returns them packaged by makeAnalysis. Synchronized because the accumulators are instance
     * fields shared with makeAnalysis and with any worker thread running at the same time.
     */
    public synchronized AnalysisImpl doAnalyze(Logical logical, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
        List<ImageVolume> allOverlays = getOverlays();

        // start each analysis from empty accumulators
        sum = 0;
        sumSquared = 0;
        comSum = 0;
        weightedSumX = 0;
        weightedSumY = 0;
        weightedSumZ = 0;
        size = 0;

        // A voxel matches when the summed hash codes of the overlays that are on there and in the
        // logical equal this value.
        int logicalHash = logical.hashCode();
        // Divisor for the per-voxel and centroid averages; it is the logical's overlay count, not
        // how many overlays happen to be on at a voxel.
        int numOverlaysInSet = logical.getNumOverlays();

        Coordinate maxVoxel = new Coordinate();
        Coordinate minVoxel = new Coordinate();
        Coordinate centerOfMass = new Coordinate();
        // The first member voxel seeds min and max, so no sentinel values are needed.
        boolean notInitialized = true;

        // Any collapsed axis counts as a slice, including a whole-volume request on a volume one
        // voxel thick; only non-slice runs get a progress meter.
        boolean isSingleSlice = xMin == xMax || yMin == yMax || zMin == zMax;
        ProgressMeter progress = null;
        if (!isSingleSlice) {
            progress = manager.makeProgressMeter();
            progress.setDescription("Calculating Stats");
            progress.start(0, 0, zDim);
        }

        // one data accessor per overlay
        VolumeData[] volsData = new VolumeData[allOverlays.size()];
        for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
            // Index ctr of volsData matches index ctr of allOverlays, which the voxel loop relies
            // on.
            volsData[ctr] = new VolumeData(manager, (Volume) allOverlays.get(ctr));
        }

        // The meter is set to the absolute z index, which fits the 0..zDim range started above.
        for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
            if (progress != null) {
                progress.setValue(ctrZ);
            }

            for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
                for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
                    // overlaysHash sums the hash codes of overlays that are on and in the logical;
                    // overlaySum sums their values.
                    int overlaysHash = 0;
                    double overlaySum = 0;

                    for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
                        Volume volume = (Volume) allOverlays.get(ctr);

                        double value = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                        // The display minimum and negative flag are read per voxel and per overlay
                        // from the manager's current display settings.
                        double overlayScreenMin = manager.getVolumeDisplayRangeMin(volume);
                        boolean isNegative = manager.isVolumeDisplayNegative(volume);
                        // a voxel is "on" in an overlay if it is above the display minimum
                        // (or below it, for a negative display)
                        boolean aboveThreshold = (!isNegative && value > overlayScreenMin) || (isNegative && value < overlayScreenMin);
                        boolean logicalContains = logical.contains(volume);

                        // the overlay's state disagrees with the logical, so this voxel is not part of it
                        if (aboveThreshold ^ logicalContains) {
                            // Resetting to 0 before breaking makes the later comparison fail for
                            // any logical whose hash is non-zero.
                            overlaysHash = 0;
                            break;
                        }

                        // the overlay is on and belongs to the logical
                        if (aboveThreshold && logicalContains) {
                            overlaySum += value;
                            overlaysHash += volume.hashCode();
                        }

                    }

                    // every overlay agreed with the logical, so this voxel is a member of the combination
                    if (logicalHash == overlaysHash) {
                        // average of the overlay values at this voxel
                        current = overlaySum / numOverlaysInSet;

                        // initialize min, max and their voxels from the first member voxel
                        if (notInitialized) {
                            // Happens once per call; e.g. two overlays reading 4 and 6 give
                            // current 5, which becomes both min and max.
                            notInitialized = false;
                            max = min = current;
                            minVoxel.xInt = ctrX;
                            maxVoxel.xInt = ctrX;
                            minVoxel.yInt = ctrY;
                            maxVoxel.yInt = ctrY;
                            minVoxel.zInt = ctrZ;
                            maxVoxel.zInt = ctrZ;

                        }

                        // The else-if lets a voxel update only one extreme; on the seeding voxel
                        // neither branch runs since min equals max equals current. Strict
                        // comparisons keep the earliest voxel, in z, y, x scan order, on ties.
                        if (max < current) {
                            max = current;
                            maxVoxel.xInt = ctrX;
                            maxVoxel.yInt = ctrY;
                            maxVoxel.zInt = ctrZ;
                        } else if (min > current) {
                            min = current;
                            minVoxel.xInt = ctrX;
                            minVoxel.yInt = ctrY;
                            minVoxel.zInt = ctrZ;
                        }

                        // Weighting by absolute value lets negative voxels pull the centre the
                        // same way positive ones do; e.g. x=2 with value 1 and x=4 with value -3
                        // give (1·2 + 3·4)/(1 + 3) = 3.5.
                        double currentABS = Math.abs(current);
                        weightedSumX += currentABS * ctrX;
                        weightedSumY += currentABS * ctrY;
                        weightedSumZ += currentABS * ctrZ;

                        sum += current;
                        comSum += currentABS;
                        // sumSquared and sum feed the one-pass variance below.
                        sumSquared += MathUtilities.pow(current, 2);
                        size++;
                    }
                }
            }
        }

        // mean and standard deviation
        mean = sum / size;
        // Sample standard deviation from the running sums, sqrt((n·Σx² − (Σx)²)/(n·(n−1))); e.g.
        // values 1, 2, 3 give (3·14 − 36)/(3·2) = 1. With no member voxels mean is 0/0, i.e. NaN,
        // and with exactly one voxel stdev is 0/0 as well.
        stdev = (Math.sqrt((size * sumSquared - MathUtilities.pow(sum, 2)) / (size * ((float) size - (float) 1))));

        // get the center of mass voxel
        double avgWeightX = weightedSumX / comSum;
        // If there are no member voxels, or all of them are 0, comSum is 0 and these averages are
        // NaN.
        double avgWeightY = weightedSumY / comSum;
        double avgWeightZ = weightedSumZ / comSum;

        // store the coordinates of the center of mass
        centerOfMass.setValues(avgWeightX, avgWeightY, avgWeightZ);

        // average of the overlay values at the center of mass
        double centroidSum = 0;
        double value = 0;
        // Samples each overlay of the logical at the integer centre-of-mass voxel; the sum is
        // divided by the logical's overlay count, like the per-voxel average.
        for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
            if (logical.contains((Volume) allOverlays.get(ctr))) {
                value = volsData[ctr].getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt);
                centroidSum += value;
            }
        }
        centroid = (centroidSum / numOverlaysInSet);

        if (progress != null) {
            // Forces the meter to its end, since the loop leaves it at zMax.
            progress.setValue(progress.getMax());
        }

        // makeAnalysis runs inside this synchronized method because it reads the accumulator
        // fields just computed.
        return makeAnalysis((Volume) manager.getBaseVolume(), minVoxel, maxVoxel, centerOfMass, logical.getColor(), logical, isSingleSlice);
    }

    /**
     * Searches the whole volume for the first member voxel, slice by slice along the current
     * direction, starting after the current slice and wrapping around; the current slice is
     * scanned last, from its first voxel. Thresholds use each overlay's own screen minimum and
     * negative flag, not the manager's display range used by doAnalyze.
     */
    private void doFindNext(final Logical logical) {
        // The manager must be a SliceViewer; the cast throws ClassCastException otherwise.
        final SliceViewer viewer = (SliceViewer) manager;
        Coordinate foundCoordinate = null;
        Coordinate currentCoordinate = viewer.getCurrentCoordinate(null, null, null, false, true, false);
        int sliceDirection = viewer.getSliceDirection();
        // The overlay array may hold null slots; they get no VolumeData and are skipped in every
        // scan.
        ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();

        int logicalHash = logical.hashCode();

        VolumeData[] volsData = new VolumeData[allOverlays.length];
        for (int ctr = 0; ctr < allOverlays.length; ctr++) {
            if (allOverlays[ctr] != null) {
                volsData[ctr] = new VolumeData(manager, allOverlays[ctr].getVolume());
            }
        }
        // slice direction 0: search slice by slice along the z axis, wrapping around
        if (sliceDirection == 0) {
            // Modulo wraps past the last slice; e.g. zDim 10 and current z 9 start at 0, so the
            // first loop covers all ten slices and the wrap loop runs none. With current z 3,
            // slices 4..9 are scanned, then 0..3.
            int startSlice = currentCoordinate.zInt + 1;
            startSlice = startSlice % zDim;

            ProgressMeter progress = manager.makeProgressMeter();
            progress.setDescription("Searching");
            progress.start(0, 0, zDim);

            // Counts slices visited, not slice indices, so the meter rises steadily across the
            // wrap.
            int progressCtr = 0;

            // The foundCoordinate check in each loop stops the scan at the first match, so the hit
            // within a slice has the lowest y, then the lowest x.
            for (int ctrZ = startSlice; ctrZ < zDim && foundCoordinate == null; ctrZ++) {
                progress.setValue(progressCtr++);

                for (int ctrY = 0; ctrY < yDim && foundCoordinate == null; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim && foundCoordinate == null; ctrX++) {
                        int overlaysHash = 0;

                        for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                            ScreenVolume overlay = allOverlays[ctr];
                            if (overlay != null) {
                                Volume volume = overlay.getVolume();

                                double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                                double overlayScreenMin = overlay.getScreenMin();
                                boolean isNegative = overlay.isNegative();
                                boolean aboveThreshold = (!isNegative && value2 > overlayScreenMin) || (isNegative && value2 < overlayScreenMin);
                                boolean logicalContains = logical.contains(volume);

                                // Same agreement rule as doAnalyze: any overlay whose on/off state
                                // differs from its membership in the logical rejects the voxel.
                                if (aboveThreshold ^ logicalContains) {
                                    overlaysHash = 0;
                                    break;
                                } else if (aboveThreshold && logicalContains) {
                                    overlaysHash += volume.hashCode();
                                }
                            }
                        }

                        if (logicalHash == overlaysHash) {
                            foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                        }
                    }
                }
            }

            if (foundCoordinate == null) {
                // Wrap pass over the slices before startSlice, which ends with the current slice.
                for (int ctrZ = 0; ctrZ < startSlice && foundCoordinate == null; ctrZ++) {
                    progress.setValue(progressCtr++);

                    for (int ctrY = 0; ctrY < yDim && foundCoordinate == null; ctrY++) {
                        for (int ctrX = 0; ctrX < xDim && foundCoordinate == null; ctrX++) {
                            int overlaysHash = 0;

                            for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                                ScreenVolume overlay = allOverlays[ctr];
                                if (overlay != null) {
                                    Volume volume = overlay.getVolume();

                                    double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);

                                    double overlayScreenMin = overlay.getScreenMin();
                                    boolean isNegative = overlay.isNegative();
                                    boolean aboveThreshold = (!isNegative && value2 > overlayScreenMin) || (isNegative && value2 < overlayScreenMin);
                                    boolean logicalContains = logical.contains(volume);

                                    if (aboveThreshold ^ logicalContains) {
                                        overlaysHash = 0;
                                        break;
                                    } else if (aboveThreshold && logicalContains) {
                                        overlaysHash += volume.hashCode();
                                    }
                                }
                            }

                            if (logicalHash == overlaysHash) {
                                foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                            }
                        }
                    }
                }
            }

            // Completes the meter whether or not a match was found.
            progress.setValue(progress.getMax());
            // slice direction 1: search slice by slice along the y axis, wrapping around
        } else if (sliceDirection == 1) {
            // Direction 1 steps through y slices; inside each slice z is the outer and x the inner
            // loop, so the first hit has the lowest z, then x.
            int startSlice = currentCoordinate.yInt + 1;
            startSlice = startSlice % yDim;

            ProgressMeter progress = manager.makeProgressMeter();
            progress.setDescription("Searching");
            progress.start(0, 0, yDim);

            int progressCtr = 0;

            for (int ctrY = startSlice; ctrY < yDim && foundCoordinate == null; ctrY++) {
                progress.setValue(progressCtr++);

                for (int ctrZ = 0; ctrZ < zDim && foundCoordinate == null; ctrZ++) {
                    for (int ctrX = 0; ctrX < xDim && foundCoordinate == null; ctrX++) {
                        int overlaysHash = 0;

                        for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                            ScreenVolume overlay = allOverlays[ctr];
                            if (overlay != null) {
                                Volume volume = overlay.getVolume();

                                double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                                double overlayScreenMin = overlay.getScreenMin();
                                boolean isNegative = overlay.isNegative();
                                boolean aboveThreshold = (!isNegative && value2 > overlayScreenMin) || (isNegative && value2 < overlayScreenMin);
                                boolean logicalContains = logical.contains(volume);

                                if (aboveThreshold ^ logicalContains) {
                                    overlaysHash = 0;
                                    break;
                                } else if (aboveThreshold && logicalContains) {
                                    overlaysHash += volume.hashCode();
                                }
                            }
                        }

                        if (logicalHash == overlaysHash) {
                            foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                        }
                    }
                }
            }

            if (foundCoordinate == null) {
                // Wrap pass over y slices, ending with the current y slice.
                for (int ctrY = 0; ctrY < startSlice && foundCoordinate == null; ctrY++) {
                    progress.setValue(progressCtr++);

                    for (int ctrZ = 0; ctrZ < zDim && foundCoordinate == null; ctrZ++) {
                        for (int ctrX = 0; ctrX < xDim && foundCoordinate == null; ctrX++) {
                            int overlaysHash = 0;

                            for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                                ScreenVolume overlay = allOverlays[ctr];
                                if (overlay != null) {
                                    Volume volume = overlay.getVolume();

                                    double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                                    double overlayScreenMin = overlay.getScreenMin();
                                    boolean isNegative = overlay.isNegative();
                                    boolean aboveThreshold = (!isNegative && value2 > overlayScreenMin) || (isNegative && value2 < overlayScreenMin);
                                    boolean logicalContains = logical.contains(volume);

                                    if (aboveThreshold ^ logicalContains) {
                                        overlaysHash = 0;
                                        break;
                                    } else if (aboveThreshold && logicalContains) {
                                        overlaysHash += volume.hashCode();
                                    }
                                }
                            }

                            if (logicalHash == overlaysHash) {
                                foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                            }
                        }
                    }
                }
            }

            progress.setValue(progress.getMax());
            // slice direction 2: search slice by slice along the x axis, wrapping around
        } else if (sliceDirection == 2) {
            // Direction 2 steps through x slices, with z outer and y inner inside each slice.
            int startSlice = currentCoordinate.xInt + 1;
            startSlice = startSlice % xDim;

            ProgressMeter progress = manager.makeProgressMeter();
            progress.setDescription("Searching");
            progress.start(0, 0, xDim);

            int progressCtr = 0;

            for (int ctrX = startSlice; ctrX < xDim && foundCoordinate == null; ctrX++) {
                progress.setValue(progressCtr++);

                for (int ctrZ = 0; ctrZ < zDim && foundCoordinate == null; ctrZ++) {
                    for (int ctrY = 0; ctrY < yDim && foundCoordinate == null; ctrY++) {
                        int overlaysHash = 0;

                        for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                            ScreenVolume overlay = allOverlays[ctr];
                            if (overlay != null) {
                                Volume volume = overlay.getVolume();

                                double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                                double overlayScreenMin = overlay.getScreenMin();
                                boolean isNegative = overlay.isNegative();
                                boolean aboveThreshold = (!isNegative && (value2) > overlayScreenMin) || (isNegative && (value2) < overlayScreenMin);
                                boolean logicalContains = logical.contains(volume);

                                if (aboveThreshold ^ logicalContains) {
                                    overlaysHash = 0;
                                    break;
                                } else if (aboveThreshold && logicalContains) {
                                    overlaysHash += volume.hashCode();
                                }
                            }
                        }

                        if (logicalHash == overlaysHash) {
                            foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                        }
                    }
                }
            }

            if (foundCoordinate == null) {
                // Wrap pass over x slices, ending with the current x slice.
                for (int ctrX = 0; ctrX < startSlice && foundCoordinate == null; ctrX++) {
                    progress.setValue(progressCtr++);

                    for (int ctrZ = 0; ctrZ < zDim && foundCoordinate == null; ctrZ++) {
                        for (int ctrY = 0; ctrY < yDim && foundCoordinate == null; ctrY++) {
                            int overlaysHash = 0;

                            for (int ctr = 0; ctr < allOverlays.length; ctr++) {
                                ScreenVolume overlay = allOverlays[ctr];
                                if (overlay != null) {
                                    Volume volume = overlay.getVolume();

                                    double value2 = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
                                    double overlayScreenMin = overlay.getScreenMin();
                                    boolean isNegative = overlay.isNegative();
                                    boolean aboveThreshold = (!isNegative && value2 > overlayScreenMin) || (isNegative && value2 < overlayScreenMin);
                                    boolean logicalContains = logical.contains(volume);

                                    if (aboveThreshold ^ logicalContains) {
                                        overlaysHash = 0;
                                        break;
                                    } else if (aboveThreshold && logicalContains) {
                                        overlaysHash += volume.hashCode();
                                    }
                                }
                            }

                            if (logicalHash == overlaysHash) {
                                foundCoordinate = new Coordinate(ctrX, ctrY, ctrZ);
                            }
                        }
                    }
                }
            }

            progress.setValue(progress.getMax());
        }

        // A direction other than 0, 1 or 2 skips the search and leaves the coordinate null, which
        // leads to the not-found warning; the final copy lets the runnable capture it.
        final Coordinate foundCoordinateF = foundCoordinate;

        // Viewer changes are posted to the Swing event thread because this method runs on the
        // findNext worker thread.
        SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

            @Override
            public void run() {
                if (foundCoordinateF != null) {
                    viewer.setCurrentCoordinate(foundCoordinateF, true, -1);
                } else {
                    viewer.showWarningDialog("This logical combination was not found! ", "Logical Warning");
                }

            }
        });
    }

    /**
     * Packages the fields left by doAnalyze and the three coordinates into an AnalysisImpl; the
     * fourth component of each Coordinate4D is 0.
     */
    private AnalysisImpl makeAnalysis(Volume referenceVol, Coordinate minVoxel, Coordinate maxVoxel, Coordinate centerOfMass, Color color, Logical logical, boolean isSingleSlice) {

        AnalysisImpl analysis = new AnalysisImpl(mean, min, max, sum, stdev, size);

        analysis.setMinCoordinate(new Coordinate4D(minVoxel.xInt, minVoxel.yInt, minVoxel.zInt, 0));
        analysis.setMaxCoordinate(new Coordinate4D(maxVoxel.xInt, maxVoxel.yInt, maxVoxel.zInt, 0));
        analysis.setCentroidCoordinate(new Coordinate4D(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, 0));
        analysis.setCentroid(centroid);
        // Unit size is the reference volume's voxel volume.
        analysis.setUnitSize(referenceVol.getVoxelVolume());
        analysis.setType(6);
        analysis.setColor(color);

        // The description records whether the box was a slice or a volume, as decided by
        // isSingleSlice.
        analysis.setDescription("Logical " + (isSingleSlice ? "Slice" : "Volume"));

        Volume vols[] = logical.getOverlaySetArray();

        // The name is the single overlay's toString, or "Multiple" when the logical holds more
        // than one overlay.
        analysis.setName(vols.length > 1 ? "Multiple" : vols[0].toString());
        return analysis;
    }

}
