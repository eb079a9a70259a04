package edu.garsalio.ric.mango.viewersurface.core;

import javax.vecmath.Point3f;

/**
 * One cell of the marching cubes grid: the positions of its eight corners, the image value at each
 * and, when shrink wrapping, the mask value at each. Corners 0 to 3 go round one face and corners 4
 * to 7 round the opposite face, with corner n+4 across from corner n. The arrays are made once and
 * refilled by the caller for each cell.
 */
public class Cube
{
	public final Point3f[] points = new Point3f[8];
	public final float[] values = new float[8];
	public final int[] maskValues = new int[8];

	public Cube()
	{
		for (int ctr = 0; ctr < points.length; ctr++)
			points[ctr] = new Point3f();
	}
}
