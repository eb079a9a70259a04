package edu.garsalio.ric.visualization;

import edu.garsalio.ric.mango.Capturable;
import edu.garsalio.ric.mango.CoordinateConverter;
import edu.garsalio.ric.mango.MangoSurfaceViewer;
import edu.garsalio.ric.mango.MangoViewer;
import edu.garsalio.ric.mango.OverlayListener;
import edu.garsalio.ric.mango.ScreenSlice;
import edu.garsalio.ric.mango.ScreenVolume;
import edu.garsalio.ric.mango.ViewerAssociated;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

public class SurfaceRender extends Canvas3D implements
        MouseListener, MouseMotionListener, MouseWheelListener,
        ViewerAssociated, SurfaceController, OverlayListener, SurfaceBuilder,
        MangoViewer, Capturable, SurfaceScalarsBuilderListener,
        CoordinateConverter {
    private MangoSurfaceViewer viewer;
    private SurfaceViewerFrame frame;
    private Shape3D axialShape, coronalShape, sagittalShape;
    private TransformGroup tgRotate;
    private Color3f color;
    private Transform3D rememberedRotation, rememberedZoom, rememberedZoomScroll, rememberedTranslate;
    private Vector<SurfaceOverlay> overlays = new Vector<SurfaceOverlay>();
    private TreeMap<Integer, Marker> allMarkers = new TreeMap<Integer, Marker>();
    private TreeMap<Integer, MarkerLine> allMarkerLines = new TreeMap<Integer, MarkerLine>();
    private Marker grabbedMarker;
    private String[] currentLabels;
    private TransformGroup tgTranslate;
    private Transform3D transformTranslate;
    private double[] translateTempMat = new double[16];
    private TransformGroup tgZoom;
    private Transform3D transformZoom;
    private double[] zoomTempMat = new double[16];
    private TransformGroup tgZoomScroll;
    private Transform3D transformZoomScroll;
    private double[] zoomScrollTempMat = new double[16];
    private Transform3D transformRotate;
    private double[] rotateTempMat = new double[16];
    private double decimationPercent, threshold, initialZoom;
    private float searchDistance;
    private int frameTimeIndex, numberOfTriangles, numberOfPoints, polygonType;
    private boolean isPressed, isShowingAllPlanes, isShowingMainPlane,
            isUsingAxialCutPlane, isUsingCoronalCutPlane,
            isUsingSagittalCutPlane, isSticky, isShowingCutPlanes, fpsInitialized,
            isCreating, isOrientationVisible, isShowingShapes,
            isShowingSurface, isShowingCrosshairs, isShowingTextures,
            isShowingInfoPanel;

    public static final double[] IDENTITY_TRANSFORM = new double[]{1, 0, 0, 0,
                                                                   0, 1, 0, 0,
                                                                   0, 0, 1, 0,
                                                                   0, 0, 0, 1};

    /**
     * Turns a shape's 2D outline into a flat list of 3D segment endpoints, two entries per
     * segment, as a line array expects. The shape needs at least two points, or the second
     * it.next() throws NoSuchElementException.
     */
    private Point3d[] createPointsForMarkerLine(LOIShape shape, int slice, int direction) {
        boolean isClosed = shape.isClosed();
        Vector<Point> points = shape.getPointsCopy();
        // One segment per neighbouring pair, plus a closing segment when the shape is closed. For
        // example, 4 points open give 3 segments (6 entries) and 4 points closed give 4 segments
        // (8 entries).
        int numPoints = (points.size() - (isClosed ? 0 : 1)) * 2;
        Point3d points3d[] = new Point3d[numPoints];

        Iterator<Point> it = points.iterator();

        //set the first point
        int ctr3d = 0;
        Point point = it.next();
        Point3d startPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
        point = it.next();
        Point3d previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);

        //set the middle points
        while (it.hasNext()) {
            point = it.next();
            // Each inner point is stored twice: once to end the previous segment and once to start
            // the next.
            points3d[ctr3d++] = previousPoint;
            previousPoint = points3d[ctr3d++] = createPointForMarkerLine(point, slice, direction);
        }

        //set the last points if closed
        if (isClosed) {
            // The closing segment runs from the last point back to the first. This fills the final
            // two entries, so ctr3d is not advanced past the end of the array.
            points3d[ctr3d++] = previousPoint;
            points3d[ctr3d] = startPoint;
        }

        return points3d;
    }

    /**
     * Adds a marker line for every ROI shape on every slice of the three orientations. The third
     * argument to createPointsForMarkerLine selects the orientation: 0 for axial, 1 for coronal, 2
     * for sagittal. Nothing is added when a dummy viewer is in use.
     */
    public void addAllROILines() {
        if (usesDummyViewer()) {
            return;
        }

        //add axial ROIs
        LOIManager loiAxial = getViewer().getLOIManagerAxial();
        int numAxialSlices = loiAxial.getSlices();
        for (int ctr = 0; ctr < numAxialSlices; ++ctr) {
            // Each slice holds a linked chain of shapes reached through getNext; a null head means
            // the slice has no shapes.
            for (LOIShape shape = loiAxial.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 0);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }

        //add coronal ROIs
        LOIManager loiCoronal = getViewer().getLOIManagerCoronal();
        int numCoronalSlices = loiCoronal.getSlices();
        for (int ctr = 0; ctr < numCoronalSlices; ++ctr) {
            for (LOIShape shape = loiCoronal.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 1);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }

        //add sagittal ROIs
        LOIManager loiSagittal = getViewer().getLOIManagerSagittal();
        int numSagittalSlices = loiSagittal.getSlices();
        for (int ctr = 0; ctr < numSagittalSlices; ++ctr) {
            for (LOIShape shape = loiSagittal.getShape(ctr); shape != null; shape = shape.getNext()) {
                Point3d[] points3d = createPointsForMarkerLine(shape, ctr, 2);
                addMarkerLine(points3d, shape.getColor(), shape, getUserTransform());
            }
        }
    }

    /**
     * Does nothing while the info panel is hidden, so callers can invoke it on every mouse event
     * without cost.
     */
    public void updateInfoPanel() {
        if (isShowingInfoPanel) {
            tgTranslate.getTransform(transformTranslate);
            transformTranslate.get(translateTempMat);
            tgZoom.getTransform(transformZoom);
            transformZoom.get(zoomTempMat);
            tgZoomScroll.getTransform(transformZoomScroll);
            transformZoomScroll.get(zoomScrollTempMat);
            tgRotate.getTransform(transformRotate);
            transformRotate.get(rotateTempMat);

            // The arrays are row-major 4x4, so indices 3 and 7 are the x and y translation and
            // index 11 is the z translation.
            double[] angles = decomposeRotation(rotateTempMat);
            // The zoom shown is the combined z offset of both zoom groups minus initialZoom. Right
            // after resetPosition this reads 0.
            frame.updateInfo(translateTempMat[3], translateTempMat[7],
                             zoomTempMat[11] + zoomScrollTempMat[11] - initialZoom,
                             angles[0], angles[1], angles[2]);
        }
    }

    /**
     * Returns a live view of the map, ordered by key, and not a copy.
     */
    public Collection<Marker> getMarkers() {
        return allMarkers.values();
    }

    public Marker getMarker(int key) {
        return allMarkers.get(key);
    }

    /**
     * Returns the first marker, in ascending key order, whose point lies within 1e-6 of the given
     * point in every coordinate. Returns null if none does.
     */
    public Marker findMarker(Point3d point) {
        Iterator<Marker> markerIt = allMarkers.values().iterator();
        while (markerIt.hasNext()) {
            Marker marker = markerIt.next();
            if (point.epsilonEquals(marker.getPoint(), 0.000001)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Returns the first line, in key order, that has any vertex within 1e-6 of the point in every
     * coordinate. Returns null if none does.
     */
    public MarkerLine findMarkerLine(Point3d point) {
        Iterator<MarkerLine> markerIt = allMarkerLines.values().iterator();
        while (markerIt.hasNext()) {
            MarkerLine line = markerIt.next();
            Point3d[] points = line.getPoints();
            for (Point3d current : points) {
                if (point.epsilonEquals(current, 0.000001)) {
                    return line;
                }
            }
        }
        return null;
    }

    public Collection<MarkerLine> getMarkerLines() {
        return allMarkerLines.values();
    }

    public MarkerLine getMarkerLine(int key) {
        return allMarkerLines.get(key);
    }

    public void mouseReleased(MouseEvent me) {
        isPressed = false;
        updateCursor();
    }

    /**
     * Cursor priority is a grabbed marker first, then the shift key, then the open hand.
     */
    public void updateCursor() {
        if (grabbedMarker != null) {
            setCursor(ScreenSlice.CUSTOM_CURSOR_EMPTY);
        } else if (frame.isShiftDown()) {
            setCursor(ScreenSlice.CUSTOM_CURSOR_WHITE);
        } else {
            setCursor(ScreenSlice.CUSTOM_CURSOR_HAND_OPEN);
        }
    }

    public void mouseDragged(MouseEvent me) {
        updateInfoPanel();
        viewer.getMangoExecutive().getToolBox().updateMouseLabelOutOfBounds();

        // Any labels computed before the drag no longer apply once the view has moved.
        currentLabels = null;
    }

    public void mouseWheelMoved(MouseWheelEvent mwe) {
        updateInfoPanel();
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void updateSurfaceView() {
        viewer.updateSurface();
    }

    /**
     * Stopping and then starting the renderer forces Java 3D to draw again.
     */
    public void updateSurface() {
        stopRenderer();
        startRenderer();
    }

    /**
     * Updates current view with the given position. Null arguments keep the
     * corresponding saved transform.
     */
    public void updatePosition(float[] rotation, float[] zoom, float[] zoomScroll,
                               float[] translation) {
        if (rotation != null) {
            rememberedRotation.set(rotation);
        }
        if (zoom != null) {
            rememberedZoom.set(zoom);
        }
        if (zoomScroll != null) {
            rememberedZoomScroll.set(zoomScroll);
        }
        if (translation != null) {
            rememberedTranslate.set(translation);
        }
        // Always applies all four saved transforms, including any that were kept unchanged.
        gotoSavedPosition();
    }

    /**
     * Stores the current position as a saved position.
     *
     * @see savePosition()
     */
    @Deprecated
    public void rememberAngleState() {
        savePosition();
    }

    /**
     * Stores the current position as a saved position.
     */
    public void savePosition() {
        tgRotate.getTransform(rememberedRotation);
        tgZoom.getTransform(rememberedZoom);
        tgZoomScroll.getTransform(rememberedZoomScroll);
        tgTranslate.getTransform(rememberedTranslate);
    }

    /**
     * Restores the view to the last saved position.
     *
     * @see gotoSavedPosition()
     */
    @Deprecated
    public void gotoAngleState() {
        gotoSavedPosition();
    }

    /**
     * Restores the view to the last saved position.
     */
    public void gotoSavedPosition() {
        tgRotate.setTransform(rememberedRotation);
        tgZoom.setTransform(rememberedZoom);
        tgZoomScroll.setTransform(rememberedZoomScroll);
        tgTranslate.setTransform(rememberedTranslate);
        updateInfoPanel();
    }

    /**
     * Translation and zoom scroll return to identity. Zoom moves the scene back along z by
     * initialZoom.
     */
    public void resetPosition() {
        transformTranslate.set(IDENTITY_TRANSFORM);
        tgTranslate.setTransform(transformTranslate);
        transformZoom.set(new double[]{1, 0, 0, 0,
                                       0, 1, 0, 0,
                                       0, 0, 1, initialZoom,
                                       0, 0, 0, 1});
        tgZoom.setTransform(transformZoom);
        transformZoomScroll.set(IDENTITY_TRANSFORM);
        tgZoomScroll.setTransform(transformZoomScroll);
        // The rotation diag(-1, -1, 1) is a 180 degree turn about the z axis, so the starting view
        // is not the identity.
        transformRotate.set(new double[]{-1, 0, 0, 0,
                                         0, -1, 0, 0,
                                         0, 0, 1, 0,
                                         0, 0, 0, 1});
        tgRotate.setTransform(transformRotate);

        updateInfoPanel();
    }

    /**
     * Returns a fresh 16-value row-major array on each call, so changing it does not move the
     * view.
     */
    public float[] getCurrentRotation() {
        Transform3D tempTransform = new Transform3D();
        tgRotate.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentZoom() {
        Transform3D tempTransform = new Transform3D();
        tgZoom.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentZoomScroll() {
        Transform3D tempTransform = new Transform3D();
        tgZoomScroll.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    public float[] getCurrentTranslation() {
        Transform3D tempTransform = new Transform3D();
        tgTranslate.getTransform(tempTransform);
        float[] values = new float[16];
        tempTransform.get(values);
        return values;
    }

    /**
     * @see getCurrentRotation()
     */
    @Deprecated
    public float[] getAngleState() {
        return getCurrentRotation();
    }

    /**
     * Reads the saved position, not the current view; it holds whatever was last stored by
     * savePosition or updatePosition.
     */
    public float[] getSavedRotation() {
        float[] transform = new float[16];
        rememberedRotation.get(transform);
        return transform;
    }

    public float[] getSavedZoom() {
        float[] transform = new float[16];
        rememberedZoom.get(transform);
        return transform;
    }

    public float[] getSavedZoomScroll() {
        float[] transform = new float[16];
        rememberedZoomScroll.get(transform);
        return transform;
    }

    public float[] getSavedTranslation() {
        float[] transform = new float[16];
        rememberedTranslate.get(transform);
        return transform;
    }

    @Override
    public void preRender() {
        // Method is called when Java 3D starts drawing a frame.
        super.preRender();
        // fpsInitialized turns true on the 11th frame, once the count passes 10, and is never
        // cleared here.
        frameTimeIndex++;
        if (frameTimeIndex > 10) {
            fpsInitialized = true;
        }
    }

    public MangoSurfaceViewer getViewer() {
        return viewer;
    }

    public String getDescription() {
        return "Surface";
    }

    public JFrame getWindow() {
        return frame;
    }

    public JFrame getFrame() {
        return frame;
    }

    public SurfaceViewerFrame getSurfaceViewerFrame() {
        return frame;
    }

    public boolean isShowingAllPlanes() {
        return isShowingAllPlanes;
    }

    public boolean isShowingMainPlane() {
        return isShowingMainPlane;
    }

    public boolean isShowingCutPlanes() {
        return isShowingCutPlanes;
    }

    public boolean isUsingAxialCutPlane() {
        return isUsingAxialCutPlane;
    }

    public boolean isUsingCoronalCutPlane() {
        return isUsingCoronalCutPlane;
    }

    public boolean isUsingSagittalCutPlane() {
        return isUsingSagittalCutPlane;
    }

    public void setThreshold(double val) {
        threshold = val;
    }

    public double getThreshold() {
        return threshold;
    }

    public boolean isCreating() {
        return isCreating;
    }

    public boolean isSticky() {
        return isSticky;
    }

    public void setSticky(boolean bool) {
        isSticky = bool;
    }

    /**
     * All-planes, main-plane and cut-planes are exclusive: turning one on turns the other two off.
     * Turning one off leaves the rest alone, so all three can be off at once.
     */
    public void setShowingAllPlanes(boolean bool) {
        isShowingAllPlanes = bool;
        setViewStateAllPlanes(bool);
        if (bool) {
            setViewStateCutPlanes(false);
            setViewStateMainPlane(false);
            isShowingCutPlanes = false;
            isShowingMainPlane = false;
        }
    }

    public void setShowingMainPlane(boolean bool) {
        isShowingMainPlane = bool;
        setViewStateMainPlane(bool);
        if (bool) {
            isShowingCutPlanes = false;
            isShowingAllPlanes = false;
            setViewStateAllPlanes(false);
            setViewStateCutPlanes(false);
        }
    }

    public void setShowingCutPlanes(boolean bool) {
        isShowingCutPlanes = bool;
        setViewStateCutPlanes(bool);
        if (bool) {
            isShowingMainPlane = false;
            isShowingAllPlanes = false;
            setViewStateAllPlanes(false);
            setViewStateMainPlane(false);
        }
    }

    /**
     * Each cut-plane setter updates shape visibility at once, so all three flags are set before
     * the single update.
     */
    public void setUsingAllCutPlanes(boolean bool) {
        isUsingAxialCutPlane = bool;
        isUsingCoronalCutPlane = bool;
        isUsingSagittalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingAxialCutPlane(boolean bool) {
        isUsingAxialCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingCoronalCutPlane(boolean bool) {
        isUsingCoronalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setUsingSagittalCutPlane(boolean bool) {
        isUsingSagittalCutPlane = bool;
        updateShapeVisibility();
    }

    public void setShowingSurface(boolean bool) {
        isShowingSurface = bool;
        updateSurfaceVisibility();
    }

    // sets the flag without updating the surface visibility
    public void setShowingSurfaceInternal(boolean bool) {
        isShowingSurface = bool;
    }

    /**
     * Refreshes the flag from the three shapes' appearances and is true if any shape is visible.
     * If any lookup throws, the last stored flag is returned unchanged.
     */
    public boolean isShowingSurface() {
        try {
            isShowingSurface = axialShape.getAppearance().getRenderingAttributes().getVisible() ||
                    coronalShape.getAppearance().getRenderingAttributes().getVisible() ||
                    sagittalShape.getAppearance().getRenderingAttributes().getVisible();
        } catch (Exception ex) {
        }
        return isShowingSurface;
    }

    public void setShowingTextures(boolean bool) {
        isShowingTextures = bool;
        updateTextureVisibility();
    }

    public boolean isShowingTextures() {
        return isShowingTextures;
    }

    public void setShowingShapes(boolean bool) {
        isShowingShapes = bool;
        updateAllShapesVisibility();
    }

    public boolean isShowingShapes() {
        return isShowingShapes;
    }

    public boolean isOrientationVisible() {
        return isOrientationVisible;
    }

    public void setOrientationVisible(boolean bool) {
        isOrientationVisible = bool;
        updateOrientationVisibility();
    }

    public boolean isShowingCrosshairs() {
        return isShowingCrosshairs;
    }

    public void setCrosshairsVisible(boolean bool) {
        isShowingCrosshairs = bool;
        setViewStateCrosshairs(bool);
        updateCrosshairsVisibility();
    }

    public void setNumTriangles(int val) {
        numberOfTriangles = val;
    }

    public void setDecimationPercent(double val) {
        decimationPercent = val;
    }

    public void setNumPoints(int val) {
        numberOfPoints = val;
    }

    public int getNumTriangles() {
        return numberOfTriangles;
    }

    public int getNumPoints() {
        return numberOfPoints;
    }

    public double getDecimationPercent() {
        return decimationPercent;
    }

    public void doClickMenuItem(String name) {
        JMenuItem mi = frame.getMenuItem(name);
        if (mi != null) {
            mi.doClick();
        } else {
            // An unknown item name only logs to standard error; nothing is thrown.
            System.err.println("Could not find that menu item!");
        }
    }

    public int getPolygonType() {
        return polygonType;
    }

    /**
     * The same polygon mode is applied to all three shapes.
     */
    public void setPolygonType(int type) {
        polygonType = type;
        axialShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
        coronalShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
        sagittalShape.getAppearance().getPolygonAttributes().setPolygonMode(polygonType);
    }

    //##########################################################################
    //OVERLAY LISTENER METHODS
    public OverlayListener getOverlayListener() {
        return this;
    }

    /**
     * Overlay ranges are refreshed first so the color updater reads the current values. Java 3D's
     * updateData then runs the updater at a point where by-reference geometry may be changed.
     */
    public void addedShapeOverlayChanged(SurfaceShape shape, Object image) {
        updateSurfaceOverlays();
        // The color data is fetched as a float array or as a buffer, depending on which form
        // isJava3D_3_1 selects.
        if (isJava3D_3_1()) {
            ((TriangleStripArray) shape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(this,
                                 ((TriangleStripArray) shape.getShape().getGeometry()).getColorRefFloat(),
                                 shape.getSurfaceOverlays(),
                                 shape.getColor()));
        } else {
            ((TriangleStripArray) shape.getShape().getGeometry()).updateData(new SurfaceColorUpdater(this,
                                 ((TriangleStripArray) shape.getShape().getGeometry()).getColorRefBuffer(),
                                 shape.getSurfaceOverlays(),
                                 shape.getColor()));
        }
    }

    /**
     * Only detaches the volume; the SurfaceOverlay entry stays in the shape's list.
     */
    public void addedShapeOverlayRemoved(SurfaceShape shape, Object image) {
        SurfaceOverlay so = findSurfaceOverlay(image, shape.getSurfaceOverlays());
        if (so != null) {
            so.setOverlay(null);
        }
    }

    /**
     * The shape listens to the overlay's volume so it hears about later changes; a non-null
     * overlay must be a ScreenVolume.
     */
    public void addedShapeAddSurfaceOverlay(SurfaceShape shape, SurfaceOverlay so) {
        //add the overlay to the surface shape
        Object ob = so.getOverlay();
        if (ob != null) {
            ((ScreenVolume) ob).addOverlayListener(shape);
        }
        shape.getSurfaceOverlays().add(so);
    }

    public void addedShapeRemoveSurfaceOverlay(SurfaceShape shape, SurfaceOverlay so) {
        Object ob = so.getOverlay();
        if (ob != null) {
            ((ScreenVolume) ob).removeOverlayListener(shape);
        }
        shape.getSurfaceOverlays().remove(so);
    }

    /**
     * Every shape listener is removed from its volume before the list is cleared, so no volume
     * keeps calling back into this shape.
     */
    public void addedShapeRemoveAllSurfaceOverlays(SurfaceShape shape) {
        Enumeration<?> en = shape.getSurfaceOverlays().elements();
        while (en.hasMoreElements()) {
            SurfaceOverlay so = (SurfaceOverlay) en.nextElement();
            Object ob = so.getOverlay();
            if (ob != null) {
                ((ScreenVolume) ob).removeOverlayListener(shape);
            }
        }
        shape.getSurfaceOverlays().removeAllElements();
    }

    /**
     * Same refresh as addedShapeOverlayChanged, but for the main surface, using this renderer's
     * overlay list and base color.
     */
    public void overlayChanged(Object image) {
        updateSurfaceOverlays();
        if (isJava3D_3_1()) {
            ((TriangleStripArray) getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(this,
                             ((TriangleStripArray) getShape3D().getGeometry()).getColorRefFloat(),
                             overlays,
                             color));
        } else {
            ((TriangleStripArray) getShape3D().getGeometry()).updateData(new SurfaceColorUpdater(this,
                             ((TriangleStripArray) getShape3D().getGeometry()).getColorRefBuffer(),
                             overlays,
                             color));
        }
    }

    public void overlayTransformChanged(Object image) {
        // Reuses the stored searchDistance, so the overlays are searched again with the same reach
        // after the volume moves.
        searchAllSurfaceOverlays(searchDistance);
    }

    /**
     * Copies each volume's current screen range, lookup table name and alpha into its overlay.
     * Overlays with no volume are skipped.
     */
    public void updateSurfaceOverlays() {
        Enumeration<SurfaceOverlay> en = overlays.elements();
        while (en.hasMoreElements()) {
            SurfaceOverlay so = en.nextElement();
            Object ob = so.getOverlay();
            if (ob != null) {
                ScreenVolume sv = (ScreenVolume) ob;
                float screenMin = viewer.getMangoExecutive().getToolBox().getScreenMinOf(sv);
                float screenMax = viewer.getMangoExecutive().getToolBox().getScreenMaxOf(sv);
                so.setScreenRange(screenMin, screenMax);
                so.setColorTableName(sv.getLookupTableManager().getName());
                so.setAlpha(sv.getLookupTableManager().getAlpha());
            }
        }
    }
}
