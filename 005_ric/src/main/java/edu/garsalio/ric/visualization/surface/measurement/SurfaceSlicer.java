package edu.garsalio.ric.visualization.surface.measurement;

import edu.garsalio.ric.visualization.surface.SurfacePosition;
import edu.garsalio.ric.visualization.surface.SurfaceUtils;
import edu.garsalio.ric.visualization.surface.primitives.LineSegment;
import edu.garsalio.ric.visualization.surface.primitives.Polygon;
import edu.garsalio.ric.visualization.surface.primitives.Triangle;
import edu.garsalio.ric.visualization.surface.primitives.TriangleData;
import edu.garsalio.ric.visualization.surface.primitives.Vertex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

/**
 * This class will slice a surface at a given location along a given axis (x, y, or z values)
 */

public class SurfaceSlicer {

  /**
   * Axis codes double as indices into coordinate arrays, so x, y and z must stay 0, 1 and 2.
   */
  public static final int SLICE_X = 0;
  public static final int SLICE_Y = 1;
  public static final int SLICE_Z = 2;

  /**
   * This method is for slicing a mesh at the current slicing plane.
   * 
   * @param data the mesh and/or overlay to slice
   * @param position The position to slice at (also holds image transformation matrix)
   * @param currentCoor the position to slice at
   * @param axis the axis to slice, x, y, or z (0, 1, 2)
   * @param isPos whether to return the portion on the positive side of the plane, or the portion
   *        on the negative side
   * @param doCutSurface whether to cut the surface holes at the slicing plane
   * @param ctrPart the part index passed to the resulting {@link TriangleData}
   * @return the TriangleData (vertices, triangles) of the sliced portion on the side of the plane
   *         selected by isPos
   */
  public static TriangleData sliceShape(SurfaceDataHolder data, SurfacePosition position,
      Point3d currentCoor, int axis, boolean isPos, boolean doCutSurface, int ctrPart) {
    // Checked once so that the per-vertex transform is skipped entirely when the image transform
    // is the identity.
    boolean hasTransform = !position.isImageTransformIdentity();
    double[] edgeLocs = new double[3];
    currentCoor.get(edgeLocs);
    double[][] triangle = new double[3][3];
    HashSet<LineSegment> edgeLineSegments = new HashSet<>();

    // For speed we initialize things that won't change in each loop, and reuse the memory for each
    // four points of the quadrilateral that gets split into two triangles
    Point3d[] pointsToTriangulate = new Point3d[4];
    Point3d[] triangleNew = new Point3d[3];
    // for {@link SurfaceUtils#fixOrder} parameters
    Point3d[] triNew = new Point3d[3];
    Point3d[] triOld = new Point3d[3];
    Point3d pointA = new Point3d();
    Point3d pointB = new Point3d();
    Point3d pointC = new Point3d();
    Point3d pointD = new Point3d();
    Point3d pointE = new Point3d();
    Point3d pointF = new Point3d();
    Point3d pointG = new Point3d();
    Point3d pointH = new Point3d();
    Point3d pointI = new Point3d();
    Vector3d cpA = new Vector3d();
    Vector3d cpB = new Vector3d();
    Vector3d cpC = new Vector3d();
    Vector3d cpD = new Vector3d();

    // positive and negative refer to the location in relation to the cutting plane
    // negative means lower values along the axis, positive means higher values
    TriangleData triDataNeg = new TriangleData(ctrPart);
    TriangleData triDataPos = new TriangleData(ctrPart);
    while (data.hasMoreTriangles()) {
      Point3f[] tri = data.getNextTriangle();
      // if we have a transformation, then apply it to each of the vertices so that we can compare
      // them against the slicing plane
      for (int ctrPoint = 0; ctrPoint < 3; ctrPoint++) {
        // The transformed coordinates are written back into the points of tri itself, not into
        // copies.
        Point3f tempPoint = tri[ctrPoint];
        if (hasTransform) {
          pointH.x = (tempPoint.x);
          pointH.y = (tempPoint.y);
          pointH.z = (tempPoint.z);
          position.applyImageTransform(pointH, pointI);
          tempPoint.x = (float) pointI.x;
          tempPoint.y = (float) pointI.y;
          tempPoint.z = (float) pointI.z;
        }
        triangle[ctrPoint][0] = (double) tempPoint.x;
        triangle[ctrPoint][1] = (double) tempPoint.y;
        triangle[ctrPoint][2] = (double) tempPoint.z;
      }
      // Zero-area triangles are dropped before classification; a zero crossing-edge length would
      // otherwise divide by zero in alpha.
      double area = SurfaceUtils.calculateArea(triangle);
      // skip degenerate triangles
      if (area == 0) {
        continue;
      }
      // Classification codes: -14 and -6 are wholly negative, 6 and 14 wholly positive, -2 and 2
      // have an edge on the plane, -4 and 4 cut two edges, and 0 cuts through a vertex. Any other
      // code adds the triangle to neither side.
      int pos = SurfaceUtils.positionRelativeToAxis(triangle, edgeLocs[axis], axis);
      if (pos == -14) {
        addTriangle(triDataNeg, triangle);
      } else if (pos == -6) {
        addTriangle(triDataNeg, triangle);
      } else if (pos == -2) { // one edge is against cutting plane, and other
        // is on left
        // line segments for capping surface if needed
        LineSegment ls = new LineSegment();
        for (int ctrP = 0; ctrP < 3; ctrP++) {
          // Vertices within 1e-06 of the plane count as lying on it and form the capping segment.
          if (Math.abs(triangle[ctrP][axis] - edgeLocs[axis]) < 1e-06) {
            ls.addPoint(new Point3d(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]));
          }
        }
        addTriangle(triDataNeg, triangle);
        edgeLineSegments.add(ls);
      } else if (pos == -4) { // two intersection points between
                              // cutting plane and edges
        LineSegment ls = new LineSegment();
        int triangulateIndex = 0;
        int triangleNewIndex = 0;
        for (int ctrP = 0; ctrP < 3; ctrP++) {
          // Edge from a negative to a positive vertex. alpha is the fraction of the way along it
          // where the plane lies; for example, a start at 2, an end at 6 and the plane at 3 give
          // alpha = 1/4.
          if ((triangle[ctrP][axis] < edgeLocs[axis])
              && (triangle[(ctrP + 1) % 3][axis] > edgeLocs[axis])) {
            double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
                / Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);
            pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
            pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
                triangle[(ctrP + 1) % 3][2]);
            pointC.interpolate(pointA, pointB, alpha);
            // Copies are stored because pointA to pointC are reused for every edge and again after
            // the loop.
            ls.addPoint(new Point3d(pointC));
            // Together with the other branch, this leaves pointsToTriangulate holding the negative
            // quadrilateral in cyclic order. Exactly one edge of each crossing kind exists, so all
            // four slots and all three triangleNew slots are filled.
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointA);
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointC);
            triangleNew[triangleNewIndex++] = new Point3d(pointC);
            triangleNew[triangleNewIndex++] = new Point3d(pointB);
          } else if ((triangle[ctrP][axis] > edgeLocs[axis])
              && (triangle[(ctrP + 1) % 3][axis] < edgeLocs[axis])) {
            double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
                / Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);
            pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
            pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
                triangle[(ctrP + 1) % 3][2]);
            pointC.interpolate(pointA, pointB, alpha);
            ls.addPoint(new Point3d(pointC));
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointC);
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointB);
            triangleNew[triangleNewIndex++] = new Point3d(pointC);
          }
        }
        // add line segment to be used for capping the shape
        edgeLineSegments.add(ls);
        // get points
        pointA.set(triangle[0][0], triangle[0][1], triangle[0][2]);
        pointB.set(triangle[1][0], triangle[1][1], triangle[1][2]);
        pointC.set(triangle[2][0], triangle[2][1], triangle[2][2]);
        // set order for calculating point cross product
        triOld[0] = pointA;
        triOld[1] = pointB;
        triOld[2] = pointC;
        // The quadrilateral is split along its diagonal 0-2 into triangles (0,1,2) and (2,3,0).
        triNew[0] = pointsToTriangulate[0];
        triNew[1] = pointsToTriangulate[1];
        triNew[2] = pointsToTriangulate[2];
        // this makes it so that for each triangle, the order will be the same as the original
        // shape for cross product
        // direction
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add the first of two new triangles to the negative surface portion
        addTriangle(triDataNeg, triNew);
        // do for the second of two new triangles
        triNew[0] = pointsToTriangulate[2];
        // The second half of the quadrilateral shares the diagonal 0-2 with the first.
        triNew[1] = pointsToTriangulate[3];
        triNew[2] = pointsToTriangulate[0];
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add the second of two new triangles to the negative surface portion
        addTriangle(triDataNeg, triNew);
        // fix order for new triangle on positive side of cutting plane
        SurfaceUtils.fixOrder(triOld, triangleNew, cpA, cpB, cpC, cpD);
        // add to positive portion of surface
        addTriangle(triDataPos, triangleNew);
      } else if (pos == 0) { // one intersection point between plane and
                             // inside of
                             // edge
        LineSegment ls = new LineSegment();
        // This assumes one vertex strictly below the plane, one exactly on it and one strictly
        // above. An index with no match stays 0.
        int negIndex = 0;
        int alignIndex = 0;
        int posIndex = 0;
        // get indices for points relative to cutting plane
        for (int ctrP = 0; ctrP < 3; ctrP++) {
          if (triangle[ctrP][axis] < edgeLocs[axis]) {
            negIndex = ctrP;
          } else if (triangle[ctrP][axis] == edgeLocs[axis]) {
            alignIndex = ctrP;
          } else if (triangle[ctrP][axis] > edgeLocs[axis]) {
            posIndex = ctrP;
          }
        }
        // get intersection point between intersecting edge and plane
        double alpha = Math.abs(triangle[negIndex][axis] - edgeLocs[axis])
            / Math.abs(triangle[negIndex][axis] - triangle[posIndex][axis]);
        pointA.set(triangle[negIndex][0], triangle[negIndex][1], triangle[negIndex][2]);
        pointB.set(triangle[posIndex][0], triangle[posIndex][1], triangle[posIndex][2]);
        pointC.interpolate(pointA, pointB, alpha);
        pointD.set(triangle[alignIndex][0], triangle[alignIndex][1], triangle[alignIndex][2]);
        ls.addPoint(new Point3d(pointC));
        ls.addPoint(new Point3d(pointD));
        edgeLineSegments.add(ls);
        // get points
        pointE.set(triangle[0][0], triangle[0][1], triangle[0][2]);
        pointF.set(triangle[1][0], triangle[1][1], triangle[1][2]);
        pointG.set(triangle[2][0], triangle[2][1], triangle[2][2]);
        // set order for calculating point cross product
        triOld[0] = pointE;
        triOld[1] = pointF;
        triOld[2] = pointG;
        // The negative half is the negative vertex, the on-plane vertex and the cut point.
        triNew[0] = pointA;
        triNew[1] = pointD;
        triNew[2] = pointC;
        // fix order
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add to negative side
        addTriangle(triDataNeg, triNew);
        // The positive half is the on-plane vertex, the positive vertex and the cut point.
        triNew[0] = pointD;
        triNew[1] = pointB;
        triNew[2] = pointC;
        // fix order
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add to positive side
        addTriangle(triDataPos, triNew);
      } else if (pos == 4) { // two intersection points between cutting plane and edges,
        // with the split quadrilateral on the positive side
        LineSegment ls = new LineSegment();
        int triangulateIndex = 0;
        int triangleNewIndex = 0;
        for (int ctrP = 0; ctrP < 3; ctrP++) {
          // This mirrors the -4 case with the sides swapped: the quadrilateral goes to the
          // positive side and the single triangle to the negative side.
          if ((triangle[ctrP][axis] > edgeLocs[axis])
              && (triangle[(ctrP + 1) % 3][axis] < edgeLocs[axis])) {
            double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
                / Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);
            pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
            pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
                triangle[(ctrP + 1) % 3][2]);
            pointC.interpolate(pointA, pointB, alpha);
            ls.addPoint(new Point3d(pointC));
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointA);
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointC);
            triangleNew[triangleNewIndex++] = new Point3d(pointC);
            triangleNew[triangleNewIndex++] = new Point3d(pointB);
          } else if ((triangle[ctrP][axis] < edgeLocs[axis])
              && (triangle[(ctrP + 1) % 3][axis] > edgeLocs[axis])) {
            double alpha = Math.abs(triangle[ctrP][axis] - edgeLocs[axis])
                / Math.abs(triangle[ctrP][axis] - triangle[(ctrP + 1) % 3][axis]);
            pointA.set(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]);
            pointB.set(triangle[(ctrP + 1) % 3][0], triangle[(ctrP + 1) % 3][1],
                triangle[(ctrP + 1) % 3][2]);
            pointC.interpolate(pointA, pointB, alpha);
            ls.addPoint(new Point3d(pointC));
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointC);
            pointsToTriangulate[triangulateIndex++] = new Point3d(pointB);
            triangleNew[triangleNewIndex++] = new Point3d(pointC);
          }
        }
        edgeLineSegments.add(ls);
        // maintain consistency of surface direction
        pointA.set(triangle[0][0], triangle[0][1], triangle[0][2]);
        pointB.set(triangle[1][0], triangle[1][1], triangle[1][2]);
        pointC.set(triangle[2][0], triangle[2][1], triangle[2][2]);
        // set order for calculating point cross product
        triOld[0] = pointA;
        triOld[1] = pointB;
        triOld[2] = pointC;
        triNew[0] = pointsToTriangulate[0];
        triNew[1] = pointsToTriangulate[1];
        triNew[2] = pointsToTriangulate[2];
        // fix point order for cross product
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add first new triangle to positive side
        addTriangle(triDataPos, triNew);
        // do same for second triangles
        triNew[0] = pointsToTriangulate[2];
        triNew[1] = pointsToTriangulate[3];
        triNew[2] = pointsToTriangulate[0];
        SurfaceUtils.fixOrder(triOld, triNew, cpA, cpB, cpC, cpD);
        // add second new triangle to positive side
        addTriangle(triDataPos, triNew);
        // fix order for new triangle on negative side
        SurfaceUtils.fixOrder(triOld, triangleNew, cpA, cpB, cpC, cpD);
        // add to negative side
        addTriangle(triDataNeg, triangleNew);

      } else if (pos == 2) { // right edge on cutting plane
        // add line segments for capping surface if needed
        LineSegment ls = new LineSegment();
        for (int ctrP = 0; ctrP < 3; ctrP++) {
          if (Math.abs(triangle[ctrP][axis] - edgeLocs[axis]) < 1e-06) {
            ls.addPoint(new Point3d(triangle[ctrP][0], triangle[ctrP][1], triangle[ctrP][2]));
          }
        }
        edgeLineSegments.add(ls);
        addTriangle(triDataPos, triangle);
      } else if (pos == 6) { // triangle goes to positive side
        addTriangle(triDataPos, triangle);
      } else if (pos == 14) { // triangle goes to positive side
        addTriangle(triDataPos, triangle);
      }
    }
    // Both sides are always built, but only the requested one is returned.
    if (isPos) {
      return triDataPos;
    } else {
      return triDataNeg;
    }
  }

  /**
   * Creates the {@link Polygon}s from the line segments defining the outline of the slice. Will
   * also decide which polygons are within other polygons.
   * 
   * @param segments the line segments to convert to polygons
   * @param axis the axis described by the polygons
   * @return the polygons
   */
  public static Polygon[] createPolygons(HashSet<LineSegment> segments, int axis) {
    Vector<Polygon> polygons = new Vector<>();
    // Segments are removed from the caller's set as they are chained, so the set is consumed.
    while (segments.size() > 0) {
      Vector<Point3d> points = new Vector<>();
      Point3d currentPoint = null;
      Point3d startPoint = null;
      Vector<LineSegment> segmentsRemoved = new Vector<>();
      // A contour closes when the walk returns to the start point, with every coordinate within
      // 1e-06. The start point itself is not added until the closing segment's end lands on it.
      outer: while ((startPoint == null) || !currentPoint.epsilonEquals(startPoint, 1e-06)) {
        Iterator<LineSegment> it = segments.iterator();
        LineSegment ls = null;
        boolean found = false;
        while (it.hasNext()) {
          ls = it.next();
          if (startPoint == null) {
            startPoint = ls.getPoints()[0];
            currentPoint = ls.getPoints()[1];
            points.add(currentPoint);
            segmentsRemoved.add(ls);
            // Removing through the set is tolerated only because the break comes before the
            // iterator is used again.
            segments.remove(ls);
            found = true;
            break;
          } else if (ls.connects(currentPoint)) {
            Point3d point = ls.getOppositePoint(currentPoint);
            currentPoint = point;
            points.add(point);
            segmentsRemoved.add(ls);
            segments.remove(ls);
            found = true;
            break;
          }
        }
        // No segment continues the chain. The partial contour is discarded, and its segments are
        // restored only when a polygon exists to take them through addArea.
        if (!found) {
          points.removeAllElements();
          if (polygons.size() > 0) {
            segments.addAll(segmentsRemoved);
          }
          Iterator<Polygon> connectingPolygons = polygons.iterator();
          while (connectingPolygons.hasNext()) {
            Polygon poly = connectingPolygons.next();
            poly.addArea(segments);
          }
          break outer;
        }
      }
      // Fewer than three points cannot enclose an area.
      if (points.size() > 2) {
        polygons.add(new Polygon(points, axis));
      }
    }
    Polygon[] polygonArray = polygons.toArray(new Polygon[polygons.size()]);
    for (int ctrOut = 0; ctrOut < polygonArray.length; ctrOut++) {
      for (int ctrIn = 0; ctrIn < polygonArray.length; ctrIn++) {
        if (ctrOut != ctrIn) {
          // Every ordered pair is tested. A polygon's container level ends up as the number of
          // polygons enclosing it; for example, an island inside a hole inside an outer contour
          // gets level 2.
          if (polygonArray[ctrIn].contains(polygonArray[ctrOut])) {
            polygonArray[ctrIn].addContour(polygonArray[ctrOut]);
            polygonArray[ctrOut].setContainerLevel(polygonArray[ctrOut].getContainerLevel() + 1);
          }
        }
      }
    }
    for (int ctrOut = 0; ctrOut < polygonArray.length; ctrOut++) {
      polygonArray[ctrOut].orderPoints();
    }
    return polygonArray;
  }

  /**
   * Adds a first order triangle given by an array of points to the triangle set. Creates
   * {@link Vertex} objects out of the {@link Point3d}s.
   * 
   * @param triData the triangle data to add to
   * @param triangle the triangle to add
   */
  public static void addTriangle(TriangleData triData, Point3d[] triangle) {
    // Vertices are shared by exact float coordinates, so triangles with a common corner reuse one
    // Vertex. Corners that differ only by rounding stay separate.
    Point3f tempPoint = new Point3f((float) triangle[0].x, (float) triangle[0].y,
        (float) triangle[0].z);
    Vertex vert1 = null;
    if (triData.containsVertex(tempPoint)) {
      vert1 = triData.getVertex(tempPoint);
    } else {
      vert1 = new Vertex(tempPoint);
      triData.addVertex(vert1.point, vert1);
    }
    tempPoint = new Point3f((float) triangle[1].x, (float) triangle[1].y, (float) triangle[1].z);
    Vertex vert2 = null;
    if (triData.containsVertex(tempPoint)) {
      vert2 = triData.getVertex(tempPoint);
    } else {
      vert2 = new Vertex(new Point3f(tempPoint));
      triData.addVertex(vert2.point, vert2);
    }
    tempPoint = new Point3f((float) triangle[2].x, (float) triangle[2].y, (float) triangle[2].z);
    Vertex vert3 = null;
    if (triData.containsVertex(tempPoint)) {
      vert3 = triData.getVertex(tempPoint);
    } else {
      vert3 = new Vertex(new Point3f(tempPoint));
      triData.addVertex(vert3.point, vert3);
    }
    // Each vertex also records the triangle, giving back-links from vertex to triangle.
    Triangle tri = new Triangle(vert1, vert2, vert3);
    triData.addTriangle(tri);
    vert1.addTriangle(tri);
    vert2.addTriangle(tri);
    vert3.addTriangle(tri);
  }

  /**
   * Adds a first order triangle given by an array of coordinates to the triangle set. Creates
   * {@link Vertex} objects out of the coordinate rows.
   * 
   * @param triData the triangle data to add to
   * @param triangle the triangle to add
   */
  public static void addTriangle(TriangleData triData, double[][] triangle) {
    // This has the same float-keyed vertex sharing as the Point3d overload, but reads the
    // coordinates from rows of a double array.
    Point3f tempPoint = new Point3f((float) triangle[0][0], (float) triangle[0][1],
        (float) triangle[0][2]);
    Vertex vert1 = null;
    if (triData.containsVertex(tempPoint)) {
      vert1 = triData.getVertex(tempPoint);
    } else {
      vert1 = new Vertex(tempPoint);
      triData.addVertex(vert1.point, vert1);
    }
    tempPoint = new Point3f((float) triangle[1][0], (float) triangle[1][1], (float) triangle[1][2]);
    Vertex vert2 = null;
    if (triData.containsVertex(tempPoint)) {
      vert2 = triData.getVertex(tempPoint);
    } else {
      vert2 = new Vertex(new Point3f(tempPoint));
      triData.addVertex(vert2.point, vert2);
    }
    tempPoint = new Point3f((float) triangle[2][0], (float) triangle[2][1], (float) triangle[2][2]);
    Vertex vert3 = null;
    if (triData.containsVertex(tempPoint)) {
      vert3 = triData.getVertex(tempPoint);
    } else {
      vert3 = new Vertex(new Point3f(tempPoint));
      triData.addVertex(vert3.point, vert3);
    }
    Triangle tri = new Triangle(vert1, vert2, vert3);
    triData.addTriangle(tri);
    vert1.addTriangle(tri);
    vert2.addTriangle(tri);
    vert3.addTriangle(tri);
  }
}
