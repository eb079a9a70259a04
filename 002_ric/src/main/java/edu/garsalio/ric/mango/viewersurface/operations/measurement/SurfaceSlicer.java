package edu.garsalio.ric.mango.viewersurface.operations.measurement;

import edu.garsalio.ric.mango.viewersurface.SurfacePosition;
import edu.garsalio.ric.mango.viewersurface.core.Triangle;
import edu.garsalio.ric.mango.viewersurface.core.TriangleData;
import edu.garsalio.ric.mango.viewersurface.core.TriangleVertex;
import edu.garsalio.ric.mango.viewersurface.utilities.SurfaceUtils;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * This does the work of slicing a surface.
 */
public final class SurfaceSlicer {

	/**
	 * Used as an index into the coordinate arrays: 0 reads x, 1 reads y and 2 reads z of each
	 * vertex and of the cut point.
	 */
	public static final int SLICE_X = 0, SLICE_Y = 1, SLICE_Z = 2;

	/**
	 * A private constructor to make sure we are not instantiated, since this
	 * class only provides static functions.
	 */
	private SurfaceSlicer() {
	}

	/**
	 * Slices the surface at a plane across the given axis and returns the part
	 * on the requested side.
	 *
	 * @param sd
	 *            An object to give us triangles to deal with
	 * @param position
	 *            A SurfacePosition object related to the CompositeSurface we
	 *            are re-sampling
	 * @param currentCoor
	 *            A Point3d containing the coordinates of the cut plane.
	 * @param axis
	 *            One of the three integer constants SLICE_X, SLICE_Y, or SLICE_Z
	 *            containing info about the axis we are cutting across.
	 * @param isPos
	 *            True if we are interested in the slice on the positive side of
	 *            the axis
	 * @param doCutSurface
	 *            Not used by this method
	 *
	 * @param ctrPart
	 *            The id for the part of the composite we'll save this as.
	 * @return TriangleData containing the part we asked for.
	 */
	protected static TriangleData sliceShape(SurfaceDataHolder sd, SurfacePosition position, Point3d currentCoor,
			int axis, boolean isPos, boolean doCutSurface, int ctrPart) {
		Point3f tempPoint; // used to hold the current vertex

		// for applying the image transform
		boolean hasTransform = !(position.isImageTransformIdentity());

		// the coordinates of the cut plane, indexed by axis
		final double[] edgeLocs = new double[3];
		// Copies x, y and z in that order, so edgeLocs[axis] holds the plane's coordinate along
		// the cut axis.
		currentCoor.get(edgeLocs);

		double[][] triangle = new double[3][3]; // one vertex per row

		// the quad on the split side, triangulated into two triangles
		Point3d[] pointsToTriangulate = new Point3d[4];
		Point3d[] triangleNew = new Point3d[3]; // the triangle on the other side
		Point3d[] triNew = new Point3d[3]; // a new triangle being added
		Point3d[] triOld = new Point3d[3]; // the original triangle being processed

		// working points
		Point3d pointA = new Point3d();
		Point3d pointB = new Point3d();
		Point3d pointC = new Point3d();
		Point3d pointD = new Point3d();
		Point3d pointE = new Point3d();
		Point3d pointF = new Point3d();
		Point3d pointG = new Point3d();
		Point3d pointH = new Point3d();
		Point3d pointI = new Point3d();

		// scratch vectors for fixOrder
		Vector3d cpA = new Vector3d();
		Vector3d cpB = new Vector3d();
		Vector3d cpC = new Vector3d();
		Vector3d cpD = new Vector3d();

		// we'll have a pos TriangleData and a neg TriangleData to save to
		TriangleData triDataNeg = new TriangleData(ctrPart);
		TriangleData triDataPos = new TriangleData(ctrPart);

		double area; // the area of the triangle being processed
		int pos; // position code returned by positionRelativeToAxis()

		// Reads sd until hasMoreTriangles is false, building both sides in a single pass.
		while (sd.hasMoreTriangles()) { // check if we have any more triangles to
										// process

			// parse the next triangle
			Point3f[] tri = sd.getNextTriangle(); // see next triangle

			// apply the image transform, if any
			for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
				// With a transform, the transformed values are written back into the points that
				// sd returned, then copied into triangle as doubles.
				tempPoint = tri[ctrPoint];

				if (hasTransform) {
					pointH.x = tempPoint.x;
					pointH.y = tempPoint.y;
					pointH.z = tempPoint.z;

					position.applyImageTransform(pointH, pointI);

					tempPoint.x = (float) pointI.x;
					tempPoint.y = (float) pointI.y;
					tempPoint.z = (float) pointI.z;
				}

				triangle[ctrPoint][0] = tempPoint.x;
				triangle[ctrPoint][1] = tempPoint.y;
				triangle[ctrPoint][2] = tempPoint.z;
			}

			// calculate the area of the current triangle
			area = SurfaceUtils.calculateArea(triangle);
			// This is an exact zero test, so only fully degenerate triangles are dropped, and they
			// go to neither side.
			if (area == 0) { // if no area then its a line or a point, skip this
								// one
				continue;
			}

			// get the position of the triangle relative to the cut plane, this
			// determines which portion of the triangle goes to which side
			pos = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[axis], axis);
			// NOTE: can't edit triangle from this point on, the positions are
			// compared relative to the original in subsequent calculations

			if (pos == -14) { // kept whole on the negative side
				// A code matched by none of these branches adds the triangle to neither side.
				addTriangle(triDataNeg, triangle);

			} else if (pos == -6) { // kept whole on the negative side
				addTriangle(triDataNeg, triangle);

			} else if (pos == -2) { // kept whole on the negative side
				addTriangle(triDataNeg, triangle);

			} else if (pos == -4) { // split: quad on the negative side,
									// triangle on the positive side
				int i = 0; // next free slot in pointsToTriangulate
				int k = 0; // next free slot in triangleNew
				for (int ctrP = 0; ctrP < 3; ctrP++) {
					// The comparisons are strict, so an edge with an endpoint exactly on the plane
					// is not split here. This branch expects exactly two crossing edges, one going
					// up and one going down, which fill four quad slots and three triangle slots.
					// Both arrays are reused across triangles.
					if ((triangle[ctrP][axis] < edgeLocs[axis]) && (triangle[(ctrP + 1) % 3][axis] > edgeLocs[axis])) {
						// alpha is the fraction of the way from pt 1 to pt 2,
						// where pointA is pt 1
						double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
								/ Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);

						pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
						pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
								triangle[(ctrP + 1) % 3][2]);

						// interpolate gives (1 - alpha) * A + alpha * B. With A at 2, B at 6 and
						// the plane at 3 along the axis, alpha is 0.25 and C lands at 3.
						pointC.interpolate(pointA, pointB, alpha);

						// Copies are stored because pointA, pointB and pointC are overwritten on
						// the next edge and again below.
						pointsToTriangulate[i++] = new Point3d(pointA);
						pointsToTriangulate[i++] = new Point3d(pointC);

						// the triangle for the opposite side
						triangleNew[k++] = new Point3d(pointC);
						triangleNew[k++] = new Point3d(pointB);
					} else {
						if ((triangle[ctrP][axis] > edgeLocs[axis])
								&& (triangle[(ctrP + 1) % 3][axis] < edgeLocs[axis])) {

							double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
									/ Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);

							pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
							pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
									triangle[(ctrP + 1) % 3][2]);

							pointC.interpolate(pointA, pointB, alpha);

							// For example, v0 below, v1 above and v2 below gives the quad v0, C01,
							// C12, v2 in boundary order, so triangles (0,1,2) and (2,3,0) cover it
							// without overlap.
							pointsToTriangulate[i++] = new Point3d(pointC);
							pointsToTriangulate[i++] = new Point3d(pointB);

							triangleNew[k++] = new Point3d(pointC);
						}
					}
				}

				// Reusing pointA to pointC as the reference triangle is fine here because every
				// stored piece holds copies.
				pointA.set(triangle[0][0], triangle[0][1], triangle[0][2]);
				pointB.set(triangle[1][0], triangle[1][1], triangle[1][2]);
				pointC.set(triangle[2][0], triangle[2][1], triangle[2][2]);
				triOld[0] = pointA;
				triOld[1] = pointB;
				triOld[2] = pointC;

				triNew[0] = pointsToTriangulate[0];
				triNew[1] = pointsToTriangulate[1];
				triNew[2] = pointsToTriangulate[2];

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataNeg, triNew);

				triNew[0] = pointsToTriangulate[2];
				triNew[1] = pointsToTriangulate[3];
				triNew[2] = pointsToTriangulate[0];

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataNeg, triNew);

				SurfaceUtils.fixOrder(triOld, triangleNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataPos, triangleNew);

			} else if (pos == 0) { // one vertex on the plane, one on each side
				// All three indices default to 0, so the loop relies on exactly one vertex below,
				// one on and one above the plane.
				int neg = 0, align = 0, posIndex = 0;
				// find the vertex below, on and above the cut plane
				for (int ctrP = 0; ctrP < 3; ctrP++) {
					if (triangle[ctrP][axis] < edgeLocs[axis]) {
						neg = ctrP;
					} else {
						// This is exact equality, so a vertex off the plane only by rounding is
						// classed as below or above.
						if (triangle[ctrP][axis] == edgeLocs[axis]) {
							align = ctrP;
						} else {
							if (triangle[ctrP][axis] > edgeLocs[axis]) {
								posIndex = ctrP;
							}
						}
					}
				}

				// For example, a vertex below at -1, one above at 3 and the plane at 0 give alpha
				// 0.25, so C sits at 0 on the edge from neg to posIndex.
				double alpha = Math.abs(triangle[neg][axis] - edgeLocs[axis])
						/ Math.abs(triangle[neg][axis] - triangle[posIndex][axis]);

				pointA.set(triangle[neg][0], triangle[neg][1], triangle[neg][2]);
				pointB.set(triangle[posIndex][0], triangle[posIndex][1], triangle[posIndex][2]);

				pointC.interpolate(pointA, pointB, alpha);
				// D and C are shared by the two output triangles, so both sides meet along segment
				// D-C.
				pointD.set(triangle[align][0], triangle[align][1], triangle[align][2]);

				// Separate points are needed for the reference triangle because pointA to pointD
				// are still referenced by triNew.
				pointE.set(triangle[0][0], triangle[0][1], triangle[0][2]);
				pointF.set(triangle[1][0], triangle[1][1], triangle[1][2]);
				pointG.set(triangle[2][0], triangle[2][1], triangle[2][2]);
				triOld[0] = pointE;
				triOld[1] = pointF;
				triOld[2] = pointG;

				triNew[0] = pointA;
				triNew[1] = pointD;
				triNew[2] = pointC;

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataNeg, triNew);

				triNew[0] = pointD;
				triNew[1] = pointB;
				triNew[2] = pointC;

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataPos, triNew);

			} else if (pos == 4) { // split: quad on the positive side,
									// triangle on the negative side
				int i = 0; // next free slot in pointsToTriangulate
				int k = 0; // next free slot in triangleNew
				for (int ctrP = 0; ctrP < 3; ctrP++) {
					// This mirrors the negative-side split: the quad goes to triDataPos and the
					// leftover triangle goes to triDataNeg.
					if ((triangle[ctrP][axis] > edgeLocs[axis]) && (triangle[(ctrP + 1) % 3][axis] < edgeLocs[axis])) {
						// alpha is the fraction of the way from pt 1 to pt 2,
						// where pointA is pt 1
						double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
								/ Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);

						pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
						pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
								triangle[(ctrP + 1) % 3][2]);

						pointC.interpolate(pointA, pointB, alpha);

						pointsToTriangulate[i++] = new Point3d(pointA);
						pointsToTriangulate[i++] = new Point3d(pointC);

						// the triangle for the opposite side
						triangleNew[k++] = new Point3d(pointC);
						triangleNew[k++] = new Point3d(pointB);
					} else {
						if ((triangle[ctrP][axis] < edgeLocs[axis])
								&& (triangle[(ctrP + 1) % 3][axis] > edgeLocs[axis])) {

							double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
									/ Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);

							pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
							pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
									triangle[(ctrP + 1) % 3][2]);

							pointC.interpolate(pointA, pointB, alpha);

							pointsToTriangulate[i++] = new Point3d(pointC);
							pointsToTriangulate[i++] = new Point3d(pointB);

							triangleNew[k++] = new Point3d(pointC);
						}
					}
				}

				pointA.set(triangle[0][0], triangle[0][1], triangle[0][2]);
				pointB.set(triangle[1][0], triangle[1][1], triangle[1][2]);
				pointC.set(triangle[2][0], triangle[2][1], triangle[2][2]);
				triOld[0] = pointA;
				triOld[1] = pointB;
				triOld[2] = pointC;

				triNew[0] = pointsToTriangulate[0];
				triNew[1] = pointsToTriangulate[1];
				triNew[2] = pointsToTriangulate[2];

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataPos, triNew);

				triNew[0] = pointsToTriangulate[2];
				triNew[1] = pointsToTriangulate[3];
				triNew[2] = pointsToTriangulate[0];

				SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataPos, triNew);

				SurfaceUtils.fixOrder(triOld, triangleNew, cpA, cpB, cpC, cpD);
				addTriangle(triDataNeg, triangleNew);

			} else if (pos == 2) { // kept whole on the positive side
				addTriangle(triDataPos, triangle);

			} else if (pos == 6) { // kept whole on the positive side
				addTriangle(triDataPos, triangle);

			} else if (pos == 14) { // kept whole on the positive side
				addTriangle(triDataPos, triangle);
			}
		}
		// Both halves are always built, but only one is returned, and doCutSurface is never read.
		if (isPos) {
			return triDataPos;
		} else {
			return triDataNeg;
		}
	}

	/**
	 * Add this triangle to the tri data.
	 *
	 * @param triData
	 *            The set of triangle data we are adding to
	 * @param triangle
	 *            An array of three vertices, each with 3 coordinate values
	 */
	private static void addTriangle(TriangleData triData, double[][] triangle) {
		// Coordinates are narrowed to float. A vertex whose float coordinates exactly match one
		// already in triData is reused, so adjacent triangles on one side share TriangleVertex
		// objects.
		Point3f tempPoint = new Point3f((float) triangle[0][0], (float) triangle[0][1], (float) triangle[0][2]);
		TriangleVertex vert1 = null;
		if (triData.containsVertex(tempPoint)) {
			vert1 = triData.getVertex(tempPoint);
		} else {
			vert1 = new TriangleVertex(tempPoint);
			triData.addVertex(vert1.point, vert1);
		}

		tempPoint = new Point3f((float) triangle[1][0], (float) triangle[1][1], (float) triangle[1][2]);
		TriangleVertex vert2 = null;
		if (triData.containsVertex(tempPoint)) {
			vert2 = triData.getVertex(tempPoint);
		} else {
			vert2 = new TriangleVertex(new Point3f(tempPoint));
			triData.addVertex(vert2.point, vert2);
		}
		tempPoint = new Point3f((float) triangle[2][0], (float) triangle[2][1], (float) triangle[2][2]);
		TriangleVertex vert3 = null;
		if (triData.containsVertex(tempPoint)) {
			vert3 = triData.getVertex(tempPoint);
		} else {
			vert3 = new TriangleVertex(new Point3f(tempPoint));
			triData.addVertex(vert3.point, vert3);
		}
		Triangle tri = new Triangle(vert1, vert2, vert3);

		// The triangle is linked both ways: into triData and into each of its three vertices.
		triData.addTriangle(tri);
		vert1.addTriangle(tri);
		vert2.addTriangle(tri);
		vert3.addTriangle(tri);
	}

	/**
	 * Add this triangle to the tri data.
	 *
	 * @param triData
	 *            The set of triangle data we are adding to
	 * @param triangle
	 *            An array of three vertex points
	 */
	private static void addTriangle(TriangleData triData, Point3d[] triangle) {
		// This works the same way as the array version. It builds new Point3f objects, so callers
		// may reuse the Point3d inputs afterwards.
		Point3f tempPoint = new Point3f((float) triangle[0].x, (float) triangle[0].y, (float) triangle[0].z);
		TriangleVertex vert1 = null;
		if (triData.containsVertex(tempPoint)) {
			vert1 = triData.getVertex(tempPoint);
		} else {
			vert1 = new TriangleVertex(tempPoint);
			triData.addVertex(vert1.point, vert1);
		}

		tempPoint = new Point3f((float) triangle[1].x, (float) triangle[1].y, (float) triangle[1].z);
		TriangleVertex vert2 = null;
		if (triData.containsVertex(tempPoint)) {
			vert2 = triData.getVertex(tempPoint);
		} else {
			vert2 = new TriangleVertex(new Point3f(tempPoint));
			triData.addVertex(vert2.point, vert2);
		}
		tempPoint = new Point3f((float) triangle[2].x, (float) triangle[2].y, (float) triangle[2].z);
		TriangleVertex vert3 = null;
		if (triData.containsVertex(tempPoint)) {
			vert3 = triData.getVertex(tempPoint);
		} else {
			vert3 = new TriangleVertex(new Point3f(tempPoint));
			triData.addVertex(vert3.point, vert3);
		}
		Triangle tri = new Triangle(vert1, vert2, vert3);

		triData.addTriangle(tri);
		vert1.addTriangle(tri);
		vert2.addTriangle(tri);
		vert3.addTriangle(tri);
	}
}
