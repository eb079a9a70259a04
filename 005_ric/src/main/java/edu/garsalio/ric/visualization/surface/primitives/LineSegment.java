/*
 * Models a segment between two 3-D points, and every comparison uses a per-coordinate tolerance of
 * EPSILON. Equality ignores direction, ordering sorts by length, and the connection tests look for
 * shared endpoints, so segments can be matched and chained end to end.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import javax.vecmath.Point3d;

public class LineSegment implements Comparable<LineSegment>{

    private Point3d [] points;
    
    public static final double EPSILON=1e-6;
    
    public LineSegment(){
        points = new Point3d [2];
    }
    
    /**
     * The first call sets the start point; every later call overwrites the end point.
     */
    public void addPoint(Point3d aPoint){
        if (points[0]==null)
            points[0]=aPoint;
        else
        {
            points[1]=aPoint;
            if (points[0].epsilonEquals(points[1], EPSILON))
            {}
        }
    }
    
    public Point3d [] getPoints(){
        return points;
    }

    /**
     * Both segments need both points set. They are equal when their endpoints match in either
     * order, e.g. (0,0,0)-(1,0,0) equals (1,0,0)-(0,0,0).
     */
    @Override
    public boolean equals(Object obj){
        if (obj instanceof LineSegment){
            LineSegment ls = (LineSegment)obj;
            Point3d [] lsPoints = ls.getPoints();
            
            if (points[0].epsilonEquals(lsPoints[0], EPSILON) &&
                    points[1].epsilonEquals(lsPoints[1], EPSILON)){
                return true;
            }
            else
                if (points[1].epsilonEquals(lsPoints[0], EPSILON) &&
                        points[0].epsilonEquals(lsPoints[1],EPSILON))
                    return true;
                else
                    return false;
        }
        else
            return false;
    }
    
    //Sorts shortest to longest
    @Override
    public int compareTo(LineSegment ls){
        // Negative when this segment is shorter, zero only for exactly equal lengths.
        double length = ls.getPoints()[0].distance(ls.getPoints()[1]);
        double lengthThis = getPoints()[0].distance(getPoints()[1]);
        
        double diff = lengthThis - length;
        if (diff<0)
            return -1;
        else
            if (diff>0)
                return 1;
            else
                return 0;
    }
    
    /**
     * Exclusive or: true only when exactly one endpoint of ls touches this segment, so an equal
     * segment sharing both ends does not count as connecting.
     */
    public boolean connects(LineSegment ls){
       return (connects(ls.getPoints()[0]) ^ connects(ls.getPoints()[1]));
    }
    
    public boolean connects(Point3d point){
        if (points[0].epsilonEquals(point, EPSILON))
            return true;
        if (points[1].epsilonEquals(point,EPSILON))
            return true;
        return false;
    }
    
    /**
     * Gives the other endpoint, or null when point matches neither end.
     */
    public Point3d getOppositePoint(Point3d point){
        if (point.epsilonEquals(points[0], EPSILON))
            return points[1];
        else
            if (point.epsilonEquals(points[1], EPSILON))
                return points[0];
        else
            return null;
    }

    @Override
    public String toString(){
        return points[0].toString()+ " "+points[1].toString();
    }
    
    
    @Override
    public int hashCode(){
        // Equality tolerates EPSILON differences and ignores direction, so no coordinate-based hash
        // can agree with it; all segments share one hash.
        return 0;
    }
}
