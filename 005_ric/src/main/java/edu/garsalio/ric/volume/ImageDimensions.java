package edu.garsalio.ric.volume;

/**
 * A class representing the dimensions of a volume image.
 */
public class ImageDimensions implements Cloneable {

	/**
	 * x, y and z are kept apart from rows, cols and slices and stay 0 until set, so until then
	 * inRange is always false.
	 */
	private int x;

	private int y;

	private int z;

	private int rows;

	private int cols;

	private int slices;

	private int imageOffset;

	private int timepoints;

	/* The number of padding bytes that follow the image data in the file */
	private int imageTrailer;

	/* The offset of the image data in each file, for images stored across several files */
	private int[] imageOffsets;

	/* If the slices are stored as tiles of a single larger image (e.g. a mosaic) */
	private boolean tiled;

	public static final int SLICE_DIRECTION_AXIAL = 0;

	public static final int SLICE_DIRECTION_CORONAL = 1;

	public static final int SLICE_DIRECTION_SAGITTAL = 2;

	/**
	 * Constructor
	 * 
	 * @param aCols
	 *            the number of columns of the volume image
	 * @param aRows
	 *            the number of rows of the volume image
	 * @param aSlices
	 *            the number of slices of the volume image
	 * @param aTimepoints
	 *            the number of timepoints of the volume image
	 */
	public ImageDimensions(int aCols, int aRows, int aSlices, int aTimepoints) {
		// Only zero is replaced by 1; negative values are kept so isValid can report them.
		rows = aRows;
		cols = aCols;
		slices = aSlices;
		timepoints = aTimepoints;

		//Zero dimensions are treated as one
		if (rows == 0)
			rows = 1;
		if (cols == 0)
			cols = 1;
		if (slices == 0)
			slices = 1;
		if (timepoints == 0)
			timepoints = 1;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone shares the imageOffsets array; every other field is a primitive.
		Object ob = null;

		try {
			ob = super.clone();
		} catch (Exception ex) {}

		return ob;
	}

	/**
	 * Determines if this object is equal to another given object.
	 * 
	 * @param id
	 *            the object to compare this objects values to.
	 * @return true if all the values match between the two objects, otherwise
	 *         false.
	 */
	public boolean equals(ImageDimensions id) {
		// This overloads rather than overrides Object.equals. It ignores timepoints and
		// imageOffset, and a null argument throws NullPointerException.
		if (id.x != x || id.y != y || id.z != z || id.rows != rows || id.cols != cols || id.slices != slices)
			return false;

		return true;
	}

	/**
	 * Sets the values for this object to the corresponding values from the
	 * given object, including the x,y,z values.
	 * 
	 * @param id
	 *            the object to initialize this object's values to.
	 * @see #setValues(ImageDimensions, boolean)
	 */
	public void setValues(ImageDimensions id) {
		setValues(id, true);
	}

	/**
	 * Sets the values for this object to the corresponding values from the
	 * given object.
	 * 
	 * @param id
	 *            the object to initialize this object's values to.
	 * @param updateXYZ
	 *            if true, this will also update the values for x,y, and z.
	 * @see #setValues(ImageDimensions)
	 */
	public void setValues(ImageDimensions id, boolean updateXYZ) {
		rows = id.rows;
		cols = id.cols;
		slices = id.slices;
		timepoints = id.timepoints;
		imageOffset = id.imageOffset;
		imageTrailer = id.imageTrailer;
		imageOffsets = id.imageOffsets;
		tiled = id.tiled;

		// With updateXYZ false, the current x, y and z are kept.
		if (updateXYZ) {
			x = id.x;
			y = id.y;
			z = id.z;
		}
	}

	/**
	 * Get the total number of voxels in all the slices and rows and columns of
	 * each timepoint. That is, the total for the whole image.
	 * 
	 * @return the total number of voxels in all the slices and rows and columns
	 *         of each timepoint.
	 */
	public long getNumVoxelsTimeseries() {
		return (long) rows * cols * slices * timepoints;
	}

	/**
	 * Get the total number of voxels in all the slices and rows and columns of
	 * <b>a single</b> timepoint.
	 * 
	 * @return the total number of voxels in all the slices and rows and columns
	 *         of <b>a single</b> timepoint.
	 */
	public int getNumVoxelsVolume() {
		// Int product: 1024*1024*1024 already exceeds Integer.MAX_VALUE.
		return rows * cols * slices;
	}

	/**
	 * Get the total number of voxels in all the rows and columns of <b>a single
	 * </b> slice.
	 * 
	 * @return the total number of voxels in all the rows and columns of <b>a
	 *         single </b> slice.
	 */
	public int getNumVoxelsSlice() {
		return rows * cols;
	}

	/**
	 * Get the total number of voxels in a slice of an image based on it's
	 * slicing direction. For example, a transverse slice may have more voxels
	 * than a sagittal slice since it may have been captured in a 256x128 pixel
	 * area so that all the anatomy could be captured, whereas the sagittal
	 * slices may be have been captured in a 256x256 pixel area.
	 * 
	 * @param sliceDirection
	 *            the slice defining direction of the volume. Currently, 0 is
	 *            recognized as being axial, 1 is recognized as being coronal,
	 *            and 2 is recognized as being sagittal.
	 * @return the total number of voxels in all the rows and columns of <b>a
	 *         single </b> slice.
	 * @see #getNumVoxelsSlice()
	 */
	public int getNumVoxelsSlice(int sliceDirection) {
		// This uses x, y and z rather than rows and cols. Any unrecognized direction falls back to
		// rows*cols.
		if (sliceDirection == SLICE_DIRECTION_AXIAL)
			return x * y;
		else if (sliceDirection == SLICE_DIRECTION_CORONAL)
			return x * z;
		else if (sliceDirection == SLICE_DIRECTION_SAGITTAL)
			return y * z;
		else
			return getNumVoxelsSlice();
	}

	/**
	 * Returns the number of rows for the dimensions of the volume.
	 * 
	 * @return the number of rows for the dimensions of the volume.
	 */
	public int getRows() {
		return rows;
	}

	/**
	 * Returns the number of columns for the dimensions of the volume.
	 * 
	 * @return the number of columns for the dimensions of the volume.
	 */
	public int getCols() {
		return cols;
	}

	/**
	 * Returns the number of slices for the dimensions of the volume.
	 * 
	 * @return the number of slices for the dimensions of the volume.
	 */
	public int getSlices() {
		return slices;
	}

	/**
	 * Retrieves the number of timepoints for the dimensions of this volume.
	 * 
	 * @return the number of timepoints for the dimensions of this volume.
	 */
	public int getTimepoints() {
		return timepoints;
	}

	/**
	 * Sets the timepoints dimension of the volume
	 * 
	 * @param num
	 *            the number of timepoints for the dimension of the volume.
	 */
	public void setTimepoints(int num) {
		timepoints = num;
	}

	/**
	 * Sets the x dimension of the volume.
	 * 
	 * @param num
	 *            the x dimension of the volume.
	 */
	public void setX(int num) {
		x = num;
	}

	/**
	 * Sets the y dimension of the volume.
	 * 
	 * @param num
	 *            the y dimension of the volume.
	 */
	public void setY(int num) {
		y = num;
	}

	/**
	 * Sets the z dimension of the volume.
	 * 
	 * @param num
	 *            the z dimension of the volume.
	 */
	public void setZ(int num) {
		z = num;
	}

	/**
	 * Retrieves the x dimension of the volume.
	 * 
	 * @return the x dimension of the volume.
	 */
	public int getX() {
		return x;
	}

	/**
	 * Retrieves the y dimension of the volume.
	 * 
	 * @return the y dimension of the volume.
	 */
	public int getY() {
		return y;
	}

	/**
	 * Retrieves the z dimension of the volume.
	 * 
	 * @return the z dimension of the volume.
	 */
	public int getZ() {
		return z;
	}

	/**
	 * Retrieves the offset of the image's dimensions.
	 * 
	 * @return the offset of the image's dimensions.
	 */
	public int getImageOffset() {
		return imageOffset;
	}

	/**
	 * Sets the offset of the image's dimensions.
	 * 
	 * @param num
	 *            the offset of the volume dimensions.
	 */
	public void setImageOffset(int num) {
		imageOffset = num;
	}

	/**
	 * Retrieves the number of padding bytes that follow the image data.
	 * 
	 * @return the number of padding bytes that follow the image data.
	 */
	public int getImageTrailer() {
		return imageTrailer;
	}

	/**
	 * Sets the number of padding bytes that follow the image data.
	 * 
	 * @param num
	 *            the number of padding bytes that follow the image data.
	 */
	public void setImageTrailer(int num) {
		imageTrailer = num;
	}

	/**
	 * Retrieves the offset of the image data in each file of a multi-file
	 * image.
	 * 
	 * @return the offsets, one per file, or null if the image is stored in a
	 *         single file.
	 */
	public int[] getImageOffsets() {
		return imageOffsets;
	}

	/**
	 * Sets the offset of the image data in each file of a multi-file image.
	 * 
	 * @param offsets
	 *            the offsets, one per file, or null.
	 */
	public void setImageOffsets(int[] offsets) {
		imageOffsets = offsets;
	}

	/**
	 * Returns true if the slices are stored as tiles of a single larger image.
	 * 
	 * @return true if the slices are stored as tiles.
	 */
	public boolean isTiled() {
		return tiled;
	}

	/**
	 * Sets whether the slices are stored as tiles of a single larger image.
	 * 
	 * @param bool
	 *            true if the slices are stored as tiles.
	 */
	public void setTiled(boolean bool) {
		tiled = bool;
	}

	/**
	 * Determines whether or not this image dimension object is a valid image
	 * dimension. Columns, rows or slices that are negative or zero, and
	 * negative timepoints, are invalid values.
	 * 
	 * @return true if the image dimensions are valid ones.
	 * @see #isValid(StringBuffer)
	 */
	public boolean isValid() {
		return isValid(null);
	}

	/**
	 * Determines whether or not this image dimension object is a valid image
	 * dimension. Columns, rows or slices that are negative or zero, and
	 * negative timepoints, are invalid values. Logs the invalid values by
	 * appending them to the given buffer.
	 * 
	 * @param buf
	 *            the buffer to append the invalid values to if any of the
	 *            values are invalid. Can be null.
	 * @return true if the image dimensions are valid ones.
	 * @see #isValid()
	 */
	public boolean isValid(StringBuffer buf) {
		boolean valid = true;

		if (cols <= 0) {
			if (buf != null)
				buf.append("Columns=" + cols + "\n");
			valid = false;
		}

		if (rows <= 0) {
			if (buf != null)
				buf.append("Rows=" + rows + "\n");
			valid = false;
		}

		if (slices <= 0) {
			if (buf != null)
				buf.append("Slices=" + slices + "\n");
			valid = false;
		}

		// Zero timepoints pass here. The constructor maps 0 to 1, but setTimepoints(0) stores 0.
		if (timepoints < 0) {
			if (buf != null)
				buf.append("Timepoints=" + timepoints + "\n");
			valid = false;
		}

		return valid;
	}

	/**
	 * Get the total number of voxels in an image. This is: rows * cols * slices
	 * * timepoints
	 * 
	 * @return the total number of voxels in an image.
	 * @deprecated Using getNumVoxelsTimeseries() is recommended since it's name
	 *             suggests what it does more clearly.
	 * @see #getNumVoxelsTimeseries()
	 */
	@Deprecated
	public long getNumVoxels() {
		// All four factors are multiplied as long.
		return (long) rows * cols * slices * timepoints;
	}

	/**
	 * Returns true if the given coordinates are within the range of this
	 * object's rows, columns, and slices of the three dimensions.
	 * 
	 * NOTE: Only the integer values of the coodinate are checked against the
	 * range.
	 * 
	 * @param coord
	 *            the coordinate of the point to check if it is in-range.
	 * @return true if the given coordinates are within the range of this
	 *         object's rows, columns, and slices of the three dimensions.
	 */
	public boolean inRange(Coordinate coord) {
		// Bounds come from x, y and z, and only the truncated ints are tested, so xDbl -0.5 has
		// xInt 0 and counts as in range.
		if (coord.xInt >= 0 && coord.xInt < x && coord.yInt >= 0 && coord.yInt < y && coord.zInt >= 0
				&& coord.zInt < z)
			return true;

		return false;
	}

}
