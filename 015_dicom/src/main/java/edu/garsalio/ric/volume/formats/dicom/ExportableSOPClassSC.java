/*
 * Builds DICOM headers for grayscale multi-frame images of one or two bytes per voxel, and
 * recognises such files by looking for either of its two SOP class UID strings near the start of
 * the file. The public writeHeader creates one header for a single volume. writeSeriesHeaders
 * creates one header per timepoint, and all of them share the same study, series and
 * frame-of-reference UIDs. Both paths fill in identifiers, series numbers and a timestamp, then
 * hand over to the private writeHeader. That method appends DICOM items to a vector in write
 * order: the file meta group, then patient, study and series attributes, pixel description,
 * multi-frame functional groups and display range. makeHeader then serialises the vector.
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

public class ExportableSOPClassSC extends ExportableSOPClass implements WritableHeader {
    
    /**
     * Written verbatim as the conversion type value of every header.
     */
    public static final String CONVERSION_TYPE = "SYN";
    /**
     * Passed to createTag as the modality value, alongside the image's mapped DICOM items.
     */
    public static final String MODALITY = "OT";
    public static final String NAME = "DICOM (SC)";
    /**
     * getSOPClass picks this UID for one-byte voxels, and isThisFormat searches for it when
     * probing a file.
     */
    public static final String SOP_CLASS_BYTE = "1.2.840.10008.5.1.4.1.1.7.2";
    /**
     * getSOPClass picks this UID for voxels wider than one byte, and isThisFormat also searches
     * for it.
     */
    public static final String SOP_CLASS_WORD = "1.2.840.10008.5.1.4.1.1.7.3";
    
    /**
     * Reports no compression support; writeHeader never reads its compress argument.
     */
    public boolean canCompress() {
        return false;
    }

    /**
     * Header and image data share one file, so the header file is returned as the image file.
     */
    public File formatImageFile(final File headerFile) {
        return headerFile;
    }
    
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
    public String getSOPClass(ImageType type) {
        
        // Only the voxel width decides the class: 1 byte gives SOP_CLASS_BYTE, while 2 bytes gives
        // SOP_CLASS_WORD, as would any larger width.
        final boolean isWord = type.getNumBytesPerVoxel() > 1;
        if (isWord) 
            return SOP_CLASS_WORD;
        else 
            return SOP_CLASS_BYTE;
    }
    
    /**
     * Only type code 3 is accepted, with 1 or 2 bytes per voxel; every other code, including 2,
     * gets null. This matches getSupportedTypesForBytes.
     */
    public int[] getSupportedBytesForType(int imageType) {
        
        if (imageType == 2)
            return null;
        else if (imageType == 3)
            return new int[] { 1, 2 };
        else 
            return null;
    }

    /**
     * Returns a shared empty array rather than null, so callers can iterate without a null check.
     */
    public String[] getSupportedOrientations() {
        return CollectionUtilities.EMPTY_STRING_ARRAY;
    }

    /**
     * Inverse of getSupportedBytesForType: widths 1 and 2 both map to type code 3, and any other
     * width gets null.
     */
    public int[] getSupportedTypesForBytes(int numBytes) {
        
        if (numBytes == 1)
            return new int[] { 3 };
        else if (numBytes == 2)
            return new int[] { 3 };
        else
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
     * Only little-endian output is offered, which agrees with the single transfer syntax string
     * used in the meta group and in makeHeader.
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
     * One intercept and one slope per header: writeHeader reads just the entry for the first slice
     * of the timepoint.
     */
    public boolean isSupportedMultipleDataScales() {
        return false;
    }
    
    @Override
    public boolean isThisFormat(File headerToCheck) {
        
        // The superclass check runs first, so the byte search only happens for files that already
        // pass the generic test.
        if (!super.isThisFormat(headerToCheck)) 
            return false;
        
        BufferedInputStream fileIn = null;
        byte[] buffer = null;
        final byte[] sopClassByte, sopClassWord;
        int result;
        
        // Only the first 256 bytes are examined, so a matching UID must appear within them.
        buffer = new byte[256];
        
        try {
            fileIn = FileUtilities.getInputStream(headerToCheck.toURI(), false);
            FileUtilities.readFully(fileIn, buffer);
            
            // The UIDs contain only digits and dots, so their bytes are the same in any
            // ASCII-compatible default charset.
            sopClassByte = SOP_CLASS_BYTE.getBytes(); 
            sopClassWord = SOP_CLASS_WORD.getBytes();
            
            // Either UID anywhere in the buffer is enough to accept the file; the word UID is
            // simply tried first.
            result = ByteUtilities.indexOf(buffer, sopClassWord);
            if (result != -1)
                return true;
            
            result = ByteUtilities.indexOf(buffer, sopClassByte);
            if (result != -1)
                return true;
            
            return false;
        } catch (IOException ex) {
            // An I/O failure while probing is logged and treated as "not this format" rather than
            // passed on.
            AppLogger.error(ex);
            return false;
        } finally {
            try {
                // Closing happens in finally, so the stream is released on every return path. A
                // close failure is only logged as a warning, so it cannot change the result
                // already chosen.
                if (fileIn != null) fileIn.close();
            } catch (IOException ex) {
                AppLogger.warn(ex);
            }
        }

    }
     
    /**
     * Reports that this writer does not write the image data itself.
     */
    public boolean willWriteImage() {
        return false;
    }
    
    public byte[] writeHeader(final ImageDimensions imgDimensions, final VoxelDimensions pixDimensions, final ImageType imgType, final ImageRange imgRange, final ImageDescription imgDesc, final boolean compress, final Coordinate origin, final String orientation, final ImageTransform[] imgTransforms, final File headerFile, final File imageFile, final ByteBuffer[] brick, final File tempDir) throws VolumeIOException {
    	
    	// Fresh study, series and frame-of-reference UIDs are made on every call, so each
    	// single-volume export forms its own study.
    	final String studyInstanceUID = DICOMUtils.createUID();
    	final String seriesInstanceUID = DICOMUtils.createUID();
    	final String frameOfRefUID = DICOMUtils.createUID();
    	final String studyId = studyNumber;
    	final int seriesNumber = getNextSeriesNumber();
    	final int imageNumber = getImageNumber();
    	final String accessionNumber = getNextAccessionNumber();
    	final Date now = new Date();
    	// Time index 0 selects the first timepoint's rescale entries.
    	return writeHeader(headerFile, imgDimensions, pixDimensions, imgType, imgRange, imgDesc, origin, orientation, 0, studyInstanceUID, 
    			seriesInstanceUID, frameOfRefUID, studyId, seriesNumber, imageNumber, accessionNumber, now);
    }
    
    /**
     * Produces one header per timepoint. All of them share the UIDs, study ID, series number,
     * accession number and timestamp made once below, while the image number goes up by one each
     * time. For example, with 3 timepoints and getImageNumber returning 5, the headers carry image
     * numbers 5, 6 and 7 with time indices 0, 1 and 2. With zero timepoints the result is an empty
     * array.
     */
    public byte[][] writeSeriesHeaders(final ImageDimensions imgDimensions, final VoxelDimensions pixDimensions, final ImageType imgType, final ImageRange imgRange, final ImageDescription imgDesc, final boolean compress, final Coordinate origin, final String orientation, final ImageTransform[] imgTransforms, final File headerFile, final File imageFile, final ByteBuffer[] brick, final File tempDir) throws VolumeIOException { 
    	
        final String studyInstanceUID = DICOMUtils.createUID();
    	final String seriesInstanceUID = DICOMUtils.createUID();
    	final String frameOfRefUID = DICOMUtils.createUID();
    	final String studyId = studyNumber;
    	final int seriesNumber = getNextSeriesNumber();
    	int imageNumber = getImageNumber();
    	final String accessionNumber = getNextAccessionNumber();
    	final Date now = new Date();
    	final int numSeriesPoints = imgDimensions.getTimepoints();
    	final byte[][] data = new byte[numSeriesPoints][];
    	for (int ctr = 0; ctr < numSeriesPoints; ctr++) {
    		data[ctr] = writeHeader(headerFile, imgDimensions, pixDimensions, imgType, imgRange, imgDesc, origin, orientation, ctr, studyInstanceUID, 
    			seriesInstanceUID, frameOfRefUID, studyId, seriesNumber, imageNumber, accessionNumber, now);
    		imageNumber++;
    	}
    	return data;
    	
    }

    /**
     * Builds one header from the geometry, range and identifiers it is given. Items are appended
     * to dicomData in the order they are written, and makeHeader then turns that list into bytes.
     * timeIndex is used only to choose the rescale intercept and slope.
     */
    private byte[] writeHeader(final File headerFile, final ImageDimensions imgDimensions, final VoxelDimensions pixDimensions, final ImageType imgType, final ImageRange imgRange, final ImageDescription imgDesc, final Coordinate origin, final String orientation, final int timeIndex, final String studyInstanceUID, final String seriesInstanceUID, final String frameOfRefUID, final String studyId, final int seriesNum, final int imageNum, final String accessionNum, final Date now) throws VolumeIOException {
    	
        final Vector<Item> dicomData = new Vector<Item>();
        final Map<Long, String> mappedDicomTags = imgDesc.getDicomItems();
        // A new SOP instance UID for each header. It goes into both the meta group and the main
        // dataset, so the two always agree.
        String sopInstanceUID = DICOMUtils.createUID();
        
        try {
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_FILE_META_INFO_VERSION, new byte[] { 0x00, 0x01 })); // OB
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_CLASS_UID, getSOPClass(imgType)));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_INSTANCE_UID, sopInstanceUID)); 
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_TRANSFER_SYNTAX_UID, "1.2.840.10008.1.2.1"));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_CLASS_UID, "1.2.826.0.1.3680043.9.3468.1.1.0"));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_VERSION_NAME, "RII-DICOM 1.0"));
            // The group length is computed with countSize over the six meta items added so far. It
            // must therefore follow them and come before any group 0008 item; a meta item added
            // after this point would not be counted.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0002_GROUP_LENGTH, countSize(dicomData))); 
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0008_SOP_CLASS_UID, getSOPClass(imgType)));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0008_SOP_INSTANCE_UID, sopInstanceUID));
            // Patient, study and series attributes go through createTag with the image's mapped
            // DICOM items. Where a third argument is given, it is a value computed here, such as
            // the patient name and ID derived from the description and header file, the generated
            // UIDs, or the current date and time.
            addTag(dicomData, createTag(Dictionary.TAG_0010_PATIENT_NAME, mappedDicomTags, makePatientName(imgDesc, headerFile)));
            addTag(dicomData, createTag(Dictionary.TAG_0010_PATIENT_ID, mappedDicomTags, makePatientId(imgDesc, headerFile)));
            addTag(dicomData, createTag(Dictionary.TAG_0010_PATIENT_BIRTH_DATE, mappedDicomTags));
            addTag(dicomData, createTagType2(Dictionary.TAG_0010_PATIENT_SEX, mappedDicomTags));
            
            addTag(dicomData, createTag(Dictionary.TAG_0020_STUDY_INSTANCE_ID, mappedDicomTags, studyInstanceUID));
            addTag(dicomData, createTag(Dictionary.TAG_0008_STUDY_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
            addTag(dicomData, createTag(Dictionary.TAG_0008_STUDY_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
            addTag(dicomData, createTag(Dictionary.TAG_0008_STUDY_DESCRIPTION, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0008_REFERRING_PHYSICIAN_NAME, mappedDicomTags));
            
            addTag(dicomData, createTag(Dictionary.TAG_0020_STUDY_ID, mappedDicomTags, studyId));
            addTag(dicomData, createTag(Dictionary.TAG_0008_ACCESSION_NUMBER, mappedDicomTags, accessionNum));
            addTag(dicomData, createTag(Dictionary.TAG_0008_MANUFACTURER, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0008_INSTITUTION_NAME, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0010_PATIENT_WEIGHT, mappedDicomTags));
            
            addTag(dicomData, createTag(Dictionary.TAG_0008_MODALITY, mappedDicomTags, MODALITY));
            
            addTag(dicomData, createTag(Dictionary.TAG_0020_SERIES_INSTANCE_ID, mappedDicomTags, seriesInstanceUID));
            
            // Series and image numbers are wrapped in one-element int arrays to pick the numeric
            // overload of createTag.
            addTag(dicomData, createTag(Dictionary.TAG_0020_SERIES_ID, mappedDicomTags, new int[] { seriesNum }));
            
            addTag(dicomData, createTag(Dictionary.TAG_0020_IMAGE_LATERALITY, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0008_SERIES_DESCRIPTION, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0020_FRAME_OF_REF_ID, mappedDicomTags, frameOfRefUID));
            addTag(dicomData, createTag(Dictionary.TAG_0020_POS_REF_INDICATOR, mappedDicomTags));
            
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0008_CONVERSION_TYPE, CONVERSION_TYPE));

            addTag(dicomData, createTag(Dictionary.TAG_0020_IMAGE_NUMBER, mappedDicomTags, new int[] { imageNum }));  
            
            addTag(dicomData, createTagType2(Dictionary.TAG_0020_PATIENT_ORIENTATION, mappedDicomTags));
            addTag(dicomData, createTag(Dictionary.TAG_0008_CONTENT_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
            addTag(dicomData, createTag(Dictionary.TAG_0008_CONTENT_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
            // One sample per pixel with MONOCHROME2 marks the data as single-channel grayscale.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_SAMPLES_PER_PIXEL, 1));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_PHOTOMETRIC_INTERP, "MONOCHROME2")); 
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_COLUMNS, imgDimensions.getCols()));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_ROWS, imgDimensions.getRows()));
            // Bit depth follows the voxel width: 2 bytes gives 16 bits allocated, 16 stored and
            // high bit 15, and 1 byte gives 8, 8 and 7. A pixel representation of 0 marks the
            // samples as unsigned.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_BITS_ALLOCATED, imgType.getNumBytesPerVoxel() * 8));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_BITS_STORED, imgType.getNumBytesPerVoxel() * 8));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_HIGH_BIT, (imgType.getNumBytesPerVoxel() * 8) - 1));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_PIXEL_REP, 0x0000));

            // Each slice of the volume is one frame of the multi-frame object, so the frame count
            // equals the slice count.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_NUMBER_OF_FRAMES, new int[] { imgDimensions.getSlices() }));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_FRAME_INCREMENT_POINTER, new short[] { Dictionary.TAG_0018_SLICE_LOCATION_VECTOR.getGroupId(), Dictionary.TAG_0018_SLICE_LOCATION_VECTOR.getElementId() }));
            
            addTag(dicomData, createTag(Dictionary.TAG_0028_BURNED_IN_ANNOTATION, mappedDicomTags));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_2050_PRESENTATION_LUT_SHAPE, "IDENTITY"));  
            // The scale arrays are indexed per slice across all timepoints, and this takes the
            // first slice of the current timepoint. For example, with 40 slices and timeIndex 2,
            // index 80 is read. The arrays must hold at least that many entries.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_RESCALE_INTERCEPT, new double[] { imgRange.getDataScaleIntercepts()[timeIndex * imgDimensions.getSlices()] }));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_RESCALE_SLOPE, new double[] { imgRange.getDataScaleSlopes()[timeIndex * imgDimensions.getSlices()] }));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_RESCALE_TYPE, "US")); // US = Unspecified
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_FRAME_INCREMENT_POINTER, new short[] { Dictionary.TAG_0018_SLICE_LOCATION_VECTOR.getGroupId(), Dictionary.TAG_0018_SLICE_LOCATION_VECTOR.getElementId() }));
            // The slice location vector is built from the slice thickness and the slice count,
            // with a step argument of 1.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0018_SLICE_LOCATION_VECTOR, makeSliceLocationVector(pixDimensions.getSliceThickness(true), imgDimensions.getSlices(), 1, imgDimensions, pixDimensions, orientation, origin)));
            
            // Thickness and pixel spacing are chained with setNext before being wrapped, so the
            // pixel measures sequence holds both. Spacing is given as row size, then column size.
            Item thickness = createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { pixDimensions.getSliceThickness(true) });
            Item pixelSpacing = createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] { pixDimensions.getRowSize(true), pixDimensions.getColSize(true) });
            thickness.setNext(pixelSpacing);
            Item pixelMeasuresSequence = createSequenceTag(Dictionary.TAG_0028_PIXEL_MEASURES_SQ, createListFromItem(thickness));
            // direction along a row (increasing column index)
            Coordinate coord1 = makeRealWorldCoordinateAt(imgDimensions.getCols() - 1, 0, 0, orientation, imgDimensions, pixDimensions, origin);
            Coordinate coord2 = makeRealWorldCoordinateAt(0, 0, 0, orientation, imgDimensions, pixDimensions, origin);
            // The row direction is the unit vector from the first voxel to the last voxel of the
            // first row, in real-world coordinates. With a single column the two points coincide,
            // and Vector3d.normalize divides by a zero length.
            Vector3d rowUnit = new Vector3d(coord1.xDbl - coord2.xDbl, coord1.yDbl - coord2.yDbl, coord1.zDbl - coord2.zDbl);
            rowUnit.normalize();
            // direction along a column (increasing row index)
            coord1 = makeRealWorldCoordinateAt(0, imgDimensions.getRows() - 1, 0, orientation, imgDimensions, pixDimensions, origin);
            coord2 = makeRealWorldCoordinateAt(0, 0, 0, orientation, imgDimensions, pixDimensions, origin);  
            // The column direction is found the same way, using the first and last voxels of the
            // first column.
            Vector3d colUnit = new Vector3d(coord1.xDbl - coord2.xDbl, coord1.yDbl - coord2.yDbl, coord1.zDbl - coord2.zDbl);
            colUnit.normalize();
            // Six direction cosines: the row direction first, then the column direction.
            Item imageOrientation = createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { rowUnit.x, rowUnit.y, rowUnit.z, colUnit.x, colUnit.y, colUnit.z });
            Item planeOrientationSequence = createExplicitTag(Dictionary.TAG_0020_PLANE_ORIENTATION_SQ, createListFromItem(imageOrientation));
            addTag(dicomData, createTag(Dictionary.TAG_0020_IMAGE_NUMBER, mappedDicomTags, new int[] { imageNum }));  
            addTag(dicomData, createTag(Dictionary.TAG_0008_CONTENT_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
            addTag(dicomData, createTag(Dictionary.TAG_0008_CONTENT_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
            addTag(dicomData, createTag(Dictionary.TAG_0028_NUMBER_OF_FRAMES, mappedDicomTags, new int[] { imgDimensions.getSlices() }));
            // Plane orientation is chained ahead of pixel measures, so the shared functional group
            // carries both and applies them to every frame.
            planeOrientationSequence.setNext(pixelMeasuresSequence);
            addTag(dicomData, createSequenceTag(Dictionary.TAG_5200_SHARED_FUNCTIONAL_GROUPS_SQ, createListFromItem(planeOrientationSequence)));
            final List<Item> perFrameItems = new ArrayList<>();
            Item imagePos;
            Item planePositionSequence;
            final int numSlices = imgDimensions.getSlices();
            // One plane position entry per slice, each holding the real-world position of that
            // slice's first voxel. For example, 3 slices give entries for slice indices 0, 1 and
            // 2.
            for (int ctr = 0; ctr < numSlices; ctr++) {
                imagePos = createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, makeRealWorldCoordinateAt(0, 0, ctr, orientation, imgDimensions, pixDimensions, origin).getValues());
                planePositionSequence = createSequenceTag(Dictionary.TAG_0020_PLANE_POSITION_SQ, createListFromItem(imagePos));
                perFrameItems.add(planePositionSequence);
            }
            addTag(dicomData, createSequenceTag(Dictionary.TAG_5200_PER_FRAME_FUNCTIONAL_GROUPS_SQ, perFrameItems));

            // Minimum and maximum are mapped back to stored pixel values through
            // convertToActualPixelValue. The series values reuse the image's own range.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_SMALLEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(imgRange.getImageMin(), imgRange)));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_LARGEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(imgRange.getImageMax(), imgRange))); 
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_SMALLEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(imgRange.getImageMin(), imgRange)));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_LARGEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(imgRange.getImageMax(), imgRange))); 
            // Window width and center come from the display range. For example, a display range of
            // 0 to 1000 gives width 1000 and center 500.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_WINDOW_WIDTH, new double[] { imgRange.getDisplayMax() - imgRange.getDisplayMin() }));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_WINDOW_CENTER, new double[] { (imgRange.getDisplayMax() + imgRange.getDisplayMin()) / 2.0 }));
            // The top-level image position is the first slice's first voxel, the same point as the
            // first per-frame entry.
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, makeRealWorldCoordinateAt(0, 0, 0, orientation, imgDimensions, pixDimensions, origin).getValues()));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] { pixDimensions.getRowSize(true), pixDimensions.getColSize(true)}));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { pixDimensions.getSliceThickness(true) }));
            addTag(dicomData, createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { rowUnit.x, rowUnit.y, rowUnit.z, colUnit.x, colUnit.y, colUnit.z }));
        } catch (IOException ex) {
            // Any I/O failure while building items is rethrown as a VolumeIOException that keeps
            // only the message.
            throw new VolumeIOException(ex.getMessage());
        }
        
        try {
			// Serialises with the same transfer syntax string written into the meta group, so the
			// two must be changed together.
			return makeHeader(dicomData, imgDimensions, imgType, "1.2.840.10008.1.2.1", 1);
		} catch (UnsupportedEncodingException ex) {
			// An encoding failure during serialisation is likewise turned into a
			// VolumeIOException.
			throw new VolumeIOException(ex.getMessage());
		}
        
    }

}
