/*
 * Applies a median, maximum or minimum filter over a square window inside each slice, for every
 * slice of every timepoint. The filter method walks timepoints and slices in turn. It copies each
 * slice from that timepoint's work buffer into bufferFirst, lets filterSlice fill bufferSecond
 * from it, and writes the result back over the same slice. Window cells that fall outside the
 * slice take the buffer's intercept. The bounds, window size, type bits and optional progress
 * meter are read from inherited fields, which FilterOp sets before it calls filter.
 */
package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

/**
 *   Implementation of a slice-wise rank filter.
 */

public class FilterRankSlice extends AbstractFilterRank
                             implements Cloneable {

    public FilterRankSlice(int type, int windowSize) {
        super(type, windowSize);
    }

    /**
     * Use this method, which will be called by FilterOp.java to do the labor
     */
    @Override
    public void filter(FilterBuffer filterBuffer) {
        // bufferFirst must hold exactly one slice, because the relative get below fills its whole
        // length and the put writes back filterSlice's result, which is bufferSecond.
        float[] first = filterBuffer.bufferFirst;
        float[] second = filterBuffer.bufferSecond;
        int sliceSize = filterBuffer.sliceSize;
        int offset = 0;
        // Neighbours outside the slice are padded with the intercept, so near the edges a minimum
        // filter can return that value.
        float minimum = (float)filterBuffer.getIntercept();

        if (pb != null) {
            // Progress runs from 0 to slices*timepoints, one step per slice.
            pb.start(0, 0, slices * timepoints);
            pb.setDescription("Filtering Slices");
        }

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            // Each timepoint has its own work buffer, and slice ctr starts at ctr*sliceSize within
            // it.
            FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

            for (int ctr = 0; ctr < slices; ctr++) {
                offset = ctr * sliceSize;
                // position the work buffer to the slice we're at
                workBuffer.position(offset);
                // get the values for the current slice
                workBuffer.get(first);
                // compute the rank filter for this slice
                float[] filteredData = filterSlice(first, second, minimum);

                // put the buffer back where it was before
                workBuffer.position(offset);
                // put the result of the filtering into the buffer for saving
                workBuffer.put(filteredData);

                if (pb != null) {
                    pb.setValue((ctrT * slices) + ctr);
                }
            }
        }
        if (pb != null) {
            pb.setValue(pb.getMax());
        }
    }

    @Override
    public String toString() {
        return "Slice " + super.toString();
    }

    private float[] filterSlice(float[] first, float[] second, float minimum) {
        int rowOffset = 0;
        int rowOffsetK = 0;
        int offset = 0;
        int colPos = 0;
        int rowPos = 0;
        final int length = size;
        final int halfLength = length / 2;
        // Median takes priority over max, and max over min. For example, type 3 picks median and
        // type 5 picks max; with none of bits 1, 2 or 4 set the output is 0.
        final boolean isMedian = (type & 2) == 2;
        final boolean isMax = (type & 4) == 4;
        final boolean isMin = (type & 1) == 1;
        // For size 3 this is 9/2+2 = 6, and it is passed unchanged to RankSearch.searchMedian.
        int medianStartIndex = size*size / 2 + 2;
        float[] sort= new float[size*size];
        
        for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
            rowOffset = ctrRows * cols;
            for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
                offset = rowOffset + ctrCols;

                for (int ctrRowK = -halfLength;
                     ctrRowK <= halfLength; ctrRowK++) {
                    // Window cell (ctrRowK, ctrColK) is stored at (ctrRowK+halfLength)*size +
                    // ctrColK+halfLength. For size 3, the top-left neighbour lands at index 0 and
                    // the centre at index 4.
                    rowOffsetK = ((ctrRowK + halfLength) * length);
                    for (int ctrColK = -halfLength;
                         ctrColK <= halfLength; ctrColK++) {
                        colPos = ctrCols + ctrColK;
                        rowPos = ctrRows + ctrRowK;

                        // Values are read only from first, the unfiltered slice, and results go to
                        // second, so already filtered pixels never feed into their neighbours'
                        // windows.
                        if (colPos >= 0 && colPos < cols &&
                            rowPos >= 0 && rowPos < rows) {
                            sort[(rowOffsetK +
                                    (ctrColK + halfLength))] =
                            first[(rowPos * cols) + colPos];
                        } else {
                            sort[(rowOffsetK +
                                    (ctrColK + halfLength))] = minimum;
                        }
                    }
                }
                
                if(isMedian)
                    second[offset] = RankSearch.searchMedian(sort, medianStartIndex, true);
                else if(isMax)
                    second[offset] = RankSearch.searchMax(sort);
                else if(isMin)
                    second[offset] = RankSearch.searchMin(sort);
                else
                    second[offset] = 0;
            }
        }
        // Returns bufferSecond itself; filter writes it back before the next slice overwrites it.
        return second;
    }

    /**
     * Returns the slice rank filter type.
     */
    @Override
    public int getFilterType() {
        // Slice filters report 2, while the time and volume rank filters report 1 and 4.
        return 2;
    }
}
