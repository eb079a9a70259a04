/*
 * Computes intensity statistics (mean, min, max, sum, stdev, count, absolute-value-weighted
 * centroid) for a volume at one timepoint. As an Operation, the work can be split:
 * getSectionBounds gives eight octants of the base volume, and process computes a partial
 * AnalysisImpl for one octant. That result keeps its raw sums, so accumulate can merge the
 * partials into a single "Volume" result. calculateAllVolumesStatsSync skips splitting and runs
 * process once over the whole volume for every timepoint, reporting each result to an optional
 * listener.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.Operation;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.util.ArrayList;
import java.util.List;

public class VolumeStatOp implements Operation<Analysis> {

	public VolumeStatOp(VolumeManager volumeManager, Volume volume) {
		this.volumeManager = volumeManager;
		this.volume = volume;
	}

	/**
	 * Also stores sumSquared, the weighted sums and comSum on the result, because accumulate needs
	 * these additive totals, not just the derived mean and stdev.
	 */
	@Override
	public Analysis process(ImageBounds bounds) {
		
		//get volume boundaries
		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();
		

		
		//timepoint
		int currentTimepoint = bounds.getMinT();
		
		VolumeData volData = new VolumeData(this.volumeManager, volume);
		
		Coordinate4D centerOfMass = new Coordinate4D(0,0,0,0), maxVoxel= new Coordinate4D(0,0,0,0), minVoxel= new Coordinate4D(0,0,0,0);
		double max = 0, min = 0, com = 0, mean = 0, area = 0, sum = 0, stdev = 0, sumSquared = 0, weightedSumX = 0, weightedSumY = 0, weightedSumZ = 0;
		boolean notInitialized = true;
		
		double comSum = 0;
		
		double current, currentABS;
		
		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++){
			for(int ctrY = yMin; ctrY <= yMax; ctrY++){
				for(int ctrX = xMin; ctrX <= xMax; ctrX++){
					
					//get Value
					current = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);
	
					// The first voxel visited seeds min and max, so the result does not depend on
					// the zero initial values. That holds only when bounds contain at least one
					// voxel.
					if( notInitialized ) {
						notInitialized = false;
						
						min = current;
						max = current;
						
						minVoxel.xInt = ctrX;
						maxVoxel.xInt = ctrX;
						minVoxel.yInt = ctrY;
						maxVoxel.yInt = ctrY;
						minVoxel.zInt = ctrZ;
						maxVoxel.zInt = ctrZ;
					}
					// Strict comparisons keep the earliest voxel in z, y, x scan order when values
					// tie.
					if (max < current) {
						max = current;
						
						maxVoxel.xInt = ctrX;
						maxVoxel.yInt = ctrY;
						maxVoxel.zInt = ctrZ;
					} else if (min > current) {
						min = current;
						
						minVoxel.xInt = ctrX;
						minVoxel.yInt = ctrY;
						minVoxel.zInt = ctrZ;
					}
					
					currentABS = Math.abs(current);
	
					weightedSumX += currentABS * ctrX;
					weightedSumY += currentABS * ctrY;
					weightedSumZ += currentABS * ctrZ;
					
					sum += current;
					comSum += currentABS;
					sumSquared += MathUtilities.pow(current, 2) ;
					area++;
					
				}
			}
		}
		// Coordinates carry the timepoint they were measured at; accumulate later takes the
		// centroid's timepoint from the max voxel.
		maxVoxel.seriesPoint = currentTimepoint;
		minVoxel.seriesPoint = currentTimepoint;
		
		mean = sum/area;
		// Sample variance from running sums, (n*Σx² − (Σx)²) / (n(n−1)). With n=3, Σx=6 and
		// Σx²=14, this gives (42−36)/6 = 1.
		stdev = area * sumSquared - MathUtilities.pow(sum, 2.0);
		stdev = stdev / (area * (area - 1.0));
		stdev = Math.sqrt(stdev);
		
		// Centroid is the absolute-value-weighted mean position, and com is the image value read
		// back at that coordinate.
		centerOfMass.setValues(weightedSumX/comSum, weightedSumY/comSum, weightedSumZ/comSum, currentTimepoint);

		com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, currentTimepoint);

		AnalysisImpl analysis = new AnalysisImpl(mean, min, max, sum, stdev, (int)area);
		analysis.setMaxCoordinate(maxVoxel);
		analysis.setMinCoordinate(minVoxel);
		analysis.setCentroid(com);
		analysis.setCentroidCoordinate(centerOfMass);
		analysis.setSumSquared(sumSquared);
		analysis.setWeightedSumX(weightedSumX);
		analysis.setWeightedSumY(weightedSumY);
		analysis.setWeightedSumZ(weightedSumZ);
		analysis.setComSum(comSum);

		return analysis;
	}

	@Override
	public Analysis accumulate(List<Analysis> results) {
		VolumeData volData = new VolumeData(this.volumeManager, volume);
		Coordinate4D centerOfMass = new Coordinate4D(0,0,0,0), maxVoxel= new Coordinate4D(0,0,0,0), minVoxel= new Coordinate4D(0,0,0,0);
		double max = 0, min = 0, com = 0, mean = 0, area = 0, stdev = 0, 
		sum = 0, sumSquared = 0,  weightedSumX = 0, weightedSumY = 0, weightedSumZ = 0;
		AnalysisImpl ai;
		boolean notInitialized = true;
		
		double comSum = 0;
		
		for(Analysis analysis: results){
			
			ai = (AnalysisImpl) analysis;
			// Skips sections with no voxels, whose min and max would still be their zero defaults.
			// An octant is empty, for example, when a dimension is 1, because xDim/2 − 1 is then
			// −1.
			if (ai.getCount() == 0) {
				continue;
			}
			
			// The first partial result with voxels seeds min, max and their coordinates.
			if (notInitialized){
				max = ai.getMaxValue();
				maxVoxel.xInt = ai.getMaxCoordinate().xInt;
				maxVoxel.yInt = ai.getMaxCoordinate().yInt;
				maxVoxel.zInt = ai.getMaxCoordinate().zInt;
				maxVoxel.seriesPoint = ai.getMaxCoordinate().seriesPoint;
				
				min = ai.getMinValue();
				minVoxel.xInt = ai.getMinCoordinate().xInt;
				minVoxel.yInt = ai.getMinCoordinate().yInt;
				minVoxel.zInt = ai.getMinCoordinate().zInt;
				minVoxel.seriesPoint = ai.getMinCoordinate().seriesPoint;
				
				notInitialized = false;
			} else {
				
				if (max < ai.getMaxValue()) {
					max = ai.getMaxValue();
					maxVoxel.xInt = ai.getMaxCoordinate().xInt;
					maxVoxel.yInt = ai.getMaxCoordinate().yInt;
					maxVoxel.zInt = ai.getMaxCoordinate().zInt;
					maxVoxel.seriesPoint = ai.getMaxCoordinate().seriesPoint;
				} else if( (max == ai.getMaxValue() ) && (distanceFromCorner(ai.getMaxCoordinate()) < distanceFromCorner(maxVoxel)) ) {
					max = ai.getMaxValue();
					maxVoxel.xInt = ai.getMaxCoordinate().xInt;
					maxVoxel.yInt = ai.getMaxCoordinate().yInt;
					maxVoxel.zInt = ai.getMaxCoordinate().zInt;
					maxVoxel.seriesPoint = ai.getMaxCoordinate().seriesPoint;
				}	
				
				if (min > ai.getMinValue()) {
					min = ai.getMinValue();
					minVoxel.xInt = ai.getMinCoordinate().xInt;
					minVoxel.yInt = ai.getMinCoordinate().yInt;
					minVoxel.zInt = ai.getMinCoordinate().zInt;
					minVoxel.seriesPoint = ai.getMinCoordinate().seriesPoint;
				} else if( (min == ai.getMinValue() ) && (distanceFromCorner(ai.getMinCoordinate()) < distanceFromCorner(minVoxel)) ) {
					min = ai.getMinValue();
					minVoxel.xInt = ai.getMinCoordinate().xInt;
					minVoxel.yInt = ai.getMinCoordinate().yInt;
					minVoxel.zInt = ai.getMinCoordinate().zInt;
					minVoxel.seriesPoint = ai.getMinCoordinate().seriesPoint;
				}				
			}
			
			// Sums and counts are additive across disjoint sections. For example, {1, 2} gives
			// n=2, Σ=3, Σx²=5, and {3} gives n=1, Σ=3, Σx²=9. Merged, they give n=3, Σ=6, Σx²=14,
			// so the overall stdev is recomputed exactly rather than averaged.
			weightedSumX += ai.getWeightedSumX();
			weightedSumY += ai.getWeightedSumY();
			weightedSumZ += ai.getWeightedSumZ();
			
			sum += ai.getSum();
			
			comSum += ai.getComSum();
			
			sumSquared += ai.getSumSquared();
			
			area += ai.getCount();
			
		}
				
		mean = sum/area;
		
		stdev = area * sumSquared - MathUtilities.pow(sum, 2.0);
		stdev = stdev / (area * (area - 1.0));
		stdev = Math.sqrt(stdev);

		// Every section built by getSectionBounds uses the same current series point, so the max
		// voxel's timepoint serves for the whole result.
		centerOfMass.setValues(weightedSumX/comSum, weightedSumY/comSum, weightedSumZ/comSum, maxVoxel.seriesPoint);
		com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, maxVoxel.seriesPoint);
		
		AnalysisImpl stats = new AnalysisImpl(mean, min, max, sum, stdev, (int)area);
		stats.setMaxCoordinate(maxVoxel);
		stats.setMinCoordinate(minVoxel);
		stats.setCentroid(com);
		stats.setCentroidCoordinate(centerOfMass);
		stats.setType(3);
		
		stats.setUnitSize(volumeManager.getBaseVolume().getXSize()
				* volumeManager.getBaseVolume().getYSize()
				* volumeManager.getBaseVolume().getZSize());
		stats.setDescription("Volume");
		stats.setName(volumeManager.getName(volume));
		 
		return stats;
	}
	
	/**
	 * Euclidean distance of the integer voxel position from (0, 0, 0); used only to break min and
	 * max ties.
	 */
	private double distanceFromCorner(Coordinate coor) {
		double disX = 0 - coor.xInt;
		double disY = 0 - coor.yInt;
		double disZ = 0 - coor.zInt;

		return Math.sqrt(disX * disX + disY * disY + disZ * disZ);
	}

	@Override
	public boolean testProcessValidity() {
		return true;
	}
	
	@Override
	public ImageBounds getSectionBounds(int index) {
		ImageVolume volumeBase = this.volumeManager.getBaseVolume();
		int xDim = volumeBase.getXDim();
		int yDim = volumeBase.getYDim();
		int zDim = volumeBase.getZDim();
		
		ImageBounds bounds = null;
		
		if (index == 0) {
			// Octant index bits select the upper half in x (1), y (2) and z (4). With xDim=5, the
			// lower x half is 0..1 and the upper is 2..4, so odd sizes put the extra voxel in the
			// upper half. Indices outside 0..7 return null.
			bounds = new ImageBounds(0, xDim/2 - 1, 0, yDim/2 - 1, 0, zDim/2 - 1);
		} else if (index == 1) {		
			bounds = new ImageBounds(xDim/2, xDim - 1, 0, yDim/2 - 1, 0, zDim/2 - 1);
		} else if (index == 2) {		
			bounds = new ImageBounds(0, xDim/2 - 1, yDim/2, yDim - 1, 0, zDim/2 - 1);
		} else if (index == 3) {		
			bounds = new ImageBounds(xDim/2, xDim - 1, yDim/2, yDim - 1, 0, zDim/2 - 1);
		} else if (index == 4) {		
			bounds = new ImageBounds(0, xDim/2 - 1, 0, yDim/2 - 1, zDim/2, zDim - 1);
		} else if (index == 5) {		
			bounds = new ImageBounds(xDim/2, xDim - 1, 0, yDim/2 - 1, zDim/2, zDim - 1);
		} else if (index == 6) {		
			bounds = new ImageBounds(0, xDim/2 - 1, yDim/2, yDim - 1, zDim/2, zDim - 1);
		} else if (index == 7) {		
			bounds = new ImageBounds(xDim/2, xDim - 1, yDim/2, yDim - 1, zDim/2, zDim - 1);
		} 
		if (bounds != null) { 	
			// Every section is limited to the base volume's current series point.
			bounds.setRangeT(volumeBase.getCurrentSeriesPoint(), volumeBase.getCurrentSeriesPoint());
		}
		return bounds;
	}
	
	public void calculateAllVolumesStatsAsync( final OperationListener listener ){
		final Runnable workRunner = new Runnable(){
			@Override
			public void run() {
				calculateAllVolumesStatsSync(listener);
			}
		};
		
		// The thread is named so it can be identified, and results reach the caller only through
		// the listener.
		Thread workThread = new Thread(
				workRunner, "VolumeStatOp.calculateAllVolumesStatsAsync() Thread"
			);
		workThread.start();
	}
	
	public List<Analysis> calculateAllVolumesStatsSync( final OperationListener listener ){
		final List<Analysis> stats = new ArrayList<Analysis>();

		ProgressMeter pb = this.volumeManager.makeProgressMeter();
		pb.setDescription("Calculating Volume Stats");
		
		int xDim = this.volumeManager.getBaseVolume().getXDim();
		int yDim = this.volumeManager.getBaseVolume().getYDim();
		int zDim = this.volumeManager.getBaseVolume().getZDim();
		// The timepoint count comes from the current volume, while spatial extent comes from the
		// base volume.
		int tDim = this.volumeManager.getCurrentVolume().getSeriesLength();
		pb.start(0, 0, tDim);
		
		AnalysisImpl analysis;
		ImageBounds bounds;
		
		for (int ctr = 0; ctr < tDim; ctr++) {
			// One whole-volume pass per timepoint. These results set type, description, name and
			// unit size here, because process alone leaves them unset.
			bounds = new ImageBounds(0, xDim - 1, 0, yDim - 1, 0, zDim - 1);
			bounds.setRangeT(ctr, ctr);
			
			analysis = (AnalysisImpl) process(bounds);
			analysis.setType(3);
			analysis.setDescription("Volume");
			analysis.setName(volumeManager.getName(volume));
			analysis.setUnitSize(volumeManager.getBaseVolume().getXSize()
						* volumeManager.getBaseVolume().getYSize()
						* volumeManager.getBaseVolume().getZSize());
			
			if (listener != null) {
				// Each timepoint's result is reported before the next is computed, so a listener
				// can show progress incrementally.
				listener.operationFinished(analysis, volume);
				Thread.yield();
			} 
			
			stats.add(analysis);			
			pb.setValue(ctr);
		}
		// Forces the meter to its end, since the loop's last value is tDim − 1.
		pb.setValue(pb.getMax());
		
		return stats;
	}
	
	private final VolumeManager volumeManager;
	private final Volume volume;

}
