/*
 * Callback told, with the surface, once its overlay scalars are built.
 */
package edu.garsalio.ric.visualization.surface.building;

import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;

public interface SurfaceScalarsBuilderListener {
  void scalarBuildFinished(CompositeSurface data);
}
