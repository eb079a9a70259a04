/*
 * Builds the byte header of a DICOM file for a subclass that names the SOP class. The create and
 * prepare methods turn dictionary tags, string values mapped by tag id, explicit data and defaults
 * into Item objects, encoding and padding each value by its VR. makeHeader then sorts those items
 * and sizes a buffer from the count methods. It writes the preamble, magic number and items
 * through the write methods, and ends with the pixel data element's header; the count and write
 * methods must agree byte for byte. Accession and series numbers come from static counters shared
 * by all instances, and helper methods derive slice locations from orientation, origin and voxel
 * size.
 */
package edu.garsalio.ric.volume.formats.dicom;

import Jama.Matrix;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public abstract class ExportableSOPClass extends Series {
	public static final String TEXT_UNKNOWN = "UNKNOWN";
	public static final String TEXT_ASCII = "ascii";

	/**
	 * Written right after the 128-byte preamble; its length is one term of the header size sum in
	 * makeHeader.
	 */
	private static final byte[] MAGIC_NUMBER = new byte[] { 68, 73, 67, 77 };
	
	/**
	 * Static, so every exporter in the same run draws from one counter and accession numbers keep
	 * rising across instances.
	 */
	private static int accessionNumber = 1;
	/**
	 * Shared by all instances; the first call to getNextSeriesNumber returns 1001, then 1002, and
	 * so on.
	 */
	private static int seriesNumber = 1001;

	public static ImageType getPreferredImageType() {
		return new ImageType(2, 3, 16, true);
	}

	/**
	 * Convert a double into an 8-byte array.
	 */
	private static byte[] convertDouble(final double val) {
		// The IEEE-754 bit pattern is split lowest byte first, giving the little-endian layout
		// that FD values are written in.
		final long valLong = Double.doubleToLongBits(val);
		final byte[] bytes = new byte[8];
		bytes[0] = (byte) ((valLong >> 0) & 0xff);
		bytes[1] = (byte) ((valLong >> 8) & 0xff);
		bytes[2] = (byte) ((valLong >> 16) & 0xff);
		bytes[3] = (byte) ((valLong >> 24) & 0xff);
		bytes[4] = (byte) ((valLong >> 32) & 0xff);
		bytes[5] = (byte) ((valLong >> 40) & 0xff);
		bytes[6] = (byte) ((valLong >> 48) & 0xff);
		bytes[7] = (byte) ((valLong >> 56) & 0xff);
		return bytes;
	}

	/**
	 * US symbols keep the decimal separator a '.' whatever the default locale is; trailing zeros
	 * are dropped, and up to 26 fraction digits are kept before createTag cuts DS strings to 16
	 * characters.
	 */
	protected final DecimalFormat formatter = new DecimalFormat("#.##########################",
			DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * These are instance fields, so each exporter has its own formatters; they use the default
	 * time zone when formatting epoch values.
	 */
	protected final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	protected final SimpleDateFormat DATE_FORMAT_ALT = new SimpleDateFormat("yyyy.MM.dd");
	protected final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Instance initializers run in textual order, so this field must be declared above
	 * studyNumber, which formats with it.
	 */
	protected final SimpleDateFormat DATE_TIME_FORMAT_SHORT = new SimpleDateFormat("yyMMddHHmm");
	protected final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
	protected final SimpleDateFormat TIME_FORMAT_ALT = new SimpleDateFormat("HH:mm:ss");
	protected final String ACCESSION_NUMBER_PREFIX;
	public static final String EXT = ".dcm";
	public static final String IMPLEMENTATION_CLASS_UID = "1.2.826.0.1.3680043.9.3468";
	public static final String IMPLEMENTATION_VERSION_NAME = "RII-DICOM";
	public static final String LOSSY_IMAGE_COMPRESSION = "00";
	public static final String PHOTOMETRIC_INTERP = "MONOCHROME2";
	public static final String PIXEL_PRESENTATION = "MONOCHROME";
	public static final String PRESENTATION_LUT_SHAPE = "IDENTITY";
	public static final String RESCALE_TYPE = "US";
	public static final String XFER_SYNTAX_EXPLICIT_VT_LITLE_ENDIAN = "1.2.840.10008.1.2.1";

	/**
	 * Values for a multi-valued CS tag; createTag joins a String[] with backslashes.
	 */
	public static final List<String> FRAME_TYPE = CollectionUtilities.immutable(new String[] { "ORIGINAL", "PRIMARY",
			"VOLUME", "NONE" });
	
	public static final int IMAGE_NUMBER = 101;

	/**
	 * Covers group, element, VR, two reserved zero bytes and a 4-byte length. Implicit VR has no
	 * VR or reserved bytes, which is why countItem subtracts 4 in that case.
	 */
	public static final int OB_TAG_HEADER_SIZE = 12;
	public static final int PIXEL_DATA_TAG_HEADER_SIZE = 12;
	public static final int PIXEL_REPRESENTATION = 0;
	public static final int PREAMBLE_SIZE = 128;
	public static final int SAMPLES_PER_PIXEL = 1;
	/**
	 * Covers group, element, then a VR and 2-byte length (explicit) or a 4-byte length (implicit):
	 * 8 bytes either way.
	 */
	public static final int STANDARD_TAG_HEADER_SIZE = 8;
	/**
	 * Covers the item tag FFFE,E000 and its 4-byte length, added once per sublist entry.
	 */
	public static final int SUBLIST_ITEM_TAG_HEADER_SIZE = 8;
	/**
	 * An explicit sequence has a 12-byte header with undefined length, plus the 8-byte sequence
	 * delimiter, for 20 in all; implicit drops the VR and reserved bytes, giving 16.
	 */
	public static final int SUBLIST_TAG_HEADER_SIZE = 20;
	public static final String VERSION = "1.0";

	/**
	 * Holds the construction time as a 10-character yyMMddHHmm string; the accession number prefix
	 * is built from it.
	 */
	protected final String studyNumber = DATE_TIME_FORMAT_SHORT.format(new Date());
	/**
	 * Each tag half is stored as a signed short, so 0xFFFE appears as -2; the writers mask with
	 * 0xffff before writing.
	 */
	static final short[] TAG_SUBLIST_ITEM = new short[] { -2, -8192 }; // FFFE,E000
	static final short[] TAG_SUBLIST_ITEM_DELIM = new short[] { -2, -8179 }; // FFFE,E00D
	static final short[] TAG_SUBLIST_SEQ_DELIM = new short[] { -2, -7971 }; // FFFE,E0DD

	public ExportableSOPClass() {
		super();
		// The prefix is "M" followed by the 10-digit study number; getNextAccessionNumber appends
		// a counter to it.
		ACCESSION_NUMBER_PREFIX = "M" + studyNumber;
	}

	public abstract String getSOPClass(ImageType it);

	protected void addTag(final Vector<Item> tags, final Item tag) {
		// Duplicates are decided by Item equality through Vector.contains; a tag already present
		// is kept and the new one is dropped.
		if (!tags.contains(tag)) {
			tags.add(tag);
		}
	}

	/**
	 * values are adjusted by DICOM slope and intercept to actual pixel values;
	 * this method recalculates those values
	 */
	protected int convertToActualPixelValue(final double val, final ImageRange ir) {
		// Undoes the first slope and intercept: with intercept -1024 and slope 1, a value of 1000
		// gives (1000 + 1024) / 1 = 2024, rounded to the nearest integer.
		return (int) Math.round((val - ir.getDataScaleIntercepts()[0]) / ir.getDataScaleSlopes()[0]);
	}

	protected static int countSize(final List<Item> tags) {
		// Counts with explicit VR.
		return countSize(tags, true);
	}

	private static int countSize(final List<Item> tags, final boolean explicit) {
		int tagsTotalSize = 0;
		for (Iterator<Item> iterator = tags.iterator(); iterator.hasNext();) {
			final Item item = iterator.next();
			// The pixel data item is skipped because makeHeader writes its header itself and the
			// pixel bytes are not part of the header buffer.
			if (!item.isPixelData()) {
				tagsTotalSize += countItem(item, explicit);
			}
		}
		return tagsTotalSize;
	}

	protected static List<Item> getTagsInGroup(final List<Item> tags, final int group, final boolean excludeSize) {
		final List<Item> tagsInGroup = new ArrayList<>();
		for (Item item : tags) {
			// With excludeSize set, element 0 (the group length item) is dropped, so a group
			// length does not count its own bytes.
			if ((item.getGroup() == group) && (!excludeSize || (item.getElement() != 0))) {
				tagsInGroup.add(item);
			}
		}
		return tagsInGroup;
	}

	/**
	 * Creates a tag using the given data as is. If data is null, an item
	 * without a value is created.
	 */
	protected Item createExplicitTag(final Tag tag, final Object data) throws IOException {
		// Skips prepareData, so no mapped value or default is used; null data yields an item with
		// no value.
		return createTag(tag, data);
	}

	protected Item createSequenceTag(final Tag tag, final List<Item> items) throws IOException {
		return createTag(tag, items);
	}

	protected Item createTag(final Tag tag, final Map<Long, String> mappedData) throws IOException {
		return createTag(tag, prepareData(tag, mappedData, null));
	}

	protected Item createTag(final Tag tag, final Tag[] tags, final Map<Long, String> mappedData) throws IOException {
		// Tries each candidate tag in turn and stops at the first that yields data; only the last
		// candidate may fall back to defaults. The result is written under the first argument's
		// tag, whichever tag supplied it.
		Object data = null;
		Tag tag2 = null;
		for (int ctr = 0; ctr < tags.length; ctr++) {
			tag2 = tags[ctr];
			data = prepareData(tag2, mappedData, null, (ctr == (tags.length - 1)));
			if (data != null) {
				break;
			}
		}
		return createTag(tag, data);
	}

	protected Item createTag(final Tag tag, final Map<Long, String> mappedData, final Object data) throws IOException {
		return createTag(tag, prepareData(tag, mappedData, data));
	}

	protected Item createTagType2(final Tag tag, final Map<Long, String> mappedData) throws IOException {
		// With defaults off, a tag with no mapped value is written with an empty value instead of
		// a placeholder.
		return createTag(tag, prepareData(tag, mappedData, null, false));
	}

	/**
	 * abstracted image number (different for SC to differentiate from dataset)
	 */
	protected int getImageNumber() {
		return IMAGE_NUMBER;
	}

	protected String getNextAccessionNumber() {
		// The counter is left-padded to four digits, so the first call appends "0001"; past 9999
		// the number simply grows longer, since leftPad never truncates.
		return ACCESSION_NUMBER_PREFIX + StringUtils.leftPad("" + (accessionNumber++), 4, "0");
	}

	protected int getNextSeriesNumber() {
		return seriesNumber++;
	}

	/**
	 * Parses a hex string that has a two-character prefix (such as 0x).
	 */
	protected short getShortFromHex(final String hex) {
		// Drops the first two characters and parses the rest as hex: "0xFFFE" gives 65535 - 1 =
		// 0xFFFE, which becomes -2 after the narrowing cast to short.
		return (short) (0xffff & Integer.parseInt(hex.substring(2), 16));
	}

	protected Item makeCodeSequence(final Tag tag, final Map<Long, String> dicomMap) throws IOException {
		return makeCodeSequence(tag, dicomMap, null);
	}

	/**
	 * Sorts the caller's list in place, then sizes the buffer exactly: 128-byte preamble, magic
	 * number, every non-pixel tag, and a 12-byte pixel data header (8 bytes in implicit VR). The
	 * size counters must match the bytes each writer emits, or a put runs past the end of the buffer.
	 */
	protected static byte[] makeHeader(final List<Item> tags, final ImageDimensions id, final ImageType it,
			final String transferSyntax, final int numFiles) throws UnsupportedEncodingException {
		// Items are written in list order after this sort, so the caller's list is reordered as a
		// side effect.
		Collections.sort(tags, new DICOMComparator());

		// Only the implicit VR little endian UID turns explicit mode off; any other transfer
		// syntax is written as explicit VR.
		final boolean explicit = !transferSyntax.equals("1.2.840.10008.1.2");

		final int tagsTotalSize = countSize(tags, explicit);
		final int dicomHeaderTotalSize = PREAMBLE_SIZE + MAGIC_NUMBER.length + tagsTotalSize + PIXEL_DATA_TAG_HEADER_SIZE
				- (explicit ? 0 : 4);
		final byte[] header = new byte[dicomHeaderTotalSize];
		final ByteBuffer buffer = ByteBuffer.wrap(header);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// Array creation leaves the preamble bytes at zero, so it is skipped instead of written.
		buffer.position(PREAMBLE_SIZE); // skip preamble as zeros
		buffer.put(MAGIC_NUMBER);
		for (final Iterator<Item> iterator = tags.iterator(); iterator.hasNext();) {
			final Item item = iterator.next();

			if (!item.isPixelData()) {
				writeItem(buffer, item, tags, explicit);
			}
		}

		// write out the header of the pixel data entry
		buffer.putShort(Dictionary.TAG_PIXEL_DATA.getGroupId());
		buffer.putShort(Dictionary.TAG_PIXEL_DATA.getElementId());
		// The VR is picked from the voxel width: 1 byte gives OB and 2 bytes gives OW, and OF is
		// written only when the byte type is 4. In explicit mode two reserved zero bytes follow
		// the VR.
		if (explicit) {
			if (it.getNumBytesPerVoxel() == 1) {
				buffer.put("OB".getBytes("ascii"));
			} else if (it.getNumBytesPerVoxel() == 2) {
				buffer.put("OW".getBytes("ascii"));
			} else if (it.getByteType() == 4) {
				buffer.put("OF".getBytes("ascii"));
			}
			buffer.putShort((short) 0);
		}

		// pixel data size, padded to an even length
		int size = id.getNumVoxelsVolume() / numFiles * it.getNumBytesPerVoxel();
		if ((size % 2) != 0) {
			size++;
			// An odd size, such as a 3×3×1 volume at 1 byte (9 bytes), is rounded up to 10, and
			// the image dimensions record one trailing pad byte so the pixel writer can add it.
			id.setImageTrailer(1);
		}

		buffer.putInt(size);

		return header;
	}

	protected String makePatientId(final ImageDescription in, final File headerFile) {
		String patientId = in.getID();

		// A blank id is derived from the header file name: "scan_01.nii.gz" becomes "scan_01",
		// then "scan01", then "SCAN01", and finally "SCAN0101" with the suffix added.
		if (StringUtils.isBlank(patientId)) {
			String headerFileName = headerFile.getName();

			// Only the text before the first dot is kept, so every extension is dropped, not just
			// the last one.
			if (headerFileName.indexOf('.') != -1) {
				headerFileName = headerFileName.substring(0, headerFileName.indexOf('.'));
			}

			patientId = headerFileName.replaceAll("[^A-Za-z0-9]", "");

			// The name is capped at 32 characters before the two-character suffix, so the id is at
			// most 34 characters.
			if (patientId.length() > 32) {
				patientId = patientId.substring(0, 32);
			}

			patientId = patientId.toUpperCase();
			patientId += "01";
		}

		return patientId;
	}

	protected String makePatientName(final ImageDescription in, final File headerFile) {
		String patientName = in.getName();

		if (StringUtils.isBlank(patientName)) {
			String headerFileName = headerFile.getName();

			if (headerFileName.indexOf('.') != -1) {
				headerFileName = headerFileName.substring(0, headerFileName.indexOf('.'));
			}

			// Unlike the id, each non-alphanumeric character becomes a space, so "scan_01" becomes
			// "SCAN 01".
			patientName = headerFileName.replaceAll("[^A-Za-z0-9]", " ");

			if (patientName.length() > 32) {
				patientName = patientName.substring(0, 32);
			}

			patientName = patientName.toUpperCase();
		}

		return patientName;
	}

	protected Coordinate makeRealWorldCoordinateAt(final int xLoc, final int yLoc, final int zLoc,
			final String orientation, final ImageDimensions id, final VoxelDimensions vd, final Coordinate origin) {
		// A voxel index goes through the orientation's sform to scanner coordinates, and then
		// through the axis flip in convertXYZtoWorld.
		final Coordinate ijk = new Coordinate(xLoc, yLoc, zLoc);
		final Coordinate xyz = convertIJKtoXYZ(ijk, orientation, origin, vd);
		final Coordinate world = convertXYZtoWorld(xyz);

		return world;
	}

	protected double[] makeSliceLocationVector(final double sliceThickness, final int numSlices, final int numSeriesPoints,
			final ImageDimensions id, final VoxelDimensions vd, final String orientation, final Coordinate origin) {
		final double[] sliceLocations = new double[numSlices * numSeriesPoints];

		int orientationSliceIndex;

		// The third orientation character names the axis that slices step along, and it picks
		// which world component is reported as the slice location.
		if (orientation.charAt(2) == 'X') {
			orientationSliceIndex = 0;
		} else if (orientation.charAt(2) == 'Y') {
			orientationSliceIndex = 1;
		} else {
			orientationSliceIndex = 2;
		}

		// Each series point repeats the same locations: with 3 slices and 2 points, entries 0–2
		// and 3–5 are identical, stored at ctrS * numSlices + ctr.
		for (int ctrS = 0; ctrS < numSeriesPoints; ctrS++) {
			for (int ctr = 0; ctr < numSlices; ctr++) {
				final double[] values = makeRealWorldCoordinateAt(0, 0, ctr, orientation, id, vd, origin).getValues();

				sliceLocations[(ctrS * numSlices) + ctr] = values[orientationSliceIndex];
			}
		}

		return sliceLocations;
	}

	private Coordinate convertIJKtoXYZ(final Coordinate ijk, final String orientation, final Coordinate origin, final VoxelDimensions vd) {
		// Applies the top three rows of the 4×4 affine to (i, j, k, 1); the fourth column adds the
		// translation from the origin.
		final double[][] mat = new Matrix(DICOMUtils.convertNEMAToNiftiSForm(orientation, origin.xDbl, origin.yDbl, origin.zDbl, vd.getXSize(),
				vd.getYSize(), vd.getZSize())).getArray();
		final double xLoc = (ijk.xDbl * mat[0][0]) + (ijk.yDbl * mat[0][1]) + (ijk.zDbl * mat[0][2]) + mat[0][3];
		final double yLoc = (ijk.xDbl * mat[1][0]) + (ijk.yDbl * mat[1][1]) + (ijk.zDbl * mat[1][2]) + mat[1][3];
		final double zLoc = (ijk.xDbl * mat[2][0]) + (ijk.yDbl * mat[2][1]) + (ijk.zDbl * mat[2][2]) + mat[2][3];

		return new Coordinate(xLoc, yLoc, zLoc);
	}

	/**
	 * Convert a unsigned int into a 4-byte array.
	 */
	private byte[] convertInteger(final int val) {
		final byte[] bytes = new byte[4];
		bytes[0] = (byte) ((val >> 0) & 0xff);
		bytes[1] = (byte) ((val >> 8) & 0xff);
		bytes[2] = (byte) ((val >> 16) & 0xff);
		bytes[3] = (byte) ((val >> 24) & 0xff);
		return bytes;
	}

	private String formatDateFromEpochString(final String epoch) {
		// A string as long as the yyyyMMdd pattern (8 characters) is assumed to be a date already
		// and is returned unchanged.
		if (DATE_FORMAT.toPattern().length() == epoch.length()) {
			return epoch;
		} else {
			long date = 0;

			try {
				// A numeric string is taken as epoch milliseconds, so a 10-digit numeric string is
				// parsed as a number and never reaches the dotted-date branch.
				date = Long.parseLong(epoch);
			} catch (final NumberFormatException ex) {
				if (DATE_FORMAT_ALT.toPattern().length() == epoch.length()) {
					return epoch.replace(".", "");
				}
			}

			// A string that is neither numeric nor 10 characters leaves date at 0, so the epoch
			// start is formatted instead.
			return DATE_FORMAT.format(new Date(date));
		}
	}

	private String formatTimeFromEpochString(final String epoch) {
		String time = epoch;

		// Fractional seconds are cut first, so "123456.789" becomes "123456" and matches the
		// 6-character HHmmss length.
		if (time.indexOf('.') != -1) {
			time = time.substring(0, time.indexOf('.'));
		}

		if (TIME_FORMAT.toPattern().length() == time.length()) {
			return time;
		} else {
			long date = 0;

			try {
				date = Long.parseLong(time);
			} catch (final NumberFormatException ex) {
				if (TIME_FORMAT_ALT.toPattern().length() == time.length()) {
					// A colon form such as "12:34:56" fails to parse and is 8 characters long, so
					// its colons are stripped to give "123456".
					return time.replace(":", "");
				}
			}

			return TIME_FORMAT.format(new Date(date));
		}
	}

	/**
	 * Converts a mapped string value into the type expected for the tag's VR.
	 * On a parse error, the original string is returned. For a numeric VR, a blank value or a parse
	 * error gives null.
	 */
	private Object convertMappedData(final Tag tag, final String data) {
		final String vr = tag.getVr();

		try {
			if (StringUtils.isNotBlank(data)) {
				if (vr.equals("DA")) {
					return formatDateFromEpochString(data);
				} else if (vr.equals("DT")) {
					// DT values are only accepted as epoch milliseconds; any other text throws,
					// and the catch below returns it unchanged.
					return DATE_TIME_FORMAT.format(new Date(Long.parseLong(data)));
				} else if (vr.equals("TM")) {
					return formatTimeFromEpochString(data);
				} else if (vr.equals("US")) {
					return Integer.parseInt(data);
				} else if (vr.equals("SS")) {
					return Integer.parseInt(data);
				} else if (vr.equals("UL")) {
					return Integer.parseInt(data);
				} else if (vr.equals("FD")) {
					return Double.parseDouble(data);
				} else if (vr.equals("IS")) {
					// IS and DS values are split on whitespace, so "1 2 3" gives three values;
					// createTag later joins them with backslashes.
					final StringTokenizer tokenizer = new StringTokenizer(data);
					final int numTokens = tokenizer.countTokens();
					final int[] values = new int[numTokens];
					int index = 0;
					while (tokenizer.hasMoreTokens()) {
						values[index++] = Integer.parseInt(tokenizer.nextToken());
					}

					return values;
				} else if (vr.equals("DS")) {
					final StringTokenizer tokenizer = new StringTokenizer(data);
					final int numTokens = tokenizer.countTokens();
					final double[] values = new double[numTokens];
					int index = 0;
					while (tokenizer.hasMoreTokens()) {
						values[index++] = Double.parseDouble(tokenizer.nextToken());
					}

					return values;
				} else {
					return data;
				}
			} else {
				// A blank numeric value becomes null so that prepareData falls through to its
				// defaults; a blank non-numeric value is kept as it is.
				return isNumericVr(vr) ? null : data;
			}
		} catch (final Exception ex) {
			AppLogger.error(ex);

			// IS is not in the numeric set, so an unparseable IS string is returned as a String,
			// which createTag accepts for IS.
			return isNumericVr(vr) ? null : data;
		}
	}

	private static boolean isNumericVr(final String vr) {
		return vr.equals("US") || vr.equals("SS") || vr.equals("UL") || vr.equals("FD") || vr.equals("DS");
	}

	/**
	 * Convert a unsigned short into a 2-byte array.
	 */
	private byte[] convertShort(final int val) {
		final byte[] bytes = new byte[2];
		bytes[0] = (byte) ((val >> 0) & 0xff);
		bytes[1] = (byte) ((val >> 8) & 0xff);
		return bytes;
	}

	private Coordinate convertXYZtoWorld(final Coordinate xyz) {
		// The x and y components are negated and z is kept.
		final double xLoc = 0 - xyz.xDbl;
		final double yLoc = 0 - xyz.yDbl;
		final double zLoc = xyz.zDbl - 0;

		return new Coordinate(xLoc, yLoc, zLoc);
	}

	/**
	 * Uses recursion to perform nested calculations on a list of tags.
	 */
	private static int countItem(final Item item, final boolean explicitVal) {
		// File meta items are always counted as explicit, as writeItem writes them.
		final boolean explicit = explicitVal || (item.getGroup() <= 0x2);
		int size = 0;
		final boolean hasSublist = (item.getSublist() != null);
		final boolean isOB = item.isSpecialExplicitDataType();

		// The checks run in the same order as in writeItem, so each item is counted the way it is
		// written.
		if (hasSublist) {
			size += countSizeSublist(item, explicit);
		} else if (isOB) {
			// In implicit mode the VR and reserved bytes are not written, so 4 bytes come off the
			// 12-byte OB header.
			size += countSizeOB(item) - (explicit ? 0 : 4);
		} else {
			size += countSizeStandard(item);
		}

		// Items chained through getNext, such as the members of a code sequence, are counted as
		// part of this entry.
		Item nextItem = item.getNext();

		if (nextItem != null) {
			size += countItem(nextItem, explicit);
		}

		return size;
	}

	private static int countSizeOB(final Item item) {
		int size = OB_TAG_HEADER_SIZE;
		final byte[] value = item.getValue();

		if (value != null) {
			size += value.length;
		}

		return size;
	}

	private static int countSizeStandard(final Item item) {
		int size = STANDARD_TAG_HEADER_SIZE;
		final byte[] value = item.getValue();
		if (value != null) {
			size += value.length;
		}

		return size;
	}

	private static int countSizeSublist(final Item item, final boolean explicit) {
		// For example, an explicit sequence with two items that each hold one 8-byte standard tag
		// counts 20 + 2 × (8 + 8) = 52.
		int size = SUBLIST_TAG_HEADER_SIZE - (explicit ? 0 : 4);
		final List<Item> sublist = item.getSublist();

		for (Item sublistItem : sublist) {
			size += SUBLIST_ITEM_TAG_HEADER_SIZE;

			size += countItem(sublistItem, explicit);
		}

		return size;
	}

	private Item createTag(final Tag tag, final Object data) throws IOException {
		final int groupCode = tag.getGroup();
		final int itemCode = tag.getElement();
		final String vr = tag.getVr();
		byte[] value = null;
		List<Item> sublist = null;

		// An odd-length value gets one extra byte so that every value length is even: a zero byte
		// for OB and UI, and a space for the text VRs.
		boolean padNull = false;
		boolean padString = false;

		if (data != null) {
			if (vr.equals("OB")) {
				value = (byte[]) data;
				padNull = ((value.length % 2) != 0);
			} else if (vr.equals("UI")) {
				// UIDs are cut at 64 characters; "1.2.3" (5 bytes) is padded with a zero byte to
				// 6.
				String text = (String) data;

				if (text.length() > 64) {
					text = text.substring(0, 64);
				}

				value = text.getBytes("ascii");
				padNull = ((value.length % 2) != 0);
			} else if (vr.equals("SH")) {
				// SH is always padded or cut to exactly 16 characters, so it is even without extra
				// padding; DA and DT below work the same way with 8 and 26.
				String text = (String) data;

				if (text.length() > 16) {
					text = text.substring(0, 16);
				} else if (text.length() < 16) {
					text = StringUtils.rightPad(text, 16);
				}
				value = text.getBytes("ascii");
			} else if (vr.equals("PN")) {
				String text = (String) data;

				if (text.length() > 64) {
					text = text.substring(0, 64);
				}

				value = text.getBytes("ascii");
				padString = ((value.length % 2) != 0);
			} else if (vr.equals("LO")) {
				String text = (String) data;

				if (text.length() > 64) {
					text = text.substring(0, 64);
				}

				value = text.getBytes("ascii");
				padString = ((value.length % 2) != 0);
			} else if (vr.equals("DA")) {
				String text = (String) data;

				// A longer default, such as a yyyyMMddHHmmss string, is cut to its first 8
				// characters, which leaves the date part.
				if (text.length() > 8) {
					text = text.substring(0, 8);
				} else if (text.length() < 8) {
					text = StringUtils.rightPad(text, 8);
				}
				value = text.getBytes("ascii");
			} else if (vr.equals("DT")) {
				String text = (String) data;

				if (text.length() > 26) {
					text = text.substring(0, 26);
				} else if (text.length() < 26) {
					text = StringUtils.rightPad(text, 26);
				}
				value = text.getBytes("ascii");
			} else if (vr.equals("TM")) {
				String text = (String) data;

				if (text.length() > 16) {
					text = text.substring(0, 16);
				}

				value = text.getBytes("ascii");
				padString = ((value.length % 2) != 0);
			} else if (vr.equals("CS")) {
				// A String[] becomes one backslash-separated string, each code cut to 16
				// characters; a single String is cut the same way.
				if ((data instanceof String[])) {
					final StringBuffer sb = new StringBuffer();
					final String[] codes = (String[]) data;

					for (int ctr = 0; ctr < codes.length; ctr++) {
						if (ctr > 0) {
							sb.append('\\');
						}

						String code = codes[ctr];

						if (code.length() > 16) {
							code = code.substring(0, 16);
						}

						sb.append(code);
					}

					value = sb.toString().getBytes("ascii");
					padString = ((value.length % 2) != 0);
				} else {
					String text = (String) data;

					if (text.length() > 16) {
						text = text.substring(0, 16);
					}

					value = text.getBytes("ascii");
					padString = ((value.length % 2) != 0);
				}
			} else if (vr.equals("IS")) {
				// A String is written as is, which is what convertMappedData returns when IS
				// parsing fails.
				if (data instanceof String) {
					value = data.toString().getBytes("ascii");
					padString = ((value.length % 2) != 0);
				} else {
					final int[] intArray = (int[]) data;
					final StringBuffer sb = new StringBuffer();

					for (int ctr = 0; ctr < intArray.length; ctr++) {
						if (ctr > 0) {
							sb.append('\\');
						}

						String intStr = "" + intArray[ctr];

						// Each integer string is cut to 12 characters.
						if (intStr.length() > 12) {
							intStr = intStr.substring(0, 12);
							AppLogger.warn("DicomWriter: Truncating integer! " + intArray[ctr]);
						}

						sb.append(intStr);
					}

					value = sb.toString().getBytes("ascii");
					padString = ((value.length % 2) != 0);
				}
			} else if (vr.equals("DS")) {
				final double[] doubleArray = (double[]) data;
				final StringBuffer sb = new StringBuffer();

				for (int ctr = 0; ctr < doubleArray.length; ctr++) {
					if (ctr > 0) {
						sb.append('\\');
					}

					// Each number is cut to 16 characters: 0.12345678901234568 becomes
					// "0.12345678901234".
					String doubleStr = formatter.format(doubleArray[ctr]);

					if (doubleStr.length() > 16) {
						doubleStr = doubleStr.substring(0, 16);
					}

					sb.append(doubleStr);
				}

				value = sb.toString().getBytes("ascii");
				padString = ((value.length % 2) != 0);
			} else if (vr.equals("AT")) {
				// Group and element are each written as a little-endian 2-byte pair.
				final short[] dataShortArray = (short[]) data;
				value = new byte[4];

				byte[] temp = convertShort(dataShortArray[0]);
				value[0] = temp[0];
				value[1] = temp[1];
				temp = convertShort(dataShortArray[1]);
				value[2] = temp[0];
				value[3] = temp[1];
			} else if (vr.equals("US")) {
				// Only the low 16 bits of the int are kept for US and SS.
				final int val = (Integer) data;

				value = convertShort(val);
			} else if (vr.equals("SS")) {
				final int val = (Integer) data;

				value = convertShort(val);
			} else if (vr.equals("UL")) {
				final int val = (Integer) data;

				value = convertInteger(val);
			} else if (vr.equals("FD")) {
				// A single Double gives 8 bytes; a double[] gives 8 bytes per element, placed one
				// after another.
				if (data instanceof Double) {
					final double val = (Double) data;

					value = convertDouble(val);
				} else if (data instanceof double[]) {
					final double[] array = (double[]) data;
					final byte[] doubleData = new byte[8 * array.length];

					for (int ctr = 0; ctr < array.length; ctr++) {
						final byte[] doubleAsByteArray = convertDouble(array[ctr]);

						System.arraycopy(doubleAsByteArray, 0, doubleData, ctr * 8, 8);
					}

					value = doubleData;
				}
			} else if (vr.equals("SQ")) {
				// A sequence keeps its items as a list instead of bytes; the count and write
				// methods walk that list.
				sublist = (List<Item>) data;
			}
		}

		// Padding is applied after encoding, so a truncated value is also made even.
		if (padNull) {
			value = padArray(value, 0);
		} else if (padString) {
			value = padArray(value, 32);
		}

		// A byte value takes precedence, then a sublist; any other case, including an unhandled
		// VR, gives an item with no value.
		if (value != null) {
			return new Item(groupCode, itemCode, vr, value);
		} else if (sublist != null) {
			return new Item(groupCode, itemCode, vr, sublist);
		} else {
			return new Item(groupCode, itemCode, vr);
		}
	}

	/**
	 * Create a single-entry code sequence using the value from the DICOM map,
	 * else codeVal, else a default.
	 */
	private Item makeCodeSequence(final Tag tag, final Map<Long, String> dicomMap, final String codeVal) throws IOException {
		String code = codeVal;
		// Any map value for the sequence tag or codeVal is used as both the code value and its
		// meaning; only when both are missing and the tag gets no default is TEXT_UNKNOWN used.
		final Object data = prepareData(tag, dicomMap, code);

		if (data != null) {
			code = data.toString();
		} else {
			code = TEXT_UNKNOWN;
		}

		final Item codingSchemeDesignator = createTag(Dictionary.TAG_0008_CODING_SCHEME_DESIGNATOR, "UCUM");
		final Item codeValue = createTag(Dictionary.TAG_0008_CODE_VALUE, code);
		final Item codeMeaning = createTag(Dictionary.TAG_0008_CODE_MEANING, code);

		// The three tags are linked through setNext instead of being separate list entries, so the
		// sequence holds one item whose chain the count and write methods follow.
		codeValue.setNext(codingSchemeDesignator);
		codingSchemeDesignator.setNext(codeMeaning);

		return createTag(tag, createListFromItem(codeValue));
	}

	/**
	 * Make a default based on the VR
	 */
	private Object makeDefaultData(final Tag tag) {
		final String vr = tag.getVr();

		// This is the last fallback in prepareData. Strings stand for unknown text, zero-filled
		// arrays give one zero value for IS, DS and AT, and 0 or 0.0 fill the binary numeric VRs.
		if (vr.equals("OB")) {
			return TEXT_UNKNOWN;
		} else if (vr.equals("UI")) {
			return "0";
		} else if (vr.equals("SH")) {
			return TEXT_UNKNOWN;
		} else if (vr.equals("PN")) {
			return TEXT_UNKNOWN;
		} else if (vr.equals("LO")) {
			return TEXT_UNKNOWN;
		} else if (vr.equals("DA")) {
			return DATE_TIME_FORMAT.format(new Date(0));
		} else if (vr.equals("DT")) {
			return DATE_TIME_FORMAT.format(new Date(0));
		} else if (vr.equals("TM")) {
			return TIME_FORMAT.format(new Date(0));
		} else if (vr.equals("CS")) {
			return TEXT_UNKNOWN;
		} else if (vr.equals("IS")) {
			return new int[1];
		} else if (vr.equals("DS")) {
			return new double[1];
		} else if (vr.equals("AT")) {
			return new short[2];
		} else if (vr.equals("US")) {
			return 0;
		} else if (vr.equals("SS")) {
			return 0;
		} else if (vr.equals("UL")) {
			return 0;
		} else if (vr.equals("FD")) {
			return 0.0;
		}

		return null;
	}

	private byte[] padArray(final byte[] copyFrom, final int padVal) {
		// Returns a new array one byte longer, with padVal in the final position.
		final byte[] copyTo = new byte[copyFrom.length + 1];
		System.arraycopy(copyFrom, 0, copyTo, 0, copyFrom.length);

		copyTo[copyTo.length - 1] = (byte) padVal;

		return copyTo;
	}

	private Object prepareData(final Tag tag, final Map<Long, String> dicomMap, final Object data) {
		return prepareData(tag, dicomMap, data, true);
	}

	/**
	 * Precedence: a mapped value, then dataVal, then the dictionary's default string, then a VR
	 * default. A key present in the map with a blank value still wins, except for a numeric VR, since
	 * only a missing key or a blank or unparseable numeric value converts to null. With useDefault
	 * false, a missing value returns null and the tag is written without a value.
	 */
	private Object prepareData(final Tag tag, final Map<Long, String> dicomMap, final Object dataVal, final boolean useDefault) {
		Object data = dataVal;
		// Both the mapped values and the dictionary defaults are looked up by this key built from
		// the tag.
		final long id = Tag.makeMappableDicomId(tag);

		if (dicomMap != null) {
			// A missing key gives null from the map, which convertMappedData passes on as null for
			// every VR.
			final Object mappedData = convertMappedData(tag, dicomMap.get(id));

			if (mappedData != null) {
				return mappedData;
			}
		}

		if (data != null) {
			return data;
		} else if (useDefault) {
			// The dictionary's per-tag default string is tried before the generic default for the
			// VR.
			data = Dictionary.DICOM_DEFAULT_STRING_MAP.get(Tag.makeMappableDicomId(tag));

			if (data != null) {
				return data;
			} else {
				return makeDefaultData(tag);
			}
		}

		return null;
	}

	/**
	 * Writes an item that has no value
	 */
	private static void writeEmpty(final ByteBuffer buffer, final Item item, final boolean explicit)
			throws UnsupportedEncodingException {
		// Writes 8 bytes in both modes: a zero 2-byte length after the VR in explicit mode, or a
		// zero 4-byte length in implicit mode.
		buffer.putShort((short) (0xffff & item.getGroup()));
		buffer.putShort((short) (0xffff & item.getElement()));

		if (explicit) {
			buffer.put(item.getVR().getBytes(TEXT_ASCII));
			buffer.putShort((short) 0);
		} else {
			buffer.putInt(0);
		}
	}

	/**
	 * Recursive function that writes a list of tags.
	 */
	private static void writeItem(final ByteBuffer buffer, final Item item, final List<Item> tags, final boolean explicitVal)
			throws UnsupportedEncodingException {
		final boolean hasSublist = (item.getSublist() != null);
		final boolean hasValue = (item.getValue() != null);
		final boolean isOB = item.isSpecialExplicitDataType();
		final boolean isGroupLength = (item.isGroupLength() && ((item.getGroup() != DICOM.TAG_PIXEL_DATA[0])));
		boolean explicit = explicitVal;

		// File meta groups (0x0000–0x0002) are always explicit little endian; other items use
		// their own byte order, and the buffer keeps whatever order was last set.
		if (item.getGroup() <= 0x2) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			explicit = true;
		} else {
			if (item.isLittleEndian()) {
				buffer.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				buffer.order(ByteOrder.BIG_ENDIAN);
			}
		}

		// A sublist is checked first, so a sequence is never treated as OB or standard.
		if (hasSublist) {
			writeSublist(buffer, item, tags, explicit);
		} else if (isOB) {
			writeOB(buffer, item, explicit);
		} else if (isGroupLength) {
			writeGroupLength(buffer, item, tags, explicit);
		} else if (hasValue) {
			writeStandard(buffer, item, explicit);
		} else {
			writeEmpty(buffer, item, explicit);
		}

		final Item nextItem = item.getNext();
		if (nextItem != null) {
			// The chained item inherits this item's mode, so members chained under a meta group
			// item are also explicit.
			writeItem(buffer, nextItem, tags, explicit);
		}
	}

	private static void writeOB(final ByteBuffer buffer, final Item item, final boolean explicit)
			throws UnsupportedEncodingException {
		final byte[] value = item.getValue();

		buffer.putShort((short) (0xffff & item.getGroup()));
		buffer.putShort((short) (0xffff & item.getElement()));

		if (explicit) {
			buffer.put(item.getVR().getBytes(TEXT_ASCII));
			buffer.putShort((short) 0);
		}

		// The length is always a 4-byte field, after two reserved bytes in explicit mode.
		buffer.putInt((int) (item.getValueSize()));
		if (value != null) {
			buffer.put(value);
		}
	}

	private static void writeStandard(final ByteBuffer buffer, final Item item, final boolean explicit)
			throws UnsupportedEncodingException {
		final byte[] value = item.getValue();

		buffer.putShort((short) (0xffff & item.getGroup()));
		buffer.putShort((short) (0xffff & item.getElement()));

		if (explicit) {
			buffer.put(item.getVR().getBytes(TEXT_ASCII));
			// In explicit mode the length has only 2 bytes, so a standard value must stay under
			// 65536 bytes to be sized correctly.
			buffer.putShort((short) (0xffff & item.getValueSize()));
		} else {
			buffer.putInt((int) (0xffffffff & item.getValueSize()));
		}

		if (value != null) {
			buffer.put(value);
		}
	}

	/**
	 * Writes the size of the current group
	 */
	private static void writeGroupLength(final ByteBuffer buffer, final Item item, final List<Item> tags, final boolean explicit)
			throws UnsupportedEncodingException {
		buffer.putShort((short) (0xffff & item.getGroup()));
		buffer.putShort((short) (0xffff & item.getElement()));

		if (explicit) {
			buffer.put(item.getVR().getBytes(TEXT_ASCII));
			buffer.putShort((short) (0xffff & item.getValueSize()));
		} else {
			buffer.putInt((int) (0xffffffff & item.getValueSize()));
		}

		// The group's tags other than the length item itself are counted from the full tag list to
		// get the value written.
		final List<Item> groupTags = getTagsInGroup(tags, item.getGroup(), true);
		final int size = countSize(groupTags, explicit);

		if (item.isLittleEndian()) {
			buffer.put(ByteUtilities.getBytes(ByteUtilities.swap(size)));
		} else {
			buffer.put(ByteUtilities.getBytes(size));
		}
	}

	private static void writeSublist(final ByteBuffer buffer, final Item item, final List<Item> tags, final boolean explicit)
			throws UnsupportedEncodingException {
		buffer.putShort((short) (0xffff & item.getGroup()));
		buffer.putShort((short) (0xffff & item.getElement()));

		if (explicit) {
			buffer.put(item.getVR().getBytes(TEXT_ASCII));
			buffer.putShort((short) 0);
		}

		// -1 is written as 0xFFFFFFFF, the undefined-length marker; the sequence delimiter below
		// closes the sequence.
		buffer.putInt(-1); // undefined length, ended by a sequence delimiter

		final List<Item> sublist = item.getSublist();

		for (Item sublistItem : sublist) {
			buffer.putShort((short) (0xffff & TAG_SUBLIST_ITEM[0]));
			buffer.putShort((short) (0xffff & TAG_SUBLIST_ITEM[1]));
			// Each item header carries the exact byte count of its chain from countItem, so no
			// item delimiter is written.
			buffer.putInt(countItem(sublistItem, explicit));

			writeItem(buffer, sublistItem, tags, explicit);
		}

		// Ends the sequence with FFFE,E0DD and a zero length; these 8 bytes are part of the 20
		// counted in SUBLIST_TAG_HEADER_SIZE.
		buffer.putShort((short) (0xffff & TAG_SUBLIST_SEQ_DELIM[0]));
		buffer.putShort((short) (0xffff & TAG_SUBLIST_SEQ_DELIM[1]));
		buffer.putInt(0);
	}

	protected List<Item> createListFromItem(final Item item) {
		final List<Item> list = new ArrayList<>();

		// A null item gives an empty list, which makes an SQ tag with no items.
		if (item != null) {
			list.add(item);
		}

		return list;
	}
}
