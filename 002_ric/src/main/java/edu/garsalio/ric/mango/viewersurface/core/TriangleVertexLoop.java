package edu.garsalio.ric.mango.viewersurface.core;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Class for keeping groups of nearby vertices around a center vertex.
 * <p>
 * This class maintains the list of vertices together with an average center and average normal for the set of points defined in the
 * <code>TriangleVertexLoop</code>
 *
 */
public class TriangleVertexLoop {
    protected TriangleVertex verts[];
    protected Vector3f averageNormal;
    protected Point3f averageCenter;

    protected TriangleVertexLoop(TriangleVertex verts[], Vector3f norm, Point3f center) {
        super();

        this.verts = verts;
        this.averageNormal = norm;
        this.averageCenter = center;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("Loop [ ");

        for (TriangleVertex vert : this.verts) {
            sb.append(vert.toString());
            sb.append(' ');
        }

        sb.append(" ] " + this.averageNormal + " " + this.averageCenter);

        return(sb.toString());
    }

    protected TriangleVertexLoop[] split() {
        int countOriginal = this.verts.length;

        // Returns null when the loop has three or fewer vertices, since such a loop is not split.
        if (countOriginal <= 3) {
            return(null);
        }

        Point3f p1 = null, p2 = null,
        // a point in the direction of the normal from p1
        p3 = new Point3f();

        // components of p1 and p2 to p3
        Vector3f p3p1 = new Vector3f(), p3p2 = new Vector3f(),
        // cross product of above vectors, along splitting plane
        cross = new Vector3f();

        // CTR1, variable when checking start two points
        int startMax = this.verts.length / 2;
        // CTR2, variable when checking end two points
        int endMax = this.verts.length - 4;

        // best two points
        int start, startBest = 0;
        int end, endBest = 0;

        // evaluates the split line quality
        double aspectRatio = 0d;

        boolean valid = true;

        // start covers the first half of the loop. end runs from start+2 to start+n-2, wrapping,
        // so start and end are never neighbors. Example: six vertices give start 0 to 3 and end
        // offsets 2 to 4.
        for (int ctrStart = 0; ctrStart <= startMax; ctrStart++) {
            start = 0;
            end = 0;

            for (int ctrEnd = 0; ctrEnd <= endMax; ctrEnd++) {
                start = ctrStart;

                // end is at least two positions after start
                end = (ctrStart + 2 + ctrEnd) % this.verts.length;

                p1 = this.verts[start].point;
                p2 = this.verts[end].point;

                // calculate third point in direction of normal
                p3.set(p1.x + this.averageNormal.x, p1.y + this.averageNormal.y, p1.z + this.averageNormal.z);
                // vector from p1 to p3
                p3p1.set(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);
                // vector from p2 to p3
                p3p2.set(p3.x - p2.x, p3.y - p2.y, p3.z - p2.z);

                // p3p1 equals the normal, so the cross product is perpendicular to the plane
                // through p1, p2 and the normal direction. Dotting a vertex offset with it gives a
                // signed distance to that cutting plane.
                cross.cross(p3p1, p3p2);
                cross.normalize();

                // vector from p1 to a perimeter point
                Vector3f pointToPlane = p3p1;

                valid = true;
                double splitLineDistance = p1.distance(p2);
                double minDistance = -1d;
                // distance of point to splitting line
                double distance, distanceABS;
                double previousDistance = 0d;

                // for the perimeter points in between the end points
                for (int ctr = ((start + 1) % this.verts.length); ctr != end && valid; ctr = ((ctr + 1) % this.verts.length)) {
                    // p3p1 is not needed after the cross product, so its storage is reused here.
                    pointToPlane.set(this.verts[ctr].point.x - p1.x, this.verts[ctr].point.y - p1.y, this.verts[ctr].point.z - p1.z);

                    distance = pointToPlane.dot(cross); // project the distance onto the plane of cutting
                    distanceABS = Math.abs(distance);

                    // Vertices between start and end must all lie on one side, and a sign flip
                    // rejects this candidate. While the previous distance is zero, the test is
                    // skipped.
                    if ((previousDistance != 0d) && (((distance > 0d) && (previousDistance < 0d)) || ((distance < 0d) && (previousDistance > 0d)))) {

                        valid = false;
                    }

                    previousDistance = distance;

                    if ((minDistance == -1d) || (minDistance > distanceABS)) {
                        minDistance = distanceABS;
                    }
                }

                // check second side, from end+1 to start-1
                if (valid) {
                    // Negated so that the other arc must lie on the opposite side of the plane.
                    previousDistance *= -1d;

                    for (int ctr = ((end + 1) % this.verts.length); ctr != start && valid; ctr = ((ctr + 1) % this.verts.length)) {
                        pointToPlane.set(this.verts[ctr].point.x - p1.x, this.verts[ctr].point.y - p1.y, this.verts[ctr].point.z - p1.z);

                        distance = pointToPlane.dot(cross); // project the distance onto the plane of cutting
                        distanceABS = Math.abs(distance);

                        if (((distance > 0d) && (previousDistance < 0d)) || ((distance < 0d) && (previousDistance > 0d))) {
                            valid = false;
                        }

                        previousDistance = distance;

                        if (minDistance > distanceABS) {
                            minDistance = distanceABS;
                        }
                    }
                }

                // Rates the cut by its closest vertex relative to the cut length; the largest
                // ratio wins.
                double ratio = minDistance / splitLineDistance;

                if (valid && (aspectRatio < ratio)) {
                    aspectRatio = ratio;
                    startBest = start;
                    endBest = end;
                }
            }
        }

        if (aspectRatio <= 0d) {
            return(null);
        } else if (aspectRatio < 0.01d) {
            return(null);
        }

        return(split(startBest, endBest));
    }

    protected TriangleVertexLoop[] split(int startBest, int endBest) {
        int countOriginal = this.verts.length;
        int countNew1 = 1, countNew2;
        // Counts the vertices from startBest to endBest inclusive, walking forward.
        for (int ctr = startBest; ctr != endBest; ctr = ((ctr + 1) % this.verts.length)) {
            ++countNew1;
        }

        // Both endpoints appear in each half. Example: six vertices with start 1 and end 4 give
        // halves 1,2,3,4 and 4,5,0,1, four vertices each.
        countNew2 = countOriginal - countNew1 + 2;

        TriangleVertex vertsOriginal[] = this.verts;
        TriangleVertex vertsNew1[] = new TriangleVertex[countNew1];
        TriangleVertex vertsNew2[] = new TriangleVertex[countNew2];

        // note that the endpoints must be shared in the new arrays
        int startIndex1 = startBest, startIndex2 = endBest;

        for (int ctr1 = 0; ctr1 < vertsNew1.length; ctr1++) {
            vertsNew1[ctr1] = vertsOriginal[(startIndex1 + ctr1) % vertsOriginal.length];
        }

        for (int ctr1 = 0; ctr1 < vertsNew2.length; ctr1++) {
            vertsNew2[ctr1] = vertsOriginal[(startIndex2 + ctr1) % vertsOriginal.length];
        }

        // Both halves share this loop's normal and center objects.
        return(new TriangleVertexLoop[] {
                new TriangleVertexLoop(vertsNew1, this.averageNormal, this.averageCenter), new TriangleVertexLoop(vertsNew2, this.averageNormal, this.averageCenter)
        });
    }
}
