/*
 * Holds one shape read from a surface file: its points and color array as passed in, plus mutable
 * flags for visibility and for whether it lies on a surface, and the name of that surface. Its
 * length is the sum over consecutive point pairs, and its text label depends on the point count
 * and the on-surface flag.
 */
package edu.garsalio.ric.mango.viewersurface.operations.io;

import edu.garsalio.ric.visualization.surface.primitives.Shape;

import javax.vecmath.Point3d;

/**
 * This class represents a shape that was read from a surface file.
 */
public class ShapeData implements Shape
{
	private String surfaceName;
	private boolean isOnSurface;
	private boolean visible;
	private final Point3d[] points;
	private final float[] colorArray;
	
	/**
	 * Keeps the given arrays themselves rather than copies, so later edits by the caller show
	 * through getPoints and getColor.
	 */
	public ShapeData(Point3d[] points, float[] color) {
		this.points = points;
		this.colorArray = color;
	}
	
	@Override
	public float[] getColor() {
        return colorArray;
    }
	
	@Override
	public Point3d[] getPoints() {
        return points;
    }

	public String getSurfaceName() {
        return surfaceName;
    }

    public boolean isOnSurface(){
        return isOnSurface;
    }
    
    public void setOnSurface(boolean onSurface) {
        this.isOnSurface=onSurface;
    }
	
    public void setSurfaceName(String surfaceName) {
        this.surfaceName = surfaceName;
    }

	public boolean isVisible() {
        return visible;
    }
	
	@Override
	public void setVisible(boolean visible) {
        this.visible = visible;
    }
	@Override
	public double getDistance(){
        double distance =0;
        for(int ctr=0; ctr<points.length; ctr+=2){
            Point3d p1 = points[ctr];
            Point3d p2 = points[ctr+1];
            
            distance += p1.distance(p2);
        }
        
        return distance;
    }
	
	@Override
	public String toString() {
        if(points.length == 1) return "Point ("+points[0].hashCode()+")";
        
        if(isOnSurface())
            return "Surface Line (" + points[0].hashCode() + ", " + points[points.length - 1].hashCode()+")";
        else
            return "Line ("+ points[0].hashCode() + ", " + points[points.length - 1].hashCode()+")";
    }
}
