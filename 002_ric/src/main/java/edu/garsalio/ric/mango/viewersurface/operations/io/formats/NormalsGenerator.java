package edu.garsalio.ric.mango.viewersurface.operations.io.formats;

import com.jogamp.common.nio.Buffers;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A simple class for generating vertex normals from a list of vertices and
 * indices. The lists of vertices are assumed to be represent a collection of
 * triangles.
 */
public class NormalsGenerator {
    private final IntBuffer indices;
    private final FloatBuffer normals;
    private final FloatBuffer points;
    
    /**
     * Provides a list of point coordinates (3 floats per point) and a list of
     * indices indicating the points of each triangle (3 indices per triangle).
     * 
     * @param points
     *            points representing all coordinates in the assumed mesh
     * @param indices
     *            the triangles to generate normals for
     */
    public NormalsGenerator(FloatBuffer points, IntBuffer indices) {
        this.points = points;
        this.indices = indices;
        // One normal of three floats per point, so normals use the same layout and offsets as
        // points. Capacity, not limit, sets the size.
        normals = Buffers.newDirectFloatBuffer(points.capacity());
    }
    
    /**
     * Generates and returns normal values for a mesh of triangles.
     * 
     * @return normal values for a mesh of triangles
     */
    public FloatBuffer generateNormals() {
        // initialize temporary variable to calculate the normals
        Point3f p1 = new Point3f(), p2 = new Point3f(), p3 = new Point3f();
        float[] normalsArray = new float[points.capacity()];
        int numIndices = indices.capacity();
        
        // calculate all normals
        for (int ctr = 0; ctr < numIndices; ctr += 3) {
            // Indices count points, not floats. Multiplying by 3 gives the offset of the point's
            // x, so index 4 reads floats 12, 13 and 14. Every index must be below
            // points.capacity() / 3.
            int index1 = indices.get(ctr) * 3;
            int index2 = indices.get(ctr + 1) * 3;
            int index3 = indices.get(ctr + 2) * 3;
            
            // points a, b, and c of a triangle
            p1.x = points.get(index1);
            p1.y = points.get(index1 + 1);
            p1.z = points.get(index1 + 2);
            
            p2.x = points.get(index2);
            p2.y = points.get(index2 + 1);
            p2.z = points.get(index2 + 2);
            
            p3.x = points.get(index3);
            p3.y = points.get(index3 + 1);
            p3.z = points.get(index3 + 2);
            
            // find the slopes between points q and p
            float qx = p2.x - p1.x;
            float qy = p2.y - p1.y;
            float qz = p2.z - p1.z;
            
            float px = p3.x - p1.x;
            float py = p3.y - p1.y;
            float pz = p3.z - p1.z;
            
            // cross product of q and p are the normal values
            float normalX = (py * qz) - (pz * qy);
            float normalY = (pz * qx) - (px * qz);
            float normalZ = (px * qy) - (py * qx);
            
            // add the normals for all three vertices in the triangle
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
        
        // normalize the normals
        Vector3f normal = new Vector3f();
        int numNormalValues = normals.capacity();
        
        for (int ctr = 0; ctr < numNormalValues; ctr += 3) {
            normal.x = normalsArray[ctr];
            normal.y = normalsArray[ctr + 1];
            normal.z = normalsArray[ctr + 2];
            // Undoes the reversed operand order of the cross product above.
            normal.negate();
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
