/*
 * Traces the outlines stored in a two-dimensional flag grid and serves them as a java.awt.geom
 * PathIterator, one subpath per outline. A byte's right and down bits mark an outline edge from
 * that grid point to its right or lower neighbour, and its mask bit marks an ROI voxel.
 * findStartingPoint scans rows from a saved position for the next unmarked point carrying both
 * edge bits, summing area and coordinates on the way. next then follows edges until it returns to
 * that start, and isDone hands the totals to the calculator.
 */
package edu.garsalio.ric.roi;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

public class ROIPathIterator implements PathIterator
{
	/*Flags for Individual Roi voxels     */
	private static final byte right = (byte) 0x40; // Roi sharing edge on right
	private static final byte down = (byte) 0x80; // Roi sharing edge below
	private static final byte mask  = (byte) 0x10; // Voxel is in mask
	private static final byte marker = (byte) 0x20; // Marker bit, set on boundary points already traced
	private static final byte pathData = (byte)(right|down);

	// Directions from which iterator arrived at currentPoint
	private static final int ARRIVED_GOING_NULL = -1;
	private static final int ARRIVED_GOING_NOWHERE = 0;
	private static final int ARRIVED_GOING_DOWN = 1;
	private static final int ARRIVED_GOING_UP = 2;
	private static final int ARRIVED_GOING_RIGHT = 3;
	private static final int ARRIVED_GOING_LEFT = 4;

	private AffineTransform transform;
	private Point currentPoint;  // Current point on the outline
	private Point startingPoint;  // First point of the outline currently being traced
	private Point transformedPoint;
	private int arrivalDirection;  // Direction of the last move that reached currentPoint
	/**
	 * Totals over mask voxels scanned so far; centroidX and centroidY are coordinate sums, not
	 * averages.
	 */
	private int area;
	private int centroidX, centroidY;
	private boolean done;
	private boolean close;
	private boolean move;
	private boolean startFromNewPoint;
	private boolean pointFound;
	private boolean forceClose;
	private byte data[];
	/**
	 * xPtr and yPtr are the scan position, kept across findStartingPoint calls so each voxel is
	 * counted once.
	 */
	private int xPtr, yPtr, xDim, yDim;
	private float[] tempFloats=new float[2];
	private ROICalculator calculator;

	/**
	 * @param xDim
	 * @param yDim
	 * @param data
	 * @param transform This is the translating transform
	 * @param calculator receives the area and centroid sums when iteration is done
	 */
	public ROIPathIterator(int xDim,int yDim,byte[] data,AffineTransform transform,ROICalculator calculator){
		this.xDim=xDim;
		this.yDim=yDim;
		centroidX=centroidY=0;

		startingPoint=new Point();
		currentPoint=new Point();
		transformedPoint= new Point();
		this.data=data;
		this.transform=transform;
		if(this.transform==null){
			this.transform=new AffineTransform();
		}
		this.calculator=calculator;
		this.calculator.reset();
		init();
	}

	private void init(){
		pointFound=findStartingPoint();
		if(pointFound){
			startFromNewPoint=true;
			next();
		}else{
			arrivalDirection=ARRIVED_GOING_NULL;
			done=true;
		}
		// The first currentSegment of a trace reports SEG_MOVETO; with no starting point the path
		// is empty and done at once.
		move=true;
	}

	/**
	 * @param coords
	 */
	public int currentSegment(double[] coords){
		int type=currentSegment(tempFloats);
		coords[0]=tempFloats[0];
		coords[1]=tempFloats[1];
		return type;
	}

	private void doUp(){
		currentPoint.setLocation(currentPoint.x,currentPoint.y-1);
		arrivalDirection=ARRIVED_GOING_UP;
		return;
	}

	private void doDown(){
		currentPoint.setLocation(currentPoint.x,currentPoint.y+1);
		arrivalDirection=ARRIVED_GOING_DOWN;
		return;
	}

	private void doLeft(){
		currentPoint.setLocation(currentPoint.x-1,currentPoint.y);
		arrivalDirection=ARRIVED_GOING_LEFT;
		return;
	}

	private void doRight(){
		currentPoint.setLocation(currentPoint.x+1,currentPoint.y);
		arrivalDirection=ARRIVED_GOING_RIGHT;
	}

	public void forceClose(){
		forceClose=true;
	}

	private void fillReturnCoordinates(float[] coords){
		// Writing into a Point rounds to integers. Example: with xDim 10, a point at x 9 is
		// reported one below its transformed x.
		transform.transform(currentPoint,transformedPoint);
		coords[0]=transformedPoint.x;
		coords[1]=transformedPoint.y;
		//	Points on the last column/row are pulled back by one
		if(currentPoint.x==xDim-1)	coords[0]--;
		if(currentPoint.y==yDim-1)	coords[1]--;
		return;
	}

	private boolean findStartingPoint(){
		boolean found=false;

		while(yPtr<yDim){
			while(xPtr<xDim){
				// If inside mask, accumulate area and centroid sums
				if((data[xPtr+xDim*yPtr]&mask)==mask){
					area++;
					centroidX+=xPtr;
					centroidY+=yPtr;
				}

				// Only an unmarked point with edges leaving both right and down can start a trace;
				// xPtr steps past it so the next call resumes after it.
				if(((data[xPtr+xDim*yPtr]&pathData)==pathData) && ((data[xPtr+xDim*yPtr]&marker)==0x00)){
					startingPoint.setLocation(xPtr,yPtr);
					found=true;
					xPtr++;
					return found;
				}
				// clear the marker bit of scanned voxels
				data[xPtr+xDim*yPtr]&=~marker;
				xPtr++;
			}
			xPtr=0;
			yPtr++;
		}
		return false;
	}

	public void checkForClosing(){
		// The next start is looked up at once, so the coming SEG_CLOSE knows whether it ends the
		// whole path.
		if(currentPoint.equals(startingPoint)){
			close=true;
			startFromNewPoint=true;
			pointFound=findStartingPoint();
		}
	}

	public int currentSegment(float[] coords){
		// Clearing move makes only the first call after a start return SEG_MOVETO, so call this
		// once per step.
		if((!close && !forceClose)){
			if(move){
				move=false;
				fillReturnCoordinates(coords);
				return SEG_MOVETO;
			}else{
				fillReturnCoordinates(coords);
				return SEG_LINETO;
			}
		}else{
			close=false;
			move=true;
			if(!pointFound || forceClose){
				done=true;
			}
			return SEG_CLOSE;
		}
	}

	public int getWindingRule(){
		return WIND_EVEN_ODD;
	}

	public boolean isDone(){
		if(done){calculator.setStats(area,centroidX,centroidY);}
		return done;
	}

	public void next(){
		if(forceClose){
			return;
		}
		if(startFromNewPoint){
			currentPoint.setLocation(startingPoint);
			startFromNewPoint=false;
			arrivalDirection=ARRIVED_GOING_NOWHERE;
		}else{
			if(arrivalDirection==ARRIVED_GOING_NOWHERE){
				doArrivedGoingNowhere();
			}else if(arrivalDirection==ARRIVED_GOING_RIGHT){
				doArrivedGoingRight();
			}else if(arrivalDirection==ARRIVED_GOING_LEFT){
				doArrivedGoingLeft();
			}else if(arrivalDirection==ARRIVED_GOING_UP){
				doArrivedGoingUp();
			}else if(arrivalDirection==ARRIVED_GOING_DOWN){
				doArrivedGoingDown();
			}
			// We only mark if we have arrived here NOT going down
			if(((data[currentPoint.x+xDim*currentPoint.y]&pathData)==pathData) && (arrivalDirection!=ARRIVED_GOING_DOWN) && ((currentPoint.x+xDim*currentPoint.y)>=(xPtr+xDim*yPtr))){
				// Points behind the scan position are never rescanned and would keep the marker,
				// so only points ahead are marked; the scan skips them and clears the bit as it
				// passes.
				data[currentPoint.x+xDim*currentPoint.y]=(byte)(data[currentPoint.x+xDim*currentPoint.y]|marker);
			}
			checkForClosing();    
		}
	}

	/**
	 * Each handler tries a right turn, then straight on, then a left turn, never reversing; with y
	 * growing downward, going right turns down first. Up and left moves test the neighbour's bit,
	 * since an edge belongs to the point it leaves. With no way on, forceClose ends the whole
	 * path, not only this outline.
	 */
	private void doArrivedGoingRight(){
		if((data[currentPoint.x+xDim*currentPoint.y]&down)==down){
			doDown();
		}else if((data[currentPoint.x+xDim*currentPoint.y]&right)==right){
			doRight();
		}else if((data[currentPoint.x+xDim*(currentPoint.y-1)]&down)==down){
			doUp();
		}else{
			forceClose=true;
		}
	}

	private void doArrivedGoingLeft(){
		if((data[currentPoint.x+xDim*(currentPoint.y-1)]&down)==down){
			doUp();
		}else if((data[currentPoint.x-1+xDim*(currentPoint.y)]&right)==right){
			doLeft();
		}else if((data[currentPoint.x+xDim*currentPoint.y]&down)==down){
			doDown();
		}else{
			forceClose=true;
		}

	}

	private void doArrivedGoingUp(){
		if((data[currentPoint.x+xDim*currentPoint.y]&right)==right){
			doRight();
		}else if((data[currentPoint.x+xDim*(currentPoint.y-1)]&down)==down){
			doUp();
		}else if((data[currentPoint.x-1+xDim*currentPoint.y]&right)==right){
			doLeft();
		}else{
			forceClose=true;
		}

	}

	private void doArrivedGoingDown(){
		if((data[currentPoint.x-1+xDim*(currentPoint.y)]&right)==right){
			doLeft();
		}else if((data[currentPoint.x+xDim*(currentPoint.y)]&down)==down){
			doDown();
		}else if((data[currentPoint.x+xDim*(currentPoint.y)]&right)==right){
			doRight();
		}else{
			forceClose=true;
		}    
	}

	/**
	 * Start points always carry both edge bits, so the first branch on each side applies: inside
	 * the mask the first step goes right; outside it goes left if the left neighbour has a right
	 * edge, else down.
	 */
	private void doArrivedGoingNowhere(){
		boolean iAM=  (data[currentPoint.x+xDim*currentPoint.y]&mask)==mask,
				thinkIHaveRight=((data[currentPoint.x+xDim*(currentPoint.y)]&right)==right),
				thinkIHaveDown=((data[currentPoint.x+xDim*(currentPoint.y)]&down)==down);
		if(iAM){
			// we are inside the roi
			if(thinkIHaveRight && thinkIHaveDown){
				doArrivedGoingUp();
			}else if(thinkIHaveRight){
				doArrivedGoingRight();
			}else if(thinkIHaveDown){
				doArrivedGoingUp();
			}else{
				forceClose=true;
			}
		}else{
			if(thinkIHaveRight && thinkIHaveDown){
				doArrivedGoingDown();
			}else if(thinkIHaveRight){
				doArrivedGoingLeft();
			}else if(thinkIHaveDown){
				doArrivedGoingDown();
			}else{
				forceClose=true;
			}
		}
	}
}
