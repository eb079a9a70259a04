/*
 * Finds, measures and turns into regions of interest the labelled clusters of a viewer's volume.
 * Each public method follows the same path: it builds a table that maps voxel labels to cluster
 * ids, picks the target clusters from the equivalence sets in their stored order, and then works
 * on voxels by scanning the shared label buffer in z, y, x order. For each matching voxel, the
 * value comes from the overlay volume and feeds the cluster's extremes, sums and center-of-mass
 * totals. The last method gives the selected clusters to the viewer's ROI manager, and the nested
 * comparator orders results from the largest cluster down.
 */
package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.EquivalentSet;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.utilities.JOptionPaneFocusable;
import edu.garsalio.ric.volume.Coordinate;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Performs operations on clusters on MangoSliceViewer instances
 * 
 */
public class ClusterOperations {

    /**
     * Find the next cluster and the coordinates in it
     * @param viewer a MangoSliceViewer to perform the analysis on
     * @param overlay the overlay to use
     * @param data the data
     * @param analyzeCoord a coordinate in the current cluster, or null to start from the first cluster
     * @param minSize the minimum size of a cluster
     * @return the Coordinate of the maximum value found
     */
    public static Coordinate findNextCluster(MangoSliceViewer viewer, ScreenVolume overlay, ClusterRejectionData data, Coordinate analyzeCoord, int minSize) {

        // The table is indexed by the label stored in the voxel buffer, and its entries are
        // compared with set hash codes later, so both must use the same id scheme.
        int[] clusterDataMap = new int[data.clusters.getNumLabels()];
        ROIManager.mapAllClusters(clusterDataMap, data.clusters);

        // Each extent is the reported dimension plus one; the scan and the flat index both use
        // these values as the voxel count along each axis.
        int xDim = viewer.getVolume().getXDim()+1;
        int yDim = viewer.getVolume().getYDim()+1;
        int zDim = viewer.getVolume().getZDim()+1;
        double xSize = viewer.getVolume().getXSize();
        double ySize = viewer.getVolume().getYSize();
        double zSize = viewer.getVolume().getZSize();



        // A value of -1 means there is no current cluster, so the loop below takes the first set
        // that is large enough. A coordinate on an unlabelled voxel (label 0 or less) also leaves
        // it at -1.
        int clusterToSearch = -1;
        if (analyzeCoord!=null) {
            // Row-major flat index: for example, with xDim 10 and yDim 20, voxel (3,4,2) maps to
            // 2*200 + 4*10 + 3 = 403.
            int index = analyzeCoord.zInt*xDim*yDim + analyzeCoord.yInt*xDim + analyzeCoord.xInt;
            int label = data.buffer.get(index);
            if (label>0) clusterToSearch = clusterDataMap[label];
        }
        
        Iterator<EquivalentSet> it = data.clusters.getAllSetsOrdered().iterator();
        Cluster cluster = null;
        // This flag is true when the previous set was the current cluster, so the next set of at
        // least minSize is chosen. For example, with sets A(3), B(50), C(10), minSize 5 and the
        // coordinate in A, A sets the flag and B is picked.
        boolean findNextCluster = false;
        
        while (it.hasNext() && cluster==null) {
            EquivalentSet set = it.next();
            // The set's hash code is the cluster id, the same key held in clusterDataMap.
            int clusterId = set.hashCode();
            int count = data.clusters.getCountsInSet(set);
            // Smaller sets are skipped but still pass the flag on, so a set below minSize that
            // follows the current cluster does not end the search.
            if (count>=minSize && (clusterToSearch==-1 || findNextCluster)) {
                cluster = new Cluster(count);
                clusterToSearch = clusterId;
            }
            
            findNextCluster = clusterToSearch==clusterId;
        }
        
        // no further cluster found, so wrap around to the first one
        if (cluster==null) {
            // The fallback takes the first ordered set without checking minSize, so the search
            // cycles back to the start after the last qualifying cluster.
            cluster = new Cluster(data.clusters.getCountsInSet(data.clusters.getAllSetsOrdered().get(0)));
            clusterToSearch = data.clusters.getAllSetsOrdered().get(0).hashCode();
        }
        
        if (cluster!=null) {
            Coordinate coor = new Coordinate();
            boolean isWorldMode = viewer.getToolBox().isWorldMode();
            
            // The meter counts z slices from 0 to zDim.
            ProgressMeter progress = viewer.makeProgressMeter("Finding Cluster");
            progress.start(0, 0, zDim);
            
            for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
                progress.setValue(ctrZ);
                
                for (int ctrY = 0; ctrY < yDim; ctrY++) {
                    for (int ctrX = 0; ctrX < xDim; ctrX++) {
                        int index = ctrZ*xDim*yDim + ctrY*xDim + ctrX;
                        int label = data.buffer.get(index);

                        if (label > 0) {
                            int clusterId = clusterDataMap[label];

                            if (clusterId==clusterToSearch) {
                                // In world mode, the index position is converted in place, and its
                                // double fields are then used to sample the overlay. Otherwise the
                                // overlay is sampled at index times voxel size in millimetres.
                                if (isWorldMode) {
                                    coor.setValues(ctrX, ctrY, ctrZ);
                                    viewer.convertIndexToWorldCoordinate(coor);
                                }
                                
                                
                                double value;
                                if (isWorldMode) value = overlay.getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, overlay.isIndexTransformMode());
                                else value = overlay.getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, overlay.isIndexTransformMode(), 0);
                                
                                
                                if (value>cluster.max) {
                                    cluster.max = value;
                                    cluster.maxCoord.setValues(ctrX, ctrY, ctrZ);
                                }
                                if (value<cluster.min) {
                                    cluster.min = value;
                                    cluster.minCoord.setValues(ctrX, ctrY, ctrZ);
                                }
                                
                                // The absolute value weights the center-of-mass sums, so negative
                                // values pull the center the same way positive ones do. The signed
                                // value is still used for sum and sumSquared.
                                double currentABS = Math.abs(value);
                                cluster.weightedSumX += currentABS*ctrX;
                                cluster.weightedSumY += currentABS*ctrY;
                                cluster.weightedSumZ += currentABS*ctrZ;
                                cluster.sum += value;
                                cluster.comSum += currentABS;
                                cluster.sumSquared += Math.pow(value,2);
                                cluster.size++;
                                
                            }
                        }
                    }
                }
                
                progress.setValue(progress.getMax());
            }
        }
        
        // Only the coordinate of the highest value is returned, and the other statistics gathered
        // above are dropped.
        return cluster.maxCoord;
    }
    
    /**
     * Analyze the clusters in a MangoSliceViewer
     * @param viewer a MangoSliceViewer to perform the analysis on
     * @param overlay the overlay to use
     * @param data the data
     * @param analyzeCoord a specific coordinate to analyze, or null for all clusters
     * @return a Vector of Cluster instances
     */
    public static Vector<Cluster> analyzeClusters(final MangoSliceViewer viewer, ScreenVolume overlay, ClusterRejectionData data, Coordinate analyzeCoord) {
        // A TreeMap keyed by cluster id keeps the clusters in ascending id order before the sort
        // by size.
        Map<Integer,Cluster> clusterMap = new TreeMap<Integer,Cluster>();
        int[] clusterDataMap = new int[data.clusters.getNumLabels()];
        ROIManager.mapAllClusters(clusterDataMap, data.clusters);
        
        int xDim = viewer.getVolume().getXDim()+1;
        int yDim = viewer.getVolume().getYDim()+1;
        int zDim = viewer.getVolume().getZDim()+1;
        double xSize = viewer.getVolume().getXSize();
        double ySize = viewer.getVolume().getYSize();
        double zSize = viewer.getVolume().getZSize();
        
        int clusterToSearch = -1;
        if (analyzeCoord!=null) {
            int index = analyzeCoord.zInt*xDim*yDim + analyzeCoord.yInt*xDim + analyzeCoord.xInt;
            int label = data.buffer.get(index);
            // A coordinate outside every cluster shows a warning on the Swing event thread and
            // returns null rather than an empty result, so callers must check for null.
            if (label<=0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        viewer.showWarningDialog("No cluster was found at that location! ", "Cluster Warning");
                    }
                });
                
                return null;
            } else {
                clusterToSearch = clusterDataMap[label];
            }
        }
        
        Iterator<EquivalentSet> it = data.clusters.getAllSetsOrdered().iterator();
        while (it.hasNext()) {
            EquivalentSet set = it.next();
            int clusterId = set.hashCode();
            int count = data.clusters.getCountsInSet(set);
            // Every non-empty set is measured here, with no minimum size. When a coordinate was
            // given, only its own cluster is created.
            if (count>0 && (clusterToSearch==-1 || clusterToSearch==clusterId)) {
                Cluster cluster = new Cluster(count);
                clusterMap.put(clusterId, cluster);
            }
        }
        
        Coordinate coor = new Coordinate();
        boolean isWorldMode = viewer.getToolBox().isWorldMode();
        
        ProgressMeter progress = viewer.makeProgressMeter("Analyzing Clusters");
        progress.start(0, 0, zDim);
        
        for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
            progress.setValue(ctrZ);
            
            for (int ctrY = 0; ctrY < yDim; ctrY++) {
                for (int ctrX = 0; ctrX < xDim; ctrX++) {
                    int index = ctrZ*xDim*yDim + ctrY*xDim + ctrX;
                    int label = data.buffer.get(index);

                    if (label > 0) {
                        int clusterId = clusterDataMap[label];
                        // Voxels whose cluster was not created above get null from the map and are
                        // skipped. This is how one analysis is limited to a single cluster.
                        Cluster cluster = clusterMap.get(clusterId);
                        if (cluster!=null) {
                            if (isWorldMode) {
                                coor.setValues(ctrX, ctrY, ctrZ);
                                viewer.convertIndexToWorldCoordinate(coor);
                            }

                            double value;
                            if (isWorldMode) value = overlay.getVolume().getVoxelValueAtCoordinate(coor.xDbl, coor.yDbl, coor.zDbl, overlay.isIndexTransformMode());
                            else value = overlay.getVolume().getVoxelValueAtMM(ctrX*xSize, ctrY*ySize, ctrZ*zSize, overlay.isIndexTransformMode(), 0);

                            if (value>cluster.max) {
                                cluster.max = value;
                                cluster.maxCoord.setValues(ctrX, ctrY, ctrZ);
                            }
                            if (value<cluster.min) {
                                cluster.min = value;
                                cluster.minCoord.setValues(ctrX, ctrY, ctrZ);
                            }

                            double currentABS = Math.abs(value);
                            cluster.weightedSumX += currentABS*ctrX;
                            cluster.weightedSumY += currentABS*ctrY;
                            cluster.weightedSumZ += currentABS*ctrZ;
                            cluster.sum += value;
                            cluster.comSum += currentABS;
                            cluster.sumSquared += Math.pow(value,2);
                            cluster.size++;
                        }
                    }
                }
            }
            
            progress.setValue(progress.getMax());
        }
  
        Collection<Cluster> clusters = clusterMap.values();
        // Collections.sort is stable, so clusters of equal count keep their ascending id order
        // from the TreeMap.
        Vector<Cluster> clusterVec = new Vector<Cluster>(clusters);
        Collections.sort(clusterVec, new ClusterComparator());
        
        return clusterVec;
    }
    
    /**
     * Make ROIs of all clusters on a MangoSliceViewer
     * @param viewer a MangoSliceViewer to perform the analysis on
     * @param overlay the overlay to use
     * @param data the data
     * @param analyzeCoord a specific coordinate to analyze, or null for all clusters
     * @param minSize the minimum size of a cluster to be made into an ROI
     */
    public static void makeROIOfCluster(MangoSliceViewer viewer, ScreenVolume overlay, ClusterRejectionData data, Coordinate analyzeCoord, int minSize) {
        Map<Integer,Cluster> clusterMap = new TreeMap<Integer,Cluster>();
        int[] clusterDataMap = new int[data.clusters.getNumLabels()];
        ROIManager.mapAllClusters(clusterDataMap, data.clusters);
        
        int xDim = viewer.getVolume().getXDim()+1;
        int yDim = viewer.getVolume().getYDim()+1;
        
        // As in the cluster search, a coordinate on an unlabelled voxel leaves the search at -1,
        // so every cluster of at least minSize becomes an ROI.
        int clusterToSearch = -1;
        if (analyzeCoord!=null) {
            int index = analyzeCoord.zInt*xDim*yDim + analyzeCoord.yInt*xDim + analyzeCoord.xInt;
            int label = data.buffer.get(index);
            if (label>0) clusterToSearch = clusterDataMap[label];
        }
        
        // The first pass only counts the qualifying clusters, to decide whether to offer
        // per-cluster colours before any Cluster is made.
        int numClusters = 0;
        Iterator<EquivalentSet> it = data.clusters.getAllSetsOrdered().iterator();
        while (it.hasNext()) {
            EquivalentSet set = it.next();
            int clusterId = set.hashCode();
            int count = data.clusters.getCountsInSet(set);
            if (count>=minSize && count>0 && (clusterToSearch==-1 || clusterToSearch==clusterId)) numClusters++;
        }
        
        boolean useMultipleColors = false;
        // The prompt appears only for 2 to 8 clusters. The limit of eight keeps every colour bit
        // inside the byte mask built below. Choosing the first option (0) turns on multiple
        // colours.
        if (numClusters>1 && numClusters<=8) {
            String message = "Use multiple ROI colors?";
            JOptionPaneFocusable jopf = new JOptionPaneFocusable(viewer.getFrame(), message, "", JOptionPane.DEFAULT_OPTION, null, 0);
            int selection = jopf.show();
            useMultipleColors = selection==0;
        }
        
        // Without multiple colours, every cluster keeps colour index -1 and the mask stays 0.
        int roiColorIndex = -1;
        byte colorMask = 0;
        
        it = data.clusters.getAllSetsOrdered().iterator();
        while (it.hasNext()) {
            EquivalentSet set = it.next();
            int clusterId = set.hashCode();
            int count = data.clusters.getCountsInSet(set);
            if (count>=minSize && count>0 && (clusterToSearch==-1 || clusterToSearch==clusterId)) {
                Cluster cluster = new Cluster(count);
                if (useMultipleColors) {
                    // Each chosen cluster takes the next colour index and sets its bit. For
                    // example, three clusters get indices 0, 1 and 2, and the mask becomes 1 | 2 |
                    // 4 = 7.
                    roiColorIndex++;
                    colorMask |= 1 << roiColorIndex;
                }
                
                cluster.roiColor = roiColorIndex;
                clusterMap.put(clusterId, cluster);
            }
        }
    
        // The ROI manager receives the label table, the chosen clusters keyed by id, and the
        // colour mask. Clusters are matched here by the same hash-code ids.
        viewer.getROIManager().doClusterROI(data, clusterDataMap, clusterMap, colorMask);
    }
    
    /**
     * Comparator used to sort clusters
     */
    static class ClusterComparator implements Comparator<Cluster> {

        @Override
        public int compare(Cluster o1, Cluster o2) {
            // Subtracting the first count from the second sorts in descending order, so larger
            // clusters come first.
            return o2.count - o1.count;
        }
        
    }
}
