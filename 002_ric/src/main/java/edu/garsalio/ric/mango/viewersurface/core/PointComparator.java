package edu.garsalio.ric.mango.viewersurface.core;

import java.io.Serializable;
import java.util.Comparator;

import javax.vecmath.Point3f;

/**
 * Used to sort points from the smallest to largest Z-coordinate.
 */
public class PointComparator implements Comparator<Point3f>,Serializable
{
	private static final long serialVersionUID=1L;

	/**
	 * Returns whether pointA is deemed to be "greater" than pointB.
	 *
	 * @param pointA  First point.
	 * @param pointB  Second point.
	 * @return A 0 if equal, a positive number if pointA is greater, or a
	 * negative number if pointB is greater.
	 */
	@Override
	public int compare(Point3f pointA,Point3f pointB)
	{
		//compare z-values if they are not the same
		if (Double.compare(pointA.z,pointB.z)!=0)
		{
			// Points sort by z, then y, then x. Floats widen to double, and Double.compare places
			// NaN last and -0.0 before 0.0.
			return Double.compare(pointA.z,pointB.z);
		}
		else if (Double.compare(pointA.y,pointB.y)!=0)  //compare y-values if they are not the same
		{
			return Double.compare(pointA.y,pointB.y);
		}

		return Double.compare(pointA.x,pointB.x);
	}

	@Override
	public int hashCode()
	{
		// A constant hash matches equals, which treats every PointComparator as equal.
		return 0;
	}

	@Override
	public boolean equals(Object ob)
	{
		return ob instanceof PointComparator;
	}
}
