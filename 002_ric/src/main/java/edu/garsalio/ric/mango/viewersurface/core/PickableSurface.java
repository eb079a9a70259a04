package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.volume.Coordinate;

import javax.vecmath.Point3d;

/**
 * A surface object that can be picked in the viewer.
 */
public interface PickableSurface
{
	/**
	 * May return null. Marker and MarkerLine always return null here.
	 */
	String getName();

	double getPickDistance();

	Coordinate getPickedImageCoordinate();

	Point3d getPickedSurfaceCoordinate();

	boolean isBaseSurface();

	void setPickDistance(double val);

	void setPickedImageCoordinate(Coordinate pickedImageCoordinate);

	void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate);
}
