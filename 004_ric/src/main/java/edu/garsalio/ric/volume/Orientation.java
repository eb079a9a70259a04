package edu.garsalio.ric.volume;

/**
 * Describes the order and direction in which the voxels of a volume are stored, and converts
 * between that stored layout and the display layout in which the volume, its transforms and its
 * voxel reader work.
 * <p>
 * An orientation string has six characters. The first three name the axis along which the
 * columns, rows and slices run (a permutation of X, Y and Z); the last three give the sense of
 * each of them, in the same order. A '+' sense means the index grows toward the right (X), the
 * anterior (Y) or the superior (Z), the directions of positive world coordinates; a '-' sense
 * means toward the left, the posterior or the inferior. For example, "XYZ+--" stores axial slices
 * from superior to inferior, rows from anterior to posterior and columns from left to right.
 * <p>
 * The display layout is "XYZ+--". Coordinates come in two forms, both in X, Y, Z order: display
 * coordinates, and native coordinates that count along each axis in its stored direction (the
 * form in which the header keeps the origin). An axis whose stored sense differs from its display
 * sense is mirrored between the two forms.
 */
public class Orientation {

	private String orientation;
	private ImageDimensions imageDimensions;
	private VoxelDimensions voxelDimensions;
	private boolean xFlip;
	private boolean yFlip;
	private boolean zFlip;
	private double xSize;
	private double ySize;
	private double zSize;
	private int xDim;
	private int yDim;
	private int zDim;
	private int xIncrement;
	private int yIncrement;
	private int zIncrement;

	private static final String AXES = "XYZ";
	/** The sense of X, Y and Z in the display layout. */
	private static final String DISPLAY_SENSE = "+--";
	/** Axis orders of the Analyze orient codes 0 to 2; codes 3 to 5 are the same with rows flipped. */
	private static final String[] AVW_AXIS_ORDERS = { "XYZ", "XZY", "YZX" };
	private static final String[] PLANE_NAMES = { "Sagittal", "Coronal", "Axial" };
	private static final String[] DIRECTIONS_POSITIVE = { "Left to Right", "Posterior to Anterior", "Inferior to Superior" };
	private static final String[] DIRECTIONS_NEGATIVE = { "Right to Left", "Anterior to Posterior", "Superior to Inferior" };

	/**
	 * Reads the layout from the orientation string and writes the X, Y and Z dimensions and voxel
	 * sizes into the given objects, taken from their column, row and slice values. An invalid or
	 * blank string is replaced by the default NEMA orientation; a valid one is kept in upper case.
	 * 
	 * @param orientation
	 *            orientation string of the header
	 * @param imageDimensions
	 *            image dimensions of the header; its x, y and z are set here
	 * @param voxelDimensions
	 *            voxel dimensions of the header; its x, y and z sizes are set here (positive)
	 * @param origin
	 *            origin of the header in native coordinates. The conversions take their
	 *            coordinates per call, so the origin is not kept.
	 */
	public Orientation(String orientation, ImageDimensions imageDimensions, VoxelDimensions voxelDimensions, Coordinate origin) {
		if (isValidOrientationString(orientation))
			this.orientation = orientation.toUpperCase();
		else
			this.orientation = getDefaultOrientation("NEMA");

		this.imageDimensions = imageDimensions;
		this.voxelDimensions = voxelDimensions;

		int[] dims = { imageDimensions.getCols(), imageDimensions.getRows(), imageDimensions.getSlices() };
		double[] sizes = { voxelDimensions.getColSize(true), voxelDimensions.getRowSize(true), voxelDimensions.getSliceThickness(true) };
		imageDimensions.setX(dims[this.orientation.indexOf('X')]);
		imageDimensions.setY(dims[this.orientation.indexOf('Y')]);
		imageDimensions.setZ(dims[this.orientation.indexOf('Z')]);
		voxelDimensions.setXSize(sizes[this.orientation.indexOf('X')]);
		voxelDimensions.setYSize(sizes[this.orientation.indexOf('Y')]);
		voxelDimensions.setZSize(sizes[this.orientation.indexOf('Z')]);

		reconcile();
	}

	/**
	 * Checks that the string has six characters: a permutation of X, Y and Z followed by three
	 * senses, each '+' or '-'. Letters may be in either case.
	 */
	public static boolean isValidOrientationString(String orientation) {
		if (orientation == null || orientation.length() != 6)
			return false;

		String upper = orientation.toUpperCase();
		for (int ctr = 0; ctr < 3; ctr++) {
			if (upper.indexOf(AXES.charAt(ctr)) < 0 || upper.indexOf(AXES.charAt(ctr)) > 2)
				return false;

			char sense = upper.charAt(ctr + 3);
			if (sense != '+' && sense != '-')
				return false;
		}

		return true;
	}

	/**
	 * The orientation assumed when a header gives none. Analyze and NIFTI data without orientation
	 * run along each axis in the positive direction ("XYZ+++"); every other format is taken to be
	 * stored in the display layout ("XYZ+--").
	 * 
	 * @param format
	 *            format name, such as "AVW", "NIFTI" or "NEMA"
	 */
	public static String getDefaultOrientation(String format) {
		if ("AVW".equals(format) || "NIFTI".equals(format))
			return "XYZ+++";

		return "XYZ+--";
	}

	/**
	 * Describes the plane of the slices and the direction of the columns, rows and slices, for
	 * example "Axial (Left to Right, Anterior to Posterior, Superior to Inferior)" for "XYZ+--".
	 * An invalid string gives "Unknown".
	 */
	public static String getOrientationDescription(String orientation) {
		if (!isValidOrientationString(orientation))
			return "Unknown";

		String upper = orientation.toUpperCase();
		StringBuilder sb = new StringBuilder(PLANE_NAMES[AXES.indexOf(upper.charAt(2))]);
		sb.append(" (");
		for (int ctr = 0; ctr < 3; ctr++) {
			int axis = AXES.indexOf(upper.charAt(ctr));
			if (ctr > 0)
				sb.append(", ");
			sb.append(upper.charAt(ctr + 3) == '+' ? DIRECTIONS_POSITIVE[axis] : DIRECTIONS_NEGATIVE[axis]);
		}
		sb.append(')');

		return sb.toString();
	}

	/**
	 * Builds the 4x4 matrix that maps a stored voxel index (column, row, slice) to world mm, in the
	 * layout of a NIFTI sform: each stored axis steps by its voxel size along the world axis its
	 * letter names, negated for a '-' sense, and the origin maps to world (0, 0, 0). For "XYZ+--"
	 * with origin (45, 54, 45) and 2 mm voxels, column 46 lies at x = 2 and row 55 at y = -2.
	 * 
	 * @param orientation
	 *            orientation string
	 * @param originX
	 *            origin along X, in native coordinates
	 * @param originY
	 *            origin along Y, in native coordinates
	 * @param originZ
	 *            origin along Z, in native coordinates
	 * @param colSize
	 *            voxel size along the columns
	 * @param rowSize
	 *            voxel size along the rows
	 * @param sliceSize
	 *            voxel size along the slices
	 */
	public static double[][] convertNEMAToNiftiSForm(String orientation, double originX, double originY, double originZ,
			double colSize, double rowSize, double sliceSize) {
		String upper = orientation.toUpperCase();
		double[] origin = { originX, originY, originZ };
		double[] sizes = { colSize, rowSize, sliceSize };
		double[][] sform = new double[4][4];

		for (int ctr = 0; ctr < 3; ctr++) {
			int axis = AXES.indexOf(upper.charAt(ctr));
			double step = (upper.charAt(ctr + 3) == '+') ? sizes[ctr] : -sizes[ctr];
			sform[axis][ctr] = step;
			sform[axis][3] = -step * origin[axis];
		}
		sform[3][3] = 1;

		return sform;
	}

	/**
	 * Builds the 4x4 sform equivalent of a NIFTI qform, following the NIFTI-1 definition: the
	 * rotation comes from the quaternion (a, b, c, d) with a = sqrt(1 - b*b - c*c - d*d), its
	 * columns are scaled by the voxel sizes (the third also by the sign of qfac), and the offsets
	 * form the translation.
	 */
	public static double[][] convertNiftiQFormToNiftiSForm(double quaternB, double quaternC, double quaternD,
			double qOffsetX, double qOffsetY, double qOffsetZ, double dx, double dy, double dz, double qfac) {
		double b = quaternB;
		double c = quaternC;
		double d = quaternD;
		double a = 1.0 - (b * b + c * c + d * d);

		// A value at or below zero comes from rounding of a 180 degree rotation; the NIFTI-1
		// reference then normalises (b, c, d) and takes a = 0.
		if (a < 1.0e-7) {
			a = 1.0 / Math.sqrt(b * b + c * c + d * d);
			b *= a;
			c *= a;
			d *= a;
			a = 0.0;
		} else {
			a = Math.sqrt(a);
		}

		double zd = (qfac < 0) ? -dz : dz;
		double[][] sform = new double[4][4];

		sform[0][0] = (a * a + b * b - c * c - d * d) * dx;
		sform[0][1] = 2.0 * (b * c - a * d) * dy;
		sform[0][2] = 2.0 * (b * d + a * c) * zd;
		sform[1][0] = 2.0 * (b * c + a * d) * dx;
		sform[1][1] = (a * a + c * c - b * b - d * d) * dy;
		sform[1][2] = 2.0 * (c * d - a * b) * zd;
		sform[2][0] = 2.0 * (b * d - a * c) * dx;
		sform[2][1] = 2.0 * (c * d + a * b) * dy;
		sform[2][2] = (a * a + d * d - c * c - b * b) * zd;
		sform[0][3] = qOffsetX;
		sform[1][3] = qOffsetY;
		sform[2][3] = qOffsetZ;
		sform[3][3] = 1.0;

		return sform;
	}

	/**
	 * Analyze orient code (0 to 5) for the orientation string; -1 if its axis order has none.
	 */
	public static int convertNEMAtoAVW(String orientation) {
		return convertNEMAtoAVW(orientation, new boolean[3]);
	}

	/**
	 * Analyze orient code for the axis order of the orientation string: transverse (XYZ),
	 * coronal (XZY) or sagittal (YZX), flipped (3 to 5, "+-+") when the rows run in the '-' sense,
	 * otherwise unflipped (0 to 2, "+++"). For each of columns, rows and slices, matches is set to
	 * whether the string's sense equals the sense of the code; an axis that does not match has to
	 * carry a negative voxel size. For "XYZ--+" the code is 3 and matches is {false, true, true}.
	 * 
	 * @return the code, or -1 for an invalid string or an axis order with no code
	 */
	public static int convertNEMAtoAVW(String orientation, boolean[] matches) {
		if (!isValidOrientationString(orientation))
			return -1;

		String upper = orientation.toUpperCase();
		String axisOrder = upper.substring(0, 3);
		for (int code = 0; code < AVW_AXIS_ORDERS.length; code++) {
			if (AVW_AXIS_ORDERS[code].equals(axisOrder)) {
				boolean flipped = upper.charAt(4) == '-';
				String codeSense = flipped ? "+-+" : "+++";
				for (int ctr = 0; ctr < 3; ctr++)
					matches[ctr] = upper.charAt(ctr + 3) == codeSense.charAt(ctr);

				return flipped ? code + AVW_AXIS_ORDERS.length : code;
			}
		}

		return -1;
	}

	/**
	 * Releases the dimension objects given at construction.
	 */
	public void clear() {
		imageDimensions = null;
		voxelDimensions = null;
	}

	/**
	 * Converts a native coordinate to a display coordinate. A new object is returned.
	 */
	public Coordinate convertCoordinate(Coordinate coor) {
		return convertCoordinate(coor, false);
	}

	/**
	 * Converts a display coordinate to a native coordinate. A new object is returned.
	 */
	public Coordinate convertCoordinateInverse(Coordinate coor) {
		return convertCoordinate(coor, true);
	}

	/**
	 * Converts between native and display coordinates: toNative converts a display coordinate to
	 * a native one, otherwise a native coordinate to a display one. Mirrored axes map i to
	 * dim - 1 - i, which is its own inverse, so both directions apply the same mapping. The double
	 * and int parts are mirrored separately, so a rounded int stays rounded.
	 */
	public Coordinate convertCoordinate(Coordinate coor, boolean toNative) {
		Coordinate converted = new Coordinate(coor);

		if (xFlip) {
			converted.xDbl = xDim - 1 - coor.xDbl;
			converted.xInt = xDim - 1 - coor.xInt;
		}
		if (yFlip) {
			converted.yDbl = yDim - 1 - coor.yDbl;
			converted.yInt = yDim - 1 - coor.yInt;
		}
		if (zFlip) {
			converted.zDbl = zDim - 1 - coor.zDbl;
			converted.zInt = zDim - 1 - coor.zInt;
		}

		return converted;
	}

	/**
	 * Offset, in voxels, of the display index within one stored volume.
	 */
	public int convertIndexToOffset(int xLoc, int yLoc, int zLoc) {
		return ((xFlip ? xDim - 1 - xLoc : xLoc) * xIncrement)
				+ ((yFlip ? yDim - 1 - yLoc : yLoc) * yIncrement)
				+ ((zFlip ? zDim - 1 - zLoc : zLoc) * zIncrement);
	}

	/**
	 * Reverses the sense of the stored axis that runs along Y.
	 */
	public void flipAP() {
		reverseSense('Y');
	}

	/**
	 * Reverses the sense of the stored axis that runs along X.
	 */
	public void flipLR() {
		reverseSense('X');
	}

	/**
	 * Reverses the sense of the stored axis that runs along Z.
	 */
	public void flipSI() {
		reverseSense('Z');
	}

	/**
	 * Returns the orientation string, in upper case.
	 */
	public String getOrientation() {
		return orientation;
	}

	public String getOrientationDescription() {
		return getOrientationDescription(orientation);
	}

	/**
	 * With brief set, only the plane and the orientation string are given, for example
	 * "Axial [XYZ+--]"; otherwise the full description.
	 */
	public String getOrientationDescription(boolean brief) {
		if (brief)
			return PLANE_NAMES[AXES.indexOf(orientation.charAt(2))] + " [" + orientation + "]";

		return getOrientationDescription(orientation);
	}

	/**
	 * Returns a new 4x4 matrix that maps a display index to a native index: the identity, with
	 * each mirrored axis mapping i to dim - 1 - i.
	 */
	public double[][] getOrientMat() {
		double[][] mat = new double[4][4];

		mat[0][0] = xFlip ? -1 : 1;
		mat[0][3] = xFlip ? xDim - 1 : 0;
		mat[1][1] = yFlip ? -1 : 1;
		mat[1][3] = yFlip ? yDim - 1 : 0;
		mat[2][2] = zFlip ? -1 : 1;
		mat[2][3] = zFlip ? zDim - 1 : 0;
		mat[3][3] = 1;

		return mat;
	}

	public int getXDim() {
		return xDim;
	}

	public int getYDim() {
		return yDim;
	}

	public int getZDim() {
		return zDim;
	}

	/**
	 * Stride, in voxels, of one step along X within a stored volume.
	 */
	public int getXIncrement() {
		return xIncrement;
	}

	public int getYIncrement() {
		return yIncrement;
	}

	public int getZIncrement() {
		return zIncrement;
	}

	public double getXSize() {
		return xSize;
	}

	public double getYSize() {
		return ySize;
	}

	public double getZSize() {
		return zSize;
	}

	/**
	 * Reads the X, Y and Z dimensions and voxel sizes again from the dimension objects and
	 * recomputes the strides and mirrored axes. The stored layout keeps the orientation string.
	 */
	public void reconcile() {
		xDim = imageDimensions.getX();
		yDim = imageDimensions.getY();
		zDim = imageDimensions.getZ();
		xSize = voxelDimensions.getXSize();
		ySize = voxelDimensions.getYSize();
		zSize = voxelDimensions.getZSize();

		// Columns are contiguous, rows step over one column run and slices over one slice.
		int[] dims = { xDim, yDim, zDim };
		int[] strides = new int[3];
		strides[0] = 1;
		strides[1] = dims[AXES.indexOf(orientation.charAt(0))];
		strides[2] = strides[1] * dims[AXES.indexOf(orientation.charAt(1))];
		xIncrement = strides[orientation.indexOf('X')];
		yIncrement = strides[orientation.indexOf('Y')];
		zIncrement = strides[orientation.indexOf('Z')];

		xFlip = orientation.charAt(orientation.indexOf('X') + 3) != DISPLAY_SENSE.charAt(0);
		yFlip = orientation.charAt(orientation.indexOf('Y') + 3) != DISPLAY_SENSE.charAt(1);
		zFlip = orientation.charAt(orientation.indexOf('Z') + 3) != DISPLAY_SENSE.charAt(2);
	}

	/**
	 * Writes new X, Y and Z dimensions into the image dimensions, with the columns, rows and
	 * slices taken from them in this orientation's order. This object keeps reading the old layout
	 * until reconcile is called.
	 */
	public void setImageByXYZ(int x, int y, int z) {
		int[] dims = { x, y, z };
		ImageDimensions idNew = new ImageDimensions(dims[AXES.indexOf(orientation.charAt(0))],
				dims[AXES.indexOf(orientation.charAt(1))], dims[AXES.indexOf(orientation.charAt(2))],
				imageDimensions.getTimepoints());
		idNew.setImageOffset(imageDimensions.getImageOffset());
		idNew.setX(x);
		idNew.setY(y);
		idNew.setZ(z);
		imageDimensions.setValues(idNew, true);
	}

	/**
	 * Writes new X, Y and Z voxel sizes into the voxel dimensions, with the column, row and slice
	 * sizes taken from them in this orientation's order; each of those keeps its sign. This object
	 * keeps the old sizes until reconcile is called.
	 */
	public void setVoxelByXYZ(double x, double y, double z) {
		double[] sizes = { Math.abs(x), Math.abs(y), Math.abs(z) };
		double colSize = sizes[AXES.indexOf(orientation.charAt(0))];
		double rowSize = sizes[AXES.indexOf(orientation.charAt(1))];
		double sliceSize = sizes[AXES.indexOf(orientation.charAt(2))];

		voxelDimensions.setXSize(sizes[0]);
		voxelDimensions.setYSize(sizes[1]);
		voxelDimensions.setZSize(sizes[2]);
		voxelDimensions.setColSize(voxelDimensions.getColSize(false) < 0 ? -colSize : colSize);
		voxelDimensions.setRowSize(voxelDimensions.getRowSize(false) < 0 ? -rowSize : rowSize);
		voxelDimensions.setSliceThickness(voxelDimensions.getSliceThickness(false) < 0 ? -sliceSize : sliceSize);
	}

	private void reverseSense(char axis) {
		char[] chars = orientation.toCharArray();
		int senseIndex = orientation.indexOf(axis) + 3;
		chars[senseIndex] = (chars[senseIndex] == '+') ? '-' : '+';
		orientation = new String(chars);

		reconcile();
	}
}
