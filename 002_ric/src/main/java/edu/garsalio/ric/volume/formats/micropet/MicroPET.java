/*
 * Reads a plain-text PET volume header line by line, keeping the global keyword values in fields
 * and the per-frame values in Frame objects, then answers the ReadableHeader queries (size, voxel
 * spacing, data type, orientation, intensity range, data file location) from those fields. Global
 * keywords are kept only before the first end_of_header line or as matched keys anywhere, while
 * frame keywords go to the frame opened by the most recent end_of_header. readHeader has to run
 * before the getters: until then numeric fields read as zero, getImageFile has no header URI to
 * resolve against, and getVoxelDimensions has no first frame to read.
 */
package edu.garsalio.ric.volume.formats.micropet;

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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class MicroPET implements ReadableHeader {


	/**
	 * Every line exactly as read, before trimming, each followed by '\n'; toString returns it.
	 */
	private String headerOriginal;


	private String filename;
	private String subjectIdentifier;

	private String scanTime;
	private String investigator;
	private String operator;
	private String studyIdentifier;
	private String injectedCompound;


	/**
	 * Frames in the order their end_of_header blocks close; a frame is added only when the next
	 * end_of_header line is met.
	 */
	private final Vector<Frame> frames = new Vector<Frame>();


	private int totalFrames;
	private int dataType;
	private int xDimension;
	private int yDimension;
	private int zDimension;
	private int volumeOriginX;
	private int volumeOriginY;
	private int volumeOriginZ;
	private int dataOrder;

	/**
	 * Used for both in-plane voxel sizes, scaled by 10, only when pixel_size_x or pixel_size_y is
	 * missing or zero.
	 */
	private double pixelSize;
	private double pixelSizeX;
	private double pixelSizeY;
	private double pixelSizeZ;
	private double axialPlaneSize;

	private URI headerURI;

	/**
	 * An instance rather than a shared static, so each header parses scan_time with its own
	 * formatter; the pattern expects text such as a three-letter weekday and month, then time,
	 * then a four-digit year.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");

	public final static String AXIAL_PLANE_SIZE = "axial_plane_size";
	public final static String DATA_ORDER = "data_order";
	public final static String DATA_TYPE = "data_type";
	public final static String FILE_NAME = "file_name";
	public final static String INJECTED_COMPOUND = "injected_compound";
	public final static String INVESTIGATOR = "investigator";
	public final static String MIN_MANGO_SUPPORTED = "3.1";
	public final static String NAME = "Concorde microPET Reader";
	public final static String OPERATOR = "operator";
	public final static String PIXEL_SIZE = "pixel_size";
	public final static String PIXEL_SIZE_X = "pixel_size_x";
	public final static String PIXEL_SIZE_Y = "pixel_size_y";
	public final static String PIXEL_SIZE_Z = "pixel_size_z";
	public final static String PLUGIN_URL = "http://plugins.example/mango/plugin_micropet.html";
	public final static String PREFERRED_EXT = ".hdr";
	public final static String SCAN_TIME = "scan_time";
	public final static String STUDY_IDENTIFIER = "study_identifier";
	public final static String SUBJECT_IDENTIFIER = "subject_identifier";
	public final static String TOTAL_FRAMES = "total_frames";
	public final static String VERSION = "1.0.2";
	public final static String VOLUME_ORIGIN_X = "volume_origin_x";
	public final static String VOLUME_ORIGIN_Y = "volume_origin_y";
	public final static String VOLUME_ORIGIN_Z = "volume_origin_z";
	public final static String X_DIMENSION = "x_dimension";
	public final static String Y_DIMENSION = "y_dimension";
	public final static String Z_DIMENSION = "z_dimension";


	@Override @Deprecated public ByteBuffer getImage() {
		return null;
	}

	@Override public ByteBuffer[] getImageBuffers() {
		return new ByteBuffer[0];
	}

	@Override public ImageDescription getImageDescription() {
		// A blank scan_time or one that fails to parse leaves the date null instead of failing the
		// call.
		Date date = null;
		if (StringUtils.isNotBlank(scanTime)) {
			try {
				date = DATE_FORMAT.parse(scanTime);
			}
			catch (ParseException ex) {
				AppLogger.warn(ex);
			}
		}

		// Unset text fields take part in the concatenation as the text "null", because string
		// concatenation turns null into that word.
		ImageDescription id = new ImageDescription("", subjectIdentifier, date, investigator + " " + operator + " " + studyIdentifier + " " + injectedCompound);
		id.setFile(headerURI);
		return id;
	}

	@Override public ImageDimensions getImageDimensions() {
		return new ImageDimensions(xDimension, yDimension, zDimension, totalFrames);
	}

	@Override public URI getImageFile() {

		// The data file is taken to sit beside the header, whatever directory file_name names; for
		// example header /study/a.hdr with file_name /old/path/a.img gives /study/a.img.
		File headerFile = new File(headerURI);
		String fileName = getFileName(filename);

		return new File(headerFile.getParent(), fileName).toURI();
	}

	@Override public ImageRange getImageRange() {

		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		// One slope and one intercept per slice per frame, stored frame-major at frame *
		// zDimension + slice; for 2 frames and zDimension 3 there are 6 entries and frame 1, slice
		// 2 lands at index 5.
		float[] scales = new float[frames.size() * zDimension];
		float[] intercepts = new float[frames.size() * zDimension];
		int index = 0;
		int ctr;

		for (Iterator<Frame> frameIt = frames.iterator(); frameIt.hasNext();) {

			Frame frame = frameIt.next();
			// A scale factor of zero, including one never set, counts as 1 so the raw minimum and
			// maximum pass through unchanged.
			float scaleFactor = 1;
			if (frame.getScaleFactor() != 0) {
				scaleFactor = (float)frame.getScaleFactor();
			}

			double currentMin = frame.getMinimum() * scaleFactor;
			double currentMax = frame.getMaximum() * scaleFactor;

			if (currentMin < min) {
				min = currentMin;
			}
			if (currentMax > max) {
				max = currentMax;
			}

			for (ctr = 0; ctr < zDimension; ctr++) {
				scales[index * zDimension + ctr] = scaleFactor;
				intercepts[index * zDimension + ctr] = 0;
			}

			index++;
		}

		// With no frames the range stays at Double.MAX_VALUE and -Double.MAX_VALUE, and the slope
		// arrays are empty.
		ImageRange ir = new ImageRange(min, max, min, max);
		ir.setDataScaleSlopes(scales);
		ir.setDataScaleIntercepts(intercepts);
		return ir;
	}

	@Override public ImageType getImageType() {

		int numBytes;
		int byteType;
		boolean isLittle;

		// Codes 2, 3 and 4 are read as little-endian and 1, 5, 6 and 7 as big-endian; any other
		// code gives a zero-byte type, and the bit count is always the byte count times 8.
		if (dataType == 1) { // unsigned char (byte)
			numBytes = 1;
			byteType = 2;
			isLittle = false;
		}
		else if (dataType == 2) { // signed short
			numBytes = 2;
			byteType = 2;
			isLittle = true;
		}
		else if (dataType == 3) { // signed int (32 bit)
			numBytes = 4;
			byteType = 2;
			isLittle = true;
		}
		else if (dataType == 4) { // float
			numBytes = 4;
			byteType = 4;
			isLittle = true;
		}
		else if (dataType == 5) { // float
			numBytes = 4;
			byteType = 4;
			isLittle = false;
		}
		else if (dataType == 6) { // signed short
			numBytes = 2;
			byteType = 2;
			isLittle = false;
		}
		else if (dataType == 7) { // signed int (32 bit)
			numBytes = 4;
			byteType = 2;
			isLittle = false;
		}
		else {
			numBytes = 0;
			byteType = 0;
			isLittle = false;
		}

		return new ImageType(numBytes, byteType, numBytes * 8, isLittle);
	}

	public String getMinimumVersionSupported() {
		return MIN_MANGO_SUPPORTED;
	}

	@Override public String getOrientation() {

		// Only a data_order of 1 picks the first layout; every other value, including an unset 0,
		// picks the second.
		if (dataOrder == 1) {
			return "XZY++-";
		}
		else {
			return "XYZ+-+";
		}
	}

	@Override public int getOrientationCertainty() {
		return 1;
	}

	@Override public Coordinate getOrigin() {
		return new Coordinate(volumeOriginX, volumeOriginY, volumeOriginZ);
	}

	@Override public String getPluginName() {
		return NAME;
	}

	public URL getPluginURL() {

		// Returns null, after logging, if the constant cannot be parsed as a URL.
		try {
			return new URL(PLUGIN_URL);
		}
		catch (MalformedURLException ex) {
			AppLogger.warn(ex);
		}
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
		return VERSION;
	}

	@Override public VoxelDimensions getVoxelDimensions() {

		double xSize;
		// An explicit per-axis size wins; otherwise the shared size times 10 is used, so
		// pixel_size 0.1 with no pixel_size_x gives 1.0.
		if (pixelSizeX != 0) {
			xSize = pixelSizeX;
		}
		else {
			xSize = pixelSize * 10.0;
		}

		double ySize;
		if (pixelSizeY != 0) {
			ySize = pixelSizeY;
		}
		else {
			ySize = pixelSize * 10.0;
		}

		double zSize;
		if (pixelSizeZ != 0) {
			zSize = pixelSizeZ;
		}
		else {
			// The slice spacing falls back to axial_plane_size times 10 when pixel_size_z is
			// missing or zero.
			zSize = axialPlaneSize * 10.0;
		}

		// The time step comes from the first frame only and throws if no frame was closed by a
		// later end_of_header.
		double tSize = frames.get(0).getFrameDuration();

		VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, tSize);
		vd.setSpatialUnit(2);
		vd.setTemporalUnit(8);

		return vd;
	}

	public boolean hasNewerVersion() {
		return false;
	}

	@Override public boolean isThisFormat(File file) {

		// A single read fills at most 2048 bytes and may return fewer, so the marker must appear
		// within whatever that first read delivers.
		byte[] buffer = new byte[2048];
		boolean isFormat = false;
		BufferedInputStream input = null;

		try {
			input = new BufferedInputStream(new FileInputStream(file));
			int bytesRead = input.read(buffer);
			if (bytesRead > 0) {
				// Bytes are decoded with the platform default charset, which is enough to find the
				// plain ASCII marker.
				String string = new String(buffer,
					0,
					bytesRead);
				isFormat = string.indexOf("version 00") != -1;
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

	@SuppressWarnings("resource")
	@Override public void readHeader(URI uri, File tempDir) throws InvalidHeaderException {

		// Stored before reading so later getters can resolve the data file against the header
		// location.
		headerURI = uri;

		BufferedReader reader = null;
		StringBuffer headerOriginalSb = new StringBuffer();

		try {
			reader = FileUtilities.getReader(uri);
			String line = reader.readLine();
			Frame currentFrame = null;

			while (line != null) {
				headerOriginalSb.append(line).append('\n');
				// The untrimmed line is kept for toString; trimming only affects parsing, so
				// indented keys and comment markers are still recognised.
				line = line.trim();

				// Blank lines and lines beginning with '#' are skipped.
				if (!line.isEmpty() && line.charAt(0) != '#') {

					// Each end_of_header closes the frame in progress and opens a new one; the
					// first only opens one, so keys before it go to the global fields. Header,
					// end, frame A, end, frame B, end gives two frames, and keys after the final
					// end_of_header are never stored.
					if (line.startsWith("end_of_header")) {
						if (currentFrame != null) {
							frames.add(currentFrame);
						}
						currentFrame = new Frame();
					}
					else {
						setHeaderField(currentFrame, line);
					}
				}

				line = reader.readLine();
			}
		}
		catch (FileNotFoundException ex) {
			throw new InvalidHeaderException(ex.getMessage(), ex);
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

		// Only set after the whole file is read, so toString returns null if reading failed.
		headerOriginal = headerOriginalSb.toString();
	}

	@Override public String toString() {
		return headerOriginal;
	}

	private String getFileName(String path) {
		String fileName = path;
		// Both a backslash and a forward slash are treated as separators. For example,
		// "C:\data\scan.img" becomes "scan.img".
		int startIndex = Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/'));
		if (startIndex != -1) {
			fileName = fileName.substring(startIndex + 1);
		}
		return fileName;
	}

	// parses one "name value" header line into a header field or the current frame
	private void setHeaderField(Frame frame, String line) {

		// Splits at the first space only, so a key followed by a tab and no space is not
		// recognised, and a line with no space at all is ignored.
		int delimiterIndex = line.indexOf(' ');
		if (delimiterIndex != -1) {
			String fieldName = line.substring(0,
				delimiterIndex);
			String value = line.substring(delimiterIndex).trim();

			// Global keys are checked before frame keys, so a global key inside a frame block
			// still updates the global field and a later occurrence replaces an earlier one.
			if (fieldName.equals(AXIAL_PLANE_SIZE)) {
				axialPlaneSize = Double.parseDouble(value);
			}
			else if (fieldName.equals(PIXEL_SIZE)) {
				pixelSize = Double.parseDouble(value);
			}
			else if (fieldName.equals(PIXEL_SIZE_X)) {
				pixelSizeX = Double.parseDouble(value);
			}
			else if (fieldName.equals(PIXEL_SIZE_Y)) {
				pixelSizeY = Double.parseDouble(value);
			}
			else if (fieldName.equals(PIXEL_SIZE_Z)) {
				pixelSizeZ = Double.parseDouble(value);
			}
			else if (fieldName.equals(FILE_NAME)) {
				filename = value;
			}
			else if (fieldName.equals(SCAN_TIME)) {
				scanTime = value;
			}
			else if (fieldName.equals(INVESTIGATOR)) {
				investigator = value;
			}
			else if (fieldName.equals(OPERATOR)) {
				operator = value;
			}
			else if (fieldName.equals(STUDY_IDENTIFIER)) {
				studyIdentifier = value;
			}
			else if (fieldName.equals(INJECTED_COMPOUND)) {
				injectedCompound = value;
			}
			else if (fieldName.equals(SUBJECT_IDENTIFIER)) {
				subjectIdentifier = value;
			}
			else if (fieldName.equals(TOTAL_FRAMES)) {
				totalFrames = Integer.parseInt(value);
			}
			else if (fieldName.equals(DATA_TYPE)) {
				dataType = Integer.parseInt(value);
			}
			else if (fieldName.equals(X_DIMENSION)) {
				xDimension = Integer.parseInt(value);
			}
			else if (fieldName.equals(Y_DIMENSION)) {
				yDimension = Integer.parseInt(value);
			}
			else if (fieldName.equals(Z_DIMENSION)) {
				zDimension = Integer.parseInt(value);
			}
			else if (fieldName.equals(VOLUME_ORIGIN_X)) {
				volumeOriginX = Integer.parseInt(value);
			}
			else if (fieldName.equals(VOLUME_ORIGIN_Y)) {
				volumeOriginY = Integer.parseInt(value);
			}
			else if (fieldName.equals(VOLUME_ORIGIN_Z)) {
				volumeOriginZ = Integer.parseInt(value);
			}
			else if (fieldName.equals(DATA_ORDER)) {
				dataOrder = Integer.parseInt(value);
			}
			else if (frame != null) {

				if (fieldName.equals("singles")) {
					// singles values are kept as text and accumulate, so repeated singles lines in
					// one frame are all kept.
					frame.getSingles().add(value);
				}
				else if (fieldName.equals("maximum")) {
					frame.setMaximum(Double.parseDouble(value));
				}
				else if (fieldName.equals("minimum")) {
					frame.setMinimum(Double.parseDouble(value));
				}
				else if (fieldName.equals("scale_factor")) {
					frame.setScaleFactor(Double.parseDouble(value));
				}
				else if (fieldName.equals("frame_duration")) {
					frame.setFrameDuration(Double.parseDouble(value));
				}
			}
		}
	}
}
