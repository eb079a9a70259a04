/*
 * Renders a set of rotating intensity projections of the viewer's base volume. project splits the
 * angles from 0 up to 180 degrees among up to eight ProjectionThread workers. Each worker rotates
 * its own sampling transform about the volume center, casts rays along one axis through a
 * resampled grid, and reduces every ray to one value with a RankSearch statistic. Workers hand
 * each finished image to the synchronized addProjection, which tracks progress and the global
 * extremes. Once every slot is filled, addProjection packages the images into ProjectionData for
 * the listener.
 */
package edu.garsalio.ric.mango.viewerprojection.operations.building;

import Jama.Matrix;

import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionData;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.RankSearch;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;

import java.util.List;
import java.util.Vector;

public class ProjectionBuilder 
{
	private ProgressBar progressBar;
	
	private ProjectionBuilderListener listener;
	
	private final VolumeManager viewer;
	
	/**
	 * Running extremes across all delivered projections; they start at the opposite limits so the
	 * first delivery replaces them.
	 */
	private float minVal;
	private float maxVal;
	/**
	 * One image per projection index, null until its worker delivers it; the count of non-null
	 * slots also serves as the completion counter.
	 */
	private float[][] allProjections;
	private int numProjections;
	
	private final BuildProjectionParameters params;
	
	/**
	 * Sampling step in mm along each axis of the resampled grid, copied from the requested
	 * resolution.
	 */
	private final double xSize;
	private final double ySize;
	private final double zSize;
	/**
	 * Resampled grid size per axis; each ray takes this many samples along its axis, and the image
	 * uses the other two counts.
	 */
	private final int xDim;
	private final int yDim;
	private final int zDim;
	
	/**
	 * Smoothness indices below this value switch global interpolation to nearest neighbour for the
	 * whole build.
	 */
	public static final int SMOOTHNESS_THRESHOLD = 3;
	/**
	 * Angle step in degrees per smoothness index: index 0 gives 20-degree steps (9 projections),
	 * index 4 gives 1-degree steps (180 projections).
	 */
	public static final List<Integer> FRAME_INCREMENTS = CollectionUtilities.immutable(
		new Integer[] {20, 10, 5, 2, 1});
	
	/**
	 * Worker that renders a contiguous range of projection angles with its own matrix buffers, so
	 * threads share only the volume and the builder.
	 */
	class ProjectionThread extends Thread
	{
		private final ProjectionBuilder builder;
		
		private final ImageTransform imageTrans;
		/**
		 * Diagonal scale of 1/voxel size per axis, used to conjugate the final transform before
		 * handing it to the volume.
		 */
		private final Matrix sizeThis;
		
		private final int start;
		private final int end;
		private final int increment;
		
		private final double[][] transform;
		private final double[][] rotation;
		private final double[][] tempTrans;
		private final double[][] tempTrans2;
		private final double[][] center;
		private final double[][] centerInverse;
		private final double[][] imageTransform;
		
		protected ProjectionThread(ProjectionBuilder builder, int start, int end, int increment)
		{
			this.builder = builder;
			
			// Slot indices become angles in degrees here, and ctr / increment later maps an angle
			// back to its slot; for example, slot 5 at increment 5 is 25 degrees.
			this.start = start * increment;
			this.end = end * increment;
			this.increment = increment;
			
			this.transform = new double[4][4];
			this.rotation = new double[4][4];
			this.tempTrans = new double[4][4];
			this.tempTrans2 = new double[4][4];
			this.center = new double[4][4];
			this.centerInverse = new double[4][4];
			
			Volume vol = (Volume) viewer.getBaseVolume();
			
			double[][] sizeThisArray = new double[4][4];
			sizeThisArray[0][0] = 1.0 / vol.getXSize();
			sizeThisArray[1][1] = 1.0 / vol.getYSize();
			sizeThisArray[2][2] = 1.0 / vol.getZSize();
			sizeThisArray[3][3] = 1.0;
			
			this.sizeThis = new Matrix(sizeThisArray);
			
			// The center translations must exist before any rotation is composed. The identity set
			// by clearTransforms keeps every rotation entry that transform() does not write valid.
			updateCenterTransforms();
			clearTransforms();
			
			// Inverse of the volume's index image transform for argument 0, appended after the
			// centered rotation in every update.
			imageTransform = new Matrix(((Volume)viewer.getBaseVolume()).getIndexImageTransform(0).getMatrixCopy()).inverse().getArray();
			
			// Created from the identity transform; transform() then updates this same object in
			// place for each angle.
			imageTrans = ((Volume)viewer.getBaseVolume()).createTransform(new Matrix(transform));
		}
		
		@Override
		public void run()
		{
			doRun();
		}
		
		public void doRun()
		{
			Volume vol = (Volume) viewer.getBaseVolume();
			
			// Extremes accumulate over all angles this thread renders, not per image;
			// addProjection keeps only the global ones.
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			
			// Plane 2 casts rays along x into zDim rows of yDim columns, rotating about z or y;
			// any other axis value makes no transform call for the angle.
			if(params.planeOfProjection == 2)
			{
				for(int ctr = this.start; ctr < this.end; ctr += this.increment)
				{
					if(params.axisOfRotation == 2)
					{
						transform(false, false, true, ctr);
					}
					else if(params.axisOfRotation == 1)
					{
						transform(false, true, false, ctr);
					}
					
					// Fresh arrays per angle because the builder keeps each image; the ray buffer
					// holds one sample per x step.
					float[] data = new float[zDim*yDim];
					float[] current = new float[xDim];
					
					for(int ctrY = 0; ctrY < zDim; ctrY++)
					{
						int rowIndex = ctrY*yDim;
						
						for(int ctrX = 0; ctrX < yDim; ctrX++)
						{
							int index = rowIndex+ctrX;
							
							for(int ctrSlice = 0; ctrSlice < xDim; ctrSlice++)
							{
								// Samples at mm positions on the resampled grid through the
								// rotated transform, at the volume's current timepoint.
								current[ctrSlice] = (float) vol.getVoxelValueAtMM(ctrSlice*xSize, ctrX*ySize, 
										ctrY*zSize, vol.getCurrentTimepoint(), imageTrans);
							}
							
							// Reduces the ray with the selected rank statistic; any other rankType
							// leaves the pixel at 0.
							if(params.rankType == 0)
							{
								data[index] = RankSearch.searchMax(current);
							}
							else if(params.rankType == 1)
							{
								data[index] = RankSearch.sortAndSearchMedian(current);
							}
							else if(params.rankType == 2)
							{
								data[index] = RankSearch.searchMinNonZero(current);
							}
							
							// Zero pixels are left out of the minimum so empty background does not
							// pin it to 0, while the maximum takes every value.
							if(data[index] != 0.0f && data[index] < min)
							{
								min = data[index];
							}
							
							if(data[index] > max)
							{
								max = data[index];
							}
						}
					}
					
					// Slot index from the angle; for example, 40 degrees at increment 5 goes to
					// slot 8.
					builder.addProjection(data, min, max, ctr / this.increment);
				}
			}
			else if(params.planeOfProjection == 1)
			{
				// Plane 1 casts rays along y into zDim rows of xDim columns, rotating about z or
				// x.
				for(int ctr = start; ctr < end; ctr += increment)
				{	
					if(params.axisOfRotation == 2)
					{
						transform(false, false, true, ctr);
					}
					else if(params.axisOfRotation == 0)
					{
						transform(true, false, false, ctr);
					}
					
					float[] data = new float[zDim*xDim];
					float[] current = new float[yDim];
					
					for(int ctrY = 0; ctrY < zDim; ctrY++)
					{
						int rowIndex = ctrY*xDim;
						
						for(int ctrX = 0; ctrX < xDim; ctrX++)
						{
							int index = rowIndex+ctrX;
							
							for(int ctrSlice = 0; ctrSlice < yDim; ctrSlice++)
							{
								current[ctrSlice] = (float) vol.getVoxelValueAtMM(ctrX*xSize, ctrSlice*ySize, 
										ctrY*zSize, vol.getCurrentTimepoint(), imageTrans);
							}
							
							if(params.rankType == 0)
							{
								data[index] = RankSearch.searchMax(current);
							}
							else if(params.rankType == 1)
							{
								data[index] = RankSearch.sortAndSearchMedian(current);
							}
							else if(params.rankType == 2)
							{
								data[index] = RankSearch.searchMinNonZero(current);
							}
							
							if(data[index] != 0.0f && data[index] < min)
							{
								min = data[index];
							}
							
							if(data[index] > max)
							{
								max = data[index];
							}
						}
					}
					
					builder.addProjection(data, min, max, ctr / this.increment);
				}
			}
			else if(params.planeOfProjection == 0)
			{
				// Plane 0 casts rays along z into yDim rows of xDim columns, rotating about x or
				// y.
				for(int ctr = start; ctr < end; ctr += increment)
				{				
					if(params.axisOfRotation == 0)
					{
						transform(true, false, false, ctr);
					}
					else if(params.axisOfRotation == 1)
					{
						transform(false, true, false, ctr);
					}
	
					float[] data = new float[xDim*yDim];
					float[] current = new float[zDim];
	
					for(int ctrY = 0; ctrY < yDim; ctrY++)
					{
						int rowIndex = ctrY * xDim;
	
						for(int ctrX = 0; ctrX < xDim; ctrX++)
						{
							int index = rowIndex+ctrX;
							
							for(int ctrSlice = 0; ctrSlice < zDim; ctrSlice++)
							{
								current[ctrSlice] = (float) vol.getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, 
										ctrSlice*zSize, vol.getCurrentTimepoint(), imageTrans);
							}
	
							if(params.rankType == 0)
							{
								data[index] = RankSearch.searchMax(current);
							}
							else if(params.rankType == 1)
							{
								data[index] = RankSearch.sortAndSearchMedian(current);
							}
							else if(params.rankType == 2)
							{
								data[index] = RankSearch.searchMinNonZero(current);
							}
							
							if(data[index] != 0.0f && data[index] < min)
							{
								min = data[index];
							}
							
							if(data[index] > max)
							{
								max = data[index];
							}
						}
					}
	
					builder.addProjection(data, min, max, ctr / this.increment);
				}
			}
		}
		
		/**
		 * Resets both the rotation and the composite transform to identity.
		 */
		private void clearTransforms()
		{
			for(int ctrOut = 0; ctrOut < 4; ctrOut++)
			{
				for(int ctrIn = 0; ctrIn < 4; ctrIn++)
				{
					if(ctrOut == ctrIn)
					{
						rotation[ctrOut][ctrIn] = transform[ctrOut][ctrIn] = 1.0;
					}
					else
					{
						rotation[ctrOut][ctrIn] = transform[ctrOut][ctrIn] = 0.0;
					}
				}
			}
		}
		
		/**
		 * Writes the rotation block for the chosen axis, then composes centerInverse × rotation ×
		 * center × imageTransform, so the volume turns about its middle voxel rather than the
		 * origin. Only the four entries of the chosen plane are written, which relies on the rest
		 * still holding identity values.
		 */
		private void transform(boolean rotX, boolean rotY, boolean rotZ, int degrees)
		{
			if(rotX)
			{
				// Degrees to radians; for example, 90 gives cos 0 and sin 1.
				double theta = degrees*Math.PI/180.0;
				double cosTheta = Math.cos(theta);
				double sinTheta = Math.sin(theta);

				rotation[1][1] = cosTheta;
				rotation[1][2] = sinTheta;
				rotation[2][1] = -1.0 *sinTheta;
				rotation[2][2] = cosTheta;
			}
			if(rotY)
			{
				double theta = degrees*Math.PI/180.0;
				double cosTheta = Math.cos(theta);
				double sinTheta = Math.sin(theta);

				rotation[0][0] = cosTheta;
				rotation[0][2] = -1.0 * sinTheta;
				rotation[2][0] = sinTheta;
				rotation[2][2] = cosTheta;
			}
			if(rotZ)
			{
				double theta = degrees*Math.PI/180.0;
				double cosTheta = Math.cos(theta);
				double sinTheta = Math.sin(theta);

				rotation[0][0] = cosTheta;
				rotation[0][1] = sinTheta;
				rotation[1][0] = -1.0 * sinTheta;
				rotation[1][1] = cosTheta;
			}
			
			//rotate about the volume center
			for(int ctrOut = 0; ctrOut < 4; ctrOut++)
			{
				for(int ctrIn = 0; ctrIn < 4; ctrIn++)
				{
					tempTrans[ctrOut][ctrIn] = centerInverse[ctrOut][0] * rotation[0][ctrIn] + 
						centerInverse[ctrOut][1] * rotation[1][ctrIn] + 
						centerInverse[ctrOut][2] * rotation[2][ctrIn] + 
						centerInverse[ctrOut][3] * rotation[3][ctrIn];
				}
			}
			for(int ctrOut = 0; ctrOut < 4; ctrOut++)
			{
				for(int ctrIn = 0; ctrIn < 4; ctrIn++)
				{
					tempTrans2[ctrOut][ctrIn] = tempTrans[ctrOut][0] * center[0][ctrIn] + 
						tempTrans[ctrOut][1] * center[1][ctrIn] + 
						tempTrans[ctrOut][2] * center[2][ctrIn] + 
						tempTrans[ctrOut][3] * center[3][ctrIn];
				}
			}
			//apply the inverse image transform
			for(int ctrOut = 0; ctrOut < 4; ctrOut++)
			{
				for(int ctrIn = 0; ctrIn < 4; ctrIn++)
				{
					transform[ctrOut][ctrIn] = tempTrans2[ctrOut][0] * imageTransform[0][ctrIn] + 
						tempTrans2[ctrOut][1] * imageTransform[1][ctrIn] + 
						tempTrans2[ctrOut][2] * imageTransform[2][ctrIn] + 
						tempTrans2[ctrOut][3] * imageTransform[3][ctrIn];
				}
			}
			
			// Inverts the composite and conjugates it by the voxel-size scale, S × T⁻¹ × S⁻¹,
			// before imageTrans is updated in place.
			double[][] array = sizeThis.times(new Matrix(transform).inverse()).times(sizeThis.inverse()).getArrayCopy();
			
			imageTrans.updateTransform(array);
		}
		
		/**
		 * Uses the original volume's voxel counts and sizes, not the resampled grid. Integer
		 * division places the center at half the count; for example, 181 slices of 1 mm put it at
		 * 90 mm.
		 */
		private void updateCenterTransforms() 
		{
			Volume vol = (Volume) viewer.getBaseVolume();
			int xDim = vol.getXDim();
			int yDim = vol.getYDim();
			int zDim = vol.getZDim();
			double xSize = vol.getXSize();
			double ySize = vol.getYSize();
			double zSize = vol.getZSize();
			
			int axialPos = zDim/2;
			int coronalPos = yDim/2;
			int sagittalPos = xDim/2;
			
			//translation moving the volume center to the origin
			center[0][0] = center[1][1] = center[2][2] = center[3][3] = 1.0;
			center[0][3] = -1 * sagittalPos*xSize;
			center[1][3] = -1 * coronalPos*ySize;
			center[2][3] = -1 * axialPos*zSize;
			
			//translation moving the origin back to the volume center
			centerInverse[0][0] = centerInverse[1][1] = centerInverse[2][2] = centerInverse[3][3] = 1.0;
			centerInverse[0][3] = sagittalPos*xSize;
			centerInverse[1][3] = coronalPos*ySize;
			centerInverse[2][3] = axialPos*zSize;
		}
	}
	
	/**
	 * Resamples the grid to the requested spacing; for example, 256 voxels at 1 mm with resX 2
	 * give xDim 128 at 2 mm steps.
	 */
	public ProjectionBuilder(VolumeManager viewer, BuildProjectionParameters params)
	{	
		this.viewer = viewer;
		this.params = params;
		
		Volume vol = (Volume) viewer.getBaseVolume();
		
		minVal = Float.MAX_VALUE;
		maxVal = -Float.MAX_VALUE;
		
		xDim = (int) Math.round(vol.getXDim() * (vol.getXSize() / params.resX));
		yDim = (int) Math.round(vol.getYDim() * (vol.getYSize() / params.resY));
		zDim = (int) Math.round(vol.getZDim() * (vol.getZSize() / params.resZ));
		
		xSize = params.resX;
		ySize = params.resY;
		zSize = params.resZ;
	}
	
	/**
	 * The caller holds this lock until every worker is started, so worker deliveries wait until
	 * project returns. With sameThread, each worker runs inline, and Java's reentrant locking lets
	 * addProjection proceed.
	 */
	public synchronized void project(ProgressBar progressBar, ProjectionBuilderListener listener, boolean sameThread)
	{
		this.progressBar = progressBar;
		this.listener = listener;
		
		// Nearest neighbour stays on until the last projection arrives, when addProjection turns
		// it off.
		if(params.smoothness < SMOOTHNESS_THRESHOLD)
		{
			Transform.setGlobalNearestNeighborState(true);
		}
		
		// A smoothness outside 0..4 makes List.get throw IndexOutOfBoundsException.
		int increment = FRAME_INCREMENTS.get(params.smoothness);
		
		// Angles cover 0 up to but excluding 180 degrees.
		this.numProjections = 180/increment;
		allProjections = new float[numProjections][];

		int numProcessorsTotal = Platform.PROCESSOR_COUNT;
		int maxThreads = 8;
		
		int numProcessors = Math.min(numProcessorsTotal, maxThreads);
		
		// Even split, with the remainder given one each to the first threads; for example, 36
		// projections over 8 threads give 5,5,5,5,4,4,4,4, covering slots 0 to 35.
		int numProcessesPerThread = numProjections / numProcessors;
		int numProcessesPerThreadRemainder = numProjections % numProcessors;
		
		// progressBar and listener may be null; both are checked before use.
		if(progressBar != null)
		{
			progressBar.init(0, 0, numProjections);
			progressBar.setForceStart();
		}
		
		int projectionIndex = 0;
		for(int ctr = 0; ctr < numProcessors; ctr++)
		{
			int start = projectionIndex;
			int end = projectionIndex+numProcessesPerThread;
			
			if(numProcessesPerThreadRemainder > 0)
			{
				end++;
				numProcessesPerThreadRemainder--;
			}
			
			ProjectionThread workThread = new ProjectionThread(this, start, end, increment);
			
			if(sameThread)
			{
				workThread.doRun();
			}
			else
			{
				workThread.start();
			}
			
			// The next range starts where this one ended, so ranges never overlap and together
			// cover every slot.
			projectionIndex = end;
		}
	}
	
	protected BuildProjectionParameters getParams()
	{
		return params;
	}
	
	/**
	 * Runs on worker threads or inline. Storing by index makes arrival order irrelevant.
	 */
	private synchronized void addProjection(float[] projection, float min, float max, int index)
	{
		allProjections[index] = projection;
		
		// Recounts filled slots on each call rather than keeping a counter.
		int numCompleted = 0;
		for(float[] allProjection : allProjections)
		{
			if(allProjection != null)
			{
				numCompleted++;
			}
		}
		
		if(progressBar != null)
		{
			progressBar.setValue(numCompleted);
		}
		
		if(min < minVal)
		{
			minVal = min;
		}
		
		if(max > maxVal)
		{
			maxVal = max;
		}
		
		// Only the delivery that fills the last slot builds the result, so the listener fires once
		// per project call, on the thread that delivered last.
		if(numCompleted == numProjections)
		{
			ProjectionData pd = new ProjectionData();
			
			Vector<float[]> allProjectionsVec = new Vector<float[]>();
			
			// Copies in slot order, so the vector's order follows increasing angle.
			for(float[] allProjection : allProjections)
			{
				allProjectionsVec.add(allProjection);
			}
			
			pd.setData(allProjectionsVec);
			pd.setMax(maxVal);
			pd.setMin(minVal);
			
			// Clears the global nearest-neighbour state whether or not project set it.
			Transform.setGlobalNearestNeighborState(false);
			
			if(listener != null)
			{
				listener.projectionsCompleted(pd, params);
			}
		}
	}
}
