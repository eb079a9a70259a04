package edu.garsalio.ric.visualization;

import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;

/**
 * A closed contour lying in one slice plane. Points are stored in 3D, but every 2D test uses the
 * two coordinates that sliceDirection selects. Contours holds nested polygons, each tagged with
 * its own nesting level.
 */
public class Polygon {
    private Vector<Point3d> points;
    private Vector<Polygon> contours;
    private int level;
    private int sliceDirection;

    /**
     * These name the axis normal to the slice plane. Any value other than SLICE_Y or SLICE_Z is
     * treated like SLICE_X.
     */
    public static final int SLICE_X = 0;
    public static final int SLICE_Y = 1;
    public static final int SLICE_Z = 2;

    public Polygon(Vector<Point3d> contour, int sliceDirection) {
        contours = new Vector<Polygon>();
        // The given vector is stored as is. addArea later edits it in place, while orderPoints
        // replaces it with newly built vectors.
        points = contour;
        this.sliceDirection = sliceDirection;
    }

    public Vector<Point3d> getPoints() {
        return points;
    }

    public void setPoints(Vector<Point3d> newPoints) {
        points = newPoints;
    }

    public int getSliceDirection() {
        return sliceDirection;
    }

    public void setSliceDirection(int newSliceDirection) {
        sliceDirection = newSliceDirection;
    }

    /**
     * Get the level of polygon nesting at which this polygon was found.
     *
     * @return The nesting level.
     */
    public int getContainerLevel() {
        return level;
    }

    /**
     * Set the nesting level of this polygon.
     *
     * @param level The nesting level.
     */
    public void setContainerLevel(int level) {
        this.level = level;
    }

    /**
     * Determine whether this polygon has been found inside another polygon (a
     * hole).
     *
     * If the level of polygon nesting is odd, this Polygon is inside another
     * Polygon.
     *
     * @return A boolean flag.
     */
    public boolean isHole() {
        return level % 2 != 0;
    }

    /**
     * Add another Polygon which lies completely within this Polygon.
     *
     * NOTE: This method should be called in order of nesting level so that child
     * Polygons are already in the proper order inside their containing
     * Polygons.
     *
     * @param contour The child Polygon to be added.
     */
    public void addContour(Polygon contour) {
        contours.add(contour);
    }

    /**
     * Return all of the Polygons which lie completely within this Polygon.
     *
     * @return A vector of the containing Polygons.
     */
    public Vector<Polygon> getHoles() {
        // Only direct children count. A contour two levels deeper lies inside one of those holes,
        // so it is left out.
        Vector<Polygon> holes = new Vector<Polygon>();

        for (Polygon currentPoly : contours) {
            if (currentPoly.getContainerLevel() == level + 1) {
                holes.add(currentPoly);
            }
        }

        return holes;
    }

    /**
     * Convert a Point3d to a Point2D using the current sliceDirection as a
     * guide.
     */
    private Point2D convertToPoint2D(Point3d point3d) {
        // The first coordinate returned is the plane's horizontal axis and the second is its north
        // axis, matching the axes used by findNorth and isClockwise.
        if (sliceDirection == SLICE_Z) {
            return new Point2D.Double(point3d.x, point3d.y);
        } else if (sliceDirection == SLICE_Y) {
            return new Point2D.Double(point3d.x, point3d.z);
        } else {
            return new Point2D.Double(point3d.y, point3d.z);
        }
    }

    /**
     * Test whether the Polygon given as an argument is contained completely
     * within this Polygon.
     *
     * @param contained A Polygon to test.
     * @return A boolean flag indicating whether the Polygon given as an
     *         argument is contained completely within this Polygon.
     */
    public boolean contains(Polygon contained) {
        Vector<Point3d> containedPoints = contained.getPoints();

        // Only vertices are tested, not edges. A polygon with no points therefore counts as
        // contained.
        for (Point3d currentPoint : containedPoints) {
            if (!contains(currentPoint)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Test a Point3d to see if it lies within this Polygon.
     *
     * @param point The Point3d to test.
     * @return A boolean flag indicating whether the Point3d is contained
     *         completely within this Polygon.
     */
    public boolean contains(Point3d point) {
        Point2D point2D = convertToPoint2D(point);

        double x = point2D.getX();
        double y = point2D.getY();
        // This is an even-odd test that counts edge crossings of a ray running from the point
        // toward smaller y. Example: for square (0,0),(2,0),(2,2),(0,2) and point (1,1), only the
        // bottom edge spans x=1 below y=1, giving one crossing, so the point is inside.
        int numCrossings = 0;
        int numPoints = points.size();
        Point2D currentPoint2D;
        Point2D previousPoint2D = null;
        boolean checkIntersection = true;
        double slope = 0;

        // Starting from the last vertex closes the ring with the edge from last to first. An empty
        // polygon throws here.
        previousPoint2D = convertToPoint2D(points.elementAt(numPoints - 1));

        for (int ctr = 0; ctr < numPoints; ctr++) {
            checkIntersection = true;

            currentPoint2D = convertToPoint2D(points.elementAt(ctr));

            // An edge lying wholly at or above the point's y cannot meet the downward ray.
            if (!(previousPoint2D.getY() < y || currentPoint2D.getY() < y)) {
                previousPoint2D = currentPoint2D;
                continue;
            }

            // The span test is half-open: the left end is inclusive and the right end exclusive. A
            // vertex exactly at x is therefore counted for only one of its two edges.
            if (previousPoint2D.getX() <= x && currentPoint2D.getX() > x) {
                // Here the left end sits on the ray. Walk back past vertices with the same x, and
                // count this edge only if the first vertex off x lies to the left.
                if (previousPoint2D.getX() == x) {
                    // Index ctr - 1 is the previous vertex itself, so the search starts one before
                    // it and wraps to the end of the ring.
                    int index = ctr - 2;
                    Point2D indexPoint = previousPoint2D;

                    while (indexPoint.getX() == x) {
                        if (index < 0) {
                            index = numPoints - 1;
                        }

                        indexPoint = convertToPoint2D(points.elementAt(index));

                        if (indexPoint.getX() != x) {
                            checkIntersection = indexPoint.getX() < previousPoint2D.getX();
                        }

                        index--;
                    }
                }

                if (checkIntersection) {
                    // This finds the edge's y at the point's x: start at the lower endpoint and
                    // climb by |slope| times the x distance. Example: for edge (0,0)-(4,2) at x=1,
                    // 0 + 0.5 * 1 = 0.5. Vertical edges never get here, because the span test
                    // needs one end strictly on each side.
                    slope = Math.abs((previousPoint2D.getY() - currentPoint2D.getY())
                            / (previousPoint2D.getX() - currentPoint2D.getX()));

                    double yIntercept = previousPoint2D.getY() < currentPoint2D.getY()
                            ? previousPoint2D.getY()
                            : currentPoint2D.getY();

                    double xDist = Math.abs(previousPoint2D.getY() < currentPoint2D.getY()
                            ? previousPoint2D.getX() - x
                            : currentPoint2D.getX() - x);

                    double xInterceptY = yIntercept + (slope * xDist);

                    // Only crossings strictly below the point are counted.
                    if (xInterceptY < y) {
                        numCrossings++;
                    }
                }
            } else if (previousPoint2D.getX() > x && currentPoint2D.getX() <= x) {
                // This mirrors the left-to-right case. The edge ends on the ray, so look forward
                // past same-x vertices and count it only if the next vertex off x lies to the
                // left.
                if (currentPoint2D.getX() == x) {
                    int index = ctr + 1;
                    Point2D indexPoint = currentPoint2D;

                    while (indexPoint.getX() == x) {
                        if (index >= numPoints) {
                            index = 0;
                        }

                        indexPoint = convertToPoint2D(points.elementAt(index));

                        if (indexPoint.getX() != x) {
                            checkIntersection = indexPoint.getX() < currentPoint2D.getX();
                        }

                        index++;
                    }
                }

                if (checkIntersection) {
                    slope = Math.abs((previousPoint2D.getY() - currentPoint2D.getY())
                            / (previousPoint2D.getX() - currentPoint2D.getX()));

                    double yIntercept = previousPoint2D.getY() < currentPoint2D.getY()
                            ? previousPoint2D.getY()
                            : currentPoint2D.getY();

                    double xDist = Math.abs(previousPoint2D.getY() < currentPoint2D.getY()
                            ? previousPoint2D.getX() - x
                            : currentPoint2D.getX() - x);

                    double xInterceptY = yIntercept + (slope * xDist);

                    if (xInterceptY < y) {
                        numCrossings++;
                    }
                }
            }

            previousPoint2D = currentPoint2D;
        }

        // An odd number of crossings means inside.
        return numCrossings % 2 != 0;
    }

    /**
     * Return the index into this vector of points which is the most north.
     *
     * @return The index into points of the most north point.
     */
    public static int findNorth(Vector<Point3d> somePoints, int sliceDirection) {
        // North is the largest second 2D coordinate, and ties keep the earliest point. An empty
        // vector gives -1. Because indexOf uses equals, the first point with equal coordinates is
        // the one returned.
        Point3d northPoint = null;

        for (Point3d currentPoint : somePoints) {
            if (northPoint == null) {
                northPoint = currentPoint;
            } else if (sliceDirection == SLICE_Z) {
                if (currentPoint.y > northPoint.y)
                    northPoint = currentPoint;
            } else if (sliceDirection == SLICE_Y) {
                if (currentPoint.z > northPoint.z)
                    northPoint = currentPoint;
            } else {
                if (currentPoint.z > northPoint.z)
                    northPoint = currentPoint;
            }
        }

        return somePoints.indexOf(northPoint);
    }

    /**
     * Reorder the points in this Polygon so that the first point is the most
     * north, but all of the points next to each other are still next to each
     * other.
     */
    public static Vector<Point3d> orderByNorth(Vector<Point3d> somePoints, int sliceDirection) {
        int numPoints = somePoints.size();
        // The points are rotated while keeping their cyclic order. Example: with north at index 2,
        // [a,b,c,d] becomes [c,d,a,b]. Empty input gives an empty vector.
        int northIndex = findNorth(somePoints, sliceDirection);
        Vector<Point3d> byNorthPoints = new Vector<Point3d>();

        for (int ctr = 0; ctr < numPoints; ctr++) {
            byNorthPoints.add(somePoints.get((northIndex + ctr) % numPoints));
        }

        return byNorthPoints;
    }

    /**
     * Determine whether the Polygon is constructed clockwise or
     * counter-clockwise.
     *
     * Just return counter-clockwise if the Polygon has no width in the
     * compared direction.
     *
     * @param northPoint Pass in this Polygon's northernmost point, or null to
     *            have it found.
     * @return A boolean flag indicating whether the direction of Polygon
     *         creation is clockwise.
     */
    public static boolean isClockwise(Vector<Point3d> somePoints, Point3d northPoint, int sliceDirection) {
        if (northPoint == null) {
            northPoint = somePoints.get(findNorth(somePoints, sliceDirection));
        }

        int numPoints = somePoints.size();
        int northIndex = somePoints.indexOf(northPoint);

        // Starting after the north point, the first vertex with a different horizontal coordinate
        // decides the winding: a larger value returns true. If every vertex shares that
        // coordinate, the result is false.
        for (int ctr = 1; ctr < numPoints; ctr++) {
            Point3d nextPoint = somePoints.get((northIndex + ctr) % numPoints);

            if (sliceDirection == SLICE_Z) {
                if (nextPoint.x < northPoint.x) {
                    return false;
                } else if (nextPoint.x > northPoint.x) {
                    return true;
                }
            } else if (sliceDirection == SLICE_Y) {
                if (nextPoint.x < northPoint.x) {
                    return false;
                } else if (nextPoint.x > northPoint.x) {
                    return true;
                }
            } else {
                if (nextPoint.y < northPoint.y) {
                    return false;
                } else if (nextPoint.y > northPoint.y) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Swap the order of the points in this Polygon.
     *
     * @return A vector of the points in reversed order.
     */
    public static Vector<Point3d> reversePoints(Vector<Point3d> somePoints) {
        // A new vector is built, and the input is left untouched.
        int numPoints = somePoints.size();
        Vector<Point3d> reversePoints = new Vector<Point3d>();

        for (int ctr = 0; ctr < numPoints; ctr++) {
            reversePoints.add(somePoints.get(numPoints - ctr - 1));
        }

        return reversePoints;
    }

    /**
     * Reorder our points in a way so that they can be created properly
     */
    public void orderPoints() {
        // Afterwards the points start at the north point. Outer contours run counter-clockwise and
        // odd-level holes run clockwise, so the level must be set before this is called.
        points = orderByNorth(points, sliceDirection);

        boolean isClockwise = isClockwise(points, points.get(0), sliceDirection);

        if (isClockwise) {
            points = reversePoints(points);
        }

        if (isHole()) {
            points = reversePoints(points);
        }
    }

    /**
     * Add area to a polygon (i.e. add points)
     */
    public void addArea(HashSet<LineSegment> lineSegments) {
        // This consumes segments from the set. It takes the first segment, in the set's undefined
        // iteration order, that touches a vertex, follows connected segments until the chain
        // returns to a vertex, then splices the chain in place of the run it bypasses. If no
        // segment touches the polygon, nothing changes.
        LineSegment currentLS = null;
        Point3d currentPoint = null;
        Point3d connectingPoint = null;
        Vector<Point3d> connectingPoints = new Vector<Point3d>();

        /* first, see if we need to add any points */
        Iterator<LineSegment> iterator = lineSegments.iterator();

        while (iterator.hasNext()) {
            currentLS = iterator.next();

            Point3d point0 = currentLS.getPoints()[0];
            Point3d point1 = currentLS.getPoints()[1];

            if (points.contains(point0)) {
                /* good, we found a connecting point */
                connectingPoint = point0;
                break;
            } else if (points.contains(point1)) {
                /* good, we found a connecting point */
                connectingPoint = point1;
                break;
            }
        }

        if (connectingPoint != null) {
            /*
             * we have a connection, so create a polygon with line segments that
             * start and end on this connectingPoint
             */
            currentPoint = currentLS.getOppositePoint(connectingPoint);
            lineSegments.remove(currentLS);

            /* add the first two points to a new fully-formed polygon */
            connectingPoints.add(connectingPoint);
            connectingPoints.add(currentPoint);

            // If the far end of the first segment is already a vertex, the chain is just that one
            // segment.
            if (!points.contains(currentPoint)) {
                LineSegment lastRemoved = currentLS;
                /* otherwise, add lines until we get to our endpoint */
                while (!points.contains(currentPoint)) {
                    iterator = lineSegments.iterator();
                    currentLS = null;

                    boolean foundConnecting = false;

                    /* search for anything connecting to this point */
                    while (iterator.hasNext()) {
                        currentLS = iterator.next();

                        if (currentLS.connects(currentPoint)) {
                            Point3d removeNextPoint = currentLS
                                    .getOppositePoint(currentPoint);
                            currentPoint = removeNextPoint;

                            /* add the point to our set of points */
                            connectingPoints.add(removeNextPoint);

                            /*
                             * remember the last removed element and remove it
                             * from the set
                             */
                            lastRemoved = currentLS;
                            // The removal happens right before break abandons the iterator, so the
                            // iterator never sees the modified set.
                            lineSegments.remove(currentLS);

                            /* found our connecting point, so break out of loop */
                            foundConnecting = true;
                            break;
                        }
                    }

                    /* if nothing connected at this point, then we have a problem */
                    if (!foundConnecting) {
                        System.err.println("Polygon.addArea(): Polygon could not be created!");

                        /* re-add the last removed segment and stop execution */
                        lineSegments.add(lastRemoved);
                        return;
                    }
                }
            } else {
                /* otherwise, just remove the segment we found */
                lineSegments.remove(currentLS);
            }

            /*
             * test to see if this new polygon lies inside of our current polygon
             */
            Point3d searchPoint0 = connectingPoints.get(0);
            // The midpoint of the chain's first segment decides the outcome. If it lies inside,
            // points stay unchanged even though the used segments have already left the set.
            Point3d searchPoint1 = connectingPoints.get(1);
            Point3d interPoint = new Point3d();

            /* average them to get an interpolated point */
            interPoint.interpolate(searchPoint0, searchPoint1, 0.5d);

            if (!contains(interPoint)) {
                /*
                 * our new polygon was NOT found inside of our current polygon,
                 * so we should add the new polygon to ours
                 */
                boolean isClockwise = isClockwise(points, null, sliceDirection);
                boolean addingInOrder = false;

                /*
                 * if we only have two points, then we should determine the
                 * ordering by the order of the first two points
                 */
                if (connectingPoints.size() == 2) {
                    // Both chain points are existing vertices, so their order in points gives the
                    // orientation.
                    int index0 = points.indexOf(connectingPoints.get(0));
                    int index1 = points.indexOf(connectingPoints.get(1));

                    addingInOrder = index0 < index1;
                } else {
                    // The chain is reversed below when it winds the same way as the polygon.
                    addingInOrder = isClockwise ^ isClockwise(connectingPoints, null, sliceDirection);
                }

                if (!addingInOrder) {
                    /*
                     * reverse the order of the points if we found them to be in
                     * the wrong order
                     */
                    connectingPoints = reversePoints(connectingPoints);
                }

                Point3d firstPolyPoint = connectingPoints.get(0);
                Point3d lastPolyPoint = connectingPoints.lastElement();

                /*
                 * now find the occurrence of the last point in our current set
                 * of points and "clip" there
                 */
                int index = points.indexOf(firstPolyPoint);

                while (!points.get(index).equals(lastPolyPoint)) {
                    points.remove(index);
                    // The modulo wraps a run that passes the end of the vector back to index 0.
                    index = index % points.size();
                }

                /*
                 * we need to remove one more element so we don't have two
                 * identical points in a row
                 */
                points.remove(index);

                /*
                 * insert all the points in our found polygon into our current
                 * polygon
                 */
                for (Point3d insertPoint : connectingPoints) {
                    points.insertElementAt(insertPoint, index++);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "" + points.size() + " " + level + " " + sliceDirection
                + " " + contours.size();
    }
}
