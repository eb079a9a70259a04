/*
 * Computes a per-voxel statistic (sum, mean, maximum, minimum or sample standard deviation) over
 * consecutive groups of timepoints of one volume, and writes one output timepoint per complete
 * group into the destination volume. runOperationSeriesStat walks slice by slice. For each
 * timepoint it reads that slice, resets a running value at a group's first timepoint, accumulates
 * it through the group, and stores the result at the group's last timepoint.
 * processOperationSeriesStat runs that work on a new thread, and the listener is told when it
 * ends. countGroups repeats the loop's clamping to give the number of output timepoints.
 */
package edu.garsalio.ric.volume.operations.calculation;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * This class takes and image and a ImageCalcExpression and performs the series
 * operation on them.
 */
public class CalcSeriesOp {

    private final VolumeManager volumeManager;
    /**
     * Notified with volumeChanged and then volumeOperationCompleted after every slice is done.
     */
    private final VolumeListener       listener;

    public CalcSeriesOp(VolumeManager volumeManager,
            VolumeListener listener) {
        this.volumeManager = volumeManager;
        this.listener = listener;
    }

    /**
     * Returns at once; the result is reported only through the listener's calls at the end of the
     * work thread.
     */
    public void processOperationSeriesStat(final ImageCalcExpression op) {

        Thread workThread = new Thread(new Runnable() {
            public void run() {
                runOperationSeriesStat(op);
            }
        }, "CalcOp.processOperationSeriesStat() Thread");

        workThread.start();
    }

    /**
     * The number of complete groups, one output timepoint each, of a series statistic on a source
     * of this many timepoints, counted as runOperationSeriesStat clamps and stores them (at least 1).
     */
    public static int countGroups(ImageCalcExpression op, int timepoints) {
        // Mirrors the clamping in runOperationSeriesStat. Example: start 2, end 9 and step 3 on 20
        // timepoints give (9 - 2 + 1) / 3 = 2, because the last two timepoints form an incomplete
        // group that is never stored. When no group completes, 1 is still returned.
        int last = Math.min(op.getSeriesEnd(), timepoints - 1);
        int groupBy = Math.min(op.getSeriesStep(), timepoints);
        return Math.max(1, (last - Math.max(op.getSeriesStart(), 0) + 1) / groupBy);
    }

    public void runOperationSeriesStat(ImageCalcExpression op) {

        Volume volume = (Volume) volumeManager.getBaseVolume();
        // The source comes from the expression's originating manager, while the destination is
        // this manager's base volume.
        Volume fromVol = (Volume) op.getOriginatingManager().getBaseVolume();

        int startT = op.getSeriesStart();
        int endT = op.getSeriesEnd();
        int groupByF = op.getSeriesStep();
        int opType = op.getSeriesType();

        volume.setImageDirty(true);
        volume.setOperationInProgress(true);

        ProgressMeter pb = volumeManager.makeProgressMeter();
        pb.setDescription("Calculating Image");

        boolean isMean = opType == ImageCalcExpression.SERIES_TYPE_MEAN;
        boolean isMax = opType == ImageCalcExpression.SERIES_TYPE_MAX;
        boolean isMin = opType == ImageCalcExpression.SERIES_TYPE_MIN;
        boolean isSum = opType == ImageCalcExpression.SERIES_TYPE_SUM;
        boolean isStdev = opType == ImageCalcExpression.SERIES_TYPE_STDEV;

        ImageDimensions id = volume.getImageDimensions();
        // Holds one raw slice, so each get and put moves exactly one slice. doubleBuffer keeps
        // each voxel's running group value in double precision, and doubleBuffer2 keeps the sum of
        // squares used only for standard deviation.
        float[] floatBuffer = new float[id.getNumVoxelsSlice()];
        double[] doubleBuffer = new double[floatBuffer.length];
        double[] doubleBuffer2 = null;
        if (isStdev) {
            doubleBuffer2 = new double[floatBuffer.length];
        }
        int slices = id.getSlices();
        int sliceSize = id.getNumVoxelsSlice();
        int offsetSlice = 0;
        int offset = 0;
        int groupBy = groupByF;

        // A negative start becomes 0, an end past the source's last timepoint becomes that
        // timepoint, and a step above the timepoint count is cut to it, so 10 timepoints with step
        // 20 form one group of 10.
        int timeStart = Math.max(startT, 0);
        int timeEnd = Math.min(endT, fromVol.getNumTimepoints() - 1);
        if (groupBy > fromVol.getNumTimepoints())
            groupBy = fromVol.getNumTimepoints();

        // Source buffers are indexed by absolute timepoint, destination buffers by group number.
        ByteBuffer[] fromBuffers = fromVol.getWorkBuffers();
        ByteBuffer[] toBuffers = volume.getWorkBuffers();

        pb.start(0, 0, slices);

        for (int ctr = 0; ctr < slices; ctr++) {
            offsetSlice = ctr * sliceSize;

            for (int ctrT = timeStart; ctrT <= timeEnd; ctrT++) {
                // Rewinding first makes the float view start at byte 0, so the position set below,
                // counted in floats, lands on this slice wherever earlier use left the buffer.
                FloatBuffer fromWorkBuffer = (fromBuffers[ctrT]
                        .rewind()).asFloatBuffer();

                offset = offsetSlice;
                fromWorkBuffer.position(offset);
                fromWorkBuffer.get(floatBuffer);

                // A relative offset that is a multiple of groupBy starts a group. Running values
                // are overwritten, not added to, so nothing from the previous group or slice, and
                // none of the initial zeros, leaks into the result, including max or min. With
                // groupBy 3, relative timepoints 0, 3 and 6 start groups, and 2 and 5 end them.
                if ((ctrT - timeStart) % groupBy == 0) {
                    if (isStdev) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            doubleBuffer[ctrS] = temp;
                            doubleBuffer2[ctrS] = temp * temp;
                        }
                    }
                    else {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            doubleBuffer[ctrS] = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                        }
                    }
                    // A group of one timepoint is also its own last timepoint, so it is stored
                    // here. The sample standard deviation of a single value is undefined.
                    if (groupBy == 1) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            floatBuffer[ctrS] = isStdev ? Float.NaN : (float) doubleBuffer[ctrS];
                        }
                        FloatBuffer toWorkBuffer = ((toBuffers[ctrT - timeStart])
                                .rewind()).asFloatBuffer();
                        toWorkBuffer.position(offsetSlice);
                        toWorkBuffer.put(floatBuffer);
                    }
                }
                else if ((ctrT - timeStart + 1) % groupBy == 0) {
                    // Mean divides the group sum by groupBy: values 1, 2 and 3 sum to 6 and give
                    // 2.
                    if (isMean) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            doubleBuffer[ctrS] += fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            floatBuffer[ctrS] = (float) (doubleBuffer[ctrS] / groupBy);
                        }

                    }
                    else if (isMax) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            if (temp > doubleBuffer[ctrS])
                                doubleBuffer[ctrS] = temp;
                            floatBuffer[ctrS] = (float) doubleBuffer[ctrS];
                        }

                    }
                    else if (isMin) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            if (temp < doubleBuffer[ctrS])
                                doubleBuffer[ctrS] = temp;
                            floatBuffer[ctrS] = (float) doubleBuffer[ctrS];
                        }

                    }
                    else if (isSum) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            doubleBuffer[ctrS] += fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            floatBuffer[ctrS] = (float) doubleBuffer[ctrS];
                        }

                    }
                    else if (isStdev) {
                        // With n = groupBy the result is sqrt((n * sumSq - sum * sum) / (n * (n -
                        // 1))); values 1, 2 and 3 give sum 6, sum of squares 14 and sqrt((42 - 36)
                        // / 6) = 1.
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            doubleBuffer[ctrS] += temp;
                            doubleBuffer2[ctrS] += (temp * temp);

                            // sample standard deviation of the group from its
                            // sum and sum of squares
                            temp = Math.sqrt((((double) groupBy)
                                    * doubleBuffer2[ctrS] - doubleBuffer[ctrS]
                                    * doubleBuffer[ctrS])
                                    / ((double) (groupBy * (groupBy - 1))));
                            floatBuffer[ctrS] = (float) temp;
                        }

                    }

                    // set the newly calculated floatBuffer
                    int toIndex = ((ctrT - timeStart + 1) / groupBy) - 1;
                    // The group number is (relative offset + 1) / groupBy - 1. With timeStart 2
                    // and groupBy 3, timepoint 4 fills destination timepoint 0 and timepoint 7
                    // fills destination timepoint 1.
                    FloatBuffer toWorkBuffer = ((toBuffers[toIndex])
                            .rewind()).asFloatBuffer();
                    toWorkBuffer.position(offsetSlice);
                    toWorkBuffer.put(floatBuffer);
                }
                else {
                    // Middle timepoints only update running values and write nothing, so a group
                    // cut off by timeEnd leaves no output.
                    if (isMean || isSum) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            doubleBuffer[ctrS] += fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                        }
                    }
                    else if (isMax) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            if (temp > doubleBuffer[ctrS])
                                doubleBuffer[ctrS] = temp;
                        }

                    }
                    else if (isMin) {
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            if (temp < doubleBuffer[ctrS])
                                doubleBuffer[ctrS] = temp;
                        }

                    }
                    else if (isStdev) {
                        // need both the sum and the sum of squares
                        for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
                            double temp = fromVol.applyDataScale(offsetSlice
                                    + ctrS, ctrT, floatBuffer[ctrS]);
                            doubleBuffer[ctrS] += temp;

                            // accumulate the sum of squares here
                            doubleBuffer2[ctrS] += (temp * temp);
                        }

                    }

                } // end else
                // Passes the slice index, so the meter, set up from 0 to the slice count, advances
                // once per slice although the call repeats for each timepoint.
                pb.setValue(ctr);
            }
        }
        pb.setValue(pb.getMax());

        // Cleared before the listener calls, so listeners see the operation as finished.
        volume.setOperationInProgress(false);

        // notify listeners that voxel values have changed
        listener.volumeChanged();

        // notify that operation is complete
        listener.volumeOperationCompleted(true, volume);
    }
}
