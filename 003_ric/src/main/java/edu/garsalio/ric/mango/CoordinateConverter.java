package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;

/** coordinate converter. */
public interface CoordinateConverter
{
	/** Convert an index coordinate to a world coordinate. */
	public void convertIndexToWorldCoordinate(Coordinate coord);
	
	/** Convert a millimeter coordinate to a world coordinate. */
	public void convertMMToWorldCoordinate(Coordinate coord);
}
