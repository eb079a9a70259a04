/*
 * Traces closed outlines through a grid of per-pixel byte flags and hands them out as a Java2D
 * path, each outline starting with MOVETO and ending with CLOSE. A row-major scan finds an
 * unmarked pixel with both edge bits set to use as a start. The walk then follows edge bits from
 * vertex to vertex until it returns there, marking start candidates ahead of the scan so one
 * outline is not traced twice. The same scan counts mask pixels and sums their coordinates, and
 * these totals go to the calculator once isDone reports true. Callers use the usual isDone,
 * currentSegment, next order, and the constructor already positions the walk at the first start.
 */
package edu.garsalio.ric.roi;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

public class ROIPathIterator implements java.awt.geom.PathIterator {
	private Point startingPoint;
	private Point currentPoint;
	private Point transformedPoint;
	private int arrivalDirection;
	private int area;
	private int centroidX;
	private int centroidY; 
	private AffineTransform transform;
	private ROICalculator calculator;
	private float[] tempFloats = new float[2];
	private boolean done;
	private boolean close;
	private boolean move;
	private boolean startFromNewPoint;
	private boolean pointFound;
	private boolean forceClose;
	// bit flags packed into each pixel byte
	private static final byte right = 64;
	/**
	 * The walk reads a set right bit at (x,y) as an edge from vertex (x,y) to (x+1,y), and a set
	 * down bit as an edge from (x,y) to (x,y+1).
	 */
	private static final byte down = -128; // 0xffffff80
	private static final byte mask = 16;
	/**
	 * Marks pixels already on a traced outline so findStartingPoint skips them; the scan clears it
	 * from each pixel it passes over.
	 */
	private static final byte marker = 32;
	/**
	 * Combines the right and down bits, so a test against it needs both edges set, which is the
	 * shape every start pixel has.
	 */
	private static final byte pathData = -64; // 0xffffffc0
	private static final int ARRIVED_GOING_NULL = -1;
	private static final int ARRIVED_GOING_NOWHERE = 0;
	private static final int ARRIVED_GOING_DOWN = 1;
	private static final int ARRIVED_GOING_UP = 2;
	private static final int ARRIVED_GOING_RIGHT = 3;
	private static final int ARRIVED_GOING_LEFT = 4;
	private byte [] data;
	private int xDim;
	private int yDim;
	/**
	 * Scan position; it resumes one past the last start found, so each pixel adds to area and the
	 * centroid sums at most once.
	 */
	private int xPtr;
	private int yPtr;

	/**
	 * A null transform becomes the identity, and the calculator is reset before init begins
	 * summing. init runs next() once, so the first segment is a MOVETO at the start point, or the
	 * iterator is done at once if the grid holds no start.
	 */
	public ROIPathIterator (int xDim, int yDim, byte [] data,AffineTransform transform, ROICalculator calculator){
		this.xDim=xDim;
		this.yDim=yDim;
		this.centroidY=0;
		this.centroidX=0;
		this.startingPoint=new Point();
		this.currentPoint=new Point();
		this.transformedPoint=new Point();
		this.data=data;
		this.transform=transform;
		if (this.transform==null)this.transform=new AffineTransform();
		this.calculator=calculator;
		this.calculator.reset();
		init();
	}
	
	private void init (){
		pointFound=findStartingPoint();
		if (pointFound){
			startFromNewPoint=true;
			next();
		}else {
			arrivalDirection=ARRIVED_GOING_NULL;
			done=true;
		}
		move = true;
	}	
	
	/**
	 * Copies only two values from the float version, which is enough because no segment this class
	 * returns carries more than one point.
	 */
	public int currentSegment(double [] coords){
		int result=currentSegment(tempFloats);
		coords[0]=tempFloats[0];
		coords[1]=tempFloats[1];
		return result;
	}
	
	private void doUp(){
		currentPoint.setLocation(currentPoint.x, currentPoint.y - 1);
		arrivalDirection = ARRIVED_GOING_UP;
	}
	
	private void doDown(){
		currentPoint.setLocation(currentPoint.x, currentPoint.y + 1);
		arrivalDirection = ARRIVED_GOING_DOWN;
	}
	
	private void doLeft(){
		currentPoint.setLocation(currentPoint.x - 1, currentPoint.y);
		arrivalDirection = ARRIVED_GOING_LEFT;
	}
	
	private void doRight(){
		currentPoint.setLocation(currentPoint.x + 1, currentPoint.y);
		arrivalDirection = ARRIVED_GOING_RIGHT;
	}
	
	public void forceClose() {
		forceClose = true;
	}
	
	/**
	 * Passes the current vertex through the transform. On the last column or row the transformed
	 * value is then reduced by one: with the identity and xDim 10, vertex x 9 comes back as 8.
	 */
	private void fillReturnCoordinates(float [] coords){
		coords[0]=(float)currentPoint.x;
		coords[1]=(float)currentPoint.y;
		transform.transform(coords,0,coords,0,1);
		if (currentPoint.x==xDim-1)coords[0]=coords[0]-1f;
		if (currentPoint.y==yDim-1)coords[1]=coords[1]-1f;
	}
	
	private boolean findStartingPoint(){
		//this method unmarks the scanned pixels
		//and gathers confidence information
		while (yPtr<yDim){
			while (xPtr<xDim){
				//gather confidence data
				if ((data[xPtr+(xDim*yPtr)]&mask)==mask){
					area++;
					centroidX=centroidX+xPtr;
					centroidY=centroidY+yPtr;
				}
				if ((data[xPtr+(xDim*yPtr)]&pathData)==pathData && (data[xPtr+(xDim*yPtr)]&marker)==0){
					startingPoint.setLocation(xPtr,yPtr);
					xPtr=xPtr+1;
					return true;
				}
				//unmark pixel
				data[xPtr+(xDim*yPtr)]&=~marker;
				xPtr=xPtr+1;
			}
			xPtr=0;
			yPtr=yPtr+1;
		}
		return false;
	}
	
	/**
	 * Runs after each step. Returning to the start queues a SEG_CLOSE and scans for the next start
	 * right away, so currentSegment knows whether this close also ends the path.
	 */
	public void checkForClosing(){
		if (currentPoint.equals(startingPoint)){
			close=true;
			startFromNewPoint=true;
			pointFound=findStartingPoint();
		}
	}
	
	/**
	 * A close yields SEG_CLOSE without coordinates and sets move, so the next outline begins with
	 * MOVETO. Iteration ends when no further start exists or the close was forced. The first
	 * vertex after a start is a MOVETO and every other vertex is a LINETO.
	 */
	public int currentSegment(float [] coords){
		if (close||forceClose){
			close=false;
			move=true;
			if (pointFound==false||forceClose)done=true;
			return PathIterator.SEG_CLOSE;
		}else if (move){
			move=false;
			fillReturnCoordinates(coords);
			return PathIterator.SEG_MOVETO;
		}else {
			fillReturnCoordinates(coords);
			return PathIterator.SEG_LINETO;
		}
		
	}
	
	public int getWindingRule (){
		return PathIterator.WIND_EVEN_ODD;
	}
	
	/**
	 * The values passed are the raw count and coordinate sums, not averages.
	 */
	public boolean isDone(){
		if (done==true){
			//send the confidence data to calculator
			//before we leave
			calculator.setStats(area,centroidX,centroidY);
		}
		return done;
	}
	
	/**
	 * Each arrival handler tries the clockwise turn on screen (y grows downward) first, then
	 * straight on, then the other turn, and never reverses. For example, when the walk arrives
	 * going right, a down bit at the current vertex sends it down before any right bit is checked.
	 * If no edge leaves the vertex, the outline is force-closed.
	 */
	private void doArrivedGoingRight(){
		if ((data[currentPoint.x+(xDim*currentPoint.y)]&down)==down)
			doDown();
		else if ((data[currentPoint.x+(xDim*currentPoint.y)]&right)==right)
			doRight();
		else if ((data[currentPoint.x+(xDim*(currentPoint.y-1))]&down)==down)
			doUp();
		else
			forceClose = true;
	}
	
	private void doArrivedGoingLeft(){
		if ((data[currentPoint.x+(xDim*(currentPoint.y-1))]&down)==down)
			doUp();
		else if ((data[currentPoint.x-1+(xDim*currentPoint.y)]&right)==right)
			doLeft();
		else if ((data[currentPoint.x+(xDim*currentPoint.y)]&down)==down)
			doDown();
		else
			forceClose = true;
	}
	
	private void doArrivedGoingUp(){
		if ((data[currentPoint.x+(xDim*(currentPoint.y))]&right)==right)
			doRight();
		else if ((data[currentPoint.x+(xDim*(currentPoint.y-1))]&down)==down)
			doUp();
		else if ((data[currentPoint.x-1+(xDim*currentPoint.y)]&right)==right)
			doLeft();
		else
			forceClose = true;
	}
	
	private void doArrivedGoingDown(){
		if ((data[currentPoint.x-1+(xDim*(currentPoint.y))]&right)==right)
			doLeft();
		else if ((data[currentPoint.x+(xDim*(currentPoint.y))]&down)==down)
			doDown();
		else if ((data[currentPoint.x+(xDim*(currentPoint.y))]&right)==right)
			doRight();
		else
			forceClose = true;
	}
	
	/**
	 * A start pixel always has both edge bits, so the mask bit chooses the pseudo arrival. If it
	 * is set, the walk is treated as arriving upward and first tries going right. If it is clear,
	 * the walk is treated as arriving downward and tries left, then down.
	 */
	private void doArrivedGoingNowhere(){
		boolean mask = ((data[currentPoint.x + (xDim * currentPoint.y)] & ROIPathIterator.mask) == ROIPathIterator.mask);
		boolean right = ((data[currentPoint.x + (xDim * currentPoint.y)] & ROIPathIterator.right) == ROIPathIterator.right);
		boolean down = ((data[currentPoint.x + (xDim * currentPoint.y)] & ROIPathIterator.down) == ROIPathIterator.down);
		
		if (mask) {
			if (right && down) {
				doArrivedGoingUp();
			} else if (right) {
				doArrivedGoingRight();
			} else if (down) {
				doArrivedGoingUp();
			} else {
				forceClose = true;
			}
		} else {
			if (right && down) {
				doArrivedGoingDown();
			} else if (right) {
				doArrivedGoingLeft();
			} else if (down) {
				doArrivedGoingDown();
			} else {
				forceClose = true;
			}
		}
	}
	
	/**
	 * Once forceClose is set, the point never moves again. Starting a new outline only jumps to
	 * the start and sets NOWHERE; the following call chooses the first edge.
	 */
	public void next(){
		if (forceClose) return;
		
		if (startFromNewPoint){
			currentPoint.setLocation(startingPoint);
			startFromNewPoint=false;
			arrivalDirection=ARRIVED_GOING_NOWHERE;
		}else {
			if (arrivalDirection==ARRIVED_GOING_NOWHERE){
				doArrivedGoingNowhere();
			}else if (arrivalDirection==ARRIVED_GOING_RIGHT){
				doArrivedGoingRight();
			}else if (arrivalDirection==ARRIVED_GOING_LEFT){
				doArrivedGoingLeft();
			}else if (arrivalDirection==ARRIVED_GOING_UP){
				doArrivedGoingUp();
			}else if (arrivalDirection==ARRIVED_GOING_DOWN){
				doArrivedGoingDown();
			}
			// Mark path pixels ahead of the scan position so they are not used as new starting points
			
			if ((data[currentPoint.x+(xDim*currentPoint.y)]&pathData)==pathData && arrivalDirection!=ARRIVED_GOING_DOWN && ((currentPoint.x+(xDim*currentPoint.y)) >= xPtr+(xDim*yPtr))){
				data[currentPoint.x+(xDim*currentPoint.y)]=(byte)(data[currentPoint.x+(xDim*currentPoint.y)]|(byte)marker);
			}			
			checkForClosing();
		}
	}
	
}
