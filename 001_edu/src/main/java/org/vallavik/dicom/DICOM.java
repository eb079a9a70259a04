/*
 * Holds the parsed data elements of one DICOM file and answers questions about them. Each getter
 * looks up a {group, element} tag with the recursive getValue search over the array given to
 * addElements, then turns the raw bytes into a number or string. When the tag is absent or cannot
 * be parsed it falls back to a default such as 0, 1.0, an empty string or null. The orientation
 * methods turn the six image orientation cosines into letter codes, anatomical labels or a 4x4
 * transform built from a quaternion. The static methods group many instances into time points with
 * orderByTime, sort each group and write consecutive order numbers back into the instances.
 * Elements must be added before any getter is called; until then every lookup sees null.
 */
package org.vallavik.dicom;

import Jama.Matrix;

import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Orientation;

import java.net.URI;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import edu.garsalio.ric.utilities.ByteConverter;

/**
 * A mutable per-file record with no constructor logic. Values that do not come from the tag list,
 * such as the image offset, the slice distance, the file URI and the multi-image data, are stored
 * through setters. getObliqueOrientation reads sliceDistance as its slice step, so
 * setSliceDistance has to be called first for that step to be anything but 0.0.
 */
public class DICOM{
    public final static int MAX_TAG_SIZE_DEFAULT = 128;
    public final static String TRANSFER_SYNTAX_ID_BASIC = "1.2.840.10008.1.2";
    public final static String TRANSFER_SYNTAX_ID_COMPRESSION = "1.2.840.10008.1.2.4";

    // easy access to tags
    public final static short[] TAG_ROWS = { 0x28, 0x10 };
    /**
     * Each tag constant is a {group, element} pair. Getters pass index 0 as the group and index 1
     * as the element to getValue, and the shorts widen to long there.
     */
    public final static short[] TAG_COLS = { 0x28, 0x11 };
    public final static short[] TAG_ACQUISITION_MATRIX = { 0x18, 0x1310 };
    public final static short[] TAG_NUMBER_OF_FRAMES = { 0x28, 0x08 };
    public final static short[] TAG_NUMBER_TEMPORAL_POSITIONS = { 0x20, 0x105 };
    public final static short[] TAG_PIXEL_SPACING = { 0x28, 0x30 };
    public final static short[] TAG_SLICE_THICKNESS = { 0x18, 0x50 };
    public final static short[] TAG_SLICE_GAP = { 0x18, 0x88 }; // distance between slice centers
    public final static short[] TAG_TR = { 0x18, 0x80 };
    public final static short[] TAG_TE = { 0x18, 0x81 };
    public final static short[] TAG_FRAME_TIME = { 0x18, 0x1063 };
    public final static short[] TAG_BITS_ALLOCATED = { 0x28, 0x100 };
    public final static short[] TAG_BITS_STORED = { 0x28, 0x101 };
    public final static short[] TAG_PIXEL_REPRESENTATION = { 0x28, 0x103 }; // u or s pixel values?
    public final static short[] TAG_HIGH_BIT = { 0x28, 0x102 };
    public final static short[] TAG_DATA_SCALE_SLOPE = { 0x28, 0x1053 };
    public final static short[] TAG_DATA_SCALE_INTERCEPT = { 0x28, 0x1052 };
    public final static short[] TAG_DATA_SCALE_ELSCINT = { 0x207, 0x101f };
    public final static short[] TAG_PIXEL_BANDWIDTH = { 0x18, 0x95 };
    public final static short[] TAG_IMAGE_MIN = { 0x28, 0x106 };
    public final static short[] TAG_IMAGE_MAX = { 0x28, 0x107 };
    public final static short[] TAG_WINDOW_CENTER = { 0x28, 0x1050 };
    public final static short[] TAG_WINDOW_WIDTH = { 0x28, 0x1051 };
    public final static short[] TAG_PATIENT_NAME = { 0x10, 0x10 };
    public final static short[] TAG_PATIENT_ID = { 0x10, 0x20 };
    public final static short[] TAG_STUDY_DATE = { 0x08, 0x20 };
    public final static short[] TAG_STUDY_TIME = { 0x08, 0x30 };
    public final static short[] TAG_STUDY_DES = { 0x08, 0x1030 };
    public final static short[] TAG_IMAGE_TYPE = { 0x08, 0x08 };
    public final static short[] TAG_IMAGE_COMMENTS = { 0x20, 0x4000 };
    public final static short[] TAG_SEQUENCE_NAME = { 0x18, 0x24 };
    public final static short[] TAG_TRANSFER_SYNTAX_ID = { 0x02, 0x10 };
    // frame of reference uid identical = same coordinate system
    public final static short[] TAG_FRAME_OF_REF_UID = { 0x20, 0x52 }; 
    public final static short[] TAG_STUDY_UID = { 0x20, 0xd };
    public final static short[] TAG_SERIES_DESCRIPTION = { 0x08, 0x103e};
    public final static short[] TAG_SERIES_INSTANCE_UID = { 0x20, 0xe};
    public final static short[] TAG_SERIES_NUMBER = { 0x20, 0x11};
    public final static short[] TAG_ECHO_NUMBER = { 0x18, 0x86};
    public final static short[] TAG_TEMPORAL_POSITION = { 0x20, 0x100 }; // timepoint, not always set in dicoms
    public final static short[] TAG_IMAGE_NUM = { 0x20, 0x13 };
    public final static short[] TAG_SLICE_LOCATION = { 0x20, 0x1041 };
    public final static short[] TAG_IMAGE_ORIENTATION = { 0x20, 0x37 }; // Patient Relative Direction Cosines
    public final static short[] TAG_IMAGE_POSITION = { 0x20, 0x32 }; // three floats for x y z
    
    // tags for finding records in a DICOMDIR
    public final static short[] TAG_SUBLIST_ITEM = { (short) 0xfffe, (short) 0xe000 };
    /**
     * The values 0xfffe and 0xe0xx do not fit a signed short, so these casts store negative
     * numbers. They stay negative when widened to long in getValue, and matching depends on
     * DicomItem reporting the same widened values.
     */
    public final static short[] TAG_SUBLIST_ITEM_DELIM = { (short) 0xfffe, (short) 0xe00d };
    public final static short[] TAG_SUBLIST_SEQ_DELIM = { (short) 0xfffe, (short) 0xe0dd };
    public final static String DICOMDIR = "DICOMDIR";
    public final static short[] FIRST_RECORD = { 0x04, 0x1200 };
    public final static short[] NEXT_RECORD = { 0x04, 0x1400 };
    public final static short[] CHILD_RECORD = { 0x04, 0x1420 };
    public final static short[] FILE_SET_FLAG = { 0x04, 0x1212 }; // is this a dicomdir or a regular dir of dicoms?
    public final static short[] FILE_PATH = { 0x04, 0x1500 };
    public final static short[] DIRECTORY_RECORD_TYPE = { 0x04, 0x1430 };
    
    // images
    public final static short[] TAG_PIXEL_DATA = { 0x7fe0, 0x10 };
    
    /**
     * These are the codes returned by getDataType; only UNKNOWN, INTEGER and INTEGER_UNSIGNED are
     * ever produced in this class.
     */
    public static final int BYTE_TYPE_UNKNOWN = 0;
    public static final int BYTE_TYPE_BINARY = 1;
    public static final int BYTE_TYPE_INTEGER = 2;
    public static final int BYTE_TYPE_INTEGER_UNSIGNED = 3;
    public static final int BYTE_TYPE_FLOAT = 4;
    public static final int BYTE_TYPE_COMPLEX = 5;
    public static final int BYTE_TYPE_RGB = 6;
    
    /**
     * These are the parsed items searched by every tag getter. The field is null until addElements
     * is called, and until then each lookup returns null, so every getter falls back to its
     * default.
     */
    private DicomItem[] elements;
    /**
     * The value is only recorded through setLittleEndian; the binary getters in this class decode
     * with ByteConverter.swapShort without reading this flag.
     */
    private boolean littleEndian;
    private boolean simpleToString;
    private boolean isFileSet; // a file set is a dicomdir (a readme for a set of dicom files)
    private int offset; // where the last byte of the DICOM tags end and the image begins
    private int[] multiImageOffsets; // needed when there is more than one image (slice) per DICOM file
    private int numSlices; // how many slices are in a file that has multiple slices per DICOM (if any)
    /**
     * The position assigned by orderDicoms. It counts from 0 across all time points of one
     * ordering run.
     */
    private int orderNumber;
    /**
     * This is used as the slice step in getObliqueOrientation. It is filled only through
     * setSliceDistance, not from the slice spacing tag, so it stays 0.0 until set.
     */
    private double sliceDistance; // the distance between slices in the acquisition dir
    private String[] multiImageFilenames; // needed for MOSAIC images or other images that hit the max byte limit 
                                          // and therefore have to be split across multiple image files
    private URI imageFile;
    
    // a direction cosine above this value determines the major axis
    private final static double obliquityThresholdCosineValue = .8; 

    /*-----------*\
     | GENERATOR |
    \*-----------*/

    
    public void addElements(DicomItem[] elements) { this.elements = elements; }
    
    public void  setLittleEndian(boolean littleEndian) { this.littleEndian = littleEndian; }
    
    public boolean isFileSet() { return isFileSet; }
    
    public void setFileSet(boolean isFileSet) { this.isFileSet =  isFileSet; }

    public boolean isLittleEndian() { return littleEndian; }
    
    public void setImageOffset(int offset) { this.offset = offset; }
    
    public URI getImageFile() { return imageFile; }
    
    public String getImageFilename() { return Utilities.getName(imageFile); }
    
    public void setImageFile(URI imageFile) { this.imageFile = imageFile; }
    
    public int getImageOffset() { return offset; }

    /*--------*\
     | TAG: # |
    \*--------*/
    public int getRows() {
        // Rows, like the other binary counts below, is decoded from offset 0 of the value bytes by
        // ByteConverter.swapShort. A missing tag gives 0, which callers cannot tell apart from a
        // stored 0.
        byte[] tag = getValue(TAG_ROWS[0], TAG_ROWS[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }
    
    public int getCols() {
        byte[] tag = getValue(TAG_COLS[0], TAG_COLS[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }

    public int getNumTemporalPositions(){
        // This uses the same binary decoding as getRows. A result of 0 means the tag is absent,
        // and hasValidTemporalNumber treats that as no opinion on the count.
        byte[] tag = getValue(TAG_NUMBER_TEMPORAL_POSITIONS[0], TAG_NUMBER_TEMPORAL_POSITIONS[1]);
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }

    /*-----------*\
     | TAG: Time |
    \*-----------*/
    public double getTR() {
        // The tag is text-valued: the bytes become a String, padding is trimmed and the number is
        // parsed. A parse failure is logged to stderr, and the 0.0 starting value survives.
        byte[] tag = getValue(TAG_TR[0], TAG_TR[1]);
        if (tag == null){ return 0.0; }
        String tr = new String(tag);
        double trDouble = 0.0;
        try { trDouble = Double.parseDouble(tr.trim()); }
        catch (Exception e) { System.err.println("getTR(): " + e.getMessage()); }
        // A stored value of 2000 yields 2.0.
        return trDouble/1000; // to get into seconds
    }
    
    public double getTE() {
        byte[] tag = getValue(TAG_TE[0], TAG_TE[1]);
        if (tag == null){ return 0.0; }
        String te = new String(tag);
        double teDouble = 0.0;
        try { teDouble = Double.parseDouble(te.trim()); }
        catch (Exception e) { System.err.println("getTE(): " + e.getMessage()); }
        // Unlike getTR, the parsed value is returned unscaled.
        return teDouble;
    }

    public double getRowSpacing() {
        byte[] tag = getValue(TAG_PIXEL_SPACING[0], TAG_PIXEL_SPACING[1]); 
        if (tag == null){ return 0.0; }
        String spacing = new String(tag);
        double rowSpacing = 0.0;
        try {
            // Pixel spacing holds two values separated by a backslash, and this takes the part
            // before it, so "0.9375\0.8" gives 0.9375. With no backslash, indexOf is -1, substring
            // throws, and the catch leaves 0.0.
            String spacingRow = spacing.substring(0, spacing.indexOf("\\"));
            rowSpacing = Double.parseDouble(spacingRow.trim());
        }
        catch (Exception e) { System.err.println("getRowSpacing(): " + e.getMessage()); }
        return rowSpacing;
    }
    
    public double getColSpacing() {
        byte[] tag = getValue(TAG_PIXEL_SPACING[0], TAG_PIXEL_SPACING[1]); 
        if (tag == null){ return 0.0; }
        String spacing = new String(tag);
        // This takes the text after the first backslash, so "0.9375\0.8" gives 0.8. With no
        // backslash, indexOf + 1 is 0 and the whole value is parsed. The substring sits outside
        // the try, but neither case can make it throw.
        String spacingCol = spacing.substring(spacing.indexOf("\\") + 1);
        double colSpacing = 0.0;
        try { colSpacing = Double.parseDouble(spacingCol.trim()); }
        catch (Exception e) { System.err.println("getColSpacing(): " + e.getMessage()); }
        return colSpacing;
    }
    
    public double getSliceDistance() {
        return sliceDistance;
    }
    
    public void setSliceDistance(double sliceDistance) {
        this.sliceDistance = sliceDistance;
    }
    
    public double getSliceThickness() {
        byte[] tag = getValue(TAG_SLICE_THICKNESS[0], TAG_SLICE_THICKNESS[1]); 
        if (tag == null){ return 0.0; }
        String thickness = new String(tag);
        double thicknessDouble = 0.0;
        try { thicknessDouble = Double.parseDouble(thickness.trim()); }
        catch (Exception e) { System.err.println("getSliceThickness(): " + e.getMessage()); }
        return thicknessDouble; 
    }
    
    /**
     * Because it falls back on getBitsAllocated, the result is 0 when neither tag is present.
     */
    public int getBitsStored() {
        byte[] tag = getValue(TAG_BITS_STORED[0], TAG_BITS_STORED[1]); 
        if (tag == null){ return getBitsAllocated(); } // if optional bits stored not set then assume all bits are stored
        return ByteConverter.swapShort(tag, 0);
    }
    
    public int getBitsAllocated() {
        byte[] tag = getValue(TAG_BITS_ALLOCATED[0], TAG_BITS_ALLOCATED[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }
    
    public int getHighBit() {
        byte[] tag = getValue(TAG_HIGH_BIT[0], TAG_HIGH_BIT[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }
    
    public double getDataScaleElscint() {
        byte[] tag = getValue(TAG_DATA_SCALE_ELSCINT[0], TAG_DATA_SCALE_ELSCINT[1]);
        if (tag == null){ return 0.0; }
        // This value is decoded with ByteConverter.getDouble2 rather than parsed from text, unlike
        // the other decimal getters here.
        return ByteConverter.getDouble2(tag);
    }
    
    public double getPixelBandwidth() {
        byte[] tag = getValue(TAG_PIXEL_BANDWIDTH[0], TAG_PIXEL_BANDWIDTH[1]); 
        if (tag == null){ return 0.0; }
        String bandwidth = new String(tag);
        double bandwidthDouble = 0.0;
        try { bandwidthDouble = Double.parseDouble(bandwidth.trim()); }
        catch (Exception e) { System.err.println("getPixelBandwidth():" + e.getMessage()); }
        return bandwidthDouble;
    }
    
    public double getDataScaleSlope() {
        byte[] tag = getValue(TAG_DATA_SCALE_SLOPE[0], TAG_DATA_SCALE_SLOPE[1]); 
        // A missing slope yields 1.0, and so does an unparsable one, because scaleDouble starts at
        // 1.0. Together with the 0.0 default of getDataScaleIntercept, a linear rescale built from
        // these two defaults leaves values unchanged.
        if (tag == null){ return 1.0; }
        String scale = new String(tag);
        double scaleDouble = 1.0;
        try { scaleDouble = Double.parseDouble(scale.trim()); }
        catch (Exception e) { System.err.println("getDataScaleSlope(): " + e.getMessage()); }
        return scaleDouble;
    }
    
    public double getDataScaleIntercept() {
        byte[] tag = getValue(TAG_DATA_SCALE_INTERCEPT[0], TAG_DATA_SCALE_INTERCEPT[1]); 
        if (tag == null){ return 0.0; }
        String intercept = new String(tag);
        double interceptDouble = 0.0;
        try { interceptDouble = Double.parseDouble(intercept.trim()); }
        catch (Exception e) { System.err.println("getDataScaleIntercept(): " + e.getMessage()); }
        return interceptDouble;
    }
    
    /**
     * Returns the value of the image position tag as a string.
     * @return values seperated by a backslash character
     */
    public String getImagePosition() {
        byte[] tag = getValue(TAG_IMAGE_POSITION[0], TAG_IMAGE_POSITION[1]); 
        // The result is the raw backslash-separated text, or an empty string rather than null when
        // the tag is absent.
        String position = "";
        if (tag != null){ position = new String(tag); }
        return position;
    }
    
    public double getImagePosition(String direction) {
        // One coordinate of the image position is picked by plane name, ignoring case: sagittal
        // takes x, coronal y and axial z. For "-120.5\-98.2\33.0" and "Axial" the result is 33.0.
        if (direction == null){ return 0; }
        direction = direction.toLowerCase();
        double posDouble = 0.0;
        byte[] tag = getValue(TAG_IMAGE_POSITION[0], TAG_IMAGE_POSITION[1]);
        try {
            // Several inputs throw here: a missing tag (new String of a null array), too few
            // tokens, or a non-number. The empty catch turns each of these, like any unrecognised
            // direction name, into 0.0.
            String position = new String(tag);
            StringTokenizer tokenizer = new StringTokenizer(position, "\\");
            double xPos = Double.parseDouble(tokenizer.nextToken());
            double yPos = Double.parseDouble(tokenizer.nextToken());
            double zPos = Double.parseDouble(tokenizer.nextToken());
            if (direction.equals("sagittal")) {
                posDouble = xPos;
            } else if (direction.equals("coronal")) {
                posDouble = yPos;
            } else if (direction.equals("axial")) {
                posDouble = zPos;
            }
        } catch (Exception e) {}
        return posDouble;
    }

    /**
       Returns the value of the image type tag, or null if it is not set.
    */
    public String getImageType(){
        // The whole multi-valued text is returned with its backslashes; isMosaic searches inside
        // it.
        byte[] tag = getValue(TAG_IMAGE_TYPE[0], TAG_IMAGE_TYPE[1]);
        if (tag == null){ return null; }
        return new String(tag);
    }

    /**
       determines if this dicom represents mosaic images.  the image type
       tag alone is not enough, so the acquisition matrix is checked too
       @return if this Dicom is a mosaic
    */
    public boolean isMosaic(){
        String type = getImageType();
        boolean isMosaicInType = false;
        if (type != null){
            // This is a substring test that ignores case, so a type whose backslash-separated
            // parts include MOSAIC anywhere counts.
            isMosaicInType = (type.toUpperCase().indexOf("MOSAIC") != -1);
        }
        
        // determine if the acquisition field exists and is smaller than the stored image
        boolean isMosaicInAcquisition = false;
        int acquisitionMatrix = getAcquisitionMatrix();
        // For example, a 64 acquisition matrix stored in a 384 x 384 image passes. An absent
        // matrix reads as 0 and fails the > 0 test, so both conditions must hold for a mosaic.
        if (acquisitionMatrix > 0 && (acquisitionMatrix < getRows() || acquisitionMatrix < getCols())){
            isMosaicInAcquisition = true;
        }
        
        // both recognized image types of mosaic will contain an entry in the image type field
        // and have a non 0/null value for their acquisition matrix
        return (isMosaicInType && isMosaicInAcquisition);
    }
    
    public int getImageNumber() {
        byte[] tag = getValue(TAG_IMAGE_NUM[0], TAG_IMAGE_NUM[1]);
        if (tag == null){
            // try again, this time also searching the sublists
            tag = getValue(TAG_IMAGE_NUM[0], TAG_IMAGE_NUM[1], false);
            if (tag == null){ return 0; }
        }
        String number = new String(tag);
        int intNumber = 0;
        // A parse failure is logged and gives 0, the same value as a missing tag. The ordering
        // code treats 0 as having no image number.
        try { intNumber = Integer.parseInt(number.trim()); }
        catch (Exception e) { System.err.println("getImageNumber(): " + e.getMessage()); }
        return intNumber;
    }
    
    public double getFrameTime() {
        byte[] tag = getValue(TAG_FRAME_TIME[0], TAG_FRAME_TIME[1]); 
        if (tag == null){ return 0.0; }
        String time = new String(tag);
        double timeDouble = 0;
        try { timeDouble = Double.parseDouble(time.trim()); }
        catch (Exception e) { System.err.println("getFrameTime(): " + e.getMessage()); }
        return timeDouble;
    }

    /**
     * The result is 0 for a missing or unparsable tag. orderByTime uses 0 as an ordinary group
     * key, while hasValidTemporalPosition treats it as absent.
     */
    public int getTemporalPosition(){
        byte[] tag = getValue(TAG_TEMPORAL_POSITION[0], TAG_TEMPORAL_POSITION[1]);
        if (tag == null){ return 0; }
        String posStr = new String(tag);
        int position = 0;
        try { position = Integer.parseInt(posStr.trim()); }
        catch (Exception e) { System.err.println("getTemporalPosition(): " + e.getMessage()); }
        return position;
    }

    public double getSliceSpacing() {
        // This reads the spacing-between-slices tag. The sliceDistance field is separate and is
        // not filled from this value here.
        byte[] tag = getValue(TAG_SLICE_GAP[0], TAG_SLICE_GAP[1]);
        if (tag == null){ return 0.0; }
        String spacing = new String(tag);
        double spacingDouble = 0.0;
        try { spacingDouble = Double.parseDouble(spacing.trim()); }
        catch (Exception e) { System.err.println("getSliceSpacing(): " + e.getMessage()); }
        return spacingDouble;
    }
    

    /*--------*\
     | TAG: T |
    \*--------*/
    public int getDataType() {
        byte[] tag = getValue(TAG_PIXEL_REPRESENTATION[0], TAG_PIXEL_REPRESENTATION[1]);
        if (tag == null){ return BYTE_TYPE_UNKNOWN; }
        short type = ByteConverter.swapShort(tag, 0);
        // Pixel representation 0 maps to unsigned and 1 to signed. Any other stored value, like a
        // missing tag, yields BYTE_TYPE_UNKNOWN.
        if (type == 0) { return BYTE_TYPE_INTEGER_UNSIGNED; } // unsigned
        if (type == 1) { return BYTE_TYPE_INTEGER; } // signed
        return BYTE_TYPE_UNKNOWN;
    }
    
    /*--------*\
     | TAG: W |
    \*--------*/
    
    public double getWindowCenter() {
        byte[] tag = getValue(TAG_WINDOW_CENTER[0], TAG_WINDOW_CENTER[1]); 
        if (tag == null){ return 0.0; }
        String center = new String(tag);
        double centerDouble = 0.0;
        // Only the first of possibly several backslash-separated values is used, so "40\400" gives
        // 40. An empty value makes nextToken throw, which leaves 0.0.
        try { centerDouble = Double.parseDouble((new StringTokenizer(center, "\\")).nextToken().trim()); }
        catch (Exception e) { System.err.println("getWindowCenter(): " + e.getMessage()); }
        return centerDouble;
    }
    
    public double getWindowWidth() {
        byte[] tag = getValue(TAG_WINDOW_WIDTH[0], TAG_WINDOW_WIDTH[1]); 
        if (tag == null){ return 0.0; }
        String width = new String(tag);
        double widthDouble = 0.0;
        try { widthDouble = Double.parseDouble((new StringTokenizer(width, "\\")).nextToken().trim()); }
        catch (Exception e) { System.err.println("getWindowWidth(): " + e.getMessage()); }
        return widthDouble;
    }
    
    /*----------*\
     | TAG: ID  |
    \*----------*/
    public String getFrameOfReferenceUID() {
        // Unlike the numeric getters, the string getters apply no trim, so any padding in the
        // stored value stays in the result.
        byte[] tag = getValue(TAG_FRAME_OF_REF_UID[0], TAG_FRAME_OF_REF_UID[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }
    
    public String getSessionID() {
        // The ID is built from the frame of reference UID alone, so files sharing one coordinate
        // system share an ID. An absent UID gives an empty string, not null.
        String id = "";
        
        String frameOfReferenceUID = getFrameOfReferenceUID();
        if (frameOfReferenceUID != null) { id += frameOfReferenceUID; }

        return id;
    }

    public String getStudyUID() {
        byte[] tag = getValue(TAG_STUDY_UID[0], TAG_STUDY_UID[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getSequenceName(){
        byte[] tag = getValue(TAG_SEQUENCE_NAME[0], TAG_SEQUENCE_NAME[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getSeriesDescription() {
        byte[] tag = getValue(TAG_SERIES_DESCRIPTION[0], TAG_SERIES_DESCRIPTION[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getSeriesUID() {
        byte[] tag = getValue(TAG_SERIES_INSTANCE_UID[0], TAG_SERIES_INSTANCE_UID[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getSeriesNumber() {
        byte[] tag = getValue(TAG_SERIES_NUMBER[0], TAG_SERIES_NUMBER[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getEchoNumber() {
        byte[] tag = getValue(TAG_ECHO_NUMBER[0], TAG_ECHO_NUMBER[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getVolumeID() {
        String seriesDescr = getSeriesDescription();
        String seriesUID = getSeriesUID();
        String seriesNum = getSeriesNumber();
        String echoNum = getEchoNumber();
        // The ID concatenates description, series UID, series number and echo number with no
        // separator, skipping absent ones. For example, "T1", "1.2.3", "5" and "1" give
        // "T11.2.351".
        String volId = "";
        if (seriesDescr != null){
            volId += seriesDescr;
        }
        if (seriesUID != null){
            volId += seriesUID;
        }
        if (seriesNum != null){
            volId += seriesNum;
        }
        if (echoNum != null){
            volId += echoNum;
        }
        
        return volId;
    }

    public String getTransferSyntaxID() {
        byte[] tag = getValue(TAG_TRANSFER_SYNTAX_ID[0], TAG_TRANSFER_SYNTAX_ID[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    /*--------*\
     | TAG: I |
    \*--------*/
    
    public int getImageMin() {
        byte[] tag = getValue(TAG_IMAGE_MIN[0], TAG_IMAGE_MIN[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }
    
    public int getImageMax() {
        byte[] tag = getValue(TAG_IMAGE_MAX[0], TAG_IMAGE_MAX[1]); 
        if (tag == null){ return 0; }
        return ByteConverter.swapShort(tag, 0);
    }

    /*--------*\
     | TAG: A |
    \*--------*/
    
    public int getAcquisitionMatrix() {
        // Only the value at offset 0 of the tag bytes is decoded.
        byte[] tag = getValue(TAG_ACQUISITION_MATRIX[0], TAG_ACQUISITION_MATRIX[1]);
        if (tag == null){ return 0; } 
        return ByteConverter.swapShort(tag, 0);
    }

    public int getNumberOfFrames(){
        // A missing tag returns 0, but an unparsable one returns 1, because acq starts at 1 and
        // the empty catch keeps it.
        byte[] acqTag = getValue(TAG_NUMBER_OF_FRAMES[0], TAG_NUMBER_OF_FRAMES[1]);
        if (acqTag == null){ return 0; }
        String acqStr = new String(acqTag);
        int acq = 1;
        try { acq = Integer.parseInt(acqStr.trim()); }
        catch (Exception e) {}
        return acq;
    }
    
    /*--------*\
     | TAG: S |
    \*--------*/
    
    public double getSliceLocation() {
        byte[] tag = getValue(TAG_SLICE_LOCATION[0], TAG_SLICE_LOCATION[1]); 
        if (tag == null){ return 0.0; }
        String location = new String(tag);
        double d = 0.0;
        try { d = Double.parseDouble(location.trim()); }
        catch (Exception e) { System.err.println("getSliceLocation(): " + e.getMessage()); }
        return d;
    }


    public void setMultiImageOffsets(int[] offsets){
        // The array reference is stored as given with no copy, so later changes made by the caller
        // show through here.
        this.multiImageOffsets = offsets;
    }

    public int[] getMultiImageOffsets(){
        return multiImageOffsets;
    }

    public void setMultiImageFilenames(String[] filenames){
        multiImageFilenames = filenames;
    }

    public boolean hasMultiImageFilenames(){
        return multiImageFilenames != null;
    }

    public void clearMultiImageFilenameState(){
        // Setting the filenames to null makes hasMultiImageFilenames report false again.
        multiImageFilenames = null;
    }

    public String[] getMultiImageFilenames(){
        return multiImageFilenames;
    }


    /*--------------*\
     | Orientation  |
    \*--------------*/
    
    public float[] getCosines() {
        float[] cosines = null;

        // The result holds the row cosines and then the column cosines as floats. A missing tag
        // returns null directly. Fewer than six tokens or a non-number throws inside the try and
        // also leaves the result null.
        byte[] tagO = getValue(TAG_IMAGE_ORIENTATION[0], TAG_IMAGE_ORIENTATION[1]);
        if (tagO == null){ return null; }
        try {
            String rawO = new String(tagO);
            StringTokenizer tokenizer = new StringTokenizer(rawO, "\\");
            double x0 = Double.parseDouble(tokenizer.nextToken());
            double y0 = Double.parseDouble(tokenizer.nextToken());
            double z0 = Double.parseDouble(tokenizer.nextToken());
            double x1 = Double.parseDouble(tokenizer.nextToken());
            double y1 = Double.parseDouble(tokenizer.nextToken());
            double z1 = Double.parseDouble(tokenizer.nextToken());
            cosines = new float[] { (float)x0, (float)y0, (float)z0, 
                                    (float)x1, (float)y1, (float)z1 };


        } catch (Exception e) { System.err.println(e.getMessage());  }

        return cosines;
    }

    public String getOrientation() {
        // This builds a six-character code: three axis letters, then a sign for the row axis, a
        // sign for the column axis and a third sign taken from the row spacing. It returns null
        // unless both the orientation and the position tags exist.
        String orientation = null;
        byte[] tagO = getValue(TAG_IMAGE_ORIENTATION[0], TAG_IMAGE_ORIENTATION[1]);
        byte[] tagP = getValue(TAG_IMAGE_POSITION[0], TAG_IMAGE_POSITION[1]);
        if (tagO == null || tagP == null){ return null; }
        try {
            String rawO = new String(tagO);
            StringTokenizer tokenizer = new StringTokenizer(rawO, "\\");
            double x0 = Double.parseDouble(tokenizer.nextToken());
            double y0 = Double.parseDouble(tokenizer.nextToken());
            double z0 = Double.parseDouble(tokenizer.nextToken());
            double x1 = Double.parseDouble(tokenizer.nextToken());
            double y1 = Double.parseDouble(tokenizer.nextToken());
            double z1 = Double.parseDouble(tokenizer.nextToken());
            float[] tempCosines = new float[] { (float)x0, (float)y0, (float)z0, (float)x1, (float)y1, (float)z1 };

            // Only whether this value is zero, positive or negative matters below. A missing or
            // unparsable spacing reads 0.0 and takes the plain '+' branch.
            float rowSpacing = (float) getRowSpacing();
            
            boolean isColumnSense = true;
            // indices of the largest row cosine (0-2) and the largest column cosine (3-5)
            int aPlane = 0; // inFirstPlane
            int bPlane = 0; // inSecondPlane
            float topDir = 0.0f; // inFirstDirection
            float leftDir = 0.0f; // inSecondDirection

            StringBuffer orient = new StringBuffer(6);

            // Because the test is strict, the first index wins a tie. An all-zero triple leaves
            // the index at its start value, so for the column loop bPlane would stay 0 rather than
            // 3 to 5.
            for (int i = 0; i < 3; i++) { // row cosines
                if (Math.abs(tempCosines[i]) > topDir) {
                    topDir = Math.abs(tempCosines[i]);
                    aPlane = i;
                }
            }
            
            for (int i = 3; i < 6; i++) { // column cosines
                if (Math.abs(tempCosines[i]) > leftDir) {
                    leftDir = Math.abs(tempCosines[i]);
                    bPlane = i;
                }
            }

            // Set up the letter orientation
            //
            switch (aPlane) {
                // The letter for aPlane comes first. In each case one column index is tested: 4
                // when the rows run along X, 3 when they run along Y or Z. That index gives one
                // ordering of the remaining two letters, and any other bPlane, including 5 or an
                // unset 0, gives the other.
                case 0:
                    orient.append("X");
                    if (bPlane == 4) {
                        orient.append("Y");
                        orient.append("Z");
                    } else {
                        orient.append("Z");
                        orient.append("Y");
                    }
                    break;

                case 1:
                    orient.append("Y");
                    if (bPlane == 3) {
                        orient.append("X");
                        orient.append("Z");
                    } else {
                        orient.append("Z");
                        orient.append("X");
                    }
                    break;

                case 2:
                    orient.append("Z");
                    if (bPlane == 3) {
                        orient.append("X");
                        orient.append("Y");
                    } else {
                        orient.append("Y");
                        orient.append("X");
                    }
                    break;
            }

            // Set up the first direction
            //
            switch (aPlane) {
                // For rows along X or Y a positive row cosine writes '-', and for rows along Z it
                // writes '+'. For the column, a positive cosine writes '-' in the XY, YX and both
                // Z-first orderings, and '+' in the XZ and YZ orderings.
                case 0:
                    if (tempCosines[aPlane] > 0) { orient.append("-"); }
                    else { orient.append("+"); }
                    if (bPlane == 4) {
                        if (tempCosines[bPlane] > 0) { orient.append("-"); }
                        else { orient.append("+"); }
                    } else {
                        if (tempCosines[bPlane] > 0) { orient.append("+"); }
                        else { orient.append("-"); }
                    }
                    break;

                case 1:
                    if (tempCosines[aPlane] > 0) { orient.append("-"); }
                    else { orient.append("+"); }
                    if (bPlane == 3) {
                        if (tempCosines[bPlane] > 0) { orient.append("-"); }
                        else { orient.append("+"); }
                    } else {
                        if (tempCosines[bPlane] > 0) { orient.append("+"); }
                        else { orient.append("-"); }
                    }
                    break;

                case 2:
                    if (tempCosines[aPlane] > 0) { orient.append("+"); }
                    else { orient.append("-"); }
                    if (tempCosines[bPlane] > 0) { orient.append("-"); }
                    else { orient.append("+"); }
                    break;
            }
            // Column direction set?
            //
            if (rowSpacing == 0.0) {
                orient.append("+"); // vertical
                orientation = new String(orient);
            } else if (isColumnSense) {
                // The third sign depends on the last letter: X gets '-' for a positive spacing,
                // while Y or Z get '+'. A negative spacing reverses either choice.
                switch (orient.charAt(2)) { // last in word
                    case 'X':
                        if (rowSpacing > 0) {
                            orient.append("-");
                        } else {
                            orient.append("+");
                        }
                        break;

                    case 'Y':
                    case 'Z':
                        if (rowSpacing > 0) {
                            orient.append("+");
                        } else {
                            orient.append("-");
                        }
                        break;
                }
            } else { // Use first and last in word
                switch (orient.charAt(2)) { // Last in word
                    case 'X':
                        if (rowSpacing > 0) {
                            orient.append("+");
                        } else {
                            orient.append("-");
                        }
                        break;

                    case 'Y':
                    case 'Z':
                        if (rowSpacing > 0) {
                            orient.append("-");
                        } else {
                            orient.append("+");
                        }
                        break;
                }
            }
            orientation = new String(orient); 
            
        } catch (Exception e) { 
            // Any parse failure, including fewer than six cosines, is logged and makes the result
            // null.
            System.err.println("getOrientation(): " + e.getMessage());
            orientation = null; 
        }

        return orientation;
    }

    public double[][] getObliqueOrientation(String orientationLabel, double z, boolean flipSliceDirection){
        // This produces a 4x4 transform from quaternion parameters for this slice.
        // orientationLabel, such as a getOrientation code, chooses which cosine, spacing and
        // origin component feeds each output axis. z replaces the origin component on the axis
        // that carries the slice vector, and flipSliceDirection negates the slice normal. The
        // result is null when a tag is missing or anything throws.
        double[][] xForm = null;
        byte[] tagO = getValue(TAG_IMAGE_ORIENTATION[0], TAG_IMAGE_ORIENTATION[1]);
        byte[] tagP = getValue(TAG_IMAGE_POSITION[0], TAG_IMAGE_POSITION[1]);
        if (tagO == null || tagP == null){ return null; }
        try {
            // Only the first two letters are compared below, so "XYZ--+" selects the XY branch. A
            // null label throws here, and the catch returns null.
            orientationLabel = orientationLabel.toUpperCase();

            String rawO = new String(tagO);
            StringTokenizer tokenizer = new StringTokenizer(rawO, "\\");
            // read in the cosines
            double x0 = Double.parseDouble(tokenizer.nextToken());
            double y0 = Double.parseDouble(tokenizer.nextToken());
            double z0 = Double.parseDouble(tokenizer.nextToken());
            double x1 = Double.parseDouble(tokenizer.nextToken());
            double y1 = Double.parseDouble(tokenizer.nextToken());
            double z1 = Double.parseDouble(tokenizer.nextToken());

            String rawP = new String(tagP);
            tokenizer = new StringTokenizer(rawP, "\\");
            // read in the position of the image
            double[] position = new double[3];
            position[0] = Double.parseDouble(tokenizer.nextToken());
            position[1] = Double.parseDouble(tokenizer.nextToken());
            position[2] = Double.parseDouble(tokenizer.nextToken());

            double x = 0.0, y = 0.0, z1new = 0.0;
            double xIncr = 0.0;
            double yIncr = 0.0;
            double zIncr = 0.0;
            double[] xp = new double[3];
            double[] yp = new double[3];
            double[] zp = new double[3];

            // row vector direction cosine
            xp[0] = x0;
            xp[1] = y0;
            xp[2] = z0;
            // column vector direction cosine
            yp[0] = x1;
            yp[1] = y1;
            yp[2] = z1;
            // slice order direction cosine (inverted or not)
            int sign = flipSliceDirection ? -1 : 1;
            // The slice normal is the cross product of the row and column cosines. For rows
            // (1,0,0) and columns (0,1,0) it is (0,0,1), or (0,0,-1) when flipped.
            zp[0] = sign * (xp[1] * yp[2] - xp[2] * yp[1]);
            zp[1] = sign * (xp[2] * yp[0] - xp[0] * yp[2]);
            zp[2] = sign * (xp[0] * yp[1] - xp[1] * yp[0]);

            double[][] matrix = new double[3][3];
            // Each branch puts the three direction vectors into the matrix columns in the order
            // the label names and moves the spacings with them. z becomes the origin on the output
            // axis holding the slice vector. The other two origin components keep their own index
            // from the position tag, whatever the order.
            if (orientationLabel.startsWith("XY")) {
                // x increments go in xp (row direction)
                // y increments go in yp (column direction)
                // z increments go in zp (slice order direction)
                // the i direction is the row direction = old x
                // the j direction is the col direction = old y
                // the k direction is the slice direction = old z
                matrix[0][0] = xp[0]; // m[row][col]
                matrix[1][0] = xp[1];
                matrix[2][0] = xp[2];
                matrix[0][1] = yp[0];
                matrix[1][1] = yp[1];
                matrix[2][1] = yp[2];
                matrix[0][2] = zp[0];
                matrix[1][2] = zp[1];
                matrix[2][2] = zp[2];
                
                // The row cosine xp is paired with the column spacing because the second pixel
                // spacing value is the step between adjacent columns, which is the step along a
                // row.
                xIncr = getColSpacing();
                yIncr = getRowSpacing();
                zIncr = sliceDistance;
                x = position[0];
                y = position[1];
                z1new = z;
            } else if (orientationLabel.startsWith("YX")) {
                // x increments go in yp (column direction)
                // y increments go in xp (row direction)
                // z increments go in zp (slice order direction)
                // the i direction is the row direction = old y
                // the j direction is the col direction = old x
                // the k direction is the slice direction = old z
                matrix[0][0] = yp[0];
                matrix[1][0] = yp[1];
                matrix[2][0] = yp[2];
                matrix[0][1] = xp[0];
                matrix[1][1] = xp[1];
                matrix[2][1] = xp[2];
                matrix[0][2] = zp[0];
                matrix[1][2] = zp[1];
                matrix[2][2] = zp[2];

                // Rows and columns trade places here, so the spacings trade too: yp drives output
                // x and takes the row spacing.
                xIncr = getRowSpacing();
                yIncr = getColSpacing();
                zIncr = sliceDistance;
                x = position[0];
                y = position[1];
                z1new = z;
            } else if (orientationLabel.startsWith("XZ")) {
                // x increments go in xp (row direction)
                // y increments go in zp (slice order direction)
                // z increments go in yp (column direction)
                // the i direction is the row direction = old x
                // the j direction is the col direction = old z
                // the k direction is the slice direction = old y
                matrix[0][0] = xp[0]; // m[row][col]
                matrix[1][0] = xp[1];
                matrix[2][0] = xp[2];
                matrix[0][1] = zp[0];
                matrix[1][1] = zp[1];
                matrix[2][1] = zp[2];
                matrix[0][2] = yp[0];
                matrix[1][2] = yp[1];
                matrix[2][2] = yp[2];

                // In XZ the slice vector drives output y, so sliceDistance is the y step and z is
                // the y origin. The column vector on output z steps by the row spacing.
                xIncr = getColSpacing();
                yIncr = sliceDistance;
                zIncr = getRowSpacing();
                x = position[0];
                y = z;
                z1new = position[2];
            } else if (orientationLabel.startsWith("ZX")) {
                // x increments go in yp (column direction)
                // y increments go in zp (slice order direction)
                // z increments go in xp (row direction)
                // the i direction is the row direction = old y
                // the j direction is the col direction = old z
                // the k direction is the slice direction = old x
                matrix[0][0] = yp[0]; // m[row][col]
                matrix[1][0] = yp[1];
                matrix[2][0] = yp[2];
                matrix[0][1] = zp[0];
                matrix[1][1] = zp[1];
                matrix[2][1] = zp[2];
                matrix[0][2] = xp[0];
                matrix[1][2] = xp[1];
                matrix[2][2] = xp[2];
                
                xIncr = getRowSpacing();
                yIncr = sliceDistance;
                zIncr = getColSpacing();
                x = position[0];
                y = z;
                z1new = position[2];
            } else if (orientationLabel.startsWith("YZ")) {
                // x increments go in zp (slice order direction)
                // y increments go in xp (row direction)
                // z increments go in yp (column direction)
                // the i direction is the row direction = old z
                // the j direction is the col direction = old x
                // the k direction is the slice direction = old y
                matrix[0][0] = zp[0]; // m[row][col]
                matrix[1][0] = zp[1];
                matrix[2][0] = zp[2];
                matrix[0][1] = xp[0];
                matrix[1][1] = xp[1];
                matrix[2][1] = xp[2];
                matrix[0][2] = yp[0];
                matrix[1][2] = yp[1];
                matrix[2][2] = yp[2];

                // YZ and ZY put the slice vector first, so x is both the axis stepped by
                // sliceDistance and the one whose origin comes from z.
                xIncr = sliceDistance;
                yIncr = getColSpacing();
                zIncr = getRowSpacing();
                x = z;
                y = position[1];
                z1new = position[2];
            } else if (orientationLabel.startsWith("ZY")) {
                // x increments go in zp (slice order direction)
                // y increments go in yp (column direction)
                // z increments go in xp (row direction)
                // the i direction is the row direction = old z
                // the j direction is the col direction = old y
                // the k direction is the slice direction = old x
                matrix[0][0] = zp[0]; // m[row][col]
                matrix[1][0] = zp[1];
                matrix[2][0] = zp[2];
                matrix[0][1] = yp[0];
                matrix[1][1] = yp[1];
                matrix[2][1] = yp[2];
                matrix[0][2] = xp[0];
                matrix[1][2] = xp[1];
                matrix[2][2] = xp[2];

                xIncr = sliceDistance;
                yIncr = getRowSpacing();
                zIncr = getColSpacing();
                x = z;
                y = position[1];
                z1new = position[2];
            }

            // determinant decides the sign of the z axis; a left handed system gets its third column negated
            double det = matrix[0][0] * matrix[1][1] * matrix[2][2] - matrix[0][0] * matrix[2][1] * matrix[1][2]
                    - matrix[1][0] * matrix[0][1] * matrix[2][2] + (matrix[1][0] * matrix[2][1] * matrix[0][2]
                    + matrix[2][0] * matrix[0][1] * matrix[1][2] - matrix[2][0] * matrix[1][1] * matrix[0][2]);
            // For example, the XY branch with axial cosines gives the identity, det 1 and qfac 1.
            // With flipSliceDirection the third column is (0,0,-1) and det is -1, so qfac becomes
            // -1 and the column is negated back to (0,0,1). The matrix is left a proper rotation,
            // with the reflection carried by qfac.
            double qfac; // sign of z axis
            if (det > 0.0) {
                qfac = 1.0;
            } else {
                qfac = -1.0;
                matrix[0][2] *= -1.0;
                matrix[1][2] *= -1.0;
                matrix[2][2] *= -1.0;
            }

            // quaternion parameters of the rotation
            double a = 0.5 * Math.sqrt(1.0 + matrix[0][0] + matrix[1][1] + matrix[2][2]);
            // When 1 + trace exceeds 0.5, b, c and d divide by a = 0.5*sqrt(1 + trace). For the
            // identity matrix the trace is 3, so a = 1 and b = c = d = 0. Otherwise the largest
            // diagonal term is used.
            double b, c, d;
            if (1.0 + matrix[0][0] + matrix[1][1] + matrix[2][2] > 0.5) {
                b = 0.25 * (matrix[2][1] - matrix[1][2]) / a;
                c = 0.25 * (matrix[0][2] - matrix[2][0]) / a;
                d = 0.25 * (matrix[1][0] - matrix[0][1]) / a;
            } else {
                // In this branch 1 + trace is at most 0.5, so xd + yd + zd = 3 - trace is at least
                // 3.5 and at least one of them exceeds 1.0. The first such one feeds the square
                // root, which keeps each divisor above 0.5.
                double xd = 1.0 + matrix[0][0] - (matrix[1][1] + matrix[2][2]);
                double yd = 1.0 + matrix[1][1] - (matrix[0][0] + matrix[2][2]);
                double zd = 1.0 + matrix[2][2] - (matrix[0][0] + matrix[1][1]);
                if (xd > 1.0) {
                    b = 0.5 * Math.sqrt(xd);
                    c = 0.25 * (matrix[0][1] + matrix[1][0]) / b;
                    d = 0.25 * (matrix[0][2] + matrix[2][0]) / b;
                    a = 0.25 * (matrix[2][1] - matrix[1][2]) / b;
                } else if (yd > 1.0) {
                    c = 0.5 * Math.sqrt(yd);
                    b = 0.25 * (matrix[0][1] + matrix[1][0]) / c;
                    d = 0.25 * (matrix[1][2] + matrix[2][1]) / c;
                    a = 0.25 * (matrix[0][2] - matrix[2][0]) / c;
                } else {
                    d = 0.5 * Math.sqrt(zd);
                    b = 0.25 * (matrix[0][2] + matrix[2][0]) / d;
                    c = 0.25 * (matrix[1][2] + matrix[2][1]) / d;
                    a = 0.25 * (matrix[1][0] - matrix[0][1]) / d;
                }
                // q and -q describe the same rotation, so all four signs flip to keep a
                // non-negative.
                if (a < 0.0) { a = -a; b = -b; c = -c; d = -d; }
            }

            // Only b, c, d, the origin, the three steps and qfac are passed; a is not.
            xForm = Orientation.convertNiftiQFormToNiftiSForm(b, c, d, x, y, z1new, xIncr, yIncr, zIncr, qfac);

            // If the conversion returns null, the flip is skipped and null is returned.
            if (xForm != null){
                // flip x and y for itk/ants
                Matrix xFormM = new Matrix(xForm);
                // Left-multiplying by diag(-1, -1, 1, 1) negates every entry of the first two rows
                // of the transform and leaves the last two unchanged.
                double[][] flipXYM = new double[][]{ {-1.0, 0.0, 0.0, 0.0}, {0.0, -1.0, 0.0, 0.0},
                                                     {0.0, 0.0,  1.0, 0.0}, {0.0, 0.0,  0.0, 1.0 } };
                Matrix orientationFlipTransformM = new Matrix(flipXYM);
                Matrix transformM = orientationFlipTransformM.times(xFormM);
                xForm = transformM.getArray();
            }
        } catch (Exception e) { 
            System.err.println(e.getMessage());
            e.printStackTrace();
            xForm = null; 
        }
        return xForm;


    }

    /**
     * Takes a Direction Cosine from DICOM Tag: Image Orientation (Patient).
     * Returns 'R', 'L', 'A', 'P', 'F', or 'H' if one component of the direction
     * cosine is above the obliquity threshold and larger than the others.  Returns null if it 
     * can't determine the major axis.
     */
    public final String getMajorAxisFromPatientRelativeDirectionCosine(final double first, final double second, final double third){
        String axisDirection = null;
        // The signs follow the DICOM patient axes, where +x points left, +y posterior and +z
        // toward the head, so a negative component names the opposite side.
        String firstAxisLabel = first < 0 ? "R" : "L";
        String secondAxisLabel = second < 0 ? "A" : "P";
        String thirdAxisLabel = third < 0 ? "F" : "H";

        final double firstAbs = Math.abs(first);
        final double secondAbs = Math.abs(second);
        final double thirdAbs = Math.abs(third);
        
        // A component must exceed 0.8, which is about 36.9 degrees off its axis, and must be
        // strictly largest. So (0.95, 0.1, -0.3) gives "L", while (0.7, 0.7, 0.1) and exact ties
        // give null.
        if ( firstAbs > obliquityThresholdCosineValue  && firstAbs > secondAbs && firstAbs > thirdAbs ){
            axisDirection = firstAxisLabel;
        } else if ( secondAbs > obliquityThresholdCosineValue  && secondAbs > firstAbs && secondAbs > thirdAbs ){
            axisDirection = secondAxisLabel;
        } else if ( thirdAbs > obliquityThresholdCosineValue  && thirdAbs > firstAbs && thirdAbs > secondAbs ){
            axisDirection = thirdAxisLabel;
        }
        
        return axisDirection;
    }

    /**
     * Returns the closest anatomical axes orthomormal orientation based on the ImageOrientationPatient tags.
     * 
     * @return  AXIAL, CORONAL, SAGITTAL, OBLIQUE, UNKNOWN if the tag is missing, or null if the cosines were malformed.
     */
    public final String makeImageOrientationLabelFromImageOrientationPatient(){
        byte[] tagO = getValue(TAG_IMAGE_ORIENTATION[0], TAG_IMAGE_ORIENTATION[1]);
        if (tagO == null){ return "UNKNOWN"; }

        String orientationLabel = null;
        try {
            String rawO = new String(tagO);
            StringTokenizer tokenizer = new StringTokenizer(rawO, "\\");
            double x0 = Double.parseDouble(tokenizer.nextToken());
            double y0 = Double.parseDouble(tokenizer.nextToken());
            double z0 = Double.parseDouble(tokenizer.nextToken());
            double x1 = Double.parseDouble(tokenizer.nextToken());
            double y1 = Double.parseDouble(tokenizer.nextToken());
            double z1 = Double.parseDouble(tokenizer.nextToken());

            final String majorAxisDirection0 = getMajorAxisFromPatientRelativeDirectionCosine(x0, y0, z0); 
            final String majorAxisDirection1 = getMajorAxisFromPatientRelativeDirectionCosine(x1, y1, z1); 
    
            // If either cosine lacks a major axis, the plane is OBLIQUE. R/L paired with A/P in
            // either order is AXIAL, R/L with H/F is CORONAL, and A/P with H/F is SAGITTAL. Two
            // cosines on the same axis match no branch and leave null.
            if (majorAxisDirection0 == null || majorAxisDirection1 == null ){ 
                orientationLabel = "OBLIQUE";
            } else if ( (majorAxisDirection0.equals("R") || majorAxisDirection0.equals("L")) && 
                        (majorAxisDirection1.equals("A") || majorAxisDirection1.equals("P")) ){ 
                orientationLabel = "AXIAL";
            } else if ( (majorAxisDirection1.equals("R") || majorAxisDirection1.equals("L")) && 
                        (majorAxisDirection0.equals("A") || majorAxisDirection0.equals("P")) ){ 
                orientationLabel = "AXIAL";
            } else if ( (majorAxisDirection0.equals("R") || majorAxisDirection0.equals("L")) && 
                        (majorAxisDirection1.equals("H") || majorAxisDirection1.equals("F")) ){ 
                orientationLabel = "CORONAL";
            } else if ( (majorAxisDirection1.equals("R") || majorAxisDirection1.equals("L")) && 
                        (majorAxisDirection0.equals("H") || majorAxisDirection0.equals("F")) ){ 
                orientationLabel = "CORONAL";
            } else if ( (majorAxisDirection0.equals("A") || majorAxisDirection0.equals("P")) && 
                        (majorAxisDirection1.equals("H") || majorAxisDirection1.equals("F")) ){ 
                orientationLabel = "SAGITTAL";
            } else if ( (majorAxisDirection1.equals("A") || majorAxisDirection1.equals("P")) && 
                        (majorAxisDirection0.equals("H") || majorAxisDirection0.equals("F")) ){ 
                orientationLabel = "SAGITTAL";
            } 
        }catch (Exception e) { 
            System.err.println("makeImageOrientationLabelFromImageOrientationPatient(): " + e.getMessage());
        }
        return orientationLabel;
    }    

    /*--------------*\
     | TAG: Others  |
    \*--------------*/
    
    public String getPatientName() {
        byte[] tag = getValue(TAG_PATIENT_NAME[0], TAG_PATIENT_NAME[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }
    
    public String getPatientID() {
        byte[] tag = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }

    public String getStudyDescription() {
        byte[] tag = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }
    
    public String getStudyDate() {
        byte[] tag = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }
    
    public String getStudyTime() {
        byte[] tag = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]); 
        if (tag == null){ return null; }
        return new String(tag);
    }
    
    public String getAllDescriptiveData() {
        String desData = "";
        
        // The present fields are joined with single spaces in a fixed order. Only the patient name
        // is added without a leading space, so the string starts with a space whenever the name is
        // absent but another field exists.
        byte[] goodTag = getValue(TAG_PATIENT_NAME[0], TAG_PATIENT_NAME[1]); 
        if (goodTag != null) {
            desData += new String(goodTag);
        }
        goodTag = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_SERIES_DESCRIPTION[0], TAG_SERIES_DESCRIPTION[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_IMAGE_COMMENTS[0], TAG_IMAGE_COMMENTS[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        
        return desData;
    }
   
    // static image part above title
    public String getImageID() {
        String desData = "";
        
        // Name and ID only, following the same spacing rule as getAllDescriptiveData.
        byte[] goodTag = getValue(TAG_PATIENT_NAME[0], TAG_PATIENT_NAME[1]); 
        if (goodTag != null) {
            desData += new String(goodTag);
        }
        goodTag = getValue(TAG_PATIENT_ID[0], TAG_PATIENT_ID[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        
        return desData;
    }

    // static image part above title
    public String getImageTime() {
        String desData = "";
        
        // Every present part gets a leading space, so a non-empty result always starts with one.
        byte[] goodTag = getValue(TAG_STUDY_DATE[0], TAG_STUDY_DATE[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_STUDY_TIME[0], TAG_STUDY_TIME[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        
        return desData;
    }

    // static image part below title
    public String getImageDescription() {
        String desData = "";
        
        // This follows the same leading-space rule as getImageTime.
        byte[] goodTag = getValue(TAG_STUDY_DES[0], TAG_STUDY_DES[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_SERIES_DESCRIPTION[0], TAG_SERIES_DESCRIPTION[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        goodTag = getValue(TAG_IMAGE_COMMENTS[0], TAG_IMAGE_COMMENTS[1]); 
        if (goodTag != null) {
            desData += " " + new String(goodTag);
        }
        
        return desData;
    }

    /*-------------------------------------------------------------------------------------------*
     * Internal methods for finding an item via its tag (group, element), traverses subelements  *
     *-------------------------------------------------------------------------------------------*/
    
    private byte[] getValue(long group, long element) { return getValue(group, element, elements); }

    /**
     * Only the retry in getImageNumber passes false here, to reach items nested inside sublists.
     */
    private byte[] getValue(long group, long element, boolean skipSublists) { return getValue(group, element, elements, skipSublists); }

    private static byte[] getValue(long group, long element, DicomItem[] elements) {
        return getValue(group, element, elements, true);
    }
    
    /**
     * This is a linear scan that stops at the first match, so a repeated tag yields its earliest
     * occurrence. With skipSublists false, a sublist item is not compared itself; the search
     * recurses into its getSublist() contents. With skipSublists true, a sublist item is matched
     * on its own group and element, and its children are ignored.
     */
    private static byte[] getValue(long group, long element, DicomItem[] elements, boolean skipSublists) {
        byte[] value = null;
        if (elements != null) {
            for (int i=0; i<elements.length && value == null; i++) {
                if (elements[i].isSublist() && ! skipSublists) {
                    value = getValue(group, element, elements[i].getSublist());
                } else {
                    long testGroup = elements[i].getGroup();
                    long testElement = elements[i].getElement();
                    if (testGroup == group && testElement == element) { value = elements[i].getValue(); }
                }
            }
        }
        return value;
    }

    /**
     * This is the public counterpart for a Vector of items. It always descends into sublist items
     * depth-first and returns the first match, or null when there is none.
     */
    public static byte[] getValue(long group, long element, Vector<DicomItem> elements){
        byte[] value = null;
        if (elements != null) {
            Enumeration<DicomItem> elem = elements.elements();
            while(elem.hasMoreElements() && value == null){
                DicomItem d = elem.nextElement();
                if (d.isSublist()) {
                    value = getValue(group, element, d.getSublist());
                } else {
                    long testGroup = d.getGroup();
                    long testElement = d.getElement();
                    if (testGroup == group && testElement == element) { value = d.getValue(); }
                }
            }
        }
        return value;
    }

    /*------------------------------------------------------------------*
     * Methods related to volumes and multiple slices in a single image *
     *------------------------------------------------------------------*/

    public void setSlicesInVolume( int num ){
        this.numSlices = num;
    }

    public int getSlicesInVolume(){
        return numSlices;
    }


    /*-----------*\
     | ORDERINGS |
    \*-----------*/
    /*
     * The dicoms are first grouped into time points.  Within each time point they are then
     * ordered by image position, slice location or image number, whichever is the first
     * one set in any of the dicoms, and otherwise kept in input order.
     */

    public void  setSimpleToString( boolean simple ){
        this.simpleToString = simple;
    }

    public int getOrderNumber(){
        return orderNumber;
    }

    public void setOrderNumber(int num){
        this.orderNumber = num;
    }

    /**
       Assigns an order number to every dicom and returns how many were ordered.
    */
    public static int orderDicoms(DICOM[] dicoms, int numTemporalPositions, String direction){

        // image location
        boolean byImagePosition = hasValidImagePosition(dicoms, direction);

        // slice location
        boolean bySliceLocation = hasValidSliceLocation(dicoms);

        // image number
        boolean byImageNumber = hasValidImageNumber(dicoms);

        // group the slices into volumes, one per time point
        TreeMap<Integer, Vector<DICOM>> queue = orderByTime(dicoms, 
                                                                                 numTemporalPositions, 
                                                                                 direction, 
                                                                                 byImagePosition,
                                                                                 bySliceLocation,
                                                                                 byImageNumber);
        
        // The three flags are computed over the whole input, and the first true one decides the
        // key for every time point. Numbers keep running across time points, so with three slices
        // per volume the second volume gets 3, 4 and 5.
        int sliceNum = 0;
        // queue.values() walks the keys in ascending order, which is either temporal position or
        // volume creation index.
        for(Vector<DICOM> timePointDicoms : queue.values()) {
            Collection<DICOM> orderedElements = null;

            // Each ordering keeps one dicom per key value, so dicoms sharing a position, location
            // or image number within one time point replace one another. Only the dicoms kept
            // receive a number and are counted in the return value; a replaced one keeps whatever
            // order number it already held.
            if (byImagePosition){
                orderedElements = orderByImagePosition(timePointDicoms, direction);
            } else if (bySliceLocation){
                orderedElements = orderBySliceLocation(timePointDicoms);
            } else if (byImageNumber){
                orderedElements = orderByImageNumber(timePointDicoms);
            } else {
                orderedElements = timePointDicoms;
            }

            for(DICOM d : orderedElements){
                d.setOrderNumber(sliceNum++);
            }
        }
        
        return sliceNum;
    }


    /*-----------*\
     | Utilities |
    \*-----------*/

    public static boolean hasValidImagePosition(DICOM[] dicoms, String direction){
        // The method returns true as soon as one non-null dicom has a non-zero coordinate. An
        // exact 0.0, like a missing tag, counts as absent, so a set whose slices all sit at
        // coordinate 0 is not ordered by position.
        boolean hasImagePosition = false;
        for(int i = 0; i < dicoms.length; i++){
            if (dicoms[i] != null && dicoms[i].getImagePosition(direction) != 0.0){
                hasImagePosition = true;
                break;
            }
        }
        return hasImagePosition;
    }

    public static boolean hasValidSliceLocation(DICOM[] dicoms){
        boolean hasSliceLocation = false;
        for(int i = 0; i < dicoms.length; i++){
            if (dicoms[i] != null && dicoms[i].getSliceLocation() != 0.0){
                hasSliceLocation = true;
                break;
            }
        }
        return hasSliceLocation;
    }

    public static boolean hasValidImageNumber(DICOM[] dicoms){
        boolean hasImageNumber = false;
        for(int i = 0; i < dicoms.length; i++){
            // Image number 0, whether stored, missing or unparsable, counts as absent here.
            if (dicoms[i] != null && dicoms[i].getImageNumber() != 0){
                hasImageNumber = true;
                break;
            }
        }

        return hasImageNumber;
    }

    /**
       Checks that every dicom which has the number of temporal positions set
       agrees with the expected number of temporal positions.
       
       @param dicoms the dicoms to check
       @param numTemporalPositions the expected number of temporal positions
       @return whether this array of dicoms is a valid time series
    */
    public static boolean hasValidTemporalNumber(DICOM[] dicoms, int numTemporalPositions){
        // Dicoms whose count tag is missing read 0 and are skipped, so an array with no count tags
        // at all passes.
        boolean timePointsMatch = true;
        for(int i = 0; i < dicoms.length; i++){
            if (dicoms[i] != null){
                int temporalNum = dicoms[i].getNumTemporalPositions();
                if (temporalNum != 0 && temporalNum != numTemporalPositions){
                    timePointsMatch = false;
                    break;
                }
            }
        }
        return timePointsMatch;
    }

    public static boolean hasValidTemporalPosition(DICOM[] dicoms){
        boolean hasTemporalPosition = false;
        for(int i = 0; i < dicoms.length; i++){
            if (dicoms[i] != null && dicoms[i].getTemporalPosition() != 0){
                hasTemporalPosition = true;
                break;
            }
        }

        return hasTemporalPosition;
    }
    
    public static boolean hasMatchingSlice(Vector<DICOM> dicoms, DICOM target, String direction,
                                           boolean byImagePosition, boolean bySliceLocation, boolean byImageNumber){
        // The target's key is image position if byImagePosition is set, slice location if
        // bySliceLocation is set, and image number otherwise. It is compared with each dicom's key
        // by exact double equality.
        boolean hasMatch = false;
        double value = 0.0;
        // find the slice information for this entry
        if (byImagePosition){
            value = target.getImagePosition(direction);
        } else if (bySliceLocation){
            value = target.getSliceLocation();
        } else {
            value = target.getImageNumber();
        }

        // see if there is a matching slice
        for(DICOM d : dicoms){
            if (byImagePosition){
                if (d.getImagePosition(direction) == value){
                    hasMatch = true;
                    break;
                }
            } else if (bySliceLocation){
                if (d.getSliceLocation() == value){
                    hasMatch = true;
                    break;
                }
            } else {
                if (d.getImageNumber() == value){
                    hasMatch = true;
                    break;
                }
            } 
        }
        return hasMatch;
    }

    /**
     * Task for ordering by time point (aka temporal position).
     */
    public static TreeMap<Integer, Vector<DICOM>> orderByTime(final DICOM[] dicoms, 
                                                                               int numTemporalPositions, 
                                                                               String direction,
                                                                               boolean byImagePosition,
                                                                               boolean bySliceLocation,
                                                                               boolean byImageNumber) {
        // sort by temporal position (timepoint)
        final TreeMap<Integer,Vector<DICOM>> sortedByTime = new TreeMap<Integer,Vector<DICOM>>();
        
        // determine if were sorting by temporal position
        boolean hasTemporalPosition = numTemporalPositions > 1 && hasValidTemporalPosition(dicoms);
        boolean hasTemporalNumber = numTemporalPositions > 1 && hasValidTemporalNumber(dicoms, numTemporalPositions);

        // Temporal grouping needs more than one expected time point, at least one dicom with a
        // non-zero temporal position, and no dicom declaring a different count. A dicom without
        // the position tag reads 0 and is grouped under key 0.
        if (hasTemporalPosition && hasTemporalNumber){
            // group the images by timepoint
            for(int j = 0; j < dicoms.length; j++){
                if (dicoms[j] != null){
                    // create a queue for this timepoint
                    Integer timePosition = dicoms[j].getTemporalPosition();
                    Vector<DICOM> timeQueue = sortedByTime.get(timePosition);
                    if (timeQueue == null){
                        timeQueue = new Vector<DICOM>();
                        sortedByTime.put(timePosition, timeQueue);
                    }
                    // put the image in this queue for future comparision
                    timeQueue.add(dicoms[j]);
                }
            }
        } else {
            // create the volumes by looping over all images, 
            // using image number to resolve same time point conflicts
            // making a temporary sorted array using image number
            TreeMap<Double,TreeMap<Integer,DICOM>> byPosition = new TreeMap<Double,TreeMap<Integer,DICOM>>(); // position or location -> (imageNumber -> dicom)

            // In the fallback, dicoms are keyed by slice coordinate and then by image number.
            // Without position or location, the array index j serves as the coordinate, so each
            // dicom gets its own entry. Two dicoms with the same coordinate and image number
            // collide, and the later one replaces the earlier.
            for(int j = 0; j < dicoms.length; j++){
                if (dicoms[j] != null){
                    // build a sorted map of the dicoms using the image number
                    // so we want dicoms per volume/ts in image number sorted order
                    int imageNumber = dicoms[j].getImageNumber();
                    // dicoms may not have a position so use the index instead
                    double positionIndex = j;
                    // find the slice information for this entry
                    if (byImagePosition){
                        positionIndex = dicoms[j].getImagePosition(direction);
                    } else if (bySliceLocation){
                        positionIndex = dicoms[j].getSliceLocation();
                    } 
                    
                    TreeMap<Integer,DICOM> positionDicoms = byPosition.get(positionIndex);
                    if (positionDicoms == null){ 
                        positionDicoms = new TreeMap<Integer,DICOM>();
                        byPosition.put(positionIndex,positionDicoms);
                    }
                    positionDicoms.put(imageNumber, dicoms[j]);
                }
            }

            // collapse the positional sorted dicoms into one array by their positions (volumes)
            DICOM[] dicomsByPositionTimePoint = new DICOM[dicoms.length];
            int count = 0;
            // Flattening in key order lists every copy of the lowest coordinate, by image number,
            // before the next coordinate. Slots left over by null inputs or replaced entries stay
            // null at the tail.
            for(TreeMap<Integer,DICOM> positionData : byPosition.values()) {
               Iterator<DICOM> iter =  positionData.values().iterator();
                   while(iter.hasNext()){
                       dicomsByPositionTimePoint[count++] = iter.next();
                   }
            }

            // now break these out by timepoint 
            // this way the 1,2,3,4 timepoint don't have the 4th spatial
            // location in the 1st timepoint due to out of order reading
            for(int j = 0; j < dicomsByPositionTimePoint.length; j++){
                if (dicomsByPositionTimePoint[j] != null){
                    Vector<DICOM> foundSet = null;
                    // look through the existing volumes for the first one
                    // that does not already contain this slice
                    for(Vector<DICOM> checkSet : sortedByTime.values()) {
                        if (!hasMatchingSlice(checkSet, dicomsByPositionTimePoint[j], direction, 
                                              byImagePosition, bySliceLocation, false)){
                            foundSet = checkSet;
                            break;
                        }
                    }
                    if (foundSet == null){
                        foundSet = new Vector<DICOM>();
                        sortedByTime.put(sortedByTime.size(), foundSet);
                    }
                    foundSet.add(dicomsByPositionTimePoint[j]);
                }
            }

        }

        return sortedByTime;
    }

    public static Collection<DICOM> orderByImageNumber(Vector<DICOM> dicoms){
       // use a sorted set to order the images based on the image number
       TreeMap<Double, DICOM> orderedMap = new TreeMap<Double,DICOM>();
       
       for(DICOM d : dicoms){
           // Dicoms are keyed by image number, so when two share a number only the later one is
           // kept.
           orderedMap.put(new Double(d.getImageNumber()), d);
       }


       return orderedMap.values();
    }

    public static Collection<DICOM> orderByImagePosition(Vector<DICOM> dicoms, String direction){
       // use a sorted set to order the images based on the location
       TreeMap<Double,DICOM> orderedMap = new TreeMap<Double,DICOM>();
       
       for(DICOM d : dicoms){
           // This uses the same plane coordinate as hasValidImagePosition. Unreadable positions
           // read 0.0 and all collide on that one key.
           orderedMap.put(d.getImagePosition(direction), d);
       }


       return orderedMap.values();
    }

    public static Collection<DICOM> orderBySliceLocation(Vector<DICOM> dicoms){

       // use a sorted set to order the images based on the location
       TreeMap<Double,DICOM> orderedMap = new TreeMap<Double,DICOM>();
       
       for(DICOM d : dicoms){
           // Slice locations that are equal, including the 0.0 of a missing tag, keep only the
           // last dicom seen.
           orderedMap.put(d.getSliceLocation(), d);
       }

       return orderedMap.values();
    }

    /*-----------------*\
     | "toString" stuff |
    \*-----------------*/

    @Override
    public String toString() {
        String all = null;
        // In simple mode only the series description is returned, and it may be null. Otherwise
        // each element's toString is put on its own line after the filename, when one is known.
        // With no elements added the result is null.
        if (simpleToString) {
            all = getSeriesDescription();
        } else if (elements != null) {
            all = "";
            if (imageFile != null) {
                all += "Filename: " + getImageFilename() + "\n";
            }
            for (int i=0; i<elements.length; i++) {
                // Elements whose toString returns null are left out rather than printed as the
                // text "null".
                String current = elements[i].toString();
                if (current != null) { all += current + "\n"; }
            }
        }
        return all;
    }
}
