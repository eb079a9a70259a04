/*
 * Computes statistics over the whole base volume and series as an Operation split into eight
 * spatial sections. getSectionBounds maps indices 0 to 7 to the octants of the base volume, each
 * spanning every timepoint. process scans one box and returns a partial result holding raw sums,
 * with its standard deviation left at 0. accumulate adds those sums to get the final mean, sample
 * standard deviation and absolute-value-weighted centroid, and it picks the extremes across
 * sections. accumulate casts every partial to AnalysisImpl and relies on the sums that process
 * stores, so its input is expected to come from process.
 */
package edu.garsalio.ric.volume.operations.stats;

import edu.garsalio.ric.mango.viewerslice.VolumeManager;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Analysis;
import edu.garsalio.ric.volume.Coordinate4D;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.ImageVolume;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.Operation;

import java.util.List;

public class SeriesStatOp implements Operation<Analysis> {

  private final VolumeManager volumeManager;
  private final Volume volume;

  public SeriesStatOp(VolumeManager volumeManager, Volume volume) {
    this.volumeManager = volumeManager;
    this.volume = volume;
  }

  @Override
  public Analysis process(ImageBounds bounds) {

    int xMin = bounds.getMinX();
    int xMax = bounds.getMaxX();
    int yMin = bounds.getMinY();
    int yMax = bounds.getMaxY();
    int zMin = bounds.getMinZ();
    int zMax = bounds.getMaxZ();
    int tMin = bounds.getMinT();
    int tMax = bounds.getMaxT();

    VolumeData volData = new VolumeData(volumeManager, volume);

    Coordinate4D centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    double max = 0;
    double min = 0;
    double com = 0;
    double mean = 0;

    double size = 0;
    double sum = 0;
    double sumSquared = 0;
    double weightedSumX = 0;
    double weightedSumY = 0;
    double weightedSumZ = 0;
    double weightedSumT = 0;
    double currentABS;
    double current;
    boolean notInitialized = true;
    double comSum = 0;

    // All four bounds are inclusive at both ends. An octant whose max is below its min, such as 0
    // to −1, runs no iterations.
    for (int ctrT = tMin; ctrT <= tMax; ctrT++) {
      for (int ctrZ = zMin; ctrZ <= zMax; ctrZ++) {
        for (int ctrY = yMin; ctrY <= yMax; ctrY++) {
          for (int ctrX = xMin; ctrX <= xMax; ctrX++) {
            current = volData.getValue(ctrX, ctrY, ctrZ, ctrT);

            // The first voxel scanned seeds min and max, so the zero defaults never win a
            // comparison.
            if (notInitialized) {
              min = current;
              max = current;
              minVoxel.xInt = ctrX;
              maxVoxel.xInt = ctrX;
              minVoxel.yInt = ctrY;
              maxVoxel.yInt = ctrY;
              minVoxel.zInt = ctrZ;
              maxVoxel.zInt = ctrZ;
              minVoxel.seriesPoint = ctrT;
              maxVoxel.seriesPoint = ctrT;
              notInitialized = false;
            }

            // Strict comparisons keep the voxel found first in t, z, y, x scan order when values
            // tie.
            if (max < current) {
              max = current;
              maxVoxel.xInt = ctrX;
              maxVoxel.yInt = ctrY;
              maxVoxel.zInt = ctrZ;
              maxVoxel.seriesPoint = ctrT;
            } else if (min > current) {
              min = current;
              minVoxel.xInt = ctrX;
              minVoxel.yInt = ctrY;
              minVoxel.zInt = ctrZ;
              minVoxel.seriesPoint = ctrT;
            }

            // Absolute values weight the centroid sums, so negative voxels count by magnitude.
            currentABS = Math.abs(current);
            weightedSumX += currentABS * ctrX;
            weightedSumY += currentABS * ctrY;
            weightedSumZ += currentABS * ctrZ;
            weightedSumT += currentABS * ctrT;
            sum += current;
            comSum += currentABS;
            sumSquared += MathUtilities.pow(current, 2.0);
            size++;
          }
        }
      }
    }

    // For an empty section, size is 0 and this is 0/0 = NaN. That section's count is 0, which is
    // the case accumulate skips.
    mean = sum / size;
    centerOfMass.setValues(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum, (int) Math.round(weightedSumT / comSum));
    com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, centerOfMass.seriesPoint);

    // The standard deviation is left at 0 because a per-section deviation can't be merged.
    // Instead, the raw sums set below let accumulate compute it over all voxels.
    AnalysisImpl analysis = new AnalysisImpl(mean, min, max, sum, 0, (int) size);
    analysis.setMaxCoordinate(maxVoxel);
    analysis.setMinCoordinate(minVoxel);
    analysis.setCentroid(com);
    analysis.setCentroidCoordinate(centerOfMass);
    analysis.setSumSquared(sumSquared);
    analysis.setWeightedSumX(weightedSumX);
    analysis.setWeightedSumY(weightedSumY);
    analysis.setWeightedSumZ(weightedSumZ);
    analysis.setWeightedSumT(weightedSumT);
    analysis.setComSum(comSum);

    return analysis;
  }

  @Override
  public Analysis accumulate(List<Analysis> results) {

    VolumeData volData = new VolumeData(volumeManager, volume);

    Coordinate4D centerOfMass = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D maxVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    Coordinate4D minVoxel = new Coordinate4D(0.0, 0.0, 0.0, 0);
    double max = 0;
    double min = 0;
    double com = 0;
    double mean = 0;
    double size = 0;
    double stdev = 0;
    double sum = 0;
    double sumSquared = 0;
    double weightedSumX = 0;
    double weightedSumY = 0;
    double weightedSumZ = 0;
    double weightedSumT = 0;
    boolean notInitialized = true;
    double comSum = 0;

    for (Analysis analysis : results) {
      AnalysisImpl ai = (AnalysisImpl) analysis;
      // Empty sections carry no seeded min or max. For example, with xDim = 1, section 0 has the x
      // range 0 to −1 and yields count 0.
      if (ai.getCount() == 0) {
        continue;
      }

      if (notInitialized) {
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
        // Since && binds tighter than ||, this reads as: larger max, or equal max nearer the
        // origin. Ties therefore go to the coordinate closest to (0, 0, 0, 0) when distances
        // differ, whatever the order of the results.
        if (max < ai.getMaxValue() || max == ai.getMaxValue() && distanceFromCorner(ai.getMaxCoordinate()) < distanceFromCorner(maxVoxel)) {
          max = ai.getMaxValue();
          maxVoxel.xInt = ai.getMaxCoordinate().xInt;
          maxVoxel.yInt = ai.getMaxCoordinate().yInt;
          maxVoxel.zInt = ai.getMaxCoordinate().zInt;
          maxVoxel.seriesPoint = ai.getMaxCoordinate().seriesPoint;
        }

        // The same tie rule is applied to the minimum, comparing against the current minVoxel.
        if (min > ai.getMinValue() || min == ai.getMinValue() && distanceFromCorner(ai.getMinCoordinate()) < distanceFromCorner(minVoxel)) {
          min = ai.getMinValue();
          minVoxel.xInt = ai.getMinCoordinate().xInt;
          minVoxel.yInt = ai.getMinCoordinate().yInt;
          minVoxel.zInt = ai.getMinCoordinate().zInt;
          minVoxel.seriesPoint = ai.getMinCoordinate().seriesPoint;
        }
      }

      weightedSumX += ai.getWeightedSumX();
      weightedSumY += ai.getWeightedSumY();
      weightedSumZ += ai.getWeightedSumZ();
      weightedSumT += ai.getWeightedSumT();
      sum += ai.getSum();
      comSum += ai.getComSum();
      sumSquared += ai.getSumSquared();
      size += ai.getCount();
    }

    mean = sum / size;
    // The sample standard deviation over every voxel comes from the merged sums, using the same
    // n·Σx² − (Σx)² form as in the point statistics.
    stdev = Math.sqrt((size * sumSquared - MathUtilities.pow(sum, 2.0)) / (size * (size - 1)));
    // The spatial centroid is passed as fractional averages. The time centroid is rounded to a
    // whole timepoint before the value there is read back.
    centerOfMass.setValues(weightedSumX / comSum, weightedSumY / comSum, weightedSumZ / comSum, (int) Math.round(weightedSumT / comSum));
    com = volData.getValue(centerOfMass.xInt, centerOfMass.yInt, centerOfMass.zInt, centerOfMass.seriesPoint);

    AnalysisImpl stats = new AnalysisImpl(mean, min, max, sum, stdev, (int) size);
    stats.setMaxCoordinate(maxVoxel);
    stats.setMinCoordinate(minVoxel);
    stats.setCentroid(com);
    stats.setCentroidCoordinate(centerOfMass);
    stats.setType(4);
    // Unit size is the product of the base volume's three voxel sizes.
    stats.setUnitSize(volumeManager.getBaseVolume().getXSize() * volumeManager.getBaseVolume().getYSize() * volumeManager.getBaseVolume().getZSize());
    stats.setDescription("Series");
    stats.setName(volumeManager.getName(volume));

    return stats;
  }

  /**
   * Gives the Euclidean distance in index space from the origin over x, y, z and series point. It
   * is used only to break ties between equal extremes.
   */
  private double distanceFromCorner(Coordinate4D coor) {
    double disX = 0 - coor.xInt;
    double disY = 0 - coor.yInt;
    double disZ = 0 - coor.zInt;
    double disT = 0 - coor.seriesPoint;
    return Math.sqrt(disX * disX + disY * disY + disZ * disZ + disT * disT);
  }

  @Override
  public ImageBounds getSectionBounds(int index) {
    ImageBounds bounds = null;
    ImageVolume volumeBase = volumeManager.getBaseVolume();
    int xDim = volumeBase.getXDim();
    int yDim = volumeBase.getYDim();
    int zDim = volumeBase.getZDim();

    if (index == 0) {
      bounds = new ImageBounds(0, xDim / 2 - 1, 0, yDim / 2 - 1, 0, zDim / 2 - 1);
    } else if (index == 1) {
      bounds = new ImageBounds(xDim / 2, xDim - 1, 0, yDim / 2 - 1, 0, zDim / 2 - 1);
    } else if (index == 2) {
      bounds = new ImageBounds(0, xDim / 2 - 1, yDim / 2, yDim - 1, 0, zDim / 2 - 1);
    } else if (index == 3) {
      bounds = new ImageBounds(xDim / 2, xDim - 1, yDim / 2, yDim - 1, 0, zDim / 2 - 1);
    } else if (index == 4) {
      bounds = new ImageBounds(0, xDim / 2 - 1, 0, yDim / 2 - 1, zDim / 2, zDim - 1);
    } else if (index == 5) {
      bounds = new ImageBounds(xDim / 2, xDim - 1, 0, yDim / 2 - 1, zDim / 2, zDim - 1);
    } else if (index == 6) {
      bounds = new ImageBounds(0, xDim / 2 - 1, yDim / 2, yDim - 1, zDim / 2, zDim - 1);
    } else if (index == 7) {
      bounds = new ImageBounds(xDim / 2, xDim - 1, yDim / 2, yDim - 1, zDim / 2, zDim - 1);
    }

    if (bounds != null) {
      // Every section covers the full series, from timepoint 0 to seriesLength − 1.
      bounds.setRangeT(0, volumeBase.getSeriesLength() - 1);
    }

    return bounds;
  }

  @Override
  public boolean testProcessValidity() {
    return true;
  }
}
