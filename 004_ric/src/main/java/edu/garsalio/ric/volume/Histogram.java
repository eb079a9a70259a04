package edu.garsalio.ric.volume;

import java.util.List;

/**
 * The result of a histogram calculation: a count and a value range for each bin, and the bins
 * selected for each ROI color.
 */
public interface Histogram {

	public int[] getBinCounts();

	/**
	 * Upper value of each bin's range.
	 */
	public double[] getBinRangeMaximums();

	/**
	 * Lower value of each bin's range.
	 */
	public double[] getBinRangeMinimums();

	/**
	 * Last bin of the selection for the given color, or -1 when the color has none.
	 */
	public int getSelectedBinEndIndex(int color);

	/**
	 * First bin of the selection for the given color, or -1 when the color has none.
	 */
	public int getSelectedBinStartIndex(int color);

	/**
	 * Colors that have a selection.
	 */
	public List<Integer> getSelectedColors();
}
