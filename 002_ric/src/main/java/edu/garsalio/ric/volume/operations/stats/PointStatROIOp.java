/*
 * Computes statistics for a single point of interest in the volume given at construction, reading
 * voxel values through a new VolumeData built from the manager and volume on every call. One
 * method reads the point's value at a given timepoint and wraps it in an analysis whose extreme
 * and centroid coordinates are the point itself. Another returns only the raw value at a 4D
 * coordinate. The third walks every timepoint of the series at the point's fixed x, y, z to get
 * min, max, mean, sample standard deviation and a time-weighted centroid. The ROI supplies the
 * color range used for each result's ROI index.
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

  // Calculates statistics for single slice point
  public Analysis process(POI point, int currentTimepoint) {

    VolumeData volData = new VolumeData(volumeManager, volume);

    double value = volData.getValue(point.getX(), point.getY(), point.getZ(), currentTimepoint);
    int color = point.getColor();

    Coordinate4D coor = new Coordinate4D(point.getX(), point.getY(), point.getZ(), currentTimepoint);
    // With one sample, the same value is passed in all four constructor positions, and the max,
    // min and centroid coordinates below are all this point.
    AnalysisImpl stats = new AnalysisImpl(value, value, value, value);
    stats.setMaxCoordinate(coor);
    stats.setMinCoordinate(coor);
    stats.setCentroid(value);
    stats.setCentroidCoordinate(coor);
    stats.setType(0);
    // The ROI index is derived from the point's color together with the ROI's maximum color count.
    stats.setRoiIndex(color, roi.getMaximumColors());
    stats.setSliceDirection(-1);
    stats.setSliceNum(-1);
    stats.setUnitSize(1);
    stats.setName(volumeManager.getName(volume));

    // StringUtils.isBlank treats null, empty and whitespace-only labels alike, so any of them
    // falls back to the default description.
    String des = point.getLabel(false);
    if (StringUtils.isBlank(des)) {
      des = "ROI Point";
    }

    stats.setDescription(des);

    return stats;
  }

  // Returns the value at a single point
  public double process(Coordinate4D point, int currentTimepoint) {

    VolumeData volData = new VolumeData(volumeManager, volume);

    // Only the integer x, y, z fields of the coordinate are read; its own seriesPoint is ignored
    // in favor of currentTimepoint.
    return volData.getValue(point.xInt, point.yInt, point.zInt, currentTimepoint);
  }

  // Calculates statistics for series point
  public Analysis calculateSeriesPointROI(POI point) {

    // The series length and voxel values come from the volume given to the constructor.
    VolumeData volData = new VolumeData(volumeManager, volume);

    int numTimepoints = volume.getSeriesLength();
    int color = point.getColor();
    int xLoc = point.getX();
    int yLoc = point.getY();
    int zLoc = point.getZ();

    double currentValue;
    Coordinate4D centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    double max = 0;
    double min = 0;
    double com = 0;
    double mean = 0;

    double sum = 0;
    double sumSquared = 0;
    double weightedSumT = 0;
    double comSum = 0;
    double stdev = 0;
    double currentABS;

    boolean initialized = false;

    for (int ctrT = 0; ctrT < numTimepoints; ctrT++) {
      currentValue = volData.getValue(xLoc, yLoc, zLoc, ctrT);

      // Seeding min and max from the first sample keeps the zero defaults out of the comparison.
      // Without it, a series of 2, 5, 3 would report a min of 0.
      if (!initialized) { // marks the first time through, ensuring that
        // the
        // variable are initalized before the next step
        initialized = true;
        min = currentValue;
        max = currentValue;
        maxVoxel.xInt = xLoc;
        maxVoxel.yInt = yLoc;
        maxVoxel.zInt = zLoc;
        minVoxel.xInt = xLoc;
        minVoxel.yInt = yLoc;
        minVoxel.zInt = zLoc;
        maxVoxel.seriesPoint = ctrT;
        minVoxel.seriesPoint = ctrT;
      }


      // On the pass that seeds the values, neither branch fires. Strict comparisons keep the
      // earliest timepoint when values tie.
      if (max < currentValue) { // if statement to determine if the current
        // brightest/darkest voxel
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

      // The absolute value is the weight, so a negative voxel pulls the time centroid by its
      // magnitude instead of pushing it away.
      currentABS = Math.abs(currentValue); // compute some sums for
      // mean/stdev
      // and COM calculations
      weightedSumT += currentABS * ctrT;
      sum += currentValue;
      comSum += currentABS;
      sumSquared += MathUtilities.pow(currentValue, 2.0);
    }

    // Only the time axis moves, because x, y, z are fixed. For values 2, 0, 6 at t = 0, 1, 2:
    // weightedSumT = 12 and comSum = 8, so 1.5 rounds to timepoint 2. If every value is zero, 0/0
    // is NaN, and Math.round gives timepoint 0.
    centerOfMass.setValues(xLoc, yLoc, zLoc, (int) Math.round(weightedSumT / comSum));
    com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, centerOfMass.seriesPoint);


    // determine mean and stdev from sums
    mean = sum / numTimepoints;
    // This is the sample standard deviation sqrt((n·Σx² − (Σx)²) / (n(n−1))). For 2, 0, 6: (3·40 −
    // 64) / 6 ≈ 9.33, giving about 3.06.
    stdev = Math.sqrt((numTimepoints * sumSquared - MathUtilities.pow(sum, 2.0)) / ((double) numTimepoints * (numTimepoints - 1)));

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

    String des = point.getLabel(false);
    if (StringUtils.isBlank(des)) {
      des = "ROI Point";
    }

    stats.setDescription(des);

    return stats;
  }
}
