/*
 * Represents a polyline in the surface view as a flat array of segment endpoints, taken in pairs
 * where entry i starts a segment and entry i+1 ends it. containsLine, addLineSegment and
 * getDistance all rely on this pairing. Point matching uses a tolerance derived from the renderer
 * scale factor. An optional cut plane Marker can be attached with setCutPlanePoint, moved to the
 * line point nearest a query by setNearestCutPlanePoint, and shown only when both flags allow it.
 * toString labels the two ends with any markers the renderer finds there.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;

import javax.vecmath.Point3d;

public class MarkerLine implements PickableSurface {

    private final SurfaceRenderer render;
    private int number;
    private LOIShape syncObj;
    private Point3d[] points;
    private Marker cutPlanePoint;
    private float[] color;
    /**
     * Matching tolerance, scale factor times RADIUS over 10; a scale factor of 2 gives 2 * 1.75 /
     * 10 = 0.35.
     */
    private final double epsilon;
    private boolean visible;
    private boolean cutPlaneVisible;
    private double pickDistance;
    private Point3d pickedSurfaceCoordinate;
    private Coordinate pickedImageCoordinate;

    
    /**
     * Divisor for the search step in getNearestPoint; half of it, 25, is also the number of
     * entries skipped at each end.
     */
    public static final int NEAREST_SEARCH_STEP = 50;
    public static final int NEAREST_SEARCH_MIN = 2;
    /**
     * Multiplied by the scale factor to give the largest distance at which the cut plane marker is
     * shown; scale 0.5 gives 10.
     */
    public static final double NEAREST_SEARCH_MIN_MULTIPLIER = 20.0f;
    
    /**
     * The points array is stored without copying; no cut plane marker is attached yet and
     * cutPlaneVisible starts false.
     */
    public MarkerLine(SurfaceRenderer render, Point3d[] points, int number, Color color) {
        this.render = render;
        this.number = number;
        this.points = points;
        pickedSurfaceCoordinate = new Point3d();
        pickedImageCoordinate = new Coordinate();
        setVisible(true);
        
        setColor(color);
        epsilon = render.getScaleFactor() * Marker.RADIUS / 10.0;
    }

    public Point3d getStartPoint() {
        return points[0];
    }

    public Point3d getEndPoint() {
        return points[points.length - 1];
    }
    
    public int getNumber() {
        return number;
    }
    
    public void setNumber(int num) {
        this.number = num;
    }
    
    public LOIShape getSyncObject() {
        return syncObj;
    }
    
    public void setSyncObject(LOIShape syncObj) {
        this.syncObj = syncObj;
    }

    public int getNumPoints() {
        return points.length;
    }
    
    public Point3d[] getPoints() {
        return points;
    }
    
    /**
     * Deep copy: each Point3d is new, so changes to the copy never reach this line.
     */
    public Point3d[] getPointsCopy() {
        Point3d[] pointsCopy = new Point3d[points.length];
        for (int i = 0; i < pointsCopy.length; i++) {
            pointsCopy[i] = new Point3d(points[i]);
        }
        return pointsCopy;
    }

    public void setColor(Color col) {
        this.color = col.getColorComponents(null);
    }

    public void setColorComponents(float[] color) {
        this.color = color;
    }
    
    public float[] getColorArray() {
        return color;
    }

    public Color getColor() {
        return new Color(this.color[0], this.color[1], this.color[2]);
    }
    
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean bool) {
        visible = bool;
    }

    public void setCutPlaneVisible(boolean bool) {
        cutPlaneVisible = bool;
    }
    
    public boolean isCutPlaneVisible() {
        return cutPlaneVisible;
    }

    /**
     * The marker is shown only when both the line and the cut plane flag are visible; call this
     * after changing either flag.
     */
    public void updateCutPlaneVisible() {
        if (cutPlanePoint != null) {
            cutPlanePoint.setVisible(visible && cutPlaneVisible);
        }
    }

    public boolean isUsingTransform() {
        return false;
    }
    
    /**
     * Checks the segment starts at even indices, then the entry after the loop's last step; for 4
     * entries it checks 0 and 2, ctr ends at 4 and is reduced to 3, the final end. Returns the
     * first matching index or -1.
     */
    public int containsPoint(Point3d point) {
        Point3d[] points = getPoints();
        int ctr;
        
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
     * Both points must lie on the line, and some segment must join them, in either direction,
     * within the same tolerance.
     */
    public boolean containsLine(Point3d start, Point3d end) {
        int startIndex = containsPoint(start);
        int endIndex = containsPoint(end);
        
        if ((startIndex == -1) || (endIndex == -1)) {
            return false;
        }
        
        for (int i = 0; i < points.length; i += 2) {
            if (points[i].epsilonEquals(start, epsilon) && points[i + 1].epsilonEquals(end, epsilon)) {
                return true;
            }
            if (points[i].epsilonEquals(end, epsilon) && points[i + 1].epsilonEquals(start, epsilon)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Same scan as containsPoint, but uses a fixed distance of 1.0 that is not scaled by the
     * renderer.
     */
    public int findNearPoint(Point3d point) {
        Point3d[] points = getPoints();
        int ctr;
        
        for (ctr = 0; ctr < points.length; ctr += 2) {
            if (points[ctr].distance(point) < 1.0) {
                return ctr;
            }
        }
        
        ctr--;
        if (points[ctr].distance(point) < 1.0) {
            return ctr;
        }
        
        return -1;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Lines are equal only with the same count and exactly equal points in the same order, so
        // a reversed line is not equal.
        if (obj instanceof MarkerLine) {
            MarkerLine ml = (MarkerLine) obj;
            int count = getNumPoints();

            if (ml.getNumPoints() == count) {
                Point3d[] pointsA = ml.getPoints();
                Point3d[] pointsB = getPoints();
                for (int i = 0; i < count; i++) {
                    if (!pointsA[i].equals(pointsB[i])) {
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

    @Override
    public int hashCode() {
        // Consistent with equals, because equal lines share points[0].
        return getStartPoint().hashCode();
    }
    
    /**
     * Builds a new array two entries longer, copies the references and appends start and end as
     * one new pair; the old array is left unchanged, so earlier results of getPoints keep their
     * contents.
     */
    public void addLineSegment(Point3d start, Point3d end) {
        Point3d[] points = getPoints();
    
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
     * Replaces the array reference without copying it or checking that its length is even.
     */
    public void editLine(Point3d[] pointsNew) {
        points = pointsNew;
    }
    
    /**
     * Replaces, in the current array, every entry within 1e-6 of pointOld, so endpoints shared by
     * adjacent segments move together; each replacement is a fresh copy of pointNew.
     */
    public void editPoint(Point3d pointOld, Point3d pointNew) {
        Point3d[] points = getPoints();
        
        for (int i = 0; i < points.length; i++) {
            if (points[i].epsilonEquals(pointOld, 1e-6)) {
                points[i] = new Point3d(pointNew);
            }
        }
        editLine(points);
    }
    
    /**
     * Adds up the length of each pair; segments (0,0,0)-(3,4,0) and (3,4,0)-(3,4,12) give 5 + 12 =
     * 17.
     */
    public double getDistance() {
        Point3d[] points = this.getPointsCopy();
        
        double distance = 0.0;
        for (int i = 0; i < points.length; i += 2) {
            Point3d p1 = points[i];
            Point3d p2 = points[i+1];
            distance += p1.distance(p2);
        }
        return distance;
    }
    
    /**
     * True once a cut plane marker has been attached; toString then uses the "Surface Line"
     * prefix.
     */
    public boolean isSurfaceLine() {
        return cutPlanePoint != null;
    }
    
    //checks every step-th point, skipping the points near both ends
    public Point3d getNearestPoint(Point3d point, boolean doSteps) {
        // A null query returns null. The middle entry is the first candidate, and entries from 25
        // up to length minus 25 are then scanned; with 50 or fewer entries the loop never runs and
        // the middle point is returned.
        Point3d nearest = null;
        if (point != null) {
            Point3d[] points = this.getPoints();
            int step = 2;
            if (doSteps) {
                // The integer division happens before rounding, so 1000 entries give a step of 20
                // and 149 give 2; without doSteps the step stays 2.
                step = Math.round(points.length / NEAREST_SEARCH_STEP);
            }
            step = Math.max(step, NEAREST_SEARCH_MIN);
            nearest = points[points.length/2];
            double nearestDistance = point.distance(nearest);

            int start = NEAREST_SEARCH_STEP / 2;
            int end = points.length - (NEAREST_SEARCH_STEP / 2);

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
    
    //moves the cut plane marker to the nearest line point, shown only when close enough
    public Marker setNearestCutPlanePoint(Point3d point) {
        // A cut plane marker must be attached first, since editMarker is called on it when the
        // point is close; that call also updates the marker's linked POI. The marker is returned
        // even when hidden.
        Point3d nearest = getNearestPoint(point, true);
        
        if (nearest != null) {
            double distance = nearest.distance(point);
            double minDistance = render.getScaleFactor() * NEAREST_SEARCH_MIN_MULTIPLIER;

            if (distance < minDistance) {
                cutPlanePoint.editMarker(nearest);
                cutPlaneVisible = true;
            } else {
                cutPlaneVisible = false;
            }
            updateCutPlaneVisible();
        }
        return cutPlanePoint;
    }
    
    public Marker getCutPlanePoint() {
        return cutPlanePoint;
    }

    public void setCutPlanePoint(Marker marker) {
        cutPlanePoint = marker;
    }
    
    /**
     * Uses a fixed 1e-6 tolerance, much tighter than epsilon.
     */
    public boolean isEndPoint(Point3d point) {
        Point3d[] points = this.getPoints();
        return points[0].epsilonEquals(point, 1e-6) ||
                points[points.length-1].epsilonEquals(point, 1e-6);
    }
    
    /**
     * Returns null when neither end matches; if both ends match, the last entry is returned.
     */
    public Point3d getOppositeEndPoint(Point3d point) {
        Point3d[] points = this.getPoints();
        if (points[0].epsilonEquals(point, 1e-6)) {
            return points[points.length-1];
        } else if (points[points.length-1].epsilonEquals(point, 1e-6)) {
            return points[0];
        }
        return null;
    }
    
    @Override
    public String toString() {
        Point3d[] points = getPoints();
        Point3d startPoint = points[0];
        Point3d nextPoint = points[points.length - 1];

        String startPointStr = "";
        String nextPointStr = "";
        
        // A marker found at an end supplies the text before its first " (", wrapped in
        // parentheses; otherwise the renderer formats the raw point.
        Marker startMarker = render.findMarker(startPoint);
        Marker nextMarker = render.findMarker(nextPoint);
        
        if (startMarker != null) {
            startPointStr += "(" +
                    startMarker.toString().substring(0, startMarker.toString().indexOf(" (")) + ")";
        } else {
            startPointStr += render.getPointString(startPoint);
        }
        
        if (nextMarker != null) {
            nextPointStr += "(" +
                    nextMarker.toString().substring(0, nextMarker.toString().indexOf(" (")) + ")";
        } else {
            nextPointStr += render.getPointString(nextPoint);
        }
        
        String name = isSurfaceLine()? "Surface Line " : "Line ";
        name += number + " " + startPointStr + " to " + nextPointStr + " ";
        // The ROI name is chosen the same way as in Marker, by the renderer's index for this
        // line's colour.
        name += ROIManager.roiNames[render.getColorIndex(getColor())];
        return name;
    }

    @Override
    public boolean isBaseSurface() {
        return false;
    }

    /**
     * Lines are always drawn fully opaque, unlike transparent markers.
     */
    public double getAlpha() {
        return 1.0;
    }
    
    @Override
    public String getName() {
        return null;
    }
    
    public double getPickDistance() {
        return pickDistance;
    }
    
    public void setPickDistance(double val) {
        pickDistance = val;
    }

    @Override
    public Point3d getPickedSurfaceCoordinate() {
        return pickedSurfaceCoordinate;
    }

    @Override
    public void setPickedSurfaceCoordinate(Point3d pickedSurfaceCoordinate) {
        this.pickedSurfaceCoordinate = pickedSurfaceCoordinate;
    }

    @Override
    public Coordinate getPickedImageCoordinate() {
        return pickedImageCoordinate;
    }

    @Override
    public void setPickedImageCoordinate(Coordinate pickedImageCoordinate) {
        this.pickedImageCoordinate = pickedImageCoordinate;
    }
}
