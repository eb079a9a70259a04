package edu.garsalio.ric.roi;

import java.awt.Point;
import java.awt.geom.PathIterator;
import java.util.Vector;

/**
 * An LOI that keeps a separate point list for each orientation, as the ruler and the angle of the
 * viewers are. Changing the slice direction swaps which list supplies the drawn points.
 */
public class LOIOrthogonal extends LOIShape {

	/** Points on the axial plane. */
	private final Vector<Point> axialPoints = new Vector<Point>();
	/** Points on the coronal plane. */
	private final Vector<Point> coronalPoints = new Vector<Point>();
	/** Points on the sagittal plane. */
	private final Vector<Point> sagittalPoints = new Vector<Point>();

	public LOIOrthogonal(PathIterator it, int aSliceNum, int aColor, LOIShapeUser aUser) {
		super(it, aSliceNum, aColor, aUser);
	}

	public Vector<Point> getAxialPoints() {
		return axialPoints;
	}

	public Vector<Point> getCoronalPoints() {
		return coronalPoints;
	}

	public Vector<Point> getSagittalPoints() {
		return sagittalPoints;
	}

	/**
	 * Sets the slice direction (0 axial, 1 coronal, 2 sagittal) and replaces the drawn points with
	 * that plane's points.
	 */
	@Override
	public void setSliceDirection(int val) {
		super.setSliceDirection(val);

		Vector<Point> points = getPoints();
		points.clear();
		if (val == 0) {
			points.addAll(axialPoints);
		} else if (val == 1) {
			points.addAll(coronalPoints);
		} else if (val == 2) {
			points.addAll(sagittalPoints);
		}
	}
}
