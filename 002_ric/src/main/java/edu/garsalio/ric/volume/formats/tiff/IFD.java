package edu.garsalio.ric.volume.formats.tiff;

import edu.garsalio.ric.volume.InvalidHeaderException;

/**
 * One image file directory: its own file offset, its tags, and the offset of the following
 * directory.
 */
public class IFD {

  private final Tag[] tags;
  private final long offset;
  private final long offsetNext;

  protected IFD(long aOffset, Tag[] aTags, long aOffsetNext) {
    tags = aTags;
    offset = aOffset;
    offsetNext = aOffsetNext;
  }

  /**
   * Gets the offsets of the image strips or tiles
   *
   * @return the offsets of all image strips or tiles
   */
  public int [] getBlockOffsets() {

    // A single strip or tile is stored as a scalar tag and several as an array. Each form may come
    // as Integer or Long, so all four are handled. Any other data type returns null.
    Object data = null;
    int[] offsets = null;
    // Only the presence of TileOffsets selects the tile tags here. isTiled() also accepts the
    // other tile tags.
    if (hasTiledOffsets()) {
      // TileOffsets
      Tag tag = this.findTag(324);
      data = tag.getData();
    } else {
      // StripOffsets
      Tag tag = this.findTag(273);
      data = tag.getData();
    }


    if (data instanceof Integer) {

      offsets = new int[1];
      offsets[0] = ((Integer) data).intValue();
    } else if (data instanceof Long) {

      offsets = new int[1];
      // Long values are narrowed to int.
      offsets[0] = ((Long) data).intValue();
    } else if (data instanceof Integer[]) {

      final Integer[] array = (Integer[]) data;
      offsets = new int[array.length];

      for (int ctr = 0; ctr < array.length; ctr++) {
        offsets[ctr] = array[ctr].intValue();
      }

    } else if (data instanceof Long[]) {

      final Long[] array = (Long[]) data;
      offsets = new int[array.length];


      for (int ctr = 0; ctr < array.length; ctr++) {
        offsets[ctr] = array[ctr].intValue();
      }
    }

    return offsets;
  }

  /**
   * Gets the running sums of the byte counts of the image strips or tiles
   *
   * @return the number of bytes preceding each strip or tile
   */
  public int [] getBlockSums() {

    Object data = null;
    int[] sums = null;
    int count = 0;

    if (hasTiledOffsets()){
      // TileByteCounts
      Tag tag = this.findTag(325);
      data = tag.getData();
    } else {
      // StripByteCounts
      Tag tag = this.findTag(279);
      data = tag.getData();
    }

    if (data instanceof Integer) {

      sums = new int[1];
      sums[0] = 0;

    } else if (data instanceof Long) {

      sums = new int[1];
      sums[0] = 0;

    } else if (data instanceof Integer[]) {

      final Integer[] array = (Integer[]) data;
      sums = new int[array.length];
      sums[0] = 0;

      for (int ctr = 0; ctr < array.length - 1; ctr++) {
        count += array[ctr];
        sums[ctr + 1] = count;
      }

    } else if (data instanceof Long[]) {

      final Long[] array = (Long[]) data;
      sums = new int[array.length];
      sums[0] = 0;

      for (int ctr = 0; ctr < array.length - 1; ctr++) {
        count += array[ctr];
        sums[ctr + 1] = count;
      }
    }

    return sums;
  }

  /**
   * Gets the date and time of image creation
   *
   * @return the image creation date and time
   */
  public String getDateTime() {

    // DateTime
    final Tag tag = this.findTag(306);


    String string = "";
    if (tag != null) {
      string = (String) tag.getData();
    }

    return string;
  }

  /**
   * Gets the description of image
   *
   * @return the image description
   */
  public String getDescription() {

    // ImageDescription
    final Tag tag = this.findTag(270);


    String string = "";
    if (tag != null) {
      string = (String) tag.getData();
    }

    return string;
  }

  /**
   * Gets document information
   *
   * @return the document name and page name
   */
  public String getDocumentInfo() {

    String string = "";

    // DocumentName
    Tag tag = this.findTag(269);
    if (tag != null) {
      string = (String) tag.getData();
    }
    // PageName
    tag = this.findTag(285);
    if (tag != null) {
      string = string + " " + (String) tag.getData();
    }

    return string;
  }

  /**
   * Gets the height of image in pixels
   *
   * @return the image height
   */
  public int getImageHeight() {

    // ImageLength
    final Tag tag = this.findTag(257);
    final Object data = tag.getData();
    if (data instanceof Integer) {
      return ((Integer) data).intValue();
    } else if (data instanceof Long) {
      return ((Long) data).intValue();
    }

    return 0;
  }

  /**
   * Gets the width of image in pixels
   *
   * @return the image width
   */
  public int getImageWidth() {

    // ImageWidth
    final Tag tag = this.findTag(256);
    final Object data = tag.getData();

    if (data instanceof Integer) {
      return ((Integer) data).intValue();
    } else if (data instanceof Long) {
      return ((Long) data).intValue();
    }

    return 0;
  }

  /**
   * Gets information about the device used to create image
   *
   * @return the device make and model information
   */
  public String getMakeModel() {

    String string = "";
    // Make
    Tag tag = this.findTag(271);

    if (tag != null) {
      string = (String) tag.getData();
    }

    // Model
    tag = this.findTag(272);
    if (tag != null) {
      string = string + " " + (String) tag.getData();
    }

    return string;
  }

  /**
   * Gets the byte offset of next IFD
   *
   * @return byte offset of next IFD
   */
  public long getNextOffset() {

    return offsetNext;
  }

  /**
   * Gets the number of bits used to store each voxel's data
   *
   * @return number of bits used to store voxel's data
   * @throws InvalidHeaderException if unable to interpret this header
   */
  public int getNumBitsStored() throws InvalidHeaderException {

    return getNumBytes() * 8;
  }

  /**
   * Gets the number of bytes used to store each voxel's data
   *
   * @return number of bytes used to store voxel's data, at least 1
   * @throws InvalidHeaderException if unable to interpret this header
   */
  public int getNumBytes() throws InvalidHeaderException {

    // BitsPerSample
    final Tag tagNumBits = this.findTag(258);
    final Object data = tagNumBits.getData();

    // Array form: each sample counts as one byte, so 3 samples give 24 bits and 3 bytes. Scalar
    // form: the value is taken as the bit count.
    int numBits = 0;
    if (data instanceof Integer[]) {
      numBits = ((Integer[]) data).length * 8;
    } else if (data instanceof Long[]) {
      numBits = ((Long[]) data).length * 8;
    } else if (data instanceof Integer) {
      numBits = ((Integer) data).intValue();
    } else if (data instanceof Long) {
      numBits = ((Long) data).intValue();
    }

    // This also covers zero from an unrecognised data type, so the result is never below 1.
    if (numBits < 8) {
      return 1;
    }

    // Integer division, so 16 bits give 2.
    return numBits / 8;
  }

  /**
   * Gets the native orientation of image
   *
   * @return the image's native orientation
   */
  public int getOrientationCode() {

    // Orientation
    final Tag tag = this.findTag(274);

    // Returns 0 when the tag is absent. TIFF orientation codes start at 1.
    int value = 0;
    if (tag != null) {

      final Object data = tag.getData();
      if (data instanceof Integer) {
        value = ((Integer) data).intValue();
      } else if (data instanceof Long) {
        value = ((Long) data).intValue();
      }
    }

    return value;
  }

  /**
   * Gets the byte offset of this IFD
   *
   * @return byte offset of IFD
   */
  public long getOffset() {

    return offset;
  }

  /**
   * Gets the spatial unit used in measuring voxels
   * @return the spatial unit
   */
  public int getSpatialUnit() {

    int resCode = this.getResolutionType();

    if (resCode == 2){
      return 2;
    }else if (resCode == 3){
      return 2;
    }else {
      return 0;
    }
  }

  /**
   * Gets the height of each tile in pixels
   *
   * @return the tile height
   */
  public int getTileHeight() {

    // TileLength
    Tag tag = this.findTag(323);
    Object data = tag.getData();
    if (data instanceof Integer) {
      return ((Integer) data).intValue();
    } else if (data instanceof Long) {
      return ((Long) data).intValue();
    }

    return 0;
  }

  /**
   * Gets the width of each tile in pixels
   *
   * @return the tile width
   */
  public int getTileWidth() {

    // TileWidth
    Tag tag = this.findTag(322);
    Object data = tag.getData();
    if (data instanceof Integer) {
      return ((Integer) data).intValue();
    } else if (data instanceof Long) {
      return ((Long) data).intValue();
    }

    return 0;
  }

  /**
   * Gets the total number of bytes used to store the data
   *
   * @return total number of bytes
   */
  public int getTotalBytes() {

    // Sum of every strip or tile byte count, accumulated as int.
    Object data = null;
    int count = 0;

    if (hasTiledOffsets()){
      // TileByteCounts
      final Tag tag = this.findTag(325);
      data = tag.getData();
    } else {
      // StripByteCounts
      final Tag tag = this.findTag(279);
      data = tag.getData();
    }

    if (data instanceof Integer) {

      count = ((Integer) data).intValue();
    } else if (data instanceof Long) {

      count = ((Long) data).intValue();
    } else if (data instanceof Integer[]) {

      final Integer[] array = (Integer[]) data;
      for (final Integer element : array) {
        count += element.intValue();
      }
    } else if (data instanceof Long[]) {
      final Long[] array = (Long[]) data;
      for (final Long element : array) {
        count += element.intValue();
      }
    }

    return count;
  }

  /**
   * Gets size of X dimension of a voxel
   * @return the size (width) of voxel
   */
  public double getVoxelSizeX() {

    // XResolution
    final Tag tag = this.findTag(282);

    // Without a tag or with a zero resolution, the size stays 1 before unit scaling.
    double resX = 1d;

    double pixelsPerUnit = 0;
    if (tag != null) {
      pixelsPerUnit = ((Rational) tag.getData()).getDividend();
    }

    if (pixelsPerUnit != 0) {
      resX = 1d / pixelsPerUnit;
    }

    final int resCode = this.getResolutionType();

    if (resCode == 2){
      resX *= 25.4;
    }else if (resCode == 3){
      resX *= 10;
    }

    return resX;
  }

  /**
   * Gets size of Y dimension of a voxel
   * @return the size (height) of voxel
   */
  public double getVoxelSizeY() {

    // YResolution
    final Tag tag = this.findTag(283);

    double resY = 1d;

    double pixelsPerUnit = 0;
    if (tag != null) {
      pixelsPerUnit = ((Rational) tag.getData()).getDividend();
    }

    if (pixelsPerUnit != 0) {
      resY = 1d / pixelsPerUnit;
    }

    final int resCode = this.getResolutionType();
    if (resCode == 2){
      resY *= 25.4;
    }else if (resCode == 3){
      resY *= 10;
    }

    return resY;

  }

  /**
   * Indicates whether the image uses the RGB color model
   * @return true if image uses the RGB color model, otherwise false
   */
  public boolean isRGB() {

    // PhotometricInterpretation
    final Tag tag = this.findTag(262);

    final Object data = tag.getData();

    int code = 0;
    if (data instanceof Integer) {
      code = ((Integer) data).intValue();
    } else if (data instanceof Long) {
      code = ((Long) data).intValue();
    }

    // PhotometricInterpretation 2 is RGB in TIFF. A code of 0 from an unrecognised data type gives
    // false.
    return code == 2;
  }

  /**
   * Indicates whether the current image data is tiled or not
   *
   * @return true if tiled, false if in regular strips
   */
  public boolean isTiled() {

    final Tag tagW = this.findTag(322);
    final Tag tagL = this.findTag(323);
    final Tag tagO = this.findTag(324);
    final Tag tagC = this.findTag(325);

    return  tagW != null ||
        tagL != null ||
        tagO != null ||
        tagC != null;
  }



  /**
   * Is the image using compression?
   *
   * @return true if the compression flag is set
   */
  public boolean isUsingCompression() {

    // Compression
    final Tag tagNumBits = this.findTag(259);

    // TIFF Compression 1 means uncompressed, so anything above 1 counts as compressed.
    return ((Integer) tagNumBits.getData()).intValue() > 1;
  }



  /**
   * A String representation of this IFD
   */
  @Override
  public String toString() {

    StringBuffer sb = new StringBuffer(32);

    sb.append("IFD (" + offset + ", " + offsetNext + "): " + tags.length + " tags\n");

    for (final Tag tag : tags){
      sb.append(tag).append('\n');
    }

    return sb.toString();
  }

  /**
   * Finds Tag with specified tagCode.
   *
   * @param tagCode the tag to find
   * @return The found tag.
   */
  private Tag findTag(final int tagCode) {

    Tag tag = null;

    for (final Tag tag2 : tags) {
      if (tag2.getCode() == tagCode) {
        tag = tag2;
        break;
      }
    }

    return tag;
  }

  /**
   * Gets the resolution unit code
   *
   * @return resolution unit code
   */
  private int getResolutionType() {

    // ResolutionUnit
    final Tag tag = this.findTag(296);
    int resCode = 0;
    if (tag != null) {

      final Object data = tag.getData();
      if (data instanceof Integer) {
        resCode = ((Integer) data).intValue();
      } else if (data instanceof Long) {
        resCode = ((Long) data).intValue();
      }
    }

    return resCode;
  }

  /**
   * Checks for existence of tile offsets to detect tiled data
   * @return true if data appears to be tiled, false if in regular strips
   */
  private boolean hasTiledOffsets (){

    final Tag tagO = this.findTag(324);

    return tagO != null;
  }
}
