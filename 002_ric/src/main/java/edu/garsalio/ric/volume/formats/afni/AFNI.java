package edu.garsalio.ric.volume.formats.afni;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * AFNI datasets: a text header (.HEAD) of attributes and the image data (.BRIK, which may be
 * GZIP'd as .BRIK.gz) beside it, one sub-brick after another.
 * <p>
 * Each attribute of the header is written as
 *
 * <pre>
 * type = integer-attribute
 * name = DATASET_DIMENSIONS
 * count = 5
 *  64 64 30 0 0
 * </pre>
 *
 * with the type one of string-attribute, float-attribute and integer-attribute. A string value
 * starts with a single quote and holds count characters, the last of them the '~' that ends it.
 */
public class AFNI implements ReadableHeader {


	private String headerOriginal;


	private final Map<String, String> stringAttributes = new HashMap<String, String>();
	private final Map<String, double[]> numberAttributes = new HashMap<String, double[]>();


	private boolean compressed;

	private URI headerURI;

	public final static String ATTRIBUTE_FLOAT = "float-attribute";
	public final static String ATTRIBUTE_INTEGER = "integer-attribute";
	public final static String ATTRIBUTE_STRING = "string-attribute";
	public final static String BRICK_FLOAT_FACS = "BRICK_FLOAT_FACS";
	public final static String BRICK_STATS = "BRICK_STATS";
	public final static String BRICK_TYPES = "BRICK_TYPES";
	public final static String BYTEORDER_STRING = "BYTEORDER_STRING";
	public final static String DATASET_DIMENSIONS = "DATASET_DIMENSIONS";
	public final static String DATASET_RANK = "DATASET_RANK";
	public final static String DELTA = "DELTA";
	public final static String IDCODE_DATE = "IDCODE_DATE";
	public final static String IDCODE_STRING = "IDCODE_STRING";
	public final static String IMAGE_EXT = ".BRIK";
	public final static String LSB_FIRST = "LSB_FIRST";
	public final static String MSB_FIRST = "MSB_FIRST";
	public final static String NAME = "AFNI";
	public final static String ORIENT_SPECIFIC = "ORIENT_SPECIFIC";
	public final static String ORIGIN = "ORIGIN";
	public final static String PREFERRED_EXT = ".HEAD";
	public final static String TAXIS_FLOATS = "TAXIS_FLOATS";
	public final static String TAXIS_NUMS = "TAXIS_NUMS";
	public final static String TYPESTRING = "TYPESTRING";

	/**
	 * The axis letter and sense of each ORIENT_SPECIFIC code: 0 right to left, 1 left to right,
	 * 2 posterior to anterior, 3 anterior to posterior, 4 inferior to superior, 5 superior to
	 * inferior.
	 */
	private final static String[] ORIENT_AXES = { "X-", "X+", "Y+", "Y-", "Z+", "Z-" };

	/**
	 * TAXIS_NUMS units codes for milliseconds, seconds and hertz.
	 */
	private final static int UNITS_MSEC_TYPE = 77001;
	private final static int UNITS_SEC_TYPE = 77002;
	private final static int UNITS_HZ_TYPE = 77003;


	@Override @Deprecated public ByteBuffer getImage() {
		return null;
	}

	@Override public ByteBuffer[] getImageBuffers() {
		return new ByteBuffer[0];
	}

	/**
	 * The ID and date are those AFNI gave the dataset; the description is its type string, such as
	 * 3DIM_HEAD_ANAT.
	 */
	@Override public ImageDescription getImageDescription() {
		ImageDescription id = new ImageDescription(getString(IDCODE_STRING), "", "", getString(IDCODE_DATE), getString(TYPESTRING));
		id.setFile(headerURI);
		return id;
	}

	/**
	 * The sub-bricks are the series points.
	 */
	@Override public ImageDimensions getImageDimensions() {
		double[] dims = getNumbers(DATASET_DIMENSIONS, 3);
		ImageDimensions id = new ImageDimensions((int) dims[0], (int) dims[1], (int) dims[2], getNumSubBricks());
		id.setImageOffset(0);
		return id;
	}

	/**
	 * The .BRIK beside the header, or the .BRIK.gz when only that one is there.
	 */
	@Override public URI getImageFile() {
		return makeImageURI(compressed);
	}

	/**
	 * The range is that of the sub-brick statistics, scaled by each sub-brick's factor; without
	 * statistics it is 0 to 0. Each slice of a sub-brick gets the sub-brick's factor as its slope
	 * (a factor of 0 meaning no scaling), laid out sub-brick by sub-brick.
	 */
	@Override public ImageRange getImageRange() {

		int numSubBricks = getNumSubBricks();
		int numSlices = getImageDimensions().getSlices();
		double[] factors = getNumbers(BRICK_FLOAT_FACS, numSubBricks);
		double[] stats = numberAttributes.get(BRICK_STATS);

		double min = 0;
		double max = 0;
		float[] scales = new float[numSubBricks * numSlices];
		float[] intercepts = new float[numSubBricks * numSlices];

		for (int index = 0; index < numSubBricks; index++) {

			float scaleFactor = 1;
			if (factors[index] != 0) {
				scaleFactor = (float) factors[index];
			}

			// BRICK_STATS holds the minimum and maximum of each sub-brick, already scaled.
			if (stats != null && stats.length >= 2 * index + 2) {
				if (index == 0 || stats[2 * index] < min) {
					min = stats[2 * index];
				}
				if (index == 0 || stats[2 * index + 1] > max) {
					max = stats[2 * index + 1];
				}
			}

			for (int ctr = 0; ctr < numSlices; ctr++) {
				scales[index * numSlices + ctr] = scaleFactor;
				intercepts[index * numSlices + ctr] = 0;
			}
		}

		ImageRange ir = new ImageRange(min, max, min, max);
		ir.setDataScaleSlopes(scales);
		ir.setDataScaleIntercepts(intercepts);
		return ir;
	}

	/**
	 * The type of the first sub-brick: 0 byte, 1 short, 2 int, 3 float, 4 double, 5 complex and
	 * 6 RGB. The byte order is the one BYTEORDER_STRING names; without it, as AFNI does, the order
	 * of the machine reading the file.
	 */
	@Override public ImageType getImageType() {

		int brickType = (int) getNumbers(BRICK_TYPES, 1)[0];
		int numBytes;
		int byteType;

		if (brickType == 0) {
			numBytes = 1;
			byteType = ImageType.BYTE_TYPE_INTEGER_UNSIGNED;
		}
		else if (brickType == 1) {
			numBytes = 2;
			byteType = ImageType.BYTE_TYPE_INTEGER;
		}
		else if (brickType == 2) {
			numBytes = 4;
			byteType = ImageType.BYTE_TYPE_INTEGER;
		}
		else if (brickType == 3) {
			numBytes = 4;
			byteType = ImageType.BYTE_TYPE_FLOAT;
		}
		else if (brickType == 4) {
			numBytes = 8;
			byteType = ImageType.BYTE_TYPE_FLOAT;
		}
		else if (brickType == 5) {
			numBytes = 8;
			byteType = ImageType.BYTE_TYPE_COMPLEX;
		}
		else if (brickType == 6) {
			numBytes = 3;
			byteType = ImageType.BYTE_TYPE_RGB;
		}
		else {
			numBytes = 0;
			byteType = ImageType.BYTE_TYPE_UNKNOWN;
		}

		boolean isLittle;
		String byteOrder = getString(BYTEORDER_STRING);
		if (byteOrder.startsWith(LSB_FIRST)) {
			isLittle = true;
		}
		else if (byteOrder.startsWith(MSB_FIRST)) {
			isLittle = false;
		}
		else {
			isLittle = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		}

		ImageType it = new ImageType(numBytes, byteType, numBytes * 8, isLittle);
		it.setCompressionType(compressed ? 1 : 0);
		return it;
	}

	public String getMinimumVersionSupported() {
		return null;
	}

	/**
	 * From ORIENT_SPECIFIC; for example the codes 0 3 4 (right to left, anterior to posterior,
	 * inferior to superior) give "XYZ--+".
	 */
	@Override public String getOrientation() {

		double[] codes = getNumbers(ORIENT_SPECIFIC, 3);
		StringBuilder letters = new StringBuilder();
		StringBuilder senses = new StringBuilder();

		for (int ctr = 0; ctr < 3; ctr++) {
			int code = (int) codes[ctr];
			if (code < 0 || code >= ORIENT_AXES.length) {
				return null;
			}
			letters.append(ORIENT_AXES[code].charAt(0));
			senses.append(ORIENT_AXES[code].charAt(1));
		}

		return letters.toString() + senses.toString();
	}

	/**
	 * The header names the direction of each axis and where its first voxel lies.
	 */
	@Override public int getOrientationCertainty() {
		return 2;
	}

	/**
	 * ORIGIN is the coordinate of the centre of the first voxel along each stored axis and DELTA
	 * the step from one voxel to the next, so coordinate 0 lies at index -ORIGIN / DELTA. Each index
	 * goes to the axis that ORIENT_SPECIFIC names for it.
	 */
	@Override public Coordinate getOrigin() {

		double[] origin = getNumbers(ORIGIN, 3);
		double[] delta = getNumbers(DELTA, 3);
		String orientation = getOrientation();
		double[] values = new double[3];

		if (orientation == null) {
			return new Coordinate(0, 0, 0);
		}

		for (int ctr = 0; ctr < 3; ctr++) {
			if (delta[ctr] != 0) {
				values["XYZ".indexOf(orientation.charAt(ctr))] = -origin[ctr] / delta[ctr];
			}
		}

		Coordinate coor = new Coordinate();
		coor.setValuesRound(values[0], values[1], values[2]);
		return coor;
	}

	@Override public String getPluginName() {
		return NAME;
	}

	public URL getPluginURL() {
		return null;
	}

	@Override public String getPreferredFileExtension() {
		return PREFERRED_EXT;
	}

	@Override public float[] getPreviewImage() {
		return new float[0];
	}

	@Override public short[] getSliceAnnotation(int slice, int seriesPoint) {
		return CollectionUtilities.EMPTY_SHORT_ARRAY;
	}

	@Override public String getSliceMetadata(int slice, int seriesPoint) {
		return null;
	}

	public ImageTransform[] getTransforms() {
		return new ImageTransform[0];
	}

	public String getVersion() {
		return null;
	}

	/**
	 * Sizes are the magnitudes of DELTA, in millimetres. The time step comes from TAXIS_FLOATS,
	 * in the units TAXIS_NUMS gives; a dataset without a time axis has none.
	 */
	@Override public VoxelDimensions getVoxelDimensions() {

		double[] delta = getNumbers(DELTA, 3);
		double[] taxisFloats = numberAttributes.get(TAXIS_FLOATS);
		double[] taxisNums = numberAttributes.get(TAXIS_NUMS);
		double tSize = 0;

		if (taxisFloats != null && taxisFloats.length > 1) {
			tSize = taxisFloats[1];
		}

		VoxelDimensions vd = new VoxelDimensions(Math.abs(delta[0]), Math.abs(delta[1]), Math.abs(delta[2]), tSize);
		vd.setSpatialUnit(2);

		if (taxisNums != null && taxisNums.length > 2) {
			int unitsType = (int) taxisNums[2];
			if (unitsType == UNITS_MSEC_TYPE) {
				vd.setTemporalUnit(16);
			}
			else if (unitsType == UNITS_SEC_TYPE) {
				vd.setTemporalUnit(8);
			}
			else if (unitsType == UNITS_HZ_TYPE) {
				vd.setTemporalUnit(32);
			}
		}

		return vd;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	/**
	 * A .HEAD file whose attributes include the dataset dimensions.
	 */
	@Override public boolean isThisFormat(File file) {

		boolean isFormat = false;

		if (file.getName().toUpperCase().endsWith(PREFERRED_EXT)) {
			try {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
				isFormat = text.indexOf("name = " + DATASET_DIMENSIONS) != -1;
			}
			catch (IOException ex) {
				if (AppLogger.isDebugEnabled()) {
					AppLogger.debug(ex.getMessage());
				}
			}
		}

		return isFormat;
	}

	public void readHeader(File file, File tempDir) throws InvalidHeaderException {
		readHeader(file.toURI(), tempDir);
	}

	@Override public void readHeader(URI uri, File tempDir) throws InvalidHeaderException {

		headerURI = uri;

		BufferedReader reader = null;
		StringBuilder headerOriginalSb = new StringBuilder();

		try {
			reader = FileUtilities.getReader(uri);
			int character = reader.read();

			while (character != -1) {
				headerOriginalSb.append((char) character);
				character = reader.read();
			}
		}
		catch (IOException ex) {
			throw new InvalidHeaderException(ex.getMessage(), ex);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			}
			catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}

		headerOriginal = headerOriginalSb.toString();
		parseAttributes(headerOriginal);

		if (numberAttributes.get(DATASET_DIMENSIONS) == null || numberAttributes.get(DATASET_RANK) == null) {
			throw new InvalidHeaderException("Does not appear to be a valid AFNI header: " + DATASET_DIMENSIONS + " or " + DATASET_RANK + " is missing.");
		}

		// The data are compressed when only the .BRIK.gz is there.
		compressed = false;
		if (FileUtilities.uriIsFile(uri)) {
			URI plain = makeImageURI(false);
			URI gzipped = makeImageURI(true);
			compressed = plain != null && gzipped != null && !new File(plain).exists() && new File(gzipped).exists();
		}
	}

	@Override public String toString() {
		// This returns null until readHeader has completed.
		return headerOriginal;
	}

	/**
	 * The sub-brick count is the second value of DATASET_RANK.
	 */
	private int getNumSubBricks() {
		return Math.max(1, (int) getNumbers(DATASET_RANK, 2)[1]);
	}

	/**
	 * The attribute's values, padded with zeros to at least the given length; a missing attribute
	 * gives zeros.
	 */
	private double[] getNumbers(String name, int length) {
		double[] values = numberAttributes.get(name);
		double[] padded = new double[Math.max(length, values == null ? 0 : values.length)];

		if (values != null) {
			System.arraycopy(values, 0, padded, 0, values.length);
		}

		return padded;
	}

	/**
	 * The attribute's text, without the '~' that ends it; a missing attribute gives an empty
	 * string.
	 */
	private String getString(String name) {
		String value = stringAttributes.get(name);

		if (value == null) {
			return "";
		}

		return StringUtils.removeEnd(value, "~");
	}

	/**
	 * The name of the data file: the header's name with .BRIK (and .gz) in place of .HEAD.
	 */
	private URI makeImageURI(boolean gzipped) {

		String path = headerURI.getPath();
		String base = path;

		if (path.toUpperCase().endsWith(PREFERRED_EXT)) {
			base = path.substring(0, path.length() - PREFERRED_EXT.length());
		}

		try {
			return new URI(headerURI.getScheme(), headerURI.getUserInfo(), headerURI.getHost(), headerURI.getPort(),
				base + IMAGE_EXT + (gzipped ? ".gz" : ""), null, null);
		}
		catch (URISyntaxException ex) {
			AppLogger.error(ex);
		}

		return null;
	}

	/**
	 * Reads every attribute of the header text into the string or number map, by name. Number
	 * values may run over several lines; a string value is taken as its count of characters after
	 * its opening quote.
	 */
	private void parseAttributes(String text) {

		int position = text.indexOf("type");

		while (position != -1) {

			int nameStart = text.indexOf("name", position);
			int countStart = text.indexOf("count", position);
			if (nameStart == -1 || countStart == -1) {
				break;
			}

			String type = getLineValue(text, position);
			String name = getLineValue(text, nameStart);
			int count;
			try {
				count = Integer.parseInt(getLineValue(text, countStart));
			}
			catch (NumberFormatException ex) {
				AppLogger.warn(ex);
				break;
			}

			int valueStart = text.indexOf('\n', countStart);
			if (valueStart == -1) {
				break;
			}

			if (type.equals(ATTRIBUTE_STRING)) {
				int quote = text.indexOf('\'', valueStart);
				if (quote == -1) {
					break;
				}
				int end = Math.min(text.length(), quote + 1 + count);
				stringAttributes.put(name, text.substring(quote + 1, end));
				position = text.indexOf("type", end);
			}
			else {
				double[] values = new double[count];
				int index = valueStart;
				int ctr = 0;

				while (ctr < count && index < text.length()) {
					while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
						index++;
					}
					int tokenStart = index;
					while (index < text.length() && !Character.isWhitespace(text.charAt(index))) {
						index++;
					}
					if (tokenStart == index) {
						break;
					}
					try {
						values[ctr] = Double.parseDouble(text.substring(tokenStart, index));
					}
					catch (NumberFormatException ex) {
						// A value that is not a number ends the attribute's values.
						AppLogger.warn(ex);
						break;
					}
					ctr++;
				}

				if (type.equals(ATTRIBUTE_INTEGER) || type.equals(ATTRIBUTE_FLOAT)) {
					numberAttributes.put(name, values);
				}
				position = text.indexOf("type", index);
			}
		}
	}

	/**
	 * The text after the '=' of the line that starts at the given index, trimmed.
	 */
	private static String getLineValue(String text, int lineStart) {
		int lineEnd = text.indexOf('\n', lineStart);
		if (lineEnd == -1) {
			lineEnd = text.length();
		}
		String line = text.substring(lineStart, lineEnd);
		int equals = line.indexOf('=');
		return (equals == -1) ? "" : line.substring(equals + 1).trim();
	}
}
