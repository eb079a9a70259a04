package edu.garsalio.ric.visualization;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class Vertex {

    /**
     * Cached once in the constructor from the coordinates, so point must not be changed
     * afterwards.
     */
    private int hashCode;
    protected Point3f point,
            smoothPoint;
    protected Triangle[] triangles;
    protected Point3f averageCenter;
    protected Vector3f averageNormal;
    protected boolean isOrdered,
            isOctantBoundary;
    protected int currentSize,
            countTri,
            edgeCount;
    protected float distance,
            area;
    protected Vertex next;
    /**
     * Initial capacity of the triangle array, which doubles when full (6, 12, 24…).
     */
    public static final int DEFAULT_SIZE = 6; //faces

    public Vertex(Point3f point) {
        this(point.x, point.y, point.z);

    }

    public Vertex(float x, float y, float z) {
        point = new Point3f(x, y, z);
        // -1 marks the feature distance as not yet computed.
        distance = -1;
        hash();
    }

    /**
     * Returns the vertex loop of this vertex by walking the adjacent triangular faces,
     * together with the average plane normal and center.
     * @return the vertex loop; has same order and vertex count as the number of triangles traversed in loop
     */
    public VertexLoop getVertexLoop() {
        // Entry ctr is the vertex shared by triangle ctr and the next one, wrapping to 0. This
        // only holds after orderTriangles has built a fan.
        Vertex[] loop = new Vertex[countTri];
        for (int ctr = 0; ctr < countTri; ctr++) {
            loop[ctr] = triangles[ctr].getCommonVertex(triangles[(ctr + 1) % countTri], this);
        }
        if (averageNormal == null) {
            calculateAveragePlane();
        }
        // calculateAveragePlane sets both fields, so after the check above this one does not
        // trigger.
        if (averageCenter == null) {
            calculateAveragePlane();
        }
        return new VertexLoop(loop, averageNormal, averageCenter);
    }

    /**
     * Finds the first two positions in the ordered triangles where the normals of
     * adjacent triangles exceed the feature angle.
     * @param indices array index in which to store the two feature positions (-1 if not found)
     * @param featureAngle a feature angle (radians)
     */
    public void getFeatureVertices(int[] indices, double featureAngle) {
        // Both entries stay -1 when no feature edge is found. Any feature edge past the second is
        // ignored.
        indices[0] = -1;
        indices[1] = -1;

        for (int ctr = 0; ctr < countTri; ctr++) {
            Vector3f vec1 = triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
            // Vector3f.angle returns radians in [0, π].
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
     * Counts the number of feature edges and stores it in edgeCount
     * @param featureAngle a feature angle (radians)
     */
    public void doFeatureCount(double featureAngle) {
        edgeCount = 0;

        for (int ctr = 0; ctr < countTri; ctr++) {
            Vector3f vec1 = triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
            double angle = vec1.angle(vec2);
            if (angle > featureAngle) {
                edgeCount++;
            }
        }
    }

    private void growTriangleArray() {
        currentSize *= 2;
        Triangle[] trianglesNew = new Triangle[currentSize];
        for (int ctr = 0; ctr < triangles.length; ctr++) {
            trianglesNew[ctr] = triangles[ctr];
        }
        triangles = trianglesNew;
    }

    /**
     * Removes the triangle from vertex's triangle list (triangles).
     * @param tri a Triangle object
     * @return true if removed successfully
     */
    public boolean removeTriangle(Triangle tri) {
        // Leaves a null hole and does not lower countTri until the array is packed.
        for (int ctr = 0; ctr < triangles.length; ctr++) {
            if (triangles[ctr] == tri) {
                triangles[ctr] = null;
                return true;
            }
        }
        return false;
    }

    public int countTriangles() {
        int count = 0;
        for (int ctr = 0; ctr < triangles.length; ctr++) {
            if (triangles[ctr] != null) {
                count++;
            }
        }
        return count;
    }

    public Triangle[] getTriangles() {
        return triangles;
    }

    /**
     * Uses Triangle.equals, so a triangle with the same three vertex objects in another order also
     * matches.
     */
    public boolean containsTriangle(Triangle triangle) {
        if (triangles != null) {
            for (int ctr = 0; ctr < triangles.length; ctr++) {
                if (triangles[ctr] != null) {
                    if (triangle.equals(triangles[ctr])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Add a Triangle to this vertex. Vertex stores adjacent Triangles. Triangles are not ordered.
     * @param tri a Triangle
     */
    public void addTriangle(Triangle tri) {
        if (triangles == null) {
            currentSize = DEFAULT_SIZE;
            triangles = new Triangle[currentSize];
            triangles[0] = tri;
            countTri++;
        } else {
            //check if array must be dynamically grown
            if (countTri == currentSize) {
                growTriangleArray();
            }
            triangles[countTri] = tri;
            countTri++;
        }
    }

    /**
     * Packs Triangle[] and counts the number of valid triangles. Returns 0 if no
     * triangles found.
     * @return the number of entries in Triangle[]
     */
    public int packAndCountTriangles() {
        // Stable compaction: [A, null, B] becomes [A, B, null] with count 2. Clearing the slot
        // first makes it correct when ctr == index.
        int index = 0;
        for (int ctr = 0; ctr < triangles.length; ctr++) {
            if (triangles[ctr] != null) {
                Triangle tempTri = triangles[ctr];
                triangles[ctr] = null;
                triangles[index++] = tempTri;
            }
        }
        countTri = index;
        return countTri;
    }

    /**
     * Performs a recursive traversal of the triangularly connected vertices
     * in a clockwise direction, moving each connected triangle next to its predecessor.
     * @param index starting index
     * @return the index of the last triangle placed in clockwise order
     */
    private int addClockwise(int index) {
        // Finds a later triangle whose counter-clockwise neighbour equals this one's clockwise
        // neighbour, meaning they share an edge. That triangle is moved to index+1.
        if (index == countTri) {
            return index;
        }
        Triangle tri = triangles[index];
        Vertex vertCW = tri.getOtherVertexClockwise(this);
        Triangle foundTri = null;
        //position directly after the current triangle
        int newIndex = index + 1;
        int foundIndex = -1;
        //get next triangle that sports same vertex
        for (int ctr = index + 1; ctr < countTri; ctr++) {
            Triangle currentTri = triangles[ctr];
            Vertex vertCCW = currentTri.getOtherVertexCounterClockwise(this);
            //next triangle that shares the same vertex is found
            if (vertCCW == vertCW) {
                //save the found triangle
                foundTri = triangles[ctr];
                foundIndex = ctr;
                break;
            }
        }
        //make a space for the found triangle
        if (foundTri != null) {
            //shift all triangles to the right
            for (int ctr = foundIndex; ctr > newIndex; ctr--) {
                triangles[ctr] = triangles[ctr - 1];
            }
            triangles[newIndex] = foundTri;
            return addClockwise(newIndex);
        }

        // Index of the last triangle in the clockwise chain.
        return index;
    }

    /**
     * Performs a recursive traversal of the triangularly connected vertices
     * in a counter clockwise direction, moving each connected triangle in front of its successor.
     * @param index starting index value
     * @param start the left most location in which triangles are "filed" in.
     * @return ending index
     */
    private int addCounterClockwise(int index, int start) {
        // Searches past the placed chain for a triangle whose clockwise neighbour meets this one's
        // counter-clockwise neighbour. It is inserted in front, shifting the chain right.
        Triangle tri = triangles[index];
        Vertex vertCCW = tri.getOtherVertexCounterClockwise(this);
        Triangle foundTri = null;
        int newIndex = index;
        int foundIndex = -1;
        for (int ctr = start; ctr < countTri; ctr++) {
            Triangle currentTri = triangles[ctr];
            Vertex vertCW = currentTri.getOtherVertexClockwise(this);
            if (vertCW == vertCCW) {
                foundTri = triangles[ctr];
                foundIndex = ctr;
                break;
            }
        }
        //make a space for the found triangle
        if (foundTri != null) {
            //shift all triangles to the right
            for (int ctr = foundIndex; ctr > newIndex; ctr--) {
                triangles[ctr] = triangles[ctr - 1];
            }
            triangles[newIndex] = foundTri;
            return addCounterClockwise(newIndex, start + 1);
        }
        // start grows by one per insertion, so this equals the number of triangles placed.
        return start;
    }

    /**
     * Orders the adjacent triangles in a clockwise fashion. This is required
     * when decimating the mesh. Note that the Triangle[] may need to be packed.
     *  @see #packAndCountTriangles()
     */
    public void orderTriangles() {
        try {
            int index = addClockwise(0);

            // ++index turns the last chain index into the chain length. A chain in slots 0..3
            // gives start 4.
            index = addCounterClockwise(0, ++index);
            // The triangles count as ordered only when every one joined the chain.
            isOrdered = (index == countTri);
        } catch (StackOverflowError soe) {
            System.err.println("Vertex.orderTriangles(): stack overflow error!");
        }
    }

    /*
     * Calculates the centroid of adjacent triangles having vertex [x, y, z] as a member
     * weighted by area.
     * Calculates the normal of the average plane to the adjacent triangles.
     */
    private void calculateAveragePlane() {
        // Both averages are weighted by area. Because each normal's length is already twice the
        // area, a normal's pull grows with the square of its area.
        area = 0;
        averageCenter = new Point3f();
        averageNormal = new Vector3f();
        //find the center
        for (int ctr = 0; ctr < countTri; ctr++) {
            Point3f center = triangles[ctr].getCenter();
            Vector3f normal = triangles[ctr].getSurfaceNormal();
            double areaCurrent = triangles[ctr].getArea();
            averageCenter.x += (center.x * areaCurrent);
            averageCenter.y += (center.y * areaCurrent);
            averageCenter.z += (center.z * areaCurrent);
            averageNormal.x += (normal.x * areaCurrent);
            averageNormal.y += (normal.y * areaCurrent);
            averageNormal.z += (normal.z * areaCurrent);
            area += areaCurrent;
        }
        averageCenter.x = averageCenter.x / area;
        averageCenter.y = averageCenter.y / area;
        averageCenter.z = averageCenter.z / area;
        averageNormal.x = averageNormal.x / area;
        averageNormal.y = averageNormal.y / area;
        averageNormal.z = averageNormal.z / area;
    }

    /**
     * Average vertex normal
     * @return  average vertex normal, weighted by surface area
     */
    public Vector3f getAveragePlaneNormal() {
        if (averageNormal == null) {
            // Packing first makes countTri exclude removed triangles.
            packAndCountTriangles();
            calculateAveragePlane();
        }
        return averageNormal;
    }

    public Point3f getAveragePlaneCenter() {
        if (averageCenter == null) {
            packAndCountTriangles();
            calculateAveragePlane();
        }
        return averageCenter;
    }

    /*
     * Calculates the distance from Vertex to the plane formed by
     * the average normal and centroid of the Triangle[].
     */
    private void calculateDistanceToAveragePlane() {
        calculateAveragePlane();
        // Each term is that axis's share of the projection of (p−c) onto the unit normal. A zero
        // normal gives 0/0, which checkNaN turns into 0. Normal (0,0,2) with the point 1 above
        // the center in z gives 1.
        double normalLength = averageNormal.length();
        double disX = checkNaN(averageNormal.x * (point.x - averageCenter.x) / normalLength);
        double disY = checkNaN(averageNormal.y * (point.y - averageCenter.y) / normalLength);
        double disZ = checkNaN(averageNormal.z * (point.z - averageCenter.z) / normalLength);
        distance = (float) (Math.abs(disX + disY + disZ));
    }

    private double checkNaN(double val) {
        if (Double.isNaN(val)) {
            return 0.0;
        }
        return val;
    }

    /**
     * Distance from this vertex to the line through the two feature vertices, computed as height =
     * 2·area/base. Area 6 on base 4 gives 3.
     */
    private void calculateDistanceToFeatureEdge(double featureAngle) {
        //verts that comprise feature edge
        Vertex baseVert1 = null,
                baseVert2 = null,
                topVert = this;

        for (int ctr = 0; ctr < countTri; ctr++) {
            Vector3f vec1 = triangles[ctr].getSurfaceNormal();
            Vector3f vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
            double angle = vec1.angle(vec2);
            if (angle > featureAngle) {
                if (baseVert1 == null) {
                    baseVert1 = triangles[ctr].getCommonVertex(triangles[(ctr + 1) % countTri], this);
                } else if (baseVert2 == null) {
                    baseVert2 = triangles[ctr].getCommonVertex(triangles[(ctr + 1) % countTri], this);
                }
            }
        }
        //based on area of triangle formed by central vertex and feature edge
        Triangle tri = new Triangle(baseVert1, baseVert2, topVert);
        double baseLength = distance(baseVert1, baseVert2);
        distance = (float) (2 * tri.getArea() / baseLength);
    }

    private void calculateFeatureDistance(double featureAngle) {
        if (isInteriorEdge()) {
            calculateDistanceToFeatureEdge(featureAngle);
        } else {
            calculateDistanceToAveragePlane();
        }
    }

    public float getFeatureDistance(double featureAngle) {
        // Computed once. Later calls return the cached value even with a different featureAngle.
        if (distance == -1) {
            calculateFeatureDistance(featureAngle);
        }
        return distance;
    }

    /**
     * Checks to determine if vertex cannot be decimated.
     * @return  true if the triangles could not be ordered into a connected fan
     *      or fewer than three triangles share this vertex.
     */
    public boolean isComplex() {
        return (!isOrdered || countTri < 3);
    }

    public boolean isSimple() {
        if (isComplex()) {
            return false;
        }
        // Closed fan: the last triangle touches a neighbour of the first, so the vertex is fully
        // surrounded.
        return (triangles[countTri - 1].hasVertex(triangles[0].getOtherVertexClockwise(this))
                || triangles[countTri - 1].hasVertex(triangles[0].getOtherVertexCounterClockwise(this)));
    }

    public boolean isBoundary() {
        if (isComplex()) {
            return false;
        }
        // Open fan: the exact negation of isSimple for ordered vertices.
        return (!triangles[countTri - 1].hasVertex(triangles[0].getOtherVertexClockwise(this))
                && !triangles[countTri - 1].hasVertex(triangles[0].getOtherVertexCounterClockwise(this)));
    }

    /**
     * A Vertex is an interior edge (2 connecting boundary triangular segments) when it exceeds the
     * feature angle twice.
     * @return edge status of this vertex
     */
    public boolean isInteriorEdge() {
        return edgeCount == 2;
    }

    /**
     * A Vertex is a corner when it exceeds the feature angle once or more than twice.
     * @return a corner status of this vertex
     */
    public boolean isCorner() {
        return edgeCount == 1 || edgeCount > 2;
    }

    public static double distance(Vertex pointA, Vertex pointB) {
        double disX = pointA.point.x - pointB.point.x;
        double disY = pointA.point.y - pointB.point.y;
        double disZ = pointA.point.z - pointB.point.z;
        return Math.sqrt(disX * disX + disY * disY + disZ * disZ);
    }

    public float getAreaOfTriangles() {
        return area;
    }

    public void hash() {
        // Derived from the coordinate sum, so points that are equal per equals hash alike.
        hashCode = Math.abs(Float.floatToIntBits((point.x + point.y + point.z)));
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "(" + point.x + ", " + point.y + ", " + point.z + ")";
    }

    @Override
    public boolean equals(Object ob) {
        if (ob instanceof Vertex) {
            Vertex vert = (Vertex) ob;
            // Coordinate equality, while Triangle.hasVertex compares object identity.
            return point.equals(vert.point);
        }
        return false;
    }

    public void printAllTriangles() {
        System.out.println("------");
        if (triangles != null) {
            for (int ctr = 0; ctr < triangles.length; ctr++) {
                if (triangles[ctr] != null) {
                    System.out.println(triangles[ctr].toString());
                }
            }
        }
        System.out.println("------");
    }

    public boolean isOctantBoundary() {
        return isOctantBoundary;
    }

    public void setOctantBoundary(boolean bool) {
        isOctantBoundary = bool;
    }
}
