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
 * ROIShape class is used to represent a ROI mask as a Shape.
 * The mask data is stored in a byte array, one byte per pixel, holding
 * the mask bit, the recently painted bit and the two edge bits.
 */

public class ROIShape implements Shape {
    
    /** X dimension of the mask. */
    private int xDim;
    /** Y dimension of the mask. */
    private int yDim;
    
    /** A unique ID to use when adding the shape to cache */
    private int id = 0;
    
    /** The mask data as a single dimensional byte array. */
    private byte[] maskData;
    
    // AffineTransforms to take between ROIShape coordinates and in screen
    private AffineTransform screenTransform; // model->screen
    private AffineTransform shapeTransform; // ROIShape world->model
    private AffineTransform transform; // world->screen
    private AffineTransform inverse; // screen->world
    private AffineTransform invShape; // model->ROIShape world
    
    
    
    // Coordinates used by this class
    private Point previous;
    /**
     * current is overwritten on every brush step. previous holds the last brush position, which
     * drags start from.
     */
    private Point current;
    
    /**
     * Scratch points reused by transformedShapeContains.
     */
    private Point2D.Double original;
    private Point2D.Double dest;
    
    /**
     * Scratch points reused by doClickCircle for its distance test.
     */
    private Point2D.Double clickCenter;
    private Point2D.Double clickCurrent;
    
    private ROIPathIterator lastIterator;
    
    
    // Worker classes
    private ROICalculator calculator;
    
    /**
     * The edge bit for the top side of a pixel. It is set when the
     * pixel above differs from this pixel in mask membership.
     */
    public static final byte right = (byte)0x40;
    
    /**
     * The edge bit for the left side of a pixel. It is set when the
     * pixel to the left differs from this pixel in mask membership.
     */
    public static final byte down = (byte)0x80;
    
    /**
     * The bit that says that the pixel was recently drawn on.
     */
    public static final byte recent = (byte)0x08;
    
    /**
     * The bit that tells if the pixel is part of the mask or not.
     * If set, the pixel is in the mask bit.
     */
    public static final byte mask = (byte)0x10;
        
    /**
     * Constructs an empty ROIShape.
     * @param id A unique ID to use when adding the shape to cache
     */
    public ROIShape(int id) {
        this.id = id;
        previous = new Point();
        current = new Point();
        
        screenTransform = new AffineTransform();
        shapeTransform = new AffineTransform();
        transform = new AffineTransform();
        inverse = new AffineTransform();
        
        original = new Point2D.Double();
        dest     = new Point2D.Double();
        
        clickCenter  = new Point2D.Double();
        clickCurrent = new Point2D.Double();
        
        calculator = new ROICalculator();
        // All transforms start as identity, so until a setter runs, mask, model and screen
        // coordinates coincide.
        invShape = new AffineTransform();
    }
    
    public int getID() {
        return id;
    }
    /**
     * Sets the data to operate with. The data will be referred to by
     * this class, no copying will be performed.
     * @param xDim
     * @param yDim
     * @param maskData
     */
    public void setData(int xDim, int yDim, byte[] maskData) {
        // maskData must hold at least xDim*yDim bytes, indexed as x + y*xDim.
        this.xDim = xDim;
        this.yDim = yDim;
        this.maskData = maskData;
    }
    
    /**
     * This returns the current object, and updateInverseTransforms replaces it, so a held
     * reference does not see later transform changes.
     */
    public AffineTransform getInverseTransform() {
        return inverse;
    }
    
    /***
     * Function to let the ROIShape clear it's internal member
     * variables. This method is to be called when the program knows
     * that it will not use the ROIShape anymore.
     */
    public void clear() {
        // After this, transform, current and previous are null. Transform setters, clicks and
        // drags then throw NullPointerException.
        this.maskData = null;
        
        this.transform = null;
        this.current = null;
        this.previous = null;
    }
    
    /** 
     * Function to make the final transform. This transform is 
     * shapeTransform to screenTransform.
     */
    public void updateFinalTransform() {
        // screen->model->ROIShape world
        transform.setTransform(screenTransform);
        // The result is screenTransform times shapeTransform, so a point goes through
        // shapeTransform first, then screenTransform.
        transform.concatenate(shapeTransform);
    }
    
    /** 
     * Function to set the transform from the ROIShape world (if it has
     * been supplied any) to the model's coordinate space.
     * 
     * @param at the Affine Transform to take between supplied world coords to
     * this objects coordinate space.
     */
    public void setShapeTransform(AffineTransform at) {
        shapeTransform.setTransform(at);
        updateFinalTransform();
        
        // This must follow updateFinalTransform because inverse is built from transform.
        updateInverseTransforms();
    }
    
    /** 
     * Function to set the transform from the model coordinate space to the 
     * screen's coordinate space.
     * 
     * @param at the Affine Transform to take between the model's world and the
     * screen's world.
     */
    public void setScreenTransform(AffineTransform at) {
        screenTransform.setTransform(at);
        updateFinalTransform();
        
        updateInverseTransforms();
    }
    
    /**
     * Update the two inverse transforms
     */
    public void updateInverseTransforms() {
        try {
            // createInverse throws for a non-invertible transform, and the catch keeps the earlier
            // inverse. invShape is computed first, so it can be updated while inverse keeps its
            // old value.
            invShape = shapeTransform.createInverse();
            inverse = transform.createInverse();
        } catch(Exception e) {
            
        }
    }
    
    /**
     * x and y are model coordinates that invShape maps into mask pixels. The shared original and
     * dest points are reused, so concurrent calls interfere.
     */
    public boolean transformedShapeContains(double x, double y) {
        original.setLocation(x, y);
        invShape.transform(original, dest);
        return contains(dest);
    }
    
    /**
     * checks if a particular pixel is in the mask or out. 
     * @param x The x ordinate of the pixel
     * @param y The y ordinate of the pixel
     * @return True if the bit set in the mask data at that pixel, false
     * otherwise 
     */
    public boolean contains(double x, double y) {
        // Casts truncate toward zero, so -0.5 falls in column 0 and counts as inside when pixel 0
        // is in the mask.
        int ix = (int)x; int iy = (int)y;
        
        // The last column and row are excluded. The brush methods never paint them; they only
        // carry the right and bottom edge bits of the pixels before them.
        if(ix < 0 || ix >= (xDim-1) || iy < 0 || iy >= (yDim-1))
            return false;
        
        // The index is row-major: pixel (3,2) on a grid 10 wide is maskData[23].
        return ((maskData[ix + (iy*xDim)] & mask) != 0);
    }
    
    /**
     * The contains method is redirected the to simplest method
     * available for these tasks, which is ultimately the contains(x,y) method.
     */
    public boolean contains(double x, double y, double w, double h) {
        // Width and height are truncated, and only integer offsets from (x,y) are sampled. A width
        // or height below 1 samples nothing and returns true.
        int yint = (int)h;
        int xint = (int)w;
        for(int y2 = 0; y2 < yint; y2++) {
            for(int x2 = 0; x2 < xint; x2++) {
                if(!this.contains(x+x2, y+y2))
                    return false;
            }
        }       
        return true;
    }
    
    public boolean contains(Point2D pt) {
        return this.contains(pt.getX(), pt.getY());
    }
    
    public boolean contains(Rectangle2D bounds) {
        return this.contains(bounds.getX(), bounds.getY(), bounds.getWidth(), 
                bounds.getHeight());
    }
    
    public Rectangle getBounds() {       
        int minX, maxX, minY, maxY;
        int offset;
        
        // With no mask pixel and xDim above 1, maxX - minX stays negative and an empty Rectangle
        // is returned. Example: mask pixels (3,2) and (5,4) give Rectangle(3,2,3,3).
        minX = xDim-1; maxX = 0;
        minY = yDim-1; maxY = 0;
        for(int y = 0; y < yDim; y++) {
            for(int x = 0; x < xDim; x++) {
                offset = x + (xDim*y);
                if((maskData[offset] & mask) != 0) {
                    if(minY > y) 
                        minY = y;
                    if(maxY < y)
                        maxY = y;
                    if(minX > x) 
                        minX = x;
                    if(maxX < x)
                        maxX = x;
                }
            }
        }
        
        if((maxX - minX) < 0) 
            return new Rectangle();
        else
            return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }
    
    public Rectangle2D getBounds2D() {
        return this.getBounds();
    }

    /**
     * The last iterator was given this same maskData array, so it is closed before the mask is
     * edited unless it already finished.
     */
    public void shapeWillChange() {
        if(lastIterator != null && !lastIterator.isDone()) {
            lastIterator.forceClose();
        }
    }
    
    public PathIterator getPathIterator(AffineTransform at) {
        // A non-null at is copied and the copy is concatenated with transform, so points pass
        // through transform before at. A null at hands the
        // iterator this shape's own transform object.
        if(at != null) {
            at = new AffineTransform(at);
            at.concatenate(transform);
        } else
            at = transform;
        // Each call replaces lastIterator, so shapeWillChange only reaches the most recent one.
        lastIterator = new ROIPathIterator(xDim, yDim, maskData, at, calculator);
        return lastIterator;
    }

    /**
     * flatness is not used.
     */
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getPathIterator(at);
    }
            
    /**
     * Marks start as a single mask pixel and sets the edge bits for it and its right and lower
     * neighbours. It reads offset-1, offset+1, offset-xDim and offset+xDim without checks, so
     * start must lie in columns 1..xDim-2 and rows 1..yDim-2. Otherwise the array access throws or
     * lands in the adjacent row. Writing mask first clears the pixel's recent and edge bits.
     * (byte)(b | 0xff80) keeps only the low byte and so sets 0x80: for b = 0x10 the result is
     * 0x90. Likewise & 0xff7f clears 0x80 and & 0xffbf clears 0x40.
     */
    public void doStartRect(Point start) {
        previous.setLocation(start);
        
        // add a single pixel mask
        int offset = start.x + (start.y*xDim);
        
        // set the constraint bits
        maskData[offset] = mask;
        
        // if to the left there is a pixel, enter for the left side
        // else exit for the left side
        if((maskData[offset-1] & mask) == mask)
            maskData[offset] = (byte)(maskData[offset] & 0xff7f);
        else
            maskData[offset] = (byte)(maskData[offset] | 0xff80);
        
        // if the pixel to the right is in the mask, then exit
        // for the right side, else enter for the right side
        if((maskData[offset+1] & mask) == mask)
            maskData[offset+1] = (byte)(maskData[offset+1] & 0xff7f);
        else
            maskData[offset+1] = (byte)(maskData[offset+1] | 0xff80);
        
        // if to the top of this pixel is in the mask, then exit for
        // the bottom, else enter from the bottom
        if((maskData[offset - xDim] & mask) == mask)
            maskData[offset] = (byte)(maskData[offset] & 0xffbf);
        else
            maskData[offset] = (byte)(maskData[offset] | 0x40);
                    
        // if to the bottom of this pixel is in the mask, then exit for
        // the top, else enter from the top
        if((maskData[offset + xDim] & mask) == mask)
            maskData[offset + xDim] = (byte)(maskData[offset + xDim] & 0xffbf);
        else
            maskData[offset + xDim] = (byte)(maskData[offset + xDim] | 0x40);
    }
    
    /**
     * Rebuilds every closed outline of the mask and returns the first whose interior contains
     * search, or null. Outlines are tested in the order produced, so with nested outlines the
     * first containing one wins.
     */
    public PathIterator findPathIteratorContainingPoint(Point search) {
        GeneralPath gp;       
        Enumeration list;
        Vector paths = new Vector();               
        
        PathIterator pi;
        boolean closed;
        int x, y;
        double coords[] = new double[4];
        
        // A null transform keeps the outlines in mask pixel coordinates, so search must be in
        // those coordinates too.
        pi = new ROIPathIterator(xDim, yDim, maskData, null, calculator);
        gp = new GeneralPath();
        pi.currentSegment(coords);
        gp.moveTo((int)(coords[0]+0.5), (int)(coords[1]+0.5));
        
        pi.next();
        while(!pi.isDone()) {
            closed = pi.currentSegment(coords) ==  PathIterator.SEG_CLOSE? true:false;
            // Adding 0.5 then casting rounds non-negative values to the nearest integer, so 2.5
            // becomes 3.
            x = (int)(coords[0]+0.5); y=(int)(coords[1]+0.5);
            if(!closed) {
                gp.lineTo(x, y);
                pi.next();
            }
            else {
                // Each SEG_CLOSE ends one outline, and the segment after it becomes the moveTo of
                // the next one.
                gp.closePath();
                paths.add(gp);

                pi.next();
                if(!pi.isDone()) {
                    gp = new GeneralPath();
                    pi.currentSegment(coords);
                    gp.moveTo((int)(coords[0]+0.5), (int)(coords[1]+0.5));
                    pi.next();
                }
            }
        }
        
        list = paths.elements();
        while(list.hasMoreElements()) {
            gp = (GeneralPath)list.nextElement();
            if(gp.contains(search))
                return gp.getPathIterator(null);
        }
        
        return null;
    }
    
    
    /**
     * Stamps circles along the line from previous to dest, one per pixel along the longer axis. If
     * dest equals previous, nothing is stamped.
     */
    public void doDragCircle(Point dest, int clickRadius, boolean paint) {
        current.setLocation(previous);
        int x = Math.abs(dest.x - previous.x);
        int y = Math.abs(dest.y - previous.y);
        
        double ydx = (y == 0) ? 0 : (double)x/(double)y;
        double xdy = (x == 0) ? 0 : (double)y/(double)x;
        int xdirection = (dest.x - previous.x) > 0 ? 1 : -1;
        int ydirection = (dest.y - previous.y) > 0 ? 1 : -1;
        
        
        // A tie goes to the x-major branch. From (0,0) to (3,3) this stamps (0,0), (1,1), (2,2)
        // and (3,3).
        if(x > 0 && x >= y) {
            for(int iter = 0; iter <= x; iter++) {
                current.setLocation(xdirection*iter+previous.x, 
                        (int)(previous.y+iter*(xdy)*(ydirection)+0.5));
                doClickCircle(current, clickRadius, paint, false);
            }
        } else if(y > 0 && y > x) {
            for(int iter = 0; iter <= y; iter++) {
                current.setLocation((int)(previous.x+iter*(ydx)*(xdirection)+0.5), 
                        ydirection*iter+previous.y);
                doClickCircle(current, clickRadius, paint, false);
            }
        }
        
        previous.setLocation(dest);
    }
    
    /**
     * Sweeps a square brush from previous to ptDest, one pixel per step along the longer axis.
     * Each step paints only the brush side facing the motion: the column clickRadius ahead, plus
     * the row clickRadius ahead when that coordinate moved. The rest of the square is expected to
     * be painted already by the stamp at previous, so a drag should follow doClick or an earlier
     * doDrag. If ptDest equals previous, nothing is painted.
     */
    public void doDrag(Point ptDest, int clickRadius, boolean paint) {
        current.setLocation(previous);
        
        byte paintByte = 0;
        boolean set = true;
        if(paint) { 
            paintByte = (byte)(mask | recent);
        } else {
            paintByte = (byte)(0 | recent);
            set = false;
        }
        
        int offset = 0;
        int crossOffset = 0;
        
        // A start value of -1 makes the first step also paint the cross row or column, unless the
        // current coordinate is itself -1.
        int previousX = -1;
        int previousY = -1;
        
        int x = Math.abs(ptDest.x - previous.x);
        int y = Math.abs(ptDest.y - previous.y);
        
        double ydx = (y == 0) ? 0 : (double)x/(double)y;
        double xdy = (x == 0) ? 0 : (double)y/(double)x;
        int xdirection = (ptDest.x - previous.x) > 0 ? 1 : -1;
        int ydirection = (ptDest.y - previous.y) > 0 ? 1 : -1;
        
        // These offsets put the painted column and row on the leading side. A zero delta along an
        // axis gives direction -1, so that cross line lies on the lower-index side.
        int xClick = clickRadius*xdirection;
        int yClick = clickRadius*ydirection;
        
        int testX, testY;
        int testOffset;
        
        if(x > 0 && x >= y) {
            for(int iter = 0; iter <= x; iter++) {
                // Example: from (0,0) to (4,2), xdy is 0.5 and the rounded y values are 0, 1, 1,
                // 2, 2.
                current.setLocation(xdirection*iter+previous.x, 
                        (int)(previous.y+iter*(xdy)*(ydirection)+0.5));
                offset = (current.x+xClick);
                crossOffset = (xDim*(current.y+yClick));
                
                // spray the points along the leading column
                testX = current.x+xClick;
                for(int i = clickRadius*-1; i <= clickRadius; i++) {
                    testY = current.y + i;
                    // The bounds stop one short of the last column and row. This keeps
                    // testOffset+1 and testOffset+xDim inside the array, and the last column and
                    // row are never painted.
                    if(testX < (xDim-1) && testX >= 0 && testY < (yDim-1) && testY >= 0) {
                        testOffset = offset + (xDim*(current.y+i));
                        
                        // Just paint the pixel
                        maskData[testOffset] = paintByte;
                        
                        // If last pixel then enter and exit both halfs
                        if(set && testX == (xDim-2)) {
                            // The right neighbour here is the last column, which is never painted,
                            // so a painted pixel always marks that border.
                            maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                        } else {
                            // mask & paintByte is this pixel's new mask bit. The right neighbour's
                            // 0x80 is set exactly when its mask bit differs from it.
                            if((maskData[testOffset+1] & mask) != (mask & paintByte)) {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                            } else {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] & 0xff7f);
                            }
                        }                        
                        
                        // Column 0 has no left neighbour, so its left edge is set only when
                        // painting.
                        if(testX == 0) {
                            if(set) { 
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0xff80);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                            }
                        } else {
                            if((maskData[testOffset-1] & mask) != (mask & paintByte)) {
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0xff80);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                            }
                        }
                        
                        // place the entry or exit the previous row
                        if(set && testY == (yDim-2)) {
                            // The last row is never painted, so painting the row just above it
                            // always sets 0x40 on the pixel below.
                            maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);
                        } else {
                            if((maskData[testOffset + xDim] & mask) != (mask & paintByte)) {
                              maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);    
                            } else {
                              //0x40 == 01000000, 0xffbf == 11111111 10111111
                              // ie 0xff followed by 10111111
                              maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim] & 0xffbf);
                            }
                        }

                        // Row 0 has no pixel above it, so its top edge is set only when painting.
                        if(testY == 0) {
                            if(set) {
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf); 
                            }
                        } else {
                            if((maskData[testOffset - xDim] & mask)!= (mask & paintByte)) {
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf);
                            }  
                        }
                    } 
                }
                
                // spray the points along the leading row, only when
                // the y location changed in this iteration
                if(current.y != previousY) {
                    // crossOffset already holds the start of the leading row, so only the x
                    // position is added below.
                    testY = current.y+yClick;
                    for(int i = clickRadius*-1;  i <= clickRadius; i++) {
                        testX = current.x + i;
                        
                        //check bounds
                        if(testX < (xDim-1) && testX >= 0 && testY < (yDim-1) && testY >= 0) {
                            
                            // Actually paint the pixel
                            testOffset = crossOffset + (current.x+i);
                            // These are the same edge-bit updates as in the leading-column block
                            // above.
                            maskData[testOffset] = paintByte;
                            
                            // If last pixel then enter and exit both halfs
                            if(set && testX == (xDim-2)) {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                            } else {
                                if((maskData[testOffset+1] & mask) != (mask&paintByte)) {
                                    maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                                } else {
                                    maskData[testOffset+1] = (byte)(maskData[testOffset+1] & 0xff7f);
                                }
                            }

                            if(testX == 0) {
                                if(set) {
                                    maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                                }
                            } else {
                                if((maskData[testOffset-1] & mask) != (mask&paintByte)) {
                                    maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                                }
                                
                            }
                            // place the entry or exit the previous row
                            if(set && testY == (yDim-2)) {
                                maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);
                            } else {
                                if((maskData[testOffset + xDim] & mask) != (mask&paintByte)) {
                                  maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);    
                                } else {
                                  //0x40 == 01000000, 0xffbf == 11111111 10111111
                                  // ie 0xff followed by 10111111
                                  maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim] & 0xffbf);
                                }
                            }
                            if(testY == 0) {
                                if(set) {
                                    maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf); 
                                }
                            } else {
                                if((maskData[testOffset - xDim] & mask)!= (mask&paintByte)) {
                                    maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf);
                                }
                            }
                        }
                    }
                }
                previousY = current.y;
            }
        } else if(y > 0 && y > x) {
            // This mirrors the x-major branch with the axes swapped. The leading row is painted
            // every step, and the column only when x changed.
            for(int iter = 0; iter <= y; iter++) {
                current.setLocation((int)(previous.x+iter*(ydx)*(xdirection)+0.5), 
                        ydirection*iter+previous.y);
                offset = (xDim*(current.y+yClick));
                crossOffset = (current.x+xClick);
                
                // spray the points along the leading row
                testY = current.y+yClick;
                for(int i = clickRadius*-1;  i <= clickRadius; i++) {
                    
                    testX = current.x + i;
                    
                    // bounds check
                    if(testX < (xDim-1) && testX >= 0 && testY < (yDim-1) && testY >= 0) {
                        testOffset = offset + (current.x+i);
                        // These are the same edge-bit updates as in the x-major branch.
                        maskData[testOffset] = paintByte;
                                                    
                        // If last pixel then enter and exit both halfs
                        if(set && testX == (xDim-2)) {
                            maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                        } else {
                            if((maskData[testOffset+1] & mask) != (mask & paintByte)) {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                            } else {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] & 0xff7f);
                            }
                        }

                        if(testX == 0) {
                            if(set) {
                                maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                            }
                        } else {
                            if((maskData[testOffset-1] & mask) != (mask&paintByte)) {
                                maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                            } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                            }
                        }
                        
                        // place the entry or exit the previous row
                        if(set && testY == (yDim-2)) {
                            maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);
                        } else {
                            if((maskData[testOffset + xDim] & mask) != (mask&paintByte)) {
                              maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);    
                            } else {
                              //0x40 == 01000000, 0xffbf == 11111111 10111111
                              // ie 0xff followed by 10111111
                              maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim] & 0xffbf);
                            }
                        }
                        if(testY == 0) {
                          if(set) {
                            maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                          } else {
                            maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf); 
                          }
                        } else {
                          if((maskData[testOffset - xDim] & mask)!= (mask&paintByte)) {
                            maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                          } else {
                            maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf);
                          }  
                        }
                        
                    }
                }
                
                // spray the points along the leading column, only when
                // the x location changed in this iteration
                if(current.x != previousX) {
                    testX = current.x+xClick;
                    for(int i = clickRadius*-1;  i <= clickRadius; i++) {
                        testY = current.y + i;
                        if(testX < (xDim-1) && testX >= 0 && testY < (yDim-1) && testY >= 0) {
                            testOffset = crossOffset + (xDim*(current.y+i));
                            // These are the same edge-bit updates as in the x-major branch.
                            maskData[testOffset] = paintByte;
                            
                            // If last pixel then enter and exit both halfs
                            if(set && testX == (xDim-2)) {
                                maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                            } else {
                                if((maskData[testOffset+1] & mask) != (mask&paintByte)) {
                                    maskData[testOffset+1] = (byte)(maskData[testOffset+1] | 0xff80);
                                } else {
                                    maskData[testOffset+1] = (byte)(maskData[testOffset+1] & 0xff7f);
                                }
                            }
                            if(testX == 0) {
                                if(set) {
                                    maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                                }
                            } else {
                                if((maskData[testOffset-1] & mask) != (mask&paintByte)) {
                                    maskData[testOffset] = (byte)(maskData[testOffset]| 0xff80);
                                } else {
                                    maskData[testOffset] = (byte)(maskData[testOffset] & 0xff7f);
                                }
                            }
                            
                            // place the entry or exit the previous row
                            if(set && testY == (yDim-2)) {
                                maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);
                            } else {
                                if((maskData[testOffset + xDim] & mask) != (mask&paintByte)) {
                                  maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim]| 0x40);    
                                } else {
                                  //0x40 == 01000000, 0xffbf == 11111111 10111111
                                  // ie 0xff followed by 10111111
                                  maskData[testOffset + xDim] = (byte)(maskData[testOffset + xDim] & 0xffbf);
                                }
                            }
                            if(testY == 0) {
                              if(set) {
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                              } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf); 
                              }
                            } else {
                              if((maskData[testOffset - xDim] & mask)!= (mask&paintByte)) {
                                maskData[testOffset] = (byte)(maskData[testOffset] | 0x40);
                              } else {
                                maskData[testOffset] = (byte)(maskData[testOffset] & 0xffbf);
                              }  
                            }

                        } 
                    }
                }
                previousX = current.x;
            }
        }
        previous.setLocation(ptDest);
    }
    
    /**
     * The pixel under p picks the mode. Inside the mask the brush adds; outside, or when p is off
     * the grid, it erases. The chosen mode is returned.
     */
    public boolean doClick(Point p, int clickRadius) {
        
        // now check if that location is or is not on the mask
        int offset = p.x + (p.y*xDim);
        
        // paint the model with this information
        boolean union;
        if(p.x < 0 || p.x >= xDim || p.y < 0 || p.y >= yDim) 
            union = false;
        else
            union = (maskData[offset] & mask) == mask;
        
        doClick(p, clickRadius, union);
        
        return union;
    }
    
    /**
     * Picks the mode the same way as doClick, but stamps a circle.
     */
    public boolean doClickCircle(Point p, int clickRadius) {
        // now check if that location is or is not on the mask
        int offset = p.x + (p.y*xDim);
        
        // paint the model with this information
        boolean union;
        if(p.x < 0 || p.x >= xDim || p.y < 0 || p.y >= yDim) 
            union = false;
        else
            union = (maskData[offset] & mask) == mask;
        
        doClickCircle(p, clickRadius, union, true);
        
        return union;
    }
    
    public void doClickCircle(Point dest, int clickRadius, boolean paint) {
        doClickCircle(dest, clickRadius, paint, true);
    }
    
    /** 
     * Traverses in a loop and paints the point click in a circular region so 
     * that the supplied point is the centre pnt unless the point on the edge of
     * of the mask.
     * @param p the point of the click in local coord
     * @param clickRadius the size of the brush to use
     * @param paint true will add this mask to the pixel
     * @param ignore true to remember p as the previous point
     */
    public void doClickCircle(Point p, int clickRadius, boolean paint, boolean ignore) { 
        
        // Check bounds of traversal
   
        // Gives the clickRadius the number of clicks that are different in the
        // centre of the square
        clickRadius = clickRadius + 1;
        
        // This leave a one pixel row to check for the right and bottom edges
        // of the outer circle
        int minX = Math.max(p.x - clickRadius-1, 0);
        int minY = Math.max(p.y - clickRadius-1, 0);
        
        // The box reaches one pixel past the circle on each side, up to the last column and row.
        // This way the pixels just outside the circle also get their left and top edge bits
        // recomputed after their neighbour changed.
        int maxX2 = Math.min(p.x + clickRadius+1, xDim-1);
        int maxY2 = Math.min(p.y + clickRadius+1, yDim-1);
        
        // Variables for indexes and offsets
        int x, y;
        int inneroffset, outeroffset;
        
        // The radius was already raised by one, so a brush radius of 2 gives maxR 3. Then (p.x+2,
        // p.y+2), at a distance of about 2.83, is painted, while (p.x+3, p.y), at exactly 3, is
        // not.
        double maxR = (double)clickRadius;
                
        byte paintByte = 0;
        if(paint)
            paintByte = (byte)(mask | recent);
        else
            paintByte = (byte)(0 | recent);
        
        // set up the centre
        clickCenter.setLocation(p.x, p.y);
        
        // Paint so that the x in the outer for loop's box
        // we check if the vertical line for the right edge of the rectangle
        // is or needs to be visible
        // also check if the horizontal lines in the bottom edge of the rectangle
        // is visible or needs to be invisible.
        // The reason for this is that the outer rectangle goes upto maxX2
        // so that the right most vertical line can be checked if reqd, similarly
        // for the bottom most horizontal line.
        for(y = minY; y <= maxY2; y++) {
                outeroffset = (xDim*y);
                
                // Rows go top to bottom and pixels left to right. So when a pixel's edge bits are
                // recomputed, its left and top neighbours already hold their final mask bit.
                // Reversing either loop would compare against neighbours not yet painted.
                for(x = minX; x <= maxX2; x++) {
                    clickCurrent.setLocation(x,y);
                    
                    inneroffset = x + outeroffset;
                        
                    // Place the pixel only in the circle
                    if(clickCurrent.distance(clickCenter) < maxR
                            && x < xDim-1 && y < yDim-1) {
                        // Writing the whole byte also wipes the old edge bits, which the checks
                        // below set again. The last column and row are never painted here.
                        maskData[inneroffset] = paintByte;
                    }
                    
                    // Every pixel in the box keeps this rule: 0x80 is set when its mask bit
                    // differs from its left neighbour's, and 0x40 when it differs from the pixel
                    // above. In column 0 or row 0 the missing neighbour counts as outside the
                    // mask.
                    if(x == 0) { // if on the left most pixel 
                        if((maskData[inneroffset] & mask) == mask) {
                            maskData[inneroffset] = (byte)(maskData[inneroffset] | 0xff80);
                        } else {
                            maskData[inneroffset] = (byte)(maskData[inneroffset] & 0xff7f);
                        }
                    } else {
                        if((maskData[inneroffset - 1] & mask) != (maskData[inneroffset] & mask)) {
                            maskData[inneroffset] = (byte)(maskData[inneroffset] | 0xff80);
                        } else {
                            maskData[inneroffset] = (byte)(maskData[inneroffset] & 0xff7f);
                        }
                    }
                    
                    if(y == 0) { // if in the top most pixel
                      if((maskData[inneroffset] & mask) == mask) {
                        maskData[inneroffset] = (byte)(maskData[inneroffset] | 0x40);
                      } else {
                        maskData[inneroffset] = (byte)(maskData[inneroffset] & 0xffbf); 
                      }
                    } else {
                      if((maskData[inneroffset - xDim] & mask)!= (maskData[inneroffset] & mask)) {
                        maskData[inneroffset] = (byte)(maskData[inneroffset] | 0x40);
                      } else {
                        maskData[inneroffset] = (byte)(maskData[inneroffset] & 0xffbf);
                      }  
                    }
                }
        }
        
        // doDragCircle passes false, so previous stays at the drag start while it stamps many
        // circles.
        if(ignore)
            previous.setLocation(p);
    }
        
    /**
     * Paints a square of side 2*clickRadius+1, clamped to columns 0..xDim-2 and rows 0..yDim-2.
     * For example, radius 1 at (5,5) covers 4..6 on both axes. Inner pixels get no edge bits
     * because paintByte clears them and all their neighbours share one value, so only the four
     * borders are recomputed.
     */
    public void doClick(Point p, int clickRadius, boolean paint) { 
        // Check bounds of traversal
        
        // This leave a one pixel bar to check for the right and bottom faces
        int minX = Math.max(p.x - clickRadius, 0);
        int minY = Math.max(p.y - clickRadius, 0);
        
        // Clamping to xDim-2 and yDim-2 keeps offset+1 and offset+xDim inside the array for the
        // right and bottom borders.
        int maxX = Math.min(p.x + clickRadius, xDim-2);
        int maxY = Math.min(p.y + clickRadius, yDim-2);

        int x, y;
        int rowOffset, offset;
        
        byte paintByte = 0;
        if(paint)
            paintByte = (byte)(mask | recent);
        else
            paintByte = (byte)(0 | recent);
        
        
        for(y = minY; y <= maxY; y++) {
            rowOffset = (xDim*y);
                        
            for(x = minX; x <= maxX; x++) {
                offset = x + rowOffset;

                // paint pixel
                maskData[offset] = paintByte;

                if(x == minX) { // if on the left most pixel 
                    
                    if(minX == 0) {
                        // if set then paint that left hand side as entry
                        if(paint) {
                            maskData[offset] = (byte)(maskData[offset]| 0xff80);
                        } else {
                            maskData[offset] = (byte)(maskData[offset] & 0xff7f);
                        }
                    } else {
                        if((maskData[offset-1] & mask) != (mask&paintByte)) {
                            maskData[offset] = (byte)(maskData[offset]| 0xff80);
                        } else {
                            maskData[offset] = (byte)(maskData[offset] & 0xff7f);
                        }
                    }
                }
                
                // The right border's edge is stored as 0x80 in the next pixel, not in this one.
                if(x == maxX) { // if on the right most pixel
                    // Check to see if the right hand side vert line is 
                    // visible or not
                     if((maskData[offset+1] & mask) != (mask&paintByte)) {
                         maskData[offset+1] = (byte)(maskData[offset+1] | 0xff80);
                     } else {
                         maskData[offset+1] = (byte)(maskData[offset+1] & 0xff7f);
                     }
                 }   
                
                if(y == minY) { // if in the top most pixel
                 if(minY == 0) { 
                       if(paint) {
                          maskData[offset] = (byte)(maskData[offset] | 0x40);
                        } else {
                          maskData[offset] = (byte)(maskData[offset] & 0xffbf); 
                        }
                    } else {
                      if((maskData[offset - xDim] & mask)!= (mask&paintByte)) {
                        maskData[offset] = (byte)(maskData[offset] | 0x40);
                      } else {
                        maskData[offset] = (byte)(maskData[offset] & 0xffbf);
                      }  
                    }
                } 
                
                // The bottom border's edge is stored as 0x40 in the pixel below.
                if(y==maxY) { // iF in the bottom most pixel
                    if((maskData[offset+xDim] & mask)!= (mask&paintByte)) {
                        maskData[offset + xDim] = (byte)(maskData[offset + xDim] | 0x40);
                    } else {
                        maskData[offset + xDim] = (byte)(maskData[offset + xDim] & 0xffbf);
                    }  
                }
            }
            
        }
        // If p lies so far off the grid that the clamped range is empty, nothing is painted, yet
        // previous still moves to p.
        previous.setLocation(p);
    }
    
    public boolean intersects(double x, double y, double w, double h) {
        // Samples the same way as contains; a width or height below 1 returns false.
        int yint = (int)h;
        int xint = (int)w;
        for(int y2 = 0; y2 < yint; y2++) {
            for(int x2 = 0; x2 < xint; x2++) {
                if(this.contains(x+x2, y+y2))
                    return true;
            }
        }       
        return false;
    }
    
    public boolean intersects(Rectangle2D bounds) {
        return this.intersects(bounds.getX(), bounds.getY(), bounds.getWidth(), 
                bounds.getHeight());
    }

    /**
     * The value comes from the calculator that is also handed to every ROIPathIterator this shape
     * creates.
     */
    public double getArea() {
        return calculator.getArea();
    }
    
    public double getCentroidX() {
        return calculator.getCentroidX();
    }
    
    public double getCentroidY() {
        return calculator.getCentroidY();
    }
}
