package edu.garsalio.ric.mango.viewersurface.operations.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.screen.SurfaceOverlay;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.nio.FloatBuffer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 *
 * Surface scalar builder. For each part of the surface, this iterates through 
 * the points and calculates the scalar value of the point, 
 * sampling the overlay volume along the surface normal and keeping 
 * the value with the largest magnitude.
 * 
 */
public class SurfaceScalarsBuilder implements OctantRunner
{
	// hold the listener that will handle completion of the building
	private SurfaceScalarsBuilderListener listener;
	// the distance along the normal to test
	private double distance;
	// the step size along each normal for testing
	private double stepSize;

	// volume, surface, position, viewer
	private final CompositeSurface data;
	private final SliceViewer viewer;
	private final SurfaceOverlay surfaceOverlay;
	private final SurfacePosition position;
	
	// volume whose dimensions place the surface points in image space
	private final Volume baseVolume;
	
	// transform flags
	private final boolean hasImageTransform;
	private final boolean hasWorldTransform;

	/**
	 * Multiplies the average voxel size to give the default search distance along the normal.
	 */
	public static final int DISTANCE_MULTIPLIER = 3;

	/**
	 * default distance to test surface (3 * average voxel size)
	 */
	public static double getDistanceDefault( SurfaceViewer render )
	{
		VoxelDimensions vd = render.getViewer().getVoxelDimensions();
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();
		// For example, voxel sizes 1, 1 and 2 average 1.333, so the distance is 4.0 and the
		// default step is 0.667.
		double averageSize = ( xSize + ySize + zSize )/3;
		
		return averageSize * DISTANCE_MULTIPLIER;
	}


	/**
	 * default step from the surface (average voxel size/2)
	 */
	public static double getStepSizeDefault( SurfaceViewer render )
	{
		VoxelDimensions vd = render.getViewer().getVoxelDimensions();
		double xSize = vd.getXSize();
		double ySize = vd.getYSize();
		double zSize = vd.getZSize();
		double averageSize = ( xSize + ySize + zSize )/3;
		
		return averageSize/2;
	}
        

	/**
	 *
	 * @param viewer viewer that's involved
	 * @param position position viewer for transforms
	 * @param data composite surface parts for processing
	 */
	public SurfaceScalarsBuilder( SliceViewer viewer, SurfacePosition position, CompositeSurface data, Volume baseVolume, SurfaceOverlay surfaceOverlay )
	{
		this.viewer = viewer;
		this.position = position;
		this.data = data;
		this.baseVolume = baseVolume;
		this.surfaceOverlay = surfaceOverlay;
		
		// Using ^ true negates the value. The image transform is applied only when it is not the
		// identity and the surface is the base one or uses transforms.
		hasImageTransform = position.isImageTransformIdentity() ^ true && ( data.isBaseSurface() || data.isUseTransform() );
		// Only non-base surfaces that have a world transform get one applied.
		hasWorldTransform = data.isBaseSurface() ^ true && data.getWorldTransform() != null;
	}

	public void buildScalars( SurfaceScalarsBuilderListener listener, double distance, double stepSize )
	{
		// hold the args for convenience later
		this.distance = distance;
		this.stepSize = stepSize;
		this.listener = listener;
		
		// A single part runs on its own thread. More parts are handed to OctantBuilder.
		if ( data.getNumParts() == 1 )
		{
			//single part, processed on one worker thread
			doSingleProcess();
		}
		else
		{
			OctantBuilder builder = new OctantBuilder(this, true);
			builder.start();
		}
	}

	@Override
	public void finishProcess(boolean sync)
	{
		// Handles the last part, then clears the building flag and notifies the listener.
		doProcess(data.getNumParts() - 1);
		finishUp();
	}

	@Override
	public void process(int numProcesses, int threadIndex, int ctr, int ctrPart)
	{
		doProcess(ctrPart);
	}

	@Override
	public boolean testProcess()
	{
		// Refuses to start while a build is in progress. Setting the flag also makes
		// SurfaceColorUpdater skip this overlay until finishUp.
		synchronized (surfaceOverlay) {
			if (surfaceOverlay.isBuilding()) {
				return false;
			}
			
			surfaceOverlay.setBuilding(true);
		}
		return true;
	}
	
	private void doProcess(int ctrPart)
	{
		// temp variables for better scope/performance
		Volume volume = surfaceOverlay.getOverlay().getVolume();
		// short cut variables for tests.
		// viewing in world?
		boolean isWorldMode = viewer.getMango().getToolBox().isWorldMode();
		
		// optimization, avoid gc, one per thread
		Vector3d tempNormal = new Vector3d();
		Point3d tempVertex = new Point3d();
		Coordinate tempCoordinate = new Coordinate();
		double [] transformedCoords = new double[3];
		
		FloatBuffer points = data.getPointsBuffer(ctrPart);
		FloatBuffer normals = data.getNormalsBuffer(ctrPart);

		// one point is three floats (x, y, z)
		int numPointValues = points.capacity();
		// For example, capacity 300 holds 100 points.
		int numPoints = numPointValues/3;

		double[][] worldTransform  = null;
		if (hasWorldTransform){
			double[] matArraySingle = data.getWorldTransform();
			worldTransform = new double[4][4];
			for(int ctrOut = 0; ctrOut < 4; ctrOut++){
				for(int ctrIn = 0; ctrIn < 4; ctrIn++){
					// The 16 values are read row by row into a 4x4 matrix.
					worldTransform[ctrOut][ctrIn] = matArraySingle[ctrOut*4+ctrIn];
				}
			}
			
		}
		
		// Attached before it is filled. The building flag keeps readers away until it is complete.
		FloatBuffer scalars = Buffers.newDirectFloatBuffer(numPoints);
		surfaceOverlay.setScalars(scalars, ctrPart);
		
		double xLoc, yLoc, zLoc;

		//store values for efficiency and to maintain consistency between base surface and getting voxel values
		int xDim = baseVolume.getXDim();
		int yDim = baseVolume.getYDim();
		int zDim = baseVolume.getZDim();
		float xSize = (float)baseVolume.getXSize();
		float ySize = (float)baseVolume.getYSize();
		float zSize = (float)baseVolume.getZSize();
		// Half the volume extent in mm, e.g. 256 voxels of 1.0 give 128. It shifts origin-centered
		// surface points into volume space.
		float xHalf = (xDim * xSize)/2.0f;
		float yHalf = (yDim * ySize)/2.0f;
		float zHalf = (zDim * zSize)/2.0f;
		
		surfaceOverlay.setAlpha(surfaceOverlay.getOverlay().getLookupTableManager().getAlpha());
		
		VolumeData volData = new VolumeData(viewer);
		
		// for each point, get the value using the normal and put it in the scalars buffer
		for ( int ctr = 0; ctr < numPointValues; ctr = ctr + 3 )
		{
			xLoc = points.get(ctr);
			yLoc = points.get(ctr + 1);
			zLoc = points.get(ctr + 2);
			
			// The world transform is applied before the image transform. Swapping them changes the
			// result.
			if (hasWorldTransform){
				SurfacePosition.applyTransform(worldTransform, xLoc,yLoc,zLoc, transformedCoords);
				xLoc = transformedCoords[0];
				yLoc = transformedCoords[1];
				zLoc = transformedCoords[2];
			}
			
			if (hasImageTransform){
				position.applyImageTransform(xLoc,yLoc,zLoc, transformedCoords);
				xLoc = transformedCoords[0];
				yLoc = transformedCoords[1];
				zLoc = transformedCoords[2];
			}
			
			//shift from centered scene coordinates to volume coordinates
			xLoc = xLoc + xHalf;
			yLoc = yLoc + yHalf;
			zLoc = zLoc + zHalf;
            
			// Millimetres are divided back to voxel indices, then converted to world coordinates
			// for sampling.
			if (isWorldMode) {
			    //convert back to the index
                xLoc /= xSize;
                yLoc /= ySize;
                zLoc /= zSize;
		    
                tempCoordinate.setValues(xLoc, yLoc, zLoc);
                
                volData.convertIndexToWorldCoordinate(tempCoordinate);
            } else {
                tempCoordinate.setValues(xLoc, yLoc, zLoc);
            }
			
			// x and z are flipped and y is kept. Changing these signs reverses the sampling
			// direction on those axes.
			double xNorm = normals.get(ctr) * -1;
			double yNorm = normals.get(ctr + 1);
			double zNorm = normals.get(ctr + 2) * -1;
			
			// optimization, avoids garbage collection
			tempVertex.set( tempCoordinate.xDbl, tempCoordinate.yDbl, tempCoordinate.zDbl );
			
			tempNormal.set( xNorm, yNorm, zNorm );
			
			float value = getScalar(volume, tempVertex, tempNormal, distance, stepSize, volume.getCurrentTimepoint(), isWorldMode, true);
			
			// Relative put, so scalar n belongs to point n.
			scalars.put(value);
		}
    }

	
	private void doSingleProcess()
	{
		Thread workThread = new Thread( new Runnable() {
			@Override
			public void run()
			{
				// must call back on success.
				// guarded by surfaceOverlay.isBuilding()
				if (testProcess()) {
					viewer.startIndeterminateProgressBar();
					doProcess(0);
					finishUp();
					viewer.endIndeterminateProgressBar();
				}
			}
		}, "SurfaceScalarsBuilder.doSingleProcess() Thread" );

		workThread.start();
	}
	private void finishUp()
	{
		// Cleared before notifying, so the listener can recolor with the finished scalars.
		surfaceOverlay.setBuilding(false);
		
		// indicate completion
		listener.scalarBuildFinished(data);
	}

	/**
	 *
	 * @param volume the volume
	 * @param vertex the vertex
	 * @param normal the normal
	 * @param distance the distance
	 * @param step the step
	 *
	 * @return the scalar value
	 */
	private float getScalar(Volume volume, Point3d vertex, Vector3d normal, double distance, double step, int timepoint, boolean isWorldMode, boolean useTransform)
	{
	    // Float.MIN_VALUE marks a point with no usable sample. SurfaceColorUpdater leaves such
	    // points uncolored.
	    double max = Float.MIN_VALUE;

	    // At least one sample. For example, distance 3.0 and step 0.5 give 6 steps: samples at 0
	    // to 2.5 forward and -0.5 to -2.5 backward. The full distance itself is never sampled.
	    int totalSteps = Math.max(1, (int)(distance / step ));
        
	    // test the normal from the surface to the given distance for the
	    // value with the largest magnitude.

	    // get the positive direction first, including 0.
	    for (int ctr = 0; ctr < totalSteps; ctr++)
	    {
	    	double currentDistance = step * ctr;
	    	double current = 0;
	    	if (isWorldMode) {
	    		current = volume.getVoxelValueAtCoordinate(vertex.x + (normal.x * currentDistance), 
	    												vertex.y + (normal.y * currentDistance), 
	    												vertex.z + (normal.z * currentDistance), timepoint, useTransform, true);
	    	} else {
	    		current = volume.getVoxelValueAtMM(vertex.x + (normal.x * currentDistance), vertex.y + (normal.y * currentDistance), vertex.z + (normal.z * currentDistance), timepoint, useTransform, true);
	    	}
	        
	        if (!Double.isNaN(current)) {
	        	// A strict comparison keeps the earlier sample on ties. The sign of the
	        	// largest-magnitude value is preserved.
	        	if(Math.abs(current) > Math.abs(max)){
	                max = current;
	            }
	        } else {
	        	// NaN counts as Float.MIN_VALUE, so it wins only while nothing larger has been
	        	// seen.
	        	current = Float.MIN_VALUE;
	        	
	        	if(Math.abs(current) > Math.abs(max)){
	                max = current;
	            }
	        }
	    }

	    // then test the opposite direction, skipping 0.
	    for (int ctr = 1; ctr < totalSteps; ctr++)
	    {
	    	double currentDistance = step * ctr * -1;
	    	double current = 0;
	    	if (isWorldMode) {
	    		current = volume.getVoxelValueAtCoordinate(vertex.x + (normal.x * currentDistance), 
	    												vertex.y + (normal.y * currentDistance), 
	    												vertex.z + (normal.z * currentDistance), timepoint, useTransform, true);
	    	} else {
	    		current = volume.getVoxelValueAtMM(vertex.x + (normal.x * currentDistance), vertex.y + (normal.y * currentDistance), vertex.z + (normal.z * currentDistance), timepoint, useTransform, true);
	    	}

	        if (!Double.isNaN(current)) {
	        	if (Math.abs(current) > Math.abs(max)) {
	                max = current;
	            }
	        } else {
	        	current = Float.MIN_VALUE;
	        	
	        	if(Math.abs(current) > Math.abs(max)){
	                max = current;
	            }
	        }
	    }

	    return (float) max;
	}
	

}
