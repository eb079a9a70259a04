/*
 * Maps DICOM group and element numbers to Tag objects that carry each tag's value representation
 * (VR) and name. Class initialization runs in textual order: the shared TAGS map is created first,
 * each TAG_ constant then registers itself through define, and the static block registers extra
 * tags that get no constant and builds a read-only map of default coded strings. Lookups through
 * getTag, getVR and getDescription reduce the group to an unsigned value, fold the overlay groups
 * onto 6000, and search TAGS. For a tag that is not found, getVR and getDescription fall back to
 * fixed answers for group-length and private-creator elements.
 */
package edu.garsalio.ric.volume.formats.dicom;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The DICOM data dictionary (PS3.6) for the tags this program reads and writes: each tag's value
 * representation and name. Tags that are not listed give null.
 */
public class Dictionary {
	/**
	 * Every defined tag by its mappable ID. Declared before the tags so that define can fill it.
	 */
	private static final Map<Long, Tag> TAGS = new HashMap<Long, Tag>();

	//--File Meta Information------------------------------------------------------------------------------------------
	public static final Tag TAG_0002_GROUP_LENGTH = define(0x0002, 0x0000, "UL", "File Meta Information Group Length");
	/**
	 * Each define call in these field initializers runs once, at class initialization, and both
	 * returns the Tag for the constant and stores it in TAGS, so a constant and a lookup give the
	 * same object.
	 */
	public static final Tag TAG_0002_FILE_META_INFO_VERSION = define(0x0002, 0x0001, "OB", "File Meta Information Version");
	public static final Tag TAG_0002_MEDIA_STORED_SOP_CLASS_UID = define(0x0002, 0x0002, "UI", "Media Storage SOP Class UID");
	public static final Tag TAG_0002_MEDIA_STORED_SOP_INSTANCE_UID = define(0x0002, 0x0003, "UI", "Media Storage SOP Instance UID");
	/**
	 * The VR code is all that is stored here: UI marks a UID string such as those
	 * DICOMUtils.createUID builds.
	 */
	public static final Tag TAG_0002_TRANSFER_SYNTAX_UID = define(0x0002, 0x0010, "UI", "Transfer Syntax UID");
	public static final Tag TAG_0002_IMPLEMENTATION_CLASS_UID = define(0x0002, 0x0012, "UI", "Implementation Class UID");
	public static final Tag TAG_0002_IMPLEMENTATION_VERSION_NAME = define(0x0002, 0x0013, "SH", "Implementation Version Name");

	//--Identifying----------------------------------------------------------------------------------------------------
	public static final Tag TAG_0008_IMAGE_TYPE = define(0x0008, 0x0008, "CS", "Image Type");
	public static final Tag TAG_0008_SOP_CLASS_UID = define(0x0008, 0x0016, "UI", "SOP Class UID");
	public static final Tag TAG_0008_SOP_INSTANCE_UID = define(0x0008, 0x0018, "UI", "SOP Instance UID");
	public static final Tag TAG_0008_STUDY_DATE = define(0x0008, 0x0020, "DA", "Study Date");
	public static final Tag TAG_0008_CONTENT_DATE = define(0x0008, 0x0023, "DA", "Content Date");
	public static final Tag TAG_0008_ACQUISITION_DATETIME = define(0x0008, 0x002A, "DT", "Acquisition DateTime");
	public static final Tag TAG_0008_STUDY_TIME = define(0x0008, 0x0030, "TM", "Study Time");
	public static final Tag TAG_0008_CONTENT_TIME = define(0x0008, 0x0033, "TM", "Content Time");
	public static final Tag TAG_0008_ACCESSION_NUMBER = define(0x0008, 0x0050, "SH", "Accession Number");
	public static final Tag TAG_0008_MODALITY = define(0x0008, 0x0060, "CS", "Modality");
	public static final Tag TAG_0008_CONVERSION_TYPE = define(0x0008, 0x0064, "CS", "Conversion Type");
	public static final Tag TAG_0008_MANUFACTURER = define(0x0008, 0x0070, "LO", "Manufacturer");
	public static final Tag TAG_0008_INSTITUTION_NAME = define(0x0008, 0x0080, "LO", "Institution Name");
	public static final Tag TAG_0008_INSTITUTION_ADDRESS = define(0x0008, 0x0081, "ST", "Institution Address");
	public static final Tag TAG_0008_REFERRING_PHYSICIAN_NAME = define(0x0008, 0x0090, "PN", "Referring Physician's Name");
	public static final Tag TAG_0008_CODE_VALUE = define(0x0008, 0x0100, "SH", "Code Value");
	public static final Tag TAG_0008_CODING_SCHEME_DESIGNATOR = define(0x0008, 0x0102, "SH", "Coding Scheme Designator");
	public static final Tag TAG_0008_CODE_MEANING = define(0x0008, 0x0104, "LO", "Code Meaning");
	public static final Tag TAG_0008_STUDY_DESCRIPTION = define(0x0008, 0x1030, "LO", "Study Description");
	public static final Tag TAG_0008_SERIES_DESCRIPTION = define(0x0008, 0x103E, "LO", "Series Description");
	public static final Tag TAG_0008_MANUFACTURER_MODEL_NAME = define(0x0008, 0x1090, "LO", "Manufacturer's Model Name");
	/**
	 * An SQ entry records only that the value is a sequence of nested items; Dictionary holds no
	 * information about what those items contain.
	 */
	public static final Tag TAG_0008_ANATOMIC_REGION_SQ = define(0x0008, 0x2218, "SQ", "Anatomic Region Sequence");
	public static final Tag TAG_0008_FRAME_TYPE = define(0x0008, 0x9007, "CS", "Frame Type");
	public static final Tag TAG_0008_PIXEL_PRESENTATION = define(0x0008, 0x9205, "CS", "Pixel Presentation");
	public static final Tag TAG_0008_VOLUMETRIC_PROPERTIES = define(0x0008, 0x9206, "CS", "Volumetric Properties");
	public static final Tag TAG_0008_VOLUME_BASED_CALCULATION_TECH = define(0x0008, 0x9207, "CS", "Volume Based Calculation Technique");
	public static final Tag TAG_0008_COMPLEX_IMAGE_COMP = define(0x0008, 0x9208, "CS", "Complex Image Component");
	public static final Tag TAG_0008_ACQUISITION_CONTRAST = define(0x0008, 0x9209, "CS", "Acquisition Contrast");

	//--Patient--------------------------------------------------------------------------------------------------------
	public static final Tag TAG_0010_PATIENT_NAME = define(0x0010, 0x0010, "PN", "Patient's Name");
	public static final Tag TAG_0010_PATIENT_ID = define(0x0010, 0x0020, "LO", "Patient ID");
	public static final Tag TAG_0010_PATIENT_BIRTH_DATE = define(0x0010, 0x0030, "DA", "Patient's Birth Date");
	public static final Tag TAG_0010_PATIENT_SEX = define(0x0010, 0x0040, "CS", "Patient's Sex");
	public static final Tag TAG_0010_PATIENT_OTHER_ID = define(0x0010, 0x1000, "LO", "Other Patient IDs");
	public static final Tag TAG_0010_PATIENT_OTHER_NAMES = define(0x0010, 0x1001, "PN", "Other Patient Names");
	public static final Tag TAG_0010_PATIENT_BIRTH_NAME = define(0x0010, 0x1005, "PN", "Patient's Birth Name");
	public static final Tag TAG_0010_PATIENT_WEIGHT = define(0x0010, 0x1030, "DS", "Patient's Weight");
	public static final Tag TAG_0010_PATIENT_ADDRESS = define(0x0010, 0x1040, "LO", "Patient's Address");

	//--Acquisition----------------------------------------------------------------------------------------------------
	public static final Tag TAG_0018_MR_ACQUISITION_TYPE = define(0x0018, 0x0023, "CS", "MR Acquisition Type");
	public static final Tag TAG_0018_SLICE_THICKNESS = define(0x0018, 0x0050, "DS", "Slice Thickness");
	public static final Tag TAG_0018_ACQUISITION_TERM_CONDITON = define(0x0018, 0x0071, "CS", "Acquisition Termination Condition");
	public static final Tag TAG_0018_ACQUISITION_START_CONDITON = define(0x0018, 0x0073, "CS", "Acquisition Start Condition");
	public static final Tag TAG_0018_REPETITION_TIME = define(0x0018, 0x0080, "DS", "Repetition Time");
	public static final Tag TAG_0018_ECHO_TIME = define(0x0018, 0x0081, "DS", "Echo Time");
	public static final Tag TAG_0018_INVERSION_TIME = define(0x0018, 0x0082, "DS", "Inversion Time");
	public static final Tag TAG_0018_NUM_AVERAGES = define(0x0018, 0x0083, "DS", "Number of Averages");
	public static final Tag TAG_0018_IMAGING_FREQUENCY = define(0x0018, 0x0084, "DS", "Imaging Frequency");
	public static final Tag TAG_0018_IMAGED_NUCLEUS = define(0x0018, 0x0085, "SH", "Imaged Nucleus");
	public static final Tag TAG_0018_MAGNETIC_FIELD_STRENGTH = define(0x0018, 0x0087, "DS", "Magnetic Field Strength");
	public static final Tag TAG_0018_DATA_COLLECTION_DIAMETER = define(0x0018, 0x0090, "DS", "Data Collection Diameter");
	public static final Tag TAG_0018_ECHO_TRAIN_LENGTH = define(0x0018, 0x0091, "IS", "Echo Train Length");
	public static final Tag TAG_0018_PIXEL_BANDWIDTH = define(0x0018, 0x0095, "DS", "Pixel Bandwidth");
	public static final Tag TAG_0018_DEVICE_SERIAL_NUMBER = define(0x0018, 0x1000, "LO", "Device Serial Number");
	public static final Tag TAG_0018_SOFTWARE_VERIONS = define(0x0018, 0x1020, "LO", "Software Versions");
	public static final Tag TAG_0018_RADIOPHARMA_START_TIME = define(0x0018, 0x1072, "TM", "Radiopharmaceutical Start Time");
	public static final Tag TAG_0018_RADIONUCLIDE_TOTAL_DOSE = define(0x0018, 0x1074, "DS", "Radionuclide Total Dose");
	public static final Tag TAG_0018_RADIONUCLIDE_HALF_LIFE = define(0x0018, 0x1075, "DS", "Radionuclide Half Life");
	public static final Tag TAG_0018_RADIONUCLIDE_POSITRON_FRACTION = define(0x0018, 0x1076, "DS", "Radionuclide Positron Fraction");
	public static final Tag TAG_0018_RECONSTRUCTION_DIAMETER = define(0x0018, 0x1100, "DS", "Reconstruction Diameter");
	public static final Tag TAG_0018_GANTRY_DETECTOR_TILT = define(0x0018, 0x1120, "DS", "Gantry/Detector Tilt");
	public static final Tag TAG_0018_GANTRY_DETECTOR_SLEW = define(0x0018, 0x1121, "DS", "Gantry/Detector Slew");
	public static final Tag TAG_0018_TABLE_HIEGHT = define(0x0018, 0x1130, "DS", "Table Height");
	public static final Tag TAG_0018_TABLE_MOTION = define(0x0018, 0x1134, "CS", "Table Motion");
	public static final Tag TAG_0018_COLLIMATOR_TYPE = define(0x0018, 0x1181, "CS", "Collimator Type");
	public static final Tag TAG_0018_RECEIVE_COIL_NAME = define(0x0018, 0x1250, "SH", "Receive Coil Name");
	public static final Tag TAG_0018_TRASMIT_COIL_NAME = define(0x0018, 0x1251, "SH", "Transmit Coil Name");
	public static final Tag TAG_0018_FLIP_ANGLE = define(0x0018, 0x1314, "DS", "Flip Angle");
	public static final Tag TAG_0018_SLICE_LOCATION_VECTOR = define(0x0018, 0x2005, "DS", "Slice Location Vector");
	public static final Tag TAG_0018_PATIENT_POSITION = define(0x0018, 0x5100, "CS", "Patient Position");
	public static final Tag TAG_0018_CONTENT_QUALIFICATION = define(0x0018, 0x9004, "CS", "Content Qualification");
	public static final Tag TAG_0018_PULSE_SEQUENCE_NAME = define(0x0018, 0x9005, "SH", "Pulse Sequence Name");
	public static final Tag TAG_0018_MR_IMAGING_MODIFIER_SEQ = define(0x0018, 0x9006, "SQ", "MR Imaging Modifier Sequence");
	public static final Tag TAG_0018_ECHO_PULSE_SEQUENCE = define(0x0018, 0x9008, "CS", "Echo Pulse Sequence");
	public static final Tag TAG_0018_INVERSION_RECOVERY = define(0x0018, 0x9009, "CS", "Inversion Recovery");
	public static final Tag TAG_0018_FLOW_COMPENSATION = define(0x0018, 0x9010, "CS", "Flow Compensation");
	public static final Tag TAG_0018_MULTIPLE_SPIN_ECHO = define(0x0018, 0x9011, "CS", "Multiple Spin Echo");
	public static final Tag TAG_0018_MULTI_PLANAR_EXCITATION = define(0x0018, 0x9012, "CS", "Multi-planar Excitation");
	public static final Tag TAG_0018_PHASE_CONTRAST = define(0x0018, 0x9014, "CS", "Phase Contrast");
	public static final Tag TAG_0018_TIME_OF_FLIGHT = define(0x0018, 0x9015, "CS", "Time of Flight Contrast");
	public static final Tag TAG_0018_STEADY_STATE_PULSE_SEQUENCE = define(0x0018, 0x9017, "CS", "Steady State Pulse Sequence");
	public static final Tag TAG_0018_ECHO_PLANAR_PULSE_SEQUENCE = define(0x0018, 0x9018, "CS", "Echo Planar Pulse Sequence");
	public static final Tag TAG_0018_MAGNETIZATION_TRANSFER = define(0x0018, 0x9020, "CS", "Magnetization Transfer");
	public static final Tag TAG_0018_T2_PREPARATION = define(0x0018, 0x9021, "CS", "T2 Preparation");
	public static final Tag TAG_0018_BLOOD_SIGNAL_NULLING = define(0x0018, 0x9022, "CS", "Blood Signal Nulling");
	public static final Tag TAG_0018_SATURATION_RECOVERY = define(0x0018, 0x9024, "CS", "Saturation Recovery");
	public static final Tag TAG_0018_SPECTRALLY_SELECTED_SUPPRESSION = define(0x0018, 0x9025, "CS", "Spectrally Selected Suppression");
	public static final Tag TAG_0018_SPECTRALLY_SELECTED_EXCITATION = define(0x0018, 0x9026, "CS", "Spectrally Selected Excitation");
	public static final Tag TAG_0018_SPATIAL_PRESATURATION = define(0x0018, 0x9027, "CS", "Spatial Pre-saturation");
	public static final Tag TAG_0018_TAGGING = define(0x0018, 0x9028, "CS", "Tagging");
	public static final Tag TAG_0018_OVERSAMPLING_PHASE = define(0x0018, 0x9029, "CS", "Oversampling Phase");
	public static final Tag TAG_0018_GEOMETRY_K_SPACE_TRAVERSAL = define(0x0018, 0x9032, "CS", "Geometry of k-Space Traversal");
	public static final Tag TAG_0018_SEGMENTED_K_SPACE_TRAVERSAL = define(0x0018, 0x9033, "CS", "Segmented k-Space Traversal");
	public static final Tag TAG_0018_RECIEVE_COIL_MANUFACTURER_NAME = define(0x0018, 0x9041, "LO", "Receive Coil Manufacturer Name");
	public static final Tag TAG_0018_MR_RECEIVE_COIL_SEQ = define(0x0018, 0x9042, "SQ", "MR Receive Coil Sequence");
	public static final Tag TAG_0018_RECIEVE_COIL_TYPE = define(0x0018, 0x9043, "CS", "Receive Coil Type");
	public static final Tag TAG_0018_QUADRATURE_RECEIVE_COIL = define(0x0018, 0x9044, "CS", "Quadrature Receive Coil");
	public static final Tag TAG_0018_MR_TRANSMIT_COIL_SEQUENCE = define(0x0018, 0x9049, "SQ", "MR Transmit Coil Sequence");
	public static final Tag TAG_0018_TRANSMIT_COIL_MANUFACTURER_NAME = define(0x0018, 0x9050, "LO", "Transmit Coil Manufacturer Name");
	public static final Tag TAG_0018_TRANSMIT_COIL_TYPE = define(0x0018, 0x9051, "CS", "Transmit Coil Type");
	public static final Tag TAG_0018_K_SPACE_FILTERING = define(0x0018, 0x9064, "CS", "k-space Filtering");
	public static final Tag TAG_0018_ACQUISITION_DURATION = define(0x0018, 0x9073, "FD", "Acquisition Duration");
	public static final Tag TAG_0018_DIFFUSION_DIRECTIONALITY = define(0x0018, 0x9075, "CS", "Diffusion Directionality");
	public static final Tag TAG_0018_PARALLEL_ACQUSITION = define(0x0018, 0x9077, "CS", "Parallel Acquisition");
	public static final Tag TAG_0018_PARTIAL_FOURIER = define(0x0018, 0x9081, "CS", "Partial Fourier");
	public static final Tag TAG_0018_EFFECTIVE_ECHO_TIME = define(0x0018, 0x9082, "FD", "Effective Echo Time");
	public static final Tag TAG_0018_DIFFUSION_B_VALUE = define(0x0018, 0x9087, "FD", "Diffusion b-value");
	/**
	 * US is a binary 16-bit unsigned value, unlike the IS and DS string types used by most counts
	 * and measures in this group.
	 */
	public static final Tag TAG_0018_NUMBER_K_SPACE_TRAJECTORIES = define(0x0018, 0x9093, "US", "Number of k-Space Trajectories");
	public static final Tag TAG_0018_COVERAGE_OF_K_SPACE = define(0x0018, 0x9094, "CS", "Coverage of k-Space");
	public static final Tag TAG_0018_TRANSMITTER_FREQ = define(0x0018, 0x9098, "FD", "Transmitter Frequency");
	public static final Tag TAG_0018_RESONANT_NUCLEUS = define(0x0018, 0x9100, "CS", "Resonant Nucleus");
	public static final Tag TAG_0018_MR_TIMING_SEQ = define(0x0018, 0x9112, "SQ", "MR Timing and Related Parameters Sequence");
	public static final Tag TAG_0018_MR_ECHO_SEQ = define(0x0018, 0x9114, "SQ", "MR Echo Sequence");
	public static final Tag TAG_0018_MR_MODIFIER_SEQ = define(0x0018, 0x9115, "SQ", "MR Modifier Sequence");
	public static final Tag TAG_0018_MR_DIFFUSION_SEQ = define(0x0018, 0x9117, "SQ", "MR Diffusion Sequence");
	public static final Tag TAG_0018_MR_AVERAGES_SEQ = define(0x0018, 0x9119, "SQ", "MR Averages Sequence");
	public static final Tag TAG_0018_DIFFUSION_ANISOTROPY_TYPE = define(0x0018, 0x9147, "CS", "Diffusion Anisotropy Type");
	public static final Tag TAG_0018_APPLICABLE_SAFETY_STANDARD_AGENCY = define(0x0018, 0x9174, "CS", "Applicable Safety Standard Agency");
	public static final Tag TAG_0018_OPERATING_MODE_SEQ = define(0x0018, 0x9176, "SQ", "Operating Mode Sequence");
	public static final Tag TAG_0018_OPERATING_MODE_TYPE = define(0x0018, 0x9177, "CS", "Operating Mode Type");
	public static final Tag TAG_0018_OPERATING_MODE = define(0x0018, 0x9178, "CS", "Operating Mode");
	public static final Tag TAG_0018_SPECIFIC_ABSORPTION_RATE_DEF = define(0x0018, 0x9179, "CS", "Specific Absorption Rate Definition");
	public static final Tag TAG_0018_SPECIFIC_ABSORPTION_RATE_VALUE = define(0x0018, 0x9181, "FD", "Specific Absorption Rate Value");
	public static final Tag TAG_0018_MR_IMAGE_FRAME_TYPE_SEQ = define(0x0018, 0x9226, "SQ", "MR Image Frame Type Sequence");
	public static final Tag TAG_0018_SPECIFIC_ABSORPTION_RATE_SEQ = define(0x0018, 0x9239, "SQ", "Specific Absorption Rate Sequence");
	public static final Tag TAG_0018_RF_ECHO_TRAIN_LENGTH = define(0x0018, 0x9240, "US", "RF Echo Train Length");
	public static final Tag TAG_0018_GRADIENT_ECHO_TRAIN_LENGTH = define(0x0018, 0x9241, "US", "Gradient Echo Train Length");
	public static final Tag TAG_0018_DATA_COLLECTION_CENTER_PATIENT = define(0x0018, 0x9313, "FD", "Data Collection Center (Patient)");
	public static final Tag TAG_0018_RECONSTRUCTION_ALGORITHM = define(0x0018, 0x9315, "CS", "Reconstruction Algorithm");
	public static final Tag TAG_0018_RECONSTUCTION_TARGET_CENTER_PATIENT = define(0x0018, 0x9318, "FD", "Reconstruction Target Center (Patient)");
	public static final Tag TAG_0018_TABLE_POSITION = define(0x0018, 0x9327, "FD", "Table Position");
	public static final Tag TAG_0018_DETECTOR_GEOMETRY = define(0x0018, 0x9725, "CS", "Detector Geometry");
	public static final Tag TAG_0018_TRANSVERSE_DETECTION_SEPARATION = define(0x0018, 0x9726, "FD", "Transverse Detector Separation");
	public static final Tag TAG_0018_AXIAL_DETECTOR_DIMENSION = define(0x0018, 0x9727, "FD", "Axial Detector Dimension");
	public static final Tag TAG_0018_RADIOPHARMA_AGENT_NUMBER = define(0x0018, 0x9729, "US", "Radiopharmaceutical Agent Number");
	public static final Tag TAG_0018_PET_FRAME_ACQUISITION_SQ = define(0x0018, 0x9732, "SQ", "PET Frame Acquisition Sequence");
	public static final Tag TAG_0018_PET_POSITION_SQ = define(0x0018, 0x9735, "SQ", "PET Position Sequence");
	public static final Tag TAG_0018_PET_FRAME_CORRECTION_FACTORS_SQ = define(0x0018, 0x9736, "SQ", "PET Frame Correction Factors Sequence");
	public static final Tag TAG_0018_RADIOPHARMA_USAGE_SQ = define(0x0018, 0x9737, "SQ", "Radiopharmaceutical Usage Sequence");
	public static final Tag TAG_0018_PET_RECONSTRUCTION_SQ = define(0x0018, 0x9749, "SQ", "PET Reconstruction Sequence");
	public static final Tag TAG_0018_PET_FRAME_TYPE_SQ = define(0x0018, 0x9751, "SQ", "PET Frame Type Sequence");
	public static final Tag TAG_0018_TIME_OF_FLIGHT_INFO_USED = define(0x0018, 0x9755, "CS", "Time of Flight Information Used");
	public static final Tag TAG_0018_RECONSTRUCTION_TYPE = define(0x0018, 0x9756, "CS", "Reconstruction Type");
	public static final Tag TAG_0018_DECAY_CORRECTED = define(0x0018, 0x9758, "CS", "Decay Corrected");
	public static final Tag TAG_0018_ATTENUATION_CORRECTED = define(0x0018, 0x9759, "CS", "Attenuation Corrected");
	public static final Tag TAG_0018_SCATTER_CORRECTED = define(0x0018, 0x9760, "CS", "Scatter Corrected");
	public static final Tag TAG_0018_DEAD_TIME_CORRECTED = define(0x0018, 0x9761, "CS", "Dead Time Corrected");
	public static final Tag TAG_0018_GANTRY_MOTION_CORRECTED = define(0x0018, 0x9762, "CS", "Gantry Motion Corrected");
	public static final Tag TAG_0018_PATIENT_MOTION_CORRECTED = define(0x0018, 0x9763, "CS", "Patient Motion Corrected");
	public static final Tag TAG_0018_COUNT_LOSS_NORMALIZATION_CORRECTED = define(0x0018, 0x9764, "CS", "Count Loss Normalization Corrected");
	public static final Tag TAG_0018_RANDOMS_CORRECTED = define(0x0018, 0x9765, "CS", "Randoms Corrected");
	public static final Tag TAG_0018_NONUNIFORM_RADIO_SAMPLING_CORRECTED = define(0x0018, 0x9766, "CS", "Non-uniform Radial Sampling Corrected");
	public static final Tag TAG_0018_SENSITIVITY_CALIBRATED = define(0x0018, 0x9767, "CS", "Sensitivity Calibrated");
	public static final Tag TAG_0018_DETECTOR_NORMALIZATION_CORRECTION = define(0x0018, 0x9768, "CS", "Detector Normalization Correction");
	public static final Tag TAG_0018_ITERATIVE_RECONSTRUCTION_METHOD = define(0x0018, 0x9769, "CS", "Iterative Reconstruction Method");

	//--Relationship---------------------------------------------------------------------------------------------------
	public static final Tag TAG_0020_STUDY_INSTANCE_ID = define(0x0020, 0x000D, "UI", "Study Instance UID");
	public static final Tag TAG_0020_SERIES_INSTANCE_ID = define(0x0020, 0x000E, "UI", "Series Instance UID");
	public static final Tag TAG_0020_STUDY_ID = define(0x0020, 0x0010, "SH", "Study ID");
	/**
	 * Its value is an integer string (IS), so a number such as 3 is stored as the text "3" rather
	 * than as a binary field.
	 */
	public static final Tag TAG_0020_SERIES_ID = define(0x0020, 0x0011, "IS", "Series Number");
	public static final Tag TAG_0020_IMAGE_NUMBER = define(0x0020, 0x0013, "IS", "Instance Number");
	public static final Tag TAG_0020_PATIENT_ORIENTATION = define(0x0020, 0x0020, "CS", "Patient Orientation");
	public static final Tag TAG_0020_IMAGE_POSITION = define(0x0020, 0x0032, "DS", "Image Position (Patient)");
	public static final Tag TAG_0020_IMAGE_ORIENTATION = define(0x0020, 0x0037, "DS", "Image Orientation (Patient)");
	public static final Tag TAG_0020_FRAME_OF_REF_ID = define(0x0020, 0x0052, "UI", "Frame of Reference UID");
	public static final Tag TAG_0020_IMAGE_LATERALITY = define(0x0020, 0x0062, "CS", "Image Laterality");
	public static final Tag TAG_0020_POS_REF_INDICATOR = define(0x0020, 0x1040, "LO", "Position Reference Indicator");
	public static final Tag TAG_0020_STACK_ID = define(0x0020, 0x9056, "SH", "Stack ID");
	/**
	 * UL is a binary 32-bit unsigned value, wider than the US entries used for image dimensions.
	 */
	public static final Tag TAG_0020_IN_STACK_POSITION = define(0x0020, 0x9057, "UL", "In-Stack Position Number");
	public static final Tag TAG_0020_FRAME_ANATOMY_SQ = define(0x0020, 0x9071, "SQ", "Frame Anatomy Sequence");
	public static final Tag TAG_0020_FRAME_LATERALITY = define(0x0020, 0x9072, "CS", "Frame Laterality");
	public static final Tag TAG_0020_FRAME_CONTENT_SQ = define(0x0020, 0x9111, "SQ", "Frame Content Sequence");
	public static final Tag TAG_0020_PLANE_POSITION_SQ = define(0x0020, 0x9113, "SQ", "Plane Position Sequence");
	public static final Tag TAG_0020_PLANE_ORIENTATION_SQ = define(0x0020, 0x9116, "SQ", "Plane Orientation Sequence");
	public static final Tag TAG_0020_TEMPORAL_POSITION_INDEX = define(0x0020, 0x9128, "UL", "Temporal Position Index");
	/**
	 * This UL attribute can hold one index per dimension, so a frame indexed by stack position 2
	 * and temporal position 5 carries the two values 2 and 5.
	 */
	public static final Tag TAG_0020_DIMENSION_INDEX_VALUES = define(0x0020, 0x9157, "UL", "Dimension Index Values");
	public static final Tag TAG_0020_DIMENSION_ORGANIZATION_ID = define(0x0020, 0x9164, "UI", "Dimension Organization UID");
	/**
	 * AT values are themselves tags, each a group and element pair, so this element points at
	 * other attributes rather than holding data of its own.
	 */
	public static final Tag TAG_0020_DIMENSION_INDEX_POINTER = define(0x0020, 0x9165, "AT", "Dimension Index Pointer");
	public static final Tag TAG_0020_FUNCTIONAL_GROUP_POINTER = define(0x0020, 0x9167, "AT", "Functional Group Pointer");
	public static final Tag TAG_0020_DIMENSION_ORGANIZATION_SQ = define(0x0020, 0x9221, "SQ", "Dimension Organization Sequence");
	public static final Tag TAG_0020_DIMENSION_INDEX_SQ = define(0x0020, 0x9222, "SQ", "Dimension Index Sequence");

	//--Image Presentation---------------------------------------------------------------------------------------------
	public static final Tag TAG_0028_SAMPLES_PER_PIXEL = define(0x0028, 0x0002, "US", "Samples per Pixel");
	public static final Tag TAG_0028_PHOTOMETRIC_INTERP = define(0x0028, 0x0004, "CS", "Photometric Interpretation");
	/**
	 * Number of Frames is an integer string (IS), while Rows and Columns below are binary US
	 * values.
	 */
	public static final Tag TAG_0028_NUMBER_OF_FRAMES = define(0x0028, 0x0008, "IS", "Number of Frames");
	public static final Tag TAG_0028_FRAME_INCREMENT_POINTER = define(0x0028, 0x0009, "AT", "Frame Increment Pointer");
	public static final Tag TAG_0028_ROWS = define(0x0028, 0x0010, "US", "Rows");
	public static final Tag TAG_0028_COLUMNS = define(0x0028, 0x0011, "US", "Columns");
	/**
	 * DS is a decimal string, and Pixel Spacing normally carries two values: row spacing and then
	 * column spacing.
	 */
	public static final Tag TAG_0028_PIXEL_SPACING = define(0x0028, 0x0030, "DS", "Pixel Spacing");
	public static final Tag TAG_0028_BITS_ALLOCATED = define(0x0028, 0x0100, "US", "Bits Allocated");
	public static final Tag TAG_0028_BITS_STORED = define(0x0028, 0x0101, "US", "Bits Stored");
	public static final Tag TAG_0028_HIGH_BIT = define(0x0028, 0x0102, "US", "High Bit");
	/**
	 * A value of 0 marks unsigned stored pixels and 1 marks two's-complement signed pixels. Bits
	 * Allocated, Bits Stored and High Bit above describe the layout of those same samples.
	 */
	public static final Tag TAG_0028_PIXEL_REP = define(0x0028, 0x0103, "US", "Pixel Representation");
	public static final Tag TAG_0028_SMALLEST_IMAGE_PIXEL_VALUE = define(0x0028, 0x0106, "US", "Smallest Image Pixel Value");
	public static final Tag TAG_0028_LARGEST_IMAGE_PIXEL_VALUE = define(0x0028, 0x0107, "US", "Largest Image Pixel Value");
	public static final Tag TAG_0028_SMALLEST_SERIES_PIXEL_VALUE = define(0x0028, 0x0108, "US", "Smallest Pixel Value in Series");
	public static final Tag TAG_0028_LARGEST_SERIES_PIXEL_VALUE = define(0x0028, 0x0109, "US", "Largest Pixel Value in Series");
	public static final Tag TAG_0028_BURNED_IN_ANNOTATION = define(0x0028, 0x0301, "CS", "Burned In Annotation");
	public static final Tag TAG_0028_WINDOW_CENTER = define(0x0028, 0x1050, "DS", "Window Center");
	public static final Tag TAG_0028_WINDOW_WIDTH = define(0x0028, 0x1051, "DS", "Window Width");
	/**
	 * Output values follow the linear mapping stored × slope + intercept. For example, a stored
	 * value of 100 with slope 2 and intercept -1024 gives -824.
	 */
	public static final Tag TAG_0028_RESCALE_INTERCEPT = define(0x0028, 0x1052, "DS", "Rescale Intercept");
	public static final Tag TAG_0028_RESCALE_SLOPE = define(0x0028, 0x1053, "DS", "Rescale Slope");
	public static final Tag TAG_0028_RESCALE_TYPE = define(0x0028, 0x1054, "LO", "Rescale Type");
	public static final Tag TAG_0028_LOSSY_IMAGE_COMPRESSION = define(0x0028, 0x2110, "CS", "Lossy Image Compression");
	public static final Tag TAG_0028_LUT_EXPLANATION = define(0x0028, 0x3003, "LO", "LUT Explanation");
	public static final Tag TAG_0028_PIXEL_MEASURES_SQ = define(0x0028, 0x9110, "SQ", "Pixel Measures Sequence");
	public static final Tag TAG_0028_FRAME_VOI_LUT_SQ = define(0x0028, 0x9132, "SQ", "Frame VOI LUT Sequence");
	public static final Tag TAG_0028_PIXEL_TRANSFORMATION_SQ = define(0x0028, 0x9145, "SQ", "Pixel Value Transformation Sequence");

	//--Procedure and Real World Value Mapping-------------------------------------------------------------------------
	public static final Tag TAG_0040_ACQUISITION_CONTEXT_SQ = define(0x0040, 0x0555, "SQ", "Acquisition Context Sequence");
	public static final Tag TAG_0040_MEASUREMENT_UNITS_CODE_SQ = define(0x0040, 0x08EA, "SQ", "Measurement Units Code Sequence");
	public static final Tag TAG_0040_REAL_WORLD_MAPPING_SQ = define(0x0040, 0x9096, "SQ", "Real World Value Mapping Sequence");
	public static final Tag TAG_0040_LUT_LABEL = define(0x0040, 0x9210, "SH", "LUT Label");
	public static final Tag TAG_0040_REAL_WORLD_LAST_VALUE_MAPPED = define(0x0040, 0x9211, "US", "Real World Value Last Value Mapped");
	public static final Tag TAG_0040_REAL_WORLD_FIRST_VALUE_MAPPED = define(0x0040, 0x9216, "US", "Real World Value First Value Mapped");
	/**
	 * These FD entries are binary doubles that apply the same linear mapping as Rescale Slope and
	 * Intercept, but to the range bounded by the first and last mapped values.
	 */
	public static final Tag TAG_0040_REAL_WORLD_VALUE_INTERCEPT = define(0x0040, 0x9224, "FD", "Real World Value Intercept");
	public static final Tag TAG_0040_REAL_WORLD_VALUE_SLOPE = define(0x0040, 0x9225, "FD", "Real World Value Slope");

	//--Nuclear Medicine-----------------------------------------------------------------------------------------------
	public static final Tag TAG_0054_ENERGY_WINDOW_RANGE_SQ = define(0x0054, 0x0013, "SQ", "Energy Window Range Sequence");
	public static final Tag TAG_0054_ENERGY_WINDOW_LOWER_LIMIT = define(0x0054, 0x0014, "DS", "Energy Window Lower Limit");
	public static final Tag TAG_0054_ENERGY_WINDOW_UPPER_LIMIT = define(0x0054, 0x0015, "DS", "Energy Window Upper Limit");
	public static final Tag TAG_0054_RADIOPHARMA_INFORMATION_SQ = define(0x0054, 0x0016, "SQ", "Radiopharmaceutical Information Sequence");
	public static final Tag TAG_0054_TYPE_OF_DETECTOR_MOTION = define(0x0054, 0x0202, "CS", "Type of Detector Motion");
	public static final Tag TAG_0054_VIEW_CODE_SQ = define(0x0054, 0x0220, "SQ", "View Code Sequence");
	public static final Tag TAG_0054_RADIONUCLIDE_CODE_SQ = define(0x0054, 0x0300, "SQ", "Radionuclide Code Sequence");
	public static final Tag TAG_0054_ADMINISTRATION_ROUTE_CODE_SQ = define(0x0054, 0x0302, "SQ", "Administration Route Code Sequence");
	public static final Tag TAG_0054_RADIOPHARMA_CODE_SQ = define(0x0054, 0x0304, "SQ", "Radiopharmaceutical Code Sequence");
	public static final Tag TAG_0054_COUNTS_SOURCE = define(0x0054, 0x1002, "CS", "Counts Source");
	public static final Tag TAG_0054_COINCIDENCE_WINDOW_WIDTH = define(0x0054, 0x1200, "DS", "Coincidence Window Width");
	public static final Tag TAG_0054_PRIMARY_COUNTS_ACCUMULATED = define(0x0054, 0x1310, "IS", "Primary (Prompts) Counts Accumulated");
	public static final Tag TAG_0054_SLICE_SENSITIVITY_FACTOR = define(0x0054, 0x1320, "DS", "Slice Sensitivity Factor");
	public static final Tag TAG_0054_SCATTER_FRACTION_FACTOR = define(0x0054, 0x1323, "DS", "Scatter Fraction Factor");
	public static final Tag TAG_0054_DEAD_TIME_FACTOR = define(0x0054, 0x1324, "DS", "Dead Time Factor");

	//--Presentation State, Functional Groups, Pixel Data--------------------------------------------------------------
	public static final Tag TAG_2050_PRESENTATION_LUT_SHAPE = define(0x2050, 0x0020, "CS", "Presentation LUT Shape");
	/**
	 * Shared Functional Groups holds attributes that apply to every frame, while the per-frame
	 * sequence below holds one item per frame.
	 */
	public static final Tag TAG_5200_SHARED_FUNCTIONAL_GROUPS_SQ = define(0x5200, 0x9229, "SQ", "Shared Functional Groups Sequence");
	public static final Tag TAG_5200_PER_FRAME_FUNCTIONAL_GROUPS_SQ = define(0x5200, 0x9230, "SQ", "Per-frame Functional Groups Sequence");
	/**
	 * getVR(0x7FE0, 0x0010) returns "OW" from this entry, because the dictionary lookup comes
	 * before any fallback rule.
	 */
	public static final Tag TAG_PIXEL_DATA = define(0x7FE0, 0x0010, "OW", "Pixel Data");

	/**
	 * Values written for a tag that has no mapped value and no value from the writer, in place of the
	 * VR's general default. They are defined terms of PS3.3 that fit an image made by conversion.
	 */
	public static final Map<Long, String> DICOM_DEFAULT_STRING_MAP;

	//--Constants------------------------------------------------------------------------------------------------------
	private static final int GROUP_OVERLAY = 0x6000;
	/**
	 * Only even groups in the range from 6000 to this bound fold onto 6000, which gives 16 overlay
	 * groups: 6000, 6002, up to 601E.
	 */
	private static final int GROUP_OVERLAY_LAST = 0x601E;
	/**
	 * These four values are the fallback answers of getVR and getDescription for tags that are
	 * missing from TAGS.
	 */
	private static final String VR_GROUP_LENGTH = "UL";
	private static final String VR_PRIVATE_CREATOR = "LO";
	private static final String DESCRIPTION_GROUP_LENGTH = "Group Length";
	private static final String DESCRIPTION_PRIVATE_CREATOR = "Private Creator";
	//-----------------------------------------------------------------------------------------------------------------

	static {
		// tags that DICOM reads through its own tag arrays
		define(0x0004, 0x1200, "UL", "Offset of the First Directory Record of the Root Directory Entity");
		// Like the call above it, this call keeps no constant. The entry is reachable only through
		// getTag, getVR and getDescription.
		define(0x0004, 0x1212, "US", "File-set Consistency Flag");
		define(0x0004, 0x1400, "UL", "Offset of the Next Directory Record");
		define(0x0004, 0x1420, "UL", "Offset of Referenced Lower-Level Directory Entity");
		define(0x0004, 0x1430, "CS", "Directory Record Type");
		define(0x0004, 0x1500, "CS", "Referenced File ID");
		define(0x0008, 0x0021, "DA", "Series Date");
		define(0x0008, 0x0022, "DA", "Acquisition Date");
		define(0x0018, 0x0024, "SH", "Sequence Name");
		define(0x0018, 0x0086, "IS", "Echo Number(s)");
		define(0x0018, 0x0088, "DS", "Spacing Between Slices");
		define(0x0018, 0x1063, "DS", "Frame Time");
		define(0x0018, 0x1310, "US", "Acquisition Matrix");
		define(0x0020, 0x0100, "IS", "Temporal Position Identifier");
		define(0x0020, 0x0105, "IS", "Number of Temporal Positions");
		define(0x0020, 0x1041, "DS", "Slice Location");
		define(0x0020, 0x4000, "LT", "Image Comments");
		define(0x0028, 0x0006, "US", "Planar Configuration");
		define(0x0028, 0x0034, "IS", "Pixel Aspect Ratio");
		define(0x0028, 0x1201, "OW", "Red Palette Color Lookup Table Data");
		define(0x0028, 0x1202, "OW", "Green Palette Color Lookup Table Data");
		define(0x0028, 0x1203, "OW", "Blue Palette Color Lookup Table Data");

		// overlay planes, repeated in the even groups 6000-601E and looked up under 6000
		define(GROUP_OVERLAY, 0x0010, "US", "Overlay Rows");
		define(GROUP_OVERLAY, 0x0011, "US", "Overlay Columns");
		define(GROUP_OVERLAY, 0x0040, "CS", "Overlay Type");
		// SS marks a binary signed 16-bit pair, so an overlay can start at a negative row or
		// column offset.
		define(GROUP_OVERLAY, 0x0050, "SS", "Overlay Origin");
		define(GROUP_OVERLAY, 0x0100, "US", "Overlay Bits Allocated");
		define(GROUP_OVERLAY, 0x0102, "US", "Overlay Bit Position");
		define(GROUP_OVERLAY, 0x3000, "OW", "Overlay Data");

		// The defaults are filled into a local map and published only through the unmodifiable
		// view below. Because the local reference never escapes, no code can change
		// DICOM_DEFAULT_STRING_MAP after class initialization.
		Map<Long, String> defaults = new HashMap<Long, String>();
		// These reads of TAG_ constants by simple name compile only because the static block comes
		// after those field declarations. Moved above them, each read would be an illegal forward
		// reference.
		putDefault(defaults, TAG_0008_PIXEL_PRESENTATION, "MONOCHROME");
		putDefault(defaults, TAG_0008_VOLUMETRIC_PROPERTIES, "VOLUME");
		putDefault(defaults, TAG_0008_VOLUME_BASED_CALCULATION_TECH, "NONE");
		putDefault(defaults, TAG_0008_COMPLEX_IMAGE_COMP, "MAGNITUDE");
		putDefault(defaults, TAG_0018_PATIENT_POSITION, "HFS");
		putDefault(defaults, TAG_0018_MULTIPLE_SPIN_ECHO, "NO");
		putDefault(defaults, TAG_0018_MULTI_PLANAR_EXCITATION, "NO");
		putDefault(defaults, TAG_0018_PHASE_CONTRAST, "NO");
		putDefault(defaults, TAG_0018_TIME_OF_FLIGHT, "NO");
		putDefault(defaults, TAG_0018_STEADY_STATE_PULSE_SEQUENCE, "NONE");
		putDefault(defaults, TAG_0018_ECHO_PLANAR_PULSE_SEQUENCE, "NO");
		putDefault(defaults, TAG_0018_SATURATION_RECOVERY, "NO");
		putDefault(defaults, TAG_0018_SPECTRALLY_SELECTED_SUPPRESSION, "NONE");
		putDefault(defaults, TAG_0018_OVERSAMPLING_PHASE, "NONE");
		putDefault(defaults, TAG_0018_GEOMETRY_K_SPACE_TRAVERSAL, "RECTILINEAR");
		putDefault(defaults, TAG_0018_SEGMENTED_K_SPACE_TRAVERSAL, "SINGLE");
		putDefault(defaults, TAG_0018_COVERAGE_OF_K_SPACE, "FULL");
		putDefault(defaults, TAG_0018_RESONANT_NUCLEUS, "1H");
		putDefault(defaults, TAG_0018_K_SPACE_FILTERING, "NONE");
		putDefault(defaults, TAG_0018_INVERSION_RECOVERY, "NO");
		putDefault(defaults, TAG_0018_FLOW_COMPENSATION, "NONE");
		putDefault(defaults, TAG_0018_T2_PREPARATION, "NO");
		putDefault(defaults, TAG_0018_SPECTRALLY_SELECTED_EXCITATION, "NONE");
		putDefault(defaults, TAG_0018_SPATIAL_PRESATURATION, "NONE");
		putDefault(defaults, TAG_0018_PARALLEL_ACQUSITION, "NO");
		putDefault(defaults, TAG_0018_PARTIAL_FOURIER, "NO");
		putDefault(defaults, TAG_0018_MAGNETIZATION_TRANSFER, "NONE");
		putDefault(defaults, TAG_0018_BLOOD_SIGNAL_NULLING, "NO");
		putDefault(defaults, TAG_0018_TAGGING, "NONE");
		putDefault(defaults, TAG_0018_QUADRATURE_RECEIVE_COIL, "NO");
		putDefault(defaults, TAG_0018_DIFFUSION_DIRECTIONALITY, "NONE");
		putDefault(defaults, TAG_0018_OPERATING_MODE_TYPE, "STATIC FIELD");
		putDefault(defaults, TAG_0018_OPERATING_MODE, "IEC_NORMAL");
		putDefault(defaults, TAG_0018_SPECIFIC_ABSORPTION_RATE_DEF, "IEC_WHOLE_BODY");
		putDefault(defaults, TAG_0018_TABLE_MOTION, "STATIC");
		putDefault(defaults, TAG_0018_TIME_OF_FLIGHT_INFO_USED, "FALSE");
		putDefault(defaults, TAG_0018_COLLIMATOR_TYPE, "NONE");
		putDefault(defaults, TAG_0018_DECAY_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_ATTENUATION_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_SCATTER_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_DEAD_TIME_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_GANTRY_MOTION_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_PATIENT_MOTION_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_COUNT_LOSS_NORMALIZATION_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_RANDOMS_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_NONUNIFORM_RADIO_SAMPLING_CORRECTED, "NO");
		putDefault(defaults, TAG_0018_SENSITIVITY_CALIBRATED, "NO");
		putDefault(defaults, TAG_0018_DETECTOR_NORMALIZATION_CORRECTION, "NO");
		putDefault(defaults, TAG_0054_TYPE_OF_DETECTOR_MOTION, "NONE");
		putDefault(defaults, TAG_0054_COUNTS_SOURCE, "EMISSION");
		putDefault(defaults, TAG_0020_FRAME_LATERALITY, "U");
		putDefault(defaults, TAG_0020_IMAGE_LATERALITY, "U");
		putDefault(defaults, TAG_0028_BURNED_IN_ANNOTATION, "NO");
		// The blank final field gets its single assignment here. Any put or remove on the view
		// throws UnsupportedOperationException.
		DICOM_DEFAULT_STRING_MAP = Collections.unmodifiableMap(defaults);
	}

	/**
	 * Everything is static, and the private constructor prevents instances from being made.
	 */
	private Dictionary() {
	}

	/**
	 * Null for a tag that is not in the dictionary. Group and element may be given as read from a
	 * short, negative from 0x8000 on.
	 */
	public static Tag getTag(int group, int element) {
		// The group is normalized before the key is built, but the element is passed to
		// makeMappableDicomId unchanged. For example, getTag(0x6004, 0x3000) looks up (6000,3000)
		// and returns "Overlay Data", while an unknown pair such as (0xFFFE, 0x0001) returns null.
		return TAGS.get(Tag.makeMappableDicomId(getDictionaryGroup(group), element));
	}

	/**
	 * The standard VR of a tag, "UL" for the length element (gggg,0000) of any group and "LO" for a
	 * private creator (gggg,0010-00FF) of an odd group. Null for any other tag that is not in the
	 * dictionary.
	 */
	public static String getVR(int group, int element) {
		// The dictionary is searched first, so a defined length tag keeps its own entry:
		// getVR(0x0002, 0x0000) comes from TAG_0002_GROUP_LENGTH.
		Tag tag = getTag(group, element);

		if (tag != null) {
			return tag.getVr();
		} else if (isGroupLength(element)) {
			return VR_GROUP_LENGTH;
		} else if (isPrivateCreator(group, element)) {
			return VR_PRIVATE_CREATOR;
		}

		return null;
	}

	/**
	 * The name of a tag, as getVR finds it. Null for a tag that is not in the dictionary.
	 */
	public static String getDescription(int group, int element) {
		// This follows the same three steps as getVR, so the VR and the name always come from the
		// same branch. getDescription(0x0002, 0x0000) gives the dictionary name rather than the
		// generic "Group Length", because the dictionary is checked first.
		Tag tag = getTag(group, element);

		if (tag != null) {
			return tag.getDescription();
		} else if (isGroupLength(element)) {
			return DESCRIPTION_GROUP_LENGTH;
		} else if (isPrivateCreator(group, element)) {
			return DESCRIPTION_PRIVATE_CREATOR;
		}

		return null;
	}

	/**
	 * The method must only run after TAGS exists, which the field order guarantees. A second
	 * define with the same key replaces the map entry, while a constant from the first call keeps
	 * its own Tag.
	 */
	private static Tag define(int group, int element, String vr, String description) {
		Tag tag = new Tag(group, element, vr, description);

		// The key here comes from the Tag overload, while getTag builds its key from the two-int
		// overload. A tag is found only when both overloads give the same key for the same group
		// and element.
		TAGS.put(Tag.makeMappableDicomId(tag), tag);

		return tag;
	}

	private static void putDefault(Map<Long, String> defaults, Tag tag, String value) {
		// The key is built the same way as in define, so a Tag constant or its mappable ID finds
		// its default string.
		defaults.put(Tag.makeMappableDicomId(tag), value);
	}

	/**
	 * The overlay groups 6002-601E share the entries of group 6000.
	 */
	private static int getDictionaryGroup(int group) {
		// The mask turns a group read as a signed short into its unsigned value, for example -2
		// into 0xFFFE. Non-overlay groups are also returned in this unsigned form.
		int unsignedGroup = group & 0xFFFF;

		// The even test keeps odd groups such as 6001, which are private, on their own number.
		// 601E maps to 6000, while 6020 lies past the bound and is returned unchanged.
		if (unsignedGroup >= GROUP_OVERLAY && unsignedGroup <= GROUP_OVERLAY_LAST && (unsignedGroup % 2) == 0) {
			return GROUP_OVERLAY;
		}

		return unsignedGroup;
	}

	private static boolean isGroupLength(int element) {
		// The mask compares only the low 16 bits, so an element that was sign-extended from a
		// short is tested correctly.
		return (element & 0xFFFF) == 0;
	}

	private static boolean isPrivateCreator(int group, int element) {
		int unsignedElement = element & 0xFFFF;

		// The low bit of a sign-extended group matches the low bit of its unsigned value, so no
		// mask is needed for the odd test. For example, (0029,0010) and (0029,00FF) pass, while
		// (0029,0100) and (0028,0010) fail.
		return ((group & 1) == 1) && unsignedElement >= 0x0010 && unsignedElement <= 0x00FF;
	}
}
