/*
 * Replaces a closed LOI outline with its convex hull, computed on integer points read from the
 * shape's path. doOperation loads the path into the points array. doConvexHull then seeds
 * convexShape with the outline's north, south, east and west extremes, reverses the point order
 * when isCW reports a clockwise outline, and repeatedly calls updateConvexShape to insert, after
 * each hull point, the outline point lying farthest outside the edge to the next hull point. Each
 * edge is first rotated upright by the angle from calculateAngle, so the outside test becomes a
 * comparison of rotated x values. Passes repeat until one adds nothing, and makeShape turns
 * convexShape into the path written back to the shape. The points, extremes, closed flag and
 * convexShape are instance state overwritten by each operation, so calls on one instance must not
 * overlap.
 */
package edu.garsalio.ric.roi.lines.operations;

import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 *
 * Class which performs convex hull operations on LOI shapes
 */
public class ConvexHullOperations {
  // Extreme points
  private Point eastPoint;
  /**
   * Last outline point of an open outline; for a closed outline it is set to the east extreme.
   */
  private Point endPoint;
  private Point northPoint;
  private Point southPoint;
  /**
   * First outline point of an open outline, or the north extreme of a closed one; doConvexHull
   * ends each pass when it comes back to this point.
   */
  private Point startPoint;
  private Point westPoint;
  // Other data members
  private Point[] points;
  /**
   * True when the path held a SEG_CLOSE segment; it decides how extremes, orientation and the
   * output path are built.
   */
  private boolean closed;
  /**
   * Hull points in outline order, looked up with indexOf and so by Point equality; reused and
   * cleared for each operation.
   */
  private final Vector<Point> convexShape;

  /**
   * Constructor
   */
  public ConvexHullOperations() {
    convexShape = new Vector<Point>();
  }

  /**
   * Returns the rotation that stands the edge from currentPoint to nextPoint upright under
   * AffineTransform.setToRotation. For SE with a step of (3,4) the angle is asin(3/5); rotating
   * gives x' = 3*4/5 - 4*3/5 = 0 and y' = 5, so south-going edges point down and north-going ones
   * point up. Horizontal edges need a quarter turn and vertical ones none, and an unrecognised
   * direction gives 0.
   */
  private double calculateAngle(Point currentPoint, Point nextPoint, 
          String direction) {
    boolean isWE = false;
    boolean isEW = false;
    boolean isSN = false;
    boolean isNS = false;
    boolean isSE = false;
    boolean isSW = false;
    boolean isNE = false;
    boolean isNW = false;

    double opp;
    double adj;
    double hyp;

    if (direction.equals("NW")) {
      isNW = true;
    } else if (direction.equals("NE")) {
      isNE = true;
    } else if (direction.equals("SW")) {
      isSW = true;
    } else if (direction.equals("SE")) {
      isSE = true;
    } else if (direction.equals("NS")) {
      isNS = true;
    } else if (direction.equals("SN")) {
      isSN = true;
    } else if (direction.equals("EW")) {
      isEW = true;
    } else if (direction.equals("WE")) {
      isWE = true;
    }

    double angle = 0.0d;

    if (isSE) {
      opp = nextPoint.x - currentPoint.x;
      adj = nextPoint.y - currentPoint.y;
      hyp = Math.sqrt((opp * opp) + (adj * adj));
      angle = Math.asin(opp / hyp);
    } else if (isSW) {
      opp = currentPoint.x - nextPoint.x;
      adj = nextPoint.y - currentPoint.y;
      hyp = Math.sqrt((opp * opp) + (adj * adj));
      angle = Math.asin(opp / hyp) * -1d;
    } else if (isNE) {
      opp = nextPoint.x - currentPoint.x;
      adj = currentPoint.y - nextPoint.y;
      hyp = Math.sqrt((opp * opp) + (adj * adj));
      angle = Math.asin(opp / hyp) * -1d;
    } else if (isNW) {
      opp = currentPoint.x - nextPoint.x;
      adj = currentPoint.y - nextPoint.y;
      hyp = Math.sqrt((opp * opp) + (adj * adj));
      angle = Math.asin(opp / hyp);
    } else if (isNS) {
      angle = 0d;
    } else if (isSN) {
      angle = 0d;
    } else if (isEW) {
      angle = Math.PI / 2d;
    } else if (isWE) {
      angle = Math.PI / 2d;
    }

    return angle;
  }

  /**
   * Runs the hull passes and returns false after logging if any step throws, in which case
   * doOperation leaves the shape untouched.
   */
  private boolean doConvexHull() {
    boolean success = true;

    try {
      findExtremePoints();
      initializeConvexShape();

      // Reversing makes every outline run the same way, so the fixed side choice in
      // updateConvexShape faces outward. Extremes and hull are then rebuilt, because start and end
      // swap for an open outline, ties now keep a different first point, and the hull must follow
      // the new order.
      if (isCW()) { // if false, is counter-clockwise
        // reverse the order of points
        reverseOrder();
        // reinitialize
        findExtremePoints();
        initializeConvexShape();
      }

      // nextPoint is taken before updateConvexShape runs, so a point it inserts is passed over in
      // this pass and examined in the next one.
      Point currentPoint = convexShape.elementAt(0);
      Point nextPoint = getNextPoint(currentPoint);
      boolean found = false;

      do {
        found |= updateConvexShape(currentPoint);

        currentPoint = nextPoint;
        nextPoint = getNextPoint(currentPoint);

        if (nextPoint == null) {
          nextPoint = startPoint;
        }

        // Back at startPoint a pass is complete; the loop stops only after a whole pass inserts
        // nothing, meaning no edge has an outline point outside it.
        if (currentPoint == startPoint) {
          if (!found) {
            break;
          } else {
            found = false; // reset and loop all over again
          }
        }
      } while (true);
    } catch (Exception ex) {
      AppLogger.error(ex);
      success = false;
    }

    return success;
  }

  /**
   * Method to do convex hull on a LOI shape
   * 
   * @param shape LOI shape of interest
   */
  public void doOperation(LOIShape shape) {
    // The closed flag used for the hull comes from a SEG_CLOSE segment in the path rather than
    // from isClosed, so a shape reporting closed whose path lacks one is handled as an open
    // outline.
    if (shape.isClosed()) {
      initialize(shape.getPathIterator(null));

      boolean success = doConvexHull();

      if (success) {
        // Make new shape and set in shape
        Shape aShape = makeShape();
        shape.setPath(aShape.getPathIterator(null));
      }
    } else {
      throw new IllegalArgumentException("Shape is not closed!");
    }
  }

  /**
   * Names the compass step from currentPoint to nextPoint with y growing downward, so a larger y
   * is south: SE means right and below, WE straight right, NS straight down. Equal points give
   * null, and the equals call on it in updateConvexShape then throws, which doConvexHull catches.
   */
  private String findDirection(Point currentPoint, Point nextPoint) {
    boolean isWE = false;
    boolean isEW = false;
    boolean isSN = false;
    boolean isNS = false;
    boolean isSE = false;
    boolean isSW = false;
    boolean isNE = false;
    boolean isNW = false;

    if (nextPoint.x > currentPoint.x) {
      if (nextPoint.y > currentPoint.y) {
        isSE = true;
      } else if (nextPoint.y < currentPoint.y) {
        isNE = true;
      } else {
        isWE = true;
      }
    } else if (nextPoint.x < currentPoint.x) {
      if (nextPoint.y > currentPoint.y) {
        isSW = true;
      } else if (nextPoint.y < currentPoint.y) {
        isNW = true;
      } else {
        isEW = true;
      }
    } else if (nextPoint.y > currentPoint.y) {
      isNS = true;
    } else if (nextPoint.y < currentPoint.y) {
      isSN = true;
    }

    if (isNW) {
      return "NW";
    } else if (isNE) {
      return "NE";
    } else if (isSW) {
      return "SW";
    } else if (isSE) {
      return "SE";
    } else if (isNS) {
      return "NS";
    } else if (isSN) {
      return "SN";
    } else if (isEW) {
      return "EW";
    } else if (isWE) {
      return "WE";
    }

    return null;
  }

  /**
   * Strict comparisons keep the first point met for each extreme, so ties go to the earliest in
   * outline order.
   */
  private void findExtremePoints() {
    for (int ctr = 0; ctr < points.length; ctr++) {
      if (!closed && (ctr == 0)) {
        startPoint = points[ctr];
      } else if (!closed && (ctr == points.length - 1)) {
        endPoint = points[ctr];
      }

      if (ctr == 0) {
        westPoint = eastPoint = southPoint = northPoint = points[ctr];
      } else {
        if (points[ctr].y < northPoint.y) {
          northPoint = points[ctr];
        }

        if (points[ctr].y > southPoint.y) {
          southPoint = points[ctr];
        }

        if (points[ctr].x > eastPoint.x) {
          eastPoint = points[ctr];
        }

        if (points[ctr].x < westPoint.x) {
          westPoint = points[ctr];
        }
      }
    }

    if (closed) {
      startPoint = northPoint;
      endPoint = eastPoint;
    }
  }

  /**
   * Gives the hull point after currentPoint, wrapping from the last entry to the first; a point
   * not in the hull gets index -1 and so returns the first element, and an empty hull makes
   * firstElement throw.
   */
  private Point getNextPoint(Point currentPoint) {
    int index = convexShape.indexOf(currentPoint);
    int size = convexShape.size();

    if (index < size - 1) {
      return convexShape.elementAt(index + 1);
    }

    return convexShape.firstElement();
  }

  /**
   * Reads only the first coordinate pair of each segment, truncated to int, and drops a point
   * equal to the one before it, so (1.7,2.2) followed by (1.2,2.9) keeps just (1,2). Reading stops
   * at the first SEG_CLOSE.
   */
  private void initialize(PathIterator it) {
    closed = false;

    Vector<Point> allPoints = new Vector<Point>();
    double[] segment = new double[4];
    boolean close;
    int lastSegY = -1;
    int lastSegX = -1;
    int currentSegY = -1;
    int currentSegX = -1;

    while (!it.isDone() && !closed) {
      close = (it.currentSegment(segment) == PathIterator.SEG_CLOSE);
      currentSegX = (int) segment[0];
      currentSegY = (int) segment[1];

      if (close) {
        closed = true;
      } else if ((lastSegX != currentSegX) || (lastSegY != currentSegY)) {
        allPoints.add(new Point(currentSegX, currentSegY));
      }

      lastSegX = currentSegX;
      lastSegY = currentSegY;
      it.next();
    }

    int num = allPoints.size();
    points = new Point[num];

    for (int ctr = 0; ctr < num; ctr++) {
      points[ctr] = allPoints.elementAt(ctr);
    }
  }

  /**
   * Adds extremes in outline order; the else-if chain means a point that is, say, both north and
   * east is added once. For an open outline the start and end stay the first and last hull entries
   * and are not added again as extremes.
   */
  private void initializeConvexShape() {
    convexShape.clear();

    if (!closed) {
      convexShape.add(startPoint);

      for (Point point : points) {
        if ((point == northPoint) && (point != startPoint) && 
                (point != endPoint)) {
          convexShape.add(northPoint);
        } else if (point == southPoint && (point != startPoint) && 
                (point != endPoint)) {
          convexShape.add(southPoint);
        } else if (point == eastPoint && (point != startPoint) && 
                (point != endPoint)) {
          convexShape.add(eastPoint);
        } else if (point == westPoint && (point != startPoint) && 
                (point != endPoint)) {
          convexShape.add(westPoint);
        }
      }

      convexShape.add(endPoint);
    } else {
      for (Point point : points) {
        if (point == northPoint) {
          convexShape.add(northPoint);
        } else if (point == southPoint) {
          convexShape.add(southPoint);
        } else if (point == eastPoint) {
          convexShape.add(eastPoint);
        } else if (point == westPoint) {
          convexShape.add(westPoint);
        }
      }
    }
  }

  private boolean isCW() {
    // A closed outline is decided by the sign of its shoelace sum; with y pointing down a
    // positive sum runs clockwise. Otherwise skips an open outline's start point when it is not
    // an extreme, so the first two extremes decide the orientation. With y pointing down, N to E,
    // E to S, S to W and W to N run clockwise. For an open outline, fewer than two hull entries
    // makes elementAt throw, which doConvexHull catches.
    if (closed) {
      long area = 0;

      for (int ctr = 0; ctr < points.length; ctr++) {
        Point a = points[ctr];
        Point b = points[(ctr + 1) % points.length];
        area += ((long) a.x * b.y) - ((long) b.x * a.y);
      }

      return area > 0;
    }

    int startNum = (!((startPoint == northPoint) || 
            (startPoint == eastPoint) || (startPoint == westPoint) || 
            (startPoint == southPoint)) ? 1 : 0);
    Point firstPoint = convexShape.elementAt(startNum);
    Point secondPoint = convexShape.elementAt(startNum + 1);

    if ((firstPoint == northPoint) && (secondPoint == eastPoint)) {
      return true;
    }

    if ((firstPoint == eastPoint) && (secondPoint == southPoint)) {
      return true;
    }

    if ((firstPoint == southPoint) && (secondPoint == westPoint)) {
      return true;
    }

    if ((firstPoint == westPoint) && (secondPoint == northPoint)) {
      return true;
    }

    return false;
  }

  /**
   * Draws the hull as a polyline in convexShape order, closing it only for closed outlines; an
   * empty hull gives an empty path.
   */
  private Shape makeShape() {
    GeneralPath path = new GeneralPath();
    Enumeration<Point> en = convexShape.elements();
    Point current = null;

    if (en.hasMoreElements()) {
      current = en.nextElement();
      path.moveTo(current.x, current.y);

      while (en.hasMoreElements()) {
        current = en.nextElement();
        path.lineTo(current.x, current.y);
      }

      if (closed) {
        path.closePath();
      }
    }

    return path;
  }

  /**
   * Reverses points in place; with five points it swaps 0 with 4 and 1 with 3 and leaves index 2.
   */
  private void reverseOrder() {
    Point temp = null;

    for (int ctr = 0; ctr < points.length / 2; ctr++) {
      int index = points.length - 1 - ctr;
      temp = points[ctr];
      points[ctr] = points[index];
      points[index] = temp;
    }
  }

  /**
   * Looks for outline points outside the edge from currentPoint to its hull successor and inserts
   * the farthest one right after currentPoint, returning whether it did. Outline points are
   * matched by identity, which works because hull entries are the same objects held in points.
   */
  private boolean updateConvexShape(Point currentPoint) {
    Point nextPoint = getNextPoint(currentPoint);

    if (nextPoint == null) {
      return false;
    }

    boolean searchLeft = false;
    String direction = findDirection(currentPoint, nextPoint);
    double angle = 0d;

    // searchLeft is true where the rotated edge points down (SE, SW, NS, WE). For the edge from
    // (0,0) to (-2,2), a SW step, the angle is -pi/4; the point (-2,0) beyond it rotates to x of
    // about -1.41, left of the edge at x = 0, so it qualifies.
    if (direction.equals("NW")) {
      searchLeft = false;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("NE")) {
      searchLeft = false;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("SW")) {
      searchLeft = true;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("SE")) {
      searchLeft = true;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("NS")) {
      searchLeft = true;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("SN")) {
      searchLeft = false;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("EW")) {
      searchLeft = false;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    } else if (direction.equals("WE")) {
      searchLeft = true;
      angle = calculateAngle(currentPoint, nextPoint, direction);
    }

    boolean primed = false;
    boolean finished = false;
    // Rotation is about the origin rather than currentPoint, which does not matter because only
    // differences of rotated x are compared.
    AffineTransform transform = new AffineTransform();
    transform.setToRotation(angle);

    Point2D.Double rotatedConvexPoint = new Point2D.Double();
    Point2D.Double rotatedShapePoint = new Point2D.Double();
    Point convexPointNew = null;
    Point2D.Double convexPointNewRotated = new Point2D.Double();
    double oldVal;
    double newVal;

    // Walk the outline from the current hull point to the next one, wrapping
    // around, and keep the point lying farthest outside the hull edge
    for (int ctr = 0; !finished; ctr++) {
      // Wraps to index 0 so an edge whose span crosses the end of the array is still walked. For
      // an open outline the step from end to start meets the start right after wrapping and adds
      // nothing.
      if (ctr == points.length) {
        ctr = 0;
      }

      if (points[ctr] == currentPoint) {
        primed = true;
      } else if (primed && (points[ctr] == nextPoint)) {
        finished = true;
        break;
      } else if (primed) {
        transform.transform(currentPoint, rotatedConvexPoint);
        transform.transform(points[ctr], rotatedShapePoint);

        // A candidate must lie strictly past the edge line; equal x means it sits on the line and
        // is ignored. Among candidates the larger distance wins, and on a tie the earlier one
        // stays.
        if (searchLeft) {
          if (rotatedShapePoint.getX() < rotatedConvexPoint.getX()) {
            if (convexPointNew == null) {
              convexPointNew = points[ctr];
            } else {
              transform.transform(convexPointNew, convexPointNewRotated);
              oldVal = rotatedConvexPoint.getX() - convexPointNewRotated.getX();
              newVal = rotatedConvexPoint.getX() - rotatedShapePoint.getX();

              if (newVal > oldVal) {
                convexPointNew = points[ctr];
              }
            }
          }
        } else {
          if (rotatedShapePoint.getX() > rotatedConvexPoint.getX()) {
            if (convexPointNew == null) {
              convexPointNew = points[ctr];
            } else {
              transform.transform(convexPointNew, convexPointNewRotated);
              oldVal = convexPointNewRotated.getX() - rotatedConvexPoint.getX();
              newVal = rotatedShapePoint.getX() - rotatedConvexPoint.getX();

              if (newVal > oldVal) {
                convexPointNew = points[ctr];
              }
            }
          }
        }
      }
    }

    // Inserting right after currentPoint keeps hull order matching outline order, so the new point
    // splits the edge into two edges checked in later passes.
    if (convexPointNew != null) {
      int currentIndex = convexShape.indexOf(currentPoint);
      convexShape.insertElementAt(convexPointNew, currentIndex + 1);
    }

    return (convexPointNew != null);
  }
}
