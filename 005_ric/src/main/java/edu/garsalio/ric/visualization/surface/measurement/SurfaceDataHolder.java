/*
 * Yields a surface part's triangles one at a time, either from its point and index buffers or,
 * once setTriangleData is called, from a TriangleData set. The constructor rewinds the part's
 * buffers and starts in buffer mode; setTriangleData clears pointsBuffer, and every later call
 * checks that field to choose triangle-data mode. Callers loop on hasMoreTriangles and
 * getNextTriangle, and reset restarts the loop in either mode. Returned arrays are reused, so each
 * call overwrites the previous triangle.
 */
package edu.garsalio.ric.visualization.surface.measurement;

import edu.garsalio.ric.visualization.surface.primitives.CompositeSurface;
import edu.garsalio.ric.visualization.surface.primitives.Triangle;
import edu.garsalio.ric.visualization.surface.primitives.TriangleData;
import edu.garsalio.ric.visualization.surface.primitives.Vertex;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/*
 * Provides an abstracted interface to triangle iteration
 * 
 * Provides a constant memory usage when using buffer for iteration (though not when using triangle data)
 * 
 */
public class SurfaceDataHolder {

	// This class allows the access to both buffers and triangles

	// Values for when using buffers
	private final IntBuffer indicesBuffer;
	/**
	 * Non-null means buffer mode; setTriangleData nulls it, which switches every method to the
	 * triangle iterator from then on.
	 */
	private FloatBuffer pointsBuffer;
	private FloatBuffer normalsBuffer;

	// Values for when using triangle data
	private TriangleData triData;

	// Values shared among both
	private final Point3f[] triangle;
	private final Point3d[] triangleDouble;
	/**
	 * Allocated only when normals are requested, and filled only in buffer mode.
	 */
	private Vector3f[] triangleNormals;
	private Iterator<Triangle> iterator;
	/**
	 * Read position in indicesBuffer, advanced by three per triangle.
	 */
	private int triangleIndex;
	/**
	 * Taken from the index buffer's capacity rather than its limit, so every slot up to capacity
	 * is read as an index.
	 */
	private final int numIndices;
	private final boolean normals;

	public SurfaceDataHolder(CompositeSurface surface, int ctrPart) {
		this(surface, ctrPart, false);
	}

	public SurfaceDataHolder(CompositeSurface surface, int ctrPart, boolean useNormals) {
		normals = useNormals;
		pointsBuffer = surface.getPointsBuffer(ctrPart).rewind();
		indicesBuffer = surface.getIndicesBuffer(ctrPart).rewind();
		numIndices = indicesBuffer.capacity();

		triangle = new Point3f[3];
		triangle[0] = new Point3f();
		triangle[1] = new Point3f();
		triangle[2] = new Point3f();

		triangleDouble = new Point3d[3];
		triangleDouble[0] = new Point3d();
		triangleDouble[1] = new Point3d();
		triangleDouble[2] = new Point3d();

		if (useNormals) {
			normalsBuffer = surface.getNormalsBuffer(ctrPart).rewind();
			triangleNormals = new Vector3f[3];
			triangleNormals[0] = new Vector3f();
			triangleNormals[1] = new Vector3f();
			triangleNormals[2] = new Vector3f();
		}
	}

	/**
	 * Adopts the first set as it is. A later set is merged in: each corner is looked up by point,
	 * so triangles that share a corner share one Vertex, and each new triangle is linked to its
	 * three vertices. Either way, iteration restarts over the whole resulting set.
	 */
	public void setTriangleData(TriangleData triDataNew) {
		pointsBuffer = null;
		if (triData != null) {
			Set<Triangle> triangles = triDataNew.getTriangles();

			Iterator<Triangle> it = triangles.iterator();
			while (it.hasNext()) {
				Triangle tri = it.next();
				Point3f tempPoint = tri.vert1.point;

				Vertex vert1 = null;
				if (triData.containsVertex(tempPoint)) {
					vert1 = triData.getVertex(tempPoint);
				} else {
					vert1 = new Vertex(tempPoint);
					triData.addVertex(vert1.point, vert1);
				}

				tempPoint = tri.vert2.point;
				Vertex vert2 = null;
				if (triData.containsVertex(tempPoint)) {
					vert2 = triData.getVertex(tempPoint);
				} else {
					vert2 = new Vertex(new Point3f(tempPoint));
					triData.addVertex(vert2.point, vert2);
				}

				tempPoint = tri.vert3.point;
				Vertex vert3 = null;
				if (triData.containsVertex(tempPoint)) {
					vert3 = triData.getVertex(tempPoint);
				} else {
					vert3 = new Vertex(new Point3f(tempPoint));
					triData.addVertex(vert3.point, vert3);
				}

				Triangle tris = new Triangle(vert1, vert2, vert3);
				triData.addTriangle(tris);
				vert1.addTriangle(tris);
				vert2.addTriangle(tris);
				vert3.addTriangle(tris);
			}
		} else {
			triData = triDataNew;
		}

		iterator = triData.getTriangles().iterator();
	}

	public TriangleData getTriangleData() {
		return triData;
	}

	/**
	 * Fills the float triangle, then widens it into the reused double array.
	 */
	public Point3d[] getNextTriangleDouble() {
		getNextTriangle();
		for (int ctr = 0; ctr < 3; ctr++) {
			triangleDouble[ctr].set(triangle[ctr]);
		}
		return triangleDouble;
	}

	/**
	 * Callers must check hasMoreTriangles first. In buffer mode each index names a vertex whose x,
	 * y and z sit in three consecutive floats; e.g. index 5 reads floats 15, 16 and 17. Normals
	 * are read at the same offsets.
	 */
	public Point3f[] getNextTriangle() {
		if (pointsBuffer != null) {
			int vertIndex1 = indicesBuffer.get(triangleIndex++) * 3;
			triangle[0].x = pointsBuffer.get(vertIndex1);
			triangle[0].y = pointsBuffer.get(vertIndex1 + 1);
			triangle[0].z = pointsBuffer.get(vertIndex1 + 2);

			int vertIndex2 = indicesBuffer.get(triangleIndex++) * 3;
			triangle[1].x = pointsBuffer.get(vertIndex2);
			triangle[1].y = pointsBuffer.get(vertIndex2 + 1);
			triangle[1].z = pointsBuffer.get(vertIndex2 + 2);

			int vertIndex3 = indicesBuffer.get(triangleIndex++) * 3;
			triangle[2].x = pointsBuffer.get(vertIndex3);
			triangle[2].y = pointsBuffer.get(vertIndex3 + 1);
			triangle[2].z = pointsBuffer.get(vertIndex3 + 2);

			if(normals) {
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
		} else {
			// Copies coordinates rather than returning the vertex points, so writes into the
			// returned array leave the TriangleData unchanged.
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
	 * Null unless normals were requested; holds the normals of the last buffer-mode triangle.
	 */
	public Vector3f[] getNormals() {
		return triangleNormals;
	}

	public boolean hasMoreTriangles() {
		if (pointsBuffer != null) {
			return triangleIndex < numIndices;
		} else {
			return iterator.hasNext();
		}
	}

	/**
	 * Buffer mode rewinds the index counter; triangle mode takes a fresh iterator over the current
	 * set.
	 */
	public void reset() {
		if (pointsBuffer != null) {
			triangleIndex = 0;
		} else {
			iterator = triData.getTriangles().iterator();
		}
	}
}
