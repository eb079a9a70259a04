package edu.garsalio.ric.visualization.surface.primitives;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A mesh vertex with the triangles that use it. The triangle array grows by doubling, keeps null
 * holes where triangles were removed, and is compacted by packAndCountTriangles; between packs
 * countTri is the next append slot, not the number of live triangles.
 */
public class Vertex {

	/** Vertex representation as a point. */
	public Point3f point;

	/** New location of this vertex if smoothing operation is performed. */
	public Point3f smoothPoint;

	/** List of triangles associated with this vertex. */
	protected Triangle[] triangles;

	/** Average plane center point. */
	protected Point3f averageCenter;

	/** Vertex' average plane normal. */
	protected Vector3f averageNormal;

	/** True if triangles are all connected and in order. */
	protected boolean isOrdered;

	/** Current size of triangle array. */
	protected int currentSize;

	/** Current number of triangles contained in this instance. */
	protected int countTri;

	/** Number of feature edges among this vertex's triangles. */
	protected int edgeCount;

	/** Index of this instance. */
	public int index;

	/** Hash code for this instance. */
	private int hashCode;

	/**
	 * Distance from this vertex to average plane or feature edge, -1 if not
	 * yet calculated.
	 */
	protected float distance;

	/** Total area of triangles associated with this vertex. */
	protected float area;

	/** Reference to next vertex. */
	protected Vertex next;

	/** True if this vertex lies on octant boundary. */
	private boolean boundary;

	/** True if this vertex is near boundary of octree gridcell. */
	private boolean nearEdge;

	/** Default size of triangle array. */
	public static final int DEFAULT_SIZE = 6;

	/**
	 * Construct an instance of this vertex with it's point representation given
	 * by another point.
	 * 
	 * @param point
	 *            3D point.
	 */
	public Vertex(Point3f point) {
		// Coordinates are copied, so later changes to the given point do not affect this vertex.
		this(point.x, point.y, point.z);
	}

	/**
	 * Construct an instance of this vertex with it's point representation given
	 * by a x,y,z triple.
	 * 
	 * @param x
	 *            X coordinate.
	 * @param y
	 *            Y coordinate.
	 * @param z
	 *            Z coordinate.
	 */
	public Vertex(float x, float y, float z) {
		this.point = new Point3f(x, y, z);
		distance = -1;

		// The hash is fixed from the coordinates at construction; point is public, so after
		// changing its coordinates call hash() again before using the vertex in a hash-based
		// collection.
		hash();
	}

	/**
	 * Get vertices associated with this vertex and store in VertexLoop
	 * instance.
	 * 
	 * @return New instance of VertexLoop class containing vertices associated
	 *         with this vertex
	 */
	public VertexLoop getVertexLoop() {
		// Requires packed, ordered triangles. Entry ctr is the vertex shared by triangle ctr and
		// the next one, wrapping around: with 6 triangles, entry 5 comes from triangles 5 and 0.
		Vertex[] loop = new Vertex[countTri];

		// Order of triangles may be flipped, so we need to find common vertex
		// between every pair of consecutive triangles
		for (int ctr = 0; ctr < countTri; ctr++) {
			loop[ctr] = triangles[ctr].getCommonVertex(triangles[(ctr + 1)
					% countTri], this);
		}

		// calculateAveragePlane sets both fields, so at most one of these two calls runs.
		if (averageNormal == null) {
			calculateAveragePlane();
		}
		if (averageCenter == null) {
			calculateAveragePlane();
		}

		return new VertexLoop(loop, averageNormal, averageCenter);
	}

	/**
	 * Check to see if this vertex is associated with a triangle on the octree
	 * boundary.
	 * 
	 * @return True if this vertex is associated with a triangle on octree
	 *         boundary, else returns false;
	 */
	public boolean associatedOctantBoundary() {
		// check if any of the triangles associated with this vertex are on an
		// octant boundary
		for (int ctr = 0; ctr < triangles.length; ctr++) {
			// Null slots are holes left by removeTriangle. The array stays null until the first
			// addTriangle, so at least one triangle must have been added before calling this.
			if (triangles[ctr] != null
					&& triangles[ctr].isOctantBoundaryTriangle()) {
				return true;
			}
		}

		// if no triangles were found that belonged to an octant boundary,
		// return false
		return false;
	}

	/**
	 * Check to see if this vertex is associated with a removed triangle.
	 * 
	 * @return True if there is an associated removed triangle, false otherwise.
	 */
	public boolean associatedRemoved() {
		// check if any of the triangles associated with this vertex are removed
		for (int ctr = 0; ctr < triangles.length; ctr++) {
			if (triangles[ctr] != null && triangles[ctr].isRemoved()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the indices of this vertices' feature edges.
	 * 
	 * @param indices
	 *            Storage for the indices of this vertices' feature edges.
	 * @param featureAngle
	 *            Angle specifying whether an edge is a feature edge.
	 */
	public void getFeatureVertices(int[] indices, double featureAngle) {
		double angle;
		Vector3f vec1, vec2;

		// Entries are triangle indices: index ctr means the edge between triangle ctr and ctr + 1
		// is a feature edge. Only the first two are kept; one left at -1 makes doDecimation choose
		// its own split.
		indices[0] = -1;
		indices[1] = -1;

		// each edge shared among a pair of vertices belongs to two triangles
		for (int ctr = 0; ctr < countTri; ctr++) {
			vec1 = triangles[ctr].getSurfaceNormal();
			vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
			angle = vec1.angle(vec2);

			// angle between surface normals greater than feature angle, then
			// edge is feature edge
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
	 * Count the number of feature edges for this vertex with respect to a
	 * given featureAngle.
	 * 
	 * @param featureAngle
	 *            Angle specifying if an edge is a feature edge.
	 */
	public void doFeatureCount(double featureAngle) {
		double angle;
		Vector3f vec1, vec2;

		// Requires ordered triangles, since consecutive entries are taken to share an edge; the
		// wrap from the last triangle to the first counts the closing edge.
		edgeCount = 0;

		// each edge shared among a pair of vertices belongs to two triangles
		for (int ctr = 0; ctr < countTri; ctr++) {
			vec1 = triangles[ctr].getSurfaceNormal();
			vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
			angle = vec1.angle(vec2);

			// angle between surface normals greater than feature angle, then
			// edge is feature edge
			if (angle > featureAngle) {
				edgeCount++;
			}
		}
	}

	/**
	 * Double the current size of triangle array contained in this instance.
	 */
	private void growTriangleArray() {
		// Sizes go 6, 12, 24 and so on; every old slot, holes included, is copied.
		currentSize = 2 * currentSize;

		Triangle[] trianglesNew = new Triangle[currentSize];

		for (int ctr = 0; ctr < triangles.length; ctr++) {
			trianglesNew[ctr] = triangles[ctr];
		}

		triangles = trianglesNew;
	}

	/**
	 * Remove a specific triangle form this instance's triangle list.
	 * 
	 * @param tri
	 *            Triangle to remove.
	 * @return True if tri is found, false otherwise.
	 */
	public boolean removeTriangle(Triangle tri) {
		for (int ctr = 0; ctr < triangles.length; ctr++) {
			// Matches by identity, unlike containsTriangle which uses equals. The slot becomes
			// null and countTri is unchanged, so the hole stays until the next pack.
			if (triangles[ctr] == tri) {
				triangles[ctr] = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * Get total number of non-null triangles contained in this instance's
	 * triangle list.
	 * 
	 * @return Total number of non-null triangles contained in this instance.
	 */
	public int countTriangles() {
		int count = 0;
		for (int ctr = 0; ctr < triangles.length; ctr++) {
			if (triangles[ctr] != null) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Return array containing triangles contained in this vertex's triangle
	 * list.
	 * 
	 * @return Array containing triangles contained in this vertex's triangle
	 *         list.
	 * 
	 */
	public Triangle[] getTriangles() {
		return triangles;
	}

	/**
	 * Check to see if this instance contains a specific triangle.
	 * 
	 * @param triangle
	 *            Triangle to check for.
	 * @return True if triangle is found, false otherwise.
	 */
	public boolean containsTriangle(Triangle triangle) {
		if (triangles != null) {
			for (int ctr = 0; ctr < triangles.length; ctr++) {
				if (triangles[ctr] != null && triangle.equals(triangles[ctr])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Add a triangle to this instance's triangle list.
	 * 
	 * @param tri
	 *            Triangle to add.
	 */
	public synchronized void addTriangle(Triangle tri) {
		// The array is created on the first add with DEFAULT_SIZE slots.
		if (triangles == null) {
			currentSize = DEFAULT_SIZE;
			triangles = new Triangle[currentSize];
			triangles[0] = tri;
			countTri++;
		} else {
			if (countTri == currentSize) {
				growTriangleArray();
			}
			// Appends at countTri; holes from removals are not reused here, and the array doubles
			// when full.
			triangles[countTri] = tri;
			countTri++;
		}
	}

	/**
	 * Pack and count (non-null) triangles associated with this vertex.
	 * 
	 * @return Number of non-null triangles associated with this vertex.
	 */
	public int packAndCountTriangles() {
		// Stable compaction: [A, null, B, null, C, null] becomes [A, B, C, null, null, null] with
		// countTri 3.
		int index = 0;
		for (int ctr = 0; ctr < triangles.length; ctr++) {
			if (triangles[ctr] != null) {
				Triangle tempTri = triangles[ctr];
				// The slot is cleared before writing so that when index equals ctr the triangle is
				// written back rather than lost.
				triangles[ctr] = null;
				triangles[index++] = tempTri;
			}
		}

		countTri = index;

		return countTri;
	}

	/**
	 * Order triangles clockwise associated with this vertex by sharing edges.
	 * 
	 * @param index
	 *            Index into triangles array indicating the start index of the
	 *            triangles which need to be ordered clockwise.
	 */
	private int addClockwise(int index) {
		// count in direction of normal (get next triangle going clockwise)
		// check if already at last triangle
		if (index == countTri) {
			return index;
		}

		// Looks among later triangles for one whose counterclockwise outer vertex equals this
		// triangle's clockwise outer vertex, so that the two share an edge. It moves that triangle
		// to index + 1 by shifting the ones between right and continues from there. Returns the
		// index of the last triangle in the chain; recursion depth grows with chain length.
		Triangle tri = triangles[index];
		Vertex vertCW = tri.getOtherVertexClockwise(this);
		Triangle foundTri = null;
		int newIndex = index + 1;
		int foundIndex = -1;

		// see if clockwise vertex matches any of the vertices which have not
		// been processed.
		// if a match is found, update temp pointers to values of triangle found
		for (int ctr = index + 1; ctr < countTri; ctr++) {
			Triangle currentTri = triangles[ctr];
			Vertex vertCCW = currentTri.getOtherVertexCounterClockwise(this);
			if (vertCCW == vertCW) {
				foundTri = triangles[ctr];

				foundIndex = ctr;
				break;
			}
		}

		// check if any of the remaining triangles share common edge
		if (foundTri != null) {
			// update current index location with triangle data which shares
			// common edge
			for (int ctr = foundIndex; ctr > newIndex; ctr--) {
				triangles[ctr] = triangles[ctr - 1];
			}
			triangles[newIndex] = foundTri;

			return addClockwise(newIndex);
		} else {
			return index;
		}
	}

	/**
	 * Order triangles counter-clockwise associated with this vertex by sharing
	 * edges.
	 * 
	 * @param index
	 *            Index into triangles array indicating the start index of the
	 *            triangles which need to be ordered counter-clockwise.
	 * @param start
	 *            Index indicating the position in the triangle list where to
	 *            recommence searching for the next sequentially placed
	 *            triangles, already known not to be found between index and
	 *            start.
	 */
	private int addCounterClockwise(int index, int start) {
		// count in opposite direction of normal (get next triangle going
		// counter clockwise)

		Triangle tri = triangles[index];
		// The chain grows at the front: a triangle found at or after start that shares this
		// triangle's counterclockwise edge is moved to index, with the chain shifted right by one,
		// and start advances because the chain is one longer. When nothing more attaches, start is
		// the chain length.
		Vertex vertCCW = tri.getOtherVertexCounterClockwise(this);
		Triangle foundTri = null;
		int newIndex = index;
		int foundIndex = -1;

		// see if counter clockwise vertex matches any of the vertices which
		// have not been processed.
		// if a match is found, update temp pointers to values of triangle found
		for (int ctr = start; ctr < countTri; ctr++) {
			Triangle currentTri = triangles[ctr];
			Vertex vertCW = currentTri.getOtherVertexClockwise(this);
			if (vertCW == vertCCW) {
				foundTri = triangles[ctr];

				foundIndex = ctr;
				break;
			}
		}

		// check if any of the remaining triangles share common edge
		if (foundTri != null) {
			// update current index location with triangle data which shares
			// common edge
			for (int ctr = foundIndex; ctr > newIndex; ctr--) {
				triangles[ctr] = triangles[ctr - 1];
			}
			triangles[newIndex] = foundTri;

			return addCounterClockwise(newIndex, start + 1);
		} else {
			return start;
		}
	}

	/**
	 * Orders triangles to share an edge in both counter-clockwise and clockwise
	 * directions about their common vertex.
	 */
	public void orderTriangles() {
		// order from starting triangle in clockwise, then counter clockwise
		// direction
		try {
			// The clockwise pass chains forward from triangle 0, then the counterclockwise pass
			// prepends triangles found after that chain. The vertex counts as ordered only when
			// the combined chain covers all countTri triangles. Requires at least one packed
			// triangle.
			int index = addCounterClockwise(0, addClockwise(0) + 1);

			// check if valid
			if (index == countTri) {
				isOrdered = true;
			} else {
				isOrdered = false;
			}
		} catch (StackOverflowError soe) {
			// On stack overflow isOrdered keeps its previous value.
			System.err.println("Vertex.orderTriangles(): stack overflow error!");
		}
	}

	/**
	 * Calculates a plane center and normal that are an area weighted average
	 * of the triangles associated with this vertex.
	 */
	private void calculateAveragePlane() {
		// Area-weighted: areas 1 and 3 with centers at x = 0 and x = 4 give center x = (0 + 12) /
		// 4 = 3. The normal is divided by the same total and is not normalized. A total area of 0
		// makes every component NaN or infinite. The total stays in area for getAreaOfTriangles.
		area = 0;

		averageCenter = new Point3f();
		averageNormal = new Vector3f();

		for (int ctr = 0; ctr < countTri; ctr++) {
			Point3f center = triangles[ctr].getCenter();
			Vector3f normal = triangles[ctr].getSurfaceNormal();
			double areaCurrent = triangles[ctr].getArea();

			averageCenter.x += center.x * areaCurrent;
			averageCenter.y += center.y * areaCurrent;
			averageCenter.z += center.z * areaCurrent;

			averageNormal.x += normal.x * areaCurrent;
			averageNormal.y += normal.y * areaCurrent;
			averageNormal.z += normal.z * areaCurrent;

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
	 * Return plane normal of this vertex.
	 * 
	 * @return Vertex' plane normal.
	 */
	public Vector3f getAveragePlaneNormal() {
		// if average normal is null, then this vertex has not been processed
		// for average plane normal yet, need to calculate
		if (averageNormal == null) {
			// Packing first makes countTri match the live triangles used in the average.
			packAndCountTriangles();
			calculateAveragePlane();
		}

		return averageNormal;
	}

	/**
	 * Return plane center of this vertex.
	 * 
	 * @param force
	 *            Force the vertex to recalculate its average plane center.
	 * @return Vertex' plane center.
	 */
	public Point3f getAveragePlaneCenter(boolean force) {
		// if average center is null, then this vertex has not been processed
		// for average plane center yet, need to calculate
		if (averageCenter == null || force) {
			packAndCountTriangles();
			calculateAveragePlane();
		}

		return averageCenter;
	}

	/**
	 * Calculates absolute distance between this vertex and the average plane.
	 * Formula used is dertermined by deriving the equation for a plane as given
	 * by normal * (r - r0) = 0, where normal is the plane normal, r is the
	 * vertex in the plane, and r0 is the center of the plane.
	 */
	private void calculateDistanceToAveragePlane() {
		double disX, disY, disZ;

		// The plane is always recalculated here, unlike in the lazy getters.
		calculateAveragePlane();

		// Per axis this is that axis's share of the projection of the offset from the center onto
		// the unit normal. With normal (0, 0, 2), point z 5 and center z 3, disZ = 2 * 2 / 2 = 2.
		// The x and y terms are 0, so the distance is 2. A zero normal gives 0 / 0 = NaN, which
		// checkNaN maps to 0.
		double normalLength = averageNormal.length();
		disX = checkNaN(averageNormal.x
				* (this.point.x - averageCenter.x)
				/ normalLength);
		disY = checkNaN(averageNormal.y
				* (this.point.y - averageCenter.y)
				/ normalLength);
		disZ = checkNaN(averageNormal.z
				* (this.point.z - averageCenter.z)
				/ normalLength);

		distance = (float) Math.abs((disX + disY + disZ));
	}

	/**
	 * Checks NaN for 0.
	 * 
	 * @param val
	 *            Value to check for NaN.
	 * @return Zero if val is NaN -- 0/0 -- else returns val itself.
	 */
	private double checkNaN(double val) {
		return Double.isNaN(val) ? 0 : val;
	}

	private void calculateDistanceToFeatureEdge(double featureAngle) {
		// get the two feature edge vertices
		// create a triangle with this vertex
		// find distance of vertex on triangle to edge

		Vertex baseVert1 = null, baseVert2 = null, topVert = this;
		double angle, baseLength;
		Vector3f vec1, vec2;

		// one edge shared among a pair of vertices belongs to two triangles
		for (int ctr = 0; ctr < countTri; ctr++) {
			vec1 = triangles[ctr].getSurfaceNormal();
			vec2 = triangles[(ctr + 1) % countTri].getSurfaceNormal();
			angle = vec1.angle(vec2);

			// angle between surface normals greater than feature angle, then
			// edge is feature edge
			if (angle > featureAngle) {
				if (baseVert1 == null) {
					baseVert1 = triangles[ctr].getCommonVertex(triangles[(ctr + 1)
							% countTri], this);
				} else if (baseVert2 == null) {
					baseVert2 = triangles[ctr].getCommonVertex(triangles[(ctr + 1)
							% countTri], this);
				}
			}
		}

		// Both base vertices are set only when there are exactly two feature edges, as
		// isInteriorEdge checks. The result is the triangle's height over the base, 2 * area /
		// base: base 4 and area 6 give 3. Coincident base vertices make the base 0.
		Triangle tri = new Triangle(baseVert1, baseVert2, topVert);
		baseLength = Vertex.distance(baseVert1, baseVert2);
		distance = (float) ((2 * tri.getArea()) / baseLength);
	}

	/**
	 * Determine if feature edge distance or average plane distance needs to be
	 * calculated and call appropriate routine.
	 * 
	 * @param featureAngle
	 *            Angle used to identify a feature edge.
	 */
	private void calculateFeatureDistance(double featureAngle) {
		// Reads edgeCount from doFeatureCount, so the feature count must run first.
		if (isInteriorEdge()) {
			calculateDistanceToFeatureEdge(featureAngle);
		} else {
			calculateDistanceToAveragePlane();
		}
	}

	/**
	 * Get distance between vertex and average vertex plane or feature edge.
	 * 
	 * @param featureAngle
	 *            Angle used to identify a feature edge.
	 * @return Distance between vertex and average vertex plane or feature
	 *         edge.
	 */
	public float getFeatureDistance(double featureAngle) {
		// Computed once: nothing here resets distance to -1, so later calls return the cached
		// value even with another featureAngle or changed triangles.
		if (distance == -1) {
			calculateFeatureDistance(featureAngle);
		}

		return distance;
	}

	/**
	 * Check to see if this vertex is complex (triangles not ordered or fewer
	 * than three triangles).
	 * 
	 * @return True if this vertex is complex, false otherwise.
	 */
	public boolean isComplex() {
		// if there are less than three triangles, it is complex
		// or if the triangle list has not been ordered, assume its complex
		return !isOrdered || countTri < 3;
	}

	/**
	 * Check to see if this vertex is simple (not complex and its ordered
	 * triangles form a closed loop).
	 * 
	 * @return True if this vertex is simple, false otherwise.
	 */
	public boolean isSimple() {
		// Closed fan: one of the first triangle's outer vertices is in the last triangle, so the
		// ordered chain wraps into a loop. The index countTri - 1 is reached only when isComplex
		// has already required at least 3 triangles.
		return !isComplex()
				&& (triangles[countTri - 1].hasVertex(triangles[0]
						.getOtherVertexClockwise(this)) || triangles[countTri - 1]
						.hasVertex(triangles[0]
								.getOtherVertexCounterClockwise(this)));
	}

	/**
	 * Check to see if this vertex is on a boundary of a surface.
	 * 
	 * @return True if vertex is on boundary, false if not.
	 */
	public boolean isBoundary() {
		return !isComplex()
				&& (!triangles[countTri - 1].hasVertex(triangles[0]
						.getOtherVertexClockwise(this)) && !triangles[countTri - 1]
						.hasVertex(triangles[0]
								.getOtherVertexCounterClockwise(this)));
	}

	/**
	 * Check to see if this vertex lies on an interior edge.
	 * 
	 * @return True if exactly two feature edges pass through this vertex,
	 *         false otherwise.
	 */
	public boolean isInteriorEdge() {
		return edgeCount == 2;
	}

	/**
	 * Check to see if this vertex is a corner point.
	 * 
	 * @return True if one or more than two feature edges pass through this
	 *         vertex, false otherwise.
	 */
	public boolean isCorner() {
		return edgeCount == 1 || edgeCount > 2;
	}

	/**
	 * Computes the distance between two vertices.
	 * 
	 * @param pointA
	 *            First vertex.
	 * @param pointB
	 *            Second vertex.
	 * @return Distance between two vertices.
	 */
	public static double distance(Vertex pointA, Vertex pointB) {
		double disX, disY, disZ;

		disX = pointA.point.x - pointB.point.x;
		disY = pointA.point.y - pointB.point.y;
		disZ = pointA.point.z - pointB.point.z;

		return Math.sqrt((disX * disX) + (disY * disY) + (disZ * disZ));
	}

	/**
	 * Returns the area of all triangles associated with this vertex.
	 * 
	 * @return The area of all triangles associated with this vertex.
	 */
	public float getAreaOfTriangles() {
		// Total from the last calculateAveragePlane call, or 0 if it never ran.
		return area;
	}

	/**
	 * Returns a string representation of this vertex in terms of it's
	 * point3f instance.
	 * 
	 * @return String representation of this vertex in terms of it's
	 *         point3f instance.
	 */
	@Override
	public String toString() {
		return "(" + point.x + ", " + point.y + ", " + point.z + ")";
	}

	/**
	 * Check to see whether some other instance is a Vertex instance and is
	 * equal.
	 * 
	 * @param ob
	 *            instance to check against.
	 * @return True if Object is a Vertex instance and has the same point
	 *         representation as this instance, false otherwise.
	 */
	@Override
	public boolean equals(Object ob) {
		if (ob instanceof Vertex) {
			Vertex vert = (Vertex) ob;
			return point.equals(vert.point);
		} else {
			return false;
		}
	}

	/**
	 * Computes the hash value of this vertex from the sum of its coordinates.
	 */
	public void hash() {
		// Equal points give equal sums, so the hash stays consistent with equals. Different points
		// with the same sum, such as (1, 2, 3) and (3, 2, 1), share a hash.
		hashCode = Math.abs(Float.floatToIntBits(point.x + point.y + point.z));
	}

	/**
	 * Returns the hash value computed by hash().
	 * 
	 * @return Hash value of this vertex.
	 */
	@Override
	public int hashCode() {
		return hashCode;
	}

	/**
	 * Prints a list of all non-null triangles associated with this vertex.
	 */
	public void printAllTriangles() {
		System.out.println("------");

		if (triangles != null) {
			for (int ctr = 0; ctr < triangles.length; ctr++) {
				if (triangles[ctr] != null)
					System.out.println(triangles[ctr].toString());
			}
		}

		System.out.println("------");
	}

	/**
	 * Set boolean flag signifying whether vertex is associated with triangles
	 * on octant boundaries.
	 * 
	 * @param boundary
	 *            Flag signifying whether vertex is associated with one or more
	 *            triangles on octant boundaries.
	 */
	public void setOctantBoundary(boolean boundary) {
		this.boundary = boundary;
	}

	/**
	 * Check to see if current vertex is associated with a triangle on an
	 * octant boundary.
	 * 
	 * @return True if vertex is associated with a triangle on an octant
	 *         boundary.
	 */
	public boolean isOctantBoundary() {
		return boundary;
	}

	/**
	 * Check to see if current vertex is near an octant edge.
	 * 
	 * @return True if vertex is near an octant edge, false otherwise.
	 */
	public boolean isNearOctantEdge() {
		return nearEdge;
	}

	/**
	 * Set whether current vertex is near an octant edge.
	 * 
	 * @param nearEdge
	 *            True if current vertex is near an octant edge.
	 */
	public void setNearOctantEdge(boolean nearEdge) {
		this.nearEdge = nearEdge;
	}
}
