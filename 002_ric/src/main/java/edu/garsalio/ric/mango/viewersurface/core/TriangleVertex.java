package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.utilities.AppLogger;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * This class is a helper class for <code>Surface</code>. It represents a vertex in a triangle based surface. It stores the vertex information of a point in a
 * <code>Surface</code> instance. It also stores a link to all Triangles which share this vertex.
 *
 */
public class TriangleVertex {

    /**
     * Each growth doubles the capacity: 6, 12, 24 slots.
     */
    public static final int DEFAULT_SIZE = 6;

    /**
     * Calculates the 3D distance between two vertices.
     *
     * @param pointA first vertex
     * @param pointB second vertex
     *
     * @return the 3D distance between the two vertices
     */
    private static double distance(TriangleVertex pointA, TriangleVertex pointB) {
        double disX = pointA.point.x - pointB.point.x;
        double disY = pointA.point.y - pointB.point.y;
        double disZ = pointA.point.z - pointB.point.z;

        return(Math.sqrt((disX * disX) + (disY * disY) +  (disZ * disZ)));
    }

    // contains pointers to the planes that contain this vertex
    // these are pointers because connectivity must be maintained in the surface
    protected Triangle triangles[];
    public int index;

    public Point3f point;                                // coordinate of this vertex
    // average plane of the surrounding triangles, calculated on demand
    protected Vector3f averageNormal;
    protected Point3f averageCenter;
    protected float area;
    // flag used to determine if this point lies on the edge of a visible octant (used for generating line segments)
    private boolean boundary;
    // flag used to determine if this point lies near the edge of a visible octant (used for generating line segments)
    private boolean nearEdge;
    // number of feature edges between neighboring triangles around this vertex
    protected int edgeCount;
    // hashcode
    private int hashCode;

    /**
     * Set by orderTriangles only when every triangle fits into one connected fan.
     */
    protected boolean isOrdered;
    /**
     * Length of the triangles array; countTri is the number of slots in use.
     */
    protected int currentSize;

    // number of triangles sharing this vertex
    protected int countTri;

    // distance from the plane of outer most triangles which share a vertex, used for creating granularity
    protected float distance;

    public TriangleVertex(Point3f point) {
        this(point.x, point.y, point.z);
    }

    private TriangleVertex(float x, float y, float z) {
        point = new Point3f(x, y, z);

        // initially this value is -1f meaning this distance has never been calculated
        distance = -1f;

        // The hash is computed once here, while equals compares point on every call, so point must
        // not change while the vertex is a key in a hash-based collection.
        hash();
    }

    /**
     * Appends at position countTri and does not reuse slots nulled by removeTriangle.
     */
    public synchronized void addTriangle(Triangle tri) {
        if (this.triangles == null) {
            this.currentSize = DEFAULT_SIZE;
            this.triangles = new Triangle[this.currentSize];
            this.triangles[0] = tri;
            this.countTri++;
        } else {
            if (this.countTri == this.currentSize) {
                growTriangleArray();
            }

            this.triangles[this.countTri] = tri;
            this.countTri++;
        }
    }

    @Override
    public boolean equals(Object ob) {
        if (ob instanceof TriangleVertex) {
            TriangleVertex vert = (TriangleVertex) ob;
            return(this.point.equals(vert.point));
        }

        return(false);
    }

    public float getAreaOfTriangles() {
        return(this.area);
    }

    /**
     * With force set, the array is repacked and the plane recomputed even when a cached value
     * exists.
     */
    public Point3f getAveragePlaneCenter(boolean force) {
        if ((this.averageCenter == null) || force) {
            this.packAndCountTriangles();
            this.calculateAveragePlane();
        }

        return(this.averageCenter);
    }

    // calculate stuff needed for plane fitting algorithms
    public Vector3f getAveragePlaneNormal() {
        if (this.averageNormal == null) {
            this.packAndCountTriangles();
            this.calculateAveragePlane();
        }

        return(this.averageNormal);
    }

    /**
     * Returns the array of triangles currently associated with this point.
     *
     * @return the array of triangles currently associated with this point.
     */
    public Triangle[] getTriangles() {
        return(this.triangles);
    }

    /**
     * Entry ctr is the vertex shared by triangles ctr and ctr+1, with the last wrapping to the
     * first, so the triangles should already be ordered. Unlike the plane getters, this does not
     * pack the array.
     */
    public TriangleVertexLoop getVertexLoop() {
        TriangleVertex loop[] = new TriangleVertex[this.countTri];
        int ctr;

        for (ctr = 0; ctr < this.countTri; ctr++) {
            loop[ctr] = this.triangles[ctr].getCommonVertex(this.triangles[(ctr + 1) % this.countTri], this);
        }

        if (this.averageNormal == null) {
            this.calculateAveragePlane();
        }

        if (this.averageCenter == null) {
            this.calculateAveragePlane();
        }

        return(new TriangleVertexLoop(loop, this.averageNormal, this.averageCenter));
    }

    @Override
    public int hashCode() {
        return(this.hashCode);
    }

    /**
     * Calculates if the vertex is a boundary vertex, i.e. an ordered vertex whose ring of triangles is not closed.
     *
     * @return <code>true</code> if this is a boundary vertex, <code>false</code> otherwise.
     */
    public boolean isBoundary() {
        // is boundary vertex if it is not complex and the end triangles do not share a common edge
        return((isComplex() == false) && (this.triangles[this.countTri - 1].hasVertex(this.triangles[0].getOtherVertexClockwise(this)) == false) &&
        (this.triangles[this.countTri - 1].hasVertex(this.triangles[0].getOtherVertexCounterClockwise(this)) == false));
    }

    /**
     * isBoundary and isSimple index the first and last triangle only after this check passes.
     */
    public boolean isComplex() {
        return((this.isOrdered == false) || (this.countTri < 3));
    }

    /**
     * One crease, or three or more, marks a corner. Exactly two means the vertex lies on a feature
     * line.
     */
    public boolean isCorner() {
        return((this.edgeCount == 1) || (this.edgeCount > 2));
    }

    public boolean isInteriorEdge() {
        return(this.edgeCount == 2);
    }

    public boolean isNearOctantEdge() {
        return(this.nearEdge);
    }

    public boolean isOctantBoundary() {
        return(this.boundary);
    }

    public boolean isSimple() {
        return((isComplex() == false) && ((this.triangles[this.countTri - 1].hasVertex(this.triangles[0].getOtherVertexClockwise(this)) == true) ||
        (this.triangles[this.countTri - 1].hasVertex(this.triangles[0].getOtherVertexCounterClockwise(this)) == true)));
    }

    public void setNearOctantEdge(boolean nearEdge) {
        this.nearEdge = nearEdge;
    }

    public void setOctantBoundary(boolean boundary) {
        this.boundary = boundary;
    }

    public String toString() {
        return("(" + this.point.x + ", " + this.point.y + ", " + this.point.z + ")");
    }

    /**
     * Counts creases between consecutive triangles, including last to first. Vector3f.angle
     * returns radians, so featureAngle must be in radians.
     */
    protected void doFeatureCount(double featureAngle) {
        this.edgeCount = 0;

        for (int ctr = 0; ctr < this.countTri; ctr++) {
            Vector3f vec1 = this.triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = this.triangles[(ctr + 1) % this.countTri].getSurfaceNormal();
            double angle = vec1.angle(vec2);

            if (angle > featureAngle) {
                this.edgeCount++;
            }
        }
    }

    protected float getFeatureDistance(double featureAngle) {
        // -1 means not yet computed. The value is cached after the first call, so later calls with
        // a different featureAngle return the first result.
        if (this.distance == -1.0f) {
            calculateFeatureDistance(featureAngle);
        }

        return(this.distance);
    }

    /**
     * indices needs at least two slots. Each receives the position ctr of a crease between
     * triangles ctr and ctr+1, or stays -1 if fewer creases exist.
     */
    protected void getFeatureVertices(int indices[], double featureAngle) {
        indices[0] = -1;
        indices[1] = -1;

        for (int ctr = 0; ctr < this.countTri; ctr++) {
            Vector3f vec1 = this.triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = this.triangles[(ctr + 1) % this.countTri].getSurfaceNormal();
            double angle = vec1.angle(vec2);

            if (angle > featureAngle) {
                if (indices[0] == -1) {
                    indices[0] = ctr;
                } else if (indices[1] == -1) {
                    indices[1] = ctr;
                }
            }
        }
    }

    /**
     * Orders the triangles around this vertex based on their positions to each other. Since it is circular, this method rotates around the vertex first clockwise and
     * then counterclockwise. The vertex is marked as ordered only if all triangles could be placed. Triangles near the boundary of the surface likely will not be able
     * to rotate all the way around the nearby triangles and will not be ordered.
     */
    protected void orderTriangles() {
        try {
            // addClockwise returns the last position of the clockwise chain starting at triangle
            // 0. The counterclockwise pass then inserts matches at the front, searching only
            // positions after that chain, and returns how many triangles are placed.
            int index = addCounterClockwise(0, addClockwise(0) + 1);
            this.isOrdered = (index == this.countTri);
        } catch (StackOverflowError soe) {
            AppLogger.error(soe);
        }
    }

    protected int packAndCountTriangles() {
        int index = 0;

        for (int ctr = 0; ctr < this.triangles.length; ctr++) {
            if (this.triangles[ctr] != null) {
                Triangle tempTri = this.triangles[ctr];
                // Clearing before writing matters when index equals ctr, because the write then
                // puts the triangle back. Example: [A, null, B] becomes [A, B, null] with countTri
                // 2.
                this.triangles[ctr] = null;
                this.triangles[index++] = tempTri;
            }
        }

        this.countTri = index;
        return(this.countTri);
    }

    protected boolean removeTriangle(Triangle tri) {
        // Leaves a null hole and does not change countTri, so packAndCountTriangles must run
        // before any countTri-based loop.
        for (int ctr = 0; ctr < this.triangles.length; ctr++) {
            // Identity comparison, not equals.
            if (this.triangles[ctr] == tri) {
                this.triangles[ctr] = null;
                return(true);
            }
        }

        return(false);
    }

    private int addClockwise(int index) {
        if (index == this.countTri) {
            return(index);
        }

        Triangle tri = this.triangles[index];
        TriangleVertex vertCW = tri.getOtherVertexClockwise(this);

        Triangle foundTri = null;
        int newIndex = index + 1;
        int foundIndex = -1;

        for (int ctr = index + 1; ctr < this.countTri; ctr++) {
            Triangle currentTri = this.triangles[ctr];
            TriangleVertex vertCCW = currentTri.getOtherVertexCounterClockwise(this);

            // The neighbor across the clockwise edge is the triangle whose counterclockwise vertex
            // is the same object as this triangle's clockwise vertex.
            if (vertCCW == vertCW) {
                foundTri = this.triangles[ctr];
                foundIndex = ctr;
                break;
            }
        }

        if (foundTri != null) {
            // Shifts positions newIndex to foundIndex-1 right by one, so the found triangle lands
            // next to the current one and no entry is lost.
            for (int ctr = foundIndex; ctr > newIndex; ctr--) {
                this.triangles[ctr] = this.triangles[ctr - 1];
            }

            this.triangles[newIndex] = foundTri;
            return(addClockwise(newIndex));
        } else {
            return(index);
        }
    }

    private int addCounterClockwise(int index, int start) {
        Triangle tri = this.triangles[index];
        TriangleVertex vertCCW = tri.getOtherVertexCounterClockwise(this);

        Triangle foundTri = null;
        int newIndex = index;
        int foundIndex = -1;

        // Positions before start already belong to the fan.
        for (int ctr = start; ctr < this.countTri; ctr++) {
            Triangle currentTri = this.triangles[ctr];
            TriangleVertex vertCW = currentTri.getOtherVertexClockwise(this);

            if (vertCW == vertCCW) {
                foundTri = this.triangles[ctr];
                foundIndex = ctr;
                break;
            }
        }

        if (foundTri != null) {
            for (int ctr = foundIndex; ctr > newIndex; ctr--) {
                this.triangles[ctr] = this.triangles[ctr - 1];
            }

            this.triangles[newIndex] = foundTri;
            // newIndex equals index, so each match is prepended at the same slot and start grows
            // by one per placed triangle.
            return(addCounterClockwise(newIndex, start + 1));
        } else {
            // start is the count of triangles placed so far.
            return(start);
        }
    }

    /**
     * Calculates the area, average center and average normal for the plane fit to the set of triangles defined around the vertex
     */
    private void calculateAveragePlane() {
        // Area-weighted average: areas 1 and 3 with centers at x 0 and 4 give x = (0 + 12) / 4 =
        // 3. The normal is weighted the same way and is not rescaled to unit length.
        this.area = 0;
        this.averageCenter = new Point3f();
        this.averageNormal = new Vector3f();

        for (int ctr = 0; ctr < this.countTri; ctr++) {
            Point3f center = this.triangles[ctr].getCenter();
            Vector3f normal = this.triangles[ctr].getSurfaceNormal();
            double areaCurrent = this.triangles[ctr].getArea();

            this.averageCenter.x += center.x * areaCurrent;
            this.averageCenter.y += center.y * areaCurrent;
            this.averageCenter.z += center.z * areaCurrent;

            this.averageNormal.x += normal.x * areaCurrent;
            this.averageNormal.y += normal.y * areaCurrent;
            this.averageNormal.z += normal.z * areaCurrent;

            this.area += areaCurrent;
        }

        this.averageCenter.x /= this.area;
        this.averageCenter.y /= this.area;
        this.averageCenter.z /= this.area;

        this.averageNormal.x /= this.area;
        this.averageNormal.y /= this.area;
        this.averageNormal.z /= this.area;
    }

    // assuming a planar surface, calculate the distance of this point to the average plane
    private void calculateDistanceToAveragePlane() {
        this.calculateAveragePlane();

        // Each term is that axis's share of the projection of this point's offset from the center
        // onto the unit normal. A zero normal gives 0/0, which checkNaN turns into 0. Example:
        // normal (0, 0, 2) and offset (1, 1, -3) give 0 + 0 - 3, so distance 3.
        double normalLength = this.averageNormal.length();
        double disX = checkNaN(this.averageNormal.x * (this.point.x - this.averageCenter.x) / normalLength);
        double disY = checkNaN(this.averageNormal.y * (this.point.y - this.averageCenter.y) / normalLength);
        double disZ = checkNaN(this.averageNormal.z * (this.point.z - this.averageCenter.z) / normalLength);

        this.distance = (float) Math.abs(disX + disY + disZ);
    }

    // define a triangle with two points of this vertex shared and calculate the distance to this vertex from the line of the other two vertices
    private void calculateDistanceToFeatureEdge(double featureAngle) {
        TriangleVertex v1 = null;
        TriangleVertex v2 = null;
        TriangleVertex v3 = this;
        double base;

        for (int ctr = 0; ctr < this.countTri; ctr++) {
            Vector3f vec1 = this.triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = this.triangles[(ctr + 1) % this.countTri].getSurfaceNormal();
            double angle = vec1.angle(vec2);

            if (angle > featureAngle) {
                if (v1 == null) {
                    v1 = this.triangles[ctr].getCommonVertex(this.triangles[(ctr + 1) % this.countTri], this);
                } else if (v2 == null) {
                    v2 = this.triangles[ctr].getCommonVertex(this.triangles[(ctr + 1) % this.countTri], this);
                }
            }
        }

        // Only reached for interior edges, where two creases exist and v1 and v2 are set. Twice
        // the area over the base is the height from this vertex to the line v1-v2: area 6 and base
        // 4 give 3.
        Triangle tri = new Triangle(v1, v2, v3);
        base = distance(v1, v2);
        this.distance = (float) (2 * tri.getArea() / base);
    }

    // determine which feature to calculate the distance to and invoke it
    private void calculateFeatureDistance(double featureAngle) {
        if (this.isInteriorEdge() == true) {
            this.calculateDistanceToFeatureEdge(featureAngle);
        } else {
            this.calculateDistanceToAveragePlane();
        }
    }

    private double checkNaN(double val) {
        if (Double.isNaN(val)) {
            return(0);
        } else {
            return(val);
        }
    }

    private void growTriangleArray() {
        this.currentSize = 2 * this.currentSize;
        Triangle trianglesNew[] = new Triangle[this.currentSize];

        for (int ctr = 0; ctr < this.triangles.length; ctr++) {
            trianglesNew[ctr] = this.triangles[ctr];
        }

        this.triangles = trianglesNew;
    }

    // calculates the hashcode
    private void hash() {
        // Equal points give equal sums and so equal hashes, matching equals.
        this.hashCode = Math.abs(Float.floatToIntBits(this.point.x + this.point.y + this.point.z));
    }
}
