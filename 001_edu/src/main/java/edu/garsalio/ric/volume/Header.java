package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.ByteSwapper;
import edu.garsalio.ric.utilities.GZIPFile;
import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import org.vallavik.dicom.DICOM;
import org.vallavik.dicom.DicomIO;
import org.vallavik.dicom.DicomItem;

public class Header {
    /*************************************************************************/
    // Fields
    /*************************************************************************/
	
    /** Number of voxels in each dimension */
    private ImageDimensions imageDimensions;
    /** Size of each voxel in each dimension */
    private VoxelDimensions voxelDimensions;
    /** What information is stored in each voxel */
    private ImageType imageType;
    /** Ranges of displaying data */
    private ImageRange imageRange;
    /** Gives interpretation of data (optional) */
    private ImageIntent imageIntent;
    /** Patient associated with the image (optional) */
    private ImageDescription imageDescription;
    /** Origin of the image in 3D */
    private Coordinate origin;
    /** Orientation string */
    private String orientation;
    /** Name of the file containing the image data */
    private URI imageFile;
    /** Stores the type of header that was loaded, once detected */
    private int loadedHeaderType;
    /** Stores the level of certainty when to decide whether the orientation is right */
    private int orientationCertainty;
    /** User's request to compress file when loading or saving */
    private boolean compressed;
    /** User's request to write text header */
    private boolean ascii;
    /** Special flag for DTI for certain NEMA/DICOM files */
    public static boolean specialFlagDTI = false;
	
    private AVW avw;
    private NIFTI nifti;
    private NEMA nema;
    private ReadableHeader readable;
    private DCM dcm;

    /*************************************************************************/
    // Static Fields
    /*************************************************************************/

    /** Modify this list to add new read header types */
    public static final Vector<ReadableHeader> loadedReadableFormats = new Vector<ReadableHeader>();
	
    /** Modify this list to add new write header types */
    public static final Vector<WritableHeader> loadedWritableFormats = new Vector<WritableHeader>();

    /**
     * The NIFTI values are bit patterns: 3 is 011 and 7 is 111. readFile tests (type &
     * HEADER_TYPE_NIFTI) == HEADER_TYPE_NIFTI, which matches both NIFTI values and fails for AVW
     * (1), NEMA (8), DICOM (0x10) and READABLE (0x100). Any new or changed value must keep that
     * property.
     */
    public static final int HEADER_TYPE_UNKNOWN = 0;
    public static final int HEADER_TYPE_AVW = 1;
    public static final int HEADER_TYPE_NIFTI = 3;
    public static final int HEADER_TYPE_NIFTI_2FILE = 7;
    public static final int HEADER_TYPE_NEMA = 8;
    public static final int HEADER_TYPE_DICOM = 0x10;
    public static final int HEADER_TYPE_READABLE = 0x100;
    public static final int HEADER_TYPE_WRITABLE = 0x400;
	
    public static final int ORIENTATION_CERTAINTY_UNKNOWN = 0;
    public static final int ORIENTATION_CERTAINTY_LOW = 1;
    public static final int ORIENTATION_CERTAINTY_HIGH = 2;
	
    /**
     * doReadDICOMFolder counts the starting folder as depth 1.
     */
    public static final int DICOM_SEARCH_SUBFOLDER_LIMIT = 4;
	
    public static final String[] COMMON_EXTENSIONS = {"des", "hdr", "nii", "dcm", "img", "nii.gz", "hdr.gz"};
    public static final String[] COMMON_EXTENSIONS_NO_COMPRESSION = {"des", "hdr", "nii", "dcm", "img"};
    public static final String[] COMMON_EXTENSIONS_SEPARATE_FILE = {"des", "hdr", "hdr.gz"};
    public static final String[] EXTENSIONS_VALID_FOR_WRITING = {"des", "hdr", "nii"};
	
    /**
     * A computed slice or volume count is accepted only when it is at most this many times the
     * listed count; otherwise the listed count is kept.
     */
    public static final double VARIABLE_SPACING_FACTOR = 3d;
    public static final double SLICE_SPACING_THRESHOLD = 0.05;
    public static final double VOLUME_TIMING_THRESHOLD = 0.05;

    /*************************************************************************/
    // Constructors
    /*************************************************************************/

    /**
     * Set each field to a default value
     */
    public Header() {
    }
	
    /**
     * Attempt to load any header type.
     * 
     * @param file file containing the header
     * @throws Exception
     * @see Header#readFile(File)
     */
    public Header(File file) throws Exception {
	this(file.toURI());
    }
	
    /**
     * Attempt to load any header type.
     * 
     * @param file file containing the header
     * @throws Exception
     * @see Header#readFile(URI)
     * @see Header#detectHeaderType(URI)
     */
    public Header(URI file) throws Exception {
	// Uses readFile's defaults: companion search and the DICOM fallback are on, output is quiet,
	// and the type is detected from content.
	readFile(file, null);
    }
	
    /**
     * Create an empty hdr file. Use this constructor or 
     * {@link #Header(ImageType, ImageDimensions, VoxelDimensions, ImageRange)}
     * to create a header for saving. Origin is set to the origin (0,0,0).
     * 
     * @param imageType image type information
     * @param imageDimensions image dimensions in pixels
     * @param voxelDimensions each voxel's size in 3D
     */
    public Header(ImageType imageType, ImageDimensions imageDimensions, VoxelDimensions voxelDimensions) {
	this(imageType, imageDimensions, voxelDimensions, null);
    }
	
    /**
     * Create an empty hdr file, specifying the data display ranges (optional). Use this constructor or 
     * {@link #Header(ImageType, ImageDimensions, VoxelDimensions)} to create a header for saving. 
     * Origin is set to the origin (0,0,0).
     * 
     * @param imageType image type information
     * @param imageDimensions image dimensions in pixels
     * @param voxelDimensions each voxel's size in 3D
     * @param imageRange display ranges (optional)
     */
    public Header(ImageType imageType, ImageDimensions imageDimensions, VoxelDimensions voxelDimensions, ImageRange imageRange) {
	// No field is set yet, so setValues stores clones of the three arguments rather than updating
	// existing objects.
	setValues(imageType, imageDimensions, voxelDimensions);
		
	if (imageRange == null) {
	    // If no ImageRange is specified, set default display values
	    this.imageRange = new ImageRange(0, 0, 0, 0);
	    // Slope and intercept tables hold one entry per slice across all volumes. Example: 30
	    // slices × 10 timepoints give 300 entries of 1 and 0.
	    this.imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 1);
	    this.imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 0);
	} else {
	    this.imageRange = imageRange;
			
	    // The volume may be smaller than that specified by ImageRange - fill with empty values
	    int defaultVolumeSize = imageDimensions.getSlices()*imageDimensions.getTimepoints();
			
	    // A global slope is re-expanded to the new table size from its first entry. A per-slice
	    // table of the wrong length cannot be mapped onto this volume and is replaced by all ones.
	    if (this.imageRange.hasGlobalDataScaleSlope()) {
		this.imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices()*imageDimensions.getTimepoints(), this.imageRange.getDataScaleSlopes()[0]);
	    } else if (this.imageRange.getDataScaleSlopes() == null || this.imageRange.getDataScaleSlopes().length != defaultVolumeSize)
		this.imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 1);

	    // Intercepts follow the same rule, with zeros as the replacement.
	    if (this.imageRange.hasGlobalDataScaleIntercept()) {
		this.imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices()*imageDimensions.getTimepoints(), this.imageRange.getDataScaleIntercepts()[0]);
	    } else if (this.imageRange.getDataScaleIntercepts() == null || this.imageRange.getDataScaleIntercepts().length != defaultVolumeSize)
		this.imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices()*imageDimensions.getTimepoints(), 0);
	}
		
	// Default origin
	this.origin = new Coordinate(0, 0, 0);
	// Intent and description start empty, so a header built for saving never returns null for
	// them.
	this.imageIntent = new ImageIntent();
	this.imageDescription = new ImageDescription();
    }

    /*************************************************************************/
    // Methods
    /*************************************************************************/
	
    /**
     * Duplicate all values into a new Header.
     */
    @Override
    public Object clone() {
	Header newHeader = new Header();

	// Null fields stay null in the copy. Any other exception is caught and printed, and the fields
	// after it stay unset in the returned header.
	try {
	    if (imageDimensions != null) newHeader.imageDimensions = (ImageDimensions)imageDimensions.clone();
	    if (voxelDimensions != null) newHeader.voxelDimensions = (VoxelDimensions)voxelDimensions.clone();
	    if (imageType != null) newHeader.imageType = (ImageType)imageType.clone();
	    if (imageRange != null) newHeader.imageRange = (ImageRange)imageRange.clone();
	    if (imageIntent != null) newHeader.imageIntent = (ImageIntent)imageIntent.clone();
	    if (imageDescription != null) newHeader.imageDescription = (ImageDescription)imageDescription.clone();
	    if (origin != null) newHeader.origin = new Coordinate(origin);
	    newHeader.orientation = orientation;
	    newHeader.imageFile = imageFile;
	    newHeader.loadedHeaderType = loadedHeaderType;
	    newHeader.orientationCertainty = orientationCertainty;
	    newHeader.ascii = ascii;
	    newHeader.compressed = compressed;

	    if (avw != null) newHeader.avw = (AVW)avw.clone();
	    if (nifti != null) newHeader.nifti = (NIFTI)nifti.clone();
	    if (nema != null) newHeader.nema = (NEMA)nema.clone();
	    if (dcm != null) newHeader.dcm = dcm; // shared reference, not a copy
	    // The readable format object is shared with the copy as well.
	    if (readable != null) newHeader.readable = readable;

	} catch (Exception e) {
	    System.err.println(e.getMessage());
	}
		
	return newHeader;
    }
	
    /**
     * Clear values and prepare for garbage collection.
     */
    public void clear() {
	// Only the generic fields are cleared; the format objects, loadedHeaderType and the flags are
	// kept. Methods that dereference the cleared fields, such as getVolumeSizeBytes, throw until
	// values are read or set again.
	imageDimensions = null;
	voxelDimensions = null;
	imageType = null;
	imageRange = null;
	imageIntent = null;
	imageDescription = null;
	origin = null;
	orientation = null;
	imageFile = null;
    }

    /**
     * Set the image size and voxel size parameters. This does not update other specific header
     * types loaded.
     * 
     * @param imageType image format information
     * @param imageDimensions image size in pixels
     * @param voxelDimensions each voxel's size in 3D
     */
    public void setValues(ImageType imageType, ImageDimensions imageDimensions, VoxelDimensions voxelDimensions) {
	// An existing object is updated in place, so references already handed out by the getters see
	// the new values. Only an unset field receives a clone of the argument.
	if (this.imageType != null) this.imageType.setValues(imageType);
	else this.imageType = (ImageType)imageType.clone();
		
	if (this.imageDimensions != null) this.imageDimensions.setValues(imageDimensions);
	else this.imageDimensions = (ImageDimensions)imageDimensions.clone();
		
	if (this.voxelDimensions != null) this.voxelDimensions.setValues(voxelDimensions);
	else this.voxelDimensions = (VoxelDimensions)voxelDimensions.clone();
    }

    /**
     * Resets the global slope and intercept to their default values (1 and 0 respectively).
     * This only affects this Header object and does not update other header types.
     *  
     * @param size number of slices multiplied by number of timepoints
     */
    public void setGlobalDefaultDataScales(int size) {
	// size should be slices × timepoints to match the table length the constructor uses.
	imageRange.setGlobalDataScaleSlope(size, 1);
	imageRange.setGlobalDataScaleIntercept(size, 0);
    }
	
    /**
     * Get the number of voxels in all slices for one volume.
     * 
     * @return number of voxels per volume
     */
    public int getVolumeSizeVoxels() {
	return imageDimensions.getNumVoxelsVolume();
    }
	
    /**
     * Get the number of bytes that consist one volume.
     * 
     * @return volume size in bytes
     */
    public int getVolumeSizeBytes() {
	// The product is an int. Example: 64 × 64 × 30 voxels at 2 bytes each give 245760 bytes.
	return imageDimensions.getNumVoxelsVolume() * imageType.getNumBytesPerVoxel();
    }
	
    /**
     * Check to see if the header is valid. Does not check anything that does not directly 
     * affect reading image data buffer.  
     * 
     * @return true if valid, false if not
     */
    public boolean isValid() {
	return isValid(null);
    }

    /**
     * Check to see if the header is valid. Does not check anything that does not directly 
     * affect reading image data buffer.  
     * 
     * @param info a StringBuffer to store error information 
     * @return true if valid, false if not (including reasons)
     */
    public boolean isValid(StringBuffer info) {
	boolean valid = true;
	// &= runs every check even after one fails, so info collects the reasons from all three.
	valid &= imageDimensions.isValid(info);
	valid &= voxelDimensions.isValid(info);
	valid &= imageType.isValid(info);
	// The image file check short-circuits and adds no text to info.
	valid = valid && imageFile != null && imageFile.getPath().length() != 0;
	return valid;
    }

    /**
     * Clear the multiple image file state of a loaded NEMA header.
     */
    public void unsetMultiFileFormat() {
	if (nema != null) nema.clearMultiImageFileState();
    }

    /**
     * Check to see if there is a header of a loadable type.
     * 
     * @return true if a NIFTI, AVW or NEMA header is loaded
     */
    public boolean hasLoadableHeaderType() {
	return nifti != null || avw != null || nema != null;
    }

    /**
     * Get the loaded header type
     * 
     * @return loaded header type
     */
    public int getLoadedHeaderType() {
	return loadedHeaderType;
    }

    /**
     * Get the instance of NIFTI header loaded.
     * 
     * @return NIFTI header object, or null
     */
    public NIFTI getNIFTI() {
	return nifti;
    }
	
    /**
     * Get the instance of AVW header loaded.
     * 
     * @return AVW header object, or null
     */
    public AVW getAVW() {
	return avw;
    }
	
    /**
     * Get the instance of NEMA header loaded.
     * 
     * @return NEMA header object, or null
     */
    public NEMA getNEMA() {
	return nema;
    }
	
    /**
     * Get the instance of DICOM header loaded.
     * 
     * @return DICOM header object, or null
     */
    public DCM getDCM() {
	return dcm;
    }
	
    /**
     * Get the instance of readable header loaded.
     * 
     * @return readable header object, or null
     */
    public ReadableHeader getReadable() {
	return readable;
    }
	
    /**
     * Get the full DICOM name.
     * 
     * @return DICOM name
     */
    public String getDICOMName() {
	// Needs a loaded DICOM; dcm is null for every other format.
	return dcm.getDicomName();
    }
	
    /**
     * Get the state of reading compressed files.
     * 
     * @return true if file load is compressed
     */ 
    public boolean isUsingCompression() {
	return compressed;
    }

    /**
     * Set the state of reading compressed files.
     * 
     * @param state compressed file load state
     */ 
    public void setCompression(boolean state) {
	this.compressed = state;
    }
	
    /**
     * Get the current ASCII state.
     * 
     * @return current ASCII state
     */
    public boolean isUsingASCII() {
	return ascii;
    }
	
    /**
     * Set the state of ASCII header creation.
     * 
     * @param state ASCII file save state
     */ 
    public void setASCII(boolean state) {
	this.ascii = state;
    }
	
    /**
     * Check if the loaded image is a DICOM mosaic image.
     * 
     * @return true if mosaic
     */
    public boolean isMosaic() {
	if (dcm != null) return dcm.isMosaic();
	return false;
    }
	
    /**
     * Get whether there are multiple image files associated with this header. This is true
     * for header types such as NEMA, or when loading multiple DICOMs at a time.
     * 
     * @return true when there are multiple image files associated with this header
     */
    public boolean isMultiFileFormat() {
	return (nema != null && nema.hasMultiImageFilenames()) || (dcm != null && dcm.hasMultiImageFiles());
    }

    /**
     * Get the list of image files.
     * 
     * @return list of image files
     */
    public URI[] getMultiImageFiles() {
	// NEMA takes precedence over DICOM here and in the similar getters below. Returns null when
	// neither is loaded.
	if (nema != null) return nema.getMultiImageFiles();
	else if (dcm != null) return dcm.getMultiImageFiles();
	return null;
    }
	
    /**
     * Get the list of image offsets.
     * 
     * @return list of image offsets
     */
    public int[] getMultiImageOffsets() {
	if (nema != null) return nema.getMultiImageOffsets();
	else if (dcm != null) return dcm.getMultiImageOffsets();
	return null;
    }

    /**
     * Checks if the header specifies variable spacing between slices.
     * 
     * @return true if variable slice spacing
     */
    public boolean isVariableSliceSpacing() {
	if (nema != null) return nema.isVariableSliceSpacing();
	else if (dcm != null) return dcm.isVariableSliceSpacing();
	return false;
    }
	
    /**
     * Checks if the header specifies variable timing between volumes.
     * 
     * @return true if variable volume timing
     */
    public boolean isVariableVolumeTiming() {
	if (nema != null) return nema.isVariableVolumeTiming();
	else if (dcm != null) return false; // TODO: determine from DICOMs
	return false;
    }
	
    /**
     * Get the spacing between each slice.
     * 
     * @return spacing between slices
     */
    public float[] getSliceSpacing() {
	if (nema != null) return nema.getSliceSpacing();
	else if (dcm != null) return dcm.getSliceSpacing();
	return null;
    }
	
    /**
     * Get the timing between each volume.
     * 
     * @return timing between volumes
     */
    public float[] getVolumeTiming() {
	if (nema != null) return nema.getVolumeTiming();
	else if (dcm != null) return null; // TODO: determine from DICOMs
	return null;
    }

    /**
     * Get the cumulative timing of each volume.
     * 
     * @return cumulative timing between volumes
     */
    public float[] getCumulativeTimes() {
	if (nema != null) return nema.getCumulativeTimes();
	else if (dcm != null) return null; // TODO: determine from DICOMs
	return null;
    }
	
    /**
     * Calculate the slice spacing as ratios.  The smallest spacing is set to 1 and the
     * others are scaled accordingly.
     * 
     * @return slice spacing as ratios
     */
    public static float[] convertSliceSpacingToRatios(float[] sliceSpacing, int numSlices) {
	// Example: spacings {2, 4, 2} give ratios {1, 2, 1}. The smallest value is found over the
	// whole array, but only the first numSlices entries are scaled, so sliceSpacing must hold at
	// least numSlices values. Null input gives null.
	float[] sliceTiming = null;
	if (sliceSpacing != null) {
	    sliceTiming = new float[numSlices];

	    // Get the smallest spacing 
	    double smallestSpacing = getSmallestSliceSpacing(sliceSpacing);
	    // Scale the others
	    for (int s=0; s<sliceTiming.length; s++) {
		sliceTiming[s] = (float)(sliceSpacing[s]/smallestSpacing);
	    }
	}
	return sliceTiming;
    }
	
    /**
     * Check that the slice spacing is constant through all of the volumes.
     * 
     * @param sliceSpacing
     * @param numSlices
     * @param numVolumes
     * @return
     */
    public static boolean checkSliceSpacingAcrossTimepoints(float[] sliceSpacing, int numSlices, int numVolumes) {
	// Spacing is stored volume after volume: slice s of volume t sits at s + numSlices*t. Each
	// slice's value must match exactly, by float equality, in every later volume. The array must
	// hold numSlices*numVolumes entries.
	float next = 0;
	for (int s=0; s<numSlices; s++) {
	    next = sliceSpacing[s];
	    for (int t=1; t<numVolumes; t++) {
		if (next != sliceSpacing[s+numSlices*t])
		    return false;
	    }
	}
	return true;
    }

    /**
     * Calculate the slice spacing between slices from a set of slice locations.
     * 
     * @param slice_location
     * @param numSlices
     * @return
     */
    public static float[] makeSliceSpacing(float[] slice_location, int numSlices) {
	// Returns one spacing per location in the same volume-major layout. Returns null when
	// numSlices ≤ 1, when the locations are null or not a whole number of volumes, or when the
	// direction changes inside a volume. Example: locations {10, 12, 15, 17} with 4 slices give
	// {2, 3, 2, 2}; the last slice repeats its neighbour's value because it has no next slice.
	float[] sliceSpacing = null;
		
	if (numSlices > 1 && slice_location != null && slice_location.length % numSlices == 0) {
	    if (slice_location != null) {
		sliceSpacing = new float[slice_location.length];
		int numVolumes = slice_location.length/numSlices;

		float difference;
		// The direction restarts for each volume, so different volumes may run in opposite
		// directions.
		for (int vol=0; vol<numVolumes; vol++) {
		    // Does spacing change direction at any point (up to down to up)
		    float differenceLast = 0;

		    for (int slice=0; slice<numSlices; slice++) {
			int index = vol*numSlices+slice;
			// numSlices > 1 keeps index-1 inside the current volume.
			if (slice == numSlices-1) {
			    // Value not known
			    sliceSpacing[index] = sliceSpacing[index-1];
			} else {
			    // The spacing is the difference between the slice locations
			    difference = slice_location[index+1]-slice_location[index];

			    // Signs are compared from the second slice on. Two slices at the same location
			    // give a difference of sign 0, which differs from a nonzero neighbour and makes
			    // the whole result null.
			    if (slice > 0 && Math.signum(difference) != Math.signum(differenceLast)) {
				// Do not attempt to set the spacing if it is not consistently
				// incrementing or decrementing
				return null;
			    } else {
				differenceLast = difference;
				sliceSpacing[index] = Math.abs(difference);
			    }
			}			
		    }
		}
	    }
	}
	return sliceSpacing;
    }
	
    /**
     * Get the total distance from the top to the bottom slice.
     * 
     * @param sliceSpacing
     * @param numSlices
     * @return
     */
    public static double getRealSizeAcrossSlices(float[] sliceSpacing, int numSlices) {
	// Sums only the first numSlices entries, that is, the first volume; -1 signals null input.
	// Example: {2, 3, 2, 2} with 4 slices gives 9.
	double size = -1;
	if (sliceSpacing != null) {
	    size = 0;

	    for (int i=0; i<numSlices; i++) {
		size += sliceSpacing[i];
	    }
	}
	return size;
    }
	
    /**
     * Get the total time for all of the volumes.
     * 
     * @param volumeTiming
     * @return
     */
    public static double getRealTimeAcrossVolumes(float[] volumeTiming) {
	// Sums every entry; -1 signals null input.
	double time = -1;
	if (volumeTiming != null) {
	    time = 0;

	    for (int i=0; i<volumeTiming.length; i++) {
		time += volumeTiming[i];
	    }
	}
	return time;
    }
	
    /**
     * Calculate the number of slices given an array of slice spacing values and the number of listed values. 
     * Checks that this number is reasonable.
     * 
     * @param sliceSpacing
     * @param numSlices
     * @return
     */
    public static int calculateNumSlicesForVariableSpacing(float[] sliceSpacing, int numSlices) {
	// Example: spacings {1, 1, 2, 2} over 4 listed slices span 6 units at a smallest step of 1,
	// giving 6 uniform slices. Since 6 ≤ 4 × 3, 6 is returned. With null spacing the quotient is
	// -1 / Double.MAX_VALUE, which rounds up to 0, so 0 is returned.
	int numSlicesCalculate = (int)Math.ceil(getRealSizeAcrossSlices(sliceSpacing, numSlices)/getSmallestSliceSpacing(sliceSpacing));

	// Do a simple check that the number of slices is reasonable, otherwise keep the listed count
	if (numSlicesCalculate <= numSlices*VARIABLE_SPACING_FACTOR) {
	    numSlices = numSlicesCalculate;
	}
	return numSlices;
    }
	
    /**
     * Get the smallest spacing for when using variable slice spacing.
     * 
     * @param sliceSpacing distance between each slice
     * @return
     */
    public static double getSmallestSliceSpacing(float[] sliceSpacing) {
	// Returns Double.MAX_VALUE for null or empty input.
	double size = Double.MAX_VALUE;
	if (sliceSpacing != null) {
	    for (int i=0; i<sliceSpacing.length; i++) {
		if (sliceSpacing[i] < size)
		    size = sliceSpacing[i];
	    }
	}
	return size;
    }
	
    /**
     * Calculate the number of volumes given an array of volume timing values and the number of listed values.
     * 
     * @param volumeTiming
     * @param numVolumes
     * @return
     */
    public static int calculateNumVolumesForVariableTiming(float[] volumeTiming, int numVolumes) {
	// Example: timings {2, 2, 4} total 8 at a smallest step of 2, giving 4 volumes. This is
	// accepted because 4 ≤ 3 × 3.
	int numVolumesCalculate = (int)Math.ceil(getRealTimeAcrossVolumes(volumeTiming) / getSmallestVolumeTiming(volumeTiming));

	// Do a simple check that the number of volumes is reasonable, otherwise keep the listed count
	if (numVolumesCalculate <= numVolumes*VARIABLE_SPACING_FACTOR) {
	    numVolumes = numVolumesCalculate;
	}
		
	return numVolumes;
    }
	
    /**
     * Get the smallest spacing for when using variable volume spacing.
     * 
     * @param volumeTiming distance between each volume
     * @return
     */
    public static double getSmallestVolumeTiming(float[] volumeTiming) {
	// Returns Double.MAX_VALUE for null or empty input.
	double time = Double.MAX_VALUE;
	if (volumeTiming != null) {
	    for (int i=0; i<volumeTiming.length; i++) {
		if (volumeTiming[i] < time)
		    time = volumeTiming[i];
	    }
	}
	return time;
    }

    /**
     * Get the string representing the orientation.
     * 
     * @return orientation
     */
    public String getOrientationString() {
	return orientation;
    }

    /**
     * Set the string representing the orientation.
     * 
     * @param orientation
     */
    public void setOrientation(String orientation) {
	this.orientation = orientation;
    }
	
    /**
     * Get the level of certainty for determining whether the orientation is correct.
     * 
     * @return orientation certainty
     */
    public int getOrientationCertainty() {
	return orientationCertainty;
    }

    /**
     * Get the minimum value.
     * 
     * @return minimum value in data buffer
     */
    public double getImageMin() {
	return imageRange.getImageMin();
    }
	
    /**
     * Get the maximum value.
     * 
     * @return maximum value in data buffer
     */
    public double getImageMax() {
	return imageRange.getImageMax();
    }
	
    /**
     * Get the minimum display value.
     * 
     * @return minimum display value
     */
    public double getDisplayMin() {
	return imageRange.getDisplayMin();
    }
	
    /**
     * Get the maximum display value.
     * 
     * @return maximum display value
     */
    public double getDisplayMax() {
	return imageRange.getDisplayMax();
    }
	
    /**
     * Set the minimum and maximum display values.
     * 
     * @param max new maximum display value
     * @param min new minimum display value
     */
    public void setDisplayMaxMin(double max, double min) {
	// The argument order is max first, then min.
	imageRange.setDisplayMax(max);
	imageRange.setDisplayMin(min);
    }
	
    /**
     * Set the real maximum and minimum data buffer values.
     * 
     * @param max new real maximum image value
     * @param min new real minimum image value
     */
    public void setImageMaxMin(double max, double min) {
	imageRange.setImageMax(max);
	imageRange.setImageMin(min);
    }
	
    /**
     * Get the image file without path. This value may not be set.
     * 
     * @return image file name
     */
    public String getImageFilename() {
	return Utilities.getName(imageFile);
    }

    /**
     * Get the full path of the image file. This value may not be set.
     * 
     * @return image file (URI)
     */
    public URI getImageFile() {
	return imageFile;
    }
	
    /**
     * Set the full path of the image file.
     * 
     * @param imageFile image file (URI)
     */
    public void setImageFile(URI imageFile) {
	this.imageFile = imageFile;
    }
	
    /**
     * Set the full path of the image file.
     * 
     * @param imageFile image file
     */
    public void setImageFile(File imageFile) {
	this.imageFile = imageFile.toURI();
    }
	
    /**
     * Get the type of image information contained in the header.
     * 
     * @return ImageType information
     */
    public ImageType getImageType() {
	return imageType;
    }
	
    /**
     * Get the description of the image.
     * 
     * @return image description
     */
    public ImageDescription getImageDescription() {
	return imageDescription;
    }

    /**
     * Get the size of the image in pixels.
     * 
     * @return width, height, slices/volume, number of volumes
     */
    public ImageDimensions getImageDimensions() {
	return imageDimensions;
    }

    /**
     * Get the description of intentions of the image.
     * 
     * @return image intent object
     */
    public ImageIntent getImageIntent() {
	return imageIntent;
    }

    /**
     * Get the range of values of the image, its display range and its data scales.
     * 
     * @return image range information
     */
    public ImageRange getImageRange() {
	return imageRange;
    }

    /**
     * Get the size of the voxels.
     * 
     * @return voxel size in 3D and repetition time, if image of volumes
     */
    public VoxelDimensions getVoxelDimensions() {
	return voxelDimensions;
    }
	
    /**
     * Clear negative voxel size values. 
     */
    public void clearNegativeVoxelSizes() {
	voxelDimensions.clearNegativeVoxelSizes();
    }

    /**
     * Get the origin.
     * 
     * @return origin
     */
    public Coordinate getOrigin() {
	return origin;
    }
	
    /**
     * Get the intercept values applied to each slice.
     * 
     * @return intercept values (may be 1)
     */
    public float[] getDataScaleIntercepts() {
	return imageRange.getDataScaleIntercepts();
    }
	
    /**
     * Get the slope values applied to each slice.
     * 
     * @return slope values (may be 1)
     */
    public float[] getDataScaleSlopes() {
	return imageRange.getDataScaleSlopes();
    }

    /**
     * Find the type of header file given the File object. Returns the HEADER_TYPE
     * static value associated with this file, or Header.HEADER_TYPE_UNKNOWN
     * (0) if not known.
     * 
     * @param file header file
     * @return type of given header file
     * @throws Exception
     * @see Header#detectHeaderType(URI)
     */
    public int detectHeaderType(File file) throws Exception {
	return detectHeaderType(file.toURI());
    }
	
    /**
     * Find the type of header file given the URI. Returns the HEADER_TYPE
     * static value associated with this file, or Header.HEADER_TYPE_UNKNOWN
     * (0) if not known.
     * 
     * @param inputFile header file
     * @return type of given header file
     * @throws Exception
     * @see Header#detectHeaderType(URI, boolean)
     */
    public int detectHeaderType(URI inputFile) throws Exception {
	return detectHeaderType(inputFile, false);
    }
	
    /**
     * Find the type of header file given the URI. Returns the HEADER_TYPE
     * static value associated with this file, or Header.HEADER_TYPE_UNKNOWN
     * (0) if not known.
     * 
     * @param inputFile header file
     * @param forceCheckAsGZIP force checking the header type as a GZIP file
     * @return type of given header file
     * @throws Exception
     */
    public int detectHeaderType(URI inputFile, boolean forceCheckAsGZIP) throws Exception {
	// If the input file is in GZIP format, indicate with compressed state
	boolean useCompressedStream = GZIPFile.usesGZIPFileExtension(inputFile.toString());
	// Check if the file begins with the magic number for the GZIP format
	boolean isPossibleGZIPFormat = (Utilities.URIisFile(inputFile)) ? 
		GZIPFile.isPossibleGZIPFile(new File(inputFile)) :
		false;

	// compressed is set to true for a GZIP name or a forced check, and cleared otherwise for a
	// local file. It stays true after a forced GZIP check that finds nothing, and later reads in
	// this Header use it.
	if (useCompressedStream || forceCheckAsGZIP) {
	    // Indicate that this is a compressed header for the reader to know how to
	    // input the data
	    compressed = true;
	} else if (Utilities.URIisFile(inputFile)) {
	    compressed = false;
	}
		
	// An error is held until the stream is closed and is then rethrown below.
	Exception exception = null;
	ByteBuffer flag = null;
	{			
	    // Read only the first 348 bytes that should include the header specifications
	    byte[] contentsByte = new byte[348];
	
	    // Read the file
	    {
		BufferedInputStream bi = null;
		// A single read fills the buffer. Bytes it does not return stay zero, so short files can
		// still be tested at every offset below.
		try {
		    bi = Utilities.getInputStream(inputFile, compressed);
		    bi.read(contentsByte);
		    flag = ByteBuffer.wrap(contentsByte);
		} catch (Exception e) {
		    exception = e;
		} finally {
		    // If opening failed, bi is null here. The resulting exception from close is swallowed
		    // together with any close error.
		    try {
			bi.close();
		    } catch(Exception e) {
		    }
		}
	    }
	}

	// Throw the exception if applicable
	if (exception != null) throw exception;

	// Check for NEMA magic number
	byte[] flagNEMA = new byte[6];
	// Offsets 0-3 feed the NEMA, AVW and DICOM tests alike. Offsets 128-131 and 344-347 must lie
	// inside the 348 bytes read above.
	flagNEMA[0] = flag.get(0);
	flagNEMA[1] = flag.get(1);
	flagNEMA[2] = flag.get(2);
	flagNEMA[3] = flag.get(3);
	flagNEMA[4] = flag.get(4);
	flagNEMA[5] = flag.get(5);

	// Check for NIFTI magic numbers
	byte[] flagNIFTI = new byte[4];
	flagNIFTI[0] = flag.get(344);
	flagNIFTI[1] = flag.get(345);
	flagNIFTI[2] = flag.get(346);
	flagNIFTI[3] = flag.get(347);
		
	// AVW magic number (just header size)
	byte[] flagAVOW = new byte[4];
	flagAVOW[0] = flag.get(0);
	flagAVOW[1] = flag.get(1);
	flagAVOW[2] = flag.get(2);
	flagAVOW[3] = flag.get(3);
		
	// Check for DICOM magic number
	byte[] flagDicom1 = new byte[4];
	flagDicom1[0] = flag.get(0);
	flagDicom1[1] = flag.get(1);
	flagDicom1[2] = flag.get(2);
	flagDicom1[3] = flag.get(3);
	byte[] flagDicom2 = new byte[4];
	flagDicom2[0] = flag.get(128);
	flagDicom2[1] = flag.get(129);
	flagDicom2[2] = flag.get(130);
	flagDicom2[3] = flag.get(131);

	// DICOM is tested before the header-size check. Its magic number may sit at offset 0 or after
	// a 128-byte preamble at offset 128.
	if ((flagDicom1[0] == DCM.magicNumber[0]) &&
		(flagDicom1[1] == DCM.magicNumber[1]) &&
		(flagDicom1[2] == DCM.magicNumber[2]) &&
		(flagDicom1[3] == DCM.magicNumber[3])) {

	    return Header.HEADER_TYPE_DICOM;
	} else if ((flagDicom2[0] == DCM.magicNumber[0]) &&
		(flagDicom2[1] == DCM.magicNumber[1]) &&
		(flagDicom2[2] == DCM.magicNumber[2]) &&
		(flagDicom2[3] == DCM.magicNumber[3])) {

	    return Header.HEADER_TYPE_DICOM;
	} else if (flag.getInt(0) == 348 || ByteSwapper.swap(flag.getInt(0)) == 348) {
	    // Once the size matches, the magic number at offsets 344-347 decides the type. The first
	    // NIFTI magic means two-file NIFTI. The second means one-file NIFTI unless the name ends
	    // in .hdr or .hdr.gz. Anything else is taken as AVW.
	    if ((flagNIFTI[0] == NIFTI.magicNumber1[0]) &&
		    (flagNIFTI[1] == NIFTI.magicNumber1[1]) &&
		    (flagNIFTI[2] == NIFTI.magicNumber1[2]) &&
		    (flagNIFTI[3] == NIFTI.magicNumber1[3])) {
		return Header.HEADER_TYPE_NIFTI_2FILE;
	    } else if ((flagNIFTI[0] == NIFTI.magicNumber2[0]) &&
		    (flagNIFTI[1] == NIFTI.magicNumber2[1]) &&
		    (flagNIFTI[2] == NIFTI.magicNumber2[2]) &&
		    (flagNIFTI[3] == NIFTI.magicNumber2[3])) {
		if (inputFile.toString().endsWith(".hdr") || inputFile.toString().endsWith(".hdr.gz")) {
		    // For two-file NIFTI files, the header returned needs to be the two-file NIFTI 
		    return Header.HEADER_TYPE_NIFTI_2FILE;
		} else {
		    return Header.HEADER_TYPE_NIFTI;
		}
	    } else {
		// AVW header type
		return Header.HEADER_TYPE_AVW;
	    }		
	} else if ((new String(flagNEMA)).equals("NEMA01")) {
	    // Check for NEMA magic word
	    return Header.HEADER_TYPE_NEMA;
	} else if (loadedReadableFormats.size() > 0) {
	    // Registered formats are consulted only for local files. The first format whose
	    // isThisFormat accepts the file decides the type.
	    Enumeration<ReadableHeader> formats;

	    // Loop through and check for the different supported formats
	    formats = Header.loadedReadableFormats.elements();
			
	    if (Utilities.URIisFile(inputFile)) {
		while (formats.hasMoreElements()) {
		    if (formats.nextElement().isThisFormat(new File(inputFile)))
			return Header.HEADER_TYPE_READABLE;
		}
	    }
	}
		
	// Reached when no test matched.
	int headerType = Header.HEADER_TYPE_UNKNOWN;

	// If not succeeded, then force check as GZIP
	if (!useCompressedStream && isPossibleGZIPFormat && !forceCheckAsGZIP) {
	    // This retry happens at most once. The recursive call passes forceCheckAsGZIP = true,
	    // which blocks this branch again. The retry only runs when the name had no GZIP extension
	    // but the content starts like GZIP.
	    headerType = detectHeaderType(inputFile, true);
	} 

	return headerType;
    }
    
    /** 
     * Read a file without additional parameters. 
     * 
     * @param file header file
     * @return file found
     * @throws Exception
     * @see Header#readFile(URI, File, boolean, boolean, boolean, int)
     */
    public URI readFile(File file) throws InvalidHeaderException, Exception {
	return readFile(file.toURI());
    }
    
    /** 
     * Read a file without additional parameters. 
     * 
     * @param file header file
     * @return file found
     * @throws Exception
     * @see Header#readFile(URI, File, boolean, boolean, boolean, int)
     */
    public URI readFile(URI file) throws InvalidHeaderException, Exception {
	// Defaults: search for companion headers, allow the DICOM fallback, stay quiet, and detect the
	// type.
	return readFile(file, null, true, true, false, -1);
    }
	
    /** 
     * Read a file without additional parameters. 
     * 
     * @param file header file
     * @param companionFile file to be paired when multiple files are necessary to describe
     * the image data
     * @return file found
     * @throws Exception
     * @see Header#readFile(URI, File, boolean, boolean, boolean, int)
     */
    public URI readFile(File file, File companionFile) throws InvalidHeaderException, Exception {
	return readFile(file.toURI(), companionFile, true, true, false, -1);
    }
	
    /** 
     * Read a file without additional parameters. 
     * 
     * @param file header file
     * @param companionFile file to be paired when multiple files are necessary to describe
     * the image data
     * @return file found
     * @throws Exception
     * @see Header#readFile(URI, File, boolean, boolean, boolean, int)
     */
    public URI readFile(URI file, File companionFile) throws InvalidHeaderException, Exception {
	return readFile(file, companionFile, true, true, false, -1);
    }

    /** 
     * Read a file. If a type of header is not known, this can also look for a separate
     * header file with the same name.
     * 
     * @param file header file
     * @param companionFile file to be paired when multiple files are necessary to describe
     * the image data
     * @param checkCompanions check for separate header files
     * @param allowDICOM allow reading DICOM file types
     * @param verbose print information when reading DICOMs
     * @param headerType header type to read, or -1 to detect it
     * @return file found
     * @throws Exception
     * @see Header#detectHeaderType(URI)
     * @see Header#readNEMAFile(URI, File)
     * @see Header#readNIFTIFile(URI, File)
     * @see Header#readAVWFile(URI, File)
     * @see Header#readDICOMFile(File, boolean)
     */
    public URI readFile(URI file, File companionFile, boolean checkCompanions, boolean allowDICOM, boolean verbose, int headerType) throws InvalidHeaderException, Exception {
	// No other headers know of existence
	nema = null;
	// Every format object is cleared before reading. A failed or different read then leaves no
	// earlier format visible through the getters.
	dcm = null;
	avw = null;
	nifti = null;
	readable = null;
	
	// Detect the header type if unknown
	if (headerType == -1) loadedHeaderType = detectHeaderType(file);
	else loadedHeaderType = headerType;
		
	// Redirect control to the type-specific header reader
	if (loadedHeaderType == HEADER_TYPE_AVW) {
	    // AVW header type
	    readAVWFile(file, companionFile);
	} else if ((loadedHeaderType & HEADER_TYPE_NIFTI) == HEADER_TYPE_NIFTI) {
	    // NIFTI header type (one-file or two-file)
	    readNIFTIFile(file, companionFile);
	} else if (loadedHeaderType == HEADER_TYPE_NEMA) {
	    readNEMAFile(file, companionFile);
	} else if (loadedHeaderType == HEADER_TYPE_DICOM) {
	    readDICOMFile(new File(file));
	} else if (loadedHeaderType == HEADER_TYPE_READABLE) {
	    readReadableFile(new File(file), companionFile);
	} else {
	    // Reached for HEADER_TYPE_UNKNOWN or any value not listed above. Before falling back to
	    // DICOM, it looks for a header file beside the image with the same base name.
	    boolean readSeparateFile = false;
	    // Only look for the headers separate from the image file
	    readSeparateFile =
		    (checkCompanions || allowDICOM) &&
		    Utilities.URIisFile(file);

	    if (readSeparateFile) {
		File tmp = new File(file);
		String tmpName = tmp.getName();

		// Take out the extension to find the name
		if (tmpName.indexOf(".") != -1) {
		    // Example: "scan.img.gz" becomes "scan.img" and then "scan", and "a.b.img" becomes
		    // "a.b". A name without a dot is used as is.
		    if (tmpName.indexOf (".gz") != -1) {
			// gz extension
			tmpName = tmpName.substring (0, tmpName.lastIndexOf (".gz"));
		    }

		    if (tmpName.lastIndexOf (".") != -1)
			tmpName = tmpName.substring (0, tmpName.lastIndexOf ("."));
		}

		// Companions are tried in COMMON_EXTENSIONS_SEPARATE_FILE order, and the file found may be
		// the input itself.
		for (int i=0; i<COMMON_EXTENSIONS_SEPARATE_FILE.length; i++) {
		    File tmp2 = new File(tmp.getParent(), tmpName + "." + COMMON_EXTENSIONS_SEPARATE_FILE[i]);
					
		    if (tmp2.exists()) {
			// The checkCompanions parameter is turned off to ensure no
			// infinite recursion
			if (checkCompanions) {
			    // The URI returned is then the companion's, not the one passed in.
			    return readFile(tmp2.toURI(), companionFile, false, true, false, -1);
			} else {
			    // A separate header file disallows reading DICOMs
			    allowDICOM = false;
			    break;
			}
		    }
		}
	    }

	    // DICOM is disallowed either by the caller or by a companion found while checkCompanions
	    // is off. Recursion is at most one level deep, because the second pass cannot recurse
	    // again.
	    if (!allowDICOM) {
		// Fail to find a header type that is known
		throw new InvalidHeaderException("No header found!");
	    } else {
		// Attempt to read a DICOM file if no header can be detected
		loadedHeaderType = Header.HEADER_TYPE_DICOM;
				
		// Every DICOM read failure becomes the same InvalidHeaderException, so the original cause
		// is not passed on. loadedHeaderType is already DICOM at this point.
		try {
		    readDICOMFile(new File(file), verbose);
		} catch (Exception e) {
		    // Throw a more meaningful exception
		    throw new InvalidHeaderException("No header found!");
		}
	    }
	}
		
	// Returns the URI that was read here; a redirected read has already returned the companion's
	// URI.
	return file;
    }
	
    /**
     * Write any header type.
     * 
     * @param headerFile header file to write to
     * @param headerType the header type to write
     * @throws Exception
     */
    public byte[] writeFile(File headerFile, int headerType) throws Exception {
	return writeFile(headerFile, headerType, false);
    }
	
    /**
     * Write any header type.
     * 
     * @param headerFile header file to write to
     * @param headerType the header type to write
     * @throws Exception
     */
    public byte[] writeFile(File headerFile, int headerType, boolean deleteMultipleImageFiles) throws Exception {
	// Only the NIFTI writers return bytes; AVW and NEMA return null. DICOM and readable types have
	// no writer here and throw.
	byte[] newImageFile = null;

	if (headerType == HEADER_TYPE_AVW) {
	    // AVW header type
	    writeAVWFile(headerFile);
	} else if (headerType == HEADER_TYPE_NEMA) {
	    // Passing forceUpdate = true refreshes the NEMA values even when deleting multiple image
	    // files.
	    writeNEMAFile(headerFile, deleteMultipleImageFiles, true);
	} else if (headerType == HEADER_TYPE_NIFTI_2FILE) {
	    // Two-file NIFTI header type
	    newImageFile = writeNIFTIFile(headerFile, true);
	} else if (headerType == HEADER_TYPE_NIFTI) {
	    // One-file NIFTI header type
	    newImageFile = writeNIFTIFile(headerFile, false);
	} else {
	    throw new Exception("Header type is not recognized!");
	}
	
	return newImageFile;
    }
	
    /**
     * Get a viewable string for the NEMA header file.
     * 
     * @return header information
     * @see NEMA#toString()
     */
    public String toStringNEMA() {
	return nema.toString();
    }
	
    /**
     * Get a viewable string for the NIFTI header file.
     * 
     * @return header information
     * @see NIFTI#toString()
     */
    public String toStringNIFTI() {
	return nifti.toString();
    }
	
    /**
     * Get a viewable string for the AVW header file.
     * 
     * @return header information
     * @see AVW#toString()
     */
    public String toStringAVW() {
	return avw.toString();
    }

    /**
     * Get a viewable string for the selected header file.
     * 
     * @param slice slice for DICOM, or -1 for all
     * @return header information
     * @see Header#toString() 
     */
    public String toString(int slice) {
	// The order decides which format is described when more than one object exists, for example
	// after an update method created another.
	if (nema != null) 
	    return nema.toString();
	else if (avw != null)
	    return avw.toString();
	else if (nifti != null)
	    return nifti.toString();
	else if (dcm != null) {
	    if (slice == -1)
		return dcm.allToString();
	    else
		return dcm.toString(slice);
	} else if (readable != null)
	    return readable.toString();
	else
	    return "";
    }
	
    /**
     * Get a viewable string for the selected header file. This is the same output as
     * <code>toString(-1)</code>.
     * 
     * @return header information
     * @see Header#toString(int) 
     */
    @Override
    public String toString() {
	return toString(-1);
    }
	
    /**
     * Get the full image description.
     * 
     * @param slice unused
     * @return full image description
     */
    public String getAllDescriptiveData(int slice) {
	// slice is ignored. trim drops the spaces left at either end when the ID or the description is
	// empty.
	String descriptiveData = imageDescription.getAllID() + " " + 
	imageDescription.getAllTime() + " " + imageDescription.getDescription();
		
	// Remove any white space
	if (descriptiveData != null)
	    descriptiveData = descriptiveData.trim();
		
	return descriptiveData;
    }
	
    /**
     * Get the full image ID.
     * 
     * @param slice slice for DICOM
     * @return image ID
     */
    public String getAllImageID(int slice) {
	if (dcm != null)
	    return dcm.getImageID(slice);
	else
	    return imageDescription.getAllID();
    }
	
    /**
     * Get the full image time.
     * 
     * @param slice slice for DICOM
     * @return image time
     */
    public String getAllImageTime(int slice) {
	if (dcm != null)
	    return dcm.getImageTime(slice);
	else
	    return imageDescription.getAllTime();
    }
	
    /**
     * Get the image description.
     * 
     * @param slice slice for DICOM
     * @return comment
     */
    public String getImageDescription(int slice) {
	// An edited description overrides the DICOM's own per-slice description.
	if (dcm != null && !imageDescription.hasBeenEdited()) // check if not edited
	    return dcm.getImageDescription(slice);
	else
	    return imageDescription.getDescription();
    }
	
    /**
     * Set image description.
     * 
     * @param description new description
     */
    public void setImageDescription(String description) {
	imageDescription.setDescription(description);
    }

    /**
     * Create a new AVW object from the file.
     * 
     * @param imageFile AVW header file to read
     * @throws Exception
     */
    public void readAVWFile(URI imageFile, File companionFile) throws Exception {
	// The compressed flag must reach the reader before readHeader, so it reads through GZIP when
	// detection found compression.
	avw = new AVW();
	avw.setCompressedFileState(compressed);
	avw.readHeader(imageFile, companionFile);

	// From here the generic fields are whatever the AVW object returns, replacing all earlier
	// values.
	imageDimensions = avw.getImageDimensions();
	voxelDimensions = avw.getVoxelDimensions();
	imageType = avw.getImageType();
	imageIntent = avw.getImageIntent();
	imageRange = avw.getImageRange();
	imageDescription = avw.getImageDescription();
	orientation = avw.getOrientation();
	origin = avw.getOrigin();
	orientationCertainty = avw.getOrientationCertainty();
	this.imageFile = avw.getImageFile();
    }

    /**
     * Create a new NIFTI object from the file.
     * 
     * @param imageFile NIFTI header file to read
     * @throws Exception
     */
    public void readNIFTIFile(URI imageFile, File companionFile) throws Exception {
	// The compressed flag must reach the reader before readHeader, so it reads through GZIP when
	// detection found compression.
	nifti = new NIFTI();
	nifti.setCompressedFileState(compressed);
	// This depends on loadedHeaderType, which readFile sets beforehand. A direct call uses
	// whatever type was last loaded.
	nifti.set2FileFormatState(loadedHeaderType == HEADER_TYPE_NIFTI_2FILE);
	nifti.readHeader(imageFile, companionFile);

	imageDimensions = nifti.getImageDimensions();
	voxelDimensions = nifti.getVoxelDimensions();
	imageType = nifti.getImageType();
	imageIntent = nifti.getImageIntent();
	imageRange = nifti.getImageRange();
	imageDescription = nifti.getImageDescription();
	orientation = nifti.getOrientation();
	origin = nifti.getOrigin();
	orientationCertainty = nifti.getOrientationCertainty();
	this.imageFile = nifti.getImageFile();
    }
	
    /**
     * Set all NIFTI values to the new or modified ones here. This includes:
     *   Dimensions
     *   Voxel sizes
     *   Data type
     *   Image offset
     *   Intensity slope/intercepts
     *   Units
     *   Display range
     *   Descriptions
     *   Orientation information
     */
    public void updateNIFTI() {
	if (nifti == null) {
	    if (avw != null)
		nifti = new NIFTI(avw);
	    else if (nema != null)
		nifti = new NIFTI(nema);
	    else
		nifti = new NIFTI();
	}
		
	// Dimensions are narrowed to short, so values above 32767 wrap to negative.
	nifti.updateDims4D((short)imageDimensions.getCols(), (short)imageDimensions.getRows(), (short)imageDimensions.getSlices(), (short)imageDimensions.getTimepoints());
	nifti.updatePixDims4D((float)voxelDimensions.getColSize(true), (float)voxelDimensions.getRowSize(true), (float)voxelDimensions.getSliceThickness(true), (float)voxelDimensions.getTR());
	nifti.updateDataType(imageType.getNumBytesPerVoxel(), imageType.getByteType(), imageType.isLittleEndian());
	nifti.setVoxOffset(imageDimensions.getImageOffset());
		
	// Only a global value is passed on. A per-slice table is written as slope 1 and intercept 0.
	if (imageRange.hasGlobalDataScaleSlope()) {
	    nifti.setDataSlope(imageRange.getDataScaleSlopes()[0]);
	} else 
	    nifti.setDataSlope(1);
	if (imageRange.hasGlobalDataScaleIntercept()) {
	    nifti.setDataIntercept(imageRange.getDataScaleIntercepts()[0]);
	} else 
	    nifti.setDataIntercept(0);
		
	// Spatial and temporal codes occupy separate bits, so OR merges them. Example: mm (2) with
	// seconds (8) gives 10.
	nifti.setUnits((byte)(voxelDimensions.getSpatialUnit() | voxelDimensions.getTemporalUnit()));
	nifti.updateDisplayRange((float)imageRange.getDisplayMax(), (float)imageRange.getDisplayMin());
		
	nifti.updateOrientation(orientation, origin);
		
	// A null part appears as the text "null" in the joined description.
	nifti.setDescription(
		imageDescription.getDescription() + " " +
		imageDescription.getAllID() + " " +
		imageDescription.getAllTime());
		
	// Set last, so a newly built NIFTI object also follows the current compression choice.
	nifti.setCompressedFileState(compressed);
    }

    /**
     * Set all AVW values to the new or modified ones here. This includes:
     *   Dimensions
     *   Voxel sizes
     *   Data type
     *   Units
     *   Display range
     *   Descriptions
     *   Orientation information
     */
    public void updateAVW() {
	if (avw == null) {
	    if (nifti != null)
		avw = new AVW(nifti);
	    else if (nema != null)
		avw = new AVW(nema);
	    else
		avw = new AVW();
	}

	// Dimensions and, further down, the origin are narrowed to short.
	avw.updateDims4D((short)imageDimensions.getCols(), (short)imageDimensions.getRows(), (short)imageDimensions.getSlices(), (short)imageDimensions.getTimepoints());
	avw.updatePixDims4D((float)voxelDimensions.getColSize(true), (float)voxelDimensions.getRowSize(true), (float)voxelDimensions.getSliceThickness(true), (float)voxelDimensions.getTR());
	avw.updateVoxUnits(voxelDimensions.getSpatialUnit());
	avw.updateDataType(imageType.getNumBytesPerVoxel(), ImageType.getByteTypeString(imageType.getByteType()), imageType.isLittleEndian());
	avw.setVoxOffset(imageDimensions.getImageOffset());
	avw.updateDisplayRange((float)imageRange.getDisplayMax(), (float)imageRange.getDisplayMin());
	// Image max and min are truncated to int. Example: 1947.5 becomes 1947.
	avw.updateMaxMin((int)imageRange.getImageMax(), (int)imageRange.getImageMin());
	avw.updateOrientation(orientation);
	avw.updateOrigin((short)origin.xDbl, (short)origin.yDbl, (short)origin.zDbl);
	// getBytes uses the platform default charset.
	avw.setDescription(imageDescription.getDescription().getBytes());
	avw.setPatientID(imageDescription.getName().getBytes());
	avw.setScanNum(imageDescription.getID().getBytes());
	avw.setExpDate(imageDescription.getDate().getBytes());
	avw.setExpTime(imageDescription.getTime().getBytes());
	avw.setCompressedFileState(compressed);
    }

    /**
     * Update data and write a NIFTI file.
     * @param headerFile
     * @param separateHeaderFile
     * @return
     * @throws Exception
     */
    public byte[] writeNIFTIFile(File headerFile, boolean separateHeaderFile) throws Exception {
	updateNIFTI();
		
	return nifti.writeHeader(headerFile, separateHeaderFile);
    }
	
    /**
     * Update data and write an AVW file.
     * @param headerFile
     * @throws Exception
     */
    public void writeAVWFile(File headerFile) throws Exception {
	updateAVW();
		
	avw.writeHeader(headerFile);
    }

    /**
     * Create a new NEMA object from the file.
     * 
     * @param imageFile NEMA header file to read
     * @throws Exception
     */
    public void readNEMAFile(URI imageFile, File companionFile) throws Exception {
	nema = new NEMA();
	nema.readHeader(imageFile, companionFile);

	imageDimensions = nema.getImageDimensions();
	voxelDimensions = nema.getVoxelDimensions();
	imageType = nema.getImageType();
	imageIntent = nema.getImageIntent();
	imageRange = nema.getImageRange();
	imageDescription = nema.getImageDescription();
	orientation = nema.getOrientation();
	origin = nema.getOrigin();
	orientationCertainty = nema.getOrientationCertainty();
	this.imageFile = nema.getImageFile();
	// if this file is saved, it should be saved as ASCII
	ascii = imageType.isAscii();
    }
	
    /** 
     * Add a readable header format.
     * 
     * @param header header to read
     */
    public static void addReadableHeader(ReadableHeader header) {
	// Registration order matters. detectHeaderType takes the first format that accepts a file,
	// while readReadableFile keeps the last.
	Header.loadedReadableFormats.add(header);
    }
	
    /** 
     * Add a writable header format.
     * 
     * @param header header to write
     */
    public static void addWritableHeader(WritableHeader header) {
	Header.loadedWritableFormats.add(header);
    }

    /** 
     * Get the writable header format with the given name.
     * 
     * @param headerType name header to write as
     * @return matching format, or null
     */
    public static WritableHeader getWritableHeader(String headerType) {
	// The loop does not stop at a match, so when several formats share a name the last registered
	// one wins. Returns null when none matches.
	WritableHeader header = null;
	Enumeration<WritableHeader> formats = Header.loadedWritableFormats.elements();
	WritableHeader nextFormat;
		
	// Loop through and check for the different supported formats
	while (formats.hasMoreElements()) {
	    nextFormat = formats.nextElement();
	    if (nextFormat.getName().equals(headerType)) {
		// Found the matching format
		header = nextFormat;
	    }
	}
		
	return header;
    }
	
    /**
     * Create a new readable header object from the file.
     * 
     * @param imageFile header file to read
     * @throws Exception
     */
    public void readReadableFile(File imageFile, File companionFile) throws InvalidHeaderException, Exception {
	ReadableHeader nextReadable;
	Enumeration<ReadableHeader> formats;

	// Every registered format is tested and the last match is kept, which can differ from the
	// first match detectHeaderType used. Reading goes into a clone of the match, not the
	// registered instance. If nothing matches, readable is still null when readHeader is called.
	formats = Header.loadedReadableFormats.elements();
		
	// Loop through and check for the different supported formats
	while (formats.hasMoreElements()) {
	    nextReadable = formats.nextElement();
			
	    if (nextReadable.isThisFormat(imageFile)) {
		readable = (ReadableHeader)nextReadable.clone();
	    }	
	}
		
	readable.readHeader(imageFile, companionFile);

	imageDimensions = readable.getImageDimensions();
	voxelDimensions = readable.getVoxelDimensions();
	imageType = readable.getImageType();
	// Readable formats supply no intent, so an empty one is created.
	imageIntent = new ImageIntent();
	imageRange = readable.getImageRange();
	imageDescription = readable.getImageDescription();
	orientation = readable.getOrientation();
	origin = readable.getOrigin();
	orientationCertainty = readable.getOrientationCertainty();
	this.imageFile = readable.getImageFile();
		
	// Simple default values when the header type provides none
	if (imageRange.getDataScaleSlopes() == null)
	    imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices(), 1);
	// Default tables here are sized by slices only, while the constructor sizes them by slices ×
	// timepoints.
	if (imageRange.getDataScaleIntercepts() == null)
	    imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices(), 0);
    }

    /**
     * Get the ReadableHeader header that is loaded.
     * 
     * @return currently loaded header (AVW, NIFTI, NEMA, or any other)
     */
    public ReadableHeader getReadableHeader() {
	// DICOM is not returned here, so a DICOM-only header gives null. When several formats exist,
	// AVW wins over NIFTI and NEMA.
	if (avw != null) 
	    return avw;
	else if (nifti != null) 
	    return nifti;
	else if (nema != null) 
	    return nema;
	else if (readable != null) 
	    return readable;
		
	return null;
    }
	
    /**
     * Set all NEMA values to the new or modified ones here. This includes:
     *   Dimensions
     *   Voxel sizes
     *   Data type
     *   Image file location
     *   Intensity slope/intercepts
     *   Units
     *   Display range
     *   Descriptions
     *   Orientation information
     *   Date/time information
     *   Specific DTI header information for corresponding DICOMs
     */
    public void updateNEMA() {
	if (nema == null) {
	    if (nifti != null)
		nema = new NEMA(nifti);
	    else if (avw != null)
		nema = new NEMA(avw);
	    else
		nema = new NEMA();			
	}
		
	nema.updateDims4D(imageDimensions.getCols(), imageDimensions.getRows(), imageDimensions.getSlices(), imageDimensions.getTimepoints());
	nema.updatePixDims4D(voxelDimensions.getColSize(true), voxelDimensions.getRowSize(true), voxelDimensions.getSliceThickness(true), voxelDimensions.getTR());
	nema.setOrientationString(orientation);
	nema.updateOrigin(orientation, origin.xDbl, origin.yDbl, origin.zDbl);
	nema.updateDisplayRange(imageRange.getDisplayMax(), imageRange.getDisplayMin());
	nema.updateMaxMin(imageRange.getImageMax(), imageRange.getImageMin());
	nema.updateSpatialUnits(voxelDimensions.getSpatialUnit());
	nema.updateDataType(imageType.getNumBytesPerVoxel(), imageType.getByteType(), imageType.isLittleEndian());
	nema.setImageOffset(imageDimensions.getImageOffset());
	nema.setImageFile(imageFile);
		
	// A global value is passed as one scale. Otherwise the full per-slice table is handed over,
	// unlike updateNIFTI, which drops it.
	if (imageRange.hasGlobalDataScaleSlope()) {
	    nema.setGlobalDataScale(imageRange.getDataScaleSlopes()[0]);
	} else 
	    nema.setDataScales(imageRange.getDataScaleSlopes());
	if (imageRange.hasGlobalDataScaleIntercept()) 
	    nema.setGlobalDataScaleOffset(imageRange.getDataScaleIntercepts()[0]);
	else 
	    nema.setDataScaleOffsets(imageRange.getDataScaleIntercepts());

	nema.setDescription(imageDescription.getDescription());
	nema.setPatientName(imageDescription.getName());
	nema.setPatientNumber(imageDescription.getID());

	// The scan date receives the combined time text from getAllTime.
	nema.setScanDate(imageDescription.getAllTime());
		
	// specialFlagDTI is static, so once set it applies to every Header. The values come from the
	// first DICOM of the loaded series.
	if (specialFlagDTI && dcm != null) {
	    // Specific DTI header information for corresponding DICOMs
	    nema.setSeriesDescription(dcm.getDicom(0).getSeriesDescription());
	    nema.setSequenceName(dcm.getDicom(0).getSequenceName());
	    nema.setCosines(dcm.getDicom(0).getCosines());
	}
    }

    /**
     * Update data and write a NEMA file.
     * 
     * @param headerFile header file to write to
     * @throws Exception
     */
    public void writeNEMAFile(File headerFile) throws Exception {
	writeNEMAFile(headerFile, false);
    }

    /**
     * Update data and write a NEMA file.
     * 
     * @param headerFile header file to write to
     * @param deleteMultipleImageFiles passed on to the NEMA writer
     * @throws Exception
     */
    public void writeNEMAFile(File headerFile, boolean deleteMultipleImageFiles) throws Exception {
	writeNEMAFile(headerFile, deleteMultipleImageFiles, false);
    }

    /**
     * Write a NEMA file, updating the NEMA values first unless deleteMultipleImageFiles
     * is set without forceUpdate.
     * 
     * @param headerFile header file to write to
     * @param deleteMultipleImageFiles passed on to the NEMA writer
     * @param forceUpdate always update the NEMA values before writing
     * @throws Exception
     */
    public void writeNEMAFile(File headerFile, boolean deleteMultipleImageFiles, boolean forceUpdate) throws Exception {
	// Skipping the update keeps the NEMA object's existing values when only deleting image files.
	// writeFile always forces the update.
	if (!deleteMultipleImageFiles || forceUpdate) {
	    updateNEMA();
	}
		
	nema.writeHeader(headerFile, deleteMultipleImageFiles);
    }

    /**
     * Create a new DICOM object from the file.
     * 
     * @param imageFile DICOM header file to read
     * @return DICOM object, or null
     */
    public static DICOM getDICOM(File imageFile) {
	// Errors are printed and swallowed. Null means the file could not be read or held no items.
	DICOM localDICOM = null;
		
	try {
	    DicomIO dicomIO = new DicomIO();
	    DicomItem[] dicomItems = dicomIO.getDicomItems(imageFile);
			
	    if (dicomItems != null) {		
		localDICOM = new DICOM();
		localDICOM.addElements(dicomItems);
	    }
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	}
		
	return localDICOM;
    }
	
    /**
     * Look for DICOMDIR file in the given directory.
     *
     * @param folder where DICOMDIR should reside
     * @return DICOMDIR file or null if the file is not found
     * 
     */
    public static File scanForDICOMDIR(File folder) {
	// The match ignores case, so "dicomdir" also qualifies. folder must be a readable directory,
	// since listFiles gives null otherwise.
	File[] imageFiles = folder.listFiles();
	for (int i = 0; i < imageFiles.length; i++) {
	    if (imageFiles[i].getName().toUpperCase().equals("DICOMDIR")) {
		return imageFiles[i];
	    }
	}
	return null;
    }
	
    /**
     * Load headers from a DICOM folder and separate DICOMs by session.
     * 
     * @param folder where DICOMs should reside
     * @return map of directories to a vector of DICOMs
     * 
     */
    public static TreeMap<String, Vector<DICOM>> readDICOMFolder(File folder) {
	TreeMap<String, Vector<DICOM>> dicomMap = new TreeMap<String, Vector<DICOM>>();
		
	// An error stops the scan but keeps whatever was added to the map so far.
	try {
	    doReadDICOMFolder(folder, dicomMap);
	} catch (Exception e) {
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
		
	return dicomMap;
    }
	
    public static void doReadDICOMFolder(File folder, TreeMap<String, Vector<DICOM>> dicomVectors) throws Exception {
	doReadDICOMFolder(folder, dicomVectors, 0, true);
    }
	
    public static void doReadDICOMFolder(File folder, TreeMap<String, Vector<DICOM>> dicomVectors, int depth, boolean scanSubfolders) throws Exception {
	// Check for depth to dig in subfolders
	depth += 1;

	// Depth is counted before the check. With a limit of 4, the starting folder and three nested
	// levels are read.
	if (depth > DICOM_SEARCH_SUBFOLDER_LIMIT) {
	    // Do not try to open files too deep into folders
	    return;
	}
		
	DICOM localDICOM;

	if (!folder.isDirectory())
	    return;
		
	// Subfolders are recursed into only if DCM.DICOM_FILE_FILTER lets them through.
	File[] imageFiles = folder.listFiles(DCM.DICOM_FILE_FILTER);
	DicomItem[] dicomItems;
		
	if (imageFiles != null) {
	    for (int i = 0; i < imageFiles.length; i++) {
		if (imageFiles[i].isDirectory()) {
		    if (scanSubfolders)
			doReadDICOMFolder(imageFiles[i], dicomVectors, depth, scanSubfolders);
		    continue;
		}
		DicomIO dicomIO = new DicomIO();
		dicomItems = dicomIO.getDicomItems(imageFiles[i]);
					
		// Create a DICOM object with image data offset
		if (dicomItems != null) {
		    localDICOM = new DICOM();
		    localDICOM.addElements(dicomItems);
		    localDICOM.setImageFile(imageFiles[i].toURI());
		    localDICOM.setImageOffset((int)dicomIO.getImageDataOffset());
						
		    // Build the key to sort by session and volume
		    String key = localDICOM.getSessionID() + localDICOM.getVolumeID();
					
		    // Files whose session and volume IDs are both empty are skipped. The parent path is
		    // prefixed so identical series in different folders stay in separate groups. The
		    // TreeMap keeps groups sorted by this key.
		    if (key != null && !key.equals("")) {
			key = imageFiles[i].getParent() + key;
						
			// Add the DICOM to the map ordered by sessions
			if (dicomVectors.containsKey(key)) {
			    dicomVectors.get(key).add(localDICOM);
			} else {
			    Vector<DICOM> newVector = new Vector<DICOM>();
			    newVector.add(localDICOM);
			    dicomVectors.put(key, newVector);
			}
		    }
		}
	    }
	}
    }
	
    /**
     * Create a new DICOM object from the file, loading the corresponding DICOM
     * files in the same folder together.
     *  
     * @param imageFile DICOM header file to read  
     * @throws Exception
     * @see DicomIO#getDicomItems(File)
     * @see DICOM#addElements(DicomItem[])
     */
    public void readDICOMFile(File imageFile) throws Exception {
	readDICOMFile(imageFile, false);
    }
	
    /**
     * Create a new DICOM object from the file, loading the corresponding DICOM
     * files in the same folder together.
     * 
     * @param imageFile DICOM header file to read
     * @param verbose passed on to the DICOM reader
     * @throws Exception
     * @see DicomIO#getDicomItems(File)
     * @see DICOM#addElements(DicomItem[])
     */
    public void readDICOMFile(File imageFile, boolean verbose) throws Exception {
	File[] imageFiles;
		
	// Get canonical imageFile name before anything
	imageFile = imageFile.getCanonicalFile();
		
	// Get the file list for grouping by simple descriptive name
	File parentFolder = imageFile.getParentFile();
	// The canonical file above lets equals() match it against entries listed from its parent
	// folder.
	File[] filteredImageFiles = parentFolder.listFiles();
	if (filteredImageFiles == null)
	    throw new InvalidHeaderException("Cannot list DICOM folder!");
		
	if (filteredImageFiles != null) {
	    String startSubstring = imageFile.getName();
	    int filenameLength = startSubstring.length();
	    // Group files by a prefix of up to a quarter of the filename (at least 2 characters)
	    int possibleSubstringLength = Math.min(filenameLength, Math.max(2, filenameLength/4));
	    // Example: "IM000123.dcm" has 12 characters, so the prefix length is max(2, 3) = 3 and the
	    // prefix is "IM0". A 5-character name gives a length of 2. Other names must be longer than
	    // the prefix to match.
	    startSubstring = startSubstring.substring(0, possibleSubstringLength);
	    for (int i = 0; i < filteredImageFiles.length; i++) {
		// In DTI mode only the selected file survives. That leaves one file, which triggers the
		// whole-folder fallback below.
		if (specialFlagDTI) {
		    // Keep only the selected file
		    if (filteredImageFiles[i].equals(imageFile))
			continue;
		} else {
		    // Keep files that share the prefix
		    if (filteredImageFiles[i].getName().length() > possibleSubstringLength &&
			    startSubstring.equals(filteredImageFiles[i].getName().substring(0, possibleSubstringLength)))
			continue;
		}
		// Rejected entries become null and are compacted out below.
		filteredImageFiles[i] = null;
	    }
	}
		
	// Fill this list with only qualifying files
	int numFiles = 0;
	for (int i = 0; i < filteredImageFiles.length; i++) {
	    if (filteredImageFiles[i] != null) {
		numFiles++;
	    }
	}
	// If at most one file matches the prefix, use all files in the folder
	if (numFiles <= 1) {
	    // The fallback takes every entry of the folder, including subfolders and non-DICOM files.
	    filteredImageFiles = parentFolder.listFiles();
	    if (filteredImageFiles == null)
		throw new InvalidHeaderException("Cannot list DICOM folder!");
	    numFiles = filteredImageFiles.length;
	}
		
	imageFiles = new File[numFiles];
	int filteredIndex = 0;
	// Stays 0 if the selected file is not found in the list.
	int selectedIndex = 0;
	for (int i = 0; i < filteredImageFiles.length; i++) {
	    if (filteredImageFiles[i] != null) {
		imageFiles[filteredIndex++] = filteredImageFiles[i];
	    }
	}
		
	// Match the index of the file to load to the new filtered List
	for (int i = 0; i < imageFiles.length; i++) {
	    if (imageFiles[i].equals(imageFile)) {
		selectedIndex = i;
	    }
	}
		
	readDICOMFiles(imageFiles, selectedIndex, verbose);
    }
	
    /**
     * Load a group of DICOMs as one series based on the first file.
     * 
     * @param imageFiles files to read
     * @see DicomIO#getDicomItems(File)
     * @see DICOM#addElements(DicomItem[])
     */
    public void readDICOMFiles(File[] imageFiles) {
	// Treats the first file as the selected one.
	readDICOMFiles(imageFiles, 0, false);
    }
	
    /**
     * Load a group of DICOMs as one series based on the selected index.
     * 
     * @param imageFiles imageFiles files to read
     * @param index index of the selected file
     * @param verbose passed on to the DICOM reader
     * @see DicomIO#getDicomItems(File)
     * @see DICOM#addElements(DicomItem[])
     */
    public void readDICOMFiles(File[] imageFiles, int index, boolean verbose) {
	// All arrays are indexed like imageFiles. Slots for files outside the selected series stay
	// null or zero.
	int subSize = imageFiles.length;
	File file = imageFiles[index];

	DicomIO[] dicomIOs = new DicomIO[subSize];
	DICOM[] mainDICOMs = new DICOM[subSize];
	int[] sliceOffsets = new int[subSize];
	File[] sliceFiles = new File[subSize];
	double[] localImageMaxs = new double[subSize];
	double[] localImageMins = new double[subSize];
	float[] dataScaleSlopes = new float[subSize];
	float[] dataScaleIntercepts = new float[subSize];
		
	DicomItem[] dicomItems;
	double dataScaleElscint = 0;
	boolean elscintFlag = false;
		
	// Load the imageFile header first based on index
	dicomIOs[index] = new DicomIO();
	// The selected file is read first because its session and volume IDs form the key every other
	// file is compared with.
	dicomItems = dicomIOs[index].getDicomItems(file, verbose);
				
	sliceOffsets[index] = (int)dicomIOs[index].getImageDataOffset();
	sliceFiles[index] = file;
		
	mainDICOMs[index] = new DICOM();
	mainDICOMs[index].setImageFile(file.toURI());
	mainDICOMs[index].addElements(dicomItems);

	localImageMaxs[index] = mainDICOMs[index].getImageMax();
	localImageMins[index] = mainDICOMs[index].getImageMin();
	dataScaleElscint = mainDICOMs[index].getDataScaleElscint();

	// The selected file alone decides whether Elscint scaling applies, and that choice is then
	// used for every file in the series.
	elscintFlag = (dataScaleElscint != 0);
	if (elscintFlag) {
	    // Example: pixel bandwidth 100 and Elscint scale 0.5 give sqrt(100) / (10 × 0.5) = 2. A
	    // non-positive result falls back to 1, and the intercept is always 0 in this mode.
	    dataScaleSlopes[index] = (float)(Math.sqrt(mainDICOMs[index].getPixelBandwidth())/(10*dataScaleElscint));
	    if (dataScaleSlopes[index] <= 0) {
		dataScaleSlopes[index] = 1;
	    }
	    dataScaleIntercepts[index] = 0;
	} else {
	    dataScaleSlopes[index] = (float)mainDICOMs[index].getDataScaleSlope();
	    dataScaleIntercepts[index] = (float)mainDICOMs[index].getDataScaleIntercept();
	}

	String key = mainDICOMs[index].getSessionID() + mainDICOMs[index].getVolumeID();
		
	if (key != null) {
	    for (int j = 0; j < subSize; j++) {
		if (j != index) {
		    dicomIOs[j] = new DicomIO();
		    dicomItems = dicomIOs[j].getDicomItems(imageFiles[j], verbose);
					
		    mainDICOMs[j] = new DICOM();
		    mainDICOMs[j].addElements(dicomItems);
		    mainDICOMs[j].setImageFile(imageFiles[j].toURI());
					
		    // Every file is parsed to read its IDs. Only files whose session+volume key equals the
		    // selected one keep their offsets, files and scales.
		    if (key.equals(mainDICOMs[j].getSessionID() + mainDICOMs[j].getVolumeID())) {
			sliceOffsets[j] = (int)dicomIOs[j].getImageDataOffset();
			sliceFiles[j] = imageFiles[j];
			localImageMaxs[j] = mainDICOMs[j].getImageMax();
			localImageMins[j] = mainDICOMs[j].getImageMin();
						
			if (elscintFlag) {
			    dataScaleElscint = mainDICOMs[j].getDataScaleElscint();
			    dataScaleSlopes[j] = (float)(Math.sqrt(mainDICOMs[j].getPixelBandwidth())/(10*dataScaleElscint));
			    if (dataScaleSlopes[j] <= 0) {
				dataScaleSlopes[j] = 1;
			    }
			    dataScaleIntercepts[j] = 0;
			} else {
			    dataScaleSlopes[j] = (float)mainDICOMs[j].getDataScaleSlope();
			    dataScaleIntercepts[j] = (float)mainDICOMs[j].getDataScaleIntercept();
			}
		    } else {
			// Not part of the same series
			mainDICOMs[j] = null;
		    }
		}
	    }
	}
	buildDICOM(mainDICOMs, sliceOffsets, sliceFiles, localImageMaxs, localImageMins, 
		dataScaleSlopes, dataScaleIntercepts, index, file);
    }

    /**
     * Create the general variables from an array of DICOM files. 
     * 
     * @param mainDICOMs DICOM slices and volumes
     * @param originalFile file name
     */
    public void createFromDICOMHeaders(DICOM[] mainDICOMs, File originalFile) throws Exception {
	// The first DICOM decides Elscint scaling and acts as the selected slice (index 0) in
	// buildDICOM. mainDICOMs must be non-empty, and every entry is dereferenced.
	int i = 0;
		
	// Get canonical filename
	originalFile = originalFile.getCanonicalFile();		

	int subSize = mainDICOMs.length;
	int[] sliceOffsets = new int[subSize];
	URI[] sliceFiles = new URI[subSize];
	double[] localImageMaxs = new double[subSize];
	double[] localImageMins = new double[subSize];
	float[] dataScaleSlopes = new float[subSize];
	float[] dataScaleIntercepts = new float[subSize];

	// Storage variables
	double dataScaleElscint = 0;
	boolean elscintFlag = mainDICOMs[i].getDataScaleElscint() != 0;

	sliceOffsets[i] = mainDICOMs[i].getImageOffset();
	sliceFiles[i] = mainDICOMs[i].getImageFile();
	localImageMaxs[i] = mainDICOMs[i].getImageMax();
	localImageMins[i] = mainDICOMs[i].getImageMin();
	dataScaleSlopes[i] = (float)mainDICOMs[i].getDataScaleSlope();
	dataScaleIntercepts[i] = (float)mainDICOMs[i].getDataScaleIntercept();

	// Get some information from each of the DICOMs
	for (i = 0; i < subSize; i++) {
	    sliceOffsets[i] = mainDICOMs[i].getImageOffset();
	    sliceFiles[i] = mainDICOMs[i].getImageFile();
	    localImageMaxs[i] = mainDICOMs[i].getImageMax();
	    localImageMins[i] = mainDICOMs[i].getImageMin();
	    dataScaleElscint = mainDICOMs[i].getDataScaleElscint();

	    if (elscintFlag) {
		dataScaleSlopes[i] = (float)(Math.sqrt(mainDICOMs[i].getPixelBandwidth())/(10*dataScaleElscint));
		if (dataScaleSlopes[i] <= 0) {
		    dataScaleSlopes[i] = 1;
		}
		dataScaleIntercepts[i] = 0;
	    } else {
		dataScaleSlopes[i] = (float)mainDICOMs[i].getDataScaleSlope();
		dataScaleIntercepts[i] = (float)mainDICOMs[i].getDataScaleIntercept();
	    }
	}
		
	buildDICOM(mainDICOMs, sliceOffsets, sliceFiles, localImageMaxs, localImageMins, 
		dataScaleSlopes, dataScaleIntercepts, 0, originalFile);
    }

    /**
     * Create additional DICOM fields once array of DICOMs to show is ready. 
     * 
     * @param mainDICOMs DICOM slices and volumes
     * @param sliceOffsets offsets for each slice
     * @param sliceFiles corresponding files for each slice
     * @param localImageMaxs maximum of data for each slice
     * @param localImageMins minimum of data for each slice
     * @param dataScaleSlopes rescale slopes
     * @param dataScaleIntercepts rescale intercepts
     * @param selectedSlice selected slice index
     * @param originalFile file name
     */
    public void buildDICOM(DICOM[] mainDICOMs, int[] sliceOffsets, File[] sliceFiles, 
	    double[] localImageMaxs, double[] localImageMins, float[] dataScaleSlopes, 
	    float[] dataScaleIntercepts, int selectedSlice, File originalFile) {
		
	// Null files stay null URIs, so positions keep lining up with mainDICOMs.
	URI[] sliceURIs = new URI[sliceFiles.length];
	for (int i=0; i<sliceFiles.length; i++) {
	    if (sliceFiles[i] != null) {
		sliceURIs[i] = sliceFiles[i].toURI();
	    }
	}
		
	buildDICOM(mainDICOMs, sliceOffsets, sliceURIs, localImageMaxs, localImageMins, 
		dataScaleSlopes, dataScaleIntercepts, selectedSlice, originalFile);
    }
	
    /**
     * Create the general variables from an array of DICOM files. 
     * 
     * @param mainDICOMs DICOM slices and volumes
     * @param sliceOffsets offsets for each slice
     * @param sliceFiles corresponding files for each slice
     * @param localImageMaxs maximum of data for each slice
     * @param localImageMins minimum of data for each slice
     * @param dataScaleSlopes rescale slopes
     * @param dataScaleIntercepts rescale intercepts
     * @param selectedSlice selected slice index
     * @param originalFile file name
     */
    public void buildDICOM(DICOM[] mainDICOMs, int[] sliceOffsets, URI[] sliceFiles, 
	    double[] localImageMaxs, double[] localImageMins, float[] dataScaleSlopes, 
	    float[] dataScaleIntercepts, int selectedSlice, File originalFile) {

	// Replaces any earlier DICOM state. loadedHeaderType is forced to DICOM even when this is
	// called outside readFile.
	dcm = new DCM();
	loadedHeaderType = HEADER_TYPE_DICOM;

	// Put all converted data points into one volume with one max and one min
	double currentMin = 0;
	double currentMax = 0;
		
	int i = 0;
	// Keep the selected DICOM since the array order may change when sorting
	DICOM selectedDICOM = mainDICOMs[selectedSlice];
	int lengthPerFile = mainDICOMs.length;
	// Flag to say whether the slice order is ascending or descending through the volume
	boolean ascendingOrderZ = false;

	double sliceSpacing;
	float[] imagePositions = null;
	boolean multipleFrames = false;
	boolean slicesInFile = false;
	boolean byFrameTime = false;
	boolean differentFileFrames = false;
	int tiles = 0;

	boolean elscintExists = selectedDICOM.getDataScaleElscint() != 0d;
	boolean setMosaic = selectedDICOM.isMosaic();
	double windowWidth = 0;
	double windowCenter = 0;
	
	// Example: a 384 × 384 mosaic with acquisition matrix 64 has 6 × 6 tiles of 64 × 64, so one
	// file holds 36 slices.
	if (setMosaic) {
	    // If it is a mosaic then create 4D
	    tiles = selectedDICOM.getAcquisitionMatrix();
	    dcm.setMosaic(setMosaic);
			
	    // Determine the number of tiles acquired in the mosaic
	    dcm.setMosaicCols(mainDICOMs[selectedSlice].getCols()/tiles);
	    dcm.setMosaicRows(mainDICOMs[selectedSlice].getRows()/tiles);
	    dcm.setMosaicWidth(mainDICOMs[selectedSlice].getCols());
	    dcm.setMosaicHeight(mainDICOMs[selectedSlice].getRows());
	} 

	int numberOfFrames = selectedDICOM.getNumberOfFrames();
	// A mosaic series of several files counts as multi-frame even though each file holds one
	// frame.
	multipleFrames = numberOfFrames > 1 || (setMosaic && lengthPerFile > 1);

	if (multipleFrames) {
	    // A positive frame time marks frames as timepoints; without one they are slices.
	    boolean frameTimeExists = selectedDICOM.getFrameTime() > 0;

	    if (setMosaic) {
		// Mosaic files are treated as a series of volumes
		byFrameTime = true; 
	    } else if (frameTimeExists) {
		// Frames in the file are separate timepoints
		byFrameTime = true; 
	    } else {
		// Frames in the file are slices
		slicesInFile = true;
	    }
	}

	// Check whether single-frame files should be loaded as consecutive 3D volumes
	if (!setMosaic && numberOfFrames <= 1) {
	    // Count the files pointing to the same location as the selected one
	    String imagePositionStart = mainDICOMs[selectedSlice].getImagePosition();
	    // From here numberOfFrames counts the files sharing the selected file's image position,
	    // which is the number of volumes. Example: 120 files at 30 distinct positions give 4, so
	    // the image becomes 30 slices × 4 timepoints. Every non-null DICOM needs an image position
	    // string here.
	    numberOfFrames = 0;
	    for (int j = 0; j < mainDICOMs.length; j++) {
		if (mainDICOMs[j] != null && mainDICOMs[j].getImagePosition().equals(imagePositionStart)) {
		    numberOfFrames += 1;
		}
	    }
	    if (numberOfFrames > 1) {
		// If the count is greater than 1, then this must be separating 3D volumes
		differentFileFrames = true;
	    }
	}
		
	// Sort the DICOMs
	String description = selectedDICOM.makeImageOrientationLabelFromImageOrientationPatient().toLowerCase();
	// orderDicoms sets each DICOM's order number and returns the length needed to hold them. The
	// lists below are indexed by that number, so every order number must be below depth.
	int depth = DICOM.orderDicoms(mainDICOMs, numberOfFrames, description);

	DICOM[] dicomHeadersList = new DICOM[depth];
	int[] dicomOffsetList = new int[depth];
	URI[] dicomURIList = new URI[depth];
	double[] dicomImageMaxList = new double[depth];
	double[] dicomImageMinList = new double[depth];
	float[] dicomDataScaleSlopeList = new float[depth];
	float[] dicomDataScaleInterceptList = new float[depth];
		
	int orderNumber = -1;
		
	for (i = 0; i < mainDICOMs.length; i++) {
	    if (mainDICOMs[i] != null) {
		orderNumber = mainDICOMs[i].getOrderNumber();

		dicomHeadersList[orderNumber] = mainDICOMs[i];
		dicomOffsetList[orderNumber] = sliceOffsets[i];
		dicomURIList[orderNumber] = sliceFiles[i];
		dicomImageMaxList[orderNumber] = localImageMaxs[i];
		dicomImageMinList[orderNumber] = localImageMins[i];
		dicomDataScaleSlopeList[orderNumber] = dataScaleSlopes[i];
		dicomDataScaleInterceptList[orderNumber] = dataScaleIntercepts[i];
	    }
	}
		
	// Remove all null files from this set
	int numberNonNull = 0;
	// Slots left empty by ordering are compacted out, keeping all seven lists aligned by position.
	for (i = 0; i < dicomHeadersList.length; i++) {
	    if (dicomHeadersList[i] != null) {
		numberNonNull += 1;
	    }
	}
		
	DICOM[] dicomHeaders = new DICOM[numberNonNull];
	int nonNullCount = 0;
	// Prepare lists again
	int[] dicomOffsets = new int[numberNonNull];
	URI[] dicomURIs = new URI[numberNonNull];
	double[] dicomImageMaxs = new double[numberNonNull];
	double[] dicomImageMins = new double[numberNonNull];
	float[] dicomDataScaleSlopes = new float[numberNonNull];
	float[] dicomDataScaleIntercepts = new float[numberNonNull];

	for (i = 0; i < dicomHeadersList.length; i++) {
	    if (dicomHeadersList[i] != null) {
		dicomHeaders[nonNullCount] = dicomHeadersList[i];
		dicomOffsets[nonNullCount] = dicomOffsetList[i];
		dicomURIs[nonNullCount] = dicomURIList[i];
		dicomImageMaxs[nonNullCount] = dicomImageMaxList[i];
		dicomImageMins[nonNullCount] = dicomImageMinList[i];
		dicomDataScaleSlopes[nonNullCount] = dicomDataScaleSlopeList[i];
		dicomDataScaleIntercepts[nonNullCount] = dicomDataScaleInterceptList[i];
		nonNullCount += 1;
	    }
	}

	// Positions along the orientation's normal are preferred and slice locations are the fallback.
	// Without either, imagePositions stays null and no slice spacing table is made.
	boolean containsImagePosition = DICOM.hasValidImagePosition(dicomHeaders, description);
		
	if (containsImagePosition) {
	    // First try to get slice positions from the image position
	    imagePositions = new float[dicomHeaders.length];
	    for (i = 0; i < dicomHeaders.length; i++) {
		imagePositions[i] = (float)dicomHeaders[i].getImagePosition(description);
	    }
	} else if (DICOM.hasValidSliceLocation(dicomHeaders)) {
	    // If image position not provided, try the slice location
	    imagePositions = new float[dicomHeaders.length];
	    for (i = 0; i < dicomHeaders.length; i++) {
		imagePositions[i] = (float)dicomHeaders[i].getSliceLocation();
	    }
	}

	// Needs at least one DICOM after compaction. Only the first and last positions drive the
	// direction below. Mosaic and multi-frame series use just the sign of the first position.
	// Single-frame series compare last against first, with the sense reversed for sagittal and
	// coronal.
	double firstPosition = dicomHeaders[0].getImagePosition(description);
	double lastPosition = dicomHeaders[dicomHeaders.length - 1].getImagePosition(description);
		
	// Get the direction based on orientation and mosaic
	if (setMosaic) {
	    ascendingOrderZ = !(firstPosition > 0);
	} else if (multipleFrames) {
	    ascendingOrderZ = !(firstPosition < 0);
	} else if (description != null && (description.equals("sagittal") || description.equals("coronal"))) {
	    if (lastPosition-firstPosition > 0)
		ascendingOrderZ = false;
	    else
		ascendingOrderZ = true;
	} else {
	    if (lastPosition-firstPosition > 0)
		ascendingOrderZ = true;
	    else
		ascendingOrderZ = false;
	}

	// Set up the data attributes from DICOM
	if (setMosaic) {
	    // Mosaic image includes all slices
	    imageDimensions = new ImageDimensions(
		    dcm.getMosaicWidth()/dcm.getMosaicCols(), dcm.getMosaicHeight()/dcm.getMosaicRows(),
		    dcm.getMosaicCols()*dcm.getMosaicRows(), dicomHeaders.length);
	} else if (slicesInFile) {
	    // Read separate frames in one file as slices
	    imageDimensions = new ImageDimensions(selectedDICOM.getCols(), 
		    selectedDICOM.getRows(), numberOfFrames, 1);
	} else if (byFrameTime) {
	    // Read separate frames in one file as timepoints
	    imageDimensions = new ImageDimensions(selectedDICOM.getCols(), 
		    selectedDICOM.getRows(), 1, numberOfFrames);
	} else if (differentFileFrames) {
	    // Read separate 3D in separate timepoints
	    imageDimensions = new ImageDimensions(selectedDICOM.getCols(), 
		    selectedDICOM.getRows(), dicomHeaders.length/numberOfFrames, numberOfFrames);
	} else {
	    imageDimensions = new ImageDimensions(selectedDICOM.getCols(), 
		    selectedDICOM.getRows(), dicomHeaders.length, 1);
	}
	// The first ordered file's pixel data offset stands for the whole image. Per-file offsets are
	// kept through setMultiImageOffsets below.
	imageDimensions.setImageOffset(dicomOffsets[0]);
	dcm.setNumSlices(imageDimensions.getSlices());

	if (setMosaic) {
	    voxelDimensions = new VoxelDimensions(selectedDICOM.getColSpacing(), 
		    selectedDICOM.getRowSpacing(), selectedDICOM.getSliceThickness(), 
		    selectedDICOM.getTR());
	} else if (multipleFrames) {
	    voxelDimensions = new VoxelDimensions(selectedDICOM.getColSpacing(), 
		    selectedDICOM.getRowSpacing(), selectedDICOM.getSliceThickness(), 
		    selectedDICOM.getTR()); 
	} else if (dicomHeaders.length == 1) {
	    // If only one imageFile, add the spacing between slices to the thickness
	    voxelDimensions = new VoxelDimensions(selectedDICOM.getColSpacing(), 
		    selectedDICOM.getRowSpacing(), 
		    selectedDICOM.getSliceThickness()+selectedDICOM.getSliceSpacing(), 
		    selectedDICOM.getTR());
	} else {
	    // Simple case where the thickness is the distance between slice centers
	    sliceSpacing = Math.abs(dicomHeaders[0].getSliceLocation()- dicomHeaders[1].getSliceLocation());
			
	    // Spacing comes from the first two files' slice locations, not their image positions.
	    // Coincident locations fall back to the nominal thickness.
	    if (sliceSpacing == 0) {
		sliceSpacing = selectedDICOM.getSliceThickness();
	    }
	    voxelDimensions = new VoxelDimensions(selectedDICOM.getColSpacing(), 
		    selectedDICOM.getRowSpacing(), sliceSpacing, 
		    selectedDICOM.getTR());
	}
		
	// Only zero sizes are replaced, by 1; other values are left as they are.
	if (!voxelDimensions.isValid()) {
	    if (voxelDimensions.getRowSize(true) == 0)
		voxelDimensions.setRowSize(1);
	    if (voxelDimensions.getColSize(true) == 0)
		voxelDimensions.setColSize(1);
	    if (voxelDimensions.getSliceThickness(true) == 0)
		voxelDimensions.setSliceThickness(1);
	}

	// Every slice receives the final thickness, including a zero replaced by 1 just above.
	for (i = 0; i < dicomHeaders.length; i++) {
	    // Set the slice spacing for individual slices
	    dicomHeaders[i].setSliceDistance(voxelDimensions.getSliceThickness(true));
	}

	// Spatial unit is mm (2), temporal unit unknown (0)
	voxelDimensions.setSpatialUnit(2);
	voxelDimensions.setTemporalUnit(0);
	voxelDimensions.setTE1(selectedDICOM.getTE());

	// Set before ImageType is built, so DICOM input always yields a little-endian type.
	selectedDICOM.setLittleEndian(true);
		
	imageType = new ImageType( 
		selectedDICOM.getBitsAllocated()/8, 
		selectedDICOM.getDataType(), 
		selectedDICOM.getBitsStored(), 
		selectedDICOM.isLittleEndian());
		
	// Min and max are taken over rescaled values. Example: a raw max of 4095 with slope 0.5 and
	// intercept -100 gives 1947.5.
	for (i = 0; i < dicomHeaders.length; i++) {
	    if (i == 0) {
		currentMax = dicomImageMaxs[0]*dicomDataScaleSlopes[i]+
			dicomDataScaleIntercepts[i];
		currentMin = dicomImageMins[0]*dicomDataScaleSlopes[i]+
			dicomDataScaleIntercepts[i];
	    } else {
		if (dicomImageMaxs[i]*dicomDataScaleSlopes[i]+dicomDataScaleIntercepts[i] > 
		currentMax)
	    	currentMax = dicomImageMaxs[i]*dicomDataScaleSlopes[i]+
	    	dicomDataScaleIntercepts[i];
		if (dicomImageMins[i]*dicomDataScaleSlopes[i]+dicomDataScaleIntercepts[i] < 
		currentMin)
	    	currentMin = dicomImageMins[i]*dicomDataScaleSlopes[i]+
	    	dicomDataScaleIntercepts[i];
	    }
	}
		
	// With Elscint scaling, window values are multiplied by each slice's slope. Either way the
	// window with the highest center is kept, and on ties the first one wins.
	if (elscintExists) {
	    for (i = 0; i < dicomHeaders.length; i++) {
		if (i == 0) {
		    windowWidth = dicomHeaders[i].getWindowWidth()*dicomDataScaleSlopes[i];
		    windowCenter = dicomHeaders[i].getWindowCenter()*dicomDataScaleSlopes[i];
		} else {
		    if (windowCenter < dicomHeaders[i].getWindowCenter()*dicomDataScaleSlopes[i]) {
			windowWidth = dicomHeaders[i].getWindowWidth()*dicomDataScaleSlopes[i];
			windowCenter = dicomHeaders[i].getWindowCenter()*dicomDataScaleSlopes[i];
		    }
		}
	    }
	} else {
	    // The display range is the window center-width range with the highest center
	    for (i = 0; i < dicomHeaders.length; i++) {
		if (i == 0) {
		    windowWidth = dicomHeaders[i].getWindowWidth();
		    windowCenter = dicomHeaders[i].getWindowCenter();
		} else {
		    if (windowCenter < dicomHeaders[i].getWindowCenter()) {
			windowWidth = dicomHeaders[i].getWindowWidth();
			windowCenter = dicomHeaders[i].getWindowCenter();
		    }
		}
	    }
	}

	// The display range is center ± width/2. Example: center 40 and width 400 give -160 to 240.
	imageRange = new ImageRange(currentMin, currentMax, 
		windowCenter-windowWidth/2, windowCenter+windowWidth/2);

	if (setMosaic) {
	    // Put slope and intercept tables in for each slice
	    int numSlices = dcm.getMosaicCols()*dcm.getMosaicRows();
	    // Each slice takes the scale of file i / numSlices. Example: 36 tiles and 3 files give 108
	    // entries, with entries 36-71 taken from the second file.
	    int totalSlices = numSlices*dicomHeaders.length;
	    float[] slopesMosaic = new float[totalSlices];
	    float[] interceptsMosaic = new float[totalSlices];

	    // Copy the volume slope again and again for each slice
	    for (i = 0; i < totalSlices; i++) {
		slopesMosaic[i] = dicomDataScaleSlopes[i/numSlices];
		interceptsMosaic[i] = dicomDataScaleIntercepts[i/numSlices];
	    }
	    imageRange.setDataScaleSlopes(slopesMosaic);
	    imageRange.setDataScaleIntercepts(interceptsMosaic);
	} else if (multipleFrames) {
	    // Use one slope and intercept for all frames
	    imageRange.setGlobalDataScaleSlope(numberOfFrames, dicomDataScaleSlopes[0]);
	    imageRange.setGlobalDataScaleIntercept(numberOfFrames, dicomDataScaleIntercepts[0]);
	} else {
	    // Single-frame series keep one scale per ordered file.
	    imageRange.setDataScaleSlopes(dicomDataScaleSlopes);
	    imageRange.setDataScaleIntercepts(dicomDataScaleIntercepts);
	}

	imageIntent = new ImageIntent();

	// Get orientationString and assign direction
	orientation = selectedDICOM.getOrientation();
	// Whatever its source, the string's sixth character is then replaced by the slice direction, +
	// for ascending and - for descending. The orientation therefore needs at least five
	// characters.
	if (orientation == null) {
	    orientation = Orientation.getDefaultOrientation("NEMA");
	    orientationCertainty = ORIENTATION_CERTAINTY_UNKNOWN;
	} else if (!setMosaic && !slicesInFile) {
	    orientationCertainty = ORIENTATION_CERTAINTY_HIGH;
	} else {
	    // Mosaic or multi-slice files are less certain
	    orientationCertainty = ORIENTATION_CERTAINTY_LOW;
	}

	// Add direction
	orientation = orientation.substring(0, 5) + (ascendingOrderZ ? '+' : '-');
	    
	origin = new Coordinate();

	imageFile = originalFile.toURI();
	dcm.setDicoms(dicomHeaders);
	dcm.setImageFile(imageFile);
	dcm.setMultiImageOffsets(dicomOffsets);
	dcm.setSlicePosition(imagePositions);
	// makeSliceSpacing returns null when positions are missing or change direction within a
	// volume.
	dcm.setSliceSpacing(Header.makeSliceSpacing(imagePositions, imageDimensions.getSlices()));
	imageDescription = new ImageDescription(dcm.getPatientID(0), dcm.getPatientName(0), 
		dcm.getStudyTime(0), dcm.getStudyDate(0), dcm.getImageDescription(0));

	if (dicomURIs.length > 1) {
	    // Use multiple files for loading
	    dcm.setMultiImageFiles(dicomURIs);
	}
    }
	
    public double getRealTimeOffset(int volume) {
	// With variable timing, the volume's cumulative time is used, and -1 is returned past the end
	// of the table. Otherwise time is TR × volume; for example, TR 2.0 at volume 5 gives 10.0.
	// Only NEMA headers report variable timing.
	double time = 0;
		
	if (isVariableVolumeTiming()) {
	    float[] volumeTiming = getCumulativeTimes();
			
	    // For each volume
	    if (volume < volumeTiming.length)
		time = volumeTiming[volume];
	    else
		return -1;
	} else {
	    // The volume offset is the TR multiplied by the number of volumes
	    time = voxelDimensions.getTR()*volume;
	}
	return time;
    }
	
    public String getTimeUnitString() {
	// Any other code, including the 0 that buildDICOM sets, is labelled as seconds.
	int temporalUnit = voxelDimensions.getTemporalUnit();
	String label = null;
	// Temporal units: 8 seconds, 16 milliseconds, 24 microseconds
	if (temporalUnit == 8) {
	    label = "s";
	} else if (temporalUnit == 16) {
	    label = "ms";
	} else if (temporalUnit == 24) {
	    label = "\u03bcs";
	} else {
	    label = "s";
	}
	return label;
    }
	
    /** 
     * Returns whether the loaded NIFTI header has the given extension flag.
     * 
     * @param flag extension flag to check
     * @return true if a NIFTI header is loaded and its extension flag matches
     */
    public boolean hasExtension(int flag) {
	if (nifti != null) {
	    // Only an exact match counts; without a NIFTI header the result is false.
	    return nifti.getExtensionFlag() == flag;
	}

	return false;
    }
}
