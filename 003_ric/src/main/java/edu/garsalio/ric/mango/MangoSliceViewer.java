/*
 * Defines what a slice viewer window provides on top of MangoViewer. It covers the loaded volume,
 * file and URI, the main and per-axis slice positions, and index and world coordinate conversion.
 * It also covers transforms, overlays, histogram, crosssection and timeseries, ROI, LOI and POI
 * tools and modes, zoom and pan state, and surface updates. The interface holds no state and has
 * no default methods, so all state lives in the implementing class. Related objects such as the
 * MangoToolBox, the MangoExecutive and the shape managers are reached through it.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URI;

/**
 * No method here has a body, so a concrete viewer implements all of them plus MangoViewer's.
 * getViewerSize and getLoadedFile are declared in both with the same signature, so one method
 * satisfies both.
 */
public interface MangoSliceViewer extends MangoViewer {

  // some toolbox methods
  MangoToolBox getToolBox();

  MangoExecutive getMangoExecutive();

  Volume getVolume();

  File getLoadedFile();

  int getMainSliceNumber();

  int getMainSliceDirection();

  int getCoordinateType();

  /**
   * getCurrentCoordinate has five overloads here, differing in whether a ScreenVolume, a second
   * Coordinate and the worldMode and shapeMode flags are passed. The implementation decides how
   * they delegate to one another, so check it before relying on values for the omitted arguments.
   */
  Coordinate getCurrentCoordinate(ScreenVolume screenVol,
      Coordinate currentCoord, Coordinate coord, boolean worldMode);

  Coordinate getCurrentCoordinate(ScreenVolume screenVol,
      Coordinate jumpCoord, Coordinate currentCoord, boolean worldMode, boolean shapeMode);

  Coordinate getCurrentCoordinate(Coordinate jumpCoord,
      Coordinate coord);

  boolean isEditingDisabled();

  boolean isOrthoSliceMode();

  boolean isStopPainting();

  Object getToolBoxStateObj();

  boolean isInWorkingState();

  void updateCrosshairSelection(ScreenSlice screenSlice);

  boolean isSynced();

  void updateSurface();
  
  void setContainsMouse(boolean mouseState);

  double getSurfaceThreshold();

  double getScreenRatio();

  double getScreenSliceMax();

  double getScreenSliceMin();

  Coordinate getOrigin();

  int getHistogramOverlayCode();

  boolean isHistogramUsingROI();

  int getOriginDiffX();

  int getOriginDiffY();

  int getOriginDiffZ();

  void updateFrameEditMenu();

  void updateHistogramDialog();

  Volume getCurrentVolume();

  boolean isCurrentIndexTransformMode();
  boolean isCurrentWorldTransformMode();
  boolean isIndexTransformMode();
  boolean isWorldTransformMode();
  /**
   * These conversions return void, so a converted value can reach the caller only by changing the
   * Coordinate passed in or through viewer state.
   */
  void convertMMToWorldCoordinate(Coordinate coord);
  void convertIndexToWorldCoordinate(Coordinate coord);
  void convertWorldToIndexCoordinate(Coordinate coord);

  void setCurrentTimepoint(int timepoint);

  void setShowCrosssectionMarker(boolean value);

  /**
   * Like isSelected and both doRangeMultipleROI overloads, this takes the timepoint as an argument
   * instead of reading getCurrentTimepoint.
   */
  void updateCrosssection(Point2D location, boolean all, int timepoint);

  /**
   * These four take an int type selector; MangoSurfaceViewer adds no-argument overloads with the
   * same names.
   */
  double getXSize(int type);

  double getYSize(int type);

  int getXDim(int type);

  int getYDim(int type);

  Crosssection getCrosssection();

  /**
   * LOIs have one manager per slice plane, whereas ROIs and POIs each have a single manager, from
   * getROIManager and getPOIManager.
   */
  LOIManager getLOIManagerAxial();

  LOIManager getLOIManagerCoronal();

  LOIManager getLOIManagerSagittal();

  Timeseries getTimeseries();

  ROI[] getAllSelectedROIs();

  void setMainSliceDirection(int mainSliceDirection);

  void setMainSliceNumber(int mainSliceNumber);

  int getMainSliceType();

  void clearPolyLine();

  void updateSurfaceShapeVisibility();

  OverlayManager getOverlayManager();

  boolean isTempImage();

  int getSliceNumberInSliceDirection();

  void removeOverlay(int overlayNum);

  void incrementROIToolSize();

  void decrementROIToolSize();

  void updateVOIMode();

  void setCurrentCoordinate(Coordinate jumpCoord);

  void setCurrentCoordinate(Coordinate jumpCoord, boolean centerInRow, int sliceRow);

  void updateScreenSliceTransforms();

  Coordinate getCurrentCoordinate(Coordinate coord);

  Coordinate getCurrentCoordinate(Coordinate coord, boolean worldMode);

  boolean hasSelectedROIs();

  byte getUsedROIs();

  int getCurrentTimepoint();

  URI getLoadedURI();

  boolean isImageLoaded();

  /**
   * Per-axis slice numbers have getters here and setters further down, apart from the main slice
   * number and direction set through setMainSliceNumber and setMainSliceDirection.
   */
  int getAxialSliceNumber();

  int getCoronalSliceNumber();

  int getSagittalSliceNumber();

  Transform getCurrentTransform();

  /**
   * Transforms are addressed by int index. getTransformIndex maps a Transform to its index,
   * setCurrentTransform and removeTransform take an index, and getNumTransforms gives the count.
   */
  int getTransformIndex(Transform transform);

  int getNumTransforms();

  void setCurrentTransform(int transIndex);

  void updateTransformMode();

  void updateTransformManualPanel();

  void setTransformManualPanel(AddEditTransformPanel manTransformPanel);

  void removeTransform(int index);

  AddEditTransformPanel getManualTransformPanel();

  void updateScreenSlices();

  void paintAllSlices();

  void updateViewer();

  void clearOverlayData();

  void repaint();

  Histogram getHistogram();

  void setHistogramAlpha(int opacity);

  void updateHistogram();

  void setShowHistogram(boolean value);

  void setHistogramOverlayState(boolean value);

  void clearHistogram();

  int getCurrentOverlayIndex();

  int getCurrentOverlayCode();

  ScreenVolume getCurrentScreenVol();

  ScreenVolume getBaseScreenVol();

  ScreenVolume getScreenVolume();

  boolean hasOverlays();

  String getImageTitle();

  void associateWindow(ViewerAssociated viewerAssociated);

  void showErrorDialog(String errorTitle, String errorMessage);

  void showWarningDialog(String warningTitle, String warningMessage);

  boolean isActive();

  /**
   * The public modifier is implicit on interface methods, so this overload has the same access as
   * isActive().
   */
  public boolean isActive(boolean allowNull);

  void updateFrameMenu();

  int getCurrentROI();

  void setCurrentROI(int currentROI);

  boolean isVOIMode();

  /**
   * The longer overload names the ROI index and an int operation code explicitly; the shorter one
   * takes only the range arrays and the timepoint.
   */
  void doRangeMultipleROI(int currentROI, int roiOp, double[] lower, double[] upper, int[] direction, int timepoint);

  void doRangeMultipleROI(double[] lower, double[] upper, int[] direction, int timepoint);

  boolean isShowingROI();

  boolean isShowingROIEdge();

  boolean isShowingROIMask();

  boolean isShowingROIStats();

  ROIManager getROIManager();

  POIManager getPOIManager();

  boolean isSelected(ScreenSlice coordScreenVol, int x, int y, int coordTimepoint);

  boolean isROIToolMode();

  void updateROISlices();

  void resetAllClipboardsUndo();

  /**
   * ROI tool state is exposed both as one int from getROIMode and as a boolean predicate for each
   * mode and magic-wand sub-mode.
   */
  int getROIMode();
  boolean isROIMode();
  boolean isROIDrawMode();
  boolean isROIRealShapeMode();
  boolean isROIPolyLineMode();
  boolean isLOIMode();
  boolean isPOIMode();
  boolean isROIMagicWandMode();
  boolean isROIMagicWandModeDelete();
  boolean isROIMagicWandModePreserve();
  boolean isROIMagicWandModeCopy();
  boolean isROIMagicWandModeDilate();
  boolean isROIMagicWandModeErode();
  boolean isROIEllipseMode();

  void setShowROIEdge(boolean value);

  void setShowROIMask(boolean value);

  boolean isViewerHideROI();

  void setViewerHideROI(boolean newState);

  /**
   * The component operations come in 2D and 3D pairs with the same parameters. Remove takes no
   * value bounds, erode, dilate and values take a lower and upper value, and copy takes only the
   * mouse point.
   */
  void doSelectedComponentRemove3D(Point mouseCoord, boolean selected);

  void doSelectedComponentRemove2D(Point mouseCoord, boolean selected);

  void doSelectedComponentErode3D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void doSelectedComponentErode2D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void doSelectedComponentDilate3D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void doSelectedComponentDilate2D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void doSelectedComponentCopy2D(Point mouseCoord);

  void doSelectedComponentCopy3D(Point mouseCoord);

  void doSelectedComponentValues2D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void doSelectedComponentValues3D(Point mouseCoord, boolean selected, double lowerVal, double upperVal);

  void initializeCurrentROI();

  void pointSelectionChanged();

  void deselectAllROIs();

  int getROIToolSize();

  void pointChanged(POI poi);

  void pointChangingStopped(POI poi);

  Point getViewerLocation();

  Dimension getViewerSize();

  boolean isClosing();

  /**
   * Red, green and blue are looked up separately with the same caseNumber key, so building one
   * colour takes three calls.
   */
  int lookupDefaultRed(int caseNumber);

  int lookupDefaultGreen(int caseNumber);

  int lookupDefaultBlue(int caseNumber);

  void toggleSliceViews(boolean forward);

  void decrementSlice(int increment);

  /**
   * Unlike decrementSlice, which returns nothing, this reports a boolean result.
   */
  boolean incrementSlice(int increment);

  void moveToCenter();

  void moveToOrigin();

  void selectCoordinate();

  MangoImage getBaseMangoImage();

  MangoImage[] getOverlayMangoImages();

  MangoImage[] getOtherMangoImages();

  MangoROI getMangoROI();

  MangoROI[] getOtherMangoROIs();

  MangoData getMangoData();

  void doConvexHull(double lower, double upper, boolean currentROI, boolean closestEdge, boolean preserve);

  void doDeselectAll();

  void requestFocus();

  void updateWindowTitle();

  double getZoomFactor();

  /**
   * Besides the new factor, setZoomFactor takes an int caller code; the previous factor is stored
   * separately and has its own setter.
   */
  void setZoomFactor(double zoomFactor, int caller);

  double getZoomFactorPrevious();

  void setZoomFactorPrevious(double zoomFactorPrevious);

  void setZoomLocation(int zoomX, int zoomY, int zoomZ);

  int getZoomLocationX();

  int getZoomLocationY();

  int getZoomLocationZ();

  boolean isZooming();

  /**
   * Pan state is set as start and current mouse positions on three axes, while the per-axis pan
   * amounts can also be read and overwritten directly.
   */
  void setCurrentPanLocation(int mouseX, int mouseY, int mouseZ);

  void setStartPanLocation(int mouseX, int mouseY, int mouseZ);

  int getPanAmountX();

  int getPanAmountY();

  int getPanAmountZ();

  void setPanAmountX(int amountX);

  void setPanAmountY(int amountY);

  void setPanAmountZ(int amountZ);

  void reorderSurfaceOverlays();

  void updateSurfaceColor(Color lowColor, Color highColor);

  // get the number of shapes of a particular type
  int getShapeCount(int type);

  LOIShape getNextShape(int selectedIndex, int direction, LOIShape currentLOI, int type);

  LOIShape[] getAllSelectedLOIs();

  String getSaveDirectory();

  void setAxialSliceNumber(int axialSliceNumber);

  void setCoronalSliceNumber(int coronalSliceNumber);

  void setSagittalSliceNumber(int sagittalSliceNumber);

  LogicalManager getLogicalManager();

  ProgressMeter makeProgressMeter(String progress);

  void updateSurfaceColors();

  void updateSurfaceMenu();

  void addTransform();

  void saveFile(String filename);

  boolean sliceOrderingIsForwardOrientation();

  void setOriginalSliceNumber(int originalSliceNumber);

  void addSliceListener(SliceListener sliceListener, int type);

  int getNativeSliceDirection();

  void addTransformPost();
}
