/*
 * Computes one statistics record for a box of voxels at a single timepoint and tags it as a slice
 * result. calculateAllSliceStatsSync walks every slice of the base volume along one direction (0
 * steps z, 1 steps y, 2 steps x). For each slice it calls process on a one-voxel-thick box,
 * reports the result to a listener and advances a progress meter. The async variant runs the same
 * loop on a new thread.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.util.ArrayList;
import java.util.List;

public class SliceStatOp {
	private final VolumeManager volumeManager;
	private final Volume volume;
	
	public SliceStatOp(VolumeManager volumeManager, Volume volume) {
		this.volumeManager = volumeManager;
		this.volume = volume;
	}

	/**
	 * The viewer's current slice number and direction serve only as labels; the voxels measured
	 * come from bounds alone.
	 */
	public Analysis process(ImageBounds bounds) {
		return process(bounds, volumeManager.getSliceNumber(), volumeManager.getSliceDirection());
	}

	public Analysis process(ImageBounds bounds, int sliceNum, int sliceDirection) {
		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();

		// Only the minimum t of the bounds is read; a wider t range is ignored.
		int currentTimepoint = bounds.getMinT();

		VolumeData volData = new VolumeData(volumeManager, volume);

		Coordinate4D centerOfMass = new Coordinate4D(0,0,0,0);
		Coordinate4D maxVoxel = new Coordinate4D(0,0,0,0);
		Coordinate4D minVoxel = new Coordinate4D(0,0,0,0);

		// For empty bounds min and max stay 0, size is 0, and mean and stdev come out NaN.
		double max = 0;
		double min = 0;
		double com = 0;
		double mean = 0;
		double size = 0;
		double sum = 0;
		double stdev = 0;
		double sumSquared = 0;
		double weightedSumX = 0.0;
		double weightedSumY = 0.0;
		double weightedSumZ = 0.0;
		boolean notInitialized = true;
		double comSum = 0.0;

		for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
				for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
					double current = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);

					// The first voxel seeds min and max, so all-negative or all-positive data is
					// not clipped by the zero start values.
					if(notInitialized) {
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

					// Strict comparisons keep the first voxel in z,y,x order on ties; else-if
					// suffices because min and max both start at the first value.
					if(max < current) {
						max = current;

						maxVoxel.xInt = ctrX;
						maxVoxel.yInt = ctrY;
						maxVoxel.zInt = ctrZ;
					}
					else if (min > current) {
						min = current;

						minVoxel.xInt = ctrX;
						minVoxel.yInt = ctrY;
						minVoxel.zInt = ctrZ;
					}

					// Absolute values weight the centroid so negative intensities still count
					// toward its position.
					double currentABS = Math.abs(current);

					weightedSumX += currentABS * ctrX;
					weightedSumY += currentABS * ctrY;
					weightedSumZ += currentABS * ctrZ;

					sum += current;

					comSum += currentABS;

					sumSquared += MathUtilities.pow(current, 2);

					size++;
				}
			}
		}

		// Set once after the loop since every voxel shares this timepoint.
		maxVoxel.seriesPoint = currentTimepoint;
		minVoxel.seriesPoint = currentTimepoint;

		mean = sum / size;

		centerOfMass.setValues(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum, currentTimepoint);
		com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, currentTimepoint);

		// Sample deviation from running sums; e.g. values 1, 2, 3 give sqrt((3·14−36)/6)=1. A
		// single voxel gives 0/0, so NaN.
		stdev = Math.sqrt(((size * sumSquared) - MathUtilities.pow(sum, 2)) / (size * (size -1) ));

		AnalysisImpl analysis = new AnalysisImpl(mean, min, max, sum, stdev, (int)size);
		analysis.setMaxCoordinate(maxVoxel);
		analysis.setMinCoordinate(minVoxel);
		analysis.setCentroid(com);
		analysis.setCentroidCoordinate(centerOfMass);
		analysis.setType(2);
		analysis.setDescription("Slice");
		analysis.setName(volumeManager.getName(volume));
		analysis.setSliceDirection(sliceDirection);
		analysis.setSliceNum(sliceNum);

		// Area of one voxel face in the slice plane; any direction other than 0–2 leaves the unit
		// size unset.
		if(sliceDirection == 0)
			analysis.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getYSize());
		else if (sliceDirection == 1)
			analysis.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getZSize());
		else if(sliceDirection == 2)
			analysis.setUnitSize(volumeManager.getBaseVolume().getYSize() * volumeManager.getBaseVolume().getZSize());

		return analysis;
	}

	/**
	 * Calculates statistics for all slices in the given direction
	 */
	public void calculateAllSliceStatsAsync(final int sliceDirection, final OperationListener listener) {
		// The returned list is dropped, so only the listener sees results.
		Thread workThread = new Thread() {
			public void run() { calculateAllSliceStatsSync(sliceDirection, listener); }};
		workThread.start();
	}

	public List<Analysis> calculateAllSliceStatsSync(int sliceDirection, OperationListener listener) {
		List<Analysis> stats = new ArrayList<Analysis>();
		Analysis analysis;

		int xDimViewer = volumeManager.getBaseVolume().getXDim();
		int yDimViewer = volumeManager.getBaseVolume().getYDim();
		int zDimViewer = volumeManager.getBaseVolume().getZDim();

		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Calculating Slice Stats");

		// Any direction other than 0–2 returns an empty list without starting the meter.
		if(sliceDirection == 0) {
			pb.start(0, 0, zDimViewer);

			for(int ctr = 0; ctr < zDimViewer; ctr++) {
				// The slice number equals the loop index, so results are numbered from 0 in scan
				// order.
				analysis = process(new ImageBounds(0, xDimViewer-1, 0, yDimViewer-1, ctr, ctr), ctr, sliceDirection);

				if(listener != null) {
					// yield so events get dispatched during analysis
					listener.operationFinished(analysis, volume);
					Thread.yield();
				}

				stats.add(analysis);
				pb.setValue(ctr);
			}

			// The loop's last setValue is one below the dimension, so this fills the meter.
			pb.setValue(pb.getMax());
		}
		else if(sliceDirection == 1) {
			pb.start(0, 0, yDimViewer);

			for(int ctr = 0; ctr < yDimViewer; ctr++) {
				analysis = process(new ImageBounds(0, xDimViewer-1, ctr, ctr, 0, zDimViewer-1), ctr, sliceDirection);

				if(listener != null) {
					// yield so events get dispatched during analysis
					listener.operationFinished(analysis, volume);
					Thread.yield();
				}

				stats.add(analysis);
				pb.setValue(ctr);
			}

			pb.setValue(pb.getMax());
		}
		else if(sliceDirection == 2) {
			pb.start(0, 0, xDimViewer);

			for(int ctr = 0; ctr < xDimViewer; ctr++) {
				analysis = process(new ImageBounds(ctr, ctr, 0, yDimViewer-1, 0, zDimViewer-1), ctr, sliceDirection);

				if(listener != null) {
					// yield so events get dispatched during analysis
					listener.operationFinished(analysis, volume);
					Thread.yield();
				}

				stats.add(analysis);
				pb.setValue(ctr);
			}

			pb.setValue(pb.getMax());
		}

		return stats;
	}
}
