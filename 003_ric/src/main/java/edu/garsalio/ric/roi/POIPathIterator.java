package edu.garsalio.ric.roi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 ** The POIPathIterator is an implementation of the java.awt.geom.PathIterator class,
 ** specifically wrapped to allow POIs to be drawn using the GeneralPath class as
 ** other objects that implement PathIterator are drawn.
 **
 **
 ** The POIPathIterator class implements a PathIterator for POIs. It is used to
 ** graphically represent a POI onscreen.
 **/

public class POIPathIterator implements PathIterator
	{
	/**
	 ** Flags used to determine which type of rendering is used for the POI.
	 **/

	private boolean isSelected, isHighlighted, isSpecial, isImmutable, done, 
	    isActive;
	/**
	 ** The location of the point represented in this iterator.
	 **/

	private Point point;
	/**
	 ** The coordinate system transform used to render the POI.
	 **/

	private AffineTransform transform;
	/**
	 ** The transformed location of the point and a temporary point used
	 ** as the transform source.
	 **/

	private Point2D.Double transformedPoint,tempTransformedPoint;
	/**
	 ** Special color used to render the special POI.
	 **/

	private Color specialColor, selectedColor;

	/**
	 * Static scratch objects are shared by every instance, so currentSegment must not run on two
	 * threads at once.
	 */
	private static float[] tempFlt;

	private Graphics2D g2d;

	private static Rectangle2D.Double pointRect;

	private static Ellipse2D.Double handle, handleOutter;

	private static final Color INACTIVE_COLOR = Color.DARK_GRAY;

	/**
	 ** Static initializer which initializes the static variables shared by
	 ** all POIPathIterator instances.
	 **/

	static
		{
		tempFlt = new float[2];
		pointRect = new Rectangle2D.Double(0, 0, 3, 3);
		handle = new Ellipse2D.Double();
		handleOutter = new Ellipse2D.Double();
		}

	/**
	 ** Constructor for the POIPathIterator class. This constructor is used by the
	 ** interface and is passed the location of the point, the AffineTransform used
	 ** for display, and flags describing the state of the POI.
	 **
	 ** @param aPoint (Point) containing the X and Y location of the POI which is displayed.
	 ** @param aTransform (AffineTransform) used to transform from image to screen
	 ** coordinate space.
	 ** @param selected (boolean) indicating whether this POI is currently selected.
	 ** @param special (boolean) indicating whether this POI is currently in special
	 ** display mode.
	 ** @param highlighted (boolean) indicating whether this POI is currently highlighed.
	 ** @param immutable (boolean) indicating whether this POI can be manipulated by the user.
	 ** @param aColor (java.awt.Color) containing the special color used to render
	 ** this POI in special mode.
	 ** @param active (boolean) indicating whether the POI is currently enabled.
	 ** @param ag2d (Graphics2D) object for rendering outlines.
	 **/

	public POIPathIterator(Point aPoint, AffineTransform aTransform, 
	    boolean selected, boolean special, boolean highlighted, 
	    boolean immutable, Color aColor, boolean active, Graphics2D ag2d)
		{
		point = aPoint;
		transform = aTransform;
		isSelected = selected;
		isHighlighted = highlighted;
		isSpecial = special;
		isImmutable = immutable;
		specialColor = aColor;
		isActive = active;
		g2d = ag2d;
		transformedPoint = new Point2D.Double();
		tempTransformedPoint = new Point2D.Double();
		}

	/**
	 * Yields exactly one MOVETO at the pixel centre. As a side effect it draws the marker into g2d
	 * when one was supplied.
	 */
	public int currentSegment(float[] coords)
		{			
		/**
		 ** Transform the center of the current Point from image space into user space.
		 **/
		tempTransformedPoint.setLocation(point.x+.5,point.y+.5); 
		// The 0.5 offset centres the marker in its pixel: (4, 7) is transformed as (4.5, 7.5).
		transform.transform(tempTransformedPoint, transformedPoint);
		 
		coords[0] = (float)transformedPoint.getX(); 
		coords[1] = (float)transformedPoint.getY(); 

		if(g2d!=null){
		Color oldColor=g2d.getColor();
		if(specialColor != null)
			{
			g2d.setColor(specialColor);
			}
		
		// Highlight overrides any special color for the fill.
		if(isHighlighted)
			{
			g2d.setColor(Color.WHITE);
			}
		
		pointRect.setRect((int)transformedPoint.x-1, (int)transformedPoint.y-1, 3, 3);
		// The handle is 5x5 and the outer ring 7x7, both centred on the truncated transformed
		// point.
		handle.setFrame((int)transformedPoint.x-2, (int)transformedPoint.y-2, 5, 5);
		handleOutter.setFrame((int)transformedPoint.x-3, (int)transformedPoint.y-3, 7, 7);

		// The outline is dark gray for an inactive POI unless it is highlighted or is special and
		// mutable.
		if(!isActive && !isHighlighted && (!isSpecial || isImmutable)) selectedColor = INACTIVE_COLOR;
		else selectedColor = Color.WHITE;

		// A special POI always draws its handle. The outer ring is drawn when it is highlighted or
		// mutable. A plain POI draws the ring only when selected.
		if(isSpecial)
			{
			if(isHighlighted)
				{
				if(isImmutable) g2d.fill(handle);		
				else g2d.draw(handle);

				g2d.setColor(selectedColor);
				g2d.draw(handleOutter);
				}
			else
				{
				g2d.fill(handle);

				if(!isImmutable)
					{
					g2d.setColor(selectedColor);
					g2d.draw(handleOutter);
					}
				}
			}
		else
			{
			g2d.fill(handle);

			if(isSelected)
				{
				g2d.setColor(selectedColor);
				g2d.draw(handleOutter);
				}
			}
		// The caller's color is restored so later drawing is unaffected.
		g2d.setColor(oldColor);
		}
		
		// Marks the iterator finished, so callers read one segment and stop.
		done = true; 

		return PathIterator.SEG_MOVETO; 
		}

	/**
	 * Goes through the shared float buffer, so the coordinates carry only float precision.
	 */
	public int currentSegment(double[] coords)
		{
		int type = currentSegment(tempFlt);

		coords[0] = tempFlt[0];
		coords[1] = tempFlt[1];

		return type;
		}

	public int getWindingRule()
		{
		return PathIterator.WIND_EVEN_ODD;
		}

	public boolean isDone()
		{
		return done;
		}

	/**
	 * Left empty because currentSegment already ends the iteration.
	 */
	public void next()
		{
		}
	}
