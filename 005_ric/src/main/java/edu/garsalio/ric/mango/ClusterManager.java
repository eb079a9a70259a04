/*
 * Callback the cluster panel runs after a search finishes and its controls are rebuilt.
 */
package edu.garsalio.ric.mango;

public interface ClusterManager {

    public void finishedFindingClusters();
    
}
