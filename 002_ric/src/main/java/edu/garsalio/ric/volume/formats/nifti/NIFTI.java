package edu.garsalio.ric.volume.formats.nifti;

import Jama.Matrix;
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
import edu.garsalio.ric.volume.SimpleTransform;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This class represents the header of NIfTI-1 files: single files (.nii), which may also be
 * GZIP'd, and header/image pairs (.hdr/.img).
 * <p>
 *
 * Field values are kept in the widest types the NIfTI formats use (long dimensions, double
 * parameters), so that {@link NIFTI2} shares them. The data offset value is automatically forced
 * to be at least {@link #getHeaderSize()} for files that have a single file format.
 * <p>
 *
 * The orientation and origin come from the q-form or s-form when one is set (the s-form when its
 * code is the greater), otherwise the NIfTI default orientation is used.
 */

public class NIFTI implements EditableHeader, ReadableHeader, WritableHeader
{
    /**
     * Zero source for padding fixed-width text fields in writeHeader. It must stay at least 80
     * bytes long, the widest field it pads (description).
     */
    private static final byte[]         EMPTY                 = new byte[100];//empty buffer

    /** NIfTI-1 header type identifiers: a header/image pair ("ni1") and a single file ("n+1") */
    private static final byte[]         MAGIC_NUMBER1         = { (byte) 'n', (byte) 'i', (byte) '1', (byte) 0x00 };
    private static final byte[]         MAGIC_NUMBER2         = { (byte) 'n', (byte) '+', (byte) '1', (byte) 0x00 };

    /**
     * Extension flags that mark the header of an ROI file written by this program. The NIfTI-1
     * standard only asks that the first byte be non-zero when extensions follow the header; both
     * the old and the current writer set the standard flag, which is also what
     * {@link #setNiftiHeaderExtensionFlag(byte[])} writes.
     */
    private static final byte[]         HEADER_EXTENSION_MAGIC_NUMBER_OLD = { (byte) 1, (byte) 0, (byte) 0, (byte) 0 };
    private static final byte[]         HEADER_EXTENSION_MAGIC_NUMBER_1   = { (byte) 1, (byte) 0, (byte) 0, (byte) 0 };

    /** Labels of the q-form and s-form codes 0 to 5, as named by the NIfTI-1 standard */
    private static final String[]       TRANSFORM_CODE_LABELS = { "Unknown", "Scanner Anat", "Aligned Anat", "Talairach",
            "MNI 152", "Template" };

    private static final String         AXES                  = "XYZ";

    public static final String          NAME                  = "NIFTI";

    public static final String          ANONYMIZED            = "ANONYMIZED";

    public static final String          PREFERRED_EXTENSION   = "nii";

    public static final String          PREFERRED_HEADER_EXTENSION = "hdr";

    public static final String          PREFERRED_IMAGE_EXTENSION = "img";

    /**
     * Also the value of the first int in the header, which is used to detect byte order.
     */
    public final static int             NIFTI_1_SIZE_OF       = 348;          //the size of the NIfTI-1 header file
    /**
     * The extension flag takes the 4 bytes right after the 348-byte header, so a full read covers
     * 352 bytes.
     */
    public final static int             EXTENSION_FLAG_SIZE   = 4;            //the min. byte size for the extension flag

    /** Index of the first byte of the NIfTI-1 magic identifier string */
    public static final int             MAGIC_NUMBER_INDEX    = 344;

    /** Each header extension starts with its size (a multiple of 16) and its code, 4 bytes each */
    private static final int            EXTENSION_HEADER_SIZE = 8;
    private static final int            EXTENSION_SIZE_MULTIPLE = 16;

    /** Datatype codes of the NIfTI-1 standard */
    private static final int            DT_UNKNOWN            = 0;
    private static final int            DT_BINARY             = 1;
    private static final int            DT_UINT8              = 2;
    private static final int            DT_INT16              = 4;
    private static final int            DT_INT32              = 8;
    private static final int            DT_FLOAT32            = 16;
    private static final int            DT_COMPLEX64          = 32;
    private static final int            DT_FLOAT64            = 64;
    private static final int            DT_RGB24              = 128;
    private static final int            DT_INT8               = 256;
    private static final int            DT_UINT16             = 512;
    private static final int            DT_UINT32             = 768;
    private static final int            DT_INT64              = 1024;
    private static final int            DT_UINT64             = 1280;

    /** The q-form and s-form code written when the orientation has to be made from scratch */
    private static final int            XFORM_SCANNER_ANAT    = 1;

    /** The Analyze "regular" byte, kept in NIfTI-1 headers for older readers */
    private static final byte           REGULAR               = 114;

    private static final String         TEXT_DATATYPE         = "Datatype";
    private static final String         TEXT_BITS_PER_VOXEL   = "Bits Per Voxel";
    private static final String         TEXT_IMAGE_DIMENSIONS = "Image Dimensions";
    private static final String         TEXT_INTENT_PARAMETERS = "Intent Parameters";
    private static final String         TEXT_VOXEL_DIMENSIONS = "Voxel Dimensions";
    private static final String         TEXT_IMAGE_OFFSET     = "Image Offset";
    private static final String         TEXT_DATA_SCALE       = "Data Scale (Slope, Intercept)";
    private static final String         TEXT_DISPLAY_RANGE    = "Display Range (Max, Min)";
    private static final String         TEXT_SLICE_DURATION   = "Slice Duration";
    private static final String         TEXT_TIME_AXIS_SHIFT  = "Time Axis Shift";
    private static final String         TEXT_SLICE_START      = "Slice Start";
    private static final String         TEXT_SLICE_END        = "Slice End";
    private static final String         TEXT_DESCRIPTION      = "Description";
    private static final String         TEXT_AUXILIARY_FILE   = "Auxiliary File";
    private static final String         TEXT_QFORM_CODE       = "Q-Form Code";
    private static final String         TEXT_SFORM_CODE       = "S-Form Code";
    private static final String         TEXT_QUATERNION_PARAMETERS = "Quaternion Parameters";
    private static final String         TEXT_QUATERNION_OFFSETS = "Quaternion Offsets";
    private static final String         TEXT_SFORM_X          = "S-Form Parameters X";
    private static final String         TEXT_SFORM_Y          = "S-Form Parameters Y";
    private static final String         TEXT_SFORM_Z          = "S-Form Parameters Z";
    private static final String         TEXT_SLICE_CODE       = "Slice Code";
    private static final String         TEXT_UNITS            = "Units Code (Spatial, Temporal)";
    private static final String         TEXT_INTENT_CODE      = "Intent Code";
    private static final String         TEXT_INTENT_NAME      = "Intent Name";
    private static final String         TEXT_DIM_INFO         = "Dim Info";

    protected short                     dataType;
    protected short                     bitPix;
    /** dim[0] is the number of dimensions, dim[1] to dim[7] the size of each */
    protected final long[]              dim                   = new long[8];
    protected final double[]            intentP               = new double[3];
    /** pixDim[0] is the q-form factor (qfac), pixDim[1] to pixDim[7] the voxel sizes */
    protected final double[]            pixDim                = new double[8];
    protected long                      voxOffset;
    protected double                    dataSlope;
    protected double                    dataIntercept;
    protected double                    calMax;
    protected double                    calMin;
    protected double                    sliceDuration;
    protected double                    tOffset;
    protected short                     sliceStart;
    protected short                     sliceEnd;
    protected byte[]                    description           = new byte[80];
    protected byte[]                    auxFile               = new byte[24];
    protected int                       qFormCode;
    protected int                       sFormCode;
    protected double                    quaternB;
    protected double                    quaternC;
    protected double                    quaternD;
    protected double                    offsetX;
    protected double                    offsetY;
    protected double                    offsetZ;
    /** The s-form rows; the bottom row is always 0 0 0 1 */
    protected final double[][]          affine                = new double[4][4];
    protected int                       sliceCode;
    /** Spatial units in the low three bits, temporal units in the next three (xyzt_units) */
    protected int                       units;
    protected int                       intentCode;
    protected byte[]                    intentName            = new byte[16];
    protected byte                      dimInfo;
    /** The bytes of a header that this format keeps but does not use */
    protected byte[]                    unused;
    protected byte[]                    extensionFlag;
    /** The code of the first header extension */
    protected int                       extCode;
    protected boolean                   ignoreExtension;
    /** Byte order detected from the size field on read and used for the next write */
    protected boolean                   littleEndian;
    /** True for a .hdr/.img pair ("ni1"), false for a single file ("n+1") */
    protected boolean                   twoFileFormat;
    /** True when the file has a .gz name or looks gzipped */
    protected boolean                   compressed;
    /** The file last read or written */
    protected URI                       headerFile;

    /** The header extensions as stored in the file, each with its size and code, or null */
    private byte[]                      extension;

    /**
     * Returns a copy of the magic identifier of a NIfTI-1 header/image pair ("ni1").
     */
    public static byte[] getMagicNumber1()
    {   return MAGIC_NUMBER1.clone();  }

    /**
     * Returns a copy of the magic identifier of a single NIfTI-1 file ("n+1").
     */
    public static byte[] getMagicNumber2()
    {   return MAGIC_NUMBER2.clone();  }

    public static byte[] getHeaderExtensionMagicNumberOld()
    {   return HEADER_EXTENSION_MAGIC_NUMBER_OLD.clone();  }

    public static byte[] getHeaderExtensionMagicNumber1()
    {   return HEADER_EXTENSION_MAGIC_NUMBER_1.clone();  }

    /**
     * Returns the name of a NIfTI unit code (xyzt_units), such as "Millimeters" for 2 or
     * "Seconds" for 8. The names are those of {@link VoxelDimensions#UNIT_STRING}, so they can be
     * given back to {@link VoxelDimensions#setSpatialUnit(String)}. Codes without a name give the
     * name of code 0.
     */
    public static String getNiftiUnitString(int unit)
    {
        if(unit >= 0 && unit < VoxelDimensions.UNIT_STRING.length && VoxelDimensions.UNIT_STRING[unit] != null)
            return VoxelDimensions.UNIT_STRING[unit];

        return VoxelDimensions.UNIT_STRING[0];
    }

    /**
     * Returns the name of a q-form or s-form code, such as "Talairach" for 3. Codes the standard
     * does not define give "Unknown".
     */
    public static String getTransformCodeLabel(int code)
    {
        if(code >= 0 && code < TRANSFORM_CODE_LABELS.length)
            return TRANSFORM_CODE_LABELS[code];

        return TRANSFORM_CODE_LABELS[0];
    }

    /**
     * Sets the extension flag in a NIfTI-1 or NIfTI-2 header written by writeHeader, so that the
     * header announces the extensions that follow it. The flag follows the 348-byte NIfTI-1 or the
     * 540-byte NIfTI-2 header, whichever the size field at the start names in either byte order.
     * The array is changed in place and returned; an array too short to hold the flag is returned
     * unchanged.
     */
    public static byte[] setNiftiHeaderExtensionFlag(byte[] header)
    {
        if(header == null || header.length < EXTENSION_FLAG_SIZE)
            return header;

        ByteBuffer byteBuffer = ByteBuffer.wrap(header);
        int flagOffset = NIFTI_1_SIZE_OF;

        if(byteBuffer.getInt(0) == NIFTI2.NIFTI_2_SIZE_OF || ByteUtilities.swap( byteBuffer.getInt(0) ) == NIFTI2.NIFTI_2_SIZE_OF)
            flagOffset = NIFTI2.NIFTI_2_SIZE_OF;

        if(header.length >= flagOffset + EXTENSION_FLAG_SIZE)
            System.arraycopy(HEADER_EXTENSION_MAGIC_NUMBER_1, 0, header, flagOffset, EXTENSION_FLAG_SIZE);

        return header;
    }

    /**
     * The ANONYMIZED text replaces the description, the only field NIfTI-1 gives to identifying
     * text. The returned map shows the new values.
     */
    public Map<String, List<String>> anonymize()
    {
        description = ANONYMIZED.getBytes();
        return getEditableFieldValues();
    }

    public boolean canCompress()
    {   return true;  }

    /**
     * Drops the q-form and the s-form, so that the next write makes them again from the orientation
     * and origin it is given.
     */
    public void clearTransforms()
    {
        qFormCode = 0;
        sFormCode = 0;
        quaternB = 0;
        quaternC = 0;
        quaternD = 0;
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;

        for(int ctr=0; ctr < 3; ++ctr)
            Arrays.fill(affine[ctr], 0);
    }

    /**
     * A name ending in .hdr (also .hdr.gz) names the image file of a pair, with .img in its place;
     * any other name is a single file, which holds the image as well.
     */
    public File formatImageFile(File headerFile)
    {
        String name = headerFile.getName();
        String gzip = "";

        if(CompressionUtilities.usesGZIPFileExtension(name) && name.lastIndexOf('.') != -1)
        {
            gzip = name.substring(name.lastIndexOf('.'));
            name = name.substring(0, name.lastIndexOf('.'));
        }

        if(name.toLowerCase().endsWith('.' + PREFERRED_HEADER_EXTENSION))
            return new File(headerFile.getParentFile(), name.substring(0, name.lastIndexOf('.') + 1) + PREFERRED_IMAGE_EXTENSION + gzip);

        return headerFile;
    }

    /**
     * Must list the same fields that anonymize replaces.
     */
    public List<String> getAnonymizableFields()
    {
        List<String> list = new ArrayList<>();
        list.add(TEXT_DESCRIPTION);
        return list;
    }

    /**
     * Each Fields value are stored into a list, each fields List is stored individually to the
     * Map, and the Map is returned.
     *
     * @return a Map full of Lists where each List contains a fields value(s).
     */
    public Map<String, List<String>> getEditableFieldValues()
    {
        // LinkedHashMap keeps the fields in insertion order, so callers list them in header order.
        Map<String, List<String>> map = new LinkedHashMap<>();

        map.put(TEXT_DATATYPE,         Arrays.asList(String.valueOf(dataType)));
        map.put(TEXT_BITS_PER_VOXEL,   Arrays.asList(String.valueOf(bitPix)));
        map.put(TEXT_IMAGE_DIMENSIONS, Arrays.asList(String.valueOf(dim[0]), String.valueOf(dim[1]), String.valueOf(dim[2]), String.valueOf(dim[3]), String.valueOf(dim[4]),
                                                     String.valueOf(dim[5]), String.valueOf(dim[6]), String.valueOf(dim[7])));
        map.put(TEXT_INTENT_PARAMETERS, Arrays.asList(String.valueOf(intentP[0]), String.valueOf(intentP[1]), String.valueOf(intentP[2])));
        map.put(TEXT_VOXEL_DIMENSIONS, Arrays.asList(String.valueOf(pixDim[0]), String.valueOf(pixDim[1]), String.valueOf(pixDim[2]), String.valueOf(pixDim[3]), String.valueOf(pixDim[4]),
                                                     String.valueOf(pixDim[5]), String.valueOf(pixDim[6]), String.valueOf(pixDim[7])));
        map.put(TEXT_IMAGE_OFFSET,     Arrays.asList(String.valueOf(voxOffset)));
        map.put(TEXT_DATA_SCALE,       Arrays.asList(String.valueOf(dataSlope), String.valueOf(dataIntercept)));
        map.put(TEXT_DISPLAY_RANGE,    Arrays.asList(String.valueOf(calMax), String.valueOf(calMin)));
        map.put(TEXT_SLICE_DURATION,   Arrays.asList(String.valueOf(sliceDuration)));
        map.put(TEXT_TIME_AXIS_SHIFT,  Arrays.asList(String.valueOf(tOffset)));
        map.put(TEXT_SLICE_START,      Arrays.asList(String.valueOf(sliceStart)));
        map.put(TEXT_SLICE_END,        Arrays.asList(String.valueOf(sliceEnd)));

        try
        {
            // trim() strips every char at or below U+0020, which removes the NUL padding as well
            // as spaces.
            map.put(TEXT_DESCRIPTION,  Arrays.asList(new String(description, "UTF-8").trim()));
            map.put(TEXT_AUXILIARY_FILE, Arrays.asList(new String(auxFile, "UTF-8").trim()));
        }
        catch (UnsupportedEncodingException ex) { AppLogger.error(ex); }

        map.put(TEXT_QFORM_CODE,       Arrays.asList(String.valueOf(qFormCode)));
        map.put(TEXT_SFORM_CODE,       Arrays.asList(String.valueOf(sFormCode)));
        map.put(TEXT_QUATERNION_PARAMETERS, Arrays.asList(String.valueOf(quaternB), String.valueOf(quaternC), String.valueOf(quaternD)));
        map.put(TEXT_QUATERNION_OFFSETS,    Arrays.asList(String.valueOf(offsetX), String.valueOf(offsetY), String.valueOf(offsetZ)));
        map.put(TEXT_SFORM_X,          Arrays.asList(String.valueOf(affine[0][0]), String.valueOf(affine[0][1]), String.valueOf(affine[0][2]), String.valueOf(affine[0][3])));
        map.put(TEXT_SFORM_Y,          Arrays.asList(String.valueOf(affine[1][0]), String.valueOf(affine[1][1]), String.valueOf(affine[1][2]), String.valueOf(affine[1][3])));
        map.put(TEXT_SFORM_Z,          Arrays.asList(String.valueOf(affine[2][0]), String.valueOf(affine[2][1]), String.valueOf(affine[2][2]), String.valueOf(affine[2][3])));

        map.put(TEXT_SLICE_CODE,       Arrays.asList(String.valueOf(sliceCode)));
        // The temporal bits are masked in place but not shifted, as the NIfTI unit codes are, so
        // units 0x0A gives spatial 2 and temporal 8.
        map.put(TEXT_UNITS,            Arrays.asList(String.valueOf(units & 0x07), String.valueOf(units & 0x38)));
        map.put(TEXT_INTENT_CODE,      Arrays.asList(String.valueOf(intentCode)));

        try
        {
            map.put(TEXT_INTENT_NAME,  Arrays.asList(new String(intentName, "UTF-8").trim()));
        }
        catch (UnsupportedEncodingException ex) { AppLogger.error(ex); }

        map.put(TEXT_DIM_INFO,         Arrays.asList(String.valueOf( (int) dimInfo)));

        return map;
    }

    /**
     * Returns the header extensions as read, each with its 4-byte size and 4-byte code, or null
     * when the file has none.
     */
    public byte[] getExtension()
    {   return extension;  }

    /**
     * Returns the first byte of the extension flag; zero means the header has no extensions.
     */
    public int getExtensionFlag()
    {
        if(extensionFlag == null)
            return 0;

        return extensionFlag[0];
    }

    /**
     * Returns 348 +4 (the extension flag size)
     */
    public int getHeaderSize()
    {   return NIFTI_1_SIZE_OF + EXTENSION_FLAG_SIZE;  }

    /**
     * Keys match the editable field names so the options attach to those fields. Each list is
     * sorted after it is built.
     */
    public Map<String, List<CodeOption>> getHumanReadableFieldOptions()
    {
        Map<String, List<CodeOption>> map = new LinkedHashMap<>();

        List<CodeOption> dataTypeOptions = new ArrayList<>();
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_UNKNOWN), "Unknown"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_BINARY), "Binary"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_UINT8), "Unsigned 8-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_INT16), "Signed 16-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_INT32), "Signed 32-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_FLOAT32), "Float 32-bit"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_COMPLEX64), "Complex 64-bit"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_FLOAT64), "Float 64-bit"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_RGB24), "RGB 24-bit"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_INT8), "Signed 8-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_UINT16), "Unsigned 16-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_UINT32), "Unsigned 32-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_INT64), "Signed 64-bit Integer"));
        dataTypeOptions.add(new CodeOption(String.valueOf(DT_UINT64), "Unsigned 64-bit Integer"));
        Collections.sort(dataTypeOptions);
        map.put(TEXT_DATATYPE, dataTypeOptions);

        List<CodeOption> qFormOptions = new ArrayList<>();
        List<CodeOption> sFormOptions = new ArrayList<>();

        for(int ctr=0; ctr < TRANSFORM_CODE_LABELS.length; ++ctr)
        {
            qFormOptions.add(new CodeOption(String.valueOf(ctr), TRANSFORM_CODE_LABELS[ctr]));
            sFormOptions.add(new CodeOption(String.valueOf(ctr), TRANSFORM_CODE_LABELS[ctr]));
        }

        map.put(TEXT_QFORM_CODE, qFormOptions);
        map.put(TEXT_SFORM_CODE, sFormOptions);

        List<CodeOption> sliceOptions = new ArrayList<>();
        sliceOptions.add(new CodeOption("0", "Unknown"));
        sliceOptions.add(new CodeOption("1", "Sequential Increasing"));
        sliceOptions.add(new CodeOption("2", "Sequential Decreasing"));
        sliceOptions.add(new CodeOption("3", "Alternating Increasing"));
        sliceOptions.add(new CodeOption("4", "Alternating Decreasing"));
        sliceOptions.add(new CodeOption("5", "Alternating Increasing 2"));
        sliceOptions.add(new CodeOption("6", "Alternating Decreasing 2"));
        map.put(TEXT_SLICE_CODE, sliceOptions);

        return map;
    }

    @Deprecated
    public ByteBuffer getImage()
    {   return null;  }

    public ByteBuffer[] getImageBuffers()
    {   return new ByteBuffer[0];  }

    public ImageDescription getImageDescription()
    {
        ImageDescription imageDescription = new ImageDescription("", "", "", "",
                StringUtilities.convertToPrintableASCIIString(description));

        imageDescription.setFile(headerFile);
        return imageDescription;
    }

    /**
     * Dimensions past dim[0] are taken as 1. Dimensions 4 to 7 are all counted as series points,
     * so a 5D file of 64x64x30x1x3 gives 3 series points.
     */
    public ImageDimensions getImageDimensions()
    {
        int numDims = (int) dim[0];
        long timepoints = 1;

        for(int ctr=4; ctr <= numDims && ctr < dim.length; ++ctr)
            timepoints *= dim[ctr];

        ImageDimensions imageDimensions = new ImageDimensions( (int) dim[1], (int) (numDims >= 2 ? dim[2] : 1),
                (int) (numDims >= 3 ? dim[3] : 1), (int) timepoints);
        imageDimensions.setImageOffset( (int) voxOffset);
        return imageDimensions;
    }

    /**
     * The image of a pair is found by its name, with .img in place of the last extension:
     * brain.hdr gives brain.img and brain.hdr.gz gives brain.img.gz. A single file holds the image
     * itself.
     */
    public URI getImageFile()
    {
        if(!twoFileFormat)
            return headerFile;

        URI imageURI = null;

        try
        {
            String path = headerFile.getPath();
            String name = FileUtilities.getName(headerFile);
            String gzip = "";

            // The last extension is replaced, after any GZIP extension is set aside.
            if(compressed && CompressionUtilities.usesGZIPFileExtension(name) && name.lastIndexOf('.') != -1)
            {
                gzip = name.substring(name.lastIndexOf('.'));
                name = name.substring(0, name.lastIndexOf('.'));
            }

            if(name.indexOf('.') != -1)
                name = name.substring(0, name.lastIndexOf('.'));

            path = path.substring(0, path.lastIndexOf('/') + 1) + name + '.' + PREFERRED_IMAGE_EXTENSION + gzip;
            imageURI = new URI(headerFile.getScheme(), headerFile.getUserInfo(), headerFile.getHost(), headerFile.getPort(), path, null, null);
        }
        catch (URISyntaxException ex)
        {   AppLogger.error(ex);  }

        return imageURI;
    }

    public ImageIntent getImageIntent()
    {
        String name = "";

        if(intentName != null)
            name = StringUtilities.convertToPrintableASCIIString(intentName).trim();

        return new ImageIntent(intentCode, name, intentP[0], intentP[1], intentP[2]);
    }

    /**
     * Follows the NIfTI-1 rule that a slope of 0 (or one that is not finite) means the data are
     * not scaled. The one slope and intercept are given for every slice of every series point.
     */
    public ImageRange getImageRange()
    {
        float slope = (float) dataSlope;
        float intercept = (float) dataIntercept;

        if(dataSlope == 0 || Double.isNaN(dataSlope) || Double.isInfinite(dataSlope))
        {
            slope = 1;
            intercept = 0;
        }
        else if(Double.isNaN(dataIntercept) || Double.isInfinite(dataIntercept))
            intercept = 0;

        ImageRange imageRange = new ImageRange(0, 0, calMin, calMax);
        ImageDimensions imageDimensions = getImageDimensions();
        int numScales = imageDimensions.getSlices() * imageDimensions.getTimepoints();

        imageRange.setGlobalDataScaleSlope(numScales, slope);
        imageRange.setGlobalDataScaleIntercept(numScales, intercept);
        return imageRange;
    }

    /**
     * A compressed file gives a compressed image type, so the image data are read through GZIP.
     */
    public ImageType getImageType()
    {
        int numBytes = getNumBytesPerVoxel();
        ImageType imageType = new ImageType(numBytes, getByteTypeValue(), numBytes * 8, littleEndian);

        imageType.setCompressionType(compressed ? 1 : 0);
        return imageType;
    }

    public String getMinimumVersionSupported()
    {   return null;  }

    public double getOffsetX()
    {   return offsetX;  }

    public double getOffsetY()
    {   return offsetY;  }

    public double getOffsetZ()
    {   return offsetZ;  }

    /**
     * The orientation of the transform the program uses by default (the s-form when its code is
     * greater than the q-form's, otherwise the q-form when it is set): each stored axis takes the
     * world axis it runs closest to, and '+' when it runs toward the right, anterior or superior.
     * Without either form, the default NIfTI orientation.
     */
    public String getOrientation()
    {
        double[][] xform = getDefaultTransform();

        if(xform == null)
            return Orientation.getDefaultOrientation(NAME);

        return findOrientation(xform);
    }

    /**
     * High when a q-form or s-form gives the orientation, otherwise low.
     */
    public int getOrientationCertainty()
    {
        if(getDefaultTransform() != null)
            return ORIENTATION_CERTAINTY_HIGH;

        return ORIENTATION_CERTAINTY_LOW;
    }

    /**
     * The voxel, in native coordinates, that the default transform puts at world (0, 0, 0); without
     * a transform, (0, 0, 0).
     */
    public Coordinate getOrigin()
    {
        double[][] xform = getDefaultTransform();

        if(xform == null)
            return new Coordinate(0, 0, 0);

        return findOrigin(xform, getOrientation());
    }

    public String getPluginName()
    {   return NAME;  }

    public URL getPluginURL()
    {   return null;  }

    public String getPreferredFileExtension()
    {   return '.' + PREFERRED_EXTENSION;  }

    public float[] getPreviewImage()
    {   return new float[0];  }

    public int getQFormCode()
    {   return qFormCode;  }

    public int getSFormCode()
    {   return sFormCode;  }

    /**
     * Returns a copy of the s-form as a 4x4 matrix.
     */
    public double[][] getSFormMatArray()
    {   return makeSFormMatrix();  }

    public short[] getSliceAnnotation(int slice, int seriesPoint)
    {   return CollectionUtilities.EMPTY_SHORT_ARRAY;  }

    public String getSliceMetadata(int slice, int seriesPoint)
    {   return null;  }

    /**
     * Signed and unsigned integers of 1, 2 and 4 bytes, and 4-byte floats.
     */
    public int[] getSupportedBytesForType(int type)
    {
        if(type == ImageType.BYTE_TYPE_INTEGER || type == ImageType.BYTE_TYPE_INTEGER_UNSIGNED)
            return new int[] { 1, 2, 4 };
        else if(type == ImageType.BYTE_TYPE_FLOAT)
            return new int[] { 4 };
        else
            return null;
    }

    /**
     * Any orientation can be written, so none is listed.
     */
    public String[] getSupportedOrientations()
    {   return CollectionUtilities.EMPTY_STRING_ARRAY;  }

    /**
     * Inverse of getSupportedBytesForType; null for byte counts with no supported type.
     */
    public int[] getSupportedTypesForBytes(int bytes)
    {
        if(bytes == 1 || bytes == 2)
            return new int[] { ImageType.BYTE_TYPE_INTEGER, ImageType.BYTE_TYPE_INTEGER_UNSIGNED };
        else if(bytes == 4)
            return new int[] { ImageType.BYTE_TYPE_INTEGER, ImageType.BYTE_TYPE_INTEGER_UNSIGNED, ImageType.BYTE_TYPE_FLOAT };
        else
            return null;
    }

    /**
     * Returns the q-form (index 0) and the s-form (index 1), each as the 4x4 matrix from voxel
     * index to world millimetres, with the voxel it puts at world (0, 0, 0) as its origin. The
     * codes tell whether each is set; one that is not set has the origin (0, 0, 0).
     */
    public ImageTransform[] getTransforms()
    {
        String orientation = getOrientation();
        double[][] qForm = makeQFormMatrix();
        double[][] sForm = makeSFormMatrix();
        Coordinate qFormOrigin = (qFormCode > 0) ? findOrigin(qForm, orientation) : new Coordinate(0, 0, 0);
        Coordinate sFormOrigin = (sFormCode > 0) ? findOrigin(sForm, orientation) : new Coordinate(0, 0, 0);

        return new ImageTransform[] { new SimpleTransform(qForm, qFormOrigin), new SimpleTransform(sForm, sFormOrigin) };
    }

    public String getVersion()
    {   return null;  }

    /**
     * Voxel sizes are taken as positive (the transforms give the directions), and a spatial size
     * of 0 as 1. The units come from xyzt_units.
     */
    public VoxelDimensions getVoxelDimensions()
    {
        VoxelDimensions voxelDimensions = new VoxelDimensions(getSpatialSize(1), getSpatialSize(2), getSpatialSize(3), pixDim[4]);

        voxelDimensions.setSpatialUnit(units & 0x07);
        voxelDimensions.setTemporalUnit(units & 0x38);
        return voxelDimensions;
    }

    public boolean hasNewerVersion()
    {   return false;  }

    public boolean isSupportedBigEndian()
    {   return true;  }

    public boolean isSupportedDataScaleIntercept()
    {   return true;  }

    public boolean isSupportedDataScaleSlope()
    {   return true;  }

    public boolean isSupportedLittleEndian()
    {   return true;  }

    /**
     * NIfTI-1 has one slope and intercept for the whole image.
     */
    public boolean isSupportedMultipleDataScales()
    {   return false;  }

    public boolean isTextEditableHeader()
    {   return false;  }

    /**
     * Returns true if it is likely that the specified file has a NIfTI-1 header: the size field
     * is 348 in either byte order and the magic identifier is "ni1" or "n+1".
     */
    public boolean isThisFormat(File file)
    {
        // Any IOException below is logged, and the result stays false rather than being thrown.
        boolean success = false;
        boolean  usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension( file.toString() );
        // A file counts as GZIP'd either by its extension or by probing its content.
        boolean            isGZIPFile = usesGZIPExtension || CompressionUtilities.isPossibleGZIPFile(file);
        BufferedInputStream  fileIn = null;
        ByteBuffer      byteBuffer = null;
        byte[]          byteArray = new byte[NIFTI_1_SIZE_OF];

        try
        {
            fileIn = FileUtilities.getInputStream(file.toURI(), isGZIPFile);

            FileUtilities.readFully(fileIn, byteArray);
            byteBuffer = ByteBuffer.wrap(byteArray);

            //checks if the first four bytes equal NIFTI_1_SIZE_OF in either byte order, then checks for the
            //NIfTI-1 magic identifier at the end of the header
            if(byteBuffer.getInt(0) == NIFTI_1_SIZE_OF ||
            ByteUtilities.swap( byteBuffer.getInt(0) ) == NIFTI_1_SIZE_OF )
            {
                byte[] magic = Arrays.copyOfRange(byteArray, MAGIC_NUMBER_INDEX, MAGIC_NUMBER_INDEX + MAGIC_NUMBER1.length);

                success = Arrays.equals(magic, MAGIC_NUMBER1) || Arrays.equals(magic, MAGIC_NUMBER2);
            }
        }
        catch(IOException ex)
        {
            AppLogger.error(ex);
        }
        finally
        {
            if(fileIn != null)
            {
                try
                { fileIn.close(); }
                catch (IOException ex)
                { AppLogger.warn(ex); }
            }
        }//end finally

        return success;
    }

    public void readHeader(File file, File tempDir) throws InvalidHeaderException
    {   readHeader(file.toURI(), tempDir);  }

    public void readHeader(URI file, File tempDir) throws InvalidHeaderException
    {
        BufferedInputStream    fileIn = null;
        ByteBuffer        byteBuffer = null;

        // Set before any I/O, so it holds the new URI even if the read then fails.
        headerFile = file;

        try
        {
            //determines if the file is GZIP'd or not
            boolean  usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension( file.toString() );
            boolean            isGZIPFile = usesGZIPExtension || (FileUtilities.uriIsFile(file) && CompressionUtilities.isPossibleGZIPFile( new File(file) ));

            compressed = isGZIPFile;
            fileIn = FileUtilities.getInputStream(file, compressed);

            // A .hdr file may hold only the 348 bytes of the header; the extension flag bytes
            // that are not there stay zero.
            byte[] byteArray = new byte[getHeaderSize()];
            FileUtilities.readFully(fileIn, byteArray);

            //wraps the header bytes into a ByteBuffer for reading int, short, and other primitives
            byteBuffer = ByteBuffer.wrap(byteArray);
        }
        catch(IOException ex)
        {
            throw new InvalidHeaderException(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if(fileIn != null)
                    fileIn.close();
            }
            catch (IOException ex)
            { AppLogger.warn(ex); }
        }//end finally

        // The file's byte order is fixed here, and every read after this depends on it. Neither
        // order giving 348 means this is not a NIfTI-1 header.
        if(byteBuffer.getInt(0) == NIFTI_1_SIZE_OF)
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        else if( ByteUtilities.swap( byteBuffer.getInt(0) ) == NIFTI_1_SIZE_OF )
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            throw new InvalidHeaderException("Does not appear to be a valid NIFTI file: Size field does not equal " + NIFTI_1_SIZE_OF + ".");

        // Stored so that writeHeader writes the header back in the same byte order it was read in.
        littleEndian = byteBuffer.order() == ByteOrder.LITTLE_ENDIAN;

        byte[] magic = new byte[MAGIC_NUMBER1.length];

        for(int ctr=0; ctr < magic.length; ++ctr)
            magic[ctr] = byteBuffer.get(MAGIC_NUMBER_INDEX + ctr);

        if(Arrays.equals(magic, MAGIC_NUMBER1))
            twoFileFormat = true;
        else if(Arrays.equals(magic, MAGIC_NUMBER2))
            twoFileFormat = false;
        else
            throw new InvalidHeaderException("Does not appear to be a valid NIFTI file: Magic identifier is neither \"ni1\" nor \"n+1\".");

        dimInfo       = byteBuffer.get(39);

        for(int ctr=0; ctr < dim.length; ++ctr)
            dim[ctr] = byteBuffer.getShort(40 + 2 * ctr);

        intentP[0]    = byteBuffer.getFloat(56);
        intentP[1]    = byteBuffer.getFloat(60);
        intentP[2]    = byteBuffer.getFloat(64);
        intentCode    = byteBuffer.getShort(68);
        dataType      = byteBuffer.getShort(70);
        bitPix        = byteBuffer.getShort(72);
        sliceStart    = byteBuffer.getShort(74);

        for(int ctr=0; ctr < pixDim.length; ++ctr)
            pixDim[ctr] = byteBuffer.getFloat(76 + 4 * ctr);

        // The offset is stored as a float; it is a whole number of bytes.
        voxOffset     = (long) byteBuffer.getFloat(108);
        dataSlope     = byteBuffer.getFloat(112);
        dataIntercept = byteBuffer.getFloat(116);
        sliceEnd      = byteBuffer.getShort(120);
        // Slice code and units are unsigned chars.
        sliceCode     = byteBuffer.get(122) & 0xFF;
        units         = byteBuffer.get(123) & 0xFF;
        calMax        = byteBuffer.getFloat(124);
        calMin        = byteBuffer.getFloat(128);
        sliceDuration = byteBuffer.getFloat(132);
        tOffset       = byteBuffer.getFloat(136);

        description = new byte[80];

        for(int ctr=0; ctr < description.length; ++ctr)
            description[ctr] = byteBuffer.get(148 + ctr);

        auxFile = new byte[24];

        for(int ctr=0; ctr < auxFile.length; ++ctr)
            auxFile[ctr] = byteBuffer.get(228 + ctr);

        qFormCode     = byteBuffer.getShort(252);
        sFormCode     = byteBuffer.getShort(254);
        quaternB      = byteBuffer.getFloat(256);
        quaternC      = byteBuffer.getFloat(260);
        quaternD      = byteBuffer.getFloat(264);
        offsetX       = byteBuffer.getFloat(268);
        offsetY       = byteBuffer.getFloat(272);
        offsetZ       = byteBuffer.getFloat(276);

        for(int row=0; row < 3; ++row)
            for(int col=0; col < 4; ++col)
                affine[row][col] = byteBuffer.getFloat(280 + 16 * row + 4 * col);

        // Only three rows of the affine are stored in the file. The bottom row is always set to 0
        // 0 0 1.
        affine[3][0] = 0;
        affine[3][1] = 0;
        affine[3][2] = 0;
        affine[3][3] = 1;

        intentName = new byte[16];

        for(int ctr=0; ctr < intentName.length; ++ctr)
            intentName[ctr] = byteBuffer.get(328 + ctr);

        extensionFlag = new byte[EXTENSION_FLAG_SIZE];

        for(int ctr=0; ctr < extensionFlag.length; ++ctr)
            extensionFlag[ctr] = byteBuffer.get(NIFTI_1_SIZE_OF + ctr);

        // If the extension is ignored or fails validation, the flag is cleared, so later code
        // sees no extension.
        if( extensionFlag[0] != 0 ) //if an extension is present, read that in as well
        {
            if(!ignoreExtension && isExtensionValid(file, -1) )
                readExtension(file);
            else
                extensionFlag[0] = 0;
        }
    }

    /**
     * Names are the keys of getEditableFieldValues. For fields with several values, index picks
     * the value in the order the map lists them. Unknown names are ignored; non-numeric text
     * throws NumberFormatException.
     */
    public void setEditableFieldValue(String name, String value, int index)
    {
        if(name.equals(TEXT_DATATYPE))
            dataType = (short) Integer.parseInt(value);
        else if(name.equals(TEXT_BITS_PER_VOXEL))
            bitPix = (short) Integer.parseInt(value);
        else if(name.equals(TEXT_IMAGE_DIMENSIONS))
            dim[index] = Long.parseLong(value);
        else if(name.equals(TEXT_INTENT_PARAMETERS))
            intentP[index] = Double.parseDouble(value);
        else if(name.equals(TEXT_VOXEL_DIMENSIONS))
            pixDim[index] = Double.parseDouble(value);
        else if(name.equals(TEXT_IMAGE_OFFSET))
            voxOffset = Long.parseLong(value);
        else if(name.equals(TEXT_DATA_SCALE))
        {
            if(index == 0)
                dataSlope = Double.parseDouble(value);
            else
                dataIntercept = Double.parseDouble(value);
        }
        else if(name.equals(TEXT_DISPLAY_RANGE))
        {
            if(index == 0)
                calMax = Double.parseDouble(value);
            else
                calMin = Double.parseDouble(value);
        }
        else if(name.equals(TEXT_SLICE_DURATION))
            sliceDuration = Double.parseDouble(value);
        else if(name.equals(TEXT_TIME_AXIS_SHIFT))
            tOffset = Double.parseDouble(value);
        else if(name.equals(TEXT_SLICE_START))
            sliceStart = (short) Integer.parseInt(value);
        else if(name.equals(TEXT_SLICE_END))
            sliceEnd = (short) Integer.parseInt(value);
        else if(name.equals(TEXT_DESCRIPTION))
            description = getTextBytes(value);
        else if(name.equals(TEXT_AUXILIARY_FILE))
            auxFile = getTextBytes(value);
        else if(name.equals(TEXT_QFORM_CODE))
            qFormCode = Integer.parseInt(value);
        else if(name.equals(TEXT_SFORM_CODE))
            sFormCode = Integer.parseInt(value);
        else if(name.equals(TEXT_QUATERNION_PARAMETERS))
        {
            if(index == 0)
                quaternB = Double.parseDouble(value);
            else if(index == 1)
                quaternC = Double.parseDouble(value);
            else if(index == 2)
                quaternD = Double.parseDouble(value);
        }
        else if(name.equals(TEXT_QUATERNION_OFFSETS))
        {
            if(index == 0)
                offsetX = Double.parseDouble(value);
            else if(index == 1)
                offsetY = Double.parseDouble(value);
            else if(index == 2)
                offsetZ = Double.parseDouble(value);
        }
        else if(name.equals(TEXT_SFORM_X))
            affine[0][index] = Double.parseDouble(value);
        else if(name.equals(TEXT_SFORM_Y))
            affine[1][index] = Double.parseDouble(value);
        else if(name.equals(TEXT_SFORM_Z))
            affine[2][index] = Double.parseDouble(value);
        else if(name.equals(TEXT_SLICE_CODE))
            sliceCode = Integer.parseInt(value);
        else if(name.equals(TEXT_UNITS))
        {
            // Each code keeps to its own bits, so setting the spatial unit keeps the temporal one.
            if(index == 0)
                units = (units & 0x38) | (Integer.parseInt(value) & 0x07);
            else
                units = (units & 0x07) | (Integer.parseInt(value) & 0x38);
        }
        else if(name.equals(TEXT_INTENT_CODE))
            intentCode = Integer.parseInt(value);
        else if(name.equals(TEXT_INTENT_NAME))
            intentName = getTextBytes(value);
        else if(name.equals(TEXT_DIM_INFO))
            dimInfo = (byte) Integer.parseInt(value);
    }

    /**
     * Takes the q-form and the s-form (codes, parameters and the voxel sizes they scale) of the
     * given header; null leaves this header without either.
     */
    public void setOrientation(NIFTI nifti)
    {
        if(nifti == null)
        {
            clearTransforms();
            return;
        }

        qFormCode = nifti.qFormCode;
        sFormCode = nifti.sFormCode;
        quaternB = nifti.quaternB;
        quaternC = nifti.quaternC;
        quaternD = nifti.quaternD;
        offsetX = nifti.offsetX;
        offsetY = nifti.offsetY;
        offsetZ = nifti.offsetZ;

        for(int ctr=0; ctr < 4; ++ctr)
        {
            pixDim[ctr] = nifti.pixDim[ctr];
            affine[ctr] = nifti.affine[ctr].clone();
        }
    }

    @Override
    public String toString()
    {
        String string = "";
        DecimalFormat fmt = new DecimalFormat("0.0####");
        String equals = " = ";

        string += "Datatype" + equals + dataType + "\n";
        string += "Bits Per Voxel" + equals + bitPix + "\n";
        string += "Image Dimensions (1-8): " + dim[0]
                + ", " + dim[1]
                + ", " + dim[2]
                + ", " + dim[3]
                + ", " + dim[4]
                + ", " + dim[5]
                + ", " + dim[6]
                + ", " + dim[7] + "\n";
        string +=
                "Intent Parameters (1-3): " + intentP[0]
                + ", " + intentP[1]
                + ", " + intentP[2] + "\n";
        string += "Voxel Dimensions (1-8): " + fmt.format(pixDim[0])
                + ", " + fmt.format(pixDim[1])
                + ", " + fmt.format(pixDim[2])
                + ", " + fmt.format(pixDim[3])
                + ", " + fmt.format(pixDim[4])
                + ", " + fmt.format(pixDim[5])
                + ", " + fmt.format(pixDim[6])
                + ", " + fmt.format(pixDim[7]) + "\n";
        string += "Image Offset" + equals + voxOffset + "\n";
        string += "Data Scale (Slope, Intercept):  Slope" + equals + fmt.format(dataSlope) + "  " + "Intercept" + equals + fmt.format(dataIntercept) + "\n";
        string += "Display Range (Max, Min):  Max" + equals + calMax + "  " + "Min" + equals + calMin + "\n";
        string += "Slice Duration" + equals + sliceDuration + "\n";
        string += "Time Axis Shift" + equals + tOffset + "\n";
        string += "Slice Start" + equals + sliceStart + "\n";
        string += "Slice End" + equals + sliceEnd + "\n";
        string += "Description: "  + "\"" + StringUtilities.convertToPrintableASCIIString(description) + "\"" + "\n";
        string += "Auxiliary File: "  + "\"" + StringUtilities.convertToPrintableASCIIString(auxFile) + "\"" + "\n";
        string += "Q-Form Code" + equals + qFormCode + " (" + getTransformCodeLabel(qFormCode) + ")\n";
        string += "S-Form Code" + equals + sFormCode + " (" + getTransformCodeLabel(sFormCode) + ")\n";
        string += "Quaternion Parameters:  b" + equals + fmt.format(quaternB)
                  + "  c" + equals + fmt.format(quaternC)
                  + "  d" + equals + fmt.format(quaternD) + "\n";

        string += "Quaternion Offsets:  x" + equals + fmt.format(offsetX)
                  + "  y" + equals + fmt.format(offsetY)
                  + "  z" + equals + fmt.format(offsetZ) + "\n";

        string += "S-Form Parameters X: " + fmt.format(affine[0][0])
                  + ", " + fmt.format(affine[0][1])
                  + ", " + fmt.format(affine[0][2])
                  + ", " + fmt.format(affine[0][3]) + "\n";
        string += "S-Form Parameters Y: " + fmt.format(affine[1][0])
                  + ", " + fmt.format(affine[1][1])
                  + ", " + fmt.format(affine[1][2])
                  + ", " + fmt.format(affine[1][3]) + "\n";
        string += "S-Form Parameters Z: " + fmt.format(affine[2][0])
                  + ", " + fmt.format(affine[2][1])
                  + ", " + fmt.format(affine[2][2])
                  + ", " + fmt.format(affine[2][3]) + "\n";

        string += "Slice Code" + equals + sliceCode + "\n";
        string += "Units Code (Spatial, Temporal)" + equals + getNiftiUnitString(units & 0x07) + ", " + getNiftiUnitString(units & 0x38) + "\n";
        string += "Intent Code" + equals + intentCode + "\n";
        string += "Intent Name: "  + "\"" + StringUtilities.convertToPrintableASCIIString(intentName) + "\"" + "\n";
        string += "Dim Info" + equals + dimInfo + "\n";
        string += "File Type" + equals + (twoFileFormat ? "Header/Image Pair (ni1)" : "Single File (n+1)") + "\n";

        if(getExtension() != null)
        {
            string += "Extension:  Code" + equals + extCode + "  Size" + equals + StringUtilities.makeNiceFileSizeString( (long) getExtension().length) + "\n";
        }

        return string;
    }

    /**
     * The image data are written by the program, after the header bytes writeHeader returns.
     */
    public boolean willWriteImage()
    {   return false;  }

    /**
     * Rewrites the current fields to the file last read or written, keeping its compression. A
     * single file keeps its extensions and image data; a header file of a pair is written anew,
     * with the extensions read from it. Failures are logged, not thrown.
     */
    public void writeHeader()
    {
        try
        {
            File file = new File(headerFile);
            byte[] header = writeHeader(null, null, null, null, null, compressed, null, null, null, file, null, null, null);

            if(!twoFileFormat)
                replaceHeader(file, header);
        }
        catch (IOException ex)
        {   AppLogger.error(ex);  }
        catch (InvalidHeaderException ex)
        {   AppLogger.error(ex);  }
    }

    /**
     * Writes the header in the byte order of the image type (or the one it was read in). For a
     * single file the 352 header bytes are returned, to be written before the image data. For a
     * pair, which is written when the image file is not the header file, the header (and any
     * extensions read with it) goes to the header file and an empty array is returned.
     */
    public byte[] writeHeader(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des, boolean compress, Coordinate origin, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir) throws IOException, InvalidHeaderException
    {
        // Each group of values is applied only when its argument is non-null. Otherwise the
        // current field values are written unchanged.
        if(id != null)
        {
            updateDims4D(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints() );
            voxOffset  = id.getImageOffset();
        }

        if(vd != null)
        {
            updatePixDims4D( vd.getColSize(true), vd.getRowSize(true),
                             vd.getSliceThickness(true), vd.getTR() );
            // Spatial and temporal unit codes share one field and are combined by OR.
            units = vd.getSpatialUnit() | vd.getTemporalUnit();
        }

        if(it != null)
            updateDataType(it.getNumBytesPerVoxel(), it.getByteType(), it.isLittleEndian() );

        if(ir != null)
        {
            // Only a global slope or intercept is stored. Without one, the identity scale (slope
            // 1, intercept 0) is written.
            if(ir.hasGlobalDataScaleSlope())
                setDataSlope(ir.getDataScaleSlopes()[0] );
            else
                setDataSlope(1);

            if(ir.hasGlobalDataScaleIntercept())
                setDataIntercept(ir.getDataScaleIntercepts()[0] );
            else
                setDataIntercept(0);

            updateDisplayRange( ir.getDisplayMax(), ir.getDisplayMin() );
        }

        // Orientation changes only when both origin and orientation are given.
        if(origin != null && orientation != null)
            updateOrientation(orientation, origin);

        if(des != null)
            description = (des.getDescription() + " " + des.getAllID() + " " + des.getStudyDateTimeString() ).trim().getBytes("UTF-8");

        compressed = compress;

        // The image file names the layout: the header file itself for a single file, another file
        // for a pair. Without an image file the layout read or last written is kept.
        if(imageFile != null)
            twoFileFormat = !imageFile.getAbsoluteFile().equals(headerFile.getAbsoluteFile());

        ByteBuffer byteBuffer = ByteBuffer.wrap( new byte[getHeaderSize()] );

        // Byte order follows littleEndian, so a header that was read keeps its original order.
        if(littleEndian)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        else
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

        // The puts below fill the 352 bytes in the offsets readHeader uses, so their order must
        // not change. The Analyze fields NIfTI-1 does not use (data_type, db_name, extents,
        // session_error) are written as zeros.
        byteBuffer.putInt(NIFTI_1_SIZE_OF);
        byteBuffer.put(EMPTY, 0, 10);
        byteBuffer.put(EMPTY, 0, 18);
        byteBuffer.putInt(0);
        byteBuffer.putShort( (short) 0);
        byteBuffer.put(REGULAR);
        byteBuffer.put(dimInfo);

        for(int ctr=0; ctr < dim.length; ++ctr)
            byteBuffer.putShort( (short) dim[ctr]);

        byteBuffer.putFloat( (float) intentP[0]);
        byteBuffer.putFloat( (float) intentP[1]);
        byteBuffer.putFloat( (float) intentP[2]);
        byteBuffer.putShort( (short) intentCode);
        byteBuffer.putShort(dataType);
        byteBuffer.putShort(bitPix);
        byteBuffer.putShort(sliceStart);

        for(int ctr=0; ctr < pixDim.length; ++ctr)
            byteBuffer.putFloat( (float) pixDim[ctr]);

        // Only the written offset is adjusted; voxOffset itself stays as set. Example: a
        // single-file header with voxOffset 0 is written with offset 352.
        long offset = voxOffset;

        //if this is a single file format and the offset has not been predefined
        if(!twoFileFormat && offset < getHeaderSize() )
            offset = getHeaderSize();//NIFTI_1_SIZE_OF + EXTENSION_FLAG_SIZE

        byteBuffer.putFloat(offset);
        byteBuffer.putFloat( (float) dataSlope);
        byteBuffer.putFloat( (float) dataIntercept);
        byteBuffer.putShort(sliceEnd);
        byteBuffer.put( (byte) sliceCode);
        byteBuffer.put( (byte) units);
        byteBuffer.putFloat( (float) calMax);
        byteBuffer.putFloat( (float) calMin);
        byteBuffer.putFloat( (float) sliceDuration);
        byteBuffer.putFloat( (float) tOffset);
        // glmax and glmin are not used by NIfTI-1.
        byteBuffer.putInt(0);
        byteBuffer.putInt(0);

        putText(byteBuffer, description, 80);
        putText(byteBuffer, auxFile, 24);

        byteBuffer.putShort( (short) qFormCode);
        byteBuffer.putShort( (short) sFormCode);
        byteBuffer.putFloat( (float) quaternB);
        byteBuffer.putFloat( (float) quaternC);
        byteBuffer.putFloat( (float) quaternD);
        byteBuffer.putFloat( (float) offsetX);
        byteBuffer.putFloat( (float) offsetY);
        byteBuffer.putFloat( (float) offsetZ);

        for(int row=0; row < 3; ++row)
            for(int col=0; col < 4; ++col)
                byteBuffer.putFloat( (float) affine[row][col]);

        putText(byteBuffer, intentName, 16);

        if(twoFileFormat)
            byteBuffer.put(MAGIC_NUMBER1);
        else
            byteBuffer.put(MAGIC_NUMBER2);

        // This is the extension flag at byte 348, written as zeros; setNiftiHeaderExtensionFlag
        // sets it when extensions are written after the header.
        byteBuffer.put(EMPTY, 0, EXTENSION_FLAG_SIZE);

        //set the header file
        this.headerFile = headerFile.toURI();

        if(!twoFileFormat)
            return byteBuffer.array();

        writeHeaderFile(headerFile, byteBuffer.array());
        return CollectionUtilities.EMPTY_BYTE_ARRAY;
    }//end writeHeader method

    /**
     * NIfTI-1 keeps a series in one file, so no header per series point is made.
     */
    public byte[][] writeSeriesHeaders(ImageDimensions id, VoxelDimensions vd, ImageType it, ImageRange ir, ImageDescription des, boolean compress, Coordinate origin, String orientation, ImageTransform[] transforms, File headerFile, File imageFile, ByteBuffer[] imageBuffers, File tempDir)
    {   return new byte[0][0];  }

    /**
     * Returns the byte offset of the extension flag, which directly follows the NIFTI-1 header.
     */
    protected int getExtensionFlagOffset()
    {   return NIFTI_1_SIZE_OF;  }

    /**
     * Returns true if at least one whole extension follows the extension flag: each starts with its
     * size, a multiple of 16 that counts its own 8 header bytes, then its code. The extensions must
     * end by the given byte offset; -1 stands for the image offset of a single file, or the end of
     * the header file of a pair.
     */
    protected boolean isExtensionValid(URI file, int limit)
    {   return readExtensionBytes(file, limit) != null;  }

    /**
     * Reads the extensions that follow the extension flag (see isExtensionValid) and keeps the
     * code of the first.
     */
    protected void readExtension(URI file)
    {
        extension = readExtensionBytes(file, -1);

        if(extension != null)
            extCode = ByteBuffer.wrap(extension).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt(4);
    }

    protected void setDataIntercept(double intercept)
    {   dataIntercept = intercept;  }

    protected void setDataSlope(double slope)
    {   dataSlope = slope;  }

    /**
     * Unmatched combinations store DT_UNKNOWN while bitPix still records the size.
     */
    protected void updateDataType(int numBytesPerVoxel, int byteType, boolean isLittleEndian)
    {
        if(byteType == ImageType.BYTE_TYPE_INTEGER_UNSIGNED)
        {
            if(numBytesPerVoxel == 1)
                dataType = DT_UINT8;
            else if(numBytesPerVoxel == 2)
                dataType = DT_UINT16;
            else if(numBytesPerVoxel == 4)
                dataType = DT_UINT32;
            else if(numBytesPerVoxel == 8)
                dataType = DT_UINT64;
            else
                dataType = DT_UNKNOWN;
        }
        else if(byteType == ImageType.BYTE_TYPE_INTEGER)
        {
            if(numBytesPerVoxel == 1)
                dataType = DT_INT8;
            else if(numBytesPerVoxel == 2)
                dataType = DT_INT16;
            else if(numBytesPerVoxel == 4)
                dataType = DT_INT32;
            else if(numBytesPerVoxel == 8)
                dataType = DT_INT64;
            else
                dataType = DT_UNKNOWN;
        }
        else if(byteType == ImageType.BYTE_TYPE_FLOAT && numBytesPerVoxel == 4)
            dataType = DT_FLOAT32;
        else if(byteType == ImageType.BYTE_TYPE_FLOAT && numBytesPerVoxel == 8)
            dataType = DT_FLOAT64;
        else if(byteType == ImageType.BYTE_TYPE_COMPLEX && numBytesPerVoxel == 8)
            dataType = DT_COMPLEX64;
        else if(byteType == ImageType.BYTE_TYPE_RGB && numBytesPerVoxel == 3)
            dataType = DT_RGB24;
        else
            dataType = DT_UNKNOWN;

        bitPix = (short) (numBytesPerVoxel * 8);
        // Sets the byte order the next write uses.
        littleEndian = isLittleEndian;
    }

    /**
     * Dimensions past those in use are set to 1, as the NIfTI-1 standard asks; a single series
     * point makes a 3D image.
     */
    protected void updateDims4D(int dim1, int dim2, int dim3, int dim4)
    {
        dim[0] = (dim4 > 1) ? 4 : 3;
        dim[1] = dim1;
        dim[2] = dim2;
        dim[3] = dim3;
        dim[4] = dim4;

        for(int ctr=5; ctr < dim.length; ++ctr)
            dim[ctr] = 1;
    }

    protected void updateDisplayRange(double aMax, double aMin)
    {
        calMax = aMax;
        calMin = aMin;
    }

    /**
     * Makes the q-form and s-form agree with the orientation and origin the image is written in. A
     * form that is set and already has this orientation is kept as it is (a crop, pad or reslice
     * has moved it with the voxels through moveForms). A form that is set with
     * another orientation is made anew from the orientation and origin, keeping its code; when
     * neither is set, both are made, with the scanner code. The origin is in native coordinates,
     * and the voxel sizes are those in pixDim.
     */
    protected void updateOrientation(String orientation, Coordinate origin)
    {
        if(!Orientation.isValidOrientationString(orientation))
            return;

        String upper = orientation.toUpperCase();
        double[][] xform = Orientation.convertNEMAToNiftiSForm(upper, origin.xDbl, origin.yDbl, origin.zDbl,
                Math.abs(pixDim[1]), Math.abs(pixDim[2]), Math.abs(pixDim[3]));

        if(qFormCode <= 0 && sFormCode <= 0)
        {
            qFormCode = XFORM_SCANNER_ANAT;
            sFormCode = XFORM_SCANNER_ANAT;
            setQForm(xform);
            setSForm(xform);
            return;
        }

        if(qFormCode > 0 && !upper.equals(findOrientation(makeQFormMatrix())))
            setQForm(xform);

        if(sFormCode > 0 && !upper.equals(findOrientation(makeSFormMatrix())))
            setSForm(xform);
    }

    /**
     * Moves the q-form and s-form that are set with the voxels of an image that is cropped, padded
     * or resliced, before it is written: each stored axis takes its new voxel size from vd, and the
     * voxel at index to (the new origin) goes where the form put the voxel at index from (the origin
     * before), so every voxel keeps its world position. Both are native coordinates in this
     * orientation; the codes are kept. It runs while pixDim still holds the voxel sizes the q-form
     * was read or last written with.
     */
    public void moveForms(String orientation, Coordinate from, Coordinate to, VoxelDimensions vd)
    {
        double[] sizes = { vd.getColSize(true), vd.getRowSize(true), vd.getSliceThickness(true) };

        if(qFormCode > 0)
            setQForm(moveForm(makeQFormMatrix(), orientation.toUpperCase(), from, to, sizes));

        if(sFormCode > 0)
            setSForm(moveForm(makeSFormMatrix(), orientation.toUpperCase(), from, to, sizes));
    }

    protected void updatePixDims4D(double dim1, double dim2, double dim3, double dim4)
    {
        pixDim[1] = dim1;
        pixDim[2] = dim2;
        pixDim[3] = dim3;
        pixDim[4] = dim4;
    }

    /**
     * Each stored axis (a column of the matrix) takes the world axis of the permutation that runs
     * closest to the axes, and its sense from the sign of its step along that axis.
     */
    private static String findOrientation(double[][] xform)
    {
        int[][] permutations = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 0, 2 }, { 1, 2, 0 }, { 2, 0, 1 }, { 2, 1, 0 } };
        double[] lengths = new double[3];

        for(int col=0; col < 3; ++col)
        {
            lengths[col] = Math.sqrt(xform[0][col] * xform[0][col] + xform[1][col] * xform[1][col] + xform[2][col] * xform[2][col]);

            if(lengths[col] == 0)
                lengths[col] = 1;
        }

        int[] best = permutations[0];
        double bestScore = -1;

        for(int[] permutation : permutations)
        {
            double score = 0;

            for(int col=0; col < 3; ++col)
                score += Math.abs(xform[permutation[col]][col]) / lengths[col];

            if(score > bestScore)
            {
                bestScore = score;
                best = permutation;
            }
        }

        String letters = "";
        String senses = "";

        for(int col=0; col < 3; ++col)
        {
            letters += AXES.charAt(best[col]);
            senses += (xform[best[col]][col] < 0) ? '-' : '+';
        }

        return letters + senses;
    }

    /**
     * The form with each stored axis scaled to its new voxel size, and moved so that the voxel at
     * index to goes where the form put the voxel at index from.
     */
    private static double[][] moveForm(double[][] xform, String orientation, Coordinate from, Coordinate to, double[] sizes)
    {
        double[] fromIndex = { from.xDbl, from.yDbl, from.zDbl };
        double[] toIndex = { to.xDbl, to.yDbl, to.zDbl };
        double[][] moved = new double[4][];

        for(int row=0; row < 4; ++row)
            moved[row] = xform[row].clone();

        for(int col=0; col < 3; ++col)
        {
            int axis = AXES.indexOf(orientation.charAt(col));
            double scale = sizes[col] / Math.sqrt(xform[0][col] * xform[0][col] + xform[1][col] * xform[1][col] + xform[2][col] * xform[2][col]);

            for(int row=0; row < 3; ++row)
            {
                moved[row][col] = xform[row][col] * scale;
                moved[row][3] += xform[row][col] * (fromIndex[axis] - scale * toIndex[axis]);
            }
        }

        return moved;
    }

    /**
     * The voxel the transform puts at world (0, 0, 0), in native coordinates: the index along each
     * stored axis goes to the axis its letter names. A transform that cannot be inverted gives
     * (0, 0, 0).
     */
    private static Coordinate findOrigin(double[][] xform, String orientation)
    {
        Coordinate origin = new Coordinate(0, 0, 0);

        try
        {
            Matrix inverse = new Matrix(xform).inverse();
            double[] values = new double[3];

            for(int col=0; col < 3; ++col)
                values[AXES.indexOf(orientation.charAt(col))] = inverse.get(col, 3);

            origin.setValuesRound(values[0], values[1], values[2]);
        }
        catch (RuntimeException ex)
        {   AppLogger.warn(ex);  }

        return origin;
    }

    private static byte[] getTextBytes(String value)
    {
        try
        {   return value.getBytes("UTF-8");  }
        catch (UnsupportedEncodingException ex)
        {
            AppLogger.error(ex);
            return value.getBytes();
        }
    }

    /**
     * Shorter text is padded with zeros to exactly the width. Longer text is truncated, so the
     * following fields keep their offsets; null is written as zeros.
     */
    private static void putText(ByteBuffer byteBuffer, byte[] text, int width)
    {
        int length = (text == null) ? 0 : Math.min(text.length, width);

        if(length > 0)
            byteBuffer.put(text, 0, length);

        byteBuffer.put(EMPTY, 0, width - length);
    }

    /**
     * Maps dataType to an ImageType byte-type code; unknown codes give BYTE_TYPE_UNKNOWN.
     */
    private int getByteTypeValue()
    {
        switch(dataType)
        {
            case DT_BINARY:
                return ImageType.BYTE_TYPE_BINARY;
            case DT_UINT8:
            case DT_UINT16:
            case DT_UINT32:
            case DT_UINT64:
                return ImageType.BYTE_TYPE_INTEGER_UNSIGNED;
            case DT_INT8:
            case DT_INT16:
            case DT_INT32:
            case DT_INT64:
                return ImageType.BYTE_TYPE_INTEGER;
            case DT_FLOAT32:
            case DT_FLOAT64:
                return ImageType.BYTE_TYPE_FLOAT;
            case DT_COMPLEX64:
                return ImageType.BYTE_TYPE_COMPLEX;
            case DT_RGB24:
                return ImageType.BYTE_TYPE_RGB;
            default:
                return ImageType.BYTE_TYPE_UNKNOWN;
        }
    }

    /**
     * The transform the program uses by default: the s-form when its code is greater than the
     * q-form's, otherwise the q-form when its code is set; null when neither is set.
     */
    private double[][] getDefaultTransform()
    {
        if(sFormCode > 0 && sFormCode > qFormCode)
            return makeSFormMatrix();

        if(qFormCode > 0)
            return makeQFormMatrix();

        return null;
    }

    private int getNumBytesPerVoxel()
    {
        switch(dataType)
        {
            case DT_UINT8:
            case DT_INT8:
                return 1;
            case DT_INT16:
            case DT_UINT16:
                return 2;
            case DT_RGB24:
                return 3;
            case DT_INT32:
            case DT_UINT32:
            case DT_FLOAT32:
                return 4;
            case DT_COMPLEX64:
            case DT_FLOAT64:
            case DT_INT64:
            case DT_UINT64:
                return 8;
            default:
                // Other types use bitPix / 8 with integer division.
                return bitPix / 8;
        }
    }

    private double getSpatialSize(int index)
    {
        if(pixDim[index] == 0)
            return 1;

        return Math.abs(pixDim[index]);
    }

    /**
     * The q-form as a 4x4 matrix, as the NIfTI-1 standard defines it: voxel sizes that are not
     * positive count as 1, and a q-form factor of 0 as 1.
     */
    private double[][] makeQFormMatrix()
    {
        return Orientation.convertNiftiQFormToNiftiSForm(quaternB, quaternC, quaternD, offsetX, offsetY, offsetZ,
                (pixDim[1] > 0) ? pixDim[1] : 1, (pixDim[2] > 0) ? pixDim[2] : 1, (pixDim[3] > 0) ? pixDim[3] : 1,
                (pixDim[0] < 0) ? -1 : 1);
    }

    private double[][] makeSFormMatrix()
    {
        double[][] xform = new double[4][4];

        for(int row=0; row < 3; ++row)
            xform[row] = affine[row].clone();

        xform[3][3] = 1;
        return xform;
    }

    /**
     * Reads the whole extensions after the extension flag up to the limit (see isExtensionValid),
     * stopping at the first one that is incomplete or has a bad size. Returns null when there is
     * none or the file cannot be read.
     */
    private byte[] readExtensionBytes(URI file, int limit)
    {
        int start = getExtensionFlagOffset() + EXTENSION_FLAG_SIZE;
        long end = limit;

        if(end < 0)
        {
            if(!twoFileFormat)
                end = voxOffset;
            else if(FileUtilities.uriIsFile(file) && compressed)
                end = FileUtilities.getUncompressedFileSize(new File(file));
            else if(FileUtilities.uriIsFile(file))
                end = new File(file).length();
            else
                end = Integer.MAX_VALUE;
        }

        ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        ByteArrayOutputStream extensions = new ByteArrayOutputStream();
        BufferedInputStream fileIn = null;

        try
        {
            fileIn = FileUtilities.getInputStream(file, compressed);

            if(FileUtilities.skipFully(fileIn, start))
                return null;

            long position = start;
            byte[] extensionHeader = new byte[EXTENSION_HEADER_SIZE];

            while(position + EXTENSION_HEADER_SIZE <= end)
            {
                if(FileUtilities.readFully(fileIn, extensionHeader))
                    break;

                int size = ByteBuffer.wrap(extensionHeader).order(order).getInt(0);

                if(size < EXTENSION_SIZE_MULTIPLE || size % EXTENSION_SIZE_MULTIPLE != 0 || position + size > end)
                    break;

                byte[] data = new byte[size - EXTENSION_HEADER_SIZE];

                if(FileUtilities.readFully(fileIn, data))
                    break;

                extensions.write(extensionHeader);
                extensions.write(data);
                position += size;
            }
        }
        catch (IOException ex)
        {
            AppLogger.warn(ex);
            return null;
        }
        finally
        {
            try
            {
                if(fileIn != null)
                    fileIn.close();
            }
            catch (IOException ex)
            { AppLogger.warn(ex); }
        }

        if(extensions.size() == 0)
            return null;

        return extensions.toByteArray();
    }

    /**
     * Puts new header bytes over the start of a single file, up to the extension flag, so the flag,
     * the extensions and the image data stay. A compressed file is written anew through a file
     * beside it.
     */
    private void replaceHeader(File file, byte[] header) throws IOException
    {
        int length = getExtensionFlagOffset();

        if(!compressed)
        {
            RandomAccessFile raf = null;

            try
            {
                raf = new RandomAccessFile(file, "rw");
                raf.write(header, 0, length);
            }
            finally
            {
                if(raf != null)
                    raf.close();
            }

            return;
        }

        byte[] contents = null;
        BufferedInputStream fileIn = null;

        try
        {
            fileIn = FileUtilities.getInputStream(file.toURI(), true);

            if(fileIn == null)
                throw new IOException("Cannot read " + file);

            contents = IOUtils.toByteArray(fileIn);
        }
        finally
        {
            if(fileIn != null)
                fileIn.close();
        }

        if(contents.length < length)
            throw new IOException("The file is shorter than its header: " + file);

        System.arraycopy(header, 0, contents, 0, length);

        File tempFile = File.createTempFile(file.getName(), null, file.getAbsoluteFile().getParentFile());
        BufferedOutputStream fileOut = null;

        try
        {
            fileOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(tempFile)));
            fileOut.write(contents);
        }
        finally
        {
            if(fileOut != null)
                fileOut.close();
        }

        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the header file of a pair, followed by the extensions read with this header (the flag
     * is then set). A compressed header gets ".gz" added when its name lacks it, and the header
     * file is set to the name actually written.
     */
    private void writeHeaderFile(File file, byte[] header) throws IOException
    {
        File writeFile = file;
        BufferedOutputStream fileOut = null;

        if(compressed && !CompressionUtilities.usesGZIPFileExtension(writeFile))
            writeFile = new File(writeFile.getParentFile(), writeFile.getName() + CompressionUtilities.PREFERRED_GZIP_EXTENSION);

        try
        {
            if(compressed)
                fileOut = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(writeFile)));
            else
                fileOut = new BufferedOutputStream(new FileOutputStream(writeFile));

            if(extension != null)
            {
                fileOut.write(setNiftiHeaderExtensionFlag(header));
                fileOut.write(extension);
            }
            else
                fileOut.write(header);
        }
        finally
        {
            if(fileOut != null)
                fileOut.close();
        }

        this.headerFile = writeFile.toURI();
    }

    /**
     * Sets the q-form from an orthogonal 4x4 matrix, following the NIfTI-1 reference conversion: a
     * rotation with a negative determinant is stored as the rotation with its third column negated
     * and a q-form factor of -1 in pixDim[0].
     */
    private void setQForm(double[][] xform)
    {
        double[][] r = new double[3][3];

        for(int col=0; col < 3; ++col)
        {
            double length = Math.sqrt(xform[0][col] * xform[0][col] + xform[1][col] * xform[1][col] + xform[2][col] * xform[2][col]);

            if(length == 0)
                length = 1;

            for(int row=0; row < 3; ++row)
                r[row][col] = xform[row][col] / length;
        }

        double determinant = r[0][0] * (r[1][1] * r[2][2] - r[1][2] * r[2][1])
                - r[0][1] * (r[1][0] * r[2][2] - r[1][2] * r[2][0])
                + r[0][2] * (r[1][0] * r[2][1] - r[1][1] * r[2][0]);

        if(determinant < 0)
        {
            pixDim[0] = -1;

            for(int row=0; row < 3; ++row)
                r[row][2] = -r[row][2];
        }
        else
            pixDim[0] = 1;

        double a = r[0][0] + r[1][1] + r[2][2] + 1;
        double b;
        double c;
        double d;

        if(a > 0.5)
        {
            a = 0.5 * Math.sqrt(a);
            b = 0.25 * (r[2][1] - r[1][2]) / a;
            c = 0.25 * (r[0][2] - r[2][0]) / a;
            d = 0.25 * (r[1][0] - r[0][1]) / a;
        }
        else
        {
            double xd = 1.0 + r[0][0] - (r[1][1] + r[2][2]);
            double yd = 1.0 + r[1][1] - (r[0][0] + r[2][2]);
            double zd = 1.0 + r[2][2] - (r[0][0] + r[1][1]);

            if(xd > 1.0)
            {
                b = 0.5 * Math.sqrt(xd);
                c = 0.25 * (r[0][1] + r[1][0]) / b;
                d = 0.25 * (r[0][2] + r[2][0]) / b;
                a = 0.25 * (r[2][1] - r[1][2]) / b;
            }
            else if(yd > 1.0)
            {
                c = 0.5 * Math.sqrt(yd);
                b = 0.25 * (r[0][1] + r[1][0]) / c;
                d = 0.25 * (r[1][2] + r[2][1]) / c;
                a = 0.25 * (r[0][2] - r[2][0]) / c;
            }
            else
            {
                d = 0.5 * Math.sqrt(zd);
                b = 0.25 * (r[0][2] + r[2][0]) / d;
                c = 0.25 * (r[1][2] + r[2][1]) / d;
                a = 0.25 * (r[1][0] - r[0][1]) / d;
            }

            // The quaternion and its negation are the same rotation; the one with a >= 0 is kept.
            if(a < 0)
            {
                b = -b;
                c = -c;
                d = -d;
            }
        }

        quaternB = b;
        quaternC = c;
        quaternD = d;
        offsetX = xform[0][3];
        offsetY = xform[1][3];
        offsetZ = xform[2][3];
    }

    private void setSForm(double[][] xform)
    {
        for(int row=0; row < 3; ++row)
            affine[row] = xform[row].clone();

        affine[3] = new double[] { 0, 0, 0, 1 };
    }
}//end NIFTI-1 file format class
