/*
 * Computes per-ROI statistics over a 4D box of voxels: each voxel's ROI value is a bit mask, and
 * each selected bit gets its own AnalysisImpl keyed by that bit's long value. process scans one
 * box and fills raw sums plus derived values. getSectionBounds splits the base volume into eight
 * octants that each span the whole series. accumulate merges those per-section maps by key and
 * recomputes mean, deviation and centroid from the combined sums. calculateAllVolumesStatsSync
 * instead calls process once per timepoint over the full volume and hands each result to a
 * listener.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.ProgressMeter;
import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.BitUtilities;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.LabelManager;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;
import edu.garsalio.ric.volume.operations.Operation;
import edu.garsalio.ric.volume.operations.OperationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Computes stats, or multiple stats for select ROI within a volume bounds.
 */
public class SeriesStatROIOp implements Operation<Map<Long, Analysis>> {
	private final Volume volume;
	private final VolumeManager volumeManager;
	private final LabelManager labelManager;
	private final VolumeROI roi;
	/**
	 * Voxels whose ROI mask shares no bit with this mask are skipped; only the shared bits are
	 * measured.
	 */
	private final long selectedROIs;

	public SeriesStatROIOp(VolumeManager volumeManager, Volume volume, VolumeROI roi, long selectedROIs, LabelManager labelManager) {
		this.volumeManager = volumeManager;
		this.volume = volume;
		this.roi = roi;
		this.selectedROIs = selectedROIs;
		this.labelManager = labelManager;
	}

	public Map<Long, Analysis> process(ImageBounds bounds) {		
		int xMin = bounds.getMinX();
		int xMax = bounds.getMaxX();
		int yMin = bounds.getMinY();
		int yMax = bounds.getMaxY();
		int zMin = bounds.getMinZ();
		int zMax = bounds.getMaxZ();
		int tMin = bounds.getMinT();
		int tMax = bounds.getMaxT();

		VolumeData volData = new VolumeData(volumeManager, volume);
		
		// A ROI with more than one series point is read per timepoint; otherwise its current frame
		// applies to every timepoint in the box.
		boolean dynamicROI = roi.getSeriesLength() > 1;
		// The ROI is addressed with a row stride of base xDim+1 and a plane stride of
		// (xDim+1)*(yDim+1); e.g. xDim 10, yDim 10 maps voxel (2,3,1) to 2+33+121=156.
		int xDimROI = volumeManager.getBaseVolume().getXDim() + 1;
		int yDimROI = volumeManager.getBaseVolume().getYDim() + 1;
		
		// Keys are single-bit values, so one voxel adds to several entries when it lies in several
		// selected ROIs.
		Map<Long, Analysis> map = new HashMap<Long, Analysis>();
		
		for(int ctrT = tMin; ctrT <= tMax; ctrT++) {			
			for(int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
				int offsetROIZ = xDimROI * yDimROI * ctrZ;
				
				for(int ctrY = yMin; ctrY <= yMax; ctrY++) {
					int offsetROIY = xDimROI * ctrY;
					
					for(int ctrX = xMin; ctrX <= xMax; ctrX++) {
						long roiIndex;
						if(dynamicROI) roiIndex = roi.get(ctrX + offsetROIY + offsetROIZ, ctrT);
						else roiIndex = roi.getCurrent(ctrX + offsetROIY + offsetROIZ);
						if((roiIndex & selectedROIs) != 0) {
							// E.g. ROI value 0b1011 with selection 0b0110 leaves 0b0010, so only
							// the entry keyed 2 is updated.
							roiIndex = roiIndex & selectedROIs;

							double current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);
							
							long bit = 0;
							// Visits set bits lowest first; clearing each bit at the end of the
							// body is what ends the loop, e.g. 0b0110 visits 2, then 4, then stops
							// at 0.
							while((bit=Long.lowestOneBit(roiIndex)) != 0) {
								AnalysisImpl stat = (AnalysisImpl)map.get(Long.valueOf(bit));
								// The first voxel of an ROI seeds min, max and both coordinates,
								// so the comparisons start from a real sample rather than zero.
								if(stat == null) {
									stat = new AnalysisImpl();
									stat.roiIndex = BitUtilities.findHighestOneBitIndex(bit);
									stat.centroidCoordinate = new Coordinate4D(0, 0, 0, 0);
									stat.maxCoordinate = new Coordinate4D(0, 0, 0, 0);
									stat.minCoordinate = new Coordinate4D(0, 0, 0, 0);
									stat.maxCoordinate.seriesPoint = ctrT;
									stat.minCoordinate.seriesPoint = ctrT;
									map.put(Long.valueOf(bit), stat);
									
									stat.min = current;
									stat.max = current;
									stat.maxCoordinate.xInt = stat.minCoordinate.xInt = ctrX;
									stat.maxCoordinate.yInt = stat.minCoordinate.yInt = ctrY;
									stat.maxCoordinate.zInt = stat.minCoordinate.zInt = ctrZ;
								}

								// Strict comparisons keep the first voxel in t,z,y,x scan order on
								// ties; else-if is enough because each entry starts with min equal
								// to max.
								if(stat.max < current) {
									stat.max = current;
									stat.maxCoordinate.xInt = ctrX;
									stat.maxCoordinate.yInt = ctrY;
									stat.maxCoordinate.zInt = ctrZ;
									stat.maxCoordinate.seriesPoint = ctrT;
								}
								else if(stat.min > current) {
									stat.min = current;
									
									stat.minCoordinate.xInt = ctrX;
									stat.minCoordinate.yInt = ctrY;
									stat.minCoordinate.zInt = ctrZ;
									stat.minCoordinate.seriesPoint = ctrT;
								}

								// Centroid weights use absolute values so negative intensities
								// still count toward their own position; comSum is the matching
								// weight total.
								double currentABS = Math.abs(current);

								stat.weightedSumX += currentABS * ctrX;
								stat.weightedSumY += currentABS * ctrY;
								stat.weightedSumZ += currentABS * ctrZ;
								stat.weightedSumT += currentABS * ctrT;

								stat.sum += current;
								stat.comSum += currentABS;
								stat.sumSquared += MathUtilities.pow(current, 2);

								stat.count++;
								
								roiIndex = roiIndex & ~bit;
							}
						}
					}
				}
			}
		}

		// These derived values cover this box only; accumulate ignores them and recomputes from
		// the raw fields, so every accumulator must stay filled in.
		for(Analysis stat : map.values()) {
			AnalysisImpl statImpl = (AnalysisImpl)stat;
			statImpl.mean = statImpl.sum / statImpl.count;
			// One-pass sample deviation sqrt((nΣx² − (Σx)²)/(n(n−1))); e.g. values 2 and 4 give
			// sqrt((40−36)/2)=sqrt(2). A single voxel gives 0/0, so NaN.
			statImpl.stdev = Math.sqrt(((statImpl.count * statImpl.sumSquared) - MathUtilities.pow(statImpl.sum, 2)) / (statImpl.count * (statImpl.count - 1.0)));
			
			// T is rounded to a whole series point, e.g. weightedSumT 7 over comSum 4 gives 1.75,
			// stored as 2.
			statImpl.centroidCoordinate.setValues(statImpl.weightedSumX / statImpl.comSum, statImpl.weightedSumY / statImpl.comSum, statImpl.weightedSumZ / statImpl.comSum, (int)Math.round(statImpl.weightedSumT / statImpl.comSum));
			statImpl.centroid = volData.getValue(statImpl.centroidCoordinate.xInt, statImpl.centroidCoordinate.yInt, statImpl.centroidCoordinate.zInt, statImpl.centroidCoordinate.seriesPoint);
		}
		return map;
	}
	
	/**
	 * Merges per-section maps key by key into a TreeMap, ordered by ascending bit key. For
	 * disjoint boxes such as the octants, adding the raw sums gives the same totals as one scan of
	 * their union.
	 */
	public Map<Long, Analysis> accumulate(List<Map<Long, Analysis>> results) {
		VolumeData volData = new VolumeData(volumeManager, volume);
		
		Map<Long, Analysis> map = new TreeMap<Long, Analysis>();
		
		for (Map<Long, Analysis> statList : results) {
			for (Map.Entry<Long, Analysis> resultStatEntry : statList.entrySet()) {
				AnalysisImpl mappedStat = (AnalysisImpl)map.get(resultStatEntry.getKey());
				AnalysisImpl resultStat = (AnalysisImpl)resultStatEntry.getValue();
				
				// The first result for a key copies its extremes; the centroid coordinate stays at
				// zero until the final pass.
				if(mappedStat == null) {
					mappedStat = new AnalysisImpl();
					mappedStat.roiIndex = resultStat.roiIndex;
					mappedStat.centroidCoordinate = new Coordinate4D(0, 0, 0, 0);
					mappedStat.maxCoordinate = new Coordinate4D(0, 0, 0, 0);
					mappedStat.minCoordinate = new Coordinate4D(0, 0, 0, 0);
					map.put(resultStatEntry.getKey(), mappedStat);
					
					mappedStat.max = resultStat.max;
					mappedStat.maxCoordinate.xInt = resultStat.getMaxCoordinate().xInt;
					mappedStat.maxCoordinate.yInt = resultStat.getMaxCoordinate().yInt;
					mappedStat.maxCoordinate.zInt = resultStat.getMaxCoordinate().zInt;
					mappedStat.maxCoordinate.seriesPoint = resultStat.getMaxCoordinate().seriesPoint;
					mappedStat.min = resultStat.min;
					mappedStat.minCoordinate.xInt = resultStat.getMinCoordinate().xInt;
					mappedStat.minCoordinate.yInt = resultStat.getMinCoordinate().yInt;
					mappedStat.minCoordinate.zInt = resultStat.getMinCoordinate().zInt;
					mappedStat.minCoordinate.seriesPoint = resultStat.getMinCoordinate().seriesPoint;
				}
				else {
					// On equal maxima the coordinate nearer the origin wins, so the choice does
					// not depend on result order; e.g. max 5 at (2,0,0,0), distance 2, yields to
					// max 5 at (1,1,0,0), distance about 1.41. The minimum below uses the same
					// rule.
					if((mappedStat.max < resultStat.getMaxValue()) ||
							((mappedStat.max == resultStat.getMaxValue()) && (distanceFromCorner(resultStat.getMaxCoordinate()) < distanceFromCorner(mappedStat.maxCoordinate)))) {
						mappedStat.max = resultStat.getMaxValue();
						mappedStat.maxCoordinate.xInt = resultStat.getMaxCoordinate().xInt;
						mappedStat.maxCoordinate.yInt = resultStat.getMaxCoordinate().yInt;
						mappedStat.maxCoordinate.zInt = resultStat.getMaxCoordinate().zInt;
						mappedStat.maxCoordinate.seriesPoint = resultStat.getMaxCoordinate().seriesPoint;
					}

					if((mappedStat.min > resultStat.getMinValue()) ||
							((mappedStat.min == resultStat.getMinValue()) && (distanceFromCorner(resultStat.getMinCoordinate()) < distanceFromCorner(mappedStat.minCoordinate)))) {
						mappedStat.min = resultStat.getMinValue();
						mappedStat.minCoordinate.xInt = resultStat.getMinCoordinate().xInt;
						mappedStat.minCoordinate.yInt = resultStat.getMinCoordinate().yInt;
						mappedStat.minCoordinate.zInt = resultStat.getMinCoordinate().zInt;
						mappedStat.minCoordinate.seriesPoint = resultStat.getMinCoordinate().seriesPoint;
					}
				}
				
				// Added for new entries too, since they start with zero sums.
				mappedStat.weightedSumX += resultStat.getWeightedSumX();
				mappedStat.weightedSumY += resultStat.getWeightedSumY();
				mappedStat.weightedSumZ += resultStat.getWeightedSumZ();
				mappedStat.weightedSumT += resultStat.getWeightedSumT();
				mappedStat.sum += resultStat.getSum();
				mappedStat.comSum += resultStat.getComSum();
				mappedStat.sumSquared += resultStat.getSumSquared();
				mappedStat.count += resultStat.getCount();
			}
		}

		for(Map.Entry<Long, Analysis> entry : map.entrySet()) {
			AnalysisImpl stat = (AnalysisImpl)entry.getValue();
			
			stat.mean = stat.sum / stat.count;
			stat.stdev = Math.sqrt(((stat.count * stat.sumSquared) - MathUtilities.pow(stat.sum, 2)) / (stat.count * (stat.count - 1.0)));
			
			stat.centroidCoordinate.setValues(stat.weightedSumX / stat.comSum, stat.weightedSumY / stat.comSum, stat.weightedSumZ / stat.comSum, (int)Math.round(stat.weightedSumT / stat.comSum));
			stat.centroid = volData.getValue(stat.centroidCoordinate.xInt, stat.centroidCoordinate.yInt, stat.centroidCoordinate.zInt, stat.centroidCoordinate.seriesPoint);
			
			//set other values
			stat.setMaxCoordinate(stat.maxCoordinate);
			stat.setMinCoordinate(stat.minCoordinate);
			stat.setCentroidCoordinate(stat.centroidCoordinate);
			
			// Type 4 marks merged series results; per-timepoint volume results use 3 and slice
			// results use 2.
			stat.setType(4);
			
			// Product of the base volume's three voxel sizes.
			stat.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getYSize() * volumeManager.getBaseVolume().getZSize());
			
			stat.setDescription("Series");
			// The description is set first so getDescription yields "Series" here, making the
			// second argument passed to getLabel "ROI Series".
			stat.setDescription(labelManager.getLabel(stat.getROI(), "ROI "+stat.getDescription()));
			stat.setName(volumeManager.getName(volume));
		}
		return map;
	}
	
	/**
	 * Euclidean distance of the integer coordinate, series point included, from (0,0,0,0); used
	 * only to break ties between equal extremes.
	 */
	private double distanceFromCorner(Coordinate4D coor) {
		double disX = 0 - coor.xInt;
		double disY = 0 - coor.yInt;
		double disZ = 0 - coor.zInt;
		double disT = 0 - coor.seriesPoint;
		
		return Math.sqrt(disX*disX + disY*disY + disZ*disZ + disT*disT);
	}
	
	/**
	 * Bit 0 of index picks the upper x half, bit 1 the upper y half and bit 2 the upper z half.
	 * Odd sizes give the extra slice to the upper half, e.g. xDim 5 yields 0–1 and 2–4. An index
	 * outside 0–7 returns null.
	 */
	public ImageBounds getSectionBounds(int index) {
		ImageVolume volumeBase = volumeManager.getBaseVolume();
		int xDim = volumeBase.getXDim();
		int yDim = volumeBase.getYDim();
		int zDim = volumeBase.getZDim();
		
		ImageBounds bounds = null;
		
		if(index == 0) bounds = new ImageBounds(0, (xDim/2)-1, 0, (yDim/2)-1, 0, (zDim/2)-1);
		else if(index == 1) bounds = new ImageBounds(xDim/2, xDim-1, 0, (yDim/2)-1, 0, (zDim/2)-1);
		else if(index == 2) bounds = new ImageBounds(0, (xDim/2)-1, yDim/2, yDim-1, 0, (zDim/2)-1);
		else if(index == 3) bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1, 0, (zDim/2)-1);
		else if(index == 4) bounds = new ImageBounds(0, (xDim/2)-1, 0, (yDim/2)-1, zDim/2, zDim-1);
		else if(index == 5) bounds = new ImageBounds(xDim/2, xDim-1, 0, (yDim/2)-1, zDim/2, zDim-1);
		else if(index == 6) bounds = new ImageBounds(0, (xDim/2)-1, yDim/2, yDim-1, zDim/2, zDim-1);
		else if(index == 7) bounds = new ImageBounds(xDim/2, xDim-1, yDim/2, yDim-1, zDim/2, zDim-1);
		
		// Every section spans all series points, so the eight sections together cover the whole 4D
		// volume.
		if(bounds != null) bounds.setRangeT(0, volumeBase.getSeriesLength()-1);
		
		return bounds;
	}
	
	public boolean testProcessValidity() {
		return true;
	}
	
	/**
	 * Calculates statistics for all volumes in series
	 */
	public void calculateAllVolumesStatsAsync(final OperationListener listener) {
		// The returned list is dropped, so results reach the caller only through the listener.
		Thread workThread = new Thread(new Runnable() {
			public void run() { calculateAllVolumesStatsSync(listener); }}, "VolumeStatOp.calculateAllVolumesStatsAsync() Thread");
		workThread.start();
	}

	/**
	 * Spatial extent comes from the base volume but the timepoint count from the current volume;
	 * each process call covers one series point.
	 */
	public List<Analysis> calculateAllVolumesStatsSync(OperationListener listener) {
		List<Analysis> stats = new ArrayList<Analysis>();
		ProgressMeter pb = volumeManager.makeProgressMeter();
		pb.setDescription("Calculating Volume Stats");

		int xDim = volumeManager.getBaseVolume().getXDim();
		int yDim = volumeManager.getBaseVolume().getYDim();
		int zDim = volumeManager.getBaseVolume().getZDim();
		int tDim = volumeManager.getCurrentVolume().getSeriesLength();

		pb.start(0, 0, tDim);

		AnalysisImpl analysis;

		for(int ctr = 0; ctr < tDim; ctr++) {
			ImageBounds bounds = new ImageBounds(0, xDim-1, 0, yDim-1, 0, zDim-1);
			bounds.setRangeT(ctr, ctr);

			// Results come from a HashMap, so they are not in key order, and an ROI with no voxels
			// at this timepoint gives no entry.
			for(Analysis result : process(bounds).values()) {
			analysis = (AnalysisImpl)result;
			analysis.setType(3);
			analysis.setDescription("Volume");
			analysis.setName(volumeManager.getName(volume));
			analysis.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getYSize() * volumeManager.getBaseVolume().getZSize());

			if(listener != null) {
				// yield so events get dispatched during analysis
				listener.operationFinished(analysis, volume);
				Thread.yield();
			}

			stats.add(analysis);
			}

			pb.setValue(ctr);
		}

		// The loop's last setValue is tDim-1, so this fills the meter.
		pb.setValue(pb.getMax());

		return stats;
	}
}
