package edu.garsalio.ric.visualization.surface.building;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.visualization.surface.MangoSurfaceViewer;
import edu.garsalio.ric.visualization.surface.SurfacePosition;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.SurfaceOverlay;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.nio.FloatBuffer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Gives each point of a surface the value of an overlay: the volume is sampled along the point's
 * normal and the value with the largest magnitude is kept. A surface of one part is done on its
 * own thread, one of several parts (the octants of a built surface) through OctantBuilder.
 */
public class SurfaceScalarsBuilder implements OctantRunner {

  private SurfaceScalarsBuilderListener listener;
  private double distance;
  private double stepSize;

  private final CompositeSurface data;
  private final MangoSurfaceViewer viewer;
  private final SurfaceOverlay surfaceOverlay;
  private final SurfacePosition position;
  // volume whose dimensions place the surface points in image space
  private final Volume baseVolume;

  private final boolean hasImageTransform;
  private final boolean hasWorldTransform;

  private static final int DISTANCE_MULTIPLIER = 3;

  /**
   * Default distance along the normal: three times the average voxel size.
   */
  public static double getDistanceDefault(SurfaceRenderer render) {
    VoxelDimensions vd = render.getViewer().getVoxelDimensions();
    double averageSize = (vd.getXSize() + vd.getYSize() + vd.getZSize()) / 3;

    return averageSize * DISTANCE_MULTIPLIER;
  }

  /**
   * Default step along the normal: half the average voxel size.
   */
  public static double getStepSizeDefault(SurfaceRenderer render) {
    VoxelDimensions vd = render.getViewer().getVoxelDimensions();
    double averageSize = (vd.getXSize() + vd.getYSize() + vd.getZSize()) / 3;

    return averageSize / 2;
  }

  public SurfaceScalarsBuilder(MangoSurfaceViewer viewer, SurfacePosition position, CompositeSurface data, Volume baseVolume, SurfaceOverlay surfaceOverlay) {
    this.viewer = viewer;
    this.position = position;
    this.data = data;
    this.baseVolume = baseVolume;
    this.surfaceOverlay = surfaceOverlay;

    // The image transform is applied only when it is not the identity and the surface is the base
    // one or uses transforms; a world transform only to other surfaces that have one.
    hasImageTransform = !position.isImageTransformIdentity() && (data.isBaseSurface() || data.isUseTransform());
    hasWorldTransform = !data.isBaseSurface() && data.getWorldTransform() != null;
  }

  public void buildScalars(SurfaceScalarsBuilderListener listener, double distance, double stepSize) {
    this.distance = distance;
    this.stepSize = stepSize;
    this.listener = listener;

    if (data.getNumParts() == 1) {
      doSingleProcess();
    } else {
      OctantBuilder builder = new OctantBuilder(this, true);
      builder.start();
    }
  }

  public boolean testProcess() {
    // Refuses to start while a build is in progress. The flag also makes SurfaceColorUpdater skip
    // this overlay until finishUp.
    synchronized (surfaceOverlay) {
      if (surfaceOverlay.isBuilding()) {
        return false;
      }

      surfaceOverlay.setBuilding(true);
    }
    return true;
  }

  public void process(int numProcesses, int threadIndex, int ctr) {
    // Slots are numbered as in SurfaceFactory; a slot past the last part has nothing to do.
    int index = (threadIndex * numProcesses) + ctr;

    if (index < data.getNumParts()) {
      doProcess(index);
    }
  }

  public void finishProcess() {
    finishUp();
  }

  private void doProcess(int ctrPart) {
    Volume volume = surfaceOverlay.getOverlay().getVolume();
    boolean isWorldMode = viewer.getMangoExecutive().getToolBox().isWorldMode();

    // one of each per thread, to avoid garbage collection
    Vector3d tempNormal = new Vector3d();
    Point3d tempVertex = new Point3d();
    Coordinate tempCoordinate = new Coordinate();
    double[] transformedCoords = new double[3];

    FloatBuffer points = data.getPointsBuffer(ctrPart);
    FloatBuffer normals = data.getNormalsBuffer(ctrPart);

    // one point is three floats (x, y, z)
    int numPointValues = points.capacity();
    int numPoints = numPointValues / 3;

    double[][] worldTransform = null;

    if (hasWorldTransform) {
      double[] matArraySingle = data.getWorldTransform();
      worldTransform = new double[4][4];

      // The 16 values are read row by row into a 4x4 matrix.
      for (int ctrOut = 0; ctrOut < 4; ctrOut++) {
        for (int ctrIn = 0; ctrIn < 4; ctrIn++) {
          worldTransform[ctrOut][ctrIn] = matArraySingle[ctrOut * 4 + ctrIn];
        }
      }
    }

    // Attached before it is filled. The building flag keeps readers away until it is complete.
    FloatBuffer scalars = Buffers.newDirectFloatBuffer(numPoints);
    surfaceOverlay.setScalars(scalars, ctrPart);

    double xLoc, yLoc, zLoc;

    float xSize = (float) baseVolume.getXSize();
    float ySize = (float) baseVolume.getYSize();
    float zSize = (float) baseVolume.getZSize();
    // Half the volume extent in mm; it shifts origin-centered surface points into volume space.
    float xHalf = (baseVolume.getXDim() * xSize) / 2.0f;
    float yHalf = (baseVolume.getYDim() * ySize) / 2.0f;
    float zHalf = (baseVolume.getZDim() * zSize) / 2.0f;

    surfaceOverlay.setAlpha(surfaceOverlay.getOverlay().getLookupTableManager().getAlpha());

    for (int ctr = 0; ctr < numPointValues; ctr = ctr + 3) {
      xLoc = points.get(ctr);
      yLoc = points.get(ctr + 1);
      zLoc = points.get(ctr + 2);

      // The world transform is applied before the image transform.
      if (hasWorldTransform) {
        SurfacePosition.applyTransform(worldTransform, xLoc, yLoc, zLoc, transformedCoords);
        xLoc = transformedCoords[0];
        yLoc = transformedCoords[1];
        zLoc = transformedCoords[2];
      }

      if (hasImageTransform) {
        position.applyImageTransform(xLoc, yLoc, zLoc, transformedCoords);
        xLoc = transformedCoords[0];
        yLoc = transformedCoords[1];
        zLoc = transformedCoords[2];
      }

      // shift from centered scene coordinates to volume coordinates
      xLoc = xLoc + xHalf;
      yLoc = yLoc + yHalf;
      zLoc = zLoc + zHalf;

      if (isWorldMode) {
        // back to the index, then to world coordinates for sampling
        tempCoordinate.setValues(xLoc / xSize, yLoc / ySize, zLoc / zSize);
        viewer.convertIndexToWorldCoordinate(tempCoordinate);
      } else {
        tempCoordinate.setValues(xLoc, yLoc, zLoc);
      }

      // x and z are flipped and y is kept.
      tempVertex.set(tempCoordinate.xDbl, tempCoordinate.yDbl, tempCoordinate.zDbl);
      tempNormal.set(normals.get(ctr) * -1, normals.get(ctr + 1), normals.get(ctr + 2) * -1);

      // Relative put, so scalar n belongs to point n.
      scalars.put(getScalar(volume, tempVertex, tempNormal, volume.getCurrentTimepoint(), isWorldMode));
    }
  }

  private void doSingleProcess() {
    Thread workThread = new Thread(new Runnable() {
      public void run() {
        if (testProcess()) {
          viewer.startIndeterminateProgressBar();
          doProcess(0);
          finishUp();
          viewer.endIndeterminateProgressBar();
        }
      }
    }, "SurfaceScalarsBuilder.doSingleProcess() Thread");

    workThread.start();
  }

  private void finishUp() {
    // Cleared before notifying, so the listener can recolor with the finished scalars.
    surfaceOverlay.setBuilding(false);
    listener.scalarBuildFinished(data);
  }

  /**
   * Samples from the vertex along the normal and against it, at least once, and returns the value
   * of largest magnitude, keeping its sign. Float.MIN_VALUE marks a point with no usable sample.
   */
  private float getScalar(Volume volume, Point3d vertex, Vector3d normal, int timepoint, boolean isWorldMode) {
    double max = Float.MIN_VALUE;
    int totalSteps = Math.max(1, (int) (distance / stepSize));

    // the positive direction first, including 0
    for (int ctr = 0; ctr < totalSteps; ctr++) {
      max = getLarger(max, getSample(volume, vertex, normal, stepSize * ctr, timepoint, isWorldMode));
    }

    // then the opposite direction, skipping 0
    for (int ctr = 1; ctr < totalSteps; ctr++) {
      max = getLarger(max, getSample(volume, vertex, normal, stepSize * ctr * -1, timepoint, isWorldMode));
    }

    return (float) max;
  }

  private double getSample(Volume volume, Point3d vertex, Vector3d normal, double currentDistance, int timepoint, boolean isWorldMode) {
    if (isWorldMode) {
      return volume.getVoxelValueAtCoordinate(vertex.x + (normal.x * currentDistance),
          vertex.y + (normal.y * currentDistance), vertex.z + (normal.z * currentDistance), timepoint, true, true);
    }

    return volume.getVoxelValueAtMM(vertex.x + (normal.x * currentDistance),
        vertex.y + (normal.y * currentDistance), vertex.z + (normal.z * currentDistance), timepoint, true, true);
  }

  /**
   * A NaN sample counts as Float.MIN_VALUE. A strict comparison keeps the earlier sample on ties.
   */
  private static double getLarger(double max, double current) {
    if (Double.isNaN(current)) {
      current = Float.MIN_VALUE;
    }

    return (Math.abs(current) > Math.abs(max)) ? current : max;
  }
}
