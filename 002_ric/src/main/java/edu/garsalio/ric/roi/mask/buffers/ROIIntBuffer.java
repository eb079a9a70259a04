/*
 * Holds a mask volume that stores one 32-bit int per voxel, with one volume per timepoint, so each
 * voxel can carry up to 32 bits that are tested separately against masks. makeBufferSeries
 * allocates a ByteBuffer for each timepoint and an IntBuffer view over it. Point reads and writes
 * use absolute offsets, while getNextSlice and the scans read slice by slice with relative gets
 * after a rewind. Every scan reuses the one workBuffer and the views' positions, so one scan must
 * finish before another starts. The second and third constructors build the volume by widening an
 * existing byte or short mask buffer.
 */
package edu.garsalio.ric.roi.mask.buffers;

import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class ROIIntBuffer extends AbstractROIBuffer {
    /**
     * One ByteBuffer per timepoint holds the voxel data, and the view in buffers at the same index
     * reads and writes the same bytes.
     */
    private ByteBuffer[] byteBuffers;
    private IntBuffer copyBuffer;
    /**
     * Int views over byteBuffers, each with its own position, so reading bytes through
     * getNextSlice does not move the int position and the reverse also holds.
     */
    private IntBuffer[] buffers;

    /**
     * Holds one slice as bytes; getNextSlice returns this same array, so each call overwrites the
     * previous result.
     */
    private byte[] sliceBuffer;

    /**
     * Timepoint that the Current methods use; setSeriesIndex keeps it below the series length.
     */
    private int seriesIndex;
    /**
     * Scratch array one slice of ints long, reused by every scan and by the copy and clear
     * methods.
     */
    private int[] workBuffer;

    public static final int BYTES_PER_UNIT = 4;
    public static final int MAX_COLORS = 32;


    public ROIIntBuffer(int xDim, int yDim, int zDim) {
        super(xDim, yDim, zDim);
    }

    public ROIIntBuffer(ROIByteBuffer byteBuffer) {
        super(byteBuffer.getX(), byteBuffer.getY(), byteBuffer.getZ());

        copyByteBuffersToIntBuffers(byteBuffer);

        seriesIndex = byteBuffer.getSeriesIndex();
        // The masks keep only the low 8 bits of each state value taken from the byte buffer.
        setUsed(byteBuffer.getUsed() & 0xffL);
        setSelected(byteBuffer.getSelected() & 0xffL);
        setHighlighted(byteBuffer.getHighlighted() & 0xffL);
        setInited(byteBuffer.getInited() & 0xffL);
    }

    public ROIIntBuffer(ROIShortBuffer shortBuffer) {
        super(shortBuffer.getX(), shortBuffer.getY(), shortBuffer.getZ());

        copyShortBuffersToIntBuffers(shortBuffer);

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
        // Needs makeBuffer and makeCopyBuffer first; the zeroed workBuffer is then written over
        // the copy buffer one slice at a time.
        clearSliceBuffers();

        int length = copyBuffer.capacity();
        // For example, a capacity of 655360 with a slice of 65536 gives 10 puts.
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
            for (IntBuffer buffer : buffers) {
                int length = buffer.limit();
                for (int ctr = 0; ctr < length; ctr++) {
                    // The mask reads each int as unsigned, so a value with bit 31 set counts as
                    // above all others rather than as negative.
                    long value = buffer.get(ctr) & 0xffffffffL;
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
        // Absolute get, which leaves the position alone; the int widens with its sign, so a stored
        // value with bit 31 set comes back negative.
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

    /**
     * Returns the live array rather than a copy, so callers that read through it move these
     * buffers' positions.
     */
    public IntBuffer[] getNaturalBuffers() {
        return buffers;
    }

    public int[] getNaturalWorkBuffer() {
        return workBuffer;
    }

    @Override
    public byte[] getNextSlice(int index) {
        // Relative get: each call moves the position by one slice of bytes, so repeated calls walk
        // the volume slice by slice until rewind.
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

        // Rewinding first makes the loop below start at slice 0 of the chosen timepoint.
        rewind();

        if (index >= buffers.length) {
            index = buffers.length - 1;
        }

        // Mins start high and maxes start low so the first match sets both; if no voxel matches
        // the mask, each min stays at its dimension minus one and each max at 0.
        int xMin = xDim - 1;
        int xMax = 0;
        int yMin = yDim - 1;
        int yMax = 0;
        int zMin = zDim - 1;
        int zMax = 0;

        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            // Each relative get takes the next xDim*yDim ints, so workBuffer must be exactly one
            // slice long.
            buffers[index].get(workBuffer);

            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    // Voxel (x, y) sits at x + xDim*y within the slice; for example xDim 4, x 1
                    // and y 2 give index 9.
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

        // After rewind each timepoint is read from slice 0, and zDim one-slice gets cover its
        // whole volume; the first nonzero voxel ends the scan.
        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (int element : workBuffer) {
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

                for (int element : workBuffer) {
                    // Same walk as isEmpty, but only the bits in MASKS[roiNum] count.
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
        // Collects which bits of roiMask occur anywhere and returns them, ending early once all of
        // them have been seen; for example, roiMask 5 with voxels 1 then 4 returns 5 at the second
        // voxel.
        long returnMask = 0;

        rewind();

        for (int ctrT = 0; ctrT < tDim; ctrT++) {
            for (int ctrBuf = 0; ctrBuf < zDim; ctrBuf++) {
                buffers[ctrT].get(workBuffer, 0, workBuffer.length);

                for (int element : workBuffer) {
                    // The cast widens with the sign, so a voxel with bit 31 set also sets bits 32
                    // to 63 of returnMask.
                    returnMask |= (long)element;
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
        buffers = new IntBuffer[timepoints];
        byteBuffers = new ByteBuffer[timepoints];
        for (int ctr = 0; ctr < timepoints; ctr++) {
            // Sizes are in bytes at four per voxel, so 256 by 256 by 10 voxels need 2621440 bytes;
            // volSize * 4 overflows int above 536870911 voxels.
            byteBuffers[ctr] = Image.makeBuffer(volSize * BYTES_PER_UNIT);
            buffers[ctr] = byteBuffers[ctr].asIntBuffer();
        }

        sliceBuffer = new byte[sliceSize * BYTES_PER_UNIT];
        workBuffer = new int[sliceSize];
    }

    @Override
    public void makeCopyBuffer(int volSize) {
        if (copyBuffer == null) {
            // Only the first call allocates; later calls keep the existing buffer whatever volSize
            // they pass.
            copyBuffer = Image.makeBuffer(volSize * BYTES_PER_UNIT).asIntBuffer();
        }
    }

    @Override
    public void put(int offset, int index, long val) {
        // The cast keeps the low 32 bits, so 0x100000001L is stored as 1.
        buffers[index].put(offset, (int)val);
    }

    @Override
    public void putCopy(int offset, long val) {
        copyBuffer.put(offset, (int)val);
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
        // An index at or past the series length is ignored and the current one is kept.
        if (index < buffers.length) {
            seriesIndex = index;
        }
    }

    private void clearSliceBuffers() {
        for (int ctr = 0; ctr < sliceBuffer.length; ctr++) { sliceBuffer[ctr] = 0; }
        for (int ctr = 0; ctr < workBuffer.length; ctr++) { workBuffer[ctr] = 0; }
    }

    private void copyByteBuffersToIntBuffers(ROIByteBuffer byteBuffer) {
        // Rewinding the source makes its relative gets start at slice 0 of each timepoint.
        byteBuffer.rewind();

        ByteBuffer[] fromBuffers = byteBuffer.getNaturalBuffers();
        byte[] fromWorkBuffer = byteBuffer.getNaturalWorkBuffer();

        int timepoints = fromBuffers.length;
        int sliceSize = byteBuffer.getX() * byteBuffer.getY();
        int volSize = sliceSize * byteBuffer.getZ();

        // The target takes the source's timepoint count and dimensions, and the rewind puts its
        // relative puts at slice 0.
        this.makeBufferSeries(timepoints, volSize, sliceSize);
        this.rewind();

        for (int ctrT = 0; ctrT < timepoints; ctrT++) {
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {

                fromBuffers[ctrT].get(fromWorkBuffer);

                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        // Java bytes are signed, so & 0xff keeps the stored bit pattern; for
                        // example, byte -1 becomes 255.
                        workBuffer[ctrX + (xDim * ctrY)] =
                                fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xff;
                    }
                }

                buffers[ctrT].put(workBuffer);
            }
        }
    }

    private void copyShortBuffersToIntBuffers(ROIShortBuffer shortBuffer) {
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
                        // & 0xffff keeps the 16-bit pattern, so short -1 becomes 65535.
                        workBuffer[ctrX + (xDim * ctrY)] =
                                fromWorkBuffer[ctrX + (xDim * ctrY)] & 0xffff;
                    }
                }

                // Relative put, so successive slices land one after another in this timepoint's
                // volume.
                buffers[ctrT].put(workBuffer);
            }
        }
    }
}
