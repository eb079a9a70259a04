package edu.garsalio.ric.visualization.surface.io;

import javax.vecmath.Point3d;

/**
 * A shape that was read from a surface file, under the name the older surface viewer uses. It is
 * the shape data of the surface viewer's own reader.
 */
public class ShapeData extends edu.garsalio.ric.mango.viewersurface.operations.io.ShapeData
{
	public ShapeData(Point3d[] points, float[] color) {
		super(points, color);
	}
}
