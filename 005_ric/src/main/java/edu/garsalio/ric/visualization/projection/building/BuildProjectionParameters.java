/*
 * A plain holder for projection build settings, filled by ProjectionBuildPanel. Its integer codes
 * run from 0 to 2, and the panel writes -1 when no option is selected.
 */
package edu.garsalio.ric.visualization.projection.building;

public class BuildProjectionParameters {
	public static final int TYPE_MAX = 0;
	public static final int TYPE_MEDIAN = 1;
	public static final int TYPE_MIN = 2;
	public static final int AXIS_OF_ROTATION_X = 0;
	public static final int AXIS_OF_ROTATION_Y = 1;
	public static final int AXIS_OF_ROTATION_Z = 2;
	public int planeOfProjection;
	public int axisOfRotation;
	public int smoothness;
	public int rankType;
	public float resX;
	public float resY;
	public float resZ;
}
