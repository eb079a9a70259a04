package org.vallavik.dicom;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import edu.garsalio.ric.utilities.ByteConverter;
import edu.garsalio.ric.volume.formats.dicom.Dictionary;

/**
 * A Dicom reader.
 *
 */
public class DicomIO
{
    /**
     * The value length that marks a tag or sublist of undefined length.
     */
    public static final int UNDEFINED_LENGTH = -1;

//-- PRIVATE CONSTANTS  ------------------------------------------------------

    /** Debugging flag. */
    private static final boolean DEBUG = false;

    /** The number of bytes used to determine the size of tags. */
    private static final int BUFFER_SIZE = 16;
    
    /** Used to determine if this is likely not a valid DICOM file */
    private static final double EMPTY_TAG_THRESHOLD = 0.01;
    
    /**
     * The buffer used to read in tag headers. It is large enough to hold the
     * group, element, VR and length fields of any tag.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];
    
    private int maxTagSize;

    /** The offset of the start of the image data. Not valid until full read. */
    private long imageDataOffset = -1;


//-- CONSTRUCTORS ------------------------------------------------------------------------------

    /**
     * Simple constructor.
     */
    public DicomIO()
    {
        maxTagSize = 128;
    }

//-- PUBLIC METHODS ----------------------------------------------------------

    /**
     * Get the offset of the pixel data.
     * This number is only valid after a full read of the file.
     * @return the offset of the start of the image data.
     */
    public long getImageDataOffset()
    {
        return imageDataOffset;
    }


    /**
     * Get the maximum tag value size in bytes that will be stored.
     * Tags that are larger will have their dictionary fields but their
     * value will be null. This can help conserve memory when reading datafields
     * of unknown size.
     * @return the maximum size in bytes of tag values
     */
    public int getMaxTagSize()
    {
        return maxTagSize;
    }


    /**
     * Set the maximum tag value size in bytes that will be stored.
     * Tags that are larger will have their dictionary fields but their
     * value will be null. This can help conserve memory when reading datafields
     * of unknown size.
     * @param i the maximum size in bytes of tag values
     */
    public void setMaxTagSize(int i)
    {
        maxTagSize = i;
    }
    /**
     * Get the hex representation of a tag in the form "(gggg,eeee)".
     * Note that this is <b>always</b> big endian.
     * @param group the tag group
     * @param element the tag element
     * @return the hex representation of tag (group,element)
     */
    public static String getHexTag(int group, int element)
    {
        byte[] val = ByteConverter.getBytes(group);
        String tmp = "(" + ByteConverter.getHex(val, 2, 2) + ",";
        val = ByteConverter.getBytes(element);
        tmp += ByteConverter.getHex(val, 2, 2) + ")";
        return tmp;
    }

    /**
     * Check whether the two bytes at the given position of a little endian
     * raw byte array form an explicit value representation, i.e. two
     * upper case letters naming a known VR.
     *
     * @param bytes byte[] of Little Endian rawbytes from disk.
     * @param start where in bytes to check
     * @return the value representation (VR), null if none is present
     */
    private String getVR(byte[] bytes, int start)
    {
        String vr = null;

        char c1 = ByteConverter.getChar(bytes[start]);
        char c2 = ByteConverter.getChar(bytes[start + 1]);

        if (Character.isLetter(c1) && Character.isLetter(c2) &&
          Character.isUpperCase(c1) && Character.isUpperCase(c2)) {
            vr = "" + c1 + c2;
        } else {
            return null;
        }

        if ("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".indexOf(vr) != -1) {
            return vr;
        } else if ("AT US".indexOf(vr) != -1) {
            return vr;
        } else if ("SS".indexOf(vr) != -1) {
            return vr;
        } else if ("UL".indexOf(vr) != -1) {
            return vr;
        } else if ("SL".indexOf(vr) != -1) {
            return vr;
        } else if ("FL".indexOf(vr) != -1) {
            return vr;
        } else if ("FD".indexOf(vr) != -1) {
            return vr;
        } else if ("OB OW SQ UN".indexOf(vr) != -1) {
            return vr;
        } else {
            return null;
        }
    }


    /**
     * Given a value representation and the raw bytes of a tag header,
     * returns the length of the data portion of the tag.
     * If vr is null or OB, OW, SQ or UN, the length is read as a 4 byte
     * integer; otherwise, as a 2 byte short.
     *
     * @param vr the value representation
     * @param bytes the byte array to decipher the length from
     * @return the length of the data portion of the tag.
     */
    private int getValueLength(String vr, byte[] bytes)
    {
        int length = 0;

        if (vr == null) {
            // Get the 4 byte unsigned int
            length = ByteConverter.swapInt(bytes, 4);
        } else if ("OB".equals(vr) || "OW".equals(vr) ||
                   "SQ".equals(vr) || "UN".equals(vr)) {
            // Get the 4 byte unsigned int
            length = ByteConverter.swapInt(bytes, 8);
        } else {
            // Get the 2 byte unsigned short
            length = ByteConverter.swapShort(bytes, 6);
        }

        return length;
    }


    /**
     * Given a value representation, returns the offset to the data portion of the tag.
     *
     * @param vr the value representation
     * @return the offset of the data portion of the tag.
     */
    private int getValueOffset(String vr)
    {
        int offset = 0;

        if (vr == null) {
            // Implicit VR: tag and 4 byte length
            offset = 8;
        } else if ("OB".equals(vr) || "OW".equals(vr) ||
                   "SQ".equals(vr) || "UN".equals(vr)) {
            // Tag, VR, 2 reserved bytes and 4 byte length
            offset = 12;
        } else {
            // Tag, VR and 2 byte length
            offset = 8;
        }

        return offset;
    }

    /**
     * Get the offset of the first tag in the DICOM file. Attempts to handle the preamble and
     * 4-byte code if present, but can handle the case when they are missing.
     * 
     * @param file the file to check
     * @return the offset of the first tag
     * @throw IOException if there is a file read error
     */
    private int getFirstTagOffset(RandomAccessFile file) throws IOException
    {
        int offset;
        if (file.length() < 128 + BUFFER_SIZE)
        {
            offset = 0;
        }
        else
        {
            offset = 128;
            file.seek(offset);
            file.readFully(buffer);
            String str = "";
            for (int i = 0; i < 4; i++)
            {
                str += ByteConverter.getChar(buffer[i]);
            }
            if ("DICM".equals(str))
            {
                offset += 4;
            }
            else
            {
                offset = 0;
                file.seek(offset);
                file.read(buffer, 0, 4);
                str = "";
                for (int i = 0; i < 4; i++)
                {
                    str += ByteConverter.getChar(buffer[i]);
                }
                if ("DICM".equals(str))
                {
                    offset += 4;
                }
                else
                {
                    offset = 0;
                }
            }
        }
        return offset;
    }

    /**
     * Read the next DICOM tag, assuming the file is positioned at the
     * beginning of the tag.
     *
     * @param file the DICOM file
     * @param totalLength the max length to check for data
     * @param start the location to start checking for the tag
     * @return a DicomItem representing the next tag
     * @throw IOException on read error or improperly formatted DICOM tag
     */
    private DicomItem getNextTag(RandomAccessFile file, int totalLength, int start)
      throws IOException
    {
        return getNextTag(file, totalLength, start, false);
    }

    /**
     * Read the next DICOM tag, assuming the file is positioned at the
     * beginning of the tag.
     *
     * @param file the DICOM file
     * @param totalLength the max length to check for data
     * @param start the location to start checking for the tag
     * @param inSublist specifies if the lookup is occuring in a sublist
     * @return a DicomItem representing the next tag
     * @throw IOException on read error or improperly formatted DICOM tag
     */
    private DicomItem getNextTag(RandomAccessFile file, int totalLength, int start, boolean inSublist)
      throws IOException
    {
    	DicomItem tag;
    	long maxLength = totalLength - start;
    	int loadSize = BUFFER_SIZE;
    	if (maxLength < loadSize)
    	{
    	    loadSize = (int) maxLength;
    	}
        file.seek(start);
        file.read(buffer, 0, loadSize);

        int group = ByteConverter.swapShort(buffer, 0);
        int element = ByteConverter.swapShort(buffer, 2);

        // vr is null for the implicit format of (group, element, size)
        String vr = getVR(buffer, 4);
        int size = getValueLength(vr, buffer);

        // Get the size of the value offset
        int valOffset = getValueOffset(vr);
        if ((size != -1) && ((size % 2) != 0))
        {
            // Odd lengths are invalid; treat the tag as implicit instead
            vr = null;
            size = getValueLength(vr, buffer);
            valOffset = getValueOffset(vr);
        }
        if (vr == null)
        {
            vr = Dictionary.getVR(group, element);
        }

        byte[] value = null;
        // read in the value, if known
        if ("SQ".equals(vr))
        {
            if (size == UNDEFINED_LENGTH)
            {
                // This is a sublist of undefined length
                Vector sublist = readSublist(file, totalLength, UNDEFINED_LENGTH, start + valOffset);
                Object[] oarr = sublist.toArray();
                DicomItem[] items = new DicomItem[oarr.length];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = (DicomItem) oarr[i];
                }
                tag = new DicomItem(group, element, vr, items);
                tag.setTagStartOffset(start);
                tag.setTagEndOffset(items[items.length - 1].getTagEndOffset());
            }
            else
            {
                // This is a sublist that has been given a length as well
                Vector sublist = (size == 0) ? new Vector() : readSublist(file, totalLength, size, start + valOffset);
                Object[] oarr = sublist.toArray();
                DicomItem[] items = new DicomItem[oarr.length];
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = (DicomItem) oarr[i];
                }
                tag = new DicomItem(group, element, vr, items);
                tag.setTagStartOffset(start);
                tag.setTagEndOffset(items.length == 0 ? start + valOffset : items[items.length - 1].getTagEndOffset());
            }
        }
        else if (size == UNDEFINED_LENGTH)
        {
            // A non-sequence tag of undefined length; its length is found
            // by searching for the item delimiter
            int len = readItemOfUndefinedLength(file, totalLength,
                                                start + valOffset);
            
            if (len <= maxTagSize)
            {
                value = new byte[len];
                file.seek(start + valOffset);
                file.read(value);
            }
            
            tag = new DicomItem(group, element, vr, value);
            tag.setTagStartOffset(start);
            tag.setTagEndOffset(start + valOffset + len);
        }
        else if (size > 0)
        {
            if (size <= maxTagSize)
            {
                value = new byte[size];
                file.seek(start + valOffset);
                file.read(value);
            }
            tag = new DicomItem(group, element, vr, value);
            tag.setTagStartOffset(start);
            tag.setTagEndOffset(start + valOffset + size);
        }
        else if (size == 0)
        {
            tag = new DicomItem(group, element, vr);
            tag.setTagStartOffset(start);
            tag.setTagEndOffset(start + valOffset + size);
        }
        else
        {
            throw new IOException("Bad DICOM size (" + size + ")");
        }
        if (checkForPixelDataTag(group, element) && !inSublist)
        {
            imageDataOffset = tag.getTagStartOffset() + valOffset;
        }
        return tag;
    }
    
    private boolean checkForPixelDataTag(int group, int element)
    {
        if (group == DICOM.TAG_PIXEL_DATA[0])
        {
            if (element == DICOM.TAG_PIXEL_DATA[1])
            {
                return true;
            }
        }
        return false;
    }
    

    /**
     * Read a section of undefined length representing data.
     *
     * @param file the file being queried for data
     * @param totalLength the max length to check for data
     * @param start the location to start checking for data
     * @return the length of a section of undefined length, 0 if not found
     * @throw IOException on read error or improperly formatted DICOM tag
     */
    private int readItemOfUndefinedLength(RandomAccessFile file,
                                          int totalLength, int start)
      throws IOException
    {
        int loc = start;
        int len = 0;
        long maxLength;
        while ((loc < totalLength) && (len == 0))
        {
        	maxLength = totalLength - loc;
        	int loadSize = BUFFER_SIZE;
        	if (maxLength < loadSize)
        	{
        	    loadSize = (int) maxLength;
        	}
            file.seek(loc);
            file.read(buffer, 0, loadSize);

            int group = ByteConverter.swapShort(buffer, 0);
            int element = ByteConverter.swapShort(buffer, 2);

            if (group == DICOM.TAG_SUBLIST_ITEM_DELIM[0] && element == DICOM.TAG_SUBLIST_ITEM_DELIM[1])
            {
                // This is the end of this sublist
                len = loc - start;
            }

            loc++;
        }

        return len;
    }


    /**
     * Read a sublist in a DICOM format. This is used for both determinate and
     * undetermined size sublists.
     *
     * @param file the file being queried for data
     * @param totalLength the length of the file to check for data
     * @param size the size of this sublist (-1 if undetermined)
     * @param start the location to start checking for data
     * @return a vector of part of the contents of the sublist. The sublist
     *   might be larger than this.
     * @throw IOException on read error or improperly formatted DICOM tag
     */
    private Vector<DicomItem> readSublist(
      RandomAccessFile file,
      int totalLength, int size, int start)
      throws IOException
    {
        Vector items = new Vector();
        DicomItem item;

        int loc = start;
        while (loc < totalLength)
        {
            // read in the sublist item header
            item = getNextTag(file, totalLength, loc, true);
            items.add(item);
            if ((item.getGroup() == DICOM.TAG_SUBLIST_ITEM[0]) && (item.getElement() == DICOM.TAG_SUBLIST_ITEM[1]))
            {
                // read in the items of sublist item
                int max = item.getValueSize();   // get the value size
                int counter = 0;
                int itemLoc = loc + 8;    // skip the item header
                DicomItem subItem = getNextTag(file, totalLength, itemLoc, true);
                while ((counter < max) &&
                  ((subItem.getGroup() != DICOM.TAG_SUBLIST_ITEM_DELIM[0])
                  || (subItem.getElement() != DICOM.TAG_SUBLIST_ITEM_DELIM[1])))
                {
                    items.add(subItem);
                    counter += subItem.getElementSize();
                    itemLoc += subItem.getElementSize();
                    subItem = getNextTag(file, totalLength, itemLoc, true);
                }
                if ((subItem.getGroup() == DICOM.TAG_SUBLIST_ITEM_DELIM[0])
                  && (subItem.getElement() == DICOM.TAG_SUBLIST_ITEM_DELIM[1]))
                {
                    items.add(subItem);
                    itemLoc += 8;
                }
                loc = itemLoc;
            }
            else
            {
                // This sublist doesn't actually have any items (though these
                // are technically required)
                loc = item.getTagStartOffset() + item.getElementSize();
            }

            if ((item.getGroup() == DICOM.TAG_SUBLIST_SEQ_DELIM[0]) &&
              (item.getElement() == DICOM.TAG_SUBLIST_SEQ_DELIM[1]))
            {
                // Found an item delimiter item for sequences of undefined length
                items.add(item);
                break;
            }

            // If the length is not undefined, check to see if we are at the
            // end of this sublist. If so, return.
            if (size != UNDEFINED_LENGTH)
            {
                if (loc >= (start + size))
                {
                    return items;
                }
            }
        }

        return items;
    }

    /**
     * Read all the <em>root-level</em> DICOM items in a file. Group 4 is omitted.
     *
     * @param file the file being queried for data
     * @return an array of DicomItems in this file, null if the file is too large
     */
    public DicomItem[] getDicomItems(File file)
    {
        return getDicomItems(file, false);
    }

    /**
     * Read all the <em>root-level</em> DICOM items in a file, optionally with the constraint that
     * a DICOM header must exist. Group 4 is omitted.
     *
     * @param file the file being queried for data
     * @param mustIdentify must the DICM code exist in the file?
     * @return an array of DicomItems in this file, null if the file is too large
     */
    public DicomItem[] getDicomItems(File file, boolean mustIdentify)
    {
        return getDicomItems(file, mustIdentify, false);
    }

    /**
     * Read all the <em>root-level</em> DICOM items in a file, optionally with the constraint that
     * a DICOM header must exist.
     *
     * @param file the file being queried for data
     * @param mustIdentify must the DICM code exist in the file?
     * @param includeDirectory include the DICOM directory set data? (group 4)
     * @return an array of DicomItems in this file, null if the file is too large
     */
    public DicomItem[] getDicomItems(File file, boolean mustIdentify, boolean includeDirectory)
    {
        RandomAccessFile rafile = null;
        Vector dicomItems = new Vector();
        int offset = 0;
        boolean foundTag = false;
        long lcheckLength = file.length();
        long lemptyTagsLimit = (long)(lcheckLength * EMPTY_TAG_THRESHOLD);
        if (lcheckLength > Integer.MAX_VALUE)
        {
            return null;
        }
        int checkLength = (int) lcheckLength;
        try
        {
            rafile = new RandomAccessFile(file, "r");
            offset = getFirstTagOffset(rafile);
            if ((offset == 0) && mustIdentify)
            {
                throw new Exception(); // not identified as a DICOM file
            }
            if (offset > 0)
            {
                foundTag = true;
            }
            imageDataOffset = -1;
            while ((offset < checkLength) && (imageDataOffset == -1))
            {
                if (!foundTag && offset > lemptyTagsLimit)
                {
                    throw new Exception();
                }
                DicomItem tag = getNextTag(rafile, checkLength, offset);
                if ((tag != null) && !(includeDirectory==false && tag.getGroup()==4)) // stop on group 4 unless directory data is wanted
                {
                    if (tag.getGroup() != 0 ||
                      tag.getElement() != 0 ||
                      tag.getValueSize() != 0)
                    {
                        dicomItems.add(tag);
                        foundTag = true;
                    }
                    offset = tag.getTagStartOffset() + tag.getElementSize();
                }
                else
                {
                    offset = checkLength;
                }
            }            
        }
        catch (Exception e)
        {
            // Return whatever was read so far
        }
        finally
        {
            try
            {
                rafile.close();
            }
            catch (Exception e){}       
        }

        Object[] oarr = dicomItems.toArray();
        DicomItem[] items = new DicomItem[oarr.length];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = (DicomItem) oarr[i];
        }
        return items;
    }

    /**
     * Read the entire DICOM directory set. This has the structure:
     * <pre>
     * Level 0: |0004,1220|
     * Level 1: |0004,1400|
     * Level 2: |0004,1420|
     * Level 3: |0004,1440|
     * Level 4: |0004,1500|,|0004,1510|(,|0004,1430|,|0004,1600|)
     * </pre>
     * (it doesn't literally mean this order; it is a branched structure).
     * The result is a tree where the returned node is level 0; each node's
     * child is the first node of the next level, and siblings on the same
     * level are linked as next nodes.
     * @param file the file known to be the start of the DICOM directory
     * @return the first node of the tree, null if the file is too large or could not be read
     */
    public DicomDirectory readFileSet(File file)
    {
        RandomAccessFile rafile = null;
        DicomDirectory current0 = null,
          current1 = null,
          current2 = null,
          current3 = null,
          current4 = null;

        // Give up if the length of the file is greater than the max integer
        long lcheckLength = file.length();
        if (lcheckLength > Integer.MAX_VALUE)
        {
            return null;
        }
        int checkLength = (int) lcheckLength;
        String searchPath = file.getParent();
        int offset = 0;
        try
        {
            rafile = new RandomAccessFile(file, "r");

            // Offset 0, level 0
            offset = getFirstTagOffset(rafile);
            current0 = getDirectory(searchPath, rafile, offset, checkLength, 0);

            while (true)
            {
                // Level 1
                if (current0.getChild() == null)
                {
                    current1 = getDirectory(searchPath, rafile, current0.getNextOffset(), checkLength, 1);
                    current0.setChild(current1);
                }
                else
                {
                    DicomDirectory tmpNext1 = getDirectory(searchPath, rafile, current1.getNextOffset(), checkLength, 1);
                    current1.setNext(tmpNext1);
                    current1 = tmpNext1;
                }

                while (true)
                {
                    // Level 2
                    if (current1.getChild() == null)
                    {
                        current2 = getDirectory(searchPath, rafile, current1.getChildOffset(), checkLength, 2);
                        current1.setChild(current2);
                    }
                    else
                    {
                        DicomDirectory tmpNext2 = getDirectory(searchPath, rafile, current2.getNextOffset(), checkLength, 2);
                        current2.setNext(tmpNext2);
                        current2 = tmpNext2;
                    }

                    while (true)
                    {
                        // Level 3
                        if (current2.getChild() == null)
                        {
                            current3 = getDirectory(searchPath, rafile, current2.getChildOffset(), checkLength, 3);
                            current2.setChild(current3);
                        }
                        else
                        {
                            DicomDirectory tmpNext3 = getDirectory(searchPath, rafile, current3.getNextOffset(), checkLength, 3);
                            current3.setNext(tmpNext3);
                            current3 = tmpNext3;
                        }

                        while (true)
                        {
                            // Level 4
                            if (current3.getChild() == null)
                            {
                                current4 = getDirectory(searchPath, rafile, current3.getChildOffset(), checkLength, 4);
                                current3.setChild(current4);
                            }
                            else
                            {
                                DicomDirectory tmpNext4 = getDirectory(searchPath, rafile, current4.getNextOffset(), checkLength, 4);
                                current4.setNext(tmpNext4);
                                current4 = tmpNext4;
                            }
                            if (current4.getNextOffset() <= 0)
                            {
                                break; // break to go back to 3
                            }
                        }
                        if (current3.getNextOffset() <= 0)
                        {
                            break;   // break to go back to 2
                        }
                    }
                    if (current2.getNextOffset() <= 0)
                    {
                        break;     // break to go back to 1
                    }
                }
                if (current1.getNextOffset() <= 0)
                {
                    break;       // break to go back to 0
                }
            }
        }
        catch (Exception e){} // Return whatever was read so far
        finally
        {
            try
            {
                rafile.close();
            }
            catch (Exception e){}
        }
        return current0;
    }

    /**
     * Create a <code>DicomDirectory</code> that represents the current
     * file set directory. This method will only work on a file known to be
     * a DICOM directory.
     * @param searchPath the starting path to be prepended to all file paths
     * @param rafile the file being read from
     * @param offset the start of the file to read in the file
     * @param checkLength the length of the file to check
     * @param level the level of the directory being read
     * @return a <code>DicomDirectory</code> representing a level of the directory
     * @throw Exception on a read error or improperly formatted DICOM file
     */
    private DicomDirectory getDirectory(String searchPath, RandomAccessFile rafile,
                                        int offset, int checkLength, int level)
      throws Exception
    {
        DicomDirectory dir = new DicomDirectory(level);

        boolean isSkipFirstNextRecord = false;
        while (offset < checkLength)
        {
            DicomItem tag = getNextTag(rafile, checkLength, offset);

            // Boundary detection for the next record: the second next
            // record tag ends this directory record.
            if ((tag.getGroup() == DICOM.NEXT_RECORD[0]) && (tag.getElement() == DICOM.NEXT_RECORD[1]))
            {
                if (isSkipFirstNextRecord)
                {
                    return dir;
                }
                else
                {
                    // activate boundary detection
                    isSkipFirstNextRecord = true;
                }
            }

            if ((tag.getGroup() == DICOM.FILE_SET_FLAG[0]) && (tag.getElement() == DICOM.FILE_SET_FLAG[1]))
            {
                // Reached the file set flag, we are done
                break;
            }
            else if ((tag.getGroup() == DICOM.FILE_PATH[0]) && (tag.getElement() == DICOM.FILE_PATH[1]))
            {
                // Convert '\' separators in the path to '/'
                String tmp = new String(tag.getValue()).replaceAll("\\\\", "/").trim();
                File referenced = new File(searchPath, tmp);
                if (isWithinDirectory(searchPath, referenced))
                {
                    dir.setFile(referenced.toURI());
                }
            }

            if ((tag.getGroup() == DICOM.TAG_SUBLIST_ITEM[0]) &&
              (tag.getElement() == DICOM.TAG_SUBLIST_ITEM[1]))
            {
                // This is a generic sublist item; step over its header only
                offset += 8;
                continue;
            }
            else if ((tag.getGroup() == DICOM.TAG_SUBLIST_ITEM_DELIM[0]) &&
              (tag.getElement() == DICOM.TAG_SUBLIST_ITEM_DELIM[1]))
            {
                // This is a generic sublist delimiter; step over it
                offset += tag.getElementSize();
                continue;
            }
            else
            {
                if ((tag.getElement() != 0) && (tag.getElement() != 1))
                {
                    // Legitimate data
                    dir.addItem(tag);
                }
            }
            offset += tag.getElementSize();
        }
        return dir;
    }

    /**
     * Check whether a file lies inside the given directory.
     * @param directory the directory path, null for the current directory
     * @param file the file to check
     * @return true if the file is located below the directory
     * @throws IOException if the paths cannot be resolved
     */
    private static boolean isWithinDirectory(String directory, File file) throws IOException
    {
        String basePath = new File(directory == null ? "." : directory).getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath);
    }
}
