package edu.garsalio.ric.roi;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Editable region mask drawn as a java.awt.Shape: maskData holds one flag byte per pixel, row by
 * row, and the editing methods keep the border flags consistent with the mask bits so the path
 * iterator can trace outlines from them.
 */
public class ROIShape implements Shape {
	private int xDim, yDim;
	private final int id;
	private byte[] maskData;	//these bytes contain the mask, recent, and border flags

	private final AffineTransform screenTransform;
	private final AffineTransform shapeTransform;

    //transform must concatenate screen and shapeTransform
    //Modifications are made to the shape and screen transforms individually so
    //that this structure is preserved.
	private AffineTransform transform;
	private AffineTransform inverse, invShape;	//the inverses of transform and shapeTransform

	//used to map a point through the inverse shape transform before testing the mask
	private Point2D.Double original, dest;

	//used by doDrag for "connecting the dots" between points
	private Point previous, current;
	//used to measure distances from the center of a circular click
	private Point2D.Double clickCenter, clickCurrent;

	//the last ROIPathIterator handed out, so it can be closed when the shape changes
	private ROIPathIterator lastIterator;

	//calculates ROI information traced in roiPathIterator from the mask data
	private final ROICalculator calculator;

	//mask flags
    //each ROI mask is stored as a 1-D byte array of dimensions xDim * yDim
    //the 8-bit positions in the array are 
    // 0 none, 1 none, 2 none, 3 recent, 4 in selection, 5 none, 6 right, 7 down
	public static final byte recent = 8;
	public static final byte mask = 16;
	/**
	 * A pixel's down flag marks a boundary between it and its left neighbour, and its right flag a
	 * boundary between it and the pixel above; both are set exactly when the two mask bits differ,
	 * with the image edge counting as outside.
	 */
	public static final byte right = 64;
	/**
	 * Bit 7 makes this byte negative; ~down is the int 127, so "&= ~down" clears only that bit and
	 * leaves mask, recent and right alone.
	 */
	public static final byte down = -128;

	/**
	 * All transforms start as identity, so the mapping calls work before any transform is set; the
	 * mask stays null until setData.
	 */
	public ROIShape(int aID) {
		id = aID;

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

	public int getID() { return id; }

    /**
     * Fills the mask of the ROIShape with the correct data
     *
     * @param dimX dimension of frameBuffer being altered
     * @param dimY dimension of frameBuffer being altered
     * @param aMaskData mask array assigned to this ROIShape
     */
	public void setData(int dimX, int dimY, byte[] aMaskData) {
		// The array is held, not copied, so edits here show in the caller's array; it must hold at
		// least dimX * dimY bytes.
		xDim = dimX;
		yDim = dimY;
		maskData = aMaskData;
	}

	/**
	 * Each update replaces this object through createInverse rather than changing it, so a
	 * reference kept by a caller goes stale.
	 */
	public AffineTransform getInverseTransform() { return inverse; }

    /**
     * Releases the references held by this ROIShape once it is no longer
     * being used.
     */
	public void clear() {
		// After this the shape cannot be edited or traced again: the mask, final transform and
		// drag points are gone, and setData restores only the mask.
		maskData = null;
		transform = null;
		current = null;
		previous = null;
	}

	public void updateFinalTransform() {
		// Screen first, then shape, so a point goes through the shape transform before the screen
		// transform.
		transform.setTransform(screenTransform);
		transform.concatenate(shapeTransform);
	}

	public void setShapeTransform(AffineTransform aTransform) {
		shapeTransform.setTransform(aTransform);
		// The final transform must be rebuilt before the inverses, because the full inverse is
		// taken from it.
		updateFinalTransform();
		updateInverseTransforms();
	}

	public void setScreenTransform(AffineTransform aTransform) {
		screenTransform.setTransform(aTransform);
		updateFinalTransform();
		updateInverseTransforms();
	}

    public void updateInverseTransforms() {
        try {
            // If a transform is not invertible, the old inverse is kept; when only the full
            // transform fails, invShape is already new while inverse is still old.
            invShape = shapeTransform.createInverse();
            inverse = transform.createInverse();
        }
        catch (Exception ex) {}
    }

	/**
	 * Checks to see if the point, mapped through the inverse shape transform, lies in the mask
	 *
     * @param xLoc x coordinate of the point
	 * @param yLoc y coordinate of the point
	 * @return true if the mapped point is inside the mask
	 */
	public boolean transformedShapeContains(double xLoc, double yLoc) {
        // Reuses the original and dest fields instead of allocating on every hit test.
        original.setLocation(xLoc, yLoc);
		invShape.transform(original, dest);
		return contains(dest);
	}

    /**
     * Checks to see if the point lies in the mask
     *
     * @param xLoc x coordinate of the point
     * @param yLoc y coordinate of the point
     * @return true if the point is inside the mask
     */
	public boolean contains(double xLoc, double yLoc) {
		// The cast truncates toward zero, so any x in (-1, 0) becomes column 0 and passes the
		// range check.
		int xInt = (int)xLoc;
		int yInt = (int)yLoc;

		// The last column and last row are never inside; they only hold border flags for the
		// pixels next to them.
		if (xInt < 0 || xInt >= xDim - 1 || yInt < 0 || yInt >= yDim - 1)
			return false;

		return (maskData[xInt + yInt*xDim] & ROIShape.mask) != 0;
	}

    /**
     * Checks to see if the rectangle specified is contained in the shape
     *
     * @param xLoc x coordinate of the rectangle
     * @param yLoc y coordinate of the rectangle
     * @param width width of the rectangle
     * @param height height of the rectangle
     * @return true if every pixel of the rectangle is inside the mask
     */
    public boolean contains(double xLoc, double yLoc, double width, double height) {
        // Only whole steps from (xLoc, yLoc) are tested; a width or height below 1 runs no test
        // and returns true.
        for (int ctrH = 0; ctrH < (int)height; ctrH++) {
            for (int ctrW = 0; ctrW < (int)width; ctrW++) {
                if (!contains(xLoc+ctrW, yLoc+ctrH))
                    return false;
            }
        }
        return true;
    }

	public boolean contains(Point2D point) {
		return contains(point.getX(), point.getY());
	}

    /**
     * Checks to see if the rectangle is contained in the shape specified
     *
     * @param rec Rectangle to test
     * @return true if the entirety of the rectangle is contained in this ROIShape
     */
	public boolean contains(Rectangle2D rec) {
		return contains(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
	}

	public Rectangle getBounds() {
		// Seeds are inverted (min at the far edge, max at 0) so the first mask pixel sets both; if
		// none is found, xMax - xMin stays negative and an empty Rectangle is returned. Mask
		// pixels in columns 3..5 give x 3, width 3.
		int xMin = xDim-1, xMax=0, yMin = yDim-1, yMax=0;

		for (int ctrY = 0; ctrY < yDim; ctrY++) {
			for (int ctrX = 0; ctrX < xDim; ctrX++) {
				if ((maskData[ctrX + xDim*ctrY] & ROIShape.mask) != 0) {
					if (yMin > ctrY)
						yMin = ctrY;
					if (yMax < ctrY)
						yMax = ctrY;

					if (xMin > ctrX)
						xMin = ctrX;
					if (xMax < ctrX)
						xMax = ctrX;
				}
			}
		}

        //no mask pixels were found
		if (( xMax - xMin) < 0)
			return new Rectangle();
		else
			return new Rectangle(xMin, yMin, xMax-xMin+1, yMax-yMin+1);
	}

	public Rectangle2D getBounds2D() { return getBounds(); }

    /**
     * Closes the currently open ROIPathIterator
     */
	public void shapeWillChange() {
        // Only an iterator that is still running is closed; one that has finished is left as it
        // is.
        if (lastIterator != null && !lastIterator.isDone())
            lastIterator.forceClose();
	}

    /**
     * Returns a PathIterator that will iterate over the ROIShape with a concatenated transform
     *
     * @param at AffineTransform to concatenate to ROI traversal
     * @return PathIterator capable of tracing the ROIShape and conforming to the AffineTransform
     */
	@Override
    public PathIterator getPathIterator(AffineTransform at) {
        // A copy of the caller's transform is used, which applies this shape's transform first and
        // then the caller's. With null, the field itself is passed on, not a copy.
        if (at != null) {
            at = new AffineTransform(at);
            at.concatenate(transform);
        }
        else
            at = transform;

        // Kept so shapeWillChange can close it before the mask is edited.
        lastIterator = new ROIPathIterator(xDim, yDim, maskData, at, calculator);
        return lastIterator;
	}

    /**
     * Returns a PathIterator that will iterate over the ROIShape with a concatenated transform
     *
     * @param at AffineTransform to concatenate to ROI traversal
     * @param flatness default, ignored by algorithm
     * @return PathIterator capable of tracing the ROIShape and conforming to the AffineTransform
     */
	@Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return (getPathIterator(at));
	}

    public void doStartRect(Point start) {
        previous.setLocation(start);

        // start must lie at least one pixel inside every edge, because the neighbours on all four
        // sides are read and written without bounds checks.
        int offset = start.x + start.y*xDim;
        // Plain assignment also clears the recent, right and down bits, so all four boundaries are
        // rebuilt below.
        maskData[offset] = ROIShape.mask;	//mask on
        if ((maskData[offset-1] & ROIShape.mask) == ROIShape.mask)	//toggling on right border
            maskData[offset] &= ~ROIShape.down;
        else
            maskData[offset] |= ROIShape.down;

        if ((maskData[offset+1] & ROIShape.mask) == ROIShape.mask)
            maskData[offset+1] &= ~ROIShape.down;
        else
            maskData[offset+1] |= ROIShape.down;

        if ((maskData[offset-xDim] & ROIShape.mask) == ROIShape.mask)//toggling on bottom border
            maskData[offset] &= ~ROIShape.right;
        else
            maskData[offset] |= ROIShape.right;

        if ((maskData[offset + xDim] & ROIShape.mask) == ROIShape.mask)
            maskData[offset + xDim] &= ~ROIShape.right;
        else
            maskData[offset + xDim] |= ROIShape.right;
    }

	/**
	 * Traces every outline in mask coordinates and returns the first closed outline that contains
	 * aPoint, or null when none does.
	 */
	public PathIterator findPathIteratorContainingPoint(Point aPoint) {
		Vector<GeneralPath> allPaths = new Vector<GeneralPath>();
		double[] segment = new double[4];
		GeneralPath currentPath;
		// A null transform keeps the segments in mask pixel coordinates, so aPoint must be in
		// those coordinates too.
		PathIterator it = new ROIPathIterator(xDim, yDim, maskData, null, calculator);
		currentPath = new GeneralPath();
		// The first segment is read before isDone is checked, so the mask is expected to yield at
		// least one segment.
		it.currentSegment(segment);
		// Coordinates are rounded to the nearest pixel corner: 2.5 becomes 3 and 2.49 becomes 2.
		int currentSegX = (int)(segment[0] + .5), currentSegY = (int)(segment[1] + .5);
		currentPath.moveTo(currentSegX, currentSegY);
		it.next();

		while (!it.isDone()) {
			boolean close = it.currentSegment(segment) == PathIterator.SEG_CLOSE;
			currentSegX = (int)(segment[0] + .5);
			currentSegY = (int)(segment[1] + .5);
			if (close) {
				currentPath.closePath();
				allPaths.add(currentPath);
				it.next();
				if (!it.isDone()) {
					currentPath = new GeneralPath();
					it.currentSegment(segment);
					currentSegX = (int)(segment[0] + .5);
					currentSegY = (int)(segment[1] + .5);
					currentPath.moveTo(currentSegX, currentSegY);
					it.next();
				}
			} else {
				currentPath.lineTo(currentSegX, currentSegY);
				it.next();
			}
		}

		// Outlines are tested in trace order, and a subpath is only kept when its SEG_CLOSE is
		// reached.
		Enumeration<GeneralPath> en = allPaths.elements();
		while (en.hasMoreElements()) {
			currentPath = en.nextElement();
			if (currentPath.contains(aPoint)) {
				return currentPath.getPathIterator(null);
			}
		}

		return null;
	}

    /**
     * Steps along the major axis from previous to destination and stamps a circle at each step;
     * equal endpoints draw nothing.
     */
    public void doDragCircle(Point destination, int structElemHalfSize, boolean fill) {
        current.setLocation(previous);
        int ctr;
        int distanceX = Math.abs(destination.x - previous.x);
        int distanceY = Math.abs(destination.y - previous.y);

		/*
		 * default values avoid a division by zero when one of the distances is zero. 
		 */
        double slopeX = distanceY == 0 ? 0 : (double)distanceX/distanceY;
        // Minor-axis coordinates are rounded per step: from (0,0) to (4,2), slopeY is 0.5 and the
        // y values are 0, 1, 1, 2, 2.
        double slopeY = distanceX == 0 ? 0 : (double)distanceY/distanceX;

		/*
		 * increments represent direction by being +1 or -1, so they can be used to change position .x, .y, and offset
		 */
        int incrementX = destination.x - previous.x > 0 ? 1 : -1;
        // A zero difference gives -1 here, but that increment is then only multiplied by a zero
        // slope.
        int incrementY = destination.y - previous.y > 0 ? 1 : -1;

        if (distanceX > 0 && distanceX >= distanceY) {
            for (ctr = 0; ctr <= distanceX; ctr++) {
                current.setLocation(ctr*incrementX+previous.x, (int)(previous.y + ctr*slopeY*incrementY + .5));
                // previous must stay at the line start for the whole loop, so the circles do not
                // update it.
                doClickCircle(current, structElemHalfSize, fill, false);
            }
        }
        else if (distanceY > 0 && distanceY > distanceX) {
            for (ctr = 0; ctr <= distanceY; ctr++) {
                current.setLocation((int)(previous.x + ctr*slopeX*incrementX + .5), ctr*incrementY+previous.y);

                doClickCircle(current, structElemHalfSize, fill, false);
            }
        }
        // Updated even when nothing was drawn, so the next segment starts here.
        previous.setLocation(destination);

    }

    /**
     * Drags a square brush of side 2 * structElemHalfSize + 1. Each step paints only the leading
     * column, and the leading row when the row changes, because the rest is already covered by the
     * previous step. The rest of the square at the start point is not painted here; doClick paints
     * a full square and sets previous.
     */
    public void doDrag(Point destination, int structElemHalfSize, boolean fill) {
        current.setLocation(previous);
        int offset;
        int ctr;
        // fillValue is either the mask bit or 0, so it can be compared directly with "maskData[i]
        // & mask".
        byte fillValue = fill ? ROIShape.mask : 0;
        byte filler = (byte)(fillValue | ROIShape.recent);
        int previousX = -1;
        int previousY = -1;
        int distanceX = Math.abs(destination.x - previous.x);
        int distanceY = Math.abs(destination.y - previous.y);

		/*
		 * default values avoid a division by zero when one of the distances is zero. 
		 */
        double slopeX = distanceY == 0 ? 0 : (double)distanceX/distanceY;
        double slopeY = distanceX == 0 ? 0 : (double)distanceY/distanceX;

		/*
		 * increments represent direction by being +1 or -1, so they can be used to change position .x, .y, and offset
		 */
        int incrementX = destination.x - previous.x > 0 ? 1 : -1;
        int incrementY = destination.y - previous.y > 0 ? 1 : -1;

        // Points to the side of the square that faces the direction of motion.
        int structElemOffsetX = (int)(structElemHalfSize*incrementX);
        int structElemOffsetY = (int)(structElemHalfSize*incrementY);

        if (distanceX > 0 && distanceX >= distanceY) {
            for (ctr = 0; ctr <= distanceX; ctr++) {
                current.setLocation(ctr*incrementX+previous.x, (int)(previous.y + ctr*slopeY*incrementY + .5));
                int offsetX = current.x + structElemOffsetX;
                int offsetY = xDim * (current.y + structElemOffsetY);
                int xPos = current.x + structElemOffsetX;
                int yPos;
                // Paints the leading column and sets the boundary flags on all four sides of each
                // pixel it paints.
                for (int ctrY = structElemHalfSize * -1; ctrY <= structElemHalfSize; ctrY++) {
                    yPos = current.y + ctrY;
                    // Excluding the last column and row keeps offset + 1 and offset + xDim inside
                    // the array; the first column and row take the edge branches instead of
                    // reading offset - 1 or offset - xDim.
                    if (xPos < xDim-1 && xPos >= 0 && yPos < yDim-1 && yPos >= 0) {
                        offset = offsetX + xDim * (current.y + ctrY);
                        maskData[offset] = (byte)filler;

                        // The last column is never inside, so a filled pixel next to it always has
                        // a boundary on its right.
                        if (fill && xPos == xDim - 2) {	//edge condition
                            maskData[offset+1] |= ROIShape.down;
                        }
                        else if ((maskData[offset+1] & ROIShape.mask) != fillValue) {//toggling on right border
                            maskData[offset+1] |= ROIShape.down;
                        }
                        else
                            maskData[offset+1] &= ~ROIShape.down;

                        // There is no pixel to the left, which counts as outside, so the boundary
                        // exists only when filling.
                        if (xPos == 0) {//at left edge
                            if (fill)
                                maskData[offset] |= ROIShape.down;
                            else
                                maskData[offset] &= ~ROIShape.down;
                        }
                        else if ((maskData[offset-1] & ROIShape.mask) != fillValue)//toggling on right border
                            maskData[offset] |= ROIShape.down;
                        else
                            maskData[offset] &= ~ROIShape.down;

                        if (fill && yPos == yDim - 2)//edge condition
                            maskData[offset + xDim] |= ROIShape.right;
                        else if ((maskData[offset + xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                            maskData[offset + xDim] |= ROIShape.right;
                        else
                            maskData[offset + xDim] &= ~ROIShape.right;

                        if (yPos == 0) {//at top edge
                            if (fill)
                                maskData[offset] |= ROIShape.right;
                            else
                                maskData[offset] &= ~ROIShape.right;
                        }
                        else if ((maskData[offset-xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                            maskData[offset] |= ROIShape.right;
                        else
                            maskData[offset] &= ~ROIShape.right;
                    }
                }
                // previousY starts at -1, so the first step always paints its row; after that the
                // row is painted only when y moves.
                if (current.y != previousY) {
                    yPos = current.y + structElemOffsetY;
                    for (int ctrX = structElemHalfSize*-1; ctrX <= structElemHalfSize; ctrX++) {
                        xPos = current.x + ctrX;
                        if (xPos < xDim-1 && xPos >= 0 && yPos < yDim-1 && yPos >= 0) {
                            offset = offsetY + (current.x + ctrX);
                            maskData[offset] = (byte)filler;

                            if (fill && xPos == xDim - 2)	//edge condition
                                maskData[offset+1] |= ROIShape.down;
                            else if ((maskData[offset+1] & ROIShape.mask) != fillValue)//toggling on right border
                                maskData[offset+1] |= ROIShape.down;
                            else
                                maskData[offset+1] &= ~ROIShape.down;

                            if (xPos == 0) {//at left edge
                                if (fill)
                                    maskData[offset] |= ROIShape.down;
                                else
                                    maskData[offset] &= ~ROIShape.down;
                            }
                            else if ((maskData[offset-1] & ROIShape.mask) != fillValue)//toggling on right border
                                maskData[offset] |= ROIShape.down;
                            else
                                maskData[offset] &= ~ROIShape.down;

                            if (fill && yPos == yDim - 2)//edge condition
                                maskData[offset + xDim] |= ROIShape.right;
                            else if ((maskData[offset + xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                                maskData[offset + xDim] |= ROIShape.right;
                            else
                                maskData[offset + xDim] &= ~ROIShape.right;

                            if (yPos == 0) {//at top edge
                                if (fill)
                                    maskData[offset] |= ROIShape.right;
                                else
                                    maskData[offset] &= ~ROIShape.right;
                            }
                            else if ((maskData[offset-xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                                maskData[offset] |= ROIShape.right;
                            else
                                maskData[offset] &= ~ROIShape.right;
                        }
                    }
                }
                previousY = current.y;
            }
        }
        else if (distanceY > 0 && distanceY > distanceX) {
            for (ctr = 0; ctr <= distanceY; ctr++) {
                current.setLocation((int)(previous.x + ctr*slopeX*incrementX + .5), ctr*incrementY+previous.y);
                int offsetY = xDim * (current.y + structElemOffsetY);
                int offsetX = current.x + structElemOffsetX;
                int xPos, yPos;
                yPos = current.y + structElemOffsetY;
                for (int ctrX = structElemHalfSize*-1; ctrX <= structElemHalfSize; ctrX++) {
                    xPos = current.x + ctrX;
                    if (xPos < xDim-1 && xPos >= 0 && yPos < yDim-1 && yPos >= 0) {
                        offset = offsetY + (current.x + ctrX);
                        maskData[offset] = (byte)filler;

                        if (fill && xPos == xDim - 2)	//edge condition
                            maskData[offset+1] |= ROIShape.down;
                        else if ((maskData[offset+1] & ROIShape.mask) != fillValue)//toggling on right border
                            maskData[offset+1] |= ROIShape.down;
                        else
                            maskData[offset+1] &= ~ROIShape.down;

                        if (xPos == 0) {//at left edge
                            if (fill)
                                maskData[offset] |= ROIShape.down;
                            else
                                maskData[offset] &= ~ROIShape.down;
                        }
                        else if ((maskData[offset-1] & ROIShape.mask) != fillValue)//toggling on right border
                            maskData[offset] |= ROIShape.down;
                        else
                            maskData[offset] &= ~ROIShape.down;

                        if (fill && yPos == yDim - 2)//edge condition
                            maskData[offset + xDim] |= ROIShape.right;
                        else if ((maskData[offset + xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                            maskData[offset + xDim] |= ROIShape.right;
                        else
                            maskData[offset + xDim] &= ~ROIShape.right;

                        if (yPos == 0) {//at top edge
                            if (fill)
                                maskData[offset] |= ROIShape.right;
                            else
                                maskData[offset] &= ~ROIShape.right;
                        }
                        else if ((maskData[offset-xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                            maskData[offset] |= ROIShape.right;
                        else
                            maskData[offset] &= ~ROIShape.right;
                    }
                }
                // Same as the horizontal case with the axes swapped: the leading column is painted
                // only when x moves.
                if (current.x != previousX) {
                    xPos = current.x + structElemOffsetX;
                    for (int ctrY = structElemHalfSize*-1; ctrY <= structElemHalfSize; ctrY++) {
                        yPos = current.y + ctrY;
                        if (xPos < xDim-1 && xPos >= 0 && yPos < yDim-1 && yPos >= 0) {
                            offset = offsetX + xDim * (current.y + ctrY);
                            maskData[offset] = (byte)filler;

                            if (fill && xPos == xDim - 2)	//edge condition
                                maskData[offset+1] |= ROIShape.down;
                            else if ((maskData[offset+1] & ROIShape.mask) != fillValue)//toggling on right border
                                maskData[offset+1] |= ROIShape.down;
                            else
                                maskData[offset+1] &= ~ROIShape.down;

                            if (xPos == 0) {//at left edge
                                if (fill)
                                    maskData[offset] |= ROIShape.down;
                                else
                                    maskData[offset] &= ~ROIShape.down;
                            }
                            else if ((maskData[offset-1] & ROIShape.mask) != fillValue)//toggling on right border
                                maskData[offset] |= ROIShape.down;
                            else
                                maskData[offset] &= ~ROIShape.down;

                            if (fill && yPos == yDim - 2)//edge condition
                                maskData[offset + xDim] |= ROIShape.right;
                            else if ((maskData[offset + xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                                maskData[offset + xDim] |= ROIShape.right;
                            else
                                maskData[offset + xDim] &= ~ROIShape.right;

                            if (yPos == 0) {//at top edge
                                if (fill)
                                    maskData[offset] |= ROIShape.right;
                                else
                                    maskData[offset] &= ~ROIShape.right;
                            }
                            else if ((maskData[offset-xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                                maskData[offset] |= ROIShape.right;
                            else
                                maskData[offset] &= ~ROIShape.right;
                        }
                    }
                }
                previousX = current.x;
            }
        }

        previous.setLocation(destination);
    }

    /**
     * The mode comes from the pixel under the centre: starting inside the mask paints, starting
     * outside or beyond the image erases. The chosen mode is returned.
     */
    public boolean doClick(Point structElemCenter, int structElemHalfSize) {
        final int offset = structElemCenter.x + structElemCenter.y*xDim;
        boolean fill;

        // offset is only read after the centre is found inside the image, so an out-of-range
        // centre never indexes the array.
        if (structElemCenter.x >= 0 && structElemCenter.x < xDim && structElemCenter.y >= 0 && structElemCenter.y < yDim)
            fill = ((maskData[offset] & ROIShape.mask) == ROIShape.mask);
        else
            fill = false;

        doClick(structElemCenter, structElemHalfSize, fill);
		return fill;
	}

    public boolean doClickCircle(Point structElemCenter, int structElemHalfSize) {
        final int offset = structElemCenter.x + structElemCenter.y*xDim;
        boolean fill;

        if (structElemCenter.x >= 0 && structElemCenter.x < xDim && structElemCenter.y >= 0 && structElemCenter.y < yDim)
            fill = ((maskData[offset] & ROIShape.mask) == ROIShape.mask);
        else
            fill = false;

        doClickCircle(structElemCenter, structElemHalfSize, fill, true);
		return fill;
    }

    /*
     * handles clicks for markup tools
     * fill is boolean indicating whether to turn on pixels or not
     */
    public void doClickCircle(Point structElemCenter, int structElemHalfSize, boolean fill) {
        doClickCircle(structElemCenter, structElemHalfSize, fill, true);
    }

    public void doClickCircle(Point structElemCenter, int structElemHalfSize, boolean fill, boolean setPrevious) {
        // With half size 1 the radius is 2: the offset (1,1) at distance 1.41 is painted, but
        // (2,0) at exactly 2 is not.
        structElemHalfSize++;	//so <= is really <
        // The box reaches beyond the circle so that pixels bordering a changed pixel get their
        // flags rebuilt too.
        final int startX = Math.max(structElemCenter.x-structElemHalfSize-1, 0);
        final int startY = Math.max(structElemCenter.y-structElemHalfSize-1, 0);
        final int endX = Math.min(structElemCenter.x + structElemHalfSize+1, xDim-1);
        final int endY = Math.min(structElemCenter.y + structElemHalfSize+1, yDim-1);

        final double radius = (double)structElemHalfSize;
        final byte fillValue = (byte)(fill ? ROIShape.mask : 0);
        final byte filler = (byte)(fillValue | ROIShape.recent);

        clickCenter.setLocation(structElemCenter.x, structElemCenter.y);

        for (int ctrY = startY; ctrY <= endY; ctrY++) {
            final int offsetY = xDim * ctrY;

            for (int ctrX = startX; ctrX <= endX; ctrX++) {
                clickCurrent.setLocation(ctrX, ctrY);
                final int offset = ctrX + offsetY;
                // The last column and row are never painted, though their flags are still
                // recomputed.
                if (clickCurrent.distance(clickCenter) < radius && ctrX < xDim-1 && ctrY < yDim-1)
                    maskData[offset] = (byte)filler;

                // Unlike doClick, the flags here come from the current mask bits of both pixels,
                // so every pixel in the box ends up consistent whatever it held before.
                if (ctrX == 0) {//at left edge
                    if ((maskData[offset] & ROIShape.mask) == ROIShape.mask)
                        maskData[offset] |= ROIShape.down;
                    else
                        maskData[offset] &= ~ROIShape.down;
                }
                else if ((maskData[offset-1] & ROIShape.mask) != (maskData[offset] & ROIShape.mask))//toggling on right border
                    maskData[offset] |= ROIShape.down;
                else
                    maskData[offset] &= ~ROIShape.down;

                if (ctrY == 0) {//at top edge
                    if ((maskData[offset] & ROIShape.mask) == ROIShape.mask)
                        maskData[offset] |= ROIShape.right;
                    else
                        maskData[offset] &= ~ROIShape.right;
                }
                else if ((maskData[offset-xDim] & ROIShape.mask) != (maskData[offset] & ROIShape.mask))//toggling on bottom border
                    maskData[offset] |= ROIShape.right;
                else
                    maskData[offset] &= ~ROIShape.right;
            }
        }

        // doDragCircle passes false so previous stays at its line start.
        if (setPrevious)
            previous.setLocation(structElemCenter);
	}

    /*
     * handles clicks for markup tools
     * fill is boolean indicating whether to turn on pixels or not
     */
    public void doClick(Point structElemCenter, int structElemHalfSize, boolean fill) {
        final int startX = Math.max(structElemCenter.x-structElemHalfSize, 0);
        final int startY = Math.max(structElemCenter.y-structElemHalfSize, 0);
        // Stopping one short of the last column and row keeps offset + 1 and offset + xDim in the
        // same column or row and inside the array. A centre far outside the image makes start pass
        // end, so nothing is painted.
        final int endX = Math.min(structElemCenter.x + structElemHalfSize, xDim-2);//prevent updates affecting other side
        final int endY = Math.min(structElemCenter.y + structElemHalfSize, yDim-2);//prevent updates affecting other side

        final byte fillValue = (byte)(fill ? ROIShape.mask : 0);
        final byte filler = (byte)(fillValue | ROIShape.recent);

        for (int ctrY = startY; ctrY <= endY; ctrY++) {
            final int offsetY = xDim * ctrY;

            for (int ctrX = startX; ctrX <= endX; ctrX++) {
                final int offset = ctrX + offsetY;
                // Assignment clears the flags of interior pixels, which is correct since their
                // neighbours inside the square share the same state; only the sides are set again
                // below.
                maskData[offset] = (byte)filler;

                if (ctrX == startX) {	//left side of removal area
                    if (startX == 0) {//at left edge
                        if (fill)
                            maskData[offset] |= ROIShape.down;
                        else
                            maskData[offset] &= ~ROIShape.down;
                    }
                    else if ((maskData[offset-1] & ROIShape.mask) != fillValue)//toggling on right border
                        maskData[offset] |= ROIShape.down;
                    else
                        maskData[offset] &= ~ROIShape.down;
                }
                // The boundary on the right of the square belongs to the next pixel's down flag,
                // since down marks a pixel's left side.
                if (ctrX == endX) {	//right side of removal area
                    if ((maskData[offset+1] & ROIShape.mask) != fillValue)//toggling on right border
                        maskData[offset+1] |= ROIShape.down;
                    else
                        maskData[offset+1] &= ~ROIShape.down;
                }

                if (ctrY == startY) {	//top of removal area
                    if (startY == 0) {//at top edge
                        if (fill)
                            maskData[offset] |= ROIShape.right;
                        else
                            maskData[offset] &= ~ROIShape.right;
                    }
                    else if ((maskData[offset-xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                        maskData[offset] |= ROIShape.right;
                    else
                        maskData[offset] &= ~ROIShape.right;
                }
                if (ctrY == endY) {	//bottom of removal area
                    if ((maskData[offset+xDim] & ROIShape.mask) != fillValue)//toggling on bottom border
                        maskData[offset+xDim] |= ROIShape.right;
                    else
                        maskData[offset+xDim] &= ~ROIShape.right;
                }
            }
        }

        previous.setLocation(structElemCenter);
	}

    /**
     * Tests whole steps from (xLoc, yLoc) only; a width or height below 1 always gives false.
     */
    public boolean intersects(double xLoc, double yLoc, double width, double height) {
		for (int ctrH = 0; ctrH < (int)height; ctrH++) {
			for (int ctrW = 0; ctrW < (int)width; ctrW++) {
				if (contains(xLoc+ctrW, yLoc+ctrH))
					return true;
			}
		}
		return false;
	}

	public boolean intersects(Rectangle2D rec) {
		return intersects(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
	}

	/**
	 * Returns the value held by the calculator that the path iterators share; no tracing happens
	 * here, so edits show only after the next trace.
	 */
	public double getArea() {
		return calculator.getArea();
	}

	public double getCentroidX() { return calculator.getCentroidX(); }
	public double getCentroidY() { return calculator.getCentroidY(); }
}
