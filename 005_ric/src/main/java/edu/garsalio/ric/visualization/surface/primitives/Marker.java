/*
 * Holds one point marker for the surface renderer: a 3D point, a number, RGB colour components, a
 * radius and display flags, plus the pick fields required by PickableSurface. Both constructors
 * set the radius to RADIUS times the renderer's scale factor. editMarker moves the point and, when
 * a POI has been linked with setSyncObject, passes the new voxel position to that POI and the
 * viewer. toString depends on the renderer for point formatting and for the ROI name matching the
 * marker's colour.
 */
package edu.garsalio.ric.visualization.surface.primitives;

import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.visualization.surface.SurfaceRenderer;
import edu.garsalio.ric.volume.Coordinate;

import java.awt.Color;
import java.awt.Point;

import javax.vecmath.Point3d;

public class Marker implements PickableSurface {
    
    private final SurfaceRenderer renderer;
    private PickableSurface surfaceShape;
    private Point3d point;
    /**
     * Optional linked POI; while it is null, editMarker changes only this marker.
     */
    private POI syncObj;
    private MarkerLine surfaceLine;
    /**
     * RGB components in the 0 to 1 range; getColor reads entries 0 to 2, so any array given to
     * setColorComponents needs at least three entries.
     */
    private float[] color;
    /**
     * -1 marks the unnumbered special marker, and toString then returns an empty label.
     */
    private int number;
    private double radius;
    private boolean visible;
    private boolean fromSurface;
    private boolean transparent;
    private boolean special;
    /**
     * Pick results are written through the PickableSurface setters; both constructors create fresh
     * objects for the coordinates, so they start non-null.
     */
    private double pickDistance;
    private Point3d pickedSurfaceCoordinate;
    private Coordinate pickedImageCoordinate;

    /**
     * Base radius before scaling; with a renderer scale factor of 2 a marker gets radius 3.5.
     * MarkerLine also derives its matching tolerance from this value.
     */
    public static final float RADIUS = 1.75f;
    public static final int DEFAULT_SLICES = 20;
    public static final int DEFAULT_STACKS = 20;
    
    /**
     * Creates a visible, numbered, opaque marker; the renderer must be non-null because its scale
     * factor is read here.
     */
    public Marker(SurfaceRenderer renderer, Point3d point, int num, Color color) {
        this.renderer = renderer;
        pickedSurfaceCoordinate = new Point3d();
        pickedImageCoordinate = new Coordinate();
        setVisible(true);
        setNumber(num);
        setPoint(point);
        createMarker(color, renderer.getScaleFactor());
    }
    
    //special, transparent marker without a number
    public Marker(SurfaceRenderer render, Point3d point, Color color) {
        // visible is not set in this constructor, so this marker starts hidden until
        // setVisible(true) is called.
        this.renderer = render;
        pickedSurfaceCoordinate = new Point3d();
        pickedImageCoordinate = new Coordinate();
        setSpecial(true);
        setTransparent(true);
        setNumber(-1);
        setPoint(point);
        createMarker(color, renderer.getScaleFactor());
    }
    
    /**
     * Stores the new point first, then converts it to an image coordinate; only a linked POI is
     * updated, with x and y as a Point and z as the third argument, before the POI manager is told
     * and the viewer redrawn.
     */
    public void editMarker(Point3d pointNew) {
        setPoint(pointNew);
        Coordinate coord = renderer.getPosition().convertPointToCoordinate(pointNew);
        if (syncObj != null) {
            syncObj.updatePOI(new Point(coord.xInt, coord.yInt), coord.zInt, 0);
            renderer.getViewer().getPOIManager().updatePOI(syncObj);
            renderer.getViewer().updateViewer();
        }
    }
    
    private void createMarker(Color color, double scaleFactor) {
        setColor(color);
        setRadius(RADIUS * scaleFactor);
    }
    
    public int getNumber() {
        return number;
    }
    
    public void setNumber(int val) {
        number = val;
    }
    
    public POI getSyncObject() {
        return syncObj;
    }
    
    public void setSyncObject(POI syncObj) {
        this.syncObj = syncObj;
    }
    
    public Point3d getPoint() {
        return point;
    }
    
    public void setPoint(Point3d pnt) {
        this.point = pnt;
    }

    public void setColor(Color col) {
        // getColorComponents(null) returns a new array in the colour's own colour space, so later
        // changes to col do not reach this marker.
        this.color = col.getColorComponents(null);
    }

    /**
     * The array is kept as given, so later changes by the caller show in this marker's colour.
     */
    public void setColorComponents(float[] color) {
        this.color = color;
    }
    
    public float[] getColorArray() {
        return color;
    }

    public Color getColor() {
        // Rebuilds a Color from the first three components; no alpha is carried over.
        return new Color(this.color[0], this.color[1], this.color[2]);
    }
    
    public void setSurfaceShape(PickableSurface ss) {
        this.surfaceShape = ss;
    }

    public PickableSurface getSurfaceShape() {
        return surfaceShape;
    }
    
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isUsingTransform() {
        return false;
    }

    public boolean isFromSurface() {
        return fromSurface;
    }

    public void setFromSurface(boolean fromSurface) {
        this.fromSurface = fromSurface;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Transparent markers, including the special marker set up by the second constructor, are
     * drawn at half opacity.
     */
    public double getAlpha() {
        if (transparent) {
            return 0.50;
        }
        return 1.0;
    }
    
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
    
    @Override
    public String toString() {
        if (number == -1) {
            return "";
        }
        
        Coordinate coor = renderer.getPosition().convertPointToCoordinate(point);
        if (renderer.getViewer().getToolBox().isWorldMode()) {
            renderer.getViewer().convertIndexToWorldCoordinate(coor);
        }
        
        // The ROI name is found by indexing roiNames with the renderer's index for this marker's
        // colour; e.g. number 3 gives "Point 3 ", then the point string, then that name.
        return "Point " + number + " " + 
                renderer.getPointString(point) + " " + ROIManager.roiNames[renderer.getColorIndex(getColor())];
    }
    
    @Override
    public boolean isBaseSurface() {
        return false;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }
    
    public void setSurfaceLine(MarkerLine line) {
        this.surfaceLine = line;
    }
    
    public MarkerLine getSurfaceLine() {
        return surfaceLine;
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
