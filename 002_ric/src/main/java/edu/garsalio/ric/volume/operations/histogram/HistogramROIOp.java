/*
 * Counts voxel values into a histogram as HistogramOp does, but only for voxels whose ROI mask
 * value shares a bit with the selected-ROI mask. Each process call builds a fresh histogram from
 * the settings held in stat, so sections never share counts. It then computes the bin edges and
 * walks the bounds, looking up each voxel's ROI value before reading its intensity. The inherited
 * accumulate and section bounds combine the per-section results.
 */
package edu.garsalio.ric.volume.operations.histogram;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.volume.Histogram;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;
import edu.garsalio.ric.volume.operations.Operation;

public class HistogramROIOp extends HistogramOp implements Operation<Histogram>
{
	private final VolumeROI roi;
	/**
	 * A bit mask of the ROIs to include.
	 */
	private final long selectedROIs;

	public HistogramROIOp(VolumeManager volumeManager, Volume volume, VolumeROI roi, long selectedROIs, AnalysisHistogramImpl histogram)
	{
		super(volumeManager, volume, histogram);
		this.roi = roi;
		this.selectedROIs = selectedROIs;
	}

	@Override
	public Histogram process(ImageBounds bounds)
	{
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
		//dimensions of ROI matrix are offset +1
		int xDimROI = volumeManager.getBaseVolume().getXDim() + 1;
		int yDimROI = volumeManager.getBaseVolume().getYDim() + 1;
		double current;
		long roiIndex;
		int roiOffsetY;
		int roiOffsetZ;
		
		int numBins = histogram.getNumBins();
		int[] bins = histogram.getBinCounts();
		double min = histogram.getMin();
		double max = histogram.getMax();
		double[] binMins = histogram.getBinRangeMinimums();
		double[] binMaxs = histogram.getBinRangeMaximums();

		double binSize;
		double binHalf;
		// Integer mode spreads the count of distinct values over the bins and shifts every edge
		// down by half a step, so each value sits mid-bin. For example, min 0, max 9, slope 1 and
		// 10 bins give a size of 1 and edges from -0.5 to 9.5, so the value 9 is counted.
		if(histogram.isIntegerMode()) {
			double precision = volume.getImageRange().getDataScaleSlopes()[0];
			binSize = (((max - min) / precision) + 1) * precision / numBins;
			binHalf = precision / 2;
		} else {
			binSize = (max - min) / numBins;
			binHalf = 0;
		}

		for(int ctr = 0; ctr < numBins; ctr++) {
			binMins[ctr] = ctr * binSize + min - binHalf;
			binMaxs[ctr] = (ctr + 1) * binSize + min - binHalf;
		}
		double binMultiplier = 1d/binSize;

		int index;
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			// The plane and row offsets are computed once per z and per y rather than for every
			// voxel.
			roiOffsetZ = xDimROI * yDimROI * ctrZ;
			for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
				roiOffsetY = xDimROI * ctrY;
				for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
					//check current ROI value to see if it matches one of those being displayed
					roiIndex = roi.getCurrent(ctrX + roiOffsetY + roiOffsetZ);
					//a bitwise compare is used since the selected ROIs form a bit mask
					if((roiIndex & selectedROIs) != 0) {
						current = volData.getValue(ctrX, ctrY, ctrZ);
						if(current >= binMins[0] && current < binMaxs[numBins - 1]) {
							if(!histogram.isExcludeZero() || Math.abs(current) > EPSILON) {
								// Example: a value of 5.3 with a lowest edge of -0.5 and a
								// multiplier of 1 gives 5.8, which truncates to bin 5.
								index = (int)((current - binMins[0]) * binMultiplier);
								if(index >= 0 && index < bins.length) {
									bins[index]++;
								}
							}
						}
					}
				}
			}
		}

		// accumulate later adds the other sections' counts into the first of these histograms.
		return histogram;
	}
}
