/*
 * Declares a single callback asking an implementer to refresh its surface.
 */
package edu.garsalio.ric.visualization.surface;

public interface SurfaceUpdater {
	public void updateSurface();
}
