package edu.garsalio.ric.roi;

/**
 * This class calculates some stats for single image statistics.
 */
public class ROICalculator
{
    /** The centroid of the data. */
    private double centroidX, centroidY;
    
    /** Total number of data points. */
    private int area;
    
    /** Empty constructor. */
    public ROICalculator()
    {
        reset();
    }
    
    /** @return The area. */
    public int getArea()
    {
        return area;
    }
    
    /** @return The X centroid of the data. */
    public double getCentroidX()
    {
        return centroidX;
    }
    
    /** @return The Y centroid of the data. */
    public double getCentroidY()
    {
        return centroidY;
    }
    
    /**
     * Reset the variables. Automatically called in constructor.
     */
    public final void reset()
    {
        area = 0;
        centroidY = centroidX = 0;
    }
    
    /**
     * Set the calculated stats.
     */
    public void setStats(int area, int sumX, int sumY)
    {
        this.area = area;
        centroidX = (double) sumX / (double) area;
        centroidY = (double) sumY / (double) area;
    }
}
