package edu.garsalio.ric.visualization;

import javax.vecmath.Point3d;

/**
 * Segment between two points. Equality ignores direction and tolerates differences up to EPSILON
 * per coordinate. Ordering is by length.
 */
public class LineSegment implements Comparable<LineSegment>
{
    private Point3d[] points;
    
    public static final double EPSILON = 0.000001;
    
    public LineSegment()
    {
        points = new Point3d[2];
    }
    
    /**
     * The first call sets the start point and every later call overwrites the end point. The other
     * methods dereference both points, so two calls must come before they are used.
     */
    public void addPoint(Point3d aPoint)
    {
        if(points[0]==null)
            points[0] = aPoint;
        else
        {
            points[1] = aPoint;
            
            if(points[0].epsilonEquals(points[1], EPSILON))
            {
            }
        }
    }
    
    public Point3d[] getPoints()
    {
        return points;
    }
    
    public boolean equals(Object obj)
    {
        if(obj instanceof LineSegment)
        {
            LineSegment ls = (LineSegment)obj;
            Point3d[] lsPoints = ls.getPoints();
            
            if(points[0].epsilonEquals(lsPoints[0], EPSILON) &&
               points[1].epsilonEquals(lsPoints[1], EPSILON))
                return true;
            if(points[1].epsilonEquals(lsPoints[0], EPSILON) &&
               points[0].epsilonEquals(lsPoints[1], EPSILON))
                return true;
            return false;
        }
        else
            return false;
    }
    
    /**
     * Shorter segments sort first, and equal lengths compare as 0 even when the endpoints differ.
     */
    public int compareTo(LineSegment ls)
    {
        double length = ls.getPoints()[0].distance(ls.getPoints()[1]);
        double lengthThis = getPoints()[0].distance(this.getPoints()[1]);
        double diff = lengthThis - length;
        
        if(diff < 0.0)
            return -1;
        else if(diff > 0.0)
            return 1;
        return 0;
    }
    
    public boolean connects(LineSegment ls)
    {
        // XOR: true only when exactly one endpoint of ls touches this segment. A segment sharing
        // both endpoints, in either direction, does not count.
        return this.connects(ls.getPoints()[0]) ^ this.connects(ls.getPoints()[1]);
    }
    
    public boolean connects(Point3d point)
    {
        if(this.points[0].epsilonEquals(point, EPSILON))
            return true;
        if(this.points[1].epsilonEquals(point, EPSILON))
            return true;
        return false;
    }
    
    /**
     * Returns null if point does not lie on the line or returns
     * the point opposite of the point given.
     * @param point Point to be tested
     * @return The opposite point, or null.
     */
    public Point3d getOppositePoint(Point3d point)
    {
        if(point.epsilonEquals(points[0], EPSILON))
            return points[1];
        if(point.epsilonEquals(points[1], EPSILON))
            return points[0];
        return null;
    }
    
    public String toString()
    {
        return points[0].toString() + " " + points[1].toString();
    }
    
    public int hashCode()
    {
        // Equality tolerates EPSILON differences and ignores direction, so no coordinate-based hash
        // can agree with it; all segments share one hash.
        return 0;
    }
}
