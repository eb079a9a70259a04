package edu.garsalio.ric.volume;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.utilities.QuickSort;

import java.awt.Point;
import java.awt.geom.PathIterator;
import java.nio.ByteBuffer;

import javax.swing.JComponent;

/**
 * Calculates various statistics for an image -- within the entire image, within a slice, or within
 * a region of interest -- and reports the results to its user.
 */
public class ImageStats {

	/**Orientation used to get the image dimensions.**/		
	private Orientation orientation;

	/**The user that receives the calculation results.**/
	private ImageStatsUser user;

	/**Listener for progress bar updates.**/	 
	private ProgressBarListener pbListener;

	/**The volume whose stats are calculated.**/
	private Volume volume;

	/**The X dimension of the image.**/
	private int xDim;

	/**The Y dimension of the image.**/
	private int yDim;

	/**The Z dimension of the image.**/
	private int zDim;

	/**How many voxels there are in a volume (regardless of number of timepoints.) **/
	private int numVoxels;

	/**The number of timepoints the parent volume has.**/
	private int numTimepoints;

	/**How many voxels there are in total (including all timepoints.) **/
	private int numVoxelsTime;

	/**The offset where the maximum voxel value is.**/
	private int imageMaxOffset;

	/**The offset where the minimum voxel value is.**/
	private int imageMinOffset;

	/**The arithmetic mean (avg) for a volume.**/
	private double mean;

	/**The total of all the voxel values.**/
	private double sum;

	/**For the volume being calculated at the time, the lowest voxel value found.**/
	private double min;

	/**For the volume being calculated at the time, the highest voxel value found**/
	private double max;

	/**center of mass (using voxel intensity)**/
	private double com;

	/**The standard deviation for a volume.**/
	private double stdev;

	/**The lowest voxel value found by <code>findMaxMinFast()</code>.**/
	private double imageMin;

	/**The highest voxel value found by <code>findMaxMinFast()</code>.**/
	private double imageMax;

	/**The mean (avg.) for each ROI index. **/
	private double[] meanROI;

	/**The sum of the voxel values for each ROI index. **/
	private double[] sumROI;

	/**The lowest voxel value for each ROI index. **/
	private double[] minROI;

	/**The highest voxel value for each ROI index. **/
	private double[] maxROI;

	/**center of mass (using voxel intensity) for each ROI index.**/
	private double[] comROI;

	/**The standard deviation for each ROI index. **/
	private double[] stdevROI;

	/**The lowest image value for each ROI index. **/
	private double[] imageMinROI;

	/**The highest image value for each ROI index. **/
	private double[] imageMaxROI;

	/**The mean (avg.) for each timepoint. **/
	private double[] meanTimepoint;

	/**The sum of all voxel values for each timepoint. **/
	private double[] sumTimepoint;

	/**The lowest voxel value for each timepoint. **/
	private double[] minTimepoint;

	/**The highest voxel value for each timepoint.**/
	private double[] maxTimepoint;

	/**The standard deviation for each timepoint. **/
	private double[] stdevTimepoint;

	/**The lowest image value for each timepoint. **/
	private double[] imageMinTimepoint;

	/**The highest image value for each timepoint. **/
	private double[] imageMaxTimepoint;

	/**The size for each timepoint. **/
	private double[] sizeTimepoint;

	/**The voxel with the minimum value.**/
	private Coordinate4D minVoxel;

	/**The voxel with the maximum value.**/
	private Coordinate4D maxVoxel;

	/**center of mass (using voxel intensity)**/
	private Coordinate4D centerOfMass;

	/**The voxel with the minimum value in a given ROI index.**/
	private Coordinate4D[] minVoxelROI;

	/**The voxel with the maximum value in a given ROI index.**/
	private Coordinate4D[] maxVoxelROI;

	/**center of mass (using voxel intensity) for an ROI.**/
	private Coordinate4D[] centerOfMassROI;

	/**The voxel with the minimum value in a given timepoint.**/
	private Coordinate4D[] minVoxelTimepoint;

	/**The voxel with the maximum value in a given timepoint. **/
	private Coordinate4D[] maxVoxelTimepoint;

	/**The number of voxels included in the stats. **/
	private double size;	

	/**The size of each ROI index. **/
	private double[] sizeROI;

	/**True while a calculation is running.**/
	private boolean isWorking;

	/**The bit mask for each ROI index.**/
	private static final byte[] storedMask = ROIManager.storedMask;

	/**Slice directions.**/	
	public static final int SLICE_DIRECTION_AXIAL    = 0;
	/**
	 * Axial, coronal and sagittal fix z, y and x respectively for each slice.
	 */
	public static final int SLICE_DIRECTION_CORONAL  = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	public static final int SLICE_DIRECTION_TEMPORAL = 3;

	/**
	 * Dimensions come from the orientation, not the volume. ROI arrays hold 8 slots, one per bit
	 * of a mask byte. Per-timepoint arrays hold one slot per timepoint.
	 */
	public ImageStats(Volume volume, Orientation orientation) {
		this.volume = volume;
		this.orientation = orientation;
		xDim = this.orientation.getXDim();
		yDim = this.orientation.getYDim();
		zDim = this.orientation.getZDim();
		numTimepoints = this.volume.getNumTimepoints();
		// numVoxels covers one timepoint and numVoxelsTime all of them. Example: 256 x 256 x 100
		// with 4 timepoints gives 6,553,600 and 26,214,400.
		numVoxels = xDim * yDim * zDim;
		numVoxelsTime = numVoxels * numTimepoints;

		minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
		maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
		centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);

		// The eight slots match the bits picked through storedMask[0..7]. Every ROI loop runs over
		// exactly these indices.
		minVoxelROI = new Coordinate4D[8];
		maxVoxelROI = new Coordinate4D[8];
		centerOfMassROI = new Coordinate4D[8];

		for(int i = 0; i < 8; i++) {
			minVoxelROI[i] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			maxVoxelROI[i] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			centerOfMassROI[i] = new Coordinate4D(0.0, 0.0, 0.0, 0);
		}

		meanROI = new double[8];
		sumROI = new double[8];
		minROI = new double[8];
		maxROI = new double[8];
		comROI = new double[8];
		stdevROI = new double[8];
		imageMinROI = new double[8];
		imageMaxROI = new double[8];
		sizeROI = new double[8];

		meanTimepoint = new double[numTimepoints];
		sumTimepoint = new double[numTimepoints];
		minTimepoint = new double[numTimepoints];
		maxTimepoint = new double[numTimepoints];
		stdevTimepoint = new double[numTimepoints];
		imageMinTimepoint = new double[numTimepoints];
		imageMaxTimepoint = new double[numTimepoints];
		sizeTimepoint = new double[numTimepoints];

		minVoxelTimepoint = new Coordinate4D[numTimepoints];
		maxVoxelTimepoint = new Coordinate4D[numTimepoints];
		for (int i = 0; i < numTimepoints; i++) {
			minVoxelTimepoint[i] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			maxVoxelTimepoint[i] = new Coordinate4D(0.0, 0.0, 0.0, 0);
		}
	}

	/**
	 * The offsets stay -1 until doFindMaxMinFast(Object, boolean) runs.
	 */
	public ImageStats(Volume volume, Orientation orientation, double imageMin, double imageMax) {
		this(volume, orientation);
		this.imageMin = imageMin;
		this.imageMax = imageMax;
		this.imageMaxOffset = -1;
		this.imageMinOffset = -1;
	}

	/**
	 * Call after the orientation changes. Only the spatial dimensions and numVoxels are refreshed;
	 * timepoint counts and arrays keep their constructor values.
	 */
	public void reconcile() {	
		xDim = orientation.getXDim();
		yDim = orientation.getYDim();
		zDim = orientation.getZDim();
		numVoxels = xDim * yDim * zDim;
	}

	/**
	 * Drops the references this object holds. The calculation methods need volume and the
	 * coordinate objects, so the object is not meant to be used after this.
	 */
	public void clear() {
		orientation = null;
		user = null;
		pbListener = null;
		volume = null;
		maxVoxel = null;
		minVoxel = null;
	}

	/**
	 * Each worker thread sets this while it runs. All calculations write the same result fields,
	 * so results hold only until the next run starts.
	 */
	public boolean isWorking() {
		return isWorking;
	}

	/**
	 * Sets the listener that receives progress bar updates.
	 * @param pbListener The class responsible for the progress bar.
	 */
	public void setProgressBarListener(ProgressBarListener pbListener) {
		this.pbListener = pbListener;
	}

	/**
	 * Finds the image min/max on a new thread, for <b>all timepoints or just the current timepoint</b>.
	 */
	public void findMaxMinFast(Object source, final boolean doTime) {
		// The scan runs on a new thread. Results land in imageMin and imageMax, and the volume is
		// notified through updateMaxMin.
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				doFindMaxMinFast(source, doTime);
				isWorking = false;
			}
		}).start();
	}
	
	/**
	 * Finds the image min/max within the given bounds, without a progress bar and without
	 * notifying the volume. Voxels outside the image count as 0.0.
	 * 
	 * @param imageBounds The image bounds defining the volume of interest.
	 */
	public void doFindMaxMinFast(ImageBounds imageBounds) {
		// Runs quietly on the calling thread with no progress bar and no updateMaxMin call, so the
		// caller reads getImageMin() and getImageMax() itself.
		doFindMaxMinFast(null, imageBounds, true);
	}

	/**
	 * Finds the image min/max within the given bounds on a new thread.
	 * @param source Who is asking the question?
	 * @param ib The image bounds containing the region of interest.
	 */
	public void findMaxMinFast(Object source, final ImageBounds ib) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				doFindMaxMinFast(source, ib, false);
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Finds the image min/max within the given bounds. Voxels outside the image count as 0.0.
	 * 
	 * @param source Who is asking the question.
	 * @param bounds The bounds of the volume of interest, or null for the first timepoint of the whole image.
	 * @param quiet If true, no progress bar is shown and the volume is not notified.
	 */
	public void doFindMaxMinFast(Object source, ImageBounds bounds, boolean quiet) {
		double value = 0;
		boolean firstValueSeen = false;

		// Without bounds only timepoint 0 of the whole image is scanned, because endTimepoint
		// stays 0.
		int startX = 0;
		int endX = xDim - 1;
		int startY = 0;
		int endY = yDim - 1;
		int startZ = 0;
		int endZ = zDim - 1;
		int startTimepoint = 0;
		int endTimepoint = 0;

		// Bounds are inclusive on every axis and may reach outside the image.
		if (bounds != null) {
			startX = bounds.getMinX();
			endX = bounds.getMaxX();

			startY = bounds.getMinY();
			endY = bounds.getMaxY();

			startZ = bounds.getMinZ();
			endZ = bounds.getMaxZ();

			startTimepoint = bounds.getMinT();
			endTimepoint = bounds.getMaxT();			
		}
		ProgressBar progressBar = null;
		if (!quiet) {
			progressBar = new ProgressBar(pbListener, "Finding Max/Min");
		}
		// Progress advances once per slice per timepoint. Example: timepoints 0 to 1 and slices 2
		// to 4 give 2 * 3 = 6 steps.
		int totalIterations = (endTimepoint - startTimepoint + 1) * (endZ - startZ + 1);		
		int totalIterationCounter = 0;		
		if (progressBar != null) {
			progressBar.init(0, 0, totalIterations);
		}
		try {
			for (int t = startTimepoint; t <= endTimepoint; t++) {
				for (int z = startZ; z <= endZ; z++) {
					if (progressBar != null) {
						progressBar.setValue(totalIterationCounter++);
					}
					// Checked once per slice. Throwing ends the scan with partial imageMin and
					// imageMax and no notification.
					if (user != null && user.isClosing()) {
						throw new KillException();
					}
					for (int y = startY; y <= endY; y++) {
						for (int x = startX; x <= endX; x++) {
							// Positions outside the image read as 0.0, so bounds past the edge
							// pull the range toward zero. Example: values all between 5 and 9 give
							// imageMin 0.0 if the bounds cross the edge.
							if (x >= 0 && x < xDim &&
									y >= 0 && y < yDim &&
									z >= 0 && z < zDim &&
									t >= 0 && t < numTimepoints) {
								value = volume.getVoxelValueAtIndex(x, y, z, t, false);
							}
							else {
								value = 0.0;
							}
							// The first value seeds both extremes, so the following branches can
							// be exclusive.
							if (firstValueSeen == false) {
								imageMax = value;
								imageMin = value;
								firstValueSeen = true;
							}
							else if (value > imageMax) {
								imageMax = value;
							}
							else if (value < imageMin) {
								imageMin = value;
							}
						}
					}
				}
			}
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}
			// Only a completed, non-quiet scan notifies the volume.
			if (!quiet) {
				volume.updateMaxMin(source);
			}
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace();
			}			
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}
		}
	}
	
	/**
	 * Finds the image min/max for <b>all timepoints or just the current timepoint</b>,
	 * then notifies the volume.
	 * @param source Who is asking the question?
	 * @param allTimepoints Whether to scan all timepoints.
	 */
	public void doFindMaxMinFast(Object source, boolean allTimepoints) {
		ProgressBar progressBar = new ProgressBar(pbListener, "Finding Max/Min");

		try {
			// Offsets are linear across timepoints, numVoxels per timepoint. When scanning one
			// timepoint, addAmount shifts the start. Example: with 1000 voxels per volume and
			// current timepoint 2, offsets 2000 to 2999 are read.
			int max = (allTimepoints? numVoxelsTime : numVoxels);
			// Progress updates about every 1% of voxels. step is forced to 1 below 101 voxels so
			// the modulo never divides by zero.
			int step = (max-1)/100;
			int addAmount = (allTimepoints? 0 : volume.getCurrentTimepoint() * numVoxels);
			if (step == 0) {
				step = 1;
			}
			// The voxel at offset addAmount seeds both extremes and both offsets.
			imageMin = imageMax = volume.getVoxelValueAtOffset(0 + addAmount);
			imageMinOffset = imageMaxOffset = addAmount;

			if (progressBar != null) {
				progressBar.init(0, 0, max-1);
			}
			double value;

			for (int i = 1; i < max; i++) {
				if (user != null && user.isClosing()) {
					throw new KillException();
				}
				value = volume.getVoxelValueAtOffset(i + addAmount);

				if ((i%step == 0) && progressBar != null) {
					progressBar.setValue(i);
				}

				if (value > imageMax) {
					imageMax = value;
					// Stored offsets are absolute and include addAmount.
					imageMaxOffset = i + addAmount;
				}
				else if (value < imageMin) {
					imageMin = value;
					imageMinOffset = i + addAmount;
				}
			}

			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}
			volume.updateMaxMin(source);
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace();
			}			
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}
		}
	}
	
	/**
	 * Calculates an intensity display range from a sample of voxels around the center of the volume.
	 * @return An array: {minimum,maximum} intensity.
	 */
	public double[] findDisplayRange() {
		// The sample is an 11 x 11 x 11 grid (2*range+1 per axis, 1331 values) centred on the
		// middle voxel. minimumThreshold and maximumThreshold set how many sorted values are
		// dropped at each end.
		final int range = 5;
		final int minimumThreshold = 13;
		final int maximumThreshold = 13;

		double[] minMax = new double[2];
		try {
			int startX = xDim/2;
			int startY = yDim/2;
			int startZ = zDim/2;

			// The grid spacing in voxels is 5 mm divided by the voxel size, clamped to 1..range.
			// Example: 2 mm voxels give 2.5, 0.5 mm voxels give 10 clamped to 5, and 10 mm voxels
			// give 0.5 raised to 1.
			double sliceInMm = 5;
			final double xmm = Math.abs(sliceInMm/volume.getXSize());
			final double ymm = Math.abs(sliceInMm/volume.getYSize());
			final double zmm = Math.abs(sliceInMm/volume.getZSize());

			double xjump;
			double yjump;
			double zjump;
			if(xmm > range){
				xjump = range;
			}
			else if (xmm < 1){
				xjump = 1;
			}
			else {
				xjump = xmm;
			}
			if(ymm > range){
				yjump = range;
			}
			else if (ymm < 1){
				yjump = 1;
			}
			else {
				yjump = ymm;
			}
			if(zmm > range) {
				zjump = range;
			}
			else if (zmm < 1){
				zjump = 1;
			}
			else {
				zjump = zmm;
			}
			double totalRange = range*2 + 1;
			double[] values = new double[(int) (totalRange * totalRange * totalRange)];
			for (int z = 0; z < totalRange; z++) {
				for (int y = 0; y < totalRange; y++) {
					for (int x = 0; x < totalRange; x++) {
						// Offsets from the centre are truncated toward zero after scaling. With
						// spacing 2.5, grid step x = 2 gives (2 - 5) * 2.5 = -7.5, taken as -7.
						int xx = startX + (int) (((double)x - (double)range)*xjump);
						int yy = startY + (int) (((double)y - (double)range)*yjump);
						int zz = startZ + (int) (((double)z - (double)range)*zjump);
						// Grid points outside the volume are skipped and keep the array default of
						// 0, so they sort among the zeros.
						if (xx < 0 ||
								xx >= xDim ||
								yy < 0 ||
								yy >= yDim ||
								zz < 0 ||
								zz >= zDim) {
							continue;
						}
						values[(int) (z * totalRange * totalRange + y * totalRange + x)] = 
								volume.getVoxelValueAtIndex(xx, yy, zz, false, true);
					}
				}
			}
			QuickSort.quicksort(values);
			int index = 0;
			// Leading zeros are skipped, whether they are skipped grid points or real zero voxels.
			// The loop only runs while values[index] is 0, so a negative value sorted first stops
			// it at once.
			while (index < values.length && values[index] == 0) {
				index++;
			}
			// The 13 lowest remaining values are then dropped. If that runs past the end,
			// minMax[0] stays 0.0.
			index += minimumThreshold;
			if (index < values.length) {
				minMax[0] = values[index];
			}
			// The maximum is the 13th largest sample, values[1318] of 1331. The zero skip does not
			// affect it.
			minMax[1] = values[values.length - maximumThreshold];
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			if (Volume.PRINT_STACK_TRACES) {
				e.printStackTrace();
			}			
		}

		return minMax;
	}

	/**
	 * Calculates the statistics for each slice in the given direction, on a new thread.
	 * Results are sent to the user.
	 */
	public void calculateAllSliceStats(final int sliceDirection) {
		// The viewer dimensions are read on the calling thread, so user must be set before this
		// call. Each slice is scanned in the viewer's index space with no per-slice progress bar.
		final int xDimViewer = user.getXDim(), yDimViewer = user.getYDim(), zDimViewer = user.getZDim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating Slice Stats");
				try {
					// Only axial, coronal and sagittal do work. SLICE_DIRECTION_TEMPORAL or any
					// other value starts the thread and ends without a callback.
					if (sliceDirection ==	SLICE_DIRECTION_AXIAL) {
						isWorking = true;
						progressBar.init(0, 0, zDimViewer);

						for (int z = 0; z < zDimViewer; z++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							// Each slice overwrites the shared fields, so the user must read them
							// inside sliceCalculationFinished. A slice that spans the whole
							// volume, as in a one-slice-thick volume, is reported through
							// volumeCalculationFinished instead.
							doCalculateStats(0, xDimViewer-1, 0, yDimViewer-1, z, z, false, z, sliceDirection,-1);
							Thread.yield();
							progressBar.setValue(z);
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;
					}
					else if (sliceDirection ==	SLICE_DIRECTION_CORONAL) {
						isWorking = true;
						progressBar.init(0, 0, yDimViewer);

						for (int y = 0; y < yDimViewer; y++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							doCalculateStats(0, xDimViewer-1, y, y, 0, zDimViewer-1, false, y, sliceDirection, -1);
							Thread.yield();							
							progressBar.setValue(y);
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;						
					}
					else if (sliceDirection == SLICE_DIRECTION_SAGITTAL) {
						isWorking = true;
						progressBar.init(0, 0, xDimViewer);

						for (int x = 0; x < xDimViewer; x++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							doCalculateStats(x, x, 0, yDimViewer-1, 0, zDimViewer-1, false, x, sliceDirection, -1);
							Thread.yield();							
							progressBar.setValue(x);
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;						
					}
				}
				catch (KillException e) {
					progressBar.setValue(progressBar.getMax());
					isWorking = false;
				}
				catch (Exception e) {
					progressBar.setValue(progressBar.getMax());
					isWorking = false;
				}
			}
		}).start();
	}

	/**
	 * Calculates the statistics for the parent volume, with each timepoint being taken as its own
	 * entity, on a new thread. Results are sent to the user.
	 */
	public void calculateAllVolumesStats() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating Volume Stats");
				try {
					isWorking = true;
					progressBar.init(0, 0, numTimepoints);

					for (int t = 0; t < numTimepoints; t++) {
						if (user != null) {
							if (user.isClosing()) {
								throw new KillException();
							}
						}
						// Full bounds with an explicit timepoint, so each timepoint is reported
						// through volumeCalculationFinished with slice and direction -1.
						// Afterwards the fields hold only the last timepoint.
						doCalculateStats(0, xDim-1, 0, yDim-1, 0, zDim-1, false, -1, -1, t);
						Thread.yield();						
						progressBar.setValue(t);						
					}	
					progressBar.setValue(progressBar.getMax());
					isWorking = false;					
				}
				catch (KillException e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());					
				}
				catch (Exception e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());					
				}
			}
		}).start();
	}

	/**
	 * Calculates the statistics for the entire parent volume at the current timepoint, on a new
	 * thread. Results are sent to the user.
	 */
	public void calculateStats() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				// Timepoint -1 selects the volume's current timepoint inside doCalculateStats.
				doCalculateStats(0, xDim-1, 0, yDim-1, 0, zDim-1, true, -1, -1, -1);
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Calculates the statistics for a subset of the parent volume, such as a single slice, on a new
	 * thread. Results are sent to the user.
	 * @param startX The starting X value.
	 * @param endX The ending X value.
	 * @param startY The starting Y value.
	 * @param endY The ending Y value.
	 * @param startZ The starting Z (slice index) value.
	 * @param endZ The ending Z (slice index) value.
	 * @param slice The slice number reported to the user.
	 * @param sliceDirection The slice direction reported to the user.
	 */
	public void calculateStats(final int startX, final int endX, final int startY, final int endY, final int startZ, final int endZ, final int slice, final int sliceDirection) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				doCalculateStats(startX, endX, startY, endY, startZ, endZ, true, slice, sliceDirection, -1);
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Sets the user that will receive any completion results.
	 * @param user User to receive calculation completion results from this object.
	 */
	public void setUser(ImageStatsUser user) {
		this.user = user;
	}

	/**
	 * Calculates the statistics for a subset of the parent volume at one timepoint. Results are sent
	 * to the user.
	 * @param startX The starting X value.
	 * @param endX The ending X value.
	 * @param startY The starting Y value.
	 * @param endY The ending Y value.
	 * @param startZ The starting Z (slice index) value.
	 * @param endZ The ending Z (slice index) value.
	 * @param showProgress Whether or not a progress bar should be used.
	 * @param slice The slice number reported to the user.
	 * @param sliceDirection The slice direction reported to the user.
	 * @param timepoint if not equal to -1, will calculate stats according to the timepoint handed in (rather than current timepoint)
	 */	
	private void doCalculateStats(int startX, int endX, int startY, int endY, int startZ, int endZ, boolean showProgress, int slice, int sliceDirection, int timepoint) {
		ProgressBar progressBar = null;

		if (showProgress) {
			progressBar = new ProgressBar(pbListener, "Calculating Stats");
		}
		// Fields are reset before the scan. A killed or failed run leaves partly accumulated
		// values and sends no callback.
		com = 0.0;
		size = 0.0;
		stdev = 0.0;
		max = 0.0;
		min = 0.0;
		sum = 0.0;
		mean = 0.0;
		minVoxel.xInt=minVoxel.yInt=minVoxel.zInt = 0;
		maxVoxel.xInt=maxVoxel.yInt=maxVoxel.zInt = 0;
		centerOfMass.xInt=centerOfMass.yInt=centerOfMass.zInt = 0;

		try {

			double value = 0.0, sum2=0.0, comX = 0.0, comY = 0.0, comZ = 0.0, comDenom=0.0;
			// True until the first voxel has been read.
			boolean firstValueSeen = true;

			if (progressBar != null) {
				// Progress is counted in voxels. Each slice sets it to the number of voxels before
				// slice z, so a sub-range starts the bar at its first slice's position.
				progressBar.init(0, 0, numVoxels-1);
			}
			// user is read here without a null check. If it is null, the exception is caught below
			// and nothing is reported.
			boolean hackedStats = user.isWorldMode();
			boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
			boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
			int transformIndex = volume.getCurrentIndexTransformIndex();
			int worldTransformIndex = volume.getCurrentWorldTransformIndex();
			boolean mmMode = user.isCurrentScreenVolumeMMmode();
			int mmMatrixIndex = user.getMMmodeTransformIndex();
			// An mm matrix index of -1 means no mm transform is applied.
			boolean applyMMTransform = mmMatrixIndex != -1;
			double xSize  = user.getXSize();
			double ySize  = user.getYSize();
			double zSize  = user.getZSize();

			Coordinate coor = new Coordinate();
			
			if (timepoint == -1) {
				timepoint = volume.getCurrentTimepoint();
			}
			
			//Scans down, left to right, and front to back.
			for (int z = startZ; z <= endZ; z++) {
				if (progressBar != null) {
					progressBar.setValue(xDim * yDim * z);
				}
				for (int y = startY; y <= endY; y++) {
					for (int x = startX; x <= endX; x++) {
						if (user != null) {
							if (user.isClosing()) {
								throw new KillException();
							}
						}
						// World mode takes precedence over mm mode. mm mode samples at index times
						// the user's voxel size; otherwise the raw index is read.
						if (!hackedStats && mmMode) {
							value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timepoint, applyMMTransform, mmMatrixIndex);
						}
						else if (hackedStats) {
							coor.setValues(x,y,z);
							user.convertIndexToWorldCoordinate(coor);							
							value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, timepoint, worldTransformMode);
						}
						else {
							value = volume.getVoxelValueAtIndex(x, y, z, timepoint, indexTransformMode);
						}
						// The first voxel seeds both extremes and their positions, which lets the
						// tests below be exclusive.
						if (firstValueSeen) {
							min = max = value;

							minVoxel.xInt = maxVoxel.xInt = x;
							minVoxel.yInt = maxVoxel.yInt = y;
							minVoxel.zInt = maxVoxel.zInt = z;
							firstValueSeen = false;
						}
						if (max < value) {
							max = value;
							maxVoxel.xInt = x;
							maxVoxel.yInt = y;
							maxVoxel.zInt = z;
						}
						else if (min > value) {
							min = value;
							minVoxel.xInt = x;
							minVoxel.yInt = y;
							minVoxel.zInt = z;
						}

						// The centre of mass is weighted by absolute intensity, so negative values
						// pull it the same way positive ones do. Example: value 1 at x = 0 and -3
						// at x = 4 give x = (0 + 12) / 4 = 3.
						double temporary = Math.abs(value);

						comX += temporary * x;
						comY += temporary * y;
						comZ += temporary * z;
						sum += value;
						comDenom += temporary;
						sum2 += Math.pow(value, 2);

						size += 1;
					}
				}
			}
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}
			// Both extremes share one timepoint, because only one timepoint is scanned.
			maxVoxel.timepoint = timepoint;
			minVoxel.timepoint = timepoint;

			// An empty range (start greater than end) leaves size 0 and makes the mean NaN.
			mean = sum / size;
			// This is the sample standard deviation from running sums: sqrt((n*Σx² − (Σx)²) /
			// (n(n−1))). Example: 1, 2, 3 give n = 3, Σx = 6, Σx² = 14, so (42 − 36) / 6 = 1. One
			// voxel divides by zero, and getStandardDeviation() returns 0.0 for NaN or infinite
			// results.
			stdev = Math.sqrt((size * sum2 - Math.pow(sum, 2)) / (size * (size - 1)));

			// If every intensity is zero, comDenom is 0 and the coordinates become NaN.
			centerOfMass.setValues(comX/comDenom, comY/comDenom, comZ/comDenom, timepoint);
			// com is the voxel value sampled at the centre of mass, with the same mode precedence
			// as the scan. Index mode rounds to the nearest voxel.
			if (!hackedStats && mmMode) {
				value = volume.getVoxelValueAtMM(centerOfMass.xDbl*xSize, centerOfMass.yDbl*ySize, centerOfMass.zDbl*zSize, timepoint, applyMMTransform, mmMatrixIndex);
			}
			else if (hackedStats) {
				coor.setValues(centerOfMass.xDbl,centerOfMass.yDbl,centerOfMass.zDbl);
				user.convertIndexToWorldCoordinate(coor);			
				value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, timepoint, worldTransformMode);
			}
			else {
				value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMass.xDbl), (int)Math.round(centerOfMass.yDbl), (int)Math.round(centerOfMass.zDbl), timepoint, indexTransformMode);
			}
			com = value;

			// The whole-volume test compares against this object's dimensions. Any smaller range
			// is reported as a slice.
			boolean doScanOfEntireVolume = ((startX == 0) && (endX == xDim-1) &&
					(startY == 0) && (endY == yDim-1) &&
					(startZ == 0) && (endZ == zDim-1));

			if (user != null) {
				// The transform number is reported one-based. World transform wins over index
				// transform, and with neither the value stays null.
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex + 1);
				}

				if (!doScanOfEntireVolume) {					
					user.sliceCalculationFinished(volume, slice, sliceDirection, transformIndexRep);
				}
				else {
					user.volumeCalculationFinished(volume, transformIndexRep);
				}
			}
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
	}

	/**
	 * Calculates the statistics over all voxels of all timepoints, on a new thread. Results are
	 * sent to the user.
	 */	
	public void calculateTimeseriesStats() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				doCalculateTimeseriesStats();
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Calculates the statistics over all voxels of all timepoints. Results are sent to the user.
	 */	
	private void doCalculateTimeseriesStats() {
		boolean showProgress = true;

		ProgressBar progressBar = null;

		if (showProgress) {
			progressBar = new ProgressBar(pbListener, "Calculating Stats");
		}
		com = 0.0;
		size = 0.0;
		stdev = 0.0;
		max = 0.0;
		min = 0.0;
		sum = 0.0;
		mean = 0.0;
		minVoxel.xInt=minVoxel.yInt=minVoxel.zInt = 0;
		maxVoxel.xInt=maxVoxel.yInt=maxVoxel.zInt = 0;
		centerOfMass.xInt=centerOfMass.yInt=centerOfMass.zInt = 0;

		try {

			double value = 0.0, sum2=0.0, comX = 0.0, comY = 0.0, comZ = 0.0,  comT=0, comDenom=0.0;
			boolean firstValueSeen = true;

			if (progressBar != null) {
				progressBar.init(0, 0, numVoxelsTime);
			}

			int startX = 0;
			int endX = xDim-1;
			int startY = 0;
			int endY = yDim-1;
			int startZ = 0;
			int endZ = zDim-1;
			int startT = 0;
			int endT = numTimepoints-1;

			boolean hackedStats = user.isWorldMode();
			boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
			boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();

			int transformIndex = volume.getCurrentIndexTransformIndex();
			int worldTransformIndex = volume.getCurrentWorldTransformIndex();
			boolean mmMode = user.isCurrentScreenVolumeMMmode();
			int mmMatrixIndex = user.getMMmodeTransformIndex();
			boolean applyMMTransform = mmMatrixIndex != -1;
			double xSize  = user.getXSize();
			double ySize  = user.getYSize();
			double zSize  = user.getZSize();

			Coordinate coor = new Coordinate();
			
			//Scans down, left to right, and front to back.
			for (int t = startT; t <= endT; t++) {
				if (progressBar != null) {
					// Progress is set per timepoint to the number of voxels before it.
					progressBar.setValue(xDim * yDim * zDim * t);
				}
				for (int z = startZ; z <= endZ; z++) {
					for (int y = startY; y <= endY; y++) {
						for (int x = startX; x <= endX; x++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							if (!hackedStats && mmMode) {
								value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, t, applyMMTransform, mmMatrixIndex);
							}
							else if (hackedStats) {
								coor.setValues(x,y,z);
								user.convertIndexToWorldCoordinate(coor);			
								value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, t, worldTransformMode);
							}
							else {
								value = volume.getVoxelValueAtIndex(x, y, z, t, indexTransformMode);
							}
							if (firstValueSeen) {
								min = max = value;

								minVoxel.xInt = maxVoxel.xInt = x;
								minVoxel.yInt = maxVoxel.yInt = y;
								minVoxel.zInt = maxVoxel.zInt = z;
								// Extreme positions here also record the timepoint, because every
								// timepoint is scanned.
								minVoxel.timepoint = maxVoxel.timepoint = t;
								firstValueSeen = false;
							}
							if (max < value) {
								max = value;
								maxVoxel.xInt = x;
								maxVoxel.yInt = y;
								maxVoxel.zInt = z;
								maxVoxel.timepoint = t;
							}
							else if (min > value) {
								min = value;
								minVoxel.xInt = x;
								minVoxel.yInt = y;
								minVoxel.zInt = z;
								minVoxel.timepoint = t;
							}

							double temporary = Math.abs(value);

							comX += temporary * x;
							comY += temporary * y;
							comZ += temporary * z;
							comT += temporary * t;
							sum += value;
							comDenom += temporary;
							sum2 += Math.pow(value, 2);

							size += 1;
						}
					}
				}
			}
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}

			mean = sum / size;
			stdev = Math.sqrt((size * sum2 - Math.pow(sum, 2)) / (size * (size - 1)));

			// The temporal centre of mass is rounded to the nearest timepoint, which is then used
			// to sample com.
			centerOfMass.setValues(comX/comDenom, comY/comDenom, comZ/comDenom, (int)Math.round(comT/comDenom));
			if (!hackedStats && mmMode) {
				value = volume.getVoxelValueAtMM(centerOfMass.xDbl*xSize, centerOfMass.yDbl*ySize, centerOfMass.zDbl*zSize, centerOfMass.timepoint, applyMMTransform, mmMatrixIndex);
			}
			else if (hackedStats) {
				coor.setValues(centerOfMass.xDbl,centerOfMass.yDbl,centerOfMass.zDbl);
				user.convertIndexToWorldCoordinate(coor);			
				value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMass.timepoint, worldTransformMode);
			}
			else {
				value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMass.xDbl), (int)Math.round(centerOfMass.yDbl), (int)Math.round(centerOfMass.zDbl), centerOfMass.timepoint, indexTransformMode);
			}
			com = value;

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex + 1);
				}
				user.timeseriesCalculationFinished(volume, transformIndexRep);
			}
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
	}
	
	/**
	 * Calculates the ROI statistics over all timepoints on a new thread and sends the results to the user.
	 * 
	 * @param maskBuffer Byte buffer containing the ROI data.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 */
	public void calculateROITimeseriesStats(final ByteBuffer maskBuffer, final byte selectedROIs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				doCalculateROITimeseriesStats(maskBuffer, selectedROIs);
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Finds stats for the selected ROIs over all timepoints. Summary results are sent to the user.
	 * @param maskBuffer Byte buffer containing the ROI data.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 */
	private void doCalculateROITimeseriesStats(ByteBuffer maskBuffer, byte selectedROIs) {

		boolean showProgress = true;

		ProgressBar progressBar = null;

		if (showProgress) {
			progressBar = new ProgressBar(pbListener, "Calculating ROI Stats");
		}
		try {

			double value = 0.0;
			if (progressBar != null) {
				progressBar.init(0, 0, numVoxels-1);
			}	

			//Clear and/or initialize arrays.
			for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
				double[] localSum = sumROI;
				double[] localStd = stdevROI;
				double[] localCommasSum = comROI;
				minROI[roiIndex] = maxROI[roiIndex] = meanROI[roiIndex] = sizeROI[roiIndex] = localSum[roiIndex] = localStd[roiIndex] = localCommasSum[roiIndex] = 0;

				Coordinate4D localMin = minVoxelROI[roiIndex];
				Coordinate4D localMax = maxVoxelROI[roiIndex];
				Coordinate4D localCom = centerOfMassROI[roiIndex];
				localMin.xInt=localMin.yInt=localMin.zInt = 0;
				localMax.xInt=localMax.yInt=localMax.zInt = 0;
				localCom.xInt=localCom.yInt=localCom.zInt = 0;
			}
			byte maskValue = 0;
			double[] sum2 = new double[8];
			boolean[] firstValueSeen = {true, true, true, true, true, true, true, true};
			double[] localCommasX = new double[8];
			double[] localCommasY = new double[8];
			double[] localCommasZ = new double[8];
			double[] localCommasT = new double[8];
			double[] localCommasDenom = new double[8];

			int startX = 0;
			int endX = xDim-1;
			int startY = 0;
			int endY = yDim-1;
			int startZ = 0;
			int endZ = zDim-1;
			int startT = 0;
			int endT = numTimepoints-1;

			// Here mmMode holds the world-mode flag, applyMMTransform the mm-mode flag, and
			// mmMatrixToApply whether an mm matrix index is set. The branch order still gives
			// world mode precedence.
			boolean mmMode = user.isWorldMode();
			boolean applyMMTransform = user.isCurrentScreenVolumeMMmode();
			int mmMatrixIndex = user.getMMmodeTransformIndex();
			boolean mmMatrixToApply = mmMatrixIndex != -1; 
			boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
			boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
			int transformIndex = volume.getCurrentIndexTransformIndex();
			int worldTransformIndex = volume.getCurrentWorldTransformIndex();

			int dimX = user.getXDim();
			int dimY = user.getYDim();
			int mX = dimX + 1;
			int mY = dimY + 1;

			double xSize  = user.getXSize();
			double ySize  = user.getYSize();
			double zSize  = user.getZSize();

			Coordinate coor = new Coordinate();
			//Scans down, left to right, and front to back.
			for (int t = startT; t <= endT; t++) {
				if (progressBar != null) {
					progressBar.setValue(xDim * yDim * zDim * t);
				}
				for (int z = startZ; z <= endZ; z++) {
					int mZY = mX*mY*z; 
					for (int y = startY; y <= endY; y++) { 
						int mY2 = mX*y; 
						for (int x = startX; x <= endX; x++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							// The mask has rows of the user X dimension plus one and slices of
							// (X+1)*(Y+1) bytes. Example: with user dims 10 by 10, voxel (2, 3, 1)
							// reads mask byte 2 + 11*3 + 121*1 = 156. The same mask byte is used
							// for every timepoint.
							int index = x + mY2 + mZY;
							maskValue = maskBuffer.get(index);	

							// Voxels in no selected ROI are rejected before any sampling.
							if ((maskValue & selectedROIs) == 0) {
								continue;
							}
							if (!mmMode && applyMMTransform) {
								value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, t, mmMatrixToApply, mmMatrixIndex);
							}
							else if (mmMode) {
								coor.setValues(x,y,z);
								user.convertIndexToWorldCoordinate(coor);
								value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, t, worldTransformMode);
							}
							else {
								value = volume.getVoxelValueAtIndex(x, y, z, t, indexTransformMode);
							}
							// A voxel in several selected ROIs is counted once in each of them.
							for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
								if ((selectedROIs & storedMask[roiIndex] & maskValue) == 0) {
									continue;
								}						
								if (firstValueSeen[roiIndex]) {
									minROI[roiIndex] = maxROI[roiIndex] = value;
									minVoxelROI[roiIndex].xInt = maxVoxelROI[roiIndex].xInt = x;
									minVoxelROI[roiIndex].yInt = maxVoxelROI[roiIndex].yInt = y;
									minVoxelROI[roiIndex].zInt = maxVoxelROI[roiIndex].zInt = z;
									minVoxelROI[roiIndex].timepoint = maxVoxelROI[roiIndex].timepoint = t;
									firstValueSeen[roiIndex] = false;
								}

								if (maxROI[roiIndex] < value) {
									maxROI[roiIndex] = value;
									maxVoxelROI[roiIndex].xInt = x;
									maxVoxelROI[roiIndex].yInt = y;
									maxVoxelROI[roiIndex].zInt = z;
									maxVoxelROI[roiIndex].timepoint = t;
								}
								else if (minROI[roiIndex] > value) {
									minROI[roiIndex] = value;
									minVoxelROI[roiIndex].xInt = x;
									minVoxelROI[roiIndex].yInt = y;
									minVoxelROI[roiIndex].zInt = z;
									minVoxelROI[roiIndex].timepoint = t;
								}

								double temporary = Math.abs(value);

								localCommasX[roiIndex] += temporary * x;
								localCommasY[roiIndex] += temporary * y;
								localCommasZ[roiIndex] += temporary * z;
								localCommasT[roiIndex] += temporary * t;
								sumROI[roiIndex] += value;
								localCommasDenom[roiIndex] += temporary;
								sum2[roiIndex] += Math.pow(value, 2);

								sizeROI[roiIndex] += 1;
							}
						}
					}
				}
			}

			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}

			//Finish the stats for each index.
			for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
				// A selected ROI with no voxels ends with size 0, a NaN mean and a NaN centre of
				// mass, and so does every unselected slot. Math.round(NaN) is 0, so in index mode
				// its com samples voxel (0, 0, 0).
				meanROI[roiIndex] = sumROI[roiIndex] / sizeROI[roiIndex];
				stdevROI[roiIndex] = Math.sqrt((sizeROI[roiIndex] * sum2[roiIndex] - Math.pow(sumROI[roiIndex], 2)) / (sizeROI[roiIndex] * (sizeROI[roiIndex] - 1)));
				centerOfMassROI[roiIndex].setValues(localCommasX[roiIndex] / localCommasDenom[roiIndex], localCommasY[roiIndex] / localCommasDenom[roiIndex], localCommasZ[roiIndex] / localCommasDenom[roiIndex], (int)Math.round(localCommasT[roiIndex] / localCommasDenom[roiIndex]));
				if (!mmMode && applyMMTransform) {
					value = volume.getVoxelValueAtMM(centerOfMassROI[roiIndex].xDbl*xSize, centerOfMassROI[roiIndex].yDbl*ySize, centerOfMassROI[roiIndex].zDbl*zSize, centerOfMassROI[roiIndex].timepoint, mmMatrixToApply, mmMatrixIndex);
				}
				else if (mmMode) {
					coor.setValues(centerOfMassROI[roiIndex].xDbl,centerOfMassROI[roiIndex].yDbl,centerOfMassROI[roiIndex].zDbl);
					user.convertIndexToWorldCoordinate(coor);
					value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[roiIndex].timepoint, worldTransformMode);
				}
				else {
					value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[roiIndex].xDbl), (int)Math.round(centerOfMassROI[roiIndex].yDbl), (int)Math.round(centerOfMassROI[roiIndex].zDbl), centerOfMassROI[roiIndex].timepoint, indexTransformMode);
				}
				comROI[roiIndex] = value;
			}

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex+1);
				}
				user.roiTimeseriesCalculationFinished(volume, selectedROIs, transformIndexRep);
			}
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
	}

	/**
	 * Calculates the stats of the selected ROIs over the whole volume on a new thread and sends
	 * back the results.
	 * @param maskBuffer The buffer to run analysis on.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 */

	public void calculateROIStats(final ByteBuffer maskBuffer, final byte selectedROIs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				// Bounds come from the user dimensions and match the whole-volume test in
				// doCalculateROIStats, so this reports through roiVolumeCalculationFinished.
				doCalculateROIStats(maskBuffer, selectedROIs, 0, user.getXDim()-1, 0, user.getYDim()-1, 0, user.getZDim()-1, true, -1,-1,-1);
				isWorking = false;
			}
		}).start();
	}



	/**
	 * Calculates the stats of the selected ROIs within a subset of the parent volume, such as a
	 * single slice, on a new thread. Results are sent to the user.
	 * @param maskBuffer The buffer to run analysis on.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 * @param startX The starting X value.
	 * @param endX The ending X value.
	 * @param startY The starting Y value.
	 * @param endY The ending Y value.
	 * @param startZ The starting Z (slice index) value.
	 * @param endZ The ending Z (slice index) value.
	 * @param slice The slice number reported to the user.
	 * @param sliceDirection The slice direction reported to the user. 
	 */
	public void calculateROIStats(
			final ByteBuffer maskBuffer,
			final byte selectedROIs,
			final int startX,
			final int endX,
			final int startY,
			final int endY,
			final int startZ,
			final int endZ,
			final int slice,
			final int sliceDirection) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				isWorking = true;
				// No progress bar. The result is reported as a slice unless the bounds cover the
				// whole user volume.
				doCalculateROIStats(maskBuffer, selectedROIs, startX, endX, startY, endY, startZ, endZ, false, slice, sliceDirection, -1);
				isWorking = false;
			}
		}).start();
	}

	/**
	 * Calculates ROI statistics for each slice in the given direction.
	 * @param maskBuffer The buffer to run the analysis on.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 * @param sliceDirection What orientation/"slice direction" is being asked for: axial, coronal, or sagittal.
	 */
	public void calculateAllROISliceStats(
			final ByteBuffer maskBuffer,
			final byte selectedROIs,
			final int sliceDirection) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				int xDimViewer = user.getXDim(), yDimViewer = user.getYDim(), zDimViewer = user.getZDim();
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating ROI Stats");
				try {
					if (sliceDirection ==	SLICE_DIRECTION_AXIAL) {
						isWorking = true;
						progressBar.init(0, 0, zDimViewer);

						for (int z = 0; z < zDimViewer; z++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							// Each slice overwrites the shared ROI fields, so the user must read
							// them inside roiSliceCalculationFinished.
							doCalculateROIStats(maskBuffer, selectedROIs, 0, xDimViewer-1, 0, yDimViewer-1, z, z, false, z, sliceDirection, -1);
							progressBar.setValue(z);
							Thread.yield();
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;
					}
					else if (sliceDirection ==	SLICE_DIRECTION_CORONAL) {
						isWorking = true;
						progressBar.init(0, 0, yDimViewer);

						for (int y = 0; y < yDimViewer; y++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							doCalculateROIStats(maskBuffer, selectedROIs, 0, xDimViewer-1, y, y, 0, zDimViewer-1, false, y, sliceDirection, -1);
							progressBar.setValue(y);
							Thread.yield();
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;						
					}
					else if (sliceDirection == SLICE_DIRECTION_SAGITTAL) {
						isWorking = true;
						progressBar.init(0, 0, xDimViewer);

						for (int x = 0; x < xDimViewer; x++) {
							if (user != null) {
								if (user.isClosing()) {
									throw new KillException();
								}
							}
							doCalculateROIStats(maskBuffer, selectedROIs, x, x, 0, yDimViewer-1, 0, zDimViewer-1, false, x, sliceDirection, -1);
							progressBar.setValue(x);
							Thread.yield();
						}
						progressBar.setValue(progressBar.getMax());
						isWorking = false;						
					}
				}
				catch (KillException e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());
				}
				catch (Exception e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());
				}	
			}
		}).start();
	}

	/**
	 * Calculates ROI statistics for each timepoint.
	 * @param maskBuffer The buffer to be analyzed.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 */
	public void calculateAllROIVolumeStats(
			final ByteBuffer maskBuffer,
			final byte selectedROIs) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				int xDimViewer = user.getXDim(), yDimViewer = user.getYDim(), zDimViewer = user.getZDim();
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating ROI Stats");
				try {
					isWorking = true;
					progressBar.init(0, 0, numTimepoints);

					for (int t = 0; t < numTimepoints; t++) {
						if (user != null) {
							if (user.isClosing()) {
								throw new KillException();
							}
						}
						// Each timepoint is reported through roiVolumeCalculationFinished, and the
						// fields then hold only the last timepoint.
						doCalculateROIStats(maskBuffer, selectedROIs, 0, xDimViewer-1, 0, yDimViewer-1, 0, zDimViewer-1, false, -1, -1, t);
						progressBar.setValue(t);
						Thread.yield();
					}	
					progressBar.setValue(progressBar.getMax());
					isWorking = false;					
				}
				catch (KillException e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());					
				}
				catch (Exception e) {
					isWorking = false;
					progressBar.setValue(progressBar.getMax());					
				}
			}
		}).start();
	}


	/**
	 * Calculates the statistics for voxels belonging to the selected ROIs.
	 * Summary results are then sent to the user, if it exists.
	 * @param maskBuffer The buffer to be analyzed.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 * @param startX The starting X value.
	 * @param endX The ending X value.
	 * @param startY The starting Y value.
	 * @param endY The ending Y value.
	 * @param startZ The starting Z value.
	 * @param endZ The ending Z value.
	 * @param showProgress If a progress bar should be used.
	 * @param slice The slice number reported to the user.
	 * @param sliceDirection The slice direction reported to the user.
	 * @param timepoint If not equal to -1, the timepoint to calculate stats for (rather than the current timepoint).
	 */
	private void doCalculateROIStats(final ByteBuffer maskBuffer, final byte selectedROIs, final int startX, final int endX, final int startY, final int endY, final int startZ, final int endZ, boolean showProgress, int slice, int sliceDirection, int timepoint) {
		ProgressBar progressBar = null;

		if (showProgress) {
			progressBar = new ProgressBar(pbListener, "Calculating ROI Stats");
		}
		try {

			double value = 0.0;
			if (progressBar != null) {
				progressBar.init(0, 0, numVoxels-1);
			}	

			//Clear and/or initialize arrays.
			for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
				double[] localSum = sumROI;
				double[] localStd = stdevROI;
				double[] localCommasSum = comROI;
				minROI[roiIndex] = maxROI[roiIndex] = meanROI[roiIndex] = sizeROI[roiIndex] = localSum[roiIndex] = localStd[roiIndex] = localCommasSum[roiIndex] = 0;				

				Coordinate4D localMin = minVoxelROI[roiIndex];
				Coordinate4D localMax = maxVoxelROI[roiIndex];
				Coordinate4D localCom = centerOfMassROI[roiIndex];
				localMin.xInt=localMin.yInt=localMin.zInt = 0;
				localMax.xInt=localMax.yInt=localMax.zInt = 0;
				localCom.xInt=localCom.yInt=localCom.zInt = 0;
			}
			byte maskValue = 0;
			double[] sum2 = new double[8];
			boolean[] firstValueSeen = {true, true, true, true, true, true, true, true};
			double[] localCommasX = new double[8];
			double[] localCommasY = new double[8];
			double[] localCommasZ = new double[8];
			double[] localCommasDenom = new double[8];

			boolean mmMode = user.isWorldMode();
			boolean applyMMTransform = user.isCurrentScreenVolumeMMmode();
			int mmMatrixIndex = user.getMMmodeTransformIndex();
			boolean mmMatrixToApply = mmMatrixIndex != -1;

			boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
			boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
			int transformIndex = volume.getCurrentIndexTransformIndex();
			int worldTransformIndex = volume.getCurrentWorldTransformIndex();
			
			int dimX = user.getXDim();
			int dimY = user.getYDim();
			int mX = dimX + 1;
			int mY = dimY + 1;
			
			double xSize  = user.getXSize();
			double ySize  = user.getYSize();
			double zSize  = user.getZSize();

			Coordinate coor = new Coordinate();
			
			//If we weren't asked for a particular timepoint, use the volume's current timepoint.
			if (timepoint == -1) {
				timepoint = volume.getCurrentTimepoint();
			}
			
			//Scans down, left to right, and front to back.
			for (int z = startZ; z <= endZ; z++) {
				if (progressBar != null) {
					progressBar.setValue(xDim * yDim * z);
				}
				int mZY = mX*mY*z; 
				for (int y = startY; y <= endY; y++) {
					int mY2 = mX*y; 
					for (int x = startX; x <= endX; x++) {
						if (user != null) {
							if (user.isClosing()) {
								throw new KillException();
							}
						}						
						// Same mask layout as the timeseries scan: row stride is the user X
						// dimension plus one, slice stride (X+1)*(Y+1).
						int index = x + mY2 + mZY;
						maskValue = maskBuffer.get(index);	

						//Exclude any ROI's not selected
						if ((maskValue & selectedROIs) == 0) {
							continue;
						}
						if (!mmMode && applyMMTransform) {
							value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, timepoint, mmMatrixToApply, mmMatrixIndex);
						}
						else if (mmMode) {
							coor.setValues(x,y,z);
							user.convertIndexToWorldCoordinate(coor);
							value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, timepoint, worldTransformMode);
						}
						else {
							value = volume.getVoxelValueAtIndex(x, y, z, timepoint, indexTransformMode);
						}
						for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
							//In an ROI?
							if ((selectedROIs & storedMask[roiIndex] & maskValue) == 0) {
								continue;
							}						
							if (firstValueSeen[roiIndex]) {
								minROI[roiIndex] = maxROI[roiIndex] = value;
								minVoxelROI[roiIndex].xInt=maxVoxelROI[roiIndex].xInt = x;
								minVoxelROI[roiIndex].yInt=maxVoxelROI[roiIndex].yInt = y;
								minVoxelROI[roiIndex].zInt=maxVoxelROI[roiIndex].zInt = z;
								firstValueSeen[roiIndex] = false;
							}

							if (maxROI[roiIndex] < value) {
								maxROI[roiIndex] = value;
								maxVoxelROI[roiIndex].xInt = x;
								maxVoxelROI[roiIndex].yInt = y;
								maxVoxelROI[roiIndex].zInt = z;
							}
							else if (minROI[roiIndex] > value) {
								minROI[roiIndex] = value;
								minVoxelROI[roiIndex].xInt = x;
								minVoxelROI[roiIndex].yInt = y;
								minVoxelROI[roiIndex].zInt = z;
							}

							double temporary = Math.abs(value);

							localCommasX[roiIndex] += temporary * x;
							localCommasY[roiIndex] += temporary * y;
							localCommasZ[roiIndex] += temporary * z;
							sumROI[roiIndex] += value;
							localCommasDenom[roiIndex] += temporary;
							sum2[roiIndex] += Math.pow(value, 2);

							sizeROI[roiIndex] += 1;
						}
					}
				}
			}

			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}

			//Finish the stats for each index.
			for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
				// The timepoint is written into the extreme voxels of all eight slots after the
				// scan, including unused ones.
				maxVoxelROI[roiIndex].timepoint = timepoint;
				minVoxelROI[roiIndex].timepoint = timepoint;
				meanROI[roiIndex] = sumROI[roiIndex] / sizeROI[roiIndex];
				stdevROI[roiIndex] = Math.sqrt((sizeROI[roiIndex] * sum2[roiIndex] - Math.pow(sumROI[roiIndex], 2)) / (sizeROI[roiIndex] * (sizeROI[roiIndex] - 1)));
				centerOfMassROI[roiIndex].setValues(localCommasX[roiIndex] / localCommasDenom[roiIndex], localCommasY[roiIndex] / localCommasDenom[roiIndex], localCommasZ[roiIndex] / localCommasDenom[roiIndex], timepoint);
				if (!mmMode && applyMMTransform) {
					value = volume.getVoxelValueAtMM(centerOfMassROI[roiIndex].xDbl*xSize, centerOfMassROI[roiIndex].yDbl*ySize, centerOfMassROI[roiIndex].zDbl*zSize, timepoint, mmMatrixToApply, mmMatrixIndex);
				}
				else if (mmMode) {
					coor.setValues(centerOfMassROI[roiIndex].xDbl,centerOfMassROI[roiIndex].yDbl,centerOfMassROI[roiIndex].zDbl);
					user.convertIndexToWorldCoordinate(coor);
					value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, timepoint, worldTransformMode);
				}
				else {
					value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[roiIndex].xDbl), (int)Math.round(centerOfMassROI[roiIndex].yDbl), (int)Math.round(centerOfMassROI[roiIndex].zDbl), timepoint, indexTransformMode);
				}
				comROI[roiIndex] = value;
			}

			// The whole-volume test uses the user dimensions here, where doCalculateStats uses
			// this object's dimensions.
			boolean doScanOfEntireVolume = ((startX == 0) && (endX == user.getXDim()-1) &&
					(startY == 0) && (endY == user.getYDim()-1) &&
					(startZ == 0) && (endZ == user.getZDim()-1));

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex+1);
				}

				if (!doScanOfEntireVolume) {
					user.roiSliceCalculationFinished(volume, selectedROIs, slice, sliceDirection, transformIndexRep);
				}
				else {
					user.roiVolumeCalculationFinished(volume, selectedROIs, transformIndexRep);
				}
			}
		}
		catch (KillException e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
		catch (Exception e) {
			if (progressBar != null) {
				progressBar.setValue(progressBar.getMax());
			}			
		}
	}

	/**
	 * Calculates the stats along the line of the given LOIShape, over all
	 * timepoints, and sends the results to the user.
	 * @param shape The LOI (line) being calculated.
	 * @param direction The orientation it was drawn on
	 */	
	public void calculateLOITimeseriesStats(LOIShape shape, String direction) {
		// Runs on the calling thread. All eight slots are cleared, and only the slot at the
		// shape's color index is filled, so that index must lie in 0..7.
		int slice = shape.getSliceNum();
		int type = 0;

		int index = shape.getColor();
		for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
			double[] localSum = sumROI;
			double[] localStd = stdevROI;
			double[] localCommasSum = comROI;
			minROI[roiIndex] = maxROI[roiIndex] = meanROI[roiIndex] = sizeROI[roiIndex] = localSum[roiIndex] = localStd[roiIndex] = localCommasSum[roiIndex] = 0;				

			Coordinate4D localMin = minVoxelROI[roiIndex];
			Coordinate4D localMax = maxVoxelROI[roiIndex];
			Coordinate4D localCom = centerOfMassROI[roiIndex];
			localMin.xInt=localMin.yInt=localMin.zInt = 0;
			localMax.xInt=localMax.yInt=localMax.zInt = 0;
			localCom.xInt=localCom.yInt=localCom.zInt = 0;
		}

		// Direction is matched ignoring case. An unrecognised name leaves type 0, which is handled
		// as axial.
		if (direction.equalsIgnoreCase("axial")) {
			type = ImageStats.SLICE_DIRECTION_AXIAL;
		}
		else if (direction.equalsIgnoreCase("coronal")) {
			type = ImageStats.SLICE_DIRECTION_CORONAL;
		}
		else if (direction.equalsIgnoreCase("sagittal")) {
			type = ImageStats.SLICE_DIRECTION_SAGITTAL;
		}		

		double value = 0.0;

		boolean mmMode = user.isWorldMode();
		boolean applyMMTransform = user.isCurrentScreenVolumeMMmode();
		int mmMatrixIndex = user.getMMmodeTransformIndex();
		boolean mmMatrixToApply = mmMatrixIndex != -1;

		boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
		boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
		int transformIndex = volume.getCurrentIndexTransformIndex();
		int worldTransformIndex = volume.getCurrentWorldTransformIndex();
		
		// These are one above the user dimensions, so the bounds checks below pass coordinates 0
		// through getXDim() inclusive.
		int dimX = user.getXDim() + 1;
		int dimY = user.getYDim() + 1;
		int dimZ = user.getZDim() + 1;
		double xSize  = user.getXSize();
		double ySize  = user.getYSize();
		double zSize  = user.getZSize();

		Coordinate coor = new Coordinate();

		double[] localCommasX = new double[8];
		double[] localCommasY = new double[8];
		double[] localCommasZ = new double[8];
		double[] localCommasT = new double[8];
		double[] localCommasDenom = new double[8];

		double[] segment = new double[4];

		Point tempP = new Point();
		Point prevP = new Point();
		Point toDraw = new Point();

		int currX = 0;
		int currY=0;
		int currZ=0;

		double cumulative = 0;
		double currValue;
		double[] sum2 = new double[8];

		try {	

			// first stays false until the first point of the whole series has seeded min and max.
			// It is not reset per timepoint.
			boolean first = false;
			// The whole path is walked again for each timepoint.
			for (int t = 0; t < this.numTimepoints; t++) {
				//Iterate through the segments.
				PathIterator iterator = shape.getPathIterator(null);
				iterator.currentSegment(segment);
				prevP.setLocation((int)segment[0], (int)segment[1]);
				iterator.next();
				toDraw.setLocation(prevP);

				// The 2D path point maps into the volume by drawing plane: axial gives (x, y,
				// slice), coronal (x, slice, y), sagittal (slice, x, y).
				if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
					currX = toDraw.x;
					currY = toDraw.y;
					currZ = slice;
				}
				else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
					currX = toDraw.x;
					currY = slice;
					currZ = toDraw.y;
				}
				else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
					currX = slice;
					currY = toDraw.x;
					currZ = toDraw.y;
				}			
				// Points outside the volume read as 0. They still count in cumulative, so they
				// lower the mean.
				if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
					value = 0;
				}
				else {
					value = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, t);
				}			
				if (!first) {
					minROI[index] = maxROI[index] = value;
					minVoxelROI[index].xInt=maxVoxelROI[index].xInt = currX;
					minVoxelROI[index].yInt=maxVoxelROI[index].yInt = currY;
					minVoxelROI[index].zInt=maxVoxelROI[index].zInt = currZ;
					minVoxelROI[index].timepoint=maxVoxelROI[index].timepoint = t;
					first = true;
				}

				if (maxROI[index] < value) {
					maxROI[index] = value;
					maxVoxelROI[index].xInt = currX;
					maxVoxelROI[index].yInt = currY;
					maxVoxelROI[index].zInt = currZ;
					maxVoxelROI[index].timepoint = t;
				}
				else if (minROI[index] > value) {
					minROI[index] = value;
					minVoxelROI[index].xInt = currX;
					minVoxelROI[index].yInt = currY;
					minVoxelROI[index].zInt = currZ;
					minVoxelROI[index].timepoint = t;
				}

				double temporary = Math.abs(value);
				localCommasX[index] += temporary * currX;
				localCommasY[index] += temporary * currY;
				localCommasZ[index] += temporary * currZ;
				localCommasT[index] += temporary * t;
				sumROI[index] += value;
				localCommasDenom[index] += temporary;
				sum2[index] += Math.pow(value, 2);

				cumulative++;

				while(!iterator.isDone()) {	
					if (user != null) {
						if (user.isClosing()) {
							throw new KillException();
						}
					}
					iterator.currentSegment(segment);
					tempP.setLocation((int)segment[0], (int)segment[1]);
					int aX = Math.abs(tempP.x - prevP.x);
					int aY = Math.abs(tempP.y - prevP.y);										

					// Interior points step one voxel along the longer axis and interpolate the
					// other, adding 0.5 before the int cast. Example: from (0, 0) to (4, 2), sY is
					// 0.5 and gives (1, 1), (2, 1), (3, 2), then the vertex (4, 2) below. Adding
					// 0.5 and casting rounds half up for positive results but truncates toward
					// zero for negative ones.
					double sX = (aY == 0) ? 0 : (double)aX/(double)aY;
					double sY = (aX == 0) ? 0 : (double)aY/(double)aX;
					int cX = (tempP.x - prevP.x > 0)? 1: -1;
					int cY = (tempP.y - prevP.y > 0)? 1: -1;

					// Ties (aX equal to aY) step along x. A repeated vertex (aX and aY both 0)
					// adds no interior points, but its vertex is still sampled again below.
					if ((aX > 0) && (aX >= aY)) {
						// i runs from 1 to a-1 and excludes both ends, so a vertex shared by two
						// segments is sampled once, as the end of its segment.
						for (int i = 1; i < aX; i++) {
							int newX = (cX*i) + prevP.x;
							int newY = (int)(prevP.y + (i*sY*cY) + 0.5);

							toDraw.setLocation(newX, newY);

							if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
								currX = toDraw.x;
								currY = toDraw.y;
								currZ = slice;
							}
							else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
								currX = toDraw.x;
								currY = slice;
								currZ = toDraw.y;
							}
							else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
								currX = slice;
								currY = toDraw.x;
								currZ = toDraw.y;
							}							

							if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
								currValue = 0;
							}
							else {
								currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, t);
							}																			

							//Calculate min, max, and sum values.
							if (maxROI[index] < currValue) {
								maxROI[index] = currValue;
								maxVoxelROI[index].xInt = currX;
								maxVoxelROI[index].yInt = currY;
								maxVoxelROI[index].zInt = currZ;
								maxVoxelROI[index].timepoint = t;
							}
							else if (minROI[index] > currValue) {
								minROI[index] = currValue;
								minVoxelROI[index].xInt = currX;
								minVoxelROI[index].yInt = currY;
								minVoxelROI[index].zInt = currZ;
								minVoxelROI[index].timepoint = t;
							}

							double temporary2 = Math.abs(currValue);
							localCommasX[index] += temporary2 * currX;
							localCommasY[index] += temporary2 * currY;
							localCommasZ[index] += temporary2 * currZ;
							localCommasT[index] += temporary2 * t;
							sumROI[index] += currValue;
							localCommasDenom[index] += temporary2;
							sum2[index] += Math.pow(currValue, 2);

							cumulative++;									
						}
					}
					else if ((aY > 0) && (aY > aX)) {
						for (int i = 1; i < aY; i++) {
							int newX = (int)(prevP.x + (i*sX*cX) + 0.5);
							int newY = (i*cY) + prevP.y;			
							toDraw.setLocation(newX, newY);

							if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
								currX = toDraw.x;
								currY = toDraw.y;
								currZ = slice;
							}
							else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
								currX = toDraw.x;
								currY = slice;
								currZ = toDraw.y;
							}
							else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
								currX = slice;
								currY = toDraw.x;
								currZ = toDraw.y;
							}							

							if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
								currValue = 0;
							}
							else {
								currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, t);
							}

							//Calculate min, max, and sum values.
							if (maxROI[index] < currValue) {
								maxROI[index] = currValue;
								maxVoxelROI[index].xInt = currX;
								maxVoxelROI[index].yInt = currY;
								maxVoxelROI[index].zInt = currZ;
								maxVoxelROI[index].timepoint = t;
							}
							else if (minROI[index] > currValue) {
								minROI[index] = currValue;
								minVoxelROI[index].xInt = currX;
								minVoxelROI[index].yInt = currY;
								minVoxelROI[index].zInt = currZ;
								minVoxelROI[index].timepoint = t;
							}

							double temporary2 = Math.abs(currValue);
							localCommasX[index] += temporary2 * currX;
							localCommasY[index] += temporary2 * currY;
							localCommasZ[index] += temporary2 * currZ;
							localCommasT[index] += temporary2 * t;
							sumROI[index] += currValue;
							localCommasDenom[index] += temporary2;
							sum2[index] += Math.pow(currValue, 2);

							cumulative++;									
						}										
					}

					// The segment's end vertex is sampled last and becomes prevP for the next
					// segment.
					toDraw.setLocation(tempP);
					if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
						currX = toDraw.x;
						currY = toDraw.y;
						currZ = slice;
					}
					else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
						currX = toDraw.x;
						currY = slice;
						currZ = toDraw.y;
					}
					else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
						currX = slice;
						currY = toDraw.x;
						currZ = toDraw.y;
					}							

					if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
						currValue = 0;
					}
					else {
						currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, t);
					}

					//Calculate min, max, and sum values.
					if (maxROI[index] < currValue) {
						maxROI[index] = currValue;
						maxVoxelROI[index].xInt = currX;
						maxVoxelROI[index].yInt = currY;
						maxVoxelROI[index].zInt = currZ;
						maxVoxelROI[index].timepoint = t;
					}
					else if (minROI[index] > currValue) {
						minROI[index] = currValue;
						minVoxelROI[index].xInt = currX;
						minVoxelROI[index].yInt = currY;
						minVoxelROI[index].zInt = currZ;
						minVoxelROI[index].timepoint = t;
					}

					double temporary2 = Math.abs(currValue);
					localCommasX[index] += temporary2 * currX;
					localCommasY[index] += temporary2 * currY;
					localCommasZ[index] += temporary2 * currZ;
					localCommasT[index] += temporary2 * t;
					sumROI[index] += currValue;
					localCommasDenom[index] += temporary2;
					sum2[index] += Math.pow(currValue, 2);

					cumulative++;									

					prevP.setLocation(tempP);
					iterator.next();			
				}				
			}
			centerOfMassROI[index].setValues(localCommasX[index] / localCommasDenom[index], localCommasY[index] / localCommasDenom[index], localCommasZ[index] / localCommasDenom[index], (int)Math.round(localCommasT[index] / localCommasDenom[index]));

			if (!mmMode && applyMMTransform) {
				value = volume.getVoxelValueAtMM(centerOfMassROI[index].xDbl*xSize, centerOfMassROI[index].yDbl*ySize, centerOfMassROI[index].zDbl*zSize, centerOfMassROI[index].timepoint, mmMatrixToApply, mmMatrixIndex);
			}
			else if (mmMode) {
				coor.setValues(centerOfMassROI[index].xDbl,centerOfMassROI[index].yDbl,centerOfMassROI[index].zDbl);
				user.convertIndexToWorldCoordinate(coor);
				value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[index].timepoint, worldTransformMode);
			}
			else {
				value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[index].xDbl), (int)Math.round(centerOfMassROI[index].yDbl), (int)Math.round(centerOfMassROI[index].zDbl), centerOfMassROI[index].timepoint, indexTransformMode);
			}
			comROI[index] = value;
			// cumulative counts every sampled point over all timepoints, so mean and stdev are per
			// sampled point. sizeROI below is the physical line length times the number of
			// timepoints.
			meanROI[index] = sumROI[index] / cumulative;
			stdevROI[index] = Math.sqrt((cumulative * sum2[index] - Math.pow(sumROI[index], 2)) / (cumulative * (cumulative - 1)));			
			if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
				// getLength receives the voxel sizes of the two in-plane axes of the drawing
				// plane.
				sizeROI[index] = shape.getLength(xSize, ySize) * numTimepoints;
			}
			else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
				sizeROI[index] = shape.getLength(xSize, zSize) * numTimepoints;
			}
			else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL){
				sizeROI[index] = shape.getLength(ySize, zSize) * numTimepoints;	
			}

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex+1);
				}
				user.loiTimeseriesCalculationFinished(volume, shape, type, transformIndexRep);
			}		
		}
		catch (KillException e) {
			System.err.println(e.getMessage());
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

		/**
		 * Calculates the stats of the given point over all timepoints and sends the results to the user.
		 * @param point The point of interest.
		 */
		public void calculatePOITimeseriesStats(POI point) {
			// Runs on the calling thread without a closing check. Only the slot at the point's
			// color index is filled, and the other seven are cleared.
			int index = point.getColor();
			for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
				double[] localSum = sumROI;
				double[] localStd = stdevROI;
				double[] localCommasSum = comROI;
				minROI[roiIndex] = maxROI[roiIndex] = meanROI[roiIndex] = sizeROI[roiIndex] = localSum[roiIndex] = localStd[roiIndex] = localCommasSum[roiIndex] = 0;				

				Coordinate4D localMin = minVoxelROI[roiIndex];
				Coordinate4D localMax = maxVoxelROI[roiIndex];
				Coordinate4D localCom = centerOfMassROI[roiIndex];
				localMin.xInt=localMin.yInt=localMin.zInt = 0;
				localMax.xInt=localMax.yInt=localMax.zInt = 0;
				localCom.xInt=localCom.yInt=localCom.zInt = 0;
			}

			boolean mmMode = user.isWorldMode();
			boolean applyMMTransform = user.isCurrentScreenVolumeMMmode();
			int mmMatrixIndex = user.getMMmodeTransformIndex();
			boolean mmMatrixToApply = mmMatrixIndex != -1;

			boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
			boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
			int transformIndex = volume.getCurrentIndexTransformIndex();
			int worldTransformIndex = volume.getCurrentWorldTransformIndex();
			double xSize  = user.getXSize();
			double ySize  = user.getYSize();
			double zSize  = user.getZSize();

			Coordinate coor = new Coordinate();

			double valueAtPoint = 0;
			boolean initialTimeseriesPoint = false;

			double[] localCommasT = new double[8];
			double[] localCommasDenom = new double[8];

			int x = point.getX();
			int y = point.getY();
			int z = point.getZ();
			double[] sum2 = new double[8];

			for (int t = 0; t < numTimepoints; t++) {
				if (!mmMode && applyMMTransform) {
					valueAtPoint = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, t, mmMatrixToApply, mmMatrixIndex);
				}
				else if (mmMode) {
					coor.setValues(x,y,z);
					user.convertIndexToWorldCoordinate(coor);
					valueAtPoint = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, t, worldTransformMode);
				}
				else {
					valueAtPoint = volume.getVoxelValueAtIndex(x, y, z,t,indexTransformMode);
				}

				if (!initialTimeseriesPoint) {
					minROI[index] = maxROI[index] = valueAtPoint;
					minVoxelROI[index].xInt=maxVoxelROI[index].xInt = x;
					minVoxelROI[index].yInt=maxVoxelROI[index].yInt = y;
					minVoxelROI[index].zInt=maxVoxelROI[index].zInt = z;
					minVoxelROI[index].timepoint=maxVoxelROI[index].timepoint = t;
					initialTimeseriesPoint = true;
				}

				if (maxROI[index] < valueAtPoint) {
					maxROI[index] = valueAtPoint;
					maxVoxelROI[index].xInt = x;
					maxVoxelROI[index].yInt = y;
					maxVoxelROI[index].zInt = z;
					maxVoxelROI[index].timepoint = t;
				}
				else if (minROI[index] > valueAtPoint) {
					minROI[index] = valueAtPoint;
					minVoxelROI[index].xInt = x;
					minVoxelROI[index].yInt = y;
					minVoxelROI[index].zInt = z;
					minVoxelROI[index].timepoint = t;
				}

				double temporary = Math.abs(valueAtPoint);
				// Only the temporal centre of mass is accumulated; spatially it is the point
				// itself. Example: value 1 at t = 0 and 3 at t = 2 give (0 + 6) / 4 = 1.5, rounded
				// to timepoint 2.
				localCommasT[index] += temporary * t;
				sumROI[index] += valueAtPoint;
				localCommasDenom[index] += temporary;
				sum2[index] += Math.pow(valueAtPoint, 2);				
			}
			centerOfMassROI[index].setValues(x, y, z, (int)Math.round(localCommasT[index] / localCommasDenom[index]));

			if (!mmMode && applyMMTransform) {
				valueAtPoint = volume.getVoxelValueAtMM(centerOfMassROI[index].xDbl*xSize, centerOfMassROI[index].yDbl*ySize, centerOfMassROI[index].zDbl*zSize, centerOfMassROI[index].timepoint, mmMatrixToApply, mmMatrixIndex);
			}
			else if (mmMode) {
				coor.setValues(centerOfMassROI[index].xDbl,centerOfMassROI[index].yDbl,centerOfMassROI[index].zDbl);
				user.convertIndexToWorldCoordinate(coor);
				valueAtPoint = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[index].timepoint, worldTransformMode);
			}
			else {
				valueAtPoint = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[index].xDbl), (int)Math.round(centerOfMassROI[index].yDbl), (int)Math.round(centerOfMassROI[index].zDbl),centerOfMassROI[index].timepoint,indexTransformMode);
			}

			comROI[index] = valueAtPoint;
			meanROI[index] = sumROI[index] / numTimepoints;
			// With a single timepoint this divides by zero, and getStandardDeviationROI returns
			// 0.0.
			stdevROI[index] = Math.sqrt((numTimepoints * sum2[index] - Math.pow(sumROI[index], 2)) / (numTimepoints * (numTimepoints - 1)));			

			// The size of a point is fixed at 1, whatever the number of timepoints.
			sizeROI[index] = 1;

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex+1);
				}
				user.poiTimeseriesCalculationFinished(volume, point, transformIndexRep);
			}		
		}	
	
	/**
	 * Calculates the stats along the line of the given LOIShape at one timepoint and sends the
	 * results to the user. Runs on the calling thread.
	 * @param shape The LOI (line) being calculated.
	 * @param direction (Axial, coronal, or sagittal)
	 * @param timepoint The timepoint to run the shape against.
	 */
	public void calculateLOIStats(LOIShape shape, String direction, int timepoint) {
		// Runs on the calling thread. It walks the path the same way as the timeseries variant,
		// for one timepoint.
		int slice = shape.getSliceNum();
		int type = 0;

		int index = shape.getColor();
		for (int roiIndex = 0; roiIndex < 8; roiIndex++) {
			double[] localSum = sumROI;
			double[] localStd = stdevROI;
			double[] localCommasSum = comROI;
			minROI[roiIndex] = maxROI[roiIndex] = meanROI[roiIndex] = sizeROI[roiIndex] = localSum[roiIndex] = localStd[roiIndex] = localCommasSum[roiIndex] = 0;				

			Coordinate4D localMin = minVoxelROI[roiIndex];
			Coordinate4D localMax = maxVoxelROI[roiIndex];
			Coordinate4D localCom = centerOfMassROI[roiIndex];
			localMin.xInt=localMin.yInt=localMin.zInt = 0;
			localMax.xInt=localMax.yInt=localMax.zInt = 0;
			localCom.xInt=localCom.yInt=localCom.zInt = 0;
		}

		if (direction.equalsIgnoreCase("axial")) {
			type = ImageStats.SLICE_DIRECTION_AXIAL;
		}
		else if (direction.equalsIgnoreCase("coronal")) {
			type = ImageStats.SLICE_DIRECTION_CORONAL;
		}
		else if (direction.equalsIgnoreCase("sagittal")) {
			type = ImageStats.SLICE_DIRECTION_SAGITTAL;
		}		

		double value = 0.0;

		boolean mmMode = user.isWorldMode();
		boolean applyMMTransform = user.isCurrentScreenVolumeMMmode();
		int mmMatrixIndex = user.getMMmodeTransformIndex();
		boolean mmMatrixToApply = mmMatrixIndex != -1;

		boolean indexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
		boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
		int transformIndex = volume.getCurrentIndexTransformIndex();
		int worldTransformIndex = volume.getCurrentWorldTransformIndex();
		int dimX = user.getXDim() + 1;
		int dimY = user.getYDim() + 1;
		int dimZ = user.getZDim() + 1;
		double xSize  = user.getXSize();
		double ySize  = user.getYSize();
		double zSize  = user.getZSize();

		Coordinate coor = new Coordinate();

		double[] localCommasX = new double[8];
		double[] localCommasY = new double[8];
		double[] localCommasZ = new double[8];
		double[] localCommasDenom = new double[8];

		double[] segment = new double[4];

		Point tempP = new Point();
		Point prevP = new Point();
		Point toDraw = new Point();

		int currX = 0;
		int currY=0;
		int currZ=0;

		double cumulative = 0;
		double currValue;
		double[] sum2 = new double[8];

		try {	

			//Iterate through the segments.
			PathIterator iterator = shape.getPathIterator(null);
			iterator.currentSegment(segment);
			prevP.setLocation((int)segment[0], (int)segment[1]);
			iterator.next();
			toDraw.setLocation(prevP);

			if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
				currX = toDraw.x;
				currY = toDraw.y;
				currZ = slice;
			}
			else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
				currX = toDraw.x;
				currY = slice;
				currZ = toDraw.y;
			}
			else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
				currX = slice;
				currY = toDraw.x;
				currZ = toDraw.y;
			}						
			if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
				value = 0;
			}
			else {
				value = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, timepoint);
			}			

			// The first point seeds min and max directly, so the comparisons that follow for it
			// change nothing.
			minROI[index] = maxROI[index] = value;
			maxVoxelROI[index].xInt = currX;
			maxVoxelROI[index].yInt = currY;
			maxVoxelROI[index].zInt = currZ;
			minVoxelROI[index].xInt = currX;
			minVoxelROI[index].yInt = currY;
			minVoxelROI[index].zInt = currZ;

			if (maxROI[index] < value) {
				maxROI[index] = value;
				maxVoxelROI[index].xInt = currX;
				maxVoxelROI[index].yInt = currY;
				maxVoxelROI[index].zInt = currZ;
			}
			else if (minROI[index] > value) {
				minROI[index] = value;
				minVoxelROI[index].xInt = currX;
				minVoxelROI[index].yInt = currY;
				minVoxelROI[index].zInt = currZ;
			}

			double temporary = Math.abs(value);
			localCommasX[index] += temporary * currX;
			localCommasY[index] += temporary * currY;
			localCommasZ[index] += temporary * currZ;
			sumROI[index] += value;
			localCommasDenom[index] += temporary;
			sum2[index] += Math.pow(value, 2);

			cumulative++;

			while(!iterator.isDone()) {	
				if (user != null) {
					if (user.isClosing()) {
						throw new KillException();
					}
				}
				iterator.currentSegment(segment);
				tempP.setLocation((int)segment[0], (int)segment[1]);
				int aX = Math.abs(tempP.x - prevP.x);
				int aY = Math.abs(tempP.y - prevP.y);										

				double sX = (aY == 0) ? 0 : (double)aX/(double)aY;
				double sY = (aX == 0) ? 0 : (double)aY/(double)aX;
				int cX = (tempP.x - prevP.x > 0)? 1: -1;
				int cY = (tempP.y - prevP.y > 0)? 1: -1;					

				if ((aX > 0) && (aX >= aY)) {
					for (int i = 1; i < aX; i++) {
						int newX = (cX*i) + prevP.x;
						int newY = (int)(prevP.y + (i*sY*cY) + 0.5);

						toDraw.setLocation(newX, newY);

						if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
							currX = toDraw.x;
							currY = toDraw.y;
							currZ = slice;
						}
						else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
							currX = toDraw.x;
							currY = slice;
							currZ = toDraw.y;
						}
						else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
							currX = slice;
							currY = toDraw.x;
							currZ = toDraw.y;
						}							

						if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
							currValue = 0;
						}
						else {
							currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, timepoint);
						}																			
						//Calculate min, max, and sum values.					
						if (maxROI[index] < currValue) {
							maxROI[index] = currValue;
							maxVoxelROI[index].xInt = currX;
							maxVoxelROI[index].yInt = currY;
							maxVoxelROI[index].zInt = currZ;
						}
						else if (minROI[index] > currValue) {
							minROI[index] = currValue;
							minVoxelROI[index].xInt = currX;
							minVoxelROI[index].yInt = currY;
							minVoxelROI[index].zInt = currZ;
						}

						double temporary2 = Math.abs(currValue);
						localCommasX[index] += temporary2 * currX;
						localCommasY[index] += temporary2 * currY;
						localCommasZ[index] += temporary2 * currZ;
						sumROI[index] += currValue;
						localCommasDenom[index] += temporary2;
						sum2[index] += Math.pow(currValue, 2);

						cumulative++;									
					}
				}
				else if ((aY > 0) && (aY > aX)) {
					for (int i = 1; i < aY; i++) {
						int newX = (int)(prevP.x + (i*sX*cX) + 0.5);
						int newY = (i*cY) + prevP.y;			
						toDraw.setLocation(newX, newY);

						if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
							currX = toDraw.x;
							currY = toDraw.y;
							currZ = slice;
						}
						else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
							currX = toDraw.x;
							currY = slice;
							currZ = toDraw.y;
						}
						else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
							currX = slice;
							currY = toDraw.x;
							currZ = toDraw.y;
						}							

						if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
							currValue = 0;
						}
						else {
							currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, timepoint);
						}

						//Calculate min, max, and sum values.					
						if (maxROI[index] < currValue) {
							maxROI[index] = currValue;
							maxVoxelROI[index].xInt = currX;
							maxVoxelROI[index].yInt = currY;
							maxVoxelROI[index].zInt = currZ;
						}
						else if (minROI[index] > currValue) {
							minROI[index] = currValue;
							minVoxelROI[index].xInt = currX;
							minVoxelROI[index].yInt = currY;
							minVoxelROI[index].zInt = currZ;
						}

						double temporary2 = Math.abs(currValue);
						localCommasX[index] += temporary2 * currX;
						localCommasY[index] += temporary2 * currY;
						localCommasZ[index] += temporary2 * currZ;
						sumROI[index] += currValue;
						localCommasDenom[index] += temporary2;
						sum2[index] += Math.pow(currValue, 2);

						cumulative++;									
					}										
				}

				toDraw.setLocation(tempP);
				if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
					currX = toDraw.x;
					currY = toDraw.y;
					currZ = slice;
				}
				else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
					currX = toDraw.x;
					currY = slice;
					currZ = toDraw.y;
				}
				else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL) {
					currX = slice;
					currY = toDraw.x;
					currZ = toDraw.y;
				}							

				if ((currX < 0 || currX >= dimX) || (currY < 0 || currY >= dimY) || (currZ < 0 || currZ >= dimZ)) {
					currValue = 0;
				}
				else {
					currValue = getVolumeValue(currX, currY, currZ, mmMode, indexTransformMode,worldTransformMode, coor, xSize, ySize, zSize, applyMMTransform, mmMatrixToApply, mmMatrixIndex, timepoint);
				}

				// The extreme voxels receive the timepoint once per vertex after the first.
				maxVoxelROI[index].timepoint = timepoint;
				minVoxelROI[index].timepoint = timepoint;

				//Calculate min, max, and sum values.					
				if (maxROI[index] < currValue) {
					maxROI[index] = currValue;
					maxVoxelROI[index].xInt = currX;
					maxVoxelROI[index].yInt = currY;
					maxVoxelROI[index].zInt = currZ;
				}
				else if (minROI[index] > currValue) {
					minROI[index] = currValue;
					minVoxelROI[index].xInt = currX;
					minVoxelROI[index].yInt = currY;
					minVoxelROI[index].zInt = currZ;
				}

				double temporary2 = Math.abs(currValue);
				localCommasX[index] += temporary2 * currX;
				localCommasY[index] += temporary2 * currY;
				localCommasZ[index] += temporary2 * currZ;
				sumROI[index] += currValue;
				localCommasDenom[index] += temporary2;
				sum2[index] += Math.pow(currValue, 2);

				cumulative++;									

				prevP.setLocation(tempP);
				iterator.next();			
			}	
			
			centerOfMassROI[index].setValues(localCommasX[index] / localCommasDenom[index], localCommasY[index] / localCommasDenom[index], localCommasZ[index] / localCommasDenom[index], timepoint);

			if (!mmMode && applyMMTransform) {
				value = volume.getVoxelValueAtMM(centerOfMassROI[index].xDbl*xSize, centerOfMassROI[index].yDbl*ySize, centerOfMassROI[index].zDbl*zSize, timepoint, mmMatrixToApply, mmMatrixIndex);
			}
			else if (mmMode) {
				coor.setValues(centerOfMassROI[index].xDbl,centerOfMassROI[index].yDbl,centerOfMassROI[index].zDbl);
				user.convertIndexToWorldCoordinate(coor);
				value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl,timepoint,worldTransformMode);
			}
			else {
				value = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[index].xDbl), (int)Math.round(centerOfMassROI[index].yDbl), (int)Math.round(centerOfMassROI[index].zDbl), timepoint, indexTransformMode);
			}
			comROI[index] = value;
			// The mean is per sampled point, while sizeROI below is the physical line length.
			meanROI[index] = sumROI[index] / cumulative;
			stdevROI[index] = Math.sqrt((cumulative * sum2[index] - Math.pow(sumROI[index], 2)) / (cumulative * (cumulative - 1)));
			if (type == ImageStats.SLICE_DIRECTION_AXIAL) {
				sizeROI[index] = shape.getLength(xSize, ySize);
			}
			else if (type == ImageStats.SLICE_DIRECTION_CORONAL) {
				sizeROI[index] = shape.getLength(xSize, zSize);
			}
			else if (type == ImageStats.SLICE_DIRECTION_SAGITTAL){
				sizeROI[index] = shape.getLength(ySize, zSize);	
			}

			if (user != null) {
				String transformIndexRep = null;
				if (worldTransformMode) {
					transformIndexRep = "" + (worldTransformIndex+1);
				}
				else if (indexTransformMode) {
					transformIndexRep = "" + (transformIndex+1);
				}
				user.loiCalculationFinished(volume, shape, type, transformIndexRep);
			}		
		}
		catch (KillException e) {
			System.err.println(e.getMessage());
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Gets a voxel value based on the given settings and timepoint.
	 * @param mmMode Whether or not the volume is in world mode.
	 * @param indexTransformMode If using index transform mode.
	 * @param worldTransformMode If using world transform mode
	 * @param applyMMTransform Whether or not the volume is in MM mode.
	 * @param mmMatrixToApply Whether an MM transform should be applied.
	 * @param mmMatrixIndex The index of the MM transform.
	 */
	private double getVolumeValue(int currX, int currY, int currZ, boolean mmMode, boolean indexTransformMode, boolean worldTransformMode, Coordinate coor, double xSize, double ySize, double zSize, boolean applyMMTransform, boolean mmMatrixToApply, int mmMatrixIndex, int timepoint) {
		double currValue;
		// Same precedence as the scans: world mode when mmMode is set, then mm mode when
		// applyMMTransform is set, otherwise the index read.
		if (!mmMode && applyMMTransform) {
			currValue = volume.getVoxelValueAtMM(currX*xSize, currY*ySize, currZ*zSize, timepoint, mmMatrixToApply, mmMatrixIndex);
		}
		else if (mmMode) {
			coor.setValues(currX,currY,currZ);
			user.convertIndexToWorldCoordinate(coor);
			currValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl,timepoint,worldTransformMode);
		}
		else {
			currValue = volume.getVoxelValueAtIndex(currX, currY, currZ,timepoint,indexTransformMode);
		}
		return currValue;		
	}

	/**
	 * Counts histogram frequencies by dividing the range into <code>freqs.length</code> bins, on a new
	 * thread. The user is notified when finished.
	 * @param freqs The frequencies to be assigned to each bin.
	 * @param binMins Receives each bin's minimum value.
	 * @param binMaxs Receives each bin's maximum value.
	 * @param min The full range's minimum.
	 * @param max The full range's maximum.
	 * @param component A component to repaint during the process, or null.
	 * @param omitZero Whether or not to ignore zero values.
	 */
	public void getHistogramFrequencies(final int[] freqs, final double[] binMins, final double[] binMaxs, final double min, final double max, final JComponent component, final boolean omitZero) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating Histogram");
				try {
					isWorking = true;
					int xDim = user.getXDim(), yDim = user.getYDim(), zDim = user.getZDim();
					double xSize  = user.getXSize();
					double ySize  = user.getYSize();
					double zSize  = user.getZSize();
					
					if (progressBar != null) {
						progressBar.init(0, 0, xDim * yDim * zDim);
					}
					int numIntervals = freqs.length;
					double value = 0.0;
					// Bins have equal width over [min, max]. Example: min 0, max 100 and 10 bins
					// give width 10, so bin 3 spans 30 to 40. freqs is only incremented here and
					// never cleared, so counts add to whatever it already holds. binMins and
					// binMaxs must be at least as long as freqs.
					double intervalWidth = (max - min) / numIntervals;
					for (int i = 0; i < numIntervals; i++) {
						binMins[i] = (i * intervalWidth) + min;
						binMaxs[i] = ((i + 1) * intervalWidth) + min;
					}
					boolean mmMode = user.isWorldMode();
					boolean rawPixelDataMode = user.isCurrentScreenVolumeIndexTransformMode();
					boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
					Coordinate coor = new Coordinate();
					int indexVal = 0;
					boolean found = false;
					//Scans down, left to right, and front to back.
					for (int z = 0; z < zDim; z++) {
						if (progressBar != null) {
							progressBar.setValue(xDim * yDim * z);
						}
						// Repainting once per slice lets the component show the partly filled
						// histogram.
						if (component != null) {
							component.repaint();						
						}
						for (int y = 0; y < yDim; y++) {
							for (int x = 0; x < xDim; x++) {
								if (user != null) {
									if (user.isClosing()) {
										throw new KillException();
									}
								}								
								// World mode takes precedence. Otherwise the value is read through
								// the mm path, with the index-transform flag as its first boolean.
								if (mmMode) {
									coor.setValues(x,y,z);
									user.convertIndexToWorldCoordinate(coor);							
									if (worldTransformMode) {
										value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, true);
									}
									else {
										value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, false);
									}
								}
								else if (rawPixelDataMode) {
									value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, true, true);
								}
								else {
									value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, false, true);
								}
								//Search near the last matched bin first.
								int numIntervalsToJumpInEachDirectionToFindBestMatch = (int)(numIntervals * 0.05);
								found = false;																	
								// Values below the first bin or above the last are not counted at
								// all. With omitZero set, exact zeros are skipped.
								if ((value  >= binMins[0]) &&
										(value <= binMaxs[numIntervals-1]) &&
										((!omitZero) || (value != 0))) {
									// The search runs forward from the last matched bin, then
									// backward, then over all bins. Adjacent bins share their edge
									// value and both ends are inclusive. A value exactly on an
									// edge therefore lands in whichever matching bin is reached
									// first, and that depends on the previous match.
									for (int i = indexVal; i < indexVal + numIntervalsToJumpInEachDirectionToFindBestMatch && i < numIntervals; i++) {
										if (value >= binMins[i] &&
												value <= binMaxs[i]) {
											indexVal = i;
											freqs[i]++;
											found = true;
											break;
										}
									}
									if (!found) {
										for (int i = indexVal; i > indexVal - numIntervalsToJumpInEachDirectionToFindBestMatch && i >= 0; i--) {
											if (value >= binMins[i] &&
													value <= binMaxs[i]) {
												indexVal = i;
												freqs[i]++;
												found = true;
												break;
											}
										}
									}									
									if (!found) {
										for (int i = 0; i < numIntervals; i++) {
											if (value >= binMins[i] &&
													value <= binMaxs[i]) {
												indexVal = i;
												freqs[i]++;
												break;
											}
										}
									}
								}
							}
						}
					}	
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					// isWorking is cleared before the callback, so the user sees the calculation
					// as finished when notified.
					isWorking = false;
					if (user != null) {
						user.histogramCalculationFinished();
					}
				}
				catch (KillException e) {
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					isWorking = false;
				}
				catch (Exception e) {
					System.err.println("getHistogramFrequencies(): " + e.getMessage());
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					isWorking = false;					
				}
			}
		}).start();
	}

	/**
	 * Counts histogram frequencies of the selected ROIs by dividing the range into
	 * <code>freqs.length</code> bins, on a new thread. The user is notified when finished.
	 * @param maskBuffer The buffer to run the analysis on.
	 * @param selectedROIs Bit filter of the selected ROIs.
	 * @param freqs The frequencies to be assigned to each bin.
	 * @param binMins Receives each bin's minimum value.
	 * @param binMaxs Receives each bin's maximum value.
	 * @param min The full range's minimum.
	 * @param max The full range's maximum.
	 * @param component A component to repaint during the process, or null.
	 * @param omitZero Whether or not to ignore zero values.
	 */
	public void getHistogramFrequenciesROI(final ByteBuffer maskBuffer, final byte selectedROIs, final int[] freqs, final double[] binMins, final double[] binMaxs, final double min, final double max, final JComponent component, final boolean omitZero) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProgressBar progressBar = new ProgressBar(pbListener, "Calculating Histogram");
				try {
					isWorking = true;
					int xDim = user.getXDim(), yDim = user.getYDim(), zDim = user.getZDim(); 

					double xSize  = user.getXSize();
					double ySize  = user.getYSize();
					double zSize  = user.getZSize();
					
					if (progressBar != null) {
						progressBar.init(0, 0, xDim * yDim * zDim);
					}
					int numIntervals = freqs.length;
					double value = 0.0;
					double intervalWidth = (max - min) / numIntervals;
					int mX = xDim + 1;
					int mY = yDim + 1;
					byte maskValue;
					
					for (int i = 0; i < numIntervals; i++) {
						binMins[i] = (i * intervalWidth) + min;
						binMaxs[i] = ((i + 1) * intervalWidth) + min;
					}

					boolean mmMode = user.isWorldMode();
					boolean rawPixelDataMode = user.isCurrentScreenVolumeIndexTransformMode();
					boolean worldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
					Coordinate coor = new Coordinate();
					int indexVal = 0;
					boolean found = false;
					//Scans down, left to right, and front to back.
					for (int z = 0; z < zDim; z++) {
						if (progressBar != null) {
							progressBar.setValue(xDim * yDim * z);
						}
						if (component != null) {
							component.repaint();						
						}
						int mZY = mX*mY*z;
						for (int y = 0; y < yDim; y++) {
							int mY2 = mX*y; 
							for (int x = 0; x < xDim; x++) {
								if (user != null) {
									if (user.isClosing()) {
										throw new KillException();
									}
								}								

								// Same mask layout as the ROI stats scans. The strides and the
								// loop bounds both come from the user dimensions.
								int index = x + mY2 + mZY;
								maskValue = maskBuffer.get(index);	

								//Exclude any ROI's not selected
								if ((maskValue & selectedROIs) == 0) {
									continue;
								}
								
								if (mmMode) {
									coor.setValues(x,y,z);
									user.convertIndexToWorldCoordinate(coor);							
									if (worldTransformMode) {
										value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, true);
									}
									else {
										value = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, false);
									}
								}
								else if (rawPixelDataMode) {
									value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, true, true);
								}
								else {
									value = volume.getVoxelValueAtMM(x*xSize, y*ySize, z*zSize, false, true);
								}
								//Search near the last matched bin first.
								int numIntervalsToJumpInEachDirectionToFindBestMatch = (int)(numIntervals * 0.05);
								found = false;

								if ((value  >= binMins[0]) &&
										(value <= binMaxs[numIntervals-1]) &&
										((!omitZero) || (value != 0))) {
									// Same three-stage bin search as getHistogramFrequencies. An
									// edge value goes to whichever matching bin is reached first
									// from the previous match.
									for (int i = indexVal; i < indexVal + numIntervalsToJumpInEachDirectionToFindBestMatch && i < numIntervals; i++) {
										if (value >= binMins[i] &&
												value <= binMaxs[i]) {
											indexVal = i;
											freqs[i]++;
											found = true;
											break;
										}
									}
									if (!found) {
										for (int i = indexVal; i > indexVal - numIntervalsToJumpInEachDirectionToFindBestMatch && i >= 0; i--) {
											if (value >= binMins[i] &&
													value <= binMaxs[i]) {
												indexVal = i;
												freqs[i]++;
												found = true;
												break;
											}
										}
									}									
									if (!found) {
										for (int i = 0; i < numIntervals; i++) {
											if (value >= binMins[i] &&
													value <= binMaxs[i]) {
												indexVal = i;
												freqs[i]++;
												break;
											}
										}
									}
								}
							}
						}
					}	
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					isWorking = false;
					if (user != null) {
						user.histogramCalculationFinished();
					}
				}
				catch (KillException e) {
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					isWorking = false;
				}
				catch (Exception e) {
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
					}
					isWorking = false;					
				}
			}
		}).start();
	}

	public double getMean() {
		return mean;
	}

	public double getMeanROI(int roiIndex) {
		return meanROI[roiIndex];
	}

	public double getMeanTimepoint(int timepointIndex) {
		return meanTimepoint[timepointIndex];
	}

	public double getSum() {
		return sum;
	}

	public double getSumROI(int roiIndex) {
		return sumROI[roiIndex];
	}

	public double getSumTimepoint(int timepointIndex) {
		return sumTimepoint[timepointIndex];
	}

	public double getMin() {
		return min;
	}

	public double getMinROI(int roiIndex) {
		return minROI[roiIndex];
	}

	public double getMinTimepoint(int timepointIndex) {
		return minTimepoint[timepointIndex];
	}

	public double getMax() {
		return max;
	}

	public double getMaxROI(int roiIndex) {
		return maxROI[roiIndex];
	}

	public double getMaxTimepoint(int timepointIndex) {
		return maxTimepoint[timepointIndex];
	}

	public double getImageMin() {
		return imageMin;
	}

	public double getImageMinROI(int roiIndex) {
		return imageMinROI[roiIndex];
	}

	public double getImageMinTimepoint(int timepointIndex) {
		return imageMinTimepoint[timepointIndex];
	}

	public double getImageMax() {
		return imageMax;
	}

	public double getImageMaxROI(int roiIndex) {
		return imageMaxROI[roiIndex];
	}

	public double getImageMaxTimepoint(int timepointIndex) {
		return imageMaxTimepoint[timepointIndex];
	}

	public double getStandardDeviation() {
		// NaN or infinite results, which come from zero or one voxel, read as 0.0.
		if (Double.isInfinite(stdev) || Double.isNaN(stdev)) {
			return 0.0;
		}
		return stdev;
	}

	public double getStandardDeviationROI(int roiIndex) {
		if (Double.isInfinite(stdevROI[roiIndex]) || Double.isNaN(stdevROI[roiIndex])) {
			return 0.0;
		}
		return stdevROI[roiIndex];
	}

	public double getStandardDeviationTimepoint(int timepointIndex) {
		if (Double.isInfinite(stdevTimepoint[timepointIndex]) || Double.isNaN(stdevTimepoint[timepointIndex])) {
			return 0.0;
		}
		return stdevTimepoint[timepointIndex];
	}

	public double getSize() {
		return size;
	}

	public double getSizeROI(int roiIndex) {
		return sizeROI[roiIndex];
	}

	public double getSizeTimepoint(int timepointIndex) {
		return sizeTimepoint[timepointIndex];
	}

	/**
	 * Returns the live object, which the next calculation overwrites in place.
	 */
	public Coordinate getMinVoxel() {
		return minVoxel;
	}

	public Coordinate getMinVoxelROI(int roiIndex) {
		return minVoxelROI[roiIndex];
	}

	public Coordinate getMinVoxelTimepoint(int timepointIndex) {
		return minVoxelTimepoint[timepointIndex];
	}

	public Coordinate getMaxVoxel() {
		return maxVoxel;
	}

	public Coordinate getMaxVoxelROI(int roiIndex) {
		return maxVoxelROI[roiIndex];
	}

	public Coordinate getMaxVoxelTimepoint(int timepointIndex) {
		return maxVoxelTimepoint[timepointIndex];
	}

	public Coordinate getCenterOfMassVoxel() {
		return centerOfMass;
	}

	/**
	 * This is the intensity sampled at the centre of mass. getCenterOfMassVoxel() returns its
	 * position.
	 */
	public double getCenterOfMass() {
		return com;
	}

	public Coordinate getCenterOfMassVoxelROI(int roiIndex) {
		return centerOfMassROI[roiIndex];
	}

	public double getCenterOfMassROI(int roiIndex) {
		return comROI[roiIndex];
	}

	public int getImageMinOffset() {
		return imageMinOffset;
	}

	public int getImageMaxOffset() {
		return imageMaxOffset;
	}

	/**Thrown to stop a calculation when the user is closing.**/
	class KillException 	extends Exception {

		private static final long serialVersionUID = 1L;
		
		public KillException() {
			super();
		}

		public KillException(KillException cause) {
			super(cause);
		}

		@Override
		public String getMessage() {
			// With the no-argument constructor the base message is null, so the text reads
			// "Process killed! null".
			return "Process killed! " + super.getMessage();
		}
	}
}
