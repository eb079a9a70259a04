/*
 * Holds the lowest and highest values found by a scan, the data offsets where each was first seen,
 * and whether the scan met at most two distinct values. VolumeRangeOp builds one per section and
 * merges them into one.
 */
package edu.garsalio.ric.volume.operations.range;

public class Range
{

	private boolean binary;
	private double max;
	private double min;
	private int maxOffset;
	private int minOffset;

	public Range(double min, double max)
	{
		this.min = min;
		this.max = max;
	}

	public double getMax()
	{
		return max;
	}

	public int getMaxOffset()
	{
		return maxOffset;
	}

	public double getMin()
	{
		return min;
	}

	public int getMinOffset()
	{
		return minOffset;
	}

	public boolean isBinary()
	{
		return binary;
	}

	public void setBinary(boolean binary)
	{
		this.binary = binary;
	}

	public void setMax(double max)
	{
		this.max = max;
	}

	public void setMaxOffset(int maxOffset)
	{
		this.maxOffset = maxOffset;
	}

	public void setMin(double min)
	{
		this.min = min;
	}

	public void setMinOffset(int minOffset)
	{
		this.minOffset = minOffset;
	}

}
