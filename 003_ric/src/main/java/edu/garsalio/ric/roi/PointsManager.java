package edu.garsalio.ric.roi;

import edu.garsalio.ric.volume.Coordinate;

import java.util.List;

/** The interface used to manage points on a per volume basis */
public interface PointsManager
{
	/**
	 * index selects the palette color of the point; remove and get take the same index.
	 */
	public void addPoint(Coordinate c, int index);

	public void removePoint(Coordinate coord, int index);

	public Coordinate[] getPoints(int index);

	public List<Point> getUsedPoints();
	
	public List<Point> getSelectedPoints();
}
