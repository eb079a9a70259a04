package org.vallavik.dicom;

import edu.garsalio.ric.utilities.ByteConverter;
import edu.garsalio.ric.volume.formats.dicom.Dictionary;

/**
 * A representation of a tag encountered in a DICOM file. This DicomItem
 * represents the byte offsets of the tag in the DICOM file and
 * contains an in-memory copy of the value if it is small enough.
 *
 * There are 3 major types of tags represented by DicomItem.
 * <ol>
 *   <li>A single-item field tag with data that is stored in memory</li>
 *   <li>A single-item field tag with data that is too large to be stored</li>
 *   <li>A valid or invalid, known or unknown sublist tag, either of determinate or indeterminate length. These are usually SQ or UN tags.</li>
 * </ol>
 *
 */
public class DicomItem
{
    /** The group number of the tag */
    private int group;

    /** The element number of the tag */
    private int element;

    /** The offset of the first byte in this tag in the DICOM file */
    private int offsetStart;

    /** The offset of the byte after the last one of this tag in the DICOM file */
    private int offsetEnd;

    /** The value representation of the byte array for simple valued items. */
    private String vr;

    /** The byte array for simple valued items, <b>values too large to store are omitted</b>. */
    private byte[] value;

    /** The list of children DicomItems for sublists. */
    private DicomItem[] sublist;
    
    /** Tab delimited data (instead of human-readable)? */
    private static boolean useTabDelimitation = false;


//--  CONSTRUCTORS  ----------------------------------------------------------

    /**
     * Simple construction. Has effectively no defined data when done.
     */
    public DicomItem() { }

    /**
     * Create a tag when no data field is present (omitted data)
     * @param group the group of the tag
     * @param element the tag in the group
     * @param vr the value representation
     */
    public DicomItem(int group, int element, String vr)
    {
        this.group = group;
        this.element = element;
        if (vr == null)
        {
            this.vr = Dictionary.getVR(this.group, this.element);
        }
        else
        {
            this.vr = vr;
        }
    }

    /**
     * Create a new tag with a single-item in a byte array.
     * @param group the group of the tag
     * @param element the tag in the group
     * @param vr the value representation
     * @param value the value of this tag
     */
    public DicomItem(int group, int element, String vr, byte[] value)
    {
        this(group, element, vr);
        this.value = value;
    }

    /**
     * Create a new tag containing a sublist of DicomItems.
     *
     * @param group the group of the tag
     * @param element the tag in the group
     * @param vr the value representation
     * @param sublist the list of DicomItems in this sublist
     */
    public DicomItem(int group, int element, String vr, DicomItem[] sublist)
    {
        this(group, element, vr);
        this.sublist = sublist;
    }

    /**
     * Get the group number of the tag.
     *
     * @return the group number of the tag.
     */
    public int getGroup()
    {
	    return group;
    }

    /**
     * Get the element number of the tag within its group.
     *
     * @return the element number of the tag.
     */
    public int getElement()
    {
	    return element;
    }

    /**
     * Get the value representation.
     *
     * @return the value representation describing value lengths.
     */
    public String getvr()
    {
	    return vr;
    }

    /**
     * Get the byte array value for this tag. <b>Returns null for items too
     * large to be stored</b>.
     *
     * @return this tag's data as a byte array
     */
    public byte[] getValue()
    {
	    return value;
    }

    /**
     * Get how large the stored value of this tag is.
     * @return the length of the stored value, 0 if none is stored
     */
    public int getValueSize()
    {
        if (value != null)
        {
            return value.length;
        }
        return 0;
    }

    /**
     * Return whether or not the contents are broken down into sublists of tags.
     *
     * @see getSublist()
     *
     * @return true if this item holds a sublist.
     */
    public boolean isSublist()
    {
        return (sublist != null);
    }

    /**
     * Get the structure of the tags.
     *
     * @see isSublist()
     *
     * @return a array of DicomItems in this sublist, null if it is not a sublist
     */
    public DicomItem[] getSublist()
    {
        return sublist;
    }
    
    /**
     * Get the start offset of this dicom item's tag
     * @return the start offset of this dicom item's tag
     */
    public int getTagStartOffset()
    {
        return offsetStart;
    }

    /**
     * Set the start offset of this dicom item's tag
     * @param n the start offset of this dicom item's tag
     */
    public void setTagStartOffset(int n)
    {
        offsetStart = n;
    }

    /**
     * Get the end offset of this dicom item's tag
     * @return the end offset of this dicom item's tag
     */
    public int getTagEndOffset()
    {
        return offsetEnd;
    }

    /**
     * Set the end offset of this dicom item's tag
     * @param n the end offset of this dicom item's tag
     */
    public void setTagEndOffset(int n)
    {
        offsetEnd = n;
    }
    
    /** Get the size of the tag element in file */
    public int getElementSize()
    {
        return offsetEnd - offsetStart;
    }

//-- PUBLIC METHODS ------------------------------

    /**
     * Get the group and element of this tag as a human readable string.
     * @return the group and element of this tag as a human readable string.
     */
    public String getHexTag()
    {
        if (useTabDelimitation)
        {
            return "[" + ByteConverter.getHex((short)group) + "," 
                       + ByteConverter.getHex((short)element) + "]";
        }
        else
        {
            return "(" + ByteConverter.getHex((short)group) + "," 
                       + ByteConverter.getHex((short)element) + ")";
        }
    }

    /**
     * Set whether data should be tab-delimited or not. 
     * This is used to make toString output usable by spreadsheet programs.
     */
    public static void setTabDelimited(boolean isTabDelimited)
    {
        useTabDelimitation = isTabDelimited;
    }
    
//-- OBJECT METHODS -------------------------------------

    /**
     * Get a String representation of the resting data.
     *
     * @return the String representation of the resting data.
     */
    @Override
    public String toString()
    {
        return toString(0);
    }

    /**
     * Get a String representation of the resting data.
     * @param indentLevel the number of indent levels to place on this tag
     *        (for sublists)
     * @return the String representation of the resting data.
     */
    public String toString(int indentLevel)
    {
        String result = null;
        String tab = "";
        for (int i = 0; i < indentLevel; i++)
        {
            tab += "    ";
        }
        if (element == 0 || element == 1 || (group == DICOM.TAG_PIXEL_DATA[0] && element == DICOM.TAG_PIXEL_DATA[1]))
        {
            // Elements 0 and 1 and the pixel data block are not displayed
        }
        else if (sublist != null)
        {
            result = getValueAsString(indentLevel);
        }
        else
        {
            String tag = Dictionary.getDescription(group, element);
            if (tag == null)
            {
                tag = "Unknown";
            }
            
            if (useTabDelimitation)
            {
                result = tab + getHexTag() + "\t" + tag + "\t" + getValueAsString(indentLevel);
            }
            else
            {
                result = tab + getHexTag() + "  " + tag + ": " + getValueAsString(indentLevel);
            }
        }

        return result;
    }

    /**
     * Get the value of this tag as a human-readable string. Not guaranteed to equal
     * the original string value so do not use this as a method for reverse-engineering
     * the DICOM sequence.
     * @return the value of this tag as a human-readable string.
     */
    public String getValueAsString()
    {
        return getValueAsString(0);
    }
    
    
    /**
     * Get the value of this tag as a human-readable string. Not guaranteed to equal
     * the original string value so do not use this as a method for reverse-engineering
     * the DICOM sequence.
     * @param indentLevel the number of indent levels to place on tags
     * @return the value of this tag as a human-readable string.
     */
    public String getValueAsString(int indentLevel)
    {
        String result = null;
        String tab = "";
        for (int i = 0; i < indentLevel; i++)
        {
            tab += "    ";
        }
        indentLevel++;
        if (sublist != null)
        {
            result = "";
            for (int i = 0; i < sublist.length; i++)
            {
                long sublistTagGroup = sublist[i].getGroup();
                long sublistTagElement = sublist[i].getElement();
                if (sublistTagGroup == DICOM.TAG_SUBLIST_ITEM[0] && sublistTagElement == DICOM.TAG_SUBLIST_ITEM[1])
                {
                    // A sublist item; ignore it
                }
                else if (sublistTagGroup == DICOM.TAG_SUBLIST_ITEM_DELIM[0] && sublistTagElement == DICOM.TAG_SUBLIST_ITEM_DELIM[1])
                {
                    // A sublist item delimiter
                    result += "\n";
                }
                else if (sublistTagGroup == DICOM.TAG_SUBLIST_SEQ_DELIM[0] && sublistTagElement == DICOM.TAG_SUBLIST_SEQ_DELIM[1])
                {
                    // A sublist sequence delimiter; ignore it
                }
                else if (sublist[i].toString(indentLevel) != null)
                {
                    result += sublist[i].toString(indentLevel) + "\n";
                }
            }
            result = tab + "[\n\n" + result + tab + "]";
        }
        else if (value != null)
        {
            if (vr == null)
            {
                // Dangerous; this is a data field we know nothing about;
                // attempt to make a string of it
                result = new String(value);
            }
            else if (value.length > 128)
            {
                // Large data item representation
                result = "[Large item (" + value.length + " bytes)]";
            }
            else if ("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".indexOf(vr) != -1)
            {
                result = new String(value);
            }
            else
            {
                byte[] val2 = ByteConverter.swap(value);
                if ("AT US".indexOf(vr) != -1)
                {
                    result = "" + (ByteConverter.getShort(val2, 0) & 0xFFFF);
                }
                else if ("SS".indexOf(vr) != -1)
                {
                    result = "" + ByteConverter.getShort(val2, 0);
                }
                else if ("UL".indexOf(vr) != -1)
                {
                    result = "" + ByteConverter.getInt(val2, 0);
                }
                else if ("SL".indexOf(vr) != -1)
                {
                    result = "" + ByteConverter.getInt(val2, 0);
                }
                else if ("FL".indexOf(vr) != -1)
                {
                    result = "" + ByteConverter.getFloat(val2, 0);
                }
                else if ("FD".indexOf(vr) != -1)
                {
                    result = "" + ByteConverter.getDouble(val2, 0);
                }
                else
                {
                    result = new String(value);
                }
            }
        }
        else if (value == null && sublist == null)
        {
            result = "";
        }
        return result;
    }
}
