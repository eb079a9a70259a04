package edu.garsalio.ric.volume.operations.histogram;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.Operation;

import java.util.List;

public class HistogramOp implements Operation<Histogram>
{
	protected final VolumeManager volumeManager;
	protected final Volume volume;
	protected final AnalysisHistogramImpl stat;
	
	/**
	 * Values this close to zero are treated as zero when excludeZero is set.
	 */
	public static final double EPSILON = 0.0000000001;

	public HistogramOp(VolumeManager volumeManager, Volume volume, AnalysisHistogramImpl stat)
	{
		this.volumeManager = volumeManager;
		this.volume = volume;
		this.stat = stat;
	}

	@Override
	public Histogram process(ImageBounds bounds)
	{
		// Each section gets its own count array, and accumulate sums them later. Only the settings
		// are copied from stat.
		AnalysisHistogramImpl histogram = new AnalysisHistogramImpl(stat.getNumBins(), stat.getMin(), stat.getMax());
		histogram.setExcludeZero(stat.isExcludeZero());
		histogram.setIntegerMode(stat.isIntegerMode());

		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();
		VolumeData volData = new VolumeData(volumeManager, volume);

		double current;

		int numBins = histogram.getNumBins();
		int[] bins = histogram.getBinCounts();
		double min = histogram.getMin();
		double max = histogram.getMax();
		double[] binMins = histogram.getBinRangeMinimums();
		double[] binMaxs = histogram.getBinRangeMaximums();
		
		double binSize;
		double binHalf;
		if(histogram.isIntegerMode()) {
			double precision = volume.getImageRange().getDataScaleSlopes()[0];
			// Integer mode adds one step to the range so the max value gets a slot. Edges shift
			// down half a step so each value sits mid-bin. For slope 1, min 0, max 255 and 128
			// bins: binSize = 256/128 = 2, and bin 0 spans -0.5 to 1.5.
			binSize = (((max - min) / precision) + 1) * precision / numBins;
			binHalf = precision / 2;
		} else {
			// For example, min 0, max 100 and 10 bins give a bin size of 10 with no shift.
			binSize = (max - min) / numBins;
			binHalf = 0;
		}
			
		//instead of division, the number of entries per bin is found by
		//multiplying by a pre-divided value
		for(int ctr = 0; ctr < numBins; ctr++) {
			binMins[ctr] = ctr * binSize + min - binHalf;
			binMaxs[ctr] = (ctr + 1) * binSize + min - binHalf;
		}
		double binMultiplier = 1d/binSize;

		int index;
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
				for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
					current = volData.getValue(ctrX, ctrY, ctrZ);

					//only values within the bins' edges are counted; in integer mode the last bin holds the maximum
					if(current >= binMins[0] && current < binMaxs[numBins - 1]) {
						if(!histogram.isExcludeZero() || Math.abs(current) > EPSILON) {
							index = (int)((current - binMins[0]) * binMultiplier);
							// This check keeps any floating-point rounding in the multiply from
							// indexing past either end.
							if(index >= 0 && index < bins.length) {
								bins[index]++;
							}
						}
					}
				}
			}
		}

		return histogram;
	}

	@Override
	public Histogram accumulate(List<Histogram> results)
	{
		// The first result is reused as the total and its counts are changed in place. The list
		// must hold at least one AnalysisHistogramImpl, and all of them must have the same bin
		// count.
		AnalysisHistogramImpl histogram = (AnalysisHistogramImpl)results.get(0);

		//start the loop at 1 since the first result collects the sums
		//the bins are divided equally so all arrays will contain the same number of bins
		int[] counts = histogram.getBinCounts();
		AnalysisHistogramImpl result;
		int[] currentCounts;

		for(int ctr = 1; ctr < results.size(); ctr++) {
			result = (AnalysisHistogramImpl)results.get(ctr);
			currentCounts = result.getBinCounts();
			for(int ctrC = 0; ctrC < currentCounts.length; ctrC++) {
				counts[ctrC] += currentCounts[ctrC];
			}
		}

		return histogram;
	}

	@Override
	public ImageBounds getSectionBounds(int index)
	{
		//sections are 8
		//0,0,0 1,0,0 0,1,0 1,1,0
		//0,0,1 1,0,1 0,1,1 1,1,1
		//Note that the base volume is always used to calculate
		//the section bounds; the time series point is maintained
		//for just the currently active volume
		ImageVolume volumeBase = volumeManager.getBaseVolume();
		int xDim = volumeBase.getXDim();
		int yDim = volumeBase.getYDim();
		int zDim = volumeBase.getZDim();

		ImageBounds bounds = null;
		if(index == 0) {
			// With an odd dimension the upper half takes the extra slice: xDim 5 gives 0..1 and
			// 2..4. A dimension of 1 makes the lower half 0..-1, which the loops skip.
			bounds = new ImageBounds(0, xDim/2-1, 0, yDim/2-1, 0, zDim/2-1);
		} else if(index == 1) {
			bounds = new ImageBounds(xDim/2, xDim-1, 0, yDim/2-1, 0, zDim/2-1);
		} else if(index == 2) {
			bounds = new ImageBounds(0, xDim/2-1, yDim/2, yDim-1, 0, zDim/2-1);
		} else if(index == 3) {
			bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1, 0, zDim/2-1);
		} else if(index == 4) {
			bounds = new ImageBounds(0, xDim/2-1, 0, yDim/2-1, zDim/2, zDim-1);
		} else if(index == 5) {
			bounds = new ImageBounds(xDim/2, xDim-1, 0, yDim/2-1, zDim/2, zDim-1);
		} else if(index == 6) {
			bounds = new ImageBounds(0, xDim/2-1, yDim/2, yDim-1, zDim/2, zDim-1);
		} else if(index == 7) {
			bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1, zDim/2, zDim-1);
		}
		//use only the current time series point
		if(bounds != null) {
			bounds.setRangeT(volumeBase.getCurrentSeriesPoint(), volumeBase.getCurrentSeriesPoint());
		}
		// An index outside 0..7 returns null.
		return bounds;
	}
	
	/**
	 * Snaps range in place to multiples of the slope and returns a bin count. For slope 1 and
	 * range {0.3, 10}: 9.7/1+1 = 10.7, ceil 11, range becomes {0, 10}, and 11 is returned.
	 */
	public static int getValidAutoBinNumber(ImageVolume volume, double[] range) {
		double distinctValueRange = volume.getImageRange().getDataScaleSlopes()[0];
		
		//Determine how many bins fit in the provided range, then adjust the range
		//so that its values are multiples of the slope, rounding to the nearest multiple.
		double screenDiff = Math.abs(range[1] - range[0]);
		double numBinsVal = screenDiff / distinctValueRange + 1;
		double numBinsValCeil = Math.ceil(numBinsVal);
		range[0] -= (numBinsValCeil - numBinsVal) * distinctValueRange;
		range[1] = range[0] + (numBinsValCeil - 1) * distinctValueRange;
		range[0] = Math.round(range[0] / distinctValueRange) * distinctValueRange;
		range[1] = Math.round(range[1] / distinctValueRange) * distinctValueRange;
			
		//Get a running bin count value, to be adjusted as necessary
		numBinsVal = numBinsValCeil;

		//For multi-byte data, halve the bin count until it is no more than
		//twice 128 bins
		if(volume.getImageType().getNumBytesPerVoxel() > 1) {
			// For example, 1000 bins halve to 500 and then 250. At 250 the factor is about 1.95,
			// so halving stops.
			double factor = numBinsVal / 128;
			while(factor > 2) {
				numBinsVal /= 2;
				factor = numBinsVal / 128;
			}
		}

		return (int)Math.round(numBinsVal);
	}

	@Override
	public boolean testProcessValidity()
	{
		// Always reports valid, whatever the settings.
		return true;
	}
}
