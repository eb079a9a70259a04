package edu.garsalio.ric.mango.viewersurface.screen;

/**
 * Defines the surface updating methods.
 */
public interface SurfaceUpdater {
  /**
   * Updates the surface information. Keeps the current texture information.
   */
  void updateSurface();

  /**
   * Updates the surface texture information, as well as the surface
   * information.
   */
  void updateSurfaceTextures();
}
