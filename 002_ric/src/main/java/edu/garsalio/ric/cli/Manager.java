package edu.garsalio.ric.cli;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.Webpage;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageImageImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageSurfaceImpl;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.stats.SeriesStatOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds one image set (a base volume, its overlays, ROIs, lines, points and surfaces) and answers
 * the viewer interfaces on its behalf. Index 0 of volumes is always treated as the base volume.
 */
public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser, ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {

    // PRIVATE VOLUME FIELDS
    private BufferedImage overlayMixer;
    private BufferedImage screenSlice;
    private BufferedImage screenSliceFiltered;  // To hold filtered data.
    private BufferedImage[] overlayScreenSlice;
    private BufferedImage[] overlayScreenSliceFiltered;
    private FilterBuffer filterBuffer;
    private Histogram histogram;

    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;

    private Object scriptResult;
    private POIManager poiManager;
    private ROIManager roiManager;
    private SurfaceBuildParameters surfaceParameters;

    private URI loadedURI;
    private boolean hasScreenData;
    private boolean showROI;
    private boolean usingTransform;
    /**
     * Default is 512. setCaptureSize applies no range check.
     */
    private int captureSize = Manager.DEFAULT_CAPTURE_SIZE;
    private int currentVolume;
    private int sliceDirection;
    private int[] overlayMixerData;
    private int[] rgbData;
    private int[][] overlayRGBData;

    private final Coordinate currentCoordinate;
    private final List<ScreenVolume> volumes;
    private final List<Shape> lines;
    private final List<Shape> points;
    private final List<Surface> surfaces;
    private final Map<ImageVolume, ClusterRejectionData> clusterDataMap;

    private transient ROIShape[] roi;

    // Constants
    public static final String TEXT_LOAD_ERROR = "Load Error";
    public static final String TEXT_PROBLEM_LOADING_ROI = "Problem loading ROI!\n";
    public static final int DEFAULT_CAPTURE_SIZE = 512;

    public void setCaptureSize(int captureSize) {
        this.captureSize = captureSize;
    }

    public Manager() {
        currentCoordinate = new Coordinate();
        volumes = new ArrayList<ScreenVolume>();
        surfaces = new ArrayList<Surface>();
        points = new ArrayList<Shape>();
        lines = new ArrayList<Shape>();
        clusterDataMap = new HashMap<ImageVolume, ClusterRejectionData>();

        showROI = true;
    }

    public void addMoreROIColors() {
        roiManager.increaseColors();
    }

    @Override
    public void addOverlay(String openLocation, boolean parametric) {
        try {
            // For a parametric overlay the same file is loaded twice. The first copy holds the
            // positive values and the second the negative values, and the order matters because
            // later code treats the second as the negative partner of the first.
            ScreenVolume positives = addNewVolume(new File(openLocation).toURI());

            if (parametric) {
                ScreenVolume negatives = addNewVolume(new File(openLocation).toURI());

                // The negative copy's display range is set to the positive copy's image range, so
                // both halves share one scale.
                negatives.setScreenMin(positives.getImageMin());
                negatives.setScreenMax(positives.getImageMax());
            }

        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        // Runs whether or not loading succeeded. Load errors are only logged, so the caller never
        // sees a failure.
        hasScreenData = false;
    }

    public void addOverlayOnto(VolumeManager manager, String colorTable) {
        // Throws ClassCastException if the target is any VolumeManager other than a Manager.
        Manager m = (Manager) manager;

        // Copies this manager's base volume into the target manager as a new volume.
        m.addNewVolume(getBaseVolume(), getLoadedURI());
    }

    @Deprecated
    public void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useKioskMode, boolean outputSingleFile) {
        createWebpage(saveLocation, title, useOverlays, useAtlas, false, useKioskMode, outputSingleFile);
    }

    public void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useSurfaces, boolean useKioskMode, boolean outputSingleFile) {
        // Throws if no volume is loaded, because the base volume must exist.
        WebpageImageImpl baseImage = new WebpageImageImpl(volumes.get(0));
        Vector<WebpageImageImpl> overlayImages = new Vector<WebpageImageImpl>();
        int numOverlays = getOverlays().size();
        if (numOverlays > 0) {
            // The overlay array keeps load order, and findParametricPartner searches the whole
            // array, so a positive overlay can find the negative copy loaded right after it.
            ScreenVolume[] overlays = getOverlayScreenVolumes().toArray(new ScreenVolume[numOverlays]);
            for (ScreenVolume overlay : overlays) {
                if (overlay != null) {
                    boolean parametric = overlay.isParametric();
                    boolean negative = overlay.isNegative();
                    //Don't add negatives of parametric overlays, they are paired with their positives
                    if (!parametric || !negative) {
                        ScreenVolume parametricPartner = Webpage.findParametricPartner(overlays, overlay);
                        WebpageImageImpl ip = new WebpageImageImpl(overlay, parametricPartner);
                        overlayImages.add(ip);
                    }
                }
            }
        }

        Vector<WebpageSurfaceImpl> surfacePanels = new Vector<WebpageSurfaceImpl>();
        int numSurfaces = getSurfaces().length;
        if (numSurfaces > 0) {
            for (Surface surface : getSurfaces()) {
                surfacePanels.add(new WebpageSurfaceImpl(surface));
            }
        }

        Webpage.doCreateWebpage(this, saveLocation, baseImage, overlayImages, surfacePanels, true, useOverlays, useSurfaces,
                isWorldMode(), false, true, true, !Context.getContext().isMultisliceMode(), useKioskMode,
                false, true, outputSingleFile, title, null, useAtlas, null, true, false, false, true, false, false);
    }

    /**
     * Gets the overlays' ScreenVolumes in the order the overlays were loaded
     * @return All volumes except the base volume
     */
    private List<ScreenVolume> getOverlayScreenVolumes() {
        // Returns a live view of volumes, not a copy. With no volumes loaded, subList(1, 0)
        // throws.
        return volumes.subList(1, volumes.size());
    }

    /**
     * Direction codes are 0 = axial (z), 1 = coronal (y), 2 = sagittal (x) and 3 = time series.
     * Returns true only if a step was taken. Positions stop at 0 and never wrap.
     */
    public boolean decrement(int direction) {
        boolean hasBaseImageTimeseries = getBaseVolume().getSeriesLength() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = !isCurrentVolumeOverlay();

        if (direction == 3) { // time series
            boolean didIncrement = false;
            // If the base image is current but has one time point, this falls through to the
            // overlay branch. Overlays still step in that case.
            if (baseImageIsCurrent && hasBaseImageTimeseries) {
                if ((didIncrement = getCurrentVolume().getCurrentSeriesPoint() > 0)) {
                    getBaseVolume().setCurrentSeriesPoint(getBaseVolume().getCurrentSeriesPoint() - 1);
                }
            } else if (hasOverlayTimeseries) {
                // The topmost overlay time series is stepped, then the other overlays are brought
                // into line with it.
                ImageVolume refTimeseries = findTopOverlayTimeseries();
                if ((didIncrement = refTimeseries.getCurrentSeriesPoint() > 0)) {
                    refTimeseries.setCurrentSeriesPoint(refTimeseries.getCurrentSeriesPoint() - 1);
                    reconcileOverlayTimeseries(refTimeseries);
                }
            }
            return didIncrement;
        }

        if (direction == 0) { // axial
            // Both the int and the double coordinate are set to the new whole value, so any
            // fractional position is dropped. For example, zInt 5 becomes 4, and zInt 0 returns
            // false with nothing changed.
            int oldValue = currentCoordinate.zInt;
            int newValue = oldValue - 1;
            if (newValue >= 0) {
                currentCoordinate.zInt = newValue;
                currentCoordinate.zDbl = newValue;
                return true;
            }
        } else if (direction == 1) { // coronal
            int oldValue = currentCoordinate.yInt;
            int newValue = oldValue - 1;
            if (newValue >= 0) {
                currentCoordinate.yInt = newValue;
                currentCoordinate.yDbl = newValue;
                return true;
            }
        } else if (direction == 2) { // sagittal
            int oldValue = currentCoordinate.xInt;
            int newValue = oldValue - 1;
            if (newValue >= 0) {
                currentCoordinate.xInt = newValue;
                currentCoordinate.xDbl = newValue;
                return true;
            }
        }
        return false;
    }

    public void deleteROI(ROI roi) {
        if (roi instanceof Mask) {
            if (isMultiSliceMode()) {
                // Each ROI color is one bit of a long mask. Color 3 gives 1 << 3 = 8, so color
                // indices must lie in 0..63. In multi-slice mode that color is cleared from the
                // whole volume.
                roiManager.clear(1l << roi.getColor(), true, true);
            } else {
                // Get the current slice
                int sliceDirection = getSliceDirection();
                Volume volume = (Volume) getBaseVolume();
                // Bounds start as the whole volume and collapse to the selected slice on the axis
                // of the current slice direction. Any other direction value leaves the whole
                // volume in the bounds.
                int xMin, xMax, yMin, yMax, zMin, zMax;
                xMin = yMin = zMin = 0;
                xMax = volume.getXDim();
                yMax = volume.getYDim();
                zMax = volume.getZDim();
                if (sliceDirection == 0) {
                    zMin = zMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 1) {
                    yMin = yMax = roiManager.getSelectedSlice(sliceDirection);
                } else if (sliceDirection == 2) {
                    xMin = xMax = roiManager.getSelectedSlice(sliceDirection);
                }
                // Now actually clear the slice
                roiManager.clear(xMin, xMax, yMin, yMax, zMin, zMax,
                        1l << roi.getColor(), true, true);
            }
        } else if (roi instanceof LOIShape) {
            // A line is looked for in the axial, then coronal, then sagittal manager. Only the
            // first manager that holds it removes it, and a line found in none is ignored.
            if (loiManagerAxial.containsLOI((LOIShape) roi)) {
                loiManagerAxial.removeLOI((LOIShape) roi, true);
            } else if (loiManagerCoronal.containsLOI((LOIShape) roi)) {
                loiManagerCoronal.removeLOI((LOIShape) roi, true);
            } else if (loiManagerSagittal.containsLOI((LOIShape) roi)) {
                loiManagerSagittal.removeLOI((LOIShape) roi, true);
            }
        } else if (roi instanceof POI) {
            poiManager.removePOI((POI) roi, true, true);
        }
    }

    @Override
    public void disposeVolumeManager() {
        // The manager is unregistered from the context before its state is dropped.
        Context.getContext().removeVolumeManager(this);
        clear();
    }

    /**
     * The managers are set to null, so methods that use them need the initialize calls to run
     * again. The final collections are emptied in place, because they cannot be reassigned.
     */
    private void clear() {
        filterBuffer = null;
        histogram = null;
        loiManagerAxial = null;
        loiManagerCoronal = null;
        loiManagerSagittal = null;
        poiManager = null;
        roiManager = null;
        surfaceParameters = null;
        loadedURI = null;

        volumes.clear();
        lines.clear();
        points.clear();
        surfaces.clear();
        clusterDataMap.clear();
    }

    public void exportTo(String saveLocation, String surfaceFormat, Surface surface, String options) {
        // The format is matched by plugin name. The first match is used and the loop stops. With
        // no match nothing is written and nothing is reported.
        Collection<SurfaceFormat> values = SurfaceReader.getLoadedFormats().values();
        Iterator<SurfaceFormat> it = values.iterator();
        while (it.hasNext()) {
            SurfaceFormat aFormat = it.next();
            String formatName = PluginManagerDialog.getPluginName(aFormat);
            if (surfaceFormat.equals(formatName)) {
                try {
                    // A fresh instance of the matching format class is made for each export, so
                    // options set here do not reach the shared loaded instance.
                    Class<?> aClass = Class.forName(aFormat.getClass().getName());
                    SurfaceFormat surfaceWriter = (SurfaceFormat) aClass.newInstance();

                    // The options panel is built from all surfaces before the option string is
                    // applied.
                    surfaceWriter.getOptionsPanel(surfaces.toArray(new Surface[surfaces.size()]), getShapeData(), this);
                    surfaceWriter.setOptions(options);

                    if (surfaceWriter != null) {
                        try {
                            // A null surface exports every surface. Otherwise only the given one
                            // is exported.
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),
                                    surface != null ? new Surface[]{surface}
                                    : surfaces.toArray(new Surface[surfaces.size()]),
                                    getShapeData(), this);
                        } catch (AbstractMethodError err) {
                            AppLogger.info("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
                            // Errors thrown by this second call are not caught here and reach the
                            // caller.
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),
                                    surface != null ? new Surface[]{surface}
                                    : surfaces.toArray(new Surface[surfaces.size()]),
                                    getShapeData(), this);
                        } catch (NoSuchMethodError err) {
                            AppLogger.info("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),
                                    surface != null ? new Surface[]{surface}
                                    : surfaces.toArray(new Surface[surfaces.size()]),
                                    getShapeData(), this);
                        }
                    }
                } catch (ClassNotFoundException ex) {
                    AppLogger.error(ex);
                } catch (InstantiationException ex) {
                    AppLogger.error(ex);
                } catch (IllegalAccessException ex) {
                    AppLogger.error(ex);
                } catch (SurfaceFormatException ex) {
                    AppLogger.error(ex);
                }
                break;
            }
        }
    }

    @Override
    public double[] getViewTransform() {
        // Always the default rotation, whatever the current view.
        return CollectionUtilities.arrayDoubles(SurfacePosition.DEFAULT_ROTATION);
    }

    public ImageVolume getVolume(int index) {
        return volumes.get(index).getImageVolume();
    }

    public double getVolumeDisplayAlpha(ImageVolume volume) {
        return findScreenVolume(volume).getAlpha();
    }

    public String getVolumeDisplayColorTable(ImageVolume volume) {
        return findScreenVolume(volume).getLookupTableManager().getName();
    }

    public double getVolumeDisplayRangeMax(ImageVolume volume) {
        return findScreenVolume(volume).getScreenMax();
    }

    @Override
    public double getVolumeDisplayRangeMin(ImageVolume volume) {
        return findScreenVolume(volume).getScreenMin();
    }

    public int getVolumeIndex(ImageVolume volume) {
        // Matches by identity (==), not equals. Returns -1 if the volume is not held.
        for (int ctr = 0; ctr < volumes.size(); ctr++) {
            if (volumes.get(ctr).getImageVolume() == volume) {
                return ctr;
            }
        }
        return -1;
    }

    /**
     * Returns null for a volume this manager does not hold, so the getVolumeDisplay methods then
     * throw NullPointerException.
     */
    private ScreenVolume findScreenVolume(ImageVolume volume) {
        for (int ctr = 0; ctr < volumes.size(); ctr++) {
            if (volumes.get(ctr).getImageVolume() == volume) {
                return volumes.get(ctr);
            }
        }
        return null;
    }

    @Override
    public List<ImageVolume> getVolumes() {
        // A new list each call, so changing it does not change the manager.
        List<ImageVolume> imageVols = new ArrayList<ImageVolume>();
        for (ScreenVolume screenVol : volumes) {
            imageVols.add(screenVol.getImageVolume());
        }
        return imageVols;
    }

    public int getXDim() {
        return getBaseVolume().getXDim();
    }

    @Override
    public void labelChanged() {
    }

    public void lineToShape(Shape fromShape, Shape toShape) {
    }

    @Override
    public void loadROI(String openLocation) {
        // The && chain stops at the first initializer that fails, and later managers are then not
        // initialized.
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            loadROI(new File(openLocation).toURI());
        }
    }

    /**
     * Loads an ROI from a URL, either as a Mango ROI or, when forceImport is set,
     * by importing it.
     * @param url
     * @param forceImport
     * @param forceWorld
     */
    public void loadROIURL(String url, boolean forceImport, boolean forceWorld) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            try {
                // The string must parse as a URL with a protocol, then as a URI. Failures are
                // logged and nothing is loaded.
                URI uri = (new URL(url)).toURI();
                if (forceImport) {
                    doImportROI(uri, forceWorld, false);
                } else {
                    doLoadMangoROI(uri);
                }
            } catch (URISyntaxException ex) {
                AppLogger.error(ex);
            } catch (MalformedURLException ex) {
                AppLogger.error(ex);
            }
        }
    }

    @Override
    public SurfaceManager loadSurface(String openLocation) {
        SurfaceReader sr = new SurfaceReader();
        SurfaceIOListener listener = new SurfaceIOListener() {

            @Override
            public void surfaceFileRead(boolean success, Surface[] surfaces, Vector<Shape> shapes, String message) {
                // Results are added whatever the success flag says.
                for (Surface surf : surfaces) {
                    Manager.this.surfaces.add(surf);
                }
                for (Shape shape : shapes) {
                    // Shapes with more than one point count as lines. Shapes with zero or one
                    // point count as points.
                    if (shape.getPoints().length > 1) {
                        lines.add(shape);
                    } else {
                        points.add(shape);
                    }
                }
            }

            @Override
            public void surfaceFileWritten(boolean success, File file, String message) {
            }
        };
        sr.doReadFile(new File(openLocation), this, listener, true, null);
        return this;
    }

    public List<Analysis> runSeriesROI(ROI roi) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager() && roi != null) {
            // One Analysis per time point of the current volume, from index 0 to length - 1.
            int numTimepoints = getCurrentVolume().getSeriesLength();
            for (int ctr = 0; ctr < numTimepoints; ctr++) {
                stats.add(roi.getStats(ctr));
            }
        }
        // The list is registered with the context even when it is empty, which happens when
        // initialization failed or roi is null.
        return Context.getContext().addAnalysis(stats);
    }

    public Analysis runSeriesStats() {
        Volume vol = (Volume) getCurrentVolume();
        SeriesStatOp op = new SeriesStatOp(this, vol);
        OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
        Analysis analysis = builder.runSynchronously();
        return Context.getContext().addAnalysis(analysis);
    }

    /**
     * @param onlySelectedPoints Flag indicating to only include selected points
     * @param onlySelectedLines Flag indicating to only include selected lines
     * @return A list of analyses resulting from analyzing the ROI
     */
    public List<Analysis> runSeriesStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<Analysis>();

        // Point and line results come first in the returned list, before the mask results.
        if (includePointsAndLines) {
            stats.addAll(runSeriesStatsROIPoints(onlySelectedPoints));
            stats.addAll(runSeriesStatsROILines(onlySelectedLines));
        }

        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            Volume vol = (Volume) getCurrentVolume();
            SeriesStatROIOp op = new SeriesStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
            Map<Long, Analysis> results = builder.runSynchronously();
            // Mask results follow the iteration order of the returned map.
            stats.addAll(new ArrayList(results.values()));
        }
        return Context.getContext().addAnalysis(stats);
    }

    public void runShrinkWrapROI(long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // The range from -Double.MAX_VALUE to Double.MAX_VALUE places no intensity limit, so
            // every voxel under the mask counts.
            roiManager.runShrinkWrap3D(-Double.MAX_VALUE, Double.MAX_VALUE, (Volume) getCurrentVolume(),
                    true, roiMask, roiOutputColorIndex,
                    false, roiManager.isUsing4dROI(), false);
        }
    }

    public void runShrinkWrapROIAllSlices(int sliceDirection, long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // Slice number -1 asks for every slice along the given direction.
            roiManager.shrinkWrap2D(-1, sliceDirection,
                    -Double.MAX_VALUE, Double.MAX_VALUE,
                    true, roiMask, roiOutputColorIndex,
                    false, roiManager.isUsing4dROI(), false, true);
        }
    }

    public void runShrinkWrapROISlice(int sliceDirection, int sliceNumber, long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            roiManager.shrinkWrap2D(sliceNumber, sliceDirection,
                    -Double.MAX_VALUE, Double.MAX_VALUE,
                    true, roiMask, roiOutputColorIndex,
                    false, roiManager.isUsing4dROI(), false, true);
        }
    }

    public Analysis runSliceStats(int sliceDirection, int sliceNumber) {
        Volume volume = (Volume) getCurrentVolume();
        SliceStatOp op = new SliceStatOp(this, volume);
        // Direction 0 fixes z, 1 fixes y and any other value fixes x. Bounds are inclusive. For
        // example, an axial slice 10 of a 256x256x128 volume gives x 0..255, y 0..255, z 10..10.
        if (sliceDirection == 0) {
            return Context.getContext().addAnalysis(op.process(new ImageBounds(0, volume.getXDim() - 1,
                    0, volume.getYDim() - 1, sliceNumber, sliceNumber)));
        } else if (sliceDirection == 1) {
            return Context.getContext().addAnalysis(op.process(new ImageBounds(0, volume.getXDim() - 1,
                    sliceNumber, sliceNumber, 0, volume.getZDim() - 1)));
        }
            return Context.getContext().addAnalysis(op.process(new ImageBounds(sliceNumber, sliceNumber,
                0, volume.getYDim() - 1, 0, volume.getZDim() - 1)));
    }
}
