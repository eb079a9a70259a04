package edu.garsalio.ric.roi.mask.clipboard;

/**
 * One byte per unit. The 2048-byte buffer holds 2048 units.
 */
public class ROIByteClipboardHelper extends AbstractROIClipboardHelper {
    /** The number of bytes it takes to store one mask unit. */
    public static final int BYTES_PER_UNIT = 1;

    /** The maximum number of different colors used. */
    public static final int MAX_COLORS = 8;

    public ROIByteClipboardHelper() {
        buffer = new byte[BUFFER_DEFAULT_SIZE];
    }

    @Override
    public long getData() {
        // Masked so the unit is returned unsigned, from 0 to 255.
        return buffer[bufCtr] & 0xff;
    }

    @Override
    public int getMaxColors() {
        return MAX_COLORS;
    }

    @Override
    public int getNumBytes() {
        return BYTES_PER_UNIT;
    }

    @Override
    public void increment() {
        bufCtr++;
        totalBytesCtr++;
    }

    @Override
    public void putData(long data) {
        buffer[bufCtr] = (byte) data;
    }
}
