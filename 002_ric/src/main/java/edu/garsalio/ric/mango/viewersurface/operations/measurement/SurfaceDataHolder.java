/*
 * Walks the triangles of one part of a composite surface. It starts in buffer mode, where each
 * group of three entries in an index buffer points into a flat x,y,z points buffer, with optional
 * per-vertex normals laid out the same way. setTriangleData switches it for good to iterating a
 * TriangleData triangle set, merging new triangles by shared vertex point. Callers loop on
 * hasMoreTriangles before each getNextTriangle. The returned arrays are reused, so a caller must
 * copy values it wants to keep past the next call. reset restarts the walk in either mode.
 */
package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.viewersurface.core.CompositeSurface;
import edu.garsalio.ric.mango.viewersurface.core.Triangle;
import edu.garsalio.ric.mango.viewersurface.core.TriangleData;
import edu.garsalio.ric.mango.viewersurface.core.TriangleVertex;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class SurfaceDataHolder {
    /**
     * Taken from the index buffer's capacity; each triangle consumes three entries.
     */
    private final int numIndices;
    /**
     * Next entry to read in indicesBuffer; it advances by 3 per triangle and only matters in
     * buffer mode.
     */
    private int triangleIndex;

    /**
     * Set to null by setTriangleData, which is how the other methods tell which mode is active.
     */
    private FloatBuffer pointsBuffer;
    private final IntBuffer indicesBuffer;
    private Iterator<Triangle> iterator;
    private FloatBuffer normalsBuffer;

    private final Point3f triangle[];
    private final Point3d triangleDouble[];

    /**
     * Allocated only when normals are requested; otherwise getNormals returns null.
     */
    private Vector3f[] triangleNormals;

    private TriangleData triData;

    private final boolean normals;

    public SurfaceDataHolder(CompositeSurface surface, int ctrPart) {
        this(surface, ctrPart, false);
    }

    public SurfaceDataHolder(CompositeSurface surface, int ctrPart, boolean useNormals) {
        this.normals = useNormals;
        // rewind resets the buffer position, although the reads below use absolute indices.
        this.pointsBuffer = surface.getPointsBuffer(ctrPart).rewind();

        this.indicesBuffer = surface.getIndicesBuffer(ctrPart).rewind();
        this.numIndices = indicesBuffer.capacity();

        this.triangle = new Point3f[3];
        triangle[0] = new Point3f();
        triangle[1] = new Point3f();
        triangle[2] = new Point3f();

        this.triangleDouble = new Point3d[3];
        triangleDouble[0] = new Point3d();
        triangleDouble[1] = new Point3d();
        triangleDouble[2] = new Point3d();

        if (useNormals) {
            normalsBuffer = surface.getNormalsBuffer(ctrPart).rewind();

            this.triangleNormals = new Vector3f[3];
            triangleNormals[0] = new Vector3f();
            triangleNormals[1] = new Vector3f();
            triangleNormals[2] = new Vector3f();
        }

    }

    /**
     * Each index names a vertex, and the vertex's coordinates start at three times that value. An
     * index of 4 gives offset 12, so x, y and z come from entries 12, 13 and 14. Normals are read
     * from the same offsets, and the same three Point3f objects are overwritten on every call.
     */
    public Point3f[] getNextTriangle() {
        if (pointsBuffer != null) {
            // Get the indices for the triangle vertices
            int vertIndex1 = 3 * indicesBuffer.get(triangleIndex++);
            triangle[0].x = pointsBuffer.get(vertIndex1);
            triangle[0].y = pointsBuffer.get(vertIndex1 + 1);
            triangle[0].z = pointsBuffer.get(vertIndex1 + 2);

            int vertIndex2 = 3 * indicesBuffer.get(triangleIndex++);
            triangle[1].x = pointsBuffer.get(vertIndex2);
            triangle[1].y = pointsBuffer.get(vertIndex2 + 1);
            triangle[1].z = pointsBuffer.get(vertIndex2 + 2);

            int vertIndex3 = 3 * indicesBuffer.get(triangleIndex++);
            triangle[2].x = pointsBuffer.get(vertIndex3);
            triangle[2].y = pointsBuffer.get(vertIndex3 + 1);
            triangle[2].z = pointsBuffer.get(vertIndex3 + 2);
            
            if (normals) {
            triangleNormals[0].x = normalsBuffer.get(vertIndex1);
            triangleNormals[0].y = normalsBuffer.get(vertIndex1 + 1);
            triangleNormals[0].z = normalsBuffer.get(vertIndex1 + 2);

            triangleNormals[1].x = normalsBuffer.get(vertIndex2);
            triangleNormals[1].y = normalsBuffer.get(vertIndex2 + 1);
            triangleNormals[1].z = normalsBuffer.get(vertIndex2 + 2);

            triangleNormals[2].x = normalsBuffer.get(vertIndex3);
            triangleNormals[2].y = normalsBuffer.get(vertIndex3 + 1);
            triangleNormals[2].z = normalsBuffer.get(vertIndex3 + 2);
            }
        }
        else {
            // Iterator mode copies only the vertex positions; the normals are not updated here.
            Triangle tri = iterator.next();
            triangle[0].x = tri.vert1.point.x;
            triangle[0].y = tri.vert1.point.y;
            triangle[0].z = tri.vert1.point.z;
            
            triangle[1].x = tri.vert2.point.x;
            triangle[1].y = tri.vert2.point.y;
            triangle[1].z = tri.vert2.point.z;

            triangle[2].x = tri.vert3.point.x;
            triangle[2].y = tri.vert3.point.y;
            triangle[2].z = tri.vert3.point.z;
        }
        return triangle;
    }

    /**
     * Widens the same triangle into a reused Point3d array; this call itself advances to the next
     * triangle.
     */
    public Point3d[] getNextTriangleDouble() {
        getNextTriangle();
        for (int ctr = 0; ctr < 3; ctr++) {
            triangleDouble[ctr].set(triangle[ctr]);
        }
        return triangleDouble;
    }

    public Vector3f[] getNormals() {
        return this.triangleNormals;
    }

    public TriangleData getTriangleData() {
        return this.triData;
    }

    public boolean hasMoreTriangles() {
        if (pointsBuffer != null) {
            // With a numIndices of 9, this is true for the index values 0, 3 and 6, so it yields
            // three triangles.
            return triangleIndex < numIndices;
        }
        else {
            return iterator.hasNext();
        }
    }

    /**
     * On the first call it simply adopts the given data. On later calls it adds each new triangle
     * to the existing data, reusing any vertex whose point is already present, so triangles that
     * touch share vertex objects. Each rebuilt triangle is registered both in the set and on its
     * three vertices.
     */
    public void setTriangleData(TriangleData triDataNew) {
        this.pointsBuffer = null;
        if (triData != null) {
            // Merge the new triangles into the existing triangle data, reusing shared vertices
            Set<Triangle> triangles = triDataNew.getTriangles();
            Iterator<Triangle> it = triangles.iterator();
            while (it.hasNext()) {
                Triangle tri = it.next();

                Point3f tempPoint = tri.vert1.point;
                TriangleVertex vert1 = null;
                if (triData.containsVertex(tempPoint)) {
                    vert1 = triData.getVertex(tempPoint);
                }
                else {
                    vert1 = new TriangleVertex(tempPoint);
                    triData.addVertex(vert1.point, vert1);
                }

                tempPoint = tri.vert2.point;
                TriangleVertex vert2 = null;
                if (triData.containsVertex(tempPoint)) {
                    vert2 = triData.getVertex(tempPoint);
                }
                else {
                    vert2 = new TriangleVertex(new Point3f(tempPoint));
                    triData.addVertex(vert2.point, vert2);
                }

                tempPoint = tri.vert3.point;
                TriangleVertex vert3 = null;
                if (triData.containsVertex(tempPoint)) {
                    vert3 = triData.getVertex(tempPoint);
                }
                else {
                    vert3 = new TriangleVertex(new Point3f(tempPoint));
                    triData.addVertex(vert3.point, vert3);
                }

                Triangle tris = new Triangle(vert1, vert2, vert3);
                triData.addTriangle(tris);
                vert1.addTriangle(tris);
                vert2.addTriangle(tris);
                vert3.addTriangle(tris);
            }
        }
        else {
            this.triData = triDataNew;
        }
        // The iterator is rebuilt over the whole merged set, so triangles added earlier are walked
        // again from the start.
        this.iterator = triData.getTriangles().iterator();
    }

    /**
     * Restarts the walk: in buffer mode by zeroing the index, in iterator mode with a fresh
     * iterator over the current triangle set.
     */
    protected void reset() {
        if (pointsBuffer != null) {
            triangleIndex = 0;
        }
        else {
            iterator = this.triData.getTriangles().iterator();
        }
    }
}
