/*
 * Contract for objects the surface view can pick: each holds a pick distance and a hit position in
 * both surface and image coordinates, plus a base-surface flag and a name.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.volume.Coordinate;

import javax.vecmath.Point3d;

public interface PickableSurface {

    public double getPickDistance();
    
    public void setPickDistance(double distance);
    
    public Point3d getPickedSurfaceCoordinate();

    public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate);
    
    public Coordinate getPickedImageCoordinate();

    public void setPickedImageCoordinate(Coordinate pickedImageCoordinate);

    public boolean isBaseSurface();

    public String getName();
}
