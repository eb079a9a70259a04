package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.EquivalentSetManager;

import java.nio.IntBuffer;

/**
 * Contains data used when rejecting clusters
 * 
 */
public class ClusterRejectionData {

    /**
     * The cluster equivalence sets
     */
    public EquivalentSetManager clusters;
    /**
     * The voxel label buffer
     */
    public IntBuffer buffer;
    /**
     * The number of clusters
     */
    public int numClusters;
    /**
     * Per-cluster flags
     */
    public boolean[] contains;
    /**
     * The hiding state
     */
    public boolean hiding;
    
    /**
     * Cleans up resources used in this cluster rejection data
     */
    public void cleanup() {
        clusters = null;
        // clear() only resets position and limit; the data is dropped by nulling the reference.
        // Call this at most once, since a second call dereferences the null buffer.
        buffer.clear();
        buffer = null;
        contains = null;
    }
}
