package edu.garsalio.ric.mango.viewersurface.core;

import javax.vecmath.Point3d;

public class LineSegment implements Comparable<LineSegment>
{
	/**
	 * addPoint fills slot 0 and then slot 1, and any later call overwrites slot 1. Both points
	 * must be set before equals, connects, compareTo or hashCode are used.
	 */
	private final Point3d[] points = new Point3d[2];
	public static final double EPSILON = 1e-8;
	
	public LineSegment() {};
	
	public void addPoint(Point3d aPoint)
	{
		if (points[0] == null)
			points[0] = aPoint;
		else
			points[1] = aPoint;
	}
	
	public Point3d[] getPoints()
	{
		return points;
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof LineSegment)
		{
			LineSegment ls = (LineSegment)obj;
			Point3d[] lsPoints = ls.getPoints();
			
			// Direction is ignored: (A,B) equals (B,A) when each coordinate matches within
			// EPSILON.
			if (points[0].epsilonEquals(lsPoints[0], EPSILON) && points[1].epsilonEquals(lsPoints[1], EPSILON))
				return true;
			else if (points[1].epsilonEquals(lsPoints[0], EPSILON) && points[0].epsilonEquals(lsPoints[1], EPSILON))
				return true;			
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Orders segments by length, shortest first. Different segments of equal length compare as 0.
	 */
	public int compareTo(LineSegment ls)
	{
		double length = ls.getPoints()[0].distance(ls.getPoints()[1]); 
		double lengthThis = this.getPoints()[0].distance(this.getPoints()[1]);
		
		return Double.compare(lengthThis, length);		
	}
	
	/**
	 * Checks whether exactly one of the points of the supplied line segment matches an end point
	 * of this line segment.
	 * 
	 * @param ls the line segment whose points are examined
	 * @return true if exactly one of the supplied line segment's points connects with this line segment
	 */
	protected boolean connects(LineSegment ls)
	{		
		// XOR makes this true only when exactly one end matches, so an identical or reversed
		// segment does not connect.
		return connects(ls.getPoints()[0]) ^ connects(ls.getPoints()[1]);
	}
	
	/**
	 * Checks whether the supplied point matches one of this line segment's end points.
	 * 
	 * @param point
	 * @return
	 */
	public boolean connects(Point3d point)
	{				
		if (points[0].epsilonEquals(point, EPSILON))			
			return true;
		else 
			return points[1].epsilonEquals(point, EPSILON);		
	}
	
	public Point3d getOppositePoint(Point3d point)
	{
		if (point.epsilonEquals(points[0], EPSILON))
			return points[1];	
		else if (point.epsilonEquals(points[1], EPSILON))
			return points[0];
		else
			return null;
	}
	
	public String toString()
	{
		return "(" + points[0].toString() + " " + points[1].toString() + ")";
	}
	
	public int hashCode()
	{
		// equals matches points within EPSILON, and no hash of the coordinates can agree with
		// that at every rounding boundary, so all segments share one hash code.
		return 0;	
	}
}
