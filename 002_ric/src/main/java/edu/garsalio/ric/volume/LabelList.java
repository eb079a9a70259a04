package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.FileUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a wrapper class for a list of labels.
 * 
 */
public class LabelList {
    private String[] labels;

    private boolean isSeries;

    // Delimiter between labels in the serialized data
    public static final String DELIM = "|";

    public static final int LABELS_HEADER_SIZE = 4;

    public static final int PER_LABEL_HEADER = -9591;

    // For backwards compatibility put in the old one
    public static final int PER_LABEL_HEADER_OLD = -9991;

    public static final int PER_LABEL_HEADER_SIZE = 12;

    // For backwards compatibility put in the old one
    public static final int PER_LABEL_HEADER_SIZE_OLD = 4;

    public static final int SERIES_CODE = 9999;

    public LabelList(int initialSize, boolean isSeries) {
        labels = new String[initialSize];
        this.isSeries = isSeries;
        fillWithEmptyStrings();
    }

    /**
     * Returns the data for this label list, including the header and the
     * delimited labels.
     * 
     * @return the serialized label data
     */
    public byte[] getData() {
        byte[] dataArray = null;

        // There shouldn't be any delimiter in the label names, but just in
        // case, replace any delimiter in label names with white space
        for (int ctr = 0; ctr < labels.length; ctr++) {
            if (StringUtils.isNotBlank(labels[ctr])) {
                labels[ctr] = labels[ctr].replace(LabelList.DELIM, " ");
            }
        }

        String string = StringUtils.join(labels, LabelList.DELIM);
        try {
            dataArray = string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
        }

        ByteBuffer bb = ByteBuffer.allocate(LabelList.PER_LABEL_HEADER_SIZE
                + dataArray.length);
        bb.putInt(LabelList.PER_LABEL_HEADER);
        bb.putInt(isSeries ? LabelList.SERIES_CODE : 0);
        bb.putInt(dataArray.length);
        bb.put(dataArray);
        return bb.array();
    }

    public String getLabel(int index) {
        if (index < labels.length && index >= 0) {
            if (StringUtils.isBlank(labels[index])) {
                return null;
            } else {
                return labels[index];
            }
        }
        return null;
    }

    /**
     * Get the underlying list of labels.
     * 
     * Note - this is not a copy. Any changes made to this will also be made in
     * labels.
     * 
     * @return List of labels
     */
    public String[] getLabelModel() {
        return labels;
    }

    public String[] getLabelModelCopy() {
        String[] copy = new String[labels.length];
        System.arraycopy(labels, 0, copy, 0, labels.length);
        return copy;
    }

    public int getLength() {
        return labels.length;
    }

    /**
     * Check each label to see if it exists.
     * 
     * @return true if any label is not blank
     */
    public boolean hasData() {
        for (String label : labels) {
            if (StringUtils.isNotBlank(label)) {
                return true;
            }
        }
        return false;
    }

    public void increaseSize(int newSize) {
        String[] labelsNew = new String[newSize];

        for (int ctr = 0; ctr < labels.length; ctr++) {
            labelsNew[ctr] = labels[ctr];
        }

        labels = labelsNew;
    }

    public int setData(byte[] data) {
        return setData(data, 0);
    }

    /**
     * Method to set the label at index. Note that if the string is blank, then
     * it's replaced with null.
     * 
     * @param index
     *            Index where the label is to be stored. If >= labels.length, no
     *            modification occurs.
     * @param label
     *            String representing the label
     */
    public void setLabel(int index, String label) {
        if (index < labels.length) {
            if (StringUtils.isBlank(label)) {
                labels[index] = null;
            } else {
                labels[index] = label;
            }
        }
    }

    @Override
    public String toString() {
        return "LabelList [labels=" + Arrays.toString(labels) + ", isSeries="
                + isSeries + "]";
    }

    private void fillWithEmptyStrings() {
        for (int ctr = 0; ctr < labels.length; ctr++) {
            labels[ctr] = "";
        }
    }

    /**
     * Creates an object stream for the old label format, which only holds a
     * vector of strings.
     */
    private static ObjectInputStream createLabelInputStream(InputStream in)
            throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!Vector.class.getName().equals(name)
                        && !String.class.getName().equals(name)
                        && !Object[].class.getName().equals(name)) {
                    throw new InvalidClassException(name,
                            "Unexpected class in label data");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException(
                        "Unexpected proxy class in label data");
            }
        };
    }

    /**
     * Set the labels from data starting at offset, handling both the old and
     * the current format.
     * 
     * @param data
     * @param offset
     * @return the number of bytes read
     */
    private int setData(byte[] data, int offset) {
        int bytesRead = 0;
        ObjectInputStream objIn = null;
        Vector<String> dataVec = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset,
                    data.length - offset);

            byte[] versionBytes = new byte[4];
            bais.read(versionBytes);
            int version = ByteBuffer.wrap(versionBytes).getInt();
            bytesRead += 4;

            if (version == LabelList.PER_LABEL_HEADER_OLD) {
                // For backwards compatibility, restore the first four bytes
                bais.reset();

                // For backwards compatibility, get the vector of object
                // strings
                FileUtilities.skipFully(bais, LabelList.PER_LABEL_HEADER_SIZE_OLD);
                objIn = createLabelInputStream(bais);
                dataVec = (Vector<String>) objIn.readObject();
                bytesRead = data.length - offset - bais.available();

                if (dataVec != null) {
                    Iterator<String> it = dataVec.iterator();
                    int index = 0;
                    while (it.hasNext()) {
                        String label = it.next();
                        if (StringUtils.isNotBlank(label)) {
                            setLabel(index, label);
                        }
                        index++;
                    }
                }
            } else {
                byte[] colorBytes = new byte[4];
                bais.read(colorBytes);
                isSeries = ByteBuffer.wrap(colorBytes).getInt() == LabelList.SERIES_CODE;
                bytesRead += 4;

                byte[] lengthBytes = new byte[4];
                bais.read(lengthBytes);
                int length = ByteBuffer.wrap(lengthBytes).getInt();
                bytesRead += 4;

                byte[] dataArray = new byte[length];
                bais.read(dataArray);
                String str = new String(dataArray, "UTF-8");

                String[] someLabels = StringUtils.splitPreserveAllTokens(str,
                        LabelList.DELIM);

                bytesRead += length;
                labels = new String[someLabels.length];
                for (int ctr = 0; ctr < someLabels.length; ctr++) {
                    labels[ctr] = someLabels[ctr];
                }

            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        } catch (ClassNotFoundException ex) {
            AppLogger.error(ex);
        }

        return bytesRead;
    }

    /**
     * Simple convenience method that counts the labels contained in the data
     * without instantiating a label list.
     * 
     * @param data
     *            Data corresponding to the label list.
     * @param offset
     *            Offset into data where the label list starts.
     * @return the number of labels
     */
    public static int countLabels(byte[] data, int offset) {
        ObjectInputStream objIn = null;
        Vector<String> dataVec = null;
        int count = 0;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data, offset,
                    data.length - offset);

            byte[] versionBytes = new byte[4];
            bais.read(versionBytes);
            int version = ByteBuffer.wrap(versionBytes).getInt();

            if (version == LabelList.PER_LABEL_HEADER_OLD) {
                // For backwards compatibility, restore the first four bytes
                bais.reset();

                // For backwards compatibility, get the vector of object
                // strings
                FileUtilities.skipFully(bais, LabelList.PER_LABEL_HEADER_SIZE_OLD);
                objIn = createLabelInputStream(bais);
                dataVec = (Vector<String>) objIn.readObject();

                if (dataVec != null) {
                    Iterator<String> it = dataVec.iterator();
                    while (it.hasNext()) {
                        it.next();
                        count++;
                    }
                }
            } else {
                byte[] colorBytes = new byte[4];
                bais.read(colorBytes);

                byte[] lengthBytes = new byte[4];
                bais.read(lengthBytes);
                int length = ByteBuffer.wrap(lengthBytes).getInt();

                byte[] dataArray = new byte[length];
                bais.read(dataArray);
                String str = new String(dataArray, "UTF-8");

                String[] someLabels = StringUtils.splitPreserveAllTokens(str,
                        LabelList.DELIM);
                count = someLabels.length;
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        } catch (ClassNotFoundException ex) {
            AppLogger.error(ex);
        }

        return count;
    }
}
