/*
 * Declares a point ROI located by integer x, y and z coordinates.
 */
package edu.garsalio.ric.roi;

public interface Point extends ROI
{
	public int getX();
	public int getY();
	public int getZ();
}
