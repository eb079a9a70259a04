package edu.garsalio.ric.visualization;

import javax.vecmath.Point3d;

/**
 * Container for a picked point and its distance.
 */
public class PickData {
	/**
	 * Null until assigned; pickedPointDistance starts at 0.
	 */
	public Point3d pickedPoint;
	public double pickedPointDistance;
}
