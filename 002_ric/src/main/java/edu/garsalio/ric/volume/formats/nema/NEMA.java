/*
 * Reads and writes a text header whose first line is NEMA01, followed by KEY=value lines grouped
 * under $VOLUME and $SLICE markers, and exposes it through the volume header interfaces.
 * readHeader scans the lines once, filling scalar fields and per-slice arrays indexed by slice and
 * volume. It then settles the image file and offset, splits an interleaved dual-echo volume and
 * derives slice spacing. The getters build dimension, timing, range, type and description objects
 * from those fields. writeHeader goes the other way: it copies values from the passed objects into
 * the same fields and prints one block per volume with a DATA line per slice, so the fields are
 * state shared by both directions.
 */
package edu.garsalio.ric.volume.formats.nema;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.EditableHeader;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageIntent;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NEMA implements EditableHeader, ReadableHeader, WritableHeader {

  /**
   * Each *Set flag records that its value came from a header line or setter, since zero is a valid
   * offset; getOrigin and getOrientationCertainty require all three offset flags.
   */
  private boolean offsetXSet, offsetYSet, offsetZSet, orientationSet;
  /**
   * Flags choosing between one scale for every slice and per-slice arrays; getImageRange prefers
   * the per-slice array when both are set, and falls back to slope 1 and intercept 0 when neither
   * is.
   */
  private boolean hasGlobalDataScale, hasSlicewiseDataScales, hasGlobalDataScaleOffset, hasSlicewiseDataScaleOffsets;
  /**
   * Set during readHeader when a single volume carries two nonzero echo times; it makes the read
   * split the slices into two volumes.
   */
  private boolean interleaved;
  /**
   * Voxel sizes along columns, rows and slices, repetition and echo times, and the physical
   * offsets of the first voxel; getOrigin divides the offsets by the sizes to get voxel
   * coordinates.
   */
  private double colVec, rowVec, sliceVec, tr, te1, te2, offsetX, offsetY, offsetZ;
  private double displayMax, displayMin, imageMax, imageMin;
  private float globalDataScale, globalDataScaleOffset;
  /**
   * dataScales and dataScaleOffsets hold one entry per slice of every volume, indexed as slice +
   * volume * slices with both counted from zero; sliceSpacing holds what Header.makeSliceSpacing
   * returns.
   */
  private float[] dataScales, dataScaleOffsets, sliceSpacing;
  /**
   * One repetition time per volume, allocated only when the header lists more than one volume;
   * otherwise it stays null and getVoxelDimensions skips variable timing.
   */
  private float[] volumeTimes;
  /**
   * Text fields kept as they appear in the header; byteType holds the PIXEL_REPRESENTATION word,
   * and scanDate is parsed into a date only when a description is requested.
   */
  private String description, spatialUnits, scanDate, orientationString, patientName, patientNumber, byteType;
  /**
   * One formatter instance serves both parsing in getImageDescription and formatting in
   * writeHeader, so both sides use the same yyyy.MM.dd layout.
   */
  private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
  /**
   * highBit doubles as the byte order marker: 7 means little-endian, anything else big-endian.
   */
  private int bitsAllocated, bitsStored, cols, highBit, imageOffset, rows, slices, timepoints;
  /**
   * Byte offsets of each slice's data, parallel to multiImageFiles; set by readHeader only when
   * the slices come from more than one file.
   */
  private int[] multiImageOffsets;
  /**
   * imageFile is the data file of the first slice; multiImageFiles lists a file per slice in the
   * same order as multiImageOffsets.
   */
  private URI headerURI, imageFile, multiImageFiles[];
  /**
   * Raw header lines in read order, magic line included, replayed by toString.
   */
  private final List<String> originalHeader;
  public static final String CHARACTER_ENCODING = "UTF-8";
  public static final String MAGIC_NUMBER = "NEMA01";
  public static final String NAME = "DES";
  public static final String PREFERRED_EXTENSION = "des";
  public static final String PREFERRED_IMAGE_EXTENSION = "ima";

  /**
   * Starts every text field as an empty string so the blank checks and the equals calls in
   * getByteTypeValue work before any header has been read.
   */
  public NEMA() {
    this.description = "";
    this.scanDate = "";
    this.patientNumber = "";
    this.patientName = "";
    this.byteType = "";
    this.spatialUnits = "";
    this.orientationString = "";
    this.originalHeader = new ArrayList();
  }

  @Override
  public boolean canCompress() {
    return false;
  }

  @Override
  public File formatImageFile(File headerFile) {
    String dir = headerFile.getParent(),
            name = FileUtilities.removeExtension(headerFile.getName()) + "." + PREFERRED_IMAGE_EXTENSION;

    return new File(dir, name);
  }

  @Override
  public Map<String, List<String>> getEditableFieldValues() {
    return null;
  }

  @Override
  public Map<String, List<CodeOption>> getHumanReadableFieldOptions() {
    return null;
  }

  @Deprecated
  @Override
  public ByteBuffer getImage() {
    return null;
  }

  @Override
  public ByteBuffer[] getImageBuffers() {
    // No pixel data is held here; the image is located through getImageFile and the stored
    // offsets.
    return new ByteBuffer[0];
  }

  /**
   * Parses scanDate with the yyyy.MM.dd pattern after trimming; a date that fails to parse is
   * logged as a warning and the description gets a null date instead of an error.
   */
  @Override
  public ImageDescription getImageDescription() {
    Date date = null;

    if (StringUtils.isNotBlank(scanDate)) {
      try {
        date = this.DATE_FORMAT.parse(scanDate.trim());
      } catch (ParseException ex) {
        AppLogger.warn(ex);
      }
    }

    ImageDescription imageDescription = new ImageDescription(patientNumber, patientName, date, description);

    // Attaches the per-slice files only when readHeader found slices spread over more than one
    // file.
    if (multiImageFiles != null && multiImageFiles.length > 0) {
      imageDescription.setAssociatedFiles(this.multiImageFiles);
    }

    imageDescription.setFile(headerURI);

    return imageDescription;
  }

  /**
   * Passes the single starting offset and, for multi-file data, the offset of every slice.
   */
  @Override
  public ImageDimensions getImageDimensions() {
    ImageDimensions imageDimensions = new ImageDimensions(cols, rows, slices, timepoints);

    imageDimensions.setImageOffset(imageOffset);

    if (multiImageOffsets != null && multiImageOffsets.length > 0) {
      imageDimensions.setImageOffsets(this.multiImageOffsets);
    }

    return imageDimensions;
  }

  /**
   * First slice's data file, set by readHeader or writeHeader.
   */
  @Override
  public URI getImageFile() {
    return imageFile;
  }

  public ImageIntent getImageIntent() {
    return new ImageIntent();
  }

  /**
   * Builds the range from the stored min and max values, then picks the slope source in order:
   * per-slice array, global value, or 1.0 repeated for slices * timepoints entries; intercepts
   * follow the same order with 0.0 as the fallback. For 10 slices and 2 volumes with only
   * DATA_SCALE=2.0, the global slope 2.0 is set for 20 entries.
   */
  @Override
  public ImageRange getImageRange() {
    ImageRange imageRange = new ImageRange(imageMin, imageMax, displayMin, displayMax);

    if (this.hasSlicewiseDataScales) {
      imageRange.setDataScaleSlopes(this.dataScales);
    } else if (hasGlobalDataScale) {
      imageRange.setGlobalDataScaleSlope(slices * timepoints, globalDataScale);
    } else {
      imageRange.setGlobalDataScaleSlope(slices * timepoints, (float) 1.0);
    }

    if (this.hasSlicewiseDataScaleOffsets) {
      imageRange.setDataScaleIntercepts(this.dataScaleOffsets);
    } else if (hasGlobalDataScaleOffset) {
      imageRange.setGlobalDataScaleIntercept(slices * timepoints, globalDataScaleOffset);
    } else {
      imageRange.setGlobalDataScaleIntercept(slices * timepoints, (float) 0.0);
    }

    return imageRange;
  }

  /**
   * Byte count comes from BITS_ALLOCATED and the type code from the PIXEL_REPRESENTATION word;
   * byte order follows the HIGH_BIT convention in isLittleEndian.
   */
  @Override
  public ImageType getImageType() {
    return new ImageType(getNumBytesPerVoxel(), getByteTypeValue(), bitsStored, isLittleEndian());
  }

  public String getMinimumVersionSupported() {
    return null;
  }

  @Override
  public String getOrientation() {
    return getOrientationString();
  }

  /**
   * Scores 0, 1 or 2: one point for an orientation that was set and passes validation, and a
   * second only if all three offsets were set and at least one is nonzero, so offsets of 0, 0, 0
   * keep the score at 1.
   */
  @Override
  public int getOrientationCertainty() {
    int orientationCertainty = 0;

    if (orientationSet && Orientation.isValidOrientationString(this.orientationString)) {
      orientationCertainty++;

      if (offsetXSet && offsetYSet && offsetZSet && (offsetX != 0 || offsetY != 0 || offsetZ != 0)) {
        orientationCertainty++;
      }
    }

    return orientationCertainty;
  }

  public String getOrientationString() {
    return orientationString;
  }

  /**
   * Converts physical offsets to voxel coordinates by dividing each by the voxel size of the axis
   * whose letter sits at that position in the orientation string, then rounding. If X is the first
   * letter, offsetX 10.0 over colVec 2.0 gives 5; if any offset is unset or the orientation fails
   * validation, the origin is 0, 0, 0.
   */
  @Override
  public Coordinate getOrigin() {
    Coordinate origin = null;

    if (offsetXSet && offsetYSet && offsetZSet && Orientation.isValidOrientationString(orientationString)) {
      double voxelDims[] = {colVec, rowVec, sliceVec};
      origin = new Coordinate((int) Math.round(offsetX / voxelDims[orientationString.indexOf('X')]), (int) Math.round(offsetY / voxelDims[orientationString.indexOf('Y')]), (int) Math.round(offsetZ / voxelDims[orientationString.indexOf('Z')]));
    } else {
      origin = new Coordinate(0.0, 0.0, 0.0);
    }

    return origin;
  }

  @Override
  public String getPluginName() {
    return NAME;
  }

  public URL getPluginURL() {
    return null;
  }

  @Override
  public String getPreferredFileExtension() {
    return "." + PREFERRED_EXTENSION;
  }

  @Override
  public float[] getPreviewImage() {
    return new float[0];
  }

  @Override
  public short[] getSliceAnnotation(int slice, int seriesPoint) {
    return CollectionUtilities.EMPTY_SHORT_ARRAY;
  }

  @Override
  public String getSliceMetadata(int slice, int seriesPoint) {
    return null;
  }

  public float[] getSliceSpacing() {
    return sliceSpacing;
  }

  /**
   * Type codes follow getByteTypeValue: signed (2) and unsigned (3) allow 1, 2 or 4 bytes, float
   * (4) only 4; any other code returns null, not an empty array.
   */
  @Override
  public int[] getSupportedBytesForType(int type) {
    if (type == 2) {
      return new int[]{1, 2, 4};
    } else if (type == 3) {
      return new int[]{1, 2, 4};
    } else if (type == 4) {
      return new int[]{4};
    }

    return null;
  }

  @Override
  public String[] getSupportedOrientations() {
    return CollectionUtilities.EMPTY_STRING_ARRAY;
  }

  /**
   * Inverse of getSupportedBytesForType: 1 or 2 bytes allow signed or unsigned, 4 bytes adds
   * float; other sizes return null.
   */
  @Override
  public int[] getSupportedTypesForBytes(int bytes) {
    if (bytes == 1) {
      return new int[]{2, 3};
    } else if (bytes == 2) {
      return new int[]{2, 3};
    } else if (bytes == 4) {
      return new int[]{2, 3, 4};
    }

    return null;
  }

  public ImageTransform[] getTransforms() {
    return new ImageTransform[0];
  }

  public String getVersion() {
    return null;
  }

  public float[] getVolumeTiming() {
    return volumeTimes;
  }

  /**
   * Maps the SPATIAL_UNITS text to a unit code by substring, checking mm first, then met, then
   * mic; a value of mm gives 2, and blank or unrecognised text gives 0. The temporal unit is set
   * to 0 in every case.
   */
  @Override
  public VoxelDimensions getVoxelDimensions() {
    VoxelDimensions voxelDimensions = new VoxelDimensions(colVec, rowVec, sliceVec, tr);

    if (spatialUnits == null) {
      voxelDimensions.setSpatialUnit(0);
    } else if (spatialUnits.indexOf("mm") != -1) {
      voxelDimensions.setSpatialUnit(2);
    } else if (spatialUnits.indexOf("met") != -1) {
      voxelDimensions.setSpatialUnit(1);
    } else if (spatialUnits.indexOf("mic") != -1) {
      voxelDimensions.setSpatialUnit(3);
    } else {
      voxelDimensions.setSpatialUnit(0);
    }

    voxelDimensions.setTemporalUnit(0);
    voxelDimensions.setTE1(te1);
    voxelDimensions.setTE2(te2);

    // Variable timing and spacing are attached only when readHeader produced nonempty arrays.
    if (this.volumeTimes != null && this.volumeTimes.length > 0) {
      voxelDimensions.setVariableTiming(this.volumeTimes);
    }

    if (this.sliceSpacing != null && this.sliceSpacing.length > 0) {
      voxelDimensions.setVariableSpacing(sliceSpacing);
    }

    return voxelDimensions;
  }

  public boolean hasNewerVersion() {
    return false;
  }

  /**
   * Reads byte order from HIGH_BIT: a little-endian write stores 7 and a big-endian one stores
   * bitsStored - 1, so 16-bit big-endian data carries 15. With 8 bits stored both cases give 7 and
   * read back as little-endian.
   */
  public boolean isLittleEndian() {
    return highBit == 7;
  }

  @Override
  public boolean isSupportedBigEndian() {
    return true;
  }

  @Override
  public boolean isSupportedDataScaleIntercept() {
    return true;
  }

  public boolean isSupportedDataScaleSlope() {
    return true;
  }

  @Override
  public boolean isSupportedLittleEndian() {
    return true;
  }

  @Override
  public boolean isSupportedMultipleDataScales() {
    return true;
  }

  @Override
  public boolean isTextEditableHeader() {
    return true;
  }

  /**
   * Reads as many bytes as the magic string has, decodes them as UTF-8 and compares with NEMA01;
   * an I/O error is logged and yields false, and the stream is closed in the finally block.
   */
  @Override
  public boolean isThisFormat(File file) {
    boolean success = false;
    BufferedInputStream fileIn = null;
    byte byteArray[] = new byte[NEMA.MAGIC_NUMBER.length()];

    try {
      fileIn = FileUtilities.getInputStream(file.toURI(), false);

      FileUtilities.readFully(fileIn, byteArray);
      success = NEMA.MAGIC_NUMBER.equals(new String(byteArray, CHARACTER_ENCODING));
    } catch (IOException ex) {
      AppLogger.error(ex);
    } finally {
      try {
        if (fileIn != null) {
          fileIn.close();
        }
      } catch (IOException ex) {
        AppLogger.warn(ex);
      }
    }

    return success;
  }

  /**
   * Converts the file to a URI and reads through the URI overload.
   */
  public void readHeader(File aFile, File tempDir) throws InvalidHeaderException {
    this.readHeader(aFile.toURI(), tempDir);
  }

  /**
   * Lines must come in a usable order: TOTAL_SCANS and TOTAL_VOLUMES before the first
   * IMAGE_POSITION or DATA line, since the per-slice arrays are sized as slices * timepoints when
   * first needed, and $VOLUME and $SLICE before the lines they govern. I/O and URI errors, a
   * missing magic line and a missing DATA line all surface as InvalidHeaderException.
   */
  @Override
  public void readHeader(URI uri, File tempFir) throws InvalidHeaderException {
    this.headerURI = uri;

    BufferedReader reader = null;

    try {
      // Keeps the directory part of the header path; DATA names are resolved against it.
      String path = uri.getPath();
      path = path.substring(0, path.lastIndexOf('/'));
      reader = FileUtilities.getReader(uri);
      // Offset and orientation flags restart for each read so a header without those lines does
      // not inherit earlier values.
      orientationSet = false;
      offsetXSet = offsetYSet = offsetZSet = false;

      URI tempMultiImageFiles[] = null;
      float tempDataScales[] = null, tempDataScaleOffsets[] = null, slicePosition[] = null;
      // volCtr and sliceCtr track the most recent $VOLUME and $SLICE numbers, which are 1-based;
      // both stay 0 until their first marker.
      int tempMultiImageOffsets[] = null, volCtr = 0, sliceCtr = 0;
      String s = reader.readLine();

      // The first line must be exactly NEMA01, with nothing after it.
      if (s == null || !s.equals("NEMA01")) {
        throw new InvalidHeaderException("Does not appear to be a valid NEMA file!");
      }

      // URI parts of the header are reused so data files resolve with the same scheme, user, host
      // and port.
      String scheme = uri.getScheme();
      String userInfo = uri.getUserInfo();
      String host = uri.getHost();
      int port = uri.getPort();

      // Clears lines from any earlier read before recording this one.
      this.originalHeader.clear();

      // Each line is tested against every prefix with separate if statements, so a line matching
      // several prefixes is handled by each; the DATA and DATA_SCALE tests exclude longer keys for
      // that reason.
      while (s != null) {
        this.originalHeader.add(s);

        // A count above 1 allocates one repetition time per volume.
        if (s.startsWith("TOTAL_VOLUMES")) {
          timepoints = Integer.parseInt(s.substring(s.indexOf('=') + 1));
          if (timepoints > 1) {
            volumeTimes = new float[timepoints];
          }
        }
        if (s.startsWith("$VOLUME")) {
          volCtr = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("TOTAL_SCANS")) {
          slices = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        // Quoted values take the text between the first and last quote, unquoted ones everything
        // after the first '='; the same rule serves the next three keys.
        if (s.startsWith("PATIENT_NAME")) {
          if (s.indexOf('"') != -1) {
            patientName = s.substring(s.indexOf('"') + 1, s.lastIndexOf('"'));
          } else {
            patientName = s.substring(s.indexOf('=') + 1);
          }
        }
        if (s.startsWith("PATIENT_NUMBER")) {
          if (s.indexOf('"') != -1) {
            patientNumber = s.substring(s.indexOf('"') + 1, s.lastIndexOf('"'));
          } else {
            patientNumber = s.substring(s.indexOf('=') + 1);
          }
        }
        if (s.startsWith("SCANDATE")) {
          if (s.indexOf('"') != -1) {
            scanDate = s.substring(s.indexOf('"') + 1, s.lastIndexOf('"'));
          } else {
            scanDate = s.substring(s.indexOf('=') + 1);
          }
        }
        if (s.startsWith("DESCRIPTION")) {
          if (s.indexOf('"') != -1) {
            description = s.substring(s.indexOf('"') + 1, s.lastIndexOf('"'));
          } else {
            description = s.substring(s.indexOf('=') + 1);
          }
        }
        if (s.startsWith("XOFFSET")) {
          this.setOffsetX(Double.parseDouble(s.substring(s.indexOf('=') + 1)));
        }
        if (s.startsWith("YOFFSET")) {
          this.setOffsetY(Double.parseDouble(s.substring(s.indexOf('=') + 1)));
        }
        if (s.startsWith("ZOFFSET")) {
          this.setOffsetZ(Double.parseDouble(s.substring(s.indexOf('=') + 1)));
        }
        if (s.startsWith("ROWS")) {
          rows = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("COLUMNS")) {
          cols = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }

        // ROWVEC, COLVEC and SLICEVEC each read one part of a three-part vector: ROWVEC the first,
        // COLVEC the middle one between the first and last comma, SLICEVEC the last.
        // COLVEC=0.0,0.9,0.0 yields 0.9, matching the layout writeHeader prints.
        if (s.startsWith("ROWVEC")) {
          rowVec = Double.parseDouble(s.substring(s.indexOf('=') + 1, s.indexOf(',')));
        }
        if (s.startsWith("COLVEC")) {
          colVec = Double.parseDouble(s.substring(s.indexOf(',') + 1, s.lastIndexOf(',')));
        }
        if (s.startsWith("SLICEVEC")) {
          sliceVec = Double.parseDouble(s.substring(s.lastIndexOf(',') + 1));
        }
        // setOrientationString also marks the orientation as set, which getOrientationCertainty
        // needs.
        if (s.startsWith("ORIENTATION")) {
          this.setOrientationString(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("BITS_ALLOCATED")) {
          bitsAllocated = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("BITS_STORED")) {
          bitsStored = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("HIGH_BIT")) {
          highBit = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("PIXEL_REPRESENTATION")) {
          byteType = s.substring(s.indexOf('=') + 1);
        }
        if (s.startsWith("IMAGE_MIN")) {
          imageMin = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("IMAGE_MAX")) {
          imageMax = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("DISPLAY_MIN")) {
          displayMin = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("DISPLAY_MAX")) {
          displayMax = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("SPATIAL_UNITS")) {
          spatialUnits = s.substring(s.indexOf('=') + 1);
        }
        // Any key starting with REPETITION_TIME counts, including REPETITION_TIME1; the value
        // under volume 1 becomes TR, and with several volumes each value goes to volumeTimes at
        // volCtr - 1, so a $VOLUME line must precede it.
        if (s.startsWith("REPETITION_TIME")) {
          double val = Double.parseDouble(s.substring(s.indexOf('=') + 1));

          if (volCtr == 1) {
            tr = val;
          }

          if (volumeTimes != null) {
            volumeTimes[volCtr - 1] = (float) val;
          }
        }
        // Both spellings of each echo key are accepted; writeHeader emits the ECHO_TIME1 and
        // ECHO_TIME2 forms.
        if (s.startsWith("ECHO1_TIME") || s.startsWith("ECHO_TIME1")) {
          te1 = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }
        if (s.startsWith("ECHO2_TIME") || s.startsWith("ECHO_TIME2")) {
          te2 = Double.parseDouble(s.substring(s.indexOf('=') + 1));
        }

        // a single volume with two echo times holds both echoes as interleaved slices
        if (timepoints == 1 && !interleaved && te1 != 0 && te2 != 0) {
          interleaved = true;
        }

        // Slice numbers restart with each volume, so volume and slice together locate an entry.
        if (s.startsWith("$SLICE")) {
          sliceCtr = Integer.parseInt(s.substring(s.indexOf('=') + 1));
        }
        // Stores the last comma-separated part of the position, with a trailing quote stripped, at
        // index sliceCtr - 1 + (volCtr - 1) * slices; with 20 slices, volume 2 slice 3 lands at
        // 22.
        if (s.startsWith("IMAGE_POSITION")) {
          if (slicePosition == null) {
            slicePosition = new float[slices * timepoints];
          }

          String spacingStr = s.substring(s.lastIndexOf(',') + 1).trim();

          if (spacingStr.endsWith("\"")) {
            spacingStr = spacingStr.substring(0, spacingStr.indexOf('"'));
          }

          slicePosition[sliceCtr - 1 + (volCtr - 1) * slices] = Float.parseFloat(spacingStr);
        }

        // Only slice entries within the declared counts are recorded; a DATA line under slice 21
        // of a 20-slice volume is skipped.
        if (s.startsWith("DATA")
                && !s.startsWith("DATA_SCALE")
                && !s.startsWith("DATA_UNITS")
                && sliceCtr <= slices
                && volCtr <= timepoints) {
          if (tempMultiImageFiles == null) {
            tempMultiImageFiles = new URI[slices * timepoints];
          }

          if (tempMultiImageOffsets == null) {
            tempMultiImageOffsets = new int[slices * timepoints];
          }

          // A quoted name is taken between the quotes, otherwise between '=' and the last comma,
          // and the offset is the text after the last comma, so DATA="scan.ima",65536 gives file
          // scan.ima at offset 65536. resolveDataFile rejects names that lead outside the header's
          // directory.
          if (s.indexOf('"') != -1) {
            tempMultiImageFiles[sliceCtr - 1 + (volCtr - 1) * slices] = resolveDataFile(scheme, userInfo, host, port,
                    path, s.substring(s.indexOf('"') + 1, s.lastIndexOf('"')));
          } else {
            tempMultiImageFiles[sliceCtr - 1 + (volCtr - 1) * slices] = resolveDataFile(scheme, userInfo, host, port,
                    path, s.substring(s.indexOf('=') + 1, s.lastIndexOf(',')));
          }

          tempMultiImageOffsets[sliceCtr - 1 + (volCtr - 1) * slices] = Integer.parseInt(
                  s.substring(s.lastIndexOf(',') + 1).trim());
        }

        // Before the first $SLICE the value is global; after it, values fill the per-slice array
        // unless a global one was already seen. The array is handed to setDataScaleOffsets when
        // allocated and filled in place afterwards, so later slices still reach the stored field.
        if (s.startsWith("DATA_SCALE_OFFSET")) {
          if (sliceCtr == 0) {
            this.setGlobalDataScaleOffset(Float.parseFloat(s.substring(s.indexOf('=') + 1)));
          } else if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints && !this.hasGlobalDataScaleOffset) {
            if (tempDataScaleOffsets == null) {
              tempDataScaleOffsets = new float[slices * timepoints];
              this.setDataScaleOffsets(tempDataScaleOffsets);
            }

            tempDataScaleOffsets[sliceCtr - 1 + (volCtr - 1) * slices] = Float.parseFloat(
                    s.substring(s.indexOf('=') + 1));
          }
        }

        // Same global-versus-slice rule as DATA_SCALE_OFFSET; the longer key is excluded here
        // because it also starts with DATA_SCALE.
        if (s.startsWith("DATA_SCALE") && !s.startsWith("DATA_SCALE_OFFSET")) {
          if (sliceCtr == 0) {
            this.setGlobalDataScale(Float.parseFloat(s.substring(s.indexOf('=') + 1)));
          } else if (sliceCtr > 0 && sliceCtr <= slices && volCtr <= timepoints && !this.hasGlobalDataScale) {
            if (tempDataScales == null) {
              tempDataScales = new float[slices * timepoints];
              this.setDataScales(tempDataScales);
            }

            tempDataScales[sliceCtr - 1 + (volCtr - 1) * slices] = Float.parseFloat(
                    s.substring(s.indexOf('=') + 1));
          }
        }

        s = reader.readLine();
      }

      // A header without any in-range DATA line gives no place to read pixels from.
      if (tempMultiImageFiles == null) {
        throw new InvalidHeaderException("Does not appear to be a valid NEMA file!");
      }

      // Only the first two slice entries are compared: different files mean each slice keeps its
      // own file and offset, otherwise one file is assumed and the image starts at the smallest
      // offset, so offsets 4096, 0 and 8192 give 0.
      if (tempMultiImageFiles.length > 1 && !tempMultiImageFiles[0].equals(tempMultiImageFiles[1])) {
        imageFile = tempMultiImageFiles[0];
        imageOffset = tempMultiImageOffsets[0];
        multiImageFiles = tempMultiImageFiles;
        multiImageOffsets = tempMultiImageOffsets;
      } else {
        imageFile = tempMultiImageFiles[0];

        int smallestOffset = tempMultiImageOffsets[0];

        for (int ctrOffset = 1; ctrOffset < tempMultiImageOffsets.length; ctrOffset++) {
          if (smallestOffset > tempMultiImageOffsets[ctrOffset]) {
            smallestOffset = tempMultiImageOffsets[ctrOffset];
          }
        }
        imageOffset = smallestOffset;
      }

      // A dual-echo single volume with an even slice count becomes two volumes of half the slices;
      // entries listed alternately by echo are regrouped, even-indexed first, so a0, b0, a1, b1
      // becomes a0, a1, b0, b1. volumeTimes is replaced by two zeros.
      if (this.interleaved && this.slices % 2 == 0) {
        this.timepoints = 2;
        this.slices /= 2;
        volumeTimes = new float[2];

        this.uninterleaveFiles();

        this.uninterleaveOffsets();

        this.uninterleaveDataScales();

        this.uninterleaveDataScaleOffsets();
      }

      // Derive the slice spacing from the slice positions.
      sliceSpacing = Header.makeSliceSpacing(slicePosition, slices);

      // A header with no ORIENTATION line gets the format's default without setting
      // orientationSet, so getOrientationCertainty stays at 0.
      if (StringUtils.isBlank(orientationString)) {
        orientationString = Orientation.getDefaultOrientation("NEMA");
      }

    } catch (FileNotFoundException ex) {
      throw new InvalidHeaderException(ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new InvalidHeaderException(ex.getMessage(), ex);
    } catch (URISyntaxException ex) {
      throw new InvalidHeaderException(ex.getMessage(), ex);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ex) {
        AppLogger.warn(ex);
      }
    }
  }

  @Override
  public void setEditableFieldValue(String name, String value, int index) {
    return;
  }

  /**
   * Reproduces the lines recorded by the last readHeader, each ending in a newline; writeHeader
   * does not update them, and the result is empty before any read.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Iterator<String> it = this.originalHeader.iterator();

    while (it.hasNext()) {
      sb.append(it.next() + '\n');
    }

    return sb.toString();
  }

  @Override
  public boolean willWriteImage() {
    return false;
  }

  @Override
  public void writeHeader() {
    return;
  }

  /**
   * Copies all passed values into the fields, writes the text straight to headerFile and returns
   * an empty array. The origin arrives in voxels and updateOrigin turns it into physical offsets
   * using the stored voxel sizes, which is why updatePixDims4D must run before it.
   */
  @Override
  public byte[] writeHeader(ImageDimensions imageDimensions, VoxelDimensions voxelDimensions, ImageType imageType, ImageRange imageRange, ImageDescription imageDescription, boolean compress, Coordinate origin, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir) throws VolumeIOException {
    this.updateDims4D(imageDimensions.getCols(), imageDimensions.getRows(), imageDimensions.getSlices(), imageDimensions.getTimepoints());
    this.updatePixDims4D(voxelDimensions.getColSize(true), voxelDimensions.getRowSize(true), voxelDimensions.getSliceThickness(true), voxelDimensions.getTR());
    this.setOrientationString(orientation);
    this.updateOrigin(orientation, origin.xDbl, origin.yDbl, origin.zDbl);
    this.updateDisplayRange(imageRange.getDisplayMax(), imageRange.getDisplayMin());
    this.updateMaxMin(imageRange.getImageMax(), imageRange.getImageMin());
    this.updateSpatialUnits(voxelDimensions.getSpatialUnit());
    this.updateDataType(imageType.getNumBytesPerVoxel(), imageType.getByteType(), imageType.isLittleEndian());

    this.imageOffset = imageDimensions.getImageOffset();
    this.imageFile = imageFile.toURI();

    // A global slope is taken from the first entry of the slope array; otherwise the whole array
    // is stored per slice. Intercepts follow the same rule.
    if (imageRange.hasGlobalDataScaleSlope()) {
      this.setGlobalDataScale(imageRange.getDataScaleSlopes()[0]);
    } else {
      this.setDataScales(imageRange.getDataScaleSlopes());
    }

    if (imageRange.hasGlobalDataScaleIntercept()) {
      this.setGlobalDataScaleOffset(imageRange.getDataScaleIntercepts()[0]);
    } else {
      this.setDataScaleOffsets(imageRange.getDataScaleIntercepts());
    }

    this.description = imageDescription.getDescription();
    this.patientName = imageDescription.getName();
    this.patientNumber = imageDescription.getID();

    Date studyDate = imageDescription.getStudyDate();

    // A null study date leaves scanDate blank, so no SCANDATE line is written.
    if (studyDate != null) {
      this.scanDate = this.DATE_FORMAT.format(imageDescription.getStudyDate());
    } else {
      this.scanDate = "";
    }

    PrintWriter writer = null;

    try {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(headerFile)));

      // A slice occupies cols * rows * bytes per voxel, the stride used for each DATA offset.
      final int numVoxelsInSlice = cols * rows,
              numBytesPerVoxel = this.getNumBytesPerVoxel();

      boolean hasDefaultDataScaleSlopes, hasDefaultDataScaleIntercepts;

      // Default scales, slope 1 and intercept 0, are left out of the output; readers of this
      // format fall back to the same defaults.
      if (hasGlobalDataScale) {
        hasDefaultDataScaleSlopes = globalDataScale == 1.0f;
      } else {
        hasDefaultDataScaleSlopes = ImageRange.hasDefaultDataScaleSlope(dataScales);
      }

      if (hasGlobalDataScaleOffset) {
        hasDefaultDataScaleIntercepts = globalDataScaleOffset == 0.0f;
      } else {
        hasDefaultDataScaleIntercepts = ImageRange.hasDefaultDataScaleIntercept(dataScaleOffsets);
      }

      writer.println(NEMA.MAGIC_NUMBER);
      writer.println("TOTAL_VOLUMES=" + timepoints);

      // Every volume block repeats the full set of fields, followed by one $SLICE group per slice.
      for (int volCtr = 0; volCtr < timepoints; volCtr++) {
        writer.println("$VOLUME=" + (volCtr + 1));
        writer.println("TOTAL_SCANS=" + slices);

        if (StringUtils.isNotBlank(patientName)) {
          writer.println("PATIENT_NAME=\"" + StringUtilities.removeLineBreaks(patientName) + "\"");
        }

        if (StringUtils.isNotBlank(patientNumber)) {
          writer.println("PATIENT_NUMBER=\"" + StringUtilities.removeLineBreaks(patientNumber) + "\"");
        }

        if (StringUtils.isNotBlank(scanDate)) {
          writer.println("SCANDATE=\"" + StringUtilities.removeLineBreaks(scanDate) + "\"");
        }

        if (StringUtils.isNotBlank(description)) {
          writer.println("DESCRIPTION=\"" + StringUtilities.removeLineBreaks(description) + "\"");
        }

        writer.println("ROWS=" + rows);
        writer.println("COLUMNS=" + cols);
        // Written as REPETITION_TIME1, which readHeader accepts through its prefix match; only the
        // volume 1 value becomes TR there.
        writer.println("REPETITION_TIME1=" + tr);
        writer.println("ECHO_TIME1=" + te1);
        writer.println("ECHO_TIME2=" + te2);
        writer.println("ROWVEC=" + rowVec + ",0.0,0.0");
        writer.println("COLVEC=0.0," + colVec + ",0.0");
        writer.println("SLICEVEC=0.0,0.0," + sliceVec);
        writer.println("ORIENTATION=" + this.getOrientationString());
        writer.println("XOFFSET=" + offsetX);
        writer.println("YOFFSET=" + offsetY);
        writer.println("ZOFFSET=" + offsetZ);
        writer.println("IMAGE_MAX=" + imageMax);
        writer.println("IMAGE_MIN=" + imageMin);
        writer.println("DISPLAY_MAX=" + displayMax);
        writer.println("DISPLAY_MIN=" + displayMin);
        writer.println("SPATIAL_UNITS=" + spatialUnits);
        writer.println("PIXEL_REPRESENTATION=" + byteType);
        writer.println("BITS_ALLOCATED=" + bitsAllocated);
        writer.println("BITS_STORED=" + bitsStored);
        // Encodes byte order through HIGH_BIT as isLittleEndian expects.
        writer.println("HIGH_BIT=" + (isLittleEndian() ? 7 : bitsStored - 1));

        // Global values sit at volume level before any $SLICE line, where readHeader treats them
        // as global.
        if (hasGlobalDataScale && !hasDefaultDataScaleSlopes) {
          writer.println("DATA_SCALE=" + globalDataScale);
        }

        if (hasGlobalDataScaleOffset && !hasDefaultDataScaleIntercepts) {
          writer.println("DATA_SCALE_OFFSET=" + globalDataScaleOffset);
        }

        for (int sliceCtr = 0; sliceCtr < slices; sliceCtr++) {
          writer.println("$SLICE=" + (sliceCtr + 1));
          // Slice positions are rebuilt as index times slice thickness, so the fourth slice (index
          // 3) with sliceVec 2.5 sits at 7.5, whatever positions a previously read header held.
          writer.println("IMAGE_POSITION=0.0,0.0," + (sliceCtr * sliceVec));

          if (!hasDefaultDataScaleSlopes && !hasGlobalDataScale) {
            writer.println("DATA_SCALE=" + this.dataScales[sliceCtr + volCtr * slices]);
          }

          if (!hasDefaultDataScaleIntercepts && !hasGlobalDataScaleOffset && this.dataScaleOffsets != null) {
            writer.println("DATA_SCALE_OFFSET=" + this.dataScaleOffsets[sliceCtr + volCtr * slices]);
          }

          // Each slice points into the one image file at (slice + volume * slices) * slice bytes +
          // imageOffset; for 256 x 256 voxels of 2 bytes, 10 slices and imageOffset 0, the first
          // slice of the second volume sits at 10 * 131072 = 1310720.
          writer.println("DATA=\"" + FileUtilities.getName(this.imageFile) + "\","
                  + (((sliceCtr + volCtr * slices) * numVoxelsInSlice * numBytesPerVoxel) + imageOffset));
        }
      }
    } catch (IOException ex) {
      throw new VolumeIOException(ex);
    } finally {
      if (writer != null) {
        writer.close();
      }
    }

    return CollectionUtilities.EMPTY_BYTE_ARRAY;
  }

  @Override
  public byte[][] writeSeriesHeaders(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des, boolean compress, Coordinate origin, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir) {
    return new byte[0][0];
  }

  /**
   * Get an int representing the type of bytes in the file matching the class
   * ImageType values.
   *
   * @return 2 (signed), 3 (unsigned), 4 (IEEE float) or 0 (unknown)
   */
  private int getByteTypeValue() {
    // Matching is exact and case-sensitive, and the value read from the header is not trimmed, so
    // other case or surrounding spaces give 0.
    if (byteType.equals("SIGNED")) {
      return 2;
    } else if (byteType.equals("UNSIGNED")) {
      return 3;
    } else if (byteType.equals("IEEE")) {
      return 4;
    } else if (byteType.equals("IEEE_FLOAT")) {
      return 4;
    }

    return 0;
  }

  /**
   * Get the ratio of bitsAllocated to bytes, i.e., if the file has 16 bits allocated,
   * the ratio would be 16/8 = 2.
   *
   * @return the number of bytes that the voxels are.
   */
  private int getNumBytesPerVoxel() {
    // Integer division drops any remainder, so 12 bits allocated gives 1 byte.
    return bitsAllocated / 8;
  }

  /**
   * Normalizes both the header directory and the joined data path, which folds . and .. segments,
   * and accepts the data file only if its path still starts with the directory path; a name like
   * ../other.ima fails the check.
   */
  private static URI resolveDataFile(String scheme, String userInfo, String host, int port, String dir, String name) throws URISyntaxException, InvalidHeaderException {
    String basePath = new URI(scheme, userInfo, host, port, dir + "/", null, null).normalize().getPath();
    URI dataFile = new URI(scheme, userInfo, host, port, dir + "/" + name, null, null).normalize();
    String dataPath = dataFile.getPath();

    if (basePath == null || dataPath == null || !dataPath.startsWith(basePath)) {
      throw new InvalidHeaderException("Image data file is outside of the header directory: " + name);
    }

    return dataFile;
  }

  /**
   * Storing an array marks per-slice values as present without clearing a global flag;
   * getImageRange prefers the array when both exist, while writeHeader prefers the global value.
   */
  private void setDataScaleOffsets(float val[]) {
    this.dataScaleOffsets = val;
    this.hasSlicewiseDataScaleOffsets = true;
  }

  private void setDataScales(float val[]) {
    this.dataScales = val;
    this.hasSlicewiseDataScales = true;
  }

  /**
   * Marks the single value as present; readHeader then ignores later per-slice values of the same
   * key.
   */
  private void setGlobalDataScale(float val) {
    this.globalDataScale = val;
    this.hasGlobalDataScale = true;
  }

  private void setGlobalDataScaleOffset(float val) {
    this.globalDataScaleOffset = val;
    this.hasGlobalDataScaleOffset = true;
  }

  /**
   * Offset setters mark the axis as set so a zero offset can be told apart from an absent line.
   */
  private void setOffsetX(double val) {
    this.offsetX = val;
    this.offsetXSet = true;
  }

  private void setOffsetY(double val) {
    this.offsetY = val;
    this.offsetYSet = true;
  }

  private void setOffsetZ(double val) {
    this.offsetZ = val;
    this.offsetZSet = true;
  }

  /**
   * Any assignment, even null or invalid text, counts as set; validity is checked separately
   * wherever the orientation is used.
   */
  private void setOrientationString(String value) {
    this.orientationSet = true;
    this.orientationString = value;
  }

  /**
   * Put the dataScaleOffsets values into the proper order, in case they are
   * interleaved.
   */
  private void uninterleaveDataScaleOffsets() {
    // Gathers even-indexed values, then odd-indexed ones, and copies them back over the same array
    // so the reference already stored keeps the new order; nothing happens unless the array has
    // entries.
    List<Float> first = new ArrayList(), second = new ArrayList();

    if (CollectionUtilities.isNotEmpty(dataScaleOffsets)) {
      for (int ctr = 0; ctr < dataScaleOffsets.length; ctr++) {
        if (ctr % 2 == 0) {
          first.add(dataScaleOffsets[ctr]);
        } else {
          second.add(dataScaleOffsets[ctr]);
        }
      }

      first.addAll(second);
      System.arraycopy(CollectionUtilities.arrayFloats(first), 0, dataScaleOffsets, 0, dataScaleOffsets.length);
    }

    return;
  }

  /**
   * Put the dataScales values into the proper order, in case they are
   * interleaved.
   */
  private void uninterleaveDataScales() {
    // Same regrouping as for the intercepts, applied to the slopes.
    List<Float> first = new ArrayList(), second = new ArrayList();

    if (CollectionUtilities.isNotEmpty(dataScales)) {
      for (int ctr = 0; ctr < dataScales.length; ctr++) {
        if (ctr % 2 == 0) {
          first.add(dataScales[ctr]);
        } else {
          second.add(dataScales[ctr]);
        }
      }

      first.addAll(second);
      System.arraycopy(CollectionUtilities.arrayFloats(first), 0, dataScales, 0, dataScales.length);
    }
  }

  /**
   * Put the files into proper order, in case they are interleaved.
   */
  private void uninterleaveFiles() {
    List<URI> first = new ArrayList(), second = new ArrayList();

    // Acts only when per-slice files were kept, that is when the first two slices named different
    // files.
    if (multiImageFiles != null) {
      for (int ctr = 0; ctr < multiImageFiles.length; ctr++) {
        if (ctr % 2 == 0) {
          first.add(multiImageFiles[ctr]);
        } else {
          second.add(multiImageFiles[ctr]);
        }
      }

      first.addAll(second);

      System.arraycopy(first.toArray(new URI[first.size()]), 0, multiImageFiles, 0, multiImageFiles.length);
    }
  }

  /**
   * Put the offsets into proper order, in case they are interleaved.
   */
  private void uninterleaveOffsets() {
    List<Integer> first = new ArrayList(), second = new ArrayList();

    // Offsets move the same way as their files, keeping both arrays parallel after the split.
    if (multiImageOffsets != null) {
      for (int ctr = 0; ctr < multiImageOffsets.length; ctr++) {
        if (ctr % 2 == 0) {
          first.add(multiImageOffsets[ctr]);
        } else {
          second.add(multiImageOffsets[ctr]);
        }
      }

      first.addAll(second);
      System.arraycopy(CollectionUtilities.arrayInts(first), 0, multiImageOffsets, 0, multiImageOffsets.length);
    }
  }

  /**
   * Derives bits from the byte count with all allocated bits stored, and maps type codes 2, 3 and
   * 4 to the words getByteTypeValue reads back; two bytes big-endian give 16 bits and HIGH_BIT 15.
   */
  private void updateDataType(int aNumBytes, int aByteType, boolean littleEndian) {
    bitsAllocated = aNumBytes * 8;
    bitsStored = bitsAllocated;

    if (aByteType == 2) {
      byteType = "SIGNED";
    } else if (aByteType == 3) {
      byteType = "UNSIGNED";
    } else if (aByteType == 4) {
      byteType = "IEEE_FLOAT";
    } else {
      byteType = "UNKNOWN";
    }

    highBit = littleEndian ? 7 : bitsStored - 1;

    return;
  }

  private void updateDims4D(int newCols, int newRows, int newSlices, int newTimepoints) {
    cols = newCols;
    rows = newRows;
    slices = newSlices;
    timepoints = newTimepoints;

    return;
  }

  private void updateDisplayRange(double aMax, double aMin) {
    displayMin = aMin;
    displayMax = aMax;

    return;
  }

  private void updateMaxMin(double aMax, double aMin) {
    imageMin = aMin;
    imageMax = aMax;

    return;
  }

  /**
   * Inverse of getOrigin: after upper-casing the orientation, multiplies each voxel coordinate by
   * the absolute voxel size of the axis its letter points to, so origin x 5 with colVec 2.0 on the
   * X axis gives offsetX 10.0. An invalid orientation leaves the offsets unchanged.
   */
  private void updateOrigin(String aStringVal, double originX, double originY, double originZ) {
    String aString = aStringVal;
    aString = aString.toUpperCase();

    if (Orientation.isValidOrientationString(aString)) {
      double vecs[] = {colVec, rowVec, sliceVec};

      offsetX = originX * Math.abs(vecs[aString.indexOf('X')]);
      offsetY = originY * Math.abs(vecs[aString.indexOf('Y')]);
      offsetZ = originZ * Math.abs(vecs[aString.indexOf('Z')]);
    }

    return;
  }

  private void updatePixDims4D(double newColVec, double newRowVec, double newSliceVec, double newTr) {
    colVec = newColVec;
    rowVec = newRowVec;
    sliceVec = newSliceVec;
    tr = newTr;

    return;
  }

  /**
   * Only the low two bits of the code select the unit: 2 gives mm, 1 met, 3 mic and 0 an empty
   * string, so a code of 10 (binary 1010) still gives mm; getVoxelDimensions reads these words
   * back.
   */
  private void updateSpatialUnits(int units) {
    if ((units & 3) == 2) {
      spatialUnits = "mm";
    } else if ((units & 3) == 1) {
      spatialUnits = "met";
    } else if ((units & 3) == 3) {
      spatialUnits = "mic";
    } else {
      spatialUnits = "";
    }

    return;
  }

  /**
   * No fields are offered for anonymizing, and anonymize changes nothing and returns null.
   */
  @Override
  public List<String> getAnonymizableFields() {
    return null;
  }

  @Override
  public Map<String, List<String>> anonymize() {
    return null;
  }
}
