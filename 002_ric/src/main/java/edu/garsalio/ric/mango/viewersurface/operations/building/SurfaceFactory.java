/*
 * Builds a triangle-mesh surface from an image volume, an overlay, one ROI, or a logical
 * combination of overlays, and hands it to a SurfaceViewer. Each create method sets mode flags and
 * calls doNext, a small state machine that first fills the volume's temp buffer and optionally
 * Gaussian-filters it, then optionally computes a shrink-wrap mask, then starts rendering.
 * Rendering passes this object to an OctantBuilder; through the OctantRunner callbacks, process
 * runs marching cubes plus decimation for one of eight z slabs into allTriData, and finishProcess
 * merges the slabs, packs them into GPU buffers and adds the surface to the renderer. Unless
 * sameThread is set, filtering and rendering run on worker threads, so the create methods return
 * before the surface exists.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.operations.ShrinkWrapOperations;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Cube;
import edu.garsalio.ric.mango.viewersurface.core.Triangle;
import edu.garsalio.ric.mango.viewersurface.core.TriangleData;
import edu.garsalio.ric.mango.viewersurface.core.TriangleVertex;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.filter.FilterVolume;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Holds all state for one build; the step flags are never reset, so each instance drives one
 * pipeline run.
 */
public class SurfaceFactory implements OctantRunner {

	/**
	 * Shrink-wrap mask with one byte per resampled grid point, laid out x fastest, then y, then z;
	 * it stays null unless shrink-wrap is enabled.
	 */
	private ByteBuffer mask;
	private Color color;
	private CompositeSurface composite;
	private Coordinate tempCoor;
	private VolumeManager viewer;
	private ProgressMeter progressBar;
	private ImageVolume overlay;
	private String name;
	private SurfaceBuildParameters params;
	private SurfaceViewer renderer;
	/**
	 * One mesh per z slab, indexed by the same octant index that getSectionBounds uses; it is
	 * filled by renderOctant and emptied by finishProcess and createData.
	 */
	private TriangleData[] allTriData;
	private Volume baseVolume, overlayVolume, renderVolume;
	private VolumeData volData;
	/**
	 * Pipeline progress flags checked in order by doNext; filtering, shrink-wrap and rendering
	 * each set or trigger theirs before recursing into doNext.
	 */
	private boolean building, indexMode, isLogical,
			isOverlay, isROI, isWorldMode, sameDimensions, stepFilter, stepMarchingCubes,
			stepShrinkWrap;
	private float xRes, yRes, zRes;
	/**
	 * roiMask holds the single bit of the requested ROI in the ROI buffer's per-voxel bit field.
	 */
	private long roiMask, startTime;
	private boolean sameThread;
	
	private final Coordinate origin;
	private final float averageVoxelSize, threshold,
			xSize, ySize, zSize;
	private final int xDim, xSteps, yDim, ySteps, zDim, zSteps;

	/**
	 * Passed to each new CompositeSurface as its overlap setting.
	 */
	public static final int OVERLAP = 1;
	
	public SurfaceFactory(SurfaceBuildParameters params, Volume baseVolume) {
		this.renderVolume = baseVolume;
		this.baseVolume = baseVolume;
		this.params = params;

		origin = baseVolume.getOrigin();
		threshold = params.getThreshold();

		xDim = baseVolume.getXDim();
		yDim = baseVolume.getYDim();
		zDim = baseVolume.getZDim();

		xRes = params.getResX();
		yRes = params.getResY();
		zRes = params.getResZ();

		xSize = (float) baseVolume.getXSize();
		ySize = (float) baseVolume.getYSize();
		zSize = (float) baseVolume.getZSize();

		// The step counts give the size of the resampled grid: for example, 256 voxels of 1.0 mm
		// at a 2.0 mm resolution give round(128.0) = 128 steps.
		xSteps = Math.round(xDim * xSize / xRes);
		ySteps = Math.round(yDim * ySize / yRes);
		zSteps = Math.round(zDim * zSize / zRes);

		averageVoxelSize = (xSize + ySize + zSize) / 3f;

		// When the resampled grid matches the voxel grid exactly, the build samples by voxel
		// index, and the resolutions are replaced by the true voxel sizes so that mm positions
		// still line up. For example, 100 voxels of 0.9 mm at 1.0 mm resolution give 90 steps, so
		// index mode stays off.
		if (xSteps == xDim && ySteps == yDim && zSteps == zDim) {
			indexMode = true;
			xRes = xSize;
			yRes = ySize;
			zRes = zSize;
		}

		name = "Surface";
	}

	/**
	 * Drops every reference and empties each per-slab mesh so a finished or abandoned build can be
	 * garbage-collected.
	 */
	public void clear() {
		baseVolume = null;
		renderVolume = null;
		overlayVolume = null;
		params = null;
		viewer = null;
		if (allTriData != null) {
			for (int ctr = 0; ctr < allTriData.length; ctr++) {
				if (allTriData[ctr] != null) {
					allTriData[ctr].clear();
					allTriData[ctr] = null;
				}

			}
		}
		allTriData = null;
		renderer = null;
		composite = null;
		tempCoor = null;
		overlay = null;
		mask = null;

	}

	/**
	 * The VolumeData built here is what getValue uses to turn grid indices into world coordinates.
	 */
	public void setViewer(VolumeManager viewer) {
		this.viewer = viewer;
		volData = new VolumeData(viewer);
	}

	/**
	 * If renderer is null, setViewer must already have been called, because the logical pass reads
	 * world mode and overlays from the viewer.
	 */
	public Surface createLogicalSurface(final SurfaceViewer renderer,
			final Logical logical, final String name, final Color color) {

		if (renderer != null) {
			this.renderer = renderer;
			setViewer(renderer.getViewer());
		}

		return doCreateLogicalSurface(logical, name, color);
	}

	/**
	 * When sameThread is false, the mask copy and the whole pipeline run on a new thread and this
	 * method returns null; the finished surface reaches the renderer through finishProcess.
	 */
	private Surface doCreateLogicalSurface(final Logical logical, final String name,
			final Color color) {
		isLogical = true;
		this.name = name;
		this.color = color;
		isWorldMode = viewer.isWorldMode();
		startTime = System.currentTimeMillis();
		
		if (sameThread) {
			return copyLogicalDataToTempBuffer(logical);
		} else {
			Thread workThread = new Thread(new Runnable() {
				@Override
				public void run() {
					copyLogicalDataToTempBuffer(logical);
				}
			}, "SurfaceFactory.createLogicalSurface() Thread");
			workThread.start();			
		}
		
		return null;
	}

	/**
	 * Only this mode resamples another volume, so renderVolume is switched to the overlay, and
	 * sameDimensions records whether both image and voxel dimensions match the base volume's.
	 */
	public Surface createOverlaySurface(final SurfaceViewer renderer,
			final Volume aOverlay, final String aName, final Color aColor) {

		if (renderer != null) {
			this.renderer = renderer;
			setViewer(renderer.getViewer());
			// The overlay field is only set when a renderer is supplied; finishProcess attaches it
			// to the composite.
			overlay = aOverlay;
		}

		isOverlay = true;
		this.name = aName;
		this.color = aColor;
		this.overlayVolume = aOverlay;
		this.renderVolume = aOverlay;
		this.tempCoor = new Coordinate();
		this.isWorldMode = Mango.getInstance().getToolBox().isWorldMode();
		this.sameDimensions = baseVolume.getImageDimensions().equals(
				overlayVolume.getImageDimensions())
				&& baseVolume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions());
		startTime = System.currentTimeMillis();

		return doNext();
	}

	/**
	 * The ROI buffer is read with strides one larger than the image in x and y, and the requested
	 * ROI is selected by a single bit. For example, roiNum 3 gives a mask of 8.
	 */
	public Surface createROISurface(final SurfaceViewer renderer,
			final ROIManager roiManager, final int roiNum, final String name, final Color color) {

		if (renderer != null) {
			this.renderer = renderer;
			setViewer(renderer.getViewer());
		}

		isROI = true;
		final int xDimROI = xDim + 1, yDimROI = yDim + 1;
		roiMask = 1L << roiNum;
		this.name = name;
		this.color = color;
		startTime = System.currentTimeMillis();

		// The ROI is turned into a 0/1 volume in the temp buffer before the pipeline starts, so
		// doFilter skips copying image data over it.
		copyROIDataToTempBuffer(roiManager.getBuffer(), xDimROI, yDimROI);
		return doNext();
	}

	/**
	 * Builds the surface of the base volume itself; that surface is later marked as the base
	 * surface in finishProcess.
	 */
	public Surface createSurface(SurfaceViewer renderer) {

		this.renderer = renderer;
		if (renderer != null) {
			setViewer(renderer.getViewer());
			name = renderer.getViewer().getImageTitle();
		}
		startTime = System.currentTimeMillis();

		return doNext();
	}

	@Override
	public void finishProcess(boolean sync) {
		// merge all of the shape data
		if (building) {
			SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

				@Override
				public void run() {
					if (progressBar != null) {
						progressBar.setValue(progressBar.getMax());
						// Replaces the finished render meter with a fresh eight-step meter for the
						// merge phase.
						progressBar = viewer.makeProgressMeter();
						progressBar.setDescription("Finishing Up");
						progressBar.start(0, 0, 8, true);
					}
				}
			});

			for (int ctr = 1; ctr < 8; ctr++) {
				allTriData[0].merge(allTriData[ctr]);
				allTriData[ctr].clear();
				allTriData[ctr] = null;
				if (this.progressBar != null)
					progressBar.setValue(ctr);
			}

			SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

				@Override
				public void run() {
					if (progressBar != null)
						progressBar.setIndeterminateMode(true);
				}
			});
			// createData also clears slab 0, so after this only the composite holds the geometry.
			createData(allTriData[0], 0);

			// add surface to the renderer
			SwingWidgetUtilities.invokeAndWaitSafely(new Runnable() {
				public void run() {
					params.setBuildTime(System.currentTimeMillis() - startTime);
					composite.setParams(params);
					if (isOverlay || isROI || isLogical) {
						composite.getMaterial().setColor(color);
						composite.setName(name);
						if (isOverlay) {
							composite.setBuildFromOverlay(isOverlay);
							composite.setAssociatedOverlay(overlay);
							composite.getMaterial().setShowOverlayColors(true);
							composite.getMaterial().setShowOnlyThisOverlayColors(true);
						}
						if (renderer != null)
							renderer.addShape(composite);
					} else {
						// we added the base surface
						composite.setBaseSurface(true);
						composite.getMaterial().setShowOverlayColors(true);
						if (renderer != null)
							renderer.finishedBuild(composite);
					}
				}
			});

		}

		// make sure the dialog is done
		SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

			@Override
			public void run() {
				if (progressBar != null)
					progressBar.setValue(progressBar.getMax());
			}
		});
		building = false;
	}

	public boolean isBuilding() {
		return building;
	}

	@Override
	public void process(int numProcesses, int threadIndex, int ctr, int processIndex) {

		try {
			if (building)
				processOctant(renderOctant(processIndex, threadIndex, ctr, numProcesses));
			else
				finishProcess(false);
		} catch (Error err) {
			AppLogger.error(err);
			viewer.showErrorMessage("There was a problem building the surface.", "Surface Error");
			building = false;
		}

	}

	@Override
	public boolean testProcess() {
		return true;
	}

	/**
	 * Writes 1 into the temp buffer for each voxel where the logical matches and 0 elsewhere. It
	 * writes through baseVolume, which is the same object as renderVolume in this mode because
	 * only the overlay path changes renderVolume.
	 */
	private Surface copyLogicalDataToTempBuffer(Logical logical) {
		renderVolume.makeTempBuffer();
		progressBar = viewer.makeProgressMeter();
		progressBar.setDescription("Analyzing Logical");
		progressBar.start(0, 0, zDim);
		
		List<ImageVolume> allOverlays = viewer.getOverlays();
		// A voxel matches only when the summed hash codes of the overlays that are both above
		// their display threshold and part of the logical equal the logical's own hash code.
		final int logicalHash = logical.hashCode();
		final VolumeData[] volsData = new VolumeData[allOverlays.size()];
		for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
			volsData[ctr] = new VolumeData(
					viewer, (Volume) allOverlays.get(ctr));
		}
		for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
			progressBar.setValue(ctrZ);
			for (int ctrY = 0; ctrY < yDim; ctrY++) {
				for (int ctrX = 0; ctrX < xDim; ctrX++) {					
					int overlaysHash = 0;
					for (int ctr = 0; ctr < allOverlays.size(); ctr++) {
						Volume volume = (Volume) allOverlays.get(ctr);
						
						// first check if this voxel is on in this overlay
						double value = volsData[ctr].getValue(ctrX, ctrY, ctrZ);
						
							double overlayScreenMin = viewer
										.getVolumeDisplayRangeMin(volume);
							boolean isNegative = viewer
										.isVolumeDisplayNegative(volume);
							// For a negatively displayed overlay, "on" means below the display
							// minimum instead of above it.
							boolean aboveThreshold = (!isNegative && value > overlayScreenMin)
									|| (isNegative && value < overlayScreenMin);
							boolean logicalContains = logical.contains(volume);
							
							// logical contains overlay volume
							// value is not above threshold
							if (aboveThreshold ^ logicalContains) {
								// no match
								overlaysHash = 0;
								break;
							} else if (aboveThreshold && logicalContains) {
								// this is being used in the logical and voxel is above threshold
								// add value to overlaysHash
								overlaysHash += volume.hashCode();
							}
					}
					if (logicalHash == overlaysHash) {
						baseVolume.putRawVoxelValueAtIndexTemp(
								ctrX, ctrY, ctrZ, 1.0);
					} else {
						baseVolume.putRawVoxelValueAtIndexTemp(
								ctrX, ctrY, ctrZ, 0.0);
					}
				}
			}
		}

		progressBar.setValue(progressBar.getMax());

		return doNext();
	}
	
	/**
	 * Reads one long per voxel. For example, with a 10 by 10 image the strides are 11 and 121, so
	 * voxel (2, 3, 1) is at 121 + 33 + 2 = 156.
	 */
	private void copyROIDataToTempBuffer(AbstractROIBuffer roiBuffer, final int xDimROI,
			final int yDimROI) {
		renderVolume.makeTempBuffer();
		
		roiBuffer.rewind();

		int offsetROI = 0, offsetYROI = 0, offsetZROI = 0;
		boolean maskOn;
		for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
			offsetZROI = ctrZ * xDimROI * yDimROI;
			for (int ctrY = 0; ctrY < yDim; ctrY++) {
				offsetYROI = ctrY * xDimROI;
				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					offsetROI = offsetZROI + offsetYROI + ctrX;
					maskOn = (roiBuffer.getCurrent(offsetROI) & roiMask) != 0;
					if (maskOn)
						renderVolume.putRawVoxelValueAtIndexTemp(
								ctrX, ctrY, ctrZ, 1.0);
					else
						renderVolume.putRawVoxelValueAtIndexTemp(
								ctrX, ctrY, ctrZ, 0);
				}
			}
		}
	}

	/**
	 * Packs one mesh into direct buffers for the composite: each vertex's averaged position and
	 * its averaged normal, normalized and then flipped. The vertex loop must run first, because it
	 * assigns the index values the triangle loop writes.
	 */
	private void createData(TriangleData triData, int index) {
		FloatBuffer pointsBuffer, normalsBuffer;

		Collection<TriangleVertex> vertices = triData.getVertices().values();

		pointsBuffer = Buffers.newDirectFloatBuffer(vertices.size() * 3);
		normalsBuffer = Buffers.newDirectFloatBuffer(vertices.size() * 3);
		Iterator<TriangleVertex> it = vertices.iterator();
		TriangleVertex pt;
		int pointsCtr = 0;

		while (it.hasNext()) {
			pt = it.next();
			Point3f avgPlane = pt.getAveragePlaneCenter(false);
			pointsBuffer.put(avgPlane.x);
			pointsBuffer.put(avgPlane.y);
			pointsBuffer.put(avgPlane.z);
			// Indices follow the map's iteration order, so they are only meaningful in this call's
			// buffers.
			pt.index = pointsCtr++;
			Vector3f normal = pt.getAveragePlaneNormal();
			normal.normalize();
			normal.negate();
			normalsBuffer.put(normal.x);
			normalsBuffer.put(normal.y);
			normalsBuffer.put(normal.z);
		}

		Set<Triangle> triangles = triData.getTriangles();
		int numTriangles = triangles.size();
		IntBuffer indexBuffer = Buffers.newDirectIntBuffer(numTriangles * 3);
		Iterator<Triangle> itTri = triangles.iterator();
		Triangle tri;

		while (itTri.hasNext()) {
			tri = itTri.next();

			indexBuffer.put(tri.vert1.index);
			indexBuffer.put(tri.vert2.index);
			indexBuffer.put(tri.vert3.index);
		}

		composite.addData(pointsBuffer, normalsBuffer, indexBuffer, index);
		triData.clear();
		allTriData[index] = null;
	}

	/**
	 * Fills the temp buffer with the source data unless an ROI or logical already put a 0/1 mask
	 * there, optionally smooths it in place, and advances the pipeline only if filtering succeeds;
	 * a failed filter leaves the build stopped.
	 */
	private void doFilter() {

		ByteBuffer tempBuffer = renderVolume.makeTempBuffer();

		// copy data over from volume if we didn't make logical or roi surface
		// ROIs and logicals are already contained in temp buffer
		if (!(isROI || isLogical)) {
			if (viewer != null) {
				progressBar = viewer.makeProgressMeter();
				progressBar.start(0, 0, 100);
				progressBar.setIndeterminateMode(true);
				progressBar.setValue(100);
			}
			
			renderVolume.copyDataToTempBuffer();
		}

		boolean success = true;
		
		if (params.useFilter()) {
			ImageDimensions id = renderVolume.getImageDimensions();
			int sliceSize = id.getNumVoxelsSlice();
			FilterBuffer filterBuffer = new FilterBuffer(
					sliceSize, tempBuffer.rewind(), (isROI || isLogical) ? 0 : renderVolume.getVolumeIntercept());

			filterBuffer.initialize();

			// Converts FWHM to a Gaussian standard deviation, since FWHM is about 2.3548 standard
			// deviations. For example, an FWHM of 4 gives an SD of about 1.70.
			double SD = params.getFilterFWHM() / 2.3548;
			
			// One separable 1D Gaussian kernel expression for each axis, written in terms of col,
			// row and slice.
			AbstractFilter filter = new FilterVolume("Gaussian Filter",
					"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((col/" + SD + "),2)))",
					"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((row/" + SD + "),2)))",
					"((1/(sqrt(2*pi)*" + SD + ")) * exp(-.5*pow((slice/" + SD + "),2)))",
					params.getFilterSize(), true);
			FilterOp filterOp = new FilterOp(viewer, (VolumeListener) viewer);
			success = filterOp.runFilter(filter, renderVolume, filterBuffer, false, true);
		} 
		if (success) {
			stepFilter = true;
			doNext();
		}
	}

	/**
	 * Runs filtering off the calling thread. Running out of memory there is only logged, so the
	 * pipeline simply stops without a surface.
	 */
	private void filter() {
		Thread workThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doFilter();
				} catch (OutOfMemoryError err) {
					AppLogger.error(err);
				}
			}
		}, "SurfaceFactory.doFilter() Thread");

		workThread.start();
	}

	/**
	 * Each step sets its flag and calls back here, so the whole pipeline chains through nested
	 * calls. The returned composite is only non-null once rendering has started, which happens in
	 * this call only when sameThread is set.
	 */
	private Surface doNext() {

		if (!stepFilter) {
			if (sameThread) {
				doFilter();
			} else {
				filter();
			}
		} else if (!stepShrinkWrap) {
			doShrinkWrap();
		} else if (!stepMarchingCubes) {
			startRender();
		}

		return composite;
	}

	/**
	 * Builds the shrink-wrap mask over the resampled grid using the same threshold range as
	 * polygonizing: from -Float.MAX_VALUE up to the threshold in negative mode, from the threshold
	 * up to Float.MAX_VALUE otherwise. The int label buffer needs 4 bytes per grid point, for
	 * example 8 MiB for a 128-cubed grid.
	 */
	private void doShrinkWrap() {
		
		try {
			if (params.isUseShrinkWrap()) {
				if (params.isUseNegative()) {
					ByteBuffer labelBuffer = Image.makeBuffer(
							xSteps * ySteps * zSteps * Buffers.SIZEOF_INT);
					mask = ShrinkWrapOperations
							.shrinkWrap3D(xSteps, ySteps, zSteps, xRes, yRes,
									zRes, renderVolume, labelBuffer, viewer, -Float.MAX_VALUE,
									threshold, isWorldMode, isOverlay, 0,
									isROI || isLogical, !isOverlay && indexMode);
				} else {
					ByteBuffer labelBuffer = Image.makeBuffer(
							xSteps * ySteps * zSteps * Buffers.SIZEOF_INT);
					mask = ShrinkWrapOperations
							.shrinkWrap3D(xSteps, ySteps, zSteps, xRes, yRes, zRes,
								renderVolume, labelBuffer, viewer, threshold, Float.MAX_VALUE,
								isWorldMode, isOverlay, 0, isROI || isLogical,
								!isOverlay && indexMode);
				}
			}
			stepShrinkWrap = true;
			doNext();
		} catch (OutOfMemoryError err) {
			AppLogger.error(err);
		}		
	}

	/**
	 * Points outside the grid read as 0, which matches the padding ring that renderOctant visits.
	 */
	private int getMaskValue(int locX, int locY, int locZ) {

		if (!(locX < 0 || locX >= xSteps || locY < 0 || locY >= ySteps
				|| locZ < 0 || locZ >= zSteps))
			return mask.get((locZ * xSteps * ySteps) + (locY * xSteps) + locX);
		else
			return 0;
	}

	/**
	 * Splits the grid along z into eight slabs, with index 7 at the bottom and index 0 at the top;
	 * each slab reaches one step into its neighbours. For example, with zSteps 64 slab 7 covers -1
	 * to 9, slab 6 covers 7 to 17, and slab 0 covers 55 to 63. Integer division gives any
	 * remainder to slab 0, and any other index gets the whole grid. The x and y ranges start at -1
	 * so the cells include the padding ring.
	 */
	private ImageBounds getSectionBounds(int index) {
		if (index == 7) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, -1, (zSteps / 8) + 1);
		} else if (index == 6) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, (zSteps / 8) - 1, (zSteps / 8 * 2)
					+ 1);
		} else if (index == 5) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, (zSteps / 8 * 2) - 1, (zSteps / 8 * 3)
					+ 1);
		} else if (index == 4) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, (zSteps / 8 * 3) - 1, (zSteps / 8 * 4)
					+ 1);
		} else if (index == 3) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, (zSteps / 8 * 4) - 1, (zSteps / 8 * 5)
					+ 1);
		} else if (index == 2) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, zSteps / 8 * 5 - 1, (zSteps / 8 * 6)
					+ 1);
		} else if (index == 1) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, zSteps / 8 * 6 - 1, (zSteps / 8 * 7)
					+ 1);
		} else if (index == 0) {
			return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, (zSteps / 8 * 7) - 1, zSteps - 1);
		}
		
		return new ImageBounds(-1, xSteps - 1, -1, ySteps - 1, -1, zSteps - 1);
		
	}

	/**
	 * Samples the data to polygonize at one grid point. In index mode it reads the temp buffer by
	 * index, and otherwise it reads by mm position (loc times resolution) or by world coordinate.
	 * Points outside the grid return a constant: 0 for masks or in negative mode, the image
	 * minimum otherwise.
	 */
	private float getValue(int locX, int locY, int locZ, boolean isUseNegative) {
		if (!(locX < 0 || locX >= xSteps || locY < 0 || locY >= ySteps
				|| locZ < 0 || locZ >= zSteps)) {
			if (indexMode && !isOverlay) {
				if (isROI || isLogical) {
					return (float) renderVolume.getVoxelValueAtIndexTemp(locX,
							locY, locZ, false);
				}
				if (sameDimensions) {
					return (float) renderVolume.getVoxelValueAtIndexTemp(locX,
							locY, locZ, true);
				} else if (isWorldMode) {
					tempCoor.setValues(locX, locY, locZ);
					volData.convertIndexToWorldCoordinate(tempCoor);
					return (float) renderVolume.getVoxelValueAtCoordinateTemp(
							tempCoor.xDbl, tempCoor.yDbl, tempCoor.zDbl,
							isOverlay, true);
				} else {
					return (float) renderVolume.getVoxelValueAtMMTemp(locX
							* xRes, locY * yRes, locZ * zRes, true,
							isOverlay);
				}
			} else {
				if (isROI || isLogical) {
					return (float) renderVolume.getVoxelValueAtMMTemp(locX
							* xRes, locY * yRes, locZ * zRes, false);
				} else {
					if (!isOverlay) {
						return (float) renderVolume.getVoxelValueAtMMTemp(locX
								* xRes, locY * yRes, locZ * zRes, true);
					} else {
						if (isWorldMode) {
							// World position for an overlay is measured from the base volume's
							// origin, with y and z running opposite to x. For example, origin (64,
							// 64, 32), unit sizes and resolutions, and point (10, 20, 5) give
							// (-54, 44, 27).
							return (float) renderVolume.getVoxelValueAtCoordinateTemp(locX * xRes
											- (origin.xInt * xSize), (origin.yInt * ySize)
											- (locY * yRes), (origin.zInt * zSize) - (locZ * zRes),
									isOverlay, true);
						} else {
							return (float) renderVolume.getVoxelValueAtMMTemp(locX
									* xRes, locY * yRes, locZ * zRes, true,
									isOverlay);
						}
					}
				}
			}
		} else {
			if (isROI || isLogical) {
				return 0;
			} else {
				if (isUseNegative) {
					return 0;
				} else {
					return (float) renderVolume.getImageMin();
				}
			}
		}
	}

	private void processOctant(TriangleData triData) {
		if (triData != null)
			runDecimation(triData);
	}

	/**
	 * Runs marching cubes over one slab and stores the mesh in allTriData before it is filled.
	 * Cell positions are centered on the grid: with 128 steps of 2 mm, xHalf is 128, so cell 0
	 * spans -128 to -126.
	 */
	private TriangleData renderOctant(int index, int threadIndex, int processId, int numProcesses) {
		TriangleData triData = new TriangleData(index);
		allTriData[index] = triData;
		MarchingCubesRenderer mcr = new MarchingCubesRenderer();

		ImageBounds octantBounds = getSectionBounds(index);
		int xMin = octantBounds.getMinX();
		int xMax = octantBounds.getMaxX();
		int yMin = octantBounds.getMinY();
		int yMax = octantBounds.getMaxY();
		int zMin = octantBounds.getMinZ();
		int zMax = octantBounds.getMaxZ();

		float xLoc, xLocPlus, yLoc, yLocPlus, zLoc, zLocPlus, xHalf = xSteps
				* xRes / 2f, yHalf = ySteps * yRes / 2f, zHalf = zSteps * zRes / 2f;

		boolean isOctantBoundary, isNearEdge, useShrinkWrap = params.isUseShrinkWrap(), useNegative = params
				.isUseNegative();
		int nearEdge = 4;
		Cube cube = new Cube();
		Point3f[] triangleGeom = null;
		TriangleVertex vert1, vert2, vert3;
		Triangle triangle;

		for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			zLoc = ctrZ * zRes - zHalf;
			zLocPlus = (ctrZ + 1) * zRes - zHalf;

			// Only thread 0 reports progress, scaled into its process's share. For example, with 4
			// processes, processId 1 and halfway through the slab, the value is 0.125 + 0.25 =
			// 0.375, reported as 38.
			if (threadIndex == 0) {
				// each process covers a consecutive share of the overall progress
				float processRatio = 1f / numProcesses;
				float progress = ((float) (ctrZ - zMin)
						/ (zMax - zMin) * processRatio)
						+ (processId * processRatio);

				setRenderProgress(Math.round(progress * 100));
			}
			for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
				yLoc = ctrY * yRes - yHalf;
				yLocPlus = (ctrY + 1) * yRes - yHalf;
				for (int ctrX = xMin; ctrX <= xMax; ctrX++) {

					xLoc = ctrX * xRes - xHalf;
					xLocPlus = (ctrX + 1) * xRes - xHalf;

					// Vertices made in a slab's first or last slice, or within 4 slices of either,
					// are flagged so the decimation and merge steps can treat seams between slabs
					// specially.
					isOctantBoundary = ctrZ == zMin || ctrZ == zMax;
					isNearEdge = Math.abs(ctrZ - zMin) < nearEdge
							|| Math.abs(ctrZ - zMax) < nearEdge;

					// Corners 0, 3, 4 and 7 form the cell's low-x face; they are sampled afresh at
					// the start of each row, while corners 1, 2, 5 and 6 are always sampled at x +
					// 1.
					if (ctrX == xMin) {
						// need to set values
						cube.values[0] = getValue(ctrX, ctrY, ctrZ + 1, useNegative);
						cube.values[3] = getValue(ctrX, ctrY, ctrZ, useNegative);
						cube.values[4] = getValue(ctrX, ctrY + 1, ctrZ + 1, useNegative);
						cube.values[7] = getValue(ctrX, ctrY + 1, ctrZ, useNegative);
						if (useShrinkWrap) {
							cube.maskValues[0] = getMaskValue(ctrX, ctrY, ctrZ + 1);
							cube.maskValues[3] = getMaskValue(ctrX, ctrY, ctrZ);
							cube.maskValues[4] = getMaskValue(ctrX, ctrY + 1, ctrZ + 1);
							cube.maskValues[7] = getMaskValue(ctrX, ctrY + 1, ctrZ);
						}

					} else {
						// only need to set the voxels going right
						cube.values[0] = cube.values[1];
						cube.values[3] = cube.values[2];
						cube.values[4] = cube.values[5];
						cube.values[7] = cube.values[6];
						if (useShrinkWrap) {
							cube.maskValues[0] = cube.maskValues[1];
							cube.maskValues[3] = cube.maskValues[2];
							cube.maskValues[4] = cube.maskValues[5];
							cube.maskValues[7] = cube.maskValues[6];
						}
					}
					// Corners 0, 1, 4 and 5 lie at z + 1, and 4 to 7 lie at y + 1; the points set
					// below follow the same corner numbering.
					cube.values[1] = getValue(ctrX + 1, ctrY, ctrZ + 1, useNegative);
					cube.values[2] = getValue(ctrX + 1, ctrY, ctrZ, useNegative);
					cube.values[5] = getValue(ctrX + 1, ctrY + 1, ctrZ + 1, useNegative);
					cube.values[6] = getValue(ctrX + 1, ctrY + 1, ctrZ, useNegative);
					if (useShrinkWrap) {
						cube.maskValues[1] = getMaskValue(ctrX + 1, ctrY, ctrZ + 1);
						cube.maskValues[2] = getMaskValue(ctrX + 1, ctrY, ctrZ);
						cube.maskValues[5] = getMaskValue(ctrX + 1, ctrY + 1, ctrZ + 1);
						cube.maskValues[6] = getMaskValue(ctrX + 1, ctrY + 1, ctrZ);
					}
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

					if (useNegative) {
						triangleGeom = mcr.polygonize(cube, -Float.MAX_VALUE, threshold, useShrinkWrap);
					} else {
						triangleGeom = mcr.polygonize(cube, threshold, useShrinkWrap);
					}
					// The polygonizer returns vertex triples, and a null first entry marks an
					// unused triple.
					if (triangleGeom != null) {

						for (int ctr = 0; ctr < triangleGeom.length; ctr += 3) {
							if (triangleGeom[ctr] != null) {

								vert1 = null;
								// Vertices are looked up by position, so triangles in the same
								// slab share one TriangleVertex at each point, which the
								// per-vertex plane averaging in createData relies on. The stored
								// vertex keeps its own copy of the point.
								if (triData.containsVertex(triangleGeom[ctr])) {
									vert1 = triData.getVertex(triangleGeom[ctr]);
								} else {
									vert1 = new TriangleVertex(new Point3f(
											triangleGeom[ctr]));
									triData.addVertex(vert1.point, vert1);
								}
								vert2 = null;
								if (triData.containsVertex(triangleGeom[ctr + 1])) {
									vert2 = triData.getVertex(triangleGeom[ctr + 1]);
								} else {
									vert2 = new TriangleVertex(new Point3f(
											triangleGeom[ctr + 1]));
									triData.addVertex(vert2.point, vert2);
								}
								vert3 = null;
								if (triData.containsVertex(triangleGeom[ctr + 2])) {
									vert3 = triData.getVertex(triangleGeom[ctr + 2]);
								} else {
									vert3 = new TriangleVertex(new Point3f(
											triangleGeom[ctr + 2]));
									triData.addVertex(vert3.point, vert3);
								}
								triangle = new Triangle(vert1, vert2, vert3);
								vert1.setOctantBoundary(isOctantBoundary);
								vert2.setOctantBoundary(isOctantBoundary);
								vert3.setOctantBoundary(isOctantBoundary);
								vert1.setNearOctantEdge(isNearEdge);
								vert2.setNearOctantEdge(isNearEdge);
								vert3.setNearOctantEdge(isNearEdge);
								triData.addTriangle(triangle);
								vert1.addTriangle(triangle);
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

	/**
	 * Runs one decimation pass per smoothing iteration, passing the iteration number; a count of 0
	 * leaves the mesh as marching cubes produced it.
	 */
	private void runDecimation(TriangleData data) {
		for (int ctr = 0; ctr < params.getNumSmoothingIterations(); ctr++) {
			data.decimate(params.getFeatureError(),
					params.convertFeatureAngle(), averageVoxelSize, ctr);
		}
	}

	/**
	 * Progress from 95 on switches the meter to indeterminate, because the last part of the build
	 * has no measured progress.
	 */
	private synchronized void setRenderProgress(final int val) {
		if (progressBar != null) {
			SwingWidgetUtilities.invokeLaterSafely(new Runnable() {

				@Override
				public void run() {

					if (val >= 95) {
						progressBar.setIndeterminateMode(true);
					} else {
						progressBar.setValue(val);
					}
				}
			});
		}
	}

	/**
	 * building must be true before the builder starts, because process only renders slabs while it
	 * is set. A new meter is made only when an earlier step already created one, so builds without
	 * a viewer meter stay silent.
	 */
	private void startRender() {

		building = true;

		allTriData = new TriangleData[8];
		composite = new CompositeSurface(OVERLAP, name);

		// add progress bar
		if (progressBar != null) {
			progressBar = viewer.makeProgressMeter();
			progressBar.setDescription("Building Surface");
			progressBar.start(0, 0, 101, true);
		}

		OctantBuilder builder = new OctantBuilder(this, false);
		// With sameThread set, the builder runs synchronously, so the composite is complete when
		// doNext returns it.
		builder.setSync(sameThread);
		builder.start();
	}

	public boolean isSameThread() {
		return sameThread;
	}

	public void setSameThread(boolean sameThread) {
		this.sameThread = sameThread;
	}	
}
