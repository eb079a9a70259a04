package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.JVMUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.formats.afni.AFNI;
import edu.garsalio.ric.volume.formats.analyze.AVW;
import edu.garsalio.ric.volume.formats.cti.CTI;
import edu.garsalio.ric.volume.formats.dicom.DICOM;
import edu.garsalio.ric.volume.formats.dicom.ExportableSOPClassMR;
import edu.garsalio.ric.volume.formats.dicom.ExportableSOPClassPET;
import edu.garsalio.ric.volume.formats.dicom.ExportableSOPClassSC;
import edu.garsalio.ric.volume.formats.dicom.Series;
import edu.garsalio.ric.volume.formats.micropet.MicroPET;
import edu.garsalio.ric.volume.formats.minc.MINC1;
import edu.garsalio.ric.volume.formats.minc.MINC2;
import edu.garsalio.ric.volume.formats.nema.NEMA;
import edu.garsalio.ric.volume.formats.nifti.NIFTI;
import edu.garsalio.ric.volume.formats.nifti.NIFTI2;
import edu.garsalio.ric.volume.formats.stimulate.Stimulate;
import edu.garsalio.ric.volume.formats.tiff.TIFF;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.range.SeriesRangeOp;
import edu.garsalio.ric.volume.operations.range.VolumeRangeOp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Core data class for an image volume. Reading and writing of the image and
 * header formats is done through {@link edu.garsalio.ric.volume.Header Header}.
 */
public final class Volume implements ImageListener, ImageVolume, TimepointUser, LabelManager {
    /**
     * Add the given readable header (i.e. file reader) to the list of available readers.
     * @param rh Readable header to evaluate and add.
     */
    public static void addReadableHeader(ReadableHeader rh) {
        Header.addReadableHeader(rh);
    }
    /**
     * Add the given writable header (i.e. file writer) to the list of available writers.
     * @param wh Writable header to evaluate and add.
     */
    public static void addWritableHeader(WritableHeader wh) {
        Header.addWritableHeader(wh);
    }
    /**
     * Automatically find a reasonable display range based on the image range maximum.
     * @param max Maximum image range value to base the range off of.
     * @return Two element double array with display min in the first element and
     * display max in the second element.
     */
    public static double[] findDisplayRange(double max) {
        // With max 1000 the range is 250..750. With max 2 it is 0.5..1.5, rounded to 1..2. With
        // max 0.8 it stays 0.2..0.6, because rounding happens only when some bound reaches ±1.
        double rangeMax = max - (max * 0.25f);
        double rangeMin = max - (max * 0.75f);
        if (!(rangeMin < 1.0 && rangeMin > -1.0 && rangeMax <1.0 && rangeMax > -1.0)) {
            rangeMin = (int) Math.round(rangeMin);
            rangeMax = (int) Math.round(rangeMax);
        }
        return new double[] {
            rangeMin, rangeMax
        };
    }
    /**
     * Load volume data format plugins for read/write operations.  This implementation
     * only loads base format plugins.
     */
    public static synchronized void loadFormats() {
        if (!loadedExtendedFormats) {
            loadedExtendedFormats = true;
            //  read formats
            Volume.addReadableHeader(new ExportableSOPClassSC());
            Volume.addReadableHeader(new ExportableSOPClassPET());
            Volume.addReadableHeader(new ExportableSOPClassMR());
            Volume.addReadableHeader(new Series());
            Volume.addReadableHeader(new NIFTI());
            Volume.addReadableHeader(new NIFTI2());
            Volume.addReadableHeader(new AVW());
            Volume.addReadableHeader(new NEMA());
            Volume.addReadableHeader(new CTI());
            Volume.addReadableHeader(new Stimulate());
            Volume.addReadableHeader(new TIFF());
            Volume.addReadableHeader(new MicroPET());
            Volume.addReadableHeader(new AFNI());
            Volume.addReadableHeader(new MINC1());
            Volume.addReadableHeader(new MINC2());
            //  write formats
            Volume.addWritableHeader(new AVW());
            Volume.addWritableHeader(new NEMA());
            Volume.addWritableHeader(new ExportableSOPClassSC());
            Volume.addWritableHeader(new ExportableSOPClassPET());
            Volume.addWritableHeader(new ExportableSOPClassMR());
            Volume.addWritableHeader(new NIFTI());
            Volume.addWritableHeader(new NIFTI2());
            Volume.addWritableHeader(new Stimulate());
        }
    }
    /**
     * Read in the contents of the given file as a 4x4 transformation matrix.
     * The format of the file is expected to be 4 rows of 4 numbers. Numbers
     * should be separated by spaces or tabs.
     * @param transformFile File to read.
     * @return Array of transform parameters containing the contents of the file,
     * or null if the file could not be read or parsed.
     */
    public static double[] readTransformFile(File transformFile) {
        double[] matParams = new double[16];
        int count = 0;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(transformFile));
            String line = reader.readLine();
            while (line != null && count < 16) {
                String[] nums = line.split("[ \t]");
                for (int ctr = 0; ctr < nums.length; ctr++) {
                    if (nums[ctr] != null) {
                        nums[ctr] = nums[ctr].trim();
                    }
                    if (nums[ctr].length() != 0) {
                        matParams[count] = Double.parseDouble(nums[ctr]);
                        count++;
                    }
                }
                line = reader.readLine();
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
            matParams = null;
        } catch (NumberFormatException ex) {
            AppLogger.error(ex);
            matParams = null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                AppLogger.warn(ex);
            }
        }
        return matParams;
    }
    //  adjusts all the header fields dependent on image dimensions and orientation
    private static void updateHeaderOrientationContingentInfo(String orientationString, String oldOrientationString, ImageDimensions id, VoxelDimensions vd) {
        ImageDimensions idOld = id;
        int cols, rows, slices, oldCols, oldRows, oldSlices;
        oldCols = cols = idOld.getCols();
        oldRows = rows = idOld.getRows();
        oldSlices = slices = idOld.getSlices();

        if (orientationString.charAt(0) != oldOrientationString.charAt(0)) {
            if (orientationString.charAt(0) == oldOrientationString.charAt(1)) {
                cols = oldRows;
            } else if (orientationString.charAt(0) == oldOrientationString.charAt(2)) {
                cols = oldSlices;
            }
        }
        if (orientationString.charAt(1) != oldOrientationString.charAt(1)) {
            if (orientationString.charAt(1) == oldOrientationString.charAt(0)) {
                rows = oldCols;
            } else if (orientationString.charAt(1) == oldOrientationString.charAt(2)) {
                rows = oldSlices;
            }
        }
        if (orientationString.charAt(2) != oldOrientationString.charAt(2)) {
            if (orientationString.charAt(2) == oldOrientationString.charAt(0)) {
                slices = oldCols;
            } else if (orientationString.charAt(2) == oldOrientationString.charAt(1)) {
                slices = oldRows;
            }
        }
        ImageDimensions idNew = new ImageDimensions(cols, rows, slices, idOld.getTimepoints());
        idNew.setImageOffset(idOld.getImageOffset());
        // The new values are written back into the objects passed in, so callers holding id keep
        // seeing the updated dimensions.
        idOld.setValues(idNew, false);
        VoxelDimensions vdOld = vd;
        double colSize, rowSize, sliceSize, oldColSize, oldRowSize, oldSliceSize;
        oldColSize = colSize = vdOld.getColSize(false);
        oldRowSize = rowSize = vdOld.getRowSize(false);
        oldSliceSize = sliceSize = vdOld.getSliceThickness(false);

        if (orientationString.charAt(0) != oldOrientationString.charAt(0)) {
            if (orientationString.charAt(0) == oldOrientationString.charAt(1)) {
                colSize = oldRowSize;
            } else if (orientationString.charAt(0) == oldOrientationString.charAt(2)) {
                colSize = oldSliceSize;
            }
        }
        if (orientationString.charAt(1) != oldOrientationString.charAt(1)) {
            if (orientationString.charAt(1) == oldOrientationString.charAt(0)) {
                rowSize = oldColSize;
            } else if (orientationString.charAt(1) == oldOrientationString.charAt(2)) {
                rowSize = oldSliceSize;
            }
        }
        if (orientationString.charAt(2) != oldOrientationString.charAt(2)) {
            if (orientationString.charAt(2) == oldOrientationString.charAt(0)) {
                sliceSize = oldColSize;
            } else if (orientationString.charAt(2) == oldOrientationString.charAt(1)) {
                sliceSize = oldRowSize;
            }
        }
        VoxelDimensions vdNew = new VoxelDimensions(colSize, rowSize, sliceSize, vdOld.getTR());
        vdNew.setSpatialUnit(vdOld.getSpatialUnit());
        vdNew.setTemporalUnit(vdOld.getTemporalUnit());
        vdNew.setTE1(vdOld.getTE1());
        vdNew.setTE2(vdOld.getTE2());
        // Voxel sizes are read with the false flag and written back into vd the same way, so the
        // units of vd do not change.
        vdOld.setValues(vdNew, false);
    }

    /**
     * The header holds the authoritative geometry and ranges; the getters below return clones of
     * its parts.
     */
    private Header header;
    private Image image;
    private LabelList labels;
    private LabelListener labelListener;
    private Orientation orientation;
    private ProgressBarListener pbListener;
    private String title;
    /**
     * transform holds the user-loaded index transform. transformOrientation maps the orientation
     * string and origin to mm. transformWorld is the fixed world lookup used when no transform is
     * requested.
     */
    private Transform transform, transformOrientation, transformWorld;
    private VolumeUser user;
    private VoxelValue voxelValue;
    private boolean binary;
    //  true when the ImageVolume cannot be written to the same file in which it was loaded
    private boolean cannotBeOverwritten;
    private boolean forceDisplayIndex, forceDisplayWorld, forceLoadInThread;
    private boolean headerIsDirty, imageIsDirty;
    private boolean initialized;
    //  true when an operation may be changing the volume drastically (such as
    //  rebuilding it)
    private boolean operationInProgress;
    private boolean orientationChanged;
    private boolean readOnly;
    private boolean usingTransform;
    /**
     * Set when validateOrigin had to move the origin; suppresses world mode.
     */
    private boolean hadInvalidOrigin;
    //  any extended data outside the header (such as metadata)
    private byte[] extension;
    private final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private int bookmarkIndex;
    /**
     * coordSpaceIndex is 0 for default, 1 for qform and 2 for sform. volumeSizeVoxels is the
     * per-timepoint stride. seriesOffset, seriesOffsetRange and seriesOffsetOriginalRange describe
     * a loaded subset; seriesOffsetRange 0 means the full series.
     */
    private int coordSpaceIndex, currentTimepoint, loadedVolumes, numTimepoints, seriesOffset, seriesOffsetOriginalRange, seriesOffsetRange, volumeSizeVoxels;
    private final List<VolumeListener> listeners = new ArrayList<VolumeListener>();
    private static boolean loadedExtendedFormats;
    public static final int NO_LOADED_VOLUMES_RECORDED = -1;
    static {
        Volume.loadFormats();
    }
    /**
     * Creates an empty volume. Use the {@link #readFiles(URI) readFiles(URI)}
     * method to load an image volume. Use
     * {@link #setHeader(Header, boolean, ByteBuffer[]) setHeader(Header, boolean, ByteBuffer[])}
     * to create a new volume and input data.
     */
    public Volume() {
        header = new Header();
        image = new Image();
        image.setUser(this);
        // -1 marks that no background load progress has been reported.
        loadedVolumes = Volume.NO_LOADED_VOLUMES_RECORDED;
    }
    /**
     * Loads an image volume from the given file. All required supporting files
     * will be loaded as well, such as separate header and image files.
     * @param headerFile Header file pointing to the volume that will be loaded.
     * @throws VolumeIOException Something went wrong reading image data from a
     * file on disk. Contains additional descriptive information.
     * @throws InvalidHeaderException Header could not be recognized as valid.
     */
    public Volume(File headerFile)
            throws InvalidHeaderException, VolumeIOException {
        this(headerFile.toURI());
    }
    /**
     * Create a new volume with the given header and image data.
     * @param header Full information for the volume.  At a minimum, basic information
     * about the geometry and orientation of the volume must exist within the Header object.
     * @param compression Whether or not the image data is under compression.
     * @param buffer Array of buffers consisting of image data.  Each buffer should
     * be one discrete volume in the series.  If null, empty buffers are allocated.
     * @throws InvalidHeaderException Exception thrown if the geometry and orientation information
     * inside the header is insufficient to describe the image.
     */
    public Volume(Header header, boolean compression, ByteBuffer[] buffer)
            throws InvalidHeaderException {
        // The no-argument constructor is not called, so setHeader supplies the header and image.
        loadedVolumes = Volume.NO_LOADED_VOLUMES_RECORDED;
        setHeader(header, compression, buffer);
    }
    /**
     * Loads an image volume from the given URI. All required supporting files
     * will be loaded as well, such as separate header and image files.
     * @param headerFile Header file pointing to the volume that will be loaded.
     * @throws VolumeIOException Something went wrong reading image data from a
     * file on disk. Contains additional descriptive information.
     * @throws InvalidHeaderException Header could not be recognized as valid.
     */
    public Volume(URI headerFile)
            throws InvalidHeaderException, VolumeIOException {
        this();
        readFiles(headerFile);
    }
    /**
     * Add the given listener to the collection of volume listeners. The collection
     * will not admit duplicate copies of the same listener.
     * @param listener Volume listener to add.
     */
    public void addListener(VolumeListener listener) {
        synchronized (listeners) {
            // Duplicates are detected with equals, and the check and add happen under the list
            // lock.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
    /**
     * Anonymize the header of the volume.
     */
    public void anonymize() {
        header.anonymize();
    }
    /**
     * Determines if this volume cannot be written to the same file as which it was
     * read, for example when the format has no writer.
     * @return Whether this volume cannot be overwritten by using the header and image
     * file originally loaded.
     */
    public boolean cannotBeOverwritten() {
        return cannotBeOverwritten;
    }
    /**
     * Remove any data in this object and release system resources.
     * @param force Ignore the collection of listeners and force the clear even
     * if listeners are registered at the time of the call.
     */
    public void clear(boolean force) {
        // Clears only when forced or when no listeners remain. Afterwards header and image are
        // null, so the volume must be rebuilt, for example through preload and a read, before
        // further use.
        if (force || listeners.size() == 0) {
            this.initialized = false;
            if (this.image != null) {
                this.image.clear();
                this.image = null;
            }
            if (this.header != null) {
                this.header.clear();
                this.header = null;
            }
            if (this.voxelValue != null) {
                this.voxelValue.clear();
                this.voxelValue = null;
            }
            if (this.orientation != null) {
                this.orientation.clear();
                this.orientation = null;
            }
            if (this.transform != null) {
                this.transform.clear();
                this.transform = null;
            }
            if (this.transformOrientation != null) {
                this.transformOrientation.clear();
                this.transformOrientation = null;
            }
            if (this.transformWorld != null) {
                this.transformWorld.clear();
                this.transformWorld = null;
            }
            this.pbListener = null;
            this.user = null;
            this.labels = null;
            this.labelListener = null;
            this.extension = null;
            this.cannotBeOverwritten = false;
            this.forceDisplayIndex = false;
            this.forceDisplayWorld = false;
            this.setHeaderDirty(false);
            this.setImageDirty(false);
            this.operationInProgress = false;
            this.orientationChanged = false;
            this.forceLoadInThread = false;
            this.coordSpaceIndex = 0;
            this.currentTimepoint = 0;
            this.seriesOffset = 0;
            this.seriesOffsetRange = 0;
            this.seriesOffsetOriginalRange = 0;
            this.loadedVolumes = 0;
            this.numTimepoints = 0;
            this.volumeSizeVoxels = 0;
        }
    }
    /**
     * Release system resources allocated to hold current image data.
     */
    public void clearImage() {
        if (this.image != null) {
            this.image.clear();
        }
    }
    /**
     * Convert the given mm based transformation matrix into voxel based coordinates,
     * rotating about the origin, the given coordinate or the volume center.
     * @param mat 4x4 matrix to convert from coordinate space to index space.
     * @return 4x4 matrix to perform coordinate space operations.  This value can be
     * used to create an {@link ImageTransform} object applicable to this Volume.
     * @see #createTransform(Matrix)
     */
    public double[][] convertFromCoordinateTransform(double[][] mat, boolean useOrigin, boolean useCurrent, Object obj) {
        // Converts an mm transform into an index-space transform about a chosen centre:
        // sizeInverse × centerInverse × mat × center × size. The origin takes precedence over the
        // current point; with useCurrent, obj must be a Coordinate. The default centre is dim / 2
        // per axis.
        int xDim = getXDim();
        int yDim = getYDim();
        int zDim = getZDim();
        double xSize = getXSize(), ySize = getYSize(), zSize = getZSize();
        int axialPos, coronalPos, sagittalPos;
        if (useOrigin) {
            Coordinate origin = getOrigin();
            axialPos = (int) Math.round(origin.zDbl);
            coronalPos = (int) Math.round(origin.yDbl);
            sagittalPos = (int) Math.round(origin.xDbl);
        } else if (useCurrent) {
            Coordinate coor = (Coordinate) obj;
            axialPos = (int) Math.round(coor.zDbl);
            coronalPos = (int) Math.round(coor.yDbl);
            sagittalPos = (int) Math.round(coor.xDbl);
        } else {
            axialPos = zDim / 2;
            coronalPos = yDim / 2;
            sagittalPos = xDim / 2;
        }
        //  add customized center matrix
        double[][] center = new double[4][4];
        double[][] centerInverse = new double[4][4];
        center[0][0] = center[1][1] = center[2][2] = center[3][3] = 1;
        center[0][3] = -1 * sagittalPos * xSize;
        center[1][3] = -1 * coronalPos * ySize;
        center[2][3] = -1 * axialPos * zSize;
        //  add customized center inverse matrix
        centerInverse[0][0] = centerInverse[1][1] = centerInverse[2][2] = centerInverse[3][3] = 1;
        centerInverse[0][3] = sagittalPos * xSize;
        centerInverse[1][3] = coronalPos * ySize;
        centerInverse[2][3] = axialPos * zSize;
        //  initialize size matrix
        //  this is the identity matrix except the first 3 diagonal elements
        //  are set to the size of the col/row/slice
        double[][] size = new double[4][4];
        double[][] sizeInverse = new double[4][4];
        size[0][0] = xSize;
        size[1][1] = ySize;
        size[2][2] = zSize;
        size[3][3] = 1;
        // A voxel size of 0 gives infinite entries here, which spread through every product below.
        sizeInverse[0][0] = 1 / xSize;
        sizeInverse[1][1] = 1 / ySize;
        sizeInverse[2][2] = 1 / zSize;
        sizeInverse[3][3] = 1;
        //  build the temporary matrix
        double[][] transformTemp = new double[4][4];
        double[][] transformTemp2 = new double[4][4];
        double[][] finalTransform = new double[4][4];
        // transformTemp is reused: it first holds sizeInverse × centerInverse, and later
        // (sizeInverse × centerInverse) × mat × center.
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = sizeInverse[(ctrOut)][0] * centerInverse[0][ctrIn]
                        + sizeInverse[(ctrOut)][1] * centerInverse[1][ctrIn]
                        + sizeInverse[(ctrOut)][2] * centerInverse[2][ctrIn]
                        + sizeInverse[(ctrOut)][3] * centerInverse[3][ctrIn];
            }
        }
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp2[ctrOut][ctrIn] = transformTemp[(ctrOut)][0] * mat[0][ctrIn]
                        + transformTemp[ctrOut][1] * mat[1][ctrIn]
                        + transformTemp[ctrOut][2] * mat[2][ctrIn]
                        + transformTemp[ctrOut][3] * mat[3][ctrIn];
            }
        }
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = transformTemp2[(ctrOut)][0] * center[0][ctrIn]
                        + transformTemp2[ctrOut][1] * center[1][ctrIn]
                        + transformTemp2[ctrOut][2] * center[2][ctrIn]
                        + transformTemp2[ctrOut][3] * center[3][ctrIn];
            }
        }
        //  convert from mm to coordinate index
        //  finalTransform = sizeInverse * centerInverse * mat * center * size
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                finalTransform[ctrOut][ctrIn] = transformTemp[(ctrOut)][0] * size[0][ctrIn]
                        + transformTemp[ctrOut][1] * size[1][ctrIn]
                        + transformTemp[ctrOut][2] * size[2][ctrIn]
                        + transformTemp[ctrOut][3] * size[3][ctrIn];
            }
        }
        return finalTransform;
    }
    /**
     * From the image order and orientation, convert coordinate indices to an
     * offset.
     * @param xLoc X index of the volume.
     * @param yLoc Y index of the volume.
     * @param zLoc Slice index of the volume.
     * @return Relative offset into a presumed valid volume.
     */
    public long convertIndexToOffset(int xLoc, int yLoc, int zLoc) {
        return orientation.convertIndexToOffset(xLoc, yLoc, zLoc);
    }
    /**
     * Convert the given mm coordinate space 4x4 transformation matrix into a
     * 4x4 voxel based transformation matrix.
     * @param mat 4x4 matrix representing a spatial transformation in mm coordinates.
     * @return 4x4 matrix representing the equivalent transform in index space.
     */
    public double[][] convertToIndexTransform(double[][] mat) {
        // Index transform = sizeInverse × mat × size. A translation of 10 mm on 2 mm voxels
        // becomes 5 voxels. Off-diagonal entries are scaled by size[j] / size[i], so isotropic
        // voxels leave rotations unchanged.
        double xSize = getXSize(), ySize = getYSize(), zSize = getZSize();
        //  initialize size matrix
        //  this is the identity matrix except the first 3 diagonal elements
        //  are set to the size of the col/row/slice
        double[][] size = new double[4][4];
        double[][] sizeInverse = new double[4][4];
        size[0][0] = xSize;
        size[1][1] = ySize;
        size[2][2] = zSize;
        size[3][3] = 1;
        sizeInverse[0][0] = 1 / xSize;
        sizeInverse[1][1] = 1 / ySize;
        sizeInverse[2][2] = 1 / zSize;
        sizeInverse[3][3] = 1;
        //  build the temporary matrix
        double[][] transformTemp = new double[4][4];
        double[][] finalTransform = new double[4][4];
        //  convert from mm to coordinate index
        //  finalTransform = sizeInverse * mat * size
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                transformTemp[ctrOut][ctrIn] = sizeInverse[(ctrOut)][0] * mat[0][ctrIn]
                        + sizeInverse[ctrOut][1] * mat[1][ctrIn]
                        + sizeInverse[ctrOut][2] * mat[2][ctrIn]
                        + sizeInverse[ctrOut][3] * mat[3][ctrIn];
            }
        }
        for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
            for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
                finalTransform[ctrOut][ctrIn] = transformTemp[(ctrOut)][0] * size[0][ctrIn]
                        + transformTemp[ctrOut][1] * size[1][ctrIn]
                        + transformTemp[ctrOut][2] * size[2][ctrIn]
                        + transformTemp[ctrOut][3] * size[3][ctrIn];
            }
        }
        return finalTransform;
    }
    /**
     * Reads the current image buffer into a temporary buffer. The current
     * timepoint is the source.
     */
    public void copyDataToTempBuffer() {
        // Copies only the current timepoint, one volume of voxels.
        image.copyDataToTempBuffer(currentTimepoint, header.getImageDimensions().getNumVoxelsVolume());
    }
    /**
     * Copy the active image buffer to the given file location.  The resulting
     * file is returned as well as a buffer in memory.  If the writer does not
     * store the buffer in memory, the return buffer will be null.
     * @param imageFile File location to store the copied image.
     * @param ib Image bounds in voxel coordinates to limit the copied image.
     * @return Memory buffer storing the volume of the image.
     */
    public ByteBuffer copyImage(File imageFile, ImageBounds ib) {
        ImageDimensions id = header.getImageDimensions();
        VoxelDimensions vd = header.getVoxelDimensions();
        ImageType it = header.getImageType();
        ByteBuffer buffer
                = image.doWriteWorkBufferToFile(
                imageFile, null, this,
                voxelValue, null, -1, false,
                false, false,
                false,
                orientation.getOrientation(), null, id,
                ib, vd.getXSize(), vd.getYSize(), vd.getZSize(),
                1, 1, it, false, false,
                false,
                false, -1, false, true,
                false,
                false, -1.0f, false,
                false, false,
                false, true,
                id.getImageTrailer(), false, false,
                false, true);
        return buffer;
    }
    /**
     * Create a transform from the given 4x4 mm coordinate space transformation matrix.
     * You generally will want to convert the matrix into a voxel index transform using
     * {@link #convertToIndexTransform(double[][]) convertToIndexTransform(double[][])}
     * @param mat 4x4 transformation matrix.
     * @return Volume operation recognizable copy of the given transformation matrix.
     */
    public ImageTransform createTransform(Matrix mat) {
        // The matrix is stored inverted. Jama's inverse throws a RuntimeException for a singular
        // matrix. The returned transform sends no notifications.
        Transform xform = new Transform(this, mat.inverse(),
                "", 0, voxelValue, orientation,
                header.getVoxelDimensions(), header.getImageDimensions());
        xform.setDisableAllNotifications();
        return xform;
    }
    /**
     * Read the volume from disk. Assumes the header and image fields have been
     * set.
     * @throws InvalidHeaderException If the header is missing required fields.
     * @throws VolumeIOException If disk I/O fails for some reason.
     */
    public void doReadFiles() throws InvalidHeaderException, VolumeIOException {
        StringBuffer buf = new StringBuffer();
        if (!header.isValid(buf)) {
            throw new InvalidHeaderException(buf.toString());
        } else if (!readOnly && header.getImageType().getNumBytesPerVoxel() == 8 && user != null) {
            user.showWarningMessage("This is a 64-bit image.  Internal data storage\nis 32-bit.  Some precision may be lost.", "Warning");
        }
        // A multi-file set is read starting at its first file with offset 0. It cannot be saved
        // back in place, so it is flagged here.
        if (header.isMultiFileFormat()) {
            header.setImageFile(header.getMultiImageFiles()[0]);
            header.getImageDimensions().setImageOffset(0);
            cannotBeOverwritten = true;
        }
        ByteBuffer[] buffers = null;
        if (header.getReadable() != null) {
            // Formats whose reader has no writer, such as the read-only ones registered in
            // loadFormats, cannot be overwritten.
            if (!(header.getReadable() instanceof WritableHeader)) {
                cannotBeOverwritten = true;
            }
            try {
                buffers = header.getReadable().getImageBuffers();
            } catch (AbstractMethodError err) {
                AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
            } catch (NoSuchMethodError err) {
                AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
            }
            if (CollectionUtilities.isEmpty(buffers) && header.getReadable().getImage() != null) {
                buffers = new ByteBuffer[]{header.getReadable().getImage()};
            }
        }
        // The extension is kept so that it can be written back after the header in writeFiles and
        // read by readLabelData.
        if (header.isNIFTI()) {
            extension = header.getNIFTIObject().getExtension();
        }
        if (CollectionUtilities.isNotEmpty(buffers)) {
            image.setBuffers(buffers);
        } else {
            // Non-NIFTI plugin formats, or any format with forceLoadInThread, load on a separate
            // thread. A read-only load of byte type 2 or 3 keeps native data.
            image.readFile(
                    header, header.getImageFile(),
                    (header.getReadable() != null && !(header.getReadable() instanceof NIFTI)) || forceLoadInThread,
                    readOnly
                    && (header.getImageType().getByteType() == 2
                    || header.getImageType().getByteType() == 3));
        }

        if (header.isVariableSliceSpacing()) {
            // Slice spacing must agree across all timepoints, or the load is refused.
            if (!Header.checkSliceSpacingAcrossTimepoints(
                    header.getSliceSpacing(), header.getImageDimensions().getSlices(), header.getImageDimensions().getTimepoints())) {
                throw new InvalidHeaderException("Slice spacing varies across series points.");
            }
            image.fixVariableSpacing(
                    header.getImageDimensions(), header.getVoxelDimensions(), header.getImageRange(),
                    header.getSliceSpacing(), Header.convertSliceSpacingToRatios(
                    header.getSliceSpacing(), header.getImageDimensions().getSlices()));
        }
        // Stride between timepoints in all t-indexed accessors: offset = index + t ×
        // volumeSizeVoxels.
        volumeSizeVoxels = header.getVolumeSizeVoxels();
        buildVolume();
    }
    /**
     * Update the current display range to match the existing image range.
     */
    public void updateDisplayRangeToImageRange() {
        // Applies only when the display range is empty or inverted; a valid display range is kept.
        if (header.getImageRange().getDisplayMax() <= header.getImageRange().getDisplayMin()) {
            header.setDisplayMaxMin(header.getImageRange().getImageMax(), header.getImageRange().getImageMin());
        }
    }
    /**
     * Generate a reasonable display range for the current image range and automatically
     * set the display range values.
     * @param negative Negative image range values are present.
     * @return Negative values were dealt with by looking only at negative display
     * range values. Can indicate that the negative boolean passed in was actually
     * over-ridden.
     * @see #findDisplayRange(double)
     */
    public boolean updateDisplayRangeBasedOnImageRange(boolean negative) {
        // Derives a display range from the image range. Data that is all non-positive and not
        // constant is treated as negative even if the flag is false. The range is stored only when
        // its ends differ, so a constant image keeps its display range.
        double imageMin = header.getImageRange().getImageMin();
        double imageMax = header.getImageRange().getImageMax();
        double rangeMin = 0;
        double rangeMax = 0;
        boolean isNegative = negative;
        if (imageMin <= 0 && imageMax <= 0 && imageMin != imageMax) {
            isNegative = true;
        }
        //  logic to deal with only negative display range
        if (isNegative) {
            rangeMax = imageMin - (imageMin * .25f);
            rangeMin = imageMin - (imageMin * .75f);
        } else {
            rangeMax = imageMax - (imageMax * .25f);
            rangeMin = imageMax - (imageMax * .75f);
        }
        if (!(rangeMin < 1.0 && rangeMin > -1.0 && rangeMax < 1.0 && rangeMax > -1.0)) {
            rangeMin = (int) Math.round(rangeMin);
            rangeMax = (int) Math.round(rangeMax);
        }
        if (!MathUtilities.essentiallyEqual(rangeMax, rangeMin)) {
            header.setDisplayMaxMin(rangeMax, rangeMin);
        }
        return isNegative;
    }
    /**
     * Compute and return the image range for the current volume series.
     * @return Range image range object for the entire series.
     * @see #findRangeVolume()
     */
    public Range findRangeSeries() {
        SeriesRangeOp op = new SeriesRangeOp(user, this);
        OperationBuilder<Range> builder = new OperationBuilder<Range>(user, op);
        return builder.runSynchronously();
    }
    /**
     * Compute and return the image range for the whole image bounds, computed
     * directly on the calling thread. This method may take a long time to
     * execute for larger volumes.
     * @return Range image range object for the entire series.
     * @see #findRangeSeries()
     * @see #findRangeVolume()
     */
    public Range findRangeSeriesSlowly() {
        // Runs the range operation directly on the calling thread over all timepoints of the image
        // bounds.
        VolumeRangeOp op = new VolumeRangeOp(user, this);
        return op.process(this.getImageBounds());
    }
    /**
     * Compute and return the image range for the current volume. This method may
     * take a somewhat long time to execute on large images.
     * @see #findRangeSeries()
     * @see #findRangeSeriesSlowly()
     * @return Image range object for this image volume.
     */
    public Range findRangeVolume() {
        VolumeRangeOp op = new VolumeRangeOp(user, this);
        OperationBuilder<Range> builder = new OperationBuilder<Range>(user, op);
        return builder.runSynchronously();
    }
    /**
     * Compute the image range of the current volume within the given bounds.
     * @param ib Image bounds object to limit the range, index based call.
     * @return Image range object for this image volume.
     */
    public Range findRangeInBounds(ImageBounds ib) {
        VolumeRangeOp op = new VolumeRangeOp(user, this);
        return op.process(ib);
    }
    /**
     * Compute the volume range asynchronously. The provided source is notified
     * of the completion.
     * @param source Source to receive notification of completion.
     */
    public void findRangeVolumeAsync(final Object source) {
        VolumeRangeOp op = new VolumeRangeOp(user, this);
        OperationBuilder<Range> builder = new OperationBuilder<Range>(user, op);
        builder.runAsynchronously(new OperationListener() {
            @Override
            public void operationFinished(Object result, ImageVolume volume) {
                updateMaxMin(source, (Range) result);
            }
        });
    }
    /**
     * Compute the series range asynchronously. The provided source is notified
     * of the completion.
     * @param source Source to receive notification of completion.
     */
    public void findRangeSeriesAsync(final Object source) {
        SeriesRangeOp op = new SeriesRangeOp(user, this);
        OperationBuilder<Range> builder = new OperationBuilder<Range>(user, op);
        builder.runAsynchronously(new OperationListener() {
            @Override
            public void operationFinished(Object result, ImageVolume volume) {
                updateMaxMin(source, (Range) result);
            }
        });
    }
    /**
     * Compute the range in the current voxel bounds asynchronously. The provided
     * source is notified of the completion.
     * @param source Source to be notified on completion.
     * @param ib Voxel bounds describing the sub-volume that the range should be
     * computed from.
     */
    public void findRangeInBoundsAsync(final Object source, final ImageBounds ib) {
        // The range search and updateMaxMin run on a new plain thread, and listeners are told with
        // sameThread false.
        Thread workThread = new Thread() {
            public void run() {
                updateMaxMin(source, findRangeInBounds(ib));
            }
        };
        workThread.start();
    }
    /**
     * Flip the direction of the image along the anterior-posterior axis and update
     * the header orientation.
     */
    public void flipAP() {
        // Marking the orientation changed also resets the coordinate space to default. The header
        // takes the new orientation before the transforms are rebuilt from it.
        setOrientationChanged();
        orientation.flipAP();
        header.setOrientation(orientation.getOrientation());
        resetTransforms(true);
        setHeaderDirty(true);
        notifyListenersVolumeChange(false);
    }
    /**
     * Switch the order of the image from left-to-right or right-to-left and update
     * the header orientation.
     */
    public void flipLR() {
        setOrientationChanged();
        orientation.flipLR();
        header.setOrientation(orientation.getOrientation());
        resetTransforms(true);
        setHeaderDirty(true);
        notifyListenersVolumeChange(false);
    }
    /**
     * Flip the direction of the image along the superior-inferior axis and update
     * the header orientation.
     */
    public void flipSI() {
        setOrientationChanged();
        orientation.flipSI();
        header.setOrientation(orientation.getOrientation());
        resetTransforms(true);
        setHeaderDirty(true);
        notifyListenersVolumeChange(false);
    }
    /**
     * Retrieve an ID String from the header of this volume.
     * @param sliceNum Slice in the volume to read the ID from.
     * @return String containing ID information for the specified slice.
     */
    public String getAllImageID(int sliceNum) {
        return header.getAllImageID(sliceNum);
    }
    /**
     * Retrieve a time value from the header of this volume.
     * @param sliceNum Slice number in the volume to retrieve the data from.
     * @return String containing time information for the specified slice.
     */
    public String getAllImageTime(int sliceNum) {
        return header.getAllImageTime(sliceNum);
    }
    /**
     * Retrieve the area of a single voxel along the Axial plane.
     * @return Area of one voxel.
     */
    public double getAxialArea() {
        return header.getVoxelDimensions().getAxialArea();
    }
    /**
     * Retrieve a list of string descriptors for coordinate space transformations
     * available within this object.
     * @return String array containing entries for all coordinate transformations
     * the contained header object is able to be converted with.
     */
    public String[] getCoordinateSpaceTransforms() {
        // The entry order matches the coordSpaceIndex values 0, 1 and 2. After a flip the Q-form
        // and S-form entries are no longer offered.
        String[] options = null;
        Vector<String> optionsVec = new Vector<String>();
        optionsVec.add("Default");
        if (!orientationChanged && header.isNIFTI()) {
            NIFTI nifti = header.getNIFTIObject();
            optionsVec.add(NIFTI.getTransformCodeLabel(nifti.getQFormCode()) + " (Q-form)");
            optionsVec.add(NIFTI.getTransformCodeLabel(nifti.getSFormCode()) + " (S-form)");
        }
        options = optionsVec.toArray(new String[optionsVec.size()]);
        return options;
    }
    /**
     * Retrieve the area or a single voxel along the Coronal plane.
     * @return Area of one voxel.
     */
    public double getCoronalArea() {
        return header.getVoxelDimensions().getCoronalArea();
    }
    /**
     * Retrieve the current image index transform.  In the current implementation,
     * this method will always return 0 since there is only one transform.
     * @return Index based transform index.
     */
    public int getCurrentIndexTransformIndex() {
        return 0;
    }

    @Override
    public int getCurrentSeriesPoint() {
        return getCurrentTimepoint();
    }
    /**
     * Retrieve the current series point at which this volume gets coordinate data
     * from.
     * @return Current series point.
     */
    @Override
    public int getCurrentTimepoint() {
        return currentTimepoint;
    }
    /**
     * Retrieve the current world transform.  In the current implementation, this
     * method will always return 0 since there is only one transform.
     * @return World based transform index.
     */
    public int getCurrentWorldTransformIndex() {
        return 0;
    }
    /**
     * Retrieve the current maximum display value.
     * @return Current maximum color mapping value.
     */
    public double getDisplayMax() {
        return header.getDisplayMax();
    }
    /**
     * Retrieve the current minimum display value.
     * @return Current minimum color mapping value.
     */
    public double getDisplayMin() {
        return header.getDisplayMin();
    }
    /**
     * Retrieve any extension data that was loaded with the header.
     * @return Extension data, or null if none was loaded.
     */
    public byte[] getExtension() {
        return extension;
    }
    /**
     * Retrieve specific information useful for debugging the header and image type.
     * @return String representation of the header.
     */
    public String getFormatSpecificInfo() {
        return header.toString();
    }
    /**
     * Retrieve the first data scale intercept of the image data.
     * @return Current global intercept pulled from the header.
     */
    public float getGlobalDataIntercept() {
        return header.getImageRange().getDataScaleIntercepts()[0];
    }
    /**
     * Retrieve the first data scale slope of the image data.
     * @return Current global scale pulled from the header.
     */
    public float getGlobalDataScale() {
        return header.getImageRange().getDataScaleSlopes()[0];
    }
    /**
     * Retrieve a copy of the header object.
     * @return Snapshot of the header data.
     */
    public Header getHeaderCopy() {
        return header.copy();
    }
    /**
     * Retrieve a copy of the header object with the image type and range replaced.
     * @param it Image type to replace the image type in the header copy.
     * @param ir Image range to replace the image range in the header copy.
     * @return Snapshot of the header data.
     */
    public Header getHeaderCopyAndReplace(ImageType it, ImageRange ir) {
        return header.copyAndReplace(it, ir);
    }
    /**
     * Retrieve a boundary object which encompasses the entire image volume in voxel,
     * index-based coordinates.
     * @return Boundary object describing the rectangular voxel volume represented by
     * this object.
     */
    public ImageBounds getImageBounds() {
        // Bounds are inclusive, 0..dim-1 per axis. An empty series gives a T range of 0..-1.
        ImageBounds ib = new ImageBounds(0, getXDim() - 1, 0, getYDim() - 1, 0, getZDim() - 1);
        ib.setRangeT(0, getNumTimepoints() - 1);
        return ib;
    }
    /**
     * Retrieve a copy of the text metadata of the header.
     * @return Copy of the description object for the current volume header, or null
     * if it could not be cloned.
     */
    public ImageDescription getImageDescription() {
        ImageDescription id = null;
        try {
            id = (ImageDescription) header.getImageDescription().clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return id;
    }
    /**
     * Retrieve a slice-specific piece of metadata.
     * @param sliceNum Slice number in the volume to retrieve the data from.
     * @return String containing the description for the slice.
     */
    public String getImageDescription(int sliceNum) {
        return header.getImageDescription(sliceNum);
    }
    /**
     * Retrieve a copy of the dimensions and geometry information for this
     * volume.
     * @return Copy of the image dimensions, or null if it could not be cloned.
     */
    @Override
    public ImageDimensions getImageDimensions() {
        // A clone, so edits by the caller do not reach the header. It is null if cloning fails.
        ImageDimensions id = null;
        try {
            id = (ImageDimensions) header.getImageDimensions().clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return id;
    }
    /**
     * Retrieve the file location for the image data.
     * @return File location for the image volume.
     */
    public URI getImageFile() {
        return header.getImageFile();
    }
    /**
     * Retrieve the file name of the image data.
     * @return Name of the image file where the image volume data comes from.
     */
    public String getImageFilename() {
        return header.getImageFilename();
    }
    /**
     * Retrieve the title of the current ImageVolume.
     * @return Title of the ImageVolume, or null if the title only contains "UNKNOWN".
     */
    public String getTitle() {
        // Only titles made entirely of "UNKNOWN" and blanks become null: "UNKNOWN UNKNOWN" does,
        // "UNKNOWN scan" stays as it is.
        String title = header.getImageDescription().getTitle();
        if (StringUtils.isNotBlank(title)) {
            String titleValid = title.replace("UNKNOWN", "");
            if (StringUtils.isBlank(titleValid)) {
                title = null;
            }
        }
        return title;
    }
/**
 * Retrieve minimal metadata about the image volume.
 * @return Containing object for image intent metadata.
 */
    public ImageIntent getImageIntent() {
        return header.getImageIntent();
    }
    /**
     * Retrieve the current maximum image range value.
     * @return Maximum value found for the current volume.
     */
    public double getImageMax() {
        return header.getImageRange().getImageMax();
    }
    /**
     * Retrieve the current minimum image range value.
     * @return Minimum value found for the current volume.
     */
    public double getImageMin() {
        return header.getImageRange().getImageMin();
    }
    /**
     * Retrieve a copy of the volume range data. This object contains image and
     * display ranges.
     * @return Copy of the range data, or null if it could not be cloned.
     * @see #updateMaxMin(Object, Range)
     */
    @Override
    public ImageRange getImageRange() {
        ImageRange ir = null;
        try {
            ir = (ImageRange) header.getImageRange().clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return ir;
    }
    /**
     * Retrieve the base transform for this ImageVolume.
     * @return The index transform of this volume.
     */
    public ImageTransform getImageTransform() {
        return transform;
    }
    /**
     * Retrieve the image variable type interpreted and stored by this object.
     * @return Copy of the image type, or null if it could not be cloned.
     */
    @Override
    public ImageType getImageType() {
        ImageType it = null;
        try {
            it = (ImageType) header.getImageType().clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return it;
    }
    /**
     * @param num Ignored. There is only one index transform.
     * @return The index transform of this volume.
     */
    public ImageTransform getIndexImageTransform(int num) {
        return getIndexTransform(num);
    }
    /**
     * Do not use. This is an implementation detail for ImageTransforms.
     * @param num Ignored.
     * @return Inner Transform representation of volume internal data.
     */
    public Transform getIndexTransform(int num) {
        return transform;
    }
    /**
     * Retrieve the text associated with the given index value.
     * @param index Positive index to retrieve the label for.
     * @return Non null text at the given index, or null if there was no text for the
     * index.
     */
    @Override
    public String getLabel(int index) {
        return getLabel(index, null);
    }
    /**
     * Retrieve the text associated with the given index index, or the value of defaultStr
     * if no such label exists.
     * @param index Positive index to retrieve the label for.
     * @param defaultStr Label to return if there is no text for the given index.
     * @return Text at the given index, or defaultStr if there was no text for the
     * index.
     */
    @Override
    public String getLabel(int index, String defaultStr) {
        String label = null;
        if (labels != null) {
            label = labels.getLabel(index);
        }
        // A blank label counts as no label and yields defaultStr.
        if (StringUtils.isBlank(label)) {
            return defaultStr;
        }
        return label;
    }
    /**
     * Retrieve the label data of the volume.
     * @return Label data.
     */
    public byte[] getLabelData() {
        return labels.getData();
    }
    /**
     * Retrieve a listing of all labels assigned to this object.
     * @return Label model of this volume.
     */
    @Override
    public String[] getLabelModel() {
        return labels.getLabelModel();
    }
    /**
     * Retrieve the name of the loaded header format (e.g. NIFTI, NEMA, etc...)
     * @return Loaded header type.
     */
    public String getLoadedHeaderType() {
        return header.getLoadedHeaderType();
    }
    /**
     * The maximum image range value without data scaling.
     * @return Maximum voxel value as stored on disk.
     */
    public double getMaxImageDiskValue() {
        // A non-negative offset means the location of the maximum was recorded, so the scaling of
        // that voxel's own slice is undone. Otherwise the unscaling takes no offset.
        long offset = header.getImageRange().getImageMaxOffset();
        float value = (float) header.getImageRange().getImageMax();
        if (offset >= 0) {
            return voxelValue.unformatValue(offset, value);
        }
        return voxelValue.unformatValue(value);
    }
    /**
     * The minimum image range value without data scaling.
     * @return Minimum voxel value as stored on disk.
     */
    public double getMinImageDiskValue() {
        long offset = header.getImageRange().getImageMinOffset();
        float value = (float) header.getImageRange().getImageMin();
        if (offset >= 0) {
            return voxelValue.unformatValue(offset, value);
        }
        return voxelValue.unformatValue(value);
    }
    /**
     * The array of image files which correspond to a single volume.
     * @return list of multiple file paths which define an image volume
     */
    public URI[] getMultiImageFiles() {
        return header.getMultiImageFiles();
    }
    public long getNativeIntegerValueAtIndex(int xLoc, int yLoc, int zLoc, int seriesIndex) {
        return voxelValue.getNativeIntegerValueAt(orientation.convertIndexToOffset(xLoc, yLoc, zLoc), seriesIndex);
    }
    /**
     * Retrieve the native NIFTI object if one was used to load the image. Do not
     * edit the retrieved object.
     * @return NIFTI object if this volume originated from a NIFTI format.
     */
    public NIFTI getNIFTIObject() {
        return header.getNIFTIObject();
    }
    /**
     * Retrieve the number of transforms that this object currently contains.
     * @return Current transform count, always 1.
     */
    @Deprecated
    public int getNumIndexTransforms() {
        return 1;
    }
    /**
     * Retrieve the number of volumes loaded into this object. This number can
     * be lower than the actual number of volumes if timeseries lazy-loading is
     * performed.
     * @return Number of volumes that have been loaded.
     */
    public int getNumLoadedVolumes() {
        // loadedVolumes holds the last loaded index, so index 4 means 5 volumes. The -1 sentinel
        // means no progress was recorded, and all timepoints count as loaded.
        if (loadedVolumes == Volume.NO_LOADED_VOLUMES_RECORDED) {
            return getNumTimepoints();
        }
        return loadedVolumes + 1;
    }
    /**
     * @return Number of slices contained in a single volume.
     */
    public int getNumSlices() {
        return header.getImageDimensions().getSlices();
    }
    /**
     * @return Number of series points (volumes) contained in the image.
     */
    public int getNumTimepoints() {
        return numTimepoints;
    }
    /**
     * Retrieve the total number of voxels contained within a single volume.
     * @return Total number of voxels in the volume.
     */
    public int getNumVoxelsInVolume() {
        return header.getImageDimensions().getNumVoxelsVolume();
    }
    /**
     * Retrieve the number of transforms that this object currently contains.
     * @return Current transform count, always 1.
     */
    @Deprecated
    public int getNumWorldTransforms() {
        return 1;
    }
    /**
     * Retrieve the certainty assigned to the orientation of the volume.
     * @return Orientation certainty of the header.
     */
    public int getOrientationCertainty() {
        return header.getOrientationCertainty();
    }
    /**
     * Full English string describing the orientation.
     * @return Human readable orientation of the volume.
     */
    public String getOrientationDescription() {
        if (isWorldSpaceOnly()) {
            return "Data order not specified.";
        }
        return orientation.getOrientationDescription();
    }
    /**
     * Retrieve the orientation string of the volume.
     * @return Orientation string describing the order and directions in which the
     * volume data is traversed.
     */
    @Override
    public String getOrientationString() {
        return orientation.getOrientation();
    }
    /**
     * Retrieve the orientation matrix of the volume.
     * @return Orientation matrix for the volume data.
     */
    public double[][] getOrientMatrix() {
        return orientation.getOrientMat();
    }
    /**
     * Retrieves the offset increment along the X-axis.
     * @return Offset increment along the X-axis.
     */
    public int getOrientXIncrement() {
        return orientation.getXIncrement();
    }
    /**
     * Retrieves the offset increment along the Y-axis.
     * @return Offset increment along the Y-axis.
     */
    public int getOrientYIncrement() {
        return orientation.getYIncrement();
    }
    /**
     * Retrieves the offset increment along the Z-axis.
     * @return Offset increment along the Z-axis.
     */
    public int getOrientZIncrement() {
        return orientation.getZIncrement();
    }
    /**
     * Retrieve the origin converted to the current orientation.
     * @return Coordinate object holding offset coordinate information.
     */
    @Override
    public Coordinate getOrigin() {
        Coordinate origin = new Coordinate();
        origin.setValues(orientation.convertCoordinate(header.getOrigin()));
        return origin;
    }
    /**
     * Retrieve the origin in index based coordinates. This value is NOT transformed
     * with any orientation parameters.
     * @return Copy of the origin loaded in position in the header object.
     */
    public Coordinate getOriginNative() {
        return new Coordinate(header.getOrigin());
    }
    /**
     * Retrieve the coordinate offsets.  For NIFTI data, the sform offsets are used
     * if an sform is present, otherwise the NIFTI offsets.
     * @return Offset coordinate of the image volume, found among the header parameters.
     */
    @Override
    public Coordinate getOriginNativeOffsets() {
        // The NIFTI sform translation column is used when an sform code is set; otherwise the
        // stored NIFTI offsets. Other formats return the oriented origin, which is in index units.
        if (header.isNIFTI()) {
            NIFTI nifti = header.getNIFTIObject();
            if (nifti.getSFormCode() > 0) {
                return new Coordinate(
                        nifti.getSFormMatArray()[0][3],
                        nifti.getSFormMatArray()[1][3],
                        nifti.getSFormMatArray()[2][3]);
            }
            return new Coordinate(nifti.getOffsetX(), nifti.getOffsetY(), nifti.getOffsetZ());
        }
        return getOrigin();
    }
    /**
     * Retrieve the original origin converted to the current orientation.
     * @return Coordinate
     */
    public Coordinate getOriginOriginal() {
        Coordinate origin = new Coordinate();
        origin.setValues(orientation.convertCoordinate(header.getOriginOriginal()));
        return origin;
    }
    //  used to track the loading bar for image operations
    public ProgressBarListener getProgressBarListener() {
        return pbListener;
    }
    /**
     * Get the voxel value from the current volume at the matching index, without
     * data scaling.
     * @param xLoc index in the volume to get
     * @param yLoc index in the volume to get
     * @param zLoc index in the volume to get
     * @return Raw voxel value.
     */
    public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc) {
        return getVoxelValueAtIndexDataScaleOption(xLoc, yLoc, zLoc, currentTimepoint, false);
    }
    /**
     * Get the voxel value at the matching index, without data scaling.
     * @param xLoc index in the volume to get
     * @param yLoc index in the volume to get
     * @param zLoc index in the volume to get
     * @param tLoc index of the series point in the volume to get
     * @return Raw voxel value.
     */
    public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc) {
        return getVoxelValueAtIndexDataScaleOption(xLoc, yLoc, zLoc, tLoc, false);
    }
    /**
     * Get the voxel value at the matching index.
     * @param xLoc index in the volume to get
     * @param yLoc index in the volume to get
     * @param zLoc index in the volume to get
     * @param tLoc index of the series point in the volume to get
     * @param transform Transform to apply to the value.  Null for default transform.
     * @return Voxel value.
     */
    public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, ImageTransform transform) {
        // Timepoints at or beyond the series length read as 0.
        if (tLoc < numTimepoints) {
            if (transform != null) {
                // The time argument is a voxel offset, t × volumeSizeVoxels: for 64×64×30 voxels,
                // t 2 gives 245760.
                return ((Transform) transform).getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true);
            }
            return voxelValue.getRawValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
        }
        return 0;
    }
    /**
     * Retrieve the data at the given linear offset, with no data scaling applied.
     * @param offset Linear offset into the volume buffer.
     * @return Buffer value, unchanged.
     */
    public double getRawVoxelValueForOffset(long offset) {
        return voxelValue.getRawValueForOffset(offset);
    }
    /**
     * Retrieve the object performing the reading operations.
     * @return Object which will be getting called to read data.
     */
    public ReadableHeader getReadableHeader() {
        return header.getReadable();
    }
    /**
     * Retrieve the cumulative real-world time of the loaded data.
     * @return Sum of all time events of the volume.
     */
    public double getRealTimeAcrossVolumes() {
        return Header.getRealTimeAcrossVolumes(header.getVolumeTiming());
    }
    /**
     * Retrieve the delta between the first and the given volume index's time.
     * @param volIndex Index of the volume to take the time value from.
     * @return Time delta between the first and the given volume.
     */
    public double getRealTimeOffset(int volIndex) {
        return header.getRealTimeOffset(volIndex);
    }
    public double getSagittalArea() {
        return header.getVoxelDimensions().getSagittalArea();
    }
    /**
     * Retrieve the code associated with which coordinate space should be used when
     * processing.
     * @return The NIFTI qform or sform code of the selected coordinate space, or 0.
     */
    public int getSelectedCoordinateSpaceCode() {
        if (header.isNIFTI()) {
            if (coordSpaceIndex == 1) {
                NIFTI nifti = header.getNIFTIObject();
                return nifti.getQFormCode();
            } else if (coordSpaceIndex == 2) {
                NIFTI nifti = header.getNIFTIObject();
                return nifti.getSFormCode();
            }
            return 0;
        }
        return 0;
    }
    /**
     * Retrieve the index of which coordinate space should be used when processing.
     * @return Index into the coordinate space choices.
     */
    public int getSelectedCoordinateSpaceTransform() {
        return coordSpaceIndex;
    }
    @Override
    public int getSeriesLength() {
        return this.numTimepoints;
    }
    /**
     * Retrieve the zero-indexed series point of the original image at which the
     * loaded subset of series points starts.
     * @return Zero-based offset of the series point which corresponds the first
     * volume in the subset of volumes read from the image volume.
     */
    public int getSeriesOffset() {
        return seriesOffset;
    }
    /**
     * The number of series points of the original image.
     * @return Number of series points in the original image.
     */
    public int getSeriesOffsetOriginalRange() {
        return seriesOffsetOriginalRange;
    }
    /**
     * The number of series points actually loaded from the original image, counting
     * from the offset point.
     * @return Number of volumes stored in the loaded data.
     */
    public int getSeriesOffsetRange() {
        return seriesOffsetRange;
    }
    //  logic may need adjustment for variable volume time
    public double getTimeframe() {
        // TR converted by the temporal unit multiplier: a multiplier of 0.001 turns a TR of 2000
        // into 2.
        return header.getVoxelDimensions().getTR() * header.getVoxelDimensions().getTemporalUnitMultiplier();
    }
    public String getTimeUnitString() {
        return header.getTimeUnitString();
    }
    public double getTR() {
        return header.getVoxelDimensions().getTR();
    }
    public VolumeUser getUser() {
        return user;
    }
    //  returns a volume based image state for things like histograms
    @Override
    public double getVolumeIntercept() {
        // Raw value that scales to 0: intercept 100 with slope 2 gives -50. Only the first slice's
        // scale is used.
        return (0f - header.getImageRange().getDataScaleIntercepts()[0]) / header.getImageRange().getDataScaleSlopes()[0];
    }
    //  returns a volume based image state for things like histograms
    public double getVolumeInterceptScreen() {
        // Intercept over slope with the same first-slice scale: 100 / 2 gives 50.
        return header.getImageRange().getDataScaleIntercepts()[0] / header.getImageRange().getDataScaleSlopes()[0];
    }
    public float[] getVolumeTiming() {
        return header.getVolumeTiming();
    }
    /**
     * Retrieve a copy of the voxel dimensions.
     * @return Copy of the voxel dimensions, or null if it could not be cloned.
     */
    @Override
    public VoxelDimensions getVoxelDimensions() {
        VoxelDimensions vd = null;
        try {
            vd = (VoxelDimensions) header.getVoxelDimensions().clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        return vd;
    }
    /**
     * Retrieve the current volume data value at the given set of coordinates at
     * the current series point.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @return Data or volume value of the voxel at the given coordinates of the
     * current series point.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc) {
        return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, false, true);
    }
    /**
     * Retrieve the current volume data value at the given set of coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @return Data or volume value of the voxel at the given coordinates of the
     * current series point.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, boolean useTransform) {
        return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, useTransform, true);
    }
    /**
     * Retrieve the volume data value at the given set of coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Series point to take the data of the voxel.
     * @return Data or volume value of the voxel at the given coordinates of the
     * given series point.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc) {
        return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, false, true);
    }
    /**
     * Retrieve the volume data value at the given set of coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Series point to take the data of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @return Data or volume value of the voxel at the given coordinates of the
     * given series point.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform) {
        return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, useTransform, true);
    }
    /**
     * Retrieve the volume data value at the given set of coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Series point to take the data of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @param useDataScale Whether to apply data scaling factors to the buffer
     * values.
     * @return Data or volume value of the voxel at the given coordinates of the
     * given series point, or 0 if the series point is out of range.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                return transform.getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
            }
            return transformWorld.getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
        }
        return 0;
    }
    /**
     * Retrieve the volume data value at the given set of coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Series point to take the data of the voxel.
     * @param transform Transform to apply to the value.  Null for default transform.
     * @return Data or volume value of the voxel at the given coordinates of the
     * given series point.
     */
    public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, ImageTransform transform) {
        if (tLoc < numTimepoints) {
            if (transform != null) {
                return ((Transform) transform).getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true);
            }
            return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, false, true);
        }
        return 0;
    }
    /**
     * Retrieve the volume data value at the given set of coordinates using
     * nearest neighbor interpolation.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @return Data value of the voxel at the given coordinates of the first
     * series point.
     */
    public double getVoxelValueAtCoordinateNN(double xLoc, double yLoc, double zLoc) {
        return getVoxelValueAtCoordinateNN(xLoc, yLoc, zLoc, 0);
    }
    /**
     * Retrieve the volume data value at the given set of coordinates from the
     * temporary buffer.
     * @param xLoc Coordinate along horizontal axis.
     * @param yLoc Coordinate along vertical axis.
     * @param zLoc Coordinate along slice direction.
     * @param useTransform Whether to use the selected coordinate transformation
     * before taking a voxel value.
     * @param useDataScale Whether to apply data scaling (intercept and slope)
     * to the voxel data.
     * @return Temporary buffer value at the given coordinate.
     */
    public double getVoxelValueAtCoordinateTemp(double xLoc, double yLoc, double zLoc, boolean useTransform, boolean useDataScale) {
        if (useTransform) {
            // The temporary buffer holds one volume, so the time offset is always 0.
            return transform.getValueAtCoordinate(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
        }
        return transformWorld.getValueAtCoordinate(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
    }
    /**
     * Retrieve the volume data value at the given index of the current series point.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @return Data value of the voxel at the given coordinates of the
     * current series point.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc) {
        return getVoxelValueAtIndexDataScaleOption(xLoc, yLoc, zLoc, this.currentTimepoint, true);
    }
    /**
     * Retrieve the volume data value at the given index of the current series point.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @return Data value of the voxel at the given coordinates of the
     * current series point.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, boolean useTransform) {
        return this.getVoxelValueAtIndex(xLoc, yLoc, zLoc, this.currentTimepoint, useTransform, true);
    }
    /**
     * Retrieve the image data value at the given index.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Volume or series point of the voxel.
     * @return Data value at the given set of coordinates.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc) {
        return getVoxelValueAtIndexDataScaleOption(xLoc, yLoc, zLoc, tLoc, true);
    }
    /**
     * Retrieve the image data value at the given index.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Volume or series point of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @return Data value at the given set of coordinates.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, boolean useTransform) {
        return this.getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, useTransform, true);
    }
    /**
     * Get the voxel value at the matching index, with data scaling applied.
     * @param xLoc index in the volume to get
     * @param yLoc index in the volume to get
     * @param zLoc index in the volume to get
     * @param tLoc index in the volume (series) to get
     * @param transform Transform to apply to the value.  Null for default transform.
     * @return double that has data scaling applied to it.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, ImageTransform transform) {
        if (tLoc < numTimepoints) {
            if (transform != null) {
                return ((Transform) transform).getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true);
            }
            return voxelValue.getValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
        }
        return 0;
    }
    /**
     * Retrieve the image data value at the given index from the temporary buffer.
     * @param xLoc X index of the voxel.
     * @param yLoc Y index of the voxel.
     * @param zLoc Slice index of the voxel.
     * @param useDataScale Whether to apply data scaling (intercept and slope)
     * to the voxel data.
     * @return Temporary buffer value at the given index.
     */
    public double getVoxelValueAtIndexTemp(int xLoc, int yLoc, int zLoc, boolean useDataScale) {
        if (useDataScale) {
            return voxelValue.getValueAtOffsetTemp(orientation.convertIndexToOffset(xLoc, yLoc, zLoc));
        }
        return voxelValue.getRawValueAtOffsetTemp(orientation.convertIndexToOffset(xLoc, yLoc, zLoc));
    }
    /**
     * Retrieve the current volume data value at the given millimeter coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @return Data value of the voxel at the given coordinates of the
     * current series point.
     */
    public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc) {
        return getVoxelValueAtMM2(xLoc, yLoc, zLoc, this.currentTimepoint, true, false);
    }
    /**
     * Retrieve the current volume data value at the given millimeter coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation.
     * @param transformNum Ignored.
     * @return Data value for the volume at the given coordinate point.
     * @see Transform#setWorldMatFixed(double[][]) Transform.setWorldMatFixed(double[][])
     */
    public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, boolean useTransform, int transformNum) {
        return getVoxelValueAtMM2(xLoc, yLoc, zLoc, this.currentTimepoint, true, useTransform);
    }
    /**
     * Retrieve the volume data value at the given millimeter coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Volume or series point of the voxel.
     * @return Data value for the volume at the given coordinate point.
     * @see Transform#setWorldMatFixed(double[][]) Transform.setWorldMatFixed(double[][])
     */
    public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc) {
        return getVoxelValueAtMM2(xLoc, yLoc, zLoc, tLoc, true, false);
    }
    /**
     * Retrieve the volume data value at the given millimeter coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Volume or series point of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @param useDataScale Whether to apply data scaling factors to the buffer
     * values.
     * @return Data value for the volume at the given coordinate point.
     * @see Transform#setWorldMatFixed(double[][]) Transform.setWorldMatFixed(double[][])
     */
    public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
        // getVoxelValueAtMM2 takes the data-scale flag before the transform flag, so the arguments
        // are passed in the reverse of this method's order.
        return getVoxelValueAtMM2(xLoc, yLoc, zLoc, tLoc, useDataScale, useTransform);
    }
    /**
     * Retrieve the volume data value at the given millimeter coordinates.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Volume or series point of the voxel.
     * @param transform Transform to apply to the value.  Null for default transform.
     * @return Data value for the volume at the given coordinate point.
     * @see Transform#setWorldMatFixed(double[][]) Transform.setWorldMatFixed(double[][])
     */
    public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, ImageTransform transform) {
        if (tLoc < numTimepoints) {
            if (transform != null) {
                return ((Transform) transform).getValueAtMM(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true);
            }
            return transformWorld.getValueAtMM(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true);
        }
        return 0;
    }
    /**
     * Retrieve the volume data value at the given millimeter coordinates from the
     * temporary buffer.
     * @param xLoc Coordinate along horizontal axis.
     * @param yLoc Coordinate along vertical axis.
     * @param zLoc Coordinate along slice direction.
     * @param useDataScale Whether to apply data scaling (intercept and slope)
     * to the voxel data.
     * @return Temporary buffer value at the given coordinate.
     */
    public double getVoxelValueAtMMTemp(double xLoc, double yLoc, double zLoc, boolean useDataScale) {
        return getVoxelValueAtMMTemp(xLoc, yLoc, zLoc, useDataScale, false);
    }
    /**
     * Retrieve the volume data value at the given millimeter coordinates from the
     * temporary buffer.
     * @param xLoc Coordinate along horizontal axis.
     * @param yLoc Coordinate along vertical axis.
     * @param zLoc Coordinate along slice direction.
     * @param useDataScale Whether to apply data scaling (intercept and slope)
     * to the voxel data.
     * @param useTransform Whether to use the selected coordinate transformation
     * before taking a voxel value.
     * @return Temporary buffer value at the given coordinate.
     */
    public double getVoxelValueAtMMTemp(double xLoc, double yLoc, double zLoc, boolean useDataScale, boolean useTransform) {
        if (useTransform) {
            return transform.getValueAtMM(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
        }
        return transformWorld.getValueAtMM(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
    }
    /**
     * Get the voxel value at the matching offset, with data scaling applied.
     * @param offset buffer position in the volume
     * @return double
     * @see #getRawVoxelValueForOffset(long)
     */
    public double getVoxelValueForOffset(long offset) {
        return voxelValue.getValueForOffset(offset);
    }
    /**
     * Retrieve the volume of a single voxel as specified by the voxel dimensions
     * in the volume header.
     * @return Volume of one voxel.
     */
    public double getVoxelVolume() {
        return header.getVoxelDimensions().getVolume();
    }
    /**
     * Retrieve the first work buffer holding image data.
     * @deprecated Use {@link #getWorkBuffers()}
     * @return The first work buffer.
     */
    public ByteBuffer getWorkBuffer() {
        return image.getWorkBuffers()[0];
    }
    /**
     * Retrieve the work buffers holding image data.
     * @return Buffers holding image data, one per series point.
     */
    @Override
    public ByteBuffer[] getWorkBuffers() {
        return image.getWorkBuffers();
    }
    /**
     * @param num Ignored. There is only one transform.
     * @return The transform of this volume.
     */
    public ImageTransform getWorldImageTransform(int num) {
        return getWorldTransform(num);
    }
    /**
     * @param num Ignored. There is only one transform.
     * @return The transform of this volume.
     */
    public Transform getWorldTransform(int num) {
        return transform;
    }
    /**
     * Method to use to query the number of columns in the current volume.
     * @return Number of voxels along the X-axis.
     */
    @Override
    public int getXDim() {
        return orientation.getXDim();
    }
    /**
     * Method to use to the size of a single voxel along the X-axis of the volume.
     * @return Size of a single voxel along the X-axis.
     */
    @Override
    public double getXSize() {
        return orientation.getXSize();
    }
    /**
     * Method to use to query the number of rows in the current volume.
     * @return Number of voxels along the Y-axis.
     */
    @Override
    public int getYDim() {
        return orientation.getYDim();
    }
    /**
     * Method to use to the size of a single voxel along the Y-axis of the volume.
     * @return Size of a single voxel along the Y-axis.
     */
    @Override
    public double getYSize() {
        return orientation.getYSize();
    }
    /**
     * Method to use to query the number of slices in the current volume.
     * @return Number of voxels along the Z-axis.
     */
    @Override
    public int getZDim() {
        return orientation.getZDim();
    }
    /**
     * Method to use to the size of a single voxel along the Z-axis of the volume.
     * @return Size of a single voxel along the Z-axis.
     */
    @Override
    public double getZSize() {
        return orientation.getZSize();
    }
    public boolean hasDefaultDataScales() {
    	return header.getImageRange().hasDefaultDataScaleIntercept() && header.getImageRange().hasDefaultDataScaleSlope();
    }
    /**
     * Determine if the header has been updated without being saved.
     * @return Header data has been updated since the last save.
     */
    public boolean hasDirtyHeader() {
        return headerIsDirty;
    }
    /**
     * Determine if the image has been updated without being saved.
     * @return Image data has been updated since the last save.
     */
    public boolean hasDirtyImage() {
        return imageIsDirty;
    }
    /**
     * Determine if this volume has a global data scale slope and intercept.
     * @return Image has only one intercept and slope.
     */
    public boolean hasGlobalDataScale() {
        return header.getImageRange().hasGlobalDataScaleSlope() && header.getImageRange().hasGlobalDataScaleIntercept();
    }
    /**
     * Determine if this volume has labeling information.
     * @return Label data is available.
     */
    public boolean hasLabels() {
        return labels.hasData();
    }
    //  message sent after the image has been reverted to the saved state
    @Override
    public void imageRevertedToSaved(boolean success) {
        // On success the volume is rebuilt from the reverted header. Setting the header dirty and
        // then clean sends a change notification each time and leaves the header clean.
        if (success) {
            volumeSizeVoxels = header.getVolumeSizeVoxels();
            buildVolume();
            resetTransforms(true);
            setHeaderDirty(true);
            setHeaderDirty(false);
            setImageDirty(false);
        }
        notifyListenersReverted(success);
        notifyListenersVolumeChange(false);
    }
    @Override
    public void imageSaved(boolean success, boolean reload, ProgressBar pb, Volume overlayToClear, boolean isCopy, boolean sameThread) {
        reconcile();
        notifyListenersSaved(this, success, reload, pb, overlayToClear, isCopy, sameThread);
        notifyListenersVolumeChange(false);
    }
    public boolean isBackgroundLoading() {
        return image.isBackgroundLoading();
    }
    public boolean isDirty() {
        // Header changes count only when the header can be saved; image changes always count.
        return (headerIsDirty && header.canBeSaved()) || imageIsDirty;
    }
    public boolean isForceDisplayIndex() {
        return forceDisplayIndex;
    }
    public boolean isForceDisplayWorld() {
        return forceDisplayWorld;
    }
    public boolean isIdentityTransform() {
        return transform.isIdentity();
    }
    /**
     * Determine if the image data has been updated without being saved.
     * @return Image data has changed since the last save.
     */
    public boolean isImageDirty() {
        return imageIsDirty;
    }
    /**
     * The object has been initialized to use image data.
     * @return Volume has been built and is ready to use image data.
     */
    public boolean isInitialized() {
        return initialized;
    }
    public boolean isLoadedHeadertypeWritable() {
        return header.isLoadedHeadertypeWritable();
    }
    public boolean isLoadedSeriesAsSinglePoint() {
        // seriesOffsetRange stays 0 when the whole series was loaded, so neither this nor
        // isLoadedSeriesAsSubset is true then.
        return seriesOffsetRange == 1;
    }
    public boolean isLoadedSeriesAsSubset() {
        return seriesOffsetRange > 1;
    }
    /**
     * Determine if the transform converts from MNI to Talairach.
     * @return Transform is MNI to Talairach.
     */
    public boolean isMNIToTalairachTransform() {
        return transform.isMNIToTalairach();
    }
    public boolean isNIFTI() {
        return header.isNIFTI();
    }
    /**
     * Specifies whether a method will potentially be changing the volume without warning.
     * @return  Whether an operation is in progress.
     */
    public boolean isOperationInProgress() {
        return operationInProgress;
    }
    /**
     * Determine if the transform converts from Talairach to MNI.
     * @return Transform is Talairach to MNI.
     */
    public boolean isTalairachToMNITransform() {
        return transform.isTalairachToMNI();
    }
    /**
     * The slice spacing is often uneven and needs to be fixed.
     */
    public boolean isVariableSliceSpacing() {
        return header.isVariableSliceSpacing();
    }
    public boolean isVariableVolumeTiming() {
        return header.isVariableVolumeTiming();
    }
    /**
     * Determine whether both the given header file and the image file of this
     * volume can be written.
     * @param headerFile Check the ability to write this header filename.
     * @return whether both files can be written to by this user
     */
    public boolean isWritable(File headerFile) {
        // A missing header file, header or image name, or an image URI that is not a local file,
        // all give false.
        if (headerFile == null || header == null || header.getImageFilename() == null) {
            return false;
        }
        URI uri = header.getImageFile();
        if (!FileUtilities.uriIsFile(uri)) {
            return false;
        }
        File imageFile = new File(uri);
        return (headerFile.canWrite() && imageFile.canWrite());
    }
    //  called when the label model or data change

    @Override
    public void labelChanged() {
        // Labels are saved in the header extension, so any label change marks the header dirty.
        if (this.labelListener != null) {
            this.labelListener.labelChanged();
        }
        setHeaderAsDirty();
    }
    /**
     * Apply the given mm coordinate space transform to this volume, creating a
     * new coordinate space to work in.
     * @param mat Transformation matrix.
     * @param preferredOrigin Preferred point of rotation.
     * @param coor Preferred point of rotation coordinate, may be null.
     */
    public void loadTransform(Matrix mat, int preferredOrigin, Coordinate coor) {
        // The matrix is stored inverted; Jama's inverse throws for a singular matrix.
        transform.updateTransform(mat.inverse());
        transform.setPreferredLabelType(0);
        transform.setPreferredPointOfRotation(preferredOrigin);
        if (coor != null) {
            transform.setPreferredPointOfRotationCoordinate(coor.xDbl, coor.yDbl, coor.zDbl);
        }
        notifyListenersTransformLoaded();
    }
    /**
     * Allocate a temporary buffer the size of a single volume, if one does not
     * already exist.
     * @return The temporary buffer.
     */
    public ByteBuffer makeTempBuffer() {
        // The temporary buffer is one volume in size and is created once; the voxel value object
        // receives it only when it is created.
        if (!image.hasTempBuffer()) {
            voxelValue.setTempBuffer(image.makeTempBuffer(header.getImageDimensions().getNumVoxelsVolume()));
        }
        return image.getTempBuffer();
    }
    public void notifyListenersOperationCompleted(boolean success, Volume volume) {
        // Callbacks run while the listener list is locked.
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeOperationCompleted(success, volume);
            }
        }
    }
    public void notifyListenersVolumeChange(boolean forceUpdate) {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeChanged(this, forceUpdate);
            }
        }
    }
    /**
     * This call drops all internal components of the current image and replaces
     * them with empty ones.
     */
    public void preload() {
        // Drops the old header and image without clearing them and resets the load counter to its
        // sentinel; clear() must have run first if their resources should be released.
        title = null;
        this.header = new Header();
        this.image = new Image();
        image.setUser(this);
        loadedVolumes = Volume.NO_LOADED_VOLUMES_RECORDED;
        JVMUtilities.clearGarbage();
    }
    public void putRawVoxelValueAtIndexTemp(int xLoc, int yLoc, int zLoc, double value) {
        // The temporary buffer holds one volume, so no timepoint stride is added.
        voxelValue.putRawValueAtOffsetTemp(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + 0, value);
    }
    /**
     * Set the value at the given coordinates.
     * @param xLoc Coordinate along x-axis.
     * @param yLoc Coordinate along y-axis.
     * @param zLoc Coordinate along slice axis.
     * @param value Value to set.
     * @deprecated
     */
    public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double value) {
        putVoxelValueAtCoordinate(xLoc, yLoc, zLoc, value, false);
    }
    /**
     * Set the value at the given coordinates.
     * @param xLoc Coordinate along x-axis.
     * @param yLoc Coordinate along y-axis.
     * @param zLoc Coordinate along slice axis.
     * @param tLoc Timepoint (volume).
     * @param value Value to set.
     * @deprecated
     */
    public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value) {
        putVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, value, false);
    }
    /**
     * Set the value at the given coordinates.
     * @param xLoc Coordinate along x-axis.
     * @param yLoc Coordinate along y-axis.
     * @param zLoc Coordinate along slice axis.
     * @param tLoc Timepoint (volume).
     * @param value Value to set.
     * @param transform Index based transform used to evaluate the location to put
     * the value at.
     * @deprecated
     */
    public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value, ImageTransform transform) {
        if (tLoc < numTimepoints) {
            if (transform != null) {
                ((Transform) transform).putValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            } else {
                transformWorld.putValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            }
        }
    }
    /**
     * Put the image data value at the given index of the current series point.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param value - data value to set
     */
    public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, double value) {
        putVoxelValueAtIndex(xLoc, yLoc, zLoc, value, false);
    }
    /**
     * Put the image data value at the given index.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc timepoint number
     * @param value - data value to set
     */
    public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value) {
        putVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, value, false);
    }
    /**
     * Put the image data value at the given index.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc timepoint number
     * @param value - data value to set
     * @param useTransform flag indicating whether to put the value at the
     * transformed location or not
     * @deprecated
     */
    public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value, boolean useTransform) {
        // Writes to timepoints at or beyond the series length are dropped silently.
        if (tLoc < numTimepoints) {
            if (useTransform) {
                transform.putValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            } else {
                voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels, value);
            }
        }
    }
    /**
     * Put the image data value at the given index.
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc timepoint number
     * @param value - data value to set
     * @param transform Index based transform used to evaluate the location to put
     * the value at.
     * @deprecated
     */
    public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value, ImageTransform transform) {
        if (tLoc < numTimepoints) {
            if (transform != null) {
                ((Transform) transform).putValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            } else {
                voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels, value);
            }
        }
    }
    /**
     * Set the voxel value at the matching offset.
     * @param offset buffer position in the volume
     * @param value double value to set
     */
    public void putVoxelValueAtOffset(int offset, double value) {
        voxelValue.putValueAtOffset(offset, value);
    }
    /**
     * Build the header from a set of DICOM objects and read the image data.
     * @param dicoms Array of DICOM objects to load image from.
     * @throws InvalidHeaderException If the header is missing required fields or it cannot be
     * loaded for some reason.
     * @throws IOException If disk I/O fails for some reason.
     */
    public void readDICOM(DICOM[] dicoms)
            throws InvalidHeaderException, IOException {
        header.createFromDICOMHeaders(dicoms);
        doReadFiles();
    }
    /**
     * Build the header from a set of DICOM files and read the image data.
     * @param dicoms Array of DICOM files to load image from.
     * @throws InvalidHeaderException If the header is missing required fields.
     * @throws IOException If disk I/O fails for some reason.
     */
    public void readDICOMFiles(URI[] dicoms)
            throws InvalidHeaderException, IOException {
        header.createFromDICOMFiles(dicoms);
        doReadFiles();
    }
    /**
     * Read in the image header and image files using the given location.
     * @deprecated
     * @param headerFile Header with reference to the image file.
     * @return File returned by the header read.
     * @throws InvalidHeaderException Header could not be loaded for some reason.
     * @throws VolumeIOException Image file could not be loaded for some reason.
     */
    public File readFiles(File headerFile)
            throws InvalidHeaderException, VolumeIOException {
        return new File(readFiles(headerFile.toURI()));
    }
    /**
     * Read in the image header and image files using the given location.
     * @param headerFile Header with reference to the image file.
     * @return File returned by the header read.
     * @throws InvalidHeaderException Header could not be loaded for some reason.
     * @throws VolumeIOException Image file could not be loaded for some reason.
     */
    public URI readFiles(URI headerFile)
            throws InvalidHeaderException, VolumeIOException {
        // The user's temporary directory is passed only when a user is attached.
        File tempDir = null;
        if (user != null) {
            tempDir = user.getTempDir();
        }
        URI readFile = header.readFile(headerFile, tempDir);
        doReadFiles();
        return readFile;
    }
    /**
     * Read in the image header and image files using the given location.
     * @param headerFile Header file which has a reference to the image file.
     * @param readOnly Whether the volume is loaded read-only.
     * @return File returned by the header read.
     * @throws InvalidHeaderException If the header is missing required fields.
     * @throws VolumeIOException If disk I/O fails for some reason.
     */
    public URI readFiles(URI headerFile, boolean readOnly)
            throws InvalidHeaderException, VolumeIOException {
        // readOnly must be set before doReadFiles, which uses it for the 64-bit warning and the
        // native buffer choice.
        this.readOnly = readOnly;
        return readFiles(headerFile);
    }
    /**
     * Read only the image's header information into this <code>Volume</code>.
     * @param headerFile File reference with path to the header that is about to be loaded.
     * @return File returned by the header read.
     * @throws InvalidHeaderException If the header cannot be loaded because there is something
     * wrong in the file contents.
     */
    public URI readHeader(URI headerFile)
            throws InvalidHeaderException {
        File tempDir = null;
        if (user != null) {
            tempDir = user.getTempDir();
        }
        // Only the header is read. Orientation, buffers and transforms are not built; only the
        // timepoint count is taken.
        URI readFile = header.readFile(headerFile, tempDir);
        numTimepoints = header.getImageDimensions().getTimepoints();
        return readFile;
    }
    /**
     * Read the metadata stored in the header extension into this volume.
     * @throws UnsupportedEncodingException UTF-8 encoding is unsupported. Should not happen.
     * @see Metadata#readMetadata(Volume, String)
     */
    public void readLabelData()
            throws UnsupportedEncodingException {
        // Reads the layout written by saveLabelData: the first 8 bytes (size and code) are skipped
        // and the rest is decoded as UTF-8 text, padding included. Parse failures are logged and
        // leave the labels as they were.
        byte[] ext = getExtension();
        if (ext != null && ext.length > 0) {
            // The 8-byte prefix holds the 4-byte size and the 4-byte code.
            int extHeaderSize = 8;
            int extSize = ext.length - extHeaderSize;
            byte[] labelData = new byte[extSize];
            System.arraycopy(ext, 8, labelData, 0, labelData.length);
            try {
                Metadata.readMetadata(this, new String(labelData, "utf-8"));
            } catch (ParserConfigurationException ex) {
                AppLogger.error(ex);
            } catch (SAXException ex) {
                AppLogger.error(ex);
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
        }
    }
    /**
     * Remove a listener from the collection of listeners. If the given listener has
     * not been registered, it will be ignored silently.
     * @param aListener Listener to remove.
     */
    public void removeListener(VolumeListener aListener) {
        synchronized (listeners) {
            listeners.remove(aListener);
        }
    }
    /**
     * Store the label and bookmark metadata in the header extension so that it
     * can be saved out to disk.
     * @param version Version of the image metadata that is being exported.
     * @see Metadata#writeMetadata(String, Volume)
     * @throws UnsupportedEncodingException UTF-8 encoding is unsupported. Should not happen.
     * @throws ParserConfigurationException Saved XML structure cannot be created.
     * @throws TransformerException Error serializing XML data.
     */
    public void saveLabelData(String version) throws UnsupportedEncodingException,
            ParserConfigurationException, TransformerException {
        // Writes labels and bookmarks as a NIFTI-style extension: a 4-byte size, a 4-byte zero,
        // then the UTF-8 text, padded to a multiple of 16. Example: 100 bytes of text gives 108,
        // padded to 112. An exact multiple of 16 still gains 16 more bytes. With neither labels
        // nor bookmarks, the existing extension is kept.
        if (labels.hasData() || bookmarks.size() > 0) {
            boolean isLittleEndian = getImageType().isLittleEndian();
            byte[] labelData = Metadata.writeMetadata(version, this).getBytes("utf-8");
            int extSize = 0;
            if (labelData != null) {
                extSize += labelData.length;
                extSize += 8;
                int diffIntegral = 16 - (extSize % 16);
                extSize += diffIntegral;
                byte[] extensionData = null;
                if (extSize > 0) {
                    extensionData = new byte[extSize];
                    ByteBuffer extensionBuf = ByteBuffer.wrap(extensionData);
                    // Size and code use the image byte order, so they match the header that
                    // writeFiles prefixes them to.
                    extensionBuf.order(isLittleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    extensionBuf.putInt(extSize);
                    extensionBuf.putInt(0);
                    extensionBuf.put(labelData);
                }
                setExtension(extensionData);
            }
        }
    }
    /**
     * Indicates the image buffer should be interpreted as an integer buffer, without
     * data scaling.
     */
    public void setAsNativeIntegerBuffer() {
        // The voxel value object and the image must both switch, so reads and writes agree on the
        // buffer type.
        voxelValue.setAsNativeIntegerType();
        image.setAsNativeIntegerType();
    }
    /**
     * Does nothing; there is only one transform.
     * @param num Ignored.
     * @deprecated
     */
    @Deprecated
    public void setCurrentIndexTransform(int num) {
    }
    /**
     * Method for changing the active series point.
     * @param point Series point to keep at the 'active' level.
     */
    @Override
    public void setCurrentSeriesPoint(int point) {
        setCurrentTimepoint(point);
    }
    public boolean isCompressed() {
        return header.getImageType().isCompressed();
    }
    /**
     * Set the current series point based on a time value.
     * @param seconds Time from which to find the series point, clamped to the
     * available series points.
     */
    public void setCurrentTimepoint(double seconds) {
        // Seconds to index: seconds / unit multiplier / TR, rounded half up. TR 2 with multiplier
        // 1 maps 5 s to 2.5, which rounds to 3. The result is clamped to 0..timepoints-1.
        int index = (int) Math.round(
                seconds / header.getVoxelDimensions().getTemporalUnitMultiplier()
                / header.getVoxelDimensions().getTR());
        if (index < 0) {
            index = 0;
        } else if (index >= header.getImageDimensions().getTimepoints()) {
            index = header.getImageDimensions().getTimepoints() - 1;
        }
        setCurrentTimepoint(index);
    }
    /**
     * Set the current series point at which this volume gets coordinate data
     * from. Values out of range are ignored.
     * @param value Series point to retrieve data from.
     */
    public void setCurrentTimepoint(int value) {
        // Out-of-range values are ignored without notifying listeners.
        if (value >= 0 && value < getNumTimepoints()) {
            currentTimepoint = value;
            notifyListenersTimepointChange();
        }
    }
    /**
     * Does nothing; there is only one transform.
     * @deprecated
     * @param num Ignored.
     */
    @Deprecated
    public void setCurrentWorldTransform(int num) {
        setCurrentIndexTransform(num);
    }
    /**
     * Set the current display range of the image without affecting the image range.
     */
    public void setDisplayValues(double max, double min) {
        header.setDisplayMaxMin(max, min);
    }
    public void setExtension(byte[] ext) {
        extension = ext;
    }
    public void setForceDisplayIndex(boolean forceDisplayIndex) {
        this.forceDisplayIndex = forceDisplayIndex;
    }
    public void setForceDisplayWorld(boolean forceDisplayWorld) {
        this.forceDisplayWorld = forceDisplayWorld;
    }
    /**
     * Makes doReadFiles load on a separate thread even for NIFTI.
     */
    public void setForceLoadInThead(boolean forceLoadInThread) {
        this.forceLoadInThread = forceLoadInThread;
    }
    /**
     * Set the header and image data of this volume and build the volume.
     * @param header Metadata structure data describing the loaded volume.
     * @param compression Whether or not the image data is under compression.
     * @param buffer Image data that is to be internalized in the volume, or null
     * to allocate empty buffers.
     * @throws InvalidHeaderException If the header doesn't have the required fields.
     */
    public void setHeader(Header header, boolean compression, ByteBuffer[] buffer)
            throws InvalidHeaderException {
        this.header = header;
        this.image = new Image();
        image.setUser(this);
        header.getImageType().setCompressionType(
                (!header.getImageType().isCompressed() && !compression) ? 0 : 1);
        volumeSizeVoxels = header.getVolumeSizeVoxels();
        if (buffer != null) {
            image.setBuffers(buffer);
        } else {
            // Empty buffers, one per timepoint: native bytes per voxel when read-only, otherwise
            // 4. A 64×64×30 volume of 2-byte data gives 245760 bytes read-only or 491520 bytes
            // otherwise.
            ByteBuffer[] buffers = new ByteBuffer[header.getImageDimensions().getTimepoints()];
            for (int ctr = 0; ctr < buffers.length; ctr++) {
                buffers[ctr] = Image.makeBuffer(volumeSizeVoxels * (readOnly ? header.getImageType().getNumBytesPerVoxel() : 4));
            }
            image.setBuffers(buffers);
        }
        buildVolume();
    }
    /**
     * Assign a string identification to this volume.
     * @return Returns the ImageDescription title, or the name of the description
     * file or image file without extension, or "Volume" if none of them is available.
     */
    @Override
    public String toString() {
        // The title is computed once and cached; preload resets it. The fallbacks, in order, are
        // the description title, the description file name, the image file name and then "Volume".
        if (this.title == null) {
            title = header.getImageDescription().getTitle();
            if (StringUtils.isBlank(title)) {
                URI uri = header.getImageDescription().getFile();
                if (uri != null) {
                    title = FileUtilities.removeExtension(FileUtilities.getName(uri));
                }
            }
            if (StringUtils.isBlank(title)) {
                URI uri = header.getImageFile();
                if (uri != null) {
                    title = FileUtilities.removeExtension(FileUtilities.getName(uri));
                }
            }
            if (StringUtils.isBlank(title)) {
                title = "Volume";
            }
        }
        return title;
    }
    /**
     * Set the header to dirty. Note that modifying the interior objects (e.g. by
     * getting a link) and changing values there will not trigger this.
     */
    public void setHeaderAsDirty() {
        setHeaderDirty(true);
    }
    /**
     * Set the image to dirty. Note that modifying the interior objects (e.g. by
     * getting a link) and changing values there will not trigger this.
     */
    public void setImageAsDirty() {
        setImageDirty(true);
    }
    /**
     * Set the text of the image description.
     * @param text New image description value.
     */
    public void setImageDescription(String text) {
        header.setImageDescription(text);
        setHeaderDirty(true);
    }
    /**
     * Manually set the image dirty flag.  This will fire listeners once the
     * volume is initialized.
     * @param dirty Whether the image is dirty.
     */
    public void setImageDirty(boolean dirty) {
        this.imageIsDirty = dirty;
        if (initialized) {
            notifyListenersChange();
        }
    }
    public void setImageFileName(String string) {
        // A bare name keeps the directory of the current image file, an absolute path replaces
        // it; the current image URI must be a local file.
        header.setImageFile(new File(header.getImageFile()).toPath().resolveSibling(string).toFile());
    }
    public void setImageOffset(int val) {
        header.getImageDimensions().setImageOffset(val);
    }
    /**
     * Sets a specific string for any given index value within the label model.
     * @param index Index to assign text to in the label model.
     * @param label String to assign to the given index.
     */
    public void setLabel(int index, String label) {
        setLabel(index, label, true);
    }
    /**
     * Sets a specific string for any given index value within the label model.
     * @param index Index to assign text to in the label model.
     * @param label String to assign to the given index.
     * @param notify Whether to signal that the label changed.
     */
    public void setLabel(int index, String label, boolean notify) {
        // With notify false, several labels can be set before one labelChanged call.
        labels.setLabel(index, label);
        if (notify) {
            labelChanged();
        }
    }
    public void setLabelData(byte[] data) {
        labels.setData(data);
        labelChanged();
    }
    /**
     * Set the listener to inform when the labels change.
     * @param labelListener Listener for label changes.
     */
    public void setLabelListener(LabelListener labelListener) {
        this.labelListener = labelListener;
    }
    /**
     * Set/Unset the volume as involved in a cumbersome operation.
     * @param operationInProgress Boolean which notifies interested objects of the
     * operation status.
     */
    public void setOperationInProgress(boolean operationInProgress) {
        this.operationInProgress = operationInProgress;
    }
    /**
     * Method to use to set the image origin in the volume's header.
     * @param coor Origin of the image header in index coordinates.
     */
    @Override
    public void setOrigin(Coordinate coor) {
        // The coordinate is given in the current orientation and stored in native header order.
        // The loaded transform keeps its matrix.
        Coordinate origin = header.getOrigin();
        origin.setValues(orientation.convertCoordinateInverse(coor));
        resetTransforms(false);
        setHeaderDirty(true);
    }
    /**
     * Mutator for progress bar visual buddy.
     * @param aListener Progress bar to associate with this instance.
     */
    public void setProgressBarListener(ProgressBarListener aListener) {
        this.pbListener = aListener;
        image.setProgressBarListener(aListener);
    }
    /**
     * Set whether the volume is loaded read-only.
     * @param readOnly Whether the volume is read-only.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    /**
     * Set the index of which coordinate space should be used when processing.
     * Only applies to NIFTI data.
     * @param val 0 for default, 1 for qform, 2 for sform.
     */
    public void setSelectedCoordinateSpaceTransform(int val) {
        // Only NIFTI headers react. For other formats the call changes nothing, not even the
        // stored index. 0 rebuilds the default sform from the orientation string, 1 takes the
        // qform (transforms[0]) and 2 takes the sform (transforms[1]). Each also replaces the
        // header origin.
        if (header.isNIFTI()) {
            coordSpaceIndex = val;
            double[][] xform = (double[][]) null;
            NIFTI nifti = header.getNIFTIObject();
            //  because interior data gets messed around with, set it to an original
            //  copy then do the operation
            if (coordSpaceIndex == 0) {
                // The original origin is restored first because choosing a qform or sform earlier
                // overwrote the header origin.
                Coordinate originalOrigin = header.getOriginOriginal();
                if (originalOrigin != null) {
                    header.getOrigin().setValues(originalOrigin);
                }
                Coordinate origin = getOriginNative();
                VoxelDimensions vd = header.getVoxelDimensions();
                xform = Orientation.convertNEMAToNiftiSForm(
                        getOrientationString(), origin.xDbl, origin.yDbl, origin.zDbl,
                        (float) vd.getColSize(true),
                        (float) vd.getRowSize(true),
                        (float) vd.getSliceThickness(true));
            } else if (coordSpaceIndex == 1) {
                ImageTransform[] xforms = nifti.getTransforms();
                xform = xforms[0].getMatrixCopy();
                header.getOrigin().setValues(((SimpleTransform) xforms[0]).getOrigin());
            } else if (coordSpaceIndex == 2) {
                ImageTransform[] xforms = nifti.getTransforms();
                xform = xforms[1].getMatrixCopy();
                header.getOrigin().setValues(((SimpleTransform) xforms[1]).getOrigin());
            }
            // Jama's inverse throws a RuntimeException for a singular matrix; in that case the
            // identity is used.
            Matrix mat = new Matrix(xform);
            try {
                mat = mat.inverse();
            } catch (Exception ex) {
                AppLogger.info(ex);
                mat = new Matrix(Transform.IDENTITY.getArrayCopy());
            }
            // The orientation transform must be updated before updateWorldMat copies it into the
            // other transforms.
            updateOrientationTransform(mat);
            updateWorldMat();
        }
    }
    /**
     * Temporarily force nearest neighbor interpolation on the transforms.
     * @param force Whether to use nearest neighbor values for any interpolation.
     */
    public void setTemporaryForceNearestNeighbor(boolean force) {
        transform.setTemporaryForceNearestNeighbor(force);
        transformWorld.setTemporaryForceNearestNeighbor(force);
    }
    /**
     * Limits the header to a range of series points of the original image. See
     * {@link #setTimeseriesToSingleVolume(int, int) setTimeseriesToSingleVolume(int, int)}.
     * @param minIndex First series point to load.
     * @param maxIndex Last series point to load.  Must be >= minIndex.
     * @param fullRange Number of timepoints in the original image volume.
     */
    public void setTimeseriesToMultipleVolumes(int minIndex, int maxIndex, int fullRange) {
        seriesOffset = minIndex;
        // Inclusive count: 3..5 gives 3 points.
        seriesOffsetRange = (maxIndex - minIndex) + 1;
        seriesOffsetOriginalRange = fullRange;

        ImageType it = header.getImageType();
        int numBytesPerVoxel = it.getNumBytesPerVoxel();
        ImageDimensions id = header.getImageDimensions();
        id.setTimepoints((maxIndex - minIndex) + 1);
        int offset = id.getImageOffset();
        int volOffset = (minIndex * id.getNumVoxelsVolume()) * numBytesPerVoxel;
        id.setImageOffset(offset + volOffset);

        ImageRange ir = header.getImageRange();
        ir.setImageMax(0);
        ir.setImageMin(0);
    }
    /**
     * Limits the header to a single series point of the original image: the
     * image offset is moved to that series point, the number of timepoints is
     * set to 1 and the image range is reset.
     * @param volIndexToRead Series point to load.
     * @param fullRange Number of timepoints in the original image volume.
     */
    public void setTimeseriesToSingleVolume(int volIndexToRead, int fullRange) {
        seriesOffset = volIndexToRead;
        seriesOffsetRange = 1;
        seriesOffsetOriginalRange = fullRange;

        ImageType it = header.getImageType();
        int numBytesPerVoxel = it.getNumBytesPerVoxel();
        ImageDimensions id = header.getImageDimensions();
        id.setTimepoints(1);
        int offset = id.getImageOffset();
        int volOffset = (volIndexToRead * id.getNumVoxelsVolume()) * numBytesPerVoxel;
        id.setImageOffset(offset + volOffset);


        ImageRange ir = header.getImageRange();
        ir.setImageMax(0);
        ir.setImageMin(0);
    }
    /**
     * Define the object that uses this volume.
     * @param user Reference to the user of this image volume.
     */
    public void setUser(VolumeUser user) {
        this.user = user;
        image.setUser(this);
    }
    /**
     * Stop loading image data in the background.
     */
    public void stopBackgroundLoading() {
        if (this.image != null) {
            this.image.setBackgroundLoading(false);
        }
    }
    /**
     * Determine if the loaded format supports selecting a subset of the series.
     * @return Whether the header is NIFTI or AVW.
     */
    public boolean supportsTimeseriesSelection() {
        return header.isNIFTI() || header.isAVW();
    }
    /**
     * Store the image range and its offsets in the header.
     * @param range Information describing the image values and their corresponding
     * offsets in the image.
     */
    public void updateMaxMin(Range range) {
        header.setImageMaxMin(
                range.getMax(), range.getMin());
        header.setImageMaxMinOffsets(
                range.getMaxOffset(), range.getMinOffset());
        // The binary flag is refreshed by every range update.
        this.binary = range.isBinary();
    }
    /**
     * Store the image range and notify listeners.
     * @param source Object calculating this range. This is so updaters can identify
     * their own calls.
     * @param range Information describing the image values and their corresponding
     * offsets in the image.
     */
    public void updateMaxMin(Object source, Range range) {
        updateMaxMin(source, range, false);
    }
    /**
     * Store the image range and, if a source is given, notify listeners.
     * @param source Object calculating this range. This is so updaters can identify
     * their own calls.
     * @param range Information describing the image values and their corresponding
     * offsets in the image.
     * @param sameThread Whether listeners should handle the update on the same thread.
     */
    public void updateMaxMin(Object source, Range range, boolean sameThread) {
        updateMaxMin(range);
        // A null source stores the range without notifying listeners.
        if (source != null) {
            notifyListenersRangeUpdate(source, sameThread);
        }
    }
    /**
     * Set the real-world maximum and minimum data values.
     * @param imageMax Maximum scalar intensity value of the volume data.
     * @param imageMin Minimum scalar intensity value of the volume data.
     */
    public void updateMaxMin(double imageMax, double imageMin) {
        this.header.setImageMaxMin(imageMax, imageMin);
    }
    /**
     * Record the index of the last loaded volume and notify listeners.
     * @param volIndex Index of the volume just loaded.
     */
    @Override
    public void volumeDataLoaded(int volIndex) {
        // Records the index of the most recent volume; getNumLoadedVolumes adds one.
        loadedVolumes = volIndex;
        notifyListenersDataLoaded(volIndex);
    }
    //  message that an operation on the volume has completed
    public void volumeOperationCompleted() {
        volumeOperationCompleted(null);
    }
    //  message that an operation on the volume has completed
    public void volumeOperationCompleted(String des) {
        setImageDirty(true);
        notifyListenersVolumeChange(false);
        notifyListenersOperationCompleted(true, this);
    }
    /**
     * Writes a NIFTI file with the data scales and, for smallImage, the type adjusted. The range
     * is taken from the whole series.
     */
    public void writeAsNiftiFast(File file, boolean smallImage)
            throws VolumeIOException, IOException, InvalidHeaderException, CloneNotSupportedException {
        NIFTI nifti = new NIFTI();
        ImageType it = null;
        ImageType itOld = (ImageType) getImageType().clone();
        if (smallImage && itOld.getNumBytesPerVoxel() > 1) {
            it = new ImageType(1, 3, 8, true);
        } else {
            it = (ImageType) getImageType().clone();
        }
        Range op = findRangeSeries();
        boolean hasGlobalDataScales = hasGlobalDataScale();
        boolean applyDataScales = !hasGlobalDataScales;
        // Fitting is needed when per-slice scales are baked in for a type other than byte type 4,
        // or when the output type differs from the source type.
        boolean fitPrecision = (!hasGlobalDataScales && it.getByteType() != 4) || !itOld.equals(it);
        ImageDimensions id = (ImageDimensions) getImageDimensions().clone();
        // 352 is the NIFTI-1 single-file data start: the 348-byte header plus the 4-byte extension
        // flag.
        id.setImageOffset(352);
        VoxelDimensions vd = (VoxelDimensions) getVoxelDimensions().clone();
        ImageRange ir = (ImageRange) getImageRange().clone();
        // Without global scales the per-slice scales go into the data, so the header receives
        // slope 1 and intercept 0 for every slice.
        if (applyDataScales) {
            ir.setGlobalDataScaleSlope(id.getSlices() * id.getTimepoints(), 1f);
            ir.setGlobalDataScaleIntercept(id.getSlices() * id.getTimepoints(), 0f);
        }
        if (fitPrecision) {
            doFitPrecision(false, false, it, id, op.getMax(), op.getMin(), ir);
        }
        ImageDescription in = (ImageDescription) getImageDescription().clone();
        byte[] headerData = nifti.writeHeader(id, vd, it, ir, in, true, header.getOrigin(), orientation.getOrientation(),
                null, file, file, null, null);
        image.doWriteWorkBufferToFile(
                file, headerData, this,
                voxelValue, null, -1, false,
                false, false,
                false,
                getOrientationString(), null, id,
                getImageBounds(), getXSize(), getYSize(), getZSize(),
                1, getTR(), it, true,
                applyDataScales, false,
                false, -1, false, false,
                false, false, -1.0f,
                false, fitPrecision, false,
                false, false, 0, false,
                true, true, true);
    }
    /**
     * Write the current buffers to file.
     * @param headerFile Location of the header to write.
     * @param sameThread Do the write with the current thread.
     * @throws InvalidHeaderException
     * @throws VolumeIOException
     */
    public void writeFiles(File headerFile, boolean sameThread)
            throws InvalidHeaderException, VolumeIOException {
        WritableHeader writableHeader = null;
        if (header.getReadable() instanceof WritableHeader) {
            writableHeader = (WritableHeader) header.getReadable();
        }
        if (writableHeader == null) {
            throw new InvalidHeaderException("This header format cannot be written!");
        }
        findRangeSeries();
        // Data that no longer fits the stored type is rewritten through writeFilesAs. That call
        // writes with fitted data scales under the same plugin name, keeps the current
        // orientation, origin and bounds, and writes on the current thread.
        if (needsFitPrecision()) {
            writeFilesAs(headerFile, getImageType(), 0, getOrientationString(), getOrigin(),
                    true, writableHeader.getPluginName(), true,
                    false, null, false, -1, false, true,
                    false, false, -1.0, false,
                    true, false, getImageBounds(), getXSize(), getYSize(),
                    getZSize(), 1f, true);
        } else {
            File imageFile = new File(header.getImageFile());
            byte[] headerArray = null;
            updateHeaderTransformData(false, false);
            int totalHeaderSize = 0;
            // The NIFTI extension (labels, bookmarks) follows the header directly, so the image
            // offset grows by its length.
            if (extension != null && getReadableHeader() instanceof NIFTI) {
                totalHeaderSize = ((NIFTI) writableHeader).getHeaderSize() + extension.length;
                header.getImageDimensions().setImageOffset(totalHeaderSize);
            }
            try {
                headerArray = writableHeader.writeHeader(
                        header.getImageDimensions(), header.getVoxelDimensions(),
                        header.getImageType(), header.getImageRange(), header.getImageDescription(),
                        header.getImageType().isCompressed(), header.getOrigin(), header.getOrientationString(),
                        null, headerFile, imageFile, image.getWorkBuffers(),
                        user != null ? user.getTempDir() : null);
            } catch (Exception ex) {
                throw new VolumeIOException(ex);
            }
            // A null header array with a clean image means nothing needs writing. Listeners are
            // still told the save succeeded.
            boolean writeImage = imageIsDirty || headerArray != null;
            if (writeImage) {
                if (extension != null && getReadableHeader() instanceof NIFTI) {
                    headerArray = NIFTI.setNiftiHeaderExtensionFlag(headerArray);
                    byte[] headerArrayNew = new byte[totalHeaderSize];
                    System.arraycopy(headerArray, 0, headerArrayNew, 0, headerArray.length);
                    System.arraycopy(extension, 0, headerArrayNew, headerArray.length, extension.length);
                    headerArray = headerArrayNew;
                }
                // The header bytes, including any extension, are written together with the image
                // data.
                image.writeWorkBufferToFile(imageFile, voxelValue, header.getImageDimensions(), header.getImageType(), headerArray, true, sameThread);
                // if this was a multi-file format, delete the extra files
                if (header.isMultiFileFormat()) {
                    URI[] multiFile = header.getMultiImageFiles();
                    for (URI element : multiFile) {
                        if (FileUtilities.uriIsFile(element)) {
                            FileUtilities.delete(new File(element));
                        }
                    }
                    header.unsetMultiFileFormat();
                }
            } else {
                notifyListenersSaved(this, true, false, null, null, false, sameThread);
            }
            setHeaderDirty(false);
            setImageDirty(false);
        }
    }
    /**
     * Write the image volume out to image and header files. Unless sameThread is
     * set, the image data may be written on an additional working thread, so
     * output may not be complete when this method returns.
     * @param headerFile Header file reference to hold the volume information.
     * @param itNew Image type to put the volume information to.
     * @param transformIndex Index of the transform to apply plus one. 0 means no
     * transform, a negative value an inverse transform.
     * @param orientationStringVal Orientation with which to store the volume information,
     * or null for the current orientation.
     * @param worldOrigin Origin of the image.
     * @param overwrite Whether the save is to overwrite the existing volume.
     * @param otherFormatName Name of the format to save the image data as.
     * @param applyDataScalesVal Whether to apply data scaling factors to the volume
     * information.
     * @param worldMode Whether to save the volume in world mode.
     * @param clusterFilter Cluster filter to apply to the image volume, or null
     * for no filtering.
     * @param mmMode Whether the overlay uses an MM based mode.
     * @param overlayTransform Which transform to use when applying filtering to
     * an overlay.
     * @param nearestNeighbor Whether to use nearest neighbor interpolation.
     * @param trilinear Whether to use trilinear interpolation.
     * @param sync Whether to use sync interpolation.
     * @param useThreshold Whether to threshold the data.
     * @param threshold Value to threshold the data on.
     * @param useMix Whether to use a mix for the overlay instead of threshold.
     * @param fitPrecision Whether to fit the data precision to the destination image.
     * @param maintainZero Whether to ensure that zero keeps a zero value when
     * fitting the precision.
     * @param ib Bounding box limiting the image extents.
     * @param resliceX Voxel size along X of the output image.
     * @param resliceY Voxel size along Y of the output image.
     * @param resliceZ Voxel size along Z of the output image.
     * @param resliceT Multiplier of the TR for the output image.
     * @param sameThread Whether to write the image data on the current thread.
     * @throws InvalidHeaderException
     * @throws VolumeIOException
     * @see Image#doWriteWorkBufferToFile(File, byte[], Volume, VoxelValue, ClusterFilter, int, boolean, boolean, boolean, boolean, String, Coordinate, ImageDimensions, ImageBounds, double, double, double, double, double, ImageType, boolean, boolean, boolean, boolean, int, boolean, boolean, boolean, boolean, double, boolean, boolean, boolean, boolean, boolean, int, boolean, boolean, boolean, boolean)
     */
    public void writeFilesAs(File headerFile, ImageType itNew, int transformIndex,
                             String orientationStringVal,
                             Coordinate worldOrigin,
                             boolean overwrite, String otherFormatName, boolean applyDataScalesVal,
                             boolean worldMode,
                             ClusterFilter clusterFilter,
                             boolean mmMode, int overlayTransform,
                             boolean nearestNeighbor, boolean trilinear, boolean sync,
                             boolean useThreshold, double threshold,
                             boolean useMix, boolean fitPrecision, boolean maintainZero,
                             ImageBounds ib, double resliceX, double resliceY, double resliceZ, double resliceT,
                             boolean sameThread)
            throws InvalidHeaderException, VolumeIOException {
        WritableHeader writableHeader = header.getWritableHeader(otherFormatName);
        if (writableHeader == null) {
            throw new InvalidHeaderException("Could not find that format!");
        }
        // Format names are matched exactly and are case-sensitive. NIFTI and NIFTI-2 put header
        // and image in the same file.
        boolean isNIFTI = otherFormatName.equals("NIFTI");
        boolean isNIFTI2 = otherFormatName.equals("NIFTI-2");
        boolean isWorldMode = worldMode;
        boolean isOverlayMode = (clusterFilter != null);
        File imageFile = writableHeader.formatImageFile(headerFile);
        //  NIFTI headers & images are both save in the header/nii file
        if (isNIFTI || isNIFTI2) {
            imageFile = new File(headerFile.getParent(), headerFile.getName());
        }
        boolean orientationChanged = false;
        String orientationString = orientationStringVal;
        if (orientationString == null) {
            orientationString = getOrientationString();
        }
        // Compared before header.setOrientation below, so this reflects a real change. This local
        // shadows the orientationChanged field and does not update it.
        orientationChanged = !orientationString.equals(header.getOrientationString());
        header.setOrientation(orientationString);
        resetTransforms(false);
        ImageDimensions id = header.getImageDimensions();
        ImageDimensions idOld = null;
        try {
            // Snapshot of the dimensions before the origin, crop and permutation changes. The
            // writer receives it as idOld to read the source layout. It stays null if cloning
            // fails.
            idOld = (ImageDimensions) id.clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        VoxelDimensions vd = header.getVoxelDimensions();
        ImageType it = header.getImageType();
        header.setImageFile(imageFile);
        // The origin before the crop and reslice below, which the NIFTI forms move from.
        Coordinate originBefore = getOriginNative();
        // Must run before setImageByXYZ and setVoxelByXYZ, while id and the orientation still hold
        // the source geometry. The ratios are source size / output size.
        updateHeaderOrigin(orientationString, id,
                ib,
                getXSize() / resliceX, getYSize() / resliceY,
                getZSize() / resliceZ);
        orientation.setImageByXYZ(ib.getMaxX() - ib.getMinX() + 1,
                ib.getMaxY() - ib.getMinY() + 1,
                ib.getMaxZ() - ib.getMinZ() + 1);
        orientation.setVoxelByXYZ(resliceX, resliceY, resliceZ);

        // orientation.getOrientation() still returns the source string here, so the dimensions and
        // sizes are permuted from source order to output order.
        updateHeaderOrientationContingentInfo(orientationString, id, vd);
        // The q-form and s-form of a NIFTI image move with its voxels, so they keep their world
        // position.
        if (writableHeader instanceof NIFTI) {
            ((NIFTI) writableHeader).moveForms(orientationString, originBefore, header.getOrigin(), vd);
        }
        id.setImageOffset(0);
        ImageType itOld = null;
        try {
            itOld = (ImageType) it.clone();
        } catch (CloneNotSupportedException ex) {
            AppLogger.error(ex);
        }
        //  modify the image type with the value entered by user
        it.setValues(itNew);
        it.setCompressionType(itNew.getCompressionType());
        double oldTR = vd.getTR();
        // A TR of 0 is treated as 1 so that resliceT still gives a usable output TR: resliceT 2
        // with TR 0 gives 2.
        if (oldTR == 0) {
            oldTR = 1;
        }
        vd.setTR(resliceT * oldTR);
        volumeSizeVoxels = header.getVolumeSizeVoxels();
        //  if the save is outside the bounds of the image, move it back to one series point
        int timepoints = (ib.getMaxT() - ib.getMinT()) + 1;
        if (timepoints < 1) {
            timepoints = 1;
            ib.setRangeT(0, 0);
        }
        id.setTimepoints(timepoints);
        boolean applyDataScales = applyDataScalesVal;
        // Per-slice slopes and intercepts are indexed by slice position. When the slice order
        // changes they can no longer follow the data, so they are baked into the voxels instead.
        if (orientationChanged
                && (!header.getImageRange().hasGlobalDataScaleSlope()
                || !header.getImageRange().hasGlobalDataScaleIntercept())) {
            applyDataScales = true;
        }
        // fixPrecision applies only to integer-to-integer saves of the same width below 4 bytes
        // with data scales kept. In that case doFitPrecision shifts intercepts instead of
        // refitting.
        boolean fixPrecision = (!applyDataScales
                && itOld.isInteger() && itNew.isInteger()
                && itNew.getNumBytesPerVoxel() == itOld.getNumBytesPerVoxel()
                && itOld.getNumBytesPerVoxel() < 4);
        // Once scales are baked into the data, the header gets default scales for every slice of
        // every timepoint.
        if (applyDataScales) {
            header.setGlobalDefaultDataScales(id.getSlices() * id.getTimepoints());
        }
        if (fitPrecision) {
            doFitPrecision(maintainZero, fixPrecision, itNew, id, getImageMax(), getImageMin(), header.getImageRange());
        }
        // Overlay output is written with a display range taken from the type width (mix mode) or
        // 0..0, and with identity data scales.
        if (isOverlayMode) {
            if (useMix) {
                if (it.getNumBytesPerVoxel() == 1) {
                    header.setDisplayMaxMin(127.0, 0);	//Byte.MAX_VALUE
                } else if (it.getNumBytesPerVoxel() == 2) {
                    header.setDisplayMaxMin(Short.MAX_VALUE, 0);
                } else if (it.getNumBytesPerVoxel() == 4) {
                    header.setDisplayMaxMin(Integer.MAX_VALUE, 0);
                }
            } else {
                header.setDisplayMaxMin(0, 0);
            }
            header.getImageRange().setGlobalDataScaleSlope(id.getSlices() * id.getTimepoints(), 1f);
            header.getImageRange().setGlobalDataScaleIntercept(id.getSlices() * id.getTimepoints(), 0f);
        }
        //clear out transform data for NIFTI if filtering world mode
        updateHeaderTransformData(isNIFTI || isNIFTI2, isWorldMode);
        // For NIFTI with an extension, the image starts after the format header plus the extension
        // bytes; without one the offset is 0.
        int totalHeaderSize = 0;
        if (extension != null && (isNIFTI || isNIFTI2)) {
            totalHeaderSize = ((NIFTI) writableHeader).getHeaderSize() + extension.length;
        }
        //  image data starts after the header and any extension
        header.getImageDimensions().setImageOffset(totalHeaderSize);
        byte[][] seriesArray = (byte[][]) null;
        try {
            // Formats that write one file per series point return one header per point here.
            // Plugins built against an older interface fail with AbstractMethodError or
            // NoSuchMethodError; these are logged and fall through to the single-header path.
            seriesArray = writableHeader.writeSeriesHeaders(
                    header.getImageDimensions(), header.getVoxelDimensions(),
                    header.getImageType(), header.getImageRange(), header.getImageDescription(),
                    itNew.isCompressed(), header.getOrigin(), header.getOrientationString(),
                    null, headerFile, imageFile, image.getWorkBuffers(),
                    user != null ? user.getTempDir() : null);
        } catch (AbstractMethodError err) {
            AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
        } catch (NoSuchMethodError err) {
            AppLogger.warn("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
        } catch (Exception ex) {
            AppLogger.error(ex);
            throw new VolumeIOException(ex);
        }
        //  fall back to a single header when no series headers were written
        byte[] headerArray = null;
        // No series headers were produced (none, an empty result or a plugin error), so one header
        // covers the whole output.
        if (CollectionUtilities.isEmpty(seriesArray)) {
            try {
                headerArray = writableHeader.writeHeader(
                        header.getImageDimensions(), header.getVoxelDimensions(),
                        header.getImageType(), header.getImageRange(), header.getImageDescription(),
                        itNew.isCompressed(), header.getOrigin(), header.getOrientationString(),
                        null, headerFile, imageFile, image.getWorkBuffers(),
                        user != null ? user.getTempDir() : null);
            } catch (Exception ex) {
                throw new VolumeIOException(ex);
            }
        }
        // transformIndex is the transform index plus one: 0 means no transform, a negative value
        // means inverse. The writers receive transformIndex - 1, so 0 becomes -1.
        boolean isUsingTransform = transformIndex != 0;
        boolean isInverseTransform = transformIndex < 0;
        boolean isOverlayMMmode = isOverlayMode && mmMode;
        int overlayMMtransform = overlayTransform;
        double tr = resliceT * oldTR;
        //  plugin will determine if the image buffer will be written this way
        //  it assumes all appropriate header information has been handled
        boolean pluginWillWriteImageFile = writableHeader.willWriteImage();
        if (pluginWillWriteImageFile) {
            if (user != null) {
                notifyListenersSaved(this, true, true, null, null, false, false);
            }
        } else if (CollectionUtilities.isNotEmpty(seriesArray)) {
            //  iterate through the series point volumes and convert to individual volumes
            if (sameThread) {
                doWriteSeries(imageFile, seriesArray,
                        ib,
                        clusterFilter,
                        transformIndex,
                        isUsingTransform,
                        isWorldMode,
                        isInverseTransform,
                        orientationChanged,
                        orientationString,
                        worldOrigin, idOld,
                        resliceX, resliceY, resliceZ, resliceT,
                        tr, it,
                        overwrite,
                        applyDataScales,
                        isOverlayMode,
                        isOverlayMMmode,
                        overlayMMtransform,
                        nearestNeighbor,
                        trilinear, sync,
                        useThreshold, threshold,
                        useMix, fitPrecision,
                        maintainZero, fixPrecision, id.getImageTrailer());
                imageSaved(true, true, null, (clusterFilter != null ? clusterFilter.getVolume() : null), false, sameThread);
            } else {
                writeSeries(imageFile, seriesArray,
                        ib,
                        clusterFilter,
                        transformIndex,
                        isUsingTransform,
                        isWorldMode,
                        isInverseTransform,
                        orientationChanged,
                        orientationString,
                        worldOrigin, idOld,
                        resliceX, resliceY, resliceZ, resliceT,
                        tr, it,
                        overwrite,
                        applyDataScales,
                        isOverlayMode,
                        isOverlayMMmode,
                        overlayMMtransform,
                        nearestNeighbor,
                        trilinear, sync,
                        useThreshold, threshold,
                        useMix, fitPrecision,
                        maintainZero, fixPrecision, id.getImageTrailer());
            }
        } else {
            // The single-file writer takes the output TR through the voxel value object.
            voxelValue.setVariableTimingSize((float) tr);
            if (extension != null && (isNIFTI || isNIFTI2)) {
                // Sets the extension flag in the header bytes, then appends the extension so the
                // total matches the image offset set above.
                headerArray = NIFTI.setNiftiHeaderExtensionFlag(headerArray);
                byte[] headerArrayNew = new byte[totalHeaderSize];
                System.arraycopy(headerArray, 0, headerArrayNew, 0, headerArray.length);
                System.arraycopy(extension, 0, headerArrayNew, headerArray.length, extension.length);
                headerArray = headerArrayNew;
            }
            if (sameThread) {
                image.doWriteWorkBufferToFile(
                        imageFile, headerArray, this,
                        voxelValue, clusterFilter, transformIndex - 1,
                        isUsingTransform, isWorldMode, isInverseTransform,
                        orientationChanged, orientationString,
                        worldOrigin, idOld,
                        ib, resliceX, resliceY, resliceZ, resliceT,
                        tr, it,
                        overwrite,
                        applyDataScales,
                        isOverlayMode, isOverlayMMmode, overlayMMtransform,
                        nearestNeighbor, trilinear, sync,
                        useThreshold, threshold,
                        useMix, fitPrecision,
                        maintainZero, fixPrecision, false, id.getImageTrailer(),
                        false, false, false, sameThread);
            } else {
                image.writeWorkBufferToFile(
                        imageFile, headerArray, this,
                        voxelValue, clusterFilter, transformIndex - 1,
                        isUsingTransform, isWorldMode, isInverseTransform,
                        orientationChanged, orientationString,
                        worldOrigin, idOld,	ib, resliceX, resliceY, resliceZ, resliceT,
                        tr, it,
                        overwrite, applyDataScales,
                        isOverlayMode, isOverlayMMmode, overlayMMtransform,
                        nearestNeighbor, trilinear, sync,
                        useThreshold, threshold,
                        useMix, fitPrecision,
                        maintainZero, fixPrecision, id.getImageTrailer());
            }
        }
        // The dirty flags are cleared even when the data is still being written on another thread.
        setHeaderDirty(false);
        setImageDirty(false);
    }
    /**
     * Write the volume using a numeric header type.
     * @deprecated
     * @param headerFile save the image as this name and file type
     * @param headerType type of format from which to choose
     * @param otherFormatName Plugin name for the header, used for the other header type.
     * @param it Image type to save "headerFile" as
     * @param applyDataScales Apply any and all intercept/slope to the stored data
     * @param fitPrecision FORCE the output data precision to match the selected
     * image type; adjust the intercept/slope based on the original image min/max
     * and the output min/max
     * @throws InvalidHeaderException
     * @throws VolumeIOException
     */
    @Deprecated
    public void writeFilesAs(File headerFile, int headerType, String otherFormatName, ImageType it,
                             boolean applyDataScales, boolean fitPrecision)
            throws InvalidHeaderException, VolumeIOException {
        String formatName = null;
        if (headerType == 1) {
            formatName = "Analyze";
        } else if (headerType == 8) {
            formatName = "DES";
        } else if (headerType == 3) {
            formatName = "NIFTI";
        } else if (headerType == 1024) {
            formatName = otherFormatName;
        } else {
            formatName = "NIFTI";
        }
        writeFilesAs(headerFile, formatName, it, getOrientationString(), applyDataScales, fitPrecision, false);
    }
    /**
     * Write the volume in the given format without applying a transform.
     * @param headerFile save the image as this name and file type
     * @param formatName Plugin name for the header.
     * @param it Image type to save "headerFile" as
     * @param orientation orientation to write the file
     * @param applyDataScales Apply any and all intercept/slope to the stored data
     * @param fitPrecision FORCE the output data precision to match the selected
     * image type; adjust the intercept/slope based on the original image min/max
     * and the output min/max
     */
    public void writeFilesAs(File headerFile, String formatName, ImageType it,
                             String orientation, boolean applyDataScales, boolean fitPrecision)
            throws InvalidHeaderException, VolumeIOException {
        writeFilesAs(headerFile, formatName, it, orientation, applyDataScales, fitPrecision,
                false);
    }
    /**
     * Write the volume in the given format.
     * @param headerFile save the image as this name and file type
     * @param otherFormatName Plugin name for the header.
     * @param it Image type to save "headerFile" as
     * @param orientation orientation to write the file
     * @param applyDataScales Apply any and all intercept/slope to the stored data
     * @param fitPrecision FORCE the output data precision to match the selected
     * image type; adjust the intercept/slope based on the original image min/max
     * and the output min/max
     * @param useTransform Whether to apply the current index transform to the saved data
     * @throws InvalidHeaderException
     * @throws VolumeIOException
     */
    public void writeFilesAs(File headerFile, String otherFormatName, ImageType it,
                             String orientation, boolean applyDataScales, boolean fitPrecision, boolean useTransform)
            throws InvalidHeaderException, VolumeIOException {
        if (useTransform) {
            writeFilesAs(headerFile, it, getCurrentIndexTransformIndex() + 1,
                    orientation,
                    getOrigin(), true, otherFormatName, applyDataScales,
                    false,
                    null,
                    false, -1,
                    false, true, false,
                    false, 0, false,
                    fitPrecision, false,
                    getImageBounds(),
                    getXSize(), getYSize(), getZSize(), 1f,
                    true);
        } else {
            writeFilesAs(headerFile, it, 0,
                    orientation,
                    getOrigin(), true, otherFormatName, applyDataScales,
                    false,
                    null,
                    false, -1,
                    false, true, false,
                    false, 0, false,
                    fitPrecision, false,
                    getImageBounds(),
                    getXSize(), getYSize(), getZSize(), 1f,
                    true);
        }
    }
    protected long getNativeIntegerValueAtCoordinate(double xLoc, double yLoc, double zLoc, int seriesIndex) {
        return transformWorld.getNativeIntegerValueAtCoordinate(xLoc, yLoc, zLoc, seriesIndex);
    }
    protected long getNativeIntegerValueAtMM(double xLoc, double yLoc, double zLoc, int seriesIndex) {
        return transformWorld.getNativeIntegerValueAtMM(xLoc, yLoc, zLoc, seriesIndex);
    }
    protected double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double tLoc, int transformNum, boolean useTransform, boolean formatData, boolean forceNN, boolean forceLinear, boolean forceSync) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                return transform.getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, formatData, forceNN, forceLinear, forceSync);
            }
            return transformWorld.getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, formatData, forceNN, forceLinear, forceSync);
        }
        return 0;
    }
    protected double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, double tLoc, boolean formatData, boolean useTransform, int transformNum, boolean forceNN, boolean forceLinear, boolean forceSync) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                return transform.getValueAtMM(xLoc, yLoc, zLoc, tLoc, formatData, forceNN, forceLinear, forceSync);
            }
            return transformWorld.getValueAtMM(xLoc, yLoc, zLoc, tLoc, formatData, forceNN, forceLinear, forceSync);
        }
        return 0;
    }
    /**
     * Notify all attached listeners that the volumes transform has been modified.
     */
    protected void notifyListenersTransformChange() {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeTransformChanged(this);
            }
        }
    }
    /**
     * Order matters here. The Orientation is built from the header, and the header then takes back
     * its normalised orientation string. VoxelValue needs the orientation. The transforms need
     * both. validateOrigin needs the transforms, because setOrigin rebuilds them. The timepoint
     * count and label list come after that.
     */
    private void buildVolume() {
        clearOrientationChanged();
        orientation
                = new Orientation(
                header.getOrientationString(),
                header.getImageDimensions(),
                header.getVoxelDimensions(),
                header.getOrigin());
        header.setOrientation(orientation.getOrientation());
        voxelValue = new VoxelValue(image, header.getImageType(), header.getImageRange(), header.getImageDimensions(), orientation);
        if (header.isVariableVolumeTiming()) {
            voxelValue.setCumulativeTimes(header.getCumulativeTimes());
            voxelValue.setVolumeTimes(header.getVolumeTiming());
        }
        resetTransforms(true);
        // Re-selects the default NIFTI space on every build, which also replaces the origin with
        // the chosen form's origin.
        setSelectedCoordinateSpaceTransform(findDefaultCoordinateSpaceTransform());

        validateOrigin();

        // An origin outside the image lowers an orientation certainty of 2 to 1; other certainty
        // values are left alone.
        if (!header.getImageDimensions().inRange(getOrigin())
                && getOrientationCertainty() == 2) {
            header.setOrientationCertainty(1);
        }
        numTimepoints = header.getImageDimensions().getTimepoints();
        labels = new LabelList(numTimepoints, true);
        // Set last. On a first build, the dirty-flag changes made by validateOrigin above reach no
        // listener. On a rebuild (revert) the flag is already true and they do.
        initialized = true;
    }
    /**
     * World mode is wanted for NIFTI data with a qform or sform, unless validateOrigin had to
     * replace the origin.
     */
    public boolean needsWorldMode() {
        if (hadInvalidOrigin) {
            return false;
        }
        if (header.isNIFTI()) {
            NIFTI nifti = header.getNIFTIObject();
            if (nifti.getQFormCode() > 0) {
                return true;
            }
            if (nifti.getSFormCode() > 0) {
                return true;
            }
        }
        return false;
    }
    private void clearOrientationChanged() {
        orientationChanged = false;
    }
    /**
     * Sets the data scales so that the full image range fits the value range of the target type.
     * Exactly one of three strategies applies, checked in this order. With maintainZero, the slope
     * is symmetric around zero and the intercept is zero. With fixPrecision, only the per-slice
     * intercepts are shifted. Otherwise, slope and intercept are fitted so the type minimum maps
     * to imageMin. All global setters cover slices × timepoints entries.
     */
    private void doFitPrecision(boolean maintainZero, boolean fixPrecision,
            ImageType itNew, ImageDimensions id,
            double imageMax, double imageMin, ImageRange ir) {
        double typeUnsignedMax = itNew.getTypeMax(true);
        double typeUnsignedMin = itNew.getTypeMin(true);
        // Zero-preserving fit: the range is twice the larger of the positive and negative extents,
        // and the intercept stays 0, so a raw 0 still reads as 0. Example: max 500, min -200, type
        // range 65535 gives range 1000 and slope 1000 / 65535 ≈ 0.01526.
        if (maintainZero) {
            double imagePositive = 0;
            double imageNegative = 0;
            double imageRange = 0;

            if (imageMax > 0) {
                imagePositive = imageMax;
            }
            if (imageMin < 0) {
                imageNegative = Math.abs(imageMin);
            }
            if (imagePositive > imageNegative) {
                imageRange = imagePositive * 2;
            } else {
                imageRange = Math.abs(imageNegative) * 2;
            }

            double typeRange = typeUnsignedMax - typeUnsignedMin;
            double dataScale = imageRange / typeRange;

            ir.setGlobalDataScaleSlope(id.getSlices() * id.getTimepoints(), (float) dataScale);
            ir.setGlobalDataScaleIntercept(id.getSlices() * id.getTimepoints(), 0f);

        } else if (fixPrecision) {
            int slices = id.getSlices() * id.getTimepoints();
            float[] intercepts = new float[slices];
            for (int ctr = 0; ctr < slices; ctr++) {
                double dataIntercept = ir.getDataScaleIntercepts()[ctr];
                if (itNew.getByteType() == 2) {
                    dataIntercept += -1f * (itNew.getTypeMin(false, true) * ir.getDataScaleSlopes()[ctr]);
                } else if (itNew.getByteType() == 3) {
                    dataIntercept += (itNew.getTypeMin(false, true) * ir.getDataScaleSlopes()[ctr]);
                }
                intercepts[ctr] = (float) dataIntercept;
            }
            ir.setDataScaleIntercepts(intercepts);
        } else {
            // General fit: slope = image range / type range, and the intercept makes the type's
            // real minimum map to imageMin. Example: image 0..1000, type min -32768, type range
            // 65535 gives slope ≈ 0.015259 and intercept 500, so raw -32768 reads 0 and raw 32767
            // reads ≈ 1000.
            double typeRealMin = itNew.getTypeMin(false);

            //  adjust the data scale to reflect the image overall range
            double imageRange = imageMax - imageMin;
            double typeRange = typeUnsignedMax - typeUnsignedMin;
            double dataScale = imageRange / typeRange;
            double dataIntercept = -1f * ((typeRealMin * dataScale) - imageMin);
            ir.setGlobalDataScaleSlope(id.getSlices() * id.getTimepoints(), (float) dataScale);
            ir.setGlobalDataScaleIntercept(id.getSlices() * id.getTimepoints(), (float) dataIntercept);
        }
    }
    /**
     * Writes one file per series point on the calling thread, each from a one-timepoint bounds
     * starting at ib's first T. The files are named after the first '.' of the name: "scan.nii.gz"
     * gives scan.nii.gz, scan-2.nii.gz, scan-3.nii.gz and so on, while "my.scan.img" gives base
     * "my" and extension ".scan.img".
     */
    private void doWriteSeries(final File imageFile, final byte[][] seriesArray,
            final ImageBounds ib, final ClusterFilter overlay,
            final int transformIndex,
            final boolean isUsingTransform,
            final boolean isWorldMode,
            final boolean isInverseTransform,
            final boolean orientationChanged,
            final String orientationString, final Coordinate worldOrigin,
            final ImageDimensions idOld,
            final double resliceX,
            final double resliceY, final double resliceZ, final double resliceT,
            final double tr, final ImageType it,
            final boolean overwrite,
            final boolean applyDataScales,
            final boolean isOverlayMode,
            final boolean isOverlayMMmode,
            final int overlayMMtransform,
            final boolean nearestNeighbor,
            final boolean trilinear,
            final boolean sync,
            final boolean useThreshold, final double threshold,
            final boolean useMix, final boolean fitPrecision,
            final boolean maintainZero, final boolean fixPrecision,
            final int headerTrailerLength) {
        int startSeriesPoint = ib.getMinT();
        String dir = imageFile.getParent();
        String basename = imageFile.getName();
        String ext = "";
        if (basename.indexOf('.') != -1) {
            ext = basename.substring(basename.indexOf('.'));
            basename = basename.substring(0, basename.indexOf('.'));
        }
        //  go through series points in series array
        for (int ctr = 0; ctr < seriesArray.length; ctr++) {
            ImageBounds ibCurrent = new ImageBounds(ib);
            ibCurrent.setRangeT(startSeriesPoint + ctr, startSeriesPoint + ctr);
            File seriesFile = null;
            if (ctr > 0) {
                seriesFile = new File(dir, basename + "-" + (ctr + 1) + ext);
            } else {
                seriesFile = new File(dir, basename + ext);
            }
            //  do the write on the same thread for each series point
            image.doWriteWorkBufferToFile(
                    seriesFile, seriesArray[ctr], this,
                    voxelValue, overlay, transformIndex - 1,
                    isUsingTransform, isWorldMode, isInverseTransform,
                    orientationChanged, orientationString,
                    worldOrigin, idOld,
                    ibCurrent, resliceX, resliceY, resliceZ, resliceT,
                    tr, it,
                    overwrite,
                    applyDataScales,
                    isOverlayMode, isOverlayMMmode, overlayMMtransform,
                    nearestNeighbor, trilinear, sync,
                    useThreshold, threshold,
                    useMix, fitPrecision,
                    maintainZero, fixPrecision, false, headerTrailerLength,
                    true, false, false, true);
        }
    }
    //  coordinate space index for NIFTI headers: 1 for qform, 2 for sform
    private int findDefaultCoordinateSpaceTransform() {
        int index = 0;
        if (header.isNIFTI()) {
            NIFTI nifti = header.getNIFTIObject();
            if (nifti.getQFormCode() > 0) {
                index = 1;
            }
            if (nifti.getSFormCode() > nifti.getQFormCode()) {
                index = 2;
            }
        }
        return index;
    }
    /**
     * Indicates that the header is NIFTI with a qform or sform, none of which
     * is orthogonal.
     *
     * @return Whether only world coordinates can describe the data.
     */
    public boolean isWorldSpaceOnly() {
        if (header.isNIFTI()) {
            boolean foundOrthogonal = false;
            NIFTI nifti = header.getNIFTIObject();
            if (nifti.getQFormCode() > 0) {
                foundOrthogonal |= !Transform.isNonOrthogonal(nifti.getTransforms()[0].getMatrixCopy());
            }
            if (nifti.getSFormCode() > 0) {
                foundOrthogonal |= !Transform.isNonOrthogonal(nifti.getTransforms()[1].getMatrixCopy());
            }
            return (!foundOrthogonal && (nifti.getQFormCode() > 0
                    || nifti.getSFormCode() > 0));
        }
        return false;
    }
    /**
     * Manually apply the internal data scaling to the given value.
     *
     * @param offset Offset value to associate with the data point.
     * @param timepoint Timepoint of the image the data value is from.
     * @param value Volume input data to transform.
     * @return Data with scaling applied to it.
     */
    public double applyDataScale(long offset, int timepoint, double value) {
        return voxelValue.formatValue(offset, timepoint, value);
    }
    /**
     * Retrieve the volume data value at the given set of coordinates using
     * nearest neighbor interpolation.
     *
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param timeOffset Time offset passed to the transform.
     * @return Data value of the voxel at the given coordinates.
     */
    private double getVoxelValueAtCoordinateNN(double xLoc, double yLoc, double zLoc, int timeOffset) {
        // Reads the first volume of the world transform with nearest neighbour forced and no data
        // scaling; timeOffset is passed straight through.
        return transformWorld.getValueAtCoordinate(xLoc, yLoc, zLoc, timeOffset, false, true, false, false);
    }
    /**
     * Retrieve the volume data value at the given index.
     *
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param tLoc Series point to take the data of the voxel.
     * @param useTransform Whether to apply the selected coordinate space transformation
     * before taking a voxel value.
     * @param useDataScale Whether to apply data scaling factors to the buffer
     * values.
     * @return Data value of the voxel at the given coordinates of the given
     * series point, or 0 if the series point is out of range.
     */
    public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                return transform.getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
            }
            if (useDataScale) {
                return voxelValue.getValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
            }
            return voxelValue.getRawValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
        }
        return 0;
    }
    /**
     * Retrieve the image data value at the given index without a transform.
     *
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param useDataScale Whether to apply data scaling factors to the buffer
     * values.
     * @return Data value at the given set of coordinates.
     */
    private double getVoxelValueAtIndexDataScaleOption(int xLoc, int yLoc, int zLoc, int tLoc, boolean useDataScale) {
        return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, false, useDataScale);
    }
    private double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useDataScale, boolean useTransform, boolean nearestNeighbor, boolean trilinear, boolean sync) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                return transform.getValueAtMM(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, nearestNeighbor, trilinear, sync);
            }
            return transformWorld.getValueAtMM(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, nearestNeighbor, trilinear, sync);
        }
        return 0;
    }
    private double getVoxelValueAtMM2(double xLoc, double yLoc, double zLoc, int tLoc, boolean useDataScale, boolean useTransform) {
        return getVoxelValueAtMM(xLoc, yLoc, zLoc, tLoc, useDataScale, useTransform, false, false, false);
    }
    /**
     * Non-NIFTI data and the default NIFTI space count as orthogonal; a chosen qform or sform is
     * tested directly.
     */
    private boolean isCoordinateSpaceOrthogonalOrientation() {
        if (header.isNIFTI()) {
            NIFTI nifti = header.getNIFTIObject();
            if (coordSpaceIndex == 0) {
                return true;
            }
            if (coordSpaceIndex == 1) {
                return !Transform.isNonOrthogonal(nifti.getTransforms()[0].getMatrixCopy());
            }
            if (coordSpaceIndex == 2) {
                return !Transform.isNonOrthogonal(nifti.getTransforms()[1].getMatrixCopy());
            }
        }
        return true;
    }
    /**
     * The orientation transform must exist first; this transform starts as the identity with that
     * orientation as its fixed world matrix.
     */
    private void makeTransform() {
        transform = new Transform(this,
                Transform.IDENTITY, "", 0, voxelValue, orientation, header.getVoxelDimensions(),
                header.getImageDimensions());

        //  Set the default label type
        transform.setPreferredLabelType(0);

        //  impose the world coordinate information result as the volume mm based
        //  orientation
        transform.setWorldMatFixed(transformOrientation.getMatrixCopy());
    }
    /**
     * Builds the mm orientation transform from the orientation string. The first three characters
     * give the axis order and the next three give the sense of each stored axis. The senses are
     * reordered into X, Y, Z order before the sform is made. Example: "ZXY+-+" becomes "XYZ-++".
     * The string must have at least 6 characters and contain X, Y and Z.
     */
    private void makeTransformOrientation() {
        String orientationString = orientation.getOrientation();
        String xyz = orientationString.substring(0, 3).toUpperCase();
        String sense = orientationString.substring(3);
        int xIndex = xyz.indexOf('X');
        int yIndex = xyz.indexOf('Y');
        int zIndex = xyz.indexOf('Z');
        char[] senseChars = sense.toCharArray();
        String orientWorldMat = "XYZ" + senseChars[xIndex] + senseChars[yIndex] + senseChars[zIndex];
        Coordinate origin = getOriginNative();
        Matrix worldMat = new Matrix(Orientation.convertNEMAToNiftiSForm(
                orientWorldMat, origin.xDbl, origin.yDbl, origin.zDbl,
                orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));
        // Stored inverted, the same way as user transforms in createTransform and loadTransform.
        transformOrientation = new Transform(this,
                worldMat.inverse(), "World Coordinates", 1, voxelValue, orientation, header.getVoxelDimensions(),
                header.getImageDimensions());
    }
    private void makeTransformWorld() {
        transformWorld = new Transform(this, Transform.IDENTITY, "",
                0, voxelValue, orientation, header.getVoxelDimensions(), header.getImageDimensions());

        //  Set the default label type
        transformWorld.setPreferredLabelType(0);

        //  impose the world coordinate information result as the volume mm based
        //  orientation
        transformWorld.setWorldMatFixed(transformOrientation.getMatrixCopy());
    }
    //  check to see if the precision can hold the data
    private boolean needsFitPrecision() {
        ImageType it = header.getImageType();
        double typeMax = it.getTypeMax(false);
        double typeMin = it.getTypeMin(false);
        double imageMin = getMinImageDiskValue();
        double imageMax = getMaxImageDiskValue();
        double imageRange = imageMax - imageMin;
        double typeRange = typeMax - typeMin;

        return ((imageRange > typeRange || imageMin < typeMin || imageMax > typeMax)
                && it.getByteType() != 4);
    }
    private void notifyListenersChange() {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeChanged();
            }
        }
    }
    private void notifyListenersDataLoaded(int volIndex) {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeDataLoaded(volIndex);
            }
        }
    }
    private void notifyListenersRangeUpdate(Object source, boolean sameThread) {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeRangeChanged(this, source, sameThread);
            }
        }
    }
    private void notifyListenersReverted(boolean success) {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeRevertedToSaved(success);
            }
        }
    }
    /**
     * Iterates over a copy of the list, so listeners may register or unregister during the
     * callback.
     */
    private void notifyListenersSaved(Volume vol, boolean success, boolean reload, ProgressBar pb, Volume overlayToClear, boolean isCopy, boolean sameThread) {
        List<VolumeListener> list
                            = new ArrayList<VolumeListener>(listeners);
        for (VolumeListener listener : list) {
            listener.volumeSaved(vol, success, reload, pb, overlayToClear, isCopy, sameThread);
        }
    }
    private void notifyListenersTimepointChange() {
        synchronized (listeners) {
            for (VolumeListener listener : listeners) {
                listener.volumeTimepointChanged(this);
            }
        }
    }
    private void notifyListenersTransformLoaded() {
        for (VolumeListener listener : listeners) {
            listener.volumeTransformLoaded();
        }
    }
    /**
     * Set the value at the given coordinates of the current series point.
     *
     * @param xLoc Coordinate along x-axis.
     * @param yLoc Coordinate along y-axis.
     * @param zLoc Coordinate along slice axis.
     * @param value Value to set.
     * @param useTransform Whether to use the index transform to evaluate the
     * location to put the value at.
     * @deprecated
     */
    private void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double value, boolean useTransform) {
        putVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, value, useTransform);
    }
    /**
     * Set the value at the given coordinates.
     *
     * @param xLoc Coordinate along x-axis.
     * @param yLoc Coordinate along y-axis.
     * @param zLoc Coordinate along slice axis.
     * @param tLoc Timepoint (volume).
     * @param value Value to set.
     * @param useTransform Whether to use the index transform to evaluate the
     * location to put the value at.
     * @deprecated
     */
    private void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value, boolean useTransform) {
        if (tLoc < numTimepoints) {
            if (useTransform) {
                transform.putValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            } else {
                transformWorld.putValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
            }
        }
    }
    /**
     * Put the image data value at the given index of the current series point.
     *
     * @param xLoc X coordinate of the voxel.
     * @param yLoc Y coordinate of the voxel.
     * @param zLoc Slice coordinate of the voxel.
     * @param value - data value to set
     * @param useTransform flag indicating whether to put the value at the
     * transformed location or not
     */
    private void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, double value, boolean useTransform) {
        // Writes go to the current timepoint, offset by currentTimepoint × volumeSizeVoxels.
        if (useTransform) {
            transform.putValueAt(xLoc, yLoc, zLoc, currentTimepoint * volumeSizeVoxels, value);
        } else {
            voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + currentTimepoint * volumeSizeVoxels, value);
        }
    }
    //  tell components to update their local volume variables
    private void reconcile() {
        voxelValue.reconcile();
        orientation.reconcile();
    }
    /**
     * Rebuilds the orientation and world transforms on every call; they must exist before the main
     * transform, which copies the orientation matrix. When resetTransform is false and a transform
     * already exists, that transform keeps its loaded matrix and only gets the new world matrix.
     * updateWorldMat then decides whether that world matrix stays in force.
     */
    public void resetTransforms(boolean resetTransform) {
        makeTransformOrientation();
        makeTransformWorld();
        if (resetTransform || transform == null) {
            makeTransform();
        } else {
            transform.setWorldMatFixed(transformOrientation.getMatrixCopy());
            transform.updateTransform();
        }
        updateWorldMat();
    }
    private void setHeaderDirty(boolean dirty) {
        this.headerIsDirty = dirty;
        if (initialized) {
            notifyListenersChange();
        }
    }
    private void setOrientationChanged() {
        orientationChanged = true;
        coordSpaceIndex = 0;
    }
    private void updateHeaderOrientationContingentInfo(
            String orientationString, ImageDimensions id, VoxelDimensions vd) {
        updateHeaderOrientationContingentInfo(orientationString, orientation.getOrientation(), id, vd);
    }
    /**
     * Recomputes the header origin (in native index order) for a save that may flip axes, crop to
     * ib and reslice. Flips and crop are applied in source voxel units, then the result is
     * multiplied by the ratios and rounded. It must run while orientation still holds the old
     * orientation string.
     */
    private void updateHeaderOrigin(String orientationString, ImageDimensions id,
            ImageBounds ib, double xRatio, double yRatio, double zRatio) {
        //  be sure to adjust the origin, if applicable
        Coordinate origin = header.getOrigin();
        String oldOrientationString = orientation.getOrientation();
        double zOrigin = 0f, yOrigin = 0f, xOrigin = 0f;
        boolean negX = orientationString.charAt(orientationString.indexOf('X') + 3) == '-';
        boolean negY = orientationString.charAt(orientationString.indexOf('Y') + 3) == '-';
        boolean negZ = orientationString.charAt(orientationString.indexOf('Z') + 3) == '-';
        boolean flipX = orientationString.charAt(orientationString.indexOf('X') + 3)
                != oldOrientationString.charAt(oldOrientationString.indexOf('X') + 3);
        boolean flipY = orientationString.charAt(orientationString.indexOf('Y') + 3)
                != oldOrientationString.charAt(oldOrientationString.indexOf('Y') + 3);
        boolean flipZ = orientationString.charAt(orientationString.indexOf('Z') + 3)
                != oldOrientationString.charAt(oldOrientationString.indexOf('Z') + 3);
        // A sense that differs from the old one mirrors the origin: x 10 on a 64-wide axis becomes
        // 64 - 10 - 1 = 53.
        if (flipX) {
            xOrigin = id.getX() - origin.xDbl - 1f;
        } else {
            xOrigin = origin.xDbl;
        }
        if (flipY) {
            yOrigin = id.getY() - origin.yDbl - 1f;
        } else {
            yOrigin = origin.yDbl;
        }
        if (flipZ) {
            zOrigin = id.getZ() - origin.zDbl - 1f;
        } else {
            zOrigin = origin.zDbl;
        }
        // Cropping subtracts the voxels removed before the axis start. Which end of ib that is
        // depends on the new sense of each axis.
        if (negX) {
            xOrigin -= id.getX() - (ib.getMaxX() / xRatio) - 1f;
        } else {
            xOrigin -= ib.getMinX() / xRatio;
        }
        if (negY) {
            yOrigin -= ib.getMinY() / yRatio;
        } else {
            yOrigin -= id.getY() - (ib.getMaxY() / yRatio) - 1f;
        }
        if (negZ) {
            zOrigin -= ib.getMinZ() / zRatio;
        } else {
            zOrigin -= id.getZ() - (ib.getMaxZ() / zRatio) - 1f;
        }
        // Ratios are old size / new size. Reslicing 2 mm voxels to 1 mm doubles the index, so an
        // origin of 30 becomes 60.
        origin.setValuesRound(xOrigin * xRatio, yOrigin * yRatio, zOrigin * zRatio);
    }
    private void updateHeaderTransformData(boolean isNifti, boolean isWorldMode) {
        // Transforms are cleared only when writing NIFTI in world mode from a NIFTI source.
        if (isWorldMode && isNifti) {
            if (header.isNIFTI()) {
                //clear out transform data for NIFTI if impose world mode
                header.getNIFTIObject().clearTransforms();
            }
        }
    }
    private void updateOrientationTransform(Matrix mat) {
        transformOrientation.updateTransform(mat);
    }
    /**
     * For an orthogonal coordinate space the world matrix is cleared, so lookups go through the
     * index orientation alone. For a non-orthogonal qform or sform, both transforms take the
     * orientation transform's matrix. This overrides what makeTransform and makeTransformWorld
     * set.
     */
    private void updateWorldMat() {
        if (isCoordinateSpaceOrthogonalOrientation()) {
            transform.setWorldMatFixed((double[][]) null);
            transformWorld.setWorldMatFixed((double[][]) null);
        } else {	// non-orthogonal coordinate spaces use the orientation transform
            transform.setWorldMatFixed(transformOrientation.getMatrixCopy());
            transformWorld.setWorldMatFixed(transformOrientation.getMatrixCopy());
        }
    }
    /**
     * Ensure the origin is inside the image, excluding the border voxels. If it
     * is not, the origin is set to the volume center and the origin is flagged
     * as having been invalid.
     */
    private void validateOrigin() {
        Coordinate origin = getOriginNative();
        ImageDimensions id = header.getImageDimensions();
        if (origin.xInt >= id.getX() - 1 || origin.xInt <= 0
                || origin.yInt >= id.getY() - 1 || origin.yInt <= 0
                || origin.zInt >= id.getZ() - 1 || origin.zInt <= 0) {
            // Makes needsWorldMode return false from now on, even if the NIFTI header has a qform
            // or sform.
            hadInvalidOrigin = true;
            Coordinate originNew = new Coordinate(
                    getXDim() / 2.0, getYDim() / 2.0, getZDim() / 2.0);
            setOrigin(originNew);
            // The relocation is not a user edit, so the dirty flag set by setOrigin is cleared
            // again.
            setHeaderDirty(false);
        }
    }
    /**
     * Runs doWriteSeries on a new named thread with an indeterminate progress bar. imageSaved is
     * called on that thread after the last file.
     */
    private void writeSeries(final File imageFile, final byte[][] seriesArray,
            final ImageBounds ib, final ClusterFilter overlay,
            final int transformIndex,
            final boolean isUsingTransform,
            final boolean isWorldMode,
            final boolean isInverseTransform,
            final boolean orientationChanged,
            final String orientationString, final Coordinate worldOrigin,
            final ImageDimensions idOld,
            final double resliceX,
            final double resliceY, final double resliceZ, final double resliceT,
            final double tr, final ImageType it,
            final boolean overwrite,
            final boolean applyDataScales,
            final boolean isOverlayMode,
            final boolean isOverlayMMmode,
            final int overlayMMtransform,
            final boolean nearestNeighbor,
            final boolean trilinear,
            final boolean sync,
            final boolean useThreshold, final double threshold,
            final boolean useMix, final boolean fitPrecision,
            final boolean maintainZero, final boolean fixPrecision,
            final int imageTrailer) {
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProgressBar pb = new ProgressBar(pbListener, "Writing file");
                pb.init(0, 0, 100);
                pb.setIndeterminateMode(true);
                doWriteSeries(imageFile, seriesArray,
                        ib, overlay,
                        transformIndex,
                        isUsingTransform,
                        isWorldMode,
                        isInverseTransform,
                        orientationChanged,
                        orientationString, worldOrigin, idOld,
                        resliceX, resliceY, resliceZ, resliceT, tr, it,
                        overwrite,
                        applyDataScales,
                        isOverlayMode, isOverlayMMmode, overlayMMtransform,
                        nearestNeighbor,
                        trilinear, sync,
                        useThreshold, threshold,
                        useMix, fitPrecision,
                        maintainZero, fixPrecision, imageTrailer);
                imageSaved(true, true, pb, (overlay != null ? overlay.getVolume() : null), false, false);
            }
        }, "Volume.writeSeries() Thread");
        workThread.start();
    }
    /**
     * Retrieve the center coordinate of the volume.
     *
     * @return Center coordinate of the volume in index dimensions.
     */
    @Override
    public Coordinate getCenter() {
        return new Coordinate(
                (int) Math.floor(getXDim() / 2f),
                (int) Math.floor(getYDim() / 2f),
                (int) Math.floor(getZDim() / 2f));
    }
    public boolean isUsingTransform() {
        return usingTransform;
    }
    public void setUsingTransform(boolean usingTransform) {
        this.usingTransform = usingTransform;
    }
    public static boolean isDisableRGB() {
        return false;
    }
    public static void setDisableRGB(boolean disbleRGB) {
    }
    public boolean isNativeRGB() {
        return header.isRGB();
    }
    public boolean isRGB() {
        return header.getImageType().isRGBMode();
    }
    public boolean isARGB() {
        return (header.getImageType().isRGBMode() && header.getImageType().getNumBytesPerVoxel() == 4);
    }
    /**
     * Retrieve formatted slice metadata that exists within a header.
     * @param slice Slice number requested.
     * @param seriesPoint Time point requested (starts at 0).
     * @return Formatted slice metadata that exists within a header.
     */
    public String getSliceMetadata(int slice, int seriesPoint) {
        return header.getSliceMetadata(slice, seriesPoint);
    }
    /**
     * Retrieve the header slice annotation for the given slice and timepoint.
     * @return Array of annotation values.  Could be null.
     */
    public short[] getSliceAnnotation(int slice, int seriesPoint) {
        return header.getSliceAnnotation(slice, seriesPoint);
    }
    /**
     * Whether this volume is binary, as determined during the range search.
     * @return Whether this volume is binary.
     */
    public boolean isBinary() {
        return binary;
    }
    public boolean isAllowsLinearInterpolation() {
        return !transform.isNearestNeighbor();
    }
    public void setAllowsLinearInterpolation(boolean allows) {
        transform.setNearestNeighbor(!allows);
    }
    // set buffer mask for native data type save operation
    public void setNativeDataTypeSaveMask(long nativeDataTypeSaveMask) {
        image.setNativeDataTypeSaveMask(nativeDataTypeSaveMask);
    }
    // collection of bookmarked points
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }
    /**
     * Add a new bookmark.
     *
     * @param coord Coordinate where the point is located.
     * @param label Text description of the point.
     */
    public void addBookmark(Coordinate coord, String label) {
        bookmarks.add(new Bookmark(coord, label));
        setHeaderAsDirty();
    }
    /**
     * Remove all bookmarks.
     */
    public void clearLoggedPoints() {
        // Only a non-empty list marks the header dirty.
        if (bookmarks.size() > 0) {
            setHeaderAsDirty();
        }
        bookmarks.clear();
    }
    /**
     * Get the point of the bookmark with the given hash value.
     *
     * @param hash Hash value of the bookmark.
     * @return Coordinate of the matching bookmark, or null if no match.
     */
    public Coordinate findLoggedPointByHash(int hash) {
        // Returns the first bookmark whose hashCode matches.
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.hashCode() == hash) {
                return bookmark.getCoordinate();
            }
        }
        return null;
    }
    public String findLoggedLabelByCoordinate(Coordinate coord) {
        for (Bookmark bookmark : bookmarks) {
            if (coord.equals(bookmark.getCoordinate())) {
                return bookmark.getLabel();
            }
        }
        return null;
    }
    /**
     * Remove the last bookmark that matches the given coordinate.
     *
     * @param coord Coordinate to compare bookmarks with.
     * @return Whether a bookmark was removed.
     */
    public boolean removeBookmarkAtCoordinate(Coordinate coord) {
        // The loop keeps the last match, so duplicates at a coordinate are removed one per call
        // from the end of the scan.
        Bookmark remove = null;
        for (Bookmark bookmark : bookmarks) {
            if (coord.equals(bookmark.getCoordinate())) {
                remove = bookmark;
            }
        }
        if (remove != null) {
            bookmarks.remove(remove);
            setHeaderAsDirty();
            return true;
        }
        return false;
    }
    /**
     * Retrieve the next sequential {@link Bookmark} object. If the end has
     * been reached, loops back to the very first item.
     *
     * @return Next bookmark, or null if there are none to give.
     */
    public Bookmark getNextBookmark() {
        // Cycles through bookmarks: with three, the returned indices run 0, 1, 2, 0. If removals
        // leave the index past the end, the first bookmark is returned and the index restarts from
        // 1 modulo the size.
        Bookmark bookmark = null;
        if (bookmarkIndex < bookmarks.size()) {
            bookmark = bookmarks.get(bookmarkIndex);
        } else if (bookmarks.size() > 0) {
            bookmark = bookmarks.get(0);
        }
        if (bookmark != null) {
            bookmarkIndex++;
            bookmarkIndex %= bookmarks.size();
        }
        return bookmark;
    }
    public Coordinate convertToNativeCoordinate(Coordinate coor) {
        return this.orientation.convertCoordinate(coor, true);
    }
}
