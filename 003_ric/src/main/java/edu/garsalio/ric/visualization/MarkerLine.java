package edu.garsalio.ric.visualization;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.ROIManager;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

/**
 * The MarkerLine class represents a line that can be drawn on the surface
 * viewer.
 */
public class MarkerLine {

	private SurfaceRender render;
	private Shape3D shape;
	private BranchGroup bg;
	private TransformGroup tg;
	private int number;
	private LOIShape syncObj;

	private Point3d startPoint;
	private Point3d endPoint;

	private Marker cutPlanePoint;
	private boolean isVisible;
	private boolean isCutPlaneVisible;
	private boolean isUsingTransform;

	private double epsilon;

	public static final int NEAREST_SEARCH_STEP = 50;
	public static final int NEAREST_SEARCH_MIN = 2;
	public static final float THICKNESS = 2f;
	public static final double NEAREST_SEARCH_MIN_MULTIPLIER = 20;

	public MarkerLine() {

	}

	/**
	 * Creates a MarkerLine object, using an array of Point3d objects that this
	 * marker line will be drawn through.
	 */
	public MarkerLine(SurfaceRender render, Point3d[] points, int number,
			Color color) {
		this.render = render;
		this.number = number;
		// Tolerance for containsPoint grows with the render scale, e.g. a scale of 5 gives 5 * 2.0
		// / 10 = 1.0.
		this.epsilon = render.getScale() * 2.0 / 10;

		createLine(points, color);
	}

	public Point3d getStartPoint() {
		return startPoint;
	}

	public Point3d getEndPoint() {
		return endPoint;
	}

	/**
	 * Creates a LineArray shape object. Used by createLine and by editLine.
	 */
	private LineArray createLineArray(Point3d[] points) {
		// Define endpoints
		startPoint = points[0];
		// LineArray pairs vertices into separate segments (0-1, 2-3, ...), so points needs an even
		// length of at least 2; start and end are the first and last vertices, not necessarily
		// connected ones.
		endPoint = points[points.length - 1];

		// Coordinates are interleaved x, y, z per vertex; BY_REFERENCE makes the geometry use this
		// array rather than its own copy.
		double[] pointDbl = new double[points.length * 3];

		for (int ctr = 0; ctr < points.length; ctr++) {
			pointDbl[ctr * 3] = points[ctr].x;
			pointDbl[ctr * 3 + 1] = points[ctr].y;
			pointDbl[ctr * 3 + 2] = points[ctr].z;
		}

		LineArray lineArray = new LineArray(points.length, GeometryArray.COORDINATES | GeometryArray.BY_REFERENCE);
		lineArray.setCoordRefDouble(pointDbl);
		lineArray.setCapability(21);
		return lineArray;
	}

	/**
	 * Creates the 3D visualization of the line using a LineArray. Used by
	 * constructor.
	 */
	private void createLine(Point3d[] points, Color color) {
		LineArray lineArray = createLineArray(points);

		// Appearance, ColoringAttributes, LineAttributes
		Appearance app = new Appearance();

		// Shape3D - used to render the object
		Shape3D shape = new Shape3D(lineArray, app);
		// The shape and its rendering attributes must be in place before setVisible below, because
		// updateVisible reads them through getRendering; render must also already be set.
		setShape(shape);

		ColoringAttributes ca = new ColoringAttributes(new Color3f(color),
				ColoringAttributes.SHADE_GOURAUD);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_READ);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(5);
		ra.setCapability(6);

		app.setColoringAttributes(ca);
		app.setRenderingAttributes(ra);

		setVisible(true);

		// Width comes from THICKNESS; the last argument turns on antialiasing.
		LineAttributes la = new LineAttributes(MarkerLine.THICKNESS, 0, true);
		app.setLineAttributes(la);
		app.setCapability(8);
		app.setCapability(12);

		shape.setCapability(12);
		shape.setCapability(13);
		shape.setCapability(14);
		shape.setCapability(15);
		shape.getAppearance().setCapability(12);
		shape.getAppearance().setCapability(13);

		// Transform read/write lets the line be moved after it is live.
		TransformGroup tg = new TransformGroup();
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg.addChild(shape);

		// Add the transform group to a detachable branch group
		BranchGroup tempGroup = new BranchGroup();
		// ALLOW_DETACH lets this group be removed from a live scene later.
		tempGroup.setCapability(BranchGroup.ALLOW_DETACH);
		tempGroup.addChild(tg);

		setBranchGroup(tempGroup);
		setTransformGroup(tg);
	}

	/**
	 * Returns a reference number for the MarkerLine object, used for
	 * distinguishing it from other MarkerLine objects.
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * Sets the reference number for the MarkerLine object.
	 *
	 * @param num
	 */
	public void setNumber(int num) {
		number = num;
	}

	/**
	 * Returns the LOIShape surface value sync object linked to this
	 * MarkerLine.
	 */
	public LOIShape getSyncObject() {
		return syncObj;
	}

	/**
	 * Sets the LOI surface value sync object for this MarkerLine.
	 *
	 * @param syncObj
	 */
	public void setSyncObject(LOIShape syncObj) {
		this.syncObj = syncObj;
	}

	public int getNumPoints() {
		// Requires a shape, which only the point-array constructor creates.
		LineArray data = (LineArray) shape.getGeometry();
		return data.getVertexCount();
	}

	/**
	 * Returns the array of Point3d objects used to make this line.
	 */
	public Point3d[] getPoints() {
		// Returns fresh Point3d copies, so callers may modify them without changing the geometry;
		// getDistance relies on this.
		LineArray data = (LineArray) shape.getGeometry();
		double[] pointsData = data.getCoordRefDouble();
		int count = pointsData.length / 3;
		Point3d[] points = new Point3d[count];

		for (int ctr = 0; ctr < count; ctr++) {
			points[ctr] = new Point3d(pointsData[ctr * 3], pointsData[ctr * 3
					+ 1], pointsData[ctr * 3 + 2]);
		}

		return points;
	}

	/**
	 * Returns the Shape3D object for this MarkerLine.
	 */
	public Shape3D getShape() {
		return shape;
	}

	/**
	 * Sets the Shape3D shape as the shape for this MarkerLine.
	 *
	 * @param shape
	 */
	public void setShape(Shape3D shape) {
		this.shape = shape;
	}

	/**
	 * Returns the BranchGroup for this MarkerLine, which contains a
	 * TransformGroup containing the line shape.
	 */
	public BranchGroup getBranchGroup() {
		return bg;
	}

	/**
	 * Sets the BranchGroup bg for the MarkerLine.
	 *
	 * @param bg
	 */
	public void setBranchGroup(BranchGroup bg) {
		this.bg = bg;
	}

	/**
	 * Returns the TransformGroup for this MarkerLine, which contains the
	 * line shape.
	 */
	public TransformGroup getTransformGroup() {
		return tg;
	}

	/**
	 * Sets the TransformGroup tg for the MarkerLine.
	 *
	 * @param tg
	 */
	public void setTransformGroup(TransformGroup tg) {
		this.tg = tg;
	}

	/**
	 * Returns a ColoringAttributes object containing the color of this
	 * MarkerLine.
	 */
	public ColoringAttributes getColoring() {
		return shape.getAppearance().getColoringAttributes();
	}

	/**
	 * Returns a RenderingAttributes object containing the rendering
	 * attributes of this MarkerLine.
	 */
	public RenderingAttributes getRendering() {
		return shape.getAppearance().getRenderingAttributes();
	}

	/**
	 * Returns the color of this MarkerLine.
	 */
	public Color getColor() {
		if (shape == null) {
			return null;
		}

		ColoringAttributes color = getColoring();
		Color3f tempColor = new Color3f();
		color.getColor(tempColor);

		return tempColor.get();
	}

	/**
	 * Sets the color of this MarkerLine.
	 *
	 * @param col
	 */
	public void setColor(Color col) {
		if (shape == null) {
			return;
		}

		ColoringAttributes color = getColoring();
		Color3f tempColor = new Color3f();
		tempColor.set(col);
		color.setColor(tempColor);
	}

	/**
	 * Returns a float array containing the color of this MarkerLine.
	 */
	public float[] getColorArray() {
		if (shape == null) {
			return null;
		}

		ColoringAttributes color = getColoring();
		Color3f tempColor = new Color3f();
		color.getColor(tempColor);

		float[] colorArray = null;
		if (color != null) {
			colorArray = new float[3];
			colorArray[0] = tempColor.x;
			colorArray[1] = tempColor.y;
			colorArray[2] = tempColor.z;
		}

		return colorArray;
	}

	/**
	 * Returns whether this MarkerLine is currently visible.
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Sets whether this MarkerLine is visible.
	 *
	 * @param bool
	 */
	public void setVisible(boolean bool) {
		isVisible = bool;
		updateVisible();
	}

	public void updateVisible() {
		RenderingAttributes rendering = getRendering();
		// Shown only when this line is visible and the render is showing shapes.
		rendering.setVisible(isVisible && render.isShowingShapes());

		updateCutPlaneVisible();
	}

	/**
	 * Sets whether the cutplane point for this line is visible.
	 *
	 * @param bool
	 */
	public void setCutPlaneVisible(boolean bool) {
		// Does not update the marker; call updateCutPlaneVisible to apply.
		isCutPlaneVisible = bool;
	}

	/**
	 * Returns whether the cutplane point for this line is supposed to be
	 * visible.
	 */
	public boolean isCutPlaneVisible() {
		return isCutPlaneVisible;
	}

	public void updateCutPlaneVisible() {
		if (cutPlanePoint != null) {
			// The cut-plane marker follows the line's own flag, not the render's show-shapes flag.
			cutPlanePoint.setVisible(isVisible && isCutPlaneVisible);
		}
	}

	/**
	 * Returns whether this MarkerLine is using the transform matrix currently.
	 */
	public boolean isUsingTransform() {
		return isUsingTransform;
	}

	/**
	 * Sets whether this MarkerLine is using the transform matrix.
	 *
	 * @param bool
	 */
	public void setUsingTransform(boolean bool) {
		isUsingTransform = bool;
	}

	/**
	 * Returns the index of the Point3d within this MarkerLine, if it is not
	 * part of it, return -1.
	 *
	 * @param point
	 */
	public int containsPoint(Point3d point) {
		if (shape == null) {
			return -1;
		}

		Point3d[] points = getPoints();

		int ctr;
		// Checks only even indices (segment starts); after the loop ctr is the vertex count, so
		// ctr-- lands on the last vertex, e.g. 6 points checks 0, 2, 4, then 5.
		for (ctr = 0; ctr < points.length; ctr += 2) {
			if (points[ctr].epsilonEquals(point, epsilon)) {
				return ctr;
			}
		}

		ctr--;
		if (points[ctr].epsilonEquals(point, epsilon)) {
			return ctr;
		}

		return -1;
	}

	/**
	 * Returns the index of the Point3d within this MarkerLine that is near the
	 * input Point3d point, if it is not near any points, return -1.
	 *
	 * @param point
	 */
	public int findNearPoint(Point3d point) {
		if (shape == null) {
			return -1;
		}

		Point3d[] points = getPoints();

		int ctr;
		for (ctr = 0; ctr < points.length; ctr += 2) {
			// Uses a fixed distance of 1 in scene units, not epsilon, with the same index pattern
			// as containsPoint.
			if (points[ctr].distance(point) < 1) {
				return ctr;
			}
		}

		ctr--;
		if (points[ctr].distance(point) < 1) {
			return ctr;
		}

		return -1;
	}

	/**
	 * Tests for equality of all points between two MarkerLine objects.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MarkerLine) {
			MarkerLine ml = (MarkerLine) obj;
			int count = getNumPoints();
			if (ml.getNumPoints() == count) {
				Point3d[] pointsA = ml.getPoints();
				Point3d[] pointsB = getPoints();

				for (int ctr = 0; ctr < count; ctr++) {
					// Exact coordinate comparison, in order; the same segments in another order
					// are unequal.
					if (!pointsA[ctr].equals(pointsB[ctr])) {
						return false;
					}
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the hashCode of the startPoint.
	 */
	@Override
	public int hashCode() {
		// Consistent with equals because startPoint is always vertex 0 of the current geometry.
		return startPoint.hashCode();
	}

	/**
	 * Adds a new line segment to this MarkerLine and reforms it.
	 *
	 * @param start
	 * @param end
	 */
	public void addLineSegment(Point3d start, Point3d end) {
		Point3d[] points = getPoints();

		// The new pair is an independent segment; it joins the line only if start equals the
		// previous last vertex.
		Point3d[] pointsNew = new Point3d[points.length + 2];

		int ctr;
		for (ctr = 0; ctr < points.length; ctr++) {
			pointsNew[ctr] = points[ctr];
		}

		pointsNew[ctr++] = start;
		pointsNew[ctr] = end;

		editLine(pointsNew);
	}

	/**
	 * Replaces the shape of this MarkerLine with a new one created from the
	 * Point3d array input.
	 *
	 * @param pointsNew
	 */
	public void editLine(Point3d[] pointsNew) {
		LineArray lineArray = createLineArray(pointsNew);
		// createLineArray also resets startPoint and endPoint to the new first and last vertices.
		shape.setGeometry(lineArray);
	}

	/**
	 * Draws a new line with the pointOld Point3d replaced by the pointNew
	 * Point3d.
	 *
	 * @param pointOld
	 * @param pointNew
	 */
	public void editPoint(Point3d pointOld, Point3d pointNew) {
		Point3d[] points = getPoints();

		for (int ctr = 0; ctr < points.length; ctr++) {
			// Every matching vertex is replaced, so a point shared by two adjacent segments moves
			// in both.
			if (points[ctr].epsilonEquals(pointOld, 1e-06)) {
				points[ctr] = new Point3d(pointNew);
			}
		}

		editLine(points);
	}

	/**
	 * Returns the total distance along a measured line.
	 */
	public double getDistance(Transform3D transform) {
		Point3d[] points = getPoints();

		// Apply the transform, if given, before measuring
		if (transform != null) {
			for (int ctr = 0; ctr < points.length; ctr++) {
				transform.transform(points[ctr]);
			}
		}

		double distance = 0;
		// Sums each vertex pair as one segment, e.g. segments of length 3 and 4 give 7; gaps
		// between segments are not counted.
		for (int ctr = 0; ctr < points.length; ctr += 2) {
			Point3d p1 = points[ctr];
			Point3d p2 = points[ctr + 1];
			distance += p1.distance(p2);
		}
		return distance;
	}

	/**
	 * Returns whether this MarkerLine has a cutplane point, i.e. is a surface
	 * line.
	 */
	public boolean isSurfaceLine() {
		return cutPlanePoint != null;
	}

	/**
	 * Finds and returns the point of this line nearest to the input point.
	 *
	 * @param point
	 */
	public Point3d getNearestPoint(Point3d point, boolean doSteps) {
		Point3d nearest = null;

		if (point != null) {
			Point3d[] points = getPoints();
			int step = 2;

			if (doSteps) {
				// The division is integer division before rounding, e.g. 1000 points gives step 20
				// and 60 points gives 1, raised to 2 below.
				step = Math.round(points.length / MarkerLine.NEAREST_SEARCH_STEP);
			}

			step = Math.max(step, MarkerLine.NEAREST_SEARCH_MIN);

			// With 50 or fewer points the loop below does not run, and this middle vertex is
			// returned.
			nearest = points[points.length / 2]; // Start search in middle
			double nearestDistance = point.distance(nearest);

			// Only search outside edge-buffer (first and last 25 points)
			int start = 25;
			int end = points.length - 25;
			// Starts at odd index 25, so with step 2 only odd indices are examined.
			for (int ctr = start; ctr < end; ctr += step) {
				double distance = point.distance(points[ctr]);
				if (distance < nearestDistance) {
					nearest = points[ctr];
					nearestDistance = distance;
				}
			}
		}

		return nearest;
	}

	/**
	 * Moves the cutplane marker to the point of this line nearest to the input
	 * point, showing it only if that point is close enough, and returns the
	 * marker.
	 *
	 * @param point
	 */
	public Marker setNearestCutPlanePoint(Point3d point) {
		Point3d nearest = getNearestPoint(point, true);

		if (nearest != null) {
			double distance = nearest.distance(point);

			// The threshold scales with the render, e.g. scale 0.5 gives 0.5 * 20 = 10.
			double minDistance = render.getScale()
					* MarkerLine.NEAREST_SEARCH_MIN_MULTIPLIER;

			if (distance < minDistance) {
				// cutPlanePoint must be set before a point within range is found.
				cutPlanePoint.editMarker(nearest);
				isCutPlaneVisible = true;
			} else {
				isCutPlaneVisible = false;
			}

			// Applies the new flag, still subject to the line's own visibility.
			updateCutPlaneVisible();
		}

		return cutPlanePoint;
	}

	/**
	 * Returns the Marker used to show the cutplane.
	 */
	public Marker getCutPlanePoint() {
		return cutPlanePoint;
	}

	/**
	 * Sets the Marker used to show the cutplane.
	 *
	 * @param marker
	 */
	public void setCutPlanePoint(Marker marker) {
		cutPlanePoint = marker;
	}

	/**
	 * Returns whether the Point3d point is an endpoint of this MarkerLine.
	 *
	 * @param point
	 */
	public boolean isEndPoint(Point3d point) {
		Point3d[] points = getPoints();

		// Uses a fixed 1e-06 tolerance, not the scale-based epsilon.
		return points[0].epsilonEquals(point, 1e-06)
				|| points[points.length - 1].epsilonEquals(point,
						1e-06);
	}

	/**
	 * Returns the endpoint of this MarkerLine that is not the Point3d point.
	 *
	 * @param point
	 */
	public Point3d getOppositeEndPoint(Point3d point) {
		Point3d[] points = getPoints();

		if (points[0].epsilonEquals(point, 1e-06)) {
			return points[points.length - 1];
		} else {
			if (points[points.length - 1].epsilonEquals(point,
					1e-06)) {
				return points[0];
			} else {
				// Neither end matches.
				return null;
			}
		}
	}

	/**
	 * Returns a String representation of this MarkerLine object.
	 */
	@Override
	public String toString() {
		Point3d[] points = getPoints();
		Point3d startPoint = points[0];
		Point3d nextPoint = points[points.length - 1];
		String startPointStr = "";
		String nextPointStr = "";

		Marker startMarker = render.findMarker(startPoint);
		Marker nextMarker = render.findMarker(nextPoint);

		if (startMarker != null) {
			// Takes the marker text before its first " (", so that text must contain it.
			startPointStr += "("
					+ startMarker.toString().substring(0,
							startMarker.toString().indexOf(" ("))
					+ ")";
		} else {
			startPointStr += render.getPointString(startPoint);
		}

		if (nextMarker != null) {
			nextPointStr += "("
					+ nextMarker.toString().substring(0,
							nextMarker.toString().indexOf(" ("))
					+ ")";
		} else {
			nextPointStr += render.getPointString(nextPoint);
		}

		String name = "Line " + number + " " + startPointStr + " to "
				+ nextPointStr + " ";
		// The color must map to a valid index into roiNames.
		name += ROIManager.roiNames[render.getColorIndex(getColor())];

		return name;
	}
}
