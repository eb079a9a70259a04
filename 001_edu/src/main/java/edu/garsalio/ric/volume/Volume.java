/*
 * Wraps one loaded image volume and coordinates its collaborators: a Header for format metadata,
 * an Image that owns the voxel buffer, and Orientation, VoxelValue and ImageStats, which
 * buildVolume recreates from the header after each read. Voxel reads and writes go through index
 * offsets, a voxel-to-world Transform, a voxel-to-mm Transform, or up to eight user index or world
 * transforms. Timepoint t is reached by adding t times volumeSizeVoxels to the offset. Saves
 * rewrite orientation, origin, data scales and the NIFTI s-form before the Image writes header
 * bytes and voxels. Long operations run on new threads, poll beingKilled and report through the
 * VolumeUser and the VolumeListeners.
 */
package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterOperationKilledException;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterUser;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Vector;

import org.vallavik.dicom.DICOM;

/**
 * Understands orientation and transforms coordinates from index (x,y,z) to world (RAS, for example) space and back.
 */
public class Volume implements ImageUser, ImageVolume, FilterUser
	{
	    //collaborators of this volume
	    private Header header; // format specific information
	    private Image image; // retrieval and storage of voxel values
	    private Orientation orientation; // calculation of voxel index/offset
	    private VoxelValue voxelValue; // retrieval and storage of voxel values
	    private ImageStats imageStats; // image calculation methods and storage of image calculations
	    protected ProgressBarListener pbListener; // listener of volume activity to display progress
	    /**
	     * Holds up to MAX_NUM_TRANSFORMS user index transforms, packed from slot 0. addTransform
	     * appends at the current count and removeIndexTransform shifts later entries down, so
	     * hasIndexTransform, the count methods and the text getters all rely on there being no
	     * gaps.
	     */
	    private Transform[] indexTransforms = new Transform[MAX_NUM_TRANSFORMS];
	    /**
	     * World-space counterpart of indexTransforms, kept packed by the same rule.
	     * updateHeaderTransformData reads one slot from here to fill the NIFTI s-form, and
	     * getInitialWorldTransformIndex picks a default slot from it.
	     */
	    private Transform[] worldTransforms = new Transform[MAX_NUM_TRANSFORMS];
	    /**
	     * Rebuilt by makeTransformWorld from the orientation signs, the native origin and the
	     * voxel sizes. It is separate from worldTransforms and is the lookup used whenever no
	     * world slot is requested.
	     */
	    private Transform worldTransform; // voxel to world transform
	    /**
	     * Rebuilt by makeTransformMM, anchored at orientation.convertCoordinate of index (0,0,0)
	     * rather than at the header origin.
	     */
	    private Transform mmTransform; // voxel to mm transform
	    private VolumeUser user; // user of this volume

	    // memory-based variables
	    private Coordinate tempCoor = new Coordinate(); // temporary coordinate

	    /**
	     * The notify loops read the size once before iterating, so a listener added during a
	     * notification is not called in that pass.
	     */
	    private Vector<VolumeListener> listeners = new Vector<VolumeListener>(); // listeners of volume activity
	    /**
	     * Released by clear(). No other method in this class assigns it.
	     */
	    private File concatTempFile; // reference to tempFile when concatenating to files
	    /**
	     * Raw NIFTI extension bytes, taken from the NIFTI header on read or set through
	     * setExtension. When present, NIFTI writes place them after the header bytes, inside an
	     * image offset of 352 plus the extension length.
	     */
	    private byte[] extension; // nifti extension

	    /**
	     * Header changes count as unsaved only when the header type is loadable. See isDirty and
	     * hasDirtyHeader.
	     */
	    private boolean headerIsDirty; // is the header dirty and has to be saved
	    private boolean imageIsDirty; // is the image dirty and has to be saved
	    /**
	     * Set while reading when the data came from a multi-file format, from a readable header
	     * that is not also writable, or from DICOM. reload recomputes it from the readable header
	     * alone.
	     */
	    private boolean cannotBeOverwritten; // cannot overwrite this data
	    /**
	     * Polled at every voxel by doOperation and doOperationTimeStats, which abort with
	     * KillException once it is set. Nothing in this class resets it.
	     */
	    private boolean beingKilled; // are we being killed...disallow access to important data
	    /**
	     * Set true at the start of each background or filter operation and set back to false on
	     * every success and failure path.
	     */
	    private boolean operationInProgress; // is an operation currently running on this volume
	    private boolean isPublic; // is the volume located in a public directory

	    /**
	     * The selected transform slot, shared by index selection and world selection.
	     * setCurrentIndexTransform and setCurrentWorldTransform both write it, and so do the get
	     * and remove methods for the current transform.
	     */
	    private int currentIndexTransform;
	    private int currentTimepoint; // current timepoint to affect
	    /**
	     * Voxel count of one timepoint. Offsets for timepoint t are shifted by t times this value;
	     * e.g. 64x64x30 gives 122880, so timepoint 2 starts at offset 245760.
	     */
	    private int volumeSizeVoxels; // number voxels in one 3D Volume

	    public static boolean isGUILaunched = false; // whether gui is launched

	    //OS-specific identifiers
	    public static final boolean isMac = System.getProperty("os.name", "").toUpperCase().indexOf("MAC OS") != -1; //$NON-NLS-1$ //$NON-NLS-2$
	    /**
	     * Each OS flag is computed once at class load from the os.name property, upper-cased, with
	     * an empty default so a missing property yields false.
	     */
	    public static final boolean isWindows = System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") != -1; //$NON-NLS-1$ //$NON-NLS-2$
	    public static final boolean isUnix = System.getProperty("os.name", "").toUpperCase().indexOf("LINUX") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("SUNOS") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("SOLARIS") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("AIX") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("UNIX") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("FreeBSD") != -1 || //$NON-NLS-1$ //$NON-NLS-2$
	    										System.getProperty("os.name", "").toUpperCase().indexOf("IRIX") != -1; //$NON-NLS-1$ //$NON-NLS-2$

	    public static final String CONCAT_FILE_EXT = ".cat"; //$NON-NLS-1$
	    /**
	     * Fixed capacity of both transform arrays. Most loops and every slot bounds check use this
	     * constant rather than the array length.
	     */
	    public static final int MAX_NUM_TRANSFORMS = 8;

	    public static boolean DEBUG = false; // true, output debugging info to System.out
	    public static boolean PRINT_STACK_TRACES = true; // true, print stack traces to System.err

	    /**
	     * Creates a volume holding only a Header and an Image. Orientation, voxel values, stats
	     * and transforms stay null until a read or a buffer-backed constructor builds them.
	     */
	    public Volume()
	    	{
	    		// initialize collaborators
	    		header = new Header(); // init header
	    		image = new Image(); // init image
	    		// Registers this volume as the Image's ImageUser.
	    		image.setUser(this);
	    	}

	    public Volume(URI file) throws Exception
	    	{
	    		this();

	    		// Reads the header and then the image, and builds every collaborator. An invalid
	    		// header propagates as an exception to the caller.
	    		readFiles(file);
	    	}

	    public Volume(File file) throws Exception
	    	{
	    		this(file.toURI());
	    	}

	    /**
	     * Builds from a header that is already filled in. doReadFiles gets a null URI, so the
	     * image comes from the file the header names or from a readable header's buffer.
	     */
	    public Volume(Header header, boolean useCompression) throws Exception
	    	{
	    		this.header = header;
	    		// init image
	    		image = new Image();
	    		image.setUser(this);
	    		// Compression is set on both the header and the image before reading, so both use
	    		// the same setting.
	    		setCompression(useCompression);
	    		doReadFiles(null);
	    	}

	    public Volume(Header header, File imageFile, VolumeUser user) throws Exception
	    	{
	    		this(header, imageFile.toURI(), user);
	    	}

	    public Volume(Header header, URI imageFile, VolumeUser user) throws Exception
	    	{
	    		this(header, imageFile, user, null);
	    	}

	    public Volume(Header header, File imageFile, VolumeUser user, ByteBuffer image) throws Exception
	    	{
	    		this(header, imageFile.toURI(), user, image);
	    	}

	    public Volume(Header header, URI imageFile, VolumeUser user, ByteBuffer image) throws Exception
	    	{
	    		// The user is assigned before reading, so doReadFiles can use it, for example to
	    		// show the 64-bit warning.
	    		this.user = user;

	    		this.header = header;

	    		// init image
	    		this.image = new Image();
	    		this.image.setUser(this);
	    		setCompression(this.header.isUsingCompression());

	    		// With no buffer, the image is read and validated through doReadFiles. With a
	    		// buffer, the data is taken as it is and only the collaborators are built, which
	    		// skips header validation.
	    		if (image == null)
	    			doReadFiles(imageFile);
	    		else
	    			{
	    				this.image.setBuffer(image);
	    				volumeSizeVoxels = this.header.getVolumeSizeVoxels();
	    				buildVolume();
	    			}
	    	}

	    @Override
	    public ImageVolume makeEmptyVolume()
	    	{
	    		// Returns a bare volume with no header data. It must be read or built before its
	    		// accessors are used.
	    		return new Volume();
	    	}

	    /**
	     * Returns the header presently loaded
	     */
	    public ReadableHeader getReadableHeader()
	    	{
	    		// Precedence is NIFTI, then NEMA, then AVW, then any registered readable header.
	    		// Returns null when none of these is set.
	    		if (header.getNIFTI() != null)
	    			return header.getNIFTI();
	    		else if (header.getNEMA() != null)
	    			return header.getNEMA();
	    		else if (header.getAVW() != null)
	    			return header.getAVW();
	    		else if (header.getReadable() != null)
	    			return header.getReadable();
	    		else
	    			return null;
	    	}

	    /**
	     * Sets the listener the watches the progress of volume activity
	     */
	    public void setProgressBarListener(ProgressBarListener pbListener)
	    	{
	    		this.pbListener = pbListener;
	    		image.setProgressBarListener(pbListener);
	    		// imageStats is created by buildVolume, so this call must come after a read or
	    		// build.
	    		imageStats.setProgressBarListener(pbListener);
	    	}

	    /**
	     * Sets the user of this volume
	     */
	    public void setUser(VolumeUser user)
	    	{
	    		this.user = user;
	    		// Only the VolumeUser changes here. The Image's user is always this volume.
	    		this.image.setUser(this);
	    	}

	    public boolean isBeingKilled()
	    	{
	    		return beingKilled;
	    	}

	    public void setAsBeingKilled()
	    	{
	    		// Once set, the background loops throw KillException at their next voxel. No
	    		// method in this class resets the flag.
	    		beingKilled = true;
	    	}

	    /**
	     * Adds a class that listens to a volume to the list.
	     * @param vl the listener to add.
	     */
	    public void addListener(VolumeListener vl)
	    	{
	    		// Duplicates are not filtered, so a listener added twice is notified twice.
	    		// clear() does nothing while any listener remains registered.
	    		listeners.add(vl);
	    	}

	    /**
	     * Removes a class that listens to a volume
	     * @param vl the listener to remove.
	     */
	    public void removeListener(VolumeListener vl)
	    	{
	    		listeners.remove(vl);
	    	}

	    /**
	     * Tells all the listeners of the volume that the volume has changed.
	     */
	    public void notifyAllListeners()
	    	{
	    		// Delegates with rangeOnly set to false, which reports a full change rather than a
	    		// range-only change.
	    		notifyAllListeners(false);
	    	}

	    /**
	     * Tells all the listeners of the volume that the volume has changed and whether its just the max and
	     * minimum value.
	     * @param rangeOnly true if the max and min. value changed, false otherwise.
	     */
	    public void notifyAllListeners(boolean rangeOnly)
	    	{
	    		// notify each listening class
	    		for (int k = 0, size = listeners.size(); k < size; k++)
	    			listeners.get(k).volumeChanged(this, rangeOnly);
	    	}

	    /**
	     * Tells all the listeners of the volume that the volume transform has changed.
	     */
	    public void notifyAllListenersOfTransformChange()
	    	{
	    		// notify each listening class
	    		for (int k = 0, size = listeners.size(); k < size; k++)
	    			listeners.get(k).volumeTransformChanged(this);
	    	}

	    /**
	     * Tells all the listeners of the volume that the volume range has changed and its new range.
	     */
	    private void notifyAllListenersOfRangeUpdate(Object range)
	    	{
	    		// notify each listening class
	    		for (int k = 0, size = listeners.size(); k < size; k++)
	    			listeners.get(k).volumeRangeChanged(this, range);
	    	}

	    /**
	     * Sets the user of this volumestats
	     */
	    public void setImageStatsUser(ImageStatsUser user)
	    	{
	    		// Requires imageStats, so this is valid only after the volume has been built.
	    		imageStats.setUser(user);
	    	}

	    /**
	     * Call this function before you get rid of this class.
	     */
	    @Override
		public void clear()
	    	{
	    		// Teardown runs only when the listener list is empty. With any listener still
	    		// registered the call returns without releasing anything, so listeners must be
	    		// removed first.
	    		if (listeners.size() == 0)
	    			{
	    				if (image != null)
	    					image.clear();
	    				if (header != null)
	    					header.clear();
	    				if (voxelValue != null)
	    					voxelValue.clear();
	    				if (orientation != null)
	    					orientation.clear();
	    				if (imageStats != null)
	    					imageStats.clear();

	    				// Collaborator references are dropped after each one's own clear. After
	    				// that, most accessors throw NullPointerException.
	    				image = null;
	    				header = null;
	    				orientation = null;
	    				voxelValue = null;
	    				imageStats = null;
	    				pbListener = null;
	    				user = null;

	    				if (concatTempFile != null)
	    					{
	    						concatTempFile.delete();
	    						concatTempFile.deleteOnExit();
	    						concatTempFile = null;
	    					}
	    				// Index transforms are cleared one by one. World transforms are dropped
	    				// only together with their array, without clear() being called on them.
	    				if (indexTransforms != null)
	    					for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    						if (indexTransforms[k] != null)
	    							{
	    								indexTransforms[k].clear();
	    								indexTransforms[k] = null;
	    							}
	    				worldTransforms = null;
	    				indexTransforms = null;
	    				if (worldTransform != null)
	    					{
	    						worldTransform.clear();
	    						worldTransform = null;
	    					}
	    				if (mmTransform != null)
	    					{
	    						mmTransform.clear();
	    						mmTransform = null;
	    					}
	    			}
	    	}

	    ///////////////////////////////////////////////////////////////////////////////////////
	    ///////////////////////////////////////////////////////////////////////////////////////
	    /////////////PASS ALONG ORIENTATION MANIPULATION FUNCTIONS/////////////////////////////
	    ///////////////////////////////////////////////////////////////////////////////////////
	    ///////////////////////////////////////////////////////////////////////////////////////

	    /**
	     * Gets the orientation matrix of this image.
	     * @return 4x4 orientation matrix.
	     */
	    public double[][] getOrientMatrix()
	    	{
	    		return orientation.getOrientMat();
	    	}

	    /**
	     * Gets the jump in the offset contingent with moving a single x index.
	     * @return jump in offset associated with moving a single x index.
	     */
	    public int getOrientXIncrement()
	    	{
	    		return orientation.getXIncrement();
	    	}

	    /**
	     * Gets the jump in the offset contingent with moving a single y index.
	     * @return jump in offset associated with moving a single y index.
	     */
	    public int getOrientYIncrement()
	    	{
	    		return orientation.getYIncrement();
	    	}

	    /**
	     * Gets the jump in the offset contingent with moving a single z index.
	     * @return jump in offset associated with moving a single z index.
	     */
	    public int getOrientZIncrement()
	    	{
	    		return orientation.getZIncrement();
	    	}

	    public ByteBuffer getWorkBuffer()
	    	{
	    		return image.getWorkBuffer();
	    	}

	    @Override
	    public void flipLR()
	    	{
	    		// Flips the Orientation first and then writes its string back to the header, so a
	    		// later save keeps the flip. Index transforms are refreshed against the new
	    		// orientation before the world and mm transforms are rebuilt.
	    		orientation.flipLR();
	    		header.setOrientation(orientation.getOrientation());
	    		for (int k = 0; k < indexTransforms.length; k++)
	    			if (indexTransforms[k] != null)
	    				{
	    					indexTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);
	    					indexTransforms[k].updateTransform();
	    				}
	    		// The world and mm transforms are rebuilt rather than updated, because both are
	    		// derived from the sign characters of the orientation string.
	    		makeTransformWorld();
	    		makeTransformMM();

	    		// Only the header is marked dirty. The voxel buffer is unchanged; only the
	    		// orientation metadata differs.
	    		headerIsDirty = true;
	    		notifyAllListeners();
	    	}

	    @Override
	    public void flipAP()
	    	{
	    		// Same sequence as flipLR, applied to the anterior-posterior axis.
	    		orientation.flipAP();
	    		header.setOrientation(orientation.getOrientation());
	    		for (int k = 0; k < indexTransforms.length; k++)
	    			if (indexTransforms[k] != null)
	    				{
	    					indexTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);
	    					indexTransforms[k].updateTransform();
	    				}
	    		makeTransformWorld();
	    		makeTransformMM();

	    		headerIsDirty = true;
	    		notifyAllListeners();
	    	}

	    @Override
	    public void flipSI()
	    	{
	    		// Same sequence as flipLR, applied to the superior-inferior axis.
	    		orientation.flipSI();
	    		header.setOrientation(orientation.getOrientation());
	    		for (int k = 0; k < indexTransforms.length; k++)
	    			if (indexTransforms[k] != null)
	    				{
	    					indexTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);
	    					indexTransforms[k].updateTransform();
	    				}
	    		makeTransformWorld();
	    		makeTransformMM();

	    		headerIsDirty = true;
	    		notifyAllListeners();
	    	}

	    /***************************************************************************************
	     * reconcile forces the VoxelValue, Orientation and ImageStats classes to recalculate
	     * after information is set in the header.
	     ***************************************************************************************/
	    private void reconcile()
	    	{
	    		// Called after header fields change, so the three collaborators recompute what
	    		// they derive from the header. All three must exist, so the volume must already be
	    		// built.
	    		voxelValue.reconcile();
	    		orientation.reconcile();
	    		imageStats.reconcile();
	    	}

	    /**
	     * Sets the ImageType, ImageDimensions and VoxelDimensions values for
	     * the Header associated with this Volume and reconciles the collaborators.
	     *
	     * @param imageType ImageType value to use to set the Header ImageType.
	     * @param imageDim ImageDimensions value to use to set the Header ImageDimensions.
	     * @param voxelDim VoxelDimensions value to use to set the Header VoxelDimensions.
	     */
	    public void setValues(ImageType imageType, ImageDimensions imageDim, VoxelDimensions voxelDim)
	    	{
	    		// Header values are set first and reconcile follows, because the collaborators
	    		// derive their state from the header.
	    		header.setValues(imageType, imageDim, voxelDim);
	    		reconcile();
	    	}

	    /***************************************************************************************
	     * getNumTimepoints returns the total number of volumes in the image.
	     * @return number of volumes.
	     ***************************************************************************************/
	    public int getNumTimepoints()
	    	{
	    		// Falls back to 1 when the header or its dimensions are missing, so a cleared
	    		// volume still reports one timepoint.
	    		if (header != null && header.getImageDimensions() != null)
	    			return header.getImageDimensions().getTimepoints();
	    		return 1;
	    	}

	    /***************************************************************************************
	     * isASCII returns whether the header is using ASCII.
	     * @return true is using ASCII, otherwise false.
	     ***************************************************************************************/
	    public boolean isASCII()
	    	{
	    		return header.isUsingASCII();
	    	}

	    public boolean isDICOM()
	    	{
	    		return header.getDCM() != null;
	    	}

	    public String getDICOMName()
	    	{
	    		return header.getDICOMName();
	    	}

	    public boolean isMosaicOrientation()
	    	{
	    		return orientation.isMosaicOrientation();
	    	}

	    /***************************************************************************************
	     * isDirty method determines if the image or header of this Volume have been
	     * modified since the last save.
	     * @return true if the Header or image are dirty, false otherwise. */
	    @Override
		public boolean isDirty()
	    	{
	    		// Header dirtiness counts only for loadable header types, while image dirtiness
	    		// always counts.
	    		return (headerIsDirty && header.hasLoadableHeaderType()) || imageIsDirty;
	    	}

	    /***************************************************************************************
	     * hasDirtyHeader method determines if the header value(s) in this Volume have been
	     * modified since the last save.
	     * @return true is the Header is dirty, otherwise false.
	     ***************************************************************************************/
	    @Override
		public boolean hasDirtyHeader()
	    	{
	    		return headerIsDirty && header.hasLoadableHeaderType();
	    	}

	    /***************************************************************************************
	     * hasDirtyImage method determines if the image value(s) in this Volume have been
	     * modified since the last save.
	     * @return true is the Image is dirty, otherwise false.
	     ***************************************************************************************/
	    @Override
		public boolean hasDirtyImage()
	    	{
	    		return imageIsDirty;
	    	}

	    /**
	     * Determines whether the volume is writeable.
	     * @param headerFile the file to find out whether its writeable
	     * @return true if the file is writeable, false otherwise.
	     */
	    public boolean isWritable(File headerFile)
	    	{
	    		// Returns false for a null argument, a missing header or image filename, or an
	    		// image location that is not a local file URI.
	    		if (headerFile == null || header == null || header.getImageFilename() == null)
	    			return false;
	    		URI headerURI = header.getImageFile();
	    		if (!Utilities.URIisFile(headerURI))
	    			return false;
	    		File headerVal = new File(headerURI);
	    		// Both the chosen header file and the current image file must be writable.
	    		return headerFile.canWrite() && headerVal.canWrite();
	    	}

	    /**
	     * Returns cannotBeOverwritten
	     * @return boolean indicating if the volume can be overwritten.
	     */
	    public boolean cannotBeOverwritten()
	    	{
	    		return cannotBeOverwritten;
	    	}

	    /**
	     * Rebuilds the volume after the image has been reverted to its saved state.
	     * @param isSaved if the image was reverted
	     */
	    @Override
		public void imageRevertedToSaved(boolean isSaved)
	    	{
	    		// On a successful revert, the collaborators are rebuilt from the reloaded header.
	    		// Every index and world transform is then pointed at the new Orientation and
	    		// VoxelValue before both dirty flags are cleared.
	    		if (isSaved)
	    			{
	    				volumeSizeVoxels = header.getVolumeSizeVoxels();
	    				buildVolume();

	    				for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    					if (indexTransforms[k] != null)
	    						indexTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);
	    				for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    					if (worldTransforms[k] != null)
	    						worldTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);

	    				headerIsDirty = false;
	    				imageIsDirty = false;
	    			}

	    		// The user and the listeners are told in every case, including a failed revert. A
	    		// null user throws here.
	    		user.volumeRevertedToSaved(isSaved);

	    		notifyAllListeners();
	    	}

	    /***************************************************************************************
	     * imageSaved reconciles this Volume after a save and informs the user and listeners.
	     * @param writeSuccess whether the write succeeded */
	    @Override
		public void imageSaved(boolean writeSuccess, boolean isFormatSpecific, ProgressBar bar, Volume tempVol, boolean useIntercept)
	    	{
	    		// Reconciles before notifying, so the user and listeners see stats and voxel
	    		// values that match the saved header.
	    		reconcile();

	    		if (user != null)
	    			user.volumeSaved(writeSuccess, isFormatSpecific, bar, tempVol, useIntercept);

	    		notifyAllListeners();
	    	}

	    /***************************************************************************************
	     * imageLoaded updates the user with information about the image which has been
	     * loaded.
	     * @param success boolean true if the image was successfully loaded.
	     ***************************************************************************************/
	    @Override
		public void imageLoaded(boolean success)
	    	{
	    		user.volumeLoaded(success);
	    	}

	    /***************************************************************************************
	     * getLoadedHeaderType method returns an integer value which indicates the type
	     * of header read in.
	     *
	     * Note: this header type is indicitive of the input header type, not the output type.
	     *
	     * @return integer value which indicates the type of header read in. */
	    public int getLoadedHeaderType()
	    	{
	    		return header.getLoadedHeaderType();
	    	}

	    /**
	     * Gets whether the volume has a loadable header type
	     * @return whether the volume has a loadable header type
	     */
	    public boolean hasLoadableHeaderType()
	    	{
	    		return header.hasLoadableHeaderType();
	    	}

	    /***************************************************************************************
	     * hasGlobalDataScale method returns true if the header has both a global data
	     * scale slope and a global data scale intercept.
	     ***************************************************************************************/
	    public boolean hasGlobalDataScale()
	    	{
	    		// True only when both the global slope and the global intercept are present.
	    		return header.getImageRange().hasGlobalDataScaleSlope() && header.getImageRange().hasGlobalDataScaleIntercept();
	    	}

	    /**
	     * Accessor function to determine whether the default slopes and intercepts are being used.
	     * @return boolean indicating if the default values are being used. */
	    public boolean hasDefaultDataScales()
	    	{
	    		return header.getImageRange().hasDefaultDataScaleIntercept()
	    				&& header.getImageRange().hasDefaultDataScaleSlope();
	    	}

	    /**
	     * Resets the global data scale slopes to 1 and intercepts to 0. */
	    public void clearDataScales()
	    	{
	    		// Passes the slice count with intercept 0 and slope 1, then reconciles the voxel
	    		// values so that later reads use the reset scales.
	    		header.getImageRange().setGlobalDataScaleIntercept(header.getImageDimensions().getSlices(), 0f);
	    		header.getImageRange().setGlobalDataScaleSlope(header.getImageDimensions().getSlices(), 1f);
	    		voxelValue.reconcile();
	    	}

	    /***************************************************************************************
	     * isUsingHeaderCompression method returns true if the header uses compression.
	     *
	     * @return boolean true if and only if the header information is compressed.
	     ***************************************************************************************/
	    @Override
		public boolean isUsingHeaderCompression()
	    	{
	    		return header.isUsingCompression();
	    	}

	    /***************************************************************************************
	     * isUsingImageCompression method returns true if the image uses compression.
	     *
	     * @return boolean true if and only if the image data is compressed.
	     ***************************************************************************************/
	    @Override
		public boolean isUsingImageCompression()
	    	{
	    		return image.isUsingCompression();
	    	}

	    /**
	     * Sets the compression of this volume.
	     * @param compress if true this means that the volume should be stored using compression.
	     */
	    @Override
		public void setCompression(boolean compress)
	    	{
	    		// The header and the image each keep their own compression flag. This keeps the
	    		// two in step.
	    		header.setCompression(compress);
	    		image.setCompression(compress);
	    	}

	    /***************************************************************************************
	     * setHeaderAsDirty sets the internal boolean isHeaderDirty to indicate data in
	     * this image may need to be saved.
	     ***************************************************************************************/
	    @Override
		public void setHeaderAsDirty()
	    	{
	    		headerIsDirty = true;
	    	}

	    /***************************************************************************************
	     * setImageAsDirty sets the internal boolean isImageDirty to indicate data in
	     * this image may need to be saved.
	     ***************************************************************************************/
	    @Override
		public void setImageAsDirty()
	    	{
	    		imageIsDirty = true;
	    	}

	    public boolean needsFitPrecision()
	    	{
	    		// get image type properties
	    		ImageType imageType = header.getImageType();

	    		// Compares the on-disk value range, unscaled through unformatValue, against the
	    		// type range given by getTypeMax(false) and getTypeMin(false).
	    		double imageMaxIntercept = imageType.getTypeMax(false);
	    		double imageMinIntercept = imageType.getTypeMin(false);

	    		double imageMin = getMinImageDiskValue();
	    		double imageMax = getMaxImageDiskValue();

	    		// Fit precision is needed when the span, the minimum or the maximum falls outside
	    		// the type range. E.g. with a type range of 0 to 255 and disk values from 10 to
	    		// 300, the maximum 300 exceeds 255.
	    		boolean cannotRepresentMe = imageMax - imageMin > imageMaxIntercept - imageMinIntercept || imageMin < imageMinIntercept
	    				|| imageMax > imageMaxIntercept;

	    		// Never needed when the type's byteType is 4, whatever the range.
	    		return cannotRepresentMe && imageType.getByteType() != 4;
	    	}

	    /**********************************************************************
	     * writeFiles writes the data in this image volume to the associated output
	     * files.  If the data range cannot be represented by the image type, the
	     * data is written with fitted precision.
	     *
	     * @param outFile File object that indicates the target file for this volume.
	     **********************************************************************/
	    public void writeFiles(File outFile) throws Exception
	    	{
	    		// Refreshes the max and min first, because needsFitPrecision reads them through
	    		// imageStats.
	    		findMaxMinFast();

	    		// When the data does not fit, the whole save goes through the general writeFilesAs
	    		// with fit precision on, non-symmetric scaling, index 0 (no transform), the full
	    		// image bounds, the current voxel sizes and a TR factor of 1.
	    		if (needsFitPrecision())
	    			writeFilesAs(outFile, getImageType(), 0, getOrientationString(), getOrigin(), true, getHeaderType(), null, true, false,
	    					null, false, -1, false, true, false, false, -1, false, true, false, getImageBounds(), getXSize(), getYSize(),
	    					getZSize(), 1, true, null);
	    		else
	    			{
	    				// Otherwise the volume is saved in place in its current format. A
	    				// registered readable header that is also writable builds its own header
	    				// bytes, and other loadable types are written by Header.
	    				boolean hasReadable = header.getReadable() != null;
	    				WritableHeader writable = null;
	    				if (header.getReadable() instanceof WritableHeader)
	    					writable = (WritableHeader) header.getReadable();

	    				// Image offset of the rewritten file. Loaded types with either of the two
	    				// low bits set get 352, plus the extension length when an extension
	    				// exists, except type 7, which gets 0. E.g. type 3 with a 48-byte
	    				// extension gives 400.
	    				int offset = 0;
	    				int type = header.getLoadedHeaderType();
	    				if ((type & 3) != 0)
	    					{
	    						if (type == 7)
	    							offset = 0;
	    						else if (extension != null)
	    							offset = 352 + extension.length;
	    						else
	    							offset = 352;
	    					}
	    				// The image is rewritten at the file the header currently names, which
	    				// must be a local file URI.
	    				File fileVal = new File(header.getImageFile());

	    				// This local header-bytes array shadows the header field, so the Header
	    				// object is reached through this.header below.
	    				byte[] header = null;
	    				// Pushes the chosen world transform into the NIFTI s-form before any
	    				// header bytes are produced.
	    				updateHeaderTransformData();
	    				if (this.header.hasLoadableHeaderType())
	    					if (hasReadable)
	    						{
	    							// A readable header that is not writable leaves the bytes
	    							// null. Then only a dirty image leads to a write.
	    							if (writable != null)
	    								header = writable.writeHeader(this.header.getImageDimensions(), this.header.getVoxelDimensions(), this.header
	    										.getImageType(), this.header.getImageRange(), this.header.getImageDescription(), this.header
	    										.isUsingCompression(), this.header.getOrigin(), this.header.getOrientationString(), getAllImageTransforms(),
	    										outFile, fileVal, image.getWorkBuffer(), (user != null) ? user.getTempDir() : null);
	    						}
	    					else
	    						{
	    							// set the image offset (0 for the two-file type)
	    							this.header.getImageDimensions().setImageOffset(offset);
	    							header = this.header.writeFile(outFile, this.header.getLoadedHeaderType(), this.header.isMultiFileFormat());
	    						}

	    				// Writes when the image changed or header bytes were produced. Otherwise
	    				// the user is told the save succeeded, with nothing written.
	    				if ((imageIsDirty || header != null))
	    					{
	    						// set the NIFTI header extension flag
	    						if (extension != null && type == 3)
	    							{
	    								// For loaded type 3 with an extension, the flagged header
	    								// bytes are copied into an array of length offset, and the
	    								// extension bytes are placed right after them.
	    								byte[] newHeader = NIFTI.setNiftiHeaderExtensionFlag(header);
	    								header = new byte[offset];
	    								System.arraycopy(newHeader, 0, header, 0, newHeader.length);
	    								System.arraycopy(extension, 0, header, newHeader.length, extension.length);
	    							}

	    						// Passes the header bytes and the image-dirty flag together with
	    						// the work buffer to the Image writer.
	    						image.writeWorkBufferToFile(fileVal, voxelValue, this.header.getImageDimensions(), this.header.getImageType(),
	    								header, imageIsDirty);

	    						// Clear our .hdr/.img file pair for Analyze and NIFTI format.
	    						if (this.header.isMultiFileFormat())
	    							{
	    								// After a multi-file source is saved, every listed image
	    								// file that is a local file is deleted, and the header
	    								// stops treating the volume as multi-file.
	    								URI[] getNonCurrentFiles = this.header.getMultiImageFiles();
	    								for (int idx = 0; idx < getNonCurrentFiles.length; idx++)
	    									if (Utilities.URIisFile(getNonCurrentFiles[idx]))
	    										{
	    											File temp = new File(getNonCurrentFiles[idx]);
	    											temp.delete();
	    										}
	    								this.header.unsetMultiFileFormat();
	    							}
	    					}
	    				else
	    					user.volumeSaved(true, false, null, null, false);

	    				// Both flags are cleared on every path that does not throw, including the
	    				// path where nothing was written.
	    				imageIsDirty = false;
	    				headerIsDirty = false;
	    			}
	    	}

	    /**
	     * Writes the header and data with a compatibility code, optionally remapping the type
	     * first. Unlike the long overload, it keeps orientation, bounds and voxel sizes, and it
	     * writes through writeDataToFile.
	     */
	    public void writeFilesAs(File headerFile, int compatibility, boolean cleanMultiFileFormat, boolean fixDT_UINT16) throws Exception
	    	{
	    		File tempFile = null;

	    		// clear our .hdr/.img file pair for Analyze and NIFTI format.
	    		URI[] multiImages = header.getMultiImageFiles();
	    		ImageType imageType = header.getImageType();
	    		// With fixDT_UINT16, a byte type of 3 is replaced by 2, keeping bytes per voxel,
	    		// bits stored and endianness.
	    		if (fixDT_UINT16)
	    			{
	    				header.getImageType().setValues(
	    						new ImageType(imageType.getNumBytesPerVoxel(), (imageType.getByteType() == 3) ? 2
	    								: imageType.getByteType(), imageType.getBitsStored(), imageType.isLittleEndian()));
	    			}
	    		ImageType imageType2 = header.getImageType();
	    		// A byte type of 6 is always rewritten as a 2-byte, 16-bit type 2 with the same
	    		// endianness.
	    		if (header.getImageType().getByteType() == 6)
	    			header.getImageType().setValues(new ImageType(2, 2, 16, imageType2.isLittleEndian()));

	    		// The header bytes from Header.writeFile are passed to the image writer along with
	    		// the voxel data.
	    		byte[] header = this.header.writeFile(headerFile, compatibility);

	    		image.writeDataToFile(new File(this.header.getImageFile()), voxelValue, orientation, this.header.getImageDimensions(),
	    				this.header.getImageType(), header);

	    		// multiImages was captured before the header was rewritten, so the deleted files
	    		// are the ones the volume was loaded from.
	    		if (cleanMultiFileFormat && this.header.isMultiFileFormat())
	    			{
	    				for (int idx = 0; idx < multiImages.length; idx++)
	    					if (Utilities.URIisFile(multiImages[idx]))
	    						{
	    							File temp = new File(multiImages[idx]);
	    							temp.delete();
	    							temp.deleteOnExit();
	    						}
	    				this.header.unsetMultiFileFormat();
	    			}

	    		imageIsDirty = false;
	    		headerIsDirty = false;
	    	}

	    /**
	     * Computes global data scales so that the range imgMin to imgMax fits the type range. One
	     * entry is stored per slice per timepoint.
	     */
	    public void doFitPrecision(boolean isSymmetric, ImageType imageType, ImageDimensions imageDimension, double imgMax, double imgMin)
	    	{
	    		// The range width comes from getTypeMax(true) and getTypeMin(true), while the
	    		// intercept below uses getTypeMin(false).
	    		double imageMaxIntercept = imageType.getTypeMax(true);
	    		double imageMinIntercept = imageType.getTypeMin(true);

	    		double imageMinSlope = imageType.getTypeMin(false);

	    		// Symmetric mode centres the range on zero. Only a positive max and a negative min
	    		// count, the larger magnitude is doubled, and the intercept is 0. E.g. max 500,
	    		// min -200 and a type width of 65535 give a slope of 1000/65535, about 0.0153.
	    		if (isSymmetric)
	    			{
	    				double imgMxAbs = 0, imgMnAbs = 0;
	    				double maxValue = 0;

	    				if (imgMax > 0)
	    					imgMxAbs = imgMax;

	    				if (imgMin < 0)
	    					imgMnAbs = Math.abs(imgMin);

	    				if (imgMxAbs > imgMnAbs)
	    					maxValue = imgMxAbs * 2.0;
	    				else
	    					maxValue = Math.abs(imgMnAbs) * 2.0;

	    				header.getImageRange().setGlobalDataScaleSlope(imageDimension.getSlices() * imageDimension.getTimepoints(),
	    						(float) (maxValue / (imageMaxIntercept - imageMinIntercept)));
	    				header.getImageRange().setGlobalDataScaleIntercept(imageDimension.getSlices() * imageDimension.getTimepoints(), 0f);
	    			}
	    		else
	    			{
	    				// Asymmetric mode spreads min to max over the type width, with intercept =
	    				// imgMin - typeMin(false) * slope. E.g. min 100, max 355 and a type range
	    				// of 0 to 255 give slope 1 and intercept 100.
	    				double calculatedDataScale = (imgMax - imgMin) / (imageMaxIntercept - imageMinIntercept);
	    				double calculatedDataIntcpt = -1.0 * (imageMinSlope * calculatedDataScale - imgMin);

	    				header.getImageRange().setGlobalDataScaleSlope(imageDimension.getSlices() * imageDimension.getTimepoints(),
	    						(float) calculatedDataScale);
	    				header.getImageRange().setGlobalDataScaleIntercept(imageDimension.getSlices() * imageDimension.getTimepoints(),
	    						(float) calculatedDataIntcpt);
	    			}
	    	}

	    /**
	     * Saves with every parameter taken from the current state, non-fitted. The current
	     * transform slot is passed as slot+1 so that it reads as a positive index; e.g. slot 0
	     * becomes index 1.
	     */
	    public void writeFilesAs(File headerFile, boolean fixDT_INT16) throws Exception
	    	{
	    		writeFilesAs(headerFile, getImageType(), getCurrentIndexTransformIndex() + 1,
	    				getOrientationString(), getOrigin(), true, getHeaderType(), null, true, false, null, false, -1, false, true, false, false, 0d, false, false, false, getImageBounds(), getXSize(), getYSize(), getZSize(), getTR(), true);
	    	}

	    /**
	     * Forwards with header set to null, so the full overload builds the header bytes itself.
	     */
	    public void writeFilesAs(File headerFile, ImageType imageType, int index, String orientation, Coordinate origin, boolean useHeaderFileName,
	    		int compatibilityType, String classFormat, boolean resetOrigin, boolean clipFirstSlices, Volume tempVol, boolean showOutput,
	    		int maskVolume, boolean overwriteHeaderFormat, boolean overwriteHeaderScaleFactors, boolean overwriteHeaderOffsetFactors,
	    		boolean invertMask, double useDefaultOffOverlay, boolean useMaxRangeScaleFactors, boolean fitPrecision, boolean isSymmetric,
	    		ImageBounds bounds, double xScale, double yScale, double zScale, double tr, boolean resample) throws Exception
	    	{
	    		writeFilesAs(headerFile, imageType, index, orientation, origin, useHeaderFileName, compatibilityType, classFormat,
	    				resetOrigin, clipFirstSlices, tempVol, showOutput, maskVolume, overwriteHeaderFormat, overwriteHeaderScaleFactors,
	    				overwriteHeaderOffsetFactors, invertMask, useDefaultOffOverlay, useMaxRangeScaleFactors, fitPrecision,
	    				isSymmetric, bounds, xScale, yScale, zScale, tr, resample, null);
	    	}

	    /**********************************************************************
	     * Saves the data in this image volume to the designated output file with
	     * the given output image type, orientation, bounds and voxel sizes.
	     * The header is updated to reflect the written data.
	     *
	     * @param inputHeaderFile File indicating the filename to designate as the header
	     * file for the formatted output.
	     * @param imageType ImageType object indicating the raw datatype to store in the
	     * saved output file.
	     * @param orientation the orientation to write the data in.
	     * @param header precomputed header bytes, or null to have them created.
	     **********************************************************************/
	    public void writeFilesAs(File inputHeaderFile, ImageType imageType, int index, String orientation, Coordinate origin,
	    		boolean useHeaderFileName, int compatibilityType, String classFormat, boolean resetOrigin, boolean clipFirstSlices, Volume tempVol,
	    		boolean showOutput, int maskVolume, boolean overwriteHeaderFormat, boolean overwriteHeaderScaleFactors,
	    		boolean overwriteHeaderOffsetFactors, boolean invertMask, double useDefaultOffOverlay, boolean useMaxRangeScaleFactors,
	    		boolean fitPrecision, boolean isSymmetric, ImageBounds bounds, double xSize, double ySize, double zSize, double tr, boolean resample,
	    		byte[] header) throws Exception
	    	{
	    		// Compatibility codes 3, 1 and 1024 select the NIFTI, Analyze and custom-writer
	    		// paths. Any other code shares the non-NIFTI file naming and the Header.writeFile
	    		// path.
	    		boolean isNifti = 3 == compatibilityType;
	    		boolean isAnalyze = 1 == compatibilityType;
	    		boolean isCustom = 1024 == compatibilityType;
	    		// A custom code needs a registered writer named by classFormat. For other codes,
	    		// writable may be null and only feeds willWriteImage.
	    		WritableHeader writable = Header.getWritableHeader(classFormat);
	    		if (isCustom && writable == null)
	    			throw new Exception("Could not find that format!");
	    		// When the custom writer writes the image itself, this method skips the voxel
	    		// write and only reports the save.
	    		boolean willWriteImage = writable != null && writable.willWriteImage();

	    		// a non-zero index selects a transform; a negative index selects a world transform
	    		boolean useIndexTransform = (index != 0);
	    		boolean isWorld = index < 0;

	    		// clipFirstSlices decides whether the supplied origin replaces the header origin
	    		// further down.
	    		boolean useOrigin = clipFirstSlices;

	    		if (isWorld)
	    			index *= -1;

	    		boolean useMaskVol = (tempVol != null);
	    		boolean islabeled = (useMaskVol && showOutput);
	    		boolean useHeaderImageFileName = useHeaderFileName;

	    		String fileName = inputHeaderFile.getName();
	    		File saveToFile = null;
	    		// The image file location depends on the format. NIFTI writes to the given file, a
	    		// custom writer names its own file, and other formats use the header's image
	    		// filename or the given name cut at its first dot plus .img; e.g. subject.hdr and
	    		// subject both become subject.img.
	    		if (isNifti)
	    			{
	    				saveToFile = inputHeaderFile;

	    			}
	    		else if (isCustom)
	    			{
	    				saveToFile = writable.formatImageFile(inputHeaderFile);
	    			}
	    		else
	    			{
	    				// Determine image file name.
	    				if (useHeaderImageFileName)
	    					saveToFile = new File(inputHeaderFile.getParent(), this.header.getImageFilename());
	    				else
	    					// determine image name
	    					if (fileName.indexOf(".") != -1)
	    						{
	    							saveToFile = new File(inputHeaderFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + ".img");
	    						}
	    					else
	    						{
	    							saveToFile = new File(inputHeaderFile.getParent(), fileName + ".img");
	    						}
	    			}

	    		// Analyze output orientation is passed through AVW.validateOrientation before it
	    		// is used.
	    		if (isAnalyze)
	    			orientation = AVW.validateOrientation(orientation);

	    		// Compared against the header's string before the header is updated, so the flag
	    		// records a real change.
	    		boolean orientationChanged = false;
	    		if (!orientation.equals(this.header.getOrientationString()))
	    			orientationChanged = true;

	    		// The header takes the requested orientation, and the world and mm transforms are
	    		// then rebuilt from the Orientation object.
	    		this.header.setOrientation(orientation);

	    		makeTransformWorld();
	    		makeTransformMM();
	    		// rotate the clipped image to the desired orientation
	    		ImageDimensions oldImgDim = this.header.getImageDimensions();
	    		// A clone of the dimensions is kept for the image writer. oldImgDim is the
	    		// header's own object and is changed in place below.
	    		ImageDimensions imageDimension = (ImageDimensions) oldImgDim.clone();
	    		VoxelDimensions voxelDimension = this.header.getVoxelDimensions();
	    		ImageType headerType = this.header.getImageType();

	    		// point the header at the output image file
	    		this.header.setImageFile(saveToFile);

	    		// Must run before setVoxelByXYZ, because the scale ratios use the current voxel
	    		// sizes. E.g. resampling 1 mm voxels to 2 mm gives 0.5 per axis.
	    		updateHeaderOrigin(orientation, oldImgDim, bounds, getXSize() / xSize, getYSize() / ySize, getZSize() / zSize);

	    		// The Orientation is resized to the bounds, inclusive at both ends; e.g. x bounds
	    		// 10 to 137 give 128 columns.
	    		this.orientation.setImageByXYZ(bounds.getMaxX() - bounds.getMinX() + 1, bounds.getMaxY() - bounds.getMinY() + 1, bounds.getMaxZ()
	    				- bounds.getMinZ() + 1);
	    		this.orientation.setVoxelByXYZ(xSize, ySize, zSize);

	    		// Permutes the header's dimensions and voxel sizes in place into the new axis
	    		// order. The offset is then cleared, to be set again once the header size is
	    		// known.
	    		updateHeaderOrientationContingentInfo(orientation, oldImgDim, voxelDimension);
	    		oldImgDim.setImageOffset(0);

	    		// Default ImageDimension header modifications
	    		headerType.setValues(imageType);
	    		// A stored TR of zero is treated as 1. The factor then multiplies it; e.g. tr 2
	    		// with a stored TR of 1.5 gives 3.0.
	    		double orig_TR = voxelDimension.getTR();

	    		if (orig_TR == 0.0)
	    			orig_TR = 1.0;

	    		double sampled_TR = tr * orig_TR;
	    		voxelDimension.setTR(tr * orig_TR);

	    		// The voxel count per timepoint is read again after the dimension changes above.
	    		volumeSizeVoxels = this.header.getVolumeSizeVoxels();
	    		// The timepoint count comes from the inclusive time bounds. An inverted range
	    		// falls back to a single timepoint at 0.
	    		int numTimepoints = bounds.getMaxT() - bounds.getMinT() + 1;
	    		if (numTimepoints < 1)
	    			{
	    				numTimepoints = 1;
	    				bounds.setTimeRange(0, 0);
	    			}
	    		oldImgDim.setTimepoints(numTimepoints);

	    		// When the orientation changed and the header lacks a global slope or intercept,
	    		// resetOrigin is forced on, so default data scales are applied below.
	    		if (orientationChanged)
	    			{
	    				if (!this.header.getImageRange().hasGlobalDataScaleSlope() || !this.header.getImageRange().hasGlobalDataScaleIntercept())
	    					{
	    						resetOrigin = true;
	    					}
	    			}
	    		// resetOrigin resets the global data scales to their defaults, sized as slices
	    		// times timepoints.
	    		if (resetOrigin)
	    			this.header.setGlobalDefaultDataScales(oldImgDim.getSlices() * oldImgDim.getTimepoints());

	    		// Fit precision then overwrites those scales, using the current image max and min.
	    		if (fitPrecision)
	    			doFitPrecision(isSymmetric, headerType, oldImgDim, getImageMax(), getImageMin());

	    		// Mask output replaces the display range and sets slope 1 and intercept 0 for
	    		// every slice and timepoint.
	    		if (useMaskVol)
	    			{
	    				// mask output: display range from the type maximum, unit data scales
	    				if (useMaxRangeScaleFactors)
	    					{
	    						// The display maximum follows the voxel width: 127 for one byte,
	    						// Short.MAX_VALUE for two and Integer.MAX_VALUE for four. Other
	    						// widths leave it unchanged. Without useMaxRangeScaleFactors, both
	    						// ends become 0.
	    						if (headerType.getNumBytesPerVoxel() == 1)
	    							{
	    								this.header.setDisplayMaxMin((byte) 0x7f, 0.0);
	    							}
	    						else if (headerType.getNumBytesPerVoxel() == 2)
	    							{
	    								this.header.setDisplayMaxMin(Short.MAX_VALUE, 0.0);
	    							}
	    						else if (headerType.getNumBytesPerVoxel() == 4)
	    							{
	    								this.header.setDisplayMaxMin(Integer.MAX_VALUE, 0.0);
	    							}
	    					}
	    				else
	    					{
	    						this.header.setDisplayMaxMin(0.0, 0.0);
	    					}

	    				this.header.getImageRange()
	    						.setGlobalDataScaleSlope(oldImgDim.getSlices() * oldImgDim.getTimepoints(), 1f);
	    				this.header.getImageRange().setGlobalDataScaleIntercept(oldImgDim.getSlices() * oldImgDim.getTimepoints(), 0f);

	    			}

	    		// The supplied origin, converted back to native order, replaces the header origin
	    		// in place.
	    		if (useOrigin)
	    			{
	    				this.header.getOrigin().setValues(this.orientation.convertCoordinateInverse(origin));
	    			}

	    		// The NIFTI s-form is refreshed after the orientation and origin changes and
	    		// before any header bytes are produced.
	    		this.updateHeaderTransformData();

	    		// With an extension on NIFTI output, the image starts after 352 bytes plus the
	    		// extension length.
	    		int offset = 0;
	    		if (extension != null && isNifti)
	    			offset = 352 + extension.length;

	    		// Without supplied bytes, the custom writer or Header produces them. A non-zero
	    		// offset is stored in the dimensions first, so it is in place when the header is
	    		// written.
	    		if (header == null)
	    			{
	    				if (isCustom)
	    					header = writable.writeHeader(this.header.getImageDimensions(), this.header.getVoxelDimensions(), this.header.getImageType(), this.header.getImageRange(), this.header.getImageDescription(), this.header.isUsingCompression(), this.header.getOrigin(), this.header.getOrientationString(), getAllImageTransforms(), inputHeaderFile, saveToFile, image.getWorkBuffer(), (user != null) ? user.getTempDir() : null);
	    				else
	    					{
	    						if (offset > 0)
	    							oldImgDim.setImageOffset(offset);
	    						header = this.header.writeFile(inputHeaderFile, compatibilityType);
	    					}
	    			}
	    		else
	    			{
	    				// With supplied bytes, their length becomes the image offset and the
	    				// header file is still rewritten. That write's returned bytes are
	    				// discarded, and the supplied ones are passed on.
	    				oldImgDim.setImageOffset(header.length);
	    				if (isCustom)
	    					writable.writeHeader(this.header.getImageDimensions(), this.header.getVoxelDimensions(), this.header.getImageType(), this.header.getImageRange(), this.header.getImageDescription(), this.header.isUsingCompression(), this.header.getOrigin(), this.header.getOrientationString(), getAllImageTransforms(), inputHeaderFile, saveToFile, image.getWorkBuffer(), (user != null) ? user.getTempDir() : null);
	    				else
	    					this.header.writeFile(inputHeaderFile, compatibilityType);
	    			}

	    		if (willWriteImage)
	    			{
	    				if (user != null)
	    					user.volumeSaved(true, true, null, null, false);
	    			}
	    		else
	    			{
	    				// The voxel reader receives the resampled TR before the image is written.
	    				voxelValue.setVariableTimingSize((float) sampled_TR);

	    				if (extension != null && isNifti)
	    					{
	    						// set the NIFTI header extension flag
	    						byte[] newHeader = NIFTI.setNiftiHeaderExtensionFlag(header);
	    						header = new byte[offset];
	    						System.arraycopy(newHeader, 0, header, 0, newHeader.length);
	    						System.arraycopy(extension, 0, header, newHeader.length, extension.length);
	    					}

	    				// resample chooses doWriteWorkBufferToFile, with its trailing flag false;
	    				// otherwise writeWorkBufferToFile gets the same arguments. index - 1 turns
	    				// the selector into a slot and is -1 when no transform is used.
	    				if (resample)
	    					image.doWriteWorkBufferToFile(saveToFile, header, this, voxelValue, tempVol, index - 1, useIndexTransform, useOrigin, isWorld,
	    							orientationChanged, orientation, origin, imageDimension, bounds, xSize, ySize, zSize, tr, sampled_TR, headerType,
	    							useHeaderImageFileName, resetOrigin, useMaskVol, islabeled, maskVolume,
	    							overwriteHeaderFormat, overwriteHeaderScaleFactors, overwriteHeaderOffsetFactors, invertMask,
	    							useDefaultOffOverlay, useMaxRangeScaleFactors, fitPrecision, isSymmetric, false);
	    				else
	    					image.writeWorkBufferToFile(saveToFile, header, this, voxelValue, tempVol, index - 1, useIndexTransform, useOrigin, isWorld,
	    							orientationChanged, orientation, origin, imageDimension, bounds, xSize, ySize, zSize, tr, sampled_TR, headerType,
	    							useHeaderImageFileName, resetOrigin, useMaskVol, islabeled, maskVolume,
	    							overwriteHeaderFormat, overwriteHeaderScaleFactors, overwriteHeaderOffsetFactors, invertMask,
	    							useDefaultOffOverlay, useMaxRangeScaleFactors, fitPrecision, isSymmetric);
	    			}

	    		// Both flags are cleared once the image write returns without throwing.
	    		imageIsDirty = false;
	    		headerIsDirty = false;
	    	}

	    /**
	     * Writes the bounded region to tempFile with the current orientation, voxel sizes and
	     * type, with no transform or mask and TR factors of 1. Returns the buffer produced by
	     * doWriteWorkBufferToFile.
	     */
	    public ByteBuffer copyImage(File tempFile, ImageBounds bounds)
	    	{
	    		ImageDimensions imageDimension = header.getImageDimensions();
	    		VoxelDimensions voxelDimension = header.getVoxelDimensions();
	    		ImageType headerType = header.getImageType();

	    		return image.doWriteWorkBufferToFile(tempFile, null, this, voxelValue, null, -1, false, false, false, false,
	    				orientation.getOrientation(), null, imageDimension, bounds, voxelDimension.getXSize(), voxelDimension.getYSize(),
	    				voxelDimension.getZSize(), 1, 1, headerType, false, false, false, false, -1, false, true, false, false, -1, false,
	    				false, false, true);
	    	}

	    /**
	     * Copies a world transform into the NIFTI s-form. It uses the slot titled "NIFTI Header
	     * (S-Form)" if one exists, otherwise slot 1 when filled. The stored matrix is inverted
	     * with Jama, and its top three rows are written as floats. Does nothing without a NIFTI
	     * header or a usable slot.
	     */
	    public void updateHeaderTransformData()
	    	{
	    		NIFTI nifti = header.getNIFTI();
	    		if (nifti != null)
	    			{
	    				// Look for a transform labelled "NIFTI Header (S-Form)", otherwise use index 1.
	    				int index = -1;
	    				for (int k = 0; k < worldTransforms.length && index == -1; k++)
	    					if (worldTransforms[k] != null && worldTransforms[k].getTitle().equals("NIFTI Header (S-Form)"))
	    						index = k;
	    				if (index == -1 && worldTransforms[1] != null)
	    					index = 1;

	    				if (index != -1)
	    					{
	    						Matrix m = new Matrix(worldTransforms[index].getMatrixCopy());
	    						Matrix inv = m.inverse();
	    						double[][] copy = inv.getArrayCopy();

	    						nifti.setSForm((float) copy[0][0], (float) copy[0][1], (float) copy[0][2], (float) copy[0][3], (float) copy[1][0],
	    								(float) copy[1][1], (float) copy[1][2], (float) copy[1][3], (float) copy[2][0], (float) copy[2][1],
	    								(float) copy[2][2], (float) copy[2][3]);
	    					}
	    			}
	    	}

	    /**
	     * Empties both transform arrays without calling clear() on their entries. worldTransform
	     * and mmTransform are kept.
	     */
	    public void clearAllTransforms()
	    	{
	    		for (int k = 0; k < indexTransforms.length; k++)
	    			indexTransforms[k] = null;
	    		for (int k = 0; k < worldTransforms.length; k++)
	    			worldTransforms[k] = null;
	    	}

	    /**
	     * Moves the header origin, in native index space, to match a new orientation, clipping
	     * bounds and scale ratios. The header's origin object is updated in place.
	     */
	    public void updateHeaderOrigin(String newOrientation, ImageDimensions old_ImgDim, ImageBounds bounds, double xScale, double yScale,
	    		double zScale)
	    	{
	    		Coordinate coor = header.getOrigin(); // Retrieve current cord system
	    		String old_Orientation = orientation.getOrientation();

	    		int newOriginX = 0;
	    		int newOriginY = 0;
	    		int newOriginZ = 0;

	    		// Each axis letter's sign sits three characters after the letter; e.g. in "XYZ+--"
	    		// the X sign '+' is at position 3 and the Z sign '-' is at position 5. A '-' sets
	    		// the flip flag, and a sign that differs from the old orientation marks a
	    		// reversal.
	    		boolean flip_x = newOrientation.charAt(newOrientation.indexOf("X") + 3) == '-';
	    		boolean flip_y = newOrientation.charAt(newOrientation.indexOf("Y") + 3) == '-';
	    		boolean flip_z = newOrientation.charAt(newOrientation.indexOf("Z") + 3) == '-';

	    		boolean rotate_x = newOrientation.charAt(newOrientation.indexOf("X") + 3) != old_Orientation.charAt(old_Orientation
	    				.indexOf("X") + 3);
	    		boolean rotate_y = newOrientation.charAt(newOrientation.indexOf("Y") + 3) != old_Orientation.charAt(old_Orientation
	    				.indexOf("Y") + 3);
	    		boolean rotate_z = newOrientation.charAt(newOrientation.indexOf("Z") + 3) != old_Orientation.charAt(old_Orientation
	    				.indexOf("Z") + 3);

	    		// Create temporary origins, mirrored when the axis direction changes
	    		int tempOriginX = rotate_x ? old_ImgDim.getX() - coor.xInt - 1 : coor.xInt;
	    		// Each reversed axis mirrors the origin; e.g. 256 columns and an origin of 100
	    		// give 256 - 100 - 1 = 155.
	    		int tempOriginY = rotate_y ? old_ImgDim.getY() - coor.yInt - 1 : coor.yInt;
	    		int tempOriginZ = rotate_z ? old_ImgDim.getZ() - coor.zInt - 1 : coor.zInt;

	    		// Shift the origins by the clipped bounds
	    		newOriginX = flip_x ? tempOriginX - (old_ImgDim.getX() - (int) (bounds.getMaxX() / xScale) - 1) : (int) (tempOriginX - (bounds
	    				.getMinX() / xScale));
	    		// The clip shift depends on the sign. For x, a '-' subtracts the margin above
	    		// bounds max and a '+' subtracts bounds min; for y and z, a '-' subtracts bounds
	    		// min and a '+' subtracts the upper margin. E.g. x '+' with min 10 and ratio 1
	    		// moves 155 to 145.
	    		newOriginY = flip_y ? (int) (tempOriginY - bounds.getMinY() / yScale) : tempOriginY - (old_ImgDim.getY() - (int) (bounds.getMaxY() / yScale) - 1);
	    		newOriginZ = flip_z ? (int) (tempOriginZ - (bounds.getMinZ() / zScale)) : tempOriginZ - (old_ImgDim.getZ() - (int) (bounds.getMaxZ() / zScale) - 1);

	    		// The shifted indices are multiplied by the scale ratios; e.g. 145 at ratio 0.5
	    		// becomes 72.5.
	    		coor.setValues(new Coordinate(newOriginX * xScale, newOriginY * yScale, newOriginZ * zScale));
	    	}

	    /**
	     * Uses this volume's current orientation string as the old orientation.
	     */
	    public void updateHeaderOrientationContingentInfo(String newOrientation, ImageDimensions imgDim, VoxelDimensions voxelSize)
	    	{
	    		updateHeaderOrientationContingentInfo(newOrientation, orientation.getOrientation(), imgDim, voxelSize);
	    	}

	    /**
	     * Sets the images dimension and voxel length information according
	     * to the desired orientation.
	     *
	     * @param newOrientation String holding the new orientation code.  The first
	     * three characters are a scrambled arrangement of XYZ.
	     *
	     * @param oldOrientation String holding the old orientation code.
	     *
	     * @param oldImgDim ImageDimensions object holding the dimension information
	     * for the old orientation model; updated in place.
	     *
	     * @param oldVoxelDim VoxelDimensions object holding the voxel information
	     * for the old orientation model; updated in place.
	     */
	    public static void updateHeaderOrientationContingentInfo(String newOrientation, String oldOrientation,
	    		ImageDimensions oldImgDim, VoxelDimensions oldVoxelDim)
	    	{
	    		// Only the three spatial extents and voxel sizes move between axes. Timepoints,
	    		// image offset, TR, units and both echo times are carried over unchanged.
	    		final ImageDimensions old_ImgDim = oldImgDim;
	    		final VoxelDimensions old_VoxelDim = oldVoxelDim;

	    		int dimX = old_ImgDim.getCols();
	    		int dimY = old_ImgDim.getRows();
	    		int dimZ = old_ImgDim.getSlices();

	    		int tempDimX = dimX;
	    		int tempDimY = dimY;
	    		int tempDimZ = dimZ;

	    		double scaleX = old_VoxelDim.getColSize(false);
	    		double scaleY = old_VoxelDim.getRowSize(false);
	    		double scaleZ = old_VoxelDim.getSliceThickness(false);

	    		double tempScaleX = scaleX;
	    		double tempScaleY = scaleY;
	    		double tempScaleZ = scaleZ;

	    		// Each new axis letter is looked up in the old string. E.g. old "XYZ" and new
	    		// "ZXY" turn 256x256x60 into 60x256x256, and voxel sizes move the same way. A
	    		// letter that matches neither other position keeps its old value.
	    		if (newOrientation.charAt(0) != oldOrientation.charAt(0)) // if the Xs are not equal
	    			{
	    				if (newOrientation.charAt(0) == oldOrientation.charAt(1))
	    					{
	    						// if newOrientation[0] is equal to oldOrientation[1]
	    						tempDimX = dimY;
	    						tempScaleX = scaleY;
	    					}
	    				else if (newOrientation.charAt(0) == oldOrientation.charAt(2))
	    					{
	    						// if newOrientation[0] is equal to oldOrientation[2]
	    						tempDimX = dimZ;
	    						tempScaleX = scaleZ;
	    					}
	    			}
	    		if (newOrientation.charAt(1) != oldOrientation.charAt(1)) // if the Ys are not equal
	    			{
	    				if (newOrientation.charAt(1) == oldOrientation.charAt(0))
	    					{
	    						// if newOrientation[1] is equal to oldOrientation[0]
	    						tempDimY = dimX;
	    						tempScaleY = scaleX;
	    					}
	    				else if (newOrientation.charAt(1) == oldOrientation.charAt(2))
	    					{
	    						// if newOrientation[1] is equal to oldOrientation[2]
	    						tempDimY = dimZ;
	    						tempScaleY = scaleZ;
	    					}
	    			}
	    		if (newOrientation.charAt(2) != oldOrientation.charAt(2)) // if the Zs are not equal
	    			{
	    				if (newOrientation.charAt(2) == oldOrientation.charAt(0))
	    					{
	    						// if newOrientation[2] is equal to oldOrientation[0]
	    						tempDimZ = dimX;
	    						tempScaleZ = scaleX;
	    					}
	    				else if (newOrientation.charAt(2) == oldOrientation.charAt(1))
	    					{
	    						// if newOrientation[2] is equal to oldOrientation[1]
	    						tempDimZ = dimY;
	    						tempScaleZ = scaleY;
	    					}
	    			}

	    		ImageDimensions new_ImgDim = new ImageDimensions(tempDimX, tempDimY, tempDimZ, old_ImgDim.getTimepoints());
	    		new_ImgDim.setImageOffset(old_ImgDim.getImageOffset());

	    		// Written back into the caller's objects rather than returned, so objects owned by
	    		// the header change in place.
	    		old_ImgDim.setValues(new_ImgDim, false);

	    		VoxelDimensions new_VoxelDim = new VoxelDimensions(tempScaleX, tempScaleY, tempScaleZ, old_VoxelDim.getTR());
	    		new_VoxelDim.setSpatialUnit(old_VoxelDim.getSpatialUnit());
	    		new_VoxelDim.setTemporalUnit(old_VoxelDim.getTemporalUnit());
	    		new_VoxelDim.setTE1(old_VoxelDim.getTE1());
	    		new_VoxelDim.setTE2(old_VoxelDim.getTE2());

	    		old_VoxelDim.setValues(new_VoxelDim, false);
	    	}

	    /**********************************************************************************
	     * convertCoordinateToIndex converts a coordinate in mm relative to the origin
	     * into voxel indices.  The coordinate is returned unchanged unless the intent
	     * requests the conversion.
	     *
	     * @param coor Coordinate class holding 3D point to convert.
	     * @param intent int whether to convert the point.
	     * @return Coordinate holding the index equivalent. */
	    public Coordinate convertCoordinateToIndex(Coordinate coor, int intent)
	    	{
	    		// Only intent bit 2 converts the point. Any other intent returns the same
	    		// Coordinate object.
	    		Coordinate originPoint = getOrigin();

	    		// x is added to the origin while y and z are subtracted from it. E.g. origin
	    		// (90,126,72), 2 mm voxels and (10,10,10) mm give (95,121,67).
	    		if ((intent & 2) != 0)
	    			{
	    				// coordinates represent the distance in mm from the origin
	    				return new Coordinate(coor.xDbl / orientation.getXSize() + originPoint.xInt, originPoint.yInt
	    						- (coor.yDbl / orientation.getYSize()), originPoint.zInt - (coor.zDbl / orientation.getZSize()));
	    			}

	    		return coor;
	    	}

	    /*****************************************************************************
	     * getTR method obtains the TR value from the Header of this object.
	     *
	     * @return double TR value.
	     ****************************************************************************/
	    public double getTR()
	    	{
	    		return header.getVoxelDimensions().getTR();
	    	}

	    @Override
		public int getXDim()
	    	{
	    		return orientation.getXDim();
	    	}

	    @Override
		public int getYDim()
	    	{
	    		return orientation.getYDim();
	    	}

	    @Override
		public int getZDim()
	    	{
	    		return orientation.getZDim();
	    	}

	    /****************************************************************************
	     * getXSize method obtains the x length for a single voxel, adjusted for
	     * the orientation of the image volume.
	     *
	     * @return double length of a single voxel along the x axis.
	     ****************************************************************************/
	    @Override
		public double getXSize()
	    	{
	    		return orientation.getXSize();
	    	}

	    /****************************************************************************
	     * getYSize method obtains the y length for a single voxel, adjusted for
	     * the orientation of the image volume.
	     *
	     * @return double length of a single voxel along the Y axis.
	     ****************************************************************************/
	    @Override
		public double getYSize()
	    	{
	    		return orientation.getYSize();
	    	}

	    /****************************************************************************
	     * getZSize method obtains the Z length for a single voxel, adjusted for
	     * the orientation of the image volume.
	     *
	     * @return double length of a single voxel along the Z axis.
	     ****************************************************************************/
	    @Override
		public double getZSize()
	    	{
	    		return orientation.getZSize();
	    	}

	    /****************************************************************************
	     * setImageOffset method sets the image data offset value in terms of number
	     * of bytes.
	     * @param value int number of bytes from the beginning of the file that the image
	     * data starts at.
	     ****************************************************************************/
	    public void setImageOffset(int value)
	    	{
	    		// Writes into the header's own dimensions object.
	    		header.getImageDimensions().setImageOffset(value);
	    	}

	    public Coordinate getOrigin()
	    	{
	    		Coordinate coor = new Coordinate();
	    		// The header origin is stored in native order. This returns a new Coordinate
	    		// converted by the Orientation.
	    		coor.setValues(orientation.convertCoordinate(header.getOrigin()));
	    		return coor;
	    	}

	    public Coordinate getOriginNative()
	    	{
	    		// A copy of the header origin, without orientation conversion.
	    		return new Coordinate(header.getOrigin());
	    	}

	    /*****************************************************************************
	     * getVoxelVolume method obtains the volume of a single voxel.
	     *
	     * @return double voxel volume.
	     ****************************************************************************/
	    public double getVoxelVolume()
	    	{
	    		return header.getVoxelDimensions().getVolume();
	    	}

	    /****************************************************************************
	     * getAxialArea method obtains the axial area of a single voxel.
	     *
	     * @return double axial area.
	     ****************************************************************************/
	    public double getAxialArea()
	    	{
	    		return header.getVoxelDimensions().getAxialArea();
	    	}

	    /****************************************************************************
	     * getCoronalArea method obtains the coronal area of a single voxel.
	     *
	     * @return double coronal area.
	     ****************************************************************************/
	    public double getCoronalArea()
	    	{
	    		return header.getVoxelDimensions().getCoronalArea();
	    	}

	    /****************************************************************************
	     * getSagittalArea method obtains the sagittal area of a single voxel.
	     *
	     * @return double sagittal area.
	     ****************************************************************************/
	    public double getSagittalArea()
	    	{
	    		return header.getVoxelDimensions().getSagittalArea();
	    	}

	    /**
	     * getImageType method returns the data type of the imagefile in terms of an
	     * ImageType object.
	     *
	     * @return ImageType object holding the type data
	     */
	    @Override
		public ImageType getImageType()
	    	{
	    		// The type, dimension, voxel-size, description and range getters all return
	    		// clones, so edits must go through setters.
	    		return (ImageType) header.getImageType().clone();
	    	}

	    /*****************************************************************************
	     * getImageDimensions method returns a copy of the image dimension data, which
	     * defines how many data values lie along the X, Y and Z axes and how many
	     * volumes the image contains.
	     *
	     * @return ImageDimensions object holding dimension data.
	     ****************************************************************************/
	    @Override
		public ImageDimensions getImageDimensions()
	    	{
	    		return (ImageDimensions) header.getImageDimensions().clone();
	    	}

	    /**
	     * getVoxelDimensions method returns a copy of the VoxelDimensions object holding
	     * information on the size of the voxels.
	     *
	     * @return VoxelDimensions object holding the voxel sizes.
	     */
	    public VoxelDimensions getVoxelDimensions()
	    	{
	    		return (VoxelDimensions) header.getVoxelDimensions().clone();
	    	}

	    @Override
		public int getHeaderType()
	    	{
	    		// Codes 3, 1, 8 and 16 stand for NIFTI, AVW, NEMA and DICOM, checked in that
	    		// order. Returns 0 when none is present.
	    		int returnValue = 0;
	    		boolean hasNIFTI = header.getNIFTI() != null;
	    		boolean hasAVW = header.getAVW() != null;
	    		boolean hasNEMA = header.getNEMA() != null;
	    		boolean hasDICOM = header.getDCM() != null;

	    		if (hasNIFTI)
	    			returnValue = 3;
	    		else if (hasAVW)
	    			returnValue = 1;
	    		else if (hasNEMA)
	    			returnValue = 8;
	    		else if (hasDICOM)
	    			returnValue = 16;

	    		return returnValue;
	    	}

	    public Header getHeaderCopy()
	    	{
	    		return (Header) header.clone();
	    	}

	    /*****************************************************************************
	     * getImageStats method returns the ImageStats object associated with this
	     * volume.
	     *
	     * @return ImageStats object holding image statistics associated with this volume.
	     ****************************************************************************/
	    public ImageStats getImageStats()
	    	{
	    		return imageStats;
	    	}

	    @Override
		public ImageIntent getImageIntent()
	    	{
	    		return header.getImageIntent();
	    	}

	    public URI[] getMultiImageFiles()
	    	{
	    		return header.getMultiImageFiles();
	    	}

	    @Override
		public URI getImageFile()
	    	{
	    		return header.getImageFile();
	    	}

	    @Override
		public String getImageFilename()
	    	{
	    		return header.getImageFilename();
	    	}

	    public void setImageFileName(String name)
	    	{
	    		// Keeps the current image file's directory and replaces only the file name. Needs
	    		// a local file URI.
	    		header.setImageFile(new File((new File(header.getImageFile())).getParent(), name));
	    	}

	    public double getImageMax()
	    	{
	    		return imageStats.getImageMax();
	    	}

	    public double getImageMin()
	    	{
	    		return imageStats.getImageMin();
	    	}

	    public double getDisplayMax()
	    	{
	    		return header.getDisplayMax();
	    	}

	    public double getDisplayMin()
	    	{
	    		return header.getDisplayMin();
	    	}

	    public void setDisplayValues(double max, double min)
	    	{
	    		header.setDisplayMaxMin(max, min);
	    	}

	    public void findMaxMinWithinBounds(ImageBounds bounds)
	    	{
	    		imageStats.doFindMaxMinFast(bounds);
	    	}

	    public void findMaxMinFast()
	    	{
	    		imageStats.doFindMaxMinFast(null);
	    	}

	    public void findMaxMinWithinBounds(Object who, ImageBounds bounds)
	    	{
	    		imageStats.findMaxMinFast(who, bounds);
	    	}

	    public void findMaxMin(Object who)
	    	{
	    		findMaxMin(who, false);
	    	}

	    public void findMaxMin(Object who, boolean rangeOnly)
	    	{
	    		imageStats.findMaxMinFast(who, rangeOnly);
	    	}

	    /**
	     * Picks a display window from the extreme named by byMin: max at 75% and min at 25% of
	     * that value; e.g. an image max of 200 gives 150 and 50. Values are rounded unless all of
	     * them lie in (-1,1), and nothing is stored when they end up equal.
	     */
	    public void findDisplayRangeOverlay(boolean byMin)
	    	{
	    		double displayMaxVal = 0;
	    		double displayMinVal = 0;

	    		if (byMin)
	    			{
	    				displayMaxVal = imageStats.getImageMin() - (imageStats.getImageMin() * .25);
	    				displayMinVal = imageStats.getImageMin() - (imageStats.getImageMin() * .75);
	    			}
	    		else
	    			{
	    				displayMaxVal = imageStats.getImageMax() - (imageStats.getImageMax() * .25);
	    				displayMinVal = imageStats.getImageMax() - (imageStats.getImageMax() * .75);
	    			}

	    		if (!((displayMinVal < 1) && (displayMinVal > -1) && (displayMaxVal < 1) && (displayMaxVal > -1)))
	    			{
	    				// results in not rounding if the numbers are between -1, 1.
	    				displayMinVal = (int) Math.round(displayMinVal);
	    				displayMaxVal = (int) Math.round(displayMaxVal);
	    			}

	    		if ((displayMaxVal != displayMinVal))
	    			header.setDisplayMaxMin(displayMaxVal, displayMinVal);
	    	}

	    public void findDisplayRange()
	    	{
	    		// Starts from the range ImageStats suggests and rounds it unless both ends lie in
	    		// (-1,1). Falls back to the image extremes when both are 0 or when max is not
	    		// above min, then clamps. E.g. -3.4 to 1000.6 with an image range of -3 to 1000
	    		// rounds to -3 to 1001, then clamps to 1000.
	    		double[] range = imageStats.findDisplayRange();
	    		double displayMinVal = range[0];
	    		double displayMaxVal = range[1];

	    		if (!((displayMinVal < 1) && (displayMinVal > -1) && (displayMaxVal < 1) && (displayMaxVal > -1)))
	    			{
	    				// results in not rounding if the numbers are between -1, 1.
	    				displayMinVal = (int) Math.round(displayMinVal);
	    				displayMaxVal = (int) Math.round(displayMaxVal);
	    			}

	    		if ((displayMaxVal == 0) && (displayMinVal == 0))
	    			{
	    				displayMaxVal = imageStats.getImageMax();
	    				displayMinVal = imageStats.getImageMin();
	    			}

	    		if (!(displayMaxVal > displayMinVal))
	    			{
	    				displayMaxVal = imageStats.getImageMax();
	    				displayMinVal = imageStats.getImageMin();
	    			}

	    		if (displayMinVal < imageStats.getImageMin())
	    			displayMinVal = imageStats.getImageMin();
	    		if (displayMaxVal > imageStats.getImageMax())
	    			displayMaxVal = imageStats.getImageMax();

	    		header.setDisplayMaxMin(displayMaxVal, displayMinVal);
	    	}

	    /**
	     * Updates an index transform.
	     * @param index the index of the transform to modify
	     * @param newTran the matrix to use to modify it
	     */
	    public void updateIndexTransform(int index, Matrix newTran)
	    	{
	    		// Out-of-range slots are ignored. An empty slot inside the range throws
	    		// NullPointerException.
	    		if (index < 0 || index >= MAX_NUM_TRANSFORMS)
	    			return;
	    		indexTransforms[index].updateTransform(newTran);
	    	}

	    /**
	     * Updates a world transform.
	     * @param index the index of the transform to modify
	     * @param newTran the matrix to use to modify it
	     */
	    public void updateWorldTransform(int index, Matrix newTran)
	    	{
	    		if (index < 0 || index >= MAX_NUM_TRANSFORMS)
	    			return;
	    		worldTransforms[index].updateTransform(newTran);
	    	}

	    /**
	     * Stores the image max and min in the header after they have been modified.
	     * @param who the range to pass to the listeners, or null to not notify them
	     */
	    public void updateMaxMin(Object who)
	    	{
	    		// Copies the ImageStats extremes into the header. Listeners are told only when a
	    		// range object is given.
	    		header.setImageMaxMin(imageStats.getImageMax(), imageStats.getImageMin());
	    		if (who != null)
	    			notifyAllListenersOfRangeUpdate(who);
	    	}

	    /**
	     * Each stats method sets the user on the shared ImageStats before calculating, so the
	     * latest caller's user replaces any earlier one.
	     */
	    public void calculateAllSliceStats(ImageStatsUser user, int currentVolume)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateAllSliceStats(currentVolume);
	    	}

	    public void calculateAllVolumeStats(ImageStatsUser user)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateAllVolumesStats();
	    	}

	    public void calculateSliceStats(ImageStatsUser user, int formatVolume, int x, int y, int x2, int y2, int b, int v, int coordinate)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateStats(formatVolume, x, y, x2, y2, b, v, coordinate);
	    	}

	    public void calculateVolumeStats(ImageStatsUser user)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateStats();
	    	}

	    public void calculateTimeseriesStats(ImageStatsUser user)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateTimeseriesStats();
	    	}

	    public void calculateStatsWithinAllROISlices(ImageStatsUser user, ByteBuffer lookup, byte c, int v)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateAllROISliceStats(lookup, c, v);
	    	}

	    public void calculateStatsWithinAllROIVolumes(ImageStatsUser user, ByteBuffer lookup, byte c)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateAllROIVolumeStats(lookup, c);
	    	}

	    public void calculateStatsWithinROISlice(ImageStatsUser user, ByteBuffer lookup, byte c, int formatVolume, int x, int y, int x2, int y2,
	    		int b, int v, int currentSlice)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateROIStats(lookup, c, formatVolume, x, y, x2, y2, b, v, currentSlice);
	    	}

	    /**
	     * Reads a POI in one of three ways. When not in world mode and useMM is set, indices
	     * scaled by the spacings are read in mm. In world mode, vUser converts the index first.
	     * Otherwise the value is read directly by index.
	     */
	    public double getPOIValue(POI point, boolean isWorld, boolean worldSplinenInterp, boolean isSplineInterp, boolean useMM,
	    		boolean mmSplineInterp, int mmTransformIndex, double xSpacing, double ySpacing, double zSpacing, VolumeUser vUser, int currentVolume)
	    	{
	    		int xPos = point.getX();
	    		int yPos = point.getY();
	    		int zPos = point.getZ();
	    		if (isWorld == false && useMM == true)
	    			{
	    				// Spacing-scaled positions; e.g. index 10 with spacing 1.5 is read at 15
	    				// mm.
	    				return getVoxelValueAtMM(xPos * xSpacing, yPos * ySpacing, zPos * zSpacing, currentVolume, mmSplineInterp, mmTransformIndex);
	    			}
	    		else if (isWorld)
	    			{
	    				// Reuses the shared tempCoor scratch coordinate, so each call overwrites
	    				// it.
	    				tempCoor.setValues(xPos, yPos, zPos);
	    				vUser.convertIndexToWorldCoordinate(tempCoor);
	    				return getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, currentVolume, worldSplinenInterp);
	    			}

	    		return getVoxelValueAtIndex(xPos, yPos, zPos, currentVolume, isSplineInterp);
	    	}

	    public void calculateStatsAlongLOI(ImageStatsUser user, LOIShape shape, String planeOrientation, int volume)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateLOIStats(shape, planeOrientation, volume);
	    	}

	    public void calculateTimeseriesStatsAlongLOI(ImageStatsUser user, LOIShape shape, String planeOrientation)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateLOITimeseriesStats(shape, planeOrientation);
	    	}

	    public void calculateTimeseriesStatsInPOI(ImageStatsUser user, POI point)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculatePOITimeseriesStats(point);
	    	}

	    public void calculateStatsWithinROIVolume(ImageStatsUser user, ByteBuffer lookup, byte c)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateROIStats(lookup, c);
	    	}

	    public void calculateStatsWithinROITimeseries(ImageStatsUser user, ByteBuffer lookup, byte c)
	    	{
	    		imageStats.setUser(user);
	    		imageStats.calculateROITimeseriesStats(lookup, c);
	    	}

	    @Override
		public String getOrientationDescription()
	    	{
	    		return orientation.getOrientationDescription();
	    	}

	    @Override
		public String getOrientationString()
	    	{
	    		return orientation.getOrientation();
	    	}

	    /**
	     * Gets the orientation certainty of the file.
	     * @return the orientation certainty reported by the header
	     */
	    @Override
		public int getOrientationCertainty()
	    	{
	    		return header.getOrientationCertainty();
	    	}

	    /*****************************************************************************
	     * preload method replaces the header and image objects with fresh ones,
	     * keeping the compression settings and the work buffer.
	     * @throws Exception */
	    public void preload() throws Exception
	    	{
	    		// Replaces the Header and Image with fresh objects, keeping both compression flags
	    		// and the work buffer for the image.
	    		boolean usingCompression = header.isUsingCompression();

	    		header.clear();
	    		header = null;
	    		header = new Header();
	    		header.setCompression(usingCompression);

	    		usingCompression = image.isUsingCompression();
	    		ByteBuffer buf = image.getWorkBuffer();

	    		image.clear();
	    		image = null;
	    		image = new Image();
	    		image.setUser(this);
	    		image.setCompression(usingCompression);
	    		image.setBuffer(buf);
	    		System.gc();
	    	}

	    /******************************************************************************
	     * reload method rereads this image volume from the given input file and
	     * rebuilds the associated objects.
	     *
	     * This also informs the user object that the image was reloaded.
	     * @throws Exception
	     ******************************************************************************/
	    public void reload(URI inFile) throws Exception
	    	{
	    		File tempDir = null;
	    		if (user != null)
	    			tempDir = user.getTempDir();
	    		// The header is read first, using the user's temp directory when a user is set.
	    		header.readFile(inFile, tempDir);
	    		// Overwrite protection is recomputed, and here only a registered readable header
	    		// sets it.
	    		cannotBeOverwritten = false;
	    		if (header.getReadable() != null)
	    			cannotBeOverwritten = true;

	    		image.readFile(header, header.getImageFile());

	    		// Variable slice spacing is resampled by the Image, using spacing ratios from the
	    		// header.
	    		if (header.isVariableSliceSpacing())
	    			image.fixVariableSpacing(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageRange(), header
	    					.getSliceSpacing(), Header.convertSliceSpacingToRatios(header.getSliceSpacing(), header.getImageDimensions().getSlices()));

	    		volumeSizeVoxels = header.getVolumeSizeVoxels();
	    		buildVolume();

	    		// Existing transforms survive a reload and are pointed at the newly built
	    		// Orientation and VoxelValue.
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    			if (indexTransforms[k] != null)
	    				indexTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    			if (worldTransforms[k] != null)
	    				worldTransforms[k].updateOrientationContingentInfo(orientation, voxelValue);

	    		// Stats are recomputed only when the header gave no usable range, that is, when
	    		// max is not above min.
	    		if (getImageMax() <= getImageMin())
	    			findMaxMinFast();

	    		user.volumeReloaded(true);
	    	}

	    /**
	     * Builds a file name with extension ext that does not exist yet, numbering from _2 on
	     * collision; e.g. scan.hdr with .cat gives scan.cat, then scan_2.cat. Returns null for a
	     * null input.
	     */
	    public File makeTempFile(File inputHeaderFile, String ext)
	    	{
	    		File outputHeaderFile = null;
	    		if (inputHeaderFile != null)
	    			{
	    				File tempDir = null;
	    				String fileName = inputHeaderFile.getName();
	    				if (user != null)
	    					{
	    						// With a user, the directory is user.home plus the user's temp
	    						// path for the detected OS. If no OS flag matches, it stays null
	    						// and the name is relative. Without a user, the input's own
	    						// directory is used.
	    						if (isMac)
	    							tempDir = new File(System.getProperty("user.home", "") + user.getTempDir(true, false, false));
	    						else if (isWindows)
	    							tempDir = new File(System.getProperty("user.home", "") + user.getTempDir(false, true, false));
	    						else if (isUnix)
	    							tempDir = new File(System.getProperty("user.home", "") + user.getTempDir(false, false, true));
	    					}
	    				else
	    					tempDir = new File(inputHeaderFile.getAbsoluteFile().getParent());
	    				if (fileName.indexOf(".") != -1)
	    					outputHeaderFile = new File(tempDir, fileName.substring(0, fileName.indexOf(".")) + ext);
	    				else
	    					outputHeaderFile = new File(tempDir, fileName + ext);
	    				int idx = 2;
	    				while (outputHeaderFile.exists())
	    					{
	    						if (fileName.indexOf(".") != -1)
	    							outputHeaderFile = new File(tempDir, fileName.substring(0, fileName.indexOf(".")) + "_" + idx + ext);
	    						else
	    							outputHeaderFile = new File(tempDir, fileName + "_" + idx + ext);
	    						idx++;
	    					}
	    			}
	    		return outputHeaderFile;
	    	}

	    /******************************************************************************
	     * revertToSaved method resets the data objects within this Volume to the
	     * values associated with the input files.  This clears any previous changes
	     * to the image and Header information which may exist.
	     * @param inputHeaderFile File indicating the header file.
	     ******************************************************************************/
	    public void revertToSaved(File inputHeaderFile) throws Exception
	    	{
	    		// Only loadable header types are read again. For other types the existing header
	    		// is kept, and only the image data is reread.
	    		if (header.hasLoadableHeaderType())
	    			{
	    				// Clear out and reset values.
	    				boolean toCompress = header.isUsingCompression();
	    				boolean useASCII = header.isUsingASCII();
	    				header.clear();
	    				header = null;
	    				header = new Header();
	    				header.setCompression(toCompress);
	    				header.setASCII(useASCII);
	    				header.readFile(inputHeaderFile);

	    				// An invalid header aborts with an exception after the old header has
	    				// already been replaced.
	    				if (!header.isValid())
	    					throw new Exception("Invalid Header");

	    				// Analyze doesn't have a single image format.
	    				if (header.isMultiFileFormat())
	    					{
	    						// Multi-file formats read the first image file from offset 0 and
	    						// are marked as not overwritable.
	    						URI imageFile = (header.getMultiImageFiles())[0];
	    						header.setImageFile(imageFile);
	    						header.getImageDimensions().setImageOffset(0);
	    						cannotBeOverwritten = true;
	    					}
	    			}

	    		// Reread the image data.
	    		image.revertToSaved(header, header.getImageFile());
	    	}

	    /**********************************************************************
	     * readFiles allows this image volume to be read in from the specified
	     * inputfiles.
	     *
	     * @param selectedHeaderFile File indicating the header file.
	     **********************************************************************/
	    public File readFiles(File selectedHeaderFile) throws InvalidHeaderException, Exception
	    	{
	    		// Returns the image location the header named, as a File.
	    		return new File(readFiles(selectedHeaderFile.toURI()));
	    	}

	    public URI readFiles(URI inputHeaderFile) throws InvalidHeaderException, Exception
	    	{
	    		File tempDir = null;
	    		if (user != null)
	    			tempDir = user.getTempDir();
	    		// The URI returned by the header read is passed on to doReadFiles and then
	    		// returned.
	    		URI whatWasImageValue = header.readFile(inputHeaderFile, tempDir);
	    		doReadFiles(whatWasImageValue);
	    		return whatWasImageValue;
	    	}

	    public void readDICOM(DICOM[] dcms, File startFile) throws Exception
	    	{
	    		// The header is built from the already parsed DICOM objects, and the image is then
	    		// read relative to startFile.
	    		header.createFromDICOMHeaders(dcms, startFile);
	    		doReadFiles(startFile.toURI());
	    	}

	    public void readDICOMFiles(File[] selectedHeaderFiles) throws Exception
	    	{
	    		header.readDICOMFiles(selectedHeaderFiles);
	    		doReadFiles(selectedHeaderFiles[0].toURI());
	    	}

	    public void doReadFiles(URI whatWasImageValue) throws InvalidHeaderException, Exception
	    	{
	    		// Validation messages collected in whatIsInvalid become the exception text.
	    		StringBuffer whatIsInvalid = new StringBuffer();
	    		if (!header.isValid(whatIsInvalid))
	    			throw new InvalidHeaderException(whatIsInvalid.toString());

	    		// An 8-byte voxel type only triggers a warning, and only when a user exists.
	    		// Reading continues either way.
	    		if (header.getImageType().getNumBytesPerVoxel() == 8)
	    			if (user != null)
	    				user.showWarningDialog("This is a 64-bit image.  Internal data storage\nis 32-bit.  Some precision may be lost.",
	    						"Warning");

	    		// ANALYZE and CONCAT doesn't have a single image format.
	    		if (header.isMultiFileFormat())
	    			{
	    				URI imageFile = header.getMultiImageFiles()[0];
	    				header.setImageFile(imageFile);
	    				header.getImageDimensions().setImageOffset(0);
	    				cannotBeOverwritten = true;
	    			}

	    		ByteBuffer image = null;
	    		// A registered readable header may supply the voxel buffer itself. When it is not
	    		// also writable, the volume cannot be overwritten.
	    		if (header.getReadable() != null)
	    			{
	    				if (!(header.getReadable() instanceof WritableHeader))
	    					cannotBeOverwritten = true;
	    				image = header.getReadable().getImage();
	    			}
	    		if (header.getDCM() != null)
	    			cannotBeOverwritten = true;

	    		// The NIFTI extension is kept so that writes can place it after the header again.
	    		if (header.getNIFTI() != null)
	    			extension = header.getNIFTI().getExtension();

	    		if (image != null)
	    			this.image.setBuffer(image);
	    		else
	    			this.image.readFile(header, header.getImageFile());

	    		if (header.isVariableSliceSpacing())
	    			{
	    				// Variable slice spacing must be the same for every timepoint, or reading
	    				// fails before the image is resampled.
	    				if (!Header.checkSliceSpacingAcrossTimepoints(header.getSliceSpacing(), header.getImageDimensions().getSlices(), header
	    						.getImageDimensions().getTimepoints()))
	    					throw new InvalidHeaderException("Slice spacing varies across timepoints.");
	    				this.image.fixVariableSpacing(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageRange(), header
	    						.getSliceSpacing(), Header.convertSliceSpacingToRatios(header.getSliceSpacing(), header.getImageDimensions().getSlices()));
	    			}

	    		// The voxel count is taken from the header after any resampling, and then the
	    		// collaborators are built.
	    		volumeSizeVoxels = header.getVolumeSizeVoxels();
	    		buildVolume();
	    	}

	    // **********************************************************************
	    // ** method for making transform world coordinates                      *
	    // **********************************************************************
	    public void makeTransformWorld()
	    	{
	    		// Reorders the per-axis signs into X, Y, Z order; e.g. "ZXY+-+" gives "XYZ-++".
	    		// Builds a NIFTI-style s-form from the native origin and voxel sizes, and keeps
	    		// its inverse as the voxel-to-world transform.
	    		String orient = orientation.getOrientation();
	    		String xyz = orient.substring(0, 3).toUpperCase();
	    		String plusminus = orient.substring(3);
	    		int xIdx = xyz.indexOf("X");
	    		int yIdx = xyz.indexOf("Y");
	    		int zIdx = xyz.indexOf("Z");

	    		char[] arr = plusminus.toCharArray();

	    		String newOrient = "XYZ" + arr[xIdx] + arr[yIdx] + arr[zIdx];
	    		Coordinate nativeCoord = getOriginNative();

	    		Matrix mat = new Matrix(Orientation.convertNEMAToNiftiSForm(newOrient, nativeCoord.xDbl, nativeCoord.yDbl, nativeCoord.zDbl,
	    				orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));

	    		worldTransform = new Transform(this, mat.inverse(), "World Coordinates", 1, voxelValue, orientation, header
	    				.getVoxelDimensions(), header.getImageDimensions());
	    	}

	    // **********************************************************************
	    // ** sets the origin and updates the world transform                    *
	    // **********************************************************************
	    public void setOrigin(Coordinate coor)
	    	{
	    		// header.getOrigin() is the header's own object, so setValues writes the new
	    		// native origin straight into the header.
	    		Coordinate absoluteCoor = header.getOrigin();
	    		coor = orientation.convertCoordinateInverse(coor);
	    		absoluteCoor.setValues(coor);

	    		String orient = orientation.getOrientation();
	    		String xyz = orient.substring(0, 3).toUpperCase();
	    		String plusminus = orient.substring(3);
	    		int xIdx = xyz.indexOf("X");
	    		int yIdx = xyz.indexOf("Y");
	    		int zIdx = xyz.indexOf("Z");

	    		char[] arr = plusminus.toCharArray();

	    		String newOrient = "XYZ" + arr[xIdx] + arr[yIdx] + arr[zIdx];

	    		Matrix mat = new Matrix(Orientation.convertNEMAToNiftiSForm(newOrient, absoluteCoor.xDbl, absoluteCoor.yDbl, absoluteCoor.zDbl,
	    				orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));
	    		// The existing world transform is updated in place, using the same construction as
	    		// makeTransformWorld. Every index transform then refreshes its world matrix.
	    		worldTransform.updateTransform(mat.inverse());
	    		for (int k = 0; k < indexTransforms.length; k++)
	    			if (indexTransforms[k] != null)
	    				indexTransforms[k].updateWorldMat();

	    		headerIsDirty = true;
	    	}

	    // **********************************************************************
	    // ** method creating the transform mm coordinates                       *
	    // **********************************************************************
	    public void makeTransformMM()
	    	{
	    		// Maps signs to a fixed convention: X becomes '+' only when it was '+', while Y
	    		// and Z become '+' when they were '-'. E.g. X '+', Y '-', Z '-' give "XYZ+++".
	    		String orient = orientation.getOrientation();
	    		String xyz = orient.substring(0, 3).toUpperCase();
	    		String plusminus = orient.substring(3);
	    		int xIdx = xyz.indexOf("X");
	    		int yIdx = xyz.indexOf("Y");
	    		int zIdx = xyz.indexOf("Z");

	    		boolean zeroPlus = plusminus.charAt(xIdx) == '+'; // is the x direction "+"?
	    		boolean zeroMinus = plusminus.charAt(yIdx) == '-'; // is the y direction "-"?
	    		boolean zeroZMinus = plusminus.charAt(zIdx) == '-'; // is the z direction "-"?

	    		String newPMOrient = (zeroPlus ? "+" : "-") + (zeroMinus ? "+" : "-") + (zeroZMinus ? "+" : "-");
	    		String newOrient = "XYZ" + newPMOrient;
	    		// The mm frame is anchored at index (0,0,0) as converted by the orientation, not
	    		// at the header origin.
	    		Coordinate coor = new Coordinate(0.0, 0.0, 0.0);
	    		Coordinate coorNew = orientation.convertCoordinate(coor);

	    		Matrix tempMat = new Matrix(Orientation.convertNEMAToNiftiSForm(newOrient, coorNew.xDbl, coorNew.yDbl, coorNew.zDbl,
	    				orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));

	    		mmTransform = new Transform(this, tempMat.inverse(), "MM Coordinates", 1, voxelValue, orientation, header
	    				.getVoxelDimensions(), header.getImageDimensions());
	    	}

	    private void buildVolume()
	    	{
	    		// The Orientation comes first, because VoxelValue, ImageStats and both transforms
	    		// are built from it.
	    		orientation = new Orientation(header.getOrientationString(), header.getImageDimensions(), header.getVoxelDimensions(),
	    				header.getOrigin());
	    		if (header.isMosaic())
	    			{
	    				DCM dcm = header.getDCM();
	    				if (dcm != null)
	    					orientation.setMosaic(dcm.getMosaicWidth(), dcm.getMosaicHeight(), dcm.getMosaicRows(), dcm.getMosaicCols());
	    			}
	    		// The header takes the Orientation's string back, so both report the same
	    		// orientation.
	    		header.setOrientation(orientation.getOrientation());
	    		voxelValue = new VoxelValue(header.getImageRange(), image, header.getImageType(), header.getImageDimensions(), header
	    				.getVoxelDimensions(), orientation);
	    		if (header.isVariableVolumeTiming())
	    			{
	    				voxelValue.setCumulativeTimes(header.getCumulativeTimes());
	    				voxelValue.setVolumeTimes(header.getVolumeTiming());
	    			}
	    		// Stats start from the min and max recorded in the header. reload recomputes them
	    		// when max is not above min.
	    		imageStats = new ImageStats(this, orientation, header.getImageMin(), header.getImageMax());
	    		// The transforms are built last, because they need voxelValue and orientation.
	    		makeTransformWorld();
	    		makeTransformMM();
	    	}

	    /**
	     * Returns the atlas type
	     * @return "MNI", "Talairach" or null
	     */
	    public String getAtlasType()
	    	{
	    		// Checks the q-form code first and falls back to the s-form code. Code 4 gives MNI
	    		// and 3 gives Talairach, and anything else gives null. Without a NIFTI header the
	    		// result is null.
	    		String type = null;
	    		NIFTI nifti = header.getNIFTI();
	    		if (nifti != null)
	    			{
	    				short form_code = nifti.getQFormCode();
	    				if (form_code == 4)
	    					type = "MNI";
	    				else if (form_code == 3)
	    					type = "Talairach";

	    				if (type == null)
	    					{
	    						form_code = nifti.getSFormCode();
	    						if (form_code == 4)
	    							type = "MNI";
	    						else if (form_code == 3)
	    							type = "Talairach";
	    					}
	    			}
	    		return type;
	    	}

	    /**
	     * Returns the initial world transform index
	     * @return the initial world transform index
	     */
	    public int getInitialWorldTransformIndex()
	    	{
	    		// Returns 0 when there are no world transforms, and 1 when only slot 0 is filled.
	    		// Otherwise a positive q-form code greater than the s-form code gives 1, and a
	    		// positive s-form code at least equal to the q-form code gives 2. E.g. s-form 2
	    		// and q-form 1 give 2.
	    		NIFTI nifti = header.getNIFTI();
	    		int index = 0;
	    		if (worldTransforms[0] != null)
	    			{
	    				short s_form = (nifti == null) ? 0 : nifti.getSFormCode();
	    				short q_form = (nifti == null) ? 0 : nifti.getQFormCode();

	    				if (worldTransforms[1] == null)
	    					index = 1;
	    				else if (q_form > 0 && q_form > s_form)
	    					index = 1;
	    				else if (s_form > 0 && s_form >= q_form)
	    					index = 2;
	    			}
	    		return index;
	    	}

	    /**
	     * Gets some format specific information about the volume
	     * @return format specific information
	     */
	    public String getFormatSpecificInfo(int vol)
	    	{
	    		return header.toString(vol);
	    	}

	    public String getFormatSpecificInfo()
	    	{
	    		return header.toString();
	    	}

	    /**
	     * Gets some of the important information related to this header
	     * @return important information related to this header
	     */
	    public String getHeaderDescriptiveData(int vol)
	    	{
	    		return header.getAllDescriptiveData(vol);
	    	}

	    /**
	     * Gets all of the AVW_ImageID values if present
	     * @param vol the volume to get the values from
	     * @return a String concatenating all values split up by multiple lines
	     */
	    public String getAllImageID(int vol)
	    	{
	    		return header.getAllImageID(vol);
	    	}

	    /**
	     * Gets all of the AVW_ImageTime values if present
	     * @param vol the volume to get the values from
	     * @return a String concatenating all values split up by multiple lines
	     */
	    public String getAllImageTime(int vol)
	    	{
	    		return header.getAllImageTime(vol);
	    	}

	    /**
	     * Gets the image description.
	     * @param vol the timepoint to inspect for descriptions
	     * @return description as a String
	     */
	    public String getImageDescription(int vol)
	    	{
	    		return header.getImageDescription(vol);
	    	}

	    /**
	     * Sets the image description of the image header, will be written out eventually
	     * @param description the description to set
	     */
	    public void setImageDescription(String description)
	    	{
	    		header.setImageDescription(description);
	    		headerIsDirty = true;
	    	}

	    /**
	     * Gets a description object that contains all sorts of information for the image description
	     * field which is hard to get out that is found in many medical formats
	     * @return an object with all the image description fields easily retrievable
	     */
	    public ImageDescription getImageDescription()
	    	{
	    		return (ImageDescription) header.getImageDescription().clone();
	    	}

	    public ImageRange getImageRange()
	    	{
	    		return (ImageRange) header.getImageRange().clone();
	    	}

	    @Override
		public void updateTransform(int index, double[][] matrixValues)
	    	{
	    	}

	    public ImageTransform[] getAllImageTransforms()
	    	{
	    		// Index transforms come first and world transforms after, each in slot order.
	    		// Returns null when none exist.
	    		int size = getNumIndexTransforms() + getNumWorldTransforms();
	    		if (size == 0)
	    			return null;

	    		ImageTransform[] arr = new ImageTransform[size];
	    		int count = 0;
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS && count < size; k++)
	    			if (getIndexImageTransform(k) != null)
	    				arr[count++] = getIndexImageTransform(k);
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS && count < size; k++)
	    			if (getWorldImageTransform(k) != null)
	    				arr[count++] = getWorldImageTransform(k);

	    		return arr;
	    	}

	    public ImageTransform getIndexImageTransform(int index)
	    	{
	    		return getIndexTransform(index);
	    	}

	    public ImageTransform getWorldImageTransform(int index)
	    	{
	    		return getWorldTransform(index);
	    	}

	    public Transform getIndexTransform(int index)
	    	{
	    		if (index < 0 || index >= MAX_NUM_TRANSFORMS)
	    			return null;
	    		return indexTransforms[index];
	    	}

	    /**
	     * Matches by identity, not equality. Returns -1 when the transform is not found.
	     */
	    public int getTransformIndex(Transform trans, boolean isWorld)
	    	{
	    		if (isWorld)
	    			{
	    				for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    					if (worldTransforms[k] == trans)
	    						return k;
	    			}
	    		else
	    			for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    				if (indexTransforms[k] == trans)
	    					return k;
	    		return -1;
	    	}

	    public Transform getWorldTransform(int index)
	    	{
	    		if (index < 0 || index >= MAX_NUM_TRANSFORMS)
	    			return null;
	    		return worldTransforms[index];
	    	}

	    public void setCurrentIndexTransform(int index)
	    	{
	    		// Index selection and world selection write the same field, so selecting one also
	    		// selects that slot for the other. Java's % keeps negative input negative; e.g. -1
	    		// stays -1.
	    		currentIndexTransform = index % MAX_NUM_TRANSFORMS;
	    	}

	    public void setCurrentWorldTransform(int index)
	    	{
	    		currentIndexTransform = index % MAX_NUM_TRANSFORMS;
	    	}

	    public int getCurrentIndexTransformIndex()
	    	{
	    		return currentIndexTransform;
	    	}

	    public int getCurrentWorldTransformIndex()
	    	{
	    		return currentIndexTransform;
	    	}

	    public int getNumTransforms(boolean isWorld)
	    	{
	    		if (isWorld)
	    			return getNumWorldTransforms();
	    		return getNumIndexTransforms();
	    	}

	    public int getNumIndexTransforms()
	    	{
	    		int count = 0;
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    			if (indexTransforms[k] != null)
	    				count++;
	    		return count;
	    	}

	    public int getNumWorldTransforms()
	    	{
	    		int count = 0;
	    		for (int k = 0; k < MAX_NUM_TRANSFORMS; k++)
	    			if (worldTransforms[k] != null)
	    				count++;
	    		return count;
	    	}

	    public int addTransform(File file)
	    	{
	    		return addTransformText(file);
	    	}

	    /**
	     * Empties the slot, then compacts in one pass; e.g. removing slot 0 from [A,B,C] goes
	     * [-,B,C] to [B,-,C] to [B,C,-]. Each move leaves the gap that the next step fills.
	     */
	    public void removeIndexTransform(int index)
	    	{
	    		indexTransforms[index] = null;

	    		for (int k = 1; k < MAX_NUM_TRANSFORMS; k++)
	    			if (indexTransforms[k - 1] == null)
	    				{
	    					indexTransforms[k - 1] = indexTransforms[k];
	    					indexTransforms[k] = null;
	    				}
	    	}

	    public void removeCurrentIndexTransform()
	    	{
	    		removeIndexTransform(currentIndexTransform);
	    	}

	    /**
	     * Same compaction as removeIndexTransform, applied to the world slots.
	     */
	    public void removeWorldTransform(int index)
	    	{
	    		worldTransforms[index] = null;

	    		for (int k = 1; k < MAX_NUM_TRANSFORMS; k++)
	    			if (worldTransforms[k - 1] == null)
	    				{
	    					worldTransforms[k - 1] = worldTransforms[k];
	    					worldTransforms[k] = null;
	    				}
	    	}

	    public void removeCurrentWorldTransform()
	    	{
	    		removeWorldTransform(currentIndexTransform);
	    	}

	    public String getIndexTransformText(int index)
	    	{
	    		// Bounded by the count of filled slots, which matches the valid slot range only
	    		// while the array stays packed.
	    		if (index < 0 || index >= getNumIndexTransforms())
	    			return null;
	    		return indexTransforms[index].getAsText();
	    	}

	    public String getWorldTransformText(int index)
	    	{
	    		if (index < 0 || index >= getNumWorldTransforms())
	    			return null;
	    		return worldTransforms[index].getAsText();
	    	}

	    public boolean hasWorldTransform()
	    	{
	    		// Relies on packing: slot 0 is filled whenever any slot is.
	    		return worldTransforms[0] != null;
	    	}

	    public boolean hasIndexTransform()
	    	{
	    		return indexTransforms[0] != null;
	    	}

	    /**
	     * Converts a matrix acting in mm about a centre into index space as inverseVoxelDimension
	     * x fromCenter x mat x toCenter x voxelDimension. The centre is the origin, a given
	     * Coordinate, or the middle voxel; e.g. 256 columns give 128.
	     */
	    public double[][] convertFromCoordinateTransform(double[][] mat, boolean useOrigin, boolean useCoord, Object obj)
	    	{
	    		int xDim = getXDim();
	    		int yDim = getYDim();
	    		int zDim = getZDim();

	    		double xIncrement = getXSize();
	    		double yIncrement = getYSize();
	    		double zIncrement = getZSize();

	    		int zCenter = 0, yCenter = 0, xCenter = 0;
	    		if (useOrigin)
	    			{
	    			Coordinate coor = getOrigin();
	    			xCenter = (int) Math.round(coor.xDbl);
	    			yCenter = (int) Math.round(coor.yDbl);
	    			zCenter = (int) Math.round(coor.zDbl);
	    			}
	    		else if (useCoord)
	    			{
	    				Coordinate coor = (Coordinate) obj;
	    				xCenter = (int) Math.round(coor.xDbl);
	    				yCenter = (int) Math.round(coor.yDbl);
	    				zCenter = (int) Math.round(coor.zDbl);
	    			}
	    		else
	    			{
	    				zCenter = zDim / 2;
	    				yCenter = yDim / 2;
	    				xCenter = xDim / 2;
	    			}

	    		/********** SETS THE TRANSFORMATION TO THE VOXEL CENTER ************/
	    		double[][] toCenter = new double[4][4];
	    		double[][] fromCenter = new double[4][4];
	    		toCenter[0][0] = toCenter[1][1] = toCenter[2][2] = toCenter[3][3] = 1;
	    		// Translations are the centre index times the voxel size; e.g. 128 at 1.5 mm is
	    		// 192 mm.
	    		toCenter[0][3] = -1 * xCenter * xIncrement;
	    		toCenter[1][3] = -1 * yCenter * yIncrement;
	    		toCenter[2][3] = -1 * zCenter * zIncrement;
	    		fromCenter[0][0] = fromCenter[1][1] = fromCenter[2][2] = fromCenter[3][3] = 1;
	    		fromCenter[0][3] = xCenter * xIncrement;
	    		fromCenter[1][3] = yCenter * yIncrement;
	    		fromCenter[2][3] = zCenter * zIncrement;

	    		/************* SETS THE TRANSFORMATION TO VOXEL DIMENSION ****************/
	    		double[][] voxelDimension = new double[4][4];
	    		double[][] inverseVoxelDimension = new double[4][4];
	    		int k = 0;
	    		voxelDimension[k][k++] = xIncrement;
	    		voxelDimension[k][k++] = yIncrement;
	    		voxelDimension[k][k++] = zIncrement;
	    		// Java evaluates the indices before the right side, so this stores 1 at [3][3] and
	    		// leaves k at 1.
	    		voxelDimension[k][k] = k = 1;
	    		k = 0;
	    		inverseVoxelDimension[k][k++] = 1 / xIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / yIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / zIncrement;
	    		inverseVoxelDimension[k][k] = 1;

	    		double[][] temp = new double[4][4];
	    		double[][] temp2 = new double[4][4];
	    		double[][] temp3 = new double[4][4];

	    		// inverseVoxelDimension * fromCenter * mat * toCenter * voxelDimension
	    		for (int i = 0; i < temp.length; i++)
	    			for (int j = 0; j < temp[0].length; j++)
	    				temp[i][j] = inverseVoxelDimension[i][0] * fromCenter[0][j] + inverseVoxelDimension[i][1] * fromCenter[1][j]
	    						+ inverseVoxelDimension[i][2] * fromCenter[2][j] + inverseVoxelDimension[i][3] * fromCenter[3][j];
	    		for (int i = 0; i < temp2.length; i++)
	    			for (int j = 0; j < temp2[0].length; j++)
	    				temp2[i][j] = temp[i][0] * mat[0][j] + temp[i][1] * mat[1][j] + temp[i][2] * mat[2][j] + temp[i][3] * mat[3][j];
	    		for (int i = 0; i < temp3.length; i++)
	    			for (int j = 0; j < temp3[0].length; j++)
	    				temp[i][j] = temp2[i][0] * toCenter[0][j] + temp2[i][1] * toCenter[1][j] + temp2[i][2] * toCenter[2][j] + temp2[i][3]
	    						* toCenter[3][j];
	    		for (int i = 0; i < temp.length; i++)
	    			for (int j = 0; j < temp[0].length; j++)
	    				temp3[i][j] = temp[i][0] * voxelDimension[0][j] + temp[i][1] * voxelDimension[1][j] + temp[i][2] * voxelDimension[2][j]
	    						+ temp[i][3] * voxelDimension[3][j];
	    		return temp3;
	    	}

	    /**
	     * Rescales a matrix so that it acts on voxel indices: entry [i][j] is multiplied by size_j
	     * / size_i. E.g. a 3 mm x translation with 1.5 mm voxels becomes 2 voxels.
	     */
	    public double[][] convertToIndexTransform(double[][] mat)
	    	{
	    		double xIncrement = getXSize();
	    		double yIncrement = getYSize();
	    		double zIncrement = getZSize();
	    		double[][] voxelDimension = new double[4][4];
	    		double[][] inverseVoxelDimension = new double[4][4];
	    		int k = 0;
	    		voxelDimension[k][k++] = xIncrement;
	    		voxelDimension[k][k++] = yIncrement;
	    		voxelDimension[k][k++] = zIncrement;
	    		voxelDimension[k][k] = k = 1;
	    		k = 0;
	    		inverseVoxelDimension[k][k++] = 1 / xIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / yIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / zIncrement;
	    		inverseVoxelDimension[k][k] = 1;

	    		double[][] temp = new double[4][4];
	    		double[][] temp2 = new double[4][4];

	    		// inverseVoxelDimension * mat * voxelDimension
	    		for (int i = 0; i < temp.length; i++)
	    			for (int j = 0; j < temp[0].length; j++)
	    				temp[i][j] = inverseVoxelDimension[i][0] * mat[0][j] + inverseVoxelDimension[i][1] * mat[1][j]
	    						+ inverseVoxelDimension[i][2] * mat[2][j] + inverseVoxelDimension[i][3] * mat[3][j];
	    		for (int i = 0; i < temp2.length; i++)
	    			for (int j = 0; j < temp2[0].length; j++)
	    				temp2[i][j] = temp[i][0] * voxelDimension[0][j] + temp[i][1] * voxelDimension[1][j] + temp[i][2] * voxelDimension[2][j]
	    						+ temp[i][3] * voxelDimension[3][j];

	    		return temp2;
	    	}

	    /**
	     * The reverse direction of convertFromCoordinateTransform, always about the middle voxel:
	     * voxelDimension x toCenter x mat x fromCenter x inverseVoxelDimension.
	     */
	    public double[][] convertToCoordinateTransform(double[][] mat)
	    	{
	    		int xDim = getXDim();
	    		int yDim = getYDim();
	    		int zDim = getZDim();

	    		double xIncrement = getXSize();
	    		double yIncrement = getYSize();
	    		double zIncrement = getZSize();

	    		int zCenter = 0, yCenter = 0, xCenter = 0;

	    		zCenter = zDim / 2;
	    		yCenter = yDim / 2;
	    		xCenter = xDim / 2;

	    		/********** SETS THE TRANSFORMATION TO THE VOXEL CENTER ************/
	    		double[][] toCenter = new double[4][4];
	    		double[][] fromCenter = new double[4][4];
	    		toCenter[0][0] = toCenter[1][1] = toCenter[2][2] = toCenter[3][3] = 1;
	    		toCenter[0][3] = -1 * xCenter * xIncrement;
	    		toCenter[1][3] = -1 * yCenter * yIncrement;
	    		toCenter[2][3] = -1 * zCenter * zIncrement;
	    		fromCenter[0][0] = fromCenter[1][1] = fromCenter[2][2] = fromCenter[3][3] = 1;
	    		fromCenter[0][3] = xCenter * xIncrement;
	    		fromCenter[1][3] = yCenter * yIncrement;
	    		fromCenter[2][3] = zCenter * zIncrement;

	    		/************* SETS THE TRANSFORMATION TO VOXEL DIMENSION ****************/
	    		double[][] voxelDimension = new double[4][4];
	    		double[][] inverseVoxelDimension = new double[4][4];
	    		int k = 0;
	    		voxelDimension[k][k++] = xIncrement;
	    		voxelDimension[k][k++] = yIncrement;
	    		voxelDimension[k][k++] = zIncrement;
	    		voxelDimension[k][k] = k = 1;
	    		k = 0;
	    		inverseVoxelDimension[k][k++] = 1 / xIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / yIncrement;
	    		inverseVoxelDimension[k][k++] = 1 / zIncrement;
	    		inverseVoxelDimension[k][k] = 1;

	    		double[][] temp = new double[4][4];
	    		double[][] temp2 = new double[4][4];
	    		double[][] temp3 = new double[4][4];

	    		for (int i = 0; i < temp.length; i++)
	    			for (int j = 0; j < temp[0].length; j++)
	    				temp[i][j] = voxelDimension[i][0] * toCenter[0][j] + voxelDimension[i][1] * toCenter[1][j] + voxelDimension[i][2]
	    						* toCenter[2][j] + voxelDimension[i][3] * toCenter[3][j];
	    		for (int i = 0; i < temp2.length; i++)
	    			for (int j = 0; j < temp2[0].length; j++)
	    				temp2[i][j] = temp[i][0] * mat[0][j] + temp[i][1] * mat[1][j] + temp[i][2] * mat[2][j] + temp[i][3] * mat[3][j];
	    		for (int i = 0; i < temp3.length; i++)
	    			for (int j = 0; j < temp3[0].length; j++)
	    				temp[i][j] = temp2[i][0] * fromCenter[0][j] + temp2[i][1] * fromCenter[1][j] + temp2[i][2] * fromCenter[2][j] + temp2[i][3]
	    						* fromCenter[3][j];
	    		for (int i = 0; i < temp.length; i++)
	    			for (int j = 0; j < temp[0].length; j++)
	    				temp3[i][j] = temp[i][0] * inverseVoxelDimension[0][j] + temp[i][1] * inverseVoxelDimension[1][j] + temp[i][2]
	    						* inverseVoxelDimension[2][j] + temp[i][3] * inverseVoxelDimension[3][j];
	    		return temp3;
	    	}

	    public void addTransform(double[][] arr, int type, String name)
	    	{
	    		addTransform(new Matrix(arr), type, name, 0, null);
	    	}

	    public void addTransform(double[][] arr, int type, String name, int rotationPoint, Coordinate coor)
	    	{
	    		addTransform(new Matrix(arr), type, name, rotationPoint, coor);
	    	}

	    public void addTransform(Matrix mat, int type, String name)
	    	{
	    		addTransform(mat, type, name, 0, null);
	    	}

	    /**
	     * Type 0 appends an index transform at the current count, with label type 0 and the given
	     * point of rotation. Any other type appends a world transform with label type 4. The
	     * stored matrix is mat's inverse, and the chosen array must have a free slot.
	     */
	    public void addTransform(Matrix mat, int type, String name, int rotationPoint, Coordinate coor)
	    	{
	    		if (type == 0)
	    			{
	    				// index transform
	    				int index = getNumIndexTransforms();
	    				indexTransforms[index] = new Transform(this, mat.inverse(), name, type, voxelValue, orientation, header.getVoxelDimensions(),
	    						header.getImageDimensions());
	    				indexTransforms[index].setPreferredLabelType(0);
	    				indexTransforms[index].setPreferredPointOfRotation(rotationPoint);
	    				if (coor != null)
	    					indexTransforms[index].setPreferredPointOfRotationCoordinate(coor.xDbl, coor.yDbl, coor.zDbl);
	    			}
	    		else
	    			{
	    				// world transform
	    				int index = getNumWorldTransforms();
	    				worldTransforms[index] = new Transform(this, mat.inverse(), name, type, voxelValue, orientation, header.getVoxelDimensions(),
	    						header.getImageDimensions());
	    				worldTransforms[index].setPreferredLabelType(4);
	    			}
	    	}

	    /**
	     * Reads 16 numbers row by row from text. A token containing WORLD, in any case, marks a
	     * world transform. Returns 1 for world and 0 for index. Returns -1 when the index array is
	     * full, when fewer than 16 numbers are found, or when reading or parsing fails.
	     */
	    public int addTransformText(File file)
	    	{
	    		int index = getNumIndexTransforms();
	    		if (index == MAX_NUM_TRANSFORMS)
	    			return -1;

	    		int row = 0, col = 0;
	    		double[][] arr = new double[4][4];
	    		String str = "";
	    		boolean good = false;
	    		boolean voxelTransform = true;
	    		boolean isWorld = false;
	    		BufferedReader reader = null;

	    		try
	    			{
	    				reader = new BufferedReader(new FileReader(file));
	    				str = reader.readLine();
	    				for (; str != null && row * 4 + col < 16; str = reader.readLine())
	    					{
	    						// Splits on single spaces or tabs. Runs of separators leave empty
	    						// tokens, which are skipped.
	    						String[] arry = str.split("[ \t]");
	    						for (int k = 0; k < arry.length; k++)
	    							{
	    								arry[k] = arry[k].trim();
	    								if (arry[k] != null && arry[k].length() != 0)
	    									if (arry[k].toUpperCase().indexOf("WORLD") != -1)
	    										isWorld = true;
	    									else
	    										{
	    											arr[row][col++] = Double.parseDouble(arry[k]);
	    											if (col == 4)
	    												{
	    													row++;
	    													col = 0;
	    												}
	    										}
	    							}
	    					}
	    				if (row * 4 + col == 16)
	    					{
	    						Matrix tmpMat = new Matrix(arr);
	    						// The parsed matrix M is conjugated by Z = diag(1/xSize, 1/ySize,
	    						// 1/zSize, 1) as Z x M x Z^-1, using the header's voxel sizes.
	    						if (voxelTransform)
	    							{
	    								double[][] tempArr = new double[4][4];
	    								tempArr[0][0] = 1.0 / header.getVoxelDimensions().getXSize();
	    								tempArr[1][1] = 1.0 / header.getVoxelDimensions().getYSize();
	    								tempArr[2][2] = 1.0 / header.getVoxelDimensions().getZSize();
	    								tempArr[3][3] = 1;

	    								Matrix priorZoomMat = new Matrix(tempArr);

	    								tmpMat = priorZoomMat.times(tmpMat).times(priorZoomMat.inverse());
	    							}
	    						addTransform(tmpMat, isWorld ? 1 : 0, file.getName(), 0, null);
	    						good = true;
	    					}
	    			}
	    		catch (Exception e)
	    			{
	    				System.err.println("Problem reading transform matrix file!");
	    				if (PRINT_STACK_TRACES)
	    					e.printStackTrace(System.err);
	    			}
	    		finally
	    			{
	    				try
	    					{
	    						if (reader != null)
	    							reader.close();
	    					}
	    				catch (Exception e)
	    					{}
	    			}

	    		return good ? (isWorld ? 1 : 0) : -1;
	    	}

	    /**
	     * Collects up to 16 numbers in file order. Entries that are not filled stay 0, and any
	     * read or parse error returns null.
	     */
	    public static double[] readTransformFile(File file)
	    	{
	    		int idx = 0;
	    		double[] values = new double[16];
	    		String str = "";
	    		BufferedReader reader = null;
	    		try
	    			{
	    				reader = new BufferedReader(new FileReader(file));
	    				str = reader.readLine();
	    				for (; str != null && idx < 16; str = reader.readLine())
	    					{
	    						String[] arry = str.split("[ \t]");
	    						for (int k = 0; k < arry.length; k++)
	    							{
	    								if (arry[k] != null)
	    									arry[k] = arry[k].trim();

	    								if (arry[k].length() != 0)
	    									{
	    										values[idx] = Double.parseDouble(arry[k]);
	    										idx++;
	    									}
	    							}
	    					}

	    			}
	    		catch (Exception e)
	    			{
	    				System.err.println("readTransformFile(): " + e.getMessage());
	    				values = null;
	    			}
	    		finally
	    			{
	    				try
	    					{
	    						reader.close();
	    					}
	    				catch (Exception e)
	    					{}
	    			}

	    		return values;
	    	}

	    public int getCurrentTimepoint()
	    	{
	    		return currentTimepoint;
	    	}

	    public void setCurrentTimepoint(int index)
	    	{
	    		currentTimepoint = index;
	    	}

	    public int convertIndexToOffset(int x, int y, int z)
	    	{
	    		return orientation.convertIndexToOffset(x, y, z);
	    	}

	    /**
	     * Any exception yields -1, the same sentinel that the other voxel getters use.
	     */
	    public double getVoxelValueAtOffset(int index)
	    	{
	    		try
	    			{
	    				return voxelValue.getValueAtOffset(index);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public double getRawVoxelValueAtOffset(int index)
	    	{
				try
					{
						return voxelValue.getRawValueAtOffset(index);
					}
				catch (Exception e)
					{
						return -1;
					}
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, currentTimepoint, currentIndexTransform, false, true);
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, boolean useWorldTransform)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, currentTimepoint, currentIndexTransform, useWorldTransform, true);
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, boolean useWorldTransform, boolean mineval)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, currentTimepoint, currentIndexTransform, useWorldTransform, mineval);
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, int volume)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, volume, currentIndexTransform, false, true);
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, int volume, boolean useWorldTransform)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, volume, currentIndexTransform, useWorldTransform, true);
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, int volume, boolean useWorldTransform, boolean interpol)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, volume, currentIndexTransform, useWorldTransform, interpol);
	    	}

	    /**
	     * Only a type 1 transform is used, and any other non-null type yields 0. A null transform
	     * falls back to the default voxel-to-world lookup.
	     */
	    public double getVoxelValueAtCoordinate(double x, double y, double z, int volume, ImageTransform transform)
	    	{
	    		try
	    			{
	    				if (transform != null)
	    					if (transform.getType() == 1)
	    						return ((Transform) transform).getValueAt(x, y, z, volume, true);
	    					else
	    						return 0;
	    				return getVoxelValueAtCoordinate(x, y, z, volume, 0, false, true);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * Picks the given world slot or the default voxel-to-world transform. The timepoint is
	     * passed as volume times volumeSizeVoxels.
	     */
	    protected double getVoxelValueAtCoordinate(double x, double y, double z, int volume, int transform, boolean useWorldTransform,
	    		boolean interpol)
	    	{
	    		try
	    			{
	    				if (useWorldTransform)
	    					return worldTransforms[transform].getValueAtCoordinate(x, y, z, volume * volumeSizeVoxels, interpol);
	    				else
	    					return worldTransform.getValueAt(x, y, z, volume * volumeSizeVoxels, interpol);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public double getVoxelValueAtCoordinate(double x, double y, double z, boolean useWorldTransform, int transform)
	    	{
	    		return getVoxelValueAtCoordinate(x, y, z, currentTimepoint, transform, useWorldTransform, true);
	    	}

	    /**
	     * Uses the current timepoint with interpolation on, no axis inversions and the trailing
	     * flag set to true.
	     */
	    public double getVoxelValueAtCoordinateTemp(double x, double y, double z, boolean useWorldTransform, int transform)
	    	{
	    		try
	    			{
	    				if (useWorldTransform)
	    					return worldTransforms[transform].getValueAtCoordinate(x, y, z, currentTimepoint * volumeSizeVoxels, true, false, false,
	    							false, true);
	    				else
	    					return worldTransform.getValueAt(x, y, z, currentTimepoint * volumeSizeVoxels, true, false, false, false, true);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    protected double getVoxelValueAtCoordinate(double x, double y, double z, int volume, int transform, boolean useWorldTransform,
	    		boolean isXInvert, boolean isYInvert, boolean isZInvert, boolean isRaw)
	    	{
	    		try
	    			{
	    				if (useWorldTransform)
	    					return worldTransforms[transform].getValueAtCoordinate(x, y, z, volume * volumeSizeVoxels, isXInvert, isYInvert, isZInvert,
	    							isRaw);
	    				else
	    					return worldTransform.getValueAt(x, y, z, volume * volumeSizeVoxels, isXInvert, isYInvert, isZInvert, isRaw);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * This variant takes a ready-made buffer offset instead of a timepoint.
	     */
	    protected double getVoxelValueAtCoordinateTimeOffset(double x, double y, double z, int timeOffset, int transform, boolean useWorldTransform,
	    		boolean isXInvert, boolean isYInvert, boolean isZInvert, boolean isRaw)
	    	{
	    		try
	    			{
	    				if (useWorldTransform)
	    					return worldTransforms[transform].getValueAtCoordinate(x, y, z, timeOffset, isXInvert, isYInvert, isZInvert, isRaw);
	    				else
	    					return worldTransform.getValueAt(x, y, z, timeOffset, isXInvert, isYInvert, isZInvert, isRaw);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * Takes a fractional time offset and passes it straight to the transforms.
	     */
	    protected double getVoxelValueAtCoordinate(double x, double y, double z, double timeOffset, int transform, boolean useWorldTransform,
	    		boolean isXInvert, boolean isYInvert, boolean isZInvert, boolean isRaw)
	    	{
	    		try
	    			{
	    				if (useWorldTransform)
	    					return worldTransforms[transform].getValueAtCoordinate(x, y, z, timeOffset, isXInvert, isYInvert, isZInvert, isRaw);
	    				else
	    					return worldTransform.getValueAt(x, y, z, timeOffset, isXInvert, isYInvert, isZInvert, isRaw);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z)
	    	{
	    		return getVoxelValueAtMM(x, y, z, currentTimepoint, true, false, 0);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, int volume)
	    	{
	    		return getVoxelValueAtMM(x, y, z, volume, true, false, 0);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, boolean interpol)
	    	{
	    		return getVoxelValueAtMM(x, y, z, currentTimepoint, interpol, false, 0);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, int volume, boolean interpol, boolean withIndexTransform)
	    	{
	    		return getVoxelValueAtMM(x, y, z, volume, interpol, withIndexTransform, currentIndexTransform);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, boolean withIndexTransform, boolean interpol)
	    	{
	    		return getVoxelValueAtMM(x, y, z, currentTimepoint, interpol, withIndexTransform, currentIndexTransform);
	    	}

	    /**
	     * Always interpolates. The boolean passed as interpol chooses whether index transform slot
	     * transform is used.
	     */
	    public double getVoxelValueAtMM(double x, double y, double z, boolean interpol, int transform)
	    	{
	    		return getVoxelValueAtMM(x, y, z, currentTimepoint, true, interpol, transform);
	    	}

	    /**
	     * Same as the overload above, with an explicit timepoint.
	     */
	    public double getVoxelValueAtMM(double x, double y, double z, int volume, boolean interpol, int transform)
	    	{
	    		return getVoxelValueAtMM(x, y, z, volume, true, interpol, transform);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, boolean interpol, boolean withIndexTransform, int transform)
	    	{
	    		return getVoxelValueAtMM(x, y, z, currentTimepoint, interpol, withIndexTransform, transform);
	    	}

	    public double getVoxelValueAtMM(double x, double y, double z, int volume, boolean interpol, boolean withIndexTransform, int transform)
	    	{
	    		return getVoxelValueAtMM(x, y, z, volume, interpol, withIndexTransform, transform, false, false, false);
	    	}

	    /**
	     * With withIndexTransform the given index slot reads in mm; otherwise the shared mm
	     * transform does. The timepoint offset is volume times volumeSizeVoxels.
	     */
	    public double getVoxelValueAtMM(double x, double y, double z, int volume, boolean interpol, boolean withIndexTransform, int transform,
	    		boolean isXInvert, boolean isYInvert, boolean isZInvert)
	    	{
	    		try
	    			{
	    				if (withIndexTransform)
	    					return indexTransforms[transform].getValueAtMM(x, y, z, volume * volumeSizeVoxels, interpol, isXInvert, isYInvert, isZInvert);
	    				return mmTransform.getValueAt(x, y, z, volume * volumeSizeVoxels, interpol, isXInvert, isYInvert, isZInvert);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * The temp variants read at offset 0 and set the trailing flag to true.
	     */
	    public double getVoxelValueAtMMTemp(double x, double y, double z, boolean interpol)
	    	{
	    		return getVoxelValueAtMMTemp(x, y, z, interpol, false, -1);
	    	}

	    public double getVoxelValueAtMMTemp(double x, double y, double z, boolean interpol, boolean withTransform, int transform)
	    	{
	    		try
	    			{
	    				if (withTransform)
	    					return indexTransforms[transform].getValueAtMM(x, y, z, 0, interpol, false, false, false, true);
	    				return mmTransform.getValueAt(x, y, z, 0, interpol, false, false, false, true);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    protected double getVoxelValueAtMMTimeOffset(double x, double y, double z, int timeOffset, boolean interpol, boolean withIndexTransform,
	    		int transform, boolean isXInvert, boolean isYInvert, boolean isZInvert)
	    	{
	    		try
	    			{
	    				if (withIndexTransform)
	    					return indexTransforms[transform].getValueAtMM(x, y, z, timeOffset, interpol, isXInvert, isYInvert, isZInvert);
	    				return mmTransform.getValueAt(x, y, z, timeOffset, interpol, isXInvert, isYInvert, isZInvert);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * Unlike its siblings, this prints the stack trace before returning -1.
	     */
	    protected double getVoxelValueAtMM(double x, double y, double z, double timeOffset, boolean interpol, boolean withIndexTransform, int transform,
	    		boolean isXInvert, boolean isYInvert, boolean isZInvert)
	    	{
	    		try
	    			{
	    				if (withIndexTransform)
	    					return indexTransforms[transform].getValueAtMM(x, y, z, timeOffset, interpol, isXInvert, isYInvert, isZInvert);
	    				return mmTransform.getValueAt(x, y, z, timeOffset, interpol, isXInvert, isYInvert, isZInvert);
	    			}
	    		catch (Exception e)
	    			{
	    				e.printStackTrace();
	    				return -1;
	    			}
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, currentTimepoint, false, false, true);
	    	}

	    /**
	     * Reads the temp buffer for a single timepoint, scaled or raw according to the flag.
	     */
	    public double getVoxelValueAtIndexTemp(int x, int y, int z, boolean scale)
	    	{
		    	if (scale)
		    		return voxelValue.getValueAtOffsetTemp(orientation.convertIndexToOffset(x, y, z));
		    	return voxelValue.getRawValueAtOffsetTemp(orientation.convertIndexToOffset(x, y, z));
	    	}

	    public double getVoxelValueAtOffsetTemp(int index)
	    	{
	    		return voxelValue.getValueAtOffsetTemp(index);
	    	}

	    public double getRawVoxelValueAtIndex(int x, int y, int z)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, currentTimepoint, false, false, false);
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z, boolean useIndex)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, currentTimepoint, currentIndexTransform, useIndex, true);
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z, boolean useIndex, boolean apply)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, currentTimepoint, currentIndexTransform, useIndex, apply);
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z, int volume)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, volume, false, false, true);
	    	}

	    public double getRawVoxelValueAtIndex(int x, int y, int z, int volume)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, volume, false, false, false);
	    	}

	    /**
	     * Only a type 0 transform is used, and other types yield 0. Without a transform, the
	     * orientation maps the index to a buffer offset.
	     */
	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, ImageTransform transform)
	    	{
	    		try
	    			{
	    				if (transform != null)
	    					if (transform.getType() == 0)
	    						return ((Transform) transform).getValueAt(x, y, z, volume * volumeSizeVoxels, true);
	    					else
	    						return 0;
	    				return voxelValue.getValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public double getRawVoxelValueAtIndex(int x, int y, int z, int volume, ImageTransform transform)
	    	{
	    		try
	    			{
	    				if (transform != null)
	    					if (transform.getType() == 0)
	    						return ((Transform) transform).getValueAt(x, y, z, volume * volumeSizeVoxels, true);
	    					else
	    						return 0;
	    				return voxelValue.getRawValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, boolean useIndex)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, volume, currentIndexTransform, useIndex, true);
	    	}

	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, boolean useIndex, boolean apply)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, volume, currentIndexTransform, useIndex, apply);
	    	}

	    /**
	     * The extra flag only selects this overload; no transform is used, and the value is
	     * scaled when either of the last two flags is set.
	     */
	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, boolean useIndex, boolean apply, boolean dummy)
	    	{
	    		return getVoxelValueAtIndex(x, y, z, volume, currentIndexTransform, false, apply || dummy);
	    	}

	    /**
	     * With useIndex the value is read through index transform slot transform. Otherwise apply
	     * chooses a scaled or raw read at the direct offset.
	     */
	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, int transform, boolean useIndex, boolean apply)
	    	{
	    		try
	    			{
	    				if (useIndex)
	    					return indexTransforms[transform].getValueAt(x, y, z, volume * volumeSizeVoxels, apply);
	    				if (apply)
	    					return voxelValue.getValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    				return voxelValue.getRawValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    /**
	     * Here interpol plays the scaled-or-raw role when no transform is used.
	     */
	    public double getVoxelValueAtIndex(int x, int y, int z, int volume, int transform, boolean useIndex, boolean interpol, boolean invx,
	    		boolean invy, boolean invz)
	    	{
	    		try
	    			{
	    				if (useIndex)
	    					return indexTransforms[transform].getValueAt(x, y, z, volume * volumeSizeVoxels, interpol, invx, invy, invz);
	    				if (interpol)
	    					return voxelValue.getValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    				return voxelValue.getRawValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels);
	    			}
	    		catch (Exception e)
	    			{
	    				return -1;
	    			}
	    	}

	    public void putVoxelValueAtOffset(int offset, double value)
	    	{
	    		voxelValue.putValueAtOffset(offset, value);
	    	}

	    /**
	     * Writes through a type 1 transform, ignores other types, and uses the default
	     * voxel-to-world transform when the transform is null. Exceptions are swallowed.
	     */
	    public void putVoxelValueAtCoordinate(double x, double y, double z, int volume, double value, ImageTransform transform)
	    	{
	    		try
	    			{
	    				if (transform != null)
	    					{
	    						if (transform.getType() == 1)
	    							((Transform) transform).putValueAt(x, y, z, volume, value);
	    					}
	    				else
	    					worldTransform.putValueAt(x, y, z, volume, value);
	    			}
	    		catch (Exception e)
	    			{}
	    	}

	    public void putVoxelValueAtCoordinate(double x, double y, double z, int volume, double value)
	    	{
	    		putVoxelValueAtCoordinate(x, y, z, volume, value, false);
	    	}

	    /**
	     * The world slot comes from currentIndexTransform, which is shared with index selection.
	     */
	    public void putVoxelValueAtCoordinate(double x, double y, double z, int volume, double value, boolean useWorldTransform)
	    	{
	    		if (useWorldTransform)
	    			worldTransforms[currentIndexTransform].putValueAt(x, y, z, volume, value);
	    		else
	    			worldTransform.putValueAt(x, y, z, volume, value);
	    	}

	    public void putVoxelValueAtCoordinate(double x, double y, double z, double value)
	    	{
	    		putVoxelValueAtCoordinate(x, y, z, value, false);
	    	}

	    public void putVoxelValueAtCoordinate(double x, double y, double z, double value, boolean useWorldTransform)
	    	{
	    		if (useWorldTransform)
	    			worldTransforms[currentIndexTransform].putValueAt(x, y, z, currentTimepoint, value);
	    		else
	    			worldTransform.putValueAt(x, y, z, currentTimepoint, value);
	    	}

	    public void putRawVoxelValueAtIndexTemp(int x, int y, int z, double value)
	    	{
	    		// Writes a raw value into the temp buffer for a single timepoint.
	    		voxelValue.putRawValueAtOffsetTemp(orientation.convertIndexToOffset(x, y, z) + 0, value);
	    	}

	    /**
	     * Exceptions, such as an out-of-range offset or an empty transform slot, are swallowed, so
	     * a failed write gives no signal.
	     */
	    public void putVoxelValueAtIndex(int x, int y, int z, int volume, double value, boolean useIndex)
	    	{
	    		try
	    			{
	    				if (useIndex)
	    					indexTransforms[currentIndexTransform].putValueAt(x, y, z, volume * volumeSizeVoxels, value);
	    				else
	    					voxelValue.putValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels, value);
	    			}
	    		catch (Exception e)
	    			{}
	    	}

	    public void putVoxelValueAtIndex(int x, int y, int z, int volume, double value, ImageTransform transform)
	    	{
	    		try
	    			{
	    				if (transform != null)
	    					{
	    						if (transform.getType() == 0)
	    							((Transform) transform).putValueAt(x, y, z, volume * volumeSizeVoxels, value);
	    					}
	    				else
	    					voxelValue.putValueAtOffset(orientation.convertIndexToOffset(x, y, z) + volume * volumeSizeVoxels, value);
	    			}
	    		catch (Exception e)
	    			{}
	    	}

	    public void putVoxelValueAtIndex(int x, int y, int z, double value, boolean useIndex)
	    	{
	    		try
	    			{
	    				if (useIndex)
	    					{
	    						indexTransforms[currentIndexTransform].putValueAt(x, y, z, currentTimepoint * volumeSizeVoxels, value);
	    					}
	    				else
	    					voxelValue.putValueAtOffset(orientation.convertIndexToOffset(x, y, z) + currentTimepoint * volumeSizeVoxels, value);
	    			}
	    		catch (Exception e)
	    			{}
	    	}

	    public void putVoxelValueAtIndex(int x, int y, int z, int volume, double value)
	    	{
	    		putVoxelValueAtIndex(x, y, z, volume, value, false);
	    	}

	    public void putVoxelValueAtIndex(int x, int y, int z, double value)
	    	{
	    		putVoxelValueAtIndex(x, y, z, value, false);
	    	}

	    /**
	     * Zeroes the inclusive box at the current timepoint, using direct index writes.
	     */
	    public void clearArea(int xStart, int xEnd, int yStart, int yEnd, int zStart, int zEnd)
	    	{
	    		for (int z = zStart; z <= zEnd; z++)
	    			for (int y = yStart; y <= yEnd; y++)
	    				for (int x = xStart; x <= xEnd; x++)
	    					putVoxelValueAtIndex(x, y, z, 0.0);
	    	}

	    public boolean operationIsInProgress()
	    	{
	    		return operationInProgress;
	    	}

	    public void doOperation(ImageOperationTreeNode op, int xStart, int xEnd, int yStart, int yEnd, int zStart, int zEnd, ROIManager roi,
	    		boolean not, boolean restrictOp, boolean useApply)
	    	{
	    		doOperation(op, xStart, xEnd, yStart, yEnd, zStart, zEnd, roi, not, false, restrictOp, useApply, 0);
	    	}

	    public void doOperation(ImageOperationTreeNode op, int xStart, int xEnd, int yStart, int yEnd, int zStart, int zEnd, ROIManager roi,
	    		boolean not, boolean restrictOp, boolean useApply, boolean allTimepoints, int sliceDirection)
	    	{
	    		doOperation(op, xStart, xEnd, yStart, yEnd, zStart, zEnd, roi, not, restrictOp, useApply, allTimepoints, sliceDirection, null);
	    	}

	    /**
	     * Evaluates op for every voxel in the inclusive box, for the current timepoint or all of
	     * them, on a new thread. Results are written through world coordinates or index transforms
	     * according to the user's mode. tmpVol, when given, supplies the source values kept for
	     * excluded voxels.
	     */
	    public void doOperation(final ImageOperationTreeNode op, final int startX, final int endX, final int startY, final int endY, final int startZ,
	    		final int endZ, final ROIManager roi, final boolean not, final boolean restrictOperationToCurrentSlice, final boolean useApply,
	    		final boolean allTimepoints, final int sliceDirection, Volume tmpVol)
	    	{
	    		Volume vol;
	    		if (tmpVol == null)
	    			vol = Volume.this;
	    		else
	    			vol = tmpVol;
	    		final Volume vol2 = vol;
	    		Thread t = new Thread(new Runnable()
	    			{
	    				@Override
						public void run()
	    					{
	    						imageIsDirty = true;
	    						operationInProgress = true;
	    						double imgVal = 0;
	    						// Each extent is one larger than the image's. The onSlice arrays
	    						// use these values minus one.
	    						int xDim = getXDim() + 1; // +1 for 0 indexing
	    						int yDim = getYDim() + 1;
	    						int zDim = getZDim() + 1;
	    						boolean useROI = (roi != null);
	    						int volumeOffset = 0;
	    						int yOffset = 0;
	    						int xyOffset = 0;
	    						boolean operateOnSlice = false;
	    						boolean isWorldMode = user.isWorldMode();
	    						boolean isTransformMode = user.isIndexTransformMode();
	    						boolean isWorldTransform = user.isWorldTransformMode();
	    						Coordinate temp = new Coordinate();
	    						boolean[] onSlice = null;
	    						// When restricted, only slices that contain selections are operated on.
	    						if (restrictOperationToCurrentSlice)
	    							{
	    								// sliceDirection 0, 1, or any other value tests z, y or x
	    								// slices for ROI selections before the loop, so restricted
	    								// runs skip slices that have none.
	    								if (sliceDirection == 0)
	    									{ // Check to see if each z slice contains selections.
	    										onSlice = new boolean[zDim - 1];
	    										for (int zPtr = 0; zPtr < zDim - 1; zPtr++)
	    											onSlice[zPtr] = roi.hasSelectedInRange(0, xDim - 1, 0, yDim - 1, zPtr, zPtr);
	    									}
	    								else if (sliceDirection == 1)
	    									{ // Check that each y slice contains selections.
	    										onSlice = new boolean[yDim - 1];
	    										for (int yPtr = 0; yPtr < yDim - 1; yPtr++)
	    											onSlice[yPtr] = roi.hasSelectedInRange(0, xDim - 1, yPtr, yPtr, 0, zDim - 1);
	    									}
	    								else
	    									{ // Check that each x slice contains selections.
	    										onSlice = new boolean[xDim - 1];
	    										for (int xPtr = 0; xPtr < xDim - 1; xPtr++)
	    											onSlice[xPtr] = roi.hasSelectedInRange(xPtr, xPtr, 0, yDim - 1, 0, zDim - 1);
	    									}
	    							}
	    						ProgressBar bar = new ProgressBar(pbListener, "Calculating Image");

	    						// Operate on all timepoints or only on the current one.
	    						int startVol;
	    						int endVol;
	    						if (allTimepoints)
	    							{
	    								startVol = 0;
	    								endVol = getNumTimepoints() - 1;
	    							}
	    						else
	    							{
	    								startVol = currentTimepoint;
	    								endVol = currentTimepoint;
	    							}
	    						int volIdx = 0;
	    						// Progress spans zDim steps per timepoint, and each z step reports
	    						// z + volIdx * zDim.
	    						if (bar != null)
	    							bar.init(0, 0, zDim * (endVol - startVol + 1));
	    						try
	    							{
	    								for (int volPtr = startVol; volPtr <= endVol; volPtr++)
	    									{
	    										// op's per-timepoint statistics are reset before the
	    										// voxels of that timepoint are visited.
	    										op.resetStatsValue();

	    										for (int z = startZ; z <= endZ; z++)
	    											{
	    												volumeOffset = xDim * yDim * z;

	    												if (bar != null)
	    													bar.setValue(z + volIdx * zDim);

	    												for (int y = startY; y <= endY; y++)
	    													{
	    														yOffset = xDim * y;

	    														for (int x = startX; x <= endX; x++)
	    															{
	    																// Checked at every voxel, so setAsBeingKilled stops
	    																// the run at the next voxel. Values already written
	    																// remain.
	    																if (beingKilled)
	    																	throw new KillException();

	    																xyOffset = volumeOffset + yOffset + x;

	    																if (restrictOperationToCurrentSlice)
	    																	{
	    																		if (sliceDirection == 0)
	    																			operateOnSlice = onSlice[z];
	    																		else if (sliceDirection == 1)
	    																			operateOnSlice = onSlice[y];
	    																		else if (sliceDirection == 2)
	    																			operateOnSlice = onSlice[x];
	    																	}
	    																if (!restrictOperationToCurrentSlice || operateOnSlice)
	    																	{
	    																		// Retrieve the child/leaf's resultant value.
	    																		imgVal = op.getResult(x, y, z, volPtr, user, useApply);

	    																		// Result codes: NaN, infinity and Double.MIN_VALUE
	    																		// store 0, Double.MAX_VALUE keeps the source value,
	    																		// and anything else is stored. With an ROI, the
	    																		// source value is kept when isInsideSelectedROIs
	    																		// returns true and not is false, or returns false
	    																		// and not is true.
	    																		if (isWorldMode)
	    																			{
	    																				temp.setValues(x, y, z);
	    																				user.convertIndexToWorldCoordinate(temp);

	    																				if (useROI && !(roi.isInsideSelectedROIs(xyOffset) ^ !not))
	    																					// Outside of the operated ROI region: keep the source value.
	    																					putVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl, volPtr,
	    																							vol2.getVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl,
	    																									volPtr, currentIndexTransform, isWorldTransform, useApply), isWorldTransform);
	    																				else if (Double.isNaN(imgVal) || Double.isInfinite(imgVal))
	    																					// Undefined results are stored as 0.
	    																					putVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl, volPtr,
	    																							0, isWorldTransform);
	    																				else if (imgVal == Double.MAX_VALUE)
	    																					// Keep the source value.
	    																					putVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl, volPtr,
	    																							vol2.getVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl,
	    																									volPtr, currentIndexTransform, isWorldTransform, useApply), isWorldTransform);
	    																				else if (imgVal == Double.MIN_VALUE)
	    																					putVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl, volPtr,
	    																							0, isWorldTransform);
	    																				else
	    																					// Apply the images resultant value at the time slice and index selected.
	    																					putVoxelValueAtCoordinate(temp.xDbl, temp.yDbl, temp.zDbl, volPtr,
	    																							imgVal, isWorldTransform);
	    																			}
	    																		else
	    																			{
	    																				// Index mode applies the same rules through
	    																				// putVoxelValueAtIndex. The current index transform
	    																				// is used when the user is in index transform mode.
	    																				if (useROI && !(roi.isInsideSelectedROIs(xyOffset) ^ !not))
	    																					// Outside of the operated ROI region: keep the source value.
	    																					putVoxelValueAtIndex(x, y, z, volPtr, vol2.getVoxelValueAtIndex(x, y, z, volPtr,
	    																							currentIndexTransform, isTransformMode, useApply), isTransformMode);
	    																				else if (Double.isNaN(imgVal) || Double.isInfinite(imgVal))
	    																					// Undefined results are stored as 0.
	    																					putVoxelValueAtIndex(x, y, z, volPtr, 0, isTransformMode);
	    																				else if (imgVal == Double.MAX_VALUE)
	    																					// Keep the source value.
	    																					putVoxelValueAtIndex(x, y, z, volPtr, vol2.getVoxelValueAtIndex(x, y, z, volPtr,
	    																							currentIndexTransform, isTransformMode, useApply), isTransformMode);
	    																				else if (imgVal == Double.MIN_VALUE)
	    																					putVoxelValueAtIndex(x, y, z, volPtr, 0, isTransformMode);
	    																				else
	    																					// Apply the images resultant value at the time slice and index selected.
	    																					putVoxelValueAtIndex(x, y, z, volPtr, imgVal, isTransformMode);
	    																			}
	    																	}
	    															}
	    													}
	    											}
	    										volIdx++;
	    									}
	    								// On success, listeners are told before the user gets the
	    								// completion callback.
	    								notifyAllListeners();
	    								bar.setValue(bar.getMax());
	    								operationInProgress = false;
	    								user.volumeOperationCompleted(true, useApply, op.toString());
	    							}
	    						catch (KillException e)
	    							{
	    								// A kill clears the in-progress flag but sends the user no
	    								// completion callback, unlike other failures.
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    							}
	    						catch (Exception e)
	    							{
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    								user.volumeOperationCompleted(false, useApply, op.toString());
	    							}
	    					}
	    			});
	    		t.start();
	    	}

	    /**
	     * Runs a rank filter over all columns, rows, slices and timepoints on a new thread. Flag,
	     * progress and callback handling match doOperation.
	     */
	    public void doOperationRankFilter(final FilterRank filter, final FilterBuffer work)
	    	{
	    		Thread t = new Thread(new Runnable()
	    			{
	    				@Override
						public void run()
	    					{
	    						imageIsDirty = true;
	    						operationInProgress = true;
	    						ProgressBar bar = new ProgressBar(pbListener, "Filtering Image");
	    						try
	    							{
	    								ImageDimensions dim = header.getImageDimensions();
	    								filter.setBounds(dim.getCols(), dim.getRows(), dim.getSlices(), dim.getTimepoints());
	    								filter.setUser(Volume.this);

	    								filter.setProgressBar(bar);
	    								filter.filter(work);

	    								notifyAllListeners();
	    								operationInProgress = false;
	    								user.volumeOperationCompleted(true, false, filter.toString());
	    							}
	    						catch (FilterOperationKilledException e)
	    							{
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    								return;
	    							}
	    						catch (Exception e)
	    							{
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    								user.volumeOperationCompleted(false, false, filter.toString());
	    								return;
	    							}

	    					}
	    			});

	    		t.start();
	    	}

	    /**
	     * Runs a filter operation asynchronously using the supplied filter and work buffer
	     * @param filter the filter to operate on the volume
	     * @param work the work buffer containing the data to operate on (in 3D)
	     */
	    public void doOperationFilter(final Filter filter, final FilterBuffer work)
	    	{
	    		// Runs doFilter with the time-series defaults on a new thread.
	    		Thread t = new Thread(new Runnable()
	    			{
	    				@Override
						public void run()
	    					{
	    						doFilter(filter, work);
	    					}
	    			});

	    		t.start();

	    	}

	    public ByteBuffer makeTempBuffer()
	    	{
	    		// The temp buffer is made once, sized to one timepoint, and handed to VoxelValue.
	    		// Later calls return the existing buffer.
	    		if (!image.hasTempBuffer())
	    			voxelValue.setTempBuffer(image.makeTempBuffer(header.getImageDimensions().getNumVoxelsVolume()));
	    		return image.getTempBuffer();
	    	}

	    public void copyDataToTempBuffer()
	    	{
	    		// Copies the current timepoint's voxels into the temp buffer.
	    		image.copyDataToTempBuffer(currentTimepoint, header.getImageDimensions().getNumVoxelsVolume());
	    	}

	    public void doFilter(final Filter filter, final FilterBuffer work)
	    	{
	    		doFilter(filter, work, true, false);
	    	}

	    /**
	     * Runs the filter synchronously and returns false on failure or kill. doTimeSeries
	     * controls the dirty flag, the listener notice and the user callbacks. temp limits the
	     * filter's bounds to one timepoint.
	     */
	    public boolean doFilter(final Filter filter, final FilterBuffer work, boolean doTimeSeries, boolean temp)
	    	{
	    		if (doTimeSeries)
	    			imageIsDirty = true;
	    		boolean success = true;
	    		operationInProgress = true;
	    		ProgressBar bar = new ProgressBar(pbListener, "Filtering Image");
	    		try
	    			{
	    				ImageDimensions dim = header.getImageDimensions();
	    				if (temp)
	    					filter.setBounds(dim.getCols(), dim.getRows(), dim.getSlices(), 1);
	    				else
	    					filter.setBounds(dim.getCols(), dim.getRows(), dim.getSlices(), dim.getTimepoints());
	    				filter.setUser(Volume.this);

	    				filter.setProgressBar(bar);
	    				// Normalization, when the filter asks for it, runs before filtering.
	    				if (filter.isNormalize())
	    					filter.normalize();
	    				filter.filter(work);

	    				if (doTimeSeries)
	    					notifyAllListeners();
	    				operationInProgress = false;
	    				if (doTimeSeries)
	    					user.volumeOperationCompleted(true, false, filter.toString());
	    			}
	    		catch (FilterOperationKilledException e)
	    			{
	    				operationInProgress = false;
	    				System.err.println("Error accessing work files!");
	    				System.err.println("Exception: " + e.getMessage());
	    				if (PRINT_STACK_TRACES)
	    					e.printStackTrace(System.err);
	    				if (bar != null)
	    					bar.setValue(bar.getMax());
	    				success = false;
	    			}
	    		catch (Exception e)
	    			{
	    				operationInProgress = false;
	    				System.err.println("Error accessing work files!");
	    				System.err.println("Exception: " + e.getMessage());
	    				if (PRINT_STACK_TRACES)
	    					e.printStackTrace(System.err);
	    				if (bar != null)
	    					bar.setValue(bar.getMax());
	    				if (doTimeSeries)
	    					user.volumeOperationCompleted(false, false, filter.toString());
	    				success = false;
	    			}

	    		return success;
	    	}

	    public double formatValue(int index, double val)
	    	{
	    		return voxelValue.formatValue(index, val);
	    	}

	    public double unformatValue(int index, double val)
	    	{
	    		return voxelValue.unformatValue(index, val);
	    	}

	    /**
	     * Converts the stats minimum back to its stored value at the voxel where it was found.
	     * With no recorded offset, the minimum is returned as a float.
	     */
	    public double getMinImageDiskValue()
	    	{
	    		int indx = imageStats.getImageMinOffset();
	    		float imageMin = (float) imageStats.getImageMin();
	    		return indx >= 0 ? unformatValue(indx, imageMin) : imageMin;
	    	}

	    public double getMaxImageDiskValue()
	    	{
	    		int indx = imageStats.getImageMaxOffset();
	    		float imageMax = (float) imageStats.getImageMax();
	    		return indx >= 0 ? unformatValue(indx, imageMax) : imageMax;
	    	}

	    /**
	     * Reduces groups of timeResolution timepoints from tmpVol into this volume's work buffer
	     * with one statistic, slice by slice, on a new thread. Both buffers are read as floats,
	     * and group g is written to output volume g. When several flags are set, the first of
	     * mean, max, min, sum and sd wins.
	     */
	    public void doOperationTimeStats(final Volume tmpVol, final int init, final int last, final int timeResolution, final boolean isSum,
	    		final boolean isMean, final boolean isMax, final boolean isMin, final boolean isSTD)
	    	{

	    		Thread t = new Thread(new Runnable()
	    			{
	    				@Override
						public void run()
	    					{
	    						imageIsDirty = true;
	    						operationInProgress = true;

	    						ProgressBar bar = new ProgressBar(pbListener, "Calculating Image");

	    						// Holds one slice of voxels. vox holds the raw input and later the
	    						// output, imgVal holds the running sum or extreme, and sumSqImgVal
	    						// holds the sum of squares for sd.
	    						float[] vox = new float[header.getImageDimensions().getNumVoxelsSlice()];
	    						double[] imgVal = new double[vox.length];
	    						double[] sumSqImgVal = null;
							if (isSTD)
	    							sumSqImgVal = new double[vox.length];

	    						ImageDimensions dim = header.getImageDimensions();

	    						int xDim = dim.getCols();
	    						int yDim = dim.getRows();
	    						int zDim = dim.getSlices();
	    						int sliceOffset;
	    						int xyTimeOffset;
	    						// tIncr steps one timepoint and sIncr steps one slice in the float
	    						// buffers.
	    						int tIncr = xDim * yDim * zDim;
	    						int sIncr = header.getImageDimensions().getNumVoxelsSlice();
	    						int res = timeResolution;

	    						// The start and end timepoints are clamped to tmpVol's range, and
	    						// the group size is capped at its timepoint count.
	    						int startVol = Math.max(init, 0);
	    						int endVol = Math.min(last, tmpVol.getNumTimepoints() - 1);

	    						String unitTags;
	    						if (res > tmpVol.getNumTimepoints())
	    							res = tmpVol.getNumTimepoints();

	    						if (isMean)
	    							unitTags = "meanTime";
	    						else if (isMax)
	    							unitTags = "maxTime";
	    						else if (isMin)
	    							unitTags = "minTime";
	    						else if (isSum)
	    							unitTags = "sumTime";
	    						else if (isSTD)
	    							unitTags = "sdTime";
	    						else
	    							unitTags = "";

	    						try
	    							{
	    								FloatBuffer inBuf = ((ByteBuffer) tmpVol.getWorkBuffer().rewind()).asFloatBuffer();
	    								FloatBuffer outBuf = ((ByteBuffer) getWorkBuffer().rewind()).asFloatBuffer();
	    								if (bar != null)
	    									bar.init(0, 0, zDim);
	    								for (int z = 0; z < zDim; z++)
	    									{
	    										sliceOffset = z * sIncr;
	    										for (int t = startVol; t <= endVol; t++)
	    											{
	    												// Groups are counted from startVol; e.g. with
	    												// startVol 0 and res 3, timepoints 0 to 2 go to
	    												// output volume 0 and 3 to 5 go to output volume 1.
	    												// A trailing group shorter than res is never
	    												// written.
	    												xyTimeOffset = sliceOffset + t * tIncr;
	    												// each group of res timepoints is written to one output volume
	    												int modOffset = (t - startVol) / res * tIncr + sliceOffset;

	    												if (beingKilled)
	    													throw new KillException();

	    												inBuf.position(xyTimeOffset);
	    												inBuf.get(vox);

	    												// The first timepoint of a group starts the
	    												// accumulation from formatted values. The last one
	    												// finishes the statistic and writes it, and the
	    												// timepoints in between accumulate.
	    												if ((t - startVol) % res == 0)
	    													{
	    														// first timepoint of a group: start the accumulation
	    														if (isSTD)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		imgVal[xy] = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		sumSqImgVal[xy] = imgVal[xy] * imgVal[xy];
	    																	}
	    															}
	    														else
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		imgVal[xy] = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																	}
	    															}
	    													}
	    												else if (((t - startVol + 1) % res) == 0)
	    													{
	    														// last timepoint of a group: finish the statistic
	    														if (isMean)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		imgVal[xy] += tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		// The mean divides the group sum by res.
	    																		vox[xy] = (float) ((imgVal[xy]) / (double) res);
	    																	}
	    															}
	    														else if (isMax)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		if (tmpVal > imgVal[xy])
	    																			imgVal[xy] = tmpVal;
	    																		vox[xy] = (float) imgVal[xy];
	    																	}
	    															}
	    														else if (isMin)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		if (tmpVal < imgVal[xy])
	    																			imgVal[xy] = tmpVal;
	    																		vox[xy] = (float) imgVal[xy];
	    																	}
	    															}
	    														else if (isSum)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		imgVal[xy] += tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		vox[xy] = (float) imgVal[xy];
	    																	}
	    															}
	    														else if (isSTD)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		imgVal[xy] += tmpVal;
	    																		sumSqImgVal[xy] += tmpVal * tmpVal;
	    																		// Sample standard deviation from the running sums:
	    																		// sqrt((n*sumSq - sum^2) / (n*(n-1))). E.g. values
	    																		// 1, 2 and 3 give (3*14 - 36)/6 = 1, so the result
	    																		// is 1.
	    																		vox[xy] = (float) Math.sqrt((res * sumSqImgVal[xy] - imgVal[xy] * imgVal[xy])
	    																				/ (res * (res - 1)));
	    																	}
	    															}

	    														// Write out the current values in the voxel array...
	    														outBuf.position(modOffset);
	    														// The finished slice goes to the group's output
	    														// volume, at the same slice offset.
	    														outBuf.put(vox);
	    													}
	    												else
	    													{
	    														if (isMean || isSum)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	imgVal[xy] += tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    															}
	    														else if (isMax)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		if (tmpVal > imgVal[xy])
	    																			imgVal[xy] = tmpVal;
	    																	}
	    															}
	    														else if (isMin)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		if (tmpVal < imgVal[xy])
	    																			imgVal[xy] = tmpVal;
	    																	}
	    															}
	    														else if (isSTD)
	    															{
	    																for (int xy = 0; xy < vox.length; xy++)
	    																	{
	    																		double tmpVal = tmpVol.formatValue(xyTimeOffset + xy, vox[xy]);
	    																		imgVal[xy] += tmpVal;
	    																		sumSqImgVal[xy] += tmpVal * tmpVal;
	    																	}
	    															}
	    													}
	    												if (bar != null)
	    													bar.setValue(z);
	    											}
	    									}

	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    								// On success, listeners are told first and the user
	    								// afterwards, with the statistic's tag.
	    								notifyAllListeners();
	    								operationInProgress = false;
	    								user.volumeOperationCompleted(true, false, unitTags);
	    							}
	    						catch (KillException e)
	    							{
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    							}
	    						catch (Exception e)
	    							{
	    								operationInProgress = false;
	    								System.err.println("Error accessing work files!");
	    								System.err.println("Exception: " + e.getMessage());
	    								if (PRINT_STACK_TRACES)
	    									e.printStackTrace(System.err);
	    								if (bar != null)
	    									bar.setValue(bar.getMax());
	    								user.volumeOperationCompleted(false, false, unitTags);
	    							}
	    					}
	    			});
	    		t.start();
	    	}

	    public static void addReadableHeader(ReadableHeader readable)
	    	{
	    		// Registers a format reader with Header, which applies to every volume.
	    		Header.addReadableHeader(readable);
	    	}

	    public static void addWritableHeader(WritableHeader writable)
	    	{
	    		Header.addWritableHeader(writable);
	    	}

	    public ROI[] getAllUsedROIs()
	    	{
	    		return user.getAllUsedROIs();
	    	}

	    public VolumeUser getUser()
	    	{
	    		return user;
	    	}

	    /**
	     * Notifies the volume user and all listener that the volume operation has completed
	     */
	    public void volumeOperationCompleted()
	    	{
	    		volumeOperationCompleted(null);
	    	}

	    /**
	     * Notifies the volume user and all listener that the volume operation has completed
	     * @param unit the type of operation stored as a String
	     */
	    public void volumeOperationCompleted(String unit)
	    	{
	    		// Used when an outside operation has changed voxels. Marks the image dirty and
	    		// notifies the listeners, then the user.
	    		imageIsDirty = true;
	    		notifyAllListeners();
	    		user.volumeOperationCompleted(true, false, unit);
	    	}

	    public ImageBounds getImageBounds()
	    	{
	    		// The full extent in oriented index space, inclusive at both ends.
	    		return new ImageBounds(0, getXDim() - 1, 0, getYDim() - 1, 0, getZDim() - 1);
	    	}

	    public float getVolumeIntercept()
	    	{
	    		// Uses the first slope and intercept: (0 - intercept) / slope; e.g. intercept 100
	    		// and slope 2 give -50.
	    		return (0 - header.getImageRange().getDataScaleIntercepts()[0]) / header.getImageRange().getDataScaleSlopes()[0];
	    	}

	    public boolean isPublic()
	    	{
	    		return isPublic;
	    	}

	    public void setPublic(boolean isPublic)
	    	{
	    		this.isPublic = isPublic;
	    	}

	    public boolean isVariableSliceSpacing()
	    	{
	    		return header.isVariableSliceSpacing();
	    	}

	    public boolean isVariableVolumeTiming()
	    	{
	    		return header.isVariableVolumeTiming();
	    	}

	    public float[] getVolumeTiming()
	    	{
	    		return header.getVolumeTiming();
	    	}

	    public double getRealTimeAcrossVolumes()
	    	{
	    		return Header.getRealTimeAcrossVolumes(header.getVolumeTiming());
	    	}

	    public double getRealTimeOffset(int index)
	    	{
	    		return header.getRealTimeOffset(index);
	    	}

	    public String getTimeUnitString()
	    	{
	    		return header.getTimeUnitString();
	    	}

	    public void setWorkBuffer(boolean flag)
	    	{
	    		voxelValue.setWorkBuffer(flag);
	    	}

	    public void setExtension(byte[] niftiExtension)
	    	{
	    		extension = niftiExtension;
	    	}

	    public byte[] getExtension()
	    	{
	    		return extension;
	    	}

	    /**
	     * Thrown inside the background loops when beingKilled is set, so their catch blocks can
	     * stop without a failure callback to the user.
	     */
	    class KillException extends Exception
	    	{
	    		private static final long serialVersionUID = 1L;

	    		public KillException()
	    			{}

	    		public KillException(KillException e)
	    			{
	    				super(e);
	    			}

	    		@Override
			public String getMessage()
	    			{
	    				// The no-argument form has a null message, so the text reads "Process
	    				// killed! null".
	    				return "Process killed! " + super.getMessage();
	    			}
	    	}
	}
