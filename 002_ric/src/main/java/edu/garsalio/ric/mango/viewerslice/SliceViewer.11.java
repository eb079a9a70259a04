package edu.garsalio.ric.mango.viewerslice;

import edu.garsalio.ric.cli.ParameterNameAnnotation;
import edu.garsalio.ric.cli.ScriptablePlugin;
import edu.garsalio.ric.mango.Mango;
import edu.garsalio.ric.mango.ViewerController;
import edu.garsalio.ric.mango.core.Capturable;
import edu.garsalio.ric.mango.dialogs.script.Recordable;
import edu.garsalio.ric.mango.viewerslice.components.labeleditor.SeriesLabelEditorUser;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterImpl;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations.ClusterOperations;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay.ClusterAnalysisPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi.ClusterROIAnalysisPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.Crosssection;
import edu.garsalio.ric.mango.viewerslice.dialogs.crosssection.CrosssectionTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramPanel;
import edu.garsalio.ric.mango.viewerslice.dialogs.histogram.HistogramTool;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.Logical;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOpListener;
import edu.garsalio.ric.mango.viewerslice.dialogs.logical.operations.LogicalOperations;
import edu.garsalio.ric.mango.viewerslice.operations.LineOps;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.mango.viewerslice.window.ViewerFrame;
import edu.garsalio.ric.mango.viewersurface.operations.io.SurfaceIOListener;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.MetadataUser;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROILabelUser;
import edu.garsalio.ric.roi.ROIOperationTreeNode;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.mask.buffers.AbstractROIBuffer;
import edu.garsalio.ric.roi.mask.clipboard.ROIClipboardUser;
import edu.garsalio.ric.roi.mask.manager.ROIListener;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.roi.mask.manager.ROIUser;
import edu.garsalio.ric.roi.points.PointListener;
import edu.garsalio.ric.roi.points.PointUser;
import edu.garsalio.ric.roi.points.manager.POIManager;
import edu.garsalio.ric.utilities.CollectionUtilities;
import edu.garsalio.ric.utilities.SwingWidgetUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelListener;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;
import edu.garsalio.ric.volume.operations.OperationListener;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpression;
import edu.garsalio.ric.volume.operations.calculation.ImageCalcExpressionImpl;
import edu.garsalio.ric.volume.operations.filter.AbstractFilter;
import edu.garsalio.ric.volume.operations.filter.AbstractFilterRank;
import edu.garsalio.ric.volume.operations.filter.FilterBuffer;
import edu.garsalio.ric.volume.operations.filter.FilterManager;
import edu.garsalio.ric.volume.operations.filter.FilterOp;
import edu.garsalio.ric.volume.operations.filter.FilterRankSlice;
import edu.garsalio.ric.volume.operations.filter.FilterRankTime;
import edu.garsalio.ric.volume.operations.filter.FilterRankVolume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.VolumeStatROIOp;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * Shows 2D slices of a volume. Implements multiple interface methods for
 * interacting with Mango.
 *
 *
 */
public class SliceViewer extends JPanel implements Capturable, DropTargetListener, KeyListener, LabelListener, LineListener, LineUser, MetadataUser, OperationListener, PointListener, PointUser, ROIClipboardUser, ROILabelUser, ROIListener, ROIUser, Recordable, SeriesLabelEditorUser, LogicalOpListener, SurfaceIOListener, ViewerController, VolumeListener, VolumeManager, VolumeUser {

    private Crosssection crosssection;

    private FilterBuffer filterBuffer;
    
    private HistogramPanel histogram;
    
    private Mango mango;
    
    private POIManager poiManager;

    private ROIManager roiManager;

    private ViewerFrame frame;
    
    private Volume volume;

    /**
     * Statistics for all ROI-generated regions.
     * @param roiMask the ROI mask to analyze
     * @param includePointsAndLines whether to include points and lines
     * in the calculations
     * @param onlySelectedPoints whether to include only selected
     * points
     * @param onlySelectedLines whether to include only selected lines
     * @return statistics for all ROI-generated regions
     */
    public List<Analysis> runAllVolumeStatsROI(final long roiMask, boolean includePointsAndLines, boolean onlySelectedPoints, boolean onlySelectedLines) {
        List<Analysis> stats=new ArrayList<Analysis>();

        // Point and line results come first in the list, followed by ROI results. If nothing is
        // selected and includePointsAndLines is false, the list is empty.
        if(includePointsAndLines) {
            stats.addAll(runAllVolumeStatsROIPoints(onlySelectedPoints));
            stats.addAll(runAllVolumeStatsROILines(onlySelectedLines));
        }

        // ROI statistics are added only when at least one ROI is selected, and they are computed
        // synchronously on the calling thread.
        if(hasSelectedROIs()) {
            VolumeStatROIOp op=new VolumeStatROIOp(
                    this,
                    getCurrentVolume(),
                    roiManager.getBuffer(),
                    roiMask,
                    roiManager
            );

            stats.addAll(op.calculateAllVolumesStatsSync(this));
        }

        return stats;
    }

    /**
     * Uses mathematical morphology to close a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to close
     */
    public void runCloseROI(long roIColor, int kernel) {
        // This method takes the color first, but the manager takes the kernel first. Keep the
        // order when editing.
        roiManager.runClose3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to close a 2D slice ROI region.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to close
     * @param roIColor the mask of the ROI to close
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runCloseROISlice(int sliceDirection, int sliceNum, long roIColor, int kernel) {
        // The manager expects the slice number before the direction, the reverse of this method's
        // parameters.
        roiManager.runClose2D(sliceNum, sliceDirection, kernel, roIColor);
    }

    /**
     * Calculates cluster statistics.
     * @param vol the volume on which to calculate cluster statistics
     * @param threshold the threshold value before two voxels are
     * considered part of the same cluster; voxels below this theshold
     * are considered background and cannot be part of this cluster
     * @return cluster statistics
     */
    public List<Cluster> runClusterAnalysis(ImageVolume vol, double threshold) {
        List<Cluster> clusters=new ArrayList<Cluster>();

        // If the volume has no overlay, the method returns an empty list and shows no panel.
        ScreenVolume overlay=findOverlay((Volume)vol);
        if(overlay!=null) {
            // Clusters are found with this threshold before the overlay's cluster data is read for
            // analysis.
            ClusterOperations.findCluster(this, overlay, threshold);

            final Vector<ClusterStat> stats=ClusterOperations.analyzeClusters(this, overlay.getVolume(), overlay.getClusterData());

            for(ClusterStat stat : stats) {
                clusters.add(new ClusterImpl(stat.makeAnalysis(overlay), overlay.getVolume()));
            }

            //show the cluster panel
            ClusterAnalysisPanel.printClusters(this, overlay, stats.size(), stats);
        }

        return clusters;
    }

    /**
     * Detects cluster (connected components) components within an ROI mask.
     * @param mask the ROI color
     * @return ROI components
     */
    public List<Cluster> runComponentAnalysisROI(int mask) {
        List<Cluster> clusters=new ArrayList<Cluster>();

        final ScreenVolume overlay=getCurrentScreenVolume();
        // Components are found for the mask before the ROI manager's cluster data for that mask is
        // read. Unlike runClusterAnalysis, the current screen volume is used without a null check.
        ClusterOperations.findClusterROI(this, mask);

        final Vector<ClusterStat> stats=ClusterOperations.analyzeClusters(this, overlay.getVolume(), roiManager.getClusterData(mask));

        for(ClusterStat stat : stats) {
            clusters.add(new ClusterImpl(stat.makeAnalysis(overlay), overlay.getVolume()));
        }

        //show the cluster panel
        ClusterROIAnalysisPanel.printClusters(this, overlay, stats.size(), mask, stats);

        return clusters;
    }

    /**
     * Splits clustered ROIs.
     * @param roIColor the color index of the ROI to split
     * @param minClusterSize the minimum number of voxels required to form a cluster
     */
    public void runComponentSplitROI(int roIColor, int minClusterSize) {
        // A missing label defaults to "", and trim removes the leading space. So an unlabelled ROI
        // gives "Cluster", and one labelled "Left" gives "Left Cluster".
        final String label=(roiManager.getLabel(roIColor, "")+" "+"Cluster").trim();

        ClusterOperations.makeROIOfCluster(
                roiManager,
                roiManager.getClusterData(roIColor),
                minClusterSize,
                AbstractROIBuffer.getMasks()[roIColor],
                label
        );
    }
    
    /**
     * Creates a convex hull for the specified ROI.
     * @param roi the ROI for which to create a convex hull
     */
    public void runConvexHull(ROI roi) {
        doConvexHull(roi, true);
    }
    
    /**
     * Runs a convex hull on an ROI in all volumes.
     * @param roIColor the ROI mask for which to create a convex hull
     * @param outputColor the color of the output ROI mask
     */
    public void runConvexHullROI(long roIColor, int outputColor) {
        // Both doubles are passed as Double.MAX_VALUE. Whether 4D ROI is used follows the
        // manager's current setting rather than a parameter.
        roiManager.runConvexHull(
                Double.MAX_VALUE, 
                Double.MAX_VALUE, 
                false, 
                true, 
                roIColor, 
                outputColor, 
                false,
                roiManager.isUsing4dROI(),
                false
        );
    }

    /**
     * Runs a convex hull on a slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param roIColor the ROI mask to use when calculating the
     * convex hull
     * @param outputColor the color of the output ROI mask
     */
    public void runConvexHullROISlice(int sliceDirection, int sliceNumber, long roIColor, int outputColor) {
        // This is the slice form of runConvexHullROI, with the slice number placed before the
        // direction and the same fixed arguments.
        roiManager.runConvexHullROI(
                sliceNumber,
                sliceDirection, 
                Double.MAX_VALUE, 
                Double.MAX_VALUE, 
                false, 
                true, 
                roIColor, 
                outputColor, 
                false,
                roiManager.isUsing4dROI(),
                false
        );
    }

    /**
     * Gets crosssection values for the specified line in millimeters.
     * @param line the line from which to get crosssection values
     * @param step the distance in millimeters between points of the
     * crosssection
     * @return the crosssection values for the specified line
     */
    public double[] runCrosssectionMM(Line line, final double step) {
        // The cross-section tool is shown before the null check, so it opens even when no line is
        // given.
        showCrosssectionTool();

        if(line!=null) {
            //set state, use spacing distance
            Runnable runnable=new Runnable() {

                @Override
                public void run() {
                    CrosssectionTool frame=(CrosssectionTool)crosssection.getParentFrame();
                    if(frame!=null) {
                        frame.setCurrentState(true, step);
                    }
                }
            };
            // This blocks until the tool's state is set on the Swing event thread, so spacing mode
            // and step are in place before the line is set and sampled below. If the tool has no
            // parent frame, the state is left unchanged, but values are still returned.
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);

            crosssection.setCurrentLine(line);
            LineOps op=new LineOps(this);
            return op.getValues(line, false, -1);
        }
        else {
            // A null line returns the shared empty array rather than null, so callers can always
            // read the length.
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Gets crosssection values for the specified line in voxels.
     * @param line the line from which to get values
     * @return values for the specified line
     */
    public double[] runCrosssectionVoxels(Line line) {
        if(line!=null) {
            //set state, turn spacing off
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    CrosssectionTool frame=(CrosssectionTool)crosssection.getParentFrame();
                    if(frame!=null) {
                        frame.setCurrentState(false);
                    }
                }
            };
            // This waits on the event thread so spacing is off before the line is sampled. Unlike
            // runCrosssectionMM, this method does not show the tool first.
            SwingWidgetUtilities.invokeAndWaitSafely(runnable);

            crosssection.setCurrentLine(line);

            LineOps op=new LineOps(this);

            return op.getValues(line, false, -1);
        }
        else {
            return CollectionUtilities.EMPTY_DOUBLE_ARRAY;
        }
    }

    /**
     * Uses mathematical morphology to dilate a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the ROI mask
     */
    public void runDilateROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runDilate3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to dilate a 2D slice ROI region.
     * @param sliceDirection the direction of the slice
     * @param sliceNum the slice of the specified axis to dilate
     * @param roIColor the mask of the ROI to dilate
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runDilateROISlice(int sliceDirection, int sliceNum, long roIColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runDilate2D(sliceNum, sliceDirection, kernel, roIColor);
    }
    
    /**
     * Uses mathematical morphology to erode a 3D ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to erode
     */
    public void runErodeROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runErode3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to erode a 2D slice ROI region.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to erode
     * @param roiColor the mask of the ROI to erode
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runErodeROISlice(int sliceDirection, int sliceNum, long roiColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runErode2D(sliceNum, sliceDirection, kernel, roiColor);
    }

    /**
     * Runs a filter on all slices of all volumes.
     * @param filteroption the name of the filter to use on the data
     */
    public void runFilter(String filteroption) {
        //set volume state for filters
        prepareFilter();

        // prepareFilter above must run before the FilterOp is built, because it sets the volume
        // state the filter reads. If FilterManager knows no filter by that name, nothing runs and
        // nothing is reported.
        FilterOp filterop=new FilterOp(this, this);
        AbstractFilter filter=FilterManager.getFilter(filteroption);
        if(filter!=null) {
            filterop.runFilter(filter, null, filterBuffer, true, false);
        }
    }

    /**
     * Creates ROIs for each clustered region.
     * @param vol the volume on which to calculate cluster statistics
     * @param minSize the minimum number of voxels required to form a cluster
     */
    public void runGenerateClusterROI(ImageVolume vol, int minSize) {
        ScreenVolume overlay=findOverlay((Volume)vol);
        if(overlay!=null) {
            // Unlike runComponentSplitROI, this passes 0L as the mask and no label.
            ClusterOperations.makeROIOfCluster(
                    roiManager,
                    overlay.getClusterData(),
                    minSize,
                    0L,
                    null
            );
        }
    }
    
    /**
     * Generates ROIs for the range chosen in the histogram.
     * @param hist the histogram for which to generate ROIs
     */
    public void runGenerateHistogramROI(Histogram hist) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // A bin index of -1 means this color has no selected range, so that color is skipped.
            // The range spans from the start bin's minimum to the end bin's maximum. For example,
            // with minimums {0,10,20} and maximums {10,20,30}, start 1 and end 2 give 10 to 30.
            // Each selected color becomes the output color of its own ROI.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.doMakeBoundRangeROI(
                        roiManager.getImageBounds(),
                        threshMin,
                        threshMax,
                        false,
                        0L,
                        selectedHistogramColor
                );
             }
        }
    }
    
    /**
     * Generates ROIs for the range chosen in the histogram for a
     * slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param hist the histogram for which to generate ROIs
     */
    public void runGenerateHistogramROISlice(int sliceDirection, int sliceNumber, Histogram hist) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // A bin index of -1 means there is no selection for this color, so it is skipped.
            // Otherwise the range runs from the start bin's minimum to the end bin's maximum,
            // limited to the given slice. The Integer color is unboxed for the int parameter.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.makeBoundRangeROI(
                        sliceNumber,
                        sliceDirection,
                        threshMin,
                        threshMax,
                        false,
                        0L,
                        selectedHistogramColor.intValue()
                );
            }
        }
    }

    /**
     * Generates ROIs for the range chosen in the histogram in the
     * specified ROI.
     * @param hist the histogram for which to generate ROIs
     * @param roIColor the ROI mask
     */
    public void runGenerateHistogramWithinROI(Histogram hist, final long roIColor) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // Same bin-range rule as runGenerateHistogramROI, but true and roIColor restrict the
            // new ROI to voxels inside that mask.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.doMakeBoundRangeROI(
                        roiManager.getImageBounds(),
                        threshMin,
                        threshMax,
                        true,
                        roIColor,
                        selectedHistogramColor
                );
             }
        }
    }
    
    /**
     * Generates ROIs for the range chosen in the histogram in the
     * specified ROI for a slice.
     * @param sliceDirection the direction of the slice along which to
     * operate
     * @param sliceNumber the index of the slice in the specified
     * direction
     * @param hist the histogram from which to generate ROIs
     * @param roIColor the ROI mask
     */
    public void runGenerateHistogramWithinROISlice(
            int sliceDirection, 
            int sliceNumber, 
            Histogram hist, 
            final long roIColor
    ) {
        List<Integer> selectedColors=hist.getSelectedColors();

        //draw each selected color to an ROI
        for(Integer selectedHistogramColor : selectedColors) {
            double[] mins=hist.getBinRangeMinimums();
            double[] maxs=hist.getBinRangeMaximums();

            //the index of the histogram bin
            int minIndex=hist.getSelectedBinStartIndex(selectedHistogramColor);
            int maxIndex=hist.getSelectedBinEndIndex(selectedHistogramColor);

            // Same bin-range rule as the slice variant, restricted to the given ROI mask by the
            // true flag.
            if(minIndex!=-1 && maxIndex!=-1) {
                double threshMin=mins[minIndex];
                double threshMax=maxs[maxIndex];

                roiManager.makeBoundRangeROI(
                        sliceNumber,
                        sliceDirection,
                        threshMin,
                        threshMax,
                        true,
                        roIColor,
                        selectedHistogramColor.intValue()
                );
            }
        }
    }
    
    /**
     * Generates an ROI from the logical combination of overlays.
     * @param vols overlays
     */
    public void runGenerateLogicalROI(List<ImageVolume> vols) {
        Logical logical=new Logical(null);
        for(ImageVolume vol : vols) {
            logical.addOverlay((Volume)vol);
        }

        // The bounds cover the whole of the viewer's volume field. For example, 256×256×128 gives
        // 0–255, 0–255 and 0–127.
        roiManager.doMakeLogicalROI(
                logical,
                new ImageBounds(
                        0, volume.getXDim()-1, 
                        0, volume.getYDim()-1, 
                        0, volume.getZDim()-1
                )
        );
    }
    
    /**
     * Creates a histogram.
     * @param numBins the number of histogram buckets into which to place values
     * @param threshMin the filter minimum -- values below this minimum
     * will be filtered out
     * @param threshMax the filter maximum -- values above this maximum
     * will be filtered out
     * @param excludeZero whether to exclude zero values
     * @param integerMode whether to use only integer values in creating the
     * buckets
     * @return histogram for the specified settings
     */
    public Histogram runHistogram(final int numBins, final double threshMin, final double threshMax, boolean excludeZero, boolean integerMode) {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                HistogramTool frame=histogram.getHistogramDialog();
                if(frame!=null) {
                    frame.setCurrentState(numBins, threshMin, threshMax, excludeZero, integerMode, false);
                }
            }
        };
        // The dialog is updated and waited for on the event thread before the synchronous
        // calculation, so the dialog and the returned histogram reflect the same settings. This
        // variant passes false for the ROI flag and -1L as the mask.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);

        return histogram.updateStatsSync(numBins, threshMin, threshMax, false, true, excludeZero, integerMode, -1L);
    }
    
    /**
     * Creates a histogram.
     * @param numBins the number of histogram buckets into which to place values
     * @param threshMin the filter minimum -- values below this minimum
     * will be filtered out
     * @param threshMax the filter maximum -- values above this maximum
     * will be filtered out
     * @param roIColor the ROI mask in which to filter the data
     * @param excludeZero whether to exclude zero values
     * @param integerMode whether to use only integer values in creating the
     * buckets
     * @return histogram for the specified settings
     */
    public Histogram runHistogramROI(final int numBins, final double threshMin, final double threshMax, long roIColor, boolean excludeZero, boolean integerMode) {
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                HistogramTool frame=histogram.getHistogramDialog();
                if(frame!=null) {
                    frame.setCurrentState(numBins, threshMin, threshMax, excludeZero, integerMode, true);
                }
            }
        };
        // This waits for the dialog to take the ROI-mode state before the histogram is calculated
        // synchronously.
        SwingWidgetUtilities.invokeAndWaitSafely(runnable);

        //make sure we have a filter only in the mask
        return histogram.updateStatsSync(numBins, threshMin, threshMax, true, true, excludeZero, integerMode, roIColor);
    }

    /**
     * Creates histogram statistics for an overlay.
     * @param vols overlays
     * @return overlay analysis
     */
    public Analysis runLogicalAnalysis(List<ImageVolume> vols) {
        Logical logical=new Logical(null);
        for(ImageVolume vol : vols) {
            logical.addOverlay((Volume)vol);
        }

        //make the stat
        LogicalOperations op=new LogicalOperations(this, this);
        // The analysis spans the full extent of the viewer's volume, from 0 to each dimension
        // minus one.
        AnalysisImpl stat=op.doAnalyze(
                logical,
                0, volume.getXDim()-1, 
                0, volume.getYDim()-1, 
                0, volume.getZDim()-1
        );

        //show the panel
        logicalCalculationFinished(stat);

        return stat;
    }

    /**
     * Uses mathematical morphology to erode follow by dilation a 3D
     * ROI region.
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     * @param roIColor the mask of the ROI to open
     */
    public void runOpenROI(long roIColor, int kernel) {
        // The kernel comes before the color in the manager call, the reverse of this method's
        // order.
        roiManager.runOpen3D(kernel, roIColor);
    }

    /**
     * Uses mathematical morphology to erode follow by dilation a 2D
     * slice ROI region.
     * @param direction the direction of the slice along which to
     * operate
     * @param sliceNum the slice of the specified axis to open
     * @param roIColor the mask of the ROI to open
     * @param kernel the number of adjacent voxels to each voxel included
     * in the filter
     */
    public void runOpenROISlice(int direction, int sliceNum, long roIColor, int kernel) {
        // The slice number and direction are swapped relative to this method's parameters.
        roiManager.runOpen2D(sliceNum, direction, kernel, roIColor);
    }

    /**
     * Runs a mathematical expression on the current volume.
     * @param expression the mathematical expression to run
     * @param selectionArea the selection mode
     * @param createNewViewer whether to create a new viewer with the calculated value
     * @param allSeriesPoints whether to operate on all series points
     * @param roiSlicesOnly whether to operate only on slices containing ROIs
     * @return new viewer if requested, {@code this} otherwise
     */
    public VolumeManager runOperation(String expression, int selectionArea, boolean createNewViewer, boolean allSeriesPoints, boolean roiSlicesOnly) {
        ImageCalcExpression op=new ImageCalcExpressionImpl(expression, this, selectionArea, allSeriesPoints, roiSlicesOnly);

        // With a new viewer requested, the result comes from Mango's new viewer and this volume is
        // left unchanged. Otherwise the expression is applied in place and this viewer is
        // returned.
        if(createNewViewer) {
            return mango.addViewer(op, false);
        }
        else {
            doOperationImage(op, false);
            return this;
        }
    }

    /**
     * Runs an operation on an ROI.
     * @param expression the ROI logic expression to run
     * @param roiOutputColor the color of the output ROI mask
     */
    public void runOperationROILogic(String expression, int roiOutputColor) {
        //make replacements for the ROIs in the operation
        String operationString=ROIOperationTreeNode.makeReplacements(expression, roiManager);

        // ROI names are replaced before the tree is parsed. The unreplaced expression is kept on
        // the node. If parsing yields no tree, nothing is done.
        ROIOperationTreeNode startNode=ROIOperationTreeNode.makeOperationTree(operationString);
        if(startNode!=null) {
            startNode.setOriginalOperation(expression);

            // In multi-slice mode the operation runs on the whole volume. Otherwise it is limited
            // to the current main slice and direction.
            if(isMultiSliceMode()) {
                doOperationROI(startNode, roiOutputColor, true);
            }
            else {
                doOperationROI(startNode, roiOutputColor, getMainSliceNumber(), getMainSliceDirection(), true);
            }
        }
    }

    /**
     * Performs a statistical operation on a series of volumes.
     * @param firstIndex the first index to work with
     * @param lastIndex the last index to work with
     * @param seriesLength the series length to select
     * @param statoption the type of statistic to calculate
     * @return viewer with the calculated statistics
     */
    @ParameterNameAnnotation(names = {"startingSeriesIndex", "endingSeriesIndex", "seriesGroupSize", "statisticType"})
    public VolumeManager runOperationSeriesStatistic(int firstIndex, int lastIndex, int seriesLength, int statoption) {
        // The annotation gives script-visible names to the parameters in order, so keep it in step
        // with the signature.
        return mango.addViewer(new ImageCalcExpressionImpl(this, firstIndex, lastIndex, seriesLength, statoption), false);
    }

    /**
     * Runs a plugin on this viewer.
     * @param pluginName the name of the plugin to run
     * @param args the arguments for running the plugin, if any.  See
     * specific plugin for valid argument types.
     * @return plugin output, {@code null} for plugins that are not scriptable
     */
    public Object runPlugin(String pluginName, String[] args) {
        // Only scriptable plugins return a result. Others are launched on this viewer, and the
        // method returns null.
        if(Mango.isScriptablePlugin(pluginName)) {
            ScriptablePlugin sp=(ScriptablePlugin)Mango.findPlugin(pluginName);
            return sp.doOperation(mango, this, false, args);
        }
        else {
            Mango.usePlugin(this, pluginName);
            return null;
        }
    }

    /**
     * Propagates an ROI from a slice to a range of slices.
     * @param sliceDirection the direction along which to operate
     * @param sliceNumber the slice to propagate from
     * @param startSlice the first slice of the range
     * @param endSlice the last slice of the range
     * @param roiMask the mask of the ROI to propagate
     * @param roiOutputColorIndex the color of the output ROI mask
     */
    public void runPropagateROISlice(int sliceDirection, int sliceNumber, int startSlice, int endSlice, long roiMask, int roiOutputColorIndex) {
        // Unlike the morphology calls, the arguments are passed in this method's own order.
        roiManager.runPropagate(sliceDirection, sliceNumber, startSlice, endSlice, roiMask, roiOutputColorIndex);
    }

    /**
     * Runs a simple threshold filter that filters based absolute
     * values or a percent of the maximum.
     * @param min the first value of the threshold range
     * @param max the last value of the threshold range
     * @param percentMax whether values are a percent of the maximum
     * @param excludeZero whether to exclude zero values
     * @param makeSeriesROI whether to make an ROI over the series
     * @param seriesUsesDynamicThreshold whether the series ROI uses a
     * dynamic threshold
     * @return the result of the range operation
     */
    @Override
    public boolean runRangeToROI(double min, double max, boolean percentMax, boolean excludeZero, boolean makeSeriesROI, boolean seriesUsesDynamicThreshold) {
        double threshMin=min;
        double threshMax=max;
        
        if(percentMax) {
            Volume vol=getCurrentVolume();
            //need to make sure we have range info
            vol.updateMaxMin(vol.findRangeSeries());
            double imageMax=vol.getImageMax();
            // The percentages scale the current volume's maximum across its series. For example,
            // with an image maximum of 2000, min 10 and max 50 give thresholds of 200 and 1000.
            // The call above refreshes the range first so that getImageMax reflects the whole
            // series before it is read.
            threshMin=imageMax * (min/100);
            threshMax=imageMax * (max/100);
        }
        
        return roiManager.runRangeROI(threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
    }

    /**
     * Runs a simple threshold filter that filters based absolute
     * values or a percent of the maximum.
     * @param min the first value of the threshold range
     * @param max the last value of the threshold range
     * @param direction the direction along which to operate
     * @param slice the slice to operate on
     * @param percentMax whether values are a percent of the maximum
     * @param excludeZero whether to exclude zero values
     * @param makeSeriesROI whether to make an ROI over the series
     * @param seriesUsesDynamicThreshold whether the series ROI uses a
     * dynamic threshold
     * @return the result of the range operation
     */
    public boolean runRangeToROISlice(
            double min, 
            double max, 
            int direction, 
            int slice, 
            boolean percentMax, 
            boolean excludeZero, 
            boolean makeSeriesROI, 
            boolean seriesUsesDynamicThreshold
    ) {
        double threshMin=min;
        double threshMax=max;
        
        if(percentMax) {
            Volume vol=getCurrentVolume();
            //need to make sure we have range info
            vol.updateMaxMin(vol.findRangeSeries());
            double imageMax=vol.getImageMax();
            // Same scaling as runRangeToROI: with an image maximum of 2000, min 10 and max 50
            // become 200 and 1000. The range is refreshed first so the maximum covers the whole
            // series.
            threshMin=imageMax * (min/100);
            threshMax=imageMax * (max/100);
        }
        
        // The slice and direction are passed in the reverse of this method's parameter order.
        return roiManager.runRangeROI(slice, direction, threshMin, threshMax, excludeZero, makeSeriesROI, seriesUsesDynamicThreshold);
    }

    /**
     * Runs a rank filter on all slices of all volumes.
     * @param numberOfNeighbors the number of neighbors around each
     * voxel with which it should be filtered
     * @param opIndex the rank filtering method to use
     * @param dir the filter type: 1 for time, 2 for slice, 4 for volume
     */
    public void runRankFilter(int numberOfNeighbors, int opIndex, int dir) {
        //set volume state for filters
        prepareFilter();
        
        // Only dir values 1 (time), 2 (slice) and 4 (volume) build a filter. Any other value
        // leaves it null, so the method returns without filtering and without reporting anything.
        AbstractFilterRank filter=null;
        if(dir==1) {
            filter=new FilterRankTime(opIndex, numberOfNeighbors);
        }
        else if(dir==2) {
            filter=new FilterRankSlice(opIndex, numberOfNeighbors);
        }
        else if(dir==4) {
            filter=new FilterRankVolume(opIndex, numberOfNeighbors);
        }

        if(filter!=null) {
            FilterOp filterop=new FilterOp(this, this);
            filterop.runRankfilter(filter, filterBuffer);
        }
    }

    /**
     * Reflects ROIs, and optionally points and lines, across an axis.
     * @param sliceDirection the slice direction
     * @param axis the axis across which to reflect
     * @param vertical whether to reflect vertically
     * @param includePointsAndLines whether to reflect points and lines
     * @param onlySelectedLines whether to only reflect selected lines
     * @param onlySelectedPoints whether to only reflect selected points
     */
    public void runReflectROI(int sliceDirection, int axis, boolean vertical, boolean includePointsAndLines, boolean onlySelectedLines, boolean onlySelectedPoints) {
        if(includePointsAndLines) {
            // Points and lines are reflected before runReflection, so both are given the current
            // ROI as it is before the ROI is reflected. Note the argument order: reflectPOIs takes
            // the slice direction, then vertical, then axis, while the line reflection takes axis,
            // then vertical.
            poiManager.reflectPOIs(sliceDirection, vertical, axis, roiManager.getCurrentROI(), onlySelectedPoints);
            getLOIManagerMain().reflect(axis, vertical, roiManager.getCurrentROI(), onlySelectedLines);
        }
        roiManager.runReflection(sliceDirection, axis, vertical);
    }
}// end Class SliceViewer
