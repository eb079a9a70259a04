/*
 * Extends the slice viewer contract with surface rendering: per-plane texture images, active
 * planes, and surface build and transform updates. It also adds points and lines created from or
 * removed on the surface, no-argument dimension and voxel size queries, and setters for those, the
 * origin and the loaded file.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;

public interface MangoSurfaceViewer extends MangoSliceViewer {

  void updateSurfaceTextures(boolean initialState);

  BufferedImage getSurfaceTextureImage(int type);

  /**
   * Takes one image per plane, in axial, coronal, sagittal order.
   */
  void setSurfaceTextureImage(BufferedImage imageAxial, BufferedImage imageCoronal,
      BufferedImage imageSagittal);

  void updateActivePlanes(boolean resetTexture);

  void updateActivePlanes();

  /**
   * getSurfaceThreshold, updateSurface, updateSurfaceColor and updateSurfaceShapeVisibility repeat
   * signatures inherited from MangoSliceViewer, so each is a single method for implementers.
   */
  double getSurfaceThreshold();

  void updateSurface();
  
  void updateSurfaceColor(Color surfaceHighColor, Color surfaceLowColor);

  void updateSurfaceTransform(boolean removHighlight);

  void updateSurfaceShapeVisibility();

  void doSticky(SurfaceRender surfaceRender);

  SurfaceViewerFrame makeSurfaceFrame(SurfaceRender surfaceRender, Point location, Dimension size);

  void buildSurface(SurfaceBuildParameters parameters);

  POI addPointFromSurface(Coordinate indexCoord, int level);

  void removePointFromSurface(POI foundPOI);

  LOIShape addLineFromSurface(Coordinate coord1, Coordinate coord2, int level, int color);

  void removeLineFromSurface(LOIShape foundLOI);

  SurfaceRender getSurfaceRender();

  /**
   * These no-argument overloads sit beside MangoSliceViewer's getXDim(int), getYDim(int),
   * getXSize(int) and getYSize(int).
   */
  int getXDim();

  int getYDim();

  int getZDim();

  double getXSize();

  double getYSize();

  double getZSize();

  ImageDimensions getImageDimensions();

  VoxelDimensions getVoxelDimensions();

  boolean containsIndex(Coordinate indexCoord);

  void setLoadedFile(File file);

  /**
   * The setters take raw int and float arrays, while the matching getters return ImageDimensions
   * and VoxelDimensions objects.
   */
  void setImageDimensions(int[] dimensions);

  void setVoxelDimensions(float[] dimensions);

  void setOrigin(Coordinate origin);

}
