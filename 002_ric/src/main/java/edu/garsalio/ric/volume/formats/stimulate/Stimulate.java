package edu.garsalio.ric.volume.formats.stimulate;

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
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Stimulate images: a text header (.spr) of "name: value" lines and the raw image data (.sdt)
 * beside it. The fields read and written are
 *
 * <pre>
 * numDim: 4
 * dim: 64 64 30 100
 * origin: -120.0 -120.0 -60.0
 * interval: 3.75 3.75 4.0 2.0
 * dataType: WORD
 * displayRange: 0 4095
 * fidName: run1
 * sdtOrient: ax
 * endian: ieee-be
 * </pre>
 *
 * The data types are BYTE (unsigned 8-bit), WORD (signed 16-bit), LWORD (signed 32-bit), REAL
 * (32-bit float) and COMPLEX (two 32-bit floats). Without an endian line the data are big endian.
 * The slices are axial, coronal or sagittal (sdtOrient), axial when not given.
 */
public class Stimulate implements ReadableHeader, WritableHeader {


	private String headerOriginal;


	private String dataType;
	private String endian;
	private String fidName;
	private String sdtOrient;

	/**
	 * The numDim value, 0 until one is read or written.
	 */
	private int numDims;
	private int[] dims = new int[0];
	private double[] displayRange = new double[0];
	private double[] extent = new double[0];
	private double[] fov = new double[0];
	private double[] interval = new double[0];
	private double[] origin = new double[0];

	private URI headerURI;

	public final static String DATA_TYPE = "dataType";
	public final static String DIM = "dim";
	public final static String DISPLAY_RANGE = "displayRange";
	public final static String ENDIAN = "endian";
	public final static String ENDIAN_BIG = "ieee-be";
	public final static String ENDIAN_LITTLE = "ieee-le";
	public final static String EXTENT = "extent";
	public final static String FID_NAME = "fidName";
	public final static String FOV = "fov";
	public final static String IMAGE_EXT = ".sdt";
	public final static String INTERVAL = "interval";
	public final static String NAME = "Stimulate";
	public final static String NUM_DIM = "numDim";
	public final static String ORIGIN = "origin";
	public final static String PREFERRED_EXT = ".spr";
	public final static String SDT_ORIENT = "sdtOrient";

	public final static String TYPE_BYTE = "BYTE";
	public final static String TYPE_COMPLEX = "COMPLEX";
	public final static String TYPE_LWORD = "LWORD";
	public final static String TYPE_REAL = "REAL";
	public final static String TYPE_WORD = "WORD";

	public final static String ORIENT_AXIAL = "ax";
	public final static String ORIENT_CORONAL = "cor";
	public final static String ORIENT_SAGITTAL = "sag";

	/**
	 * The orientation of axial, coronal and sagittal slices, in the order of
	 * ORIENT_AXIAL, ORIENT_CORONAL and ORIENT_SAGITTAL: each image is stored from its top row down.
	 */
	private final static String[] ORIENTATIONS = { "XYZ+--", "XZY+--", "YZX+--" };


	public boolean canCompress() {
		return false;
	}

	/**
	 * The data file is the header's name with .sdt in place of its extension.
	 */
	public File formatImageFile(File headerFile) {
		return new File(headerFile.getParentFile(), FileUtilities.removeExtension(headerFile.getName()) + IMAGE_EXT);
	}

	@Override @Deprecated public ByteBuffer getImage() {
		return null;
	}

	@Override public ByteBuffer[] getImageBuffers() {
		return new ByteBuffer[0];
	}

	/**
	 * The fidName (the name of the scan the data came from) is the description.
	 */
	@Override public ImageDescription getImageDescription() {
		ImageDescription id = new ImageDescription("", "", "", "", StringUtils.defaultString(fidName));
		id.setFile(headerURI);
		return id;
	}

	/**
	 * A dimension past numDim is 1.
	 */
	@Override public ImageDimensions getImageDimensions() {
		ImageDimensions id = new ImageDimensions(getDim(0), getDim(1), getDim(2), getDim(3));
		id.setImageOffset(0);
		return id;
	}

	@Override public URI getImageFile() {
		try {
			String path = headerURI.getPath();
			return new URI(headerURI.getScheme(), headerURI.getUserInfo(), headerURI.getHost(), headerURI.getPort(),
				path.substring(0, path.lastIndexOf('/') + 1) + formatImageFile(new File(FileUtilities.getName(headerURI))).getName(), null, null);
		}
		catch (URISyntaxException ex) {
			AppLogger.error(ex);
		}

		return null;
	}

	/**
	 * The display range is the image range as well; the data are not scaled.
	 */
	@Override public ImageRange getImageRange() {

		double min = 0;
		double max = 0;

		if (displayRange.length >= 2) {
			min = displayRange[0];
			max = displayRange[1];
		}

		ImageRange ir = new ImageRange(min, max, min, max);
		int numScales = getDim(2) * getDim(3);
		ir.setGlobalDataScaleSlope(numScales, 1);
		ir.setGlobalDataScaleIntercept(numScales, 0);
		return ir;
	}

	@Override public ImageType getImageType() {

		int numBytes;
		int byteType;

		if (TYPE_BYTE.equalsIgnoreCase(dataType)) {
			numBytes = 1;
			byteType = ImageType.BYTE_TYPE_INTEGER_UNSIGNED;
		}
		else if (TYPE_WORD.equalsIgnoreCase(dataType)) {
			numBytes = 2;
			byteType = ImageType.BYTE_TYPE_INTEGER;
		}
		else if (TYPE_LWORD.equalsIgnoreCase(dataType)) {
			numBytes = 4;
			byteType = ImageType.BYTE_TYPE_INTEGER;
		}
		else if (TYPE_REAL.equalsIgnoreCase(dataType)) {
			numBytes = 4;
			byteType = ImageType.BYTE_TYPE_FLOAT;
		}
		else if (TYPE_COMPLEX.equalsIgnoreCase(dataType)) {
			numBytes = 8;
			byteType = ImageType.BYTE_TYPE_COMPLEX;
		}
		else {
			numBytes = 0;
			byteType = ImageType.BYTE_TYPE_UNKNOWN;
		}

		return new ImageType(numBytes, byteType, numBytes * 8, ENDIAN_LITTLE.equalsIgnoreCase(endian));
	}

	public String getMinimumVersionSupported() {
		return null;
	}

	@Override public String getOrientation() {

		if (ORIENT_CORONAL.equalsIgnoreCase(sdtOrient)) {
			return ORIENTATIONS[1];
		}
		else if (ORIENT_SAGITTAL.equalsIgnoreCase(sdtOrient)) {
			return ORIENTATIONS[2];
		}
		else {
			return ORIENTATIONS[0];
		}
	}

	/**
	 * The slice plane is known when sdtOrient is given, the origin when origin is.
	 */
	@Override public int getOrientationCertainty() {
		int certainty = 0;

		if (StringUtils.isNotBlank(sdtOrient)) {
			certainty += 1;
		}

		if (origin.length >= 3) {
			certainty += 1;
		}

		return certainty;
	}

	/**
	 * The origin line gives the position of the centre of the first voxel along each stored axis,
	 * so position 0 lies at index -origin / interval. Each index goes to the axis of its letter in
	 * the orientation. Without an origin line, (0, 0, 0).
	 */
	@Override public Coordinate getOrigin() {

		double[] values = new double[3];
		String orientation = getOrientation();

		for (int ctr = 0; ctr < 3 && ctr < origin.length; ctr++) {
			double size = getVoxelSize(ctr);
			if (size != 0) {
				values["XYZ".indexOf(orientation.charAt(ctr))] = -origin[ctr] / size;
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

	/**
	 * BYTE is unsigned; WORD and LWORD are signed; REAL is a 4-byte float.
	 */
	public int[] getSupportedBytesForType(int type) {
		if (type == ImageType.BYTE_TYPE_INTEGER) {
			return new int[] { 2, 4 };
		}
		else if (type == ImageType.BYTE_TYPE_INTEGER_UNSIGNED) {
			return new int[] { 1 };
		}
		else if (type == ImageType.BYTE_TYPE_FLOAT) {
			return new int[] { 4 };
		}
		else {
			return null;
		}
	}

	public String[] getSupportedOrientations() {
		return ORIENTATIONS.clone();
	}

	/**
	 * Inverse of getSupportedBytesForType.
	 */
	public int[] getSupportedTypesForBytes(int bytes) {
		if (bytes == 1) {
			return new int[] { ImageType.BYTE_TYPE_INTEGER_UNSIGNED };
		}
		else if (bytes == 2) {
			return new int[] { ImageType.BYTE_TYPE_INTEGER };
		}
		else if (bytes == 4) {
			return new int[] { ImageType.BYTE_TYPE_INTEGER, ImageType.BYTE_TYPE_FLOAT };
		}
		else {
			return null;
		}
	}

	public ImageTransform[] getTransforms() {
		return new ImageTransform[0];
	}

	public String getVersion() {
		return null;
	}

	/**
	 * The spatial sizes are in millimetres; the fourth interval, for a series, is the time step in
	 * seconds.
	 */
	@Override public VoxelDimensions getVoxelDimensions() {

		double tSize = 0;
		if (getNumDims() >= 4 && interval.length >= 4) {
			tSize = interval[3];
		}

		VoxelDimensions vd = new VoxelDimensions(getVoxelSize(0), getVoxelSize(1), getVoxelSize(2), tSize);
		vd.setSpatialUnit(2);
		vd.setTemporalUnit((tSize != 0) ? 8 : 0);

		return vd;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	public boolean isSupportedBigEndian() {
		return true;
	}

	public boolean isSupportedDataScaleIntercept() {
		return false;
	}

	public boolean isSupportedDataScaleSlope() {
		return false;
	}

	public boolean isSupportedLittleEndian() {
		return true;
	}

	public boolean isSupportedMultipleDataScales() {
		return false;
	}

	/**
	 * A header whose first 2048 bytes hold the numDim and dim lines.
	 */
	@Override public boolean isThisFormat(File file) {

		byte[] buffer = new byte[2048];
		boolean isFormat = false;
		BufferedInputStream input = null;

		try {
			input = new BufferedInputStream(new FileInputStream(file));
			int bytesRead = input.read(buffer);
			if (bytesRead > 0) {
				String string = new String(buffer, 0, bytesRead, StandardCharsets.ISO_8859_1);
				isFormat = string.indexOf(NUM_DIM + ":") != -1 && string.indexOf("\n" + DIM + ":") != -1;
			}
		}
		catch (IOException ex) {
			if (AppLogger.isDebugEnabled()) {
				AppLogger.debug(ex.getMessage());
			}
		}
		finally {
			try {
				if (input != null) {
					input.close();
				}
			}
			catch (IOException ex) {
				AppLogger.warn(ex);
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
			String line = reader.readLine();

			while (line != null) {
				headerOriginalSb.append(line).append('\n');
				setHeaderField(line.trim());
				line = reader.readLine();
			}
		}
		catch (FileNotFoundException ex) {
			throw new InvalidHeaderException(ex.getMessage(), ex);
		}
		catch (IOException ex) {
			throw new InvalidHeaderException(ex.getMessage(), ex);
		}
		catch (NumberFormatException ex) {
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

		if (dims.length == 0) {
			throw new InvalidHeaderException("Does not appear to be a valid Stimulate header: " + DIM + " is missing.");
		}
	}

	@Override public String toString() {
		// This returns null until readHeader has completed.
		return headerOriginal;
	}

	public boolean willWriteImage() {
		return false;
	}

	/**
	 * Writes the .spr file; the image data go to the .sdt, after no header bytes, so an empty
	 * array is returned. Null arguments keep the values read.
	 */
	public byte[] writeHeader(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des, boolean compress,
		Coordinate coor, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir)
		throws VolumeIOException {

		if (id != null) {
			if (id.getTimepoints() > 1) {
				dims = new int[] { id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints() };
			}
			else {
				dims = new int[] { id.getCols(), id.getRows(), id.getSlices() };
			}
			numDims = dims.length;
		}

		if (vd != null) {
			interval = new double[] { vd.getColSize(true), vd.getRowSize(true), vd.getSliceThickness(true), vd.getTR() };
			fov = new double[0];
			extent = new double[0];
		}

		if (it != null) {
			updateDataType(it);
			endian = it.isLittleEndian() ? ENDIAN_LITTLE : ENDIAN_BIG;
		}

		if (ir != null) {
			displayRange = new double[] { ir.getDisplayMin(), ir.getDisplayMax() };
		}

		if (des != null) {
			fidName = des.getDescription();
		}

		if (orientation != null) {
			String order = orientation.toUpperCase().substring(0, Math.min(3, orientation.length()));
			if (order.equals(ORIENTATIONS[1].substring(0, 3))) {
				sdtOrient = ORIENT_CORONAL;
			}
			else if (order.equals(ORIENTATIONS[2].substring(0, 3))) {
				sdtOrient = ORIENT_SAGITTAL;
			}
			else {
				sdtOrient = ORIENT_AXIAL;
			}
		}

		// The origin is written as the position of the first voxel, the inverse of getOrigin.
		if (coor != null) {
			String orient = getOrientation();
			double[] values = { coor.xDbl, coor.yDbl, coor.zDbl };
			origin = new double[3];
			for (int ctr = 0; ctr < 3; ctr++) {
				origin[ctr] = -values["XYZ".indexOf(orient.charAt(ctr))] * getVoxelSize(ctr);
			}
		}

		DecimalFormat fmt = new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.US));
		PrintWriter writer = null;

		try {
			writer = new PrintWriter(headerFile, "UTF-8");
			writer.print(NUM_DIM + ": " + getNumDims() + "\n");
			writer.print(DIM + ":" + join(dims, getNumDims()) + "\n");

			if (origin.length > 0) {
				writer.print(ORIGIN + ":" + join(origin, 3, fmt) + "\n");
			}
			if (fov.length > 0) {
				writer.print(FOV + ":" + join(fov, fov.length, fmt) + "\n");
			}
			if (extent.length > 0) {
				writer.print(EXTENT + ":" + join(extent, extent.length, fmt) + "\n");
			}
			if (interval.length > 0) {
				writer.print(INTERVAL + ":" + join(interval, getNumDims(), fmt) + "\n");
			}

			writer.print(DATA_TYPE + ": " + StringUtils.defaultString(dataType, TYPE_WORD) + "\n");

			if (displayRange.length >= 2) {
				writer.print(DISPLAY_RANGE + ":" + join(displayRange, 2, fmt) + "\n");
			}
			if (StringUtils.isNotBlank(fidName)) {
				writer.print(FID_NAME + ": " + StringUtils.normalizeSpace(fidName) + "\n");
			}

			writer.print(SDT_ORIENT + ": " + StringUtils.defaultString(sdtOrient, ORIENT_AXIAL) + "\n");
			writer.print(ENDIAN + ": " + StringUtils.defaultString(endian, ENDIAN_BIG) + "\n");

			if (writer.checkError()) {
				throw new VolumeIOException("Could not write " + headerFile);
			}
		}
		catch (IOException ex) {
			throw new VolumeIOException(ex);
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}

		headerURI = headerFile.toURI();

		return CollectionUtilities.EMPTY_BYTE_ARRAY;
	}

	/**
	 * Stimulate keeps a series in one file, so no header per series point is made.
	 */
	public byte[][] writeSeriesHeaders(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des,
		boolean compress, Coordinate coor, String orientation, ImageTransform[] transforms, File headerFile, File imageFile,
		ByteBuffer[] imageBuffers, File tempDir) {
		return new byte[0][0];
	}

	private int getDim(int index) {
		if (index < getNumDims() && index < dims.length) {
			return dims[index];
		}
		return 1;
	}

	/**
	 * The dimensions in use: numDim of those on the dim line, or all of them without numDim.
	 */
	private int getNumDims() {
		if (numDims > 0) {
			return Math.min(numDims, dims.length);
		}
		return dims.length;
	}

	/**
	 * The interval along the axis, or else its field of view (or extent) over its dimension.
	 */
	private double getVoxelSize(int index) {
		if (index < interval.length && interval[index] != 0) {
			return Math.abs(interval[index]);
		}
		else if (index < fov.length && getDim(index) != 0) {
			return Math.abs(fov[index] / getDim(index));
		}
		else if (index < extent.length && getDim(index) != 0) {
			return Math.abs(extent[index] / getDim(index));
		}
		return 0;
	}

	private static String join(int[] values, int count) {
		StringBuilder sb = new StringBuilder();
		for (int ctr = 0; ctr < count; ctr++) {
			sb.append(' ').append(values[ctr]);
		}
		return sb.toString();
	}

	/**
	 * The first count values, each after a space; missing values are written as 0.
	 */
	private static String join(double[] values, int count, DecimalFormat fmt) {
		StringBuilder sb = new StringBuilder();
		for (int ctr = 0; ctr < count; ctr++) {
			sb.append(' ').append(fmt.format(ctr < values.length ? values[ctr] : 0));
		}
		return sb.toString();
	}

	private static double[] parseDoubles(String value) {
		String[] tokens = StringUtils.split(value);
		double[] values = new double[tokens.length];
		for (int ctr = 0; ctr < tokens.length; ctr++) {
			values[ctr] = Double.parseDouble(tokens[ctr]);
		}
		return values;
	}

	// parses one "name: value" header line into a header field
	private void setHeaderField(String line) {

		int delimiterIndex = line.indexOf(':');
		// A line with no colon has no value and is ignored, as are names this reader does not
		// use.
		if (delimiterIndex != -1) {
			String fieldName = line.substring(0, delimiterIndex).trim();
			String value = line.substring(delimiterIndex + 1).trim();

			if (fieldName.equals(NUM_DIM)) {
				numDims = Integer.parseInt(value);
			}
			else if (fieldName.equals(DIM)) {
				double[] values = parseDoubles(value);
				dims = new int[values.length];
				for (int ctr = 0; ctr < values.length; ctr++) {
					dims[ctr] = (int) values[ctr];
				}
			}
			else if (fieldName.equals(ORIGIN)) {
				origin = parseDoubles(value);
			}
			else if (fieldName.equals(EXTENT)) {
				extent = parseDoubles(value);
			}
			else if (fieldName.equals(FOV)) {
				fov = parseDoubles(value);
			}
			else if (fieldName.equals(INTERVAL)) {
				interval = parseDoubles(value);
			}
			else if (fieldName.equals(DATA_TYPE)) {
				dataType = value;
			}
			else if (fieldName.equals(DISPLAY_RANGE)) {
				displayRange = parseDoubles(value);
			}
			else if (fieldName.equals(FID_NAME)) {
				fidName = value;
			}
			else if (fieldName.equals(SDT_ORIENT)) {
				sdtOrient = value;
			}
			else if (fieldName.equals(ENDIAN)) {
				endian = value;
			}
		}
	}

	/**
	 * Unsigned 1-byte data are BYTE, signed 2- and 4-byte data WORD and LWORD, 4-byte floats REAL;
	 * other types are written as WORD, the Stimulate default.
	 */
	private void updateDataType(ImageType it) {
		int numBytes = it.getNumBytesPerVoxel();
		int byteType = it.getByteType();

		if (numBytes == 1) {
			dataType = TYPE_BYTE;
		}
		else if (numBytes == 4 && byteType == ImageType.BYTE_TYPE_FLOAT) {
			dataType = TYPE_REAL;
		}
		else if (numBytes == 4) {
			dataType = TYPE_LWORD;
		}
		else if (numBytes == 8 && byteType == ImageType.BYTE_TYPE_COMPLEX) {
			dataType = TYPE_COMPLEX;
		}
		else {
			dataType = TYPE_WORD;
		}
	}
}
