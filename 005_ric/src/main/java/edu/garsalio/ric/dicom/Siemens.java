/*
 * Turns a Siemens CSA header byte block into text, with one indented name=value line per tag.
 * readCsaHeader picks the layout from the first four bytes and passes a start offset to
 * readHeader, which reads the tag count and walks the tags. readTag walks each tag's items through
 * readItem, and every step returns the offset just past what it read, so the reads must run
 * strictly in order. readCsaHeader prints any exception from this chain and then returns null.
 */
package edu.garsalio.ric.dicom;

import edu.garsalio.ric.utilities.ByteConverter;

public class Siemens {
    public static final String CSA2_MAGIC_NUMBER = "SV10";
    public static final int NAME_LENGTH = 64;

    public static String readCsaHeader(byte[] data)
    {
        String returnVal = null;

        try
        {
            String magic = new String(data, 0, CSA2_MAGIC_NUMBER.length());

            if (magic.equals(CSA2_MAGIC_NUMBER))
                returnVal = readHeader(data, CSA2_MAGIC_NUMBER.length()+4, true);
            else
                returnVal = readHeader(data, 0, false);
        }
        catch (Exception ex) { ex.printStackTrace(); }

        return returnVal;
    }

    public static String readHeader(byte[] data, int offset, boolean isCsa2)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");

        int numTags = ByteConverter.swapInt(data, offset);
        offset += 4; //number of tags
        offset += 4; //entire CSA header size

        for (int ctr=0; ctr < numTags; ctr++)
        {
            offset = readTag(data, offset, sb);
        }

        return (sb.toString());
    }

    private static int readTag(byte[] data, int offset, StringBuffer sb)
    {
        // The name field is a fixed 64 bytes, and only the text before the first NUL is kept.
        String name = (new String(data, offset, NAME_LENGTH)).split("\0")[0];
        offset += NAME_LENGTH;

        offset += 4; //vm

        // The 4-byte VR field keeps its first three characters, trimmed.
        String vr = (new String(data, offset, 4)).substring(0,3).trim();
        offset += 4; //vr

        offset += 4; //syngo_dt
        int numItems = ByteConverter.swapInt(data, offset);
        offset += 4; //number of items
        offset += 4; //last6 = xx, xx, 77, 77

        sb.append("    "+name+"=");

        for (int ctr=0; ctr < numItems; ctr++)
        {
            offset = readItem(data, offset, vr, sb);

            // Items are padded to 4-byte boundaries, so an item ending at offset 21 moves the next
            // read to 24.
            if (offset % 4 != 0)
                offset += 4 - offset % 4;
        }

        sb.append("\n");

        return offset;
    }

    private static int readItem(byte[] data, int offset, String vr, StringBuffer sb)
    {
        int itemLength = ByteConverter.swapInt(data, offset);

        offset += 16; //xx, xx, 4d, 4d

        // Clamps the length so the String constructor never reads past the array: with 100 bytes,
        // offset 90 and a stated length of 40, only 10 bytes are used.
        if (itemLength < 0 || itemLength > data.length - offset)
            itemLength = Math.max(0, data.length - offset);

        if (itemLength > 0)
            sb.append((new String(data, offset, itemLength))+" ");

        return (offset + itemLength);
    }
}
