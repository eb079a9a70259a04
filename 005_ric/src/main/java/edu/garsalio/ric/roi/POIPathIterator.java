/*
 * Presents a single image point as a one-step PathIterator. The point's pixel centre is mapped
 * through the transform and returned as SEG_MOVETO. The same call paints the point's handle
 * markers onto the Graphics2D when one is given. That call also sets done, so a normal isDone,
 * currentSegment, next loop runs once and next has nothing to advance.
 */
package edu.garsalio.ric.roi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class POIPathIterator implements PathIterator {

	private Point point;
	private AffineTransform transform;
	private Point2D.Double transformedPoint;
	private Point2D.Double tempTransformedPoint;
	private boolean isHighlighted;
	private boolean isSelected;
	private boolean isSpecial;
	private boolean isImmutable;
	private boolean done;
	private boolean isActive;
	private Color specialColor;
	private Color selectedColor;

	/**
	 * The scratch buffer and handle shapes are static, so every instance shares and re-frames the
	 * same objects.
	 */
	private static float[] tempFlt = new float[2];

	private Graphics2D g2d;

	private static Rectangle2D.Double pointRect = new Rectangle2D.Double(0,0,3,3);
	private static Ellipse2D.Double handle = new Ellipse2D.Double();
	private static Ellipse2D.Double handleOutter = new Ellipse2D.Double();

	private static final Color INACTIVE_COLOR = Color.DARK_GRAY;

	/**
	 * Only stores the arguments; every geometry and colour choice is made in currentSegment.
	 */
	public POIPathIterator(Point aPoint, AffineTransform aTransform, boolean selected, boolean special, boolean highlighted, boolean immutable, Color aColor, boolean active, Graphics2D ag2d) {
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

	@Override
	public int currentSegment(float[] coords) {

		// The 0.5 offset targets the centre of the pixel before transforming.
		tempTransformedPoint.setLocation(point.x + 0.5, point.y + 0.5);
		transform.transform(tempTransformedPoint, transformedPoint);

		//from this point onward, take the transformed point x and y that houses the mouse/point location
		coords[0] = (float) transformedPoint.getX();
		coords[1] = (float) transformedPoint.getY();

		if (g2d != null) {
			// The base colour is specialColor when set, overridden by white when highlighted; the
			// caller's colour is restored at the end.
			Color oldColor = g2d.getColor();
			if (specialColor != null) {
				g2d.setColor(specialColor);
			}

			if (isHighlighted) {
				g2d.setColor(Color.WHITE);
			}

			pointRect.setRect((int)transformedPoint.x - 1, (int)transformedPoint.y - 1, 5, 5);
			// The inner handle is 7 pixels across and the outer 9, both centred on the truncated
			// transformed point.
			handle.setFrame((int)transformedPoint.x - 2, (int)transformedPoint.y - 2, 7, 7);
			handleOutter.setFrame((int)transformedPoint.x - 3, (int)transformedPoint.y - 3, 9, 9);

			//if the POI is not active, the handles are drawn in the inactive color, unless it is a special POI or 
			//is highlighted (selected) and thus is drawn in white
			if (isActive || isHighlighted || (isSpecial && !isImmutable)) {
				// The same rule the LOI iterator uses: white when active, highlighted, or special
				// and mutable, otherwise INACTIVE_COLOR.
				selectedColor = Color.WHITE;
			}
			else {
				selectedColor = INACTIVE_COLOR;
			}

			// Special points get an outer ring only when highlighted or mutable, while ordinary
			// points always get a filled handle and a ring only when selected.
			if (isSpecial) {
				if (isHighlighted) {
					//if it's immutable, still fill the pathIterator main point so it's highlighted
					if (isImmutable) {
						g2d.fill(handle);
					}
					else {
						g2d.draw(handle);
					}

					g2d.setColor(selectedColor);
					g2d.draw(handleOutter);	
				}
				else {
					g2d.fill(handle);

					if (!isImmutable) {
						g2d.setColor(selectedColor);
						g2d.draw(handleOutter);
					}
				}
			}
			else {
				g2d.fill(handle);

				if (isSelected) {
					g2d.setColor(selectedColor);
					g2d.draw(handleOutter);
				}
			}

			g2d.setColor(oldColor);
		}

		// Setting done here rather than in next ends iteration after this single step.
		done = true;
		return SEG_MOVETO;
	}

	@Override
	public int currentSegment(double[] coords) {
		// Goes through the float version so drawing happens once; the coordinates carry float
		// precision.
		int type = this.currentSegment(tempFlt);

		coords[0] = tempFlt[0];
		coords[1] = tempFlt[1];

		return type;
	}

	@Override
	public int getWindingRule() {
		return WIND_EVEN_ODD;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	/**
	 * Nothing to advance: there is one step, and isDone depends only on currentSegment having run.
	 */
	@Override
	public void next() {
	}

}
