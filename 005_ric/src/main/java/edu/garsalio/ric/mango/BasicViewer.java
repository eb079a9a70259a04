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

public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
        ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser,
        VolumeListener, CoordinateConverter {

    /*
     * Constants
     */
    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();
    public static final DisplayNumberFormatter formatterLong = new DisplayNumberFormatter(1);

    public static final int GAP = 2;
    public final static double ZOOM_FACTOR_MIN = 1.0;
    public final static double ZOOM_FACTOR_MAX = 10.0;
    private static final long serialVersionUID = 1L;

    /*
     * Tool box shared by viewer subclasses
     */
    private MangoToolBox toolBox;

    /*
     * Parent executive
     */
    private MangoExecutive mango;

    /*
     * Loaded volume
     */
    protected Volume volume;
    protected ScreenVolume screenVol;
    private URI loadedFile;

    /*
     * Screen slices
     */
    protected ScreenSlice mainImage;
    protected ScreenSlice lowerImageLeft;
    protected ScreenSlice lowerImageRight;
    protected ScreenSlice axialImage;
    protected ScreenSlice coronalImage;
    protected ScreenSlice sagittalImage;

    /*
     * Region of interest (ROI), points of interest Manager (POIM)
     */
    // 2D/3D ROI manager
    protected ROIManager roiManager;

    // 2D linear ROI manager
    protected LOIManager loiManagerAxial;
    protected LOIManager loiManagerCoronal;
    protected LOIManager loiManagerSagittal;
    
    //POI manager
    protected POIManager poiManager;

    protected LOISpecialManager loiManagerAxialP;
    protected LOISpecialManager loiManagerCoronalP;
    protected LOISpecialManager loiManagerSagittalP;
    protected POISpecialManager poiManagerSpecial;

    /*
     * Progress bar
     */
    protected ProgressBar pbIndeterminate;

    /*
     * Slice buffers
     */
    protected ByteBuffer roiBuffer; // current 2D buffer
    /**
     * roiBuffer3D is created lazily by doShrinkWrap3D when it is null.
     */
    protected ByteBuffer roiBuffer3D; // current 3D buffer

    /*
     * Manager dialog counterparts
     */
    protected OverlayManager overlayManager; // Overlays dialog

    /*
     * Related pop-up frames
     */
    protected Histogram histogram; // Histogram frame
    protected Crosssection crosssection; // Crosssection frame
    protected Timeseries timeseries; // Timeseries dialog
    protected ROICounts roiCounts; // ROICounts dialog
    protected ClusterAnalysis clusterAnalysis; // ClusterAnalysis dialog
    protected LogicalManager logicalManager; // LogicalManager dialog
    protected ImageInfoDialog imageInfo; // ImageInfoDialog dialog

    protected LOIOrthogonal rulerShape;
    protected LOIOrthogonal angleShape;

    protected FilterBuffer filterBuffer;
    protected AddEditTransformPanel transformManualPanel;

    /**
     * Generic, temporary buffer for functions outside of the Volume class.
     */
    protected byte[] buffer = new byte[2048];
    /**
     * This must equal buffer.length; update both together if the buffer is replaced.
     */
    protected int bufSize = 2048;

    /*
     * Display sizing, zoom and pan state
     */
    private double longestDimSize;
    private double zoomFactor;
    private double zoomFactorPrevious;
    private int orientationCertainty;
    
    private int longestDim;
    private int zoomLocX;
    private int zoomLocY;
    private int zoomLocZ;
    private int panLocX;
    private int panLocY;
    private int panLocZ;
    private int panAmountX;
    private int panAmountY;
    private int panAmountZ;

    // by default, they are all false
    private boolean isEditingDisabled;
    private boolean stopPainting;
    private boolean isSynced; // is synced with others
    private boolean containsMouse; // mouse is inside the viewer
    /**
     * Once set by clear() or clearForReload(), updateViewer does nothing.
     */
    private boolean isCleared;
    private boolean hideROI;
    private boolean showROIEdge; // default to show ROI edge yes
    private boolean showROIMask;
    private boolean showROIStats;
    private boolean navigationDisabled;
    private boolean showOrientation;
    
    private boolean showLineLength;
    private boolean showLineAngle;
    private boolean showCurrentOverlay;
    private boolean showAllOverlay;
    private boolean imageLoaded;
    
    private boolean showLowerCrosshairs;
    private boolean showMainCrosshairs;

    private boolean viewerInitialized;
    private boolean volumeWillBeReloaded;
    private boolean isClosing;    
    private boolean scrollwheelSlices;

    

    public BasicViewer() {
        setDoubleBuffered(true);
        setOpaque(true);
        // These three override the all-false default described at the field declarations.
        showROIEdge = true;
        showROIMask = true;
        showROIStats = true;
        // Zoom starts at the minimum of the allowed range of 1.0 to 10.0.
        zoomFactor = ZOOM_FACTOR_MIN;
        zoomFactorPrevious = ZOOM_FACTOR_MIN;
    }

    /**
     * Creates a viewer bound to the given executive and tool box.
     * 
     * @param me
     *            The parent MangoExecutive
     * @param mtb
     *            The tool box
     */
    public BasicViewer(MangoExecutive me, MangoToolBox mtb) {
        // The default constructor runs first so its display defaults are in place before the
        // executive and tool box are attached.
        this();
        setExecutive(me, mtb);
    }
    

    /**
     * Sets the parent executive and tool box. Generally called directly
     * after instantiation.
     * 
     * @param me
     *            The parent MangoExecutive
     * @param mtb
     *            The tool box
     */
    public void setExecutive(MangoExecutive me, MangoToolBox mtb) {
        this.mango = me;
        this.toolBox = mtb;
    }

    public URI getLoadedURI() {
        return loadedFile;
    }

    public void setLoadedURI(URI uri) {
        loadedFile = uri;
    }

    public File getLoadedFile() {
        return getLoadedFile(loadedFile);
    }

    public File getLoadedFile(URI uri) {
        if (Utilities.URIisFile(uri)) {
            // A file URI is turned into a File through the URI constructor only when it is
            // absolute, since java.io.File rejects relative URIs. Relative and non-file URIs fall
            // back to their string form.
            if (uri.isAbsolute()) {
                return new File(uri);
            }
            return new File(uri.toString());
        }
        return new File(uri.toString());
    }

    public String getSaveDirectory() {
        final File loadedFile = getLoadedFile();
        final File dirFile = loadedFile.getParentFile();

        // Saves go beside the loaded file when its parent directory exists. Otherwise they fall
        // back to the executive's last load directory.
        if (dirFile != null && dirFile.exists()) {
            return dirFile.toString();
        }
        return mango.getLoadFileDirectory();
    }

    /**
     * Marks the viewer as initialized.
     */
    protected void initializeViewer() {
        viewerInitialized = true;
    }


    /**
     * Surface updates do nothing by default.
     */
    public void updateSurface() {
    }

    public void updateSurfaceColorAtTimepoint() {
    }

    public void updateSurfaceTextures(boolean surfaceColor) {
    }

    /**
     * Call before calling close file/frame/app to prevent errors
     */
    public void clear() {
        try {
            // This is set first so that updateViewer becomes a no-op while and after teardown. If
            // any step throws, the remaining steps are skipped and the error is only printed.
            isCleared = true;

            // clear volume and roi manager, etc.
            if (volume != null) {
                volume.clear();
                volume = null;
            }

            if (roiManager != null) {
                roiManager.clear();
                roiBuffer = null;
                roiManager = null;
            }

            if (axialImage != null) {
                axialImage.clear();
            }
            if (coronalImage != null) {
                coronalImage.clear();
            }
            if (sagittalImage != null) {
                sagittalImage.clear();
            }

            histogram = null;
            crosssection = null;
            timeseries = null;
            roiCounts = null;
            clusterAnalysis = null;
            logicalManager = null;

            lowerImageRight = null;
            lowerImageLeft = null;
            mainImage = null;
            sagittalImage = null;
            coronalImage = null;
            axialImage = null;

            if (overlayManager != null) {
                overlayManager.clear();
                overlayManager = null;
            }

        } catch (Exception ex) {
            System.err.println("Error on closing!");
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Call when the viewer is closing the Volume, so it can be rebuilt.
     */
    public void clearForReload() {
        try {
            // This mirrors clear() except that the slice views get clearForReload(), so they can
            // be rebuilt for a new volume rather than closed.
            isCleared = true;

            // clear volume and roi manager, etc.
            if (volume != null) {
                volume.clear();
                volume = null;
            }

            if (roiManager != null) {
                roiManager.clear();
                roiBuffer = null;
                roiManager = null;
            }

            if (axialImage != null) {
                axialImage.clearForReload();
            }
            if (coronalImage != null) {
                coronalImage.clearForReload();
            }
            if (sagittalImage != null) {
                sagittalImage.clearForReload();
            }

            histogram = null;
            crosssection = null;
            timeseries = null;
            roiCounts = null;
            clusterAnalysis = null;
            logicalManager = null;

            lowerImageRight = null;
            lowerImageLeft = null;
            mainImage = null;
            sagittalImage = null;
            coronalImage = null;
            axialImage = null;

            if (overlayManager != null) {
                overlayManager.clear();
                overlayManager = null;
            }

        } catch (Exception ex) {
            System.err.println("Error on closing!");
            System.err.println(ex.getMessage());
        }
    }

    public MangoToolBox getToolBox() {
        return toolBox;
    }

    public MangoExecutive getMangoExecutive() {
        return mango;
    }

    public Volume getVolume() {
        return volume;
    }

    public int getMainSliceNumber() {
        // This fails once clear() has nulled mainImage.
        return mainImage.getCurrentSlice();
    }

    /**
     * Returns the slice direction of the main image.
     */
    public int getMainSliceDirection() {
        return mainImage.getSliceDirection();
    }

    public int getCoordinateType() {
        return toolBox.getCoordinateType();
    }

    public boolean isEditingDisabled() {
        return isEditingDisabled;
    }

    /**
     * Whether the viewer shows orthogonal slices.
     */
    public boolean isOrthoSliceMode() {
        // This is always true here; subclasses may override it.
        return true;
    }




    /**
     * Whether painting tasks should be skipped.
     */
    public boolean isStopPainting() {
        return stopPainting;
    }

    /**
     * Used to save and restore ToolBox state
     * */
    public abstract Object getToolBoxStateObj();

    /**
     * Whether the viewer is busy and should not take input.
     * 
     * @return true if busy
     */
    public boolean isInWorkingState() {
        // The checks short-circuit in order. When navigation is enabled, roiManager and volume
        // must be non-null, so this cannot be called after clear() with navigation enabled.
        return isNavigationDisabled() || roiManager.isEditingDisabled()
                || volume.getImageStats().isWorking()
                || volume.operationIsInProgress();
    }

    public void updateCrosshairSelection(ScreenSlice aImage) {
        // Order matters: the other two views' slices are moved first, because the crosshair
        // positions set afterwards read their updated getCurrentSlice values.
        if (aImage == axialImage) {
            coronalImage.setCurrentSlice(aImage.getCurrentY());
            sagittalImage.setCurrentSlice(aImage.getCurrentX());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else if (aImage == coronalImage) {
            axialImage.setCurrentSlice(aImage.getCurrentY());
            sagittalImage.setCurrentSlice(aImage.getCurrentX());
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            sagittalImage.setCrosshairPosition(coronalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());
        } else { // sagittal
            axialImage.setCurrentSlice(aImage.getCurrentY());
            coronalImage.setCurrentSlice(aImage.getCurrentX());
            axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    coronalImage.getCurrentSlice());
            coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(),
                    axialImage.getCurrentSlice());

        }
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean value) {
        this.isSynced = value;
    }

    public boolean getContainsMouse() {
        return containsMouse;
    }

    public void setContainsMouse(boolean value) {
        this.containsMouse = value;
    }

    /**
     * Get surface threshold cut off value.
     */
    public double getSurfaceThreshold() {
        // A threshold of zero is reported unless a subclass overrides it.
        return 0.0;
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

    /**
     * Returns the origin of the volume.
     */
    public Coordinate getOrigin() {
        return volume.getOrigin();
    }

    public int getHistogramOverlayCode() {
        return histogram.getCurrentOverlayCode();
    }

    public boolean isHistogramUsingROI() {
        // The histogram must be non-null here. ROI use is reported only while its dialog is
        // visible; a hidden or absent dialog gives false.
        HistogramDialog histogramFrame = (HistogramDialog) histogram.getParentFrame();
        
        if (histogramFrame != null && histogramFrame.isVisible()) {
            return histogramFrame.isUsingROI();
        } else {
            return false;
        }
    }

    /**
     * Offsets default to zero, meaning no shift between this viewer's origin and another's.
     */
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

    /**
     * Returns the current crosshair position in the tool box's coordinate
     * type.
     */
    public Coordinate getCurrentCoordinate() {
        return getCurrentCoordinate(null, null);
    }

    /**
     * Converts the given coordinate to the tool box's coordinate type.
     * 
     * @param coor
     *            : null to use the current crosshair position
     * @return the converted coordinate
     */
    public Coordinate getCurrentCoordinate(Coordinate coor) {
        return getCurrentCoordinate(coor, null);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor, boolean useDouble) {
        return getCurrentCoordinate(screenVol, coor, null, useDouble);
    }

    public Coordinate getCurrentCoordinate(Coordinate coor, Coordinate coorNew) {
        return getCurrentCoordinate(screenVol, coor, coorNew);
    }

    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol, Coordinate coor,
            Coordinate coorNew) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, false);
    }

    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
            Coordinate coor, Coordinate coorNew, boolean useDouble) {
        return getCurrentCoordinate(aScreenVol, coor, coorNew, useDouble, false);
    }

    /** Returns the current crosshair position as a voxel index. */
    public Coordinate getCurrentIndex(Coordinate coor) {
        // The coor argument here is the output object, not the source. The source is always the
        // crosshair, and the result is always in voxel indices.
        return getCurrentCoordinate(screenVol, null, coor, false, true);
    }

    /**
     * Converts the given or current position to the tool box's coordinate
     * type, or to a voxel index if forceIndex is set.
     */
    public Coordinate getCurrentCoordinate(ScreenVolume aScreenVol,
            Coordinate coor, Coordinate coorNew, boolean useDouble,
            boolean forceIndex) {
        int labelType = toolBox.getCoordinateType();
        if (forceIndex) {
            // Clearing every type bit forces the raw voxel branch below, whatever the tool box is
            // set to.
            labelType = 0;
        }
        // When coorNew is given, it is filled in and returned, so callers can reuse one object
        // instead of allocating.
        Coordinate coorReturn = coorNew == null ? new Coordinate() : coorNew;
        try {
            double xLoc, yLoc, zLoc;
            // With no coordinate given, the crosshair position is read from the three orthogonal
            // views: x from the sagittal slice, y from the coronal slice and z from the axial
            // slice.
            if (coor == null) {
                // current crosshair position
                xLoc = sagittalImage.getCurrentSlice();
                yLoc = coronalImage.getCurrentSlice();
                zLoc = axialImage.getCurrentSlice();
            } else {
                if (useDouble) {
                    xLoc = coor.xDbl;
                    yLoc = coor.yDbl;
                    zLoc = coor.zDbl;
                } else {
                    xLoc = coor.xInt;
                    yLoc = coor.yInt;
                    zLoc = coor.zInt;
                }
            }
            Coordinate originImage = null;
            // With a null screen volume, originImage stays null, so only the raw voxel branch can
            // succeed.
            if (aScreenVol != null) {
                originImage = aScreenVol.originImage;
            }

            // When neither bit 2 nor bit 4 of the coordinate type is set, the raw voxel position
            // is returned. Otherwise it is made relative to the image origin and scaled by voxel
            // size, with y and z inverted. For example, origin (90,126,72), position (100,100,72)
            // and 2 mm voxels give (20, 52, 0).
            if ((labelType & 2) == 0
                    && (labelType & 4) == 0) {
                coorReturn.setValues(xLoc, yLoc, zLoc);
            } else { // relative to the image origin, scaled by voxel size
                coorReturn.setValues((xLoc - originImage.xInt)
                        * volume.getXSize(), (originImage.yInt - yLoc)
                        * volume.getYSize(), (originImage.zInt - zLoc)
                        * volume.getZSize());
            }
        } catch (Exception ex) {
            System.err.println("getCurrentCoordinate(): " + ex.getMessage());
        }
        return coorReturn;
    }

    public void updateScreenSlices() {
        try {
            // Views that do not exist are skipped. Exceptions are printed rather than thrown, so
            // callers cannot detect a failed refresh.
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
        } catch (Exception ex) {
            System.err.println("updateScreenSlices(): " + ex.getMessage());
        }
    }

    /**
     * Painting is scheduled through Swing's repaint rather than done synchronously.
     */
    public void paintAllSlices() {
        repaint();
    }

    // update viewer: screen slices and ROI slices, etc.
    public void updateViewer() {
        // After clear() or clearForReload(), the slices and ROI data are no longer refreshed or
        // repainted.
        if (!isCleared) {
            updateScreenSlices();
            updateROISlices();
            repaint();
        }
    }

    public void clearOverlayData() {
        // Dependent dialogs are refreshed before the per-view overlay data is cleared.
        updateOverlaySensitiveData();

        axialImage.clearOverlayData();
        coronalImage.clearOverlayData();
        sagittalImage.clearOverlayData();
    }

    public void updateOverlaySensitiveData() {
        // This requires the timeseries, crosssection and histogram objects to exist. Each is
        // refreshed only if it currently has a parent frame.
        if (timeseries.getParentFrame() != null) {
            timeseries.clear();
            timeseries.updateTimeseries();
        }

        if (crosssection.getParentFrame() != null) {
            crosssection.clear();
            crosssection.updateCrosssection();
        }

        if (histogram.getParentFrame() != null) {
            // The histogram's user range is reset to the current screen volume's display min and
            // max, and it is pointed at that volume's statistics and overlay.
            histogram.getHistogramDialog().setUserMin(getCurrentScreenVol().getScreenMin());
            histogram.getHistogramDialog().setUserMax(getCurrentScreenVol().getScreenMax());
            histogram.setStats(getCurrentScreenVol().getVolume().getImageStats());
            histogram.setSelectedOverlayCode(getCurrentOverlayCode());
        }
    }

    /*
     * Histogram methods
     */

    public Histogram getHistogram() {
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

    public void setShowHistogram(boolean value) {
        axialImage.setShowHistogram(value);
        coronalImage.setShowHistogram(value);
        sagittalImage.setShowHistogram(value);
    }

    public void setHistogramOverlayState(boolean value) {
        axialImage.setHistogramState(value);
        coronalImage.setHistogramState(value);
        sagittalImage.setHistogramState(value);
    }

    public void clearHistogram() {
        axialImage.clearHistogram();
        coronalImage.clearHistogram();
        sagittalImage.clearHistogram();
    }

    /*
     * Overlay methods
     */

    public abstract int getCurrentOverlayIndex();

    public abstract int getCurrentOverlayCode();

    /**
     * Get the screen volume that is currently shown
     * 
     * @return the current ScreenVolume
     */
    public abstract ScreenVolume getCurrentScreenVol();

    /**
     * Returns the base screen volume.
     */
    public ScreenVolume getBaseScreenVol() {
        return screenVol;
    }

    public ScreenVolume getScreenVolume() {
        return getBaseScreenVol();
    }

    /**
     * We can query this function to see if we have overlays
     */
    public boolean hasOverlays() {
        // This requires overlayManager, which clear() sets to null.
        return overlayManager.getNumInStack() > 0;
    }

    public String getImageTitle() {
        return Utilities.getName(loadedFile);
    }

    /**
     * Return associated JFrame
     * 
     * @return JFrame for window
     */
    public JFrame getFrame() {
        return null;
    }

    /**
     * Return associated JFrame of ViewerFrame
     * 
     * @return JFrame for window
     */
    public JFrame getViewerFrame() {
        return null;
    }

    /**
     * Associate window with another (ie, overlay data from linked files)
     * 
     * @param aWindow
     *            The associated window
     */
    public void associateWindow(ViewerAssociated aWindow) {
    }

    public abstract void showErrorDialog(String title, String message);

    /**
     * Is window active.
     * 
     * @return true by default
     */
    public boolean isActive() {
        return true;
    }

    /**
     * Is window active; the argument is ignored by default.
     * 
     * @param active
     *            Ignored
     */
    public boolean isActive(boolean active) {
        // The argument has no effect here; subclasses may use it.
        return isActive();
    }

    /**
     * Does nothing by default.
     */
    public void updateFrameMenu() {
    }

    public int getCurrentROI() {
        return roiManager.getCurrentROI();
    }

    public void setCurrentROI(int num) {
        roiManager.setCurrentROI(num);
        updateViewer();
    }

    public void setROIColor(int num) {
        // Only colour indices 0 to 7 are passed on. Anything else is ignored silently.
        if (num >= 0 && num < 8) {
            toolBox.setROIColor(num);
        }
    }

    public void setROITool(int num) {
        toolBox.setROIEditMode(num);
    }





    public void doShrinkWrap2D(int sliceDirection, double threshMin,
            double threshMax, boolean within, boolean excluceZero) {
        roiManager.shrinkWrap2D(mainImage.getCurrentSlice(), sliceDirection,
                threshMin, threshMax, within, excluceZero);
    }

    public void doShrinkWrap2DAllSlices(int sliceDirection, double threshMin,
            double threshMax, boolean within, boolean excludeZero) {
        // This passes -1 in place of a slice number, whereas the 2D variant passes the main
        // image's current slice.
        roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, threshMax,
                within, excludeZero);
    }

    public void doShrinkWrap3D(double threshMin, double threshMax,
            boolean within, boolean excludeZero) {
        // The 3D ROI buffer is built on first use before shrink wrapping.
        if (roiBuffer3D == null) {
            makeROIFileBuffer3D();
        }

        roiManager.shrinkWrap3D(threshMin, threshMax, getCurrentVolume(),
                within, excludeZero);
    }

    public void doMagicWandRemove(Point aPoint) {
        // These guards make the wand a no-op when there is no ROI manager or the current ROI is
        // empty. Remove passes true and preserve passes false.
        if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
            doSelectedComponentRemove2D(aPoint, true);
        }
    }

    public void doMagicWandPreserve(Point aPoint) {
        if (roiManager != null && roiManager.hasROI(roiManager.getCurrentROI())) {
            doSelectedComponentRemove2D(aPoint, false);
        }
    }

    /**
     * Removes or preserves the component at the given point on the current
     * slice.
     */
    public void doSelectedComponentRemove2D(Point aPoint, boolean removeThis) {
        // This always acts on the main image's current slice and direction, so mainImage must be
        // set.
        roiManager.doSelectedComponentRemove2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                removeThis);
    }

    /**
     * Dilate the component at the given point on the current slice, given the
     * threshold range.
     */
    public void doSelectedComponentDilate2D(Point aPoint, boolean isSmart,
            double min, double max) {
        roiManager.doSelectedComponenDilate2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Erode the component at the given point on the current slice, given the
     * threshold range.
     */
    public void doSelectedComponentErode2D(Point aPoint, boolean isSmart,
            double min, double max) {
        roiManager.doSelectedComponenErode2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice(),
                isSmart, min, max);
    }

    /**
     * Copies the component at the given point on the current slice.
     */
    public void doSelectedComponentCopy2D(Point aPoint) {
        roiManager.doSelectedComponenCopy2D(aPoint,
                mainImage.getSliceDirection(), mainImage.getCurrentSlice());
    }

}
