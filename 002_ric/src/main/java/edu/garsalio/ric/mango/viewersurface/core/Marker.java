package edu.garsalio.ric.mango.viewersurface.core;

import edu.garsalio.ric.mango.viewersurface.SurfaceViewer;
import edu.garsalio.ric.roi.points.POI;
import edu.garsalio.ric.visualization.surface.primitives.Shape;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Point;

import javax.vecmath.Point3d;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a marked point in a SurfaceViewer instance.
 *
 * @see SurfaceViewer
 */
public final class Marker implements PickableSurface,Shape
{
	/**
	 * The marked image coordinate.
	 */
	private Coordinate pickedImageCoordinate;

	/**
	 * The SurfaceLine object for the cut plane point.
	 */
	private MarkerLine surfaceLine;

	/**
	 * The POI object synchronized with this Marker.
	 */
	private POI syncObj;

	/**
	 * The surface shape the Marker is on.
	 */
	private PickableSurface surfaceShape;

	/**
	 * The marked surface coordinate.
	 */
	private Point3d pickedSurfaceCoordinate;

	/**
	 * Stores the world space coordinates of this Point.
	 */
	private Point3d point;

	/**
	 * Indicates whether the Marker was picked on the surface.
	 */
	private boolean fromSurface;

	/**
	 * Set only by the constructors and setSpecial. The special constructor also gives number -1
	 * and transparency.
	 */
	private boolean special;

	/**
	 * If true, then the Marker should be rendered semi-transparently.
	 */
	private boolean transparent;

	/**
	 * Indicates whether the marker should be rendered or not.
	 */
	private boolean visible;

	/**
	 * Pick distance.
	 */
	private double pickDistance;

	/**
	 * The radius of the Marker when creating the spheroid.
	 */
	private double radius;

	/**
	 * The marker's number to display next to it.
	 */
	private int number;

	/**
	 * The color to render.
	 */
	private float[] color;

	/**
	 * The EditListener object to notify.
	 */
	private EditListener listener;

	/**
	 * The SurfaceViewer with which this Point is associated.
	 */
	private final SurfaceViewer renderer;

	/**
	 * The Marker radius in object space, scaled by the viewer's scale factor.
	 */
	public static final float RADIUS = 1.75f;

	/**
	 * The default number of slices.
	 */
	public static final int DEFAULT_SLICES = 20;

	/**
	 * The default number of stacks.
	 */
	public static final int DEFAULT_STACKS = 20;

	/**
	 * Constructor to create a special, transparent Marker without a number.
	 *
	 * @param render
	 *          The SurfaceViewer associated with this Marker.
	 * @param point
	 *          The object space location of this marker.
	 * @param color
	 *          The color to make this Marker.
	 */
	public Marker(SurfaceViewer render,Point3d point,Color color)
	{
		// A special marker is transparent and has number -1, so toString returns "". visible is
		// never set here, so it stays false.
		renderer = render;
		pickedSurfaceCoordinate = new Point3d();
		pickedImageCoordinate = new Coordinate();
		setSpecial(true);
		setTransparent(true);
		setNumber(-1);

		// The caller's Point3d is kept by reference, not copied. Later changes to that object move
		// this marker.
		setPoint(point);
		// Radius is RADIUS times the viewer scale, e.g. 1.75 * 2.0 = 3.5.
		createMarker(color,renderer.getScaleFactor());
	}

	/**
	 * Constructor to create a visible, numbered Marker.
	 *
	 * @param renderer
	 *          The SurfaceViewer associated with this point.
	 * @param pnt
	 *          The object space point location.
	 * @param num
	 *          The marker number.
	 * @param color
	 *          The color to use for this marker.
	 */
	public Marker(SurfaceViewer renderer,Point3d pnt,int num,Color color)
	{
		this.renderer = renderer;
		pickedSurfaceCoordinate = new Point3d();
		pickedImageCoordinate = new Coordinate();
		// A numbered marker starts visible and opaque. special keeps its default of false.
		setVisible(true);
		setNumber(num);

		setPoint(pnt);
		createMarker(color,renderer.getScaleFactor());
	}

	/**
	 * Changes the world space location of this Marker and makes the appropriate edits.
	 *
	 * @param newPoint
	 *          The new point to change to.
	 */
	public void editMarker(Point3d newPoint)
	{
		// Replaces the point reference. Other holders of the old Point3d keep the old location.
		setPoint(newPoint);

		// Only a marker synced to a POI pushes the move. The point becomes integer image
		// coordinates before the POI manager is told and the viewer redraws.
		if (syncObj != null)
		{
			Coordinate coord=renderer.getPosition().convertPointToCoordinate(newPoint);
			syncObj.updatePOI(new Point(coord.xInt,coord.yInt),coord.zInt,0);
			renderer.getViewer().getPOIManager().updatePOI(syncObj);
			renderer.getViewer().updateViewer();
		}

		// The listener runs last, after any POI sync, so it sees the updated state.
		if (listener!=null)
			listener.edited();
	}

	/**
	 * Just change location of this Marker.
	 *
	 * @param newPoint
	 *          The new point to change to.
	 */
	public void editMarker2(Point3d newPoint)
	{
		// Overwrites the existing Point3d in place, so every holder of that object sees the move.
		// No POI sync is done here.
		point.set(newPoint);

		if (listener!=null)
			listener.edited();
	}

	/**
	 * Returns the alpha to use for this Marker.
	 *
	 * @return The alpha value.
	 */
	public double getAlpha()
	{
		if (transparent)
		{
			// Transparent markers render at half alpha.
			return 0.5;
		}
		return 1.0;
	}

	/**
	 * Returns the color of this Marker as an AWT Color
	 *
	 * @return An AWT Color object.
	 */
	public Color getColorObj()
	{
		// Reads the first three entries as RGB. The alpha of the original Color is not restored.
		return new Color(color[0],color[1],color[2]);
	}

	/**
	 * Returns the color values to use when rendering.
	 */
	@Override
	public float[] getColor()
	{
		// Returns the internal array. Writing to it changes the rendered color.
		return color;
	}

	/**
	 * Returns null always.
	 */
	@Override
	public String getName()
	{
		return null;
	}

	/**
	 * Returns the number of this marker.
	 *
	 * @return The marker number, or -1 for a special marker.
	 */
	public int getNumber()
	{
		return number;
	}

	/**
	 * Returns the pick distance from the User to the marked coordinate.
	 *
	 * @return The pick distance.
	 */
	@Override
	public double getPickDistance()
	{
		return pickDistance;
	}

	/**
	 * Returns the specific image coordinate that was picked.
	 *
	 * @return A Coordinate object.
	 */
	@Override
	public Coordinate getPickedImageCoordinate()
	{
		return pickedImageCoordinate;
	}

	/**
	 * Returns the specific surface coordinate that was picked.
	 *
	 * @return A Point3d object.
	 */
	@Override
	public Point3d getPickedSurfaceCoordinate()
	{
		return pickedSurfaceCoordinate;
	}

	/**
	 * Returns the object space location of this Point.
	 *
	 * @return the Point3d of this Point's location.
	 */
	public Point3d getPoint()
	{
		return point;
	}

	/**
	 * Returns an array with a single point on which to potentially pick this
	 * Marker.
	 *
	 * @return A Point3d array with 1 point.
	 */
	@Override
	public Point3d[] getPoints()
	{
		// A new array on each call, but it holds the marker's own point object, not a copy.
		return new Point3d[] { point };
	}

	/**
	 * Returns the radius of this point.
	 *
	 * @return The radius value.
	 */
	public double getRadius()
	{
		return radius;
	}

	/**
	 * Returns the MarkerLine object this point is functioning as a surface point
	 * on.
	 *
	 * @return A MarkerLine object.
	 */
	public MarkerLine getSurfaceLine()
	{
		return surfaceLine;
	}

	/**
	 * Returns the Surface object this Marker is on.
	 *
	 * @return The PickableSurface object.
	 * @see #setSurfaceShape(PickableSurface)
	 */
	public PickableSurface getSurfaceShape()
	{
		return surfaceShape;
	}

	/**
	 * Returns the POI object synchronized with this Marker.
	 *
	 * @return A POI object.
	 */
	public POI getSyncObject()
	{
		return syncObj;
	}

	/**
	 * Returns false always.
	 */
	@Override
	public boolean isBaseSurface()
	{
		return false;
	}

	/**
	 * Returns whether this Marker was picked on the surface shape.
	 *
	 * @return True if picked on the surface shape; false otherwise.
	 * @see #setFromSurface(boolean)
	 */
	public boolean isFromSurface()
	{
		return fromSurface;
	}

	public boolean isSpecial()
	{
		return special;
	}

	/**
	 * Returns true if this Marker should be rendered transparently. This is used
	 * for special markers.
	 *
	 * @return true if this Marker should be rendered transparently.
	 */
	public boolean isTransparent()
	{
		return transparent;
	}

	/**
	 * Returns false always.
	 */
	public boolean isUsingTransform()
	{
		return false;
	}

	/**
	 * Returns whether this Marker should be rendered.
	 *
	 * @return True if it should be rendered; false otherwise.
	 * @see #setVisible(boolean)
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Sets the color of this Marker with a Color as a component source.
	 *
	 * @param col
	 *          The Color object to set the component values from.
	 */
	public void setColor(Color col)
	{
		// getColorComponents(null) gives the color components without alpha, so any alpha on col
		// is dropped.
		color = col.getColorComponents(null);
	}

	/**
	 * Sets the color of this Marker.
	 *
	 * @param color
	 *          the color.
	 */
	public void setColorComponents(float[] color)
	{
		// The array is stored as given. Later changes by the caller show up here.
		this.color = color;
	}

	/**
	 * If set to true, this Marker was picked on the surface.
	 *
	 * @param fromSurface
	 *          the fromSurface to set
	 */
	public void setFromSurface(boolean fromSurface)
	{
		this.fromSurface = fromSurface;
	}

	/**
	 * Sets the number of this Marker.
	 *
	 * @param val
	 *          the number value to set.
	 */
	public void setNumber(int val)
	{
		number = val;
	}

	/**
	 * Sets the pick distance of this Marker.
	 */
	@Override
	public void setPickDistance(double val)
	{
		pickDistance = val;
	}

	/**
	 * Sets the specific image coordinate that was picked.
	 *
	 * @param pickedImageCoordinate
	 *          The picked coordinate to set.
	 */
	@Override
	public void setPickedImageCoordinate(Coordinate pickedImageCoordinate)
	{
		this.pickedImageCoordinate = pickedImageCoordinate;
	}

	/**
	 * Sets the specific coordinate on the surface shape that was picked.
	 *
	 * @param pickedSurfaceCoordinate
	 *          The picked coordinate to set.
	 */
	@Override
	public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate)
	{
		this.pickedSurfaceCoordinate = pickedSurfaceCoordinate;
	}

	/**
	 * Sets the point value of this point.
	 */
	public void setPoint(Point3d pnt)
	{
		point = pnt;
	}

	/**
	 * Sets the radius to use for this Marker.
	 *
	 * @param radius
	 *          The radius value.
	 */
	public void setRadius(double radius)
	{
		this.radius = radius;
	}

	public void setSpecial(boolean special)
	{
		this.special = special;
	}

	/**
	 * Sets the MarkerLine object this Marker is functioning as a surface point on.
	 *
	 * @param surfaceLine
	 *          The MarkerLine to set.
	 * @see #getSurfaceLine()
	 */
	public void setSurfaceLine(MarkerLine surfaceLine)
	{
		this.surfaceLine = surfaceLine;
	}

	/**
	 * Sets the Surface this Marker is on.
	 *
	 * @param ss
	 *          the PickableSurface object.
	 * @see #getSurfaceShape()
	 */
	public void setSurfaceShape(PickableSurface ss)
	{
		this.surfaceShape = ss;
	}

	/**
	 * Sets the POI object synchronized with this Marker.
	 *
	 * @param syncObj
	 *          A POI object or null.
	 */
	public void setSyncObject(POI syncObj)
	{
		this.syncObj = syncObj;
	}

	/**
	 * Should be true if this Marker should be rendered transparently.
	 *
	 * @param transparent
	 *          True to render transparently.
	 */
	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
	}

	/**
	 * Sets whether this Marker should be rendered or not.
	 *
	 * @param visible
	 *          True if it should be rendered; false otherwise.
	 * @see #isVisible()
	 */
	@Override
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Returns the same as toString(false).
	 */
	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * Returns a short version of Marker to be used in the cut plane menu item.
	 *
	 * @param shortLabel
	 *          True to make a shorter label; false for the normal long one.
	 * @return A String to use as a Marker name.
	 */
	public String toString(boolean shortLabel)
	{
		// Number -1 (special markers) always gives an empty label, whatever shortLabel is.
		if (number==-1) return "";

		StringBuffer sb=new StringBuffer("Point ");
		sb.append(number);
		String label=null;
		if (syncObj!=null) label=syncObj.getLabel(false);

		// A short label is just "Point 3". A long one adds the POI label, e.g. "Point 3 (label)",
		// or the viewer's point string when the label is blank.
		if (StringUtils.isNotBlank(label))
			sb.append(shortLabel ? "" : " ("+label+")");
		else sb.append(shortLabel ? "" : ' '+renderer.getPointString(point));
		return sb.toString();
	}

	/**
	 * Helper constructor method.
	 *
	 * @param color The color to use.
	 * @param scaleFactor The scale factor applied to the radius.
	 */
	private void createMarker(Color color,double scaleFactor)
	{
		setColor(color);
		// Radius is fixed at creation. A later change of scale factor does not resize it.
		setRadius(RADIUS*scaleFactor);
	}

	/**
	 * Returns 0; Shape needs this implementation but Marker doesn't.
	 * @return a 0.
	 */
	@Override
	public double getDistance()
	{
		return 0;
	}

	public EditListener getListener()
	{
		// May be null. editMarker and editMarker2 then skip notification.
		return listener;
	}

	public void setListener(EditListener listener)
	{
		this.listener=listener;
	}
}
