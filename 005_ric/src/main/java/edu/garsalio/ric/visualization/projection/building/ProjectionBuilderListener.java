package edu.garsalio.ric.visualization.projection.building;

import edu.garsalio.ric.mango.viewerprojection.ProjectionData;

public interface ProjectionBuilderListener{
    /**
     * Runs on a worker thread once every projection has been stored.
     */
    public void projectionsCompleted(ProjectionData projections, BuildProjectionParameters params); //calls when the projection is finished
}
