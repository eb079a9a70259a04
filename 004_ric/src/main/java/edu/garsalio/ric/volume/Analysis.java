package edu.garsalio.ric.volume;

/**
 * The statistics of one region of an image: a whole volume, a slice, an ROI, a line or a point.
 */
public interface Analysis {

	/**
	 * Text that names the region and the statistic, as shown in the results.
	 */
	public String getDescription();

	public double getMaxValue();

	public double getMean();

	public double getMinValue();

	/**
	 * Index of the ROI the statistics were taken within, or -1 when they were not taken within
	 * an ROI.
	 */
	public int getROI();

	public double getStandardDev();

	public double getSum();
}
