package edu.garsalio.ric.mango.viewerslice;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoROI;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.mango.components.progressbar.ProgressBarListener;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.window.ProjectionFrame;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.roiinspector.ROIInspectorTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.series.Timeseries;
import edu.garsalio.ric.mango.viewerslice.dialogs.transform.EditTransformTool;
import edu.garsalio.ric.mango.viewerslice.screen.OverlayManager;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenSlice;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.window.Toolbox;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.VoxelDimensions;
import edu.garsalio.ric.volume.operations.OperationListener;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Main panel for one loaded image, holding its axial, coronal and sagittal slices plus the ROI,
 * line, point and overlay managers. Direction codes are 0 axial, 1 coronal and 2 sagittal
 * throughout.
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener,
    KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener,
    PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable,
    SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener,
    VolumeManager, VolumeUser {

    /**
     * Shared by all viewers; used here to format the zoom percentage.
     */
    static final public MangoNumberFormatter FORMATTER = new MangoNumberFormatter();

    private Dimension startSize;
    private EditTransformTool transformManualPanel;
    private File roiFileGZIP;
    private LOIManager loiManagerAxial, loiManagerCoronal, loiManagerSagittal;
    private Mango mango;
    private Object scriptResult;
    private OverlayManager overlayManager;
    private POIManager poiManager;
    private Point startLocation;
    private ProjectionFrame projection;
    private ROIInspectorTool roiInspector;
    private ROIManager roiManager;
    private ScreenSlice axialImage, coronalImage, sagittalImage;
    protected ScreenSlice mainImage;
    private ScreenVolume baseScreenVolume;
    private ScreenVolume currentScreenVolume;
    private String recordableName;
    private SurfaceViewer surfaceRender;
    private Timeseries timeseries;
    private Toolbox toolBox;
    private ViewerFrame frame;
    private Volume volume;
    private double zoomFactor, zoomFactorPrevious;
    private int orientationCertainty;
    private int panAmountX, panAmountY, panAmountZ;
    private int zoomLocX, zoomLocY, zoomLocZ;

    @Override
    public String getMangoVersion() {
        return mango.getVersion();
    }

    public EditTransformTool getManualTransformPanel() {
        return this.transformManualPanel;
    }

    public int getMaxROIColors() {
        return roiManager.getMaximumColors();
    }

    @Override
    public String getName(ImageVolume volume) {
        return getImageTitle(findVolume(volume));
    }

    /**
     * Maps the third character of the orientation string (the slice axis) to a direction code: X
     * gives 2 (sagittal), Y gives 1 (coronal), anything else 0 (axial). The string must have at
     * least three characters.
     */
    public int getNativeSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        if (sliceDir == 'X') {
            return 2;
        } else if (sliceDir == 'Y') {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Steps to the next line shape, starting in the given direction and then trying the other two
     * in the fixed cycle axial, coronal, sagittal. If they are all empty, it wraps to the first
     * shape of the starting direction. With a null shape it starts at that direction's first shape
     * of the given color. A direction outside 0..2 returns null.
     */
    public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color) {

        LOIShape nextShape = null;

        // From axial: next axial, then the first coronal, then the first sagittal, then back to
        // the first axial.
        if (startDirection == 0) {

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

        } else if (startDirection == 1) {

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

        } else if (startDirection == 2) {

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

    public String getNiceImageTitle() {
        String name = getImageTitle(currentScreenVolume);
        // Caps the title at 25 characters plus an ellipsis. For example, a 30-character name
        // becomes 28 characters.
        if (name.length() > 25) {
            name = name.substring(0, 25) + "...";
        }
        return name;
    }

    public int getNumOverlays() {
        if (overlayManager != null) {
            return overlayManager.getNumInStack();
        } else {
            return 0;
        }
    }

    public int getOrientationCertainty() {
        return orientationCertainty;
    }

    @Override
    public Coordinate getOrigin() {
        return volume.getOrigin();
    }

    public MangoImage[] getOverlayImages() {
        return getOverlayMangoImages();
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    /**
     * Returns null, not an empty array, when there are no overlays. The file is null for an
     * overlay that has no URI. new File(URI) throws IllegalArgumentException for a URI that is not
     * an absolute file: URI.
     */
    public MangoImage[] getOverlayMangoImages() {
        MangoImage[] overlayMangos = null;
        int numOverlays = getNumOverlays();
        if (numOverlays > 0) {
            overlayMangos = new MangoImage[numOverlays];
            for (int ctr = 0; ctr < numOverlays; ctr++) {
                Volume currentVol = overlayManager.getOverlay(ctr).getVolume();
                final File file;

                URI uri = overlayManager.getOverlay(ctr).getURI();

                if (uri != null) {
                    file = new File(uri);
                } else {
                    file = null;
                }

                overlayMangos[ctr] = new MangoImage(
                        currentVol, currentVol.getImageDimensions(),
                        currentVol.getVoxelDimensions(),
                        currentVol.getImageType(), currentVol.getImageRange(),
                        currentVol.getImageDescription(),
                        currentVol.getFormatSpecificInfo(),
                        currentVol.getOrigin(), currentVol.getOriginNative(),
                        null, overlayManager.getOverlay(ctr),
                        file,
                        currentVol.getOrientationString());
            }
        }
        return overlayMangos;
    }

    /**
     * Skips empty overlay slots. Unlike getNumOverlays, this expects overlayManager to be set.
     */
    @Override
    public List<ImageVolume> getOverlays() {
        List<ImageVolume> overlays = new ArrayList<>();
        ScreenVolume[] screenVolumes = overlayManager.getAllOverlays();
        for (ScreenVolume screenVolume : screenVolumes) {
            if (screenVolume != null) {
                overlays.add(screenVolume.getImageVolume());
            }
        }
        return overlays;
    }

    public int getPanAmountX() {
        return this.panAmountX;
    }

    public int getPanAmountY() {
        return this.panAmountY;
    }

    public int getPanAmountZ() {
        return this.panAmountZ;
    }

    @Override
    public POIManager getPOIManager() {
        return poiManager;
    }

    /**
     * Converts p from main-slice coordinates to screen coordinates in place, so the caller's Point
     * is changed and returned.
     */
    public Point getPositionRelativeToMainSlice(Point p) {
        SwingUtilities.convertPointToScreen(p, mainImage);
        return p;
    }

    public ProgressBarListener getProgressBarListener() {
        return getToolBox();
    }

    public ProjectionFrame getProjection() {
        return projection;
    }

    public ProjectionManager getProjectionManager() {
        return projection.getProjectionView();
    }

    public MangoROI getROI() {
        return getMangoROI();
    }

    /**
     * Returns the index of the current ROI color, the same value as getROIColor.
     */
    @Override
    public int getRoiColor() {
        return roiManager.getCurrentROI();
    }

    @Deprecated
    public int getROIColor() {
        return roiManager.getCurrentROI();
    }

    public ROIInspectorTool getROICounts() {
        return roiInspector;
    }

    @Override
    public ROIData getRoiData() {
        return getMangoROI();
    }

    public File getROIGZIPFile() {
        return roiFileGZIP;
    }

    @Override
    public ROIManager getROIManager() {
        return roiManager;
    }

    public int getROIMode() {
        return ROIManager.ROI_TYPES.get(toolBox.getROIEditMode());
    }

    public int getROITool() {
        return getROIMode();
    }

    public int getROIToolSize() {
        // Rounds half up to an int. For example, size 3 with multiplier 1.5 gives 4.5 + .5 = 5.
        return (int) (mango.getROIToolSize() * mango.getRoiToolSizeMultiplier() + .5);
    }

    public ScreenSlice getSagittalScreenSlice() {
        return sagittalImage;
    }

    @Override
    public int getSagittalSliceNumber() {
        return sagittalImage.getCurrentSlice();
    }

    /**
     * Saves next to the loaded file when its parent directory still exists; otherwise uses the
     * last load directory.
     */
    public String getSaveDirectory() {
        File loadedFile = getLoadedFile();
        File dirFile = loadedFile.getParentFile();
        if (dirFile.exists()) {
            return dirFile.toString();
        } else {
            return mango.getLoadFileDirectory();
        }
    }

    /**
     * When the toolbox is in global mode, its shared display range overrides the base volume's own
     * range. The same applies to the min and max below.
     */
    public double getScreenRatio() {
        if (toolBox.isGlobal()) {
            return toolBox.getGlobalScreenRatio();
        } else {
            return baseScreenVolume.getScreenRatio();
        }
    }

    public ScreenSlice getScreenSlice(int direction) {
        if (direction == 0) {
            return getAxialScreenSlice();
        } else if (direction == 1) {
            return getCoronalScreenSlice();
        } else {
            return getSagittalScreenSlice();
        }
    }

    public double getScreenSliceMax() {
        if (toolBox.isGlobal()) {
            return toolBox.getScreenMax();
        } else {
            return baseScreenVolume.getScreenMax();
        }
    }

    public double getScreenSliceMin() {
        if (toolBox.isGlobal()) {
            return toolBox.getScreenMin();
        } else {
            return baseScreenVolume.getScreenMin();
        }
    }

    /**
     * Returns null for a direction outside 0..2, whereas getScreenSlice treats any other value as
     * sagittal.
     */
    public AffineTransform getScreenTransform(int dir) {
        if (dir == 0) {
            return axialImage.getFinalTransform();
        } else if (dir == 1) {
            return coronalImage.getFinalTransform();
        } else if (dir == 2) {
            return sagittalImage.getFinalTransform();
        } else {
            return null;
        }
    }

    public ScreenVolume getScreenVolume() {
        return getBaseScreenVolume();
    }

    @Override
    public String getScriptObjectName() {
        return recordableName;
    }

    public Object getScriptResult() {
        return scriptResult;
    }

    /**
     * Counts selected ROI voxels in the slice now on the main view. Ranges are inclusive, so each
     * axis spans 0..dim-1 and the slice axis is pinned to the current slice: Z for axial, Y for
     * coronal, X for sagittal.
     */
    public long getSelectedROIMaskInCurrentSlice() {

        int sliceStatsDirection = mainImage.getSliceDirection();
        int sliceStatsCurrentSlice = mainImage.getCurrentSlice();
        if (sliceStatsDirection == 0) {
            return roiManager.getSelectedMaskInRange(
                    0, volume.getXDim() - 1,
                    0, volume.getYDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice);
        } else if (sliceStatsDirection == 1) {
            return roiManager.getSelectedMaskInRange(
                    0, volume.getXDim() - 1,
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice,
                    0, volume.getZDim() - 1);
        } else {
            return roiManager.getSelectedMaskInRange(
                    sliceStatsCurrentSlice, sliceStatsCurrentSlice,
                    0, volume.getYDim() - 1,
                    0, volume.getZDim() - 1);
        }
    }

    /**
     * Each line manager is indexed by slices along its own normal axis, so the axial count runs
     * over Z, the coronal count over Y and the sagittal count over X.
     */
    public int getShapeCount(int colorIndex) {

        int count = 0;

        for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
            count += loiManagerAxial.getCount(ctr, colorIndex);
        }

        for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
            count += loiManagerCoronal.getCount(ctr, colorIndex);
        }

        for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
            count += loiManagerSagittal.getCount(ctr, colorIndex);
        }

        return count;

    }

    @Override
    public int getSliceDirection() {
        return mainImage.getSliceDirection();
    }

    @Override
    public int getSliceNumber() {
        return mainImage.getCurrentSlice();
    }

    /**
     * Uses the same orientation-string rule as getNativeSliceDirection to pick which view's slice
     * number to report.
     */
    public int getSliceNumberInSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        int sliceNum = 0;
        if (sliceDir == 'X') {
            sliceNum = sagittalImage.getCurrentSlice();
        } else if (sliceDir == 'Y') {
            sliceNum = coronalImage.getCurrentSlice();
        } else {
            sliceNum = axialImage.getCurrentSlice();
        }
        return sliceNum;
    }

    public Point getStartLocation() {
        return startLocation;
    }

    public Dimension getStartSize() {
        return startSize;
    }

    @Override
    public SurfaceManager getSurfaceManager() {
        return surfaceRender;
    }

    public SurfaceViewer getSurfaceRender() {
        return surfaceRender;
    }

    public SurfaceViewer getSurfaceRenderer() {
        return surfaceRender;
    }

    /**
     * Until the surface renderer is initialized, the base volume's dynamic screen minimum serves
     * as the threshold.
     */
    public double getSurfaceThreshold() {
        if (surfaceRender != null && surfaceRender.isInitialized()) {
            return surfaceRender.getThreshold();
        } else {
            return getScreenVolume().getDynamicScreenMin();
        }
    }

    @Override
    public File getTempDir() {
        return Platform.getTempDir();
    }

    public Timeseries getTimeseries() {
        return timeseries;
    }

    public Toolbox getToolBox() {
        return toolBox;
    }

    /**
     * Converts the LUT upper bound back to image units: value = LUT / screenRatio + screenMin. For
     * example, LUT 255, ratio 0.5 and min 100 give 610.
     */
    public double getToolboxMax() {
        return baseScreenVolume.getMaxLUT() / baseScreenVolume.getScreenRatio()
                + baseScreenVolume.getScreenMin();
    }

    /**
     * Same conversion as getToolboxMax, applied to the LUT lower bound.
     */
    public double getToolboxMin() {
        return baseScreenVolume.getMinLUT() / baseScreenVolume.getScreenRatio()
                + baseScreenVolume.getScreenMin();
    }

    public long getUsedROIs() {
        return roiManager.getBuffer().getUsed();
    }

    @Override
    public String getVersion() {
        return getMangoVersion();
    }

    public Container getViewerContainer() {
        return frame;
    }

    public ViewerFrame getViewerFrame() {
        return frame;
    }

    public Point getViewerLocation() {
        return frame.getLocation();
    }

    public Dimension getViewerSize() {
        return getPreferredSize();
    }

    public Volume getVolume() {
        return volume;
    }

    /**
     * Index 0 is the base volume; overlay n is at index n + 1.
     */
    public ImageVolume getVolume(int index) {
        if (index == 0) {
            return getBaseVolume();
        } else {
            return overlayManager.getOverlay(index - 1).getVolume();
        }
    }

    public double getVolumeDisplayAlpha(ImageVolume volume) {
        return findVolume(volume).getAlpha();
    }

    public String getVolumeDisplayColorTable(ImageVolume volume) {
        return findVolume(volume).getLookupTableManager().getName();
    }

    public double getVolumeDisplayRangeMax(ImageVolume volume) {
        return findVolume(volume).getScreenMax();
    }

    @Override
    public double getVolumeDisplayRangeMin(ImageVolume volume) {
        return findVolume(volume).getScreenMin();
    }

    /**
     * Inverse of getVolume(int). The base volume is matched by reference, and any other volume is
     * cast to Volume.
     */
    public int getVolumeIndex(ImageVolume volume) {
        if (volume == getBaseVolume()) {
            return 0;
        } else {
            return overlayManager.getIndex((Volume) volume) + 1;
        }
    }

    /**
     * getOverlays builds a fresh list, so inserting the base volume at index 0 leaves the overlay
     * manager untouched. The order matches getVolume(int) and getVolumeIndex.
     */
    @Override
    public List<ImageVolume> getVolumes() {
        List<ImageVolume> volumes = getOverlays();
        volumes.add(0, volume);
        return volumes;
    }

    public VoxelDimensions getVoxelDimensions() {
        return volume.getVoxelDimensions();
    }

    public int getXDim() {
        return volume.getXDim();
    }

    /**
     * In-plane width per direction: X for axial and coronal, Y for sagittal.
     */
    @Override
    public int getXDim(int sliceDirection) {
        if (sliceDirection == 0) {
            return getXDim();
        } else if (sliceDirection == 1) {
            return getXDim();
        } else {
            return getYDim();
        }
    }

    public double getXSize() {
        return volume.getXSize();
    }

    /**
     * Pixel size along the in-plane width, following the same axis choice as getXDim(int).
     */
    @Override
    public double getXSize(int sliceDirection) {
        if (sliceDirection == 0) {
            return getXSize();
        } else if (sliceDirection == 1) {
            return getXSize();
        } else {
            return getYSize();
        }
    }

    public int getYDim() {
        return volume.getYDim();
    }

    /**
     * In-plane height per direction: Y for axial, Z for coronal and sagittal.
     */
    @Override
    public int getYDim(int sliceDirection) {
        if (sliceDirection == 0) {
            return getYDim();
        } else if (sliceDirection == 1) {
            return getZDim();
        } else {
            return getZDim();
        }
    }

    public double getYSize() {
        return volume.getYSize();
    }

    /**
     * Pixel size along the in-plane height, following the same axis choice as getYDim(int).
     */
    @Override
    public double getYSize(int sliceDirection) {
        if (sliceDirection == 0) {
            return getYSize();
        } else if (sliceDirection == 1) {
            return getZSize();
        } else {
            return getZSize();
        }
    }

    public int getZDim() {
        return volume.getZDim();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public double getZoomFactorPrevious() {
        return zoomFactorPrevious;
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
     * Shows zoom as a percentage; a factor of 1.5 is formatted from 150.
     */
    public String getZoomString() {
        return FORMATTER.format(zoomFactor * 100);
    }

    public double getZSize() {
        return volume.getZSize();
    }

    public boolean hasActivePolyLine() {
        return mainImage.hasActivePolyLine();
    }

    public boolean hasOverlays() {
        return (overlayManager.getNumInStack() > 0);
    }

    /**
     * Only an overlay with more than one timepoint counts as a timeseries.
     */
    public boolean hasOverlayTimeseries() {
        ScreenVolume[] overlays = overlayManager.getAllOverlays();
        if (overlays != null) {
            for (ScreenVolume overlay : overlays) {
                if (overlay != null && overlay.getVolume().getNumTimepoints() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRedo() {
        return hasRedoPOI() || hasRedoLOI() || hasRedoROI();
    }

    public boolean hasSelected() {
        return hasSelectedPOIs() || hasSelectedLOIs() || hasSelectedROIs();
    }

    public boolean hasSelectedLOIs() {
        return loiManagerAxial.hasSelectedShapes()
                || loiManagerCoronal.hasSelectedShapes()
                || loiManagerSagittal.hasSelectedShapes();
    }

    public boolean hasSelectedPOIs() {
        return poiManager.hasSelected();
    }

    /**
     * In VOI mode, any ROI selection counts. Otherwise the selection must lie in the slice
     * currently shown on the main view.
     */
    public boolean hasSelectedROIs() {
        if (toolBox.isVOIMode() && roiManager.hasSelected()) {
            return true;
        } else if (!toolBox.isVOIMode() && hasSelectedROIInCurrentSlice()) {
            return roiManager.isSelectedSlice(
                    mainImage.getCurrentSlice(), mainImage.getSliceDirection());
        }

        return false;
    }

    public boolean hasTimeseries() {
        return volume.getNumTimepoints() > 1 || hasOverlayTimeseries();
    }

    public boolean hasUndo() {
        return hasUndoPOI() || hasUndoLOI() || hasUndoROI();
    }

}
