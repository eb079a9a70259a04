/*
 * Holds the fields of a 348-byte Analyze/AVW header, fills them from a plain or GZIP-compressed
 * header file, exposes them as generic volume descriptions and editable key/value lists, and
 * writes them back. readHeader finds the byte order from the leading size field and reads each
 * field at a fixed offset. writeHeader first merges any non-null descriptors into the fields, then
 * lays the same fields down in the same order and at the same offsets, so the two methods must
 * change together. The compression flag, byte order and header URI set by the last read or write
 * steer later writes and the derived image-file name. Image data itself is never read or written
 * here.
 */
package edu.garsalio.ric.volume.formats.analyze;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.CompressionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.EditableHeader;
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
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * AVW/ANALYZE header format. <BR>
 * <BR>
 * Headers are read and written in either byte order.<BR>
 * <BR>
 * AVW does not support a scale intercept. This information will be lost, and
 * a warning is logged.
 */
public class AVW implements EditableHeader, ReadableHeader, WritableHeader {

    /**
     * Returns the argument only when it exactly and case-sensitively matches one of
     * VALID_ORIENTATIONS; otherwise it falls back to the first entry, so "xyz+++" or "XYZ---" both
     * yield "XYZ+++". A null argument throws NullPointerException, and writeHeader reaches this
     * through updateOrientation only with a non-null string.
     */
    private static String validateOrientation(String orientation) {
        for (String orient : VALID_ORIENTATIONS) {
            if (orientation.equals(orient)) {
                return orientation;
            }
        }
        return VALID_ORIENTATIONS.get(0);
    }

    /**
     * The "dim" field. dim[0] = number of dimensions dim[1] = col dimension
     * dim[2] = row dimension dim[3] = slice dimension dim[4] = volume dimension
     * dim[5, 6, 7] = currently unused
     */
    private final short[] dim;

    /**
     * This field stores the spatial units of the voxel dimensions.
     */
    private byte[] voxUnits;

    /**
     * This field stores the units of the cal_max and cal_min fields.
     */
    private byte[] calUnits;

    /**
     * The offset of the image data within the IMG file.
     */
    private float voxOffset;

    /**
     * Calibrated (display) maximum of the image data.
     */
    private float calMax;

    /**
     * Calibrated (display) minimum of the image data.
     */
    private float calMin;

    /**
     * Maximum intensity of the image data. <BR>
     * This is the max intensity over the entire file.
     */
    private int globalMax;

    /**
     * Minimum intensity of the image data. <BR>
     * This is the min intensity over the entire file. <BR>
     */
    private int globalMin;

    /**
     * The data type of each voxel in the image. The following values are
     * currently supported: <BR>
     * DT_UNKNOWN 0 <BR>
     * DT_BINARY 1 <BR>
     * DT_UNSIGNED_CHAR 2 <BR>
     * DT_SIGNED_SHORT 4 <BR>
     * DT_SIGNED_INT 8 <BR>
     * DT_FLOAT 16 <BR>
     * DT_COMPLEX 32 <BR>
     * DT_DOUBLE 64 <BR>
     * DT_RGB 128 <BR>
     * DT_ALL 255 <BR>
     */
    private short dataType;

    /**
     * The number of bits per voxel of image data in the file.
     */
    private short bitPix;

    /**
     * The pixel dimensions for the image.
     */
    private final float[] pixDim;

    /**
     * The origin, stored 1-based.
     */
    private short originX;

    /**
     * Y component of the 1-based origin, at header offset 255; getOrigin subtracts one and
     * updateOrigin adds one.
     */
    private short originY;

    /**
     * Z component of the origin, at offset 257, under the same 1-based rule as originX and
     * originY.
     */
    private short originZ;

    /**
     * The data scale slope. A value of 0 is treated as 1.
     */
    private float roiScale;

    /**
     * Integer read from header offset 132 and shown in the editable field list and toString.
     */
    private int compressed;

    /**
     * Integer read from header offset 136; like compressed, it is exposed only through the
     * editable fields and toString.
     */
    private int verified;

    /**
     * Orientation code at offset 252; codes 0 to 5 map to the six VALID_ORIENTATIONS strings in
     * getOrientation, and any other value gives a null orientation.
     */
    private byte orient;

    /**
     * Ten-byte text field at offset 263; it is one of the four fields anonymize overwrites.
     */
    private byte[] generated;

    /**
     * The scan number of the image.
     */
    private byte[] scanNum;

    /**
     * The patient ID of the image.
     */
    private byte[] patientID;

    /**
     * The experiment date of the image.
     */
    private byte[] expDate;

    /**
     * The experiment time of the image.
     */
    private byte[] expTime;

    /**
     * Integers from offsets 316, 320, 324 and 328 hold views, volsAdded, startField and fieldSkip;
     * this class stores and writes them back as-is without interpreting them.
     */
    private int views;

    private int volsAdded;

    private int startField;

    private int fieldSkip;

    /**
     * omax = original max; omin = original min; smax = scaled max; smin =
     * scaled min.
     */
    private int omax;

    private int omin;

    private int smax;

    private int smin;

    /**
     * Twenty-four-byte text field at offset 228; it is cut or zero-padded to 24 bytes on write.
     */
    private byte[] auxFile;

    /**
     * The description of the image.
     */
    private byte[] description;

    /**
     * Byte order of the header, set by readHeader from the size field or by writeHeader from the
     * ImageType; it is reported by getImageType and chooses the order of the next write.
     */
    private boolean littleEndian;

    /**
     * True when the last read found a GZIP name or GZIP content, or when the last write asked for
     * compression; it decides the image-file name and whether writeHeader wraps its output in
     * GZIP.
     */
    private boolean isCompressedFile;

    /**
     * URI of the header last read or written; the no-argument writeHeader and getImageFile both
     * need it to be set first.
     */
    private URI headerFile;

    /**
     * Unit tags that getVoxelDimensions searches for in voxUnits; updateVoxUnits writes them
     * space-padded to four bytes.
     */
    public static final String SPATIAL_UNITS_METER_STRING = "met";

    public static final String SPATIAL_UNITS_MICRON_STRING = "mic";

    public static final String SPATIAL_UNITS_MM_STRING = "mm";

    /**
     * The order matches the orient codes: index 0 is code 0, transverse unflipped, through index 5
     * for code 5, and validateOrientation returns index 0 for unknown input.
     */
    public static final List<String> VALID_ORIENTATIONS = CollectionUtilities
					.immutable(new String[] { "XYZ+++", "XZY+++", "YZX+++",
							"XYZ+-+", "XZY+-+", "YZX+-+" });

    /**
     * Replacement text used by anonymize; its ten ASCII bytes exactly fill the ten-byte generated,
     * scan number and patient ID slots.
     */
    public static final String ANONYMIZED = "ANONYMIZED";

    /**
     * Charset for converting the editable text fields; the Java platform always supports UTF-8, so
     * the UnsupportedEncodingException handlers around its use are not reached in practice.
     */
    public static final String CHARACTER_ENCODING = "UTF-8";

    public static final String NAME = "Analyze";

    /**
     * Extension without its dot; getPreferredFileExtension adds the dot, and makeImageURI uses
     * this with the image extension to pair .hdr names with .img names.
     */
    public static final String PREFERRED_EXTENSION = "hdr";

    public static final String PREFERRED_IMAGE_EXTENSION = "img";

    /**
     * Keys of the editable field map; setEditableFieldValue dispatches on these same strings, so
     * each constant names a field in both places.
     */
    public static final String TEXT_AUXILIARY_FILE = "Auxiliary File";

    public static final String TEXT_BITS_PER_VOXEL = "Bits Per Voxel";

    public static final String TEXT_CALIBRATION = "Calibrated (Max, Min)";

    public static final String TEXT_CAL_UNITS = "Calibration Unit";

    public static final String TEXT_COMPRESSED = "Compressed";

    public static final String TEXT_DATATYPE = "Datatype";

    public static final String TEXT_DESCRIPTION = "Description";

    public static final String TEXT_EXPERIMENT_TIME = "Experiment Time (Date, Time)";

    public static final String TEXT_FIELD_SKIP = "Field Skip";

    public static final String TEXT_GENERATED = "Generated";

    public static final String TEXT_GLOBAL_RANGE = "Global (Max, Min)";

    public static final String TEXT_IMAGE_DIMENSIONS = "Image Dimensions";

    public static final String TEXT_IMAGE_OFFSET = "Image Offset";

    public static final String TEXT_ORIENT = "Orientation";

    public static final String TEXT_ORIGIN = "Origin";

    public static final String TEXT_ORIGINAL = "Original (Max, Min)";

    public static final String TEXT_PATIENT_ID = "Patient ID";

    public static final String TEXT_ROI_SCALE = "Scale";

    public static final String TEXT_SCALED = "Scaled (Max, Min)";

    public static final String TEXT_SCAN_NUM = "Scan Number";

    public static final String TEXT_START_FIELD = "Start Field";

    public static final String TEXT_VERIFIED = "Verified";

    public static final String TEXT_VIEWS = "Views";

    public static final String TEXT_VOLS_ADDED = "Vols Added";

    public static final String TEXT_VOXEL_DIMENSIONS = "Voxel Dimensions";

    public static final String TEXT_VOX_UNITS = "Voxel Unit";

    /**
     * HKEY, REGULAR, EXTENTS_CODE and SESSION_ERROR_CODE are fixed values that writeHeader places
     * at bytes 39, 38, 32 and 36; readHeader does not read them.
     */
    public static final byte HKEY = 0;

    public static final byte REGULAR = 114;

    /**
     * Data type codes stored at offset 70; DT_NONE and DT_UNKNOWN share 0, and getByteTypeValue
     * and getNumBytesPerVoxel translate the codes into generic byte types and widths.
     */
    public static final int DT_ALL = 255;

    public static final int DT_BINARY = 1;

    public static final int DT_COMPLEX = 32;

    public static final int DT_DOUBLE = 64;

    public static final int DT_FLOAT = 16;

    public static final int DT_NONE = 0;

    public static final int DT_RGB = 128;

    public static final int DT_SIGNED_INT = 8;

    public static final int DT_SIGNED_SHORT = 4;

    public static final int DT_UNKNOWN = 0;

    public static final int DT_UNSIGNED_CHAR = 2;

    public static final int EXTENTS_CODE = 16384;

    /**
     * Both the value the leading size field must hold and the length of the header buffer that is
     * read and written.
     */
    public static final int HEADER_FILE_SIZE = 348;

    /**
     * Orient codes 0 to 5, paired with their orientation strings in getOrientation and
     * getHumanReadableFieldOptions.
     */
    public static final int ORIENT_COR_FLIP = 4;

    public static final int ORIENT_COR_UNFLIP = 1;

    public static final int ORIENT_SAG_FLIP = 5;

    public static final int ORIENT_SAG_UNFLIP = 2;

    public static final int ORIENT_TRAN_FLIP = 3;

    public static final int ORIENT_TRAN_UNFLIP = 0;

    public static final short SESSION_ERROR_CODE = 0;

    /**
     * All-zero source for padding; 100 bytes covers the largest pad, which is at most 79 bytes for
     * the description.
     */
    private static final byte[] EMPTY = new byte[100];

    /**
     * dim and pixDim get eight entries here, while the byte-array text fields stay null until
     * readHeader, setEditableFieldValue or writeHeader fills them.
     */
    public AVW() {
	dim = new short[8];
	pixDim = new float[8];

    }

    /**
     * Overwrites the four fields listed by getAnonymizableFields in memory only, so the file
     * changes only on a later writeHeader. There the ten bytes fill the short slots and the
     * 80-byte description is zero-padded; the platform default charset is used here, which gives
     * the same bytes for this ASCII text.
     */
    public Map<String, List<String>> anonymize() {
	description = ANONYMIZED.getBytes();
	generated = ANONYMIZED.getBytes();
	scanNum = ANONYMIZED.getBytes();
	patientID = ANONYMIZED.getBytes();
	return getEditableFieldValues();
    }

    public boolean canCompress() {
	return false;
    }

    /**
     * Derives the image file from a header file by the same extension rules as getImageFile, so
     * brain.hdr gives brain.img.
     */
    @Override
    public File formatImageFile(File headerFile) {
	return new File(makeImageURI(headerFile.toURI()));
    }

    /**
     * Names the same four fields that anonymize overwrites, using the editable-field keys.
     */
    public List<String> getAnonymizableFields() {
	List<String> list = new ArrayList<String>();

	list.add(TEXT_DESCRIPTION);
	list.add(TEXT_GENERATED);

	list.add(TEXT_SCAN_NUM);
	list.add(TEXT_PATIENT_ID);

	return list;
    }

    /**
     * Builds an insertion-ordered map from field key to displayed values, with multi-valued fields
     * such as dimensions listed by index so setEditableFieldValue can address each entry. Text
     * fields are decoded and trimmed, which strips the trailing NUL padding read from the file.
     * Every byte-array field must be non-null, which holds after readHeader or writeHeader; on a
     * freshly built instance the first text conversion throws NullPointerException.
     */
    public Map<String, List<String>> getEditableFieldValues() {
	Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();

	map.put(TEXT_IMAGE_DIMENSIONS,
				Arrays.asList(String.valueOf(dim[0]),
						String.valueOf(dim[1]), String.valueOf(dim[2]),
						String.valueOf(dim[3]), String.valueOf(dim[4]),
						String.valueOf(dim[5]), String.valueOf(dim[6]),
						String.valueOf(dim[7])));

	try {
	    map.put(TEXT_VOX_UNITS,
				    Arrays.asList(new String(voxUnits, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
		
	try {
	    map.put(TEXT_CAL_UNITS,
				    Arrays.asList(new String(calUnits, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	map.put(TEXT_DATATYPE,
						Arrays.asList(String.valueOf(dataType)));
	map.put(TEXT_BITS_PER_VOXEL,
						Arrays.asList(String.valueOf(bitPix)));
	map.put(TEXT_VOXEL_DIMENSIONS,
				Arrays.asList(String.valueOf(pixDim[0]),
						String.valueOf(pixDim[1]), String.valueOf(pixDim[2]),
						String.valueOf(pixDim[3]), String.valueOf(pixDim[4]),
						String.valueOf(pixDim[5]), String.valueOf(pixDim[6]),
						String.valueOf(pixDim[7])));
	map.put(TEXT_IMAGE_OFFSET,
						Arrays.asList(String.valueOf(voxOffset)));
	map.put(TEXT_ROI_SCALE,
						Arrays.asList(String.valueOf(roiScale)));
	// Both range entries list the maximum first, so index 0 is the maximum and index 1 the minimum
	// in setEditableFieldValue.
	map.put(TEXT_CALIBRATION,
				Arrays.asList(String.valueOf(calMax),
						String.valueOf(calMin)));
	map.put(TEXT_COMPRESSED,
						Arrays.asList(String.valueOf(compressed)));
	map.put(TEXT_VERIFIED,
						Arrays.asList(String.valueOf(verified)));
	map.put(TEXT_GLOBAL_RANGE,
				Arrays.asList(String.valueOf(globalMax),
						String.valueOf(globalMin)));
	try {
	    map.put(TEXT_DESCRIPTION,
				    Arrays.asList(new String(description,
				    		CHARACTER_ENCODING).trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	try {
	    map.put(TEXT_AUXILIARY_FILE,
				    Arrays.asList(new String(auxFile, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	map.put(TEXT_ORIENT,
						Arrays.asList(String.valueOf(orient)));
	map.put(TEXT_ORIGIN,
				Arrays.asList(String.valueOf(originX),
						String.valueOf(originY), String.valueOf(originZ)));
	
	try {
	    map.put(TEXT_GENERATED,
				    Arrays.asList(new String(generated, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	try {
	    map.put(TEXT_SCAN_NUM,
				    Arrays.asList(new String(scanNum, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	try {
	    map.put(TEXT_PATIENT_ID,
				    Arrays.asList(new String(patientID, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	// Index 0 is the date and index 1 the time, matching setEditableFieldValue.
	try {
	    map.put(TEXT_EXPERIMENT_TIME,
				    Arrays.asList(new String(expDate, CHARACTER_ENCODING)
						    .trim(),
						    new String(expTime, CHARACTER_ENCODING)
						    .trim()));
	} catch (UnsupportedEncodingException ex) {
	    AppLogger.error(ex);
	}
	
	map.put(TEXT_VIEWS,
						Arrays.asList(String.valueOf(views)));
	map.put(TEXT_VOLS_ADDED,
						Arrays.asList(String.valueOf(volsAdded)));
	map.put(TEXT_START_FIELD,
						Arrays.asList(String.valueOf(startField)));
	map.put(TEXT_FIELD_SKIP,
						Arrays.asList(String.valueOf(fieldSkip)));
	map.put(TEXT_ORIGINAL,
				Arrays.asList(String.valueOf(omax), String.valueOf(omin)));
	map.put(TEXT_SCALED,
				Arrays.asList(String.valueOf(smax), String.valueOf(smin)));

	return map;
    }

    /**
     * Supplies code-to-label choices for the datatype and orientation fields; each list is sorted
     * by CodeOption's natural ordering, so the insertion order here does not decide the display
     * order.
     */
    public Map<String, List<CodeOption>> getHumanReadableFieldOptions() {
	Map<String, List<CodeOption>> map = new LinkedHashMap<String, List<CodeOption>>();

	List<CodeOption> dataTypeOptions = new ArrayList<CodeOption>();
	dataTypeOptions
					.add(new CodeOption(String.valueOf(DT_BINARY), "Binary"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_UNSIGNED_CHAR),
						"Unsigned 8-bit Integer"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_SIGNED_SHORT),
						"Signed 16-bit Integer"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_SIGNED_INT),
						"Signed 32-bit Integer"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_FLOAT),
						"Float 32-bit"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_COMPLEX), "Complex"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_DOUBLE),
						"Float 64-bit"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_RGB), "RGB"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_ALL), "All"));
	dataTypeOptions.add(new CodeOption(String.valueOf(DT_NONE), "Unknown"));
	Collections.sort(dataTypeOptions);
	map.put(TEXT_DATATYPE, dataTypeOptions);

	List<CodeOption> orientationOptions = new ArrayList<CodeOption>();
	orientationOptions.add(new CodeOption(
					String.valueOf(ORIENT_TRAN_UNFLIP),
					"Transverse Unflipped [XYZ+++]"));
	orientationOptions.add(new CodeOption(
					String.valueOf(ORIENT_COR_UNFLIP),
					"Coronal Unflipped [XZY+++]"));
	orientationOptions.add(new CodeOption(
					String.valueOf(ORIENT_SAG_UNFLIP),
					"Sagittal Unflipped [YZX+++]"));
	orientationOptions.add(new CodeOption(String.valueOf(ORIENT_TRAN_FLIP),
					"Transverse Flipped [XYZ+-+]"));
	orientationOptions.add(new CodeOption(String.valueOf(ORIENT_COR_FLIP),
					"Coronal Flipped [XZY+-+]"));
	orientationOptions.add(new CodeOption(String.valueOf(ORIENT_SAG_FLIP),
					"Sagittal Flipped [YZX+-+]"));
	Collections.sort(orientationOptions);
	map.put(TEXT_ORIENT, orientationOptions);

	return map;
    }

    @Deprecated
    public ByteBuffer getImage() {
	return null;
    }

    /**
     * Empty because the header carries no image data; willWriteImage also reports false.
     */
    public ByteBuffer[] getImageBuffers() {
	return new ByteBuffer[0];
    }

    /**
     * Packs the text fields in the order scan number, patient ID, experiment time, experiment date
     * and description, each filtered through convertToPrintableASCII, and tags the result with the
     * header URI from the last read or write.
     */
    public ImageDescription getImageDescription() {
	ImageDescription imageDescription = new ImageDescription(new String(
					StringUtilities.convertToPrintableASCII(scanNum)),
					new String(StringUtilities
						.convertToPrintableASCII(patientID)),
					new String(StringUtilities
						.convertToPrintableASCII(expTime)),
					new String(StringUtilities
						.convertToPrintableASCII(expDate)),
					new String(StringUtilities
						.convertToPrintableASCII(description)));
	
	imageDescription.setFile(headerFile);
	return imageDescription;
    }

    public String getImageDescriptionString() {
	return new String(StringUtilities.convertToPrintableASCII(description));
    }

    /**
     * The float offset is truncated to int, so 352.0 gives 352.
     */
    public ImageDimensions getImageDimensions() {
	ImageDimensions imageDimensions = new ImageDimensions(dim[1], dim[2],
					dim[3], dim[4]);
	imageDimensions.setImageOffset((int) voxOffset);
	return imageDimensions;
    }

    /**
     * Needs headerFile to be set; the resulting name depends on isCompressedFile, as handled in
     * makeImageURI.
     */
    public URI getImageFile() {
	return makeImageURI(headerFile);
    }

    public ImageIntent getImageIntent() {
	return new ImageIntent();
    }

    /**
     * Scales the stored integer global range by the slope, with 0 read as 1; globalMin -100,
     * globalMax 400 and roiScale 0.5 give -50 and 200, while calMin and calMax pass through
     * unscaled.
     */
    public ImageRange getImageRange() {
	float scale = 1;
	if (roiScale != 0) {
	    scale = roiScale;
	}

	ImageRange imageRange = new ImageRange(globalMin * scale, globalMax
						* scale, calMin, calMax);
	int numSlices = dim[3];
	int numPoints = dim[4];

	/* A missing slice or point count is treated as 1. */

	if (numSlices == 0) {
	    numSlices = 1;
	}

	if (numPoints == 0) {
	    numPoints = 1;
	}

	// One shared slope and a zero intercept are set for slices times volumes entries, so dim[3] =
	// 20 and dim[4] = 0 give 20 entries.
	imageRange.setGlobalDataScaleSlope(numSlices * numPoints, scale);
	imageRange.setGlobalDataScaleIntercept(numSlices * numPoints, 0);
	return imageRange;
    }

    /**
     * Bits are derived as bytes times eight rather than taken from bitPix; a signed-short header
     * gives 2 bytes, byte type 2 and 16 bits.
     */
    public ImageType getImageType() {
	return new ImageType(getNumBytesPerVoxel(), getByteTypeValue(),
					getNumBytesPerVoxel() * 8, littleEndian);
    }

    public String getMinimumVersionSupported() {
	return null;
    }

    /**
     * Reports the orientation from the code alone; negative voxel sizes are taken into account
     * only by getOrientationCertainty.
     */
    public String getOrientation() {
	return getOrientation(false);
    }

    /**
     * Scores 0 to 2. One point is given when the orient code is in 0 to 5, its sign-adjusted
     * string is valid, and it is not code 0 with a string equal to Orientation's default for AVW;
     * one more point is given when no origin component is zero. Code 3 with origin (65, 65, 33)
     * scores 2, while code 0 with an all-zero origin can score 0.
     */
    public int getOrientationCertainty() {
	int orientationCertainty = 0;
	if ((orient >= ORIENT_TRAN_UNFLIP) && (orient <= ORIENT_SAG_FLIP)
					&& Orientation.isValidOrientationString(getOrientation(true))
					&& !((orient == ORIENT_TRAN_UNFLIP) && getOrientation(true)
							.equals(Orientation.getDefaultOrientation("AVW")))) {
	    orientationCertainty += 1;
	}

	if ((originX != 0) && (originY != 0) && (originZ != 0)) {
	    orientationCertainty += 1;
	}

	return orientationCertainty;
    }

    /**
     * Converts the 1-based stored origin to 0-based, so (65, 65, 33) becomes (64, 64, 32); an
     * all-zero origin stays all zeros rather than becoming (-1, -1, -1).
     */
    public Coordinate getOrigin() {
	Coordinate origin = new Coordinate(originX, originY, originZ);
	if (!origin.isAllZeros()) {
	    origin.setValuesRound(originX - 1, originY - 1, originZ - 1);
	}
	return origin;
    }

    public String getPluginName() {
	return NAME;
    }

    public URL getPluginURL() {
	return null;
    }

    public String getPreferredFileExtension() {
	return '.' + PREFERRED_EXTENSION;
    }

    public float[] getPreviewImage() {
	return new float[0];
    }

    public short[] getSliceAnnotation(int slice, int seriesPoint) {
	return CollectionUtilities.EMPTY_SHORT_ARRAY;
    }

    public String getSliceMetadata(int slice, int seriesPoint) {
	return null;
    }

    /**
     * These type codes mirror getByteTypeValue and updateDataType: type 2 with 2 or 4 bytes is
     * signed short or int, type 3 with 1 byte is unsigned char, and type 4 with 4 bytes is float;
     * any other type yields null.
     */
    public int[] getSupportedBytesForType(int type) {
	if (type == 2) {
	    return new int[] { 2, 4 };
	} else if (type == 3) {
	    return new int[] { 1 };
	} else if (type == 4) {
	    return new int[] { 4 };
	} else {
	    return null;
	}
    }

    public String[] getSupportedOrientations() {
	return CollectionUtilities.array(VALID_ORIENTATIONS);
    }

    /**
     * Inverse of getSupportedBytesForType: 1 byte allows type 3, 2 bytes allow type 2, and 4 bytes
     * allow types 2 and 4; other widths give null.
     */
    public int[] getSupportedTypesForBytes(int bytes) {
	if (bytes == 1) {
	    return new int[] { 3 };
	} else if (bytes == 2) {
	    return new int[] { 2 };
	} else if (bytes == 4) {
	    return new int[] { 2, 4 };
	} else {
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
     * pixDim entries 1 to 4 hold column size, row size, slice thickness and the value
     * VoxelDimensions takes as TR, the same slots updatePixDims4D fills. Units are found by
     * substring search in the order mm, met, mic, so "mm  " gives spatial unit 2 and unmatched
     * text gives 0; the temporal unit is always 0.
     */
    public VoxelDimensions getVoxelDimensions() {
	VoxelDimensions voxelDimensions = new VoxelDimensions(getPixDim(1),
					getPixDim(2), getPixDim(3), getPixDim(4));
	if (new String(voxUnits).indexOf(SPATIAL_UNITS_MM_STRING) != -1) {
	    voxelDimensions
		.setSpatialUnit(2);
	} else if (new String(voxUnits).indexOf(SPATIAL_UNITS_METER_STRING) != -1) {
	    voxelDimensions.setSpatialUnit(1);
	} else if (new String(voxUnits).indexOf(SPATIAL_UNITS_MICRON_STRING) != -1) {
	    voxelDimensions
		.setSpatialUnit(3);
	} else {
	    voxelDimensions.setSpatialUnit(0);
	}

	voxelDimensions
	    .setTemporalUnit(0);

	return voxelDimensions;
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
	return true;
    }

    public boolean isSupportedLittleEndian() {
	return true;
    }

    public boolean isSupportedMultipleDataScales() {
	return false;
    }

    public boolean isTextEditableHeader() {
	return false;
    }

    /**
     * Reads the first 348 bytes, decompressing when the name uses a GZIP extension or the content
     * looks like GZIP. The file is accepted when the leading size field is 348 in either byte
     * order and bytes 344 to 347 match neither NIFTI magic number; any IOException is logged and
     * gives false.
     */
    public boolean isThisFormat(File file) {
	boolean success = false;

	boolean usesGZIPExtension = CompressionUtilities
		.usesGZIPFileExtension(file.toString());
	boolean isGZIPFile = usesGZIPExtension
		|| CompressionUtilities.isPossibleGZIPFile(file);
	BufferedInputStream fileIn = null;

	ByteBuffer byteBuffer = null;
	byte[] byteArray = new byte[HEADER_FILE_SIZE];
	try {
	    fileIn = FileUtilities.getInputStream(file.toURI(), isGZIPFile);
	    FileUtilities.readFully(fileIn, byteArray);
	    byteBuffer = ByteBuffer.wrap(byteArray);
	    // Size field in either byte order
	    if ((byteBuffer.getInt(0) == HEADER_FILE_SIZE)
		|| (ByteUtilities.swap(byteBuffer.getInt(0)) == HEADER_FILE_SIZE)) {
		/*
		 * This check is to assure that this is just an AVW-Analyze
		 * file and not some kind of Nifti file.
		 */
		byte checkValue[] = new byte[4];
		for (int ctr = 0; ctr < checkValue.length; ctr += 1) {
		    checkValue[ctr] = byteBuffer.get(344 + ctr);

		}
		success = !Arrays.equals(checkValue, NIFTI
			.getMagicNumber1())
			&& !Arrays.equals(checkValue, NIFTI
				.getMagicNumber2());
	    }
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

    public void readHeader(File file, File tempDir)
					throws InvalidHeaderException {
	readHeader(file.toURI(), tempDir);
    }

    /**
     * Records the URI before reading, so it is set even when the read fails; the compression flag
     * comes from the name or a GZIP content check, and the stream is closed in finally.
     */
    public void readHeader(URI file, File tempDir)
					throws InvalidHeaderException {
	BufferedInputStream fileIn = null;
	ByteBuffer byteBuffer = null;

	headerFile = file;

	try {
	    boolean usesGZIPExtension = CompressionUtilities
		    .usesGZIPFileExtension(file.toString());
	    boolean isGZIPFile = usesGZIPExtension
		    || CompressionUtilities.isPossibleGZIPFile(new File(file));
	    isCompressedFile = isGZIPFile;

	    fileIn = FileUtilities.getInputStream(file, isCompressedFile);

	    byte[] byteArray = new byte[HEADER_FILE_SIZE];
	    // A single read may return fewer than 348 bytes, so the loop keeps reading into the
	    // remaining space. A -1 from any read, including the first, drops totalBytesRead below the
	    // target and triggers the truncated-header exception at the next loop check.
	    int validByteCount = fileIn.read(byteArray);
	    int totalBytesRead = validByteCount;

	    // Keep reading until the whole header is read.

	    while (totalBytesRead < HEADER_FILE_SIZE) {
		if (validByteCount < 0) {
		    throw new InvalidHeaderException(
						    "Does not appear to be a valid AVW file: "
							    + "Header is truncated.");
		}
		validByteCount = fileIn.read(byteArray, totalBytesRead,
						HEADER_FILE_SIZE - totalBytesRead);
		totalBytesRead += validByteCount;
	    }

	    /*
	     * The size field must be 348; its byte order gives the endianness.
	     */
	    byteBuffer = ByteBuffer.wrap(byteArray);
	    // 348 read big-endian means big-endian data, 348 after a byte swap means little-endian,
	    // and anything else is rejected.
	    if (byteBuffer.getInt(0) == HEADER_FILE_SIZE) {
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
	    } else if (ByteUtilities.swap(byteBuffer.getInt(0)) == HEADER_FILE_SIZE) {
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    } else {
		throw new InvalidHeaderException(
						"Does not appear to be a valid AVW file: "
							+ "Size field does not equal 348.");
	    }

	    // Records the detected order so that getImageType and the next writeHeader use it.
	    littleEndian = byteBuffer
		    .order().toString().equals(ByteOrder.LITTLE_ENDIAN
						    .toString());

	    // Offsets follow the fixed layout that writeHeader reproduces byte for byte; the
	    // dimensions occupy bytes 40 to 55.
	    dim[0] = byteBuffer.getShort(40);
	    dim[1] = byteBuffer.getShort(42);
	    dim[2] = byteBuffer.getShort(44);
	    dim[3] = byteBuffer.getShort(46);
	    dim[4] = byteBuffer.getShort(48);
	    dim[5] = byteBuffer.getShort(50);
	    dim[6] = byteBuffer.getShort(52);
	    dim[7] = byteBuffer.getShort(54);

	    voxUnits = new byte[4];
	    voxUnits[0] = byteBuffer.get(56);
	    voxUnits[1] = byteBuffer.get(57);
	    voxUnits[2] = byteBuffer.get(58);
	    voxUnits[3] = byteBuffer.get(59);

	    calUnits = new byte[8];
	    calUnits[0] = byteBuffer.get(60);
	    calUnits[1] = byteBuffer.get(61);
	    calUnits[2] = byteBuffer.get(62);
	    calUnits[3] = byteBuffer.get(63);
	    calUnits[4] = byteBuffer.get(64);
	    calUnits[5] = byteBuffer.get(65);
	    calUnits[6] = byteBuffer.get(66);
	    calUnits[7] = byteBuffer.get(67);

	    dataType = byteBuffer.getShort(70);
	    bitPix = byteBuffer.getShort(72);

	    pixDim[0] = byteBuffer.getFloat(76);
	    pixDim[1] = byteBuffer.getFloat(80);
	    pixDim[2] = byteBuffer.getFloat(84);
	    pixDim[3] = byteBuffer.getFloat(88);
	    pixDim[4] = byteBuffer.getFloat(92);
	    pixDim[5] = byteBuffer.getFloat(96);
	    pixDim[6] = byteBuffer.getFloat(100);
	    pixDim[7] = byteBuffer.getFloat(104);

	    voxOffset = byteBuffer.getFloat(108);
	    roiScale = byteBuffer.getFloat(112);
	    calMax = byteBuffer.getFloat(124);
	    calMin = byteBuffer.getFloat(128);
	    compressed = byteBuffer.getInt(132);
	    verified = byteBuffer.getInt(136);
	    globalMax = byteBuffer.getInt(140);
	    globalMin = byteBuffer.getInt(144);

	    description = new byte[80];
	    for (int ctr = 0; ctr < description.length; ctr += 1) {
		description[ctr] = byteBuffer.get(148 + ctr);
	    }

	    auxFile = new byte[24];
	    for (int ctr = 0; ctr < auxFile.length; ctr += 1) {
		auxFile[ctr] = byteBuffer.get(228 + ctr);
	    }

	    orient = byteBuffer.get(252);
	    // The origin shorts sit at odd offsets 253, 255 and 257, directly after the one-byte
	    // orient, and ByteBuffer's absolute getShort reads them at any index.
	    originX = byteBuffer.getShort(253);
	    originY = byteBuffer.getShort(255);
	    originZ = byteBuffer.getShort(257);

	    generated = new byte[10];
	    for (int ctr = 0; ctr < generated.length; ctr += 1) {
		generated[ctr] = byteBuffer.get(263 + ctr);
	    }

	    scanNum = new byte[10];
	    for (int ctr = 0; ctr < scanNum.length; ctr += 1) {
		scanNum[ctr] = byteBuffer.get(273 + ctr);
	    }

	    patientID = new byte[10];
	    for (int ctr = 0; ctr < patientID.length; ctr += 1) {
		patientID[ctr] = byteBuffer.get(283 + ctr);
	    }

	    expDate = new byte[10];
	    for (int ctr = 0; ctr < expDate.length; ctr += 1) {
		expDate[ctr] = byteBuffer.get(293 + ctr);
	    }

	    expTime = new byte[10];
	    for (int ctr = 0; ctr < expTime.length; ctr += 1) {
		expTime[ctr] = byteBuffer.get(303 + ctr);
	    }

	    // Bytes 313 to 315, before views, are padding and are skipped.
	    views = byteBuffer.getInt(316);
	    volsAdded = byteBuffer.getInt(320);
	    startField = byteBuffer.getInt(324);
	    fieldSkip = byteBuffer.getInt(328);
	    omax = byteBuffer.getInt(332);
	    omin = byteBuffer.getInt(336);
	    smax = byteBuffer.getInt(340);
	    // smin occupies bytes 344 to 347, the same bytes isThisFormat compares with the NIFTI
	    // magic numbers.
	    smin = byteBuffer.getInt(344);
	} catch (IOException ex) {
	    // When this runs, headerFile and isCompressedFile have already been updated, while the
	    // parsed fields are unchanged because the read failed before parsing.
	    throw new InvalidHeaderException(ex.getMessage(), ex);
	} finally {
	    try {
		if (fileIn != null) {
		    fileIn.close();
		}
	    } catch (IOException ex) {
		AppLogger.warn(ex);
	    }
	}
    }

    /**
     * Applies one edited value by key and index, using the keys and index order of
     * getEditableFieldValues; unknown keys are ignored. Text that does not parse as a number
     * throws NumberFormatException, values beyond a short or byte wrap through the cast (70000 as
     * a dimension becomes 4464), and an index past 7 for dimensions or voxel sizes throws
     * ArrayIndexOutOfBoundsException. Text replaces the whole field and is cut or zero-padded to
     * its slot width only when written.
     */
    public void setEditableFieldValue(String name, String value, int index) {
	if (name.equals(TEXT_IMAGE_DIMENSIONS)) {
	    dim[index] = (short) Integer.parseInt(value);
	} else if (name.equals(TEXT_VOX_UNITS)) {
	    try {
		voxUnits = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_CAL_UNITS)) {
	    try {
		calUnits = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_DATATYPE)) {
	    dataType = (short) Integer.parseInt(value);
	} else if (name.equals(TEXT_BITS_PER_VOXEL)) {
	    bitPix = (short) Integer.parseInt(value);
	} else if (name.equals(TEXT_VOXEL_DIMENSIONS)) {
	    pixDim[index] = (float) Double.parseDouble(value);
	} else if (name.equals(TEXT_IMAGE_OFFSET)) {
	    // Parsed as a decimal, so the displayed float text such as "352.0" is accepted.
	    voxOffset = (float) Double.parseDouble(value);
	} else if (name.equals(TEXT_ROI_SCALE)) {
	    roiScale = (float) Double.parseDouble(value);
	} else if (name.equals(TEXT_CALIBRATION)) {
	    if (index == 0) {
		calMax = (float) Double.parseDouble(value);
	    } else {
		calMin = (float) Double.parseDouble(value);
	    }
	} else if (name.equals(TEXT_COMPRESSED)) {
	    compressed = Integer.parseInt(value);
	} else if (name.equals(TEXT_VERIFIED)) {
	    verified = Integer.parseInt(value);
	} else if (name.equals(TEXT_GLOBAL_RANGE)) {
	    if (index == 0) {
		globalMax = Integer.parseInt(value);
	    } else {
		globalMin = Integer.parseInt(value);
	    }
	} else if (name.equals(TEXT_DESCRIPTION)) {
	    try {
		description = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_AUXILIARY_FILE)) {
	    try {
		auxFile = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_ORIENT)) {
	    // The code is stored as given; values outside 0 to 5 make getOrientation return null.
	    orient = (byte) Integer.parseInt(value);
	} else if (name.equals(TEXT_ORIGIN)) {
	    // Indices other than 0, 1 and 2 are ignored, and the values are stored as the 1-based
	    // numbers given, without the shift that updateOrigin applies.
	    if (index == 0) {
		originX = (short) Integer.parseInt(value);
	    } else if (index == 1) {
		originY = (short) Integer.parseInt(value);
	    } else if (index == 2) {
		originZ = (short) Integer.parseInt(value);
	    }
	} else if (name.equals(TEXT_GENERATED)) {
	    try {
		generated = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_SCAN_NUM)) {
	    try {
		scanNum = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_PATIENT_ID)) {
	    try {
		patientID = value.getBytes(CHARACTER_ENCODING);
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_EXPERIMENT_TIME)) {
	    try {
		if (index == 0) {
		    expDate = value.getBytes(CHARACTER_ENCODING);
		} else {
		    expTime = value.getBytes(CHARACTER_ENCODING);
		}
	    } catch (UnsupportedEncodingException ex) {
		AppLogger.error(ex);
	    }
	} else if (name.equals(TEXT_VIEWS)) {
	    views = Integer.parseInt(value);
	} else if (name.equals(TEXT_VOLS_ADDED)) {
	    volsAdded = Integer.parseInt(value);
	} else if (name.equals(TEXT_START_FIELD)) {
	    startField = Integer.parseInt(value);
	} else if (name.equals(TEXT_FIELD_SKIP)) {
	    fieldSkip = Integer.parseInt(value);
	} else if (name.equals(TEXT_ORIGINAL)) {
	    if (index == 0) {
		omax = Integer.parseInt(value);
	    } else {
		omin = Integer.parseInt(value);
	    }
	} else if (name.equals(TEXT_SCALED)) {
	    if (index == 0) {
		smax = Integer.parseInt(value);
	    } else {
		smin = Integer.parseInt(value);
	    }
	}
    }

    /**
     * Builds a multi-line dump of every field; NEWLINE closes each quoted text value, and the
     * voxel sizes and scale show up to five decimals through "0.0####".
     */
    public String toString() {
	String string = "";
	DecimalFormat fmt = new DecimalFormat("0.0####");
	String NEWLINE = "\"\n";

	string = string + "Image Dimensions (1-8): " + dim[0] + ", " + dim[1]
		+ ", " + dim[2] + ", " + dim[3] + ", " + dim[4] + ", " + dim[5]
		+ ", " + dim[6] + ", " + dim[7] + "\n";
	string = string + "Voxel Units: \""
		+ new String(StringUtilities.convertToPrintableASCII(voxUnits))
		+ "\"" + "    " + "Display Units: \""
		+ new String(StringUtilities.convertToPrintableASCII(calUnits))
		+ NEWLINE;
	string = string + "Datatype = " + dataType + "\n";
	string = string + "Bits Per Voxel = " + bitPix + "\n";
	string = string + "Voxel Dimensions (1-8): " + fmt.format(pixDim[0])
		+ ", " + fmt.format(pixDim[1]) + ", "
		+ fmt.format(pixDim[2]) + ", " + fmt.format(pixDim[3])
		+ ", " + fmt.format(pixDim[4]) + ", "
		+ fmt.format(pixDim[5]) + ", " + fmt.format(pixDim[6])
		+ ", " + fmt.format(pixDim[7]) + "\n";
	string = string + "Image Offset = " + voxOffset + "\n";
	string = string + "Scale = " + fmt.format(roiScale) + "\n";
	string = string + "Calibrated Range:  " + "Max = " + calMax
		+ "  Min = " + calMin + "\n";

	string = string + "Compressed = " + compressed + "    " + "Verified = "
		+ verified + "\n";
	string = string + "Global Range:  " + "Max = " + globalMax
		+ "  Min = " + globalMin + "\n";

	string = string + "Description: \""
		+ new String(StringUtilities.convertToPrintableASCII(description))
		+ NEWLINE;
	string = string + "Auxiliary File: \""
		+ new String(StringUtilities.convertToPrintableASCII(auxFile))
		+ NEWLINE;

	string = string + "Orientation = " + orient + "\n";

	string = string + "Origin: ("
		+ originX + ", "
		+ originY + ", "
		+ originZ + ")" + "\n";

	string = string + "Generated: \""
		+ new String(StringUtilities.convertToPrintableASCII(generated))
		+ NEWLINE;
	string = string + "Scan Number: \""
		+ new String(StringUtilities.convertToPrintableASCII(scanNum))
		+ NEWLINE;
	string = string + "Patient ID: \""
		+ new String(StringUtilities.convertToPrintableASCII(patientID))
		+ NEWLINE;
	string = string + "Experiment Date: \""
		+ new String(StringUtilities.convertToPrintableASCII(expDate))
		+ NEWLINE;
	string = string + "Experiment Time: \""
		+ new String(StringUtilities.convertToPrintableASCII(expTime))
		+ NEWLINE;

	string = string + "Views = " + views + "\n";
	string = string + "Volumes Added = " + volsAdded + "\n";
	string = string + "Start Field = " + startField + "\n";
	string = string + "Field Skip = " + fieldSkip + "\n";
	string = string + "Original Max = " + omax + "    " + "Original Min = "
		+ omin + "\n";

	string = string + "Scaled Max = " + smax + "    " + "Scaled Min = "
		+ smin + "\n\n";

	return string;
    }

    public boolean willWriteImage() {
	return false;
    }

    /**
     * Maps the data type code to the generic byte type used by ImageType: 3 for unsigned char, 2
     * for the signed integer types, 4 for float and double, and 1, 5 and 6 for binary, complex and
     * RGB. For other codes such as 0 or 255, the global range decides: max 255 with min 0 gives 3,
     * max 127 with min -128 gives 2, the 16-bit ranges work likewise, and otherwise bitPix 32
     * gives 4 and anything else gives 0.
     */
    private int getByteTypeValue() {
	{
	    if (dataType == DT_BINARY) {
		return 1;
	    } else if (dataType == DT_UNSIGNED_CHAR) {
		return 3;
	    } else if (dataType == DT_SIGNED_SHORT) {
		return 2;
	    } else if (dataType == DT_SIGNED_INT) {
		return 2;
	    } else if (dataType == DT_FLOAT) {
		return 4;
	    } else if (dataType == DT_COMPLEX) {
		return 5;
	    } else if (dataType == DT_DOUBLE) {
		return 4;
	    } else if (dataType == DT_RGB) {
		return 6;
	    } else if ((globalMax == (127 + Math.abs(Byte.MIN_VALUE)))
			    && (globalMin == 0)) {
		return 3;
	    } else if ((globalMax == Byte.MAX_VALUE)
			    && (globalMin == Byte.MIN_VALUE)) {
		return 2;
	    } else if ((globalMax == (32767 + Math.abs(Short.MIN_VALUE)))
			    && (globalMin == 0)) {
		return 3;
	    } else if ((globalMax == Short.MAX_VALUE)
			    && (globalMin == Short.MIN_VALUE)) {
		return 2;
	    } else if ((globalMax == (Integer.MAX_VALUE + Math
		.abs(Integer.MIN_VALUE)))
			    && (globalMin == 0)) {
		return 3;
	    } else if ((globalMax == Integer.MAX_VALUE)
			    && (globalMin == Integer.MIN_VALUE)) {
		return 2;
	    } else if ((bitPix == 32)) {
		return 4;
	    } else {
		return 0;
	    }

	}

    }

    /**
     * Known types have fixed widths; other codes fall back to bitPix / 8 with integer division, so
     * DT_BINARY with bitPix 1 gives 0 and an unknown type with bitPix 16 gives 2.
     */
    private int getNumBytesPerVoxel() {
	if (dataType == DT_UNSIGNED_CHAR) {
	    return 1;
	} else if (dataType == DT_SIGNED_SHORT) {
	    return 2;
	} else if (dataType == DT_SIGNED_INT) {
	    return 4;
	} else if (dataType == DT_FLOAT) {
	    return 4;
	} else if (dataType == DT_COMPLEX) {
	    return 8;
	} else if (dataType == DT_DOUBLE) {
	    return 8;
	} else if (dataType == DT_RGB) {
	    return 3;
	} else {
	    return (bitPix / (byte) 8);
	}
    }

    /**
     * Returns the orientation string for the active image. If useNegVox is
     * set, an axis direction is flipped for each negative voxel dimension.
     * 
     * @param useNegVox
     *            whether negative voxel dimensions flip the orientation
     * @return Returns the orientation string for the active image header, or
     *         null if the orientation code is unknown.
     */
    private String getOrientation(boolean useNegVox) {
	/*
	 * The first letter will always be X, Y, or Z. The second letter will
	 * always be different, i.e. if the first letter is X the second letter
	 * will equal Y or Z. The third letter will always be different from the
	 * first 2 letters.
	 */
	String anOrientation = null;
	if (orient == ORIENT_TRAN_UNFLIP) {
	    anOrientation = "XYZ+++";
	} else if (orient == ORIENT_COR_UNFLIP) {
	    anOrientation = "XZY+++";
	} else if (orient == ORIENT_SAG_UNFLIP) {
	    anOrientation = "YZX+++";
	} else if (orient == ORIENT_TRAN_FLIP) {
	    anOrientation = "XYZ+-+";
	} else if (orient == ORIENT_COR_FLIP) {
	    anOrientation = "XZY+-+";
	} else if (orient == ORIENT_SAG_FLIP) {
	    anOrientation = "YZX+-+";
	} else {
	    return null;
	}

	// Each negative voxel size flips its axis sign, so code 3 ("XYZ+-+") with pixDim[2] = -1.5
	// becomes "XYZ+++".
	if (useNegVox) {
	    char charArray[] = anOrientation.toCharArray();
	    if (pixDim[1] < 0) {
		if (charArray[3] == '-') {
		    charArray[3] = '+';
		} else {
		    charArray[3] = '-';
		}
	    }

	    if (pixDim[2] < 0) {
		if (charArray[4] == '-') {
		    charArray[4] = '+';
		} else {
		    charArray[4] = '-';
		}
	    }

	    if (pixDim[3] < 0) {
		if (charArray[5] == '-') {
		    charArray[5] = '+';
		} else {
		    charArray[5] = '-';
		}
	    }

	    anOrientation = new String(charArray);
	}

	return anOrientation;
    }

    /**
     * Returns the pixel dimension at the given index.
     * 
     * @param index
     *            The index into the set of pixel dimensions.
     * @return The pixel dimension at the indicated index.
     */
    private float getPixDim(int index) {
	return pixDim[index];

    }

    /**
     * Rebuilds the URI from its parts with only the path changed, dropping any query and fragment.
     * Outside the compressed case, the text after the path's last dot is replaced, so
     * /data/brain.hdr gives /data/brain.img, and /data/brain.hdr.gz with the flag off gives
     * /data/brain.hdr.img. A URISyntaxException is logged and null is returned.
     */
    private URI makeImageURI(URI headerURI) {
	URI imageURI = null;
	try {
	    String scheme = headerURI.getScheme();
	    String userInfo = headerURI.getUserInfo();
	    String host = headerURI.getHost();
	    int port = headerURI.getPort();
	    String path = headerURI.getPath();

	    String name = FileUtilities.getName(headerURI);

	    // Compressed names swap the last ".hdr.gz" for ".img.gz", so /data/brain.hdr.gz becomes
	    // /data/brain.img.gz. The choice follows isCompressedFile from the last read or write; a
	    // name without ".hdr.gz" is handled as uncompressed.
	    if (isCompressedFile
		    && (path.lastIndexOf('.' + PREFERRED_EXTENSION + ".gz") != -1)) {
		imageURI = new URI(scheme, userInfo, host, port, path
						.substring(0, path.lastIndexOf('.'
							+ PREFERRED_EXTENSION
							+ ".gz"))
						+ '.'
						+ PREFERRED_IMAGE_EXTENSION
						+ ".gz", null, null);
	    } else {
		// The dot test uses the file name, not the path, so /data.v1/brain gets .img appended
		// instead of being cut inside the directory name.
		if (name.indexOf('.') == -1) {
		    imageURI = new URI(scheme, userInfo, host, port, path
						+ '.'
						+ PREFERRED_IMAGE_EXTENSION, null, null);
		} else {
		    imageURI = new URI(scheme, userInfo, host, port, path
						.substring(0, path
							.lastIndexOf('.'))
						+ '.'
						+ PREFERRED_IMAGE_EXTENSION, null, null);
		}
	    }
	} catch (URISyntaxException ex) {
	    AppLogger.error(ex);
	}
	return imageURI;
    }

    /**
     * Chooses the AVW data type from the width and byte type, so 4 bytes with type 4 gives
     * DT_FLOAT and 8 bytes with type 4 gives DT_DOUBLE; any other pairing gives DT_NONE. bitPix
     * becomes the width times eight, and the byte order follows the ImageType, so the next header
     * is written in that order.
     */
    private void updateDataType(int numBytesPerVoxel, String byteType,
						boolean isLittleEndian) {
	if ((numBytesPerVoxel == 1)
					&& (byteType.equals(ImageType
							.getByteTypeString(3)))) {
	    dataType = DT_UNSIGNED_CHAR;
	} else if ((numBytesPerVoxel == 2)
					&& (byteType
						.equals(ImageType.getByteTypeString(2)))) {
	    dataType = DT_SIGNED_SHORT;
	} else if ((numBytesPerVoxel == 4)
					&& (byteType
						.equals(ImageType.getByteTypeString(2)))) {
	    dataType = DT_SIGNED_INT;
	} else if ((numBytesPerVoxel == 4)
					&& (byteType
						.equals(ImageType.getByteTypeString(4)))) {
	    dataType = DT_FLOAT;
	} else if ((numBytesPerVoxel == 8)
					&& (byteType
						.equals(ImageType.getByteTypeString(4)))) {
	    dataType = DT_DOUBLE;
	} else {
	    dataType = DT_NONE;
	}

	bitPix = (short) (numBytesPerVoxel * 8);
	littleEndian = isLittleEndian;
    }

    /**
     * Marks the header as four-dimensional; dim[5] to dim[7] keep their current values.
     */
    private void updateDims4D(short dim1, short dim2, short dim3, short dim4) {
	dim[0] = 4;
	dim[1] = dim1;
	dim[2] = dim2;
	dim[3] = dim3;
	dim[4] = dim4;
    }

    private void updateDisplayRange(float aMax, float aMin) {
	calMin = aMin;
	calMax = aMax;
    }

    /**
     * Both values arrive in writeHeader as int casts of the ImageRange doubles, so any fraction is
     * dropped.
     */
    private void updateMaxMin(int aMax, int aMin) {
	globalMin = aMin;
	globalMax = aMax;
    }

    /**
     * Unknown strings fall back to XYZ+++ before conversion to the AVW code. Making every pixDim
     * positive leaves the stored code alone carrying the flips, so getOrientation(true) then
     * returns the same string as getOrientation(false).
     */
    private void updateOrientation(String orientation) {
	String orientationString = validateOrientation(orientation);
	orient = (byte) Orientation.convertNEMAtoAVW(orientationString);
	for (int ctr = 0; ctr < pixDim.length; ctr += 1) {
	    pixDim[ctr] = Math.abs(pixDim[ctr]);
	}
    }

    /**
     * Stores 0-based input as 1-based, so (64, 64, 32) becomes (65, 65, 33), the inverse of
     * getOrigin; an input of 32767 wraps to -32768 through the short cast.
     */
    private void updateOrigin(short val1, short val2, short val3) {
	originX = (short) (val1 + 1);
	originY = (short) (val2 + 1);
	originZ = (short) (val3 + 1);
    }

    private void updatePixDims4D(float dim1, float dim2, float dim3, float dim4) {
	pixDim[1] = dim1;
	pixDim[2] = dim2;
	pixDim[3] = dim3;
	pixDim[4] = dim4;
    }

    /**
     * Unit codes 2, 1 and 3 give the four-byte mm, met and mic tags; any other code leaves
     * voxUnits unchanged.
     */
    private void updateVoxUnits(int val) {
	if (val == 2) {
	    voxUnits = "mm  ".getBytes();
	} else if (val == 1) {
	    voxUnits = "met ".getBytes();
	} else if (val == 3) {
	    voxUnits = "mic ".getBytes();
	}
    }

    /**
     * Rewrites the current fields to the header file last read or written, keeping its compression
     * setting; headerFile must already be set, and I/O failures are logged rather than thrown.
     */
    public void writeHeader() {
	try {
	    writeHeader(null, null, null, null, null, isCompressedFile,
					    null, null, null, new File(headerFile), null, null, null);
	} catch (IOException ex) {
	    AppLogger.error(ex);
	}
    }

    /**
     * Merges each non-null descriptor into the fields, then serializes all fields into a 348-byte
     * buffer in the current byte order and writes it, GZIP-compressed when compress is true.
     * imageFile, transforms, imageBuffers and tempDir are not used, and the returned array is
     * always empty.
     */
    public byte[] writeHeader(ImageDimensions id, VoxelDimensions vd,
					    ImageType it, ImageRange ir, ImageDescription des, boolean compress,
					    Coordinate origin, String orientation, ImageTransform[] transforms,
					    File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir)
					    throws IOException, VolumeIOException {
	if (id != null) {
	    updateDims4D((short) id.getCols(), (short) id.getRows(),
				(short) id.getSlices(), (short) id.getTimepoints());
	    voxOffset = (float) id.getImageOffset();
	}

	if (vd != null) {
	    updatePixDims4D((float) vd.getColSize(true),
				(float) vd.getRowSize(true),
				(float) vd.getSliceThickness(true), (float) vd.getTR());
	    updateVoxUnits(vd.getSpatialUnit());
	}

	// The ImageType is applied after the dimensions and voxel sizes, and it may change
	// littleEndian, which decides the buffer order chosen below.
	if (it != null) {
	    updateDataType(it.getNumBytesPerVoxel(), ImageType
		    .getByteTypeString(it.getByteType()), it
		    .isLittleEndian());
	}

	if (ir != null) {
	    updateDisplayRange((float) ir.getDisplayMax(), (float) ir
		    .getDisplayMin());
	    updateMaxMin((int) ir.getImageMax(), (int) ir.getImageMin());
	    // Only the first slope is used; without a global slope roiScale becomes 1, and a non-zero
	    // intercept is dropped with a warning.
	    if (ir.hasGlobalDataScaleSlope()) {
		roiScale = ir.getDataScaleSlopes()[0];
	    } else {
		roiScale = 1;
	    }
	    if (ir.hasGlobalDataScaleIntercept()
					    && (ir.getDataScaleIntercepts()[0] != 0)) {
		AppLogger.warn("AVW writer does not support data scale intercept!");
	    }
	}

	// Orientation is applied after the voxel sizes, so updateOrientation makes the newly set
	// pixDim values positive too.
	if (orientation != null) {
	    updateOrientation(orientation);
	}

	// Coordinates are truncated to short before the 1-based shift, so 63.7 becomes 63 and is then
	// stored as 64.
	if (origin != null) {
	    updateOrigin((short) origin.xDbl, (short) origin.yDbl,
		    (short) origin.zDbl);
	}

	// The descriptor's name goes to patientID and its ID to scanNum; all five strings are cut or
	// padded to their slot widths below.
	if (des != null) {
	    description = des.getDescription().getBytes(CHARACTER_ENCODING);
	    patientID = des.getName().getBytes(CHARACTER_ENCODING);
	    scanNum = des.getID().getBytes(CHARACTER_ENCODING);
	    expDate = des.getStudyDateString().getBytes(CHARACTER_ENCODING);
	    expTime = des.getStudyTimeString().getBytes(CHARACTER_ENCODING);
	}

	// Set before the write, so the output name and later getImageFile calls agree on compression.
	isCompressedFile = compress;

	ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[HEADER_FILE_SIZE]);
	// The byte order follows littleEndian from the last read or from the ImageType just applied.
	if (littleEndian) {
	    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	} else {
	    byteBuffer.order(ByteOrder.BIG_ENDIAN);
	}

	// Each relative put advances the position, and the sequence must land every field at the
	// offset readHeader uses, ending at exactly 348. Bytes 4 to 31 are zero, and the fixed codes
	// fill bytes 32 to 39.
	byteBuffer.putInt(HEADER_FILE_SIZE);
	byteBuffer.put(EMPTY, 0, 10);
	byteBuffer.put(EMPTY, 0, 18);
	byteBuffer.putInt(EXTENTS_CODE);
	byteBuffer.putShort(SESSION_ERROR_CODE);
	byteBuffer.put(REGULAR);
	byteBuffer.put(HKEY);

	// The dimensions go to bytes 40 to 55, matching readHeader.
	byteBuffer.putShort(dim[0]);
	byteBuffer.putShort(dim[1]);
	byteBuffer.putShort(dim[2]);
	byteBuffer.putShort(dim[3]);
	byteBuffer.putShort(dim[4]);
	byteBuffer.putShort(dim[5]);
	byteBuffer.putShort(dim[6]);
	byteBuffer.putShort(dim[7]);

	// A null field becomes four zero bytes, which a later getVoxelDimensions reads as unit 0.
	if (voxUnits == null) {
	    voxUnits = new byte[4];
	}
	// Exactly four bytes are written; a shorter value is padded with zero bytes. updateVoxUnits
	// always gives four, such as "mm" plus two spaces.
	if (voxUnits.length < 4) {
	    byteBuffer.put(voxUnits, 0, voxUnits.length);
	    byteBuffer.put(EMPTY, 0, 4 - voxUnits.length);
	} else {
	    byteBuffer.put(voxUnits, 0, 4);
	}

	if (calUnits == null) {
	    calUnits = new byte[8];
	}
	// As with voxUnits, calUnits is written as exactly eight bytes, zero-padded when shorter.
	if (calUnits.length < 8) {
	    byteBuffer.put(calUnits, 0, calUnits.length);
	    byteBuffer.put(EMPTY, 0, 8 - calUnits.length);
	} else {
	    byteBuffer.put(calUnits, 0, 8);
	}

	// Two zero bytes bring dataType to offset 70, and two more after bitPix bring pixDim to offset
	// 76.
	byteBuffer.put(EMPTY, 0, 2);
	byteBuffer.putShort(dataType);
	byteBuffer.putShort(bitPix);
	byteBuffer.put(EMPTY, 0, 2);

	byteBuffer.putFloat(pixDim[0]);
	byteBuffer.putFloat(pixDim[1]);
	byteBuffer.putFloat(pixDim[2]);
	byteBuffer.putFloat(pixDim[3]);
	byteBuffer.putFloat(pixDim[4]);
	byteBuffer.putFloat(pixDim[5]);
	byteBuffer.putFloat(pixDim[6]);
	byteBuffer.putFloat(pixDim[7]);

	byteBuffer.putFloat(voxOffset);
	byteBuffer.putFloat(roiScale);
	// Eight zero bytes fill offsets 116 to 123, so calMax lands at 124.
	byteBuffer.put(EMPTY, 0, 4);
	byteBuffer.put(EMPTY, 0, 4);
	byteBuffer.putFloat(calMax);
	byteBuffer.putFloat(calMin);
	byteBuffer.putInt(0);
	byteBuffer.putInt(0);
	byteBuffer.putInt(globalMax);
	byteBuffer.putInt(globalMin);

	// Null or empty text becomes a zero array of the slot width, which keeps the pad below 80
	// bytes; the same pattern repeats for each fixed-width text field. Longer text is cut, so a
	// 90-byte description keeps only its first 80 bytes.
	if ((description == null) || (description.length == 0)) {
	    description = new byte[80];
	}

	if (description.length < 80) {
	    byteBuffer.put(description, 0, description.length);
	    byteBuffer.put(EMPTY, 0, 80 - description.length);
	} else {
	    byteBuffer.put(description, 0, 80);
	}

	if ((auxFile == null) || (auxFile.length == 0)) {
	    auxFile = new byte[24];
	}

	if (auxFile.length < 24) {
	    byteBuffer.put(auxFile, 0, auxFile.length);
	    byteBuffer.put(EMPTY, 0, 24 - auxFile.length);
	} else {
	    byteBuffer.put(auxFile, 0, 24);
	}

	// orient goes at 252 and the origin shorts at 253 to 258, then four zero bytes follow so that
	// generated starts at 263.
	byteBuffer.put(orient);
	byteBuffer.putShort(originX);
	byteBuffer.putShort(originY);
	byteBuffer.putShort(originZ);
	byteBuffer.put(EMPTY, 0, 4);

	if ((generated == null) || (generated.length == 0)) {
	    generated = new byte[10];
	}

	if (generated.length < 10) {
	    byteBuffer.put(generated, 0, generated.length);
	    byteBuffer.put(EMPTY, 0, 10 - generated.length);
	} else {
	    byteBuffer.put(generated, 0, 10);
	}

	if ((scanNum == null) || (scanNum.length == 0)) {
	    scanNum = new byte[10];
	}

	if (scanNum.length < 10) {
	    byteBuffer.put(scanNum, 0, scanNum.length);
	    byteBuffer.put(EMPTY, 0, 10 - scanNum.length);
	} else {
	    byteBuffer.put(scanNum, 0, 10);
	}

	if ((patientID == null) || (patientID.length == 0)) {
	    patientID = new byte[10];
	}

	if (patientID.length < 10) {
	    byteBuffer.put(patientID, 0, patientID.length);
	    byteBuffer.put(EMPTY, 0, 10 - patientID.length);
	} else {
	    byteBuffer.put(patientID, 0, 10);
	}

	if ((expDate == null) || (expDate.length == 0)) {
	    expDate = new byte[10];
	}

	if (expDate.length < 10) {
	    byteBuffer.put(expDate, 0, expDate.length);
	    byteBuffer.put(EMPTY, 0, 10 - expDate.length);
	} else {
	    byteBuffer.put(expDate, 0, 10);
	}

	if ((expTime == null) || (expTime.length == 0)) {
	    expTime = new byte[10];
	}

	if (expTime.length < 10) {
	    byteBuffer.put(expTime, 0, expTime.length);
	    byteBuffer.put(EMPTY, 0, 10 - expTime.length);
	} else {
	    byteBuffer.put(expTime, 0, 10);
	}

	// Three zero bytes after expTime, which ends at 312, put views at 316.
	byteBuffer.put(EMPTY, 0, 3);
	byteBuffer.putInt(views);
	byteBuffer.putInt(volsAdded);
	byteBuffer.putInt(startField);
	byteBuffer.putInt(fieldSkip);
	byteBuffer.putInt(omax);
	byteBuffer.putInt(omin);
	byteBuffer.putInt(smax);
	byteBuffer.putInt(smin);

	BufferedOutputStream fileOut = null;
	try {
	    File writeFile = headerFile;
	    // A compressed write appends .gz when the name lacks a GZIP extension, so brain.hdr is
	    // written as brain.hdr.gz; makeImageURI later turns that name into brain.img.gz.
	    if (isCompressedFile) {
		if (!CompressionUtilities
		    .usesGZIPFileExtension(writeFile)) {
		    writeFile = new File(writeFile.getParent(), writeFile.getName()
					    + ".gz");
		}
		fileOut = new BufferedOutputStream(new GZIPOutputStream(
						new FileOutputStream(writeFile)));

	    } else {
		fileOut = new BufferedOutputStream(new FileOutputStream(
						writeFile));
	    }

	    // Updated before the bytes are written, so the URI names the new file even if the write
	    // then fails.
	    this.headerFile = writeFile.toURI();
	    fileOut.write(byteBuffer.array());
	    fileOut.close();
	} catch (FileNotFoundException ex) {
	    throw new VolumeIOException(ex);
	} catch (IOException ex) {
	    throw new VolumeIOException(ex);
	} finally {
	    try {
		if (fileOut != null) {
		    fileOut.close();
		}
	    } catch (IOException ex) {
		AppLogger.warn(ex);
	    }
	}

	return CollectionUtilities.EMPTY_BYTE_ARRAY;
    }

    /**
     * No series headers are produced for this format: no file is written and the result is an
     * empty array.
     */
    public byte[][] writeSeriesHeaders(ImageDimensions id, VoxelDimensions vd,
					    ImageType it, ImageRange ir, ImageDescription des, boolean compress,
					    Coordinate origin, String orientation, ImageTransform[] transforms,
					    File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir) {
	return new byte[0][0];
    }
}
