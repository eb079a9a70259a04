/*
 * Holds a binary region-of-interest mask as one byte per pixel in row-major order (index x +
 * y*xDim) and edits it with square and circular brushes, either as single stamps or as strokes
 * dragged from the last stamped point. Each byte carries a membership bit plus edge bits that
 * record whether the pixel differs from its left or upper neighbour, and every edit rewrites those
 * edge bits around the painted pixels so the outline stays current. The Shape methods answer
 * containment and bounds straight from the bytes. getPathIterator hands the bytes, the combined
 * screen-and-shape transform and a shared ROICalculator to ROIPathIterator for drawing. setData
 * must be called before any query or edit, and a click should come before a drag, since drags
 * start from the stored previous point.
 */
package edu.garsalio.ric.roi.mask.display;

import edu.garsalio.ric.roi.ROICalculator;
import edu.garsalio.ric.utilities.AppLogger;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class is responsible for maintaining all of the information for a binary ROI mask, as well as drawing
 * tools to directly modify that mask.  It implements the Shape interface mainly just so that it can use a PathIterator to convert
 * the mask into a Shape that can be painted to the display, but all actual mathematical functions like area, centroid, and
 * containment are computed directly from the mask.
 */
public class ROIShape implements Shape
{
    /**
     * invShape is the inverse of shapeTransform alone and is used by transformedShapeContains;
     * inverse is the inverse of the combined transform. Both are replaced by new objects whenever
     * a transform is set, so a reference obtained from getInverseTransform goes stale after the
     * next change.
     */
    private AffineTransform invShape;
    private AffineTransform inverse;
    /**
     * Holds screenTransform concatenated with shapeTransform, so a mask coordinate is mapped by
     * the shape transform first and the screen transform second; it is updated in place, never
     * replaced, except by clear.
     */
    private AffineTransform transform;

    //Most recent and previous unscaled points from a drag/click
    private Point current;
    /**
     * previous anchors a stroke: the click methods move it to the click center, and the drag
     * methods draw from it to the destination and then move it there. It starts at (0,0), so a
     * drag with no earlier click draws from the origin; current is the per-step position during a
     * drag.
     */
    private Point previous;

    /**
     * Kept so shapeWillChange can force it closed; only getPathIterator(AffineTransform) records
     * its iterator here.
     */
    private ROIPathIterator lastIterator;
    /**
     * Stores the caller's array by reference, so edits here are visible to whoever passed it to
     * setData. The painting code never marks the last column (x = xDim-1) or the last row as
     * inside; those pixels only carry edge bits for the pixel to their left or above.
     */
    private byte[] maskData;

    //Dimension of the mask
    private int xDim;
    private int yDim;

    private final AffineTransform screenTransform;
    private final AffineTransform shapeTransform;

    /**
     * Scratch points reused by every call instead of being allocated per pixel; their contents
     * only mean something within a single call.
     */
    private final Point2D.Double clickCenter;
    private final Point2D.Double clickCurrent;
    private final Point2D.Double dest;
    private final Point2D.Double original;

    /**
     * Area and centroid are read from this instance, which is also passed to every ROIPathIterator
     * created here.
     */
    private final ROICalculator calculator;
    private final int id;

    //Various bits in a byte
    public static final byte DOWN = -128;
    /**
     * Set when the pixel is inside the region; containment, bounds and all edge comparisons test
     * only this bit.
     */
    public static final byte MASK = 16;
    /**
     * Set on every pixel a brush writes, whether on or off; no code in this class clears it.
     */
    public static final byte RECENT = 8;
    /**
     * RIGHT (bit 0x40) on a pixel marks a horizontal edge on its top side: the pixel and the one
     * above differ in MASK, or the pixel is in row 0 and inside.
     */
    public static final byte RIGHT = 64;

    /**
     * Every transform starts as the identity; maskData stays null and both dimensions stay 0 until
     * setData is called.
     */
    public ROIShape(int id)
    {
        this.id = id;

        previous = new Point();
        current = new Point();
        screenTransform = new AffineTransform();
        shapeTransform = new AffineTransform();
        transform = new AffineTransform();
        inverse = new AffineTransform();
        original = new Point2D.Double();
        dest = new Point2D.Double();
        clickCenter = new Point2D.Double();
        clickCurrent = new Point2D.Double();
        calculator = new ROICalculator();
        invShape = new AffineTransform();
    }

    /**
     * Prepare for garbage collection.
     */
    public void clear()
    {
        // After this call, any click, drag, containment or iterator call dereferences a null field
        // and throws NullPointerException.
        maskData = null;
        transform = null;
        current = null;
        previous = null;
    }

    /**
     * Check if the mask contains the corresponding location;
     */
    @Override
    public boolean contains(double xLoc, double yLoc)
{
    // Casting truncates the coordinates, so (3.7, 2.2) tests pixel (3,2).
    int xInt = (int) xLoc;
    int yInt = (int) yLoc;

    // The last column and the last row count as outside, matching the border the brushes never
    // fill; with xDim 10, x = 9 returns false whatever its byte holds.
    if (xInt < 0 || xInt >= (xDim - 1) || yInt < 0 || yInt >= (yDim - 1))
    {
        return false;
    }
    
    return (maskData[xInt + (yInt * xDim)] & MASK) != 0;
}

    /**
     * Check if the mask contains the corresponding Rectangle;
     */
    @Override
    public boolean contains(double xLoc, double yLoc, double width, double height)
    {
        // Tests each integer step from the origin across the truncated width and height; a width
        // or height below 1 runs no test and returns true, since (int) 0.5 is 0.
        for (int ctrH = 0; ctrH < (int) height; ctrH++)
        {
            for (int ctrW = 0; ctrW < (int) width; ctrW++)
            {
                if (!contains(xLoc + ctrW, yLoc + ctrH))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check if the mask contains the corresponding Point2D;
     */
    @Override
    public boolean contains(Point2D point)
    {
        return contains(point.getX(), point.getY());
    }

    /**
     * Check if the mask contains the corresponding Rectangle;
     */
    @Override
    public boolean contains(Rectangle2D rec)
    {
        return contains(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
    }

    /**
     * Perform a click in the mask using the structured element specified.
     *
     * @param structElemCenter The center of the structuring element.
     * @param structElemHalfSize The half size of the structuring element.
     *
     * @return If the voxels were turned on or off.
     */
    public boolean doClick(Point structElemCenter, int structElemHalfSize)
{
    // The offset is only read once the bounds check below has passed.
    int offset = structElemCenter.x + (structElemCenter.y * xDim);
    boolean fill;

    // The square is painted with the center pixel's current state, so an inside center paints and
    // an outside or off-image center erases. The returned mode can be used as the fill argument of
    // later doDrag calls in the same stroke.
    if (structElemCenter.x < 0 || structElemCenter.x >= xDim
            || structElemCenter.y < 0 || structElemCenter.y >= yDim)
    {
        fill = false;
    }
    else
    {
        fill = (maskData[offset] & MASK) == MASK;
    }
    
    doClick(structElemCenter, structElemHalfSize, fill);
    return fill;
}
    
    /**
     * Writes a square of (2*half+1) pixels, clipped to x in [0, xDim-2] and y in [0, yDim-2], then
     * fixes edge bits along the square's perimeter only. Interior pixels all receive the same
     * value, so no edge lies between them. Example: center (5,5) with half 2 covers x and y from 3
     * to 7.
     */
    public void doClick(Point structElemCenter, int structElemHalfSize, boolean fill)
{
    int startX = Math.max(structElemCenter.x - structElemHalfSize, 0);
    int startY = Math.max(structElemCenter.y - structElemHalfSize, 0);
    // Clamping at xDim-2 and yDim-2 keeps the last column and row as border, and keeps offset+1
    // and offset+xDim inside the array when the neighbours past the end are updated.
    int endX = Math.min(structElemCenter.x + structElemHalfSize, xDim - 2);
    int endY = Math.min(structElemCenter.y + structElemHalfSize, yDim - 2);
    byte fillValue = 0;
    byte filler;
    int offsetY;
    int offset;

    if (fill)
    {
        fillValue = MASK;
    }
    else
    {
        fillValue = 0;
    }
    // filler has neither DOWN nor RIGHT set, so writing it wipes the pixel's old edge bits; the
    // steps below restore the ones on the square's boundary.
    filler = (byte) (fillValue | RECENT);

    for (int ctrY = startY; ctrY <= endY; ctrY++)
    {
        offsetY = xDim * ctrY;
        for (int ctrX = startX; ctrX <= endX; ctrX++)
        {
            offset = ctrX + offsetY;
            maskData[offset] = filler;
            // Left column of the square: compare with the left neighbour, or with the image side
            // in column 0, where an inside pixel always has an edge.
            if (ctrX == startX)
            {
                if (startX == 0)
                {
                    if (fill)
                    {
                        maskData[offset] |= DOWN;
                    }
                    else
                    {
                        maskData[offset] &= 0x7F;
                    }
                }
                else
                {
                    if ((maskData[offset - 1] & MASK) != fillValue)
                    {
                        maskData[offset] |= DOWN;
                    }
                    else
                    {
                        maskData[offset] &= 0x7F;
                    }
                }
            }
            // Right column: the pixel just past the square, possibly in the border column, owns
            // the edge between them, so its DOWN bit is the one updated.
            if (ctrX == endX)
            {
                if ((maskData[offset + 1] & MASK) != fillValue)
                {
                    maskData[offset + 1] |= DOWN;
                }
                else
                {
                    maskData[offset + 1] &= 0x7F;
                }
            }
            // Top row: same rule as the left column, using RIGHT and the pixel above.
            if (ctrY == startY)
            {
                if (startY == 0)
                {
                    if (fill)
                    {
                        maskData[offset] |= RIGHT;
                    }
                    else
                    {
                        maskData[offset] &= ~RIGHT;
                    }
                }
                else
                {
                    if ((maskData[offset - xDim] & MASK) != fillValue)
                    {
                        maskData[offset] |= RIGHT;
                    }
                    else
                    {
                        maskData[offset] &= ~RIGHT;
                    }
                }
            }
            // Bottom row: the pixel below owns the shared horizontal edge.
            if (ctrY == endY)
            {
                if ((maskData[offset + xDim] & MASK) != fillValue)
                {
                    maskData[offset + xDim] |= RIGHT;
                }
                else
                {
                    maskData[offset + xDim] &= ~RIGHT;
                }
            }
        }
    }

    // Stores the center as the start point of any following drag.
    previous.setLocation(structElemCenter);
}
    
    /**
     * Do a circular click at the location specified, using a filled circle of a certain radius.
     * Returns true if the voxel at the point in the click is now "on", and false otherwise.
     * 
     * @param structElemCenter center of the circle.
     * @param structElemHalfSize radius of the circle.
     * 
     * @return The state of the click center.
     */
    public boolean doClickCircle(Point structElemCenter, int structElemHalfSize)
{
    // Samples the center the same way as doClick; the circle is painted by the private overload,
    // which also records the center as the drag start.
    int offset = structElemCenter.x + (structElemCenter.y * xDim);
    boolean fill;

    if (structElemCenter.x < 0 || structElemCenter.x >= xDim 
            || structElemCenter.y < 0 || structElemCenter.y >= yDim)
    {
        fill = false;
    }
    else
    {
        fill = (maskData[offset] & MASK) == MASK;
    }
    
    doClickCircle(structElemCenter, structElemHalfSize, fill, true);
    return fill;
}
    
    /**
     * Do a circular click at the location specified, using a filled circle of a certain radius.
     * 
     * @param structElemCenter center of the circle at the current location.
     * @param structElemHalfSize radius of the circle.
     * @param fill Fill mode.
     */
    public void doClickCircle(Point structElemCenter, int structElemHalfSize, boolean fill)
    {
        // setPrevious is true, so this center becomes the start of the next drag.
        doClickCircle(structElemCenter, structElemHalfSize, fill, true);
    }

    /**
     * Do a dragging with the shape specified. This will take the destination to
     * identify the locations where the shape must be painted.
     */
    public void doDrag(Point destination, int structElemHalfSize, boolean fill)
{
    // Walks a line from previous to destination one pixel at a time along the longer axis,
    // rounding the other coordinate from the slope. At each step only the leading side of the
    // square brush is painted: the column half pixels ahead in x, and, when the row changed, the
    // row half pixels ahead in y. The square at previous must already be painted, normally by
    // doClick. For each written pixel, its own left and top edge bits and its right and lower
    // neighbours' edge bits are updated.
    int distanceX = Math.abs(destination.x - previous.x);
    int distanceY = Math.abs(destination.y - previous.y);
    int previousX = -1;
    int previousY = -1;
    int xPos;
    int yPos;
    int offset;
    int offsetY;
    int offsetX;
    int incrementX;
    int incrementY;
    int structElemOffsetX;
    int structElemOffsetY;
    double slopeX;
    double slopeY;
    byte fillValue;
    byte filler;
    current.setLocation(previous);
    
    fillValue = 0;
    if (fill)
    {
        fillValue = MASK;
    }
    filler = (byte) (fillValue | RECENT);

    /* Calculate slope, if exists */
    slopeX = (distanceY == 0) ? 0 : ((double) distanceX / distanceY);
    // Slopes give the minor-axis step per major-axis step. Example: previous (10,10), destination
    // (14,12), half 2: distanceX 4 beats distanceY 2, slopeY is 0.5, and y for ctr 0..4 is
    // (int)(10 + 0.5*ctr + 0.5) = 10, 11, 11, 12, 12.
    slopeY = (distanceX == 0) ? 0 : ((double) distanceY / distanceX);
    // A zero difference yields -1; only the brush offsets below depend on it then.
    incrementX = (destination.x - previous.x > 0 ? 1 : -1);
    incrementY = (destination.y - previous.y > 0 ? 1 : -1);
    // Offsets toward the leading side of the brush; in the example the painted column is x =
    // current.x + 2, so x runs from 12 to 16 over the walk.
    structElemOffsetX = structElemHalfSize * incrementX;
    structElemOffsetY = structElemHalfSize * incrementY;

    // X-major branch; when both distances are 0 neither branch runs and only previous moves.
    if (distanceX > 0 && distanceX >= distanceY)
    {
        for (int ctr = 0; ctr <= distanceX; ctr++)
        {
            current.setLocation(
                    (ctr * incrementX) + previous.x,
                    ((int) (previous.y + (ctr * slopeY * incrementY) + .5)));
            offsetX = current.x + structElemOffsetX;
            offsetY = xDim * (current.y + structElemOffsetY);
            xPos = current.x + structElemOffsetX;
            // Leading column: half pixels ahead in x, spanning current.y - half to current.y +
            // half.
            for (int ctrY = (-1 * (structElemHalfSize)); ctrY <= (structElemHalfSize); ctrY++)
            {
                yPos = current.y + ctrY;
                // Same border rule as doClick: only x in [0, xDim-2] and y in [0, yDim-2] are
                // written, which also keeps offset+1 and offset+xDim in range.
                if (xPos < (xDim - 1) && xPos >= 0 && yPos < (yDim - 1) && yPos >= 0)
                {
                    offset = offsetX + (xDim * (current.y + ctrY));
                    maskData[offset] = filler;
                    // When filling beside the border column, the border pixel always gets a left
                    // edge, because it is never inside.
                    if (fill && xPos == (xDim - 2))
                    {
                        maskData[offset + 1] |= DOWN;
                    }
                    else
                    {
                        if ((maskData[offset + 1] & MASK) != fillValue)
                        {
                            maskData[offset + 1] |= DOWN;
                        }
                        else
                        {
                            maskData[offset + 1] &= 0x7F;
                        }
                    }
                    if (xPos == 0)
                    {
                        if (fill)
                        {
                            maskData[offset] |= DOWN;
                        }
                        else
                        {
                            maskData[offset] &= 0x7F;
                        }
                    }
                    else
                    {
                        if ((maskData[offset - 1] & MASK) != fillValue)
                        {
                            maskData[offset] |= DOWN;
                        }
                        else
                        {
                            maskData[offset] &= 0x7F;
                        }
                    }
                    if (fill && yPos == (yDim - 2))
                    {
                        maskData[offset + xDim] |= RIGHT;
                    }
                    else
                    {
                        if ((maskData[offset + xDim] & MASK) != fillValue)
                        {
                            maskData[offset + xDim] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset + xDim] &= ~RIGHT;
                        }
                    }
                    if (yPos == 0)
                    {
                        if (fill)
                        {
                            maskData[offset] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset] &= ~RIGHT;
                        }
                    }
                    else
                    {
                        if ((maskData[offset - xDim] & MASK) != fillValue)
                        {
                            maskData[offset] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset] &= ~RIGHT;
                        }
                    }
                }
            }
            // The leading row is only needed when the walk reaches a new row; previousY starts at
            // -1, so the first step always paints it. In the example, rows are painted at ctr 0, 1
            // and 3.
            if (current.y != previousY)
            {
                yPos = current.y + structElemOffsetY;
                for (int ctrX = (-1 * (structElemHalfSize)); ctrX <= (structElemHalfSize); ctrX++)
                {
                    xPos = current.x + ctrX;
                    if (xPos < (xDim - 1) && xPos >= 0 && yPos < (yDim - 1) && yPos >= 0)
                    {
                        offset = offsetY + (current.x + ctrX);
                        maskData[offset] = filler;

                        if (fill && xPos == (xDim - 2))
                        {
                            maskData[offset + 1] |= DOWN;
                        }
                        else
                        {
                            if ((maskData[offset + 1] & MASK) != fillValue)
                            {
                                maskData[offset + 1] |= DOWN;
                            }
                            else
                            {
                                maskData[offset + 1] &= 0x7F;
                            }
                        }
                        if (xPos == 0)
                        {
                            if (fill)
                            {
                                maskData[offset] |= DOWN;
                            }
                            else
                            {
                                maskData[offset] &= 0x7F;
                            }
                        }
                        else
                        {
                            if ((maskData[offset - 1] & MASK) != fillValue)
                            {
                                maskData[offset] |= DOWN;
                            }
                            else
                            {
                                maskData[offset] &= 0x7F;
                            }
                        }
                        if (fill && yPos == (yDim - 2))
                        {
                            maskData[offset + xDim] |= RIGHT;
                        }
                        else
                        {
                            if ((maskData[offset + xDim] & MASK) != fillValue)
                            {
                                maskData[offset + xDim] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset + xDim] &= ~RIGHT;
                            }
                        }
                        if (yPos == 0)
                        {
                            if (fill)
                            {
                                maskData[offset] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset] &= ~RIGHT;
                            }
                        }
                        else
                        {
                            if ((maskData[offset - xDim] & MASK) != fillValue)
                            {
                                maskData[offset] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset] &= ~RIGHT;
                            }
                        }
                    }
                }
            }
            previousY = current.y;
        }
    }
    else if (distanceY > 0 && distanceY > distanceX)
    {
        // Y-major branch mirrors the one above with the axes swapped: the leading row is painted
        // at every step, and the leading column only when x changes.
        for (int ctr = 0; ctr <= distanceY; ctr++)
        {
            current.setLocation(
                    (int) (previous.x + (ctr * slopeX * incrementX) + .5),
                    ctr * incrementY + previous.y);
            offsetY = xDim * (current.y + structElemOffsetY);
            offsetX = current.x + structElemOffsetX;
            yPos = current.y + structElemOffsetY;
            for (int ctrX = (-1 * (structElemHalfSize)); ctrX <= (structElemHalfSize); ctrX++)
            {
                xPos = current.x + ctrX;
                if (xPos < (xDim - 1) && xPos >= 0 && yPos < (yDim - 1) && yPos >= 0)
                {
                    offset = offsetY + (current.x + ctrX);
                    maskData[offset] = filler;
                    if (fill && xPos == (xDim - 2))
                    {
                        maskData[offset + 1] |= DOWN;
                    }
                    else
                    {
                        if ((maskData[offset + 1] & MASK) != fillValue)
                        {
                            maskData[offset + 1] |= DOWN;
                        }
                        else
                        {
                            maskData[offset + 1] &= 0x7F;
                        }
                    }

                    if (xPos == 0)
                    {
                        if (fill)
                        {
                            maskData[offset] |= DOWN;
                        }
                        else
                        {
                            maskData[offset] &= 0x7F;
                        }
                    }
                    else
                    {
                        if ((maskData[offset - 1] & MASK) != fillValue)
                        {
                            maskData[offset] |= DOWN;
                        }
                        else
                        {
                            maskData[offset] &= 0x7F;
                        }
                    }
                    if (fill && yPos == (yDim - 2))
                    {
                        maskData[offset + xDim] |= RIGHT;
                    }
                    else
                    {
                        if ((maskData[offset + xDim] & MASK) != fillValue)
                        {
                            maskData[offset + xDim] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset + xDim] &= ~RIGHT;
                        }
                    }
                    if (yPos == 0)
                    {
                        if (fill)
                        {
                            maskData[offset] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset] &= ~RIGHT;
                        }
                    }
                    else
                    {
                        if ((maskData[offset - xDim] & MASK) != fillValue)
                        {
                            maskData[offset] |= RIGHT;
                        }
                        else
                        {
                            maskData[offset] &= ~RIGHT;
                        }
                    }
                }
            }
            // previousX starts at -1, so the first step always paints the column; in a purely
            // vertical drag, incrementX is -1 and that column lies half pixels to the left.
            if (current.x != previousX)
            {
                xPos = current.x + structElemOffsetX;
                for (int ctrY = (-1 * (structElemHalfSize)); ctrY <= (structElemHalfSize); ctrY++)
                {
                    yPos = current.y + ctrY;
                    if (xPos < (xDim - 1) && xPos >= 0 && yPos < (yDim - 1) && yPos >= 0)
                    {
                        offset = offsetX + (xDim * (current.y + ctrY));
                        maskData[offset] = filler;

                        if (fill && xPos == (xDim - 2))
                        {
                            maskData[offset + 1] |= DOWN;
                        }
                        else
                        {
                            if ((maskData[offset + 1] & MASK) != fillValue)
                            {
                                maskData[offset + 1] |= DOWN;
                            }
                            else
                            {
                                maskData[offset + 1] &= 0x7F;
                            }
                        }
                        if (xPos == 0)
                        {
                            if (fill)
                            {
                                maskData[offset] |= DOWN;
                            }
                            else
                            {
                                maskData[offset] &= 0x7F;
                            }
                        }
                        else
                        {
                            if ((maskData[offset - 1] & MASK) != fillValue)
                            {
                                maskData[offset] |= DOWN;
                            }
                            else
                            {
                                maskData[offset] &= 0x7F;
                            }
                        }
                        if (fill && yPos == (yDim - 2))
                        {
                            maskData[offset + xDim] |= RIGHT;
                        }
                        else
                        {
                            if ((maskData[offset + xDim] & MASK) != fillValue)
                            {
                                maskData[offset + xDim] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset + xDim] &= ~RIGHT;
                            }
                        }
                        if (yPos == 0)
                        {
                            if (fill)
                            {
                                maskData[offset] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset] &= ~RIGHT;
                            }
                        }
                        else
                        {
                            if ((maskData[offset - xDim] & MASK) != fillValue)
                            {
                                maskData[offset] |= RIGHT;
                            }
                            else
                            {
                                maskData[offset] &= ~RIGHT;
                            }
                        }
                    }
                }
            }
            previousX = current.x;
        }
    }
    // The next drag continues from the destination.
    previous.setLocation(destination);
}
    
    /**
     * Do a dragging with the shape specified. This will take the destination to
     * identify the locations where the shape must be painted.
     * 
     * @param destination Place to click.
     * @param structElemHalfSize The half size of the structuring element.
     * @param fill Fill mode
     */
    public void doDragCircle(Point destination, int structElemHalfSize, boolean fill)
    {
        // Uses the same line walk as doDrag but stamps a full circle at every step, so no
        // leading-side logic is needed. Each stamp passes setPrevious false, because every step is
        // computed from previous; previous moves to the destination once, at the end.
        int distanceX = Math.abs(destination.x - previous.x);
        int distanceY = Math.abs(destination.y - previous.y);
        double slopeX;
        double slopeY;
        int incrementX;
        int incrementY;

        current.setLocation(previous);

        /* Calculate slope, if exists */
        slopeX = (distanceY == 0) ? 0 : ((double)distanceX / distanceY);
        slopeY = (distanceX == 0) ? 0 : ((double)distanceY / distanceX);
        incrementX = (destination.x - previous.x > 0 ? 1 : -1);
        incrementY = (destination.y - previous.y > 0 ? 1 : -1);

        if (distanceX > 0 && distanceX >= distanceY)
        {
            for(int ctr=0;ctr<=distanceX;ctr++)
            {
                current.setLocation(
                        (ctr * incrementX) + previous.x, 
                        ((int)(previous.y + (ctr * slopeY * incrementY) + 0.5)));
                doClickCircle(current, structElemHalfSize, fill, false);
            }
        }
        else if (distanceY > 0 && distanceY > distanceX)
        {
            for(int ctr=0;ctr<=distanceY;ctr++)
            {
                current.setLocation(
                        ((int)(previous.x + (ctr * slopeX * incrementX) + 0.5)),
                        ctr * incrementY + previous.y);
                doClickCircle(current, structElemHalfSize, fill, false);
            }
        }
        previous.setLocation(destination);
    }

    /**
     * Return the area of the mask.
     */
    public double getArea()
    {
        // Returns whatever the shared calculator holds; this class only reads it and hands it to
        // ROIPathIterator.
        return calculator.getArea();
    }

    /**
     * Return the bounds rectangle of the mask.
     */
    @Override
    public Rectangle getBounds()
{
    // Scans every byte for MASK, with the minimums starting at the far side and the maximums at 0.
    // With no inside pixel, xMin stays xDim-1 and xMax stays 0, so their difference is negative
    // and an empty Rectangle is returned. Example: inside pixels (3,4) and (7,5) give Rectangle(3,
    // 4, 5, 2).
    int xMin = xDim - 1;
    int xMax = 0;
    int yMin = yDim - 1;
    int yMax = 0;

    for (int ctrY = 0; ctrY < yDim; ctrY++)
    {
        for (int ctrX = 0; ctrX < xDim; ctrX++)
        {
            if ((maskData[ctrX + xDim * ctrY] & MASK) != 0)
            {
                if (yMin > ctrY)
                {
                    yMin = ctrY;
                }
                if (yMax < ctrY)
                {
                    yMax = ctrY;
                }
                if (xMin > ctrX)
                {
                    xMin = ctrX;
                }
                if (xMax < ctrX)
                {
                    xMax = ctrX;
                }
            }
        }
    }
    
    if ((xMax - xMin) < 0)
    {
        return new Rectangle();
    }
    return new Rectangle(xMin, yMin, (xMax - xMin + 1), (yMax - yMin + 1));
}

    /**
     * Return the bounds rectangle of the mask.
     */
    @Override
    public Rectangle2D getBounds2D()
    {
        // The integer Rectangle is itself a Rectangle2D and is returned as is.
        return getBounds();
    }

    /**
     * Return the centroid of this mask.
     */
    public double getCentroidX()
    {
        // Read from the shared calculator, like getArea.
        return calculator.getCentroidX();
    }

    public double getCentroidY()
    {
        return calculator.getCentroidY();
    }

    public int getID()
    {
        return id;
    }

    public AffineTransform getInverseTransform()
    {
        return inverse;
    }

    /**
     * Iterates in mask pixel coordinates with an identity transform; this iterator is not stored
     * in lastIterator, so shapeWillChange cannot close it.
     */
    public PathIterator getPathIterator()
    {
        return new ROIPathIterator(xDim, yDim, maskData, new AffineTransform(), calculator);
    }

    /**
     * Return the PathIterator for this mask.
     */
    @Override
    public PathIterator getPathIterator(AffineTransform xform)
{
    // The mask transform is concatenated onto a copy of the caller's transform, so the caller's
    // transform is left unchanged. With null, the transform field itself is handed over.
    AffineTransform at = xform;

    if (at != null)
    {
        at = new AffineTransform(at);
        at.concatenate(transform);
    }
    else
    {
        at = transform;
    }

    // Recorded so shapeWillChange can stop it if the mask is about to change.
    lastIterator = new ROIPathIterator(xDim, yDim, maskData, at, calculator);
    return lastIterator;
}

    /**
     * Return the PathIterator for this mask.
     */
    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness)
    {
        // flatness is ignored; the result is the same iterator the unflattened call gives.
        return getPathIterator(at);
    }

    /**
     * Check if the mask intersects with the corresponding Rectangle;
     */
    @Override
    public boolean intersects(double xLoc, double yLoc, double width, double height)
    {
        // Returns true at the first sampled integer location inside the mask; a width or height
        // below 1 samples nothing and returns false.
        for (int ctrH = 0; ctrH < (int) height; ctrH++)
        {
            for (int ctrW = 0; ctrW < (int) width; ctrW++)
            {
                if (contains(xLoc + ctrW, yLoc + ctrH))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the mask intersects with the corresponding Rectangle;
     */
    @Override
    public boolean intersects(Rectangle2D rec)
    {
        return intersects(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
    }

    /**
     * Configure the byte data array for the shape mask.
     */
    public void setData(int dimX, int dimY, byte[] aMaskData)
    {
        // The array is neither copied nor length-checked; it must hold at least dimX*dimY bytes.
        // previous and lastIterator are left as they were.
        xDim = dimX;
        yDim = dimY;
        maskData = aMaskData;
    }

    public void setScreenTransform(AffineTransform transform)
    {
        // A null screen transform is ignored, and the current one is kept.
        if (transform != null)
        {
            screenTransform.setTransform(transform);
            // The combined transform must be rebuilt before the inverses, because inverse is
            // computed from it.
            updateFinalTransform();
            updateInverseTransforms();
        }
    }

    public void setShapeTransform(AffineTransform aTransform)
    {
        // Unlike setScreenTransform, there is no null check here.
        shapeTransform.setTransform(aTransform);
        updateFinalTransform();
        updateInverseTransforms();
    }

    public void shapeWillChange()
    {
        // Only an iterator that has not yet finished is forced closed.
        if (lastIterator != null && !lastIterator.isDone())
        {
            lastIterator.forceClose();
        }
    }

    public boolean transformedShapeContains(double xLoc, double yLoc)
    {
        // Only the shape transform is undone here, not the screen transform, and the result is
        // then tested in mask pixel coordinates.
        original.setLocation(xLoc, yLoc);
        invShape.transform(original, dest);
        return contains(dest);
    }
    
    /**
     * Do a circular click at the location specified, using a filled circle of a certain radius.
     */
    private void doClickCircle(Point structElemCenter, int structElemHalfSizeVal, boolean fill, boolean setPrevious)
    {
        // The radius is half+1 and the distance test is strict. Half 0 paints only the center,
        // since neighbours at distance 1 fail 1 < 1. Half 1 paints a full 3x3 block: diagonals at
        // about 1.41 pass, while (2,0) at distance 2 fails.
        int structElemHalfSize = structElemHalfSizeVal;
        structElemHalfSize += 1;
        // The scan window reaches past the painted disc and is clamped to the whole array,
        // including the border column and row. Pixels just outside the circle therefore also get
        // their edge bits recomputed against the newly painted ones.
        int startX = Math.max(structElemCenter.x - structElemHalfSize - 1, 0);
        int startY = Math.max(structElemCenter.y - structElemHalfSize - 1, 0);
        int endX = Math.min(structElemCenter.x + structElemHalfSize + 1, xDim - 1);
        int endY = Math.min(structElemCenter.y + structElemHalfSize + 1, yDim - 1);
        double radius = structElemHalfSize;
        byte fillValue;
        byte filler;
        int offsetY;
        int offset;

        if(fill)
        {
            fillValue = MASK;
        }
        else
        {
            fillValue = 0;
        }
        filler = (byte) (fillValue | RECENT);

        clickCenter.setLocation(structElemCenter.x, structElemCenter.y);
        for(int ctrY = startY; ctrY <= endY; ctrY++)
        {
            offsetY = xDim * ctrY;
            for(int ctrX = startX; ctrX <= endX; ctrX++)
            {
                clickCurrent.setLocation(ctrX,ctrY);
                offset = ctrX + offsetY;
                // Only pixels strictly inside the radius, and not in the border column or row, are
                // overwritten.
                if (clickCurrent.distance(clickCenter) < radius && ctrX < xDim - 1 && ctrY < yDim - 1)
                {
                    maskData[offset] = filler;
                }
                // Unlike the square brush, edge bits here are recomputed for every pixel in the
                // window by comparing its MASK with its neighbour's current MASK. Rows run
                // top-down and columns left to right, so the left and upper neighbours inside the
                // window have already been written when a pixel is compared.
                if(ctrX == 0)
                {
                    if((maskData[offset] & MASK) == MASK)
                    {
                        maskData[offset] |= DOWN;
                    }
                    else
                    {
                        maskData[offset] &= 0x7F;
                    }
                }
                else
                {
                    if((maskData[offset - 1] & MASK) != (maskData[offset] & MASK))
                    {
                        maskData[offset] |= DOWN;
                    }
                    else
                    {
                        maskData[offset] &= 0x7F;
                    }
                }
                // Same recomputation for the top edge, using RIGHT and the pixel above; in row 0,
                // an inside pixel always has a top edge.
                if(ctrY == 0)
                {
                    if((maskData[offset] & MASK) == MASK)
                    {
                        maskData[offset] |= RIGHT;
                    }
                    else
                    {
                        maskData[offset] &= ~RIGHT;
                    }
                }
                else
                {
                    if((maskData[offset - xDim] & MASK) != (maskData[offset] & MASK))
                    {
                        maskData[offset] |= RIGHT;
                    }
                    else
                    {
                        maskData[offset] &= ~RIGHT;
                    }
                }
            }
        }
        // Drag stamps pass false, so the anchor stays fixed while the walk is in progress.
        if(setPrevious)
        {
            previous.setLocation(structElemCenter);
        }
    }

    private void updateFinalTransform()
    {
        // concatenate applies shapeTransform first and screenTransform second to a point.
        transform.setTransform(screenTransform);
        transform.concatenate(shapeTransform);
    }

    private void updateInverseTransforms()
    {
        // createInverse throws for a non-invertible transform. If the shape inverse fails, neither
        // field changes; if only the combined one fails, invShape is new and inverse keeps its old
        // value.
        try
        {
            invShape = shapeTransform.createInverse();
            inverse = transform.createInverse();
        }
        catch (Exception ex)
        {
            AppLogger.info(ex);
        }
    }
    
    public byte[] getMaskData()
    {
        // Returns the live array, so callers see and can change the mask directly.
        return maskData;
    }
    
    public int getX()
    {
        // Returns the mask width, not a position.
        return xDim;
    }
    
    public int getY()
    {
        // Returns the mask height, not a position.
        return yDim;
    }
}
