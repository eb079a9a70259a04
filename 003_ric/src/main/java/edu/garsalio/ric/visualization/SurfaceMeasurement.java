package edu.garsalio.ric.visualization;

import Jama.Matrix;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

/**
 * Contains helper methods for making measurements on a surface.
 */
public class SurfaceMeasurement {

    /** for temporary Vector3d objects */
    public Vector3d tempVecs3d[] = new Vector3d[8];
    
    /** for temporary Vector3f objects */
    public Vector3f tempVecs3f[] = new Vector3f[8];
    
    /** for temporary triangles */
    public Point3d triangle3d[] = new Point3d[3];
    
    /** for temporary triangles */
    public Point3f triangle3f[] = new Point3f[3];
    
    /** for plane calculations */
    public Matrix tempMatrix = new Matrix(new double[3][3]);
    
    /** approximately 1.0 / 3.0 */
    public static final double THIRD = 0.3333333;
    
    /** equality epsilon */
    public static final double EPSILON = 0.000001;

    /**
     * Builds a surface measurement object.
     */
    public SurfaceMeasurement() {
        // Instance methods reuse these scratch objects instead of allocating, so two overlapping
        // calls on one instance overwrite each other's intermediate values.
        for(int ctr = 0; ctr < tempVecs3d.length; ctr++) tempVecs3d[ctr] = new Vector3d();
        for(int ctr = 0; ctr < tempVecs3f.length; ctr++) tempVecs3f[ctr] = new Vector3f();
        for(int ctr = 0; ctr < triangle3d.length; ctr++) triangle3d[ctr] = new Point3d();
        for(int ctr = 0; ctr < triangle3f.length; ctr++) triangle3f[ctr] = new Point3f();
    }
    
    /**
     * Computes the surface area of this surface.
     * @param data to process
     * @param transform Transform3D to apply to vertices, can be null
     * @return area
     */
    public static double calculateSurfaceArea(SurfaceData data, Transform3D transform) {
        // This converts the surface data in place; the loop below reads the triangle list as flat
        // index triples.
        if(!data.isIndices()) data.convertStripCountsToIndices();
        
        int triangles[] = data.getTriangles();
        double area = 0.0;
        
        // The three points are reused for every triangle and refilled by getPoint, so nothing is
        // allocated inside the loop.
        Point3d triangle[] = new Point3d[3];
        triangle[0] = new Point3d();
        triangle[1] = new Point3d();
        triangle[2] = new Point3d();
        
        // loop through triangles
        for(int ctr = 0; ctr < triangles.length; ctr += 3) {
            
            // get the 3 points from the 3 indices
            for(int ctrT = 0; ctrT < 3; ctrT++) {
                
                // get index, compute offset into points
                final int index = triangles[ctr + ctrT];
                // Points are stored as flat x, y, z runs, so vertex 5 starts at offset 15.
                final int offset = index * 3;
                
                // get point
                triangle[ctrT] = data.getPoint(triangle[ctrT], offset);
                
                // apply transform, if applicable
                if(transform != null) transform.transform(triangle[ctrT]);
            }
            
            // Uses Heron's formula on the transformed points, so the area is in transformed units.
            // A collinear triangle adds about zero.
            area += calculateArea(triangle);
        }
        
        return area;
    }

    /**
     * Computes the volume of the surface
     * @param data SurfaceData
     * @param transform Transform3D, can be null
     * @return volume
     * @see #calculateVolume(SurfaceData, Transform3D, Point3d, boolean, boolean, boolean)
     */
    public static double calculateVolume(SurfaceData data, Transform3D transform) {
        // All cut-plane flags are false, so the null location is never read.
        return calculateVolume(data, transform, null, false, false, false);
    }
    
    /**
     * Computes the volume of the surface.
     * @param data SurfaceData
     * @param transform Transform3D, can be null
     * @param loc current location being viewed
     * @param isUsingAxialCutPlane is an Axial cut plane active?
     * @param isUsingCoronalCutPlane is a Coronal cut plane active?
     * @param isUsingSagittalCutPlane is a Sagittal cut plane active?
     * @return volume
     */
    public static double calculateVolume(
        SurfaceData data,
        Transform3D transform,
        Point3d loc,
        boolean isUsingAxialCutPlane,
        boolean isUsingCoronalCutPlane,
        boolean isUsingSagittalCutPlane) {
        
        if(!data.isIndices()) data.convertStripCountsToIndices();
        
        int triangles[] = data.getTriangles();
        double volX = 0.0;
        double volY = 0.0;
        double volZ = 0.0;
        
        Vector3d vecA = new Vector3d();
        Vector3d vecB = new Vector3d();
        Vector3d vecC = new Vector3d();
        
        Point3d triangle[] = new Point3d[3];
        triangle[0] = new Point3d();
        triangle[1] = new Point3d();
        triangle[2] = new Point3d();
        Point3d center = new Point3d();
        Vector3d normal = new Vector3d();
        
        // take cut planes into account
        double cutPlaneX = 0.0;
        double cutPlaneY = 0.0;
        double cutPlaneZ = 0.0;
        // The location is read only when its flag is set, so a null location with any flag true
        // throws. Each set flag shifts every vertex by that coordinate. The volume sum does not
        // change when a closed surface is shifted, so the shift only matters when the surface is
        // open.
        if(isUsingAxialCutPlane) cutPlaneZ = loc.z;
        if(isUsingCoronalCutPlane) cutPlaneY = loc.y;
        if(isUsingSagittalCutPlane) cutPlaneX = loc.x;
        
        // loop through triangles
        for(int ctr = 0; ctr < triangles.length; ctr += 3) {
            
            // get the 3 points from the 3 indices
            for(int ctrT = 0; ctrT < 3; ctrT++) {
                
                // get index, compute offset into points
                final int index = triangles[ctr + ctrT];
                final int offset = index * 3;
                
                // get point
                triangle[ctrT] = data.getPoint(triangle[ctrT], offset);
                
                // apply transform, if applicable
                if(transform != null) transform.transform(triangle[ctrT]);
                
                // take cut plane locations into account
                triangle[ctrT].x += cutPlaneX;
                triangle[ctrT].y += cutPlaneY;
                triangle[ctrT].z += cutPlaneZ;
            }
            
            // get normal (this also gives the area via the vector's length)
            normal = crossProduct(vecA, vecB, vecC, triangle, false);
            
            // area
            double area = normal.length() / 2.0;
            
            // Zero-area triangles are skipped because normalizing a zero vector gives NaN, which
            // would poison the sums.
            if(area != 0) {
                // center
                center = calculateCenter(center, triangle);
                
                // normalize normal
                normal.normalize();
                
                // x, y, z components
                volX += area * center.x * normal.x;
                volY += area * center.y * normal.y;
                volZ += area * center.z * normal.z;
            }
        }
        
        // sum of the components
        final double vol = volX + volY + volZ;
        
        // Taking the absolute value makes inward and outward winding give the same result. THIRD
        // is slightly below 1/3, so the unit cube gives 0.9999999.
        return Math.abs(vol * THIRD);
    }
    
    /**
     * Calculates the area of a triangle.
     * @param points, should be 3 of them
     * @return area
     */
    public static double calculateArea(Point3d points[]) {
        // distances
        double disA = Math.sqrt(
            Math.pow(points[0].x - points[1].x, 2) +
            Math.pow(points[0].y - points[1].y, 2) +
            Math.pow(points[0].z - points[1].z, 2));
        // Side lengths for Heron's formula. A triangle with sides 3, 4 and 5 has halfPerim 6 and
        // area sqrt(6 * 3 * 2 * 1) = 6.
        double disB = Math.sqrt(
            Math.pow(points[1].x - points[2].x, 2) +
            Math.pow(points[1].y - points[2].y, 2) +
            Math.pow(points[1].z - points[2].z, 2));
        double disC = Math.sqrt(
            Math.pow(points[2].x - points[0].x, 2) +
            Math.pow(points[2].y - points[0].y, 2) +
            Math.pow(points[2].z - points[0].z, 2));
        
        // Only the first three entries of points are read.
        double halfPerim = (disA + disB + disC) * 0.5;
        double area =
            Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) * (halfPerim - disB) * (halfPerim - disC)));
        
        return area;
    }
    
    /**
     * Computes the area of a triangle
     * @param points, points[n][0] = x, points[n][1] = y, points[n][2] = z, where n is 0, 1, 2
     * @return area
     */
    public static double calculateArea(double points[][]) {
        // distances
        double disA = Math.sqrt(
            Math.pow(points[0][0] - points[1][0], 2) +
            Math.pow(points[0][1] - points[1][1], 2) +
            Math.pow(points[0][2] - points[1][2], 2));
        double disB = Math.sqrt(
            Math.pow(points[1][0] - points[2][0], 2) +
            Math.pow(points[1][1] - points[2][1], 2) +
            Math.pow(points[1][2] - points[2][2], 2));
        double disC = Math.sqrt(
            Math.pow(points[2][0] - points[0][0], 2) +
            Math.pow(points[2][1] - points[0][1], 2) +
            Math.pow(points[2][2] - points[0][2], 2));
        
        // Same Heron's computation as the Point3d version, with rows as points and columns as x,
        // y, z.
        double halfPerim = (disA + disB + disC) * 0.5;
        double area =
            Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) * (halfPerim - disB) * (halfPerim - disC)));
        
        return area;
    }
    
    /**
     * Calculates the center of given points.
     * @param center Point3d to write results into
     * @param points of the triangle
     * @return center, same as param passed in
     */
    public static Point3d calculateCenter(Point3d center, Point3d points[]) {
        // Centroid of the three points. THIRD is slightly below 1/3, so every coordinate is scaled
        // by 0.9999999.
        center.x = (points[0].x + points[1].x + points[2].x) * THIRD;
        center.y = (points[0].y + points[1].y + points[2].y) * THIRD;
        center.z = (points[0].z + points[1].z + points[2].z) * THIRD;
        
        return center;
    }
    
    /**
     * Computes the cross product of the passed in points.
     *  Please make sure the points you pass have been transformed.
     * @param cp Vector3f for cross product result
     * @param vecA Vector3f, to help out
     * @param vecB Vector3f, to help out
     * @param points to compute cross product with
     * @param normalize if cross product should be normalized
     * @return cross product, same as the cp passed in as a parameter
     */
    public static Vector3f crossProduct(
        Vector3f cp,
        Vector3f vecA,
        Vector3f vecB,
        Point3f points[],
        boolean normalize) {
        
        // Swapping points[0] and points[2] flips the sign of the result. Callers that compare
        // signs, such as sameSide, depend on this fixed order.
        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);
        cp.cross(vecA, vecB);
        
        // Normalizing a zero cross product, which comes from collinear or repeated points, gives
        // NaN components.
        if(normalize) cp.normalize();
        
        return cp;
    }

    /**
     * Computes the cross product of the points passed in.
     * @param points to compute cross product with
     * @param normalize if the cross product should be normalized
     * @return cross product as Vector3d, using this.tempVecs3d[0]
     * @see #crossProduct(Vector3d, Vector3d, Vector3d, Point3d[], boolean)
     */
    public Vector3d crossProduct(Point3d points[], boolean normalize) {
        // The result is tempVecs3d[0], so the next call on this instance overwrites a vector
        // returned earlier.
        return crossProduct(
            tempVecs3d[0],
            tempVecs3d[1],
            tempVecs3d[2],
            points,
            normalize);
        
    }
    
    /**
     * Computes the cross product of the points passed in.
     * @param points to compute cross product with
     * @param normalize if the cross product should be normalized
     * @return cross product as Vector3f, using this.tempVecs3f[0]
     * @see #crossProduct(Vector3f, Vector3f, Vector3f, Point3f[], boolean)
     */
    public Vector3f crossProduct(Point3f points[], boolean normalize) {
        return crossProduct(
            tempVecs3f[0],
            tempVecs3f[1],
            tempVecs3f[2],
            points,
            normalize);
        
    }
    
    /**
     * Computes the cross product of the passed in points.
     *  Please make sure the points you pass have been transformed.
     * @param cp Vector3d for cross product result
     * @param vecA Vector3d, to help out
     * @param vecB Vector3d, to help out
     * @param points to compute cross product with
     * @param normalize if cross product should be normalized
     * @return cross product, same as the cp passed in as a parameter
     */
    public static Vector3d crossProduct(
        Vector3d cp,
        Vector3d vecA,
        Vector3d vecB,
        Point3d points[],
        boolean normalize) {
        
        vecA.sub(points[1], points[0]);
        vecB.sub(points[1], points[2]);
        cp.cross(vecA, vecB);
        
        if(normalize) cp.normalize();
        
        return cp;
    }
    
    /**
     * Computes a plane from 3 points.
     * @param p1 Point
     * @param p2 Point
     * @param p3 Point
     * @return Vector4d containing the a, b, c, d components of the plane
     * @see #createPlane(Point3d, Point3d, Point3d, Matrix)
     */
    public Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3) {
        // Uses the shared tempMatrix, which is overwritten on every call.
        return createPlane(p1, p2, p3, tempMatrix);
    }
    
    /**
     * Computes a plane from 3 points.
     * <p>
     * a = det(
     * 1, y1, z1
     * 1, y2, z2
     * 1, y3, z3);
     * b = det(
     * x1, 1, z1
     * x2, 1, z2
     * x3, 1, z3);
     * c = det(
     * x1, y1, 1
     * x2, y2, 1
     * x3, y3, 1);
     * d = -det(
     * x1, y1, z1
     * x2, y2, z2
     * x3, y3, z3);
     * <p>
     * Don't forget to normalize a, b, c, and d will have arbitrary values.
     * @param p1 Point
     * @param p2 Point
     * @param p3 Point
     * @param matrix 3x3 Jama Matrix, for helping with calculations
     * @return Vector4d containing the a, b, c, d components of the plane
     * @see #createPlane(Point3d, Point3d, Point3d)
     */
    public static Vector4d createPlane(Point3d p1, Point3d p2, Point3d p3, Matrix matrix) {
        // getArray exposes Jama's backing array, so the writes below change the matrix, and each
        // det() sees the latest fill. The caller's matrix contents are lost. The points (1,0,0),
        // (0,1,0), (0,0,1) give a = b = c = 1 and d = -1, which is the plane x + y + z - 1 = 0.
        // Collinear points give all four values as zero.
        final double mat[][] = matrix.getArray();
        
        mat[0][0] = 1; mat[0][1] = p1.y; mat[0][2] = p1.z;
        mat[1][0] = 1; mat[1][1] = p2.y; mat[1][2] = p2.z;
        mat[2][0] = 1; mat[2][1] = p3.y; mat[2][2] = p3.z;
        final double a = matrix.det();
        
        mat[0][0] = p1.x; mat[0][1] = 1; mat[0][2] = p1.z;
        mat[1][0] = p2.x; mat[1][1] = 1; mat[1][2] = p2.z;
        mat[2][0] = p3.x; mat[2][1] = 1; mat[2][2] = p3.z;
        final double b = matrix.det();
        
        mat[0][0] = p1.x; mat[0][1] = p1.y; mat[0][2] = 1;
        mat[1][0] = p2.x; mat[1][1] = p2.y; mat[1][2] = 1;
        mat[2][0] = p3.x; mat[2][1] = p3.y; mat[2][2] = 1;
        final double c = matrix.det();
        
        mat[0][0] = p1.x; mat[0][1] = p1.y; mat[0][2] = p1.z;
        mat[1][0] = p2.x; mat[1][1] = p2.y; mat[1][2] = p2.z;
        mat[2][0] = p3.x; mat[2][1] = p3.y; mat[2][2] = p3.z;
        final double d = -1 * matrix.det();
        
        return new Vector4d(a, b, c, d);
    }
    
    /**
     * Creates a bounded plane, given 3 points.
     * @param p1 start location
     * @param p2 end location
     * @param p3 third location
     * @return Point3d array with 4 points (the plane points)
     */
    public Point3d[] createBoundedPlane(Point3d p1, Point3d p2, Point3d p3) {
        // triangle 1
        triangle3d[0] = p1;
        // triangle3d now holds the caller's own point objects, in the order p1, p3, p2. The order
        // sets which side the unit normal points to.
        triangle3d[1] = p3;
        triangle3d[2] = p2;
        // perpendicular to the plane
        Vector3d perpendicularToPlane = crossProduct(triangle3d, true);
        
        // distance to measure in that direction
        Vector3d p1p2Vec = new Vector3d();
        // p1p2Vec is p1 - p2. dist is three times the length of p1p2.
        p1p2Vec.sub(p1, p2);
        double dist = p1.distance(p2) * 3;
        
        // vertex 3
        triangle3d[2] = new Point3d(
            p1.x + (perpendicularToPlane.x * dist),
            p1.y + (perpendicularToPlane.y * dist),
            p1.z + (perpendicularToPlane.z * dist));
        
        // normal to the triangle using the new vertex 3
        Vector3d normal = crossProduct(triangle3d, true);
        
        // The second normal is taken through p1, p3 and a point pushed off the plane. It therefore
        // lies in the plane of p1, p2, p3 and is perpendicular to p3 - p1. Collinear inputs make
        // both normals NaN.
        Point3d points[] = new Point3d[4];
        // first 2 points will be original triangle 1 points, projected slightly
        // let's project in the opposite direction, too
        points[0] = new Point3d(
            p1.x + (p1p2Vec.x),
            p1.y + (p1p2Vec.y),
            p1.z + (p1p2Vec.z));
        // The edge is extended by its own length past both ends. For p1 = (0,0,0) and p2 =
        // (1,0,0), the corners are (-1,0,0) and (2,0,0), a length of 3, which equals dist.
        points[1] = new Point3d(
            p2.x - (p1p2Vec.x),
            p2.y - (p1p2Vec.y),
            p2.z - (p1p2Vec.z));
        // last 2 will be the first 2 points, projected along the normal
        points[2] = new Point3d(
            points[0].x + (normal.x * dist),
            points[0].y + (normal.y * dist),
            points[0].z + (normal.z * dist));
        points[3] = new Point3d(
            points[1].x + (normal.x * dist),
            points[1].y + (normal.y * dist),
            points[1].z + (normal.z * dist));
        
        return points;
    }

    /**
     * Public interface to do half-space plane tests with.
     *  Basically converts from clipping, using 6 planes, to using one
     *  plane.
     * @param plane Vector4d, containing a, b, c, d, of this plane being tested
     * @param x
     * @param y
     * @param z
     * @return < 0 is "inside," > 0 is "outside," == 0 is "on"
     */
    public static double halfSpaceTest(
        Vector4d plane,
        double x,
        double y,
        double z) {
        
        // With an unnormalized plane, such as the output of createPlane, the value is the signed
        // distance scaled by the length of (a, b, c).
        return x * plane.x + y * plane.y + z * plane.z + plane.w;
    }

    /**
     * Public interface to do half-space plane tests with.
     *  Basically converts from clipping, using 6 planes, to using one
     *  plane.
     * @param plane Vector4d, containing a, b, c, d, of this plane being tested
     * @param point Point3d
     * @return < 0 is "inside," > 0 is "outside," == 0 is "on"
     */
    public static double halfSpaceTest(Vector4d plane, Point3d point) {
        return point.x * plane.x + point.y * plane.y + point.z * plane.z + plane.w;
    }
    
    /** 
     * Public interface to test 2 points being on the same side of a plane
     *  defined by 3 points (4 if you think of the plane truly as those 3 points).
     * @param p1 Point3d
     * @param p2 Point3d
     * @param pA Point3d
     * @param pB Point3d
     * @return true if the 2 points are on the same side
     * @see #sameSide(Point3d, Point3d, Point3d, Point3d, Vector3d, Vector3d, Vector3d, Vector3d, Point3d[])
     */
    public boolean sameSide(Point3d p1, Point3d p2, Point3d pA, Point3d pB) {
        return sameSide(
            p1,
            p2,
            pA,
            pB,
            tempVecs3d[0], // vecA
            tempVecs3d[1], // vecB
            tempVecs3d[2], // cpA
            tempVecs3d[3], // cpB
            triangle3d);
    }
    
    /** 
     * Test to see if 2 points are on the same side of a plane defined by
     *  3 points (4 if you think of the plane truly as points).
     * @param p1 point
     * @param p2 point
     * @param pA plane point
     * @param pB plane point
     * @param vecA Vector3d to help out
     * @param vecB Vector3d to help out
     * @param cpA Vector3d to help out
     * @param cpB Vector3d to help out
     * @param points Point3d[], to help out
     * @return true if the 2 points are on the same side
     */
    public static boolean sameSide(
        Point3d p1,
        Point3d p2,
        Point3d pA,
        Point3d pB,
        Vector3d vecA,
        Vector3d vecB,
        Vector3d cpA,
        Vector3d cpB,
        Point3d points[]) {
        
        // The points array and cpA and cpB are overwritten. The test compares (pA - pB) x (pA -
        // p1) with (pA - pB) x (pA - p2), that is, the sides of the line through pA and pB.
        points[0] = pB;
        points[1] = pA;
        points[2] = p1;
        
        cpA = crossProduct(cpA, vecA, vecB, points, false);
        
        points[2] = p2;
        
        cpB = crossProduct(cpB, vecA, vecB, points, false);
        
        // A zero dot product counts as the same side, so a point on that line passes.
        return cpA.dot(cpB) >= 0;
    }
    
    /**
     * Test to see if a 3D point is inside a triangle.
     * @param point
     * @param triangle, should be 3 points
     * @return true if inside
     */
    public boolean insideTriangle(Point3d point, Point3d triangle[]) {
        return insideTriangle(
            point,
            triangle,
            tempVecs3d[0], // vecA
            tempVecs3d[1], // vecB
            tempVecs3d[2], // cpA
            tempVecs3d[3], // cpB
            triangle3d);
    }
    
    /**
     * Tests if a 3D point is inside a triangle.
     * @param point
     * @param triangle, should be 3 points
     * @param vecA
     * @param vecB
     * @param cpA
     * @param cpB
     * @param points array to help out
     * @return true if inside
     * @see #sameSide(Point3d, Point3d, Point3d, Point3d, Vector3d, Vector3d, Vector3d, Vector3d, Point3d[])
     */
    public static boolean insideTriangle(
        Point3d point,
        Point3d triangle[],
        Vector3d vecA,
        Vector3d vecB,
        Vector3d cpA,
        Vector3d cpB,
        Point3d points[]) {
        
        // The point is inside if, for each edge, it lies on the same side as the opposite vertex.
        // Edges and vertices count as inside. Each sameSide call overwrites points, so points must
        // not be the same array as triangle.
        return sameSide(point, triangle[0], triangle[1], triangle[2], vecA, vecB, cpA, cpB, points) &&
            sameSide(point, triangle[1], triangle[0], triangle[2], vecA, vecB, cpA, cpB, points) &&
            sameSide(point, triangle[2], triangle[0], triangle[1], vecA, vecB, cpA, cpB, points);
    }
    
    /**
     * Returns |ax + by + cz + d| / |(a, b, c)|, so the plane does not have to be normalized. For x
     * + y + z - 1 = 0, the origin gives 1/sqrt(3), about 0.577. A zero (a, b, c) divides by zero.
     */
    public static double pointToPlaneDistance(Point3d point, Vector4d plane) {
        final double num = Math.abs(halfSpaceTest(plane, point.x, point.y, point.z));
        final double dem = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        
        return num / dem;
    }
    
    /**
     * Returns t such that A + t(B - A) lies on the plane. A t from 0 to 1 means the crossing is
     * within the segment. For the plane (0,0,1,0) with A.z = 1 and B.z = -1, t = 1 / 2 = 0.5. A
     * segment parallel to the plane gives a zero denominator.
     */
    public static double linePlaneIntersection(Point3d pointA, Point3d pointB, Vector4d plane) {
        final double num = halfSpaceTest(plane, pointA);
        final double dem = plane.x * (pointB.x - pointA.x) +
            plane.y * (pointB.y - pointA.y) +
            plane.z * (pointB.z - pointA.z);
        
        return -num / dem;
    }
    
    /**
     * Vertex order is ignored, and each coordinate is compared within EPSILON. Matches are not
     * exclusive, so (A, A, B) counts as equal to (A, B, C). A null element throws.
     */
    public static boolean trianglesEqual(Point3d tri1[], Point3d tri2[]) {
        if(tri1 == null) return false;
        if(tri2 == null) return false;
        
        boolean found;
        
        for(int ctr = 0; ctr < 3; ctr++) {
            found = false;
            
            for(int ctrInner = 0; ctrInner < 3; ctrInner++) {
                if(tri1[ctr].epsilonEquals(tri2[ctrInner], EPSILON)) {
                    found = true;
                    break;
                }
            }
            
            if(!found) return false;
        }
        
        return true;
    }
}
