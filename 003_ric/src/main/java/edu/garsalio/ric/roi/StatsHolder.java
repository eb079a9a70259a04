/*
 * Carries one set of region statistics from where they are computed to where they are shown. All
 * six values are fixed by the constructor, since the class has no setters.
 */
package edu.garsalio.ric.roi;

/**
 * This class is a simple container for statistics calculated in ROI GUIs
 * 
 */
public class StatsHolder {

	private double mean;
	private double max;
	private double min;
	private double sum;
	private double stdev;
	private int count;

	/**
	 * Takes min before max, unlike the field order; nothing checks that the values agree with each
	 * other.
	 */
	public StatsHolder(double aMean, double aMin, double aMax, double aSum,
			double aStdev, int aCount) {
		mean = aMean;
		min = aMin;
		max = aMax;
		sum = aSum;
		stdev = aStdev;
		count = aCount;
	}

	public double getMean() {
		return mean;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getSum() {
		return sum;
	}

	public double getSD() {
		return stdev;
	}

	public int getCount() {
		return count;
	}

}
