package edu.garsalio.ric.visualization.surface.primitives;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Center, area and normal are computed on first use and cached. Later changes to vertex points or
 * swapVertex do not refresh them.
 */
public class Triangle implements Comparable<Triangle> {

    public Vertex vert1;
    public Vertex vert2;
    public Vertex vert3;
    private Point3f center;
    private Vector3f normal;
    private float area;
    private boolean removed;

    /**
     *
     * @param aVert1 - First Vertex
     * @param aVert2 - Second Vertex
     * @param aVert3 - Third Vertex
     */
    public Triangle(Vertex aVert1, Vertex aVert2, Vertex aVert3) {
        vert1 = aVert1;
        vert2 = aVert2;
        vert3 = aVert3;
        // Marks the area as not yet computed; a real area is never negative.
        area = -1f;
    }

    /**
     * Replaces the equal vertex of this triangle with the provided vertex
     * @param vert
     */
    public void swapVertex(Vertex vert) {
        // Matches by equals and replaces only the first matching slot. The vertex lookups below
        // compare by identity, so they then see the new instance.
        if(vert.equals(vert1)){
            vert1 = vert;
        }
        else if(vert.equals(vert2)){
            vert2 = vert;
        }
        else if(vert.equals(vert3)){
            vert3 = vert;
        }
    }
    
    public boolean isOctantBoundaryTriangle(){
        return vert1.isOctantBoundary() || vert2.isOctantBoundary() || vert3.isOctantBoundary();
    }
    
    public boolean associatedOctantBoundaryTriangle(){
        return vert1.associatedOctantBoundary() || vert2.associatedOctantBoundary() || vert3.associatedOctantBoundary();
    }

    private void calculateCenter(){
        center = new Point3f((vert1.point.x + vert2.point.x + vert3.point.x) / 3, (vert1.point.y + vert2.point.y + vert3.point.y) / 3, (vert1.point.z + vert2.point.z + vert3.point.z) / 3);
    }

    public Point3f getCenter() {
        if(center == null){
            calculateCenter();
        }
        return center;
    }

    public boolean hasVertex(Vertex vert) {
        return vert.equals(vert1) || vert.equals(vert2) || vert.equals(vert3);
    }
    /**
     * @param tri
     * @return true if this triangle shares an edge (two vertices) with tri.
     */
    public boolean sharesFaceWith(Triangle tri){
        if(hasVertex(tri.vert1) && hasVertex(tri.vert2))
            return true;
        else if(hasVertex(tri.vert1) && hasVertex(tri.vert3))
            return true;
        else if(hasVertex(tri.vert2) && hasVertex(tri.vert3))
            return true;
        else
            return false;
    }

    /**
     *
     * @return next Vertex using clockwise order:
     */
    public Vertex getOtherVertexClockwise(Vertex vert) {
        // Order runs vert1 to vert2 to vert3. A vertex not in this triangle gets vert1 here and
        // vert2 in the counterclockwise version.
        if (vert == vert1)
            return vert2;
        else if (vert == vert2)
            return vert3;
        else
            return vert1;
    }
    /**
     * @return next Vertex using counterclockwise order:
     */
    public Vertex getOtherVertexCounterClockwise(Vertex vert) {
        if (vert == vert1)
            return vert3;
        else if (vert == vert2)
            return vert1;
        else
            return vert2;
    }
    /**
     *
     * @param aVert1
     * @param aVert2
     * @return The other vertex given two that match
     */
    public Vertex getOtherVertex(Vertex aVert1, Vertex aVert2) {
        // Compares by identity. Returns null unless both given vertices are corners of this
        // triangle.
        boolean vert3Match = false;
        boolean vert2Match = false;
        boolean vert1Match = false;

        if(vert1 == aVert1 || vert1 == aVert2)
            vert1Match = true;
        if(vert2 == aVert1 || vert2 == aVert2)
            vert2Match = true;
        if(vert3 == aVert1 || vert3 == aVert2)
            vert3Match = true;
        if(vert1Match && vert2Match)
            return vert3;
        else if(vert1Match && vert3Match)
            return vert2;
        else if(vert2Match && vert3Match)
            return vert1;
        else
            return null;
    }
    /**
     * Returns the neighbour of vert in this triangle that is also a neighbour of vert in tri.
     * @param tri
     * @param vert 
     * @return the shared neighbouring vertex
     */
    public Vertex getCommonVertex(Triangle tri, Vertex vert){
        Vertex vert1a = getOtherVertexClockwise(vert);
        Vertex vert2a = getOtherVertexCounterClockwise(vert);
        Vertex vert1b = tri.getOtherVertexClockwise(vert);
        Vertex vert2b = tri.getOtherVertexCounterClockwise(vert);

        // If the clockwise neighbour is not shared, the counterclockwise one is returned without
        // checking it against tri.
        if(vert1a == vert1b || vert1a == vert2b){
            return vert1a;
        }
        else{
            return vert2a;
        }
    }

    public void calculateArea(){
        // lengths of the three edges
        double disA = Math.sqrt(Math.pow((vert1.point.x - vert2.point.x), 2) + Math.pow((vert1.point.y - vert2.point.y), 2) + Math.pow((vert1.point.z - vert2.point.z), 2));
        double disB = Math.sqrt(Math.pow((vert2.point.x - vert3.point.x), 2) + Math.pow((vert2.point.y - vert3.point.y), 2) + Math.pow((vert2.point.z - vert3.point.z), 2));
        double disC = Math.sqrt(Math.pow((vert3.point.x - vert1.point.x), 2) + Math.pow((vert3.point.y - vert1.point.y), 2) + Math.pow((vert3.point.z - vert1.point.z), 2));
        // Heron's formula
        double halfPerim = (disA + disB + disC) / 2;
        
        // Worked example: sides 3, 4 and 5 give halfPerim 6 and area sqrt(6*3*2*1) = 6.
        area = (float)Math.sqrt(Math.max(0.0, halfPerim * (halfPerim - disA) * (halfPerim - disB) * (halfPerim - disC)));
    }

    public float getArea() {
        if(area == -1f){
            calculateArea();
        }
        
        return area;
    }

    // Note: Returns 0 length vector if corners are colinear
    public void calculateSurfaceNormal(){
        // compute vectors representing two sides of the plane this is in
        float Qx = vert2.point.x - vert1.point.x;
        // The result is (v3 - v1) x (v2 - v1). It is not normalized, and its length is twice the
        // triangle's area.
        float Qy = vert2.point.y - vert1.point.y;
        float Qz = vert2.point.z - vert1.point.z;
        float Px = vert3.point.x - vert1.point.x;
        float Py = vert3.point.y - vert1.point.y;
        float Pz = vert3.point.z - vert1.point.z;

        normal = new Vector3f(Py*Qz - Pz*Qy, Pz*Qx - Px*Qz, Px*Qy - Py*Qx);
    }

    public Vector3f getSurfaceNormal(){
        if(normal == null){
            calculateSurfaceNormal();
        }
        return normal;
    }
    
    public String toString(){
        // Printing computes and caches the area and normal.
        return "Triangle [ " + vert1 + " " +  vert2 + " " +  vert3 + " ] " + getArea() + " " + getSurfaceNormal();
    }

    // orders by center: z first, then y, then x
    public int compareTo(Triangle that) {
        // Orders by center only, so two different triangles with the same center compare as 0.
        Point3f centerThis = this.getCenter();
        Point3f centerThat = that.getCenter();
        if (centerThis.z > centerThat.z)
            return 1;
        if (centerThis.z < centerThat.z)
            return -1;
        if (centerThis.y > centerThat.y)
            return 1;
        if (centerThis.y < centerThat.y)
            return -1;
        if (centerThis.x > centerThat.x)
            return 1;
        if (centerThis.x < centerThat.x)
            return -1;
        return 0;
    }

    /**
     * Ignores vertex order. A non-Triangle argument throws ClassCastException.
     */
    @Override
    public boolean equals(Object ob){
        Triangle tri = (Triangle)ob;
        return hasVertex(tri.vert1) && hasVertex(tri.vert2) && hasVertex(tri.vert3);
    }

    /**
     * The sum does not depend on vertex order, matching the order-free equals.
     */
    @Override
    public int hashCode() {
        return vert1.point.hashCode() + vert2.point.hashCode() + vert3.point.hashCode();
    }

    /**
     * @return the removed
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * @param removed the removed to set
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }
}
