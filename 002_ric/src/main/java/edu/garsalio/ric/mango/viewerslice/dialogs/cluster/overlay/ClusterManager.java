package edu.garsalio.ric.mango.viewerslice.dialogs.cluster.overlay;

/**
 * Callbacks for cluster finding operations
 *
 */
public interface ClusterManager{
	
	/**
	 * Called when a cluster finding operation has finished
	 * @param numClusters The number of clusters from the last findClusters operation.
	 */
	public void finishedFindingClusters(int numClusters);
	
	/**
	 * Generates cluster filters for all overlays
	 */
	public void generateAllClusterFilters();
}
