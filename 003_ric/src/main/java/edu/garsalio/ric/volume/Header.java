/*
 * Holds one volume's geometry, voxel type, intensity range and scaling, orientation and
 * description, and fills these by reading a header in one of several formats or by building a
 * DICOM series. readFile sniffs the first 348 bytes with detectHeaderType and dispatches to a read
 * method. Each read method assigns the shared fields from the getters of a format reader (AVW,
 * NIFTI, NEMA, a plugin ReadableHeader, or DCMTK/DCM), and that reader stays referenced for later
 * display or writing. Writing runs the other way: an update method normally copies the current
 * fields into a format object before that object writes. DICOM loading gathers sibling files and
 * tries the native DCMTK reader first; if that yields nothing, it parses each file in Java and
 * orders the slices in buildDICOM. Two static plugin lists and two static flags are shared by
 * every instance.
 */
package edu.garsalio.ric.volume;

import edu.garsalio.ric.dicom.DCMTK;
import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.dicom.DicomFileFilter;
import edu.garsalio.ric.dicom.DicomIO;
import edu.garsalio.ric.dicom.DicomItem;
import edu.garsalio.ric.mango.PluginManager;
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

/**
 * There are three ways to get a populated instance: the URI and File constructors read a file, the
 * type and dimension constructors build a blank header for new data, and the no-argument
 * constructor leaves every field null for clone to fill.
 */
public class Header
{
    /**
     * Each read method reassigns these six descriptors from its format reader's getters, replacing
     * whatever an earlier read or setValues left.
     */
    private ImageDimensions imageDimensions;
    private VoxelDimensions voxelDimensions;
    private ImageType imageType;
    private ImageRange imageRange;
    private ImageIntent imageIntent;
    private ImageDescription imageDescription;

    /**
     * origin is the working value; originOriginal is a copy taken at the end of readFile, so it
     * keeps the loaded origin even after origin is edited. Both DICOM paths set origin to a fresh
     * Coordinate() instead of reading one from the files.
     */
    private Coordinate origin;
    private Coordinate originOriginal;
    /**
     * buildDICOM keeps the first five characters and writes '+' or '-' as the sixth for slice
     * sense, so code that reads the sixth character depends on that layout.
     */
    private String orientation;

    private URI imageFile;

    /**
     * Holds one of the HEADER_TYPE_ constants, set by readFile or by the DICOM readers.
     * readNIFTIFile reads it to choose the two-file layout, so it must be set before that call.
     */
    private int loadedHeaderType;

    /**
     * Holds one of the ORIENTATION_CERTAINTY_ values, copied from the format reader or, for DICOM,
     * chosen in buildDICOM.
     */
    private int orientationCertainty;

    /**
     * Set by detectHeaderType for gzip names and forced compressed retries, by the DCMTK read, or
     * by setCompression. The AVW and NIFTI objects receive it before reading and writing.
     * detectHeaderType only ever sets it to true and never resets it.
     */
    private boolean compressed;
    private boolean ascii;
    /**
     * Passed to the NIFTI reader before readHeader; it affects only NIFTI reads.
     */
    private boolean ignoreExtension;
    /**
     * When true, readDICOMFile skips the DCMTK reader and goes straight to the Java reader.
     * Because the field is static, the setting applies to every Header in the process.
     */
    public static boolean forceNonNativeRead = false;
    /**
     * When true, readDICOMFile reads only the selected file and buildDICOM forces the
     * orientation's slice-sense character to '+'. updateNEMA also copies the series description,
     * sequence name and cosines from the first DICOM.
     */
    public static boolean specialFlagDTI = false;

    /**
     * readFile nulls all five before dispatch, so a read leaves at most one of them set.
     * updateNIFTI, updateAVW and updateNEMA create theirs on demand, so after a write to another
     * format more than one can be set; the query methods then apply a fixed precedence.
     */
    private AVW avw;
    private NIFTI nifti;
    private NEMA nema;
    private ReadableHeader readable;
    private DCM dcm;

    /**
     * These plugin registries are shared by every instance through addReadableHeader and
     * addWritableHeader. detectHeaderType stops at the first readable format that accepts a file,
     * while readReadableFile and getWritableHeader keep the last match.
     */
    public static final Vector<ReadableHeader> loadedReadableFormats = new Vector<ReadableHeader>();
    public static final Vector<WritableHeader> loadedWritableFormats = new Vector<WritableHeader>();

    /**
     * NIFTI and NIFTI_2FILE share bits, so readFile's test (type & HEADER_TYPE_NIFTI) ==
     * HEADER_TYPE_NIFTI accepts both: 0x0007 & 0x0003 = 0x0003. AVW gives 0x0001 & 0x0003 = 0x0001
     * and fails the test.
     */
    public final static int HEADER_TYPE_UNKNOWN = 0x0000;
    public final static int HEADER_TYPE_AVW = 0x0001;
    public final static int HEADER_TYPE_NIFTI = 0x0003;
    public final static int HEADER_TYPE_NIFTI_2FILE = 0x0007;
    public final static int HEADER_TYPE_NEMA = 0x0008;
    public final static int HEADER_TYPE_DICOM = 0x0010;
    public final static int HEADER_TYPE_READABLE = 0x0100;
    public final static int HEADER_TYPE_WRITABLE = 0x0400;

    /**
     * The levels rise from unknown to high; buildDICOM picks low for mosaic and multi-frame
     * volumes and high for other DICOM layouts that have an orientation.
     */
    public final static int ORIENTATION_CERTAINTY_UNKNOWN = 0;
    public final static int ORIENTATION_CERTAINTY_LOW = 1;
    public final static int ORIENTATION_CERTAINTY_HIGH = 2;

    /**
     * Sets the depth cap for doReadDICOMFolder. The starting folder counts as level 1, so a value
     * of 4 reads that folder and three levels of subfolders below it.
     */
    public static final int DICOM_SEARCH_SUBFOLDER_LIMIT = 4;

    public final static String[] COMMON_EXTENSIONS = new String[] {
            "des", "hdr", "nii", "dcm", "img", "nii.gz", "hdr.gz" };
    public final static String[] COMMON_EXTENSIONS_NO_COMPRESSION = new String[] {
            "des", "hdr", "nii", "dcm", "img" };
    /**
     * readFile walks this list in order (des, hdr, hdr.gz) when it looks for a separate header
     * beside a data file.
     */
    public final static String[] COMMON_EXTENSIONS_SEPARATE_FILE = new String[] {
            "des", "hdr", "hdr.gz" };
    public final static String[] EXTENSIONS_VALID_FOR_WRITING = new String[] {
            "des", "hdr", "nii" };

    /**
     * calculateNumSlicesForVariableSpacing and calculateNumVolumesForVariableTiming accept a
     * resampled count only if it is at most this many times the original count.
     */
    public static final double VARIABLE_SPACING_FACTOR = 3;
    public static final double SLICE_SPACING_THRESHOLD = 0.05;
    public static final double VOLUME_TIMING_THRESHOLD = 0.05;

    /**
     * Every field starts null. clone fills them directly; most getters and isValid need a read or
     * setValues first.
     */
    public Header()
    {
    }

    /**
     * Converts the file to a URI and reads it straight away, so a read failure surfaces from the
     * constructor.
     */
    public Header(File aFile) throws Exception
    {
        this(aFile.toURI());
    }

    public Header(URI aFile) throws Exception
    {
        // Reads with no temporary directory, trying the file as a data file and as DICOM if no
        // header type is detected.
        readFile(aFile, null);
    }

    public Header(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions)
    {
        this(newImageType, newImageDimensions, newVoxelDimensions, null);
    }

    /**
     * Builds a header for new image data, copying the three descriptors through setValues. The
     * scale arrays must end with one entry per slice per timepoint. With 10 slices and 2
     * timepoints, a missing range gets 20 slopes of 1 and 20 intercepts of 0. A given range keeps
     * per-slice arrays only if they already have 20 entries.
     */
    public Header(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions, ImageRange newImageRange)
    {
        setValues(newImageType, newImageDimensions, newVoxelDimensions);

        if (newImageRange == null)
        {
            // With no range given, the image and display bounds all start at zero; only the scales
            // get real defaults.
            imageRange = new ImageRange(0, 0, 0, 0);
            imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 1);
            imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 0);
        }
        else
        {
            imageRange = newImageRange; 
            int numScaleVals = newImageDimensions.getSlices() * newImageDimensions.getTimepoints();
            // A global slope is spread over the new slice count using its first value, so a range
            // built for a different volume size is resized to the right length.
            if (imageRange.hasGlobalDataScaleSlope())
                imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), imageRange.getDataScaleSlopes()[0]);
            else if (imageRange.getDataScaleSlopes() == null || imageRange.getDataScaleSlopes().length != numScaleVals)
                imageRange.setGlobalDataScaleSlope(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 1);
            // The intercept follows the same rule as the slope: a global value is resized, and a
            // wrong-length or missing per-slice array becomes all zeros.
            if (imageRange.hasGlobalDataScaleIntercept())
                imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), imageRange.getDataScaleIntercepts()[0]);
            else if (imageRange.getDataScaleIntercepts() == null || imageRange.getDataScaleIntercepts().length != numScaleVals)
                imageRange.setGlobalDataScaleIntercept(newImageDimensions.getSlices() * newImageDimensions.getTimepoints(), 0);
        }

        // The origin starts at zero, and intent and description start as empty defaults, so the
        // write paths have non-null objects to read.
        origin = new Coordinate(0, 0, 0);
        imageIntent = new ImageIntent();
        imageDescription = new ImageDescription();
    }

    /**
     * The value descriptors and origin are duplicated. The file URI and the format objects (avw,
     * nifti, nema, dcm, readable) are shared, so a change made through getNIFTI() or getDCM() on
     * either copy shows in both. Any exception, such as a null descriptor in an unread header, is
     * printed, and the partly filled clone is still returned.
     */
    public Object clone()
    {
        Header myClone = new Header();
        try
        {
            myClone.imageDimensions = (ImageDimensions) this.imageDimensions.clone();
            myClone.voxelDimensions = (VoxelDimensions) this.voxelDimensions.clone();
            myClone.imageType = (ImageType) this.imageType.clone();
            myClone.imageRange = (ImageRange) this.imageRange.clone();
            myClone.imageIntent = (ImageIntent) this.imageIntent.clone();
            myClone.imageDescription = (ImageDescription) this.imageDescription.clone();
            myClone.origin = new Coordinate(this.origin);
            myClone.orientation = this.orientation;
            myClone.imageFile = this.imageFile;
            myClone.loadedHeaderType = this.loadedHeaderType;
            myClone.orientationCertainty = this.orientationCertainty;
            myClone.ascii = this.ascii;
            myClone.compressed = this.compressed;
            myClone.avw = this.avw;
            myClone.nifti = this.nifti;
            myClone.nema = this.nema;
            myClone.dcm = this.dcm;
            myClone.readable = this.readable;
        }
        catch (Exception ex)
        {
            System.err.println(ex.getMessage());
        }
        return myClone;
    }

    /**
     * Drops the references so the loaded data can be collected. Only dcm is cleared before its
     * reference goes. The header type, certainty and flag fields keep their values.
     */
    public void clear()
    {
        imageDimensions = null;
        voxelDimensions = null;
        imageType = null;
        imageRange = null;
        imageIntent = null;
        imageDescription = null;
        origin = null;
        orientation = null;
        imageFile = null;
        avw = null;
        nifti = null;
        nema = null;
        readable = null;
        if (dcm != null)
        {
            dcm.clear();
            dcm = null;
        }
    }

    /**
     * When a descriptor already exists, its own setValues copies the new values into that same
     * object, so other holders of it see the change. When it is null, the argument is cloned, so
     * later edits to the argument do not reach this header.
     */
    public void setValues(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions)
    {
        if (imageType != null)
            imageType.setValues(newImageType);
        else
            imageType = (ImageType) newImageType.clone();

        if (imageDimensions != null)
            imageDimensions.setValues(newImageDimensions);
        else
            imageDimensions = (ImageDimensions) newImageDimensions.clone();

        if (voxelDimensions != null)
            voxelDimensions.setValues(newVoxelDimensions);
        else
            voxelDimensions = (VoxelDimensions) newVoxelDimensions.clone();
    }

    /**
     * numPoints sets the array length, normally slices times timepoints, as the blank-header
     * constructor computes it.
     */
    public void setGlobalDefaultDataScales(int numPoints)
    {
        imageRange.setGlobalDataScaleSlope(numPoints, 1);
        imageRange.setGlobalDataScaleIntercept(numPoints, 0);
    }

    public int getVolumeSizeVoxels()
    {
        return imageDimensions.getNumVoxelsVolume();
    }

    /**
     * Multiplies one volume's voxel count, as ImageDimensions reports it, by bytes per voxel. The
     * product is an int with no overflow check.
     */
    public int getVolumeSizeBytes()
    {
        return imageDimensions.getNumVoxelsVolume() * imageType.getNumBytesPerVoxel();
    }

    public boolean isValid()
    {
        return isValid(null);
    }

    /**
     * The three descriptor checks are joined with non-short-circuit &, so each one runs and can
     * append its message to buf even after an earlier one fails. The && then skips the file checks
     * once any descriptor is invalid. A header built in memory stays invalid until setImageFile
     * gives it a non-empty path.
     */
    public boolean isValid(StringBuffer buf)
    {
        // NOTE: Doesn't check orientation!
        return imageDimensions.isValid(buf) &
                voxelDimensions.isValid(buf) &
                imageType.isValid(buf) &&
                imageFile != null && imageFile.getPath().length() != 0;
    }

    /**
     * Only NEMA keeps per-image file state that is cleared here; a DICOM header's file list is
     * left as it is.
     */
    public void unsetMultiFileFormat()
    {
        if (nema != null)
            nema.clearMultiImageFileState();
    }

    /**
     * Only the AVW, NIFTI and NEMA readers count; DICOM and plugin-read headers return false.
     */
    public boolean hasLoadableHeaderType()
    {
        return nifti != null || avw != null || nema != null;
    }

    public int getLoadedHeaderType()
    {
        return loadedHeaderType;
    }

    public NIFTI getNIFTI()
    {
        return nifti;
    }

    public AVW getAVW()
    {
        return avw;
    }

    public NEMA getNEMA()
    {
        return nema;
    }

    public DCM getDCM()
    {
        return dcm;
    }

    public ReadableHeader getReadable()
    {
        return readable;
    }

    /**
     * Needs a DICOM load first, because dcm is used without a null check.
     */
    public String getDICOMName()
    {
        return dcm.getDicomName();
    }

    public boolean isUsingCompression()
    {
        return compressed;
    }

    public void setCompression(boolean bool)
    {
        compressed = bool;
    }

    public boolean isUsingASCII()
    {
        return ascii;
    }

    public void setASCII(boolean bool)
    {
        ascii = bool;
    }

    public boolean isMosaic()
    {
        return dcm != null && dcm.isMosaic();
    }

    public boolean isMultiFileFormat()
    {
        // NEMA is checked first. For DICOM the result is true once buildDICOM has stored more than
        // one file.
        return (nema != null && nema.hasMultiImageFilenames()) || (dcm != null && dcm.hasMultiImageFiles());
    }

    /**
     * NEMA wins when both readers exist; with neither, the result is null.
     */
    public URI[] getMultiImageFiles()
    {
        if (nema != null)
            return nema.getMultiImageFiles();
        else if (dcm != null)
            return dcm.getMultiImageFiles();
        else
            return null;
    }
    
    public int[] getMultiImageOffsets()
    {
        if (nema != null)
            return nema.getMultiImageOffsets();
        else if (dcm != null)
            return dcm.getMultiImageOffsets();
        else
            return null;
    }
    
    /**
     * Returns the spacing flag from NEMA or DCM, whichever is checked first; any other header
     * reports even spacing.
     */
    public boolean isVariableSliceSpacing()
    {
        if (nema != null)
            return nema.isVariableSliceSpacing();
        else if (dcm != null)
            return dcm.isVariableSliceSpacing();
        else
            return false;
    }

    /**
     * DICOM headers never report variable volume timing, so the timing getters below return null
     * for them and getRealTimeOffset falls back to TR.
     */
    public boolean isVariableVolumeTiming()
    {
        if (nema != null)
            return nema.isVariableVolumeTiming();
        else if (dcm != null)
            return false;
        else
            return false;
    }

    public float[] getSliceSpacing()
    {
        if (nema != null)
            return nema.getSliceSpacing();
        else if (dcm != null)
            return dcm.getSliceSpacing();
        else
            return null;
    }

    public float[] getVolumeTiming()
    {
        if (nema != null)
            return nema.getVolumeTiming();
        else if (dcm != null)
            return null;
        else
            return null;
    }

    public float[] getCumulativeTimes()
    {
        if (nema != null)
            return nema.getCumulativeTimes();
        else if (dcm != null)
            return null;
        else
            return null;
    }

    /**
     * Divides each of the first numSlices spacings by the smallest spacing in the whole array, so
     * the tightest gap becomes 1. Example: spacing {2, 4, 2} with 3 slices has smallest 2 and
     * gives ratios {1, 2, 1}. spacing needs at least numSlices entries; null input returns null.
     */
    public static float[] convertSliceSpacingToRatios(float[] spacing, int numSlices)
    {
        float[] ratios = null;
        
        if (spacing != null)
        {
            ratios = new float[numSlices];
            double smallestSpacing = Header.getSmallestSliceSpacing(spacing);
            for (int ctr = 0; ctr < ratios.length; ++ctr)
                ratios[ctr] = (float) (spacing[ctr] / smallestSpacing);
        }
        
        return ratios;
    }
    
    /**
     * spacing is laid out volume by volume: slice ctr of timepoint t sits at ctr + numSlices * t.
     * The method returns false at the first slice whose spacing differs by exact float comparison
     * in a later volume. With 2 slices and 2 timepoints, {1, 3, 1, 3} passes and {1, 3, 1, 2}
     * fails. The array needs numSlices * numTimepoints entries.
     */
    public static boolean checkSliceSpacingAcrossTimepoints(float[] spacing, int numSlices, int numTimepoints)
    {
        for (int ctr = 0; ctr < numSlices; ++ctr)
        {
            float first = spacing[ctr];
            for (int ctrT = 1; ctrT < numTimepoints; ++ctrT)
                if (first != spacing[ctr + numSlices * ctrT])
                   return false;
        }
        
        return true;
    }
    
    /**
     * Turns slice positions into gaps between neighbouring slices, one volume at a time. Each
     * entry is |position[i+1] - position[i]|, and the last slice of a volume copies the gap before
     * it. Example with 3 slices: positions {0, 2, 5} give {2, 3, 3}. Returns null for null
     * positions, fewer than two slices per volume, a length that is not a multiple of the slice
     * count, or positions that change direction within a volume.
     */
    public static float[] makeSliceSpacing(float[] positions, int numSlicesPerVolume)
    {
        float[] sliceSpacing = null;
        
        if (numSlicesPerVolume > 1 && positions != null && positions.length % numSlicesPerVolume == 0 && positions != null)
        {
            sliceSpacing = new float[positions.length];
            int numTimepoints = positions.length / numSlicesPerVolume; 

            for (int ctrT = 0; ctrT < numTimepoints; ++ctrT)
            {
                // lastDiff is reset per volume so the direction check never compares steps across
                // a volume boundary.
                float lastDiff = 0;
                for (int ctr = 0; ctr < numSlicesPerVolume; ++ctr)
                {
                    int offset = ctrT * numSlicesPerVolume + ctr;
                    if (ctr == numSlicesPerVolume - 1)
                        sliceSpacing[offset] = sliceSpacing[offset - 1];
                    else
                    {
                        float diff = positions[offset + 1] - positions[offset];
                        // A zero step has signum 0, so it also counts as a change of direction
                        // against a nonzero step: positions {0, 2, 2} with 3 slices give null.
                        if (ctr > 0 && Math.signum(diff) != Math.signum(lastDiff))
                            return null;
                        lastDiff = diff;
                        sliceSpacing[offset] = Math.abs(diff);
                    }
                } 
            }
        }
        
        return sliceSpacing;
    } 

    /**
     * Sums only the first numSlices gaps, so with per-volume spacing for a time series it measures
     * the first volume. Null spacing gives -1.
     */
    public static double getRealSizeAcrossSlices(float[] sliceSpacing, int numSlices)
    {
        if (sliceSpacing != null)
        {
            double sliceSize = 0;
            
            for (int ctr = 0; ctr < numSlices; ++ctr)
                sliceSize += sliceSpacing[ctr];
            
            return sliceSize;
        }
        else
            return -1;
    }

    /**
     * Sums every entry, giving total time across all volumes; null gives -1.
     */
    public static double getRealTimeAcrossVolumes(float[] volumeTiming)
    {
        if (volumeTiming != null)
        {
            double time = 0;
            
            for (int ctr = 0; ctr < volumeTiming.length; ++ctr)
                time += volumeTiming[ctr];
            
            return time;
        }
        else
            return -1;
    }
    
    /**
     * Counts how many slices of the smallest gap would span the same real distance. Example:
     * spacing {1, 1, 2} with 3 slices spans 4 with smallest gap 1, giving 4 slices. A count above
     * 3 * 3 = 9 would keep the original 3. Expects non-null spacing.
     */
    public static int calculateNumSlicesForVariableSpacing(float[] sliceSpacing, int numSlices)
    {
        double sizeAcrossSlices = getRealSizeAcrossSlices(sliceSpacing, numSlices);
        double smallestSize = getSmallestSliceSpacing(sliceSpacing);
        int numSlicesTemp = (int) Math.ceil(sizeAcrossSlices / smallestSize);
        if (numSlicesTemp <= numSlices * VARIABLE_SPACING_FACTOR)
            numSlices = numSlicesTemp;
        
        return numSlices;
    }
    
    /**
     * Returns Double.MAX_VALUE when the array is null or empty, because no entry lowers the
     * starting value.
     */
    public static double getSmallestSliceSpacing(float[] sliceSpacing)
    {
        double spacing = Double.MAX_VALUE;
        
        if (sliceSpacing != null)
        {
            for (int ctr = 0; ctr < sliceSpacing.length; ++ctr)
                if (sliceSpacing[ctr] < spacing)
                    spacing = sliceSpacing[ctr];
        }
        
        return spacing;
    }

    /**
     * Mirrors the slice version for time. Example: timing {2, 2, 3} spans 7 with smallest 2, so
     * ceil(3.5) = 4 volumes, which is accepted because 4 ≤ 3 * 3.
     */
    public static int calculateNumVolumesForVariableTiming(float[] volumeTiming, int numVols)
    {
        double timeAcrossVols = getRealTimeAcrossVolumes(volumeTiming);
        double smallestTime = getSmallestVolumeTiming(volumeTiming);
        int numVolsTemp = (int) Math.ceil(timeAcrossVols / smallestTime);
        if (numVolsTemp <= numVols * VARIABLE_SPACING_FACTOR)
            numVols = numVolsTemp;

        return numVols;
    }
    
    /**
     * Returns Double.MAX_VALUE when the array is null or empty.
     */
    public static double getSmallestVolumeTiming(float[] volumeTiming)
    {
        double time = Double.MAX_VALUE;
        
        if (volumeTiming != null)
        {
            for (int ctr = 0; ctr < volumeTiming.length; ++ctr)
                if (volumeTiming[ctr] < time)
                    time = volumeTiming[ctr];
        }
        
        return time;
    }

    public String getOrientationString()
    {
        return orientation;
    }

    public void setOrientation(String aOrientation)
    {
        orientation = aOrientation;
    }

    public int getOrientationCertainty()
    {
        return orientationCertainty;
    }

    public double getImageMin()
    {
        return imageRange.getImageMin();
    }

    public double getImageMax()
    {
        return imageRange.getImageMax();
    }

    public double getDisplayMin()
    {
        return imageRange.getDisplayMin();
    }

    public double getDisplayMax()
    {
        return imageRange.getDisplayMax();
    }

    /**
     * Both max/min setters take max first, then min, the reverse of the usual min-max order.
     */
    public void setDisplayMaxMin(double max, double min)
    {
        imageRange.setDisplayMax(max);
        imageRange.setDisplayMin(min);
    }

    public void setImageMaxMin(double max, double min)
    {
        imageRange.setImageMax(max);
        imageRange.setImageMin(min);
    }

    /**
     * Returns the file name portion of the image file URI as Utilities.getName extracts it; this
     * is not necessarily the header's own name.
     */
    public String getImageFilename()
    {
        return Utilities.getName(imageFile);
    }

    public URI getImageFile()
    {
        return imageFile;
    }

    public void setImageFile(URI aFile)
    {
        imageFile = aFile;
    }

    public void setImageFile(File aFile)
    {
        imageFile = aFile.toURI();
    }

    public ImageType getImageType()
    {
        return imageType;
    }

    public ImageDescription getImageDescription()
    {
        return imageDescription;
    }

    public ImageDimensions getImageDimensions()
    {
        return imageDimensions;
    }

    public ImageIntent getImageIntent()
    {
        return imageIntent;
    }

    public ImageRange getImageRange()
    {
        return imageRange;
    }

    public VoxelDimensions getVoxelDimensions()
    {
        return voxelDimensions;
    }

    public void clearNegativeVoxelSizes()
    {
        voxelDimensions.clearNegativeVoxelSizes();
    }

    public Coordinate getOrigin()
    {
        return origin;
    }

    public float[] getDataScaleIntercepts()
    {
        return imageRange.getDataScaleIntercepts();
    }

    public float[] getDataScaleSlopes()
    {
        return imageRange.getDataScaleSlopes();
    }

    /**
     * The overloads converge on the three-argument form with forceAsCompressed false, which allows
     * one automatic gzip retry.
     */
    public int detectHeaderType(File headerFile) throws Exception
    {
        return detectHeaderType(headerFile.toURI());
    }

    public int detectHeaderType(URI headerFile) throws Exception
    {
        return detectHeaderType(headerFile, false);
    }

    /**
     * Reads the first 348 bytes, decompressing when the name has a gzip extension or
     * forceAsCompressed is set. It tests magic values in a fixed order: the DICOM marker, then a
     * leading 348 for NIFTI/AVW, then NEMA01, then each plugin. If nothing matches, a local file
     * that looks gzipped but lacks the extension gets one retry as compressed. The result is
     * HEADER_TYPE_UNKNOWN when that retry also fails.
     */
    public int detectHeaderType(URI headerFile, boolean forceAsCompressed) throws Exception
    {
        boolean usesGZIPExtension = GZIPFile.usesGZIPFileExtension(headerFile.toString());
        boolean isPossibleGZIPFile = Utilities.URIisFile(headerFile) && GZIPFile.isPossibleGZIPFile(new File(headerFile));

        if (usesGZIPExtension || forceAsCompressed)
            compressed = true;

        BufferedInputStream fileIn = null;
        Exception exception = null;
        ByteBuffer byteBuffer = null;
        // 348 bytes cover every offset tested below; the highest is 347.
        byte[] byteArray = new byte[348];
        try
        {
            fileIn = Utilities.getInputStream(headerFile, compressed);
            // A single read may fill fewer than 348 bytes for a short file or a decompressing
            // stream. The remaining bytes keep whatever the fresh array held.
            fileIn.read(byteArray);
            byteBuffer = ByteBuffer.wrap(byteArray);
        }
        catch (Exception ex)
        {
            exception = ex;
        }
        finally
        {
            // fileIn is null when opening failed. The exception from close() is swallowed so the
            // original exception is the one rethrown below.
            try
            {
                fileIn.close();
            }
            catch (Exception ex)
            {
            }
        }

        if (exception != null)
            throw exception;

        // Check for NEMA
        byte[] magicNum = new byte[6];
        magicNum[0] = byteBuffer.get(0);
        magicNum[1] = byteBuffer.get(1);
        magicNum[2] = byteBuffer.get(2);
        magicNum[3] = byteBuffer.get(3);
        magicNum[4] = byteBuffer.get(4);
        magicNum[5] = byteBuffer.get(5);

        // Check NIFTI/AVW magic numbers
        byte[] magicAVW = new byte[4];
        magicAVW[0] = byteBuffer.get(344);
        magicAVW[1] = byteBuffer.get(345);
        magicAVW[2] = byteBuffer.get(346);
        magicAVW[3] = byteBuffer.get(347);

        // Check for TIFF
        byte magicTIFF[] = new byte[4];
        magicTIFF[0] = byteBuffer.get(0);
        magicTIFF[1] = byteBuffer.get(1);
        magicTIFF[2] = byteBuffer.get(2);
        magicTIFF[3] = byteBuffer.get(3);

        byte[] magicDicom1 = new byte[4];
        magicDicom1[0] = byteBuffer.get(0);
        magicDicom1[1] = byteBuffer.get(1);
        magicDicom1[2] = byteBuffer.get(2);
        magicDicom1[3] = byteBuffer.get(3);
        byte[] magicDicom2 = new byte[4];
        magicDicom2[0] = byteBuffer.get(128);
        magicDicom2[1] = byteBuffer.get(129);
        magicDicom2[2] = byteBuffer.get(130);
        magicDicom2[3] = byteBuffer.get(131);
        // DICOM is tested first. Its marker may sit at the very start or after the 128-byte
        // preamble, at offset 128.
        if ((magicDicom1[0] == DCM.magicNumber[0] && magicDicom1[1] == DCM.magicNumber[1] 
                && magicDicom1[2] == DCM.magicNumber[2] && magicDicom1[3] == DCM.magicNumber[3]) 
                || (magicDicom2[0] == DCM.magicNumber[0] && magicDicom2[1] == DCM.magicNumber[1] 
                        && magicDicom2[2] == DCM.magicNumber[2] && magicDicom2[3] == DCM.magicNumber[3]))
            return HEADER_TYPE_DICOM;

        // ByteBuffer reads big-endian by default, so comparing both the raw and byte-swapped int
        // accepts a leading 348 written in either byte order.
        if (byteBuffer.getInt(0) == 348
                || ByteSwapper.swap(byteBuffer.getInt(0)) == 348)
        {
            // The magic value at offsets 344-347 picks the variant. magicNumber1 always means the
            // two-file form. magicNumber2 means the single-file form unless the name ends in .hdr
            // or .hdr.gz. Any other value falls back to AVW.
            if (magicAVW[0] == NIFTI.magicNumber1[0] && magicAVW[1] == NIFTI.magicNumber1[1]
                    && magicAVW[2] == NIFTI.magicNumber1[2] && magicAVW[3] == NIFTI.magicNumber1[3])
                return HEADER_TYPE_NIFTI_2FILE;
            if (magicAVW[0] == NIFTI.magicNumber2[0] && magicAVW[1] == NIFTI.magicNumber2[1]
                    && magicAVW[2] == NIFTI.magicNumber2[2] && magicAVW[3] == NIFTI.magicNumber2[3])
            {
                if (headerFile.toString().endsWith(".hdr") || headerFile.toString().endsWith(".hdr.gz"))
                    return HEADER_TYPE_NIFTI_2FILE;
                else
                    return HEADER_TYPE_NIFTI;
            }
            else
                return HEADER_TYPE_AVW;
        }
        else if ("NEMA01".equals(new String(magicNum)))
            return HEADER_TYPE_NEMA;
        else
        {
            // Plugins are consulted only for file URIs, and the first one that accepts the file
            // decides the result.
            if (loadedReadableFormats.size() > 0)
            {
                Enumeration<ReadableHeader> en = loadedReadableFormats.elements();
                if (Utilities.URIisFile(headerFile))
                    while (en.hasMoreElements())
                        if (en.nextElement().isThisFormat(new File(headerFile)))
                            return HEADER_TYPE_READABLE;
            }
        }

        // The retry passes forceAsCompressed true, so it cannot recurse again; a second failure
        // returns HEADER_TYPE_UNKNOWN.
        int anotherTryAsCompressed = 0;
        if (!usesGZIPExtension && isPossibleGZIPFile && !forceAsCompressed)
            anotherTryAsCompressed = detectHeaderType(headerFile, true);

        return anotherTryAsCompressed;
    }

    public URI readFile(File headerFile) throws InvalidHeaderException, Exception
    {
        return readFile(headerFile.toURI());
    }

    public URI readFile(URI headerFile) throws InvalidHeaderException, Exception
    {
        return readFile(headerFile, null, true, true, false, -1);
    }

    public URI readFile(File headerFile, File tempDir) throws InvalidHeaderException, Exception
    {
        return readFile(headerFile.toURI(), tempDir, true, true, false, -1);
    }

    public URI readFile(URI headerFile, File tempDir) throws InvalidHeaderException, Exception
    {
        return readFile(headerFile, tempDir, true, true, false, -1);
    }

    /**
     * Clears all format readers, then either detects the type or uses the given one (-1 means
     * detect), and dispatches. An undetected local file may be a data file, so a header with each
     * separate-file extension is looked for beside it. Failing that, the file is tried as DICOM
     * when tryAsDicomIfNoHeader allows; any DICOM failure becomes InvalidHeaderException.
     */
    public URI readFile(URI headerFile, File tempDir, boolean tryAsDataFile, boolean tryAsDicomIfNoHeader,
            boolean onlyIfDicomMagicNumFound, int detectedHeaderType) throws InvalidHeaderException,
            Exception
    {
        nema = null;
        dcm = null;
        avw = null;
        nifti = null;
        readable = null;

        // Detect header type
        if (detectedHeaderType == -1)
            loadedHeaderType = detectHeaderType(headerFile);
        else
            loadedHeaderType = detectedHeaderType;

        if (loadedHeaderType == HEADER_TYPE_AVW)
            readAVWFile(headerFile, tempDir);
        else if ((loadedHeaderType & HEADER_TYPE_NIFTI) == HEADER_TYPE_NIFTI)
            readNIFTIFile(headerFile, tempDir);
        else if (loadedHeaderType == HEADER_TYPE_NEMA)
            readNEMAFile(headerFile, tempDir);
        else if (loadedHeaderType == HEADER_TYPE_DICOM)
            readDICOMFile(new File(headerFile));
        else if (loadedHeaderType == HEADER_TYPE_READABLE)
            readReadableFile(new File(headerFile), tempDir);
        else
        {
            // If URI is valid for a file, look for a separate header file if desired
            if (Utilities.URIisFile(headerFile) && (tryAsDataFile || tryAsDicomIfNoHeader))
            {
                // The base name is found by stripping .gz and then one extension. Example:
                // scan.nii.gz becomes scan.nii, then scan; scan.img becomes scan; a name without a
                // dot is used unchanged.
                File aFile = new File(headerFile);
                String filename = aFile.getName();
                if (filename.indexOf(".") != -1)
                {
                    // Check for .gz
                    if (filename.indexOf(".gz") != -1)
                        filename = filename.substring(0, filename.lastIndexOf(".gz"));
                    // Remove the basic extension (e.g. '.nii')
                    filename = filename.substring(0, filename.lastIndexOf("."));
                }
                for (int ctr = 0; ctr < COMMON_EXTENSIONS_SEPARATE_FILE.length; ctr++)
                {
                    // Candidates are tried in list order, and the first file that exists ends the
                    // loop.
                    File otherFile = new File(aFile.getParent(), filename + "." + COMMON_EXTENSIONS_SEPARATE_FILE[ctr]);
                    if (otherFile.exists())
                    {
                        if (tryAsDataFile)
                        {
                            // The recursive call passes tryAsDataFile false, so a sibling header
                            // that is itself undetected cannot start another sibling search; its
                            // DICOM fallback stays allowed.
                            return readFile(otherFile.toURI(), tempDir, false, true, false, -1);
                        }
                        else
                        {
                            // When only DICOM fallback was requested, a separate header beside
                            // this file rules out DICOM, so control reaches the exception below.
                            tryAsDicomIfNoHeader = false;
                            break;
                        }
                    }
                }
            }
            if (!tryAsDicomIfNoHeader)
                throw new InvalidHeaderException("No header found!");

            // The type is set before the attempt, so it reads DICOM while the DICOM readers run; a
            // failure throws before this method returns.
            loadedHeaderType = HEADER_TYPE_DICOM;

            try
            {
                readDICOMFile(new File(headerFile), onlyIfDicomMagicNumFound);
            }
            catch (Exception ex)
            {
                throw new InvalidHeaderException("No header found!");
            }
        }

        // Every read path sets origin before this point. The copy leaves the loaded value
        // available through getOriginOriginal after origin is edited.
        originOriginal = new Coordinate(origin);

        return headerFile;
    }

    public byte[] writeFile(File headerFile, boolean writingInPlace, int headerType) throws Exception
    {
        return writeFile(headerFile, writingInPlace, headerType, false);
    }

    /**
     * Only AVW, NEMA and the two NIFTI forms can be written; DICOM and plugin types throw. Only
     * the NIFTI branches return bytes from writeHeader; the others return null. NEMA is written
     * with forceUpdate true, so its fields are refreshed from this header even in dicomMode.
     */
    public byte[] writeFile(File headerFile, boolean writingInPlace, int headerType, boolean dicomMode) throws Exception
    {
        byte[] returnArray = null;
        if (headerType == HEADER_TYPE_AVW)
            writeAVWFile(headerFile, writingInPlace);
        else if (headerType == HEADER_TYPE_NEMA)
            writeNEMAFile(headerFile, dicomMode, true);
        else if (headerType == HEADER_TYPE_NIFTI_2FILE)
            returnArray = writeNIFTIFile(headerFile, true);
        else if (headerType == HEADER_TYPE_NIFTI)
            returnArray = writeNIFTIFile(headerFile, false);
        else
            throw new Exception("Header type is not recognized!");

        return returnArray;
    }

    public String toStringNEMA()
    {
        return nema.toString();
    }

    public String toStringNIFTI()
    {
        return nifti.toString();
    }

    public String toStringAVW()
    {
        return avw.toString();
    }

    /**
     * Uses the first reader found in the order NEMA, AVW, NIFTI, DICOM, plugin. For DICOM,
     * sliceNum -1 gives every file's text and any other value gives one slice. An empty string
     * means no reader is set.
     */
    public String toString(int sliceNum)
    {
        if (nema != null)
            return nema.toString();
        else if (avw != null)
            return avw.toString();
        else if (nifti != null)
            return nifti.toString();
        else if (dcm != null)
        {
            if (sliceNum == -1)
                return dcm.allToString();
            else
                return dcm.toString(sliceNum);
        }
        else if (readable != null)
            return readable.toString();
        else
            return "";
    }

    public String toString()
    {
        return this.toString(-1);

    }

    /**
     * sliceNum is not used. The ID, time and description are joined with single spaces and trimmed
     * at both ends, so empty parts leave no edge spaces.
     */
    public String getAllDescriptiveData(int sliceNum)
    {
        String des = imageDescription.getAllID() + " " + imageDescription.getAllTime() + " "
                + imageDescription.getDescription();

        if (des != null)
            des = des.trim();

        return des;
    }

    /**
     * DICOM headers answer per slice; other formats return the one ID stored in the description.
     */
    public String getAllImageID(int sliceNum)
    {
        if (dcm != null)
            return dcm.getImageID(sliceNum);
        else
            return imageDescription.getAllID();
    }

    public String getAllImageTime(int sliceNum)
    {
        if (dcm != null)
            return dcm.getImageTime(sliceNum);
        else
            return imageDescription.getAllTime();
    }

    /**
     * Once the description has been edited, the edited text overrides the DICOM text for every
     * slice.
     */
    public String getImageDescription(int sliceNum)
    {
        if (dcm != null && !imageDescription.hasBeenEdited())
            return dcm.getImageDescription(sliceNum);
        else
            return imageDescription.getDescription();
    }

    public void setImageDescription(String string)
    {
        imageDescription.setDescription(string);
    }

    /**
     * compressed must be passed before readHeader so the AVW reader opens the right stream. After
     * the read, every descriptor, the orientation, the origin and the image file location come
     * from the AVW object.
     */
    public void readAVWFile(URI headerFile, File tempDir) throws Exception
    {
        avw = new AVW();
        avw.setCompressedFileState(compressed);
        avw.readHeader(headerFile, tempDir);

        imageDimensions = avw.getImageDimensions();
        voxelDimensions = avw.getVoxelDimensions();
        imageType = avw.getImageType();
        imageIntent = avw.getImageIntent();
        imageRange = avw.getImageRange();
        imageDescription = avw.getImageDescription();

        orientation = avw.getOrientation();
        origin = avw.getOrigin();
        orientationCertainty = avw.getOrientationCertainty();

        imageFile = avw.getImageFile();
    }

    /**
     * ignoreExtension, compressed and the two-file state must be set before readHeader. The
     * two-file state comes from loadedHeaderType, so a direct call outside readFile uses whichever
     * type was stored last.
     */
    public void readNIFTIFile(URI headerFile, File tempDir) throws Exception
    {
        nifti = new NIFTI();
        nifti.setIgnoreExtension(ignoreExtension);
        nifti.setCompressedFileState(compressed);
        nifti.set2FileFormatState(loadedHeaderType == HEADER_TYPE_NIFTI_2FILE);
        nifti.readHeader(headerFile, tempDir);

        imageDimensions = nifti.getImageDimensions();
        voxelDimensions = nifti.getVoxelDimensions();
        imageType = nifti.getImageType();
        imageIntent = nifti.getImageIntent();
        imageRange = nifti.getImageRange();
        imageDescription = nifti.getImageDescription();

        orientation = nifti.getOrientation();
        origin = nifti.getOrigin();
        orientationCertainty = nifti.getOrientationCertainty();

        imageFile = nifti.getImageFile();
    }

    /**
     * Creates a NIFTI object if none exists and copies the current header into it. Dimensions are
     * narrowed to short, so each must fit in the short range to be written unchanged.
     */
    public void updateNIFTI()
    {
        if (nifti == null)
            nifti = new NIFTI();

        nifti.updateDims4D((short) imageDimensions.getCols(), (short) imageDimensions.getRows(),
                (short) imageDimensions.getSlices(), (short) imageDimensions.getTimepoints());

        nifti.updatePixDims4D((float) voxelDimensions.getColSize(true),
                (float) voxelDimensions.getRowSize(true),
                (float) voxelDimensions.getSliceThickness(true), (float) voxelDimensions.getTR());

        nifti.updateDataType(imageType.getNumBytesPerVoxel(), imageType.getByteType(), imageType.isLittleEndian());

        nifti.setVoxOffset(imageDimensions.getImageOffset());

        // NIFTI stores a single slope and intercept. Per-slice scales are not carried over; they
        // fall back to slope 1 and intercept 0.
        if (imageRange.hasGlobalDataScaleSlope())
            nifti.setDataSlope(imageRange.getDataScaleSlopes()[0]);
        else
            nifti.setDataSlope(1);
        if (imageRange.hasGlobalDataScaleIntercept())
            nifti.setDataIntercept(imageRange.getDataScaleIntercepts()[0]);
        else
            nifti.setDataIntercept(0);

        // The spatial and temporal unit codes are ORed into one byte, so they must occupy separate
        // bits for both to survive.
        nifti.setUnits((byte) (voxelDimensions.getSpatialUnit() | voxelDimensions.getTemporalUnit()));

        nifti.updateDisplayRange((float) imageRange.getDisplayMax(), (float) imageRange.getDisplayMin());

        // Orientation and origin are handed over together, so the NIFTI object receives the origin
        // in the context of this orientation string.
        nifti.updateOrientation(orientation, origin);

        // Description, ID and time are joined with single spaces in that order into one text
        // field.
        nifti.setDescription(imageDescription.getDescription() + " " + imageDescription.getAllID() + " " + imageDescription.getAllTime());

        nifti.setCompressedFileState(compressed);
    }

    /**
     * Works like updateNIFTI but for AVW. Image max and min are truncated to int and the origin to
     * short. savingInPlace is passed on to the orientation update.
     */
    public void updateAVW(boolean savingInPlace)
    {
        if (avw == null)
            avw = new AVW();

        avw.updateDims4D((short) imageDimensions.getCols(), (short) imageDimensions.getRows(),
                (short) imageDimensions.getSlices(), (short) imageDimensions.getTimepoints());

        avw.updatePixDims4D((float) voxelDimensions.getColSize(true),
                (float) voxelDimensions.getRowSize(true),
                (float) voxelDimensions.getSliceThickness(true), (float) voxelDimensions.getTR());

        avw.updateVoxUnits(voxelDimensions.getSpatialUnit());

        avw.updateDataType(imageType.getNumBytesPerVoxel(),
                ImageType.getByteTypeString(imageType.getByteType()), imageType.isLittleEndian());

        avw.setVoxOffset(imageDimensions.getImageOffset());

        avw.updateDisplayRange((float) imageRange.getDisplayMax(), (float) imageRange.getDisplayMin());

        avw.updateMaxMin((int) imageRange.getImageMax(), (int) imageRange.getImageMin());

        avw.updateOrientation(orientation, savingInPlace);

        avw.updateOrigin((short) origin.xDbl, (short) origin.yDbl, (short) origin.zDbl);

        // Strings are turned into bytes with the platform default charset. The description's name
        // goes into the patient ID field and its ID into the scan number.
        avw.setDescription(imageDescription.getDescription().getBytes());
        avw.setPatientID(imageDescription.getName().getBytes());
        avw.setScanNum(imageDescription.getID().getBytes());
        avw.setExpDate(imageDescription.getDate().getBytes());
        avw.setExpTime(imageDescription.getTime().getBytes());

        avw.setCompressedFileState(compressed);
    }

    public byte[] writeNIFTIFile(File aFile, boolean asTwoFiles) throws Exception
    {
        // The NIFTI fields are refreshed before every write, so the write reflects any edits to
        // this header's descriptors; asTwoFiles selects the separate-header layout.
        updateNIFTI();

        return nifti.writeHeader(aFile, asTwoFiles);
    }

    public void writeAVWFile(File aFile, boolean savingInPlace) throws Exception
    {
        // The AVW fields are refreshed before every write, creating the AVW object if the header
        // was read from another format.
        updateAVW(savingInPlace);

        avw.writeHeader(aFile);
    }

    /**
     * Unlike AVW and NIFTI, the NEMA reader is not given the compressed flag. ascii is taken from
     * the loaded image type, so isUsingASCII reflects the file after this read.
     */
    public void readNEMAFile(URI file, File tempDir) throws Exception
    {
        nema = new NEMA();
        nema.readHeader(file, tempDir);

        imageDimensions = nema.getImageDimensions();
        voxelDimensions = nema.getVoxelDimensions();
        imageType = nema.getImageType();
        imageIntent = nema.getImageIntent();
        imageRange = nema.getImageRange();
        imageDescription = nema.getImageDescription();

        orientation = nema.getOrientation();
        origin = nema.getOrigin();
        orientationCertainty = nema.getOrientationCertainty();

        imageFile = nema.getImageFile();
        ascii = imageType.isAscii();
    }
    
    public static void addReadableHeader(ReadableHeader rh)
    {
        loadedReadableFormats.add(rh);
    }

    public static void addWritableHeader(WritableHeader wh)
    {
        loadedWritableFormats.add(wh);
    }

    /**
     * Scans every registered writer and keeps the last whose plugin name equals name; returns null
     * when none matches.
     */
    public static WritableHeader getWritableHeader(String name)
    {
        WritableHeader wh = null;
        Enumeration<WritableHeader> en = loadedWritableFormats.elements();
        WritableHeader awh;
        while (en.hasMoreElements())
        {
            awh = en.nextElement();
            if (PluginManager.getPluginName(awh).equals(name))
                wh = awh;
        }
        return wh;
    }

    /**
     * Keeps the last registered plugin that accepts the file, whereas detectHeaderType returned
     * the first. With no match, readable stays null and readHeader throws NullPointerException.
     * ImageIntent is reset to a new default rather than taken from the plugin.
     */
    public void readReadableFile(File file, File tempDir) throws InvalidHeaderException, Exception
    {
        Enumeration<ReadableHeader> formats = loadedReadableFormats.elements();
        ReadableHeader temp;
        while (formats.hasMoreElements())
        {
            temp = formats.nextElement();
            if (temp.isThisFormat(file))
                readable = temp;
        }
        readable.readHeader(file, tempDir);

        imageDimensions = readable.getImageDimensions();
        voxelDimensions = readable.getVoxelDimensions();
        imageType = readable.getImageType();
        imageIntent = new ImageIntent();
        imageRange = readable.getImageRange();
        imageDescription = readable.getImageDescription();

        orientation = readable.getOrientation();
        origin = readable.getOrigin();
        orientationCertainty = readable.getOrientationCertainty();

        imageFile = readable.getImageFile();

        // Missing scale arrays get defaults sized by the slice count alone, whereas the
        // blank-header constructor uses slices times timepoints.
        if (imageRange.getDataScaleSlopes() == null)
            imageRange.setGlobalDataScaleSlope(imageDimensions.getSlices(), 1);
        if (imageRange.getDataScaleIntercepts() == null)
            imageRange.setGlobalDataScaleIntercept(imageDimensions.getSlices(), 0);
    }

    /**
     * Precedence is AVW, NIFTI, NEMA, then plugin. A header whose only reader is DCM returns null.
     */
    public ReadableHeader getReadableHeader()
    {
        if (avw != null)
            return avw;
        else if (nifti != null)
            return nifti;
        else if (nema != null)
            return nema;
        else if (readable != null)
            return readable;
        else
            return null;
    }

    /**
     * Creates a NEMA object if needed and copies the current header into it. Unlike NIFTI, NEMA
     * takes per-slice scales: a global slope or intercept is written once, otherwise the whole
     * array is passed. The scan date field is filled from getAllTime.
     */
    public void updateNEMA()
    {
        if (nema == null)
            nema = new NEMA();

        nema.updateDims4D(imageDimensions.getCols(), imageDimensions.getRows(),
                imageDimensions.getSlices(), imageDimensions.getTimepoints());

        nema.updatePixDims4D(voxelDimensions.getColSize(true),
                voxelDimensions.getRowSize(true), voxelDimensions.getSliceThickness(true),
                voxelDimensions.getTR());

        nema.setOrientationString(orientation);

        // The origin is passed with the orientation string set just above, so setOrientationString
        // must come first.
        nema.updateOrigin(orientation, origin.xDbl, origin.yDbl, origin.zDbl);

        nema.updateDisplayRange(imageRange.getDisplayMax(), imageRange.getDisplayMin());

        nema.updateMaxMin(imageRange.getImageMax(), imageRange.getImageMin());

        nema.updateSpatialUnits(voxelDimensions.getSpatialUnit());

        nema.updateDataType(imageType.getNumBytesPerVoxel(), imageType.getByteType(), imageType.isLittleEndian());

        nema.setImageOffset(imageDimensions.getImageOffset());

        nema.setImageFile(imageFile);
        
        if (imageRange.hasGlobalDataScaleSlope())
            nema.setGlobalDataScale(imageRange.getDataScaleSlopes()[0]);
        else
            nema.setDataScales(imageRange.getDataScaleSlopes());
        if (imageRange.hasGlobalDataScaleIntercept())
            nema.setGlobalDataScaleOffset(imageRange.getDataScaleIntercepts()[0]);
        else
            nema.setDataScaleOffsets(imageRange.getDataScaleIntercepts());

        nema.setDescription(imageDescription.getDescription());

        nema.setPatientName(imageDescription.getName());
        nema.setPatientNumber(imageDescription.getID());
        nema.setScanDate(imageDescription.getAllTime());
        
        // Copy DTI-related fields from the first DICOM
        if (specialFlagDTI && dcm != null)
        {
            nema.setSeriesDescription(dcm.getDicom(0).getSeriesDescription());
            nema.setSequenceName(dcm.getDicom(0).getSequenceName());
            nema.setCosines(dcm.getDicom(0).getCosines());
        }
    }

    public void writeNEMAFile(File aHeaderFile) throws Exception
    {
        writeNEMAFile(aHeaderFile, false);
    }

    public void writeNEMAFile(File aHeaderFile, boolean dicomMode) throws Exception
    {
        writeNEMAFile(aHeaderFile, dicomMode, false);
    }

    /**
     * In dicomMode the NEMA fields are refreshed only when forceUpdate is set. Without
     * forceUpdate, nema must already exist from a NEMA read or an earlier update, or writeHeader
     * is called on null.
     */
    public void writeNEMAFile(File aHeaderFile, boolean dicomMode, boolean forceUpdate) throws Exception
    {
        if (!dicomMode || forceUpdate)
            updateNEMA();

        nema.writeHeader(aHeaderFile, dicomMode);
    }

    /**
     * Parses one file's elements into a DICOM. Any exception is printed and null returned; null is
     * also returned when no elements come back. Unlike doReadDICOMFolder, this does not set the
     * image offset or file.
     */
    public static DICOM getDICOM(File aFile)
    {
        DICOM myDicom = null;
        try
        {
            DicomIO tempIO = new DicomIO();
            DicomItem[] elements = tempIO.getDicomItems(aFile);
            if (elements != null)
            {
                myDicom = new DICOM();
                myDicom.addElements(elements);
            }
        }
        catch (Exception ex)
        {
            System.err.println(ex.getMessage());
        }
        return myDicom;
    }

    /**
     * Matches the name DICOMDIR case-insensitively and returns the first match in listing order,
     * or null. dir must be a listable directory, because listFiles returns null otherwise and the
     * loop dereferences it.
     */
    public static File scanForDICOMDIR(File dir)
    {
        File[] files = dir.listFiles();
        for (int ctr = 0; ctr < files.length; ctr++)
        {
            if (files[ctr].getName().toUpperCase().equals("DICOMDIR"))
                return files[ctr];
        }
        return null;
    }

    /**
     * Groups every DICOM file under dir into series keyed by folder path plus session and volume
     * ID, and the TreeMap keeps the keys sorted. An exception stops the walk and is printed, and
     * the series found so far are still returned.
     */
    public static TreeMap<String, Vector<DICOM>> readDICOMFolder(File dir)
    {
        TreeMap<String, Vector<DICOM>> map = new TreeMap<String, Vector<DICOM>>();

        try
        {
            doReadDICOMFolder(dir, map);
        }
        catch (Exception ex)
        {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }

        return map;
    }

    public static void doReadDICOMFolder(File dir, TreeMap<String, Vector<DICOM>> map) throws Exception
    {
        doReadDICOMFolder(dir, map, 0);
    }

    /**
     * level is incremented before the check, so a top-level call with 0 works at level 1;
     * subfolders are called with the incremented value.
     */
    public static void doReadDICOMFolder(File dir, TreeMap<String, Vector<DICOM>> map, int level) throws Exception
    {
        // Limit search depth
        level++;
        if (level > DICOM_SEARCH_SUBFOLDER_LIMIT)
            return;

        if (dir.isDirectory())
        {
            // The filter may let directories through, so they are skipped in the loop and walked
            // by the second listing below.
            File[] files = dir.listFiles(DCM.DICOM_FILE_FILTER);

            if (files != null)
            {
                DICOM myDicom;
                DicomIO tempIO;

                for (int ctr = 0; ctr < files.length; ctr++)
                {
                    // Directories are skipped here; they are searched below.
                    if (!files[ctr].isDirectory())
                    {
                        tempIO = new DicomIO();
                        DicomItem[] elements = tempIO.getDicomItems(files[ctr]);
                        if (elements != null)
                        {
                            myDicom = new DICOM();
                            myDicom.addElements(elements);
                            // Each DICOM records its own pixel-data offset and file, so slices can
                            // later be read from separate files without parsing them again.
                            myDicom.setImageOffset((int) tempIO.getImageDataOffset());
                            myDicom.setImageFile(files[ctr].toURI());
                            // The key is the session ID followed by the volume ID, so files agree
                            // only when both parts match.
                            String key = myDicom.getSessionID() + myDicom.getVolumeID();
                            if (key != null && !key.equals(""))
                            {
                                // Prefixing the folder path keeps two copies of the same series in
                                // different folders under separate keys.
                                key = files[ctr].getParent() + key;
                                if (map.containsKey(key))
                                {
                                    Vector<DICOM> value = map.get(key);
                                    value.add(myDicom);
                                }
                                else
                                {
                                    Vector<DICOM> value = new Vector<DICOM>();
                                    value.add(myDicom);
                                    map.put(key, value);
                                }
                            }
                        }
                    }
                }
            }

            // The second, unfiltered listing finds every subfolder whatever the DICOM filter
            // accepts, and each is walked with the current depth.
            File[] subDirs = dir.listFiles();
            if (subDirs != null)
                for (int ctr = 0; ctr < subDirs.length; ctr++)
                    if (subDirs[ctr].isDirectory())
                        doReadDICOMFolder(subDirs[ctr], map, level);
        }
    }

    public void readDICOMFile(File aHeaderFile) throws Exception
    {
        readDICOMFile(aHeaderFile, false);    
    }

    /**
     * Finds sibling files likely to belong to the same series by a shared name prefix and puts the
     * selected file first. It then tries the native DCMTK reader and falls back to the Java reader
     * if that produced nothing. A DCMTK result with an unsupported transfer syntax is rejected
     * instead of falling back.
     */
    public void readDICOMFile(File aHeaderFile, boolean onlyIfDicomMagicNumFound) throws Exception
    {
        // The path is made canonical so the equals comparisons against the listed files match
        // however the path was given.
        aHeaderFile = aHeaderFile.getCanonicalFile();
        File parentFile = aHeaderFile.getParentFile();

        File[] localFiles = parentFile.listFiles(new DicomFileFilter(false));
        if (localFiles == null)
            throw new InvalidHeaderException("Cannot list DICOM folder!");

        if (localFiles != null)
        {
            String filename = aHeaderFile.getName();
            int length = filename.length();
            // The prefix length is a quarter of the name, at least 2 and at most the whole name.
            // Example: IMG0001.dcm (11 characters) gives max(2, 2) = 2, prefix IM; a 40-character
            // name gives 10. Names not longer than the prefix are dropped.
            int similarPartLength = Math.min(length, Math.max(2, length / 4));
            String similarPart = filename.substring(0, similarPartLength);
            for (int ctr = 0; ctr < localFiles.length; ++ctr)
            {
                // In DTI mode every file except the selected one is dropped, so the series is that
                // single file.
                if (specialFlagDTI)
                {
                    if (!localFiles[ctr].equals(aHeaderFile))
                        localFiles[ctr] = null;                    
                }
                else if (localFiles[ctr].getName().length() > similarPartLength)
                {
                    String similarPartCurrent = localFiles[ctr].getName().substring(0, similarPartLength);
                    if (!similarPart.equals(similarPartCurrent))
                        localFiles[ctr] = null; 
                }
                else
                    localFiles[ctr] = null;
            }
        }

        int numSimilar = 0;
        // Counts the survivors of the prefix test; dropped entries are null in localFiles.
        for (int ctr = 0; ctr < localFiles.length; ++ctr)
            if (localFiles[ctr] != null)
                ++numSimilar;

        // With at most one match the prefix test is dropped and every file from the
        // DicomFileFilter(true) listing is used. A folder whose names share no prefix is therefore
        // still read as a series.
        if (numSimilar <= 1 && !specialFlagDTI)
        {
            localFiles = parentFile.listFiles(new DicomFileFilter(true));
            if (localFiles == null)
                throw new InvalidHeaderException("Cannot list DICOM folder!");
            numSimilar = localFiles.length;
        }

        // Compacts the non-null survivors into a dense array, keeping their listing order.
        File[] similarFiles = new File[numSimilar];
        int simCtr = 0;
        for (int ctr = 0; ctr < localFiles.length; ++ctr)
            if (localFiles[ctr] != null)
                similarFiles[simCtr++] = localFiles[ctr];

        // Find selected file
        int chosenFileIndex = 0;
        // chosenFileIndex stays 0 if the selected file is not among the similar files.
        for (int ctr = 0; ctr < similarFiles.length; ++ctr)
            if (similarFiles[ctr].equals(aHeaderFile))
                chosenFileIndex = ctr;

        // Reorder files, putting selected file first
        Vector<File> similarFilesReordered = new Vector<File>();
        // The selected file is always first for DCMTK, even if the filters did not list it.
        similarFilesReordered.add(aHeaderFile);
        for (int ctr = 0; ctr < similarFiles.length; ++ctr)
            if (!similarFiles[ctr].equals(aHeaderFile))
                similarFilesReordered.add(similarFiles[ctr]);

        File[] similarFilesReorderedArray = similarFilesReordered.toArray(new File[similarFilesReordered.size()]);

        // The native reader runs first unless forceNonNativeRead is set; it reads the image data
        // as well as the headers.
        if (!Header.forceNonNativeRead)
        {
            readDICOMFiles(similarFilesReorderedArray, true);
        }

        // dcm is still null when DCMTK was skipped, failed or found nothing, and then the Java
        // reader builds the series instead.
        if (this.dcm == null)
        {
            readDICOMFiles(similarFiles, chosenFileIndex, onlyIfDicomMagicNumFound);
        }
        else if (!this.dcm.isSupportedTransferSyntax())
            throw new InvalidHeaderException("Unsupported transfer syntax!");
    }

    /**
     * Every exception and Error is printed rather than thrown, so readDICOMFile finds out about
     * failure only through dcm. If the DCMTK call itself throws, dcm keeps its previous value,
     * which is null when called through readFile.
     */
    public void readDICOMFiles(File[] similarFiles, boolean readImageData)
    {
        try
        {
            // Only one thread at a time may use DCMTK
            synchronized (DCMTK.class)
            {
                DCMTK dcmtk = new DCMTK();
                
                // With readImageData false only the headers are parsed; readDICOMFile always
                // passes true.
                if (readImageData)
                    dcm = dcmtk.readFiles(similarFiles);
                else
                    dcm = dcmtk.readHeaders(similarFiles);
                
                // Fields are replaced only when DCMTK returned a result, so a null result leaves
                // the header as it was for the Java fallback.
                if (dcm != null)
                {
                    loadedHeaderType = HEADER_TYPE_DICOM;
                    
                    imageDimensions = dcmtk.getImageDimensions();
                    voxelDimensions = dcmtk.getVoxelDimensions();
                    imageType = dcmtk.getImageType();
                    imageRange = dcmtk.getImageRange();
                    imageIntent = dcmtk.getImageIntent();
                    imageDescription = dcmtk.getImageDescription();

                    orientation = dcmtk.getOrientation2();
                    // DCMTK reads set no origin; a fresh Coordinate() is used instead.
                    origin = new Coordinate();

                    compressed = dcmtk.isCompressed2();

                    orientationCertainty = dcmtk.getOrientationCertainty2();

                    imageFile = dcmtk.getImageFile();
                }
            }
        }
        catch (Exception ex)
        {
            System.err.println("Header.readDICOMFile(): " + ex.getMessage());
        }
        catch (Error err)
        {
            System.err.println("Header.readDICOMFile(): " + err.getMessage());
        }
    }

    /**
     * Reads the chosen file first and uses its session plus volume ID to accept or drop each other
     * file. Dropped files leave null slots in every temp array, and buildDICOM skips those slots.
     * Each accepted file gets its own slope and intercept, but the chosen file alone decides
     * whether the Elscint formula applies.
     */
    public void readDICOMFiles(File[] similarFiles, int chosenFileIndex, boolean onlyIfDicomMagicNumFound)
    {
        int numSimilar = similarFiles.length;
        // chosenFileIndex must be a valid index into similarFiles, because the chosen file is read
        // before any other.
        File aHeaderFile = similarFiles[chosenFileIndex];

        // IMPORTANT: In this version, tempDicom, tempOffsets, tempFiles, tempSlopes and tempIntercepts
        // NOT necessarily sorted by slice location!!! (Except for the case with only one slice, which has its
        // particular elements at index zero).
        DicomIO[] dicomReaders = new DicomIO[numSimilar];
        DICOM[] tempDicom = new DICOM[numSimilar];
        int[] tempOffsets = new int[numSimilar];
        File[] tempFiles = new File[numSimilar];
        double[] tempMax = new double[numSimilar];
        double[] tempMin = new double[numSimilar];
        float[] tempSlopes = new float[numSimilar];
        float[] tempIntercepts = new float[numSimilar];

        // Read selected file first for comparison with the rest
        DicomIO tempIO;
        DicomItem[] elements;

        tempIO = new DicomIO();
        dicomReaders[chosenFileIndex] = tempIO;
        elements = tempIO.getDicomItems(aHeaderFile, onlyIfDicomMagicNumFound);

        tempOffsets[chosenFileIndex] = (int) tempIO.getImageDataOffset();
        tempFiles[chosenFileIndex] = aHeaderFile;

        DICOM chosenDicom;

        chosenDicom = tempDicom[chosenFileIndex] = new DICOM();
        chosenDicom.setImageFile(aHeaderFile.toURI());
        tempDicom[chosenFileIndex].addElements(elements);

        tempMax[chosenFileIndex] = tempDicom[chosenFileIndex].getImageMax();
        tempMin[chosenFileIndex] = tempDicom[chosenFileIndex].getImageMin();

        // A nonzero Elscint scale switches to slope sqrt(pixel bandwidth) / (10 * scale) with zero
        // intercept. Example: bandwidth 100 and scale 0.5 give 10 / 5 = 2. A result of zero or
        // below is replaced by 1.
        double tempScale = tempDicom[chosenFileIndex].getDataScaleElscint();
        boolean isElscint = tempScale != 0;

        if (isElscint)
        {
            double bandwidth = tempDicom[chosenFileIndex].getPixelBandwidth();
            tempSlopes[chosenFileIndex] = (float) (Math.sqrt(bandwidth) / (10 * tempScale));
            if (tempSlopes[chosenFileIndex] <= 0)
                tempSlopes[chosenFileIndex] = 1;
            tempIntercepts[chosenFileIndex] = 0;
        }
        else
        {
            tempSlopes[chosenFileIndex] = (float) tempDicom[chosenFileIndex].getDataScaleSlope();
            tempIntercepts[chosenFileIndex] = (float) tempDicom[chosenFileIndex].getDataScaleIntercept();
        }

        // Look for similar files and place data in appropriate arrays
        String volumeID = tempDicom[chosenFileIndex].getSessionID() + tempDicom[chosenFileIndex].getVolumeID();
        String currentID;

        if (volumeID != null)
        {
            for (int ctr = 0; ctr < numSimilar; ctr++)
                if (ctr != chosenFileIndex)
                {
                    tempIO = new DicomIO();
                    dicomReaders[ctr] = tempIO;
                    elements = tempIO.getDicomItems(similarFiles[ctr], onlyIfDicomMagicNumFound);
                    tempDicom[ctr] = new DICOM();
                    tempDicom[ctr].addElements(elements);
                    tempDicom[ctr].setImageFile(similarFiles[ctr].toURI());
                    currentID = tempDicom[ctr].getSessionID() + tempDicom[ctr].getVolumeID();
                    // Only files whose IDs match exactly get their offset, file, range and scales
                    // stored; the rest are nulled below.
                    if (volumeID.equals(currentID))
                    {
                        tempOffsets[ctr] = (int) tempIO.getImageDataOffset();
                        tempFiles[ctr] = similarFiles[ctr];
                        tempMax[ctr] = tempDicom[ctr].getImageMax();
                        tempMin[ctr] = tempDicom[ctr].getImageMin();
                        if (isElscint)
                        {
                            tempScale = tempDicom[ctr].getDataScaleElscint();
                            double bandwidth = tempDicom[ctr].getPixelBandwidth();
                            tempSlopes[ctr] = (float) (Math.sqrt(bandwidth) / (10 * tempScale));
                            if (tempSlopes[ctr] <= 0)
                                tempSlopes[ctr] = 1;
                            tempIntercepts[ctr] = 0;
                        }
                        else
                        {
                            tempSlopes[ctr] = (float) tempDicom[ctr].getDataScaleSlope();
                            tempIntercepts[ctr] = (float) tempDicom[ctr].getDataScaleIntercept();
                        }
                    }
                    else
                    {
                        // Nulling the entry tells buildDICOM to skip this slot, so files from
                        // another series in the same folder are left out.
                        tempDicom[ctr] = null;
                    }
                }
        }
        
        // The arrays stay in listing order here; buildDICOM reorders them by slice.
        buildDICOM(tempDicom, tempOffsets, tempFiles, tempMax, tempMin, tempSlopes, tempIntercepts, chosenFileIndex, aHeaderFile);
    }

    /**
     * Builds the volume from DICOM objects already parsed, such as those doReadDICOMFolder
     * produces, which carry their offset and file. Index 0 serves as the chosen file, and every
     * entry must be non-null. The loop refills index 0 too, so the block before it matters only
     * for isElscint.
     */
    public void createFromDICOMHeaders(DICOM[] tempDicom, File aHeaderFile) throws Exception
    {    
        int chosenFileIndex = 0;

        // The header file is made canonical so the image file URI stored by buildDICOM does not
        // depend on how the path was given.
        aHeaderFile = aHeaderFile.getCanonicalFile();

        int numSimilar = tempDicom.length;

        // IMPORTANT: In this version, tempDicom, tempOffsets, tempFiles, tempSlopes and tempIntercepts
        // NOT necessarily sorted by slice location!!! (Except for the case with only one slice, which has its
        // particular elements at index zero).
        int[] tempOffsets = new int[numSimilar];
        URI[] tempFiles = new URI[numSimilar];
        double[] tempMax = new double[numSimilar];
        double[] tempMin = new double[numSimilar];
        float[] tempSlopes = new float[numSimilar];
        float[] tempIntercepts = new float[numSimilar];

        DICOM chosenDicom = tempDicom[chosenFileIndex];

        double tempScale = chosenDicom.getDataScaleElscint();
        boolean isElscint = tempScale != 0;

        tempOffsets[chosenFileIndex] = tempDicom[chosenFileIndex].getImageOffset();
        tempFiles[chosenFileIndex] = tempDicom[chosenFileIndex].getImageFile();

        tempMax[chosenFileIndex] = tempDicom[chosenFileIndex].getImageMax();
        tempMin[chosenFileIndex] = tempDicom[chosenFileIndex].getImageMin();

        tempSlopes[chosenFileIndex] = (float) tempDicom[chosenFileIndex].getDataScaleSlope();
        tempIntercepts[chosenFileIndex] = (float) tempDicom[chosenFileIndex].getDataScaleIntercept();

        // Place data in appropriate arrays
        for (int ctr = 0; ctr < numSimilar; ctr++)
        {
            tempOffsets[ctr] = tempDicom[ctr].getImageOffset();
            tempFiles[ctr] = tempDicom[ctr].getImageFile();
            tempMax[ctr] = tempDicom[ctr].getImageMax();
            tempMin[ctr] = tempDicom[ctr].getImageMin();
            // Each entry's own Elscint scale feeds the formula, but whether the formula is used at
            // all follows entry 0.
            tempScale = tempDicom[ctr].getDataScaleElscint();
            if (isElscint)
            {
                double bandwidth = tempDicom[ctr].getPixelBandwidth();
                tempSlopes[ctr] = (float) (Math.sqrt(bandwidth) / (10 * tempScale));
                if (tempSlopes[ctr] <= 0)
                    tempSlopes[ctr] = 1;
                tempIntercepts[ctr] = 0;
            }
            else
            {
                tempSlopes[ctr] = (float) tempDicom[ctr].getDataScaleSlope();
                tempIntercepts[ctr] = (float) tempDicom[ctr].getDataScaleIntercept();
            }
        }

        buildDICOM(tempDicom, tempOffsets, tempFiles, tempMax, tempMin, tempSlopes, tempIntercepts, chosenFileIndex, aHeaderFile);
    }
    
    /**
     * Converts files to URIs, leaving null wherever a file was dropped, so the URI overload can
     * skip those slots.
     */
    public void buildDICOM(DICOM[] tempDicom, int[] tempOffsets, File[] tempFiles, double[] tempMax, double tempMin[], float[] tempSlopes, float[] tempIntercepts, 
            int chosenFileIndex, File aHeaderFile)
    {
        URI[] tempURIs = new URI[tempFiles.length];
        for (int ctr = 0; ctr < tempFiles.length; ctr++)
            if (tempFiles[ctr] != null)
                tempURIs[ctr] = tempFiles[ctr].toURI();

        buildDICOM(tempDicom, tempOffsets, tempURIs, tempMax, tempMin, tempSlopes, tempIntercepts, chosenFileIndex, aHeaderFile);
    }
    
    /**
     * Classifies the series as mosaic, multi-frame volume, multi-frame time series, implicit time
     * series, or plain stack. It then orders the files with DICOM.orderDicoms, compacts out empty
     * slots, and derives dimensions, voxel size, type, intensity range, scales, orientation and
     * slice spacing. The chosen file supplies most of the geometry. The arrays must be parallel
     * index by index.
     */
    public void buildDICOM(DICOM[] tempDicom, int[] tempOffsets, URI[] tempFiles, double[] tempMax, double tempMin[], float[] tempSlopes, float[] tempIntercepts, 
            int chosenFileIndex, File aHeaderFile)
    {
        dcm = new DCM();
        loadedHeaderType = HEADER_TYPE_DICOM;

        DICOM chosenDicom = tempDicom[chosenFileIndex];

        int numDicoms = tempDicom.length;

        boolean isElscint = chosenDicom.getDataScaleElscint() != 0;

        // A mosaic file holds one volume's slices tiled in a grid of acquisition-matrix-sized
        // tiles. Example: a 384 x 384 image with matrix 64 is a 6 x 6 grid, so each file holds 36
        // slices of 64 x 64.
        boolean isMosaic = chosenDicom.isMosaic();
        if (isMosaic)
        {
            // Get acquisition matrix size (which is num rows/columns in each mosaic block)
            int matSize = chosenDicom.getAcquisitionMatrix();
            dcm.setMosaic(isMosaic);
            dcm.setMosaicCols(tempDicom[chosenFileIndex].getCols() / matSize);
            dcm.setMosaicRows(tempDicom[chosenFileIndex].getRows() / matSize);
            dcm.setMosaicWidth(tempDicom[chosenFileIndex].getCols());
            dcm.setMosaicHeight(tempDicom[chosenFileIndex].getRows());
        }

        int numberOfFrames = chosenDicom.getNumberOfFrames();
        // The series is multi-frame when the chosen file has several frames, or when it is a
        // mosaic with more than one file. A mosaic series is always a time series. Otherwise a
        // positive frame time means a time series and its absence a single volume.
        boolean isMultiFrame = numberOfFrames > 1 || (isMosaic && numDicoms > 1);
        boolean isMultiFrameVolume = false;
        boolean isMultiFrameTimeseries = false;
        boolean isImplicitTimeseries = false;
        if (isMultiFrame)
        {
            boolean hasFrameTime = chosenDicom.getFrameTime() > 0;
            if (isMosaic)
            {
                isMultiFrameTimeseries = true;
            }
            else
            {
                if (hasFrameTime)
                {
                    isMultiFrameTimeseries = true;
                }
                else
                {
                    isMultiFrameVolume = true;
                }
            }
        }
        else if (!isMosaic && numberOfFrames <= 1)
        {
            // For single-frame files, numberOfFrames is reused to count files whose image position
            // string equals the chosen file's; more than one means repeated volumes. Example: 60
            // files with 3 at each position give 3 timepoints of 20 slices.
            String sliceLoc = tempDicom[chosenFileIndex].getImagePosition();

            numberOfFrames = 0;
            for (int ctr = 0; ctr < tempDicom.length; ctr++)
                if (tempDicom[ctr] != null && tempDicom[ctr].getImagePosition().equals(sliceLoc))
                    numberOfFrames++;
            if (numberOfFrames > 1)
            {
                isImplicitTimeseries = true;
            }
        }

        String sliceDir = chosenDicom.makeImageOrientationLabelFromImageOrientationPatient().toLowerCase();
        // The returned count sizes the range arrays, and each DICOM's order number, read below, is
        // its slot in them.
        int dicomCount = DICOM.orderDicoms(tempDicom, numberOfFrames, sliceDir);

        DICOM[] rangeDicom = new DICOM[dicomCount];
        int[] rangeOffsets = new int[dicomCount];
        URI[] rangeFiles = new URI[dicomCount];
        double[] rangeMax = new double[dicomCount];
        double[] rangeMin = new double[dicomCount];
        float[] rangeSlopes = new float[dicomCount];
        float[] rangeIntercepts = new float[dicomCount];

        for (int ctr = 0; ctr < numDicoms; ctr++)
        {
            if (tempDicom[ctr] != null)
            {
                // Use the order number to arrange data in the final arrays
                int currentIndex = tempDicom[ctr].getOrderNumber();

                // Order numbers must be unique and below dicomCount; two files with the same
                // number would overwrite each other's slot.
                rangeDicom[currentIndex] = tempDicom[ctr];
                rangeOffsets[currentIndex] = tempOffsets[ctr];
                rangeFiles[currentIndex] = tempFiles[ctr];
                rangeMax[currentIndex] = tempMax[ctr];
                rangeMin[currentIndex] = tempMin[ctr];
                rangeSlopes[currentIndex] = tempSlopes[ctr];
                rangeIntercepts[currentIndex] = tempIntercepts[ctr];
            }
        }

        // Slots that no file took stay null and are counted out, so the matched arrays are dense
        // and in slice order.
        int numMatched = 0;
        for (int ctr = 0; ctr < dicomCount; ctr++)
            if (rangeDicom[ctr] != null)
                numMatched++;

        DICOM[] matchedDicom = new DICOM[numMatched];
        int[] matchedOffsets = new int[numMatched];
        URI[] matchedFiles = new URI[numMatched];
        double[] matchedMax = new double[numMatched];
        double[] matchedMin = new double[numMatched];
        float[] matchedSlopes = new float[numMatched];
        float[] matchedIntercepts = new float[numMatched];

        int matchedDicomIndex = 0;
        for (int ctr = 0; ctr < dicomCount; ctr++)
            if (rangeDicom[ctr] != null)
            {
                matchedDicom[matchedDicomIndex] = rangeDicom[ctr];
                matchedOffsets[matchedDicomIndex] = rangeOffsets[ctr];
                matchedFiles[matchedDicomIndex] = rangeFiles[ctr];
                matchedMax[matchedDicomIndex] = rangeMax[ctr];
                matchedMin[matchedDicomIndex] = rangeMin[ctr];
                matchedSlopes[matchedDicomIndex] = rangeSlopes[ctr];
                matchedIntercepts[matchedDicomIndex] = rangeIntercepts[ctr];
                matchedDicomIndex++;
            }

        // Image position along the slice direction is preferred, and slice location is used only
        // when image positions are not valid. With neither, slicePositions stays null and no slice
        // spacing is produced.
        boolean hasImagePosition = DICOM.hasValidImagePosition(matchedDicom, sliceDir);
        boolean hasSliceLocation = !hasImagePosition && DICOM.hasValidSliceLocation(matchedDicom);

        float[] slicePositions = null;
        if (hasImagePosition)
        {
            slicePositions = new float[matchedDicom.length];
            for (int ctr = 0; ctr < matchedDicom.length; ctr++)
                slicePositions[ctr] = (float) matchedDicom[ctr].getImagePosition(sliceDir);
        }
        else if (hasSliceLocation)
        {
            slicePositions = new float[matchedDicom.length];
            for (int ctr = 0; ctr < matchedDicom.length; ctr++)
                slicePositions[ctr] = (float) matchedDicom[ctr].getSliceLocation();
        }

        // sliceSense becomes the sixth orientation character, with '+' for true. A mosaic gets '+'
        // unless its first position is positive. A multi-frame series gets '+' unless its first
        // position is negative. Sagittal and coronal stacks get '+' when positions decrease; other
        // stacks get '+' when they increase. Example: an axial stack from -50 to 50 has a
        // difference of 100 and gets '+'.
        double sliceLocationFirst = matchedDicom[0].getImagePosition(sliceDir);
        double sliceLocationLast = matchedDicom[matchedDicom.length - 1].getImagePosition(sliceDir);
        double sliceLocDiff = sliceLocationLast - sliceLocationFirst;
        boolean sliceSense;
        // Slice order sense depends on the acquisition type and the slice direction
        if (isMosaic)
            sliceSense = !(sliceLocationFirst > 0);
        else if (isMultiFrame)
            sliceSense = !(sliceLocationFirst < 0);
        else if (sliceDir != null && (sliceDir.equals("sagittal") || sliceDir.equals("coronal")))
        {
            if (sliceLocDiff > 0)
                sliceSense = false;
            else
                sliceSense = true;
        }
        else
            if (sliceLocDiff > 0)
            sliceSense = true;
        else
            sliceSense = false;

        // A mosaic is tile size by tiles per file by number of files. A multi-frame volume turns
        // frames into slices, and a multi-frame time series is one slice with frames as
        // timepoints. An implicit time series divides the matched files by the repeat count; a
        // plain stack has one slice per file.
        if (isMosaic)
        {
            imageDimensions = new ImageDimensions(dcm.getMosaicWidth() / dcm.getMosaicCols(), dcm.getMosaicHeight() / dcm.getMosaicRows(), dcm.getMosaicCols() * dcm.getMosaicRows(), numMatched);
        }
        else if (isMultiFrameVolume)
        {
            imageDimensions = new ImageDimensions(chosenDicom.getCols(), chosenDicom.getRows(), numberOfFrames, 1);
        }
        else if (isMultiFrameTimeseries)
        {
            imageDimensions = new ImageDimensions(chosenDicom.getCols(), chosenDicom.getRows(), 1, numberOfFrames);
        }
        else if (isImplicitTimeseries)
        {
            imageDimensions = new ImageDimensions(chosenDicom.getCols(), chosenDicom.getRows(), numMatched / numberOfFrames, numberOfFrames);
        }
        else
            imageDimensions = new ImageDimensions(chosenDicom.getCols(), chosenDicom.getRows(), numMatched, 1);

        // The first ordered file's offset serves as the volume's image offset; the per-file
        // offsets go to dcm below.
        imageDimensions.setImageOffset(matchedOffsets[0]);

        dcm.setNumSlices(imageDimensions.getSlices());

        // The larger of slice spacing and thickness is used when there is no second slice to
        // measure.
        double sliceSpacing = Math.max(chosenDicom.getSliceSpacing(), chosenDicom.getSliceThickness());
        if (!isMosaic && !isMultiFrame)
        {
            if (numMatched == 1)
                voxelDimensions = new VoxelDimensions(chosenDicom.getColSpacing(), chosenDicom.getRowSpacing(),
                        sliceSpacing, chosenDicom.getTR());
            else
            {
                // The gap is measured between the first two ordered slices. Example: locations 10
                // and 12.5 give 2.5.
                double sliceDis = Math.abs(matchedDicom[0].getSliceLocation()
                        - matchedDicom[1].getSliceLocation());
                
                // If sliceDis is zero (e.g. if the slice location is missing), then use the provided slice thickness
                if (sliceDis == 0.0)
                    sliceDis = chosenDicom.getSliceThickness();
                
                voxelDimensions = new VoxelDimensions(chosenDicom.getColSpacing(), chosenDicom.getRowSpacing(),
                        sliceDis, chosenDicom.getTR());
            }
        }
        else
        {
            voxelDimensions = new VoxelDimensions(chosenDicom.getColSpacing(), chosenDicom.getRowSpacing(),
                    sliceSpacing, chosenDicom.getTR());
        }
        
        // When the voxel dimensions are invalid, each size that is exactly zero becomes 1 so the
        // volume stays displayable; nonzero sizes are left as they are.
        if (voxelDimensions.isValid() == false) {
            if (voxelDimensions.getRowSize(true) == 0.0)
                voxelDimensions.setRowSize(1.0);
            if (voxelDimensions.getColSize(true) == 0.0)
                voxelDimensions.setColSize(1.0);
            if (voxelDimensions.getSliceThickness(true) == 0.0)
                voxelDimensions.setSliceThickness(1.0);
        }

        for (int ctr = 0; ctr < matchedDicom.length; ctr++)
        {
            // Every slice carries the final slice thickness, including any fallback of 1 chosen
            // above.
            matchedDicom[ctr].setSliceDistance(voxelDimensions.getSliceThickness(true));
        }

        voxelDimensions.setSpatialUnit(2);
        voxelDimensions.setTemporalUnit(0);
        voxelDimensions.setTE1(chosenDicom.getTE());

        // The chosen file is marked little-endian before the type is built, so the image type is
        // little-endian. Bytes per voxel is bits allocated / 8, for example 16 bits gives 2.
        chosenDicom.setLittleEndian(true);
        imageType = new ImageType(chosenDicom.getBitsAllocated() / 8, chosenDicom.getDataType(), chosenDicom.getBitsStored(), chosenDicom.isLittleEndian());

        // The global range is the extreme of every slice's raw max and min after that slice's own
        // slope and intercept; both branches apply the same formula. Example: raw max 1000 with
        // slope 2 and intercept -10 gives 1990.
        double gMax = 0;
        double gMin = 0;
        for (int ctr = 0; ctr < numMatched; ctr++)
        {
            if (ctr == 0)
            {
                if (isElscint)
                {
                    gMax = matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                    gMin = matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                }
                else
                {
                    gMax = matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                    gMin = matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                }
            }
            else
            {
                if (isElscint)
                {
                    if (matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr] > gMax)
                        gMax = matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                    if (matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr] < gMin)
                        gMin = matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                }
                else
                {
                    if (matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr] > gMax)
                        gMax = matchedMax[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                    if (matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr] < gMin)
                        gMin = matchedMin[ctr] * matchedSlopes[ctr] + matchedIntercepts[ctr];
                }
            }
        }
        
        // For Elscint the window is rescaled by slope only, without the intercept.
        double windowWidth = 0.0;
        double windowCenter = 0.0;
        if (isElscint)
        {
            for (int ctr = 0; ctr < numMatched; ctr++)
            {
                if (ctr == 0)
                {
                    windowWidth = matchedDicom[ctr].getWindowWidth() * matchedSlopes[ctr];
                    windowCenter = matchedDicom[ctr].getWindowCenter() * matchedSlopes[ctr];
                }
                else
                {
                    // Use the window of the slice with the highest rescaled window center
                    if (windowCenter < matchedDicom[ctr].getWindowCenter() * matchedSlopes[ctr])
                    {
                        windowWidth = matchedDicom[ctr].getWindowWidth() * matchedSlopes[ctr];
                        windowCenter = matchedDicom[ctr].getWindowCenter() * matchedSlopes[ctr];
                    }
                }
            }
        }
        else
        {
            for (int ctr = 0; ctr < numMatched; ctr++)
            {
                if (ctr == 0)
                {
                    windowWidth = matchedDicom[ctr].getWindowWidth();
                    windowCenter = matchedDicom[ctr].getWindowCenter();
                }
                else
                {
                    if (windowCenter < matchedDicom[ctr].getWindowCenter())
                    {
                        windowWidth = matchedDicom[ctr].getWindowWidth();
                        windowCenter = matchedDicom[ctr].getWindowCenter();
                    }
                }
            }
        }
        
        // The display range is the center plus or minus half the width: center 40 and width 400
        // give -160 to 240.
        imageRange = new ImageRange(gMin, gMax, windowCenter - windowWidth / 2, windowCenter + windowWidth / 2);
        
        // Each file's scale is repeated for every tile it holds. With 36 tiles and 2 files,
        // entries 0-35 use file 0 and entries 36-71 use file 1.
        if (isMosaic)
        {
            int numMosaicSlicesVolume = dcm.getMosaicCols() * dcm.getMosaicRows();
            int numMosaicSlicesTotal = numMosaicSlicesVolume * numMatched;
            float[] mosaicSlopes = new float[numMosaicSlicesTotal];
            float[] mosaicIntercepts = new float[numMosaicSlicesTotal];
            for (int ctr = 0; ctr < numMosaicSlicesTotal; ++ctr)
            {
                mosaicSlopes[ctr] = matchedSlopes[ctr / numMosaicSlicesVolume];
                mosaicIntercepts[ctr] = matchedIntercepts[ctr / numMosaicSlicesVolume];
            }
            imageRange.setDataScaleSlopes(mosaicSlopes);
            imageRange.setDataScaleIntercepts(mosaicIntercepts);
        }
        else if (isMultiFrame)
        {
            // A multi-frame file has a single scale, spread over numberOfFrames entries.
            imageRange.setGlobalDataScaleSlope(numberOfFrames, matchedSlopes[0]);
            imageRange.setGlobalDataScaleIntercept(numberOfFrames, matchedIntercepts[0]);
        }
        else
        {
            // A plain stack keeps one slope and intercept per ordered file, matching slice order.
            imageRange.setDataScaleSlopes(matchedSlopes);
            imageRange.setDataScaleIntercepts(matchedIntercepts);
        }

        imageIntent = new ImageIntent();

        // A missing orientation falls back to the default NEMA orientation with unknown certainty.
        // Otherwise mosaic and multi-frame volumes get low certainty and all other cases high.
        orientation = chosenDicom.getOrientation();
        if (orientation == null)
        {
            orientation = Orientation.getDefaultOrientation("NEMA");
            orientationCertainty = ORIENTATION_CERTAINTY_UNKNOWN;
        }
        else
        {
            if (isMosaic || isMultiFrameVolume)
                orientationCertainty = ORIENTATION_CERTAINTY_LOW;
            else
                orientationCertainty = ORIENTATION_CERTAINTY_HIGH;
        }
        // The first five characters are kept and the sixth becomes the slice sense, so the
        // orientation string must have at least five characters.
        orientation = orientation.substring(0, 5) + (sliceSense ? '+' : '-'); 
        // In DTI mode the sixth character is always '+', whatever slice sense was computed.
        if (Header.specialFlagDTI)
            orientation = orientation.substring(0, 5) + (Header.specialFlagDTI ? '+' : '-');

        origin = new Coordinate();

        // The image file is the header file passed in, not necessarily the first ordered slice;
        // per-slice files and offsets are stored in dcm.
        imageFile = aHeaderFile.toURI();

        dcm.setDicoms(matchedDicom);
        dcm.setImageFile(imageFile);
        dcm.setMultiImageOffsets(matchedOffsets);
        // The ordered slice positions are kept, or null when the files held neither image position
        // nor slice location.
        dcm.setSlicePosition(slicePositions);
        
        // Gaps are computed from the ordered positions using the slice count per volume; null
        // positions or a change of direction give null spacing.
        float[] sliceSpacingArray = makeSliceSpacing(slicePositions, imageDimensions.getSlices());  
        dcm.setSliceSpacing(sliceSpacingArray);

        // Patient and study details come from the first ordered DICOM, not necessarily the chosen
        // file.
        imageDescription = new ImageDescription(dcm.getPatientID(0), dcm.getPatientName(0),
                dcm.getStudyTime(0), dcm.getStudyDate(0), dcm.getImageDescription(0));

        // The file list is stored only for more than one file, so isMultiFileFormat stays false
        // for a single DICOM.
        if (matchedFiles.length > 1)
            dcm.setMultiImageFiles(matchedFiles);
    }

    /**
     * Without variable timing the offset is TR times the index: TR 2 and volIndex 3 give 6. With
     * variable timing the cumulative time is looked up, and an index past its end gives -1.
     */
    public double getRealTimeOffset(int volIndex)
    {
        if (isVariableVolumeTiming())
        {
            float[] times = getCumulativeTimes();

            if (volIndex < times.length)
                return times[volIndex];
            else
            {
                return -1;
            }
        }
        else
        {
            return voxelDimensions.getTR() * volIndex;
        }
    }

    /**
     * Temporal codes 8, 16 and 24 map to s, ms and μs. Any other code, including the 0 that
     * buildDICOM sets, falls back to s.
     */
    public String getTimeUnitString()
    {
        // Get units from voxel dimensions and build string
        int unit = voxelDimensions.getTemporalUnit();
        String unitStr = null;

        if (unit == 8)
            unitStr = "s";
        else if (unit == 16)
            unitStr = "ms";
        else if (unit == 24)
            unitStr = "\u03BCs";
        else
            unitStr = "s";

        return unitStr;
    }

    /**
     * Only a NIFTI header can report an extension; the stored flag must equal code exactly.
     */
    public boolean hasExtension(int code)
    {
        if (nifti != null)
        {
            int flag = nifti.getExtensionFlag();
            return flag == code;
        }
        return false;
    }

    public void setIgnoreExtension(boolean ignoreExtension)
    {
        this.ignoreExtension = ignoreExtension;
    }

    public boolean isIgnoreExtension()
    {
        return ignoreExtension;
    }
    
    /**
     * Stays null until readFile completes, so headers built in memory or by DICOM folder assembly
     * return null here.
     */
    public Coordinate getOriginOriginal()
    {
        return originOriginal;
    }
}
