package edu.garsalio.ric.mango.viewerslice.dialogs.cluster;

import edu.garsalio.ric.roi.EquivalentSetManager;

import java.nio.IntBuffer;

/** Temporary data object holding the cluster analysis results for a volume. */
public class ClusterRejectionData {
	/** Cluster analysis EquivalentSetManager. */
	public EquivalentSetManager clusters;
	
	/** Cluster labels for each voxel. */
	public IntBuffer buffer;
	
	/** true if currently hiding cluster. */
	public boolean hiding;
	
	/** Whether each color is rejected (true) or not (false). */
	public boolean[] contains;
	
	/** Number of clusters. */
	public int numClusters;
	
	/**
	 * Drops the references so they can be collected. IntBuffer.clear only resets position and
	 * limit; it leaves the stored labels in place.
	 */
	public void cleanup( ) {
		clusters = null;
		contains = null;
		
		if (buffer != null) {
			buffer.clear( );
			buffer = null;
		}
	}
}
