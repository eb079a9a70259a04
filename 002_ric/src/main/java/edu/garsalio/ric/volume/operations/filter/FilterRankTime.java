/*
 * Applies a one-dimensional median, maximum or minimum filter along the time axis of each voxel,
 * with no spatial neighbours involved. For every voxel, it first reads that voxel's value from
 * each timepoint's work buffer into a time series. It then slides a window of size timepoints over
 * the series and writes each result back in place into the matching timepoint's buffer. Timepoints
 * beyond either end of the series are padded with the buffer's intercept. Bounds, window size,
 * type bits and the optional progress meter come from inherited fields.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

/**
 * Class to make it easy to extend this rank filter to
 * do temporal filtering (with associated parameters).
 */

public class FilterRankTime extends AbstractFilterRank
                            implements Cloneable {

    public FilterRankTime(int type, int windowSize) {
        super(type, windowSize);
    }

    @Override
    public void filter(FilterBuffer filterBuffer) {
        // Holds the voxel's unfiltered series, so values written for earlier timepoints do not
        // leak into the windows of later ones.
        float[] timeBuffer = new float[timepoints];
        float temp = 0;
        int offset = 0;
        int offsetSlices = 0;
        int offsetVol = 0;
        int offsetRows = 0;
        int timePos= 0;
        final int halfLength = size / 2;
        float minimum = (float)filterBuffer.getIntercept();
        // Median takes priority over max, and max over min; with none of bits 1, 2 or 4 set the
        // output is 0.
        final boolean isMedian = (type & 2) == 2;
        final boolean isMax = (type & 4) == 4;
        final boolean isMin = (type & 1) == 1;
        float[] sort = new float[size];
        // For size 5 this is 5/2+2 = 4, and it is passed unchanged to searchMedian.
        int medianStartIndex= size / 2 + 2;

        if (pb != null) {
            // Progress counts the voxels of one volume, from 0 to cols*rows*slices, rather than
            // timepoints.
            pb.start(0, 0, cols * rows * slices);
            pb.setDescription("Filtering Across Time");
        }
        
        for (int ctrSlices = 0; ctrSlices < slices; ctrSlices++) {
            offsetSlices = cols * rows * ctrSlices;

            for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
                offsetRows = cols * ctrRows;
                for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
                    // the index into the volume
                    offsetVol = offsetSlices + offsetRows + ctrCols;

                    for (int ctrT = 0; ctrT < timepoints; ctrT++) {
                        // buffer of data for this timepoint
                        final FloatBuffer workBuffer =
                                filterBuffer.getWorkBuffer(ctrT, timepoints);
                        // The absolute get and put by index leave the buffer's position untouched,
                        // unlike the relative bulk access in the slice filter.
                        offset = offsetVol;
                        // save the time series data for one pixel
                        timeBuffer[ctrT] = workBuffer.get(offset);
                    }

                    for (int ctrT = 0; ctrT < timepoints; ctrT++) {
                        // get the current buffer to write out
                        final FloatBuffer workBuffer =
                                filterBuffer.getWorkBuffer(ctrT, timepoints);
                        offset = offsetVol;
                        // k timepoints
                        for (int ctrK = -halfLength;
                             ctrK <= halfLength; ctrK++) {
                            // For example, with 4 timepoints and size 3, the window at ctrT 0 is
                            // [intercept, t0, t1] and at ctrT 3 it is [t2, t3, intercept].
                            timePos = ctrT + ctrK;
                            // check the boundaries
                            if (timePos >= 0 && timePos < timepoints) {
                                sort[ctrK + halfLength] =
                                        timeBuffer[ctrT + ctrK];
                            } else { // out of bounds, add in minimum
                                sort[ctrK + halfLength] = minimum;
                            }
                        }
                        
                        if (isMedian)
                            temp = RankSearch.searchMedian(sort, medianStartIndex, true);
                        else if (isMax)
                            temp = RankSearch.searchMax(sort);
                        else if (isMin)
                            temp = RankSearch.searchMin(sort);
                        else
                            temp = 0;

                        // put the filtered value into the buffer
                        workBuffer.put(offset, temp);
                    }
                    if (pb != null) {
                        // Set to the voxel's index within one volume, so it climbs to
                        // cols*rows*slices - 1 before the final step jumps to the maximum.
                        pb.setValue(offsetVol);
                    }
                }
            }
        }
        if (pb != null) {
            pb.setValue(pb.getMax());
        }
    }

    @Override
    public String toString() {
        return "Time " +  super.toString();
    }

    @Override
    public int getFilterType() {
        // Time filters report 1.
        return 1;
    }
}
