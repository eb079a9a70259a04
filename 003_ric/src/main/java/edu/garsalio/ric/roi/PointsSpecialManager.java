package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;

/** The interface used to manage points that do not follow the ROI color palette on a per volume basis. */
public interface PointsSpecialManager
{
	/**
	 * Points here are keyed by Color rather than palette index, so removal and highlighting need
	 * the same Color.
	 */
	public void addImmutablePoint(Coordinate c, Color color);
	public void addPoint(Coordinate c, Color color);

	public void removePoint(Coordinate c, Color color);

	public Coordinate[] getPoints(Color color);
	
	public void setPointHighlightState(Coordinate c, Color color, boolean isHighlighted);
}
