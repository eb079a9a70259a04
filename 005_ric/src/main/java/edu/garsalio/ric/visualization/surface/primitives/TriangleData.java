package edu.garsalio.ric.visualization.surface.primitives;

import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Stores triangle and vertex data, used in merging and decimating surfaces.
 */
public class TriangleData {

	/**
	 * Store triangle data in a TreeSet.
	 */
	private TreeSet<Triangle> triangles;

	/**
	 * Store vertex data in a TreeMap.
	 */
	private TreeMap<Point3f, Vertex> vertices;

	/** ID for this data. */
	private final int id;

	/**
	 * Constant defining maximum relative increase of new triangle area over
	 * old triangle area allowed in vertex decimation.
	 */
	public static final double AREA_RATIO_THRESHOLD = 0.05;

	/** Constant defining maximum angle between old and new surface normals. */
	public static final double ANGLE_THRESHOLD = 1.0;

	/**
	 * Factor used for deciding whether a triangle has an area which is too
	 * small.
	 */
	public static final double TINY_TRIANGLE_FACTOR = 0.1;

	/**
	 * Construct an instance of this class with specific ID number.
	 * 
	 * @param id
	 *            ID of this instance.
	 */
	public TriangleData(int id) {
		this.id = id;

		// Triangles are ordered and de-duplicated by Triangle's own ordering, so adding one that
		// compares equal to a stored triangle returns false and changes nothing.
		triangles = new TreeSet<Triangle>();

		// Vertices are keyed by exact coordinates through PointComparator, so two points share a
		// vertex only when all three floats compare equal.
		vertices = new TreeMap<Point3f, Vertex>(new PointComparator());
	}

	/**
	 * Clear all data contained in this instance.
	 */
	public void clear() {
		triangles.clear();
		// Both collections are set to null, so this instance cannot be used after clear except for
		// getId.
		triangles = null;

		vertices.clear();
		vertices = null;
	}

	/**
	 * Return ID of this instance.
	 * 
	 * @return ID of this instance.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Add a triangle to this instance's triangle list.
	 * 
	 * @param tri
	 *            Triangle to be added.
	 */
	public synchronized boolean addTriangle(Triangle tri) {
		return triangles.add(tri);
	}

	/**
	 * Remove a triangle from this instance's triangle list.
	 * 
	 * @param tri
	 *            Triangle to remove.
	 */
	public void removeTriangle(Triangle tri) {
		triangles.remove(tri);
	}

	/**
	 * Return list of triangles contained in this instance.
	 * 
	 * @return List of triangles contained in this instance.
	 */
	public Set<Triangle> getTriangles() {
		return triangles;
	}

	/**
	 * Return a map of vertices contained in this instance.
	 * 
	 * @return Map of vertices contained in this instance.
	 */
	public TreeMap<Point3f, Vertex> getVertices() {
		return vertices;
	}

	/**
	 * Check to see if a specific vertex is contained in this instance.
	 * 
	 * @param point
	 *            Point specifying vertex to be checked.
	 * @return True if this instance's vertex list contains point, false
	 *         otherwise.
	 */
	public synchronized boolean containsVertex(Point3f point) {
		return vertices.containsKey(point);
	}

	/**
	 * Return vertex specified by point from set of vertices.
	 * 
	 * @param point
	 *            Point specifying vertex to be returned.
	 * @return Vertex specified by point, or null if point is invalid.
	 */
	public synchronized Vertex getVertex(Point3f point) {
		return vertices.get(point);
	}

	/**
	 * Add a vertex to this instance's vertex list.
	 * 
	 * @param key
	 *            Point of the vertex, serves as key for storing vertex.
	 * @param value
	 *            Vertex to be added.
	 */
	public synchronized void addVertex(Point3f key, Vertex value) {
		vertices.put(key, value);
	}

	/**
	 * Decimate list of vertices, then list of triangles, contained in this
	 * instance based on input parameters.
	 * 
	 * @param errorThreshold
	 *            Maximum distance between vertex and average plane or feature
	 *            edge.
	 * @param featureAngle
	 *            Minimum angle between the normals of two neighbouring
	 *            triangles for their shared edge to be a feature edge.
	 * @param voxelSize
	 *            Size of smallest octree gridcell.
	 * @param iteration
	 *            Iteration count, raises the error threshold.
	 */
	public void decimate(double errorThreshold, double featureAngle,
			double voxelSize, int iteration) {
		// for each vertex not near an octant edge, check its distance to the
		// average plane or feature edge; if the retriangulated loop passes the
		// area, angle and tiny triangle checks, replace its triangles and
		// remove the vertex
		errorThreshold = errorThreshold + (iteration * (errorThreshold * 0.5));

		// The threshold grows by half its base value per iteration: base 0.2 at iteration 2 gives
		// 0.2 + 2 * 0.1 = 0.4.
		Collection<Vertex> values = vertices.values();
		Iterator<Vertex> it = values.iterator();
		Vertex vertex, vert;
		Vector<Triangle> trianglesToAdd = new Vector<Triangle>();
		// Vertices are only collected here and leave the map after the loop, because removing from
		// a TreeMap while iterating its values view makes the iterator throw
		// ConcurrentModificationException.
		Vector<Vertex> verticesToRemove = new Vector<Vertex>();
		Enumeration<Vertex> en;
		Enumeration<Triangle> en2;
		int[] featureIndices = new int[2];
		Vector3f vec1;
		double distance, areaCurrent, areaRatio, angle, areaOfAddedTriangles,
				areaOfCurrentTriangles;

		vec1 = new Vector3f();

		while (it.hasNext()) {
			vertex = it.next();

			// do not decimate vertices near octree edges
			if (vertex.isNearOctantEdge()) {
				continue;
			}

			// pack all triangles, and then count them
			int count = vertex.packAndCountTriangles();
			// Packing closes the null holes left by removed triangles so that slots 0 to count - 1
			// hold them, which the ordering, feature count and vertex loop rely on. A vertex with
			// no triangles left is dropped without further checks.
			if (count == 0) {
				verticesToRemove.add(vertex);
				continue;
			}

			// order triangles for this vertex
			vertex.orderTriangles();

			// count number of shared feature edges
			vertex.doFeatureCount(featureAngle);

			// skip vertex if not simple vertex
			if (!vertex.isSimple()) {
				continue;
			}

			// decide if we should continue decimation based on new average
			// plane threshold distance parameter
			distance = vertex.getFeatureDistance(featureAngle);
			// The feature count above must run first, because the distance uses it to choose
			// between feature edge and average plane. The distance is computed once per vertex and
			// cached, so later iterations reuse it.
			if (distance < errorThreshold) {

				// get list of vertices associated with this vertex
				VertexLoop loop = vertex.getVertexLoop();

				// decimate the vertex loop; for interior edge vertices, split
				// along the two feature edges
				trianglesToAdd.clear();

				// The clear above discards triangles left by an earlier vertex, since doDecimation
				// may leave a partial list when it returns false.
				boolean validSplit;
				if (vertex.isInteriorEdge()) {
					// With edgeCount 2 both indices are set, so the split is forced at the two
					// feature edges instead of the loop choosing one.
					vertex.getFeatureVertices(featureIndices, featureAngle);
					validSplit = doDecimation(loop, trianglesToAdd,
							featureIndices[0], featureIndices[1]);
				} else {
					validSplit = doDecimation(loop, trianglesToAdd);
				}

				// do not remove vertex if loop could not be validly split into
				// triangles
				if (!validSplit) {
					continue;
				}

				// check to see if ratio of areas exceeds threshold
				// check to see if current surface normal and average plane
				// normal are within threshold angle
				// check to see if any tiny triangles are generated
				boolean tinyTriangleFound = false;
				// calculate min for area of newly created triangles
				double areaThresholdForTriangles = (voxelSize * voxelSize)
						* TINY_TRIANGLE_FACTOR;

				// get cumulative area of new triangles and surface normal
				areaOfAddedTriangles = 0;
				// The normal accumulator is shared across vertices and must be zeroed for each
				// one. The minimum new triangle area is voxelSize squared times the factor:
				// voxelSize 2 gives 2 * 2 * 0.1 = 0.4.
				vec1.z = 0;
				vec1.y = 0;
				vec1.x = 0;
				en2 = trianglesToAdd.elements();
				while (en2.hasMoreElements()) {
					Triangle tri = en2.nextElement();

					// check to see if a tiny triangle is made
					areaCurrent = tri.getArea();
					// Breaking early leaves the summed normal partial, which does not matter
					// because tinyTriangleFound rejects the vertex anyway.
					if (areaCurrent < areaThresholdForTriangles) {
						tinyTriangleFound = true;
						break;
					}

					Vector3f triVec = tri.getSurfaceNormal();

					vec1.x += triVec.x;
					vec1.y += triVec.y;
					vec1.z += triVec.z;

					areaOfAddedTriangles += tri.getArea();
				}
				// Vector3f.angle does not depend on vector length, so comparing against the
				// unnormalized average plane normal still gives the true angle.
				vec1.normalize();

				// get cumulative area of old triangles
				areaOfCurrentTriangles = vertex.getAreaOfTriangles();

				// get ratio of areas and angle between normals to
				// check against threshold
				areaRatio = (areaOfAddedTriangles - areaOfCurrentTriangles)
						/ areaOfCurrentTriangles;
				// The old area is the total stored by the vertex's last average plane calculation.
				// Only growth is limited: old 10 and new 10.4 gives 0.04 and passes, 10.6 gives
				// 0.06 and fails; any shrink gives a negative ratio.
				angle = vertex.getAveragePlaneNormal().angle(vec1);
				// The angle is in radians, so 1.0 allows about 57 degrees.
				if (areaRatio > AREA_RATIO_THRESHOLD
						|| angle > ANGLE_THRESHOLD || tinyTriangleFound) {
					continue;
				}

				// remove reference to current vertex in any associated
				// triangles and remove associated triangles
				for (int ctr = 0; ctr < vertex.triangles.length; ctr++) {
					// The whole array is scanned because removals leave null holes. Each old
					// triangle is detached from all three of its vertices, including this one, so
					// no neighbour keeps a reference to it; the neighbours' holes close when they
					// are packed.
					if (vertex.triangles[ctr] != null) {
						Triangle tri = vertex.triangles[ctr];
						triangles.remove(tri);

						tri.vert1.removeTriangle(tri);
						tri.vert2.removeTriangle(tri);
						tri.vert3.removeTriangle(tri);
					}
				}

				verticesToRemove.add(vertex);

				// associate new triangles with their vertices
				// and add to triangle data list
				en2 = trianglesToAdd.elements();
				while (en2.hasMoreElements()) {
					Triangle tri = en2.nextElement();

					triangles.add(tri);

					// Vertex.addTriangle appends at countTri, so new triangles go after any holes
					// in the neighbours' arrays.
					tri.vert1.addTriangle(tri);
					tri.vert2.addTriangle(tri);
					tri.vert3.addTriangle(tri);
				}
			}
		}

		en = verticesToRemove.elements();
		while (en.hasMoreElements()) {
			vert = en.nextElement();
			vertices.remove(vert.point);
		}
	}

	/**
	 * Attempt to split vertex loop into parts for triangulation.
	 * 
	 * @param loop
	 *            Vertex loop to split.
	 * @param trianglesToAdd
	 *            List of triangles to which any new triangles will be added if
	 *            loop can be split.
	 * @return True if loop can be split, false otherwise.
	 */
	public static boolean doDecimation(VertexLoop loop,
			Vector<Triangle> trianglesToAdd) {
		// -1 for both indices lets every level of the split choose where to split.
		return doDecimation(loop, trianglesToAdd, -1, -1);
	}

	/**
	 * Attempt to split vertex loop into parts for triangulation (two indices
	 * for splitting can be given, -1 for either lets the loop choose).
	 * 
	 * @param loop
	 *            Vertex loop to split.
	 * @param trianglesToAdd
	 *            List of triangles to which any new triangles will be added if
	 *            loop can be split.
	 * @param start
	 *            Index of first vertex for splitting the vertex loop.
	 * @param end
	 *            Index of second vertex for splitting the vertex loop.
	 * @return True if loop can be split, false otherwise.
	 */
	public static boolean doDecimation(VertexLoop loop,
			Vector<Triangle> trianglesToAdd, int start, int end) {
		VertexLoop[] loops = null;
		// The given indices apply only at this level; sub-loops are always split automatically.
		if (start != -1 && end != -1) {
			loops = loop.split(start, end);
		} else {
			loops = loop.split();
		}

		boolean valid = true;

		// Both halves are processed even if the first fails, so trianglesToAdd can hold triangles
		// from a failed split and callers must discard them on false.
		if (loops != null) {
			// add triangles of two sub loops to vector

			valid &= doDecimation(loops[0], trianglesToAdd);
			valid &= doDecimation(loops[1], trianglesToAdd);
		} else if (loop.verts.length != 3) {
			// A loop that cannot be split further is valid only as a triangle; fewer or more than
			// three vertices make the whole split invalid.
			valid = false;
		} else {
			// add triangle if unable to reduce further
			Triangle tri = new Triangle(loop.verts[2], loop.verts[1],
					loop.verts[0]);
			// The loop's three vertices are passed in reverse order.
			trianglesToAdd.add(tri);
		}

		return valid;
	}

	/**
	 * Compares two Point3f instances by checking if z axis, then if y axis,
	 * then if x axis of one instance is greater or less than another.
	 */
	class PointComparator implements Comparator<Point3f> {

		/**
		 * Compares two Point3f instances by checking if z axis, then if y axis,
		 * then if x axis of one instance is greater or less than another.
		 * 
		 * @param pointA
		 *            Point3f instance for comparison.
		 * @param pointB
		 *            Point3f instance for comparison.
		 * @return 1 if pointA >... pointB; -1 if pointA <... pointB; or 0 if
		 *         pointA == pointB.
		 */
		public int compare(Point3f pointA, Point3f pointB) {
			// Order is z, then y, then x, on exact floats. 0.0f and -0.0f compare equal because
			// their difference is zero, and a NaN coordinate makes neither test true, so that axis
			// counts as equal.
			float diff = pointA.z - pointB.z;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else {
				// z is equal
				diff = pointA.y - pointB.y;
				if (diff < 0) {
					return -1;
				} else if (diff > 0) {
					return 1;
				} else {
					// y is equal
					diff = pointA.x - pointB.x;
					if (diff < 0) {
						return -1;
					} else if (diff > 0) {
						return 1;
					} else {
						// everything is equal
						return 0;
					}
				}
			}
		}

		/**
		 * Check if some other instance is a PointComparator instance.
		 * 
		 * @return True if object is a PointComparator instance, false
		 *         otherwise.
		 */
		@Override
		public boolean equals(Object ob) {
			// compare uses no fields, so any two instances order points the same way.
			return ob instanceof PointComparator;
		}
	}

	/**
	 * Merge triangles of triDataNew into this instance, reusing vertices
	 * already contained in this instance.
	 * 
	 * @param triDataNew
	 *            Triangle data to be added to the existing triangle data.
	 */
	public void merge(TriangleData triDataNew) {
		if (triDataNew != null) {
			// Triangles of triDataNew are rebuilt on this instance's vertices; triDataNew's own
			// vertices and triangles are only read.
			Set<Triangle> triangles = triDataNew.getTriangles();
			Iterator<Triangle> it = triangles.iterator();
			Triangle tri;
			Triangle tris;
			Vertex vert1, vert2, vert3;
			Point3f tempPoint;

			while (it.hasNext()) {
				tri = it.next();

				// get vertex
				tempPoint = tri.vert1.point;
				vert1 = null;
				// A point present in both meshes maps to one vertex, so the new triangle joins
				// that vertex's existing fan.
				if (containsVertex(tempPoint)) {
					vert1 = getVertex(tempPoint);
				} else {
					// The Vertex constructor copies the coordinates into its own Point3f, so the
					// map key is not the source triangle's point object.
					vert1 = new Vertex(tempPoint);
					addVertex(vert1.point, vert1);
				}

				// get vertex
				tempPoint = tri.vert2.point;
				vert2 = null;
				if (containsVertex(tempPoint)) {
					vert2 = getVertex(tempPoint);
				} else {
					vert2 = new Vertex(new Point3f(tempPoint));
					addVertex(vert2.point, vert2);
				}

				// get vertex
				tempPoint = tri.vert3.point;
				vert3 = null;
				if (containsVertex(tempPoint)) {
					vert3 = getVertex(tempPoint);
				} else {
					vert3 = new Vertex(new Point3f(tempPoint));
					addVertex(vert3.point, vert3);
				}

				// create new triangle using shared vertices and add to
				// triangle database
				tris = new Triangle(vert1, vert2, vert3);
				// If an equal triangle is already stored, addTriangle returns false and the set is
				// unchanged.
				addTriangle(tris);

				// set triangle to vertex list
				vert1.addTriangle(tris);
				vert2.addTriangle(tris);
				vert3.addTriangle(tris);
			}
		}
	}

	/**
	 * Flag triangles which are contained in both this instance and in
	 * triDataOther.
	 * 
	 * @param triDataOther
	 *            Instance of TriangleData to compare against.
	 */
	public void removeCommon(TriangleData triDataOther) {
		Iterator<Triangle> itOther = triDataOther.getTriangles().iterator();
		Triangle tri;

		while (itOther.hasNext()) {
			tri = itOther.next();

			// Membership uses Triangle's ordering, not identity. Only the other instance's
			// triangle is flagged; nothing is removed from either set.
			if (triangles.contains(tri)) {
				tri.setRemoved(true);
			}
		}
	}
}
