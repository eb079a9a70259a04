/*
 * Represents one mesh face as three Vertex references and lazily caches its centroid, unnormalized
 * normal and area. Adjacency queries compare vertices by object identity, so faces only count as
 * neighbours when they share the same Vertex objects. Stepping to the next or previous vertex, or
 * finding the third or common vertex, lets callers walk the faces around a vertex in order. Each
 * getter computes its value on first use and then reuses it, so later coordinate changes are not
 * reflected unless the matching calculate method is called again.
 */
package edu.garsalio.ric.visualization;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Triangle {
    //CCW
    protected Vertex vert1, vert2, vert3;
    private Point3f center;
    private Vector3f normal;
    private float area;
    protected boolean removed;

    public Triangle(Vertex aVert1, Vertex aVert2, Vertex aVert3) {
        this.vert1 = aVert1;
        this.vert2 = aVert2;
        this.vert3 = aVert3;
        // -1 marks the area as not yet computed, since a computed area is never negative.
        area = -1.0f;
    }

    /**
     * Swaps the vertex in place. Same coordinates, but different vertex object
     * @param vert the replacement vertex
     */
    public void swapVertex(Vertex vert) {
        // Matches by coordinates through Vertex.equals, not identity, so a different object at the
        // same point replaces the first matching slot. If nothing matches, the triangle is left
        // unchanged.
        if (vert.equals(vert1)) {
            vert1 = vert;
        } else if (vert.equals(vert2)) {
            vert2 = vert;
        } else if (vert.equals(vert3)) {
            vert3 = vert;
        }
    }

    public boolean isOctantBoundaryTriangle() {
        return (vert1.isOctantBoundary() || vert2.isOctantBoundary() || vert3.isOctantBoundary());
    }

    private void calculateCenter() {
        center = new Point3f((vert1.point.x + vert2.point.x + vert3.point.x) / 3,
                (vert1.point.y + vert2.point.y + vert3.point.y) / 3,
                (vert1.point.z + vert2.point.z + vert3.point.z) / 3);
    }

    public Point3f getCenter() {
        if (center == null) {
            calculateCenter();
        }
        return center;
    }

    public boolean hasVertex(Vertex vert) {
        return (vert == vert1 || vert == vert2 || vert == vert3);
    }

    public boolean sharesFaceWith(Triangle tri) {
        // True when any two of tri's vertices are the same objects held here. An identical
        // triangle also qualifies.
        if (hasVertex(tri.vert1) && hasVertex(tri.vert2)) {
            return true;
        } else if (hasVertex(tri.vert1) && hasVertex(tri.vert3)) {
            return true;
        } else if (hasVertex(tri.vert2) && hasVertex(tri.vert3)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object ob) {
        Triangle tri = (Triangle) ob;
        // Order-independent, so (a,b,c) equals (b,c,a).
        return (hasVertex(tri.vert1) && hasVertex(tri.vert2) && hasVertex(tri.vert3));
    }

    @Override
    public int hashCode() {
        return vert1.point.hashCode();
    }

    /**
     * Follows the stored order vert1→vert2→vert3→vert1. A vertex not in this triangle falls
     * through and yields vert1.
     */
    public Vertex getOtherVertexClockwise(Vertex vert) {
        if (vert == vert1) {
            return vert2;
        } else if (vert == vert2) {
            return vert3;
        }
        return vert1;
    }

    public Vertex getOtherVertexCounterClockwise(Vertex vert) {
        if (vert == vert1) {
            return vert3;
        } else if (vert == vert2) {
            return vert1;
        }
        return vert2;
    }

    /**
     * With aVert1 = vert3 and aVert2 = vert1, the vert1 and vert3 flags are set and vert2 is
     * returned. Null means fewer than two of the given vertices belong here.
     */
    public Vertex getOtherVertex(Vertex aVert1, Vertex aVert2) {
        boolean vert3Match = false;
        boolean vert2Match = false;
        boolean vert1Match = false;

        if (vert1 == aVert1 || vert1 == aVert2) {
            vert1Match = true;
        }
        if (vert2 == aVert1 || vert2 == aVert2) {
            vert2Match = true;
        }
        if (vert3 == aVert1 || vert3 == aVert2) {
            vert3Match = true;
        }

        if (vert1Match && vert2Match) {
            return vert3;
        } else if (vert1Match && vert3Match) {
            return vert2;
        } else if (vert2Match && vert3Match) {
            return vert1;
        }
        return null;
    }

    public Vertex getCommonVertex(Triangle tri, Vertex vert) {
        Vertex vert1a = getOtherVertexClockwise(vert);
        Vertex vert2a = getOtherVertexCounterClockwise(vert);
        Vertex vert1b = tri.getOtherVertexClockwise(vert);
        Vertex vert2b = tri.getOtherVertexCounterClockwise(vert);

        // If the vertex after vert here is also a neighbour of vert in tri, that vertex is the
        // shared edge's far end. Otherwise the vertex before vert is assumed to be.
        if (vert1a == vert1b || vert1a == vert2b) {
            return vert1a;
        }
        return vert2a;
    }

    /**
     * Calculates the area of the triangle (Heron's formula)
     */
    public void calculateArea() {
        double disA, disB, disC, s;
        disA = Math.sqrt(Math.pow(vert1.point.x - vert2.point.x, 2)
                + Math.pow(vert1.point.y - vert2.point.y, 2)
                + Math.pow(vert1.point.z - vert2.point.z, 2));
        disB = Math.sqrt(Math.pow(vert2.point.x - vert3.point.x, 2)
                + Math.pow(vert2.point.y - vert3.point.y, 2)
                + Math.pow(vert2.point.z - vert3.point.z, 2));
        disC = Math.sqrt(Math.pow(vert3.point.x - vert1.point.x, 2)
                + Math.pow(vert3.point.y - vert1.point.y, 2)
                + Math.pow(vert3.point.z - vert1.point.z, 2));
        // s is the semiperimeter. The max with 0 keeps rounding on degenerate slivers from making
        // the root NaN.
        s = (disA + disB + disC) / 2.0;
        area = (float) (Math.sqrt(Math.max(0.0, s * (s - disA) * (s - disB) * (s - disC))));
    }

    /**
     * Gets the area of the triangle.
     * @return  the area of this triangle
     */
    public float getArea() {
        if (area == -1) {
            calculateArea();
        }
        return area;
    }

    /**
     * Calculates the (non-normalized) surface normal vector of this triangle
     * Assumes CCW storage of vertices
     */
    public void calculateSurfaceNormal() {
        float Qx, Qy, Qz, Px, Py, Pz;

        // Q = v2−v1 and P = v3−v1. The result is P×Q, whose length is twice the area. For (0,0,0),
        // (1,0,0), (0,1,0) it gives (0,0,−1).
        Qx = (vert2.point.x - vert1.point.x);
        Qy = (vert2.point.y - vert1.point.y);
        Qz = (vert2.point.z - vert1.point.z);
        Px = (vert3.point.x - vert1.point.x);
        Py = (vert3.point.y - vert1.point.y);
        Pz = (vert3.point.z - vert1.point.z);

        normal = new Vector3f((Py * Qz - Pz * Qy),
                (Pz * Qx - Px * Qz),
                (Px * Qy - Py * Qx));
    }

    public Vector3f getSurfaceNormal() {
        if (normal == null) {
            calculateSurfaceNormal();
        }
        return normal;
    }

    @Override
    public String toString() {
        // Calling toString computes and caches the area and normal as a side effect.
        return "Triangle [ " + vert1 + " " + vert2 + " " + vert3 + " ] " + getArea() + " " + getSurfaceNormal();
    }
}
