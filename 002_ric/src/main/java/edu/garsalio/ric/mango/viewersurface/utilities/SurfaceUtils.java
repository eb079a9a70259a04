package edu.garsalio.ric.mango.viewersurface.utilities;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.LineSegment;
import edu.garsalio.ric.mango.viewersurface.operations.measurement.SurfaceDataHolder;
import edu.garsalio.ric.utilities.MathUtilities;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * A set of methods for converting and modifying surface data.
 * 
 */
public final class SurfaceUtils
{

    private SurfaceUtils() {
    }

    /**
     * The accuracy.
     */
    public static final double EPSILON = 0.000001;

    /**
     * The proximity factor. This determines how many voxels around the user's selection to include when calculating the normals in determining which
     * plane to cut the surface with when using the surface line tool.
     */
    public static final double PROXIMITY_FACTOR = 3;

    /**
     * 1/3.
     */
    public static final double THIRD = 1.0 / 3.0;

    /**
     * 1/6.
     */
    public static final double SIXTH = 1.0 / 6.0;

    /**
     * Calculate the area of the triangle.
     * 
     * @param points the triangle points
     * @return the area
     */
    public static double calculateArea(double[][] points) {

        // Heron's formula from the three side lengths. For a 3-4-5 triangle the half perimeter is
        // 6 and the area is sqrt(6 * 3 * 2 * 1) = 6.
        double disA = Math.sqrt(MathUtilities.pow(points[0][0] - points[1][0], 2) + MathUtilities.pow(points[0][1] - points[1][1], 2)
                + MathUtilities.pow(points[0][2] - points[1][2], 2));

        double disB = Math.sqrt(MathUtilities.pow(points[1][0] - points[2][0], 2) + MathUtilities.pow(points[1][1] - points[2][1], 2)
                + MathUtilities.pow(points[1][2] - points[2][2], 2));

        double disC = Math.sqrt(MathUtilities.pow(points[2][0] - points[0][0], 2) + MathUtilities.pow(points[2][1] - points[0][1], 2)
                + MathUtilities.pow(points[2][2] - points[0][2], 2));

        double halfPerim = (disA + disB + disC) * 0.5;
        double area = Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) * (halfPerim - disB) * (halfPerim - disC)));

        return area;
    }

    /**
     * Calculate the area of the trangle.
     * 
     * @param points the triangle points
     * @return the area
     */
    public static double calculateArea(Point3d[] points) {

        // Same Heron's formula as the array version. A result of exactly 0.0 is what
        // findSurfaceLine uses to skip degenerate triangles.
        double disA = Math.sqrt(MathUtilities.pow(points[0].x - points[1].x, 2) + MathUtilities.pow(points[0].y - points[1].y, 2)
                + MathUtilities.pow(points[0].z - points[1].z, 2));

        double disB = Math.sqrt(MathUtilities.pow(points[1].x - points[2].x, 2) + MathUtilities.pow(points[1].y - points[2].y, 2)
                + MathUtilities.pow(points[1].z - points[2].z, 2));

        double disC = Math.sqrt(MathUtilities.pow(points[2].x - points[0].x, 2) + MathUtilities.pow(points[2].y - points[0].y, 2)
                + MathUtilities.pow(points[2].z - points[0].z, 2));

        double halfPerim = (disA + disB + disC) * 0.5;
        double area = Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) * (halfPerim - disB) * (halfPerim - disC)));

        return area;
    }

    /**
     * Calculate the centroid of the triangle.
     * 
     * @param center the center
     * @param points the points
     * @return the center
     */
    public static Point3d calculateCenter(Point3d center, Point3d[] points) {
        // Writes the mean of the three vertices into the given center and returns that same
        // object.
        center.x = (points[0].x + points[1].x + points[2].x) * THIRD;
        center.y = (points[0].y + points[1].y + points[2].y) * THIRD;
        center.z = (points[0].z + points[1].z + points[2].z) * THIRD;
        return center;
    }

    /**
     * Change the order of the points in the triangle.
     * 
     * @param tri the triangle
     */
    public static void changeOrder(double[][] tri) {

        // Swaps the row references rather than copying coordinates. This reverses the winding and
        // so the sign of the cross product normal.
        double[] temp = tri[1];

        tri[1] = tri[2];
        tri[2] = temp;
    }

    /**
     * Change the order of the points in the triangle.
     * 
     * @param tri the triangles
     */
    public static void changeOrder(Point3d[] tri) {
        Point3d temp = tri[1];
        tri[1] = tri[2];
        tri[2] = temp;
    }

    /**
     * Compare the order of the triangle to the inputted normal.
     * 
     * @param triangle the triangle
     * @param normal the initial normal
     * @param cp the calculated normal
     * @param vecA the helper vecA
     * @param vecB the helper vecB
     * @return true, if triangle is same direction as initial
     */
    public static boolean compareOrder(double[][] triangle, Vector3d normal, Vector3d cp, Vector3d vecA, Vector3d vecB) {

        // Copies into new Point3d objects so the input array is left unchanged. cp, vecA and vecB
        // are overwritten, and the caller's normal is normalized in place.
        Point3d[] tri = new Point3d[3];
        for (int ctr = 0; ctr < 3; ctr++) {
            tri[ctr] = new Point3d(triangle[ctr][0], triangle[ctr][1], triangle[ctr][2]);
        }

        crossProduct(cp, vecA, vecB, tri, true);

        cp.normalize();
        normal.normalize();

        // Both vectors are unit length here, so the result is true only when every component
        // agrees within EPSILON. A triangle tilted away from the normal gives false for either
        // winding.
        return cp.epsilonEquals(normal, EPSILON);
    }

    /**
     * Converts an index array to the coordinates in a float buffer.
     * 
     * @param buffer the values
     * @param triangles the indices
     * @param isTriple if each index refers to three consecutive values
     * @return the converted values
     */
    public static FloatBuffer convertIndicesToTriangles(FloatBuffer buffer, int[] triangles, boolean isTriple) {

        // With isTriple, index i reads buffer values 3i, 3i+1 and 3i+2, so index 2 reads 6, 7 and
        // 8. Without it, index i reads value i.
        int multiplier = 1;
        if (isTriple) {
            multiplier = 3;
        }

        FloatBuffer bufferNew = Buffers.newDirectFloatBuffer(triangles.length * multiplier);

        for (int triangle : triangles) {
            // Absolute gets leave the source buffer's position alone. The relative puts leave
            // bufferNew's position at its end, so it must be rewound or flipped before reading.
            bufferNew.put(buffer.get(triangle * multiplier));
            if (isTriple) {
                bufferNew.put(buffer.get((triangle * multiplier) + 1));
                bufferNew.put(buffer.get((triangle * multiplier) + 2));
            }
        }

        return bufferNew;
    }

    /**
     * Converts a triangle strip to the indices.
     * 
     * @param triangleData the strip data
     * @return the index buffer
     */
    public static IntBuffer convertStripCountsToIndices(int[] triangleData) {

        // A strip of n points yields n - 2 triangles of three indices each, and counts below 3 add
        // nothing. Counts {4, 3} give 2*3 + 1*3 = 9 indices.
        int numIndices = 0;
        for (int element : triangleData) {
            if (element >= 3) {
                numIndices += ((element - 2) * 3);
            }
        }

        IntBuffer bufferNew = Buffers.newDirectIntBuffer(numIndices);

        // Vertices are numbered consecutively across strips, and only strips of at least three
        // points advance the numbering. Counts {4, 3} give (0,1,2), (2,1,3), then (4,5,6).
        int ctrNew = 0;
        int counter = 0;
        for (int pointCount : triangleData) {

            if (pointCount >= 3) {
                counter += 2;

                int stripCounter = 0;
                for (int ctrC = 2; ctrC < pointCount; ctrC++) {
                    // Every second triangle in a strip swaps its first two indices so all
                    // triangles keep the same winding.
                    if (stripCounter % 2 == 0) {
                        // Absolute puts leave the position at 0, so the buffer can be read from
                        // the start without flipping.
                        bufferNew.put(ctrNew++, counter - 2);
                        bufferNew.put(ctrNew++, counter - 1);
                        bufferNew.put(ctrNew++, counter);
                    }
                    else {
                        bufferNew.put(ctrNew++, counter - 1);
                        bufferNew.put(ctrNew++, counter - 2);
                        bufferNew.put(ctrNew++, counter);
                    }

                    stripCounter++;
                    counter++;
                }
            }
        }

        return bufferNew;
    }

    /**
     * Create a plane.
     * 
     * @param p1 point1
     * @param p2 point2
     * @param p3 point3
     * @param matrix helper matrix
     * @return the plane
     */
    public static Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3, Matrix matrix) {

        // The four determinants are the coefficients of ax + by + cz + d = 0 through the three
        // points. For (0,0,0), (1,0,0), (0,1,0) they are 0, 0, 1, 0, the plane z = 0. Collinear
        // points make all four zero.
        Vector4d result;

        double a, b, c, d;

        // a = determinant with the x column replaced by ones
        double[][] mat = matrix.getArray();
        // getArray returns Jama's backing array, so these writes change what det() sees. The
        // matrix must be 3x3, and its contents are overwritten.
        mat[0][0] = 1.0;
        mat[0][1] = p1.y;
        mat[0][2] = p1.z;
        mat[1][0] = 1.0;
        mat[1][1] = p2.y;
        mat[1][2] = p2.z;
        mat[2][0] = 1.0;
        mat[2][1] = p3.y;
        mat[2][2] = p3.z;
        a = matrix.det();

        // b = determinant with the y column replaced by ones
        mat[0][0] = p1.x;
        mat[0][1] = 1.0;
        mat[0][2] = p1.z;
        mat[1][0] = p2.x;
        mat[1][1] = 1.0;
        mat[1][2] = p2.z;
        mat[2][0] = p3.x;
        mat[2][1] = 1.0;
        mat[2][2] = p3.z;
        b = matrix.det();

        // c = determinant with the z column replaced by ones
        mat[0][0] = p1.x;
        mat[0][1] = p1.y;
        mat[0][2] = 1.0;
        mat[1][0] = p2.x;
        mat[1][1] = p2.y;
        mat[1][2] = 1.0;
        mat[2][0] = p3.x;
        mat[2][1] = p3.y;
        mat[2][2] = 1.0;
        c = matrix.det();

        // d = negated determinant of the three points
        mat[0][0] = p1.x;
        mat[0][1] = p1.y;
        mat[0][2] = p1.z;
        mat[1][0] = p2.x;
        mat[1][1] = p2.y;
        mat[1][2] = p2.z;
        mat[2][0] = p3.x;
        mat[2][1] = p3.y;
        mat[2][2] = p3.z;
        d = -1.0 * matrix.det();

        result = new Vector4d(a, b, c, d);
        // Vector4d.normalize divides by the length of all four components, so (a, b, c) is not
        // unit length. halfSpaceTest values are therefore scaled, not Euclidean distances, and the
        // EPSILON tests work on that scaled value.
        result.normalize();

        return result;
    }

    /**
     * Calculate the cross product of the triangle.
     * 
     * @param cp the cross product
     * @param vecA the helper vector
     * @param vecB the helper vector
     * @param points the points
     * @param normalize to normalize or not
     * @return the normal of the triangle
     */
    public static Vector3d crossProduct(Vector3d cp, Vector3d vecA, Vector3d vecB, Point3d[] points, boolean normalize) {

        // Both edges start from points[1], so cp = (p1 - p0) x (p1 - p2). Swapping p0 and p2, as
        // changeOrder does, reverses it. vecA and vecB are overwritten.
        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);

        cp.cross(vecA, vecB);

        if (normalize) {
            cp.normalize();
        }

        return cp;
    }

    /**
     * Calculate the cross product of the triangle.
     * 
     * @param cp the cross product
     * @param vecA the helper vector
     * @param vecB the helper vector
     * @param points the points
     * @param normalize to normalize or not
     * @return the normal of the triangle
     */
    public static Vector3f crossProduct(Vector3f cp, Vector3f vecA, Vector3f vecB, Point3f[] points, boolean normalize) {

        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);

        cp.cross(vecA, vecB);

        if (normalize) {
            cp.normalize();
        }

        return cp;
    }

    /**
     * Take a 'slice' across the entire surface to find a line between the start and end points on the surface. This 'slice' is a plane defined by the
     * start, end and thirdPoint which are in voxel coordinates of the main image.
     *
     * @param render The current rendering canvas.
     * @param surface The surface to find a line along.
     * @param start Begin point of surface line.
     * @param end End point of surface line.
     * @param thirdPointVal Third point to calculate the cutting plane with the start and end points. This will be used if it is not null.
     *
     * @return an ordered list of objects of Point3d containing the shortest path between the start and end points across the surface.
     */
    public static Point3d[] findSurfaceLine(SurfaceViewer render, CompositeSurface surface, Point3d start, Point3d end, Point3d thirdPointVal) {

        Point3d thirdPoint = thirdPointVal;
        boolean userDefinedPlane = false;

        // Without a given third point, the plane is built from the averaged surface normal near
        // the stroke, so it stands across the surface.
        if (thirdPoint == null) {
            thirdPoint = findSurfaceLineThirdPoint(render, surface, start, end);
        }
        else {
            userDefinedPlane = true;
        }

        Matrix tempMatrix = new Matrix(new double[3][3]);

        Vector4d cutPlane = createPlane(start, end, thirdPoint, tempMatrix);

        // Collect the segments where the cutting plane crosses each triangle
        HashSet<LineSegment> edgeLineSegments = new HashSet<>();

        Point3d pointA = new Point3d(), pointB = new Point3d(), pointC = new Point3d(), pointD = new Point3d();
        int negIndex = 0, alignIndex = 0, posIndex = 0, position;
        double intersectionRatio;
        LineSegment ls;

        SurfacePosition surfacePosition = render.getPosition();
        // Vertices are moved into image space before testing, so the plane, start and end must
        // already be in that space.
        boolean hasTransform = !surfacePosition.isImageTransformIdentity();

        for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {

            SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart);

            while (data.hasMoreTriangles()) {

                Point3d[] triangle = data.getNextTriangleDouble();

                for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {

                    if (hasTransform) {
                        surfacePosition.applyImageTransform(triangle[ctrPoint], null);
                    }
                }

                double area = calculateArea(triangle);
                if (area == 0.0) {
                    // Skip degenerate triangles
                    continue;
                }

                // Codes from positionRelativeToPlane: ±2 means two vertices on the plane, ±4 means
                // two on one side and one on the other, and 0 means one on the plane with the
                // others on opposite sides. ±6, ±14 and Integer.MIN_VALUE (all three on it) only
                // touch or miss the plane and add no segment.
                int pos = positionRelativeToPlane(triangle, cutPlane);
                ls = new LineSegment();

                // Two vertices lie on the plane, so the edge between them is the segment
                if (pos == -2 || pos == 2) {
                    // The per-vertex test uses the same EPSILON as the triangle test, so exactly
                    // two points are added here.
                    for (int ctrP = 0; ctrP < 3; ctrP++) {
                        if (positionRelativeToPlane(triangle[ctrP], cutPlane) == 0) {
                            ls.addPoint(new Point3d(triangle[ctrP]));
                        }
                    }

                    edgeLineSegments.add(ls);
                }

                // No vertex lies on the plane but the triangle straddles it, so intersect the two crossing edges
                else if (pos == -4 || pos == 4) {
                    // With no vertex on the plane, exactly two of the three edges join vertices of
                    // opposite sign, which gives a two-point segment.
                    for (int ctrP = 0; ctrP < 3; ctrP++) {
                        if (positionRelativeToPlane(triangle[ctrP], cutPlane) != positionRelativeToPlane(triangle[(ctrP + 1) % 3], cutPlane)) {
                            pointA.set(triangle[ctrP]);
                            pointB.set(triangle[(ctrP + 1) % 3]);

                            // The endpoints lie on opposite sides, so the denominator in
                            // linePlaneIntersection is nonzero and the ratio lies within [0,1].
                            intersectionRatio = linePlaneIntersection(pointA, pointB, cutPlane);
                            pointC.interpolate(pointA, pointB, intersectionRatio);

                            ls.addPoint(new Point3d(pointC));
                        }
                    }

                    edgeLineSegments.add(ls);
                }
                // In this situation only one point shares the plane, so find the two lines it straddles
                else if (pos == 0) {

                    // Reset for each triangle. With code 0 each of the three positions occurs
                    // exactly once, so all three indices get set.
                    negIndex = 0;
                    alignIndex = 0;
                    posIndex = 0;

                    for (int ctrP = 0; ctrP < 3; ctrP++) {
                        position = positionRelativeToPlane(triangle[ctrP], cutPlane);

                        if (position == -1) {
                            negIndex = ctrP;
                        }
                        else if (position == 0) {
                            alignIndex = ctrP;
                        }
                        else if (position == 1) {
                            posIndex = ctrP;
                        }
                    }

                    // Find where the line from the negative point to the positive point intersects the plane
                    intersectionRatio = linePlaneIntersection(triangle[negIndex], triangle[posIndex], cutPlane);

                    pointA.set(triangle[negIndex]);
                    pointB.set(triangle[posIndex]);

                    // Interpolate between the positive and negative points the ratio of that intersection
                    pointC.interpolate(pointA, pointB, intersectionRatio);

                    // Define point D as the location of the vertex on the plane
                    pointD.set(triangle[alignIndex]);

                    // Add little line segment
                    ls.addPoint(new Point3d(pointC));
                    ls.addPoint(new Point3d(pointD));

                    // Add to set
                    edgeLineSegments.add(ls);
                }
            }
        }

        // No triangle crossed the plane, so there is nothing to chain.
        if (edgeLineSegments.size() == 0) {
            render.showErrorDialog("Could not make path!", "Surface Line Error");
            return null;
        }

        // Figure out which line segment is closest to the start point
        double startDistance = Double.MAX_VALUE, currentStartDistance;
        LineSegment startLineSegment = null;

        Iterator<LineSegment> linesIt = edgeLineSegments.iterator();

        while (linesIt.hasNext()) {
            ls = linesIt.next();

            Point3d[] lsPoints = ls.getPoints();
            Point3d point;

            for (int ctr = 0; ctr < 2; ctr++) {
                point = lsPoints[ctr];
                currentStartDistance = point.distance(start);

                if (currentStartDistance < startDistance) {
                    startDistance = currentStartDistance;
                    startLineSegment = ls;
                }
            }
        }

        if (startLineSegment == null) {
            return null;
        }

        Vector<Point3d> linePoints = new Vector<>();

        // Start the line list with the first point of the segment closest to the start point
        Point3d currentPoint = startLineSegment.getPoints()[0];
        Point3d endPoint = startLineSegment.getPoints()[1];

        linePoints.add(currentPoint);

        // The chain grows from points[0] and stops only when a segment touches points[1]. Only a
        // closed cross-section through the seed segment succeeds, and a cut that runs off an open
        // boundary ends in the error below. Other loops of the same cut are never visited.
        edgeLineSegments.remove(startLineSegment);

        boolean found;
        boolean foundEnd = false;

        // Chain connected segments until the loop closes back on the first segment or no connecting segment remains
        while (edgeLineSegments.size() > 0) {

            linesIt = edgeLineSegments.iterator();
            found = false;

            while (linesIt.hasNext()) {
                ls = linesIt.next();

                if (ls.connects(currentPoint)) {

                    // Make sure that the point that is opposite is the one we search around
                    Point3d pointToAdd = ls.getOppositePoint(currentPoint);

                    linePoints.add(pointToAdd);

                    currentPoint = pointToAdd;

                    if (ls.connects(endPoint)) {

                        foundEnd = true;
                    }

                    edgeLineSegments.remove(ls);
                    found = true;
                    break;
                }
            }

            // No remaining segment touches the current point, so the chain is open.
            if (!found) {
                break;
            }

            if (foundEnd) {
                break;
            }
        }

        if (!foundEnd) {
            render.showErrorDialog("Could not make path!", "Surface Line Error");

            return null;
        }

        // Of all the points in the line list, find the closest two to the start and end points
        double startDistance1 = Double.MAX_VALUE, endDistance = Double.MAX_VALUE, currentEndDistance;
        Point3d startPathPoint = null, endPathPoint = null;
        int numPoints = linePoints.size();

        for (int ctr = 0; ctr < numPoints; ctr++) {
            Point3d point = linePoints.elementAt(ctr);
            currentStartDistance = point.distance(start);
            currentEndDistance = point.distance(end);

            if (currentStartDistance < startDistance1) {
                startDistance1 = currentStartDistance;
                startPathPoint = point;
            }

            if (currentEndDistance < endDistance) {
                endDistance = currentEndDistance;
                endPathPoint = point;
            }
        }

        // For both the start and end points on the line, add the exact start and end points to the line by...

        // ...finding the two points around the point on the line
        int startPathIndex = linePoints.indexOf(startPathPoint);
        // The list is treated as circular, so index 0's predecessor is the last element.
        int preIndex = (startPathIndex == 0) ? linePoints.size() - 1 : startPathIndex - 1;
        int postIndex = (startPathIndex + 1) % linePoints.size();

        // ...then finding the distance between the surrounding points and the start and end points.
        double preDistance = (linePoints.get(preIndex)).distance(start);
        double postDistance = (linePoints.get(postIndex)).distance(start);

        // ...then inserting the point on the side of the closer surrounding point
        if (preDistance <= postDistance) {
            // Inserting at the nearest point's index places start just before it, on the side of
            // its closer neighbour. Otherwise start goes just after it.
            linePoints.insertElementAt(start, startPathIndex);
        }
        else {
            linePoints.insertElementAt(start, postIndex);
        }

        // Do same for end
        int endPathIndex = linePoints.indexOf(endPathPoint);
        preIndex = (endPathIndex == 0) ? linePoints.size() - 1 : endPathIndex - 1;
        postIndex = (endPathIndex + 1) % linePoints.size();
        preDistance = (linePoints.get(preIndex)).distance(end);
        postDistance = (linePoints.get(postIndex)).distance(end);

        if (preDistance <= postDistance) {
            linePoints.insertElementAt(end, endPathIndex);
        }
        else {
            linePoints.insertElementAt(end, postIndex);
        }

        // Get the indices of the start and end points in the list
        int startIndex = linePoints.indexOf(start);
        int endIndex = linePoints.indexOf(end);
        numPoints = linePoints.size();

        // Finally, travel from the start to the end, summing the distance of each consecutive point
        double forwardDistance = 0.0;
        double forwardDistanceClosest = Double.MAX_VALUE;
        Point3d previousPoint = linePoints.elementAt(startIndex), point;
        double dist;
        int index;

        for (int ctr = 1; ctr < numPoints; ctr++) {
            index = (startIndex + ctr) % numPoints;

            if (index == endIndex) {
                break;
            }

            point = linePoints.elementAt(index);

            // With a user-defined plane, path lengths are not summed. Each direction instead
            // records how close its intermediate points come to thirdPoint.
            if (userDefinedPlane) {
                dist = point.distance(thirdPoint);
                if (dist < forwardDistanceClosest) {
                    forwardDistanceClosest = dist;
                }
            }
            else {
                forwardDistance += point.distance(previousPoint);
                previousPoint = point;
            }
        }

        // Similarly, travel from the end to the start, summing the distance of each consecutive point
        double backwardDistance = 0.0;
        double backwardDistanceClosest = Double.MAX_VALUE;
        previousPoint = linePoints.elementAt(endIndex);

        for (int ctr = 1; ctr < numPoints; ctr++) {
            index = (endIndex + ctr) % numPoints;

            if (index == startIndex) {
                break;
            }

            point = linePoints.elementAt(index);

            if (userDefinedPlane) {
                dist = point.distance(thirdPoint);
                if (dist < backwardDistanceClosest) {
                    backwardDistanceClosest = dist;
                }
            }
            else {
                backwardDistance += point.distance(previousPoint);
                previousPoint = point;
            }
        }

        if (userDefinedPlane) {
            // Forcing 0 and 1 lets the comparison below pick the direction that passes nearest
            // thirdPoint. Ties go forward.
            if (forwardDistanceClosest <= backwardDistanceClosest) {
                forwardDistance = 0;
                backwardDistance = 1;
            }
            else {
                forwardDistance = 1;
                backwardDistance = 0;
            }
        }

        // Create the final points list to contain the order of, and START and END points
        Vector<Point3d> surfaceLinePoints = new Vector<>();

        // Create the line forward, backward, or if they are the same...
        if (forwardDistance <= backwardDistance) {
            // For path points a, b, c, d the result is a, b, b, c, c, d.
            for (int ctr = 0; ctr < numPoints; ctr++) {
                index = (startIndex + ctr) % numPoints;
                // repeat the previous point so consecutive entries form pairs of line segment end points
                if (surfaceLinePoints.size() > 1) {
                    surfaceLinePoints.add(surfaceLinePoints.lastElement());
                }
                surfaceLinePoints.add(linePoints.elementAt(index));

                if (index == endIndex) {
                    break;
                }
            }
        }
        else {
            for (int ctr = 0; ctr < numPoints; ctr++) {
                index = (endIndex + ctr) % numPoints;
                // repeat the previous point so consecutive entries form pairs of line segment end points
                if (surfaceLinePoints.size() > 1) {
                    surfaceLinePoints.add(surfaceLinePoints.lastElement());
                }
                surfaceLinePoints.add(linePoints.elementAt(index));

                if (index == startIndex) {
                    break;
                }
            }
        }

        return surfaceLinePoints.toArray(new Point3d[surfaceLinePoints.size()]);
    }

    /**
     * Fix the orientation of the new triangle to match the old one.
     * 
     * @param triOld the old triangle
     * @param triNew the new triangle
     * @param vecA helper vector
     * @param vecB helper vector
     * @param vecC helper vector
     * @param vecD helper vector
     */
    public static void fixOrder(Point3d[] triOld, Point3d[] triNew, Vector3d vecA, Vector3d vecB, Vector3d vecC, Vector3d vecD) {

        // vecB and vecC are scratch for both calls. The old normal survives in vecA because the
        // second call writes into vecD.
        crossProduct(vecA, vecB, vecC, triOld, true);
        Vector3d normalOld = vecA;

        crossProduct(vecD, vecB, vecC, triNew, true);
        Vector3d normalNew = vecD;

        // Unit normals are compared per component within EPSILON. triNew keeps its order only when
        // it faces almost exactly the same way as triOld.
        if (!normalOld.epsilonEquals(normalNew, EPSILON)) {
            changeOrder(triNew);
        }
    }

    /**
     * Evaluates the plane equation at a point. The sign of the result tells on which side of the plane the point lies, with the plane's normal
     * pointing to the positive side; <code>0</code> means the point lies in the plane.
     * 
     * @param plane The plane to test against.
     * @param x Point x.
     * @param y Point y.
     * @param z Point z.
     * @return the value of the plane equation at the point
     */
    public static double halfSpaceTest(Vector4d plane, double x, double y, double z) {
        // Example: for plane (0, 0, 1, -2), i.e. z = 2, the point (5, 5, 3) gives 1, on the
        // positive side.
        return x * plane.x + y * plane.y + z * plane.z + plane.w;
    }

    /**
     * Evaluates the plane equation at a point. The sign of the result tells on which side of the plane the point lies, with the plane's normal
     * pointing to the positive side; <code>0</code> means the point lies in the plane.
     * 
     * @param plane The plane to test against.
     * @param point The point to check.
     * @return the value of the plane equation at the point
     */
    public static double halfSpaceTest(Vector4d plane, Point3d point) {
        return point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w;
    }

    /**
     * Calculates the intersection of a line segment between two points, with an oriented plane.
     * 
     * @param pointA The first point.
     * @param pointB The second point.
     * @param plane The plane to intersect.
     * @return the ratio of the distance between <code>A</code> and the intersection point, over the total distance between <code>A</code> and
     *         <code>B</code>, and should thus be between [0,1]. If the two points are on the same side of the plane, or if <code>A == B</code>, the ratio is
     *         undefined, but calculations will nonetheless continue.
     */
    public static double linePlaneIntersection(Point3d pointA, Point3d pointB, Vector4d plane) {

        double num = halfSpaceTest(plane, pointA);
        // Solves f(A) + t * n.(B - A) = 0 for t, where f is the plane function. For plane z = 0
        // with A at z = -1 and B at z = 3: t = -(-1 / 4) = 0.25. An edge parallel to the plane
        // makes the denominator zero.
        double dem = plane.x * (pointB.x - pointA.x) + plane.y * (pointB.y - pointA.y) + plane.z * (pointB.z - pointA.z);

        return -(num / dem);
    }

    /**
     * Calculate the position of the triangle relative to the axis and line.
     * 
     * @param triangle the points
     * @param edge the edge point
     * @param axis the axis
     * @return the type of position(intersecting or not)
     */
    public static int positionRelativeToAxis(double[][] triangle, double edge, int axis) {

        // Same encoding as positionRelativeToPlane, with "edge" in place of the plane: two below
        // and one above give -6 + 2 = -4. Comparisons here are exact, without EPSILON.
        int neg = 0, pos = 0, aligned = 0;

        for (double[] element : triangle) {

            if (element[axis] < edge) {
                neg = (neg - 1) * 2;
            }
            else if (element[axis] > edge) {
                pos = (pos + 1) * 2;
            }
            else {
                aligned++;
            }
        }

        if (aligned == 3) {
            return Integer.MIN_VALUE;
        }

        return neg + pos;
    }

    /**
     * Calculate the position of the point relative to the plane.
     * 
     * @param point the point
     * @param plane the plane
     * @return the status of position
     */
    public static int positionRelativeToPlane(Point3d point, Vector4d plane) {

        double test = halfSpaceTest(plane, point);
        // Values within EPSILON of zero count as in the plane, which absorbs rounding for vertices
        // that were built on it.
        if (Math.abs(test) < EPSILON) {
            return 0;
        }
        else if (test < 0) {
            return -1;
        }
        else {
            return 1;
        }
    }

    /**
     * Calculate the position of the triangle relative to the plane.
     * 
     * @param triangle the points of the trianlge
     * @param plane the plane
     * @return the status of positon
     */
    public static int positionRelativeToPlane(Point3d[] triangle, Vector4d plane) {

        double test;

        // Each vertex below the plane applies neg = (neg - 1) * 2 (0, -2, -6, -14) and each above
        // applies pos = (pos + 1) * 2 (0, 2, 6, 14), so the sum encodes the counts. One below, one
        // on and one above give -2 + 2 = 0. Two on and one below give -2. Two below and one above
        // give -6 + 2 = -4. Two below and one on give -6.
        int neg = 0, pos = 0, aligned = 0;

        for (Point3d element : triangle) {

            test = halfSpaceTest(plane, element);

            if (Math.abs(test) < EPSILON) {
                aligned++;
            }
            else if (test < 0) {
                neg = (neg - 1) * 2;
            }
            else {
                pos = (pos + 1) * 2;
            }
        }

        if (aligned == 3) {
            return Integer.MIN_VALUE;
        }

        return neg + pos;
    }

    /**
     * Helper method that finds the third point of the surface line's cutting plane definition.
     *
     * @param render The current surface viewer.
     * @param surface The surface to find point along.
     * @param start Beginning point of the surface line tool stroke.
     * @param end Ending point of the surface line tool stroke.
     * @return Third point of surface line's cutting plane definition.
     */
    private static Point3d findSurfaceLineThirdPoint(SurfaceViewer render, CompositeSurface surface, Point3d start, Point3d end) {

        SurfacePosition position = render.getPosition();

        double xSize = render.getViewer().getXSize();
        double ySize = render.getViewer().getYSize();
        double zSize = render.getViewer().getZSize();

        // The threshold is PROXIMITY_FACTOR mean voxel sizes. Sizes 1, 1 and 2 give a mean of 4/3
        // and a threshold of 4.
        double averageVoxSize = (xSize + ySize + zSize) / 3;
        Vector3d averageNormal = new Vector3d();
        Vector3d currentNormal = new Vector3d();
        Point3d tempPoint = new Point3d();

        double proximityThresh = averageVoxSize * PROXIMITY_FACTOR;
        int numNormalsAdded = 0;

        boolean hasTransform = !position.isImageTransformIdentity();

        // Find the average normal near either the start or end point. If these points are located on a "pointy" part of the surface, then using the
        // normal of only one will result in rotations that are not intended either by actually cutting through the mesh on either side, or creating
        // very sharp bends in the red line.

        for (int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {

            SurfaceDataHolder data = new SurfaceDataHolder(surface, ctrPart, true);

            while (data.hasMoreTriangles()) {

                Point3f[] tri = data.getNextTriangle();
                Vector3f[] normals = data.getNormals();

                for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                    Point3f point = tri[ctrPoint];
                    currentNormal.set(normals[ctrPoint]);

                    tempPoint.set(point);

                    if (hasTransform) {
                        position.applyImageTransform(tempPoint, null);
                    }

                    // A vertex counts if it is near either end of the stroke, so normals from both
                    // ends are blended.
                    if (tempPoint.distance(start) <= proximityThresh || tempPoint.distance(end) <= proximityThresh) {
                        averageNormal.add(currentNormal);
                        numNormalsAdded++;
                    }
                }
            }
        }

        // Dividing by the count does not change the direction that normalize keeps. With no vertex
        // in range the count is zero, and every component becomes NaN.
        averageNormal.x /= numNormalsAdded;
        averageNormal.y /= numNormalsAdded;
        averageNormal.z /= numNormalsAdded;

        averageNormal.normalize();

        // The third point lies one unit from start along the averaged normal, so the cut plane
        // contains the stroke and that normal. A normal parallel to end - start makes the three
        // points collinear.
        return new Point3d(start.x + averageNormal.x, start.y + averageNormal.y, start.z + averageNormal.z);
    }

    /**
     * Transform a plane from one space into another.
     * 
     * @param plane the initial 4D plane
     * @param matrix the matrix to multiply with
     * @return plane in new space
     */
    public static Vector4d transformPlane(double[] plane, double[][] matrix) {

        // The point on the plane is the normal scaled by plane[3], and it is transformed as a
        // point with translation. The normal uses w = 0, so translation does not affect it.
        double[] origin = { plane[0] * plane[3], plane[1] * plane[3], plane[2] * plane[3], 1 };
        double[] normal = { plane[0], plane[1], plane[2], 0 };

        double[] origin2 = new double[4];

        origin2[0] = (origin[0] * matrix[0][0]) + (origin[1] * matrix[0][1]) + (origin[2] * matrix[0][2]) + matrix[0][3];
        origin2[1] = (origin[0] * matrix[1][0]) + (origin[1] * matrix[1][1]) + (origin[2] * matrix[1][2]) + matrix[1][3];
        origin2[2] = (origin[0] * matrix[2][0]) + (origin[1] * matrix[2][1]) + (origin[2] * matrix[2][2]) + matrix[2][3];
        origin2[3] = (origin[0] * matrix[3][0]) + (origin[1] * matrix[3][1]) + (origin[2] * matrix[3][2]) + matrix[3][3];

        // Normals transform by the inverse transpose so they stay perpendicular to the transformed
        // plane. The matrix must be 4x4 and invertible, since Jama throws on a singular matrix.
        double[][] matrix2 = ((new Matrix(matrix)).inverse().transpose()).getArrayCopy();

        double[] normal2 = new double[4];

        normal2[0] = (normal[0] * matrix2[0][0]) + (normal[1] * matrix2[0][1]) + (normal[2] * matrix2[0][2]);
        normal2[1] = (normal[0] * matrix2[1][0]) + (normal[1] * matrix2[1][1]) + (normal[2] * matrix2[1][2]);
        normal2[2] = (normal[0] * matrix2[2][0]) + (normal[1] * matrix2[2][1]) + (normal[2] * matrix2[2][2]);
        normal2[3] = (normal[0] * matrix2[3][0]) + (normal[1] * matrix2[3][1]) + (normal[2] * matrix2[3][2]);

        // normal2 = (P^-1)^T normal

        Vector3d vectO = new Vector3d(origin2[0], origin2[1], origin2[2]);
        Vector3d vectN = new Vector3d(normal2[0], normal2[1], normal2[2]);

        // w = -(origin . normal) makes the result zero at the transformed point. normal2 is not
        // rescaled to unit length.
        double d = vectO.dot(vectN);

        return new Vector4d(normal2[0], normal2[1], normal2[2], -d);
    }

    /**
     * Flip the normal of the plane(flip the orientation of the plane).
     * 
     * @param plane the initial plane
     * @return the flipped plane
     */
    public static Vector4d flipPlane(Vector4d plane) {

        // Negating all four components keeps the same set of points but swaps the positive and
        // negative sides. The argument itself is changed and returned.
        plane.x *= -1;
        plane.y *= -1;
        plane.z *= -1;
        plane.w *= -1;

        return plane;
    }

    /**
     * Calculates the <em>signed</em> volume of the the <b>triangle to the origin</b>.
     * 
     * @param triangle the three points of the triangle
     * @return the negative if normal is "inwards", positive if "outwards", and 0 if it lies flat.
     */
    public static double calculateSignedVolumeOfTriangleToOrigin(double[][] triangle) {

        // One sixth of the determinant of the three vertex rows, p0 . (p1 x p2). For (1,0,0),
        // (0,1,0), (0,0,1) only v123 = 1 is nonzero, giving 1/6. Summed over a closed mesh with
        // consistent winding, this gives the enclosed volume.
        double v321 = triangle[2][0] * triangle[1][1] * triangle[0][2];
        double v231 = triangle[1][0] * triangle[2][1] * triangle[0][2];
        double v312 = triangle[2][0] * triangle[0][1] * triangle[1][2];
        double v132 = triangle[0][0] * triangle[2][1] * triangle[1][2];
        double v213 = triangle[1][0] * triangle[0][1] * triangle[2][2];
        double v123 = triangle[0][0] * triangle[1][1] * triangle[2][2];

        return (SIXTH * ((-v321) + v231 + v312 - v132 - v213 + v123));
    }
}
