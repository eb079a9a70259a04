package edu.garsalio.ric.mango.viewersurface.operations.building;

import edu.garsalio.ric.mango.viewersurface.core.Cube;

import javax.vecmath.Point3f;

/**
 * Marching cubes: finds the triangles where the surface of a value range passes through one cube of
 * the grid. A corner is inside when its value is in the range or, when shrink wrapping, when its
 * mask value is set. Each edge between an inside and an outside corner gets one point, placed where
 * the values, interpolated along the edge, cross the range limit.
 *
 * <p>The triangles of each of the 256 inside/outside patterns are worked out once, from the cube's
 * faces: on every face the crossing points are joined so that each inside corner of the face is cut
 * off on its own, and the joins of the six faces close into loops, each split into a fan of
 * triangles. Two cubes that share a face join its points the same way, so the surface has no holes.
 * Each triangle is wound counterclockwise seen from the outside, so its right-hand normal points
 * from the inside values to the outside ones.</p>
 */
public class MarchingCubesRenderer {

	/** The two corners of each of the twelve edges. */
	private static final int[][] EDGE_CORNERS = { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 0 }, { 4, 5 }, { 5, 6 },
			{ 6, 7 }, { 7, 4 }, { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };

	/**
	 * Corner positions of a unit cube laid out as the surface factory fills a Cube: corners 0 to 3
	 * on the lower y face, corners 4 to 7 above them, and corners 0, 1, 4, 5 on the upper z face.
	 */
	private static final int[][] CORNER_POSITIONS = { { 0, 0, 1 }, { 1, 0, 1 }, { 1, 0, 0 }, { 0, 0, 0 },
			{ 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 }, { 0, 1, 0 } };

	/** The corners of each face, in order round the face. */
	private static final int[][] FACES = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 3, 2, 6, 7 },
			{ 0, 3, 7, 4 }, { 1, 2, 6, 5 } };

	/** For each pattern of inside corners (bit n for corner n), the edges of its triangles, three per triangle. */
	private static final int[][] TRIANGLE_EDGES = new int[256][];

	private static int maxTrianglePoints;

	static {
		int[][] faces = orientFaces();

		for (int pattern = 0; pattern < 256; pattern++) {
			TRIANGLE_EDGES[pattern] = buildTriangles(pattern, faces);
			maxTrianglePoints = Math.max(maxTrianglePoints, TRIANGLE_EDGES[pattern].length);
		}
	}

	private final Point3f[] edgePoints = new Point3f[12];
	private final Point3f[] triangles = new Point3f[maxTrianglePoints];
	private final boolean[] inside = new boolean[8];

	public MarchingCubesRenderer() {
		for (int ctr = 0; ctr < edgePoints.length; ctr++)
			edgePoints[ctr] = new Point3f();
	}

	/**
	 * Triangulates the surface of the values at or above threshold.
	 *
	 * @see #polygonize(Cube, float, float, boolean)
	 */
	public Point3f[] polygonize(Cube cube, float threshold, boolean useShrinkWrap) {
		return polygonize(cube, threshold, Float.POSITIVE_INFINITY, useShrinkWrap);
	}

	/**
	 * Triangulates the surface of the values from min to max, both included, within the cube.
	 *
	 * @param useShrinkWrap true to take the inside corners from the cube's mask values (non-zero is
	 *        inside) rather than from its values
	 * @return null when the surface does not pass through the cube; otherwise the triangles, three
	 *         points each. The array and its points are reused by the next call, so copy what is
	 *         kept. A group whose first point is null is unused: the array is longer than the
	 *         triangles of most cubes, and triangles that collapse to a line or a point are left out.
	 */
	public Point3f[] polygonize(Cube cube, float min, float max, boolean useShrinkWrap) {
		int pattern = 0;

		for (int ctr = 0; ctr < 8; ctr++) {
			if (useShrinkWrap)
				inside[ctr] = cube.maskValues[ctr] != 0;
			else
				inside[ctr] = cube.values[ctr] >= min && cube.values[ctr] <= max;

			if (inside[ctr])
				pattern |= 1 << ctr;
		}

		int[] edges = TRIANGLE_EDGES[pattern];

		if (edges.length == 0)
			return null;

		for (int ctr = 0; ctr < 12; ctr++) {
			int corner1 = EDGE_CORNERS[ctr][0];
			int corner2 = EDGE_CORNERS[ctr][1];

			if (inside[corner1] != inside[corner2])
				interpolate(cube, corner1, corner2, min, max, edgePoints[ctr]);
		}

		int count = 0;

		for (int ctr = 0; ctr < edges.length; ctr += 3) {
			Point3f p1 = edgePoints[edges[ctr]];
			Point3f p2 = edgePoints[edges[ctr + 1]];
			Point3f p3 = edgePoints[edges[ctr + 2]];

			if (!p1.equals(p2) && !p2.equals(p3) && !p3.equals(p1)) {
				triangles[count++] = p1;
				triangles[count++] = p2;
				triangles[count++] = p3;
			}
		}

		for (int ctr = count; ctr < triangles.length; ctr++)
			triangles[ctr] = null;

		return triangles;
	}

	/**
	 * Places the point of an edge between an inside and an outside corner where the values cross
	 * the range limit that the outside value is beyond, or half way when the values do not cross
	 * it. The corners are always taken in the same order of position, so a neighbouring cube that
	 * holds the same edge gets exactly the same point.
	 */
	private void interpolate(Cube cube, int cornerA, int cornerB, float min, float max, Point3f result) {
		int first = cornerA, second = cornerB;

		if (comparePositions(cube.points[cornerA], cube.points[cornerB]) > 0) {
			first = cornerB;
			second = cornerA;
		}

		float value1 = cube.values[first];
		float value2 = cube.values[second];
		float outsideValue = inside[first] ? value2 : value1;
		float level = outsideValue > max ? max : min;
		float mu = 0.5f;

		if (value1 != value2 && ((value1 - level) * (value2 - level)) <= 0)
			mu = (level - value1) / (value2 - value1);

		mu = Math.max(0f, Math.min(1f, mu));

		Point3f p1 = cube.points[first];
		Point3f p2 = cube.points[second];
		result.x = p1.x + mu * (p2.x - p1.x);
		result.y = p1.y + mu * (p2.y - p1.y);
		result.z = p1.z + mu * (p2.z - p1.z);
	}

	private static int comparePositions(Point3f p1, Point3f p2) {
		if (p1.x != p2.x)
			return p1.x < p2.x ? -1 : 1;
		if (p1.y != p2.y)
			return p1.y < p2.y ? -1 : 1;
		if (p1.z != p2.z)
			return p1.z < p2.z ? -1 : 1;
		return 0;
	}

	/**
	 * Orders the corners of each face counterclockwise seen from outside the cube: the right-hand
	 * normal of the order must point away from the cube's centre.
	 */
	private static int[][] orientFaces() {
		int[][] oriented = new int[FACES.length][];

		for (int face = 0; face < FACES.length; face++) {
			int[] corners = FACES[face];
			int[] p0 = CORNER_POSITIONS[corners[0]];
			int[] p1 = CORNER_POSITIONS[corners[1]];
			int[] p2 = CORNER_POSITIONS[corners[2]];
			int[] u = { p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2] };
			int[] v = { p2[0] - p1[0], p2[1] - p1[1], p2[2] - p1[2] };
			int[] normal = { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };

			// Twice the face centre minus the cube centre points out of the cube.
			int dot = 0;
			for (int axis = 0; axis < 3; axis++) {
				int sum = 0;
				for (int corner : corners)
					sum += CORNER_POSITIONS[corner][axis];
				dot += normal[axis] * (sum - 2);
			}

			oriented[face] = dot > 0 ? corners : new int[] { corners[0], corners[3], corners[2], corners[1] };
		}

		return oriented;
	}

	/**
	 * Going counterclockwise round a face, the surface enters the face's inside corners at one
	 * crossing and leaves them at the next, so each entry is joined to the following exit. Every
	 * crossed edge is an exit on one of its faces and an entry on the other, so following the joins
	 * from edge to edge closes loops.
	 */
	private static int[] buildTriangles(int pattern, int[][] faces) {
		int[] next = new int[12];
		java.util.Arrays.fill(next, -1);

		for (int[] face : faces) {
			int[] crossings = new int[4];
			boolean[] entries = new boolean[4];
			int numCrossings = 0;

			for (int ctr = 0; ctr < 4; ctr++) {
				int corner1 = face[ctr];
				int corner2 = face[(ctr + 1) % 4];
				boolean inside1 = (pattern & (1 << corner1)) != 0;
				boolean inside2 = (pattern & (1 << corner2)) != 0;

				if (inside1 != inside2) {
					crossings[numCrossings] = findEdge(corner1, corner2);
					entries[numCrossings] = inside2;
					numCrossings++;
				}
			}

			for (int ctr = 0; ctr < numCrossings; ctr++) {
				if (entries[ctr]) {
					for (int step = 1; step < numCrossings; step++) {
						int following = (ctr + step) % numCrossings;

						if (!entries[following]) {
							next[crossings[ctr]] = crossings[following];
							break;
						}
					}
				}
			}
		}

		int[] edges = new int[36];
		int count = 0;
		boolean[] used = new boolean[12];
		int[] loop = new int[12];

		for (int start = 0; start < 12; start++) {
			if (next[start] == -1 || used[start])
				continue;

			int loopLength = 0;
			for (int edge = start; !used[edge]; edge = next[edge]) {
				used[edge] = true;
				loop[loopLength++] = edge;
			}

			int apex = findFanApex(loop, loopLength, faces);

			for (int ctr = 1; ctr < loopLength - 1; ctr++) {
				edges[count++] = loop[apex];
				edges[count++] = loop[(apex + ctr) % loopLength];
				edges[count++] = loop[(apex + ctr + 1) % loopLength];
			}
		}

		return java.util.Arrays.copyOf(edges, count);
	}

	/**
	 * A loop can pass twice over one face, where that face has two inside corners across from each
	 * other. The fan starts at a point from which no inner diagonal runs along a face, as such a
	 * diagonal would also be a diagonal of the neighbouring cube and four triangles would meet
	 * there. The first point is used if there is no such start.
	 */
	private static int findFanApex(int[] loop, int loopLength, int[][] faces) {
		for (int apex = 0; apex < loopLength; apex++) {
			boolean onFace = false;

			for (int ctr = 2; ctr < loopLength - 1 && !onFace; ctr++)
				onFace = shareFace(loop[apex], loop[(apex + ctr) % loopLength], faces);

			if (!onFace)
				return apex;
		}

		return 0;
	}

	private static boolean shareFace(int edge1, int edge2, int[][] faces) {
		for (int[] face : faces) {
			if (isOnFace(edge1, face) && isOnFace(edge2, face))
				return true;
		}

		return false;
	}

	private static boolean isOnFace(int edge, int[] face) {
		int found = 0;

		for (int corner : face) {
			if (corner == EDGE_CORNERS[edge][0] || corner == EDGE_CORNERS[edge][1])
				found++;
		}

		return found == 2;
	}

	private static int findEdge(int corner1, int corner2) {
		for (int ctr = 0; ctr < EDGE_CORNERS.length; ctr++) {
			if ((EDGE_CORNERS[ctr][0] == corner1 && EDGE_CORNERS[ctr][1] == corner2)
					|| (EDGE_CORNERS[ctr][0] == corner2 && EDGE_CORNERS[ctr][1] == corner1))
				return ctr;
		}

		return -1;
	}
}
