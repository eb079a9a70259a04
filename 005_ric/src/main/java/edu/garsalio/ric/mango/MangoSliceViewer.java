/*
 * Declares the operations a slice viewer offers on top of MangoViewer, with no state or code of
 * its own. These cover reaching the toolbox, executive, volumes and loaded file; moving through
 * slices in axial, coronal and sagittal directions; and turning coordinates between index,
 * millimetre and world forms. They also cover editing ROIs, LOIs and POIs and controlling
 * histogram, overlays, transforms, surfaces, zoom and pan. The MangoImage and MangoROI objects for
 * the base image and for other images are exposed as well. The comment headers group related
 * members, though attribute and method groups appear more than once.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

public interface MangoSliceViewer extends MangoViewer {
	//Attributes
	//----------
	public MangoToolBox getToolBox();
	
	public MangoExecutive getMangoExecutive();

	public Volume getVolume();

	public File getLoadedFile();

	public int getMainSliceNumber();

	public int getMainSliceDirection();

	public int getCoordinateType();

	/**
	 * There are five getCurrentCoordinate overloads. This one and the next take a ScreenVolume,
	 * two coordinates and a millimetre flag, with the next adding doImageRounding. The others take
	 * two coordinates, or one, or one plus doMMRounding.
	 */
	public Coordinate getCurrentCoordinate(ScreenVolume screenVolume, Coordinate currentCoordinate, Coordinate currentIndex, boolean doMM);

	public Coordinate getCurrentCoordinate(ScreenVolume screenVolume, Coordinate currCoord, Coordinate ci, boolean isMM, boolean doImageRounding);

	public Coordinate getCurrentCoordinate(Coordinate coordinate, Coordinate point);

	public boolean isEditingDisabled();

	public boolean isOrthoSliceMode();

	public boolean isStopPainting();

	/**
	 * Returns an untyped Object, matching the Object parameter of MangoToolBox.isCurrentState.
	 */
	public Object getToolBoxStateObj();

	public boolean isInWorkingState();

	public void updateCrosshairSelection(ScreenSlice screenSlice);

	public boolean isSynced();

	public void updateSurface();

	public void updateSurfaceColorAtTimepoint();

	public void setContainsMouse(boolean containsMouse);

	public double getSurfaceThreshold();

	public double getScreenRatio();

	public double getScreenSliceMax();

	public double getScreenSliceMin();

	public Coordinate getOrigin();

	public int getHistogramOverlayCode();

	public boolean isHistogramUsingROI();

	public int getOriginDiffX();

	public int getOriginDiffY();

	public int getOriginDiffZ();

	public void updateFrameEditMenu();

	public void updateHistogramDialog();

	public Volume getCurrentVolume();

	/**
	 * Two pairs of mode queries: current index and world transform mode, then plain index and
	 * world transform mode.
	 */
	public boolean isCurrentIndexTransformMode();

	public boolean isCurrentWorldTransformMode();

	public boolean isIndexTransformMode();

	public boolean isWorldTransformMode();

	/**
	 * These three conversions return void, so an implementation can deliver its result only by
	 * changing the passed Coordinate or its own state.
	 */
	public void convertMMToWorldCoordinate(Coordinate coordinate);

	public void convertIndexToWorldCoordinate(Coordinate coordinate);

	public void convertWorldToIndexCoordinate(Coordinate coordinate);

	public void setShowCrosssectionMarker(boolean showCrosssectionMarker);

	public void updateCrosssection(Point2D end, boolean updateFromMouse, int sliceDirection);

	/**
	 * Sizes come back as double and dimensions as int, each chosen by a screenType argument rather
	 * than a fixed axis.
	 */
	public double getXSize(int screenType);

	public double getYSize(int screenType);

	public int getXDim(int screenType);

	public int getYDim(int screenType);

	//Assigned objects
	//----------------
	public Crosssection getCrosssection();

	public LOIManager getLOIManagerAxial();

	public LOIManager getLOIManagerCoronal();

	public LOIManager getLOIManagerSagittal();

	public Timeseries getTimeseries();

	public ROI[] getAllSelectedROIs();

	//Methods
	//-------
	public void setMainSliceDirection(int sliceDirectionID);

	/**
	 * Unlike setMainSliceDirection, this reports a boolean outcome to the caller.
	 */
	public boolean setMainSliceNumber(int sliceNumber);

	public int getMainSliceType();

	public void clearPolyLine();

	public void updateSurfaceShapeVisibility();

	public OverlayManager getOverlayManager();

	public boolean isTempImage();
	public boolean isPublic();

	public int getSliceNumberInSliceDirection();

	public void removeOverlay(int overlayIndexToRemove);

	public void incrementROIToolSize();

	public void decrementROIToolSize();

	public void updateVOIMode();

	public void setCurrentCoordinate(Coordinate coordinate);

	public void setCurrentCoordinate(Coordinate currCoord, boolean updateSlices, int sliceDirection);

	public void updateScreenSliceTransforms();

	public Coordinate getCurrentCoordinate(Coordinate mmCoord);

	public Coordinate getCurrentCoordinate(Coordinate coordinate, boolean doMMRounding);

	public boolean hasSelectedROIs();

	public byte getUsedROIs();

	public int getCurrentTimepoint();

	public URI getLoadedURI();

	public boolean isImageLoaded();

	public int getAxialSliceNumber();

	public int getCoronalSliceNumber();

	public int getSagittalSliceNumber();

	/**
	 * Transforms are addressed by an int index: getTransformIndex maps a Transform to that index,
	 * which setCurrentTransform and removeTransform accept.
	 */
	public Transform getCurrentTransform();

	public int getTransformIndex(Transform transform);

	public void setCurrentTransform(int transformIndex);

	public void updateTransformMode();

	public void updateTransformManualPanel();

	public void setTransformManualPanel(AddEditTransformPanel transformPanel);

	public void removeTransform(int transformIndex);

	public AddEditTransformPanel getManualTransformPanel();

	public void updateScreenSlices();

	public void paintAllSlices();

	public void updateViewer();

	public void clearOverlayData();

	public void repaint();

	//Assigned objects
	//----------------
	public Histogram getHistogram();

	//Methods
	public void setHistogramAlpha(int histogramAlpha);

	public void updateHistogram();

	public void setShowHistogram(boolean showHistogram);

	public void setHistogramOverlayState(boolean histogramOverlayState);

	public void clearHistogram();

	public int getCurrentOverlayIndex();

	public int getCurrentOverlayCode();

	public ScreenVolume getCurrentScreenVol();

	public ScreenVolume getBaseScreenVol();

	public ScreenVolume getScreenVolume();

	public boolean hasOverlays();

	public String getImageTitle();

	/**
	 * Takes a ViewerAssociated frame, while MangoToolBox has a method of the same name taking a
	 * ToolBoxAssociated viewer.
	 */
	public void associateWindow(ViewerAssociated frame);

	public void showErrorDialog(String title, String msg);

	public void showWarningDialog(String title, String msg);

	public boolean isActive();

	/**
	 * This overload of isActive both receives and returns a flag.
	 */
	public boolean isActive(boolean active);

	public void updateFrameMenu();

	public int getCurrentROI();

	public void setCurrentROI(int currentROI);

	public boolean isVOIMode();

	/**
	 * The first form bounds the range operation by slice1 and slice2, and the second takes no
	 * slice bounds. Both pass min and max arrays, an array of ROI numbers and a slice direction.
	 */
	public void doRangeMultipleROI(int slice1, int slice2, double[] rangeMin, double[] rangeMax, int[] ROIs, int sliceDirection);

	public void doRangeMultipleROI(double[] rangeMin, double[] rangeMax, int[] ROIs, int sliceDirection);

	public boolean isShowingROI();

	public boolean isShowingROIEdge();

	public boolean isShowingROIMask();

	public boolean isShowingROIStats();

	public ROIManager getROIManager();

	public POIManager getPOIManager();

	/**
	 * Tests a screen position on a given slice against an int value.
	 */
	public boolean isSelected(ScreenSlice screenSlice, int screenX, int screenY, int value);

	public boolean isROIToolMode();

	public void updateROISlices();

	public void resetAllClipboardsUndo();

	public int getROIMode();

	public boolean isROIMode();

	public boolean isROIDrawMode();

	public boolean isROIRealShapeMode();

	public boolean isROIPolyLineMode();

	public boolean isLOIMode();

	public boolean isPOIMode();

	public boolean isROIMagicWandMode();

	public boolean isROIMagicWandModeDelete();

	public boolean isROIMagicWandModePreserve();

	public boolean isROIMagicWandModeCopy();

	public boolean isROIMagicWandModeDilate();

	public boolean isROIMagicWandModeErode();

	public boolean isROIEllipseMode();

	public void setShowROIEdge(boolean edge);

	public void setShowROIMask(boolean mask);

	public boolean isViewerHideROI();

	public void setViewerHideROI(boolean viewerHideROI);

	/**
	 * The component operations come in 2D and 3D pairs keyed by a screen Point. Remove, erode,
	 * dilate and values also take soloSlice; erode and dilate add a lower and upper threshold,
	 * values adds a min and max, and copy takes only the location.
	 */
	public void doSelectedComponentRemove3D(Point location, boolean soloSlice);

	public void doSelectedComponentRemove2D(Point location, boolean soloSlice);

	public void doSelectedComponentErode3D(Point loc, boolean soloSlice, double lowerThreshold, double upperThreshold);

	public void doSelectedComponentErode2D(Point loc, boolean soloSlice, double lowerThreshold, double upperThreshold);

	public void doSelectedComponentDilate3D(Point loc, boolean soloSlice, double lowerThreshold, double upperThreshold);

	public void doSelectedComponentDilate2D(Point loc, boolean soloSlice, double lowerThreshold, double upperThreshold);

	public void doSelectedComponentCopy2D(Point loc);

	public void doSelectedComponentCopy3D(Point loc);

	public void doSelectedComponentValues2D(Point loc, boolean soloSlice, double minVal, double maxVal);

	public void doSelectedComponentValues3D(Point loc, boolean soloSlice, double minVal, double maxVal);

	public void initializeCurrentROI();

	public void pointSelectionChanged();

	public void deselectAllROIs();

	public int getROIToolSize();

	public void pointChanged(POI poi);

	public void pointChangingStopped(POI poi);

	public Point getViewerLocation();

	public Dimension getViewerSize();

	public boolean isClosing();

	/**
	 * Each lookup takes the same index and returns one color channel as an int.
	 */
	public int lookupDefaultRed(int index);

	public int lookupDefaultGreen(int index);

	public int lookupDefaultBlue(int index);

	public void toggleSliceViews(boolean fromToolBox);

	/**
	 * Both slice steps take a direction and return a boolean result.
	 */
	public boolean decrementSlice(int direction);

	public boolean incrementSlice(int sliceDirection);

	public void moveToCenter();

	public void moveToOrigin();

	public void selectCoordinate();

	/**
	 * Image access splits into one base MangoImage and arrays of overlay and other images; ROI
	 * access likewise gives one MangoROI and an array of others.
	 */
	public MangoImage getBaseMangoImage();

	public MangoImage[] getOverlayMangoImages();

	public MangoImage[] getOtherMangoImages();

	public MangoROI getMangoROI();

	public MangoROI[] getOtherMangoROIs();

	public MangoData getMangoData();

	public void doConvexHull(double minThresh, double maxThresh, boolean bounding, boolean selected, boolean THREED);

	public void doDeselectAll();

	public void requestFocus();

	public void updateWindowTitle();

	//zoom attributes
	//---------------
	public double getZoomFactor();

	/**
	 * Zoom factor, zoom location and pan positions each take a direction or dimension argument,
	 * while pan amounts have separate X, Y and Z setters and getters.
	 */
	public void setZoomFactor(double zoomFactor, int direction);

	//zoomFactorPrevious
	//------------------
	public double getZoomFactorPrevious();

	public void setZoomFactorPrevious(double zoomFactorPrevious);

	//zoomLocation
	public void setZoomLocation(int xLoc, int yLoc, int zoomDimension);

	public int getZoomLocationX();

	public int getZoomLocationY();

	public int getZoomLocationZ();

	//zoom methods
	//------------
	public boolean isZooming();

	//pan attributes
	public void setCurrentPanLocation(int xLoc, int yLoc, int panDimension);

	/**
	 * Pan has a start location and a current location, both set per panDimension.
	 */
	public void setStartPanLocation(int xLoc, int yLoc, int panDimension);

	public int getPanAmountX();

	public int getPanAmountY();

	public int getPanAmountZ();

	public void setPanAmountX(int panAmountX);

	public void setPanAmountY(int panAmountY);

	public void setPanAmountZ(int panAmountZ);

	public void reorderSurfaceOverlays();

	public void updateSurfaceColor(Color fromJColor, Color toJColor);

	public int getShapeCount(int sliceDirectionID);

	public LOIShape getNextShape(int currentSlice, int nextSliceDimension, LOIShape source, int i);

	public LOIShape[] getAllSelectedLOIs();

	public String getSaveDirectory();

	public void setAxialSliceNumber(int sliceNumber);

	public void setCoronalSliceNumber(int sliceNumber);

	public void setSagittalSliceNumber(int sliceNumber);

	public LogicalManager getLogicalManager();

	public ProgressMeter makeProgressMeter(String string);

	public void updateSurfaceColors();

	public void updateSurfaceMenu();

	public void addTransform();

	public void saveFile(String filename);

	public boolean sliceOrderingIsForwardOrientation();

	public void setOriginalSliceNumber(int sliceNumber);

	public void addSliceListener(SliceListener sliceListener, int direction);

	public int getNativeSliceDirection();

	public void addTransformPost();

	/**
	 * Takes the viewer to follow, its position and its orientation code in one call.
	 */
	public void sync(MangoSliceViewer masterViewer, Coordinate masterPosition, int masterOrientation);

	public ByteBuffer createROIFileBuffer3D();

	/**
	 * Takes a maximum size, a current voxel position and an int of ROIs to ignore, and answers
	 * with a boolean.
	 */
	public boolean passesClusterRejection(int maxSize, int xCurr, int yCurr, int zCurr, int ignoreROIs);

	public Coordinate getCurrentIndex(Coordinate mmCoord);

	/**
	 * Pairs the timepoint with the ImageVolume it applies to, unlike getCurrentTimepoint, which
	 * takes nothing.
	 */
	public void setCurrentTimepoint(int currentTimepoint, ImageVolume imageVolume);

	public boolean isScrollwheelSlices();

	public void updateToolBoxSlice(int screenType, int sliceDim);

	/**
	 * The window level arrives as an int pair, minimum then maximum.
	 */
	public void windowLevelChanged(int newMin, int newMax);

	public boolean isSpecialNavFunctionPrimed();

	public void updateSurfaceTextures(boolean b);

	public Dimension getSize();

	public void setCurrentOverlay(Volume vol);

	/**
	 * Start and end calls for an indeterminate progress bar, alongside makeProgressMeter, which
	 * builds a meter from a string.
	 */
	public void startIndeterminateProgressBar();

	public void endIndeterminateProgressBar();

	public void doROIVolumeStats(boolean ROIOnly);

	public void selectAllROIs();

	public boolean isOrthoWide();
    
}
