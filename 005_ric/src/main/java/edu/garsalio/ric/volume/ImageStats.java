package edu.garsalio.ric.volume;

import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.utilities.QuickSort;
import edu.garsalio.ric.volume.operations.range.Range;

import java.awt.Point;
import java.awt.geom.PathIterator;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;

/** 
 * 
 * This class contains a bunch of methods for
 * calculating different stats of an image volume,
 * including: mean, standard deviation, min, max,
 * size, etc.  It is also capable of finding the
 * min and max of a volume.  The Volume object is
 * notified about the min and max of a volume, which
 * are required for displaying.  The stats
 * getting calculated are for one timepoint, unless
 * otherwise stated.  It can also calculate stats
 * for a region of interest (ROI).
 * ROI here refers to a region of interest mask, and
 * does not refer to a rectangular region of interest.
 * 
 */
public class ImageStats
{
	/**
	 * The stats of each volume, kept beside it the way the volume once held its own. The stats
	 * hold their volume weakly, so a volume no longer used goes with its stats.
	 */
	private static final Map<Volume, ImageStats> volumeStats = new WeakHashMap<Volume, ImageStats>();

	// standard variables
	private Orientation orientation;
	private ImageStatsUser user;
	private ProgressBarListener pbListener;
	private final WeakReference<Volume> volumeRef;
	
	// variables to store the image dimensions from the orientation - these can only be updated
	// from the orientation object through the reconcile function in order to insure that they stay in sync
	private int xDimVol, yDimVol, zDimVol;
	/**
	 * Recomputed by reconcile() from the orientation's dimensions.
	 */
	private int numVoxels;
	private final int numTimepoints;
	/**
	 * Fixed at construction. reconcile() does not update it, so it keeps the original voxel count
	 * times the number of timepoints.
	 */
	private final int numVoxelsTime;
	
	// variables to store the offset in the volume data of the max/min
	private long imageMaxOffset;
    /**
     * Positions of the image min and max within the volume data, counting across timepoints. -1
     * when the min and max were supplied instead of searched.
     */
    private long imageMinOffset;
    
	// variables to store the values for the stats of the image over the whole image volume, for a single timepoint
	private double mean;
	private double sum;
	private double min;
	private double max;
	private double com; // center of mass
	private double stdev; // standard deviation
	private double imageMin;
	private double imageMax;
	
	// variables to store the values for the stats of the image per ROI, for a single timepoint
	private final double[] meanROI;
	private final double[] sumROI;
	private final double[] minROI;
	private final double[] maxROI;
	private final double[] comROI;
	private final double[] stdevROI;
	private final double[] imageMinROI;
	private final double[] imageMaxROI;
	
	// variables to store the values for the stats of the image per timepoint
	private final double[] meanTimepoint;
	private final double[] sumTimepoint;
	private final double[] minTimepoint;
	private final double[] maxTimepoint;
	private final double[] stdevTimepoint;
	private final double[] imageMinTimepoint;
	private final double[] imageMaxTimepoint;
	
	private final double[] sizeTimepoint;
	
	// variables to store the position of certain values within the image, for a single timepoint
	private Coordinate4D minVoxel, maxVoxel;
	private final Coordinate4D centerOfMass;
	
	// variables to store the position of certain values within the image, per ROI, for a single timepoint
	private final Coordinate4D[] minVoxelROI;
	private final Coordinate4D[] maxVoxelROI;
	private final Coordinate4D[] centerOfMassROI;
	
	// variables to store the position of certain values within the image, per timepoint
	private final Coordinate4D[] minVoxelTimepoint;
	private final Coordinate4D[] maxVoxelTimepoint;
	
	private double size; // this holds the number of voxels in a region
	private final double[] sizeROI; // this holds the number of voxels in a region
	
	/**
	 * Set and cleared by the worker threads and read only through isWorking(). Every calculation
	 * writes into the same result fields, so read results in the matching finished callback,
	 * before another calculation starts.
	 */
	private boolean isWorking = false;
	
	/**
	 * One mask per ROI slot, tested against each byte of the ROI buffer. Indexes 0 to 7 line up
	 * with the eight-entry ROI result arrays.
	 */
	private static final byte[] storedMask = ROIManager.storedMask;
	
	/////////////////////////////////////
	// Class Constants
	/////////////////////////////////////	
	
	public static final int SLICE_DIRECTION_AXIAL = 0;
	public static final int SLICE_DIRECTION_CORONAL = 1;
	public static final int SLICE_DIRECTION_SAGITTAL = 2;
	/**
	 * The slice loops do not handle this; only axial, coronal and sagittal produce slice stats.
	 */
	public static final int SLICE_DIRECTION_TEMPORAL = 3;
	
	/**
	 * When a histogram excludes zeros, values whose absolute value is at or below this count as
	 * zero.
	 */
	public static final double EPSILON = 0.0000000001;
	
	/**
	 * A standard constructor that takes the volume object and the
	 * orientation object and associates it with this object, and
	 * allocates the storage for the stats based on the number of
	 * timepoints of the volume.
	 * 
	 * @param aVolume
	 * @param aOrientation
	 */
	public ImageStats(Volume aVolume, Orientation aOrientation)
	{		
		volumeRef = new WeakReference<Volume>(aVolume);
		
		orientation = aOrientation;		
		xDimVol = orientation.getXDim();
		yDimVol = orientation.getYDim();
		zDimVol = orientation.getZDim();
		
		numTimepoints = aVolume.getNumTimepoints();
		// Voxel count of one timepoint. Example: 256 x 256 x 40 = 2,621,440.
		numVoxels = xDimVol * yDimVol * zDimVol;
		numVoxelsTime = numVoxels * numTimepoints;

		minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
		maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
		centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);
		
		// Eight slots, one per ROI bit in the selection byte. ROI getters index these directly, so
		// valid numbers are 0 to 7.
		minVoxelROI = new Coordinate4D[8];
		maxVoxelROI = new Coordinate4D[8];
		centerOfMassROI = new Coordinate4D[8];	
		for (int ctr = 0; ctr < 8; ctr++)
		{
			minVoxelROI[ctr] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			maxVoxelROI[ctr] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			centerOfMassROI[ctr] = new Coordinate4D(0.0, 0.0, 0.0, 0);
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
		
		// One entry per timepoint, so the timepoint getters accept 0 to numTimepoints - 1.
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
		for (int ctr = 0; ctr < numTimepoints; ctr++)
		{
			minVoxelTimepoint[ctr] = new Coordinate4D(0.0, 0.0, 0.0, 0);
			maxVoxelTimepoint[ctr] = new Coordinate4D(0.0, 0.0, 0.0, 0);
		}		
	}
	
	/**
	 * Returns the stats of the volume, made on first use with the volume's image max and min and
	 * its progress bar listener.
	 */
	public static synchronized ImageStats getImageStats(Volume aVolume)
	{
		ImageStats stats = volumeStats.get(aVolume);
		if (stats == null)
		{
			stats = new ImageStats(aVolume, new Orientation(aVolume.getOrientationString(), aVolume.getImageDimensions(), aVolume.getVoxelDimensions(), aVolume.getOrigin()), aVolume.getImageMin(), aVolume.getImageMax());
			stats.setProgressBarListener(aVolume.getProgressBarListener());
			volumeStats.put(aVolume, stats);
		}
		return stats;
	}

	/**
	 * Returns the stats of the volume, sending the results of the next calculation to aUser.
	 */
	public static ImageStats getImageStats(Volume aVolume, ImageStatsUser aUser)
	{
		ImageStats stats = getImageStats(aVolume);
		stats.setUser(aUser);
		return stats;
	}

	// constructor for use when normal max min is replaced by screen Max and Min
	public ImageStats(Volume aVolume, Orientation orientation, double aMin, double aMax)
	{
		this(aVolume, orientation);
		imageMin = aMin;
		imageMax = aMax;
		
		// -1 marks that no data offset belongs to these given min and max values.
		imageMaxOffset = -1;
		imageMinOffset = -1;
	}
	
	/**
	 * Because other objects hold references to the values in the
	 * Orientation object, this method must be called anytime the
	 * orientation is changed, so they all stay in sync.
	 */
	public void reconcile()
	{
		// Only the dimensions and the one-timepoint voxel count are refreshed. The result arrays
		// keep the sizes set in the constructor.
		xDimVol = orientation.getXDim();
		yDimVol = orientation.getYDim();
		zDimVol = orientation.getZDim();
		numVoxels = xDimVol * yDimVol * zDimVol;
	}
	
	/**
	 * Clear all the data structures uses, useful for cleaning up the
	 * memory.
	 */
	public void clear()
	{
		// After this the object cannot calculate again, since calculations go through volume and
		// user.
		orientation = null;
		user = null;
		pbListener = null;
		volumeRef.clear();
		maxVoxel = null;
		minVoxel = null;
	}	
	
	/**
	 * Returns true if a subthread of this class is currently in the
	 * process of working on setting a looking process, summation
	 * process, etc..
	 * 
	 * @return - true if currently working
	 */
	public boolean isWorking()
	{
		return isWorking;
	}
	
	/**
	 * Add an aListener object, so various sub-processes within this
	 * class can signal about starting, finishing and updating, instead
	 * of the instances in this class having to try and maintain a list.
	 * 
	 * @param aListener
	 */
	public void setProgressBarListener(ProgressBarListener aListener)
	{
		pbListener = aListener;
	}
	
	/**
	 * This method finds the min and max values in the volume in a separate
	 * thread and stores them as the image min and max.  It does
	 * use the ProgressBar class to let the user know that there was a process
	 * running.  It just looks through the data array continuously.
	 * 
	 * @param source - the source of the request, so it wont be called back
	 * @param doTime - if true do all timepoints, otherwise only the current timepoint
	 */
	public void findMaxMinFast(final Object source, final boolean doTime)
	{
		// Runs on its own thread so the caller returns at once. The result arrives through
		// volume.updateMaxMin(source).
		Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
					doFindMaxMinFast(source, doTime);
					isWorking = false;
				}
			});
		workThread.start();
	}
	
	/**
	 * This method finds the min and max values in the
	 * volume within the specified bounds and stores them as
	 * the image min and max.  It runs in the calling thread
	 * without a progress bar.
	 * 
	 * @param ib - ImageBounds descring the region to find the min and max for
	 */
	public void doFindMaxMinFast(ImageBounds ib)
	{		
		// With sameThread true there is no progress bar and volume.updateMaxMin is not called. The
		// caller reads getImageMin() and getImageMax() itself once this returns.
		doFindMaxMinFast(null, ib, true);
	}
	
	/**
	 * This method finds the min and max values in the
	 * volume within the specified bounds in a separate thread and
	 * stores them as the image min and max.  It does use
	 * the ProgressBar class to let the user know that there was
	 * a process running.
	 * 
	 * @param ib - ImageBounds descring the region to find the min and max for
	 */
	public void findMaxMinFast(final Object source, final ImageBounds ib)
	{
		// A null ib scans the whole current timepoint. The result arrives through
		// volume.updateMaxMin(source).
		Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
					doFindMaxMinFast(source, ib, false);
					isWorking = false;
				}
			});
		workThread.start();
	}
	
	/**
	* This method finds the min and max values in the
	* volume within the specified bounds and stores them as
	* the image min and max.  If no bounds are given, the whole
	* current timepoint is used.  Voxels outside the volume count as zero.
	* 
	* @param ib - ImageBounds descring the region to find the min and max for
	* @param sameThread - should we run this in the same thread as called from
	*/
    public void doFindMaxMinFast(final Object source, final ImageBounds ib, final boolean sameThread)
    {
    	Volume volume = volumeRef.get();
    	double current = 0;
    	boolean initialized = false;
	    // Without bounds the whole volume is scanned, at the current timepoint only.
	    int minX = 0, maxX = xDimVol - 1, minY = 0, maxY = yDimVol - 1,
	    	minZ = 0, maxZ = zDimVol - 1, minT = volume.getCurrentTimepoint(), maxT = volume.getCurrentTimepoint();
	    
	    if (ib != null)
	    {
	    	minX = ib.getMinX();
	    	maxX = ib.getMaxX();
	    	minY = ib.getMinY();
	    	maxY = ib.getMaxY();
	    	minZ = ib.getMinZ();
	    	maxZ = ib.getMaxZ();
	    	minT = ib.getMinT();
	    	maxT = ib.getMaxT();
	    }
	    
	    ProgressBar pb = null;
	    if (!sameThread)
	    {
	    	pb = new ProgressBar(pbListener, "Finding Max/Min");
	    }
	    
	    // One progress step per slice per timepoint. Example: 3 timepoints of 40 slices give 120
	    // steps.
	    int numPoints = (maxT - minT + 1) * (maxZ - minZ + 1);
	    int index = 0;
	    if (pb != null)
	    {
	        pb.init(0, 0, numPoints);
	    }
	    
	    try
	    {
	    	for (int ctrT = minT; ctrT <= maxT; ctrT++)
	    	{	    		
	    		for (int ctrZ = minZ; ctrZ <= maxZ; ctrZ++)
	    		{
	    			// update the progress bar and check to see if it has been cancelled
	    			if (pb != null)
	    			{
	    				pb.setValue(index++);
	    			}
	    
	    			// make sure we are not terminating the viewer
	    			if (user != null && user.isClosing())
	    			{
	    				throw new KillException();
    				}
	    			
	    			// go through this 2D image slice in the 3D volume
	    			for (int ctrY = minY; ctrY <= maxY; ctrY++)
	    			{
	    				for (int ctrX = minX; ctrX <= maxX; ctrX++)
	    				{
	    					// get the voxel this location in the volume
	    					if (!(ctrX < 0 || ctrX >= xDimVol || ctrY < 0 || ctrY >= yDimVol || ctrZ < 0 || ctrZ >= zDimVol || ctrT < 0 || ctrT >= numTimepoints))
	    					{	    				
	    						current = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, false);
	    					}
	    					else
	    					{
	    						current = 0;
	    					}
	    					
	                        // The first position seeds both extremes. After that a value can
	                        // replace at most one of them, which is enough because min <= max
	                        // always holds.
	                        if (!initialized)
	                        {
	                            imageMax = current;
	                            imageMin = current;
	                            initialized = true;
	                        }
	                        else if (current > imageMax)
	                        {
	                            imageMax = current;
	                        }
	                        else if (current < imageMin)
	                        {
	                            imageMin = current;
	                        }
	    				}
	    			}
	    		}
	    	}
	        if (pb != null)
	        {
	            pb.setValue(pb.getMax());	// make sure this gets all the way to the end
	        }
	        
	        // Only the threaded path notifies the volume; the same-thread path leaves that to its
	        // caller.
	        if (!sameThread)
	        {
	        	volume.updateMaxMin(source, new Range(imageMin, imageMax));
	        }
	    }
	    catch(KillException ex)
	    {
	        if (pb != null)
	        {
	            pb.setValue(pb.getMax());  // make sure this gets all the way to the end
	        }
	    }
	    catch (Exception ex)
	    {
	        // Failures are printed and swallowed. imageMin and imageMax keep whatever was found
	        // before the failure.
	        System.err.println(ex.getMessage());
	        if (AppLogger.isDebugEnabled())
	        {
	        	ex.printStackTrace();
			}
	        if (pb != null)
	        {
	            pb.setValue(pb.getMax());  // make sure this gets all the way to the end
	        }
	    }
    }
    
     /**
      * This method finds the min and max values in the volume.  It puts the
      * results, and their offsets in the data, in fields of this class.  It does use the
      * ProgressBar class to let the user know that there was a process running.
      * It just loops through the data by offset.
      * 
      * @param source - the source of the request, so it wont be called back
      * @param doTime - if true do all timepoints, otherwise only the current timepoint
      */
    public void doFindMaxMinFast(final Object source, boolean doTime)
    {
		Volume volume = volumeRef.get();
		ProgressBar pb = new ProgressBar(pbListener, "Finding Max/Min");
		try
		{
			// doTime scans every timepoint in data order; otherwise only the block of the current
			// timepoint is scanned.
			int numberOfVoxels = (doTime ? numVoxelsTime : numVoxels);
		    // The bar is updated about 100 times. Example: 1,000,000 voxels give an increment of
		    // 9999. Fewer than 101 voxels give 0, which is raised to 1 below so the modulo never
		    // divides by zero.
		    int progressIncrement = (numberOfVoxels - 1) / 100;
		    // Data offset of the first voxel of the current timepoint. Example: timepoint 2 of a
		    // 64 x 64 x 64 volume starts at 2 * 262144 = 524288.
		    long timeOffset = (doTime ? 0 : volume.getCurrentTimepoint() * numVoxels);
			
			if (progressIncrement == 0)
			{
				progressIncrement = 1;
			}
			// The first voxel seeds both extremes so the loop can start at 1. The stored offsets
			// are absolute positions in the data, not positions within the timepoint.
			imageMin = imageMax = volume.getVoxelValueForOffset(timeOffset);
			imageMinOffset = imageMaxOffset = timeOffset;
			
			if (pb != null)
			{
				pb.init(0, 0, numberOfVoxels - 1);
			}
			
			for (int ctr = 1; ctr < numberOfVoxels; ctr++)
			{
				if (user != null && user.isClosing())
				{
					throw new KillException();
				}
				
				final double current = volume.getVoxelValueForOffset(ctr + timeOffset);

				if (ctr % progressIncrement == 0)
				{
					// update the progress bar and check to see if it has been cancelled
					if (pb != null)
					{
						pb.setValue(ctr);
					}
				}
				
                if (current > imageMax)
                {
                    imageMax = current;
                    imageMaxOffset = ctr + timeOffset;
                }
                else if (current < imageMin)
                {
                    imageMin = current;
                    imageMinOffset = ctr + timeOffset;
                }
			}
			
			if (pb != null)
			{
				pb.setValue(pb.getMax());	// make sure this gets all the way to the end
			}
			
	    	// The volume is notified whether one timepoint or all timepoints were scanned.
	    	volume.updateMaxMin(source, new Range(imageMin, imageMax));
		}
		catch(KillException ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
		catch (Exception ex)
		{
			System.err.println(ex.getMessage());
			if (AppLogger.isDebugEnabled())
			{
				ex.printStackTrace();
			}
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
    }
     
    /**
     * This method uses a 11x11x11 grid centered at the center of the image
     * to find the minimum and maximum values to be used for displaying.
     */
    public double[] findDisplayRange()
    {
        // Samples an 11 x 11 x 11 grid (1331 values) around the centre of the volume and returns
        // {low, high} for display.
        Volume volume = volumeRef.get();
        int SEARCH_RANGE = 11;
        int MULTIPLIER = 5;
        int half = SEARCH_RANGE / 2;
        int minIndex = 13;
        int maxIndex = 13; // want to miss some of the highest values in order to get better contrast
        
        double[] range = new double[2];
        range[0] = 0;
        range[1] = 0;
        
        try
        {
            double[] testVals = new double[SEARCH_RANGE * SEARCH_RANGE * SEARCH_RANGE];
            int midX = xDimVol / 2;
            int midY = yDimVol / 2;
            int midZ = zDimVol / 2;
            double baseMul = MULTIPLIER;
            // Grid spacing in voxels is 5 divided by the voxel size, clamped to 1..5 below.
            // Example: 2 mm voxels give 2.5, so samples reach (int)(5 * 2.5) = 12 voxels on either
            // side of the centre; 0.5 mm voxels give 10, which is clamped to 5.
            double mulX = Math.abs(baseMul / volume.getXSize());
            double mulY = Math.abs(baseMul / volume.getYSize());
            double mulZ = Math.abs(baseMul / volume.getZSize());
            
            // these limit it in case the step is too big
            if (mulX > half)
            {
                mulX = half;
            }
            else if (mulX < 1)
            {
                mulX = 1;
            }
            if (mulY > half)
            {
                mulY = half;
            }
            else if (mulY < 1)
            {
                mulY = 1;
            }
            if (mulZ > half)
            {
                mulZ = half;
            }
            else if (mulZ < 1)
            {
                mulZ = 1;
            }
            
            double currentVal = 0;
            int locX = 0;
            int locY = 0;
            int locZ = 0;
            
            for (int ctrZ = 0; ctrZ < SEARCH_RANGE; ctrZ++)
            {
                for (int ctrY = 0; ctrY < SEARCH_RANGE; ctrY++)
                {
                    for (int ctrX = 0; ctrX < SEARCH_RANGE; ctrX++)
                    {
                        // The (int) cast truncates toward zero, so the offsets are symmetric about
                        // the centre.
                        locX = midX + (int)((ctrX - half) * mulX);
                        locY = midY + (int)((ctrY - half) * mulY);
                        locZ = midZ + (int)((ctrZ - half) * mulZ);
                        // Samples outside the volume stay 0 in testVals and are skipped together
                        // with the real zeros after sorting.
                        if (locX >= 0 && locX < xDimVol && locY >= 0 && locY < yDimVol && locZ >= 0 && locZ < zDimVol)
                        {                           
                        	currentVal = volume.getVoxelValueAtIndex(locX, locY, locZ, volume.getCurrentTimepoint(), false, true);
                            testVals[(ctrZ * SEARCH_RANGE * SEARCH_RANGE) + (ctrY * SEARCH_RANGE) + ctrX] = currentVal;
                        }
                    }
                }
            }
 
            QuickSort.quicksort(testVals);
            
            int ctr = 0;
            // this skips the zeros after sorting them
            while (ctr < testVals.length && testVals[ctr] == 0)
            {
                ctr++;
            }
            // After the zeros, 13 more low values are passed over to trim outliers.
            ctr += minIndex;
            // With fewer than 14 values past the zeros, range[0] stays 0.
            if (ctr < testVals.length)
            {
                range[0] = testVals[ctr];                
            }
            ctr = testVals.length - maxIndex;
            // Always the 13th largest sample, at index 1331 - 13 = 1318, whether or not it is
            // zero.
            range[1] = testVals[ctr];   
        }
        catch (Exception ex)
        {
            // On failure the range is returned as far as it was set, {0, 0} if nothing was set.
            System.err.println(ex.getMessage());
			if (AppLogger.isDebugEnabled())
			{
				ex.printStackTrace();
			}
        }
        return range;
    }
    
	/**
	 * This method calculates the stats for all the slices 
	 * in the volume in the given direction
	 * 
	 * @param sliceDirection - the direction in which to calculate slice stats
	 * 		possible directions: SLICE_DIRECTION_AXIAL, SLICE_DIRECTION_CORONAL
	 * 		or SLICE_DIRECTION_SAGITTAL
	 */
    public void calculateAllSliceStats(final int sliceDirection)
    {
    	// Dimensions are read on the calling thread, so setUser must have been called first.
    	final int xDimViewer = user.getXDim();
    	final int yDimViewer = user.getYDim();
    	final int zDimViewer = user.getZDim();
    	
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					ProgressBar pb = new ProgressBar(pbListener, "Calculating Slice Stats");
					try
					{
						// Any other direction, including SLICE_DIRECTION_TEMPORAL, leaves the
						// thread with nothing to do and isWorking unchanged.
						if (sliceDirection == SLICE_DIRECTION_AXIAL)
						{
							isWorking = true;
							pb.init(0, 0, zDimViewer);
							for (int ctr = 0; ctr < zDimViewer; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								// Each slice runs without its own progress bar; this loop's bar
								// advances once per slice. The slice index is passed both as the
								// bounds and as the slice number reported to the user.
								doCalculateStats(0, xDimViewer - 1, 0, yDimViewer - 1, ctr, ctr, false, ctr, sliceDirection, -1);
								// Gives other threads, including the display, a turn between
								// slices.
								Thread.yield();
								pb.setValue(ctr);
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;
						}
						else if (sliceDirection == SLICE_DIRECTION_CORONAL)
						{
							isWorking = true;
							pb.init(0, 0, yDimViewer);
							for (int ctr = 0; ctr < yDimViewer; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								doCalculateStats(0, xDimViewer - 1, ctr, ctr, 0, zDimViewer - 1, false, ctr, sliceDirection, -1);
								Thread.yield();
								pb.setValue(ctr);
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;
						}
						else if (sliceDirection == SLICE_DIRECTION_SAGITTAL)
						{
							isWorking = true;
							pb.init(0, 0, xDimViewer);
							for (int ctr = 0; ctr < xDimViewer; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								doCalculateStats(ctr, ctr, 0, yDimViewer - 1, 0, zDimViewer - 1, false, ctr, sliceDirection, -1);
								Thread.yield();
								pb.setValue(ctr);
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;						
						}
					}
					catch(KillException ex)
					{
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
						isWorking = false;
					}
					catch (Exception ex)
					{
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
						isWorking = false;
					}
				}
			});
		workThread.start();
    }
    

	/**
	 * This method calculates the volume stats for every timepoint
	 */
    public void calculateAllVolumesStats()
    {    	
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					ProgressBar pb = new ProgressBar(pbListener, "Calculating Volume Stats");
					try
					{
			    		int xDim = user.getXDim();
						int yDim = user.getYDim();
						int zDim = user.getZDim();						
						isWorking = true;
						pb.init(0, 0, numTimepoints);
						for (int ctr = 0; ctr < numTimepoints; ctr++)
						{
							if (user != null && user.isClosing())
							{
								throw new KillException();
							}
				    		// A slice and direction of -1 mark a whole-volume result, and ctr
				    		// selects the timepoint. volumeCalculationFinished fires once per
				    		// timepoint, because the next timepoint overwrites the fields.
				    		doCalculateStats(0, xDim - 1, 0, yDim - 1, 0, zDim - 1, false, -1, -1, ctr);
							Thread.yield();
							pb.setValue(ctr);
						}
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
						isWorking = false;
					}
					catch(KillException ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
					catch (Exception ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
				}
			});
		workThread.start();
    }
    
	/**
	 * This method returns the volume and slice stats for the current volume with certain parameters
	 */
    public void calculateStats()
    {    	
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		int xDim = user.getXDim();
		    		int yDim = user.getYDim();
		    		int zDim = user.getZDim();
		    		// Full bounds with a progress bar, so the result is reported through
		    		// volumeCalculationFinished.
		    		doCalculateStats(0, xDim - 1, 0, yDim - 1, 0, zDim - 1, true, -1, -1, -1);
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }
    
	/**
	 * This method returns the slice stats for the current volume within the specifed bounds
	 * 
	 * @param xMin - the minimum x value, starts at zero
	 * @param xMax - the max x value
	 * @param yMin - the minimum y value, starts at zero
	 * @param yMax - the max y value
	 * @param zMin - the minimum z value, starts at zero
	 * @param zMax - the max z value
	 * @param slice - the current slice index
	 * @param sliceDirection - the direction in which to calculate slice stats
	 * 		possible directions: SLICE_DIRECTION_AXIAL, SLICE_DIRECTION_CORONAL
	 * 		or SLICE_DIRECTION_SAGITTAL
	 */
    public void calculateStats(final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final int slice, final int sliceDirection)
    {    	
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		// doCalculateStats decides slice or volume by the bounds alone. Bounds equal
		    		// to the whole grid are reported as a volume even though a slice is given.
		    		doCalculateStats(xMin, xMax, yMin, yMax, zMin, zMax, true, slice, sliceDirection, -1);
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }
    
	/**
	 * This method installs an interface for communicating with the
	 * object which will be using instances of this class
	 * 
	 * @param aUser - the user, must implement ImageStatsUser
	 */
	public void setUser(ImageStatsUser aUser)
	{
		user = aUser;
	}    
    
	/**
	 * This method does a bunch of calculations on an image.  It should
	 * be kept in mind that these calculations are affected by what is
	 * set in various bounds in image, slice or volume objects and this could lead 
	 * to undesired results.
	 */
    private void doCalculateStats(int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean useProgressBar, int slice, int sliceDirection, int currentTimepoint)
    {
    	// Scans the inclusive box [xMin..xMax] x [yMin..yMax] x [zMin..zMax] of the user's grid at
    	// one timepoint (-1 means the volume's current timepoint). It fills the shared stat
    	// fields, then calls sliceCalculationFinished or volumeCalculationFinished. Fields are
    	// updated while scanning, so a killed or failed run leaves partial values and sends no
    	// callback.
    	Volume volume = volumeRef.get();
    	ProgressBar pb = null;
    	if (useProgressBar)
    	{
    		pb = new ProgressBar(pbListener, "Calculating Stats");
    	}

    	com = 0;
		size = 0;
		stdev = 0;
		max = 0;										
		min = 0;
		sum = 0;
		mean = 0;
		
	    centerOfMass.xInt = centerOfMass.yInt = centerOfMass.zInt = 0;
	    minVoxel.xInt = minVoxel.yInt = minVoxel.zInt = 0;
	    maxVoxel.xInt = maxVoxel.yInt = maxVoxel.zInt = 0;
    	try
    	{
    		int xDim = user.getXDim();
    		int yDim = user.getYDim();
    		int zDim = user.getZDim();
    		double current = 0;
    		double sumSquared = 0;
    		double weightedSumX = 0, weightedSumY = 0, weightedSumZ = 0;
    		boolean notInitialized = true;
    		
    		boolean isWorldMode = user.isWorldMode();
    		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
	    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
	    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
	    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();
	    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
	    	int transformNumMM = user.getMMmodeTransformIndex();
	    	boolean useMMmodeTransform = transformNumMM != -1;
    		
			double xSizeViewer = user.getXSize();
			double ySizeViewer = user.getYSize();
			double zSizeViewer = user.getZSize();
			
			double comSum = 0;
			
			if (pb != null)
			{
				// The bar is set to ctrZ itself, so its position is only meaningful when zMin is
				// 0.
				pb.init(0, 0, zDim);
			}
			Coordinate coor = new Coordinate();
			
			if (currentTimepoint == -1)
			{
				currentTimepoint = volume.getCurrentTimepoint();
			}
			
			for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
			{
				if (pb != null)
				{
					pb.setValue(ctrZ);		
				}
				for (int ctrY = yMin; ctrY <= yMax; ctrY++)
				{										
					for (int ctrX = xMin; ctrX <= xMax; ctrX++)
					{
						if (user != null && user.isClosing())
						{
							throw new KillException();
						}
						// Three sampling modes are used. MM mode outside world mode samples the
						// millimetre position (index times viewer voxel size). World mode samples
						// the world coordinate converted from the index. Otherwise the plain index
						// is sampled. The center-of-mass lookup below makes the same choice.
						if (!isWorldMode && isMMmode)
						{
							current = volume.getVoxelValueAtMM(ctrX * xSizeViewer, ctrY * ySizeViewer, ctrZ * zSizeViewer, currentTimepoint, useMMmodeTransform, true);
						} 
						else if (isWorldMode)
						{
							coor.setValues(ctrX, ctrY, ctrZ);
							user.convertIndexToWorldCoordinate(coor);
							current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, currentTimepoint, isWorldTransformMode);
						}
						else
						{
							current = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, currentTimepoint, isIndexTransformMode);
						}
						
						if (notInitialized)
						{
							min = current;
							max = current;
							minVoxel.xInt = ctrX;
							maxVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;
							maxVoxel.yInt = ctrY;
							minVoxel.zInt = ctrZ;
							maxVoxel.zInt = ctrZ;
							notInitialized = false;
						}
						if (max < current)
						{
							max = current;
							maxVoxel.xInt = ctrX;
							maxVoxel.yInt = ctrY;
							maxVoxel.zInt = ctrZ;
						}
						else if (min > current)
						{
							min = current;
							minVoxel.xInt = ctrX;
							minVoxel.yInt = ctrY;	
							minVoxel.zInt = ctrZ;							
						}

						// Absolute values are the weights for the center of mass, so negative
						// voxels pull it the same way positive ones do. Example: |2| at x = 0 and
						// |-6| at x = 4 give (0 + 24) / 8 = 3.
						double currentABS = Math.abs(current);
						weightedSumX += (currentABS) * ctrX;
						weightedSumY += (currentABS) * ctrY;
						weightedSumZ += (currentABS) * ctrZ;
						sum += current;
						comSum += currentABS;
						
						sumSquared += Math.pow(current, 2);
						size++;
					}
				}
			}

			if (pb != null)
			{
				pb.setValue(pb.getMax());
			}
			minVoxel.timepoint = currentTimepoint;
			maxVoxel.timepoint = currentTimepoint;
			// A box with no voxels gives 0/0 = NaN here.
			mean = sum / (size);
			// Sample standard deviation in one pass, sqrt((n*sum of squares - sum^2) / (n*(n -
			// 1))). Example: values 1, 2, 3 give (3*14 - 36) / 6 = 1, so stdev = 1. A single voxel
			// gives 0/0 = NaN, which getStandardDeviation() reports as 0.
			stdev = Math.sqrt(((size * sumSquared) - Math.pow(sum, 2)) / (size * (size - 1)));
			// The center of mass stays fractional; the lookup below rounds it to the nearest voxel
			// only in index mode. When every sampled value is 0, comSum is 0 and the coordinates
			// come out NaN.
			centerOfMass.setValues(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum, currentTimepoint);
			
			if (!isWorldMode && isMMmode)
			{
				current = volume.getVoxelValueAtMM(centerOfMass.xDbl * xSizeViewer, centerOfMass.yDbl * ySizeViewer, centerOfMass.zDbl * zSizeViewer, currentTimepoint, useMMmodeTransform, true);
			}
			else if (isWorldMode)
			{
				coor.setValues(centerOfMass.xDbl, centerOfMass.yDbl, centerOfMass.zDbl);
				user.convertIndexToWorldCoordinate(coor);
				current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, currentTimepoint, isWorldTransformMode);
			}
			else
			{
				current = volume.getVoxelValueAtIndex((int)Math.round(centerOfMass.xDbl), (int)Math.round(centerOfMass.yDbl), (int)Math.round(centerOfMass.zDbl), currentTimepoint, isIndexTransformMode);
			}
			com = current;
			
			// Any bound short of the full grid counts as a slice. Where a dimension has size 1, a
			// single slice equals the full grid and is reported as a volume.
			boolean isSlice = (xMin != 0 || xMax != xDim - 1 || yMin != 0 || yMax != yDim - 1 || zMin != 0 || zMax != zDim - 1);
			if (user != null)
			{
				String transformText = null;
				if (isWorldTransformMode)
				{
					// The transform number is reported 1-based; it is null when no transform mode
					// is active.
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
				if (isSlice)
				{
					user.sliceCalculationFinished(volume, slice, sliceDirection, transformText);
				} 
				else
				{
					user.volumeCalculationFinished(volume, transformText);
				}
			}
		}
		catch(KillException ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
		catch (Exception ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}					
	}
    
	/**
	 * This method returns the timeseries stats for the current volume in the volume that is showing
	 */
    public void calculateTimeseriesStats()
    {    	
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		doCalculateTimeseriesStats();
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }

    /**
	 * This method does a bunch of calculations on an image over all timepoints.  It should
	 * be kept in mind that these calculations are affected by what is
	 * set in various bounds in image, slice or volume objects and this could lead 
	 * to undesired results.
	 */
    private void doCalculateTimeseriesStats()
    {
    	// Same as doCalculateStats, but over every timepoint of the whole grid. The min and max
    	// positions also record their timepoint, and the center of mass gets a weighted mean
    	// timepoint.
    	Volume volume = volumeRef.get();
    	boolean useProgressBar = true;
    	ProgressBar pb = null;
    	if (useProgressBar)
    	{
    		pb = new ProgressBar(pbListener, "Calculating Stats");
    	}

		int xDim = user.getXDim();
		int yDim = user.getYDim();
		int zDim = user.getZDim();
    	
		com = 0;
		size = 0;
		stdev = 0;
		max = 0;										
		min = 0;
		sum = 0;
		mean = 0;
		
	    centerOfMass.xInt = centerOfMass.yInt = centerOfMass.zInt = 0;
	    minVoxel.xInt = minVoxel.yInt = minVoxel.zInt = 0;
	    maxVoxel.xInt = maxVoxel.yInt = maxVoxel.zInt = 0;
    	try
    	{
    		if (pb != null)
    		{
    			// The bar spans every voxel of every timepoint. It is set once per timepoint, to
    			// the count of voxels already done.
    			pb.init(0, 0, xDim * yDim * zDim * numTimepoints - 1);
    		}
    		int tMin = 0, zMin = 0, yMin = 0, xMin = 0;
    		int xMax = xDim - 1, yMax = yDim - 1, zMax = zDim - 1, tMax = numTimepoints - 1;
    		double current = 0;
    		double sumSquared = 0;
    		double weightedSumX = 0, weightedSumY = 0, weightedSumZ = 0, weightedSumT = 0;
    		boolean notInitialized = true;
    		
    		boolean isWorldMode = user.isWorldMode();
    		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
	    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
	    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
	    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();
	    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
	    	int transformNumMM = user.getMMmodeTransformIndex();
	    	boolean useMMmodeTransform = transformNumMM != -1;
    		
			double xSizeViewer = user.getXSize();
			double ySizeViewer = user.getYSize();
			double zSizeViewer = user.getZSize();
			
			double comSum = 0;
			Coordinate coor = new Coordinate();
			
			for (int ctrT = tMin; ctrT <= tMax; ctrT++)
			{
				if (pb != null)
				{
					pb.setValue(xDim * yDim * zDim * ctrT);
				}
				for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
				{
					for (int ctrY = yMin; ctrY <= yMax; ctrY++)
					{										
						for (int ctrX = xMin; ctrX <= xMax; ctrX++)
						{
							if (user != null && user.isClosing())
							{
								throw new KillException();
							}
							
			    			if (!isWorldMode && isMMmode)
							{
								current = volume.getVoxelValueAtMM(ctrX * xSizeViewer, ctrY * ySizeViewer, ctrZ * zSizeViewer, ctrT, useMMmodeTransform, true);
							} 
							else if (isWorldMode)
							{
								coor.setValues(ctrX, ctrY, ctrZ);
								user.convertIndexToWorldCoordinate(coor);
								current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, ctrT, isWorldTransformMode);
							}
							else
							{
								current = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, isIndexTransformMode);
							}
							
							if (notInitialized)
							{
								min = current;
								max = current;
								minVoxel.xInt = ctrX;
								maxVoxel.xInt = ctrX;
								minVoxel.yInt = ctrY;
								maxVoxel.yInt = ctrY;
								minVoxel.zInt = ctrZ;
								maxVoxel.zInt = ctrZ;
								minVoxel.timepoint = ctrT;
								maxVoxel.timepoint = ctrT;
								notInitialized = false;
							}
							if (max < current)
							{
								max = current;
								maxVoxel.xInt = ctrX;
								maxVoxel.yInt = ctrY;
								maxVoxel.zInt = ctrZ;
								maxVoxel.timepoint = ctrT;
							}
							else if (min > current)
							{
								min = current;
								minVoxel.xInt = ctrX;
								minVoxel.yInt = ctrY;	
								minVoxel.zInt = ctrZ;
								minVoxel.timepoint = ctrT;
							}
		
							double currentABS = Math.abs(current);
							weightedSumX += (currentABS) * ctrX;
							weightedSumY += (currentABS) * ctrY;
							weightedSumZ += (currentABS) * ctrZ;
							weightedSumT += (currentABS) * ctrT;
							sum += current;
							comSum += currentABS;
							
							sumSquared += Math.pow(current, 2);
							size++;
						}
					}
				}
			}
	
			if (pb != null)
			{
				pb.setValue(pb.getMax());
			}
			mean = sum / (size);
			stdev = Math.sqrt(((size * sumSquared) - Math.pow(sum, 2)) / (size * (size - 1)));
			// The weighted timepoint is rounded to the nearest integer. Example: equal weights at
			// timepoints 0 and 1 give 0.5, which rounds to 1.
			centerOfMass.setValues(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum, (int)Math.round(weightedSumT / comSum));
			
			if (!isWorldMode && isMMmode)
			{
				current = volume.getVoxelValueAtMM(centerOfMass.xDbl * xSizeViewer, centerOfMass.yDbl * ySizeViewer, centerOfMass.zDbl * zSizeViewer, centerOfMass.timepoint, useMMmodeTransform, true);
			}
			else if (isWorldMode)
			{
				coor.setValues(centerOfMass.xDbl, centerOfMass.yDbl, centerOfMass.zDbl);
				user.convertIndexToWorldCoordinate(coor);
				current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMass.timepoint, isWorldTransformMode);
			}
			else
			{
				current = volume.getVoxelValueAtIndex((int)Math.round(centerOfMass.xDbl), (int)Math.round(centerOfMass.yDbl), (int)Math.round(centerOfMass.zDbl), centerOfMass.timepoint, isIndexTransformMode);
			}
			com = current;
			
			if (user != null)
			{
				String transformText = null;
				if (isWorldTransformMode)
				{
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
				user.timeseriesCalculationFinished(volume, transformText);
			}
		}
		catch(KillException ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
		catch (Exception ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}					
	}

    /**
	 * This method returns the timeseries stats for the ROIs seelected in all timepoints
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
	 */
    public void calculateROITimeseriesStats(final ByteBuffer roiBuffer, final byte selectedROIs)
    {
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		doCalculateROITimeseriesStats(roiBuffer, selectedROIs);
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }
    
    /**
	 * This method returns the timeseries stats for the ROIs seelected in all timepoints
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value ranger is 0 -255)
	 */
    private void doCalculateROITimeseriesStats(ByteBuffer roiBuffer, byte selectedROIs)
    {
    	// Per-ROI stats over every timepoint of the whole grid, with one slot per ROI bit. A slot
    	// with no voxels ends with size 0 and a NaN mean, stdev and center of mass.
    	Volume volume = volumeRef.get();
    	boolean useProgressBar = true;
    	ProgressBar pb = null;
    	if (useProgressBar)
    	{
    		pb = new ProgressBar(pbListener, "Calculating ROI Stats");
    	}
    	
		int xDim = user.getXDim();
		int yDim = user.getYDim();
		int zDim = user.getZDim();
    	
    	try
    	{
    		if (pb != null)
    		{
    			pb.init(0, 0, xDim * yDim * zDim * numTimepoints - 1);
    		}
    		
    		byte roiIndex = 0;
    		
			for (int ctr = 0; ctr < 8; ctr++)
			{
				// All eight slots are reset, not only the selected ones, so earlier ROI results
				// are discarded.
				meanROI[ctr] = sumROI[ctr] = minROI[ctr] = maxROI[ctr] = stdevROI[ctr] = sizeROI[ctr] = comROI[ctr] = 0;
				// Only coordinates are reset here. A timepoint keeps its old value until a voxel
				// sets it.
				centerOfMassROI[ctr].xInt = centerOfMassROI[ctr].yInt = centerOfMassROI[ctr].zInt = 0;
				minVoxelROI[ctr].xInt = minVoxelROI[ctr].yInt = minVoxelROI[ctr].zInt = 0;
				maxVoxelROI[ctr].xInt = maxVoxelROI[ctr].yInt = maxVoxelROI[ctr].zInt = 0;
			}
	    	
    		int tMin = 0, zMin = 0, yMin = 0, xMin = 0;
    		int xMax = xDim - 1, yMax = yDim - 1, zMax = zDim - 1, tMax = numTimepoints - 1;
    		double current = 0;
    		double[] sumSquaredROI = new double[8];
    		boolean notInitializedROI[] = new boolean[] {true, true, true, true, true, true, true, true};
    		double[] weightedSumX = new double[8], weightedSumY = new double[8], weightedSumZ = new double[8],
    			weightedSumT = new double[8];
    		double[] comSum = new double[8];
    		
    		boolean isWorldMode = user.isWorldMode();
	    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
	    	int transformNumMM = user.getMMmodeTransformIndex();
	    	boolean useMMmodeTransform = transformNumMM != -1;
    		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
	    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
	    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
	    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();
	    	
	    	// Stride of the ROI buffer. It is one more than the viewer dimensions, and it differs
	    	// from the loop bounds below.
	    	int xDimROI = user.getXDim() + 1;
			int yDimROI = user.getYDim() + 1;

			double xSizeViewer = user.getXSize();
			double ySizeViewer = user.getYSize();
			double zSizeViewer = user.getZSize();
			
			int roiOffsetY, roiOffsetZ;
			Coordinate coor = new Coordinate();
			
			for (int ctrT = tMin; ctrT <= tMax; ctrT++)
			{
				if (pb != null)
				{
					pb.setValue(xDim * yDim * zDim * ctrT);
				}
				for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
				{
					// Each ROI mask row is one voxel wider and each mask slice one row taller than
					// the viewer grid, so offsets use xDim + 1 and yDim + 1. Example with a 256 x
					// 256 viewer: voxel (2, 3, 1) is at 2 + 257*3 + 257*257*1 = 66822. The offset
					// has no time term, so ROI membership is the same at every timepoint.
					roiOffsetZ = (xDimROI * yDimROI * ctrZ);
					for (int ctrY = yMin; ctrY <= yMax; ctrY++)
					{
						roiOffsetY = (xDimROI * ctrY);
						for (int ctrX = xMin; ctrX <= xMax; ctrX++)
						{
							if (user != null && user.isClosing())
							{
								throw new KillException();
							}
							roiIndex = roiBuffer.get(ctrX + roiOffsetY + roiOffsetZ);							   
							// A voxel is sampled only when it carries at least one selected ROI
							// bit. The inner loop then adds it to every selected slot it belongs
							// to, so a voxel in two selected ROIs counts in both.
							if ((roiIndex & selectedROIs) != 0) // we check if voxel is in any ROI
							{
								if (!isWorldMode && isMMmode)
								{
									current = volume.getVoxelValueAtMM(ctrX * xSizeViewer, ctrY * ySizeViewer, ctrZ * zSizeViewer, ctrT, useMMmodeTransform, true);
								} 
								else if (isWorldMode)
								{
									coor.setValues(ctrX, ctrY, ctrZ);
									user.convertIndexToWorldCoordinate(coor);
									current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, ctrT, isWorldTransformMode);
								}
								else
								{
									current = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, ctrT, isIndexTransformMode);
								}
								
								for (int ctr = 0; ctr < 8; ctr++)
								{
									if ((roiIndex & selectedROIs & storedMask[ctr]) != 0) // we check if voxel is in this ROI
									{
										if (notInitializedROI[ctr])
										{
											minROI[ctr] = current;
											maxROI[ctr] = current;
											minVoxelROI[ctr].xInt = ctrX;
											maxVoxelROI[ctr].xInt = ctrX;
											minVoxelROI[ctr].yInt = ctrY;
											maxVoxelROI[ctr].yInt = ctrY;
											minVoxelROI[ctr].zInt = ctrZ;
											maxVoxelROI[ctr].zInt = ctrZ;
											minVoxelROI[ctr].timepoint = ctrT;
											maxVoxelROI[ctr].timepoint = ctrT;
											notInitializedROI[ctr] = false;
										}
										if (maxROI[ctr] < current)
										{
											maxROI[ctr] = current;
											maxVoxelROI[ctr].xInt = ctrX;
											maxVoxelROI[ctr].yInt = ctrY;
											maxVoxelROI[ctr].zInt = ctrZ;
											maxVoxelROI[ctr].timepoint = ctrT;
										}
										else if (minROI[ctr] > current)
										{
											minROI[ctr] = current;
											minVoxelROI[ctr].xInt = ctrX;
											minVoxelROI[ctr].yInt = ctrY;	
											minVoxelROI[ctr].zInt = ctrZ;
											minVoxelROI[ctr].timepoint = ctrT;
										}
					
										double currentABS = Math.abs(current);
										weightedSumX[ctr] +=    (currentABS) * ctrX;
										weightedSumY[ctr] +=    (currentABS) * ctrY;
										weightedSumZ[ctr] +=    (currentABS) * ctrZ;
										weightedSumT[ctr] +=    (currentABS) * ctrT;
										sumROI[ctr] += current;
										comSum[ctr] += currentABS;
										sumSquaredROI[ctr] += Math.pow(current, 2);
										sizeROI[ctr]++;
									}
								}
							}						
						}
					}
				}
			}
	
			if (pb != null)
			{
				pb.setValue(pb.getMax());
			}
			
			for (int ctr = 0; ctr < 8; ctr++)
			{
				// An empty slot gives 0/0 = NaN. getMeanROI returns it as is, while the stdev
				// getter maps it to 0.
				meanROI[ctr] = sumROI[ctr] / sizeROI[ctr];
				stdevROI[ctr] = Math.sqrt(((sizeROI[ctr] * sumSquaredROI[ctr]) - Math.pow(sumROI[ctr], 2)) / (sizeROI[ctr] * (sizeROI[ctr] - 1)));
				// As in the whole-volume version, the timepoint is the |value|-weighted mean
				// rounded to the nearest integer.
				centerOfMassROI[ctr].setValues(weightedSumX[ctr] / comSum[ctr], weightedSumY[ctr] / comSum[ctr], weightedSumZ[ctr] / comSum[ctr], (int)Math.round(weightedSumT[ctr] / comSum[ctr]));
				
				if (!isWorldMode && isMMmode)
				{
					current = volume.getVoxelValueAtMM(centerOfMassROI[ctr].xDbl * xSizeViewer, centerOfMassROI[ctr].yDbl * ySizeViewer, centerOfMassROI[ctr].zDbl * zSizeViewer, centerOfMassROI[ctr].timepoint, useMMmodeTransform, true);
				}
				else if (isWorldMode)
				{
					coor.setValues(centerOfMassROI[ctr].xDbl, centerOfMassROI[ctr].yDbl, centerOfMassROI[ctr].zDbl);
					user.convertIndexToWorldCoordinate(coor);
					current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[ctr].timepoint, isWorldTransformMode);
				}
				else
				{
					current = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[ctr].xDbl), (int)Math.round(centerOfMassROI[ctr].yDbl), (int)Math.round(centerOfMassROI[ctr].zDbl), centerOfMassROI[ctr].timepoint, isIndexTransformMode);
				}
				comROI[ctr] = current;
			}
			
			if (user != null)
			{
				String transformText = null;
				if (isWorldTransformMode)
				{
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
				user.roiTimeseriesCalculationFinished(volume, selectedROIs, transformText);
			}			
		}
		catch(KillException ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
		catch (Exception ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
    }
    
    /**
	 * This method returns the ROI stats for the whole volume at the current timepoint
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
	 */
    public void calculateROIStats(final ByteBuffer roiBuffer, final byte selectedROIs)
    {
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		// Full-grid bounds with a progress bar, reported through
		    		// roiVolumeCalculationFinished.
		    		doCalculateROIStats(roiBuffer, selectedROIs, 0, user.getXDim() - 1, 0, user.getYDim() - 1, 0, user.getZDim() - 1, true, -1, -1, -1);
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }
    
    /**
	 * This method returns the ROI stats for the current slice with certain parameters
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
	 * @param xMin - the minimum x value, starts at zero
	 * @param xMax - the max x value
	 * @param yMin - the minimum y value, starts at zero
	 * @param yMax - the max y value
	 * @param zMin - the minimum z value, starts at zero
	 * @param zMax - the max z value
	 * @param slice - the current slice index
	 * @param sliceDirection - the direction in which to calculate slice stats
	 * 		possible directions: SLICE_DIRECTION_AXIAL, SLICE_DIRECTION_CORONAL
	 * 		or SLICE_DIRECTION_SAGITTAL
	 */
    public void calculateROIStats(final ByteBuffer roiBuffer, final byte selectedROIs, final int xMin, final int xMax, final int yMin, final int yMax, final int zMin, final int zMax, final int slice, final int sliceDirection)
    {
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
					isWorking = true;
		    		// No progress bar for a single slice. Bounds covering the whole grid are
		    		// reported as a volume.
		    		doCalculateROIStats(roiBuffer, selectedROIs, xMin, xMax, yMin, yMax, zMin, zMax, false, slice, sliceDirection, -1);
		    		isWorking = false;
		    	}
    		});
    	workThread.start();
    }
    
    /**
	 * This method returns the ROI stats for all the slices with certain parameters
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
	 * @param sliceDirection - the direction in which to calculate slice stats
	 * 		possible directions: SLICE_DIRECTION_AXIAL, SLICE_DIRECTION_CORONAL
	 * 		or SLICE_DIRECTION_SAGITTAL
	 */
    public void calculateAllROISliceStats(final ByteBuffer roiBuffer, final byte selectedROIs, final int sliceDirection)
    {
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
		    		// Read inside the worker, so setUser must happen before this thread runs.
		    		int xDimROI = user.getXDim();
		    		int yDimROI = user.getYDim();
		    		int zDimROI = user.getZDim();
					ProgressBar pb = new ProgressBar(pbListener, "Calculating ROI Stats");
					try
					{
						// Any other direction does nothing and leaves isWorking unchanged.
						if (sliceDirection == SLICE_DIRECTION_AXIAL)
						{
							isWorking = true;
							pb.init(0, 0, zDimROI);
							for (int ctr = 0; ctr < zDimROI; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								doCalculateROIStats(roiBuffer, selectedROIs, 0, xDimROI - 1, 0, yDimROI - 1, ctr, ctr, false, ctr, sliceDirection, -1);
								pb.setValue(ctr);	// we also keep trying to update the progress bar to see if it has been cancelled
								Thread.yield();		// and give the UI a chance to paint
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;
						}
						else if (sliceDirection == SLICE_DIRECTION_CORONAL)
						{
							isWorking = true;
							pb.init(0, 0, yDimROI);
							for (int ctr = 0; ctr < yDimROI; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								doCalculateROIStats(roiBuffer, selectedROIs, 0, xDimROI - 1, ctr, ctr, 0, zDimROI - 1, false, ctr, sliceDirection, -1);
								pb.setValue(ctr);
								Thread.yield();
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;
						}
						else if (sliceDirection == SLICE_DIRECTION_SAGITTAL)
						{
							isWorking = true;
							pb.init(0, 0, xDimROI);
							for (int ctr = 0; ctr < xDimROI; ctr++)
							{
								if (user != null && user.isClosing())
								{
									throw new KillException();
								}
								doCalculateROIStats(roiBuffer, selectedROIs, ctr, ctr, 0, yDimROI - 1, 0, zDimROI - 1, false, ctr, sliceDirection, -1);
								pb.setValue(ctr);
								Thread.yield();
							}
							pb.setValue(pb.getMax());  // make sure this gets all the way to the end
							isWorking = false;
						}
					}
					catch(KillException ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
					catch (Exception ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
		    	}
    		});
    	workThread.start();
    }
    
    /**
	 * This method returns the ROI stats for all the volumes in the selected ROI, with certain parameters
     * @param roiBuffer - the buffer of bytes containing the stored regions
	 * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
	 */
    public void calculateAllROIVolumeStats(final ByteBuffer roiBuffer, final byte selectedROIs)
    {
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{
		    		int xDimROI = user.getXDim();
		    		int yDimROI = user.getYDim();
		    		int zDimROI = user.getZDim();
					ProgressBar pb = new ProgressBar(pbListener, "Calculating ROI Stats");
					try
					{
						isWorking = true;
						pb.init(0, 0, numTimepoints);
						for (int ctr = 0; ctr < numTimepoints; ctr++)
						{
							if (user != null && user.isClosing())
							{
								throw new KillException();
							}
							// Each timepoint overwrites the ROI fields, and doCalculateROIStats
							// sends its callback once per timepoint.
							doCalculateROIStats(roiBuffer, selectedROIs, 0, xDimROI - 1, 0, yDimROI - 1, 0, zDimROI - 1, false, -1, -1, ctr);
							pb.setValue(ctr);
							Thread.yield();
						}
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
						isWorking = false;
					}
					catch(KillException ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
					catch (Exception ex)
					{
						isWorking = false;
						pb.setValue(pb.getMax());  // make sure this gets all the way to the end
					}
		    	}
    		});
    	workThread.start();
    }
    
    /**
     * This method returns the ROI stats with certain parameters.
     * @param roiBuffer - the buffer of bytes containing the stored regions
     * @param selectedROIs - the regions to calculate the stats for (value range is 0 -255)
     * @param xMin - the minimum x value, starts at zero
     * @param xMax - the max x value
     * @param yMin - the minimum y value, starts at zero
     * @param yMax - the max y value
     * @param zMin - the minimum z value, starts at zero
     * @param zMax - the max z value
     * @param useProgressBar - whether or not to use a progress bar
     * @param slice - the current slice index
     * @param sliceDirection - the direction in which to calculate slice stats
     * 		possible directions: SLICE_DIRECTION_AXIAL, SLICE_DIRECTION_CORONAL
     * 		or SLICE_DIRECTION_SAGITTAL
     * @param currentTimepoint - the timepoint to use, or -1 for the current timepoint
     */
    private void doCalculateROIStats(ByteBuffer roiBuffer, byte selectedROIs, int xMin, int xMax, int yMin, int yMax, int zMin, int zMax, boolean useProgressBar, int slice, int sliceDirection, int currentTimepoint)
    {
    	// ROI stats for one timepoint (-1 means current) inside the inclusive box. They are
    	// reported through roiSliceCalculationFinished or roiVolumeCalculationFinished depending
    	// on the bounds. Every call resets all eight slots first.
    	Volume volume = volumeRef.get();
    	ProgressBar pb = null;
    	if (useProgressBar)
    	{
    		pb = new ProgressBar(pbListener, "Calculating ROI Stats");
    	}
		
        try
		{
			if (pb != null)
			{
				// The bar range comes from the orientation's voxel count, while the values set
				// below come from the user's grid.
				pb.init(0, 0, numVoxels - 1);
			}

			byte roiIndex = 0;
			for (int ctr = 0; ctr < 8; ctr++)
			{
				meanROI[ctr] = sumROI[ctr] = minROI[ctr] = maxROI[ctr] = stdevROI[ctr] = sizeROI[ctr] = comROI[ctr] = 0;
				centerOfMassROI[ctr].xInt = centerOfMassROI[ctr].yInt = centerOfMassROI[ctr].zInt = 0;
				minVoxelROI[ctr].xInt = minVoxelROI[ctr].yInt = minVoxelROI[ctr].zInt = 0;
				maxVoxelROI[ctr].xInt = maxVoxelROI[ctr].yInt = maxVoxelROI[ctr].zInt = 0;
			}
			double current = 0;
			double[] sumSquaredROI = new double[8];
			boolean notInitializedROI[] = new boolean[] {true, true, true, true, true, true, true, true};
			double[] weightedSumX = new double[8], weightedSumY = new double[8], weightedSumZ = new double[8];
			double[] comSum = new double[8];
			int xDim = user.getXDim();
			int yDim = user.getYDim();
			boolean isWorldMode = user.isWorldMode();
	    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
	    	int transformNumMM = user.getMMmodeTransformIndex();
	    	boolean useMMmodeTransform = transformNumMM != -1;
			boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
	    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
	    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
	    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();

	    	// Stride of the ROI buffer. It is one more than the viewer dimensions, as in the
	    	// timeseries and histogram versions.
	    	int xDimROI = user.getXDim() + 1;
			int yDimROI = user.getYDim() + 1;

			double xSizeViewer = user.getXSize();
			double ySizeViewer = user.getYSize();
			double zSizeViewer = user.getZSize();
			
			int roiOffsetY, roiOffsetZ;
			Coordinate coor = new Coordinate();
			
			if (currentTimepoint == -1)
			{
				currentTimepoint = volume.getCurrentTimepoint();
			}
			
			for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
			{
				if (pb != null)
				{
					pb.setValue(xDim * yDim * ctrZ);
				}
				roiOffsetZ = (xDimROI * yDimROI * ctrZ);
				for (int ctrY = yMin; ctrY <= yMax; ctrY++)
				{
					roiOffsetY = (xDimROI * ctrY);
					for (int ctrX = xMin; ctrX <= xMax; ctrX++)
					{
						if (user != null && user.isClosing())
						{
							throw new KillException();
						}
						roiIndex = roiBuffer.get(ctrX + roiOffsetY + roiOffsetZ);		
						if ((roiIndex & selectedROIs) != 0) // we check if voxel is in any ROI
						{
							if (!isWorldMode && isMMmode)
							{
								current = volume.getVoxelValueAtMM(ctrX * xSizeViewer, ctrY * ySizeViewer, ctrZ * zSizeViewer, currentTimepoint, useMMmodeTransform, true);
							} 
							else if (isWorldMode)
							{
								coor.setValues(ctrX, ctrY, ctrZ);
								user.convertIndexToWorldCoordinate(coor);
								current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, currentTimepoint, isWorldTransformMode);
							}
							else
							{
								current = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, currentTimepoint, isIndexTransformMode);
							}
								
							for (int ctr = 0; ctr < 8; ctr++)
							{
								// we check if voxel is in this ROI
								if ((roiIndex & selectedROIs & storedMask[ctr]) != 0)
								{
									if (notInitializedROI[ctr])
									{
										minROI[ctr] = current;
										maxROI[ctr] = current;
										minVoxelROI[ctr].xInt = ctrX;
										maxVoxelROI[ctr].xInt = ctrX;
										minVoxelROI[ctr].yInt = ctrY;
										maxVoxelROI[ctr].yInt = ctrY;
										minVoxelROI[ctr].zInt = ctrZ;
										maxVoxelROI[ctr].zInt = ctrZ;
										notInitializedROI[ctr] = false;
									}
									if (maxROI[ctr] < current)
									{
										maxROI[ctr] = current;
										maxVoxelROI[ctr].xInt = ctrX;
										maxVoxelROI[ctr].yInt = ctrY;
										maxVoxelROI[ctr].zInt = ctrZ;
									}
									else if (minROI[ctr] > current)
									{
										minROI[ctr] = current;
										minVoxelROI[ctr].xInt = ctrX;
										minVoxelROI[ctr].yInt = ctrY;
										minVoxelROI[ctr].zInt = ctrZ;
									}
									double currentABS = Math.abs(current);
									weightedSumX[ctr] +=    (currentABS) * ctrX;
									weightedSumY[ctr] +=    (currentABS) * ctrY;
									weightedSumZ[ctr] +=    (currentABS) * ctrZ;
									sumROI[ctr] += current;
									comSum[ctr] += currentABS;
									sumSquaredROI[ctr] += Math.pow(current, 2);
									sizeROI[ctr]++;
								}
							}
						}						
					}
				}
			}
	
			if (pb != null)
			{
				pb.setValue(pb.getMax());
			}
			
			for (int ctr = 0; ctr < 8; ctr++)
			{
				// The timepoint is set for all eight slots after the scan, including slots that
				// got no voxels.
				maxVoxelROI[ctr].timepoint = currentTimepoint;
				minVoxelROI[ctr].timepoint = currentTimepoint;
				meanROI[ctr] = sumROI[ctr] / sizeROI[ctr];
				stdevROI[ctr] = Math.sqrt(((sizeROI[ctr] * sumSquaredROI[ctr]) - Math.pow(sumROI[ctr], 2)) / (sizeROI[ctr] * (sizeROI[ctr] - 1)));
				centerOfMassROI[ctr].setValues(weightedSumX[ctr] / comSum[ctr], weightedSumY[ctr] / comSum[ctr], weightedSumZ[ctr] / comSum[ctr], currentTimepoint);
				
				if (!isWorldMode && isMMmode)
				{
					current = volume.getVoxelValueAtMM(centerOfMassROI[ctr].xDbl * xSizeViewer, centerOfMassROI[ctr].yDbl * ySizeViewer, centerOfMassROI[ctr].zDbl * zSizeViewer, currentTimepoint, useMMmodeTransform, true);
				}
				else if (isWorldMode)
				{
					coor.setValues(centerOfMassROI[ctr].xDbl, centerOfMassROI[ctr].yDbl, centerOfMassROI[ctr].zDbl);
					user.convertIndexToWorldCoordinate(coor);
					current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, currentTimepoint, isWorldTransformMode);
				}
				else
				{
					current = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[ctr].xDbl), (int)Math.round(centerOfMassROI[ctr].yDbl), (int)Math.round(centerOfMassROI[ctr].zDbl), currentTimepoint, isIndexTransformMode);
				}
				comROI[ctr] = current;
			}

			// Compared against the user's grid, as in doCalculateStats; bounds covering the whole
			// grid are reported as a volume.
			boolean isSlice = (xMin != 0 || xMax != user.getXDim() - 1 || yMin != 0 || yMax != user.getYDim() - 1 || zMin != 0 || zMax != user.getZDim() - 1);
			if (user != null)
			{
				String transformText = null;
				if (isWorldTransformMode)
				{
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
				if (isSlice)
				{
					user.roiSliceCalculationFinished(volume, selectedROIs, slice, sliceDirection, transformText);
				} 
				else
				{
					user.roiVolumeCalculationFinished(volume, selectedROIs, transformText);
				}
			}			
		}
		catch(KillException ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
		catch (Exception ex)
		{
			if (pb != null)
			{
				pb.setValue(pb.getMax());  // make sure this gets all the way to the end
			}
		}
    }
    
	/**
	 * This method returns the ROI stats for the LOI in all timepoints
     * @param loi - the line of interest
     * @param direction - the direction this slice is facing
	 */
	public void calculateLOITimeseriesStats(LOIShape loi, String direction)
	{    	
    	// Runs on the calling thread. It walks the line's path once per timepoint, samples each
    	// grid point on it, and stores the stats in the slot given by the line's color, which must
    	// be 0 to 7. numPoints counts samples over all timepoints, so mean and stdev are taken
    	// over all of them.
    	Volume volume = volumeRef.get();
    	int slice = loi.getSliceNum();
		int sliceDirection = SLICE_DIRECTION_AXIAL;
		int color = loi.getColor();
		
		// Every slot is reset, so results from an earlier ROI or line calculation are lost.
		for (int ctr = 0; ctr < 8; ctr++)
		{
			meanROI[ctr] = sumROI[ctr] = minROI[ctr] = maxROI[ctr] = stdevROI[ctr] = sizeROI[ctr] = comROI[ctr] = 0;
			centerOfMassROI[ctr].xInt = centerOfMassROI[ctr].yInt = centerOfMassROI[ctr].zInt = 0;
			minVoxelROI[ctr].xInt = minVoxelROI[ctr].yInt = minVoxelROI[ctr].zInt = 0;
			maxVoxelROI[ctr].xInt = maxVoxelROI[ctr].yInt = maxVoxelROI[ctr].zInt = 0;
		}
    	
    	// Unrecognised direction strings fall back to axial.
    	if (direction.equalsIgnoreCase("axial"))
    	{
    		sliceDirection = SLICE_DIRECTION_AXIAL;
    	}    	
    	else if (direction.equalsIgnoreCase("coronal"))
    	{
    		sliceDirection = SLICE_DIRECTION_CORONAL;
    	}    	
    	else if (direction.equalsIgnoreCase("sagittal"))
    	{
    		sliceDirection = SLICE_DIRECTION_SAGITTAL;
    	}    	
    	
    	PathIterator it = null;
    	
		boolean isWorldMode = user.isWorldMode();
    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
    	int transformNumMM = user.getMMmodeTransformIndex();
    	boolean useMMmodeTransform = transformNumMM != -1;
		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();

		int xDimROI = user.getXDim() + 1;
		int yDimROI = user.getYDim() + 1;
		int zDimROI = user.getZDim() + 1;

		double xSizeViewer = user.getXSize();
		double ySizeViewer = user.getYSize();
		double zSizeViewer = user.getZSize();	    	

		Coordinate coor = new Coordinate();
		
		double[] weightedSumX = new double[8], weightedSumY = new double[8], weightedSumZ = new double[8],
		weightedSumT = new double[8];
		double[] comSum = new double[8];
		
		// Only the first coordinate pair of each path segment is read, and it is taken as the
		// point the segment ends at.
		double[] segment = new double[4];
		
	    Point destination = new Point(), previous = new Point(), current = new Point();	      	    

		int ctrZ = 0;
		int ctrY = 0;
		int ctrX = 0;
		double currentValue = 0;
		
    	double[] sumSquaredROI = new double[8];
		double numPoints = 0;
    	
		try
		{
			boolean initialized = false;
			for (int ctrT = 0; ctrT < numTimepoints; ctrT++)
			{
				
				// A fresh iterator for each timepoint, since a PathIterator cannot be rewound.
				it = loi.getPathIterator(null);
				it.currentSegment(segment);
				previous.setLocation((int)segment[0], (int)segment[1]);
				it.next();
				current.setLocation(previous);
	
				// Path points are in the slice plane. Axial maps (x, y) to (x, y, slice), coronal
				// to (x, slice, y) and sagittal to (slice, x, y).
				if (sliceDirection == SLICE_DIRECTION_AXIAL)
	            {
					ctrX = current.x;
					ctrY = current.y;
					ctrZ = slice;					
	            }
	            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
	            {
	    			ctrX = current.x;
	    			ctrY = slice;
	    			ctrZ = current.y;                 	
	            }
	            else // sagittal 
	            {
	    			ctrX = slice;
	    			ctrY = current.x;
	    			ctrZ = current.y;
	            }
		    	
	            // Points off the grid are counted with value 0 and still add to numPoints.
	            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
	            {
					currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, ctrT); 
		    	}
	            else
	            {
					currentValue = 0;
	            }
				
	            // Only the first point of the first timepoint seeds min and max. Later timepoints
	            // compare against the values already found.
	            if (!initialized)
				{
					maxROI[color] = minROI[color] = currentValue;
					minVoxelROI[color].xInt = ctrX;
					maxVoxelROI[color].xInt = ctrX;
					minVoxelROI[color].yInt = ctrY;
					maxVoxelROI[color].yInt = ctrY;
					minVoxelROI[color].zInt = ctrZ;
					maxVoxelROI[color].zInt = ctrZ;
					minVoxelROI[color].timepoint = ctrT;
					maxVoxelROI[color].timepoint = ctrT;
					initialized = true;
				}
	    		if (maxROI[color] < currentValue)
		    	{
	    			maxROI[color] = currentValue;
    				maxVoxelROI[color].xInt = ctrX;
    				maxVoxelROI[color].yInt = ctrY;
    				maxVoxelROI[color].zInt = ctrZ;
    				maxVoxelROI[color].timepoint = ctrT;
		    	}
		    	else if (minROI[color] > currentValue)
		    	{
		    		minROI[color] = currentValue;
		    		minVoxelROI[color].xInt = ctrX;
		    		minVoxelROI[color].yInt = ctrY;
		    		minVoxelROI[color].zInt = ctrZ;
		    		minVoxelROI[color].timepoint = ctrT;
					
		    	}
	
				double currentABS = Math.abs(currentValue);
				weightedSumX[color] +=    (currentABS) * ctrX;
				weightedSumY[color] +=    (currentABS) * ctrY;
				weightedSumZ[color] +=    (currentABS) * ctrZ;
				weightedSumT[color] +=    (currentABS) * ctrT;
				sumROI[color] += currentValue;
				comSum[color] += currentABS;
				sumSquaredROI[color] += Math.pow(currentValue, 2);
				numPoints++;
				
				while (!it.isDone())
				{
					if (user != null && user.isClosing())
					{
						throw new KillException();
					}
		    			    		
					it.currentSegment(segment);
		    		destination.setLocation((int)segment[0], (int)segment[1]);
		    		
		    		// Interior points step one voxel at a time along the longer axis. The other
		    		// axis advances by the slope and is rounded by adding 0.5 and truncating.
		    		// Example: from (0, 0) to (4, 2) the walk visits (1, 1), (2, 1) and (3, 2),
		    		// then takes the end point (4, 2).
		    		int distanceX = Math.abs(destination.x - previous.x);
					int distanceY = Math.abs(destination.y - previous.y);
					double slopeX = distanceY == 0 ? 0 : (double)distanceX / (double)distanceY;
					double slopeY = distanceX == 0 ? 0: (double)distanceY / (double)distanceX;
					int incrementX = destination.x - previous.x > 0 ? 1 : -1;
					int incrementY = destination.y - previous.y > 0 ? 1 : -1;
					double incrementProportionalToSlopeX = slopeX * incrementX;
					double incrementProportionalToSlopeY = slopeY * incrementY;
					// Ties go to the x walk. When both distances are 0 neither walk runs, and only
					// the end point is taken.
					boolean closerToX = distanceX > 0 && distanceX >= distanceY;
					boolean closerToY = distanceY > 0 && distanceY > distanceX;
				
					// walk the points between the two ends of this segment
					if (closerToX)
					{
						// Runs from 1 to distance - 1. The start is the previous end point,
						// already counted, and the end point is counted after the walk.
						for (int ctr = 1; ctr < distanceX; ctr++)
						{
			    			current.setLocation((ctr * incrementX) + previous.x, ((int)(previous.y + (ctr * incrementProportionalToSlopeY) + 0.5)));
							if (sliceDirection == SLICE_DIRECTION_AXIAL)
				            {
								ctrX = current.x;
								ctrY = current.y;
								ctrZ = slice;					
				            }
				            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
				            {
				    			ctrX = current.x;
				    			ctrY = slice;
				    			ctrZ = current.y;                 	
				            }
				            else // sagittal 
				            {
				    			ctrX = slice;
				    			ctrY = current.x;
				    			ctrZ = current.y;
				            }
						    	
				            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
				            {
								currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, ctrT); 
					    	}
				            else
				            {
								currentValue = 0;
				            }
				    		if (maxROI[color] < currentValue)
					    	{
				    			maxROI[color] = currentValue;
				    			maxVoxelROI[color].xInt = ctrX;
				    			maxVoxelROI[color].yInt = ctrY;
			    				maxVoxelROI[color].zInt = ctrZ;
				    			maxVoxelROI[color].timepoint = ctrT;
					    	}
					    	else if (minROI[color] > currentValue)
					    	{
					    		minROI[color] = currentValue;
					    		minVoxelROI[color].xInt = ctrX;
					    		minVoxelROI[color].yInt = ctrY;
					    		minVoxelROI[color].zInt = ctrZ;
					    		minVoxelROI[color].timepoint = ctrT;
					    	}
	
							currentABS = Math.abs(currentValue);
							weightedSumX[color] +=    (currentABS) * ctrX;
							weightedSumY[color] +=    (currentABS) * ctrY;
							weightedSumZ[color] +=    (currentABS) * ctrZ;
							weightedSumT[color] +=    (currentABS) * ctrT;
							sumROI[color] += currentValue;
							comSum[color] += currentABS;
							sumSquaredROI[color] += Math.pow(currentValue, 2);
							numPoints++;
						}	
					}
					else if (closerToY)
		    		{
						for (int ctr = 1; ctr < distanceY; ctr++)
		    			{
			    			current.setLocation(((int)(previous.x + (ctr * incrementProportionalToSlopeX) + 0.5)), (ctr * incrementY) + previous.y);
							if (sliceDirection == SLICE_DIRECTION_AXIAL)
				            {
								ctrX = current.x;
								ctrY = current.y;
								ctrZ = slice;					
				            }
				            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
				            {
				    			ctrX = current.x;
				    			ctrY = slice;
				    			ctrZ = current.y;                 	
				            }
				            else // sagittal 
				            {
				    			ctrX = slice;
				    			ctrY = current.x;
				    			ctrZ = current.y;
				            }
						    	
				            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
				            {
								currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, ctrT); 
					    	}
				            else
				            {
								currentValue = 0;
				            }
				    		if (maxROI[color] < currentValue)
					    	{
				    			maxROI[color] = currentValue;
				    			maxVoxelROI[color].xInt = ctrX;
				    			maxVoxelROI[color].yInt = ctrY;
			    				maxVoxelROI[color].zInt = ctrZ;
				    			maxVoxelROI[color].timepoint = ctrT;
					    	}
					    	else if (minROI[color] > currentValue)
					    	{
					    		minROI[color] = currentValue;
					    		minVoxelROI[color].xInt = ctrX;
					    		minVoxelROI[color].yInt = ctrY;
					    		minVoxelROI[color].zInt = ctrZ;
					    		minVoxelROI[color].timepoint = ctrT;
					    	}
	
							currentABS = Math.abs(currentValue);
							weightedSumX[color] +=    (currentABS) * ctrX;
							weightedSumY[color] +=    (currentABS) * ctrY;
							weightedSumZ[color] +=    (currentABS) * ctrZ;
							weightedSumT[color] +=    (currentABS) * ctrT;
							sumROI[color] += currentValue;
							comSum[color] += currentABS;
							sumSquaredROI[color] += Math.pow(currentValue, 2);
							numPoints++;
		    			}
		    		}

		    		// Each segment's end point is sampled exactly once, here.
		    		current.setLocation(destination);
		    		
					if (sliceDirection == SLICE_DIRECTION_AXIAL)
		            {
						ctrX = current.x;
						ctrY = current.y;
						ctrZ = slice;					
		            }
		            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
		            {
		    			ctrX = current.x;
		    			ctrY = slice;
		    			ctrZ = current.y;                 	
		            }
		            else // sagittal 
		            {
		    			ctrX = slice;
		    			ctrY = current.x;
		    			ctrZ = current.y;
		            }
				    	
		            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
		            {
						currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, ctrT); 
			    	}
		            else
		            {
						currentValue = 0;
		            }
		    		if (maxROI[color] < currentValue)
			    	{
		    			maxROI[color] = currentValue;
		    			maxVoxelROI[color].xInt = ctrX;
		    			maxVoxelROI[color].yInt = ctrY;
	    				maxVoxelROI[color].zInt = ctrZ;
		    			maxVoxelROI[color].timepoint = ctrT;
			    	}
			    	else if (minROI[color] > currentValue)
			    	{
			    		minROI[color] = currentValue;
			    		minVoxelROI[color].xInt = ctrX;
			    		minVoxelROI[color].yInt = ctrY;
			    		minVoxelROI[color].zInt = ctrZ;
			    		minVoxelROI[color].timepoint = ctrT;
						
			    	}
	
					currentABS = Math.abs(currentValue);
					weightedSumX[color] +=    (currentABS) * ctrX;
					weightedSumY[color] +=    (currentABS) * ctrY;
					weightedSumZ[color] +=    (currentABS) * ctrZ;
					weightedSumT[color] +=    (currentABS) * ctrT;
					sumROI[color] += currentValue;
					comSum[color] += currentABS;
					sumSquaredROI[color] += Math.pow(currentValue, 2);
					numPoints++;
		    		
					// This end point becomes the start of the next segment.
					previous.setLocation(destination);

					it.next();
	        	}
			}

			// The position is the |value|-weighted mean over all samples and timepoints, and the
			// timepoint is rounded to the nearest integer.
			centerOfMassROI[color].setValues(weightedSumX[color] / comSum[color], weightedSumY[color] / comSum[color], weightedSumZ[color] / comSum[color], (int)Math.round(weightedSumT[color] / comSum[color]));
			
			if (!isWorldMode && isMMmode)
			{
				currentValue = volume.getVoxelValueAtMM(centerOfMassROI[color].xDbl * xSizeViewer, centerOfMassROI[color].yDbl * ySizeViewer, centerOfMassROI[color].zDbl * zSizeViewer, centerOfMassROI[color].timepoint, useMMmodeTransform, true);
			}
			else if (isWorldMode)
			{
				coor.setValues(centerOfMassROI[color].xDbl, centerOfMassROI[color].yDbl, centerOfMassROI[color].zDbl);
				user.convertIndexToWorldCoordinate(coor);
				currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[color].timepoint, isWorldTransformMode);
			}
			else
			{
				currentValue = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[color].xDbl), (int)Math.round(centerOfMassROI[color].yDbl), (int)Math.round(centerOfMassROI[color].zDbl), centerOfMassROI[color].timepoint, isIndexTransformMode);
			}
			comROI[color] = currentValue;

	    	meanROI[color] = sumROI[color] / numPoints;
			// Sample standard deviation over every sampled point. A single point gives NaN, which
			// the getter reports as 0.
			stdevROI[color] = Math.sqrt(((numPoints * sumSquaredROI[color]) - Math.pow(sumROI[color], 2)) / (numPoints * (numPoints - 1)));
			
			if (sliceDirection == SLICE_DIRECTION_AXIAL)
			{
				// Size is the line's physical length, using the two voxel sizes of the slice
				// plane, multiplied by the number of timepoints sampled.
				sizeROI[color] = loi.getLength(xSizeViewer, ySizeViewer) * numTimepoints;
			}
			else if (sliceDirection == SLICE_DIRECTION_CORONAL)
			{
				sizeROI[color] = loi.getLength(xSizeViewer, zSizeViewer) * numTimepoints;
			}
			else // sagittal 
			{
				sizeROI[color] = loi.getLength(ySizeViewer, zSizeViewer) * numTimepoints;
			}

	    	if (user != null)
	    	{
				String transformText = null;
				if (isWorldTransformMode)
				{
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
	    		user.loiTimeseriesCalculationFinished(volume, loi, sliceDirection, transformText);
	    	}
		}
		catch (KillException ex) 
		{
			// Failures are only printed. No callback is sent, and the slot keeps its partial
			// values.
			System.err.println(ex.getMessage());
		}
		catch (Exception ex) 
		{
			System.err.println(ex.getMessage());
		}
	}

	/**
	 * This method returns the ROI stats for the POI in all timepoints
     * @param poi - the point of interest
	 */
	public void calculatePOITimeseriesStats(POI poi)
	{    	
		// Runs on the calling thread. It gives the stats of one voxel across all timepoints and
		// stores them in the slot given by the point's color, which must be 0 to 7.
		Volume volume = volumeRef.get();
		int color = poi.getColor();
		int xLoc = poi.getX();
		int yLoc = poi.getY();
		int zLoc = poi.getZ();
		
		for (int ctr = 0; ctr < 8; ctr++)
		{
			meanROI[ctr] = sumROI[ctr] = minROI[ctr] = maxROI[ctr] = stdevROI[ctr] = sizeROI[ctr] = comROI[ctr] = 0;
			centerOfMassROI[ctr].xInt = centerOfMassROI[ctr].yInt = centerOfMassROI[ctr].zInt = 0;
			minVoxelROI[ctr].xInt = minVoxelROI[ctr].yInt = minVoxelROI[ctr].zInt = 0;
			maxVoxelROI[ctr].xInt = maxVoxelROI[ctr].yInt = maxVoxelROI[ctr].zInt = 0;
		}
		
		boolean isWorldMode = user.isWorldMode();
    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
    	int transformNumMM = user.getMMmodeTransformIndex();
    	boolean useMMmodeTransform = transformNumMM != -1;
		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();

		double xSizeViewer = user.getXSize();
		double ySizeViewer = user.getYSize();
		double zSizeViewer = user.getZSize();	    	

		Coordinate coor = new Coordinate();
		
		double currentValue = 0;
		boolean initialized = false;
		
		double[] weightedSumT = new double[8];
		double[] sumSquaredROI = new double[8];
		double[] comSum = new double[8];
    	
		for (int ctrT = 0; ctrT < numTimepoints; ctrT++)
		{
    		if (!isWorldMode && isMMmode)
    		{
    			currentValue = volume.getVoxelValueAtMM(xLoc * xSizeViewer, yLoc * ySizeViewer, zLoc * zSizeViewer, ctrT, useMMmodeTransform, true);
    		} 
    		else if (isWorldMode)
    		{
    			coor.setValues(xLoc, yLoc, zLoc);
    			user.convertIndexToWorldCoordinate(coor);
    			currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, ctrT, isWorldTransformMode);
    		}
    		else
    		{
    			currentValue = volume.getVoxelValueAtIndex(xLoc, yLoc, zLoc, ctrT, isIndexTransformMode);
    		}
			
    		if (!initialized)
			{
				maxROI[color] = minROI[color] = currentValue;
				minVoxelROI[color].xInt = xLoc;
				maxVoxelROI[color].xInt = xLoc;
				minVoxelROI[color].yInt = yLoc;
				maxVoxelROI[color].yInt = yLoc;
				minVoxelROI[color].zInt = zLoc;
				maxVoxelROI[color].zInt = zLoc;
				minVoxelROI[color].timepoint = ctrT;
				maxVoxelROI[color].timepoint = ctrT;
				initialized = true;
			}
    		if (maxROI[color] < currentValue)
	    	{
    			maxROI[color] = currentValue;
    			maxVoxelROI[color].xInt = xLoc;
    			maxVoxelROI[color].yInt = yLoc;
    			maxVoxelROI[color].zInt = zLoc;
    			maxVoxelROI[color].timepoint = ctrT;
	    	}
	    	else if (minROI[color] > currentValue)
	    	{
	    		minROI[color] = currentValue;
	    		minVoxelROI[color].xInt = xLoc;
	    		minVoxelROI[color].yInt = yLoc;
	    		minVoxelROI[color].zInt = zLoc;
	    		minVoxelROI[color].timepoint = ctrT;
	    	}

			double currentABS = Math.abs(currentValue);
			weightedSumT[color] +=  (currentABS) * ctrT;
			sumROI[color] += currentValue;
			comSum[color] += currentABS;
			sumSquaredROI[color] += Math.pow(currentValue, 2);
		}
		
		// The position is fixed to the point. Only the timepoint is derived, as the
		// |value|-weighted mean rounded to the nearest timepoint.
		centerOfMassROI[color].setValues(xLoc, yLoc, zLoc, (int)Math.round(weightedSumT[color] / comSum[color]));
		
		if (!isWorldMode && isMMmode)
		{
			currentValue = volume.getVoxelValueAtMM(centerOfMassROI[color].xDbl * xSizeViewer, centerOfMassROI[color].yDbl * ySizeViewer, centerOfMassROI[color].zDbl * zSizeViewer, centerOfMassROI[color].timepoint, useMMmodeTransform, true);
		}
		else if (isWorldMode)
		{
			coor.setValues(centerOfMassROI[color].xDbl, centerOfMassROI[color].yDbl, centerOfMassROI[color].zDbl);
			user.convertIndexToWorldCoordinate(coor);
			currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, centerOfMassROI[color].timepoint, isWorldTransformMode);
		}
		else
		{
			currentValue = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[color].xDbl), (int)Math.round(centerOfMassROI[color].yDbl), (int)Math.round(centerOfMassROI[color].zDbl), centerOfMassROI[color].timepoint, isIndexTransformMode);
		}
		comROI[color] = currentValue;
		
		// Mean and stdev are taken over timepoints. With one timepoint the stdev is 0/0 = NaN,
		// which the getter reports as 0. Size is always one voxel.
		meanROI[color] = sumROI[color] / (numTimepoints);
		stdevROI[color] = Math.sqrt(((numTimepoints * sumSquaredROI[color]) - Math.pow(sumROI[color], 2)) / (numTimepoints * (numTimepoints - 1)));
		sizeROI[color] = 1;

    	if (user != null)
    	{
			String transformText = null;
			if (isWorldTransformMode)
			{
				transformText = "" + (currentWorldTransform + 1);
			}
			else if (isIndexTransformMode)
			{
				transformText = "" + (currentIndexTransform + 1);
			}
    		user.poiTimeseriesCalculationFinished(volume, poi, transformText);
    	}
	}
	
    /**
	 * This method returns the ROI stats for the provided LOI at the current slice and active
     * transformation, for the given timepoint. 
     * @param loi - the line of interest
     * @param direction - the direction this slice is facing
     * @param currentTimepoint - the timepoint to find the stats
	 */
	public void calculateLOIStats(LOIShape loi, String direction, int currentTimepoint)
	{
    	// Same walk as calculateLOITimeseriesStats, on the calling thread, for the given timepoint
    	// only. Size is the line's physical length.
    	Volume volume = volumeRef.get();
    	int slice = loi.getSliceNum();
		int sliceDirection = SLICE_DIRECTION_AXIAL;
		int color = loi.getColor();

		for (int ctr = 0; ctr < 8; ctr++)
		{
			meanROI[ctr] = sumROI[ctr] = minROI[ctr] = maxROI[ctr] = stdevROI[ctr] = sizeROI[ctr] = comROI[ctr] = 0;
			centerOfMassROI[ctr].xInt = centerOfMassROI[ctr].yInt = centerOfMassROI[ctr].zInt = 0;
			minVoxelROI[ctr].xInt = minVoxelROI[ctr].yInt = minVoxelROI[ctr].zInt = 0;
			maxVoxelROI[ctr].xInt = maxVoxelROI[ctr].yInt = maxVoxelROI[ctr].zInt = 0;
		}
		
    	if (direction.equalsIgnoreCase("axial"))
    	{
    		sliceDirection = SLICE_DIRECTION_AXIAL;
    	}    	
    	else if (direction.equalsIgnoreCase("coronal"))
    	{
    		sliceDirection = SLICE_DIRECTION_CORONAL;
    	}    	
    	else if (direction.equalsIgnoreCase("sagittal"))
    	{
    		sliceDirection = SLICE_DIRECTION_SAGITTAL;
    	}    	
    	
    	PathIterator it = null;
    	
		boolean isWorldMode = user.isWorldMode();
    	boolean isMMmode = user.isCurrentScreenVolumeMMmode();
    	int transformNumMM = user.getMMmodeTransformIndex();
    	boolean useMMmodeTransform = transformNumMM != -1;
		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
    	int currentIndexTransform = volume.getCurrentIndexTransformIndex();
    	int currentWorldTransform = volume.getCurrentWorldTransformIndex();

		int xDimROI = user.getXDim() + 1;
		int yDimROI = user.getYDim() + 1;
		int zDimROI = user.getZDim() + 1;

		double xSizeViewer = user.getXSize();
		double ySizeViewer = user.getYSize();
		double zSizeViewer = user.getZSize();	    	

		Coordinate coor = new Coordinate();
		
		double[] weightedSumX = new double[8], weightedSumY = new double[8], weightedSumZ = new double[8];
		double[] comSum = new double[8];
		
		double[] segment = new double[4];
		
	    Point destination = new Point(), previous = new Point(), current = new Point();	      	    

		int ctrZ = 0;
		int ctrY = 0;
		int ctrX = 0;
		double currentValue = 0;
		
    	double[] sumSquaredROI = new double[8];
		double numPoints = 0;
		
		try
		{
			it = loi.getPathIterator(null);
			it.currentSegment(segment);
			previous.setLocation((int)segment[0], (int)segment[1]);
			it.next();
			current.setLocation(previous);

			if (sliceDirection == SLICE_DIRECTION_AXIAL)
            {
				ctrX = current.x;
				ctrY = current.y;
				ctrZ = slice;					
            }
            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
            {
    			ctrX = current.x;
    			ctrY = slice;
    			ctrZ = current.y;                 	
            }
            else // sagittal 
            {
    			ctrX = slice;
    			ctrY = current.x;
    			ctrZ = current.y;
            }
		    	
            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
            {
				currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, currentTimepoint); 
	    	}
            else
            {
				currentValue = 0;
            }
			
			// The first point always seeds min and max, so the comparisons right after cannot
			// change them for this point.
			maxROI[color] = minROI[color] = currentValue;
			maxVoxelROI[color].xInt = ctrX;
			maxVoxelROI[color].yInt = ctrY;
			maxVoxelROI[color].zInt = ctrZ;
			minVoxelROI[color].xInt = ctrX;
			minVoxelROI[color].yInt = ctrY;
			minVoxelROI[color].zInt = ctrZ;
    		
    		if (maxROI[color] < currentValue)
	    	{
    			maxROI[color] = currentValue;
    			maxVoxelROI[color].xInt = ctrX;
    			maxVoxelROI[color].yInt = ctrY;
    			maxVoxelROI[color].zInt = ctrZ;
	    	}
	    	else if (minROI[color] > currentValue)
	    	{
	    		minROI[color] = currentValue;
	    		minVoxelROI[color].xInt = ctrX;
	    		minVoxelROI[color].yInt = ctrY;
	    		minVoxelROI[color].zInt = ctrZ;
	    	}

			double currentABS = Math.abs(currentValue);
			weightedSumX[color] +=    (currentABS) * ctrX;
			weightedSumY[color] +=    (currentABS) * ctrY;
			weightedSumZ[color] +=    (currentABS) * ctrZ;
			sumROI[color] += currentValue;
			comSum[color] += currentABS;
			sumSquaredROI[color] += Math.pow(currentValue, 2);
			numPoints++;
			
			while (!it.isDone())
			{
				if (user != null && user.isClosing())
				{
					throw new KillException();
				}
	    			    		
				it.currentSegment(segment);
	    		destination.setLocation((int)segment[0], (int)segment[1]);
	    		
	    		int distanceX = Math.abs(destination.x - previous.x);
				int distanceY = Math.abs(destination.y - previous.y);
				double slopeX = distanceY == 0 ? 0 : (double)distanceX / (double)distanceY;
				double slopeY = distanceX == 0 ? 0: (double)distanceY / (double)distanceX;
				int incrementX = destination.x - previous.x > 0 ? 1 : -1;
				int incrementY = destination.y - previous.y > 0 ? 1 : -1;
				double incrementProportionalToSlopeX = slopeX * incrementX;
				double incrementProportionalToSlopeY = slopeY * incrementY;
				boolean closerToX = distanceX > 0 && distanceX >= distanceY;
				boolean closerToY = distanceY > 0 && distanceY > distanceX;
			
				// walk the points between the two ends of this segment
				if (closerToX)
				{
					for (int ctr = 1; ctr < distanceX; ctr++)
					{
		    			current.setLocation((ctr * incrementX) + previous.x, ((int)(previous.y + (ctr * incrementProportionalToSlopeY) + 0.5)));
						if (sliceDirection == SLICE_DIRECTION_AXIAL)
			            {
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;					
			            }
			            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
			            {
			    			ctrX = current.x;
			    			ctrY = slice;
			    			ctrZ = current.y;                 	
			            }
			            else // sagittal 
			            {
			    			ctrX = slice;
			    			ctrY = current.x;
			    			ctrZ = current.y;
			            }
					    	
			            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
			            {
							currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, currentTimepoint); 
			    	}
			            else
			            {
							currentValue = 0;
			            }
			    		if (maxROI[color] < currentValue)
				    	{
			    			maxROI[color] = currentValue;
			    			maxVoxelROI[color].xInt = ctrX;
			    			maxVoxelROI[color].yInt = ctrY;
		    				maxVoxelROI[color].zInt = ctrZ;
				    	}
				    	else if (minROI[color] > currentValue)
				    	{
				    		minROI[color] = currentValue;
				    		minVoxelROI[color].xInt = ctrX;
				    		minVoxelROI[color].yInt = ctrY;
				    		minVoxelROI[color].zInt = ctrZ;
				    	}

						currentABS = Math.abs(currentValue);
						weightedSumX[color] +=    (currentABS) * ctrX;
						weightedSumY[color] +=    (currentABS) * ctrY;
						weightedSumZ[color] +=    (currentABS) * ctrZ;
						sumROI[color] += currentValue;
						comSum[color] += currentABS;
						sumSquaredROI[color] += Math.pow(currentValue, 2);
						numPoints++;
					}	
				}
				else if (closerToY)
	    		{
					for (int ctr = 1; ctr < distanceY; ctr++)
	    			{
		    			current.setLocation(((int)(previous.x + (ctr * incrementProportionalToSlopeX) + 0.5)), (ctr * incrementY) + previous.y);
						if (sliceDirection == SLICE_DIRECTION_AXIAL)
			            {
							ctrX = current.x;
							ctrY = current.y;
							ctrZ = slice;					
			            }
			            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
			            {
			    			ctrX = current.x;
			    			ctrY = slice;
			    			ctrZ = current.y;                 	
			            }
			            else // sagittal 
			            {
			    			ctrX = slice;
			    			ctrY = current.x;
			    			ctrZ = current.y;
			            }
					    	
			            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
			            {
							currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, currentTimepoint); 
				    	}
			            else
			            {
							currentValue = 0;
			            }
			    		if (maxROI[color] < currentValue)
				    	{
			    			maxROI[color] = currentValue;
			    			maxVoxelROI[color].xInt = ctrX;
			    			maxVoxelROI[color].yInt = ctrY;
		    				maxVoxelROI[color].zInt = ctrZ;
				    	}
				    	else if (minROI[color] > currentValue)
				    	{
				    		minROI[color] = currentValue;
				    		minVoxelROI[color].xInt = ctrX;
				    		minVoxelROI[color].yInt = ctrY;
				    		minVoxelROI[color].zInt = ctrZ;
				    	}

						currentABS = Math.abs(currentValue);
						weightedSumX[color] +=    (currentABS) * ctrX;
						weightedSumY[color] +=    (currentABS) * ctrY;
						weightedSumZ[color] +=    (currentABS) * ctrZ;
						sumROI[color] += currentValue;
						comSum[color] += currentABS;
						sumSquaredROI[color] += Math.pow(currentValue, 2);
						numPoints++;
	    			}
	    		}

	    		current.setLocation(destination);
	    		
				if (sliceDirection == SLICE_DIRECTION_AXIAL)
	            {
					ctrX = current.x;
					ctrY = current.y;
					ctrZ = slice;					
	            }
	            else if (sliceDirection == SLICE_DIRECTION_CORONAL)
	            {
	    			ctrX = current.x;
	    			ctrY = slice;
	    			ctrZ = current.y;                 	
	            }
	            else // sagittal 
	            {
	    			ctrX = slice;
	    			ctrY = current.x;
	    			ctrZ = current.y;
	            }
			    	
	            if (!(ctrX < 0 || ctrX >= xDimROI || ctrY < 0 || ctrY >= yDimROI || ctrZ < 0 || ctrZ >= zDimROI))
	            {
					currentValue = getVolumeValue(ctrX, ctrY, ctrZ, isWorldMode, isIndexTransformMode, isWorldTransformMode, coor, xSizeViewer, ySizeViewer, zSizeViewer, isMMmode, useMMmodeTransform, transformNumMM, currentTimepoint); 
		    	}
	            else
	            {
					currentValue = 0;
	            }
				
				// The timepoint is set at each segment end. A path with no segments after its
				// first point leaves the old timepoint in place.
				maxVoxelROI[color].timepoint = currentTimepoint;
				minVoxelROI[color].timepoint = currentTimepoint;
	    		if (maxROI[color] < currentValue)
		    	{
	    			maxROI[color] = currentValue;
	    			maxVoxelROI[color].xInt = ctrX;
	    			maxVoxelROI[color].yInt = ctrY;
	    			maxVoxelROI[color].zInt = ctrZ;
		    	}
		    	else if (minROI[color] > currentValue)
		    	{
		    		minROI[color] = currentValue;
		    		minVoxelROI[color].xInt = ctrX;
		    		minVoxelROI[color].yInt = ctrY;
		    		minVoxelROI[color].zInt = ctrZ;
		    	}

				currentABS = Math.abs(currentValue);
				weightedSumX[color] +=    (currentABS) * ctrX;
				weightedSumY[color] +=    (currentABS) * ctrY;
				weightedSumZ[color] +=    (currentABS) * ctrZ;
				sumROI[color] += currentValue;
				comSum[color] += currentABS;
				sumSquaredROI[color] += Math.pow(currentValue, 2);
				numPoints++;
	    		
				previous.setLocation(destination);

				it.next();
        	}

			centerOfMassROI[color].setValues(weightedSumX[color] / comSum[color], weightedSumY[color] / comSum[color], weightedSumZ[color] / comSum[color], currentTimepoint);
			
			if (!isWorldMode && isMMmode)
			{
				currentValue = volume.getVoxelValueAtMM(centerOfMassROI[color].xDbl * xSizeViewer, centerOfMassROI[color].yDbl * ySizeViewer, centerOfMassROI[color].zDbl * zSizeViewer, currentTimepoint, useMMmodeTransform, true);
			}
			else if (isWorldMode)
			{
				coor.setValues(centerOfMassROI[color].xDbl, centerOfMassROI[color].yDbl, centerOfMassROI[color].zDbl);
				user.convertIndexToWorldCoordinate(coor);
				currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, currentTimepoint, isWorldTransformMode);
			}
			else
			{
				currentValue = volume.getVoxelValueAtIndex((int)Math.round(centerOfMassROI[color].xDbl), (int)Math.round(centerOfMassROI[color].yDbl), (int)Math.round(centerOfMassROI[color].zDbl), currentTimepoint, isIndexTransformMode);
			}
			comROI[color] = currentValue;

	    	meanROI[color] = sumROI[color] / numPoints;
			stdevROI[color] = Math.sqrt(((numPoints * sumSquaredROI[color]) - Math.pow(sumROI[color], 2)) / (numPoints * (numPoints - 1)));
			
			if (sliceDirection == SLICE_DIRECTION_AXIAL)
			{
				sizeROI[color] = loi.getLength(xSizeViewer, ySizeViewer);
			}
			else if (sliceDirection == SLICE_DIRECTION_CORONAL)
			{
				sizeROI[color] = loi.getLength(xSizeViewer, zSizeViewer);
			}
			else // sagittal 
			{
				sizeROI[color] = loi.getLength(ySizeViewer, zSizeViewer);
			}
	    	if (user != null)
	    	{
				String transformText = null;
				if (isWorldTransformMode)
				{
					transformText = "" + (currentWorldTransform + 1);
				}
				else if (isIndexTransformMode)
				{
					transformText = "" + (currentIndexTransform + 1);
				}
	    		user.loiCalculationFinished(volume, loi, sliceDirection, transformText);
	    	}
		}
		catch (KillException ex) 
		{
			System.err.println(ex.getMessage());
		}
		catch (Exception ex) 
		{
			System.err.println(ex.getMessage());
		}
	}

	private double getVolumeValue(int ctrX, int ctrY, int ctrZ, boolean isWorldMode, boolean isIndexTransformMode, boolean isWorldTransformMode,Coordinate coor, double xSizeViewer, double ySizeViewer, double zSizeViewer, boolean isMMmode, boolean useMMmodeTransform, int transformNumMM, int tLoc)
	{
		// Same three-way sampling as the stats loops: MM mode outside world mode uses the
		// millimetre position, world mode the world coordinate, otherwise the index. coor is
		// scratch and is overwritten in world mode.
		Volume volume = volumeRef.get();
		double currentValue = 0;
		if (!isWorldMode && isMMmode)
		{
			currentValue = volume.getVoxelValueAtMM(ctrX * xSizeViewer, ctrY * ySizeViewer, ctrZ * zSizeViewer, tLoc, useMMmodeTransform, true);
		} 
		else if (isWorldMode)
		{
			coor.setValues(ctrX, ctrY, ctrZ);
			user.convertIndexToWorldCoordinate(coor);
			currentValue = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, tLoc, isWorldTransformMode);
		}
		else
		{
			currentValue = volume.getVoxelValueAtIndex(ctrX, ctrY, ctrZ, tLoc, isIndexTransformMode);
		}
		
		return currentValue;
	}
	
	/**
	 * This method calculates the frequencies for the bins in the histogram
	 * 
	 * @param bins - the bins, which will contain the frequencies
	 * @param binMins - the minimum value for each bin
	 * @param binMaxs - the maximum value for each bin
	 * @param binsMin - the minimum value in the bins
	 * @param binsMax - the maximum value in the bins
	 * @param component - a JComponent to update (should be the histogram)
	 * @param excludeZero - whether or not to exclude zeros from the stats
	 * 
	 */
	public void getHistogramFrequencies(final int[] bins, double[] binMins, double[] binMaxs, final double binsMin, final double binsMax, final JComponent component, final boolean excludeZero, final boolean isIntegerMode, final double precision)
	{
    	Volume volume = volumeRef.get();
    	Thread workThread = new Thread(
			new Runnable()
			{
				public void run()
				{				
					// Counts are added to bins, which are not cleared here, so the caller passes
					// zeroed bins. binMins and binMaxs get each bin's edges and must be at least
					// as long as bins. The whole user grid is sampled.
					ProgressBar pb = new ProgressBar(pbListener, "Calculating Histogram");
					try
					{
						isWorking = true;
						int dimX = user.getXDim();
						int dimY = user.getYDim();
						int dimZ = user.getZDim();
						
			    		double xSize = user.getXSize();
			    		double ySize = user.getYSize();
			    		double zSize = user.getZSize();
						
						if (pb != null)
						{
							pb.init(0, 0, dimX * dimY * dimZ);
						}
						
						int numBins = bins.length;
						double binSize, binHalf;
						if (isIntegerMode)
						{
							// Integer mode widens the range by one precision step so each integer
							// value gets a centred bin. Example: 0 to 255 with precision 1 and 256
							// bins gives binSize 1 and binHalf 0.5, so bin 0 spans -0.5 to 0.5 and
							// bin 255 spans 254.5 to 255.5.
							binSize = (((binsMax - binsMin) / precision) + 1) * precision / numBins;
							binHalf = precision / 2;
						}
						else
						{
							// Example: 0 to 100 in 10 bins gives binSize 10 and edges 0, 10, ...,
							// 100.
							binSize = (binsMax - binsMin) / numBins;
							binHalf = 0;
						}
						// Values outside these limits are not counted at all, not even in the end
						// bins.
						double binsMinLimit = binsMin - binHalf;
						double binsMaxLimit = binsMax + binHalf;
						
						for (int ctr = 0; ctr < numBins; ctr++)
						{
							binMins[ctr] = (ctr * binSize) + binsMin - binHalf;
							binMaxs[ctr] = ((ctr + 1) * binSize) + binsMin - binHalf;
						}
						
						int index;
						double binMultiplier = 1.0 / binSize;
						double current = 0;

			    		boolean isWorldMode = user.isWorldMode();
			    		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
				    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();
				    	
						Coordinate coor = new Coordinate();
						for (int ctrZ = 0; ctrZ < dimZ; ctrZ++)
						{
							if (pb != null)
							{
								pb.setValue(dimX * dimY * ctrZ);
							}
							// Repainting once per slice lets the histogram show the counts while
							// they grow.
							if (component != null)
							{
								component.repaint();
							}
							for (int ctrY = 0; ctrY < dimY; ctrY++)
							{
								for (int ctrX = 0; ctrX < dimX; ctrX++)
								{
									if (user != null && user.isClosing())
									{
										throw new KillException();
									}
									
									//get the value of this voxel
									if (isWorldMode)
									{
										coor.setValues(ctrX, ctrY, ctrZ);
										user.convertIndexToWorldCoordinate(coor);
										if (isWorldTransformMode)
										{
											current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, true);
										}
										else
										{
											current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, false);
										}
									}		
									else if (isIndexTransformMode)
									{
										current = volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, true, 0);
									}
									else
									{
										current = volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, false, 0);
									}
									
									// we only care about it if its inside the bins range, and optionally not zero
									if (current >= binsMinLimit && current <= binsMaxLimit && (!excludeZero || Math.abs(current) > EPSILON))
									{
										// In integer mode the value is rounded to the nearest bin
										// index, otherwise floored to the bin holding it, and
										// indexes past either end go to the first or last bin.
										// Example in integer mode with 0 to 255: 255.5 rounds to
										// 256 and is added to bin 255.
										index = (int)(isIntegerMode ? Math.round((current - binsMin) * binMultiplier) : Math.floor((current - binsMin) * binMultiplier));
										if (index < 0)
											bins[0]++;
										else if (index >= bins.length)
											bins[bins.length - 1]++;
										else
											bins[index]++;
									}
								}
							}
						}
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}
						// Cleared before the callback, so histogramCalculationFinished already
						// sees the work as finished.
						isWorking = false;
						if (user != null)
						{
							user.histogramCalculationFinished();
						}
					}
					catch (KillException ex)
					{
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}
						isWorking = false;
					}
					catch (Exception ex) 
					{
						System.err.println("getHistogramFrequencies(): " + ex.getMessage());
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}
						isWorking = false;
					}
	         	}
		});
		workThread.start();
	}
    
	/**
	 * This method calculates the frequencies for the bins in the histogram
	 * 
	 * @param roiBuffer - the buffer of bytes containing the stored regions
     * @param selectedROIs - byte representing the combinatin of ROIs to get stats on
     *		(bit 0 - ROI 1, bit 2 - ROI 2 ... bit 7 - ROI 8)
	 * @param bins - the bins, which will contain the frequencies
	 * @param binMins - the minimum value for each bin
	 * @param binMaxs - the maximum value for each bin
	 * @param binsMin - the minimum value in the bins
	 * @param binsMax - the maximum value in the bins
	 * @param component - a JComponent to update (should be the histogram)
	 * @param excludeZero - whether or not to exclude zeros from the stats
	 * 
	 */
	public void getHistogramFrequenciesROI(final ByteBuffer roiBuffer, final byte selectedROIs, final int[] bins, double[] binMins, double[] binMaxs, final double binsMin, final double binsMax, final JComponent component, final boolean excludeZero, final boolean isIntegerMode, final double precision)
	{
    	Volume volume = volumeRef.get();
    	Thread workThread = new Thread(
    		new Runnable()
			{
				public void run()
				{
					// Same rules as getHistogramFrequencies. Only voxels in a selected ROI are
					// sampled, and bins must arrive zeroed.
					ProgressBar pb = new ProgressBar(pbListener, "Calculating Histogram");
					try
					{
						isWorking = true;
						int xDim = user.getXDim();
			    		int yDim = user.getYDim();
			    		int zDim = user.getZDim();
					    							    								
			    		double xSize = user.getXSize();
			    		double ySize = user.getYSize();
			    		double zSize = user.getZSize();
						
						if (pb != null)
						{
							pb.init(0, 0, xDim * yDim * zDim);
						}

						int numBins = bins.length;
						double binSize, binHalf;
						if (isIntegerMode)
						{
							// Same bin layout as the whole-volume histogram, so both can be drawn
							// on the same axis.
							binSize = (((binsMax - binsMin) / precision) + 1) * precision / numBins;
							binHalf = precision / 2;
						}
						else
						{
							binSize = (binsMax - binsMin) / numBins;
							binHalf = 0;
						}
						double binsMinLimit = binsMin - binHalf;
						double binsMaxLimit = binsMax + binHalf;
						
						for (int ctr = 0; ctr < numBins; ctr++)
						{
							binMins[ctr] = (ctr * binSize) + binsMin - binHalf;
							binMaxs[ctr] = ((ctr+1) * binSize) + binsMin - binHalf;
						}
						final double binMultiplier = 1.0 / binSize;
						int index;
						double current = 0;
						
			    		// Stride of the ROI buffer. Example with a 256 x 256 viewer: voxel (2, 3,
			    		// 1) is read at 2 + 257*3 + 257*257 = 66822.
			    		int xDimROI = xDim + 1;
			    		int yDimROI = yDim + 1;

			    		boolean isWorldMode = user.isWorldMode();
			    		boolean isIndexTransformMode = user.isCurrentScreenVolumeIndexTransformMode();
				    	boolean isWorldTransformMode = user.isCurrentScreenVolumeWorldTransformMode();

				    	byte roiIndex = 0;
						int roiOffsetY, roiOffsetZ;
						Coordinate coor = new Coordinate();
					    
						for (int ctrZ = 0; ctrZ < zDim; ctrZ++)
						{
							if (pb != null)
							{
								pb.setValue(xDim * yDim * ctrZ);
							}
							if (component != null)
							{
								component.repaint();
							}
							roiOffsetZ = (xDimROI * yDimROI * ctrZ);
							for (int ctrY = 0; ctrY < yDim; ctrY++)
							{
								roiOffsetY = (xDimROI * ctrY);
								for (int ctrX = 0; ctrX < xDim; ctrX++)
								{
									if (user != null && user.isClosing())
									{
										throw new KillException();
									}
									
									roiIndex = roiBuffer.get(ctrX + roiOffsetY + roiOffsetZ);
									// Only voxels in at least one selected ROI are binned. A voxel
									// in several selected ROIs is still counted once.
									if ((roiIndex & selectedROIs) != 0)
									{									
										//get the value of this voxel
                                        if (isWorldMode)
                                        {
        									coor.setValues(ctrX, ctrY, ctrZ);
            								user.convertIndexToWorldCoordinate(coor);
											if (isWorldTransformMode)
											{
												current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, true);
											}
											else
											{
												current = volume.getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, false);
											}
                                        }
                                        else if (isIndexTransformMode)
                                        {
                                        	current = volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, true, 0);
                                        }
                                        else
                                        {
                                        	current = volume.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, ctrZ * zSize, false, 0);
                                        }
                                        
										// we only care about it if its inside the bins range, and optionally not zero
										if (current >= binsMinLimit && current <= binsMaxLimit && (!excludeZero || Math.abs(current) > EPSILON))
										{	
											index = (int)(isIntegerMode ? Math.round((current - binsMin) * binMultiplier) : Math.floor((current - binsMin) * binMultiplier));
											if (index < 0)
											{
												bins[0]++;
											}
											else if (index >= bins.length)
											{
												bins[bins.length - 1]++;
											}
											else
											{
												bins[index]++;
											}
										}
									}
								}
							}
						}
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}			
						isWorking = false;
						if (user != null)
						{
							user.histogramCalculationFinished();
						}
					}
					catch (KillException ex)
					{
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}
						isWorking = false;
					}
					catch (Exception ex) 
					{
						if (pb != null)
						{
							pb.setValue(pb.getMax());	// make sure this gets all the way to the end
						}
						isWorking = false;
					}
	         	}
		});
		workThread.start();
	}
	
	///////////////////////////////////////
	// Getters
	///////////////////////////////////////
	
	public double getMean()
	{
		return mean;
	}
	
	/**
	 * num is the ROI slot, 0 to 7. An empty slot holds NaN after a mask-based ROI calculation.
	 */
	public double getMeanROI(int num)
	{
		return meanROI[num];
	}
	
	public double getMeanTimepoint(int num)
	{
		return meanTimepoint[num];
	}

	public double getSum()
	{
		return sum;
	}
	
	public double getSumROI(int num)
	{
		return sumROI[num];
	}

	public double getSumTimepoint(int num)
	{
		return sumTimepoint[num];
	}
	
	public double getMin()
	{
		return min;
	}
	
	public double getMinROI(int num)
	{
		return minROI[num];
	}
	
	public double getMinTimepoint(int num)
	{
		return minTimepoint[num];
	}
		
	public double getMax()
	{
		return max;
	}
	
	public double getMaxROI(int num)
	{
		return maxROI[num];
	}
	
	public double getMaxTimepoint(int num)
	{
		return maxTimepoint[num];
	}
	
	public double getImageMin()
	{
		return imageMin;
	}
	
	public double getImageMinROI(int num)
	{
		return imageMinROI[num];
	}
	
	public double getImageMinTimepoint(int num)
	{
		return imageMinTimepoint[num];
	}
	
	public double getImageMax()
	{
		return imageMax;
	}

	public double getImageMaxROI(int num)
	{
		return imageMaxROI[num];
	}
	
	public double getImageMaxTimepoint(int num)
	{
		return imageMaxTimepoint[num];
	}
	
	/**
	 * 0/0 and infinite results, as from a single voxel, are reported as 0.
	 */
	public double getStandardDeviation()
	{
		if (!Double.isInfinite(stdev) && !Double.isNaN(stdev))
		{
			return stdev;
		}
		return 0;
	}
	
	public double getStandardDeviationROI(int num)
	{
		if (!Double.isInfinite(stdevROI[num]) && !Double.isNaN(stdevROI[num]))
		{
			return stdevROI[num];
		}
		return 0;
	}
	
	public double getStandardDeviationTimepoint(int num)
	{
		if (!Double.isInfinite(stdevTimepoint[num]) && !Double.isNaN(stdevTimepoint[num]))
		{
			return stdevTimepoint[num];
		}
		return 0;
	}
	
	public double getSize()
	{
		return size;
	}
	
	public double getSizeROI(int num)
	{
		return sizeROI[num];
	}
	
	public double getSizeTimepoint(int num)
	{
		return sizeTimepoint[num];
	}
		
	public Coordinate getMinVoxel()
	{
		return minVoxel;
	}
	
	public Coordinate getMinVoxelROI(int num)
	{
		return minVoxelROI[num];
	}
	
	public Coordinate getMinVoxelTimepoint(int num)
	{
		return minVoxelTimepoint[num];
	}
	
	public Coordinate getMaxVoxel()
	{
		return maxVoxel;
	}
	
	public Coordinate getMaxVoxelROI(int num)
	{
		return maxVoxelROI[num];
	}

	public Coordinate getMaxVoxelTimepoint(int num)
	{
		return maxVoxelTimepoint[num];
	}
	
	/**
	 * Fractional position; getCenterOfMass() returns the value sampled there.
	 */
	public Coordinate getCenterOfMassVoxel()
	{
		return centerOfMass;
	}
	
	public double getCenterOfMass()
	{
		return com;
	}
	
	public Coordinate getCenterOfMassVoxelROI(int num)
	{
		return centerOfMassROI[num];
	}
	
	public double getCenterOfMassROI(int num)
	{
		return comROI[num];
	}
	
	/**
	 * -1 after the constructor that takes a min and max. Only doFindMaxMinFast(source, doTime)
	 * sets these offsets.
	 */
	public long getImageMinOffset()
	{
		return imageMinOffset;
	}
	
	public long getImageMaxOffset()
	{
		return imageMaxOffset;
	}	
	
	///////////////////////////////////////////////////////////////
	// KillException - used to kill a process right away when
	// the user wants it dead.
	///////////////////////////////////////////////////////////////
	
	class KillException extends Exception
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Thrown inside the scan loops when the user is closing, to leave every nested loop at
		 * once. Each method catches it, finishes the progress bar and sends no callback.
		 */
		public KillException()
	    {
	    }
		
	    public KillException(KillException ex)
	    {
	    	super(ex);
	    }
	    
	    @Override
	    public String getMessage()
	    {
	    	// Built with no argument, the message reads "Process killed! null".
	    	return "Process killed! " + super.getMessage();
	    }

	}
}
