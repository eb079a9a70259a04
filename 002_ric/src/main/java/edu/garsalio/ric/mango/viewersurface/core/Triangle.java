/*
 * Represents one mesh triangle as three shared TriangleVertex references, and caches its area,
 * centroid and unnormalized normal, each computed from the vertex points the first time it is
 * requested. Neighbor lookups step around the vertex order vert1, vert2, vert3 by reference
 * identity, and getCommonVertex uses them to find the second vertex that two adjacent triangles
 * share. Ordering follows the centroid, while equality and hashing ignore vertex order.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.utilities.MathUtilities;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Triangle implements Comparable<Triangle>
{
    private Point3f center;
    private Vector3f normal;
    private boolean removed;
    private float area;
    public TriangleVertex vert1;
    public TriangleVertex vert2;
    public TriangleVertex vert3;

    public Triangle(TriangleVertex aVert1, TriangleVertex aVert2, TriangleVertex aVert3)
    {
        this.vert1 = aVert1;
        this.vert2 = aVert2;
        this.vert3 = aVert3;
        // -1 marks the area as not yet computed; calculateArea never yields a negative value, so
        // the marker cannot clash with a real area.
        area = -1.0f;
    }
    
    /**
     * Orders by centroid z, then y, then x. A TreeSet of triangles uses this ordering rather than
     * equals, so two triangles with the same centroid count as one element there.
     */
    @Override
    public int compareTo(Triangle that) 
    {
        Point3f centerThis = this.getCenter();
        Point3f centerThat = that.getCenter();
        if(Double.compare(centerThis.z, centerThat.z) != 0) 
            return Double.compare(centerThis.z, centerThat.z);
        if(Double.compare(centerThis.y, centerThat.y) != 0) 
            return Double.compare(centerThis.y, centerThat.y);
        return Double.compare(centerThis.x, centerThat.x);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        Triangle other = (Triangle)obj;
        // Each of the other triangle's vertices may match anywhere in this one, so the test
        // ignores vertex order and (a,b,c) equals (c,a,b).
        return hasVertex(other.vert1) && hasVertex(other.vert2) && hasVertex(other.vert3);
    }

    public float getArea()
    {
        if(area == -1.0f) calculateArea();
        return area;
    }

    public Point3f getCenter()
    {
        if(center == null) calculateCenter();
        return center;
    }

    /**
     * Expects vert to belong to both triangles. Returns this triangle's clockwise neighbor of vert
     * if tri also holds that vertex next to vert; otherwise returns this triangle's
     * counterclockwise neighbor without checking it against tri.
     */
    public TriangleVertex getCommonVertex(Triangle tri, TriangleVertex vert)
    {
        TriangleVertex vert1a = this.getOtherVertexClockwise(vert);
        TriangleVertex vert2a = this.getOtherVertexCounterClockwise(vert);
        TriangleVertex vert1b = tri.getOtherVertexClockwise(vert);
        TriangleVertex vert2b = tri.getOtherVertexCounterClockwise(vert);
        if(vert1a == vert1b || vert1a == vert2b) return vert1a;
        return vert2a;
    }

    public Vector3f getSurfaceNormal()
    {
        if(normal == null) calculateSurfaceNormal();
        return normal;
    }
    
    @Override
    public int hashCode() 
    {
        // Summing the three point hashes gives the same value for any vertex order, which keeps
        // hashing consistent with the order-free equals.
        return vert1.point.hashCode() + vert2.point.hashCode() + vert3.point.hashCode();
    }

    public boolean isOctantBoundaryTriangle()
    {
        return vert1.isOctantBoundary() || vert2.isOctantBoundary() || vert3.isOctantBoundary();
    }

    public boolean isRemoved()
    {
        return removed;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }

    @Override
    public String toString()
    {
        return "Triangle [ " + vert1 + " " + vert2 + " " + vert3 + " ] " + this.getArea() + " " + this.getSurfaceNormal();
    }

    /**
     * Maps vert1 to vert2, vert2 to vert3, and anything else to vert1. The comparison is by
     * reference, so a vertex that is not in this triangle yields vert1.
     */
    protected TriangleVertex getOtherVertexClockwise(TriangleVertex vert)
    {
        if(vert == vert1) return vert2;
        if(vert == vert2) return vert3;
        return vert1;
    }

    protected TriangleVertex getOtherVertexCounterClockwise(TriangleVertex vert)
    {
        if(vert == vert1) return vert3;
        if(vert == vert2) return vert1;
        return vert2;
    }

    protected boolean hasVertex(TriangleVertex vert)
    {
        return vert.equals(vert1) || vert.equals(vert2) || vert.equals(vert3);
    }

    private void calculateArea()
    {
        double disA = Math.sqrt(MathUtilities.pow(vert1.point.x - vert2.point.x, 2.0) +
                MathUtilities.pow(vert1.point.y - vert2.point.y, 2.0) +
                MathUtilities.pow(vert1.point.z - vert2.point.z, 2.0));
        double disB = Math.sqrt(MathUtilities.pow(vert2.point.x - vert3.point.x, 2.0) +
                MathUtilities.pow(vert2.point.y - vert3.point.y, 2.0) +
                MathUtilities.pow(vert2.point.z - vert3.point.z, 2.0));
        double disC = Math.sqrt(MathUtilities.pow(vert3.point.x - vert1.point.x, 2.0) +
                MathUtilities.pow(vert3.point.y - vert1.point.y, 2.0) +
                MathUtilities.pow(vert3.point.z - vert1.point.z, 2.0));
        // Heron's formula: sides 3, 4, 5 give halfPerim 6 and an area of sqrt(6*3*2*1) = 6.
        // Math.max stops rounding on near-degenerate triangles from producing a negative product
        // and a NaN root.
        double halfPerim = (disA + disB + disC) / 2.0;
        area = (float)(Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) *
                (halfPerim - disB) * (halfPerim - disC))));
    }

    private void calculateCenter()
    {
        center = new Point3f((vert1.point.x + vert2.point.x + vert3.point.x) / 3.0f,
                (vert1.point.y + vert2.point.y + vert3.point.y) / 3.0f,
                (vert1.point.z + vert2.point.z + vert3.point.z) / 3.0f);
    }

    private void calculateSurfaceNormal()
    {
        float qx = vert2.point.x - vert1.point.x;
        float qy = vert2.point.y - vert1.point.y;
        float qz = vert2.point.z - vert1.point.z;
        float px = vert3.point.x - vert1.point.x;
        float py = vert3.point.y - vert1.point.y;
        float pz = vert3.point.z - vert1.point.z;
        // Cross product (vert3 - vert1) x (vert2 - vert1), left unnormalized so its length is
        // twice the area; for the points (0,0,0), (1,0,0), (0,1,0) it gives (0,0,-1).
        normal = new Vector3f(py * qz - pz * qy, pz * qx - px * qz, px * qy - py * qx);
    }
}
