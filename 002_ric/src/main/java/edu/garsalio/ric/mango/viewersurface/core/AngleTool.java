/*
 * Measures the angle formed by three markers in a surface viewer, with the third marker as the
 * vertex. The tool listens to all three markers, and each edit redraws one line from the first
 * marker and one from the second marker to the third, then recomputes the centroid of the three
 * points. getAngle reads the current marker points directly, so it does not need an edit to have
 * happened, while getAveragePoint returns null until the first edit.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.ROIColor;

import javax.vecmath.Point3d;

public class AngleTool implements EditListener
{
    public static final float THIRD_POINT_COLOR_1 = (float) 0.9;
    public static final float THIRD_POINT_COLOR_2 = (float) 0.25;
    public static final float THIRD_POINT_COLOR_3 = (float) 0.9;
    
	private final Marker first;
    private final Marker second;
    private final Marker third;
    private final MarkerLine lineFirst;
    private final MarkerLine lineSecond;
    private final SurfaceViewer viewer;
    private Point3d averagePoint;
	
	public AngleTool(SurfaceViewer viewer) {
	    
		this.viewer = viewer;
		// All three markers use ROI color 4 and register this tool as listener, so an edit to any
		// of them calls edited.
		first = new Marker(viewer,new Point3d(), ROIColor.getColor(4));
		first.setSpecial(false);
        first.setTransparent(false);
        first.setListener(this);
        second = new Marker(viewer,new Point3d(), ROIColor.getColor(4));
        second.setSpecial(false);
        second.setTransparent(false);
        second.setListener(this);
        third = new Marker(viewer,new Point3d(), ROIColor.getColor(4));
        third.setSpecial(false);
        third.setTransparent(false);
        third.setListener(this);
        // Both lines start with two origin points and are moved into place by the first edit.
        lineFirst = new MarkerLine(viewer, new Point3d[] {new Point3d(),new Point3d()}, -1,ROIColor.getColor(4));
        lineSecond = new MarkerLine(viewer, new Point3d[] {new Point3d(),new Point3d()}, -1, ROIColor.getColor(4));
		

	}

	public Marker getFirst() {
        return first;
    }

    public Marker getSecond() {
        return second;
    }
    
    public MarkerLine getFirstLine() {
        return lineFirst;
    }

    public MarkerLine getSecondLine() {
        return lineSecond;
    }
    
    public Marker getThird() {
        return third;
    }

    @Override
    public void edited()
    {
        lineFirst.editLine(new Point3d[] {first.getPoint(),third.getPoint()});
        lineSecond.editLine(new Point3d[] {second.getPoint(),third.getPoint()});
        // Centroid example: points (0,0,0), (3,0,0) and (0,3,0) give (1,1,0). A new Point3d is
        // made on each edit, so a previously returned point keeps its old values.
        averagePoint = new Point3d( (first.getPoint().x + second.getPoint().x + third.getPoint().x)/3.0 ,
        		 (first.getPoint().y + second.getPoint().y + third.getPoint().y)/3.0 ,
        		 (first.getPoint().z + second.getPoint().z + third.getPoint().z)/3.0);
    }

    /**
     * Get the angle in degrees between lines ab & bc, where a is 'first', b is 'third' and c is 'second'.
     */
    public double getAngle()
    {
    	double disA = first.getPoint().distance(third.getPoint());
    	double disB = third.getPoint().distance(second.getPoint());
    	double disC = second.getPoint().distance(first.getPoint());
    	// Law of cosines at the vertex: disA and disB meet at third, and disC is the opposite
    	// side. Example: first (1,0,0), third (0,0,0) and second (0,1,0) give 1, 1 and √2, so cosC
    	// = (1+1-2)/2 = 0 and the angle is 90. If first or second sits on third, this is 0/0 and
    	// the result is NaN.
    	double cosC = (disA * disA + disB * disB - disC * disC) / (2 * disA * disB);
    	return Math.acos(cosC) * 180 / Math.PI;
    	
    }

    public SurfaceViewer getViewer() {
        return viewer;
    }

    public Point3d getAveragePoint()
    {
        return averagePoint;
    }

    public boolean containsMarker(Object obj)
    {
        // Identity check: only these exact marker objects match, not copies with equal points.
        return (obj == first || obj == second || obj == third);
    }
}
