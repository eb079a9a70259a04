/*
 * Supplies a one-segment path for a single point marker and, when a Graphics2D is given, paints
 * that marker as a side effect of reading the segment. The constructor captures the point's flags
 * and colours. currentSegment maps the voxel centre through the transform, draws the marker and
 * sets done. After that first read isDone is true, and next never advances.
 */
package edu.garsalio.ric.roi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class POIPathIterator implements PathIterator {
    private Point point;
    private AffineTransform transform;
    private java.awt.geom.Point2D.Double transformedPoint, tempTransformedPoint;
    private boolean isSelected, isHighlighted, isSpecial, isImmutable, done,
            isActive;
    private Color specialColor, selectedColor;
    /**
     * Static and shared by every instance; the double overload writes through it before copying
     * the values out.
     */
    private static float[] tempFlt = new float[2];
    private Graphics2D g2d;
    /**
     * These frames are static and reused by every iterator; currentSegment resets them before
     * drawing, so they carry nothing between calls.
     */
    private static Rectangle2D.Double pointRect = new Rectangle2D.Double(0, 0,
            3, 3);

    private static Ellipse2D.Double handle = new Ellipse2D.Double();
    private static Ellipse2D.Double handleOutter = new Ellipse2D.Double();

    private static final Color INACTIVE_COLOR = Color.DARK_GRAY;

    public POIPathIterator(Point point, AffineTransform transform,
            boolean isSelected, boolean isSpecial,
            boolean isHighlighted, boolean isImmutable, Color specialColor, boolean isActive,
            Graphics2D g2d) {
        this.point = point;
        this.transform = transform;
        this.isSelected = isSelected;
        this.isHighlighted = isHighlighted;
        this.isSpecial = isSpecial;
        this.isImmutable = isImmutable;
        this.specialColor = specialColor;
        this.isActive = isActive;
        this.g2d = g2d;

        transformedPoint = new Point2D.Double();
        tempTransformedPoint = new Point2D.Double();
    }

    /**
     * Return the segment of the shape (the center of this point)
     */
    public int currentSegment(float[] coords) {
        // Adding 0.5 targets the centre of the voxel rather than its corner; e.g. voxel (3,7)
        // under a 2x scale maps to (7,15).
        tempTransformedPoint.setLocation(point.x + 0.5, point.y + 0.5);
        transform.transform(tempTransformedPoint, transformedPoint);

        coords[0] = (float) transformedPoint.getX();
        coords[1] = (float) transformedPoint.getY();

        // draw this point
        if (g2d != null) {
            // save current color
            Color currentColor = g2d.getColor();

            if (specialColor != null) {
                g2d.setColor(specialColor);
            }

            // Highlight is applied after the special colour, so it wins; with neither set, the
            // marker keeps whatever colour g2d already had.
            if (isHighlighted) {
                g2d.setColor(Color.WHITE);
            }

            // set the position and size
            pointRect.setRect(((int) transformedPoint.x) - 1,
                    ((int) transformedPoint.y) - 1, 3, 3);
            // Frames use truncated coordinates: a centre of (10.7, 4.2) gives a 5x5 handle at
            // (8,2) and a 7x7 ring at (7,1), both centred on (10.5, 4.5).
            handle.setFrame(((int) transformedPoint.x) - 2,
                    ((int) transformedPoint.y) - 2, 5, 5);

            handleOutter.setFrame(((int) transformedPoint.x) - 3,
                    ((int) transformedPoint.y) - 3, 7, 7);

            // The ring is dark gray only when the user is inactive, the point is not highlighted,
            // and the point is either ordinary or immutable; otherwise it is white.
            if (!isActive && !isHighlighted && (!isSpecial || isImmutable)) {
                selectedColor = INACTIVE_COLOR;
            }
            else {
                selectedColor = Color.WHITE;
            }

            // Highlighted special points always get the outer ring, with a filled handle if
            // immutable and an outlined one if movable; unhighlighted special points are filled
            // and ringed only when movable.
            if (isSpecial) {
                if (isHighlighted) {
                    if (isImmutable) {
                        g2d.fill(handle);
                    }
                    else {
                        g2d.draw(handle);
                    }

                    g2d.setColor(selectedColor);
                    g2d.draw(handleOutter);
				}
				else {
                    g2d.fill(handle);

					if (!isImmutable) {
                        g2d.setColor(selectedColor);
                        g2d.draw(handleOutter);
                    }
                }
            }
            else {
                // Ordinary points are always filled and get the outer ring only when selected.
                g2d.fill(handle);

				if (isSelected) {
                    g2d.setColor(selectedColor);
                    g2d.draw(handleOutter);
                }
            }

            // restore color
            g2d.setColor(currentColor);
        }

        // next is a no-op, so a caller looping on isDone reads exactly one segment.
        done = true;

        // 0 is SEG_MOVETO, the only segment type this iterator returns.
        return 0;
    }

    public int currentSegment(double[] coords) {
        // Delegates to the float overload, so the returned coordinates have only float precision.
        int returnValue = currentSegment(tempFlt);

        coords[0] = tempFlt[0];
        coords[1] = tempFlt[1];

        return returnValue;
    }

    public int getWindingRule() {
        // 0 is WIND_EVEN_ODD; with a single point it has no effect.
        return 0;
    }

    public boolean isDone() {
        return done;
    }

    public void next() {

    }
}
