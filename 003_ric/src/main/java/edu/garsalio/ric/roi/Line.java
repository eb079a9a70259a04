/*
 * Declares a line ROI tied to one slice direction and slice number, giving its stored points and
 * interpolated point lists.
 */
package edu.garsalio.ric.roi;

import java.awt.geom.Point2D;
import java.util.Vector;

public interface Line extends ROI
{
	public int getSliceDirection();
	public int getSliceNum();
	
	public Vector<java.awt.Point> getPoints();
	
	public Vector<Point2D> makeInterpolatedPoints();
	public Vector<Point2D> makeInterpolatedPointsMM(double vs); 
}
