package edu.garsalio.ric.cli;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.viewerprojection.ProjectionManager;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewersurface.SurfaceManager;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.operations.io.formats.mango.MangoFormat;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceArea;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceVolume;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.roi.lines.manager.LOIManager;
import edu.garsalio.ric.roi.mask.Mask;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.AppLogger;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.visualization.surface.primitives.Surface;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageType;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.InvalidHeaderException;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeIOException;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationBuilder;
import edu.garsalio.ric.volume.operations.calculation.ImageOperationTreeNode;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;
import edu.garsalio.ric.volume.operations.stats.PointStatROIOp;
import edu.garsalio.ric.volume.operations.stats.SliceStatROIOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatOp;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single object that serves the command line as volume, surface, projection, ROI, line and point
 * manager at once. Viewer-only hooks such as setBackground, saveOverlays and
 * pauseScriptForUserInput do nothing here.
 */
public class Manager implements Capturable, LabelListener, LineListener, LineUser, MetadataUser, PointUser, ProjectionManager, ROIUser, SurfaceManager, VolumeManager, VolumeUser, VolumeListener {
    private LOIManager loiManagerAxial;
    private LOIManager loiManagerCoronal;
    private LOIManager loiManagerSagittal;
    private POIManager poiManager;
    private ROIManager roiManager;
    private URI loadedURI;
    private int currentVolume;
    private final Coordinate currentCoordinate = new Coordinate();
    private final List<Shape> lines;
    private final List<Surface> surfaces = new ArrayList<>();
    

    /**
     * Point and line stats are collected before the manager check, so they are returned even when
     * mask stats are skipped. Slice bounds come from the base volume's dimensions while the values
     * are read from the current volume.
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
        // The && chain short-circuits. If the ROI manager fails to initialize, the line and point
        // managers are not attempted and no mask stats are added.
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            Volume vol = (Volume) getCurrentVolume();
            Volume volBase = (Volume) getBaseVolume();
            Map<Long, Analysis> results = null;
            SliceStatROIOp op = new SliceStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            // direction 0 fixes Z (axial), 1 fixes Y (coronal), otherwise X (sagittal)
            if (sliceStatsDirection == 0) {
                results = op.process(new ImageBounds(0, volBase.getXDim() - 1, 0, volBase.getYDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice));
            } else if (sliceStatsDirection == 1) {
                results = op.process(new ImageBounds(0, volBase.getXDim() - 1, sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volBase.getZDim() - 1));
            } else {
                results = op.process(new ImageBounds(sliceStatsCurrentSlice, sliceStatsCurrentSlice, 0, volBase.getYDim() - 1, 0, volBase.getZDim() - 1));
            }

            // Only the map's values are kept, so the mask keys are dropped from the result.
            stats.addAll(new ArrayList(results.values()));
        }
        return Context.getContext().addAnalysis(stats);
    }
    
    public void runSmooth(ROI roi) {
        // Anything that is not a line is ignored. A line is smoothed only by the first of the
        // axial, coronal and sagittal managers found to contain it.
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
    
    public Analysis runStat(ROI roi) {
        return Context.getContext().addAnalysis(roi.getStats(getCurrentVolume().getCurrentSeriesPoint()));
    }
    
    public List<Analysis> runSurfaceAreaStats(Surface surface) {
        // The cast requires a CompositeSurface; any other Surface fails here. The synchronous call
        // finishes the measurement before the stat is read.
        SurfaceArea sa = new SurfaceArea(this, (CompositeSurface)surface, null, null);
        sa.calculateSurfaceAreaSync(null);
        List<Analysis> list = new ArrayList<>();
        list.add(sa.getVisibleSurfaceStat());
        return Context.getContext().addAnalysis(list);
    }
    
    public List<Analysis> runSurfaceVolumeStats(Surface surface) {
        SurfaceVolume sa = new SurfaceVolume(this, (CompositeSurface)surface, null, null);
        sa.calculateSurfaceVolumeSync(null);
        List<Analysis> list = new ArrayList<>();
        list.add(sa.getVisibleSurfaceStat());
        return Context.getContext().addAnalysis(list);
    }

    @Override
    public void runThresholdToConvexHullROI(double threshold, boolean percentMax, 
            boolean excludeZero, boolean isSeries, 
            boolean isDynamicThreshold) {
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            double threshMin = threshold;
            if (percentMax) {
                Volume vol = (Volume) getCurrentVolume();
                // The range is refreshed across the series before the max is read, so a percentage
                // is taken of the current maximum. For example, an image max of 2000 with
                // threshold 25 gives a lower bound of 500.
                vol.updateMaxMin(vol, vol.findRangeSeries());
                final double imageMax = vol.getImageMax();
                threshMin = imageMax * (threshold / 100.0f);
            }
            // Double.MAX_VALUE as the upper bound means only the lower threshold limits the hull.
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
            // The buffer's series mode is set before thresholding, so the ROI is built as one mask
            // or as a series, matching makeSeriesROI.
            roiManager.updateROIBufferSeries(makeSeriesROI);
            return roiManager.runThresholdROI(threshMin, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
        }
        return false;
    }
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
            
            // The shrink wrap starts from the currently selected buffer entry and the current ROI.
            return roiManager.runShrinkWrap3D(threshMin, Double.MAX_VALUE, (Volume)getCurrentVolume(), false,
                    roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(),
                    excludeZero, isSeries, isDynamicThreshold);
        }
        return false;
    }
    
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

            // A slice number of -1 is what distinguishes this all-slices form from
            // runThresholdToShrinkWrapROISlice, which passes a real slice index.
            return roiManager.shrinkWrap2D(-1, sliceDirection, threshMin, Double.MAX_VALUE,
                    false, roiManager.getBuffer().getSelected(), roiManager.getCurrentROI(),
                    excludeZero, isSeries, isDynamicThreshold, true);
        }
        return false;
    }
    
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
    
    public Analysis runVolumeStats() {
        Volume vol = (Volume) getCurrentVolume();
        VolumeStatOp op = new VolumeStatOp(this, vol);
        OperationBuilder<Analysis> builder = new OperationBuilder<>(
                this, op);
        // Blocks until the statistic is computed.
        Analysis analysis = builder.runSynchronously();
        return Context.getContext().addAnalysis(analysis);
    }
    
    /**
     * Managers that were never initialized are skipped, so this is a no-op before any ROI, line or
     * point work.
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
    
    public List<Analysis> runVolumeStatsROI(long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats = new ArrayList<>();
        // Unlike the slice variant, point and line stats are added only when all three managers
        // initialize.
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            if (includePointsAndLines) {
                stats.addAll(runVolumeStatsROIPoints(onlySelectedPoints));
                stats.addAll(runVolumeStatsROILines(onlySelectedLines));
            }
            Volume vol = (Volume) getCurrentVolume();
            VolumeStatROIOp op = new VolumeStatROIOp(this, vol, roiManager.getBuffer(), roiMask, roiManager);
            OperationBuilder<Map<Long, Analysis>> builder = new OperationBuilder<>(this, op);
            Map<Long, Analysis> results = builder.runSynchronously();
            // Point and line lists already went through addAnalysis in their own methods, so only
            // the mask results are passed to it here.
            stats.addAll(Context.getContext().addAnalysis(new ArrayList(results.values())));
        }
        return stats;
    }
    
    public List<Analysis> runVolumeStatsROILines(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<>();
        Volume volume = (Volume) getBaseVolume();
        if (initializeROIManager() && initializeLineManagers() && initializePointManager()) {
            // Axial lines are indexed by Z slice, coronal by Y and sagittal by X. Each loop uses
            // the base volume's matching dimension and passes direction 0, 1 or 2 to the op.
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                if (loiManagerAxial.hasShapes(ctr)) {
                    for (LOIShape shape = loiManagerAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                        if (!onlySelected || shape.isSelected()) {
                            Volume vol = (Volume) getCurrentVolume();
                            final LineStatROIOp op = new LineStatROIOp(this, vol, roiManager.getBuffer());
                            // The timepoint comes from the base volume even though the values are
                            // read from the current volume.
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
    
    public List<Analysis> runVolumeStatsROIPoints(boolean onlySelected) {
        List<Analysis> stats = new ArrayList<>();
        if (initializePointManager()) {
            Volume volume = (Volume) getBaseVolume();
            for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
                // Each point is reached once, through the axial list of its Z slice.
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
    
    public void save() {
        // Does nothing until saveAs has set loadedURI. Write errors are logged and not thrown.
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
        // The range is refreshed only when fitting precision or thresholding an overlay needs it.
        if (fitPrecision || overlayThreshold) {
            volume.updateMaxMin(volume.findRangeSeries());
        }
        try {
            // loadedURI is set before the write, so a later save() targets this location even if
            // this write throws.
            loadedURI = new File(saveLocation).toURI();
            ImageBounds ib = new ImageBounds(xMin, xMax, yMin, yMax, zMin, zMax);
            ib.setRangeT(tMin, tMax);
            // Bits per voxel are derived from bytes; for example, 2 bytes gives 16 bits.
            ImageType it = new ImageType(numBytes, datatype, numBytes * 8, littleEndian);
            it.setCompressionType(compress ? 1 : 0);
            // Interpolation 0, 1 and 2 each set one flag; any other value sets none of them. The
            // overlay threshold always uses the screen volume's minimum, even when applyOverlay is
            // false.
            volume.writeFilesAs(new File(saveLocation), it, applyTransform ? 1 : 0,
                    orientation, volume.getOrigin(), true, headerFormat, applyDataScales, isWorldMode(), applyOverlay ? 
                    getCurrentScreenVolume() : null, true, 0,
                    interpolation == 0, interpolation == 1, interpolation == 2,
                    overlayThreshold, getCurrentScreenVolume().getScreenMin(), overlayMix,
                    fitPrecision, maintainZero, ib, xSize, ySize, zSize, tSize, true);
            // Reloads only after a write that did not throw.
            reload();
        } catch (VolumeIOException ex) {
            AppLogger.error(ex);
        } catch (InvalidHeaderException ex) {
            AppLogger.error(ex);
        }
    }
    
    public void saveAs(String saveLocation, Surface surface, boolean includeLinesAndPoints) {
        final MangoFormat mangoFormat = new MangoFormat();
        // A null surface writes every loaded surface to the file.
        mangoFormat.writeSurfaceFile(new File(saveLocation), (surface != null) ? 
                new Surface[] {surface} : surfaces.toArray(new Surface[surfaces.size()]), 
                includeLinesAndPoints ? getShapeData() : null, this);
    }
    
    public void saveOverlays() {}
    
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
    
    public void select(ROI roi, boolean select) {
        if (roi instanceof Mask) {
            // For masks the color is used as the mask index. Multi-slice mode changes the
            // selection on every slice; otherwise only the current slice and direction are
            // changed.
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
    
    public void setBackground(int rgb) {
    }
    
    @Deprecated
    public void setCoordinateSpace(int index) {
        // Applies the orientation option to the base volume, not the current volume.
        setOrientationOption(getBaseVolume(), index);
    }
    
    public void setCurrentPosition(Coordinate coord) {
        currentCoordinate.setValues(coord);
    }
    
    public void setCurrentSeriesPoint(int val) {
        final Volume volume = (Volume) getCurrentVolume();
        // Out-of-range values are ignored silently.
        if (val >= 0 && val < volume.getNumTimepoints()) {
            volume.setCurrentTimepoint(val);
            // Overlays follow only when the current volume is not the base volume. Overlays with a
            // single series point are left alone.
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
    
    public void setCurrentVolumeIndex(int index) {
        // No range check is made here.
        this.currentVolume = index;
    }
    
    public void selectMenuOption(String name) {
        AppLogger.warn("selectMenuOption(\"" + name + "\") is not supported at the command-line");
    }

    public List<Analysis> measureAll() {
        final List<Analysis> list = new ArrayList<>();
        for (Surface surface : surfaces) {
            // Base surfaces are left out of measurement.
            if (!surface.isBaseSurface()) {
                list.addAll(runSurfaceAreaStats(surface));
                list.addAll(runSurfaceVolumeStats(surface));
            }
        }
        for (Shape line : lines) {
            list.add(measureLine(line));
        }
        return Context.getContext().addAnalysis(list);
    }

    public void pauseScriptForUserInput() {}
    
    
    public String prepareImageOperationTreeNode(String input, 
            List<VolumeManager> managerList, VolumeManager originatingManager, 
            List<Double> valueList) {
        StringBuffer sb = new StringBuffer(input);
        // The input is rewritten in place. The parsed values are appended to the caller's
        // valueList in the order returned.
        double[] parsedValues = ImageOperationTreeNode.makeReplacements(sb, 
                originatingManager);
        for(double value : parsedValues){
            valueList.add(value);
        }
        return sb.toString();
    }

    public void recordPluginAction(String pluginName, String... args) {}
    
}
