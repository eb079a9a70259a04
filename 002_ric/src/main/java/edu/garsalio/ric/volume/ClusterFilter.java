package edu.garsalio.ric.volume;

/**
 * Implement the cluster filter interface to display clusters that pass a
 * certain threshold.
 * 
 */
public interface ClusterFilter {

    /**
     * Determines if the volume at the current location passes the cluster
     * filter or not.
     * 
     * @param row
     *            The current row
     * 
     * @param col
     *            The current col
     * 
     * @param slice
     *            The current slice
     * 
     * @param threshold
     *            The threshold value
     * 
     * @param cluster
     *            The cluster value (given in voxels)
     * 
     * @return boolean indicating whether the voxel passes or not
     */
    public boolean passesClusterFilter(int row, int col, int slice,
            int threshold, int cluster);

    /**
     * Get the volume associated with the filter.
     * 
     * @return The volume associated with the filter
     */
    public Volume getVolume();

}
