/*
 * Walks an array of integer vertices as a java.awt PathIterator, returning each vertex mapped
 * through an affine transform and, for closeable paths, one final close segment. When a Graphics2D
 * is supplied, each currentSegment call also draws the vertex marker and end handles and appends
 * length and angle labels to caller-supplied vectors. Lengths and angles use vertices scaled by
 * xSize and ySize, tracked across calls in the previous and previous-previous point fields. Each
 * index should be fetched once, in order, with next() between calls; fetching one twice shifts
 * that history and adds duplicate labels.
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
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.Vector;

public class LOIPathIterator implements PathIterator{

    private Point[] points;
    /**
     * Scratch points reused on every call: tempTransformedPoint holds the pixel-centred input and
     * transformedPoint receives the transform's output.
     */
    private Point2D.Double transformedPoint;
    private Point2D.Double tempTransformedPoint;
    /**
     * The plain point fields hold vertices scaled by xSize and ySize and are used for measuring;
     * the Transformed fields hold screen positions and are used for placing labels.
     */
    private Point2D.Double currentPoint;
    private Point2D.Double previousPoint;
    private Point2D.Double previousTransformedPoint;
    private Point2D.Double previousPreviousPoint;
    private Point2D.Double currentTransformedPoint;
    private Point2D.Double previousPreviousTransformedPoint;
    
    
    private java.awt.geom.AffineTransform transform;
    private java.util.Vector<LOIPathLabel> angleLabels;
    private java.util.Vector<LOIPathLabel> lengthLabels;
    private java.awt.Graphics2D g2d;

    /**
     * Reused shapes for the 3x3 vertex marker and the 9, 7 and 5 pixel round handles; their frames
     * are reset for each vertex.
     */
    private java.awt.geom.Rectangle2D.Double pointRect =
	new java.awt.geom.Rectangle2D.Double(0, 0, 3, 3);
    private java.awt.geom.Ellipse2D.Double handleBigger = 
	new java.awt.geom.Ellipse2D.Double();
    private java.awt.geom.Ellipse2D.Double handleRegular = 
	new java.awt.geom.Ellipse2D.Double();
    private java.awt.geom.Ellipse2D.Double handleSmaller = 
	new java.awt.geom.Ellipse2D.Double();
    private DisplayNumberFormatter formatter = new DisplayNumberFormatter(0);

    private static final AffineTransform identityTransform = new AffineTransform();
    private static final Font font = new Font("Arial", Font.BOLD, 12);
    private static final Font fontAngle = new Font("Arial", Font.BOLD | Font.ITALIC, 12);

    /**
     * moved is false until the first SEG_MOVETO is returned; isClosed becomes true once SEG_CLOSE
     * has been returned, and isDone waits for it.
     */
    private boolean moved;
    private boolean isCloseable;
    private boolean isClosed;
    private boolean isSpecial;
    private boolean isHighlighted;
    private boolean isSelected;
    private boolean isImmutable;
    private boolean isStatic;
    private boolean showLength;
    private boolean showAngle;
    private boolean isActive;

    /**
     * Index of the vertex that currentSegment reports; only next() advances it.
     */
    private int counter;
    /**
     * Buffer that lets the double[] variant reuse the float[] version.
     */
    private float[] tempFlt = new float[2];

    
    private double xSize, ySize;
    private Color selectedColor;
    private static final Color INACTIVE_COLOR = Color.DARK_GRAY;

    public LOIPathIterator(Point[] points,
			   AffineTransform transform,
			   boolean isCloseable,
			   boolean isSelected,
			   boolean isSpecial,
			   boolean isHighlighted,
			   boolean isImmutable,
			   boolean isStatic,
			   Color color,
			   Stroke stroke,
			   boolean isActive,
			   double xSize,
			   double ySize,
			   boolean showLength,
			   boolean showAngle,
			   Vector<LOIPathLabel> lengthLabels,
			   Vector<LOIPathLabel> angleLabels,
			   Graphics2D g2d) {

	this.points = points;		
	this.transform = transform;
	this.isCloseable = isCloseable;
	this.isSelected = isSelected;
	this.isSpecial = isSpecial;
	this.isHighlighted = isHighlighted;
	this.isImmutable = isImmutable;
	this.showLength = showLength;
	this.showAngle = showAngle;
	this.isActive = isActive;
	this.isStatic = isStatic;
	this.g2d = g2d;

	// Handle outlines are dark gray only when the shape is inactive, not highlighted, and either
	// not special or immutable; an active or highlighted shape gets white.
	if (!this.isActive && !this.isHighlighted && (!this.isSpecial || this.isImmutable)) {
	    this.selectedColor = INACTIVE_COLOR;
	} else {
	    this.selectedColor = Color.WHITE;
	}

	

	this.angleLabels = angleLabels;
	this.lengthLabels = lengthLabels;
	this.xSize = xSize;
	this.ySize = ySize;

	// A null transform falls back to the shared identity, so each point maps to itself plus the
	// half-pixel offset.
	if (this.transform == null) {
	    this.transform = identityTransform;
	}		    

	transformedPoint = new Point2D.Double();
	tempTransformedPoint = new Point2D.Double();

	currentPoint = new Point2D.Double(0, 0);
	// (-1, -1) marks that no earlier vertex exists yet; the length and angle checks test for it,
	// so angles start only at the third vertex.
	previousPoint = new Point2D.Double(-1, -1);
	previousPreviousPoint = new Point2D.Double(-1, -1);

	currentTransformedPoint = new Point2D.Double(0, 0);
	previousTransformedPoint = new Point2D.Double(-1, -1);
	previousPreviousTransformedPoint = new Point2D.Double(-1, -1);

    }

    /**
     * Reports the vertex at counter, or the close segment once counter reaches points.length on a
     * closeable path. The first call returns SEG_MOVETO and later ones SEG_LINETO; only coords[0]
     * and coords[1] are written, and nothing is written for SEG_CLOSE.
     */
    public int currentSegment(float[] coords) {


	/** If the ROI is closeable, close it */

	if (counter == points.length && isCloseable) {

		// Close segment: measures the edge from the last vertex back to points[0]; the 0.5 offset
		// maps the pixel's centre rather than its corner.
		tempTransformedPoint.setLocation(points[0].x + 0.5, points[0].y + 0.5);
		transform.transform(tempTransformedPoint, transformedPoint);

		currentPoint.setLocation(points[0].x*xSize, points[0].y*ySize);
		currentTransformedPoint.setLocation(transformedPoint);

		if (showLength && g2d != null && previousPoint.x != -1 && previousPoint.y != -1) {

		    // Edge length in scaled units: vertices (10,0) and (13,4) with xSize=ySize=0.5 become
		    // (5,0) and (6.5,2), giving 2.5.
		    double distance = currentPoint.distance(previousPoint);
		    String label = formatter.format(distance);

		    TextLayout layout =  new TextLayout(label, font, g2d.getFontRenderContext());
		    int width = (int) layout.getBounds().getWidth();
		    int height = (int) layout.getBounds().getHeight();
		    // The label sits at the screen midpoint of the edge, shifted left by half its width
		    // and down by half its height; x from 60 to 100 with width 20 gives labelX 70.
		    int labelX = (int) (currentTransformedPoint.x -
					((currentTransformedPoint.x - previousTransformedPoint.x)/2) - width/2);
		    int labelY = (int) (currentTransformedPoint.y -
					((currentTransformedPoint.y - previousTransformedPoint.y)/2) + height/2);
		    
		    lengthLabels.add(new LOIPathLabel(label, labelX, labelY, width, height));
		    
		}

		if (showAngle && g2d != null && previousPreviousPoint.x != -1 && previousPreviousPoint.y != -1) {

		    // Angle at previousPoint by the law of cosines: (0,0), (3,0), (3,4) give sides 3, 4
		    // and 5, so acos(0) gives 90 degrees.
		    double a = previousPreviousPoint.distance(previousPoint);
		    double b = previousPoint.distance(currentPoint);
		    double c = currentPoint.distance(previousPreviousPoint);

		 double angle = (Math.acos((a*a + b*b - c*c) / (2*a*b))) * 180 / Math.PI;

		       String label = formatter.format(angle);

			label += "\u00b0";
			
		    
		    TextLayout layout = new TextLayout(label, fontAngle, g2d.getFontRenderContext());
		    int width = (int) layout.getBounds().getWidth();
		    int height = (int) layout.getBounds().getHeight();
		    // Angle labels are centred under their vertex, one text height plus 4 pixels below it.
		    int labelX = (int) (previousTransformedPoint.x - width/2);
		    int labelY = (int) (previousTransformedPoint.y + height/(1) + 4);
		    		    		    

		    angleLabels.add(new LOIPathLabel(label, labelX, labelY, width, height));

			
		    // Shifts the history so that points[0] becomes the vertex and points[1] the next one,
		    // producing the angle at the first vertex that the open pass never measured.
		    previousPreviousPoint.setLocation(previousPoint);
		    previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
		    previousPoint.setLocation(currentPoint);
		    previousTransformedPoint.setLocation(currentTransformedPoint);
		    
		    tempTransformedPoint.setLocation(points[1].x + 0.5, points[1].y + 0.5);
		    transform.transform(tempTransformedPoint, transformedPoint);
		    
		    currentPoint.setLocation(points[1].x*xSize, points[1].y*ySize);
		    currentTransformedPoint.setLocation(transformedPoint);

		    double i = previousPreviousPoint.distance(previousPoint);
		    double j = previousPoint.distance(currentPoint);
		    double k = currentPoint.distance(previousPreviousPoint);

		    double acos1 = (Math.acos((i*i + j*j - k*k) / (2*i*j))) * 180 / Math.PI;

		    String label2 = formatter.format(acos1);
		    label2 += "\u00b0";
		    
			
			TextLayout layout1 = new TextLayout(label2, fontAngle, g2d.getFontRenderContext());
			int width1 = (int) layout1.getBounds().getWidth();
			int height1 = (int) layout1.getBounds().getHeight();
			int labelX1 = (int) (previousTransformedPoint.x - width1/2);
			int labelY1 = (int) (previousTransformedPoint.y + height1/(1) + 4);

			
			angleLabels.add(new LOIPathLabel(label2, labelX1, labelY1, width1, height1));
			

		
		}
		

		// Setting isClosed lets isDone report the end after this segment.
		isClosed = true;
		return SEG_CLOSE;

	    }
	

	tempTransformedPoint.setLocation(points[counter].x + 0.5, points[counter].y + 0.5);
	transform.transform(tempTransformedPoint, transformedPoint);

	// Handles are centred on the truncated screen position, offset by 4, 3 and 2 pixels for the 9,
	// 7 and 5 pixel sizes.
	handleBigger.setFrame((int) transformedPoint.x - 4, (int) transformedPoint.y - 4, 9, 9);
	handleRegular.setFrame((int) transformedPoint.x - 3, (int) transformedPoint.y - 3, 7, 7);
	handleSmaller.setFrame((int) transformedPoint.x - 2, (int) transformedPoint.y - 2, 5, 5);

	coords[0] = (float) transformedPoint.getX();
	coords[1] = (float) transformedPoint.getY();

	
	// Drawing and labelling happen only when a Graphics2D was given; without one the iterator
	// produces geometry alone.
	if (g2d != null) {

	    pointRect.setRect((int) transformedPoint.x - 1,(int) transformedPoint.y - 1, 3, 3);

	    // Every vertex gets the 3x3 marker unless the shape is immutable.
	    if (!isImmutable) {
		g2d.draw(pointRect);
	    }


	    //draw points
	    if (counter == 0) {

		// The first vertex gets the regular handle, filled or outlined in the current colour, and
		// the bigger handle in selectedColor, depending on the special, highlighted, static,
		// immutable and selected flags; the caller's colour is saved here and restored after.
		Color color = g2d.getColor();
		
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

		g2d.setColor(color);

	    } else if (! isCloseable && counter == points.length - 1){

		// On an open path the last vertex is marked the same way one size down, using the smaller
		// and regular handles.
		Color color = g2d.getColor();
		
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

		g2d.setColor(color);

	    }
	}
	    
	// The first reported vertex starts the path and seeds the history, so no length is measured
	// for it.
	if (!moved) {

	    moved = true;
	    currentPoint.setLocation(points[counter].x*xSize, points[counter].y*ySize);
	    currentTransformedPoint.setLocation(transformedPoint);
	    previousPoint.setLocation(currentPoint);
	    previousTransformedPoint.setLocation(currentTransformedPoint);
	    return SEG_MOVETO; //moving

	} else {
	    //lines

	    currentPoint.setLocation(points[counter].x*xSize, points[counter].y*ySize);
	    currentTransformedPoint.setLocation(transformedPoint);
		    
	    if (showLength && g2d != null && previousPoint.x != -1 && previousPoint.y != -1) {
		double distance = currentPoint.distance(previousPoint);
		String label = formatter.format(distance);

		TextLayout layout =  new TextLayout(label, font, g2d.getFontRenderContext());		
		int width = (int) layout.getBounds().getWidth();
		int height = (int) layout.getBounds().getHeight();
		int labelX = (int) (currentTransformedPoint.x -
				    ((currentTransformedPoint.x - previousTransformedPoint.x)/2) - width/2);
		int labelY = (int) (currentTransformedPoint.y -
				    ((currentTransformedPoint.y - previousTransformedPoint.y)/2) + height/2);

		lengthLabels.add(new LOIPathLabel(label, labelX, labelY, width, height));

	    }

	    // The angle is measured at the previous vertex and needs two earlier vertices.
	    if (showAngle && g2d != null && previousPreviousPoint.x != -1 && previousPreviousPoint.y != -1) {

		double a = previousPreviousPoint.distance(previousPoint);
		double b = previousPoint.distance(currentPoint);
		double c = currentPoint.distance(previousPreviousPoint);

		double angle = (Math.acos((a*a + b*b - c*c) / (2*a*b))) * 180 / Math.PI;
		    
		String label = formatter.format(angle);
		label += "\u00b0";
		    
		TextLayout layout =  new TextLayout(label, fontAngle, g2d.getFontRenderContext());
		
		int width = (int) layout.getBounds().getWidth();
		int height = (int) layout.getBounds().getHeight();
		
		int labelX = (int) (previousTransformedPoint.x - width/2);
		int labelY = (int) (previousTransformedPoint.y + height/(1) + 4);

		angleLabels.add(new LOIPathLabel(label, labelX, labelY, width, height));

	    }

	    // The history shifts one step so that the next call measures from this vertex.
	    previousPreviousPoint.setLocation(previousPoint);
	    previousPreviousTransformedPoint.setLocation(previousPreviousPoint);
	    previousPoint.setLocation(currentPoint);
	    previousTransformedPoint.setLocation(currentTransformedPoint);

	    return SEG_LINETO;

	} 

    }
    /**
     * Behaves like the float version, including its drawing and label side effects, so the two
     * variants should not both be called for one index.
     */
    public int currentSegment(double[] coords) {
	int currentSegment = currentSegment(tempFlt);
	coords[0] = tempFlt[0];
	coords[1] = tempFlt[1];
	return currentSegment;
    }


    /**
     * Even-odd filling leaves regions unfilled where a self-crossing outline covers them an even
     * number of times.
     */
    public int getWindingRule() {
        return WIND_EVEN_ODD;
    }

    /**
     * Return true when the iterator's location reaches the end point
     * of the path.
     *
     * @return True if the iterator is done.
     */
    public boolean isDone() {
        // For closeable paths, passing the last vertex is not enough; the SEG_CLOSE call must
        // happen first.
        if (counter >= points.length) {
	    if (isCloseable) {
		return isClosed;
	    }

	    return true;

	} else {
	    return false;
	}
    }

    /**
     * Move the iterator to the next point.
     */
    public void next() {
	counter ++;
    }


}// end LOIPathIterator
