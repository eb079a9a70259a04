/*
 * Holds the header of a NEMA-style text volume description and converts it to and from other
 * header forms. An instance is filled in one of three ways: from a NIFTI or AVW header by the
 * converting constructors, from a text header by readHeader, or through the setters. readHeader
 * parses KEY=value lines, places each per-slice value by the current $VOLUME and $SLICE numbers at
 * (slice-1) + (volume-1) * slices, and then settles the image file and its offset. The
 * ReadableHeader getters repackage the same fields as dimension, type, range and description
 * objects, and writeHeader emits them in the layout readHeader accepts. The has... and
 * offset...Set flags record which optional values were supplied, and getImageRange, getOrigin and
 * getOrientationCertainty choose their results from them.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

/**<p>Title: NEMA</p>
 *
 * <p>Description: Implementation of NEMA specification</p>
 *
 */
public class NEMA implements ReadableHeader {

  /**
   * Image size as columns, rows, slices per volume and volumes; slices * timepoints is the entry
   * count every per-slice array is indexed against.
   */
  private int cols;
  private int rows;
  private int slices;
  private int timepoints;
  /**
   * highBit also carries byte order, because isLittleEndian is true exactly when it equals 7.
   */
  private int bitsStored;
  private int bitsAllocated;
  private int highBit;
  /**
   * Byte offset of the voxel data in imageFile; after a single-file readHeader it is the smallest
   * DATA offset found.
   */
  private int imageOffset;
  /**
   * Per-slice data offsets parallel to multiImageFiles; both are indexed (slice-1) + (volume-1) *
   * slices.
   */
  private int[] multiImageOffsets;

  /**
   * Spacing along columns, rows and slices; TR doubles as the fourth, temporal spacing, as
   * updatePixDims4D and getVoxelDimensions show.
   */
  private double colVec;
  private double rowVec;
  private double sliceVec;
  private double TR;
  private double TE1;
  private double TE2;

  /**
   * Per-slice minimum and maximum from SLICE_MIN and SLICE_MAX lines, laid out like the other
   * per-slice arrays.
   */
  private double[] sliceMins;
  private double[] sliceMaxs;

  /**
   * Origin as a distance, not in voxels: a voxel coordinate times the spacing of the axis whose
   * letter sits at that index of orientationString; getOrigin divides it back.
   */
  private double offsetX;
  private double offsetY;
  private double offsetZ;

  /**
   * imageMin and imageMax describe the data range, while displayMin and displayMax hold the
   * viewing window.
   */
  private double imageMin;
  private double imageMax;
  private double displayMin;
  private double displayMax;

  /**
   * Slope per slice, honoured when hasSlicewiseDataScales is set; otherwise globalDataScale covers
   * every slice.
   */
  private float[] dataScales;
  private float globalDataScale;

  /**
   * Intercepts per slice, with the same layout and flag rules as dataScales.
   */
  private float[] dataScaleOffsets;
  private float globalDataScaleOffset;

  /**
   * Written space-separated as the COSINES key, only when Header.specialFlagDTI is set.
   */
  private float[] dtiCosines;
  /**
   * Built from IMAGE_POSITION values by Header.makeSliceSpacing; isVariableSliceSpacing compares
   * neighbouring entries.
   */
  private float[] sliceSpacing;

  /**
   * Repetition time for each volume, allocated by readHeader only when there is more than one
   * volume; cumulativeTimes holds each volume's start time.
   */
  private float[] volumeTimes;
  private float[] cumulativeTimes;

  /**
   * The positions of the letters X, Y and Z in orientationString pick colVec, rowVec or sliceVec
   * in every origin conversion.
   */
  private String orientationString;
  private String spatialUnits;
  /**
   * updateDataType stores SIGNED, UNSIGNED, IEEE_FLOAT or UNKNOWN here; readHeader stores whatever
   * PIXEL_REPRESENTATION says, and getByteTypeValue turns it back into a code.
   */
  private String byteType;
  private String patientName;
  private String patientNumber;
  private String scanDate;
  private String description = "";
  private String dtiSeriesDes;
  private String dtiSeqName;

  /**
   * Non-null only when readHeader found different files for the first two DATA entries, or a
   * caller set it; hasMultiImageFilenames tests exactly this.
   */
  private URI[] multiImageFiles;
  private URI imageFile;

  /**
   * Raised by the matching setters and not lowered anywhere in this class; they tell readHeader,
   * writeHeader and getImageRange which scaling values were supplied.
   */
  private boolean hasGlobalDataScale;
  private boolean hasSlicewiseDataScales;
  private boolean hasGlobalDataScaleOffset;
  private boolean hasSlicewiseDataScaleOffsets;
  private boolean hasSliceMins;
  private boolean hasSliceMaxs;

  /**
   * Raised by setOffsetX/Y/Z and, for orientation, by an ORIENTATION line; readHeader clears all
   * four before parsing.
   */
  private boolean offsetXSet;
  private boolean offsetYSet;
  private boolean offsetZSet;
  private boolean orientationSet;

  /**
   * readHeader requires this exact text as the first line and throws for any other.
   */
  public static final String magicNumber = "NEMA01";
  public static final Coordinate SN_ORIGIN = new Coordinate(128.0, 106.0, 88.0);
  public static final String PREFERRED_EXTENSION = "des";

  /**
   * String fields start empty rather than null, so getters, toString and writeHeader print empty
   * text for values never set.
   */
  public NEMA() {
    scanDate = "";
    patientNumber = "";
    patientName = "";
    byteType = "";
    spatialUnits = "";
    orientationString = "";
  }

  /**
   * Copies every primitive and string field and gives each array a fresh copy, so editing an array
   * of the copy leaves this header's arrays untouched; the URI elements are shared, and
   * java.net.URI objects are immutable.
   */
  public Object clone() {

    NEMA nema = new NEMA();
    nema.cols = cols;
    nema.rows = rows;
    nema.slices = slices;
    nema.timepoints = timepoints;
    nema.bitsStored = bitsStored;
    nema.bitsAllocated = bitsAllocated;
    nema.highBit = highBit;
    nema.imageOffset = imageOffset;
    if (multiImageOffsets != null) {
      nema.multiImageOffsets = new int[multiImageOffsets.length];
      for (int i = 0; i < multiImageOffsets.length; i++) {
        nema.multiImageOffsets[i] = multiImageOffsets[i];
      }
    }
    nema.colVec = colVec;
    nema.rowVec = rowVec;
    nema.sliceVec = sliceVec;
    nema.TR = TR;
    nema.TE1 = TE1;
    nema.TE2 = TE2;
    if (sliceMins != null) {
      nema.sliceMins = new double[sliceMins.length];
      for (int i = 0; i < sliceMins.length; i++) {
        nema.sliceMins[i] = sliceMins[i];
      }
    }
    if (sliceMaxs != null) {
      nema.sliceMaxs = new double[sliceMaxs.length];
      for (int i = 0; i < sliceMaxs.length; i++) {
        nema.sliceMaxs[i] = sliceMaxs[i];
      }
    }
    nema.offsetX = offsetX;
    nema.offsetY = offsetY;
    nema.offsetZ = offsetZ;
    nema.imageMin = imageMin;
    nema.imageMax = imageMax;
    nema.displayMin = displayMin;
    nema.displayMax = displayMax;
    if (dataScales != null) {
      nema.dataScales = new float[dataScales.length];
      for (int i = 0; i < dataScales.length; i++) {
        nema.dataScales[i] = dataScales[i];
      }
    }
    if (dataScaleOffsets != null) {
      nema.dataScaleOffsets = new float[dataScaleOffsets.length];
      for (int i = 0; i < dataScaleOffsets.length; i++) {
        nema.dataScaleOffsets[i] = dataScaleOffsets[i];
      }
    }
    nema.globalDataScale = globalDataScale;
    nema.globalDataScaleOffset = globalDataScaleOffset;
    nema.orientationString = orientationString;
    nema.spatialUnits = spatialUnits;
    nema.imageFile = imageFile;
    if (multiImageFiles != null) {
      nema.multiImageFiles = new URI[multiImageFiles.length];
      for (int i = 0; i < multiImageFiles.length; i++) {
        nema.multiImageFiles[i] = multiImageFiles[i];
      }
    }
    nema.byteType = byteType;
    nema.patientName = patientName;
    nema.patientNumber = patientNumber;
    nema.scanDate = scanDate;
    nema.description = description;
    nema.hasGlobalDataScale = hasGlobalDataScale;
    nema.hasSlicewiseDataScales = hasSlicewiseDataScales;
    nema.hasGlobalDataScaleOffset = hasGlobalDataScaleOffset;
    nema.hasSlicewiseDataScaleOffsets = hasSlicewiseDataScaleOffsets;
    nema.hasSliceMins = hasSliceMins;
    nema.hasSliceMaxs = hasSliceMaxs;
    nema.offsetXSet = offsetXSet;
    nema.offsetYSet = offsetYSet;
    nema.offsetZSet = offsetZSet;
    nema.orientationSet = orientationSet;
    // Array clone gives the same element-by-element copy as the loops above in a single call.
    nema.sliceSpacing = (sliceSpacing == null ? null : (float[]) sliceSpacing.clone());
    nema.volumeTimes = (volumeTimes == null ? null : (float[]) volumeTimes.clone());
    nema.cumulativeTimes = (cumulativeTimes == null ? null : (float[]) cumulativeTimes.clone());
    return nema;
  }

  /**
   * Copies a NIfTI header: dim and pixdim entries 1 to 4 become columns, rows, slices and volumes
   * with their spacings, and scaling, window, units and datatype follow.
   */
  public NEMA(NIFTI nifti) {
    this();

    cols = nifti.getDim(1);
    rows = nifti.getDim(2);
    slices = nifti.getDim(3);
    timepoints = nifti.getDim(4);

    colVec = nifti.getPixDim(1);
    rowVec = nifti.getPixDim(2);
    sliceVec = nifti.getPixDim(3);
    TR = nifti.getPixDim(4);

    Coordinate coordinate = new Coordinate();

    // A positive qform code means the NIfTI header carries a usable orientation; otherwise, or
    // when the derived string is invalid, the default NIfTI orientation is used, no offset flag is
    // raised, and getOrigin falls back to the volume centre.
    if (nifti.getQFormCode() > 0) {
      orientationString = nifti.getOrientation(coordinate);
      if (Orientation.isValidOrientationString(orientationString)) {
        double[] pixDims = {
            nifti.getPixDim(1), nifti.getPixDim(2), nifti.getPixDim(3)};
        // getOrientation left the origin in voxels in coordinate; multiplying by the absolute
        // spacing of the axis holding each letter gives a distance, e.g. X at index 1 with
        // pixdim[2] = 2.0 and voxel origin 45 gives offsetX 90.
        setOffsetX(coordinate.xDbl *
                   Math.abs(pixDims[orientationString.indexOf("X")]));
        setOffsetY(coordinate.yDbl *
                   Math.abs(pixDims[orientationString.indexOf("Y")]));
        setOffsetZ(coordinate.zDbl *
                   Math.abs(pixDims[orientationString.indexOf("Z")]));
      }
      else {
        orientationString = Orientation.getDefaultOrientation("NIFTI");
      }
    }
    else {
      orientationString = Orientation.getDefaultOrientation("NIFTI");
    }

    imageOffset = (int) nifti.getVoxOffset();
    float scale = nifti.getDataSlope();
    // In NIfTI a slope of 0 means unscaled data, so it becomes 1 instead of zeroing every voxel
    // once scaling is applied.
    if (scale == 0) {
      scale = 1;
    }
    setGlobalDataScale(scale);
    setGlobalDataScaleOffset(nifti.getDataIntercept());

    // The calibration range becomes the display window; imageMin and imageMax are not set here and
    // stay 0.
    displayMax = nifti.getCalMax();
    displayMin = nifti.getCalMin();

    // Parse the description
    description = new String(nifti.getDescription());

    // Update the spatial units
    updateSpatialUnits(nifti.getUnits());

    // Update the byte type, bits allocated, and bits per pixel
    // (dt holds the NIfTI datatype code)
    short dt = nifti.getDataType();
    // Each NIfTI datatype code sets both bit counts to that type's width, e.g. 16 (32-bit float)
    // gives 32 and 128 (RGB) gives 24; any code not listed gives 0 bits.
    if (dt == 2) {
      bitsAllocated = 8;
      bitsStored = 8;
      byteType = ImageType.getByteTypeString(3);
    }
    else if (dt == 4) {
      bitsAllocated = 16;
      bitsStored = 16;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 8) {
      bitsAllocated = 32;
      bitsStored = 32;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 16) {
      bitsAllocated = 32;
      bitsStored = 32;
      byteType = ImageType.getByteTypeString(4);
    }
    else if (dt == 32) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(5);
    }
    else if (dt == 64) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(4);
    }
    else if (dt == 128) {
      bitsAllocated = 24;
      bitsStored = 24;
      byteType = ImageType.getByteTypeString(6);
    }
    else if (dt == 256) {
      bitsAllocated = 8;
      bitsStored = 8;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 512) {
      bitsAllocated = 16;
      bitsStored = 16;
      byteType = ImageType.getByteTypeString(3);
    }
    else if (dt == 768) {
      bitsAllocated = 32;
      bitsStored = 32;
      byteType = ImageType.getByteTypeString(3);
    }
    else if (dt == 1024) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 1280) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(3);
    }
    else if (dt == 1536) {
      bitsAllocated = 128;
      bitsStored = 128;
      byteType = ImageType.getByteTypeString(4);
    }
    else if (dt == 1792) {
      bitsAllocated = 128;
      bitsStored = 128;
      byteType = ImageType.getByteTypeString(5);
    }
    else if (dt == 2048) {
      bitsAllocated = 256;
      bitsStored = 256;
      byteType = ImageType.getByteTypeString(5);
    }
    else {
      bitsAllocated = 0;
      bitsStored = 0;
      byteType = ImageType.getByteTypeString(0);
    }
  }

  /**
   * Copies an Analyze-style AVW header; spacings are stored as absolute values so a mirrored axis
   * still has a positive size.
   */
  public NEMA(AVW avw) {
    this();

    /////////////
    // Dimensions
    /////////////
    cols = avw.getDim(1);
    rows = avw.getDim(2);
    slices = avw.getDim(3);
    timepoints = avw.getDim(4);

    //////////////////////
    // Voxel/Pixel Spacing
    //////////////////////
    colVec = Math.abs(avw.getPixDim(1));
    rowVec = Math.abs(avw.getPixDim(2));
    sliceVec = Math.abs(avw.getPixDim(3));
    TR = avw.getPixDim(4);

    ///////////////////
    // Orientation data
    ///////////////////
    // Renew orientation String.
    orientationString = avw.getOrientation(true);
    if (Orientation.isValidOrientationString(orientationString)) {
      // (Valid orientation must have been set for reliable
      // origin comparison.)
      double[] pixDims = {
          avw.getPixDim(1), avw.getPixDim(2), avw.getPixDim(3)};
      // A zero origin is treated as absent and leaves that offset unset; otherwise the 1-based
      // origin voxel is made 0-based before scaling, so origin 46 with spacing 2.0 gives (46-1) *
      // 2.0 = 90.
      if (avw.getOriginX() != 0) {
        setOffsetX((avw.getOriginX() - 1) *
            Math.abs(pixDims[orientationString.indexOf("X")]));
      }
      if (avw.getOriginY() != 0) {
        setOffsetY((avw.getOriginY() - 1) *
            Math.abs(pixDims[orientationString.indexOf("Y")]));
      }
      if (avw.getOriginZ() != 0) {
        setOffsetZ((avw.getOriginZ() - 1) *
            Math.abs(pixDims[orientationString.indexOf("Z")]));
      }
    }
    else {
      // Unlike the NIfTI path, the fallback here is the NEMA default orientation.
      orientationString = Orientation.getDefaultOrientation("NEMA");
    }

    /////////////////
    // Image Metadata
    /////////////////
    spatialUnits = new String(avw.getVoxUnits());
    patientNumber = new String(avw.getScanNum());
    patientName = new String(avw.getPatientID());
    scanDate = new String(avw.getExpTime()) + " " +
               new String(avw.getExpDate());
    description = new String(avw.getDescription());

    //////////////////////
    // Image Offset/Scales
    //////////////////////
    imageOffset = (int) avw.getVoxOffset();
    // AVW values arrive unscaled, so slope 1 and intercept 0 are recorded as global values, which
    // also raises both has-global flags.
    setGlobalDataScale(1);
    setGlobalDataScaleOffset(0);
    imageMax = avw.getGlobalMax();
    imageMin = avw.getGlobalMin();
    displayMax = avw.getCalMax();
    displayMin = avw.getCalMin();

    ///////////
    // Data type
    ///////////
    short dt = avw.getDataType();
    // This switch matches the NIfTI one for codes 2 through 128; the larger NIfTI codes are not
    // recognised here and give 0 bits.
    if (dt == 2) {
      bitsAllocated = 8;
      bitsStored = 8;
      byteType = ImageType.getByteTypeString(3);
    }
    else if (dt == 4) {
      bitsAllocated = 16;
      bitsStored = 16;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 8) {
      bitsAllocated = 32;
      bitsStored = 32;
      byteType = ImageType.getByteTypeString(2);
    }
    else if (dt == 16) {
      bitsAllocated = 32;
      bitsStored = 32;
      byteType = ImageType.getByteTypeString(4);
    }
    else if (dt == 32) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(5);
    }
    else if (dt == 64) {
      bitsAllocated = 64;
      bitsStored = 64;
      byteType = ImageType.getByteTypeString(4);
    }
    else if (dt == 128) {
      bitsAllocated = 24;
      bitsStored = 24;
      byteType = ImageType.getByteTypeString(6);
    }
    else {
      bitsAllocated = 0;
      bitsStored = 0;
      byteType = ImageType.getByteTypeString(0);
    }
  }

  //////////
  // Updates
  //////////
  public void updateDims4D(int x, int y, int z, int t) {
    // Only the four counts change; per-slice arrays already stored keep their old length.
    cols = x;
    rows = y;
    slices = z;
    timepoints = t;
  }

  public void updatePixDims4D(double x, double y, double z, double t) {
    // The fourth spacing t lands in TR, the temporal spacing.
    colVec = x;
    rowVec = y;
    sliceVec = z;
    TR = t;
  }

  /**
   * The maximum comes first in the argument list, the reverse of the field order.
   */
  public void updateDisplayRange(double dmax, double dmin) {
    displayMin = dmin;
    displayMax = dmax;
  }

  public void updateMaxMin(double max, double min) {
    imageMin = min;
    imageMax = max;
  }

  ///////////////////
  // Orientation data
  ///////////////////
  public void updateOrigin(String orientation, double x, double y, double z) {
    // Takes the origin in voxels and stores distances, the inverse of getOrigin: with Y at index 1
    // and rowVec 3.0, y = 32 gives offsetY 96. Upper-casing lets lower-case strings validate;
    // fields are assigned directly, so the offset...Set flags stay as they were, and an invalid
    // orientation changes nothing.
    orientation = orientation.toUpperCase();
    if (Orientation.isValidOrientationString(orientation)) {
      double[] pixDims = {colVec, rowVec, sliceVec};
      offsetX = x * Math.abs(pixDims[orientation.indexOf("X")]);
      offsetY = y * Math.abs(pixDims[orientation.indexOf("Y")]);
      offsetZ = z * Math.abs(pixDims[orientation.indexOf("Z")]);
    }
  }

  public void updateDataType( int numBytesPerVoxel, int byteTypeVal,
                             boolean isLittleEndian) {
    // Bits come from bytes * 8 and stored equals allocated; codes 2, 3 and 4 become the strings
    // getByteTypeValue maps back to the same codes, so the two round-trip.
    bitsAllocated = numBytesPerVoxel * 8;
    bitsStored = bitsAllocated;
    if (byteTypeVal == 2) {
      byteType = "SIGNED";

    }
    else if (byteTypeVal == 3) {
      byteType = "UNSIGNED";
    }
    else if (byteTypeVal == 4) {
      byteType = "IEEE_FLOAT";
    }
    else {
      byteType = "UNKNOWN";
    }
    // Byte order is recorded in highBit: 2-byte little-endian data gets 7, big-endian gets 15, and
    // isLittleEndian reads the choice back.
    highBit = isLittleEndian ? 7 : (bitsStored-1);
  }

  public void updateSpatialUnits(int units) {
    // Only the low two bits are read, which hold the NIfTI spatial unit; time units in higher bits
    // are ignored, so 10 (mm plus seconds) & 3 = 2 gives mm. The strings are the ones
    // getVoxelDimensions searches for.
    if ((units & 3) == 2) {
      spatialUnits = "mm";
    }
    else if ((units & 3) == 1) {
      spatialUnits = "met";
    }
    else if ((units & 3) == 3) {
      spatialUnits = "mic";
    }
    else {
      spatialUnits = "";
    }
  }

  //////////////////
  // Get/Set methods
  //////////////////
  public void setImageMin( double imageMin) {
    this.imageMin = imageMin;
  }

  public double getImageMin() {
    return imageMin;
  }

  public void setImageMax( double imageMax) {
    this.imageMax = imageMax;
  }

  public double getImageMax() {
    return imageMax;
  }

  public void setDisplayMin( double displayMin) {
    this.displayMin = displayMin;
  }

  public double getDisplayMin() {
    return displayMin;
  }

  public void setDisplayMax( double displayMax) {
    this.displayMax = displayMax;
  }

  public double getDisplayMax() {
    return displayMax;
  }

  public void setDescription( String description) {
    this.description = description;
  }

  public void setPatientName( String patientName) {
    this.patientName = patientName;
  }

  public String getPatientName() {
    return patientName;
  }

  public void setPatientNumber( String patientNumber) {
    this.patientNumber = patientNumber;
  }

  public String getPatientNumber() {
    return patientNumber;
  }

  public void setScanDate( String scanDate) {
    this.scanDate = scanDate;
  }

  public String getScanDate() {
    return scanDate;
  }

  public void setMultiImageOffsets( int[] offsets) {
    // The caller's array is stored as it is; writeHeader indexes it per slice, so it needs slices
    // * timepoints entries when multi-file pointers are written.
    multiImageOffsets = offsets;
  }

  public int[] getMultiImageOffsets() {
    return multiImageOffsets;
  }

  public void setMultiImageFiles( URI[] files) {
    multiImageFiles = files;
  }

  public URI[] getMultiImageFiles() {
    return multiImageFiles;
  }

  public float[] getSliceSpacing() {
    return sliceSpacing;
  }

  public float[] getVolumeTiming() {
    return volumeTimes;
  }

  /**
   * Each spacing is compared with the one before it, relative to the later value: 2.0 then 2.2
   * gives 0.2 / 2.2, about 0.09, above 0.05, so spacing counts as variable. Null or fewer than two
   * entries give false.
   */
  public boolean isVariableSliceSpacing() {
    if (sliceSpacing != null) {
      for (int i = 1; i < sliceSpacing.length; i++) {
        // A change of more than 5% in spacing counts as variable.
        if (Math.abs(sliceSpacing[i]-sliceSpacing[i-1])/
            Math.abs(sliceSpacing[i]) > 0.05) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses the same 5% test as isVariableSliceSpacing, but an entry of 0 is skipped rather than
   * divided by, so a zero entry alone never makes timing variable.
   */
  public boolean isVariableVolumeTiming() {
    if (volumeTimes != null) {
      for (int i = 1; i < volumeTimes.length; i++) {
        // A change of more than 5% in timing counts as variable.
        if (volumeTimes[i] != 0 
            && Math.abs(volumeTimes[i]-volumeTimes[i-1])/
            Math.abs(volumeTimes[i]) > 0.05) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each volume's start time is the sum of all earlier repetition times, so {2, 2, 3} becomes {0,
   * 2, 4}; with volumeTimes null, cumulativeTimes is left as it was.
   */
  public void makeCumulativeTimes() {
    float t = 0;
    if (volumeTimes != null) {
      cumulativeTimes = new float[volumeTimes.length];
      for (int i = 0; i < volumeTimes.length; i++) {
        cumulativeTimes[i] = t;
        t+= volumeTimes[i];
      }
    }
  }

  public float[] getCumulativeTimes() {
    return cumulativeTimes;
  }

  public boolean hasMultiImageFilenames() {
    return multiImageFiles != null;
  }

  public void clearMultiImageFileState() {
    // Only the file list is dropped, and multiImageOffsets stay; hasMultiImageFilenames then
    // reports false, so writeHeader writes computed single-file offsets.
    multiImageFiles = null;
  }

  public String getImageFilename() {
    return Utilities.getName(imageFile);
  }

  public URI getImageFile() {
    return imageFile;
  }

  public void setImageFile( URI filename) {
    imageFile = filename;
  }

  public void setSpatialUnits( String spatialUnits) {
    this.spatialUnits = spatialUnits;
  }

  public String getSpatialUnits() {
    return spatialUnits;
  }

  public void setOrientationString( String orientationString) {
    this.orientationString = orientationString;
  }

  public String getOrientationString() {
    return orientationString;
  }

  public void setOffsetZ( double offsetZ) {
    // Setting an offset raises its flag; getOrigin and getOrientationCertainty use the offsets
    // only once all three flags are up.
    this.offsetZ = offsetZ;
    offsetZSet = true;
  }

  public boolean allOffsetsSet() {
    return offsetXSet && offsetYSet && offsetZSet;
  }

  public double getOffsetZ() {
    return offsetZ;
  }

  public void setOffsetY( double offsetY) {
    this.offsetY = offsetY;
    offsetYSet = true;
  }

  public double getOffsetY() {
    return offsetY;
  }

  public void setOffsetX( double offsetX) {
    this.offsetX = offsetX;
    offsetXSet = true;
  }

  public double getOffsetX() {
    return offsetX;
  }

  public boolean hasSliceMins() {
    return hasSliceMins;
  }

  public boolean hasSliceMaxs() {
    return hasSliceMaxs;
  }

  public void setSliceMaxs( double[] sliceMaxs) {
    // The array reference is stored as it is, which lets readHeader register an array first and
    // fill it in place afterwards.
    this.sliceMaxs = sliceMaxs;
    hasSliceMaxs = true;
  }

  public double[] getSliceMaxs() {
    return sliceMaxs;
  }

  public void setSliceMins( double[] sliceMins) {
    this.sliceMins = sliceMins;
    hasSliceMins = true;
  }

  public double[] getSliceMins() {
    return sliceMins;
  }

  public void setGlobalDataScale( float globalDataScale) {
    // Once this flag is up, readHeader ignores later per-slice DATA_SCALE lines and writeHeader
    // writes only the global value; getImageRange still prefers per-slice scales when both exist.
    this.globalDataScale = globalDataScale;
    hasGlobalDataScale = true;
  }

  public float getGlobalDataScale() {
    return globalDataScale;
  }

  public void setGlobalDataScaleOffset( float globalDataScaleOffset) {
    this.globalDataScaleOffset = globalDataScaleOffset;
    hasGlobalDataScaleOffset = true;
  }

  public float getGlobalDataScaleOffset() {
    return globalDataScaleOffset;
  }

  public void setDataScales( float[] dataScales) {
    // Expected to hold slices * timepoints slopes laid out (slice-1) + (volume-1) * slices; the
    // reference is kept, not copied.
    this.dataScales = dataScales;
    hasSlicewiseDataScales = true;
  }

  public float[] getDataScales() {
    return dataScales;
  }

  public void setDataScaleOffsets( float[] dataScaleOffsets) {
    this.dataScaleOffsets = dataScaleOffsets;
    hasSlicewiseDataScaleOffsets = true;
  }

  public float[] getDataScaleOffsets() {
    return dataScaleOffsets;
  }

  public void setTE1( double te) {
    TE1 = te;
  }

  public double getTE1() {
    return TE1;
  }

  public void setTE2( double te) {
    TE2 = te;
  }

  public double getTE2() {
    return TE2;
  }

  public void setTR( double tr) {
    // TR is also the fourth spacing reported by getVoxelDimensions and written as
    // REPETITION_TIME1.
    TR = tr;
  }

  public double getTR() {
    return TR;
  }

  public void setSliceVec( double sliceVec) {
    this.sliceVec = sliceVec;
  }

  public double getSliceVec() {
    return sliceVec;
  }

  public void setRowVec( double rowVec) {
    this.rowVec = rowVec;
  }

  public double getRowVec() {
    return rowVec;
  }

  public void setColVec( double colVec) {
    this.colVec = colVec;
  }

  public double getColVec() {
    return colVec;
  }

  public int getImageOffset() {
    return imageOffset;
  }

  public void setImageOffset( int imageOffset) {
    this.imageOffset = imageOffset;
  }

  public int getHighBit() {
    return highBit;
  }

  public void setHighBit( int highBit) {
    this.highBit = highBit;
  }

  public int getBitsAllocated() {
    return bitsAllocated;
  }

  public void setBitsAllocated( int bitsAllocated) {
    this.bitsAllocated = bitsAllocated;
  }

  public void setBitsStored( int bitsStored) {
    this.bitsStored = bitsStored;
  }

  public int getBitsStored() {
    return bitsStored;
  }

  public void setByteType( String byteType) {
    this.byteType = byteType;
  }

  public String getByteType() {
    return byteType;
  }

  public void setCols( int cols) {
    this.cols = cols;
  }

  public int getCols() {
    return cols;
  }

  public void setRows( int rows) {
    this.rows = rows;
  }

  public int getRows() {
    return rows;
  }

  public void setSlices( int slices) {
    this.slices = slices;
  }

  public int getSlices() {
    return slices;
  }

  public void setTimepoints( int timepoints) {
    this.timepoints = timepoints;
  }

  public int getTimepoints() {
    return timepoints;
  }

  public int getNumBytesPerVoxel() {
    // Integer division keeps whole bytes only: 24 bits gives 3, and 12 bits gives 1.
    return bitsAllocated / 8;
  }

  public int getByteTypeValue() {
    // Reverses updateDataType's mapping and also accepts IEEE as a float type; any other text,
    // including UNKNOWN or empty, yields 0.
    if (byteType.equals("SIGNED")) {
      return 2;
    }
    else if(byteType.equals("UNSIGNED")) {
      return 3;
    }
    else if(byteType.equals("IEEE")) {
      return 4;
    }
    else if (byteType.equals("IEEE_FLOAT")) {
      return 4;
    }
    return 0;
  }

  public boolean isLittleEndian() {
    // Byte order is read from highBit alone, so 8-bit data reports little-endian in both orders,
    // because bitsStored - 1 is also 7.
    return (highBit == 7);
  }

  public boolean hasSlicewiseDataScales() {
    return hasSlicewiseDataScales;
  }

  public boolean hasGlobalDataScale() {
    return hasGlobalDataScale;
  }

  public boolean hasSlicewiseDataScaleOffsets() {
    return hasSlicewiseDataScaleOffsets;
  }

  public boolean hasGlobalDataScaleOffset() {
    return hasGlobalDataScaleOffset;
  }

  ////////////
  // Utilities
  ////////////
  public String toString() {
    // Lists the fields as key lines plus file and scaling notes; the output has no NEMA01 first
    // line and uses spaced or ':' separators, so readHeader would reject it, which makes it a
    // display summary only.
    String info = "";
    // At least one and at most five decimals: 2 prints as 2.0, and 0.9375 prints as 0.9375.
    DecimalFormat df = new DecimalFormat("0.0####");

    info += "TOTAL_VOLUMES = " + timepoints + "\n";
    info += "TOTAL_SCANS = " + slices + "\n";
    info += "PATIENT_NAME: \"" + patientName + "\"\n";
    info += "PATIENT_NUMBER: \"" + patientNumber + "\"\n";
    info += "SCAN_DATE: \"" + scanDate + "\"\n";
    info += "DESCRIPTION: \"" + description + "\"\n";
    info += "ROWS = " + rows + "\n";
    info += "COLUMNS = " + cols + "\n";
    info += "REPETITION_TIME1 = " + TR + "\n";
    info += "ECHO1_TIME = " + TE1 + "\n";
    info += "ECHO2_TIME = " + TE2 + "\n";
    info += "ROWVEC = " + df.format(rowVec) + "\n";
    info += "COLVEC = " + df.format(colVec) + "\n";
    info += "SLICEVEC = " + df.format(sliceVec) + "\n";
    info += "ORIENTATION: \"" + orientationString + "\"\n";
    info += "XOFFSET = " + offsetX + "\n";
    info += "YOFFSET = " + offsetY + "\n";
    info += "ZOFFSET = " + offsetZ + "\n";
    info += "IMAGE_MAX = " + df.format(imageMax) + "\n";
    info += "IMAGE_MIN = " + df.format(imageMin) + "\n";
    info += "DISPLAY_MAX = " + df.format(displayMax) + "\n";
    info += "DISPLAY_MIN = " + df.format(displayMin) + "\n";
    info += "SPATIAL_UNITS: \"" + spatialUnits + "\"\n" ;
    info += "PIXEL_REPRESENTATION: \"" + byteType + "\"\n";
    info += "BITS_ALLOCATED = " + bitsAllocated + "\n";
    info += "BITS_STORED = " + bitsStored + "\n";
    info += "HIGH_BIT = " + highBit + "\n\n";
    info += "Image File Reference: " + "\"" + getImageFilename() + "\" (" +
           (multiImageFiles != null ? "Multiple Image Files" : "Single Image File") + ")\n";
    info += "Image Offset = " + imageOffset + "\n";
    // Global is reported whenever a global scale exists, even when per-slice scales were also set.
    info += "Data Scales: " +
            ((hasGlobalDataScale || hasSlicewiseDataScales) ?
               "Contains Data Scales" : "None") +
            ((hasGlobalDataScale || hasSlicewiseDataScales) ?
               (hasGlobalDataScale ? " (Global)" : " (Slicewise)") : "\n");

    return info;
  }

  public String getAllDescriptiveData() {
    return "" + patientName + "  " + patientNumber + "  " + scanDate + "\n";
  }

  public String getDescription() {
    return description;
  }

  public String getImageID() {
    return patientNumber + " " + patientName;
  }

  public String getImageTime() {
    return scanDate;
  }

  public String getPreferredFileExtension() {
    return PREFERRED_EXTENSION;
  }

  public void readHeader(File realFile, File externalFile) throws Exception {
    // Reads through the file's URI, so local files and URIs share one parser.
    readHeader(realFile.toURI(), externalFile);
  }

  /**
   * Parses a text header line by line: every key test is an independent if, and line order matters
   * only through the running volume and slice numbers and through TOTAL_VOLUMES and TOTAL_SCANS,
   * which must come before any per-slice key because they size the arrays.
   */
  public void readHeader(URI source, File externalFile) throws Exception {
    BufferedReader br = null;
    try {

      // The URI parts of the header are kept so each DATA name resolves beside it with the same
      // scheme, user, host and port.
      String scheme = source.getScheme();
      String userinfo = source.getUserInfo();
      String host = source.getHost();
      int port = source.getPort();
      String path = source.getPath();
      // The folder is everything before the last '/' of the path, so /data/run1/scan.des gives
      // /data/run1.
      String basePath = path.substring(0, path.lastIndexOf("/"));

      br = Utilities.getReader(source);
      String line = br.readLine();

      // Clearing these flags keeps values from an earlier read on this object from counting for
      // this one.
      orientationSet = false;
      offsetZSet = false;
      offsetYSet = false;
      offsetXSet = false;

      URI[] dataFiles = null;
      float[] scales = null;
      float[] offsets = null;
      float[] imagePositions = null;
      double[] sliceMax = null;
      double[] sliceMin = null;
      int[] offsetValues = null;
      // volume and scan hold the latest $VOLUME and $SLICE numbers, which are 1-based; both start
      // at 0, which the scale keys read as the global case.
      int totalVolumes = 0, totalScans = 0, volume = 0, scan = 0;

      // The loop starts on this same first line, so the magic line is also tested against every
      // key and matches none.
      if (line.equals(NEMA.magicNumber)) {
        while (line != null) {
          if (line.startsWith("TOTAL_VOLUMES")) {
            setTimepoints(Integer.parseInt(line.substring(line.indexOf('=') + 1)));
            totalVolumes = getTimepoints();
            // Per-volume times are kept only for multi-volume data; with one volume, TR alone
            // holds the repetition time.
            if (totalVolumes > 1) {
              volumeTimes = new float[totalVolumes];
            }
          }
          if (line.startsWith("$VOLUME")) {
            volume = Integer.parseInt(line.substring(line.indexOf('=') + 1));
          }
          if (line.startsWith("TOTAL_SCANS")) {
            setSlices(Integer.parseInt(line.substring(line.indexOf('=') + 1)));
            totalScans = getSlices();
          }
          // If quotes are used assume they are done
          // consistently (whole string within quotes.)
          if (line.startsWith("PATIENT_NAME")) {
            // A quoted value is taken between the first and last double quote, so PATIENT_NAME="A
            // B" gives A B; without quotes everything after '=' is kept.
            if (line.indexOf('"') != -1) {
              setPatientName(line.substring(line.indexOf('"') + 1,line.lastIndexOf('"')));
            }
            else {
              setPatientName(line.substring(line.indexOf('=') + 1));
            }
          }
          if (line.startsWith("PATIENT_NUMBER")) {
            if (line.indexOf('"') != -1) {
              setPatientNumber(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
            }
            else {
              setPatientNumber(line.substring(line.indexOf('=') + 1));
            }
          }
          // SCANDATE is the key writeHeader emits; toString's SCAN_DATE spelling would not match
          // it.
          if (line.startsWith("SCANDATE")) {
            if (line.indexOf('"') != -1) {
              setScanDate(line.substring(line.indexOf('"') + 1,line.lastIndexOf('"')));
            }
            else {
              setScanDate(line.substring(line.indexOf('=') + 1));
            }
          }
          if (line.startsWith("DESCRIPTION")) {
            if (line.indexOf('"') != -1) {
              setDescription(line.substring(line.indexOf('"') + 1,line.lastIndexOf('"')));
            }
            else {
              setDescription(line.substring(line.indexOf('=') + 1));
            }
          }
          // Read offset values (used for origin)
          if (line.startsWith("XOFFSET")) {
            offsetXSet = true;
            setOffsetX(Double.parseDouble(line.substring(line.indexOf('=') + 1)));
          }
          if (line.startsWith("YOFFSET")) {
            offsetYSet = true;
            setOffsetY(Double.parseDouble(line.substring(line.indexOf('=') + 1)));
          }
          if (line.startsWith("ZOFFSET")) {
            offsetZSet = true;
            setOffsetZ(Double.parseDouble(line.substring(line.indexOf('=') + 1)));
          }
          if (line.startsWith("ROWS")) {
            setRows(Integer.parseInt(line.substring(line.indexOf('=') + 1)));
          }
          if (line.startsWith("COLUMNS")) {
            setCols(Integer.parseInt(line.substring(line.indexOf('=') + 1)));
          }
          // The three vector lines share writeHeader's layout, and each keeps only its own slot:
          // ROWVEC=2.0,0.0,0.0 takes the text before the first comma, COLVEC=0.0,2.0,0.0 the text
          // between the first and last comma, and SLICEVEC=0.0,0.0,3.0 the text after the last
          // comma.
          if (line.startsWith("ROWVEC")) {
            setRowVec(Double.parseDouble(line.substring(line.indexOf('=') + 1,line.indexOf(','))));
          }
          if (line.startsWith("COLVEC")) {
            setColVec(Double.parseDouble(line.substring(line.indexOf(',') + 1,line.lastIndexOf(','))));
          }
          if (line.startsWith("SLICEVEC")) {
            setSliceVec(Double.parseDouble(line.substring(line.lastIndexOf(',') + 1)));
          }
          // The text after '=' is stored without checks; its validity is tested only where the
          // origin and certainty are computed.
          if (line.startsWith("ORIENTATION")) {
            orientationSet = true;
            setOrientationString(line.substring(line.indexOf('=') + 1));
          }
          if (line.startsWith("BITS_ALLOCATED")) {
            setBitsAllocated(Integer.parseInt(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("BITS_STORED")) {
            setBitsStored(Integer.parseInt(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("HIGH_BIT")) {
            setHighBit(Integer.parseInt(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("PIXEL_REPRESENTATION")) {
            setByteType(line.substring(line.indexOf('=') + 1));
          }
          if (line.startsWith("IMAGE_MIN")) {
            setImageMin(Double.parseDouble(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("IMAGE_MAX")) {
            setImageMax(Double.parseDouble(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("DISPLAY_MIN")) {
            setDisplayMin(Double.parseDouble(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("DISPLAY_MAX")) {
            setDisplayMax(Double.parseDouble(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("SPATIAL_UNITS")) {
            setSpatialUnits(line.substring(line.indexOf('=') + 1));
          }
          // The prefix also matches REPETITION_TIME1 as written by writeHeader. TR takes only the
          // volume 1 value, while each value goes to volumeTimes[volume-1], so the line must
          // follow its $VOLUME line.
          if (line.startsWith("REPETITION_TIME")) {
            double repetitionTime = Double.parseDouble(line.substring(line.indexOf('=')+1));
            if (volume == 1) {
              setTR(repetitionTime);
            }
            if (volumeTimes != null) {
              volumeTimes[volume-1] = (float)repetitionTime;
            }
          }
          if (line.startsWith("ECHO1_TIME") || line.startsWith("ECHO_TIME1")) {
            setTE1(Double.parseDouble(line.substring(line.indexOf('=')+1)));
          }
          if (line.startsWith("ECHO2_TIME") || line.startsWith("ECHO_TIME2")) {
            setTE2(Double.parseDouble(line.substring(line.indexOf('=') + 1)));
          }
          if (line.startsWith("$SLICE")) {
            scan = Integer.parseInt(line.substring(line.indexOf('=') + 1));
          }
          // Only the last comma-separated part of the position, the third coordinate, is kept,
          // minus any trailing quote.
          if (line.startsWith("IMAGE_POSITION")) {
            if (imagePositions == null) {
              imagePositions = new float[totalVolumes * totalScans];
            }
            String slicePos = line.substring(line.lastIndexOf(",") + 1).trim();
            if (slicePos.endsWith("\"")) {
              slicePos = slicePos.substring(0, slicePos.indexOf("\""));
            }
            // Positions use the shared layout: with 20 scans, volume 2 slice 3 lands at 2 + 1 * 20
            // = 22.
            imagePositions[(scan-1)+((volume-1)*totalScans)] = Float.parseFloat(slicePos);
          }
          // Read the file pointer for the respective scan (if it has one...)
          if (line.startsWith("DATA") && !line.startsWith("DATA_SCALE") &&
              !line.startsWith("DATA_UNITS")) {
            // Lines whose slice or volume number exceeds the declared totals are dropped instead
            // of indexed; the file and offset arrays are created on first use with one entry per
            // slice of every volume.
            if (scan <= totalScans && volume <= totalVolumes) {
              if (dataFiles == null) {
                dataFiles = new URI[totalVolumes * totalScans];
              }
              if (offsetValues == null) {
                offsetValues = new int[totalVolumes * totalScans];
              }
              // A quoted name is taken between the quotes, otherwise between '=' and the last
              // comma; either way the number after the last comma is the byte offset, so
              // DATA="run.img",8192 gives run.img at 8192.
              if (line.indexOf('"') != -1) {
                dataFiles[(scan - 1) + ((volume - 1) * totalScans)] =
                    makeDataFileURI(scheme, userinfo, host, port, basePath,
                            line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
              }
              else {
                dataFiles[(scan - 1) + ((volume - 1) * totalScans)] =
                    makeDataFileURI(scheme, userinfo, host, port, basePath,
                            line.substring(line.indexOf('=') + 1, line.lastIndexOf(',')));
              }
              offsetValues[(scan - 1) + ((volume - 1) * totalScans)] =
                  Integer.parseInt(line.substring(line.lastIndexOf(',') + 1).trim());
            }
          }
          if (line.startsWith("DATA_SCALE_OFFSET")) {
            // scan is not reset at a $VOLUME line, so only a line before the first $SLICE is seen
            // as global. writeHeader repeats the global line in every volume, and those repeats
            // arrive with the last slice number of the previous volume, land in the per-slice
            // branch and are ignored there because the global flag is already up.
            if (scan == 0) {
              // scan (i.e., slice) = 0 means this is the global
              // data scale offset and not slice-specific
              setGlobalDataScaleOffset(Float.parseFloat(line.substring(line.indexOf('=') + 1)));
            }
            else if (scan > 0 && scan <= totalScans && volume <= totalVolumes) {
              // Per-slice offsets are collected only when no global offset was read; the array is
              // registered on creation and filled in place through the shared reference.
              if (!hasGlobalDataScaleOffset) {
                if (offsets == null) {
                  offsets = new float[totalVolumes * totalScans];
                  setDataScaleOffsets(offsets);
                }
                offsets[(scan - 1) + ((volume - 1) * totalScans)] =
                    Float.parseFloat(line.substring(line.indexOf('=') + 1));
              }
            }
          }
          // DATA_SCALE_OFFSET also starts with DATA_SCALE, so the slope test has to exclude it
          // explicitly.
          if (line.startsWith("DATA_SCALE") && !line.startsWith("DATA_SCALE_OFFSET")) {
            if (scan == 0) { // scan (i.e., slice) = 0 means this is the
                             // global data scale and not slice-specific
              setGlobalDataScale(Float.parseFloat(line.substring(line.indexOf('=') + 1)));
            }
            else if (scan > 0 && scan <= totalScans && volume <= totalVolumes) {
              if (!hasGlobalDataScale) {
                if (scales == null) {
                  scales = new float[totalVolumes * totalScans];
                  setDataScales(scales);
                }
                scales[(scan - 1) + ((volume - 1) * totalScans)] =
                    Float.parseFloat(line.substring(line.indexOf('=') + 1));
              }
            }
          }
          // Values are parsed as float before widening, so only float precision reaches the double
          // array; the array is registered when the first SLICE_MIN line appears.
          if (line.startsWith("SLICE_MIN")) {
            if (sliceMin == null) {
              sliceMin = new double[totalVolumes * totalScans];
              setSliceMins(sliceMin);
            }
            if (scan > 0 && scan <= totalScans && volume <= totalVolumes) {
              sliceMin[(scan - 1) + ((volume - 1) * totalScans)] =
                  Float.parseFloat(line.substring(line.indexOf('=') + 1));
            }
          }
          if (line.startsWith("SLICE_MAX")) {
            if (sliceMax == null) {
              sliceMax = new double[totalVolumes * totalScans];
              setSliceMaxs(sliceMax);
            }
            if (scan > 0 && scan <= totalScans && volume <= totalVolumes) {
              sliceMax[(scan - 1) + ((volume - 1) * totalScans)] =
                  Float.parseFloat(line.substring(line.indexOf('=') + 1));
            }
          }
          line = br.readLine();
        }

        // Set the image file(s) once the whole header has been read.
        if (dataFiles.length > 1 && !dataFiles[0].equals(dataFiles[1])) {
          setImageFile(dataFiles[0]);
          setImageOffset(offsetValues[0]);
          setMultiImageFiles(dataFiles);
          setMultiImageOffsets(offsetValues);
        }
        else {
          // Make sure we grab the SMALLEST offset (yes, we could encounter a
          // situation where one volume points to data starting at a smaller offset.)
          setImageFile(dataFiles[0]);
          // Offsets {8192, 0, 4096} give 0, the start of the earliest stored slice.
          int smallestOffset = offsetValues[0];
          for (int i=1;i<offsetValues.length;i++) {
            if (smallestOffset > offsetValues[i]) {
              smallestOffset = offsetValues[i];
            }
          }
          setImageOffset(smallestOffset);
        }

        // Slice positions become spacings only after every IMAGE_POSITION line has been read;
        // volume start times are then accumulated from volumeTimes.
        this.sliceSpacing = Header.makeSliceSpacing(imagePositions, this.getSlices());
        this.makeCumulativeTimes();
      }
      else {
        // A wrong first line ends the read with an exception; by then only the cleared flags have
        // changed.
        throw new Exception("Does not appear to be a valid NEMA file!");
      }
    }
    finally {
      // The reader is closed whether parsing succeeded or not, and a failure while closing is
      // swallowed so it cannot replace a parse exception.
      try {
        br.close();
      }
      catch (Exception ioex) {
      }
    }
  }

  /**
   * Resolves a data file name against the header's folder and rejects names that lead out of it:
   * the folder with a trailing '/' is normalized as the required prefix, and the joined path is
   * normalized so '.' and '..' collapse. Folder /data/run1 with ../other/x.img becomes
   * /data/other/x.img, which lacks the /data/run1/ prefix and throws.
   */
  private static URI makeDataFileURI(String scheme, String userinfo, String host, int port,
                                     String basePath, String name) throws Exception {
    String prefix = new URI(scheme, userinfo, host, port, basePath + "/", null, null).normalize().getPath();
    URI uri = new URI(scheme, userinfo, host, port, basePath + "/" + name, null, null).normalize();
    String path = uri.getPath();
    if (prefix == null || path == null || !path.startsWith(prefix)) {
      throw new Exception("Data file is outside the header folder: " + name);
    }
    // A '..' left at the start of the remainder is a segment normalization could not collapse, so
    // it is rejected as leaving the folder too.
    String rest = path.substring(prefix.length());
    if (rest.equals("..") || rest.startsWith("../")) {
      throw new Exception("Data file is outside the header folder: " + name);
    }
    return uri;
  }

  public ImageDimensions getImageDimensions() {
    // The image offset travels with the dimensions so readers know where voxel data begins.
    ImageDimensions id = new ImageDimensions(getCols(), getRows(), getSlices(), getTimepoints());
    id.setImageOffset(getImageOffset());
    return id;
  }

  public VoxelDimensions getVoxelDimensions() {
    // The unit codes match updateSpatialUnits (1 met, 2 mm, 3 mic); the substring test lets mm
    // appear anywhere in the text, null or unrecognised text gives 0, and the temporal unit here
    // is always 0.
    VoxelDimensions dim = new VoxelDimensions(getColVec(), getRowVec(), getSliceVec(), getTR());
    if (getSpatialUnits() == null) {
      dim.setSpatialUnit(0);
    }
    else if (getSpatialUnits().indexOf("mm") != -1){
      dim.setSpatialUnit(2);
    }
    else if (getSpatialUnits().indexOf("met") != -1) {
      dim.setSpatialUnit(1);
    }
    else if (getSpatialUnits().indexOf("mic") != -1) {
      dim.setSpatialUnit(3);
    }
    else {
      dim.setSpatialUnit(0);
    }
    dim.setTemporalUnit(0);
    dim.setTE1(getTE1());
    dim.setTE2(getTE2());

    return dim;
  }

  public ImageType getImageType() {
    // Combines whole bytes per voxel, the code from getByteTypeValue, bits stored and the byte
    // order derived from highBit.
    return new ImageType(getNumBytesPerVoxel(), getByteTypeValue(),
                         getBitsStored(), isLittleEndian());
  }

  public ImageIntent getImageIntent() {
    return new ImageIntent();
  }

  public ImageRange getImageRange() {
    // Per-slice slopes and intercepts win over global ones; with neither present, slope 1 and
    // intercept 0 are spread over slices * timepoints entries, e.g. 20 slices * 3 volumes gives
    // 60.
    ImageRange range =  new ImageRange(getImageMin(), getImageMax(),
                         getDisplayMin(), getDisplayMax());
    if (hasSlicewiseDataScales()) {
      range.setDataScaleSlopes(getDataScales());
    }
    else if (hasGlobalDataScale()) {
      range.setGlobalDataScaleSlope(getSlices() * getTimepoints(), getGlobalDataScale());
    }
    else {
      range.setGlobalDataScaleSlope(getSlices() * getTimepoints(), 1.0f);
    }
    if (hasSlicewiseDataScaleOffsets()) {
      range.setDataScaleIntercepts(getDataScaleOffsets());
    }
    else if (hasGlobalDataScaleOffset()) {
      range.setGlobalDataScaleIntercept(getSlices() * getTimepoints(), getGlobalDataScaleOffset());
    }
    else {
      range.setGlobalDataScaleIntercept(getSlices() * getTimepoints(), 0.0f);
    }
    return range;
  }

  public ImageDescription getImageDescription() {
    // The third field is passed as empty text because this header has no value for it.
    return new ImageDescription(getPatientNumber(),
        getPatientName(), "", getScanDate(), description);
  }

  public String getOrientation() {
    return getOrientationString();
  }

  /**
   * Returns the origin in voxels by dividing each stored distance by the spacing of the axis
   * holding that letter, the inverse of updateOrigin: offsetX 90 with X at index 0 and colVec 2.0
   * gives 45. Otherwise the centre is computed by integer division, so 64x64x21 gives (32, 32,
   * 10).
   */
  public Coordinate getOrigin() {
    Coordinate origin = null;
    if (offsetXSet && offsetYSet && offsetZSet &&
        Orientation.isValidOrientationString(orientationString)) {
      // orientation needed to know axial positions
      // correspond to which origin values (so that
      // if the orientation is changed, the origin in voxels
      // will be reported with respect to the new orientation.)
      double[] voxSizes = {getColVec(), getRowVec(), getSliceVec()};
      origin = new Coordinate(getOffsetX() / voxSizes[orientationString.indexOf("X")],
                              getOffsetY() / voxSizes[orientationString.indexOf("Y")],
                              getOffsetZ() / voxSizes[orientationString.indexOf("Z")]);
    }
    else {
      origin = new Coordinate(getCols()/2, getRows()/2, getSlices()/2);
    }
    return origin;
  }

  /**
   * Gives 0 when no valid ORIENTATION line was read, 1 for a valid orientation and 2 when all
   * three offsets are also set; within this class only readHeader raises orientationSet, so
   * headers built by the constructors report 0.
   */
  public int getOrientationCertainty() {
    int certainty = 0;
    if (orientationSet && Orientation.isValidOrientationString(orientationString)) {
      ++certainty;
      if (offsetXSet && offsetYSet && offsetZSet) {
        ++certainty;
      }
    }
    return certainty;
  }

  public boolean isThisFormat(File headerFile) {
    // Answers false for every file, whatever its content.
    return false;
  }

  public boolean isTiled() {
    return false;
  }

  public ImageTransform[] getTransforms() {
    return null;
  }

  public void writeHeader(File file) throws Exception {
    // Writes single-file DATA pointers; the two-argument form can write per-slice file pointers
    // instead.
    writeHeader(file, false);
  }

  /**
   * Writes the text readHeader parses: the full block of header keys repeats inside every $VOLUME
   * section, followed by one $SLICE section per slice with its position, any non-default scales
   * and a DATA pointer. An exception is held until the writer is closed and is then rethrown.
   */
  public void writeHeader(File file, boolean writeMultiFilePointers) throws Exception {
    PrintWriter pw = null;
    Exception e = null;
    try {
      pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));

      // Temp vars needed for NEMA writing
      int volumes = this.getTimepoints();
      int totalSlices = this.getSlices();
      int slicePixels = this.getCols() * this.getRows();
      int bytesPerVoxel = this.getBitsAllocated() / 8;
      float[] slopes = this.getDataScales();
      float[] intercepts = this.getDataScaleOffsets();

      float globalScale = this.getGlobalDataScale();
      float globalIntercept = this.getGlobalDataScaleOffset();
      boolean hasGlobalDataScale = this.hasGlobalDataScale();
      boolean hasGlobalDataScaleOffset = this.hasGlobalDataScaleOffset();

      // Are the data scales at their default?
      boolean defaultSlope = (hasGlobalDataScale ?
                              (globalScale == 1) :
                              ImageRange.hasDefaultDataScaleSlope(this.getDataScales()));
      // Are the data scale offsets at their default?
      boolean defaultIntercept = (hasGlobalDataScaleOffset ?
                                  (globalIntercept == 0) :
                                  ImageRange.hasDefaultDataScaleIntercept(this.getDataScaleOffsets()));

      // Magic number
      pw.println(NEMA.magicNumber);
      pw.println("TOTAL_VOLUMES=" + volumes);

      for (int v = 0; v < volumes; v++) {
        pw.println("$VOLUME=" + (v + 1));
        pw.println("TOTAL_SCANS=" + totalSlices);
        // Parse out newline characters and ensure
        // that the string fits on only one line,
        // since the NEMA parser does not like multiline
        // strings.
        if (this.getPatientName() != null) {
          // Line breaks become single spaces, so "line one\nline two" is written as "line one line
          // two" inside quotes.
          String patName = this.getPatientName().trim();
          StringTokenizer st = new StringTokenizer(patName,"\n\r\f");
          String pn = "";
          while (st.hasMoreTokens()) {
            pn += st.nextToken()+" ";
          }
          pw.println("PATIENT_NAME=\"" + pn.trim() + "\"");
        }
        if (this.getPatientNumber() != null) {
          String patNum = this.getPatientNumber().trim();
          StringTokenizer st = new StringTokenizer(patNum, "\n\r\f");
          String pn = "";
          while (st.hasMoreTokens()) {
            pn += st.nextToken() + " ";
          }
          pw.println("PATIENT_NUMBER=\"" + pn.trim() + "\"");
        }
        if (this.getScanDate() != null) {
          String scanDate = this.getScanDate().trim();
          StringTokenizer st = new StringTokenizer(scanDate, "\n\r\f");
          String sd = "";
          while (st.hasMoreTokens()) {
            sd += st.nextToken() + " ";
          }
          pw.println("SCANDATE=\"" + sd.trim() + "\"");
        }
        if (this.getDescription() != null) {
          String description = this.getDescription().trim();
          StringTokenizer st = new StringTokenizer(description, "\n\r\f");
          String desc = "";
          while (st.hasMoreTokens()) {
            desc += st.nextToken() + " ";
          }
          pw.println("DESCRIPTION=\"" + desc.trim() + "\"");
        }
        pw.println("ROWS=" + this.getRows());
        pw.println("COLUMNS=" + this.getCols());
        // The key spellings REPETITION_TIME1, ECHO_TIME1 and ECHO_TIME2 are matched by readHeader
        // through its prefix test and its alternative echo spellings.
        pw.println("REPETITION_TIME1=" + this.getTR());
        pw.println("ECHO_TIME1=" + this.getTE1());
        pw.println("ECHO_TIME2=" + this.getTE2());
        // Each spacing sits in its own vector slot, the layout readHeader's comma parsing expects.
        pw.println("ROWVEC=" + this.getRowVec() + ",0.0,0.0");
        pw.println("COLVEC=0.0," + this.getColVec() + ",0.0");
        pw.println("SLICEVEC=0.0,0.0," + this.getSliceVec());
        pw.println("ORIENTATION=" + this.getOrientationString());
        pw.println("XOFFSET=" + this.getOffsetX());
        pw.println("YOFFSET=" + this.getOffsetY());
        pw.println("ZOFFSET=" + this.getOffsetZ());
        pw.println("IMAGE_MAX=" + this.getImageMax());
        pw.println("IMAGE_MIN=" + this.getImageMin());
        pw.println("DISPLAY_MAX=" + this.getDisplayMax());
        pw.println("DISPLAY_MIN=" + this.getDisplayMin());
        pw.println("SPATIAL_UNITS=" + this.getSpatialUnits());
        pw.println("PIXEL_REPRESENTATION=" + this.getByteType());
        pw.println("BITS_ALLOCATED=" + this.getBitsAllocated());
        pw.println("BITS_STORED=" + this.getBitsStored());
        // The high bit encodes the byte order.
        pw.println("HIGH_BIT=" + (isLittleEndian() ? 7 : (this.getBitsStored()-1)));

        // Header.specialFlagDTI is read through the class, so whether this block appears depends
        // on shared state rather than on this header; null cosines print as an empty quoted
        // string.
        if(Header.specialFlagDTI) {
          pw.println("SERIES_DESCRIPTION=\""+dtiSeriesDes+"\"");
          pw.println("SEQUENCE_NAME=\""+dtiSeqName+"\"");
          String cosines = "";
          if(dtiCosines != null) {
            for(int i=0;i<dtiCosines.length;i++) {
              cosines += dtiCosines[i]+" ";
            }
            cosines = cosines.trim();
          }
          pw.println("COSINES=\""+cosines+"\"");
        }

        // Global lines come before the first $SLICE, where readHeader still sees them as global in
        // volume 1.
        if (hasGlobalDataScale && !defaultSlope) {
          pw.println("DATA_SCALE=" + globalScale);
        }
        if (hasGlobalDataScaleOffset && !defaultIntercept) {
          pw.println("DATA_SCALE_OFFSET=" + globalIntercept);
        }

        for (int n = 0; n < totalSlices; n++) {
          pw.println("$SLICE=" + (n + 1));
          // Positions are generated as n * sliceVec along the third axis, so a reread always
          // yields uniform spacing, whatever positions the header held before.
          pw.println("IMAGE_POSITION=0.0,0.0," + (n * this.getSliceVec()));

          // Per-slice slopes are written only when scaling is neither global nor default; slopes
          // must then hold slices * timepoints entries.
          if (!defaultSlope) {
            if (!hasGlobalDataScale) {
              pw.println("DATA_SCALE=" + slopes[n + (v * totalSlices)]); // Slope
            }
          }
          if (!defaultIntercept) {
            if (!hasGlobalDataScaleOffset) {
              if (intercepts != null) {
                pw.println("DATA_SCALE_OFFSET=" + intercepts[n + (v * totalSlices)]); // Y-Intercept
              }
            }
          }

          // With multi-file pointers each slice names its own file and stored offset; otherwise
          // each slice points into the single file at a computed offset, e.g. 64x64 slices of 2
          // bytes, offset 0, 20 slices, volume index 1, slice 0 gives 20 * 4096 * 2 = 163840.
          if (writeMultiFilePointers && this.hasMultiImageFilenames()) {
            pw.println("DATA=\"" + Utilities.getName((this.getMultiImageFiles())[n + (v * totalSlices)]) + "\"" +
                       "," + ((this.getMultiImageOffsets())[n + (v * totalSlices)]));
          }
          else {
            pw.println("DATA=\"" + this.getImageFilename() + "\"" + "," +
                       (((n + (v * totalSlices)) * slicePixels * bytesPerVoxel) + this.getImageOffset()));
          }
        }
      }
    }
    catch (Exception ex1) {
      e = ex1;
    }
    finally {
      // A failure while closing is swallowed, so the exception rethrown is the one caught while
      // writing.
      try {
        pw.close();
      }
      catch (Exception ex2) {
      }
    }
    if (e != null) {
      throw e;
    }
  }

  public boolean willWriteImage() {
    // Paired with getImage returning null: this header produces no voxel data.
    return false;
  }

  public ByteBuffer getImage() {
    return null;
  }

  public String getName() {
    return "NEMA";
  }

  public void setSeriesDescription(String dtiSeriesDes) {
    // Stored only for the DTI block of writeHeader, where it is written inside quotes.
    this.dtiSeriesDes = dtiSeriesDes;
  }

  public void setSequenceName(String dtiSeqName) {
    this.dtiSeqName = dtiSeqName;
  }

  public void setCosines(float[] dtiCosines) {
    // The reference is stored as given; writeHeader prints its entries space-separated as COSINES.
    this.dtiCosines = dtiCosines;
  }
}
