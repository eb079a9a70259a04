/*
 * Reads and writes ROI values as 8-byte units in a 16384-byte buffer from the parent class, at
 * offset bufCtr. getData and putData leave that offset unchanged, so callers must call increment
 * after each unit to move on.
 */
package edu.garsalio.ric.roi.mask.clipboard;

import edu.garsalio.ric.utilities.ByteUtilities;

/**
 * Entry class for importing/exporting long displayFormat ROIs
 */
public class ROILongClipboardHelper extends AbstractROIClipboardHelper
{
    private final byte[] convertBuffer;

    
    public static final int BYTES_PER_UNIT = 8;
    public static final int MAX_COLORS = 64;

    public ROILongClipboardHelper()
    {
        // 16384 bytes hold 2048 units of 8 bytes each.
        buffer = new byte[16384];
        convertBuffer = new byte[8];
    }

    @Override
    public long getData()
    {
        return ByteUtilities.getLong(buffer, bufCtr);
    }

    @Override
    public int getMaxColors()
    {
        return MAX_COLORS;
    }

    @Override
    public int getNumBytes()
    {
        return BYTES_PER_UNIT;
    }

    @Override
    public void increment()
    {
        // Moves the buffer offset and the running byte total forward together by one unit.
        bufCtr += BYTES_PER_UNIT;
        totalBytesCtr += BYTES_PER_UNIT;
    }

    @Override
    public void putData(long data)
    {
        ByteUtilities.longToBytes(data, convertBuffer);
        
        // Eight bytes are written from bufCtr onward, so bufCtr must be at most 16376 or the copy
        // throws ArrayIndexOutOfBoundsException.
        buffer[bufCtr] = convertBuffer[0];
        buffer[bufCtr+1] = convertBuffer[1];
        buffer[bufCtr+2] = convertBuffer[2];
        buffer[bufCtr+3] = convertBuffer[3];
        buffer[bufCtr+4] = convertBuffer[4];
        buffer[bufCtr+5] = convertBuffer[5];
        buffer[bufCtr+6] = convertBuffer[6];
        buffer[bufCtr+7] = convertBuffer[7];
    }

}
