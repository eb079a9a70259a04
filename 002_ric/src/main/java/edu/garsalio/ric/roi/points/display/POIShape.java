/*
 * Represents a point of interest as a java.awt.Shape that is only a location. It has zero-size
 * bounds at (xLoc, yLoc) and contains nothing, and it intersects a rectangle when the point lies
 * inside it. Each getPathIterator call builds a new POIPathIterator from the POI's current
 * selection, highlight, immutable and special color states, its user's activity and its graphics,
 * so changes to the POI show on the next draw.
 */
package edu.garsalio.ric.roi.points.display;

import edu.garsalio.ric.roi.points.POI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class POIShape implements Shape {
    private POI myPOI;
    /**
     * Public because POI moves its three shapes by setting these fields directly.
     */
    public int xLoc;
    public int yLoc;

    public POIShape(int xLoc, int yLoc, POI myPOI) {
        this.xLoc = xLoc;
        this.yLoc = yLoc;
        this.myPOI = myPOI;
    }

    public boolean contains(double x, double y) {
        // A point has no area, so none of the contains methods reports any point or rectangle
        // inside it.
        return false;
    }

    public boolean contains(double x, double y, double w, double h) {
        return false;
    }

    public boolean contains(Point2D p) {
        return false;
    }

    public boolean contains(Rectangle2D r) {
        return false;
    }

    /**
     * Return the bounds of this shape
     */
    public Rectangle getBounds() {
        return new Rectangle(xLoc, yLoc, 0, 0);
    }

    /**
     * Return the bounds of this shape
     */
    public Rectangle2D getBounds2D() {
        return getBounds();
    }

    public PathIterator getPathIterator(AffineTransform at) {
        return new POIPathIterator(new Point(xLoc, yLoc), at, myPOI.isSelected(),
                myPOI.isSpecial(), myPOI.isHighlighted(),
                myPOI.isImmutable(), myPOI.getSpecialColor(),
                myPOI.getUser().isActive(),
                myPOI.getGraphics());
    }

    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        // The flatness is ignored and the same iterator as the plain call is returned.
        return getPathIterator(at);
    }

    /**
     * Does the given rectangle contain this point
     */
    public boolean intersects(double x, double y, double w, double h) {
        // Edges count as inside: with x = 0 and w = 10, an xLoc of 10 passes and 11 fails.
        if ((xLoc >= x) && (xLoc <= (x + w))
                && (yLoc >= y) && (yLoc <= (y + h))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Does the given rectangle contain this point
     */
    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }
}
