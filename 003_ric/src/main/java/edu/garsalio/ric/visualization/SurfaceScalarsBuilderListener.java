package edu.garsalio.ric.visualization;

/*
 * This interface defines the method that MUST be implemented by any class that
 * uses the SurfaceScalarsBuilder to create an overlay for a surface.
 */

public interface SurfaceScalarsBuilderListener
{
	/**
	 * Called from the builder's worker thread, not the Swing event thread, once every vertex has a
	 * scalar.
	 */
	public void finishedBuildingSurfaceOverlay(SurfaceOverlay surfaceOverlay);
}
