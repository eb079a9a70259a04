/*
 * Callbacks a cluster ROI tool receives when finding, filtering or splitting components ends, or
 * visible counts change.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.roi;

public interface ClusterROIManager {
	
	void finishedFilteringClusters();
	
	void finishedFindingClusters(int numClusters);
	
	void finishedSplittingClusters();
	
	void numberOfVisibleClustersHasChanged(int numVisibleClusters, int numTotalClusters);
}
