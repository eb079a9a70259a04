package edu.garsalio.ric.volume.operations.filter;

import edu.garsalio.ric.utilities.RankSearch;

import java.nio.FloatBuffer;

/**
 * Class to make it easy to extend this rank filter
 * to do a filter across the volume via some kernel.
 */

public class FilterRankVolume extends AbstractFilterRank
                              implements Cloneable {

    public FilterRankVolume(int type, int windowSize) {
        super(type, windowSize);
    }
    
    @Override
    public void filter(FilterBuffer filterBuffer) {
        int rowOffsetGetting = 0;
        int rowKernel = 0;
        int sliceKernel = 0;
        int slicePosBuf = 0;
        int kernelSize = 0;
        int colPos = 0;
        int rowPos = 0;
        int slicePos = 0;
        int offset = 0;
        int sliceOffsetPutting = 0;
        int sliceOffsetGetting = 0;
        int sliceSize = filterBuffer.sliceSize;

        float[][] bufferVolume = (float[][]) null;
        // the currently active filtered slice
        float[] first = filterBuffer.bufferFirst;
        // the value used outside the image bounds
        float minimum = (float)filterBuffer.getIntercept();
        // 1/2 length of the filter window
        final int halfLength = size / 2;

        // grab/create enough buffers to meet the filters len requirement if
        // there aren't enough
        if (size > filterBuffer.bufferVolume.length) {
            // The ring buffer needs one slot per kernel slice. A larger array is created and
            // stored back on filterBuffer so later calls reuse it. Existing slots are assumed to
            // be sliceSize long.
            bufferVolume = filterBuffer.bufferVolume = new float[size][filterBuffer.sliceSize];
        } else {
            bufferVolume = filterBuffer.bufferVolume;
        }

        // volume buffer size
        kernelSize = size;
        final boolean isMedian = (type & 2) == 2;
        final boolean isMax = (type & 4) == 4;
        final boolean isMin = (type & 1) == 1;
        // For size 3 there are 27 kernel values and medianStartIndex is 27/2+2 = 15.
        int medianStartIndex = ((size * size * size) / 2 + 2);
        float[] sort = new float[size * size * size];
        if (pb != null) {
            // Progress counts one step per slice per timepoint.
            pb.start(0, 0, slices * timepoints);
            pb.setDescription("Filtering Volume");
        }
        
        // filter across all time steps
        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            // the current work buffer
            FloatBuffer workBuffer = filterBuffer.getWorkBuffer(ctrT, timepoints);

            // prime the buffers with the number of images
            // needed to meet our filter len requirement
            final int numSlicesToPrime = Math.min(halfLength, slices);
            // Slots 0..halfLength-1 receive slices 0..halfLength-1, and the first pass of the loop
            // below adds slice halfLength. Math.min stops short volumes from reading past their
            // last slice.
            for (int ctrSlices = 0; ctrSlices < numSlicesToPrime; ctrSlices++) {
                // get the slice values to insert into buffer
                offset= ctrSlices * sliceSize;
                workBuffer.position(offset);
                // put only half the slices
                workBuffer.get(bufferVolume[ctrSlices]);
            }

            for (int ctrSlices = 0; ctrSlices < slices; ctrSlices++) {
                // save ahead only as far as the last slice itself
                if ((ctrSlices + halfLength) < slices) {
                    // get the slice values to insert into buffer
                    offset= (ctrSlices + halfLength) * sliceSize;
                    // Slice s lives in slot s % size. Loading slice ctrSlices+halfLength replaces
                    // slice ctrSlices-halfLength-1, which no later window reads. For size 3, slice
                    // 4 replaces slice 1 in slot 1 while slice 3 is filtered.
                    workBuffer.position(offset);
                    // load the next slice ahead into the ring buffer
                    workBuffer.get(bufferVolume[(ctrSlices + halfLength) % kernelSize]);
                }

                for (int ctrRows = 0; ctrRows < rows; ctrRows++) {
                    for (int ctrCols = 0; ctrCols < cols; ctrCols++) {
                        sliceOffsetPutting = (ctrRows * cols) + ctrCols;

                        for (int ctrKSlices = -halfLength; ctrKSlices <= halfLength; ctrKSlices++) {
                            slicePos = ctrSlices + ctrKSlices;
                            // wrap the slice position we are currently filtering
                            slicePosBuf = slicePos % kernelSize;
                            // sort is laid out by slice, then row, then column. For size 3 the
                            // centre voxel lands at 9+3+1 = 13.
                            sliceKernel = ((ctrKSlices + halfLength) * size * size);

                            for (int ctrKRows = -halfLength; ctrKRows <= halfLength; ctrKRows++) {
                                rowPos = ctrRows + ctrKRows;
                                rowKernel = ((ctrKRows + halfLength) * size);
                                rowOffsetGetting= (rowPos * cols);

                                for (int ctrKCols = -halfLength; ctrKCols <= halfLength; ctrKCols++) {
                                    colPos = ctrCols + ctrKCols;
                                    // All three axes are checked together; any out-of-range
                                    // position takes the intercept padding.
                                    if (slicePos >= 0 && slicePos < slices
                                    && rowPos >= 0 && rowPos < rows
                                    && colPos >= 0 && colPos < cols) {
                                        sliceOffsetGetting = rowOffsetGetting + colPos;
                                        sort[sliceKernel + rowKernel + (ctrKCols + halfLength)]= bufferVolume[slicePosBuf][
                                            sliceOffsetGetting];
                                    } else {
                                        sort[sliceKernel + rowKernel + (ctrKCols + halfLength)] = minimum;
                                    }
                                }
                            }
                        }

                        if (isMedian)
                            first[sliceOffsetPutting]= RankSearch.searchMedian(sort, medianStartIndex, true);
                        else if (isMax)
                            first[sliceOffsetPutting]= RankSearch.searchMax(sort);
                        else if (isMin)
                            first[sliceOffsetPutting]= RankSearch.searchMin(sort);
                        else
                            first[sliceOffsetPutting] = 0;
                    }
                }

                // Overwriting slice ctrSlices in place leaves later windows unaffected, because
                // every slice they read is already copied into the ring buffer. put(first) writes
                // first.length floats, so first must be sliceSize long.
                workBuffer.position(ctrSlices * sliceSize);
                // put the filtered slice into the work buffer
                workBuffer.put(first);

                if (pb != null) {
                    pb.setValue((ctrT * slices) + ctrSlices);
                }
            }
        }

        if (pb != null) {
            pb.setValue(pb.getMax());
        }
    }

    @Override
    public String toString() {
        return "Volume " + super.toString();
    }

    @Override
    public int getFilterType() {
        return 4;
    }
}
