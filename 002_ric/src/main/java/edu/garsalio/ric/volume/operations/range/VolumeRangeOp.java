/*
 * Computes the smallest and largest finite value of a volume, the offsets where they occur and
 * whether at most two distinct values appear. getSectionBounds cuts the volume into eight octants
 * limited to the current series point, and process scans one octant into a Range. accumulate folds
 * a list of such Ranges into one with the same rules, so the merged result agrees with a single
 * scan of the whole volume.
 */
package edu.garsalio.ric.volume.operations.range;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.Operation;

import java.util.List;

public class VolumeRangeOp implements Operation<Range>
{

	/**
	 * Supplies the base volume's dimensions and current series point; both fields are handed to
	 * VolumeData for reading values.
	 */
	protected final VolumeManager volumeManager;
	protected final Volume volume;

	public VolumeRangeOp(VolumeManager volumeManager, Volume volume)
	{
		this.volumeManager = volumeManager;
		this.volume = volume;
	}

	/**
	 * Visits voxels with x innermost, then y, z and t. If no finite value is found, min, max and
	 * both offsets stay 0 and binary stays true.
	 */
	@Override
	public Range process(ImageBounds bounds)
	{
		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();
		int tMin = bounds.getMinT();
		int tMax = bounds.getMaxT();
		// A section with no voxels (a dimension of 1) has no range; the builder drops null results.
		if (xMin > xMax || yMin > yMax || zMin > zMax)
		{
			return null;
		}

		VolumeData volData = new VolumeData(volumeManager, volume);
		double max = 0;
		double min = 0;
		boolean possibleBinaryValues = true;
		boolean notInitialized = true;
		int minOffset = 0;
		int maxOffset = 0;

		for (int ctrT = tMin; ctrT <= tMax; ctrT++)
			for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++)
				for (int ctrY = yMin; ctrY <= yMax; ctrY++)
					for (int ctrX = xMin; ctrX <= xMax; ctrX++)
					{
						double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
						// NaN and infinite values are left out of both the range and the binary
						// test.
						if (Double.isNaN(current) || Double.isInfinite(current))
						{
							continue;
						}
						if (notInitialized)
						{
							notInitialized = false;
							min = current;
							max = current;
							minOffset = volData.getOffsetAt(ctrX, ctrY, ctrZ, ctrT);
							maxOffset = minOffset;
						}
						// A new maximum while max already differs from min means a third value has
						// appeared. For values 3, 5, 7: 3 seeds both ends, and 5 raises max while
						// max equals min, so binary holds. Then 7 raises max from 5 with min 3 and
						// clears it. Strict comparisons keep the first offset in scan order when
						// values tie.
						if (max < current)
						{
							if (max != min)
							{
								possibleBinaryValues = false;
							}
							max = current;
							maxOffset = volData.getOffsetAt(ctrX, ctrY, ctrZ, ctrT);
						}
						else
							if (min > current)
							{
								if (min != max)
								{
									possibleBinaryValues = false;
								}
								min = current;
								minOffset = volData.getOffsetAt(ctrX, ctrY, ctrZ, ctrT);
							}
						// A value strictly between the two ends is a third value; for 1, 9, 5
						// binary is cleared at 5.
						if (current != min && current != max)
						{
							possibleBinaryValues = false;
						}
					}

		Range range = new Range(min, max);
		range.setBinary(possibleBinaryValues);
		range.setMaxOffset(maxOffset);
		range.setMinOffset(minOffset);
		return range;
	}

	/**
	 * An empty list gives a Range from 0 to 0 with offsets 0 and binary true.
	 */
	@Override
	public Range accumulate(List<Range> results)
	{
		double max = 0;
		double min = 0;
		boolean notInitialized = true;
		boolean binary = true;
		int minOffset = 0;
		int maxOffset = 0;

		for (Range range : results)
		{
			if (notInitialized)
			{
				notInitialized = false;
				min = range.getMin();
				max = range.getMax();

				minOffset = range.getMinOffset();
				maxOffset = range.getMaxOffset();
				binary = range.isBinary();
				continue;
			}
			if (max < range.getMax())
			{
				if (max != min)
				{
					binary = false;
				}
				max = range.getMax();
				maxOffset = range.getMaxOffset();
			}
			// a section can extend both ends of the range
			if (min > range.getMin())
			{
				if (min != max)
				{
					binary = false;
				}
				min = range.getMin();
				minOffset = range.getMinOffset();
			}
			// A section whose own min or max falls strictly inside the merged ends adds a third
			// value. Merged 0 to 1 with a section 0 to 0.5 clears binary, while merged 2 to 2 with
			// a section 5 to 5 stays binary as 2 to 5.
			if ((range.getMin() != min && range.getMin() != max) || (range.getMax() != min && range.getMax() != max))
			{
				binary = false;
			}

			// Each section must also be two-valued on its own.
			binary &= range.isBinary();
		}

		Range range = new Range(min, max);
		range.setBinary(binary);
		range.setMaxOffset(maxOffset);
		range.setMinOffset(minOffset);
		return range;
	}

	@Override
	public ImageBounds getSectionBounds(int index)
	{
		ImageVolume volumeBase = volumeManager.getBaseVolume();

		int xDim = volumeBase.getXDim();
		int yDim = volumeBase.getYDim();
		int zDim = volumeBase.getZDim();

		ImageBounds bounds = null;

		if (index == 0)
		{
			bounds = new ImageBounds(0, (xDim / 2) - 1, 0, (yDim / 2) - 1, 0,
					(zDim / 2) - 1);
		}
		else if (index == 1)
		{
			bounds = new ImageBounds(xDim / 2, xDim - 1, 0, (yDim / 2) - 1, 0,
					(zDim / 2) - 1);
		}
		else if (index == 2)
		{
			bounds = new ImageBounds(0, (xDim / 2) - 1, (yDim / 2), yDim - 1, 0,
					(zDim / 2) - 1);
		}
		else if (index == 3)
		{
			bounds = new ImageBounds(xDim / 2, xDim - 1, yDim / 2, yDim - 1, 0,
					(zDim / 2) - 1);
		}
		else if (index == 4)
		{
			bounds = new ImageBounds(0, (xDim / 2) - 1, 0, (yDim / 2) - 1,
					zDim / 2, zDim - 1);
		}
		else if (index == 5)
		{
			bounds = new ImageBounds(xDim / 2, xDim - 1, 0, (yDim / 2) - 1,
					zDim / 2, zDim - 1);
		}
		else if (index == 6)
		{
			bounds = new ImageBounds(0, (xDim / 2) - 1, yDim / 2, yDim - 1,
					zDim / 2, zDim - 1);
		}
		else if (index == 7)
		{
			bounds = new ImageBounds(xDim / 2, xDim - 1, yDim / 2, yDim - 1,
					zDim / 2, zDim - 1);
		}

		if (bounds != null)
		{
			bounds.setRangeT(volumeBase.getCurrentSeriesPoint(),
					volumeBase.getCurrentSeriesPoint());
		}

		return bounds;
	}

	@Override
	public boolean testProcessValidity()
	{
		return true;
	}

}
