/*
 * Holds the settings for building a surface from an image volume: threshold range, image smoothing
 * filter, surface smoothing, shrink wrap, feature angle and resolution. It also derives the values
 * the build actually uses. The constructor seeds the resolution from the volume and the smoothing
 * values from the standard defaults. The accessor methods apply the enable flags and clamps, so
 * callers get effective values.
 */
package edu.garsalio.ric.visualization.surface.building;

import edu.garsalio.ric.volume.ImageVolume;

import java.io.Serializable;

public class SurfaceBuildParameters implements Serializable {

  //build only within a user defined range
  public boolean doRange;
  // image smoothing
  public boolean doImageSmoothing;
  // surface smoothing
  public boolean doSurfaceSmoothing;

  //shrink wrap options
  public int shrinkWrapCode = -1;
  // smoothing settings
  public int smoothingKernel;
  public int surfaceSmoothingIterations;
  public float thresholdMin;
  public float thresholdMax;
  public float smoothingWidth;
  public float resX;
  public float resY;
  public float resZ;
  public float featureError;
  public float featureAngle;
  public long buildTime;
  // default filter values
  public static final int FILTER_SIZE_DEFAULT_STANDARD = 3;
  public static final float FILTER_FWHM_DEFAULT_STANDARD = 2;
  public static final float FEATURE_ANGLE_DEFAULT_STANDARD = 44;
  public static final int SMOOTH_ITERATIONS_DEFAULT = 1;

  private static final long serialVersionUID = 1;

  /**
   * Other fields keep their initial values: no range, zero thresholds, and shrinkWrapCode -1,
   * which means no shrink wrap.
   */
  public SurfaceBuildParameters(ImageVolume image) {
    doImageSmoothing = true;
    doSurfaceSmoothing = true;

    // set to default resolution
    resX = (float) image.getXSize();
    resY = (float) image.getYSize();
    resZ = (float) image.getZSize();

    // set defaults
    smoothingWidth = FILTER_FWHM_DEFAULT_STANDARD;
    smoothingKernel = FILTER_SIZE_DEFAULT_STANDARD;
    featureAngle = FEATURE_ANGLE_DEFAULT_STANDARD;
    surfaceSmoothingIterations = SMOOTH_ITERATIONS_DEFAULT;
  }

  /**
   * Clamps the angle to 0..180 degrees before converting to radians; for example, 44 gives about
   * 0.768 and 200 gives pi.
   */
  public float convertFeatureAngle() {
    return (float) (Math.max(0, Math.min(featureAngle, 180)) * (Math.PI / 180.0));
  }

  public float getFilterFWHM() {
    return smoothingWidth;
  }

  public int getFilterSize() {
    // Integer halving drops the low bit and then adds one, so 3 stays 3, 4 becomes 5 and 0 becomes
    // 1.
    return ((smoothingKernel / 2) * 2) + 1; // Odd number, avoids use of floats.
  }

  public boolean useFilter() {
    // A kernel of 0 or 1 yields size 1, which disables the filter even when smoothing is on.
    return doImageSmoothing && getFilterFWHM() > 0 && getFilterSize() >= 3;
  }

  public boolean useShrinkWrap() {
    return shrinkWrapCode != -1;
  }

  public boolean useShrinkWrap3D() {
    return useShrinkWrap() && shrinkWrapCode == 4;
  }

  /**
   * Returns 0 when surface smoothing is off, whatever count is stored.
   */
  public int getNumSmoothingIterations() {
    return doSurfaceSmoothing ? surfaceSmoothingIterations : 0;
  }
}
