package edu.garsalio.ric.cli;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.operations.LineOps;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterManager;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Manager implements
        Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser, ProjectionManager,
        ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {

    private FilterBuffer filterBuffer;
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private ROIManager roiManager;

    private URI loadedURI;

    private boolean hasScreenData;
    private boolean showROI;
    private boolean usingTransform;

    private final Coordinate currentCoordinate = new Coordinate();
    private final List<ScreenVolume> volumes = new ArrayList<>();
    private final List<Shape> lines;
    private final List<Shape> points;
    private final List<Surface> surfaces = new ArrayList<>();
    private final Map<ImageVolume, ClusterRejectionData> clusterDataMap;

    /**
     * Steps the series, or one axis of the current coordinate, forward by one. It never wraps: the
     * dimension is an exclusive bound. For example, with a z dimension of 10, a zInt of 9 stays at
     * 9 and false is returned. Any direction other than 0 to 3 also returns false.
     */
    public boolean increment(int direction) {
        boolean hasBaseImageTimeseries = getBaseVolume().getSeriesLength() > 1;
        boolean hasOverlayTimeseries = hasOverlayTimeseries();
        boolean baseImageIsCurrent = !isCurrentVolumeOverlay();

        // direction 3 steps through the series; 0, 1 and 2 step along z, y and x

        if (direction == 3) {
            boolean didIncrement = false;
            if (baseImageIsCurrent && hasBaseImageTimeseries) {
                // didIncrement records whether there was room to step, so at the last series point
                // nothing moves and false is returned. For example, with series length 5 and point
                // 4, no step is made. This branch runs only when the base image is current, so
                // getCurrentVolume and getBaseVolume are the same volume here.
                if (didIncrement = getCurrentVolume().getCurrentSeriesPoint() < getCurrentVolume().getSeriesLength() - 1) {
                    getBaseVolume().setCurrentSeriesPoint(getBaseVolume().getCurrentSeriesPoint() + 1);
                }
            } else {
                if (hasOverlayTimeseries) {
                    // The topmost overlay timeseries is the reference. If it is null, or already
                    // at its last point, false is returned and nothing moves.
                    ImageVolume refTimeseries = findTopOverlayTimeseries();
                    if (refTimeseries != null && (didIncrement = refTimeseries.getCurrentSeriesPoint() < refTimeseries.getSeriesLength() - 1)) {
                        refTimeseries.setCurrentSeriesPoint(refTimeseries.getCurrentSeriesPoint() + 1);
                        // This runs after the reference point is advanced, so the other overlay
                        // timeseries line up with the new point and not the old one.
                        reconcileOverlayTimeseries(refTimeseries);
                    }
                }
            }
            return didIncrement;
        } 
        else if (direction == 0) {
            int oldValue = currentCoordinate.zInt;
            int newValue = oldValue + 1;

            if (newValue < getBaseVolume().getZDim()) {
                // The int and double parts are both set so they keep the same whole-voxel
                // position. Any fractional part of the old double value is dropped.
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
        return getCurrentVolume() != getBaseVolume();
    }
    
    public boolean isCurrentVolumeUsingTransform() {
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
     * Reloads the base image from loadedURI. The filter buffer is dropped along with the old data.
     * The user and listeners are set again after clear and before the files are read.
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

        // A max that is not above the min leaves an empty display range, for example 0 and 0 from
        // the header. The range is then taken from the series data instead.
        if (volume.getImageMax() <= volume.getImageMin()) {
            volume.updateMaxMin(volume.findRangeSeries());
        }
        volume.updateDisplayRangeToImageRange();
        volumeReloaded(true);
    }

    /**
     * Keeps only the first surface. List.get throws if the list is empty.
     */
    public void removeAll() {
        Surface surface = surfaces.get(0);
        surfaces.clear();
        surfaces.add(surface);
    }

    /**
     * A shape with more than one point is held as a line. One or zero points means it is held as a
     * point.
     */
    public void removeShape(Shape shape) {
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
        ScreenVolume vs = null;
        for (ScreenVolume screenVol : volumes) {
            if (screenVol.getImageVolume() == volume) {
                vs = screenVol;
                break;
            }
        }

        volumes.remove(vs);
        // Screen data is marked as not built after the volume list changes.
        hasScreenData = false;
    }

    /**
     * The first entry is the one kept, so the base image stays and only overlays go. List.get
     * throws if the list is empty.
     */
    public void removeAllOverlays() {
        ScreenVolume vol = volumes.get(0);
        volumes.clear();
        volumes.add(vol);
        hasScreenData = false;
    }

    /**
     * Every ROI operation here first needs the ROI, line and point managers to initialize. If any
     * of them fails, the call does nothing. The size is in the image's physical units and is
     * turned into a voxel count per axis. For example, size 10 with 2.5 spacing gives 4, and with
     * 3 spacing it gives round(3.33) = 3. When sphere is false the shape is box-shaped.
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
     * Same size conversion as runAddROI, drawn in one slice. When circle is false the shape is
     * square.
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

    public List<Analysis> runAllSliceStats(int sliceDirection) {
        SliceStatOp op = new SliceStatOp(this, (Volume) getCurrentVolume());
        return Context.getContext().addAnalysis(op.calculateAllSliceStatsSync(sliceDirection, null));
    }

    /**
     * Point and line stats are gathered first and are kept even when the managers fail to
     * initialize. Only the mask stats depend on that step.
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

    public List<Analysis> runAllVolumeStats() {
        VolumeStatOp op = new VolumeStatOp(this, (Volume) getCurrentVolume());
        return Context.getContext().addAnalysis(op.calculateAllVolumesStatsSync(null));
    }

    /**
     * Same order as the slice version: point and line stats first, then mask stats if the managers
     * initialize.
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

    public void runCloseROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runClose3D(kernel, roiMask);
        }
    }

    public void runCloseROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runClose2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    /**
     * Returns an empty list when the managers fail to initialize.
     */
    public List<Cluster> runClusterAnalysis(ImageVolume overlay, double threshold) {
        List<Cluster> clusters = new ArrayList<>();
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {

            ClusterRejectionData crd = new ClusterRejectionData();

            // A new buffer is made on every call and stored under this overlay. Any earlier
            // cluster data for the overlay is replaced, and runGenerateClusterROI later reads this
            // stored entry.
            crd.buffer = ROIManager.createROIFileBuffer3D(
                    roiManager.getXDim(),
                    roiManager.getYDim(),
                    roiManager.getZDim()).asIntBuffer();

            crd.clusters = new EquivalentSetManager(true);
            clusterDataMap.put(overlay, crd);

            roiManager.findComponentMapVolume(threshold, false, (Volume) overlay, crd.buffer, crd.clusters);

            Vector<ClusterStat> stats = ClusterOperations.analyzeClusters(this, (Volume) overlay, crd);
            for (ClusterStat stat : stats) {
                clusters.add(new ClusterImpl(stat.makeAnalysis((Volume) overlay), overlay));
            }
        }
        return clusters;
    }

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
                // The buffer for this color is reused. It is rewound so the component map is
                // written from position zero again. The cluster sets are still rebuilt on every
                // call.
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
     * Uses the cluster data stored for this color by runComponentAnalysisROI. The label is the ROI
     * label plus " Cluster", trimmed, so an empty label gives just "Cluster".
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
     * 1L << color builds a mask with only this ROI's color bit set; color 3 gives binary 1000. In
     * multi-slice mode the hull covers the whole volume, otherwise only the current slice. A line
     * ROI is looked up in the axial, coronal and sagittal managers in that order, and only the
     * first one holding it is changed. If none holds it, nothing happens.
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
     * A null line, or a failed manager initialization, gives an empty array instead of null.
     */
    public double[] runCrosssectionMM(Line line, double step) {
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

    public void runDilateROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runDilate3D(kernel, roiMask);
        }
    }

    public void runDilateROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runDilate2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    public void runErodeROI(long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runErode3D(kernel, roiMask);
        }
    }

    public void runErodeROISlice(int sliceDirection, int sliceNum, long roiMask, int kernel) {
        if (initializeROIManager()
                && initializeLineManagers()
                && initializePointManager()) {
            roiManager.runErode2D(sliceNum, sliceDirection, kernel, roiMask);
        }
    }

    /**
     * An unknown filter name does nothing after prepareFilter has run.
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
     * Uses the cluster data stored for this overlay by runClusterAnalysis.
     */
    public void runGenerateClusterROI(ImageVolume overlay, int numberOfVoxelsThreshold) {
        ClusterOperations.makeROIOfCluster(roiManager, clusterDataMap.get(overlay), numberOfVoxelsThreshold, 0L, null);
    }

    /**
     * For each selected color, the threshold runs from the lower edge of the start bin to the
     * upper edge of the end bin. For example, start 2 and end 5 give mins[2] to maxs[5]. An index
     * of -1 means that color has no bin selection, and it is skipped. Passing false and 0L means
     * the result is not limited to an existing ROI.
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
                roiManager.doMakeBoundRangeROI(roiManager.getImageBounds(), threshMin, threshMax, false, 0L, selectedHistogramColor);
            }
        }
    }

    /**
     * Slice version of runGenerateHistogramROI: the same bin-to-threshold rule, applied to one
     * slice.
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
     * Same bin-to-threshold rule, but passing true and roiMask limits the result to voxels already
     * in those ROI colors.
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
     * Slice version of runGenerateHistogramWithinROI.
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

}
