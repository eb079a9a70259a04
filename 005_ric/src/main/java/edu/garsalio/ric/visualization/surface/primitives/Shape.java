package edu.garsalio.ric.visualization.surface.primitives;

import javax.vecmath.Point3d;

/**
 * A primitive described by its points and a color array.
 */
public interface Shape {
    public Point3d[] getPoints();
    public float[] getColor();    
    public void setVisible(boolean visible);
    /**
     * The length of the shape's line segments, taken from consecutive pairs of points; 0 for a
     * single point.
     */
    public double getDistance();
}
