/*
 * Holds the bare description of an image (grid size in voxels, voxel spacing, origin and the
 * source file) and answers the viewer and controller interfaces without drawing any image. The
 * size, spacing and origin fields are set through their setters and read back as fresh
 * ImageDimensions, VoxelDimensions and MangoImage objects, with getMangoData combining all of
 * them. The toolbox, coordinate type, viewer placement, radiological mode and version are looked
 * up on the MangoExecutive passed to the constructor at each call. Surface frames are built
 * through StandAloneSurfaceLoader, and the image title comes from toString. Every other override
 * keeps no state: it returns a fixed null, -1, 0, false or true, or does nothing.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.visualization.StandAloneSurfaceLoader;
import edu.garsalio.ric.visualization.SurfaceBuildParameters;
import edu.garsalio.ric.visualization.SurfaceController;
import edu.garsalio.ric.visualization.SurfaceRender;
import edu.garsalio.ric.visualization.SurfaceViewerFrame;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Transform;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VoxelDimensions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.swing.JFrame;

/**
 * Implements both MangoSurfaceViewer and ViewerController, so one object can be handed to code
 * that expects either. The only state is the fields below, and only the explicit setters change
 * it.
 */
public class DummyViewer implements MangoSurfaceViewer, ViewerController {
    /**
     * Target of every delegated call (toolbox, next viewer location and size, surface frames,
     * radiological mode, version). The constructor does not check it, so a null executive makes
     * those calls throw NullPointerException.
     */
    private MangoExecutive mango;
    /**
     * Grid size in voxels along x, y and z. Starts at IMAGE_SIZE_DEFAULT and changes only through
     * setImageDimensions.
     */
    private int xDim;
    private int yDim;
    private int zDim;
    /**
     * Voxel spacing per axis, stored as float. The getters widen it to double.
     */
    private float xSize;
    private float ySize;
    private float zSize;
    
    /**
     * Null until setLoadedFile is called. Its name becomes the title, and the file itself is
     * passed into the MangoImage built by getMangoData.
     */
    private File loadedFile;
    
    /**
     * Starts as a non-null Coordinate. setOrigin refuses null, so getOrigin never returns null.
     */
    private Coordinate origin = new Coordinate();
    
    
    
    /**
     * These are public, static and not final, so they can be reassigned. The constructor copies
     * their values, so a change affects only viewers created afterwards.
     */
    public static int IMAGE_SIZE_DEFAULT = 256;
    public static float VOXEL_SIZE_DEFAULT = 1;
    
    
    
    /**
     * Takes the executive that supplies the toolbox and placement, then gives every axis the
     * default grid size and voxel spacing.
     */
    public DummyViewer(MangoExecutive mango){
        this.mango = mango;
        // The chained assignment gives x, y and z the same value: 256 unless IMAGE_SIZE_DEFAULT
        // was changed first.
        xDim = yDim = zDim = IMAGE_SIZE_DEFAULT;
        xSize = ySize = zSize = VOXEL_SIZE_DEFAULT;
    }
    
    
    /**
     * Passing null to setLoadedFile is accepted and makes toString return an empty string again.
     */
    public File getLoadedFile(){ return loadedFile; }
    public void setLoadedFile(File loadedFile){ this.loadedFile = loadedFile; }
    
    /**
     * Returns the held reference itself, so a caller that changes the returned Coordinate changes
     * this viewer's origin too.
     */
    public Coordinate getOrigin(){ return this.origin; }
    /**
     * A null argument is ignored and the current origin is kept. A non-null one is stored as the
     * same reference, so later changes by the caller show up here and in getMangoData.
     */
    public void setOrigin(Coordinate origin){ if(origin != null) this.origin = origin; }
    
    
    /**
     * Asks the executive on every call rather than keeping a copy, so a replaced toolbox is seen
     * at once.
     */
    public MangoToolBox getToolBox(){ return mango.getToolBox(); }
    public MangoExecutive getMangoExecutive(){ return mango; }
    
    /**
     * Read from the toolbox. setCoordinateType below does nothing, so the value changes only
     * through the toolbox.
     */
    public int getCoordinateType(){ return getToolBox().getCoordinateType(); }
    
    /**
     * Both placement getters ask the executive for the next viewer location and size each time
     * they are called.
     */
    public Point getViewerLocation(){ return mango.getNextViewerLocation(); }
    public Dimension getViewerSize(){ return mango.getNextViewerSize(); }
    
    
    /**
     * Used to open a window for a surface render.
     */
    @Override
    public SurfaceViewerFrame makeSurfaceFrame(SurfaceRender render, Point startPoint, Dimension startDim){
        // startPoint is ignored and the location comes from getViewerLocation instead. startDim
        // and the render are passed through unchanged.
        return StandAloneSurfaceLoader.makeStandAloneSurfaceFrame(mango, render, getViewerLocation(), startDim);
    }
    
    
    /**
     * Copies the first three entries into x, y and z. A null array is ignored, extra entries are
     * ignored, and fewer than three entries throw ArrayIndexOutOfBoundsException after the earlier
     * axes are already set. Example: {128, 128, 64} gives xDim 128, yDim 128, zDim 64.
     */
    public void setImageDimensions(int[] dims){
        if(dims != null){
            xDim = dims[0];
            yDim = dims[1];
            zDim = dims[2];
        }
    }
    
    /**
     * Same rules as setImageDimensions for spacing. For example, {0.5f, 0.5f, 2f} gives half-unit
     * voxels in plane and two-unit slices. Null is ignored, and a short array throws after partly
     * updating the fields.
     */
    public void setVoxelDimensions(float[] dims){
        if(dims != null){
            xSize = dims[0];
            ySize = dims[1];
            zSize = dims[2];
        }
    }
    
    /**
     * Builds a new ImageDimensions on each call from the current fields, with 0 as the fourth
     * constructor argument. It then sets X, Y and Z again to the same values. Because each call
     * gives a new object, changing it does not touch this viewer.
     */
    public ImageDimensions getImageDimensions(){
        ImageDimensions id = new ImageDimensions(xDim, yDim, zDim, 0);
        id.setX(xDim);
        id.setY(yDim);
        id.setZ(zDim);
        return id;
    }
    
    /**
     * Builds a new VoxelDimensions on each call from the stored spacing, with 0 as the fourth
     * argument, and sets each axis size again before returning it.
     */
    public VoxelDimensions getVoxelDimensions(){
        VoxelDimensions vd = new VoxelDimensions(xSize, ySize, zSize, 0);
        vd.setXSize(xSize);
        vd.setYSize(ySize);
        vd.setZSize(zSize);
        return vd;
    }
    
    /**
     * Combines the current grid, spacing, origin and file into a new MangoImage. Every other
     * constructor argument is null, and the MangoData holds that image with null in its other two
     * slots. The origin is passed as the held reference, not as a copy.
     */
    public MangoData getMangoData(){
        MangoImage mi = new MangoImage(null, getImageDimensions(), getVoxelDimensions(), null, null, getOrigin(), null, null, loadedFile);
        return new MangoData(mi, null, null);
    }
    
    
    /**
     * These read the plain fields. Each size getter widens float to double, so a spacing of 0.9f
     * reads back as 0.8999999761581421.
     */
    public int getXDim(){ return xDim; }
    public int getYDim(){ return yDim; }
    public int getZDim(){ return zDim; }
    public double getXSize(){ return xSize; }
    public double getYSize(){ return ySize; }
    public double getZSize(){ return zSize; }
    
    
    /**
     * Returns the file's name without its directory, or an empty string when no file is set.
     * getImageTitle relies on this.
     */
    @Override
    public String toString(){
        if(loadedFile != null) return loadedFile.getName();
        return "";
    }
    
    
    /**
     * The title matches toString, so it is empty until a file is set.
     */
    @Override
    public String getImageTitle(){ return toString(); }
    /**
     * No volume is held, so callers get null from both getVolume and getCurrentVolume.
     */
    @Override
    public Volume getVolume() { return null; }
    /**
     * Slice number and direction are both -1, a value no real slice index takes.
     */
    @Override
    public int getMainSliceNumber() { return -1; }
    @Override
    public int getMainSliceDirection() { return -1; }
    /**
     * Every getCurrentCoordinate overload returns null and leaves its arguments unchanged,
     * whatever flags are passed.
     */
    @Override
    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble) { return null; }
    @Override
    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble, boolean forceIndex) { return null; }
    @Override
    public Coordinate getCurrentCoordinate(Coordinate coor, Coordinate coorNew) { return null; }
    @Override
    public boolean isEditingDisabled() { return false; }
    /**
     * Reports ortho-slice mode as true, while the other mode queries here report false.
     */
    @Override
    public boolean isOrthoSliceMode() { return true; }
    @Override
    public boolean isStopPainting() { return false; }
    @Override
    public Object getToolBoxStateObj() { return null; }
    @Override
    public boolean isInWorkingState() { return false; }
    @Override
    public void updateCrosshairSelection(ScreenSlice aImage) {}
    @Override
    public boolean isSynced() { return false; }
    @Override
    public void updateSurface() {}
    @Override
    public void setContainsMouse(boolean value) {}
    /**
     * The surface threshold and the screen ratio, maximum and minimum all read -1.
     */
    @Override
    public double getSurfaceThreshold() { return -1; }
    @Override
    public double getScreenRatio() { return -1; }
    @Override
    public double getScreenSliceMax() { return -1; }
    @Override
    public double getScreenSliceMin() { return -1; }
    @Override
    public int getHistogramOverlayCode() { return -1; }
    @Override
    public boolean isHistogramUsingROI() { return false; }
    /**
     * The origin differences are fixed at -1 and do not depend on the origin field.
     */
    @Override
    public int getOriginDiffX() { return -1; }
    @Override
    public int getOriginDiffY() { return -1; }
    @Override
    public int getOriginDiffZ() { return -1; }
    @Override
    public void updateFrameEditMenu() {}
    @Override
    public void updateHistogramDialog() {}
    @Override
    public Volume getCurrentVolume() { return null; }
    @Override
    public boolean isCurrentIndexTransformMode() { return false; }
    @Override
    public boolean isCurrentWorldTransformMode() { return false; }
    @Override
    public boolean isIndexTransformMode() { return false; }
    @Override
    public boolean isWorldTransformMode() { return false; }
    /**
     * The three conversion methods leave the passed Coordinate exactly as it was, so callers see
     * no conversion.
     */
    @Override
    public void convertMMToWorldCoordinate(Coordinate coor) {}
    @Override
    public void convertIndexToWorldCoordinate(Coordinate coor) {}
    @Override
    public void convertWorldToIndexCoordinate(Coordinate coor) {}
    /**
     * The timepoint setter discards its value, and getCurrentTimepoint still returns -1.
     */
    @Override
    public void setCurrentTimepoint(int val) {}
    @Override
    public void setShowCrosssectionMarker(boolean value) {}
    @Override
    public void updateCrosssection(Point2D aPoint, boolean isMM) {}
    /**
     * This overload returns -1 for any direction. The no-argument getXSize above returns the
     * stored spacing instead.
     */
    @Override
    public double getXSize(int sliceDirection) { return -1; }
    @Override
    public double getYSize(int sliceDirection) { return -1; }
    @Override
    public Crosssection getCrosssection() { return null; }
    /**
     * All three line managers are null, so callers must handle null before using them.
     */
    @Override
    public LOIManager getLOIManagerAxial() { return null; }
    @Override
    public LOIManager getLOIManagerCoronal() { return null; }
    @Override
    public LOIManager getLOIManagerSagittal() { return null; }
    @Override
    public Timeseries getTimeseries() { return null; }
    /**
     * Gives null rather than an empty array, which fits hasSelectedROIs returning false.
     */
    @Override
    public ROI[] getAllSelectedROIs() { return null; }
    /**
     * Setting the slice direction or number has no effect, and the matching getters keep returning
     * -1.
     */
    @Override
    public void setMainSliceDirection(int sliceType) {}
    @Override
    public void setMainSliceNumber(int sliceNum) {}
    @Override
    public int getMainSliceType() { return -1; }
    @Override
    public void clearPolyLine() {}
    @Override
    public void updateSurfaceShapeVisibility() {}
    /**
     * There is no overlay manager, and hasOverlays returns false.
     */
    @Override
    public OverlayManager getOverlayManager() { return null; }
    @Override
    public boolean isTempImage() { return false; }
    @Override
    public int getSliceNumberInSliceDirection() { return -1; }
    @Override
    public void removeOverlay(int overlayIndex) {}
    @Override
    public void incrementROIToolSize() {}
    @Override
    public void decrementROIToolSize() {}
    @Override
    public void updateVOIMode() {}
    /**
     * Both setCurrentCoordinate overloads discard their arguments.
     */
    @Override
    public void setCurrentCoordinate(Coordinate coor) {}
    @Override
    public void setCurrentCoordinate(Coordinate coor, boolean indexOnly, int labelType) {}
    @Override
    public void updateScreenSliceTransforms() {}
    @Override
    public Coordinate getCurrentCoordinate(Coordinate coor) { return null; }
    @Override
    public Coordinate getCurrentCoordinate(Coordinate coor, boolean useDouble) { return null; }
    @Override
    public boolean hasSelectedROIs() { return false; }
    /**
     * Returns -1 as a byte, which means all bits are set.
     */
    @Override
    public byte getUsedROIs() { return -1; }
    @Override
    public int getCurrentTimepoint() { return -1; }
    /**
     * The URI is null even when a File is set, because only loadedFile is tracked.
     */
    @Override
    public URI getLoadedURI() { return null; }
    /**
     * Reports false even after setLoadedFile, because no image data is held.
     */
    @Override
    public boolean isImageLoaded() { return false; }
    @Override
    public int getAxialSliceNumber() { return -1; }
    @Override
    public int getCoronalSliceNumber() { return -1; }
    @Override
    public int getSagittalSliceNumber() { return -1; }
    /**
     * With no transforms held, the current transform is null and the count is -1.
     */
    @Override
    public Transform getCurrentTransform() { return null; }
    @Override
    public int getTransformIndex(Transform aTransform) { return -1; }
    @Override
    public int getNumTransforms() { return -1; }
    @Override
    public void setCurrentTransform(int index) {}
    @Override
    public void updateTransformMode() {}
    @Override
    public void updateTransformManualPanel() {}
    /**
     * The panel argument is dropped, and getManualTransformPanel returns null.
     */
    @Override
    public void setTransformManualPanel(AddEditTransformPanel panel) {}
    @Override
    public void removeTransform(int index) {}
    @Override
    public AddEditTransformPanel getManualTransformPanel() { return null; }
    /**
     * The repaint and update requests here do nothing, since nothing is drawn.
     */
    @Override
    public void updateScreenSlices() {}
    @Override
    public void paintAllSlices() {}
    @Override
    public void updateViewer() {}
    @Override
    public void clearOverlayData() {}
    @Override
    public void repaint() {}
    /**
     * There is no histogram, so the histogram setters and updates below do nothing.
     */
    @Override
    public Histogram getHistogram() { return null; }
    @Override
    public void setHistogramAlpha(int val) {}
    @Override
    public void updateHistogram() {}
    @Override
    public void setShowHistogram(boolean value) {}
    @Override
    public void setHistogramOverlayState(boolean value) {}
    @Override
    public void clearHistogram() {}
    @Override
    public int getCurrentOverlayIndex() { return -1; }
    @Override
    public int getCurrentOverlayCode() { return -1; }
    /**
     * All three screen-volume getters return null.
     */
    @Override
    public ScreenVolume getCurrentScreenVol() { return null; }
    @Override
    public ScreenVolume getBaseScreenVol() { return null; }
    @Override
    public ScreenVolume getScreenVolume() { return null; }
    @Override
    public boolean hasOverlays() { return false; }
    /**
     * There is no frame. Code that positions dialogs against getFrame gets null.
     */
    @Override
    public JFrame getFrame() { return null; }
    @Override
    public void associateWindow(ViewerAssociated aWindow) {}
    /**
     * The message and title are discarded, so errors sent here reach no user.
     */
    @Override
    public void showErrorDialog(String message, String title) {}
    @Override
    public boolean isActive() { return false; }
    /**
     * Both isActive overloads return false, whatever value is passed.
     */
    @Override
    public boolean isActive(boolean value) { return false; }
    @Override
    public void updateFrameMenu() {}
    @Override
    public void setCurrentROI(int val) {}
    @Override
    public boolean isVOIMode() { return false; }
    /**
     * Both doRangeMultipleROI overloads ignore their thresholds and colors.
     */
    @Override
    public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound) {}
    @Override
    public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound) {}
    @Override
    public boolean isShowingROI() { return false; }
    @Override
    public boolean isShowingROIEdge() { return false; }
    @Override
    public boolean isShowingROIMask() { return false; }
    @Override
    public boolean isShowingROIStats() { return false; }
    /**
     * The ROI and POI managers are null, and every ROI mode query below returns false.
     */
    @Override
    public ROIManager getROIManager() { return null; }
    @Override
    public POIManager getPOIManager() { return null; }
    @Override
    public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum) { return false; }
    @Override
    public boolean isROIToolMode() { return false; }
    @Override
    public void updateROISlices() {}
    @Override
    public void resetAllClipboardsUndo() {}
    /**
     * The ROI mode is -1 and the tool size is -1.
     */
    @Override
    public int getROIMode() { return -1; }
    @Override
    public boolean isROIMode() { return false; }
    @Override
    public boolean isROIDrawMode() { return false; }
    @Override
    public boolean isROIRealShapeMode() { return false; }
    @Override
    public boolean isROIPolyLineMode() { return false; }
    @Override
    public boolean isLOIMode() { return false; }
    @Override
    public boolean isPOIMode() { return false; }
    @Override
    public boolean isROIMagicWandMode() { return false; }
    @Override
    public boolean isROIMagicWandModeDelete() { return false; }
    @Override
    public boolean isROIMagicWandModePreserve() { return false; }
    @Override
    public boolean isROIMagicWandModeCopy() { return false; }
    @Override
    public boolean isROIMagicWandModeDilate() { return false; }
    @Override
    public boolean isROIMagicWandModeErode() { return false; }
    @Override
    public boolean isROIEllipseMode() { return false; }
    /**
     * The edge and mask visibility setters discard their values, and the isShowing queries stay
     * false.
     */
    @Override
    public void setShowROIEdge(boolean value) {}
    @Override
    public void setShowROIMask(boolean value) {}
    @Override
    public boolean isViewerHideROI() { return false; }
    @Override
    public void setViewerHideROI(boolean value) {}
    /**
     * None of the connected-component actions below changes anything, whatever point or range is
     * given.
     */
    @Override
    public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis) {}
    @Override
    public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis) {}
    @Override
    public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void doSelectedComponentErode2D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void doSelectedComponentCopy2D(Point aPoint) {}
    @Override
    public void doSelectedComponentCopy3D(Point aPoint) {}
    @Override
    public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max) {}
    @Override
    public void initializeCurrentROI() {}
    @Override
    public void pointSelectionChanged() {}
    @Override
    public void deselectAllROIs() {}
    @Override
    public int getROIToolSize() { return -1; }
    /**
     * POI change notices are accepted and ignored.
     */
    @Override
    public void pointChanged(POI point) {}
    @Override
    public void pointChangingStopped(POI point) {}
    @Override
    public boolean isClosing() { return false; }
    /**
     * Each default color lookup gives -1 for any index.
     */
    @Override
    public int lookupDefaultRed(int index) { return -1; }
    @Override
    public int lookupDefaultGreen(int index) { return -1; }
    @Override
    public int lookupDefaultBlue(int index) { return -1; }
    @Override
    public void toggleSliceViews(boolean ccw) {}
    @Override
    public void decrementSlice(int sliceType) {}
    /**
     * Always returns false and moves nothing.
     */
    @Override
    public boolean incrementSlice(int sliceType) { return false; }
    @Override
    public void moveToCenter() {}
    @Override
    public void moveToOrigin() {}
    @Override
    public void selectCoordinate() {}
    /**
     * Returns null, unlike getMangoData, which builds a MangoImage from the fields.
     */
    @Override
    public MangoImage getBaseMangoImage(){ return null; }
    @Override
    public MangoImage[] getOverlayMangoImages(){ return null; }
    @Override
    public MangoImage[] getOtherMangoImages(){ return null; }
    @Override
    public MangoROI getMangoROI(){ return null; }
    @Override
    public MangoROI[] getOtherMangoROIs(){ return null; }
    /**
     * The convex hull request ignores all of its flags and its range.
     */
    @Override
    public void doConvexHull(double min, double max, boolean exludeZero, boolean within, boolean doRange){}
    @Override
    public void doDeselectAll(){}
    @Override
    public void requestFocus(){}
    @Override
    public void updateWindowTitle(){}
    @Override
    public void updateSurfaceTextures(boolean updateScreenSlices){}
    /**
     * No textures are kept, so this getter returns null for any direction, and the setter discards
     * its images.
     */
    @Override
    public BufferedImage getSurfaceTextureImage(int direction){ return null; }
    @Override
    public void setSurfaceTextureImage(BufferedImage axialImage, BufferedImage coronalImage, BufferedImage sagittalImage){}
    @Override
    public void updateActivePlanes(boolean force){}
    @Override
    public void updateActivePlanes(){}
    @Override
    public void updateSurfaceColor(Color colMin, Color colMax){}
    @Override
    public void updateSurfaceTransform(boolean forceUpdate){}
    @Override
    public void doSticky(SurfaceRender render){}
    /**
     * Neither full buildSurface overload builds anything, and getSurfaceRender stays null.
     */
    @Override
    public void buildSurface(double aMin, double aMax, boolean isRange, double smoothingThreshold, int numIterations, double featureAngle, double fwhm, int size){}
    @Override
    public void buildSurface(double aMin, double aMax, boolean isRange, double smoothingThreshold, int numIterations, double featureAngle, double fwhm, int size, double resX, double resY, double resZ){}
    /**
     * Returns null and adds no point. removePointFromSurface also does nothing.
     */
    @Override
    public POI addPointFromSurface(Coordinate coor, int color) { return null; }
    @Override
    public void removePointFromSurface(POI poi){}
    /**
     * Returns null and adds no line.
     */
    @Override
    public LOIShape addLineFromSurface(Coordinate start, Coordinate end, int color, int dir){ return null; }
    @Override
    public void removeLineFromSurface(LOIShape loi){}
    @Override
    public SurfaceRender getSurfaceRender(){ return null; }
    @Override
    public void doMagicWandRemove(Point point){}
    @Override
    public void doMagicWandPreserve(Point point){}
    @Override
    public void setROIColor(int color){}
    @Override
    public void setROITool(int tool){}
    /**
     * Both addNewImage overloads return null and create no viewer.
     */
    @Override
    public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, String orientation, String name){ return null; }
    @Override
    public ViewerController addNewImage(ImageDimensions id, VoxelDimensions vd, ImageRange ir, ByteBuffer[] buf, String orientation, String name){ return null; }
    @Override
    public void associatePluginWindow(String des, JFrame win){}
    @Override
    public void closeAssociatedWindow(String des){}
    /**
     * Returns null whether or not includeSelf is set.
     */
    @Override
    public ViewerController[] getAllViewerControllers(boolean includeSelf){ return null; }
    /**
     * Both getAtlas overloads return null.
     */
    @Override
    public Atlas getAtlas(String atlasName){ return null; }
    /**
     * The library and temp directories are null, so callers that build file paths from them must
     * check first.
     */
    @Override
    public File getLibDir(){ return null; }
    @Override
    public SurfaceController getSurfaceController(){ return null; }
    @Override
    public File getTempDir(){ return null; }
    /**
     * Location and size changes are discarded. getLocation and getSize return null.
     */
    @Override
    public void setViewerLocation(Point aPoint){}
    @Override
    public void setViewerSize(int width){}
    @Override
    public void toFront(){}
    @Override
    public void updateAllViewers(){}
    /**
     * Listeners passed here are not stored, so they never receive events, and the matching remove
     * methods do nothing.
     */
    @Override
    public void addKeyListener(KeyListener kl){}
    @Override
    public void addMouseListener(MouseListener ml, int sliceDir){}
    @Override
    public void addMouseMotionListener(MouseMotionListener ml, int sliceDir){}
    @Override
    public void addOverlay(ImageVolume imageVolume, boolean inWorldMode, int transformIndex){}
    @Override
    public void addSliceListener(SliceListener sl, int sliceDirection){}
    /**
     * The matrix and name are dropped, and getNumTransforms stays -1.
     */
    @Override
    public void addTransform(int type, double[][] mat, String name){}
    @Override
    public void doClickMenuItem(String name){}
    @Override
    public Atlas getAtlas(){ return null; }
    /**
     * Returns 0, while getTransformIndex returns -1.
     */
    @Override
    public int getCurrentTransformIndex(){ return 0; }
    /**
     * Returns null even though getOrigin holds a Coordinate. setImageOrigin does nothing, so only
     * setOrigin changes the origin.
     */
    @Override
    public Coordinate getImageOrigin(){ return null; }
    /**
     * Every getMainImage overload returns null, whatever buffer, slice or time index is passed.
     */
    @Override
    public BufferedImage getMainImage(BufferedImage bi, int aSlice){ return null; }
    @Override
    public BufferedImage getMainImage(){ return null; }
    @Override
    public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean exclude){ return null; }
    @Override
    public BufferedImage getMainImage(BufferedImage bi, int aSlice, int timeIndex, boolean exclude){ return null; }
    @Override
    public BufferedImage getMainImage(boolean exclude){ return null; }
    /**
     * The main slice position reads 0, and setMainSlicePosition discards its value.
     */
    @Override
    public int getMainSlicePosition(){ return 0; }
    @Override
    public AffineTransform getScreenTransform(int dir){ return null; }
    @Override
    public void importROI(URI uri, boolean forceWorldSpace){}
    @Override
    public BufferedImage makePluginOverlay(int sliceDirection){ return null; }
    /**
     * There is no progress meter, so callers get null.
     */
    @Override
    public ProgressMeter makeProgressMeter(String des){ return null; }
    @Override
    public void pluginOperationCompleted(){}
    @Override
    public void removeKeyListener(KeyListener kl){}
    @Override
    public void removeMouseListener(MouseListener ml, int sliceDir){}
    @Override
    public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir){}
    @Override
    public void removePluginOverlays(){}
    @Override
    public void removeSliceListener(SliceListener sl, int sliceDirection){}
    /**
     * Discards the value. getCoordinateType reads from the toolbox instead.
     */
    @Override
    public void setCoordinateType(int type){}
    @Override
    public void setImageOrigin(Coordinate coor){}
    @Override
    public void setMainSlicePosition(int slicePos){}
    @Override
    public void setNavigationDisabledState(boolean value){}
    @Override
    public void setShowLowerCrosshairs(boolean show){}
    @Override
    public void setShowMainCrosshairs(boolean show){}
    @Override
    public void setStopPaintingState(boolean value){}
    /**
     * Both updateRange overloads do nothing.
     */
    @Override
    public void updateRange(){}
    @Override
    public void updateRange(ScreenImage si){}
    @Override
    public void updateToolBox(){}
    @Override
    public Dimension getSize() { return null; }
    /**
     * Returns true to report that closing succeeded, with nothing to release.
     */
    @Override
    public boolean close() { return true; }
    @Override
    public Point getLocation() { return null; }
    /**
     * There is no viewer frame and no associated windows.
     */
    @Override
    public MangoViewerFrame getMangoViewerFrame() { return null; }
    @Override
    public void setAsDead(){}
    @Override
    public void updateAllFunctionHotKeys(String[] actionNames){}
    @Override
    public ViewerAssociated[] getAllAssociatedWindows() { return null; }
    /**
     * All window placement helpers return null for any size.
     */
    @Override
    public Point findGoodPluginWindowLocation(Dimension size) { return null; }
    @Override
    public Point findCenterRelativeToScreen(Dimension size) { return null; }
    @Override
    public Point findCenterRelativeToViewer(Dimension size) { return null; }
    @Override
    public Dimension findCurrentDisplaySize() { return null; }
    @Override
    public Rectangle findCurrentDisplayBounds() { return null; }
    @Override
    public Insets findCurrentDisplayInsets() { return null; }
    /**
     * Warnings are discarded, just like error dialogs.
     */
    @Override
    public void showWarningDialog(String message, String title){}
    /**
     * Returns null, and setCurrentIndex discards its argument.
     */
    @Override
    public Coordinate getCurrentIndex(Coordinate coor){ return null; }
    @Override
    public void setCurrentIndex(Coordinate coor){}
    /**
     * Reports true for any coordinate, including null, because no bounds are checked.
     */
    @Override
    public boolean containsIndex(Coordinate coor){ return true; }
    /**
     * Zoom factors read 0, and the setters discard their values.
     */
    @Override
    public double getZoomFactor(){ return 0; }
    @Override
    public double getZoomFactorPrevious(){ return 0; }
    @Override
    public void setZoomFactor(double val, int sliceDirection){}
    @Override
    public void setZoomFactorPrevious(double val){}
    /**
     * Zoom location and pan amounts all read 0 on every axis.
     */
    @Override
    public int getZoomLocationX(){ return 0; }
    @Override
    public int getZoomLocationY(){ return 0; }
    @Override
    public int getZoomLocationZ(){ return 0; }
    @Override
    public void setZoomLocation(int xLoc, int yLoc, int sliceDirection){}
    /**
     * Always false.
     */
    @Override
    public boolean isZooming(){ return false; }
    @Override
    public void setCurrentPanLocation(int xLoc, int yLoc, int sliceDirection){}
    @Override
    public int getPanAmountX(){ return 0; }
    @Override
    public int getPanAmountY(){ return 0; }
    @Override
    public int getPanAmountZ(){ return 0; }
    @Override
    public void setStartPanLocation(int xLoc, int yLoc, int sliceDirection){}
    @Override
    public void setPanAmountX(int val){}
    @Override
    public void setPanAmountY(int val){}
    @Override
    public void setPanAmountZ(int val){}
    @Override
    public void reorderSurfaceOverlays(){}
    /**
     * These deprecated progress bar hooks do nothing.
     */
    @Override
    @Deprecated
    public void endIndeterminateProgressBar(){}
    @Override
    @Deprecated
    public void startIndeterminateProgressBar(){}
    /**
     * The ROI color and tool read 0, and setROIColor and setROITool discard their values.
     */
    @Override
    public int getROIColor(){ return 0; }
    @Override
    public int getROITool(){ return 0; }
    /**
     * This deprecated getter returns -1.
     */
    @Override
    @Deprecated
    public int getCurrentROI(){ return -1; }
    /**
     * Gives 0 for any color, and getNextShape returns null.
     */
    @Override
    public int getShapeCount(int aColor){ return 0; }
    @Override
    public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color){ return null; }
    @Override
    public LOIShape[] getAllSelectedLOIs(){ return null; }
    /**
     * The save directory is null.
     */
    @Override
    public String getSaveDirectory(){ return null; }
    /**
     * The axial, coronal and sagittal setters discard their slice numbers, and their getters
     * return -1.
     */
    @Override
    public void setAxialSliceNumber(int sliceNum){}
    @Override
    public void setCoronalSliceNumber(int sliceNum){}
    @Override
    public void setSagittalSliceNumber(int sliceNum){}
    /**
     * This overload ignores the direction as well as the point.
     */
    @Override
    public void updateCrosssection(Point2D aPoint, boolean isMM, int direction){}
    @Override
    public void importROI(URI uri, boolean forceWorldSpace, boolean isMangoROI){}
    /**
     * There is no logical manager.
     */
    @Override
    public LogicalManager getLogicalManager(){ return null; }
    @Override
    public void updateSurfaceColors(){}
    @Override
    public void updateSurfaceMenu(){}
    /**
     * Asks the executive on each call, so this follows the application-wide setting.
     */
    @Override
    public boolean isRadiologicalMode(){ return mango.isRadiologicalMode(); }
    /**
     * These overloads return 0 for any direction. The no-argument getXDim and getYDim return the
     * stored grid size.
     */
    @Override
    public int getXDim(int sliceDirection){ return 0; }
    @Override
    public int getYDim(int sliceDirection){ return 0; }
    /**
     * The parameter object is ignored, like the other buildSurface overloads.
     */
    @Override
    public void buildSurface(SurfaceBuildParameters params){}
    /**
     * Returns null and builds no volume.
     */
    @Override
    public ImageVolume makeNewVolume(){ return null; }
    /**
     * Does nothing. The origin changes only through setOrigin.
     */
    @Override
    public void setOriginTo(Coordinate coor){}
    @Override
    public void buildSurface(){}
    /**
     * Writes each message as one line to standard error, the only logging done here.
     */
    @Override
    public void logToConsole(String text){ System.err.println(text); }
    /**
     * The version string is whatever the executive reports.
     */
    @Override
    public String getMangoVersion(){ return mango.getVersion(); }
    @Override
    public void addTransform(){}
    /**
     * No file is written for any name.
     */
    @Override
    public void saveFile(String fileName){}
    /**
     * Always false.
     */
    @Override
    public boolean sliceOrderingIsForwardOrientation(){ return false; }
    /**
     * Discarded. getNativeSliceDirection returns 0.
     */
    @Override
    public void setOriginalSliceNumber(int sliceNum){}
    @Override
    public int getNativeSliceDirection(){ return 0; }
    /**
     * The URI, volume, color table and transparency are all ignored, and no overlay is added.
     */
    @Override
    public void addOverlay(URI uri, ImageVolume imageVolume, String colorTable, double transparency){}
    /**
     * Does nothing, like the no-argument addTransform.
     */
    @Override
    public void addTransformPost(){}
}
