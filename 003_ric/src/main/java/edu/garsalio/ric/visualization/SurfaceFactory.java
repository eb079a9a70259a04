/*
 * Builds a triangle-strip surface mesh for Java 3D from an image volume, an ROI, a logical
 * combination of overlays, or an overlay. doNext moves through the stages in order. First the data
 * is copied, and optionally Gaussian-filtered, into the volume's temp buffer on a worker thread.
 * Next an optional shrink-wrap mask is computed. Last, startRender launches RenderOctantThread
 * workers that split the resampled grid into eight octants. Each octant is polygonized with
 * marching cubes into vertex-sharing TriangleData and decimated. Its triangles that touch the
 * octant edges move to one shared boundary set, and the rest become strips and normals in a
 * GeometryData. The thread that sees all eight octants done decimates the boundary set,
 * concatenates every GeometryData into one TriangleStripArray and reports it to the
 * SurfaceBuilder.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.viewersurface.core.Cube;
import edu.garsalio.ric.mango.viewersurface.operations.building.MarchingCubesRenderer;
import edu.garsalio.ric.mango.BasicViewer;
import edu.garsalio.ric.volume.VolumeOperations;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.filter.FilterVolume;
import edu.garsalio.ric.mango.Logical;
import edu.garsalio.ric.mango.LogicalPanel;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.ShrinkWrap;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.J3DBuffer;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3f;

public class SurfaceFactory
{
	//external objects
	private SurfaceRender render;
	/**
	 * Receives the finished geometry and build statistics in finishRendering; it stays null for
	 * static surfaces, which skip that reporting.
	 */
	private SurfaceBuilder builder;
	/**
	 * renderVolume is the volume getValue samples: the base volume, except for overlay surfaces,
	 * where it is the overlay's own volume.
	 */
	private Volume baseVolume, overlayVolume, renderVolume;//volume data is never modified, only the temp buffers are
	private ScreenVolume overlay;
	private ProgressBar progressBar;
	/**
	 * origin is the base volume origin, used to shift step positions into world coordinates when
	 * sampling overlays.
	 */
	private Coordinate tempCoor, origin;
	/**
	 * One entry per createGeometry call, one per octant plus one for the boundary set;
	 * finishRendering concatenates them in this order.
	 */
	private Vector<GeometryData> geomData;
	private ByteBuffer roiBuffer;
	/**
	 * Every octant's TriangleData is appended here by renderOctant, from whichever worker thread
	 * built it.
	 */
	private Vector<TriangleData> triangleData;
	/**
	 * Index -1 keeps it apart from octants 0 to 7; octant threads add to it only inside
	 * synchronized blocks on this object.
	 */
	private TriangleData boundaryTriData;
	
	//surface options
	private String name;
	private Color color;
	/**
	 * xDim and the other dims come from the base volume; xSteps and the other steps are the sample
	 * counts per axis at the requested resolution; octantsProcessed counts finished octants across
	 * threads.
	 */
	private int xDim, yDim, zDim, 
						  xSteps, ySteps, zSteps, 
						  totalTrianglesPre, totalTrianglesPost, numIterations, filterSize, octantsProcessed, 
						  xDimROI, yDimROI, roiNum, transformNumMM, sliceDirection;
	/**
	 * featureAngle and creaseAngle are stored in radians; thresholdMin is never above thresholdMax
	 * once range mode is on.
	 */
	private float thresholdMin, thresholdMax, smoothingThreshold, averageVoxelSize, 
				  featureAngle, filterFWHM, 
				  xRes, yRes, zRes, xSize, ySize, zSize, creaseAngle;
	private long startTime;
	/**
	 * stepFilter, stepShrinkWrap and stepMarchingCubes record which doNext stages have finished.
	 */
	private boolean useRange, useFilter, stepFilter, stepMarchingCubes, indexMode, 
				    isROI, isLogical, isOverlay, useMMmodeTransform, isWorldMode, sameDimensions, 
				    factoryKilled, hasDisplayedOutOfMemoryMessage, useShrinkWrap, stepShrinkWrap, useShrinkWrap3d;
	/**
	 * A single bit that selects this ROI within each voxel's byte in the shared ROI mask buffer.
	 */
	private byte roiMask;
	/**
	 * Indexed as z * xSteps * ySteps + y * xSteps + x over the resampled grid and read through
	 * getMaskValue.
	 */
	private byte[] mask;//shrink wrap mask
	/**
	 * Static, so the processor and thread count is printed only once per JVM rather than once per
	 * surface.
	 */
	private static boolean hasDisplayedThreadCount;
	
	public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0, false);
	/**
	 * The step grid is always split into two halves on each axis, giving these eight blocks for
	 * marching cubes.
	 */
	public static final int NUM_OCTANTS = 8;
	public static final int MAX_THREADS_32bit = 2;
	public static final int MAX_THREADS_64bit = NUM_OCTANTS;
	
	//for standard iso-surfaces
	public SurfaceFactory(SurfaceRender aRender, SurfaceBuilder aBuilder, Volume aVolume, SurfaceBuildParameters params)
	{
		render = aRender;
		builder = aBuilder;
		baseVolume = aVolume;
		renderVolume = aVolume;
		origin = baseVolume.getOrigin();
		thresholdMin = params.thresholdMin;
		thresholdMax = params.thresholdMax;
		useRange = params.doRange;
		// A shrink-wrap code of -1 turns the feature off and 4 selects 3-D; any other code is
		// passed to shrinkWrap2D as the slice direction (0, 1 and 2 are labelled axial, coronal
		// and sagittal by makeBuildString).
		useShrinkWrap = params.shrinkWrapCode != -1;
		useShrinkWrap3d = useShrinkWrap && params.shrinkWrapCode == 4;
		sliceDirection = params.shrinkWrapCode;
		// With shrink wrap off, the stage is marked done up front so doNext goes straight from
		// filtering to rendering.
		if (!useShrinkWrap) stepShrinkWrap = true;
		if (useRange && thresholdMin > thresholdMax)//need to swap these
		{
			float temp = thresholdMin;
			thresholdMin = thresholdMax;
			thresholdMax = temp;
		}
		//surface decimation
		smoothingThreshold = params.featureError;
		// Zero iterations makes runDecimation count the triangles without calling decimate at all.
		numIterations = params.doSurfaceSmoothing ? params.surfaceSmoothingIterations : 0;
		// Clamps to 0–180 degrees and then converts to radians; for example, 200 clamps to 180 and
		// becomes π.
		featureAngle = (float)(Math.max(0, Math.min(params.featureAngle, 180)) * (Math.PI/180.0));
		creaseAngle = (float)(Math.max(0, Math.min(params.creaseAngle, 180)) * (Math.PI/180.0));
		//image smoothing
		filterFWHM = params.smoothingWidth;
		// Integer division rounds the kernel down to even before adding one: 4 and 5 both give 5,
		// and 0 gives 1.
		filterSize = (params.smoothingKernel / 2) * 2 + 1;//always must be an odd number
		// A kernel of 1 or a zero FWHM switches the filter off even when image smoothing was
		// requested.
		useFilter = params.doImageSmoothing && filterFWHM > 0 && filterSize >= 3;
		xDim = baseVolume.getXDim();
		yDim = baseVolume.getYDim();
		zDim = baseVolume.getZDim();
		//resolution
		xRes = params.resX;
		yRes = params.resY;
		zRes = params.resZ;
		xSize = (float)baseVolume.getXSize();
		ySize = (float)baseVolume.getYSize();
		zSize = (float)baseVolume.getZSize();
		//calculate number of voxel steps in each dimension based on resolution
		xSteps = Math.round((xDim * xSize) / xRes);
		ySteps = Math.round((yDim * ySize) / yRes);
		zSteps = Math.round((zDim * zSize) / zRes);
		averageVoxelSize = (xSize + ySize + zSize)/3;
		//if xSteps = xDim, we know the final mesh will be a one-to-one surface index-to-index, we know what the resolution will be
		if (xSteps == xDim && ySteps == yDim && zSteps == zDim)//resolution is the same as the original dataset
		{
			// When every axis has one sample per voxel, getValue can read voxels by index, and the
			// resolution is reset to the exact voxel sizes so the rounded step count introduces no
			// spacing drift.
			indexMode = true;
			xRes = xSize;
			yRes = ySize;
			zRes = zSize;
		}
		geomData = new Vector<GeometryData>();
		triangleData = new Vector<TriangleData>();
		boundaryTriData = new TriangleData(-1);
	}
	
	//for static surfaces
	protected SurfaceFactory(SurfaceRender aSurfaceRender, Point3f[] allPoints, Color aColor, String aName)
	{
		render = aSurfaceRender;
		color = aColor;
		name = aName;
		//surface decimation
		featureAngle = (float)(Math.max(0, Math.min(44, 180)) * (Math.PI/180.0));
		creaseAngle = (float)(Math.max(0, Math.min(44, 180)) * (Math.PI/180.0));
		geomData = new Vector<GeometryData>();
		createGeometry(allPoints);
	}

	/**
	 * Starts the doNext chain; the stage flags decide which step runs first.
	 */
	public void createSurface()
	{
		doNext();
	}
		
	/*
	 * Calling process is creating surface for ROI rather than dataset
	 * Analyze each voxel and convert the ones "on" in this ROI to "on" (1.0), all others to "off" (0.0)
	 */
	public void createROISurface(final ROIManager aManager, final int aROINum, final String aName, final Color aColor)
	{
		isROI = true;
		// The ROI mask buffer is one element wider than the image in x and y, so its row and slice
		// strides use these padded sizes.
		xDimROI = xDim + 1;
		yDimROI = yDim + 1;
		roiBuffer = aManager.getROIMaskBuffer();
		roiNum = aROINum;
		// Each ROI owns one bit of the mask byte, so roiNum from 0 to 7 selects bits 1 to 128.
		roiMask = (byte)(1 << roiNum);
		name = aName;
		color = aColor;
		// The 0/1 copy runs on the calling thread before the chain starts; doFilter then leaves
		// the temp buffer as it is for ROIs and only filters it.
		copyROIDataToTempBuffer();
		createSurface();
	}
		
	public void createLogicalSurface(final ROIManager aManager, final int aLogical, final String aName, final Color aColor)
	{
		isLogical = true;
		name = aName;
		color = aColor;
		// Read once here, before the worker thread scans the voxels.
		isWorldMode = render.getViewer().getMangoExecutive().getToolBox().isWorldMode();
		// The voxel scan runs on its own thread, and that thread calls createSurface when the scan
		// finishes.
		Thread workThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				copyLogicalDataToTempBuffer(render.getViewer().getLogicalManager().getLogicalPanels().get(aLogical).getLogical());
			}
		});
		workThread.start();
	}
	
	public void createOverlaySurface(final ScreenVolume aOverlay, final String aName, final Color aColor)
	{
		isOverlay = true;
		name = aName;
		color = aColor;
		overlay = aOverlay;
		// Sampling switches to the overlay's volume, while xDim, yDim, zDim and the step counts
		// still come from the base volume set in the constructor.
		renderVolume = overlayVolume = overlay.getVolume();
		tempCoor = new Coordinate();
		// An index of -1 means the overlay has no MM-mode transform.
		transformNumMM = overlay.getMMmodeTransformIndex();
		useMMmodeTransform = transformNumMM != -1;
		isWorldMode = render.getViewer().getMangoExecutive().getToolBox().isWorldMode();
		// Both the image and the voxel dimensions must match for the grids to count as the same.
		sameDimensions = baseVolume.getImageDimensions().equals(overlayVolume.getImageDimensions()) &&
						 baseVolume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions());
		createSurface();//let this thread launch the chain of events
	}

	/**
	 * Each stage sets its step flag and calls doNext again, so one call carries the chain forward.
	 * The filter runs on its own thread, shrink wrap runs on that same thread, and rendering
	 * starts once both flags are set. A stage that fails leaves its flag false, and the chain
	 * stops there.
	 */
	private synchronized void doNext()
	{
		if (!stepFilter)
			doFilter();
		else if (!stepShrinkWrap)
			doShrinkWrap();
		else if (!stepMarchingCubes)
		{
			//we have the green light at this point
			startTime = new Date().getTime();
			startRender();
		}
	}

	/**
	 * Builds the shrink-wrap mask over the resampled grid, either in 3-D or slice by slice in one
	 * direction. On an error it marks the render killed and does not call doNext, so no rendering
	 * starts.
	 */
	private void doShrinkWrap()
	{
		try
		{
			if (useShrinkWrap3d)
			{
				// The 3-D variant needs a label buffer of four bytes per resampled sample.
				ByteBuffer labelBuffer = Image.makeBuffer(xSteps * ySteps * zSteps * 4);
				mask = ShrinkWrap.shrinkWrap3d(xSteps, ySteps, zSteps, 
											   xRes, yRes, zRes, 
											   renderVolume, labelBuffer, 
											   render, (ProgressBarListener)render.getViewer().getMangoExecutive().getToolBox(), 
											   thresholdMin, thresholdMax, 
											   isWorldMode, useMMmodeTransform, transformNumMM, isROI || isLogical, !isOverlay && indexMode);
			}
			else
				mask = ShrinkWrap.shrinkWrap2D(xSteps, ySteps, zSteps, 
											   xRes, yRes, zRes, 
											   renderVolume, 
											   render, (ProgressBarListener)render.getViewer().getMangoExecutive().getToolBox(), sliceDirection, 
											   thresholdMin, thresholdMax, 
											   isWorldMode, useMMmodeTransform, transformNumMM, isROI || isLogical, !isOverlay && indexMode);
			// The flag must be set before calling doNext, or doNext would run shrink wrap again.
			stepShrinkWrap = true;
			doNext();
		}
		catch(OutOfMemoryError err)
		{
			// The out-of-memory dialog is shown at most once per factory, however many stages
			// fail.
			System.err.println("createSurface(): " + err.getMessage());
			if (!hasDisplayedOutOfMemoryMessage)
			{
				hasDisplayedOutOfMemoryMessage = true;
				render.getViewer().getMangoExecutive().showOutOfMemoryMessage();
			}
			render.setAsKilled();
			render.setCreatingState(false);
		}
		catch(Exception ex)
		{
			System.err.println("createSurface(): " + ex.getMessage());
			ex.printStackTrace();
			render.showErrorDialog("Oops!  Something went wrong!", "Error");
			render.setAsKilled();
			render.setCreatingState(false);
		}
	}
	
	/**
	 * Run in a separate thread
	 */
	private void doFilter()
	{
		Thread workThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The same temp buffer that getValue later samples is the one filtered in
					// place below.
					ByteBuffer tempBuffer = renderVolume.makeTempBuffer();
					// ROI and logical builds have already written their 0/1 values into the temp
					// buffer, so the original image is copied only for other surfaces.
					if (!isROI && !isLogical)
					{
						progressBar = new ProgressBar((ProgressBarListener)render.getViewer().getMangoExecutive().getToolBox(), "");
						progressBar.init(0, 0, 100);
						progressBar.setIndeterminateMode(true);
						renderVolume.copyDataToTempBuffer();//make copy of original data to temp buffer
						progressBar.setValue(100);
					}
					boolean success = true;
					if (useFilter)
					{
						ImageDimensions id = renderVolume.getImageDimensions();
						ImageType it = renderVolume.getImageType();
						int sliceSize = id.getNumVoxelsSlice();
						int numBytes = it.getNumBytesPerVoxel();
						int numType = it.getByteType();
						// Image data carries the volume intercept into the filter, but ROI and
						// logical buffers hold plain 0/1 values, so their intercept is zero.
						FilterBuffer filterBuffer = new FilterBuffer(sliceSize, numType, numBytes, tempBuffer.rewind(), !isROI && !isLogical ? (float) renderVolume.getVolumeIntercept() : 0);
						filterBuffer.initialize();
						// Gaussian FWHM equals 2.3548 standard deviations; for example, a 4 mm
						// width gives an SD of about 1.70.
						double SD = filterFWHM / 2.3548;
						// The 3-D Gaussian is separable, so it is given as three 1-D expressions
						// over col, row and slice, each sampled across filterSize taps.
						Filter filter = new FilterVolume("Gaussian Filter",
														"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((col/" + SD + "),2)))", 
														"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((row/" + SD + "),2)))",
														"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((slice/" + SD + "),2)))",
														filterSize, true);
						success = new VolumeOperations(renderVolume, (BasicViewer) render.getViewer()).doFilter(filter, filterBuffer, false, true);
					}
					// If the filter reports failure, stepFilter stays false and the chain ends
					// without building a surface.
					if (success)
					{
						stepFilter = true;
						doNext();
					}
				}
				catch(OutOfMemoryError err)
				{
					System.err.println("createSurface(): " + err.getMessage());
					if (!hasDisplayedOutOfMemoryMessage)
					{
						hasDisplayedOutOfMemoryMessage = true;
						render.getViewer().getMangoExecutive().showOutOfMemoryMessage();
					}
					render.setAsKilled();
					render.setCreatingState(false);
				}
				catch(Exception ex)
				{
					System.err.println("createSurface(): " + ex.getMessage());
					ex.printStackTrace();
					render.showErrorDialog("Oops!  Something went wrong!", "Error");
					render.setAsKilled();
					render.setCreatingState(false);
				}
			}
		});
		workThread.start();
	}

	/**
	 * Splits the step grid in half on each axis. Bit 0 of the index picks the x half, bit 1 the y
	 * half and bit 2 the z half; indices above 7 give null. Lower halves start at -1 and upper
	 * halves end at steps - 1, whose cubes read sample steps, so the outermost cubes sample
	 * outside the grid, where getValue returns a background value that closes the surface.
	 * Example: xSteps 10 gives x ranges -1..4 and 5..9.
	 */
	private ImageBounds getOctantBounds(int index)
	{
		if (index == 0) return new ImageBounds(     -1, xSteps/2 - 1,      -1, ySteps/2 - 1,       -1, zSteps/2 - 1);
		else if (index == 1) return new ImageBounds(xSteps/2, xSteps - 1,  -1, ySteps/2 - 1,  	   -1, zSteps/2 - 1);
		else if (index == 2) return new ImageBounds(     -1, xSteps/2 - 1, ySteps/2, ySteps - 1,  -1, zSteps/2 - 1);
		else if (index == 3) return new ImageBounds(xSteps/2, xSteps - 1,  ySteps/2, ySteps - 1, -1, zSteps/2 - 1);
		else if (index == 4) return new ImageBounds(     -1, xSteps/2 - 1,      -1, ySteps/2 - 1, zSteps/2, zSteps - 1);
		else if (index == 5) return new ImageBounds(xSteps/2, xSteps - 1,	-1, ySteps/2 - 1,      zSteps/2, zSteps - 1);
		else if (index == 6) return new ImageBounds(     -1, xSteps/2 - 1, ySteps/2, ySteps - 1,   zSteps/2, zSteps - 1);
		else if (index == 7) return new ImageBounds(xSteps/2, xSteps - 1,  ySteps/2, ySteps - 1,  zSteps/2, zSteps - 1);
		return null;
	}
	
	/**
	 * Uses min(cores, 8) threads, each taking a run of consecutive octant indices. Example: 3
	 * cores give 3 threads of 3 octants each, so thread 2 is handed indices 6, 7 and 8;
	 * renderOctant returns null for 8, and processOctant skips it.
	 */
	public void startRender()
	{
		//8 octants, split across the available processors
		int numProcessorsTotal = Runtime.getRuntime().availableProcessors();
		int maxThreads = MAX_THREADS_64bit;
		int numProcessors = Math.min(numProcessorsTotal, maxThreads);
		// With fewer than eight threads, the remainder check below rounds this up to a ceiling
		// division.
		int numProcessesPerThread = NUM_OCTANTS / numProcessors;
		if (!hasDisplayedThreadCount)
		{
			hasDisplayedThreadCount = true;
			System.err.println("SurfaceFactory: found " + numProcessorsTotal + (numProcessorsTotal > 1 ? " processors" : " processor") + ", using " + numProcessors + (numProcessors > 1 ? " threads.\n" : " thread.\n"));
		}
		if (NUM_OCTANTS % numProcessors != 0) numProcessesPerThread++;
		progressBar = new ProgressBar((ProgressBarListener)render.getViewer().getMangoExecutive().getToolBox(), "Building Surface");
		progressBar.setForceStart();
		// renderOctant adds one per z slice per octant, which comes to 4·zSteps + 4 in all; the
		// final setValue(getMax()) fills whatever is left.
		progressBar.init(0, 0, (zSteps + 2) * 4 + 2);
		for (int ctr=0; ctr<numProcessors; ++ctr)
		{
			RenderOctantThread workThread = new RenderOctantThread(this, ctr, numProcessesPerThread);
			workThread.start();
		}
	}
	
	/**
	 * Worker that renders and processes its block of octants. Whichever worker finishes the eighth
	 * octant also builds the boundary geometry and the final surface.
	 */
	class RenderOctantThread extends Thread
	{
		SurfaceFactory factory;
		private int threadIndex, numProcesses;
		
		public RenderOctantThread(SurfaceFactory aFactory, int threadIndex, int numProcesses)
		{
			factory = aFactory;
			this.threadIndex = threadIndex;
			this.numProcesses = numProcesses;
		}
		
		public void run()
		{
			try
			{	
				for (int ctr=0; ctr<numProcesses; ++ctr)
				{
					// Thread t handles octant indices t·numProcesses through t·numProcesses +
					// numProcesses - 1.
					processOctant(renderOctant(threadIndex * numProcesses + ctr));
					if (isKilled()) 
					{
						factoryKilled = true;
						break;
					}
				}
				// Only the thread whose check sees all eight octants counted goes on, and the
				// check resets the count so no other thread repeats the work. Boundary triangles
				// must wait until every octant has contributed its seam.
				if (checkDoneStatus() && !isKilled())
				{
					progressBar.setIndeterminateMode(true);
					processBoundaryData();
					finishRendering();
					progressBar.setValue(progressBar.getMax());
				}
				// After a kill, the creating state and kill flag are reset, and the frame is
				// hidden if no surface was ever shown in it.
				if (isKilled())
				{
					render.setCreatingState(false);
					render.clearKilledState();
					if (!render.isInitialized()) render.getFrame().setVisible(false);
					progressBar.setValue(progressBar.getMax());
				}
			}
			catch(OutOfMemoryError err)
			{
				System.err.println("createSurface(): " + err.getMessage());
				if (!hasDisplayedOutOfMemoryMessage)
				{
					hasDisplayedOutOfMemoryMessage = true;
					render.getViewer().getMangoExecutive().showOutOfMemoryMessage();
				}
				render.setAsKilled();
				render.setCreatingState(false);
				if (progressBar != null) progressBar.setValue(progressBar.getMax());
			}
			catch(Exception ex)
			{
				System.err.println("createSurface(): " + ex.getMessage());
				ex.printStackTrace();
				render.showErrorDialog("Oops!  Something went wrong!", "Error");
				render.setAsKilled();
				render.setCreatingState(false);
				if (progressBar != null) progressBar.setValue(progressBar.getMax());
			}
			finally
			{
				factory = null;
			}
		}
	}
	
	/**
	 * Synchronized with incrementOctantProcessedCount, so the count is tested and reset atomically
	 * against other workers.
	 */
	private synchronized boolean checkDoneStatus()
	{
		if (octantsProcessed == NUM_OCTANTS)
		{
			octantsProcessed = 0;
			return true;
		}
		return false;
	}
	
	//copy ROI buffer data to image volume temp buffer
	private void copyROIDataToTempBuffer()
	{
		// Writes 1.0 where this ROI's bit is set and 0.0 elsewhere. Example: with xDim 4 and yDim
		// 3 the padded strides are 5 and 20, so voxel (1,2,1) reads ROI byte 20 + 10 + 1 = 31.
		renderVolume.makeTempBuffer();
		int offsetROI = 0, offsetYROI = 0, offsetZROI = 0;
		for (int ctrZ=0; ctrZ<zDim; ++ctrZ)
		{
			offsetZROI = ctrZ * xDimROI * yDimROI;
			for (int ctrY=0; ctrY<yDim; ++ctrY)
			{
				offsetYROI = ctrY * xDimROI;
				for (int ctrX=0; ctrX<xDim; ++ctrX)
				{
					offsetROI = offsetZROI + offsetYROI + ctrX;
					boolean maskOn = (roiBuffer.get(offsetROI) & roiMask) != 0;
					if (maskOn)
						renderVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 1.0);
					else
						renderVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 0.0);
				}
			}
		}
	}
	
	/**
	 * Marks a voxel 1.0 only when the overlays that pass their screen threshold there are exactly
	 * the overlays the logical contains. This is tested by summing the passing members' hash codes
	 * and comparing the sum with logical.hashCode().
	 */
	private void copyLogicalDataToTempBuffer(final Logical logical)
	{
		renderVolume.makeTempBuffer();
		progressBar = new ProgressBar((ProgressBarListener)render.getViewer().getMangoExecutive().getToolBox(), "Analyzing Logical");
		progressBar.init(0, 0, zDim);
		MangoSurfaceViewer viewer = render.getViewer();
		ScreenVolume[] allOverlays = viewer.getOverlayManager().getAllOverlays();
		// In world mode each voxel index is converted once, and that coordinate is reused to
		// sample every overlay.
		int logicalHash = logical.hashCode();
		int overlaysHash;
		Coordinate coor = new Coordinate();
		for (int ctrZ = 0; ctrZ < zDim; ++ctrZ)
		{
			progressBar.setValue(ctrZ);
			for (int ctrY = 0; ctrY < yDim; ++ctrY)
				for (int ctrX = 0; ctrX < xDim; ++ctrX)
				{
					// Reset per voxel, so a mismatch on one voxel never carries over to the next.
					overlaysHash = 0;
					if (isWorldMode)
					{
						coor.setValues(ctrX, ctrY, ctrZ);
						viewer.convertIndexToWorldCoordinate(coor);
					}
					for (int ctr = 0; ctr < allOverlays.length; ++ctr)
					{
						if (allOverlays[ctr] != null)
						{
							double value;
							if (isWorldMode)
								value = allOverlays[ctr].getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, 0, allOverlays[ctr].isIndexTransformMode());
							else
								value = allOverlays[ctr].getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, 0, allOverlays[ctr].isIndexTransformMode(), true);
							double overlayScreenMin = allOverlays[ctr].getScreenMin();
							boolean isNegative = allOverlays[ctr].isNegative();
							// Negative overlays count as on below their screen minimum rather than
							// above it.
							boolean aboveThreshold = !isNegative && value > overlayScreenMin || isNegative && value < overlayScreenMin;
							boolean logicalContains = logical.contains(allOverlays[ctr]);
							// Any overlay whose on state disagrees with its membership in the
							// logical rules the voxel out at once.
							if (aboveThreshold ^ logicalContains)
							{
								overlaysHash = 0;
								break;
							}
							else if (aboveThreshold && logicalContains)
								overlaysHash += allOverlays[ctr].hashCode();
						}
					}
					if (logicalHash == overlaysHash)
						baseVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 1.0);
					else
						baseVolume.putRawVoxelValueAtIndexTemp(ctrX, ctrY, ctrZ, 0.0);
				}
		}
		progressBar.setValue(progressBar.getMax());
		// Starts the doNext chain on this worker thread once the temp buffer is filled.
		createSurface();
	}
	
	/**
	 * Samples outside the step grid read as 0, the same as unmasked.
	 */
	private int getMaskValue(int locX, int locY, int locZ)
	{
		if (locX >= 0 && locX < xSteps && locY >= 0 && locY < ySteps && locZ >= 0 && locZ < zSteps)
			return (int)mask[locZ * xSteps * ySteps + locY * xSteps + locX];
		else
			return 0;
	}

	/**
	 * Samples the temp buffer at step (locX, locY, locZ). In index mode, non-overlay builds read
	 * the voxel directly. Otherwise the position in mm is step × resolution; for example, step 10
	 * at 2 mm reads x = 20 mm. Outside the grid it returns the image minimum, or 0 for ROIs and
	 * logicals, which lets the edge cubes close the surface.
	 */
	private float getValue(int locX, int locY, int locZ)
	{
		if (locX >= 0 && locX < xSteps && locY >= 0 && locY < ySteps && locZ >= 0 && locZ < zSteps)//return values based on resolution
		{
			// Only this branch skips interpolation for ROI and logical masks, keeping their 0/1
			// values exact.
			if (indexMode && !isOverlay)
			{
				if (!isROI && !isLogical)//normal dataset render, not overlay
				{
					if (!sameDimensions && isOverlay)
					{
						if (isWorldMode)
						{
							tempCoor.setValues(locX, locY, locZ);
							render.convertIndexToWorldCoordinate(tempCoor);
							return (float)renderVolume.getVoxelValueAtCoordinateTemp(tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl, useMMmodeTransform, true);
						}
						else
							return (float)renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes, true, useMMmodeTransform);
					}
					else
						return (float)renderVolume.getVoxelValueAtIndexTemp(locX, locY, locZ, true);
				}
				else
					return (float)renderVolume.getVoxelValueAtIndexTemp(locX, locY, locZ, false);//interpolate is not needed for ROIs and logicals
			}
			else
			{
				if (!isROI && !isLogical)
					if (!isOverlay)
						return (float)renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes, true);
					else
					{
						// World coordinates are measured from the origin voxel, with y and z
						// running the opposite way from x. For example, origin y index 50 with 1
						// mm voxels and step 10 at 2 mm gives y = 30.
						if (isWorldMode)
							return (float)renderVolume.getVoxelValueAtCoordinateTemp(locX * xRes - origin.xInt * xSize, 
																		  			 origin.yInt * ySize - locY * yRes, 
																		  			 origin.zInt * zSize - locZ * zRes, useMMmodeTransform, true);
						else
							return (float)renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes, true, useMMmodeTransform);
					}
				else
					return (float)renderVolume.getVoxelValueAtMMTemp(locX * xRes, locY * yRes, locZ * zRes, false);//interpolate is not needed for ROIs
			}
		}
		else
			if (!isROI && !isLogical)
				return (float)renderVolume.getImageMin();//outside the volume, use the image minimum
			else
				return 0;
	}

	/**
	 * Octant threads share one progress bar, so the read-then-set is synchronized to avoid losing
	 * increments.
	 */
	private synchronized void incrementProgressBar()
	{
		if (progressBar != null) progressBar.setValue(progressBar.getCurrent() + 1);
	}
	
	/**
	 * Runs marching cubes over one octant of the volume.
	 */
	private TriangleData renderOctant(int index)
	{
		// startRender's rounding can hand a thread indices past 7; those return null and are
		// ignored.
		if (index >= NUM_OCTANTS) return null;
		TriangleData triData = new TriangleData(index);
		triangleData.add(triData);
		MarchingCubesRenderer mcr = new MarchingCubesRenderer();
		ImageBounds octantBounds = getOctantBounds(index);
		int xMin = octantBounds.getMinX();
		int xMax = octantBounds.getMaxX();
		int yMin = octantBounds.getMinY();
		int yMax = octantBounds.getMaxY();
		int zMin = octantBounds.getMinZ();
		int zMax = octantBounds.getMaxZ();
		//the centered location coordinates of the volume
		float xHalf = -(xSteps * xRes)/2;
		float yHalf = (ySteps * yRes)/2;
		float zHalf = -(zSteps * zRes)/2;
		Cube cube = new Cube();
		Point3f[] triangleGeom = null;
		for (int ctrZ=zMin; ctrZ<=zMax; ++ctrZ)
		{
			if (isKilled()) 
			{
				factoryKilled = true;
				return null;
			}
			// zLocPlus belongs to slice ctrZ + 1, which matches the z+1 samples in corners 0, 1, 4
			// and 5.
			float zLoc    = -((float)ctrZ * zRes) - zHalf;
			float zLocPlus = -((float)(ctrZ + 1) * zRes) - zHalf;
			incrementProgressBar();
			for (int ctrY=yMin; ctrY<=yMax; ++ctrY)
			{
				float yLoc    = ((float)ctrY * yRes) - yHalf;
				float yLocPlus = ((float)(ctrY + 1) * yRes) - yHalf;
				for (int ctrX=xMin; ctrX<=xMax; ++ctrX)
				{
					float xLoc    = -((float)ctrX * xRes) - xHalf;
					float xLocPlus = -((float)(ctrX + 1) * xRes) - xHalf;
					// Cubes on the octant's outer layer can produce vertices shared with a
					// neighbouring octant, so they are flagged for extraction to the boundary set.
					boolean isOctantBoundary = ctrX == xMin || ctrX == xMax || ctrY == yMin || ctrY == yMax || ctrZ == zMin || ctrZ == zMax;
					// Corners 0, 3, 4 and 7 lie on the cube's x face and corners 1, 2, 5 and 6 on
					// its x+1 face. Moving along x, the previous cube's x+1 face becomes the new x
					// face, which halves the samples read per cube.
					if (ctrX == xMin)//first cube in the row: calculate 0,3,4,7
					{
						cube.values[0] = getValue(ctrX, ctrY, ctrZ+1);
						cube.values[3] = getValue(ctrX, ctrY, ctrZ);
						cube.values[4] = getValue(ctrX, ctrY+1, ctrZ+1);
						cube.values[7] = getValue(ctrX, ctrY+1, ctrZ);
						if (useShrinkWrap)
						{
							cube.maskValues[0] = getMaskValue(ctrX, ctrY, ctrZ+1);
							cube.maskValues[3] = getMaskValue(ctrX, ctrY, ctrZ);
							cube.maskValues[4] = getMaskValue(ctrX, ctrY+1, ctrZ+1);
							cube.maskValues[7] = getMaskValue(ctrX, ctrY+1, ctrZ);
						}
					}
					else//grab value of previous 1,2,5,6 locations
					{
						cube.values[0] = cube.values[1];
						cube.values[3] = cube.values[2];
						cube.values[4] = cube.values[5];
						cube.values[7] = cube.values[6];
						if (useShrinkWrap)
						{
							cube.maskValues[0] = cube.maskValues[1];
							cube.maskValues[3] = cube.maskValues[2];
							cube.maskValues[4] = cube.maskValues[5];
							cube.maskValues[7] = cube.maskValues[6];							
						}
					}
					//always calculate these
					cube.values[1] = getValue(ctrX+1, ctrY, ctrZ+1);
					cube.values[2] = getValue(ctrX+1, ctrY, ctrZ);
					cube.values[5] = getValue(ctrX+1, ctrY+1, ctrZ+1);
					cube.values[6] = getValue(ctrX+1, ctrY+1, ctrZ);
					if (useShrinkWrap)
					{
						cube.maskValues[1] = getMaskValue(ctrX+1, ctrY, ctrZ+1);
						cube.maskValues[2] = getMaskValue(ctrX+1, ctrY, ctrZ);
						cube.maskValues[5] = getMaskValue(ctrX+1, ctrY+1, ctrZ+1);
						cube.maskValues[6] = getMaskValue(ctrX+1, ctrY+1, ctrZ);						
					}
					//set locations to correct values - based on resolution, location multiplier
					cube.points[0].x = xLoc;
					cube.points[0].y = yLoc;
					cube.points[0].z = zLocPlus;
					cube.points[1].x = xLocPlus;
					cube.points[1].y = yLoc;
					cube.points[1].z = zLocPlus;
					cube.points[3].x = xLoc;
					cube.points[3].y = yLoc;
					cube.points[3].z = zLoc;
					cube.points[2].x = xLocPlus;
					cube.points[2].y = yLoc;
					cube.points[2].z = zLoc;
					cube.points[4].x = xLoc;
					cube.points[4].y = yLocPlus;
					cube.points[4].z = zLocPlus;
					cube.points[5].x = xLocPlus;
					cube.points[5].y = yLocPlus;
					cube.points[5].z = zLocPlus;
					cube.points[7].x = xLoc;
					cube.points[7].y = yLocPlus;
					cube.points[7].z = zLoc;
					cube.points[6].x = xLocPlus;
					cube.points[6].y = yLocPlus;
					cube.points[6].z = zLoc;
					// polygonize returns a flat array with three points per triangle; null means
					// no surface crosses this cube, and null slots within the array are skipped.
					if (useRange)
						triangleGeom = mcr.polygonize(cube, thresholdMin, thresholdMax, useShrinkWrap);
					else
						triangleGeom = mcr.polygonize(cube, thresholdMin, useShrinkWrap);
					if (triangleGeom != null)
					{
						for (int ctr=0; ctr<triangleGeom.length; ctr+=3)
						{
							if (triangleGeom[ctr] != null)
							{
								Vertex vert1 = null;
								// Vertices are looked up by position, so triangles from
								// neighbouring cubes share one Vertex object, which the decimation
								// relies on.
								if (triData.containsVertex(triangleGeom[ctr]))
									vert1 = triData.getVertex(triangleGeom[ctr]);
								else
								{
									vert1 = new Vertex(new Point3f(triangleGeom[ctr]));//use a clone of points
									triData.addVertex(vert1.point, vert1);
								}
								vert1.setOctantBoundary(isOctantBoundary);
								
								Vertex vert2 = null;
								if (triData.containsVertex(triangleGeom[ctr + 1]))
									vert2 = triData.getVertex(triangleGeom[ctr + 1]);
								else
								{
									vert2 = new Vertex(new Point3f(triangleGeom[ctr + 1]));//use a clone of points
									triData.addVertex(vert2.point, vert2);
								}
								vert2.setOctantBoundary(isOctantBoundary);
								
								Vertex vert3 = null;
								if (triData.containsVertex(triangleGeom[ctr + 2]))
									vert3 = triData.getVertex(triangleGeom[ctr + 2]);
								else
								{
									vert3 = new Vertex(new Point3f(triangleGeom[ctr + 2]));//use a clone of points
									triData.addVertex(vert3.point, vert3);
								}
								vert3.setOctantBoundary(isOctantBoundary);
								//first declare the triangle
								Triangle triangle = new Triangle(vert1, vert2, vert3);
								triData.addTriangle(triangle);
								//now add the triangle to each vertex
								vert1.addTriangle(triangle);//declares vertex to have a reference to this triangle
								vert2.addTriangle(triangle);
								vert3.addTriangle(triangle);
							}
						}
					}
				}
			}
		}
		return triData;
	}

	private synchronized void incrementOctantProcessedCount() { octantsProcessed++; }
	
	/**
	 * Decimation runs before extraction, so boundary triangles are decimated here as part of their
	 * octant and again later with the boundary set. A null from a kill or an out-of-range index is
	 * not counted, which keeps checkDoneStatus false.
	 */
	private void processOctant(TriangleData triData)
	{
		if (triData != null)
		{
			runDecimation(triData);
			extractOctantBoundaryTriangles(triData);
			createGeometry(createPoints(triData));
			incrementOctantProcessedCount();
		}
	}
	
	/**
	 * Boundary triangles were already counted in their octant's totals, so they are subtracted
	 * first and runDecimation adds them back. Example: 10 boundary triangles decimated to 7 leave
	 * the pre count unchanged and lower the post count by 3.
	 */
	private void processBoundaryData()
	{
		//must decrement the triangle counts with these, they will be added again when the geometry is created
		addToPreDecimationCount(-boundaryTriData.getTriangles().size());
		addToPostDecimationCount(-boundaryTriData.getTriangles().size());
		runDecimation(boundaryTriData);
		createGeometry(createPoints(boundaryTriData));
	}
	
	/**
	 * Moves the triangles on the octant boundary into the shared boundary data.
	 */
	private void extractOctantBoundaryTriangles(TriangleData triData)
	{
		// Rebuilds each edge-touching triangle in the shared boundary set, with vertices
		// deduplicated by position across all octants. The seam triangles from neighbouring
		// octants then join into one mesh that is decimated once every octant has finished.
		if (isKilled()) 
		{
			factoryKilled = true;
			return;
		}
		HashSet<Triangle> triangles = triData.getTriangles();
		Vector<Triangle> trianglesToRemove = new Vector<Triangle>();
		int numTriangles = triangles.size();
		if (numTriangles > 0)
		{
			for (Triangle triangle : triangles)
			{
				if (triangle.isOctantBoundaryTriangle())
				{
					// Several octant threads add to the boundary set at the same time, so the
					// lookup, insert and link steps are done under its lock.
					synchronized(boundaryTriData)
					{
						Vertex vert1 = null;
						if (boundaryTriData.containsVertex(triangle.vert1.point))
							vert1 = boundaryTriData.getVertex(triangle.vert1.point);
						else
						{
							vert1 = new Vertex(new Point3f(triangle.vert1.point));//make a clone of points
							boundaryTriData.addVertex(vert1.point, vert1);
						}
						Vertex vert2 = null;
						if (boundaryTriData.containsVertex(triangle.vert2.point))
							vert2 = boundaryTriData.getVertex(triangle.vert2.point);
						else
						{
							vert2 = new Vertex(new Point3f(triangle.vert2.point));//make a clone of points
							boundaryTriData.addVertex(vert2.point, vert2);
						}
						Vertex vert3 = null;
						if (boundaryTriData.containsVertex(triangle.vert3.point))
							vert3 = boundaryTriData.getVertex(triangle.vert3.point);
						else
						{
							vert3 = new Vertex(new Point3f(triangle.vert3.point));//make a clone of points
							boundaryTriData.addVertex(vert3.point, vert3);
						}
						trianglesToRemove.add(triangle);
						Triangle triNew = new Triangle(vert1, vert2, vert3);
						boundaryTriData.addTriangle(triNew);
						vert1.addTriangle(triNew);
						vert2.addTriangle(triNew);
						vert3.addTriangle(triNew);
					}
				}
			}
			// Removal is deferred because changing the HashSet during the for-each above would
			// throw ConcurrentModificationException.
			for (Triangle triangle : trianglesToRemove)
				triData.removeTriangle(triangle);//don't do this while looping on triangles	
		}
	}
	
	/**
	 * Flattens each triangle into three consecutive points. It returns null for an empty set, and
	 * createGeometry skips null. The triangle set is emptied afterwards.
	 */
	private Point3f[] createPoints(TriangleData triData)
	{
		HashSet<Triangle> triangles = triData.getTriangles();
		int numTriangles = triangles.size();
		Point3f[] allPoints = null;
		if (numTriangles > 0)
		{
			allPoints = new Point3f[triangles.size() * 3];
			int pointsIndex = 0;
			for (Triangle triangle : triangles)
			{
				allPoints[pointsIndex++] = triangle.vert1.point;
				allPoints[pointsIndex++] = triangle.vert2.point;
				allPoints[pointsIndex++] = triangle.vert3.point;
			}
			//now empty the triangle set for garbage collection
			triangles.clear();
			triangles = null;
		}
		return allPoints;
	}
	
	/**
	 * Turns a flat point list into smoothed normals and triangle strips, then copies the
	 * coordinates and normals into direct buffers stored as one GeometryData. At least two
	 * triangles are needed: a single triangle (3 points) is dropped.
	 */
	protected void createGeometry(Point3f[] allPoints)
	{
		if (isKilled()) 
		{
			factoryKilled = true;
			return;
		}
		// Java 3D's NormalGenerator smooths normals across edges whose angle is under creaseAngle,
		// and Stripifier then regroups the triangles into strips.
		if (allPoints != null && allPoints.length > 3)
		{
			
			GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			gi.setCoordinates(allPoints);
			NormalGenerator ng = new NormalGenerator(creaseAngle);
			ng.generateNormals(gi);
	
			//release for garbage collection
			allPoints = null;
	
			Stripifier st = new Stripifier();
			st.stripify(gi);
	
			// By-reference, non-interleaved, non-NIO output makes the coordinates and normals
			// readable below as plain float arrays.
			TriangleStripArray triArray = (TriangleStripArray)gi.getGeometryArray(true, false, false);
			float[] points = triArray.getCoordRefFloat();
			float[] normals = triArray.getNormalRefFloat();
			int numStrips = triArray.getNumStrips();
			int[] stripCounts = new int[numStrips];
			triArray.getStripVertexCounts(stripCounts);
	
			// Four bytes per float.
			ByteBuffer byteBufferPoints = ByteBuffer.allocateDirect(points.length * 4);
			FloatBuffer pointsBuffer = byteBufferPoints.asFloatBuffer();
			pointsBuffer.position(0);
			pointsBuffer.put(points);
	
			ByteBuffer byteBufferNormals = ByteBuffer.allocateDirect(normals.length * 4);
			FloatBuffer normalsBuffer = byteBufferNormals.asFloatBuffer();
			normalsBuffer.position(0);
			normalsBuffer.put(normals);
			
			// Strip counts stay with their own point and normal buffers, so concatenating the
			// entries in the same order keeps every strip aligned with its vertices.
			GeometryData gData = new GeometryData(pointsBuffer, normalsBuffer, stripCounts);
			geomData.add(gData);
		}
	}
	
	private synchronized void addToPreDecimationCount(int num) { totalTrianglesPre += num; }
	private synchronized void addToPostDecimationCount(int num) { totalTrianglesPost += num; }
		
	/**
	 * Records the triangle count before and after numIterations decimate passes, adding both to
	 * the shared totals used for the decimation percentage.
	 */
	private void runDecimation(TriangleData data)
	{
		if (isKilled())
		{
			factoryKilled = true;
			return;
		}
		//decimate
		addToPreDecimationCount(data.getTriangles().size());
		for (int ctr=0; ctr<numIterations; ++ctr)
			data.decimate(smoothingThreshold, featureAngle, averageVoxelSize, ctr);
		addToPostDecimationCount(data.getTriangles().size());
	}

	/**
	 * Concatenates every GeometryData into one TriangleStripArray with white per-vertex colours.
	 * It uses float arrays when isJava3D_3_1 is true and NIO J3DBuffers otherwise. When no
	 * vertices remain it shows an error and returns null; otherwise it passes the geometry and
	 * build statistics to the builder.
	 */
	protected TriangleStripArray finishRendering()
	{
		TriangleStripArray geom = null;
		// Strip counts are gathered while geomData is still populated, since it is cleared and
		// nulled below.
		int[] allStrips = aggregateAllStripCounts();
		if (SurfaceRender.isJava3D_3_1())
		{
			float[] pointsArray = aggregateAllPointArrays(), normalsArray = aggregateAllNormalArrays(), colorsArray = makeColorArray(pointsArray.length);
			// The vertex count is the coordinate float count divided by three, x, y and z per
			// vertex.
			int numPointValues = pointsArray.length/3;
			//free geometry now
			geomData.clear();
			geomData = null;
			if (pointsArray == null || numPointValues == 0)
			{
				render.showErrorDialog("No data was found in that range! ", "Build Error");
				render.setCreatingState(false);
				if (!render.isInitialized()) render.getFrame().setVisible(false);
				return null;
			}
			else
			{
				geom = new TriangleStripArray(
					numPointValues, 
					TriangleStripArray.COORDINATES | TriangleStripArray.NORMALS | TriangleStripArray.COLOR_3 | TriangleStripArray.BY_REFERENCE, 
					allStrips);
				geom.setCoordRefFloat(pointsArray);
				geom.setNormalRefFloat(normalsArray);
				geom.setColorRefFloat(colorsArray);
				geom.setCapability(8);
				geom.setCapability(17);
			}
		}
		else
		{
			// The colour buffer is sized from the point float count, which gives three colour
			// components per vertex for COLOR_3.
			J3DBuffer pointsBuffer = aggregateAllPointBuffers(), normalsBuffer = aggregateAllNormalBuffers(), colorsBuffer = makeColorBuffer(((FloatBuffer)pointsBuffer.getBuffer()).limit());
			int numPointValues = pointsBuffer.getBuffer().limit()/3;
			//free geometry now
			geomData.clear();
			geomData = null;
			if (pointsBuffer == null || numPointValues == 0)
			{
				render.showErrorDialog("No data was found in that range! ", "Build Error");
				render.setCreatingState(false);
				if (!render.isInitialized()) render.getFrame().setVisible(false);
				return null;
			}
			else
				geom = new TriangleStripArray(
				numPointValues, TriangleStripArray.COORDINATES | TriangleStripArray.NORMALS | TriangleStripArray.BY_REFERENCE | TriangleStripArray.COLOR_3 | TriangleStripArray.USE_NIO_BUFFER, 
				allStrips);
			geom.setCoordRefBuffer(pointsBuffer);
			geom.setNormalRefBuffer(normalsBuffer);
			geom.setColorRefBuffer(colorsBuffer);
		}
		geom.setCapability(21);
		geom.setCapability(19);
		if (builder != null)
		{
			builder.addSurface(render, geom, color, name);
			builder.setBuildTime(new Date().getTime() - startTime);
			builder.setBuildString(makeBuildString());
			// Fraction of triangles removed; for example, 10,000 before and 4,000 after gives 0.6.
			builder.setDecimationPercent(1.0 - (double)totalTrianglesPost/totalTrianglesPre);//1 - this is actual percent of triangles decimated
			builder.setNumTriangles(totalTrianglesPost);
			builder.setThreshold(thresholdMin);
		}
		return geom;
	}

	//color buffer for the geometry
	protected static J3DBuffer makeColorBuffer(int size)
	{
		// Allocates a direct, native-order colour buffer of size elements: one byte each when
		// Direct3D is used, otherwise one float (four bytes) each.
		J3DBuffer buffer = null;
		if (SurfaceRender.isUsingDirectX())
		{
			//byte buffer for DirectX
			ByteBuffer colorsBytes = ByteBuffer.allocateDirect(size);
			colorsBytes.order(ByteOrder.nativeOrder());
			for (int ctr=0; ctr>size; ++ctr)
				colorsBytes.put(ctr, (byte)1);
			buffer = new J3DBuffer(colorsBytes);
		}
		else//return a float buffer
		{
			ByteBuffer colorsBytes = ByteBuffer.allocateDirect(size * 4);
			colorsBytes.order(ByteOrder.nativeOrder());
			FloatBuffer colors = colorsBytes.asFloatBuffer();
			for (int ctr=0; ctr>size; ++ctr)
				colors.put(ctr, 1f);
			buffer = new J3DBuffer(colors);
		}
		return buffer;
	}
	
	//color array, used when SurfaceRender.isJava3D_3_1()
	protected static float[] makeColorArray(int size)
	{
		// One float per coordinate value, matching COLOR_3's three components per vertex.
		float[] colors = new float[size];
		for (int ctr=0; ctr>size; ++ctr)
			colors[ctr] = 1f;
		return colors;
	}
	
	/**
	 * Two passes: the first sums each chunk's float count, and the second copies the chunks end to
	 * end into one native-order direct buffer.
	 */
	private J3DBuffer aggregateAllPointBuffers()
	{
		int totalSize = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			totalSize += gd.getPointsBuffer().limit();
		}
		ByteBuffer byteBufferPoints = ByteBuffer.allocateDirect(totalSize * 4);
		byteBufferPoints.order(ByteOrder.nativeOrder());		
		// Each source buffer is rewound to position 0 so put copies all of it; the target advances
		// past each chunk in turn.
		FloatBuffer pointsBuffer = (byteBufferPoints.asFloatBuffer().position(0));
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			pointsBuffer.put(gd.getPointsBuffer().position(0));
		}	
		return new J3DBuffer(pointsBuffer);
	}
	
	/**
	 * Same layout as the buffer version but into a heap array. Example: chunks of 9 and 18 floats
	 * give a 27-float array, with the second chunk starting at offset 9.
	 */
	private float[] aggregateAllPointArrays()
	{
		int totalSize = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			totalSize += gd.getPointsBuffer().limit();
		}
		float[] allPointsArray = new float[totalSize];
		int index = 0, length;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			FloatBuffer buf = gd.getPointsBuffer();
			buf.position(0);
			length = buf.limit();
			buf.get(allPointsArray, index, length);
			index += length;
		}	
		return allPointsArray;
	}
	
	private J3DBuffer aggregateAllNormalBuffers()
	{
		int totalSize = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			totalSize += gd.getNormalsBuffer().limit();
		}
		ByteBuffer byteBufferNormals = ByteBuffer.allocateDirect(totalSize * 4);
		byteBufferNormals.order(ByteOrder.nativeOrder());
		FloatBuffer normalsBuffer = (byteBufferNormals.asFloatBuffer().position(0));
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			normalsBuffer.put(gd.getNormalsBuffer().position(0));
		}
		return new J3DBuffer(normalsBuffer);
	}
	
	private float[] aggregateAllNormalArrays()
	{
		int totalSize = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			totalSize += gd.getNormalsBuffer().limit();
		}
		float[] allNormalsArray = new float[totalSize];
		int index = 0, length;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			FloatBuffer buf = gd.getNormalsBuffer();
			buf.position(0);
			length = buf.limit();
			buf.get(allNormalsArray, index, length);
			index += length;
		}	
		return allNormalsArray;
	}
	
	/**
	 * Concatenates strip counts in geomData order, the same order used for the points and normals,
	 * so the n-th count describes the n-th run of vertices.
	 */
	private int[] aggregateAllStripCounts()
	{
		int totalNumStrips = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			totalNumStrips += gd.getStripCounts().length;
		}
		int[] allStrips = new int[totalNumStrips];
		int allStripsCtr = 0;
		for (Iterator<GeometryData> it=geomData.iterator(); it.hasNext(); )
		{
			GeometryData gd = it.next();
			int[] stripCounts = gd.getStripCounts();
			for (int ctr=0; ctr<stripCounts.length; ++ctr)
				allStrips[allStripsCtr++] = stripCounts[ctr];
		}
		return allStrips;
	}
	
	/**
	 * Holds one chunk of finished geometry: direct buffers of xyz coordinates and normals plus the
	 * vertex count of each strip.
	 */
	class GeometryData
	{
		private FloatBuffer pointsBuffer, normalsBuffer;
		private int[] stripCounts;
		
		public GeometryData(FloatBuffer pointsBuffer, FloatBuffer normalsBuffer, int[] stripCounts)
		{
			this.pointsBuffer = pointsBuffer;
			this.normalsBuffer = normalsBuffer;
			this.stripCounts = stripCounts;
		}
		
		public FloatBuffer getPointsBuffer() { return pointsBuffer; }
		
		public FloatBuffer getNormalsBuffer() { return normalsBuffer; }
		
		public int[] getStripCounts() { return stripCounts; }
	}
	
	class KillException extends Exception 
	{
		private static final long serialVersionUID = 1L;

		public KillException() { }
		
		public KillException(KillException ex) { super(ex); }
		
		public String getMessage() { return "Process killed! " + super.getMessage(); }
	}

	/**
	 * Either the render was cancelled from outside, or a factory step has already seen the kill
	 * and set the flag.
	 */
	public boolean isKilled() { return render.isKilled() || factoryKilled; }

	/**
	 * Builds a multi-line summary of the build settings for the builder. Angles are converted back
	 * to degrees, and the upper threshold is listed only in range mode.
	 */
	public String makeBuildString()
	{
		String shrinkWrapStr = null;
		if (useShrinkWrap) 
		{
			if (useShrinkWrap3d) shrinkWrapStr = "3-D";
			else if (sliceDirection == 0) shrinkWrapStr = "Axial";
			else if (sliceDirection == 1) shrinkWrapStr = "Coronal";
			else if (sliceDirection == 2) shrinkWrapStr = "Sagittal";
		}
		else shrinkWrapStr = "(none)";
		String str = "  Threshold: ";
		str += "Lower=" + thresholdMin + " ";
		if (useRange) str += "Upper=" + thresholdMax;
		str += "\n  Shrink Wrap: " + shrinkWrapStr;
		str += "\n  Image Smoothing: Width=" + filterFWHM + " Kernel=" + filterSize;
		str += "\n  Resolution: X=" + xRes + " Y=" + yRes + " Z=" + zRes;
		str += "\n  Crease Angle: " + formatter.format(creaseAngle/(Math.PI/180)) + "\u00b0";
		str += "\n  Surface Smoothing: Error=" + smoothingThreshold + " Angle=" + formatter.format(featureAngle/(Math.PI/180)) + "\u00b0 Iterations=" + numIterations;
		return str;
	}
	
}
