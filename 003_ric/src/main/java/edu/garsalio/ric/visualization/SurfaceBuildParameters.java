/*
 * Bundles the settings for building a surface from an image volume as public fields. The
 * constructor takes the resolution from the volume, fills in the standard filter and angle
 * defaults, and turns on both smoothing steps. The brain defaults are only constants here, and
 * this class does not apply them.
 */
package edu.garsalio.ric.visualization;

import edu.garsalio.ric.volume.ImageVolume;

import java.io.Serializable;

public class SurfaceBuildParameters implements Serializable {
	public boolean doRange;
	public boolean doImageSmoothing;
	public boolean doSurfaceSmoothing;
	/**
	 * Starts at -1, while doRange, the thresholds and featureError keep Java's defaults of false
	 * and zero until a caller sets them.
	 */
	public int shrinkWrapCode = -1;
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
	public float creaseAngle;

	/* brain defaults */
	public static final float FEATURE_ANGLE_DEFAULT_BRAIN = 120.0f;
	public static final int FILTER_SIZE_DEFAULT_BRAIN = 3;
	public static final float FILTER_FWHM_DEFAULT_BRAIN = 2.0f;
	public static final float CREASE_ANGLE_DEFAULT_BRAIN = 90.0f;

	/* standard defaults */
	public static final float FEATURE_ANGLE_DEFAULT_STANDARD = 44.0f;
	public static final int FILTER_SIZE_DEFAULT_STANDARD = 3;
	public static final float FILTER_FWHM_DEFAULT_STANDARD = 2.5f;
	public static final float CREASE_ANGLE_DEFAULT_STANDARD = 44.0f;

	public static final int SMOOTH_ITERATIONS_DEFAULT = 3;

	/**
	 * Fixed so that serialized instances stay readable after field changes that serialization
	 * treats as compatible.
	 */
	private static final long serialVersionUID = 1L;
	
    public SurfaceBuildParameters(ImageVolume volume) {
    	/* smoothing is on by default */
    	doImageSmoothing = true;
    	doSurfaceSmoothing = true;

		/* set resolution */
		resX = (float) volume.getXSize();
		resY = (float) volume.getYSize();
		resZ = (float) volume.getZSize();

		/* start with the standard defaults */
		smoothingWidth = FILTER_FWHM_DEFAULT_STANDARD;
		smoothingKernel = FILTER_SIZE_DEFAULT_STANDARD;
		featureAngle = FEATURE_ANGLE_DEFAULT_STANDARD;
		creaseAngle = CREASE_ANGLE_DEFAULT_STANDARD;
		surfaceSmoothingIterations = SMOOTH_ITERATIONS_DEFAULT;
    }
}
