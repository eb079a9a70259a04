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

/**
 * Base panel for the slice viewers.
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

  protected LOIManager loiManagerAxial;

  protected LOIManager loiManagerCoronal;

  protected LOIManager loiManagerSagittal;

  protected LOISpecialManager loiManagerAxialP;

  protected LOISpecialManager loiManagerCoronalP;

  protected LOISpecialManager loiManagerSagittalP;

  protected POIManager poiManager;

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

  private double longestDimSize;


  /** Zoom factor */
  private double zoomFactor;

  /** Previous zoom factor */
  private double zoomFactorPrevious;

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
   */
  private boolean volumeWillBeReloaded;

  /**
   * Set once the viewer has been cleared.
   */
  private boolean isCleared;

  /**
   * Whether closing of the viewer is in progress.
   */
  private boolean isClosing;

  /**
   * Number formatter.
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

  /**
   * JPanel is serializable, so the class declares a fixed version ID.
   */
  private static final long serialVersionUID = 1L;


  public BasicViewer(){
  super();

  this.setDoubleBuffered(true);
  this.setOpaque(true);

  // ROI edge, mask and stats are shown by default. Zoom starts at 1.0, which is ZOOM_FACTOR_MIN.
  showROIEdge = true;

  showROIMask = true;

  showROIStats = true;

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

  // Runs the no-argument constructor first so display defaults are set before the executive and
  // toolbox are stored.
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
    // Absolute file URIs go through File(URI). Relative or non-file URIs are used as a plain path
    // string.
    if (Utilities.URIisFile(loadedFile)){
      if (loadedFile.isAbsolute()){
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
    File loadedFile = getLoadedFile();
    File dirFile = loadedFile.getParentFile();
    // When the parent directory of the loaded file does not exist, this falls back to the
    // executive's load directory.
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

    viewerInitialized = true;

  }

  public void updateSurface() {

  }

  public void updateSurfaceTextures(boolean redrawFlag) {

  }

  /**
   * Clears the volume, ROI data, slices and overlays of this viewer.
   */
  public void clear(){

    try {

      // The flag is set before anything is released, so updateViewer() does nothing from here on,
      // even if a step below throws.
      isCleared = true;

      if (volume != null){
        // Each component is cleared before its reference is dropped; nulling it first would skip
        // its own clear().
        volume.clear();

        volume = null;
      }

      if (roiManager != null) {

        roiManager.clear();

        // The 2D ROI buffer is dropped together with its manager.
        roiBuffer = null;

        roiManager = null;
      }

      if (axialImage != null){
        // Slices are cleared through their own references before all slice fields are nulled
        // below. mainImage and the lower images are only nulled, not cleared separately.
        axialImage.clear();
      }

      if (coronalImage != null){
        coronalImage.clear();
      }

      if (sagittalImage != null){
        sagittalImage.clear();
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

      // Any exception stops the remaining steps, so later fields may keep their references. The
      // error is printed and not rethrown.
      System.err.println("Error on closing!");
      System.err.println(ex.getMessage());
    }
  }

  /**
   * Like clear(), but the slices are cleared for reloading a new volume.
   * @see #clear
   */
  public void clearForReload(){
    try {
      // This is the same sequence as clear(). The only difference is that the slices get
      // clearForReload() instead of clear().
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
    // mainImage is null after clear(), so the main-slice accessors need a loaded viewer.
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

  public boolean isOrthoSliceMode(){
    return true;
  }

  public boolean isStopPainting() {
    return stopPainting;
  }

  public abstract Object getToolBoxStateObj();

  public boolean isInWorkingState() {
    // This is true while any part is busy. It needs roiManager and volume to be set; both are null
    // after clear().
    return (isNavigationDisabled() || roiManager.isEditingDisabled() || volume.getImageStats().isWorking() || volume.operationIsInProgress());
  }

  /**
   * Updates the slices and crosshairs of the other two views
   * based on the current position in the selected view.
   *
   * @param aImage the selected image
   */
  public void updateCrosshairSelection(ScreenSlice aImage){

    // Each branch sets the two other slices first and only then their crosshairs. The crosshair
    // calls read getCurrentSlice() of the other views, so swapping the order would place
    // crosshairs at the old position.
    if (aImage == axialImage){
      // In the axial view, screen y selects the coronal slice and screen x selects the sagittal
      // slice.
      coronalImage.setCurrentSlice(aImage.getCurrentY());
      sagittalImage.setCurrentSlice(aImage.getCurrentX());
      coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());
      sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
    }
    else if (aImage == coronalImage){
      // In the coronal view, screen y selects the axial slice and screen x the sagittal slice.
      axialImage.setCurrentSlice(aImage.getCurrentY());
      sagittalImage.setCurrentSlice(aImage.getCurrentX());
      axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
      sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(), axialImage.getCurrentSlice());
    }
    else {
      // Any image that is neither axial nor coronal is handled as sagittal: screen y selects the
      // axial slice and screen x the coronal slice.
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

  public int getHistogramOverlayCode() {
    return histogram.getCurrentOverlayCode();
  }

  public boolean isHistogramUsingROI() {
    boolean ret = false;
    // The ROI choice is only read from a visible histogram dialog; otherwise this returns false.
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

  public void updateHistogramDialog() {
    if (histogram != null) {
      HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
      if (histogramFrame != null && histogramFrame.isVisible()) {
        histogramFrame.updateUseVOIButton();
      }
    }
  }

  public Coordinate getCurrentCoordinate() {
    return getCurrentCoordinate(null, null);
  }

  public Coordinate getCurrentCoordinate(Coordinate coor) {
    return getCurrentCoordinate(coor, null);
  }

  public Coordinate getCurrentCoordinate(Coordinate coor, boolean useDouble) {
    // Passing null as coorNew means a new Coordinate is always returned.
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

  public Coordinate getCurrentIndex(Coordinate coor) {
    // Here coor is the output target, not the input, and forceIndex is true, so this returns the
    // crosshair position as voxel indices.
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

    int labelType = toolBox.getCoordinateType();
    if (forceIndex) {
      // Zero has neither bit 2 nor bit 4 set, so forceIndex always takes the index branch,
      // whatever the toolbox coordinate type is.
      labelType = 0;
    }

    // When coorNew is given, it is filled and returned as the same object; otherwise a new
    // Coordinate is made. On an exception, the caller gets this object with whatever values it
    // held before.
    Coordinate coorReturn = (coorNew == null) ? new Coordinate() : coorNew;

    try {

      double xLoc;
      double yLoc;
      double zLoc;
      // A null coor means the crosshair position: x comes from the sagittal slice number, y from
      // the coronal slice and z from the axial slice.
      if (coor == null) {
        xLoc = sagittalImage.getCurrentSlice();
        yLoc = coronalImage.getCurrentSlice();
        zLoc = axialImage.getCurrentSlice();
      }
      else {
        // useDouble picks the double fields of coor; otherwise the integer fields are widened to
        // double.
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
      Coordinate originImage = null;
      if (aScreenVol != null) {
        originImage = aScreenVol.originImage;
      }
      // bits 2 and 4 of the label type select origin-relative mm coordinates
      if ( (labelType & 2) != 0 || (labelType & 4) != 0) { //transformed
        // Transformed values are measured from the image origin and scaled by voxel size. x grows
        // with the index, but y and z are taken as origin minus index, which flips their sign. For
        // example, with origin y = 100, yLoc = 90 and ySize = 2, the result is (100 - 90) * 2 =
        // 20. If aScreenVol is null, originImage stays null, so this line throws; the catch below
        // then returns coorReturn without new values.
        coorReturn.setValues( (xLoc - originImage.xInt) * volume.getXSize(), (originImage.yInt - yLoc) * volume.getYSize(), (originImage.zInt - zLoc) * volume.getZSize());
      }
      else { //index
        coorReturn.setValues(xLoc, yLoc, zLoc);
      }
    }
    catch (Exception ex) {
      System.err.println("getCurrentCoordinate(): " + ex.getMessage());
    }

    return coorReturn;
  }
  /**
   * Update the screen slices and repaint them.
   */
  public void updateScreenSlices() {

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
    repaint();
  }

  /**
   * Update screen slice images, ROI slices and repaint, unless the viewer has been cleared.
   */
  public void updateViewer() {

    // After clear() or clearForReload(), updates are ignored so that released slices and ROI data
    // are not touched.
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

    updateOverlaySensitiveData();

    // updateOverlaySensitiveData() runs first, then all three slices drop their overlay data. This
    // requires the three slice references to be set.
    axialImage.clearOverlayData();
    coronalImage.clearOverlayData();
    sagittalImage.clearOverlayData();

  }

  /**
   * Update the timeseries, crosssection and histogram data.
   */
  public void updateOverlaySensitiveData() {

    // Each tool is refreshed only when it has a parent frame. All three objects must be non-null,
    // which is not the case after clear().
    if (timeseries.getParentFrame() != null) {
      timeseries.clear();
      timeseries.updateTimeseries();
    }

    if (crosssection.getParentFrame() != null) {
      crosssection.clear();
      crosssection.updateCrosssection();
    }

    if (histogram.getParentFrame() != null) {
      // The histogram's user range is reset to the current screen min and max before new stats are
      // set.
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

  public ScreenVolume getBaseScreenVol() {
    return screenVol;
  }

  public ScreenVolume getScreenVolume() {
    return getBaseScreenVol();
  }

  public boolean hasOverlays(){
    // This requires overlayManager, which is null after clear().
    return (overlayManager.getNumInStack() > 0);
  }

  // ************************** UPDATE DISPLAY ********************************

    /**
     * Get the name of the loaded image.
     */

    public String getImageTitle(){
      return Utilities.getName(loadedFile);
    }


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
    return true;
  }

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
    roiManager.setCurrentROI(num);
    // Changing the current ROI triggers a full slice and ROI refresh.
    updateViewer();
  }

  /**
   * Set the current ROI color (0 to 7).
   * @param num an integer for the new color
   */
  public void setROIColor(int num) {
    // Only colors 0 to 7 are accepted; other values are ignored with no message.
    if (num >= 0 && num < 8) {
      toolBox.setROIColor(num);
    }
  }

  public void setROITool(int num) {
    toolBox.setROIEditMode(num);
  }

  public void doShrinkWrap2D(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excluceZero) {
    roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection, threshMin, threshMax, within, excluceZero);
  }

  public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin, double threshMax, boolean within, boolean excludeZero) {
    // A slice of -1 is passed instead of the current slice, making this the all-slices variant.
    roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, threshMax, within, excludeZero);
  }

  public void doShrinkWrap3D(double threshMin, double threshMax, boolean within, boolean excludeZero) {
    // The 3D ROI buffer is created lazily, on first use, before a 3D shrink wrap.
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
    // This does nothing when there is no ROI manager or the current ROI is empty.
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
    // aPoint is taken in the main image's 2D coordinates, with its slice direction and current
    // slice.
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
      // This holds the voxel value under the click. It is only used when isSmart is false.
      double current = 0;
    {

      Coordinate coor = null;
      // slice direction: 0 = axial, 1 = coronal, 2 = sagittal
      if (mainImage.getSliceDirection() == 0){
        // This maps the 2D click to volume indices by the main image's slice direction. For axial,
        // the click is (x, y) at z = slice. For coronal, the click y becomes z. For sagittal, the
        // click x becomes y and the click y becomes z.
        coor = new Coordinate(aPoint.x, aPoint.y, mainImage.getCurrentSlice());
      }
      else if (mainImage.getSliceDirection() == 1){
        coor = new Coordinate(aPoint.x, mainImage.getCurrentSlice(), aPoint.y);
      }
      else if (mainImage.getSliceDirection() == 2){
        coor = new Coordinate(mainImage.getCurrentSlice(), aPoint.x, aPoint.y);
      }

      double xSize = volume.getXSize();
      double ySize = volume.getYSize();
      double zSize = volume.getZSize();

      // In world mode, the index is converted to world coordinates before sampling. Otherwise, the
      // index is scaled to mm by voxel size; for example, index 10 with xSize 0.5 gives 5.0 mm.
      if (toolBox.isWorldMode()) {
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
          current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, true, true);
        }
        else {
          current = getCurrentScreenVol().getVolume().getVoxelValueAtMM(coor.xInt * xSize, coor.yInt * ySize, coor.zInt * zSize, false, true);
        }
      }
    }

    // Without a user range, the wand always runs in smart mode centred on the clicked value. For
    // example, a value of 100 with a magic wand range of 20 gives [80, 120].
    if (!isSmart){
      isSmart = true;
      // Both bounds come from the same executive range, so the interval is symmetric around the
      // clicked value.
      min = current - mango.getMagicWandRange();
      max = current + mango.getMagicWandRange();
    }
    roiManager.doSelectedComponentValues2D(aPoint, mainImage.getSliceDirection(), mainImage.getCurrentSlice(), isSmart, min, max);
  }


  public boolean isCurrentIndexTransformMode(){
    return getCurrentScreenVol().isIndexTransformMode();
  }

  public boolean isCurrentWorldTransformMode(){
    return getCurrentScreenVol().isWorldTransformMode();
  }

}
