/*
 * Callback receiving the finished projection set together with the parameters that produced it.
 */
package edu.garsalio.ric.mango.viewerprojection.operations.building;

import edu.garsalio.ric.mango.viewerprojection.ProjectionData;

public interface ProjectionBuilderListener
{
	public abstract void projectionsCompleted(ProjectionData pd, BuildProjectionParameters params);
}
