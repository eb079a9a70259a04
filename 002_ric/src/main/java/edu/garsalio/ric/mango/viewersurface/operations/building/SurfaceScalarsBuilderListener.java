package edu.garsalio.ric.mango.viewersurface.operations.building;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;

/**
 * Called once the overlay's building flag is cleared; for a single part, on the worker thread.
 */
public interface SurfaceScalarsBuilderListener
{
	/**
	 *
	 * @param data the data set which includes surface/scalars and position
	 */
	public void scalarBuildFinished(CompositeSurface data);
}
