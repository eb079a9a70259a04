/*
 * Reads a MINC1 volume through the NetCDF library and exposes it through the ReadableHeader
 * interface. readHeader must run first: it opens the file, indexes every variable by short name,
 * and copies the attributes of the xspace, yspace, zspace, image, patient, study and acquisition
 * variables into string maps. The other getters read from those maps and from the open NetcdfFile.
 * readImage converts the whole image variable once into a native-order float buffer, scaling each
 * slice linearly onto that slice's entries in the image-min and image-max variables.
 * generateDicomItems turns patient, study and acquisition attributes into a map keyed by DICOM tag
 * ids.
 */
package edu.garsalio.ric.volume.formats.minc;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.CompressionUtilities;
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
import edu.garsalio.ric.volume.formats.dicom.Dictionary;
import edu.garsalio.ric.volume.formats.dicom.Tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * MINC1 plugin.
 */
public class MINC1 implements ReadableHeader {
            
    // fields
    private ByteBuffer data;
    /**
     * Data type of the image variable, set at the end of readHeader; getImageType and getDatatype
     * take its byte size and integral flag from here.
     */
    private DataType datatype;
    /**
     * File given to the latest readHeader call; getImageFile and getImageDescription build their
     * URI from it, so they need readHeader to have run.
     */
    private File file;
    
    // fields
    private final SimpleDateFormat[] birthDateFormats = new SimpleDateFormat[] {
        new SimpleDateFormat("yyyyMMdd"), new SimpleDateFormat("yyyy.MM.dd")};
    /**
     * Formats are tried in this order and the first that parses wins, so the forms with a time
     * part come before the date-only ones. SimpleDateFormat.parse accepts a leading match and
     * ignores the rest, so "yyyyMMdd" alone would also accept "20010203 120000.00" and lose the
     * time.
     */
    private final SimpleDateFormat[] studyDateFormats = new SimpleDateFormat[] {
        new SimpleDateFormat("yyyyMMdd HHmmss.SS"),
        new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SS"),
        new SimpleDateFormat("yyyyMMdd HHmmssSS"),
        new SimpleDateFormat("yyyy.MM.dd HH:mm:ssSS"), new SimpleDateFormat("yyyyMMdd"),
        new SimpleDateFormat("yyyy.MM.dd") };
    /**
     * isThisFormat compares the first bytes of the stream, after any GZIP decompression, with this
     * table; getMagicNumber returns it, so a subclass can supply its own table.
     */
    private static final int[] MAGIC_NUMBER_MINC1 = {67, 68, 70};
    
    // fields
    protected Map<String, Map<String, String>> attributes;
    /**
     * Each per-group map here is also stored in the attributes map under its variable's name by
     * init, so readHeader fills these fields by filling the attributes map. Values are the
     * attribute value arrays in string form, keyed by attribute short name.
     */
    protected Map<String, String> acquisitionAttributes;
    protected Map<String, String> imageAttributes;
    protected Map<String, String> patientAttributes;
    protected Map<String, String> studyAttributes;
    protected Map<String, String> xSpaceAttributes;
    protected Map<String, String> ySpaceAttributes;
    protected Map<String, String> zSpaceAttributes;
    /**
     * Every variable in the file keyed by short name, including ones with no attribute map;
     * lookups for "image", "image-min" and "image-max" go through here.
     */
    protected Map<String, Variable> variables;    
    /**
     * Open NetCDF handle. readHeader closes the previous handle before it opens a new one; the
     * getters keep using the handle while it stays open.
     */
    protected NetcdfFile ncfile;
    
    // fields
    static final Map<String, String> MINC_TO_DICOM_MODALITY_MAP = new HashMap<>();

    // plugin attributes
    public static final String ATT_ACQUISITION_COMMENTS = "comments";
    public static final String ATT_ACQUISITION_ECHO_TIME = "echo_time";
    public static final String ATT_ACQUISITION_FLIP_ANGLE = "flip_angle";
    public static final String ATT_ACQUISITION_IMAGED_NUCLEUS = "imaged_nucleus";
    public static final String ATT_ACQUISITION_IMAGING_FREQ = "imaging_frequency";
    public static final String ATT_ACQUISITION_INVERSION_TIME = "inversion_time";
    public static final String ATT_ACQUISITION_NUM_AVERAGES = "num_averages";
    public static final String ATT_ACQUISITION_REP_TIME = "repetition_time";
    public static final String ATT_ACQUSITION = "acquisition";
    public static final String ATT_IMAGE = "image";
    public static final String ATT_IMAGE_MAX = "image-max";
    public static final String ATT_IMAGE_MIN = "image-min";
    public static final String ATT_IMAGE_SIGNTYPE = "signtype";
    public static final String ATT_PATIENT = "patient";
    public static final String ATT_PATIENT_BIRTHDATE = "birthdate";
    public static final String ATT_PATIENT_GENDER = "sex";
    public static final String ATT_PATIENT_NAME = "full_name";
    public static final String ATT_PATIENT_WEIGHT = "weight";
    public static final String ATT_SPACE_STEP = "step";
    public static final String ATT_STUDY = "study";
    public static final String ATT_STUDY_ACQUISITION_ID = "acquisition_id";
    public static final String ATT_STUDY_ID = "study_id";
    public static final String ATT_STUDY_INSTITUTION = "institution";
    public static final String ATT_STUDY_MANUFACTURER = "manufacturer";
    public static final String ATT_STUDY_MODALITY = "modality";
    public static final String ATT_STUDY_PROCEDURE = "procedure";
    public static final String ATT_STUDY_START_TIME = "start_time";
    public static final String ATT_XSPACE = "xspace";
    public static final String ATT_YSPACE = "yspace";
    public static final String ATT_ZSPACE = "zspace";
    /**
     * Both the plain and the gzip-compressed suffix are listed; isThisFormat opens a decompressing
     * stream when the name or the content indicates GZIP.
     */
    public static final String[] EXTENSIONS = new String[]{"mnc", "mnc.gz"};
    public static final String IMAGE_DIMS_X = "xspace";
    public static final String IMAGE_DIMS_Y = "yspace";
    public static final String IMAGE_DIMS_Z = "zspace";
    public static final String NAME = "MINC1";
    public static final String PREFERRED_EXTENSION = "mnc";
    /**
     * The gender and signtype values are padded to eight characters with underscores. The
     * converters trim whitespace only, so the underscores must appear in the file exactly as
     * written here.
     */
    public static final String VALUE_GENDER_FEMALE = "female";
    public static final String VALUE_GENDER_MALE = "male__";
    public static final String VALUE_GENDER_OTHER = "other_";
    public static final String VALUE_IMAGE_SIGNTYPE_SIGNED = "signed__";
    public static final String VALUE_IMAGE_SIGNTYPE_UNSIGNED = "unsigned";
    
    
    /**
     * Initialize MINC mapping.
     */
    static {
        // Keys include the trailing underscores of the MINC values. convertToDicomModality looks
        // them up after trimming whitespace only, so "MRI__" maps to "MR" but "MRI" falls through
        // to "OT".
        MINC_TO_DICOM_MODALITY_MAP.put("PET__", "PT");
        MINC_TO_DICOM_MODALITY_MAP.put("SPECT", "ST");
        MINC_TO_DICOM_MODALITY_MAP.put("MRI__", "MR");
        MINC_TO_DICOM_MODALITY_MAP.put("CT___", "CT");
    }
    
    
    /* see superclass */
    @Override
    @Deprecated
    public ByteBuffer getImage() {
        // Converts the volume on the first call after readHeader and returns the same cached
        // buffer afterwards.
        readImage();
        
        return data;
    }

    /* see superclass */
    @Override
    public ByteBuffer[] getImageBuffers() {
        // The whole volume is one float buffer, so the array always holds exactly one element.
        readImage();
        
        return new ByteBuffer[]{data};
    }

    /* see superclass */
    @Override
    public ImageDescription getImageDescription() {
        // Stays empty unless the patient full_name attribute holds non-blank text.
        String studyName = "";
                
        // convertToDicomStudyDate returns -1 when start_time is missing or unparsable, so the Date
        // built below is then one millisecond before the epoch.
        long studyDate = convertToDicomStudyDate(studyAttributes.get(MINC1.ATT_STUDY_START_TIME));
        String patientName = patientAttributes.get(MINC1.ATT_PATIENT_NAME);
        if(StringUtils.isNotBlank(patientName)){
            studyName = patientName;
        }
        
        // The global history attribute, when present, supplies the description text.
        Attribute history = ncfile.findGlobalAttribute("history");
        String description = "";
        if(history != null){
            description = history.toString();
            
            // Despite the variable names, the cut is made at the first and last '.' characters of
            // the attribute's string form. When both finds land on the same single '.', the
            // substring is empty.
            int firstQuote = description.indexOf('.');
            int lastQuote = description.lastIndexOf('.');
            
            // When the text has no '.', the whole attribute string is kept as the description.
            if(firstQuote != -1 && lastQuote != -1){
                description = description.substring(firstQuote + 1, lastQuote);
                // Replaces the two-character sequence backslash-n, not a real newline. For
                // example, the text a. b\nc. d keeps " b\nc" after the cut and becomes " b c".
                description = description.replace("\\n", " ");
            }
        }
        
        ImageDescription id = new ImageDescription("", studyName,
                new Date(studyDate), description);
        
        // add metadata
        Map<Long, String> dicomMetadataMap = generateDicomItems();
        // Every DICOM item found in the attributes is attached, with keys built by
        // Tag.makeMappableDicomId.
        id.setDicomItems(dicomMetadataMap);
        
        // file is set by readHeader, which must run first.
        id.setFile(file.toURI());
        
        return id;
    }

    /* see superclass */
    @Override
    public ImageDimensions getImageDimensions() {
        Vector<Integer> dimensions = new Vector<>();

        // Dimension lengths are collected in the file's declaration order. The last three
        // positions are then read as column, row and slice, which needs at least three dimensions
        // in that order.
        List<Dimension> dims = ncfile.getDimensions();
        Iterator<Dimension> itDims = dims.iterator();
        while (itDims.hasNext()) {
            Dimension dim = itDims.next();
            int size = dim.getLength();
            dimensions.add(size);
        }

        // set dimensions
        int col = dimensions.get(2);
        // Example: dimensions of lengths 40, 256 and 128 in that order give 128 columns, 256 rows
        // and 40 slices, with one time point.
        int row = dimensions.get(1);
        int slice = dimensions.get(0);
        ImageDimensions id = new ImageDimensions(col, row, slice, 1);
        
        return id;
    }

    /* see superclass */
    @Override
    public URI getImageFile() {
        return file.toURI();
    }

    /* see superclass */
    @Override
    public ImageRange getImageRange() {
        // Starting at the largest and most negative doubles makes the first real value replace
        // them. The result is the smallest image-min and the largest image-max over all slices.
        // For example, minima {0, -5} and maxima {100, 80} give a range of -5 to 100.
        double imageMin = Double.MAX_VALUE;        
        double imageMax = -Double.MAX_VALUE;
        double value;

        double[] realMins = getRealMins();
        for (double realMin : realMins) {
            value = realMin;            
            if(value < imageMin){
                imageMin = value;
            }
        }

        double[] realMaxs = getRealMaxs();
        for (double realMax : realMaxs) {
            value = realMax;
            
            if(value > imageMax){
                imageMax = value;
            }
        }

        // The two trailing zeros are passed through unchanged to ImageRange's constructor.
        ImageRange ir = new ImageRange(imageMin, imageMax, 0, 0);
        
        ImageDimensions id = getImageDimensions();        
        // Every slice gets slope 1 and intercept 0. The floats that readImage produces already
        // carry each slice's real-value scaling.
        ir.setGlobalDataScaleSlope(id.getSlices(), 1);
        ir.setGlobalDataScaleIntercept(id.getSlices(), 0);
        
        return ir;
    }

    /* see superclass */
    @Override
    public ImageType getImageType() {
        // Matches what readImage produces: 4-byte, 32-bit voxels of type code 4, which getDatatype
        // uses for floating point, in the platform's native byte order.
        ImageType it = new ImageType(4, 4, 32, (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN));
                
        // remember native type
        int numBytes = this.datatype.getSize();
        // The native type records how voxels are stored in the file. getPreviewImage and readImage
        // use its byte count, type code and bit mask to read raw values.
        int byteType = getDatatype();        
        ImageType nativeType = new ImageType(numBytes, byteType, numBytes * 8, false);
        
        it.setNativeType(nativeType);
        
        return it;
    }

    public String getMinimumVersionSupported() {
        return null;
    }

    /* see superclass */
    @Override
    public String getOrientation() {
        // Example: for dimorder "zspace,yspace,xspace" with a negative x step and positive y and z
        // steps, order is "XYZ" and sense is "-++", which gives "XYZ-++".
        String order = getOrientationOrder();
        String sense = getOrientationSense();
        return order + sense;
    }

    /* see superclass */
    @Override
    public int getOrientationCertainty() {
        return 2;
    }

    /* see superclass */
    @Override
    public Coordinate getOrigin() {
        // always return 0
        return new Coordinate(0, 0, 0);
    }

    /* see superclass */
    @Override
    public String getPluginName() {
        return NAME;
    }

    public URL getPluginURL() {
        return null;
    }

    @Override
    public String getPreferredFileExtension() {
        return MINC1.PREFERRED_EXTENSION;
    }

    /* see superclass */
    @Override
    public float[] getPreviewImage() {
        float[] previewData = null;
        
        try {
            Variable image = variables.get(MINC1.ATT_IMAGE);
            // Reads the full image variable into memory, even though only one slice is used.
            Array imageArray = image.read();

            ImageDimensions id = getImageDimensions();
            int numVoxelsSlice = id.getNumVoxelsSlice();
            int numSlices = id.getSlices();
            // Offset of the middle slice: with 65536 voxels per slice and 10 slices, 10/2 = 5, so
            // the preview starts at voxel 327680. An odd count such as 9 also gives slice 4, by
            // integer division.
            int startIndex = (numVoxelsSlice * (numSlices / 2));

            ImageType it = getImageType().getNativeType();
            int numBytes = it.getNumBytesPerVoxel();
            int numType = it.getByteType();
            // The mask keeps only the native width of each integer value, so a sign-extended byte
            // or short reads as unsigned. The preview holds raw stored values; the per-slice real
            // scaling of readImage is not applied.
            long mask = it.createBitMask();

            previewData = new float[numVoxelsSlice];
            for (int ctr = 0; ctr < numVoxelsSlice; ctr++) {
                // Type codes 2 and 3 are the signed and unsigned integer codes that getDatatype
                // returns; 4 is floating point. Any other combination gives zero voxels.
                if ((numBytes == 1) && ((numType == 3) || (numType == 2))) {
                    previewData[ctr] = (float) (imageArray.getByte(startIndex + ctr) & mask);
                } else if ((numBytes == 2) && ((numType == 3) || (numType == 2))) {
                    previewData[ctr] = (float) (imageArray.getShort(startIndex + ctr) & mask);
                } else if ((numBytes == 4) && ((numType == 3) || (numType == 2))) {
                    previewData[ctr] = (float) (imageArray.getInt(startIndex + ctr) & mask);
                } else if ((numBytes == 4) && (numType == 4)) {
                    previewData[ctr] = imageArray.getFloat(startIndex + ctr);
                } else if ((numBytes == 8) && ((numType == 3) || (numType == 2))) {
                    previewData[ctr] = (float) (imageArray.getLong(startIndex + ctr) & mask);
                } else if ((numBytes == 8) && (numType == 4)) {
                    previewData[ctr] = imageArray.getFloat(startIndex + ctr);
                } else {
                    previewData[ctr] = 0.0f;
                }
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        // On an IOException the error is logged and null is returned instead of an array.
        return previewData;
    }

    /* see superclass */
    @Override
    public short[] getSliceAnnotation(int slice, int seriesPoint) {
        return CollectionUtilities.EMPTY_SHORT_ARRAY;
    }

    @Override
    public String getSliceMetadata(int slice, int seriesPoint) {
        return null;
    }

    public ImageTransform[] getTransforms() {
        return new ImageTransform[0];
    }
    
    public String getVersion() {
        return null;
    }
        
    /* see superclass */
    @Override
    public VoxelDimensions getVoxelDimensions() {
        // indices maps each of x, y and z to its position in the dimension order, as
        // getDimensionIndices derives it.
        int[] indices = getDimensionIndices();
        
        float[] voxelDims = new float[3];
        
        // get the voxel dimensions for x and y slices
        voxelDims[indices[0]] = Float.valueOf(xSpaceAttributes.get(MINC1.ATT_SPACE_STEP)).floatValue();
        voxelDims[indices[1]] = Float.valueOf(ySpaceAttributes.get(MINC1.ATT_SPACE_STEP)).floatValue();
        voxelDims[indices[2]] = Float.valueOf(zSpaceAttributes.get(MINC1.ATT_SPACE_STEP)).floatValue();

        // Steps may be negative to encode direction, which getOrientationSense reads; the voxel
        // sizes use only their magnitudes.
        voxelDims[indices[0]] = Math.abs(voxelDims[indices[0]]);
        voxelDims[indices[1]] = Math.abs(voxelDims[indices[1]]);
        voxelDims[indices[2]] = Math.abs(voxelDims[indices[2]]);
        
        // Positions are read back in reverse. For dimorder "zspace,yspace,xspace", X sits at
        // position 2 and Z at 0, so the constructor gets x, y and z steps in that order. The
        // trailing 0 and the spatial unit code below are passed to VoxelDimensions as given.
        VoxelDimensions vd = new VoxelDimensions(voxelDims[2], voxelDims[1], voxelDims[0], 0);
        vd.setSpatialUnit(2);
        
        return vd;
    }

    public boolean hasNewerVersion() {
        return false;
    }

    @Override
    public boolean isThisFormat(File file) {        
        InputStream fileIn = null;        
        boolean isFormat = false;
        
        try {
            // GZIP is assumed when either the file name has a GZIP extension or, for local files,
            // the content looks like GZIP data.
            boolean usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension(file.toString());
            boolean isPossibleGZIPFile = FileUtilities.uriIsFile(file.toURI())
                    && CompressionUtilities.isPossibleGZIPFile(file);
            
            // The stream is decompressed when GZIP is assumed, so the magic number is checked
            // against the uncompressed leading bytes.
            fileIn = FileUtilities.getInputStream(file.toURI(),
                    (usesGZIPExtension || isPossibleGZIPFile));
            
            int[] magicNum = getMagicNumber();
            // Only as many bytes as the magic number has are read.
            byte[] firstBytes = new byte[magicNum.length];
            // A file that cannot be opened gives no stream and counts as reading nothing.
            int bytesRead = fileIn != null ? fileIn.read(firstBytes) : -1;
            int matchCount = 0;
            // Only bytes actually read are compared, and 0xff turns each signed byte into its 0 to
            // 255 value before comparing.
            for (int ctr = 0; ctr < bytesRead; ctr++) {
                if (magicNum[ctr] == (0xff & firstBytes[ctr])) {
                    matchCount++;
                }
            }

            // A short read leaves matchCount below the table length, so a file shorter than the
            // magic number, or one with no stream, is never accepted.
            isFormat = (matchCount == magicNum.length);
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
        
        return isFormat;
    }

    public void readHeader(File file, File tempDir) throws InvalidHeaderException {
        // Fresh maps on every call, so attributes from a previous file cannot leak into this one.
        init();
        // Clearing the cached volume forces readImage to convert again from the new file.
        data = null;
        
        this.file = file;

        // open file
        try {
            // A handle from an earlier readHeader is closed first. A failure to close is only
            // logged, so it does not stop the new file from opening.
            if (ncfile != null) {
                try {
                    ncfile.close();
                } catch (IOException closeEx) {
                    AppLogger.warn(closeEx);
                }
            }
            // Any open failure surfaces as an InvalidHeaderException that wraps the IOException.
            ncfile = NetcdfFile.open(file.toString());
        } catch (IOException ex) {            
            throw new InvalidHeaderException(ex.getMessage(), ex);
        }

        List<Variable> vars = ncfile.getVariables();
        Iterator<Variable> it = vars.iterator();
        while (it.hasNext()) {
            Variable var = it.next();
            String name = var.getShortName();
            variables.put(name, var);
            // Only variables whose names are keys set up by init have a map here. Attributes of
            // all other variables are skipped, but the variables themselves are still indexed.
            Map<String, String> map = this.attributes.get(name);
            if (map != null) {
                List<Attribute> atts = var.getAttributes();
                Iterator<Attribute> itAt = atts.iterator();
                while (itAt.hasNext()) {
                    Attribute att = itAt.next();
                    // Values are stored as the string form of the attribute's value array.
                    // getVoxelDimensions and getOrientationSense later parse the step entries as
                    // numbers.
                    map.put(att.getShortName(), att.getValues().toString());
                }
            }
        }
        
        Variable image = variables.get(MINC1.ATT_IMAGE);
        // The file must contain a variable named "image"; its type drives getImageType,
        // getDatatype and every voxel read.
        datatype = image.getDataType();
    }

    /* see superclass */
    @Override
    public void readHeader(URI uri, File tempDir) throws InvalidHeaderException {
        // The URI is turned into a File, so it must have a scheme that java.io.File accepts.
        readHeader(new File(uri), tempDir);
    }

    /* see superclass */
    @Override
    public String toString() {
        // The dump lists the file's detail info and global attributes, then each variable's full
        // name with its attributes indented four spaces below it.
        StringBuffer sb = new StringBuffer(32);
        sb.append(ncfile.getDetailInfo()).
                append("\n\n").
                append(ncfile.getGlobalAttributes()).
                append("\n\n");

        List<Variable> vars = ncfile.getVariables();
        Iterator<Variable> it = vars.iterator();
        while (it.hasNext()) {
            Variable var = it.next();
            sb.append(var.getFullName()).append('\n');

            List<Attribute> atts = var.getAttributes();
            Iterator<Attribute> itAt = atts.iterator();
            while (itAt.hasNext()) {
                Attribute att = itAt.next();

                sb.append("    " + att.getFullName() + " = " + att.getValues() + "\n");
            }
        }

        return sb.toString();
    }

    /**
     * Returns the dimension indices for x, y, z.
     *
     * @return
     */
    protected int[] getDimensionIndices() {
        int[] indices = new int[3];

        // The image variable's dimorder attribute, a comma list such as "zspace,yspace,xspace",
        // takes precedence when it holds non-blank text.
        String dimOrder = imageAttributes.get("dimorder");
        if (StringUtils.isNotBlank(dimOrder)) {
            StringBuffer sbOrder = new StringBuffer();
            StringTokenizer tokenizer = new StringTokenizer(dimOrder, ",");
            while (tokenizer.hasMoreTokens()) {
                String name = tokenizer.nextToken();
                name = name.trim();
                if (name.equals(MINC1.IMAGE_DIMS_X)) {
                    sbOrder.append('X');
                } else if (name.equals(MINC1.IMAGE_DIMS_Y)) {
                    sbOrder.append('Y');
                } else if (name.equals(MINC1.IMAGE_DIMS_Z)) {
                    sbOrder.append('Z');
                }
            }

            // Names other than xspace, yspace and zspace are dropped before positions are taken,
            // and an axis absent from the list gets -1. Example: "zspace,yspace,xspace" gives
            // "ZYX", so X is 2, Y is 1 and Z is 0.
            String order = sbOrder.toString();
            indices[0] = order.indexOf('X');
            indices[1] = order.indexOf('Y');
            indices[2] = order.indexOf('Z');
        } else {
            // Without dimorder, the axis names are looked up among the dimensions of the
            // "dimensions" variable, or of the image variable if that variable is absent.
            Variable dimVar = ncfile.findVariable("dimensions");
            if(dimVar == null){
                dimVar = ncfile.findVariable(MINC1.ATT_IMAGE);
            }
            if (dimVar != null) {
                // findDimensionIndex gives each named dimension's position within the variable's
                // shape, or -1 when that name is not among them.
                indices[0] = dimVar.findDimensionIndex(MINC1.IMAGE_DIMS_X);
                indices[1] = dimVar.findDimensionIndex(MINC1.IMAGE_DIMS_Y);
                indices[2] = dimVar.findDimensionIndex(MINC1.IMAGE_DIMS_Z);            
            } else {
                List<Dimension> dims = ncfile.getDimensions();
                Iterator<Dimension> it = dims.iterator();
                int index = 0;
                while(it.hasNext()){
                    Dimension dim = it.next();                    
                    indices[index++] = dim.getLength();
                }
            }
        }

        return indices;
    }
    
    /**
     * Subclasses can override this to accept another magic number while reusing isThisFormat.
     */
    protected int[] getMagicNumber() {
        return MAGIC_NUMBER_MINC1;
    }

    protected boolean isUnsignedByMetadata() {
        // Only the exact trimmed value "unsigned" counts. A missing, blank or other signtype
        // returns false, and getDatatype then decides by byte size.
        String signtype = imageAttributes.get("signtype");
        if (StringUtils.isNotBlank(signtype)) {
            signtype = signtype.trim();

            return (signtype.equals(MINC1.VALUE_IMAGE_SIGNTYPE_UNSIGNED));
        }

        return false;
    }
    
    /**
     * Convert MINC birth date to DICOM.
     *
     * @param stringDateVal
     * @return
     */
    private long convertToDicomBirthDate(String stringDateVal) {
        // Returns epoch milliseconds of the first birth-date format that parses, or -1 for null,
        // blank or unparsable input. Each failed format logs a warning before the next one is
        // tried.
        String stringDate = stringDateVal;
        
        if (StringUtils.isNotBlank(stringDate)) {
            stringDate = stringDate.trim();

            Date date = null;
            for (SimpleDateFormat dateFormat : birthDateFormats) {
                try {
                    date = dateFormat.parse(stringDate);

                    // return date as time
                    return date.getTime();
                } catch (ParseException ex) {
                    AppLogger.warn(ex);
                }
            }
        }

        return -1;
    }
    
    /**
     * Convert MINC gender to DICOM.
     *
     * @param genderMincVal
     * @return
     */
    private String convertToDicomGender(String genderMincVal) {
        // Maps the padded MINC values to M, F or O after trimming. Anything else, or null or blank
        // input, gives null, and generateDicomItems then adds no sex item.
        String genderMinc = genderMincVal;
        
        if (StringUtils.isNotBlank(genderMinc)) {
            genderMinc = genderMinc.trim();

            if (genderMinc.equals(MINC1.VALUE_GENDER_MALE)) {
                return "M";
            } else if (genderMinc.equals(MINC1.VALUE_GENDER_FEMALE)) {
                return "F";
            } else if (genderMinc.equals(MINC1.VALUE_GENDER_OTHER)) {
                return "O";
            }
        }

        return null;
    }
    
    /**
     * Convert MINC modality to DICOM.
     *
     * MINC Modality     -> DICOM MODALITY
     * PET__             -> PT
     * SPECT             -> ST
     * MRI__             -> MR
     * CT___             -> CT
     *
     * @param modalitiyVal
     * @return
     */
    private String convertToDicomModality(String modalitiyVal) {
        String modality = modalitiyVal;
        if (StringUtils.isNotBlank(modality)) {
            modality = modality.trim();

            // convert to DICOM values
            String dicomModality = MINC1.MINC_TO_DICOM_MODALITY_MAP.get(modality);
            
            // Unknown or blank modalities fall through to the "OT" default.
            if (StringUtils.isNotBlank(dicomModality)) {
                return dicomModality;
            }
        }
        
        // default
        return "OT";
    }

    /**
     * Convert MINC acquisition id to DICOM series number.
     *
     * @param acquisitionId
     * @return
     */
    private int convertToDicomSeriesId(String acquisitionId) {
        // Three outcomes: null or blank gives 0, non-numeric text gives -1, and otherwise the
        // parsed integer is returned, so " 7 " gives 7.
        if (StringUtils.isNotBlank(acquisitionId)) {
            // attempt to parse
            int studyId;
            try {
                studyId = Integer.parseInt(acquisitionId.trim());
            } catch (NumberFormatException ex) {
                // -1 marks a value that was present but unparsable; generateDicomItems skips only
                // this value, so an absent acquisition id still yields a series id of 0.
                studyId = -1;
            }
            
            return studyId;
        }
        
        return 0;
    }

    /**
     * Convert MINC start time to DICOM format.
     *
     * @param stringDateVal
     * @return
     */
    private long convertToDicomStudyDate(String stringDateVal) {
        String stringDate = stringDateVal;
        
        if (StringUtils.isNotBlank(stringDate)) {
            stringDate = stringDate.trim();

            Date date = null;
            // Longer formats come first in studyDateFormats, so the time of day is kept when
            // present. Returns -1 when no format parses.
            for (SimpleDateFormat dateFormat : studyDateFormats) {
                try {
                    date = dateFormat.parse(stringDate);

                    // return date as time
                    return date.getTime();
                } catch (ParseException ex) {
                    AppLogger.warn(ex);
                }
            }
        }

        return -1;
    }
    
    /**
     * Return list of metadata in DICOM format, if available.
     *
     * @return
     */
    private Map<Long, String> generateDicomItems() {
        // Each item is added only when its source attribute yields a usable value, with two
        // exceptions: manufacturer is always present, and series id is added even when absent, as
        // 0.
        Map<Long, String> dicomItems = new HashMap<>();

        // get patient birth date and convert to DICOM
        long birthDate = convertToDicomBirthDate(patientAttributes.get(MINC1.ATT_PATIENT_BIRTHDATE));
        // Birth date and study date are stored as epoch milliseconds in decimal text, not as DICOM
        // date strings.
        if (birthDate != -1) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0010_PATIENT_BIRTH_DATE), String.valueOf(birthDate));
        }

        // get patient weight
        String weight = patientAttributes.get(MINC1.ATT_PATIENT_WEIGHT);
        if (StringUtils.isNotBlank(weight)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0010_PATIENT_WEIGHT), weight);
        }

        // get patient gender and convert to DICOM
        String gender = convertToDicomGender(patientAttributes.get(MINC1.ATT_PATIENT_GENDER));
        if (StringUtils.isNotBlank(gender)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0010_PATIENT_SEX), gender);
        }

        // get study start time
        long studyDate = convertToDicomStudyDate(studyAttributes.get(MINC1.ATT_STUDY_START_TIME));
        if (studyDate != -1) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_ACQUISITION_DATETIME), String.valueOf(studyDate));
        }

        // get manufacturer
        String manufacturer = studyAttributes.get(MINC1.ATT_STUDY_MANUFACTURER);
        // A missing or blank manufacturer is written as "UNKNOWN", so this item is always present.
        if (StringUtils.isNotBlank(manufacturer)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_MANUFACTURER), manufacturer.trim());
        } else {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_MANUFACTURER), "UNKNOWN");
        }

        // get institution
        String institution = studyAttributes.get(MINC1.ATT_STUDY_INSTITUTION);
        if (StringUtils.isNotBlank(institution)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_INSTITUTION_NAME), institution.trim());
        }

        // study_procedure
        String procedure = studyAttributes.get(MINC1.ATT_STUDY_PROCEDURE);
        if (StringUtils.isNotBlank(procedure)) {            
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_STUDY_DESCRIPTION), procedure.trim());
        }

        // study id
        String studyId = studyAttributes.get(MINC1.ATT_STUDY_ID);
        if (StringUtils.isNotBlank(studyId)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0020_STUDY_ID), studyId.trim());
        }

        // study acquisition id, put as series_id
        int acquisitionId = convertToDicomSeriesId(studyAttributes.get(MINC1.ATT_STUDY_ACQUISITION_ID));
        // Skips only the unparsable case.
        if (acquisitionId != -1) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0020_SERIES_ID), String.valueOf(acquisitionId));
        }

        // get modality
        String modality = studyAttributes.get(MINC1.ATT_STUDY_MODALITY);
        if (StringUtils.isNotBlank(modality)) {
            // Any non-blank modality produces an item, "OT" when it is not one of the four mapped
            // values.
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_MODALITY), convertToDicomModality(modality));
        }

        // get repetition time
        String repetitionTime = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_REP_TIME);
        if (StringUtils.isNotBlank(repetitionTime)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_REPETITION_TIME), repetitionTime);
        }

        // get echo time
        String echoTime = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_ECHO_TIME);
        if (StringUtils.isNotBlank(echoTime)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_ECHO_TIME), echoTime);
        }

        // get inversion time
        String inversionTime = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_INVERSION_TIME);
        if (StringUtils.isNotBlank(inversionTime)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_INVERSION_TIME), inversionTime);
        }

        // get flip angle
        String flipAngle = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_FLIP_ANGLE);
        if (StringUtils.isNotBlank(flipAngle)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_FLIP_ANGLE), flipAngle);
        }

        // get num averages
        String numAverages = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_NUM_AVERAGES);
        if (StringUtils.isNotBlank(numAverages)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_NUM_AVERAGES), numAverages);
        }

        // get imaging freq
        String imagingFreq = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_IMAGING_FREQ);
        if (StringUtils.isNotBlank(imagingFreq)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_IMAGING_FREQUENCY), imagingFreq);
        }

        // get imaged nucleus
        String imagedNucleus = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_IMAGED_NUCLEUS);
        if (StringUtils.isNotBlank(imagedNucleus)) {
            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_IMAGED_NUCLEUS), imagedNucleus);
        }

        // get comments as series description
        String comments = acquisitionAttributes.get(MINC1.ATT_ACQUISITION_COMMENTS);
        // Comments become the series description after trimming and collapsing runs of spaces, so
        // "  T1   weighted " becomes "T1 weighted".
        if (StringUtils.isNotBlank(comments)) {
            // replace multiple spaces with single space
            comments = comments.trim().replaceAll(" +", " ");

            dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_SERIES_DESCRIPTION), comments);
        }

        return dicomItems;
    }
    
    /**
     * Returns the data type used in the file, using ImageType constants.
     *
     * @return
     */
    private int getDatatype() {
        // Result codes: 3 unsigned integer, 2 signed integer, 4 floating point.
        int numBytes = this.datatype.getSize(); // 1, 2, 4 or 8
        boolean integer = this.datatype.isIntegral();
        boolean unsigned;

        // Metadata marking the data unsigned wins; otherwise only 1-byte data counts as unsigned.
        // A 1-byte type is therefore unsigned even with signtype "signed__", and a 2-byte type
        // without signtype is signed.
        if (isUnsignedByMetadata()) {
            unsigned = true;
        } else if (numBytes == 1) {
            unsigned = true;
        } else {
            unsigned = false;
        }

        // For floating-point data the sign decision is ignored and code 4 is returned.
        if (integer) {
            if (unsigned) {
                return 3;
            } else {
                return 2;
            }
        } else {
            // float
            return 4;
        }
    }
    
    /**
     * Returns the slice order.
     *
     * @return
     */
    private String getOrientationOrder() {
        int[] indices = getDimensionIndices();
        
        // build order
        char[] order = new char[3];        
        // Each axis letter goes to its dimension position. For indices X=2, Y=1, Z=0 this gives
        // "ZYX".
        order[indices[0]] = 'X';
        order[indices[1]] = 'Y';
        order[indices[2]] = 'Z';
        
        // reverse it (going from inside out)
        StringBuffer sb = new StringBuffer(new String(order));
        // Reversal puts the fastest-varying (last) dimension first, so "ZYX" becomes "XYZ".
        return sb.reverse().toString();
    }

    /**
     * Returns the slice orientation sense (-/+).
     *
     * @return
     */
    private String getOrientationSense() {
        int[] indices = getDimensionIndices();
        
        // build sense
        char[] senseChars = new char[3];
        // Same placement as the order string, using each axis's step sign. A negative x step with
        // positive y and z, under indices X=2, Y=1, Z=0, gives "++-" before reversal.
        senseChars[indices[0]] = getOrientationSense(xSpaceAttributes).charAt(0);
        senseChars[indices[1]] = getOrientationSense(ySpaceAttributes).charAt(0);
        senseChars[indices[2]] = getOrientationSense(zSpaceAttributes).charAt(0);
                
        // reverse it (going from inside out)
        StringBuffer sb = new StringBuffer(new String(senseChars));
        // Reversed for the same reason as the order string, giving "-++" in the example.
        return sb.reverse().toString();
    }

    /**
     * Returns the orientation sense (-/+).
     *
     * @param attributes
     * @return
     */
    private String getOrientationSense(Map<String, String> attributes) {       
        // The axis's step attribute must be present; its string form is parsed as a double.
        String step = attributes.get(MINC1.ATT_SPACE_STEP).toString();
        double value = 0;
        if (StringUtils.isNotBlank(step)) {
            value = Double.valueOf(step);
        }

        // Only a strictly negative step gives "-"; a zero or blank step counts as "+".
        if(value < 0){
            return "-";
        }
        
        return "+";
    }
    
    /**
     * Returns the real maximums.
     *
     * @return
     */
    private double[] getRealMaxs() {
        // Stays null if the read fails.
        double[] realMaxs = null;

        Variable max = variables.get(MINC1.ATT_IMAGE_MAX);

        try {
            // Reads all entries of the image-max variable; readImage indexes them by slice number,
            // so it expects one entry per slice.
            Array arrayMax = max.read();
            long length = max.getSize();
            // Each entry is read as a float and then widened to double.
            realMaxs = new double[(int) length];
            for (int ctr = 0; ctr < length; ctr++) {
                double value = arrayMax.getFloat(ctr);
                realMaxs[ctr] = value;
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        return realMaxs;
    }

    /**
     * Returns the real minimums.
     *
     * @return
     */
    private double[] getRealMins() {
        // Same as getRealMaxs but for the image-min variable. The result is null when the read
        // fails; the error is only logged.
        double[] realMins = null;

        Variable min = variables.get(MINC1.ATT_IMAGE_MIN);

        try {
            Array arrayMin = min.read();
            long length = min.getSize();
            realMins = new double[(int) length];
            for (int ctr = 0; ctr < length; ctr++) {
                double value = arrayMin.getFloat(ctr);
                realMins[ctr] = value;
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        return realMins;
    }
    
    /**
     * Initialize data structures.
     */
    private void init() {        
        // New empty maps replace any left from a previous file; readHeader then refills them.
        xSpaceAttributes = new HashMap<>();
        ySpaceAttributes = new HashMap<>();
        zSpaceAttributes = new HashMap<>();
        imageAttributes = new HashMap<>();
        patientAttributes = new HashMap<>();
        studyAttributes = new HashMap<>();
        acquisitionAttributes = new HashMap<>();
        attributes = new HashMap<>();
        variables = new HashMap<>();

        // Keys are the variable names readHeader matches against. Putting the field maps
        // themselves here is what lets readHeader fill them.
        attributes.put(MINC1.ATT_XSPACE, xSpaceAttributes);
        attributes.put(MINC1.ATT_YSPACE, ySpaceAttributes);
        attributes.put(MINC1.ATT_ZSPACE, zSpaceAttributes);
        attributes.put(MINC1.ATT_IMAGE, imageAttributes);
        attributes.put(MINC1.ATT_PATIENT, patientAttributes);
        attributes.put(MINC1.ATT_STUDY, studyAttributes);
        attributes.put(MINC1.ATT_ACQUSITION, acquisitionAttributes);
    }
    
    /**
     * Read in image volume for future use.
     */
    private void readImage() {
        // Runs only while data is null, so the costly conversion happens at most once per
        // readHeader.
        if (data == null) {                        
            Variable image = variables.get(MINC1.ATT_IMAGE);
            ImageDimensions id = getImageDimensions();
            
            int numVoxelsSlice = id.getNumVoxelsSlice();
            int numSlices = id.getSlices();            

            ImageType it = getImageType().getNativeType();
            int numBytes = it.getNumBytesPerVoxel();
            int numType = it.getByteType();
            long mask = it.createBitMask();

            // need to incorporate slope and intercepts to set voxel values properly
            double[] realMins = getRealMins();
            // Per-slice real minima and maxima, used below to map each slice's raw range onto real
            // values.
            double[] realMaxs = getRealMaxs();
            
            // read in image for future use
            try {
                // The whole image variable is read in one call and then walked slice by slice in
                // storage order.
                Array imageArray = image.read();
                // Four bytes per voxel for the float output, in native order to match
                // getImageType.
                data = ByteBuffer.allocateDirect(id.getNumVoxelsVolume() * 4);
                data.order(ByteOrder.nativeOrder());
                FloatBuffer floatBuffer = data.asFloatBuffer();

                float max;
                float min;
                float value;
                float[] slice = new float[numVoxelsSlice];

                // read in voxels
                for (int ctrS = 0; ctrS < numSlices; ctrS++) {
                    // Raw minimum and maximum are tracked per slice, so each slice is scaled on
                    // its own.
                    max = -Float.MAX_VALUE;
                    min = Float.MAX_VALUE;
                    
                    // Same raw-value selection as getPreviewImage, by native byte count and type
                    // code, with the mask stripping sign extension from integer reads.
                    for (int ctr = 0; ctr < numVoxelsSlice; ctr++) {
                        if ((numBytes == 1) && ((numType == 3) || (numType == 2))) {
                            value = (float) (imageArray.getByte(ctr + (ctrS * numVoxelsSlice)) & mask);
                        } else if ((numBytes == 2) && ((numType == 3) || (numType == 2))) {
                            value = (float) (imageArray.getShort(ctr + (ctrS * numVoxelsSlice)) & mask);
                        } else if ((numBytes == 4) && ((numType == 3) || (numType == 2))) {
                            value = (float) (imageArray.getInt(ctr + (ctrS * numVoxelsSlice)) & mask);
                        } else if ((numBytes == 4) && (numType == 4)) {
                            value = imageArray.getFloat(ctr + (ctrS * numVoxelsSlice));
                        } else if ((numBytes == 8) && ((numType == 3) || (numType == 2))) {
                            value = (float) (imageArray.getLong(ctr + (ctrS * numVoxelsSlice)) & mask);
                        } else if ((numBytes == 8) && (numType == 4)) {
                            value = imageArray.getFloat(ctr + (ctrS * numVoxelsSlice));
                        } else {                            
                            value = 0;
                        }               
                        
                        if(value > max){
                            max = value;
                        }
                        
                        if(value < min){
                            min = value;
                        }
                        
                        slice[ctr] = value;
                    }                    
                                    
                    // convert
                    double diff = max - min;
                    // Defaults leave values unchanged when a slice is constant, which also avoids
                    // dividing by zero.
                    double dataScale = 1;
                    double dataScaleOffset = 0;
                    if(diff != 0){
                        // Maps the raw range [min, max] linearly onto [realMin, realMax]. Example:
                        // raw 0 to 4095 with real 0 to 1 gives scale 1/4095 and offset 0, so raw
                        // 4095 becomes 1.0. The scale and offset are rounded to float before use.
                        dataScale = (float) ((realMaxs[ctrS] - realMins[ctrS]) / diff);
                        dataScaleOffset = (float) (realMins[ctrS] - (min * dataScale));
                    }
                    
                    // apply scale and offset
                    for (int ctr = 0; ctr < numVoxelsSlice; ctr++) {
                        // Each voxel becomes value times scale plus offset, so the slice's raw
                        // minimum lands exactly on its real minimum.
                        slice[ctr] = (float) ((slice[ctr] * dataScale) + dataScaleOffset);
                    }

                    // Slices are appended in order, so slice ctrS occupies floats
                    // ctrS*numVoxelsSlice onward in data.
                    floatBuffer.put(slice);
                }
            } catch (IOException ex) {
                // On a read failure the error is logged and data keeps whatever buffer was
                // allocated before the failure.
                AppLogger.error(ex);
            }
        }
    }
}
