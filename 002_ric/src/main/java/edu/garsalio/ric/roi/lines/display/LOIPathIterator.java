package edu.garsalio.ric.roi.lines.display;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * LOIPathIterator walks the points of an LOI through an affine transform, drawing the handles and
 * collecting the length, angle and name labels along the way.
 */
public class LOIPathIterator implements PathIterator {

    /** Normal transform. */
    public static final AffineTransform IDENTITY = new AffineTransform();
    /** Font for the labels. */
    public static final Font FONT = new Font("Arial", Font.BOLD, 12);
    
    /** Font for the angle labels. */
    public static final Font FONT_ANGLE = new Font("Arial", Font.BOLD | Font.ITALIC, 12);

    /** Color for inactive items. */
    public static final Color INACTIVE_COLOR = Color.DARK_GRAY;

    /** Current coordinate. */
    private final Point2D.Double currentPoint;

    /** Current coordinate transformed. */
    private final Point2D.Double currentTransformedPoint;

    /** counter for keeping track of points in shape. */
    private int counter;

    /** Is this shape closed? */
    private boolean isClosed;

    /** Was this moved? */
    private boolean moved;

    /** Points composing shape. */
    private final Point[] points;

    /** Previous coordinate. */
    private final Point2D.Double previousPoint;

    /** Previous previous coordinate. */
    private final Point2D.Double previousPreviousPoint;

    /** Previous coordinate transformed. */
    private final Point2D.Double previousPreviousTransformedPoint;

    /** Previous coordinate transformed. */
    private final Point2D.Double previousTransformedPoint;

    /** Temporary placeholder for point information. */
    private final Point2D.Double tempTransformedPoint;

    /** Transformed coordinate. */
    private final Point2D.Double transformedPoint;
    /**
     * Affine transformation. This affine transform describes a linear mapping from current
     * coordinates to new coordinates and is used during vector transformations
     */
    private AffineTransform transform;

    /** Selected LOI color. */
    private Color selectedColor;
    /** Circle marking an end of the shape. */
    private final Ellipse2D.Double endPoint = new Ellipse2D.Double();
    /** Resizable LOI handle. */
    private final Ellipse2D.Double handleBigger = new Ellipse2D.Double();
    /** Resizable LOI handle. */
    private final Ellipse2D.Double handleRegular = new Ellipse2D.Double();
    /** Resizable LOI handle. */
    private final Ellipse2D.Double handleSmaller = new Ellipse2D.Double();

    /** Graphics 2D. */
    private final Graphics2D g2d;

    /**
     * Constructor assigns points composing shape and affine transformation. The affine along with
     * points transformation of this shape is done in currentSegment
     *
     * @param someLinePoints Points to consider drawing the shape.
     * @param aTransform Affine transformation.
     * @param closeable Is this closeable?
     * @param selected Is this selected?
     * @param special Is this special?
     * @param highlighted Is this highlighted?
     * @param immutable Is this immutable?
     * @param aStatic Is this static?
     * @param active Is this active?
     * @param sizeX Size of x.
     * @param sizeY Size of y.
     * @param boolLength Check the length of this LOI.
     * @param boollAngle Check the angle of this LOI.
     * @param aLengthLabels Length labels.
     * @param aAngleLabels Angle labels.
     * @param nameLabels Name labels.
     * @param name Name of this LOI.
     * @param ag2d Graphics 2D component
     */
    protected LOIPathIterator(final Point[] someLinePoints, final AffineTransform aTransform,
            final boolean closeable, final boolean selected, final boolean special,
            final boolean highlighted, final boolean immutable, final boolean aStatic,
            final boolean active, final double sizeX, final double sizeY, final boolean boolLength,
            final boolean boollAngle, final Vector<LOIPathLabel> aLengthLabels,
            final Vector<LOIPathLabel> aAngleLabels, final Vector<LOIPathLabel> nameLabels,
            final String name, final Graphics2D ag2d) {
        // Labels are appended to the caller's vectors only while the path is walked. With a null
        // g2d, coordinates are still produced, but nothing is drawn and no labels are added.
        points = someLinePoints;
        transform = aTransform;
        isCloseable = closeable;
        isSelected = selected;
        isSpecial = special;
        isHighlighted = highlighted;
        isImmutable = immutable;
        showLength = boolLength;
        showAngle = boollAngle;
        final boolean isActive = active;
        isStatic = aStatic;
        this.name = name;
        g2d = ag2d;
        // Outlines are white unless the shape is inactive, not highlighted, and either not special
        // or immutable; in that case they are dark gray.
        if (!isActive && !isHighlighted && (!isSpecial || isImmutable)) {
            selectedColor = INACTIVE_COLOR;
        } else {
            selectedColor = Color.WHITE;
        }
        angleLabels = aAngleLabels;
        lengthLabels = aLengthLabels;
        this.nameLabels = nameLabels;
        xSize = sizeX;
        ySize = sizeY;

        // A null transform falls back to identity, so points map one to one apart from the
        // half-pixel offset.
        if (transform == null) {
            transform = IDENTITY;
        }

        transformedPoint = new Point2D.Double();
        tempTransformedPoint = new Point2D.Double();
        currentPoint = new Point2D.Double(0, 0);
        // -1 marks that no earlier point has been seen yet; length and angle labels are skipped
        // while a coordinate is -1.
        previousPoint = new Point2D.Double(-1, -1);
        previousPreviousPoint = new Point2D.Double(-1, -1);
        currentTransformedPoint = new Point2D.Double(0, 0);
        previousTransformedPoint = new Point2D.Double(-1, -1);
        previousPreviousTransformedPoint = new Point2D.Double(-1, -1);
    }

    /** Is this closeable? */
    private final boolean isCloseable;
    /** Is shape highlighted? */
    private final boolean isHighlighted;
    /** Is this immutable? */
    private final boolean isImmutable;
    /** Is shape selected? */
    private final boolean isSelected;
    /** Is this special? */
    private final boolean isSpecial;
    /** Is this static? */
    private final boolean isStatic;
    /** True shows the angle measurement. False hides it. */
    private final boolean showAngle;
    /** True shows the length measurement. False hides it. */
    private final boolean showLength;
    /** X size (used for showing angle/length). */
    private final double xSize;
    /** Y size (used for showing angle/length). */
    private final double ySize;

    /** Number format . */
    private final MangoNumberFormatter formatter = new MangoNumberFormatter(0);

    /** Temporary float array. */
    private final float[] tempFlt = new float[2];

    /** List of the angle labels. */
    private final Vector<LOIPathLabel> angleLabels;
    /** Name of this LOI. */
    private final String name;
    
    /** List of the length labels. */
    private final Vector<LOIPathLabel> lengthLabels;
    
    /** List of the LOI name labels. */
    private final Vector<LOIPathLabel> nameLabels;

    /**
     * Return the current segment
     *
     * @see java.awt.Graphics2D
     * @param coords Array of points that represent the current segment.
     *
     * @return the segment type
     */
    @Override
    public int currentSegment(final double[] coords) {

        // Delegates to the float version, so both versions share one running state. Call it only
        // once per point, because each call advances the point history and may add labels. Only
        // two coords are filled because every segment is MOVETO, LINETO or CLOSE.
        final int type = currentSegment(tempFlt);
        coords[0] = tempFlt[0];
        coords[1] = tempFlt[1];
        return type;
    }

    /**
     * This method has the ability to move through the segment. It produces a MoveTo, LineTo, or a
     * Close command if its the last point. It also contains points which you can alter during
     * vector transformations.
     *
     * @see java.awt.Graphics2D
     * @param coords Array of floats
     * @return type int
     */
    public int currentSegment(final float[] coords) {

        // Runs one step past the last point for closeable shapes. It treats points[0] as the final
        // vertex to label the closing edge and its angles, then returns SEG_CLOSE, which isDone
        // waits for.
        if ((counter == points.length) && isCloseable) {
            // Set x and y
            tempTransformedPoint.setLocation(points[0].x + 0.5, points[0].y + 0.5);
            transform.transform(tempTransformedPoint, transformedPoint);

            // Lengths are in physical units, pixel index times pixel size. For example, pixel
            // (3,4) with sizes 0.5 and 2.0 becomes (1.5,8.0).
            currentPoint.setLocation(points[0].x * xSize, points[0].y * ySize);
            currentTransformedPoint.setLocation(transformedPoint);

            // length on the line
            if (showLength) {
                if ((previousPoint.x != -1) && (previousPoint.y != -1) && (g2d != null)) {
                    double dis = currentPoint.distance(previousPoint);
                    String string = formatter.format(dis);
                    final TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
                    int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    // Centres the text on the edge midpoint: the midpoint x minus half the text
                    // width, and the midpoint y plus half the text height.
                    int startX = (int) (currentTransformedPoint.x - ((currentTransformedPoint.x - previousTransformedPoint.x) / 2d) - (textLayoutWidth / 2d));
                    int startY = (int) (currentTransformedPoint.y - ((currentTransformedPoint.y - previousTransformedPoint.y) / 2d) + (textLayoutHeight / 2d));
                    lengthLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
                }
            }

            // angle
            if (showAngle) {
                if ((previousPreviousPoint.x != -1) && (previousPreviousPoint.y != -1) && (g2d != null)) {
                    double disA = previousPreviousPoint.distance(previousPoint);
                    double disB = previousPoint.distance(currentPoint);
                    double disC = currentPoint.distance(previousPreviousPoint);
                    double angleC;
                    // Law of cosines for the angle at previousPoint, cos C = (a² + b² − c²) /
                    // (2ab), converted to degrees. Sides 3, 4 and 5 give 90.
                    angleC = Math.acos(((disA * disA) + (disB * disB) - (disC * disC)) / (2 * disA * disB)) * 180 / Math.PI;
                    String string = formatter.format(angleC) + "°";
                    TextLayout textLayout = new TextLayout(string, FONT_ANGLE, g2d.getFontRenderContext());
                    int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    // The angle label sits centred under its vertex, one text height plus 4 pixels
                    // down.
                    int startX = (int) (previousTransformedPoint.x - (textLayoutWidth / 2d));
                    int startY = (int) (previousTransformedPoint.y + (textLayoutHeight / 1d) + 4);
                    angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));

                    // The history is shifted by hand here so that the angle at points[0] can be
                    // measured with points[1] as the following vertex.
                    previousPreviousPoint.setLocation(previousPoint);
                    previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
                    previousPoint.setLocation(currentPoint);
                    previousTransformedPoint.setLocation(currentTransformedPoint);

                    // Angle at the first point, closing the shape
                    tempTransformedPoint.setLocation(points[1].x + 0.5, points[1].y + 0.5);
                    transform.transform(tempTransformedPoint, transformedPoint);
                    currentPoint.setLocation(points[1].x * xSize, points[1].y * ySize);
                    currentTransformedPoint.setLocation(transformedPoint);

                    disA = previousPreviousPoint.distance(previousPoint);
                    disB = previousPoint.distance(currentPoint);
                    disC = currentPoint.distance(previousPreviousPoint);

                    angleC = Math.acos(((disA * disA) + (disB * disB) - (disC * disC)) / (2 * disA * disB)) * 180 / Math.PI;
                    string = formatter.format(angleC) + "°";
                    textLayout = new TextLayout(string, FONT_ANGLE, g2d.getFontRenderContext());
                    textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    startX = (int) (previousTransformedPoint.x - (textLayoutWidth / 2d));
                    startY = (int) (previousTransformedPoint.y + (textLayoutHeight / 1d) + 4);
                    angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
                }
            }

            // isDone ends a closeable path only once this flag is set.
            isClosed = true;
            return PathIterator.SEG_CLOSE;
        } else {
                // Set x and y
                tempTransformedPoint.setLocation((points[counter].x) + 0.5, (points[counter].y) + 0.5);
                transform.transform(tempTransformedPoint, transformedPoint);
                
                // Handles
                handleBigger.setFrame((int) transformedPoint.x - 4, (int) transformedPoint.y - 4, 9, 9);
                handleRegular.setFrame((int) transformedPoint.x - 3, (int) transformedPoint.y - 3, 7, 7);
                handleSmaller.setFrame((int) transformedPoint.x - 2, (int) transformedPoint.y - 2, 5, 5);
            
            // Coordinates are returned whether or not there is a graphics context, so the path
            // also serves as plain geometry.
            coords[0] = (float) transformedPoint.getX();
            coords[1] = (float) transformedPoint.getY();
            if (g2d != null) {

                endPoint.setFrame((int) transformedPoint.x - 2, (int) transformedPoint.y - 2, 5, 5);
                
                // The first point gets the larger handle pair and the last point of an open shape
                // the next size down, so the two ends can be told apart.
                if (counter == 0) {
                    if (!isImmutable) {
                        g2d.fill(endPoint);
                    }

                    // The old color is restored after the outlines, so the path itself is stroked
                    // in the shape's own color.
                    final Color oldColor = g2d.getColor();
                    if (isSpecial) {
                        if (isHighlighted) {
                            if (!isStatic) {
                                if (isImmutable) {
                                    g2d.fill(handleRegular);
                                } else {
                                    g2d.draw(handleRegular);
                                }
                            }
                            g2d.setColor(selectedColor);
                            g2d.draw(handleBigger);
                        } else {
                            if (!isStatic) {
                                g2d.fill(handleRegular);
                            }
                            if (!isImmutable) {
                                g2d.setColor(selectedColor);
                                g2d.draw(handleBigger);
                            }
                        }
                    } else {
                        if (isSelected) {
                            g2d.setColor(selectedColor);
                            g2d.draw(handleBigger);
                        }
                    }
                    g2d.setColor(oldColor);
                } else {
                    // Only open shapes mark their last point as an end; a closeable path returns
                    // to its start.
                    if (!isCloseable && (counter == (points.length - 1))) {

                        endPoint.setFrame((int) transformedPoint.x - 2, (int) transformedPoint.y - 2, 5, 5);
                        if (!isImmutable) {
                            g2d.fill(endPoint);
                        }

                        final Color oldColor = g2d.getColor();
                        if (isSpecial) {
                            if (isHighlighted) {
                                if (!isStatic) {
                                    if (isImmutable) {
                                        g2d.fill(handleSmaller);
                                    } else {
                                        g2d.draw(handleSmaller);
                                    }
                                }
                                g2d.setColor(selectedColor);
                                g2d.draw(handleRegular);
                            } else {
                                if (!isStatic) {
                                    g2d.fill(handleSmaller);
                                }
                                if (!isImmutable) {
                                    g2d.setColor(selectedColor);
                                    g2d.draw(handleRegular);
                                }
                            }
                        } else {
                            if (isSelected) {
                                g2d.setColor(selectedColor);
                                g2d.draw(handleRegular);
                            }
                        }
                        g2d.setColor(oldColor);
                    } else if (showAngle) {
                        // Mark the intermediate vertex when angles are shown
                        g2d.fill(handleSmaller);
                    }
                }
                
            }

            // The first point emitted is a MOVETO and seeds the history with itself. The first
            // length label therefore comes with the second point, and the first angle with the
            // third.
            if (!moved) {
                moved = true;
                currentPoint.setLocation(points[counter].x * xSize, points[counter].y * ySize);
                currentTransformedPoint.setLocation(transformedPoint);
                previousPoint.setLocation(currentPoint);
                previousTransformedPoint.setLocation(currentTransformedPoint);

                if (counter == 0 && StringUtils.isNotBlank(name) && (g2d != null)) {
                    // Draw the name
                    TextLayout textLayout = new TextLayout(name, FONT, g2d.getFontRenderContext());
                    int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    // At this point previousTransformedPoint equals currentTransformedPoint, so
                    // the midpoint term is zero and the name is centred 25 pixels below the first
                    // point.
                    int startX = (int) (currentTransformedPoint.x - ((currentTransformedPoint.x - previousTransformedPoint.x) / 2d) - (textLayoutWidth / 2d));
                    nameLabels.add(new LOIPathLabel(name, startX, (int) (currentTransformedPoint.y + 25), textLayoutWidth, textLayoutHeight));
                }
                
                return PathIterator.SEG_MOVETO;
            }

            currentPoint.setLocation(points[counter].x * xSize, points[counter].y * ySize);
            currentTransformedPoint.setLocation(transformedPoint);

            // length on the line
            if (showLength) {
                if ((previousPoint.x != -1) && (previousPoint.y != -1) && (g2d != null)) {
                    double dis = currentPoint.distance(previousPoint);
                    String string = formatter.format(dis);
                    final TextLayout textLayout = new TextLayout(string, FONT, g2d.getFontRenderContext());
                    final int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    final int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    final int startX = (int) (currentTransformedPoint.x - ((currentTransformedPoint.x - previousTransformedPoint.x) / 2d) - (textLayoutWidth / 2d));
                    final int startY = (int) (currentTransformedPoint.y - ((currentTransformedPoint.y - previousTransformedPoint.y) / 2d) + (textLayoutHeight / 2d));
                    lengthLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
                }
            }

            // angle
            if (showAngle) {
                if ((previousPreviousPoint.x != -1) && (previousPreviousPoint.y != -1) && (g2d != null)) {
                    double disA = previousPreviousPoint.distance(previousPoint);
                    double disB = previousPoint.distance(currentPoint);
                    double disC = currentPoint.distance(previousPreviousPoint);
                    final double angleC = Math.acos(((disA * disA) + (disB * disB) - (disC * disC)) / (2 * disA * disB)) * 180 / Math.PI;
                    String string = formatter.format(angleC) + "°";
                    TextLayout textLayout = new TextLayout(string, FONT_ANGLE, g2d.getFontRenderContext());
                    int textLayoutWidth = (int) textLayout.getBounds().getWidth();
                    int textLayoutHeight = (int) textLayout.getBounds().getHeight();
                    int startX = (int) (previousTransformedPoint.x - (textLayoutWidth / 2d));
                    int startY = (int) (previousTransformedPoint.y + (textLayoutHeight / 1d) + 4);
                    angleLabels.add(new LOIPathLabel(string, startX, startY, textLayoutWidth, textLayoutHeight));
                }
            }

            // The history shifts after every LINETO; the angle at a vertex can be computed only
            // once the point after it arrives.
            previousPreviousPoint.setLocation(previousPoint);
            previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
            previousPoint.setLocation(currentPoint);
            previousTransformedPoint.setLocation(currentTransformedPoint);

            return PathIterator.SEG_LINETO;
        }
    }

    /**
     * Return the winding rule.
     * WIND_EVEN_ODD Constant defining an even-odd winding rule for determining
     * the interior of a path.
     * See java.awt.geom.PathIterator
     *
     * @return int
     */
    @Override
    public int getWindingRule() {
        // Even-odd matters only when a closed shape is filled; regions where the path crosses
        // itself alternate between inside and outside.
        return PathIterator.WIND_EVEN_ODD;
    }

    /**
     * Test if iterator is done. Also tests for closeable and closed.
     * See java.awt.geom.PathIterator.
     *
     * @return true if iterator is done
     */
    @Override
    public boolean isDone() {

        // Open shapes finish once every point has been used. Closeable ones need one more
        // currentSegment call to return SEG_CLOSE.
        if (counter >= points.length) {
            if (isCloseable) {
                return isClosed;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Moves to the next position along a path.
     */
    @Override
    public void next() {
        // Only the index advances here; all other state changes happen in currentSegment.
        counter++;
    }
}
