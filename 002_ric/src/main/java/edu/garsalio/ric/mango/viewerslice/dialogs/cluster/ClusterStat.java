package edu.garsalio.ric.mango.viewerslice.dialogs.cluster;

import edu.garsalio.ric.mango.viewerslice.screen.ScreenVolume;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;

import java.awt.Color;

/**
 * This class contains the basic statistical information about a cluster.
 */

public class ClusterStat {
	public int count, size, roiColor;
	public double weightedSumX, weightedSumY, weightedSumZ, comSum, sum, sumSquared, min, max, centroid;
	public Coordinate minCoord, maxCoord;
	public String label;
	
	/**
	 * count is the voxel count reported by the equivalent set, while size is incremented once per
	 * voxel scanned. min and max start at the extremes so the first value scanned replaces both.
	 */
	public ClusterStat(int count) {
		this.count = count;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		minCoord = new Coordinate( );
		maxCoord = new Coordinate( );
	}
	
	/**
	 * Calculates the center of mass of the cluster. Each voxel coordinate is weighted by the absolute
	 * value of the voxel, and the weighted sums are divided by the sum of the weights.
	 * 
	 * @return a Coordinate containing the XYZ center of mass of the cluster.
	 */
	public Coordinate getCentroid( ) {
		// When comSum is zero (no voxels scanned, or all values zero), each coordinate comes out
		// as NaN or infinite.
		return new Coordinate(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum);
	}
	
	/** @return the average value of all the voxels in this cluster. */
	public double getMean( ) {
		// A size of zero gives NaN or infinity.
		return sum / size;
	}
	
	// Uses the shortcut formula for the sample variance.
	
	/** @return the standard deviation of all the voxels in this cluster. */
	public double getStdev( ) {
		// Divides by n(n-1), so a one-voxel cluster gives 0/0 = NaN. Example: values 1 and 3 give
		// sum 4 and sumSquared 10, so (2*10 - 16) / (2*1) = 2, and the stdev is about 1.414.
		return Math.sqrt( ( (size * sumSquared) - (MathUtilities.pow(sum, 2.0)) )
				/ (size * (size - 1.0F)));
	}
	
	/**
	 * Creates a statistical analysis of this cluster, using the color and name of the screen volume.
	 * 
	 * @return an Analysis object representation of the cluster.
	 */
	public AnalysisImpl makeAnalysis(ScreenVolume screenVol) {
		AnalysisImpl analysis = makeAnalysis(screenVol.getVolume( ));
		
		// The color is the lookup table entry at index 0.
		analysis.setColor(new Color(
				screenVol.getLookupTableManager( ).lookupRed(0),
				screenVol.getLookupTableManager( ).lookupGreen(0),
				screenVol.getLookupTableManager( ).lookupBlue(0)));
		analysis.setName(screenVol.getName( ));
		
		return analysis;
	}
	
	/**
	 * Creates a statistical analysis of this cluster at the current timepoint of the volume.
	 * 
	 * @return an Analysis object representation of the cluster.
	 */
	public AnalysisImpl makeAnalysis(Volume volume) {
		AnalysisImpl analysis = new AnalysisImpl(getMean( ), min, max, sum, getStdev( ), count);
		
		// The min, max and centroid coordinates all take the volume's current timepoint.
		analysis.setMinCoordinate(new Coordinate4D(minCoord.xDbl, minCoord.yDbl, minCoord.zDbl, volume.getCurrentTimepoint( )));
		analysis.setMaxCoordinate(new Coordinate4D(maxCoord.xDbl, maxCoord.yDbl, maxCoord.zDbl, volume.getCurrentTimepoint( )));
		
		Coordinate centroidCoord = getCentroid( );
		
		analysis.setCentroidCoordinate(new Coordinate4D(centroidCoord.xDbl, centroidCoord.yDbl, centroidCoord.zDbl, volume.getCurrentTimepoint( )));
		analysis.setCentroid(centroid);
		analysis.setType(5);
		analysis.setDescription("Cluster");
		
		return analysis;
	}
}
