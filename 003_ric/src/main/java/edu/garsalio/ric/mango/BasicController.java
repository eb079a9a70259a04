package edu.garsalio.ric.mango;

import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceController;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;

/**
 * <i>BasicController</i> is the interface used to control the Mango slice
 * viewer.
 */
public interface BasicController {

  /** Axial slice direction. */
  static final int SLICE_DIRECTION_AXIAL = 0;
  /** Coronal slice direction. */
  static final int SLICE_DIRECTION_CORONAL = 1;
  /** Sagittal slice direction. */
  static final int SLICE_DIRECTION_SAGITTAL = 2;

  /**
   * Repaint the slice viewers.
   */
  void repaint();

  /**
   * Update the viewer.
   */
  void updateViewer();

  /**
   * Update the toolbox.
   */
  void updateToolBox();

  /**
   * Update the display range.
   */
  void updateRange();

  /**
   * Update the display range of the given ScreenImage.
   * @param dataImg ScreenImage
   */
  void updateRange(ScreenImage dataImg);

  /**
   * @return True if the viewer is currently in a working state
   */
  boolean isInWorkingState();

  /**
   * @param isDisabled True if navigation should be disabled
   */
  void setNavigationDisabledState(boolean isDisabled);

  /**
   * @param paint True to stop painting, false to continue painting
   */
  void setStopPaintingState(boolean paint);

  /**
   * @return True if the viewer is closing
   */
  boolean isClosing();

  /**
   * Attach the MouseListener to the given view.
   * 
   * @param listen MouseListener to attach
   * @param viewID View to attach to
   */
  void addMouseListener(MouseListener listen, int viewID);

  /**
   * Remove the given MouseListener from the given view.
   *
   * @param listen MouseListener to remove
   * @param viewID View to remove from
   */
  void removeMouseListener(MouseListener listen, int viewID);

  /**
   * Attach the MouseMotionListener to the given view.
   *
   * @param listen MouseMotionListener to attach
   * @param viewID View to attach to
   */
  void addMouseMotionListener(MouseMotionListener listen, int viewID);

  /**
   * Remove the given MouseMotionListener from the given view.
   *
   * @param listen MouseMotionListener to remove
   * @param viewID View to remove from
   */
  void removeMouseMotionListener(MouseMotionListener listen, int viewID);

  /**
   * @param listen KeyListener to attach
   */
  void addKeyListener(KeyListener listen);

  /**
   * @param listen KeyListener to remove
   */
  void removeKeyListener(KeyListener listen);

  /**
   * @param viewID View to operate on
   * @return Screen transform of the view
   */
  AffineTransform getScreenTransform(int viewID);

  /**
   * @return Index of the current overlay
   */
  int getCurrentOverlayIndex();

  /**
   * @return Index of the current transform
   */
  int getCurrentTransformIndex();

  /**
   * @return Current coordinate type
   */
  int getCoordinateType();

  /**
   * @return True if in VOI mode, otherwise false
   */
  boolean isVOIMode();

  /**
   * @return True if the viewer is in radiological mode
   */
  boolean isRadiologicalMode();

  /**
   * @return Index of the current ROI
   */
  int getCurrentROI();

  /**
   * @return Current ROI color index
   */
  int getROIColor();

  /**
   * @return Current ROI tool
   */
  int getROITool();

  /**
   * @return Main slice direction
   */
  int getMainSliceDirection();

  /**
   * @return Main slice position
   */
  int getMainSlicePosition();

  /**
   * @param direction Main slice direction
   */
  void setMainSliceDirection(int direction);

  /**
   * @param position Main slice position
   */
  void setMainSlicePosition(int position);

  /**
   * @param holder Holder for the resulting coordinate
   * @return Current coordinate
   */
  Coordinate getCurrentCoordinate(Coordinate holder);

  /**
   * @param holder Holder for the resulting index
   * @return Current index
   */
  Coordinate getCurrentIndex(Coordinate holder);

  /**
   * @param coordinate Coordinate to set
   */
  void setCurrentCoordinate(Coordinate coordinate);

  /**
   * @param index Index to set
   */
  void setCurrentIndex(Coordinate index);

  /**
   * @return Current timepoint
   */
  int getCurrentTimepoint();

  /**
   * @param index Timepoint to select
   */
  void setCurrentTimepoint(int index);

  /**
   * @param show True to show the lower crosshairs
   */
  void setShowLowerCrosshairs(boolean show);

  /**
   * @param show True to show the main crosshairs
   */
  void setShowMainCrosshairs(boolean show);

  /**
   * Perform the menu item with the given name.
   *
   * @param clickArgument Name of the menu item
   */
  void doClickMenuItem(String clickArgument);
  
  /**
   * Notify the viewer that a plugin operation has completed.
   */
  void pluginOperationCompleted();

  /**
   * Add a transform.
   *
   * @param direction Transform type
   * @param newTransform Matrix of size 4x4
   * @param transformName Label for the transform
   */
  void addTransform(int direction, double[][] newTransform,
                    String transformName);

  /**
   * Add an overlay.
   * 
   * @param uri URI of the overlay
   * @param v ImageVolume to add
   * @param voxels Name of the overlay
   * @param alpha Opacity of the overlay
   */
  void addOverlay(URI uri, ImageVolume v, String voxels, double alpha);

  /**
   * @param listen SliceListener to add
   * @param viewID View used with the listener
   */
  void addSliceListener(SliceListener listen, int viewID);

  /**
   * @param listen SliceListener to remove
   * @param viewID View used with the listener
   */
  void removeSliceListener(SliceListener listen, int viewID);

  /**
   * @param viewID View to make the overlay for
   * @return Plugin overlay image
   */
  BufferedImage makePluginOverlay(int viewID);

  /**
   * Remove any plugin overlays.
   */
  void removePluginOverlays();

  /**
   * @param newCoordinateType New coordinate type to use
   */
  void setCoordinateType(int newCoordinateType);

  /**
   * @param holder Image to hold the result, or null
   * @param frame Frame to use for rendering
   * @return Main image
   */
  BufferedImage getMainImage(BufferedImage holder, int frame);

  /**
   * @return Main image
   */
  BufferedImage getMainImage();

  /**
   * @param holder Image to hold the result, or null
   * @param frame Frame to use for rendering
   * @param shrinkImage Shrink image if true
   * @return Main image
   */
  BufferedImage getMainImage(BufferedImage holder, int frame, boolean shrinkImage);

  /**
   * @param holder Image to hold the result, or null 
   * @param frame Frame to use for rendering
   * @param imgType Type of image
   * @param shrinkImage Shrink image if true
   * @return Main image
   */
  BufferedImage getMainImage(BufferedImage holder, int frame, int imgType, boolean shrinkImage);

  /**
   * @param shrinkImage Shrink image if true
   * @return Main image
   */
  BufferedImage getMainImage(boolean shrinkImage);

  /**
   * @return Location of the viewer
   */
  Point getViewerLocation();

  /**
   * @return Size of the viewer
   */
  Dimension getViewerSize();

  /**
   * @return File corresponding to the loaded image
   */
  File getLoadedFile();

  /**
   * @return Title of the loaded image
   */
  String getImageTitle();

  /**
   * @return Mango data
   */
  MangoData getMangoData();

  /**
   * @param title Title of the ProgressMeter
   * @return New ProgressMeter
   */
  ProgressMeter makeProgressMeter(String title);

  /**
   * @param origin New image origin
   */
  void setImageOrigin(Coordinate origin);

  /**
   * @return Image origin
   */
  Coordinate getImageOrigin();

  //
  // ROI Capability
  //
  /**
   * Import an ROI.
   * 
   * @param uri URI of the ROI to import
   * @param acceptAllTransforms Accept all transforms if true
   * @param oppNeuro Opposite orientation if true
   */
  void importROI(URI uri, boolean acceptAllTransforms, boolean oppNeuro);

  /**
   * @param index Index of the color to lookup
   * @return Default red value
   */
  int lookupDefaultRed(int index);

  /**
   * @param index Index of the color to lookup
   * @return Default green value
   */
  int lookupDefaultGreen(int index);

  /**
   * @param index Index of the color to lookup
   * @return Default blue value
   */
  int lookupDefaultBlue(int index);

  /**
   * @return Current Atlas
   * @see Atlas
   */
  Atlas getAtlas();

  /**
   * @param clicked Point clicked
   */
  void doMagicWandRemove(Point clicked);

  /**
   * @param clicked Point clicked
   */
  void doMagicWandPreserve(Point clicked);

  /**
   * @param color ROI color index
   */
  void setROIColor(int color);

  /**
   * @param roiTool ROI tool
   */
  void setROITool(int roiTool);

  //
  // Extras
  //
  /**
   * @return SurfaceController
   */
  SurfaceController getSurfaceController();

  /**
   * @return Newly created ImageVolume
   */
  ImageVolume makeNewVolume();

  /**
   * @param origin New origin
   */
  void setOriginTo(Coordinate origin);

  /**
   * @param newParameters Parameters for the surface builder
   */
  void buildSurface(SurfaceBuildParameters newParameters);

  /**
   * Build the surface.
   */
  void buildSurface();

  /**
   * @return Mango version
   */
  String getMangoVersion();

  /**
   * @param coord Coordinate to convert
   */
  void convertIndexToWorldCoordinate(Coordinate coord);

  /**
   * @param coord Coordinate to convert
   */
  void convertWorldToIndexCoordinate(Coordinate coord);
}
