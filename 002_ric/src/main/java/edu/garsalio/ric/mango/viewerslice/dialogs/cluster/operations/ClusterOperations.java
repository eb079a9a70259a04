package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.operations;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.SliceViewer;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterRejectionData;
import edu.garsalio.ric.mango.viewerslice.dialogs.cluster.ClusterStat;
import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.roi.EquivalentSet;
import edu.garsalio.ric.roi.EquivalentSetManager;
import edu.garsalio.ric.roi.mask.manager.ROIManager;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * All the operations and methods used to process the data for the cluster analysis.
 */

public final class ClusterOperations {
	/** Don't let anyone instantiate this class. */
	private ClusterOperations( ) {
		// do nothing
	}
	
	/**
	 * Analyze each cluster contained in the label buffer inside the Cluster Rejection Data object. It reads the
	 * maximum, minimum, size, center-of-mass, and intensity sums of each cluster from the overlay data.
	 * The clusters are returned sorted by count, then sum, then position of the maximum.
	 */
	public static Vector<ClusterStat> analyzeClusters(VolumeManager viewer, Volume overlay, ClusterRejectionData data) {
		// Keyed by cluster ID, which is the equivalent set's hash code, the same value
		// mapAllClusters stores per label.
		Map<Integer, ClusterStat> clusterMap = new TreeMap<Integer, ClusterStat>();
		
		// Indexed by voxel label. Labels not filled in by mapAllClusters keep the default 0.
		int [] clusterDataMap = new int[data.clusters.getNumLabels()];
		mapAllClusters(clusterDataMap, data.clusters );
		
		
		// Each dimension getter gets one added, so every axis is scanned from 0 up to that value
		// inclusive. The buffer is x-fastest: with xDim = yDim = 10, voxel (2,3,4) is at 4*100 +
		// 3*10 + 2 = 432.
		int xDim = viewer.getBaseVolume().getXDim() + 1;
		int yDim = viewer.getBaseVolume().getYDim() + 1;
		int zDim = viewer.getBaseVolume().getZDim() + 1;
		
		Iterator <EquivalentSet> it = data.clusters.getAllSetsOrdered().iterator( );
		while (it.hasNext( )) {
			EquivalentSet set = it.next( );
			
			int clusterId = set.hashCode( );
			int count = data.clusters.getCountsInSet( set );
			
			// Ignore empty sets
			if (count > 0) {
				ClusterStat cluster = new ClusterStat( count );
				
				clusterMap.put(clusterId, cluster);
			}
		}
		
		ProgressMeter progress = viewer.makeProgressMeter( );
		progress.setDescription( "Analyzing Clusters" );
		progress.start( 0, 0, zDim );
		
		VolumeData volData = new VolumeData(viewer, overlay);
		
		int index, label, clusterId;
		double value;
		
		ClusterStat cluster;
		
		for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
			progress.setValue( ctrZ );
			
			for (int ctrY = 0; ctrY < yDim; ctrY++) {
				for (int ctrX = 0; ctrX < xDim; ctrX++) {
					index = (ctrZ * xDim * yDim) + (ctrY * xDim) + ctrX;
					
					label = data.buffer.get( index );
					
					// A label of 0 or less is outside every cluster.
					if (label > 0) {
						clusterId = clusterDataMap[label];
						
						cluster = clusterMap.get( clusterId );
						
						if (cluster != null) {
							value = volData.getValue(ctrX, ctrY, ctrZ);
							
							if (value>cluster.max) {
								cluster.max = value;
								cluster.maxCoord.setValues( ctrX, ctrY, ctrZ );
							}
							
							if (value<cluster.min) {
								cluster.min = value;
								cluster.minCoord.setValues(ctrX, ctrY, ctrZ);
							}
							
							// Weights use the absolute value, so a cluster of negative values
							// still gets positive weights for its center of mass.
							final double currentABS = Math.abs(value);
							
							cluster.weightedSumX += currentABS * ctrX;
							cluster.weightedSumY += currentABS * ctrY;
							cluster.weightedSumZ += currentABS * ctrZ;
							cluster.sum += value;
							cluster.comSum += currentABS;
							cluster.sumSquared += MathUtilities.pow(value, 2.0);
							cluster.size++;
						}
					}
				}
			}
		}
		
		progress.setValue( progress.getMax( ) );
		
		//  Lets put it all in a vector so we can sort the results.
		Collection<ClusterStat> clusters = clusterMap.values( );
		
		Vector<ClusterStat> clusterVec = new Vector<ClusterStat>(clusters);
		
		Collections.sort(clusterVec, new ClusterComparator());
		
		Iterator <ClusterStat> itVec = clusterVec.iterator( );
		while(itVec.hasNext()) {
			cluster = itVec.next( );
			
			Coordinate centroid = cluster.getCentroid();
			
			// centroid holds the overlay value at the center of mass, read at its integer
			// coordinates. This lookup happens after sorting and does not affect the order.
			cluster.centroid = volData.getValue(centroid.xInt,centroid.yInt,centroid.zInt);
		}
		
		return clusterVec;
	}
	
	/**
	 * Finds the cluster following the one at analyzeCoord (or the first one if none) that has at least minSize
	 * voxels, wrapping to the first cluster, and returns the coordinate of its maximum value.
	 */
	public static Coordinate findNextCluster( SliceViewer viewer, ScreenVolume overlay, ClusterRejectionData data,
		Coordinate analyzeCoord, int minSize ) {
		int [] clusterDataMap = new int[data.clusters.getNumLabels()];
		mapAllClusters(clusterDataMap, data.clusters );
		
		int xDim = viewer.getVolume().getXDim() + 1;
		int yDim = viewer.getVolume().getYDim() + 1;
		int zDim = viewer.getVolume().getZDim() + 1;
		
		Iterator <EquivalentSet> it;
		ClusterStat cluster = null;
		
		int clusterToSearch = -1;
		
		if (analyzeCoord != null) {
			// Same x-fastest layout as the full scan. The cluster under this point becomes the one
			// to move past.
			int index = (analyzeCoord.zInt * xDim * yDim) + (analyzeCoord.yInt * xDim) + analyzeCoord.xInt;
			
			int label = data.buffer.get(index);
			if (label > 0) {
				clusterToSearch = clusterDataMap[label];
			}
		}
		
		it = data.clusters.getAllSetsOrdered().iterator( );
		
		boolean findNextCluster = false;
		
		// findNextCluster becomes true from the set right after the one whose ID is clusterToSearch,
		// so the first later set with at least minSize voxels is chosen. The loop stops at the
		// first match.
		while (it.hasNext( ) && cluster == null) {
			EquivalentSet set = it.next( );
			
			int clusterId = set.hashCode( );
			int count = data.clusters.getCountsInSet( set );
			
			if (count >= minSize) {
				// With no starting cluster, the first set that is large enough wins.
				if (clusterToSearch == -1 || findNextCluster) {
					cluster = new ClusterStat( count );
					clusterToSearch = clusterId;
				}
			}
			
			findNextCluster = findNextCluster || clusterToSearch == clusterId;
		}
		
		// Wraps to the first ordered set when nothing after the start qualifies, even if that set
		// has fewer than minSize voxels. An empty set list makes get(0) throw.
		if (cluster == null) {
			cluster = new ClusterStat( data.clusters.getCountsInSet( data.clusters.getAllSetsOrdered().get(0) ) );
			clusterToSearch = data.clusters.getAllSetsOrdered().get(0).hashCode();
		}
		
		VolumeData volData = null;
		
		if (overlay != null) {
			volData = new VolumeData(viewer, overlay.getVolume());
		}
		
		if (cluster != null) {
			ProgressMeter progress = viewer.makeProgressMeter( );
			progress.setDescription( "Finding Cluster" );
			progress.start( 0, 0, zDim );
			
			for (int ctrZ = 0; ctrZ < zDim; ctrZ++) {
				progress.setValue(ctrZ);
				
				for (int ctrY = 0; ctrY < yDim; ctrY++) {
					for (int ctrX = 0; ctrX < xDim; ctrX++) {
						int index = (ctrZ * xDim * yDim) + (ctrY * xDim) + ctrX;
						int label = data.buffer.get( index );
						
						if (label > 0) {
							int clusterId = clusterDataMap[label];
							
							if (clusterId == clusterToSearch) {
								double value;
								
								if (overlay != null) {
									value = volData.getValue(ctrX, ctrY, ctrZ);
								} else {
									// Without an overlay every voxel counts as 1. Because max only
									// moves on a strictly greater value, maxCoord is then the
									// cluster's first voxel in z, y, x scan order.
									value = 1;
								}
								
								if (value > cluster.max) {
									cluster.max = value;
									cluster.maxCoord.setValues(ctrX, ctrY, ctrZ);
								}
								
								if (value < cluster.min) {
									cluster.min = value;
									cluster.minCoord.setValues(ctrX, ctrY, ctrZ);
								}
								
								final double currentABS = Math.abs(value);
								
								cluster.weightedSumX += currentABS * ctrX;
								cluster.weightedSumY += currentABS * ctrY;
								cluster.weightedSumZ += currentABS * ctrZ;
								cluster.sum += value;
								cluster.comSum += currentABS;
								cluster.sumSquared += MathUtilities.pow(value, 2.0);
								cluster.size ++;
							}
						}
					}
				}
				
				progress.setValue(progress.getMax( ));
			}
		}
		
		return cluster.maxCoord;
	}
	
	/**
	 * Creates an ROI color for each cluster with at least minSize voxels, using the unused ROI colors, and
	 * labels each one with the given label followed by its number.
	 */
	public static void makeROIOfCluster(ROIManager roiManager, ClusterRejectionData data, int minSize, long clearMask,
			String label) {
		Map<Integer, ClusterStat> clusterMap = new TreeMap<Integer, ClusterStat>( );
		
		int[] clusterDataMap = new int[data.clusters.getNumLabels( )];
		mapAllClusters(clusterDataMap, data.clusters);
		
		ClusterStat cluster;
		
		// Set bits mark ROI colors that are not in use.
		long unusedMask = ~roiManager.getUsedMask( );
		int maxColors = roiManager.getMaximumColors( );
		long colorMask = 0;
		
		int nextFreeIndex = BitUtilities.findNextSetBitIndex(unusedMask, 0);
		int highestIndex = -1;
		int index = 0;
		
		Iterator <EquivalentSet> it = data.clusters.getAllSetsOrdered( ).iterator( );
		while (it.hasNext( )) {
			EquivalentSet set = it.next( );
			
			int clusterId = set.hashCode( );
			int count = data.clusters.getCountsInSet( set );
			
			if (count>=minSize && count>0) {
				cluster = new ClusterStat( count );
				
				cluster.roiColor = nextFreeIndex;
				
				// The long literal keeps the shift 64-bit, so color indices up to 63 fit in
				// colorMask.
				colorMask |= 1l << nextFreeIndex;
				
				if (nextFreeIndex >  highestIndex) {
					highestIndex = nextFreeIndex;
				}
				
				// Numbers start at 1 and follow the ordered sets that are kept.
				cluster.label = label + " " + (index+1);
				
				clusterMap.put(clusterId, cluster);
				
				index ++;
				
				// Advances only for sets that are kept.
				nextFreeIndex = BitUtilities.findNextSetBitIndex(unusedMask, nextFreeIndex+1);
			}
		}
		
		int maxColorsNew = maxColors;
		
		// Grows the color capacity to 16, 32 or 64 so the highest index fits. For example, a
		// highestIndex of 20 with maxColors 16 gives 32.
		if (highestIndex >= maxColors) {
			
			if (highestIndex >= 32) {
				maxColorsNew = 64;
			}
			else if (highestIndex >=16) {
				maxColorsNew = 32;
			}
			else {
				maxColorsNew = 16;
			}
		}
		
		roiManager.doClusterROI(data, clusterDataMap, clusterMap, colorMask, clearMask, maxColorsNew);
		
		Iterator<ClusterStat> itCluster = clusterMap.values( ).iterator( );
		while (itCluster.hasNext( )) {
			cluster = itCluster.next( );
			
			// A null label leaves the ROI labels untouched.
			if (label != null) {
				roiManager.setLabel( cluster.roiColor, cluster.label, false );
			}
		}
	}
	
	/** Orders clusters by descending count, then descending sum, then by the x, y and z of the maximum. */
	static class ClusterComparator implements Comparator<ClusterStat>, Serializable {
		private static final long serialVersionUID = 1l;
		
		@Override
		public int compare(ClusterStat o1, ClusterStat o2) {
			// Every key is descending, because o2 is always compared against o1.
			if (o2.count==o1.count) {
				if (o2.sum==o1.sum) {
					if (o2.maxCoord.xInt==o1.maxCoord.xInt) {
						if (o2.maxCoord.yInt==o1.maxCoord.yInt) {
							return o2.maxCoord.zInt-o1.maxCoord.zInt;
						}
						return o2.maxCoord.yInt-o1.maxCoord.yInt;
					}
					return o2.maxCoord.xInt-o1.maxCoord.xInt;
				}
				// signum keeps sum differences below 1 from truncating to 0.
				return (int)Math.signum(o2.sum-o1.sum);
			}
			
			return o2.count-o1.count;
		}
	}
	
	/**
	 * The label buffer is sized from the ROI manager's dimensions.
	 */
	private static ClusterRejectionData createClusterRejectionData(SliceViewer viewer) {
		ClusterRejectionData crd = new ClusterRejectionData();
		
		crd.buffer = ROIManager.createROIFileBuffer3D(viewer.getROIManager().getXDim(), 
				viewer.getROIManager().getYDim(), viewer.getROIManager().getZDim()).asIntBuffer();
		
		return crd;
	}
	
	/**
	 * Finds the connected clusters of the overlay beyond the screen minimum and stores them in the
	 * overlay's cluster data.
	 */
	public static void findCluster(SliceViewer viewer, ScreenVolume overlay, double screenMin) {
		viewer.recordAction("runClusterAnalysis", new String[] {null, String.valueOf(screenMin)}, true);
		
		if (overlay.getClusterData() == null) {
			overlay.setClusterData(createClusterRejectionData(viewer));
		}
		else {
			// A reused buffer is rewound to position 0 and refilled. Its old labels are not
			// cleared here.
			overlay.getClusterData().buffer.rewind();
		}
		
		ClusterRejectionData crd = overlay.getClusterData();
		
		// A fresh manager is created on each run, so equivalences from an earlier run do not carry
		// over.
		crd.clusters = new EquivalentSetManager(true);
		
		boolean isNegative = overlay.isNegative();
		
		viewer.getROIManager().findComponentMapVolume(screenMin, isNegative, overlay.getVolume(), 
				crd.buffer, crd.clusters);
	}
	
    /**
     * Finds the connected components of one ROI color and stores them in that color's cluster
     * data, reusing the buffer when it already exists.
     */
    public static ClusterRejectionData findClusterROI(SliceViewer viewer, int roiColor) {
		
		viewer.recordAction("runComponentAnalysisROI", new String[] {String.valueOf(roiColor)}, true);
		
		ROIManager roiManager = viewer.getROIManager();
		
		if (roiManager.getClusterData(roiColor) == null) {
			roiManager.setClusterData(createClusterRejectionData(viewer), roiColor);
		}
		else {
			roiManager.getClusterData(roiColor).buffer.rewind();
		}
		
		ClusterRejectionData crd = roiManager.getClusterData(roiColor);
		
		crd.clusters = new EquivalentSetManager(true);
		
        viewer.getROIManager().findComponentMapROI(roiColor, crd.buffer, crd.clusters);
        
        return crd;
    }
	
	
	/**
	 * Fills <u>map</u> so that every label belonging to a non-empty equivalent set maps to that set's
	 * hash code, which serves as the cluster ID. Labels of empty sets are left unchanged.
	 */
	private static void mapAllClusters( int [] map, EquivalentSetManager equivSetManager) {
		// Order does not matter here, because each set only writes its own entries.
		Iterator <EquivalentSet> it = equivSetManager.getAllSets( ).iterator( );
		while (it.hasNext( )) {
			EquivalentSet set = it.next( );
			
			int count = equivSetManager.getCountsInSet( set );
			
			// Ignore empty sets
			if (count > 0) {
				Vector<Integer> labels = set.getLabels( );
				int numItems = labels.size( );
				
				for (int ctr=0; ctr<numItems; ctr++) {
					// If a label belonged to two non-empty sets, the set visited last would win.
					map[labels.get(ctr).intValue( )] = set.hashCode( );
				}
			}
		}
	}
}
