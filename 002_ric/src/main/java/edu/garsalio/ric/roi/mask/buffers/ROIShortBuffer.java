/*
 * Holds ROI masks as 16-bit units, one per voxel, with one volume per timepoint. Each volume is a
 * byte buffer with a short view over the same storage. makeBufferSeries, or the constructor that
 * widens an 8-bit buffer, must run before any reads or writes. Absolute get/put address a voxel by
 * offset, while the slice scans and getNextSlice read relatively and depend on rewind to start at
 * slice 0. seriesIndex picks the timepoint the Current methods use, and a separate copy buffer
 * holds one more volume.
 */
package edu.garsalio.ric.roi.mask.buffers;

import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public final class ROIShortBuffer extends AbstractROIBuffer {
    /**
     * byteBuffers[t] and buffers[t] view the same storage, so writes through one show in the
     * other; their positions are separate, which is why rewind resets both.
     */
    private ByteBuffer[] byteBuffers;
    private ShortBuffer copyBuffer;
    private ShortBuffer[] buffers;
    /**
     * Scratch arrays sized to one slice: sliceBuffer in bytes for getNextSlice, workBuffer in
     * units for the scans. Both are shared and overwritten on each use.
     */
    private byte[] sliceBuffer;
    private int seriesIndex;
    private short[] workBuffer;

    /** The number of bytes it takes to store one mask unit. */
    public static final int BYTES_PER_UNIT = 2;

    /** The maximum number of different colors used. */
    public static final int MAX_COLORS = 16;

    public ROIShortBuffer(int xDim, int yDim, int zDim) {
        super(xDim, yDim, zDim);
    }

    public ROIShortBuffer(ROIByteBuffer byteBuffer) {
        super(byteBuffer.getX(), byteBuffer.getY(), byteBuffer.getZ());
        copyByteBuffersToShortBuffers(byteBuffer);

        seriesIndex = byteBuffer.getSeriesIndex();
        // Only the low eight bits of each flag value are carried over.
        this.setUsed(byteBuffer.getUsed() & 0xff);
        this.setSelected(byteBuffer.getSelected() & 0xff);
        this.setHighlighted(byteBuffer.getHighlighted() & 0xff);
        this.setInited(byteBuffer.getInited() & 0xff);
    }

    @Override
    public void clear() {
        // copyBuffer is kept; afterwards hasBuffer returns false and the series length is 0.
        byteBuffers = null;
        buffers = null;
        workBuffer = null;
        sliceBuffer = null;
    }

    @Override
    public void clearCopyBuffer() {
        // Needs makeBuffer and makeCopyBuffer to have run. The zeroed work buffer is written one
        // slice at a time, so only the capacity rounded down to whole slices is cleared, e.g. a
        // 1000-unit buffer with 300-unit slices clears 900.
        clearSliceBuffers();
        int length = copyBuffer.capacity();
        int iterations = length / workBuffer.length;

        copyBuffer.rewind();
        for (int ctr = 0; ctr < iterations; ctr++) {
            copyBuffer.put(workBuffer, 0, workBuffer.length);
        }
    }

    @Override
    public long findMaxBitValue() {
        long max = 0;

        if (hasBuffer()) {
            for (ShortBuffer buffer : buffers) {
                int length = buffer.limit();

                for (int ctr = 0; ctr < length; ctr++) {
                    // Reads by absolute index, leaving positions untouched, and masks to 16 bits
                    // so bit 15 counts as 32768 rather than as a negative number; with no buffers
                    // the result is 0.
                    final long value = (buffer.get(ctr) & 0xffff);

                    if (value > max) {
                        max = value;
                    }
                }
            }
        }

        return max;
    }

    @Override
    public long get(int offset, int index) {
        // The short is widened with its sign, so a unit with bit 15 set returns a negative long.
        return buffers[index].get(offset);
    }

    @Override
    public ByteBuffer[] getByteBuffers() {
        return byteBuffers;
    }

    @Override
    public long getCopy(int offset) {
        return copyBuffer.get(offset);
    }

    @Override
    public long getCurrent(int offset) {
        return get(offset, seriesIndex);
    }

    @Override
    public int getMaximumColors() {
        return MAX_COLORS;
    }

    public ShortBuffer[] getNaturalBuffers() {
        return buffers;
    }

    public short[] getNaturalWorkBuffer() {
        return workBuffer;
    }

    @Override
    public byte[] getNextSlice(int index) {
        // Relative bulk read: each call advances this timepoint's byte position by one slice, so
        // after rewind successive calls walk slices 0, 1, 2; the returned array is overwritten by
        // the next call.
        byteBuffers[index].get(sliceBuffer);
        return sliceBuffer;
    }

    @Override
    public byte[] getNextSliceCurrent() {
        return getNextSlice(seriesIndex);
    }

    @Override
    public ImageBounds getROIBounds(long mask, int index) {
        // Rewinds first because each z step below reads the next slice relatively.
        rewind();

        // An index past the end falls back to the last timepoint.
        if (index >= buffers.length) {
            index = buffers.length - 1;
        }

        // Minimums start high and maximums low so the first matching voxel sets both; if no voxel
        // matches, each min stays at dim-1 and each max at 0.
        int xMin = xDim - 1;
        int yMin = yDim - 1;
        int zMin = zDim - 1;
        int xMax = 0;
        int yMax = 0;
        int zMax = 0;

        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            buffers[index].get(workBuffer);

            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    // Voxel (x, y) of the current slice sits at x + xDim*y, e.g. x=3, y=2 in a
                    // 10-wide slice is index 23.
                    if ((workBuffer[ctrX + (xDim * ctrY)] & mask) != 0) {
                        if (yMin > ctrY) {
                            yMin = ctrY;
                        }

                        if (yMax < ctrY) {
                            yMax = ctrY;
                        }

                        if (xMin > ctrX) {
                            xMin = ctrX;
                        }

                        if (xMax < ctrX) {
                            xMax = ctrX;
                        }

                        if (zMin > ctrZ) {
                            zMin = ctrZ;
                        }

                        if (zMax < ctrZ) {
                            zMax = ctrZ;
                        }
                    }
                }
            }
        }

        return new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
    }

    @Override
    public ImageBounds getROIBoundsCurrent(long mask) {
        return getROIBounds(mask, seriesIndex);
    }

    @Override
    public int getSeriesIndex() {
        return seriesIndex;
    }

    @Override
    public int getSeriesLength() {
        return buffers != null ? buffers.length : 0;
    }

    @Override
    public boolean hasBuffer() {
        return buffers != null;
    }

    @Override
    public boolean isEmpty() {
        // Scans every timepoint slice by slice from the rewound position and returns false at the
        // first nonzero unit.
        final int tDim = getSeriesLength();
        short element;

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < this.zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (int ctr = 0; ctr < workBuffer.length; ctr++) {
                    element = workBuffer[ctr];

                    if (element != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean isEmptyOf(int roiNum) {
        final int tDim = getSeriesLength();
        short element;

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < this.zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (int ctr = 0; ctr < workBuffer.length; ctr++) {
                    element = workBuffer[ctr];

                    if ((element & MASKS[roiNum]) != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public long isEmptyOf(long roiMask) {
        final int tDim = getSeriesLength();
        long returnMask = 0;
        long element;

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < this.zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (int ctr = 0; ctr < workBuffer.length; ctr++) {
                    element = workBuffer[ctr];

                    // Collects every bit seen so far and returns early once all requested bits
                    // have appeared; otherwise it returns the part of roiMask that was found, e.g.
                    // roiMask 0b0110 with only bit 1 present gives 0b0010.
                    returnMask |= element;

                    if ((returnMask & roiMask) == roiMask) {
                        return roiMask;
                    }
                }
            }
        }

        return returnMask & roiMask;
    }

    @Override
    public void makeBuffer(int volSize, int sliceSize) {
        makeBufferSeries(1, volSize, sliceSize);
    }

    @Override
    public void makeBufferSeries(int timepoints, int volSize, int sliceSize) {
        // Each timepoint gets volSize units at two bytes each, e.g. 64x64x10 voxels take 81920
        // bytes; the short view shares the byte buffer's storage.
        buffers = new ShortBuffer[timepoints];
        byteBuffers = new ByteBuffer[timepoints];

        for (int ctr = 0; ctr < timepoints; ctr++) {
            byteBuffers[ctr] = Image.makeBuffer(volSize * BYTES_PER_UNIT);
            buffers[ctr] = byteBuffers[ctr].asShortBuffer();
        }

        sliceBuffer = new byte[sliceSize * BYTES_PER_UNIT];
        workBuffer = new short[sliceSize];
    }

    @Override
    public void makeCopyBuffer(int volSize) {
        // Created once only; later calls keep the existing buffer even if volSize differs.
        if (copyBuffer == null) {
            copyBuffer = Image.makeBuffer(volSize * BYTES_PER_UNIT).asShortBuffer();
        }
    }

    @Override
    public void put(int offset, int index, long val) {
        // Narrows to short, so bits above 15 are dropped.
        buffers[index].put(offset, (short) val);
    }

    @Override
    public void putCopy(int offset, long val) {
        copyBuffer.put(offset, (short) val);
    }

    @Override
    public void putCurrent(int offset, long val) {
        put(offset, seriesIndex, val);
    }

    @Override
    public void rewind() {
        if (buffers != null) {
            for (int ctr = 0; ctr < buffers.length; ctr++) {
                buffers[ctr].rewind();
                byteBuffers[ctr].rewind();
            }
        }

        if (copyBuffer != null) {
            copyBuffer.rewind();
        }

        // The scratch arrays are zeroed as well, but only once makeBuffer has created them.
        if (sliceBuffer != null && workBuffer != null) {
            clearSliceBuffers();
        }
    }

    @Override
    public void setSeriesIndex(int index) {
        // An index at or past the series length leaves the current timepoint unchanged.
        if (index < buffers.length) {
            seriesIndex = index;
        }
    }

    private void clearSliceBuffers() {
        for (int ctr = 0; ctr < sliceBuffer.length; ctr++) {
            sliceBuffer[ctr] = 0;
        }

        for (int ctr = 0; ctr < workBuffer.length; ctr++) {
            workBuffer[ctr] = 0;
        }
    }

    private void copyByteBuffersToShortBuffers(ROIByteBuffer byteBuffer) {
        // The source is rewound so its slice-by-slice reads start at slice 0; the dimensions used
        // below were set by super from the same source.
        byteBuffer.rewind();

        final ByteBuffer[] fromBuffers = byteBuffer.getNaturalBuffers();
        final byte[] fromWorkBuffer = byteBuffer.getNaturalWorkBuffer();
        final int timepoints = fromBuffers.length;
        final int sliceSize = (byteBuffer.getX() * byteBuffer.getY());
        final int volSize = sliceSize * byteBuffer.getZ();

        makeBufferSeries(timepoints, volSize, sliceSize);
        rewind();

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
                fromBuffers[ctrT].get(fromWorkBuffer);

                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        // Masking with 0xff widens each byte as unsigned, so 0x80 becomes 128
                        // rather than -128.
                        workBuffer[ctrX + (xDim * ctrY)] = (short) (fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xff);
                    }
                }

                // The relative put appends this slice after the previous one, matching the order
                // the source is read in.
                buffers[ctrT].put(workBuffer);
            }
        }
    }
}
