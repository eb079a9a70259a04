package edu.garsalio.ric.mango;
import edu.garsalio.ric.filter.FilterBuffer;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.LOISpecialManager;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.Utilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import java.awt.Point;
import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import edu.garsalio.ric.filter.Filter;
import edu.garsalio.ric.filter.FilterRank;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.ShapesSpecialManager;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.utilities.JOptionPaneUser;
import edu.garsalio.ric.utilities.MultiLineDialogPanel;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Image;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageOperationTreeNode;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.NIFTI;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.Transform;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base panel for the slice viewers.
 *
 * Base panel shared by the slice viewers. The listener callbacks that redraw hand their work to
 * the Swing event thread with invokeLater, so they may be called from any thread.
 * volumeTransformChanged is the exception and runs on the caller's thread.
 *
 * Base slice viewer that runs statistics for the current slice, all slices or the whole volume,
 * and turns finished calculations into lines in the results window. Sizes and ranges always come
 * from the base volume, even when the statistics run on the current screen volume, which may be an
 * overlay.
 *
 * Slice viewer base that turns volume, ROI, LOI and POI calculation events into results lines and
 * runs image, filter and ROI operations on the main volume.
 **/
public abstract class BasicViewer extends javax.swing.JPanel implements MangoSliceViewer, ROIManagerUser,   ImageStatsUser,  POIUser,  LOIShapeUser, VolumeUser, VolumeListener{

  /**
   * Indicates that painting should be stopped. Initially false.
   */
  private boolean stopPainting;

  /**
   * Indicates that another viewer is sync'ed with this viewer. Initially false.
   */
  private boolean isSynced;

  /**
   * Indicates mouse presence within the viewer. Initially false.
   */
  private boolean containsMouse;

  /**
   * Local reference to the Mango toolbox. Set by setExecutive().
   */
  private MangoToolBox toolBox;

  /**
   * Local reference to main application executive. Set by setExecutive().
   */
  private MangoExecutive mango;

  /**
   * The main volume.
   */
  protected Volume volume;

  /**
   * Local reference to the associated ScreenVolume object.
   */
  protected ScreenVolume screenVol;

  /**
   * The URI of the loaded volume. This may be a file URI.
   */
  private URI loadedFile;

  /** The main image. */
  protected ScreenSlice mainImage;

  /** The lower left image. */
  protected ScreenSlice lowerImageLeft;

  /** The lower right image. */
  protected ScreenSlice lowerImageRight;

  /** Local reference to the axial image.
   */
  protected ScreenSlice axialImage;

  /** Local reference to the coronal image.
   */
  protected ScreenSlice coronalImage;

  /** Local reference to the sagittal image.
   */
  protected ScreenSlice sagittalImage;

  /**
   * Local reference to the internal ROI manager. Maintains ROI data.
   */
  protected ROIManager roiManager;

  //LOI = Line Of Interest
  //Possible Line segments may be a Polyline
  //or a Line segment from the cross section ROI.
  protected LOIManager loiManagerAxial;

  /**
   * Line manager for coronal slices, built in initializeLOIManagers with the volume's Y dimension
   * as its slice count and handed to every ScreenSlice. The statistics methods walk its per-slice
   * shape lists.
   */
  protected LOIManager loiManagerCoronal;

  /**
   * Line manager for sagittal slices, built from the volume's X dimension with direction 2 and
   * shared with all three slices like the other two line managers.
   */
  protected LOIManager loiManagerSagittal;

  /**
   * Special line manager for axial slices; initializeLOIManagers gives it only to the axial
   * ScreenSlice, unlike the plain line managers, which every slice receives.
   */
  protected LOISpecialManager loiManagerAxialP;

  /**
   * Special line manager for coronal slices, built from the Y dimension and given only to the
   * coronal ScreenSlice.
   */
  protected LOISpecialManager loiManagerCoronalP;

  /**
   * Special line manager for sagittal slices, built from the X dimension and given only to the
   * sagittal ScreenSlice.
   */
  protected LOISpecialManager loiManagerSagittalP;

  /**
   * Point manager created by initializePOIManager from the volume's dimensions and voxel sizes;
   * the same instance goes to all three slices. Statistics methods walk its per-slice linked lists
   * through getPOIs and getNextAxial, getNextCoronal or getNextSagittal.
   */
  protected POIManager poiManager;

  /**
   * Special point manager built from the dimensions only; it is passed to the slices together with
   * poiManager.
   */
  protected POISpecialManager poiManagerSpecial;

  /**
   * Indeterminate progress bar.
   */
  protected ProgressBar pbIndeterminate;

  /**
   * ROI buffer for the 2D view.
   */
  protected ByteBuffer roiBuffer;

  /**
   * ROI buffer for the 3D view.
   */
  protected ByteBuffer roiBuffer3D;

  /**
   * Overlay manager.
   */
  protected OverlayManager overlayManager;

  /**
   * Histogram.
   */
  protected Histogram histogram;

  /**
   * Crosssection.
   */
  protected Crosssection crosssection;

  /**
   * Timeseries.
   */
  protected Timeseries timeseries;

  /**
   * ROI counts.
   */
  protected ROICounts roiCounts;

  /**
   * Logical manager.
   */
  protected LogicalManager logicalManager;

  /**
   * Ruler shape.
   */
  protected LOIOrthogonal rulerShape;

  /**
   * Angle shape.
   */
  protected LOIOrthogonal angleShape;

  /**
   * Manages filtered buffers.
   */
  protected FilterBuffer filterBuffer;

  /**
   * Panel for manually adding or editing transforms.
   */
  protected AddEditTransformPanel transformManualPanel;

  /**
   * General purpose buffer.
   */
  protected byte[] buffer = new byte[2048];

  /**
   * Size of the general purpose buffer.
   */
  protected int bufSize = 2048;

  /**
   * Voxel size along the axis with the largest physical extent. setLongestDim sets it together
   * with longestDim, and getTransformParameters divides by it to scale every view to the same
   * physical scale.
   */
  private double longestDimSize;


  /** Zoom factor */
  private double zoomFactor;

  /** Previous zoom factor */
  private double zoomFactorPrevious;

  /**
   * Orientation certainty copied from the volume in reinitializeViewer and pushed to each of the
   * three slices.
   */
  private int orientationCertainty;

  /** longest edge of image */
  private int longestDim;

  /** x location of zoom cursor */
  private int zoomLocX;

  /** y location of zoom cursor */
  private int zoomLocY;

  /** z location of zoom cursor */
  private int zoomLocZ;

  /** x location of pan cursor */
  private int panLocX;

  /** y location of pan cursor */
  private int panLocY;

  /** z location of pan cursor */
  private int panLocZ;

  /** x amount of pan */
  private int panAmountX;

  /** y amount of pan */
  private int panAmountY;

  /** z amount of pan */
  private int panAmountZ;

  /** Indicates that editing is disabled. Initially false */
  private boolean isEditingDisabled;

  /**
   * Flag for displaying ROI edge. Initially true.
   */
  private boolean showROIEdge;

  /**
   * Flag for displaying ROI mask. Initially true.
   */
  private boolean showROIMask;

  /**
   * Flag for displaying ROI statistics. Initially true.
   */
  private boolean showROIStats;

  /**
   * Indicates that navigation in the image is disabled. Initially false.
   */
  private boolean navigationDisabled;

  /**
   * Written by setShowOrientation, which also forwards the value to the three slices and repaints.
   */
  private boolean showOrientation;

  /**
   * Displays the line length.
   */
  private boolean showLineLength;

  /**
   * Displays the angle value.
   */
  private boolean showLineAngle;

  /**
   * Flag for showing only the current overlay.
   */
  private boolean showCurrentOverlay;

  /**
   * Flag for showing all overlays.
   */
  private boolean showAllOverlay;

  /**
   * Indicates that an image has been loaded.
   */
  private boolean imageLoaded;

  /**
   * Flag for lower crosshair display. Initially false.
   */
  private boolean showLowerCrosshairs;

  /**
   * Flag for main crosshair display. Initially false.
   */
  private boolean showMainCrosshairs;

  /**
   * Set by initializeViewer().
   */
  private boolean viewerInitialized;

  /**
   * The volume is set to be reloaded.
   *
   * Cleared after a reload, whether it succeeded or failed.
   */
  private boolean volumeWillBeReloaded;

  /**
   * Set once the viewer has been cleared.
   */
  private boolean isCleared;
	/**
	 * When true, isShowingROI reports false whatever the edge and mask flags say. Turning either
	 * flag on through setShowROIEdge or setShowROIMask clears it again.
	 */
	private boolean hideROI;

  /**
   * Whether closing of the viewer is in progress.
   */
  private boolean isClosing;

  /**
   * Number formatter.
   *
   * Static, so every viewer formats result coordinates through this one instance.
   */
  public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

  /**
   * Long number formatter.
   */
  public static final DisplayNumberFormatter formatterLong = new DisplayNumberFormatter(1);


  /**
   * Pixel gap.
   */
  public static final int GAP = 2;

  /**
   * Minimum allowed zoom factor.
   */
  public static final double ZOOM_FACTOR_MIN = 1.0;

  /**
   * Maximum allowed zoom factor.
   */
  public static final double ZOOM_FACTOR_MAX = 10.0;

  private static final long serialVersionUID = 1L;


  public BasicViewer(){
  super();

  // Double buffering and opacity are enabled up front. Swing then expects this panel to paint its
  // whole area, which paintComponent does through super.paintComponent unless painting is stopped.
  this.setDoubleBuffered(true);
  this.setOpaque(true);

  showROIEdge = true;

  showROIMask = true;

  showROIStats = true;

  // The viewer starts unzoomed. Every other flag, pan amount and zoom location keeps the Java
  // default of false or zero until the first call sets it.
  zoomFactor = 1.0;
  zoomFactorPrevious = 1.0;

  }

/**
 * Constructor for new file loading.
 *
 * @param me a reference to the Mango executive
 * @param mtb a reference to the Mango toolbox
 */
public BasicViewer(MangoExecutive me, MangoToolBox mtb){

  // Runs the default constructor first so the display flags and zoom are in place before the
  // executive and toolbox references are stored.
  this();
  setExecutive(me, mtb);
}

  /**
   * Sets the main mango executive and toolbox.
   *
   * @param me a reference to the mango executive
   * @param mtb a reference to the mango toolbox
   */
  public void setExecutive(MangoExecutive me, MangoToolBox mtb){

    // Both references are stored without checks. Many later methods dereference them directly, so
    // this must be called before any toolbox or executive access.
    mango = me;
    toolBox = mtb;

  }

// ***************** ACCESSORS AND MUTATORS ***********************************

  /**
   * Return the URI of the loaded file.
   * @return the URI of the loaded volume
   */
  public URI getLoadedURI(){
    return loadedFile;
  }

  /**
   * Set a reference to the file currently loaded.
   * @param uri the URI of the loaded volume
   */
  public void setLoadedURI(URI uri){
    loadedFile = uri;
  }

  /**
   * Return a reference to the loaded file.
   * @return reference to the loaded file
   */
  public File getLoadedFile(){
    // File URIs that are absolute go through the File(URI) constructor. Relative file URIs and all
    // non-file URIs fall back to building a File from the URI text.
    if (Utilities.URIisFile(loadedFile)){
      if (loadedFile.isAbsolute()){
        // File(URI) accepts only an absolute, hierarchical file URI, which is why the absolute
        // case is separated from the relative one.
        return new File(loadedFile);
      }
      else {
        return new File(loadedFile.toString());
      }
    }
    else {
      return new File(loadedFile.toString());
    }
  }

  /**
   * Return the directory of the loaded file, or the executive's load directory if it does not exist.
   * @return save directory path
   */
  public String getSaveDirectory(){
    // Falls back to the executive's load directory when the loaded file's parent directory does
    // not exist on disk.
    File loadedFile = getLoadedFile();
    File dirFile = loadedFile.getParentFile();
    if (dirFile.exists()){
      return dirFile.toString();
    }
    else {
      return mango.getLoadFileDirectory();
    }
  }

  /**
   * Explicit initialization.
   */
  protected void initializeViewer(){

    // reinitializeScreenValues and volumeRangeChanged read this flag. Only an initialized viewer
    // copies its screen range back into the volume's display values.
    viewerInitialized = true;

  }

  /**
   * Empty in this base viewer. Slice navigation, overlay removal, transform changes and
   * selectCoordinate call it so that a subclass with a surface view can refresh.
   */
  public void updateSurface() {

  }

  /**
   * Empty in this base viewer; a subclass may override it.
   */
  public void updateSurfaceTextures(boolean redrawFlag) {

  }

  /**
   * Clears the volume, ROI data, slices and overlays of this viewer.
   */
  public void clear(){

    // Everything runs in one try block, so an exception in an early step skips the later releases
    // and only prints a message. isCleared is set first, so updateViewer ignores requests from
    // this point on.
    try {

      isCleared = true;

      if (volume != null){
        // The volume releases its own resources before the reference is dropped.
        volume.clear();

        volume = null;
      }

      if (roiManager != null) {

        // Only the 2D ROI buffer is dropped together with the manager; roiBuffer3D is not touched
        // here.
        roiManager.clear();

        roiBuffer = null;

        roiManager = null;
      }

      // The three slices are cleared while their references still exist. mainImage and the two
      // lower references point to these same three objects, which is why all six references are
      // nulled below.
      if (axialImage != null){
        axialImage.clear();
      }

      if (coronalImage != null){
        coronalImage.clear();
      }

      if (sagittalImage != null){
        sagittalImage.clear();
      }

      // Only the references to the helper windows are dropped here; no window method is called on
      // them.
      histogram = null;
      crosssection = null;
      timeseries = null;
      roiCounts = null;
      logicalManager = null;
      lowerImageRight = null;
      lowerImageLeft = null;
      mainImage = null;
      sagittalImage = null;
      coronalImage = null;
      axialImage = null;

      // Overlays are cleared last, after the slices that draw them.
      if (overlayManager != null){
        overlayManager.clear();

        overlayManager = null;
      }

    }
    catch (Exception ex) {

      System.err.println("Error on closing!");
      System.err.println(ex.getMessage());
    }
  }

  /**
   * Like clear(), but the slices are cleared for reloading a new volume.
   * @see #clear
   */
  public void clearForReload(){
    // Same sequence as clear, except that each slice gets clearForReload instead of clear.
    // isCleared is also set, so updateViewer stays inactive until a caller resets it with
    // setCleared.
    try {
      isCleared = true;

      if (volume != null){
        volume.clear();

        volume = null;
      }

      if (roiManager != null) {

        roiManager.clear();

        roiBuffer = null;

        roiManager = null;
      }

      if (axialImage != null){
        axialImage.clearForReload();
      }

      if (coronalImage != null){
        coronalImage.clearForReload();
      }

      if (sagittalImage != null){
        sagittalImage.clearForReload();
      }

      histogram = null;
      crosssection = null;
      timeseries = null;
      roiCounts = null;
      logicalManager = null;
      lowerImageRight = null;
      lowerImageLeft = null;
      mainImage = null;
      sagittalImage = null;
      coronalImage = null;
      axialImage = null;

      if (overlayManager != null){
        overlayManager.clear();

        overlayManager = null;
      }

    }
    catch (Exception ex) {

      System.err.println("Error on closing!");
      System.err.println(ex.getMessage());
    }
  }

/**
 * Returns a reference to the ToolBox.
 * @return  a reference to the ToolBox
 */
public MangoToolBox getToolBox(){
  return toolBox;
}

  /**
   * Returns a reference to the Mango executive.
   * @return a reference to the Mango executive
   */
  public MangoExecutive getMangoExecutive(){
    return mango;
  }

  /**
   * Returns a reference to the main volume.
   * @return reference to the main volume object
   */
  public Volume getVolume() {
    return volume;
  }

  /**
   * Get the current slice number of the main image.
   * @return the slice number of the main image's current slice
   */
  public int getMainSliceNumber(){
    // Needs mainImage, which is null before the slices are set up and after clear.
    return mainImage.getCurrentSlice();
  }

  /**
   * Get the slice direction of the main image.
   * @return the slice direction of the main image
   */
  public int getMainSliceDirection(){
    return mainImage.getSliceDirection();
  }

  /**
   * Get the coordinate type from the toolbox.
   * @return the coordinate type
   */
  public int getCoordinateType(){
    return toolBox.getCoordinateType();
  }

  // *********************** TESTERS ***********************************

  /**
   * Check whether editing is disabled.
   * @return isEditingDisabled flag
   */
  public boolean isEditingDisabled(){
    return isEditingDisabled;
  }

  /**
   * Always true in this base viewer.
   */
  public boolean isOrthoSliceMode(){
    return true;
  }

  public boolean isStopPainting() {
    return stopPainting;
  }

  public abstract Object getToolBoxStateObj();

  /**
   * True while any blocking activity is under way: navigation is disabled (the ROI loaders do
   * this), ROI editing is disabled, image statistics are being computed, or a volume operation is
   * in progress. The ROI manager and the volume must exist.
   */
  public boolean isInWorkingState() {
    return (isNavigationDisabled() || roiManager.isEditingDisabled() || volume.getImageStats().isWorking() || volume.operationIsInProgress());
  }

  /**
   * Updates the slices and crosshairs of the other two views
   * based on the current position in the selected view.
   *
   * @param aImage the selected image
   */
  public void updateCrosshairSelection(ScreenSlice aImage){

    // The selected view's in-plane X and Y pick the current slices of the other two views. Those
    // views' crosshairs are then placed from the current slice numbers of all three. For example,
    // a click at (40, 70) on the axial view makes coronal slice 70 and sagittal slice 40 current.
    if (aImage == axialImage){
      coronalImage.setCurrentSlice(aImage.getCurrentY());
      sagittalImage.setCurrentSlice(aImage.getCurrentX());
      coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
      sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
    }
    else if (aImage == coronalImage){
      // A coronal view shows X horizontally and Z vertically, so its Y position selects the axial
      // slice and its X position the sagittal slice.
      axialImage.setCurrentSlice(aImage.getCurrentY());
      sagittalImage.setCurrentSlice(aImage.getCurrentX());
      axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
      sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
    }
    else {
      // Any view other than axial or coronal is handled as sagittal: its Y position selects the
      // axial slice and its X position the coronal slice.
      axialImage.setCurrentSlice(aImage.getCurrentY());
      coronalImage.setCurrentSlice(aImage.getCurrentX());
      axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
      coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
    }

  }

  /**
   * Get sync'ed state.
   * @return state of sync'ed flag
   */
  public boolean isSynced(){
    return isSynced;
  }

  /**
   * Set the state of sync.
   * @param set is true if the sync flag is set else false
   */
  public void setSynced(boolean set){
    isSynced = set;
  }

  /**
   * Check if mouse is contained within the viewer.
   */
  public boolean getContainsMouse(){
    return containsMouse;
  }

  /**
   * Set whether the mouse is contained within the viewer.
   */
  public void setContainsMouse(boolean contains){
    containsMouse = contains;
  }

  public double getSurfaceThreshold() {
    return 0;
  }

  /**
   * These screen-range accessors always use the base screen volume, never the current overlay
   * returned by getCurrentScreenVol.
   */
  public double getScreenRatio() {
    return screenVol.getScreenRatio();
  }

  public void updateScreenRatio() {
    screenVol.updateScreenRatio();
  }

  public double getScreenSliceMax() {
    return screenVol.getScreenMax();
  }

  public double getScreenSliceMin() {
    return screenVol.getScreenMin();
  }

  public Coordinate getOrigin() {
    return volume.getOrigin();
  }

  /**
   * Requires the histogram to exist; unlike updateHistogramDialog, there is no null check.
   */
  public int getHistogramOverlayCode() {
    return histogram.getCurrentOverlayCode();
  }

  /**
   * Reads the dialog's ROI option only when the histogram dialog exists and is visible; otherwise
   * reports false. The histogram object itself must exist.
   */
  public boolean isHistogramUsingROI() {
    boolean ret = false;
    HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
    if (histogramFrame != null && histogramFrame.isVisible()) {
      ret = histogramFrame.isUsingROI();
    }
    return ret;
  }

  // In this base viewer, the origin differences are always 0.

  public int getOriginDiffX() {
    return 0;
  }

  public int getOriginDiffY() {
    return 0;
  }

  public int getOriginDiffZ() {
    return 0;
  }

  public abstract void updateFrameEditMenu();

  /**
   * Safe to call before the histogram exists or while its dialog is hidden; in both cases nothing
   * happens.
   */
  public void updateHistogramDialog() {
    if (histogram != null) {
      HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
      if (histogramFrame != null && histogramFrame.isVisible()) {
        histogramFrame.updateUseVOIButton();
      }
    }
  }

  /**
   * The getCurrentCoordinate overloads all end in the five-argument version. With no input
   * coordinate, the position comes from the three views' current slices.
   */
  public Coordinate getCurrentCoordinate() {
    return getCurrentCoordinate(null, null);
  }

  public Coordinate getCurrentCoordinate(Coordinate coor) {
    return getCurrentCoordinate(coor, null);
  }

  public Coordinate getCurrentCoordinate(Coordinate coor, boolean useDouble) {
    // useDouble selects the double fields of coor. A null coorNew makes the method return a fresh
    // Coordinate.
    return getCurrentCoordinate(screenVol, coor, null, useDouble);
  }

  public Coordinate getCurrentCoordinate(Coordinate coor, Coordinate coorNew) {
    return getCurrentCoordinate(screenVol, coor, coorNew);
  }

  public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew) {
    return getCurrentCoordinate(aScreenVol, coor, coorNew, false);
  }

  public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble) {
    return getCurrentCoordinate(aScreenVol, coor, coorNew, useDouble, false);
  }

  /**
   * Forces index output (label type 0) and writes into coor, so coor receives the current slice
   * indices; its old values are not read.
   */
  public Coordinate getCurrentIndex(Coordinate coor) {
    return getCurrentCoordinate(screenVol, null, coor, false, true);
  }

  /**
   * Get a copy of the current coordinates in the image.
   *
   * @param aScreenVol a reference to the screen volume to get the origin from
   * @param coor the coordinate to convert, or null for the current position
   * @param coorNew the coordinate to fill, or null to create a new one
   * @param useDouble whether to read the double values of coor
   * @param forceIndex whether to return index coordinates
   * @return coordinate with current coordinates
   */
  public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor, Coordinate coorNew, boolean useDouble, boolean forceIndex) {

    // The label type comes from the toolbox unless forceIndex overrides it with 0, which takes the
    // plain index branch below.
    int labelType = toolBox.getCoordinateType();
    if (forceIndex) {
      labelType = 0;
    }

    // A caller-supplied coorNew is filled and returned itself, so callers can reuse one object
    // across calls.
    Coordinate coorReturn = (coorNew == null) ? new Coordinate() : coorNew;

    try {

      double xLoc;
      double yLoc;
      double zLoc;
      // Each view's current slice index is its position along its normal axis: x comes from the
      // sagittal slice, y from the coronal slice and z from the axial slice.
      if (coor == null) {
        xLoc = sagittalImage.getCurrentSlice();
        yLoc = coronalImage.getCurrentSlice();
        zLoc = axialImage.getCurrentSlice();
      }
      else {
        if (useDouble) {
          xLoc = coor.xDbl;
          yLoc = coor.yDbl;
          zLoc = coor.zDbl;
        }
        else {
          xLoc = coor.xInt;
          yLoc = coor.yInt;
          zLoc = coor.zInt;
        }
      }
      // originImage stays null when no screen volume is given. In that case the transformed branch
      // cannot complete, and the catch below returns coorReturn as it was.
      Coordinate originImage = null;
      if (aScreenVol != null) {
        originImage = aScreenVol.originImage;
      }
      // bits 2 and 4 of the label type select origin-relative mm coordinates
      if ( (labelType & 2) != 0 || (labelType & 4) != 0) { //transformed
        // Example with origin index (90, 126, 72) and 2 mm voxels: index (100, 100, 50) becomes
        // ((100-90)*2, (126-100)*2, (72-50)*2) = (20, 52, 44). For y and z the index is subtracted
        // from the origin, so those values grow as the index falls.
        coorReturn.setValues( (xLoc - originImage.xInt) * volume.getXSize(), (originImage.yInt - yLoc) * volume.getYSize(), (originImage.zInt - zLoc) * volume.getZSize());
      }
      else { //index
        // Index mode copies the values unchanged, so a double input keeps its fractional part.
        coorReturn.setValues(xLoc, yLoc, zLoc);
      }
    }
    catch (Exception ex) {
      // Any exception is only printed. Callers still receive coorReturn, which then holds defaults
      // or the caller's earlier values.
      System.err.println("getCurrentCoordinate(): " + ex.getMessage());
    }

    return coorReturn;
  }
  /**
   * Update the screen slices and repaint them.
   */
  public void updateScreenSlices() {

    // Each slice rebuilds its screen image before the single repaint, so the repaint draws the new
    // images. The null checks let this run before all slices exist.
    try {
      if (axialImage != null) {
        axialImage.updateScreenSlice();
      }
      if (coronalImage != null) {
        coronalImage.updateScreenSlice();
      }
      if (sagittalImage != null) {
        sagittalImage.updateScreenSlice();
      }
      paintAllSlices();
    }
    catch (Exception ex) {
      System.err.println("updateScreenSlices(): " + ex.getMessage());
    }
  }

  /**
   * Repaint all slices.
   */
  public void paintAllSlices() {
    // Only schedules a Swing repaint of this panel; the slice images are not rebuilt.
    repaint();
  }

  /**
   * Update screen slice images, ROI slices and repaint, unless the viewer has been cleared.
   */
  public void updateViewer() {

    // After clear or clearForReload the slice references are null, so the isCleared flag keeps
    // updates from reaching them.
    if (!isCleared){

      updateScreenSlices();
      updateROISlices();
      repaint();

    }
  }

  /**
   * Update overlay dependent data and clear overlay data of all slices.
   */
  public void clearOverlayData() {

    // The dependent windows are refreshed first; then each slice drops its cached overlay data.
    // All three slices must exist.
    updateOverlaySensitiveData();

    axialImage.clearOverlayData();
    coronalImage.clearOverlayData();
    sagittalImage.clearOverlayData();

  }

  /**
   * Update the timeseries, crosssection and histogram data.
   */
  public void updateOverlaySensitiveData() {

    // Each helper window is refreshed only while its parent frame exists. The histogram takes its
    // range, statistics and overlay code from the current screen volume, which may be an overlay.
    // All three helper objects must be non-null.
    if (timeseries.getParentFrame() != null) {
      timeseries.clear();
      timeseries.updateTimeseries();
    }

    if (crosssection.getParentFrame() != null) {
      crosssection.clear();
      crosssection.updateCrosssection();
    }

    if (histogram.getParentFrame() != null) {
      histogram.getHistogramDialog().setUserMin(getCurrentScreenVol().getScreenMin());
      histogram.getHistogramDialog().setUserMax(getCurrentScreenVol().getScreenMax());
      histogram.setStats(getCurrentScreenVol().getVolume().getImageStats());
      histogram.setSelectedOverlayCode(getCurrentOverlayCode());
    }
  }

  /**
   * Returns a reference to the histogram.
   * @return  a reference to the histogram
   */
  public Histogram getHistogram(){
    return histogram;
  }

  /**
   * This method and the histogram methods below send the same call to all three slices, so the
   * slices must already exist.
   */
  public void setHistogramAlpha(int val) {
    axialImage.setHistogramAlpha(val);
    coronalImage.setHistogramAlpha(val);
    sagittalImage.setHistogramAlpha(val);
  }

  public void updateHistogram() {
    axialImage.updateHistogram();
    coronalImage.updateHistogram();
    sagittalImage.updateHistogram();
  }

  public void setShowHistogram(boolean show) {
    axialImage.setShowHistogram(show);
    coronalImage.setShowHistogram(show);
    sagittalImage.setShowHistogram(show);
  }

  public void setHistogramOverlayState(boolean state) {
    axialImage.setHistogramState(state);
    coronalImage.setHistogramState(state);
    sagittalImage.setHistogramState(state);
  }

  public void clearHistogram() {
    axialImage.clearHistogram();
    coronalImage.clearHistogram();
    sagittalImage.clearHistogram();
  }

  public abstract int getCurrentOverlayIndex();

  public abstract int getCurrentOverlayCode();

  public abstract ScreenVolume getCurrentScreenVol();

  /**
   * Always the main volume's screen volume. The abstract getCurrentScreenVol may return an overlay
   * instead.
   */
  public ScreenVolume getBaseScreenVol() {
    return screenVol;
  }

  public ScreenVolume getScreenVolume() {
    return getBaseScreenVol();
  }

  /**
   * True when the overlay manager's stack holds at least one overlay; the manager must exist.
   */
  public boolean hasOverlays(){
    return (overlayManager.getNumInStack() > 0);
  }

  // ************************** UPDATE DISPLAY ********************************

    /**
     * Get the name of the loaded image.
     */

    public String getImageTitle(){
      // Derived from the loaded URI's name; toString returns the same text.
      return Utilities.getName(loadedFile);
    }


  /**
   * Returns null in this base viewer. selectCoordinate and editOrigin pass the result as the
   * dialog owner when not running as an applet.
   */
  public JFrame getFrame(){
    return null;
  }

  /**
   * Get the JFrame object of the viewer.
   * @return null in this base viewer
   */
  public JFrame getViewerFrame(){
    return null;
  }

  /**
   * Empty here. makeROICounts and makeLogicalManager call it for each window they create, so a
   * subclass can tie those windows to its own frame.
   */
  public void associateWindow(ViewerAssociated aWindow){

  }

  /**
   * Shows an error message to the user.
   *
   * @param title is the name of the dialog box
   * @param message is a description of the error
   */
  public abstract void showErrorDialog(String title, String message);


  /**
   * Is the view currently active.
   * @return the view active state.
   */
  public boolean isActive(){
    // Always true in this base viewer.
    return true;
  }

  /**
   * checkFamily is ignored; the answer is the one from isActive().
   */
  public boolean isActive(boolean checkFamily){
    return isActive();
  }


  /**
   * Does nothing in this base viewer.
   */
  public void updateFrameMenu(){

  }

  // ************************ ROI MANAGEMENT *****************************

  /**
   * Get the current ROI.
   * @return the index of the current roi.
   */
  public int getCurrentROI(){
    return roiManager.getCurrentROI();
  }

  /**
   * Set a new current ROI and update the viewer.
   * @param num an integer for the new ROIs index
   */
  public void setCurrentROI(int num){
    // After the manager changes color, updateViewer rebuilds the slice images and ROI shapes
    // unless the viewer has been cleared.
    roiManager.setCurrentROI(num);
    updateViewer();
  }

  /**
   * Set the current ROI color (0 to 7).
   * @param num an integer for the new color
   */
  public void setROIColor(int num) {
    // Values outside 0 to 7 are ignored; for example, 8 leaves the toolbox color unchanged.
    if (num >= 0 && num < 8) {
      toolBox.setROIColor(num);
    }
  }

  public void setROITool(int num) {
    toolBox.setROIEditMode(num);
  }

  public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero) {
    // Works on the main view's current slice. doShrinkWrap2DAllSlices passes -1 instead of a slice
    // number.
    roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection, threshMin, threshMax, within, excluceZero);
  }

  public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero) {
    roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, threshMax, within, excludeZero);
  }

  public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero) {
    // The 3D label buffer is created lazily. The 3D operations in this class create it before
    // calling the manager if it is still missing.
    if (roiBuffer3D == null) {
      makeROIFileBuffer3D();
    }
    roiManager.shrinkWrap3D(threshMin, threshMax, volume, within, excludeZero);
  }

  /**
   * Magic Wand - remove only the connected component on the same plane
   * @param aPoint Point where the user pressed the mouse button
   */
  public void doMagicWandRemove(Point aPoint){
    // Does nothing when there is no manager or when the current ROI color holds no ROI.
    if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
      doSelectedComponentRemove2D(aPoint, true);
    }
  }

  /**
   * Magic Wand - remove all the connected components on the same plane except the one selected
   * @param aPoint Point where the user pressed the mouse button
   */
  public void doMagicWandPreserve(Point aPoint){
    if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
      doSelectedComponentRemove2D(aPoint, false);
    }
  }

  /**
   * Selected component - remove this "island" or preserve it
   * @param aPoint Point where the user pressed the mouse button
   * @param removeThis if true this island will be removed else it will be preserved
   */
  public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis){
    // The click point is in the main view's in-plane coordinates; the manager also receives the
    // main view's direction and current slice.
    roiManager.doSelectedComponentRemove2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), removeThis);
  }

  /**
   * Selected component - dilate or grow this island
   * @param aPoint Point where the user pressed the mouse button
   * @param isSmart if true the selected voxels values must be within the specified range
   * @param min minimum selected voxel value
   * @param max maximum selected voxel value
   */
  public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart, double min, double max){
    // Dilate, erode and copy pass the same click and slice context. The min and max range is sent
    // as is, together with isSmart.
    roiManager.doSelectedComponenDilate2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
  }

   /**
   * Selected component - erode or shrink this island
   * @param aPoint Point where the user pressed the mouse button
   * @param isSmart if true the selected voxels values must be within the specified range
   * @param min minimum selected voxel value
   * @param max maximum selected voxel value
   */
  public void doSelectedComponentErode2D(Point aPoint, boolean isSmart, double min, double max){
    roiManager.doSelectedComponenErode2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
  }

   /**
   * Selected component - copy this island
   * @param aPoint Point where the user pressed the mouse button
   */
  public void doSelectedComponentCopy2D(Point aPoint){
    roiManager.doSelectedComponenCopy2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice());
  }

   /**
   * Selected component - select by image values; without a range, the magic wand range around the clicked voxel value is used
   * @param aPoint Point where the user pressed the mouse button
   * @param isSmart if true the selected voxels values must be within the specified range
   * @param min minimum selected voxel value
   * @param max maximum selected voxel value
   */
  public void doSelectedComponentValues2D(Point aPoint, boolean isSmart, double min, double max){
      // The inner braces only limit the scope of the mapping variables; current keeps the sampled
      // voxel value after the block ends.
      double current = 0;
    {

      // The 2D click is mapped to a 3D index. Axial keeps (x, y) with z as the slice; coronal puts
      // the slice in y and the click's y in z; sagittal puts the slice in x and the click in (y,
      // z). For example, coronal slice 60 with click (30, 45) gives (30, 60, 45).
      Coordinate coor = null;
      // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
      if (mainImage.getSliceDirection() == 0){
        coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
      }
      else if (mainImage.getSliceDirection() == 1){
        coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
      }
      else if (mainImage.getSliceDirection() == 2){
        coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
      }

      // The voxel sizes turn indices into mm for the non-world lookups below.
      double xSize = volume.getXSize();
      double ySize = volume.getYSize();
      double zSize = volume.getZSize();

      // In world mode the index is converted to origin-relative mm and read by coordinate.
      // Otherwise the index is scaled to mm by voxel size. In both paths the final flag is true
      // only when the current screen volume is in the matching transform mode.
      if (toolBox.isWorldMode()) {
        // A separate Coordinate is converted, so coor keeps the index values that the manager call
        // needs.
        Coordinate coorTemp = new Coordinate();
        coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
        convertIndexToWorldCoordinate(coorTemp);
        if (isCurrentWorldTransformMode()) {
          current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
        }
        else {
          current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
        }
      }
      else {
        if (isCurrentIndexTransformMode()) {
          // Example: index (10, 20, 30) with 2 mm voxels is read at (20, 40, 60) mm.
          current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, true);
        }
        else {
          current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, true);
        }
      }
    }

    // Without a user range, the magic wand range is centred on the sampled value: value 100 with
    // wand range 15 gives 85 to 115. isSmart is forced to true so that the manager applies this
    // range.
    if (!isSmart){
      isSmart = true;
      min = current - mango.getMagicWandRange();
      max = current + mango.getMagicWandRange();
    }
    roiManager.doSelectedComponentValues2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
  }


  /**
   * Reads the mode of the current screen volume, which may be an overlay. isIndexTransformMode
   * uses the base screen volume instead.
   */
  public boolean isCurrentIndexTransformMode(){
    return getCurrentScreenVol().isIndexTransformMode();
  }

  public boolean isCurrentWorldTransformMode(){
    return getCurrentScreenVol().isWorldTransformMode();
  }
	
	/**
	 * Samples the clicked voxel like the 2D version, but every direction other than axial (0) and
	 * coronal (1) is treated as sagittal. The manager receives the mapped 3D coordinate instead of
	 * the click point and slice.
	 */
	public void doSelectedComponentValues3D(Point aPoint, boolean isSmart, double min, double max){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		
		// slice direction: 0 = axial, 1 = coronal, otherwise sagittal
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		// Sampling follows the same world, index-transform and plain-index order as the 2D
		// version.
		double current = 0;
		double xSize = volume.getXSize();
		double ySize = volume.getYSize();
		double zSize = volume.getZSize();
		if(toolBox.isWorldMode()){
			Coordinate coorTemp = new Coordinate();
			coorTemp.setValues(coor.xInt, coor.yInt, coor.zInt);
			convertIndexToWorldCoordinate(coorTemp);
			if(isCurrentWorldTransformMode()){
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, true);
			}else{
				current = getCurrentScreenVol().getVolume().getVoxelValueAtCoordinate(coorTemp.xDbl, coorTemp.yDbl, coorTemp.zDbl, false);
			}
		}else if(isCurrentIndexTransformMode()){
			current	= getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt*xSize, coor.yInt*ySize, coor.zInt*zSize, true, true);
		}else{
			current	= getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt*xSize, coor.yInt*ySize, coor.zInt*zSize,false,true);
		}
		//Use range value entered by user
		if(!isSmart){
			isSmart = true;
			min = current - mango.getMagicWandRange();
			max = current + mango.getMagicWandRange();
		}
		// The manager gets the volume index rather than the click point.
		roiManager.doSelectedComponentValues3D(coor, isSmart, min, max);	
	}

	/**
	 * Maps the click to a volume index the same way as the 3D values operation; removeThis is
	 * passed to the manager unchanged.
	 */
	public void doSelectedComponentRemove3D(Point aPoint, boolean removeThis){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentRemove3D(coor, removeThis);
	}

	/**
	 * Same click mapping; the optional range is passed to the manager as is.
	 */
	public void doSelectedComponentDilate3D(Point aPoint, boolean isSmart, double min, double max){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentDilate3D(coor, isSmart, min, max);
	}
	
	/**
	 * Same click mapping as the other 3D component operations.
	 */
	public void doSelectedComponentErode3D(Point aPoint, boolean isSmart, double min, double max){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		
		roiManager.doSelectedComponentErode3D(coor, isSmart, min, max);	
	}
	
	/**
	 * Same click mapping; the manager copies the component that contains the index.
	 */
	public void doSelectedComponentCopy3D(Point aPoint){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		int sliceDirection = mainImage.getSliceDirection();
		Coordinate coor = null;
		if(sliceDirection == 0){
			coor = new Coordinate(aPoint.x,aPoint.y,mainImage.getCurrentSlice());
		}else if(sliceDirection == 1){
			coor = new Coordinate(aPoint.x,mainImage.getCurrentSlice(),aPoint.y);
		}else{
			coor = new Coordinate(mainImage.getCurrentSlice(),aPoint.x,aPoint.y);
		}
		roiManager.doSelectedComponentCopy3D(coor);
	}
	
	/**
	 * The overloads that take a slice number and direction pass them to the manager; the overloads
	 * without them pass only the thresholds.
	 */
	public void doRangeROI(int sliceNum, int sliceDirection, double threshMin, double threshMax, boolean excludeZero){
		roiManager.makeRangeROI(sliceNum, sliceDirection, threshMin, threshMax, excludeZero);
	}

	public void doRangeROI(double threshMin, double threshMax, boolean excludeZero){
		roiManager.makeRangeROI(threshMin, threshMax, excludeZero);
	}
	
	/**
	 * Parallel arrays: the i-th minimum, maximum and color belong together. colorBound is passed
	 * to the manager unchanged.
	 */
	public void doRangeMultipleROI(int sliceNum, int sliceDirection, double[] threshMin, double[] threshMax, int[] colors, int colorBound){
		roiManager.makeRangeMultipleROI(sliceNum, sliceDirection, threshMin, threshMax, colors, colorBound);
	}

	public void doRangeMultipleROI(double[] threshMin, double[] threshMax, int[] colors, int colorBound){
		roiManager.makeRangeMultipleROI(threshMin, threshMax, colors, colorBound);
	}	
	
	public void doThresholdROI(int sliceNum, int sliceDirection, double thresh, boolean excludeZero){
		roiManager.makeThresholdROI(sliceNum, sliceDirection, thresh, excludeZero);
	}
	
	/**
	 * The 2D morphology calls need no 3D label buffer, unlike the 3D variants below. The trailing
	 * true is passed to the manager unchanged.
	 */
	public void doDilate2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.dilate2D(sliceNum,sliceDirection,kernel,true);
	}

	public void doDilate3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.dilate3D(kernel);
	}

	public void doErode2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.erode2D(sliceNum,sliceDirection,kernel,true);
	}

	public void doErode3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.erode3D(kernel);
	}
	
	public void doOpen2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.open2D(sliceNum,sliceDirection,kernel);
	}

	public void doClose2D(int sliceNum, int sliceDirection, int kernel){
		roiManager.close2D(sliceNum,sliceDirection,kernel);
	}

	public void doOpen3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.open3D(kernel);
	}
	
	public void doClose3D(int kernel){
		if(roiBuffer3D == null){
			makeROIFileBuffer3D();
		}
		roiManager.close3D(kernel);
	}
	
	/**
	 * In VOI mode the hull is built without slice context; otherwise it is built for the main
	 * view's current slice and direction.
	 */
	public void doConvexHull(double min, double max, boolean excludeZero, boolean within, boolean doRange){
		boolean isVOIMode = toolBox.isVOIMode();
		if(isVOIMode){
			roiManager.makeConvexHullROI(min, max, excludeZero, within, doRange);
		}else{
			roiManager.makeConvexHullROI(getMainSliceNumber(), getMainSliceDirection(), min, max, excludeZero, within, doRange);
		}
	}
	
	public void doThresholdROI(double thresh, boolean excludeZero){
		roiManager.makeThresholdROI(thresh, excludeZero);
	}
	
	/**
	 * True only when ROIs are not hidden and either the edge or the mask is shown.
	 */
	public boolean isShowingROI(){
		return (!hideROI) && (showROIEdge || showROIMask);
	}

	public boolean isShowingROIEdge() {
		return showROIEdge;
	}
	
	/**
	 * Turning the edge on clears hideROI; turning it off leaves hideROI as it was.
	 */
	public void setShowROIEdge(boolean bool) {
		this.showROIEdge = bool;
		if(bool){
			hideROI = false;
		}
	}
	
	public boolean isShowingROIMask() {
		return showROIMask;
	}

	/**
	 * Same rule as the edge: turning the mask on clears hideROI.
	 */
	public void setShowROIMask(boolean bool) {
		this.showROIMask = bool;
		if(bool){
			hideROI = false;
		}
	}
	
	public boolean isShowingROIStats(){
		return showROIStats;
	}
	
	/**
	 * Repaints at once so the statistics text appears or disappears immediately.
	 */
	public void setShowROIStats(boolean bool){
		showROIStats = bool;
		paintAllSlices();
	}

	public ROIManager getROIManager(){
		return roiManager;
	}
	
	/**
	 * In VOI mode an ROI color counts as selected in every view. Otherwise it counts only on the
	 * main view, and only when the manager reports it selected on that slice and direction.
	 */
	public boolean isSelected(ScreenSlice image, int sliceNum, int sliceDirection, int roiNum){
		if(toolBox.isVOIMode() && roiManager.isSelected(roiNum)){
			return true;
		}else if((!toolBox.isVOIMode()) && 
				(image == mainImage) && 
				roiManager.isSelected(roiNum, sliceNum, sliceDirection)){
			return true;
		}
		return false;
	}
	
	public void updateROISlices(){
		updateROISlices(false);
	}
	
	/**
	 * The ROI presence flags are always pushed to the three slices. preUpdateOnly skips the shape
	 * rebuild and the histogram dialog update.
	 */
	public void updateROISlices(boolean preUpdateOnly){
		boolean has 		= roiManager.hasROI();
		boolean hasCurrent 	= roiManager.hasROI(roiManager.getCurrentROI());
		
		axialImage.setROIState(has,hasCurrent);
		coronalImage.setROIState(has,hasCurrent);
		sagittalImage.setROIState(has,hasCurrent);

		if(!preUpdateOnly){
			axialImage.updateROIShape();
			coronalImage.updateROIShape();
			sagittalImage.updateROIShape();
	
			updateHistogramDialog();
		}
	}
	
	/**
	 * Resets the clipboards of the ROI manager, the three line managers and the point manager;
	 * doClear calls this before clearing anything.
	 */
	public void resetAllClipboardsUndo(){
		roiManager.resetClipboards();
		loiManagerAxial.resetClipboards();
		loiManagerCoronal.resetClipboards();
		loiManagerSagittal.resetClipboards();
		poiManager.resetClipboards();
	}
	
	public int getROITool(){
		return getROIMode();
	}
	
	/**
	 * Looks up the toolbox's edit-mode index in ROIManager.ROI_TYPES. The resulting bit flags are
	 * what the mode tests below examine.
	 */
	public int getROIMode(){
		return ROIManager.ROI_TYPES[toolBox.getROIEditMode()];
	}
	
	// The ROI mode checks below test bit flags of the current ROI edit type
	public boolean isROIMagicWandMode() {
		// Every magic wand test needs bit 0x400. Each sub-mode also needs its own bit; for
		// example, preserve tests the mask 0x1400, so both 0x1000 and 0x400 must be set.
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x400)) != 0;
	}
	
	public boolean isROIMagicWandModePreserve() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x1400)) == (0x1400);
	}
	
	public boolean isROIMagicWandModeDelete() {
		// The mask 0xc00 requires both 0x800 and 0x400.
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0xc00)) == (0xc00);
	}

	public boolean isROIMagicWandModeCopy() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x8400)) == (0x8400);
	}
	
	public boolean isROIMagicWandModeDilate() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x4400)) == (0x4400);
	}
	
	public boolean isROIMagicWandModeErode() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x2400)) == (0x2400);
	}

	/**
	 * Any type with bit 0x40 set counts.
	 */
	public boolean isROIRealShapeMode() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x40)) != 0;
	}
	
	public boolean hasActivePolyLine(){
		return mainImage.hasActivePolyLine();
	}
	
	public boolean isEditingLOI(){
		return mainImage.isEditingLOI();
	}
	
	public boolean isROIPolyLineMode() {
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x80)) == (0x80);
	}
	
	/**
	 * Needs both 0x100 and 0x80, so every mode that passes this test also passes
	 * isROIPolyLineMode, which checks 0x80 alone.
	 */
	public boolean isLOIMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x180)) == (0x180);
	}
	public boolean isPOIMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(0x200)) == (0x200);
	}
	/**
	 * Any nonzero type counts as an ROI mode.
	 */
	public boolean isROIMode(){
		return (ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] != (0);
	}
	
	public boolean isROIEllipseMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(2)) != 0;
	}
	
	/**
	 * True when any of the bits 0x10, 0x8 or 0x20 is set.
	 */
	public boolean isROIToolMode(){
		int currentTool = (ROIManager.ROI_TYPES)[toolBox.getROIEditMode()];
		if((currentTool & (0x10)) != 0){
			return true;
		}else if((currentTool & (8)) != 0){
			return true;
		}else if((currentTool & (0x20)) != 0){
			return true;
		}
		return false;
	}
	
	public boolean isROIDrawMode(){
		return ((ROIManager.ROI_TYPES)[toolBox.getROIEditMode()] &(4)) != 0;
	}
	
	public boolean isViewerHideROI(){
		return hideROI;
	}
	
	public void setViewerHideROI(boolean bool){
		hideROI = bool;
	}

	/**
	 * The 2D buffer is made on demand. If that fails, makeROIFileBuffer leaves roiBuffer null, and
	 * the current ROI is not initialized.
	 */
	public void initializeCurrentROI(){
		if(roiBuffer == null){
			makeROIFileBuffer();
		}
		if(roiBuffer != null){
			roiManager.initCurrentROI();
			updateROISlices();
		}
	}
	
	/**
	 * Notifies the time-series dialog only when its frame exists; the parent frame must be a
	 * TimeseriesDialog for the cast to succeed.
	 */
	public void pointSelectionChanged(){
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}		
	}
	
	public void deselectAllROIs(){
		roiManager.deselectAll();
		updateROISlices();
		paintAllSlices();
	}
	
	public abstract int getROIToolSize();
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointChanged(edu.garsalio.ric.roi.POI)
	 */
	public void pointChanged(POI point){
		
	}
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointChangingStopped(edu.garsalio.ric.roi.POI)
	 */
	public void pointChangingStopped(POI point){
		// The time-series dialog hears about a point only when changing stops, because
		// pointChanged does nothing.
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(point);
		}		
	}

	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointDeleted(edu.garsalio.ric.roi.POI)
	 */
	public void pointDeleted(POI point){
		// The counts window is refreshed only when it exists and is visible; pointAdded uses the
		// same rule.
		if(roiCounts != null && roiCounts.isVisible()){
			roiCounts.updateCounts();
		}	
	}
	
	/* (non-Javadoc)
	 * @see edu.garsalio.ric.roi.POIUser#pointAdded(edu.garsalio.ric.roi.POI)
	 */
	public void pointAdded(POI point){
		if(roiCounts != null && roiCounts.isVisible()){
			roiCounts.updateCounts();
		}	
	}

	/**
	 * One byte per entry over a grid one larger than the volume in each dimension: a 256x256x128
	 * volume needs 257*257*129 = 8,520,321 bytes. reinitializeViewer expects the manager's
	 * dimensions to exceed the volume's by one.
	 */
	public boolean makeROIFileBuffer(){		
		try{
			roiBuffer = Image.makeBuffer((volume.getXDim() + 1) * (volume.getYDim() + 1) * (volume.getZDim() + 1));
			roiManager.setBuffer(roiBuffer);
	
			return true;
		}catch(Exception ex){
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffer(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!",
					"Image Load Failed");
			
			clearROI();

			return false;
		}catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer(): Out of memory!");
			mango.showOutOfMemoryMessage();
			
			clearROI();

			return false;
		}
	}
	
	/**
	 * Four bytes per grid entry, so a 256x256x128 volume needs 257*257*129*4 = 34,081,284 bytes.
	 * Unlike the 2D version, a failure leaves the manager in place and only returns false.
	 */
	public boolean makeROIFileBuffer3D(){		
		try{
			roiBuffer3D = Image.makeBuffer((volume.getXDim()+1) * (volume.getYDim()+1) * (volume.getZDim()+1) * 4);
			roiManager.setLabelBuffer(roiBuffer3D);
	
			return true;
		}catch(Exception ex){
			System.err.println("Problem making ROI file buffer!");
			System.err.println("makeROIFileBuffe3Dr(): " + ex.getMessage());
			showErrorDialog("Problem creating ROI file buffer!",
					"Image Load Failed");
			return false;
		}catch (OutOfMemoryError memErr) {
			System.err.println("makeROIFileBuffer3D(): Out of memory!");
			mango.showOutOfMemoryMessage();
			return false;
		}
	}
	
	/**
	 * Reads the double fields and overwrites them with origin-relative mm, using the base screen
	 * volume's origin. With origin x 90 and 2 mm voxels, x index 100 becomes 20 mm. For y and z
	 * the index is subtracted from the origin, matching getCurrentCoordinate.
	 */
	public void convertIndexToWorldCoordinate(Coordinate coor){
		coor.setValues(
				(coor.xDbl - screenVol.originImage.xInt)*volume.getXSize(),
				(screenVol.originImage.yInt- coor.yDbl)*volume.getYSize(),
				(screenVol.originImage.zInt - coor.zDbl)*volume.getZSize());
	}
	
	/**
	 * Inverse of convertIndexToWorldCoordinate, rounded to whole indices: 20 mm with 2 mm voxels
	 * and origin 90 gives 100. Dividing y and z by the negated size undoes their reversed sign.
	 */
	public void convertWorldToIndexCoordinate(Coordinate coor){
		coor.setValues(
				Math.round(coor.xDbl/volume.getXSize() + screenVol.originImage.xInt),
				Math.round(coor.yDbl/(-volume.getYSize()) + screenVol.originImage.yInt),
				Math.round(coor.zDbl/(-volume.getZSize()) + screenVol.originImage.zInt));
	}
	
	
	/**
	 * Drops the manager and buffer, requests garbage collection and builds a fresh, empty manager.
	 * The new manager gets no buffer here; callers that need one call makeROIFileBuffer
	 * afterwards, as reinitializeViewer does.
	 */
	public void clearROI(){
		roiManager = null;
		roiBuffer = null;
		System.gc();
		initializeROIManager();
	}
	
	protected void initializeROIManager(){
		// The new manager is sized from the volume and starts on the toolbox's current ROI color.
		// The toolbox must implement ProgressBarListener for the cast to succeed.
		roiManager = new ROIManager(this, mango.getEditClipboard(), volume.getXDim(), volume.getYDim(), volume.getZDim());
		roiManager.setProgressBarListener((ProgressBarListener)toolBox);
		roiManager.setCurrentROI(toolBox.getROIColor());
	}
	
	public boolean isNavigationDisabled(){
		return navigationDisabled;
	}
	
	public void setNavigationDisabled(boolean bool){
		navigationDisabled = bool;
	}
	
	public boolean isCleared(){
		return isCleared;
	}
	
	/**
	 * Recomputes the open cross-section and time-series windows after the coordinate type has
	 * changed.
	 */
	public void coordinateTypeSelectionChanged(boolean forceSurfaceUpdate){
		if(crosssection.getParentFrame() != null){
			crosssection.updateCrosssection();
		}
		if(timeseries.getParentFrame() != null){
			timeseries.updateTimeseries();
		}	
	}
	
	/**
	 * Each view's current slice becomes the manager's selected slice for its direction (0 axial, 1
	 * coronal, 2 sagittal). Only then are the histogram buttons, ROI shapes, repaint and menus
	 * refreshed.
	 */
	public void updateVOIMode(){
		roiManager.setSelectedSlice(axialImage.getCurrentSlice(),0);
		roiManager.setSelectedSlice(coronalImage.getCurrentSlice(),1);
		roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(),2);
		HistogramDialog histogramFrame = (HistogramDialog)histogram.getParentFrame();
		if(histogramFrame != null && histogramFrame.isVisible()){
			histogramFrame.updateVOIButtonsText();
		}
		updateHistogramDialog();
		updateROISlices();
		paintAllSlices();
		updateFrameMenu();
	}
	
	/**
	 * The flag is applied to whichever slices occupy the two lower positions at this moment;
	 * setMainSliceDirection and toggleSliceViews change which objects those are.
	 */
	public void setShowLowerCrosshairs(boolean bool){
		this.showLowerCrosshairs = bool;
		lowerImageLeft.setShowCrosshairs(showLowerCrosshairs);
		lowerImageRight.setShowCrosshairs(showLowerCrosshairs);
	}
	
	public void setShowMainCrosshairs(boolean bool){
		this.showMainCrosshairs = bool;
		mainImage.setShowCrosshairs(showMainCrosshairs);
	}
	
	@Override
	public void paintComponent(Graphics g){
		// While stopPainting is set, nothing is painted, not even the background that
		// super.paintComponent would draw.
		if(stopPainting){
			return;
		}
		super.paintComponent(g);
	}

	/**
	 * Clears both display flags; setViewerHideROI, by contrast, only sets the hideROI flag.
	 */
	public void hideROI(){
		showROIMask = false;
		showROIEdge = false;
	}
	
	public boolean isShowingAllOverlay(){
		return showAllOverlay;
	}
	
	public boolean isShowingCurrentOverlay(){
		return showCurrentOverlay;
	}
	
	public void setShowCurrentOverlay(boolean bool){
		this.showCurrentOverlay = bool;
	}
	
	public void setShowAllOverlay(boolean bool){
		this.showAllOverlay = bool;
	}
	
	/**
	 * Both flags are stored, the overlays are hidden or shown, the toolbox controls refreshed and
	 * cached overlay data cleared. The slice images are rebuilt last, so the rebuild sees the new
	 * visibility.
	 */
	public void setShowOverlay(boolean boolCurrent, boolean boolAll){
		showCurrentOverlay = boolCurrent;
		showAllOverlay = boolAll;
		updateShowOverlay();
		toolBox.updateOverlayPopupMenu();
		toolBox.updateOverlayButton();
		clearOverlayData();
		updateScreenSlices();
	}

	
	/**
	 * Hides every overlay, then shows either only the current one or all of them; current-only
	 * wins when both flags are set. Overlay codes are 1-based here: code 0 shows none, and code 2
	 * shows the overlay at index 1.
	 */
	public void updateShowOverlay(){
		overlayManager.hideAll();
		if(showCurrentOverlay){
			int currentOverlay = getCurrentOverlayCode();
			if(currentOverlay > 0){
				overlayManager.getOverlay(currentOverlay - 1).setHiddenState(false);
			}
			
		} else if(showAllOverlay){
			overlayManager.showAll();
		}
	}
	
	public LOIShape getCurrentCrosssectionShape(){
		return crosssection.getCurrentShape();
	}
	
	public boolean isShowingCrosssection(){
		return crosssection.getParentFrame() != null;
	}
	
	/**
	 * The time-series dialog is told about the selection change only when its frame exists.
	 */
	public void deselectAllPOIs(){
		poiManager.deselectAll();
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}
	}
	
	public void selectAllPOIs(){
		poiManager.selectAll();
		if(timeseries.getParentFrame() != null){
			((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
		}
	}
	
	/**
	 * Selects the shapes of all three line managers, then notifies the cross-section and
	 * time-series windows.
	 */
	public void selectAllLOIs(){
		loiManagerAxial.selectAll();
		loiManagerCoronal.selectAll();
		loiManagerSagittal.selectAll();
		shapeSelectionChanged();
		repaint();
	}

	/**
	 * Creates the shared filter buffer on first use and initializes it if needed, then returns
	 * that same instance.
	 */
	public FilterBuffer initializeFilters() {
		if (filterBuffer == null) makeFilterBuffers();

		if (!filterBuffer.isInitialized()) filterBuffer.initialize();
		
		return filterBuffer;
	}
	
	/**
	 * The filter buffer is sized by the voxel count of one slice and the bytes per voxel, and also
	 * receives the volume's work buffers and intercept.
	 */
	public void makeFilterBuffers() {
		ImageDimensions id = volume.getImageDimensions();
		ImageType it = volume.getImageType();
		
		int sliceSize = id.getNumVoxelsSlice();
		int numBytes = it.getNumBytesPerVoxel();	
		int numType = it.getByteType();

		filterBuffer = new FilterBuffer(volume, sliceSize, numType, numBytes, volume.getWorkBuffers(), volume.getVolumeIntercept());
	}
	
	/**
	 * In VOI mode every selected point is removed; otherwise only the selected points on the main
	 * view's current slice.
	 */
	public void doClearPOI() {
		if (isVOIMode()) poiManager.removeSelectedPOIs();
		else poiManager.removeSelectedPOIsInSlice(getMainSliceNumber(), getMainSliceDirection());
		
		repaint();

		if (timeseries.getParentFrame() != null) 
			((TimeseriesDialog) timeseries.getParentFrame()).selectionChanged();
	}
	
	/**
	 * In VOI mode all three line managers clear their selected shapes; otherwise only the main
	 * view's own line manager clears its current slice.
	 */
	public void doClearLOI() {
		if (isVOIMode()) {
			loiManagerAxial.clearSelectedLOIs();
			loiManagerCoronal.clearSelectedLOIs();
			loiManagerSagittal.clearSelectedLOIs();
		} else mainImage.getLOIManager().clearSelectedLOIsInSlice(getMainSliceNumber());
		repaint();
	}
	
	public boolean hasSelectedPOIs() { return poiManager.hasSelected(); }
	/**
	 * True if any of the three directions has a selected shape.
	 */
	public boolean hasSelectedLOIs() { return loiManagerAxial.hasSelectedShapes() ||
			loiManagerCoronal.hasSelectedShapes() ||
			loiManagerSagittal.hasSelectedShapes(); }
	
	public Crosssection getCrosssection() { return crosssection; }
	public Timeseries getTimeseries() { return timeseries; }
	public ROICounts getROICounts() { return roiCounts; }
	public LogicalManager getLogicalManager() { return logicalManager; }
	
	/**
	 * Each call creates a new window and replaces the previous reference.
	 */
	public ROICounts makeROICounts() {
		roiCounts = new ROICounts(mango, this);
		associateWindow(roiCounts);
		return roiCounts;
	}
	
	public LogicalManager makeLogicalManager() {
		logicalManager = new LogicalManager(mango, this);
		associateWindow(logicalManager);
		return logicalManager;
	}
	
	/**
	 * The histogram update is posted to the Swing event thread, so calculation threads can call
	 * this method.
	 */
	public void histogramCalculationFinished() {
		Runnable runner = new Runnable() {
			public void run() {
				histogram.finishedCalculation();
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public boolean isViewerInitialized() { return viewerInitialized; }
	public boolean isImageLoaded() { return imageLoaded; }
	public boolean isShowingOrientation() { return showOrientation; }
	
	/**
	 * Forwards the flag to all three slices, then repaints.
	 */
	public void setShowOrientation(boolean bool) {
		showOrientation = bool;
		
		axialImage.setShowOrientation(bool);
		coronalImage.setShowOrientation(bool);
		sagittalImage.setShowOrientation(bool);
		paintAllSlices();
	}
	
	public boolean isShowingLowerCrosshairs() { return showLowerCrosshairs; }
	public boolean isShowingMainCrosshairs() { return showMainCrosshairs; }

	public void setImageLoaded(boolean bool) { imageLoaded = bool; }
	
	public int getOrientationCertainty() { return orientationCertainty; }

	public void setOrientationCertainty(int val) { orientationCertainty = val; }
	public void setStopPaintingState(boolean bool) { stopPainting = bool; }
	
	public abstract void loadImage(URI imageLocation, boolean fromFile);

	
	/**
	 * The bar is created and configured on the event thread. endIndeterminateProgressBar queues
	 * its task later on the same thread, so that task sees the bar assigned here.
	 */
	public void startIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				pbIndeterminate = new ProgressBar((ProgressBarListener) toolBox, "");
				pbIndeterminate.init(0, 0, 100);
				pbIndeterminate.setValue(1);
				pbIndeterminate.setIndeterminateMode(true);
			}
		};
		SwingUtilities.invokeLater(runner);
	}
	
	public void endIndeterminateProgressBar() {
		Runnable runner = new Runnable() {
			public void run() {
				// Completing the bar sets the value to 100, the maximum given to init; when no bar
				// has been made, nothing happens.
				if (pbIndeterminate != null)
					pbIndeterminate.setValue(100);
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	public int getNumOverlays() { return overlayManager.getNumInStack(); }
	
	public int getLongestDim() { return longestDim; }
	public double getLongestDimSize() { return longestDimSize; }
	
	/**
	 * Picks the axis with the largest physical extent (dimension times voxel size) and keeps its
	 * dimension and voxel size; on a tie the earlier axis is kept. Example: 256x256x60 at 1x1x3 mm
	 * gives extents 256, 256 and 180, so X wins with 256 and 1.0.
	 */
	protected void setLongestDim() {
		longestDim = volume.getXDim();
		longestDimSize = volume.getXSize();

		if ((volume.getYDim()*volume.getYSize()) > (longestDim*longestDimSize)) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		}
		
		if ((volume.getZDim()*volume.getZSize()) > (longestDim*longestDimSize)) {
			longestDim = volume.getZDim();
			longestDimSize = volume.getZSize();
		}
	}
	
	//for the given image, calculate a transformation to place it appropriately in the viewer panel
	protected void getTransformParameters(ScreenSlice image, AffineTransform transform, double width, boolean lower) {
		// Scales a slice so that the volume's longest physical extent fills width pixels, or half
		// that for a lower view (bigScale 2). The wider in-plane axis sets the scale, and the
		// other axis follows through the slice's axis ratio. Example: width 400 and a 256x256
		// slice at 1 mm give a scale of 400/256 = 1.5625 on both axes.
		double scaleX, scaleY, transX, transY;	
		double bigScale = lower ? 2 : 1;
		if (image.getXmm() > image.getYmm()) {
			scaleX = (width/getLongestDim()/bigScale)*(image.getXSize()/getLongestDimSize());
			scaleY = (width/getLongestDim()*image.getYXratio()/bigScale)*(image.getXSize()/getLongestDimSize());
		
		} else {
			scaleX = (width/getLongestDim()*image.getXYratio()/bigScale)*(image.getYSize()/getLongestDimSize());
			scaleY = (width/getLongestDim()/bigScale)*(image.getYSize()/getLongestDimSize());
		}
		// The translation centres the scaled image in a width or width/2 square: (400 -
		// 1.5625*256)/2 = 0 in the example above.
		transX = (width/bigScale - scaleX*image.getXdim())/2;
		transY = (width/bigScale - scaleY*image.getYdim())/2;
		
		transform.setTransform(scaleX, 0, 0, scaleY, transX, transY);
	}
	
	//get an appropriate transformation for each (volume) slice so that it is laid out correctly in the GUI
	public void calculateScreenSliceTransforms() {
		// The drawing width is the preferred width minus 8 pixels. All three calls reuse one
		// AffineTransform, so each result is copied out before the next call overwrites it.
		int width = (int) getPreferredSize().getWidth() - 8;
		
		double scaleMainX, scaleMainY, transMainX, transMainY;
		double scaleLowerLeftX, scaleLowerLeftY, transLowerLeftX, transLowerLeftY;

		double scaleLowerRightX, scaleLowerRightY, transLowerRightX, transLowerRightY;
	
		AffineTransform transform = new AffineTransform();
		
		getTransformParameters(mainImage, transform, width, false);
		scaleMainX = transform.getScaleX();
		scaleMainY = transform.getScaleY();
		transMainX = transform.getTranslateX();
		transMainY = transform.getTranslateY();
	
		getTransformParameters(lowerImageLeft, transform, width, true);
		scaleLowerLeftX = transform.getScaleX();
		scaleLowerLeftY = transform.getScaleY();
		transLowerLeftX = transform.getTranslateX();
		transLowerLeftY = transform.getTranslateY();
		
		getTransformParameters(lowerImageRight, transform, width, true);
		scaleLowerRightX = transform.getScaleX();
		scaleLowerRightY = transform.getScaleY();
		transLowerRightX = transform.getTranslateX();
		transLowerRightY = transform.getTranslateY();
	
		mainImage.setTransform(scaleMainX, 0, 0, scaleMainY, transMainX, transMainY);
		lowerImageLeft.setTransform(scaleLowerLeftX, 0, 0, scaleLowerLeftY, transLowerLeftX, transLowerLeftY);
		lowerImageRight.setTransform(scaleLowerRightX, 0, 0, scaleLowerRightY, transLowerRightX, transLowerRightY);
		
		//main image on top, the two lower images side by side at half size beneath it
		mainImage.setBoundingBox(4,4, width, width);
		// With width 400 the main box is 400x400 at (4, 4), and the lower boxes are 200x200
		// starting at y 408, at x 2 and x 206.
		lowerImageLeft.setBoundingBox(2,width+8, width/2, width/2);
		lowerImageRight.setBoundingBox(width/2+6,width+8, width/2, width/2);
	}
	
	public MangoExecutive getExecutive() { return mango; }
	
	/**
	 * Each slice refreshes its own overlay list.
	 */
	public void updateOverlays() {
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	public abstract void volumeLoaded(boolean success);

	/**
	 * A viewer with navigation disabled returns false without moving. Types 0 to 2 advance one
	 * view; after a move, the other two views' crosshairs follow and the toolbox's mouse label is
	 * updated. Type 3 advances the timepoint. updateSurface runs even when nothing moved.
	 */
	public boolean incrementSlice(int sliceType) {
		if (isNavigationDisabled()) return false;
		
		boolean didIncrement = false;
		
		if (sliceType == 0) {
			// A shape being dragged in this view is updated through updateSetShape before the
			// slice changes.
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}
	
			// The assignment records whether the slice actually moved; the result is used both for
			// the branch and as the return value.
			if (didIncrement = axialImage.incrementCurrentSlice()) {
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}
		
			if (didIncrement = coronalImage.incrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}
			
			if (didIncrement = sagittalImage.incrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoIncrement(sliceType);
			}
		} else if (sliceType == 3)
			//0-based indexing, so use < instead of <=
			if (didIncrement = volume.getCurrentTimepoint() < (volume.getNumTimepoints()-1)) {
				//location of crosshair remains same, need to update underlying slices
				setCurrentTimepoint(volume.getCurrentTimepoint()+1);

				// Only an open cross-section window is refreshed for the new timepoint.
				if (crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
			}
		
		updateSurface();
		return didIncrement;
	}

	/**
	 * Mirror of incrementSlice that returns nothing; the timepoint case stops at 0.
	 */
	public void decrementSlice(int sliceType) {
		if (isNavigationDisabled()) return;

		if (sliceType == 0) {
			if (axialImage.isDragging()) {
				axialImage.updateSetShape();
			}
			
			if (axialImage.decrementCurrentSlice()) {
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 1) {
			if (coronalImage.isDragging()) {
				coronalImage.updateSetShape();
			}
			
			if (coronalImage.decrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 2) {
			if (sagittalImage.isDragging()) {
				sagittalImage.updateSetShape();
			}
			
			if (sagittalImage.decrementCurrentSlice()) {
				axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, false, true);
				coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, false, true);
				toolBox.setMouseLabelInfoDecrement(sliceType);
			}
		}
		else if (sliceType == 3)
			if (volume.getCurrentTimepoint() > 0) {	
				//location of crosshair remains same, need to update underlying slices
				setCurrentTimepoint(volume.getCurrentTimepoint()-1);
				
				if (crosssection.getParentFrame() != null)
					crosssection.updateCrosssection();
			}

		updateSurface();
	}
	
	public abstract void setCurrentTimepoint(int timepointNum);
	
public abstract void incrementROIToolSize();
	
	public abstract void decrementROIToolSize();
	
	public boolean isIndexTransformMode() { return screenVol.isIndexTransformMode(); }
	
	public boolean isWorldTransformMode() { return screenVol.isWorldTransformMode(); }

	/**
	 * Converts mm measured from the first voxel into origin-relative mm: x becomes mm -
	 * origin*size, while y and z become origin*size - mm. Example: x 200 mm with origin x 90 and 2
	 * mm voxels gives 200 - 180 = 20.
	 */
	public void convertMMToWorldCoordinate(Coordinate coor) {
		//need to do something different for negative orientations
		coor.setValues(
				((coor.xDbl/volume.getXSize()) - screenVol.originImage.xInt)*volume.getXSize(),
				(screenVol.originImage.yInt - (coor.yDbl/volume.getYSize()))*volume.getYSize(),
				(screenVol.originImage.zInt - (coor.zDbl/volume.getZSize()))*volume.getZSize()
			);	
	}
	
	public void setShowCrosssectionMarker(boolean bool) {
		axialImage.setShowCrosssectionMarker(bool);
		coronalImage.setShowCrosssectionMarker(bool);
		sagittalImage.setShowCrosssectionMarker(bool);
		// Only the main image repaints here; the lower views show the marker change on their next
		// paint.
		mainImage.repaintInternal();
	}
	
	/**
	 * All three slices receive the new marker point, and only the main view is repainted here.
	 */
	public void updateCrosssection(Point2D aPoint, boolean isMM, int direction) {
		axialImage.updateCrosssectionMarker(aPoint, isMM, direction);
		coronalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		sagittalImage.updateCrosssectionMarker(aPoint, isMM, direction);
		mainImage.repaintInternal();
	}
	
	/**
	 * Maps a view's in-plane axes to volume axes: axial shows X by Y, coronal X by Z, and sagittal
	 * Y by Z. The X getters give the horizontal axis and the Y getters the vertical one.
	 */
	public double getXSize(int sliceDirection) {
		if (sliceDirection == 0)
			return getXSize();
		else if (sliceDirection == 1)
			return getXSize();
		else
			return getYSize();
	}
	
	public double getYSize(int sliceDirection) {
		if (sliceDirection == 0)
			return getYSize();
		else if (sliceDirection == 1)
			return getZSize();
		else
			return getZSize();
	}
	
	public int getXDim(int sliceDirection) {
		if (sliceDirection == 0)
			return getXDim();
		else if (sliceDirection == 1)
			return getXDim();
		else
			return getYDim();
	}
	
	/**
	 * Same mapping as getYSize: coronal and sagittal views both have Z as their vertical axis.
	 */
	public int getYDim(int sliceDirection) {
		if (sliceDirection == 0)
			return getYDim();
		else if (sliceDirection == 1)
			return getZDim();
		else
			return getZDim();
	}
	
	public int getXDim() { return volume.getXDim(); }
	public int getYDim() { return volume.getYDim(); }
	public int getZDim() { return volume.getZDim(); }	
	
	public double getXSize() { return volume.getXSize(); }
	public double getYSize() { return volume.getYSize(); }
	public double getZSize() { return volume.getZSize(); }
	
	public LOIManager getLOIManagerAxial() { return loiManagerAxial; }
	public LOIManager getLOIManagerCoronal() { return loiManagerCoronal; }
	public LOIManager getLOIManagerSagittal() { return loiManagerSagittal; }
	
	/**
	 * Points come first, then axial, coronal and sagittal lines, then ROIs. The array is sized
	 * with the same null and length checks that guard the filling, so index ends exactly at
	 * totalCount. When nothing is selected the result is null, not an empty array.
	 */
	public ROI[] getAllSelectedROIs() {
		POI[] pois = poiManager.getAllSelectedPOIs();
		
		LOIShape[] loisAxial = loiManagerAxial.getAllSelected();
		LOIShape[] loisCoronal = loiManagerCoronal.getAllSelected();
		LOIShape[] loisSagittal = loiManagerSagittal.getAllSelected();
		
		int totalCount = 0;
		
		ROI[] rois = roiManager.getAllSelectedROIs();
		if (rois != null && rois.length > 0)
			totalCount += rois.length;
	
		if (pois != null && pois.length > 0)
			totalCount += pois.length;
		if (loisAxial != null && loisAxial.length > 0)
			totalCount += loisAxial.length;
		if (loisCoronal != null && loisCoronal.length > 0)
			totalCount += loisCoronal.length;
		if (loisSagittal != null && loisSagittal.length > 0)
			totalCount += loisSagittal.length;
		
		ROI[] allSelectedROIs = null;
		
		if (totalCount > 0) {
			allSelectedROIs = new ROI[totalCount];
			int index = 0;
	
			if (pois != null && pois.length > 0) {
				for (int ctr = 0; ctr < pois.length; ctr++)
					allSelectedROIs[index++] = pois[ctr];
			}
			
			if (loisAxial != null && loisAxial.length > 0) {
				for (int ctr = 0; ctr < loisAxial.length; ctr++)
					allSelectedROIs[index++] = loisAxial[ctr];
			}
	
			if (loisCoronal != null && loisCoronal.length > 0) {
				for (int ctr = 0; ctr < loisCoronal.length; ctr++)
					allSelectedROIs[index++] = loisCoronal[ctr];
			}
			
			if (loisSagittal != null && loisSagittal.length > 0) {
				for (int ctr = 0; ctr < loisSagittal.length; ctr++)
					allSelectedROIs[index++] = loisSagittal[ctr];
			}
			
			if (rois != null && rois.length > 0) {
				for (int ctr = 0; ctr < rois.length; ctr++)
					allSelectedROIs[index++] = rois[ctr];
			}
		}
		
		return allSelectedROIs;
	}

	/**
	 * Crosshair visibility belongs to the screen positions, not to the views: it is read from the
	 * current occupants and applied to the slices that move in. 0 puts axial on top with coronal
	 * and sagittal below, 1 puts coronal on top with sagittal and axial, and any other value puts
	 * sagittal on top with axial and coronal.
	 */
	public void setMainSliceDirection(int sliceType) {
		boolean mainShow = mainImage.getShowCrosshairs();
		boolean leftShow = lowerImageLeft.getShowCrosshairs();
		boolean rightShow = lowerImageRight.getShowCrosshairs();
		
		if (sliceType == 0) {
			mainImage = axialImage;
			lowerImageLeft = coronalImage;
			lowerImageRight = sagittalImage;
		}
		else if (sliceType == 1) {
			mainImage = coronalImage;
			lowerImageLeft = sagittalImage;
			lowerImageRight = axialImage;
		}
		else {
			mainImage = sagittalImage;
			lowerImageLeft = axialImage;
			lowerImageRight = coronalImage;
		}

		mainImage.setShowCrosshairs(mainShow);
		lowerImageLeft.setShowCrosshairs(leftShow);
		lowerImageRight.setShowCrosshairs(rightShow);
		
		// Each slice is told which of the three positions it now holds: main, lower left or lower
		// right.
		mainImage.setMainImageState(true, false, false);
		lowerImageLeft.setMainImageState(false, true, false);
		lowerImageRight.setMainImageState(false, false, true);
		
		calculateScreenSliceTransforms();
		toolBox.updateMouseLabelOutOfBounds();

		calculateScreenSliceTransforms();
		// The slice images are rebuilt only after the transforms have been recomputed for the new
		// positions.
		updateScreenSlices();
		
		updateROISlices();
		
		paintAllSlices();
	}

	/**
	 * Uses the slice axis at index 2 of the orientation string to choose the view: X sets the
	 * sagittal slice, Y the coronal slice and anything else the axial slice. updateViewer then
	 * rebuilds the display.
	 */
	public void setOriginalSliceNumber(int sliceNum) {
		char sliceDir = volume.getOrientationString().charAt(2);

		if (sliceDir == 'X') setSagittalSliceNumber(sliceNum);
		else if (sliceDir == 'Y') setCoronalSliceNumber(sliceNum);
		else setAxialSliceNumber(sliceNum);
		
		updateViewer();
	}

	/**
	 * After the main view moves, the two crosshairs that depend on its slice are updated, as in
	 * the other slice setters.
	 */
	public void setMainSliceNumber(int sliceNum) {
		mainImage.setCurrentSlice(sliceNum);
		
		if (getMainSliceType() == 0) {
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getMainSliceType() == 1) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		} else if (getMainSliceType() == 2) {
			axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
			coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
		}
	
		repaint();
	}
	
	/**
	 * Compares object identity; any main slice that is neither axial nor coronal is reported as 2.
	 */
	public int getMainSliceType() {  
		if (mainImage == axialImage) return 0;
		else if (mainImage == coronalImage) return 1;
		else return 2;
	}
	
	public void updateSelectedBoundsAndHandles() {
		axialImage.updateSelectedBoundsAndHandles();
		coronalImage.updateSelectedBoundsAndHandles();
		sagittalImage.updateSelectedBoundsAndHandles();
	}
    
    /**
     * Posted to the event thread, so manager threads can call it. It notifies the time-series
     * dialog, rebuilds the slice images, menus and ROI shapes, then repaints.
     */
    public void roiSelectionHasChanged(){
    	Runnable runner = new Runnable() {
            public void run(){
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                paintAllSlices();
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    /**
     * Also posted to the event thread. After redrawing, the manager's ROIs are reset and aROI is
     * passed to the open time-series dialog; the counts window refreshes when visible.
     */
    public void roiHasChanged(final ROI aROI, String message) {
        Runnable runner = new Runnable() {
            @Override
            public void run(){
                updateScreenSlices();
                updateFrameMenu();
                updateROISlices();
                paintAllSlices();
                roiManager.resetROIs();
                if (timeseries.getParentFrame() != null)
                    ((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(aROI);
                
                if (roiCounts != null && roiCounts.isVisible()) {
                    roiCounts.updateCounts();
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
     * Open cross-section and time-series windows learn about the new line selection.
     */
    public void shapeSelectionChanged() {
        if (crosssection.getParentFrame() != null)
            crosssection.shapeSelectionChanged();
        if (timeseries.getParentFrame() != null)
            ((TimeseriesDialog)timeseries.getParentFrame()).selectionChanged();
    }

    public void shapeChangingStopped(LOIShape aShape) {
    }

    /**
     * Sent on every change, so open cross-section and time-series windows follow a line while it
     * is edited; points reach the time-series window only when changing stops.
     */
    public void shapeChanged(LOIShape aShape) {
        if (crosssection.getParentFrame() != null)
            crosssection.shapeChanged(aShape);
        if (timeseries.getParentFrame() != null)
            ((TimeseriesDialog)timeseries.getParentFrame()).roiChanged(aShape);
    }

    public void shapeAdded(LOIShape aShape){
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    public void shapeDeleted(LOIShape aShape){
        if (roiCounts != null && roiCounts.isVisible()) {
            roiCounts.updateCounts();
        }
    }

    /**
     * Both managers are sized from the volume, and the same pair is handed to all three slices, so
     * every view works on one shared set of points.
     */
    protected void initializePOIManager(){
        poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(),
                    volume.getXSize(), volume.getYSize(), volume.getZSize(), this);
        poiManagerSpecial = new POISpecialManager(volume.getXDim(), volume.getYDim(), volume.getZDim(),
                            this);
        axialImage.setPOIManager(poiManager, poiManagerSpecial);
        coronalImage.setPOIManager(poiManager, poiManagerSpecial);
        sagittalImage.setPOIManager(poiManager, poiManagerSpecial);
    }

    /**
     * One manager per direction, sized by the number of slices along its normal axis: Z for axial,
     * Y for coronal, X for sagittal. Each slice receives its own manager first, then the other two
     * in the cyclic order axial, coronal, sagittal.
     */
    protected void initializeLOIManagers() {
        loiManagerAxial = new LOIManager(volume.getZDim(), 0, this);
        loiManagerCoronal = new LOIManager(volume.getYDim(), 1, this);
        loiManagerSagittal = new LOIManager(volume.getXDim(), 2, this);

        axialImage.setLOIManager(loiManagerAxial, loiManagerCoronal, loiManagerSagittal);
        coronalImage.setLOIManager(loiManagerCoronal, loiManagerSagittal, loiManagerAxial);
        sagittalImage.setLOIManager(loiManagerSagittal, loiManagerAxial, loiManagerCoronal);
        loiManagerAxialP = new LOISpecialManager(volume.getZDim(), 0);
        loiManagerCoronalP = new LOISpecialManager(volume.getYDim(), 1);
        loiManagerSagittalP = new LOISpecialManager(volume.getXDim(), 2);
        axialImage.setLOISpecialManager(loiManagerAxialP);
        coronalImage.setLOISpecialManager(loiManagerCoronalP);
        sagittalImage.setLOISpecialManager(loiManagerSagittalP);
    }

    /**
     * Rotates the views through the positions. Without ccw, lower-left becomes main, lower-right
     * becomes lower-left and main becomes lower-right; with ccw the rotation runs the other way.
     * As in setMainSliceDirection, crosshair visibility stays with the positions. Active polylines
     * are cleared first through the executive.
     */
    public void toggleSliceViews(boolean ccw) {
        if (isNavigationDisabled())
            return;

        mango.clearActivePolylines();
        
        boolean mainShow  = mainImage.getShowCrosshairs();
        boolean leftShow  = lowerImageLeft.getShowCrosshairs();
        boolean rightShow = lowerImageRight.getShowCrosshairs();
        
        if (!ccw) {
            ScreenSlice tempScreenSlice = mainImage;
            mainImage = lowerImageLeft;
            lowerImageLeft = lowerImageRight;
            lowerImageRight = tempScreenSlice;
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        } else {
            ScreenSlice tempScreenSlice = lowerImageLeft;
            lowerImageLeft = mainImage;
            mainImage = lowerImageRight;
            lowerImageRight = tempScreenSlice;
            mainImage.setShowCrosshairs(mainShow);
            lowerImageLeft.setShowCrosshairs(leftShow);
            lowerImageRight.setShowCrosshairs(rightShow);
        }
        
        mainImage.setMainImageState(true, false, false);
        lowerImageLeft.setMainImageState(false, true, false);
        lowerImageRight.setMainImageState(false, false, true);
        
        // The ruler and the angle follow the new main direction only while they are shown.
        if (isShowingRuler())
            rulerShape.setSliceDirection(getMainSliceDirection());
        
        if (isShowingAngle())
            angleShape.setSliceDirection(getMainSliceDirection());
        
        toolBox.updateMouseLabelOutOfBounds();
        // Transforms are recomputed before the slice images are rebuilt, because the new main view
        // is drawn at full size and the others at half size.
        calculateScreenSliceTransforms();
        updateScreenSlices();
        updateROISlices();
        crosssection.shapeSelectionChanged();
        updateSurfaceShapeVisibility();
        paintAllSlices();
    }

    public void updateSurfaceShapeVisibility() {}

    /**
     * Does nothing while editing is disabled; otherwise the main view drops its polyline and
     * repaints internally.
     */
    public void clearPolyLine() {
        if (!isEditingDisabled()) {
            mainImage.clearPolyLine();
            mainImage.repaintInternal();
        }
    }

    public int getAxialSliceNumber() {
        return axialImage.getCurrentSlice();
    }

    public int getCoronalSliceNumber() {
        return coronalImage.getCurrentSlice();
    }

    public int getSagittalSliceNumber() {
        return sagittalImage.getCurrentSlice();
    }

    /**
     * Integer division picks the centre: a 255-wide axis centres on index 127. indexOnly is true,
     * so the toolbox's coordinate type is bypassed.
     */
    public void moveToCenter() {
        setCurrentCoordinate(new Coordinate(volume.getXDim()/2, volume.getYDim()/2, volume.getZDim()/2), true, -1);
    }

    /**
     * The origin is applied as an index, not as a coordinate in the current label type.
     */
    public void moveToOrigin() {
        setCurrentCoordinate(getOrigin(), true, -1);
    }
    
    public ROI[] getAllUsedROIs() {
        return roiManager.getAllUsedROIs();
    }

    /**
     * Passes false for indexOnly, so the given label type decides how coor is read.
     */
    public void setCurrentCoordinate(Coordinate coor, int labelType){
        setCurrentCoordinate(coor, false, labelType);
    }

    public void setCurrentCoordinate(Coordinate coor) {
        setCurrentCoordinate(coor, false, -1);
    }

    /**
     * Forces index mode, with label type 0 and indexOnly both set.
     */
    public void setCurrentIndex(Coordinate coor) {
        setCurrentCoordinate(coor, true, 0);
    }

    /**
     * Returns silently for null input, missing slices or disabled navigation. Each view's slice is
     * set from the matching axis. A crosshair moves only when both views whose slices define it
     * accepted their new slice; for example, the axial crosshair needs the coronal and sagittal
     * moves to succeed.
     */
    public void setCurrentCoordinate(Coordinate coor, boolean indexOnly, int labelType) {
        if (coor == null || axialImage == null || coronalImage == null || sagittalImage == null)
            return;
        if (isNavigationDisabled())
            return;

        try {
            //-1 means use the toolbox's current coordinate type
            if (labelType == -1) {
                labelType = toolBox.getCoordinateType();
            }
            //label type 0 is an index; otherwise the coordinate is scaled by voxel size relative to the image origin
            if (labelType == 0 || indexOnly){ 
                // Index mode rounds the double fields, so 12.6 becomes slice 13.
                boolean axi = axialImage.setCurrentSlice((int)Math.round(coor.zDbl));
                boolean cor = coronalImage.setCurrentSlice((int)Math.round(coor.yDbl));
                boolean sag = sagittalImage.setCurrentSlice((int)Math.round(coor.xDbl));

                if (cor && sag)
                    axialImage.setCrosshairPosition((int)Math.round(coor.xDbl), (int)Math.round(coor.yDbl));
                if (axi && sag)
                    coronalImage.setCrosshairPosition((int)Math.round(coor.xDbl), (int)Math.round(coor.zDbl));
                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int)Math.round(coor.yDbl), (int)Math.round(coor.zDbl));
            }
            else {
                // Origin-relative mm are turned back into indices as in
                // convertWorldToIndexCoordinate: x 20 mm with 2 mm voxels and origin 90 gives
                // slice 100, while y and z use origin minus mm/size.
                Coordinate origin = screenVol.originImage;
    
                boolean axi = axialImage.setCurrentSlice((int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
                boolean cor = coronalImage.setCurrentSlice((int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())));
                boolean sag = sagittalImage.setCurrentSlice((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt));
    
                if (cor && sag)
                    axialImage.setCrosshairPosition((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt),
                            (int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())));
                if (axi && sag)
                    coronalImage.setCrosshairPosition((int)Math.round((coor.xDbl / volume.getXSize()) + origin.xInt),
                            (int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
                if (axi && cor)
                    sagittalImage.setCrosshairPosition((int)Math.round(origin.yInt - (coor.yDbl / volume.getYSize())),
                            (int)Math.round(origin.zInt - (coor.zDbl / volume.getZSize())));
            }
        }
        catch (Exception ex) {
            // Any exception is only printed, leaving the views partly updated.
            System.err.println("setCurrentCoordinate(): "+ ex.getMessage());
        }
    }

    /**
     * Get the overlay manager object associated with this viewer
     */
    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public abstract boolean isTempImage();

    /**
     * Returns the current slice of the view along the slice axis stored at index 2 of the
     * orientation string: X sagittal, Y coronal, anything else axial.
     */
    public int getSliceNumberInSliceDirection(){
        char sliceDir = volume.getOrientationString().charAt(2);
        int sliceNum = 0;
        if (sliceDir == 'X')
            sliceNum = sagittalImage.getCurrentSlice();
        else if (sliceDir == 'Y')
            sliceNum = coronalImage.getCurrentSlice();
        else
            sliceNum = axialImage.getCurrentSlice();
        return sliceNum;
    }

    /**
     * A '+' sense counts as forward for an X slice axis, while for Y and Z a '-' sense does.
     */
    public boolean sliceOrderingIsForwardOrientation(){
        //the slice axis is at index 2 of the orientation string, its sense at index 5
        char sliceDir = volume.getOrientationString().charAt(2);
        char sliceSense = volume.getOrientationString().charAt(5);
        if (sliceDir == 'X')
            return sliceSense == '+';
        else if (sliceDir == 'Y')
            return sliceSense == '-';
        else
            return sliceSense == '-';
    }

    /**
     * Looks the overlay up by index; a null result is ignored by the other overload.
     */
    public void removeOverlay(int overlayIndex) {
        removeOverlay(overlayManager.getOverlay(overlayIndex));
    }

    public void removeOverlay(ScreenVolume aOverlay) {
        // The viewer stops listening to the overlay's volume first. The overlay's index is read
        // before removal and passed to updateOverlayState afterwards.
        if (aOverlay != null) {
            aOverlay.getVolume().removeListener(this);
            int overlayIndex = overlayManager.getIndex(aOverlay);
            overlayManager.removeOverlay(aOverlay);

            // The refreshes end with rebuilding the slice images and the surface, so both reflect
            // the remaining overlays.
            updateOverlays();
            updateOverlayState(overlayIndex);
            updateShowOverlay();
            toolBox.updateOverlayButton();
            toolBox.updateOverlayPopupMenu();
            toolBox.updateSlider();
            clearOverlayData();
            updateScreenSlices();
            updateSurface();
        }
    }

    public abstract void updateOverlayState(int overlayIndex);

    /**
     * True if any of the three line managers has undo history.
     */
    public boolean hasUndoLOI() {
        if (loiManagerAxial.hasUndo())
            return true;
        if (loiManagerCoronal.hasUndo())
            return true;
        if (loiManagerSagittal.hasUndo())
            return true;
        return false;
    }

    public boolean hasRedoLOI() {
        if (loiManagerAxial.hasRedo())
            return true;
        if (loiManagerCoronal.hasRedo())
            return true;
        if (loiManagerSagittal.hasRedo())
            return true;
        return false;
    }

    public boolean hasUndoROI() {
        return roiManager.hasUndo();
    }

    public boolean hasRedoROI() {
        return roiManager.hasRedo();
    }

    public boolean hasUndoPOI() {
        return poiManager.hasUndo();
    }

    public boolean hasRedoPOI() {
        return poiManager.hasRedo();
    }

    /**
     * True if points, lines or ROIs have anything to undo.
     */
    public boolean hasUndo() {
        return hasUndoPOI() || hasUndoLOI() || hasUndoROI();
    }

    public boolean hasRedo() {
        return hasRedoPOI() || hasRedoLOI() || hasRedoROI();
    }

    public boolean hasSelected() {
        return hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs();
    }

    /**
     * In VOI mode any ROI selection counts. Otherwise there must be a selection within the main
     * view's current slice, and that slice must be the manager's selected slice for the main
     * direction.
     */
    public boolean hasSelectedROIs() {
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            return true;
        }
        else if (!toolBox.isVOIMode() && hasSelectedROIInCurrentSlice() && 
                (roiManager.isSelectedSlice(mainImage.getCurrentSlice(), mainImage.getSliceDirection())))
            return true;

        return false;
    }

    /**
     * Builds an inclusive box covering the main view's whole current slice. For axial slice 40 of
     * a 256x256x128 volume that is x 0..255, y 0..255, z 40..40.
     */
    public boolean hasSelectedROIInCurrentSlice(){
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if (sliceStatsDirection == 0)
            return roiManager.hasSelectedInRange(0, volume.getXDim()-1,
                                                 0, volume.getYDim()-1,
                                                 sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice);
        else if (sliceStatsDirection == 1)
            return roiManager.hasSelectedInRange(0, volume.getXDim()-1,
                                                 sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice,
                                                 0, volume.getZDim()-1);
        else //sagittal
            return roiManager.hasSelectedInRange(sliceStatsCurrentSlice,
                                                 sliceStatsCurrentSlice,
                                                 0, volume.getYDim()-1,
                                                 0, volume.getZDim()-1);
    }

    /**
     * True if any direction holds at least one shape.
     */
    public boolean loiManagersHaveShapes() {
        return loiManagerAxial.hasShapes() ||
               loiManagerCoronal.hasShapes() ||
               loiManagerSagittal.hasShapes();
    }

    /**
     * Walks the overlay array from last to first, skips null entries, and detaches the viewer from
     * each overlay's volume before removing it. The refreshes run once at the end, with overlay
     * state index 0.
     */
    public void removeAllOverlays() {
        ScreenVolume[] allScreenVolumes = overlayManager.getAllOverlays();
        for (int ctr = allScreenVolumes.length - 1; ctr >= 0; ctr--) {
            if (allScreenVolumes[ctr] != null) {
                allScreenVolumes[ctr].getVolume().removeListener(this);
                overlayManager.removeOverlay(allScreenVolumes[ctr]);
            }
        }
        updateOverlays();
        updateOverlayState(0);
        toolBox.updateOverlayButton();
        toolBox.updateOverlayPopupMenu();
        toolBox.updateSlider();
        clearOverlayData();
        updateScreenSlices();
        updateSurface();
    }

    /**
     * Selects points, then lines, then ROIs, each of which refreshes its own dependents, and
     * repaints once at the end.
     */
    public void doSelectAll() {
        selectAllPOIs();
        selectAllLOIs();
        selectAllROIs();
        repaint();
    }

    public void doDeselectAll() {
        deselectAllPOIs();
        deselectAllLOIs();
        deselectAllROIs();
        repaint();
    }

    /**
     * Clears the selection in all three directions and notifies the cross-section and time-series
     * windows.
     */
    public void deselectAllLOIs() {
        loiManagerAxial.deselectAll();
        loiManagerCoronal.deselectAll();
        loiManagerSagittal.deselectAll();
        shapeSelectionChanged();
        repaint();
    }

    /**
     * Does nothing without ROIs. All three directions' selected slices are updated first. VOI mode
     * then selects everything; otherwise selection is limited to the main view's current slice,
     * using the same box as hasSelectedROIInCurrentSlice.
     */
    public void selectAllROIs() {
        if (roiManager.hasROI()) {
            roiManager.setSelectedSlice(axialImage.getCurrentSlice(), 0);
            roiManager.setSelectedSlice(coronalImage.getCurrentSlice(), 1);
            roiManager.setSelectedSlice(sagittalImage.getCurrentSlice(), 2);
            
            if (toolBox.isVOIMode())
                roiManager.selectAll();
            else{
            	int sliceDirection = mainImage.getSliceDirection();
            	int currentSlice = mainImage.getCurrentSlice();
            	if (sliceDirection == 0)
            		roiManager.selectAllInRange(0, volume.getXDim()-1,
                                                0, volume.getYDim()-1,
                                                currentSlice,
                                                currentSlice);
            	else if (sliceDirection == 1)
            		roiManager.selectAllInRange(0, volume.getXDim()-1,
                                                currentSlice,
                                                currentSlice,
                                                0, volume.getZDim()-1);
            	else
            		roiManager.selectAllInRange(currentSlice,
                                                currentSlice,
                                                0, volume.getYDim()-1,
                                                0, volume.getZDim()-1);
            }

            updateROISlices();
            paintAllSlices();
        }
    }

	/**
	 * Shows a Go To Coordinate dialog prefilled with the current position in the toolbox's
	 * coordinate type, plus a 1-based timepoint field for 4D volumes. Unparseable coordinates are
	 * printed and skipped. The timepoint is clamped to 1..N before being stored 0-based: 0 becomes
	 * 1, and 99 in a 20-point series becomes 20.
	 */
	public void selectCoordinate() {
		if (volume != null) {
		    
		    Coordinate coor = getCurrentCoordinate();
		    MultiLineDialogPanel dialog = null;
		    if (volume.getNumTimepoints() > 1)
		        dialog = new MultiLineDialogPanel("Go To Coordinate", new String[]{"X", "Y", "Z", "Timepoint"}, true,
		                new String[]{formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl), ""+(getCurrentTimepoint()+1)}, 6);
		    else
		        dialog = new MultiLineDialogPanel("Go To Coordinate", new String[]{"X", "Y", "Z"}, true,
		                new String[]{formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl)}, 6);

	        JOptionPaneFocusable jopf = null;
	        // In an applet the executive acts as the option-pane owner; otherwise the frame from
	        // getFrame is used, which is null in this base class.
	        boolean isApplet = mango.isApplet();
	        if (isApplet)
	            jopf = new JOptionPaneFocusable((JOptionPaneUser)getMangoExecutive(), dialog, "Go To Coordinate", JOptionPane.DEFAULT_OPTION);
	        else
	            jopf = new JOptionPaneFocusable(getFrame(), dialog, "Go To Coordinate", JOptionPane.DEFAULT_OPTION);
            int selection = jopf.show();

	        if (selection == JOptionPane.OK_OPTION) {
	            String[] input = dialog.getResults();
	            if (input != null) {
	                try {
	                    // The three-argument setCurrentCoordinate reads the input in the toolbox's
	                    // coordinate type, the same type used to prefill the fields.
	                    setCurrentCoordinate(new Coordinate(Double.parseDouble(input[0]),
	                                             Double.parseDouble(input[1]),
	                                             Double.parseDouble(input[2])));
	                }
	                catch (Exception ex) {
	                    System.err.println("selectCoordinate(): " + ex.getMessage());
	                }

	                if (volume.getNumTimepoints() > 1) {
	                    int currentTimepoint = getCurrentTimepoint();
	                    try{
	                        currentTimepoint = Integer.parseInt(input[3]);
	                    }
	                    catch (Exception ex) {
	                        System.err.println("selectCoordinate(): " + ex.getMessage());
	                    }
	                    // Clamping keeps the value inside the 1-based range the dialog shows.
	                    if (currentTimepoint < 1)
	                        currentTimepoint = 1;
	                    else if (currentTimepoint > volume.getNumTimepoints())
	                        currentTimepoint = volume.getNumTimepoints();
	                    setCurrentTimepoint(currentTimepoint-1);
	                }
	                //sync, if necessary
	                if (isSynced())
	                    sync(this, getCurrentCoordinate(), toolBox.getCoordinateType());
	            }
	        }
	        // The surface is updated whether or not the dialog was confirmed.
	        updateSurface();
		}
	}

    public int getCurrentTimepoint() {
        return volume.getCurrentTimepoint();
    }
    
    /**
     * Empty in this base viewer; selectCoordinate calls it only when the viewer is synced.
     */
    public void sync(MangoSliceViewer viewer, Coordinate coor, int labelType) {}

    public void deleteLOIPoint(){
        if (!isEditingDisabled())
            mainImage.deleteLOIPoint();
    }

    /**
     * Clipboards are reset before anything is cleared. Points, lines and ROIs are each cleared
     * only when they have a selection, then the panel repaints.
     */
    public void doClear() {
        resetAllClipboardsUndo();
        if (hasSelectedPOIs())
            doClearPOI();
        if (hasSelectedLOIs())
            doClearLOI();
        if (hasSelectedROIs())
            doClearROI();
        repaint();
    }

    /**
     * Does nothing while editing is disabled. VOI mode clears the whole ROI; otherwise the range
     * spans the volume except on the main direction's axis, which is pinned to the manager's
     * selected slice for that direction.
     */
    public void doClearROI() {
        if (!isEditingDisabled()) {
            if (toolBox.isVOIMode())
                roiManager.clearROI();
            else {
                int sliceDirection = mainImage.getSliceDirection();
                int zMin = 0;
                int yMin = 0;
                int xMin = 0;
                int xMax = volume.getXDim();
                int yMax = volume.getYDim();
                int zMax = volume.getZDim();
                if (sliceDirection == 0)
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                else if (sliceDirection == 1)
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                else if (sliceDirection == 2)
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                roiManager.clearROI(xMin, xMax,
                                      yMin, yMax,
                                      zMin, zMax);
            }
        }
    }
    
    /**
    * sets all voxels inside the current ROI to 0 (uses current slice in current slice direction)
    *
    *
    */
    public void doFillInsideROI() {
        // Applies the constant expression "0" to the main view's current slice, limited by the ROI
        // manager. The range is inclusive: axial slice 40 of a 256x256x128 volume gives x 0..255,
        // y 0..255, z 40..40. The first flag after the manager is true here and false in the
        // outside variants.
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();
            int zMin = 0, yMin = 0, xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;
            if(sliceDirection == 0) {
                zMin = zMax = sliceNum;
            }
            else if(sliceDirection == 1) {
                yMin = yMax = sliceNum;
            }
            else if(sliceDirection == 2) {
                xMin = xMax = sliceNum;
            }
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            // makeReplacements runs on the expression buffer first, and its returned values are
            // passed with the expression text to makeOperationTree.
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Inside ROI) 0");
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, true, true, false);
        }
        catch(Exception ex) {
            // Any failure is reported as a work-file problem in both the console and a dialog.
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
    * sets all voxels inside the current VOI to 0
    *
    *
    */
    public void doFillInsideVOI() {
        // Same zero fill as doFillInsideROI, but the range covers the whole volume instead of one
        // slice.
        try {
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);  
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Inside ROI) 0");
            volume.doOperation(startNode, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1, roiManager, true, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillInsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }

    /**
    * sets all voxels outside the current ROI to 0 (uses current slice in current slice direction)
    *
    *
    */
    public void doFillOutsideROI() {
        // Same as doFillInsideROI except that the flag after the manager is false and the
        // operation is labelled as outside.
        try {
            int sliceDirection = mainImage.getSliceDirection();
            int sliceNum = mainImage.getCurrentSlice();
            int zMin = 0, yMin = 0, xMin = 0;
            int xMax = volume.getXDim()-1;
            int yMax = volume.getYDim()-1;
            int zMax = volume.getZDim()-1;
            if(sliceDirection == 0) {
                zMin = zMax = sliceNum;
            }
            else if(sliceDirection == 1) {
                yMin = yMax = sliceNum;
            }
            else if(sliceDirection == 2) {
                xMin = xMax = sliceNum;
            }
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Outside ROI) 0");
            volume.doOperation(startNode, xMin, xMax, yMin, yMax, zMin, zMax, roiManager, false, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideROI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }
    
    /**
    * sets all voxels outside the current VOI to 0
    *
    *
    */
    public void doFillOutsideVOI() {
        // Whole-volume form of doFillOutsideROI.
        try {
            StringBuffer operation = new StringBuffer("0");
            Volume [] openVolumesList = {volume};
            double [] parsedValues = ImageOperationTreeNode.makeReplacements(operation);  
            ImageOperationTreeNode startNode = ImageOperationTreeNode.makeOperationTree(operation.toString(), parsedValues, openVolumesList);          
            startNode.setOriginalOperation("(Outside ROI) 0");
            volume.doOperation(startNode, 0, volume.getXDim()-1, 0, volume.getYDim()-1, 0, volume.getZDim()-1, roiManager, false, true, false);
        }
        catch(Exception ex) {
            System.err.println("Error switching to work file!");
            System.err.println("doFillOutsideVOI(): " + ex.getMessage());
            showErrorDialog("Problem accessing work file!", "Image Operation Failed");
        }
    }
    
    
    
    /**
    * listens for changes to volume and updates the image panel accordingly
    *
    * @param aVolume The Volume that notified us of the change
    * @param forceUpdate If true then we should update the image panel regardless of whether the current volume is the one to announce change - used to update a change to an overlay volume
    */
    public void volumeChanged(final Volume aVolume, final boolean forceUpdate) {
        // Runs on the event thread. The slices are rebuilt only once an image is loaded and the
        // update is either forced or announced by a volume other than the main one.
        Runnable runner = new Runnable() {
            public void run() {
                if(isImageLoaded() && ((forceUpdate == true) || (aVolume != volume))) {
                   updateScreenSlices(); 
                }
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    /**
    * listens for changes to volume's transform and updates the transform reconcile gui accordingly
    *
    * @param aVolume The Volume that notified us of the change
    */
    public void volumeTransformChanged(final Volume aVolume) {
        // Does nothing until the manual transform panel has been created.
        if(transformManualPanel != null) {
            transformManualPanel.reconcileWithViewerTransformState();
        }
    }
    
    /**
    * When an operation completed on the worker image the maxima/minima of the
    * screen volume's image need to be recalculated.
    * @param success boolean
    * @param dataScalesWereApplied boolean
    * @param message String
    */
    public void volumeOperationCompleted(boolean success, boolean dataScalesWereApplied, String message) {
        // Recomputes the base screen volume's range on the event thread, but only once an image is
        // loaded.
        Runnable runner = new Runnable() {
            public void run() {
                if(isImageLoaded()) {
                    screenVol.getVolume().findMaxMin(screenVol);
                }
            }
        };
        SwingUtilities.invokeLater(runner);        
    }
    
    /**
    * Flips initialized volume along axis specified.
    *
    * @param flipType 0 flips left/right, 1 flips anterior/posterior, anything else flips superior/inferior
    */
    public void flipAlongAxis(int flipType) {
        // After the flip, the base screen volume's origin is copied again from the volume before
        // the slices are rebuilt.
        if(flipType == 0) {
            volume.flipLR();
        }
        else if(flipType == 1) {
            volume.flipAP();
        }
        else {
            volume.flipSI();
        }
        screenVol.originImage = volume.getOrigin();
        updateScreenSlices();
        paintAllSlices();
    }
    
    /**
    * Flips a volume along the specified axis.
    *
    * @param aVolume The volume to flip
    * @param flipType 0 flips left/right, 1 flips anterior/posterior, anything else flips superior/inferior
    */
    public void flipAlongAxis(Volume aVolume, int flipType) {
        // This form leaves the base screen volume's origin unchanged.
        if(flipType == 0) {
            aVolume.flipLR();
        }
        else if(flipType == 1) {
            aVolume.flipAP();
        }
        else {
            aVolume.flipSI();
        }
        updateScreenSlices();
        paintAllSlices();
    }
    
    /**
     * Shows the current position and the old origin as indices (forceIndex). If the user confirms
     * and all three fields parse, the origin is set on the volume and copied into the screen
     * volume's origin; unparseable input is dropped. The slices are not rebuilt here.
     */
    public void editOrigin() {
        Coordinate coor = getCurrentCoordinate(screenVol, null, null, false, true);
        Coordinate oldImageOrigin = getCurrentCoordinate(screenVol, screenVol.originImage, null, false, true);
        Coordinate oldWorldOrigin = getCurrentCoordinate(screenVol, screenVol.originImage, null, false, true);
        EditOriginDialogPanel dialog = new EditOriginDialogPanel(isWorldMode(), new String[] { oldImageOrigin.xInt + "", oldImageOrigin.yInt + "", oldImageOrigin.zInt + "" }, new String[] { oldWorldOrigin.xInt + "", oldWorldOrigin.yInt + "", oldWorldOrigin.zInt + "" }, new String[] { formatter.format(coor.xDbl), formatter.format(coor.yDbl), formatter.format(coor.zDbl) });

        boolean isApplet = mango.isApplet();
        JOptionPaneFocusable jopf = null;
        if(isApplet) {
            jopf = new JOptionPaneFocusable((JOptionPaneUser)mango, dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }
        else {
            jopf = new JOptionPaneFocusable(getFrame(), dialog, "Edit Origin", JOptionPane.DEFAULT_OPTION);
        }

        int selection = jopf.show();

        if (selection == JOptionPane.OK_OPTION) {
            String[] input = dialog.getResult();

            if (input != null) {
                Coordinate result = null;
            
                try {
                    result = new Coordinate(Double.parseDouble(input[0]), Double.parseDouble(input[1]), Double.parseDouble(input[2]));
                } catch (Exception ex) {
                    result = null;
                }
            
                if (result != null) {
                    volume.setOrigin(result);
                    // setValues copies into the existing origin object, whereas updateOrigin
                    // replaces the reference.
                    screenVol.originImage.setValues(volume.getOrigin());
                }
            }
        }
    }
    
    /**
     * Copies the new origin into the screen volume's origin object, then updateOrigin replaces
     * that reference with the volume's origin.
     */
    public void setOriginTo(Coordinate coor) {
        volume.setOrigin(coor);
        screenVol.originImage.setValues(volume.getOrigin());
        updateOrigin();
    }
    
    /**
    * finds maximum and minimum values for the current ScreenVolume
    *
    */
    public void updateImageRange() {
        // Uses the current screen volume, which may be an overlay; the false flag is passed to
        // findMaxMin as is.
        getCurrentScreenVol().getVolume().findMaxMin(getCurrentScreenVol(), false);
    }
    
    /**
    * listens volume data properties changed event and updates the image panel accordingly
    *
    * @param aVolume The Volume that notified us of the change
    * @param source The ScreenVolume to initialize as overlay if aVolume is not yet a loaded overlay
    */
    public void volumeRangeChanged(final Volume aVolume, final Object source) {
        // For the main volume, a loaded viewer refreshes its screen values and surface, while an
        // unloaded one is initialized. For any other volume, a loaded overlay is reinitialized;
        // otherwise source is initialized as a new overlay, so source must then be a ScreenVolume.
        Runnable runner = new Runnable() {
            public void run() {
                if(aVolume == volume) {
                    if(isImageLoaded()) {
                        reinitializeScreenValues();
                        updateSurface();
                    }
                    else {
                        initializeViewer();
                    }
                }
                else {
                    ScreenVolume sourceScreenVol = (ScreenVolume)source;                
                    ScreenVolume aScreenVol = overlayManager.getOverlay(aVolume);
                    if(aScreenVol != null && aScreenVol.isLoaded()) {
                        reinitializeOverlay(aScreenVol);
                    }
                    else {
                        initializeOverlay(sourceScreenVol);
                    }
                } 
            }
        };
        SwingUtilities.invokeLater(runner);
    }
    
    /**
    * initialize the specified ScreenVolume as an overlay
    *
    * @param overlay The ScreenVolume that should be initialized
    * @param overlayFlag true if the overlay should be turned on after initializing it
    * @param min data scale minimum
    * @param max data scale maximum
    */
    abstract public void initializeOverlay(ScreenVolume overlay, boolean overlayFlag, double min, double max); 
    
    /**
    * initialize the specified ScreenVolume as an overlay
    *
    * @param overlay The ScreenVolume that should be initialized
    */
    abstract public void initializeOverlay(ScreenVolume overlay); 
    
    /**
    * Should be called whenever there is a change that affects the origin, min, max, screen max, screen min.
    * This updates the origin and, if the toolbox uses default slider values, the screen min, max and ratio from the current volume.
    * If the viewer is initialized this also updates the current volume's display values.
    */
    public void reinitializeScreenValues() {
        //origin
        updateOrigin();
        //max, min, scrmax, scrmin, screen ratio
        if(toolBox.defaultSliderValuesUsed()) {
            // When the toolbox uses default slider values, the display follows the image range:
            // the lookup table is reset, the screen minimum and maximum are set to the image
            // minimum and maximum, and the ratio is recomputed.
            screenVol.lutManager.initLUT();
            screenVol.setScreenMin(volume.getImageMin());
            screenVol.setScreenMax(volume.getImageMax());
            screenVol.updateScreenRatio();
            toolBox.updateCurrentState();
        }
        
        if(isViewerInitialized()) {
            //copy the screen range into the volume's display values
            volume.setDisplayValues(screenVol.getScreenMax(), screenVol.getScreenMin());
        }
        
        // The slices are rebuilt last so they use the new origin and range.
        updateScreenSlices();
        paintAllSlices();
    }
    
    /**
    * Copies current volume's origin into the current ScreenVolume.
    */
    public void updateOrigin() {
        // Replaces the reference with whatever volume.getOrigin returns.
        screenVol.originImage = volume.getOrigin();
    }
    
    /**
    * Re-initializes the screen values so they are using the underlying volume's max/min and clears any old overlay data.
    *
    * @param overlay The ScreenVolume to reinitialize
    */
    public void reinitializeOverlay(ScreenVolume overlay) {
        //scrmax, scrmin, screen ratio
        overlay.setScreenMin(overlay.getVolume().getImageMin());
        overlay.setScreenMax(overlay.getVolume().getImageMax());
        overlay.updateScreenRatio();
        
        // The toolbox shows the new range before the slices are rebuilt.
        toolBox.updateCurrentState();
        
        clearOverlayData();
        updateScreenSlices();
    }
    
    /**
     * Each manager with undo history undoes one step: points first, then lines in each direction,
     * then ROIs.
     */
    public void doUndo() {
        if(hasUndoPOI()) {
            poiManager.undo();
        }
        if(hasUndoLOI()) {
            if(loiManagerAxial.hasUndo()) {
                loiManagerAxial.undoLOI();
            }
            if(loiManagerCoronal.hasUndo()) {
                loiManagerCoronal.undoLOI();
            }
            if(loiManagerSagittal.hasUndo()) {
                loiManagerSagittal.undoLOI();
            }
        }
        if(roiManager.hasUndo()) {
            doUndoROI();
        }
        doDeselectAll(); //need to make sure nothing is selected since labels may no longer exist/may have changed
        repaint();
    }
    
    /**
     * Points and lines redo through their own managers; the ROI step runs only when the ROI
     * manager reports redo history.
     */
    public void doRedo() {
        if(hasRedoPOI()) {
            poiManager.redo();
        }
        if(hasRedoLOI()) {
            if(loiManagerAxial.hasRedo()) {
                loiManagerAxial.redoLOI();
            }
            if(loiManagerCoronal.hasRedo()) {
                loiManagerCoronal.redoLOI();
            }
            if(loiManagerSagittal.hasRedo()) {
                loiManagerSagittal.redoLOI();
            }
        }
        if(roiManager.hasRedo()) {
            doUndoROI();
        }
        doDeselectAll(); //need to make sure nothing is selected since labels may no longer exist/may have changed
        repaint();
    }
    
    public void doUndoROI() {
        roiManager.undoROI();
    }
    
    /**
    * tells Volume to calculate statistics associated with current volume
    *
    *
    */
    public void doVolumeStats() {
        // Starts the calculation on the current screen volume's Volume, with this viewer passed as
        // its user.
        getCurrentScreenVol().getVolume().calculateVolumeStats(this);
    }
    
    /**
    * updates screen slice transforms associated with each slice direction
    *
    *
    */
    public void updateScreenSliceTransforms() {
        // Each slice rebuilds its own transforms, then the panel repaints.
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        repaint();
    }
    
    /**
    * tells Volume to calculate statistics associated with a timeseries
    *
    *
    */
    public void doTimeseriesStats() {
        // Same as doVolumeStats, but for the time-series calculation.
        getCurrentScreenVol().getVolume().calculateTimeseriesStats(this);
    }
    
    /**
     * Three kinds of time-series calculation run. First, each selected point on every slice of the
     * main direction. Second, every line in any direction whose color matches a line selected on
     * the main view's current slice. Third, when ROIs are selected, the selected ROI colors.
     */
    public void doROITimeseriesStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        byte colorMask = 0;
        //3d points of interest
        if(sliceStatsDirection == 0) {
            // Each slice's points form a linked list followed through getNextAxial until null.
            for(int ctr=0;ctr<volume.getZDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 0);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextAxial();
                }
            }
        }
        else if(sliceStatsDirection == 1) {
            for(int ctr=0;ctr<volume.getYDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 1);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextCoronal();
                }
            }
        }
        else if(sliceStatsDirection == 2) {
            for(int ctr=0;ctr<volume.getXDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 2);
                while(poi != null) {
                    if(poi.isSelected()) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsInPOI(this, poi);
                    }
                    poi = poi.getNextSagittal();
                }
            }
        }
        
        //FIRST - find the colors of the selected LOIs in the current slice so only LOIs of those colors are used
        
        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        // One bit per color: selected lines of colors 1 and 3 give mask 0b1010,
                        // which is 10.
                        colorMask |= (1 << shape.getColor());
                    } 
                }
            }
        }
        else if(sliceStatsDirection == 1) { 
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }
        else if(sliceStatsDirection == 2) { 
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }   

        //LOIs
        for(int ctr=0;ctr<volume.getZDim();ctr++) {            
            // Lines in every slice and direction are included when their color bit is set, even if
            // they are unselected or off the current slice.
            if(loiManagerAxial.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerAxial.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "axial");
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getYDim();ctr++) {            
            if(loiManagerCoronal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerCoronal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "coronal");
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getXDim();ctr++) {            
            if(loiManagerSagittal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerSagittal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateTimeseriesStatsAlongLOI(this, shape, "sagittal");
                    }
                }
            }
        }
        
        //ROIs
        if(hasSelectedROIs()) {
            // ROIs are passed as the manager's buffer together with its selected colors.
            getCurrentScreenVol().getVolume().calculateStatsWithinROITimeseries(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }
    }
    
    /**
     * Uses the same selection rules as doROITimeseriesStats, but computes single values at the
     * volume's current timepoint: points go through doPOICalculation, lines through
     * calculateStatsAlongLOI, and selected ROIs through calculateStatsWithinROIVolume.
     */
    public void doROIVolumeStats() {
        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        POI poi;
        byte colorMask = 0;
        //3d points of interest
        if(sliceStatsDirection == 0) {
            for(int ctr=0;ctr<volume.getZDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 0);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextAxial();
                }
            }
        }
        else if(sliceStatsDirection == 1) {
            for(int ctr=0;ctr<volume.getYDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 1);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextCoronal();
                }
            }
        }
        else if(sliceStatsDirection == 2) {
            for(int ctr=0;ctr<volume.getXDim();ctr++) {                
                poi = poiManager.getPOIs(ctr, 2);
                while(poi != null) {
                    if(poi.isSelected()) {
                        doPOICalculation(poi, volume.getCurrentTimepoint());
                    }
                    poi = poi.getNextSagittal();
                }
            }
        }
        
        //FIRST - find the colors of the selected LOIs in the current slice so only LOIs of those colors are used
        
        if(sliceStatsDirection == 0) {
            if(loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    } 
                }
            }
        }
        else if(sliceStatsDirection == 1) { 
            if(loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }
        else if(sliceStatsDirection == 2) { 
            if(loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                for(LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);shape != null;shape = shape.getNext()) {
                    if(shape.isSelected()) {
                        colorMask |= (1 << shape.getColor());
                    }
                }
            }
        }   

        //LOIs
        for(int ctr=0;ctr<volume.getZDim();ctr++) {            
            if(loiManagerAxial.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerAxial.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getYDim();ctr++) {            
            if(loiManagerCoronal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerCoronal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        for(int ctr=0;ctr<volume.getXDim();ctr++) {            
            if(loiManagerSagittal.hasShapes(ctr)) {
                for(LOIShape shape = loiManagerSagittal.getShape(ctr);shape != null;shape = shape.getNext()) {
                    if((colorMask & (1 << shape.getColor())) != 0) {
                        getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
                    }
                }
            }
        }
        //ROIs
        if(hasSelectedROIs()) {
            getCurrentScreenVol().getVolume().calculateStatsWithinROIVolume(this, roiManager.getBuffer(), roiManager.getSelectedROIs());
        }        
    }

	public void doSliceStats() {
		// Slice directions: 0 = axial, 1 = coronal, 2 = sagittal
		int sliceStatsDirection = mainImage.getSliceDirection();
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
		if (sliceStatsDirection == 0) {
			// Inclusive bounds: axial slice 40 of a 256x256x128 volume gives x 0..255, y 0..255, z
			// 40..40. The slice number is also passed as the slice id that the result label uses.
			getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim() - 1, 0,
					volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
					sliceStatsDirection);
		} else if (sliceStatsDirection == 1) {
			getCurrentScreenVol().getVolume().calculateSliceStats(this, 0, volume.getXDim() - 1, sliceStatsCurrentSlice,
					sliceStatsCurrentSlice, 0, volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
		} else {
			getCurrentScreenVol().getVolume().calculateSliceStats(this, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
					0, volume.getYDim() - 1, 0, volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
		}
	}

	/**
	 * Builds one results line for a point. coor holds the point's position in the toolbox's
	 * coordinate type plus the timepoint, and value is read from the current screen volume using
	 * the viewer's mode flags and the base volume's voxel sizes.
	 */
	public void doPOICalculation(POI poi, int currentTimepoint) {
		int color = poi.getColor();
		Coordinate4D coor = new Coordinate4D(
						getCurrentCoordinate(new Coordinate(poi.getX(), poi.getY(), poi.getZ())), currentTimepoint);
		Volume vol = getCurrentScreenVol().getVolume();
		boolean isWorldMode = toolBox.isWorldMode();
		boolean isWorldTransformMode = getCurrentScreenVol().isWorldTransformMode();
		boolean isIndexTransformMode = getCurrentScreenVol().isIndexTransformMode();
		boolean isMMmode = isCurrentScreenVolumeMMmode();
		int transformNumMM = getMMmodeTransformIndex(); // Set index to use to
														// compute mm
		boolean useMMmodeTransform = (transformNumMM != -1);

		String currentTransform = null;
		if (isWorldTransformMode) {
			// Transform numbers are shown 1-based, so index 0 appears as "Transform=1".
			currentTransform = "" + (vol.getCurrentWorldTransformIndex() + 1);
		} else if (isIndexTransformMode) {
			currentTransform = "" + (vol.getCurrentIndexTransformIndex() + 1);
			
		}

		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		double value = getCurrentScreenVol()
						.getVolume()
						.getPOIValue(poi, isWorldMode, isWorldTransformMode, isIndexTransformMode, isMMmode,
										useMMmodeTransform, transformNumMM, volume.getXSize(), volume.getYSize(),
										volume.getZSize(), this, currentTimepoint);
		// A line gets an overlay label only when the current screen volume is not the base volume;
		// the overlay's name comes from the overlay manager.
		boolean isOverlay = (vol != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay(vol).getName() + ")" : "";
		String timepointText = "";
		String description = "ROI (" + ScreenSlice.roiColorChars[color] + ") " + "Point" + timepointText + overlayText
						+ transformText;

		mango.getResultsManager().makeLinePOI(this, vol, description, coor, value);
	}
	
	/**
	 * Only objects on the main view's current slice take part: selected points, selected lines,
	 * and the selected ROIs within the slice box.
	 */
	public void doROISliceStats() {
		// Statistics of the selected POIs, LOIs and ROIs on the current slice
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// POIs
		if (sliceStatsDirection == 0) {
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 0);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextAxial();
			}

		} else if (sliceStatsDirection == 1) {
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 1);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextCoronal();
			}

		} else if (sliceStatsDirection == 2) {
			POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 2);
			while (poi != null) {
				if (poi.isSelected()) {
					doPOICalculation(poi, volume.getCurrentTimepoint());
				}
				poi = poi.getNextSagittal();
			}
		}

		// LOIs on this slice
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
					}

					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						getCurrentScreenVol().getVolume()
										.calculateStatsAlongLOI(this, shape, "sagittal", volume.getCurrentTimepoint());
					}
					shape = shape.getNext();
				}
			}
		}

		// The ROI box is the whole current slice, as in doSliceStats.
		if (hasSelectedROIs()) {

			if (sliceStatsDirection == 0) {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), 0, volume.getXDim() - 1, 0,
												volume.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice,
												sliceStatsCurrentSlice, sliceStatsDirection);
			} else if (sliceStatsDirection == 1) {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), 0, volume.getXDim() - 1,
												sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volume.getZDim() - 1,
												sliceStatsCurrentSlice, sliceStatsDirection);
			} else {
				getCurrentScreenVol().getVolume()
								.calculateStatsWithinROISlice(this, roiManager.getBuffer(),
												roiManager.getSelectedROIs(), sliceStatsCurrentSlice,
												sliceStatsCurrentSlice, 0, volume.getYDim() - 1, 0,
												volume.getZDim() - 1, sliceStatsCurrentSlice, sliceStatsDirection);
			}
		}

	}
	
	/**
	 * Runs slice statistics for every slice along the main view's direction.
	 */
	public void doAllSliceStats() {
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view

		getCurrentScreenVol().getVolume().calculateAllSliceStats(this, sliceStatsDirection);
	}

	public void doAllVolumeStats() {
		getCurrentScreenVol().getVolume().calculateAllVolumeStats(this);
	}

	/**
	 * Points on every slice of the main direction come first. Then come lines of that same
	 * direction whose color matches a line selected on the current slice, and finally all slices
	 * of the selected ROIs. Unlike doROIVolumeStats, lines in the other two directions are not
	 * included.
	 */
	public void doAllROISliceStats() {
		// Used for POIs and LOIs
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// Colors of the lines selected on the current slice
		byte colorMask = 0x00;

		// POIs
		if (sliceStatsDirection == 0) {
			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 0);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextAxial();
				}
			}
		} else if (sliceStatsDirection == 1) {
			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 1);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextCoronal();
				}
			}
		} else if (sliceStatsDirection == 2) {
			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				POI poi = poiManager.getPOIs(ctr, 2);
				while (poi != null) {
					if (poi.isSelected()) {
						doPOICalculation(poi, volume.getCurrentTimepoint());
					}
					poi = poi.getNextSagittal();
				}
			}
		}

		// LOIs
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			// Every axial slice is scanned, and a line is included when its color is in the mask,
			// whether or not it is selected.
			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				if (loiManagerAxial.hasShapes(ctr)) {
					LOIShape shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {

						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "axial", volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}

		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					LOIShape shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "coronal", volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}

			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					LOIShape shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume()
											.calculateStatsAlongLOI(this, shape, "sagittal",
															volume.getCurrentTimepoint());
						}
						shape = shape.getNext();
					}
				}
			}
		}

		// ROIs
		if (hasSelectedROIs()) {
			// Calculate stats along a range of slices
			getCurrentScreenVol().getVolume()
							.calculateStatsWithinAllROISlices(this, roiManager.getBuffer(),
											roiManager.getSelectedROIs(), sliceStatsDirection);
		}

	}

	/**
	 * Point and line calculations repeat for every timepoint from 0 to N-1, so 3 selected points
	 * in a 20-timepoint series give 60 point calculations. The color mask is built once from lines
	 * selected on the current slice.
	 */
	public void doAllROIVolumeStats() {
		// Statistics of the selected POIs, LOIs and ROIs over all timepoints
		int numTimepoints = volume.getNumTimepoints();

		// Used for POIs and LOIs
		int sliceStatsDirection = mainImage.getSliceDirection(); // The current
																	// view
		int sliceStatsCurrentSlice = mainImage.getCurrentSlice();

		// POIs for all timepoints
		for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
			if (sliceStatsDirection == 0) {
				for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 0);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextAxial();
					}
				}
			} else if (sliceStatsDirection == 1) {
				for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 1);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextCoronal();
					}
				}
			} else if (sliceStatsDirection == 2) {
				for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
					POI poi = poiManager.getPOIs(ctr, 2);
					while (poi != null) {
						if (poi.isSelected()) {
							doPOICalculation(poi, ctrT);
						}
						poi = poi.getNextSagittal();
					}
				}
			}
		}

		// LOIs
		// Colors of the lines selected on the current slice
		byte colorMask = 0x00;
		if (sliceStatsDirection == 0) {
			if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 1) {
			if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		} else if (sliceStatsDirection == 2) {
			if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
				LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice);
				while (shape != null) {
					if (shape.isSelected()) {
						colorMask |= (0x01 << shape.getColor());
					}
					shape = shape.getNext();
				}
			}
		}

		// LOIs
		for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
			// The statistics for the lines of all slices are computed for each
			// timepoint.

			// Axial
			for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
				if (loiManagerAxial.hasShapes(ctr)) {
					LOIShape shape = loiManagerAxial.getShape(ctr);
					while (shape != null) {

						// Each matching line is calculated once per timepoint in every direction.
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "axial", ctrT);

						}
						shape = shape.getNext();
					}
				}
			}

			// Coronal
			for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
				if (loiManagerCoronal.hasShapes(ctr)) {
					LOIShape shape = loiManagerCoronal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "coronal", ctrT);
						}
						shape = shape.getNext();
					}
				}
			}

			// Sagittal
			for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
				if (loiManagerSagittal.hasShapes(ctr)) {
					LOIShape shape = loiManagerSagittal.getShape(ctr);
					while (shape != null) {
						if (((0x01 << shape.getColor()) & colorMask) != 0) {
							getCurrentScreenVol().getVolume().calculateStatsAlongLOI(this, shape, "sagittal", ctrT);
						}
						shape = shape.getNext();
					}
				}
			}

		}

		// ROIs
		if (hasSelectedROIs()) {
			getCurrentScreenVol().getVolume()
							.calculateStatsWithinAllROIVolumes(this, roiManager.getBuffer(),
											roiManager.getSelectedROIs());
		}

	}

	// Methods associated with the VolumeUser interface
	public void volumeCalculationFinished(final Object source, final String currentTransform) {
		// On the event thread the results line is made at once. From any other thread the caller
		// blocks in invokeAndWait until the line exists.
		if (SwingUtilities.isEventDispatchThread()) {
			doVolumeCalculationFinished(source, currentTransform);
		} else {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					doVolumeCalculationFinished(source, currentTransform);
				}
			};
			try {
				// Any exception from invokeAndWait, including one thrown by
				// doVolumeCalculationFinished, is caught and printed here and never reaches the caller.
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception ex) {
				System.err.println("volumeCalculationFinished(): " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Updates the results window with the volume calculation (when finished)
	 *
	 * @see edu.garsalio.ric.volume.VolumeUser#volumeCalculationFinished
	 */
	public void doVolumeCalculationFinished(Object source, String currentTransform) {
		// Labels the line "Volume" with overlay and transform suffixes. For a source other than
		// the base volume, the overlay name is looked up, so that overlay must still be in the
		// overlay manager.
		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";
		mango.getResultsManager().makeLine(this, (Volume) source, "Volume" + overlayText + transformText);
	}

	/**
	 * Updates the results window with the time-series calculation (when
	 * finished)
	 *
	 * @see edu.garsalio.ric.volume.VolumeUser#timeseriesCalculationFinished
	 */
	public void timeseriesCalculationFinished(final Object source, final String currentTransform) {
		// Unlike the volume callback, the line is posted with invokeLater, so the calculating
		// thread does not wait. _this gives the anonymous class a reference to the viewer.
		final MangoSliceViewer _this = this;
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
				boolean isOverlay = (source != volume);
				String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName()
								+ ")" : "";
				mango.getResultsManager().makeLine(_this, (Volume) source, "Time-series" + overlayText + transformText);
			}
		};
		SwingUtilities.invokeLater(runner);
	}

	/**
	 * Called after all slice calculations are performed
	 * 
	 */
	public void doSliceCalculationFinished(Object source, int sliceID, int sliceDirection, String currentTransform) {
		// The slice index is turned into a coordinate label through getCurrentCoordinate, which
		// reads the coordinate's integer fields. The label therefore follows the toolbox's
		// coordinate type: a plain index in index mode, an origin-relative position otherwise.
		String sliceText = "";
		String timepointText = "";
		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";

		if (sliceDirection == 0) {
			sliceText = "Slice (z="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, sliceID), null).zDbl) + ")"
							+ timepointText + overlayText + transformText;
		} else if (sliceDirection == 1) {
			sliceText = "Slice (y="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, sliceID, 0.0), null).yDbl) + ")"
							+ timepointText + overlayText + transformText;
		} else if (sliceDirection == 2) {
			sliceText = "Slice (x="
							+ formatter.format(getCurrentCoordinate(new Coordinate(sliceID, 0.0, 0.0), null).xDbl) + ")"
							+ timepointText + overlayText + transformText;
		}

		mango.getResultsManager().makeLine(this, (Volume) source, sliceText);
	}

	/**
	 * Called after all slice calculations are performed
	 * 
	 */
	public void sliceCalculationFinished(final Object source, final int sliceID, final int sliceDirection,
					final String currentTransform) {
		// Dispatches like volumeCalculationFinished, but any exception from invokeAndWait is
		// discarded without a message.
		if (SwingUtilities.isEventDispatchThread()) {
			doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
		} else {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					doSliceCalculationFinished(source, sliceID, sliceDirection, currentTransform);
				}
			};
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called after all LOI calculations are performed
	 * 
	 */
	public void loiCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform) {
		// Produces a single description and a byte with only the shape's color bit set; color 3
		// gives 0x08. The position label comes from the shape's slice, and shapes that report
		// isPOI are labelled as a point instead of a line.
		int color = shape.getColor();
		int slice = shape.getSliceNum();
		String timepointText = "";

		String transformText = (currentTransform != null) ? " (Transform=" + currentTransform + ")" : "";
		boolean isOverlay = (source != volume);
		String overlayText = (isOverlay) ? " (Overlay=" + overlayManager.getOverlay((Volume) source).getName() + ")"
						: "";
		String sliceText = "";
		String[] descriptions = new String[1];
		byte calculatedROIs = (byte) (0x01 << color);
		if (sliceDirection == 0) {
			sliceText = " (z="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, 0.0, slice), null).zDbl)
							+ ")";
		} else if (sliceDirection == 1) {
			sliceText = " (y="
							+ formatter.format(getCurrentCoordinate(new Coordinate(0.0, slice, 0.0), null).yDbl)
							+ ")";
		} else if (sliceDirection == 2) {
			sliceText = " (x="
							+ formatter.format(getCurrentCoordinate(new Coordinate(slice, 0.0, 0.0), null).xDbl)
							+ ")";
		}

		// The color letter comes from ScreenSlice.roiColorChars, indexed by the shape's color.
		if (shape.isPOI()) {
			descriptions[0] = "ROI (" + ScreenSlice.roiColorChars[color] + ") " + "Point" + sliceText + timepointText
							+ overlayText + transformText;
		} else {
			String description = "ROI (" + ScreenSlice.roiColorChars[shape.getColor()] + ") " + "Line" + sliceText
							+ timepointText + overlayText + transformText;
			descriptions[0] = description;
		}
		mango.getResultsManager().makeLine(this, (Volume) source, descriptions, calculatedROIs);
	}

    /**
     * event triggered when timecourse calulations are finished by the
     * volume in the current slice.
     */
    public void loiTimeseriesCalculationFinished(Object source, LOIShape shape, int sliceDirection, String currentTransform){
        // Same as loiCalculationFinished, but Line labels get " Time-series" added. It runs on the
        // caller's thread.
        int color = shape.getColor();
        int slice = shape.getSliceNum();
        String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
        String sliceText = "";

        //value calculated for each timepoint
                String[] descriptions = new String[1];
                byte calculatedROIs = (byte)(1<<color);
                if(sliceDirection==0)
                    
                    sliceText = " (z="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,0.0,slice),null).zDbl)+")";
                    
                else if(sliceDirection==1)
                    
                    sliceText = " (y="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,slice,0.0),null).yDbl)+")";
                    
                else if(sliceDirection==2)
                    
                    sliceText = " (x="+formatter.format(getCurrentCoordinate(new Coordinate(slice,0.0,0.0),null).xDbl)+")";
                    
                if(shape.isPOI())
                    
                    descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+sliceText+timepointText+overlayText+transformText;
                    
                else
                    
                    descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Line"+sliceText+" Time-series"+timepointText+overlayText+transformText;
                    
		mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
		
    }
    
    /**
     * event triggered when point timecourse calulations are finished by the
     * volume.
     */
    public void poiTimeseriesCalculationFinished(Object source, POI aPOI, String currentTransform){
        // Single description for a point's time series, handed to makeLinePOITimeseries with that
        // color's bit set.
        int color = aPOI.getColor();
        String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";

        //value calculated for each timepoint
                String[] descriptions = new String[1];
                byte calculatedROIs = (byte)(1<<color);
                descriptions[0] = "ROI ("+ScreenSlice.roiColorChars[color]+") "+"Point"+" Time-series"+timepointText+overlayText+transformText;
                    
		mango.getResultsManager().makeLinePOITimeseries(this,(Volume)source,descriptions,calculatedROIs);
		
    }
    
    /**
     * event triggered when timecourse calulations are finished by the
     * volume in the current slice. Does nothing.
     * @param calculatedROIs (byte) ROIs in the current slice
     */
    public void roiTimeSeriesCalculationFinished(Object source, final byte calculatedROIs, final String currentTransform){
    }

    /**
     * event triggered when volume calulations are finished by the
     * volume in the current slice.
     */
    public void roiVolumeCalculationFinished(final Object source, final byte calculatedROIs, final String currentTransform){

		// Dispatches like the other slice and volume callbacks: directly on the event thread,
		// otherwise through a blocking invokeAndWait that discards exceptions.
		if(SwingUtilities.isEventDispatchThread())
			doROIVolumeCalculationFinished(source,calculatedROIs,currentTransform);
	    else{
			Runnable runner = new Runnable(){
					public void run() {
						doROIVolumeCalculationFinished(source,calculatedROIs,currentTransform);
					}
			};
			try {
				SwingUtilities.invokeAndWait(runner);
			} catch(Exception ex) {
			}
	    }
		
    }
    /**
     * event triggered to hand off to results manager the results
     * of a volume calculation
     */
	public void doROIVolumeCalculationFinished(Object source, byte calculatedROIs, String currentTransform) {
		// Two passes over the eight color bits: the first counts the set bits, and the second
		// fills one "Volume" description per set bit in ascending color order. Mask 0x05 gives two
		// descriptions, for colors 0 and 2.
		int roiCtr = 0;
		String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
		//value calculated for each ROI color
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                roiCtr++;
        
                String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Volume"+timepointText+overlayText+transformText;
		mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
	}
	
    /**
     * event triggered when timeseries calulations are finished by the
     * volume in the current slice.
     */
    public void roiTimeseriesCalculationFinished(Object source, final byte calculatedROIs, final String currentTransform){
    	
      // Posted with invokeLater, then labelled with the same two-pass scan as
      // doROIVolumeCalculationFinished, using "Time-series" as the label.
      final MangoSliceViewer sliceViewer = this;
    	Runnable runner = new Runnable() {
            public void run() {
              int roiCtr = 0;
              String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";
              //value calculated for each ROI color
              for(int ctr=0; ctr<8; ctr++)
                  if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                      roiCtr++;       
              String[] descriptions = new String[roiCtr];
              roiCtr = 0;
              for(int ctr=0; ctr<8; ctr++)
                  if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                      descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Time-series"+timepointText+overlayText+transformText;
              mango.getResultsManager().
              makeLine(sliceViewer,(Volume)source,descriptions,calculatedROIs);
            }
        };
    	SwingUtilities.invokeLater(runner);
    }
    /**
     * event triggered to hand off to results manager the results
     * of a slice calculation
     */
	public void doROISliceCalculationFinished(Object source, byte calculatedROIs, int slice, int sliceDirection, String currentTransform) {
		// One "Slice" description per calculated color, each carrying the same position label
		// built from the slice index.
		String sliceText = "";
                String timepointText = "";
                String transformText = currentTransform!=null ? " (Transform="+currentTransform+")" : "";
                boolean isOverlay = source!=volume;
                String overlayText = isOverlay ? " (Overlay="+overlayManager.getOverlay((Volume)source).getName()+")" : "";

        if(sliceDirection==0)
            sliceText = " (z="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,0.0,slice),null).zDbl)+")";
        else if(sliceDirection==1)
            sliceText = " (y="+formatter.format(getCurrentCoordinate(new Coordinate(0.0,slice,0.0),null).yDbl)+")";
        else if(sliceDirection==2)
            sliceText = " (x="+formatter.format(getCurrentCoordinate(new Coordinate(slice,0.0,0.0),null).xDbl)+")";

        int roiCtr = 0;
        //value calculated for each ROI color
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                roiCtr++;
        
        String[] descriptions = new String[roiCtr];
        roiCtr = 0;
        for(int ctr=0; ctr<8; ctr++)
            if(((calculatedROIs>>ctr)&(byte)0x01)==1)//color was calculated
                descriptions[roiCtr++] = "ROI ("+ScreenSlice.roiColorChars[ctr]+") "+"Slice"+sliceText+timepointText+overlayText+transformText;
        mango.getResultsManager().makeLine(this,(Volume)source,descriptions,calculatedROIs);
	}

    /**
     * event triggered when slice calulations are finished by the
     * volume in the current slice.
     * @param calculatedROIs byte holding which ROIs in the current slice
     * are calculated. The bit number is the index of the calculated ROI color.
     */
    public void  roiSliceCalculationFinished(final Object source, final byte calculatedROIs, final int slice, final int sliceDirection, final String currentTransform){

        // Same dispatch pattern as roiVolumeCalculationFinished.
        if(SwingUtilities.isEventDispatchThread())
            doROISliceCalculationFinished(source,calculatedROIs,slice,sliceDirection,currentTransform);
            else{
                Runnable runner = new Runnable(){
                        public void run() {
                                doROISliceCalculationFinished(source,calculatedROIs,slice,sliceDirection,currentTransform);
                        }
                };
                try {
                    SwingUtilities.invokeAndWait(runner);
                } catch(Exception ex) {
                }
            }

    }

    /**
     * drops a shape at current coordinate position in 3D or 2D as appropriate. 
     */
	public void doAddShapeROI(double size, final boolean isCube, final boolean isSphere) {
		// Sizes of zero or less are ignored. The size is divided by each voxel size and rounded to
		// a voxel count: 10 with 2x2x3 voxels gives 5, 5 and 3 (3.33 rounds down). The shape is
		// placed at the current index position; VOI mode adds a 3D shape, otherwise a 2D one in
		// the main direction.
		if(size<=0)//no adding of zero volume shapes
        	return;
        final int sizeX = (int)Math.round(size/volume.getXSize());
        final int sizeY = (int)Math.round(size/volume.getYSize());
        final int sizeZ = (int)Math.round(size/volume.getZSize());

		if(isVOIMode())
			roiManager.addShape(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
		else
			roiManager.addShape2D(getCurrentCoordinate(screenVol,null,null,false,true),mainImage.getSliceDirection(),sizeX,sizeY,sizeZ,size,isCube,isSphere);
		
	}

    /**
     *
     * @param op operation tree view node to use in the roi manager
     * @see ROIManager.operationROI()
     */
    public void doOperationROI(ROIOperationTreeNode op, int color){

        // The color is made current in both the manager and the toolbox before the operation runs.
        roiManager.setCurrentROI(color);
        getToolBox().setROIColor(color);
        roiManager.operationROI(op);
    }

    /**
     *
     * @param op operation tree view node to use in the roi manager
     * @see ROIManager.operationROI()
     */
    public void doOperationROI(ROIOperationTreeNode op, int color, int sliceNum, int sliceDirection){
        
        roiManager.setCurrentROI(color);
        getToolBox().setROIColor(color);

        // The slice-bound form works on the given slice and direction instead of the whole volume.
        roiManager.operationROI(op,sliceNum,sliceDirection);
    }

    /**
     *
     * propogate an roi
     */
    public void doPropogateROI(int startSlice, int endSlice){
        // The main view's direction sets the axis along which the ROI is propagated from
        // startSlice to endSlice.
        roiManager.propogate(mainImage.getSliceDirection(),startSlice,endSlice);
    }

    /**
     * reflect user's selection through current x or y position.
     *
     */
    public void doReflection(int sliceNum, boolean isVertical){
        //clear clipboard contents before reflecting
        resetAllClipboardsContents();

        // Each kind is reflected only when it has a selection. Vertical reflection uses the main
        // view's current X, otherwise its current Y.
        if(hasSelectedPOIs()) {
        	reflectPOI(isVertical);
        }
        
        if(hasSelectedLOIs()) {
        	reflectLOI(isVertical);
        }

        if(hasSelectedROIs()) {
            // This form passes the main view's current slice; the other doReflection form leaves
            // it out.
            roiManager.reflect(mainImage.getCurrentSlice(),mainImage.getSliceDirection(),(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),isVertical);
        }
    }

    /**
     * reflect user's selection through current x or y position.
     *
     */
    public void doReflection(boolean isVertical){
        //clear clipboard contents before reflecting
        resetAllClipboardsContents();

        if(hasSelectedPOIs()) {
        	reflectPOI(isVertical);
        }
        
        if(hasSelectedLOIs()) {
        	reflectLOI(isVertical);
        }

        if(hasSelectedROIs()) {
            roiManager.reflect(mainImage.getSliceDirection(),(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),isVertical);
        }
    }
    
    /**
     * reflects user's POI selection about the current x or y position
     */
    public void reflectPOI(boolean isVertical) {
    	
    	// Points are reflected about the same position and receive the current ROI color.
    	poiManager.reflectPOIs(mainImage.getSliceDirection(),isVertical,(isVertical? mainImage.getCurrentX(): mainImage.getCurrentY()),roiManager.getCurrentROI());
    	repaint();
    }
    
    /**
     * reflects user's LOI selection about the current x or y position
     */
    public void reflectLOI(boolean isVertical) {
    	// Vertical reflection maps x to 2c - x, horizontal reflection maps y to 2c - y. With
    	// current X 100, a point at x 130 lands at 70.
    	int xScale = isVertical? -1: 1;
    	int yScale = isVertical? 1: -1;
    	int xTrans = isVertical? mainImage.getCurrentX()*2: 0;
    	int yTrans = isVertical? 0: mainImage.getCurrentY()*2;
    	AffineTransform reflection = new AffineTransform(xScale,0,0,yScale,xTrans,yTrans);

    	int sliceDirection = mainImage.getSliceDirection();
    	int mainSlice = mainImage.getCurrentSlice();
    	int currentColor = roiManager.getCurrentROI();
    	LOIManager currentManager = null;
    	if(sliceDirection==0) {
			currentManager = loiManagerAxial;
		} else if(sliceDirection==1) {
			currentManager = loiManagerCoronal;
		} else if(sliceDirection==2) {
			currentManager = loiManagerSagittal;
		}
    	
        Vector<LOIShape> shapesNew = new Vector<LOIShape>();
    	// Only selected shapes on the main view's current slice are reflected, and each copy gets
    	// the current ROI color. The originals stay selected and the copies start unselected.
    	// Copies are collected first and added after the walk, so the list being walked is not
    	// changed meanwhile.
    	if(currentManager.hasShapes(mainSlice)) {
		    LOIShape shapeNew = null;
			LOIShape shape = currentManager.getShape(mainSlice);
			while(shape!=null) {
			    if(shape.isSelected()) {
			        shapeNew = new LOIShape(reflection.createTransformedShape(shape).getPathIterator(null),
                            mainSlice,currentColor,this);
			        shape.setSelectedState(true);
                    shapeNew.setSelectedState(false);
                    shapesNew.add(shapeNew);
                }
                shape = shape.getNext();
			}
		}

		//add reflected shapes after the old selected shapes have been processed
        currentManager.storeUndoCopy();
        // The undo copy is stored and the change state updated before the copies are added.
        currentManager.updateStateLOIChanged();
    	int size = shapesNew.size();
    	for(int ctr=0; ctr<size; ctr++) {
    	    currentManager.addLOI(shapesNew.elementAt(ctr),false);
        }
    	repaint();

    }

    /**
     * Empty in this base viewer; both doReflection forms call it before reflecting.
     */
    public void resetAllClipboardsContents(){
        
    }

    /**
     * applies a filter to the volume
     * @param filter filter to apply
     */
	public void doOperationFilterImage(Filter filter){

        // Returns quietly while another volume operation is running. The filter buffer is created
        // and initialized on first use, as in initializeFilters.
        try{

            if(volume.operationIsInProgress())
                return;       
            if(filterBuffer==null)
                makeFilterBuffers();
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationFilter(filter,filterBuffer);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }

    /**
     * applies a rank filter to the volume
     * @param filter rank filter to apply
     */
	public void doOperationRankFilterImage(FilterRank filter){

        // Same guard and lazy buffer setup as doOperationFilterImage, but for a rank filter.
        try{

            if(volume.operationIsInProgress())
                return;
            if(filterBuffer==null)
                makeFilterBuffers();
            if(!filterBuffer.isInitialized())
                filterBuffer.initialize();

            volume.doOperationRankFilter(filter,filterBuffer);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationFilterImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }

    /**
     * returns bit representation of ROIs used.
     */
    public byte getUsedROIs(){

        return roiManager.getUsedROIs();
    }

    /**
     *
     * @param op image operation tree view node to apply to the volume
     */
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints){
    	// The short form passes direction -1, which stands for the main view's direction, and no
    	// source volume.
    	doOperationImage(op,isCurrentSliceOnly,isROI,isROIInside,useDataScale,isROISliceOnly,isAllTimepoints,-1,null);
    }
    /**
     *
     * @param op image operation tree view node to apply to the volume
     */
	public void doOperationImage(ImageOperationTreeNode op, boolean isCurrentSliceOnly, boolean isROI, boolean isROIInside, boolean useDataScale, boolean isROISliceOnly, boolean isAllTimepoints, int sliceDirection, Volume fromVolume){
        try{
        	
        	if(sliceDirection==-1)
        		sliceDirection = mainImage.getSliceDirection();

            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim() - 1;
            int yMax = volume.getYDim() - 1;
            int zMax = volume.getZDim() - 1;

            // The range shrinks to one slice when only the current slice is wanted, or when an ROI
            // is used outside VOI mode; otherwise it covers the whole volume. Example: coronal
            // slice 60 gives y 60..60.
            if(isCurrentSliceOnly || (isROI && !isVOIMode())){
            	//only use parameters for the current slice
            	
                if(sliceDirection==0)
                    zMin = zMax = mainImage.getCurrentSlice();
                else if(sliceDirection==1)
                    yMin = yMax = mainImage.getCurrentSlice();
                else if(sliceDirection==2)
                    xMin = xMax = mainImage.getCurrentSlice();                
            }

            // The ROI manager is passed only when isROI is set; otherwise null.
            volume.doOperation(op,
                               xMin,  xMax,
                               yMin,  yMax,
                               zMin,  zMax,
                               isROI? roiManager : null,
                               isROIInside,
                               isROISliceOnly,
                               useDataScale,
                               isAllTimepoints,
                               sliceDirection,
                               fromVolume);

        }catch(Exception ex){
            System.err.println("Error switching to work file!");
            System.err.println("doOperationImage(): "+ex.getMessage());
            showErrorDialog("Problem accessing work file!","Image Operation Failed");
        }
    }
    
    public void setTransformManualPanel(AddEditTransformPanel panel) {
    	this.transformManualPanel = panel;
    }
    
    public void updateTransformManualPanel() {
    	if(transformManualPanel!=null)
			transformManualPanel.reconcileWithViewerTransformState();
    }
    
    /**
     * Sets the base screen volume's indexTransform to 1 before showing the panel; the panel is
     * created once and reused.
     */
    public void showTransformManualPanel() {
    	
    	screenVol.indexTransform = 1;
    	
    	if(transformManualPanel==null)
			transformManualPanel = new AddEditTransformPanel(mango,this);
    	transformManualPanel.reconcileWithViewerTransformState();
    	transformManualPanel.updateViewer(false);
    	
        transformManualPanel.setVisible(true);
        transformManualPanel.toFront();
    }

    /**
     *  image file has reloaded
     */
    public void volumeReloaded(final boolean success) {  	  
    	// Posted to the event thread. On success the viewer is reinitialized and the screen range
    	// taken from the stored display range when its maximum exceeds its minimum, otherwise from
    	// the image range; display 0..0, for example, falls back to the image range.
    	Runnable runner = new Runnable() {
            public void run() {
              if(success){
                reinitializeViewer();
				if(volume.getDisplayMax()>volume.getDisplayMin()) {
					screenVol.setScreenMin(volume.getDisplayMin());
					screenVol.setScreenMax(volume.getDisplayMax());
				} else {
					screenVol.setScreenMin(volume.getImageMin());
					screenVol.setScreenMax(volume.getImageMax());
				}
                
              
                updateTransformMode();
                updateOrigin();
                
                toolBox.updateCurrentState();
                updateViewer();
              }

           	  // Whether or not the reload succeeded, the progress bar ends and the reload flag is
           	  // cleared.
           	  endIndeterminateProgressBar();
           	  volumeWillBeReloaded = false;
            }
        };
    	SwingUtilities.invokeLater(runner);
        
    }
    
    /**
     * reloads the main image from the currently loaded URI on a worker thread
     */
    public void reloadImage() {
    	// The reload runs on a new thread between the progress bar's start and end, so the caller
    	// returns at once.
    	Thread workThread = new Thread(new Runnable(){
    		public void run() {
            	startIndeterminateProgressBar();
        		reloadImage(getLoadedURI(),null);
            	endIndeterminateProgressBar();
    		}
    	});
    	workThread.start();
    	
    }
    
    /**
     * reloads the main image given a URI
     */
    public void reloadImage(URI file, ProgressBar pb) {

        // The URI is stored first; the volume then preloads and rereads from it, and the viewer
        // registers again as its user, stats user and progress listener. On the failure paths this
        // method calls volumeReloaded(false) itself.
        try{
        	if(pb!=null) {
				pb.setIndeterminateMode(true);
			}
        	//release resources and reload
    		setLoadedURI(file);
            volume.preload();
            volume.reload(getLoadedURI());

			volume.setUser(this);
			volume.setImageStatsUser(this);

			volume.setProgressBarListener((ProgressBarListener)getToolBox());

        	if(pb!=null) {
        	    pb.setIndeterminateMode(false);
        	    pb.setValue(pb.getMax());
            }

            volumeWillBeReloaded = false;
			
			screenVol.setURI(file);
		}catch(Exception ex){
			System.err.println("Problem loading image!");
			System.err.println("reloadImage(): "+ex.getMessage());
        	if(pb!=null) {
				pb.setIndeterminateMode(false);
				pb.setValue(pb.getMax());
			}
        	// A message containing "memory" or "storage", in any case, is shown as out of memory;
        	// a null message or any other text gives the generic load error.
        	if(ex.getMessage()==null) {
        		showErrorDialog("Problem loading image file!","Image Load Failed");
        	} else if(ex.getMessage().toLowerCase().indexOf("memory")!=-1 || ex.getMessage().toLowerCase().indexOf("storage")!=-1) {
    			mango.showOutOfMemoryMessage();
        	} else {
        		showErrorDialog("Problem loading image file!","Image Load Failed");
        	}
			volumeReloaded(false);
		}catch(OutOfMemoryError memErr){
			System.err.println("reloadImage(): Out of memory!");
        	if(pb!=null) {
				pb.setIndeterminateMode(false);
				pb.setValue(pb.getMax());
			}
			mango.showOutOfMemoryMessage();
			volumeReloaded(false);
		}
    }

	/**
	 * Gives each slice the volume's dimensions in that view's in-plane order: axial X,Y with Z
	 * slices, coronal X,Z with Y slices, sagittal Y,Z with X slices. Crosshair visibility is kept,
	 * then the layout and crosshairs are recomputed. The managers are rebuilt only when the
	 * volume's size differs from the ROI manager's.
	 */
	public void reinitializeViewer() {
		setOrientationCertainty(volume.getOrientationCertainty());
		setLongestDim();
		// Lower crosshair visibility is read from the lower-right view and later applied to both
		// lower views.
		boolean mainCrosshairsShow = mainImage.getShowCrosshairs();
		boolean lowerCrosshairsShow =  lowerImageRight.getShowCrosshairs();
		// last argument is the slice direction: 0 = axial, 1 = coronal, 2 = sagittal
		axialImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getYDim(), getLongestDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), getLongestDimSize(), 0);
		coronalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getXDim(), volume.getZDim(), getLongestDim(), volume.getYDim(), volume.getXSize(), volume.getZSize(), volume.getYSize(), getLongestDimSize(), 1);
		sagittalImage.setInitData(volume, overlayManager.getAllOverlays(), volume.getYDim(), volume.getZDim(), getLongestDim(), volume.getXDim(), volume.getYSize(), volume.getZSize(), volume.getXSize(), getLongestDimSize(), 2);
		setShowMainCrosshairs(mainCrosshairsShow);
		setShowLowerCrosshairs(lowerCrosshairsShow);

		mainImage.setShowCrosshairs(mainCrosshairsShow);
		lowerImageRight.setShowCrosshairs(lowerCrosshairsShow);
		lowerImageLeft.setShowCrosshairs(lowerCrosshairsShow);
		calculateScreenSliceTransforms(); //called once every ScreenSlice has its volume dims set up

		// Crosshairs are placed from the three current slice numbers after the transforms exist.
		axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice(), true, true, true);
		coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);
		sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice(), true, true, true);

		axialImage.setOrientationCertainty(getOrientationCertainty());
		coronalImage.setOrientationCertainty(getOrientationCertainty());
		sagittalImage.setOrientationCertainty(getOrientationCertainty());	

		// The manager's dimensions are compared with the volume's plus one, so a 256x256x128
		// volume matches a 257x257x129 manager.
		boolean dimensionsChanged = roiManager.getXDim() != volume.getXDim()+1 || roiManager.getYDim() != volume.getYDim()+1 || roiManager.getZDim() != volume.getZDim()+1;

		if (dimensionsChanged) {
			initializeROIManager();
			makeROIFileBuffer();		
			initializeLOIManagers();
			initializePOIManager();
		}
		
		axialImage.updateOverlays();
		coronalImage.updateOverlays();
		sagittalImage.updateOverlays();
	}

	/**
	 * screenVol.indexTransform is 1-based here, so a value of 2 selects the volume's transform 1.
	 * Only the transform kind that matches the current world or index mode is applied before the
	 * dependent views refresh.
	 */
	public void updateTransformMode() {
		if (!isWorldMode() && screenVol.isIndexTransformMode()) {
			volume.setCurrentIndexTransform(screenVol.indexTransform-1);
		}
		else if (isWorldMode() && screenVol.isWorldTransformMode()) {
			volume.setCurrentWorldTransform(screenVol.indexTransform-1);
		}
		updateOverlaySensitiveData();
		updateSurface();
		updateScreenSlices();		
		updateFrameMenu();
	}

	public int getCurrentTransformIndex() {
		return screenVol.getCurrentTransform(false);
	}

	/**
	 * Always returns the volume's world transform at index 0.
	 */
	public Transform getCurrentTransform() {
		return volume.getWorldTransform(0);
	}

	/**
	 * The volume's index is converted to 1-based.
	 */
	public int getTransformIndex(Transform aTransform) {
		return volume.getTransformIndex(aTransform, isWorldMode())+1;  //one-based index
	}
	public int getNumTransforms() {
		return volume.getNumTransforms(isWorldMode());
	}
	public int getCurrentIndexTransformIndex() {
		return volume.getCurrentIndexTransformIndex();
	}
	public int getCurrentWorldTransformIndex() {
		return volume.getCurrentWorldTransformIndex();
	}

	/**
	 * After the screen volume changes, the toolbox's transform button is brought into line.
	 */
	public void setCurrentTransform(int index) {
		screenVol.setCurrentIndexTransform(index);
		updateTransformMode();
		getToolBox().reconcileTransformButton();
	}	

	/**
	 * The transform's users are notified before it is removed. Afterwards the current transform of
	 * that kind and the screen volume's indexTransform both reset to 0, with world or index chosen
	 * by the toolbox mode.
	 */
	public void removeTransform(int index) {
		if (toolBox.isWorldMode()) {
			volume.getWorldTransform(index).notifyUsersOfRemove();
			volume.removeWorldTransform(index);
			volume.setCurrentWorldTransform(0);
			screenVol.indexTransform=0;
		} else {
			volume.getIndexTransform(index).notifyUsersOfRemove();
			volume.removeIndexTransform(index);
			volume.setCurrentIndexTransform(0);
			screenVol.indexTransform=0;
		}
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateScreenSlices();
	}

	public AddEditTransformPanel getManualTransformPanel() {
		return transformManualPanel;
	}

	/**
	 * Removes the transforms from last to first, notifying each one's users first, then resets the
	 * current transform like removeTransform.
	 */
	public void removeAllTransforms() {
		if (toolBox.isWorldMode()) {
			int num = volume.getNumWorldTransforms();
			for (int ctr=num-1;ctr>=0;ctr--) {
				volume.getWorldTransform(ctr).notifyUsersOfRemove();
				volume.removeWorldTransform(ctr);
			}
			volume.setCurrentWorldTransform(0);
			screenVol.indexTransform=0;
		} else {
			int num = volume.getNumIndexTransforms();
			for (int ctr=num-1;ctr>=0;ctr--) {
				volume.getIndexTransform(ctr).notifyUsersOfRemove();
				volume.removeIndexTransform(ctr);
			}
			volume.setCurrentIndexTransform(0);
			screenVol.indexTransform=0;
		}
		toolBox.updateTransformButton();
		toolBox.updateTransformPopupMenu();
		updateTransformMode();
		updateTransformManualPanel();		
		updateScreenSlices();
	}

	/**
	 * method is meant to be overridden
	 */
	public void setROIFile(URI uri) {}	

	/**
	 * This method loads a Mango ROI file--NOT AN IMAGE.  If you want to import
	 * an image as an ROI, look at importROI().
	 */
	public void loadMangoROI(final URI externalROIFile) {
		// The ROI buffer is created on the calling thread if needed. The file is read on a worker
		// thread with navigation disabled. The vector data in the header extension goes to the
		// point and line managers on that worker thread, while the voxel ROI reaches
		// roiManager.loadROI later on the event thread.
		final BasicViewer viewer = this;
		setROIFile(externalROIFile);
		if (roiBuffer == null)
			makeROIFileBuffer();
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;

					final Volume roiVol = new Volume();
					roiVol.setUser(viewer);
					roiVol.readFiles(externalROIFile);

					byte[] vectorData = roiVol.getExtension();
					ByteBuffer vecBuffer;
					int poiStart, poiSize, loiAxialStart, loiAxialSize, loiCoronalStart, loiCoronalSize, loiSagittalStart, loiSagittalSize;
					// Each section is a 4-byte int size followed by that many bytes, read in the
					// image's byte order, and the point section starts at offset 8. Example: a
					// point size of 100 puts the axial size at 8 + 100 + 4 = 112.
					if (vectorData != null && vectorData.length > 0) {
						vecBuffer = ByteBuffer.wrap(vectorData);
						vecBuffer.order(roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
						poiStart = 8;
						vecBuffer.position(poiStart);
						poiSize = vecBuffer.getInt();
						loiAxialStart = poiStart+poiSize+4;
						vecBuffer.position(loiAxialStart);
						loiAxialSize = vecBuffer.getInt();
						loiCoronalStart = loiAxialStart+loiAxialSize+4;
						vecBuffer.position(loiCoronalStart);
						loiCoronalSize = vecBuffer.getInt();
						loiSagittalStart = loiCoronalStart+loiCoronalSize+4;
						vecBuffer.position(loiSagittalStart);
						loiSagittalSize = vecBuffer.getInt();
		
						// Empty sections are skipped. Each manager's dirty state is set to whether
						// it held data before the load.
						if (poiSize > 0) {
							byte[] poiData = new byte[poiSize];
							// A section's data starts right after its 4-byte size.
							System.arraycopy(vectorData, poiStart+4, poiData, 0, poiData.length);
							boolean hasPoints = poiManager.hasPoints();
							poiManager.putData(poiData);
							poiManager.setDirtyState(hasPoints);
						}
		
						if (loiAxialSize > 0) {
							byte[] loiAxialData = new byte[loiAxialSize];
							System.arraycopy(vectorData, loiAxialStart+4, loiAxialData, 0, loiAxialData.length);
							boolean hasShapes = loiManagerAxial.hasShapes();
							loiManagerAxial.putData(loiAxialData);
							loiManagerAxial.setDirtyState(hasShapes);
						}
		
						if (loiCoronalSize > 0) {
							byte[] loiCoronalData = new byte[loiCoronalSize];
							System.arraycopy(vectorData, loiCoronalStart+4, loiCoronalData, 0, loiCoronalData.length);
							boolean hasShapes = loiManagerCoronal.hasShapes();
							loiManagerCoronal.putData(loiCoronalData);
							loiManagerCoronal.setDirtyState(hasShapes);
						}
		
						if (loiSagittalSize > 0) {
							byte[] loiSagittalData = new byte[loiSagittalSize];
							System.arraycopy(vectorData, loiSagittalStart+4, loiSagittalData, 0, loiSagittalData.length);
							boolean hasShapes = loiManagerSagittal.hasShapes();
							loiManagerSagittal.putData(loiSagittalData);
							loiManagerSagittal.setDirtyState(hasShapes);
						}
					}
					// Navigation is enabled again before the voxel ROI is posted to the event
					// thread.
					navigationDisabled = false;
					endIndeterminateProgressBar();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							roiManager.loadROI(roiVol);
						}
					});
				} catch (Exception ex) {					
					// Errors are sorted as in reloadImage, except that other messages are appended
					// to the dialog text.
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading ROI file!", "ROI Load Failed");
					} else if(ex.getMessage().toLowerCase().indexOf("memory") != -1 || ex.getMessage().toLowerCase().indexOf("storage") != -1) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading ROI file!\n" + ex.getMessage(), "ROI Load Failed");
					}
					navigationDisabled = false;
					endIndeterminateProgressBar();
					ex.printStackTrace();
				} catch (OutOfMemoryError memErr) {
					System.err.println("loadMangoROI(): Out of memory!");
					mango.showOutOfMemoryMessage();
					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}
	/**
	 * This method is a more generic method for loading an ROI.  It will determine whether or not
	 * the selected file should be loaded as an ROI or just imported as an image.
	 */
	public void loadROI(URI externalROIFile) {
		// Files named ".roi.gz" go to readROIFileOld. Otherwise a header with a Mango extension
		// magic number, or failing that a description starting "Mango ROI", together with one byte
		// per voxel, marks a Mango ROI. Such a file is loaded directly only when its dimensions
		// match the volume; anything else is imported with that flag.
		try {			
			String roiFilename = Utilities.getName(externalROIFile);
			if (roiFilename.endsWith(".roi.gz")) {
				readROIFileOld(externalROIFile);
			} else {
				Header roiHeader = new Header(externalROIFile);
				ImageType it = roiHeader.getImageType();
				ImageDimensions id = roiHeader.getImageDimensions();
				new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
				int xDim = id.getX();
				int yDim = id.getY();
				int zDim = id.getZ();
				boolean sameDims = xDim == getXDim() && yDim == getYDim() && zDim == getZDim();

				boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0]) || roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);
				if (!isMangoROIByFile) {
					String description = roiHeader.getImageDescription().getDescription();
					if (description != null) {						
						isMangoROIByFile = description.startsWith("Mango ROI");
					}					
				}
				// The byte-per-voxel check applies to both ways of recognising the file.
				isMangoROIByFile &= (it.getNumBytesPerVoxel() == 1);
				boolean isMangoROI = isMangoROIByFile;
				isMangoROI &= sameDims;
				if (isMangoROI) {
					loadMangoROI(externalROIFile);
				} else {
					importROI(externalROIFile, false, isMangoROIByFile);
				}				
			}			
		} catch (Exception ex) {
			System.err.println("BasicViewer.loadROI(): " + ex.getMessage());
		}
	}
	
	/**
	 * Uses the same header test as loadROI, but always imports, whatever the dimensions.
	 */
	public void importROI(URI externalROIFile, boolean forceWorld) {
		try {
			Header roiHeader = new Header(externalROIFile);
			ImageType it = roiHeader.getImageType();
			ImageDimensions id = roiHeader.getImageDimensions();
			new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
			boolean isMangoROIByFile = roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_OLD[0]) || roiHeader.hasExtension(NIFTI.NIFTI_HEADER_EXTENSION_MAGIC_NUMBER_1[0]);
			if (!isMangoROIByFile) {
				String description = roiHeader.getImageDescription().getDescription();
				if (description != null) {						
					isMangoROIByFile = description.startsWith("Mango ROI");
				}					
			}
			isMangoROIByFile &= (it.getNumBytesPerVoxel() == 1);	
			importROI(externalROIFile, forceWorld, isMangoROIByFile);
		} catch (Exception ex) {
			System.err.println("BasicViewer.importROI(): " + ex.getMessage());
		}
	}
	
	/**
	 * Reads the file into a new Volume on a worker thread with navigation disabled, then passes it
	 * to the ROI manager on the event thread together with forceWorld and isMangoROI.
	 */
	public void importROI(final URI uri, final boolean forceWorld, final boolean isMangoROI) {
		final BasicViewer viewer = this;
		if (roiBuffer == null)
			makeROIFileBuffer();
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					startIndeterminateProgressBar();
					navigationDisabled = true;
					final Volume importVolume = new Volume();
					importVolume.setUser(viewer);
					importVolume.readFiles(uri);
					navigationDisabled = false;
					endIndeterminateProgressBar();
					// Import into the manager happens on the event thread, after navigation has
					// been enabled again.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							roiManager.importROI(importVolume, forceWorld, isMangoROI);
						}
					});
				} catch (Exception ex) {					
					if (ex.getMessage() == null) {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					} else if(ex.getMessage().toLowerCase().indexOf("memory") != -1 || ex.getMessage().toLowerCase().indexOf("storage") != -1) {
						mango.showOutOfMemoryMessage();
					} else {
						showErrorDialog("Problem loading image file!", "Image Load Failed");
					}
					navigationDisabled = false;
					endIndeterminateProgressBar();
				} catch (OutOfMemoryError memErr) {
					System.err.println("importROIAsImage(): Out of memory!");
					mango.showOutOfMemoryMessage();
					navigationDisabled = false;
					endIndeterminateProgressBar();
				}
			}
		});
		workThread.start();
	}

        public abstract Point getViewerLocation();

        public abstract Dimension getViewerSize();

    /**
     * Thrown inside readROIFileOld's worker when isClosing() turns true, to leave the read early;
     * its message carries a fixed "Process killed!" prefix.
     */
    class KillException extends Exception {

        private static final long serialVersionUID = 1L;

        public KillException() {}

        /**
         * Constructs a KillException
         * @param ex The KillException to use as the cause
         */
        public KillException(KillException ex) {
            super(ex);
        }

        @Override
        public String getMessage() {
            return "Process killed! " + super.getMessage();
        }
    }

    //the following are for ROIs
    public void updateAllPoints() {}
    public void updateAllLines() {}

    /**
     * Checks the integer fields against 0 <= i < dim on each axis; in a 256-wide volume, x 255 is
     * inside and 256 is outside.
     */
    public boolean containsIndex(Coordinate coor) {
        return (coor.xInt >= 0) && (coor.xInt < volume.getXDim()) && (coor.yInt >= 0)
            && (coor.yInt < volume.getYDim()) && (coor.zInt >= 0) && (coor.zInt < volume.getZDim());
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Clamped to the range 1.0 to 10.0, the same limits as ZOOM_FACTOR_MIN and ZOOM_FACTOR_MAX, so
     * 12 becomes 10.
     */
    public void setZoomFactor(double val, int sliceDirection) {
        if (val > 10.0) {
            val = 10.0;
        } else if (val < 1.0) {
            val = 1.0;
        }
        zoomFactor = val;
        // Returning to 1.0 also resets all pan amounts, so the next zoom starts unpanned.
        if (zoomFactor == 1.0) {
            panAmountX = panAmountY = panAmountZ = 0;
        }
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        updateViewer();
    }

    public double getZoomFactorPrevious() {
        return zoomFactorPrevious;
    }

    public void setZoomFactorPrevious(double val) {
        zoomFactorPrevious = val;
    }

    /**
     * Shown as a percentage: zoom 2.5 is formatted from 250.0.
     */
    public String getZoomString() {
        return formatter.format(zoomFactor * 100.0);
    }

    public boolean isZooming() {
        return zoomFactor > 1.0;
    }

    /**
     * Stored only while unzoomed, so the zoom centre is fixed once zooming starts. The view's
     * in-plane point is mapped to volume axes like a click: coronal (x, y) becomes X = x, Y =
     * current coronal slice, Z = y.
     */
    public void setZoomLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor == 1.0) {
            if (sliceDirection == 0) {
                zoomLocX = xLoc;
                zoomLocY = yLoc;
                zoomLocZ = getAxialSliceNumber();
            } else if (sliceDirection == 1) {
                zoomLocX = xLoc;
                zoomLocY = getCoronalSliceNumber();
                zoomLocZ = yLoc;
            } else if (sliceDirection == 2) {
                zoomLocX = getSagittalSliceNumber();
                zoomLocY = xLoc;
                zoomLocZ = yLoc;
            }
            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();
        } //else do nothing
    }

    public int getZoomLocationX() {
        return zoomLocX;
    }

    public int getZoomLocationY() {
        return zoomLocY;
    }

    public int getZoomLocationZ() {
        return zoomLocZ;
    }

    /**
     * Recorded only while zoomed, with the same axis mapping as setZoomLocation.
     */
    public void setStartPanLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor > 1.0) {
            if (sliceDirection == 0) {
                panLocX = xLoc;
                panLocY = yLoc;
                panLocZ = getAxialSliceNumber();
            } else if (sliceDirection == 1) {
                panLocX = xLoc;
                panLocY = getCoronalSliceNumber();
                panLocZ = yLoc;
            } else if (sliceDirection == 2) {
                panLocX = getSagittalSliceNumber();
                panLocY = xLoc;
                panLocZ = yLoc;
            }
        } //else do nothing
    }

    /**
     * Adds the distance from the start location to the two in-plane pan amounts and zeroes the one
     * along the view's normal. Example: an axial start at (100, 80) and current point (110, 75)
     * add 10 to pan X and -5 to pan Y. The start location is not changed here.
     */
    public void setCurrentPanLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor > 1.0) {
            if (sliceDirection == 0) {
                panAmountX += (xLoc - panLocX);
                panAmountY += (yLoc - panLocY);
                panAmountZ = 0;
            } else if (sliceDirection == 1) {
                panAmountX += (xLoc - panLocX);
                panAmountY = 0;
                panAmountZ += (yLoc - panLocZ);
            } else if (sliceDirection == 2) {
                panAmountX = 0;
                panAmountY += (xLoc - panLocY);
                panAmountZ += (yLoc - panLocZ);
            }
            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();
            updateViewer();
        } //else do nothing
    }

    public int getPanAmountX() {
        return panAmountX;
    }

    public int getPanAmountY() {
        return panAmountY;
    }

    public int getPanAmountZ() {
        return panAmountZ;
    }

    public void setPanAmountX(int val) {
        panAmountX = val;
    }

    public void setPanAmountY(int val) {
        panAmountY = val;
    }

    public void setPanAmountZ(int val) {
        panAmountZ = val;
    }

    public void reorderSurfaceOverlays() {
        //do nothing here
    }

    public void updateSurfaceColor(Color colMin, Color colMax) {
        //do nothing here
    }

    /**
     * Adds the counts of that color over every slice in all three directions.
     */
    public int getShapeCount(int aColor) {
        int count = 0;
        for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
            count += loiManagerAxial.getCount(ctr, aColor);
        }
        for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
            count += loiManagerCoronal.getCount(ctr, aColor);
        }
        for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
            count += loiManagerSagittal.getCount(ctr, aColor);
        }
        return count;
    }

    /**
     * Within the start direction it returns the shape after the given one, or the first shape of
     * the color when none is given. If that finds nothing, it tries the first shape of the color
     * in the other directions in the cyclic order axial, coronal, sagittal, and finally the start
     * direction's first shape again.
     */
    public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color) {
        LOIShape nextShape = null;
        if (startDirection == 0) { //axial
            if (shape != null) {
                nextShape = loiManagerAxial.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
        } else if (startDirection == 1) { //coronal
            if (shape != null) {
                nextShape = loiManagerCoronal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
        } else if (startDirection == 2) { //sagittal
            if (shape != null) {
                nextShape = loiManagerSagittal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
        }
        return nextShape;
    }

    public LOIShape[] getAllSelectedLOIs() {  //get all LOIs starting from the main slice, going forwards, then wrapping around to the slices before it
        Vector<LOIShape> allLOIs = new Vector<>();
        LOIShape[] shapes;
        LOIShape[] allLOIsArray = null;
        LOIManager[] allManagers = new LOIManager[3];
        allManagers[0] = loiManagerAxial;
        allManagers[1] = loiManagerCoronal;
        allManagers[2] = loiManagerSagittal;
        int mainSliceDirection = getMainSliceDirection();
        int mainSlice = getMainSliceNumber();
        LOIManager manager;

        //LOIs from main viewer + after
        manager = allManagers[mainSliceDirection];
        // Example with main direction coronal at slice 40 of 100: coronal slices 40..99, then
        // 0..39, then all sagittal, then all axial.
        for (int ctr = mainSlice; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from main viewer - before
        for (int ctr = 0; ctr < mainSlice; ctr++) { //before
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from the next viewer
        mainSliceDirection++;
        // The modulo wraps direction 2 back to 0.
        mainSliceDirection %= 3;
        manager = allManagers[mainSliceDirection];
        for (int ctr = 0; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from the last viewer
        mainSliceDirection++;
        mainSliceDirection %= 3;
        manager = allManagers[mainSliceDirection];
        for (int ctr = 0; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }
        // Returns null, not an empty array, when nothing is selected.
        if (allLOIs.size() > 0) {
            allLOIsArray = allLOIs.toArray(new LOIShape[allLOIs.size()]);
        }
        return allLOIsArray;
    }

    @Override
    public void showLogicalManager() {
        // The window is created on first use and brought to the front on every call.
        LogicalManager logicalManager = getLogicalManager();
        if (logicalManager == null) { logicalManager = makeLogicalManager(); }
        logicalManager.setVisible(true);
        logicalManager.toFront();
    }

    /**
     * Puts the two ruler endpoints at 25% and 75% of each view's width and height; a 256x256 axial
     * view gets (64, 64) and (192, 192). The casts truncate.
     */
    private void initializeRuler() {
        Vector<Point> axialPoints = rulerShape.getAxialPoints();
        Point point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.25);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.75);
        point.y = (int) (getYDim(0) * 0.75);
        axialPoints.add(point);

        Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.25);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.75);
        point.y = (int) (getYDim(1) * 0.75);
        coronalPoints.add(point);

        Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.25);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.75);
        point.y = (int) (getYDim(2) * 0.75);
        sagittalPoints.add(point);
    }

    /**
     * Three points per view at (25%, 25%), (75%, 50%) and (25%, 75%); a 256x256 axial view gets
     * (64, 64), (192, 128) and (64, 192).
     */
    private void initializeAngle() {
        Vector<Point> axialPoints = angleShape.getAxialPoints();
        Point point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.25);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.75);
        point.y = (int) (getYDim(0) * 0.5);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.75);
        axialPoints.add(point);

        Vector<Point> coronalPoints = angleShape.getCoronalPoints();
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.25);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.75);
        point.y = (int) (getYDim(1) * 0.5);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.75);
        coronalPoints.add(point);

        Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.25);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.75);
        point.y = (int) (getYDim(2) * 0.5);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.75);
        sagittalPoints.add(point);
    }

    /**
     * On first show the ruler is built from a line from (0,0) to (1,1), given per-view points and
     * shared with all three slices; later shows only update its direction. Hiding keeps the shape.
     */
    public void setShowRuler(boolean show) {
        if (show) {
            if (rulerShape == null) {
                Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
                rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this);
                initializeRuler(); //initialize the ruler when turned on the first time
                axialImage.setRulerShape(rulerShape);
                coronalImage.setRulerShape(rulerShape);
                sagittalImage.setRulerShape(rulerShape);
            }
            rulerShape.setSliceDirection(getMainSliceDirection());
        }
        showLineLength = show;
        axialImage.setShowLineLength(showLineLength);
        coronalImage.setShowLineLength(showLineLength);
        sagittalImage.setShowLineLength(showLineLength);
        repaint();
    }

    /**
     * Built on first show like the ruler; its start shape is a line from (0,0) to (1,1) plus a
     * point at (2,2), and initializeAngle supplies the per-view points.
     */
    public void setShowAngle(boolean show) {
        if (show) {
            if (angleShape == null) {
                Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
                angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this);
                angleShape.getPoints().add(new Point(2, 2)); //third point of the angle
                initializeAngle(); //initialize the angle when turned on the first time
                axialImage.setAngleShape(angleShape);
                coronalImage.setAngleShape(angleShape);
                sagittalImage.setAngleShape(angleShape);
            }
            angleShape.setSliceDirection(getMainSliceDirection());
        }
        showLineAngle = show;
        axialImage.setShowLineAngle(showLineAngle);
        coronalImage.setShowLineAngle(showLineAngle);
        sagittalImage.setShowLineAngle(showLineAngle);
        repaint();
    }

    /**
     * Reads the slice axis at index 2 of the orientation string: X gives 2, Y gives 1, anything
     * else 0.
     */
    public int getNativeSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        if (sliceDir == 'X') {
            return 2;
        } else if (sliceDir == 'Y') {
            return 1;
        }
        return 0;
    }

    public void saveFile(String filename) {
        //do nothing here
    }

    public void addTransform() {
        //do nothing here
    }

    //for surface color
    public void updateSurfaceColors() {
        //do nothing here
    }

    public void updateSurfaceMenu() {
        //do nothing here
    }

    public boolean isRadiologicalMode() {
        return mango.isRadiologicalMode();
    }

    public boolean isShowingRuler() {
        return showLineLength;
    }

    public boolean isShowingAngle() {
        return showLineAngle;
    }

    public ByteBuffer getROIFileBuffer3D() {
        return roiBuffer3D;
    }

    public String getMangoVersion() {
        return mango.getVersion();
    }

        /**
         * Resets the ROI, line and point state, then reads on a worker thread: a 4-byte point size
         * and the point data, three 4-byte line sizes (axial, coronal, sagittal) and their data,
         * then voxel ROI bytes up to the end. Sizes use ByteBuffer's default big-endian order. If
         * the file cannot be opened, the error is reported and roiLoaded(false) is called at once.
         */
        public void readROIFileOld(final URI externalROIFile) {

                clearROI();
                loiManagerAxial.reset();
                loiManagerCoronal.reset();
                loiManagerSagittal.reset();
                poiManager.reset();

                setROIFile(externalROIFile);

                BufferedInputStream inputRef = null;
                try { inputRef = Utilities.getInputStream(externalROIFile,true); }
                catch(Exception ex) {

                        System.err.println("Problem reading ROI file!");
                        System.err.println("readROIFile(): " + ex.getMessage());
                        showErrorDialog("Problem reading ROI file!", "Image Load Failed");
                        roiLoaded(false, inputRef);
                        return;

                }

                final BufferedInputStream input = inputRef;
                Thread workThread = new Thread(new Runnable() {

                        public void run() {

                                ProgressBar pb = null;
                                try {

					int bytesRead = 0;
					int totalBytesRead = 0;

                                        byte[] poiSizeBytes = new byte[Integer.SIZE/8];
                                        bytesRead = input.read(poiSizeBytes);
                                        totalBytesRead = bytesRead;
                                        // read may return fewer bytes than asked for, so each
                                        // block is filled in a loop until it is complete.
                                        while(totalBytesRead < poiSizeBytes.length) {

						bytesRead = input.read(poiSizeBytes,totalBytesRead,poiSizeBytes.length-totalBytesRead);
                                                totalBytesRead += bytesRead;

                                        }

                                        ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
                                        int poiSize = poiSizeBuffer.getInt();

                                        if(poiSize > 0) {

                                                byte[] poiBytes = new byte[poiSize];
                                                bytesRead = input.read(poiBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < poiSize) {

							bytesRead = input.read(poiBytes,totalBytesRead,poiSize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                poiManager.putData(poiBytes);

						// isClosing is checked after each block and inside the voxel loop, so a
						// closing viewer stops the read with a KillException.
						if(isClosing()) throw new KillException();

                                        }

                                        byte[] loiSizeBytes = new byte[3*(Integer.SIZE/8)];
                                        bytesRead = input.read(loiSizeBytes);
                                        totalBytesRead = bytesRead;
                                        while(totalBytesRead < loiSizeBytes.length) {

						bytesRead = input.read(loiSizeBytes,totalBytesRead,loiSizeBytes.length-totalBytesRead);
						totalBytesRead += bytesRead;

                                        }
                                        ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
                                        // The three line sizes are read in axial, coronal,
                                        // sagittal order from one 12-byte block.
                                        int axialLOISize = loiSizeBuffer.getInt();
                                        int coronalLOISize = loiSizeBuffer.getInt();
                                        int sagittalLOISize = loiSizeBuffer.getInt();

                                        if(axialLOISize > 0) {

                                                byte[] axialBytes = new byte[axialLOISize];
                                                bytesRead = input.read(axialBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < axialLOISize) {

                                                        bytesRead = input.read(axialBytes,totalBytesRead,axialLOISize-totalBytesRead);
                                                        totalBytesRead += bytesRead;

                                                }
                                                loiManagerAxial.putData(axialBytes);

                                                if(isClosing()) throw new KillException();

                                        }

                                        if(coronalLOISize > 0) {

                                                byte[] coronalBytes = new byte[coronalLOISize];
                                                bytesRead = input.read(coronalBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < coronalLOISize) {

							bytesRead = input.read(coronalBytes,totalBytesRead,coronalLOISize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                loiManagerCoronal.putData(coronalBytes);

						if(isClosing()) throw new KillException();

                                        }

                                        if(sagittalLOISize > 0) {

						byte[] sagittalBytes = new byte[sagittalLOISize];
                                                bytesRead = input.read(sagittalBytes);
                                                totalBytesRead = bytesRead;
                                                while(totalBytesRead < sagittalLOISize) {

							bytesRead = input.read(sagittalBytes,totalBytesRead,sagittalLOISize-totalBytesRead);
							totalBytesRead += bytesRead;

                                                }

                                                loiManagerSagittal.putData(sagittalBytes);

						if(isClosing()) throw new KillException();

					}

                                        // One more read shows whether voxel data follows. -1 means
                                        // the file holds only vector data, which still counts as a
                                        // successful load.
                                        bytesRead = input.read(buffer);
                                        if(bytesRead != -1) {

						makeROIFileBuffer();

                                                pb = new ProgressBar((ProgressBarListener)getToolBox(),"Reading ROI File");

                                                long bytesReadTotal = 0;

                                                // The voxel part must be exactly (x+1)*(y+1)*(z+1)
                                                // bytes, matching the 2D ROI buffer: 8,520,321 bytes
                                                // for 256x256x128.
                                                int fileDims = (volume.getXDim()+1)*(volume.getYDim()+1)
                                                                *(volume.getZDim()+1);
                                                byte roiMask = 0;
						int sizeBytes = fileDims;

						// Progress advances once per buffer-sized chunk; with bufSize 2048 the
						// example above gives 4160 steps.
						int numIterations = sizeBytes/bufSize;

                                                pb.init(0,0,numIterations);
						int iterationsCtr = 0;

                                                while(bytesRead != -1) {

							if(isClosing()) throw new KillException();

                                                        // roiMask ORs every byte, so a bit set anywhere
                                                        // marks that color as used: bytes 0x01 and 0x04 give
                                                        // 0x05, meaning colors 0 and 2.
                                                        for(int ctr = 0; ctr < bytesRead; ctr++) roiMask|=buffer[ctr];

							roiBuffer.put(buffer,0,bytesRead);
							bytesReadTotal += bytesRead;

							pb.setValue(iterationsCtr++);
                                                        bytesRead = input.read(buffer);

                                                }

						pb.setValue(pb.getMax());

                                                // A size mismatch is raised as an exception, which
                                                // the catch below turns into a failed load.
                                                if(bytesReadTotal != fileDims)
                                                        throw new Exception("ROI file size does not match image size!");

                                                if(roiBuffer != null) {

							// Each used color is initialized, and the lowest used color becomes
							// current in both the manager and the toolbox. With no colors used,
							// the counter ends at 8, and 8 % 8 gives color 0.
							for(int ctr = 0; ctr < 8; ctr++) if(((roiMask>>ctr)&1) == 1) roiManager.initROI(ctr);
                                                        int ctr = 0;
                                                        while(ctr < 8 && ((roiMask>>ctr)&1) != 1) ctr++;

							roiManager.setCurrentROI(ctr%8);
							toolBox.setROIColor(ctr%8);

                                                        roiLoaded(true, input);

                                                }
                                                else roiLoaded(false, input);

                                        }
                                        else roiLoaded(true, input);

                                }
                                catch(KillException ex) {

                                        // A kill closes the stream quietly, without the error
                                        // dialog or a roiLoaded call.
                                        try { input.close(); }
                                        catch(Exception closeEx) {  }

					System.err.println("Problem reading ROI file!");
                                        System.err.println("readROIFile(): " + ex.getMessage());

                                        if(pb != null) pb.setValue(pb.getMax());

				}
                                catch(Exception ex) {

                                        // Any other failure shows a dialog and calls
                                        // roiLoaded(false), which also closes the stream and
                                        // clears the ROI.
                                        System.err.println("Problem reading ROI file!");
                                        System.err.println("readROIFile(): " + ex.getMessage());
                                        showErrorDialog("Problem reading ROI file!", "Image Load Failed");

					if(pb != null) pb.setValue(pb.getMax());

                                        roiLoaded(false, input);

                                }
                                finally {

					// Whatever the outcome, the ROI is marked as saved and the line managers as
					// not dirty.
					roiManager.setAsSaved();

                                        loiManagerAxial.setDirtyState(false);
                                        loiManagerCoronal.setDirtyState(false);
					loiManagerSagittal.setDirtyState(false);

				}

                        }

                });
                workThread.start();

        }

	/**
	 * On the event thread: closes the stream while ignoring close errors, clears the ROI after a
	 * failure, then refreshes the viewer and the menus.
	 */
	public void roiLoaded(final boolean success, final BufferedInputStream input) {

                Runnable runner = new Runnable() {

                        public void run() {

				if(input != null) {

					try { input.close(); }
					catch(Exception ex) {  }

				}

				if(!success) clearROI();

                                updateViewer();
                                updateFrameMenu();

                        }

                };
                SwingUtilities.invokeLater(runner);

        }

        public boolean isClosing() { return isClosing; }

        public void setClosing(boolean bool) { isClosing = bool; }
        public void setCleared(boolean bool) { isCleared = bool; }

        /**
         * These three methods read the shared default lookup table for a single channel.
         */
        public int lookupDefaultRed(int index) {return LookupTableManager.defaultLUT.lookupRed(index);}

        public int lookupDefaultGreen(int index) {return LookupTableManager.defaultLUT.lookupGreen(index);}

        public int lookupDefaultBlue(int index) {return LookupTableManager.defaultLUT.lookupBlue(index);}

        public String toString() { return getImageTitle(); }

        /**
         * Copies the volume's index and world transforms into arrays, which stay null when a list
         * is empty. The volume's metadata is then packaged with the index transforms, the base
         * screen volume and the loaded file.
         */
        public MangoImage getBaseMangoImage() {

                ImageTransform[] indexTransforms = null;
                int numIndex = volume.getNumIndexTransforms();
                if(numIndex > 0) {

                        indexTransforms = new ImageTransform[numIndex];
                        for(int ctr = 0; ctr < numIndex; ctr++) {

                                indexTransforms[ctr] = volume.getIndexImageTransform(ctr);

                        }

                }

                ImageTransform[] worldTransforms = null;
                int numWorld = volume.getNumWorldTransforms();
                if(numWorld > 0) {

                        worldTransforms = new ImageTransform[numWorld];
                        for(int ctr = 0; ctr < numWorld; ctr++) {

                                worldTransforms[ctr] = volume.getWorldImageTransform(ctr);

                        }

                }

                return new MangoImage(volume,
                                      volume.getImageDimensions(),
                                      volume.getVoxelDimensions(),
                                      volume.getImageType(),
                                      volume.getImageRange(),
                                      volume.getImageDescription(),
                                      volume.getFormatSpecificInfo(),
                                      volume.getOrigin(),
                                      indexTransforms,
                                      screenVol,
                                      getLoadedFile());

        }

        /**
         * Returns null when there are no overlays. An overlay without a URI gets a null file;
         * otherwise File(URI) needs an absolute file URI.
         */
        public MangoImage[] getOverlayMangoImages() {

                MangoImage[] overlayMangos = null;
                int numOverlays = getNumOverlays();
                if(numOverlays > 0) {

                        overlayMangos = new MangoImage[numOverlays];
                        for(int ctr = 0; ctr < numOverlays; ctr++) {

                                Volume currentVol = overlayManager.getOverlay(ctr).getVolume();

                                File file = null;
                                URI uri = overlayManager.getOverlay(ctr).getURI();
                                if(uri != null) file = new File(uri);

                                overlayMangos[ctr] = new MangoImage(currentVol,
                                                                    currentVol.getImageDimensions(),
                                                                    currentVol.getVoxelDimensions(),
                                                                    currentVol.getImageType(),
                                                                    currentVol.getImageRange(),
                                                                    currentVol.getImageDescription(),
                                                                    currentVol.getFormatSpecificInfo(),
                                                                    currentVol.getOrigin(),
                                                                    null,
                                                                    overlayManager.getOverlay(ctr),
                                                                    file);

                        }

                }

                return overlayMangos;

        }

        public MangoImage[] getOtherMangoImages() { return null; }

        /**
         * The line and special line managers are bundled in axial, coronal, sagittal order
         * together with the point managers.
         */
        public MangoROI getMangoROI() {

                return new MangoROI(roiManager,
                                    new ShapesManager[] {loiManagerAxial,
                                                         loiManagerCoronal,
                                                         loiManagerSagittal},
                                    new ShapesSpecialManager[] {loiManagerAxialP,
                                                                loiManagerCoronalP,
                                                                loiManagerSagittalP},
                                    poiManager,
                                    poiManagerSpecial);

        }

        public POIManager getPOIManager() { return poiManager; }

        public MangoROI[] getOtherMangoROIs() { return null; }

        public MangoData getMangoData() {

		return new MangoData(getBaseMangoImage(),
                                     getOverlayMangoImages(),
                                     getMangoROI());

        }

        // slice directions: 0 = axial, 1 = coronal, 2 = sagittal
        public void addMouseListener(MouseListener ml, int sliceDir) {

                // Listeners are routed to the view with the given direction; other direction
                // values are ignored.
                if(sliceDir == 0) axialImage.addMouseListener(ml);
                else if(sliceDir == 1) coronalImage.addMouseListener(ml);
                else if(sliceDir == 2) sagittalImage.addMouseListener(ml);

        }

        public void removeMouseListener(MouseListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.removeMouseListener(ml);
                else if(sliceDir == 1) coronalImage.removeMouseListener(ml);
                else if(sliceDir == 2) sagittalImage.removeMouseListener(ml);

        }

        public void addMouseMotionListener(MouseMotionListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.addMouseMotionListener(ml);
                else if(sliceDir == 1) coronalImage.addMouseMotionListener(ml);
                else if(sliceDir == 2) sagittalImage.addMouseMotionListener(ml);

        }

        public void removeMouseMotionListener(MouseMotionListener ml, int sliceDir) {

                if(sliceDir == 0) axialImage.removeMouseMotionListener(ml);
                else if(sliceDir == 1) coronalImage.removeMouseMotionListener(ml);
                else if(sliceDir == 2) sagittalImage.removeMouseMotionListener(ml);

        }

        /**
         * Registers the viewer as a listener and creates a ScreenVolume with the given color table
         * or the manager's next one. The index transform is reset to the overlay's first one, and
         * mm mode is enabled when the overlay's dimensions or voxel sizes differ from the base
         * volume's.
         */
        public void addOverlay(URI uri, ImageVolume imageVolume, String colorTable, double transparency) {

                Volume overlayVolume = (Volume)imageVolume;
                overlayVolume.addListener(this);
                overlayVolume.setProgressBarListener((ProgressBarListener)toolBox);

                ScreenVolume overlay = new ScreenVolume(overlayVolume,
                                                        null,
							(colorTable != null) ? colorTable : overlayManager.getNextLUTType(),
                                                        false,
                                                        mango);
                // Alpha is the complement of transparency, so a transparency of 0.3 gives alpha
                // 0.7.
                overlay.setAlpha(1 - transparency);
                overlay.setURI(uri);

                overlay.indexTransform = 1;
                overlayVolume.setCurrentIndexTransform(0);
                overlay.setMMmodeTransformIndex(0);

                if(!volume.getImageDimensions().equals(overlayVolume.getImageDimensions())
                        || !volume.getVoxelDimensions().equals(overlayVolume.getVoxelDimensions()))
                        overlay.setMMmode(true);

                // An overlay whose range is not yet known (maximum not above minimum) has
                // findMaxMin run on it instead of being initialized here.
                if(overlayVolume.getImageMax() <= overlayVolume.getImageMin())
                        overlayVolume.findMaxMin(overlay);
                else initializeOverlay(overlay);

        }

        public void addSliceListener(SliceListener sl, int sliceDirection) {

                if(sliceDirection==0) axialImage.addSliceListener(sl);
                else if(sliceDirection==1) coronalImage.addSliceListener(sl);
                else if(sliceDirection==2) sagittalImage.addSliceListener(sl);

        }

        public void removeSliceListener(SliceListener sl, int sliceDirection) {

                if(sliceDirection==0) axialImage.removeSliceListener(sl);
                else if(sliceDirection==1) coronalImage.removeSliceListener(sl);
                else if(sliceDirection==2) sagittalImage.removeSliceListener(sl);

        }

        public Coordinate getImageOrigin() { return volume.getOrigin(); }

        // type 0 is an index transform, type 1 a world transform; at most 8 of each
        public void addTransform(int type, double[][] mat, String name) {

                // Rejects anything but a 4x4 matrix, a type other than 0 or 1, a null name, or a
                // type that already holds 8 transforms.
                if(mat.length != 4) return;
                for(int ctr = 0; ctr < 4; ctr++) if(mat[ctr].length != 4) return;

                if(type != 0 && type != 1) return;

                if(name == null) return;
                if(type == 0
                        && volume.getNumIndexTransforms() == 8) return;
                if(type == 1
                        && volume.getNumWorldTransforms() == 8) return;

                volume.loadTransform(mat,type,name);
                toolBox.updateTransformPopupMenu();
                // indexTransform is set to the number of index transforms, which in 1-based terms
                // selects the newest one; the third index transform gives 3.
                getScreenVolume().indexTransform = getVolume().getNumIndexTransforms();
                updateTransformMode();
                updateTransformManualPanel();
                toolBox.updateCurrentState();

        }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean fillBackground, boolean excludeExtras, AffineTransform useTrans) {

                return mainImage.getImage(bi,aSlice,fillBackground, excludeExtras, useTrans);

        }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice) {

                return mainImage.getImage(bi,aSlice);

        }

        public BufferedImage getMainImage() { return mainImage.getImage(); }

        public BufferedImage getMainImage(BufferedImage bi, int aSlice, boolean exclude) {

                return mainImage.getImage(bi,aSlice,exclude);

        }

        /**
         * Changes the volume's current timepoint as a side effect before rendering.
         */
        public BufferedImage getMainImage(BufferedImage bi, int aSlice, int time, boolean exclude) {

                volume.setCurrentTimepoint(time);
                return mainImage.getImage(bi,aSlice,exclude);

        }

        public BufferedImage getMainImage(boolean exclude) { return mainImage.getImage(exclude); }

        /**
         * Compares object identity; any slice that is neither axial nor coronal is reported as 2.
         */
        public int getLowerLeftSliceType() {

                if(lowerImageLeft == axialImage) {

                        return 0;

                }
                else if(lowerImageLeft == coronalImage) {

                        return 1;

                }
                else {

                        return 2;

                }

        }

        public int getLowerRightSliceType() {

                if(lowerImageRight == axialImage) {

                        return 0;

                }
                else if(lowerImageRight == coronalImage) {

                        return 1;

                }
                else {

                        return 2;

                }

        }

        public int getMainSlicePosition() { return getMainSliceNumber(); }

        public void setMainSlicePosition(int sliceNum) { setMainSliceNumber(sliceNum); }

        public int getLowerLeftSliceNumber() { return lowerImageLeft.getCurrentSlice(); }

        /**
         * After the lower-left view moves, the two crosshairs that depend on its slice follow, as
         * in setMainSliceNumber.
         */
        public void setLowerLeftSliceNumber(int sliceNum) {

                lowerImageLeft.setCurrentSlice(sliceNum);
                if(getLowerLeftSliceType() == 0) {

                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerLeftSliceType() == 1) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerLeftSliceType() == 2) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }

        }

        public int getLowerRightSliceNumber() { return lowerImageRight.getCurrentSlice(); }

        /**
         * Same crosshair update as setLowerLeftSliceNumber, applied to the lower-right view.
         */
        public void setLowerRightSliceNumber(int sliceNum) {

                lowerImageRight.setCurrentSlice(sliceNum);
                if(getLowerRightSliceType() == 0) {

                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerRightSliceType() == 1) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }
                else if(getLowerRightSliceType() == 2) {

                        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());

                }

        }

        /**
         * The coronal and sagittal crosshairs are moved to the new axial slice.
         */
        public void setAxialSliceNumber(int sliceNum) {

                axialImage.setCurrentSlice(sliceNum);
                coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),axialImage.getCurrentSlice());
                sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

        }

        public void setCoronalSliceNumber(int sliceNum) {

                coronalImage.setCurrentSlice(sliceNum);
                axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),coronalImage.getCurrentSlice());
                sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),axialImage.getCurrentSlice());

        }

    @Override
    public void setSagittalSliceNumber(int sliceNum) {
        sagittalImage.setCurrentSlice(sliceNum);
        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());

    }

    @Override
    public AffineTransform getScreenTransform(int dir) {
        // Returns null for any direction other than 0, 1 or 2.
        if (dir == 0) { //axial
            return axialImage.getFinalTransform();
        } else if (dir == 1) { //coronal
            return coronalImage.getFinalTransform();
        } else if (dir == 2) { //sagittal
            return sagittalImage.getFinalTransform();
        }
        return null;
    }

    @Override
    public BufferedImage makePluginOverlay(int sliceDirection) {
        BufferedImage bi = null;
        if (sliceDirection == 0) {
            bi = axialImage.makePluginOverlay();
        } else if (sliceDirection == 1) {
            bi = coronalImage.makePluginOverlay();
        } else if (sliceDirection == 2) {
            bi = sagittalImage.makePluginOverlay();
        }
        return bi;
    }

    @Override
    public void removePluginOverlays() {
        // Every slice drops its plugin overlay, then garbage collection is requested.
        axialImage.clearPluginOverlay();
        coronalImage.clearPluginOverlay();
        sagittalImage.clearPluginOverlay();
        System.gc();
    }

    @Override
    public ProgressMeter makeProgressMeter(String text) {
        // The toolbox must implement ProgressBarListener for this cast to succeed.
        return new ProgressBar((ProgressBarListener) toolBox, text);
    }

    @Override
    public void pluginOperationCompleted() {
        // A cleared viewer ignores the notice, since its slices are gone.
        if (!isCleared()) {
            updateViewer();
        }
    }

    @Override
    public void setCoordinateType(int type) {
        toolBox.updateCoordinate(type);
    }

    @Override
    public void setImageOrigin(Coordinate coor) {
        volume.setOrigin(coor);
        updateOrigin();
    }

    @Override
    public void setNavigationDisabledState(boolean disabled) {
        setNavigationDisabled(disabled);
    }

    @Override
    public void updateRange() {
        updateRange(screenVol);
    }

    @Override
    public void updateRange(ScreenImage si) {
        // si must be a ScreenVolume. A fast range search on its volume runs first, and the result
        // is then copied into the screen volume.
        ScreenVolume sv = (ScreenVolume) si;
        sv.getVolume().findMaxMinFast();
        sv.getVolume().updateMaxMin(sv);
    }

    @Override
    public void updateToolBox() {
        toolBox.updateCurrentState();
        toolBox.updateFocusState();
    }

    @Override
    public Atlas getAtlas() {
        return toolBox.getAtlas();
    }

    @Override
    public double[] getROIPath(int color, int dir) {
        // Points are returned as flattened (x, y, z) triples in volume index space.
        Vector<Integer> allPoints = new Vector<>();
        // For each slice in the chosen direction, that color's ROI outline is split into LOIShape
        // segments, and every point is appended as an (x, y, z) triple in volume index order:
        // axial (x, y, slice), coronal (x, slice, y), sagittal (slice, x, y). The result is null
        // when no points are found.
        double[] pointsArray = null;
        AffineTransform transform = new AffineTransform();
        int numPoints;

        if (dir == 0) {
            int numAxialSlices = volume.getZDim();
            for (int ctr = 0; ctr < numAxialSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 0, transform, color);
                // Slices without a shape for this color are skipped.
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                // Shapes whose bounds are empty are skipped.
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        allPoints.add(point.x);
                        allPoints.add(point.y);
                        allPoints.add(ctr);
                    }
                }
            }
        } else if (dir == 1) {
            int numCoronalSlices = volume.getYDim();
            for (int ctr = 0; ctr < numCoronalSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 1, transform, color);
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        allPoints.add(point.x);
                        // The coronal slice index fills the y position, and the view's vertical
                        // axis fills z.
                        allPoints.add(ctr);
                        allPoints.add(point.y);
                    }
                }
            }
        } else if (dir == 2) {
            int numSagittalSlices = volume.getXDim();
            for (int ctr = 0; ctr < numSagittalSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 2, transform, color);
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        // The sagittal slice index fills the x position.
                        allPoints.add(ctr);
                        allPoints.add(point.x);
                        allPoints.add(point.y);
                    }
                }
            }
        }
        // The collected integers are copied into a double array in the same order.
        numPoints = allPoints.size();
        if (numPoints > 0) {
            pointsArray = new double[numPoints];
            Iterator<Integer> it = allPoints.iterator();
            int ctr = 0;
            while (it.hasNext()) { pointsArray[ctr++] = it.next().intValue(); }
        }
        return pointsArray;
    }

    public boolean isVolumeWillBeReloaded() {
        return volumeWillBeReloaded;
    }

}
