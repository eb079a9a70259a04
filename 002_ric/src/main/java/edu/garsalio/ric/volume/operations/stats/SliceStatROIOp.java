/*
 * Computes intensity statistics over the voxels of one slice, kept separately for each selected
 * ROI bit. process walks every voxel in the given bounds and reads its ROI mask. For each bit set
 * in both that mask and selectedROIs, it adds the voxel value to an AnalysisImpl keyed by that
 * single-bit value. The sums are then turned into mean, standard deviation, centroid and labels.
 * calculateAllSliceStatsSync calls process once per slice along one direction, collects every
 * result and passes each slice's map to an optional listener.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SliceStatROIOp {

	/**
	 * Computes per-ROI slice statistics for the selected ROI bits.
	 */
	public SliceStatROIOp(VolumeManager volumeManager, Volume volume,
			VolumeROI roi, long selectedROIs, LabelManager labelManager) {
		this.volumeManager = volumeManager;
		this.volume = volume;
		this.roi = roi;
		this.selectedROIs = selectedROIs;
		this.labelManager = labelManager;
	}

	/**
	 * Uses the viewer's current slice direction and number only for labelling and unit size; the
	 * voxels visited come from bounds alone.
	 */
	public Map<Long,Analysis> process(ImageBounds bounds) {
		return process(bounds, volumeManager.getSliceDirection(), volumeManager.getSliceNumber());
	}

	public Map<Long,Analysis> process(ImageBounds bounds, int sliceDirection, int sliceNum) {
		
		//get slice boundaries
		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();

		
		//timepoint
		int currentTimepoint = bounds.getMinT();
		
		VolumeData volData = new VolumeData(volumeManager, volume);

		int xDimROI, yDimROI;
		// Row and plane strides for the linear ROI index. The voxel at (x, y, z) is read at x +
		// xDimROI*y + xDimROI*yDimROI*z.
		xDimROI = volumeManager.getBaseVolume().getXDim() + 1;
		yDimROI = volumeManager.getBaseVolume().getYDim() + 1;

		// A ROI with more than one series point is read at the bounds' timepoint; otherwise the
		// current ROI frame is read.
		boolean dynamicROI =  roi.getSeriesLength() > 1;

		//Each call to process contains a map, linking an ROI index to an AnalysisImpl instance
		Map<Long,Analysis> map = new TreeMap<Long,Analysis>();

		long roiIndex = 0;
		long bit = 0;

		int offsetROIZ;
		int offsetROIY;
		double current;
		double currentABS;
		AnalysisImpl stat;
		
		for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
			offsetROIZ = xDimROI * yDimROI * ctrZ;
			for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
				offsetROIY = xDimROI * ctrY;
				for (int ctrX = xMin; ctrX <= xMax; ctrX++) {

					//get Value
					if (dynamicROI) {
						roiIndex = roi.get(ctrX + offsetROIY	+ offsetROIZ, currentTimepoint);
					} else {
						roiIndex = roi.getCurrent(ctrX + offsetROIY	+ offsetROIZ) ;
					}
					
					// Voxels outside every selected ROI are skipped entirely, so they add nothing
					// to any sum or count.
					if ((roiIndex & selectedROIs) != 0) {
						
						roiIndex = roiIndex & selectedROIs;
						
						current = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);

						//Look for lowestOneBit and use it to identify a single index
						bit = 0;
						// Visits each set bit once, lowest first. For example, 0b1010 yields key
						// 0b10, is cleared to 0b1000, yields 0b1000, then reaches 0 and stops. A
						// voxel in several selected ROIs therefore counts toward each of them.
						while ((bit = Long.lowestOneBit(roiIndex)) != 0) {
	
							stat = (AnalysisImpl) map.get(bit);
	
							if (stat == null) {
								stat = new AnalysisImpl();
								// The map key stays the single-bit value, while roiIndex holds
								// what BitUtilities.findHighestOneBitIndex returns for that bit.
								stat.roiIndex = BitUtilities.findHighestOneBitIndex(bit);
								stat.centroidCoordinate = new Coordinate4D(0,0,0,0);
								stat.maxCoordinate = new Coordinate4D(0,0,0,0);
								stat.minCoordinate = new Coordinate4D(0,0,0,0);
								stat.maxCoordinate.seriesPoint = currentTimepoint;
								stat.minCoordinate.seriesPoint = currentTimepoint;
							
								map.put(bit, stat);
								stat.min = current;
								stat.max = current;
								stat.maxCoordinate.xInt = stat.minCoordinate.xInt = ctrX;
								stat.maxCoordinate.yInt = stat.minCoordinate.yInt = ctrY;
								stat.maxCoordinate.zInt = stat.minCoordinate.zInt = ctrZ;
							}
							// On a ROI's first voxel, min and max were just set to current, so
							// neither branch fires. Ties keep the earliest voxel in z, then y,
							// then x scan order.
							if (stat.max < current) {
								stat.max = current;
								stat.maxCoordinate.xInt = ctrX;
								stat.maxCoordinate.yInt = ctrY;
								stat.maxCoordinate.zInt = ctrZ;
							} else if (stat.min > current) {
								stat.min = current;
								stat.minCoordinate.xInt = ctrX;
								stat.minCoordinate.yInt = ctrY;
								stat.minCoordinate.zInt = ctrZ;
							}
	
							// The centroid is weighted by absolute value, so negative intensities
							// pull it just as positive ones do.
							currentABS = Math.abs(current);
	
							stat.weightedSumX += currentABS * ctrX;
							stat.weightedSumY += currentABS * ctrY;
							stat.weightedSumZ += currentABS * ctrZ;
	
							stat.sum += current;
							stat.comSum += currentABS;
							stat.sumSquared += MathUtilities.pow(current, 2);
							stat.count++;
	
							roiIndex = roiIndex & (~bit);
						}
					}
				}
			}
		}
		// / update Center of mass
		AnalysisImpl statImpl;
		// Every map entry has count of at least 1, because an entry is only created while a voxel
		// is being added.
		for (Analysis stat2 : map.values()) {
	
			statImpl = (AnalysisImpl) stat2;
	
			statImpl.setMaxCoordinate(statImpl.maxCoordinate);
			statImpl.setMinCoordinate(statImpl.minCoordinate);
	
			statImpl.mean = statImpl.sum / statImpl.count;
			// Sample variance from running sums, (n*Σx² − (Σx)²) / (n(n−1)). For values 1, 2, 3:
			// (3*14 − 36) / (3*2) = 1, giving a stdev of 1.
			statImpl.stdev = (statImpl.count * statImpl.sumSquared - MathUtilities.pow(statImpl.sum, 2.0)) / (statImpl.count * (statImpl.count - 1.0));
			statImpl.stdev = Math.sqrt(statImpl.stdev);
			
			statImpl.centroidCoordinate.setValues(statImpl.weightedSumX/ statImpl.comSum, statImpl.weightedSumY / statImpl.comSum, statImpl.weightedSumZ / statImpl.comSum, currentTimepoint);
			statImpl.centroid = volData.getValue(statImpl.centroidCoordinate.xInt, statImpl.centroidCoordinate.yInt, statImpl.centroidCoordinate.zInt, currentTimepoint);
			statImpl.setCentroidCoordinate(statImpl.centroidCoordinate);
			statImpl.setType(2);
			
			statImpl.setDescription("Slice");

			// Replaces the "Slice" description with the label manager's name for this ROI, passing
			// a fallback built from the current description.
			statImpl.setDescription(labelManager.getLabel(stat2.getROI(), "ROI " + stat2.getDescription()));
			
			statImpl.setName(volumeManager.getName(volume));
			statImpl.setSliceDirection(sliceDirection);
			statImpl.setSliceNum(sliceNum);

	
			// the unit size is the in-plane voxel area, so the slice size scales with voxel size
			if (sliceDirection == 0) {
				// created the unit size for this slice
	
				statImpl.setUnitSize(volumeManager.getBaseVolume().getXSize()
						* volumeManager.getBaseVolume().getYSize());
			} else if (sliceDirection == 1) {
				// Direction 1 slices are fixed in y, so the in-plane area is x by z. Direction 2
				// slices are fixed in x, so it is y by z. Any other direction leaves the unit size
				// unset.
				statImpl.setUnitSize(volumeManager.getBaseVolume().getXSize()
						* volumeManager.getBaseVolume().getZSize());
			} else if (sliceDirection == 2) {
				statImpl.setUnitSize(volumeManager.getBaseVolume().getYSize()
						* volumeManager.getBaseVolume().getZSize());
			}
		}

		return map;
	}

	/**
	 * Runs the full sweep on a new thread and drops the returned list, so results reach the caller
	 * only through the listener.
	 */
	public void calculateAllSliceStatsAsync(final int sliceDirection,
			final OperationListener listener) {

		Thread workThread = new Thread() {
			@Override
			public void run() {
				calculateAllSliceStatsSync(sliceDirection, listener);
			}
		};

		workThread.start();
	}

	public List<Analysis> calculateAllSliceStatsSync(final int sliceDirection,
			final OperationListener listener) {
		List<Analysis> stats = new ArrayList<Analysis>();
		ImageBounds bounds;

		// Slice counts come from the base volume's dimensions; each slice spans the full extent of
		// the other two axes.
		int xDimViewer = this.volumeManager.getBaseVolume().getXDim();
		int yDimViewer = this.volumeManager.getBaseVolume().getYDim();
		int zDimViewer = this.volumeManager.getBaseVolume().getZDim();
		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Calculating Slice Stats");

		Map<Long,Analysis> analysisMap;

		// Direction 0 steps through z, direction 1 through y and direction 2 through x. The loop
		// index is passed as the slice number. Any other direction returns an empty list.
		if (sliceDirection == 0) {
			pb.start(0, 0, zDimViewer);
			for (int ctr = 0; ctr < zDimViewer; ctr++) {				
				// Bounds set no time range here, so process reads the timepoint from ImageBounds'
				// own minimum T.
				bounds = new ImageBounds(0, xDimViewer-1, 0, yDimViewer-1, ctr, ctr);
				analysisMap = process(bounds, sliceDirection, ctr);
				for (Analysis stat : analysisMap.values()) {
					stats.add(stat);
				}
				
				// The listener receives each slice's map as soon as it is computed, before later
				// slices run.
				if (listener != null) {
					listener.operationFinished(analysisMap, volume);
					Thread.yield();
				} 
				
				pb.setValue(ctr);
			}
			// Forces the meter to its end, since the loop's last value is one below the maximum.
			pb.setValue(pb.getMax());
			
		} else if (sliceDirection == 1) {
			pb.start(0, 0, yDimViewer);
			for (int ctr = 0; ctr < yDimViewer; ctr++) {				
				bounds = new ImageBounds(0, xDimViewer-1, ctr, ctr, 0, zDimViewer-1);
				analysisMap = process(bounds, sliceDirection, ctr);
				
				for (Analysis stat : analysisMap.values()) {
					stats.add(stat);
				}
				
				if (listener != null) {
					listener.operationFinished(analysisMap, volume);
					Thread.yield();
				} 
				pb.setValue(ctr);
			}
			pb.setValue(pb.getMax());
		} else if (sliceDirection == 2) {
			pb.start(0, 0, xDimViewer);
			for (int ctr = 0; ctr < xDimViewer; ctr++) {				
				bounds = new ImageBounds(ctr, ctr, 0, yDimViewer-1, 0, zDimViewer-1);
				analysisMap = process(bounds, sliceDirection, ctr);
				
				for (Analysis stat : analysisMap.values()) {
					stats.add(stat);
				}
				
				if (listener != null) {
					listener.operationFinished(analysisMap, volume);
					Thread.yield();
				} 
				pb.setValue(ctr);
			}
			pb.setValue(pb.getMax());
		}		
		return stats;
	}

	/**
	 * Set once in the constructor and shared by every call to process, so one instance always
	 * reports on the same volume, ROI mask and bit selection.
	 */
	private final Volume volume;
	private final VolumeManager volumeManager;
	private final LabelManager labelManager;
	private final VolumeROI roi ;
	private final long selectedROIs;
}
