/*
 * Builds DICOM header bytes for PET volumes under one fixed SOP class UID, and recognizes files by
 * finding that UID near the start of the file. The public writeHeader makes one header with fresh
 * identifiers. writeSeriesHeaders makes one header per timepoint; these share one set of UIDs,
 * series number, accession number and timestamp, while the image number counts up. Both hand off
 * to the private writeHeader, which appends elements to a Vector of Items in call order and passes
 * the list to makeHeader for the bytes. Element values come either from the image description's
 * stored DICOM items (createTag) or from dimensions, voxel sizes, ranges and orientation computed
 * here (createExplicitTag); the capability methods report little-endian, uncompressed, 2-byte
 * output.
 */
package edu.garsalio.ric.volume.formats.dicom;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.ByteUtilities;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDescription;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.WritableHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.vecmath.Vector3d;

public class ExportableSOPClassPET extends ExportableSOPClass implements WritableHeader {
    /**
     * Written as the modality element of every header produced by this class.
     */
    public static final String MODALITY = "PT";

    public static final String NAME = "DICOM (PET)";

    /**
     * Returned by getSOPClass for every image type, written into both the media-stored and the
     * main SOP class UID elements, and searched for by isThisFormat.
     */
    public static final String SOP_CLASS_ENHANCED_PET = "1.2.840.10008.5.1.4.1.1.130";

    /**
     * No compression path exists here: the headers always record lossy image compression as "00"
     * and pass a fixed transfer syntax UID to makeHeader.
     */
    public boolean canCompress() {
        return false;
    }

    public File formatImageFile(final File headerFile) {
        // The header and image files are the same
        return headerFile;
    }

    /**
     * No minimum version, version or plugin URL is reported; these methods return null, so callers
     * must allow for null.
     */
    @Override
    public String getMinimumVersionSupported() {
        return null;
    }

    @Override
    public String getPluginName() {
        return NAME;
    }

    @Override
    public URL getPluginURL() {
        return null;
    }

    @Override
    public String getSOPClass(final ImageType imageType) {
        return SOP_CLASS_ENHANCED_PET;
    }

    /**
     * Maps image type code 3 to a single size of 2 bytes per voxel; type 2 and every other code
     * get null. getSupportedTypesForBytes holds the reverse mapping.
     */
    public int[] getSupportedBytesForType(final int type) {
        if (type == 2) {
            return null;
        }

        if (type == 3) {
            final int i[] = new int[1];
            i[0] = 2;
            return i;
        }

        return null;
    }

    public String[] getSupportedOrientations() {
        return CollectionUtilities.EMPTY_STRING_ARRAY;
    }

    /**
     * Reverse of getSupportedBytesForType: only 2 bytes per voxel yields type code 3, while 1 byte
     * and every other count give null.
     */
    public int[] getSupportedTypesForBytes(final int numBytes) {
        if (numBytes == 1) {
            return null;
        }

        if (numBytes == 2) {
            final int i[] = new int[1];
            i[0] = 3;
            return i;
        }

        return null;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public boolean hasNewerVersion() {
        return false;
    }

    /**
     * Little-endian only; writeHeader always passes the same transfer syntax UID to makeHeader and
     * offers no big-endian choice.
     */
    public boolean isSupportedBigEndian() {
        return false;
    }

    public boolean isSupportedDataScaleIntercept() {
        return true;
    }

    public boolean isSupportedDataScaleSlope() {
        return true;
    }

    public boolean isSupportedLittleEndian() {
        return true;
    }

    /**
     * Only one data scale per image is declared, yet writeHeader reads the slope and intercept
     * arrays at a per-timepoint offset, so those arrays need at least seriesIndex * slices + 1
     * entries.
     */
    public boolean isSupportedMultipleDataScales() {
        return false;
    }

    @SuppressWarnings("resource")
    @Override
    public boolean isThisFormat(final File file) {
        // The base class check runs first, so the byte scan below only runs on files that check
        // already accepts.
        if (!super.isThisFormat(file)) {
            return false;
        }

        BufferedInputStream fileIn = null;

        // Only the first 256 bytes are scanned; a UID that first appears later in the file is not
        // found.
        final byte[] data = new byte[256];

        try {
            fileIn = FileUtilities.getInputStream(file.toURI(), false);
            FileUtilities.readFully(fileIn, data);

            // getBytes uses the platform default charset; the UID is plain digits and dots, so its
            // bytes match in ASCII-compatible charsets. Any occurrence counts, whichever element
            // holds it.
            final byte[] sopClass = SOP_CLASS_ENHANCED_PET.getBytes();
            if (ByteUtilities.indexOf(data, sopClass) != -1) {
                return true;
            }
            return false;

        }
        catch (final IOException ex) {
            // Read failures are logged and reported as "not this format" instead of being thrown.
            AppLogger.error(ex);
            return false;
        }
        finally {
            // A failure to close the stream only logs a warning and does not change the result
            // already returned.
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
            }
            catch (final IOException ex) {
                AppLogger.warn(ex);
            }
        }
    }

    /**
     * Returns false: this class produces header bytes only, and formatImageFile points the image
     * at the header file itself.
     */
    public boolean willWriteImage() {
        return false;
    }

    /**
     * Single-volume entry point: each call mints new study, series, frame-of-reference and
     * dimension-organization UIDs and asks for the next series and accession numbers. It writes
     * seriesIndex 0, so only the first timepoint's rescale entry is used.
     */
    public byte[] writeHeader(final ImageDimensions imageDimensions, final VoxelDimensions voxelDimensions, final ImageType imageType, final ImageRange imageRange,
            final ImageDescription imageDescription, final boolean compressionEnabled, final Coordinate dicomOrigin, final String orientation,
            final ImageTransform[] transforms, final File headerFile, final File imageFile, final ByteBuffer[] buffers, final File tempDir) throws VolumeIOException {
        // DICOM image header information
        final String instanceUID = DICOMUtils.createUID();
        final String seriesInstanceUID = DICOMUtils.createUID();
        final String frameOfRefInstanceUID = DICOMUtils.createUID();
        final String studySeriesId = studyNumber;
        final int seriesNumber = getNextSeriesNumber();
        final int imageNumber = getImageNumber();
        final String accessionNumber = getNextAccessionNumber();
        final String dimensionOrganizationUID = DICOMUtils.createUID();
        // One timestamp feeds the study and content date and time, so they always agree within a
        // header.
        final Date now = new Date();

        // instanceUID fills the study instance UID slot of the private writer; the SOP instance
        // UID is made separately inside it for each header.
        return writeHeader(headerFile, imageDimensions, voxelDimensions, imageType, imageRange, imageDescription, dicomOrigin, orientation, 0, instanceUID,
                seriesInstanceUID, frameOfRefInstanceUID, studySeriesId, seriesNumber, imageNumber, dimensionOrganizationUID, accessionNumber, now);
    }

    /**
     * Produces one header per timepoint, indexed by timepoint: 3 timepoints give data[0], data[1]
     * and data[2]. All headers share the UIDs, series number, accession number and timestamp made
     * once below, so they form one series.
     */
    public byte[][] writeSeriesHeaders(final ImageDimensions imageDimensions, final VoxelDimensions voxelDimensions, final ImageType imageType, final ImageRange imageRange,
            final ImageDescription imageDescription, final boolean compressionEnabled, final Coordinate dicomOrigin, final String orientation, final ImageTransform[] transforms,
            final File headerFile, final File imageFile, final ByteBuffer[] buffers, final File tempDir) throws VolumeIOException {
        // DICOM image header information
        final String instanceUID = DICOMUtils.createUID();
        final String seriesInstanceUID = DICOMUtils.createUID();
        final String frameOfRefInstanceUID = DICOMUtils.createUID();
        final String studySeriesId = studyNumber;
        final int seriesNumber = getNextSeriesNumber();
        // Not final, because it is incremented after each header: with a starting value of 5,
        // three timepoints get image numbers 5, 6 and 7.
        int imageNumber = getImageNumber();
        final String accessionNumber = getNextAccessionNumber();
        final String dimensionOrganizationUID = DICOMUtils.createUID();
        final Date now = new Date();

        // With zero timepoints the loop never runs and an empty array is returned.
        final int numSeriesPoints = imageDimensions.getTimepoints();
        final byte[][] data = new byte[numSeriesPoints][];
        for (int ctr = 0; ctr < numSeriesPoints; ctr++) {
            // ctr is passed as seriesIndex, which selects that timepoint's rescale intercept and
            // slope inside the private writer.
            data[ctr] = writeHeader(headerFile, imageDimensions, voxelDimensions, imageType, imageRange, imageDescription, dicomOrigin, orientation, ctr, instanceUID,
                    seriesInstanceUID, frameOfRefInstanceUID, studySeriesId, seriesNumber, imageNumber, dimensionOrganizationUID, accessionNumber, now);

            imageNumber++;
        }

        return data;
    }

    /**
     * Elements are appended to the vector in the order of the calls below, from file meta
     * information through functional groups to top-level copies. Any IOException while building
     * them aborts the whole header as a VolumeIOException.
     */
    private byte[] writeHeader(final File headerFile, final ImageDimensions imageDimensions, final VoxelDimensions voxelDimensions, final ImageType imageType,
            final ImageRange imageRange, final ImageDescription imageDescription, final Coordinate dicomOrigin, final String orientation, final int seriesIndex,
            final String instanceUID, final String seriesInstanceUID, final String frameOfRefInstanceUID, final String studySeriesId, final int seriesNumber,
            final int imageNumber, final String dimensionOrganizationUID, final String accessionNumber, final Date now) throws VolumeIOException {
        // Create a place to save all the tags
        final Vector<Item> tags = new Vector<Item>();

        // Get all previously stored DICOM image tags
        final Map<Long, String> mappedDicomTags = imageDescription.getDicomItems();

        try {
            // create a new instance uid for this image
            final String mediaStoredSOPInstanceUID = DICOMUtils.createUID();

            // Media Storage Information
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_FILE_META_INFO_VERSION, new byte[] { 0, 1 }));
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_CLASS_UID, getSOPClass(imageType)));
            // The same new UID goes into both the media-stored and the main SOP instance UID
            // elements, so the meta information and the data set name one instance.
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_INSTANCE_UID, mediaStoredSOPInstanceUID));
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_TRANSFER_SYNTAX_UID, "1.2.840.10008.1.2.1"));
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_CLASS_UID, "1.2.826.0.1.3680043.9.3468.1.1.0"));
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_VERSION_NAME, "RII-DICOM 1.0"));
            // Group length is computed from the list as it stands after the six meta-information
            // elements, so it must stay after them; an element added below this line is not in the
            // list it was computed from.
            addTag(tags, createExplicitTag(Dictionary.TAG_0002_GROUP_LENGTH, countSize(tags)));

            // SOP and patient information
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_SOP_CLASS_UID, getSOPClass(imageType)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_SOP_INSTANCE_UID, mediaStoredSOPInstanceUID));
            // Patient name and ID get fallback values built from the description and header file;
            // birth date and sex get none, and sex alone goes through createTagType2.
            addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_NAME, mappedDicomTags, makePatientName(imageDescription, headerFile)));
            addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_ID, mappedDicomTags, makePatientId(imageDescription, headerFile)));
            addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_BIRTH_DATE, mappedDicomTags));
            addTag(tags, createTagType2(Dictionary.TAG_0010_PATIENT_SEX, mappedDicomTags));

            // Study series main tags
            addTag(tags, createTag(Dictionary.TAG_0020_STUDY_INSTANCE_ID, mappedDicomTags, instanceUID));
            addTag(tags, createTag(Dictionary.TAG_0008_STUDY_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
            addTag(tags, createTag(Dictionary.TAG_0008_STUDY_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
            addTag(tags, createTag(Dictionary.TAG_0008_REFERRING_PHYSICIAN_NAME, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0020_STUDY_ID, mappedDicomTags, studySeriesId));
            addTag(tags, createTag(Dictionary.TAG_0008_ACCESSION_NUMBER, mappedDicomTags, accessionNumber));
            addTag(tags, createTag(Dictionary.TAG_0008_STUDY_DESCRIPTION, mappedDicomTags));
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_MODALITY, MODALITY));
            addTag(tags, createTag(Dictionary.TAG_0020_SERIES_INSTANCE_ID, mappedDicomTags, seriesInstanceUID));
            // Series and image numbers are wrapped in one-element int arrays, unlike the plain int
            // values passed for rows and columns.
            addTag(tags, createTag(Dictionary.TAG_0020_SERIES_ID, mappedDicomTags, new int[] { seriesNumber }));
            addTag(tags, createTag(Dictionary.TAG_0008_SERIES_DESCRIPTION, mappedDicomTags));
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_MODALITY, MODALITY));
            addTag(tags, createExplicitTag(Dictionary.TAG_0020_FRAME_OF_REF_ID, frameOfRefInstanceUID));
            addTag(tags, createExplicitTag(Dictionary.TAG_0020_POS_REF_INDICATOR, null));

            addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER, mappedDicomTags));

            // Equipment information
            addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER_MODEL_NAME, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_DEVICE_SERIAL_NUMBER, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_SOFTWARE_VERIONS, mappedDicomTags));

            // Image parameters
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_SAMPLES_PER_PIXEL, 1));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_PHOTOMETRIC_INTERP, "MONOCHROME2"));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_COLUMNS, imageDimensions.getCols()));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_ROWS, imageDimensions.getRows()));
            // Bit depth follows the voxel size: 2 bytes per voxel give 16 bits allocated, 16
            // stored and a high bit of 15.
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_ALLOCATED, imageType.getNumBytesPerVoxel() * 8));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_STORED, imageType.getNumBytesPerVoxel() * 8));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_HIGH_BIT, (imageType.getNumBytesPerVoxel() * 8) - 1));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_PIXEL_REP, 0x0)); // The data is unsigned integer

            // Acquisition context sequence
            addTag(tags, createSequenceTag(Dictionary.TAG_0040_ACQUISITION_CONTEXT_SQ, createListFromItem(null)));

            // Slice stacking information
            addTag(tags, createExplicitTag(Dictionary.TAG_0018_SLICE_LOCATION_VECTOR,
                    makeSliceLocationVector(voxelDimensions.getSliceThickness(true), imageDimensions.getSlices(), 1, imageDimensions, voxelDimensions, orientation, dicomOrigin)));
            addTag(tags, createTag(Dictionary.TAG_0020_IMAGE_NUMBER, mappedDicomTags, new int[] { imageNumber }));
            addTag(tags, createTag(Dictionary.TAG_0008_CONTENT_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
            addTag(tags, createTag(Dictionary.TAG_0008_CONTENT_TIME, mappedDicomTags, TIME_FORMAT.format(now)));

            // Number of frames
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_NUMBER_OF_FRAMES, new int[] { imageDimensions.getSlices() }));

            // Build pixel measure sequence
            final Item pixelMeasureItem1 = createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { voxelDimensions.getSliceThickness(true) });
            final Item pixelMeasureItem2 = createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] { voxelDimensions.getRowSize(true), voxelDimensions.getColSize(true) });
            pixelMeasureItem1.setNext(pixelMeasureItem2);
            final Item pixelMeasuresSequence = createSequenceTag(Dictionary.TAG_0028_PIXEL_MEASURES_SQ, createListFromItem(pixelMeasureItem1));

            // Get the orientation direction, row direction, and column direction
            final Coordinate lastPixelFirstRow = makeRealWorldCoordinateAt(imageDimensions.getCols() - 1, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Coordinate firstPixelFirstRow = makeRealWorldCoordinateAt(0, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Vector3d vecRow = new Vector3d(lastPixelFirstRow.xDbl - firstPixelFirstRow.xDbl, lastPixelFirstRow.yDbl - firstPixelFirstRow.yDbl,
                    lastPixelFirstRow.zDbl - firstPixelFirstRow.zDbl);
            vecRow.normalize();

            // The column direction is found the same way, down the first column from row 0 to row
            // rows-1.
            final Coordinate lastPixelFirstCol = makeRealWorldCoordinateAt(0, imageDimensions.getRows() - 1, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Coordinate firstPixelFirstCol = makeRealWorldCoordinateAt(0, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Vector3d vecCol = new Vector3d(lastPixelFirstCol.xDbl - firstPixelFirstCol.xDbl, lastPixelFirstCol.yDbl - firstPixelFirstCol.yDbl,
                    lastPixelFirstCol.zDbl - firstPixelFirstCol.zDbl);
            vecCol.normalize();

            // Build the plane orientation sequence
            final Item imageOrientationTag = createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { vecRow.x, vecRow.y, vecRow.z, vecCol.x, vecCol.y, vecCol.z });
            final Item planeOrientationSequence = createSequenceTag(Dictionary.TAG_0020_PLANE_ORIENTATION_SQ, createListFromItem(imageOrientationTag));

            // Anatomic region organ code
            final Item anatomicRegionCodeItem = makeCodeSequence(Dictionary.TAG_0008_ANATOMIC_REGION_SQ, mappedDicomTags);
            final Item frameLateralityItem = createTag(Dictionary.TAG_0020_FRAME_LATERALITY, mappedDicomTags);
            anatomicRegionCodeItem.setNext(frameLateralityItem);
            final Item frameAnatomySequence = createSequenceTag(Dictionary.TAG_0020_FRAME_ANATOMY_SQ, createListFromItem(anatomicRegionCodeItem));

            // Slice scaling information
            final Item rescanInterceptItem = createExplicitTag(Dictionary.TAG_0028_RESCALE_INTERCEPT, new double[] { imageRange.getDataScaleIntercepts()[seriesIndex * imageDimensions.getSlices()] });
            final Item rescaleSlopeItem = createExplicitTag(Dictionary.TAG_0028_RESCALE_SLOPE, new double[] { imageRange.getDataScaleSlopes()[seriesIndex * imageDimensions.getSlices()] });
            final Item rescaleTypeItem = createExplicitTag(Dictionary.TAG_0028_RESCALE_TYPE, "US");
            rescanInterceptItem.setNext(rescaleSlopeItem);
            rescaleSlopeItem.setNext(rescaleTypeItem);
            final Item pixelTransformationSequence = createSequenceTag(Dictionary.TAG_0028_PIXEL_TRANSFORMATION_SQ, createListFromItem(rescanInterceptItem));

            // Pixel range information
            final Item windowWidthTag = createExplicitTag(Dictionary.TAG_0028_WINDOW_WIDTH, new double[] { imageRange.getDisplayMax() - imageRange.getDisplayMin() });
            final Item windowCenterTag = createExplicitTag(Dictionary.TAG_0028_WINDOW_CENTER, new double[] { (imageRange.getDisplayMax() + imageRange.getDisplayMin()) / 2.0 });
            windowCenterTag.setNext(windowWidthTag);
            final Item frameVoiLutItem = createSequenceTag(Dictionary.TAG_0028_FRAME_VOI_LUT_SQ, createListFromItem(windowCenterTag));

            final Item lutExplanationItem = createTag(Dictionary.TAG_0028_LUT_EXPLANATION, mappedDicomTags);

            final Item unitsCodeSqTag = makeCodeSequence(Dictionary.TAG_0040_MEASUREMENT_UNITS_CODE_SQ, mappedDicomTags);
            final Item lutLabelTag = createTag(Dictionary.TAG_0040_LUT_LABEL, mappedDicomTags);
            // The type maximum and minimum are cast to int, so any fractional part is dropped.
            final Item realWorldLastValueTag = createExplicitTag(Dictionary.TAG_0040_REAL_WORLD_LAST_VALUE_MAPPED, (int) imageType.getTypeMax(true));
            final Item realWorldFirstValueTag = createExplicitTag(Dictionary.TAG_0040_REAL_WORLD_FIRST_VALUE_MAPPED, (int) imageType.getTypeMin(true));
            // The real-world intercept and slope always read entry 0, not the per-timepoint offset
            // used for the rescale values above.
            final Item realWorldValueInterceptTag = createExplicitTag(Dictionary.TAG_0040_REAL_WORLD_VALUE_INTERCEPT, (double) imageRange.getDataScaleIntercepts()[0]);
            final Item realWorldValueSlopeTag = createExplicitTag(Dictionary.TAG_0040_REAL_WORLD_VALUE_SLOPE, (double) imageRange.getDataScaleSlopes()[0]);
            // The setNext chain fixes the order inside the mapping item: explanation, units code,
            // label, last value, first value, intercept, slope.
            lutExplanationItem.setNext(unitsCodeSqTag);
            unitsCodeSqTag.setNext(lutLabelTag);
            lutLabelTag.setNext(realWorldLastValueTag);
            realWorldLastValueTag.setNext(realWorldFirstValueTag);
            realWorldFirstValueTag.setNext(realWorldValueInterceptTag);
            realWorldValueInterceptTag.setNext(realWorldValueSlopeTag);
            final Item realWorldMappingSqTag = createSequenceTag(Dictionary.TAG_0040_REAL_WORLD_MAPPING_SQ, createListFromItem(lutExplanationItem));

            // Radio pharmaceutical information
            final Item radiopharmaAgentNumberTag = createTag(Dictionary.TAG_0018_RADIOPHARMA_AGENT_NUMBER, mappedDicomTags);
            final Item radiopharmaUsageSqTag = createSequenceTag(Dictionary.TAG_0018_RADIOPHARMA_USAGE_SQ, createListFromItem(radiopharmaAgentNumberTag));

            // FRAME_TYPE, not declared in this class, is turned into an array here; the same array
            // is written again as the top-level image type further down.
            final Item frameTypeTag = createExplicitTag(Dictionary.TAG_0008_FRAME_TYPE, CollectionUtilities.array(FRAME_TYPE));
            final Item pixelPresentationTag = createExplicitTag(Dictionary.TAG_0008_PIXEL_PRESENTATION, "MONOCHROME");
            final Item volumetricPropertiesTag = createTag(Dictionary.TAG_0008_VOLUMETRIC_PROPERTIES, mappedDicomTags);
            final Item volBasedCalcTechTag = createTag(Dictionary.TAG_0008_VOLUME_BASED_CALCULATION_TECH, mappedDicomTags);
            frameTypeTag.setNext(pixelPresentationTag);
            pixelPresentationTag.setNext(volumetricPropertiesTag);
            volumetricPropertiesTag.setNext(volBasedCalcTechTag);

            final Item petFrameTypeSqTag = createSequenceTag(Dictionary.TAG_0018_PET_FRAME_TYPE_SQ, createListFromItem(frameTypeTag));

            // PET Frame Acquisition Attributes
            final Item dataCollectionDiameterTag = createTag(Dictionary.TAG_0018_DATA_COLLECTION_DIAMETER, mappedDicomTags);
            final Item gantryDetectorTiltTag = createTag(Dictionary.TAG_0018_GANTRY_DETECTOR_TILT, mappedDicomTags);
            final Item gantryDetectorSkewTag = createTag(Dictionary.TAG_0018_GANTRY_DETECTOR_SLEW, mappedDicomTags);
            final Item tableHeightTag = createTag(Dictionary.TAG_0018_TABLE_HIEGHT, mappedDicomTags);
            dataCollectionDiameterTag.setNext(gantryDetectorTiltTag);
            gantryDetectorTiltTag.setNext(gantryDetectorSkewTag);
            gantryDetectorSkewTag.setNext(tableHeightTag);
            final Item petFrameAcquisitionSqTag = createSequenceTag(Dictionary.TAG_0018_PET_FRAME_ACQUISITION_SQ, createListFromItem(dataCollectionDiameterTag));

            // PET Frame position
            final Item dataCollectionCenterPtTag = createTag(Dictionary.TAG_0018_DATA_COLLECTION_CENTER_PATIENT, mappedDicomTags);
            final Item recTgtCntPtTag = createTag(Dictionary.TAG_0018_RECONSTUCTION_TARGET_CENTER_PATIENT, mappedDicomTags);
            final Item tablePositionTag = createTag(Dictionary.TAG_0018_TABLE_POSITION, mappedDicomTags);
            dataCollectionCenterPtTag.setNext(recTgtCntPtTag);
            recTgtCntPtTag.setNext(tablePositionTag);
            final Item petPositionSqTag = createSequenceTag(Dictionary.TAG_0018_PET_POSITION_SQ, createListFromItem(dataCollectionCenterPtTag));

            // PET Frame Correction Factors
            final Item primaryCountsAccumulatedTag = createTag(Dictionary.TAG_0054_PRIMARY_COUNTS_ACCUMULATED, mappedDicomTags);
            final Item sliceSensitivityFactorTag = createTag(Dictionary.TAG_0054_SLICE_SENSITIVITY_FACTOR, mappedDicomTags);
            final Item scatterFractionFactorTag = createTag(Dictionary.TAG_0054_SCATTER_FRACTION_FACTOR, mappedDicomTags);
            final Item deadTimeFactorTag = createTag(Dictionary.TAG_0054_DEAD_TIME_FACTOR, mappedDicomTags);
            primaryCountsAccumulatedTag.setNext(sliceSensitivityFactorTag);
            sliceSensitivityFactorTag.setNext(scatterFractionFactorTag);
            scatterFractionFactorTag.setNext(deadTimeFactorTag);
            final Item perFrameCorrectionFactorsSequence = createSequenceTag(Dictionary.TAG_0018_PET_FRAME_CORRECTION_FACTORS_SQ, createListFromItem(primaryCountsAccumulatedTag));

            // PET Reconstruction Information
            final Item reconstructionDiameterTag = createTag(Dictionary.TAG_0018_RECONSTRUCTION_DIAMETER, mappedDicomTags);
            final Item reconstructionAlgorithmTag = createTag(Dictionary.TAG_0018_RECONSTRUCTION_ALGORITHM, mappedDicomTags);
            final Item reconstructionTypeTag = createTag(Dictionary.TAG_0018_RECONSTRUCTION_TYPE, mappedDicomTags);
            final Item iterativeReconstructionMethodTag = createTag(Dictionary.TAG_0018_ITERATIVE_RECONSTRUCTION_METHOD, mappedDicomTags);
            reconstructionDiameterTag.setNext(reconstructionAlgorithmTag);
            reconstructionAlgorithmTag.setNext(reconstructionTypeTag);
            reconstructionTypeTag.setNext(iterativeReconstructionMethodTag);
            final Item petReconstructionSqTag = createSequenceTag(Dictionary.TAG_0018_PET_RECONSTRUCTION_SQ, createListFromItem(reconstructionDiameterTag));

            // Construct the functional group sequence
            petFrameAcquisitionSqTag.setNext(petPositionSqTag);
            petPositionSqTag.setNext(perFrameCorrectionFactorsSequence);
            perFrameCorrectionFactorsSequence.setNext(radiopharmaUsageSqTag);
            radiopharmaUsageSqTag.setNext(petReconstructionSqTag);
            petReconstructionSqTag.setNext(petFrameTypeSqTag);
            petFrameTypeSqTag.setNext(frameAnatomySequence);
            frameAnatomySequence.setNext(planeOrientationSequence);
            planeOrientationSequence.setNext(pixelMeasuresSequence);
            pixelMeasuresSequence.setNext(frameVoiLutItem);
            frameVoiLutItem.setNext(pixelTransformationSequence);
            pixelTransformationSequence.setNext(realWorldMappingSqTag);

            // Shared Functional Groups
            addTag(tags, createSequenceTag(Dictionary.TAG_5200_SHARED_FUNCTIONAL_GROUPS_SQ, createListFromItem(petFrameAcquisitionSqTag)));

            // For each slice in the series, create the appropriate functional group record
            final List<Item> perFrameFunctionalGroups = new ArrayList<Item>();
            final int numSlices = imageDimensions.getSlices();
            for (int ctr = 0; ctr < numSlices; ctr++) {
                // Per Frame Content Sequence
                final Item stackIdTag = createExplicitTag(Dictionary.TAG_0020_STACK_ID, "1");
                final Item inStackPositionNumberTag = createExplicitTag(Dictionary.TAG_0020_IN_STACK_POSITION, ctr + 1);
                final Item temporalPositionIndexTag = createExplicitTag(Dictionary.TAG_0020_TEMPORAL_POSITION_INDEX, 1);
                final Item dimensionIndexValuesTag = createExplicitTag(Dictionary.TAG_0020_DIMENSION_INDEX_VALUES, ctr + 1);
                stackIdTag.setNext(inStackPositionNumberTag);
                inStackPositionNumberTag.setNext(temporalPositionIndexTag);
                temporalPositionIndexTag.setNext(dimensionIndexValuesTag);

                final Item frameContentSequence = createSequenceTag(Dictionary.TAG_0020_FRAME_CONTENT_SQ, createListFromItem(stackIdTag));

                // Plane Position Sequence
                final Coordinate slicePosition = makeRealWorldCoordinateAt(0, 0, ctr, orientation, imageDimensions, voxelDimensions, dicomOrigin);
                final Item imagePositionTag = createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, slicePosition.getValues());
                final Item planePositionSequence = createSequenceTag(Dictionary.TAG_0020_PLANE_POSITION_SQ, createListFromItem(imagePositionTag));
                frameContentSequence.setNext(planePositionSequence);

                // Add the sub sequences to the functional groups sequence
                perFrameFunctionalGroups.add(frameContentSequence);
            }

            // Add per frame functional groups
            addTag(tags, createSequenceTag(Dictionary.TAG_5200_PER_FRAME_FUNCTIONAL_GROUPS_SQ, perFrameFunctionalGroups));

            // Dimension Organization Sequence
            final Item dimOrgIdTag = createExplicitTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_ID, dimensionOrganizationUID);
            addTag(tags, createSequenceTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_SQ, createListFromItem(dimOrgIdTag)));

            // Dimension Index Sequence
            final Item dimOrgId2Tag = createExplicitTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_ID, dimensionOrganizationUID);
            // The index pointer names the image position element, and the functional group pointer
            // names the plane position sequence that holds it, so each frame's dimension index
            // value is read against its position.
            final Item dimIndexPointerTag = createExplicitTag(Dictionary.TAG_0020_DIMENSION_INDEX_POINTER,
                    new short[] { Dictionary.TAG_0020_IMAGE_POSITION.getGroupId(), Dictionary.TAG_0020_IMAGE_POSITION.getElementId() });
            final Item funcGroupPointerTag = createExplicitTag(Dictionary.TAG_0020_FUNCTIONAL_GROUP_POINTER,
                    new short[] { Dictionary.TAG_0020_PLANE_POSITION_SQ.getGroupId(), Dictionary.TAG_0020_PLANE_POSITION_SQ.getElementId() });
            dimOrgId2Tag.setNext(dimIndexPointerTag);
            dimIndexPointerTag.setNext(funcGroupPointerTag);
            addTag(tags, createSequenceTag(Dictionary.TAG_0020_DIMENSION_INDEX_SQ, createListFromItem(dimOrgId2Tag)));

            // Radiopharmaceutical information
            final Item radionuclideTotalDoseTag = createTag(Dictionary.TAG_0018_RADIONUCLIDE_TOTAL_DOSE, mappedDicomTags);
            final Item radionuclideHalfLifeTag = createTag(Dictionary.TAG_0018_RADIONUCLIDE_HALF_LIFE, mappedDicomTags);
            final Item radionuclePositronFractionTag = createTag(Dictionary.TAG_0018_RADIONUCLIDE_POSITRON_FRACTION, mappedDicomTags);
            final Item radiopharmaStartTimeTag = createTag(Dictionary.TAG_0018_RADIOPHARMA_START_TIME, mappedDicomTags);
            // A second agent number item is made instead of reusing radiopharmaAgentNumberTag,
            // since that one already heads the usage sequence built earlier.
            final Item radiopharmaAgentNumberTag2 = createTag(Dictionary.TAG_0018_RADIOPHARMA_AGENT_NUMBER, mappedDicomTags);
            final Item radionuclideCodeSqTag = makeCodeSequence(Dictionary.TAG_0054_RADIONUCLIDE_CODE_SQ, mappedDicomTags);
            final Item administrationRouteCodeSqTag = makeCodeSequence(Dictionary.TAG_0054_ADMINISTRATION_ROUTE_CODE_SQ, mappedDicomTags);
            final Item radiopharmaCodeSqTag = makeCodeSequence(Dictionary.TAG_0054_RADIOPHARMA_CODE_SQ, mappedDicomTags);
            radionuclideTotalDoseTag.setNext(radionuclideHalfLifeTag);
            radionuclideHalfLifeTag.setNext(radionuclePositronFractionTag);
            radionuclePositronFractionTag.setNext(radiopharmaStartTimeTag);
            radiopharmaStartTimeTag.setNext(radiopharmaAgentNumberTag2);
            radiopharmaAgentNumberTag2.setNext(radionuclideCodeSqTag);
            radionuclideCodeSqTag.setNext(administrationRouteCodeSqTag);
            administrationRouteCodeSqTag.setNext(radiopharmaCodeSqTag);
            addTag(tags, createSequenceTag(Dictionary.TAG_0054_RADIOPHARMA_INFORMATION_SQ, createListFromItem(radionuclideTotalDoseTag)));

            // Additional PET modules
            addTag(tags, createTag(Dictionary.TAG_0018_ACQUISITION_START_CONDITON, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_ACQUISITION_TERM_CONDITON, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0054_TYPE_OF_DETECTOR_MOTION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_DETECTOR_GEOMETRY, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_TRANSVERSE_DETECTION_SEPARATION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_AXIAL_DETECTOR_DIMENSION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_COLLIMATOR_TYPE, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0054_COINCIDENCE_WINDOW_WIDTH, mappedDicomTags));

            final Item energyWindowLowerLimitTag = createTag(Dictionary.TAG_0054_ENERGY_WINDOW_LOWER_LIMIT, mappedDicomTags);
            final Item energyWindowUpperLimitTag = createTag(Dictionary.TAG_0054_ENERGY_WINDOW_UPPER_LIMIT, mappedDicomTags);
            energyWindowLowerLimitTag.setNext(energyWindowUpperLimitTag);
            addTag(tags, createSequenceTag(Dictionary.TAG_0054_ENERGY_WINDOW_RANGE_SQ, createListFromItem(energyWindowLowerLimitTag)));
            addTag(tags, createTag(Dictionary.TAG_0018_TABLE_MOTION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_TIME_OF_FLIGHT_INFO_USED, mappedDicomTags));
            addTag(tags, makeCodeSequence(Dictionary.TAG_0054_VIEW_CODE_SQ, mappedDicomTags));
            // From here the data set also carries top-level copies of values already in the
            // functional groups: frame type, pixel presentation, bit depth, window, pixel spacing,
            // slice thickness, position and orientation.
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_IMAGE_TYPE, CollectionUtilities.array(FRAME_TYPE)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0008_PIXEL_PRESENTATION, "MONOCHROME"));
            addTag(tags, createTag(Dictionary.TAG_0008_VOLUMETRIC_PROPERTIES, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0008_VOLUME_BASED_CALCULATION_TECH, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0008_ACQUISITION_DATETIME, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_ACQUISITION_DURATION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0054_COUNTS_SOURCE, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_DECAY_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_ATTENUATION_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_SCATTER_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_DEAD_TIME_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_GANTRY_MOTION_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_PATIENT_MOTION_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_COUNT_LOSS_NORMALIZATION_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_RANDOMS_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_NONUNIFORM_RADIO_SAMPLING_CORRECTED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_SENSITIVITY_CALIBRATED, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0018_DETECTOR_NORMALIZATION_CORRECTION, mappedDicomTags));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_SAMPLES_PER_PIXEL, 1));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_PHOTOMETRIC_INTERP, "MONOCHROME2"));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_ALLOCATED, imageType.getNumBytesPerVoxel() * 8));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_STORED, imageType.getNumBytesPerVoxel() * 8));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_HIGH_BIT, (imageType.getNumBytesPerVoxel() * 8) - 1));
            addTag(tags, createTag(Dictionary.TAG_0018_CONTENT_QUALIFICATION, mappedDicomTags));
            addTag(tags, createTag(Dictionary.TAG_0028_BURNED_IN_ANNOTATION, mappedDicomTags));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_LOSSY_IMAGE_COMPRESSION, "00"));
            addTag(tags, createExplicitTag(Dictionary.TAG_2050_PRESENTATION_LUT_SHAPE, "IDENTITY"));
            // Image min and max pass through convertToActualPixelValue with the range; the series
            // smallest and largest values reuse the same image min and max, so within each header
            // they match the image values.
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_SMALLEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(imageRange.getImageMin(), imageRange)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_LARGEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(imageRange.getImageMax(), imageRange)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_SMALLEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(imageRange.getImageMin(), imageRange)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_LARGEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(imageRange.getImageMax(), imageRange)));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_WINDOW_WIDTH, new double[] { imageRange.getDisplayMax() - imageRange.getDisplayMin() }));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_WINDOW_CENTER, new double[] { (imageRange.getDisplayMax() + imageRange.getDisplayMin()) / 2.0 }));
            addTag(tags, createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] { voxelDimensions.getRowSize(true), voxelDimensions.getColSize(true) }));
            addTag(tags, createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { voxelDimensions.getSliceThickness(true) }));

            // The top-level image position is the first slice's position, the same point as the
            // first per-frame entry.
            final Coordinate slicePosition = makeRealWorldCoordinateAt(0, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            addTag(tags, createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, slicePosition.getValues()));

            // Get the orientation direction, row direction, and column direction
            final Coordinate lastPixelFirstRow2 = makeRealWorldCoordinateAt(imageDimensions.getCols() - 1, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Coordinate firstPixelFirstRow2 = makeRealWorldCoordinateAt(0, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Vector3d vecRow2 = new Vector3d(lastPixelFirstRow2.xDbl - firstPixelFirstRow2.xDbl, lastPixelFirstRow2.yDbl - firstPixelFirstRow2.yDbl,
                    lastPixelFirstRow2.zDbl - firstPixelFirstRow2.zDbl);
            vecRow2.normalize();

            final Coordinate lastPixelFirstCol2 = makeRealWorldCoordinateAt(0, imageDimensions.getRows() - 1, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Coordinate firstPixelFirstCol2 = makeRealWorldCoordinateAt(0, 0, 0, orientation, imageDimensions, voxelDimensions, dicomOrigin);
            final Vector3d vecCol2 = new Vector3d(lastPixelFirstCol2.xDbl - firstPixelFirstCol2.xDbl, lastPixelFirstCol2.yDbl - firstPixelFirstCol2.yDbl,
                    lastPixelFirstCol2.zDbl - firstPixelFirstCol2.zDbl);
            vecCol2.normalize();

            addTag(tags, createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { vecRow2.x, vecRow2.y, vecRow2.z, vecCol2.x, vecCol2.y, vecCol2.z }));
        }
        catch (final IOException ex) {
            // Only the IOException's message is carried into the VolumeIOException.
            throw new VolumeIOException(ex.getMessage());
        }

        // Generate the header bytes
        try {
            // makeHeader receives the element list, dimensions and type, the same transfer syntax
            // UID written in the meta information, and the literal 1.
            return makeHeader(tags, imageDimensions, imageType, "1.2.840.10008.1.2.1", 1);
        }
        catch (final UnsupportedEncodingException ex) {
            // An unsupported encoding while serializing is rethrown the same way, as a
            // VolumeIOException carrying its message.
            throw new VolumeIOException(ex.getMessage());
        }
    }
}
