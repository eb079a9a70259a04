/*
 * Uses the same read, write and increment order as the long helper, but with 2-byte units in a
 * 4096-byte buffer, which holds 2048 units. Values are cut to 16 bits on write and widened without
 * sign on read.
 */
package edu.garsalio.ric.roi.mask.clipboard;

import edu.garsalio.ric.utilities.ByteUtilities;

/**
 * Entry class for importing/exporting short displayFormat ROIs
 */
public class ROIShortClipboardHelper extends AbstractROIClipboardHelper
{
    private final byte[] convertBuffer;

    
    public static final int BYTES_PER_UNIT = 2;
    public static final int MAX_COLORS = 16;

    public ROIShortClipboardHelper()
    {
        buffer = new byte[4096];
        convertBuffer = new byte[2];
    }

    @Override
    public long getData()
    {
        // Masking with 0xffff stops sign extension, so a stored short of -1 comes back as 65535.
        return ((long)ByteUtilities.getShort(buffer, bufCtr)) & 0x000000000000ffff;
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
        bufCtr += BYTES_PER_UNIT;
        totalBytesCtr += BYTES_PER_UNIT;
    }

    @Override
    public void putData(long data)
    {
        // The cast keeps only the low 16 bits, so 70000 is stored as 4464.
        ByteUtilities.shortToBytes((short)data, convertBuffer);
        
        buffer[bufCtr] = convertBuffer[0];
        buffer[bufCtr+1] = convertBuffer[1];
    }
}
