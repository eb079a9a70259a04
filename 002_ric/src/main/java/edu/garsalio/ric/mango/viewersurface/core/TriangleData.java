/*
 * Holds one triangle mesh: vertices keyed by point in a TreeMap ordered by PointComparator, and
 * triangles in a TreeSet ordered by centroid. merge rebuilds another mesh's triangles over this
 * mesh's vertices and creates any that are missing, so a point present in both meshes becomes a
 * single vertex. decimate walks the vertices and replaces a qualifying vertex's triangle fan with
 * a retriangulation of the loop of vertices around it; removed vertices are dropped from the map
 * only after the walk. The single-entry accessors are synchronized, but decimate, clear and the
 * collection getters are not.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class TriangleData
{
    private TreeMap<Point3f, TriangleVertex> vertices;
    private TreeSet<Triangle> triangles;
    private final int id;
    
    /**
     * Upper bound, in radians as returned by Vector3f.angle, on how far the new triangles'
     * combined normal may turn away from the old fan's average plane normal.
     */
    public static final double ANGLE_THRESHOLD = 1.0;
    /**
     * Largest allowed relative growth in surface area: an old fan of area 10 may be replaced by
     * new triangles totalling at most 10.5.
     */
    public static final double AREA_RATIO_THRESHOLD = .05;
    /**
     * Scales the squared voxel size into the smallest area a new triangle may have; a voxel size
     * of 2 gives 0.4.
     */
    public static final double TINY_TRIANGLE_FACTOR = .1;
    
    /**
     * Passing -1 for both indices lets the loop choose its own split.
     */
    private static boolean doDecimation(TriangleVertexLoop loop, Vector<Triangle> trianglesToAdd)
    {
        return doDecimation(loop, trianglesToAdd, -1, -1);
    }

    /**
     * Splits recursively until a piece cannot be split further; each such piece must have exactly
     * three vertices and is added with its vertex order reversed. Only the first split uses the
     * given indices. One bad piece makes the result false even though triangles from other pieces
     * were already added, so callers clear trianglesToAdd before each attempt.
     */
    private static boolean doDecimation(TriangleVertexLoop loop, Vector<Triangle> trianglesToAdd, int start, 
            int end)
    {
        TriangleVertexLoop[] loops = null;
        if(start != -1 && end != -1) loops = loop.split(start, end);
        else loops = loop.split();
        boolean valid = true;
        if(loops != null)
        {
            valid &= doDecimation(loops[0], trianglesToAdd);
            valid &= doDecimation(loops[1], trianglesToAdd);
        }
        else
        {
            if(loop.verts.length != 3) valid = false;
            else
            {
                Triangle tri = new Triangle(loop.verts[2], loop.verts[1], loop.verts[0]);
                trianglesToAdd.add(tri);
            }
        }
        return valid;
    }

    public TriangleData(int id)
    {
        this.id = id;
        triangles = new TreeSet<Triangle>();
        vertices = new TreeMap<Point3f, TriangleVertex>(new PointComparator());
    }

    public synchronized boolean addTriangle(Triangle tri)
    {
        return triangles.add(tri);
    }
    
    public synchronized void addVertex(Point3f key, TriangleVertex value)
    {
        vertices.put(key, value);
    }
    
    /**
     * Drops both collections, so any later call that touches them throws NullPointerException.
     */
    public void clear()
    {
        triangles.clear();
        triangles = null;
        vertices.clear();
        vertices = null;
    }

    public synchronized boolean containsVertex(Point3f point)
    {
        return vertices.containsKey(point);
    }

    public void decimate(double errorThresholdVal, double featureAngle, double voxelSize, 
            int iteration)
    {
        double errorThreshold = errorThresholdVal;
        // The threshold grows by half its base value per iteration: a base of 1.0 at iteration 2
        // becomes 1.0 + 2 * 0.5 = 2.0.
        errorThreshold += iteration * (errorThreshold * .5);
        Collection<TriangleVertex> values = vertices.values();
        Iterator<TriangleVertex> it = values.iterator();
        Vector<Triangle> trianglesToAdd = new Vector<Triangle>();
        // Vertices are collected here and removed after the loop, because removing entries from
        // the map while iterating its values view would break the iterator.
        Vector<TriangleVertex> verticesToRemove = new Vector<TriangleVertex>();
        int[] featureIndices = new int[2];
        Vector3f tempVec = new Vector3f();
        while(it.hasNext())
        {
            TriangleVertex vertex = it.next();
            if(vertex.isNearOctantEdge()) continue;
            int count = vertex.packAndCountTriangles();
            // A vertex with no triangles left is dropped without any further checks.
            if(count == 0)
            {
                verticesToRemove.add(vertex);
                continue;
            }
            vertex.orderTriangles();
            vertex.doFeatureCount(featureAngle);
            if(!vertex.isSimple()) continue;
            double distance = vertex.getFeatureDistance(featureAngle);
            if(distance < errorThreshold)
            {
                TriangleVertexLoop loop = vertex.getVertexLoop();
                boolean validSplit = true;
                trianglesToAdd.clear();
                // A vertex on an interior edge has its loop split first between the two feature
                // vertices found at featureAngle; for other vertices the loop chooses where to
                // split.
                if(vertex.isInteriorEdge())
                {
                    vertex.getFeatureVertices(featureIndices, featureAngle);
                    validSplit = doDecimation(loop, trianglesToAdd, featureIndices[0], 
                            featureIndices[1]);
                }
                else validSplit = doDecimation(loop,  trianglesToAdd);
                if(!validSplit) continue;
                double areaThreshold = voxelSize * voxelSize * TINY_TRIANGLE_FACTOR;
                boolean tinyTriangleFound = false;
                double newSurfaceArea = 0.0;
                // tempVec sums the new triangles' unnormalized normals, so larger triangles carry
                // more weight in the combined direction.
                tempVec.z = tempVec.y = tempVec.x = 0.0f;
                Enumeration<Triangle> enNew = trianglesToAdd.elements();
                while(enNew.hasMoreElements()) 
                {
                    Triangle tri = enNew.nextElement();
                    double area = tri.getArea();
                    if(area < areaThreshold)
                    {
                        tinyTriangleFound = true;
                        break;
                    }
                    Vector3f triVec = tri.getSurfaceNormal();
                    tempVec.x += triVec.x;
                    tempVec.y += triVec.y;
                    tempVec.z += triVec.z;
                    newSurfaceArea += tri.getArea();
                }
                tempVec.normalize();
                double oldSurfaceArea = vertex.getAreaOfTriangles();
                // Relative change in area: with an old area of 10, a new area of 10.4 gives 0.04
                // and passes, while 10.6 gives 0.06 and is rejected; any shrinkage passes this
                // test.
                double areaRatio = (newSurfaceArea - oldSurfaceArea) / oldSurfaceArea;
                double angle = vertex.getAveragePlaneNormal().angle(tempVec);
                // Nothing in the mesh has been changed yet, so a failed test leaves the original
                // fan as it was.
                if(areaRatio > AREA_RATIO_THRESHOLD || angle > ANGLE_THRESHOLD ||
                        tinyTriangleFound) continue;
                // Old triangles are detached from the set and from every vertex that references
                // them before the new ones are linked in; null entries in the vertex's triangles
                // are skipped.
                for(Triangle tri:vertex.triangles)
                {
                    if(tri != null) 
                    {
                        triangles.remove(tri);
                        tri.vert1.removeTriangle(tri);
                        tri.vert2.removeTriangle(tri);
                        tri.vert3.removeTriangle(tri);
                    }
                }
                verticesToRemove.add(vertex);
                Enumeration<Triangle> en = trianglesToAdd.elements();
                while(en.hasMoreElements()) 
                {
                    Triangle tri = en.nextElement();
                    triangles.add(tri);
                    tri.vert1.addTriangle(tri);
                    tri.vert2.addTriangle(tri);
                    tri.vert3.addTriangle(tri);
                }
            }
        }
        Enumeration<TriangleVertex> en = verticesToRemove.elements();
        while(en.hasMoreElements()) 
        {
            TriangleVertex vert = en.nextElement();
            vertices.remove(vert.point);
        }
    }
    
    public int getId()
    {
        return id;
    }
    
    /**
     * Returns the live set, not a copy, so changes made by callers alter this mesh.
     */
    public Set<Triangle> getTriangles()
    {
        return triangles;
    }
    
    public synchronized TriangleVertex getVertex(Point3f point)
    {
        return vertices.get(point);
    }
    
    /**
     * Returns the live map itself, not a copy.
     */
    public TreeMap<Point3f, TriangleVertex> getVertices()
    {
        return vertices;
    }

    /**
     * Each incoming triangle is rebuilt from this mesh's vertices, looked up by point, so a point
     * already present is reused rather than duplicated. The new triangle is registered both in the
     * set and on its three vertices. A null argument does nothing.
     */
    public void merge(TriangleData triDataNew)
    {
        if(triDataNew != null)
        {
            //get a set of triangles for the new triangle data
            Set<Triangle> triangles = triDataNew.getTriangles();
            //iterate through triangles
            Iterator<Triangle> it = triangles.iterator();
            while (it.hasNext()) {
                //get the current triangle
                Triangle tri = it.next();
                
                //check to see if the original array contains this triangle's first vertex
                Point3f tempPoint = tri.vert1.point;
                TriangleVertex vert1 = null;
                //if so, get that vertex
                if(this.containsVertex(tempPoint)) vert1 = this.getVertex(tempPoint);
                //otherwise, create a new vertex
                else
                {
                    vert1 = new TriangleVertex(tempPoint);
                    this.addVertex(vert1.point, vert1);
                }

                //now check for second vertex
                tempPoint = tri.vert2.point;
                TriangleVertex vert2 = null;
                if(this.containsVertex(tempPoint)) vert2 = this.getVertex(tempPoint);
                else
                {
                    vert2 = new TriangleVertex(new Point3f(tempPoint));
                    this.addVertex(vert2.point, vert2);
                }

                //now check for third vertex
                tempPoint = tri.vert3.point;
                TriangleVertex vert3 = null;
                if(this.containsVertex(tempPoint)) vert3 = this.getVertex(tempPoint);
                else
                {
                    vert3 = new TriangleVertex(new Point3f(tempPoint));
                    this.addVertex(vert3.point, vert3);
                }
                Triangle tris = new Triangle(vert1, vert2, vert3);
                this.addTriangle(tris);
                vert1.addTriangle(tris);
                vert2.addTriangle(tris);
                vert3.addTriangle(tris);
            }
        }
    }
}
