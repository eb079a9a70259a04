/*
 * Draws one point marker and reports its screen position through the PathIterator interface. The
 * single segment is a SEG_MOVETO at the centre of the point's pixel after the affine transform.
 * Producing it also paints the marker on the Graphics2D when one was given. isDone turns true only
 * once currentSegment has run and next does nothing, so a standard isDone/currentSegment/next loop
 * sees exactly one segment. The shapes and the float buffer are static and shared by every
 * instance, so segments must not be computed from two threads at once.
 */
package edu.garsalio.ric.roi.points.display;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class POIPathIterator implements PathIterator {
    private Color selectedColor;
    private boolean done;
    private final AffineTransform transform;
    private final Color specialColor;
    private final Graphics2D g2d;
    private final Point point;
    private final Point2D.Double tempTransformedPoint;
    private final Point2D.Double transformedPoint;
    private final boolean isActive;
    private final boolean isHighlighted;
    private final boolean isImmutable;
    private final boolean isSelected;
    private final boolean isSpecial;
    private static Ellipse2D.Double handle = new Ellipse2D.Double();
    private static Ellipse2D.Double handleOutter = new Ellipse2D.Double();
    private static Rectangle2D.Double pointRect = new Rectangle2D.Double(0,0,3,3);

    private static final Color INACTIVE_COLOR = Color.DARK_GRAY;
    private static float[] tempFlt = new float[2];

    /**
     * specialColor may be null, in which case an unhighlighted fill uses the Graphics2D's current
     * colour. With a null g2d only the coordinates are produced.
     */
    protected POIPathIterator(final Point aPoint, final AffineTransform aTransform, final boolean selected, final boolean special, final boolean highlighted, final boolean immutable, final Color aColor, final boolean active, Graphics2D ag2d) {
        this.point = aPoint;
        this.transform = aTransform;
        this.isSelected = selected;
        this.isHighlighted = highlighted;
        this.isSpecial = special;
        this.isImmutable = immutable;
        this.specialColor = aColor;
        this.isActive = active;
        this.g2d = ag2d;

        this.transformedPoint = new Point2D.Double();
        tempTransformedPoint = new Point2D.Double();
    }
    
    @Override
    public int currentSegment(double[] coords) {
        // Goes through the float version so the marker is drawn by one code path; the result has
        // float precision widened back to double.
        final int type = currentSegment(tempFlt);
        coords[0] = tempFlt[0];
        coords[1] = tempFlt[1];
        return type;
    }

    @Override
    public int currentSegment(float[] coords) {
        // The +0.5 aims at the pixel centre: point (3,4) is transformed from (3.5,4.5).
        tempTransformedPoint.setLocation(point.x + 0.5, point.y + 0.5);
        transform.transform(tempTransformedPoint, transformedPoint);
        coords[0] = (float)transformedPoint.getX();
        coords[1] = (float)transformedPoint.getY();
        if (g2d != null) {
            // Saved here and put back once drawing ends, so the caller's colour is unchanged.
            final Color oldColor = g2d.getColor();
            if (specialColor != null) {
               g2d.setColor(specialColor);
            }
            // White for a highlighted point overrides the special colour for the fill.
            if (isHighlighted) {
                g2d.setColor(Color.WHITE);
            }
            // Positions are truncated to ints before framing: a transformed (100.7, 50.2) puts the
            // 7x7 handle at (98,48) and the 9x9 ring at (97,47), one pixel larger on each side.
            pointRect.setRect((int)transformedPoint.x - 1, (int)transformedPoint.y - 1, 5, 5);
            handle.setFrame((int)transformedPoint.x - 2, (int)transformedPoint.y - 2, 7, 7);
            handleOutter.setFrame((int)transformedPoint.x - 3, (int)transformedPoint.y - 3, 9, 9);
            
            // The outer ring is white for active, highlighted or editable special points, and dark
            // grey otherwise.
            if (isActive||isHighlighted||(isSpecial&&!isImmutable)) {
                selectedColor = Color.WHITE;
            } else {
                selectedColor = INACTIVE_COLOR;
            }
            // Special points: highlighted ones are filled if immutable or outlined if not, and are
            // always ringed; others are filled and ringed only when mutable. Ordinary points are
            // filled and ringed only when selected.
            if (isSpecial) {
                if (isHighlighted) {
                    if (isImmutable) {
                        g2d.fill(handle);
                    } else {
                        g2d.draw(handle);
                    }
                    g2d.setColor(selectedColor);
                    g2d.draw(handleOutter);
                } else {
                    g2d.fill(handle);
                    if (!isImmutable) {
                        g2d.setColor(selectedColor);
                        g2d.draw(handleOutter);
                    }
                }
            } else {
                g2d.fill(handle);
                if (isSelected) {
                    g2d.setColor(selectedColor);
                    g2d.draw(handleOutter);
                }
            }
            g2d.setColor(oldColor);
        }
        // Marks the single segment as consumed, whether or not anything was drawn.
        done = true;
        return SEG_MOVETO;
    }

    @Override
    public int getWindingRule() {
        return WIND_EVEN_ODD;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /**
     * Nothing to advance: done is set by currentSegment, not here.
     */
    @Override
    public void next() {
    }
}
