package edu.garsalio.ric.visualization.surface.primitives;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * A closed contour lying in one slice plane. Its points are in path order and the last point joins
 * the first. sliceDirection picks the two coordinates used as the 2D plane.
 */
public class Polygon {
    
    private Vector<Point3d> points;
    private Vector<Polygon> contours = new Vector<Polygon>();
    /**
     * Nesting depth among contours. Even levels are filled areas and odd levels are holes.
     */
    private int level;
    private int sliceDirection;
    
    public static final int SLICE_X = 0;
    public static final int SLICE_Y = 1;
    public static final int SLICE_Z = 2;
    
    public Polygon(Vector<Point3d> points, int sliceDirection){
        this.points = points;
        this.sliceDirection = sliceDirection;
    }

    /**
     * @return the points
     */
    public Vector<Point3d> getPoints() {
        return points;
    }

    /**
     * @param points the points to set
     */
    public void setPoints(Vector<Point3d> points) {
        this.points = points;
    }
    
    /**
     * @return sliceDirection 
     */
    public int getSliceDirection() {
        return sliceDirection;
    }

    /**
     * @param sliceDirection 
     */
    public void setSliceDirection(int sliceDirection) {
        this.sliceDirection = sliceDirection;
    }
    
    /**
     * @return level
     */
    public int getContainerLevel() {
        return level;
    }

    /**
     * @param level
     */
    public void setContainerLevel(int level) {
        this.level = level;
    }
    
    /**
     * For example, level 0 is an outer contour, level 1 is a hole in it, and level 2 is an island
     * inside that hole.
     */
    public boolean isHole(){
        return level % 2 != 0;
    }
    
    /**
     * @param poly
     */
    public void addContour(Polygon poly) {
        contours.add(poly);
    }
    
    /**
     * @return the contours one container level below this polygon
     */
    public Vector<Polygon> getHoles() {
        // Contours nested deeper than one level are left out, so islands inside a hole are not
        // returned as holes of this polygon.
        Vector<Polygon> holes = new Vector<Polygon>();
        Iterator<Polygon> it = contours.iterator();
        while(it.hasNext()){
            Polygon poly = it.next();
            if(poly.getContainerLevel() == level + 1){
                holes.add(poly);
            }
            
        }
        return holes;
    }
    
    /**
     * SLICE_Z maps to (x, y) and SLICE_Y to (x, z). SLICE_X, and any other value, maps to (y, z).
     */
    private Point2D convertToPoint2D(Point3d point){
        if(sliceDirection == SLICE_Z)
            return new Point2D.Double(point.x, point.y);
        else if(sliceDirection == SLICE_Y)
            return new Point2D.Double(point.x, point.z);
        else
            return new Point2D.Double(point.y, point.z);
    }
    
    /**
     * Only the vertices of poly are tested, not its edges. A poly with no points counts as
     * contained.
     */
    public boolean contains(Polygon poly){
        Vector<Point3d> polyPoints = poly.getPoints();
        Iterator<Point3d> it = polyPoints.iterator();
        while(it.hasNext()){
            Point3d point = it.next();
            if(!this.contains(point))
                return false;
            
        }
        
        return true;
    }
    
    /**
     * Even-odd test. It counts the edges crossing the part of the vertical line at x that lies
     * below the point. The polygon needs at least one point, because the closing edge reads the
     * last element.
     */
    public boolean contains(Point3d point){
        // number of polygon edges crossed by a ray from the point
        int intersectCount = 0;
       
        Point2D point2D = convertToPoint2D(point);
        double x = point2D.getX();
        double y = point2D.getY();
        
        int size = points.size();
        Point2D previous = null;
        Point2D current = null;
        double slope = 0.0;
        
        // start with the closing edge from the last point to the first
        previous = convertToPoint2D(points.elementAt(size - 1));
        
        for (int ctr = 0; ctr < size; ctr++){
            boolean isIntersection = true;
            // Each branch below takes x as a half-open span, one end <= x and the other > x. A
            // vertex lying exactly at x is then counted for only one of its two edges.
            current = convertToPoint2D(points.elementAt(ctr));
            
            // only edges with an end below the point can be crossed
            if(previous.getY() < y || current.getY() < y){
                // edge spanning x from left to right
                if(previous.getX() <= x && current.getX() > x){
                    // previous point lies on the ray; walk back to the first point off the ray
                    // to decide whether the edge really crosses
                    if(previous.getX() == x){
                        // previous sits at ctr - 1, so the backward walk starts at ctr - 2 and
                        // wraps to the end of the list.
                        Point2D direction = previous;
                        int dirIndex = ctr - 2;
                        while(direction.getX() == x){
                            if(dirIndex < 0)
                                dirIndex = size - 1;
                            
                            direction = convertToPoint2D(points.elementAt(dirIndex));
                            if(direction.getX() != x)
                                isIntersection = direction.getX() < previous.getX();
                            
                            dirIndex--;
                        }
                    }
                    if(isIntersection){
                        // The two x values differ because one is <= x and the other > x, so this
                        // never divides by zero.
                        slope = Math.abs((previous.getY() - current.getY()) / (previous.getX() - current.getX()));
                        
                        double lowerY;
                        if(previous.getY() < current.getY()){
                            lowerY = previous.getY();
                        }
                        else{
                            lowerY = current.getY();
                        }
                        // Worked example: an edge (0,0) to (4,2) with x = 1 gives slope 0.5,
                        // lowerY 0 and diff 1. The edge is at y 0.5 there and counts when the
                        // point's y exceeds 0.5.
                        double diff = 0.0;
                        if(previous.getY() < current.getY()){
                            diff = Math.abs(previous.getX() - x);                     
                        }
                        else{
                            diff = Math.abs(current.getX() - x);
                        }
                        // y of the edge at x lies below the point
                        if(lowerY + (slope * diff) < y){
                            intersectCount++;
                        }
                    }
                }
                // edge spanning x from right to left
                else if(previous.getX() > x && current.getX() <= x){
                    // current point lies on the ray; walk forward to the first point off the ray
                    if(current.getX() == x){
                        // Same check as the left-to-right branch, but walking forward from current
                        // and wrapping to index 0.
                        Point2D direction = current;
                        int dirIndex = ctr + 1;
                        while(direction.getX() == x){
                            if(dirIndex >= size)
                                dirIndex = 0;
                            
                            direction = convertToPoint2D(points.elementAt(dirIndex));
                            if(direction.getX() != x)
                                isIntersection = direction.getX() < current.getX();
                            dirIndex++;
                        }
                    }
                    
                    if(isIntersection){
                        slope = Math.abs((previous.getY() - current.getY()) / (previous.getX() - current.getX()));
                        double lowerY;
                        
                        if(previous.getY() < current.getY()){
                            lowerY = previous.getY();
                        }
                        else{
                            lowerY = current.getY();
                        }
                        double diff = 0.0;
                        if(previous.getY() < current.getY()){
                            diff = Math.abs(previous.getX() - x);                     
                        }
                        else{
                            diff = Math.abs(current.getX() - x);
                        }
                        if(lowerY + (slope * diff) < y){
                            intersectCount++;
                        }
                        
                    }
                }
            }
            previous = current;
        }
        // an odd number of crossings means the point is inside
        return intersectCount % 2 != 0;
    }
    
    /**
     * Finds the northmost point: highest y for Z slices, highest z otherwise.
     * @param somePoints
     * @param direction slice direction
     * @return index of the northmost point
     */
    public static int findNorth(Vector<Point3d> somePoints, int direction){
        // Ties keep the first point found, because the comparison is strict. For an empty list,
        // indexOf(null) returns -1.
        Point3d north = null;
        Iterator<Point3d> it = somePoints.iterator();
        while(it.hasNext()){
            Point3d point = it.next();
            if(north == null){
                north = point;
            }
            else{
                if(direction == SLICE_Z){
                    if(point.y > north.y) north = point;
                }
                else if(direction == SLICE_Y){
                    if(point.z > north.z) north = point;
                }
                else{
                    if(point.z > north.z) north = point;
                }
            }
        }
        return somePoints.indexOf(north);
    }
    
    /**
     * Builds a new list holding the same point objects, and leaves the input untouched. For
     * example, 5 points with north at index 3 give the order 3, 4, 0, 1, 2.
     */
    public static Vector<Point3d> orderByNorth(Vector<Point3d> somePoints, int direction){
        int numPoints = somePoints.size();
        int northIndex = findNorth(somePoints, direction);
        Vector<Point3d> byNorthPoints = new Vector<Point3d>();
        
        // rotate the points so the list starts at north
        for (int ctr = 0; ctr < numPoints; ctr++){
            byNorthPoints.add(somePoints.get((northIndex + ctr) % numPoints));
        }
        return byNorthPoints;
    }
    
    /**
     * Walks from the north point until a point differs in the horizontal coordinate;
     * the points are clockwise if that point lies to the right of north.
     * @param somePoints
     * @param north north point, or null to look it up
     * @param direction slice direction
     * @return true if the points are ordered clockwise
     */
    public static boolean isClockwise(Vector<Point3d> somePoints, Point3d north, int direction){
        // The horizontal coordinate is x for SLICE_Z and SLICE_Y and y otherwise. Points level
        // with north on that axis are skipped. If every point is level, the result is false.
        if(north == null){
            north = somePoints.get(findNorth(somePoints, direction));
        }
        
        int numPoints = somePoints.size();
        // indexOf matches by equals, so if north has an earlier duplicate, the walk starts there.
        int northIndex = somePoints.indexOf(north);
        
        for (int ctr = 1; ctr < numPoints; ctr++){
            Point3d next = somePoints.get((northIndex + ctr) % numPoints);
            if(direction == SLICE_Z){
                if(next.x < north.x)
                    return false;
                else if(next.x > north.x)
                    return true;
            }
            else if(direction == SLICE_Y){
                if(next.x < north.x)
                    return false;
                
                if(next.x > north.x)
                    return true;
            }
            else{
                if(next.y < north.y)
                    return false;
                
                if(next.y > north.y)
                    return true;
             
            }
        }

        return false;
    }
    
    public static Vector<Point3d> reversePoints(Vector<Point3d> somePoints){
        int numPoints = somePoints.size();
        Vector<Point3d> reversePoints = new Vector<Point3d>();
        for (int ctr = 0; ctr < numPoints; ctr++){
            reversePoints.add(somePoints.get(numPoints - ctr - 1));
        }
        return reversePoints;
    }
    
    /**
     * Orders the points starting at north and counterclockwise; holes are ordered clockwise.
     */
    public void orderPoints(){
        // This assigns a new list, so a vector taken earlier from getPoints keeps the old order.
        // After a reversal north is the last element, not the first.
        points = orderByNorth(points, sliceDirection);
        
        boolean isClockwise = isClockwise(points, points.get(0), sliceDirection);
        if(isClockwise)
            points = reversePoints(points);
        
        // The two reversals cancel, so holes end up clockwise.
        if(isHole()){
            // holes run in the opposite direction
            points = reversePoints(points);
        }
    }
    
    
    /**
     * Assumes the segments form a valid edge connected to this polygon.
     * @param segments
     */
    public void addArea(HashSet<LineSegment> segments){
        // Takes the first segment with an endpoint on the polygon and follows connected segments
        // until the path meets the polygon again. If the path's first edge lies outside, the path
        // replaces the polygon points between its two ends. Segments followed are removed from the
        // caller's set.
        LineSegment ls = null;
        Point3d connect = null;
        Vector<Point3d> connectingPoints = new Vector<Point3d>();
        
        Iterator<LineSegment> it = segments.iterator();
        while(it.hasNext()){
            ls = it.next();
            Point3d lsA = ls.getPoints()[0];
            Point3d lsB = ls.getPoints()[1];
            // test to see if either end point is connected with the rest of the polygon
            if(points.contains(lsA)){
                connect = lsA;
                break;
            }
            else if(points.contains(lsB)){
                connect = lsB;
                break;
            }
        }
        
        if(connect != null){
            Point3d currentPoint = ls.getOppositePoint(connect);
            segments.remove(ls);
            connectingPoints.add(connect);
            connectingPoints.add(currentPoint);
            if(!points.contains(currentPoint)){
                LineSegment lastRemoved = ls;
                // follow connected segments until the path reaches the polygon again
                while(!points.contains(currentPoint)){
                    it = segments.iterator();
                    ls = null;
                    // tells whether a connecting segment was found
                    boolean found = false;
                    while(it.hasNext()){
                        ls = it.next();
                        if(ls.connects(currentPoint)){
                            Point3d pt = ls.getOppositePoint(currentPoint);
                            currentPoint = pt;
                            connectingPoints.add(pt);
                            lastRemoved = ls;
                            segments.remove(ls);
                            found = true;
                            break;
                        }
                    }
                    
                    if(!found){
                        System.err.println("Polygon.addArea(): Polygon could not be created!");
                        segments.add(lastRemoved);
                        return;
                    }
                }
            }
            else{
                // the segment joins two polygon points directly
                segments.remove(ls);
            }
            
            Point3d first = connectingPoints.get(0);
            Point3d second = connectingPoints.get(1);

            Point3d midpoint = new Point3d();
            midpoint.interpolate(first, second, 0.5);
            // The path is merged only when the midpoint of its first edge lies outside this
            // polygon.
            if(!contains(midpoint)){
                boolean isClockwise = isClockwise(points, null, sliceDirection);
                boolean addingInOrder = false;
                // A single segment between two polygon points keeps the polygon's own index order.
                if(connectingPoints.size() == 2){
                    
                    int indexA = points.indexOf(connectingPoints.get(0));
                    int indexB = points.indexOf(connectingPoints.get(1));
                
                    addingInOrder = indexA < indexB;
                }
                else{
                    // The path runs in order only when its orientation differs from the polygon's.
                    addingInOrder = isClockwise ^ isClockwise(connectingPoints, null, sliceDirection);
                }
                
                if(!addingInOrder){
                    connectingPoints = reversePoints(connectingPoints);
                    
                }
                
                first = connectingPoints.get(0);
                Point3d last = connectingPoints.lastElement();
                
                // remove the polygon points from first up to and including last
                int removeIndex = points.indexOf(first);
                // The modulo wraps the index once the run passes the end of the list. For example,
                // with 6 points, first at 4 and last at 1, the points at 4 and 5 are removed, then
                // 0, then last.
                while(!points.get(removeIndex).equals(last)){
                   points.remove(removeIndex);
                   removeIndex = removeIndex % points.size();
                }
                points.remove(removeIndex);
                
                // add new points
                Iterator<Point3d> itPoints = connectingPoints.iterator();
                while(itPoints.hasNext()){
                    Point3d next = itPoints.next();
                    // Both endpoints were removed with the run, so the whole path, ends included,
                    // goes back in at that position.
                    points.insertElementAt(next, removeIndex++);
                }
            }
        }
    }
    
    /**
     * Point count, container level, slice direction and contour count.
     */
    public String toString(){
        return "" + points.size() + " " + level + " " +  sliceDirection + " " + contours.size();
    }
}
