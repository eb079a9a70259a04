/*
 * Reads the headers of files that begin with the text MATRIX72 and serves them through the
 * ReadableHeader getters. readHeader must run before any getter, since it fills every header
 * field. When the chosen name starts with Z and sibling .v files share its study and series parts,
 * every such file is read in sorted name order into parallel lists indexed by series point, and
 * the first of them becomes the header file. The getters take dimensions, scaling, voxel sizes and
 * DICOM-keyed metadata from the first subheader, or from each series file's own headers, and
 * multiply stored spatial values by ten.
 */
package edu.garsalio.ric.volume.formats.cti;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to read CTI image format files.
 * 
 */
public class CTI implements ReadableHeader {

	/** The name of this readable header. */
	public static final String NAME = "CTI";

	/**
	 * The magic number will be the first eight bytes of a CTI formatted file.
	 */
	public static final String MAGIC_NUMBER = "MATRIX72";

	/** Multiplier applied to the stored voxel sizes, offsets and distances. */
	public static final int VOXEL_SIZE_MULTIPLIER = 10;

	/** Manufacturer is always Siemens for CTI. */
	public static final String MANUFACTURER = "Siemens";

	/** Measurement unit is always Bq/cc. */
	public static final String MEASUREMENT_UNIT = "Bq/cc";

	/** RII specific flag to indicate a transmission image. */
	public static final String RII_TRANSMISSION_SCAN_IDENTIFIER = "trm";

	/** RII specific prefix for CTI file names. */
	public static final String RII_CTI_FILENAME_PREFIX = "Z";

	/** Orientation reported for CTI files. */
	public static final String ORIENTATION = "XYZ---";

	/** Preferred file extensions for this file format. */
	public static final String PREFERRED_EXTENSION = ".v";

	/** Explanation of LUT scaling */
	public static final String LUT_EXPLANATION = "ECAT Calibration Factor * Image Sub Header Scale Factor";

	/** Explanation of LUT label used in DICOM conversions */
	public static final String LUT_LABEL = "ECAT";

	/**
	 * The file whose headers fill mainheader and subheaders; for a series this is the first sorted
	 * series file, not necessarily the one passed to readHeader.
	 */
	private File headerFile;

	/**
	 * This record contains information to be written to the beginning of the matrix data file, including the magic
	 * number, sw_version and type of file
	 */
	private MainHeader mainheader;

	/**
	 * First subheader of each series file, at the same index as its URI in associatedFiles; stays
	 * empty when no series was found.
	 */
	private Vector<ImageSubheader> associatedFileSubHeaders;

	/**
	 * Byte offset of each series file's image data, computed as 512 times that file's dataFirst
	 * value.
	 */
	private Vector<Integer> associatedFileOffsets;

	/**
	 * Main header of each series file, kept so that scaling and slice metadata use each time
	 * point's own calibration factor.
	 */
	private Vector<MainHeader> associatedFileMainHeaders;

	/** Every CTI file has at least one subheader */
	private Vector<Subheader> subheaders;

	/**
	 * URIs of the series files in sorted name order; its size is the number of time points, and it
	 * is empty for a single file.
	 */
	private Vector<URI> associatedFiles;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Deprecated
	public ByteBuffer getImage() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ByteBuffer[] getImageBuffers() {
		return new ByteBuffer[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageDescription getImageDescription() {
		// The empty string fills the last constructor argument; the DICOM items and file
		// references are attached afterwards.
		ImageDescription id = new ImageDescription(mainheader.patientId, mainheader.patientName, mainheader.scanStart,
				"");
		Map<Long, String> dicomMetadataMap = generateDicomItems();
		// Image numbers are only derived for a lone file, because each series file would carry a
		// different one.
		readRIIInfo(dicomMetadataMap, associatedFiles.size() == 0);
		id.setDicomItems(dicomMetadataMap);
		if (associatedFiles.size() > 0) {
			id.setAssociatedFiles(associatedFiles.toArray(new URI[associatedFiles.size()]));
		}
		id.setFile(headerFile.toURI());
		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageDimensions getImageDimensions() {
		ImageDimensions id = new ImageDimensions(getImageSubheader().dimX, getImageSubheader().dimY,
				mainheader.numPlanes, 1);
		// dataFirst counts 512-byte blocks, so a value of 3 gives an offset of 1536 bytes; the
		// multiply is done in long before the cast.
		id.setImageOffset((int) (512L * getImageSubheader().dataFirst));

		// For a series, each time point reads its data from its own file at its own offset rather
		// than from the single image offset.
		if (associatedFileOffsets.size() > 0) {
			id.setTimepoints(associatedFiles.size());

			Integer[] offsets = associatedFileOffsets.toArray(new Integer[associatedFileOffsets.size()]);
			int[] offsetInts = new int[offsets.length];
			for (int ctr = 0; ctr < offsets.length; ++ctr) {
				offsetInts[ctr] = offsets[ctr];
			}
			id.setImageOffsets(offsetInts);
		}

		return id;
	}

	/**
	 * {@inheritDoc}
	 */
	public URI getImageFile() {
		return headerFile.toURI();
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageRange getImageRange() {
		ImageRange ir = new ImageRange(getImageSubheader().imageMin, getImageSubheader().imageMax,
				getImageSubheader().imageMin, getImageSubheader().imageMax);

		if (associatedFiles.size() > 0) {
			int numSlices = mainheader.numPlanes;
			int numSeriesPoints = associatedFiles.size();
			// Slopes are laid out time point by time point: with 3 planes and 2 files the array
			// holds 6 entries, and plane 2 of file 1 sits at index 1*3+2 = 5.
			float[] scales = new float[numSlices * numSeriesPoints];
			float[] intercepts = new float[numSlices * numSeriesPoints];

			for (int ctrT = 0; ctrT < numSeriesPoints; ++ctrT) {
				MainHeader main = associatedFileMainHeaders.get(ctrT);
				ImageSubheader sub = associatedFileSubHeaders.get(ctrT);

				for (int ctr = 0; ctr < numSlices; ++ctr) {
					// Every plane of a time point shares one slope, the product of that file's
					// calibration factor and its subheader's scale factor; the intercept is always
					// zero.
					scales[ctrT * numSlices + ctr] = main.ecatCalibrationFactor * sub.scaleFactor;
					intercepts[ctrT * numSlices + ctr] = 0.0f;
				}
			}
			ir.setDataScaleSlopes(scales);
			ir.setDataScaleIntercepts(intercepts);
		} else {
			int numSlices = mainheader.numPlanes;
			float[] scales = new float[numSlices];
			float[] intercepts = new float[numSlices];
			for (int ctr = 0; ctr < numSlices; ++ctr) {
				scales[ctr] = mainheader.ecatCalibrationFactor * getImageSubheader().scaleFactor;
				intercepts[ctr] = 0.0f;
			}
			ir.setDataScaleSlopes(scales);
			ir.setDataScaleIntercepts(intercepts);
		}
		return ir;
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageType getImageType() {
		ImageType it = null;
		// Only the three listed data type codes are mapped, and any other code leaves the result
		// null.
		if (getImageSubheader().dataType == 1) {
			it = new ImageType(1, 3, 8, false);
		} else if (getImageSubheader().dataType == 2) {
			it = new ImageType(2, 3, 16, true);
		} else if (getImageSubheader().dataType == 6) {
			it = new ImageType(2, 2, 16, false);
		}
		return it;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getMinimumVersionSupported() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getOrientation() {
		return ORIENTATION;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientationCertainty() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	public Coordinate getOrigin() {
		// Offsets are scaled by the same factor of ten as the voxel sizes, so origin and spacing
		// stay in the same unit.
		return new Coordinate(getImageSubheader().offsetX * VOXEL_SIZE_MULTIPLIER, getImageSubheader().offsetY
				* VOXEL_SIZE_MULTIPLIER, getImageSubheader().offsetZ * VOXEL_SIZE_MULTIPLIER);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPluginName() {
		return NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	public URL getPluginURL() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPreferredFileExtension() {
		return PREFERRED_EXTENSION;
	}

	/**
	 * {@inheritDoc}
	 */
	public float[] getPreviewImage() {
		return new float[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public short[] getSliceAnnotation(int slice, int seriesPoint) {
		return CollectionUtilities.EMPTY_SHORT_ARRAY;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSliceMetadata(int slice, int seriesPoint) {
		// Without a series the seriesPoint argument is ignored and the main file's headers are
		// used; with one it must be below the number of series files.
		MainHeader main = associatedFileMainHeaders.isEmpty() ? mainheader : associatedFileMainHeaders
				.get(seriesPoint);
		Subheader sub = associatedFileSubHeaders.isEmpty() ? getImageSubheader() : associatedFileSubHeaders
				.get(seriesPoint);
		StringBuffer sb = new StringBuffer();
		sb.append(main.toString()).append('\n').append(sub.toString()).append('\n');
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageTransform[] getTransforms() {
		return new ImageTransform[0];
	}

	/**
	 * {@inheritDoc}
	 */
	public String getVersion() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public VoxelDimensions getVoxelDimensions() {
		// The time dimension is given as zero because timing is not taken from the voxel sizes.
		VoxelDimensions vd = new VoxelDimensions(getImageSubheader().pixelSizeX * VOXEL_SIZE_MULTIPLIER,
				getImageSubheader().pixelSizeY * VOXEL_SIZE_MULTIPLIER, getImageSubheader().pixelSizeZ
						* VOXEL_SIZE_MULTIPLIER, 0.0D);

		vd.setSpatialUnit(2);
		return vd;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasNewerVersion() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isThisFormat(File file) {
		boolean isFormat = false;
		RandomAccessFile fileReader = null;

		try {
			fileReader = new RandomAccessFile(file, "r");
			// Only as many bytes as the magic text are read, so a shorter file yields a partial
			// string that can never match.
			final byte[] firstBytes = new byte[MAGIC_NUMBER.length()];
			final int bytesRead = fileReader.read(firstBytes);

			String str = null;
			if (bytesRead > 0) {
				str = new String(firstBytes, 0, bytesRead);
			}

			if (MAGIC_NUMBER.equals(str)) {
				isFormat = true;
			}
		} catch (IOException ex) {
			// A read failure is logged and the file is reported as not being of this format rather
			// than the error being thrown on.
			AppLogger.error(ex);
		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (IOException ex) {
				AppLogger.warn(ex);
			}
		}
		return isFormat;
	}

	/** {@inheritDoc} */
	public void readHeader(final File fileToRead, File tempDir) throws InvalidHeaderException {
		File file = fileToRead;
		// Returns null when the name lacks the Z prefix, and otherwise the matching files sorted
		// by name.
		File[] possibleAssociatedFiles = findSeriesFiles(file);

		associatedFiles = new Vector<URI>();
		associatedFileOffsets = new Vector<Integer>();
		associatedFileMainHeaders = new Vector<MainHeader>();
		associatedFileSubHeaders = new Vector<ImageSubheader>();

		if (CollectionUtilities.isNotEmpty(possibleAssociatedFiles)) {
			// The first sorted series file, not the selected file, supplies the main header and
			// subheaders that the getters use.
			file = possibleAssociatedFiles[0];
			headerFile = file;

			subheaders = new Vector<Subheader>();
			mainheader = readFile(file, subheaders);

			Vector<Subheader> subs = new Vector<Subheader>();
			MainHeader main = readFile(file, subs);

			// Each series file's main header, first subheader and data offset are stored at the
			// same index, which ties the four lists together.
			for (File nextFile : possibleAssociatedFiles) {
				subs = new Vector<Subheader>();
				main = readFile(nextFile, subs);

				associatedFiles.add(nextFile.toURI());
				// The first subheader must be an ImageSubheader, otherwise the cast throws
				// ClassCastException.
				associatedFileOffsets.add((int) (512L * ((ImageSubheader) subs.get(0)).dataFirst));
				associatedFileMainHeaders.add(main);
				associatedFileSubHeaders.add((ImageSubheader) subs.get(0));
			}

		} else {
			headerFile = file;

			subheaders = new Vector<Subheader>();
			mainheader = readFile(file, subheaders);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void readHeader(URI uri, File tempDir) throws InvalidHeaderException {
		readHeader(new File(uri), tempDir);
	}

	/**
	 * Returns the main header and all subheaders as text.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(mainheader.toString()).append('\n');
		// Lists the subheaders of the header file only, not those of the other series files.
		Iterator<Subheader> it = subheaders.iterator();
		while (it.hasNext()) {
			sb.append(it.next().toString());
			sb.append('\n');
		}
		return sb.toString();
	}

	private File[] findSeriesFiles(final File file) {
		final File dir = file.getParentFile();
		final String filename = file.getName();

		if (filename.startsWith(RII_CTI_FILENAME_PREFIX)) {
			// Get all the file names of this format that match the selected
			// file study and series number.
			final String[] selectedNames = getStudyAndSeriesNames(filename);

			// Accepts .v files without the transmission marker whose first two
			// underscore-separated parts match those of the selected name.
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.indexOf(RII_TRANSMISSION_SCAN_IDENTIFIER) == -1 && name.endsWith(PREFERRED_EXTENSION)) {
						String[] names = getStudyAndSeriesNames(name);
						if (selectedNames != null && names != null) {
							// Names with no underscore give null parts and are rejected.
							return selectedNames[0].equals(names[0]) && selectedNames[1].equals(names[1]);
						}
					}
					return false;
				}
			};

			// listFiles returns null if the directory cannot be listed, and that null is passed
			// back to readHeader.
			File[] files = dir.listFiles(filter);
			if (files != null) {
				Arrays.sort(files);
			}
			return files;
		}
		return null;
	}

	/**
	 * Builds the DICOM-keyed metadata from the main header; mainheader must already be read.
	 */
	private Map<Long, String> generateDicomItems() {
		Map<Long, String> dicomItems = new HashMap<Long, String>();
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_MANUFACTURER), MANUFACTURER);
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_MANUFACTURER_MODEL_NAME),
				String.valueOf(mainheader.systemType));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_DEVICE_SERIAL_NUMBER),
				String.valueOf(mainheader.serialNumber));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_SOFTWARE_VERIONS),
				String.valueOf(mainheader.softwareVersion));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_DATA_COLLECTION_DIAMETER),
				String.valueOf(mainheader.transaxialFov * VOXEL_SIZE_MULTIPLIER));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_GANTRY_DETECTOR_TILT),
				String.valueOf(mainheader.gantryTilt));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_GANTRY_DETECTOR_SLEW),
				String.valueOf(mainheader.gantryRotation));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_TABLE_HIEGHT),
				String.valueOf(mainheader.bedElevation * VOXEL_SIZE_MULTIPLIER));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_TABLE_POSITION),
				String.valueOf(mainheader.initBedPosition * VOXEL_SIZE_MULTIPLIER));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0054_RADIONUCLIDE_CODE_SQ), mainheader.isotopeName);
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_RADIOPHARMA_START_TIME),
				String.valueOf(mainheader.doseStartTime * 1000L));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_RADIONUCLIDE_HALF_LIFE),
				String.valueOf(mainheader.isotopeHalfLife));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0054_RADIOPHARMA_CODE_SQ), mainheader.radiopharmaceutical);
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_ACQUISITION_DATETIME),
				String.valueOf(mainheader.scanStartTime * 1000L));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0018_ACQUISITION_DURATION),
				String.valueOf((int) (getImageSubheader().frameDuration / 1000.0D)));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0010_PATIENT_BIRTH_DATE),
				String.valueOf(mainheader.patientBirthDate * 1000L));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0010_PATIENT_SEX),
				mainheader.patientSex);
		// Acquisition types 3, 4, 5 and 7 count as emission and 2 and 6 as transmission; any other
		// value, 0 included, is marked unknown.
		if (isEmmision()) {
			dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0054_COUNTS_SOURCE), "EMISSION");
		} else if (isTransmission()) {
			dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0054_COUNTS_SOURCE), "TRANSMISSION");
		} else {
			dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0054_COUNTS_SOURCE), "UNKNOWN");
		}

		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_SERIES_DESCRIPTION),
				mainheader.acqTypeS);
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0028_LUT_EXPLANATION),
				LUT_EXPLANATION);
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0040_LUT_LABEL), LUT_LABEL);

		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0040_MEASUREMENT_UNITS_CODE_SQ), MEASUREMENT_UNIT);
		// Study date and study time both receive the same getTime value of the scan start; any
		// split into date and time is left to the consumer.
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_STUDY_DATE),
				String.valueOf(mainheader.scanStart.getTime()));
		dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0008_STUDY_TIME),
				String.valueOf(mainheader.scanStart.getTime()));
		return dicomItems;
	}

	private ImageSubheader getImageSubheader() {
		// Assumes readHeader ran and the first subheader is an ImageSubheader; otherwise this
		// throws.
		return (ImageSubheader) subheaders.get(0);
	}

	private String[] getStudyAndSeriesNames(String filename) {
		// For Z12_05_ab.v the parts are Z12, 05 and ab.v, giving Z12 and 05ab.v; any extension is
		// kept in the result.
		String[] parts = filename.split("_");
		String[] names = null;

		if (parts.length > 1) {
			names = new String[2];
			names[0] = parts[0];
			names[1] = parts[1];
		}
		if (parts.length > 2) {
			// A third part is appended to the series name; names is never null here because more
			// than two parts implies more than one.
			names[1] += parts[2];
		}

		return names;
	}

	private boolean isEmmision() {
		return mainheader.acquisitionType == 3 || mainheader.acquisitionType == 4
				|| mainheader.acquisitionType == 5 || mainheader.acquisitionType == 7;
	}

	private boolean isTransmission() {
		return mainheader.acquisitionType == 2 || mainheader.acquisitionType == 6;
	}

	/**
	 * Each call builds a new HeaderIO, reads the main header and then appends that file's
	 * subheaders, chosen by its file type, to the list passed in.
	 */
	private MainHeader readFile(File file, Vector<Subheader> subs) {
		HeaderIO headerio = new HeaderIO();
		MainHeader main = headerio.readMain(file.toString());
		subs.addAll(headerio.getSubheaders(file.toString(), main.fileType));
		return main;
	}

	private void readRIIInfo(Map<Long, String> dicomItems, boolean doImageId) {
		String filename = headerFile.getName();
		// The extension is cut at the last dot so it cannot end up in the series or image strings.
		if (filename.indexOf('.') != -1) {
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		if (filename.startsWith(RII_CTI_FILENAME_PREFIX) && filename.indexOf('_') != -1) {
			String[] parts = filename.split("_");
			if (parts.length > 1) {
				String seriesStr = parts[1];
				if (parts.length > 2) {
					seriesStr += parts[2];
				}
				// Non-digits are dropped before leading zeros are stripped, so for Z12_3_00004 the
				// parts 3 and 00004 join to 300004.
				seriesStr = seriesStr.replaceAll("[^\\d]", "");
				// The lookahead keeps one zero when the string is all zeros, so 000 becomes 0
				// rather than empty.
				seriesStr = seriesStr.replaceFirst("^0+(?!$)", "");
				if (StringUtils.isNotBlank(seriesStr)) {
					dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0020_SERIES_ID), seriesStr);
				}
			}

			if (doImageId) {
				// Determine if this is a transmission, basic, or sum image..
				boolean basicImage = false;
				boolean sumImage = false;
				boolean transmissionImage = false;
				if (parts.length > 2) {
					// A five-character third part marks a transmission image if it contains trm
					// and a basic image if a fourth part follows; two two-character parts mark a
					// sum image.
					if (parts[2].length() == 5) {

						if (parts[2].indexOf(RII_TRANSMISSION_SCAN_IDENTIFIER) != -1) {
							transmissionImage = true;
						} else if (parts.length > 3) {
							basicImage = true;
						}
					} else if (parts[2].length() == 2) {
						if (parts.length > 3 && parts[3].length() == 2) {
							sumImage = true;
						}
					}
				}

				String imageStr = "";
				if (basicImage) {
					imageStr = parts[3];
					// Here zeros are stripped before non-digits become 0, so a fourth part 012
					// gives image number 12.
					imageStr = imageStr.replaceFirst("^0+(?!$)", "");
					imageStr = imageStr.replaceAll("[^\\d]", "0");
				}

				else if (sumImage) {
					// A sum image joins 1 with both two-character parts, so parts 01 and 05 give
					// 10105.
					imageStr = "1" + parts[2] + parts[3];
					imageStr = imageStr.replaceAll("[^\\d]", "0");
				}

				else if (transmissionImage) {
					// Transmission images all share this fixed image number.
					imageStr = "99999";
				}

				// When none of the three patterns matched, imageStr stays empty and no image
				// number is stored.
				if (StringUtils.isNotBlank(imageStr)) {
					dicomItems.put(Tag.makeMappableDicomId(Dictionary.TAG_0020_IMAGE_NUMBER),
							imageStr);
				}
			}
		}
	}

}
