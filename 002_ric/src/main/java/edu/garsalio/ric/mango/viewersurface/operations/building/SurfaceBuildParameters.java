/*
 * Holds the settings for building a surface from an image volume: sizes along each axis,
 * threshold, image smoothing filter, surface smoothing and feature angle. The constructor takes
 * the three sizes from the volume and fills in the default filter width, kernel size, feature
 * angle and iteration count. Image and surface smoothing start enabled; the other flags start
 * false and threshold, feature error and build time start at zero. Some getters derive
 * ready-to-use values from the raw settings rather than returning them as stored.
 */
package edu.garsalio.ric.mango.viewersurface.operations.building;

import edu.garsalio.ric.volume.ImageVolume;

import java.io.Serializable;

public class SurfaceBuildParameters implements Serializable {

    private boolean useImageSmoothing = true;
    private boolean useNegative;
    private boolean usePercentMax;
    private boolean useShrinkWrap;
    private boolean useSurfaceSmoothing = true;
    private float featureAngle;
    private float featureError;
    private float resX;
    private float resY;
    private float resZ;
    private float smoothingWidth;
    private float threshold;
    private int smoothingKernel;
    private int surfaceSmoothingIterations;

    /**
     * Not set by the constructor; it stays 0 until setBuildTime is called.
     */
    private long buildTime;

    private static final long serialVersionUID = 1L;

    public static final float FEATURE_ANGLE_DEFAULT_STANDARD = 44.0f;

    public static final float FILTER_FWHM_DEFAULT_STANDARD = 2.0f;
    public static final int FILTER_SIZE_DEFAULT_STANDARD = 3;
    public static final int SMOOTH_ITERATIONS_DEFAULT = 1;

    public SurfaceBuildParameters(ImageVolume volume) {
        // The volume's sizes are cast to float and can later be overridden through the setters.
        resX = (float) volume.getXSize();
        resY = (float) volume.getYSize();
        resZ = (float) volume.getZSize();

        smoothingWidth = FILTER_FWHM_DEFAULT_STANDARD;
        smoothingKernel = FILTER_SIZE_DEFAULT_STANDARD;
        featureAngle = FEATURE_ANGLE_DEFAULT_STANDARD;
        surfaceSmoothingIterations = SMOOTH_ITERATIONS_DEFAULT;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public float getFeatureAngle() {
        return featureAngle;
    }

    public float getFeatureError() {
        return featureError;
    }

    public float getFilterFWHM() {
        return smoothingWidth;
    }

    // forces an odd kernel size
    public int getFilterSize() {
        // Examples: a stored kernel of 4 gives 5, 5 stays 5, and 0 gives 1.
        return ((smoothingKernel / 2) * 2) + 1;
    }

    public int getNumSmoothingIterations() {
        // With surface smoothing off this reports zero iterations even though a count is stored;
        // getSurfaceSmoothingIterations returns the stored count regardless.
        return useSurfaceSmoothing ? surfaceSmoothingIterations : 0;
    }

    public float getResX() {
        return resX;
    }

    public float getResY() {
        return resY;
    }

    public float getResZ() {
        return resZ;
    }

    public int getSmoothingKernel() {
        return smoothingKernel;
    }

    /**
     * Reads the same field as getFilterFWHM.
     */
    public float getSmoothingWidth() {
        return smoothingWidth;
    }

    public int getSurfaceSmoothingIterations() {
        return surfaceSmoothingIterations;
    }

    public float getThreshold() {
        return threshold;
    }

    public boolean isUseImageSmoothing() {
        return useImageSmoothing;
    }

    public boolean isUseNegative() {
        return useNegative;
    }

    public boolean isUseShrinkWrap() {
        return useShrinkWrap;
    }

    public boolean isUseSurfaceSmoothing() {
        return useSurfaceSmoothing;
    }

    public void setBuildTime(long buildTime) {
        this.buildTime = buildTime;
    }

    public void setFeatureAngle(float featureAngle) {
        this.featureAngle = featureAngle;
    }

    public void setFeatureError(float featureError) {
        this.featureError = featureError;
    }

    public void setResX(float resX) {
        this.resX = resX;
    }

    public void setResY(float resY) {
        this.resY = resY;
    }

    public void setResZ(float resZ) {
        this.resZ = resZ;
    }

    public void setSmoothingKernel(int smoothingKernel) {
        this.smoothingKernel = smoothingKernel;
    }

    public void setSmoothingWidth(float smoothingWidth) {
        this.smoothingWidth = smoothingWidth;
    }

    public void setSurfaceSmoothingIterations(int surfaceSmoothingIterations) {
        this.surfaceSmoothingIterations = surfaceSmoothingIterations;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setUseImageSmoothing(boolean useImageSmoothing) {
        this.useImageSmoothing = useImageSmoothing;
    }

    public void setUseNegative(boolean useNegative) {
        this.useNegative = useNegative;
    }

    public void setUseShrinkWrap(boolean useShrinkWrap) {
        this.useShrinkWrap = useShrinkWrap;
    }

    public void setUseSurfaceSmoothing(boolean useSurfaceSmoothing) {
        this.useSurfaceSmoothing = useSurfaceSmoothing;
    }

    protected float convertFeatureAngle() {
        // Clamps the angle to 0-180 degrees, then converts to radians: 44 gives about 0.768, and
        // 200 is treated as 180, giving pi.
        return (float) (Math.max(0.0f, Math.min(featureAngle, 180.0f)) * (Math.PI / 180.0f));
    }

    protected boolean useFilter() {
        // Filtering needs smoothing enabled, a positive width and an odd kernel of at least 3; a
        // stored kernel of 2 passes because getFilterSize turns it into 3, while 1 fails.
        return useImageSmoothing && getFilterFWHM() > 0.0f && getFilterSize() >= FILTER_SIZE_DEFAULT_STANDARD;
    }

    public boolean isUsePercentMax() {
        return usePercentMax;
    }

    public void setUsePercentMax(boolean usePercentMax) {
        this.usePercentMax = usePercentMax;
    }
}
