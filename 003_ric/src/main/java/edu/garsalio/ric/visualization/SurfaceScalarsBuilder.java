/*
 * Computes one scalar per surface-mesh vertex by sampling a volume near that vertex, and fills a
 * SurfaceOverlay with the results on a background thread. The constructor captures the surface
 * data, the base and screen volumes, an optional existing overlay, an optional transform and the
 * display-mode flags. buildScalars maps each vertex into image or world coordinates and flips its
 * normal to match. getScalar then walks along the normal in both directions and keeps the
 * strongest sample. When every vertex is done, the overlay's building flag is cleared and the
 * listener receives the filled overlay.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class SurfaceScalarsBuilder
{
	private SurfaceRender render;
	private MangoSurfaceViewer viewer;
	private SurfaceData data;
	
	private Volume baseVolume;
	private Volume volume;
	
	private ScreenVolume screenVolume;
	/**
	 * Overlay being refilled. When it is null on entry, buildScalars creates one and stores it
	 * here, so a second call on the same builder reuses it. When it is present it is also the lock
	 * guarding its isBuilding flag.
	 */
	private SurfaceOverlay surfaceOverlay;
	
	/**
	 * Optional transform applied to each vertex before coordinate mapping; null skips that step.
	 */
	private Transform3D transform;
	
	// Variables used by buildScalars
	private Vector3d normal;
	/**
	 * Reused for every vertex to hold the mapped position and the flipped normal passed to
	 * getScalar.
	 */
	private Point3d vertex;
	private Coordinate coor;
	
	/**
	 * Read once in the constructor, so a mode change made after construction does not affect
	 * builds from this instance.
	 */
	private boolean isWorldMode;
	private boolean isWorldTransformMode;
	private boolean isIndexTransformMode;
	
	/**
	 * Running extremes, updated for each vertex in buildScalars and never reset, so repeated
	 * builds on one instance accumulate them.
	 */
	private float scalarMax;
	private float scalarMin;
	
	public SurfaceScalarsBuilder(SurfaceRender aRender, SurfaceData aData, Volume aBase, ScreenVolume aVolume, SurfaceOverlay so, Transform3D xform)
	{
		render = aRender;
		viewer = render.getViewer();
		data = aData;
		baseVolume = aBase;
		screenVolume = aVolume;
		volume = screenVolume.getVolume();
		surfaceOverlay = so;
		transform = xform;
		
		normal = new Vector3d();
		vertex = new Point3d();
		
		scalarMax = Float.MIN_VALUE;
		scalarMin = Float.MAX_VALUE;
		
		coor = new Coordinate();
		
		isWorldMode = viewer.getMangoExecutive().getToolBox().isWorldMode();
		isWorldTransformMode = screenVolume.isWorldTransformMode();
		isIndexTransformMode = screenVolume.isIndexTransformMode();
	}
	
	/**
	 * Returns at once. The work runs on a new thread, and finishedBuildingSurfaceOverlay is called
	 * on that thread after success. distance is how far to search along each normal, stepSize is
	 * the spacing between samples, and brightness is passed to the overlay.
	 */
	public void buildScalars(final SurfaceScalarsBuilderListener listener, final float distance, final float stepSize, final float brightness)
	{
		Thread workThread = new Thread(new Runnable()
		{
			public void run()
			{
				ProgressBar pb = null;
				if(surfaceOverlay!=null)
				{
					// The test and the set of isBuilding happen under the overlay's lock, so a
					// second build on the same overlay returns without work while one is running.
					// A new overlay has no such guard.
					synchronized(surfaceOverlay)
					{
						if(surfaceOverlay.isBuilding)
							return; // don't try to build twice at the same time
						
						surfaceOverlay.isBuilding = true;
					}
				}

				try
				{
					int xDim = baseVolume.getXDim();
					int yDim = baseVolume.getYDim();
					int zDim = baseVolume.getZDim();
					
					float xSize = (float)baseVolume.getXSize();
					float ySize = (float)baseVolume.getYSize();
					float zSize = (float)baseVolume.getZSize();
					
					// Half extents in mm of the base volume, used to shift coordinates measured
					// from the volume centre to a corner origin; for example, 256 voxels of 0.9375
					// mm give xHalf 120.
					float xHalf = xDim*xSize/2;
					float yHalf = yDim*ySize/2;
					float zHalf = zDim*zSize/2;
					
					int numPointValues = data.getNumPointValues();
					// Points are stored as flat xyz triples, so 300 values give 100 points and 100
					// scalars.
					int numPoints = numPointValues/3;
					
					double xLoc;
					double yLoc;
					double zLoc;
					double xNorm;
					double yNorm;
					double zNorm;
					double xImage;
					double yImage;
					double zImage;
					
					pb = new ProgressBar((ProgressBarListener)viewer.getMangoExecutive().getToolBox(), "Updating Surface");
					pb.init(0, 0, numPointValues);
					
					float screenMin = viewer.getMangoExecutive().getToolBox().getScreenMinOf(screenVolume);
					float screenMax = viewer.getMangoExecutive().getToolBox().getScreenMaxOf(screenVolume);
					
					float value;
					
					if(surfaceOverlay!=null)
						surfaceOverlay.setBrightness(brightness);
					else
					{
						// When isJava3D_3_1() holds, scalars go into a plain float array.
						// Otherwise they go into a direct float buffer of numPoints*4 bytes (one
						// float each) in native byte order.
						if(SurfaceRender.isJava3D_3_1())
							surfaceOverlay = new SurfaceOverlay(new float[numPoints], screenVolume, screenVolume.getLookupTableManager().getName(), screenVolume.getName(), screenMin, screenMax, brightness);
						else
						{
							ByteBuffer scalarsBufferByte = ByteBuffer.allocateDirect(numPoints*4);
							scalarsBufferByte.order(ByteOrder.nativeOrder());
							
							FloatBuffer scalars = scalarsBufferByte.asFloatBuffer();
							
							surfaceOverlay = new SurfaceOverlay(scalars, screenVolume, screenVolume.getLookupTableManager().getName(), screenVolume.getName(), screenMin, screenMax, brightness);
						}
						
						surfaceOverlay.setAlpha(screenVolume.getLookupTableManager().getAlpha());
					}
					
					Point3d tempPoint1 = new Point3d();
					Point3d tempPoint2 = new Point3d();
					
					for(int ctr = 0; ctr < numPointValues; ctr+=3)
					{
						xLoc = data.getPointValue(ctr);
						yLoc = data.getPointValue(ctr+1);
						zLoc = data.getPointValue(ctr+2);
						
						if(transform != null)
						{
							tempPoint1.x = xLoc;
							tempPoint1.y = yLoc;
							tempPoint1.z = zLoc;
							
							transform.transform(tempPoint1, tempPoint2);
							
							xLoc = tempPoint2.x;
							yLoc = tempPoint2.y;
							zLoc = tempPoint2.z;
						}
						
						// x and z are negated before shifting while y is only shifted; x = 10 with
						// xHalf 120 gives 110. The normal is flipped on the same axes below.
						xImage = (-xLoc)+xHalf;
						yImage = yLoc+yHalf;
						zImage = (-zLoc)+zHalf;
						
						// In world mode the mm values are divided by voxel size to give indices
						// (110 / 0.9375 ≈ 117.33), which the viewer turns into world coordinates.
						// Otherwise the mm values are used directly.
						if(isWorldMode)
						{
							xImage /= xSize;
							yImage /= ySize;
							zImage /= zSize;
							
							coor.setValues(xImage, yImage, zImage);
							viewer.convertIndexToWorldCoordinate(coor);
						}
						else
							coor.setValues(xImage, yImage, zImage);
						
						xNorm = data.getNormalValue(ctr)*-1;
						yNorm = data.getNormalValue(ctr+1);		
						zNorm = data.getNormalValue(ctr+2)*-1;
						
						vertex.set((float)coor.xDbl, (float)coor.yDbl, (float)coor.zDbl);
						normal.set(xNorm, yNorm, zNorm);
							
						value = getScalar(vertex, normal, distance, stepSize);
						
						if(value < scalarMin)
							scalarMin = value;
						if(value > scalarMax)
							scalarMax = value;
						
						// ctr/3 turns the value index into the vertex index: values 9 to 11 belong
						// to vertex 3.
						surfaceOverlay.setScalarsValue(ctr/3, value);
						
						pb.setValue(ctr);
					}
					
					// The flag is cleared before the listener runs, so the listener can start
					// another build on this overlay.
					surfaceOverlay.isBuilding = false;
					surfaceOverlay.setSearchDistance(distance);
					
					listener.finishedBuildingSurfaceOverlay(surfaceOverlay);
				}
				catch(Exception ex)
				{
					// On failure the flag is still cleared so later builds are not blocked; the
					// listener is not called.
					if(surfaceOverlay!=null)
						surfaceOverlay.isBuilding = false;
					System.err.println("SurfaceScalarsBuilder.buildScalars(): "+ex.getMessage());
					ex.printStackTrace();
				}
				finally
				{
					pb.setValue(pb.getMax());
				}
			}
		});
		
		workThread.start();
	}
	
	/**
	 * Samples at vertex + k*step*normal for k = 0 to totalSteps-1, then at vertex - k*step*normal
	 * for k = 1 up, so the vertex itself is sampled once. It returns the sample with the largest
	 * magnitude, sign kept. For distance 2 and step 0.5 that gives 4 steps and offsets 0, ±0.5, ±1
	 * and ±1.5: seven samples, never reaching ±2.
	 */
	private float getScalar(Point3d vertex, Vector3d normal, float distance, float step)
	{
		double max = Float.MIN_VALUE;
		double current;
		
		float currentDistance;
		
		// Truncates, and never goes below 1, so a distance shorter than step samples only the
		// vertex.
		int totalSteps = Math.max(1, (int)(distance/step));
		
		for(int ctr = 0; ctr < totalSteps; ctr++)
		{
			currentDistance = step*ctr;
			current = 0;
			
			if(isWorldMode)
				current = volume.getVoxelValueAtCoordinate(vertex.x+(normal.x*currentDistance), vertex.y+(normal.y*currentDistance), vertex.z+(normal.z*currentDistance), volume.getCurrentTimepoint(), isWorldTransformMode, true);
			else
				current = volume.getVoxelValueAtMM(vertex.x+(normal.x*currentDistance), vertex.y+(normal.y*currentDistance), vertex.z+(normal.z*currentDistance), volume.getCurrentTimepoint(), isIndexTransformMode, true);
				
			// A NaN sample becomes the starting max value, so it can never replace max on its own.
			if(Double.isNaN(current))
				current = Float.MIN_VALUE;
				
			// Strict comparison keeps the earlier sample on ties, favouring the vertex and then
			// the outward direction.
			if(Math.abs(current) > Math.abs(max))
				max = current;
		}
			
		for(int ctr = 1; ctr < totalSteps; ctr++)
		{
			currentDistance = step*ctr;
			current = 0;
			
			if(isWorldMode)
				current = volume.getVoxelValueAtCoordinate(vertex.x-(normal.x*currentDistance), vertex.y-(normal.y*currentDistance), vertex.z-(normal.z*currentDistance), volume.getCurrentTimepoint(), isWorldTransformMode, true);
			else
				current = volume.getVoxelValueAtMM(vertex.x-(normal.x*currentDistance), vertex.y-(normal.y*currentDistance), vertex.z-(normal.z*currentDistance), volume.getCurrentTimepoint(), isIndexTransformMode, true);
			
			if(Double.isNaN(current))
				current = Float.MIN_VALUE;
			
			if(Math.abs(current) > Math.abs(max))
				max = current;
		}
		
		return (float)max;
	}
}
