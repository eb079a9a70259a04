/*
 * Walks a polyline of image-pixel points as a java.awt PathIterator. Each point's pixel centre is
 * mapped through an affine transform to screen space. Along the way it paints vertex handles onto
 * the given Graphics2D and appends length and angle labels to the caller's vectors. Callers must
 * run the usual isDone, currentSegment, next cycle once per step, because currentSegment carries
 * the side effects and advances the previous-point state. The first point yields SEG_MOVETO and
 * later ones SEG_LINETO. A closeable path gets one extra SEG_CLOSE step that labels the closing
 * edge and the angles at both of its ends.
 */
package edu.garsalio.ric.roi;

import edu.garsalio.ric.utilities.DisplayNumberFormatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Vector;

public class LOIPathIterator implements PathIterator {

	/**
	 * Vertices in image pixel coordinates, read by counter; the closing step also reads indexes 0
	 * and 1.
	 */
	private final Point[] points;
	private final Point2D.Double transformedPoint;
	private final Point2D.Double tempTransformedPoint;
	/**
	 * Untransformed points are stored multiplied by xSize and ySize, so distances and angles
	 * between them are in those units rather than pixels.
	 */
	private final Point2D.Double currentPoint; //non-transformed
	/**
	 * previousPoint and previousPreviousPoint hold the two vertices before the current one. A
	 * value of (-1,-1) means that vertex has not been reached yet. Both are shifted along on every
	 * SEG_LINETO.
	 */
	private final Point2D.Double previousPoint;
	private final Point2D.Double previousTransformedPoint;
	private final Point2D.Double previousPreviousPoint;
	private final Point2D.Double currentTransformedPoint;
	private final Point2D.Double previousPreviousTransformedPoint;
	private AffineTransform transform;
	/**
	 * Caller-owned lists that receive one label per edge length and per vertex angle; nothing here
	 * clears them, so iteration only appends.
	 */
	private final Vector<LOIPathLabel> angleLabels;
	private final Vector<LOIPathLabel> lengthLabels;
	private final Graphics2D g2d;
	/**
	 * These shapes are reused for every vertex and only re-framed on each call, so no shape is
	 * allocated per segment.
	 */
	private final Ellipse2D.Double endPoint = new Ellipse2D.Double();
	private final Ellipse2D.Double handleBigger = new Ellipse2D.Double();
	private final Ellipse2D.Double handleRegular = new Ellipse2D.Double();
	private final Ellipse2D.Double handleSmaller = new Ellipse2D.Double();
	private final DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);
	private final static AffineTransform identityTransform = new AffineTransform();
	private static final Font font = new Font("Arial", Font.BOLD, 12);
	private static final Font fontAngle = new Font("Arial", Font.BOLD | Font.ITALIC, 12);
	/**
	 * False until the first currentSegment call, which is what makes that call return SEG_MOVETO.
	 */
	private boolean moved;
	private final boolean isCloseable;
	/**
	 * Set only by the closing step; isDone waits for it on closeable paths.
	 */
	private boolean isClosed;
	private final boolean isSpecial;
	private final boolean isHighlighted;
	private final boolean isSelected;
	private final boolean isImmutable;
	private final boolean isStatic;
	private final boolean showLength;
	private final boolean showAngle;
	private final boolean isActive;
	/**
	 * Index of the vertex currentSegment reports. Only next advances it, and it equals
	 * points.length on the extra closing step.
	 */
	private int counter;
	private final float[] tempFlt = new float[2];
	private final double xSize;
	private final double ySize;
	/**
	 * White or INACTIVE_COLOR, chosen once in the constructor and used to outline selected or
	 * special handles.
	 */
	private Color selectedColor;
	private static final Color INACTIVE_COLOR = Color.DARK_GRAY;

	/**
	 * aLengthLabels and aAngleLabels are appended to during iteration, and ag2d is both drawn on
	 * and used to measure label text.
	 */
	public LOIPathIterator(Point[] somePoints, AffineTransform aTransform, boolean closeable, boolean selected, boolean special, boolean highlighted, boolean immutable, boolean aStatic, Color aColor, Stroke aStroke, boolean active, double sizeX, double sizeY, boolean boolLength, boolean boolAngle, Vector<LOIPathLabel> aLengthLabels, Vector<LOIPathLabel> aAngleLabels, Graphics2D ag2d) {
		points = somePoints;
		transform = aTransform;
		isCloseable = closeable;
		isSelected = selected;
		isSpecial = special;
		isHighlighted = highlighted;
		isImmutable = immutable;
		showLength = boolLength;
		showAngle = boolAngle;
		isActive = active;
		isStatic = aStatic;
		g2d = ag2d;

		//if the LOI is not active, the handles are drawn in the inactive color, unless it is a special LOI or 
		//is highlighted (selected) and thus is drawn in white
		if (isActive || isHighlighted || (isSpecial && !isImmutable)) {
			// For example, an inactive, unhighlighted LOI that is special but immutable gets
			// INACTIVE_COLOR, while being active alone is enough for white.
			selectedColor = Color.WHITE;
		}
		else {
			selectedColor = INACTIVE_COLOR;
		}

		angleLabels = aAngleLabels;
		lengthLabels = aLengthLabels;
		xSize = sizeX;
		ySize = sizeY;

		// A null transform is replaced by a shared identity, so points land at their pixel centres
		// in image coordinates.
		if (transform == null) {
			transform = identityTransform;
		}

		transformedPoint = new Point2D.Double();
		tempTransformedPoint = new Point2D.Double();
		currentPoint = new Point2D.Double(0,0);
		// (-1,-1) is the sentinel the label branches test for; the current point starts at the
		// origin and is overwritten before it is read.
		previousPoint = new Point2D.Double(-1,-1);
		previousPreviousPoint = new Point2D.Double(-1,-1);

		currentTransformedPoint = new Point2D.Double(0,0);
		previousTransformedPoint = new Point2D.Double(-1,-1);
		previousPreviousTransformedPoint = new Point2D.Double(-1,-1);
	}

	/**
	 * Returns the segment type for the current vertex. On the extra closing step it returns
	 * SEG_CLOSE and writes no coordinates. Otherwise it writes the transformed pixel centre into
	 * coords[0] and coords[1], draws that vertex's handles when g2d is set, adds any labels and
	 * updates the previous-point chain.
	 */
	@Override
	public int currentSegment(float[] coords) {

		// Reached only on closeable paths, after next has moved counter one past the last vertex;
		// the closing edge runs from the last vertex back to points[0].
		if (counter == points.length && isCloseable) {
			// Adding 0.5 targets the centre of the pixel, so edges meet the same spot the handles
			// are drawn around.
			tempTransformedPoint.setLocation(points[0].x + 0.5, points[0].y + 0.5);
			transform.transform(tempTransformedPoint, transformedPoint);

			currentPoint.setLocation(points[0].x*xSize, points[0].y*ySize);
			currentTransformedPoint.setLocation(transformedPoint);

			//if there's some point before, have length
			if (showLength && previousPoint.x != -1 && previousPoint.y != -1) {

				// Length of the closing edge in scaled units, from the last vertex (previousPoint)
				// to points[0].
				double dis = currentPoint.distance(previousPoint);
				String string = formatter.format(dis);

				TextLayout textLayout = new TextLayout(string, font, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();
				int textLayoutHeight = (int)textLayout.getBounds().getHeight();

				// Centres the label on the edge midpoint: x is the midpoint minus half the text
				// width, and y is the midpoint plus half the text height because y is the
				// baseline. With current (100,50), previous (60,30) and a 20 by 10 text box, the
				// label starts at (70,45).
				int startX = (int)(currentTransformedPoint.x - (currentTransformedPoint.x - previousTransformedPoint.x)/2 - textLayoutWidth/2);
				int startY = (int)(currentTransformedPoint.y - (currentTransformedPoint.y - previousTransformedPoint.y)/2 + textLayoutHeight/2);

				lengthLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
			}

			//if there's more than one point before, have angles at the closing point and at the first point
			if (showAngle && previousPreviousPoint.x != -1 && previousPreviousPoint.y != -1) {

				// disA and disB are the two edges meeting at previousPoint and disC is the side
				// opposite it, so the cosine rule gives the interior angle at previousPoint. For
				// (0,0),(1,0),(1,1) the sides are 1, 1 and √2, the cosine is 0 and the angle is
				// 90.
				double disA = previousPreviousPoint.distance(previousPoint);
				double disB = previousPoint.distance(currentPoint);
				double disC = currentPoint.distance(previousPreviousPoint);

				//cosine rule
				double angleC = (Math.acos((disA*disA+disB*disB-disC*disC)/(2*disA*disB))) * 180 / Math.PI; //in degrees

				String string = formatter.format(angleC) + "\u00b0"; //degrees symbol

				TextLayout textLayout = new TextLayout(string, fontAngle, g2d.getFontRenderContext());
				int textLayoutWidth = (int)textLayout.getBounds().getWidth();
				int textLayoutHeight = (int)textLayout.getBounds().getHeight();

				// Angle labels sit centred under their vertex, one text height plus 4 pixels below
				// it.
				int startX = (int)(previousTransformedPoint.x - textLayoutWidth/2);
				int startY = (int)(previousTransformedPoint.y + textLayoutHeight/1 + 4);

				angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));

				// Shifts the chain one step so the same computation measures the angle at
				// points[0], between the last vertex and points[1].
				previousPreviousPoint.setLocation(previousPoint);
				previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
				previousPoint.setLocation(currentPoint);
				previousTransformedPoint.setLocation(currentTransformedPoint);
				// points[1] is the far end of the edge leaving points[0]; the chain fields are
				// left in this shifted state after closing.
				tempTransformedPoint.setLocation(points[1].x + 0.5, points[1].y + 0.5);
				transform.transform(tempTransformedPoint, transformedPoint);
				currentPoint.setLocation(points[1].x*xSize, points[1].y*ySize);
				currentTransformedPoint.setLocation(transformedPoint);

				disA = previousPreviousPoint.distance(previousPoint);
				disB = previousPoint.distance(currentPoint);
				disC = currentPoint.distance(previousPreviousPoint);

				//cosine rule
				angleC = (Math.acos((disA*disA+disB*disB-disC*disC)/(2*disA*disB))) * 180 / Math.PI; //in degrees

				string = formatter.format(angleC) + "\u00b0"; //degrees symbol

				textLayout = new TextLayout(string, fontAngle, g2d.getFontRenderContext());
				textLayoutWidth = (int)textLayout.getBounds().getWidth();
				textLayoutHeight = (int)textLayout.getBounds().getHeight();

				startX = (int)(previousTransformedPoint.x - textLayoutWidth/2);
				startY = (int)(previousTransformedPoint.y + textLayoutHeight/1 + 4);

				angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
			}

			// Once this is set, isDone reports true and iteration ends after SEG_CLOSE.
			isClosed = true;
			return SEG_CLOSE;
		}
		else {
			// Normal step: maps the vertex at counter to its transformed pixel centre, which also
			// positions every handle frame below.
			tempTransformedPoint.setLocation(points[counter].x + 0.5, points[counter].y + 0.5);
			transform.transform(tempTransformedPoint, transformedPoint);

			//handles used for painting the point
			handleBigger.setFrame((int)transformedPoint.x - 4, (int)transformedPoint.y - 4, 9, 9);
			// Handles are 9, 7 and 5 pixels across, each offset so the truncated transformed point
			// sits at its centre.
			handleRegular.setFrame((int)transformedPoint.x - 3, (int)transformedPoint.y - 3, 7, 7);
			handleSmaller.setFrame((int)transformedPoint.x - 2, (int)transformedPoint.y - 2, 5, 5);

			//from this point onward, take the transformed point x and y that houses the mouse/point location
			coords[0] = (float) transformedPoint.getX();
			coords[1] = (float) transformedPoint.getY();

			// Without a Graphics2D only coordinates and chain state are produced, and handle
			// painting is skipped.
			if (g2d != null) {
				endPoint.setFrame((int)transformedPoint.x - 2, (int)transformedPoint.y - 2, 5, 5);

				// The first vertex gets a filled dot when mutable, then the larger handle pair.
				// The current paint colour is saved and restored so the path itself is still
				// stroked in the caller's colour.
				if (counter == 0) {
					if (!isImmutable) {
						g2d.fill(endPoint);
					}

					Color oldColor = g2d.getColor();
					if (isSpecial) {
						if (isHighlighted) {
							if (!isStatic) {
								//if it's immutable, still fill the pathIterator main point so it's highlighted
								if (isImmutable) {
									g2d.fill(handleRegular);
								}
								else {
									g2d.draw(handleRegular);
								}
							}

							g2d.setColor(selectedColor);
							g2d.draw(handleBigger);
						}
						else {
							if (!isStatic) {
								g2d.fill(handleRegular);
							}

							if (!isImmutable) {
								g2d.setColor(selectedColor);
								g2d.draw(handleBigger);
							}
						}
					}
					else {
						if (isSelected) {
							g2d.setColor(selectedColor);
							g2d.draw(handleBigger);
						}
					}
					g2d.setColor(oldColor);
				}
				else if (!isCloseable && counter == points.length - 1) {
					// For an open path the last vertex is marked like the first, but one size
					// smaller: a regular outline around a small handle. A closeable path has no
					// such end marker.
					endPoint.setFrame((int)transformedPoint.x - 2, (int)transformedPoint.y - 2, 5, 5);

					if (!isImmutable) {
						g2d.fill(endPoint);
					}

					Color oldColor = g2d.getColor();
					if (isSpecial) {
						if (isHighlighted) {
							if (!isStatic) {
								//if it's immutable, still fill the pathIterator main point so it's highlighted
								if (isImmutable) {
									g2d.fill(handleSmaller);
								}
								else {
									g2d.draw(handleSmaller);
								}
							}

							g2d.setColor(selectedColor);
							g2d.draw(handleRegular);
						}
						else {
							if (!isStatic) {
								g2d.fill(handleSmaller);
							}

							if (!isImmutable) {
								g2d.setColor(selectedColor);
								g2d.draw(handleRegular);
							}
						}
					}
					else {
						if (isSelected) {
							g2d.setColor(selectedColor);
							g2d.draw(handleRegular);
						}
					}
					g2d.setColor(oldColor);
				}
				else {
					// Interior vertices get a small filled dot only when angles are shown.
					if (showAngle) {
						g2d.fill(handleSmaller);
					}
				}
			}

			// The first vertex only seeds currentPoint and previousPoint; with no edge yet there
			// is no length or angle, and previousPreviousPoint stays at the sentinel.
			if (!moved) {
				moved = true;
				currentPoint.setLocation(points[counter].x*xSize, points[counter].y*ySize);
				currentTransformedPoint.setLocation(transformedPoint);

				previousPoint.setLocation(currentPoint);
				previousTransformedPoint.setLocation(currentTransformedPoint);

				return SEG_MOVETO;
			}
			else {
				// Each later vertex pairs with previousPoint for a length and, once three vertices
				// are known, with previousPreviousPoint for the angle at previousPoint.
				currentPoint.setLocation(points[counter].x*xSize, points[counter].y*ySize);
				currentTransformedPoint.setLocation(transformedPoint);

				//if there's some point before, have length
				if (showLength && previousPoint.x != -1 && previousPoint.y != -1) {

					double dis = currentPoint.distance(previousPoint);
					String string = formatter.format(dis);

					TextLayout textLayout = new TextLayout(string, font, g2d.getFontRenderContext());
					int textLayoutWidth = (int)textLayout.getBounds().getWidth();
					int textLayoutHeight = (int)textLayout.getBounds().getHeight();

					int startX = (int)(currentTransformedPoint.x - (currentTransformedPoint.x - previousTransformedPoint.x)/2 - textLayoutWidth/2);
					int startY = (int)(currentTransformedPoint.y - (currentTransformedPoint.y - previousTransformedPoint.y)/2 + textLayoutHeight/2);

					lengthLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
				}

				//if there's more than one point before, have angle
				if (showAngle && previousPreviousPoint.x != -1 && previousPreviousPoint.y != -1) {

					double disA = previousPreviousPoint.distance(previousPoint);
					double disB = previousPoint.distance(currentPoint);
					double disC = currentPoint.distance(previousPreviousPoint);

					//cosine rule
					double angleC = (Math.acos((disA*disA+disB*disB-disC*disC)/(2*disA*disB))) * 180 / Math.PI; //in degrees

					String string = formatter.format(angleC) + "\u00b0"; //degrees symbol

					TextLayout textLayout = new TextLayout(string, fontAngle, g2d.getFontRenderContext());
					int textLayoutWidth = (int)textLayout.getBounds().getWidth();
					int textLayoutHeight = (int)textLayout.getBounds().getHeight();

					int startX = (int)(previousTransformedPoint.x - textLayoutWidth/2);
					int startY = (int)(previousTransformedPoint.y + textLayoutHeight/1 + 4);

					angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
				}

				// Advances the chain after the labels are made, so the next call sees this vertex
				// as previousPoint.
				previousPreviousPoint.setLocation(previousPoint);
				previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
				previousPoint.setLocation(currentPoint);
				previousTransformedPoint.setLocation(currentTransformedPoint);

				return SEG_LINETO;
			}
		}
	}

	/**
	 * Delegates to the float version through the tempFlt buffer, so the side effects happen once
	 * and the coordinates carry float precision.
	 */
	@Override
	public int currentSegment(double[] coords) {
		int type = this.currentSegment(tempFlt);

		coords[0] = tempFlt[0];
		coords[1] = tempFlt[1];

		return type;
	}

	@Override
	public int getWindingRule() {
		return WIND_EVEN_ODD;
	}

	/**
	 * An open path is done once counter passes the last vertex; a closeable one needs the extra
	 * SEG_CLOSE step first, so it yields points.length + 1 segments.
	 */
	@Override
	public boolean isDone() {
		if (counter >= points.length) {
			if (isCloseable) {
				return isClosed;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Only advances the index; all the work for a step happens in currentSegment.
	 */
	@Override
	public void next() {
		counter++;
	}

}
