package edu.garsalio.ric.volume;

import Jama.Matrix;

import edu.garsalio.ric.dicom.DICOM;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterOperationKilledException;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.filter.FilterUser;
import edu.garsalio.ric.mango.AddEditTransformPanel;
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

public class Volume implements ImageUser, ImageVolume, FilterUser, TimepointUser {
	/**
	 * Each flag matches a substring of the upper-cased os.name property, which is empty when
	 * unset; makeTempFile uses the three flags to choose which temp-directory variant to request
	 * from the user.
	 */
	public static final boolean isMac = System.getProperty("os.name", "").toUpperCase().indexOf("MAC OS") != -1;
	public static final boolean isWindows = System.getProperty("os.name", "").toUpperCase().indexOf("WINDOWS") != -1;
	public static final boolean isUnix = System.getProperty("os.name", "").toUpperCase().indexOf("LINUX") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("SUNOS") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("SOLARIS") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("AIX") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("UNIX") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("FreeBSD") != -1 || System.getProperty("os.name", "").toUpperCase().indexOf("IRIX") != -1;
	public static final String CONCAT_FILE_EXT = ".cat";
	/**
	 * Length of each transform array; with the value 1, the modulo in setCurrentIndexTransform
	 * always yields 0 and slot 0 is the only slot that can hold a transform.
	 */
	public static final int MAX_NUM_TRANSFORMS = 1;
	public static boolean DEBUG = false;
	/**
	 * When true, the catch blocks of the worker threads and the transform reader print the full
	 * stack trace to standard error after their one-line message.
	 */
	public static boolean PRINT_STACK_TRACES = true;
	/**
	 * Sentinel for loadedVolumes meaning volumeDataLoaded has not been called yet;
	 * getNumLoadedVolumes then reports every timepoint as loaded.
	 */
	public static final int NO_LOADED_VOLUMES_RECORDED = -1;

	private Header header;
	private Image image;
	private Orientation orientation;
	private VoxelValue voxelValue;
	private ImageStats imageStats;
	protected ProgressBarListener pbListener;
	private Transform indexTransforms[] = new Transform[MAX_NUM_TRANSFORMS];
	/**
	 * Initialised to the very same array object as indexTransforms, so both names read and write
	 * the same slots: a transform stored as an index transform is also seen as a world transform,
	 * and clear sets both references to null.
	 */
	private Transform worldTransforms[] = indexTransforms;
	/**
	 * Maps world coordinates to voxels for the untransformed image; makeTransformWorld replaces it
	 * whenever orientation or origin changes, and setOrigin updates it in place.
	 */
	private Transform worldTransform;
	/**
	 * Maps mm positions to voxels for the untransformed image; makeTransformMM rebuilds it from
	 * the orientation's axis signs and voxel sizes.
	 */
	private Transform mmTransform;
	private VolumeUser user;
	/**
	 * Scratch coordinate reused by getPOIValue for each world-mode lookup instead of allocating a
	 * new one per call.
	 */
	private Coordinate tempCoor = new Coordinate();
	/**
	 * Observers told about content, transform, range and timepoint changes; clear does nothing
	 * while any listener is still registered, since each one holds a reference to this volume.
	 */
	private Vector<VolumeListener> listeners = new Vector<VolumeListener>();
	/**
	 * Deleted, and also registered for deletion at JVM exit, when clear runs with no listeners
	 * left.
	 */
	private File concatTempFile;
	/**
	 * Raw NIFTI header extension bytes kept by doReadFiles or setExtension; when saving with
	 * header type 3 they are appended after the header bytes and counted in the image offset.
	 */
	private byte extension[];
	/**
	 * isDirty counts headerIsDirty only when the header type is loadable, while imageIsDirty
	 * always counts; every write path clears both flags once the write has been started.
	 */
	private boolean headerIsDirty;
	private boolean imageIsDirty;
	private boolean cannotBeOverwritten;
	/**
	 * Read by doOperation's worker for every voxel; once set it stays set, since nothing in this
	 * class resets it.
	 */
	private boolean beingKilled;
	/**
	 * True while a worker or doFilter is running; each path that sets it resets it to false on
	 * success, kill and error alike.
	 */
	private boolean operationInProgress;
	private boolean isPublic;
	private int currentIndexTransform;
	private int currentTimepoint;
	/**
	 * Voxels in one timepoint; multiplying a timepoint index by it gives the offset that
	 * transforms and voxelValue expect. It is refreshed from the header right before each
	 * buildVolume and again inside writeFilesAs after the bounding box is applied.
	 */
	private int volumeSizeVoxels;
	private int loadedVolumes = NO_LOADED_VOLUMES_RECORDED;//index of the last loaded volume
	private int loadedSingleTimepoint;//0 for all timepoint, otherwise volume number (starting with 1)
	/**
	 * Stored 1-based like loadedSingleTimepoint, so 0 can mean no range was loaded, which is what
	 * isLoadedTimepointRange tests.
	 */
	private int loadedTimepointRangeMin;//min
	private int loadedTimepointRangeFull;//full range
	public static boolean isGUILaunched = false;

	/**
	 * Creates an empty header and image and registers this volume as the image's user;
	 * orientation, voxelValue and imageStats remain null until a read method calls buildVolume.
	 */
	public Volume() {
		header = new Header();
		image = new Image();
		image.setUser(this);
	}

	/**
	 * Reads header and image through readFiles, which ends in buildVolume, so the volume is fully
	 * usable on return; any header or image read failure propagates to the caller.
	 */
	public Volume(URI aHeaderFile) throws Exception {
		this();
		readFiles(aHeaderFile);
	}

	public Volume(File aHeaderFile) throws Exception {
		this(aHeaderFile.toURI());
	}

	/**
	 * Uses an already populated header; passing null to doReadFiles works because that method
	 * validates the header and reads the image but never uses the URI it is given.
	 */
	public Volume(Header aHeader, boolean compression) throws Exception {
		header = aHeader;
		image = new Image();
		image.setUser(this);
		setCompression(compression);
		doReadFiles(null);
	}

	public Volume(Header aHeader, File headerFile, VolumeUser aUser) throws Exception {
		this(aHeader, headerFile.toURI(), aUser);
	}

	public Volume(Header aHeader, URI headerFile, VolumeUser aUser) throws Exception {
		this(aHeader, headerFile, aUser, null);
	}

	public Volume(Header aHeader, File headerFile, VolumeUser aUser, ByteBuffer[] aBuffer) throws Exception {
		this(aHeader, headerFile.toURI(), aUser, aBuffer);
	}

	/**
	 * With buffers supplied no file is read: the buffers become the image data and the helpers are
	 * built directly; without them doReadFiles validates the header and reads the image file. Both
	 * paths end with buildVolume.
	 */
	public Volume(Header aHeader, URI headerFile, VolumeUser aUser, ByteBuffer[] aBuffer) throws Exception {
		user = aUser;
		header = aHeader;
		image = new Image();
		image.setUser(this);
		setCompression(header.isUsingCompression());

		if (aBuffer == null) {
			doReadFiles(headerFile);
		} else {
			image.setBuffers(aBuffer);
			volumeSizeVoxels = header.getVolumeSizeVoxels();
			buildVolume();
		}
	}

	public ImageVolume makeEmptyVolume() {
		return new Volume();
	}

	/**
	 * Returns the first non-null of the NIFTI, NEMA, AVW and plugin readable headers, checked in
	 * that order, or null when the header carries none of them.
	 */
	public ReadableHeader getReadableHeader() {
		if (header.getNIFTI() != null) { return header.getNIFTI(); }
		if (header.getNEMA() != null) { return header.getNEMA(); }
		if (header.getAVW() != null) { return header.getAVW(); }
		if (header.getReadable() != null) { return header.getReadable(); }
		return null;
	}

	/**
	 * Passes the listener on to image and imageStats, so it must be called after buildVolume;
	 * before that imageStats is null.
	 */
	public void setProgressBarListener(ProgressBarListener aListener) {
		this.pbListener = aListener;
		image.setProgressBarListener(aListener);
		imageStats.setProgressBarListener(aListener);
	}

	/**
	 * Re-registers this volume as the image's user so the image keeps reporting to this volume
	 * after the volume's own user changes.
	 */
	public void setUser(VolumeUser aUser) {
		this.user = aUser;
		image.setUser(this);
	}

	public boolean isBeingKilled() {
		return beingKilled;
	}

	/**
	 * One-way switch; doOperation's loop throws KillException as soon as it sees it, and no method
	 * here sets it back to false.
	 */
	public void setAsBeingKilled() {
		beingKilled = true;
	}

	public void addListener(VolumeListener aListener) {
		listeners.add(aListener);
	}

	public void removeListener(VolumeListener aListener) {
		listeners.remove(aListener);
	}

	public void notifyAllListeners() {
		notifyAllListeners(false);
	}

	/**
	 * Iterates by index up to the size read before the loop, passing forceUpdate unchanged to each
	 * listener's volumeChanged call.
	 */
	public void notifyAllListeners(boolean forceUpdate) {
		int ctr;
		int num = listeners.size();

		for (ctr = 0; ctr < num; ctr++) {
			listeners.get(ctr).volumeChanged(this, forceUpdate);
		}
	}

	public void notifyAllListenersOfTransformChange() {
		int ctr;
		int num = listeners.size();

		for (ctr = 0; ctr < num; ctr++) {
			listeners.get(ctr).volumeTransformChanged(this);
		}
	}

	/**
	 * Called only from updateMaxMin and only with a non-null source, so listeners learn which
	 * object triggered the range change.
	 */
	private void notifyAllListenersOfRangeUpdate(Object source) {
		int ctr;
		int num = listeners.size();

		for (ctr = 0; ctr < num; ctr++) {
			listeners.get(ctr).volumeRangeChanged(this, source);
		}
	}

	/**
	 * Fired by setCurrentTimepoint after the new value is stored, so listeners already see it when
	 * called.
	 */
	private void notifyAllListenersOfTimepointUpdate() {
		int ctr;
		int num = listeners.size();

		for (ctr = 0; ctr < num; ctr++) {
			listeners.get(ctr).volumeTimepointChanged(this);
		}
	}

	public void setImageStatsUser(ImageStatsUser aUser) {
		imageStats.setUser(aUser);
	}

	/**
	 * Releases every helper and deletes the concat temp file, but only when no listener remains;
	 * with any listener registered the call returns without changing anything. After a full clear
	 * header, image, orientation and both transform arrays are null, so nearly every other method
	 * would throw.
	 */
	public void clear() {
		int ctr;

		//only if no listeners... they hold references to the volume...
		if (listeners.size() == 0) {
			if (image != null) {
				image.clear();
			}

			if (header != null) {
				header.clear();
			}

			if (voxelValue != null) {
				voxelValue.clear();
			}

			if (orientation != null) {
				orientation.clear();
			}

			if (imageStats != null) {
				imageStats.clear();
			}

			image = null;
			header = null;
			orientation = null;
			voxelValue = null;
			imageStats = null;
			pbListener = null;
			user = null;

			// delete removes the file now; deleteOnExit also registers it for removal at JVM exit,
			// which covers a delete that returned false.
			if (concatTempFile != null) {
				concatTempFile.delete();
				concatTempFile.deleteOnExit();
				concatTempFile = null;
			}

			if (indexTransforms != null) {
				//index transforms
				for (ctr = 0; ctr < Volume.MAX_NUM_TRANSFORMS; ctr++) {
					if (indexTransforms[ctr] != null) {
						indexTransforms[ctr].clear();
						indexTransforms[ctr] = null;
					}
				}
			}

			worldTransforms = null;
			indexTransforms = null;

			if (worldTransform != null) {
				worldTransform.clear();
				worldTransform = null;
			}

			if (mmTransform != null) {
				mmTransform.clear();
				mmTransform = null;
			}
		}
	}

	public double[][] getOrientMatrix() {
		return orientation.getOrientMat();
	}

	public int getOrientXIncrement() {
		return orientation.getXIncrement();
	}

	public int getOrientYIncrement() {
		return orientation.getYIncrement();
	}

	public int getOrientZIncrement() {
		return orientation.getZIncrement();
	}

	public ByteBuffer[] getWorkBuffers() {
		return image.getWorkBuffers();
	}

	/**
	 * Flips the orientation left to right and writes the new orientation string back to the
	 * header. Each index transform then recomputes its orientation-dependent data and its matrix,
	 * and the world and mm transforms are rebuilt, so later lookups use the flipped axis; finally
	 * the header is marked dirty and listeners are told.
	 */
	public void flipLR() {
		int ctr;

		orientation.flipLR();
		header.setOrientation(orientation.getOrientation());

		for (ctr = 0; ctr < indexTransforms.length; ctr++) {
			if (indexTransforms[ctr] != null) {
				indexTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
				indexTransforms[ctr].updateTransform();
			}
		}

		makeTransformWorld();
		makeTransformMM();
		headerIsDirty = true;
		notifyAllListeners();
	}

	/**
	 * Same sequence as flipLR, applied to the anterior-posterior axis.
	 */
	public void flipAP() {
		int ctr;

		orientation.flipAP();
		header.setOrientation(orientation.getOrientation());

		for (ctr = 0; ctr < indexTransforms.length; ctr++) {
			if (indexTransforms[ctr] != null) {
				indexTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
				indexTransforms[ctr].updateTransform();
			}
		}

		makeTransformWorld();
		makeTransformMM();
		headerIsDirty = true;
		notifyAllListeners();
	}

	/**
	 * Same sequence as flipLR, applied to the superior-inferior axis.
	 */
	public void flipSI() {
		int ctr;

		orientation.flipSI();
		header.setOrientation(orientation.getOrientation());

		for (ctr = 0; ctr < indexTransforms.length; ctr++) {
			if (indexTransforms[ctr] != null) {
				indexTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
				indexTransforms[ctr].updateTransform();
			}
		}

		makeTransformWorld();
		makeTransformMM();
		headerIsDirty = true;
		notifyAllListeners();
	}

	/**
	 * Has voxelValue, orientation and imageStats pick up header fields that were changed in place;
	 * used after setValues and at the start of imageSaved.
	 */
	private void reconcile() {
		voxelValue.reconcile();
		orientation.reconcile();
		imageStats.reconcile();
	}

	/**
	 * The header values are replaced in place and reconcile pushes them to the helpers;
	 * buildVolume does not run, so the transforms keep their previous dimension data.
	 */
	public void setValues(ImageType newImageType, ImageDimensions newImageDimensions, VoxelDimensions newVoxelDimensions) {
		header.setValues(newImageType, newImageDimensions, newVoxelDimensions);
		reconcile();
	}

	/**
	 * Falls back to 1 when the header or its dimensions are missing, for example after clear has
	 * nulled the header.
	 */
	public int getNumTimepoints() {
		if (header != null && header.getImageDimensions() != null) {
			return header.getImageDimensions().getTimepoints();
		}
		return 1;
	}

	/**
	 * Rewrites the header so the data read next covers a single timepoint. volIndexToRead is
	 * 0-based but stored plus one, leaving 0 free to mean all timepoints. Example: index 2 of a
	 * 64x64x30 series of 4-byte voxels with offset 0 moves the offset to 2*122880*4 = 983040 and
	 * sets one timepoint.
	 */
	public void setTimeseriesToSingleVolume(int volIndexToRead, int fullRange) {//0-based
		loadedSingleTimepoint = volIndexToRead + 1;
		setLoadedTimepointRangeFull(fullRange);

		int numBytesPerVoxel = header.getImageType().getNumBytesPerVoxel();
		ImageDimensions id = header.getImageDimensions();

		id.setTimepoints(1);

		int offset = id.getImageOffset();
		int volOffset = volIndexToRead * id.getNumVoxelsVolume() * numBytesPerVoxel;
		id.setImageOffset(offset + volOffset);

		ImageRange ir = header.getImageRange();
		// All four range values are reset to zero so the full series' values are not kept for the
		// single timepoint.
		ir.setDisplayMax(0);
		ir.setDisplayMin(0);
		ir.setImageMax(0);
		ir.setImageMin(0);
	}

	/**
	 * Same rewrite as setTimeseriesToSingleVolume, but keeps maxIndex-minIndex+1 timepoints
	 * starting at minIndex: minIndex 3 and maxIndex 5 keep three timepoints and move the offset
	 * past three volumes. The minimum is stored 1-based.
	 */
	public void setTimeseriesToMultipleVolumes(int minIndex, int maxIndex, int fullRange) {//0-based
		setLoadedTimepointRangeMin(minIndex + 1);
		setLoadedTimepointRangeFull(fullRange);

		int numBytesPerVoxel = header.getImageType().getNumBytesPerVoxel();
		ImageDimensions id = header.getImageDimensions();

		id.setTimepoints(maxIndex - minIndex + 1);

		int offset = id.getImageOffset();
		int volOffset = minIndex * id.getNumVoxelsVolume() * numBytesPerVoxel;
		id.setImageOffset(offset + volOffset);

		ImageRange ir = header.getImageRange();
		ir.setDisplayMax(0);
		ir.setDisplayMin(0);
		ir.setImageMax(0);
		ir.setImageMin(0);
	}

	public boolean isASCII() {
		return header.isUsingASCII();
	}

	public boolean isDICOM() {
		return header.getDCM() != null;
	}

	public String getDICOMName() {
		return header.getDICOMName();
	}

	public boolean isMosaicOrientation() {
		return orientation.isMosaicOrientation();
	}

	/**
	 * A dirty header matters only when its type can be reloaded, so header edits of other formats
	 * alone do not make the volume count as unsaved.
	 */
	public boolean isDirty() {
		return (headerIsDirty && header.hasLoadableHeaderType()) || (imageIsDirty);
	}

	public boolean hasDirtyHeader() {
		return (headerIsDirty && header.hasLoadableHeaderType());
	}

	public boolean hasDirtyImage() {
		return (imageIsDirty);
	}

	/**
	 * Both the header file and the image file must be writable; missing header, missing image file
	 * name, or an image location that is not a local file URI all give false.
	 */
	public boolean isWritable(File headerFile) {
		if (headerFile != null && header != null && header.getImageFilename() != null) {
			URI uri = header.getImageFile();

			if (!Utilities.URIisFile(uri)) { return false; }

			File imageFile = new File(uri);

			return (headerFile.canWrite() && imageFile.canWrite());
		}
		return false;
	}

	public boolean cannotBeOverwritten() {
		return cannotBeOverwritten;
	}

	/**
	 * Callback once the image has reverted. On success the helpers are rebuilt from the reverted
	 * header and every existing transform is given the new orientation and voxelValue, then both
	 * dirty flags clear. It ends by calling user.volumeRevertedToSaved, so a user must be set.
	 */
	public void imageRevertedToSaved(boolean success) {
		int ctr;

		if (success) {
			volumeSizeVoxels = header.getVolumeSizeVoxels();
			buildVolume();

			for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
				if (indexTransforms[ctr] != null) {
					indexTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
				}
			}

			for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
				if (worldTransforms[ctr] != null) {
					worldTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
				}
			}

			headerIsDirty = false;
			imageIsDirty = false;
		}

		user.volumeRevertedToSaved(success);
		notifyAllListeners();
	}

	/**
	 * reconcile runs first so the helpers match any header changes made while writing; the user
	 * callback is skipped when no user is set, but listeners are always notified.
	 */
	public void imageSaved(boolean success, boolean reload, ProgressBar pb, Volume overlayToClear, boolean isCopy) {
		reconcile();

		if (user != null) {
			user.volumeSaved(success, reload, pb, overlayToClear, isCopy);
		}

		notifyAllListeners();
	}

	/**
	 * Forwards directly to the user, so a user must be set before any image load completes.
	 */
	public void imageLoaded(boolean success) {
		user.volumeLoaded(success);
	}

	public int getLoadedHeaderType() {
		return header.getLoadedHeaderType();
	}

	public boolean hasLoadableHeaderType() {
		return header.hasLoadableHeaderType();
	}

	/**
	 * True only when both the global slope and the global intercept are present.
	 */
	public boolean hasGlobalDataScale() {
		return header.getImageRange().hasGlobalDataScaleSlope() && header.getImageRange().hasGlobalDataScaleIntercept();
	}

	public boolean hasDefaultDataScales() {
		return (header.getImageRange().hasDefaultDataScaleIntercept() && header.getImageRange().hasDefaultDataScaleSlope());
	}

	/**
	 * Sets slope 1 and intercept 0 for every slice, so stored values read back unchanged, then
	 * lets voxelValue pick up the new scales.
	 */
	public void clearDataScales() {
		//apply new data scales
		header.getImageRange().setGlobalDataScaleIntercept(header.getImageDimensions().getSlices(), 0);
		header.getImageRange().setGlobalDataScaleSlope(header.getImageDimensions().getSlices(), 1);

		voxelValue.reconcile();
	}

	public boolean isUsingHeaderCompression() {
		return header.isUsingCompression();
	}

	public boolean isUsingImageCompression() {
		return image.isUsingCompression();
	}

	/**
	 * Header and image always share one compression setting when set through here; the two getters
	 * above can still differ if the parts are set separately.
	 */
	public void setCompression(boolean bool) {
		header.setCompression(bool);
		image.setCompression(bool);
	}

	public void setHeaderAsDirty() {
		headerIsDirty = true;
	}

	public void setImageAsDirty() {
		imageIsDirty = true;
	}

	//true if the image values do not fit the range of the data type (byte type 4 is excluded)
	public boolean needsFitPrecision() {
		// Compares the stored (unscaled) extremes against the limits from getTypeMax(false) and
		// getTypeMin(false). Example: limits -32768..32767 with stored values -10..40000 give true
		// because 40000 exceeds the maximum; a span wider than the type's span also gives true.
		ImageType it = header.getImageType();
		double typeMax = it.getTypeMax(false);
		double typeMin = it.getTypeMin(false);
		double imageMin = getMinImageDiskValue();
		double imageMax = getMaxImageDiskValue();
		double imageRange = imageMax - imageMin;
		double typeRange = typeMax - typeMin;

		return (((imageRange > typeRange) || imageMin < typeMin || imageMax > typeMax) && it.getByteType() != 4);
	}

	/**
	 * Saves to the current files. It first refreshes min and max because needsFitPrecision reads
	 * them. If values no longer fit the type, the whole save goes through writeFilesAs with fit
	 * precision on and the current type, orientation, origin, bounds and voxel sizes; otherwise
	 * the header is rewritten in its loaded format and the image data only when it or the header
	 * changed.
	 */
	public void writeFiles(File headerFile) throws Exception {
		findMaxMinFast();

		if (needsFitPrecision()) {
			writeFilesAs(headerFile, getImageType(), 0, getOrientationString(), getOrigin(), true, getHeaderType(), null, true, false, null, false, -1, false, true, false, false, -1, false, true, false, getImageBounds(), getXSize(), getYSize(), getZSize(), getTR(), true, null);
		} else {
			boolean isOtherFormat = header.getReadable() != null;
			WritableHeader writableHeader = null;

			if (header.getReadable() instanceof WritableHeader) {
				writableHeader = (WritableHeader)header.getReadable();
			}

			int totalHeaderSize = 0;
			int headerType = header.getLoadedHeaderType();

			// Only header types with one of the two low bits set get a size, and types 7 and 1
			// still get 0; the rest, such as 3, get 352 bytes plus any stored extension, and that
			// total becomes the image offset below.
			if ((headerType & 3) != 0) {
				if (headerType == 7) {
					totalHeaderSize = 0;
				} else if (headerType == 1) {
					totalHeaderSize = 0;
				} else if (extension != null) {
					totalHeaderSize = 352 + extension.length;
				} else {
					totalHeaderSize = 352;
				}
			}

			File imageFile = new File(header.getImageFile());
			byte[] headerArray = null;

			updateHeaderTransformData();

			// Header bytes are produced only for loadable types; a plugin header produces them
			// only when it implements WritableHeader, otherwise headerArray stays null.
			boolean writeHeader = header.hasLoadableHeaderType();

			if (writeHeader) {
				if (isOtherFormat) {
					if (writableHeader != null) {
						headerArray = writableHeader.writeHeader(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageType(), header.getImageRange(), header.getImageDescription(), header.isUsingCompression(), header.getOrigin(), header.getOrientationString(), getAllImageTransforms(), headerFile, imageFile, image.getWorkBuffers(), (user != null ? user.getTempDir() : null));
					}
				} else {
					// The offset is set before writing so the header records where the image data
					// will start.
					header.getImageDimensions().setImageOffset(totalHeaderSize);
					headerArray = header.writeFile(headerFile, true, header.getLoadedHeaderType(), header.isMultiFileFormat());
				}
			}

			// With no image change and no header bytes nothing is written, and the user is told
			// the save succeeded without a reload; this branch requires a user.
			if (imageIsDirty || headerArray != null) {
				// For header type 3 with an extension, the header bytes get their extension flag
				// set and a buffer of totalHeaderSize bytes is built holding the header followed
				// by the extension.
				if (extension != null && headerType == 3) {
					//NIFTI
					headerArray = NIFTI.setNiftiHeaderExtensionFlag(headerArray);

					byte headerArrayNew[] = new byte[totalHeaderSize];
					System.arraycopy(headerArray, 0, headerArrayNew, 0, headerArray.length);
					System.arraycopy(extension, 0, headerArrayNew, headerArray.length, extension.length);
					headerArray = headerArrayNew;
				}

				//write new image file along with the header
				image.writeWorkBufferToFile(imageFile, voxelValue, header.getImageDimensions(), header.getImageType(), headerArray, imageIsDirty);

				//delete the separate image files of a multi-file format
				if (header.isMultiFileFormat()) {
					// After the data is written into the single image file, the former separate
					// image files that are local files are deleted and the header leaves
					// multi-file mode.
					URI multiFile[] = header.getMultiImageFiles();

					for (int ctr = 0; ctr < multiFile.length; ctr++) {
						if (Utilities.URIisFile(multiFile[ctr])) {
							new File(multiFile[ctr]).delete();
						}
					}

					header.unsetMultiFileFormat();
				}
			} else {
				user.volumeSaved(true, false, null, null, false);
			}

			imageIsDirty = false;
			headerIsDirty = false;
		}
	}

	/**
	 * Save-as that only changes the header format: it may force a signed type, replaces byte type
	 * 6 with a 2-byte, byte type 2, 16-bit type, writes the header, then writes all image data
	 * through writeDataToFile with the current orientation. Nothing is resliced or cropped.
	 */
	public void writeFilesAs(File headerFile, int headerType, boolean overwrite, boolean forceSigned) throws Exception {
		byte[] headerArray = null;
		// Read before the header is rewritten, so the list of old separate files is still
		// available for deletion when overwriting.
		URI[] multiFile = header.getMultiImageFiles();
		ImageType it = header.getImageType();

		// Byte type 3 becomes 2 and other byte types are kept, while byte count, bits stored and
		// endianness stay the same.
		if (forceSigned) {
			//create a signed file
			header.getImageType().setValues(new ImageType(it.getNumBytesPerVoxel(), (it.getByteType() == 3 ? 2 : it.getByteType()), it.getBitsStored(), it.isLittleEndian()));
		}

		it = header.getImageType();

		// it is reread first because the forceSigned step may have replaced the type's values.
		if (header.getImageType().getByteType() == 6) {
			header.getImageType().setValues(new ImageType(2, 2, 16, it.isLittleEndian()));
		}

		//save single file
		headerArray = header.writeFile(headerFile, false, headerType);

		//write image file
		image.writeDataToFile(new File(header.getImageFile()), voxelValue, orientation, header.getImageDimensions(), header.getImageType(), headerArray);

		//update header file types
		if (overwrite) {
			//delete separate image file
			if (header.isMultiFileFormat()) {
				for (int ctr = 0; ctr < multiFile.length; ctr++) {
					if (Utilities.URIisFile(multiFile[ctr])) {
						File aFile = new File(multiFile[ctr]);
						aFile.delete();
						aFile.deleteOnExit();
					}
				}

				header.unsetMultiFileFormat();
			}
		}

		imageIsDirty = false;
		headerIsDirty = false;
	}

	/**
	 * Chooses a global slope and intercept so image values span the whole range between
	 * getTypeMin(true) and getTypeMax(true). With maintainZero the intercept is 0 and the slope
	 * covers twice the larger of the positive maximum and the negative minimum's magnitude, so
	 * zero stays zero: max 500 and min -100 over a span of 65535 give slope 1000/65535. The scales
	 * are set for slices times timepoints entries.
	 */
	public void doFitPrecision(boolean maintainZero, ImageType it, ImageDimensions id, double imageMax, double imageMin) {
		double typeUnsignedMax = it.getTypeMax(true);
		double typeUnsignedMin = it.getTypeMin(true);
		double typeRealMin = it.getTypeMin(false);

		if (maintainZero) {
			//compute only for magnitude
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
				imageRange = 2 * imagePositive;
			} else {
				imageRange = 2 * Math.abs(imageNegative);
			}

			double typeRange = (typeUnsignedMax - typeUnsignedMin);
			double dataScale = imageRange / typeRange;

			header.getImageRange().setGlobalDataScaleSlope((id.getSlices() * id.getTimepoints()), (float)dataScale);//set scale
			header.getImageRange().setGlobalDataScaleIntercept((id.getSlices() * id.getTimepoints()), 0);//set intercept
		} else {
			double imageRange = imageMax - imageMin;
			double typeRange = (typeUnsignedMax - typeUnsignedMin);
			double dataScale = imageRange / typeRange;
			// intercept = imageMin - typeRealMin*slope, so the type's lowest stored value reads
			// back as imageMin; imageMin 0, typeRealMin -32768 and slope 0.01 give 327.68.
			double dataIntercept = (-1 * ((typeRealMin * dataScale) - imageMin));

			header.getImageRange().setGlobalDataScaleSlope((id.getSlices() * id.getTimepoints()), (float)dataScale);//set scale
			header.getImageRange().setGlobalDataScaleIntercept((id.getSlices() * id.getTimepoints()), (float)dataIntercept);//set intercept
		}
	}

	/**
	 * Save-as with every current setting; with useTransform the current slot plus one is passed as
	 * the 1-based transform index, and 0 means no transform.
	 */
	public void writeFilesAs(File headerFile, boolean useTransform) throws Exception {
		writeFilesAs(headerFile, getImageType(), (useTransform ? getCurrentIndexTransformIndex() + 1 : 0), getOrientationString(), getOrigin(), true, getHeaderType(), null, true, false, null, false, -1, false, true, false, false, 0, false, false, false, getImageBounds(), getXSize(), getYSize(), getZSize(), getTR(), true);
	}

	public void writeFilesAs(File headerFile, ImageType itNew, int transformIndex, String orientationString, Coordinate worldOrigin, boolean overwrite, int headerType, String otherFormatName, boolean applyDataScales, boolean worldMode, Volume overlay, boolean mmMode, int overlayTransform, boolean nearestNeighbor, boolean trilinear, boolean sync, boolean useThreshold, double threshold, boolean useMix, boolean fitPrecision, boolean maintainZero, ImageBounds ib, double resliceX, double resliceY, double resliceZ, double resliceT, boolean sameThread) throws Exception {
		writeFilesAs(headerFile, itNew, transformIndex, orientationString, worldOrigin, overwrite, headerType, otherFormatName, applyDataScales, worldMode, overlay, mmMode, overlayTransform, nearestNeighbor, trilinear, sync, useThreshold, threshold, useMix, fitPrecision, maintainZero, ib, resliceX, resliceY, resliceZ, resliceT, sameThread, null);
	}

	/**
	 * Full save-as. It picks the image file for the format, applies the new orientation, bounding
	 * box, voxel sizes, TR and type to the header in place, sets data scales, produces header
	 * bytes, then has Image resample and write the data, on this thread or through
	 * writeWorkBufferToFile. The dimensions from before the change travel separately as idOld for
	 * reading the source data.
	 */
	public void writeFilesAs(File headerFile, ImageType itNew, int transformIndex, String orientationString, Coordinate worldOrigin, boolean overwrite, int headerType, String otherFormatName, boolean applyDataScales, boolean worldMode, Volume overlay, boolean mmMode, int overlayTransform, boolean nearestNeighbor, boolean trilinear, boolean sync, boolean useThreshold, double threshold, boolean useMix, boolean fitPrecision, boolean maintainZero, ImageBounds ib, double resliceX, double resliceY, double resliceZ, double resliceT, boolean sameThread, byte headerArray[]) throws Exception {
		boolean isNIFTI = (3 == headerType);
		boolean isAVW = (1 == headerType);
		boolean isOtherFormat = (1024 == headerType);
		WritableHeader writableHeader = Header.getWritableHeader(otherFormatName);

		if (isOtherFormat && writableHeader == null) { throw new Exception("Could not find that format!"); }

		// When a plugin writes its own image data, this method writes only the header and then
		// reports the save to the user.
		boolean pluginWillWriteImageFile = writableHeader != null && writableHeader.willWriteImage();

		// transformIndex is 1-based and signed: 0 means no transform and a negative value asks for
		// the inverse of slot |n|; n-1 is what Image receives. Example: -1 becomes inverse use of
		// slot 0.
		boolean isUsingTransform = (transformIndex != 0);
		boolean isInverseTransform = transformIndex < 0;
		boolean isWorldMode = worldMode;

		if (isInverseTransform) {
			transformIndex = transformIndex * -1;
		}

		boolean isOverlayMode = (overlay != null);
		boolean isOverlayMMmode = isOverlayMode && mmMode;
		int overlayMMtransform = overlayTransform;
		String fileName = headerFile.getName();
		File imageFile = null;

		//NIFTI always a single file
		if (isNIFTI) {
			imageFile = headerFile;
		} else if (isOtherFormat) {
			imageFile = writableHeader.formatImageFile(headerFile);
		} else if (overwrite) {//search parent dir of header file
			imageFile = new File(headerFile.getParent(), header.getImageFilename());
		} else if (fileName.indexOf(".") != -1) {
			imageFile = new File(headerFile.getParent(), fileName.substring(0, fileName.indexOf(".")) + ".img");
		} else {
			imageFile = new File(headerFile.getParent(), fileName + ".img");
		}

		// For header type 1 the requested orientation string is replaced by whatever
		// AVW.validateOrientation returns, and that value is used from here on.
		if (isAVW) {
			orientationString = AVW.validateOrientation(orientationString);
		}

		// Compared before setOrientation overwrites the header value, so a change can still be
		// detected; a change forces default data scales below when the global ones are incomplete,
		// and it is also passed to Image.
		boolean orientationChanged = !orientationString.equals(header.getOrientationString());

		header.setOrientation(orientationString);
		makeTransformWorld();
		makeTransformMM();

		ImageDimensions id = header.getImageDimensions();
		// Copy of the dimensions from before reslicing; id itself is edited in place below, while
		// Image needs the old layout to read the source voxels.
		ImageDimensions idOld = (ImageDimensions)id.clone();
		VoxelDimensions vd = header.getVoxelDimensions();
		ImageType it = header.getImageType();

		header.setImageFile(imageFile);

		// Origin is corrected for axis flips and the crop, using the ratio of current to new voxel
		// size on each axis.
		updateHeaderOrigin(orientationString, id, ib, getXSize() / resliceX, getYSize() / resliceY, getZSize() / resliceZ);
		// The orientation is resized to the bounds' extent, counting both ends: x bounds 10..49
		// give 40 voxels.
		orientation.setImageByXYZ(ib.getMaxX() - ib.getMinX() + 1, ib.getMaxY() - ib.getMinY() + 1, ib.getMaxZ() - ib.getMinZ() + 1);
		orientation.setVoxelByXYZ(resliceX, resliceY, resliceZ);
		updateHeaderOrientationContingentInfo(orientationString, id, vd);
		id.setImageOffset(0);
		it.setValues(itNew);
		double oldTR = vd.getTR();

		// A stored TR of 0 is treated as 1, so the resliceT factor still yields a nonzero TR;
		// resliceT 2 with TR 0 gives 2.
		if (oldTR == 0) {
			oldTR = 1;
		}

		double tr = resliceT * oldTR;
		vd.setTR(resliceT * oldTR);
		volumeSizeVoxels = header.getVolumeSizeVoxels();//sets correct volume size for offset after bounding box

		// Inclusive timepoint count from the bounds; a reversed range collapses to a single
		// timepoint at index 0.
		int timepoints = (ib.getMaxT() - ib.getMinT()) + 1;

		if (timepoints < 1) {
			timepoints = 1;
			ib.setTimeRange(0, 0);
		}

		id.setTimepoints(timepoints);
		// Reset to 0, which isLoadedSingleTimepoint reports as not a single-timepoint load.
		loadedSingleTimepoint = 0;

		if (orientationChanged && (!header.getImageRange().hasGlobalDataScaleSlope() || !header.getImageRange().hasGlobalDataScaleIntercept())) {
			//data scale reset on orientation changes
			applyDataScales = true;
		}

		//set default data scales (before fit precision)
		if (applyDataScales) {
			header.setGlobalDefaultDataScales(id.getSlices() * id.getTimepoints());
		}

		// Fitting runs after the defaults, so its slope and intercept replace them; it uses the
		// scaled image max and min held by imageStats.
		if (fitPrecision) {
			doFitPrecision(maintainZero, it, id, getImageMax(), getImageMin());
		}

		//display values must match
		if (isOverlayMode) {
			//write new display range
			if (useMix) {
				// When mixing into an overlay the display range runs from 0 to the largest
				// positive signed integer for 1, 2 or 4 bytes per voxel, and other byte counts
				// leave it unchanged; without mixing it is zeroed. Overlay output then always gets
				// slope 1 and intercept 0, replacing any defaults or fit set above.
				if (it.getNumBytesPerVoxel() == 1) {
					header.setDisplayMaxMin(127, 0);
				} else if (it.getNumBytesPerVoxel() == 2) {
					header.setDisplayMaxMin(32767.0, 0.0);
				} else if (it.getNumBytesPerVoxel() == 4) {
					header.setDisplayMaxMin(2.147483647E09, 0.0);
				}
			} else {
				header.setDisplayMaxMin(0, 0);
			}

			//apply new data scales
			header.getImageRange().setGlobalDataScaleSlope((id.getSlices() * id.getTimepoints()), 1);
			header.getImageRange().setGlobalDataScaleIntercept((id.getSlices() * id.getTimepoints()), 0);
		}

		updateHeaderTransformData();

		int totalHeaderSize = 0;

		// Only header type 3 with a stored extension reserves space: 352 plus the extension
		// length. Otherwise the offset stays at the 0 set earlier.
		if (extension != null && isNIFTI) {
			totalHeaderSize = 352 + extension.length;
		}

		//set header size
		if (headerArray == null) {
			if (isOtherFormat) {
				headerArray = writableHeader.writeHeader(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageType(), header.getImageRange(), header.getImageDescription(), header.isUsingCompression(), header.getOrigin(), header.getOrientationString(), getAllImageTransforms(), headerFile, imageFile, image.getWorkBuffers(), (user != null ? user.getTempDir() : null));
			} else {
				//offset includes the NIFTI extension
				if (totalHeaderSize > 0) {
					id.setImageOffset(totalHeaderSize);
				}

				//write header
				headerArray = header.writeFile(headerFile, false, headerType);
			}
		} else {
			//already known
			id.setImageOffset(headerArray.length);

			if (isOtherFormat) {
				writableHeader.writeHeader(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageType(), header.getImageRange(), header.getImageDescription(), header.isUsingCompression(), header.getOrigin(), header.getOrientationString(), getAllImageTransforms(), headerFile, imageFile, image.getWorkBuffers(), (user != null ? user.getTempDir() : null));
			} else {
				//write header
				header.writeFile(headerFile, false, headerType);
			}
		}

		//let plugin write image file
		if (pluginWillWriteImageFile) {
			// The plugin writes the image data itself, so nothing more is written here and the
			// user is told the save succeeded and should reload.
			if (user != null) {
				user.volumeSaved(true, true, null, null, false);
			}
		} else {
			voxelValue.setVariableTimingSize((float)tr);

			if (extension != null && isNIFTI) {
				//NIFTI
				headerArray = NIFTI.setNiftiHeaderExtensionFlag(headerArray);

				byte headerArrayNew[] = new byte[totalHeaderSize];
				System.arraycopy(headerArray, 0, headerArrayNew, 0, headerArray.length);
				System.arraycopy(extension, 0, headerArrayNew, headerArray.length, extension.length);
				headerArray = headerArrayNew;
			}

			// sameThread calls doWriteWorkBufferToFile directly on this thread with a final false;
			// otherwise the write goes through writeWorkBufferToFile with the same arguments.
			if (sameThread) {
				image.doWriteWorkBufferToFile(imageFile, headerArray, this, voxelValue, overlay, transformIndex - 1, isUsingTransform, isWorldMode, isInverseTransform, orientationChanged, orientationString, worldOrigin, idOld, ib, resliceX, resliceY, resliceZ, resliceT, tr, it, overwrite, applyDataScales, isOverlayMode, isOverlayMMmode, overlayMMtransform, nearestNeighbor, trilinear, sync, useThreshold, threshold, useMix, fitPrecision, maintainZero, false);
			} else {
				//write new image file, applying new width/height/size if set and origin changed if set
				image.writeWorkBufferToFile(imageFile, headerArray, this, voxelValue, overlay, transformIndex - 1, isUsingTransform, isWorldMode, isInverseTransform, orientationChanged, orientationString, worldOrigin, idOld, ib, resliceX, resliceY, resliceZ, resliceT, tr, it, overwrite, applyDataScales, isOverlayMode, isOverlayMMmode, overlayMMtransform, nearestNeighbor, trilinear, sync, useThreshold, threshold, useMix, fitPrecision, maintainZero);
			}
		}

		// Both dirty flags clear as soon as the write has been handed to Image, whichever branch
		// ran.
		imageIsDirty = false;
		headerIsDirty = false;
	}

	/**
	 * Writes the voxels inside ib at the current voxel sizes and orientation, with no transform,
	 * overlay, reslicing or header bytes, on the calling thread, and returns the buffer
	 * doWriteWorkBufferToFile produces.
	 */
	public ByteBuffer copyImage(File imageFile, ImageBounds ib) {
		ImageDimensions id = header.getImageDimensions();
		VoxelDimensions vd = header.getVoxelDimensions();
		ImageType it = header.getImageType();
		ByteBuffer buffer = image.doWriteWorkBufferToFile(imageFile, null, this, voxelValue, null, -1, false, false, false, false, orientation.getOrientation(), null, id, ib, vd.getXSize(), vd.getYSize(), vd.getZSize(), 1, 1, it, false, false, false, false, -1, false, true, false, false, -1, false, false, false, true);

		return buffer;
	}

	public void updateHeaderTransformData() {
	}

	/**
	 * Empties every transform slot; until buildVolume adds the identity transform again, calls
	 * that use slot 0 directly, such as loadTransform and imageTransformIsIdentity, throw.
	 */
	public void clearAllTransforms() {
		int ctr;

		//index transforms
		for (ctr = 0; ctr < indexTransforms.length; ctr++) {
			indexTransforms[ctr] = null;
		}

		//world transforms
		for (ctr = 0; ctr < worldTransforms.length; ctr++) {
			worldTransforms[ctr] = null;
		}
	}

	//updates the header origin for the new orientation and image bounds
	public void updateHeaderOrigin(String orientationString, ImageDimensions id, ImageBounds ib, double xRatio, double yRatio, double zRatio) {
		// Each axis sign is read three characters after its axis letter, so in 'XYZ+--' X's sign
		// sits at index 3. An axis whose sign differs from the current orientation mirrors the
		// origin index: dimension 64 and origin 20 give 64-20-1 = 43. The crop is then removed and
		// the result scaled by the ratios.
		Coordinate origin = header.getOrigin();
		String oldOrientationString = orientation.getOrientation();
		int zOrigin = 0;
		int yOrigin = 0;
		int xOrigin = 0;
		boolean negX = orientationString.charAt(orientationString.indexOf("X") + 3) == '-';
		boolean negY = orientationString.charAt(orientationString.indexOf("Y") + 3) == '-';
		boolean negZ = orientationString.charAt(orientationString.indexOf("Z") + 3) == '-';
		boolean flipX = orientationString.charAt(orientationString.indexOf("X") + 3) != oldOrientationString.charAt(oldOrientationString.indexOf("X") + 3);
		boolean flipY = orientationString.charAt(orientationString.indexOf("Y") + 3) != oldOrientationString.charAt(oldOrientationString.indexOf("Y") + 3);
		boolean flipZ = orientationString.charAt(orientationString.indexOf("Z") + 3) != oldOrientationString.charAt(oldOrientationString.indexOf("Z") + 3);

		if (flipX) {
			//flip ONLY along current axis
			xOrigin = id.getX() - origin.xInt - 1;
		} else {
			xOrigin = origin.xInt;
		}

		if (flipY) {
			yOrigin = id.getY() - origin.yInt - 1;
		} else {
			yOrigin = origin.yInt;
		}

		if (flipZ) {
			zOrigin = id.getZ() - origin.zInt - 1;
		} else {
			zOrigin = origin.zInt;
		}

		// For X a '-' sign removes the cropped high side, dim-1-maxX/ratio, and '+' removes the
		// low side minX/ratio; Y and Z use the opposite pairing. Example: X '+', origin 30, minX
		// 10, ratio 1 gives 20.
		if (negX) {
			//subtract from info dim size
			xOrigin -= (id.getX() - (int)(ib.getMaxX() / xRatio) - 1);
		} else {
			xOrigin = (int)(xOrigin - ib.getMinX() / xRatio);
		}

		if (negY) {
			yOrigin = (int)(yOrigin - ib.getMinY() / yRatio);
		} else {
			yOrigin -= (id.getY() - (int)(ib.getMaxY() / yRatio) - 1);
		}

		if (negZ) {
			zOrigin = (int)(zOrigin - ib.getMinZ() / zRatio);
		} else {
			zOrigin -= (id.getZ() - (int)(ib.getMaxZ() / zRatio) - 1);
		}

		// The origin is scaled into the new voxel grid: index 20 with ratio 2 becomes 40.
		origin.setValues(new Coordinate(xOrigin * xRatio, yOrigin * yRatio, zOrigin * zRatio));
	}

	public void updateHeaderOrientationContingentInfo(String orientationString, ImageDimensions id, VoxelDimensions vd) {
		updateHeaderOrientationContingentInfo(orientationString, orientation.getOrientation(), id, vd);
	}

	/**
	 * Permutes dimensions and voxel sizes to follow a reordering of the first three letters: each
	 * position whose letter changed takes the old value of the axis with that letter. Example: old
	 * 'XYZ' at 64x64x30 and new 'ZXY' give 30x64x64. id and vd are changed in place, and
	 * timepoints, image offset, units, TR and echo times carry over.
	 */
	public static void updateHeaderOrientationContingentInfo(String orientationString, String oldOrientationString, ImageDimensions id, VoxelDimensions vd) {
		ImageDimensions idOld = id;
		int cols = idOld.getCols();
		int rows = idOld.getRows();
		int slices = idOld.getSlices();
		int oldCols = cols;
		int oldRows = rows;
		int oldSlices = slices;

		//assumes orientations are e.g. LAI and PAL
		//assumes no issues with orientations like PAAA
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

		// A new dimensions object is built and copied back so the volume size in voxels is
		// recomputed along with the axes.
		ImageDimensions idNew = new ImageDimensions(cols, rows, slices, idOld.getTimepoints());
		idNew.setImageOffset(idOld.getImageOffset());
		idOld.setValues(idNew, false);// ******VOLUME SIZE IN VOXELS ALSO CHANGES HERE********

		VoxelDimensions vdOld = vd;
		double colSize = vdOld.getColSize(false);
		double rowSize = vdOld.getRowSize(false);
		double sliceSize = vdOld.getSliceThickness(false);
		double oldColSize = colSize;
		double oldRowSize = rowSize;
		double oldSliceSize = sliceSize;

		//assumes orientations are e.g. LAI and PAL
		//assumes no issues with orientations like PAAA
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
		vdOld.setValues(vdNew, false);
	}

	/**
	 * Only when coordinateType has the bit with value 2 set are mm values converted: x is divided
	 * by voxel size and added to the origin index, y and z are divided and subtracted from it; y
	 * 10 mm at 2 mm voxels with origin y 50 gives 45. Otherwise the same object is returned.
	 */
	public Coordinate convertCoordinateToIndex(Coordinate coor, int coordinateType) {
		Coordinate origin = getOrigin();

		if ((coordinateType & 2) != 0) {
			return new Coordinate((coor.xDbl / orientation.getXSize()) + origin.xInt, origin.yInt - (coor.yDbl / orientation.getYSize()), origin.zInt - (coor.zDbl / orientation.getZSize()));
		} else {
			return coor;
		}
	}

	public double getTR() {
		return header.getVoxelDimensions().getTR();
	}

	public int getXDim() {
		return orientation.getXDim();
	}

	public int getYDim() {
		return orientation.getYDim();
	}

	public int getZDim() {
		return orientation.getZDim();
	}

	public double getXSize() {
		return orientation.getXSize();
	}

	public double getYSize() {
		return orientation.getYSize();
	}

	public double getZSize() {
		return orientation.getZSize();
	}

	public int getNumSlices() {
		return header.getImageDimensions().getSlices();
	}

	public void setImageOffset(int val) {
		header.getImageDimensions().setImageOffset(val);
	}

	/**
	 * The header origin is converted into this orientation's axes and returned in a new
	 * Coordinate, so callers may change it without touching the header.
	 */
	public Coordinate getOrigin() {
		Coordinate origin = new Coordinate();
		origin.setValues(orientation.convertCoordinate(header.getOrigin()));
		return origin;
	}

	public Coordinate getOriginOriginal() {
		Coordinate origin = new Coordinate();
		origin.setValues(orientation.convertCoordinate(header.getOriginOriginal()));
		return origin;
	}

	/**
	 * Copy of the header origin without conversion; makeTransformWorld builds the world matrix
	 * from this form.
	 */
	public Coordinate getOriginNative() {
		return new Coordinate(header.getOrigin());
	}

	public double getVoxelVolume() {
		return header.getVoxelDimensions().getVolume();
	}

	public double getAxialArea() {
		return header.getVoxelDimensions().getAxialArea();
	}

	public double getCoronalArea() {
		return header.getVoxelDimensions().getCoronalArea();
	}

	public double getSagittalArea() {
		return header.getVoxelDimensions().getSagittalArea();
	}

	/**
	 * These getters return clones, so a caller's edits never reach the header; setters here must
	 * be used for changes.
	 */
	public ImageType getImageType() {
		return (ImageType)header.getImageType().clone();
	}

	public ImageDimensions getImageDimensions() {
		return (ImageDimensions)header.getImageDimensions().clone();
	}

	public VoxelDimensions getVoxelDimensions() {
		return (VoxelDimensions)header.getVoxelDimensions().clone();
	}

	/**
	 * Derives a type code from the format header present, NIFTI first; writeFilesAs tests 3 and 1
	 * for its NIFTI and AVW paths. Returns 0 when none of the four is present.
	 */
	public int getHeaderType() {
		int headerType = 0;
		boolean isNIFTI = (header.getNIFTI() != null);
		boolean isAVW = (header.getAVW() != null);
		boolean isNEMA = (header.getNEMA() != null);
		boolean isDCM = (header.getDCM() != null);

		if (isNIFTI) {
			headerType = 3;
		} else if (isAVW) {
			headerType = 1;
		} else if (isNEMA) {
			headerType = 8;
		} else if (isDCM) {
			headerType = 16;
		}
		return headerType;
	}

	public Header getHeaderCopy() {
		return (Header)header.clone();
	}

	public ImageStats getImageStats() {
		return imageStats;
	}

	public ImageIntent getImageIntent() {
		return header.getImageIntent();
	}

	public URI[] getMultiImageFiles() {
		return header.getMultiImageFiles();
	}

	public URI getImageFile() {
		return header.getImageFile();
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.volume.ImageVolume#getImageFilename()
	 */
	public String getImageFilename() {
		return header.getImageFilename();
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.volume.ImageVolume#setImageFileName()
	 */
	public void setImageFileName(String string) {
		// Keeps the current directory and replaces only the file name; new File(URI) requires the
		// current image URI to be a file URI.
		header.setImageFile(new File(new File(header.getImageFile()).getParent(), string));
	}

	public double getImageMax() {
		return imageStats.getImageMax();
	}

	public double getImageMin() {
		return imageStats.getImageMin();
	}

	public double getDisplayMax() {
		return header.getDisplayMax();
	}

	public double getDisplayMin() {
		return header.getDisplayMin();
	}

	public void setDisplayValues(double max, double min) {
		header.setDisplayMaxMin(max, min);
	}

	public void findMaxMinWithinBounds(ImageBounds ib) {
		imageStats.doFindMaxMinFast(ib);
	}

	public void findMaxMinFast() {
		imageStats.doFindMaxMinFast(null);
	}

	public void findMaxMinWithinBounds(Object source, ImageBounds ib) {
		imageStats.findMaxMinFast(source, ib);
	}

	public void findMaxMin(Object source) {
		findMaxMin(source, false);
	}

	public void findMaxMin(Object source, boolean doTime) {
		imageStats.findMaxMinFast(source, doTime);
	}

	/**
	 * Sets the overlay window between 25% and 75% of the extreme: max 200 gives 150 for the
	 * maximum and 50 for the minimum, while with negative and min -80 the maximum becomes -60 and
	 * the minimum -20.
	 */
	public void findDisplayRangeOverlay(boolean negative) {
		double rangeMin = 0, rangeMax = 0;

		if (negative) {
			rangeMax = imageStats.getImageMin() - imageStats.getImageMin() * .25;
			rangeMin = imageStats.getImageMin() - imageStats.getImageMin() * .75;
		} else {
			rangeMax = imageStats.getImageMax() - imageStats.getImageMax() * .25;
			rangeMin = imageStats.getImageMax() - imageStats.getImageMax() * .75;
		}

		//round values unless all are between -1 and 1
		if (rangeMin < 1 && rangeMin > -1 && rangeMax < 1 && rangeMax > -1) {
			//allow for fractions
		} else {
			rangeMin = (int)Math.round(rangeMin);
			rangeMax = (int)Math.round(rangeMax);
		}

		// Equal bounds, such as those from an extreme of 0, leave the existing display range
		// untouched.
		if (rangeMax != rangeMin) {
			header.setDisplayMaxMin(rangeMax, rangeMin);
		}
	}

	/**
	 * Starts from the range imageStats proposes, rounds it unless it lies within (-1, 1), falls
	 * back to the full image range when both ends are 0 or max is not above min, then clamps into
	 * the image range. Example: 12.6..240.2 on an image spanning 0..200 becomes 13..200.
	 */
	public void findDisplayRange() {
		double range[] = imageStats.findDisplayRange();
		double rangeMin = range[0];
		double rangeMax = range[1];

		//round values unless all are between -1 and 1
		if ((rangeMin < 1 && rangeMin > -1) && (rangeMax < 1 && rangeMax > -1)) {
			//allow for fractions
		} else {
			rangeMin = (int)Math.round(rangeMin);
			rangeMax = (int)Math.round(rangeMax);
		}

		if (rangeMin == 0 && rangeMax == 0) {
			rangeMin = imageStats.getImageMin();
			rangeMax = imageStats.getImageMax();
		}

		if (!(rangeMax > rangeMin)) {
			rangeMin = imageStats.getImageMin();
			rangeMax = imageStats.getImageMax();
		}

		//adjust
		if (rangeMin < imageStats.getImageMin()) {
			rangeMin = imageStats.getImageMin();
		}

		if (rangeMax > imageStats.getImageMax()) {
			rangeMax = imageStats.getImageMax();
		}

		header.setDisplayMaxMin(rangeMax, rangeMin);
	}

	public void updateIndexTransform(int num, Matrix mat) {
		if (num >= 0 && num < 8) {
			indexTransforms[num].updateTransform(mat);
		}
	}

	public void updateWorldTransform(int num, Matrix mat) {
		if (num >= 0 && num < 8) {
			worldTransforms[num].updateTransform(mat);
		}
	}

	public void updateWorldTransform() {
		worldTransforms[0].updateTransform();
	}

	/**
	 * Copies the stats' max and min into the header; listeners are told only when a source is
	 * given, so a null source updates silently.
	 */
	public void updateMaxMin(Object source) {
		header.setImageMaxMin(imageStats.getImageMax(), imageStats.getImageMin());

		if (source != null) {
			notifyAllListenersOfRangeUpdate(source);
		}
	}

	/**
	 * Each calculate method first makes the caller imageStats' user, so results go to whichever
	 * ImageStatsUser called last.
	 */
	public void calculateAllSliceStats(ImageStatsUser aUser, int sliceDirection) {
		imageStats.setUser(aUser);
		imageStats.calculateAllSliceStats(sliceDirection);
	}

	public void calculateAllVolumeStats(ImageStatsUser aUser) {
		imageStats.setUser(aUser);
		imageStats.calculateAllVolumesStats();
	}

	public void calculateSliceStats(ImageStatsUser aUser, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, int slice, int sliceDirection) {
		imageStats.setUser(aUser);
		imageStats.calculateStats(xMin, xMax, yMin, yMax, zMin, zMax, slice, sliceDirection);
	}

	public void calculateVolumeStats(ImageStatsUser aUser) {
		imageStats.setUser(aUser);
		imageStats.calculateStats();
	}

	public void calculateTimeseriesStats(ImageStatsUser aUser) {
		imageStats.setUser(aUser);
		imageStats.calculateTimeseriesStats();
	}

	public void calculateStatsWithinAllROISlices(ImageStatsUser aUser, ByteBuffer aBuffer, byte roiID, int sliceDirection) {
		imageStats.setUser(aUser);
		imageStats.calculateAllROISliceStats(aBuffer, roiID, sliceDirection);
	}

	public void calculateStatsWithinAllROIVolumes(ImageStatsUser aUser, ByteBuffer aBuffer, byte roiID) {
		imageStats.setUser(aUser);
		imageStats.calculateAllROIVolumeStats(aBuffer, roiID);
	}

	public void calculateStatsWithinROISlice(ImageStatsUser aUser, ByteBuffer aBuffer, byte roiID, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, int slice, int sliceDirection) {
		imageStats.setUser(aUser);
		imageStats.calculateROIStats(aBuffer, roiID, xMin, xMax, yMin, yMax, zMin, zMax, slice, sliceDirection);
	}

	/**
	 * The flags choose the space: mm mode, only when not in world mode, scales the POI's integer
	 * position by the viewer voxel size; world mode converts the index through aUser and samples
	 * world coordinates; otherwise the index is sampled. POI x 10 with viewer size 2 reads mm 20.
	 */
	public double getPOIValue(POI poi, boolean isWorldMode, boolean isWorldTransformMode, boolean isIndexTransformMode, boolean isMMmode, boolean useMMmodeTransform, int transformNumMM, double xSizeViewer, double ySizeViewer, double zSizeViewer, VolumeUser aUser, int tLoc) {
		int xLoc = poi.getX();
		int yLoc = poi.getY();
		int zLoc = poi.getZ();

		if (!isWorldMode && isMMmode) {
			return getVoxelValueAtMM(xLoc * xSizeViewer, yLoc * ySizeViewer, zLoc * zSizeViewer, tLoc, useMMmodeTransform, transformNumMM);
		} else if (isWorldMode) {
			tempCoor.setValues(xLoc, yLoc, zLoc);
			aUser.convertIndexToWorldCoordinate(tempCoor);
			return getVoxelValueAtCoordinate(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, tLoc, isWorldTransformMode);
		} else {
			return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, isIndexTransformMode);
		}
	}

	public void calculateStatsAlongLOI(ImageStatsUser aUser, LOIShape aShape, String aDirection, int tLoc) {
		imageStats.setUser(aUser);
		imageStats.calculateLOIStats(aShape, aDirection, tLoc);
	}

	public void calculateTimeseriesStatsAlongLOI(ImageStatsUser aUser, LOIShape aShape, String aDirection) {
		imageStats.setUser(aUser);
		imageStats.calculateLOITimeseriesStats(aShape, aDirection);
	}

	public void calculateTimeseriesStatsInPOI(ImageStatsUser aUser, POI aPOI) {
		imageStats.setUser(aUser);
		imageStats.calculatePOITimeseriesStats(aPOI);
	}

	public void calculateStatsWithinROIVolume(ImageStatsUser aUser, ByteBuffer aBuffer, byte roiID) {
		imageStats.setUser(aUser);
		imageStats.calculateROIStats(aBuffer, roiID);
	}

	public void calculateStatsWithinROITimeseries(ImageStatsUser aUser, ByteBuffer aBuffer, byte roiID) {
		imageStats.setUser(aUser);
		imageStats.calculateROITimeseriesStats(aBuffer, roiID);
	}

	public String getOrientationDescription() {
		return orientation.getOrientationDescription();
	}

	public String getOrientationString() {
		return orientation.getOrientation();
	}

	public int getOrientationCertainty() {
		return header.getOrientationCertainty();
	}

	//replaces header and image with new empty instances, keeping the cleared work buffers
	public void preload() throws Exception {
		//create new header and image classes
		boolean headerCompression = header.isUsingCompression();

		// Compression settings survive the swap, the old work buffers are handed to the new Image
		// and each is cleared, and orientation, voxelValue and imageStats keep referring to the
		// old objects until a read rebuilds them.
		header.clear();
		header = null;
		header = new Header();
		header.setCompression(headerCompression);

		boolean imageCompression = image.isUsingCompression();
		ByteBuffer[] workBuffers = image.getWorkBuffers();

		image.clear();
		image = null;
		image = new Image();
		image.setUser(this);
		image.setCompression(imageCompression);
		image.setBuffers(workBuffers);

		//clear buffers
		if (workBuffers != null) {
			for (int ctr = 0; ctr < workBuffers.length; ctr++) {
				image.clearBuffer(workBuffers[ctr]);
			}
		}

		System.gc();
	}

	/**
	 * Rereads header and image into the existing objects, rebuilds the helpers and gives each
	 * transform the new orientation and voxelValue. Any plugin readable header marks the volume as
	 * not overwritable. It ends by calling user.volumeReloaded, so a user is required.
	 */
	public void reload(URI headerFile) throws Exception {
		File tempDir = null;

		if (user != null) {
			tempDir = user.getTempDir();
		}

		header.readFile(headerFile, tempDir);
		cannotBeOverwritten = false;

		if (header.getReadable() != null) {
			cannotBeOverwritten = true;
		}

		image.readFile(header, header.getImageFile());

		//fix variable spacing
		if (header.isVariableSliceSpacing()) {
			image.fixVariableSpacing(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageRange(), header.getSliceSpacing(), Header.convertSliceSpacingToRatios(header.getSliceSpacing(), header.getImageDimensions().getSlices()));
		}

		volumeSizeVoxels = header.getVolumeSizeVoxels();
		buildVolume();

		for (int ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (indexTransforms[ctr] != null) {
				indexTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
			}
		}

		for (int ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (worldTransforms[ctr] != null) {
				worldTransforms[ctr].updateOrientationContingentInfo(orientation, voxelValue);
			}
		}

		// A header whose stored maximum is not above its minimum, such as both 0, triggers a scan
		// of the data for real extremes.
		if (getImageMax() <= getImageMin()) {
			findMaxMinFast();
		}

		user.volumeReloaded(true);
	}

	/**
	 * Builds a name from aFile's name up to its first dot plus ext, in the user's temp directory
	 * under user.home, or beside aFile when no user is set. With a user on an unlisted OS dir
	 * stays null and the name resolves against the working directory. Clashes get _2, _3 suffixes:
	 * 'brain.nii' with '.cat' gives 'brain.cat', then 'brain_2.cat'.
	 */
	public File makeTempFile(File aFile, String ext) {
		File returnFile = null;

		if (aFile != null) {
			String aFileName = aFile.getName();
			File dir = null;

			if (user != null) {
				if (isMac) {
					dir = new File(System.getProperty("user.home", "") + user.getTempDir(true, false, false));
				} else if (isWindows) {
					dir = new File(System.getProperty("user.home", "") + user.getTempDir(false, true, false));
				} else if (isUnix) {
					dir = new File(System.getProperty("user.home", "") + user.getTempDir(false, false, true));
				}
			} else {
				dir = new File(aFile.getAbsoluteFile().getParent());
			}

			if (aFileName.indexOf(".") != -1) {
				returnFile = new File(dir, aFileName.substring(0, aFileName.indexOf(".")) + ext);
			} else {
				returnFile = new File(dir, aFileName + ext);
			}

			int ctr = 2;

			while (returnFile.exists()) {
				if (aFileName.indexOf(".") != -1) {
					returnFile = new File(dir, aFileName.substring(0, aFileName.indexOf(".")) + "_" + ctr + ext);
				} else {
					returnFile = new File(dir, aFileName + "_" + ctr + ext);
				}

				ctr++;
			}
		}

		return returnFile;
	}

	/**
	 * For loadable header types the header is replaced by a fresh one read from headerFile with
	 * the same compression and ASCII settings, and an invalid result throws before the image is
	 * touched; other types keep their header. The image then reverts from the header's image file.
	 */
	public void revertToSaved(File headerFile) throws Exception {
		if (header.hasLoadableHeaderType()) {
			//create new header class
			boolean headerCompression = header.isUsingCompression();
			boolean headerASCII = header.isUsingASCII();

			header.clear();
			header = null;

			header = new Header();
			header.setCompression(headerCompression);
			header.setASCII(headerASCII);
			header.readFile(headerFile);

			if (!header.isValid()) { throw new Exception("Invalid Header"); }

			//update image file
			if (header.isMultiFileFormat()) {
				header.setImageFile(header.getMultiImageFiles()[0]);
				header.getImageDimensions().setImageOffset(0);
				cannotBeOverwritten = true;
			}
		}

		image.revertToSaved(header, header.getImageFile());
	}

	public File readFiles(File headerFile) throws InvalidHeaderException, Exception {
		return new File(readFiles(headerFile.toURI()));
	}

	/**
	 * Returns the URI that header.readFile reports, not the argument, and passes that same URI on
	 * to doReadFiles.
	 */
	public URI readFiles(URI headerFile) throws InvalidHeaderException, Exception {
		File tempDir = null;

		if (user != null) {
			tempDir = user.getTempDir();
		}

		URI readFile = header.readFile(headerFile, tempDir);

		doReadFiles(readFile);

		return readFile;
	}

	/**
	 * Reads only the header; no image data is loaded and buildVolume does not run.
	 */
	public URI readHeader(URI headerFile) throws InvalidHeaderException, Exception {
		File tempDir = null;

		if (user != null) {
			tempDir = user.getTempDir();
		}

		URI readFile = header.readFile(headerFile, tempDir);

		return readFile;
	}

	/**
	 * The header is built from the DICOM objects first, then validated and loaded like any other
	 * header.
	 */
	public void readDICOM(DICOM[] dicoms, File headerFile) throws Exception {
		header.createFromDICOMHeaders(dicoms, headerFile);
		doReadFiles(headerFile.toURI());
	}

	public void readDICOMFiles(File[] dicoms) throws Exception {
		header.readDICOMFiles(dicoms, true);
		doReadFiles(dicoms[0].toURI());
	}

	/**
	 * Validates the header, then picks the data source: buffers already held by a plugin header or
	 * a DCMDCMTK header, else the image file. Multi-file, non-writable plugin and DICOM inputs set
	 * cannotBeOverwritten. Variable slice spacing must match across timepoints and is passed to
	 * fixVariableSpacing with ratios. It ends in buildVolume and never uses headerFile.
	 */
	public void doReadFiles(URI headerFile) throws InvalidHeaderException, Exception {
		StringBuffer buf = new StringBuffer();

		//valid header check
		if (!header.isValid(buf)) { throw new InvalidHeaderException(buf.toString()); }

		if (header.getImageType().getNumBytesPerVoxel() == 8 && user != null) {
			user.showWarningDialog("This is a 64-bit image.  Internal data storage\nis 32-bit.  Some precision may be lost.", "Warning");
		}

		// The first file of the set becomes the image file and its data is read from offset 0.
		if (header.isMultiFileFormat()) {
			//update image file
			header.setImageFile(header.getMultiImageFiles()[0]);
			header.getImageDimensions().setImageOffset(0);
			cannotBeOverwritten = true;
		}

		ByteBuffer buffers[] = null;

		if (header.getReadable() != null) {
			//set can be overwrite
			if (!(header.getReadable() instanceof WritableHeader)) {
				cannotBeOverwritten = true;
			}

			if (header.getReadable().getImage() != null) {
				buffers = new ByteBuffer[] {header.getReadable().getImage()};
			}
		}

		if (header.getDCM() != null) {
			cannotBeOverwritten = true;

			DCM dcm = header.getDCM();

			if (dcm instanceof DCMDCMTK) {
				DCMDCMTK dcmdcmtk = (DCMDCMTK)dcm;
				buffers = dcmdcmtk.getBuffers();
			}
		}

		if (header.getNIFTI() != null) {
			//keep the NIFTI extension
			extension = header.getNIFTI().getExtension();
		}

		if (buffers != null) {
			image.setBuffers(buffers);
		} else {
			image.readFile(header, header.getImageFile());
		}

		//fix variable spacing
		if (header.isVariableSliceSpacing()) {
			if (!Header.checkSliceSpacingAcrossTimepoints(header.getSliceSpacing(), header.getImageDimensions().getSlices(), header.getImageDimensions().getTimepoints())) { throw new InvalidHeaderException("Slice spacing varies across timepoints."); }
			image.fixVariableSpacing(header.getImageDimensions(), header.getVoxelDimensions(), header.getImageRange(), header.getSliceSpacing(), Header.convertSliceSpacingToRatios(header.getSliceSpacing(), header.getImageDimensions().getSlices()));
		}

		volumeSizeVoxels = header.getVolumeSizeVoxels();
		buildVolume();
	}

	/**
	 * Reorders the sense characters into X, Y, Z order: for 'ZXY-++', X sits at index 1, giving
	 * '+', Y '+', Z '-', hence 'XYZ++-'. The matrix built from that, the native origin and the
	 * voxel sizes is inverted before use by the new worldTransform.
	 */
	public void makeTransformWorld() {
		String string = orientation.getOrientation();
		String xyz = string.substring(0, 3).toUpperCase();
		String sense = string.substring(3);
		int xIndex = xyz.indexOf("X");
		int yIndex = xyz.indexOf("Y");
		int zIndex = xyz.indexOf("Z");
		char senseChars[] = sense.toCharArray();
		String orientWorldMat = "XYZ" + senseChars[xIndex] + senseChars[yIndex] + senseChars[zIndex];

		Coordinate origin = getOriginNative();
		Matrix worldMat = new Matrix(Orientation.convertNEMAToNiftiSForm(orientWorldMat, origin.xDbl, origin.yDbl, origin.zDbl, orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));
		worldTransform = new Transform(this, worldMat.inverse(), "World Coordinates", 1, voxelValue, orientation, header.getVoxelDimensions(), header.getImageDimensions());
	}

	//regenerate world transform with new origin
	public void setOrigin(Coordinate coor) {
		// The caller's coordinate is in this orientation's axes and is converted back into the
		// header layout before storing; the world matrix is then rebuilt as in makeTransformWorld
		// and updated in place, index transforms refresh their world matrices, and the header
		// becomes dirty.
		Coordinate origin = header.getOrigin();
		origin.setValues(orientation.convertCoordinateInverse(coor));

		String string = orientation.getOrientation();
		String xyz = string.substring(0, 3).toUpperCase();
		String sense = string.substring(3);
		int xIndex = xyz.indexOf("X");
		int yIndex = xyz.indexOf("Y");
		int zIndex = xyz.indexOf("Z");
		char senseChars[] = sense.toCharArray();
		String orientWorldMat = "XYZ" + senseChars[xIndex] + senseChars[yIndex] + senseChars[zIndex];
		Matrix worldMat = new Matrix(Orientation.convertNEMAToNiftiSForm(orientWorldMat, origin.xDbl, origin.yDbl, origin.zDbl, orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));
		worldTransform.updateTransform(worldMat.inverse());

		//don't update label type such as POP
		for (int ctr = 0; ctr < indexTransforms.length; ctr++) {
			if (indexTransforms[ctr] != null) {
				indexTransforms[ctr].updateWorldMat();
			}
		}

		headerIsDirty = true;
	}

	/**
	 * X keeps its sign while Y and Z are inverted: 'XYZ+--' becomes 'XYZ+++' and 'XYZ-++' becomes
	 * 'XYZ---'. The origin is (0,0,0) converted by the orientation, and the matrix is inverted for
	 * mmTransform.
	 */
	public void makeTransformMM() {
		String string = orientation.getOrientation();
		String xyz = string.substring(0, 3).toUpperCase();
		String sense = string.substring(3);
		int xIndex = xyz.indexOf("X");
		int yIndex = xyz.indexOf("Y");
		int zIndex = xyz.indexOf("Z");
		boolean xFlip = sense.charAt(xIndex) == '+';
		boolean yFlip = sense.charAt(yIndex) == '-';
		boolean zFlip = sense.charAt(zIndex) == '-';
		String senseNew = (xFlip ? "+" : "-") + (yFlip ? "+" : "-") + (zFlip ? "+" : "-");
		String orientNew = "XYZ" + senseNew;
		Coordinate mmOrigin = new Coordinate(0.0, 0.0, 0.0);

		mmOrigin = orientation.convertCoordinate(mmOrigin);

		Matrix mmMat = new Matrix(Orientation.convertNEMAToNiftiSForm(orientNew, mmOrigin.xDbl, mmOrigin.yDbl, mmOrigin.zDbl, orientation.getXSize(), orientation.getYSize(), orientation.getZSize()));
		mmTransform = new Transform(this, mmMat.inverse(), "MM Coordinates", 1, voxelValue, orientation, header.getVoxelDimensions(), header.getImageDimensions());
	}

	/**
	 * Recreates orientation, voxelValue and imageStats from the current header and image, in that
	 * order because each takes the one before. It applies mosaic layout, variable volume timing
	 * and the header's stored min and max, rebuilds the world and mm transforms, and adds an
	 * identity index transform only when slot 0 is empty, so an existing transform survives a
	 * reload.
	 */
	private void buildVolume() {
		orientation = new Orientation(header.getOrientationString(), header.getImageDimensions(), header.getVoxelDimensions(), header.getOrigin());

		if (header.isMosaic()) {
			DCM dcm = header.getDCM();

			if (dcm != null) {
				orientation.setMosaic(dcm.getMosaicWidth(), dcm.getMosaicHeight(), dcm.getMosaicRows(), dcm.getMosaicCols());
			}
		}

		//update header orientation in case it is blank or has three axes and needs to be two
		header.setOrientation(orientation.getOrientation());

		//set appropriate class
		voxelValue = new VoxelValue(header.getImageRange(), image, header.getImageType(), header.getImageDimensions(), header.getVoxelDimensions(), orientation);

		//variable timing
		if (header.isVariableVolumeTiming()) {
			voxelValue.setCumulativeTimes(header.getCumulativeTimes());
			voxelValue.setVolumeTimes(header.getVolumeTiming());
		}

		imageStats = new ImageStats(this, orientation, header.getImageMin(), header.getImageMax());

		makeTransformWorld();
		makeTransformMM();

		// Existing transforms keep their old orientation data here; reload and
		// imageRevertedToSaved update them after this returns.
		if (indexTransforms[0] == null) {
			addNewTransform(new Matrix(AddEditTransformPanel.IDENTITY), 0, "", 0, null);
		}
	}

	/**
	 * NIFTI qform code 4 or 3 gives an atlas name, and the sform code is checked only when qform
	 * gave none; a non-NIFTI header or any other code gives null.
	 */
	public String getAtlasType() {
		String string = null;
		NIFTI nifti = header.getNIFTI();

		if (nifti != null) {
			int val = nifti.getQFormCode();

			if (val == 4) {
				string = "MNI";
			} else if (val == 3) {
				string = "Talairach";
			}

			if (string == null) {
				val = nifti.getSFormCode();

				if (val == 4) {
					string = "MNI";
				} else if (val == 3) {
					string = "Talairach";
				}
			}
		}

		return string;
	}

	/**
	 * Returns 0 when slot 0 is empty. Otherwise, with no NIFTI, no second slot or an empty one it
	 * returns 1; else 1 when the qform code is above the sform code, 2 when sform is positive and
	 * at least qform, and 0 when both are 0. With one slot, a filled slot 0 always gives 1.
	 */
	public int getInitialWorldTransformIndex() {
		NIFTI nifti = header.getNIFTI();
		int returnCode = 0;

		if (worldTransforms[0] != null) {
			//no additional transforms
			if (nifti == null || worldTransforms.length < 2 || worldTransforms[1] == null) {
				returnCode = 1;
			} else {
				int sFormCode = nifti.getSFormCode();
				int qFormCode = nifti.getQFormCode();

				if (qFormCode > 0 && qFormCode > sFormCode) {
					returnCode = 1;
				} else if (sFormCode > 0 && sFormCode >= qFormCode) {
					returnCode = 2;
				}
			}
		}

		return returnCode;
	}

	public String getFormatSpecificInfo(int sliceNum) {
		return header.toString(sliceNum);
	}

	public String getFormatSpecificInfo() {
		return header.toString();
	}

	public String getHeaderDescriptiveData(int sliceNum) {
		return header.getAllDescriptiveData(sliceNum);
	}

	public String getAllImageID(int sliceNum) {
		return header.getAllImageID(sliceNum);
	}

	public String getAllImageTime(int sliceNum) {
		return header.getAllImageTime(sliceNum);
	}

	public String getImageDescription(int sliceNum) {
		return header.getImageDescription(sliceNum);
	}

	public void setImageDescription(String text) {
		header.setImageDescription(text);
		headerIsDirty = true;
	}

	public ImageDescription getImageDescription() {
		return (ImageDescription)header.getImageDescription().clone();
	}

	public ImageRange getImageRange() {
		return (ImageRange)header.getImageRange().clone();
	}

	public void updateTransform(int index, double mat[][]) {
	}

	/**
	 * Packs non-null index transforms, then world ones, into an array of exactly the counted size,
	 * or null when there are none; since both arrays are one object, a filled slot 0 is counted
	 * and listed twice.
	 */
	public ImageTransform[] getAllImageTransforms() {
		int ctr;
		int allCtr;
		int numTransforms = getNumIndexTransforms() + getNumWorldTransforms();

		if (numTransforms == 0) { return null; }

		ImageTransform allTransforms[] = new ImageTransform[numTransforms];
		allCtr = 0;

		for (ctr = 0; ctr < MAX_NUM_TRANSFORMS && allCtr < numTransforms; ctr++) {
			if (getIndexImageTransform(ctr) != null) {
				allTransforms[allCtr++] = getIndexImageTransform(ctr);
			}
		}

		for (ctr = 0; ctr < MAX_NUM_TRANSFORMS && allCtr < numTransforms; ctr++) {
			if (getWorldImageTransform(ctr) != null) {
				allTransforms[allCtr++] = getWorldImageTransform(ctr);
			}
		}

		return allTransforms;
	}

	public ImageTransform getIndexImageTransform(int num) {
		return getIndexTransform(num);
	}

	public ImageTransform getWorldImageTransform(int num) {
		return getWorldTransform(num);
	}

	/**
	 * Returns slot 0 whatever num is.
	 */
	public Transform getIndexTransform(int num) {
		return indexTransforms[0];
	}

	/**
	 * Compares by identity; both modes search the same shared array, and -1 means the transform is
	 * not held.
	 */
	public int getTransformIndex(Transform aTransform, boolean isWorldMode) {
		int ctr;

		if (isWorldMode) {
			for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
				if (worldTransforms[ctr] == aTransform) { return ctr; }
			}
		} else {
			for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
				if (indexTransforms[ctr] == aTransform) { return ctr; }
			}
		}

		return -1;
	}

	public Transform getWorldTransform(int num) {
		if (num >= 0 && num < MAX_NUM_TRANSFORMS) { return worldTransforms[num]; }
		return null;
	}

	/**
	 * Both this and setCurrentWorldTransform write the same field, and the modulo keeps the value
	 * below the slot count.
	 */
	public void setCurrentIndexTransform(int num) {
		currentIndexTransform = (num % MAX_NUM_TRANSFORMS);
	}

	public void setCurrentWorldTransform(int num) {
		currentIndexTransform = (num % MAX_NUM_TRANSFORMS);
	}

	public int getCurrentIndexTransformIndex() {
		return currentIndexTransform;
	}

	public int getCurrentWorldTransformIndex() {
		return currentIndexTransform;
	}

	public int getNumTransforms(boolean isWorldMode) {
		return (isWorldMode ? getNumWorldTransforms() : getNumIndexTransforms());
	}

	public int getNumIndexTransforms() {
		int ctr;
		int count = 0;

		for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (indexTransforms[ctr] != null) {
				count++;
			}
		}

		return count;
	}

	public int getNumWorldTransforms() {
		int ctr;
		int count = 0;

		for (ctr = 0; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (worldTransforms[ctr] != null) {
				count++;
			}
		}

		return count;
	}

	public int addTransform(File transformFile) {
		return addTransformText(transformFile);
	}

	/**
	 * Clears the slot and shifts later slots down in one pass, keeping filled slots packed at the
	 * front; addNewTransform relies on this by using the count as the next free index.
	 */
	public void removeIndexTransform(int index) {
		int ctr;

		indexTransforms[index] = null;

		for (ctr = 1; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (indexTransforms[ctr - 1] == null) {
				indexTransforms[ctr - 1] = indexTransforms[ctr];
				indexTransforms[ctr] = null;
			}
		}
	}

	public void removeCurrentIndexTransform() {
		removeIndexTransform(currentIndexTransform);
	}

	public void removeWorldTransform(int index) {
		int ctr;

		worldTransforms[index] = null;

		for (ctr = 1; ctr < MAX_NUM_TRANSFORMS; ctr++) {
			if (worldTransforms[ctr - 1] == null) {
				worldTransforms[ctr - 1] = worldTransforms[ctr];
				worldTransforms[ctr] = null;
			}
		}
	}

	public void removeCurrentWorldTransform() {
		removeWorldTransform(currentIndexTransform);
	}

	/**
	 * The range check against the count works only because slots stay packed from index 0.
	 */
	public String getIndexTransformText(int num) {
		if (num >= 0 && num < getNumIndexTransforms()) { return indexTransforms[num].getAsText(); }
		return null;
	}

	public String getWorldTransformText(int num) {
		if (num >= 0 && num < getNumWorldTransforms()) { return worldTransforms[num].getAsText(); }
		return null;
	}

	public boolean hasWorldTransform() {
		return worldTransforms[0] != null;
	}

	public boolean hasIndexTransform() {
		return indexTransforms[0] != null;
	}

	//converts a coordinate transform to an index transform about the chosen center
	public double[][] convertFromCoordinateTransform(double mat[][], boolean useOrigin, boolean useCurrent, Object obj) {
		// Builds sizeInverse*centerInverse*mat*center*size: index coordinates become mm, the
		// chosen center is moved to the origin, mat is applied, and the result is moved back and
		// returned to index units. The center is the origin, the Coordinate passed in obj when
		// useCurrent, or the middle by integer division, so xDim 65 gives 32.
		int xDim = getXDim();
		int yDim = getYDim();
		int zDim = getZDim();
		double xSize = getXSize();
		double ySize = getYSize();
		double zSize = getZSize();
		int axialPos;
		int coronalPos;
		int sagittalPos;

		if (useOrigin) {
			Coordinate origin = getOrigin();

			//get sagittal, coronal, and axial slice centers
			axialPos = (int)Math.round(origin.zDbl);
			coronalPos = (int)Math.round(origin.yDbl);
			sagittalPos = (int)Math.round(origin.xDbl);
		} else if (useCurrent) {
			Coordinate coor = (Coordinate)obj;

			//get sagittal, coronal, and axial slice centers
			axialPos = (int)Math.round(coor.zDbl);
			coronalPos = (int)Math.round(coor.yDbl);
			sagittalPos = (int)Math.round(coor.xDbl);
		} else {
			//get sagittal, coronal, and axial slice centers
			axialPos = zDim / 2;
			coronalPos = yDim / 2;
			sagittalPos = xDim / 2;
		}

		//form center matrix and inverse
		//identity matrix
		double center[][] = new double[4][4];
		double centerInverse[][] = new double[4][4];
		double centerRow0[] = center[0], centerRow1[] = center[1], centerRow2[] = center[2];

		center[3][3] = 1;
		centerRow2[2] = 1;
		centerRow1[1] = 1;
		centerRow0[0] = 1;

		//set center variable translation parts to move origin to slice indices
		center[0][3] = -1 * sagittalPos * xSize;
		center[1][3] = -1 * coronalPos * ySize;
		center[2][3] = -1 * axialPos * zSize;

		//form center matrix and inverse
		//identity matrix
		double centerInvRow0[] = centerInverse[0], centerInvRow1[] = centerInverse[1], centerInvRow2[] = centerInverse[2];

		centerInverse[3][3] = 1;
		centerInvRow2[2] = 1;
		centerInvRow1[1] = 1;
		centerInvRow0[0] = 1;

		//set center variable translation parts to move origin to slice indices
		centerInverse[0][3] = sagittalPos * xSize;
		centerInverse[1][3] = coronalPos * ySize;
		centerInverse[2][3] = axialPos * zSize;

		//form size matrix and inverse
		double size[][] = new double[4][4];
		double sizeInverse[][] = new double[4][4];

		size[0][0] = xSize;
		size[1][1] = ySize;
		size[2][2] = zSize;
		size[3][3] = 1;

		sizeInverse[0][0] = 1.0 / xSize;
		sizeInverse[1][1] = 1.0 / ySize;
		sizeInverse[2][2] = 1.0 / zSize;
		sizeInverse[3][3] = 1;

		//multiply: sizeInverse*centerInverse*transform*center*size
		double transformTemp[][] = new double[4][4];
		double transformTemp2[][] = new double[4][4];
		double finalTransform[][] = new double[4][4];
		int ctrOut;
		int ctrIn;

		//sizeInv*centerInv
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp[ctrOut][ctrIn] = (sizeInverse[ctrOut][0] * centerInverse[0][ctrIn] + sizeInverse[ctrOut][1] * centerInverse[1][ctrIn] + sizeInverse[ctrOut][2] * centerInverse[2][ctrIn] + sizeInverse[ctrOut][3] * centerInverse[3][ctrIn]);
			}
		}

		//(sizeInv*centerInv)*mat
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp2[ctrOut][ctrIn] = (transformTemp[ctrOut][0] * mat[0][ctrIn] + transformTemp[ctrOut][1] * mat[1][ctrIn] + transformTemp[ctrOut][2] * mat[2][ctrIn] + transformTemp[ctrOut][3] * mat[3][ctrIn]);
			}
		}

		//(sizeInv*centerInv*mat)*center
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp[ctrOut][ctrIn] = (transformTemp2[ctrOut][0] * center[0][ctrIn] + transformTemp2[ctrOut][1] * center[1][ctrIn] + transformTemp2[ctrOut][2] * center[2][ctrIn] + transformTemp2[ctrOut][3] * center[3][ctrIn]);
			}
		}

		//(sizeInv*centerInv*mat*center)*size
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				finalTransform[ctrOut][ctrIn] = (transformTemp[ctrOut][0] * size[0][ctrIn] + transformTemp[ctrOut][1] * size[1][ctrIn] + transformTemp[ctrOut][2] * size[2][ctrIn] + transformTemp[ctrOut][3] * size[3][ctrIn]);
			}
		}

		return finalTransform;
	}

	//converts a transform to index space: sizeInverse*transform*size
	public double[][] convertToIndexTransform(double mat[][]) {
		// Conjugates mat by the voxel-size diagonal: with x size 2 an mm translation of 10 becomes
		// 5 index units, and rotation entries are scaled by the ratio of the two axes' sizes.
		double xSize = getXSize();
		double ySize = getYSize();
		double zSize = getZSize();
		double size[][] = new double[4][4];
		double sizeInverse[][] = new double[4][4];

		//set size matrix
		size[0][0] = xSize;
		size[1][1] = ySize;
		size[2][2] = zSize;
		size[3][3] = 1;

		//set sizeInverse matrix
		sizeInverse[0][0] = 1.0 / xSize;
		sizeInverse[1][1] = 1.0 / ySize;
		sizeInverse[2][2] = 1.0 / zSize;
		sizeInverse[3][3] = 1;

		//multiply: sizeInverse*transform*size
		double transformTemp[][] = new double[4][4];
		double finalTransform[][] = new double[4][4];
		int ctrOut;
		int ctrIn;

		//sizeInv*mat
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp[ctrOut][ctrIn] = (sizeInverse[ctrOut][0] * mat[0][ctrIn] + sizeInverse[ctrOut][1] * mat[1][ctrIn] + sizeInverse[ctrOut][2] * mat[2][ctrIn] + sizeInverse[ctrOut][3] * mat[3][ctrIn]);
			}
		}

		//(sizeInv*mat*size)
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				finalTransform[ctrOut][ctrIn] = (transformTemp[ctrOut][0] * size[0][ctrIn] + transformTemp[ctrOut][1] * size[1][ctrIn] + transformTemp[ctrOut][2] * size[2][ctrIn] + transformTemp[ctrOut][3] * size[3][ctrIn]);
			}
		}

		return finalTransform;
	}

	//converts an index transform about the image center to a coordinate transform
	public double[][] convertToCoordinateTransform(double mat[][]) {
		// Builds size*center*mat*centerInverse*sizeInverse about the image middle found by integer
		// division of each dimension.
		int xDim = getXDim();
		int yDim = getYDim();
		int zDim = getZDim();
		double xSize = getXSize();
		double ySize = getYSize();
		double zSize = getZSize();
		int axialPos;
		int coronalPos;
		int sagittalPos;

		//get sagittal, coronal, and axial slice centers
		axialPos = zDim / 2;
		coronalPos = yDim / 2;
		sagittalPos = xDim / 2;

		//form center matrix and inverse
		//identity matrix
		double center[][] = new double[4][4];
		double centerInverse[][] = new double[4][4];
		double centerRow0[] = center[0], centerRow1[] = center[1], centerRow2[] = center[2];

		center[3][3] = 1;
		centerRow2[2] = 1;
		centerRow1[1] = 1;
		centerRow0[0] = 1;

		//set center variable translation parts to move origin to slice indices
		center[0][3] = -1 * sagittalPos * xSize;
		center[1][3] = -1 * coronalPos * ySize;
		center[2][3] = -1 * axialPos * zSize;

		//form center matrix and inverse
		//identity matrix
		double centerInvRow0[] = centerInverse[0], centerInvRow1[] = centerInverse[1], centerInvRow2[] = centerInverse[2];

		centerInverse[3][3] = 1;
		centerInvRow2[2] = 1;
		centerInvRow1[1] = 1;
		centerInvRow0[0] = 1;

		//set center variable translation parts to move origin to slice indices
		centerInverse[0][3] = sagittalPos * xSize;
		centerInverse[1][3] = coronalPos * ySize;
		centerInverse[2][3] = axialPos * zSize;

		//form size matrix and inverse
		double size[][] = new double[4][4];
		double sizeInverse[][] = new double[4][4];

		size[0][0] = xSize;
		size[1][1] = ySize;
		size[2][2] = zSize;
		size[3][3] = 1;

		sizeInverse[0][0] = 1.0 / xSize;
		sizeInverse[1][1] = 1.0 / ySize;
		sizeInverse[2][2] = 1.0 / zSize;
		sizeInverse[3][3] = 1;

		//multiply: size*center*transform*centerInverse*sizeInverse
		double transformTemp[][] = new double[4][4];
		double transformTemp2[][] = new double[4][4];
		double finalTransform[][] = new double[4][4];
		int ctrOut;
		int ctrIn;

		//size*center
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp[ctrOut][ctrIn] = (size[ctrOut][0] * center[0][ctrIn] + size[ctrOut][1] * center[1][ctrIn] + size[ctrOut][2] * center[2][ctrIn] + size[ctrOut][3] * center[3][ctrIn]);
			}
		}

		//(size*center)*mat
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp2[ctrOut][ctrIn] = (transformTemp[ctrOut][0] * mat[0][ctrIn] + transformTemp[ctrOut][1] * mat[1][ctrIn] + transformTemp[ctrOut][2] * mat[2][ctrIn] + transformTemp[ctrOut][3] * mat[3][ctrIn]);
			}
		}

		//(size*center*mat)*centerInv
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				transformTemp[ctrOut][ctrIn] = (transformTemp2[ctrOut][0] * centerInverse[0][ctrIn] + transformTemp2[ctrOut][1] * centerInverse[1][ctrIn] + transformTemp2[ctrOut][2] * centerInverse[2][ctrIn] + transformTemp2[ctrOut][3] * centerInverse[3][ctrIn]);
			}
		}

		//(size*center*mat*centerInv)*sizeInv
		for (ctrOut = 0; ctrOut < 4; ctrOut++) {
			for (ctrIn = 0; ctrIn < 4; ctrIn++) {
				finalTransform[ctrOut][ctrIn] = (transformTemp[ctrOut][0] * sizeInverse[0][ctrIn] + transformTemp[ctrOut][1] * sizeInverse[1][ctrIn] + transformTemp[ctrOut][2] * sizeInverse[2][ctrIn] + transformTemp[ctrOut][3] * sizeInverse[3][ctrIn]);
			}
		}

		return finalTransform;
	}

	public void loadTransform(double mat[][], int type, String name) {
		loadTransform(new Matrix(mat), type, name, 0, null);
	}

	public void loadTransform(double mat[][], int type, String name, int preferredOrigin, Coordinate coor) {
		loadTransform(new Matrix(mat), type, name, preferredOrigin, coor);
	}

	public void loadTransform(Matrix mat, int type, String name) {
		loadTransform(mat, type, name, 0, null);
	}

	/**
	 * Type 0 stores a new index transform at the first free slot, which equals the count because
	 * slots are packed; any other type stores a world transform. The stored matrix is the inverse
	 * of mat. With every slot full the assignment throws ArrayIndexOutOfBoundsException.
	 */
	public void addNewTransform(Matrix mat, int type, String name, int preferredOrigin, Coordinate coor) {
		int index;

		if (type == 0) {
			index = getNumIndexTransforms();
			indexTransforms[index] = new Transform(this, mat.inverse(), name, type, voxelValue, orientation, header.getVoxelDimensions(), header.getImageDimensions());
			indexTransforms[index].setPreferredLabelType(0);
			indexTransforms[index].setPreferredPointOfRotation(preferredOrigin);

			if (coor != null) {
				indexTransforms[index].setPreferredPointOfRotationCoordinate(coor.xDbl, coor.yDbl, coor.zDbl);
			}
		} else {
			index = getNumWorldTransforms();
			worldTransforms[index] = new Transform(this, mat.inverse(), name, type, voxelValue, orientation, header.getVoxelDimensions(), header.getImageDimensions());
			worldTransforms[index].setPreferredLabelType(4);
		}
	}

	/**
	 * Whatever type is given, replaces the matrix of index slot 0 with the inverse of mat; slot 0
	 * must already exist, which buildVolume ensures.
	 */
	public void loadTransform(Matrix mat, int type, String name, int preferredOrigin, Coordinate coor) {
		indexTransforms[0].updateTransform(mat.inverse());

		//set label type
		indexTransforms[0].setPreferredLabelType(0);
		indexTransforms[0].setPreferredPointOfRotation(preferredOrigin);

		if (coor != null) {
			indexTransforms[0].setPreferredPointOfRotationCoordinate(coor.xDbl, coor.yDbl, coor.zDbl);
		}
	}

	/**
	 * Converts an FSL-style matrix into slot 0's index transform: it inverts it, places it between
	 * this image's and the reference's unit-size orientation matrices, reads axis flips from the
	 * signs of the diagonal, and multiplies by a flip matrix translated by the dimension along
	 * flipped axes. Jama's print writes each step to standard output.
	 */
	public void loadFSLTransform(Matrix fslMat, String refOrientation, double refX, double refY, double refZ) {
		//invert FSL matrix
		fslMat = fslMat.inverse();

		Matrix transMat = new Matrix(fslMat.getArrayCopy());
		transMat.print(4, 4);

		//orientation matrix of this image
		String orientString = getOrientationString();
		double[][] mat = Orientation.convertNEMAToNiftiSForm2(orientString, 0, 0, 0, 1, 1, 1);
		Matrix orientMat = new Matrix(mat);
		orientMat.print(4, 4);

		//orientation matrix of the reference image
		String refOrientString = refOrientation;
		double[][] refOrientArray = Orientation.convertNEMAToNiftiSForm2(refOrientString, 0, 0, 0, 1, 1, 1);
		Matrix orientMat2 = new Matrix(refOrientArray);
		orientMat2.print(4, 4);

		//orientation*transform*reference orientation
		Matrix resultMat = orientMat.times(transMat).times(orientMat2);
		double[][] resultMatArray = resultMat.getArray();
		resultMat.print(4, 4);

		//determine the flips from the diagonal of the result
		String resultOrientString = "XYZ";
		boolean xFlip = (resultMatArray[0][0] < 0 ? true : false);
		boolean yFlip = (resultMatArray[1][1] < 0 ? true : false);
		boolean zFlip = (resultMatArray[2][2] < 0 ? true : false);
		resultOrientString = resultOrientString + (xFlip ? "-" : "+");
		resultOrientString = resultOrientString + (yFlip ? "-" : "+");
		resultOrientString = resultOrientString + (zFlip ? "-" : "+");

		//inversion matrix, translated by the image dimension along flipped axes
		double[][] resultOrientArray = Orientation.convertNEMAToNiftiSForm2(resultOrientString, (xFlip ? getXDim() : 0), (yFlip ? getYDim() : 0), (zFlip ? getZDim() : 0), 1, 1, 1);
		Matrix orientMat3 = new Matrix(resultOrientArray);
		double[][] orientMatArray3 = orientMat3.getArray();

		double imageX = getXDim() * getXSize();
		double imageY = getYDim() * getYSize();
		double imageZ = getZDim() * getZSize();

		//adjust translation along flipped axes by the extent difference to the reference
		if (xFlip) {
			// Along a flipped axis the translation drops by the extent difference in voxels: image
			// 256 mm, reference 240 mm and 2 mm voxels give 8.
			orientMatArray3[0][3] -= ((imageX - refX) / getXSize());
		}

		if (yFlip) {
			orientMatArray3[1][3] -= ((imageY - refY) / getYSize());
		}

		if (zFlip) {
			orientMatArray3[2][3] -= ((imageZ - refZ) / getZSize());
		}

		orientMat3.print(4, 4);

		//apply the inversion matrix to the rotation matrix
		Matrix resultMat2 = resultMat.times(orientMat3);
		resultMat2.print(4, 4);

		indexTransforms[0].updateTransform(resultMat2);
	}

	/**
	 * Reads 16 numbers row by row from a whitespace-separated text file, and any token containing
	 * 'world' in any case marks a world transform instead of counting as a value. Lines are read
	 * until 16 values are gathered; a non-numeric token or a short file returns -1. The result is
	 * loaded into slot 0 and 1 is returned for world, 0 for index.
	 */
	public int addTransformText(File transformFile) {
		if (getNumIndexTransforms() == 8) { return -1; }

		double[][] matParams = new double[4][4];
		int count = 0;
		boolean valid = false;
		boolean isMM = true;
		boolean isWorld = false;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(transformFile));
			String nums[];
			String line = reader.readLine();

			while (line != null && count < 16) {
				nums = line.split("[ \t]");//space or tab char

				for (int ctr = 0; ctr < nums.length; ctr++) {
					nums[ctr] = nums[ctr].trim();//eliminate leading and trailing spaces

					if (nums[ctr] != null && nums[ctr].length() != 0) {
						if (nums[ctr].toUpperCase().indexOf("WORLD") != -1) {
							isWorld = true;
						} else {
							matParams[count / 4][count % 4] = Double.parseDouble(nums[ctr]);
							count++;
						}
					}
				}

				line = reader.readLine();
			}

			if (count == 16) {
				Matrix transform;

				transform = new Matrix(matParams);

				if (isMM) {
					// The file's mm matrix becomes S*T*S^-1 with S holding the inverse voxel
					// sizes, so with 2 mm voxels a 4 mm shift becomes 2 voxels.
					double sizeArray[][] = new double[4][4];
					sizeArray[0][0] = 1.0 / (header.getVoxelDimensions().getXSize());
					sizeArray[1][1] = 1.0 / (header.getVoxelDimensions().getYSize());
					sizeArray[2][2] = 1.0 / (header.getVoxelDimensions().getZSize());
					sizeArray[3][3] = 1;

					Matrix sizeTransform = new Matrix(sizeArray);

					//convert from mm to index space
					transform = sizeTransform.times(transform).times(sizeTransform.inverse());
				}

				loadTransform(transform, (isWorld ? 1 : 0), transformFile.getName(), 0, null);
				valid = true;
			}
		} catch (Exception ex) {
			System.err.println("Problem reading transform matrix file!");
			if (PRINT_STACK_TRACES) {
				ex.printStackTrace(System.err);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
				}
			}
		}

		if (!valid) { return -1; }

		return (isWorld ? 1 : 0);
	}

	/**
	 * Returns up to 16 numeric tokens in row-major order, leaving unread entries at 0 for a short
	 * file, or null when opening, reading or parsing throws.
	 */
	public static double[] readTransformFile(File transformFile) {
		double[] matParams = new double[16];
		int count = 0;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(transformFile));
			String nums[];
			String line = reader.readLine();

			while (line != null && count < 16) {
				nums = line.split("[ \t]");//space or tab char

				for (int ctr = 0; ctr < nums.length; ctr++) {
					if (nums[ctr] != null) {
						nums[ctr] = nums[ctr].trim();//eliminate leading and trailing spaces
					}

					if (nums[ctr].length() != 0) {
						matParams[count++] = Double.parseDouble(nums[ctr]);
					}
				}

				line = reader.readLine();
			}
		} catch (Exception ex) {
			System.err.println("readTransformFile(): " + ex.getMessage());
			matParams = null;
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}

		return matParams;
	}

	public int getCurrentTimepoint() {
		return currentTimepoint;
	}

	/**
	 * Stored without a range check; every accessor that takes no time argument reads this value,
	 * and listeners are told after it is set.
	 */
	public void setCurrentTimepoint(int value) {
		currentTimepoint = value;
		notifyAllListenersOfTimepointUpdate();
	}

	public long convertIndexToOffset(int xLoc, int yLoc, int zLoc) {
		return orientation.convertIndexToOffset(xLoc, yLoc, zLoc);
	}

	public double getVoxelValueForOffset(long offset) {
		return voxelValue.getValueForOffset(offset);
	}

	public double getRawVoxelValueForOffset(long offset) {
		return voxelValue.getRawValueForOffset(offset);
	}

	/**
	 * The short overloads fill in the current timepoint, the current transform slot and data
	 * scaling, and all end in the seven-argument form below.
	 */
	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, currentIndexTransform, false, true);
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, boolean useTransform) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, currentIndexTransform, useTransform, true);
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, currentIndexTransform, useTransform, useDataScale);
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, false, true);
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, useTransform, true);
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, useTransform, useDataScale);
	}

	/**
	 * Only type 1 transforms are read. Other types give 0 and a failure gives -1.
	 */
	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, ImageTransform transform) {
		// tLoc becomes a voxel offset by multiplying with volumeSizeVoxels: timepoint 2 of a
		// 64x64x30 volume starts at 245760. A null transform samples the plain world mapping at
		// that timepoint.
		try {
			if (transform != null) {
				if (transform.getType() == 1) { return ((Transform)transform).getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true); }
			} else {
				return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, 0, false, true);
			}
		} catch (Exception ex) {
			return -1;
		}

		return 0;
	}

	public double getVoxelValueAtCoordinateNN(double xLoc, double yLoc, double zLoc) {
		return getVoxelValueAtCoordinateNN(xLoc, yLoc, zLoc, 0);
	}

	/**
	 * timeOffset is a voxel offset, not a timepoint index; the call reads without data scaling and
	 * with nearest-neighbour forced on.
	 */
	public double getVoxelValueAtCoordinateNN(double xLoc, double yLoc, double zLoc, int timeOffset) {
		return worldTransform.getValueAt(xLoc, yLoc, zLoc, timeOffset, false, true, false, false);
	}

	/**
	 * Any exception, such as an empty slot or an offset outside the data, is caught and -1 is
	 * returned.
	 */
	protected double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, int transformNum, boolean useTransform, boolean useDataScale) {
		try {
			if (useTransform) {
				return worldTransforms[transformNum].getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
			} else {
				return worldTransform.getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	public double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, boolean useTransform, int transformNum) {
		return getVoxelValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint, transformNum, useTransform, true);
	}

	/**
	 * Same lookup as the plain form at the current timepoint, but with the extra trailing flag set
	 * to true and interpolation forcing off.
	 */
	public double getVoxelValueAtCoordinateTemp(double xLoc, double yLoc, double zLoc, boolean useTransform, int transformNum, boolean useDataScale) {
		try {
			if (useTransform) {
				return worldTransforms[transformNum].getValueAtCoordinate(xLoc, yLoc, zLoc, currentTimepoint * volumeSizeVoxels, useDataScale, false, false, false, true);
			} else {
				return worldTransform.getValueAt(xLoc, yLoc, zLoc, currentTimepoint * volumeSizeVoxels, useDataScale, false, false, false, true);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	protected double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, int transformNum, boolean useTransform, boolean useDataScale, boolean forceNN, boolean forceTrilinear, boolean forceSync) {
		try {
			if (useTransform) {
				return worldTransforms[transformNum].getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, forceNN, forceTrilinear, forceSync);
			} else {
				return worldTransform.getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, forceNN, forceTrilinear, forceSync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	/**
	 * tOffset is passed through unchanged, so callers must already have multiplied by the volume
	 * size.
	 */
	protected double getVoxelValueAtCoordinateTimeOffset(double xLoc, double yLoc, double zLoc, int tOffset, int transformNum, boolean useTransform, boolean useDataScale, boolean forceNN, boolean forceTrilinear, boolean forceSync) {
		try {
			if (useTransform) {
				return worldTransforms[transformNum].getValueAtCoordinate(xLoc, yLoc, zLoc, tOffset, useDataScale, forceNN, forceTrilinear, forceSync);
			} else {
				return worldTransform.getValueAt(xLoc, yLoc, zLoc, tOffset, useDataScale, forceNN, forceTrilinear, forceSync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	/**
	 * The fractional tLoc goes to the transform unscaled, unlike the int overload that multiplies
	 * by volumeSizeVoxels.
	 */
	protected double getVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double tLoc, int transformNum, boolean useTransform, boolean useDataScale, boolean forceNN, boolean forceTrilinear, boolean forceSync) {
		try {
			if (useTransform) {
				return worldTransforms[transformNum].getValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, useDataScale, forceNN, forceTrilinear, forceSync);
			} else {
				return worldTransform.getValueAt(xLoc, yLoc, zLoc, tLoc, useDataScale, forceNN, forceTrilinear, forceSync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	/**
	 * The mm overloads default to the current timepoint, data scaling on, and mmTransform unless a
	 * transform slot is requested.
	 */
	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, currentTimepoint, true, false, 0);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, tLoc, true, false, 0);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, boolean useDataScale) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, currentTimepoint, useDataScale, false, 0);
	}

	/**
	 * Arguments arrive as useTransform, useDataScale but the target takes them in the other order,
	 * hence the swap in the call.
	 */
	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, tLoc, useDataScale, useTransform, currentIndexTransform);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, currentTimepoint, useDataScale, useTransform, currentIndexTransform);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, boolean useTransform, int transformNum) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, currentTimepoint, true, useTransform, transformNum);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useTransform, int transformNum) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, tLoc, true, useTransform, transformNum);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, boolean useDataScales, boolean useTransform, int transformNum) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, currentTimepoint, useDataScales, useTransform, transformNum);
	}

	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useDataScale, boolean useTransform, int transformNum) {
		return getVoxelValueAtMM(xLoc, yLoc, zLoc, tLoc, useDataScale, useTransform, transformNum, false, false, false);
	}

	/**
	 * A requested slot is read from the index transforms in mm mode, otherwise mmTransform samples
	 * the position; failures give -1.
	 */
	public double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, int tLoc, boolean useDataScale, boolean useTransform, int transformNum, boolean nearestNeighbor, boolean trilinear, boolean sync) {
		try {
			if (useTransform) {
				return indexTransforms[transformNum].getValueAtMM(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, nearestNeighbor, trilinear, sync);
			} else {
				return mmTransform.getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, nearestNeighbor, trilinear, sync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	public double getVoxelValueAtMMTemp(double xLoc, double yLoc, double zLoc, boolean useDataScale) {
		return getVoxelValueAtMMTemp(xLoc, yLoc, zLoc, useDataScale, false, -1);
	}

	/**
	 * Uses the untransformed mm mapping only.
	 */
	public int transformMMToOffset(double locX, double locY, double locZ) {
		return mmTransform.transformMMToOffset(locX, locY, locZ);
	}

	/**
	 * Always samples time offset 0, the first volume.
	 */
	public double getVoxelValueAtMMTemp(double xLoc, double yLoc, double zLoc, boolean useDataScale, boolean useTransform, int transformNum) {
		try {
			if (useTransform) {
				return indexTransforms[transformNum].getValueAtMM(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
			} else {
				return mmTransform.getValueAt(xLoc, yLoc, zLoc, 0, useDataScale, false, false, false, true);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	protected double getVoxelValueAtMMTimeOffset(double xLoc, double yLoc, double zLoc, int tOffset, boolean useDataScale, boolean useTransform, int transformNum, boolean nearestNeighbor, boolean trilinear, boolean sync) {
		try {
			if (useTransform) {
				return indexTransforms[transformNum].getValueAtMM(xLoc, yLoc, zLoc, tOffset, useDataScale, nearestNeighbor, trilinear, sync);
			} else {
				return mmTransform.getValueAt(xLoc, yLoc, zLoc, tOffset, useDataScale, nearestNeighbor, trilinear, sync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	protected double getVoxelValueAtMM(double xLoc, double yLoc, double zLoc, double tLoc, boolean useDataScale, boolean useTransform, int transformNum, boolean nearestNeighbor, boolean trilinear, boolean sync) {
		try {
			if (useTransform) {
				return indexTransforms[transformNum].getValueAtMM(xLoc, yLoc, zLoc, tLoc, useDataScale, nearestNeighbor, trilinear, sync);
			} else {
				return mmTransform.getValueAt(xLoc, yLoc, zLoc, tLoc, useDataScale, nearestNeighbor, trilinear, sync);
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, currentTimepoint, false, false, true);
	}

	/**
	 * Reads the single-volume temp buffer from makeTempBuffer, so no time offset is added; the
	 * offset is narrowed to int.
	 */
	public double getVoxelValueAtIndexTemp(int xLoc, int yLoc, int zLoc, boolean useDataScales) {
		if (useDataScales) {
			return voxelValue.getValueAtOffsetTemp((int)orientation.convertIndexToOffset(xLoc, yLoc, zLoc));
		} else {
			return voxelValue.getRawValueAtOffsetTemp((int)orientation.convertIndexToOffset(xLoc, yLoc, zLoc));
		}
	}

	public double getVoxelValueAtOffsetTemp(int offset) {
		return voxelValue.getValueAtOffsetTemp(offset);
	}

	public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, currentTimepoint, false, false, false);
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, boolean useTransform) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, currentTimepoint, currentIndexTransform, useTransform, true);
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, currentTimepoint, currentIndexTransform, useTransform, useDataScale);
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, false, false, true);
	}

	public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, false, false, false);
	}

	/**
	 * Only type 0 transforms are read; a null transform reads the voxel directly with data
	 * scaling; other types give 0 and failures -1.
	 */
	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, ImageTransform transform) {
		try {
			if (transform != null) {
				if (transform.getType() == 0) { return ((Transform)transform).getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true); }
			} else {
				return voxelValue.getValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
			}
		} catch (Exception ex) {
			return -1;
		}

		return 0;
	}

	/**
	 * Direct reads are unscaled, while the transform branch passes true just like the scaled
	 * variant.
	 */
	public double getRawVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, ImageTransform transform) {
		try {
			if (transform != null) {
				if (transform.getType() == 0) { return ((Transform)transform).getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, true); }
			} else {
				return voxelValue.getRawValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
			}
		} catch (Exception ex) {
			return -1;
		}

		return 0;
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, boolean useTransform) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, useTransform, true);
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, boolean useTransform, boolean useDataScale) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, useTransform, useDataScale);
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, boolean useTransform, boolean isInverse, boolean useDataScale) {
		return getVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, currentIndexTransform, useTransform, useDataScale);
	}

	/**
	 * Direct reads use the orientation offset plus tLoc times voxels per volume: offset 1000 at
	 * timepoint 1 of a 122880-voxel volume reads 123880. Any exception gives -1.
	 */
	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, int transformNum, boolean useTransform, boolean useDataScale) {
		try {
			if (useTransform) {
				//assumes index transform
				return indexTransforms[transformNum].getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale);
			} else {
				if (useDataScale) {
					return voxelValue.getValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
				} else {
					return voxelValue.getRawValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
				}
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	public double getVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, int transformNum, boolean useTransform, boolean useDataScale, boolean forceNN, boolean forceTrilinear, boolean forceSync) {
		try {
			if (useTransform) {
				return indexTransforms[transformNum].getValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, useDataScale, forceNN, forceTrilinear, forceSync);
			} else {
				if (useDataScale) {
					return voxelValue.getValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
				} else {
					return voxelValue.getRawValueForOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels);
				}
			}
		} catch (Exception ex) {
		}

		return -1;
	}

	/**
	 * The offset must already include any time offset; no orientation conversion is applied.
	 */
	public void putVoxelValueAtOffset(int offset, double value) {
		voxelValue.putValueAtOffset(offset, value);
	}

	/**
	 * Only type 1 transforms are written; tLoc is passed unscaled here, unlike the index writers,
	 * and exceptions are dropped.
	 */
	public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value, ImageTransform transform) {
		try {
			if (transform != null) {
				if (transform.getType() == 1) {
					((Transform)transform).putValueAt(xLoc, yLoc, zLoc, tLoc, value);
				}
			} else {
				worldTransform.putValueAt(xLoc, yLoc, zLoc, tLoc, value);
			}
		} catch (Exception ex) {
		}
	}

	public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value) {
		putVoxelValueAtCoordinate(xLoc, yLoc, zLoc, tLoc, value, false);
	}

	/**
	 * No catch here, so failures from the transform reach the caller.
	 */
	public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, int tLoc, double value, boolean useTransform) {
		if (useTransform) {
			worldTransforms[currentIndexTransform].putValueAt(xLoc, yLoc, zLoc, tLoc, value);
		} else {
			worldTransform.putValueAt(xLoc, yLoc, zLoc, tLoc, value);
		}
	}

	public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double value) {
		putVoxelValueAtCoordinate(xLoc, yLoc, zLoc, value, false);
	}

	public void putVoxelValueAtCoordinate(double xLoc, double yLoc, double zLoc, double value, boolean useTransform) {
		if (useTransform) {
			worldTransforms[currentIndexTransform].putValueAt(xLoc, yLoc, zLoc, currentTimepoint, value);
		} else {
			worldTransform.putValueAt(xLoc, yLoc, zLoc, currentTimepoint, value);
		}
	}

	/**
	 * Writes a raw value into the single-volume temp buffer.
	 */
	public void putRawVoxelValueAtIndexTemp(int xLoc, int yLoc, int zLoc, double value) {
		voxelValue.putRawValueAtOffsetTemp((int)orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + 0, value);
	}

	/**
	 * The index writer multiplies tLoc by the volume size; exceptions are dropped without a
	 * report.
	 */
	public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value, boolean useTransform) {
		try {
			if (useTransform) {
				indexTransforms[currentIndexTransform].putValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
			} else {
				voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels, value);
			}
		} catch (Exception ex) {
		}
	}

	public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value, ImageTransform transform) {
		try {
			if (transform != null) {
				if (transform.getType() == 0) {
					((Transform)transform).putValueAt(xLoc, yLoc, zLoc, tLoc * volumeSizeVoxels, value);
				}
			} else {
				voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + tLoc * volumeSizeVoxels, value);
			}
		} catch (Exception ex) {
		}
	}

	public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, double value, boolean useTransform) {
		try {
			if (useTransform) {
				indexTransforms[currentIndexTransform].putValueAt(xLoc, yLoc, zLoc, currentTimepoint * volumeSizeVoxels, value);
			} else {
				voxelValue.putValueAtOffset(orientation.convertIndexToOffset(xLoc, yLoc, zLoc) + currentTimepoint * volumeSizeVoxels, value);
			}
		} catch (Exception ex) {
		}
	}

	public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, int tLoc, double value) {
		putVoxelValueAtIndex(xLoc, yLoc, zLoc, tLoc, value, false);
	}

	public void putVoxelValueAtIndex(int xLoc, int yLoc, int zLoc, double value) {
		putVoxelValueAtIndex(xLoc, yLoc, zLoc, value, false);
	}

	/**
	 * Bounds are inclusive on every axis, and each voxel gets 0 at the current timepoint without a
	 * transform: a 2x2x1 box clears 4 voxels.
	 */
	public void clearArea(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax) {
		int ctrX, ctrY, ctrZ;

		for (ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			for (ctrY = yMin; ctrY <= yMax; ctrY++) {
				for (ctrX = xMin; ctrX <= xMax; ctrX++) {
					putVoxelValueAtIndex(ctrX, ctrY, ctrZ, 0);
				}
			}
		}
	}

	public boolean operationIsInProgress() {
		return operationInProgress;
	}

	/**
	 * Runs the operation over the inclusive box on a new thread and returns at once. An infinite
	 * result or Double.MIN_VALUE writes 0, Double.MAX_VALUE copies the source value, and voxels
	 * failing the ROI test also copy it. World mode converts each index and writes through world
	 * lookups. Completion goes to the user, which must be set; a kill ends without calling it.
	 */
	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, final boolean applyDataScales, final boolean isAllTimepoints) {
		doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, roi, isInside, false, applyDataScales, isAllTimepoints, 0);
	}

	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, boolean isOnlyROISlice, final boolean applyDataScales, final boolean isAllTimepoints, int sliceDirection) {
		doOperation(op, xMin, xMax, yMin, yMax, zMin, zMax, roi, isInside, isOnlyROISlice, applyDataScales, isAllTimepoints, sliceDirection, null);
	}

	/**
	 * aVolume, when given, replaces this volume as the source for copied values; the results are
	 * always written into this volume.
	 */
	public void doOperation(final ImageOperationTreeNode op, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final ROIManager roi, final boolean isInside, boolean isOnlyROISlice, final boolean applyDataScales, final boolean isAllTimepoints, int sliceDirection, final Volume aVolume) {
		final Volume thisF = this;
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				imageIsDirty = true;
				operationInProgress = true;

				int ctrX, ctrY, ctrZ;
				int xDim = getXDim() + 1;
				int yDim = getYDim() + 1;
				int zDim = getZDim() + 1;
				Volume fromVolume;

				if (aVolume == null) {
					fromVolume = thisF;
				} else {
					fromVolume = aVolume;
				}

				double result = 0;
				int volumeSize = xDim * yDim;
				boolean hasROI = roi != null;
				boolean currentSliceContainsROI = false;
				boolean isWorldMode = user.isWorldMode();
				boolean isIndexTransformMode = user.isIndexTransformMode();
				boolean isWorldTransformMode = user.isWorldTransformMode();
				Coordinate current = new Coordinate();
				boolean[] sliceContainsROI = null;

				//for only ROI slice
				if (isOnlyROISlice) {
					// Precomputes for each slice along z, y or x whether any selected ROI voxel
					// lies in it, so whole slices without ROI are skipped in the loop.
					if (sliceDirection == 0) {
						sliceContainsROI = new boolean[zDim - 1];

						for (int ctr = 0; ctr < zDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(0, xDim - 1, 0, yDim - 1, ctr, ctr);
						}
					} else if (sliceDirection == 1) {
						sliceContainsROI = new boolean[yDim - 1];

						for (int ctr = 0; ctr < yDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(0, xDim - 1, ctr, ctr, 0, zDim - 1);
						}
					} else {
						sliceContainsROI = new boolean[xDim - 1];

						for (int ctr = 0; ctr < xDim - 1; ctr++) {
							sliceContainsROI[ctr] = roi.hasSelectedInRange(ctr, ctr, 0, yDim - 1, 0, zDim - 1);
						}
					}
				}

				ProgressBar pb = new ProgressBar(pbListener, "Calculating Image");
				int tMin, tMax;

				if (isAllTimepoints) {
					tMin = 0;
					tMax = getNumTimepoints() - 1;
				} else {
					tMax = tMin = currentTimepoint;
				}

				int tCtr = 0;
				int numT = tMax - tMin + 1;
				// Progress spans zDim per timepoint and is set to z plus the timepoint counter
				// times zDim.
				pb.init(0, 0, zDim * numT);

				try {
					for (int ctrT = tMin; ctrT <= tMax; ctrT++) {
						// The operation's statistics restart for every timepoint.
						op.resetStatsValue();

						for (ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
							int offsetZ = (volumeSize * ctrZ);
							pb.setValue(ctrZ + tCtr * zDim);

							for (ctrY = yMin; ctrY <= yMax; ctrY++) {
								int offsetY = (xDim * ctrY);

								for (ctrX = xMin; ctrX <= xMax; ctrX++) {
									// Checked for every voxel, so a kill stops within one voxel;
									// the KillException handler then closes the progress bar
									// without calling the user.
									if (beingKilled) { throw new KillException(); }

									int offset = ctrX + offsetY + offsetZ;

									if (isOnlyROISlice) {
										if (sliceDirection == 0) {
											currentSliceContainsROI = sliceContainsROI[ctrZ];
										} else if (sliceDirection == 1) {
											currentSliceContainsROI = sliceContainsROI[ctrY];
										} else if (sliceDirection == 2) {
											currentSliceContainsROI = sliceContainsROI[ctrX];
										}
									}

									if (!isOnlyROISlice || currentSliceContainsROI) {
										result = op.getResult(ctrX, ctrY, ctrZ, ctrT, user, applyDataScales);

										if (isWorldMode) {
											current.setValues(ctrX, ctrY, ctrZ);
											user.convertIndexToWorldCoordinate(current);

											// roi.isInsideSelectedROIs(offset) ^ !isInside is true
											// when the voxel is inside and isInside is set, or
											// outside and isInside is clear; voxels where it is
											// false keep the source volume's value.
											if (hasROI && !(roi.isInsideSelectedROIs(offset) ^ !isInside)) {
												putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, fromVolume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, currentIndexTransform, isWorldTransformMode, applyDataScales), isWorldTransformMode);
											} else if (Double.isInfinite(result)) {
												putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, 0, isWorldTransformMode);
											} else if (result == Double.MAX_VALUE) {
												putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, fromVolume.getVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, currentIndexTransform, isWorldTransformMode, applyDataScales), isWorldTransformMode);
											} else if (result == Double.MIN_VALUE) {
												putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, 0, isWorldTransformMode);
											} else {
												putVoxelValueAtCoordinate(current.xDbl, current.yDbl, current.zDbl, ctrT, result, isWorldTransformMode);
											}
										} else {
											if (hasROI && !(roi.isInsideSelectedROIs(offset) ^ !isInside)) {
												putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, fromVolume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, currentIndexTransform, isIndexTransformMode, applyDataScales), isIndexTransformMode);
											} else if (Double.isInfinite(result)) {
												putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, 0, isIndexTransformMode);
											} else if (result == Double.MAX_VALUE) {
												putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, fromVolume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, currentIndexTransform, isIndexTransformMode, applyDataScales), isIndexTransformMode);
											} else if (result == Double.MIN_VALUE) {
												putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, 0, isIndexTransformMode);
											} else {
												putVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, result, isIndexTransformMode);
											}
										}
									}
								}
							}
						}

						tCtr++;
					}

					notifyAllListeners();
					pb.setValue(pb.getMax());
					operationInProgress = false;

					user.volumeOperationCompleted(true, applyDataScales, op.toString());
				} catch (KillException ex) {
					operationInProgress = false;
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (PRINT_STACK_TRACES) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
				} catch (Exception ex) {
					operationInProgress = false;
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (PRINT_STACK_TRACES) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					user.volumeOperationCompleted(false, applyDataScales, op.toString());
				}
			}
		});

		workThread.start();
	}

	/**
	 * Runs the rank filter on a new thread over all columns, rows, slices and timepoints with a
	 * progress bar; a killed filter ends without calling the user, while other errors report
	 * failure.
	 */
	public void doOperationRankFilter(final FilterRank filter, final FilterBuffer buffer) {
		final Volume thisF = this;
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				imageIsDirty = true;
				operationInProgress = true;

				ProgressBar pb = new ProgressBar(pbListener, "Filtering Image");

				try {
					ImageDimensions id = header.getImageDimensions();
					filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());
					filter.setUser(thisF);
					filter.setProgressBar(pb);
					filter.filter(buffer);

					notifyAllListeners();
					operationInProgress = false;

					user.volumeOperationCompleted(true, false, filter.toString());
				} catch (FilterOperationKilledException ex) {
					operationInProgress = false;
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (PRINT_STACK_TRACES) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}
				} catch (Exception ex) {
					operationInProgress = false;
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (PRINT_STACK_TRACES) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					user.volumeOperationCompleted(false, false, filter.toString());
				}
			}
		});

		workThread.start();
	}

	/**
	 * Runs doFilter on a new thread with viewer updates on and every timepoint.
	 */
	public void doOperationFilter(final Filter filter, final FilterBuffer buffer) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				doFilter(filter, buffer);
			}
		});

		workThread.start();
	}

	/**
	 * Created once, sized for one volume and shared with voxelValue; later calls return the
	 * existing buffer.
	 */
	public ByteBuffer makeTempBuffer() {
		if (!image.hasTempBuffer()) {
			voxelValue.setTempBuffer(image.makeTempBuffer(header.getImageDimensions().getNumVoxelsVolume()));
		}

		return image.getTempBuffer();
	}

	/**
	 * Copies the current timepoint's data into the temp buffer.
	 */
	public void copyDataToTempBuffer() {
		image.copyDataToTempBuffer(currentTimepoint, header.getImageDimensions().getNumVoxelsVolume());
	}

	public void doFilter(Filter filter, FilterBuffer buffer) {
		doFilter(filter, buffer, true, false);
	}

	/**
	 * Runs on the calling thread. updateViewer switches the dirty flag, the listener notice and
	 * the user report together; doCurrentTimepointOnly limits the bounds to one timepoint.
	 * Normalization runs first when the filter asks for it. Returns false on a kill or any error.
	 */
	public boolean doFilter(Filter filter, FilterBuffer buffer, boolean updateViewer, boolean doCurrentTimepointOnly) {
		if (updateViewer) {
			imageIsDirty = true;
		}

		boolean success = true;

		operationInProgress = true;

		try {
			ImageDimensions id = header.getImageDimensions();

			if (doCurrentTimepointOnly) {
				filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), 1);
			} else {
				filter.setBounds(id.getCols(), id.getRows(), id.getSlices(), id.getTimepoints());
			}

			filter.setUser(this);

			if (filter.isNormalize()) {
				filter.normalize();
			}

			filter.filter(buffer);

			if (updateViewer) {
				notifyAllListeners();
			}

			operationInProgress = false;

			if (updateViewer) {
				user.volumeOperationCompleted(true, false, filter.toString());
			}
		} catch (FilterOperationKilledException ex) {
			operationInProgress = false;
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + ex.getMessage());
			if (PRINT_STACK_TRACES) {
				ex.printStackTrace(System.err);
			}

			success = false;
		} catch (Exception ex) {
			operationInProgress = false;
			System.err.println("Error accessing work files!");
			System.err.println("Exception: " + ex.getMessage());
			if (PRINT_STACK_TRACES) {
				ex.printStackTrace(System.err);
			}

			if (updateViewer) {
				user.volumeOperationCompleted(false, false, filter.toString());
			}

			success = false;
		}

		return success;
	}

	public double formatValue(long offset, int timepoint, double value) {
		return voxelValue.formatValue(offset, timepoint, value);
	}

	public double unformatValue(long offset, int timepoint, double value) {
		return voxelValue.unformatValue(offset, timepoint, value);
	}

	/**
	 * Converts the scaled minimum back to its stored value using the data scale at the voxel where
	 * it was found; a negative offset returns the scaled value as is. The value is narrowed to
	 * float first.
	 */
	public double getMinImageDiskValue() {
		long offset = imageStats.getImageMinOffset();
		float min = (float)imageStats.getImageMin();

		if (offset >= 0) {
			return voxelValue.unformatValue(offset, min);
		} else {
			return min;
		}
	}

	public double getMaxImageDiskValue() {
		long offset = imageStats.getImageMaxOffset();
		float max = (float)imageStats.getImageMax();

		if (offset >= 0) {
			return voxelValue.unformatValue(offset, max);
		} else {
			return max;
		}
	}

	/**
	 * Collapses fromVol's timepoints into groups of groupBy and writes one result volume per group
	 * into this volume's float work buffers, slice by slice. The range is clamped to fromVol's
	 * timepoints and groupBy capped at that count. Timepoints 0..9 with groupBy 3 fill three
	 * output volumes from 0-2, 3-5 and 6-8, and timepoint 9 starts a group that is never written.
	 */
	public void doOperationTimeStats(final Volume fromVol, final int startT, final int endT, final int groupByF, final boolean isSum, final boolean isMean, final boolean isMax, final boolean isMin, final boolean isStdev) {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				imageIsDirty = true;
				operationInProgress = true;

				ProgressBar pb = new ProgressBar(pbListener, "Calculating Image");
				float floatBuffer[] = new float[header.getImageDimensions().getNumVoxelsSlice()];
				double doubleBuffer[] = new double[floatBuffer.length];
				double doubleBuffer2[] = null;

				if (isStdev) {
					doubleBuffer2 = new double[floatBuffer.length];
				}

				ImageDimensions id = header.getImageDimensions();
				int slices = id.getSlices();
				int sliceSize = header.getImageDimensions().getNumVoxelsSlice();
				int offsetSlice = 0;
				int offset = 0;
				int groupBy = groupByF;
				int timeStart = Math.max(startT, 0);
				int timeEnd = Math.min(endT, fromVol.getNumTimepoints() - 1);

				if (groupBy > fromVol.getNumTimepoints()) {
					groupBy = fromVol.getNumTimepoints();
				}

				int timepoints = (((timeEnd - timeStart) + 1) / groupBy) * groupBy;
				String message = "";

				// The first true flag in the order mean, max, min, sum, stdev names the operation
				// and, below, selects the statistic.
				if (isMean) {
					message = "meanTime";
				} else if (isMax) {
					message = "maxTime";
				} else if (isMin) {
					message = "minTime";
				} else if (isSum) {
					message = "sumTime";
				} else if (isStdev) {
					message = "sdTime";
				}

				try {
					ByteBuffer fromBuffers[] = fromVol.getWorkBuffers();
					ByteBuffer toBuffers[] = getWorkBuffers();
					FloatBuffer fromWorkBuffer;
					FloatBuffer toWorkBuffer;

					if (pb != null) {
						pb.init(0, 0, slices);
					}

					for (int ctr = 0; ctr < slices; ctr++) {
						offsetSlice = ctr * sliceSize;

						for (int ctrT = timeStart; ctrT <= timeEnd; ctrT++) {
							fromWorkBuffer = ((ByteBuffer)fromBuffers[ctrT].rewind()).asFloatBuffer();

							offset = offsetSlice;
							fromWorkBuffer.position(offset);
							fromWorkBuffer.get(floatBuffer);

							// The first timepoint of a group seeds the accumulators; formatValue
							// applies fromVol's data scale for that voxel and timepoint.
							if ((ctrT - timeStart) % groupBy == 0) {
								//first timepoint of a group
								if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = temp;
										doubleBuffer2[ctrS] = temp * temp;
									}
								} else {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
									}
								}
							} else if ((ctrT - timeStart + 1) % groupBy == 0) {
								//last timepoint of a group, write the result
								if (isMean) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										floatBuffer[ctrS] = (float)(doubleBuffer[ctrS] / groupBy);
									}
								} else if (isMax) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp > doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}

										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isMin) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp < doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}

										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isSum) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										floatBuffer[ctrS] = (float)doubleBuffer[ctrS];
									}
								} else if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + temp;
										doubleBuffer2[ctrS] = doubleBuffer2[ctrS] + temp * temp;
										// Sample standard deviation from running sums,
										// sqrt((n*sumSq - sum^2)/(n(n-1))): values 2, 4 and 6 give
										// sqrt((168-144)/6) = 2.
										temp = Math.sqrt((groupBy * doubleBuffer2[ctrS] - (doubleBuffer[ctrS] * doubleBuffer[ctrS])) / (groupBy * (groupBy - 1)));
										floatBuffer[ctrS] = (float)temp;
									}
								}

								// Output volume for the finished group: timepoint 5 with start 0
								// and groupBy 3 goes to volume (6/3)-1 = 1.
								int toIndex = ((ctrT - timeStart + 1) / groupBy) - 1;

								toWorkBuffer = ((ByteBuffer)toBuffers[toIndex].rewind()).asFloatBuffer();
								toWorkBuffer.position(offsetSlice);
								toWorkBuffer.put(floatBuffer);
							} else {
								//inner timepoint of a group, accumulate
								if (isMean || isSum) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
									}
								} else if (isMax) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp > doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}
									}
								} else if (isMin) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);

										if (temp < doubleBuffer[ctrS]) {
											doubleBuffer[ctrS] = temp;
										}
									}
								} else if (isStdev) {
									for (int ctrS = 0; ctrS < sliceSize; ctrS++) {
										double temp = fromVol.formatValue(offsetSlice + ctrS, ctrT, floatBuffer[ctrS]);
										doubleBuffer[ctrS] = doubleBuffer[ctrS] + temp;
										doubleBuffer2[ctrS] = doubleBuffer2[ctrS] + temp * temp;
									}
								}
							}

							if (pb != null) {
								pb.setValue(ctr);
							}
						}
					}

					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					notifyAllListeners();
					operationInProgress = false;

					user.volumeOperationCompleted(true, false, message);
				} catch (Exception ex) {
					operationInProgress = false;
					System.err.println("Error accessing work files!");
					System.err.println("Exception: " + ex.getMessage());
					if (PRINT_STACK_TRACES) {
						ex.printStackTrace(System.err);
					}

					//ensure closure
					if (pb != null) {
						pb.setValue(pb.getMax());
					}

					user.volumeOperationCompleted(false, false, message);
				}
			}
		});

		workThread.start();
	}

	/**
	 * Registers the plugin with Header's shared list, which every volume uses when reading.
	 */
	public static void addReadableHeader(ReadableHeader rh) {
		Header.addReadableHeader(rh);
	}

	public static void addWritableHeader(WritableHeader wh) {
		Header.addWritableHeader(wh);
	}

	public ROI[] getAllUsedROIs() {
		return user.getAllUsedROIs();
	}

	public VolumeUser getUser() {
		return user;
	}

	/**
	 * Marks the image dirty, notifies listeners and reports success to the user, which must be
	 * set.
	 */
	public void volumeOperationCompleted() {
		volumeOperationCompleted(null);
	}

	public void volumeOperationCompleted(String des) {
		imageIsDirty = true;
		notifyAllListeners();
		user.volumeOperationCompleted(true, false, des);
	}

	/**
	 * Thrown inside doOperation's loop when beingKilled is set; getMessage puts 'Process killed!'
	 * before the base message, which is null for the no-argument form, giving 'Process killed!
	 * null'.
	 */
	class KillException extends Exception {
		private static final long serialVersionUID = 1L;

		public KillException() {
			super();
		}

		public KillException(KillException ex) {
			super(ex);
		}

		@Override
		public String getMessage() {
			return "Process killed! " + super.getMessage();
		}
	}

	/**
	 * Inclusive bounds covering the whole volume on the three spatial axes.
	 */
	public ImageBounds getImageBounds() {
		return new ImageBounds(0, getXDim() - 1, 0, getYDim() - 1, 0, getZDim() - 1);
	}

	//uses the data scales of the first slice only
	public float getVolumeIntercept() {
		// Stored value whose scaled result slope*value+intercept is zero: slope 2 and intercept
		// -10 give 5.
		return (0 - header.getImageRange().getDataScaleIntercepts()[0]) / header.getImageRange().getDataScaleSlopes()[0];
	}

	/**
	 * Intercept divided by slope of the first slice, with no sign change.
	 */
	public float getVolumeInterceptScreen() {
		return (header.getImageRange().getDataScaleIntercepts()[0] / header.getImageRange().getDataScaleSlopes()[0]);
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean bool) {
		isPublic = bool;
	}

	public boolean isVariableSliceSpacing() {
		return header.isVariableSliceSpacing();
	}

	public boolean isVariableVolumeTiming() {
		return header.isVariableVolumeTiming();
	}

	public float[] getVolumeTiming() {
		return header.getVolumeTiming();
	}

	public double getRealTimeAcrossVolumes() {
		return Header.getRealTimeAcrossVolumes(header.getVolumeTiming());
	}

	public double getRealTimeOffset(int volIndex) {
		return header.getRealTimeOffset(volIndex);
	}

	public String getTimeUnitString() {
		return header.getTimeUnitString();
	}

	public void setExtension(byte ext[]) {
		extension = ext;
	}

	public byte[] getExtension() {
		return extension;
	}

	@Deprecated
	public ByteBuffer getWorkBuffer() {
		return image.getWorkBuffers()[0];
	}

	/**
	 * volumeDataLoaded stores the last loaded 0-based index, so the count is that plus one; before
	 * any report every timepoint is counted.
	 */
	public int getNumLoadedVolumes() {
		if (loadedVolumes == NO_LOADED_VOLUMES_RECORDED) {
			return getNumTimepoints();
		} else {
			return loadedVolumes + 1;
		}
	}

	/**
	 * Records the index before telling the user, so the user sees the updated count.
	 */
	public void volumeDataLoaded(int volIndex) {
		loadedVolumes = volIndex;

		if (user != null) {
			user.volumeDataLoaded(volIndex);
		}
	}

	public boolean isLoadedSingleTimepoint() {
		return (loadedSingleTimepoint != 0);
	}

	public boolean isLoadedTimepointRange() {
		return (loadedTimepointRangeMin != 0);
	}

	public int getLoadedSingleTimepoint() {
		return loadedSingleTimepoint;
	}

	public void setLoadedTimepointRangeMin(int loadedTimepointRangeMin) {
		this.loadedTimepointRangeMin = loadedTimepointRangeMin;
	}

	public int getLoadedTimepointRangeMin() {
		return loadedTimepointRangeMin;
	}

	public void setLoadedTimepointRangeFull(int loadedTimepointRangeFull) {
		this.loadedTimepointRangeFull = loadedTimepointRangeFull;
	}

	public int getLoadedTimepointRangeFull() {
		return loadedTimepointRangeFull;
	}

	public boolean isBackgroundLoading() {
		return image.isBackgroundLoading();
	}

	/**
	 * Only switches the image's background-loading flag off; any loading under way is not waited
	 * for.
	 */
	public void stopBackgroundLoading() {
		image.setBackgroundLoading(false);
	}

	/**
	 * Has no effect until buildVolume has created voxelValue.
	 */
	public void setAsROIBuffer() {
		if (voxelValue != null) {
			voxelValue.setROIBuffer(true);
		}
	}

	public void clearImage() {
		if (image != null) {
			image.clear();
		}
	}

	/**
	 * These three checks read slot 0 directly, so they throw after clear or clearAllTransforms
	 * until buildVolume adds the identity again.
	 */
	public boolean imageTransformIsIdentity() {
		return indexTransforms[0].isIdentity();
	}

	public ProgressBarListener getProgressBarListener() {
		return pbListener;
	}

	public boolean isTalairachToMNITransform() {
		return indexTransforms[0].isTalairachToMNI();
	}

	public boolean isMNIToTalairachTransform() {
		return indexTransforms[0].isMNIToTalairach();
	}

	public boolean isIdentityTransform() {
		return indexTransforms[0].isIdentity();
	}
}
