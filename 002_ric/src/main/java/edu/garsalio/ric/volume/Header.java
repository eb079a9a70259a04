package edu.garsalio.ric.volume;

import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.CompressionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.formats.analyze.AVW;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.formats.dicom.Item;
import edu.garsalio.ric.volume.formats.dicom.Parser;
import edu.garsalio.ric.volume.formats.dicom.Series;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class Header {

    /**
     * Common filename extensions for neuroimaging file formats. 
     */
    public static final List<String> COMMON_EXTENSIONS = CollectionUtilities.immutable("des", "hdr", "nii", "dcm", "img", "nii.gz", "hdr.gz");

    /**
     * Common filename extensions for neuroimaging file formats 
     * which have a separate file for storing the image data. 
     */
    public static final List<String> COMMON_EXTENSIONS_SEPARATE_FILE = CollectionUtilities.immutable("des", "hdr", "hdr.gz");

    /**
     * Common filename extensions for file formats valid for writing. 
     */
    public static final List<String> EXTENSIONS_VALID_FOR_WRITING = CollectionUtilities.immutable("des", "hdr", "nii");

    /**
     * Common filename extensions for file formats to skip when loading
     * in a directory of MRI image files. E.g., you wouldn't want to 
     * try reading in a roi file.
     */
    public static final List<String> SKIP_EXTENSIONS_FOR_READING = CollectionUtilities.immutable("roi.gz");

    /**
     * Reasons <em>why</em> a particular file extension is being skipped
     * for reading.
     */
    public static final List<String> SKIP_EXTENSIONS_FOR_READING_REASON = CollectionUtilities.immutable("This is a ROI file.  Use File > Load ROI or drag\n" + "this file from the Image Browser on to an\n" + "image of the same dimensions.");

    // keep a list of all formats loaded into Mango as plugins
    // by the ClassLoader 
    public static final Vector<ReadableHeader> LOADED_READABLE_FORMATS = new Vector<>();

    public static final Vector<WritableHeader> LOADED_WRITABLE_FORMATS = new Vector<>();

    public static List<String> getWritableHeaderFormatNames() {
        List<String> names = new ArrayList<>();

        for (WritableHeader format : LOADED_WRITABLE_FORMATS) {
            names.add(format.getPluginName());
        }

        return names;
    }

    public WritableHeader getWritableHeader(String name) {
        // The loaded plugin is reused only when it has the requested name and can also write;
        // otherwise a new instance is made.
        if (readable != null && readable.getPluginName().equals(name) && readable instanceof WritableHeader) {
            return (WritableHeader) readable;
        }

        return makeWritableHeader(name);
    }

    /**
     * Creates a new instance of the loaded writable format with the given plugin name.
     * 
     * @param name
     *            the plugin name
     * @return a new writable header, or null if no such format is loaded or it can't be instantiated
     */
    public static WritableHeader makeWritableHeader(String name) {
        WritableHeader wh = null;
        Enumeration<WritableHeader> en = LOADED_WRITABLE_FORMATS.elements();

        while (en.hasMoreElements()) {
            WritableHeader awh = en.nextElement();

            if (PluginManagerDialog.getPluginName(awh).equals(name)) {
                wh = awh;
                break;
            }
        }

        WritableHeader writableHeader = null;

        if (wh != null) {
            Class<?> c = wh.getClass();

            try {
                // Each call returns a new instance, so callers don't share state through the
                // registered one. On failure the error is logged and null is returned.
                writableHeader = (WritableHeader) c.newInstance();
            } catch (IllegalAccessException ex) {
                AppLogger.error(ex);
            } catch (InstantiationException ex) {
                AppLogger.error(ex);
            }
        }

        return writableHeader;
    }

    /**
     * Finds the plugin name of the loaded writable format whose preferred
     * extension matches the extension of the given file (ignoring ".gz").
     * 
     * @param file
     *            the file to determine the format of
     * @return the plugin name, or null if none matches
     */
    public static String findWritableNameForExtension(File file) {
        String extension = FileUtilities.getFullExtension(file);

        // ".gz" is removed so "nii.gz" is looked up as "nii"; the first loaded format whose
        // preferred extension contains it wins.
        if (extension.indexOf(".gz") != -1) {
            extension = extension.substring(0, extension.indexOf(".gz"));
        }

        Vector<WritableHeader> formats = LOADED_WRITABLE_FORMATS;

        Iterator<WritableHeader> it = formats.iterator();

        while (it.hasNext()) {
            WritableHeader wh = it.next();

            if (wh.getPreferredFileExtension().indexOf(extension) != -1) {
                return wh.getPluginName();
            }
        }

        return null;
    }

    /**
     * The threshold for determining whether slice spacing is
     * constant across slices.  For example, if a value of 0.05 (5%)
     * is declared, then spacing values differing within 5% of one
     * another are considered not meaningfully different.
     */
    public static final double SLICE_SPACING_THRESHOLD = 0.05;

    public static final double VARIABLE_SPACING_FACTOR = 3.0;

    public static final double VOLUME_TIMING_THRESHOLD = 0.05;

    public static final int DICOM_SEARCH_SUBFOLDER_LIMIT = 4;

    public static final int ORIENTATION_CERTAINTY_HIGH = 2;

    public static final int ORIENTATION_CERTAINTY_LOW = 1;

    public static final int ORIENTATION_CERTAINTY_UNKNOWN = 0;

    public static final String DICOMDIR = "DICOMDIR";

    private Coordinate origin, originOriginal;

    private ImageDescription imageDescription;

    private ImageDimensions imageDimensions;

    private ImageIntent imageIntent;

    private ImageRange imageRange;

    private ImageType imageType;

    private ReadableHeader readable;

    private String orientation;

    private URI imageFile;

    private VoxelDimensions voxelDimensions;

    private boolean oldReadableWarned;

    private int orientationCertainty;

    public Header() {
    }

    public Header(File aFile) throws InvalidHeaderException {
        this(aFile.toURI());
    }

    public Header(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions) {
        this(newImageType, newImageDimensions, newVoxelDimensions, null);
    }

    public Header(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions, ImageRange newImageRange) {
        setValues(newImageType, newImageDimensions, newVoxelDimensions);

        if (newImageRange == null) {
            imageRange = new ImageRange(0, 0, 0, 0);
            // Scale arrays hold one value per slice across all volumes, e.g. 30 slices × 4
            // timepoints gives 120 entries.
            imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 1);
            imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 0);
        } else {
            imageRange = newImageRange;

            int numScaleVals = newImageDimensions.getSlices() * newImageDimensions.getTimepoints();

            if (imageRange.hasGlobalDataScaleSlope()) {
                // expand the global slope to one value per slice
                imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), imageRange.getDataScaleSlopes()[0]);
            } else {
                // missing or mismatched slopes fall back to raw values
                if (imageRange.getDataScaleSlopes() == null || imageRange.getDataScaleSlopes().length != numScaleVals) {
                    imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 1);
                }
            }

            if (imageRange.hasGlobalDataScaleIntercept()) {
                // expand the global intercept to one value per slice
                imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), imageRange.getDataScaleIntercepts()[0]);
            } else {
                // missing or mismatched intercepts fall back to raw values
                if (imageRange.getDataScaleIntercepts() == null || imageRange.getDataScaleIntercepts().length != numScaleVals) {
                    imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 0);
                }
            }
        }

        // setValues never sets either origin, so a header built this way always starts with both
        // origins at (0, 0, 0).
        if (origin == null) {
            origin = new Coordinate(0, 0, 0);
        }

        if (originOriginal == null) {
            originOriginal = new Coordinate(0, 0, 0);
        }

        imageIntent = new ImageIntent();
        imageDescription = new ImageDescription();
    }

    public Header(URI aFile) throws InvalidHeaderException {
        readFile(aFile, null);
    }

    /**
     * Clear all elements of this Header object.
     */
    public void clear() {
        // originOriginal, orientationCertainty and the plugin warning flag keep their values.
        imageDimensions = null;
        voxelDimensions = null;
        imageType = null;
        imageRange = null;
        imageIntent = null;
        imageDescription = null;
        origin = null;
        orientation = null;
        imageFile = null;

        readable = null;
    }

    /**
     * Create a Header representation using the given DICOM headers.
     * 
     * @param dicoms
     *            an array of DICOM header objects
     * @throws InvalidHeaderException
     *             if this Header can not be created from the data
     * @throws IOException
     */
    public void createFromDICOMHeaders(DICOM[] dicoms) throws InvalidHeaderException, IOException {
        Series dcm = new Series();
        // The first header is the reference for the series. The list is a resizable copy, since
        // Arrays.asList alone is fixed-size and writes through to the caller's array.
        dcm.buildDCM(dicoms[0], new ArrayList<>(Arrays.asList(dicoms)));
        buildFromReadable(dcm);
    }

    /**
     * Create a Header representation using the given DICOM files
     * 
     * @param files
     *            an array of DICOM files
     * @throws InvalidHeaderException
     *             if this Header can not be created from the data
     * @throws IOException
     */
    public void createFromDICOMFiles(URI[] files) throws IOException, InvalidHeaderException {
        List<URI> uris = new ArrayList<>();

        for (URI file : files) {
            uris.add(file);
        }

        Series dcm = new Series();
        // The first URI is the reference for the series, so files must not be empty.
        dcm.buildDICOMFromURIs(uris.get(0), uris);

        buildFromReadable(dcm);
    }

    public String getAllDescriptiveData(int sliceNum) {
        String des;
        des = imageDescription.getAllID() + " " + imageDescription.getStudyDateString() + " " + imageDescription.getDescription();

        if (des != null) {
            des = des.trim();
        }

        return des;
    }

    /**
     * Each volume gets the sum of the durations before it, so durations {2, 3, 4} give start times
     * {0, 2, 5}. The last duration adds to no entry.
     */
    public float[] getCumulativeTimes() {
        float[] cumulativeTimes = null;
        float[] volumeTimes = null;

        if (readable != null) {
            volumeTimes = readable.getVoxelDimensions().getVariableTiming();

            if (volumeTimes != null) {
                cumulativeTimes = new float[volumeTimes.length];

                float totalTime = 0;

                for (int ctr = 0; ctr < volumeTimes.length; ctr++) {
                    cumulativeTimes[ctr] = totalTime;
                    totalTime += volumeTimes[ctr];
                }
            }
        }

        return cumulativeTimes;
    }

    public float[] getDataScaleIntercepts() {
        return imageRange.getDataScaleIntercepts();
    }

    public float[] getDataScaleSlopes() {
        return imageRange.getDataScaleSlopes();
    }

    public double getDisplayMax() {
        return imageRange.getDisplayMax();
    }

    public double getDisplayMin() {
        return imageRange.getDisplayMin();
    }

    public ImageDescription getImageDescription() {
        return imageDescription;
    }

    public ImageDimensions getImageDimensions() {
        return imageDimensions;
    }

    public URI getImageFile() {
        return imageFile;
    }

    public String getImageFilename() {
        return FileUtilities.getName(imageFile);
    }

    public ImageIntent getImageIntent() {
        return imageIntent;
    }

    public double getImageMax() {
        return imageRange.getImageMax();
    }

    public double getImageMin() {
        return imageRange.getImageMin();
    }

    public ImageRange getImageRange() {
        return imageRange;
    }

    public ImageType getImageType() {
        return imageType;
    }

    public String getLoadedHeaderType() {
        if (readable != null) {
            if (StringUtils.isNotBlank(imageDescription.getImageTypeDescription())) {
                return readable.getPluginName() + " (" + imageDescription.getImageTypeDescription() + ")";
            } else {
                return readable.getPluginName();
            }
        } else {
            return "None";
        }
    }

    public boolean isLoadedHeadertypeWritable() {
        if (readable != null && readable instanceof WritableHeader) {
            return true;
        }

        return false;
    }

    public URI[] getMultiImageFiles() {
        if (readable != null) {
            return readable.getImageDescription().getAssociatedFiles();
        }

        return null;
    }

    public int[] getMultiImageOffsets() {
        if (readable != null) {
            return readable.getImageDimensions().getImageOffsets();
        }

        return null;
    }

    public boolean isNIFTI() {
        return readable instanceof NIFTI;
    }

    public boolean isAVW() {
        return readable instanceof AVW;
    }

    public NIFTI getNIFTIObject() {
        if (isNIFTI()) {
            return (NIFTI) readable;
        } else {
            return null;
        }
    }

    public int getOrientationCertainty() {
        return orientationCertainty;
    }

    public String getOrientationString() {
        return orientation;
    }

    public Coordinate getOrigin() {
        return origin;
    }

    public Coordinate getOriginOriginal() {
        return originOriginal;
    }

    public ReadableHeader getReadable() {
        return readable;
    }

    public float[] getSliceSpacing() {

        if (readable != null) {
            return readable.getVoxelDimensions().getVariableSpacing();
        }

        return null;
    }

    public String getTimeUnitString() {
        int unit = voxelDimensions.getTemporalUnit();
        String unitStr = null;

        // temporal unit codes: 8 = seconds, 16 = milliseconds, 24 = microseconds
        if (unit == 8) {
            unitStr = "s";
        } else if (unit == 16) {
            unitStr = "ms";
        } else if (unit == 24) {
            unitStr = "\u03BCs";
        } else {
            // Codes other than 8, 16 and 24, including an unset unit, are shown as seconds.
            unitStr = "s";
        }

        return unitStr;
    }

    public int getVolumeSizeBytes() {
        // This is int arithmetic, so it wraps past Integer.MAX_VALUE bytes.
        return imageDimensions.getNumVoxelsVolume() * imageType.getNumBytesPerVoxel();
    }

    public int getVolumeSizeVoxels() {
        return imageDimensions.getNumVoxelsVolume();
    }

    public float[] getVolumeTiming() {
        if (readable != null) {
            return readable.getVoxelDimensions().getVariableTiming();
        }

        return null;
    }

    public VoxelDimensions getVoxelDimensions() {
        return voxelDimensions;
    }

    public boolean hasExtension(int code) {
        if (isNIFTI()) {
            int flag = getNIFTIObject().getExtensionFlag();

            return flag == code;
        } else {
            return false;
        }
    }

    public boolean isMultiFileFormat() {
        // A single offset still counts as a single-file image; more than one offset is needed.
        return readable != null && readable.getImageDimensions().getImageOffsets() != null && readable.getImageDimensions().getImageOffsets().length > 1;
    }

    public boolean isValid() {
        return isValid(null);
    }

    public boolean isVariableSliceSpacing() {
        double diffProportion;

        float[] sliceSpacing = getSliceSpacing();

        if (sliceSpacing != null) {
            for (int ctr = 1; ctr < sliceSpacing.length; ctr++) {
                // check for proportional difference in values
                diffProportion = (Math.abs(sliceSpacing[ctr] - sliceSpacing[ctr - 1]) / Math.abs(sliceSpacing[ctr]));

                if (diffProportion > SLICE_SPACING_THRESHOLD) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isVariableVolumeTiming() {
        double diffProportion;
        float[] volumeTimes = getVolumeTiming();

        if (volumeTimes != null) {
            for (int ctr = 1; ctr < volumeTimes.length; ctr++) {
                // Zero durations are skipped so the division below never divides by zero.
                if (volumeTimes[ctr] != 0) {
                    // check for proportional difference in values
                    diffProportion = Math.abs((volumeTimes[ctr] - volumeTimes[ctr - 1]) / volumeTimes[ctr]);

                    if (diffProportion > VOLUME_TIMING_THRESHOLD) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public URI readFile(File headerFile) throws InvalidHeaderException {
        return readFile(headerFile.toURI());
    }

    /*
     * Sets default data scales (1.0f for slope, 0.0f for intercept)
     * for the given number of data points.
     *
     * @param numPoints - the number of data points in scale values arrays
     */
    public void setGlobalDefaultDataScales(int numPoints) {
        imageRange.setGlobalDataScaleSlope(numPoints, 1);
        imageRange.setGlobalDataScaleIntercept(numPoints, 0);
    }

    public void setImageDescription(String description) {
        imageDescription.setDescription(description);
    }

    public void setImageFile(File aFile) {
        imageFile = aFile.toURI();
    }

    public void setImageFile(URI aFile) {
        imageFile = aFile;
    }

    /**
     * Copies the orientation of the specified NIFTI object
     * as the orientation of this Header.
     * A note of caution: using this method creates a new
     * NIFTI object that replaces the previous
     * ReadableHeader object in this Header.
     */
    public void copyNIFTIOrientation(NIFTI nifti) {
        NIFTI niftiNew = new NIFTI();
        niftiNew.setOrientation(nifti);
        readable = niftiNew;
    }

    public void setOrientation(String aOrientation) {
        orientation = aOrientation;
    }

    public void setOrientationCertainty(int val) {
        orientationCertainty = val;
    }

    public void setOrigin(Coordinate origin) {
        // The coordinate is copied, so later changes to the caller's object do not reach this
        // header.
        this.origin = new Coordinate(origin);
    }

    public void setOriginOriginal(Coordinate origin) {
        originOriginal = new Coordinate(origin);
    }

    @Override
    public String toString() {
        if (readable != null) {
            return readable.toString();
        }

        return "";
    }

    /**
     * Loads the header <code>headerFile</code> and throws an exception
     * for errors.
     */
    private URI readFile(URI headerFile) throws InvalidHeaderException {
        return readFile(headerFile, null);
    }

    public static String detectHeaderType(File headerFile) {
        return detectHeaderType(headerFile.toURI());
    }

    /**
     * Loads the header <code>headerFile</code> and throws an exception
     * for errors.
     * 
     * @param tempDir
     *            the temporary directory to extract to
     */
    public URI readFile(File headerFile, File tempDir) throws InvalidHeaderException {
        String loadedFormatName = detectHeaderType(headerFile);
        readReadableFile(headerFile.toURI(), loadedFormatName, tempDir);

        return headerFile.toURI();
    }

    public URI readFile(URI headerFile, File tempDir) throws InvalidHeaderException {
        String loadedFormatName = detectHeaderType(headerFile);
        readReadableFile(headerFile, loadedFormatName, tempDir);

        return headerFile;
    }

    private static String detectHeaderType(URI headerFile) {
        String loadedFormatName = null;

        if (FileUtilities.uriIsFile(headerFile)) {
            // The first registered plugin that claims the file wins, so registration order decides
            // between overlapping formats.
            for (ReadableHeader rh : LOADED_READABLE_FORMATS) {
                if (rh.isThisFormat(new File(headerFile))) {
                    loadedFormatName = rh.getPluginName();

                    break;
                }
            }
        } else {
            // For a URI that is not a local file only the name is available, so the format is
            // chosen by extension.
            String name = FileUtilities.getName(headerFile);
            boolean usesGZIPExtension = CompressionUtilities.usesGZIPFileExtension(headerFile.toString());

            if (name.indexOf('.') != -1) {
                // The extension starts at the first dot, so "scan.nii.gz" gives ".nii.gz", and
                // ".nii" once the gzip suffix is removed.
                String ext = name.substring(name.indexOf('.'));

                if (usesGZIPExtension) {
                    ext = ext.substring(0, ext.lastIndexOf('.'));
                }

                if (LOADED_READABLE_FORMATS.size() > 0) {
                    for (ReadableHeader rh : LOADED_READABLE_FORMATS) {
                        // A format matches when its preferred extension occurs anywhere in the
                        // remaining extension; the first match wins.
                        if (ext.indexOf(rh.getPreferredFileExtension()) != -1) {
                            loadedFormatName = rh.getPluginName();

                            break;
                        }
                    }
                }
            } else {
                // A name without a dot is taken as DICOM.
                loadedFormatName = "DICOM";
            }
        }

        // With no match the DICOM plugin is assumed, so it must be among the loaded formats.
        if (StringUtils.isBlank(loadedFormatName)) {
            loadedFormatName = "DICOM";
        }

        return loadedFormatName;
    }

    // readable header loading 
    private void readReadableFile(URI file, String loadedFormatName, File tempDir) throws InvalidHeaderException {
        Enumeration<ReadableHeader> formats = LOADED_READABLE_FORMATS.elements();
        ReadableHeader readable = null;

        while (formats.hasMoreElements()) {
            ReadableHeader temp = formats.nextElement();

            // This loop has no break, so the last registered plugin with this name is used.
            if (temp.getPluginName().equals(loadedFormatName)) {
                readable = temp;
            }
        }

        // The existence check comes before any instance is created, so a missing file never
        // reaches a plugin.
        if (!FileUtilities.exists(file)) {
            throw new InvalidHeaderException("File doesn't exist!");
        }

        Class<?> c = readable.getClass();

        try {
            // The registered plugin only supplies the class; each read gets a fresh instance, so
            // the registered instance is never the one that reads. The plugin class needs an
            // accessible no-argument constructor.
            readable = (ReadableHeader) c.newInstance();
            readable.readHeader(file, tempDir);
        } catch (InstantiationException ex) {
            throw new InvalidHeaderException(ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            throw new InvalidHeaderException(ex.getMessage(), ex);
        } catch (Exception ex) {
            // Only errors from the read itself are logged here; the reflection failures above are
            // only wrapped.
            AppLogger.error(ex);
            throw new InvalidHeaderException(ex.getMessage(), ex);
        }

        buildFromReadable(readable);
    }

    private void buildFromReadable(ReadableHeader readable) {
        this.readable = readable;
        imageDimensions = readable.getImageDimensions();
        voxelDimensions = readable.getVoxelDimensions();
        imageType = readable.getImageType();
        imageIntent = new ImageIntent();
        imageRange = readable.getImageRange();
        imageDescription = readable.getImageDescription();
        orientation = readable.getOrientation();
        origin = readable.getOrigin();
        // A separate Coordinate keeps the original origin apart from the origin object shared with
        // the readable.
        originOriginal = new Coordinate(origin);
        orientationCertainty = readable.getOrientationCertainty();
        imageFile = readable.getImageFile();

        // if for some reason the data scale slopes and intercepts are null
        // set slope/intercept values corresponding to raw values
        if (imageRange.getDataScaleSlopes() == null) {
            imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices() * imageDimensions.getTimepoints(), 1);
        }

        if (imageRange.getDataScaleIntercepts() == null) {
            imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices() * imageDimensions.getTimepoints(), 0);
        }
    }

    /**
     * Determine whether this Header object has sufficient values to
     * write out a complete header. Errors encountered while checking will be
     * accumulated on <code>buf</code>.
     */
    protected boolean isValid(StringBuffer buf) {
        // Checks run in order and stop at the first failure, so buf only collects messages up to
        // the first invalid part. A non-empty image file path is also required.
        if (imageDimensions != null && imageDimensions.isValid(buf)) {
            if (voxelDimensions != null && voxelDimensions.isValid(buf)) {
                if (imageType != null && imageType.isValid(buf)) {
                    return imageFile != null && imageFile.getPath().length() > 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    protected void anonymize() {
        imageDescription.anonymize();
    }

    /**
     * Dimensions, type, range, intent and description are cloned. The readable and the image file
     * URI are shared with this header.
     */
    protected Header copy() {
        Header hdr = new Header();

        try {
            hdr.imageDimensions = (ImageDimensions) imageDimensions.clone();
            hdr.voxelDimensions = (VoxelDimensions) voxelDimensions.clone();
            hdr.imageType = (ImageType) imageType.clone();
            hdr.imageRange = (ImageRange) imageRange.clone();
            hdr.imageIntent = (ImageIntent) imageIntent.clone();
            hdr.imageDescription = (ImageDescription) imageDescription.clone();
            hdr.origin = new Coordinate(origin);
            hdr.orientation = orientation;
            hdr.imageFile = imageFile;
            hdr.orientationCertainty = orientationCertainty;
            hdr.readable = readable;
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }

        return hdr;
    }

    protected Header copyAndReplace(ImageType it, ImageRange ir) {
        Header hdr = copy();
        // The given type and range are used as passed, without cloning.
        hdr.imageType = it;
        hdr.imageRange = ir;

        return hdr;
    }

    private void setValues(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions) {
        // Existing parts are updated in place; missing ones are cloned, so the caller's objects
        // are never held directly.
        if (imageType != null) {
            imageType.setValues(newImageType);
        } else {
            try {
                imageType = (ImageType) newImageType.clone();
            } catch (CloneNotSupportedException ex) {
                AppLogger.error(ex);
            }
        }

        if (imageDimensions != null) {
            imageDimensions.setValues(newImageDimensions);
        } else {
            try {
                imageDimensions = (ImageDimensions) newImageDimensions.clone();
            } catch (CloneNotSupportedException ex) {
                AppLogger.error(ex);
            }
        }

        if (voxelDimensions != null) {
            voxelDimensions.setValues(newVoxelDimensions);
        } else {
            try {
                voxelDimensions = (VoxelDimensions) newVoxelDimensions.clone();
            } catch (CloneNotSupportedException ex) {
                AppLogger.error(ex);
            }
        }
    }

    private static double getSmallestSliceSpacing(float[] sliceSpacing) {
        // A null or empty array returns Double.MAX_VALUE.
        double spacing = Double.MAX_VALUE;

        if (sliceSpacing != null) {
            for (float element : sliceSpacing) {
                if (element < spacing) {
                    spacing = element;
                }
            }
        }

        return spacing;
    }

    /**
     * Estimates how many volumes of the shortest duration fit in the total time. E.g. durations
     * {2, 2, 1} total 5 with a shortest of 1, giving 5; with numVolsVal 3 the limit is 9, so 5 is
     * returned. A null array makes the ratio -1 / Double.MAX_VALUE, which rounds up to 0, so 0 is
     * returned.
     */
    public static int calculateNumVolumesForVariableTiming(float[] volumeTiming, int numVolsVal) {
        int numVolsTemp;

        int numVols = numVolsVal;

        double timeAcrossVols = getRealTimeAcrossVolumes(volumeTiming);
        double smallestTime = getSmallestVolumeTiming(volumeTiming);
        numVolsTemp = (int) Math.ceil(timeAcrossVols / smallestTime);

        // avoid inflating number of volumes figure by too much
        if (numVolsTemp <= (numVols * VARIABLE_SPACING_FACTOR)) {
            numVols = numVolsTemp;
        }

        return numVols;
    }

    protected static void addReadableHeader(ReadableHeader rh) {
        LOADED_READABLE_FORMATS.add(rh);
    }

    protected static void addWritableHeader(WritableHeader wh) {
        LOADED_WRITABLE_FORMATS.add(wh);
    }

    /**
     * Spacing is stored volume by volume, so slice s of timepoint t is at s + numSlices × t. The
     * array needs at least numSlices × numTimepoints entries.
     */
    protected static boolean checkSliceSpacingAcrossTimepoints(float[] spacing, int numSlices, int numTimepoints) {
        float first;

        for (int ctr = 0; ctr < numSlices; ctr++) {
            first = spacing[ctr];

            for (int ctrT = 1; ctrT < numTimepoints; ctrT++) {
                if (first != spacing[ctr + (numSlices * ctrT)]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each of the first numSlices spacings is divided by the smallest spacing in the whole array,
     * e.g. {2, 4, 3} gives {1, 2, 1.5}. spacing must hold at least numSlices entries.
     */
    protected static float[] convertSliceSpacingToRatios(float[] spacing, int numSlices) {
        float[] ratios = null;

        if (spacing != null) {
            ratios = new float[numSlices];

            double smallestSpacing = getSmallestSliceSpacing(spacing);

            for (int ctr = 0; ctr < ratios.length; ctr++) {
                ratios[ctr] = (float) (spacing[ctr] / smallestSpacing);
            }
        }

        return ratios;
    }

    protected static double getRealTimeAcrossVolumes(float[] volumeTiming) {
        if (volumeTiming != null) {
            double time = 0;

            for (float element : volumeTiming) {
                time += element;
            }

            return time;
        } else {
            // -1 marks missing timing, since any real total is at least zero.
            return -1;
        }
    }

    public static double getSmallestVolumeTiming(float[] volumeTiming) {
        // A null or empty array returns Double.MAX_VALUE.
        double time = Double.MAX_VALUE;

        if (volumeTiming != null) {
            for (float element : volumeTiming) {
                if (element < time) {
                    time = element;
                }
            }
        }

        return time;
    }

    /**
     * Computes the absolute spacing between consecutive slice positions within each volume.
     * The last slice of each volume reuses the spacing before it.
     * 
     * @return the spacing per position, or null if the positions don't divide into volumes
     *         or change direction within a volume
     */
    public static float[] makeSliceSpacing(float[] positions, int numSlicesPerVolume) {
        // E.g. positions {0, 2, 5} with 3 slices per volume give {2, 3, 3}.
        float[] sliceSpacing = null;

        if (numSlicesPerVolume > 1 && positions != null && positions.length % numSlicesPerVolume == 0) {
            sliceSpacing = new float[positions.length];
            int numTimepoints = positions.length / numSlicesPerVolume;

            for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
                // The direction is checked only within a volume, since lastDiff starts again for
                // each volume.
                float lastDiff = 0;

                for (int ctr = 0; ctr < numSlicesPerVolume; ctr++) {
                    int offset = ctrT * numSlicesPerVolume + ctr;

                    if (ctr == numSlicesPerVolume - 1) {
                        sliceSpacing[offset] = sliceSpacing[offset - 1];
                    } else {
                        float diff = positions[offset + 1] - positions[offset];

                        // A zero step has sign 0, so repeated positions also make the result null.
                        if (ctr > 0 && Math.signum(diff) != Math.signum(lastDiff)) {
                            return null;
                        }

                        lastDiff = diff;
                        sliceSpacing[offset] = Math.abs(diff);
                    }
                }
            }
        }

        return sliceSpacing;
    }

    public static TreeMap<String, Vector<DICOM>> readDICOMFolder(File dir) throws IOException {
        TreeMap<String, Vector<DICOM>> map = new TreeMap<>();
        doReadDICOMFolder(dir, map);

        return map;
    }

    public static File scanForDICOMDIR(File dir) {
        File[] files = dir.listFiles();

        if (files != null) {
            for (File file : files) {
                // The name is matched ignoring case.
                if (file.getName().equalsIgnoreCase(DICOMDIR)) {
                    return file;
                }
            }
        }

        return null;
    }

    private static void doReadDICOMFolder(File dir, TreeMap<String, Vector<DICOM>> map) throws IOException {
        doReadDICOMFolder(dir, map, 0);
    }

    /**
     * Read the specified DICOM folder. <code>dir</code> must be a valid
     * directory and this will search subfolders up to the maximum number of
     * levels as defined by Header.DICOM_SEARCH_SUBFOLDER_LIMIT.
     * 
     * @param dir
     *            the folder containing DICOM files
     * @param map
     *            the TreeMap that the DICOM objects will be stored in. These
     *            DICOM objects will be indexed by the parent folder path
     *            followed by the sessionID and volumeID.
     * @throws IOException
     *             if there was an I/O problem during the reading
     */
    public static void doReadDICOMFolder(File dir, TreeMap<String, Vector<DICOM>> map, int levelVal) throws IOException {
        File[] files;
        Parser tempIO;
        List<Item> elements;
        DICOM tempDicom;
        String key;
        Vector<DICOM> value;
        int level = levelVal;

        // avoid getting caught or taking too long due to infinite loops
        if (++level > DICOM_SEARCH_SUBFOLDER_LIMIT) {
            return;
        }

        if (dir.isDirectory()) {
            files = dir.listFiles(Series.DICOM_FILE_FILTER);

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // call recursively
                        doReadDICOMFolder(file, map, level);
                    } else {
                        // create a temporary parser and read header
                        tempIO = new Parser(true);

                        elements = tempIO.parse(file.toURI());

                        if (elements != null && elements.size() > 0) {
                            tempDicom = new DICOM();
                            tempDicom.addElements(elements);
                            tempDicom.setImageFile(file.toURI());

                            key = tempDicom.getSessionID() + tempDicom.getVolumeID();

                            // Files whose session and volume IDs are both empty are skipped.
                            if (key != null && !key.equals("")) {
                                // group series per containing folder
                                key = file.getParent() + key;

                                if (map.containsKey(key)) {
                                    value = map.get(key);
                                    value.add(tempDicom);
                                } else {
                                    value = new Vector<>();
                                    value.add(tempDicom);
                                    map.put(key, value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected String getAllImageID(int sliceNum) {
        return imageDescription.getAllID();
    }

    protected String getAllImageTime(int sliceNum) {
        return imageDescription.getStudyDateString();
    }

    protected String getImageDescription(int sliceNum) {
        return imageDescription.getDescription();
    }

    protected double getRealTimeOffset(int volIndex) {
        float[] times;

        // With variable timing the offset is the cumulative start time, and -1 for an index past
        // the last volume. Otherwise it is TR × index.
        if (isVariableVolumeTiming()) {
            times = getCumulativeTimes();

            if (volIndex < times.length) {
                return times[volIndex];
            } else {
                return -1;
            }
        } else {
            return (voxelDimensions.getTR() * volIndex);
        }
    }

    protected boolean canBeSaved() {
        return readable instanceof WritableHeader;
    }

    /**
     * Set the display min/max.
     * 
     * @param max
     *            the max display
     * @param min
     *            the min display
     */
    protected void setDisplayMaxMin(double max, double min) {
        imageRange.setDisplayMax(max);
        imageRange.setDisplayMin(min);
    }

    /**
     * Set the image min/max.
     * 
     * @param max
     *            the max image value
     * @param min
     *            the min image value
     */
    protected void setImageMaxMin(double max, double min) {
        imageRange.setImageMax(max);
        imageRange.setImageMin(min);
    }

    /**
     * Set the offsets for image min/max.
     * 
     * @param maxOffset
     *            the file offset for the image max value
     * @param minOffset
     *            the file offset for the image min value
     */
    protected void setImageMaxMinOffsets(long maxOffset, long minOffset) {
        imageRange.setImageMaxOffset(maxOffset);
        imageRange.setImageMinOffset(minOffset);
    }

    protected void unsetMultiFileFormat() {
        // Afterwards isMultiFileFormat returns false.
        if (readable != null) {
            readable.getImageDescription().setAssociatedFiles(null);
            readable.getImageDimensions().setImageOffsets(null);
        }
    }

    /**
     * Based on the image format, determines whether the image is RGB or not.
     * 
     * @return <code>true</code> if the image is RGB or an RGB palette image,
     *         <code>false</code> if not
     */
    public boolean isRGB() {
        // byte type 6 is 24-bit RGB
        return imageType.getByteType() == 6 || imageType.isRGBPalette();
    }

    /**
     * Return the metadata for the specified slice if available
     * 
     * @param slice
     *            the slice number (zero based)
     * @return the metadata for the specified slice if available. Otherwise,
     *         null will be returned.
     */
    public String getSliceMetadata(int slice, int seriesPoint) {
        // After one failure the flag stops all later calls to the plugin here and in
        // getSliceAnnotation, so the warning is logged once per header.
        if (readable != null && !oldReadableWarned) {
            try {
                return readable.getSliceMetadata(slice, seriesPoint);
            } catch (AbstractMethodError | NoSuchMethodError err) {
                oldReadableWarned = true;
                AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Return annotation data associated with the specified slice, if available.
     * 
     * @param slice
     *            the slice number (zero based)
     * @return the annotation data, or an empty array if none is available
     */
    public short[] getSliceAnnotation(int slice, int seriesPoint) {
        if (readable != null && !oldReadableWarned) {
            try {
                return readable.getSliceAnnotation(slice, seriesPoint);
            } catch (AbstractMethodError | NoSuchMethodError err) {
                oldReadableWarned = true;
                AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
            }
        }

        // Callers get an empty array rather than null when no annotation is available.
        return CollectionUtilities.EMPTY_SHORT_ARRAY;
    }
}
