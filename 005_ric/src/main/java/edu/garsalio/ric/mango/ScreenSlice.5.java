package edu.garsalio.ric.mango;

import edu.garsalio.ric.roi.LOIManager;
import edu.garsalio.ric.roi.LOIShape;
import edu.garsalio.ric.roi.LOIShapeUser;
import edu.garsalio.ric.roi.POI;
import edu.garsalio.ric.roi.POIManager;
import edu.garsalio.ric.roi.POISpecialManager;
import edu.garsalio.ric.roi.ROIShape;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import javax.swing.JComponent;

public class ScreenSlice extends JComponent implements MouseListener,
        MouseMotionListener, MouseWheelListener {
    private MangoSliceViewer parentViewer;
    private MangoToolBox toolBox;
    private MangoExecutive mango;
    private AffineTransform finalTransform;
    private Rectangle[] bounds;
    private Rectangle adjustingShapeBounds;
    private Point2D.Double tempTransformedPoint;
    private Ellipse2D.Double handle;
    private Point current;
    private Point[] northHandle, northEastHandle, eastHandle, southEastHandle,
            southHandle, southWestHandle, westHandle, northWestHandle;
    private Point adjustingRealShapeStartPoint;
    private Point adjustingShapeGrabPoint;
    private Point polyLineStart;
    private Point polyLineLast;
    private Point editingPoint;
    private Point tempPOIPoint;
    private Point selectionShapeStartPoint;
    private GeneralPath allSelectedBoundsPath;
    private GeneralPath polyLinePath;
    private GeneralPath[] handlesPath;
    private ROIShape adjustingShape;
    private ROIShape[] roi;
    private LOIManager managerLOI;
    private LOIShape editingLOI;
    private POIManager managerPOI;
    private POISpecialManager managerSpecialPOI;
    private boolean isAdjusting;
    private boolean shapeAdjusted;
    private boolean realShapeAdjusted;
    private boolean isUpdatingPolyLine;
    private boolean polyLineCloseArmed;
    private boolean isLOIMode;
    private boolean isUpdatingLOI;
    private boolean isEditingLOI;
    private boolean isConnectingLOI;
    private boolean[] selectedHasBounds;
    private boolean containsMouse;
    private boolean selectionShapeAdjusted;
    private int xDim;
    private int yDim;
    private int currentX;
    private int currentY;
    private int currentCursorX;
    private int currentCursorY;
    private int currentSlice;
    private int sliceDirection;
    private int adjustingNum;

    public void updateBoundsAndHandles(int ctr, AffineTransform useTransform)
    {
        // A null transform means the current view transform.
        if (useTransform == null)
            useTransform = finalTransform;

        Rectangle currentBounds = roi[ctr].getBounds();
        // A zero width or height (a line or single point) is recorded here. The screen bounds and
        // handles are still computed.
        selectedHasBounds[ctr] = (currentBounds.width > 0) && (currentBounds.height > 0);
        bounds[ctr] = useTransform.createTransformedShape(currentBounds).getBounds();

        // Handles sit on the transformed bounds, shifted 1 px left and 2 px up. For bounds x=10,
        // y=20, w=40, h=30 the north handle lands at (29,18) and the south-east one at (49,48).
        northHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width / 2 - 1,
                bounds[ctr].y - 2);
        northEastHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y - 2);
        eastHandle[ctr].setLocation(
                bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y + bounds[ctr].height / 2 - 2);
        southEastHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width - 1,
                bounds[ctr].y + bounds[ctr].height - 2);
        southHandle[ctr].setLocation(bounds[ctr].x + bounds[ctr].width / 2 - 1,
                bounds[ctr].y + bounds[ctr].height - 2);
        southWestHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y
                + bounds[ctr].height - 2);
        westHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y
                + bounds[ctr].height / 2 - 2);
        northWestHandle[ctr].setLocation(bounds[ctr].x - 1, bounds[ctr].y - 2);

        handlesPath[ctr].reset();
        // One shared ellipse is reused for all eight handles. This works because each append
        // copies its current geometry into the path. Each marker is 4x4, framed 1 px up-left of
        // its handle point, e.g. (28,17,4,4) for a handle at (29,18).
        handle.setFrame(northHandle[ctr].x - 1, northHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(northEastHandle[ctr].x - 1, northEastHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(eastHandle[ctr].x - 1, eastHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southEastHandle[ctr].x - 1, southEastHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southHandle[ctr].x - 1, southHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(southWestHandle[ctr].x - 1, southWestHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(westHandle[ctr].x - 1, westHandle[ctr].y - 1, 4, 4);
        handlesPath[ctr].append(handle, false);
        handle.setFrame(northWestHandle[ctr].x - 1, northWestHandle[ctr].y - 1,
                4, 4);
        handlesPath[ctr].append(handle, false);
    }

    public void updateSelectedBoundsAndHandles()
    {
        updateSelectedBoundsAndHandles(null);
    }

    public void updateSelectedBoundsAndHandles(
            AffineTransform useTransform)
    {
        if (parentViewer == null)
            return;

        if (useTransform == null)
            useTransform = finalTransform;

        // The path is rebuilt from scratch so it covers only the ROIs selected now.
        allSelectedBoundsPath.reset();
        // Slots 0 to 7 are checked, so every per-ROI array must hold at least eight entries.
        for (int ctr = 0; ctr < 8; ++ctr) {
            if ((parentViewer.isShowingROI() == false)
                    || (parentViewer.isSelected(this, currentSlice,
                    sliceDirection, ctr) == false))
                continue;
            updateBoundsAndHandles(ctr, useTransform);
            allSelectedBoundsPath.append(bounds[ctr], false);
        }
    }

    public void makeLOI()
    {
        // This does nothing unless a line is being drawn in LOI mode.
        if (isUpdatingLOI) {
            // Clipboard undo is cleared and an undo copy stored before the line set changes, so
            // the undo restores the state before this line.
            parentViewer.resetAllClipboardsUndo();
            managerLOI.storeUndoCopy();

            AffineTransform inverseTrans = null;
            try {
                inverseTrans = finalTransform.createInverse();
            } catch (Exception ex) {
            }

            // If the view transform can't be inverted, inverseTrans stays null and the path is
            // read without any transform.
            PathIterator it = polyLinePath.getPathIterator(inverseTrans);
            LOIShape shapeLOI = new LOIShape(it, currentSlice,
                    parentViewer.getCurrentROI(), (LOIShapeUser) parentViewer);

            // While an existing line is being edited, the new segment is joined to it at the
            // editing point instead of becoming a separate line.
            if (isEditingLOI) {
                managerLOI.updateStateLOIChanged();
                editingLOI.connect(shapeLOI, editingPoint);
            } else
                managerLOI.addLOI(shapeLOI, true, true);

            // All polyline and editing state is cleared so the next press starts a fresh line.
            isEditingLOI = false;
            editingPoint = null;
            editingLOI = null;
            isConnectingLOI = false;
            polyLinePath = null;
            polyLineStart = null;
            isUpdatingPolyLine = false;
            isUpdatingLOI = false;
            polyLineCloseArmed = false;

            parentViewer.updateFrameMenu();
            parentViewer.repaint();
        }
    }

    public POI makePOI(Point aPoint)
    {
        if (aPoint == null)
            aPoint = new Point(currentX, currentY);

        parentViewer.resetAllClipboardsUndo();

        POI aPOI = null;
        // The slice's 2D point is placed into volume coordinates by view direction. Direction 0
        // gives (x, y, slice), 1 gives (x, slice, y) and 2 gives (slice, x, y).
        if (sliceDirection == 0)
            aPOI = new POI(aPoint.x, aPoint.y, currentSlice,
                    parentViewer.getCurrentROI());
        else if (sliceDirection == 1)
            aPOI = new POI(aPoint.x, currentSlice, aPoint.y,
                    parentViewer.getCurrentROI());
        else if (sliceDirection == 2)
            aPOI = new POI(currentSlice, aPoint.x, aPoint.y,
                    parentViewer.getCurrentROI());

        managerPOI.addPOI(aPOI, true, true);

        parentViewer.updateFrameMenu();
        parentViewer.repaint();

        return aPOI;
    }

    public POI makeSpecialPOI(
            Color specialColor)
    {
        return makeSpecialPOI(null, specialColor);
    }

    public POI makeSpecialPOI(Point aPoint,
            Color specialColor)
    {
        if (aPoint == null)
            aPoint = new Point(currentX, currentY);

        POI aPOI = null;
        // Special points carry ROI index -1, go to their own manager, and leave clipboard undo
        // untouched.
        if (sliceDirection == 0)
            aPOI = new POI(aPoint.x, aPoint.y, currentSlice, -1);
        else if (sliceDirection == 1)
            aPOI = new POI(aPoint.x, currentSlice, aPoint.y, -1);
        else if (sliceDirection == 2)
            aPOI = new POI(currentSlice, aPoint.x, aPoint.y, -1);
        aPOI.setSpecialState(true);
        aPOI.setSpecialColor(specialColor);

        managerSpecialPOI.addPOI(aPOI);

        parentViewer.updateFrameMenu();
        parentViewer.repaint();

        return aPOI;
    }

    public void updatePolyLine(boolean mousePressed, Point point)
    {
        if (parentViewer == null)
            return;

        int polyCursorX = (int) (point.x + 0.5);
        int polyCursorY = (int) (point.y + 0.5);

        if (isUpdatingPolyLine) {
            polyLinePath.lineTo(polyCursorX, polyCursorY);

            if (isLOIMode)
                isUpdatingLOI = true;

            // the path may only close once the cursor has moved away from the start
            if (isLOIMode) {
                if (polyLineStart.distance(polyCursorX, polyCursorY) >= 4.0)
                    polyLineCloseArmed = true;
            } else if (polyLineStart.distance(polyCursorX, polyCursorY) >= 4.0)
                polyLineCloseArmed = true;

            if (isLOIMode) {
                if (polyLineCloseArmed
                        && (polyLineStart.distance(polyCursorX, polyCursorY) < 4.0)) {
                    polyLinePath.closePath();
                    makeLOI();
                }
            } else if (polyLineCloseArmed
                    && (polyLineStart.distance(polyCursorX, polyCursorY) < 4.0)) {
                polyLinePath.closePath();

                Shape shapeTransformed = null;
                try {
                    // The closed path is in screen coordinates. It is mapped back through the
                    // inverse view transform before going to the ROI manager in image space.
                    shapeTransformed = finalTransform.createInverse()
                            .createTransformedShape(polyLinePath);
                } catch (Exception ex) {
                }

                parentViewer.getROIManager().setShape(currentSlice,
                        sliceDirection, shapeTransformed, true, useSmartTools(),
                        mango.getSmartToolsRangeMin(),
                        mango.getSmartToolsRangeMax());

                polyLinePath = null;
                polyLineStart = null;

                parentViewer.updateFrameMenu();
                parentViewer.updateROISlices();
                parentViewer.paintAllSlices();
                updateROIShape();

                isUpdatingPolyLine = false;
                polyLineCloseArmed = false;
            }

            polyLineLast.setLocation(polyCursorX, polyCursorY);
        } else if (mousePressed) {
            polyLinePath = new GeneralPath();
            polyLinePath.moveTo(polyCursorX, polyCursorY);
            polyLineStart = new Point(polyCursorX, polyCursorY);
            isUpdatingPolyLine = true;
            polyLineLast.setLocation(polyCursorX, polyCursorY);
        }
    }

    public void clearPolyLine()
    {
        polyLinePath = null;
        polyLineStart = null;
        isUpdatingPolyLine = false;
        isUpdatingLOI = false;
        polyLineCloseArmed = false;
        repaintInternal();
    }

    public void deleteLOIPoint()
    {
        if ((editingLOI != null) && (editingPoint != null)) {
            editingLOI.deletePoint(editingPoint);

            // a line needs at least two points to remain
            int numPoints = editingLOI.getNumPoints();
            if (numPoints < 2)
                managerLOI.removeShape(editingLOI);
        }

        // Editing state is cleared even when there was no point to delete.
        editingLOI = null;
        editingPoint = null;
        isEditingLOI = false;
        isConnectingLOI = false;
        repaintInternal();
    }

    public void updateAdjustingRealShape()
    {
        // The cursor position at the start of a drag on the shape itself is recorded.
        realShapeAdjusted = true;
        adjustingRealShapeStartPoint.setLocation(currentCursorX, currentCursorY);
    }

    public void updateAdjustingSelectionShape()
    {
        selectionShapeAdjusted = true;
        selectionShapeStartPoint.setLocation(currentCursorX, currentCursorY);
    }

    public void updateAdjustingShape(ROIShape shape,
            int grabLocation, int num)
    {
        shapeAdjusted = true;
        isAdjusting = true;

        adjustingNum = num;
        adjustingShape = shape;
        adjustingShapeBounds = shape.getBounds();
        // grabLocation works as a bit set: 1 north, 2 east, 4 south and 8 west, with corners as
        // sums (3 north-east, 6 south-east, 12 south-west, 9 north-west). 16 means the body, where
        // the grab point is the cursor's image position rather than a handle's.
        try {
            // grabLocation: handle that was grabbed, 16 means the shape body
            if (grabLocation == 6)
                finalTransform.inverseTransform(southEastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 4)
                finalTransform.inverseTransform(southHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 12)
                finalTransform.inverseTransform(southWestHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 8)
                finalTransform.inverseTransform(westHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 9)
                finalTransform.inverseTransform(northWestHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 1)
                finalTransform.inverseTransform(northHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 3)
                finalTransform.inverseTransform(northEastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 2)
                finalTransform.inverseTransform(eastHandle[num],
                        tempTransformedPoint);
            else if (grabLocation == 16)
                tempTransformedPoint.setLocation(current.x, current.y);
        } catch (Exception ex) {
        }
        adjustingShapeGrabPoint.setLocation(tempTransformedPoint);
    }

    private LOIShape findProximalLOIHandle()
    {
        for (LOIShape currentShape = managerLOI.getShape(currentSlice);
                currentShape != null; currentShape = currentShape.getNext()) {
            // Only selected, mutable lines are checked. The end point counts only for open lines,
            // and the start point is tested first.
            if (currentShape.isSelected() && !currentShape.isImmutable()) {
                if (currentShape.getStartPoint().distance(current) < 3.0)
                    return currentShape;
                if (!currentShape.isClosed()
                        && (currentShape.getEndPoint().distance(current) < 3.0))
                    return currentShape;
            }
        }
        return null;
    }

    private POI findProximalPOI()
    {
        // Each point is projected onto this view's plane in the same axis order used when points
        // are created. The first selected point within 3 units of the cursor wins.
        for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (currentPOI.isSelected()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                if (tempPOIPoint.distance(current) < 3.0)
                    return currentPOI;
            }
        }
        return null;
    }

    private int[] findProximalPOIOffset()
    {
        for (POI currentPOI = managerPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (currentPOI.isSelected()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                // The result is the point's position minus the cursor. A point at (50,40) with the
                // cursor at (48,41) gives {2, -1}.
                if (tempPOIPoint.distance(current) < 3.0)
                    return new int[] { tempPOIPoint.x - current.x,
                            tempPOIPoint.y - current.y };
            }
        }
        return null;
    }

    private POI findProximalSpecialPOI()
    {
        // Special points are matched whether or not they are selected. Only immutable ones are
        // skipped.
        for (POI currentPOI = managerSpecialPOI.getPOIs(currentSlice, sliceDirection);
                currentPOI != null; currentPOI = currentPOI.getNext(sliceDirection)) {
            if (!currentPOI.isImmutable()) {
                if (sliceDirection == 0)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getY());
                else if (sliceDirection == 1)
                    tempPOIPoint.setLocation(currentPOI.getX(), currentPOI.getZ());
                else
                    tempPOIPoint.setLocation(currentPOI.getY(), currentPOI.getZ());

                if (tempPOIPoint.distance(current) < 3.0)
                    return currentPOI;
            }
        }
        return null;
    }

    private void checkToolBoxMouseLabels()
    {
        // The cursor counts as inside only within 0 <= x < xDim and 0 <= y < yDim.
        if (containsMouse && (current.x >= 0) && (current.x < xDim)
                && (current.y >= 0) && (current.y < yDim))
            toolBox.setMouseLabelInfo(this, current, true);
        else
            toolBox.updateMouseLabelOutOfBounds();
    }

    private void checkToolBoxTextFields()
    {
        // The fields are refreshed only if one was touched, the toolbox is showing this viewer's
        // state, and the frame is not iconified. ICONIFIED is tested as a bit in the frame state.
        if ((toolBox.getTextFieldMinTouched()
                || toolBox.getTextFieldMaxTouched())
                && toolBox.isCurrentState(parentViewer.getToolBoxStateObj())
                && ((parentViewer.getFrame().getState()
                & Frame.ICONIFIED) == 0))
            toolBox.updateTextFields();
    }
}
