/*
 * Builds statistics for a single-point region of interest from one voxel of a volume. The POI form
 * of process reads the voxel at the timepoint being viewed and wraps that value as a one-sample
 * result, while the Coordinate4D form returns only the raw value. calculateSeriesPointROI reads
 * the same voxel at every timepoint to get mean, min, max, standard deviation and a time-weighted
 * centroid. Each call builds its own VolumeData from the manager and volume given at construction,
 * so calls share nothing but those references and the ROI.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.VolumeROI;

import org.apache.commons.lang3.StringUtils;

public class PointStatROIOp {

    private final Volume volume;
    private final VolumeManager volumeManager;
    private final VolumeROI roi;

    public PointStatROIOp(VolumeManager volumeManager, Volume volume, VolumeROI roi) {
        this.volumeManager = volumeManager;
        this.volume = volume;
        this.roi = roi;
    }

    public Analysis process(POI point, int currentTimepoint) {
        VolumeData volData = new VolumeData(volumeManager, volume);

        //Always use value from the current timepoint being viewed
        double value = volData.getValue(point.getX(), point.getY(), point.getZ(), currentTimepoint);
        int color = point.getColor();
        Coordinate4D coor = new Coordinate4D(point.getX(), point.getY(), point.getZ(), currentTimepoint);

        // With one sample, mean, min, max and sum all equal the voxel value, deviation is 0.0 and
        // the count is 1.
        AnalysisImpl stats = new AnalysisImpl(value, value, value, value, 0.0, 1);

        stats.setMaxCoordinate(coor);
        stats.setMinCoordinate(coor);
        stats.setCentroid(value);
        stats.setCentroidCoordinate(coor);
        stats.setType(0);
        stats.setRoiIndex(color, roi.getMaximumColors());
        stats.setSliceDirection(-1);
        stats.setSliceNum(-1);
        stats.setUnitSize(1.0);
        stats.setName(volumeManager.getName(volume));
        // Region size is the physical volume of one voxel, taken from the base volume's voxel
        // dimensions rather than from this volume.
        stats.setRegionSize(volumeManager.getBaseVolume().getVoxelDimensions().getVolume());

        // StringUtils.isBlank treats null, empty and whitespace-only labels alike, so each of them
        // falls back to the default description.
        String des = point.getLabel(false);
        if (StringUtils.isBlank(des)) {
            des = "ROI Point";
        }
        stats.setDescription(des);

        return stats;
    }

    public double process(Coordinate4D point, int currentTimepoint) {
        VolumeData volData = new VolumeData(volumeManager, volume);

        //Always use value from the current timepoint being viewed
        return volData.getValue(point.xInt, point.yInt, point.zInt, currentTimepoint);
    }

    /**
     * Computes statistics for one voxel across every timepoint of the volume's series.
     */
    public Analysis calculateSeriesPointROI(POI point) {
        VolumeData volData = new VolumeData(volumeManager, volume);

        int numTimepoints = volume.getSeriesLength();

        int color = point.getColor();
        int xLoc = point.getX();
        int yLoc = point.getY();
        int zLoc = point.getZ();
        int ctrT;
        Coordinate4D centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);
        Coordinate4D maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
        Coordinate4D minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
        // Running totals over the time series; weightedSumT and comSum build the time centroid,
        // while sum and sumSquared build the mean and deviation.
        double max = 0, min = 0, currentValue, currentABS, stdev = 0, com = 0, mean = 0, sum = 0, sumSquared = 0, weightedSumT = 0, comSum = 0;

        boolean initialized = false;
        for (ctrT = 0; ctrT < numTimepoints; ctrT++) {
            currentValue = volData.getValue(xLoc, yLoc, zLoc, ctrT);

            // Seeding min and max from the first timepoint keeps the comparisons from starting at
            // 0, which would report a minimum of 0 for an all-positive series.
            if (!initialized) {
                initialized = true;
                max = currentValue;
                min = currentValue;

                maxVoxel.xInt = xLoc;
                maxVoxel.yInt = yLoc;
                maxVoxel.zInt = zLoc;

                minVoxel.xInt = xLoc;
                minVoxel.yInt = yLoc;
                minVoxel.zInt = zLoc;

                maxVoxel.seriesPoint = ctrT;
                minVoxel.seriesPoint = ctrT;
            }

            // Strict comparisons mean ties keep the earliest timepoint, and on the seeding pass
            // neither branch changes anything.
            if (max < currentValue) {
                max = currentValue;
                maxVoxel.xInt = xLoc;
                maxVoxel.yInt = yLoc;
                maxVoxel.zInt = zLoc;
                maxVoxel.seriesPoint = ctrT;
            } else if (min > currentValue) {
                min = currentValue;
                minVoxel.xInt = xLoc;
                minVoxel.yInt = yLoc;
                minVoxel.zInt = zLoc;
                minVoxel.seriesPoint = ctrT;
            }

            // Absolute values weight the centroid, so negative intensities still pull it; for
            // values 2 and 4 at timepoints 0 and 1, weightedSumT is 4, comSum is 6 and the
            // centroid rounds 0.667 to timepoint 1.
            currentABS = Math.abs(currentValue);
            weightedSumT += currentABS * ctrT;
            sum += currentValue;
            comSum += currentABS;
            sumSquared += MathUtilities.pow(currentValue, 2);
        }

        //Round to the nearest int, as it corresponds to a volume number in this situation
        centerOfMass.setValues(xLoc, yLoc, zLoc, (int) Math.round(weightedSumT / comSum));
        // The centroid value is read again from the volume at the rounded timepoint, not averaged
        // from the samples.
        com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, centerOfMass.seriesPoint);
        mean = sum / numTimepoints;
        // Sample deviation from the one-pass form (n·Σx² − (Σx)²) / (n(n−1)); for values 2 and 4,
        // n is 2, the sum is 6 and Σx² is 20, giving (40 − 36) / 2 = 2 and a deviation of about
        // 1.414.
        stdev = Math.sqrt(((numTimepoints * sumSquared) - MathUtilities.pow(sum, 2)) / ((double) numTimepoints * (numTimepoints - 1)));

        // The count passed here is the number of timepoints read, not a voxel count.
        AnalysisImpl stats = new AnalysisImpl(mean, min, max, sum, stdev, numTimepoints);
        stats.setMaxCoordinate(maxVoxel);
        stats.setMinCoordinate(minVoxel);
        stats.setCentroid(com);
        stats.setCentroidCoordinate(centerOfMass);
        stats.setType(4);
        stats.setRoiIndex(color, roi.getMaximumColors());
        stats.setSliceDirection(-1);
        stats.setSliceNum(-1);
        stats.setUnitSize(1);
        stats.setName(volumeManager.getName(volume));
        stats.setRegionSize(volumeManager.getBaseVolume().getVoxelDimensions().getVolume());

        String des = point.getLabel(false);
        if (StringUtils.isBlank(des)) {
            des = "ROI Point";
        }
        stats.setDescription(des);

        return stats;
    }

}
