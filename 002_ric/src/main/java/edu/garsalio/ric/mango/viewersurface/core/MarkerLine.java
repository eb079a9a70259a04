package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.lines.display.LOIShape;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;

import javax.vecmath.Point3d;

import org.apache.commons.lang3.StringUtils;

/**
 * A line made of pairs of points, each pair forming one segment.
 */
public final class MarkerLine implements PickableSurface, Shape
{

	/**
	 * points holds segments as pairs: indices 2k and 2k+1 form segment k, so the length is
	 * expected to be even.
	 */
	private Coordinate pickedImageCoordinate;

	private LOIShape syncObj;

	private Marker cutPlanePoint;

	private Point3d pickedSurfaceCoordinate;

	private Point3d[] points;

	/**
	 * Whether the cut plane of this line is visible.
	 */
	private boolean cutPlaneVisible;

	private boolean visible;

	private double pickDistance;

	private float[] color;

	private int number;

	private final SurfaceViewer render;

	/**
	 * Tolerance for containsPoint, e.g. scale 1.0 gives 1.75 / 10 = 0.175.
	 */
	private final double epsilon;

	public static final double NEAREST_SEARCH_MIN_MULTIPLIER = 20.0;

	public static final int NEAREST_SEARCH_MIN = 2;

	public static final int NEAREST_SEARCH_STEP = 50;

	public MarkerLine(SurfaceViewer render, Point3d[] points, int number, Color color)
	{
		this.render = render;
		this.number = number;
		this.points = points;
		pickedSurfaceCoordinate = new Point3d();
		pickedImageCoordinate = new Coordinate();
		setVisible(true);
		setColor(color);
		this.epsilon = render.getScaleFactor() * Marker.RADIUS / 10;
	}

	/**
	 * Appends a segment from startPoint to endPoint.
	 *
	 * @param startPoint
	 * @param endPoint
	 */
	public void addLineSegment(Point3d startPoint, Point3d endPoint)
	{
		// Builds an array two longer, e.g. 4 points become 6, with the new segment last. The given
		// points are stored without copying.
		Point3d[] points = getPoints(),
				pointsNew = new Point3d[points.length + 2];
		int ctr;
		for (ctr = 0; ctr < points.length; ctr++)
			pointsNew[ctr] = points[ctr];
		pointsNew[ctr++] = startPoint;
		pointsNew[ctr] = endPoint;
		editLine(pointsNew);
	}

	/**
	 * Returns whether a segment between the two points exists, in either direction.
	 *
	 * @param lineStart
	 * @param lineEnd
	 * @return True if the segment is part of this line.
	 */
	public boolean containsLine(Point3d lineStart, Point3d lineEnd)
	{
		// Both points are first located within epsilon, and the pair loop uses the same tolerance.
		// A segment matches when its stored points are within epsilon of the given points.
		int startIndex = containsPoint(lineStart), endIndex = containsPoint(lineEnd);
		if (startIndex == -1 || endIndex == -1) return false;

		for (int ctr = 0; ctr < points.length; ctr += 2)
		{
			if (points[ctr].epsilonEquals(lineStart, epsilon) && points[ctr + 1].epsilonEquals(lineEnd, epsilon)
					|| (points[ctr].epsilonEquals(lineEnd, epsilon) && points[ctr + 1].epsilonEquals(lineStart, epsilon)))
				return true;
		}
		return false;
	}

	/**
	 * Returns the index of the matching point, or -1 if none matches.
	 *
	 * @param point
	 * @return The point index or -1.
	 */
	public int containsPoint(Point3d point)
	{
		// Only segment starts (even indices) and the final point are checked. The first match
		// wins, so a shared point returns its earliest start index.
		Point3d[] points = getPoints();
		int ctr;

		// find point among start points
		for (ctr = 0; ctr < points.length; ctr += 2)
			if (points[ctr].epsilonEquals(point, epsilon)) return ctr;

		// check the final end point
		ctr--;
		// After the loop ctr equals the length, so ctr-- is the last index, e.g. length 6 gives 5.
		if (points[ctr].epsilonEquals(point, epsilon)) return ctr;

		return -1;
	}

	public void editLine(Point3d[] pointsNew)
	{
		// The array is taken by reference. The caller's later writes change this line.
		this.points = pointsNew;
	}

	/**
	 * Replaces every point equal to pointOld with a copy of pointNew.
	 *
	 * @param pointOld
	 * @param pointNew
	 */
	public void editPoint(Point3d pointOld, Point3d pointNew)
	{
		// Uses a fixed 1e-06 tolerance, not epsilon. Each match gets its own copy, so later
		// changes to pointNew do not spread.
		Point3d[] points = getPoints();
		for (int ctr = 0; ctr < points.length; ctr++)
			if (points[ctr].epsilonEquals(pointOld, 1e-06)) points[ctr] = new Point3d(pointNew);
		editLine(points);
	}

	/**
	 * Calculates the middle point in this MarkerLine
	 * 
	 * @return The middle point
	 */
	public Point3d findMidpoint()
	{
		// Midpoint of the first segment only, not of the whole line.
		return new Point3d((points[0].x + points[1].x) / 2, (points[0].y + points[1].y) / 2,
				(points[0].z + points[1].z) / 2);
	}

	/**
	 * Exact, order-sensitive comparison: the same segments in reversed order are not equal.
	 * hashCode uses only the start point, which stays consistent with this.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof MarkerLine)
		{
			MarkerLine ml = (MarkerLine) obj;
			int count = getNumPoints();
			if (ml.getNumPoints() == count)
			{
				Point3d[] pointsA = ml.getPoints(), pointsB = getPoints();
				for (int ctr = 0; ctr < count; ctr++)
					if (!pointsA[ctr].equals(pointsB[ctr])) return false;

				return true;
			}
		}
		return false;
	}

	public double getAlpha()
	{
		return 1.0;
	}

	public Color getColorObj()
	{
		return new Color(color[0], color[1], color[2]);
	}

	@Override
	public float[] getColor()
	{
		return color;
	}

	public Marker getCutPlanePoint()
	{
		return cutPlanePoint;
	}

	@Override
	public double getDistance()
	{
		// Sums segment lengths only. Gaps between one segment's end and the next one's start are
		// not counted.
		Point3d[] points = this.getPointsCopy();
		double distance = 0.0d;
		for (int ctr = 0; ctr < points.length; ctr += 2)
		{
			Point3d p1 = points[ctr], p2 = points[ctr + 1];
			distance += p1.distance(p2);
		}
		return distance;
	}

	public Point3d getAveragePoint()
	{
		// Averages every stored point, so a point shared by two segments counts twice. An empty
		// array gives NaN.
		Point3d[] points = getPointsCopy();
		double xSum = 0.0d, ySum = 0.0d, zSum = 0.0d;
		for (Point3d p1 : points)
		{
			xSum += p1.x;
			ySum += p1.y;
			zSum += p1.z;
		}
		return new Point3d(xSum / points.length, ySum / points.length, zSum / points.length);
	}

	public Point3d getEndPoint()
	{
		return points[points.length - 1];
	}

	@Override
	public String getName()
	{
		return null;
	}

	public int getNumber()
	{
		return number;
	}

	public int getNumPoints()
	{
		return points.length;
	}

	/**
	 * Get the point at the opposite end of the given point, if it exists.
	 *
	 * @param point
	 * @return The opposite end point, or null if the given point is not an end point.
	 */
	public Point3d getOppositeEndPoint(Point3d point)
	{
		// The start is checked first. If start and end coincide, the end is returned.
		Point3d[] points = getPoints();
		if (points[0].epsilonEquals(point, 1e-06))
		{
			return points[points.length - 1];
		} else if (points[points.length - 1].epsilonEquals(point, 1e-06))
		{
			return points[0];
		}
		return null;
	}

	@Override
	public double getPickDistance()
	{
		return pickDistance;
	}

	@Override
	public Coordinate getPickedImageCoordinate()
	{
		return pickedImageCoordinate;
	}

	@Override
	public Point3d getPickedSurfaceCoordinate()
	{
		return pickedSurfaceCoordinate;
	}

	@Override
	public Point3d[] getPoints()
	{
		return points;
	}

	public Point3d[] getPointsCopy()
	{
		Point3d[] pointsCopy = new Point3d[points.length];
		for (int ctr = 0; ctr < pointsCopy.length; ctr++)
		{
			pointsCopy[ctr] = new Point3d(points[ctr]);
		}
		return pointsCopy;
	}

	public Point3d getStartPoint()
	{
		return points[0];
	}

	public LOIShape getSyncObject()
	{
		return syncObj;
	}

	@Override
	public int hashCode()
	{
		return getStartPoint().hashCode();
	}

	@Override
	public boolean isBaseSurface()
	{
		return false;
	}

	public boolean isCutPlaneVisible()
	{
		return cutPlaneVisible;
	}

	public boolean isEndPoint(Point3d point)
	{
		Point3d[] points = getPoints();
		return points[0].epsilonEquals(point, 1e-06)
				|| points[points.length - 1].epsilonEquals(point, 1e-06);
	}

	/**
	 * A line counts as a surface line exactly when a cut plane point is attached.
	 */
	public boolean isSurfaceLine()
	{
		return cutPlanePoint != null;
	}

	public boolean isUsingTransform()
	{
		return false;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setColor(Color col)
	{
		color = col.getColorComponents(null);
	}

	public void setColorComponents(float[] color)
	{
		this.color = color;
	}

	public void setCutPlanePoint(Marker marker)
	{
		cutPlanePoint = marker;
	}

	public void setCutPlaneVisible(boolean bool)
	{
		cutPlaneVisible = bool;
	}

	public void setNumber(int num)
	{
		this.number = num;
	}

	@Override
	public void setPickDistance(double val)
	{
		pickDistance = val;
	}

	@Override
	public void setPickedImageCoordinate(Coordinate pickedImageCoordinate)
	{
		this.pickedImageCoordinate = pickedImageCoordinate;
	}

	@Override
	public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate)
	{
		this.pickedSurfaceCoordinate = pickedSurfaceCoordinate;
	}

	public void setSyncObject(LOIShape syncObj)
	{
		this.syncObj = syncObj;
	}

	@Override
	public void setVisible(boolean bool)
	{
		visible = bool;
	}

	@Override
	public String toString()
	{
		// E.g. "Line 2 (label)", or "Line 2 (Point 1) to (Point 4)" when the first and last stored
		// points have markers.
		StringBuffer sb = new StringBuffer(isSurfaceLine() ? "Surface Line " : "Line ");
		sb.append(number).append(' ');
		String label = null;
		if (syncObj != null) label = syncObj.getLabel(false);

		if (StringUtils.isNotBlank(label))
			sb.append('(' + label + ')');
		else
		{
			Point3d[] points = getPoints();
			Point3d startPoint = points[0];
			Point3d nextPoint = points[points.length - 1];
			Marker startMarker = render.findMarker(startPoint);
			Marker nextMarker = render.findMarker(nextPoint);

			if (startMarker != null)
				sb.append('(' + startMarker.toString(true) + ')');
			else sb.append(render.getPointString(startPoint));

			sb.append(" to ");

			if (nextMarker != null)
				sb.append('(' + nextMarker.toString(true) + ')');
			else sb.append(render.getPointString(nextPoint));
		}
		return sb.toString();
	}

}
