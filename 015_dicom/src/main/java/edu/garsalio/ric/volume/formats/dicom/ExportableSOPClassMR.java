/*
 * Builds DICOM headers that store an MR volume as one multi-frame object under the enhanced MR SOP
 * class, and recognizes such files by finding that class UID near the start of a file. The public
 * writeHeader builds one header for the first timepoint. writeSeriesHeaders builds one header per
 * timepoint, and all of them share the same study, series, frame-of-reference and
 * dimension-organization UIDs. Both hand their work to the private writeHeader, which appends tags
 * in a fixed order, nests MR functional-group sequences made from linked Items, and passes the
 * list to makeHeader. The capability queries advertise only 2-byte data of type code 3, little
 * endian, with a single slope and intercept and no compression.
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

/**
 * Uses the tag-building helpers of ExportableSOPClass (addTag, createTag, createExplicitTag,
 * createSequenceTag, makeHeader) and implements WritableHeader, so a caller gets header bytes back
 * rather than a written image.
 */
public class ExportableSOPClassMR extends ExportableSOPClass implements WritableHeader {

    /**
     * Written into the modality tag twice, once through createTag with the description's item map
     * (295) and once as an explicit tag (300).
     */
    public static final String MODALITY = "MR";
    public static final String NAME = "DICOM (MR)";
    /**
     * Serves two purposes: it is the SOP class for every image type, and its bytes are the pattern
     * that isThisFormat searches for.
     */
    public static final String SOP_CLASS_ENHANCED_MR = "1.2.840.10008.5.1.4.1.1.4.1";
	
	public boolean canCompress() {
		return (false);
	}
	
	/**
	 * Header and image live in the same file, so the header file is returned unchanged as the
	 * image file.
	 */
	public File formatImageFile(File headerFile) {
		return (headerFile);
	}
	
	@Override
	public String getMinimumVersionSupported() {
		return (null);
	}
	
	@Override
	public String getPluginName() {
		return (NAME);
	}
	
	@Override
	public URL getPluginURL() {
		return (null);
	}
	
	/**
	 * Returns the same UID whatever the image type, so the media-stored SOP class tag (276) and
	 * the SOP class tag (282) always agree.
	 */
	@Override
	public String getSOPClass(ImageType imageType) {

		return SOP_CLASS_ENHANCED_MR;
		
	}
	
	/**
	 * Only type code 3 is writable, and only at 2 bytes per voxel. Every other code, including 2,
	 * yields null, meaning nothing is supported.
	 */
	public int[] getSupportedBytesForType(int type) {
		
		if (type == 2) {
			
			return null;

		} else if (type == 3) {
			
			return new int[] { 2 };
			
		} else {
			
			return (null);
			
		}
		
	}
	
	/**
	 * Advertises no named orientations. The orientation string is still passed to the coordinate
	 * helpers when headers are built.
	 */
	public String[] getSupportedOrientations() {
		
		return (CollectionUtilities.EMPTY_STRING_ARRAY);
		
	}
	
	/**
	 * The inverse of getSupportedBytesForType: 2 bytes maps to type code 3, and any other byte
	 * count (1 included) yields null.
	 */
	public int[] getSupportedTypesForBytes(int bytes) {
		
		if (bytes == 1) {
			
			return (null);
			
		} else if (bytes == 2) {
			
			return (new int[] { 3 });
			
		} else {
			
			return (null);
			
		}
		
	}
	
	@Override
	public String getVersion() {
		
		return (null);
		
	}
	
	@Override
	public boolean hasNewerVersion() {
		
		return (false);
		
	}
	
	public boolean isSupportedBigEndian() {
		
		return (false);
		
	}
	
	public boolean isSupportedDataScaleIntercept() {
		
		return (true);
		
	}
	
	public boolean isSupportedDataScaleSlope() {
		
		return (true);
		
	}
	
	public boolean isSupportedLittleEndian() {
			
		return (true);
		
	}
	
	/**
	 * Only one slope and one intercept are written per header; writeHeader reads them at the first
	 * slice of the timepoint.
	 */
	public boolean isSupportedMultipleDataScales() {
		
		return (false);
		
	}
	
	/**
	 * The superclass check must pass first. Only then is the file opened and the beginning of its
	 * contents scanned for the enhanced MR class UID.
	 */
	@Override
	public boolean isThisFormat(File file) {
		
		if (!super.isThisFormat(file)) {
			
			return (false);
			
		}
		
		BufferedInputStream fileIn = null;
		// Only the first 256 bytes are examined, so a file whose class UID appears later is
		// reported as another format.
		byte[] data = new byte[256];
		
		try {
			
			fileIn = FileUtilities.getInputStream(file.toURI(), false);
			FileUtilities.readFully(fileIn, data);
			byte[] sopClass = ExportableSOPClassMR.SOP_CLASS_ENHANCED_MR.getBytes();
			    
			// indexOf returns -1 when the UID's bytes do not occur anywhere in the buffer read.
			if (ByteUtilities.indexOf(data, sopClass) == -1) {
			    
				return false;
			    
			} else {
			    
				return true;
			    
			}
			
		} catch (IOException ex) {
			
			// A read failure is logged and counts as "not this format" rather than being thrown to
			// the caller.
			AppLogger.error(ex);
			
			return (false);
			
		} finally {
			
			// A failure to close is only warned about; the return value chosen in the try block
			// stands.
			try {
				
				if (fileIn != null) {
					
					fileIn.close();
					
				}
				
			} catch (IOException ex) {
				
				AppLogger.warn(ex);
				
			}
		
		}
		
	}
	
	public boolean willWriteImage() {
		
		return (false);
		
	}
	
	/**
	 * Each call creates fresh study, series, frame-of-reference and dimension-organization UIDs,
	 * so two calls never share a study or series. Only timepoint 0 is described.
	 */
	public byte[] writeHeader(ImageDimensions id, VoxelDimensions vd, ImageType it,
			ImageRange ir, ImageDescription in, boolean compress, Coordinate origin,
			String orientation, ImageTransform[] transforms, File headerFile, File imageFile, 
			ByteBuffer[] imageBuffer, File tempDir) throws VolumeIOException {
		
		String studyUID = DICOMUtils.createUID();
		String seriesUID = DICOMUtils.createUID();
		String frameOfRefUID = DICOMUtils.createUID();
		String studyId = studyNumber;
		// The series number, image number and accession number are fetched from the superclass
		// once per call and are shared by everything this call writes.
		int seriesId = getNextSeriesNumber();
		int imageId = getImageNumber();
		String accessionId = getNextAccessionNumber();
		String dimOrgUID = DICOMUtils.createUID();
		Date now = new Date();
		
		// seriesIndex 0 selects the first timepoint's rescale values, at index 0 of the slope and
		// intercept arrays.
		return writeHeader(headerFile, id, vd, it, ir, in, origin, orientation, 0, studyUID, seriesUID, 
				frameOfRefUID, studyId, seriesId, imageId, dimOrgUID, accessionId, now);
		
	}
	
	/**
	 * Creates one header per timepoint. All headers share one set of study, series,
	 * frame-of-reference and dimension-organization UIDs, one series number and one accession
	 * number. Each header still gets its own SOP instance UID, created inside the private
	 * writeHeader.
	 */
	public byte[][] writeSeriesHeaders(ImageDimensions id, VoxelDimensions vd, ImageType it,
			ImageRange ir, ImageDescription in, boolean compress, Coordinate origin,
			String orientation, ImageTransform[] transforms, File headerFile, File imageFile,
			ByteBuffer[] imageBuffer, File tempDir) throws VolumeIOException {

		String studyUID = DICOMUtils.createUID();
		String seriesUID = DICOMUtils.createUID();
		String frameOfRefUID = DICOMUtils.createUID();
		String studyId = studyNumber;
		int seriesId = getNextSeriesNumber();
		int imageId = getImageNumber();
		String accessionId = getNextAccessionNumber();
		String dimOrgUID = DICOMUtils.createUID();
		Date now = new Date();
		int numSeriesPoints = id.getTimepoints();
		// One header per timepoint; with zero timepoints the result is an empty array.
		byte[][] data = new byte[numSeriesPoints][];
		
		for (int ctr = 0; ctr < numSeriesPoints; ctr++) {
				
			// ctr becomes seriesIndex, which selects that timepoint's rescale slope and intercept.
			data[ctr] = writeHeader(headerFile, id, vd, it, ir, in, origin, orientation, ctr, studyUID, seriesUID, 
					frameOfRefUID, studyId, seriesId, imageId, dimOrgUID, accessionId, now);
			
			// Image numbers rise by one per timepoint. For example, with 3 timepoints and a
			// starting image number of 5, the headers carry 5, 6 and 7.
			imageId++;
			
		}
		
		return (data);
		
	}
	
	/**
	 * Appends tags to a list in order: file meta tags, then patient, study and series tags, then
	 * shared and per-frame functional groups, then dimension indexing, then MR acquisition and
	 * image attributes. makeHeader then turns the list into bytes. Any IOException raised while
	 * creating tags is rethrown as a VolumeIOException carrying only its message.
	 */
	private byte[] writeHeader(File headerFile, ImageDimensions id, VoxelDimensions vd, ImageType it,
			ImageRange ir, ImageDescription in, Coordinate origin, String orientation, 
			int seriesIndex, String studyUID, String seriesUID, String frameOfRefUID,
			String studyId, int seriesId, int imageId, String dimOrgUID,
			String accessionId, Date now) throws VolumeIOException {
		
		Vector<Item> tags = new Vector<Item>();
		// Most createTag calls receive this map from the image description alongside the tag. Some
		// also receive a value computed here, such as a UID, a date or a number.
		Map<Long, String> mappedDicomTags = in.getDicomItems();
		// The same instance UID goes into both the file meta group (277) and the dataset (283).
		String sopInstanceUID = DICOMUtils.createUID();
		
		try {
			// The file meta tags have to be added before the group length so that countSize can
			// measure them.
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_FILE_META_INFO_VERSION, new byte[] { 0, 1 }));
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_CLASS_UID, getSOPClass(it)));
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_MEDIA_STORED_SOP_INSTANCE_UID, sopInstanceUID));
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_TRANSFER_SYNTAX_UID, "1.2.840.10008.1.2.1"));
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_CLASS_UID, "1.2.826.0.1.3680043.9.3468.1.1.0"));
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_IMPLEMENTATION_VERSION_NAME, "RII-DICOM 1.0"));
			// countSize sees only the six meta tags added so far. Inserting any tag above this
			// line changes the group length that gets written.
			addTag(tags, createExplicitTag(Dictionary.TAG_0002_GROUP_LENGTH, countSize(tags)));
			addTag(tags, createExplicitTag(Dictionary.TAG_0008_SOP_CLASS_UID, getSOPClass(it)));
			addTag(tags, createExplicitTag(Dictionary.TAG_0008_SOP_INSTANCE_UID, sopInstanceUID));
			// Patient name and ID get computed values derived from the description and the header
			// file.
			addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_NAME, mappedDicomTags, makePatientName(in, headerFile)));
			addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_ID, mappedDicomTags, makePatientId(in, headerFile)));
			addTag(tags, createTag(Dictionary.TAG_0010_PATIENT_BIRTH_DATE, mappedDicomTags));
			addTag(tags, createTagType2(Dictionary.TAG_0010_PATIENT_SEX, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0020_STUDY_INSTANCE_ID, mappedDicomTags, studyUID));
			// Study date and time are formatted from the same Date instance, as are the content
			// date and time (318–319) and the acquisition datetime (569).
			addTag(tags, createTag(Dictionary.TAG_0008_STUDY_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
			addTag(tags, createTag(Dictionary.TAG_0008_STUDY_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
			addTag(tags, createTag(Dictionary.TAG_0008_REFERRING_PHYSICIAN_NAME, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0020_STUDY_ID, mappedDicomTags, studyId));
			addTag(tags, createTag(Dictionary.TAG_0008_ACCESSION_NUMBER, mappedDicomTags, accessionId));
			addTag(tags, createTag(Dictionary.TAG_0008_STUDY_DESCRIPTION, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_MODALITY, mappedDicomTags, MODALITY));
			addTag(tags, createTag(Dictionary.TAG_0020_SERIES_INSTANCE_ID, mappedDicomTags, seriesUID));
			addTag(tags, createTag(Dictionary.TAG_0020_SERIES_ID, mappedDicomTags, new int[] { seriesId }));
			addTag(tags, createTag(Dictionary.TAG_0008_SERIES_DESCRIPTION, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_PATIENT_POSITION, mappedDicomTags));
			addTag(tags, createExplicitTag(Dictionary.TAG_0008_MODALITY, MODALITY));
			addTag(tags, createExplicitTag(Dictionary.TAG_0020_FRAME_OF_REF_ID, frameOfRefUID));
			addTag(tags, createExplicitTag(Dictionary.TAG_0020_POS_REF_INDICATOR, (byte[]) null));
			addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_MANUFACTURER_MODEL_NAME, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_DEVICE_SERIAL_NUMBER, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_SOFTWARE_VERIONS, mappedDicomTags));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_SAMPLES_PER_PIXEL, 1));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_PHOTOMETRIC_INTERP, "MONOCHROME2"));
			// Columns comes from getCols and rows from getRows. Swapping them would misdescribe
			// every frame.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_COLUMNS, id.getCols()));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_ROWS, id.getRows()));
			// Bits allocated, bits stored and high bit all come from the voxel size. For 2 bytes
			// per voxel this gives 16, 16 and 15.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_ALLOCATED, it.getNumBytesPerVoxel() * 8));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_STORED, it.getNumBytesPerVoxel() * 8));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_HIGH_BIT, it.getNumBytesPerVoxel() * 8 - 1));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_PIXEL_REP, 0));
			// The slice thickness and slice count are passed together with the geometry, so the
			// vector covers every slice of the volume.
			addTag(tags, createExplicitTag(Dictionary.TAG_0018_SLICE_LOCATION_VECTOR, makeSliceLocationVector(vd.getSliceThickness(true), id.getSlices(), 1, id, vd, orientation, origin)));
			addTag(tags, createTag(Dictionary.TAG_0020_IMAGE_NUMBER, mappedDicomTags, new int[] { imageId }));
			addTag(tags, createTag(Dictionary.TAG_0008_CONTENT_DATE, mappedDicomTags, DATE_FORMAT.format(now)));
			addTag(tags, createTag(Dictionary.TAG_0008_CONTENT_TIME, mappedDicomTags, TIME_FORMAT.format(now)));
			// The frame count equals the slice count, so one header holds every slice of one
			// timepoint as separate frames.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_NUMBER_OF_FRAMES, new int[] { id.getSlices() }));
			
			// pixel measures sequence

			Item sliceThickness = createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { vd.getSliceThickness(true) });
			// Spacing is written as row size first, then column size.
			Item pixelSpacing = createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] { vd.getRowSize(true), vd.getColSize(true) });
			// The thickness item is the head of the chain handed to createListFromItem, so spacing
			// reaches the pixel measures sequence only through this link.
			sliceThickness.setNext(pixelSpacing);
			// This sequence is linked into the shared functional groups at 485 and is not added to
			// the tag list directly.
			Item pixelMeasuresSequence = createSequenceTag(Dictionary.TAG_0028_PIXEL_MEASURES_SQ, createListFromItem(sliceThickness));

			// plane orientation sequence (row and column direction cosines)
			
			Coordinate lastPixelFirstRow = makeRealWorldCoordinateAt(id.getCols() - 1, 0, 0, orientation, id, vd, origin);
			Coordinate firstPixelFirstRow = makeRealWorldCoordinateAt(0, 0, 0, orientation, id, vd, origin);
			// The row direction is the world-space step from the first pixel of row 0 to its last
			// pixel, normalized. For example, with 256 columns and x advancing 0.9 per column, the
			// difference (229.5, 0, 0) normalizes to (1, 0, 0).
			Vector3d vecRow = 
					new Vector3d(lastPixelFirstRow.xDbl - firstPixelFirstRow.xDbl, lastPixelFirstRow.yDbl - firstPixelFirstRow.yDbl,	lastPixelFirstRow.zDbl - firstPixelFirstRow.zDbl);
			vecRow.normalize();

			Coordinate lastPixelFirstCol = makeRealWorldCoordinateAt(0, id.getRows() - 1, 0, orientation, id, vd, origin);
			Coordinate firstPixelFirstCol = makeRealWorldCoordinateAt(0, 0, 0, orientation, id, vd, origin);
			// The column direction is built the same way, running from the first pixel of row 0 to
			// the first pixel of the last row.
			Vector3d vecCol = 
					new Vector3d(lastPixelFirstCol.xDbl - firstPixelFirstCol.xDbl, lastPixelFirstCol.yDbl - firstPixelFirstCol.yDbl,	lastPixelFirstCol.zDbl - firstPixelFirstCol.zDbl);
			vecCol.normalize();

			// Six direction cosines, the row vector then the column vector.
			Item imageOrientation = createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { vecRow.x, vecRow.y, vecRow.z, vecCol.x, vecCol.y, vecCol.z });
			Item planeOrientationSequence = createSequenceTag(Dictionary.TAG_0020_PLANE_ORIENTATION_SQ, createListFromItem(imageOrientation));

			// frame anatomy sequence
			Item anatomicRegionSequence = makeCodeSequence(Dictionary.TAG_0008_ANATOMIC_REGION_SQ, mappedDicomTags);
			Item frameLaterality = createTag(Dictionary.TAG_0020_FRAME_LATERALITY, mappedDicomTags);
			// Laterality is linked after the anatomic region code sequence, and that sequence
			// heads the frame anatomy list.
			anatomicRegionSequence.setNext(frameLaterality);
			Item frameAnatomySequence = createSequenceTag(Dictionary.TAG_0020_FRAME_ANATOMY_SQ, createListFromItem(anatomicRegionSequence));
			
			// MR image frame type sequence
			
			Item frameType = createExplicitTag(Dictionary.TAG_0008_FRAME_TYPE, CollectionUtilities.array(FRAME_TYPE));
			Item pixelPresentation = createExplicitTag(Dictionary.TAG_0008_PIXEL_PRESENTATION, "MONOCHROME");
			Item volumetricProperties = createTag(Dictionary.TAG_0008_VOLUMETRIC_PROPERTIES, mappedDicomTags);
			Item volBasedCalcTech = createTag(Dictionary.TAG_0008_VOLUME_BASED_CALCULATION_TECH, mappedDicomTags);
			Item complexImageComp = createTag(Dictionary.TAG_0008_COMPLEX_IMAGE_COMP, mappedDicomTags);
			Item acquisitionContrast = createTag(Dictionary.TAG_0008_ACQUISITION_CONTRAST, mappedDicomTags);
			
			// The frame type chain runs frame type, pixel presentation, volumetric properties,
			// volume-based calculation technique, complex image component, acquisition contrast.
			// As with every chain here, all links are made before the head goes to
			// createListFromItem.
			frameType.setNext(pixelPresentation);
			pixelPresentation.setNext(volumetricProperties);
			volumetricProperties.setNext(volBasedCalcTech);
			volBasedCalcTech.setNext(complexImageComp);
			complexImageComp.setNext(acquisitionContrast);
			Item mrImageFrameTypeSeq = createSequenceTag(Dictionary.TAG_0018_MR_IMAGE_FRAME_TYPE_SEQ, createListFromItem(frameType));
			
			//MR Timing Sequence
			
			Item repetitionTime = createTag(Dictionary.TAG_0018_REPETITION_TIME, mappedDicomTags);
			Item echoTrainLength = createTag(Dictionary.TAG_0018_ECHO_TRAIN_LENGTH, mappedDicomTags);
			Item flipAngle = createTag(Dictionary.TAG_0018_FLIP_ANGLE, mappedDicomTags);
			
			Item operatingModeType = createTag(Dictionary.TAG_0018_OPERATING_MODE_TYPE, mappedDicomTags);
			Item operatingMode = createTag(Dictionary.TAG_0018_OPERATING_MODE, mappedDicomTags);
			// Operating mode is linked after its type, and the nested sequence then sits inside
			// the timing chain.
			operatingModeType.setNext(operatingMode);
			Item operatingModeSeq = createSequenceTag(Dictionary.TAG_0018_OPERATING_MODE_SEQ, createListFromItem(operatingModeType));
			
			Item rfEchoTrainLength = createTag(Dictionary.TAG_0018_RF_ECHO_TRAIN_LENGTH, mappedDicomTags);
			Item gradientEchoTrainLength = createTag(Dictionary.TAG_0018_GRADIENT_ECHO_TRAIN_LENGTH, mappedDicomTags);
			
			Item specificAbsorptionRateDef = createTag(Dictionary.TAG_0018_SPECIFIC_ABSORPTION_RATE_DEF, mappedDicomTags);
			Item specificAbsorptionRateValue = createTag(Dictionary.TAG_0018_SPECIFIC_ABSORPTION_RATE_VALUE, mappedDicomTags);
			specificAbsorptionRateDef.setNext(specificAbsorptionRateValue);
			Item specificAbsorptionRateSeq = createSequenceTag(Dictionary.TAG_0018_SPECIFIC_ABSORPTION_RATE_SEQ, createListFromItem(specificAbsorptionRateDef));
			
			// The timing chain order is repetition time, echo train length, flip angle, then the
			// operating mode and specific absorption rate sequences, then RF and gradient echo
			// train lengths.
			repetitionTime.setNext(echoTrainLength);
			echoTrainLength.setNext(flipAngle);
			
			flipAngle.setNext(operatingModeSeq);
			operatingModeSeq.setNext(specificAbsorptionRateSeq);
			specificAbsorptionRateSeq.setNext(rfEchoTrainLength);
			rfEchoTrainLength.setNext(gradientEchoTrainLength);
			// The repetition time item heads the chain, so it is the item handed to the timing
			// sequence.
			Item mrTimingSeq = createSequenceTag(Dictionary.TAG_0018_MR_TIMING_SEQ, createListFromItem(repetitionTime));
			
			//MR Modifier Sequence
			Item inversionRecovery = createTag(Dictionary.TAG_0018_INVERSION_RECOVERY, mappedDicomTags);
			Item flowCompensation = createTag(Dictionary.TAG_0018_FLOW_COMPENSATION, mappedDicomTags);
			Item t2Preparation = createTag(Dictionary.TAG_0018_T2_PREPARATION, mappedDicomTags);
			Item spectrallySelectedExcitation = createTag(Dictionary.TAG_0018_SPECTRALLY_SELECTED_EXCITATION, mappedDicomTags);
			Item spatialPresaturation = createTag(Dictionary.TAG_0018_SPATIAL_PRESATURATION, mappedDicomTags);
			Item parallelAcquisition = createTag(Dictionary.TAG_0018_PARALLEL_ACQUSITION, mappedDicomTags);
			Item partialFourier = createTag(Dictionary.TAG_0018_PARTIAL_FOURIER, mappedDicomTags);
			
			// The modifier chain runs from inversion recovery through partial Fourier;
			// inversionRecovery is its head.
			inversionRecovery.setNext(flowCompensation);
			flowCompensation.setNext(t2Preparation);
			t2Preparation.setNext(spectrallySelectedExcitation);
			spectrallySelectedExcitation.setNext(spatialPresaturation);
			spatialPresaturation.setNext(parallelAcquisition);
			parallelAcquisition.setNext(partialFourier);
			//steady state pulse sequence isn't included
			Item mrModifierSeq = createSequenceTag(Dictionary.TAG_0018_MR_MODIFIER_SEQ, createListFromItem(inversionRecovery));
			
			//MR Imaging Modifier Sequence
			Item pixelBandwidth = createTag(Dictionary.TAG_0018_PIXEL_BANDWIDTH, mappedDicomTags);
			
			Item magnetizationTransfer = createTag(Dictionary.TAG_0018_MAGNETIZATION_TRANSFER, mappedDicomTags);
			Item bloodSignalNulling = createTag(Dictionary.TAG_0018_BLOOD_SIGNAL_NULLING, mappedDicomTags);
			Item tagging = createTag(Dictionary.TAG_0018_TAGGING, mappedDicomTags);
			//contrast/bolus ingredient isn't included
			Item transmitterFreq = createTag(Dictionary.TAG_0018_TRANSMITTER_FREQ, mappedDicomTags);
			
			// The imaging modifier chain runs from pixel bandwidth to transmitter frequency.
			pixelBandwidth.setNext(magnetizationTransfer);
			magnetizationTransfer.setNext(bloodSignalNulling);
			bloodSignalNulling.setNext(tagging);
			tagging.setNext(transmitterFreq);
			
			// This sequence later heads the whole shared functional group chain (475–490).
			Item mrImagingModiferSeq = createSequenceTag(Dictionary.TAG_0018_MR_IMAGING_MODIFIER_SEQ, createListFromItem(pixelBandwidth));
			
			//MR Receive Coil sequence
			Item receiveCoilName = createTag(Dictionary.TAG_0018_RECEIVE_COIL_NAME, mappedDicomTags);
			Item receiveCoilManufacturerName = createTag(Dictionary.TAG_0018_RECIEVE_COIL_MANUFACTURER_NAME, mappedDicomTags);
			Item receiveCoilType = createTag(Dictionary.TAG_0018_RECIEVE_COIL_TYPE, mappedDicomTags);
			Item quadratureReceiveCoil = createTag(Dictionary.TAG_0018_QUADRATURE_RECEIVE_COIL, mappedDicomTags);
			//multi-coil definition sequence is skipped
			receiveCoilName.setNext(receiveCoilManufacturerName);
			receiveCoilManufacturerName.setNext(receiveCoilType);
			receiveCoilType.setNext(quadratureReceiveCoil);
			Item mrReceiveCoilSeq = createSequenceTag(Dictionary.TAG_0018_MR_RECEIVE_COIL_SEQ, createListFromItem(receiveCoilName));
			
			//MR Diffusion Sequence
			Item diffusionDirectionality = createTag(Dictionary.TAG_0018_DIFFUSION_DIRECTIONALITY, mappedDicomTags);
			Item diffusionBValue = createTag(Dictionary.TAG_0018_DIFFUSION_B_VALUE, mappedDicomTags);
			Item diffusionAnisotropyType = createTag(Dictionary.TAG_0018_DIFFUSION_ANISOTROPY_TYPE, mappedDicomTags);
			// The diffusion chain runs directionality, b value, anisotropy type.
			diffusionDirectionality.setNext(diffusionBValue);
			diffusionBValue.setNext(diffusionAnisotropyType);
			Item mrDiffusionSeq = createSequenceTag(Dictionary.TAG_0018_MR_DIFFUSION_SEQ, createListFromItem(diffusionDirectionality));
			
			//MR Averages Sequence
			Item numberOfAverages = createTag(Dictionary.TAG_0018_NUM_AVERAGES, mappedDicomTags);
			// A one-item sequence holding the number of averages.
			Item mrAveragesSeq = createSequenceTag(Dictionary.TAG_0018_MR_AVERAGES_SEQ, createListFromItem(numberOfAverages));
			
			//Pixel Transformation Sequence : Rescale Type, Rescale Intercept, Rescale Slope
			Item rescaleIntercept = createExplicitTag(Dictionary.TAG_0028_RESCALE_INTERCEPT, new double[] { ir.getDataScaleIntercepts()[seriesIndex * id.getSlices()] } );
			// Slope and intercept are read at index seriesIndex × slices, which is the first slice
			// of the timepoint. For example, with 40 slices and seriesIndex 2 the index is 80.
			// Both arrays therefore need at least that many entries plus one.
			Item rescaleSlope =  createExplicitTag(Dictionary.TAG_0028_RESCALE_SLOPE, new double[] {ir.getDataScaleSlopes()[seriesIndex * id.getSlices()] } );
			Item rescaleType = createExplicitTag(Dictionary.TAG_0028_RESCALE_TYPE, "US");
			// The pixel transformation chain runs intercept, slope, rescale type.
			rescaleIntercept.setNext(rescaleSlope);
			rescaleSlope.setNext(rescaleType);
			Item pixelTransSequence = createSequenceTag(Dictionary.TAG_0028_PIXEL_TRANSFORMATION_SQ, createListFromItem(rescaleIntercept));
			
			//MR Echo Sequence : Echo Time, Effective Echo Time 
			Item effectiveEchoTime = createTag(Dictionary.TAG_0018_EFFECTIVE_ECHO_TIME, new Tag[] {Dictionary.TAG_0018_ECHO_TIME, Dictionary.TAG_0018_EFFECTIVE_ECHO_TIME}, mappedDicomTags);
			Item mrEchoSeq = createSequenceTag(Dictionary.TAG_0018_MR_ECHO_SEQ, createListFromItem(effectiveEchoTime));
			
			//MR Transmit Coil Sequence : Transmit Coil Name, Transmit Coil Manufacturer Name, Transmit Coil Type 
			//Field strength, rf working frequency and water reference are omitted
			Item transmitCoilName = createTag(Dictionary.TAG_0018_TRASMIT_COIL_NAME, mappedDicomTags);
			Item transmitCoilManufacturerName = createTag(Dictionary.TAG_0018_TRANSMIT_COIL_MANUFACTURER_NAME, mappedDicomTags);
			Item transmitCoilType = createTag(Dictionary.TAG_0018_TRANSMIT_COIL_TYPE, mappedDicomTags);
			// The transmit coil chain runs name, manufacturer name, type.
			transmitCoilName.setNext(transmitCoilManufacturerName);
			transmitCoilManufacturerName.setNext(transmitCoilType);
			Item mrTransmitCoilSeq = createSequenceTag(Dictionary.TAG_0018_MR_TRANSMIT_COIL_SEQUENCE, createListFromItem(transmitCoilName));
			
			//make the next item of mrImagingModiferSeq the receive coil sequence and chain on from there
			mrImagingModiferSeq.setNext(mrReceiveCoilSeq);
			// The shared group order is imaging modifier, receive coil, transmit coil, timing,
			// echo, modifier, diffusion, averages, frame type, frame anatomy, plane orientation,
			// pixel measures, pixel transformation. Dropping a link would cut off every sequence
			// after it.
			mrReceiveCoilSeq.setNext(mrTransmitCoilSeq);
			mrTransmitCoilSeq.setNext(mrTimingSeq);
			mrTimingSeq.setNext(mrEchoSeq);
			mrEchoSeq.setNext(mrModifierSeq);
			mrModifierSeq.setNext(mrDiffusionSeq);
			mrDiffusionSeq.setNext(mrAveragesSeq);
			mrAveragesSeq.setNext(mrImageFrameTypeSeq);
			mrImageFrameTypeSeq.setNext(frameAnatomySequence);
			frameAnatomySequence.setNext(planeOrientationSequence);
			// Plane orientation and pixel measures are shared by all frames, because every slice
			// has the same orientation, spacing and thickness.
			planeOrientationSequence.setNext(pixelMeasuresSequence);
			
			//chain pixelTransSequence to pixelMeasuresSequence
			pixelMeasuresSequence.setNext(pixelTransSequence);
			
			// Only the head item is passed in. The other twelve sequences reach the shared group
			// through the setNext links.
			addTag(tags, createSequenceTag(Dictionary.TAG_5200_SHARED_FUNCTIONAL_GROUPS_SQ, createListFromItem(mrImagingModiferSeq)));
			
			// per-frame functional groups macro
			
			List<Item> perFrameItems = new ArrayList<Item>();
			// One per-frame entry is built for each slice, in slice order.
			int numSlices = id.getSlices();
			
			// Each iteration creates new Items, so no per-frame item is linked into two frames.
			for (int ctr = 0; ctr < numSlices; ctr++) {
			
				// frame content sequence 
				Item stackId = createExplicitTag(Dictionary.TAG_0020_STACK_ID, "1");
				// In-stack position and dimension index are both 1-based. The slice at ctr = 0
				// gets 1, and slice 9 gets 10.
				Item stackPosition = createExplicitTag(Dictionary.TAG_0020_IN_STACK_POSITION, ctr + 1);
				// Every frame in a header has temporal position 1, because each timepoint is
				// written as a separate header.
				Item temporalPosition = createExplicitTag(Dictionary.TAG_0020_TEMPORAL_POSITION_INDEX, 1);
				Item dimIndexValues = createExplicitTag(Dictionary.TAG_0020_DIMENSION_INDEX_VALUES, ctr + 1);
				
				stackId.setNext(stackPosition);
				stackPosition.setNext(temporalPosition);
				temporalPosition.setNext(dimIndexValues);
				
				// The frame content chain runs stack ID, in-stack position, temporal position,
				// dimension index values.
				Item frameContentSequence = createSequenceTag(Dictionary.TAG_0020_FRAME_CONTENT_SQ, createListFromItem(stackId));
				
				// plane position sequence
				
				Item imagePos = createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, 
						makeRealWorldCoordinateAt(0, 0, ctr, orientation, id, vd, origin).getValues());
				
				// Each frame's position is the world coordinate of pixel (0, 0) on slice ctr. This
				// is the value the dimension index pointer (539) refers to.
				Item planePositionSequence = createSequenceTag(Dictionary.TAG_0020_PLANE_POSITION_SQ, 
						createListFromItem(imagePos));
				
				// chain these two
				
				frameContentSequence.setNext(planePositionSequence);
				
				// add the values to the sequence list
				
				perFrameItems.add(frameContentSequence);
				
			}
			
			// The list has one element per slice, in the same order as the frames.
			addTag(tags, createExplicitTag(Dictionary.TAG_5200_PER_FRAME_FUNCTIONAL_GROUPS_SQ, perFrameItems));
			
			// dimension organization sequence
			
			Item dimOrgId = createExplicitTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_ID, dimOrgUID);
			// Uses the same dimOrgUID as the dimension index item at 538, which ties the index to
			// this organization.
			addTag(tags, createSequenceTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_SQ, createListFromItem(dimOrgId)));
			
			// dimension index sequence
			
			Item dimOrgId2 = createExplicitTag(Dictionary.TAG_0020_DIMENSION_ORGANIZATION_ID, dimOrgUID);
			// Frames are indexed by image position. The tag is given as its group and element
			// pair.
			Item dimensionIndexPointer = createExplicitTag(Dictionary.TAG_0020_DIMENSION_INDEX_POINTER, 
					new short[] {
				Dictionary.TAG_0020_IMAGE_POSITION.getGroupId(),
				Dictionary.TAG_0020_IMAGE_POSITION.getElementId() });
			// Points at the plane position sequence, where each frame's image position lives
			// inside the per-frame groups.
			Item functionalGroupPointer = createExplicitTag(Dictionary.TAG_0020_FUNCTIONAL_GROUP_POINTER, 
					new short[] {
				Dictionary.TAG_0020_PLANE_POSITION_SQ.getGroupId(),
				Dictionary.TAG_0020_PLANE_POSITION_SQ.getElementId() });
			
			// The dimension index chain runs organization ID, index pointer, functional group
			// pointer.
			dimOrgId2.setNext(dimensionIndexPointer);
			dimensionIndexPointer.setNext(functionalGroupPointer);
			
			addTag(tags, createSequenceTag(Dictionary.TAG_0020_DIMENSION_INDEX_SQ, createListFromItem(dimOrgId2)));
			addTag(tags, createSequenceTag(Dictionary.TAG_0040_ACQUISITION_CONTEXT_SQ, createListFromItem((Item) null)));
			// These MR acquisition attributes are top-level tags built from the description's map.
			// Most of them take no value computed here.
			addTag(tags, createTag(Dictionary.TAG_0018_PULSE_SEQUENCE_NAME, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_MR_ACQUISITION_TYPE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_ECHO_PULSE_SEQUENCE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_MULTI_PLANAR_EXCITATION, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_PHASE_CONTRAST, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_TIME_OF_FLIGHT, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_STEADY_STATE_PULSE_SEQUENCE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_ECHO_PLANAR_PULSE_SEQUENCE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_SATURATION_RECOVERY, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_SPECTRALLY_SELECTED_SUPPRESSION, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_OVERSAMPLING_PHASE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_GEOMETRY_K_SPACE_TRAVERSAL, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_SEGMENTED_K_SPACE_TRAVERSAL, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_COVERAGE_OF_K_SPACE, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_NUMBER_K_SPACE_TRAJECTORIES, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_MULTIPLE_SPIN_ECHO, mappedDicomTags));
			// The acquisition datetime comes from the same Date as the study and content times, so
			// all three match.
			addTag(tags, createTag(Dictionary.TAG_0008_ACQUISITION_DATETIME, mappedDicomTags, DATE_TIME_FORMAT.format(now)));
			addTag(tags, createTag(Dictionary.TAG_0018_ACQUISITION_DURATION, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_CONTENT_QUALIFICATION, mappedDicomTags));
			
			addTag(tags, createTag(Dictionary.TAG_0018_RESONANT_NUCLEUS, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_K_SPACE_FILTERING, mappedDicomTags));

			addTag(tags, createTag(Dictionary.TAG_0018_MAGNETIC_FIELD_STRENGTH, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0018_APPLICABLE_SAFETY_STANDARD_AGENCY, mappedDicomTags));
			//image data attributes
			
			addTag(tags, createExplicitTag(Dictionary.TAG_0008_IMAGE_TYPE, CollectionUtilities.array(FRAME_TYPE)));
			// Pixel presentation is also written as a top-level tag from the map, while the shared
			// frame type group carries a fixed "MONOCHROME" value (355).
			addTag(tags, createTag(Dictionary.TAG_0008_PIXEL_PRESENTATION, mappedDicomTags));
			
			addTag(tags, createTag(Dictionary.TAG_0008_VOLUMETRIC_PROPERTIES, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_VOLUME_BASED_CALCULATION_TECH, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_COMPLEX_IMAGE_COMP, mappedDicomTags));
			addTag(tags, createTag(Dictionary.TAG_0008_ACQUISITION_CONTRAST, mappedDicomTags));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_SAMPLES_PER_PIXEL, 1));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_PHOTOMETRIC_INTERP, "MONOCHROME2"));
			
			// Same voxel-size arithmetic as 312–314: 2 bytes per voxel gives 16, 16 and 15.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_ALLOCATED, it.getNumBytesPerVoxel() * 8));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_BITS_STORED, it.getNumBytesPerVoxel() * 8));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_HIGH_BIT, it.getNumBytesPerVoxel() * 8 - 1));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_PIXEL_REP, 0));
			addTag(tags, createTag(Dictionary.TAG_0028_BURNED_IN_ANNOTATION, mappedDicomTags));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_LOSSY_IMAGE_COMPRESSION, "00"));
			
			addTag(tags, createExplicitTag(Dictionary.TAG_2050_PRESENTATION_LUT_SHAPE, "IDENTITY"));
			
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_COLUMNS, id.getCols()));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_ROWS, id.getRows()));
			// The image min and max go through convertToActualPixelValue with the same range. The
			// series minimum and maximum (604–605) reuse the same pair, so image and series
			// extremes are equal.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_SMALLEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(ir.getImageMin(), ir)));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_LARGEST_IMAGE_PIXEL_VALUE, convertToActualPixelValue(ir.getImageMax(), ir)));
	
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_SMALLEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(ir.getImageMin(), ir)));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_LARGEST_SERIES_PIXEL_VALUE, convertToActualPixelValue(ir.getImageMax(), ir)));
			// Width is display max minus display min, and center is their midpoint. A display
			// range of 0 to 1000 gives width 1000 and center 500.
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_WINDOW_WIDTH, new double[] {ir.getDisplayMax() - ir.getDisplayMin()}));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_WINDOW_CENTER, new double[] {(ir.getDisplayMax() + ir.getDisplayMin()) / 2.0}));
			addTag(tags, createExplicitTag(Dictionary.TAG_0028_PIXEL_SPACING, new double[] {vd.getRowSize(true), vd.getColSize(true)}));
			addTag(tags, createExplicitTag(Dictionary.TAG_0018_SLICE_THICKNESS, new double[] { vd.getSliceThickness(true) }));
			// Pixel (0, 0) of slice 0 is the same coordinate that the first per-frame plane
			// position holds.
			addTag(tags, createExplicitTag(Dictionary.TAG_0020_IMAGE_POSITION, makeRealWorldCoordinateAt(0, 0, 0, orientation, id, vd, origin).getValues()));
			
			// The repetition time is scaled by 1000. A TR of 2.5 is written as 2500.
			addTag(tags, createExplicitTag(Dictionary.TAG_0018_REPETITION_TIME, new double[]{vd.getTR() * 1000}));
			addTag(tags, createExplicitTag(Dictionary.TAG_0018_ECHO_TIME, new double[]{vd.getTE1()}));
			
			Coordinate lastPixelFirstRow1 = makeRealWorldCoordinateAt(id.getCols() - 1, 0, 0, orientation, id, vd, origin);
			Coordinate firstPixelFirstRow1 = makeRealWorldCoordinateAt(0, 0, 0, orientation, id, vd, origin);
			// The same row and column construction as 333–341, repeated for the top-level
			// orientation tag, so both orientation values agree.
			Vector3d vecRow1 = 
					new Vector3d(lastPixelFirstRow1.xDbl - firstPixelFirstRow1.xDbl, lastPixelFirstRow1.yDbl - firstPixelFirstRow1.yDbl,	lastPixelFirstRow1.zDbl - firstPixelFirstRow1.zDbl);
			vecRow1.normalize();
		
			Coordinate lastPixelFirstCol1 = makeRealWorldCoordinateAt(0, id.getRows() - 1, 0, orientation, id, vd, origin);
			Coordinate firstPixelFirstCol1 = makeRealWorldCoordinateAt(0, 0, 0, orientation, id, vd, origin);
			Vector3d vecCol1 = 
					new Vector3d(lastPixelFirstCol1.xDbl - firstPixelFirstCol1.xDbl, lastPixelFirstCol1.yDbl - firstPixelFirstCol1.yDbl,	lastPixelFirstCol1.zDbl - firstPixelFirstCol1.zDbl);
			vecCol1.normalize();
			
			// The six cosines are written in the same row-then-column order as the shared plane
			// orientation item.
			addTag(tags, createExplicitTag(Dictionary.TAG_0020_IMAGE_ORIENTATION, new double[] { vecRow1.x, vecRow1.y, vecRow1.z, vecCol1.x, vecCol1.y, vecCol1.z } ) );
		} catch(IOException ex) {
			throw new VolumeIOException(ex.getMessage());
		} 
		
		try {
			// Converts the ordered tag list to bytes, using the same transfer syntax UID that the
			// file meta group declared at 278.
			return (makeHeader(tags, id, it, "1.2.840.10008.1.2.1", 1));
		} catch(UnsupportedEncodingException ex) {
			// Encoding failures are rethrown as VolumeIOException carrying only the message.
			throw new VolumeIOException(ex.getMessage());
		}
	}
	
}
