package edu.garsalio.ric.cli;
import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.ScriptManager;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser,
        ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {
    /**
     * The data for displaying the image slice in its native orientation.
     */
    private BufferedImage screenSlice;
    /**
     * The data for displaying the filtered image slice in its native
     * orientation.
     */
    private BufferedImage screenSliceFiltered;
    /**
     * The data for displaying the overlay slices in their native orientation.
     */
    private BufferedImage overlayMixer;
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
     * One line manager per orientation. Each is indexed by slice number along its own axis: Z for
     * axial, Y for coronal and X for sagittal.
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
     * The ROI manager's buffer is handed to every statistics operation, so it must be initialized
     * before any of the run methods loop.
     */
    private POIManager poiManager;
    private ROIManager roiManager;
    /**
     * Guards initScreenData so its buffers are allocated only once.
     */
    private boolean hasScreenData;
    /**
     * Holds an index, and is shadowed by the Volume locals of the same name in the statistics
     * methods.
     */
    private int currentVolume;
    /**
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
     * Prepares the filter buffer so that filtering images may begin.
     */
    private void prepareFilter() {
        // Initialize the filter buffer
        if (filterBuffer == null) {
            // The buffer is sized from the base volume, so later slices must match its slice size.
            // For example, a 256 x 256 slice gives 65536 voxels.
            ImageVolume volume = getBaseVolume();
            ImageDimensions id = volume.getImageDimensions();
            int sliceSize = id.getNumVoxelsSlice();
            filterBuffer = new FilterBuffer((Volume) volume, sliceSize, volume.getWorkBuffers(),
                    volume.getVolumeIntercept());
        }
        // This is kept apart from the null check so that a buffer which already exists but reports
        // itself uninitialized is initialized again before use.
        if (!filterBuffer.isInitialized()) {
            filterBuffer.initialize();
        }
    }

    /**
     * Overlay series follow the reference series only in world mode, and only when at least one
     * overlay is a series.
     */
    private void reconcileOverlayTimeseries(ImageVolume refTimeseries) {
        if (hasOverlayTimeseries() && isWorldMode()) {
            setOverlaysTimepoint(refTimeseries.getCurrentSeriesPoint());
        }
    }

    /**
     * Returns one Analysis per matching line, taken at the current timepoint of the current
     * volume. Slice direction 0 is axial, 1 is coronal and 2 is sagittal. Any other direction, or
     * a failed manager initialization, yields an empty list rather than null.
     */
    private List<Analysis> runAllSliceStatsROILines(int sliceDirection, boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        // All three checks short-circuit, so the line managers are not touched when the ROI
        // manager fails to initialize.
        if (initializeROIManager() && initializeLineManagers() && initializeLineManagers()) {
            Volume baseVolume = (Volume) getBaseVolume();
            // Only its current timepoint is used; the loop bounds come from the base volume.
            Volume currentVolume = (Volume) getCurrentVolume();
            // Axial
            if (sliceDirection == 0) {
                // Find the slices that contain one or more lines
                for (int ctr = 0; ctr < baseVolume.getZDim(); ctr++) {
                    // hasShapes is tested first, so getShape is only walked for slices that hold
                    // lines.
                    if (loiManagerAxial.hasShapes(ctr)) {
                        // Run stats on each line
                        for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                            // With onlySelected false every line is measured, and with it true
                            // only selected lines are.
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
     * For the given direction, collects one Analysis per matching point across every slice, at the
     * current timepoint. An unknown direction gives an empty list.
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
                    // getPOIs(slice, direction) heads a list chained per orientation, so the next
                    // accessor must match the direction. Here that is getNextAxial, getNextCoronal
                    // or getNextSagittal.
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
     * Unlike the point version, this covers all three orientations and ignores the slice
     * direction. Results are ordered by timepoint first, then by axial, coronal and sagittal. For
     * example, 2 timepoints and 3 matching lines give 6 entries, the first 3 for timepoint 0.
     */
    private List<Analysis> runAllVolumeStatsROILines(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<Analysis>();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // The number of timepoints comes from the current volume, while the slice bounds come
            // from the base volume.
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
     * Uses the manager's own slice direction rather than a parameter and repeats the point pass
     * for every timepoint. With 3 timepoints and 4 matching points the list holds 12 entries,
     * grouped by timepoint.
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
     * Produces one series result per matching line, not one per timepoint. All three orientations
     * are always scanned.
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
                            // The timepoint is not passed here, because the operation computes
                            // across the series itself.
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
     * Produces one series result per matching point, in the manager's current slice direction
     * only.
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
     * Limited to the single slice sliceStatsCurrentSlice along the given direction. The slice
     * index is passed to the line managers as is, with no bounds check here.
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
     * Handles points on one slice only, in the given direction and at the current timepoint. An
     * unknown direction returns an empty list.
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
        // Single-frame overlays are left alone. The index is passed on without clamping, so it is
        // expected to be within each series' length.
        for (ImageVolume overlay : getOverlays()) {
            if (overlay.getSeriesLength() > 1) {
                overlay.setCurrentSeriesPoint(index);
            }
        }
    }

    /**
     * Read from the shared Context, so every caller sees the same mode.
     */
    @Override
    public boolean isWorldMode() {
        return Context.getContext().isWorldMode();
    }

    public ImageVolume makeNewVolume() {
        return Context.getContext().makeNewVolume();
    }

    @Override
    public ProgressMeter makeProgressMeter() {
        return Context.getContext().makeProgressMeter();
    }

    /**
     * Runs with this manager as the script's target, without interactive output. A script may
     * leave its result through setScriptResult.
     */
    public void runScript(String scriptName) {
        ScriptManager.runScriptSilently(scriptName, Context.getContext(), this);
    }

    /**
     * Line events need no action here, since there is no display to refresh.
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
     * Returns whatever a script last stored, or null if nothing has been stored.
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
        // The flag is set before allocation, so this block runs once. The buffers keep the
        // dimensions of the slice direction in effect at the first call and are not resized if it
        // changes later.
        if (!hasScreenData) {
            hasScreenData = true;
            int xDim = getXDim(sliceDirection);
            int yDim = getYDim(sliceDirection);
            // TYPE_INT_ARGB stores one int per pixel, with alpha in the high byte.
            screenSlice = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            screenSliceFiltered = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            // getData returns the raster's backing array, so writes to rgbData change screenSlice
            // directly. A 256 x 256 slice gives 65536 ints.
            rgbData = ((DataBufferInt) screenSlice.getRaster().getDataBuffer()).getData();
            overlayMixer = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
            // Also a backing array: writes into overlayMixerData appear in overlayMixer.
            overlayMixerData = ((DataBufferInt) overlayMixer.getRaster().getDataBuffer()).getData();
            // Each overlay array has eight slots. The loop below indexes them by overlay position,
            // so it relies on there being at most eight overlays.
            overlayRGBData = new int[8][];
            overlayScreenSlice = new BufferedImage[8];
            overlayScreenSliceFiltered = new BufferedImage[8];
            List<ImageVolume> overlays = getOverlays();
            for (int ctr = 0; ctr < overlays.size(); ctr++) {
                if (overlayScreenSlice[ctr] == null) {
                    overlayScreenSlice[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
                    overlayScreenSliceFiltered[ctr] = new BufferedImage(xDim, yDim, BufferedImage.TYPE_INT_ARGB);
                    // Only the unfiltered overlay image exposes its pixel array; the filtered copy
                    // is reached through its BufferedImage.
                    overlayRGBData[ctr] = ((DataBufferInt) overlayScreenSlice[ctr].getRaster().getDataBuffer())
                            .getData();
                }

            }
        }
    }

}
