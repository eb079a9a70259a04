/*
 * Encodes and decodes 32-bit mask units for the clipboard, four bytes each, in an 8192-byte
 * staging buffer that holds 2048 units. putData writes a unit at bufCtr through ByteUtilities, and
 * increment then advances both the position and the total by four. getData returns the unit at
 * bufCtr as unsigned, so one with its top bit set stays positive.
 */
package edu.garsalio.ric.roi.mask.clipboard;

import edu.garsalio.ric.utilities.ByteUtilities;

public class ROIIntClipboardHelper extends AbstractROIClipboardHelper {
    private final byte[] convertBuffer;

    /** The number of bytes it takes to store one mask unit. */
    public static final int BYTES_PER_UNIT = 4;

    /** The maximum number of different colors used. */
    public static final int MAX_COLORS = 32;

    public ROIIntClipboardHelper() {
        buffer = new byte[4 * BUFFER_DEFAULT_SIZE];
        convertBuffer = new byte[BYTES_PER_UNIT];
    }

    @Override
    public long getData() {
        return ByteUtilities.getInt(buffer, this.bufCtr) & 0xffffffffL;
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
        bufCtr += BYTES_PER_UNIT;
        totalBytesCtr += BYTES_PER_UNIT;
    }

    @Override
    public void putData(long data) {
        // convertBuffer is reused on every call as four-byte scratch before the bytes are placed
        // at bufCtr.
        ByteUtilities.intToBytes((int) data, this.convertBuffer);
        this.buffer[bufCtr] = convertBuffer[0];
        this.buffer[bufCtr + 1] = convertBuffer[1];
        this.buffer[bufCtr + 2] = convertBuffer[2];
        this.buffer[bufCtr + 3] = convertBuffer[3];
    }
}
