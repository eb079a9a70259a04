/*
 * Holds four corner points keyed by an integer grid cell; equality and hashing use only the cell,
 * so quads at one cell match in hash-based collections whatever their corners.
 */
package edu.garsalio.ric.mango.viewersurface.core;

import javax.vecmath.Point3f;

/**
 * Four corner points of a quad at a grid location.
 */
public class Quad
{
	/**
	 * Corners start null, since the constructor sets only the cell.
	 */
	public Point3f p1;
	public Point3f p2;
	public Point3f p3;
	public Point3f p4;
	public int xLoc;
	public int yLoc;
	public int zLoc;

	public Quad(int xLoc,int yLoc,int zLoc)
	{
		this.xLoc=xLoc;
		this.yLoc=yLoc;
		this.zLoc=zLoc;
	}

	@Override
	public int hashCode()
	{
		// For cell (1,2,3): 32, then 994, then 30817.
		final int prime=31;
		int result=1;
		result=prime*result+xLoc;
		result=prime*result+yLoc;
		result=prime*result+zLoc;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this==obj) return true;
		if (obj==null) return false;
		if (getClass()!=obj.getClass()) return false;
		Quad other=(Quad)obj;
		if (xLoc!=other.xLoc) return false;
		if (yLoc!=other.yLoc) return false;
		if (zLoc!=other.zLoc) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "Quad [xLoc="+xLoc+", yLoc="+yLoc+", zLoc="+zLoc+"]";
	}
}
