package edu.garsalio.ric.roi;

/**
 * Calculate the statistics for a ROI
 * 
 **/
public class ROICalculator {
	
	private int area;
	private double centroidX;
	private double centroidY;
	
	/**
	 * Constructs a new ROICalculator
	 */
	public ROICalculator()
	{
		reset();
	}
	
	/**
	 * Reset all of its internal statistics
	 */
	public void reset()
	{
		area = 0;
		centroidY = 0;
		centroidX = 0;
	}
	
	/**
	 * Set the statistics for the ROI
	 * @param area area of the ROI
	 * @param sumX sum of values of ROI.x
	 * @param sumY sum of values of ROI.y
	 */
	public void setStats(int area, int sumX, int sumY)
	{
		// The centroid is sum over area; for example, sumX 30 with area 10 gives 3.0. An area of 0
		// yields NaN or infinity rather than an exception, since the division is in double.
		this.area = area;
		centroidX = (double)sumX/(double)area;
		centroidY = (double)sumY/(double)area;
	}
	
	/**
	 * Get the area of the ROI
	 * @return area
	 */
	public int getArea()
	{
		return area;
	}
	
	/**
	 * Get the x value of the centroid
	 * @return x
	 */
	public double getCentroidX()
	{
		return centroidX;
	}
	
	/**
	 * Get the y value of the centroid
	 * @return y
	 */
	public double getCentroidY()
	{
		return centroidY;
	}
}
