package edu.garsalio.ric.roi.mask.display;

import edu.garsalio.ric.roi.ROICalculator;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * This class is used to create a new path that is the outline of the mask layer
 * data. To speed up path generation it uses some bits of the upper nibble of 
 * the mask; the marker bit is cleared again while scanning for starting points.<br><br>
 * 
 * Each bit has two states, 1 and 0.<br>
 * Bit 8 (-128) indicates a path segment going down<br>
 * Bit 7 (64) indicates a path segment going right<br>
 * Bits 7 and 8 together (-64) indicate a point on the path of a ROI<br>
 * Bit 6 (32) indicates that the path has already been traveled, or accounted for<br>
 * Bit 5 (16) indicates that the pixel is part of the currently displayed ROI<br>
 */
public class ROIPathIterator implements PathIterator 
{
    private AffineTransform transform;    //transformation for each coordinate
    private boolean close;                //used to close the current subpath
    private boolean done;                 //used to end the path
    private boolean forceClose;           //when I can't properly contine the path
    private boolean move;                 //used for the moveTo
    private boolean pointFound;           //if no points are found, no path must be drawn
    private boolean startFromNewPoint;    //when the path has started on a new point     
    private int area;                     //used for data analysis
    private int arrivalDirection;         //tells where looking for the next pixel
    private int centroidX;                //used for data analysis
    private int centroidY;                //used for data analysis
    private int xPtr;                     //the x position in the data array
    private int yPtr;                     //the y position in the data array
    private final Point currentPoint;
    private final Point startingPoint;
    private final Point transformedPoint;
    private final ROICalculator calculator;
    /**
     * Row-major mask, index x + xDim*y. MARKER bits are set in it only ahead of the scan position,
     * and the scan clears every marker it passes, so a complete iteration leaves none behind.
     */
    private final byte[] data;
    private final float[] tempFloats = new float[2];
    private final int xDim;
    private final int yDim;

    //bits for saving path direction information
    private static final byte DOWN = -128;
    private static final byte MARKER = 32;
    private static final byte MASK = 16;
    private static final byte RIGHT = 64;
    private static final byte PATH_DATA = -64;

    //enums for keeping track of how the point was arrived at
    private static final int ARRIVED_GOING_DOWN = 1;
    private static final int ARRIVED_GOING_LEFT = 4;
    private static final int ARRIVED_GOING_NOWHERE = 0;
    private static final int ARRIVED_GOING_NULL = -1;
    private static final int ARRIVED_GOING_RIGHT = 3;
    private static final int ARRIVED_GOING_UP = 2;

    /**
     * The calculator must not be null; it is reset here and receives the area and centroid sums
     * from isDone(). A null transform means identity.
     */
    protected ROIPathIterator(int dimX,
                                int dimY,
                                byte[] someData,
                                AffineTransform aTransform,
                                ROICalculator aCalculator)
    {
        xDim = dimX;
        yDim = dimY;
        centroidY = 0;
        centroidX = 0;
        startingPoint = new Point();
        currentPoint = new Point();
        transformedPoint = new Point();
        data = someData;
        transform = aTransform;
        
        if (transform == null)
        {
            transform = new AffineTransform();
        }
        
        calculator = aCalculator;
        calculator.reset();

        init();
    }

    @Override
    public int currentSegment(double[] coords)
    {
        // The float version changes close, move and done, so it is called exactly once per segment
        // here and its values copied.
        int type = currentSegment(tempFloats);
        
        coords[0] = tempFloats[0];
        coords[1] = tempFloats[1];
        
        return type;
    }

    @Override
    public int currentSegment(float[] coords)
    {
        // After a close the next segment is a MOVETO to the new start; the path ends instead when
        // no further start was found or the walk was forced shut.
        if (close || forceClose)
        {
            close = false;
            move = true;
            
            if((!pointFound) || (forceClose))
            {
                done = true;
            }
            
            return SEG_CLOSE;
        }
        else if (move)
        {
            move = false;
            fillReturnCoordinates(coords);
            return SEG_MOVETO;
        }

        fillReturnCoordinates(coords);
        
        return SEG_LINETO;
    }

    @Override
    public int getWindingRule()
    {
        return WIND_EVEN_ODD;
    }

    @Override
    public boolean isDone()
    {
        if (done)
        {
            // These are sums over every scanned pixel and are complete only when the scan has
            // reached the end of data; repeated calls push the same values again.
            calculator.setStats(area, centroidX, centroidY);
        }

        return done;
    }

    @Override
    public final void next()
    {
        
        // Once forced shut the point stays put, and currentSegment returns SEG_CLOSE and ends the
        // path.
        if (forceClose)
        {
            return;
        }

        // Only jump to the new start here, with no arrival direction; the following call picks the
        // first step.
        if (startFromNewPoint)
        {
            //start at currentPoint.x, currentPoint.y, and goto the next point to set
            //the next direction
            currentPoint.setLocation(startingPoint);
            startFromNewPoint = false;
            arrivalDirection = ARRIVED_GOING_NOWHERE;
        }
        else
        {
            //decide which direction to go
            if (arrivalDirection == ARRIVED_GOING_NOWHERE)
            {
                doArrivedGoingNowhere();
            }
            else if (arrivalDirection == ARRIVED_GOING_RIGHT)
            {
                doArrivedGoingRight();
            }
            else if (arrivalDirection == ARRIVED_GOING_LEFT)
            {
                doArrivedGoingLeft();
            }
            else if (arrivalDirection == ARRIVED_GOING_UP)
            {
                doArrivedGoingUp();
            }
            else if (arrivalDirection == ARRIVED_GOING_DOWN)
            {
                doArrivedGoingDown();
            }

            //mark the current path point as traveled
            if ((((data[currentPoint.x + (xDim*currentPoint.y)]) & PATH_DATA) == PATH_DATA) && 
                (arrivalDirection != ARRIVED_GOING_DOWN) &&
                (((currentPoint.x + (xDim*currentPoint.y)) >= (xPtr + (xDim*yPtr)))))
            {
                //set MARKER on the bit of the current point
                data[currentPoint.x + (xDim*currentPoint.y)] |= MARKER;
            }

            //check for closing point of the path
            checkForClosing();
        }
    }

    /**
     * Used for forcefully closing the current shape
     */
    protected void forceClose()
    {
        // This ends the whole path at the next segment, not just the current subpath.
        forceClose = true;
    }

    /**
     * See if I should close the current path
     */
    private void checkForClosing()
    {
        // Back at the start: close this subpath and scan on for the next start; if none is found
        // the path ends after the close.
        if (currentPoint.equals(startingPoint))
        {
            close = true;
            startFromNewPoint = true;
            pointFound = findStartingPoint();
        }
    }

    /**
     * Decide which new point to go to if arrived at the currentPoint  
     * from the down direction
     */
    private void doArrivedGoingDown()
    {
        //check for a path to the left
        if ((data[currentPoint.x - 1 + (xDim*currentPoint.y)] & RIGHT) == RIGHT)
        {
            // Turn order is clockwise, then straight, then counter-clockwise, and the walk never
            // reverses; a RIGHT bit at x-1 marks the edge to the left.
            doLeft();
        }
        //check for a path down
        else if (((data[currentPoint.x + (xDim*currentPoint.y)] & DOWN) == DOWN))
        {
            doDown();
        }
        //check for a path to the right
        else if (((data[currentPoint.x  + (xDim*currentPoint.y)] & RIGHT) == RIGHT))
        {
            doRight();
        }
        else
        {
             //error condition
             forceClose = true;
        }
    }

    /**
     * Decide which new point to go to if arrived at the currentPoint  
     * from the left direction
     */
    private void doArrivedGoingLeft()
    {
        //check for a path going upwards
        if ((data[currentPoint.x  + (xDim*(currentPoint.y - 1))] & DOWN) == DOWN)
        {
            // A DOWN bit on the pixel above marks the edge going up.
            doUp();
        }
        //check for a path going left
        else if ((data[currentPoint.x - 1  + (xDim*currentPoint.y)] & RIGHT) == RIGHT)
        {
            doLeft();
        }
        //check for a path going down
        else if ((data[currentPoint.x  + (xDim*currentPoint.y)] & DOWN) == DOWN)
        {
            doDown();
        }
        else
        {
             //error condition
             forceClose = true;
        }
    }

    /**
     * Decide which new point to go to if arrived at the currentPoint  
     * without a point being set
     */
    private void doArrivedGoingNowhere()
    {
        // Start points always carry both edge bits, since findStartingPoint requires PATH_DATA.
        // Inside the mask the walk acts as arrived going up and steps right first; outside, as
        // arrived going down and tries left first.
        boolean hasMask = (data[currentPoint.x + (xDim*currentPoint.y)] & MASK) == MASK;
        boolean hasRight = (data[currentPoint.x + (xDim*currentPoint.y)] & RIGHT) == RIGHT;
        boolean hasDown = (data[currentPoint.x + (xDim*currentPoint.y)] & DOWN) == DOWN;

        //check to see if ths is an internal point of the ROI
        if (hasMask)
        {
            //check for a path going right
            if (hasRight && hasDown)
            {
                doArrivedGoingUp();
            }
            else if (hasRight)
            {
                doArrivedGoingRight();
            }
            //check for a path going down
            else if (hasDown)
            {
                doArrivedGoingUp();
            }
            else
            {
                forceClose = true;
            }
        }
        else
        {
            //check for a path going right
            if (hasRight && hasDown)
            {
                doArrivedGoingDown();
            }
            else if (hasRight)
            {
                doArrivedGoingLeft();
            }
            //check for a path going down
            else if (hasDown)
            {
                doArrivedGoingDown();
            }
            else
            {
                forceClose = true;
            }
        }
    }

    /**
     * Decide which new point to go to if arrived at the currentPoint  
     * from the right direction
     */
    private void doArrivedGoingRight()
    {
        //check for a path going downwards
        if ((data[currentPoint.x  + (xDim*currentPoint.y)] & DOWN) == DOWN)
        {
            doDown();
        }
        //check for a path going right
        else if ((data[currentPoint.x  + (xDim*currentPoint.y)] & RIGHT) == RIGHT)
        {
            doRight();
        }
        //check for a path going up
        else if ((data[currentPoint.x  + (xDim*(currentPoint.y - 1))] & DOWN) == DOWN)
        {
            doUp();
        }
        else
        {
             //error condition
             forceClose = true;
        }
    }

    /**
     * Decide which new point to go to if arrived at the currentPoint  
     * from the below direction
     */
    private void doArrivedGoingUp()
    {
        //check for a path going right
        if ((data[currentPoint.x  + (xDim*currentPoint.y)] & RIGHT) == RIGHT)
        {
            doRight();
        }
        //check for a path going up
        else if ((data[currentPoint.x  + (xDim*(currentPoint.y - 1))] & DOWN) == DOWN)
        {
            doUp();
        }
        //check for a path going left
        else if ((data[currentPoint.x - 1  + (xDim*currentPoint.y)] & RIGHT) == RIGHT)
        {
            doLeft();
        }
        else
        {
             //error condition
             forceClose = true;
        }
    }

    /**
     * Set the next point to the bottom of the current point
     */
    private void doDown()
    {
        currentPoint.setLocation(currentPoint.x, (currentPoint.y + 1));
        arrivalDirection = ARRIVED_GOING_DOWN;
    }

    /**
     * Set the next point to the left of the current point  
     */
    private void doLeft()
    {
        currentPoint.setLocation((currentPoint.x - 1), currentPoint.y);
        arrivalDirection = ARRIVED_GOING_LEFT;
    }

    /**
     * Set the next point to the right of the current point
     */
    private void doRight()
    {
        currentPoint.setLocation((currentPoint.x + 1), currentPoint.y);
        arrivalDirection = ARRIVED_GOING_RIGHT;
    }

    /**
     * Set the next point to the top of the current point
     */
    private void doUp()
    {
        currentPoint.setLocation(currentPoint.x, (currentPoint.y - 1));
        arrivalDirection = ARRIVED_GOING_UP;
    }

    /**
     * take the current point of interest, transform it to the current level of 
     * zoom, and return it with a value to the object of interest
     * @param coords object to fill
     */
    private void fillReturnCoordinates(float[] coords)
    {
        coords[0] = (float)currentPoint.x;
        coords[1] = (float)currentPoint.y;
        transform.transform(coords, 0, coords, 0, 1);

        //correct for right edge
        if (currentPoint.x == (xDim-1))
        {
            // Values on the last column or row are pulled back one unit, so with xDim 256 at
            // scale 2, x=255 maps to 510 and is returned as 509.
            coords[0] = coords[0] - 1f;
        }

        //correct for bottom edge
        if (currentPoint.y == (yDim-1))
        {
           coords[1] = coords[1] - 1f;
        }
    }

    /**
     * Find initial point for building the path<br><br>
     * 
     * Scanning continues from the last position; points not used as a start 
     * have their marker bit cleared
     */
    private boolean findStartingPoint()
    {
        //find a set path
        while (yPtr < yDim)
        {
            // The scan resumes at xPtr, yPtr across calls, so each pixel is counted once. The
            // centroids are sums: mask pixels (1,2) and (3,4) give area 2, centroidX 4, centroidY
            // 6.
            while (xPtr < xDim)
            {
                //set up data analysis
                if ((data[xPtr  + (xDim*yPtr)] & MASK) == MASK)
                {
                    //Add to objectArea
                    area++;
                    
                    //Add the current point to the objectRadii
                    centroidX += xPtr;
                    centroidY += yPtr;
                }

                //check to see if point is on a path and not yet marked
                if (((data[xPtr  + (xDim*yPtr)] & PATH_DATA) == PATH_DATA) 
                    && ((data[xPtr  + (xDim*yPtr)] & MARKER) == 0))
                {
                    startingPoint.setLocation(xPtr, yPtr);
                    // Step past the start here because the return skips the increment below;
                    // otherwise its stats would be counted again.
                    xPtr++;
                    return true;
                }
                else
                {
                    // -33 clears only the MARKER bit; marked path points are skipped as starts and
                    // unmarked here.
                    data[xPtr  + (xDim*yPtr)] &= -33;            //11011111
                }

                xPtr++;
            }

            xPtr = 0;
            yPtr++;
        }
        
        return false;
    }

    private void init()
    {
        // An empty mask gives no start, so done is set at once, no segment is produced and the
        // calculator gets zero area.
        pointFound = findStartingPoint();

        if(pointFound)
        {
            startFromNewPoint = true;
            // With startFromNewPoint set, this only places currentPoint on the start.
            next();
        }
        else
        {
            //if there is no point found, then the path will not be drawn
            done = true;
            arrivalDirection = ARRIVED_GOING_NULL;
        }

        // Set in both branches so the first segment returned is a MOVETO.
        move = true;
    }
}
