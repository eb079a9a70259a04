package edu.garsalio.ric.visualization;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Holds a triangle set plus vertices keyed by exact coordinates, so shared corners resolve to one
 * Vertex object.
 */
public class TriangleData {

    private HashSet<Triangle> triangles;
    private TreeMap<Point3f, Vertex> vertices;
    private int id;
    /**
     * The largest allowed relative growth in surface area when re-triangulating.
     */
    public static final double AREA_RATIO_THRESHOLD = 0.05;
    /**
     * In radians, since it is compared with Vector3f.angle.
     */
    public static final double ANGLE_THRESHOLD = 1.0;
    /**
     * Multiplied by voxelSize squared to give the smallest area a new triangle may have.
     */
    public static final double TINY_TRIANGLE_FACTOR = 0.1;

    public TriangleData(int id) {
        this.id = id;
        triangles = new HashSet<Triangle>();
        // The comparator makes lookups depend on coordinate order, not Point3f.hashCode. Two
        // points are the same key only when x, y and z compare equal.
        vertices = new TreeMap<Point3f, Vertex>(new PointComparator());
    }

    public int getId() {
        return id;
    }

    public void addTriangle(Triangle tri) {
        triangles.add(tri);
    }

    public void removeTriangle(Triangle tri) {
        triangles.remove(tri);
    }

    public HashSet<Triangle> getTriangles() {
        return triangles;
    }

    public TreeMap<Point3f, Vertex> getVertices() {
        return vertices;
    }

    public boolean containsVertex(Point3f point) {
        return vertices.containsKey(point);
    }

    public Vertex getVertex(Point3f point) {
        return vertices.get(point);
    }

    public void addVertex(Point3f key, Vertex value) {
        vertices.put(key, value);
    }

    /**
     * Simplifies the mesh by removing vertices that lie close to their average plane or feature edge
     * and re-triangulating the resulting vertex loop.
     * @param errorThreshold maximum distance for a vertex to be removed
     */
    public void decimate(double errorThreshold, double featureAngle, double voxelSize, int iteration) {

        // The map is iterated directly, so vertices are collected in verticesToRemove and removed
        // after the loop.
        Collection<Vertex> values = vertices.values();
        Iterator<Vertex> it = values.iterator();
        Vector<Triangle> trianglesToAdd = new Vector<Triangle>();
        Vector<Vertex> verticesToRemove = new Vector<Vertex>();
        double distance;
        VertexLoop loop;
        int[] featureIndices = new int[2];
        Vector3f tempVec = new Vector3f();
        boolean validSplit;

        while (it.hasNext()) {
            Vertex vertex = it.next();
            // Packing must come first. orderTriangles and everything after it index
            // triangles[0..countTri) and expect no null holes.
            int count = vertex.packAndCountTriangles();
            if (count == 0) {
                verticesToRemove.add(vertex);
                continue;
            }
            vertex.orderTriangles();
            vertex.doFeatureCount(featureAngle);
            if (vertex.isSimple()) {
                distance = vertex.getFeatureDistance(featureAngle);
                if (distance < errorThreshold) {
                    loop = vertex.getVertexLoop();
                    // The vector is reused for every vertex, so triangles from an earlier rejected
                    // attempt are discarded here.
                    trianglesToAdd.clear();
                    validSplit = false;
                    if (vertex.isInteriorEdge()) {
                        vertex.getFeatureVertices(featureIndices, featureAngle);
                        validSplit = doDecimation(loop, trianglesToAdd, featureIndices[0], featureIndices[1]);
                    } else {
                        validSplit = doDecimation(loop, trianglesToAdd);

                    }
                    if (!validSplit) {
                        continue;
                    }
                    //minimum area allowed for a new triangle
                    double areaThreshold = voxelSize * voxelSize * TINY_TRIANGLE_FACTOR;
                    boolean tinyTriangleFound = false;
                    //calculate change in surface area
                    //calculate change in angle of plane normal
                    double newSurfaceArea = 0;
                    tempVec.z = 0;
                    tempVec.y = 0;
                    tempVec.x = 0;
                    Enumeration<Triangle> enNew = trianglesToAdd.elements();
                    while (enNew.hasMoreElements()) {
                        Triangle tri = enNew.nextElement();
                        //look for tiny triangles
                        double area = tri.getArea();
                        if (area < areaThreshold) {
                            tinyTriangleFound = true;
                            break;
                        }
                        Vector3f triVec = tri.getSurfaceNormal();
                        tempVec.x += triVec.x;
                        tempVec.y += triVec.y;
                        tempVec.z += triVec.z;
                        newSurfaceArea += tri.getArea();
                    }
                    // The normals are not unit length, so larger triangles pull the average harder
                    // before it is normalized.
                    tempVec.normalize();  //now we have the average normal of all the new triangles
                    // This is the area total stored by the last average-plane computation, which
                    // getVertexLoop triggered above if it had not run yet.
                    double oldSurfaceArea = vertex.getAreaOfTriangles();
                    // Old 10, new 10.4 gives 0.04, which passes. A shrinking area is negative and
                    // never fails this test.
                    double areaRatio = (newSurfaceArea - oldSurfaceArea) / oldSurfaceArea;
                    double angle = vertex.getAveragePlaneNormal().angle(tempVec);
                    if (areaRatio > AREA_RATIO_THRESHOLD
                            || angle > ANGLE_THRESHOLD
                            || tinyTriangleFound) {
                        continue;
                    }
                    //remove old triangles around the vertex
                    for (int ctr = 0; ctr < vertex.triangles.length; ctr++) {
                        if (vertex.triangles[ctr] != null) {
                            Triangle tri = vertex.triangles[ctr];
                            triangles.remove(tri);
                            tri.vert1.removeTriangle(tri);
                            tri.vert2.removeTriangle(tri);
                            tri.vert3.removeTriangle(tri);
                        }
                    }
                    verticesToRemove.add(vertex);
                    Enumeration<Triangle> en = trianglesToAdd.elements();
                    while (en.hasMoreElements()) {
                        Triangle tri = en.nextElement();
                        triangles.add(tri);
                        tri.vert1.addTriangle(tri);
                        tri.vert2.addTriangle(tri);
                        tri.vert3.addTriangle(tri);
                    }
                }
            }
        }
        // Removal happens here because deleting from the TreeMap while its values are iterated
        // would fail.
        Enumeration<Vertex> en = verticesToRemove.elements();
        while (en.hasMoreElements()) {
            Vertex vert = en.nextElement();
            vertices.remove(vert.point);
        }
    }

    /**
     *     Recursive Vertex loop splitting.
     * @param loop  VertexLoop object representing a loop of vertices
     * @param trianglesToAdd    a vector for holding the newly formed triangles
     * @return true if decimation on all sub loops is successful and a valid split is found
     */
    public static boolean doDecimation(VertexLoop loop, Vector<Triangle> trianglesToAdd) {
        // -1 for both indices selects the unconstrained split.
        return doDecimation(loop, trianglesToAdd, -1, -1);
    }

    /**
     *     Recursive Vertex loop splitting.
     * @param loop  VertexLoop object representing a loop of vertices
     * @param trianglesToAdd    a vector for holding the newly formed triangles
     * @param start an index from which to start a split
     * @param end   an index with which to end a split
     * @return true if decimation on all sub loops is successful and a valid split is found
     */
    public static boolean doDecimation(VertexLoop loop,
            Vector<Triangle> trianglesToAdd,
            int start, int end) {
        VertexLoop[] loops = null;
        //check if starting and ending points exist for feature edge loops
        if (start != -1 && end != -1) {
            // Feature vertices force the split line through the feature edge.
            loops = loop.split(start, end);
        } else {
            loops = loop.split();
        }
        boolean valid = true;
        if (loops != null) {
            // &= does not short-circuit, so both halves are processed and may add triangles even
            // when the other half fails.
            valid &= doDecimation(loops[0], trianglesToAdd);
            valid &= doDecimation(loops[1], trianglesToAdd);
        } else {
            //invalid split occurred
            if (loop.verts.length != 3) {
                valid = false;
            } else {
                //form new triangle
                Triangle tri = new Triangle(loop.verts[2], loop.verts[1], loop.verts[0]);
                trianglesToAdd.add(tri);
            }
        }
        return valid;
    }

    /**
     * Orders points by z, then y, then x. Only exact float equality counts as the same key, so 0.0
     * and −0.0 coincide.
     */
    class PointComparator implements Comparator<Point3f> {

        @Override
        public int compare(Point3f pointA, Point3f pointB) {
            float zDiff = pointA.z - pointB.z;
            if (zDiff < 0) {
                return -1;
            } else if (zDiff > 0) {
                return 1;
            }
            float yDiff = pointA.y - pointB.y;
            if (yDiff < 0) {
                return -1;
            } else if (yDiff > 0) {
                return 1;
            }
            float xDiff = pointA.x - pointB.x;
            if (xDiff < 0) {
                return -1;
            } else if (xDiff > 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object ob) {
            return ob instanceof PointComparator;
        }
    }

    public static void main(String argv[]) {
    }
}
