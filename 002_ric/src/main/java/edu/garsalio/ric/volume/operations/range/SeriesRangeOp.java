/*
 * Finds the value range over every time point of the series rather than only the current one. It
 * inherits VolumeRangeOp's scanning and merging unchanged and overrides only the section bounds.
 */
package edu.garsalio.ric.volume.operations.range;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.Operation;

public class SeriesRangeOp extends VolumeRangeOp implements Operation<Range>
{

	public SeriesRangeOp(VolumeManager volumeManager, Volume volume)
	{
		super(volumeManager, volume);
	}

	/**
	 * Index 0 to 7 picks one octant: bit 0 selects the upper x half, bit 1 the upper y half and
	 * bit 2 the upper z half, and any other index returns null. With xDim 5 the halves are 0..1
	 * and 2..4, and with xDim 1 the lower half is 0..-1, an empty section.
	 */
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
			bounds.setRangeT(0, volumeBase.getSeriesLength() - 1);
		}

		return bounds;
	}

}
