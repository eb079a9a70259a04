package edu.garsalio.ric.visualization.surface;

import Jama.Matrix;

import com.jogamp.common.nio.Buffers;

import edu.garsalio.ric.visualization.surface.measurement.SurfaceDataHolder;
import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.LineSegment;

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
 * Class holding just a few static utility functions to be used in various places.
 */
public class SurfaceUtils {

    public static final double THIRD                    = .3333333;
    public static final double EPSILON                  = 1e-06;
    public static final double PROXIMITY_FACTOR         = 3.0;//counted in voxels

    /**
     * Function to create a plane from 3 points.
     * @param p1 point one on the plane.
     * @param p2 point two on the plane.
     * @param p3 point three on the plane.
     * @param matrix Matrix for use in determinant calculation.
     * @return 4D vector with the values for the plane: Ax + By + Cz + D = 0 
     */
    public static Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3, Matrix matrix) {
        // Each coefficient is a 3x3 determinant of the point coordinates with one column replaced
        // by ones. Points (1,0,0), (0,1,0) and (0,0,1) give A = B = C = 1 and D = -1, which is the
        // plane x + y + z - 1 = 0. Collinear points make all four coefficients zero.
        double a,b,c,d;
        // getArray exposes the matrix's own storage, so the writes below change what det() sees,
        // and the caller's matrix is left overwritten.
        double array[][] = matrix.getArray();

        //A
        array[0][0] = 1;
        array[0][1] = p1.y;
        array[0][2] = p1.z;
        array[1][0] = 1;
        array[1][1] = p2.y;
        array[1][2] = p2.z;
        array[2][0] = 1;
        array[2][1] = p3.y;
        array[2][2] = p3.z;
        a = matrix.det();
        //B
        array[0][0] = p1.x;
        array[0][1] = 1;
        array[0][2] = p1.z;
        array[1][0] = p2.x;
        array[1][1] = 1;
        array[1][2] = p2.z;
        array[2][0] = p3.x;
        array[2][1] = 1;
        array[2][2] = p3.z;
        b = matrix.det();
        //C
        array[0][0] = p1.x;
        array[0][1] = p1.y;
        array[0][2] = 1;
        array[1][0] = p2.x;
        array[1][1] = p2.y;
        array[1][2] = 1;
        array[2][0] = p3.x;
        array[2][1] = p3.y;
        array[2][2] = 1;
        c = matrix.det();
        //D
        array[0][0] = p1.x;
        array[0][1] = p1.y;
        array[0][2] = p1.z;
        array[1][0] = p2.x;
        array[1][1] = p2.y;
        array[1][2] = p2.z;
        array[2][0] = p3.x;
        array[2][1] = p3.y;
        array[2][2] = p3.z;
        d = -1.0d*matrix.det();

        return new Vector4d(a, b, c, d);
    }


    /**
     * Calculates area of the triangle formed by three 3d points.
     * @param points array of three 3d points.
     * @return area of the triangle or zero if the points are collinear.
     */
    public static double calculateArea(Point3d[] points) {
        double disA, disB, disC, halfPerim, area;
        // Heron's formula from the three side lengths. Sides 3, 4 and 5 give a half perimeter of 6
        // and an area of sqrt(6*3*2*1) = 6.
        disA = Math.sqrt( Math.pow(points[0].x - points[1].x, 2) +
                Math.pow(points[0].y - points[1].y, 2) +
                Math.pow(points[0].z - points[1].z, 2) );
        disB = Math.sqrt( Math.pow(points[1].x - points[2].x, 2) +
                Math.pow(points[1].y - points[2].y, 2) +
                Math.pow(points[1].z - points[2].z, 2) );
        disC = Math.sqrt( Math.pow(points[2].x - points[0].x, 2) +
                Math.pow(points[2].y - points[0].y, 2) +
                Math.pow(points[2].z - points[0].z, 2) );
        halfPerim = 0.5 * (disA + disB + disC);
        area = Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) *
                (halfPerim - disB) * (halfPerim - disC)) );
        return area;
    }


    /**
     * Calculates area of the triangle formed by three 3d points in a double array.
     * @param points array of three 3d points.
     * @return area of the triangle or zero if the points are collinear.
     */
    public static double calculateArea(double[][] points) {
        double disA, disB, disC, halfPerim, area;
        // Same Heron computation as the Point3d overload.
        disA = Math.sqrt( Math.pow(points[0][0] - points[1][0], 2) +
                Math.pow(points[0][1] - points[1][1], 2) +
                Math.pow(points[0][2] - points[1][2], 2) );
        disB = Math.sqrt( Math.pow(points[1][0] - points[2][0], 2) +
                Math.pow(points[1][1] - points[2][1], 2) +
                Math.pow(points[1][2] - points[2][2], 2) );
        disC = Math.sqrt( Math.pow(points[2][0] - points[0][0], 2) +
                Math.pow(points[2][1] - points[0][1], 2) +
                Math.pow(points[2][2] - points[0][2], 2) );
        halfPerim = 0.5 * (disA + disB + disC);
        area = Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) *
                (halfPerim - disB) * (halfPerim - disC)) );
        return area;
    }


    /**
     * Calculates center of the triangle formed by three 3d points. The supplied Point3d is used
     * for storing the result.
     * @param center the result. 
     * @param points array of three 3d points.
     * @return the center of the triangle.
     */
    public static Point3d calculateCenter(Point3d center, Point3d[] points) {
        center.x = (points[0].x + points[1].x + points[2].x) * THIRD;
        center.y = (points[0].y + points[1].y + points[2].y) * THIRD;
        center.z = (points[0].z + points[1].z + points[2].z) * THIRD;
        return center;
    }




    /**
     * Returns a vector perpendicular to the plane the triangle lies in.
     * @param cp Cross Product storage.
     * @param vecA First vector storage.
     * @param vecB Second vector storage.
     * @param points Point holding the 3 points of the triangle.
     * @param normalize whether the cross product is normalized.
     * @return The cross product.
     */
    public static Vector3f crossProduct(Vector3f cp, Vector3f vecA, Vector3f vecB, 
            Point3f[] points, boolean normalize) {
        // The normal is (p1-p0) x (p1-p2). Swapping points 1 and 2 negates it, which is how
        // changeOrder flips a triangle's facing.
        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);
        cp.cross(vecA, vecB);
        if(normalize) cp.normalize();
        return cp;
    }


    /**
     * Returns a vector perpendicular to the plane the triangle lies in.
     * @param cp Cross Product storage.
     * @param vecA First vector storage.
     * @param vecB Second vector storage.
     * @param points Point holding the 3 points of the triangle.
     * @param normalize whether the cross product is normalized.
     * @return The cross product.
     */
    public static Vector3d crossProduct(Vector3d cp, Vector3d vecA, Vector3d vecB, 
            Point3d[] points, boolean normalize) {
        // Same construction as the float overload; swapping points 1 and 2 negates the result.
        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);
        cp.cross(vecA, vecB);
        if(normalize) cp.normalize();
        return cp;
    }

    /**
     * Method to get the location of one triangle relative to an axis.
     * @param triangle 3D coordinates of the 3 points of the triangle.
     * @param edge The coordinate to define the plane, value is used for points on the axis
     * under investigation.
     * @param axis The integer value of the axis under investigation (0=x, 1=y, 2=z)
     * @return The relative position of the triangle to the plane, a sum of a negative code
     * (-2, -6, -14 for one, two, three points below) and a positive code (2, 6, 14 for one,
     * two, three points above); points on the plane add nothing.
     * MIN_VALUE - triangle lies in plane */
    public static int positionRelativeToAxis(double[][] triangle, double edge, int axis) {
        int neg = 0, pos = 0, aligned = 0;
        for(int ctr = 0; ctr < triangle.length; ctr++) {
            // Repeating (n-1)*2 gives -2, -6, -14 and (n+1)*2 gives 2, 6, 14, so each mix of sides
            // sums to its own code. 0 means one point on each side and one on the plane; ±2 means
            // two on the plane; ±4 means a two-to-one split with none on it; ±6 means two on one
            // side and one on it; ±14 means all three on one side. Comparisons are exact, and a
            // coordinate equal to edge counts as on the plane. The codes assume three points.
            if(triangle[ctr][axis] < edge) neg = (neg - 1) * 2;
            else if(triangle[ctr][axis] > edge) pos = (pos + 1) * 2;
            else aligned++;
        }
        if(aligned == 3) return Integer.MIN_VALUE;
        return neg + pos;
    }




    /**
     * Intersects the line through two points with a plane.
     * @param pointA The first point of the line.
     * @param pointB The second point of the line.
     * @param plane	Vectorial representation of the plane.
     * @return		The fraction of the way from pointA to pointB at which the line
     * meets the plane.
     */
    public static double linePlaneIntersection(Point3d pointA, Point3d pointB, Vector4d plane) {
        // Returns t such that the crossing is A + t(B - A). The plane z - 1 = 0 with A = (0,0,0)
        // and B = (0,0,4) gives -(-1)/4 = 0.25. A line parallel to the plane makes dem zero, and
        // the result is infinite or NaN.
        double num, dem;
        num = halfSpaceTest(plane, pointA);
        dem = plane.x * (pointB.x - pointA.x) + plane.y * (pointB.y - pointA.y) + plane.z * (pointB.z - pointA.z);
        return -num / dem;
    }


    /**
     * Method to get the location of one triangle relative to a plane.
     * @param triangle 3D coordinates of the 3 points of the triangle.
     * @param plane Vector4d holding the plane under investigation.
     * @return The relative position of the triangle to the plane, a sum of a negative code
     * (-2, -6, -14 for one, two, three points on the negative side) and a positive code
     * (2, 6, 14 for one, two, three points on the positive side); points on the plane add
     * nothing.
     * MIN_VALUE - triangle lies in plane
     */
    public static int positionRelativeToPlane(Point3d[] triangle, Vector4d plane) {
        int neg = 0, pos = 0, aligned = 0;
        double test;
        for(int ctr = 0; ctr < triangle.length; ctr++) {
            test = halfSpaceTest(plane, triangle[ctr]);
            // This uses the same encoding as positionRelativeToAxis. The tolerance applies to the
            // unnormalized plane value, so in distance terms it is EPSILON divided by the length
            // of (A, B, C).
            if(Math.abs(test) < EPSILON) aligned++;
            else if(test < 0.0) neg = (neg - 1) * 2;
            else pos = (pos + 1) * 2;
        }
        if(aligned == 3) return Integer.MIN_VALUE;
        return neg + pos;
    }


    /**
     * Method to get the location of one point relative to a plane.
     * @param point the point under investigation.
     * @param plane Vector4d holding the plane under investigation.
     * @return The relative position of the point to the plane:
     * 0 - point lies in plane
     * -1 - point is on the negative side of the plane
     * 1 - point is on the positive side of the plane
     */
    public static int positionRelativeToPlane(Point3d point, Vector4d plane) {
        double test;
        test = halfSpaceTest(plane, point);
        if(Math.abs(test) < EPSILON) return 0;
        else if(test < 0.0) return -1;
        else return 1;
    }


    /**
     * Makes triNew wind like triOld: if their unit normals differ beyond EPSILON in any component,
     * points 1 and 2 of triNew are swapped. vecB and vecC are scratch, while vecA and vecD receive
     * the two normals.
     */
    public static void fixOrder(Point3d[] triOld, Point3d[] triNew,
            Vector3d vecA, Vector3d vecB, Vector3d vecC, Vector3d vecD) {
        Vector3d normalOld, normalNew;
        crossProduct(vecA, vecB, vecC, triOld, true);
        normalOld = vecA;
        crossProduct(vecD, vecB, vecC, triNew, true);
        normalNew = vecD;
        if(!normalOld.epsilonEquals(normalNew, EPSILON)) {
            changeOrder(triNew);
        }
    }

    public static void changeOrder(Point3d[] tri) {
        Point3d temp = tri[1];
        tri[1] = tri[2];
        tri[2] = temp;
    }

    public static void changeOrder(double[][] tri) {        
        double[] temp = tri[1];
        tri[1] = tri[2];
        tri[2] = temp;
    }

    /**
     * Returns true when the triangle's winding gives a unit normal equal to normal within EPSILON
     * per component. normal is normalized in place, and cp, vecB and vecC are overwritten.
     */
    public static boolean compareOrder(double[][] triangle, Vector3d normal,
            Vector3d cp, Vector3d vecB, Vector3d vecC) {
        Point3d[] tri = new Point3d[3];
        for(int ctr = 0; ctr < 3; ctr++) {
            tri[ctr] = new Point3d(triangle[ctr][0], 
                    triangle[ctr][1], triangle[ctr][2]);
        }
        crossProduct(cp, vecB, vecC, tri, true);
        cp.normalize();
        normal.normalize();
        return cp.epsilonEquals(normal, EPSILON);
    }

    /**
     * Signed value of the plane equation: zero on the plane, with the sign giving the side. It
     * equals the signed distance times the length of (A, B, C).
     */
    public static double halfSpaceTest(Vector4d plane, double x, double y, double z) {
        return x * plane.x +  y * plane.y + z * plane.z + plane.w;
    }

    public static double halfSpaceTest(Vector4d plane, Point3d point) {
        double test;
        test = point.x * plane.x + point.y * plane.y + 
        point.z * plane.z + plane.w;
        return test;
    }

    /**
     * Find a new normal average endpoint for the surface line to use.
     * @return Third point for surface line plane.
     */
    private static Point3d findSurfaceLineThirdPoint(SurfaceRenderer render, 
            CompositeSurface surface, Point3d start, Point3d end) {
        SurfacePosition position = render.getPosition();
        double xSize = render.getViewer().getXSize();
        double ySize = render.getViewer().getYSize();
        double zSize = render.getViewer().getZSize();
        double averageVoxSize = (xSize + ySize + zSize)/3.0;
        Vector3d averageNormal = new Vector3d();
        Vector3d currentNormal = new Vector3d();
        Point3f point;
        Point3d tempPoint = new Point3d();
        Point3f[] tri;
        Vector3f[] normals;
        SurfaceDataHolder data;
        int numNormalsAdded = 0;
        // Only vertices within PROXIMITY_FACTOR average voxel sizes of start or end count. Voxel
        // sizes 1, 1 and 2 give a threshold of 4.
        double proximityThresh = averageVoxSize*PROXIMITY_FACTOR;
        boolean hasTransform = !position.isImageTransformIdentity();
        for(int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
            data = new SurfaceDataHolder(surface, ctrPart, true);
            while(data.hasMoreTriangles()) {
                tri = data.getNextTriangle();
                normals = data.getNormals();
                for(int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                    point = tri[ctrPoint];
                    currentNormal.set(normals[ctrPoint]);
                    tempPoint.set(point);
                    // Only vertex positions are transformed; the normals are averaged as stored.
                    if(hasTransform) position.applyImageTransform(tempPoint, null);
                    if(tempPoint.distance(start) <= proximityThresh ||
                            tempPoint.distance(end) <= proximityThresh) {
                        averageNormal.add(currentNormal);
                        numNormalsAdded++;
                    }
                }
            }
        }
        // Dividing by the count does not change the direction after normalize. If no vertex lies
        // within range, this is 0/0 and the returned point has NaN coordinates.
        averageNormal.x /= numNormalsAdded;
        averageNormal.y /= numNormalsAdded;
        averageNormal.z /= numNormalsAdded;
        averageNormal.normalize();
        return new Point3d(
                start.x + averageNormal.x, 
                start.y + averageNormal.y, 
                start.z + averageNormal.z 
        );
    }

    /**
     * Finds surface line between the given start and end points.
     * @return The surface line, points ordered so the line goes from start to end.
     */
    public static Point3d[] findSurfaceLine(SurfaceRenderer render, 
            CompositeSurface surface, Point3d start, Point3d end, Point3d thirdPoint) {
        boolean userDefinedPlane = false;
        // Without a given third point, the cutting plane is spanned by start, end and a point one
        // unit from start along the averaged nearby surface normal.
        if(thirdPoint == null) {
            thirdPoint = findSurfaceLineThirdPoint(render, surface, start, end);
        }
        else userDefinedPlane = true;
        // Scratch matrix whose internal array createPlane overwrites for each determinant.
        Matrix tempMatrix = new Matrix(new double [3][3]);
        Vector4d cutPlane = createPlane(start, end, thirdPoint, tempMatrix);
        HashSet<LineSegment> edgeLineSegments = new HashSet<LineSegment>();
        SurfaceDataHolder data;
        Point3d[] triangle;
        double area, intersectionRatio;
        int pos, negIndex, alignIndex, posIndex;
        int position;
        Point3d pointA = new Point3d();
        Point3d pointB = new Point3d();
        Point3d pointC = new Point3d();
        Point3d pointD = new Point3d();
        LineSegment startLineSegment = null;
        SurfacePosition surfacePosition = render.getPosition();
        boolean hasTransform = !surfacePosition.isImageTransformIdentity();
        for(int ctrPart = 0; ctrPart < surface.getNumParts(); ctrPart++) {
            data = new SurfaceDataHolder(surface, ctrPart);
            while(data.hasMoreTriangles()) {
                triangle = data.getNextTriangleDouble();
                for(int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
                    if(hasTransform) {
                        surfacePosition.applyImageTransform(triangle[ctrPoint], null);
                    }
                }
                area = calculateArea(triangle);
                if(area != 0.0) {
                    pos = positionRelativeToPlane(triangle, cutPlane);
                    LineSegment ls = new LineSegment();
                    // Codes from positionRelativeToPlane: 0 and ±4 mean the plane cuts through the
                    // triangle, and ±2 means an edge lies in it. ±6 touches at one vertex and ±14
                    // misses, so the default case drops both, along with coplanar triangles
                    // (MIN_VALUE).
                    switch(pos) {
                    case 0:
                        //one point on the plane, the other two on opposite sides
                        position = 0;
                        negIndex = 0;
                        alignIndex = 0;
                        posIndex = 0;
                        for(int ctrP = 0; ctrP < 3; ctrP++) {
                            position =
                                positionRelativeToPlane(triangle[ctrP], cutPlane);
                            if(position == -1) {
                                negIndex = ctrP;
                            }
                            else if(position == 0) alignIndex = ctrP;
                            else if(position == 1) posIndex = ctrP;
                        }
                        // The crossing lies on the edge between the two vertices on opposite
                        // sides. The segment runs from that crossing to the vertex on the plane.
                        intersectionRatio = 
                            linePlaneIntersection(triangle[negIndex], triangle[posIndex], cutPlane);
                        pointA.set(triangle[negIndex]);
                        pointB.set(triangle[posIndex]);
                        pointC.interpolate(pointA, pointB, intersectionRatio);
                        pointD.set(triangle[alignIndex]);
                        ls.addPoint(new Point3d(pointC));
                        ls.addPoint(new Point3d(pointD));
                        edgeLineSegments.add(ls);
                        break;
                    case 2: case -2:
                        //two points on the plane, the edge between them is the segment
                        for(int ctrP = 0; ctrP < 3; ctrP++) {
                            if(positionRelativeToPlane(triangle[ctrP], cutPlane) == 0) {
                                ls.addPoint(new Point3d(triangle[ctrP]));
                            }
                        }
                        edgeLineSegments.add(ls);
                        break;
                    case 4: case -4:
                        //plane crosses two edges of the triangle
                        for(int ctrP = 0; ctrP < 3; ctrP++) {
                            if(positionRelativeToPlane(triangle[ctrP], cutPlane) !=
                                positionRelativeToPlane(triangle[(ctrP+1)%3], cutPlane)) {
                                pointA.set(triangle[ctrP]);
                                pointB.set(triangle[(ctrP+1)%3]);
                                intersectionRatio = 
                                    linePlaneIntersection(pointA, pointB, cutPlane);
                                pointC.interpolate(pointA, pointB, intersectionRatio);
                                ls.addPoint(new Point3d(pointC));
                            }
                        }
                        edgeLineSegments.add(ls);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        // No triangle crossed or touched the plane along a segment.
        if(edgeLineSegments.size() == 0) {
            render.showErrorDialog("Could not make path!", "Surface Line Error");
            return null;
        }
        
        //find the line segment closest to the start point
        if(startLineSegment == null || !edgeLineSegments.contains(startLineSegment)) {
            double currentStartDistance, startDistance = Double.MAX_VALUE;
            for(Iterator<LineSegment> linesIt = edgeLineSegments.iterator(); linesIt.hasNext();) {
                LineSegment ls = linesIt.next();
                Point3d[] lsPoints = ls.getPoints();
                for(int ctr = 0; ctr < 2; ctr++) {
                    Point3d point = lsPoints[ctr];
                    currentStartDistance = point.distance(start);
                    if(currentStartDistance < startDistance) {
                        startDistance = currentStartDistance;
                        startLineSegment = ls;
                    }
                }
            }
        }
        //chain the connected line segments into a path
        Vector<Point3d> linePoints = new Vector<Point3d>();
        boolean found;
        Point3d currentPoint = startLineSegment.getPoints()[0];
        Point3d endPoint = startLineSegment.getPoints()[1];
        linePoints.add(currentPoint);
        edgeLineSegments.remove(startLineSegment);
        boolean foundEnd = false;
        // The walk leaves from point 0 of the start segment and succeeds only when a segment it
        // takes also connects to point 1, closing the loop. If no remaining segment connects to
        // the current point, the walk stops and the error below is shown.
        while(edgeLineSegments.size() > 0) {
            Iterator<LineSegment> linesIt = edgeLineSegments.iterator();
            found = false;
            while(linesIt.hasNext()) {
                LineSegment ls = linesIt.next();
                if(ls.connects(currentPoint)) {
                    Point3d pointToAdd = ls.getOppositePoint(currentPoint);
                    linePoints.add(pointToAdd);
                    currentPoint = pointToAdd;
                    if(ls.connects(endPoint)) {
                        foundEnd = true;
                    }
                    // The set is changed while being iterated, but break follows at once, so the
                    // stale iterator is never advanced.
                    edgeLineSegments.remove(ls);
                    found = true;
                    break;
                }
            }
            if(found == false || foundEnd == true) break;
        }
        if(!foundEnd) {
            render.showErrorDialog("Could not make path!", "Surface Line Error");
            return null;
        }
        
        //first add start/end points at the nearest line segment to start/end line for the path
        //after first adding the start, get its index, THEN add the end and get its index
        //then iterate along line segment and count the distance until reaching end then
        //the other way around...
        double currentStartDistance, currentEndDistance, startDistance = Double.MAX_VALUE, endDistance = Double.MAX_VALUE;
        Point3d startPathPoint = null, endPathPoint = null, point;
        int numPoints = linePoints.size();
        //find the path points nearest to start and end
        for(int ctr = 0; ctr < numPoints; ctr++) {
            point = linePoints.elementAt(ctr);
            currentStartDistance = point.distance(start);
            currentEndDistance = point.distance(end);
            if(currentStartDistance < startDistance) {
                startDistance = currentStartDistance;
                startPathPoint = point;
            }
            if(currentEndDistance < endDistance) {
                endDistance = currentEndDistance;
                endPathPoint = point;
            }
        }
        // Start goes next to its nearest path point, on the side whose neighbour is closer to
        // start. Neighbours wrap around at the ends of the list.
        int startPathIndex = linePoints.indexOf(startPathPoint);
        int preIndex = (startPathIndex == 0)?linePoints.size()-1:startPathIndex-1;
        int postIndex = (startPathIndex + 1) % linePoints.size();
        double preDistance = linePoints.get(preIndex).distance(start);
        double postDistance = linePoints.get(postIndex).distance(start);
        if(preDistance <= postDistance) {
            linePoints.insertElementAt(start, startPathIndex);
        }
        else {
            linePoints.insertElementAt(start, postIndex);
        }
        // The index is looked up only after start was inserted, because that insertion can shift
        // endPathPoint one place.
        int endPathIndex = linePoints.indexOf(endPathPoint);
        preIndex = (endPathIndex == 0)?linePoints.size()-1:endPathIndex-1;
        postIndex = (endPathIndex + 1) % linePoints.size();
        preDistance = linePoints.get(preIndex).distance(end);
        postDistance = linePoints.get(postIndex).distance(end);
        if(preDistance <= postDistance) {
            linePoints.insertElementAt(end, endPathIndex);
        }
        else {
            linePoints.insertElementAt(end, postIndex);
        }
        
        //forward
        int startIndex = linePoints.indexOf(start);
        int endIndex = linePoints.indexOf(end);
        numPoints = linePoints.size();
        double forwardDistance = 0, forwardDistanceClosest = Double.MAX_VALUE, dist;
        Point3d previousPoint = linePoints.elementAt(startIndex);
        for(int ctr = 1; ctr < numPoints; ctr++) {
            int index = (startIndex+ctr)%numPoints;
            if(index == endIndex) break;
            point = linePoints.elementAt(index);
            if(userDefinedPlane) {
                dist = point.distance(thirdPoint);
                if(dist < forwardDistanceClosest) forwardDistanceClosest = dist;
            }
            else forwardDistance += point.distance(previousPoint);
            previousPoint = point;
        }
        //backward
        double backwardDistance = 0, backwardDistanceClosest = Double.MAX_VALUE;
        previousPoint = linePoints.elementAt(endIndex);
        for(int ctr = 1; ctr < numPoints; ctr++) {
            int index = (endIndex+ctr)%numPoints;
            if(index == startIndex) break;
            point = linePoints.elementAt(index);
            if(userDefinedPlane) {
                dist = point.distance(thirdPoint);
                if(dist < backwardDistanceClosest) backwardDistanceClosest = dist;
            }
            else backwardDistance += point.distance(previousPoint);
            previousPoint = point;
        }
        // With a given third point, the direction whose points pass closest to it is chosen, and
        // the 0/1 values only steer the comparison below. Otherwise the smaller of the two summed
        // distances decides.
        if(userDefinedPlane) {
            if(forwardDistanceClosest <= backwardDistanceClosest) {
                forwardDistance = 0d;
                backwardDistance = 1d;
            }
            else {
                forwardDistance = 1d;
                backwardDistance = 0d;
            }
        }
        Vector<Point3d> surfaceLinePoints = new Vector<Point3d>();
        // The first branch lists points from start towards end; the second lists them from end
        // towards start.
        if(forwardDistance <= backwardDistance) {
            int index;
            for(int ctr = 0; ctr < numPoints; ctr++) {
                index = (startIndex+ctr)%numPoints;
                // Every point after the second is preceded by a copy of the one before it, so
                // consecutive pairs form separate segments: path a, b, c, d becomes a, b, b, c, c,
                // d.
                if(surfaceLinePoints.size() > 1) {
                    surfaceLinePoints.add(surfaceLinePoints.lastElement());
                }
                surfaceLinePoints.add(linePoints.elementAt(index));
                if(index == endIndex) break;
            }
        }
        else {
            int index;
            for(int ctr = 0; ctr < numPoints; ctr++) {
                index = (endIndex+ctr)%numPoints;
                if(surfaceLinePoints.size() > 1) {
                    surfaceLinePoints.add(surfaceLinePoints.lastElement());
                }
                surfaceLinePoints.add(linePoints.elementAt(index));
                if(index == startIndex) break;
            }
        }
        return surfaceLinePoints.toArray(new Point3d[surfaceLinePoints.size()]);
    }


    /**
     * Expands indexed data into one entry per index, with three floats each when isTriple is set.
     * Indices {2, 0} with isTriple read floats 6, 7, 8 and then 0, 1, 2. Absolute gets leave the
     * source position unchanged, while relative puts leave the new buffer's position at its end.
     */
    public static FloatBuffer convertIndicesToTriangles(
            FloatBuffer buffer, int[] triangles, boolean isTriple) {
        int multiplier = (isTriple)?3:1;
        FloatBuffer bufferNew =
            Buffers.newDirectFloatBuffer(triangles.length*multiplier);
        for(int ctr = 0; ctr < triangles.length; ctr++) {
            bufferNew.put(buffer.get(triangles[ctr]*multiplier));
            if(isTriple) {
                bufferNew.put(buffer.get(triangles[ctr]*multiplier+1));
                bufferNew.put(buffer.get(triangles[ctr]*multiplier+2));
            }
        }
        return bufferNew;
    }


    public static IntBuffer convertStripCountsToIndices(int[] triangleData) {
        int ctrS, ctrC, ctrNew, counter, stripCounter, pointCount, numIndices;
        numIndices = 0;
        for(ctrS = 0; ctrS < triangleData.length; ctrS++) {
            // Counts below three add no indices, and in the loop below they do not advance
            // counter.
            if(triangleData[ctrS] >= 3) numIndices += (triangleData[ctrS]-2)*3;
        }

        // Only absolute puts are used, so the buffer position stays at zero and the result can be
        // read without a rewind.
        IntBuffer bufferNew =
            Buffers.newDirectIntBuffer(numIndices);
        ctrNew = 0;
        counter = 0;
        for(ctrS = 0; ctrS < triangleData.length; ctrS++) {
            pointCount = triangleData[ctrS];
            if(pointCount >= 3) {
                counter+=2;
                stripCounter = 0;
                // Vertices of each strip are numbered right after those of the previous strip, and
                // a strip of n vertices gives n-2 triangles. Counts {4, 3} give (0,1,2), (2,1,3)
                // and (4,5,6), nine indices in all.
                for(ctrC = 2; ctrC < pointCount; ctrC++) {
                    //alternate winding so every strip triangle keeps the same orientation
                    if(stripCounter%2 == 0) {
                        bufferNew.put(ctrNew++, counter-2);
                        bufferNew.put(ctrNew++, counter-1);
                        bufferNew.put(ctrNew++, counter);
                    }
                    else {
                        bufferNew.put(ctrNew++, counter-1);
                        bufferNew.put(ctrNew++, counter-2);
                        bufferNew.put(ctrNew++, counter);
                    }
                    stripCounter++;
                    counter++;
                }
            }
        }
        return bufferNew;
    }
}
