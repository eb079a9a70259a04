package edu.garsalio.ric.roi.lines.display;

import edu.garsalio.ric.mango.components.MangoNumberFormatter;
import edu.garsalio.ric.roi.Line;
import edu.garsalio.ric.roi.ROI;
import edu.garsalio.ric.roi.ROIColor;
import edu.garsalio.ric.roi.lines.LineListener;
import edu.garsalio.ric.roi.lines.LineUser;
import edu.garsalio.ric.roi.lines.operations.ConvexHullOperations;
import edu.garsalio.ric.utilities.MathUtilities;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageBounds;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeData;
import edu.garsalio.ric.volume.operations.stats.AnalysisImpl;
import edu.garsalio.ric.volume.operations.stats.LineStatROIOp;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * A line of interest on one slice, kept as integer pixel vertices that may be closed into a
 * polygon. It implements Shape so Java2D can draw and hit-test it, and setNext/getNext chain
 * LOIShapes into a singly linked list.
 */
public class LOIShape implements Line, ROI, Shape {
    private Color specialColor;
    private Graphics2D g2d;
    private LOIShape next;
    private LineListener listener;
    private LineUser user;
    private String name;
    private Stroke specialStroke;
    private boolean closed;
    private boolean isHighlighted;
    private boolean isImmutable;
    private boolean isPOI;
    private boolean isPermanent;
    private boolean isSpecial;
    private boolean selected;
    private boolean showAngle;
    private boolean showLength;
    private int color;
    private int sliceDirection;
    private int sliceNum;
    private VolumeData volData;
    /**
     * Reused by editLineAt to avoid allocating a Point on each call.
     */
    private final Point touchPoint = new Point();
    private final Vector<LOIPathLabel> angleLabels = new Vector<>();
    private final Vector<LOIPathLabel> lengthLabels = new Vector<>();
    private final Vector<LOIPathLabel> nameLabels = new Vector<>();
    
    private final Vector<Point2D> allPoints = new Vector<>();
    /**
     * Vertices in drawing order. A closed shape joins the last point back to the first, and no
     * closing point is stored.
     */
    private final Vector<Point> points = new Vector<>();
    
    public final static Color COLOR_HIGHLIGHT = new Color(0xD9D919);
    
    public final static Font FONT = new Font("Arial",Font.BOLD, 12);
    public final static Font FONT_NAME = new Font("SansSerif",Font.BOLD, 16);
    
    public final static MangoNumberFormatter FORMATTER = new MangoNumberFormatter();
    
    /**
     * Copy constructor.
     * @param aLOI
     */
    public LOIShape(LOIShape aLOI) {

        // Points are cloned so the copy and the source never share Point objects.
        for(int ctr=0, size=aLOI.points.size(); ctr < size; ctr++)
            points.add((Point)aLOI.points.elementAt(ctr).clone());
        
        sliceNum        = aLOI.sliceNum;
        sliceDirection  = aLOI.sliceDirection;
        color           = aLOI.color;
        isPOI           = aLOI.isPOI;
        
        setListenerAndUser(aLOI.user, aLOI.listener);
        closed          = aLOI.closed;
        isImmutable     = aLOI.isImmutable;
        // Name, highlighted, permanent, special state, special color and stroke, label flags and
        // graphics are not copied. They start at their defaults, and selection is cleared.
        selected        = false;
        next            = null;
    }//end Constructor
    
    /**
     * Copy constructor that copies the points of a LOI and scales them to the
     * new image size.
     * @param aLOI
     * @param ratioX ratio of the new image size/old image size in the X direction.
     * @param ratioY ratio of the new image size/old image size in the Y direction.
     */
    public LOIShape(LOIShape aLOI, double ratioX, double ratioY) {
        
        Point aPoint = null;
        for(int ctr = 0, size=aLOI.points.size(); ctr < size; ctr++) {
            aPoint = (Point)aLOI.points.elementAt(ctr).clone();
            // Scaled coordinates are truncated. Example: x = 5 with ratioX = 0.5 becomes 2.
            aPoint.x = (int)(aPoint.x*ratioX);
            aPoint.y = (int)(aPoint.y*ratioY);
            points.add(aPoint);
        }
        
        sliceNum        = aLOI.sliceNum;
        sliceDirection  = aLOI.sliceDirection;
        color           = aLOI.color;
        isPOI           = aLOI.isPOI;
        
        setListenerAndUser(aLOI.user, aLOI.listener);
        closed          = aLOI.closed;
        isImmutable     = aLOI.isImmutable;
        selected        = false;
        next            = null;
    }//end Constructor
    
    public LOIShape(PathIterator it, int sliceNum, int color,
                    LineListener listener, LineUser user) {
        
        this.sliceNum = sliceNum;
        this.color = color;
        
        // Listener and user are set before setPath. decimate's shapeChanged call then already
        // reaches this listener, with this shape not yet fully constructed.
        setListenerAndUser(user, listener);
        setPath(it);
    }//end Constructor
    
    /**
     * Breaks a closed shape so that the beginning and end points are
     * the points specified. The LOI is then no longer closed.
     *
     * @param breakPoint the point that is to be the beginning and end point
     * for a closed shape.
     */
    public void breakClosedShape(Point breakPoint) {
        // Open shapes only get the flag reset and the notification. For closed shapes, breakPoint
        // must equal one of the points by coordinates, since the search below compares with
        // equals.
        if(closed) {
            Vector<Point> pointsCopy = new Vector<Point>();
            int size = points.size();
            //Copy points
            for(int ctr = 0; ctr < size; ctr++)
                pointsCopy.add((Point)points.elementAt(ctr).clone());
            //Remove connecting point
            points.remove(points.firstElement());
            //Find index in points copy of breakPoint
            int ctr = 0;
            for(; ctr < size &&
                    !pointsCopy.elementAt(ctr).equals(breakPoint);
                ctr++);
            // The list first loses one element and is then rewritten in place, not reordered. The
            // result runs from the point after breakPoint round to the point before it. Example:
            // [A,B,C,D] broken at C becomes [D,A,B]. Point objects held elsewhere now carry
            // another vertex's coordinates.
            int pointsCtr = 0;
            //Add from breakPoint to end of points
            for(int ctr2 = ctr+1; ctr2 < size; ctr2++)
                points.elementAt(pointsCtr++).setLocation
                    (pointsCopy.elementAt(ctr2));
            //Add from beginning to breakPoint
            for(int ctr2 = 0; ctr2 < ctr; ctr2++)
                points.elementAt(pointsCtr++).setLocation
                    (pointsCopy.elementAt(ctr2));
        }//end if statement
        closed = false;
        if(listener != null)
            listener.shapeChanged(this);
    }//end method breakClosedShape

    /**
     * Creates a Vector of Points to connect the LOI points;
     * these Points can be used for calculating intersections
     * or for other purposes that require integer coordinate
     * pairs.
     *
     * @return Vector of interpolated points
     */
    @Override
    public Vector<Point2D> makeInterpolatedPoints() {

        // The returned Vector is the allPoints field itself. The next call to either interpolation
        // method clears and refills it, so callers that keep a result must copy it.
        allPoints.clear();
        
        Point destination = new Point(); //equivalent to current
        Point previous    = new Point(); //equivalent to source
        Point current     = new Point(); //used create the interpolated points
        
        double[] segment = new double[4];

        // move-to for first point.
        PathIterator it = getPathIterator(null);

        // The first segment is taken as the start point. Coordinates are truncated to int pixels.
        it.currentSegment(segment);
        previous.setLocation((int)segment[0], (int)segment[1]);

        // Go to second point
        it.next();

        current.setLocation(previous);
        
        allPoints.add(new Point(current));

        // Sequence of line-tos.
        while(!it.isDone()) {
            it.currentSegment(segment);
            
            destination.setLocation((int)segment[0], (int)segment[1]);

            int distanceX = Math.abs(destination.x - previous.x);
            int distanceY = Math.abs(destination.y - previous.y);

            // slopeX is x per y step and slopeY is y per x step. A zero divisor yields 0, and that
            // value is only used on the branch that steps the other axis.
            double slopeX = distanceY == 0 ? 0 : ((double)distanceX)/distanceY;
            double slopeY = distanceX == 0 ? 0 : ((double)distanceY)/distanceX;

            int incrementX = destination.x - previous.x > 0 ? 1 : -1;
            int incrementY = destination.y - previous.y > 0 ? 1 : -1;

            // Steps one pixel at a time along the longer axis and rounds the other with +0.5
            // before the int cast. Example: (0,0) to (4,2) adds (1,1),(2,1),(3,2), then (4,2)
            // below.
            if(distanceX > 0 && distanceX >= distanceY) {
                for(int ctr = 1; ctr < distanceX; ctr++) {
                    current.setLocation(ctr*incrementX + previous.x,
                            (int)(previous.y + ctr*slopeY*
                                incrementY + 0.5));
                    allPoints.add(new Point(current));
                }//end for
            }//end if
            else if(distanceY > 0 && distanceY > distanceX) {
                for(int ctr = 1; ctr < distanceY; ctr++) {
                    current.setLocation((int)(previous.x +
                            ctr*slopeX*incrementX + 0.5),
                            ctr*incrementY + previous.y);
                    allPoints.add(new Point(current));
                }//end for
            }//end else if

            //Add the destination to complete the line interpolation
            current.setLocation(destination);
            // The end of each segment is added once and serves as the start of the next, so shared
            // vertices are not repeated. A zero-length segment falls through both branches and
            // adds its destination a second time.
            allPoints.add(new Point(current));

            previous.setLocation(destination);
            it.next();
        }//end while
        return allPoints;
    }//end method makeInterpolatesPoints

    /**
     * Creates a Vector of Point2Ds that interpolate the LOI in MM based on
     * the specified multiplier. The run-time this method
     * executes in is dependent upon the multiplier given. These Point2Ds are
     * useful for more precise calculations.
     *
     * @param multiplier indicates how many points to create between the actual points
     * @return Vector of interpolated points
     */
    @Override
    public Vector<Point2D> makeInterpolatedPointsMM(double multiplier) {
        // Path coordinates are scaled by the user's voxel sizes for this slice direction.
        // multiplier is the spacing between added points in those scaled units and must be greater
        // than zero; otherwise the stepping loops never reach the destination. A user is required.
        allPoints.clear();
        
        Point2D.Double destination = new Point2D.Double();
        Point2D.Double previous = new Point2D.Double();
        Point2D.Double current = new Point2D.Double();

        double[] segment = new double[4];
        
        double xSize = user.getXSize(this.sliceDirection);
        double ySize = user.getYSize(this.sliceDirection);

        // move-to for first point.
        PathIterator it = this.getPathIterator(null);
        it.currentSegment(segment);
        previous.setLocation((segment[0]) * xSize, (segment[1]) * ySize);
        
        // Increment the PathIterator. Now at second point.
        it.next();
        // current carries over from one segment to the next. The step below always starts from the
        // previous destination, because current is set to it at the end of each pass.
        current.setLocation(previous);
        
        allPoints.add(new Point2D.Double(current.getX(), current.getY()));

        //Sequence of line-tos.
        while (!it.isDone()) {
            it.currentSegment(segment);
            
            destination.setLocation(segment[0] * xSize, segment[1] * ySize);
            
            double distanceX = Math.abs(destination.x - previous.x);
            double distanceY = Math.abs(destination.y - previous.y);
            
            double slopeY = distanceX == 0 ? 0 : (distanceY) / (distanceX);
            
            int incrementX = destination.x - previous.x > 0 ? 1 : -1;
            int incrementY = destination.y - previous.y > 0 ? 1 : -1;
            
            if(distanceY == 0) {
                while(current.distance(destination) > multiplier) {
                    current.setLocation(current.x + (multiplier) * incrementX, current.y);
                    allPoints.add(new Point2D.Double(current.getX(), current.getY()));
                }
            }
            else if(distanceX == 0) {
                while(current.distance(destination) > multiplier) {
                    current.setLocation(current.x, current.y + (multiplier) * incrementY);
                    allPoints.add(new Point2D.Double(current.getX(), current.getY()));
                }
            }
            else {
                // theta equals atan(slopeY), so the step splits into x and y parts of total length
                // multiplier. Example: (0,0) to (3,4) with multiplier 1 gives steps of 0.6 and
                // 0.8. That adds (0.6,0.8), (1.2,1.6), (1.8,2.4), (2.4,3.2), then (3,4).
                double hyp = Math.sqrt(1+MathUtilities.pow(((slopeY)),2));
                double theta = Math.asin((slopeY)/ (hyp ));//angle in radians
                double disAlongX = Math.cos(theta) * multiplier;
                double disAlongY = Math.sin(theta) * multiplier;
                // Steps stop once the remaining distance is at most multiplier, so the last gap
                // before the destination lies in (0, multiplier].
                while(current.distance(destination) > multiplier) {
                    current.setLocation(current.x + (disAlongX) * incrementX, current.y + (disAlongY) * incrementY);
                    allPoints.add(new Point2D.Double(current.getX(), current.getY()));
                }
            }
            //Add the destination to complete the line interpolation
            current.setLocation(destination);
            allPoints.add(new Point2D.Double(current.getX(), current.getY()));
            
            previous.setLocation(destination);
            
            it.next(); 
        }//end while
        
        return allPoints;
    } //end method makeInterpolatesPointsMM
    
    /**
     * Joins two LOIShapes together.
     *
     * The first LOIShape is the one joined to.
     * The second LOIShape is the one to join.
     *
     * @param connectingShape the shape to be added to the first LOIShape.
     * @param connectionPoint a point common to both LOIShapes.
     */
    public void connect(LOIShape connectingShape, Point connectionPoint) {
        // Only open shapes are joined. This also keeps getEndPoint from returning null below.
        if(!closed) {
            double[] segment = new double[4];
            
            int lastSegX;
            int lastSegY;
            int currentSegX;
            int currentSegY;
            
            // Appending at the end skips the connecting shape's first point, which is taken to be
            // the shared connection point.
            if(connectionPoint.equals(getEndPoint())) {
                lastSegX = getEndPoint().x;
                lastSegY = getEndPoint().y;

                PathIterator it = connectingShape.getPathIterator(null);
                // Go to second point
                it.next();

                // line to other points
                while(!it.isDone()) {
                    it.currentSegment(segment);
                    currentSegX = (int)segment[0];
                    currentSegY = (int)segment[1];

                    // Consecutive repeats from the connecting shape are skipped.
                    if(lastSegX != currentSegX || lastSegY != currentSegY)
                        points.add(new Point(currentSegX, currentSegY));

                    lastSegX = currentSegX;
                    lastSegY = currentSegY;

                    it.next();
                }//end while

                // The shape closes when its ends are within 4 pixels. Example: a gap of (3,2) has
                // length about 3.61, so it closes. No closing point is added.
                if(points.lastElement().distance(points.firstElement()) < 4.0)
                    closed = true;
            }//end if
            else if(connectionPoint.equals(getStartPoint())) {
                lastSegX = getStartPoint().x;
                lastSegY = getStartPoint().y;

                PathIterator it = connectingShape.getPathIterator(null);
                
                // Go to second point
                it.next();

                // line to other points
                while(!it.isDone()) {
                    it.currentSegment(segment);
                    currentSegX = (int)segment[0];
                    currentSegY = (int)segment[1];
                    
                    // Each point is inserted at index 0, so the connecting shape's points end up
                    // in front of the start point in reverse order.
                    if(lastSegX != currentSegX || lastSegY != currentSegY)
                        points.insertElementAt(new Point(currentSegX, currentSegY), 0);

                    lastSegX = currentSegX;
                    lastSegY = currentSegY;
                    
                    it.next();
                }//end while

                if(points.lastElement().distance(points.firstElement()) < 4.0)
                    closed = true;
            }//end else if
            
            // Runs even when connectionPoint matched neither end. In that case no points were
            // added.
            decimate();
        }//end if

        if(listener != null)
            listener.shapeChanged(this);	
    }//end method connect

    /**
     * Tests if the specified coordinates are inside the boundary.
     * This method does not determine which fill style is used when
     * determining inside or outside of the bounds.
     *
     * @param x the specified X coordinate
     * @param y the specified Y coordinate
     * @return true if the specified coordinates are inside the boundary;
     * false otherwise.
     */
    @Override
    public boolean contains(double x, double y) {
        /* Ray casting method. */
        int crossings = 0;
        boolean isIntersection = true;
        // The polygon is always treated as closed: the first segment runs from the last point to
        // the first, whatever the closed flag says. The point list must not be empty.
        int size = points.size();
        Point previous = null;
        Point current = null;
        double slope = 0;

        //Set previous to last value
        previous = points.elementAt(size - 1);

        for(int ctr = 0; ctr < size; ctr++) {
            isIntersection = true;
            current = points.elementAt(ctr);
            //Skip checking the segment if neither of its
            //two points lies below the point.
            if(previous.y < y || current.y < y) {
                /* First case, when the first point of the segment has an x
                   value less than the x-value of the point given
                   and the second point has an x-value that is greater than
                   the x-value of the point given, the segment may
                   be crossed by the ray.
                   The special subcase of (previous.x == x) applies
                   where the x-value of previous is equal to the x-value of
                   the point. */
                if(previous.x <= x && current.x > x) {
                    /* If subcase applies, then the point to check is updated
                       to be two points instead of one. */
                    if(previous.x == x) {
                        // The vertex previous sits on the ray. Walk back past any points with the
                        // same x to learn which side the path came from. Index ctr - 1 is previous
                        // itself, so the walk starts at ctr - 2 and wraps to the end of the list.
                        Point direction = previous;
                        /* Checks preceding points and updates current so that
                           current is two points. */
                        int dirIndex = ctr - 2;

                        // The walk always ends because current, at index ctr, has an x greater
                        // than the tested x.
                        while(direction.x == x) {
                            if(dirIndex < 0)
                                dirIndex = size - 1;

                            direction = points.elementAt(dirIndex);
                            
                            // The points are on the same vertical line.
                            if(direction.x == x) {
                                // Continue backwards if possible
                                dirIndex--;                                
                            }
                            else {
                            /*
                              If the direction of the ray and the segment are going
                              in the same direction then the ray does not intersect
                              the segment.
                              Otherwise, the ray cuts through the segment and then
                              enters it again as it turns upright. This does not affect
                              the perimeter so we treat this as the ray only intersects
                              the segment once. If this occurs, then the values to the
                              right of the ray do not change.
                            */
                                isIntersection = direction.x < previous.x;
                                // Coming from the left means the path crosses the ray. Coming from
                                // the right means it only touches the ray and turns back, so no
                                // crossing is counted.
                                dirIndex--;
                                break;
                            }
                        }//end while
                    }//end if (previous.x == x)

                    if(isIntersection) {
                        /* Calculates the slope of the segment to crossed by the ray,
                           the least y-value of the segment, and subtracts the x-values
                           of the lower point and the point given. The least y-value is
                           used because the crossing has to be between the ray and the
                           segment, thus when the ray is extended in a horizontal line,
                           one end of the segment must be above and the other below
                           the ray. */
                        slope = Math.abs((double)(previous.y - current.y)/
                                (previous.x - current.x));
                        // Both ends differ in x here, so the slope never divides by zero. The
                        // segment's y at the ray's x is measured from its lower-y end. Example:
                        // previous (0,0), current (4,8), tested point (1,5) gives slope 2, lowerY
                        // 0, xDiff 1. That is 2 < 5, so one crossing.
                        int lowerY = previous.y < current.y ?
                                previous.y : current.y;
                        double xDiff = Math.abs((previous.y < current.y) ?
                                (previous.x - x) : (current.x - x));

                        /* If the segment reaches below the y-location of the
                           point checked at the point's x-value then
                           the ray will cross the segment. */
                        if((lowerY + (slope*xDiff)) < y)
                            crossings++;
                    }//end if
                }//end if (previous.x <= xLoc && current.x > xLoc)
                /* Second case, the same as above, except where the first point
                   has an x-value greater than the x-value of the point given */
                else if(previous.x > x && current.x <= x) {
                    /* If subcase applies, then the point to check is updated
                       to be two points instead of one. */
                    if(current.x == x) {
                        // Same walk as above, mirrored. current sits on the ray, so look forward
                        // from ctr + 1, wrapping to 0. It ends because previous has an x greater
                        // than the tested x.
                        Point direction = current;
                        /* Checks following points and updates current so that
                           current is two points. */
                        int dirIndex = ctr + 1;

                        while(direction.x == x) {
                            if(dirIndex >= size)
                                dirIndex = 0;
                            
                            direction = points.elementAt(dirIndex);

                            if(direction.x == x) {
                                // continue forwards
                                dirIndex++;
                            }
                            else {
                                /*
                                  If the direction of the ray and the segment are going
                                  in the same direction then the ray does not intersect
                                  the segment.
                                  Otherwise, the ray cuts through the segment and then
                                  enters it again as it turns upright. This does not affect
                                  the perimeter so we treat this as the ray only intersects
                                  the segment once. If this occurs, then the values to the
                                  right of the ray do not change.
                                */
                                isIntersection = direction.x < current.x;
                                dirIndex++;
                                break;
                            }
                        }//end while
                    }//end if(current.x == x)

                    if(isIntersection) {
                        //Calculate slope
                        slope = Math.abs((double)(previous.y - current.y)/
                                        (previous.x - current.x));
                        int lowerY = previous.y < current.y ?
                                previous.y : current.y;
                        double xDiff = Math.abs((previous.y < current.y) ?
                                (previous.x - x) : (current.x - x));

                        if((lowerY + (slope*xDiff)) < y) {
                            crossings++;
                        }
                    }//end if
                }//end else if (previous.x > x && current.x <=x)
            }//end if (previous.y < y || current.y < y)

            //Move to next segment
            previous = current;
        }//end for

        // If the number of crossings is odd then the point is within
        // the segments in the vector.
        return ((crossings % 2) != 0) ? true : false;
    }//end method contains

    /**
     * Tests if the interior of the Shape entirely contains the
     * specified rectangular area.  All coordinates that lie inside
     * the rectangular area must lie within the Shape for the
     * entire rectangle to be contained in the Shape.
     *
     * This method does not have an implementation.
     *
     * @param x the X coordinate of the top-left corner of the
     *			  specified rectangular area
     * @param y the Y coordinate of the top-left corner of the
     *			  specified rectangular area
     * @param w the width of the specified rectangular area
     * @param h the height of the specified rectangular area
     * @return always <code>false</code>.
     */
    @Override
    public boolean contains(double x, double y, double w, double h) {
        return false;
    }//end method contains

    /**
     * Tests if a specified {@link Point2D} is
     * inside the boundary of the Shape.
     *
     * @param p the specified <code>Point2D</code>
     * @return <code>true</code> if the <code>Point2D</code> is
     * contained in the Shape's boundary;
     * <code>false</code> otherwise.
     */
    @Override
    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }//end method contains

    /**
     * Tests if the interior of the Shape entirely contains the
     * specified <code>Rectangle2D</code>.
     *
     * This method does not have an implementation.
     * @param r the specified <code>Rectangle2D</code>
     * @return always <code>false</code>.
     */
    @Override
    public boolean contains(Rectangle2D r) {
        return false;
    }//end method contains

    /**
     * Finds the convex hull of a LOIShape and removes the concave points
     * from it.
     */
    public void convexHull() {
        ConvexHullOperations op = new ConvexHullOperations();
        op.doOperation(this);
    }//end method convexHull

    /**
     * Deletes the Point specified from the LOIShape. The LOIShape is opened
     * if fewer than three points remain.
     *
     * @param aPoint the point to remove.
     */
    public void deletePoint(Point aPoint) {
        // Vector.remove(Object) drops the first point with equal coordinates, not necessarily the
        // same instance.
        points.remove(aPoint);
        // Fewer than three points cannot enclose an area, so the shape is reopened.
        if(getNumPoints() < 3)
            closed = false;
        if(listener != null)
            listener.shapeChanged(this);
    }//end method deletePoint

    /**
     * Draws the length and angle labels of this LOI.
     */
    public void drawLabels() {
        String text = null;
        LOIPathLabel pl = null;
        // setGraphics must have been called first, because all drawing goes through g2d.
        Enumeration<LOIPathLabel> en = lengthLabels.elements();
        while(en.hasMoreElements()) {
            pl = en.nextElement();
            g2d.setFont(FONT);
            
            g2d.setColor(ROIColor.getColor(this.color));
            // yLoc is the text baseline. The box pads the text by 2 pixels on each side and sits
            // above the baseline.
            g2d.fillRoundRect(pl.xLoc - 2, pl.yLoc - pl.ySize - 2,
                              pl.xSize + 4, pl.ySize + 4, 8, 8);

            g2d.setColor(Color.DARK_GRAY);

            text = pl.label;
            g2d.drawString(text, pl.xLoc, pl.yLoc);
        }//end while

        en = angleLabels.elements();

        while(en.hasMoreElements()) {
            pl = en.nextElement();
            g2d.setFont(FONT);

            g2d.setColor(ROIColor.getColor(this.color));

            // Angle labels and their boxes are drawn 8 pixels below their stored location.
            g2d.fillRoundRect(pl.xLoc - 2, pl.yLoc - pl.ySize - 2 + 8,
                              pl.xSize + 4, pl.ySize + 4, 8, 8);

            g2d.setColor(Color.DARK_GRAY);

            text = pl.label;
            g2d.drawString(text, pl.xLoc, pl.yLoc + 8);
        }//end while
    }//end method drawLabels
    
    /**
     * Draws the name of this LOI
     */
    public void drawName () {
        LOIPathLabel pl;
        Enumeration<LOIPathLabel> en = nameLabels.elements();
        while(en.hasMoreElements()) {
            pl = en.nextElement();
            g2d.setFont(FONT_NAME);
            // When selected, a white copy one pixel to the left sits under the colored text.
            if(this.isSelected()) {
                g2d.setColor (Color.WHITE);
                g2d.drawString(pl.label, pl.xLoc-1, pl.yLoc);
            }
            
            g2d.setColor(ROIColor.getColor(this.color));
            g2d.drawString(pl.label, pl.xLoc, pl.yLoc);   
        }
    }
    
    /**
     * Edits a line to turn it into the drag position
     * of the mouse. If the point, touchPoint, given is within the target
     * touch size of a turning point of a line then that turning point is
     * returned for editing. Otherwise a turning point
     * is added between the turning points closest to the touchPoint.
     *
     * @param aPoint the point the line should be edited to touch.
     * @param targetTouchSize the distance within which a point is touched.
     * @return the Point that has been edited. Returns null if no
     * point has been edited.
     */
    public Point editLineAt(Point aPoint, int targetTouchSize) {
        return editLineAt(aPoint, targetTouchSize, true);
    }
            
    /**
     * Edits a line to turn it into the drag position
     * of the mouse. If the point, touchPoint, given is within the target
     * touch size of a turning point of a line then that turning point is
     * returned for editing. Otherwise a turning point
     * is added between the turning points closest to the touchPoint.
     *
     * @param aPoint the point the line should be edited to touch.
     * @param targetTouchSize the distance within which a point is touched.
     * @param allowInsert set to true if turning points can be inserted to edit the line.
     * @return the Point that has been edited. Returns null if no
     * point has been edited.
     */
    public Point editLineAt(Point aPoint, int targetTouchSize,
                            boolean allowInsert) {
        //Set touchPoint (which is a Point instance) to the Point given
        //to eliminate repeated creations of Points.
        touchPoint.x = aPoint.x;
        touchPoint.y = aPoint.y;
		
        Point previous = null, temp = null, closest = null;
        double closestDistance = 0, distance = 0;

        // For a closed shape the closing segment, from the last point to the first, is checked
        // first.
        if(closed)
            previous = points.elementAt(points.size()-1);

        Enumeration<Point> en = points.elements();
        while(en.hasMoreElements()) {
            temp = en.nextElement();
            distance = touchPoint.distance(temp);

            // Finds the nearest existing vertex. A hit requires a distance strictly below
            // targetTouchSize. With no points, closest stays null and closestDistance stays 0, so
            // any positive size returns null.
            if(closest == null || distance < closestDistance) {
                closest = temp;
                closestDistance = distance;
            }//end if
        }//end while

        //If the closest point to touchPoint is within the target size,
        //return the closest point (to give it its Point reference).
        if(closestDistance < targetTouchSize)
            return closest;
        //If closestDistance is out of the target size and allowInsert is false
        //do not insert a point and return null.
        else if(!allowInsert)
            return null;
        else { //Closest turning point is not within target size, insert one
            // No vertex was close enough. Walk each segment pixel by pixel, as in
            // makeInterpolatedPoints, and insert at the first pixel within range.
            en = points.elements();

            //Need to instantiate a second Point called current because
            //touchPoint is used in calculations.
            Point destination = null;
            Point current = new Point();

            while(en.hasMoreElements()) {
                destination = en.nextElement();
                
                if(previous != null) {
                    //Similar to LOIShape.makeInterpolatedPoints().
                
                    int distanceX = Math.abs(destination.x - previous.x);
                    int distanceY = Math.abs(destination.y - previous.y);

                    double slopeX = distanceY == 0 ? 0 : ((double)distanceX)/distanceY;
                    double slopeY = distanceX == 0 ? 0 : ((double)distanceY)/distanceX;

                    int incrementX = destination.x - previous.x > 0 ? 1 : -1;
                    int incrementY = destination.y - previous.y > 0 ? 1 : -1;

                    if(distanceX > 0 && distanceX >= distanceY) {
                        for(int ctr = 1; ctr < distanceX; ctr++) {
                            current.setLocation(ctr*incrementX + previous.x,
                                    (int)(previous.y + ctr*slopeY*
                                    incrementY + 0.5));

                            if(touchPoint.distance(current) < targetTouchSize) {
                                //Use copy constructor to instantiate a new Point to
                                //prevent having every turning point of a line
                                //with the same reference.
                                Point editingPoint = new Point(touchPoint);
                                // The new point goes just before destination, between the two ends
                                // of the segment that was hit. indexOf matches by coordinates, so
                                // duplicates resolve to the first equal point.
                                points.insertElementAt(editingPoint,
                                        points.indexOf(destination));

                                return editingPoint;
                            }//end if
                        }//end for
                    }//end if
                    else if(distanceY > 0 && distanceY > distanceX) {
                        for(int ctr = 1; ctr < distanceY; ctr++) {
                            current.setLocation((int)(previous.x +
                                    ctr*slopeX*incrementX + 0.5),
                                    ctr*incrementY + previous.y);

                            if(touchPoint.distance(current) < targetTouchSize) {
                                //Use copy constructor to instantiate a new Point to
                                //prevent having every turning point of a line
                                //with the same reference.
                                Point editingPoint = new Point(touchPoint);
                                points.insertElementAt(editingPoint,
                                        points.indexOf(destination));

                                return editingPoint;
                            }//end if
                        }//end for
                    }//end else if

                }//end if
                // For an open shape the first point only seeds previous, so there is no segment
                // before it.
                previous = destination;
            }//end while
        }//end else

        if(listener != null)
            listener.shapeChanged(this);

        return null;
    }//end method editLineAt

    /**
     * @return the highest and lowest x-coordinate
     * and y-coordinate of the Shape
     */
    @Override
    public Rectangle getBounds() {
        // Width and height count pixels inclusively. Example: x from 2 to 5 gives width 4.
        int xMin = Integer.MAX_VALUE, xMax = 0,
            yMin = Integer.MAX_VALUE, yMax = 0;
        Point aPoint = null;
        Enumeration<Point> en = points.elements();

        while(en.hasMoreElements()) {
            aPoint = en.nextElement();

            if(yMin > aPoint.y)
                yMin = aPoint.y;
            
            if(yMax < aPoint.y)
                yMax = aPoint.y;

            if(xMin > aPoint.x)
                xMin = aPoint.x;

            if(xMax < aPoint.x)
                xMax = aPoint.x;
        }//end while

        return new Rectangle(xMin, yMin, xMax-xMin+1, yMax-yMin+1);
    }//end method getBounds

    /**
     * @return the highest and lowest x-coordinate
     * and y-coordinate of the Shape
     */
    @Override
    public Rectangle2D getBounds2D() {
        return getBounds();
    }//end method getBounds2D

    /**
     * Indicates which color should be used to fill or outline this LOIShape.
     * The color is then looked up through ROIColor to get the actual
     * drawable color.
     * @return the coded color for the LOIShape.
     */
    @Override
    public int getColor() {
        return this.color;
    }//end method getColor

    /**
     * Gets the default label to display, showing the LOI
     * first coordinate.
     * @return the default label string for the LOI.
     */
    public String getDefaultLabel() {
         //Build the default label.
        Coordinate coor = new Coordinate();
        Point currentPoint = null;
        int xLoc, yLoc, zLoc;
        boolean isWorldMode = user.isWorldMode();

        // Needs at least one point and a user. firstElement throws on an empty list.
        currentPoint = points.firstElement();

        // Maps the 2D point into volume indices. Direction 0 gives (x, y, slice), 1 gives (x,
        // slice, y), and any other value gives (slice, x, y).
        if(sliceDirection == 0) {
            xLoc = currentPoint.x;
            yLoc = currentPoint.y;
            zLoc = this.sliceNum;
        }//end if
        else if(sliceDirection == 1) {
            xLoc = currentPoint.x;
            yLoc = this.sliceNum;
            zLoc = currentPoint.y;
        }//end else
        else {
            xLoc = this.sliceNum;
            yLoc = currentPoint.x;
            zLoc = currentPoint.y;
        }//end else
        coor.setValues(xLoc, yLoc, zLoc);

        if(isWorldMode) {
            volData.convertIndexToWorldCoordinate(coor);
        }//end if

        return ("Line (" + FORMATTER.format(coor.xDbl) + ", " +
                           FORMATTER.format(coor.yDbl) + ", " +
                           FORMATTER.format(coor.zDbl) + ")");
    }

    /**
     * Returns the end point for a line.
     * @return The end point for a line.
     * @see #getStartPoint
     */
    public Point getEndPoint() {
        // Closed shapes have no end point. Callers must handle null.
        if(closed)
            return null;

        return points.elementAt(points.size()-1);
    }//end method getEndPoint

    /**
     * Gets the label for the LOI.
     * @param canUseDefault true if a default can be returned
     * otherwise an empty string is returned for an empty string.
     * @return the label for the LOI.
     */
    @Override
    public String getLabel(boolean canUseDefault) {
        // A name made only of whitespace counts as no name.
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        
        if(canUseDefault)
            return getDefaultLabel();
        
        return "";
    }//end method getLabel
    
    /**
     * Returns the length of the Line based on its voxel sizes.
     * @param xSize the size of a voxel along the x-axis.
     * @param ySize the size of a voxel along the y-axis.
     * @return the length of the Line based on the voxel sizes.
     */
    public double getLength(double xSize, double ySize) {
        Enumeration<Point> en = points.elements();
        Point tempPoint = null;
        // (-1,-1) marks that no previous point has been seen yet.
        Point2D.Double currentPoint = new Point2D.Double(-1, -1);
        Point2D.Double previousPoint = new Point2D.Double(-1, -1);
        double distance = 0;
        while(en.hasMoreElements()) {
            tempPoint = en.nextElement();
            
            currentPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);
            
            if(previousPoint.x != -1 || previousPoint.y != -1)
                distance += currentPoint.distance(previousPoint);

            previousPoint.setLocation(currentPoint);
        }//end while

        //Includes the distance between the last and first points
        //Necessary because the LOI is closed.
        if(closed) {
            // The closing segment is added only for closed shapes. Example: (0,0),(3,0),(3,4) at
            // unit sizes gives 7 open and 12 closed.
            tempPoint = points.firstElement();
            currentPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);

            tempPoint = points.lastElement();
            previousPoint.setLocation(tempPoint.x * xSize, tempPoint.y * ySize);
            
            distance += currentPoint.distance(previousPoint);
        }//end if

        return distance;
    }//end method getLength

    /**
     * Gets the name of the LOIShape.
     * @return the name of the LOIShape.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the next LOIShape in the list.
     * @return the next LOIShape in the list.
     */
    public LOIShape getNext() {
        return next;
    }//end method getNext

    /**
     * Gets the number of points in the LOI.
     * @return the number of points in the LOI.
     */
    public int getNumPoints() {
        return points.size();
    }

    /**
     * Returns an iterator object that iterates along the Shape
     * boundary and provides access to the geometry
     * of the Shape outline.
     *
     * Implemented since LOIShape is a Shape.
     * @param at An optional {@link AffineTransform} to be
     * applied to the coordinates as they are returned in the
     * iteration, or <code>null</code> if untransformed coordinates
     * are desired.
     * @return A new <code>PathIterator</code> object used to trace
     * the boundary of the <code>Shape</code>.
     */
    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        // The array fixes the point order for this iterator. It holds the same Point objects,
        // though, so moving a point in place still shows in an iterator that is already in use.
        Point[] copyPoints = new Point[points.size()];
        points.copyInto(copyPoints);
        // Every call empties the three label lists before handing them to the new iterator.
        // drawLabels and drawName then draw whatever the most recent iterator left in them.
        lengthLabels.clear();
        angleLabels.clear();
        nameLabels.clear();

        //With a listener, the user's state and voxel sizes are used.
        if(listener != null) {
            // A non-null listener requires a non-null user here.
            return new LOIPathIterator(copyPoints, at, closed, selected,
                                   isSpecial, isHighlighted, isImmutable,
                                    isPermanent,
                                   user.isActive(),
                                   user.getXSize(sliceDirection),
                                   user.getYSize(sliceDirection),
                                   showLength, showAngle,
                                   lengthLabels, angleLabels,nameLabels, name,g2d);
        }//end if
        else {
            //Without a listener, the iterator is inactive and uses unit
            //voxel sizes.
            return new LOIPathIterator(copyPoints, at, closed, selected,
                                   isSpecial, isHighlighted, isImmutable,
                                    isPermanent,
                                   false, 1, 1, showLength, showAngle,
                                   lengthLabels, angleLabels, nameLabels, name, g2d);
        }//end else
    }//end method getPathIterator

    /**
     * Returns an iterator object that iterates along the boundary of
     * the <code>Shape</code> and provides access to the geometry of the
     * outline of the <code>Shape</code>.
     * @param at an optional <code>AffineTransform</code> to be applied to
     * the coordinates as they are returned in the iteration,
     * or <code>null</code> if untransformed coordinates are desired.
     * @param flatness the maximum distance that the line segments used to
     * approximate the curved segments are allowed to deviate from any point
     * on the original curve
     * @return a new <code>PathIterator</code> object that provides access
     * to the <code>Shape</code> object's geometry.
     */
    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return getPathIterator(at);
    }//end method getPathIterator

    /**
     * Gets the points of the LOIShape.
     * @return the points of the LOIShape.
     */
    public Vector<Point> getPoints() {
        // This is the live list. Changes made through it bypass decimate and the listener.
        return points;
    }//end method getPoints
    
    /**
     * Gets the copy of the points of the LOIShape.
     * Cloned points are like deep copies... these points are not exactly the same as the registered points of the LOIShapes.
     * @return a copy of the LOIShape points
     */
    public Vector<Point> getPointsCopy() {
        // Each Point is cloned, so edits to the copy never move this shape.
        Vector<Point> pointsCopy = new Vector<>();
        
        for(int ctr = 0, size = points.size(); ctr < size; ctr++)
            pointsCopy.add((Point)points.elementAt(ctr).clone());
        
        return pointsCopy;
    }//end getPointsCopy method

    /**
     * Returns the cube volume and slice bounds of the selected ROI.
     * @param useSeries not used since ROIs span a 2D area at most.
     * @return the bounds contained within the ROI.
     */
    @Override
    public ImageBounds getROIBounds(boolean useSeries) {
        //Line ROIs span at most one slice.
        if(sliceDirection == 0)
            return new ImageBounds(-1, -1, -1, -1, sliceNum, sliceNum);
        else if(sliceDirection == 1)
            return new ImageBounds(-1, -1, sliceNum, sliceNum, -1, -1);
        else
            return new ImageBounds(sliceNum, sliceNum, -1, -1, -1, -1);
    }//end method getROIBounds

    /**
     * Gets the slice direction of the LOIShape. This determines the plane
     * in which the Line resides.
     * @return the slice direction of the LOIShape
     */
    @Override
    public int getSliceDirection() {
        return sliceDirection;
    }

    /**
     * Gets the slice value of the LOIShape. This determines the
     * slice in the volume the LOI is drawn upon.
     * @return the slice value of the LOIShape
     */
    @Override
    public int getSliceNum() {
        return sliceNum;
    }

    /**
     * Special Color to use to paint this LOIShape.
     * @return the Special Color to use to paint this LOIShape.
     */
    public Color getSpecialColor() {
        return this.specialColor;
    }//end method getSpecialColor

    /**
     * Special Stroke to use to paint this LOIShape.
     * @return the Special Stroke to use to paint this LOIShape.
     */
    public Stroke getSpecialStroke() {
            return this.specialStroke;
    }//end method getSpecialStroke

    /**
     * Returns the start point for a line.
     * @return The start point for a line.
     * @see #getEndPoint
     */
    public Point getStartPoint() {
        // Throws on an empty point list.
        return points.elementAt(0);
    }//end method getStartPoint

    /**
     * Calculates the statistics on a 2D line ROI.
     * Only supports first time point.
     * @return the statistics on a 2D line.
     */
    @Override
    public AnalysisImpl getStats() {
        // Always uses time point 0.
        return getStats(0);
    }//end getStats method

    /**
     * Calculates the statistics on a 2D line.
     * This generic implementation should be able to handle all
     * time points.
     * @param timepoint the time point to calculate statistics for.
     * @return the statistics on a 2D line.
     */
    @Override
    public AnalysisImpl getStats(int timepoint) {

        // Needs a user with a current volume and an ROI manager.
        LineStatROIOp op = new LineStatROIOp(user, (Volume)user.getCurrentVolume(),
                                             user.getROIManager().getBuffer());
        return (AnalysisImpl)op.process(this, this.sliceDirection,timepoint);
    }//end method getStats

    /**
     * Gets the user of the LOIShape.
     * @return the user of the LOIShape
     */
    public LineListener getUser() {
        return listener;
    }//end method getUser

    /**
     * Tests if the interior of the Shape intersects the
     * interior of a specified rectangular area.
     * The rectangular area is considered to intersect
     * the Shape if any point is contained in both the interior of the
     * Shape and the specified rectangular area.
     * @param x the X coordinate of the upper-left corner
     * of the specified rectangular area
     * @param y the Y coordinate of the upper-left corner
     * of the specified rectangular area
     * @param w the width of the specified rectangular area
     * @param h the height of the specified rectangular area
     * @return <code>true</code> if there is an intersection;
     * <code>false</code> otherwise.
     */
    @Override
    public boolean intersects(double x, double y, double w, double h) {
        // Both rectangle edges are inclusive. Example: x = 2, w = 3 tests pixels 2 through 5. Only
        // the outline pixels are tested, not the interior.
        int xMin = (int)x;
        int yMin = (int)y;
        int xMax = (int)(x+w);
        int yMax = (int)(y+h);
        Point previous = new Point(), current = new Point(),
              destination = new Point();
        // Needs at least one point; nextElement throws on an empty list.
        Enumeration<Point> en = points.elements();

        //Set previous to the first point.
        previous.setLocation(en.nextElement());

        //Check to see if the first point is in the area
        if(previous.x >= xMin && previous.x <= xMax &&
           previous.y >= yMin && previous.y <= yMax)
            return true;

        while(en.hasMoreElements()) {
            destination.setLocation(en.nextElement());

            //Similar to LOIShape.makeInterpolatedPoints().

            int distanceX = Math.abs(destination.x - previous.x);
            int distanceY = Math.abs(destination.y - previous.y);

            double slopeX = distanceY == 0 ? 0 : ((double)distanceX)/distanceY;
            double slopeY = distanceX == 0 ? 0 : ((double)distanceY)/distanceX;

            int incrementX = destination.x - previous.x > 0 ? 1 : -1;
            int incrementY = destination.y - previous.y > 0 ? 1 : -1;

            if(distanceX > 0 && distanceX >= distanceY) {
                for(int ctr = 1; ctr < distanceX; ctr++) {
                    current.setLocation(ctr*incrementX + previous.x,
                            (int)(previous.y + ctr*slopeY*
                            incrementY + 0.5));
                    if(current.x >= xMin && current.x <= xMax &&
                       current.y >= yMin && current.y <= yMax)
                        return true;
                }//end for
            }//end if
            else if(distanceY > 0 && distanceY > distanceX) {
                for(int ctr = 1; ctr < distanceY; ctr++) {
                    current.setLocation((int)(previous.x +
                            ctr*slopeX*incrementX + 0.5),
                            ctr*incrementY + previous.y);
                    if(current.x >= xMin && current.x <= xMax &&
                       current.y >= yMin && current.y <= yMax)
                        return true;
                }//end for
            }//end else if

            //Check the destination point
            current.setLocation(destination);
            if(current.x >= xMin && current.x <= xMax &&
               current.y >= yMin && current.y <= yMax)
                return true;

            //If this is reached then the destination point is not in the area
            //and now previous must be destination and the while loop can repeat
            previous.setLocation(destination);
        }//end while

        //If this point is reached then no points were within the x and y
        //parameters
        return false;
    }//end method intersects

    /**
     * Tests if the interior of the Shape intersects the
     * interior of a specified Rectangle2D.
     * @param  r  a Rectangle2D to test for contains
     * @return <code>true</code> if there is an intersection;
     * <code>false</code> otherwise.
     */
    @Override
    public boolean intersects(Rectangle2D r) {
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }//end method Intersects

    /**
     * Tests if the current LOIShape is closed.
     * @return true if the current LOIShape is closed,
     * false otherwise.
     */
    public boolean isClosed() {
        return closed;
    }//end method isClosed

    /**
     * Tests if the LOIShape is highlighted. Set by other LOIShapes if
     * they are under their draw rectangles.
     * @return true if the LOIShape is highlighted,
     * false otherwise.
     */
    public boolean isHighlighted() {
        return isHighlighted;
    }//end method isHighlighted

    /**
     * Tests if the LOIShape is immutable.
     * @return true if the LOIShape is immutable,
     * false otherwise.
     */
    public boolean isImmutable() {
        return isImmutable;
    }//end method isImmutable

    /**
     * Tests if the LOIShape is permanent.
     * @return true if the LOIShape is permanent,
     * false otherwise.
     */
    public boolean isPermanent() {
        return isPermanent;
    }//end method isPermanent

    /**
     * Tests if the LOIShape is a point of interest.
     * @return true if the LOIShape is a point of interest,
     * false otherwise.
     */
    public boolean isPOI() {
        return isPOI;
    }//end method isPOI

    /**
     * Tests if the LOIshape is selected
     * @return true if the LOIshape is selected, false otherwise (default).
     */
    public boolean isSelected() {
        return selected;
    }//end method isSelected

    /**
     * Tests if the LOIShape has a special state. Should set a special color
     * and a special stroke.
     * @return true if the LOIShape has a special state, false otherwise.
     */
    public boolean isSpecial() {
        return isSpecial;
    }//end method isSpecial

    /**
     * Sets the color of the LOIShape. This value is then looked up through
     * ROIColor to find the drawable color.
     * @param aColor the code for the color that the LOIShape should be
     * drawn in.
     */
    public void setColor(int aColor) {
        this.color = aColor;
    }//end method setColor

    /**
     * Sets the Graphics2D of the LOIShape so that it can draw itself.
     * @param ag2d the Graphics2D to use to draw.
     */
    public void setGraphics(Graphics2D ag2d) {
        g2d = ag2d;
    }//end method setGraphics

    /**
     * Sets the highlighted state of the LOIShape so that if a LOIShape is
     * current, its ROI highlights other LOIShapes that it is under its
     * drawing rectangle.
     * @param bool true or false depending on what the state should be set to.
     */
    @Override
    public void setHighlighted(boolean bool) {
        this.isHighlighted = bool;
    }//end method setHighlighted

    /**
     * Sets the LOIShape to be immutable or mutable.
     * @param bool true if the LOIShape should be immutable,
     * false otherwise.
     */
    public void setImmutable(boolean bool) {
        this.isImmutable = bool;
    }//end method setImmutable

    /**
     * Sets the name of the LOIShape.
     */
    public void setName(String name) {
        // A name change sends shapeLabelChanged, not shapeChanged.
        this.name = name;
        if(listener != null)
            listener.shapeLabelChanged(this);
    }

    /**
     * Sets the next LOIShape for the current LOIShape.
     * @param aShape the LOIShape that is next for the current LOIShape.
     */
    public void setNext(LOIShape aShape) {
        next = aShape;
    }//end method setNext

    /**
     * Sets the PathIterator path for the LOIShape.
     * @param it the PathIterator that determines how this
     * LOIShape is drawn.
     */
    public final void setPath(PathIterator it) {
        // Rebuilds the point list from the path and stops at the first SEG_CLOSE. Anything after
        // it is ignored.
        points.clear();
        
        closed = false;

        // currentSegment may write up to six values.
        double[] segment = new double[6];
        int lastSegX = -1, lastSegY = -1,
            currentSegX = -1, currentSegY = -1;
        boolean close;
        
        while(!it.isDone() && !closed) {
            close = (it.currentSegment(segment)
                 == PathIterator.SEG_CLOSE);
            // Only the first coordinate pair is read, which for SEG_MOVETO and SEG_LINETO is the
            // vertex. Values are truncated to int.
            currentSegX = (int)segment[0];
            currentSegY = (int)segment[1];

            //Close shape.
            if(close) {
                closed = true;
            }//end if
            //Another point.
            else {
                //May need to remove this depending on PathIterator.
                if(lastSegX != currentSegX || lastSegY != currentSegY)  
                    points.add(new Point(currentSegX, currentSegY));
            }//end else
            // SEG_CLOSE writes no coordinates, so the last pair simply carries over.
            lastSegX = currentSegX;
            lastSegY = currentSegY;
            it.next();
        }//end while

        decimate();
    }//end method setPath

    /**
     * Sets the permanence of the LOIShape.
     * @param bool the permanence that the LOIShape should be set to.
     */
    public void setPermanent(boolean bool) {
        isPermanent = bool;
    }//end method setPermanent

    /**
     * Sets the selected state of the LOIShape.
     * @param bool the state the LOIShape should be set to.
     */
    public void setSelectedState(boolean bool) {
        this.selected = bool;
    }//end method setSelectedState

    /**
     * Sets whether or not the angles of the lines will be shown.
     * @param bool a boolean value indicating if angles should be shown.
     */
    public void setShowAngle(boolean bool) {
        showAngle = bool;
    }//end method setShowAngle

    /**
     * Sets whether or not the method that draws the lengths of the lines
     * will be called.
     * @param bool a boolean value indicating if lengths should be drawn.
     */
    public void setShowLength(boolean bool) {
        showLength = bool;
    }//end method setShowLength

    /**
     * Sets the slice number of the LOIShape.
     * @param num the slice number that the LOIShape should be set to.
     */
    public void setSlice(int num) {
        sliceNum = num;
    }//end method setSlice

    /**
     * Sets the slice direction of the LOIShape.
     * @param val the slice direction that the LOIShape should be set to.
     */
    public void setSliceDirection(int val) {
        this.sliceDirection = val;
    }//end method setSliceDirection

    /**
     * Special Color to use to paint this LOIShape.
     * @param aColor the Special Color to use to paint this LOIShape.
     */
    public void setSpecialColor(Color aColor) {
        this.specialColor = aColor;
    }//end method setSpecialColor

    /**
     * Sets the state of the LOIShape that would make it have a Special Stroke
     * and a Special Color defined.
     * @param bool true or false to set the LOIShape state to.
     */
    public void setSpecialState(boolean bool) {
        this.isSpecial = bool;
    }//end method setSpecialState

    /**
     * Special Stroke to use to paint this LOIShape.
     * @param aStroke the Special Stroke to use to paint this LOIShape.
     */
    public void setSpecialStroke(Stroke aStroke) {
        this.specialStroke = aStroke;
    }//end method setSpecialStroke
    
    /**
     * Sets the User and the Listener for the LOIShape.
     * @param user the User for LOIShape actions.
     * @param listener the listener notified of shape changes.
     */
    public final void setListenerAndUser(LineUser user, LineListener listener) {
        // Final because constructors call it. Each call builds a new VolumeData from the given
        // user, used for world-coordinate labels.
        this.listener = listener;
        this.user = user;
        
        volData = new VolumeData(user);
    }//end method setListenerAndUser
    
    /**
     * Smooths points in a LOIShape.
     */
    public void smooth() {
        // Right-angle steps are removed first. The weights below then work on the reduced point
        // list, so size is read afterwards.
        smoothRightAngles();

        // Averages are written into a copy and read from the unchanged list, so each average uses
        // unsmoothed neighbours.
        Vector<Point> pointsCopy = new Vector<Point>();
        int size = points.size();

        //Copy points
        for(int ctr = 0; ctr < size; ctr++)
            pointsCopy.add((Point)points.elementAt(ctr).clone());

        Point current = null;
        Point oneBack = null;
        Point twoBack = null;

        //Set twoBack and oneBack if the shape is closed.
        if(closed) {
            // Seeding with the last two points lets closed shapes smooth every vertex. Open shapes
            // never move their first and last points.
            twoBack = points.elementAt(size - 2);
            oneBack = points.elementAt(size - 1);
        }//end if

        //Determine the current point
        for(int ctr = 0; ctr < size; ctr++) {
            current = points.elementAt(ctr);

            //Determine the average of the x & y values of the point considering
            //the points before it and setting
            //the point to the index of oneBack in the copy vector.
            //oneBack, will not be set or altered if twoBack is null.
            if(twoBack != null && oneBack != null) {
                // Weights are 1-2-1 over 4, rounded. Example: twoBack (0,0), oneBack (4,0),
                // current (4,4) move oneBack to (3,1).
                int avgX = (int)Math.round(((double)(twoBack.x +
                        (2*oneBack.x) + current.x))/
                        4);
                int avgY = (int)Math.round(((double)(twoBack.y +
                        (2*oneBack.y) + current.y))/
                        4);

                // indexOf matches by coordinates, so with duplicate points the result lands on the
                // first equal one.
                pointsCopy.elementAt(points.indexOf
                        (oneBack)).setLocation(avgX, avgY);
            }//end if

            //Move to next point
            twoBack = oneBack;
            oneBack = current;
        }//end for

        //Set all values from copy to the points in the shape
        Point copyPoint = null;
        // Values are written back into the existing Point objects, so references from getPoints or
        // editLineAt stay attached.
        for(int ctr = 0; ctr < size; ctr++) {
            copyPoint = pointsCopy.elementAt(ctr);
            points.elementAt(ctr).setLocation
                (copyPoint);
        }//end for

        if(listener != null)
            listener.shapeChanged(this);
    }//end method smooth

    /**
     * Toggles the selected state of a LOIShape.
     */
    public void toggleSelectedState() {
        selected = !selected;
    }//end method toggleSelectedState

    /**
     * Translates a LOIShape.
     * @param transX the X translation.
     * @param transY the Y translation.
     */
    public void translate(int transX, int transY) {
        // Points are moved in place. No listener is notified here.
        Enumeration<Point> en = points.elements();
        while(en.hasMoreElements()) {
            Point aPoint = en.nextElement();
            aPoint.setLocation(aPoint.x + transX, aPoint.y + transY);
        }//end while
    }//end method translate

    /**
     * Decimates a LOIShape which reduces the number of points along lines.
     */
    private void decimate() {
	    // Drops points that lie on a straight run, and points that coincide with their neighbour.
	    // Slopes are plain double divisions: a vertical step gives an infinite slope and a
	    // zero-length step gives NaN. The slope ignores direction, so only the ratio is compared.
	    // Example: (0,0),(1,1),(2,2),(2,5) becomes (0,0),(2,2),(2,5).
	    Point currentPoint  = null,
              previousPoint = null;
        double slope        = 0,
               previousSlope = 0;
        boolean slopeInitialized = false;
        
        // Necessary to calculate initial slope for the start of the points.
        if(closed) {
            // A closed shape must hold at least two points here.
            previousPoint = points.elementAt(points.size() - 1);

            Point previousPreviousPoint = points.elementAt(points.size()-2);
            previousSlope = ((double)(previousPoint.y -
                previousPreviousPoint.y)/
                (previousPoint.x -
                previousPreviousPoint.x));
        }
        
        //Remove all unnecessary points in the middle of segments.
        for(int ctr = 0; ctr < points.size(); ctr++) {
            currentPoint = points.elementAt(ctr);
            
            if(previousPoint != null) {
                //Set slope to the current slope between the two points.
                //Vertical segments divide by zero, giving infinite slopes.
                slope = ((double)(currentPoint.y - previousPoint.y)/
                          (currentPoint.x - previousPoint.x));	
                
                if(slopeInitialized) {
                    //If the slope is the same then remove the previous point
                    //from the points vector.
                    //A plain equality check allows slope = NaN, which
                    //breaks other functions that use these points,
                    //hence the essentiallyEqual check.
                    if (MathUtilities.essentiallyEqual(slope, previousSlope)) {
                        // Vector.remove(Object) drops the first point equal by coordinates to
                        // previousPoint. After the removal, previousSlope stays the slope of the
                        // merged run.
                        points.remove(previousPoint);
                        //Decrement ctr to compensate for the
                        //removal of a point.
                        ctr--;
                    }//end if
                }//end if
                else
                    slopeInitialized = true;
            }//end if
            //Move ahead one point and slope
            previousPoint = currentPoint;
            previousSlope = slope;
        }//end for

        //Must do first segment twice for closed points.
        if(closed) {
                // Repeats the wrap-around for closed shapes. Index 0 checks last→first against the
                // closing slope, and index 1 checks first→second. This lets the last and first
                // points be merged into a straight run too. It needs at least two points.
                for(int ctr = 0; ctr < 2; ctr++) {
                currentPoint = points.elementAt(ctr);

                slope = ((double)(currentPoint.y - previousPoint.y)/
                          (currentPoint.x - previousPoint.x));

                //Remove previousPoint if slopes are equal. 
                if(MathUtilities.essentiallyEqual(slope, previousSlope)) {
                    points.remove(previousPoint);
                    //Decrement ctr to compensate for the
                    //removal of a point.
                    ctr--;
                }//end if
                //Move ahead one
                previousPoint = currentPoint;
                previousSlope = slope;
            }//end for

        }//end if

        /* Compares the first and last points; the vertical and horizontal
           line checks above do not get the endpoints so this does. */
        int pointsSize = points.size();
        // With more than two points, the last point is compared to the first, so a duplicated
        // closing point is removed as well.
        if(pointsSize > 2) {
            /* Start with the last point as the previous point so that
               the first point is compared to the last point. */
            previousPoint = points.elementAt(points.size() - 1);
            
            for(int ctr = 0; ctr < points.size() ; ctr++) {
                currentPoint = points.elementAt(ctr);

                //If points overlap
                if(previousPoint.x == currentPoint.x && 
                   previousPoint.y == currentPoint.y) {
                    //Remove previous point
                    points.remove(previousPoint);
                    //Decrement ctr to compensate for the
                    //removal of a point.
                    ctr--;
                }//end if
                previousPoint = currentPoint;
            }//end for
        }//end if
        else if(pointsSize == 2) {
            // With exactly two points, equal coordinates collapse to one point.
            previousPoint = points.elementAt(0);
            currentPoint = points.elementAt(1);

            if(previousPoint.x == currentPoint.x && previousPoint.y == currentPoint.y) {
                points.remove(previousPoint);
            }
        }

        // Every caller of decimate, setPath and connect included, produces this notification.
        if(listener != null)
            listener.shapeChanged(this);
    }//end method decimate

    /**
     * Smoothens right angles by removing points that make right angle edges.
     */
    private void smoothRightAngles() {
        // Removes the corner point where a horizontal and a vertical segment meet, when either arm
        // of the corner is exactly one pixel long (Manhattan length 1). Example: (0,0),(5,0),(5,1)
        // becomes (0,0),(5,1).
        Point current = null, oneBack = null, twoBack = null;
        double slope = 0, previousSlope = 0;
        boolean removed = false;
        int size = points.size();

        //Set twoBack and oneBack if the shape is closed.
        if(closed) {
            // A closed shape starts with its last two points as predecessors so the first vertex
            // can be tested. It needs at least two points.
            twoBack = points.elementAt(size - 2);            
            oneBack = points.elementAt(size - 1);
        }//end if

        //Determine the direction of the point coming from and to
        for(int ctr = 0; ctr < points.size(); ctr++) {
            current = points.elementAt(ctr);
            removed = false;

            // The comparison previousSlope == 0 is also true for -0.0, so horizontal arms in both
            // directions count.
            if(oneBack != null) {
                //Set slope to the latest slope between the two points.
                slope = ((double)(current.y - oneBack.y)/
                          (current.x - oneBack.x));

                //If twoBack exists and the latest slope and the previous slope
                //make a vertical right angle or an inverse vertical right angle,
                //remove the point that makes the angle,
                //and do not change the twoBack value.
                if(twoBack != null && 
                    ((previousSlope == 0 && Double.isInfinite(slope)) ||
                     (slope == 0 && Double.isInfinite(previousSlope))) &&
                    ((Math.abs(twoBack.x - oneBack.x) +
                       Math.abs(twoBack.y - oneBack.y)) == 1 ||
                     (Math.abs(current.x - oneBack.x) +
                       Math.abs(current.y - oneBack.y)) == 1)) {

                    // indexOf matches by coordinates. The removed point is the one just before the
                    // first point equal to current.
                    int index = (points.indexOf(current)-1);

                    if(index >= 0 && index < points.size()) {
                        points.remove(index);
                        //Decrement ctr to compensate for the
                        //removal of a point.
                        ctr--;
                        removed = true;
                        //Set slope to 1 so the next segment is not
                        //treated as part of a right angle.
                        slope = 1;
                    }
                }//end if
            }//end if

            //Only change twoBack if the point has not been removed.
            if(!removed)
                twoBack = oneBack;
            // twoBack is kept after a removal, so the next test uses the point before the removed
            // corner.
            oneBack = current;
            previousSlope = slope;
        }//end for
    }//end method smoothRightAngles
    
    @Override
    public String toString() {
        // With no usable name this falls back to getDefaultLabel, which needs a user and at least
        // one point.
        return getLabel(true);
    }    
}//end class LOIShape
