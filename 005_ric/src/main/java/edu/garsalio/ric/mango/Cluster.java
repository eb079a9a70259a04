package edu.garsalio.ric.mango;

import edu.garsalio.ric.volume.Coordinate;

public class Cluster {
	public int count;
	
	public int size;
	public double min;
	public double max;
	public double weightedSumX; // Sum of (x*intensity) for all voxels
	public double weightedSumY; // Sum of (y*intensity) for all voxels
	public double weightedSumZ; // Sum of (z*intensity) for all voxels
	public double current;
	public double sum;
	public double comSum; // Sum of magnitude for center of mass calculation
	public double sumSquared;
	public int roiColor;
	public Coordinate maxCoord;
	public Coordinate minCoord;
	
	public Cluster(int count) {
		this.count = count;
		// Extremes start inverted so the first value replaces both.
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		minCoord = new Coordinate();
		maxCoord = new Coordinate();
	}
	
	public double getMean() {
		return sum / size;
	}
	
	public double getStdev() {
		// Sample standard deviation: values 1 and 3 give sqrt((2*10 - 16)/2) = 1.414. A size of 1
		// gives NaN.
		return Math.sqrt((size * sumSquared - Math.pow(sum, 2)) / (size * (size - 1.0F)));
	}
	
	public Coordinate getCentroid() {
		return new Coordinate(weightedSumX / comSum, weightedSumY / comSum,
			weightedSumZ / comSum);
	}
}
