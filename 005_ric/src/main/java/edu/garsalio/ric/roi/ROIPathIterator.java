/*
 * Traces the outlines stored as bit flags in a row-major byte buffer (one byte per cell, indexed x
 * + xDim * y) and hands them out as java.awt path segments: a MOVETO at a start cell, a LINETO for
 * each step along the edge flags, and a CLOSE when the walk returns to that start.
 * findStartingPoint scans forward from a saved cursor and adds masked cells to the area and
 * centroid sums. next() moves one step based on the direction of the last step. Marker bits keep
 * the scan from starting on a path cell that has already been traced. Once isDone reports true,
 * the sums go to the calculator.
 */
package edu.garsalio.ric.roi;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/*
 * Traces the outlines stored as bit flags in an ROI slice buffer as a path.
 */

public class ROIPathIterator implements PathIterator
{
	private final Point startingPoint;
	private final Point currentPoint;
	private final Point transformedPoint;
	/**
	 * arrivalDirection holds one of the ARRIVED_GOING_* values. area and the centroid fields are
	 * running sums (cell count and summed x and y) built up by findStartingPoint.
	 */
	private int arrivalDirection, area, centroidX, centroidY;
	private AffineTransform transform;
	private final ROICalculator calculator;
	/**
	 * Scratch buffer that lets the double overload of currentSegment reuse the float version.
	 */
	private final float[] tempFloats = new float[2];
	private boolean done;
	/**
	 * Set when the walk returns to startingPoint, so the next currentSegment returns SEG_CLOSE
	 * instead of a point.
	 */
	private boolean close;
	private boolean move;
	/**
	 * Tells next() to jump to startingPoint rather than step along an edge.
	 */
	private boolean startFromNewPoint;
	/**
	 * Records whether the latest scan found another start; once it is false, the next CLOSE ends
	 * the iteration.
	 */
	private boolean pointFound;
	private boolean forceClose;
	
	// bit flags stored in each data byte
	private static final byte right		= 64;
	private static final byte down 		= (byte) -128;
	private static final byte mask 		= 16;
	private static final byte marker 	= 32;
	/**
	 * The right and down bits together (64 | -128), so a cell matches only if both edges are set.
	 */
	private static final byte pathData = (byte) 192;
	
	private static final int ARRIVED_GOING_NULL = -1;
	private static final int ARRIVED_GOING_NOWHERE = 0;
	private static final int ARRIVED_GOING_DOWN = 1;
	private static final int ARRIVED_GOING_UP = 2;
	private static final int ARRIVED_GOING_RIGHT = 3;
	private static final int ARRIVED_GOING_LEFT = 4;
	
	private final byte[] data;
	private final int xDim, yDim;
	/**
	 * Scan cursor. It is kept between calls, so each search picks up just after the previous start
	 * and each cell is counted into area only once.
	 */
	private int xPtr, yPtr;

	public ROIPathIterator(int dimX, int dimY, byte[] someData, AffineTransform aTransform, ROICalculator aCalculator)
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
		if(transform == null)
		    transform = new AffineTransform();
		calculator = aCalculator;
		// Clears any totals from an earlier use, because this iterator recomputes the area and
		// centroid sums from zero.
		calculator.reset();

		init();
	}
	
	private void init()
	{
		pointFound = findStartingPoint();
		
		if(pointFound)
		{
		    startFromNewPoint = true;
			// Puts currentPoint on the start without moving, so the first currentSegment returns a
			// MOVETO at that cell.
			next();
		}
		else
		{
			arrivalDirection = ARRIVED_GOING_NULL;
			done = true;
		}
		
		move = true;
	}

	@Override
	public int currentSegment(double[] coordinates)
	{
		int type = currentSegment(tempFloats);
		coordinates[0] = tempFloats[0];
		coordinates[1] = tempFloats[1];
		
		return type;
	}
	
	private void doUp()
	{
		currentPoint.setLocation(currentPoint.x, currentPoint.y - 1);
		arrivalDirection = ARRIVED_GOING_UP;
	}
	
	private void doDown()
	{
		currentPoint.setLocation(currentPoint.x, currentPoint.y + 1);
		arrivalDirection = ARRIVED_GOING_DOWN;
	}
	
	private void doLeft()
	{
		currentPoint.setLocation(currentPoint.x - 1, currentPoint.y);
		arrivalDirection = ARRIVED_GOING_LEFT;
	}
	
	private void doRight()
	{
		currentPoint.setLocation(currentPoint.x + 1, currentPoint.y);
		arrivalDirection = ARRIVED_GOING_RIGHT;
	}
	
	public void forceClose()
	{
		forceClose = true;
	}
	
	private void fillReturnCoordinates(float[] coordinates)
	{
		coordinates[0] = currentPoint.x;
		coordinates[1] = currentPoint.y;
		transform.transform(coordinates, 0, coordinates, 0, 1);
		
		// Points on the last column or row are moved back by one unit after the transform. For
		// example, with xDim 10, a point at x 9 is reported as its transformed x minus 1.
		if(currentPoint.x == xDim - 1)
			coordinates[0] -= 1;
		
		if(currentPoint.y == yDim - 1)
			coordinates[1] -= 1;
	}
	
	private boolean findStartingPoint()
	{
		while(yPtr < yDim)
		{
			while(xPtr < xDim)
			{
				if((data[xPtr + xDim * yPtr] & mask) == mask)
				{
					area += 1;
					centroidX += xPtr;
					centroidY += yPtr;
				}
				
				// A start cell must carry both edge bits and no marker, so cells already traced
				// during an earlier walk are skipped.
				if(((data[xPtr + xDim * yPtr] & pathData) == pathData) && (data[xPtr + xDim * yPtr] & marker) == 0)
				{
					startingPoint.setLocation(xPtr, yPtr);
					xPtr += 1;
					return true;
				}
				
				// Clears any marker left on a cell the scan has passed, so each marker applies
				// only until the scan reaches it.
				data[xPtr + xDim * yPtr] &= (~marker);
				xPtr += 1;
			}
			
			xPtr = 0;
			yPtr += 1;
		}
		
		return false;
	}
	
	public void checkForClosing()
	{
		if(currentPoint.equals(startingPoint))
		{
			close = true;
			startFromNewPoint = true;
			// Searches for the next start right away, so pointFound is known before the CLOSE
			// segment decides whether iteration is done.
			pointFound = findStartingPoint();
		}
	}

	@Override
	public int currentSegment(float[] coordinates)
	{
		if(!close && !forceClose)
		{
			if(move)
			{
				move = false;
				fillReturnCoordinates(coordinates);
				return SEG_MOVETO; 
			}
			else
			{
				fillReturnCoordinates(coordinates);
				return SEG_LINETO;
			}
		}
		else
		{
			close = false;
			move = true;
			// The iteration ends only on a CLOSE, either when no further start exists or when the
			// walk was forced to stop.
			if(!pointFound || forceClose)
				done = true;
			
			return SEG_CLOSE;
		}
	}

	@Override
	public int getWindingRule()
	{
		return PathIterator.WIND_EVEN_ODD;
	}

	@Override
	public boolean isDone()
	{
		// The sums are complete only here, because the last scan has run through the end of the
		// buffer.
		if(done)
			calculator.setStats(area, centroidX, centroidY);
		
		return done;
	}
	
	private void doArrivedGoingRight()
	{
		// Coming from the left, the walk tries down, then right, then up, where up reads the down
		// bit of the cell above.
		if((data[currentPoint.x + xDim * currentPoint.y] & down) == down)
			doDown();
		else if((data[currentPoint.x + xDim * currentPoint.y] & right) == right)
			doRight();
		else if((data[currentPoint.x + xDim * (currentPoint.y - 1)] & down) == down)
			doUp();
		else
			forceClose(); //Ideally should never get here
	}
	
	private void doArrivedGoingLeft()
	{
		if((data[currentPoint.x + xDim * (currentPoint.y - 1)] & down) == down)
			doUp();
		else if((data[(currentPoint.x - 1) + xDim * currentPoint.y] & right) == right)
			doLeft();
		else if((data[currentPoint.x + xDim * currentPoint.y] & down) == down)
			doDown();
		else
			forceClose(); //Ideally should never get here
	}
	
	private void doArrivedGoingUp()
	{
		if((data[currentPoint.x + xDim * currentPoint.y] & right) == right)
			doRight();
		else if((data[currentPoint.x + xDim * (currentPoint.y - 1)] & down) == down)
			doUp();
		else if((data[(currentPoint.x - 1) + xDim * currentPoint.y] & right) == right)
			doLeft();
		else
			forceClose(); //Ideally should never get here
	}
	
	private void doArrivedGoingDown()
	{
		if((data[(currentPoint.x - 1) + xDim * currentPoint.y] & right) == right)
			doLeft();
		else if((data[currentPoint.x + xDim * currentPoint.y] & down) == down)
			doDown();
		else if((data[currentPoint.x + xDim * currentPoint.y] & right) == right)
			doRight();
		else
			forceClose(); //Ideally should never get here
	}
	
	private void doArrivedGoingNowhere()
	{
		// At the start cell, the mask bit decides which turn order the walk uses, and so the
		// direction it goes around the outline.
		boolean hasMask = (data[currentPoint.x + xDim * currentPoint.y] & mask) == mask;
		boolean hasRight = (data[currentPoint.x + xDim * currentPoint.y] & right) == right;
		boolean hasDown = (data[currentPoint.x + xDim * currentPoint.y] & down) == down;
		
		if(hasMask)
		{
			if(hasRight && hasDown)
				doArrivedGoingUp();
			else if(hasRight)
				doArrivedGoingRight();
			else if(hasDown)
				doArrivedGoingUp();
			else
				forceClose(); //Ideally should never get here
		}
		else
		{
			if(hasRight && hasDown)
				doArrivedGoingDown();
			else if(hasRight)
				doArrivedGoingLeft();
			else if(hasDown)
				doArrivedGoingDown();
			else
				forceClose(); //Ideally should never get here
		}
	}

	@Override
	public void next()
	{
		if(forceClose)
			return;
		
		if(startFromNewPoint)
		{
			currentPoint.setLocation(startingPoint);
			startFromNewPoint = false;
			arrivalDirection = ARRIVED_GOING_NOWHERE;
		}
		else
		{
			if(arrivalDirection == ARRIVED_GOING_NOWHERE)
				doArrivedGoingNowhere();
			else if(arrivalDirection == ARRIVED_GOING_RIGHT)
				doArrivedGoingRight();
			else if(arrivalDirection == ARRIVED_GOING_LEFT)
				doArrivedGoingLeft();
			else if(arrivalDirection == ARRIVED_GOING_UP)
				doArrivedGoingUp();
			else if(arrivalDirection == ARRIVED_GOING_DOWN)
				doArrivedGoingDown();
			
			// Marks path cells at or after the scan cursor, but not ones entered going down, so a
			// later findStartingPoint does not begin a new outline on them.
			if(((data[currentPoint.x + xDim * currentPoint.y] & pathData) == pathData) && (arrivalDirection != ARRIVED_GOING_DOWN) && (currentPoint.x + xDim * currentPoint.y >= xPtr + xDim * yPtr))
				data[currentPoint.x + xDim * currentPoint.y] |= marker;
			
			checkForClosing();
		}
	}
	
}
