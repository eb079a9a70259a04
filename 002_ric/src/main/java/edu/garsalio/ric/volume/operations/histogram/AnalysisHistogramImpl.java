/*
 * Stores a histogram's result arrays (per-bin counts and each bin's lower and upper value edge)
 * together with the value range, bin count, the exclude-zero and integer-mode flags, and per-color
 * selected bin ranges. The three-argument constructor allocates zero-filled arrays of numBins
 * entries. Callers fill those arrays in place through the getters, which return the internal
 * arrays themselves. Selections are stored as raw start and end indices per color, with -1 meaning
 * unset. They are ordered on read so that start is never above end when both are set.
 */
package edu.garsalio.ric.volume.operations.histogram;

import edu.garsalio.ric.volume.Histogram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This implementation holds the results of the calculated histogram in the form
 * of arrays as well as the user-defined settings used to calculate it.
 *
 */
public class AnalysisHistogramImpl implements Histogram
{
	//Results of the histogram calculation - bin counts and bin range min/max values
	private final int numBins;
	private final double min;
	private final double max;
	private final int[] binCounts;
	private final double[] binRangeMins;
	private final double[] binRangeMaxs;

	//User-defined selected bins
	private int[] selectedStarts;
	private int[] selectedEnds;

	//User-defined calculation settings
	private boolean excludeZero;
	private boolean integerMode;

	/**
	 * Stores the given array references as they are; no length is checked against numBins.
	 */
	public AnalysisHistogramImpl(int numBins, int[] binCounts, double min, double max,
			double[] binRangeMins, double[] binRangeMaxs, int[] selectedStarts, int[] selectedEnds)
	{
		this.numBins = numBins;
		this.binCounts = binCounts;
		this.min = min;
		this.max = max;
		this.binRangeMins = binRangeMins;
		this.binRangeMaxs = binRangeMaxs;
		this.selectedStarts = selectedStarts;
		this.selectedEnds = selectedEnds;
	}

	/**
	 * The bin edge arrays stay zero here; min and max are only recorded for the caller that
	 * computes the edges.
	 */
	public AnalysisHistogramImpl(int numBins, double min, double max)
	{
		this.numBins = numBins;
		this.binCounts = new int[numBins];
		this.min = min;
		this.max = max;
		this.binRangeMins = new double[numBins];
		this.binRangeMaxs = new double[numBins];
	}

	public AnalysisHistogramImpl(int numBins, double min, double max, int numColors)
	{
		this(numBins, min, max);

		// Every color starts unset (-1), so none counts as selected until its values are set.
		this.selectedStarts = new int[numColors];
		this.selectedEnds = new int[numColors];
		Arrays.fill(this.selectedStarts, -1);
		Arrays.fill(this.selectedEnds, -1);
	}

	@Override
	public int[] getBinCounts()
	{
		return binCounts;
	}

	@Override
	public double[] getBinRangeMinimums()
	{
		return binRangeMins;
	}

	@Override
	public double[] getBinRangeMaximums()
	{
		return binRangeMaxs;
	}

	@Override
	public int getSelectedBinStartIndex(int color)
	{
		if(color < selectedStarts.length) {
			if(selectedEnds[color] != -1) {
				// Ordering the pair lets a selection be made in either direction: start 7 and end
				// 3 give 3 here and 7 from getSelectedBinEndIndex.
				return Math.min(selectedStarts[color], selectedEnds[color]);
			} else {
				return selectedStarts[color];
			}
		}
		// A color past the end of the arrays reads as unset.
		return -1;
	}

	@Override
	public int getSelectedBinEndIndex(int color)
	{
		if(color < selectedEnds.length) {
			if(selectedStarts[color] != -1) {
				return Math.max(selectedStarts[color], selectedEnds[color]);
			} else {
				return selectedEnds[color];
			}
		}
		return -1;
	}
	
	@Override
	public List<Integer> getSelectedColors()
	{
		List<Integer> indices = new ArrayList<>();
		for(int ctr = 0; ctr < selectedStarts.length; ctr++) {
			// A color counts as selected once its start is set, even if its end is still -1.
			if(selectedStarts[ctr] != -1) {
				indices.add(ctr);
			}
		}
		return indices;
	}

	public boolean isExcludeZero()
	{
		return excludeZero;
	}

	public void setExcludeZero(boolean excludeZero)
	{
		this.excludeZero = excludeZero;
	}

	public boolean isIntegerMode()
	{
		return integerMode;
	}

	public void setIntegerMode(boolean integerMode)
	{
		this.integerMode = integerMode;
	}

	public int getNumBins()
	{
		return numBins;
	}
		
	public double getMin()
	{
		return min;
	}
	
	public double getMax()
	{
		return max;
	}
}
