package edu.garsalio.ric.visualization.surface.io.formats;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 *  A generator for the vertex normals of a triangle surface
 */
public class NormalsGenerator {

	private final FloatBuffer points;
	private final IntBuffer indices;
	private final FloatBuffer normals;

	/**
	 *  Creates a NormalsGenerator
	 *
	 *@param  points   The surface points
	 *@param  indices  The surface indices
	 */
	public NormalsGenerator(FloatBuffer points, IntBuffer indices) {
		this.points = points;
		this.indices = indices;

		// One normal of three floats per point, so the result has the same xyz layout and length
		// as the points buffer.
		normals = Buffers.newDirectFloatBuffer(points.capacity());
	}

	/**
	 *  Generates the normals
	 *
	 *@return    A FloatBuffer of the normals
	 */
	public FloatBuffer generateNormals() {
		Point3f p1 = new Point3f();
		Point3f p2 = new Point3f();
		Point3f p3 = new Point3f();
		// Starts at zero and sums the face normals of every triangle that uses a vertex; the cross
		// product's length is twice the triangle's area, so larger triangles weigh more in the
		// average.
		float[] normalsArray = new float[points.capacity()];

		int numIndices = indices.capacity();
		for (int ctr = 0; ctr < numIndices; ctr += 3) {
			// A vertex index times 3 is the offset of its x in the flat xyz buffer, e.g. vertex 5
			// reads floats 15, 16 and 17.
			int index1 = indices.get(ctr) * 3;
			int index2 = indices.get(ctr + 1) * 3;
			int index3 = indices.get(ctr + 2) * 3;

			p1.x = points.get(index1);
			p1.y = points.get(index1 + 1);
			p1.z = points.get(index1 + 2);
			p2.x = points.get(index2);
			p2.y = points.get(index2 + 1);
			p2.z = points.get(index2 + 2);
			p3.x = points.get(index3);
			p3.y = points.get(index3 + 1);
			p3.z = points.get(index3 + 2);

			float Qx = p2.x - p1.x;
			float Qy = p2.y - p1.y;
			float Qz = p2.z - p1.z;

			float Px = p3.x - p1.x;
			float Py = p3.y - p1.y;
			float Pz = p3.z - p1.z;

			// Cross product P x Q with P = p3 - p1 and Q = p2 - p1, which is the negative of (p2 -
			// p1) x (p3 - p1).
			float normalX = Py * Qz - Pz * Qy;
			float normalY = Pz * Qx - Px * Qz;
			float normalZ = Px * Qy - Py * Qx;

			normalsArray[index1] += normalX;
			normalsArray[index1 + 1] += normalY;
			normalsArray[index1 + 2] += normalZ;
			normalsArray[index2] += normalX;
			normalsArray[index2 + 1] += normalY;
			normalsArray[index2 + 2] += normalZ;
			normalsArray[index3] += normalX;
			normalsArray[index3 + 1] += normalY;
			normalsArray[index3 + 2] += normalZ;
		}

		Vector3f normal = new Vector3f();
		int numNormalValues = normals.capacity();
		for (int ctr = 0; ctr < numNormalValues; ctr += 3) {
			normal.x = normalsArray[ctr];
			normal.y = normalsArray[ctr + 1];
			normal.z = normalsArray[ctr + 2];

			// Negating turns the sum into the (p2 - p1) x (p3 - p1) direction.
			normal.negate();
			// A vertex used by no triangle still sums to zero, and normalizing that zero-length
			// vector gives NaN components.
			normal.normalize();

			normalsArray[ctr] = normal.x;
			normalsArray[ctr + 1] = normal.y;
			normalsArray[ctr + 2] = normal.z;
		}

		// Cleared before the put and rewound after it, so the normals read from the start and a
		// second call fills the same buffer again.
		normals.clear();
		normals.put(normalsArray);
		normals.rewind();

		return normals;
	}
}
