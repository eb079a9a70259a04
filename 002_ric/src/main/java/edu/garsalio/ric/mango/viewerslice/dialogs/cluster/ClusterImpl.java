/*
 * Pairs an Analysis with an ImageVolume behind the Cluster interface, holding both as final
 * references set once in the constructor and returned unchanged by the two getters.
 */
package edu.garsalio.ric.mango.viewerslice.dialogs.cluster;

import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Cluster;
import edu.garsalio.ric.volume.ImageVolume;

public class ClusterImpl implements Cluster {
    private final Analysis analysis;
    private final ImageVolume volume;
    
    public ClusterImpl( Analysis analysis, ImageVolume volume ) {
        this.analysis = analysis;
        this.volume = volume;
    }
    
    public Analysis getAnalysis( ) {
        return analysis;
    }
    
    public ImageVolume getVolume( ) {
        return volume;
    }
}
