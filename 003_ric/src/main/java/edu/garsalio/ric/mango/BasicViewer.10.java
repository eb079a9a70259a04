package edu.garsalio.ric.mango;
import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIOrthogonal;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POIUser;
import edu.garsalio.ric.roi.ROIManager;
import edu.garsalio.ric.roi.ROIManagerUser;
import edu.garsalio.ric.roi.ROIShape;
import edu.garsalio.ric.utilities.DisplayNumberFormatter;
import edu.garsalio.ric.utilities.ProgressBar;
import edu.garsalio.ric.utilities.ProgressBarListener;
import edu.garsalio.ric.volume.Coordinate;
import edu.garsalio.ric.volume.ImageStatsUser;
import edu.garsalio.ric.volume.Volume;
import edu.garsalio.ric.volume.VolumeListener;
import edu.garsalio.ric.volume.VolumeUser;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JPanel;

public abstract class BasicViewer extends JPanel implements MangoSliceViewer,
    ROIManagerUser, ImageStatsUser, POIUser, LOIShapeUser, VolumeUser, VolumeListener {

    private MangoToolBox toolBox;
    private MangoExecutive mango;
    protected Volume volume;
    protected ScreenVolume screenVol;
    protected ScreenSlice axialImage, coronalImage, sagittalImage;
    protected ROIManager roiManager;
    protected LOIManager loiManagerAxial;
    protected LOIManager loiManagerCoronal;
    protected LOIManager loiManagerSagittal;
    protected ByteBuffer roiBuffer3D;
    protected LOIOrthogonal rulerShape;
    protected LOIOrthogonal angleShape;

    private double zoomFactor;
    private double zoomFactorPrevious;
    private int zoomLocX, zoomLocY, zoomLocZ;
    private int panLocX, panLocY, panLocZ;
    private int panAmountX, panAmountY, panAmountZ;
    private boolean isCleared;
    private boolean showLineLength;
    private boolean showLineAngle;
    private boolean volumeWillBeReloaded;

    public static final DisplayNumberFormatter formatter = new DisplayNumberFormatter();

    /**
     * The other two views move their crosshairs using the slice read back from the sagittal image,
     * not sliceNum as passed.
     */
    @Override
    public void setSagittalSliceNumber(int sliceNum) {
        sagittalImage.setCurrentSlice(sliceNum);
        axialImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), coronalImage.getCurrentSlice());
        coronalImage.setCrosshairPosition(sagittalImage.getCurrentSlice(), axialImage.getCurrentSlice());

    }

    /**
     * Directions 0, 1 and 2 are axial, coronal and sagittal. Any other value returns null.
     */
    @Override
    public AffineTransform getScreenTransform(int dir) {
        if (dir == 0) { //axial
            return axialImage.getFinalTransform();
        } else if (dir == 1) { //coronal
            return coronalImage.getFinalTransform();
        } else if (dir == 2) { //sagittal
            return sagittalImage.getFinalTransform();
        }
        return null;
    }

    /**
     * Any direction other than 0, 1 or 2 returns null.
     */
    @Override
    public BufferedImage makePluginOverlay(int sliceDirection) {
        BufferedImage bi = null;
        if (sliceDirection == 0) {
            bi = axialImage.makePluginOverlay();
        } else if (sliceDirection == 1) {
            bi = coronalImage.makePluginOverlay();
        } else if (sliceDirection == 2) {
            bi = sagittalImage.makePluginOverlay();
        }
        return bi;
    }

    @Override
    public void removePluginOverlays() {
        axialImage.clearPluginOverlay();
        coronalImage.clearPluginOverlay();
        sagittalImage.clearPluginOverlay();
        // This only requests a collection, so the released overlay images may be reclaimed later.
        System.gc();
    }

    /**
     * The tool box must implement ProgressBarListener, or the cast throws ClassCastException.
     */
    @Override
    public ProgressMeter makeProgressMeter(String text) {
        return new ProgressBar((ProgressBarListener) toolBox, text);
    }

    @Override
    public void pluginOperationCompleted() {
        if (!isCleared()) {
            updateViewer();
        }
    }

    @Override
    public void setCoordinateType(int type) {
        toolBox.updateCoordinate(type);
    }

    @Override
    public void setImageOrigin(Coordinate coor) {
        // The origin is set on the volume first so that updateOrigin sees the new value.
        volume.setOrigin(coor);
        updateOrigin();
    }

    @Override
    public void setNavigationDisabledState(boolean disabled) {
        setNavigationDisabled(disabled);
    }

    @Override
    public void updateRange() {
        updateRange(screenVol);
    }

    /**
     * The argument must be a ScreenVolume, or the cast throws ClassCastException. Max and min are
     * found first so that updateMaxMin pushes the fresh values.
     */
    @Override
    public void updateRange(ScreenImage si) {
        ScreenVolume sv = (ScreenVolume) si;
        sv.getVolume().findMaxMinFast();
        sv.getVolume().updateMaxMin(sv);
    }

    @Override
    public void updateToolBox() {
        toolBox.updateCurrentState();
        toolBox.updateFocusState();
    }

    @Override
    public Atlas getAtlas() {
        return toolBox.getAtlas();
    }

    @Override
    public double[] getROIPath(int color, int dir) {
        // Points are returned as flattened (x, y, z) triples in volume index space.
        Vector<Integer> allPoints = new Vector<>();
        // The identity transform requests shapes in slice index space, not screen space.
        double[] pointsArray = null;
        AffineTransform transform = new AffineTransform();
        int numPoints;

        // Each direction writes its triple in (x, y, z) volume order, so the slice index takes the
        // axis the view cuts. For example, point (12, 40) on slice 7 gives 12, 40, 7 for axial;
        // 12, 7, 40 for coronal; and 7, 12, 40 for sagittal.
        if (dir == 0) {
            int numAxialSlices = volume.getZDim();
            for (int ctr = 0; ctr < numAxialSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 0, transform, color);
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                // Shapes whose bounds are empty in both width and height add no points.
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        allPoints.add(point.x);
                        allPoints.add(point.y);
                        allPoints.add(ctr);
                    }
                }
            }
        } else if (dir == 1) {
            int numCoronalSlices = volume.getYDim();
            for (int ctr = 0; ctr < numCoronalSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 1, transform, color);
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        allPoints.add(point.x);
                        allPoints.add(ctr);
                        allPoints.add(point.y);
                    }
                }
            }
        } else if (dir == 2) {
            int numSagittalSlices = volume.getXDim();
            for (int ctr = 0; ctr < numSagittalSlices; ctr++) {
                ROIShape[] rois = roiManager.getShape(ctr, 2, transform, color);
                if ((rois == null) || (rois[color] == null)) { continue; }
                ROIShape roi = rois[color];
                Rectangle bounds = roi.getBounds();
                if ((bounds.height == 0) && (bounds.width == 0)) { continue; }
                LOIShape line;
                PathIterator path = roi.getPathIterator(null);
                while (!path.isDone()) {
                    line = new LOIShape(path, ctr, color, null);
                    Vector<Point> points = line.getPoints();
                    Iterator<Point> it = points.iterator();
                    while (it.hasNext()) {
                        Point point = it.next();
                        allPoints.add(ctr);
                        allPoints.add(point.x);
                        allPoints.add(point.y);
                    }
                }
            }
        }
        numPoints = allPoints.size();
        // The method returns null, not an empty array, when no ROI of this color has any points.
        if (numPoints > 0) {
            pointsArray = new double[numPoints];
            Iterator<Integer> it = allPoints.iterator();
            int ctr = 0;
            while (it.hasNext()) { pointsArray[ctr++] = it.next().intValue(); }
        }
        return pointsArray;
    }

    public boolean isVolumeWillBeReloaded() {
        return volumeWillBeReloaded;
    }

    class KillException extends Exception {

        private static final long serialVersionUID = 1L;

        public KillException() {}

        /**
         * Constructs a KillException
         * @param ex The KillException to use as the cause
         */
        public KillException(KillException ex) {
            super(ex);
        }

        /**
         * With the no-argument constructor, super.getMessage() is null, so this returns "Process
         * killed! null". With a cause, it appends the cause's toString().
         */
        @Override
        public String getMessage() {
            return "Process killed! " + super.getMessage();
        }
    }

    //the following are for ROIs
    public void updateAllPoints() {}
    public void updateAllLines() {}

    /**
     * An index is inside when each axis lies in [0, dim), with the dimension itself excluded.
     */
    public boolean containsIndex(Coordinate coor) {
        return (coor.xInt >= 0) && (coor.xInt < volume.getXDim()) && (coor.yInt >= 0)
            && (coor.yInt < volume.getYDim()) && (coor.zInt >= 0) && (coor.zInt < volume.getZDim());
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    /**
     * The zoom is clamped to [1.0, 10.0], so 0.5 becomes 1.0 and 12 becomes 10.0. Returning to 1.0
     * clears all pan offsets so an unzoomed view is never shifted. All three views recompute their
     * transforms before the redraw.
     */
    public void setZoomFactor(double val, int sliceDirection) {
        if (val > 10.0) {
            val = 10.0;
        } else if (val < 1.0) {
            val = 1.0;
        }
        zoomFactor = val;
        if (zoomFactor == 1.0) {
            panAmountX = panAmountY = panAmountZ = 0;
        }
        axialImage.updateTransforms();
        coronalImage.updateTransforms();
        sagittalImage.updateTransforms();
        updateViewer();
    }

    public double getZoomFactorPrevious() {
        return zoomFactorPrevious;
    }

    public void setZoomFactorPrevious(double val) {
        zoomFactorPrevious = val;
    }

    /**
     * The zoom is shown as a percentage, so a factor of 2.5 formats 250.0.
     */
    public String getZoomString() {
        return formatter.format(zoomFactor * 100.0);
    }

    /**
     * A factor of exactly 1.0 means no zoom, and pan and zoom-anchor updates depend on this test.
     */
    public boolean isZooming() {
        return zoomFactor > 1.0;
    }

    /**
     * The zoom anchor is only recorded while unzoomed, so it stays fixed once zooming has started.
     * Screen x and y map onto the two in-plane volume axes, and the current slice fills the third.
     */
    public void setZoomLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor == 1.0) {
            if (sliceDirection == 0) {
                zoomLocX = xLoc;
                zoomLocY = yLoc;
                zoomLocZ = getAxialSliceNumber();
            } else if (sliceDirection == 1) {
                zoomLocX = xLoc;
                zoomLocY = getCoronalSliceNumber();
                zoomLocZ = yLoc;
            } else if (sliceDirection == 2) {
                zoomLocX = getSagittalSliceNumber();
                zoomLocY = xLoc;
                zoomLocZ = yLoc;
            }
            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();
        } //else do nothing
    }

    public int getZoomLocationX() {
        return zoomLocX;
    }

    public int getZoomLocationY() {
        return zoomLocY;
    }

    public int getZoomLocationZ() {
        return zoomLocZ;
    }

    /**
     * The pan start is only recorded while zoomed, and it uses the same axis mapping as
     * setZoomLocation.
     */
    public void setStartPanLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor > 1.0) {
            if (sliceDirection == 0) {
                panLocX = xLoc;
                panLocY = yLoc;
                panLocZ = getAxialSliceNumber();
            } else if (sliceDirection == 1) {
                panLocX = xLoc;
                panLocY = getCoronalSliceNumber();
                panLocZ = yLoc;
            } else if (sliceDirection == 2) {
                panLocX = getSagittalSliceNumber();
                panLocY = xLoc;
                panLocZ = yLoc;
            }
        } //else do nothing
    }

    /**
     * Each call adds the offset between this location and the start recorded by
     * setStartPanLocation to the running pan amount. The start is not moved here. For example,
     * start x 100 and current x 110 add 10 to panAmountX. The axis normal to the dragged view is
     * reset to 0.
     */
    public void setCurrentPanLocation(int xLoc, int yLoc, int sliceDirection) {
        if (zoomFactor > 1.0) {
            if (sliceDirection == 0) {
                panAmountX += (xLoc - panLocX);
                panAmountY += (yLoc - panLocY);
                panAmountZ = 0;
            } else if (sliceDirection == 1) {
                panAmountX += (xLoc - panLocX);
                panAmountY = 0;
                panAmountZ += (yLoc - panLocZ);
            } else if (sliceDirection == 2) {
                // In the sagittal view, screen x maps to volume Y and screen y maps to volume Z,
                // so the offsets are measured against panLocY and panLocZ.
                panAmountX = 0;
                panAmountY += (xLoc - panLocY);
                panAmountZ += (yLoc - panLocZ);
            }
            axialImage.updateTransforms();
            coronalImage.updateTransforms();
            sagittalImage.updateTransforms();
            updateViewer();
        } //else do nothing
    }

    public int getPanAmountX() {
        return panAmountX;
    }

    public int getPanAmountY() {
        return panAmountY;
    }

    public int getPanAmountZ() {
        return panAmountZ;
    }

    public void setPanAmountX(int val) {
        panAmountX = val;
    }

    public void setPanAmountY(int val) {
        panAmountY = val;
    }

    public void setPanAmountZ(int val) {
        panAmountZ = val;
    }

    public void reorderSurfaceOverlays() {
        //do nothing here
    }

    public void updateSurfaceColor(Color colMin, Color colMax) {
        //do nothing here
    }

    /**
     * Axial slices run over Z, coronal slices over Y, and sagittal slices over X, matching the
     * slice counts of each manager.
     */
    public int getShapeCount(int aColor) {
        int count = 0;
        for (int ctr = 0; ctr < volume.getZDim(); ctr++) {
            count += loiManagerAxial.getCount(ctr, aColor);
        }
        for (int ctr = 0; ctr < volume.getYDim(); ctr++) {
            count += loiManagerCoronal.getCount(ctr, aColor);
        }
        for (int ctr = 0; ctr < volume.getXDim(); ctr++) {
            count += loiManagerSagittal.getCount(ctr, aColor);
        }
        return count;
    }

    /**
     * The search starts in the given direction, then moves through the other two in cyclic order.
     * If nothing is found, it wraps back to the first shape of the starting direction. It returns
     * null only when no direction holds a shape of this color. Continuing from an existing shape
     * uses that shape, not the color.
     */
    public LOIShape getNextShape(int startSlice, int startDirection, LOIShape shape, int color) {
        LOIShape nextShape = null;
        if (startDirection == 0) { //axial
            if (shape != null) {
                nextShape = loiManagerAxial.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
        } else if (startDirection == 1) { //coronal
            if (shape != null) {
                nextShape = loiManagerCoronal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
        } else if (startDirection == 2) { //sagittal
            if (shape != null) {
                nextShape = loiManagerSagittal.getNextShape(startSlice, shape);
            } else {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerAxial.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerCoronal.getFirstShape(color);
            }
            if (nextShape == null) {
                nextShape = loiManagerSagittal.getFirstShape(color);
            }
        }
        return nextShape;
    }

    /**
     * The order is: main direction from the main slice to the end, then slices 0 up to the main
     * slice, then the next two directions in cyclic order. For example, main direction 2 is
     * followed by 0, then 1. The method returns null, not an empty array, when nothing is
     * selected.
     */
    public LOIShape[] getAllSelectedLOIs() {  //get all LOIs starting from the main slice, going forwards, then wrapping around to the slices before it
        Vector<LOIShape> allLOIs = new Vector<>();
        LOIShape[] shapes;
        LOIShape[] allLOIsArray = null;
        LOIManager[] allManagers = new LOIManager[3];
        allManagers[0] = loiManagerAxial;
        allManagers[1] = loiManagerCoronal;
        allManagers[2] = loiManagerSagittal;
        int mainSliceDirection = getMainSliceDirection();
        int mainSlice = getMainSliceNumber();
        LOIManager manager;

        //LOIs from main viewer + after
        manager = allManagers[mainSliceDirection];
        for (int ctr = mainSlice; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from main viewer - before
        for (int ctr = 0; ctr < mainSlice; ctr++) { //before
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from the next viewer
        mainSliceDirection++;
        mainSliceDirection %= 3;
        manager = allManagers[mainSliceDirection];
        for (int ctr = 0; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }

        //LOIs from the last viewer
        mainSliceDirection++;
        mainSliceDirection %= 3;
        manager = allManagers[mainSliceDirection];
        for (int ctr = 0; ctr < manager.getSlices(); ctr++) {
            shapes = manager.getAllSelectedInSlice(ctr);
            if (shapes != null) {
                for (int ctrS = 0; ctrS < shapes.length; ctrS++) {
                    allLOIs.add(shapes[ctrS]);
                }
            }
        }
        if (allLOIs.size() > 0) {
            allLOIsArray = allLOIs.toArray(new LOIShape[allLOIs.size()]);
        }
        return allLOIsArray;
    }

    @Override
    public void showLogicalManager() {
        LogicalManager logicalManager = getLogicalManager();
        if (logicalManager == null) { logicalManager = makeLogicalManager(); }
        logicalManager.setVisible(true);
        logicalManager.toFront();
    }

    /**
     * The default ruler runs from 25% to 75% of each view's size. For example, a 256 by 256 view
     * gives (64, 64) to (192, 192).
     */
    private void initializeRuler() {
        Vector<Point> axialPoints = rulerShape.getAxialPoints();
        Point point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.25);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.75);
        point.y = (int) (getYDim(0) * 0.75);
        axialPoints.add(point);

        Vector<Point> coronalPoints = rulerShape.getCoronalPoints();
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.25);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.75);
        point.y = (int) (getYDim(1) * 0.75);
        coronalPoints.add(point);

        Vector<Point> sagittalPoints = rulerShape.getSagittalPoints();
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.25);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.75);
        point.y = (int) (getYDim(2) * 0.75);
        sagittalPoints.add(point);
    }

    /**
     * The default angle uses three points per view: (25%, 25%), (75%, 50%) and (25%, 75%). For
     * example, a 256 by 256 view gives (64, 64), (192, 128) and (64, 192).
     */
    private void initializeAngle() {
        Vector<Point> axialPoints = angleShape.getAxialPoints();
        Point point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.25);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.75);
        point.y = (int) (getYDim(0) * 0.5);
        axialPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(0) * 0.25);
        point.y = (int) (getYDim(0) * 0.75);
        axialPoints.add(point);

        Vector<Point> coronalPoints = angleShape.getCoronalPoints();
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.25);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.75);
        point.y = (int) (getYDim(1) * 0.5);
        coronalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(1) * 0.25);
        point.y = (int) (getYDim(1) * 0.75);
        coronalPoints.add(point);

        Vector<Point> sagittalPoints = angleShape.getSagittalPoints();
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.25);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.75);
        point.y = (int) (getYDim(2) * 0.5);
        sagittalPoints.add(point);
        point = new Point();
        point.x = (int) (getXDim(2) * 0.25);
        point.y = (int) (getYDim(2) * 0.75);
        sagittalPoints.add(point);
    }

    /**
     * The ruler is built once, the first time it is shown, and shared by all three views. Hiding
     * it only clears the flag, so its points survive until it is shown again. Each show moves it
     * to the current main direction.
     */
    public void setShowRuler(boolean show) {
        if (show) {
            if (rulerShape == null) {
                Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
                rulerShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 5, this);
                initializeRuler(); //initialize the ruler when turned on the first time
                axialImage.setRulerShape(rulerShape);
                coronalImage.setRulerShape(rulerShape);
                sagittalImage.setRulerShape(rulerShape);
            }
            rulerShape.setSliceDirection(getMainSliceDirection());
        }
        showLineLength = show;
        axialImage.setShowLineLength(showLineLength);
        coronalImage.setShowLineLength(showLineLength);
        sagittalImage.setShowLineLength(showLineLength);
        repaint();
    }

    /**
     * The angle shape follows the same lifecycle as the ruler: it is built once, shared by all
     * three views, kept when hidden, and moved to the main direction on each show.
     */
    public void setShowAngle(boolean show) {
        if (show) {
            if (angleShape == null) {
                Line2D.Double startLine = new Line2D.Double(0, 0, 1, 1);
                angleShape = new LOIOrthogonal(startLine.getPathIterator(null), 0, 4, this);
                angleShape.getPoints().add(new Point(2, 2)); //third point of the angle
                initializeAngle(); //initialize the angle when turned on the first time
                axialImage.setAngleShape(angleShape);
                coronalImage.setAngleShape(angleShape);
                sagittalImage.setAngleShape(angleShape);
            }
            angleShape.setSliceDirection(getMainSliceDirection());
        }
        showLineAngle = show;
        axialImage.setShowLineAngle(showLineAngle);
        coronalImage.setShowLineAngle(showLineAngle);
        sagittalImage.setShowLineAngle(showLineAngle);
        repaint();
    }

    /**
     * The third character of the orientation string selects the native direction: 'X' gives
     * sagittal (2), 'Y' gives coronal (1), and anything else gives axial (0). A string shorter
     * than three characters throws StringIndexOutOfBoundsException.
     */
    public int getNativeSliceDirection() {
        char sliceDir = volume.getOrientationString().charAt(2);
        if (sliceDir == 'X') {
            return 2;
        } else if (sliceDir == 'Y') {
            return 1;
        }
        return 0;
    }

    public void saveFile(String filename) {
        //do nothing here
    }

    public void addTransform() {
        //do nothing here
    }

    //for surface color
    public void updateSurfaceColors() {
        //do nothing here
    }

    public void updateSurfaceMenu() {
        //do nothing here
    }

    public boolean isRadiologicalMode() {
        return mango.isRadiologicalMode();
    }

    public boolean isShowingRuler() {
        return showLineLength;
    }

    public boolean isShowingAngle() {
        return showLineAngle;
    }

    public ByteBuffer getROIFileBuffer3D() {
        return roiBuffer3D;
    }

    public String getMangoVersion() {
        return mango.getVersion();
    }

}
