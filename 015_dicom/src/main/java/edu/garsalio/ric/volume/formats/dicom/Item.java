/*
 * Represents one DICOM data element, keyed by its group and element numbers, with a VR code, and
 * either raw value bytes or a nested list of child items, plus its offsets in the source. Values
 * are decoded into text or numbers according to the VR, and setValue encodes them back, using the
 * byte order set by littleEndian. Items at one level are chained through next, and
 * makeFormattedString recurses through each sublist and its next chains to render an indented
 * tree. Elements with odd group numbers are offered to the shared list of private-header readers,
 * and the text they produce is cached after the first attempt.
 */
package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.formats.dicom.privateheader.PrivateHeader;
import edu.garsalio.ric.volume.formats.dicom.privateheader.Siemens;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality, hashing and ordering use only group and element, so two items with the same tag but
 * different values count as equal and sort together.
 */
public class Item implements Comparable<Item> {

    /**
     * Links to the following item at the same level; makeFormattedString walks this chain from
     * each sublist entry.
     */
    private Item next;
    /**
     * Non-null marks this item as a container: isSublist checks it, and getValueAsString reports
     * "(Sublist)" when there are no value bytes.
     */
    private List<Item> sublist;

    /**
     * Holds the text from the first readPrivateData call, or text set directly through
     * setPrivateTags.
     */
    private String privateTags;

    /**
     * Never null after construction, because the constructor falls back to the dictionary and then
     * to "OB".
     */
    private String vr;

    /**
     * Chooses between the swap and plain ByteUtilities calls for every numeric read and write;
     * defaults to true.
     */
    private boolean littleEndian;

    /**
     * Set before parsing starts, so a failed or blank parse is never retried.
     */
    private boolean readPrivateData;

    private byte[] value;

    /**
     * The difference between offsetEnd and offsetStart gives getElementSize.
     */
    private long offsetEnd;
    private long offsetStart;
    private long offsetValue;

    /**
     * getValueSize reports this only when value is null, for example when the bytes were not
     * loaded.
     */
    private long valueLength;
    private long valueLengthEncapsulated;

    /**
     * Readers shared by all items. readPrivateData stops at the first reader that yields non-blank
     * text, so list order decides which reader wins.
     */
    private static final List<PrivateHeader> PRIVATE_HEADERS = new ArrayList<PrivateHeader>();
    static {
        PRIVATE_HEADERS.add(new Siemens());
    }

    private final int element;
    private final int group;

    /**
     * With a null vr the dictionary is consulted; a tag the dictionary does not know gets "OB", so
     * its bytes are shown as raw data rather than decoded.
     */
    public Item(int group, int element, String vr) {
        this.group = group;
        this.element = element;
        if (vr == null) {
            this.vr = Dictionary.getVR(group, element);
            if (this.vr == null) {
                this.vr = "OB";
            }
        } else {
            this.vr = vr;
        }
        this.littleEndian = true;
    }

    public Item(int group, int element, String vr, byte[] value) {
        this(group, element, vr);
        this.value = value;
    }

    /**
     * Offsets are positions in the source stream: the element start, the start of its value, and
     * the end.
     */
    public Item(int group, int element, String vr, long offsetStart, long offsetValue, long offsetEnd,
            boolean littleEndian) {
        this(group, element, vr);
        this.offsetStart = offsetStart;
        this.offsetValue = offsetValue;
        this.offsetEnd = offsetEnd;
        this.littleEndian = littleEndian;

    }

    public Item(int group, int element, String vr, long offsetStart, long offsetValue, long offsetEnd,
            boolean littleEndian, byte[] value) {
        this(group, element, vr, offsetStart, offsetValue, offsetEnd, littleEndian);
        this.value = value;
    }

    public Item(int group, int element, String vr, long offsetStart, long offsetValue, long offsetEnd,
            boolean littleEndian, List<Item> sublist) {
        this(group, element, vr, offsetStart, offsetValue, offsetEnd, littleEndian);
        this.sublist = sublist;
    }

    public Item(int group, int element, String vr, List<Item> sublist) {
        this(group, element, vr);
        this.sublist = sublist;
    }

    /**
     * Compares only the tag, matching hashCode and compareTo.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Item other = (Item) obj;
        if (element != other.element) return false;
        if (group != other.group) return false;
        return true;
    }

    public int getElement() {
        return this.element;
    }

    public long getElementSize() {
        return offsetEnd - offsetStart;
    }

    public int getGroup() {
        return this.group;
    }

    /**
     * The casts to short keep the low 16 bits of each number for formatting.
     */
    public String getHexTag() {
        return "(" + StringUtilities.makeNiceHexString((short) this.group) + "," + StringUtilities.makeNiceHexString((short) this.element)
                + ")";
    }

    public Item getNext() {
        return next;
    }

    public long getOffsetEnd() {
        return offsetEnd;
    }

    public long getOffsetStart() {
        return offsetStart;
    }

    public String getPrivateTags() {
        return privateTags;
    }

    public List<Item> getSublist() {
        return sublist;
    }

    /**
     * Element 0 of any group is that group's length element.
     */
    public boolean isGroupLength() {
        if (element == 0) return true;
        return false;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Reads 2 bytes for US/SS and 4 for UL/SL from the start of value. For example, bytes FF FF
     * give 65535 as US but -1 as SS; UL above Integer.MAX_VALUE comes back negative; any other VR
     * gives 0.
     */
    public int getValueAsInteger() {
        int valueInteger = 0;
        if ("US".indexOf(vr) != -1) {
            valueInteger = getShort(value, 0) & 0xffff;
        } else if ("SS".indexOf(vr) != -1) {
            valueInteger = getShort(value, 0);
        } else if ("UL".indexOf(vr) != -1) {
            valueInteger = getInt(value, 0);
        } else if ("SL".indexOf(vr) != -1) {
            valueInteger = getInt(value, 0);
        }
        return valueInteger;
    }

    public long getValueOffset() {
        return offsetValue;
    }

    /**
     * Loaded bytes take priority over the length recorded through setValueLength.
     */
    public long getValueSize() {
        if (value != null) return value.length;
        return valueLength;
    }

    public String getVR() {
        return vr;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + element;
        result = prime * result + group;
        return result;
    }

    public boolean isMetaLength() {
        if (group == DICOM.TAG_META_LENGTH[0] && element == DICOM.TAG_META_LENGTH[1]) return true;
        return false;
    }

    public boolean isPixelData() {
        if (group == DICOM.TAG_PIXEL_DATA[0] && element == DICOM.TAG_PIXEL_DATA[1]) return true;
        return false;
    }

    /**
     * The null branch returns true, so an item without a VR is treated as opaque bytes.
     */
    public boolean isRawData() {
        String vr = getVR();
        if (vr != null) return ("OB OW UN").indexOf(vr) != -1;
        return true;
    }

    public boolean isSequenceDelim() {
        if (group == DICOM.TAG_SUBLIST_SEQ_DELIM[0] && element == DICOM.TAG_SUBLIST_SEQ_DELIM[1]) return true;
        return false;
    }

    public boolean isSublist() {
        if (sublist != null) return true;
        return false;
    }

    /**
     * These are the VRs that in explicit-VR DICOM encoding carry two reserved bytes followed by a
     * 32-bit value length.
     */
    public boolean isSpecialExplicitDataType() {
        return "OB OW OF SQ UT UN OD OL OV SV UC UR UV".indexOf(getVR()) != -1;
    }

    public boolean isSublistItem() {
        if (group == DICOM.TAG_SUBLIST_ITEM[0] && element == DICOM.TAG_SUBLIST_ITEM[1]) return true;
        return false;
    }

    public boolean isSublistItemDelim() {
        if (group == DICOM.TAG_SUBLIST_ITEM_DELIM[0] && element == DICOM.TAG_SUBLIST_ITEM_DELIM[1]) return true;
        return false;
    }

    public boolean isTransferSyntax() {
        if (group == DICOM.TAG_TRANSFER_SYNTAX_ID[0] && element == DICOM.TAG_TRANSFER_SYNTAX_ID[1]) return true;
        return false;
    }

    /**
     * The all-zero tag (0000,0000) is treated as not a real element.
     */
    public boolean isValid() {
        if (group == 0x0 && element == 0x0) return false;
        return true;
    }

    public void setNext(Item next) {
        this.next = next;
    }

    public void setPrivateTags(String privateTags) {
        this.privateTags = privateTags;
    }

    @Override
    public String toString() {
        return makeFormattedString(0);
    }

    /**
     * In the little-endian case the swap variant is used, so the plain ByteUtilities reads are
     * taken as big-endian.
     */
    private double getDouble(byte[] buffer, int index) {
        if (littleEndian)
            return ByteUtilities.swapDouble(buffer, index);
        else
            return ByteUtilities.getDouble(buffer, index);
    }

    /**
     * A buffer whose length is not a multiple of 8 yields an empty list rather than a partial one;
     * for example, 12 bytes give [].
     */
    private List<Double> getDoubles(byte[] buffer) {
        List<Double> vals = new ArrayList<Double>();
        int count = buffer.length / 8;
        if (buffer.length % 8 == 0) {
            for (int ctr = 0; ctr < count; ctr++) {
                vals.add(getDouble(buffer, ctr * 8));
            }
        }
        return vals;
    }

    private float getFloat(byte[] buffer, int index) {
        if (littleEndian)
            return ByteUtilities.swapFloat(buffer, index);
        else
            return ByteUtilities.getFloat(buffer, index);
    }

    private List<Float> getFloats(byte[] buffer) {
        List<Float> vals = new ArrayList<Float>();
        int count = buffer.length / 4;
        if (buffer.length % 4 == 0) {
            for (int ctr = 0; ctr < count; ctr++) {
                vals.add(getFloat(buffer, ctr * 4));
            }
        }
        return vals;
    }

    private int getInt(byte[] buffer, int index) {
        if (littleEndian)
            return ByteUtilities.swapInt(buffer, index);
        else
            return ByteUtilities.getInt(buffer, index);
    }

    private List<Integer> getInts(byte[] buffer) {
        List<Integer> vals = new ArrayList<Integer>();
        int count = buffer.length / 4;
        if (buffer.length % 4 == 0) {
            for (int ctr = 0; ctr < count; ctr++) {
                vals.add(getInt(buffer, ctr * 4));
            }
        }
        return vals;
    }

    private short getShort(byte[] buffer, int index) {
        if (littleEndian)
            return ByteUtilities.swapShort(buffer, index);
        else
            return ByteUtilities.getShort(buffer, index);
    }

    /**
     * Every 2 bytes become one Integer. With unsigned set, the mask maps a raw -1 to 65535. An odd
     * length yields an empty list.
     */
    private List<Integer> getShorts(byte[] buffer, boolean unsigned) {
        List<Integer> vals = new ArrayList<Integer>();
        int count = buffer.length / 2;
        if (buffer.length % 2 == 0) {
            for (int ctr = 0; ctr < count; ctr++) {
                if (unsigned) {
                    vals.add(getShort(buffer, ctr * 2) & 0xffff);
                } else {
                    vals.add((int) getShort(buffer, ctr * 2));
                }
            }
        }
        return vals;
    }

    /**
     * The regex matches a single backslash, the DICOM multi-value separator, so "A\B" gives
     * ["A","B"]. Throws if getValueAsString returns null, which it never does.
     */
    public String[] getValueAsStringArray() {
        String value = getValueAsString();
        return value.split("\\\\");
    }

    /**
     * Chooses the decoding by VR: byte VRs and unknown VRs give a size summary, text VRs give the
     * bytes as a string, AT gives "(gggg,eeee)", and numeric VRs give a bracketed list such as
     * "[1, 2]". Empty bytes give "(Sublist)" for a container and "" otherwise.
     */
    public String getValueAsString() {
        String string = null;
        if (CollectionUtilities.isNotEmpty(value)) {
            if (vr == null) {
                string = "(" + StringUtilities.makeNiceFileSizeString(value.length) + " of raw data)";
            } else if ("OB OW UN".indexOf(vr) != -1) {
                string = "(" + StringUtilities.makeNiceFileSizeString(value.length) + " of raw data)";
            } else if ("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".indexOf(vr) != -1) {
                string = StringUtilities.convertBytesToNiceString(value);
            } else if ("AT".indexOf(vr) != -1) {
                // An AT value holds two 16-bit numbers: the group in bytes 0-1 and the element in
                // bytes 2-3.
                short group = getShort(value, 0);
                short item = getShort(value, 2);
                string = "(" + StringUtils.leftPad(Integer.toHexString(group), 4, "0") + ","
                        + StringUtils.leftPad(Integer.toHexString(item), 4, "0") + ")";
            } else if ("US".indexOf(vr) != -1) {
                string = getShorts(value, true).toString();
            } else if ("SS".indexOf(vr) != -1) {
                string = getShorts(value, false).toString();
            } else if ("UL".indexOf(vr) != -1) {
                string = getInts(value).toString();
            } else if ("SL".indexOf(vr) != -1) {
                string = getInts(value).toString();
            } else if ("FL".indexOf(vr) != -1) {
                string = getFloats(value).toString();
            } else if ("FD".indexOf(vr) != -1) {
                string = getDoubles(value).toString();

            } else {
                string = "(" + StringUtilities.makeNiceFileSizeString(value.length) + " of raw data)";
            }
        } else if (sublist != null) {
            string = "(Sublist)";
        } else {
            string = "";
        }
        return string;
    }

    /**
     * An odd group marks a private element; for example, 0x0029 is private and 0x0028 is not.
     */
    public boolean isPrivateData() {
        return (group & 1) == 1;
    }

    /**
     * True only when some registered reader claims this tag.
     */
    public boolean canReadPrivateData() {
        for (PrivateHeader header : PRIVATE_HEADERS) {
            if (header.canRead(group, element)) { return true; }
        }
        return false;
    }

    /**
     * Runs the readers only on the first call and returns the cached result after that, which may
     * be null. A reader that throws is logged, and the loop moves on to the next matching reader.
     */
    public String readPrivateData() {
        if (readPrivateData == false) {
            readPrivateData = true;
            for (PrivateHeader header : PRIVATE_HEADERS) {
                if (header.canRead(group, element)) {
                    try {
                        privateTags = header.readHeader(value);
                    } catch (Exception ex) {
                        AppLogger.warn("There was a problem reading private header data (" + header.getDescription() + ")");
                    }
                    if (StringUtils.isNotBlank(privateTags)) break;
                }
            }
        }
        return privateTags;
    }

    /**
     * Takes the description of the first reader that claims the tag, else the generic label.
     */
    public String getPrivateDataDescription() {
        for (PrivateHeader header : PRIVATE_HEADERS) {
            if (header.canRead(group, element)) { return header.getDescription(); }
        }
        return "Private Data";
    }

    /**
     * Indents by four spaces per level. Sublist entries and their next chains are rendered one
     * level deeper. An SQ without a sublist, pixel data and null bytes render no value. Private
     * data shows the reader's text, or the decoded value when that text is blank.
     */
    private String makeFormattedString(int indentStart) {
        int indent = indentStart;
        StringBuffer indentation = new StringBuffer();
        for (int ctr = 0; ctr < indent; ctr++) {
            indentation.append("    ");
        }

        String valueStr = null;
        if (sublist != null) {
            StringBuffer valueStrBuffer = new StringBuffer();
            for (Item item : sublist) {
                valueStrBuffer.append('\n' + item.makeFormattedString(indent + 1));
                Item next = item.getNext();
                while (next != null) {
                    valueStrBuffer.append('\n' + next.makeFormattedString(indent + 1));
                    next = next.getNext();
                }
            }
            valueStr = valueStrBuffer.toString();

        } else if (vr.equals("SQ")) {
            valueStr = "";
        } else if (isPixelData()) {
            valueStr = "";
        } else if (value == null) {
            valueStr = "";
        } else if (isPrivateData()) {
            valueStr = readPrivateData();
            if (StringUtils.isBlank(valueStr)) valueStr = '[' + getValueAsString() + ']';
        } else {
            valueStr = '[' + getValueAsString() + ']';
        }

        // Multi-value separators become commas, and doubled brackets are collapsed. For example,
        // US values 1 and 2 decode to "[1, 2]", which is wrapped as "[[1, 2]]" and reduced back to
        // "[1, 2]".
        valueStr = valueStr.replace("\\", ",");
        valueStr = valueStr.replace("[[", "[");
        valueStr = valueStr.replace("]]", "]");

        // The delimiters and pixel data get fixed labels in place of the hex tag, and they get no
        // description.
        String tagStr = getHexTag();
        String des = "";

        if (isSublistItem()) {
            tagStr = "Sequence Item";
        } else if (isSublistItemDelim()) {
            tagStr = "Sequence Item Delimiter";
        } else if (isSequenceDelim()) {
            tagStr = "Sequence Delimiter";
        } else if (isPixelData()) {
            tagStr = "Pixel Data";
        } else {
            // When the dictionary has no entry, private tags use a reader description and other
            // tags get "Unknown Data".
            des = Dictionary.getDescription(group, element);
            if (des == null) {
                if (isPrivateData()) {
                    des = getPrivateDataDescription();
                } else {
                    des = "Unknown Data";
                }
            }
        }

        // The result is indentation, tag, description and value, separated by spaces.
        return indentation + " " + tagStr + " " + des + " " + valueStr;
    }

    public long getValueLengthEncapsulated() {
        return valueLengthEncapsulated;
    }

    public void setValueLengthEncapsulated(long valueLengthEncapsulated) {
        this.valueLengthEncapsulated = valueLengthEncapsulated;
    }

    /**
     * For text VRs, replaces the entry at index in the backslash-separated list and joins the list
     * again; for example, "A\B" with index 1 and "C" becomes "A\C". An index past the last entry
     * throws. Other VRs ignore index and replace the whole value with one encoded number; a failed
     * parse is logged and leaves value unchanged.
     */
    public void setValue(String valueStr, int index) {
        if ("AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT".indexOf(vr) != -1) {
            String[] values = getValueAsStringArray();
            values[index] = valueStr;
            value = StringUtils.join(values, '\\').getBytes();
        } else if ("AT".indexOf(vr) != -1) {
            // Takes the hex digits between "(" and "," and between "," and ")", so "(0010,0020)"
            // gives group 0x10 and element 0x20.
            int startIndex = valueStr.indexOf('(') + 1;
            int endIndex = valueStr.indexOf(',', startIndex);

            String groupStr = valueStr.substring(startIndex, endIndex);
            int groupVal = Integer.parseInt(groupStr, 16);

            startIndex = endIndex + 1;
            endIndex = valueStr.indexOf(')');

            String elemStr = valueStr.substring(startIndex, endIndex);
            int elemVal = Integer.parseInt(elemStr, 16);

            byte[] groupBytes = null;
            try {
                if (littleEndian)
                    groupBytes = ByteUtilities.getBytes(ByteUtilities.swap((short) (groupVal & 0xFFFF)));
                else
                    groupBytes = ByteUtilities.getBytes((short) (groupVal & 0xFFFF));
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }

            byte[] elemBytes = null;
            try {
                if (littleEndian)
                    elemBytes = ByteUtilities.getBytes(ByteUtilities.swap((short) (elemVal & 0xFFFF)));
                else
                    elemBytes = ByteUtilities.getBytes((short) (elemVal & 0xFFFF));
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }

            // The group bytes go first and the element bytes second, the layout that
            // getValueAsString reads back.
            value = new byte[4];
            System.arraycopy(groupBytes, 0, value, 0, 2);
            System.arraycopy(elemBytes, 0, value, 2, 2);

        } else if ("US".indexOf(vr) != -1) {
            try {
                int valueInt = Integer.parseInt(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap((short) (valueInt & 0xFFFF)));
                else
                    value = ByteUtilities.getBytes((short) (valueInt & 0xFFFF));
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else if ("SS".indexOf(vr) != -1) {
            try {
                short valueInt = Short.parseShort(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap(valueInt));
                else
                    value = ByteUtilities.getBytes(valueInt);
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else if ("UL".indexOf(vr) != -1) {
            try {
                // Parsed as long, so values above Integer.MAX_VALUE such as 4294967295 are
                // accepted; the int cast keeps their low 32 bits, which are the bits written.
                long valueInt = Long.parseLong(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap((int) (valueInt & 0xFFFFFFFF)));
                else
                    value = ByteUtilities.getBytes((int) (valueInt & 0xFFFFFFFF));
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else if ("SL".indexOf(vr) != -1) {
            try {
                int valueInt = Integer.parseInt(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap(valueInt));
                else
                    value = ByteUtilities.getBytes(valueInt);
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else if ("FL".indexOf(vr) != -1) {
            try {
                float valueFlt = Float.parseFloat(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap(valueFlt));
                else
                    value = ByteUtilities.getBytes(valueFlt);
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else if ("FD".indexOf(vr) != -1) {
            try {
                double valueFlt = Double.parseDouble(valueStr);
                if (littleEndian)
                    value = ByteUtilities.getBytes(ByteUtilities.swap(valueFlt));
                else
                    value = ByteUtilities.getBytes(valueFlt);
            } catch (NumberFormatException ex) {
                AppLogger.warn(ex);
            }
        } else

            AppLogger.warn("Cannot set this value: " + valueStr);
    }

    public boolean isLittleEndian() {
        return littleEndian;
    }

    /**
     * Orders by group, then by element; for example, (0008,0020) sorts before (0010,0010). Returns
     * 0 exactly when equals is true.
     */
    @Override
    public int compareTo(Item other) {
        if (other.group > this.group) {
            return -1;
        } else if (other.group < this.group) {
            return 1;
        } else {
            if (other.element > this.element) {
                return -1;
            } else if (other.element < this.element) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * getValueSize reports this length only while value is null.
     */
    public void setValueLength(long valueLength) {
        this.valueLength = valueLength;
    }

}
