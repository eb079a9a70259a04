package edu.garsalio.ric.visualization.surface.primitives;

/**
 * One cell of the marching cubes grid, under the name the older surface builder uses. It is the
 * cube of the surface viewer's own builder.
 */
public class Cube extends edu.garsalio.ric.mango.viewersurface.core.Cube {
}
