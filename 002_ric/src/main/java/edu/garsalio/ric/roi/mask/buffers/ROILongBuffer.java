/*
 * Holds a mask volume that stores one 64-bit long per voxel, with one volume per timepoint, giving
 * up to 64 bits per voxel that are tested separately against masks. makeBufferSeries allocates a
 * ByteBuffer for each timepoint and a LongBuffer view over it. get and put work by absolute
 * offset, while getNextSlice and the scans rewind and then read one slice at a time into the
 * shared workBuffer, so scans must not overlap. The byte, short and int constructors widen an
 * existing mask buffer into this form and carry over its series index and state values.
 */
package edu.garsalio.ric.roi.mask.buffers;

import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public final class ROILongBuffer extends AbstractROIBuffer {
    /**
     * One ByteBuffer per timepoint holds the data; the long view at the same index in buffers
     * shares its bytes but keeps its own position.
     */
    private ByteBuffer[] byteBuffers;
    /**
     * Allocated by makeCopyBuffer, read and written by absolute offset through getCopy and
     * putCopy, and zeroed by clearCopyBuffer.
     */
    private LongBuffer copyBuffer;
    private LongBuffer[] buffers;

    /**
     * One slice as bytes, returned by getNextSlice and overwritten on each call.
     */
    private byte[] sliceBuffer;

    /**
     * Timepoint that the Current methods read and write.
     */
    private int seriesIndex;
    /**
     * One slice of longs used as scratch by the scans, the copy constructors and clearCopyBuffer.
     */
    private long[] workBuffer;

    public static final int BYTES_PER_UNIT = 8;
    public static final int MAX_COLORS = 64;


    public ROILongBuffer(int xDim, int yDim, int zDim) {
        super(xDim, yDim, zDim);
    }

    public ROILongBuffer(ROIByteBuffer byteBuffer) {
        super(byteBuffer.getX(), byteBuffer.getY(), byteBuffer.getZ());

        copyByteBuffersToLongBuffers(byteBuffer);

        seriesIndex = byteBuffer.getSeriesIndex();
        // Only the low 8 bits of each state value from the byte buffer are kept.
        setUsed(byteBuffer.getUsed() & 0xffL);
        setSelected(byteBuffer.getSelected() & 0xffL);
        setHighlighted(byteBuffer.getHighlighted() & 0xffL);
        setInited(byteBuffer.getInited() & 0xffL);
    }

    public ROILongBuffer(ROIIntBuffer intBuffer) {
        super(intBuffer.getX(), intBuffer.getY(), intBuffer.getZ());

        copyIntBuffersToLongBuffers(intBuffer);

        seriesIndex = intBuffer.getSeriesIndex();
        // Masking with ~0L keeps every bit, so the int buffer's state values pass through
        // unchanged.
        setUsed(intBuffer.getUsed() & ~0L);
        setSelected(intBuffer.getSelected() & ~0L);
        setHighlighted(intBuffer.getHighlighted() & ~0L);
        setInited(intBuffer.getInited() & ~0L);
    }

    public ROILongBuffer(ROIShortBuffer shortBuffer) {
        super(shortBuffer.getX(), shortBuffer.getY(), shortBuffer.getZ());

        copyShortBuffersToLongBuffers(shortBuffer);

        seriesIndex = shortBuffer.getSeriesIndex();
        // Only the low 16 bits of each state value are kept.
        setUsed(shortBuffer.getUsed() & 0xffffL);
        setSelected(shortBuffer.getSelected() & 0xffffL);
        setHighlighted(shortBuffer.getHighlighted() & 0xffffL);
        setInited(shortBuffer.getInited() & 0xffffL);
    }

    @Override
    public void clear() {
        byteBuffers = null;
        buffers = null;
        workBuffer = null;
        sliceBuffer = null;
    }

    @Override
    public void clearCopyBuffer() {
        // makeBuffer and makeCopyBuffer must have run; the zeroed workBuffer is then stamped over
        // the copy buffer.
        clearSliceBuffers();

        int length = copyBuffer.capacity();
        // Counts whole slices, so a capacity of 655360 longs with a slice of 65536 gives 10 puts.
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
            for (LongBuffer buffer : buffers) {
                int length = buffer.limit();
                for (int ctr = 0; ctr < length; ctr++) {
                    long value = buffer.get(ctr);
                    // An unsigned comparison, so a value with bit 63 set ranks above every other
                    // value instead of below zero.
                    if (Long.compareUnsigned(value, max) > 0) {
                        max = value;
                    }
                }
            }
        }

        return max;
    }

    @Override
    public long get(int offset, int index) {
        // Absolute get, so the view's position used by the scans is not moved.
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

    @Override
    public byte[] getNextSlice(int index) {
        // Relative get that advances one slice of bytes per call, so repeated calls return
        // successive slices until rewind.
        byteBuffers[index].get(sliceBuffer);
        return sliceBuffer;
    }

    @Override
    public byte[] getNextSliceCurrent() {
        return getNextSlice(seriesIndex);
    }

    @Override
    public ImageBounds getROIBounds(long mask, int indexVal) {
        int index = indexVal;

        // Rewind makes the slice loop below start from slice 0.
        rewind();

        // An index past the end is clamped, so index 5 with 3 timepoints reads timepoint 2.
        if (index >= buffers.length) {
            index = buffers.length - 1;
        }

        // If nothing matches the mask, the result keeps these start values: each min at its
        // dimension minus one and each max at 0.
        int xMin = xDim - 1;
        int xMax = 0;
        int yMin = yDim - 1;
        int yMax = 0;
        int zMin = zDim - 1;
        int zMax = 0;

        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            // Each relative get fills workBuffer with the next xDim*yDim voxels, which requires
            // workBuffer to be exactly one slice long.
            buffers[index].get(workBuffer);

            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    // Voxel (x, y) sits at x + xDim*y, so xDim 4, x 1 and y 2 give index 9.
                    if ((workBuffer[ctrX + (xDim * ctrY)] & mask) != 0) {
                        if (yMin > ctrY) { yMin = ctrY; }
                        if (yMax < ctrY) { yMax = ctrY; }
                        if (xMin > ctrX) { xMin = ctrX; }
                        if (xMax < ctrX) { xMax = ctrX; }
                        if (zMin > ctrZ) { zMin = ctrZ; }
                        if (zMax < ctrZ) { zMax = ctrZ; }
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
        int tDim = getSeriesLength();

        // Each timepoint is read from slice 0 through zDim one-slice gets, and the first nonzero
        // voxel returns false.
        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (long element : workBuffer) {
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
        int tDim = getSeriesLength();

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (long element : workBuffer) {
                    // Only the bits in MASKS[roiNum] decide whether the buffer counts as empty.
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
        int tDim = getSeriesLength();
        // ORs voxels together and returns the bits of roiMask found; it stops as soon as all are
        // found, so roiMask 6 with voxels 2 then 4 returns 6 at the second voxel.
        long returnMask = 0;

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (long element : workBuffer) {
                    returnMask |= element;
                    if ((returnMask & roiMask) == roiMask) {
                        return roiMask;
                    }
                }
            }
        }
        return (returnMask & roiMask);
    }

    @Override
    public void makeBuffer(int volSize, int sliceSize) {
        makeBufferSeries(1, volSize, sliceSize);
    }

    @Override
    public void makeBufferSeries(int timepoints, int volSize, int sliceSize) {
        buffers = new LongBuffer[timepoints];
        byteBuffers = new ByteBuffer[timepoints];
        for (int ctr = 0; ctr < timepoints; ctr++) {
            // Eight bytes per voxel, so 256 by 256 by 10 voxels need 5242880 bytes; volSize * 8
            // overflows int above 268435455 voxels.
            byteBuffers[ctr] = Image.makeBuffer(volSize * BYTES_PER_UNIT);
            buffers[ctr] = byteBuffers[ctr].asLongBuffer();
        }

        sliceBuffer = new byte[sliceSize * BYTES_PER_UNIT];
        workBuffer = new long[sliceSize];
    }

    @Override
    public void makeCopyBuffer(int volSize) {
        if (copyBuffer == null) {
            // Allocates only once; later calls keep the first buffer even if volSize differs.
            copyBuffer = Image.makeBuffer(volSize * BYTES_PER_UNIT).asLongBuffer();
        }
    }

    @Override
    public void put(int offset, int index, long val) {
        // The value is stored as is, since the long needs no narrowing.
        buffers[index].put(offset, val);
    }

    @Override
    public void putCopy(int offset, long val) {
        copyBuffer.put(offset, val);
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

        if (copyBuffer != null) { copyBuffer.rewind(); }

        // Also zeroes the scratch arrays, once makeBuffer has made them.
        if (sliceBuffer != null && workBuffer != null) { clearSliceBuffers(); }
    }

    @Override
    public void setSeriesIndex(int index) {
        // An index at or beyond the series length leaves seriesIndex unchanged.
        if (index < buffers.length) {
            seriesIndex = index;
        }
    }

    private void clearSliceBuffers() {
        for (int ctr = 0; ctr < sliceBuffer.length; ctr++) { sliceBuffer[ctr] = 0; }
        for (int ctr = 0; ctr < workBuffer.length; ctr++) { workBuffer[ctr] = 0; }
    }

    private void copyByteBuffersToLongBuffers(ROIByteBuffer byteBuffer) {
        // The source is rewound so that its relative gets start at slice 0.
        byteBuffer.rewind();

        ByteBuffer[] fromBuffers = byteBuffer.getNaturalBuffers();
        byte[] fromWorkBuffer = byteBuffer.getNaturalWorkBuffer();

        int timepoints = fromBuffers.length;
        int sliceSize = byteBuffer.getX() * byteBuffer.getY();
        int volSize = sliceSize * byteBuffer.getZ();

        // Sizes the target from the source's dimensions and timepoint count, then rewinds so the
        // relative puts start at slice 0.
        this.makeBufferSeries(timepoints, volSize, sliceSize);
        this.rewind();

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {

                fromBuffers[ctrT].get(fromWorkBuffer);

                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        // & 0xffL undoes byte sign extension, so byte -1 becomes 255.
                        workBuffer[ctrX + (xDim * ctrY)] =
                                fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xffL;
                    }
                }

                buffers[ctrT].put(workBuffer);
            }
        }
    }

    private void copyIntBuffersToLongBuffers(ROIIntBuffer intBuffer) {
        intBuffer.rewind();

        IntBuffer[] fromBuffers = intBuffer.getNaturalBuffers();
        int[] fromWorkBuffer = intBuffer.getNaturalWorkBuffer();

        int timepoints = fromBuffers.length;
        int sliceSize = intBuffer.getX() * intBuffer.getY();
        int volSize = sliceSize * intBuffer.getZ();

        this.makeBufferSeries(timepoints, volSize, sliceSize);
        this.rewind();

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {

                fromBuffers[ctrT].get(fromWorkBuffer);

                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        // & 0xffffffffL keeps the 32-bit pattern, so int -1 becomes 4294967295.
                        workBuffer[ctrX + (xDim * ctrY)] =
                                fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xffffffffL;
                    }
                }

                buffers[ctrT].put(workBuffer);
            }
        }
    }

    private void copyShortBuffersToLongBuffers(ROIShortBuffer shortBuffer) {
        shortBuffer.rewind();

        ShortBuffer[] fromBuffers = shortBuffer.getNaturalBuffers();
        short[] fromWorkBuffer = shortBuffer.getNaturalWorkBuffer();

        int timepoints = fromBuffers.length;
        int sliceSize = shortBuffer.getX() * shortBuffer.getY();
        int volSize = sliceSize * shortBuffer.getZ();

        this.makeBufferSeries(timepoints, volSize, sliceSize);
        this.rewind();

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {

                fromBuffers[ctrT].get(fromWorkBuffer);

                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        // & 0xffffL keeps the 16-bit pattern, so short -1 becomes 65535.
                        workBuffer[ctrX + (xDim * ctrY)] =
                                fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xffffL;
                    }
                }

                // Relative put, so the slices of each timepoint are written in order.
                buffers[ctrT].put(workBuffer);
            }
        }
    }
}
