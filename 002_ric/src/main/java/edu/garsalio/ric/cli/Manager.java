/*
 * Runs the image viewer's work without a window, for the command line and scripts: it loads
 * volumes, builds ROIs, lines, points and surfaces, runs statistics, and renders slices into
 * off-screen images. Volumes live in one ordered list of ScreenVolume, with the base at index 0
 * and overlays after it, so at least one volume must be added before nearly any other call. The
 * mask, line and point managers are built lazily from the base volume's dimensions by the
 * initialize helpers, which most commands call first. Statistics run synchronously and are handed
 * to Context.getContext().addAnalysis, whose return value goes back to the caller. Captures follow
 * a fixed order: initScreenData, then updateScreenSlice, then updateROIShape, then paintComponent.
 */
package edu.garsalio.ric.cli;

import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.MangoData;
import edu.garsalio.ric.mango.MangoImage;
import edu.garsalio.ric.mango.MangoROI;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.SliceListener;
import edu.garsalio.ric.mango.components.progressbar.ProgressBar;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.modal.PluginManagerDialog;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.dialogs.snapshot.Snapshot;
import edu.garsalio.ric.mango.dialogs.stats.AnalysisPointImpl;
import edu.garsalio.ric.mango.platform.Platform;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerprojection.operations.building.BuildProjectionParameters;
import edu.garsalio.ric.mango.viewerprojection.operations.building.ProjectionBuilder;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cine.CineSlice;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.dialogs.layout.Layout;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOperations;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.Webpage;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageImageImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.webpage.WebpageSurfaceImpl;
import edu.garsalio.ric.mango.viewerslice.operations.LineOps;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.screen.lut.LookupTableManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceBuildParameters;
import edu.garsalio.ric.mango.viewersurface.operations.building.SurfaceFactory;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceReader;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceArea;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.Metadata;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.ROIData;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.ShapesManager;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.display.ROIShape;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.FileUtilities;
import edu.garsalio.ric.utilities.StringUtilities;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormat;
import edu.garsalio.ric.visualization.surface.io.SurfaceFormatException;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Header;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageRange;
import edu.garsalio.ric.volume.ImageTransform;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Orientation;
import edu.garsalio.ric.volume.ReadableHeader;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.WritableHeader;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.calculation.CalcOp;
import edu.garsalio.ric.volume.operations.calculation.CalcSeriesOp;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterManager;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.filter.FilterRankSlice;
import edu.garsalio.ric.volume.operations.filter.FilterRankTime;
import edu.garsalio.ric.volume.operations.filter.FilterRankVolume;
import edu.garsalio.ric.volume.operations.histogram.AnalysisHistogramImpl;
import edu.garsalio.ric.volume.operations.histogram.HistogramOp;
import edu.garsalio.ric.volume.operations.histogram.HistogramROIOp;
import edu.garsalio.ric.volume.operations.range.Range;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatOp;
import edu.garsalio.ric.volume.operations.stats.SeriesStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.JFrame;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;


/**
 * Holds one image set (a base volume, its overlays, ROIs, lines, points and surfaces) and answers
 * the viewer interfaces on its behalf. Index 0 of volumes is always treated as the base volume.
 *
 * Single object that serves the command line as volume, surface, projection, ROI, line and point
 * manager at once. Viewer-only hooks such as setBackground, saveOverlays and
 * pauseScriptForUserInput do nothing here.
 *
 * Viewer interfaces implemented without a window. The volumes list holds the base volume at index
 * 0, with overlays after it in order. Methods that read the base volume or overlays rely on that
 * order.
 *
 * Headless implementation of the viewer interfaces. Volumes are held in display order, and the
 * first one added becomes the grayscale base.
 *
 * Renders slices into off-screen images for command-line capture; viewer-only operations only log
 * a warning.
 */
public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser, ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {

    // PRIVATE VOLUME FIELDS
    /**
     * The data for displaying the overlay slices in their native orientation.
     */
    private BufferedImage overlayMixer;
    // -------------------------------------
    // Private Fields
    // -------------------------------------
    /**
     * The data for displaying the image slice in its native orientation.
     */
    private BufferedImage screenSlice;
    /**
     * The data for displaying the filtered image slice in its native
     * orientation.
     */
    private BufferedImage screenSliceFiltered;  // To hold filtered data.
    /**
     * The data for displaying the overlay slices in their native
     * orientation.
     */
    private BufferedImage[] overlayScreenSlice;
    /**
     * The data for displaying the filtered overlay slices in their native
     * orientation.
     */
    private BufferedImage[] overlayScreenSliceFiltered;
    /**
     * Buffer for rendering filters
     */
    private FilterBuffer filterBuffer;
    /**
     * Result of the most recent runHistogram or runHistogramROI. Those methods return it unchanged
     * when they cannot create the managers because no volume is loaded.
     */
    private Histogram histogram;

    /**
     * The three line managers, one per slice direction, are created together by
     * initializeLineManagers and sized by the base volume's Z, Y and X dimensions. They stay null
     * until then, and clear sets them back to null.
     */
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;

    /**
     * Field for user to store a computation result, e.g., a list of region of
     * interest statistics.
     */
    private Object scriptResult;
    /**
     * Created by initializePointManager from the base volume's dimensions and voxel sizes. It is
     * null until a volume is loaded and some ROI command runs.
     */
    private POIManager poiManager;
    /**
     * Mask ROI manager, created lazily by initializeROIManager. Methods that call the initialize
     * helpers do nothing while it cannot be built. Methods that skip those helpers need it to
     * exist already.
     */
    private ROIManager roiManager;
    /**
     * Parameters of the last buildSurface call. getThreshold reads its threshold, so getThreshold
     * needs buildSurface to have run first.
     */
    private SurfaceBuildParameters surfaceParameters;

    /**
     * Location of the base volume. addNewVolume(URI) sets it for the first volume, and saveAs and
     * saveWithName replace it. save, reload, makeFilename and getManagerTitle read it.
     */
    private URI loadedURI;
    /**
     * Cleared whenever the set of overlays changes, so that the next initScreenData builds slice
     * images for the current overlay count.
     */
    private boolean hasScreenData;
    /**
     * Only decides whether paintComponent draws ROI, line and point shapes. The constructor starts
     * it as true.
     */
    private boolean showROI;
    /**
     * Set by transform, setTransformMode and volumeTransformLoaded. isVolumeUsingTransform
     * consults it only for the base volume; an overlay's own transform always counts.
     */
    private boolean usingTransform;
    /**
     * Side length in pixels of the square images made by getMainImage. getVideoImage uses half of
     * it. It must be positive, because BufferedImage rejects zero or negative sizes.
     */
    private int captureSize = Manager.DEFAULT_CAPTURE_SIZE;
    /**
     * Index into volumes, where 0 is the base volume.
     *
     * Index into volumes of the most recently added volume. addNewVolume sets it just before the
     * add.
     *
     * Holds an index, and is shadowed by the Volume locals of the same name in the statistics
     * methods.
     */
    private int currentVolume;
    /**
     * 0 axial, 1 coronal, and any other value sagittal, as read by getSliceNumber and
     * getLOIManagerMain.
     *
     * The direction of the current slice.
     */
    private int sliceDirection;
    /**
     * The data for displaying all the overlays in the native orientation.
     */
    private int[] overlayMixerData;
    /**
     * The data in a form for the AWT image libraries for the native unfiltered
     * orientation.
     */
    private int[] rgbData;
    /**
     * The pixel data of each overlay screen slice.
     */
    private int[][] overlayRGBData;

    /**
     * Current position in voxel indices. increment, decrement and setSliceNumber always write the
     * int and double field of an axis together so that both stay equal.
     */
    private final Coordinate currentCoordinate;
    /**
     * Display order of loaded volumes. Element 0 is the base, and the rest are overlays.
     *
     * volumes holds the base volume at index 0 and overlays after it; more than one entry means
     * overlays exist.
     */
    private final List<ScreenVolume> volumes;
    /**
     * Shapes with more than one point are kept here. Single-point shapes go to points. The surface
     * loaders and removeShape use the same split.
     */
    private final List<Shape> lines;
    private final List<Shape> points;
    /**
     * Element 0 is treated as the base surface by getBaseSurface, getAddedShapes, removeAll,
     * hideAll and measureAll.
     */
    private final List<Surface> surfaces;
    /**
     * Cluster labelling for each overlay, stored by runClusterAnalysis and read later by
     * runGenerateClusterROI. Running the analysis again on the same overlay replaces its entry.
     */
    private final Map<ImageVolume, ClusterRejectionData> clusterDataMap;

    /**
     * Mask outlines for the slice being captured, indexed by ROI colour. updateROIShape fills them
     * already in screen space, and drawShapes draws them.
     */
    private transient ROIShape[] roi;

    // Constants
    public static final String TEXT_LOAD_ERROR = "Load Error";
    public static final String TEXT_PROBLEM_LOADING_ROI = "Problem loading ROI!\n";
    /**
     * Initial value of captureSize, in pixels.
     */
    public static final int DEFAULT_CAPTURE_SIZE = 512;

    /**
     * Takes effect on the next capture. The images already allocated by initScreenData are
     * unaffected, because their size comes from the volume rather than from captureSize.
     */
    public void setCaptureSize(int captureSize) {
        this.captureSize = captureSize;
    }

    /**
     * Only the collections and the position are created here. Managers and screen buffers wait
     * until a volume is loaded and a command needs them.
     */
    public Manager() {
        // Left at its default here. addNewVolume(URI) centres it when the first volume is read.
        currentCoordinate = new Coordinate();
        volumes = new ArrayList<ScreenVolume>();
        surfaces = new ArrayList<Surface>();
        points = new ArrayList<Shape>();
        lines = new ArrayList<Shape>();
        clusterDataMap = new HashMap<ImageVolume, ClusterRejectionData>();

        showROI = true;
    }

    /**
     * Does not call initializeROIManager, so an ROI command must have created the manager before
     * this is called.
     */
    public void addMoreROIColors() {
        roiManager.increaseColors();
    }

    /**
     * Reads the file as a new overlay. When parametric is set, the same file is read a second time
     * as the next overlay, and that copy's screen range is set to the first copy's image minimum
     * and maximum. Read errors are logged and not rethrown.
     */
    @Override
    public void addOverlay(String openLocation, boolean parametric) {
        try {
            ScreenVolume positives = addNewVolume(new File(openLocation).toURI());

            if (parametric) {
                // The second read becomes the overlay right after positives in the display order,
                // because addNewVolume appends to the end of the list.
                ScreenVolume negatives = addNewVolume(new File(openLocation).toURI());

                negatives.setScreenMin(positives.getImageMin());
                negatives.setScreenMax(positives.getImageMax());
            }

        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }

        // Cleared even when loading failed, so the next capture reallocates its slice images for
        // however many overlays now exist.
        hasScreenData = false;
    }

    /**
     * Appends this manager's base volume to the other manager, giving it this manager's loaded
     * URI. The cast requires the argument to be a Manager. colorTable is not read; the target
     * picks a table through its own getNextLUTType.
     */
    public void addOverlayOnto(VolumeManager manager, String colorTable) {
        Manager m = (Manager) manager;

        m.addNewVolume(getBaseVolume(), getLoadedURI());
    }

    /**
     * Kept for older scripts. It forwards with surfaces excluded.
     */
    @Deprecated
    public void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useKioskMode, boolean outputSingleFile) {
        createWebpage(saveLocation, title, useOverlays, useAtlas, false, useKioskMode, outputSingleFile);
    }

    /**
     * Wraps the base volume and every overlay, then every surface, in webpage panels and passes
     * them to Webpage.doCreateWebpage. The negative half of a parametric pair is skipped, because
     * its partner is attached to the positive half's panel.
     */
    public void createWebpage(String saveLocation, String title, boolean useOverlays, boolean useAtlas, boolean useSurfaces, boolean useKioskMode, boolean outputSingleFile) {
        WebpageImageImpl baseImage = new WebpageImageImpl(volumes.get(0));
        Vector<WebpageImageImpl> overlayImages = new Vector<WebpageImageImpl>();
        int numOverlays = getOverlays().size();
        if (numOverlays > 0) {
            // Taken as an array so that findParametricPartner can search all overlays for the
            // partner of each one.
            ScreenVolume[] overlays = getOverlayScreenVolumes().toArray(new ScreenVolume[numOverlays]);
            for (ScreenVolume overlay : overlays) {
                if (overlay != null) {
                    boolean parametric = overlay.isParametric();
                    boolean negative = overlay.isNegative();
                    //Don't add negatives of parametric overlays, they are paired with their positives
                    if (!parametric || !negative) {
                        // The partner is passed to the panel's constructor, so a parametric
                        // overlay's positive and negative halves share one panel.
                        ScreenVolume parametricPartner = Webpage.findParametricPartner(overlays, overlay);
                        WebpageImageImpl ip = new WebpageImageImpl(overlay, parametricPartner);
                        overlayImages.add(ip);
                    }
                }
            }
        }

        Vector<WebpageSurfaceImpl> surfacePanels = new Vector<WebpageSurfaceImpl>();
        // getSurfaces copies the list into a new array on each call, so the loop below makes a
        // second copy.
        int numSurfaces = getSurfaces().length;
        if (numSurfaces > 0) {
            for (Surface surface : getSurfaces()) {
                surfacePanels.add(new WebpageSurfaceImpl(surface));
            }
        }

        // The boolean arguments are positional flags of Webpage.doCreateWebpage. Only the caller's
        // options, the world mode and the inverse of the multislice mode vary between calls.
        Webpage.doCreateWebpage(this, saveLocation, baseImage, overlayImages, surfacePanels, true, useOverlays, useSurfaces,
                isWorldMode(), false, true, true, !Context.getContext().isMultisliceMode(), useKioskMode,
                false, true, outputSingleFile, title, null, useAtlas, null, true, false, false, true, false, false);
    }

    /**
     * Gets the overlays' ScreenVolumes in the order the overlays were loaded
     * @return All volumes except the base volume
     */
    private List<ScreenVolume> getOverlayScreenVolumes() {
        // Returns a live view of volumes, not a copy. It needs the base volume to be present, and
        // structural changes to volumes invalidate a view taken earlier.
        return volumes.subList(1, volumes.size());
    }

    /**
     * Direction 3 steps one series point back. Directions 0, 1 and 2 step z, y or x down by one
     * voxel. Returns whether anything moved. For example, zInt 0 in direction 0 gives -1, so the
     * position is unchanged and the result is false.
     */
    public boolean decrement(int direction) {
        boolean hasBaseImageTimeseries = getBaseVolume().getSeriesLength() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        // The base volume counts as current only when currentVolume indexes it by identity.
        boolean baseImageIsCurrent = !isCurrentVolumeOverlay();

        if (direction == 3) { // time series
            boolean didIncrement = false;
            // The base volume is stepped directly when it is current and is a series.
            // getCurrentVolume is the base here, because baseImageIsCurrent is true.
            if (baseImageIsCurrent && hasBaseImageTimeseries) {
                if ((didIncrement = getCurrentVolume().getCurrentSeriesPoint() > 0)) {
                    getBaseVolume().setCurrentSeriesPoint(getBaseVolume().getCurrentSeriesPoint() - 1);
                }
            } else if (hasOverlayTimeseries) {
                ImageVolume refTimeseries = findTopOverlayTimeseries();
                // The step happens only above point 0. For example, from point 2 the overlay goes
                // to 1 and didIncrement is true.
                if ((didIncrement = refTimeseries.getCurrentSeriesPoint() > 0)) {
                    refTimeseries.setCurrentSeriesPoint(refTimeseries.getCurrentSeriesPoint() - 1);
                    reconcileOverlayTimeseries(refTimeseries);
                }
            }
            return didIncrement;
        }

        // Spatial steps stop at index 0 and write both the int and double fields, so
        // getSliceNumber and readers of the double field agree.
        if (direction == 0) { // axial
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
        // Also the result for any direction other than 0 to 3.
        return false;
    }

    /**
     * Removes an ROI by its kind. A mask clears its colour bit, in the whole volume in multislice
     * mode and otherwise only in the current slice. A line is removed from whichever direction
     * manager holds it. A point is removed from the point manager.
     */
    public void deleteROI(ROI roi) {
        if (roi instanceof Mask) {
            if (isMultiSliceMode()) {
                // The mask has one bit per ROI colour. For example, colour 3 gives 1L << 3, which
                // is 8.
                roiManager.clear(1l << roi.getColor(), true, true);
            } else {
                // Get the current slice
                int sliceDirection = getSliceDirection();
                Volume volume = (Volume) getBaseVolume();
                int xMin, xMax, yMin, yMax, zMin, zMax;
                xMin = yMin = zMin = 0;
                xMax = volume.getXDim();
                yMax = volume.getYDim();
                zMax = volume.getZDim();
                // Setting both min and max to the selected slice limits the clear to one plane.
                // The other two axes span the whole volume.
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
            // The managers are searched in axial, coronal, sagittal order, and the line is removed
            // from the first one that contains it.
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

    /**
     * Unregisters from the shared Context before dropping state. After this, calls that read the
     * base volume fail, because the volumes list is empty.
     */
    @Override
    public void disposeVolumeManager() {
        Context.getContext().removeVolumeManager(this);
        clear();
    }

    /**
     * The managers are set to null so that the initialize helpers rebuild them against the next
     * base volume. The screen buffers, currentVolume and the position are kept.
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

    /**
     * Finds the loaded surface format whose plugin name equals surfaceFormat and writes with a
     * fresh instance of its class. A null surface writes every held surface. When no name matches,
     * nothing is written and nothing is logged. Only the first match is used.
     */
    public void exportTo(String saveLocation, String surfaceFormat, Surface surface, String options) {
        Collection<SurfaceFormat> values = SurfaceReader.getLoadedFormats().values();
        Iterator<SurfaceFormat> it = values.iterator();
        while (it.hasNext()) {
            SurfaceFormat aFormat = it.next();
            String formatName = PluginManagerDialog.getPluginName(aFormat);
            if (surfaceFormat.equals(formatName)) {
                try {
                    // A new instance is created by reflection from the registered format's class,
                    // so the options set below do not change the registered object. The class
                    // needs an accessible no-argument constructor, or one of the exceptions below
                    // is logged.
                    Class<?> aClass = Class.forName(aFormat.getClass().getName());
                    SurfaceFormat surfaceWriter = (SurfaceFormat) aClass.newInstance();

                    // Asked for its options panel with all surfaces and shapes before the option
                    // string is applied. The returned panel is not used.
                    surfaceWriter.getOptionsPanel(surfaces.toArray(new Surface[surfaces.size()]), getShapeData(), this);
                    surfaceWriter.setOptions(options);

                    if (surfaceWriter != null) {
                        try {
                            // getShapeData can be null when there are no lines or points, and it
                            // is passed on as null.
                            surfaceWriter.writeSurfaceFile(new File(saveLocation),
                                    surface != null ? new Surface[]{surface}
                                    : surfaces.toArray(new Surface[surfaces.size()]),
                                    getShapeData(), this);
                        } catch (AbstractMethodError err) {
                            AppLogger.info("This plugin is missing required methods and should be updated. (" + err.getMessage() + ")");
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
                // Stops after the first format whose name matched, whether or not the write
                // succeeded.
                break;
            }
        }
    }

    /**
     * Always the default rotation, because there is no 3D view whose rotation could change.
     */
    @Override
    public double[] getViewTransform() {
        return CollectionUtilities.arrayDoubles(SurfacePosition.DEFAULT_ROTATION);
    }

    /**
     * Index as in the display order, where 0 is the base. An out-of-range index throws
     * IndexOutOfBoundsException from the list.
     */
    public ImageVolume getVolume(int index) {
        return volumes.get(index).getImageVolume();
    }

    /**
     * These display getters throw NullPointerException for a volume not held here, because
     * findScreenVolume then returns null.
     */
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

    /**
     * Matches by identity rather than equals. Returns -1 when the volume is not held.
     */
    public int getVolumeIndex(ImageVolume volume) {
        for (int ctr = 0; ctr < volumes.size(); ctr++) {
            if (volumes.get(ctr).getImageVolume() == volume) {
                return ctr;
            }
        }
        return -1;
    }

    /**
     * Identity lookup that returns null when the volume is not present. Callers that chain a call
     * onto the result therefore need the volume to be held here.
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
        List<ImageVolume> imageVols = new ArrayList<ImageVolume>();
        for (ScreenVolume screenVol : volumes) {
            imageVols.add(screenVol.getImageVolume());
        }
        return imageVols;
    }

    /**
     * Every unsuffixed dimension and size getter reads the base volume, never the current one.
     */
    public int getXDim() {
        return getBaseVolume().getXDim();
    }

    /**
     * Label changes need no redraw without a window.
     */
    @Override
    public void labelChanged() {
    }

    public void lineToShape(Shape fromShape, Shape toShape) {
    }

    /**
     * All three manager kinds are created first, because the loaders write into the mask, line and
     * point managers. Nothing happens while no volume is loaded.
     */
    @Override
    public void loadROI(String openLocation) {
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

    /**
     * Reads surfaces and shapes through a listener. The callback adds every surface and splits the
     * shapes into lines and points. The success flag and message are not checked.
     */
    @Override
    public SurfaceManager loadSurface(String openLocation) {
        SurfaceReader sr = new SurfaceReader();
        SurfaceIOListener listener = new SurfaceIOListener() {

            @Override
            public void surfaceFileRead(boolean success, Surface[] surfaces, Vector<Shape> shapes, String message) {
                for (Surface surf : surfaces) {
                    Manager.this.surfaces.add(surf);
                }
                for (Shape shape : shapes) {
                    // More than one point makes a line. A single point goes to points.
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
        // Returns this manager as the SurfaceManager once doReadFile returns.
        sr.doReadFile(new File(openLocation), this, listener, true, null);
        return this;
    }

    /**
     * Collects one statistic per series point of the current volume from the ROI itself. For
     * example, a series of 5 gives 5 analyses. A null ROI, or no volume, yields an empty list,
     * which is still passed to addAnalysis.
     */
    public List<Analysis> runSeriesROI(ROI roi) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager() && roi != null) {
            int numTimepoints = getCurrentVolume().getSeriesLength();
            for (int ctr = 0; ctr < numTimepoints; ctr++) {
                stats.add(roi.getStats(ctr));
            }
        }
        // The list that Context.addAnalysis returns is what the caller receives.
        return Context.getContext().addAnalysis(stats);
    }

    /**
     * Runs the series statistic over the current volume, not necessarily the base.
     */
    public Analysis runSeriesStats() {
        Volume vol = (Volume) getCurrentVolume();
        SeriesStatOp op = new SeriesStatOp(this, vol);
        OperationBuilder<Analysis> builder = new OperationBuilder<Analysis>(this, op);
        // runSynchronously hands back the result itself, so the analysis is complete before it is
        // registered.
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

        if (includePointsAndLines) {
            // The point helper walks only the lists of the current slice direction, while the line
            // helper walks all three directions.
            stats.addAll(runSeriesStatsROIPoints(onlySelectedPoints));
            stats.addAll(runSeriesStatsROILines(onlySelectedLines));
        }

        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            Volume vol = (Volume) getCurrentVolume();
            SeriesStatROIOp op = new SeriesStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<Map<Long, Analysis>>(this, op);
            Map<Long, Analysis> results = builder.runSynchronously();
            // The mask results follow the iteration order of the returned map.
            stats.addAll(new ArrayList(results.values()));
        }
        return Context.getContext().addAnalysis(stats);
    }

    /**
     * The threshold range spans all doubles, so voxel intensity does not limit the result. roiMask
     * selects the source colours, and roiOutputColorIndex receives the wrapped ROI.
     */
    public void runShrinkWrapROI(long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            roiManager.runShrinkWrap3D(-Double.MAX_VALUE, Double.MAX_VALUE, (Volume) getCurrentVolume(),
                    true, roiMask, roiOutputColorIndex,
                    false, roiManager.isUsing4dROI(), false);
        }
    }

    public void runShrinkWrapROIAllSlices(int sliceDirection, long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // -1 goes in the slice position where the single-slice variant passes a slice number.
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

    /**
     * Statistics for one plane of the current volume. The bounds fix one axis to sliceNumber and
     * span the others. For example, direction 1 and slice 10 on a 64×64×30 volume gives x 0–63, y
     * 10–10, z 0–29. Any direction other than 0 or 1 is treated as sagittal.
     */
    public Analysis runSliceStats(int sliceDirection, int sliceNumber) {
        Volume volume = (Volume) getCurrentVolume();
        SliceStatOp op = new SliceStatOp(this, volume);
        if (sliceDirection == 0) {
            // Bounds come from the current volume here, while runSliceStatsROI uses the base
            // volume's dimensions.
            return Context.getContext().addAnalysis(op.process(new ImageBounds(0, volume.getXDim() - 1,
                    0, volume.getYDim() - 1, sliceNumber, sliceNumber), sliceNumber, sliceDirection));
        } else if (sliceDirection == 1) {
            return Context.getContext().addAnalysis(op.process(new ImageBounds(0, volume.getXDim() - 1,
                    sliceNumber, sliceNumber, 0, volume.getZDim() - 1), sliceNumber, sliceDirection));
        }
            return Context.getContext().addAnalysis(op.process(new ImageBounds(sliceNumber, sliceNumber,
                0, volume.getYDim() - 1, 0, volume.getZDim() - 1), sliceNumber, sliceDirection));
    }

    

    /**
     * Optional point and line results for the given slice come first, then one mask result for
     * each colour in roiMask, all registered together.
     */
    public List<Analysis> runSliceStatsROI(int sliceStatsDirection, 
            int sliceStatsCurrentSlice, long roiMask, 
            boolean includePointsAndLines, 
            boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<>();
        if (includePointsAndLines) {
            stats.addAll(runSliceStatsROIPoints(sliceStatsDirection, 
                    sliceStatsCurrentSlice, onlySelectedPoints));
            stats.addAll(runSliceStatsROILines(sliceStatsDirection, 
                    sliceStatsCurrentSlice, onlySelectedLines));
        }
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            Volume vol = (Volume) getCurrentVolume();
            Volume volBase = (Volume) getBaseVolume();
            Map<Long, Analysis> results = null;
            // The op reads the current volume, but the bounds below are built from the base
            // volume's dimensions.
            SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            // direction 0 fixes Z (axial), 1 fixes Y (coronal), otherwise X (sagittal)
            if (sliceStatsDirection == 0) {
                // Note that the order here is direction, then slice, which is the reverse of
                // SliceStatOp.process.
                results = op.process(new ImageBounds(0, volBase.getXDim() - 1, 0, volBase.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice), sliceStatsDirection, sliceStatsCurrentSlice);
            } else if (sliceStatsDirection == 1) {
                results = op.process(new ImageBounds(0, volBase.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volBase.getZDim() - 1), sliceStatsDirection, sliceStatsCurrentSlice);
            } else {
                results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volBase.getYDim() - 1, 0, volBase.getZDim() - 1), sliceStatsDirection, sliceStatsCurrentSlice);
            }

            stats.addAll(new ArrayList(results.values()));
        }
        return Context.getContext().addAnalysis(stats);
    }
    
    /**
     * Only lines are smoothed. Masks and points are ignored, and a line held by no manager is left
     * unchanged.
     */
    public void runSmooth(ROI roi) {
        if(roi instanceof LOIShape){
            LOIShape loi = (LOIShape)roi;
            if(loiManagerAxial.containsLOI(loi)){
                loiManagerAxial.smoothLine(loi);
            }
            else if(loiManagerCoronal.containsLOI(loi)){
                loiManagerCoronal.smoothLine(loi);
            }
            else if(loiManagerSagittal.containsLOI(loi)){
                loiManagerSagittal.smoothLine(loi);
            }
        }
    }
    
    /**
     * The ROI is measured at the current volume's current series point.
     */
    public Analysis runStat(ROI roi) {
        return Context.getContext().addAnalysis(roi.getStats(getCurrentVolume().getCurrentSeriesPoint()));
    }
    
    /**
     * The surface must be a CompositeSurface, or the cast throws. The area is computed on this
     * thread, and only the visible-surface statistic is returned.
     */
    public List<Analysis> runSurfaceAreaStats(Surface surface) {
        SurfaceArea sa = new SurfaceArea(this, (CompositeSurface)surface, null, null);
        sa.calculateSurfaceAreaSync(null);
        List<Analysis> list = new ArrayList<>();
        list.add(sa.getVisibleSurfaceStat());
        return Context.getContext().addAnalysis(list);
    }
    
    /**
     * Same pattern as runSurfaceAreaStats, with the volume enclosed by the surface.
     */
    public List<Analysis> runSurfaceVolumeStats(Surface surface) {
        SurfaceVolume sa = new SurfaceVolume(this, (CompositeSurface)surface, null, null);
        sa.calculateSurfaceVolumeSync(null);
        List<Analysis> list = new ArrayList<>();
        list.add(sa.getVisibleSurfaceStat());
        return Context.getContext().addAnalysis(list);
    }

    /**
     * Builds a convex-hull ROI from every voxel at or above the threshold, with no upper limit.
     * With percentMax, the threshold is a percentage of the series maximum. For example, a maximum
     * of 2000 and a threshold of 25 give 500.
     */
    @Override
    public void runThresholdToConvexHullROI(double threshold, boolean percentMax, 
            boolean excludeZero, boolean isSeries, 
            boolean isDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                // Recomputes the range over all series points first, so that imageMax reflects
                // every timepoint before the percentage is applied.
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            roiManager.runConvexHull(threshMin, Double.MAX_VALUE, excludeZero, false, 0, 0, 
                    false, isSeries, isDynamicThreshold);
        }
    }
    
    public void runThresholdToConvexHullROISlice(double threshold, int sliceDirection, 
            int sliceNum, boolean percentMax, boolean excludeZero,
            boolean isSeries, boolean isDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            roiManager.runConvexHullROI(sliceNum, sliceDirection, threshMin, Double.MAX_VALUE,
                    excludeZero, false, 0, 0, false, isSeries, isDynamicThreshold);
        }
    }

    /**
     * Thresholds the current volume into the current ROI colour, with percentMax handled as in
     * runThresholdToConvexHullROI. Returns the manager's result, or false while no volume is
     * loaded.
     */
    @Override
    public boolean runThresholdToROI(double threshold, boolean percentMax, boolean excludeZero, 
            boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            // The ROI buffer is switched to series or single-volume form before thresholding, so
            // that it matches makeSeriesROI.
            roiManager.updateROIBufferSeries(makeSeriesROI);
            return roiManager.runThresholdROI(threshMin, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
        }
        return false;
    }
     /**
      * Same as runThresholdToROI, restricted to one slice in the given direction.
      */
     public boolean runThresholdToROISlice(double threshold, int sliceDirection, int sliceNumber,
            boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            roiManager.updateROIBufferSeries(makeSeriesROI);
            return roiManager.runThresholdROI(sliceNumber, sliceDirection, threshMin, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
        }
        return false;
    }
    
    /**
     * The source is the currently selected ROI colours and the output is the current ROI colour.
     * The threshold is converted from a percentage as in the other threshold methods.
     */
    @Override
    public boolean runThresholdToShrinkWrapROI(double threshold,
            boolean percentMax, boolean excludeZero,
            boolean isSeries, boolean isDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            
            return roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, (Volume)getCurrentVolume(), false,
                    roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(),
                    excludeZero, isSeries, isDynamicThreshold);
        }
        return false;
    }
    
    /**
     * All slices of one direction: -1 takes the place of a slice number, as in
     * runShrinkWrapROIAllSlices.
     */
    @Override
    public boolean runThresholdToShrinkWrapROIAllSlices(double threshold,
            int sliceDirection,
            boolean percentMax, boolean excludeZero,
            boolean isSeries, boolean isDynamicThreshold) {
        
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }

            return roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE,
                    false, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(),
                    excludeZero, isSeries, isDynamicThreshold, true);
        }
        return false;
    }
    
    /**
     * Same as runThresholdToShrinkWrapROIAllSlices, but for the one slice given.
     */
    public boolean runThresholdToShrinkWrapROISlice(double threshold, int sliceDirection, 
            int sliceNumber, boolean percentMax, boolean excludeZero,
            boolean isSeries, boolean isDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            return roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, false, 
                    roiManager.getBuffer().getSelected(),roiManager.getCurrentROI(), 
                    excludeZero, isSeries, isDynamicThreshold, true);
        }
        return false;
    }
    
    /**
     * Runs whole-volume statistics over the current volume's current data on this thread.
     */
    public Analysis runVolumeStats() {
        Volume vol = (Volume) getCurrentVolume();
        VolumeStatOp op = new VolumeStatOp(this, vol);
        OperationBuilder<Analysis> builder = new OperationBuilder<>(
                this, op);
        Analysis analysis = builder.runSynchronously();
        return Context.getContext().addAnalysis(analysis);
    }
    
    /**
     * Selects everything in the managers that already exist. The null checks are needed because
     * this does not create the managers.
     */
    public void selectAll() {
        if (poiManager != null) {
            poiManager.selectAll();
        }
        
        if (loiManagerAxial != null) {
            loiManagerAxial.selectAll();
        }
        if (loiManagerCoronal != null) {
            loiManagerCoronal.selectAll();
        }
        if (loiManagerSagittal != null) {
            loiManagerSagittal.selectAll();
        }

        if (roiManager != null) {
            roiManager.selectAll();
        }
    }
    
    /**
     * The point and line helpers register their own results through addAnalysis. The mask results
     * are registered here, so the combined list is returned without another registration.
     */
    public List<Analysis> runVolumeStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            if (includePointsAndLines) {
                stats.addAll(runVolumeStatsROIPoints(onlySelectedPoints));
                stats.addAll(runVolumeStatsROILines(onlySelectedLines));
            }
            Volume vol = (Volume) getCurrentVolume();
            VolumeStatROIOp op = new VolumeStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<>(this, op);
            Map<Long, Analysis> results = builder.runSynchronously();
            stats.addAll(Context.getContext().addAnalysis(new ArrayList(results.values())));
        }
        return stats;
    }
    
    /**
     * Walks every slice of every direction, following each slice's chain of lines through getNext,
     * and measures each line on the current volume at the base volume's current timepoint.
     * onlySelected skips lines that are not selected.
     */
    public List<Analysis> runVolumeStatsROILines(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<>();
        Volume volume = (Volume) getBaseVolume();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // hasShapes skips slices that hold no lines, so the chain walk runs only where lines
            // exist.
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                if (loiManagerAxial.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            // A new op is built for every line. Each op reads the current volume
                            // together with the mask buffer.
                            final LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            }
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                if (loiManagerCoronal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            final LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 1, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            }
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                if (loiManagerSagittal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            final LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 2, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            }
        }
        return Context.getContext().addAnalysis(stats);
    }
    
    /**
     * Walks only the axial point lists, slice by slice along z. Each point is measured on the
     * current volume at that volume's current timepoint.
     */
    public List<Analysis> runVolumeStatsROIPoints(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<>();
        if (initializePointManager()) {
            Volume volume = (Volume) getBaseVolume();
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                    if (!onlySelected || poi.isSelected()) {
                        Volume vol = (Volume) getCurrentVolume();
                        final PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, vol.getCurrentTimepoint());
                        stats.add(result);
                    }
                }
            }
        }
        return Context.getContext().addAnalysis(stats);
    }
    
    /**
     * Writes only the base volume back to loadedURI, and does nothing when no location is known.
     * Overlays are never written. Errors are logged.
     */
    public void save() {
        if (loadedURI != null) {
            Volume volume = (Volume) getBaseVolume();
            try {
                volume.writeFiles(new File(loadedURI), true);
            } catch (VolumeIOException ex) {
                AppLogger.error(ex);
            } catch (InvalidHeaderException ex) {
                AppLogger.error(ex);
            }
        }
    }
    
    /**
     * Writes the base volume with the given type, bounds, spacing and orientation, then reloads it
     * from the new location. The bit depth is numBytes × 8, for example 2 bytes gives 16 bits.
     * Interpolation 0, 1 or 2 sets exactly one of the three flags; any other value sets none.
     */
    public void saveAs(String saveLocation, String headerFormat,
            int datatype, int numBytes,
            boolean littleEndian, boolean compress,
            int xMin, int xMax,
            int yMin, int yMax,
            int zMin, int zMax,
            int tMin, int tMax,
            double xSize, double ySize,
            double zSize, double tSize,
            String orientation,
            boolean applyTransform, boolean applyOverlay,
            boolean overlayThreshold, boolean overlayMix,
            int interpolation, boolean applyDataScales,
            boolean fitPrecision, boolean maintainZero) {
        Volume volume = (Volume) getBaseVolume();
        // Both options depend on an up-to-date image range, so the range is refreshed first.
        if (fitPrecision || overlayThreshold) {
            volume.updateMaxMin(volume.findRangeSeries());
        }
        try {
            // Set before writing so that reload rereads from the new file. It stays changed even
            // when the write throws.
            loadedURI = new File(saveLocation).toURI();
            ImageBounds ib = new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
            ib.setRangeT(tMin, tMax);
            ImageType it = new ImageType(numBytes, datatype, numBytes * 8, littleEndian);
            it.setCompressionType(compress ? 1 : 0);
            // With applyOverlay, the current screen volume is passed as the overlay. Its screen
            // minimum is always passed as the overlay threshold value.
            volume.writeFilesAs(new File(saveLocation), it, applyTransform ? 1 : 0,
                    orientation, volume.getOrigin(), true, headerFormat, applyDataScales, isWorldMode(), applyOverlay ? 
                    getCurrentScreenVolume() : null, true, 0,
                    interpolation == 0, interpolation == 1, interpolation == 2,
                    overlayThreshold, getCurrentScreenVolume().getScreenMin(), overlayMix,
                    fitPrecision, maintainZero, ib, xSize, ySize, zSize, tSize, true);
            // Reached only when the write did not throw.
            reload();
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
    }
    
    /**
     * Always writes in the Mango surface format. A null surface writes all surfaces, and lines and
     * points are included only on request.
     */
    public void saveAs(String saveLocation, Surface surface, boolean includeLinesAndPoints) {
        final MangoFormat mangoFormat = new MangoFormat();
        mangoFormat.writeSurfaceFile(new File(saveLocation), (surface != null) ? 
                new Surface[] {surface} : surfaces.toArray(new Surface[surfaces.size()]), 
                includeLinesAndPoints ? getShapeData() : null, this);
    }
    
    /**
     * Overlays have no save path at the command line.
     */
    public void saveOverlays() {}
    
    /**
     * -1 goes where saveSingleROI passes an index, so the whole mask buffer is saved.
     */
    @Override
    public void saveROI(String saveLocation) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            roiManager.doSaveROI(new File(saveLocation), -1);
        }
    }
    
    public void saveSingleROI(String saveLocation, int index) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            roiManager.doSaveROI(new File(saveLocation), index);
        }
    }
    
    /**
     * Outside multislice mode, a mask is selected or deselected only in the current slice. Lines
     * and points change their own state directly.
     */
    public void select(ROI roi, boolean select) {
        if (roi instanceof Mask) {
            int index = roi.getColor();
            if (isMultiSliceMode()) {
                roiManager.setSelectedState(index, select);
            } else {
                roiManager.setSelectedState(index, getSliceNumber(), getSliceDirection(), select);
            }
        } else if (roi instanceof LOIShape) {
            LOIShape line = (LOIShape)roi;
            line.setSelectedState(select);
        } else if (roi instanceof POI) {
            POI poi = (POI)roi;
            poi.setSelectedState(select);
        }
    }
    
    /**
     * There is no background to paint without a window.
     */
    public void setBackground(int rgb) {
    }
    
    /**
     * Kept for older scripts. It applies to the base volume only.
     */
    @Deprecated
    public void setCoordinateSpace(int index) {
        setOrientationOption(getBaseVolume(), index);
    }
    
    /**
     * The held coordinate is final, so it is updated in place rather than replaced.
     */
    public void setCurrentPosition(Coordinate coord) {
        currentCoordinate.setValues(coord);
    }
    
    /**
     * Out-of-range values are ignored. When the current volume is an overlay, the other series
     * overlays follow: in world mode they get the timeframe times the timepoint, otherwise the
     * same index. The base volume does not move in that case.
     */
    public void setCurrentSeriesPoint(int val) {
        final Volume volume = (Volume) getCurrentVolume();
        if (val >= 0 && val < volume.getNumTimepoints()) {
            volume.setCurrentTimepoint(val);
            if (getBaseVolume() != volume) {
                if (isWorldMode()) {
                    for (ImageVolume overlay : getOverlays()) {
                        if (overlay.getSeriesLength() > 1) {
                            ((Volume) overlay).setCurrentTimepoint(volume.getTimeframe() * volume.getCurrentTimepoint());
                        }
                    }
                } else {
                    for (ImageVolume overlay : getOverlays()) {
                        if (overlay.getSeriesLength() > 1) {
                            overlay.setCurrentSeriesPoint(val);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Not checked against the list. A bad index makes getCurrentVolume and the statistics methods
     * throw later.
     */
    public void setCurrentVolumeIndex(int index) {
        this.currentVolume = index;
    }
    
    /**
     * Menu options belong to the window, so the request is only logged.
     */
    public void selectMenuOption(String name) {
        AppLogger.warn("selectMenuOption(\"" + name + "\") is not supported at the command-line");
    }

    /**
     * Measures the area and volume of every surface except the base, and the length of every line.
     * Points are not measured.
     */
    public List<Analysis> measureAll() {
        final List<Analysis> list = new ArrayList<>();
        for (Surface surface : surfaces) {
            if (!surface.isBaseSurface()) {
                list.addAll(runSurfaceAreaStats(surface));
                list.addAll(runSurfaceVolumeStats(surface));
            }
        }
        for (Shape line : lines) {
            list.add(measureLine(line));
        }
        // The surface results were already registered by their helpers and pass through
        // addAnalysis again here together with the line results.
        return Context.getContext().addAnalysis(list);
    }

    public void pauseScriptForUserInput() {}
    
    
    /**
     * ImageOperationTreeNode.makeReplacements rewrites the expression inside the buffer and
     * returns the parsed values. Those values are appended to valueList, and the rewritten text is
     * returned. managerList is not read.
     */
    public String prepareImageOperationTreeNode(String input, 
            List<VolumeManager> managerList, VolumeManager originatingManager, 
            List<Double> valueList) {
        StringBuffer sb = new StringBuffer(input);
        double[] parsedValues = ImageOperationTreeNode.makeReplacements(sb, 
                originatingManager);
        for(double value : parsedValues){
            valueList.add(value);
        }
        return sb.toString();
    }

    /**
     * Scripts run from the command line are not recorded.
     */
    public void recordPluginAction(String pluginName, String... args) {}

	@Override
	/* Make a filename based on the loaded URI, alongside the file or on the desktop */
	public String makeFilename(String ext) {
		URI uri = getLoadedURI();
		File outputFile = null;
		int index = 1;

		do {
			//Set optional numbering suffix
			String suffix = "";
			// The first attempt has no suffix, and the numbering starts at 2.
			if (index > 1){
				suffix = String.valueOf(index);
			}

			//If filesystem, place alongside original file
			if(FileUtilities.uriIsFile(uri)){
				// File(URI) needs an absolute file URI, which uriIsFile is relied on to ensure
				// here.
				File file = new File(uri);
				if(StringUtils.isBlank(ext)){
					//Without an extension, the containing directory is the result
					return file.getParentFile().toString();
				}
				else {
					File dir = file.getParentFile();
					String filename = FileUtilities.removeExtension(file.getName());
					filename += suffix;
					filename += ext;
					outputFile = new File(dir, filename);
				}
			}
			//Otherwise (such as an HTTP server) place it on the desktop
			else {
				// Non-file locations, such as web addresses, fall back to the platform's desktop
				// directory.
				File dir = Platform.getDesktopDir();
				String filename = FileUtilities.removeExtension(FileUtilities.getName(uri));
				filename += suffix;
				filename += ext;
				outputFile = new File(dir, filename);
			}
			// Incremented before the exists test, so the next pass uses the next number.
			index++;

			//Continue looping until no identically-named file found
		} while(outputFile.exists() || outputFile.isDirectory());

		return outputFile.toString();
	}

	@Override
	public int getXDim(int sliceDirection) {
		// Width of a slice image: axial and coronal slices are X wide, and sagittal slices are Y
		// wide. getYDim(int) gives the matching height, so a coronal slice of a 256×256×60 volume
		// is 256×60.
		if(sliceDirection == 0) {
			return getXDim();
		}
		else if(sliceDirection == 1) {
			return getXDim();
		}
		else {
			return getYDim();
		}
	}
	public double getXSize() {

		return getBaseVolume().getXSize();
	}
	@Override
	public double getXSize(int sliceDirection) {
		// Pixel spacing across a slice image, following the same axis choice as getXDim(int).
		if(sliceDirection == 0) {
			return getXSize();
		}
		else if(sliceDirection == 1) {
			return getXSize();
		}
		else {
			return getYSize();
		}
	}

	public void captureLayout(String saveLocation, int rows, int columns, int startSlice, int skipSlices, boolean series, boolean useLabels, boolean useColorBars, boolean useText, String title, String footnote) {
		// The layout tool renders through this manager's Capturable methods.
		Layout layout = new Layout(Context.getContext(), this, true);
		layout.setParametersAndSave(saveLocation, rows, columns, startSlice, skipSlices, series, useLabels, useColorBars, useText, title, footnote);
	}

	public void captureSnapshot(String location) {

		// The snapshot uses this manager's Capturable methods.
		Snapshot.takeSnapshot(location, this);
	}

	public void captureVideoStart(String saveLocation, int videoFormat, int videoQuality, int fps, boolean animate) {
		// Only animated recording is supported. It records on its own, so captureVideoStop has
		// nothing to stop.
		if(animate) {
			CineSlice.startSilentFreeRecording(this, fps, videoQuality, videoFormat, new File(saveLocation), animate);
		}
		else {
			AppLogger.warn("Free-form video recording is not supported at the command-line");
		}
	}

	public void captureVideoStop() {
		//Do nothing
	}

	public void continueScript() {
		//If called from the command line, do nothing
	}

	/**
	 * The URL string becomes the overlay's URI. The screen data is reset even when loading failed.
	 */
	public void addOverlayURL(String url) {
		try {
			addNewVolume(new URL(url).toURI());
		}
		catch(InvalidHeaderException ex) {
			AppLogger.error(ex);
		}
		catch(IOException ex) {
			AppLogger.error(ex);
		}
		catch(URISyntaxException ex) {
			AppLogger.error(ex);
		}
		hasScreenData = false;
	}

	/**
	 * Builds a surface from the logical combination of the given overlays, using parameters based
	 * on the base volume, on this thread. The surface is returned and not added to surfaces by
	 * this method.
	 */
	public Surface addShapeFromLogical(List<ImageVolume> overlays, String name, int rgb, double logicalThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(getBaseVolume());

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) logicalThreshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Create logical
		Logical logical = new Logical(null);
		for(ImageVolume vol : overlays) {
			logical.addOverlay((Volume) vol);
		}

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		return factory.createLogicalSurface(null, logical, name, new Color(rgb));
	}

	public Surface addShapeFromOverlay(ImageVolume overlay, String name, int rgb, double threshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(overlay);

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) threshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		return factory.createOverlaySurface(null, (Volume) overlay, name, new Color(rgb));
	}

	/**
	 * Uses roiManager directly without the initialize helpers, so an ROI must already exist.
	 */
	public Surface addShapeFromROI(int roiColorIndex, String name, int rgb, double roiThreshold, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		SurfaceBuildParameters params = new SurfaceBuildParameters(getBaseVolume());

		params.setUseImageSmoothing(imageSmoothing);
		params.setUseSurfaceSmoothing(surfaceSmoothing);
		params.setSmoothingKernel(kernelSize);
		params.setSurfaceSmoothingIterations(iterations);
		params.setThreshold((float) roiThreshold);
		params.setUseNegative(maximum);
		params.setSmoothingWidth((float) width);
		params.setResX((float) resX);
		params.setResY((float) resY);
		params.setResZ((float) resZ);
		params.setFeatureError((float) pointError);
		params.setFeatureAngle((float) featureAngle);
		params.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(params, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		return factory.createROISurface(null, roiManager, roiColorIndex, name, new Color(rgb));
	}

	public List<Surface> addShapesFromFile(String openLocation) {

		//Read shapes from file
		SurfaceReader sr = new SurfaceReader();
		Vector<Shape> shapes = new Vector<Shape>();
		// The reader returns the surfaces and fills shapes, instead of reporting through a
		// listener as loadSurface does.
		Surface[] surfaces = sr.doReadFile(new File(openLocation), this, null, false, shapes);

		//Add all resulting surfaces to this Manager
		for(Surface surface : surfaces) {
			this.surfaces.add(surface);
		}

		//Add all resulting points/lines to this Manager
		for(Shape shape : shapes) {
			if(shape.getPoints().length > 1) {
				lines.add(shape);
			}
			else {
				points.add(shape);
			}
		}
		// A fixed-size list backed by the returned array.
		return Arrays.asList(surfaces);
	}

	@Override
	public void associatePluginWindow(String title, JFrame window) {

		//If called from the command line, do nothing
	}

	/**
	 * Projects the base data along the given plane with the given axis of rotation. The builder
	 * receives this manager and does its work inside project. Returns this manager as the
	 * ProjectionManager.
	 */
	public ProjectionManager buildProjection(int rankType, int sliceDirection, double resX, double resY, double resZ, int rotationAxis, int projectionQuality) {

		BuildProjectionParameters bpp = new BuildProjectionParameters();
		bpp.axisOfRotation = rotationAxis;
		bpp.planeOfProjection = sliceDirection;
		bpp.smoothness = projectionQuality;
		bpp.resX = (float) resX;
		bpp.resY = (float) resY;
		bpp.resZ = (float) resZ;
		bpp.rankType = rankType;

		ProjectionBuilder pb = new ProjectionBuilder(this, bpp);
		pb.project(null, null, true);
		return this;
	}

	/**
	 * Builds an isosurface of the base volume and appends it to surfaces, keeping its parameters
	 * for getThreshold. With percentMax, the threshold is a share of the base image maximum. For
	 * example, 40 with a maximum of 1000 gives 400. The range is not recomputed first.
	 */
	public SurfaceManager buildSurface(double threshold, boolean percentMax, boolean shrinkWrap, boolean maximum, boolean imageSmoothing, double width, int kernelSize, double resX, double resY, double resZ, boolean surfaceSmoothing, double pointError, double featureAngle, int iterations) {

		//Parameters
		surfaceParameters = new SurfaceBuildParameters(getBaseVolume());

		surfaceParameters.setUseImageSmoothing(imageSmoothing);
		surfaceParameters.setUseSurfaceSmoothing(surfaceSmoothing);
		surfaceParameters.setSmoothingKernel(kernelSize);
		surfaceParameters.setSurfaceSmoothingIterations(iterations);
		surfaceParameters.setThreshold(percentMax ? (float) (threshold / 100.0 * ((Volume) getBaseVolume()).getImageMax()) : (float) threshold);
		surfaceParameters.setUseNegative(maximum);
		surfaceParameters.setSmoothingWidth((float) width);
		surfaceParameters.setResX((float) resX);
		surfaceParameters.setResY((float) resY);
		surfaceParameters.setResZ((float) resZ);
		surfaceParameters.setFeatureError((float) pointError);
		surfaceParameters.setFeatureAngle((float) featureAngle);
		surfaceParameters.setUseShrinkWrap(shrinkWrap);

		//Do surface creation
		SurfaceFactory factory = new SurfaceFactory(surfaceParameters, (Volume) getBaseVolume());
		factory.setSameThread(true);
		factory.setViewer(this);
		Surface surf = factory.createSurface(null);
		surfaces.add(surf);

		//Return
		return this;
	}

	@Override
	public Point findGoodPluginWindowLocation(Dimension dimension) {
		// There are no windows to place, so the origin is always returned.
		return new Point(0,0);
	}

	public void flipOrientation(ImageVolume volume, int sliceDirection) {

		// Direction 0 flips superior and inferior, 1 anterior and posterior, and 2 left and right.
		// Other values leave the volume as it is.
		Volume vol = (Volume) volume;
		if(sliceDirection == 0) {
			vol.flipSI();
		}
		else if(sliceDirection == 1) {
			vol.flipAP();
		}
		else if(sliceDirection == 2) {
			vol.flipLR();
		}
	}

	public List<Surface> getAddedShapes() {

		// A live view of every surface after the base. It needs at least one surface to be
		// present.
		return surfaces.subList(1, surfaces.size());
	}

	public List<Shape> getAllPointsAndLines() {

		// Points come before lines here, while getShapeData lists lines first.
		List<Shape> list = new ArrayList<>();
		list.addAll(points);
		list.addAll(lines);
		return list;
	}

	@Override
	public int getAxialSliceNumber() {

		return currentCoordinate.zInt;
	}

	public Surface getBaseSurface() {

		// Throws when no surface has been built or loaded.
		return surfaces.get(0);
	}

	@Override
	public ImageVolume getBaseVolume() {

		// Throws IndexOutOfBoundsException while no volume is loaded. Every base-volume reader in
		// this class depends on this.
		return volumes.get(0).getImageVolume();
	}

	@Override
	public int getCoronalSliceNumber() {

		return currentCoordinate.yInt;
	}

	@Override
	public Coordinate getCurrentPosition() {
		try {
			// A clone is returned so that callers cannot move the held position through it.
			// Returns null if cloning is refused.
			return (Coordinate) currentCoordinate.clone();
		}
		catch(CloneNotSupportedException ex) {
			AppLogger.error(ex);
			return null;
		}
	}

	@Override
	public Coordinate getCurrentWorldPosition() {

		Volume volume = (Volume) getBaseVolume();
		Coordinate coorReturn = new Coordinate();
		Coordinate originImage = volume.getOrigin();
		// Index to millimetres relative to the origin, with y and z negated. For example, origin
		// (128,128,30), index (130,120,30) and sizes 1,1,2 give (2, 8, 0).
		coorReturn.setValues((currentCoordinate.xInt-originImage.xInt)*volume.getXSize(),
				(originImage.yInt-currentCoordinate.yInt)*volume.getYSize(),
				(originImage.zInt-currentCoordinate.zInt)*volume.getZSize());
		return coorReturn;
	}

	@Override
	public ImageVolume getCurrentVolume() {

		// Follows currentVolume, which addNewVolume moves to each volume it adds.
		return volumes.get(currentVolume).getImageVolume();
	}

	private ScreenVolume getCurrentScreenVolume() {
		return volumes.get(currentVolume);
	}

	@Override
	public JFrame getFrame() {
		// No window exists at the command line.
		return null;
	}

	public Histogram getHistogramAnalysis() {

		return histogram;
	}

	@Override
	public List<Shape> getLines() {

		return lines;
	}

	@Override
	public URI getLoadedURI() {

		return loadedURI;
	}

	@Override
	public URI getLoadedURI(ImageVolume volume) {

		ScreenVolume screenVol = findScreenVolume(volume);
		if(screenVol != null) {
			return screenVol.getURI();
		}
		return null;
	}

	@Override
	public LOIManager getLOIManagerAxial() {

		return loiManagerAxial;
	}

	@Override
	public LOIManager getLOIManagerCoronal() {

		return loiManagerCoronal;
	}

	/**
	 * Picks the line manager for the current slice direction. Any value other than 0 or 1 selects
	 * sagittal.
	 */
	public LOIManager getLOIManagerMain() {
		int sliceDirection = getSliceDirection();
		if(sliceDirection == 0){
			return loiManagerAxial;
		}
		else if(sliceDirection == 1) {
			return loiManagerCoronal;
		}
		else {
			return loiManagerSagittal;
		}
	}
	@Override
	public LOIManager getLOIManagerSagittal() {

		return loiManagerSagittal;
	}

	@Override
	@Deprecated
	public MangoData getMangoData() {

		// Built fresh on each call from the base image, the overlay images, all screen volumes and
		// the ROI data.
		return new MangoData(getBaseMangoImage(), getOverlayMangoImages(), volumes.toArray(new ScreenVolume[volumes.size()]), getRoiData());
	}

	public MangoImage[] getOverlayMangoImages(){

		// Null when there are no overlays, rather than an empty array. Overlays are taken from
		// display indexes 1 onward, and the slot for index i is i - 1.
		MangoImage[] overlayMangos = null;
		int numOverlays = getOverlays().size();
		if(numOverlays > 0) {
			overlayMangos = new MangoImage[numOverlays];
			//Overlays follow the base volume in the volume list
			for(int ctr = 1; ctr <= numOverlays; ctr++) {
				Volume currentVol = volumes.get(ctr).getVolume();
				File file = null;
				URI uri = volumes.get(ctr).getURI();
				if(uri != null) {
					// File(URI) accepts only absolute file URIs. Other URIs are turned into a path
					// from their string form.
					file = FileUtilities.uriIsFile(uri) && uri.isAbsolute() ? new File(uri) : new File(uri.toString());
				}
				// Overlays get null index transforms, while getBaseMangoImage supplies one for the
				// base.
				overlayMangos[ctr - 1] = new MangoImage(currentVol, currentVol.getImageDimensions(),
						currentVol.getVoxelDimensions(), currentVol.getImageType(),
						currentVol.getImageRange(), currentVol.getImageDescription(),
						currentVol.getFormatSpecificInfo(), currentVol.getOrigin(),
						currentVol.getOriginNative(), null, volumes.get(ctr),
						file,currentVol.getOrientationString());
			}
		}
		return overlayMangos;

	}
	@Override
	public String getMangoVersion() {

		return Mango.getVersionString();
	}

	@Override
	public Coordinate getOrigin() {
		return getBaseVolume().getOrigin();
	}

	@Override
	public String toString() {
		Volume volume = (Volume) getBaseVolume();
		String name = volume.getTitle();
		// Prefers the volume's own title. Otherwise the name is derived from the loaded file name.
		if(StringUtils.isBlank(name)) {
			name = StringUtilities.makeNiceImageName(FileUtilities.getName(getLoadedURI()));
		}
		return name;
	}

	@Override
	public List<ImageVolume> getOverlays() {
		// Builds a new list from display index 1 onward, so it is empty when only the base is
		// loaded.
		List<ImageVolume> imageVols = new ArrayList<>();
		for(int ctr = 1; ctr < volumes.size(); ctr++) {
			imageVols.add(volumes.get(ctr).getImageVolume());
		}
		return imageVols;
	}

	@Override
	public POIManager getPOIManager() {

		return poiManager;
	}

	@Override
	public List<Shape> getPoints() {

		return points;
	}

	public ProjectionManager getProjectionManager() {
		return this;
	}

	@Override
	public int getRoiColor() {
		// -1 means no volume was loaded, so no ROI manager exists.
		if(initializeROIManager() && initializeLineManagers() && initializePointManager()) {
			return roiManager.getCurrentROI();
		}
		return -1;
	}

	@Override
	public ROIData getRoiData() {
		// The results of the initialize helpers are ignored. With no volume loaded, null managers
		// go into the MangoROI.
		initializeROIManager();
		initializeLineManagers();
		initializePointManager();
		return new MangoROI(roiManager, new ShapesManager[]{loiManagerAxial, loiManagerCoronal, loiManagerSagittal}, null, poiManager, null);
	}

	@Override
	public ROIManager getROIManager() {

		return roiManager;
	}

	@Override
	public int getSagittalSliceNumber() {

		return currentCoordinate.xInt;
	}

	@Override
	public String getScriptObjectName() {

		// The first registered manager gets the default script name, and later ones get it with
		// their position. For example, index 1 gives the default name followed by 2, and an
		// unregistered manager, at index -1, gets it followed by 0.
		int index = Context.getContext().getAllVolumeManagers().indexOf(this);
		if(index == 0) {
			return ScriptManager.DEFAULT_VOLMAN_MANAGER;
		}
		else {
			return ScriptManager.DEFAULT_VOLMAN_MANAGER + (index + 1);
		}
	}

	public Shape[] getShapeData() {

		// Null rather than an empty array when there are no lines or points. The writers that
		// receive it get null in that case.
		List<Shape> list = new ArrayList<>();
		list.addAll(lines);
		list.addAll(points);

		Shape[] shapeData = null;
		if(list.size() > 0) {
			shapeData = list.toArray(new Shape[list.size()]);
		}
		return shapeData;
	}

	@Override
	public int getSliceDirection() {

		return sliceDirection;
	}

	@Override
	public int getSliceNumber() {

		// Reads the axis fixed by the slice direction. Any value other than 0 or 1 reads x.
		if(sliceDirection == 0) {
			return currentCoordinate.zInt;
		}
		else if(sliceDirection == 1) {
			return currentCoordinate.yInt;
		}
		else {
			return currentCoordinate.xInt;
		}
	}

	@Override
	public SurfaceManager getSurfaceManager() {

		return this;
	}

	@Override
	public Surface[] getSurfaces() {
		return surfaces.toArray(new Surface[surfaces.size()]);
	}

	@Override
	public File getTempDir() {
		return Platform.getTempDir();
	}

	@Override
	public float getThreshold() {

		// Throws NullPointerException until buildSurface has stored parameters.
		return surfaceParameters.getThreshold();
	}

	public int getYDim() {

		return getBaseVolume().getYDim();
	}
	@Override
	public int getYDim(int sliceDirection) {
		// Height of a slice image: Y for axial slices, Z for coronal and sagittal slices.
		if(sliceDirection == 0) {
			return getYDim();
		}
		else if(sliceDirection == 1) {
			return getZDim();
		}
		else {
			return getZDim();
		}
	}

	public double getYSize() {

		return getBaseVolume().getYSize();
	}

	@Override
	public double getYSize(int sliceDirection) {
		// Pixel spacing along a slice image's height, following getYDim(int).
		if(sliceDirection == 0) {
			return getYSize();
		}
		else if(sliceDirection == 1) {
			return getZSize();
		}
		else {
			return getZSize();
		}
	}

	public double getSliceSize(int sliceDirection) {
		// Spacing between slices, which is the axis the direction fixes: Z for axial, Y for
		// coronal, and X otherwise. updateScreenSlice uses it to reach a slice's position in
		// millimetres.
		if(sliceDirection == 0) {
			return getZSize();
		}
		else if(sliceDirection == 1) {
			return getYSize();
		}
		else {
			return getXSize();
		}
	}
	public int getSliceDim(int sliceDirection) {
		// Number of slices along the fixed axis, following the same choice as getSliceSize.
		if(sliceDirection == 0) {
			return getZDim();
		}
		else if(sliceDirection == 1) {
			return getYDim();
		}
		else {
			return getXDim();
		}
	}

	public int getZDim() {

		return getBaseVolume().getZDim();
	}

	public double getZSize() {

		return getBaseVolume().getZSize();
	}

	/**
	 * There is no view to move to the shape.
	 */
	public void goToShape(Shape shape) {

		//Do nothing
	}

	/**
	 * The base surface is never hidden. Lines and points toggle visibility, which is the inverse
	 * of hidden.
	 */
	public void hideAll(boolean hidden) {

		for(Surface surface : surfaces) {
			if(!surface.isBaseSurface()) {
				surface.setHidden(hidden);
			}
		}
		for(Shape shape : lines) {
			shape.setVisible(!hidden);
		}
		for(Shape shape : points) {
			shape.setVisible(!hidden);
		}
	}

    /**
     * Mirrors decrement. Series steps stop at the last point, and spatial steps stop one below the
     * base volume's dimension on that axis. For example, zInt 59 in a 60-slice volume returns
     * false.
     */
    public boolean increment(int direction) {
        boolean hasBaseImageTimeseries = getBaseVolume().getSeriesLength() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = !isCurrentVolumeOverlay();

        // direction 3 steps through the series; 0, 1 and 2 step along z, y and x

        if (direction == 3) {
            boolean didIncrement = false;
            if (baseImageIsCurrent && hasBaseImageTimeseries) {
                // Uses the current volume, which is the base here because baseImageIsCurrent is
                // true.
                if (didIncrement = getCurrentVolume().getCurrentSeriesPoint() < getCurrentVolume().getSeriesLength() - 1) {
                    getBaseVolume().setCurrentSeriesPoint(getBaseVolume().getCurrentSeriesPoint() + 1);
                }
            } else {
                if (hasOverlayTimeseries) {
                    ImageVolume refTimeseries = findTopOverlayTimeseries();
                    // findTopOverlayTimeseries can return null. In that case nothing moves and the
                    // result is false.
                    if (refTimeseries != null && (didIncrement = refTimeseries.getCurrentSeriesPoint() < refTimeseries.getSeriesLength() - 1)) {
                        refTimeseries.setCurrentSeriesPoint(refTimeseries.getCurrentSeriesPoint() + 1);
                        reconcileOverlayTimeseries(refTimeseries);
                    }
                }
            }
            return didIncrement;
        } 
        else if (direction == 0) {
            int oldValue = currentCoordinate.zInt;
            int newValue = oldValue + 1;

            // Bounds come from the base volume, even when an overlay of another size is current.
            if (newValue < getBaseVolume().getZDim()) {
                currentCoordinate.zInt = newValue;
                currentCoordinate.zDbl = newValue;
                return true;
            }
        } 
        else if (direction == 1) {
            int oldValue = currentCoordinate.yInt;
            int newValue = oldValue + 1;

            if (newValue < getBaseVolume().getYDim()) {
                currentCoordinate.yInt = newValue;
                currentCoordinate.yDbl = newValue;
                return true;
            }
        } 
        else if (direction == 2) {
            int oldValue = currentCoordinate.xInt;
            int newValue = oldValue + 1;

            if (newValue < getBaseVolume().getXDim()) {
                currentCoordinate.xInt = newValue;
                currentCoordinate.xDbl = newValue;
                return true;
            }
        } 

        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    public boolean isCurrentVolumeOverlay() {
        // Compared by identity, so the base counts as current only when currentVolume indexes it.
        return getCurrentVolume() != getBaseVolume();
    }
    
    public boolean isCurrentVolumeUsingTransform() {
        // True when the current volume carries a non-identity transform. updateScreenSlice uses
        // this for every overlay.
        return !((Volume) getCurrentVolume()).isIdentityTransform();
    }

    @Override
    public boolean isMultiSliceMode() {
        return Context.getContext().isMultisliceMode();
    }
    
    @Override
    public boolean isShowingROI() {
        return showROI;
    }
    
    public boolean isVolumeDisplayHidden(ImageVolume volume) {
        return findScreenVolume(volume).isHidden();
    }
    
    @Override
    public boolean isVolumeDisplayNegative(ImageVolume volume) {
        return findScreenVolume(volume).isNegative();
    }
    
    @Override
    public boolean isVolumeOverlay(ImageVolume volume) {
        // Any volume that is not the base by identity counts as an overlay, even one not held
        // here.
        return volume != getBaseVolume();
    }

    @Override
    public boolean isVolumeUsingTransform(ImageVolume volume) {
        // the base image's transform only counts while usingTransform is set
        if (isVolumeOverlay(volume)) {
            return !((Volume)volume).isIdentityTransform();
        } else {
            return !((Volume)volume).isIdentityTransform() && usingTransform;
        }
    }

    /**
     * Drops the base volume's data and rereads header, data and labels from loadedURI, then
     * registers this manager again as the volume's user and listener. The filter buffer is dropped
     * so that prepareFilter builds a new one against the reread data. Read errors are logged, and
     * the range steps still run.
     */
    public void reload() {
        Volume volume = (Volume) getBaseVolume();

        filterBuffer = null;
        volume.clear(true);
        volume.preload();
        volume.setUser(this);
        volume.addListener(this);
        volume.setLabelListener(this);

        try {
            volume.readHeader(loadedURI);
            volume.doReadFiles();
            volume.readLabelData();
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
        }

        // An empty or inverted stored range, for example a minimum and maximum both 0, is replaced
        // by one computed over the whole series.
        if (volume.getImageMax() <= volume.getImageMin()) {
            volume.updateMaxMin(volume.findRangeSeries());
        }
        volume.updateDisplayRangeToImageRange();
        volumeReloaded(true);
    }

    public void removeAll() {
        // Keeps only the base surface. It throws when there are no surfaces at all.
        Surface surface = surfaces.get(0);
        surfaces.clear();
        surfaces.add(surface);
    }

    public void removeShape(Shape shape) {
        // Uses the same point-count split as the loaders, so that each shape is removed from the
        // list it was added to.
        if (shape.getPoints().length > 1) {
            lines.remove(shape);
        } else {
            points.remove(shape);
        }
    }

    public void removeSurface(Surface surface) {
        surfaces.remove(surface);
    }

    public void removeOverlay(ImageVolume volume) {
        // Found by identity. When no entry matches, nothing is removed. currentVolume is not
        // changed here.
        ScreenVolume vs = null;
        for (ScreenVolume screenVol : volumes) {
            if (screenVol.getImageVolume() == volume) {
                vs = screenVol;
                break;
            }
        }

        volumes.remove(vs);
        hasScreenData = false;
    }

    public void removeAllOverlays() {
        // Everything after the base is dropped, and the screen data is rebuilt at the next
        // capture.
        ScreenVolume vol = volumes.get(0);
        volumes.clear();
        volumes.add(vol);
        hasScreenData = false;
    }

    /**
     * Converts the size in millimetres to voxels along each axis of the base volume. For example,
     * 10 mm with spacing 2, 2, 3 gives 5, 5 and 3, since 3.33 rounds down. The sphere flag is
     * passed as the pair (!sphere, sphere).
     */
    public void runAddROI(Coordinate coor, double size, boolean sphere) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            Volume volume = (Volume) getBaseVolume();
            int sizeX = (int) Math.round(size / volume.getXSize());
            int sizeY = (int) Math.round(size / volume.getYSize());
            int sizeZ = (int) Math.round(size / volume.getZSize());

            roiManager.runAddShape(coor, sizeX, sizeY, sizeZ, size, !sphere, sphere);
        }
    }

    /**
     * Same conversion as runAddROI, for a 2D shape in one slice direction, with the circle flag
     * passed as (!circle, circle).
     */
    public void runAddROISlice(int sliceDirection, Coordinate coor, double size, boolean circle) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            Volume volume = (Volume) getBaseVolume();
            int sizeX = (int) Math.round(size / volume.getXSize());
            int sizeY = (int) Math.round(size / volume.getYSize());
            int sizeZ = (int) Math.round(size / volume.getZSize());

            roiManager.addShape2D(coor, sliceDirection, sizeX, sizeY, sizeZ, size, !circle, circle);
        }
    }

    /**
     * One result per slice along the direction, for the current volume.
     */
    public List<Analysis> runAllSliceStats(int sliceDirection) {
        SliceStatOp op = new SliceStatOp(this, (Volume) getCurrentVolume());
        return Context.getContext().addAnalysis(op.calculateAllSliceStatsSync(sliceDirection, null));
    }

    /**
     * The point and line helpers do not register their results, so everything is registered here
     * in one call: points, then lines, then masks.
     */
    public List<Analysis> runAllSliceStatsROI(int sliceDirection, long roiMask, boolean includeLinesAndPoints,
                                              boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (includeLinesAndPoints) {
            stats.addAll(runAllSliceStatsROIPoints(sliceDirection, onlySelectedPoints));
            stats.addAll(runAllSliceStatsROILines(sliceDirection, onlySelectedLines));
        }

        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            SliceStatROIOp op = new SliceStatROIOp(this, (Volume) getCurrentVolume(), roiManager.getBuffer(), roiMask, roiManager);
            stats.addAll(op.calculateAllSliceStatsSync(sliceDirection, null));
        }

        return Context.getContext().addAnalysis(stats);
    }

    /**
     * One result per series point of the current volume.
     */
    public List<Analysis> runAllVolumeStats() {
        VolumeStatOp op = new VolumeStatOp(this, (Volume) getCurrentVolume());
        return Context.getContext().addAnalysis(op.calculateAllVolumesStatsSync(null));
    }

    /**
     * As runAllSliceStatsROI, but per volume of the series. The helpers loop over every timepoint.
     */
    public List<Analysis> runAllVolumeStatsROI(long roiMask, boolean includePointsAndLines,
                                               boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (includePointsAndLines) {
            stats.addAll(runAllVolumeStatsROIPoints(onlySelectedPoints));
            stats.addAll(runAllVolumeStatsROILines(onlySelectedLines));
        }

        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            VolumeStatROIOp op = new VolumeStatROIOp(this, (Volume) getCurrentVolume(), roiManager.getBuffer(), roiMask, roiManager);
            stats.addAll(op.calculateAllVolumesStatsSync(null));
        }
        return Context.getContext().addAnalysis(stats);
    }

    /**
     * Morphological close on the colours in roiMask, across the whole volume, with the given
     * kernel.
     */
    public void runCloseROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runClose3D(kernel, roiMask);
        }
    }

    /**
     * Close restricted to one slice in the given direction.
     */
    public void runCloseROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runClose2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    /**
     * Labels the connected regions of the overlay above the threshold into a new buffer sized to
     * the mask manager, and returns one cluster per region. The data is stored in clusterDataMap
     * before it is filled, so runGenerateClusterROI can use it later.
     */
    public List<Cluster> runClusterAnalysis(ImageVolume overlay, double threshold) {
        List<Cluster> clusters = new ArrayList<>();
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {

            ClusterRejectionData crd = new ClusterRejectionData();

            // One int per voxel holds each voxel's cluster label.
            crd.buffer = ROIManager.createROIFileBuffer3D(
                    roiManager.getXDim(),
                    roiManager.getYDim(),
                    roiManager.getZDim()).asIntBuffer();

            crd.clusters = new EquivalentSetManager(true);
            clusterDataMap.put(overlay, crd);

            // Fills the buffer and the equivalence sets in place. Both are read by analyzeClusters
            // below.
            roiManager.findComponentMapVolume(threshold, false, (Volume) overlay, crd.buffer, crd.clusters);

            Vector<ClusterStat> stats = ClusterOperations.analyzeClusters(this, (Volume) overlay, crd);
            for (ClusterStat stat : stats) {
                clusters.add(new ClusterImpl(stat.makeAnalysis((Volume) overlay), overlay));
            }
        }
        return clusters;
    }

    /**
     * Labels the connected parts of one ROI colour in the current volume. The label buffer for
     * each colour is created once and then reused. The equivalence sets are new on every run, so
     * labels from an earlier run are not mixed in.
     */
    public List<Cluster> runComponentAnalysisROI(int roiColorIndex) {
        List<Cluster> clusters = new ArrayList<>();
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            Volume volume = (Volume) (getCurrentVolume());

            if (roiManager.getClusterData(roiColorIndex) == null) {
                ClusterRejectionData crd = new ClusterRejectionData();
                crd.buffer = ROIManager.createROIFileBuffer3D(
                        roiManager.getXDim(),
                        roiManager.getYDim(),
                        roiManager.getZDim()).asIntBuffer();
                roiManager.setClusterData(crd, roiColorIndex);
            } else {
                // rewind resets the buffer's position to 0, so a reused buffer is written from its
                // start again.
                roiManager.getClusterData(roiColorIndex).buffer.rewind();
            }

            ClusterRejectionData crd = roiManager.getClusterData(roiColorIndex);
            crd.clusters = new EquivalentSetManager(true);
            roiManager.findComponentMapROI(roiColorIndex, crd.buffer, crd.clusters);
            Vector<ClusterStat> stats = ClusterOperations.analyzeClusters(this, volume, roiManager.getClusterData(roiColorIndex));

            for (ClusterStat stat : stats) {
                clusters.add(new ClusterImpl(stat.makeAnalysis(volume), volume));
            }
        }
        return clusters;
    }

    /**
     * Turns the clusters from the last runComponentAnalysisROI on this colour into ROIs, keeping
     * those at or above the voxel count. The label is the ROI's label followed by " Cluster",
     * trimmed, so an empty label gives "Cluster". roiManager must already exist.
     */
    public void runComponentSplitROI(int roiColorIndex, int voxelCountThreshold) {
        String label = new StringBuilder()
                .append(roiManager.getLabel(roiColorIndex, ""))
                .append(" ")
                .append("Cluster")
                .toString().trim();
        ClusterOperations.makeROIOfCluster(
                roiManager, roiManager.getClusterData(roiColorIndex),
                voxelCountThreshold, AbstractROIBuffer.getMasks()[roiColorIndex], label);
    }

    /**
     * A mask is hulled across the whole volume in multislice mode, and otherwise in the current
     * slice only. A line is hulled by the manager that holds it. Points are ignored.
     */
    public void runConvexHull(ROI roi) {
        if (roi instanceof Mask) {
            if (isMultiSliceMode()) {
                roiManager.runConvexHull(0, 0, true, true, 1L << (roi.getColor()), roi.getColor(), false, false, false);
            } 
            else {
                roiManager.runConvexHullROI(getSliceNumber(), getSliceDirection(), 0, 0, true, true, 1L << (roi.getColor()), roi.getColor(), false, false, false);
            }
        } 
        else if (roi instanceof LOIShape) {
            LOIShape loi = (LOIShape) roi;
            
            if (loiManagerAxial.containsLOI(loi)) {
                loiManagerAxial.convexHull(loi);
            } 
            else if (loiManagerCoronal.containsLOI(loi)) {
                loiManagerCoronal.convexHull(loi);
            } 
            else if (loiManagerSagittal.containsLOI(loi)) {
                loiManagerSagittal.convexHull(loi);
            }
        }
    }

    /**
     * Hull of the colours in roiMask, written to roiOutputColorIndex, with Double.MAX_VALUE for
     * both threshold bounds instead of a threshold taken from the image.
     */
    public void runConvexHullROI(long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runConvexHull(
                    Double.MAX_VALUE, Double.MAX_VALUE,
                    false, true,
                    roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), false);
        }
    }

    /**
     * Same as runConvexHullROI for one slice in the given direction.
     */
    public void runConvexHullROISlice(int sliceDirection, int sliceNumber, long roiMask, int roiOutputColorIndex) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runConvexHullROI(
                    sliceNumber, sliceDirection, Double.MAX_VALUE, Double.MAX_VALUE,
                    false, true,
                    roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), false);
        }
    }

    /**
     * Samples the image along the line every step millimetres. Returns an empty array for a null
     * line or when no volume is loaded.
     */
    public double[] runCrosssectionMM(Line line, double step) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()
                && line != null) {
            LineOps op = new LineOps(this);
            return op.getValues(line, true, step);
        } else {
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Samples once per voxel, with -1 where the millimetre variant passes its step.
     */
    public double[] runCrosssectionVoxels(Line line) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()
                && line != null) {
            LineOps op = new LineOps(this);
            return op.getValues(line, false, -1);
        } else {
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Dilation across the whole volume for the colours in roiMask.
     */
    public void runDilateROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runDilate3D(kernel, roiMask);
        }
    }

    /**
     * Dilation restricted to one slice in the given direction.
     */
    public void runDilateROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runDilate2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    /**
     * Erosion across the whole volume for the colours in roiMask.
     */
    public void runErodeROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runErode3D(kernel, roiMask);
        }
    }

    /**
     * Erosion restricted to one slice in the given direction.
     */
    public void runErodeROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runErode2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    /**
     * The filter buffer is prepared first so the filter can write into it. An unknown filter name
     * does nothing and logs nothing.
     */
    public void runFilter(String name) {
        prepareFilter();
        AbstractFilter filter = FilterManager.getFilter(name);
        if (filter != null) {
            FilterOp filterOp = new FilterOp(this, this);
            filterOp.runFilter(filter, null, filterBuffer, true, false);
        }
    }

    /**
     * Uses the labelling stored by runClusterAnalysis for this overlay. The mask argument is 0L
     * and the label is null.
     */
    public void runGenerateClusterROI(ImageVolume overlay, int numberOfVoxelsThreshold) {
        ClusterOperations.makeROIOfCluster(roiManager, clusterDataMap.get(overlay), numberOfVoxelsThreshold, 0L, null);
    }

    /**
     * For each selected colour, builds an ROI spanning from the minimum of the selection's first
     * bin to the maximum of its last bin. For example, with bins [0,10), [10,20) and [20,30), a
     * selection of bins 1–2 gives 10 to 30. A selection reported as -1 is skipped.
     */
    public void runGenerateHistogramROI(Histogram hist) {
        List<Integer> selectedColors = hist.getSelectedColors();
        for (Integer selectedHistogramColor : selectedColors) {
            double[] mins = hist.getBinRangeMinimums();
            double[] maxs = hist.getBinRangeMaximums();

            int minIndex = hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex = hist.getSelectedBinEndIndex(selectedHistogramColor);

            if (minIndex != -1 && maxIndex != -1) {
                double threshMin = mins[minIndex];
                double threshMax = maxs[maxIndex];
                // false and 0L mean the range is not limited to an existing ROI. The "within"
                // variants pass true and roiMask.
                roiManager.doMakeBoundRangeROI(roiManager.getImageBounds(), threshMin, threshMax, false, 0L, selectedHistogramColor);
            }
        }
    }

    /**
     * Same as runGenerateHistogramROI, restricted to one slice.
     */
    public void runGenerateHistogramROISlice(int sliceDirection, int sliceNumber, Histogram hist) {
        List<Integer> selectedColors = hist.getSelectedColors();
        for (Integer selectedHistogramColor : selectedColors) {
            double[] mins = hist.getBinRangeMinimums();
            double[] maxs = hist.getBinRangeMaximums();

            int minIndex = hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex = hist.getSelectedBinEndIndex(selectedHistogramColor);

            if (minIndex != -1 && maxIndex != -1) {
                double threshMin = mins[minIndex];
                double threshMax = maxs[maxIndex];
                roiManager.makeBoundRangeROI(sliceNumber, sliceDirection, threshMin, threshMax, false, 0L, selectedHistogramColor.intValue());
            }
        }
    }

    /**
     * Like runGenerateHistogramROI, but only voxels already inside the colours of roiMask are
     * taken.
     */
    public void runGenerateHistogramWithinROI(Histogram hist, long roiMask) {
        List<Integer> selectedColors = hist.getSelectedColors();
        for (Integer selectedHistogramColor : selectedColors) {
            double[] mins = hist.getBinRangeMinimums();
            double[] maxs = hist.getBinRangeMaximums();

            int minIndex = hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex = hist.getSelectedBinEndIndex(selectedHistogramColor);

            if (minIndex != -1 && maxIndex != -1) {
                double threshMin = mins[minIndex];
                double threshMax = maxs[maxIndex];
                roiManager.doMakeBoundRangeROI(roiManager.getImageBounds(), threshMin, threshMax, true, roiMask, selectedHistogramColor);
            }
        }
    }

    /**
     * Slice form of runGenerateHistogramWithinROI.
     */
    public void runGenerateHistogramWithinROISlice(int sliceDirection, int sliceNumber, Histogram hist, long roiMask) {
        List<Integer> selectedColors = hist.getSelectedColors();
        for (Integer selectedHistogramColor : selectedColors) {
            double[] mins = hist.getBinRangeMinimums();
            double[] maxs = hist.getBinRangeMaximums();

            int minIndex = hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex = hist.getSelectedBinEndIndex(selectedHistogramColor);

            if (minIndex != -1 && maxIndex != -1) {
                double threshMin = mins[minIndex];
                double threshMax = maxs[maxIndex];
                roiManager.makeBoundRangeROI(sliceNumber, sliceDirection, threshMin, threshMax, true, roiMask, selectedHistogramColor.intValue());
            }
        }
    }

	
	/**
	 * The parameter shadows the volumes field, so the loop reads the given list. The logical ROI
	 * covers the whole base volume, and roiManager must already exist.
	 */
	public void runGenerateLogicalROI (List <ImageVolume> volumes) {
		Logical logical = new Logical (null);
		
		for (ImageVolume vol: volumes)
			logical.addOverlay ((Volume) vol);
		
		Volume volume = (Volume) this.getBaseVolume ();

		ROIManager currentROIManager = roiManager;
		
		currentROIManager.doMakeLogicalROI (logical, new ImageBounds (0, volume.getXDim () - 1, 
			      0, volume.getYDim () - 1, 0, volume.getZDim () - 1));
	}

	/**
	 * Morphological open on the colours in roiMask, across the whole volume.
	 */
	public void runOpenROI (long roiMask, int kernel) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.runOpen3D (kernel, roiMask);
	}

	/**
	 * Open restricted to one slice in the given direction.
	 */
	public void runOpenROISlice (int sliceDirection, int sliceNum, long roiMask, int kernel) {	
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.runOpen2D (sliceNum, sliceDirection, kernel, roiMask);
	}
	
	/**
	 * Copies the ROI in sliceNumber onto the slices from startSlice to endSlice along the
	 * direction.
	 */
	public void runPropagateROISlice (int sliceDirection, int sliceNumber, int startSlice, int endSlice, 
		      long roiMask, int roiOutputColorIndex) {		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
				return;
			
		roiManager.runPropagate (sliceDirection, sliceNumber, startSlice, endSlice, 
		      roiMask, roiOutputColorIndex);
	}

	/**
	 * filterType 1 selects FilterRankTime, 2 FilterRankSlice and 4 FilterRankVolume. Any other
	 * value leaves the filter null, so nothing runs.
	 */
	public void runRankFilter (int size, int rankType, int filterType) {		
		prepareFilter ();
		
		AbstractFilterRank filter = null;
		
		if (filterType == 1)
			filter = new FilterRankTime (rankType, size);
		else if (filterType == 2)
			filter = new FilterRankSlice (rankType, size);
		else if (filterType == 4)
			filter = new FilterRankVolume (rankType, size);	
			
		if (filter != null) {
			FilterOp filterOp = new FilterOp (this, this);
			filterOp.runRankfilter (filter, filterBuffer);
		}
	}
	
	/**
	 * Points are reflected using the given sliceDirection, but lines are reflected by
	 * getLOIManagerMain, which follows the sliceDirection field rather than the parameter. Both
	 * use the current ROI colour.
	 */
	public void runReflectROI (int sliceDirection, int axis, boolean vertical, 
		      boolean includePointsAndLines, boolean onlySelectedLines, 
		      boolean onlySelectedPoints) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		if (includePointsAndLines) {
			poiManager.reflectPOIs (sliceDirection, vertical, axis, roiManager.getCurrentROI (), 
				      onlySelectedPoints);
			getLOIManagerMain ().reflect (axis, vertical, roiManager.getCurrentROI (), onlySelectedLines);
		}
		
		roiManager.runReflection (sliceDirection, axis, vertical);
	}
	
	/**
	 * Points and lines are reflected in sliceNumber only. The mask reflection below is the same
	 * call as in runReflectROI and receives no slice number.
	 */
	public void runReflectROISlice (int sliceDirection, int sliceNumber, int axis, 
		      boolean vertical, boolean includePointsAndLines, boolean onlySelectedLines, 
		      boolean onlySelectedPoints) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
				
		if (includePointsAndLines) {
			poiManager.reflectSlicePOIs (sliceDirection,  sliceNumber, vertical, axis, roiManager.getCurrentROI (), onlySelectedPoints);
			getLOIManagerMain ().reflectSlice (axis, vertical, sliceNumber, 
					roiManager.getCurrentROI (), onlySelectedLines);
		}
		
		roiManager.runReflection (sliceDirection, axis, vertical);
	}
	
	/**
	 * Updates the volume's image minimum and maximum from the whole series or from the current
	 * volume only. The ScreenVolume's screen range is not touched.
	 */
	public void setDisplayRangeToImageRange (ImageVolume volume, boolean entireSeries) {		
		Volume vol = (Volume) volume;
		
		Range op;
		
		if (entireSeries)
			op = (vol).findRangeSeries ();
		else
			op = vol.findRangeVolume ();
		
		vol.updateMaxMin (op);
	}
	
	/**
	 * In integer mode, the bin count is worked out from min and max by
	 * HistogramOp.getValidAutoBinNumber, and numBinsVal is ignored. The result replaces the stored
	 * histogram, which runGenerateHistogram* can then use.
	 */
	public Histogram runHistogram (int numBinsVal, double min, double max, 
		      boolean excludeZero, boolean integerMode) {	
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return histogram;
		
		int numBins = numBinsVal;
			
		if (integerMode) {
			double thresh[] = new double[2];
			
			thresh [0] = min;
			thresh [1] = max;
			
			numBins = HistogramOp.getValidAutoBinNumber (getCurrentVolume (), thresh);
		}
		
		AnalysisHistogramImpl stat = new AnalysisHistogramImpl (numBins, min, max, 
			      roiManager.getMaximumColors ());
		
		stat.setExcludeZero (excludeZero);
		stat.setIntegerMode (integerMode);
		
		HistogramOp op = new HistogramOp (this, (Volume) getCurrentVolume (), stat);
		
		OperationBuilder<Histogram> builder = new OperationBuilder<> (this, op);
		
		histogram = builder.runSynchronously ();
		
		return histogram;
	}
	
	/**
	 * The bin count is used exactly as given, even in integer mode. Only voxels in the colours of
	 * roiMask are counted.
	 */
	public Histogram runHistogramROI (int numBins, double min, double max, 
				      long roiMask, boolean excludeZero, boolean integerMode) {	
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return histogram;
		
		AnalysisHistogramImpl stat = new AnalysisHistogramImpl (numBins, min, max, 
				 roiManager.getMaximumColors ());
		
		stat.setExcludeZero (excludeZero);		
		stat.setIntegerMode (integerMode);
		
		HistogramROIOp op = new HistogramROIOp (this, (Volume) getCurrentVolume (), 
			      getROIManager ().getBuffer (), roiMask, stat);
		
		OperationBuilder<Histogram> builder = new OperationBuilder<> (this, op);
		
		histogram = builder.runSynchronously ();
		
		return histogram;
	}
	
	/**
	 * The parameter shadows the volumes field. The analysis spans the whole base volume.
	 */
	public Analysis runLogicalAnalysis (List <ImageVolume> volumes) {
		Logical logical = new Logical (null);
		
		for (ImageVolume vol: volumes)
			logical.addOverlay ((Volume) vol);
				
		Volume volume = (Volume) this.getBaseVolume ();
		
		LogicalOperations op = new LogicalOperations (this, null);
		
		return Context.getContext ().addAnalysis (op.doAnalyze (logical, 0, 
			     volume.getXDim () - 1, 0, volume.getYDim () - 1, 
			       0, volume.getZDim () - 1));
	}
	
	public void setSliceDirection (int sliceDirection) {
		// Slice images are sized from this value when initScreenData next rebuilds them.
		this.sliceDirection = sliceDirection;
	}
	
	public boolean setSliceNumber (int sliceNumber) {
		
		// Returns true only when the position actually changed. A direction other than 0, 1 or 2
		// changes nothing.
		if (sliceDirection == 0) {
			if (currentCoordinate.zInt != sliceNumber) {
				currentCoordinate.zInt = sliceNumber;
				currentCoordinate.zDbl = sliceNumber;
				return true;
			}
		}
		else if (sliceDirection	== 1) {
			if (currentCoordinate.yInt != sliceNumber) {
				currentCoordinate.yInt = sliceNumber;
				currentCoordinate.yDbl = sliceNumber;
				return true;
			}
		}
		else if (sliceDirection	== 2) {
			if (currentCoordinate.xInt != sliceNumber) {
				currentCoordinate.xInt = sliceNumber;
				currentCoordinate.xDbl = sliceNumber;
				return true;
			}
		}
		
		return false;
	}

	public void setNotes (String text) {
		// The text is stored as the base volume's image description.
		Volume volume = (Volume) getBaseVolume ();

		volume.setImageDescription (text);
	}


	/**
	 * Both bounds are percentages of the series maximum when percentMax is set. For example, a
	 * maximum of 800 with 10 and 50 gives 80 to 400.
	 */
	@Override
	public boolean runRangeToROI (double min, double max, boolean percentMax, boolean excludeZero, 
	                              boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return false;
			
		double threshMin = min;
		double threshMax = max;
		
		if (percentMax) {
			Volume vol = (Volume) getCurrentVolume ();
			
			vol.updateMaxMin (vol, vol.findRangeSeries ());
			
			double imageMax = vol.getImageMax ();
	
			threshMin = imageMax * (min/100.0);
			threshMax = imageMax * (max/100.0);
		}
		
		ROIManager currentROIManager = roiManager;
		
		return currentROIManager.runRangeROI (threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
	}
	
	/**
	 * Slice form of runRangeToROI, with the same percentage conversion.
	 */
	public boolean runRangeToROISlice (double min, double max, int sliceDirection, int sliceNumber, 
		      boolean percentMax, boolean excludeZero,  boolean makeSeriesROI, 
		      boolean seriesUsesDynamicThreshold) {	
		
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return false;
			
		double threshMin = min;
		double threshMax = max;
		
		if (percentMax) {
			Volume vol = (Volume) getCurrentVolume ();
		
			vol.updateMaxMin (vol.findRangeSeries ());
			
			double imageMax = vol.getImageMax ();
			threshMin = imageMax * (min/100.0);
			threshMax = imageMax * (max/100.0);
		}
		
		ROIManager currentROIManager = roiManager;
		
		return currentROIManager.runRangeROI (sliceNumber, sliceDirection, threshMin, threshMax, 
			      excludeZero,makeSeriesROI, seriesUsesDynamicThreshold);
	}

	/**
	 * Replaces the ROI names in the expression with the manager's values, parses the result into a
	 * tree, and writes into roiOutputColorIndex. This is done across the volume in multislice
	 * mode, or in the current slice otherwise. An expression that does not parse does nothing.
	 */
	public void runOperationROILogic (String expression, int roiOutputColorIndex) {
		String operationString = ROIOperationTreeNode.makeReplacements (expression, roiManager);
		ROIOperationTreeNode startNode = ROIOperationTreeNode.makeOperationTree (operationString);
		
		if (startNode != null) {
			startNode.setOriginalOperation (expression);
			
			if (isMultiSliceMode ()) {
				roiManager.setCurrentROI (roiOutputColorIndex);
				roiManager.operationROI (startNode, true);
			} else {
				roiManager.setCurrentROI (roiOutputColorIndex);
				roiManager.operationROI (startNode, getSliceNumber (), 
					      sliceDirection, true);
			}
		}
	}
	
	/**
	 * With outputNewImage, the result is written into a new registered Manager, which is returned.
	 * Otherwise this manager's data is changed in place and this is returned.
	 */
	public VolumeManager runOperation (String expression, int selectionArea, boolean outputNewImage, boolean allSeriesPoints, 
			boolean roiSlicesOnly) {
		ImageCalcExpression op = new ImageCalcExpressionImpl (expression, this,  selectionArea, allSeriesPoints,  roiSlicesOnly);
		
		if (outputNewImage) {
			Manager ctx = (Manager) makeNewManager (op);
		
			ctx.doOperationImage (op);
		
			return ctx;
		} else {
			doOperationImage (op);
		
			return this;
		}
	}
	
	/**
	 * Always writes into a new manager, whose timepoint count was set by makeNewManager to the
	 * number of groups.
	 */
	public VolumeManager runOperationSeriesStatistic (int startingSeriesIndex, int endingSeriesIndex , int seriesGroupSize,  
	                                               int statisticType) {
		ImageCalcExpression op = new ImageCalcExpressionImpl (this, startingSeriesIndex, endingSeriesIndex, seriesGroupSize, statisticType);
		
		Manager ctx = (Manager) makeNewManager (op);
		
		CalcSeriesOp calcOp = new CalcSeriesOp (ctx, ctx);
		
		calcOp.runOperationSeriesStat (op);	     
		
		return ctx;
	}

	/**
	 * Lines mark the manager of their own slice direction as dirty. Points mark the point manager.
	 * labelChanged does nothing here.
	 */
	public void setLabel (ROI roi, String label) {
		if (roi instanceof Mask) {
			roiManager.setLabel (roi.getColor (), label);
		}
		else if (roi instanceof LOIShape) {
			LOIShape line = (LOIShape) roi;
			
			line.setName (label);
			
			int dir = line.getSliceDirection ();
			
			if (dir == 0)
				loiManagerAxial.setDirty (true);
			else if (dir == 1)
				loiManagerCoronal.setDirty (true);
			else if (dir == 2)
				loiManagerSagittal.setDirty (true);
			
			labelChanged ();
		}
		else if (roi instanceof POI) {
			POI point = (POI) roi;
			
			point.setName (label);
			
			poiManager.setDirty (true);
			
			labelChanged ();
		}
	}

	/**
	 * Lighting applies only to a rendered 3D view.
	 */
	public void setLighting (double ambient, double diffuse, double specular, double horizontal, 
	                         double vertical) {
		
	}

	/**
	 * Material settings apply only to a rendered 3D view.
	 */
	public void setMaterial (Surface surface, int rgb, boolean showOverlayColors, boolean showOnlyThisOverlayColor, 
		      boolean flatShading, int renderType, double transparency, double emmisivity, 
		      double shininess, double searchDistance) {
		
	}

	public void surfaceToShape (Shape shapeViewer,
			Shape shapeSource) {	
	}
	
	/**
	 * These listener callbacks do nothing, because there is no view to refresh at the command
	 * line.
	 */
	@Override
	public void updateViewer () {	
	}
	
	@Override
	public void volumeChanged () {	
	}
	
	@Override
	public void volumeDataLoaded (int volIndex) {	
	}
	
	@Override
	public void volumeLoaded (boolean success) {	
	}
	
	@Override
	public void volumeOperationCompleted (boolean success, Volume vol) {	
	}
	
	@Override
	public void volumeReloaded (boolean success) {	
	}
	
	@Override
	public void volumeRevertedToSaved (boolean success) {	
	}
	
	@Override
	public void volumeTimepointChanged (Volume volume) {	
	}
	
	@Override
	public void volumeTransformChanged (Volume volume) {  
	}
	
	public void updateSurface () {	
	}
	
	@Override
	public void volumeChanged (Volume v, boolean allTimepoints) {	
	}
	
	@Override
	public void volumeRangeChanged (Volume vol, Object source, boolean allTimepoints) {	
	}
	
	@Override
	public void volumeSaved (Volume vol, boolean success, boolean copyToSaved, 
			ProgressBar pb, Volume v, boolean tempVolume,
			boolean operationWorkerSource) {
	}
	
	@Override
	public void updateAllLines () {
	}
	
	@Override
	public void updateAllPoints () {
	}

	/**
	 * Throws NullPointerException for a volume not held here.
	 */
	public void setVolumeDisplayHidden (ImageVolume volume, boolean hidden) {
		findScreenVolume (volume).setHidden (hidden);
	}
	
	/**
	 * Moves the volume to index, counted after it has been removed. For example, moving the third
	 * of [B, O1, O2] to 1 gives [B, O2, O1]. Index 0 makes it the base.
	 */
	public void setVolumeDisplayIndex (ImageVolume volume, int index) {		
		ScreenVolume toRemove = null;
		
		for (ScreenVolume screenVol: volumes) {
			if (screenVol.getImageVolume () == volume) {
				toRemove = screenVol;
				break;
			}
		}
		
		volumes.remove (toRemove);
		volumes.add (index, toRemove);
	}
	
	 public void setVolumeDisplayAlpha (ImageVolume volume, double alpha) {
		findScreenVolume (volume).setAlpha (alpha);
	 }
	 
	 /**
	  * Replaces the lookup table's knots with those of the named table.
	  */
	 public void setVolumeDisplayColorTable (ImageVolume volume, String colorTable) {
 		findScreenVolume (volume).getLookupTableManager ().replaceKnots (LookupTableManager.getLUTKnots (colorTable));
	 }
	 
	 public void setVolumeDisplayRange (ImageVolume volume, double screenMin, double screenMax) {
		// The screen range feeds the grey-level scaling in updateScreenSlice.
		findScreenVolume (volume).setScreenMin (screenMin);
		findScreenVolume (volume).setScreenMax (screenMax);
	 }

	/**
	 * The 16 values are stored row by row, so mat[r][c] holds m with row r and column c.
	 * usingTransform is set so that the base volume's transform also counts.
	 */
	public void transform (ImageVolume volume, double m00, double m01, double m02, 
    double m03, double m10, double m11, double m12, double m13,
    double m20, double m21, double m22, double m23, 
    double m30, double m31, double m32, double m33) {
    	double[][] mat =new double[4][4];

    	mat [0][0] = m00;
    	mat [0][1] = m01;
    	mat [0][2] = m02;
    	mat [0][3] = m03;
    	mat [1][0] = m10;
    	mat [1][1] = m11;
    	mat [1][2] = m12;
    	mat [1][3] = m13;
    	mat [2][0] = m20;
    	mat [2][1] = m21;
    	mat [2][2] = m22;
    	mat [2][3] = m23;
    	mat [3][0] = m30;
    	mat [3][1] = m31;
    	mat [3][2] = m32;
    	mat [3][3] = m33;
    	
    	((Volume) volume).getImageTransform ().updateTransform (mat);
    	
    	usingTransform = true;
    }

	/**
	 * Menu options belong to the window, so the request is only logged.
	 */
	public void setMenuOption (String name, boolean value) {
		AppLogger.warn ("setMenuOption(\"" + name + "\", " + value + ") is not supported at the command-line");
	}
	
	public Object runPlugin (String pluginName, String []args) {
		// Only scriptable plugins run, against the shared Context with the arguments passed
		// through. Anything else logs an error and returns null.
		if (CLIUtils.isScriptablePlugin (pluginName)) {
			ScriptablePlugin sp = (ScriptablePlugin) CLIUtils.findPlugin (pluginName);
			
			return sp.doOperation (Context.getContext (), this, true, args);
		}
		
		showErrorMessage ("This plugin is not scriptable from the command-line!", "Error");
		
		return null;
	}
	
	@Override
	public void setRoiColor (int color) {
		if (!initializeROIManager () || !initializeLineManagers () || !initializePointManager ())
			return;
		
		roiManager.setCurrentROI (color);
	}
			
	@Override
	public void setShowROI (boolean showROI) {
		this.showROI = showROI;
	}
	
	public void setOrigin (Coordinate origin) {
		// Changes only the base volume's origin, which world-mode sampling and the coordinate
		// conversions read.
		getBaseVolume ().setOrigin (origin);
	}

	public void setOptions (String name, double min, double max) {}
	
	/**
	 * Affects only whether the base volume's transform is applied. Overlays follow their own.
	 */
	public void setTransformMode (boolean mode) {
		usingTransform = mode;
	}
	
	/**
	 * Logged instead of shown, and the title is dropped.
	 */
	@Override
	public void showWarningMessage (String message, String title) {
		AppLogger.warn (message);
	}
	
	@Override
	public void showErrorMessage (String message, String title) {
		AppLogger.error (message);
	}
	
	@Override
	public void volumeTransformLoaded () {
		usingTransform = true;
	}
	
	/**
	 * The first volume becomes the grayscale base and takes getLoadedURI, not the uri argument.
	 * Later ones take the next overlay colour table. The new volume becomes current, and this
	 * manager registers as its user and listener.
	 */
	protected ScreenVolume addNewVolume (ImageVolume volumeNew, URI uri) {
		Volume volume = (Volume) volumeNew;
		
		ScreenVolume screenVol = null;
		
		// the first volume is the grayscale base, later ones are colored overlays
		if (volumes.size () == 0) {
			screenVol = new ScreenVolume (volume, this.getLoadedURI (), "Grayscale", true);
		} else {
			screenVol = new ScreenVolume (volume, uri, getNextLUTType (), false);
		}
		
	   double gMin = screenVol.getVolume ().getImageMin ();
	   double gMax = screenVol.getVolume ().getImageMax ();
	  
	   double dMin = screenVol.getVolume ().getDisplayMin ();
	   double dMax = screenVol.getVolume ().getDisplayMax ();
	   
	   // The display range is rebuilt from the image range when the volume is negative, when the
	   // range is empty or inverted, when it equals the image range, or when it straddles zero.
	   // For example, -5 to 5 is rebuilt.
	   if (screenVol.isNegative () || dMax <= dMin || ((dMin == gMin) && (dMax == gMax)) || (dMin<0 && dMax >0)) {
		   screenVol.setNegativeState (screenVol.getVolume ().updateDisplayRangeBasedOnImageRange (screenVol.isNegative ()));
	   }
	   
	   double min = screenVol.getVolume ().getDisplayMin ();
	   double max = screenVol.getVolume ().getDisplayMax ();

	   
	   // The screen range starts as the volume's display range, whether or not it was rebuilt just
	   // above.
	   screenVol.setScreenMin (min);
	   screenVol.setScreenMax (max);

		// The index equals the size before the add. For example, with two volumes held, the new
		// one is at 2 and becomes current.
		currentVolume = volumes.size ();
		volumes.add (screenVol);
		volume.setUser (this);
		
		volume.addListener (this);
		volume.setLabelListener (this);
		
		try {volume.readLabelData ();
		} catch (UnsupportedEncodingException ex) {AppLogger.error (ex);}

		// The image range is refreshed over the whole series after the screen range was set.
		volume.updateMaxMin (volume.findRangeSeries ());
		
		return screenVol;
	}
	
	/**
	 * Always writes into the base volume at voxel indices. The volume is marked dirty so later
	 * operations see the change.
	 */
	public void setVoxelValue (Coordinate coordinate, int seriesPoint, double value) {
		Volume volume = (Volume) getBaseVolume ();
		
		volume.putVoxelValueAtIndex (coordinate.xInt, coordinate.yInt, coordinate.zInt, seriesPoint, value);
		
		volume.setImageAsDirty ();
	}
	
	// picks the overlay color table used least often so far
	private String getNextLUTType () {
		
		String color1 = "Red Overlay";
		String color2 = "Green Overlay";
		String color3 = "Blue Overlay";
		
		 int numMagentaUsed =0;
		 int numCyanUsed =0;
		 int numBlueUsed =0;
		 int numGreenUsed =0;
		 int numRedUsed =0;
		 
		 for (int ctr=1; ctr<volumes.size (); ctr++) {
			 ScreenVolume overlay = volumes.get (ctr);
			 
			 if (overlay.getLookupTableManager ().getName ().equals (color1))
				 numRedUsed++;

			 if (overlay.getLookupTableManager ().getName ().equals (color2))
				 numGreenUsed++;

			 if (overlay.getLookupTableManager ().getName ().equals (color3))
				 numBlueUsed++;
		 }
		 
		 // Ties go to red first, then green, then blue. For example, one red and one green in use
		 // with no blue gives blue.
		 if (numRedUsed <= numGreenUsed && numRedUsed <= numBlueUsed && numRedUsed <= numCyanUsed && numRedUsed <= numMagentaUsed)
			 return color1;

		 if (numGreenUsed <= numRedUsed && numGreenUsed <= numBlueUsed && numGreenUsed <= numCyanUsed && numGreenUsed <= numMagentaUsed)
			 return color2;

		 if (numBlueUsed <= numRedUsed && numBlueUsed <= numGreenUsed && numBlueUsed <= numCyanUsed && numBlueUsed <= numMagentaUsed)
			 return color3;
				
		 return "Red Overlay";
	}

    /**
     * Reads the file into a new volume. For the first volume, loadedURI is set and the position is
     * centred. For example, 256×256×61 gives (128, 128, 30). Read errors propagate to the caller.
     */
    public ScreenVolume addNewVolume(URI uri) throws InvalidHeaderException, IOException {
        Volume volume = new Volume();
        volume.setForceLoadInThead(true);
        volume.readFiles(uri);
        if (volumes.size() == 0) {
            // Must be set before the call below, because the two-argument addNewVolume gives the
            // base its URI from getLoadedURI.
            loadedURI = uri;
            currentCoordinate.setValuesRound(Math.floor(volume.getXDim() / 2.0), Math.floor(volume.getYDim() / 2.0), Math.floor(volume.getZDim() / 2.0));
        }
        return addNewVolume(volume,uri);
    }

    /**
     * Reads the file as an image and imports it into a fresh mask buffer. A Mango ROI file that is
     * imported is read as read-only. Read errors are logged and reported.
     */
    private void doImportROI(URI uri, boolean forceWorld, boolean isMangoROI) {
        try {
            Volume importVolume = new Volume();
            importVolume.setReadOnly(isMangoROI);
            importVolume.setUser(this);
            importVolume.readFiles(uri);
            roiManager.makeROIBuffer();
            roiManager.doImportROI(importVolume, forceWorld, isMangoROI);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading image file!\n"+ex.getMessage(),"Load Error");
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading image file!\n"+ex.getMessage(),"Load Error");
        }
    }


    /**
     * Loads a Mango ROI whose extension bytes hold optional sections. Each section is a 4-byte
     * size followed by its data. The point section size is at offset 8, and each following size
     * comes right after the previous data. For example, a point size of 100 places point data at
     * 12–111 and the axial size at 112. When no section has data, the bytes from 28 onward are
     * read as UTF-8 XML.
     */
    private void doLoadMangoROI(URI externalROIFile) {
        try {
            Volume roiVol = new Volume();
            roiVol.setReadOnly(true);
            roiVol.setUser(this);
            roiVol.readFiles(externalROIFile);
            byte[] vectorData = roiVol.getExtension();
            String xmlStr = null;
            if (vectorData!=null && vectorData.length>0) {
                boolean readOldMetaData = false;
                ByteBuffer vecBuffer = ByteBuffer.wrap(vectorData);
                // The section sizes use the byte order of the ROI image itself.
                vecBuffer.order((roiVol.getImageType().isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN));
                int poiStart = 8;
                int poiSize = readSectionSize(vecBuffer, poiStart);
                int loiAxialStart = poiStart+poiSize+4;
                int loiAxialSize = readSectionSize(vecBuffer, loiAxialStart);
                int loiCoronalStart = loiAxialStart+loiAxialSize+4;
                int loiCoronalSize = readSectionSize(vecBuffer, loiCoronalStart);
                int loiSagittalStart = loiCoronalStart+loiCoronalSize+4;
                int loiSagittalSize = readSectionSize(vecBuffer, loiSagittalStart);
                int labelStaticStart = loiSagittalStart+loiSagittalSize+4;
                int labelStaticSize = 0;
                // The label section is optional and is read only when a full 4-byte size field
                // remains.
                if (labelStaticStart>=0 && labelStaticStart<=vecBuffer.limit()-4) {
                    labelStaticSize = readSectionSize(vecBuffer, labelStaticStart);
                }
                // Any size that does not fit the buffer stops the load before anything is written
                // into the managers.
                if (poiSize<0 || loiAxialSize<0 || loiCoronalSize<0 || loiSagittalSize<0 || labelStaticSize<0) {
                    showErrorMessage("Problem loading ROI!\nInvalid ROI data.","Load Error");
                    return;
                }
                if (poiSize>0) {
                    readOldMetaData = true;
                    byte[] poiData = new byte[poiSize];
                    // 12 is poiStart plus the 4-byte size field.
                    System.arraycopy(vectorData, 12, poiData, 0, poiData.length);
                    boolean hasPoints = poiManager.hasPoints();
                    poiManager.putData(poiData);
                    // The point manager is left dirty only if it already held points before this
                    // load.
                    poiManager.setDirty(hasPoints);
                }
                if (loiAxialSize>0) {
                    readOldMetaData = true;
                    byte[] loiAxialData = new byte[loiAxialSize];
                    System.arraycopy(vectorData, loiAxialStart+4, loiAxialData, 0, loiAxialData.length);
                    boolean hasShapes = loiManagerAxial.hasShapes();
                    loiManagerAxial.putData(loiAxialData);
                    loiManagerAxial.setDirty(hasShapes);
                }
                if (loiCoronalSize>0) {
                    readOldMetaData = true;
                    byte[] loiCoronalData = new byte[loiCoronalSize];
                    System.arraycopy(vectorData, loiCoronalStart+4, loiCoronalData, 0, loiCoronalData.length);
                    boolean hasShapes = loiManagerCoronal.hasShapes();
                    loiManagerCoronal.putData(loiCoronalData);
                    loiManagerCoronal.setDirty(hasShapes);
                }
                if (loiSagittalSize>0) {
                    readOldMetaData = true;
                    byte[] loiSagittalData = new byte[loiSagittalSize];
                    System.arraycopy(vectorData, loiSagittalStart+4, loiSagittalData, 0, loiSagittalData.length);
                    boolean hasShapes = loiManagerSagittal.hasShapes();
                    loiManagerSagittal.putData(loiSagittalData);
                    loiManagerSagittal.setDirty(hasShapes);
                }
                if (labelStaticSize>0) {
                    readOldMetaData = true;
                    byte[] labelData = new byte[labelStaticSize];
                    System.arraycopy(vectorData, labelStaticStart+4, labelData, 0, labelData.length);
                    roiManager.setLabelData(labelData);
                }
                // The XML path is used only when none of the sections above had data.
                if (!readOldMetaData && vectorData.length>=28) {
                    int headerSize = 28;
                    int xmlSize = vectorData.length-headerSize;
                    byte[] xmlData = new byte[xmlSize];
                    System.arraycopy(vectorData, 28, xmlData, 0, xmlData.length);
                    xmlStr = new String(xmlData, "utf-8");
                }
            }

            // The mask data is loaded together with the XML string, which may be null. The
            // returned flag is passed on to the metadata reader below.
            boolean singleColor = roiManager.doLoadROI(roiVol,xmlStr,true);
            if (StringUtils.isNotBlank(xmlStr)) {
                try {
                    Metadata.readMetadata(this, singleColor, xmlStr);
                } catch (ParserConfigurationException e) {
                    AppLogger.error(e);
                } catch (SAXException e) {
                    AppLogger.error(e);
                } catch (IOException e) {
                    AppLogger.error(e);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI!\n"+ex.getMessage(),"Load Error");
        }
    }


    /**
     * Reads the 4-byte size at start and returns -1 when the field does not fit or the size runs
     * past the buffer's limit. For example, with a limit of 100 and a start of 90, sizes above 6
     * give -1. It moves the buffer's position.
     */
    private static int readSectionSize(ByteBuffer buffer, int start) {
        if (start<0 || start>buffer.limit()-4) return -1;
        buffer.position(start);
        int size = buffer.getInt();
        if (size<0 || size>buffer.limit()-start-4) return -1;
        return size;
    }

    /**
     * Reads exactly size bytes in chunks of up to 8192, and throws EOFException if the stream ends
     * first. A size of 0 returns an empty array.
     */
    private static byte[] readSection(InputStream input, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining>0) {
            int bytesRead = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (bytesRead==-1) throw new EOFException("Unexpected end of ROI file!");
            out.write(chunk, 0, bytesRead);
            remaining -= bytesRead;
        }
        return out.toByteArray();
    }

    /**
     * In multislice mode, the whole volume is processed through the operation builder. Otherwise
     * only the current slice of the base volume's extent is processed, after the operation's
     * validity test.
     */
    private void doOperationImage(final ImageCalcExpression expression) {
        CalcOp op = new CalcOp(Context.getContext(), this, expression);
        if (isMultiSliceMode()) {
            OperationBuilder<Void> builder = new OperationBuilder<>(this, op);
            builder.runSynchronously();
        } else {
            int sliceDirection = getSliceDirection();
            Volume volume = (Volume)getBaseVolume();
            int zMin = 0;
            int yMin = 0;
            int xMin = 0;
            int xMax = volume.getXDim() - 1;
            int yMax = volume.getYDim() - 1;
            int zMax = volume.getZDim() - 1;
            if (sliceDirection==0) {
                zMin = zMax = getSliceNumber();
            } else if (sliceDirection==1) {
                yMin = yMax = getSliceNumber();
            } else if (sliceDirection==2) {
                xMin = xMax = getSliceNumber();
            }
            if (op.testProcessValidity())
                op.process(new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax));
            else
                showErrorMessage("Problem running that operation!","Operation Error");
        }
    }

    /**
     * Reads the older ROI layout: a 4-byte point size and point data, then 12 bytes holding the
     * three line sizes and their data, then one mask byte per voxel. ByteBuffer reads these sizes
     * in its default big-endian order. Every mask colour seen in the data is initialised, and the
     * lowest one becomes current.
     */
    private void doReadOldROIFormat(URI externalROIFile) {
        roiManager.makeROIBuffer();
        BufferedInputStream input = null;
        byte[] buffer = new byte[2048];
        try {
            int bytesRead;
            input = FileUtilities.getInputStream(externalROIFile, true);
            byte[] poiSizeBytes = readSection(input, 4);

            ByteBuffer poiSizeBuffer = ByteBuffer.wrap(poiSizeBytes);
            int poiSize = poiSizeBuffer.getInt();
            if (poiSize>0) {
                byte[] poiBytes = readSection(input, poiSize);
                poiManager.putData(poiBytes);
            }

            byte[] loiSizeBytes = readSection(input, 12);
            ByteBuffer loiSizeBuffer = ByteBuffer.wrap(loiSizeBytes);
            int axialLOISize = loiSizeBuffer.getInt();
            int coronalLOISize = loiSizeBuffer.getInt();
            int sagittalLOISize = loiSizeBuffer.getInt();

            if (axialLOISize>0) {
                byte[] axialBytes = readSection(input, axialLOISize);
                loiManagerAxial.putData(axialBytes);
            }
            if (coronalLOISize>0) {
                byte[] coronalBytes = readSection(input, coronalLOISize);
                loiManagerCoronal.putData(coronalBytes);
            }
            if (sagittalLOISize>0) {
                byte[] sagittalBytes = readSection(input, sagittalLOISize);
                loiManagerSagittal.putData(sagittalBytes);
            }
            bytesRead = input.read(buffer);
            if (bytesRead!=-1) {
                roiManager.makeROIBuffer();
                AbstractROIBuffer roiBuffer = roiManager.getBuffer();

                long bytesReadTotal = 0;
                Volume volume = (Volume)getBaseVolume();
                // The expected byte count is (x+1)·(y+1)·(z+1). For example, 10×10×10 gives 1331.
                int fileDims = (volume.getXDim()+1)*(volume.getYDim()+1)*(volume.getZDim()+1);
                long roiMask = 0;
                readLoop:
                while (bytesRead!=-1) {
                    for (int ctr=0;ctr<bytesRead;ctr++) {
                        // OR-ing every byte collects every colour bit used anywhere in the mask
                        // data.
                        roiMask |= buffer[ctr]&0xFF;
                        int offset = (int)(bytesReadTotal+ctr);
                        // Data past the expected count sets the total to -1, so the size check
                        // below fails.
                        if (offset>=fileDims) {
                            bytesReadTotal = -1;
                            break readLoop;
                        }
                        roiBuffer.putCurrent(offset,buffer[ctr]&0xFF);
                    }
                    bytesReadTotal += bytesRead;
                    bytesRead = input.read(buffer);
                }
                // Thrown here and caught below, so a size mismatch is reported as a load error.
                if (bytesReadTotal!=fileDims)
                    throw new IllegalStateException("ROI file size does not match image size!");
                int maxColors = roiManager.getMaximumColors();
                if (roiBuffer!=null) {
                    for (int ctr=0;ctr<maxColors;ctr++) {
                        // One bit per colour. For example, bytes 0x01 and 0x04 give a mask of 5,
                        // so colours 0 and 2 are initialised.
                        long val = roiMask>>(ctr)&1;
                        if (val==1) {
                            roiManager.initROI(ctr);
                        }
                    }
                    int ctr = 0;
                    for (;ctr<maxColors;ctr++) {
                        long val = roiMask>>(ctr)&1;
                        if (val==1) break;
                    }
                    // When no bit is set, the loop ends at maxColors, and the modulo turns that
                    // into colour 0.
                    roiManager.setCurrentROI(ctr%maxColors);
                }
            }
        } catch (IllegalStateException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI file!\n"+ex.getMessage(),"Load Error");
        } catch (IOException ex) {
            AppLogger.error(ex);
            showErrorMessage("Problem loading ROI file!\n"+ex.getMessage(),"Load Error");
        } finally {
            try {
                // The stream is closed whether the read succeeded or failed.
                if (input!=null) input.close();
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
        }
    }

    /**
     * Display order decides which overlay is first.
     */
    private ImageVolume findFirstOverlayTimeseries() {
        for (ImageVolume overlay: getOverlays()) {
            if (overlay.getSeriesLength()>1) {
                return overlay;
            }
        }
        return null;
    }

    private ImageVolume findTopOverlayTimeseries() {
        // The current overlay is preferred when it is itself a series. Otherwise the first series
        // overlay is used, and null when there is none.
        if (getCurrentVolume()==getBaseVolume()) return findFirstOverlayTimeseries();
        else if (getCurrentVolume().getSeriesLength()>1) return getCurrentVolume();
        return findFirstOverlayTimeseries();
    }

    @Deprecated
    private MangoImage getBaseMangoImage() {
        // The base gets a single index transform, taken from its transform 0. new File(URI) needs
        // loadedURI to be an absolute file URI.
        Volume volume = (Volume)getBaseVolume();
        ImageTransform[] indexTransforms = null;
        indexTransforms = new ImageTransform[1];
        for (int ctr = 0; ctr<1; ctr++) {
            indexTransforms[ctr] = volume.getIndexImageTransform(ctr);
        }
        return new MangoImage(volume,volume.getImageDimensions(), volume.getVoxelDimensions(), volume.getImageType(), volume.getImageRange(), volume.getImageDescription(), volume.getFormatSpecificInfo(), volume.getOrigin(), volume.getOriginNative(), indexTransforms, null, new File(getLoadedURI()), volume.getOrientationString());
    }

    private boolean hasOverlayTimeseries() {
        // Overlays with a series length above 1 are what decrement, increment and
        // reconcileOverlayTimeseries treat as series.
        for (ImageVolume overlay: getOverlays()) if (overlay.getSeriesLength()>1) return true;
        return false;
    }

    private boolean initializeLineManagers() {
        // All three managers are created together, so checking the axial one stands for all three.
        // Each is sized by the number of slices along its direction.
        if (loiManagerAxial==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            loiManagerAxial = new LOIManager(volume.getZDim(), 0,  null, this);
            loiManagerCoronal = new LOIManager(volume.getYDim(), 1, null, this);
            loiManagerSagittal = new LOIManager(volume.getXDim(), 2,  null, this);
        }
        return loiManagerAxial!=null;
    }

    private boolean initializePointManager() {
        // Nothing is created without a base volume, and the result reports whether the manager
        // exists.
        if (poiManager==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            poiManager = new POIManager(volume.getXDim(), volume.getYDim(), volume.getZDim(), volume.getXSize(), volume.getYSize(), volume.getZSize(), null, this);
        }
        return poiManager!=null;
    }

    private boolean initializeROIManager() {
        // Sized to the base volume. Results of later loads and imports go into this buffer.
        if (roiManager==null&&volumes.size()>0) {
            Volume volume = (Volume)getBaseVolume();
            roiManager = new ROIManager(null, this, null, volume.getXDim(), volume.getYDim(), volume.getZDim());
        }
        return roiManager!=null;
    }

    /**
     * Files named .roi.gz use the older layout. Otherwise the header decides: the file loads as a
     * Mango ROI only when its description starts with "Mango ROI", its byte type is 3 and its
     * dimensions match the base. Any other file is imported.
     */
    private void loadROI(URI externalROIFile) {
        try {
            String roiFilename = FileUtilities.getName(externalROIFile);
            if (roiFilename.endsWith(".roi.gz")) {
                doReadOldROIFormat(externalROIFile);
            } else {
                Header roiHeader = new Header(externalROIFile);
                ImageDimensions id = roiHeader.getImageDimensions();
                new Orientation(roiHeader.getOrientationString(), id, roiHeader.getVoxelDimensions(), roiHeader.getOrigin());
                int xDim = id.getX();
                int yDim = id.getY();
                int zDim = id.getZ();
                boolean sameDims = xDim==getXDim()&&yDim==getYDim()&&zDim==getZDim();
                ImageType it = roiHeader.getImageType();
                int datatype = it.getByteType();
                boolean isMangoROIFile = false;
                String description = roiHeader.getImageDescription().getDescription();
                if (description!=null) isMangoROIFile = description.startsWith("Mango ROI");
                isMangoROIFile &= datatype==3;
                boolean loadAsMangoROI;
                loadAsMangoROI = isMangoROIFile;
                loadAsMangoROI &= sameDims;
                if (loadAsMangoROI) {
                    doLoadMangoROI(externalROIFile);
                } else {
                    // A Mango ROI of another size is imported with isMangoROIFile true, so
                    // doImportROI reads it as read-only.
                    doImportROI(externalROIFile,false,isMangoROIFile);
                }
            }
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
    }


    /**
     * Makes a registered Manager holding a blank work-buffer copy of the originating base header.
     * Its scale is slope 1 and intercept 0 for every slice and timepoint; for example, 30 slices ×
     * 10 timepoints gives 300 entries. The file is named with "-new" and ".img" beside the
     * original.
     */
    private VolumeManager makeNewManager(ImageCalcExpression operation) {
        VolumeManager manager = new Manager();
        ImageRange ir = new ImageRange(0.0,0.0,0.0,0.0);
        ImageDimensions id = operation.getOriginatingManager().getBaseVolume().getImageDimensions();
        ir.setGlobalDataScaleIntercept(id.getSlices()*id.getTimepoints(),0.0F);
        ir.setGlobalDataScaleSlope(id.getSlices()*id.getTimepoints(),1.0F);
        Header header = ((Volume)operation.getOriginatingManager().getBaseVolume()).getHeaderCopyAndReplace(ImageType.getWorkBufferImageType(), ir);
        header.setImageFile(FileUtilities.findUniqueFilename(new File(operation.getOriginatingManager().getLoadedURI()),"-new",".img"));
        // A series statistic keeps a timepoint for each complete group; otherwise only one
        // timepoint is kept unless the expression covers all series points.
        if (operation.getType() == ImageCalcExpression.OP_TYPE_SERIES_CAL) header.getImageDimensions().setTimepoints(CalcSeriesOp.countGroups(operation, id.getTimepoints()));
        else if (!operation.isAllSeriesPoints()) header.getImageDimensions().setTimepoints(1);
        Volume volume = null;
        try {
            volume = new Volume(header,false,null);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
        ((Manager)manager).addNewVolume(volume,null);
        volume.setUser(this);
        volume.addListener(this);
        volume.setLabelListener(this);
        try {
            volume.readLabelData();
        } catch (UnsupportedEncodingException ex) {
            AppLogger.error(ex);
        }
        volume.updateMaxMin(volume.findRangeSeries());
        // Registered so that scripts can reach the result through the Context.
        Context.getContext().addVolumeManager(manager);
        return manager;
    }

    /**
     * Only the line's distance and its text form are recorded, with the analysis type set to 7.
     */
    private Analysis measureLine(Shape ml) {
        AnalysisImpl analysis = new AnalysisImpl();
        analysis.setRegionSize(ml.getDistance());
        analysis.setType(7);
        analysis.setDescription(ml.toString());
        return analysis;
    }

    /**
     * Prepares the filter buffer so that filtering images may begin.
     */
    private void prepareFilter() {
        // Initialize the filter buffer
        if (filterBuffer == null) {
            // Built once from the base volume's voxel count per slice and its work buffers. reload
            // sets it back to null so a fresh one is built.
            ImageVolume volume = getBaseVolume();
            ImageDimensions id = volume.getImageDimensions();
            int sliceSize = id.getNumVoxelsSlice();
            filterBuffer = new FilterBuffer((Volume) volume, sliceSize, volume.getWorkBuffers(),
                    volume.getVolumeIntercept());
        }
        // Initialised on first use, and again whenever it reports not being initialised.
        if (!filterBuffer.isInitialized()) {
            filterBuffer.initialize();
        }
    }

    private void reconcileOverlayTimeseries(ImageVolume refTimeseries) {
        // Overlays follow the reference overlay's point only in world mode.
        if (hasOverlayTimeseries() && isWorldMode()) {
            setOverlaysTimepoint(refTimeseries.getCurrentSeriesPoint());
        }
    }

    /**
     * Only the line manager of the given direction is walked, at the current volume's timepoint.
     * The results are not registered here, because the caller registers them.
     */
    private List<Analysis> runAllSliceStatsROILines(int sliceDirection, boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializeLineManagers()) {
            Volume baseVolume = (Volume) getBaseVolume();
            Volume currentVolume = (Volume) getCurrentVolume();
            // Axial
            if (sliceDirection == 0) {
                // Find the slices that contain one or more lines
                for (int ctr = 0; ctr < baseVolume.getZDim(); ctr++) {
                    if (loiManagerAxial.hasShapes(ctr)) {
                        // Run stats on each line
                        for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 0, currentVolume.getCurrentTimepoint());
                                stats.add(result);
                            }
                        }
                    }
                }
            } // Coronal
            else if (sliceDirection == 1) {
                // Find the slices that contain one or more lines
                for (int ctr = 0; ctr < baseVolume.getYDim(); ctr++) {
                    if (loiManagerCoronal.hasShapes(ctr)) {
                        // Run stats on each line
                        for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 1, currentVolume.getCurrentTimepoint());
                                stats.add(result);
                            }
                        }
                    }
                }
            } // Sagittal
            else if (sliceDirection == 2) {
                // Find the slices that contain one or more line
                for (int ctr = 0; ctr < baseVolume.getXDim(); ctr++) {
                    if (loiManagerSagittal.hasShapes(ctr)) {
                        // Run stats on each line
                        for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 2, currentVolume.getCurrentTimepoint());
                                stats.add(result);
                            }
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Only the point lists of the given direction are walked, at the current timepoint, and the
     * results are not registered.
     */
    private List<Analysis> runAllSliceStatsROIPoints(int sliceDirection, boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializePointManager() && initializeLineManagers()) {
            Volume baseVolume = (Volume) getBaseVolume();
            Volume currentVolume = (Volume) getCurrentVolume();
            // Axial
            if (sliceDirection == 0) {
                // Statistics for all the points in the ROI
                for (int ctr = 0; ctr < baseVolume.getZDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(poi, currentVolume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            } // Coronal
            else if (sliceDirection == 1) {
                // Statistics for all the points in the ROI
                for (int ctr = 0; ctr < baseVolume.getYDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 1); poi != null; poi = poi.getNextCoronal()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(poi, currentVolume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            } // Sagittal
            else if (sliceDirection == 2) {
                // Statistics for all the points in the ROI
                for (int ctr = 0; ctr < baseVolume.getXDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 2); poi != null; poi = poi
                            .getNextSagittal()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(poi, currentVolume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Every line in every direction is measured at every series point. For example, 3 timepoints
     * and 2 lines give 6 results.
     */
    private List<Analysis> runAllVolumeStatsROILines(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            int numTimepoints = getCurrentVolume().getSeriesLength();
            Volume volume = (Volume) getBaseVolume();
            for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
                // Axial
                // Statistics for all the lines in the ROI
                for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                    if (loiManagerAxial.hasShapes(ctr)) {
                        for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 0, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                }
                // Coronal
                // Statistics for all the lines in the ROI
                for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                    if (loiManagerCoronal.hasShapes(ctr)) {
                        for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 1, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                }
                // Sagittal
                // Statistics for all the lines in the ROI
                for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                    if (loiManagerSagittal.hasShapes(ctr)) {
                        for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                            if (!onlySelected || shape.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(shape, 2, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * For each series point, only the point lists of the current slice direction are walked.
     */
    private List<Analysis> runAllVolumeStatsROIPoints(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializePointManager() && initializeLineManagers()) {
            int numTimepoints = getCurrentVolume().getSeriesLength();
            int sliceStatsDirection = getSliceDirection();
            Volume volume = (Volume) getBaseVolume();
            for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
                // Axial
                if (sliceStatsDirection == 0) {
                    // Statistics for all the points in the ROI
                    for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                        for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                            if (!onlySelected || poi.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(poi, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                } // Coronal
                else if (sliceStatsDirection == 1) {
                    // Statistics for all the points in the ROI
                    for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                        for (POI poi = poiManager.getPOIs(ctr, 1); poi != null; poi = poi
                                .getNextCoronal()) {
                            if (!onlySelected || poi.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(poi, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                } // Sagittal
                else if (sliceStatsDirection == 2) {
                    // Statistics for all the points in the ROI
                    for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                        for (POI poi = poiManager.getPOIs(ctr, 2); poi != null; poi = poi
                                .getNextSagittal()) {
                            if (!onlySelected || poi.isSelected()) {
                                Volume vol = (Volume) getCurrentVolume();
                                PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                                Analysis result = op.process(poi, ctrT);
                                stats.add(result);
                            }
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * One series analysis per line, covering all three directions.
     */
    private List<Analysis> runSeriesStatsROILines(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeLineManagers() && initializeROIManager() && initializePointManager()) {
            Volume volume = (Volume) getBaseVolume();
            // Axial
            // Statistics for all the lines in the ROI
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                if (loiManagerAxial.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesLineROI(shape, 0);
                            stats.add(result);
                        }
                    }
                }
            }
            // Coronal
            // Statistics for all the lines in the ROI
            for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                if (loiManagerCoronal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesLineROI(shape, 1);
                            stats.add(result);
                        }
                    }
                }
            }
            // Sagittal
            // Statistics for all the lines in the ROI
            for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                if (loiManagerSagittal.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesLineROI(shape, 2);
                            stats.add(result);
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * One series analysis per point, walking the lists of the current slice direction.
     */
    private List<Analysis> runSeriesStatsROIPoints(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializePointManager() && initializeROIManager() && initializeLineManagers()) {
            int sliceStatsDirection = getSliceDirection();
            Volume volume = (Volume) getBaseVolume();
            // Axial
            if (sliceStatsDirection == 0) {
                for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 0); poi != null; poi = poi.getNextAxial()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesPointROI(poi);
                            stats.add(result);
                        }
                    }
                }
            } // Coronal
            else if (sliceStatsDirection == 1) {
                for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 1); poi != null; poi = poi
                            .getNextCoronal()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesPointROI(poi);
                            stats.add(result);
                        }
                    }
                }
            } // Sagittal
            else if (sliceStatsDirection == 2) {
                // Statistics for all the points in the ROI
                for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
                    for (POI poi = poiManager.getPOIs(ctr, 2); poi != null; poi = poi
                            .getNextSagittal()) {
                        if (!onlySelected || poi.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.calculateSeriesPointROI(poi);
                            stats.add(result);
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Only the lines in the given slice of the given direction are measured.
     */
    private List<Analysis> runSliceStatsROILines(int sliceStatsDirection, int sliceStatsCurrentSlice,
            boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            Volume volume = (Volume) getCurrentVolume();
            // Axial
            if (sliceStatsDirection == 0) {
                if (loiManagerAxial.hasShapes(sliceStatsCurrentSlice)) {
                    for (LOIShape shape = loiManagerAxial.getShape(sliceStatsCurrentSlice); shape != null; shape = shape
                            .getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 0, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            } // Coronal
            else if (sliceStatsDirection == 1) {
                if (loiManagerCoronal.hasShapes(sliceStatsCurrentSlice)) {
                    for (LOIShape shape = loiManagerCoronal.getShape(sliceStatsCurrentSlice); shape != null; shape = shape
                            .getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 1, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            } // Sagittal
            else if (sliceStatsDirection == 2) {
                if (loiManagerSagittal.hasShapes(sliceStatsCurrentSlice)) {
                    for (LOIShape shape = loiManagerSagittal.getShape(sliceStatsCurrentSlice); shape != null; shape = shape
                            .getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            Analysis result = op.process(shape, 2, volume.getCurrentTimepoint());
                            stats.add(result);
                        }
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Only the points in the given slice of the given direction are measured.
     */
    private List<Analysis> runSliceStatsROIPoints(int sliceStatsDirection, int sliceStatsCurrentSlice,
            boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializePointManager() && initializeLineManagers()) {
            // Axial
            if (sliceStatsDirection == 0) {
                // Statistics for all the points in the ROI
                for (POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 0); poi != null; poi = poi
                        .getNextAxial()) {
                    if (!onlySelected || poi.isSelected()) {
                        Volume vol = (Volume) getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, vol.getCurrentTimepoint());
                        stats.add(result);
                    }
                }
            } // Coronal
            else if (sliceStatsDirection == 1) {
                // Statistics for all the points in the ROI
                for (POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 1); poi != null; poi = poi
                        .getNextCoronal()) {
                    if (!onlySelected || poi.isSelected()) {
                        Volume vol = (Volume) getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, vol.getCurrentTimepoint());
                        stats.add(result);
                    }
                }
            } // Sagittal
            else if (sliceStatsDirection == 2) {
                // Statistics for all the points in the ROI
                for (POI poi = poiManager.getPOIs(sliceStatsCurrentSlice, 2); poi != null; poi = poi
                        .getNextSagittal()) {
                    if (!onlySelected || poi.isSelected()) {
                        Volume vol = (Volume) getCurrentVolume();
                        PointStatROIOp op = new PointStatROIOp(this, vol, roiManager.getBuffer());
                        Analysis result = op.process(poi, vol.getCurrentTimepoint());
                        stats.add(result);
                    }
                }
            }
        }
        return stats;
    }

    /**
     * Sets the timepoint of every overlay that is a series.
     */
    private void setOverlaysTimepoint(int index) {
        for (ImageVolume overlay : getOverlays()) {
            if (overlay.getSeriesLength() > 1) {
                overlay.setCurrentSeriesPoint(index);
            }
        }
    }

    @Override
    public boolean isWorldMode() {
        // World mode is shared through the Context, not held per manager.
        return Context.getContext().isWorldMode();
    }

    public ImageVolume makeNewVolume() {
        return Context.getContext().makeNewVolume();
    }

    @Override
    public ProgressMeter makeProgressMeter() {
        return Context.getContext().makeProgressMeter();
    }

    public void runScript(String scriptName) {
        // Runs the script against this manager and the shared Context without user prompts.
        ScriptManager.runScriptSilently(scriptName, Context.getContext(), this);
    }

    /**
     * Line edits need no redraw at the command line.
     */
    @Override
    public void shapeAdded(LOIShape shape) {
    }

    @Override
    public void shapeChanged(LOIShape shape) {
    }

    @Override
    public void shapeDeleted(LOIShape shape) {
    }

    @Override
    public void shapeLabelChanged(LOIShape shape) {
    }

    @Override
    public void shapeSelectionChanged() {
    }

    /**
     * Whatever a script stored with setScriptResult, or null.
     */
    public Object getScriptResult() {
        return scriptResult;
    }

    public void setScriptResult(Object scriptResult) {
        this.scriptResult = scriptResult;
    }

    /**
     * Initialize the image representation of this slice.
     */
    private void initScreenData() {
        // Allocated once until hasScreenData is cleared. Sizes come from the slice direction; for
        // example, a coronal slice of 256×256×60 gives 256×60 images.
        if (!hasScreenData) {
            hasScreenData = true;
            int xDim = getXDim(sliceDirection);
            int yDim = getYDim(sliceDirection);
            screenSlice = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            screenSliceFiltered = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            // The int array is the image's backing store, so pixels written into rgbData appear in
            // screenSlice directly.
            rgbData = ((DataBufferInt) screenSlice.getRaster().getDataBuffer()).getData();
            overlayMixer = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            overlayMixerData = ((DataBufferInt) overlayMixer.getRaster().getDataBuffer()).getData();
            // Eight overlay slots exist, and images are created only for the overlays present now.
            overlayRGBData = new int[8][];
            overlayScreenSlice = new BufferedImage[8];
            overlayScreenSliceFiltered = new BufferedImage[8];
            List<ImageVolume> overlays = getOverlays();
            for (int ctr = 0; ctr < overlays.size(); ctr++) {
                if (overlayScreenSlice[ctr] == null) {
                    overlayScreenSlice[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
                    overlayScreenSliceFiltered[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
                    overlayRGBData[ctr] = ((DataBufferInt) overlayScreenSlice[ctr].getRaster().getDataBuffer())
                            .getData();
                }

            }
        }
    }

	// -------------------------------------
	// Volume Updates
	// -------------------------------------

	/**
	 * Updates the screen slice based on the given slice, and the current screen state. This will update all overlay images as necessary
	 * @param updateSlice The slice of the volume to render
	 */
	public void updateScreenSlice(int updateSlice) {
		Volume volume = (Volume) getBaseVolume();
		double screenImageBlack = getVolumeDisplayRangeMin(volume);
		double screenImageWhite = getVolumeDisplayRangeMax(volume);
		// Maps the display range onto 0–255. For example, black 0 and white 1000 give 0.255, so a
		// value of 500 becomes (int)(127.5 + 0.5), which is 128.
		double screenImageRatio = 255 / (screenImageWhite - screenImageBlack);
		Coordinate origin = volume.getOrigin();
		boolean isWorldMode = isWorldMode();		
		boolean isIndexTransformMode = isVolumeUsingTransform(volume);
		boolean hasOverlays = volumes.size() > 1;
		boolean isNegative = isVolumeDisplayNegative(volume);		
		int xDim = getXDim(sliceDirection);
		int yDim = getYDim(sliceDirection);
		double xSize = getXSize(sliceDirection);
		double ySize = getYSize(sliceDirection);
		double sliceSize = getSliceSize(sliceDirection);
		double temp = 0;
		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			int offsetY = xDim * ctrY;
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				int offset = offsetY + ctrX;
				// World mode turns the pixel index into millimetres from the origin, with y and z
				// negated, as getCurrentWorldPosition does.
				if (isWorldMode) {
					if (sliceDirection == 0) {
                		temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, isIndexTransformMode);
	        		} else if (sliceDirection == 1) {
	            		temp = volume.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, isIndexTransformMode);
	            	} else if (sliceDirection == 2) {
						temp = volume.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, isIndexTransformMode);
	            	}
				} else {					
					if (sliceDirection == 0) {
						temp = volume.getVoxelValueAtIndex(ctrX, ctrY, updateSlice, isIndexTransformMode);
					} else if (sliceDirection == 1) {
						temp = volume.getVoxelValueAtIndex(ctrX, updateSlice, ctrY, isIndexTransformMode);
					} else {
						temp = volume.getVoxelValueAtIndex(updateSlice, ctrX, ctrY, isIndexTransformMode);
					}					
				}				
				// A negative display reverses both comparisons, so high values go black.
				if ((!isNegative && temp <= screenImageBlack) || (isNegative && temp >= screenImageBlack)) {
					rgbData[offset] = 0xFF000000;
				} else if ((!isNegative && temp > screenImageWhite) || (isNegative && temp < screenImageWhite)) {
					rgbData[offset] = 0xFFFFFFFF;
				} else {
					int num = (int) ((temp - screenImageBlack) * screenImageRatio + 0.5);
					// The same level fills red, green and blue, with opaque alpha.
					rgbData[offset] = num | (num << 8) | (num << 16) | 0xFF000000;				
				}
				// The mixer is only cleared here and not written otherwise.
				overlayMixerData[offset] = 0;
			}
		}
		if (hasOverlays) {
			List<ImageVolume> overlays = getOverlays();
			for (int ctr = 0; ctr < overlays.size(); ctr++) {
				Volume overlay = (Volume) overlays.get(ctr);
				double overlayScreenMin = getVolumeDisplayRangeMin(overlay);
				double overlayScreenMax = getVolumeDisplayRangeMax(overlay);
				// Each overlay has its own range. Its ratio maps that range onto 0–255, as for the
				// base.
				double overlayScreenRatio = 255 / (overlayScreenMax - overlayScreenMin);
				isNegative = isVolumeDisplayNegative(overlay);	
				isIndexTransformMode = isVolumeUsingTransform(overlay);
				// This local shadows the field and follows the current volume's transform.
				boolean usingTransform = isCurrentVolumeUsingTransform();
				for (int ctrY = 0; ctrY < yDim; ctrY++) {
					int offsetY = xDim * ctrY;
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						int offset = offsetY + ctrX;
						if (isWorldMode) {
							if (sliceDirection == 0) {
		                		temp = overlay.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - ctrY) * ySize, (origin.zInt - updateSlice) * sliceSize, usingTransform && isIndexTransformMode);
		        			} else if (sliceDirection == 1) {
		            			temp = overlay.getVoxelValueAtCoordinate((ctrX - origin.xInt) * xSize, (origin.yInt - updateSlice) * sliceSize, (origin.zInt - ctrY) * ySize, usingTransform && isIndexTransformMode);
		            		} else if (sliceDirection == 2) {
	            				temp = overlay.getVoxelValueAtCoordinate((updateSlice - origin.xInt) * sliceSize, (origin.yInt - ctrX) * xSize, (origin.zInt - ctrY) * ySize, usingTransform && isIndexTransformMode);
		            		}
						} else {															
							if (sliceDirection == 0) {								
								// Outside world mode, overlays are sampled at each pixel's
								// millimetre position in the base grid, so an overlay with other
								// voxel sizes lines up with the base.
								temp = overlay.getVoxelValueAtMM(ctrX * xSize, ctrY * ySize, updateSlice * sliceSize, usingTransform, 0);
							} else if (sliceDirection == 1) {
								temp = overlay.getVoxelValueAtMM(ctrX * xSize, updateSlice * sliceSize, ctrY * ySize, usingTransform, 0);
							} else if (sliceDirection == 2) {								
								temp = overlay.getVoxelValueAtMM(updateSlice * sliceSize, ctrX * xSize, ctrY * ySize, usingTransform, 0);
							}							
						}
						// Below the minimum is fully transparent. Above the maximum is opaque
						// white. In between, alpha equals the grey level; for example, level 64
						// gives 0x40404040.
						if ((!isNegative && temp < overlayScreenMin) || (isNegative && temp > overlayScreenMin)) {
							overlayRGBData[ctr][offset] = 0;
						} else if ((!isNegative && temp > overlayScreenMax) || (isNegative && temp < overlayScreenMax)) {
							overlayRGBData[ctr][offset] = 0xFFFFFFFF;
						} else {							
							int num = (int) ((temp - overlayScreenMin) * overlayScreenRatio + 0.5);
							overlayRGBData[ctr][offset] = num | (num << 8) | (num << 16) | (num << 24);
						}
					}
				}
			}
		}
	}

	/**
	 * Masks are drawn in the order getUsedIndicesCurrentLast returns, from outlines already in
	 * screen space. Lines and points of the current slice are drawn through xform. roiManager,
	 * poiManager and the roi array must all exist.
	 */
	private void drawShapes(Graphics2D g2d, AffineTransform xform) {
		Vector<Integer> usedROIs = roiManager.getUsedIndicesCurrentLast();
		for (Integer x : usedROIs) {
			int ctr = x;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setColor(ROIColor.getTransparentColor(ctr));
			g2d.setColor(ROIColor.getColor(ctr));
			g2d.draw(roi[ctr]);
		}
		
		// LOI
		LOIManager managerLOI = getLOIManagerMain();
		int aSlice = getSliceNumber();
		// The cheap check for any shape at all runs before the per-slice lookup.
		if (managerLOI.hasShapes() && managerLOI.hasShapes(aSlice)) {
			LOIShape currentLOI = managerLOI.getShape(aSlice);
			while (currentLOI != null) {
				int color = currentLOI.getColor();
				g2d.setColor(ROIColor.getColor(color));
				currentLOI.setGraphics(g2d);
				g2d.draw(xform.createTransformedShape(currentLOI));
				currentLOI = currentLOI.getNext();
			}					
		}
		
		// POI
		if (poiManager.hasPoints(aSlice, sliceDirection)) {
			POI current = poiManager.getPOIs(aSlice, sliceDirection);
			while (current != null) {
				int color = current.getColor();
				g2d.setColor(ROIColor.getColor(color));
				current.setGraphics(g2d);
				java.awt.Shape currentShape = xform.createTransformedShape(current.getShape(sliceDirection));
				g2d.draw(currentShape);
				current = current.getNext(sliceDirection);
			}
		}
	}

	/**
	 * Outlines are built with the same screen transform that paintComponent draws with, so masks
	 * line up with the image.
	 */
	private void updateROIShape(int updateSlice, int size) {
		if (initializeROIManager() && initializeLineManagers() && initializePointManager() && roiManager.hasROI()) {
			roi = roiManager.getShape(updateSlice, sliceDirection, makeScreenTransform(size));
		}
	}	

	/**
	 * Paints from back to front: a black square, the base slice through its lookup table, the
	 * overlays, then the shapes when both flags allow them.
	 */
	private void paintComponent(Graphics g, int size, boolean drawROI) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
 		g2d.setColor(Color.BLACK);
 		g2d.fill(new Rectangle(0, 0, size, size));		 		
        // The lookup table's op writes coloured pixels from screenSlice into screenSliceFiltered,
        // which is what gets drawn.
        volumes.get(0).getLookupTableManager().getOp().filter(screenSlice, screenSliceFiltered);
        g2d.drawImage(screenSliceFiltered, makeScreenTransform(size), null);        
        drawOverlays(g2d, size);		
  	 	if (showROI && drawROI) {	
            drawShapes(g2d, makeScreenTransform(size));
  	 	}	
	}

	/**
	 * Scales the slice so that the volume's longest physical axis fills the width, keeping voxel
	 * aspect, and centres it. For example, a 256×128 slice with 1 mm voxels, a longest dimension
	 * of 256 and width 512 gives scale 2 and offsets 0 and 128.
	 */
	private AffineTransform makeScreenTransform(double width) {
		AffineTransform transform = new AffineTransform();		
		int xDim = getXDim(sliceDirection);
		int yDim = getYDim(sliceDirection);
		double xSize = getXSize(sliceDirection);			
		double ySize = getYSize(sliceDirection);
		double mmX = xDim * xSize;						
		double mmY = yDim * ySize;					
		double xyRatio = xSize / ySize;
		double yxRatio = ySize / xSize;
		double scaleX, scaleY;
		if (mmX > mmY) {						
			scaleX = (width / getLongestDim() * (xSize / getLongestDimSize()));			
			scaleY = width / getLongestDim() * yxRatio * (xSize / getLongestDimSize());
		} else {				
			scaleX = width / getLongestDim() * xyRatio * (ySize / getLongestDimSize());			
			scaleY = ((width / getLongestDim()) * (ySize / getLongestDimSize()));
		}
		double transX = (width - xDim * scaleX) / 2.0;
		double transY = (width - yDim * scaleY) / 2.0;							
		transform.setTransform(scaleX, 0.0, 0.0, scaleY, transX, transY);   				
		return transform;
	}

	/**
	 * Overlay i uses slot i − 1. The slots must have been created by initScreenData for the
	 * overlays present now.
	 */
	private void drawOverlays(Graphics2D g2d, int size) {
		for (int ctr = 1; ctr < volumes.size(); ctr++) {
			volumes.get(ctr).getLookupTableManager().getOp().filter(overlayScreenSlice[ctr - 1], overlayScreenSliceFiltered[ctr - 1]);
        	g2d.drawImage(overlayScreenSliceFiltered[ctr - 1], makeScreenTransform(size), null);        
		}		
	}

	/**
	 * Dimension of the axis with the largest extent in millimetres. Ties keep the earlier axis.
	 * For example, 256×256×60 with spacing 1, 1, 3 gives 256.
	 */
	private int getLongestDim() {
		Volume volume = (Volume) getBaseVolume();
		int longestDim = volume.getXDim();
		double longestDimSize = volume.getXSize();
		if (volume.getYDim() * volume.getYSize() > longestDim * longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		} if (volume.getZDim() * volume.getZSize() > longestDim * longestDimSize) {
			longestDim = volume.getZDim();
		}
		return longestDim;
	}

	/**
	 * Voxel size of the axis chosen by getLongestDim, so both describe the same axis.
	 */
	private double getLongestDimSize() {
		Volume volume = (Volume) getBaseVolume();
		int longestDim = volume.getXDim();
		double longestDimSize = volume.getXSize();
		if (volume.getYDim() * volume.getYSize() > longestDim * longestDimSize) {
			longestDim = volume.getYDim();
			longestDimSize = volume.getYSize();
		} if (volume.getZDim() * volume.getZSize() > longestDim * longestDimSize) {		
			longestDimSize = volume.getZSize();
		}
		return longestDimSize;
	}

	// -------------------------------------
	// Capturable Methods
	// -------------------------------------

	@Override
	public BufferedImage captureImage() {
		// Null while no volume is loaded. Otherwise the managers are created so that rendering can
		// read them.
		if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
			return getMainImage();
		} 
		return null;
	}

	/**
	 * Actions are not recorded at the command line.
	 */
	@Override
	public void recordAction(String name, String[] argValues, boolean forceNeedsUserInput) {
	}

	/**
	 * Capture naming is left to the caller, so these return null.
	 */
	@Override
	public File getCaptureDir() {
		return null;
	}

	@Override
	public String getCaptureName() {
		return null;
	}

	@Override
	public String getCaptureType() {
		return null;
	}

	public BufferedImage getMainImage() {
		// A new square image of captureSize is rendered at the current slice, with shapes.
		BufferedImage image = new BufferedImage(captureSize,  captureSize, BufferedImage.TYPE_INT_ARGB);
		initScreenData();
		updateScreenSlice(getSliceNumber());
		updateROIShape(getSliceNumber(), captureSize);
		paintComponent(image.getGraphics(), captureSize, true);
		return image;
	}

	@Override
	public BufferedImage getMainImage(boolean exclude) {	
		BufferedImage image = new BufferedImage(captureSize,  captureSize, BufferedImage.TYPE_INT_ARGB);
		initScreenData();
		updateScreenSlice(getSliceNumber());
		updateROIShape(getSliceNumber(), captureSize);
		// exclude leaves the ROI, line and point shapes out.
		paintComponent(image.getGraphics(), captureSize, !exclude);
		return image;
	}	

	/**
	 * Renders into the caller's image at the given slice, using its width as the size.
	 */
	public BufferedImage getMainImage(BufferedImage image, int slice) {
		initScreenData();
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());
		paintComponent(image.getGraphics(), image.getWidth(), true);
		return image;
	}

	public int getCaptureSize() {		
		return captureSize;
	}

	public int getVideoCaptureSize() {
		return captureSize / 2;
	}

	public BufferedImage getVideoImage() {
		// Half-size frames without alpha, with shapes included.
		return getMainImage(new BufferedImage(captureSize / 2, captureSize / 2, BufferedImage.TYPE_INT_RGB), getSliceNumber(), false);
	}
	
	@Override
	public BufferedImage getMainImage(BufferedImage image, int slice, boolean exclude) {
		initScreenData();
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());		
		paintComponent(image.getGraphics(), image.getWidth(), !exclude);
		return image;
	}	

	public BufferedImage getMainImage(BufferedImage image, int slice, int timeIndex, boolean exclude) {
		initScreenData();
		// Sets the current volume's series point before rendering, and the change stays after the
		// capture.
		getCurrentVolume().setCurrentSeriesPoint(timeIndex);
		updateScreenSlice(slice);
		updateROIShape(slice, image.getWidth());		
		paintComponent(image.getGraphics(), image.getWidth(), !exclude);
		return image;
	}

	@Override
	public String getManagerTitle() {
		// The title comes from the loaded file name without its extension.
		return FileUtilities.removeExtension(FileUtilities.getName(loadedURI));
	}

	@Override
	public void convertIndexToWorldCoordinate(Coordinate coor) {
		ImageVolume baseVolume = getBaseVolume();
		Coordinate origin = baseVolume.getOrigin();
		// Converts in place from the double fields, with the same formula as
		// getCurrentWorldPosition.
		coor.setValues((coor.xDbl - origin.xInt) * baseVolume.getXSize(), (origin.yInt - coor.yDbl) * baseVolume.getYSize(), (origin.zInt - coor.zDbl) * baseVolume.getZSize());
	}

	public void convertWorldToIndexCoordinate(Coordinate coor) {
		ImageVolume baseVolume = getBaseVolume();
		Coordinate origin = baseVolume.getOrigin();
		// The inverse of the conversion above, rounded to the nearest voxel. For example, 2 mm
		// with spacing 1 and origin 128 gives index 130.
		coor.setValues(Math.round(coor.xDbl / baseVolume.getXSize() + origin.xInt), Math.round(coor.yDbl / -baseVolume.getYSize() + origin.yInt), Math.round(coor.zDbl / -baseVolume.getZSize() + origin.zInt));
	}

	@Override
	public String getVersion() {
		return Mango.getVersionString();
	}

	// -------------------------------------
	// Shrink-Wrap ROI
	// -------------------------------------

	public void runShrinkWrapROI(double threshold, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) { 
        // Does not call the initialize helpers, so roiManager must already exist. The percentage
        // is taken of the current volume's series maximum.
        double threshMin = threshold;
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, (Volume) getCurrentVolume(), true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold);
    }
	
	/**
	 * All slices of one direction, with -1 for the slice number, and no initialize guard.
	 */
	public void runShrinkWrapROIAllSlices(double threshold, int sliceDirection, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
        double threshMin = threshold;
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE, true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
    }

	/**
	 * Single-slice form, also without an initialize guard.
	 */
	public void runShrinkWrapROISlice(double threshold, int sliceDirection, int sliceNumber, long roiMask, final int roiOutputColorIndex, boolean percentMax, boolean seriesUsesDynamicThreshold) {
        double threshMin = threshold;
        if (percentMax) {
        	Volume vol = (Volume) getCurrentVolume();
            vol.updateMaxMin(vol, vol.findRangeSeries());
            double imageMax = vol.getImageMax();
            threshMin = imageMax * (threshold / 100.0);            
        }
        roiManager.shrinkWrap2D(sliceNumber, sliceDirection, threshMin, Double.MAX_VALUE, true, roiMask, roiOutputColorIndex, false, roiManager.isUsing4dROI(), seriesUsesDynamicThreshold, true);
    }
	
	// -------------------------------------
	// VolumeUser
	// -------------------------------------

	@Override
	public String getName(ImageVolume volume) {
		// Null for a null volume. Otherwise the volume's title is used, or a name derived from its
		// file when the title is blank.
		String name = null;
		if (volume != null) {
			name = ((Volume) volume).getTitle();
			if (StringUtils.isBlank(name)) {
				name = StringUtilities.makeNiceImageName(FileUtilities.getName(getLoadedURI(volume)));
			}
		}
		return name;
	}

	// -------------------------------------
	// Unsupported at the command-line
	// -------------------------------------

	public BufferedImage makePluginOverlay(int sliceDirection) {
		// Plugin overlays need a window, so only a warning is logged and null returned.
		AppLogger.warn("makePluginOverlay() is not supported at the command-line");
		return null;
	}

	/**
	 * Slice listeners are not supported, so the request is only logged.
	 */
	public void addSliceListener(SliceListener listener, int sliceDirection) {
		AppLogger.warn("addSliceListener() is not supported at the command-line");
	}

	@Deprecated
	public void removePluginOverlays() {
		AppLogger.warn("removePluginOverlays() is not supported at the command-line");
	}

	public void removeSliceListener(SliceListener listener, int sliceDirection) {
		AppLogger.warn("removeSliceListener() is not supported at the command-line");
	}

	public void removePluginOverlay(BufferedImage pluginOverlay, int sliceDirection) {
		AppLogger.warn("removePluginOverlay() is not supported at the command-line");
	}

	public void logPoint(Coordinate coordinate, String des) {
		// Reads the current volume at the index coordinate and current timepoint, and records it
		// as a point analysis in the Context. The mask manager must already exist.
		Volume vol = (Volume) getCurrentVolume();
		Coordinate4D coor = new Coordinate4D(coordinate.xInt, coordinate.yInt, coordinate.zInt, vol.getCurrentSeriesPoint());
		PointStatROIOp op = new PointStatROIOp(this, vol, getROIManager().getBuffer());
		double result = op.process(coor, vol.getCurrentTimepoint());
		AnalysisPointImpl poi = new AnalysisPointImpl(coor, result, this, vol, des, "Point");
		Context.getContext().addAnalysisPoint(poi);
	}

	@Override
	public void saveWithName(String saveLocation) {
		File file = new File(saveLocation);
		// loadedURI is updated before saving, so the save and getManagerTitle use the new
		// location. A writable header moves the image file to the matching name in the header's
		// folder; otherwise the image file is left as it was.
		loadedURI = file.toURI();		
		Volume volume = (Volume) getBaseVolume();
		ReadableHeader header = volume.getReadableHeader();
		if (header != null) {
			if (header instanceof WritableHeader) {
				WritableHeader headerWritable = (WritableHeader) header;
				File imageFile = headerWritable.formatImageFile(file);
				volume.setImageFileName(imageFile.getAbsolutePath());
			}
		}
		save();		
	}

	/**
	 * Stored on the base volume only.
	 */
	public void addBookmark(Coordinate coord, String label) {
		((Volume) getBaseVolume()).addBookmark(coord, label);
	}

	/**
	 * Selects which of the volume's coordinate-space transforms is applied.
	 */
	public void setOrientationOption(ImageVolume volume, int index) {
		((Volume) volume).setSelectedCoordinateSpaceTransform(index);
	}
}
