/*
 * Holds the DICOM objects of one image series together with layout metadata (mosaic tiling, slice
 * count, offsets, slice spacing and positions) that callers fill in through setters; nothing here
 * reads files. The per-slice getters read the DICOM at the slice index when the series is not a
 * mosaic and the index is in range, and otherwise fall back to the first one. setDicoms with a
 * non-empty array must therefore come before those getters and the toString variants. toString
 * picks a display name, and the nested filter decides by file name which files are accepted as
 * DICOM.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;

import org.vallavik.dicom.DICOM;

public class DCM {

  /**
   * When true, the per-slice getters always read the first DICOM, isVariableSliceSpacing returns
   * false, and toString(int) divides its index by the slice count.
   */
  private boolean mosaic;
  /**
   * getOffset reads only the first element, so it throws if this was never set or is empty.
   */
  private int[] offsets;
  private int mosaicRows;
  private int mosaicCols;
  private int mosaicWidth;
  private int mosaicHeight;
  private int numSlices;
  private DICOM[] dicoms;
  private URI imageFile;
  private URI[] multiImageFiles;
  private float[] sliceSpacing;
  private float[] slicePositions;
  private String specialName; // checked at top of toString if exists

  public static final String[] COMMON_EXTENSIONS = { "dcm", "img", "dic" };
  /**
   * Space-separated form that DICOMFileFilter pads with spaces and searches for whole extensions.
   */
  public static final String ALL_COMMON_EXTENSIONS = "dcm img dic";
  public static final DICOMFileFilter DICOM_FILE_FILTER = new DICOMFileFilter();
  public static final byte[] magicNumber = new byte[] { 'D', 'I', 'C', 'M' };

  /**
   * Delegates to toString, so a name set through setDicomName takes priority.
   */
  public String getDicomName() {
    return this.toString();
  }

  public void setDicomName(String str) {
    specialName = str;
  }

  public void setDicoms(DICOM[] dicoms) {
    this.dicoms = dicoms;
  }

  public DICOM[] getDicoms() {
    return dicoms;
  }

  public DICOM getDicom(int i) {
    // No bounds check: an index past the array, or a null array, throws.
    return dicoms[i];
  }

  public void setMosaicRows(int mosaicRows) {
    this.mosaicRows = mosaicRows;
  }

  public int getMosaicRows() {
    return mosaicRows;
  }

  public void setMosaicCols(int mosaicCols) {
    this.mosaicCols = mosaicCols;
  }

  public int getMosaicCols() {
    return mosaicCols;
  }

  public void setMosaicHeight(int mosaicHeight) {
    this.mosaicHeight = mosaicHeight;
  }

  public int getMosaicHeight() {
    return mosaicHeight;
  }

  public void setMosaicWidth(int mosaicWidth) {
    this.mosaicWidth = mosaicWidth;
  }

  public int getMosaicWidth() {
    return mosaicWidth;
  }

  public void setNumSlices(int numSlices) {
    this.numSlices = numSlices;
  }

  public int getNumSlices() {
    return numSlices;
  }

  public void setMultiImageOffsets(int[] multiImageOffsets) {
    this.offsets = multiImageOffsets;
  }

  public int[] getMultiImageOffsets() {
    return offsets;
  }

  public int getOffset() {
    return offsets[0];
  }

  public void setMosaic(boolean mosaic) {
    this.mosaic = mosaic;
  }

  public boolean isMosaic() {
    return mosaic;
  }

  // same as isMosaic()
  public boolean isTiled() {
    return mosaic;
  }

  public void setMultiImageFiles(URI[] uris) {
    multiImageFiles = uris;
  }

  public URI[] getMultiImageFiles() {
    return multiImageFiles;
  }

  /**
   * True for any array that has been set, even an empty one.
   */
  public boolean hasMultiImageFiles() {
    return (multiImageFiles != null);
  }

  public void clearMultiImageFileState() {
    multiImageFiles = null;
  }

  /**
   * A null image file gives an empty name through Utilities.getName.
   */
  public String getImageFilename() {
    return Utilities.getName(imageFile);
  }

  public void setImageFile(URI imageFile) {
    this.imageFile = imageFile;
  }

  public void setSlicePosition(float[] d) {
    slicePositions = d;

  }

  public float[] getSlicePosition() {
    return slicePositions;

  }

  public void setSliceSpacing(float[] sliceSpacing) {
    this.sliceSpacing = sliceSpacing;
  }

  public float[] getSliceSpacing() {
    return sliceSpacing;
  }

  /**
   * Spacing is variable when any neighbor pair differs by more than 5% of the later value: for
   * {2.0, 2.0, 2.2} the last pair gives 0.2 / 2.2 = 0.09, so true, while {2.0, 2.05} gives 0.024,
   * so false.
   */
  public boolean isVariableSliceSpacing() {
    boolean variable = false; // assume even spacing between slices unless
                              // proven otherwise
    double percent = 0.05;
    if (isMosaic()) {
      variable = false;

      // mosaics are never treated as variably spaced
      return variable;

    } else if (sliceSpacing != null) {
      // A spacing count that is not a multiple of the slice count is reported as even; numSlices
      // must be nonzero here, since the int modulo by zero throws ArithmeticException.
      if (sliceSpacing.length % numSlices != 0) {
        variable = false;
      } else { // see if variable anywhere
        for (int i = 1; i < sliceSpacing.length; i++) {
          double d = (Math.abs(sliceSpacing[i] - sliceSpacing[i - 1]) / Math.abs(sliceSpacing[i]));
          if (d > percent) {
            variable = true;
            break;
          }
        }
      }
    }

    return variable;
  }

  /**
   * The slice index is used only for non-mosaic series and only when it is within the array; every
   * other case reads the first DICOM, and the getters below follow the same rule.
   */
  public String getAllDescriptiveData(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getAllDescriptiveData();
    else
      return dicoms[0].getAllDescriptiveData();
  }

  public String getImageID(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getImageID();
    else
      return dicoms[0].getImageID();
  }

  public String getImageTime(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getImageTime();
    else
      return dicoms[0].getImageTime();
  }

  public String getImageDescription(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getImageDescription();
    else
      return dicoms[0].getImageDescription();
  }

  public String getPatientName(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getPatientName();
    else
      return dicoms[0].getPatientName();
  }

  public String getPatientID(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getPatientID();
    else
      return dicoms[0].getPatientID();
  }

  public String getStudyDescription(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getStudyDescription();
    else
      return dicoms[0].getStudyDescription();
  }

  public String getStudyDate(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getStudyDate();
    else
      return dicoms[0].getStudyDate();
  }

  public String getStudyTime(int slice) {
    if (!mosaic && slice < dicoms.length)
      return dicoms[slice].getStudyTime();
    else
      return dicoms[0].getStudyTime();
  }

  /**
   * Name priority: the special name, then the first DICOM's study and series descriptions joined
   * with no separator and trimmed, then the image file name, and finally an empty string.
   */
  public String toString() {
    String str = "";

    if (specialName != null) {
      return specialName;
    }

    if (dicoms != null) {
      if (getDicom(0).getStudyDescription() != null)
        str += getDicom(0).getStudyDescription();

      if (getDicom(0).getSeriesDescription() != null)
        str += getDicom(0).getSeriesDescription();

      str = str.trim();
    }

    if (str.length() == 0 && imageFile != null) {
      str = getImageFilename();
    }

    return str;
  }

  /**
   * For a mosaic, an index counting slices maps to a DICOM; with 32 slices per DICOM, index 70
   * becomes 2, and any index past the array falls back to 0.
   */
  public String toString(int z) {
    if (mosaic) {
      z /= getNumSlices();
    }
    if (z >= dicoms.length) {
      z = 0;
    }

    return dicoms[z].toString();
  }

  // format detection is not implemented; always false
  public boolean isThisFormat(File f) {
    boolean result = false;

    return result;
  }

  /**
   * Looks for the DICOM whose image file equals the path, falling back to the first one when none
   * matches or when the series is a mosaic or has a single DICOM.
   */
  public String toString(URI path) {
    if (!mosaic && dicoms.length != 1) {
      for (int j = 0; j < dicoms.length; j++) {
        if (dicoms[j].getImageFile().equals(path))
          return dicoms[j].toString();
      }

      return dicoms[0].toString();
    } else {
      return dicoms[0].toString();
    }
  }

  /**
   * Joins every DICOM's text, each followed by a blank line.
   */
  public String allToString() {
    String result = "";

    for (int i = 0; i < dicoms.length; i++) {
      result += dicoms[i].toString() + "\n\n";
    }

    return result;
  }

  static class DICOMFileFilter implements FileFilter {
    public boolean dirOk;

    /**
     * Directories and names with no dot are accepted; otherwise only the text after the last dot
     * is checked, so "IM0001.123" and "scan.DCM" pass and "scan.txt" is rejected.
     */
    public boolean accept(File f) {
      String filename;

      if (f.isDirectory()) // allow directories
        return true;

      filename = f.getName();
      // allow all filenames that do not have an extension
      if (filename.indexOf(".") != -1) {
        String file_extension = filename.substring(filename.lastIndexOf(".") + 1);
        int extension_length = file_extension.length();
        boolean isDigit = true;
        // An empty extension, as in "name.", never enters the loop and stays marked as digits, so
        // such names are accepted.
        for (int i = 0; i < extension_length; i++)
          isDigit &= Character.isDigit(file_extension.charAt(i));

        // if the file's extension is just a number (common for DICOM naming)
        if (isDigit || (" " + ALL_COMMON_EXTENSIONS + " ")
            .indexOf(" " + filename.substring(filename.lastIndexOf(".") + 1).toLowerCase() + " ") != -1)
          return true;
        else
          return false;
      } else
        return true;
    }
  }
}
