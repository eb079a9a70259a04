/*
 * Computes per-ROI intensity statistics over a box of voxels, usually one slice, where each
 * voxel's ROI membership is a long bitmask and each selected bit gets its own accumulator. process
 * walks the bounds at a single timepoint, collecting min, max, sums, squared sums and
 * absolute-value-weighted positions per bit, then derives mean, sample standard deviation,
 * centroid, label and in-plane unit area. calculateAllSliceStatsSync calls process once per slice
 * along the chosen direction, feeding each slice's map to an optional listener and a progress
 * meter, and calculateAllSliceStatsAsync runs that loop on a new thread.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SliceStatROIOp {
    private final Volume volume;
    private final VolumeManager volumeManager;
    private final LabelManager labelManager;
    private final VolumeROI roi;
    /**
     * Mask of ROI bits to measure: a voxel counts only for bits set both here and in the voxel's
     * ROI value, so zero yields an empty map.
     */
    private final long selectedROIs;

    public SliceStatROIOp(VolumeManager volumeManager, Volume volume, VolumeROI roi, long selectedROIs, LabelManager labelManager) {
	this.volumeManager = volumeManager;
	this.volume = volume;
	this.roi = roi;
	this.selectedROIs = selectedROIs;
	this.labelManager = labelManager;
    }

    public Map<Long, Analysis> process(ImageBounds bounds) {
	// The viewer's current slice direction and number are only stored on the results; the bounds
	// alone decide which voxels are read.
	return process(bounds, volumeManager.getSliceDirection(), volumeManager.getSliceNumber());
    }

    public Map<Long, Analysis> process(ImageBounds bounds, final int sliceDirection, final int sliceNum) {
	final int xMin = bounds.getMinX();
	final int xMax = bounds.getMaxX();
	final int yMin = bounds.getMinY();
	final int yMax = bounds.getMaxY();
	final int zMin = bounds.getMinZ();
	final int zMax = bounds.getMaxZ();

	// Only the bounds' minimum timepoint is read and used for every voxel and the centroid lookup.
	int currentTimepoint = bounds.getMinT();
	VolumeData volData = new VolumeData(volumeManager, volume);
	boolean dynamicROI = roi.getSeriesLength() > 1;

	// ROI indices use a row length of XDim+1 and a plane size of (XDim+1)*(YDim+1); with
	// XDim=YDim=4, voxel (2,1,3) maps to 2+5+75=82.
	int xDimROI = volumeManager.getBaseVolume().getXDim() + 1;
	int yDimROI = volumeManager.getBaseVolume().getYDim() + 1;

	double current;
	int ctrZ, ctrY, ctrX;
	long roiIndex;
	long bit = 0;
	int offsetROIZ, offsetROIY;

	AnalysisImpl stat;
	Map<Long, Analysis> map = new HashMap<Long, Analysis>();

	for (ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
	    offsetROIZ = xDimROI * yDimROI * ctrZ;

	    for (ctrY = yMin; ctrY <= yMax; ctrY++) {
		offsetROIY = xDimROI * ctrY;

		for (ctrX = xMin; ctrX <= xMax; ctrX++) {

		    if (dynamicROI) {
			roiIndex = roi.get(ctrX + offsetROIY + offsetROIZ, currentTimepoint);
		    } else {
			roiIndex = roi.getCurrent(ctrX + offsetROIY + offsetROIZ);
		    }

		    // Skips voxels with no selected bit, then strips unselected bits so the loop below
		    // sees only selected ones.
		    if ((roiIndex & selectedROIs) != 0) {
			roiIndex &= selectedROIs;
			current = volData.getValue(ctrX, ctrY, ctrZ, currentTimepoint);
			bit = 0;

			// visit each selected ROI bit set at this voxel
			while (true) {
			    bit = Long.lowestOneBit(roiIndex);
			    if (bit == 0) {
				break;
			    }
			    stat = (AnalysisImpl) map.get(bit);

			    if (stat == null) {
				stat = new AnalysisImpl();
				stat.roiIndex = BitUtilities.findHighestOneBitIndex(bit);
				stat.centroidCoordinate = new Coordinate4D(0.0, 0.0, 0.0, 0);
				stat.maxCoordinate = new Coordinate4D(0.0, 0.0, 0.0, 0);
				stat.minCoordinate = new Coordinate4D(0.0, 0.0, 0.0, 0);
				stat.maxCoordinate.seriesPoint = currentTimepoint;
				stat.minCoordinate.seriesPoint = currentTimepoint;
				map.put(bit, stat);

				// The first voxel of a bit seeds min and max with a real value, so the comparisons
				// below never start from zero.
				stat.min = current;
				stat.max = current;
				stat.maxCoordinate.xInt = stat.minCoordinate.xInt = ctrX;
				stat.maxCoordinate.yInt = stat.minCoordinate.yInt = ctrY;
				stat.maxCoordinate.zInt = stat.minCoordinate.zInt = ctrZ;
			    }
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

			    // Centroid weights use absolute intensity so negative voxels still pull the
			    // centroid instead of cancelling; zero-valued voxels add no weight.
			    double currentABS = Math.abs(current);

			    stat.weightedSumX += currentABS * ctrX;
			    stat.weightedSumY += currentABS * ctrY;
			    stat.weightedSumZ += currentABS * ctrZ;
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

	for (Analysis stat2 : map.values()) {

	    AnalysisImpl stat_1 = (AnalysisImpl) stat2;
	    ((AnalysisImpl) stat_1).setMaxCoordinate(((AnalysisImpl) stat_1).maxCoordinate);
	    ((AnalysisImpl) stat_1).setMinCoordinate(((AnalysisImpl) stat_1).minCoordinate);

	    // count is at least one because entries are created only when a voxel is visited.
	    stat_1.mean = stat_1.sum / stat_1.count;
	    // Sample deviation from running sums, sqrt((n*Σx² − (Σx)²)/(n(n−1))); values 2 and 4 give
	    // (2*20 − 36)/2 = 2, so about 1.414, while a one-voxel ROI gives 0/0, which is NaN.
	    stat_1.stdev = Math.sqrt((stat_1.count * stat_1.sumSquared - MathUtilities.pow(stat_1.sum, 2)) / (stat_1.count * (stat_1.count - 1.0)));

	    // Centroid is each weighted sum divided by the total absolute intensity, tagged with the
	    // timepoint that was read.
	    stat_1.centroidCoordinate.setValues(stat_1.weightedSumX / stat_1.comSum, stat_1.weightedSumY / stat_1.comSum, stat_1.weightedSumZ / stat_1.comSum, currentTimepoint);
	    stat_1.centroid = volData.getValue(stat_1.centroidCoordinate.xInt, stat_1.centroidCoordinate.yInt, stat_1.centroidCoordinate.zInt, currentTimepoint);
	    stat_1.setCentroidCoordinate(stat_1.centroidCoordinate);

	    stat_1.setType(2);
	    // "Slice" is set first so the fallback label passed to getLabel becomes "ROI Slice".
	    stat_1.setDescription("Slice");

	    stat_1.setDescription(labelManager.getLabel(stat_1.getROI(), "ROI " + ((AnalysisImpl) stat_1).getDescription()));
	    ((AnalysisImpl) stat_1).setName(volumeManager.getName(volume));
	    stat_1.setSliceDirection(sliceDirection);
	    stat_1.setSliceNum(sliceNum);

	    // Unit size is the voxel area in the slice plane: direction 0 multiplies x and y sizes, 1
	    // x and z, 2 y and z; any other direction leaves it unset.
	    if (sliceDirection == 0) {
		stat_1.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getYSize());
	    } else if (sliceDirection == 1) {
		stat_1.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getZSize());
	    } else if (sliceDirection == 2) {
		stat_1.setUnitSize(volumeManager.getBaseVolume().getYSize() * volumeManager.getBaseVolume().getZSize());
	    }

	}

	return map;
    }

    public void calculateAllSliceStatsAsync(int sliceDirection, OperationListener listener) {
	final int calcDirection = sliceDirection;
	final OperationListener theListener = listener;
	// Each call starts its own thread and drops the returned list, so the listener is the only way
	// results arrive.
	Thread workThread = new Thread() {
	    public void run() {
		calculateAllSliceStatsSync(calcDirection, theListener);
	    }
	};
	workThread.start();
    }

    public List<Analysis> calculateAllSliceStatsSync(int sliceDirection, OperationListener listener) {
	List<Analysis> stats = new ArrayList<Analysis>();
	Map<Long, Analysis> analysisMap;
	ImageBounds bounds;
	int xDimViewer = volumeManager.getBaseVolume().getXDim();
	int yDimViewer = volumeManager.getBaseVolume().getYDim();
	int zDimViewer = volumeManager.getBaseVolume().getZDim();

	ProgressMeter pb = volumeManager.makeProgressMeter();
	pb.setDescription("Calculating Slice Stats");

	// Direction 0 steps through z planes with full x and y extent, 1 through y rows with full x
	// and z, and 2 through x columns with full y and z.
	if (sliceDirection == 0) {
	    pb.start(0, 0, zDimViewer);

	    for (int ctr = 0; ctr < zDimViewer; ctr++) {
		bounds = new ImageBounds(0, xDimViewer - 1, 0, yDimViewer - 1, ctr, ctr);
		analysisMap = process(bounds, sliceDirection, ctr);

		for (Analysis stat : analysisMap.values()) {
		    stats.add(stat);
		}
		// The listener receives each slice's map as soon as it is computed, and the yield lets
		// other threads act on it before the next slice.
		if (listener != null) {
		    listener.operationFinished(analysisMap, volume);
		    Thread.yield();
		}

		pb.setValue(ctr);
	    }
	    // Progress is set to the slice index after each slice and forced to the maximum at the
	    // end.
	    pb.setValue(pb.getMax());
	} else if (sliceDirection == 1) {
	    pb.start(0, 0, yDimViewer);

	    for (int ctr = 0; ctr < yDimViewer; ctr++) {
		bounds = new ImageBounds(0, xDimViewer - 1, ctr, ctr, 0, zDimViewer - 1);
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
		bounds = new ImageBounds(ctr, ctr, 0, yDimViewer - 1, 0, zDimViewer - 1);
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

	// For a direction other than 0, 1 or 2 the meter is never started and the list is returned
	// empty.
	return stats;
    }
}
