/*
 * Holds a closed ring of vertices, each joined to the next and the last to the first, and cuts it
 * into two smaller rings. split() tries chords between non-adjacent vertices and keeps those whose
 * cutting plane, through the chord along averageNormal, leaves the two arcs on opposite sides. It
 * picks the widest chord by aspect ratio, and split(int, int) copies the two arcs.
 */
package edu.garsalio.ric.visualization;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class VertexLoop {

    /**
     * Ring order matters: index i is joined to i + 1, and the last index to 0.
     */
    protected Vertex[] verts;

    protected Vector3f averageNormal;

    protected Point3f averageCenter;

    protected boolean split;

    public VertexLoop(Vertex[] aVerts, Vector3f norm, Point3f center) {
        verts = aVerts;
        averageNormal = norm;
        averageCenter = center;
    }

    /**
     * Counts the ring edges, including the closing edge from last to first, whose two endpoints
     * both belong to the triangle.
     */
    public int countFacesOnLoop(Triangle tri) {
        int count = 0;

        for (int ctr = 0; ctr < verts.length; ctr++) {
            if (tri.hasVertex(verts[ctr]) && tri.hasVertex(verts[(ctr + 1) % verts.length]))
                count++;
        }

        return count;
    }

    /**
     * Returns the two loops on the best chord, or null when the loop has at most three vertices,
     * no chord keeps the arcs apart, or the best ratio is below 0.01.
     */
    public VertexLoop[] split() {
        int countOriginal = verts.length;
        split = false;

        //Basic tests for quick exit
        if (countOriginal <= 3)
            return null;

        Point3f p1 = null;
        Point3f p2 = null;
        Point3f p3 = new Point3f();

        Vector3f p3p1 = new Vector3f();
        Vector3f p3p2 = new Vector3f();
        Vector3f cross = new Vector3f();

        // End is two to length - 2 steps ahead of start, so it is never start or a neighbour. With
        // 6 vertices endMax is 2, and start 1 tries ends 3, 4 and 5.
        int startMax = verts.length / 2;
        int endMax = verts.length - 4;
        int startBest = 0;
        int endBest = 0;
        double aspectRatio = 0;
        boolean valid = true;

        for (int ctrStart = 0; ctrStart <= startMax; ctrStart++) {

            int start = 0;
            int end = 0;

            for (int ctrEnd = 0; ctrEnd <= endMax; ctrEnd++) {

                start = ctrStart;
                end = (ctrStart + 2 + ctrEnd) % verts.length;

                p1 = verts[start].point;
                p2 = verts[end].point;

                //Point 3 is location of the normal
                p3.set(p1.x + averageNormal.x, p1.y + averageNormal.y, p1.z + averageNormal.z);

                //Calculate 2 vectors to form a plane
                p3p1.set(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);
                // p3p1 is the average normal and p3p2 runs from p2 to p3, so their cross product
                // is perpendicular to the plane holding both the chord and the normal.
                p3p2.set(p3.x - p2.x, p3.y - p2.y, p3.z - p2.z);

                //Calculate the normal vector for the plane
                cross.cross(p3p1, p3p2);
                cross.normalize();

                Vector3f pointToPlane = p3p1;
                valid = true;
                double splitLineDistance = p1.distance(p2);
                double minDistance = -1;
                double previousDistance = 0;

                // The vertices strictly between start and end must keep one sign of signed
                // distance; the first has no predecessor to compare with, since previousDistance
                // starts at 0.
                for (int ctr = (start + 1) % verts.length; ctr != end && valid; ctr = (ctr + 1) % verts.length) {
                    //Calculate distance from point to plane
                    pointToPlane.set(verts[ctr].point.x - p1.x, verts[ctr].point.y - p1.y, verts[ctr].point.z - p1.z);
                    double distance = pointToPlane.dot(cross);
                    double distanceABS = Math.abs(distance);

                    //Check for line crossing the plane
                    if (previousDistance != 0
                            && ((distance > 0 && previousDistance < 0) || (distance < 0 && previousDistance > 0))) {
                        valid = false;
                    }
                    previousDistance = distance;

                    //ASPECT RATIO parameters
                    if (minDistance == -1 || minDistance > distanceABS)
                        minDistance = distanceABS;
                }

                if (valid) {
                    // Negating the first arc's last distance makes a second-arc vertex on the
                    // first arc's side count as a crossing, so the two arcs must lie on opposite
                    // sides.
                    previousDistance *= -1;
                    for (int ctr = (end + 1) % verts.length; ctr != start && valid; ctr = (ctr + 1) % verts.length) {

                        //Calculate distance from point to plane
                        pointToPlane.set(verts[ctr].point.x - p1.x, verts[ctr].point.y - p1.y, verts[ctr].point.z - p1.z);
                        double distance = pointToPlane.dot(cross);
                        double distanceABS = Math.abs(distance);

                        //Check for line crossing the plane
                        if (((distance > 0 && previousDistance < 0) || (distance < 0 && previousDistance > 0))) {
                            valid = false;
                        }
                        previousDistance = distance;

                        //ASPECT RATIO parameters
                        if (minDistance > distanceABS)
                            minDistance = distanceABS;

                    }
                }

                // The nearest vertex's plane distance over the chord length, e.g. 0.5 / 2.0 =
                // 0.25; a larger value favours cuts that stay clear of every vertex.
                double ratio = minDistance / splitLineDistance;
                if (valid && aspectRatio < ratio) {
                    aspectRatio = ratio;
                    startBest = start;
                    endBest = end;
                }
            }
        }

        // Both stay 0 only when no valid chord beat the starting ratio of 0, since a tried end
        // never equals its start.
        if (startBest == endBest)
            return null;

        if (aspectRatio < .01)
            return null;

        return split(startBest, endBest);
    }

    /**
     * Both new loops include the start and end vertices. With 6 vertices, start 1 and end 4 give
     * arcs 1,2,3,4 and 4,5,0,1, so countNew1 is 4 and countNew2 is 6 - 4 + 2 = 4.
     */
    public VertexLoop[] split(int startBest, int endBest) {

        int countOriginal = verts.length;
        int countNew1 = 1;
        for (int ctr = startBest; ctr != endBest;) {
            ctr = (ctr + 1) % verts.length;
            countNew1++;
        }
        int countNew2 = countOriginal - countNew1 + 2;

        Vertex[] vertsOriginal = this.verts;
        Vertex[] vertsNew1 = new Vertex[countNew1];
        Vertex[] vertsNew2 = new Vertex[countNew2];

        int startIndex1 = startBest;
        int startIndex2 = endBest;
        for (int ctr1 = 0; ctr1 < vertsNew1.length; ctr1++) {
            vertsNew1[ctr1] = vertsOriginal[(startIndex1 + ctr1) % vertsOriginal.length];
        }
        for (int ctr1 = 0; ctr1 < vertsNew2.length; ctr1++) {
            vertsNew2[ctr1] = vertsOriginal[(startIndex2 + ctr1) % vertsOriginal.length];
        }

        // Both halves hold the same normal and center objects as this loop.
        return new VertexLoop[] {
                new VertexLoop(vertsNew1, this.averageNormal, this.averageCenter),
                new VertexLoop(vertsNew2, this.averageNormal, this.averageCenter) };
    }

    @Override
    public String toString() {
        String string = "Loop [ ";
        for (int ctr = 0; ctr < this.verts.length; ctr++) {
            string += this.verts[ctr].toString() + " ";
        }
        string = string + " ] " + averageNormal + " " + averageCenter;
        return string;
    }
}
